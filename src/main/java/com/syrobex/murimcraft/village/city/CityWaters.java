package com.syrobex.murimcraft.village.city;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Water paint for the river, coast and desert {@link CityLand land types}: a river channel with quays,
 * bridges and water gates, a coast basin with piers and a breakwater, and a desert oasis with poplar
 * rows, wells and a caravanserai. Every other land type gets an empty overlay.
 *
 * <p><b>Cache</b> — overlays are cached by seed, plan origin, land and floor; the cache is cleared
 * once it holds more than eight entries.</p>
 */
public final class CityWaters {

    private CityWaters() {
    }

    /** What stands on one cell of water or bank. */
    public static final byte NONE = 0;
    public static final byte WATER = 1;
    /** Wharf stone along a bank. */
    public static final byte QUAY = 2;
    /** Stone arch spanning the channel (one per river). */
    public static final byte BRIDGE_ARCH = 3;
    /** Plank bridge deck. */
    public static final byte BRIDGE_WOOD = 4;
    /** A gate where the layout meets the channel. */
    public static final byte WATER_GATE = 5;
    /** A plank jetty running from the shore out over the water. */
    public static final byte PIER = 6;
    /** The breakwater across the harbour mouth. */
    public static final byte BREAKWATER = 7;
    /** A desert oasis. */
    public static final byte OASIS = 8;
    /** A poplar in a wind row. */
    public static final byte POPLAR = 9;
    /** A well. */
    public static final byte WELL = 10;
    /** The light at the end of the breakwater. */
    public static final byte LIGHT = 11;
    /** The customs house by the basin. */
    public static final byte CUSTOMS = 12;
    /** The ship yard by the basin. */
    public static final byte SHIPYARD = 13;
    /** A caravanserai. */
    public static final byte CARAVAN = 14;
    public static final int CHANNEL = 3;
    public static final int DECK_MIN = 68;

    /**
     * The water paint of one district.
     *
     * @param land    the land type painted
     * @param deckY   the level the paint rides at (never below {@link #DECK_MIN})
     * @param quayA   percent of the first bank given quay
     * @param quayB   …the other bank
     * @param bridges bridges carried across the channel
     * @param arches  of them in stone
     * @param waterGates sides of the centre that got a water gate (0 to 2)
     * @param piers    jetties run from the shore
     * @param pierSpacing cells between the jetties
     * @param paint   the 489² paint grid, offset by 36 cells, or null when nothing is painted
     */
    public record Overlay(CityLand land, int deckY, int quayA, int quayB, int bridges, int arches,
            int waterGates, int piers, int pierSpacing, byte[] paint) {

        /** What stands on a cell — NONE where nothing is painted or outside the grid. */
        public byte paintAt(int rx, int rz) {
            if (paint == null) {
                return NONE;
            }
            // The grid covers rx and rz from -36 to 452, so for example rx = 0 is index 36 and rx
            // = 452 is 488.
            int ix = rx + 36;
            int iz = rz + 36;
            if (ix < 0 || iz < 0 || ix >= 489 || iz >= 489) {
                return NONE;
            }
            return paint[iz * 489 + ix];
        }

        /** Whether a paint kind stands anywhere in the district. */
        public boolean has(byte kind) {
            if (paint == null) {
                return false;
            }
            for (byte b : paint) {
                if (b == kind) {
                    return true;
                }
            }
            return false;
        }

        static Overlay none(CityLand land, int floor) {
            // The deck is raised to DECK_MIN even for an empty overlay, so deckY is never below
            // it.
            return new Overlay(land, Math.max(floor, DECK_MIN), 0, 0, 0, 0, 0, 0, 0, null);
        }
    }

    private static final ConcurrentHashMap<Long, Overlay> CACHE = new ConcurrentHashMap<>();

    /** Whether a paint kind counts as open water. */
    public static boolean openWater(byte kind) {
        return kind == BRIDGE_WOOD || kind == SHIPYARD || kind == WATER_GATE || kind == LIGHT
                || kind == CUSTOMS || kind == POPLAR;
    }

