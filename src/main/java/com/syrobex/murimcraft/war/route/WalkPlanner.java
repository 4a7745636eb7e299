package com.syrobex.murimcraft.war.route;

import java.util.List;
import java.util.Optional;

/**
 * The foot route planner: A* over a height / water / road surface, first on a
 * coarse grid for the whole trip, then on a fine grid inside a corridor around
 * the first stretch of the coarse path.
 */
public final class WalkPlanner {

    /** Coarse grid pitch (blocks). */
    public static final int COARSE = 64;
    /** Fine grid pitch (blocks) for the head of the route. */
    public static final int FINE = 8;
    /** How far along the coarse path (blocks) the fine refinement reaches. */
    public static final int FINE_REACH = 512;

    /** Slope above which a step counts as {@code HILLS}. */
    public static final double HILL_SLOPE = 0.10;

    /** Slope above which an unforced step is barred. */
    public static final double CLIFF_SLOPE = 0.6;

    /** Weight of the slope in a step's cost. */
    static final double SLOPE_TERM = 3.0;

    /** The reads the search needs; a test injects a synthetic field. */
    public interface Surface {
        int height(int x, int z);
        boolean water(int x, int z);

        /** Whether the cell lies on a road. Default: no roads. */
        default boolean road(int x, int z) { return false; }
    }

    /**
     * seq breaks ties between equal f values in insertion order, so the search order is
     * deterministic.
     */
    private record Entry(double f, long seq, int i, int j, double g) {}

    /**
     * Plans a walk from {@code (sx,sz)} to {@code (gx,gz)} at {@code pace}: a coarse
     * search over the whole trip, whose first {@link #FINE_REACH} blocks are then
     * refined on the fine grid. Empty when the coarse search finds no path.
     */
    public Optional<Route> route(Surface surface, double sx, double sz, double gx, double gz, double pace) {
        Cache cache = new Cache(surface);
        double direct = Math.hypot(gx - sx, gz - sz);
        // The coarse grid is offset by half a cell. The detour budget lets a path run 1.5 × the
        // direct distance plus 256 blocks longer than direct. For example, a 1000-block trip
        // allows 1756 blocks of extra length.
        List<Pt> coarse = search(cache, COARSE, COARSE / 2.0, COARSE / 2.0, new Pt(sx, sz), new Pt(gx, gz),
                null, direct * 1.5 + 256.0);
        if (coarse == null) return Optional.empty();
        List<Pt> path = coarse;
        double along = 0;
        // If the coarse path is shorter than FINE_REACH, the whole path is refined.
        int cut = coarse.size() - 1;
        for (int i = 1; i < coarse.size(); i++) {
            along += coarse.get(i - 1).dist(coarse.get(i));
            if (along >= FINE_REACH) { cut = i; break; }
        }
        // A two-point coarse path (start to goal in one step) is not refined.
        if (coarse.size() > 2) {
            List<Pt> head = coarse.subList(0, cut + 1);
            Pt from = head.get(0), to = head.get(head.size() - 1);
            // The fine grid is anchored on the head's start point, so that start falls exactly on
            // a grid node.
            List<Pt> fine = search(cache, FINE, from.x(), from.z(), from, to, head, 0);
            // If the fine search fails, the coarse path is kept unchanged.
            if (fine != null) {
                path = new java.util.ArrayList<>(fine);
                for (int i = cut + 1; i < coarse.size(); i++) path.add(coarse.get(i));
            }
        }
        return Optional.of(assemble(cache, path, pace));
    }

