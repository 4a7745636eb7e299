package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.world.geo.WorldScale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// The topology of the world road network: which places are kept, which are
/// linked to each other within the cult and alliance regions, and which pairs
/// are bridged between the two.
public final class RoadNetwork {

    public static final int CULT = 0;
    public static final int ALLIANCE = 1;

    /// Centre and radius of the alliance region.
    public static final int ALLIANCE_X = 0;
    public static final int ALLIANCE_Z = WorldScale.radial(3_000);
    public static final int ALLIANCE_RADIUS = WorldScale.radial(3_000);

    /// How far from the cult territory the cult region reaches.
    public static final int CULT_REACH = CultTerritory.RADIUS + CultTerritory.VILLAGE_BELT;

    /// The distance band from a hub over which minor places thin out.
    public static final double FADE_FROM = WorldScale.from20(1_500.0);
    public static final double FADE_TO = WorldScale.from20(3_000.0);
    /// The share of minor places still kept past [#FADE_TO].
    public static final double FAR_KEEP = 0.4;

    /// Distances from a hub inside which every loop is kept, and past which
    /// none is.
    public static final double DENSE = WorldScale.from20(1_000.0);
    public static final double LOOSE = WorldScale.from20(2_200.0);

    /// How many bridges join the two regions, and their longest length.
    public static final int BRIDGES = 2;
    public static final double BRIDGE_MAX = WorldScale.from20(1_800.0);

    /// The least distance between two bridges' midpoints.
    public static final double BRIDGE_APART = WorldScale.from20(1_500.0);

    /// Extra clearance a bridge keeps from the spawn area.
    public static final double BRIDGE_SPAWN_MARGIN = 200;

    /// Which region a point belongs to: [#CULT], [#ALLIANCE], or -1 for neither.
    public static int region(long seed, double x, double z) {
        if (CultTerritory.distance(seed, x, z) <= CULT_REACH) return CULT;
        if (Math.hypot(x - ALLIANCE_X, z - ALLIANCE_Z) <= ALLIANCE_RADIUS) return ALLIANCE;
        return -1;
    }

    /// Whether a point lies within `margin` of either region.
    public static boolean near(long seed, double x, double z, double margin) {
        return CultTerritory.distance(seed, x, z) <= CULT_REACH + margin
                || Math.hypot(x - ALLIANCE_X, z - ALLIANCE_Z) <= ALLIANCE_RADIUS + margin;
    }

    /// The distance from a region's centre.
    public static double fromCentre(long seed, int region, double x, double z) {
        return region == ALLIANCE
                ? Math.hypot(x - ALLIANCE_X, z - ALLIANCE_Z)
                : CultTerritory.distance(seed, x, z);
    }

    /// The chance a minor place is kept, by its distance from the nearest hub:
    /// one up to [#FADE_FROM], falling linearly to [#FAR_KEEP] at [#FADE_TO].
    public static double keep(double fromCentreDistance) {
        if (fromCentreDistance <= FADE_FROM) return 1.0;
        // At midway through the fade band, for example, the chance is 1 − 0.6 × 0.5 = 0.7.
        return 1.0 - (1.0 - FAR_KEEP) * Math.min(1.0,
                (fromCentreDistance - FADE_FROM) / (FADE_TO - FADE_FROM));
    }

    /// The chance an edge outside the spanning tree is kept, by its midpoint's
    /// distance from the nearest hub: one up to [#DENSE], falling linearly to
    /// zero at [#LOOSE].
    public static double loop(double fromHubDistance) {
        if (fromHubDistance <= DENSE) return 1.0;
        return Math.max(0.0, 1.0 - (fromHubDistance - DENSE) / (LOOSE - DENSE));
    }

    /// A place the graph knows: where it stands, which region it belongs to
    /// ([#CULT]/[#ALLIANCE], or -1 for neither), and whether it is minor.
    public record Place(int x, int z, int region, boolean minor) {}

    /// The kept place indices, and the edges as triples of two place indices
    /// and 1 for a bridge, 0 otherwise.
    public record Result(List<Integer> kept, List<int[]> edges) {}