    public static void forget() {
        CACHE.clear();
    }

    public static Overlay of(long seed, CityLayout.Plan plan, CityPlanner.Layout layout, CityLand land, int floor) {
        if (land != CityLand.RIVER && land != CityLand.COAST && land != CityLand.DESERT) {
            return Overlay.none(land, floor);
        }
        // The key mixes the plan hash with the land ordinal times a large odd constant and the
        // floor shifted left by one, so the same origin cached for another land or floor gets its
        // own entry.
        long key = CityPlanner.mix(seed, plan.originX(), plan.originZ())
                ^ (land.ordinal() * 0x9E3779B97F4A7C15L) ^ Integer.toUnsignedLong(floor) << 1;
        // The cache is cleared before inserting, so it grows to at most nine entries and then
        // starts over; a cleared overlay is rebuilt the same way from the same inputs.
        if (CACHE.size() > 8) {
            CACHE.clear();
        }
        return CACHE.computeIfAbsent(key, k -> build(seed, plan, layout, land, floor));
    }

    private static Overlay build(long seed, CityLayout.Plan plan, CityPlanner.Layout layout,
            CityLand land, int floor) {
        byte[] paint = new byte[489 * 489];
        long h = CityPlanner.mix(seed, plan.originX(), plan.originZ());
        int deck = Math.max(floor, DECK_MIN);
        return switch (land) {
            case RIVER -> river(h, plan, layout, deck, paint);
            case COAST -> coast(h, plan, deck, paint);
            case DESERT -> desert(h, plan, deck, paint);
            default -> Overlay.none(land, floor);
        };
    }

    // --- the river ------------------------------------------------------------------------

    /**
     * A three-wide channel crosses the district a little off the centre, running east-west or
     * north-south by the hash; each bank gets a run of quay, the channel gets bridges, and water
     * gates are painted where the layout marks them on the channel.
     */
    private static Overlay river(long h, CityLayout.Plan plan, CityPlanner.Layout layout, int deck, byte[] paint) {
        boolean ew = (h & 0x4L) == 0;
        // The shift is 24 to 40 cells, and bit 3 of the hash picks its sign, so the channel axis
        // lies at 168 to 184 or at 232 to 248, never on the centre line 208.
        int shift = 24 + Math.floorMod(h >>> 8, 17);
        if (((h >>> 3) & 1L) == 1L) {
            shift = -shift;
        }
        int axis = 208 + shift;
        int c = 208;
        int r = plan.radius();
        // Bank cells run from c - r + 6 to c + r - 6, keeping the channel six cells inside the
        // radius on each end; with radius 100 that is 114 to 302.
        int lo = c - r + 5 + 1;
        int hi = c + r - 5 - 1;

        // Quays: 30-60% of each bank.
        int percentA = 30 + Math.floorMod(h >>> 16, 31);
        int percentB = 30 + Math.floorMod(h >>> 24, 31);
        int quayA, quayB;
        if (ew) {
            for (int rz = axis - 1; rz <= axis + 1; rz++) {
                for (int rx = lo; rx <= hi; rx++) {
                    set(paint, rx, rz, WATER);
                }
            }
            // Each bank is the line next to the three-wide channel (axis ± 2). The second bank
            // uses a perturbed hash so its quay starts at a different offset.
            quayA = bank(paint, h, axis - 2, true, lo, hi, percentA);
            quayB = bank(paint, h ^ 0x51a0eL, axis + 2, true, lo, hi, percentB);
        } else {
            for (int rx = axis - 1; rx <= axis + 1; rx++) {
                for (int rz = lo; rz <= hi; rz++) {
                    set(paint, rx, rz, WATER);
                }
            }
            quayA = bank(paint, h, axis - 2, false, lo, hi, percentA);
            quayB = bank(paint, h ^ 0x51a0eL, axis + 2, false, lo, hi, percentB);
        }
        int[] bridges = bridges(paint, layout, ew, axis, lo, hi);
        int gates = waterGates(paint, layout, ew, axis, c);

        return new Overlay(CityLand.RIVER, deck, quayA, quayB, bridges[0], bridges[1], gates, 0, 0, paint);
    }

