/*
 * Lays out text labels around anchor points inside a rectangle so that they do not overlap. A pass
 * starts with begin, registers blocked rectangles with block, point markers with mark and label
 * requests with add, then calls place to get positions. place handles forced labels first, then
 * higher rank, then call order. Each label gets the first of up to four candidate boxes that
 * clears earlier labels, blocked areas and other markers. Static helpers turn a span and a pixel
 * size into a scale, and tier names into a zoom threshold and a rank.
 */
package com.syrobex.murimcraft.client.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class TableLabels {

    /**
     * x,y is the top-left corner of the chosen box; w is the width given to add.
     */
    record Placed(String text, int x, int y, int w, int color, boolean dim) {}

    /**
     * order is the list index at add time, the last tie-breaker so labels that are otherwise equal
     * keep call order.
     */
    private record Want(String text, int ax, int ay, int w, int color, int rank,
                        boolean force, int order, boolean dim) {}

    private record Box(int x0, int y0, int x1, int y1) {
        boolean hits(Box o) {
            // Edges are inclusive, so boxes that only touch still hit: x ranges 10..20 and 20..30
            // overlap.
            return x0 < o.x1 + 1 && o.x0 < x1 + 1 && y0 < o.y1 + 1 && o.y0 < y1 + 1;
        }
    }

    private final List<Want> wants = new ArrayList<>();
    private final List<int[]> marks = new ArrayList<>();
    private final List<Box> blocks = new ArrayList<>();
    private int left, top, right, bottom;

    /**
     * The bounds are the area every candidate box is clamped into, with a 2 pixel margin; all
     * earlier requests, blocks and marks are dropped.
     */
    void begin(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        wants.clear();
        marks.clear();
        blocks.clear();
    }

    void block(int x0, int y0, int x1, int y1) { blocks.add(new Box(x0, y0, x1, y1)); }
    /**
     * Occupies a square of half-size r around x,y that other labels must avoid.
     */
    void mark(int x, int y, int r) { marks.add(new int[] { x, y, r }); }

    void add(String text, int ax, int ay, int w, int color, int rank, boolean force) {
        add(text, ax, ay, w, color, rank, force, false);
    }

    void add(String text, int ax, int ay, int w, int color, int rank, boolean force,
             boolean dim) {
        // Empty text is dropped, so it takes neither space nor an order index.
        if (text.isEmpty()) return;
        wants.add(new Want(text, ax, ay, w, color, rank, force, wants.size(), dim));
    }

    List<Placed> place() {
        List<Want> order = new ArrayList<>(wants);
        order.sort(Comparator.<Want>comparingInt(w -> w.force ? 0 : 1)
            .thenComparingInt(w -> -w.rank)
            .thenComparingInt(w -> w.order));
        List<Box> taken = new ArrayList<>();
        List<Placed> out = new ArrayList<>();
        List<Want> shown = new ArrayList<>();
        for (Want w : order) {
            // A non-forced label is skipped when one already shown has the same text and an anchor
            // less than SAME away on both axes.
            if (!w.force && repeated(shown, w)) continue;
            Box chosen = null;
            for (int slot = 0; slot < 4 && chosen == null; slot++) {
                Box b = slot(w, slot);
                // A forced label takes slot 0 unchecked and stops, so it may overlap others; any
                // other label takes the first clear slot or is left out.
                if (w.force || clear(b, taken, w)) chosen = b;
                if (w.force) break;
            }
            if (chosen != null) {
                taken.add(chosen);
                shown.add(w);
                out.add(new Placed(w.text, chosen.x0, chosen.y0, w.w, w.color, w.dim));
            }
        }
        return out;
    }

    private Box slot(Want w, int slot) {
        // Slot 0 starts 6 pixels right of the anchor, slot 1 ends 6 pixels left of it, and slots 2
        // and 3 are centred above and below.
        int x = switch (slot) {
            case 0 -> w.ax + 6;
            case 1 -> w.ax - 6 - w.w;
            default -> w.ax - w.w / 2;
        };
        int y = switch (slot) {
            case 2 -> w.ay - 8 - H;
            case 3 -> w.ay + 8;
            default -> w.ay - 4;
        };
        // Slot 0 flips left when it would pass the right edge: with ax 100, w 40 and right 130, x
        // 106 ends at 146, beyond 128, so x becomes 54.
        if (slot == 0 && x + w.w > right - 2) x = w.ax - 6 - w.w;
        x = Math.max(left + 2, Math.min(x, right - 2 - w.w));
        y = Math.max(top + 2, Math.min(y, bottom - 2 - H));
        return new Box(x, y, x + w.w, y + H);
    }

    private boolean clear(Box b, List<Box> taken, Want w) {
        for (Box t : taken) if (b.hits(t)) return false;
        for (Box t : blocks) if (b.hits(t)) return false;
        for (int[] m : marks) {
            // A marker at the label's own anchor is ignored, so the point being named does not
            // push its label away.
            if (m[0] == w.ax && m[1] == w.ay) continue;
            if (b.hits(new Box(m[0] - m[2], m[1] - m[2], m[0] + m[2] + 1, m[1] + m[2] + 1))) {
                return false;
            }
        }
        return true;
    }

    private static boolean repeated(List<Want> shown, Want w) {
        for (Want p : shown) {
            if (p.text.equals(w.text) && Math.abs(p.ax - w.ax) < SAME && Math.abs(p.ay - w.ay) < SAME) {
                return true;
            }
        }
        return false;
    }

    static final int H = 11;
    static final int PAD = 1;
    static final int SAME = 48;

    static final double BASE_FIT = 8.0;
    static final double MAX_SCALE = 4.0;

    /**
     * Blocks per pixel over BASE_FIT, held between 1 and MAX_SCALE: 800 over 200 gives 4/8, raised
     * to 1.0; 6400 over 200 gives 32/8 = 4.0. Non-positive input gives 1.0.
     */
    static double scale(double span, int mapPx) {
        if (span <= 0 || mapPx <= 0) return 1.0;
        double fit = span / (double) mapPx;
        return Math.clamp(fit / BASE_FIT, 1.0, MAX_SCALE);
    }

    /**
     * The scale only widens the threshold: a town's 6 at scale 2 becomes 12.
     */
    static double reach(String tier, double scale) {
        return reach(tier) * Math.max(1.0, scale);
    }

    /**
     * A name shows while blocks per pixel is at or below the tier's reach.
     */
    static boolean named(String tier, double blocksPerPixel, double scale) {
        return blocksPerPixel <= reach(tier, scale);
    }

    /**
     * Unknown tiers fall back to the town value.
     */
    static double reach(String tier) {
        return switch (tier) {
            case "palace" -> 64;
            case "city" -> 32;
            case "town" -> 6;
            case "village" -> 4;
            case "outpost" -> 3;
            default -> 6;
        };
    }

    static boolean named(String tier, double blocksPerPixel) {
        return blocksPerPixel <= reach(tier);
    }

    /**
     * Unknown tiers rank as town; own adds one, so it wins a tie with another label of the same
     * tier.
     */
    static int rank(String tier, boolean own) {
        int base = switch (tier) {
            case "palace" -> 10;
            case "city" -> 8;
            case "town" -> 6;
            case "village" -> 4;
            case "outpost" -> 2;
            default -> 6;
        };
        return base + (own ? 1 : 0);
    }
}
