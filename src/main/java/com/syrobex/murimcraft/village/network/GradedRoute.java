package com.syrobex.murimcraft.village.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.BiFunction;

/// Graded route search: hybrid A* over a half-grid lattice with 16 headings.
/// Cost = leg length + quadratic penalty for rise past the grade + turn cost +
/// ridge and water penalties; the heuristic is straight-line distance weighted
/// by GREED. Bounded by {@code budget} node expansions.
public final class GradedRoute {

    private GradedRoute() {}

    /// Route points from start to goal, nodes expanded, and hairpin count.
    public record Result(List<int[]> points, int expanded, int hairpins) {}

    /// Motion primitives: lattice step for each of the 16 headings
    /// (22.5° sectors, counter-clockwise from +x).
    static final int[][] MOVES = {{2, 0}, {2, 1}, {2, 2}, {1, 2}, {0, 2}, {-1, 2}, {-2, 2}, {-2, 1}, {-2, 0}, {-2, -1},
            {-2, -2}, {-1, -2}, {0, -2}, {1, -2}, {2, -2}, {2, -1}};
    static final double ABSORB = 1.5;    // rise slack (blocks) over the allowed grade before a leg is refused
    /// Turn cost by heading change, in sectors.
    static final double[] TURN = {0, 0.5, 2, 6, 14, 24, 34, 40, 46};
    static final double WATER = 3.0;     // × length over a wet segment
    static final double RIDGE = 1.5;     // midpoint-deviation penalty (see leg)
    /// Heuristic weight over straight-line distance.
    static final double GREED = 1.6;
    static final int HOLD = 4;

    public static Result search(int sx, int sz, int gx, int gz,
                                int grid, double pedestrianGrade, double corridor, int budget,
                                BiFunction<Integer, Integer, int[]> probe) {
        return search(sx, sz, gx, gz, grid, pedestrianGrade, corridor, budget, 0, 0, probe);
    }

    public static Result search(int sx, int sz, int gx, int gz,
                                int grid, double pedestrianGrade, double corridor, int budget,
                                int maxLeg, int maxHang, BiFunction<Integer, Integer, int[]> probe) {
        double dRaw = Math.hypot(gx - sx, gz - sz);
        // Too short to route: below two grid cells of straight distance.
        if (dRaw < grid * 2) return null;
        // Each lattice leg is at most 2 cells of h, so per-block rise is half the pedestrian grade
        // figure.
        double grade = pedestrianGrade / 2.0;    // rise per block
        int h = grid / 2;                         // lattice step
        // Column height memo for this search.
        Map<Long, Double> best = new HashMap<>();
        Map<Long, Long> came = new HashMap<>();
        Map<Long, Integer> colMemo = new HashMap<>();

        // This cheap check of the finishing legs returns null up front when none can pass, instead
        // of spending the whole budget.
        if (!reachable(sx, sz, gx, gz, grid, h, grade, corridor, maxLeg, maxHang, probe, colMemo)) return null;
        // Entries: (f, g, ix, iz, heading), ordered by f.
        PriorityQueue<double[]> open = new PriorityQueue<>(Comparator.comparingDouble(e -> e[0]));
        // The start heading is aimed at the goal, so the first steps pay no turn cost toward it
        // and the ±7-sector limit is measured from that direction.
        int startH = heading(gx - sx, gz - sz);     // point the track AT the goal
        best.put(state(0, 0, startH), 0.0);
        open.add(new double[]{GREED * dRaw, 0, 0, 0, startH});

        int expanded = 0;
        while (!open.isEmpty() && expanded < budget) {
            double[] entry = open.remove();
            double g = entry[1];
            int ix = (int) entry[2], iz = (int) entry[3], ph = (int) entry[4];
            long key = state(ix, iz, ph);
            // Entries are never removed when a better path is found; a popped entry costing more
            // than the recorded best is skipped.
            if (g > best.getOrDefault(key, Double.MAX_VALUE)) continue; // stale
            expanded++;

            int wx = sx + ix * h, wz = sz + iz * h;
            double dGoal = Math.hypot(gx - wx, gz - wz);
            // Near the goal: finish with a straight leg to it, if that leg is passable.
            if (dGoal <= grid * 1.5) {
                // This leg uses the same passability test as the search steps, so the route ends
                // exactly on the goal even when it lies off the lattice.
                double finalCost = dGoal == 0 ? 0 : leg(wx, wz, gx, gz, grade, maxLeg, maxHang, probe, colMemo);
                if (Double.isFinite(finalCost)) {
                    List<int[]> out = new ArrayList<>();
                    if (dGoal > 0) out.add(new int[]{gx, gz});
                    // Walk the came links back to the start node, which is the only state with no
                    // predecessor, then reverse.
                    for (long k = key; ; ) {
                        out.add(new int[]{sx + iOf(k) * h, sz + jOf(k) * h});
                        Long prev = came.get(k);
                        if (prev == null) break;
                        k = prev;
                    }
                    Collections.reverse(out);
                    return new Result(List.copyOf(out), expanded, hairpins(out));
                }
            }
            for (int d = 0; d < 16; d++) {
                int turn = Math.abs(d - ph);
                turn = Math.min(turn, 16 - turn);
                // Turns up to 7 sectors are allowed, and the heading opposite the current one (8)
                // is never taken.
                if (turn > 7) continue;                       // no backtracking
                int nix = ix + MOVES[d][0], niz = iz + MOVES[d][1];
                int nwx = sx + nix * h, nwz = sz + niz * h;
                // Stay inside the corridor around the start-goal chord.
                if (segmentDistance(nwx, nwz, sx, sz, gx, gz) > corridor) continue;
                double c = leg(wx, wz, nwx, nwz, grade, maxLeg, maxHang, probe, colMemo);
                if (!Double.isFinite(c)) continue;
                double ng = g + c + TURN[turn];
                long nk = state(nix, niz, d);
                // State keys include the heading, so one cell can hold up to 16 best costs, one
                // per arrival direction.
                if (ng >= best.getOrDefault(nk, Double.MAX_VALUE)) continue;
                best.put(nk, ng);
                came.put(nk, key);
                open.add(new double[]{ng + GREED * Math.hypot(gx - nwx, gz - nwz),
                        ng, nix, niz, d});
            }
        }
        return null;
    }

