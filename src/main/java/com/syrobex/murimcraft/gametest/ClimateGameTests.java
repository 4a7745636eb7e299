package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.CultSeat;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Climate tests: the north-cold / south-warm latitude gradient, and the
 * mountains round the cult seat. Both sample the overworld generator for
 * fixed seeds rather than the loaded world.
 */
final class ClimateGameTests {

    private static final long[] SEEDS = {11L, 2027L, 90210L, 20261005L};

    // Z centres of the north, spawn and south bands.
    private static final int[] BAND_Z = {-3000, 0, 3000};

    // Radius in blocks of the sampled area round the cult seat.
    private static final int MASSIF = 160;

    static void register() {
        CoreGameTests.test("climate_north_cold_south_warm", 600, ClimateGameTests::gradient);
        // Runs in its own batch with a long timeout because it builds a structure state and
        // samples heights for ten seeds.
        CoreGameTests.testOwnBatch("climate_cult_mountains", 4000, ClimateGameTests::mountains);
    }

    private static boolean cold(String path) {
        // Substring matches also catch variants such as frozen_ocean or deep_cold_ocean; grove and
        // jagged_peaks need exact names because they carry no cold word.
        return path.contains("snowy") || path.contains("frozen") || path.contains("ice")
                || path.equals("grove") || path.equals("jagged_peaks")
                || path.contains("cold");
    }

    private static boolean warm(String path) {
        return path.contains("desert") || path.contains("savanna") || path.contains("jungle")
                || path.contains("badlands") || path.equals("warm_ocean")
                || path.equals("lukewarm_ocean") || path.equals("deep_lukewarm_ocean");
    }

    private static void gradient(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkGenerator gen = RoadGameTests.overworldGenerator(level);
        double[] coldShare = new double[3];
        double[] warmShare = new double[3];
        int[] total = new int[3];
        for (long seed : SEEDS) {
            RandomState random = RoadGameTests.overworldState(level, seed);
            for (int band = 0; band < 3; band++) {
                // x spans -3000 to 3000 in steps of 100 and dz spans -400 to 400 in steps of 200,
                // so each band is a strip 6000 blocks wide and 800 deep.
                for (int x = -3000; x <= 3000; x += 100) {
                    for (int dz = -400; dz <= 400; dz += 200) {
                        // Biome at quart Y 16 (block Y 64), near sea level.
                        Holder<Biome> biome = gen.getBiomeSource().getNoiseBiome(
                                x >> 2, 16, (BAND_Z[band] + dz) >> 2, random.sampler());
                        // orElseThrow fails the test on a biome holder with no registry key
                        // instead of counting it in neither share.
                        String path = biome.unwrapKey().orElseThrow().identifier().getPath();
                        total[band]++;
                        // A biome can match both predicates or neither, so cold and warm shares of
                        // a band need not add up to one.
                        if (cold(path)) {
                            coldShare[band]++;
                        }
                        if (warm(path)) {
                            warmShare[band]++;
                        }
                    }
                }
            }
        }
        for (int b = 0; b < 3; b++) {
            // Each band gets 4 seeds x 61 x-steps x 5 z-offsets = 1220 samples, so total is never
            // zero and the shares are fractions in [0, 1].
            coldShare[b] /= total[b];
            warmShare[b] /= total[b];
        }
        String report = String.format(Locale.ROOT,
                "north z=-3000 cold %.2f warm %.2f | spawn z=0 cold %.2f warm %.2f | south z=3000 cold %.2f warm %.2f",
                coldShare[0], warmShare[0], coldShare[1], warmShare[1], coldShare[2], warmShare[2]);
        Murimcraft.LOGGER.info("CLIMATE_SHARES {}", report);
        // Across all seeds: the north is mostly cold biomes, the south mostly
        // warm ones, and each is clearly apart from the other.
        helper.assertTrue(coldShare[0] > 0.5, "north is mostly cold biomes: " + report);
        helper.assertTrue(coldShare[0] > coldShare[2] + 0.4,
                "north much colder than south: " + report);
        helper.assertTrue(warmShare[2] > 0.5, "south is mostly warm biomes: " + report);
        helper.assertTrue(warmShare[2] > warmShare[0] + 0.4,
                "south much warmer than north: " + report);
        // The spawn band stays temperate.
        helper.assertTrue(coldShare[1] < 0.3 && warmShare[1] < 0.45,
                "spawn stays temperate: " + report);
        helper.succeed();
    }

