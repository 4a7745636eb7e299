package com.syrobex.murimcraft.offscreen;

import java.util.ArrayList;
import java.util.List;

/**
 * A polyline path on the ground.
 *
 * <p>Points are {@code {x, z}} in traversal order; progress is distance walked in blocks.
 */
public final class Route {
    private final List<int[]> points;
    /**
     * cumulative[0] is 0 and the last entry is the route length.
     */
    private final double[] cumulative;     // cumulative[i] = distance to points[i]

    public Route(List<int[]> points) {
        List<int[]> copy = new ArrayList<>(points.size());
        for (var p : points) {
            // Consecutive duplicates are dropped so no leg has zero length; non-adjacent repeats
            // stay.
            if (!copy.isEmpty() && copy.getLast()[0] == p[0] && copy.getLast()[1] == p[1]) continue; // no zero-length runs
            copy.add(new int[]{p[0], p[1]});
        }
        // An empty input becomes a single point at the origin, so length is 0 and at() always has
        // a point.
        if (copy.isEmpty()) copy.add(new int[]{0, 0});
        this.points = copy;
        this.cumulative = new double[copy.size()];
        for (int i = 1; i < copy.size(); i++) {
            cumulative[i] = cumulative[i - 1] + Math.hypot(
                    copy.get(i)[0] - copy.get(i - 1)[0], copy.get(i)[1] - copy.get(i - 1)[1]);
        }
    }

    /** A straight run of {@code length} steps of {@code (hx, hz)} from {@code (x, z)}. */
    public static Route straight(int x, int z, int hx, int hz, int length) {
        // Example: straight(0, 0, 1, 0, 5) runs from (0, 0) to (5, 0), length 5.
        return new Route(List.of(new int[]{x, z}, new int[]{x + hx * length, z + hz * length}));
    }

    public static Route of(List<int[]> points) {
        return new Route(points);
    }

    /** Total length of the route, in blocks. */
    public double length() {
        // Safe on a single-point route, which yields 0.
        return cumulative[cumulative.length - 1];
    }

    /**
     * The stored list itself, not a copy; changing its arrays would desync cumulative.
     */
    public List<int[]> points() {
        return points;
    }

    /** The point {@code progress} blocks along the route, clamped to either end. */
    public int[] at(double progress) {
        // Returned arrays are clones so callers cannot alter the route's points.
        if (points.size() == 1 || progress <= 0) return points.getFirst().clone();
        if (progress >= length()) return points.getLast().clone();
        int i = 1;
        while (i < cumulative.length - 1 && cumulative[i] < progress) i++;        // the leg this progress falls on
        var a = points.get(i - 1);
        var b = points.get(i);
        double seg = cumulative[i] - cumulative[i - 1];
        double t = seg <= 0 ? 0 : (progress - cumulative[i - 1]) / seg;
        // Rounds to whole blocks; example: from (0,0) to (10,0) at progress 3.4 gives (3, 0).
        return new int[]{a[0] + (int) Math.round((b[0] - a[0]) * t),
                a[1] + (int) Math.round((b[1] - a[1]) * t)};
    }

    /** The unit direction of the leg that {@code progress} falls on. */
    public double[] heading(double progress) {
        // A single point has no direction, so a zero vector is returned.
        if (points.size() == 1) return new double[]{0, 0};
        int i = 1;
        while (i < cumulative.length - 1 && cumulative[i] < progress) i++;
        var a = points.get(i - 1);
        var b = points.get(i);
        double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
        return len <= 0 ? new double[]{0, 0} : new double[]{(b[0] - a[0]) / len, (b[1] - a[1]) / len};
    }

    /** The distance along the route of the point on it nearest to {@code (x, z)}. */
    public double project(double x, double z) {
        if (points.size() == 1) return 0;
        double best = Double.MAX_VALUE, at = 0;
        for (int i = 1; i < points.size(); i++) {
            var a = points.get(i - 1);
            var b = points.get(i);
            double dx = b[0] - a[0], dz = b[1] - a[1];
            double len2 = dx * dx + dz * dz;
            // t is clamped to 0..1 so the projection stays on the leg, not its extended line.
            double t = len2 <= 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (z - a[1]) * dz) / len2));
            double px = a[0] + dx * t, pz = a[1] + dz * t;
            double d = (x - px) * (x - px) + (z - pz) * (z - pz);
            // Strict less-than keeps the earlier leg on ties, such as at a shared corner.
            if (d < best) {
                best = d;
                at = cumulative[i - 1] + t * Math.sqrt(len2);
            }
        }
        return at;
    }
}
