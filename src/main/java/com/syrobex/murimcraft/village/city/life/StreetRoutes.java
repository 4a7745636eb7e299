package com.syrobex.murimcraft.village.city.life;

import com.syrobex.murimcraft.village.city.CityDistrict;
import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.CityStreets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Where citizens walk. Turns the street plan into a pedestrian network:
 * every pair of walkable streets that meet on paved ground is an edge, and
 * a walk is a chain of junction points through it.
 *
 * <p>Each patrol walk is first routed out to a district other than the one
 * it started from, then wanders on, preferring streets that open onto a
 * district it has not passed through yet. The walk is closed by walking
 * the same points back.
 *
 * <p>Every leg stays on paved tiles, straight or with one right-angle bend.
 *
 * <p>Results depend only on the layout and its city seed and are memoized
 * per layout.
 */
public final class StreetRoutes {

    /** Widest a street may be and still count as a walkable lane. */
    static final int STRIP = 9;

    public record Point(int x, int z) {
        double dist(Point o) {
            return Math.hypot(x - o.x, z - o.z);
        }
    }

    public record Route(int id, CityDistrict from, List<Point> points, double length, boolean night) {
        public double[] at(double dist) {
            // Wraps any distance, negative or past the end, into [0, length); with length 30, 70
            // maps to 10 and -5 maps to 25.
            double d = length <= 0 ? 0 : dist - Math.floor(dist / length) * length;
            for (int i = 0; i + 1 < points.size(); i++) {
                Point a = points.get(i);
                Point b = points.get(i + 1);
                double l = a.dist(b);
                // The last segment takes any leftover distance, so rounding can never run past the
                // final point.
                if (d <= l || i + 2 == points.size()) {
                    double t = l <= 0 ? 0 : Math.min(1, d / l);
                    return new double[] {a.x + (b.x - a.x) * t, a.z + (b.z - a.z) * t};
                }
                d -= l;
            }
            // Reached only when there are fewer than two points.
            Point p = points.getFirst();
            return new double[] {p.x, p.z};
        }

        /** Index of the waypoint ahead of the given distance along the route. */
        public int next(double dist) {
            // Same wrap as in at(), so both methods agree on where a distance lands.
            double d = length <= 0 ? 0 : dist - Math.floor(dist / length) * length;
            for (int i = 0; i + 1 < points.size(); i++) {
                double l = points.get(i).dist(points.get(i + 1));
                if (d < l) return i + 1;
                d -= l;
            }
            // At the exact end of the loop, or with fewer than two points, the first waypoint is
            // ahead again because the route is a closed loop.
            return 0;
        }
    }

    public record Post(int id, int x, int z, CityDistrict district) {}

    public record Plan(List<Route> day, List<Route> night, List<Post> posts, int streets, int edges) {
        public List<Route> routes(boolean night) {
            return night ? this.night : day;
        }
    }

    /**
     * Keyed by identity, so an equal but distinct layout is built again. Synchronized, but
     * check-then-build is not atomic: two threads may both build, and the last put wins.
     */
    private static final Map<CityPlanner.Layout, Plan> MEMO =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private static final int START_TRIES = 12;

    private StreetRoutes() {}

    public static Plan of(CityPlanner.Layout l, LifeRules rules) {
        Plan p = MEMO.get(l);
        if (p != null) return p;
        p = build(l, rules);
        // Crude bound: once more than 16 layouts are held, the whole memo is dropped rather than
        // evicting one.
        if (MEMO.size() > 16) MEMO.clear();
        MEMO.put(l, p);
        return p;
    }

    /** Tile kinds that count as road. */
    public static boolean paved(byte kind) {
        return kind == 4
                || kind == 13
                || kind == 5
                || kind == 12
                || kind == 6
                || kind == 20;
    }

