/*
 * Finds where the XZ points in `centres` best form the `ConvergenceRules.DIPPER` pattern. `best`
 * tries every ordered pair of points as the pattern's first and last star, in both a plain and a
 * mirrored orientation. It treats each pair's transform as one complex multiplier z, calls
 * `assign` to greedily match pattern stars to points, and optionally tightens the transform with
 * the least-squares `refine` before reassigning. Candidates are compared with `rank`. The `lit`
 * predicate is only consulted for fully assigned matches.
 */
package com.syrobex.murimcraft.forge.convergence;

import java.util.List;
import java.util.function.IntPredicate;

/**
 * 별자리 대조. 점들의 XZ 좌표 가운데 {@link ConvergenceRules#DIPPER} 모양과 닮은 배치를
 * 닮음변환(평행이동·회전·크기, 거울 포함)으로 찾는다.
 */
public final class StarMatcher {
    private StarMatcher() {}

    public record Match(int stars, int[] pool, int unlit, double scale) {
        /**
         * A match is full when every pattern star has been given a distinct point index.
         */
        public boolean full() { return stars == ConvergenceRules.DIPPER.length; }
        /** 모든 별이 배정되었고 모두 밝다. */
        public boolean lit() { return full() && unlit < 0; }
    }

    /** 배정 허용 거리 — 크기가 작아도 최소 1.5는 둔다. */
    public static double tolerance(double scale) { return Math.max(1.5, 0.55 * scale); }

    /**
     * @return 가장 잘 맞는 배정, 한 별도 맞지 않으면 null
     */
    public static Match best(List<double[]> centres, double minScale, double maxScale, IntPredicate lit) {
        // Only the first `MAX_POOLS` points are considered, which bounds the work to at most 48·47
        // pairs for each of the two orientations; later points can never be assigned.
        int n = Math.min(centres.size(), MAX_POOLS);
        int[][] dip = ConvergenceRules.DIPPER;
        int last = dip.length - 1;
        Match best = null;

        for (int mirror = 0; mirror < 2; mirror++) {
            double[] px = new double[dip.length];
            double[] pz = new double[dip.length];
            for (int i = 0; i < dip.length; i++) {
                // The mirrored pass negates only the pattern's z coordinate, which reflects the
                // shape across the x axis before any rotation is fitted.
                px[i] = dip[i][0]; pz[i] = dip[i][1] * (mirror == 1 ? -1 : 1);
            }
            // (dx, dz) is the pattern's vector from its first star to its last star; dd is its
            // squared length and is used as the divisor below.
            double dx = px[last] - px[0], dz = pz[last] - pz[0];
            double dd = dx * dx + dz * dz;

            // 서로 다른 두 점 a, b를 첫 별과 마지막 별로 가정해 위치·회전·크기를 정한다.
            for (int a = 0; a < n; a++) {
                for (int b = 0; b < n; b++) {
                    if (a == b) continue;
                    double wx = centres.get(b)[0] - centres.get(a)[0];
                    double wz = centres.get(b)[1] - centres.get(a)[1];
                    // zr and zi are the complex quotient w / d, computed as w·conj(d)/|d|², so
                    // multiplying any pattern offset by (zr, zi) rotates and scales it onto the
                    // candidate pair.
                    double zr = (wx * dx + wz * dz) / dd;
                    double zi = (wz * dx - wx * dz) / dd;
                    double scale = Math.hypot(zr, zi);
                    // Pairs whose implied size lies outside [minScale, maxScale] are skipped
                    // before any assignment work.
                    if (scale < minScale || scale > maxScale) continue;

                    // 먼저 넓은 허용폭으로 배정하고, 넷 이상 붙으면 최소제곱으로 다시 맞춰 좁은 폭으로 재배정한다.
                    double tol = tolerance(scale);
                    int[] pool = new int[dip.length];
                    // The first pass uses double the tolerance so that a slightly skewed initial
                    // guess still catches enough points to fit.
                    int found = assign(centres, n, px, pz, centres.get(a)[0], centres.get(a)[1], zr, zi, 2.0 * tol, pool);
                    if (found >= 4) {
                        double[] fit = refine(centres, px, pz, pool);
                        if (fit != null) {
                            scale = Math.hypot(fit[2], fit[3]);
                            // If refinement moves the scale out of range, the whole candidate pair
                            // is dropped rather than falling back to the unrefined transform.
                            if (scale < minScale || scale > maxScale) continue;
                            pool = new int[dip.length];
                            found = assign(centres, n, px, pz, fit[0], fit[1], fit[2], fit[3], tolerance(scale), pool);
                        }
                    } else {
                        pool = new int[dip.length];
                        // With fewer than four matches the wide pass is discarded and the
                        // unrefined transform is reassigned at the normal tolerance.
                        found = assign(centres, n, px, pz, centres.get(a)[0], centres.get(a)[1], zr, zi, tol, pool);
                    }
                    // `unlit` stays -1 unless the match is full and some assigned point fails
                    // `lit`; it then holds the first failing star's index.
                    int unlit = -1;
                    for (int i = 0; i < dip.length && found == dip.length; i++) if (!lit.test(pool[i])) { unlit = i; break; }
                    Match m = new Match(found, pool, unlit, scale);
                    // A candidate replaces the current best only when its rank is strictly higher,
                    // so the earliest candidate wins ties.
                    if (best == null || rank(m) > rank(best)) best = m;
                }
            }
        }
        if (best == null || best.stars() < 1) return null;
        return best;
    }

