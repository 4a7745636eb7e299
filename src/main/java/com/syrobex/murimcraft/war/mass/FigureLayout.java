package com.syrobex.murimcraft.war.mass;

import com.syrobex.murimcraft.war.route.ArmyRoute;
import com.syrobex.murimcraft.war.route.ColumnLayout;
import com.syrobex.murimcraft.war.route.LooseBand;

/**
 * Figure placement math: one slot per soldier along a route column, in
 * marching lines, or in a formed line, up to 48 figures to a squad per kind;
 * squad centres; the scatter of a routing line; and the packing of figure tags.
 */
public final class FigureLayout {

    /** Travel on the road — every soldier rides the column. */
    public static final int ROAD = 0;
    /** Muster in marching lines. */
    public static final int MARCH = 1;
    /** Formed battle line. */
    public static final int LINE = 2;
    /** Squad keys reserved per kind. */
    public static final int KIND_STRIDE = 64;

    private FigureLayout() {
    }

    /** Tag key per (kind, squad) — unique while a kind has fewer than
     * {@link #KIND_STRIDE} squads. */
    public static int key(int type, int j) {
        // Keys are unique only while j stays below 64; a 65th squad's key of kind 0 equals squad 0
        // of kind 1. Example: type 2, squad 5 gives key 133.
        return type * KIND_STRIDE + j;
    }

    public static int keyType(int key) {
        return key / KIND_STRIDE;
    }

    public static int keyIndex(int key) {
        return key % KIND_STRIDE;
    }

    /** How many squads a kind mans, the last carrying the remainder. */
    public static int squads(int count) {
        // Ceiling division by the squad size of 48: 0 gives 0 squads, 48 gives 1, 49 gives 2. A
        // negative count reads as zero.
        return (Math.max(0, count) + 48 - 1) / 48;
    }

    /** How many figures a squad contains, of a kind mustering {@code count}. */
    public static int size(int count, int j) {
        // Clamped to 0..48, so a squad index past the last yields 0 rather than a negative size.
        // Example: count 100, squad 2 holds 100 - 96 = 4.
        return Math.max(0, Math.min(48, count - j * 48));
    }

    /** The soldier's index in the whole column, kinds laid one after another. */
    public static int columnIndex(int[] counts, int type, int j, int k) {
        int before = 0;
        // Kinds past the array's end add nothing, and negative counts are skipped, so an
        // out-of-range type still gets an index.
        for (int t = 0; t < type && t < counts.length; t++) {
            before += Math.max(0, counts[t]);
        }
        // Assumes k is below 48; a larger k would overlap the next squad's soldiers.
        return before + j * 48 + k;
    }

    /** One soldier's pose {@code {x, z, fx, fz}}. */
    public static double[] slot(int mode, ArmyRoute route, double s, int files,
                                boolean loose, long seed, double ax, double az, double hx, double hz,
                                int[] counts, int type, int j, int k) {
        // Shape 0 is the default battle-line shape.
        return slot(mode, 0, route, s, files, loose, seed, ax, az, hx, hz, counts, type, j, k);
    }

    /** As above with the battle line's shape. */
    public static double[] slot(int mode, int shape, ArmyRoute route, double s, int files,
                                boolean loose, long seed, double ax, double az, double hx, double hz,
                                int[] counts, int type, int j, int k) {
        // On the road with a route: the soldier takes its place along the column.
        if (mode == ROAD && route != null) {
            int column = columnIndex(counts, type, j, k);
            // A loose force scatters in a band instead of keeping files.
            ColumnLayout.Slot sl = loose
                    ? LooseBand.slot(route.pointAt(s), route.tangentAt(s), s, seed, column)
                    : ColumnLayout.slot(route, s, column, Math.max(1, files));
            return new double[]{sl.x(), sl.z(), sl.fx(), sl.fz()};
        }
        // ROAD falls through here only when route is null, so a routeless column still gets a
        // pose.
        if (mode == MARCH || mode == ROAD) {
            // Marching, or on the road without a route: muster in lines to the heading.
            SquadLayout.Pos p = SquadLayout.march(columnIndex(counts, type, j, k), ax, az, hx, hz);
            // The facing returned is the army heading itself, not normalised.
            return new double[]{p.x(), p.z(), hx, hz};
        }
        return SquadLayout.formed(shape, counts, type, j, k, ax, az, hx, hz);
    }