    /** Per-search memo of each column's height, water and road flags. */
    private static final class Cache {
        final Surface s;
        final java.util.Map<Long, int[]> col = new java.util.HashMap<>();
        Cache(Surface s) { this.s = s; }
        int[] at(int x, int z) {
            // Same 32/32 packing as cellKey, with z masked so negative z cannot clobber x.
            return col.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL),
                    k -> new int[] {s.height(x, z), s.water(x, z) ? 1 : 0,
                            s.road(x, z) ? 1 : 0});
        }
    }

    /**
     * The step's road class, or {@code null} = barred. Wet steps and steps steeper
     * than {@link #CLIFF_SLOPE} are barred unless {@code force} is set.
     */
    private static RoadClass stepClass(Cache c, Pt a, Pt b, boolean force) {
        int bx = (int) Math.floor(b.x()), bz = (int) Math.floor(b.z());
        int ax = (int) Math.floor(a.x()), az = (int) Math.floor(a.z());
        int[] hb = c.at(bx, bz); int[] ha = c.at(ax, az);
        int mx = (int) Math.floor((a.x() + b.x()) / 2), mz = (int) Math.floor((a.z() + b.z()) / 2);
        int[] hm = c.at(mx, mz); // the midpoint catches a ridge or water between the two ends
        double run = Math.max(1.0, a.dist(b));
        // Doubling the rise to the midpoint scales half a run up to a full run. The run is at
        // least 1, so a zero-length step cannot divide by zero.
        double slope = Math.max(Math.abs(hb[0] - ha[0]), Math.abs(hm[0] - ha[0]) * 2) / run;
        boolean wet = hb[1] != 0 || hm[1] != 0;
        if (!force && (wet || slope > CLIFF_SLOPE)) return null;
        // Road only counts when the step is dry. A forced wet step falls through to HILLS or
        // PLAINS.
        if (hb[2] != 0 && !wet) return RoadClass.ROAD;
        return slope > HILL_SLOPE ? RoadClass.HILLS : RoadClass.PLAINS;
    }

    /** The step's cost: {@code length / factor × (1 + SLOPE_TERM × slope)}. */
    private static double stepCost(Cache c, Pt a, Pt b, RoadClass cls) {
        int[] ha = c.at((int) Math.floor(a.x()), (int) Math.floor(a.z()));
        int[] hb = c.at((int) Math.floor(b.x()), (int) Math.floor(b.z()));
        double d = a.dist(b);
        // Only the endpoints count here, so the midpoint ridge that stepClass checks does not
        // raise the cost.
        double slope = d == 0 ? 0 : Math.abs(hb[0] - ha[0]) / d;
        return d / RouteCost.WALK.factor(cls) * (1.0 + SLOPE_TERM * slope);
    }

    /**
     * One A* search on a grid of pitch {@code step} anchored at {@code (ox,oz)},
     * optionally limited to a detour budget and a corridor around a path. Returns
     * the polyline from start to goal, or null when the goal is not reached within
     * {@link #MAX_EXPANSIONS}.
     */
    private List<Pt> search(Cache c, int step, double ox, double oz, Pt start, Pt goal,
            List<Pt> corridor, double maxDetour) {
        int si = (int) Math.round((start.x() - ox) / step), sj = (int) Math.round((start.z() - oz) / step);
        int gi = (int) Math.round((goal.x() - ox) / step),  gj = (int) Math.round((goal.z() - oz) / step);
        double direct = start.dist(goal);
        java.util.Map<Long, Double> best = new java.util.HashMap<>();
        java.util.Map<Long, Long> back = new java.util.HashMap<>();
        java.util.PriorityQueue<Entry> open = new java.util.PriorityQueue<>((x, y) -> {
            int r = Double.compare(x.f, y.f); return r != 0 ? r : Long.compare(x.seq, y.seq);
        });
        long seq = 0;
        long startKey = key(si, sj), goalKey = key(gi, gj);
        best.put(startKey, 0.0); open.add(new Entry(0, seq++, si, sj, 0));
        int expansions = 0;
        boolean found = startKey == goalKey;
        // expansions++ is counted before each poll. When the cap is hit, the search ends with
        // found still false.
        while (!open.isEmpty() && !found && expansions++ < MAX_EXPANSIONS) {
            Entry cur = open.poll(); long ck = key(cur.i, cur.j);
            // A stale queue entry whose cell has since been reached more cheaply is skipped.
            if (cur.g > best.getOrDefault(ck, Double.MAX_VALUE)) continue;
            if (ck == goalKey) { found = true; break; }
            Pt a = pt(cur.i, cur.j, step, ox, oz);
            for (int di = -1; di <= 1; di++) {
                for (int dj = -1; dj <= 1; dj++) {
                    if (di == 0 && dj == 0) continue;
                    int ni = cur.i + di, nj = cur.j + dj;
                    Pt b = pt(ni, nj, step, ox, oz);
                    long nk = key(ni, nj);
                    // A node leaves the ellipse when start→b→goal runs longer than direct +
                    // maxDetour. A budget of 0 turns the check off.
                    if (maxDetour > 0 && start.dist(b) + b.dist(goal) > direct + maxDetour) continue;
                    if (corridor != null && distToPath(corridor, b) > CORRIDOR) continue;
                    // Steps out of the start cell or into the goal cell are forced, so a barred
                    // endpoint (say, in water) can still be reached.
                    RoadClass cls = stepClass(c, a, b, nk == goalKey || ck == startKey);
                    if (cls == null) continue;
                    double g = cur.g + stepCost(c, a, b, cls);
                    if (g < best.getOrDefault(nk, Double.MAX_VALUE)) {
                        best.put(nk, g); back.put(nk, ck);
                        // The heuristic is straight-line distance with no factor applied.
                        open.add(new Entry(g + b.dist(goal), seq++, ni, nj, g));
                    }
                }
            }
        }
        if (!found) return null;
        // Start and goal in the same cell: the path is returned directly as a two-point line.
        if (startKey == goalKey) return new java.util.ArrayList<>(java.util.List.of(start, goal));
        List<Pt> out = new java.util.ArrayList<>();
        long k = goalKey;
        while (true) {
            // walk the predecessor chain back from the goal to the start cell.
            if (k == goalKey) out.add(goal);
            else if (k == startKey) out.add(start);
            else out.add(pt((int) (k >> 32), (int) k, step, ox, oz));
            if (k == startKey) break;
            k = back.get(k);
        }
        java.util.Collections.reverse(out);
        if (out.size() == 1) out.add(goal);
        return out;
    }

    /** Node expansion cap per search. */
    static final int MAX_EXPANSIONS = 60000;
    /** Max distance (blocks) of a fine node from the coarse path it refines. */
    static final double CORRIDOR = 80.0;

    private static long key(int i, int j) { return ((long) i << 32) ^ (j & 0xffffffffL); }
    private static Pt pt(int i, int j, int step, double ox, double oz) {
        return new Pt(ox + (double) i * step, oz + (double) j * step);
    }

    private static double distToPath(List<Pt> path, Pt p) {
        double best = Double.MAX_VALUE;
        for (int i = 1; i < path.size(); i++) {
            Pt a = path.get(i - 1), b = path.get(i);
            double dx = b.x() - a.x(), dz = b.z() - a.z();
            double l2 = dx * dx + dz * dz;
            double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x() - a.x()) * dx + (p.z() - a.z()) * dz) / l2));
            best = Math.min(best, Math.hypot(p.x() - (a.x() + t * dx), p.z() - (a.z() + t * dz)));
        }
        return best;
    }

    /** Splits the path into legs of one road class and totals length, minutes and road share. */
    private Route assemble(Cache c, List<Pt> path, double pace) {
        List<Route.Leg> legs = new java.util.ArrayList<>();
        List<Pt> cur = new java.util.ArrayList<>();
        RoadClass curCls = null; double curLen = 0, total = 0, minutes = 0, onRoad = 0;
        for (int i = 1; i < path.size(); i++) {
            Pt a = path.get(i - 1), b = path.get(i);
            RoadClass cls = stepClass(c, a, b, true);
            double d = a.dist(b);
            if (curCls != null && cls != curCls) {
                // simplify runs per leg. The legs' stored lengths still come from the raw steps.
                legs.add(new Route.Leg(curCls, ArmyRouter.simplify(cur), curLen));
                cur = new java.util.ArrayList<>(); curLen = 0;
            }
            if (cur.isEmpty()) cur.add(a);
            cur.add(b); curCls = cls; curLen += d; total += d;
            // A leg's minutes are its length divided by pace × class factor.
            minutes += d / (pace * RouteCost.WALK.factor(cls));
            if (cls == RoadClass.ROAD) onRoad += d;
        }
        if (curCls != null) {
            legs.add(new Route.Leg(curCls, ArmyRouter.simplify(cur), curLen));
        }
        List<Pt> whole = new java.util.ArrayList<>();
        for (Route.Leg l : legs) {
            for (Pt p : l.polyline()) {
                // Consecutive legs share a joint point, so the repeated point is dropped here.
                if (!whole.isEmpty() && whole.get(whole.size() - 1).equals(p)) continue;
                whole.add(p);
            }
        }
        return new Route(RouteCost.WALK, List.copyOf(legs), List.copyOf(ArmyRouter.simplify(whole)),
                total, minutes, total == 0 ? 0 : onRoad / total);
    }
}
