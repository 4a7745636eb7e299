package com.syrobex.murimcraft.village.palace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A convex 16-sided hull around a palace seat, with a port point outside it, used to test whether straight
 * paths cut through the hull and to route them around its corners.
 */
public final class SeatApproach {

    /**
     * Not referred to anywhere in this class.
     */
    static final int END = 237;

    /** Inner radius of the hull in blocks. */
    static final int RADIUS = 239;

    /** Hull corners in palace-local coordinates. */
    static final int[][] LOCAL = new int[16][];

    /** Local distance of the port point from the centre: just past the hull's corner radius. */
    static final int PORT = (int) Math.ceil(RADIUS / Math.cos(Math.PI / 16)) + 4;

    static {
        // Corner radius so that the edges sit at RADIUS from the centre.
        double r = RADIUS / Math.cos(Math.PI / 16);
        // Corners lie at odd multiples of π/16, so a flat edge, not a corner, faces each of the
        // four local axes.
        for (int i = 0; i < 16; i++) {
            double a = Math.PI / 16 + i * Math.PI / 8;
            LOCAL[i] = new int[]{(int) Math.round(Math.sin(a) * r), (int) Math.round(Math.cos(a) * r)};
        }
    }

    /**
     * The winding is not fixed by construction; inside and crosses work out the winding from
     * signedArea every call.
     */
    private final double[][] hull;   // world XZ, outward = centre -> hull (convex)

    private final int portX, portZ;  // port point in world coordinates

    private final int centreX, centreZ;

    private final int[] box;         // world AABB of the hull

