package com.syrobex.murimcraft.client.province;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Greedy placement for province-map labels. Candidates are placed in ascending priority order, each
 * at the first spot around its anchor that stays inside the bounds and clear of reserved boxes,
 * already-placed names and markers. A name that finds no such spot is left out.
 */
public final class MapLabels {

    /** Minimum canvas pixels between two placed names. */
    static final int PAD = 2;
    /** How far the diagonal spots are pulled back toward the dot, in canvas pixels. */
    static final int COVER = 2;
    /** How far a name floats from its dot, in canvas pixels. */
    static final int GAP = 6;

    private MapLabels() {}

    /** An axis-aligned canvas-space box. */
    public record Box(int x, int y, int w, int h) {
        /** Whether two boxes come within {@code pad} pixels of each other. */
        public boolean overlaps(Box o, int pad) {
            // Boxes count as overlapping when they come closer than pad; with pad 0, two boxes
            // that only share an edge do not overlap, since every comparison is strict.
            return x < o.x + o.w + pad && o.x < x + w + pad && y < o.y + o.h + pad && o.y < y + h + pad;
        }

        /** Whether this box sits wholly inside {@code outer}. */
        public boolean inside(Box outer) {
            return x >= outer.x && y >= outer.y && x + w <= outer.x + outer.w && y + h <= outer.y + outer.h;
        }

        /** Whether the point lies inside the box. */
        public boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /**
     * One name to try. {@code ax/ay} is the dot it names; {@code beside} allows the eight spots
     * around it, otherwise the name is pinned dead-centre on the dot.
     */
    public record Candidate(String key, int priority, int ax, int ay, int w, int h, boolean beside) {}

    /** The box finally given to a key. */
    public record Placed(String key, Box box) {}

    /** A box already drawn on the canvas, with the priority of what it belongs to. */
    public record Marker(Box box, int priority) {}

    /** Places names in ascending priority order, with no markers to avoid. */
    public static List<Placed> place(List<Candidate> candidates, Box bounds, List<Box> reserved) {
        return place(candidates, bounds, reserved, List.of());
    }

    /** Same placement, but steers names off the supplied marker boxes. */
    public static List<Placed> place(List<Candidate> candidates, Box bounds, List<Box> reserved,
            List<Marker> markers) {
        List<Candidate> order = new ArrayList<>(candidates);
        // List.sort is stable, so candidates with equal priority keep their input order, and an
        // earlier one takes its spot first.
        order.sort(Comparator.comparingInt(Candidate::priority));
        List<Box> names = new ArrayList<>();
        List<Placed> out = new ArrayList<>();
        for (Candidate c : order) {
            Box chosen = null;
            // Two passes: first a spot that keeps off every marker, then (only if that fails) one
            // that may overlap markers whose priority is at least two above this name's.
            for (int pass = 0; pass < 2 && chosen == null; pass++) {
                for (Box spot : spots(c)) {
                    // Reserved boxes are checked with no padding, but names must stay PAD pixels
                    // apart from each other.
                    if (!spot.inside(bounds) || hits(spot, reserved, 0) || hits(spot, names, PAD)) {
                        continue;
                    }
                    boolean blocked = false;
                    for (Marker m : markers) {
                        // The second pass still keeps off markers ranked below this name's priority + 2.
                        if (spot.overlaps(m.box(), 0) && (pass == 0 || m.priority() < c.priority() + 2)) {
                            blocked = true;
                            break;
                        }
                    }
                    if (!blocked) {
                        chosen = spot;
                        break;
                    }
                }
            }
            // A name with no free spot is dropped and reserves nothing, so later candidates can
            // still use the space it would have taken.
            if (chosen == null) {
                continue;
            }
            names.add(chosen);
            out.add(new Placed(c.key(), chosen));
        }
        return out;
    }

    /** The spots to try for a candidate: centred on the dot when pinned, else around it. */
    static List<Box> spots(Candidate c) {
        if (!c.beside()) {
            // Integer halving puts an odd width's extra pixel to the right; for example w 9 at ax
            // 100 spans 96 to 104.
            return List.of(new Box(c.ax() - c.w() / 2, c.ay() - c.h() / 2, c.w(), c.h()));
        }
        // Right, left, above, below, then the four corners — in that order, so a crowded view prefers
        // the cardinal directions and only leans diagonal when those are gone.
        return List.of(
                new Box(c.ax() + GAP, c.ay() - c.h() / 2, c.w(), c.h()),
                new Box(c.ax() - GAP - c.w(), c.ay() - c.h() / 2, c.w(), c.h()),
                new Box(c.ax() - c.w() / 2, c.ay() - GAP - c.h(), c.w(), c.h()),
                new Box(c.ax() - c.w() / 2, c.ay() + GAP, c.w(), c.h()),
                new Box(c.ax() + GAP - COVER, c.ay() - GAP - c.h() + COVER, c.w(), c.h()),
                new Box(c.ax() + GAP - COVER, c.ay() + GAP - COVER, c.w(), c.h()),
                new Box(c.ax() - GAP + COVER - c.w(), c.ay() - GAP - c.h() + COVER, c.w(), c.h()),
                new Box(c.ax() - GAP + COVER - c.w(), c.ay() + GAP - COVER, c.w(), c.h()));
    }

    private static boolean hits(Box b, List<Box> others, int pad) {
        for (Box o : others) {
            if (b.overlaps(o, pad)) {
                return true;
            }
        }
        return false;
    }
}