    /// Keeps the places inside a region (minor ones by chance), links each
    /// region by the spanning tree of its Gabriel graph plus some of the other
    /// edges, and adds the bridges between the regions.
    public static Result links(List<Place> places, Map<Integer, List<int[]>> hubs, double maxLink,
                               double spawnClear) {
        List<Integer> kept = new ArrayList<>();
        for (int i = 0; i < places.size(); i++) {
            Place p = places.get(i);
            if (p.region < 0) continue;
            // A place in no region is dropped; a minor one is kept when its fixed hash falls below
            // the keep chance, so the same place always gets the same verdict.
            if (!p.minor || hash(p.x, p.z, 24301) < keep(nearest(hubs.get(p.region), p.x, p.z))) {
                kept.add(i);
            }
        }
        List<int[]> edges = new ArrayList<>();
        for (int region : new int[] {CULT, ALLIANCE}) {
            // Each region builds its graph only from its own kept places; indices in the edges map
            // back to places via `in`.
            List<Integer> in = kept.stream().filter(i -> places.get(i).region == region).toList();
            List<int[]> points = in.stream().map(i -> new int[] {places.get(i).x, places.get(i).z}).toList();
            List<int[]> candidates = gabriel(points, maxLink);
            boolean[] tree = spanningTree(points, candidates);
            for (int e = 0; e < candidates.size(); e++) {
                int[] c = candidates.get(e);
                int[] a = points.get(c[0]);
                int[] b = points.get(c[1]);
                double mid = nearest(hubs.get(region), (a[0] + b[0]) / 2.0, (a[1] + b[1]) / 2.0);
                // Tree edges always stay; the others by chance, fewer far from
                // the hubs.
                if (tree[e] || hash(a[0] + b[0], a[1] + b[1], 4107) < loop(mid)) {
                    edges.add(new int[] {in.get(c[0]), in.get(c[1]), 0});
                }
            }
        }
        edges.addAll(bridges(places, kept, spawnClear));
        return new Result(List.copyOf(kept), List.copyOf(edges));
    }

    /// The shortest cult–alliance pairs within [#BRIDGE_MAX], each minor end
    /// weighting the length by 1.25, up to [#BRIDGES] of them with midpoints at
    /// least [#BRIDGE_APART] apart.
    static List<int[]> bridges(List<Place> places, List<Integer> kept, double spawnClear) {
        List<double[]> pairs = new ArrayList<>();
        // Each ordered pair is seen once with the cult end first, so a pair is never counted
        // twice.
        for (int i : kept) for (int j : kept) {
            Place a = places.get(i);
            Place b = places.get(j);
            if (a.region != CULT || b.region != ALLIANCE) continue;
            double len = Math.hypot(a.x - b.x, a.z - b.z);
            if (len > BRIDGE_MAX) continue;
            // A bridge keeps clear of the spawn area.
            if (segmentToOrigin(a, b) < spawnClear + BRIDGE_SPAWN_MARGIN) continue;
            // Two minor ends weigh a bridge by 1.5625, so a 1,000-long minor–minor pair ranks
            // behind a 1,500-long major–major one.
            pairs.add(new double[] {len * (a.minor ? 1.25 : 1.0) * (b.minor ? 1.25 : 1.0), i, j});
        }
        pairs.sort(Comparator.comparingDouble(p -> p[0]));
        List<int[]> out = new ArrayList<>();
        List<double[]> mids = new ArrayList<>();
        for (double[] p : pairs) {
            // Pairs are taken shortest first; a later pair whose midpoint is too close to one
            // taken is passed over.
            if (out.size() >= BRIDGES) break;
            Place a = places.get((int) p[1]);
            Place b = places.get((int) p[2]);
            double mx = (a.x + b.x) / 2.0, mz = (a.z + b.z) / 2.0;
            if (mids.stream().anyMatch(m -> Math.hypot(m[0] - mx, m[1] - mz) < BRIDGE_APART)) continue;
            mids.add(new double[] {mx, mz});
            out.add(new int[] {(int) p[1], (int) p[2], 1});
        }
        return out;
    }

