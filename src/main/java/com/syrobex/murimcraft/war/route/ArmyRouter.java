/*
 * Finds an army route between two ground points. The start is snapped onto nearby road edges, and
 * the goal is snapped either onto a junction reached through an access edge or onto nearby open
 * edges. Overlay keys at the bottom of the long range stand for the start, the goal and each snap
 * point, and arcs held in an overlay map join them to the real nodes at the ends of the split
 * edges. An A* search expands real nodes through the view's edges plus their overlay arcs, and
 * overlay keys through the overlay alone, pricing every arc with the cost profile. Back-pointers
 * from GOAL to START give the arc chain, which is grouped into legs by road class and thinned with
 * Ramer–Douglas–Peucker.
 */
package com.syrobex.murimcraft.war.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Army-weighted shortest route on the road graph.
 *
 * <p>A*, not Dijkstra: the heuristic is Euclidean distance over the fastest
 * factor any road class grants.
 *
 * <p>Start and goal are snapped onto edges; overlay arcs stand in for the
 * partial edges, so a march can begin or end in the middle of an edge.
 */
public final class ArmyRouter {

    /**
     * Cap on queue polls per search; if GOAL has not been polled by then, route returns empty even
     * when a path exists.
     */
    static final int MAX_EXPANSIONS = 200000;

    /**
     * Start snaps take START_SNAP plus 0, 1 or 2 and goal snaps take GOAL_SNAP plus 0 to 2 (at
     * most three goals are kept), so the two blocks and START and GOAL never overlap.
     */
    private static final long START = Long.MIN_VALUE;
    private static final long GOAL = Long.MIN_VALUE + 1;
    private static final long START_SNAP = Long.MIN_VALUE + 16;
    private static final long GOAL_SNAP = Long.MIN_VALUE + 64;

    /**
     * Supplies the arc cost per class and length, the per-class speed factor used for minutes, and
     * the best factor used by the heuristic.
     */
    private final RouteCost profile;

    public static final double ACCESS_GOAL_RADIUS = 48.0;
    /**
     * How far the junction end of an access edge may lie from an open road edge for that access
     * edge to be used.
     */
    static final double ACCESS_JUNCTION_RADIUS = 24.0;
    public static final double BLOCK_RADIUS = 40.0;

    public ArmyRouter(RouteCost profile) {
        this.profile = profile;
    }

    /** Route with no blocked edges. */
    public Optional<Route> route(RoadGraphView view, double sx, double sz, double gx, double gz,
                                 double pace) {
        // An empty set, so no edge is skipped and no start snap is treated as closed.
        return route(view, sx, sz, gx, gz, pace, Set.of());
    }

    /** The edge nearest to a ground point, if any lies within {@link #BLOCK_RADIUS}. */
    public Optional<BlockedEdges.Id> blockedEdge(RoadGraphView view, double x, double z) {
        // Only one snap is requested, so this is the closest edge within the radius, not just any
        // edge near it.
        List<RoadGraphView.Snap> near = view.snaps(x, z, BLOCK_RADIUS, 1);
        return near.isEmpty() ? Optional.empty() : Optional.of(BlockedEdges.Id.of(near.get(0).edge()));
    }

    /**
     * Re-path around the given blocked edges plus the edge under the start
     * point.
     */
    public Optional<Route> repair(RoadGraphView view, Set<BlockedEdges.Id> blocked,
                                  double sx, double sz, double gx, double gz, double pace) {
        // Copied so that adding the start edge leaves the caller's set unchanged.
        Set<BlockedEdges.Id> all = new HashSet<>(blocked);
        // Marking the edge under the start makes route keep only that one start snap and leave it
        // through the end farther from the goal.
        blockedEdge(view, sx, sz).ifPresent(all::add);
        return route(view, sx, sz, gx, gz, pace, all);
    }

