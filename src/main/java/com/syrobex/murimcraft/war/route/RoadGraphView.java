package com.syrobex.murimcraft.war.route;

import com.syrobex.murimcraft.village.network.NativeRoads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The road graph used for routing: lattice links resolved lazily from a
 * {@link Source}, plus a fixed set of extra edges and on-demand off-road
 * access edges.
 */
public final class RoadGraphView {

    /** Lattice cell size (blocks). */
    public static final int CELL_BLOCKS = 512;

    /** Length factor for links that carry no polyline and are drawn straight. */
    public static final double STRAIGHT_DETOUR = 1.25;

    // ───────────────────────────── model ─────────────────────────────

    /** A lattice / village node: its position on the road grid + world coords. */
    public record Node(long id, int x, int z, int cx, int cz) {

        public Pt pt() { return new Pt(x, z); }
    }

    /**
     * One road piece between two nodes. A polyline with fewer than two points
     * (or none) means a straight line from {@code a} to {@code b}.
     */
    public record Link(Node a, Node b, RoadClass cls, List<Pt> polyline) {
    }

    /**
     * One routable edge: the node pair, its class, its length (straight edges
     * inflated by {@link #STRAIGHT_DETOUR}) and its polyline, {@code a → b}.
     */
    public record Edge(Node a, Node b, RoadClass cls, double length, List<Pt> polyline) {

        public int width() { return cls.width; }

        /** The node at the far end from {@code n}. */
        public Node other(long n) { return a.id() == n ? b : a; }

        /** This edge's polyline oriented to start at {@code n}. */
        public List<Pt> from(long n) {
            // Already facing n, so the stored list is returned as is; every other n, including one
            // that is neither end, gets the reversed copy.
            if (a.id() == n) return polyline;
            List<Pt> r = new ArrayList<>(polyline);
            Collections.reverse(r);
            // The reversed copy is made unmodifiable, like the stored polyline.
            return List.copyOf(r);
        }
    }

    /**
     * A world point projected onto an edge: the nearest point on the polyline,
     * how far along the polyline it lies, the polyline's length and the
     * distance from the world point.
     */
    public record Snap(Edge edge, Pt point, double s, double polyLength, double distance) {
    }

    // ───────────────────────────── source ─────────────────────────────

    /** Where the graph comes from. Tests inject a tiny hand-built fixture. */
    public interface Source {
        /** The site at cell {@code (cx,cz)}, if there is one. */
        Optional<Node> site(int cx, int cz);

        /**
         * The lattice link from cell {@code (cx,cz)} along {@code axis}
         * ({@code 0} = towards {@code cx+1}, {@code 1} = towards {@code cz+1}),
         * or empty when there is none.
         */
        Optional<Link> link(int cx, int cz, int axis);

        /** Fixed links added to the graph on top of the lattice. */
        List<Link> extras();

        /** Upper bound (blocks) on a lattice link's reach; 0 when there is no lattice. */
        int maxLinkBlocks();

        /** Off-road access links near {@code (x,z)} within {@code radius}. Default: none. */
        default List<Link> accessNear(double x, double z, double radius) {
            return List.of();
        }
    }

    // ──────────────────────────── state ────────────────────────────

    private final Source source;
    /** The edges built from {@link Source#extras()}, all of them snap candidates. */
    private final Supplier<List<Edge>> extras;
    /** The extra edges indexed by each of their end nodes. */
    private final Map<Long, List<Edge>> extraByNode;
    /** Memoised lattice edges per node — built lazily on first {@link #edgesOf}. */
    private final ConcurrentHashMap<Long, List<Edge>> tiles = new ConcurrentHashMap<>();
    /** The shared (interned) {@link Edge} per lattice link, keyed {@code cell*2+axis}. */
    private final ConcurrentHashMap<Long, Edge> interned = new ConcurrentHashMap<>();
    /** Off-road access edges, interned per end-node pair. */
    private final ConcurrentHashMap<Long, Edge> access = new ConcurrentHashMap<>();

    public RoadGraphView(Source source) {
        this.source = source;
        List<Edge> built = new ArrayList<>();
        for (Link l : source.extras()) {
            built.add(toEdge(l));
        }
        // The supplier always hands back this one list, built once here; nothing rebuilds it
        // later.
        this.extras = () -> built;
        Map<Long, List<Edge>> byNode = new HashMap<>();
        for (Edge e : built) {
            byNode.computeIfAbsent(e.a().id(), k -> new ArrayList<>()).add(e);
            byNode.computeIfAbsent(e.b().id(), k -> new ArrayList<>()).add(e);
        }
        // Each node's list and the map itself are frozen, so edgesOf can never change the shared
        // extras adjacency.
        byNode.replaceAll((k, v) -> List.copyOf(v));
        this.extraByNode = Map.copyOf(byNode);
    }