    /// Whether the goal can be reached at all: some lattice node within the
    /// finishing reach has a passable leg to the goal inside the corridor (or,
    /// when the goal is itself a node, some predecessor has a passable leg onto it).
    static boolean reachable(int sx, int sz, int gx, int gz,
                             int grid, int h, double grade, double corridor, int maxLeg, int maxHang,
                             BiFunction<Integer, Integer, int[]> probe,
                             Map<Long, Integer> colMemo) {
        double reach = grid * 1.5;
        // The goal is rounded to the nearest lattice cell; r adds one cell of slack so every node
        // within the 1.5-grid reach is covered.
        int cix = Math.round((float) (gx - sx) / h), ciz = Math.round((float) (gz - sz) / h);
        int r = (int) Math.ceil(reach / h) + 1;
        for (int ix = cix - r; ix <= cix + r; ix++) {
            for (int iz = ciz - r; iz <= ciz + r; iz++) {
                double dGoal = Math.hypot(gx - sx - ix * h, gz - sz - iz * h);
                if (dGoal > reach) continue;
                if (dGoal == 0) {
                    // The goal is a lattice node: a predecessor edge lands here.
                    for (int[] m : MOVES) {
                        int px = sx + (ix - m[0]) * h, pz = sz + (iz - m[1]) * h;
                        if (segmentDistance(px, pz, sx, sz, gx, gz) <= corridor
                                && Double.isFinite(leg(px, pz, sx + ix * h, sz + iz * h, grade, maxLeg, maxHang, probe, colMemo))) return true;
                    }
                    continue;
                }
                // Node near the goal: the search runs the same finishing leg from it.
                if (segmentDistance(sx + ix * h, sz + iz * h, sx, sz, gx, gz) > corridor) continue;
                if (Double.isFinite(leg(sx + ix * h, sz + iz * h, gx, gz, grade, maxLeg, maxHang, probe, colMemo))) return true;
            }
        }
        return false;
    }

