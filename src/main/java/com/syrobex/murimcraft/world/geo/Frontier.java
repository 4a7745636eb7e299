/*
 * Builds, for each world seed, a ragged closed boundary (the heart) around the map centre. It also
 * splits the surrounding land among eight outer realm centres. A Plan samples the boundary radius
 * on 2048 evenly spaced rays. That radius is bounded below by padding around anchors and sect
 * seats, and above by a gap kept from OuterRealm coverage. It is then shaped by noise, capped with
 * tanh and smoothed. Plans are cached by seed. heart() warps the query point with noise and
 * compares its distance to the interpolated boundary. territory() warps the point more strongly
 * and picks the nearest two biased realm centres.
 */
package com.syrobex.murimcraft.world.geo;

import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.seat.SectSeatSites;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class Frontier {

    /**
     * Angular resolution: one ray every 2π/2048, about 0.18 degrees.
     */
    static final int RAYS = 2048;

    public static final double HEART_MIN = 0.8;
    public static final double HEART_MAX = 1.035;

    static final double WIGGLE = 2600.0;
    static final double WIGGLE_SCALE = 8000.0;

    static final double FINE = 700.0;
    static final double FINE_SCALE = 2200.0;

    /**
     * Calculated as the heart's outer scale plus both warp amplitudes, plus one.
     */
    public static final int REACH = (int) Math.ceil(Geography.MAP_RADIUS * HEART_MAX + WIGGLE + FINE) + 1;

    /**
     * Calculated as 90% of the heart's inner scale, minus both warp amplitudes, minus one.
     */
    static final int NEAR = (int) Math.floor(Geography.MAP_RADIUS * HEART_MIN * 0.9 - WIGGLE - FINE) - 1;

    static final int PLACE_MARGIN = 2600;

    static final int CORE_GAP = 2400;

    static final double MID = 2200.0;

    static final double KNEE = 3500.0;

    private static final double SMOOTH = 1400.0;

    static final double T_WARP = 5000.0;

    static final double T_SCALE = 11000.0;

    static final double T_FINE = 2600.0;

    static final double T_FINE_SCALE = 5200.0;

    static final double T_FRAY = 900.0;

    static final double T_FRAY_SCALE = 2000.0;

    static final double T_GRAIN = 300.0;

    static final double T_GRAIN_SCALE = 700.0;

    static final double REALM_BIAS = 3500.0;

    static final double TIANSHAN_BIAS = 4000.0;

    private Frontier() {
    }

    /**
     * All per-seed state, filled once in the constructor and only read afterwards.
     */
    private static final class Plan {
        final long seed;

        final double[] edge = new double[RAYS];
        double min = Double.MAX_VALUE;
        double max = 0.0;

        final double[] cx = new double[8];
        final double[] cz = new double[8];
        final double[] bias = new double[8];

        Plan(long seed) {
            this.seed = seed;
            for (int i = 0; i < 8; i++) {
                cx[i] = OuterRealm.centerX(seed, i);
                cz[i] = OuterRealm.centerZ(seed, i);
                // The unit value is centred and stretched to ±REALM_BIAS, so 0.75 gives +1750;
                // realm 7 also gets TIANSHAN_BIAS. territory subtracts the bias from distance, so
                // a larger bias widens that realm.
                bias[i] = (Geography.unit(Geography.mix(seed, 0x7E2B0L + i)) - 0.5) * 2.0 * REALM_BIAS
                        + (i == 7 ? TIANSHAN_BIAS : 0.0);
            }
            build();
        }

        private void build() {
            double[] noise = new double[RAYS];
            double[] mid = new double[RAYS];
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;

            for (int k = 0; k < RAYS; k++) {
                // Noise is read on small circles around a fixed point, so ray 0 and ray RAYS meet
                // seamlessly.
                double a = 2.0 * Math.PI * k / RAYS;
                double c = Math.cos(a), s = Math.sin(a);

                double n = 0.62 * Geography.noise(seed ^ 0x4EA27L, 40.0 + c * 1.9, 40.0 + s * 1.9)
                        + 0.38 * Geography.noise(seed ^ 0x4EA28L, 80.0 + c * 4.8, 80.0 + s * 4.8);
                noise[k] = n;

                // The weights sum to 1, so mid is the blended noise recentred on zero and scaled
                // by 2*MID.
                mid[k] = (0.7 * Geography.noise(seed ^ 0x4EA29L, 120.0 + c * 10.0, 120.0 + s * 10.0)
                        + 0.3 * Geography.noise(seed ^ 0x4EA2AL, 160.0 + c * 23.0, 160.0 + s * 23.0) - 0.5)
                        * 2.0 * MID;
                lo = Math.min(lo, n);
                hi = Math.max(hi, n);
            }
            // Guards the division below when every ray gets the same noise.
            double span = Math.max(1e-6, hi - lo);

            double[] floor = floors();
            double[] ceiling = ceilings();

            // Dilating by 24 rays before two blurs spreads each floor bump sideways, so smoothing
            // widens it rather than only flattening it.
            double[] low = blur(blur(dilate(floor, 24), 24), 24);

            double[] raw = new double[RAYS];
            for (int k = 0; k < RAYS; k++) {
                // The inner limit clears both the heart's minimum scale and the smoothed floor by
                // MID, leaving room for mid's negative swing. The outer limit stays at least 2600
                // above it.
                double lo0 = Math.max(Geography.MAP_RADIUS * HEART_MIN + MID, low[k] + MID);
                double hi0 = Math.max(Geography.MAP_RADIUS * HEART_MAX - MID, lo0 + 2.0 * 1300.0);
                // Normalised noise spreads each ray between the two limits: the quietest ray sits
                // at lo0 and the loudest at hi0, before mid is added.
                double r = lo0 + (hi0 - lo0) * (noise[k] - lo) / span + mid[k];
                // Pulls the radius under the realm ceiling, blending within SMOOTH instead of
                // clipping.
                r = smoothMin(r, ceiling[k], SMOOTH);
                double knee = Geography.MAP_RADIUS * HEART_MAX - KNEE;
                // Soft cap: past the knee, growth bends toward knee + KNEE. An overshoot of 3500
                // becomes 3500·tanh(1) ≈ 2666.
                if (r > knee) r = knee + KNEE * Math.tanh((r - knee) / KNEE);
                // The floor wins over the ceiling and the cap, so places are never cut out.
                raw[k] = Math.max(r, floor[k]);
            }

            double[] out = blur(blur(raw, 6), 6);
            for (int k = 0; k < RAYS; k++) {
                // Blurring can lower narrow floor peaks, so the floor is applied again.
                edge[k] = Math.max(out[k], floor[k]);
                min = Math.min(min, edge[k]);
                max = Math.max(max, edge[k]);
            }
        }

        /**
         * Every place except DIVINE_MOUNTAIN, and every sect seat outside cult territory, raises a
         * parabolic bump centred on its direction. The bump's height there is its distance plus
         * hold, and it falls by lateral²/(5·hold).
         */
        private double[] floors() {
            double[] f = new double[RAYS];
            List<double[]> places = new ArrayList<>();
            for (Anchor a : Anchor.values()) {
                if (a.kind != Anchor.Kind.PLACE) continue;
                if (a == Anchor.DIVINE_MOUNTAIN) continue;
                places.add(new double[]{Geography.anchorX(seed, a), Geography.anchorZ(seed, a), Geography.reachOf(a)});
            }
            for (int[] seat : SectSeatSites.positions(seed)) {
                if (CultTerritory.distance(seed, seat[0], seat[1]) < CultTerritory.RADIUS) continue;
                // Seats use a fixed reach of 440.
                places.add(new double[]{seat[0], seat[1], 440.0});
            }
            for (double[] p : places) {
                double r = Math.hypot(p[0], p[1]);
                // A place at the centre has no direction and would divide by zero below.
                if (r < 1.0) continue;
                double hold = p[2] + PLACE_MARGIN + WIGGLE + FINE;
                double at = Math.atan2(p[1], p[0]);
                // Capped at 45 degrees. For r = 10000 and hold = 4000, 4000·2.5/10000 = 1.0 rad,
                // so the cap of 0.785 applies.
                double half = Math.min(Math.PI / 4.0, hold * 2.5 / r);

                // k0 can be negative and k1 past RAYS. t uses the unwrapped k so t - at stays the
                // true angular offset, and floorMod wraps only the index.
                int k0 = (int) Math.floor((at - half) / (2.0 * Math.PI) * RAYS);
                int k1 = (int) Math.ceil((at + half) / (2.0 * Math.PI) * RAYS);
                for (int k = k0; k <= k1; k++) {
                    double t = 2.0 * Math.PI * k / RAYS;

                    double lateral = Math.abs(t - at) * r;
                    // With r = 10000 and hold = 4000, a ray 1000 blocks aside needs 14000 -
                    // 1000000/20000 = 13950.
                    double need = r + hold - (lateral * lateral) / (2.0 * hold * 2.5);
                    int i = Math.floorMod(k, RAYS);
                    if (need > f[i]) f[i] = need;
                }
            }
            return f;
        }

        /**
         * For each ray, finds where OuterRealm coverage starts: a coarse 96-block march from 0.6
         * to 1.3 map radii, then bisection to within 4 blocks. The result is pulled back by the
         * gaps; a ray with no hit gets a huge finite value, meaning no ceiling.
         */
        private double[] ceilings() {
            double[] c = new double[RAYS];
            double from = Geography.MAP_RADIUS * 0.6;
            double to = Geography.MAP_RADIUS * 1.3;
            double step = 96.0;
            for (int k = 0; k < RAYS; k++) {
                double a = 2.0 * Math.PI * k / RAYS;
                double ux = Math.cos(a), uz = Math.sin(a);
                double hit = Double.MAX_VALUE;
                for (double r = from; r <= to; r += step) {
                    if (OuterRealm.cover(seed, (int) Math.round(ux * r), (int) Math.round(uz * r)) >= 0) {
                        double lo = r - step, hi = r;
                        while (hi - lo > 4.0) {
                            double mid = (lo + hi) / 2.0;
                            if (OuterRealm.cover(seed, (int) Math.round(ux * mid), (int) Math.round(uz * mid)) >= 0) hi = mid;
                            else lo = mid;
                        }
                        hit = hi;
                        break;
                    }
                }
                c[k] = hit == Double.MAX_VALUE
                        ? Double.MAX_VALUE / 4.0
                        : hit - CORE_GAP - PLACE_MARGIN - FINE;
            }

            // Each ray takes the lowest nearby ceiling plus 40 per ray of distance, up to 10 rays.
            // A neighbour 3 rays away at 20000 caps this ray at 20120.
            double[] out = c.clone();
            int spread = 10;
            for (int k = 0; k < RAYS; k++) {
                for (int d = -spread; d <= spread; d++) {
                    out[k] = Math.min(out[k], c[Math.floorMod(k + d, RAYS)] + Math.abs(d) * 40.0);
                }
            }
            return out;
        }

        /**
         * Linear interpolation between adjacent rays; floorMod makes the last ray blend into ray
         * 0.
         */
        double edgeAt(double angle) {
            double u = angle / (2.0 * Math.PI) * RAYS;
            int k = (int) Math.floor(u);
            double t = u - k;
            double a = edge[Math.floorMod(k, RAYS)];
            double b = edge[Math.floorMod(k + 1, RAYS)];
            return a + (b - a) * t;
        }
    }

    /**
     * Circular running maximum over ±radius entries.
     */
    private static double[] dilate(double[] in, int radius) {
        double[] out = new double[in.length];
        final int n = in.length;
        for (int k = 0; k < n; k++) {
            double m = in[k];
            for (int d = -radius; d <= radius; d++) m = Math.max(m, in[Math.floorMod(k + d, n)]);
            out[k] = m;
        }
        return out;
    }

    /**
     * Circular box average over 2·radius + 1 entries.
     */
    private static double[] blur(double[] in, int radius) {
        double[] out = new double[in.length];
        final int n = in.length;
        for (int k = 0; k < n; k++) {
            double sum = 0.0;
            for (int d = -radius; d <= radius; d++) sum += in[Math.floorMod(k + d, n)];
            out[k] = sum / (2 * radius + 1);
        }
        return out;
    }

    /**
     * Equals min(a, b) when they differ by k or more. When they are equal it subtracts k/4, so
     * with k = 1400 that is 350.
     */
    static double smoothMin(double a, double b, double k) {
        double h = Math.max(k - Math.abs(a - b), 0.0) / k;
        return Math.min(a, b) - h * h * k * 0.25;
    }

    private static final ConcurrentHashMap<Long, Plan> PLANS = new ConcurrentHashMap<>();
    private static volatile Plan last;

    /**
     * The volatile last serves repeat calls for one seed without a map lookup. Past 8 cached
     * seeds, the other seeds are removed while the size stays above 4, and an evicted plan is
     * rebuilt on demand.
     */
    private static Plan plan(long seed) {
        Plan p = last;
        if (p != null && p.seed == seed) return p;
        p = PLANS.computeIfAbsent(seed, Plan::new);
        if (PLANS.size() > 8) PLANS.keySet().removeIf(k -> k != seed && PLANS.size() > 4);
        last = p;
        return p;
    }

    /**
     * Signed distance to the boundary: positive inside, negative outside.
     */
    public static double heart(long seed, int x, int z) {
        Plan p = plan(seed);
        double r0 = Math.hypot(x, z);

        final double band = WIGGLE + FINE + 4000.0;
        // Well inside or outside the band, the noise is skipped. The result is the radial gap plus
        // or minus 4000, so it is above 4000 inside and below -4000 outside.
        if (r0 < p.min - band) return p.min - band - r0 + 4000.0;
        if (r0 > p.max + band) return p.max + band - r0 - 4000.0;

        // Two noise layers warp each axis; Z reads them at shifted inputs so the two displacements
        // differ.
        double wx = x + (Geography.noise(seed ^ 0x3E1D1L, x / WIGGLE_SCALE, z / WIGGLE_SCALE) - 0.5) * 2.0 * WIGGLE
                + (Geography.noise(seed ^ 0x3E1D3L, x / FINE_SCALE, z / FINE_SCALE) - 0.5) * 2.0 * FINE;
        double wz = z + (Geography.noise(seed ^ 0x3E1D2L, x / WIGGLE_SCALE + 17.0, z / WIGGLE_SCALE) - 0.5) * 2.0 * WIGGLE
                + (Geography.noise(seed ^ 0x3E1D4L, x / FINE_SCALE + 23.0, z / FINE_SCALE) - 0.5) * 2.0 * FINE;
        double r = Math.hypot(wx, wz);
        double a = Math.atan2(wz, wx);
        // atan2 returns (-π, π]; edgeAt is given [0, 2π).
        if (a < 0.0) a += 2.0 * Math.PI;
        return p.edgeAt(a) - r;
    }

    public static boolean inHeart(long seed, int x, int z) {
        return heart(seed, x, z) >= 0.0;
    }

    /**
     * Wraps any angle, including negative ones, into [0, 2π) first.
     */
    public static double edgeRadius(long seed, double angle) {
        double a = angle % (2.0 * Math.PI);
        if (a < 0.0) a += 2.0 * Math.PI;
        return plan(seed).edgeAt(a);
    }

    public static double edgeMin(long seed) {
        return plan(seed).min;
    }

    public static double edgeMax(long seed) {
        return plan(seed).max;
    }

    /**
     * Result holder: the nearest realm, the runner-up, and half the gap between their biased
     * distances.
     */
    public static final class Cell {
        public int realm;
        public int next;
        public double margin;
    }

    /**
     * A four-layer warp, then a search that keeps the two smallest biased distances. With 5000 and
     * 6200, margin = 600. The passed Cell is filled and returned.
     */
    public static Cell territory(long seed, int x, int z, Cell out) {
        Plan p = plan(seed);
        double wx = x + (Geography.noise(seed ^ 0x7E2A1L, x / T_SCALE, z / T_SCALE) - 0.5) * 2.0 * T_WARP
                + (Geography.noise(seed ^ 0x7E2A3L, x / T_FINE_SCALE, z / T_FINE_SCALE) - 0.5) * 2.0 * T_FINE
                + (Geography.noise(seed ^ 0x7E2A5L, x / T_FRAY_SCALE, z / T_FRAY_SCALE) - 0.5) * 2.0 * T_FRAY
                + (Geography.noise(seed ^ 0x7E2A7L, x / T_GRAIN_SCALE, z / T_GRAIN_SCALE) - 0.5) * 2.0 * T_GRAIN;
        double wz = z + (Geography.noise(seed ^ 0x7E2A2L, x / T_SCALE + 31.0, z / T_SCALE) - 0.5) * 2.0 * T_WARP
                + (Geography.noise(seed ^ 0x7E2A4L, x / T_FINE_SCALE + 37.0, z / T_FINE_SCALE) - 0.5) * 2.0 * T_FINE
                + (Geography.noise(seed ^ 0x7E2A6L, x / T_FRAY_SCALE + 41.0, z / T_FRAY_SCALE) - 0.5) * 2.0 * T_FRAY
                + (Geography.noise(seed ^ 0x7E2A8L, x / T_GRAIN_SCALE + 43.0, z / T_GRAIN_SCALE) - 0.5) * 2.0 * T_GRAIN;

        int best = 0, next = 1;
        double bd = Double.MAX_VALUE, nd = Double.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            double d = Math.hypot(wx - p.cx[i], wz - p.cz[i]) - p.bias[i];
            // A new best pushes the old best down to next, so next always holds the second
            // smallest.
            if (d < bd) {
                nd = bd;
                next = best;
                bd = d;
                best = i;
            } else if (d < nd) {
                nd = d;
                next = i;
            }
        }
        out.realm = best;
        out.next = next;
        out.margin = (nd - bd) / 2.0;
        return out;
    }

    /**
     * One Cell per thread, reused by the int overload to avoid allocating on every call.
     */
    private static final ThreadLocal<Cell> CELL = ThreadLocal.withInitial(Cell::new);

    public static int territory(long seed, int x, int z) {
        return territory(seed, x, z, CELL.get()).realm;
    }

    /**
     * Has the same value as the 4000 offset in heart's shortcut returns, so any |heart| below it
     * comes from the full warped calculation.
     */
    public static final int EXACT = 4000;
}