    public Optional<Route> route(RoadGraphView view, double sx, double sz, double gx, double gz,
                                 double pace, Set<BlockedEdges.Id> blocked) {
        // If the nearest start edge is blocked, only that snap is kept; the
        // closed edge is left through one end below.
        List<RoadGraphView.Snap> starts = view.snaps(sx, sz, 256.0, 3);
        // Only the nearest start snap is tested; if it is open, all snaps returned are kept, even
        // ones on blocked edges.
        if (!starts.isEmpty() && blocked.contains(BlockedEdges.Id.of(starts.get(0).edge()))) {
            starts = List.of(starts.get(0));
        }
        // Prefer an access edge to the goal whose junction end snaps onto an
        // open road; the access edge closest to the goal wins.
        RoadGraphView.Edge access = null;
        List<RoadGraphView.Snap> goals = List.of();
        for (RoadGraphView.Edge a : view.accessEdges(gx, gz, ACCESS_GOAL_RADIUS)) {
            // A candidate is skipped unless its a end is strictly closer to the goal than the
            // chosen edge's a end, so the closest qualifying one wins and ties go to the earlier
            // one.
            if (access != null
                    && a.a().pt().dist(new Pt(gx, gz)) >= access.a().pt().dist(new Pt(gx, gz))) continue;
            List<RoadGraphView.Snap> junctionSnaps =
                    view.snaps(a.b().x(), a.b().z(), ACCESS_JUNCTION_RADIUS, 1 + blocked.size());
            junctionSnaps = new ArrayList<>(junctionSnaps);
            junctionSnaps.removeIf(s -> blocked.contains(BlockedEdges.Id.of(s.edge())));
            if (junctionSnaps.isEmpty()) continue;
            access = a;
            goals = List.of(junctionSnaps.get(0));
        }
        if (access != null) {
            // The search goal moves to the access edge's a end, so the heuristic aims there and
            // the final access arc ends there.
            gx = access.a().x();
            gz = access.a().z();
        } else {
            // Otherwise land on the nearest open edges around the goal, at
            // most three of them.
            goals = new ArrayList<>(view.snaps(gx, gz, 256.0, 3 + blocked.size()));
            goals.removeIf(s -> blocked.contains(BlockedEdges.Id.of(s.edge())));
            // With two blocked edges, up to five snaps come back; after removal only the first
            // three are kept.
            if (goals.size() > 3) goals = new ArrayList<>(goals.subList(0, 3));
        }
        // Without a start snap or a goal snap there is nothing to link, so no route.
        if (starts.isEmpty() || goals.isEmpty()) return Optional.empty();

        Pt start = new Pt(sx, sz);
        Pt goal = new Pt(gx, gz);
        Map<Long, List<Arc>> overlay = new HashMap<>();
        // Every snap point splits its edge so marches can begin or end mid-edge.
        List<RoadGraphView.Snap> all = new ArrayList<>();
        List<Long> keys = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            all.add(starts.get(i));
            keys.add(START_SNAP + i);
        }
        for (int i = 0; i < goals.size(); i++) {
            all.add(goals.get(i));
            keys.add(GOAL_SNAP + i);
        }
        for (int i = 0; i < all.size(); i++) {
            RoadGraphView.Snap s = all.get(i);
            long key = keys.get(i);
            RoadGraphView.Edge e = s.edge();
            // head runs from the edge's a end to the snap point, tail from the snap point to the b
            // end.
            List<Pt> head = slice(e.polyline(), 0.0, s.s());
            List<Pt> tail = slice(e.polyline(), s.s(), s.polyLength());
            // The edge's cost length is split in the snap's proportion of the polyline: polyLength
            // 10, s 4 and length 30 give frac 0.4, lenA 12 and lenB 18.
            double frac = s.polyLength() == 0.0 ? 0.0 : (s.s() / s.polyLength());
            double lenA = e.length() * frac;
            double lenB = e.length() - lenA;
            // Only start snaps can be closed; goal snaps on blocked edges were already removed.
            boolean closed = i < starts.size() && blocked.contains(BlockedEdges.Id.of(e));
            // A blocked start edge is only left through the end farther from
            // the goal.
            boolean aFar = e.a().pt().dist(goal) >= e.b().pt().dist(goal);
            if (!closed || aFar) {
                // The arc from the snap back to the node carries the node, so traversing it
                // registers the node for graph expansion.
                link(overlay, e.a().id(), e.a().pt(), e.a(), key, s.point(), null, lenA, e.cls(), head);
            }
            if (!closed || !aFar) {
                link(overlay, e.b().id(), e.b().pt(), e.b(), key, s.point(), null, lenB, e.cls(), reverse(tail));
            }
            // Two snaps on one edge walk along it.
            for (int prior = 0; prior < i; prior++) {
                // A closed start snap gets no along-edge links, so it can only be left through its
                // one linked end.
                if (closed) break;
                RoadGraphView.Snap other = all.get(prior);
                if (other.edge() != e) continue;
                double lo = Math.min(s.s(), other.s());
                double hi = Math.max(s.s(), other.s());
                // The stretch between the two snaps is priced in the same proportion: lo 2, hi 7
                // on polyLength 10 and length 30 give 15.
                double len = e.length() * (s.polyLength() == 0.0 ? 0.0 : (hi - lo) / s.polyLength());
                List<Pt> mid = slice(e.polyline(), lo, hi);
                boolean sFirst = s.s() <= other.s();
                // Geometry is oriented from s toward the earlier snap; link adds the reversed copy
                // for the other direction.
                link(overlay, key, s.point(), null, keys.get(prior), other.point(), null, len, e.cls(),
                        sFirst ? mid : reverse(mid));
            }
        }
        for (int i = 0; i < starts.size(); i++) {
            RoadGraphView.Snap s = starts.get(i);
            // START reaches each start snap by an off-road arc as long as the snap's distance from
            // the start.
            overlay.computeIfAbsent(START, k -> new ArrayList<>())
                    .add(new Arc(keys.get(i), s.point(), null, s.distance(), RoadClass.OFFROAD,
                            List.of(start, s.point())));
        }
        for (int j = 0; j < goals.size(); j++) {
            RoadGraphView.Snap s = goals.get(j);
            // Each goal snap reaches GOAL either off-road in a straight line or along the reversed
            // access polyline priced at the access edge's length.
            Arc last = access == null
                    ? new Arc(GOAL, goal, null, s.distance(), RoadClass.OFFROAD, List.of(s.point(), goal))
                    : new Arc(GOAL, goal, null, access.length(), RoadClass.ACCESS, reverse(access.polyline()));
            overlay.computeIfAbsent(GOAL_SNAP + j, k -> new ArrayList<>()).add(last);
        }

