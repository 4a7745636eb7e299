package com.syrobex.murimcraft.client.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Turns positions outside the table rectangle into markers on its edge.
 *
 * <p>Markers are placed where the direction to the target meets the inset border, moved off
 * blocked areas, and nearby ones are merged into a count.</p>
 */
final class TableEdge {
    /** Distance markers keep from the rectangle's border. */
    static final int INSET = 6;

    /** Markers closer than this on both axes are merged. */
    static final int GAP = 40;

    /** Maximum number of markers. */
    static final int MAX = 8;

    private TableEdge() {}

    /**
     * A point in screen coordinates; rank and blocks set its priority.
     */
    record Target(String name, double x, double y, int rank, double blocks) {}

    /**
     * dx, dy form the unit direction from the rectangle centre toward the target; more counts the
     * targets merged into this marker.
     */
    record Marker(String name, int more, int x, int y, double dx, double dy, int rank, double blocks) {
        String text() {
            return more <= 0 ? name : name + " +" + more;
        }
    }

    static boolean inside(double x, double y, int left, int top, int right, int bottom) {
        return x >= left && y >= top && x < right && y < bottom;
    }

    /**
     * The point on the inset rectangle boundary in the direction of the target.
     *
     * <p>The offset from the centre is scaled so that one axis reaches its padded side while the
     * other stays inside it (or lands on its padded corner).</p>
     *
     * @return {x, y}
     */
    static int[] clamp(double tx, double ty, int left, int top, int right, int bottom) {
        double cx = (left + right) / 2.0;
        double cy = (top + bottom) / 2.0;
        double hw = Math.max(0, (right - left) / 2.0 - INSET);
        double hh = Math.max(0, (bottom - top) / 2.0 - INSET);
        double dx = tx - cx;
        double dy = ty - cy;
        // A target at the exact centre has no direction, so the centre itself is returned.
        if (Math.abs(dx) < 1.0e-9 && Math.abs(dy) < 1.0e-9) {
            return new int[]{(int) Math.round(cx), (int) Math.round(cy)};
        }

        // An axis with no offset never limits the scale; this also avoids dividing by zero.
        double sx = Math.abs(dx) < 1.0e-9 ? Double.MAX_VALUE : hw / Math.abs(dx);
        double sy = Math.abs(dy) < 1.0e-9 ? Double.MAX_VALUE : hh / Math.abs(dy);
        double s = Math.min(sx, sy);
        return new int[]{(int) Math.round(cx + dx * s), (int) Math.round(cy + dy * s)};
    }

    /** @return cleared {x, y}, or null when no nearby free slot is still on the contour. */
    static int[] clear(int[] p, List<int[]> blocks, int left, int top, int right, int bottom) {
        int x = p[0];
        int y = p[1];
        // A point on the left or right inset side slides vertically to get clear; any other point
        // slides horizontally.
        boolean vertical = x <= left + INSET || x >= right - INSET - 1;

        for (int pass = 0; pass < 4; pass++) {
            int[] hit = null;
            for (int[] b : blocks) {
                // Blocks are {left, top, right, bottom} with a 2-pixel margin around them.
                if (x >= b[0] - 2 && x < b[2] + 2 && y >= b[1] - 2 && y < b[3] + 2) {
                    hit = b;
                    break;
                }
            }
            if (hit == null) return new int[]{x, y};

            if (vertical) {
                int up = hit[1] - 3;
                int down = hit[3] + 2;
                boolean upOk = up >= top + INSET;
                boolean downOk = down <= bottom - INSET - 1;
                if (!upOk && !downOk) return null;
                // Moves to whichever free side is nearer, preferring up on a tie.
                y = upOk && (!downOk || y - up <= down - y) ? up : down;
            } else {
                int l = hit[0] - 3;
                int r = hit[2] + 2;
                boolean lOk = l >= left + INSET;
                boolean rOk = r <= right - INSET - 1;
                if (!lOk && !rOk) return null;
                x = lOk && (!rOk || x - l <= r - x) ? l : r;
            }
        }
        // Still blocked after four moves, so the target gets no marker.
        return null;
    }

    static List<Marker> place(List<Target> targets, List<int[]> blocks, int left, int top, int right, int bottom) {
        List<Target> order = new ArrayList<>();
        for (Target t : targets) {
            // Only targets outside the rectangle get an edge marker.
            if (!inside(t.x, t.y, left, top, right, bottom)) order.add(t);
        }
        // Higher rank first, then fewer blocks.
        order.sort(Comparator.comparingInt((Target t) -> -t.rank).thenComparingDouble(t -> t.blocks));

        List<Marker> out = new ArrayList<>();
        double cx = (left + right) / 2.0;
        double cy = (top + bottom) / 2.0;
        for (Target t : order) {
            int[] p = clamp(t.x, t.y, left, top, right, bottom);
            p = clear(p, blocks, left, top, right, bottom);
            if (p == null) continue;

            int join = -1;
            for (int i = 0; i < out.size(); i++) {
                Marker m = out.get(i);
                // Merges into the first existing marker within GAP on both axes. Because order is
                // sorted, the kept name is always the higher-priority one.
                if (Math.abs(m.x - p[0]) < GAP && Math.abs(m.y - p[1]) < GAP) {
                    join = i;
                    break;
                }
            }
            if (join >= 0) {
                Marker m = out.get(join);
                out.set(join, new Marker(m.name, m.more + 1, m.x, m.y, m.dx, m.dy, m.rank, m.blocks));
                continue;
            }
            // Once MAX markers exist, further targets can still be merged into them but cannot add
            // a new marker.
            if (out.size() >= MAX) continue;

            double dx = t.x - cx;
            double dy = t.y - cy;
            // Never zero here: a target outside the rectangle cannot lie at its centre.
            double len = Math.hypot(dx, dy);
            out.add(new Marker(t.name, 0, p[0], p[1], dx / len, dy / len, t.rank, t.blocks));
        }
        return out;
    }
}
