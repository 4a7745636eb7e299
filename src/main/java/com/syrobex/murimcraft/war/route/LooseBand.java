package com.syrobex.murimcraft.war.route;

/**
 * A loose force on the road: no files, but a ragged band behind the head,
 * each figure's place jittered by a hash of the seed and its index so it
 * stays put from tick to tick.
 */
public final class LooseBand {

    private LooseBand() {}

    /** Figures side by side in the band. */
    public static final int ACROSS = 5;
    /** Lateral spacing, wider than a column's files. */
    public static final double LATERAL = ColumnLayout.LATERAL * 1.5;
    /** Largest jitter along and across the band, blocks. */
    public static final double JITTER = 1.2;

    /**
     * The place of figure {@code column} in a band whose head stands at
     * {@code point} facing {@code tangent}, {@code s} along the route.
     */
    public static ColumnLayout.Slot slot(Pt point, double[] tangent, double s, long seed, int column) {
        double fx = tangent[0], fz = tangent[1];
        // A zero tangent faces +z, as in ColumnLayout.
        if (fx == 0 && fz == 0) fz = 1;
        // Five across: figure 7 is row 1, file 2, the middle of the band.
        int row = column / ACROSS;
        int file = column % ACROSS;
        // The index is multiplied by a fixed odd constant and mixed, so nearby indices get
        // unrelated jitter; the same seed and index always give the same place.
        long h = mix(seed ^ (column * 0x9E3779B97F4A7C15L));
        // 16 bits of the hash are scaled to [-1, 1] and then to ±JITTER: 0 gives -1.2, 65535 gives
        // +1.2.
        double jAlong = ((h & 0xffff) / 65535.0 * 2 - 1) * JITTER;
        double jSide = (((h >>> 16) & 0xffff) / 65535.0 * 2 - 1) * JITTER;
        double back = row * ColumnLayout.SPACING + jAlong;
        double lat = (file - (ACROSS - 1) / 2.0) * LATERAL + jSide;
        // (fz, -fx) is the lateral direction, as in ColumnLayout.slotAt.
        double x = point.x() - fx * back + fz * lat;
        double z = point.z() - fz * back - fx * lat;
        // The slot's arc length is the head's less back, and may fall below zero near the route's
        // start.
        return new ColumnLayout.Slot(x, z, fx, fz, s - back, row, file, ACROSS, lat);
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
