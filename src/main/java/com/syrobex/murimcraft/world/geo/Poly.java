package com.syrobex.murimcraft.world.geo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** A polyline: distance to it, arc length along it, and the point at a given
 *  arc length. */
final class Poly {

    final double[] x, z;
    /** For each vertex, the index of the original vertex it descends from, or
     *  {@code null} when every vertex is its own. */
    final int[] source;

    /** Spatial grid over the segments (bucket key → segment indices), built only
     *  for polylines with many vertices. */
    private final Map<Long, int[]> buckets;

    /** Bucket width, and how far past its bucket a segment is still listed. */
    private static final int BUCKET = 512, BUCKET_MARGIN = 256;

    Poly(double[] x, double[] z) { this(x, z, null); }
    Poly(double[] x, double[] z, int[] source) {
        this.x = x; this.z = z; this.source = source;
        // Only long polylines get the grid; short ones are scanned whole by near().
        this.buckets = x.length > 64 ? index() : null;
    }

    int source(int i) { return source == null ? i : source[i]; }

    private Map<Long, int[]> index() {
        HashMap<Long, ArrayList<Integer>> m = new HashMap<>();
        for (int i = 0; i + 1 < x.length; i++) {
            // Each segment is listed in every bucket its bounding box, widened by BUCKET_MARGIN,
            // touches, so a query in one bucket still finds segments up to 256 blocks outside it.
            int bx0 = Math.floorDiv((int) Math.floor(Math.min(x[i], x[i + 1])) - BUCKET_MARGIN, BUCKET);
            int bx1 = Math.floorDiv((int) Math.ceil(Math.max(x[i], x[i + 1])) + BUCKET_MARGIN, BUCKET);
            int bz0 = Math.floorDiv((int) Math.floor(Math.min(z[i], z[i + 1])) - BUCKET_MARGIN, BUCKET);
            int bz1 = Math.floorDiv((int) Math.ceil(Math.max(z[i], z[i + 1])) + BUCKET_MARGIN, BUCKET);
            for (int bx = bx0; bx <= bx1; bx++) for (int bz = bz0; bz <= bz1; bz++)
                m.computeIfAbsent(key(bx, bz), k -> new ArrayList<>()).add(i);
        }
        HashMap<Long, int[]> out = new HashMap<>();
        m.forEach((k, v) -> out.put(k, v.stream().mapToInt(Integer::intValue).toArray()));
        return out;
    }

    /**
     * Packs bx in the high 32 bits and bz in the low 32; masking bz stops a negative value from
     * sign-extending over bx.
     */
    private static long key(int bx, int bz) { return ((long) bx << 32) ^ (bz & 0xFFFFFFFFL); }

    private static final int[] NONE = {};

    /** The segments worth measuring from {@code (px, pz)} — all of them when
     *  there is no grid, otherwise those listed in the query's bucket. */
    int[] near(double px, double pz) {
        if (buckets == null) {
            int[] all = new int[Math.max(0, x.length - 1)];
            for (int i = 0; i < all.length; i++) all[i] = i;
            return all;
        }
        // Only the query's own bucket is read; a segment farther than BUCKET_MARGIN past it is not
        // returned, and an empty bucket gives no segments at all.
        int[] hit = buckets.get(key(Math.floorDiv((int) Math.floor(px), BUCKET),
                Math.floorDiv((int) Math.floor(pz), BUCKET)));
        return hit == null ? NONE : hit;
    }

    /** Distance to the nearest segment. */
    double distance(double px, double pz) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < x.length; i++) {
            double d = segment(px, pz, x[i], z[i], x[i + 1], z[i + 1]);
            if (d < best) best = d;
        }
        return best;
    }

    private static double segment(double px, double pz, double ax, double az, double bx, double bz) {
        double abx = bx - ax, abz = bz - az, apx = px - ax, apz = pz - az;
        double ab2 = abx * abx + abz * abz;
        // A zero-length segment is measured from its first endpoint.
        double t = ab2 < 1.0E-6 ? 0 : (apx * abx + apz * abz) / ab2;
        if (t < 0) t = 0; else if (t > 1) t = 1;
        double dx = ax + t * abx - px, dz = az + t * abz - pz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Arc length along the polyline to the point closest to {@code (px, pz)}. */
    double along(double px, double pz) {
        double best = Double.MAX_VALUE, at = 0, run = 0;
        for (int i = 0; i + 1 < x.length; i++) {
            double abx = x[i + 1] - x[i], abz = z[i + 1] - z[i];
            double ab2 = abx * abx + abz * abz, len = Math.sqrt(ab2);
            // Compares squared distances; the first segment wins on ties, so a point equidistant
            // from two gives the earlier arc length.
            double t = ab2 < 1.0E-6 ? 0 : Math.clamp(((px - x[i]) * abx + (pz - z[i]) * abz) / ab2, 0, 1);
            double dx = x[i] + t * abx - px, dz = z[i] + t * abz - pz;
            double d = dx * dx + dz * dz;
            if (d < best) { best = d; at = run + t * len; }
            run += len;
        }
        return at;
    }

    /** The point at arc length {@code s}, clamped to the ends. */
    double[] at(double s) {
        double run = 0;
        for (int i = 0; i + 1 < x.length; i++) {
            double len = Math.hypot(x[i + 1] - x[i], z[i + 1] - z[i]);
            // The last segment always answers, so s past the end clamps to the last vertex and
            // negative s to the first.
            if (s <= run + len || i + 2 == x.length) {
                double t = len < 1.0E-6 ? 0 : Math.clamp((s - run) / len, 0, 1);
                return new double[]{x[i] + t * (x[i + 1] - x[i]), z[i] + t * (z[i + 1] - z[i])};
            }
            run += len;
        }
        // Reached only with fewer than two vertices; an empty polyline throws here.
        return new double[]{x[0], z[0]};
    }

    double length() {
        double run = 0;
        for (int i = 0; i + 1 < x.length; i++) run += Math.hypot(x[i + 1] - x[i], z[i + 1] - z[i]);
        return run;
    }
}