    /**
     * One run of quay along a bank line, starting at a hashed offset and wrapping within the bank;
     * its length is the given percent, clamped to 30-60% of the bank. Returns the percent painted.
     */
    private static int bank(byte[] paint, long h, int line, boolean eastWest, int lo, int hi, int percent) {
        int n = hi - lo + 1;
        if (n <= 0) {
            return 0;
        }
        // The requested percent is clamped to between ceil(30%) and floor(60%) of the bank. With n
        // = 189 and 45%, q = 85, which is within 57 to 113.
        int q = (int) Math.round(n * (percent / 100.0));
        int min = (int) Math.ceil(n * 0.30);
        int max = (int) Math.floor(n * 0.60);
        // On a very short bank the ceiling can pass the floor, for example n = 1 gives min 1 and
        // max 0, so the minimum wins.
        if (max < min) {
            max = min;
        }
        if (q < min) {
            q = min;
        }
        if (q > max) {
            q = max;
        }
        // The run starts at a hashed cell and wraps modulo n, so it stays on the bank however late
        // it starts.
        int start = Math.floorMod(h >>> 5, n);
        for (int i = 0; i < q; i++) {
            int t = lo + (start + i) % n;
            if (eastWest) {
                set(paint, t, line, QUAY);
            } else {
                set(paint, line, t, QUAY);
            }
        }
        // This reports the percent actually painted after clamping and rounding, which can differ
        // from the requested percent.
        return (int) Math.round(100.0 * q / n);
    }

    /**
     * Bridges: one per run of crossing street along the channel, at least two and at most five.
     * The crossing on an avenue nearest the centre is built in stone, the rest in plank.
     * Returns the bridge count and the arch count.
     */
    private static int[] bridges(byte[] paint, CityPlanner.Layout layout,
            boolean ew, int axis, int lo, int hi) {
        // Crossing spans along the channel.
        ArrayList<int[]> spans = new ArrayList<>();
        // Each span is {first cell, last cell, 1 if any of its cells is avenue}. A run still open
        // at hi is closed after the loop.
        int run = -1;
        boolean avenue = false;
        for (int t = lo; t <= hi; t++) {
            boolean cross = crosses(layout, ew, axis, t);
            if (cross && run < 0) {
                run = t;
                avenue = avenueAt(layout, ew, axis, t);
            }
            if (cross && avenueAt(layout, ew, axis, t)) {
                avenue = true;
            }
            if (!cross && run >= 0) {
                spans.add(new int[] {run, t - 1, avenue ? 1 : 0});
                run = -1;
                avenue = false;
            }
        }
        if (run >= 0) {
            spans.add(new int[] {run, hi, avenue ? 1 : 0});
        }
        spans.removeIf(s -> s[1] - s[0] + 1 < 3); // too short to bridge

        // Avenue spans first, then by distance from the centre; pad with five-wide spans up to two.
        int centre = 208;
        // Sorting happens before the cut to five, so avenue spans and those nearest the centre are
        // the ones kept.
        spans.sort((a, b) -> {
            if (a[2] != b[2]) {
                return b[2] - a[2];
            }
            int da = Math.abs((a[0] + a[1]) / 2 - centre);
            int db = Math.abs((b[0] + b[1]) / 2 - centre);
            return da - db;
        });
        // Padding spans are five cells wide, at centre - 64 and then centre + 64, clamped so that
        // at + 4 stays at least three cells inside hi.
        while (spans.size() < 2) {
            int at = spans.isEmpty() ? centre - 64 : centre + 64;
            if (at < lo + 3) {
                at = lo + 3;
            }
            if (at > hi - 7) {
                at = hi - 7;
            }
            spans.add(new int[] {at, at + 4, 0});
        }
        // At most five bridges.
        if (spans.size() > 5) {
            spans.subList(5, spans.size()).clear();
        }
        int archAt = 0, best = Integer.MAX_VALUE;
        for (int i = 0; i < spans.size(); i++) {
            int mid = (spans.get(i)[0] + spans.get(i)[1]) / 2;
            // The avenue bonus of 10 000 exceeds any distance within the 489-cell grid, so any
            // avenue span beats every non-avenue span.
            int score = Math.abs(mid - centre) - spans.get(i)[2] * 10_000; // avenue + central wins
            if (score < best) {
                best = score;
                archAt = i;
            }
        }
        for (int i = 0; i < spans.size(); i++) {
            // Later bridges are painted over the channel water, and the arch span is painted in
            // stone.
            byte kind = i == archAt ? BRIDGE_ARCH : BRIDGE_WOOD;
            int a = spans.get(i)[0];
            int b = spans.get(i)[1];
            for (int t = a; t <= b; t++) {
                for (int u = axis - 1; u <= axis + 1; u++) {
                    if (ew) {
                        set(paint, t, u, kind);
                    } else {
                        set(paint, u, t, kind);
                    }
                }
            }
        }
        return new int[] {spans.size(), 1};
    }