    /// The Gabriel edges of a point set shorter than `maxLength`, as ascending
    /// index pairs.
    static List<int[]> gabriel(List<int[]> points, double maxLength) {
        int n = points.size();
        List<int[]> edges = new ArrayList<>();
        if (n < 2 || maxLength <= 0) return edges;
        // A grid of maxLength-sized cells, so each point only tests the points
        // in its own and the neighbouring cells.
        Map<Long, List<Integer>> grid = new HashMap<>();
        long[] key = new long[n];
        for (int i = 0; i < n; i++) {
            // Cells are maxLength wide, so every point within maxLength of a lies in its own or
            // the eight adjacent cells.
            long gx = (long) Math.floor(points.get(i)[0] / maxLength);
            long gz = (long) Math.floor(points.get(i)[1] / maxLength);
            // The cell coordinates are packed into one key, high half x and low half z; the unpack
            // below reverses it with a signed shift and an int cast.
            key[i] = (gx << 32) ^ (gz & 0xFFFFFFFFL);
            grid.computeIfAbsent(key[i], k -> new ArrayList<>()).add(i);
        }
        List<Integer> near = new ArrayList<>();
        for (int a = 0; a < n; a++) {
            near.clear();
            long gx = key[a] >> 32;
            long gz = (int) key[a];
            for (long dx = -1; dx <= 1; dx++) for (long dz = -1; dz <= 1; dz++) {
                List<Integer> cell = grid.get(((gx + dx) << 32) ^ ((gz + dz) & 0xFFFFFFFFL));
                if (cell != null) near.addAll(cell);
            }
            // Sorting keeps the edge output order fixed regardless of map iteration order.
            Collections.sort(near);
            for (int b : near) {
                if (b <= a) continue;
                double ab = RoadGeometry.dist2(points.get(a), points.get(b));
                // Coincident points get no edge.
                if (ab <= 0) continue;
                if (ab >= maxLength * maxLength) continue;
                boolean keep = true;
                for (int i = 0; i < near.size() && keep; i++) {
                    int c = near.get(i);
                    if (c == a || c == b) continue;
                    if (RoadGeometry.dist2(points.get(a), points.get(c))
                            + RoadGeometry.dist2(points.get(b), points.get(c)) < ab) {
                        keep = false;
                    }
                }
                if (keep) edges.add(new int[] {a, b});
            }
        }
        return edges;
    }

    /// The candidate edges a greedy spanning tree by length takes, indexed to
    /// `candidates`.
    static boolean[] spanningTree(List<int[]> points, List<int[]> candidates) {
        Integer[] order = new Integer[candidates.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Kruskal's order: shortest candidates first, so the first edge joining two components is
        // the shortest one.
        Arrays.sort(order, Comparator.comparingDouble(e -> RoadGeometry.dist2(
                points.get(candidates.get(e)[0]), points.get(candidates.get(e)[1]))));
        int[] parent = new int[points.size()];
        for (int i = 0; i < parent.length; i++) parent[i] = i;
        boolean[] tree = new boolean[candidates.size()];
        for (int e : order) {
            int a = find(parent, candidates.get(e)[0]);
            int b = find(parent, candidates.get(e)[1]);
            if (a != b) {
                parent[a] = b;
                tree[e] = true;
            }
        }
        return tree;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving shortens the chain as it walks, keeping later finds cheap.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /// Distance to the nearest of a set of points, or the largest value for
    /// none.
    static double nearest(List<int[]> points, double x, double z) {
        double best = Double.MAX_VALUE;
        // With an empty or absent hub list the result stays at the largest double, so keep and
        // loop give their far values.
        if (points != null) for (int[] h : points) best = Math.min(best, Math.hypot(h[0] - x, h[1] - z));
        return best;
    }

    /// The distance from the world origin to the segment between two places.
    public static double segmentToOrigin(Place a, Place b) {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        double len2 = dx * dx + dz * dz;
        // t is the clamped projection of the origin onto the segment; a zero-length segment falls
        // back to its start point.
        double t = len2 == 0 ? 0 : Math.clamp(-(a.x * dx + a.z * dz) / len2, 0, 1);
        return Math.hypot(a.x + t * dx, a.z + t * dz);
    }

    /// A splitmix-style hash of coordinates and a salt, as a double in [0, 1).
    static double hash(long x, long z, long salt) {
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 32;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }
}
