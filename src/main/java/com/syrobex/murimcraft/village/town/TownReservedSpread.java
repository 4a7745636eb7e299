/*
 * Decides whether a chunk may start a structure, using a random-spread placement with extra
 * vetoes. Town reservations, cult quay reservations, cult land and territory, city layouts and
 * nearby starts of other structure sets can each reject a chunk. The one chunk of a configured
 * quay is forced as its lattice cell's candidate and skips those vetoes. The codec splits fields
 * into the shared placement group and a Spread record, and both the placement's own checks and the
 * neighbour scans are memoized through SpreadMemo. The world's biome source is found by reflection
 * and cached in a static field.
 */
package com.syrobex.murimcraft.village.town;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.SpreadMemo;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.city.KaifengLayout;
import com.syrobex.murimcraft.village.city.TangTerrain;
import com.syrobex.murimcraft.village.network.CultQuays;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.seat.SectTerritory;
import com.syrobex.murimcraft.world.BiomeColumns;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.AbstractSpreadingStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Random-spread placement that additionally rejects chunks reserved for towns, cities and cult
 * quays, optionally keeps clear of cult land, and can avoid chunks where other structure sets
 * may start.
 */
public final class TownReservedSpread extends RandomSpreadStructurePlacement {
    /**
     * Joins the fields common to all placements with the Spread fields. The field codecs only
     * bound each value alone, so validate adds the cross check: spacing 32 with separation 8
     * passes, while spacing 8 with separation 8 is rejected.
     */
    public static final MapCodec<TownReservedSpread> CODEC = RecordCodecBuilder.<TownReservedSpread>mapCodec(instance -> placementCodec(instance)
                    .and(Spread.CODEC.forGetter(placement -> new Spread(
                            placement.spacing(),
                            placement.separation(),
                            placement.spreadType(),
                            placement.reservation,
                            placement.sites,
                            placement.cult,
                            placement.outsideCult,
                            placement.quayName)))
                    .apply(instance, (offset, reduction, frequency, salt, exclusion, spread) ->
                            new TownReservedSpread(offset, reduction, frequency, salt, exclusion,
                                    spread.spacing(), spread.separation(), spread.kind(),
                                    spread.reservation(), spread.sites(), spread.cult(),
                                    spread.outsideCult(), spread.quay())))
            .validate(placement -> placement.spacing() > placement.separation()
                    ? DataResult.success(placement)
                    : DataResult.error(() -> "spacing must exceed separation"));

    /**
     * Passed unchanged to TownReservations.blocks; the codec limits it to 0..32 with default 0.
     */
    private final int reservation;
    /**
     * Given to CultTerritory.accepts on every check, even when empty.
     */
    private final String cult;
    private final boolean outsideCult;
    /**
     * Extra exclusion zones, each tested by occupied with the zone's chunkCount as the window
     * radius.
     */
    private final List<AbstractSpreadingStructurePlacement.ExclusionZone> sites;
    /**
     * The raw quay text, kept so the codec can write back exactly what it read.
     */
    private final String quayName;
    /**
     * Parsed form of quayName; when null, both the quay lattice override and the quay bypass are
     * skipped.
     */
    private final CultQuays.Kind quay;

    public TownReservedSpread(Vec3i offset,
                              AbstractSpreadingStructurePlacement.FrequencyReductionMethod reduction,
                              float frequency,
                              int salt,
                              Optional<AbstractSpreadingStructurePlacement.ExclusionZone> exclusion,
                              int spacing,
                              int separation,
                              RandomSpreadType spread,
                              int reservation) {
        // Shorthand for a placement with no site exclusions, an empty cult kind, no cult-land
        // check and an empty quay name.
        this(offset, reduction, frequency, salt, exclusion, spacing, separation, spread, reservation,
                List.of(), "", false, "");
    }