    /** Whether a street running across the channel covers this cell of the axis. */
    private static boolean crosses(CityPlanner.Layout layout, boolean ew, int axis, int t) {
        int rx = ew ? t : axis;
        int rz = ew ? axis : t;
        int id = layout.streetAt(rx, rz);
        if (id < 0) {
            return false;
        }
        var s = layout.streets().get(id);
        // A street counts as crossing when its long side runs across the channel: depth greater
        // than width for an east-west channel, and the reverse for a north-south one.
        return ew ? s.d() > s.w() : s.w() > s.d();
    }

    private static boolean avenueAt(CityPlanner.Layout layout, boolean ew, int axis, int t) {
        int rx = ew ? t : axis;
        int rz = ew ? axis : t;
        byte k = layout.at(rx, rz);
        return k == 13;
    }

    /**
     * Paints water gates on the channel where the layout holds kind 1 or 14; returns how many sides
     * of the centre got one.
     */
    private static int waterGates(byte[] paint, CityPlanner.Layout layout,
            boolean ew, int axis, int centre) {
        int west = 0, east = 0;
        // i - 36 walks the whole grid range, -36 to 452, along the channel, not only the lo to hi
        // stretch that holds water.
        for (int i = 0; i < 489; i++) {
            for (int u = axis - 1; u <= axis + 1; u++) {
                int rx = ew ? i - 36 : u;
                int rz = ew ? u : i - 36;
                byte k = layout.at(rx, rz);
                if (k == 1 || k == 14) {
                    int along = ew ? rx : rz;
                    set(paint, rx, rz, WATER_GATE);
                    // Gates on either side of the centre each count once, so the result is 0, 1 or
                    // 2 however many gate cells are painted.
                    if (along < centre) {
                        west = 1;
                    } else {
                        east = 1;
                    }
                }
            }
        }
        return west + east;
    }

    // --- the coast ------------------------------------------------------------------------