    /**
     * Pattern stars are placed in order at cx,cz + z·(p_i − p_0), and each one takes the nearest
     * unused point within `tol`. Because `<=` is used, a later point at an equal distance takes
     * over. The points are consumed greedily, so an early star can take a point that a later star
     * needed.
     */
    private static int assign(List<double[]> c, int n, double[] px, double[] pz, double cx, double cz, double zr, double zi, double tol, int[] pool) {
        boolean[] used = new boolean[n];
        int found = 0;
        for (int i = 0; i < px.length; i++) {
            pool[i] = -1;
            double rx = px[i] - px[0], rz = pz[i] - pz[0];
            double tx = cx + zr * rx - zi * rz;
            double tz = cz + zi * rx + zr * rz;
            double bestD = tol;
            for (int k = 0; k < n; k++) {
                if (used[k]) continue;
                double d = Math.hypot(c.get(k)[0] - tx, c.get(k)[1] - tz);
                if (d <= bestD) { bestD = d; pool[i] = k; }
            }
            // Unmatched stars keep -1 in `pool`, which is how `refine` and `Match` recognise them.
            if (pool[i] >= 0) { used[pool[i]] = true; found++; }
        }
        return found;
    }

    /**
     * This caps how many input points the matcher examines.
     */
    public static final int MAX_POOLS = 48;

    /**
     * 배정된 쌍으로 회전·크기 닮음변환을 복소수 최소제곱으로 푼다.
     * @return {첫 별 x, 첫 별 z, zr, zi} 또는 null(대응점이 셋 미만이거나 퇴화).
     */
    private static double[] refine(List<double[]> c, double[] px, double[] pz, int[] pool) {
        // Both centroids are accumulated over matched pairs only: the pattern side goes into cx/cz
        // and the point side into cx2/cz2.
        double cx = 0, cz = 0, cx2 = 0, cz2 = 0;
        int k = 0;
        for (int i = 0; i < pool.length; i++) if (pool[i] >= 0) {
            cx += px[i]; cz += pz[i]; cx2 += c.get(pool[i])[0]; cz2 += c.get(pool[i])[1]; k++;
        }
        // This returns null below three pairs; `best` only calls it after four or more matches.
        if (k < 3) return null;
        cx /= k; cz /= k; cx2 /= k; cz2 /= k;
        double num_r = 0, num_i = 0, den = 0;
        for (int i = 0; i < pool.length; i++) if (pool[i] >= 0) {
            double ax = px[i] - cx, az = pz[i] - cz, bx = c.get(pool[i])[0] - cx2, bz = c.get(pool[i])[1] - cz2;
            // These sums build Σ conj(a)·b and Σ|a|² over centred pairs, whose ratio is the
            // least-squares complex scale-and-rotation.
            num_r += ax * bx + az * bz; num_i += ax * bz - az * bx; den += ax * ax + az * az;
        }
        // The denominator is zero only when every matched pattern star sits exactly on their
        // centroid.
        if (den == 0) return null;
        double zr = num_r / den, zi = num_i / den;
        double rx = px[0] - cx, rz = pz[0] - cz;
        // The returned origin is where the fitted transform sends pattern star 0, so `assign` can
        // be called with it just as with the raw pair's first point.
        return new double[]{cx2 + zr * rx - zi * rz, cz2 + zi * rx + zr * rz, zr, zi};
    }

    /**
     * Each extra star adds 2 while being lit adds only 1, so 5 stars (rank 10) always beat 4 lit
     * stars; lit only counts when every star is assigned.
     */
    private static int rank(Match m) { return m.stars() * 2 + (m.lit() ? 1 : 0); } // 별 수가 우선, 같으면 모두 밝은 쪽
}