    /** A graph over an explicit extras list (no lattice), for unit tests. */
    public static RoadGraphView forTest(List<Link> extras) {
        return new RoadGraphView(new Source() {
            @Override public Optional<Node> site(int cx, int cz) { return Optional.empty(); }
            @Override public Optional<Link> link(int cx, int cz, int axis) { return Optional.empty(); }
            @Override public List<Link> extras() { return extras; }
            @Override public int maxLinkBlocks() { return 0; }
        });
    }

    /** {@link #forTest(List)} plus off-road access links, found by their {@code a} end. */
    public static RoadGraphView forTest(List<Link> extras, List<Link> access) {
        return new RoadGraphView(new Source() {
            @Override public Optional<Node> site(int cx, int cz) { return Optional.empty(); }
            @Override public Optional<Link> link(int cx, int cz, int axis) { return Optional.empty(); }
            @Override public List<Link> extras() { return extras; }
            @Override public int maxLinkBlocks() { return 0; }
            @Override public List<Link> accessNear(double x, double z, double range) {
                List<Link> out = new ArrayList<>();
                for (Link l : access) {
                    // Only the a end is matched against the range; a link whose b end is close and
                    // a end far away is not found.
                    if (Math.hypot(l.a().x() - x, l.a().z() - z) <= range) out.add(l);
                }
                return out;
            }
        });
    }

    // ─────────────────────────── queries ───────────────────────────