        // Only keys entered here are expanded through the road graph; a real node is only reached
        // through an arc that carries it.
        Map<Long, RoadGraphView.Node> nodes = new HashMap<>();
        Map<Long, Double> best = new HashMap<>();
        Map<Long, Back> back = new HashMap<>();
        // Equal f values are polled in insertion order, so the search is repeatable.
        PriorityQueue<Entry> open = new PriorityQueue<>((p, q) -> {
            int c = Double.compare(p.f, q.f);
            return c != 0 ? c : Long.compare(p.seq, q.seq);
        });
        long seq = 0;
        best.put(START, 0.0);
        open.add(new Entry(heuristic(start, goal), seq++, START, start, 0.0));

        int expansions = 0;
        boolean found = false;
        while (!open.isEmpty() && expansions++ < MAX_EXPANSIONS) {
            Entry cur = open.poll();
            // Entries superseded by a cheaper later push are dropped rather than removed from the
            // queue.
            if (cur.g > best.getOrDefault(cur.key, Double.MAX_VALUE)) continue; // stale
            if (cur.key == GOAL) {
                found = true;
                break;
            }
            for (Arc arc : arcsOf(view, overlay, nodes, cur.key, blocked)) {
                // Registering the node here lets arcsOf expand it when it is polled.
                if (arc.toNode != null) nodes.put(arc.to, arc.toNode);
                double g = cur.g + profile.cost(arc.cls, arc.length);
                if (g < best.getOrDefault(arc.to, Double.MAX_VALUE)) {
                    best.put(arc.to, g);
                    back.put(arc.to, new Back(cur.key, arc));
                    // The new entry's f is the new g plus the estimate from the arc's end point.
                    open.add(new Entry(g + heuristic(arc.toPt, goal), seq++, arc.to, arc.toPt, g));
                }
            }
        }
        if (!found) return Optional.empty();