    /** The hull around the plan's palace, in world coordinates. */
    private SeatApproach(PalaceLayout.Plan plan) {
        this.hull = new double[LOCAL.length][];
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < LOCAL.length; i++) {
            int x = plan.worldX(LOCAL[i][0], LOCAL[i][1]);
            int z = plan.worldZ(LOCAL[i][0], LOCAL[i][1]);
            hull[i] = new double[]{x, z};
            box[0] = Math.min(box[0], x);
            box[1] = Math.min(box[1], z);
            box[2] = Math.max(box[2], x);
            box[3] = Math.max(box[3], z);
        }
        this.box = box;
        this.portX = plan.worldX(0, PORT);
        this.portZ = plan.worldZ(0, PORT);
        this.centreX = plan.centreX();
        this.centreZ = plan.centreZ();
    }

    public static SeatApproach of(PalaceLayout.Plan plan) {
        return new SeatApproach(plan);
    }

    private SeatApproach(double[][] hull, int portX, int portZ, int centreX, int centreZ) {
        this.hull = hull;
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (double[] p : hull) {
            // Rounding outward with floor and ceil makes the box cover the fractional hull
            // corners.
            box[0] = Math.min(box[0], (int) Math.floor(p[0]));
            box[1] = Math.min(box[1], (int) Math.floor(p[1]));
            box[2] = Math.max(box[2], (int) Math.ceil(p[0]));
            box[3] = Math.max(box[3], (int) Math.ceil(p[1]));
        }
        this.box = box;
        this.portX = portX;
        this.portZ = portZ;
        this.centreX = centreX;
        this.centreZ = centreZ;
    }

    /**
     * A 16-sided hull around the given centre whose edges lie {@code radius} blocks out, with the given port
     * point.
     */
    public static SeatApproach around(int centreX, int centreZ, double radius, int portX, int portZ) {
        double r = radius / Math.cos(Math.PI / 16);
        double[][] hull = new double[16][];
        for (int i = 0; i < 16; i++) {
            double a = Math.PI / 16 + i * Math.PI / 8;
            hull[i] = new double[]{centreX + Math.sin(a) * r, centreZ + Math.cos(a) * r};
        }
        return new SeatApproach(hull, portX, portZ, centreX, centreZ);
    }

    public int portX() {
        return portX;
    }

    public int portZ() {
        return portZ;
    }

    public int centreX() {
        return centreX;
    }

    public int centreZ() {
        return centreZ;
    }

    public int[] box() {
        // A copy, so callers cannot change the stored bounds.
        return box.clone();
    }

    /** Within the hull, allowing {@code margin} blocks of breathing room outward. */
    public boolean inside(double x, double z, double margin) {
        int n = hull.length;
        double area = signedArea();
        for (int i = 0; i < n; i++) {
            double[] a = hull[i], b = hull[(i + 1) % n];
            double dx = b[0] - a[0], dz = b[1] - a[1];
            double len = Math.hypot(dx, dz);
            // The cross product over the edge length is the signed distance to the edge; the sign
            // flip for a positive area makes inward positive for either winding.
            double side = ((x - a[0]) * dz - (z - a[1]) * dx) / len * (area > 0 ? -1 : 1);
            if (side < -margin) return false;
        }
        return true;
    }

    private double signedArea() {
        double s = 0;
        for (int i = 0; i < hull.length; i++) {
            double[] a = hull[i], b = hull[(i + 1) % hull.length];
            s += a[0] * b[1] - b[0] * a[1];
        }
        return s / 2;
    }

    /** The straight way, or — when it would walk through the hull — a detour around its corners. */
    public List<int[]> route(int[] from, int[] to, int clear) {
        return route(from, to, clear, null);
    }

    /**
     * The shortest way from {@code from} to {@code to} that does not cross the hull, detouring over the hull's
     * corners pushed {@code clear} blocks outward. When {@code allowed} (minX, minZ, maxX, maxZ) is given,
     * corners closer than {@code clear} to its edges or outside it are not used. If no detour is found, the
     * straight way is returned.
     */
    public List<int[]> route(int[] from, int[] to, int clear, int[] allowed) {
        // A path that does not cut the hull goes straight, without running the search.
        if (!crosses(from[0], from[1], to[0], to[1])) return List.of(from, to);
        int n = hull.length;
        double cx = 0, cz = 0;
        for (double[] p : hull) {
            cx += p[0];
            cz += p[1];
        }
        cx /= n;
        cz /= n;
        double[][] nodes = new double[n + 2][];
        nodes[0] = new double[]{from[0], from[1]};
        nodes[1] = new double[]{to[0], to[1]};
        for (int i = 0; i < n; i++) {
            // Corners are pushed outward along the line from the corner average, so each pushed
            // node sits clear blocks farther out.
            double dx = hull[i][0] - cx, dz = hull[i][1] - cz;
            double len = Math.hypot(dx, dz);
            nodes[i + 2] = new double[]{hull[i][0] + dx / len * clear, hull[i][1] + dz / len * clear};
        }
        // Dijkstra over the two endpoints and the pushed-out corners.
        int m = nodes.length;
        double[] dist = new double[m];
        int[] prev = new int[m];
        boolean[] done = new boolean[m];
        Arrays.fill(dist, Double.MAX_VALUE);
        Arrays.fill(prev, -1);
        dist[0] = 0;
        for (int it = 0; it < m; it++) {
            int u = -1;
            for (int i = 0; i < m; i++)
                if (!done[i] && (u < 0 || dist[i] < dist[u])) u = i;
            if (u < 0 || dist[u] == Double.MAX_VALUE) break;
            done[u] = true;
            // Stop once the target node 1 is settled; its distance is then final.
            if (u == 1) break;
            for (int v = 0; v < m; v++) {
                if (done[v] || v == u) continue;
                // Corners outside the allowed area are skipped.
                if (v >= 2 && allowed != null && (nodes[v][0] < allowed[0] + clear || nodes[v][0] > allowed[2] - clear
                        || nodes[v][1] < allowed[1] + clear || nodes[v][1] > allowed[3] - clear)) continue;
                if (crosses(nodes[u][0], nodes[u][1], nodes[v][0], nodes[v][1])) continue;
                double w = dist[u] + Math.hypot(nodes[u][0] - nodes[v][0], nodes[u][1] - nodes[v][1]);
                if (w < dist[v]) {
                    dist[v] = w;
                    prev[v] = u;
                }
            }
        }
        // No route that avoids the hull was found, so the straight segment is returned even though
        // it crosses.
        if (prev[1] < 0) return List.of(from, to);
        List<int[]> out = new ArrayList<>();
        // The path is rebuilt from the target back; the endpoints keep the caller's own arrays and
        // corners are rounded to blocks.
        for (int v = 1; v >= 0; v = prev[v]) {
            out.add(0, v == 0 ? from : v == 1 ? to : new int[]{(int) Math.round(nodes[v][0]), (int) Math.round(nodes[v][1])});
            if (v == 0) break;
        }
        return List.copyOf(out);
    }

    /**
     * Whether the straight segment from {@code (x0,z0)} to {@code (x1,z1)} passes through the hull's interior;
     * segments that only touch an edge do not count.
     */
    boolean crosses(double x0, double z0, double x1, double z1) {
        int n = hull.length;
        double area = signedArea(), sign = area > 0 ? -1 : 1;
        // The part of the segment [0,1] inside the hull, clipped against each edge.
        double t0 = 0, t1 = 1, dx = x1 - x0, dz = z1 - z0;
        for (int i = 0; i < n; i++) {
            double[] a = hull[i], b = hull[(i + 1) % n];
            double ex = b[0] - a[0], ez = b[1] - a[1];
            double f0 = ((x0 - a[0]) * ez - (z0 - a[1]) * ex) * sign;   // signed distance, endpoint 0
            double fd = (dx * ez - dz * ex) * sign;                   // its rate of change
            // A segment parallel to this edge is either wholly outside it or imposes no limit.
            if (Math.abs(fd) < 1e-9) {
                // Touching the edge line, f0 about 0, counts as outside, so paths that graze the
                // hull do not cross it.
                if (f0 <= 1e-6) return false;
                continue;
            }
            double t = -f0 / fd;
            if (fd > 0) t0 = Math.max(t0, t);
            else t1 = Math.min(t1, t);
            // The tolerance 1e-6 means a segment that only grazes a corner or edge leaves no
            // length inside and is not a crossing.
            if (t1 - t0 <= 1e-6) return false;
        }
        return t1 - t0 > 1e-6;
    }
}
