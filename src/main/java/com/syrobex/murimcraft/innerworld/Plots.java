package com.syrobex.murimcraft.innerworld;

/**
 * The grid of plots. Pure arithmetic — nothing here touches a server.
 *
 * <p>Cells are laid out in rows along X, each cell holding a 100×100 plot
 * at its centre.
 */
public final class Plots {
    private Plots() {}

    /** Centre to centre, in blocks. */
    public static final int SPACING = 2048;
    /** Plot side length, in blocks. */
    public static final int SIZE = 100;
    public static final int HALF = SIZE / 2;
    /** Cells per row along X. */
    public static final int ROW = 256;
    /** The island's grass layer. */
    public static final int ISLAND_TOP = 64;
    public static final int VOID_Y = 0;

    /**
     * Cells start at 1, so the cell around the origin is never assigned. Index 0 is cell (1, 1)
     * and index 257 is (2, 2).
     */
    public static int cellX(int index) {
        return 1 + Math.floorMod(index, ROW);
    }

    public static int cellZ(int index) {
        return 1 + Math.floorDiv(index, ROW);
    }

    /**
     * The +8 puts each centre mid-chunk, since SPACING is a multiple of 16. Cell 1 centres at
     * 2056.
     */
    public static int centre(int cell) {
        return cell * SPACING + 8;
    }

    public static int centreX(int index) {
        return centre(cellX(index));
    }

    public static int centreZ(int index) {
        return centre(cellZ(index));
    }

    /** The cell a coordinate falls in; cell boundaries lie half a spacing
     *  from each centre. */
    public static int cellOf(int v) {
        // The inverse of centre: cellOf(2056) = 1, and 1032 is cell 1's first block.
        return Math.floorDiv(v - 8 + 1024, SPACING);
    }

    /** Offset of a coordinate from its cell's centre, in {@code [-1024, 1024)}. */
    public static int offset(int v) {
        return v - centre(cellOf(v));
    }

    /** True if the plot centred at {@code (cx, cz)} holds {@code (x, z)}. */
    public static boolean inside(int cx, int cz, int x, int z) {
        return x >= cx - HALF && x < cx + HALF && z >= cz - HALF && z < cz + HALF;
    }

    /** The barrier ring just outside the plot's footprint. */
    public static boolean wall(int x, int z) {
        // The plot spans offsets -50 to 49, and the wall sits at -51 and 50.
        int dx = offset(x), dz = offset(z);
        boolean onX = dx == -HALF - 1 || dx == HALF;
        boolean onZ = dz == -HALF - 1 || dz == HALF;
        boolean spanX = dx >= -HALF - 1 && dx <= HALF;
        boolean spanZ = dz >= -HALF - 1 && dz <= HALF;
        return (onX && spanZ) || (onZ && spanX);
    }
}
