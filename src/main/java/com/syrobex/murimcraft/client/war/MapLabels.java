package com.syrobex.murimcraft.client.war;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Greedy label placement for the war-table map. Walks candidate offsets around their
 * anchor and keeps the first box free of already-placed ones, else the first
 * in-bounds offset.
 */
public final class MapLabels {

    private MapLabels() {}

    /** Axis-aligned box with half-open edges: x0,y0 inclusive, x1,y1 exclusive. */
    public record Box(int x0, int y0, int x1, int y1) {

        public boolean overlaps(Box o) {
            // Half-open edges: boxes that only touch at an edge do not overlap.
            return x0 < o.x1 && o.x0 < x1 && y0 < o.y1 && o.y0 < y1;
        }

        public boolean inside(Box bounds) {
            return x0 >= bounds.x0 && y0 >= bounds.y0 && x1 <= bounds.x1 && y1 <= bounds.y1;
        }
    }

    /**
     * First free candidate near (x, y) for a w x h label, within bounds; when every
     * in-bounds candidate collides, the first in-bounds one; null when none fits
     * inside bounds.
     */
    public static Box place(int x, int y, int w, int h, Box bounds, List<Box> placed) {
        // Candidates run right, left, below, then above the anchor; the order is the placement
        // preference, so the first free one wins.
        int[][] nearby = {{x + 7, y - 4}, {x - w - 4, y - 4}, {x - 2, y + 6}, {x - 2, y - h - 4}};
        int step = h + 3;
        // Order is the four base offsets, then each shifted by ±1..3 label heights plus a 3px gap,
        // 28 candidates in all.
        List<int[]> run = new ArrayList<>(Arrays.asList(nearby));
        for (int k = 1; k <= 3; k++) {
            for (int[] o : nearby) {
                run.add(new int[]{o[0], o[1] + k * step});
                run.add(new int[]{o[0], o[1] - k * step});
            }
        }
        Box fallback = null;
        for (int[] o : run) {
            // The box is padded by 1px on every side, so two accepted labels keep at least a 2px
            // gap between their text.
            Box b = new Box(o[0] - 1, o[1] - 1, o[0] + w + 1, o[1] + h + 1);
            // Out-of-bounds candidates are skipped even as fallback; if all 28 are out, the result
            // is null.
            if (!b.inside(bounds)) continue;
            if (fallback == null) {
                fallback = b;
            }
            boolean free = true;
            for (Box p : placed) {
                if (b.overlaps(p)) {
                    free = false;
                    break;
                }
            }
            if (free) {
                return b;
            }
        }
        return fallback;
    }
}
