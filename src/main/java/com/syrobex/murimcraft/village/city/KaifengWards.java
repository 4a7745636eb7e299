package com.syrobex.murimcraft.village.city;

/**
 * Classifies the quiet part of the inner city: lots, the named marks, and the
 * ruins. Everything here is a pure function of the frame-local column.
 */
public final class KaifengWards {

    /** Size of a lot grid cell. */
    public static final int LOT = 24;

    private KaifengWards() {}

    /** A named mark: its bounds, its hall spec (if any) and its cell kind. */
    public record Mark(String id, int x0, int z0, int x1, int z1, KaifengHall.Spec hall, KaifengLayout.Cell cell) {}

    /**
     * Builds a mark that carries a hall of the same bounds.
     */
    private static Mark hall(String id, int x0, int z0, int x1, int z1,
                             int plat, int inset, int stages, int colH, int upper, int skirt,
                             String glaze, int bay) {
        return new Mark(id, x0, z0, x1, z1, new KaifengHall.Spec(id, x0, z0, x1, z1,
                plat, inset, stages, colH, upper, skirt, glaze, bay, true), KaifengLayout.Cell.MARK);
    }

    /** The named places of the frame. */
    public static final Mark[] MARKS = {
            hall("pavilion", 1005, 375, 1035, 405, 2, 4, 3, 8, 5, 1, "plum_red", 4),
            hall("oneness", 210, 138, 242, 170, 3, 6, 2, 6, 3, 2, "celadon", 4),
            hall("furnace", 164, 1206, 188, 1230, 1, 3, 2, 6, 3, 2, "grey", 4),
            new Mark("scar", 954, 1688, 982, 1716, null, KaifengLayout.Cell.RUIN),
            new Mark("iron_pagoda", 1090, 96, 1112, 118, null, KaifengLayout.Cell.MARK),
            hall("fanlou_east", 662, 1468, 690, 1496, 1, 2, 3, 6, 4, 1, "grey", 4),
            hall("fanlou_west", 562, 1556, 590, 1584, 1, 2, 3, 6, 4, 1, "grey", 4)
    };

    /**
     * The cell kind at a frame-local column: a mark's cell, a lot or ruin
     * yard, or null where none applies.
     */
    public static KaifengLayout.Cell kind(int lx, int lz) {
        Mark m = markAt(lx, lz);
        if (m != null) return m.cell;
        // Columns with a non-negative outward value get no lot or ruin cell.
        if (KaifengLayout.outward(lx, lz) >= 0) return null;
        KaifengLots.Plan plan = KaifengLots.planAt(lx, lz);
        if (!plan.yard(lx, lz)) return null;
        return plan.ruin() ? KaifengLayout.Cell.RUIN : KaifengLayout.Cell.LOT;
    }

    public static Mark markAt(int lx, int lz) {
        for (Mark m : MARKS) {
            if (lx >= m.x0 && lx <= m.x1 && lz >= m.z0 && lz <= m.z1) return m;
        }
        return null;
    }

    /**
     * Whether any mark, lot plan or plot overlaps this range.
     */
    public static boolean chunkHits(int x0, int z0, int x1, int z1) {
        for (Mark m : MARKS) {
            if (overlap(x0, x1, m.x0, m.x1) && overlap(z0, z1, m.z0, m.z1)) return true;
        }
        for (int gx = Math.floorDiv(x0, LOT); gx <= Math.floorDiv(x1, LOT); gx++) {
            for (int gz = Math.floorDiv(z0, LOT); gz <= Math.floorDiv(z1, LOT); gz++) {
                KaifengLots.Plan p = KaifengLots.plan(gx, gz);
                // A plan with x1 below x0 is empty and is skipped.
                if (p.x1() >= p.x0() && overlap(x0, x1, p.x0(), p.x1()) && overlap(z0, z1, p.z0(), p.z1())) {
                    return true;
                }
            }
        }
        // Checked last, after the cheaper mark and lot plan tests.
        return !KaifengLots.plots(x0, z0, x1, z1).isEmpty();
    }

    private static boolean overlap(int a0, int a1, int b0, int b1) {
        // Both ranges are inclusive at each end, so touching edges count as overlap.
        return a0 <= b1 && a1 >= b0;
    }
}