    public TownReservedSpread(Vec3i offset,
                              AbstractSpreadingStructurePlacement.FrequencyReductionMethod reduction,
                              float frequency,
                              int salt,
                              Optional<AbstractSpreadingStructurePlacement.ExclusionZone> exclusion,
                              int spacing,
                              int separation,
                              RandomSpreadType spread,
                              int reservation,
                              List<AbstractSpreadingStructurePlacement.ExclusionZone> sites,
                              String cult,
                              boolean outsideCult,
                              String quay) {
        super(offset, reduction, frequency, salt, exclusion, spacing, separation, spread);
        this.reservation = reservation;
        this.cult = cult;
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list don't
        // affect the placement.
        this.sites = List.copyOf(sites);
        this.outsideCult = outsideCult;
        this.quayName = quay;
        // Parsed once here, so the per-chunk methods don't parse the string again.
        this.quay = CultQuays.Kind.parse(quay);
    }

    /**
     * In the lattice cell that holds the cult quay, the potential chunk is the quay chunk itself
     * instead of a randomly spread one.
     */
    @Override
    public ChunkPos getPotentialStructureChunk(long levelSeed, int gridX, int gridZ) {
        if (quay != null) {
            int qx = CultQuays.chunkX(levelSeed, quay);
            int qz = CultQuays.chunkZ(levelSeed, quay);
            // floorDiv keeps negative coordinates in the right cell. With spacing 32 and a quay at
            // chunk (70, -5), the cell is (2, -1), so any gridX in 64..95 and gridZ in -32..-1
            // yields (70, -5). Plain division would put -5 in cell 0.
            if (Math.floorDiv(gridX, spacing()) == Math.floorDiv(qx, spacing())
                    && Math.floorDiv(gridZ, spacing()) == Math.floorDiv(qz, spacing())) {
                return new ChunkPos(qx, qz);
            }
        }
        return super.getPotentialStructureChunk(levelSeed, gridX, gridZ);
    }

    /** Whether this placement stays clear of cult land. */
    public boolean outsideCult() {
        return outsideCult;
    }

    /** The cult kind checked against cult territory (empty if none). */
    public String cult() {
        return cult;
    }

    /** Town reservation level checked by {@link TownReservations}. */
    public int reservation() {
        return reservation;
    }

