/*
 * Decides whether a surveyed standalone site generates in a chunk and builds its single piece. It
 * checks the chunk's middle column for an allowed biome and free reservations, then asks
 * GreenhouseLayout for a plan in up to four rotations, starting from a random one. Size and
 * tolerances come from the site name. Terrain is read from the generator itself, because no blocks
 * exist yet at this stage. The first plan found fixes the piece, which carries the surveyed
 * heights for placement.
 */
package com.syrobex.murimcraft.village.highland;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.town.TownReservations;
import com.syrobex.murimcraft.world.ExactColumns;
import com.syrobex.murimcraft.world.NoiseHeights;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Surveyed standalone site whose template and footprint are chosen by site name. */
public final class GreenhouseStructure extends Structure {

    /**
     * The site field is optional and defaults to greenhouse.
     */
    public static final MapCodec<GreenhouseStructure> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(settingsCodec(instance), Codec.STRING.optionalFieldOf("site", "greenhouse")
                    .forGetter(s -> s.site)).apply(instance, GreenhouseStructure::new));
    private final String site;

    public GreenhouseStructure(StructureSettings settings) { this(settings, "greenhouse"); }

    public GreenhouseStructure(StructureSettings settings, String site) {
        super(settings);
        // Only sites with an entry in SIZES are accepted, so SIZES.get(site) below is never null.
        if (!SIZES.containsKey(site)) throw new IllegalArgumentException("Unknown surveyed site: " + site);
        this.site = site;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        int surface = context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
        // The biome is read one block below the surface, not below the minimum height, in
        // quarter-block units.
        int by = Math.max(context.heightAccessor().getMinY(), surface - 1);
        Holder<Biome> candidateBiome = context.biomeResolver()
                .getNoiseBiome(x >> 2, by >> 2, z >> 2);
        if (!biomes().contains(candidateBiome)) return Optional.empty();
        if (TownReservations.blocks(context, 0)) return Optional.empty();
        int first = context.random().nextInt(4);
        final ExactColumns dense = context.chunkGenerator() instanceof net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator noise
                ? new ExactColumns(noise, context.heightAccessor(), context.randomState()) : null;
        Optional<GreenhouseLayout.Plan> plan = Optional.empty();
        for (int attempt = 0; attempt < 4 && plan.isEmpty(); attempt++) {
            int rotation = (first + attempt) & 3;
            // Counts distinct probes for this attempt. Since the layout caches columns, the first
            // six are the centre and the five sentinels; the remaining probes use the exact column
            // sampler.
            final int[] asked = {0};
            // Footprint rise and drop, then arrival rise and drop, per site. For example, tavern
            // gets 8, 12, 3 and 4, and greenhouse and windmill get 5, 8, 1 and 2.
            plan = GreenhouseLayout.find(x, z, rotation, SIZES.get(site)[0], SIZES.get(site)[1],
                    site.equals("mine") ? 10 : site.equals("great_farm") ? 9 : site.equals("tavern") ? 8 : GreenhouseLayout.MAX_RISE,
                    site.equals("mine") ? 8 : site.equals("great_farm") ? 12 : site.equals("tavern") ? 12 : GreenhouseLayout.MAX_DROP,
                    site.equals("tavern") ? 3 : 1, site.equals("tavern") ? 4 : 2,
                    (xx, zz) -> {
                        int minY = context.heightAccessor().getMinY();
                        ChunkGenerator generator = context.chunkGenerator();
                        if (generator instanceof net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator noiseGen) {
                            // The first six probes sample the noise directly; later
                            // probes go through the exact column sampler.
                            Object[] top = ++asked[0] <= 6
                                    ? NoiseHeights.topState(noiseGen, xx, zz, context.heightAccessor(), context.randomState())
                                    : dense.top(xx, zz);
                            // A missing top, or one at the bottom or above the top of the world,
                            // becomes an undryable column that rejects the site.
                            if (top == null || (Integer) top[0] <= minY || (Integer) top[0] > context.heightAccessor().getMaxY() - 1) {
                                return new GreenhouseLayout.Column(minY, false);
                            }
                            BlockState state = (BlockState) top[1];
                            return new GreenhouseLayout.Column((Integer) top[0],
                                    state.getFluidState().isEmpty() && state.isSolid());
                        }
                        // Other generators scan their base column downward for the first block the
                        // surface heightmap counts as opaque.
                        NoiseColumn column = context.chunkGenerator().getBaseColumn(xx, zz,
                                context.heightAccessor(), context.randomState());
                        for (int y = context.heightAccessor().getMaxY() - 1; y > minY; y--) {
                            BlockState state = column.getBlock(y);
                            if (Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(state)) {
                                return new GreenhouseLayout.Column(y, state.getFluidState().isEmpty() && state.isSolid());
                            }
                        }
                        return new GreenhouseLayout.Column(minY, false);
                    });
        }
        // The stub sits at the chunk centre at floor height, and the piece is built from the plan
        // that passed.
        return plan.map(found -> new GenerationStub(new BlockPos(x, found.floor(), z),
                pieces -> pieces.addPiece(new GreenhousePiece(context.structureTemplateManager(), found, site))));
    }

    @Override
    public StructureType<?> type() { return MurimHighlands.GREENHOUSE.get(); }

    /**
     * Width and depth for each site name, all within the layout's 3..49 limit.
     */
    private static final Map<String, int[]> SIZES = Map.of(
            "greenhouse", new int[]{GreenhouseLayout.WIDTH, GreenhouseLayout.DEPTH},
            "great_farm", new int[]{41, 49}, "tavern", new int[]{29, 35},
            "mine", new int[]{25, 33}, "windmill", new int[]{23, 23});
}