    /**
     * A harbour basin on one of four hashed sides: water reaching out from the shore, a breakwater
     * beyond the wall with a gap at the centre, piers at a hashed spacing, and a light, a ship yard
     * and a customs house.
     */
    private static Overlay coast(long h, CityLayout.Plan plan, int deck, byte[] paint) {
        int c = 208;
        int r = plan.radius();
        // Sides 0 and 2 lay the basin along x, and sides 0 and 1 face the positive direction. The
        // shore sits 40 cells inside the radius and the breakwater 6 cells beyond it.
        int side = Math.floorMod(h >>> 6, 4);
        // Spacing is 32 to 48. The basin spans 97 cells, and piers start 4 cells in, so spacing 32
        // gives piers at 164, 196 and 228, which is three.
        int spacing = 32 + Math.floorMod(h >>> 12, 17);
        boolean alongX = side % 2 == 0;
        int sign = side < 2 ? 1 : -1;
        int shore = c + sign * (r - 40);
        int half = 48;
        int depth = 22;
        int piers = 0;
        int basinLo = c - half;
        int basinHi = c + half;
        for (int t = basinLo; t <= basinHi; t++) {
            for (int d = 0; d < depth; d++) {
                put(paint, alongX, t, shore + sign * d, WATER);
            }
        }

        // The breakwater beyond the wall, open at the centre.
        int wall = c + sign * (r + 6);
        for (int t = basinLo; t <= basinHi; t++) {
            // This leaves a five-cell gap (t = 206 to 210) in the breakwater as the harbour mouth.
            if (Math.abs(t - c) >= 3) {
                put(paint, alongX, t, wall, BREAKWATER);
            }
        }

        // Piers from the shore, every spacing cells along the basin.
        for (int t = basinLo + 4; t <= basinHi - 4; t += spacing) {
            // Piers reach 14 of the basin's 22 cells of depth and overwrite the water painted
            // there.
            for (int d = 0; d < 14; d++) {
                put(paint, alongX, t, shore + sign * d, PIER);
            }
            piers++;
        }

        put(paint, alongX, c + half - 2, wall, LIGHT);
        put(paint, alongX, c - half + 2, shore + sign * 2, SHIPYARD);
        // The customs house stands two cells on the land side of the shore, behind the basin, not
        // in it.
        put(paint, alongX, c + 6, shore - sign * 2, CUSTOMS);

        return new Overlay(CityLand.COAST, deck, 0, 0, 0, 0, 0, piers, spacing, paint);
    }

    /**
     * across becomes x and along becomes z when alongX is true; otherwise the two are swapped.
     */
    private static void put(byte[] paint, boolean alongX, int across, int along, byte kind) {
        if (alongX) {
            set(paint, across, along, kind);
        } else {
            set(paint, along, across, kind);
        }
    }

    // --- the desert -----------------------------------------------------------------------

    /**
     * An oasis off the centre, a caravanserai near the edge, two wind rows of poplars and a line
     * of wells.
     */
    private static Overlay desert(long h, CityLayout.Plan plan, int deck, byte[] paint) {
        int c = 208;
        int r = plan.radius();
        // The oasis: a disc of radius 5 at a hashed offset.
        int ox = c + 24 + Math.floorMod(h >>> 4, 9);
        int oz = c - 26;
        for (int dz = -5; dz <= 5; dz++) {
            for (int dx = -5; dx <= 5; dx++) {
                if (dx * dx + dz * dz <= 25) {
                    set(paint, ox + dx, oz + dz, OASIS);
                }
            }
        }
        // Caravanserai near the edge.
        set(paint, c, c + r - 5 - 6, CARAVAN);
        // Wind rows: two lines of poplars.
        int row = c + r / 3;
        // Each row gets a poplar every 4 cells from 144 to 272, 33 trees, and the second row
        // stands 3 cells east of the first.
        for (int rz = c - 64; rz <= c + 64; rz += 4) {
            set(paint, row, rz, POPLAR);
            set(paint, row + 3, rz, POPLAR);
        }
        // Four wells in a row.
        for (int i = 0; i < 4; i++) {
            set(paint, c - 36 + i * 24, c + 72, WELL);
        }
        return new Overlay(CityLand.DESERT, deck, 0, 0, 0, 0, 0, 0, 0, paint);
    }

    /**
     * Cells outside the 489-cell grid are dropped without error, so shapes near the edge are
     * clipped rather than failing.
     */
    private static void set(byte[] paint, int rx, int rz, byte kind) {
        int ix = rx + 36;
        int iz = rz + 36;
        if (ix < 0 || iz < 0 || ix >= 489 || iz >= 489) {
            return;
        }
        paint[iz * 489 + ix] = kind;
    }
}
