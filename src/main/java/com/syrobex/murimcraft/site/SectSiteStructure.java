package com.syrobex.murimcraft.site;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.seat.SectSeatSites;
import com.syrobex.murimcraft.village.seat.SectTerritory;
import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.Province;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

/**
 * A Murim sect site: an ordinary jigsaw placement whose pieces are moved, after the
 * jigsaw has laid them out, onto the flattest nearby ground the survey finds.
 *
 * <p>Sites far enough from every sect seat are generated; a branch site whose ground is
 * claimed by another sect is dropped. A branch may also stand outside the usual biomes
 * when it is on land in its own sect's home province.</p>
 */
public final class SectSiteStructure extends Structure {
    /** {@code search} is how far, in blocks, the survey may move the site looking for
     *  flatter ground. */
    public static final MapCodec<SectSiteStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            JigsawStructure.CODEC.forGetter(s -> s.jigsaw),
            Codec.intRange(0, 32).optionalFieldOf("search", 24).forGetter(s -> s.search)
    ).apply(instance, SectSiteStructure::new));

    /** Measurement grid, in blocks. */
    static final int STEP = 8;
    /** Relief at or below which the survey trusts the footprint as it stands. */
    static final int FLAT = 6;
    /** Furthest the relocation search may wander from the middle of the chunk. */
    static final int NEAR_MIDDLE = 32;
    /** Where the floor sits within the sorted footprint heights. */
    static final double FLOOR_QUANTILE = 0.75;

    private final JigsawStructure jigsaw;
    private final int search;

    public SectSiteStructure(JigsawStructure jigsaw, int search) {
        super(new Structure.StructureSettings(jigsaw.biomes(), jigsaw.spawnOverrides(), jigsaw.step(), jigsaw.terrainAdaptation()));
        this.jigsaw = jigsaw;
        this.search = search;
    }

    public JigsawStructure jigsaw() {
        return jigsaw;
    }

    /**
     * A measured position: where a site footprint would sit, its floor height, and how
     * uneven the ground there is. {@code dx}/{@code dz} are its offset from the cell the
     * pool chose, so a zero offset means the site stays where it is.
     */
    public record Spot(int x, int z, int floor, int relief, int dx, int dz) { }

    /** A pool element that seats a branch: {@code murimcraft:site/<sect>}. */
    private static final Pattern BRANCH = Pattern.compile("murimcraft:site/([a-z_]+)");
    /** No site generates within this many blocks of a sect seat. */
    public static final int BRANCH_CLEAR = 700;

    /**
     * The sect a site's start piece seats, or null when the piece is not a branch of a
     * registered sect.
     */
    static String branchSect(StructurePiece start) {
        if (start instanceof PoolElementStructurePiece pool) {
            Matcher m = BRANCH.matcher(pool.getElement().toString());
            if (!m.find()) return null;
            String sect = m.group(1);
            return SectSeatSites.index(sect) >= 0 ? sect : null;
        }
        return null;
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Seats are tested from the chunk middle, not from where the jigsaw later places the site,
        // so a site can still end up somewhat nearer than BRANCH_CLEAR after the survey moves it
        // up to NEAR_MIDDLE blocks.
        if (SectSeatSites.near(context.seed(), context.chunkPos().getMiddleBlockX(),
                context.chunkPos().getMiddleBlockZ(), BRANCH_CLEAR) >= 0) {
            return Optional.empty();
        }
        // The jigsaw runs on a rebuilt context; its own biome test and placement decide whether
        // there is a site at all before any relocation.
        Optional<GenerationStub> raw = jigsaw.findGenerationPoint(fresh(context));
        if (raw.isEmpty()) return raw;

        StructurePiecesBuilder built = raw.get().getPiecesBuilder();
        // Building the pieces builder here gives the piece list that is moved below and handed
        // back in a new builder; the original stub is only returned when nothing is moved.
        List<StructurePiece> pieces = built.build().pieces();
        if (pieces.isEmpty()) return raw;

        BlockPos at = raw.get().position();
        // The first piece is the start piece, and only it names the branch sect.
        String own = branchSect(pieces.getFirst());
        if (own != null) {
            // Territory is judged at the jigsaw's own position, before the survey moves the site,
            // so the moved site is not re-checked against another sect's claim.
            var claim = SectTerritory.at(context.seed(), context.chunkGenerator().getBiomeSource(),
                    context.randomState(), at.getX(), at.getZ());
            // a branch never stands on ground another sect owns
            if (claim.owned() && !own.equals(claim.sect())) {
                return Optional.empty();
            }
        }

        // where the site's own position is not admitted, the jigsaw's placement is kept as it is
        if (!admits(context, own, at.getX(), at.getY(), at.getZ())) return raw;

        BoundingBox box = pieces.getFirst().getBoundingBox();
        // Half spans give the footprint radius the survey grades, e.g. a 21-block start piece
        // gives hx 10, which becomes 2 grid steps on each side.
        Spot spot = survey(context, own, at.getX(), at.getZ(), box.getXSpan() / 2, box.getZSpan() / 2);
        // The vertical shift puts the start position on the surveyed floor; every piece moves by
        // the same dx, dy and dz so the layout stays intact.
        int dy = spot.floor() - at.getY();
        StructurePiecesBuilder moved = new StructurePiecesBuilder();
        for (StructurePiece piece : pieces) {
            piece.move(spot.dx(), dy, spot.dz());
            moved.addPiece(piece);
        }
        return Optional.of(new GenerationStub(
                new BlockPos(spot.x(), at.getY() + dy, spot.z()),
                Either.right(moved)));
    }

    private static GenerationContext fresh(GenerationContext c) {
        // the same context, rebuilt from its parts for the jigsaw
        return new GenerationContext(c.registryAccess(), c.chunkGenerator(),
                c.biomeSource(), c.climateSampler(), c.randomState(),
                c.structureTemplateManager(), c.seed(), c.chunkPos(),
                c.heightAccessor(), c.validBiome());
    }

    /**
     * Grades the footprint around a site cell and returns the position to build on,
     * without a sect for the home-land clause.
     */
    Spot survey(GenerationContext context, int x, int z, int hx, int hz) {
        return survey(context, null, x, z, hx, hz);
    }

    /**
     * Measures the footprint at the chosen cell; if it is steeper than {@link #FLAT},
     * searches nearby offsets within {@code search} blocks (and within
     * {@link #NEAR_MIDDLE} of the chunk middle) for the admitted spot with the least relief.
     */
    Spot survey(GenerationContext context, String sect, int x, int z, int hx, int hz) {
        Map<Long, Integer> heights = new HashMap<>();
        // Rounds the half span up to whole grid steps: hx 10 with STEP 8 gives rx 2, so 5 sample
        // columns span x-16 to x+16.
        int rx = (hx + STEP - 1) / STEP;
        int rz = (hz + STEP - 1) / STEP;
        int midX = context.chunkPos().getMiddleBlockX(), midZ = context.chunkPos().getMiddleBlockZ();
        Spot own = measure(context, heights, x, z, rx, rz, 0, 0);
        // A footprint that is already flat enough, or a search radius of 0, keeps the pool's cell
        // and skips all the extra sampling.
        if (own.relief() <= FLAT || search == 0) return own;
        // best = least relief; among equal relief prefer the spot nearest the pool's cell
        Spot best = own;
            // The search radius is floored to whole steps: search 24 gives reach 3, a 7 by 7 grid
            // of offsets, while search 7 gives reach 0 and no candidates.
            int reach = search / STEP;
            for (int ox = -reach; ox <= reach; ox++) {
                for (int oz = -reach; oz <= reach; oz++) {
                    if (ox == 0 && oz == 0) continue;
                    int cx = x + ox * STEP, cz = z + oz * STEP;
                    // Candidates more than NEAR_MIDDLE from the chunk middle are skipped, in
                    // either axis, so the site does not drift far from the chunk that generates
                    // it.
                    if (Math.abs(cx - midX) > NEAR_MIDDLE || Math.abs(cz - midZ) > NEAR_MIDDLE) {
                        continue;
                    }
                    // The shared heights map caches columns by position; neighbouring offsets
                    // overlap, so most columns are sampled only once.
                    Spot s = measure(context, heights, x, z, rx, rz, ox * STEP, oz * STEP);
                    // only move onto ground the site would be admitted on
                    if (admits(context, sect, s.x(), s.floor(), s.z())
                            && (s.relief() < best.relief()
                            || (s.relief() == best.relief()
                            && (long) s.dx() * s.dx() + (long) s.dz() * s.dz()
                            < (long) best.dx() * best.dx() + (long) best.dz() * best.dz()))) {
                        // Strictly less relief, or equal relief and a strictly shorter move, is
                        // needed to replace best; on a full tie the first candidate in scan order
                        // is kept.
                        best = s;
                    }
                }
            }
        return best;
    }

    private static Spot measure(GenerationContext context, Map<Long, Integer> heights,
            int x, int z, int rx, int rz, int dx, int dz) {
        int cx = x + dx, cz = z + dz;
        int[] h = new int[(2 * rx + 1) * (2 * rz + 1)];
        int n = 0;
        for (int i = -rx; i <= rx; i++) {
            for (int j = -rz; j <= rz; j++) {
                int sx = cx + i * STEP, sz = cz + j * STEP;
                // The key packs x into the high 32 bits and z, masked to unsigned, into the low 32
                // bits, so negative z does not spill into x.
                h[n++] = heights.computeIfAbsent((long) sx << 32 ^ (sz & 0xFFFFFFFFL), k ->
                        context.chunkGenerator().getBaseHeight(sx, sz,
                                Heightmap.Types.WORLD_SURFACE_WG,
                                context.heightAccessor(),
                                context.randomState()));
            }
        }
        Arrays.sort(h);
        // The floor is the upper-quartile height, not the mean: with 25 samples it is index
        // round(24 * 0.75) = 18 of the sorted list. Relief is the highest sample minus the lowest.
        return new Spot(cx, cz, h[(int) Math.round((n - 1) * FLOOR_QUANTILE)],
                h[n - 1] - h[0], dx, dz);
    }

    /** Does the site stand somewhere the pool would accept it: by its biome test, or on
     *  its own sect's home land? */
    static boolean admits(GenerationContext context, String sect, int x, int y, int z) {
        // Biomes are looked up at quarter resolution, the 4-block grid noise biomes use.
        Holder<Biome> biome = context.biomeResolver().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z));
        if (context.validBiome().test(biome)) return true;
        return homeLand(context.seed(), sect, x, z, biome);
    }

    /** True when the position lies in the sect's home province and is not ocean, river
     *  or beach. */
    static boolean homeLand(long seed, String sect, int x, int z, Holder<Biome> biome) {
        // A null sect means no home-land exemption, so only the ordinary biome test can admit the
        // site.
        if (sect == null) return false;
        Province home = SectSeatSites.home(sect);
        if (home == null || Geography.province(seed, x, z) != home) return false;
        return !biome.is(BiomeTags.IS_OCEAN) && !biome.is(BiomeTags.IS_RIVER)
                && !biome.is(BiomeTags.IS_BEACH);
    }

    /**
     * The biome check, widened so a branch site on its own sect's home land passes even
     * where the ordinary biome test fails.
     */
    @Override
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        return findGenerationPoint(context).filter(stub -> {
            // The ordinary biome test is tried first; home land is only the fallback for stubs it
            // rejects.
            if (context.isValidBiome(stub)) return true;
            List<StructurePiece> pieces = stub.getPiecesBuilder().build().pieces();
            if (pieces.isEmpty()) return false;
            BlockPos p = stub.position();
            Holder<Biome> biome = context.biomeResolver().getNoiseBiome(
                    QuartPos.fromBlock(p.getX()), QuartPos.fromBlock(p.getY()),
                    QuartPos.fromBlock(p.getZ()));
            // A site with no branch sect gets a null sect here, so homeLand rejects it.
            return homeLand(context.seed(), branchSect(pieces.getFirst()),
                    p.getX(), p.getZ(), biome);
        });
    }

    @Override
    public StructureType<?> type() {
        return MurimSites.SECT_SITE.get();
    }
}