    /** Where one kind's squad is centred — its cluster block about the army
     * (default shape), or its middle figure's slot in a formed shape. */
    public static double[] centre(double ax, double az, double hx, double hz, int[] counts, int type, int j) {
        return centre(0, ax, az, hx, hz, counts, type, j);
    }

    public static double[] centre(int shape, double ax, double az, double hx, double hz,
                                  int[] counts, int type, int j) {
        if (shape != 0) {
            // An unknown kind gives n = 0, so the slot of figure 0 is used.
            int n = type >= 0 && type < counts.length ? size(counts[type], j) : 0;
            double[] t = SquadLayout.formed(shape, counts, type, j, Math.max(0, n / 2), ax, az, hx, hz);
            return new double[]{t[0], t[1]};
        }
        double[] block = SquadLayout.blockOffset(counts, type, j);
        // The extra 3.0 pushes the block centre back along the heading from its offset.
        SquadLayout.Pos c = SquadLayout.place(ax, az, hx, hz, block[0], block[1] + 3.0);
        return new double[]{c.x(), c.z()};
    }

    /** How long a broken line takes to come apart. */
    public static final int ROUT_SPREAD_TICKS = 40;
    /** How far a figure can drift off its place, across and back. */
    public static final double ROUT_SPREAD = 3.0;

    /** The horizontal scatter of one figure of a routing line — each its own
     * fixed drift, hashed from its ids, growing over {@link #ROUT_SPREAD_TICKS}.
     * Returned as a world {@code {x, z}} offset turned to the heading
     * {@code (hx, hz)}. */
    public static double[] routOffset(int unit, int key, int k, long age, double hx, double hz) {
        // Drift grows linearly from 0 at age 0 to full at 40 ticks; negative ages give no drift.
        double f = Math.max(0.0, Math.min(1.0, age / (double) ROUT_SPREAD_TICKS));
        if (f <= 0.0) {
            return new double[2];
        }
        // Integer multiplies wrap by design, so the hash is fixed per (unit, key, k) and the drift
        // never changes from tick to tick.
        int h = unit * 0x9E3779B1 ^ key * 0x85EBCA77 ^ k * 0xC2B2AE3D;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        // Low byte maps to -1..1 across the line; the next byte does the same for depth, so each
        // axis spans at most ±3 blocks.
        double across = ((h & 0xFF) / 255.0 * 2.0 - 1.0) * ROUT_SPREAD * f;
        double back = (((h >>> 8) & 0xFF) / 255.0 * 2.0 - 1.0) * ROUT_SPREAD * f;
        // Placing about the origin makes the result a pure offset turned to the heading.
        SquadLayout.Pos p = SquadLayout.place(0, 0, hx, hz, across, back);
        return new double[]{p.x(), p.z()};
    }

    // -- tag scheme --

    public static int tag(int unit, int key, int figure) {
        // Figure in the low six bits, the squad key in the next nine, the unit
        // in the sixteen above that; the sign bit stays clear.
        return (unit & 0xFFFF) << 15 | (key & 0x1FF) << 6 | (figure & 0x3F);
    }

    /** An agent's tag: the sign bit set, so it collides with no figure tag. */
    public static int agentTag(int unit, int id) {
        // Ids keep only their low 15 bits; the unit uses the same 16 bits as in a figure tag.
        return 0x80000000 | (unit & 0xFFFF) << 15 | (id & 0x7FFF);
    }

    /** Whether the tag is an agent's; -1 is not. */
    public static boolean isAgentTag(int tag) {
        // -1 has the sign bit set, so it is excluded here explicitly.
        return tag != -1 && tag < 0;
    }

    public static int tagAgent(int tag) {
        return tag & 0x7FFF;
    }

    public static int tagUnit(int tag) {
        // Unsigned shift, then mask, so an agent tag's sign bit does not leak into the unit.
        return tag >>> 15 & 0xFFFF;
    }

    public static int tagKey(int tag) {
        return tag >>> 6 & 0x1FF;
    }

    public static int tagFigure(int tag) {
        return tag & 0x3F;
    }
}
