/*
 * Searches real overworld generation for a naturally placed greenhouse that an eligible biome
 * accepts. The first callback of OffTick.compute wraps the overworld noise generator so that every
 * base column read is counted. For each seed it walks the structure set's random-spread grid in
 * square rings outward from the origin. A cell is skipped when its chunk-middle biome is
 * ineligible or the placement rejects the chunk; otherwise the structure is generated and accepted
 * if the biome just above the real surface at its center is also eligible. Counters for
 * candidates, surveys and columns, plus a 20 s clock, can stop the search early. CultTerritory is
 * bypassed only while the search runs, and the second callback turns the Search result into a pass
 * or a failure.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.network.CultTerritory;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

final class HighlandNaturalGameTests {
    // Deterministic overworld seeds, searched in order.
    private static final long[] SEEDS = {
            20261003L, 0L, 1L, 42L, 11L, 2027L, 90210L, 20261005L,
            2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 12L, 13L, 14L, 15L, 16L, 17L, 18L
    };
    // Number of placement-grid rings searched around the origin for each seed.
    private static final int GRID_RADIUS = 63;
    // At most 642 columns per peak survey plus the final surface read.
    // The bound counts attempted survey work, not merely terrain that ultimately passed.
    private static final int MAX_CANDIDATES = 400000;
    /**
     * MAX_SURVEYS caps the generate calls across all seeds; MAX_COLUMNS caps the counted base
     * column reads.
     */
    private static final int MAX_SURVEYS = 512;
    private static final int MAX_COLUMNS = 16384;

    static void register() {
        CoreGameTests.test("highlands_natural_frozen_peaks", 600, HighlandNaturalGameTests::natural);
    }

    private static void natural(GameTestHelper helper) {
        // ok marks acceptance, columns holds the final read count, and detail holds the failure
        // text, which is null on success.
        record Search(boolean ok, int columns, String detail) {
        }
        OffTick.compute(helper, () -> {
            ServerLevel level = helper.getLevel();
            Holder.Reference<Structure> holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOrThrow(ResourceKey.create(
                    Registries.STRUCTURE, CoreGameTests.id("demonic_greenhouse")));
            Registry<StructureSet> sets = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
            RandomSpreadStructurePlacement placement = (RandomSpreadStructurePlacement) sets.getOrThrow(ResourceKey.create(
                    Registries.STRUCTURE_SET, CoreGameTests.id("demonic_greenhouse")))
                    .value().placement();
            // The cast assumes RoadGameTests supplies a noise-based overworld generator.
            NoiseBasedChunkGenerator base = (NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);
            AtomicInteger columns = new AtomicInteger();
            // Copies the base generator's biome source and settings. Its counter includes the
            // surface read made after a start is found.
            NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(base.getBiomeSource(), base.generatorSettings()) {
                @Override
                public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights,
                                                  RandomState state) {
                    columns.incrementAndGet();
                    return super.getBaseColumn(x, z, heights, state);
                }
            };
            // The bypass is switched off again in finally, even when the search throws.
            CultTerritory.bypass(true);
            try {
                long began = System.nanoTime();
                // Wall-clock budget for the whole search.
                long deadline = began + 20_000_000_000L;
                // These totals run across all seeds; the seed-prefixed counters reset per seed and
                // only feed its log line.
                int candidates = 0;
                int surveys = 0;
                int seeds = 0;
                String stop = "sample exhausted";
                search:
                for (long seed : SEEDS) {
                    seeds++;
                    // Each seed gets its own RandomState and structure state, so placement and
                    // noise match that world seed.
                    RandomState random = RoadGameTests.overworldState(level, seed);
                    ChunkGeneratorStructureState state = generator.createState(sets, random, seed);
                    int seedCandidates = 0;
                    int seedSurveys = 0;
                    // Visits only cells at Chebyshev distance equal to ring. Ring 0 is the origin
                    // alone and ring k has 8k cells; for example, ring 2 loops over 25 cells and
                    // keeps 16.
                    for (int ring = 0; ring <= GRID_RADIUS; ring++) {
                        for (int gx = -ring; gx <= ring; gx++) {
                            for (int gz = -ring; gz <= ring; gz++) {
                                if (Math.max(Math.abs(gx), Math.abs(gz)) != ring) {
                                    continue;
                                }
                                // Stops before a survey that could exceed the column cap, counting
                                // 642 survey reads plus one surface read. For example, at 15742
                                // reads, 15742 + 643 = 16385 > 16384 ends the search, so an
                                // accepted run stays within MAX_COLUMNS.
                                if (candidates >= MAX_CANDIDATES || surveys >= MAX_SURVEYS
                                        || columns.get() + 642 + 1 > MAX_COLUMNS) {
                                    stop = "candidate/survey/column budget";
                                    break search;
                                }
                                if (System.nanoTime() >= deadline) {
                                    stop = "20s time budget";
                                    break search;
                                }
                                candidates++;
                                seedCandidates++;
                                // The grid cell times the spacing gives the region origin in
                                // chunks, and getPotentialStructureChunk picks that region's
                                // seeded chunk.
                                ChunkPos chunk = placement.getPotentialStructureChunk(seed,
                                        gx * placement.spacing(), gz * placement.spacing());
                                // Samples the biome at the chunk's middle and at max build height,
                                // in quart coordinates (block >> 2). This cheap filter reads no
                                // columns.
                                Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(chunk.getMiddleBlockX() >> 2,
                                        level.getMaxY() >> 2, chunk.getMiddleBlockZ() >> 2, random.sampler());
                                if (!holder.value().biomes().contains(biome)
                                        || !placement.isStructureChunk(state, chunk.x(), chunk.z())) {
                                    continue;
                                }
                                surveys++;
                                seedSurveys++;
                                // Generating is the costly survey; the predicate admits only
                                // biomes that the structure lists.
                                StructureStart start = holder.value().generate(holder, level.dimension(),
                                        level.registryAccess(), generator, generator.getBiomeSource(), random,
                                        level.getStructureManager(), seed, chunk, 0, level,
                                        candidate -> holder.value().biomes().contains(candidate));
                                if (!start.isValid() || start.getPieces().isEmpty()) {
                                    continue;
                                }
                                BlockPos center = start.getPieces().getFirst().getBoundingBox().getCenter();
                                NoiseColumn surface = generator.getBaseColumn(center.getX(), center.getZ(), level, random);
                                // Walks down from max Y until the first block that
                                // WORLD_SURFACE_WG treats as opaque, so y + 1 is the first block
                                // above the surface. If no block is opaque, y stops at min Y.
                                int y = level.getMaxY();
                                while (y > level.getMinY() && !Heightmap.Types.WORLD_SURFACE_WG.isOpaque()
                                        .test(surface.getBlock(y))) {
                                    y--;
                                }
                                Holder<Biome> siteBiome = generator.getBiomeSource().getNoiseBiome(center.getX() >> 2,
                                        (y + 1) >> 2, center.getZ() >> 2, random.sampler());
                                if (!holder.value().biomes().contains(siteBiome)) {
                                    // The biome just above the actual surface must also be eligible.
                                    continue;
                                }
                                Murimcraft.LOGGER.info("Natural greenhouse ACCEPT seed={} chunk={} center={} surface_y={} biome={} bounds={} seeds={} candidates={} surveys={} columns={} elapsed_ms={}",
                                        seed, chunk, center, y + 1,
                                        siteBiome.unwrapKey().orElseThrow().identifier(),
                                        start.getPieces().getFirst().getBoundingBox(), seeds, candidates, surveys,
                                        columns.get(), (System.nanoTime() - began) / 1_000_000L);
                                // The first acceptance ends the search over every remaining seed.
                                return new Search(true, columns.get(), null);
                            }
                        }
                    }
                    // Reached only when a seed's full grid finishes with no acceptance and no
                    // budget stop.
                    Murimcraft.LOGGER.info("Natural greenhouse seed={} raw_candidates={} peak_surveys={} accepted=0 cumulative_columns={}",
                            seed, seedCandidates, seedSurveys, columns.get());
                }
                // Reached when every seed is exhausted or a budget broke out of the search; stop
                // records which of the two happened.
                String diagnostics = "Natural greenhouse found no accepted frozen peaks: seeds=" + seeds
                        + ", candidates=" + candidates + ", surveys=" + surveys
                        + ", columns=" + columns.get() + ", stop=" + stop
                        + ", elapsed_ms=" + (System.nanoTime() - began) / 1_000_000L;
                Murimcraft.LOGGER.warn(diagnostics);
                return new Search(false, columns.get(), diagnostics);
            } finally {
                CultTerritory.bypass(false);
            }
        }, result -> {
            // Failure reports the diagnostics; success also re-checks the column bound that the
            // budget check enforces.
            if (!result.ok) {
                helper.fail(result.detail);
            } else {
                helper.assertTrue(result.columns <= MAX_COLUMNS, "natural acceptance obeys expensive-column budget");
                helper.succeed();
            }
        });
    }
}