        List<Arc> path = new ArrayList<>();
        // START never gets a back entry, so the walk stops there; the list is built goal-first and
        // reversed below.
        for (long k = GOAL; k != START; ) {
            Back b = back.get(k);
            path.add(b.arc);
            k = b.prev;
        }
        Collections.reverse(path);
        return Optional.of(assemble(path, pace));
    }

    private double heuristic(Pt a, Pt goal) {
        // Straight distance divided by the best speed factor: 100 blocks at a best factor of 2
        // give an estimate of 50.
        return a.dist(goal) / profile.bestFactor();
    }

    private List<Arc> arcsOf(RoadGraphView view, Map<Long, List<Arc>> overlay,
                             Map<Long, RoadGraphView.Node> nodes, long key,
                             Set<BlockedEdges.Id> blocked) {
        List<Arc> extra = overlay.get(key);
        RoadGraphView.Node node = nodes.get(key);
        // Overlay keys have no node, so they only lead along their overlay arcs.
        if (node == null) return extra == null ? List.of() : extra;
        List<Arc> out = new ArrayList<>();
        for (RoadGraphView.Edge e : view.edgesOf(node)) {
            // Blocked edges are dropped at every real node, so the search never crosses them.
            if (!blocked.isEmpty() && blocked.contains(BlockedEdges.Id.of(e))) continue;
            RoadGraphView.Node o = e.other(key);
            out.add(new Arc(o.id(), o.pt(), o, e.length(), e.cls(), e.from(key)));
        }
        if (extra != null) out.addAll(extra);
        return out;
    }

    private static void link(Map<Long, List<Arc>> m, long a, Pt aPt, RoadGraphView.Node aNode,
                             long b, Pt bPt, RoadGraphView.Node bNode, double len,
                             RoadClass cls, List<Pt> aToB) {
        // Each call adds both directions, the second with reversed geometry and aNode as its
        // target node.
        m.computeIfAbsent(a, k -> new ArrayList<>()).add(new Arc(b, bPt, bNode, len, cls, aToB));
        m.computeIfAbsent(b, k -> new ArrayList<>()).add(new Arc(a, aPt, aNode, len, cls, reverse(aToB)));
    }

    private static List<Pt> reverse(List<Pt> pts) {
        List<Pt> r = new ArrayList<>(pts);
        Collections.reverse(r);
        return r;
    }

    /** Portion of a polyline between two arc-length offsets. */
    static List<Pt> slice(List<Pt> pts, double sFrom, double sTo) {
        List<Pt> out = new ArrayList<>();
        double along = 0;
        // Example: points (0,0), (10,0), (10,10) sliced from 5 to 15 give (5,0), (10,0), (10,5);
        // the shared corner is added once.
        for (int i = 1; i < pts.size(); i++) {
            Pt a = pts.get(i - 1);
            Pt b = pts.get(i);
            double seg = a.dist(b);
            double lo = along;
            double hi = along + seg;
            if (hi >= sFrom && lo <= sTo && seg > 0) {
                double tStart = Math.max(0, (sFrom - lo) / seg);
                double tEnd = Math.min(1, (sTo - lo) / seg);
                Pt startPt = new Pt(a.x() + (b.x() - a.x()) * tStart, a.z() + (b.z() - a.z()) * tStart);
                Pt endPt = new Pt(a.x() + (b.x() - a.x()) * tEnd, a.z() + (b.z() - a.z()) * tEnd);
                if (out.isEmpty() || !out.get(out.size() - 1).equals(startPt)) out.add(startPt);
                out.add(endPt);
            }
            along = hi;
        }
        // If no segment overlaps, for instance when every segment has zero length, two copies of
        // the first point are returned.
        if (out.isEmpty()) { out.add(pts.get(0)); out.add(pts.get(0)); }
        return out;
    }

    private Route assemble(List<Arc> path, double pace) {
        List<Route.Leg> legs = new ArrayList<>();
        List<Pt> cur = new ArrayList<>();
        RoadClass curCls = null;
        double curLen = 0;
        double total = 0;
        double minutes = 0;
        double onRoad = 0;
        for (Arc a : path) {
            // A change of class closes the current leg; consecutive arcs of the same class are
            // merged into one leg.
            if (curCls != null && a.cls != curCls) {
                legs.add(new Route.Leg(curCls, simplify(cur), curLen));
                cur = new ArrayList<>();
                curLen = 0;
            }
            curCls = a.cls;
            for (Pt p : a.pts) {
                if (cur.isEmpty() || !cur.get(cur.size() - 1).equals(p)) cur.add(p);
            }
            curLen += a.length;
            total += a.length;
            // Minutes are length over pace times the class factor: 60 blocks at pace 20 and factor
            // 1.5 take 2 minutes.
            minutes += a.length / (pace * profile.factor(a.cls));
            // onRoad collects every class but OFFROAD, access arcs included, and becomes a share
            // of total below.
            if (a.cls != RoadClass.OFFROAD) onRoad += a.length;
        }
        if (curCls != null) legs.add(new Route.Leg(curCls, simplify(cur), curLen));

        List<Pt> whole = new ArrayList<>();
        for (Route.Leg l : legs) {
            // The whole polyline joins the already simplified legs, dropping points repeated at
            // leg boundaries, and is simplified again.
            for (Pt p : l.polyline()) if (whole.isEmpty() || !whole.get(whole.size() - 1).equals(p)) whole.add(p);
        }
        return new Route(profile, List.copyOf(legs), List.copyOf(simplify(whole)), total, minutes,
                total == 0 ? 0 : onRoad / total);
    }

    /** A directed step of the search: target key, its point and node, length, class and geometry. */
    private record Arc(long to, Pt toPt, RoadGraphView.Node toNode, double length, RoadClass cls, List<Pt> pts) {}

    /**
     * f is g plus the heuristic; seq only breaks ties.
     */
    private record Entry(double f, long seq, long key, Pt pt, double g) {}

    private record Back(long prev, Arc arc) {}

    // ---- Ramer–Douglas–Peucker
    static final double SIMPLIFY = 2.0;

    static List<Pt> simplify(List<Pt> pts) {
        // Lists of fewer than three points have nothing to drop; both endpoints are always kept.
        if (pts.size() < 3) return List.copyOf(pts);
        boolean[] keep = new boolean[pts.size()];
        keep[keep.length - 1] = true;
        keep[0] = true;
        dp(pts, 0, pts.size() - 1, keep);
        List<Pt> out = new ArrayList<>();
        for (int i = 0; i < pts.size(); i++) if (keep[i]) out.add(pts.get(i));
        return List.copyOf(out);
    }

    private static void dp(List<Pt> pts, int lo, int hi, boolean[] keep) {
        // With no point between lo and hi there is nothing to test.
        if (hi <= lo + 1) return;
        Pt a = pts.get(lo);
        Pt b = pts.get(hi);
        double dx = b.x() - a.x();
        double dz = b.z() - a.z();
        double lenSq = dx * dx + dz * dz;
        double worst = -1;
        int idx = -1;
        for (int i = lo + 1; i < hi; i++) {
            Pt q = pts.get(i);
            // The projection is clamped to the chord, so the distance is to the segment rather
            // than the infinite line; a zero-length chord measures from its start.
            double t = lenSq == 0 ? 0
                    : Math.max(0, Math.min(1, ((q.x() - a.x()) * dx + (q.z() - a.z()) * dz) / lenSq));
            double d = Math.hypot(q.x() - (a.x() + t * dx), q.z() - (a.z() + t * dz));
            if (d > worst) { worst = d; idx = i; }
        }
        // Only a point more than 2 blocks off the chord is kept, and each half is then thinned on
        // its own.
        if (worst > SIMPLIFY) {
            keep[idx] = true;
            dp(pts, lo, idx, keep);
            dp(pts, idx, hi, keep);
        }
    }
}