    public static long cellKey(int cx, int cz) {
        // The high 32 bits hold cx and the low 32 bits hold cz masked to unsigned, so a negative
        // cz cannot sign-extend over cx. For example, (1, -1) gives 0x00000001_FFFFFFFF.
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    /** The adjacency of {@code n}: its (memoised) lattice links plus any extra edges. */
    public List<Edge> edgesOf(Node n) {
        // The lattice part is built once per node id and cached. Extras are added on every call,
        // so that cache stays lattice-only.
        List<Edge> lattice = tiles.computeIfAbsent(n.id(), k -> latticeEdges(n));
        List<Edge> ex = extraByNode.get(n.id());
        if (ex == null) return lattice;
        // Copy before adding, so neither the cached list nor the extras list is changed.
        List<Edge> all = new ArrayList<>(lattice);
        all.addAll(ex);
        return all;
    }

    /**
     * The up to four lattice links touching {@code n}'s cell: the two it owns
     * (towards {@code +cx} and {@code +cz}) and the two its {@code -cx} and
     * {@code -cz} neighbours own towards it. Missing links are dropped.
     */
    private List<Edge> latticeEdges(Node n) {
        List<Edge> out = new ArrayList<>(4);
        addLink(out, n.cx(), n.cz(), 0); // this cell → +cx
        addLink(out, n.cx(), n.cz(), 1); // this cell → +cz
        addLink(out, n.cx() - 1, n.cz(), 0); // −cx cell → this
        addLink(out, n.cx(), n.cz() - 1, 1); // −cz cell → this
        return List.copyOf(out);
    }

    private void addLink(List<Edge> out, int cx, int cz, int axis) {
        Edge e = lattice(cx, cz, axis);
        if (e != null) out.add(e);
    }

    /**
     * The shared {@link Edge} for one lattice link, interned: both endpoint cells
     * ask for the same key so they get the <em>same</em> object, built once.
     * Null when there is no link.
     */
    private Edge lattice(int cx, int cz, int axis) {
        // Doubling the cell key leaves room for the axis in bit 0. Both ends of a link compute the
        // key from the owning cell, so they reach the same entry.
        long key = cellKey(cx, cz) * 2 + axis;
        Edge e = interned.get(key);
        // Fast path. A missing link is never cached, so absent links ask the source again on each
        // call.
        if (e != null) return e;
        java.util.Optional<Link> l = source.link(cx, cz, axis);
        if (l.isEmpty()) return null;
        // computeIfAbsent keeps one Edge per key even when two threads race here.
        return interned.computeIfAbsent(key, k -> toEdge(l.get()));
    }

    /**
     * A {@link Link} as a routable {@link Edge}. A link with a real polyline keeps
     * it and its true length; one without becomes a straight line whose length is
     * inflated by {@link #STRAIGHT_DETOUR}, so the router prefers real roads.
     */
    private static Edge toEdge(Link l) {
        // Fewer than two points cannot form a segment, so the straight a→b line is used instead.
        List<Pt> poly = (l.polyline() != null && l.polyline().size() >= 2)
                ? List.copyOf(l.polyline())
                : List.of(l.a().pt(), l.b().pt());
        // Worked example: with a straight link of 100 blocks between nodes, the length becomes
        // 125, so a real road of up to 125 blocks still wins.
        double length = polyLength(poly)
                * (l.polyline() != null && l.polyline().size() >= 2 ? 1.0 : STRAIGHT_DETOUR);
        return new Edge(l.a(), l.b(), l.cls(), length, poly);
    }

    public static double polyLength(List<Pt> p) {
        double s = 0;
        for (int i = 1; i < p.size(); i++) s += p.get(i - 1).dist(p.get(i));
        return s;
    }

    // ───────────── off-road access edges ─────────────

    /** The off-road access edges near {@code (x,z)} within {@code radius}, interned. */
    public List<Edge> accessEdges(double x, double z, double radius) {
        List<Edge> out = new ArrayList<>();
        for (Link l : source.accessNear(x, z, radius)) {
            // The key is ordered, so a→b and b→a are interned separately. Different pairs can also
            // share a key when a*31+b happens to match.
            long key = l.a().id() * 31L + l.b().id();
            out.add(access.computeIfAbsent(key, k -> toEdge(l)));
        }
        return List.copyOf(out);
    }

    /** The node at cell {@code (cx,cz)}, if there is one. */
    public Optional<Node> node(int cx, int cz) { return source.site(cx, cz); }

    // ───────────────────────── snapping ─────────────────────────

    /**
     * Up to {@code k} nearest edges within {@code radius} blocks of a world point:
     * scans the lattice cells that a link could reach the point from, plus all
     * extra edges, snaps to each edge's polyline and sorts by distance.
     */
    public List<Snap> snaps(double x, double z, double radius, int k) {
        List<Snap> found = new ArrayList<>();
        // A lattice link can start up to maxLinkBlocks from its own cell and still pass within
        // radius of the point. For example, radius 256 and reach 512 gives ceil(768/512) = 2 cells
        // each way.
        int reach = (int) Math.ceil((radius + source.maxLinkBlocks()) / (double) CELL_BLOCKS);
        // Only scan the lattice when the source has one.
        if (source.maxLinkBlocks() > 0) {
            // floorDiv rounds toward negative infinity, so x = -1 lands in cell -1, not cell 0.
            int cx0 = Math.floorDiv((int) Math.floor(x), CELL_BLOCKS);
            int cz0 = Math.floorDiv((int) Math.floor(z), CELL_BLOCKS);
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    for (int axis = 0; axis < 2; axis++) {
                        Edge e = lattice(cx0 + dx, cz0 + dz, axis); // null = no link there
                        if (e != null) consider(found, e, x, z, radius);
                    }
                }
            }
        }
        // Extras do not sit on the lattice, so they are always checked in full. A lattice edge
        // reached from two cells is checked only once per cell/axis key.
        for (Edge e : extras.get()) consider(found, e, x, z, radius);
        found.sort(Comparator.comparingDouble(Snap::distance));
        // k ≤ 0 gives an empty list, and fewer matches than k return all of them.
        return List.copyOf(found.subList(0, Math.min(k, found.size())));
    }

    private static void consider(List<Snap> out, Edge e, double x, double z, double radius) {
        List<Pt> p = e.polyline();
        double bestD = Double.MAX_VALUE, bestS = 0, along = 0;
        Pt bestP = null;
        for (int i = 1; i < p.size(); i++) {
            Pt a = p.get(i - 1), b = p.get(i);
            double dx = b.x() - a.x(), dz = b.z() - a.z();
            double l2 = dx * dx + dz * dz;
            // t is the projection clamped to the segment. A zero-length segment snaps to its start
            // point.
            double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x()) * dx + (z - a.z()) * dz) / l2));
            Pt q = new Pt(a.x() + t * dx, a.z() + t * dz);
            double d = Math.hypot(q.x() - x, q.z() - z);
            double segLen = Math.sqrt(l2);
            // A strict less-than keeps the first of several equally near segments.
            if (d < bestD) { bestD = d; bestP = q; bestS = along + t * segLen; }
            along += segLen;
        }
        // bestP stays null only for a polyline of fewer than two points.
        if (bestP != null && bestD <= radius) {
            out.add(new Snap(e, bestP, bestS, along, bestD));
        }
    }

    // ──────────────────── production source ────────────────────

    /** The production graph, backed by the native road network. */
    public static RoadGraphView ofNative(NativeRoads.Context ctx) {
        return new RoadGraphView(new NativeRoadSource(ctx));
    }

}
