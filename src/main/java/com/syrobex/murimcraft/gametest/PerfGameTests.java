/*
 * Two tests measure the NoiseHeights shortcuts on 240 overworld columns spread from about -4500 to
 * 4499 on each axis. The sampling is run through OffTick.compute, and its result is logged and
 * asserted in the callback. surfaceColumns requires floorGivenTop to match the vanilla
 * OCEAN_FLOOR_WG height on every column, to see both land and water, and to keep the timed surface
 * query plus shortcut under 30 ms per column. surfaceApprox scores approx against the exact floor
 * and requires at least 80% of columns within 2 blocks and a cost under 2 ms per column.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.world.NoiseHeights;

import java.util.HashMap;
import java.util.Locale;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Cost and accuracy of the {@link NoiseHeights} surface shortcuts, sampled in
 * {@link OffTick#compute} and asserted in its callback.
 */
final class PerfGameTests {
    private PerfGameTests() {
    }

    static void register() {
        CoreGameTests.test("perf_surface_columns", 1200, PerfGameTests::surfaceColumns);
        CoreGameTests.test("perf_surface_approx", 600, PerfGameTests::surfaceApprox);
    }

    /**
     * n counts columns checked before any mismatch, ms is the mean per column, and mismatch stays
     * null when every column matched.
     */
    private record Columns(int n, int dry, int wet, double ms, String mismatch) {
    }

    /**
     * us is the mean cost per column in whole microseconds; withinBudget and costOk are the pass
     * results worked out in sampleApprox.
     */
    private record Approx(
            int n, int exact, int within2, double meanErr, int worst,
            int wetAgree, long us, boolean withinBudget, boolean costOk) {
    }

    private static void surfaceColumns(GameTestHelper h) {
        OffTick.compute(h, () -> sampleColumns(h.getLevel()), out -> {
            Murimcraft.LOGGER.info("MURIM_PERF budget surface_column_ms={} columns={} dry={} wet={}",
                    String.format(Locale.ROOT, "%.2f", out.ms), out.n, out.dry, out.wet);
            // The shortcut must match the vanilla ocean floor on every sampled column.
            if (out.mismatch != null) {
                h.fail(out.mismatch);
            }
            // Both counts must be positive so the shortcut was tested on dry and on wet columns.
            h.assertTrue(out.wet > 0 && out.dry > 0, "the sample covers land and water");
            h.assertTrue(out.ms < 30.0, "surface column cost " + out.ms + " ms exceeds the 30 ms budget");
            h.succeed();
        });
    }

    private static Columns sampleColumns(ServerLevel level) {
        ChunkGenerator gen = RoadGameTests.overworldGenerator(level);
        // The same seed value is passed on every run, so the columns are compared on the same
        // terrain each time.
        RandomState state = RoadGameTests.overworldState(level, 20261005L);
        int wet = 0;
        int dry = 0;
        int n = 0;
        long nanos = 0;
        for (int i = 0; i < 240; i++) {
            // Multiplying by 997 and 577 modulo 9000 scatters columns: i = 10 gives x = 9970 %
            // 9000 - 4500 = -3530 and z = 5770 - 4500 = 1270.
            int x = (i * 997 % 9000) - 4500;
            int z = (i * 577 % 9000) - 4500;
            // Only the surface query and the shortcut are timed; the vanilla reference query below
            // is not.
            long t0 = System.nanoTime();
            int top = gen.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, state);
            int fast = NoiseHeights.floorGivenTop(gen, top, x, z, level, state);
            nanos += System.nanoTime() - t0;
            int vanilla = gen.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, state);
            if (fast != vanilla) {
                // On a mismatch this returns early; Math.max(1, n) keeps the mean from dividing by
                // zero when the first column fails.
                return new Columns(n, dry, wet, nanos / 1e6 / Math.max(1, n),
                        "ocean floor at " + x + "," + z + ": shortcut " + fast + " vs vanilla " + vanilla);
            }
            // A column counts as dry when the ocean floor is the surface itself, so no water sits
            // above it.
            if (vanilla == top) {
                dry++;
            } else {
                wet++;
            }
            n++;
        }
        // Reaching here means all 240 columns matched, so n is nonzero.
        return new Columns(n, dry, wet, nanos / 1e6 / n, null);
    }

    private static void surfaceApprox(GameTestHelper h) {
        OffTick.compute(h, () -> sampleApprox(h.getLevel()), out -> {
            Murimcraft.LOGGER.info("PERF surface_approx n={} exact={} within2={} mean_err={} worst={} wet_agree={} us_per_column={}",
                    out.n, out.exact, out.within2,
                    String.format("%.2f", out.meanErr), out.worst, out.wetAgree, out.us);
            h.assertTrue(out.withinBudget, "approx surface within 2 blocks on at least 80% of columns: "
                    + out.within2 + "/" + out.n);
            h.assertTrue(out.costOk, "approx surface costs under 2 ms per column");
            h.succeed();
        });
    }

    private static Approx sampleApprox(ServerLevel level) {
        NoiseBasedChunkGenerator gen = (NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);
        RandomState state = RoadGameTests.overworldState(level, 20261005L);
        int n = 0;
        int exact = 0;
        int within2 = 0;
        int wetAgree = 0;
        int worst = 0;
        long err = 0;
        long nanos = 0;
        for (int i = 0; i < 240; i++) {
            int x = (i * 997 % 9000) - 4500;
            int z = (i * 577 % 9000) - 4500;
            long t0 = System.nanoTime();
            // A new empty map is passed on each call, so nothing from earlier columns is reused
            // through it.
            int[] approx = NoiseHeights.approx(gen, x, z, level, state, new HashMap<>());
            nanos += System.nanoTime() - t0;
            int top = gen.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, state);
            int floor = NoiseHeights.floorGivenTop(gen, top, x, z, level, state);
            boolean dry = top == floor;
            // The approximation calls a column dry when its two returned heights are equal.
            boolean approxDry = approx[0] == approx[1];
            // The approximation is compared with floor - 1: with floor 64 and approx[0] 62 the
            // diff is 2, which still counts toward within2.
            int diff = Math.abs(approx[0] - (floor - 1));
            n++;
            err += diff;
            worst = Math.max(worst, diff);
            if (diff == 0) {
                exact++;
            }
            if (diff <= 2) {
                within2++;
            }
            if (dry == approxDry) {
                wetAgree++;
            }
        }
        // within2 * 10 >= n * 8 is 80% in integers, so 192 of 240 columns must be within 2; nanos
        // / n < 2,000,000 is the 2 ms per column limit.
        return new Approx(n, exact, within2, (double) err / n, worst, wetAgree,
                nanos / n / 1000, within2 * 10 >= n * 8, nanos / n < 2_000_000L);
    }
}