    private static boolean peak(String path) {
        return path.equals("frozen_peaks") || path.equals("jagged_peaks")
                || path.equals("snowy_slopes") || path.equals("stony_peaks");
    }

    /**
     * Checks that on every seed at least half of the samples round the cult
     * seat are peak biomes and that their mean surface height is at least 150.
     * The sampling runs off the server tick.
     */
    private static void mountains(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // mountainReport does the heavy sampling away from the server tick; the assertions run in
        // the callback once it finishes.
        OffTick.compute(helper, () -> mountainReport(level), found -> {
            Murimcraft.LOGGER.info("CLIMATE_MOUNTAINS {}", found.report());
            helper.assertTrue(found.minShare() >= 0.5,
                    "peak biomes hold the massif round the seat on every seed: " + found.report());
            helper.assertTrue(found.minMeanHeight() >= 150.0,
                    "the cult centre is high ground on every seed: " + found.report());
            helper.succeed();
        });
    }

    private record MountainReport(String report, double minShare, double minMeanHeight) {}

    private static MountainReport mountainReport(ServerLevel level) {
        ChunkGenerator gen = RoadGameTests.overworldGenerator(level);
        // Ten seeds rather than the four in SEEDS, so the massif check covers more worlds than the
        // gradient check.
        long[] seeds = {11L, 2027L, 90210L, 20261005L, 0L, 1L, 42L, 7L, 123456L, 99L};
        int cx = 0;
        int cz = -3000;
        double minShare = 1.0;
        double sumHeight = 0.0;
        // Starts far above any surface height so the first seed's mean always replaces it.
        double minMeanHeight = 1e9;
        int heightN = 0;
        Registry<StructureSet> sets = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE_SET);
        for (long seed : seeds) {
            RandomState random = RoadGameTests.overworldState(level, seed);
            // Locate the cult seat for this seed; without one, fall back to
            // the nominal cult centre.
            ChunkGeneratorStructureState state = gen.createState(sets, random, seed);
            ChunkPos seat = CultSeat.find(state);
            // With no seat found, sampling centres on (0, -3000), the middle of the north band.
            int sx = seat == null ? cx : seat.getMiddleBlockX();
            int sz = seat == null ? cz : seat.getMiddleBlockZ();
            // Samples every 20 blocks within radius MASSIF of the seat.
            int peaks = 0;
            int n = 0;
            double meanH = 0.0;
            for (int dx = -MASSIF; dx <= MASSIF; dx += 20) {
                for (int dz = -MASSIF; dz <= MASSIF; dz += 20) {
                    // Keeps only offsets inside the circle; with a 20-block step over -160..160
                    // that leaves a grid of points within radius 160, the corners dropped.
                    if (dx * dx + dz * dz > MASSIF * MASSIF) {
                        continue;
                    }
                    int x = sx + dx;
                    int z = sz + dz;
                    // WORLD_SURFACE_WG is the worldgen surface, so the height comes from the noise
                    // without loading chunks.
                    int h = gen.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, random);
                    // Biome just above the sampled surface height.
                    Holder<Biome> biome = gen.getBiomeSource()
                            .getNoiseBiome(x >> 2, (h + 1) >> 2, z >> 2, random.sampler());
                    n++;
                    meanH += h;
                    if (peak(biome.unwrapKey().orElseThrow().identifier().getPath())) {
                        peaks++;
                    }
                }
            }
            // n is never zero here because offset (0, 0) always passes the radius check.
            meanH /= n;
            double share = (double) peaks / n;
            // Both checks use the worst seed, so one seed with a low or non-peak massif fails the
            // test.
            minShare = Math.min(minShare, share);
            minMeanHeight = Math.min(minMeanHeight, meanH);
            sumHeight += meanH;
            heightN++;
        }
        // Spawn surface height on one seed, reported but not checked.
        RandomState random = RoadGameTests.overworldState(level, 11L);
        int spawnH = gen.getBaseHeight(0, 0, Heightmap.Types.WORLD_SURFACE_WG, level, random);
        String report = String.format(Locale.ROOT,
                "cult centre: min peak-biome share %.2f, min mean surface %.0f, avg mean surface %.0f over %d seeds; spawn surface (seed 11) %d",
                minShare, minMeanHeight, sumHeight / heightN, seeds.length, spawnH);
        return new MountainReport(report, minShare, minMeanHeight);
    }

    private ClimateGameTests() {}
}
