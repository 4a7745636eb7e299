/*
 * Groups street segments into lines by running a union-find over every pair. Two segments join
 * when both are plain streets at least 4 long, run the same way, have centrelines within about 2.5
 * blocks, and either touch or are split by a short gap whose midline is walkable ground. lines
 * returns each segment's root, and length measures a line's span along its direction using those
 * roots.
 */
package com.syrobex.murimcraft.village.city;

import java.util.List;

/**
 * Joins street segments that run along the same corridor into lines.
 */
public final class CityStreets {
    private CityStreets() {}

    @FunctionalInterface
    public interface At {
        /**
         * Reports the ground kind byte at block (x, z); open reads it only to test cells inside a
         * gap.
         */
        byte of(int x, int z);
    }

    public static final int MIN_NAMED = 48;

    static final int JOG = 2, GAP = 6;

    /** 两段同向路是否属同一条线 */
    private static boolean same(CityPlanner.Street p, CityPlanner.Street q, At k) {
        if (!p.kind().equals("street") || !q.kind().equals("street")) return false;
        int pi = Math.max(p.w(), p.d()), qi = Math.max(q.w(), q.d());
        if (pi < 4 || qi < 4) return false;
        boolean horizontal = p.w() >= p.d();
        if (horizontal != q.w() >= q.d()) return false;
        if (horizontal) {
            if (Math.abs((p.z() + p.d() / 2.0) - (q.z() + q.d() / 2.0)) > 2.51) return false;
            // Gap along x between the two segments, negative when they overlap, which also joins
            // them. Gaps of 3 to 6 need an open midline; for example, ends at 20 and 24 give a gap
            // of 4.
            int gap = Math.max(p.x(), q.x()) - Math.min(p.x() + p.w(), q.x() + q.w());
            if (gap > GAP) return false;
            if (gap <= JOG) return true;
            // Integer midpoint of the two centrelines, so the scanned row lies between them when
            // they are offset by a block or two.
            int mid = ((p.z() + p.d() / 2) + (q.z() + q.d() / 2)) / 2;
            return open(k, false, mid, Math.min(p.x() + p.w(), q.x() + q.w()), Math.max(p.x(), q.x()));
        }
        if (Math.abs((p.x() + p.w() / 2.0) - (q.x() + q.w() / 2.0)) > 2.51) return false;
        int gap = Math.max(p.z(), q.z()) - Math.min(p.z() + p.d(), q.z() + q.d());
        if (gap > GAP) return false;
        if (gap <= JOG) return true;
        int mid = ((p.x() + p.w() / 2) + (q.x() + q.w() / 2)) / 2;
        return open(k, true, mid, Math.min(p.z() + p.d(), q.z() + q.d()), Math.max(p.z(), q.z()));
    }

    /** 中线上 [lo, hi) 是否全为可走的地面种类 */
    private static boolean open(At k, boolean zFixed, int mid, int lo, int hi) {
        for (int t = lo; t < hi; t++) {
            // With zFixed false the scan walks x = t at z = mid; with zFixed true it walks z = t
            // at x = mid.
            byte kind = k.of(zFixed ? mid : t, zFixed ? t : mid);
            if (kind != 4 && kind != 13 && kind != 5 && kind != 12 && kind != 6
                    && kind != 20)
                return false;
        }
        return true;
    }

    /** 每段路所属线的根下标 */
    public static int[] lines(java.util.List<CityPlanner.Street> streets, At k) {
        int n = streets.size();
        int[] p = new int[n];
        for (int i = 0; i < n; i++) p[i] = i;
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++) if (same(streets.get(i), streets.get(j), k)) union(p, i, j);
        int[] line = new int[n];
        for (int i = 0; i < n; i++) line[i] = find(p, i);
        return line;
    }

    /** 一条线沿其走向的首尾跨度 */
    public static int length(java.util.List<CityPlanner.Street> streets, int[] line, int root) {
        if (root < 0 || root >= streets.size()) return 0;
        // Direction comes from the root segment alone. For example, members spanning x 10 to 30
        // and 28 to 60 give 60 − 10 = 50.
        boolean horizontal = streets.get(root).w() >= streets.get(root).d();
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int i = 0; i < streets.size(); i++) {
            if (line[i] != root) continue;
            CityPlanner.Street s = streets.get(i);
            if (horizontal) {
                lo = Math.min(lo, s.x());
                hi = Math.max(hi, s.x() + s.w());
            } else {
                lo = Math.min(lo, s.z());
                hi = Math.max(hi, s.z() + s.d());
            }
        }
        return hi == Integer.MIN_VALUE ? 0 : hi - lo;
    }

    private static void union(int[] p, int a, int b) {
        a = find(p, a);
        b = find(p, b);
        if (a != b) {
            // Hanging the larger root under the smaller keeps each line's root at its lowest
            // segment index, so line[i] ≤ i.
            if (a < b) p[b] = a;
            else p[a] = b;
        }
    }

    private static int find(int[] p, int i) {
        int r = i;
        while (p[r] != r) r = p[r];
        // Path compression: each node on the walk is pointed straight at the root.
        while (p[i] != r) {
            int n = p[i];
            p[i] = r;
            i = n;
        }
        return r;
    }

}