    /// Cost of a straight leg from a to b; infinite when too steep or overhanging.
    static double leg(int ax, int az, int bx, int bz,
                      double grade, int maxLeg, int maxHang, BiFunction<Integer, Integer, int[]> probe,
                      Map<Long, Integer> colMemo) {
        double run = Math.hypot(bx - ax, bz - az);
        int tA = height(ax, az, probe, colMemo), tB = height(bx, bz, probe, colMemo);
        int mx = (ax + bx) >> 1, mz = (az + bz) >> 1;
        int tM = height(mx, mz, probe, colMemo);
        double rise = Math.abs(tB - tA);
        // Rise beyond the grade plus 1.5 blocks is refused; below that, the excess is charged
        // quadratically further down.
        if (rise > grade * run + ABSORB) return Double.POSITIVE_INFINITY;
        // Refuse legs whose sides, offset perpendicular to the leg, drop away
        // more than maxHang below the deck.
        if (maxHang > 0 && run > 0) {
            // This is the unit normal of the leg scaled to maxLeg, so the side points lie maxLeg
            // blocks to either side.
            double nx = -(bz - az) / run * maxLeg;
            double nz = (bx - ax) / run * maxLeg;
            double deck = (tA + tB) / 2.0;
            if (overhang(ax, az, tA, nx, nz, maxHang, probe, colMemo)
                    || overhang(bx, bz, tB, nx, nz, maxHang, probe, colMemo)
                    || (deck - tM <= 4 && overhang(mx, mz, deck, nx, nz, maxHang, probe, colMemo))) {
                return Double.POSITIVE_INFINITY;
            }
        }
        double over = Math.max(0, rise - grade * run);
        // For example, run 8, grade 0.1 and rise 2 give over 1.2, so cost is 8 + 8.64 + 0.5 =
        // 17.14.
        double cost = run + 6 * over * over + 0.25 * rise;
        // Penalize a midpoint far above or below the endpoint chord (ridge or notch).
        double crown = Math.abs(tM - (tA + tB) / 2.0);
        // Deviation up to 2 blocks is free; beyond that the penalty scales with run, since
        // RIDGE·run/4 is charged per extra block.
        if (crown > 2) cost += RIDGE * (crown - 2) * run / 4.0;
        if (wet(ax, az, probe) || wet(mx, mz, probe) || wet(bx, bz, probe)) {
            cost += WATER * run;
        }
        return cost;
    }

    /// True if either side point (x,z)±(nx,nz) is dry ground more than maxHang
    /// below the deck; never on a wet column.
    private static boolean overhang(int x, int z, double deck,
                                    double nx, double nz, int maxHang,
                                    BiFunction<Integer, Integer, int[]> probe,
                                    Map<Long, Integer> colMemo) {
        if (wet(x, z, probe)) return false;
        for (int side = -1; side <= 1; side += 2) {
            int kx = kerb(x + nx * side);
            int kz = kerb(z + nz * side);
            int[] col = probe.apply(kx, kz);
            int land = col[1] > col[0] ? col[1] + 1 : col[0];
            // Wet side columns never count as drops, so legs along a shore are not refused.
            if (col[1] <= col[0] && deck - land > maxHang) return true;
        }
        return false;
    }

    /// Rounds to the nearest even coordinate.
    static int kerb(double value) {
        return 2 * (int) Math.round(value / 2.0);
    }

    /// Walkable height of a column: one above the water surface when wet,
    /// otherwise the ground. Memoized per search.
    static int height(int x, int z, BiFunction<Integer, Integer, int[]> probe,
                      Map<Long, Integer> memo) {
        // The memo holds height() values only; wet() and overhang() call probe again each time.
        return memo.computeIfAbsent(RoadGeometry.pack(x, z), key -> {
            int[] col = probe.apply(x, z);
            return col[1] > col[0] ? col[1] + 1 : col[0];
        });
    }

    /// A column is wet when its water level lies above its ground.
    private static boolean wet(int x, int z, BiFunction<Integer, Integer, int[]> probe) {
        int[] col = probe.apply(x, z);
        return col[1] > col[0];
    }

    /// Number of hairpins RoadStructures finds on the path.
    static int hairpins(List<int[]> points) {
        return RoadStructures.hairpins(points).size();
    }

    // ---- helpers ----

    /// Compass sector 0..15 of a direction (22.5° each, matching MOVES).
    static int heading(int dx, int dz) {
        double ang = Math.atan2(dz, dx);
        // Because of floorMod, angles near -π/8 map to 15, not -1, to match the MOVES index order.
        return Math.floorMod((int) Math.round(ang / (Math.PI / 8)), 16);
    }

    /// Distance from a point to the closed segment.
    static double segmentDistance(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az;
        double len2 = dx * dx + dz * dz;
        double t = len2 == 0 ? 0 : Math.clamp(((px - ax) * dx + (pz - az) * dz) / len2, 0, 1);
        return Math.hypot(px - (ax + t * dx), pz - (az + t * dz));
    }

    private static long state(int ix, int iz, int h) {
        // The low 4 bits hold the heading, which fits because it is 0..15; lattice indices are
        // kept to 28 bits, so they must stay within ±2^27.
        return ((long) (ix & 0xFFFFFFF) << 32) | ((long) (iz & 0xFFFFFFF) << 4) | h;
    }

    private static int iOf(long k) {
        // Shifting left then arithmetic-right by 4 restores the sign of the 28-bit field.
        return (int) (k >>> 32) << 4 >> 4;   // sign-extend the 28-bit lane
    }

    private static int jOf(long k) {
        return ((int) (k >>> 4) & 0xFFFFFFF) << 4 >> 4;
    }
}
