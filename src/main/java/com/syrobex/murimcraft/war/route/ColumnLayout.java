package com.syrobex.murimcraft.war.route;

/**
 * March slots along a route.
 *
 * <p>The column follows the road: slots walk the route by arc length at
 * {@link #SPACING}, and each row is as wide as the road's
 * {@linkplain RoadClass#width capacity} allows, at most the requested file
 * count. Files stand {@link #LATERAL} apart and are pulled inward on curves.
 */
public final class ColumnLayout {

    private ColumnLayout() {}

    /** Distance between rows along the route. */
    public static final double SPACING = 2.0;

    /** Lateral spacing between files. */
    public static final double LATERAL = 1.8;

    /** Default column width in files. */
    public static final int FILES = 3;

    public record Slot(double x, double z, double fx, double fz, double s,
                       int row, int file, int width, double lateral) {}

    /** Files that fit at this distance: the road class's width, capped by
     * {@code files}; a width of 0 means no limit. */
    public static int widthAt(ArmyRoute route, double distance, int files) {
        RoadClass cls = route.classAt(distance);
        // A class width of 0 means no limit, so the requested file count is used.
        if (cls.width == 0) return files;
        // At least one file is kept, so rowFile always moves forward and ends.
        return Math.max(1, Math.min(files, cls.width));
    }

    /**
     * Row, file and row width of the body at {@code index} when the head is
     * at {@code s}; rows are filled front to back.
     */
    public static int[] rowFile(ArmyRoute route, double s, int index, int files) {
        int row = 0;
        int left = index;
        while (true) {
            // Each row uses the road width at its own distance behind the head, so rows narrow
            // where they enter a smaller road.
            int width = widthAt(route, Math.max(0, s - row * SPACING), files);
            if (left < width) return new int[]{row, left, width};
            left -= width;
            row++;
        }
    }

    /** Rows currently deployed for this many bodies. */
    public static int rows(ArmyRoute route, double s, int count, int files) {
        return count <= 0 ? 0 : rowFile(route, s, count - 1, files)[0] + 1;
    }

    /** Slot of the body at {@code index} when the head of the column is at {@code s}. */
    public static Slot slot(ArmyRoute route, double s, int index, int files) {
        int[] rf = rowFile(route, s, index, files);
        return slotAt(route, s - rf[0] * SPACING, rf[0], rf[1], rf[2]);
    }

    public static Slot slotAt(ArmyRoute route, double dist, int row, int file, int width) {
        double d = Math.max(0, Math.min(route.length(), dist));
        Pt p = route.pointAt(d);
        double[] t = route.tangentAt(d);
        double fx = t[0], fz = t[1];
        // A zero tangent falls back to facing +z, so the perpendicular is still defined.
        if (fx == 0 && fz == 0) fz = 1;
        // Files spread across the perpendicular of the heading, centred on
        // the route, and are pulled in on curves.
        double lat = (file - (width - 1) / 2.0) * LATERAL;
        lat *= compaction(route, d, Math.abs(lat));
        // (fz, -fx) is the heading turned by a quarter turn, used as the lateral direction.
        double px = fz, pz = -fx;
        return new Slot(p.x() + px * lat, p.z() + pz * lat, fx, fz, dist, row, file, width, lat);
    }

    /**
     * Factor that shrinks a lateral offset on curves: the turn across a
     * 4-block window gives a radius, and the offset is limited to 0.6 of that
     * radius, but never shrunk below 30%. Straight stretches and the centre
     * file are left alone.
     */
    public static double compaction(ArmyRoute route, double dist, double lat) {
        if (lat < 1e-9) return 1.0;
        double[] t1 = route.tangentAt(Math.max(0, dist - 2));
        double[] t2 = route.tangentAt(Math.min(route.length(), dist + 2));
        double dot = Math.max(-1, Math.min(1, t1[0] * t2[0] + t1[1] * t2[1]));
        double kappa = Math.acos(dot); // total turn (rad) across the window
        if (kappa < 0.001) return 1.0;
        double radius = 4.0 / kappa;  // arc radius over the 4-block probe window
        // Example: a 0.5 rad turn gives radius 8 and a limit of 4.8; with lat 3.6 the factor is
        // capped at 1.0.
        return Math.max(0.3, Math.min(1.0, 0.6 * radius / lat));
    }

    /**
     * Where a body stands against a slot, in the route's frame: distance
     * along the route relative to the slot, and lateral offset relative to
     * the slot's own lateral offset.
     */
    public static double[] against(ArmyRoute route, Slot lead, double x, double z) {
        double s = route.project(x, z,
                Math.max(0, lead.s() - 40), Math.min(route.length(), lead.s() + 40));
        Pt closest = route.pointAt(s);
        double[] t = route.tangentAt(s);
        // Lateral is measured on the same perpendicular as slotAt, so it compares directly with
        // the slot's lateral offset.
        double lateral = (x - closest.x()) * t[1] + (z - closest.z()) * -t[0];
        return new double[]{s - lead.s(), lateral - lead.lateral()};
    }

    /** How far a body is from its slot; when at or ahead of it, only the
     * lateral offset counts. */
    public static double lag(ArmyRoute route, Slot lead, double x, double z) {
        double[] ag = against(route, lead, x, z);
        return ag[0] >= 0 ? Math.abs(ag[1]) : Math.hypot(ag[0], ag[1]);
    }
}