    /** Memoized per level seed, salt and chunk. */
    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Seed, salt and chunk go into one key; table 1 keeps these answers apart from the
        // occupied answers in table 2.
        long key = SpreadMemo.mix(state.getLevelSeed(), this.salt(), chunkX, chunkZ);
        return SpreadMemo.answer(state, 1, key, () -> super.isStructureChunk(state, chunkX, chunkZ));
    }

    /**
     * A chunk passes only when no veto below fires and both the superclass's single exclusion zone
     * and every site exclusion are clear. The quay test comes first, so a quay chunk is accepted
     * even if it is among the reserved chunks.
     */
    @Override
    public boolean applyInteractionsWithOtherStructures(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // The quay chunk itself bypasses every other veto.
        if (quay != null && CultQuays.isQuay(state.getLevelSeed(), quay, chunkX, chunkZ)) {
            return true;
        }
        // Chunks reserved by the cult quays take nothing else.
        if (CultQuays.reserved(state.getLevelSeed(), chunkX, chunkZ)) {
            return false;
        }
        // Tests the block at the chunk centre. Chunk 3 gives block 56, and chunk -1 gives -8, the
        // middle of blocks -16..-1.
        if (outsideCult && SectTerritory.cultLand(state.getLevelSeed(), chunkX * 16 + 8, chunkZ * 16 + 8)) {
            return false;
        }
        if (!CultTerritory.accepts(cult, state.getLevelSeed(), chunkX, chunkZ)) {
            return false;
        }
        if (TownReservations.blocks(state, chunkX, chunkZ, reservation)) {
            return false;
        }
        if (cityBlocks(state, chunkX, chunkZ)) {
            return false;
        }
        // With an empty sites list, noneMatch is true, so only the superclass rule applies.
        return super.applyInteractionsWithOtherStructures(state, chunkX, chunkZ)
                && sites.stream().noneMatch(exclusion -> occupied(state, exclusion.otherSet(), chunkX, chunkZ, exclusion.chunkCount()));
    }

    /** Whether the chunk falls within the Kaifeng layout, Tang terrain or another city site. */
    private static boolean cityBlocks(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // When the biome source can't be read, the CitySites check is skipped and only the Kaifeng
        // and Tang tests can block. && binds tighter than ||, so the null guard covers only that
        // last test.
        BiomeSource biomes = biomeSource(state);
        return KaifengLayout.blocksChunk(state.getLevelSeed(), chunkX, chunkZ)
                || tangBlocks(state.getLevelSeed(), chunkX, chunkZ)
                || biomes != null
                && CitySites.blocks(biomes, state.randomState(), state.getLevelSeed(), chunkX, chunkZ, 20);
    }

    /**
     * Whether Tang terrain is near the chunk centre or any corner of a square reaching
     * 96 blocks out from it.
     */
    public static boolean tangBlocks(long seed, int x, int z) {
        // Chunk (0, 0) samples (8, 8) and the corners (-88, -88), (104, -88), (-88, 104) and (104,
        // 104). Points along the square's edges are not sampled.
        int bx = x * 16 + 8;
        int bz = z * 16 + 8;
        int r = 96;
        return TangTerrain.near(seed, bx, bz)
                || TangTerrain.near(seed, bx - r, bz - r)
                || TangTerrain.near(seed, bx + r, bz - r)
                || TangTerrain.near(seed, bx - r, bz + r)
                || TangTerrain.near(seed, bx + r, bz + r);
    }

    /**
     * Whether a structure of the other set can start within {@code range} chunks of the given
     * chunk in a biome it accepts. Memoized.
     */
    public static boolean occupied(ChunkGeneratorStructureState state, Holder<StructureSet> other, int chunkX, int chunkZ, int range) {
        // A keyed set hashes its registry identifier. An unkeyed one falls back to the identity
        // hash of its value.
        int id = other.unwrapKey().map(key -> key.identifier().toString().hashCode())
                .orElse(System.identityHashCode(other.value()));
        // * binds before ^, so the range is scaled by the constant and then folded in. This keeps
        // checks of the same set with different radii from sharing a memo entry.
        long key = SpreadMemo.mix(state.getLevelSeed(), id, chunkX, chunkZ) ^ range * 0xBF58476D1CE4E5B9L;
        return SpreadMemo.answer(state, 2, key, () -> occupiedNow(state, other, chunkX, chunkZ, range));
    }

    private static boolean occupiedNow(ChunkGeneratorStructureState state, Holder<StructureSet> other, int chunkX, int chunkZ, int range) {
        StructurePlacement placement = other.value().placement();
        // The biome source is not exposed by the state, so it is read by reflection.
        BiomeSource biomes = biomeSource(state);
        ArrayList<long[]> starts = new ArrayList<>();
        if (placement instanceof RandomSpreadStructurePlacement random) {
            int spacing = random.spacing();
            // Walks only the lattice cells that touch the square window. For chunkX 100, range 10
            // and spacing 32, gx runs from floorDiv(90, 32) = 2 to floorDiv(110, 32) = 3, and each
            // cell's origin chunk (64, then 96) is passed in to get that cell's candidate.
            for (int gx = Math.floorDiv(chunkX - range, spacing); gx <= Math.floorDiv(chunkX + range, spacing); gx++) {
                for (int gz = Math.floorDiv(chunkZ - range, spacing); gz <= Math.floorDiv(chunkZ + range, spacing); gz++) {
                    ChunkPos start = random.getPotentialStructureChunk(state.getLevelSeed(), gx * spacing, gz * spacing);
                    // Keep only candidate starts that fall inside the window.
                    if (Math.abs(start.x() - chunkX) <= range && Math.abs(start.z() - chunkZ) <= range) {
                        starts.add(new long[] {start.x(), start.z()});
                    }
                }
            }
        } else {
            // Other placement types have no lattice to walk, so every chunk in the window is a candidate.
            for (int cx = chunkX - range; cx <= chunkX + range; cx++) {
                for (int cz = chunkZ - range; cz <= chunkZ + range; cz++) starts.add(new long[] {cx, cz});
            }
        }
        for (long[] start : starts) {
            int cx = (int) start[0];
            int cz = (int) start[1];
            // Starts that the other set's own placement rejects are skipped before any biome
            // sampling.
            if (!other.value().placement().isStructureChunk(state, cx, cz)) continue;
            // Without a biome source the biome can't be checked, so any accepted start counts as
            // occupied.
            if (biomes == null) return true;
            // Sample several heights, since the biome can differ along the column.
            for (int y : SURFACE_PROBES) {
                Holder<Biome> biome =
                        BiomeColumns.get(biomes, state.randomState(), (cx << 4) + 8, y, (cz << 4) + 8);
                // One structure of the set accepting the sampled biome at any probe height is
                // enough; the scan stops at the first match.
                for (StructureSet.StructureSelectionEntry entry : other.value().structures()) {
                    if (entry.structure().value().biomes().contains(biome)) return true;
                }
            }
        }
        // Reached when the window has no accepted start in an allowed biome.
        return false;
    }

    // Heights at which biomes are sampled when checking another set's candidate starts.
    private static final int[] SURFACE_PROBES = {40, 64, 88, 120, 160, 200, 240};

    /** The state's biome source field, located by reflection on first use. */
    private static volatile Field biomeField;

    /**
     * Takes the first declared field whose type is a BiomeSource and caches it in the volatile
     * static. Two threads racing here only repeat the same scan. Any reflective or runtime
     * failure, such as a blocked setAccessible, yields null, and callers then fall back to their
     * no-biome paths.
     */
    public static BiomeSource biomeSource(ChunkGeneratorStructureState state) {
        try {
            // If no matching field exists, the cache stays null and the scan runs again on each
            // call.
            if (biomeField == null) {
                for (Field field : ChunkGeneratorStructureState.class.getDeclaredFields()) {
                    if (BiomeSource.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        biomeField = field;
                        break;
                    }
                }
            }
            return biomeField == null ? null : (BiomeSource) biomeField.get(state);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * MapCodec is invariant in its type, so the subclass codec is cast through a wildcard. Type
     * erasure means no check happens at run time.
     */
    public MapCodec<RandomSpreadStructurePlacement> codec() {
        return (MapCodec<RandomSpreadStructurePlacement>) (MapCodec<?>) CODEC;
    }

    /** The codec fields beyond the ones shared by all placements. */
    private record Spread(int spacing, int separation, RandomSpreadType kind, int reservation,
                          List<AbstractSpreadingStructurePlacement.ExclusionZone> sites, String cult,
                          boolean outsideCult, String quay) {
        /**
         * Only spacing and separation are required. The others default to LINEAR spread,
         * reservation 0, no site exclusions, an empty cult kind, no cult-land check and an empty
         * quay.
         */
        static final MapCodec<Spread> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.intRange(1, 4096).fieldOf("spacing").forGetter(Spread::spacing),
                        Codec.intRange(0, 4095).fieldOf("separation").forGetter(Spread::separation),
                        RandomSpreadType.CODEC.optionalFieldOf("spread_type", RandomSpreadType.LINEAR).forGetter(Spread::kind),
                        Codec.intRange(0, 32).optionalFieldOf("town_reservation", 0).forGetter(Spread::reservation),
                        AbstractSpreadingStructurePlacement.ExclusionZone.CODEC.listOf()
                                .optionalFieldOf("site_exclusions", List.of()).forGetter(Spread::sites),
                        Codec.STRING.optionalFieldOf("cult_kind", "").forGetter(Spread::cult),
                        Codec.BOOL.optionalFieldOf("outside_cult_land", false).forGetter(Spread::outsideCult),
                        Codec.STRING.optionalFieldOf("quay", "").forGetter(Spread::quay))
                .apply(i, Spread::new));
    }

}