    static Plan build(CityPlanner.Layout l, LifeRules rules) {
        Graph g = graph(l);
        List<CityPlanner.Street> nodes = g.nodes;
        int n = nodes.size();

        // Edges only where two streets meet, and only where the meeting
        // point is paved.
        Map<Long, Point> junction = new HashMap<>();
        List<List<Integer>> adj = new ArrayList<>();
        for (int i = 0; i < n; i++) adj.add(new ArrayList<>());
        int edges = 0;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // Looks only at bounding rectangles; two streets that merely touch edge to edge
                // still meet, because overlap widens the low bounds by one.
                Point x = overlap(nodes.get(i), nodes.get(j));
                if (x == null) continue;
                // The meeting point may be off the pavement, for example where rectangles overlap
                // on an unpaved corner; such pairs get no edge.
                if (!paved(l.at(x.x, x.z))) continue;
                junction.put(key(i, j), x);
                adj.get(i).add(j);
                adj.get(j).add(i);
                edges++;
            }
        }

        List<Route> day = routes(l, rules, nodes, g.line, adj, junction, false);
        List<Route> night = routes(l, rules, nodes, g.line, adj, junction, true);
        List<Post> posts = posts(l, rules, nodes, junction);
        // Counts are of walkable streets and paved junctions only, not of all streets in the
        // layout.
        return new Plan(List.copyOf(day), List.copyOf(night), List.copyOf(posts), n, edges);
    }

    /** The walkable streets and the line each of them belongs to. */
    private record Graph(List<CityPlanner.Street> nodes, int[] line) {}

    private static Graph graph(CityPlanner.Layout l) {
        List<CityPlanner.Street> streets = l.streets();
        // lineOf is indexed like l.streets(); line[] is re-indexed here so that line[i] matches
        // nodes.get(i).
        int[] lineOf = CityStreets.lines(streets, l::at);
        List<CityPlanner.Street> nodes = new ArrayList<>();
        int[] line = new int[streets.size()];
        int n = 0;
        // Keep the line of each walkable street alongside it.
        for (int i = 0; i < streets.size(); i++) {
            if (!walkable(l, streets.get(i))) continue;
            nodes.add(streets.get(i));
            line[n++] = lineOf[i];
        }
        return new Graph(nodes, Arrays.copyOf(line, n));
    }

    /** A street or avenue that is thin and long enough and mostly paved. */
    private static boolean walkable(CityPlanner.Layout l, CityPlanner.Street s) {
        if (!s.kind().equals("street") && !s.kind().equals("avenue")) return false;
        // Empty rectangles fail; for a 9 by 40 lane, min 9 is within STRIP and max 40 is at least
        // 6, so it passes.
        if (s.w() <= 0 || s.d() <= 0 || Math.min(s.w(), s.d()) > STRIP || Math.max(s.w(), s.d()) < 6) {
            return false;
        }
        // At least three quarters of its tiles paved.
        int paved = 0;
        int all = 0;
        for (int z = s.z(); z < s.z() + s.d(); z++) {
            for (int x = s.x(); x < s.x() + s.w(); x++) {
                all++;
                if (paved(l.at(x, z))) paved++;
            }
        }
        // Integer form of paved/all >= 3/4; 30 paved of 40 passes, 29 of 40 fails.
        return paved * 4 >= all * 3;
    }

    private static Point overlap(CityPlanner.Street a, CityPlanner.Street b) {
        // Low bounds drop by one and high bounds use the exclusive end, so rectangles one tile
        // apart still overlap. For a.x 0, w 5 and b.x 5, we get x0 4 and x1 5, a meeting at x 4.
        int x0 = Math.max(a.x(), b.x()) - 1;
        int x1 = Math.min(a.x() + a.w(), b.x() + b.w());
        int z0 = Math.max(a.z(), b.z()) - 1;
        int z1 = Math.min(a.z() + a.d(), b.z() + b.d());
        if (x0 > x1 || z0 > z1) return null;
        // The midpoint of the shared span, with integer division rounding toward zero.
        return new Point((x0 + x1) / 2, (z0 + z1) / 2);
    }

    static long hash(long seed, int salt) {
        // Mixes seed and salt into a well-spread 64-bit value; salt + 1 keeps salt 0 from adding
        // nothing.
        long z = seed + 0x9E3779B97F4A7C15L * (salt + 1);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static long key(int i, int j) {
        // Order-independent key, so (i, j) and (j, i) find the same junction. It assumes
        // non-negative indices below 2^31.
        return i < j ? ((long) i << 32) | j : ((long) j << 32) | i;
    }

    /** Whether the straight segment between two points stays on paved tiles, sampled per block. */
    public static boolean legPaved(CityPlanner.Layout l, Point a, Point b) {
        // One sample per block along the longer axis, both ends included; a leg from (0,0) to
        // (3,1) checks four tiles.
        int steps = Math.max(Math.abs(b.x - a.x), Math.abs(b.z - a.z));
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            int x = (int) Math.round(a.x + (b.x - a.x) * t);
            int z = (int) Math.round(a.z + (b.z - a.z) * t);
            if (!paved(l.at(x, z))) return false;
        }
        return true;
    }

    /** Whether two points connect on pavement, straight or with one bend. */
    private static boolean linked(CityPlanner.Layout l, Point a, Point b) {
        return a != null && b != null && (legPaved(l, a, b) || bend(l, a, b) != null);
    }

    /**
     * A corner point joining two points with two axis-aligned paved legs,
     * or null when they connect straight or not at all.
     */
    private static Point bend(CityPlanner.Layout l, Point a, Point b) {
        if (a == null || b == null || legPaved(l, a, b)) return null;
        Point h = new Point(b.x, a.z);
        // The corner must differ from both ends; otherwise it is a straight leg, and that has
        // already failed.
        if ((h.x != a.x || h.z != a.z) && (h.x != b.x || h.z != b.z)
                && legPaved(l, a, h) && legPaved(l, h, b)) {
            return h;
        }
        Point v = new Point(a.x, b.z);
        if ((v.x != a.x || v.z != a.z) && (v.x != b.x || v.z != b.z)
                && legPaved(l, a, v) && legPaved(l, v, b)) {
            return v;
        }
        return null;
    }

    private static List<Route> routes(CityPlanner.Layout l, LifeRules rules,
                                      List<CityPlanner.Street> nodes, int[] line,
                                      List<List<Integer>> adj,
                                      Map<Long, Point> junction, boolean night) {
        LifeRules.Patrol p = rules.patrol();
        boolean[] banned = new boolean[nodes.size()];
        // At night, streets near slums are excluded from starts, routing and turns.
        if (night) for (int i = 0; i < nodes.size(); i++) banned[i] = besideSlum(l, nodes.get(i));
        // Start from the garrison wards, or from the core wards when there are none.
        List<CityPlanner.Ward> sources = new ArrayList<>();
        for (CityPlanner.Ward w : l.wards()) if (w.district() == CityDistrict.GARRISON) sources.add(w);
        if (sources.isEmpty()) {
            for (CityPlanner.Ward w : l.wards()) if (w.district() == CityDistrict.CORE) sources.add(w);
        }

        List<Route> out = new ArrayList<>();
        int id = 0;
        // Both limits are checked here and in the inner loop, so maxRoutes caps the total across
        // all source wards.
        for (int g = 0; g < sources.size() && out.size() < p.maxRoutes(); g++) {
            CityPlanner.Ward w = sources.get(g);
            Point home = new Point(w.x() + w.w() / 2, w.z() + w.d() / 2);
            List<Integer> starts = new ArrayList<>();
            for (int i = 0; i < nodes.size(); i++) {
                if (!banned[i] && !adj.get(i).isEmpty()) starts.add(i);
            }
            // Try the streets nearest the source ward first.
            starts.sort(Comparator.<Integer>comparingDouble(i -> rectDistance(nodes.get(i), home))
                    .thenComparingInt(i -> i));
            for (int k = 0; k < p.perGarrison() && out.size() < p.maxRoutes(); k++) {
                // Keep the walk that passes through the most districts.
                Route best = null;
                int bestSeen = 0;
                // Tries the nearest starts only and stops early once a walk reaches three
                // districts.
                for (int t = 0; t < Math.min(START_TRIES, starts.size()) && bestSeen < 3; t++) {
                    Route r = walk(l, nodes, line, adj, junction, banned,
                            starts.get(t), home, p.legs(), id, night ? 1 : 0, w.district());
                    if (r == null) continue;
                    int seen = districts(l, r);
                    if (best == null || seen > bestSeen) {
                        best = r;
                        bestSeen = seen;
                    }
                }
                if (best != null) out.add(best);
                // The id advances even when no walk was found, so ids stay tied to (ward, slot)
                // and feed the pick hash consistently.
                id++;
            }
        }
        return out;
    }

    private static int districts(CityPlanner.Layout l, Route r) {
        EnumSet<CityDistrict> seen = EnumSet.noneOf(CityDistrict.class);
        for (Point p : r.points()) {
            CityDistrict d = districtNear(l, p);
            if (d != null) seen.add(d);
        }
        return seen.size();
    }

    /**
     * One walk from a start street: first along the planned path out to
     * another district, then turning onto other lines, preferring those that
     * open onto an unseen district, and finally walked back to close the loop.
     * Null when the walk is too short.
     */
    private static Route walk(CityPlanner.Layout l, List<CityPlanner.Street> nodes,
                              int[] line, List<List<Integer>> adj,
                              Map<Long, Point> junction, boolean[] banned,
                              int start, Point home, int legs, int id, int salt,
                              CityDistrict from) {
        CityPlanner.Street s0 = nodes.get(start);
        // Starts on the tile of the street closest to the home ward's centre, falling back to the
        // street's middle if that tile is unpaved.
        Point first = new Point(
                Math.clamp(home.x, s0.x(), s0.x() + s0.w() - 1),
                Math.clamp(home.z, s0.z(), s0.z() + s0.d() - 1));
        if (!paved(l.at(first.x, first.z))) {
            first = new Point(s0.x() + s0.w() / 2, s0.z() + s0.d() / 2);
        }
        if (!paved(l.at(first.x, first.z))) return null;

        List<Point> pts = new ArrayList<>();
        List<Integer> path = new ArrayList<>();
        pts.add(first);
        path.add(start);
        boolean[] seen = new boolean[nodes.size()];
        seen[start] = true;
        int cur = start;
        Point at = first;
        EnumSet<CityDistrict> been = EnumSet.noneOf(CityDistrict.class);
        // The home district counts as already visited.
        if (from != null) been.add(from);
        note(been, l, first);

        // The route out to another district is planned once and then followed.
        List<Integer> planned = routeToWard(l, nodes, adj, junction, banned, start, at, from);
        int planAt = 0;

        // Changes of line taken, not junctions reached.
        int turns = 0;
        // hop is bounded by the street count; each step marks a new street as seen, so the walk
        // cannot cycle.
        for (int hop = 0; hop < nodes.size() && (planAt < planned.size() || turns < legs); hop++) {
            // Turns onto other lines; those opening onto an unseen district
            // are preferred.
            List<Integer> options = new ArrayList<>();
            List<Integer> fresh = new ArrayList<>();
            for (int nb : adj.get(cur)) {
                // Options must change line; going straight on is handled separately by along.
                if (seen[nb] || banned[nb] || line[nb] == line[cur]) continue;
                Point meet = junction.get(key(cur, nb));
                if (!linked(l, at, meet)) continue;
                options.add(nb);
                if (opens(l, nodes.get(nb), been)) fresh.add(nb);
            }
            // A reachable street further along the same line, if any.
            int along = -1;
            for (int nb : adj.get(cur)) {
                if (seen[nb] || banned[nb] || line[nb] != line[cur]) continue;
                Point x = junction.get(key(cur, nb));
                if (linked(l, at, x)) {
                    along = nb;
                    break;
                }
            }
            // Follow the plan while it is still reachable from here.
            int guided = guidedStep(planned, planAt, cur, at, adj, junction, seen, banned, l);
            if (guided == -2) {
                // The plan is abandoned for good; the walk then wanders freely.
                planAt = planned.size(); // cannot reach it any more; stop trying
            } else if (guided >= 0) {
                planAt++;
            }
            if (guided >= 0) {
                boolean turn = line[guided] != line[cur];
                at = stepTo(pts, path, seen, been, l, nodes, junction, cur, guided, at);
                cur = guided;
                if (turn) turns++;
            } else {
                // Free wandering stops once enough turns are taken, while a plan still being
                // followed may run past legs.
                if (turns >= legs) break;
                // Goes straight on when no turn opens a new district but going straight is
                // possible, or when there is no turn at all. The && binds tighter than ||.
                if (fresh.isEmpty() && along >= 0 || options.isEmpty()) {
                    if (along < 0) break;
                    at = stepTo(pts, path, seen, been, l, nodes, junction, cur, along, at);
                    cur = along;
                } else {
                    int nb = pick(l, nodes, fresh.isEmpty() ? options : fresh, id, salt, turns);
                    at = stepTo(pts, path, seen, been, l, nodes, junction, cur, nb, at);
                    cur = nb;
                    turns++;
                }
            }
        }
        if (pts.size() < 3) return null;
        // Close the loop by walking it back.
        for (int i = pts.size() - 2; i >= 0; i--) pts.add(pts.get(i));
        double len = 0;
        for (int i = 0; i + 1 < pts.size(); i++) len += pts.get(i).dist(pts.get(i + 1));
        // Walks of 40 blocks or less in total (20 out) are rejected.
        if (len <= 40) return null;
        return new Route(id, from, List.copyOf(pts), len, salt == 1);
    }

    /**
     * The next planned line, or -1 for nothing planned, -2 for the plan
     * being unreachable from here.
     */
    private static int guidedStep(List<Integer> planned, int planAt, int cur, Point at,
                                  List<List<Integer>> adj, Map<Long, Point> junction,
                                  boolean[] seen, boolean[] banned, CityPlanner.Layout l) {
        if (planAt >= planned.size()) return -1;
        int want = planned.get(planAt);
        // -2 whenever the next planned street is already used, banned, not adjacent, or not
        // reachable on pavement.
        if (seen[want] || banned[want] || !adj.get(cur).contains(want)) return -2;
        if (!linked(l, at, junction.get(key(cur, want)))) return -2;
        return want;
    }

    private static Point stepTo(List<Point> pts, List<Integer> path, boolean[] seen,
                                EnumSet<CityDistrict> been, CityPlanner.Layout l,
                                List<CityPlanner.Street> nodes, Map<Long, Point> junction,
                                int cur, int nb, Point from) {
        Point x = junction.get(key(cur, nb));
        // An extra corner point is needed when the junction is reached through a right-angle bend.
        Point corner = bend(l, from, x);
        if (corner != null) pts.add(corner);
        pts.add(x);
        path.add(nb);
        seen[nb] = true;
        note(been, l, x);
        // Detour to the middle of the new street and back when it lies in a
        // district not visited yet and the way there is paved.
        CityPlanner.Street street = nodes.get(nb);
        Point mid = new Point(street.x() + street.w() / 2, street.z() + street.d() / 2);
        CityDistrict there = districtNear(l, mid);
        if (there != null && !been.contains(there)
                && (mid.x != x.x || mid.z != x.z) && legPaved(l, x, mid)) {
            pts.add(mid);
            pts.add(x);
            been.add(there);
        }
        return x;
    }

    private static int pick(CityPlanner.Layout l, List<CityPlanner.Street> nodes,
                            List<Integer> options, int id, int salt, int step) {
        // Weighted hash pick: a street weighs twice as much as an avenue.
        options.sort(Comparator.naturalOrder());
        int total = 0;
        for (int o : options) total += nodes.get(o).kind().equals("avenue") ? 1 : 2;
        // For two streets and one avenue, total is 5; a hash value of 4 lands on the avenue if the
        // avenue sorts last.
        int pick = Math.floorMod(hash(l.citySeed() ^ (id * 7919L + salt), 31 + step), total);
        int nb = options.getFirst();
        for (int o : options) {
            pick -= nodes.get(o).kind().equals("avenue") ? 1 : 2;
            if (pick < 0) {
                nb = o;
                break;
            }
        }
        return nb;
    }

    /** Does this street open onto a district the walk has not seen yet? */
    private static boolean opens(CityPlanner.Layout l, CityPlanner.Street s, EnumSet<CityDistrict> been) {
        // Samples the middle and points one tile in from each end on both axes.
        int[][] at = {
                {s.x() + s.w() / 2, s.z() + s.d() / 2},
                {s.x() + 1, s.z() + s.d() / 2}, {s.x() + s.w() - 2, s.z() + s.d() / 2},
                {s.x() + s.w() / 2, s.z() + 1}, {s.x() + s.w() / 2, s.z() + s.d() - 2}
        };
        for (int[] p : at) {
            CityDistrict d = districtNear(l, new Point(p[0], p[1]));
            if (d != null && !been.contains(d)) return true;
        }
        return false;
    }

    private static void note(EnumSet<CityDistrict> been, CityPlanner.Layout l, Point p) {
        CityDistrict d = districtNear(l, p);
        if (d != null) been.add(d);
    }

    /**
     * Breadth-first path of streets to the nearest one lying in a district
     * other than the home one and other than MIDDLE, or an empty list.
     */
    private static List<Integer> routeToWard(CityPlanner.Layout l, List<CityPlanner.Street> nodes,
                                             List<List<Integer>> adj, Map<Long, Point> junction,
                                             boolean[] banned, int start, Point at, CityDistrict from) {
        int n = nodes.size();
        int[] prev = new int[n];
        // -2 marks unvisited; -1 marks the start.
        Arrays.fill(prev, -2);
        prev[start] = -1;
        Point[] atPoint = new Point[n];
        // Each street remembers where the walk would stand on entering it, which is its entry
        // junction, so pavement links are checked from there.
        atPoint[start] = at;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        int found = -1;
        while (!queue.isEmpty()) {
            int cur = queue.poll();
            // The start itself never counts as the goal.
            if (cur != start && wardBeside(l, nodes.get(cur), from)) {
                found = cur;
                break;
            }
            for (int nb : adj.get(cur)) {
                if (prev[nb] != -2 || banned[nb]) continue;
                // Only junctions reachable on pavement from where the walk
                // would be standing.
                Point j = junction.get(key(cur, nb));
                if (!linked(l, atPoint[cur], j)) continue;
                prev[nb] = cur;
                atPoint[nb] = j;
                queue.add(nb);
            }
        }
        if (found < 0) return List.of();
        ArrayList<Integer> rev = new ArrayList<>();
        // The size cap guards against a broken prev chain.
        for (int c = found; c != start && rev.size() < n; c = prev[c]) rev.add(c);
        // Trust it only if it genuinely comes back to the start.
        if (rev.isEmpty() || prev[rev.getLast()] != start) return List.of();
        Collections.reverse(rev);
        return rev;
    }

    /** Whether a street's middle lies in a district other than the home one and other than MIDDLE. */
    private static boolean wardBeside(CityPlanner.Layout l, CityPlanner.Street s, CityDistrict from) {
        CityDistrict d = districtNear(l, new Point(s.x() + s.w() / 2, s.z() + s.d() / 2));
        return d != null && d != from && d != CityDistrict.MIDDLE;
    }

    /** Is any of this street within two tiles of a slum ward? */
    private static boolean besideSlum(CityPlanner.Layout l, CityPlanner.Street s) {
        for (CityPlanner.Ward w : l.wards()) {
            if (w.district() != CityDistrict.SLUM) continue;
            // Separating-axis tests on rectangles grown by two tiles; any gap of more than two
            // tiles on either axis excludes the ward.
            if (s.x() - 2 >= w.x() + w.w() || s.x() + s.w() + 2 <= w.x()) continue;
            if (s.z() - 2 >= w.z() + w.d() || s.z() + s.d() + 2 <= w.z()) continue;
            return true;
        }
        return false;
    }

    /** Distance from a point to the tile span of a street. */
    private static double rectDistance(CityPlanner.Street s, Point p) {
        double dx = Math.max(0, Math.max(s.x() - p.x, p.x - (s.x() + s.w() - 1)));
        double dz = Math.max(0, Math.max(s.z() - p.z, p.z - (s.z() + s.d() - 1)));
        return Math.hypot(dx, dz);
    }

    private static List<Post> posts(CityPlanner.Layout l, LifeRules rules,
                                    List<CityPlanner.Street> nodes, Map<Long, Point> junction) {
        record Cand(Point at, CityDistrict d, double w, long h) {}
        List<Cand> c = new ArrayList<>();
        // Candidates at junctions, kept when a hash falls under the district's weight.
        for (Map.Entry<Long, Point> e : junction.entrySet()) {
            Point x = e.getValue();
            CityDistrict d = districtNear(l, x);
            double w = rules.posts().weight(d);
            // The hash gives 0..999 from the seed and junction position, so the same junction
            // decides the same way every time.
            long h = Math.floorMod(hash(l.citySeed() ^ (long) x.x * 31 ^ ((long) x.z << 20), 47), 1000);
            // A weight of 0.3 keeps roughly 30% of junctions; weights of 1 or more keep them all.
            if (h < w * 1000) c.add(new Cand(x, d, w, h));
        }
        // Heaviest districts first, then by hash, then by position, so the order is fully
        // deterministic.
        c.sort(Comparator.<Cand>comparingDouble(a -> -a.w).thenComparingLong(a -> a.h)
                .thenComparingInt(a -> a.at.x).thenComparingInt(a -> a.at.z));
        List<Post> out = new ArrayList<>();
        points:
        for (Cand k : c) {
            if (out.size() >= rules.posts().max()) break;
            for (Post p : out) {
                // Posts must be at least 12 blocks apart on at least one axis; a candidate inside
                // another post's 23 by 23 box is skipped.
                if (Math.abs(p.x() - k.at.x) < 12 && Math.abs(p.z() - k.at.z) < 12) {
                    continue points;
                }
            }
            // Post ids are their order in the list, 0 upward.
            out.add(new Post(out.size(), k.at.x, k.at.z, k.d));
        }
        return out;
    }

    /** Memoized standing spots per layout. */
    private static final Map<CityPlanner.Layout, List<int[]>> STANDS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Standing spots in front of stalls; failing that, paved spots on a ring
     * around each bell; failing that, the fronts of market, entertainment and
     * caravanserai buildings.
     */
    public static List<int[]> stands(CityPlanner.Layout l) {
        List<int[]> hit = STANDS.get(l);
        if (hit != null) return hit;
        List<int[]> out = new ArrayList<>();
        for (CityLayout.Spec sp : l.specs()) {
            if (!"stall".equals(sp.name())) continue;
            int[] f = front(l, sp);
            if (f != null) out.add(f);
        }
        if (out.isEmpty()) {
            for (CityLayout.Spec sp : l.specs()) {
                if (!"bell".equals(sp.name())) continue;
                double mx = sp.x() + sp.w() / 2.0, mz = sp.z() + sp.d() / 2.0;
                double ring = Math.max(sp.w(), sp.d()) / 2.0 + 5;
                for (int k = 0; k < 8; k++) {
                    // Eight points 45 degrees apart, five blocks beyond the bell's half-extent.
                    int x = (int) Math.floor(mx + Math.cos(k * Math.PI / 4) * ring);
                    int z = (int) Math.floor(mz + Math.sin(k * Math.PI / 4) * ring);
                    if (paved(l.at(x, z))) out.add(new int[] {x, z});
                }
            }
        }
        // Otherwise the fronts of market, entertainment and caravanserai
        // buildings, at most eight.
        if (out.isEmpty()) {
            for (CityLayout.Spec sp : l.specs()) {
                if (out.size() >= 8) break;
                CityDistrict d = l.districtAt(sp.x() + sp.w() / 2, sp.z() + sp.d() / 2);
                if (d != CityDistrict.MARKET && d != CityDistrict.ENTERTAINMENT && d != CityDistrict.CARAVANSERAI) continue;
                int[] f = front(l, sp);
                if (f != null) out.add(f);
            }
        }
        List<int[]> list = List.copyOf(out);
        if (STANDS.size() > 16) STANDS.clear();
        STANDS.put(l, list);
        return list;
    }

    private static int @Nullable [] front(CityPlanner.Layout l, CityLayout.Spec sp) {
        int[] best = null;
        double bd = Double.MAX_VALUE;
        double mx = sp.x() + sp.w() / 2.0;
        double mz = sp.z() + sp.d() / 2.0;
        // Scans the ring one tile outside the footprint, corners included; only ring tiles are
        // kept, via edge.
        for (int x = sp.x() - 1; x <= sp.x() + sp.w(); x++) {
            for (int z = sp.z() - 1; z <= sp.z() + sp.d(); z++) {
                boolean edge = x < sp.x() || z < sp.z() || x >= sp.x() + sp.w() || z >= sp.z() + sp.d();
                double d = Math.hypot(x - mx, z - mz);
                // Strict < keeps the first tile found among equal distances.
                if (edge && d < bd && paved(l.at(x, z))) {
                    bd = d;
                    best = new int[] {x, z};
                }
            }
        }
        return best;
    }

    public static CityDistrict districtAround(CityPlanner.Layout l, Point x, int reach) {
        CityDistrict d = districtNear(l, x);
        // Widen the search in rings of 4, starting at 12, up to the reach.
        for (int r = 12; d == null && r <= reach; r += 4) {
            for (int[] o : new int[][] {
                    {r, 0}, {-r, 0}, {0, r}, {0, -r}, {r, r}, {-r, -r}, {r, -r}, {-r, r}}) {
                d = l.districtAt(x.x + o[0], x.z + o[1]);
                if (d != null) break;
            }
        }
        return d;
    }

    /** Is this point within reach of a bell's centre? */
    public static boolean onSquare(CityPlanner.Layout l, Point x, int reach) {
        for (CityLayout.Spec sp : l.specs()) {
            if (!"bell".equals(sp.name())) continue;
            if (Math.hypot(x.x - (sp.x() + sp.w() / 2.0), x.z - (sp.z() + sp.d() / 2.0)) <= reach) {
                return true;
            }
        }
        return false;
    }

    public static CityDistrict districtNear(CityPlanner.Layout l, Point x) {
        CityDistrict d = l.districtAt(x.x, x.z);
        if (d != null) return d;
        // Otherwise the first district found on rings of 3, 6 and 9.
        for (int r = 3; r <= 9; r += 3) {
            // Diagonals are tried before axes; at each radius only these eight offsets are
            // sampled, so narrow districts between them can be missed.
            for (int[] o : new int[][] {{r, r}, {-r, -r}, {r, -r}, {-r, r}, {r, 0}, {-r, 0}, {0, r}, {0, -r}}) {
                d = l.districtAt(x.x + o[0], x.z + o[1]);
                if (d != null) return d;
            }
        }
        return null;
    }
}
