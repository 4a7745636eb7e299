/*
 * Lays out Kaifeng's outer city as a street grid, named districts, town squares and fixed temple
 * and market precincts, and paints the ground of those places one column at a time. Street lines
 * come from a hash-spaced list per axis; each stretch between two crossing lines is kept or
 * dropped by a district-dependent percentage, and the answers are held in a shared lock-free
 * table. The plot and hall lists are built once during class initialisation from the Site
 * constants declared above them. The painting methods take a world position, a floor height and
 * the column's layout coordinates; each feature helper tests the column's offset from its own
 * centre and returns early outside its footprint, so a whole feature appears only after every
 * column it covers has been painted.
 */
package com.syrobex.murimcraft.village.city;

/**
 * Street grid, named quarters and the hand-placed temple and market
 * precincts of Kaifeng's outer city, plus the ground dressing of those
 * precincts, squares and walks.
 */
public final class KaifengQuarters {
    /**
     * Only static members are used; the private constructor stops instances being made.
     */
    private KaifengQuarters() {}

    /** A quarter lot - one module cell, the street grid's working unit. */
    public static final int LOT = 24;

    /** Whether a cell lies in one of the Wazi gate openings in its north or south wall. */
    public static boolean gap(int lx, int lz) {
        // Midpoint of the Wazi in x; with WAZI.x0 760 and x1 1010 this is 885, so an opening spans
        // x 880..890, the same eleven columns that cailou spans with a gate half-width of 5.
        int gx = (WAZI.x0() + WAZI.x1()) / 2;
        // The cell must be within 5 of that midpoint, inside the wall band at either the south
        // (high z) or north (low z) edge, and inside the Wazi itself.
        return Math.abs(lx - gx) <= 5
                && (lz >= WAZI.z1() - WAZI.wall() || lz <= WAZI.z0() + WAZI.wall())
                && WAZI.contains(lx, lz, 0);
    }

    /**
     * Grid indices run from floorDiv(-1482, 24) = -62 to 2718 / 24 = 113; floorDiv rounds the
     * negative bound down, so the first line sits at or west of -1482.
     */
    private static final int[] LINES_X = lines(Math.floorDiv(-1482, LOT), 2718 / LOT, 17);
    /**
     * The z lines use their own index range, -50 to 136, and a different salt, so their spacing
     * does not copy the x lines.
     */
    private static final int[] LINES_Z = lines(Math.floorDiv(-1180, LOT), 3280 / LOT, 29);

    /**
     * Builds the sorted block positions of grid lines from g0 up to at most g1; g0 is always the
     * first line, so the array is never empty.
     */
    private static int[] lines(int g0, int g1, int salt) {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        // Each step is 5 plus a hash remainder in 0..4, so neighbouring lines are 5 to 9 lots (120
        // to 216 blocks) apart. g only grows, so the list comes out ascending, which binarySearch
        // in interval() depends on.
        for (int g = g0; g <= g1;
                g += 5 + Math.floorMod(KaifengLots.hash(g, salt, 0x100F), 5)) {
            out.add(g);
        }
        int[] a = new int[out.size()];
        for (int i = 0; i < a.length; i++) {
            // Converts lot indices to block coordinates, so each entry is a multiple of LOT.
            a[i] = out.get(i) * LOT;
        }
        return a;
    }

    /**
     * Returns how many lines are at or before v, which is the index of the first line strictly
     * after v. With lines {0, 120, 240}: v = 100 gives 1, v = 120 gives 2 (a point on a line
     * belongs to the interval after it), v = -5 gives 0 and v = 300 gives 3.
     */
    private static int interval(int[] lines, int v) {
        int i = java.util.Arrays.binarySearch(lines, v);
        // A hit at index i maps to i + 1; a miss returns -(insertion point) - 1, which decodes
        // back to the insertion point.
        return i >= 0 ? i + 1 : -i - 1;
    }

    /**
     * Only the lines just before and just after v can be nearest, so at most two entries are
     * checked.
     */
    private static int nearest(int[] lines, int v) {
        int i = interval(lines, v);
        int best = Integer.MAX_VALUE, at = 0;
        // The bounds are clamped so v before the first line or after the last line still checks
        // only existing entries.
        for (int k = Math.max(0, i - 1); k <= Math.min(lines.length - 1, i);
                k++) {
            // The comparison is strict, so on a tie the lower line wins; with lines {0, 120}, v =
            // 60 returns 0.
            if (Math.abs(lines[k] - v) < best) {
                best = Math.abs(lines[k] - v);
                at = lines[k];
            }
        }
        return at;
    }

    /**
     * Percentage in 0..99 that compute() uses as the threshold for dropping a street segment in
     * the district at this point; a higher value leaves fewer segments built.
     */
    private static int drop(int lx, int lz) {
        String q = region(lx, lz);
        if (q == null) {
            // Open country, outside every named district, uses the same 16 as unlisted districts.
            return 16;
        }
        return switch (q) {
            case "Jinming Ward" -> 30;
            case "Mud Lanes", "Wall Lanes" -> 38;
            // The temple and market wards get the lowest threshold, so their streets are the most
            // complete; the lanes districts get the highest and are the most broken up.
            case "Xiangguo Ward", "Pan Tower Ward" -> 6;
            default -> 16;
        };
    }

    /** Cache of computed street segments, keyed by line, interval and direction. */
    private static final java.util.concurrent.atomic.AtomicLongArray SEGMENTS =
            new java.util.concurrent.atomic.AtomicLongArray(4096);

    /** Half-width of a town square. */
    public static final int SQUARE = 13;

    /** Whether the street on line {@code at} is built across the interval holding {@code along}. */
    private static boolean segment(boolean ns, int at, int along) {
        // A north-south street is cut into pieces by the east-west lines, and the reverse, so the
        // crossing axis decides which interval along falls in.
        int[] cross = ns ? LINES_Z : LINES_X;
        int iv = interval(cross, along);
        // Packs the street line into bits 20..43 (24 bits, so negative coordinates still fit), the
        // interval into bits 1..19 and the direction into bit 0. The +1 makes every key at least
        // 1, so an empty slot, which reads as 0, can never match.
        long key = (((long) (at & 0xFFFFFF)) << 20 | ((iv & 0x7FFFF) << 1)
                | (ns ? 1 : 0)) + 1;
        // Multiplies by the 64-bit golden-ratio constant and keeps the top 12 bits, giving a slot
        // in 0..4095 with nearby keys spread apart.
        int slot = (int) ((key * 0x9E3779B97F4A7C15L) >>> 52);
        long e = SEGMENTS.get(slot);
        // The stored key sits above the result bit; a match returns the cached answer without
        // recomputing it.
        if (e >>> 1 == key) {
            return (e & 1) == 1;
        }
        // A miss, whether from an empty slot or from another key, computes the answer and stores
        // it.
        boolean v = compute(ns, at, along, cross, iv);
        SEGMENTS.set(slot, (key << 1) | (v ? 1 : 0));
        return v;
    }

    /**
     * Decides whether one street segment is built from the district at the segment's middle and a
     * hash of the line and interval.
     */
    private static boolean compute(boolean ns, int at, int along,
            int[] cross, int iv) {
        // Before the first or after the last crossing line there is no bound on one side, so a
        // point 200 blocks from along stands in for it when the midpoint is found.
        int a = iv > 0 ? cross[iv - 1] : along - 200;
        int b = iv < cross.length ? cross[iv] : along + 200;
        int mid = (a + b) / 2;
        // For a north-south street, at is x and mid is z; for an east-west street, the two roles
        // swap.
        int d = ns ? drop(at, mid) : drop(mid, at);
        // The segment is built when the hash remainder is at or above the drop value; for example
        // with a drop of 30, remainders 30..99 build it. The two directions use different seeds,
        // so crossing streets are kept or dropped independently.
        return Math.floorMod(KaifengLots.hash(at, iv, ns ? 0x32B : 0x3D1),
                100) >= d;
    }

    /** A street counts as present if its segment here or five blocks either way is built. */
    private static boolean present(boolean ns, int at, int along) {
        // Near a crossing line, along minus or plus 5 falls in the neighbouring interval, so a
        // built segment reaches 5 blocks past the junction and a street that stops at a crossing
        // still covers it.
        var h = 5;
        return segment(ns, at, along) || segment(ns, at, along - h)
                || segment(ns, at, along + h);
    }

    /** Distance to the nearest street passing this lot, or -1. */
    public static int streetX(int lx, int lz) {
        // Uses the nearest north-south line whether or not a street is built on it.
        int at = nearest(LINES_X, lx);
        int off = Math.abs(lx - at);
        // A street band is 9 wide (line plus or minus 4); a lot 10 blocks from the line at 240,
        // such as x 250, gets -1.
        return off <= 4 && present(true, at, lz) ? off : -1;
    }

    /**
     * Same as streetX for east-west streets: distance 0..4 from the nearest z line when the
     * segment across this x is present, otherwise -1.
     */
    public static int streetZ(int lx, int lz) {
        int at = nearest(LINES_Z, lz);
        int off = Math.abs(lz - at);
        return off <= 4 && present(false, at, lx) ? off : -1;
    }

    /**
     * Nearest north-south line position, ignoring whether any street segment is built there.
     */
    public static int lineX(int lx) {
        return nearest(LINES_X, lx);
    }

    /**
     * Nearest east-west line position, ignoring whether any street segment is built there.
     */
    public static int lineZ(int lz) {
        return nearest(LINES_Z, lz);
    }

    /** The centre of the town square covering this lot, or null. */
    public static int[] squareAt(int lx, int lz) {
        // The candidate centre is the nearest grid crossing, and every later test uses only that
        // centre, so all lots of one 27 by 27 square get the same answer.
        int cx = nearest(LINES_X, lx);
        int cz = nearest(LINES_Z, lz);
        // The lot must be within SQUARE of the crossing on both axes.
        if (Math.abs(lx - cx) > SQUARE || Math.abs(lz - cz) > SQUARE) {
            return null;
        }
        // Only crossings whose hash remainder is below 13 (SQUARE is reused as the percentage)
        // host a square.
        if (Math.floorMod(KaifengLots.hash(cx, cz, 0x38B), 100) >= SQUARE) {
            return null;
        }
        // Requires pastInner to hold and KaifengOuter.outward to be at most -44 at the centre.
        if (!KaifengOuter.pastInner(cx, cz)
                || KaifengOuter.outward(cx, cz) > -44) {
            return null;
        }
        // A KaifengLayout.outward value of 166 or less also rules the crossing out.
        if (KaifengLayout.outward(cx, cz) <= 166) {
            return null;
        }
        // Both streets through the crossing must be present, so a square never sits on a dead grid
        // point.
        if (!present(true, cx, cz) || !present(false, cz, cx)) {
            return null;
        }
        if (KaifengOuter.site(cx, cz, 0x13) != null
                || KaifengOuter.hill(cx, cz) > 0) {
            return null;
        }
        // Water is sampled at the centre and at the four corners of the square only.
        if (KaifengLayout.waterDepth(cx, cz) > 0
                || KaifengLayout.waterDepth(cx + SQUARE, cz + SQUARE) > 0
                || KaifengLayout.waterDepth(cx - SQUARE, cz - SQUARE) > 0
                || KaifengLayout.waterDepth(cx + SQUARE, cz - SQUARE) > 0
                || KaifengLayout.waterDepth(cx - SQUARE, cz + SQUARE) > 0) {
            return null;
        }
        // The square's edge must stay at least 4 blocks beyond each avenue's half-width; a.ns()
        // picks which coordinate is compared with the avenue line.
        for (var a : KaifengOuter.AVENUES) {
            if (Math.abs((a.ns() ? cx : cz) - a.at())
                    < SQUARE + a.half() + 4) {
                return null;
            }
        }
        return new int[] { cx, cz };
    }

    /**
     * Named district rectangles; the noise in region() keeps borders from
     * being straight lines.
     */
    private record Region(String name, int x0, int z0, int x1, int z1) {}

    /**
     * Rectangles in layout coordinates, checked in array order; the first one holding the warped
     * point names it.
     */
    private static final Region[] REGIONS = {
        new Region("Jinming Ward", -1180, 280, -430, 1250),
        new Region("Kiln Lanes", -1180, 1720, -440, 2440),
        new Region("Mud Lanes", 1720, 2080, 2420, 2980),
        new Region("Wall Lanes", -1180, -880, -620, -330),
        new Region("Sangjia Wazi", 660, 2080, 1320, 2440),
        new Region("Xiangguo Ward", 1390, 900, 1720, 1520),
        new Region("Pan Tower Ward", 260, -620, 1000, -150),
    };

    /** Name of the district covering this lot, or null in open country. */
    public static String region(int lx, int lz) {
        // Shifts the point by 90 times a noise value centred on zero, sampled at 1/160 scale so
        // the shift changes slowly across a few hundred blocks; the two seeds shift x and z
        // separately.
        double wx = lx + 90
                * (2 * KaifengWater.noise(lx / 160.0, lz / 160.0, 0x1F5) - 1);
        double wz = lz + 90
                * (2 * KaifengWater.noise(lx / 160.0, lz / 160.0, 0x1F6) - 1);
        for (var r : REGIONS) {
            if (wx >= r.x0 && wx <= r.x1 && wz >= r.z0 && wz <= r.z1) {
                return r.name;
            }
        }
        return null;
    }

    /** Whether a 2x2-cell block anchors a courtyard estate in the Jinming Ward. */
    public static boolean estate(int mgx, int mgz) {
        // mgx and mgz index 2 by 2 blocks of lots, so the centre is one LOT in from the block
        // corner; mgx 3 gives cx 96.
        int cx = mgx * LOT + LOT;
        int cz = mgz * LOT + LOT;
        // Estates exist only past the inner city boundary.
        if (!KaifengOuter.pastInner(cx, cz)) {
            return false;
        }
        // Reads the district from KaifengOuter.district rather than region(), and keeps blocks
        // whose hash remainder is below 65.
        return "Jinming Ward".equals(KaifengOuter.district(cx, cz))
                && Math.floorMod(KaifengLots.hash(mgx, mgz, 0x1B1), 100) < 65;
    }

    /**
     * Precinct rectangles in layout coordinates; XIANGGUO spans x 1420..1660 and z 960..1490.
     */
    public static final KaifengOuter.Site XIANGGUO =
            new KaifengOuter.Site("xiangguo", 1420, 960, 1660, 1490, 5);
    public static final KaifengOuter.Site KAIBAO =
            new KaifengOuter.Site("kaibao", -320, -780, -120, -540, 5);
    public static final KaifengOuter.Site SHANGQING =
            new KaifengOuter.Site("shangqing", 1000, -780, 1200, -560, 5);
    public static final KaifengOuter.Site WAZI =
            new KaifengOuter.Site("wazi", 760, 2150, 1010, 2400, 3);
    public static final KaifengOuter.Site DONGJIAO =
            new KaifengOuter.Site("dongjiao", 1500, 100, 1660, 260, 0);
    /**
     * All five precincts, for callers that need to scan them.
     */
    public static final KaifengOuter.Site[] SITES =
            { XIANGGUO, KAIBAO, SHANGQING, WAZI, DONGJIAO };

    /**
     * Xiangguo's centre line, the midpoint of 1420 and 1660; its temple, gates and market are laid
     * out around this x.
     */
    static final int XG_AXIS = 1540;
    /**
     * The middle gate is centred at z 1242 and spans 1236..1248 in halls(), so the market starting
     * at 1256 lies just south of it.
     */
    static final int XG_MARKET_Z0 = 1256, XG_MIDDLE_Z = 1242;

    /**
     * w is the plot's size along x and d its size along z, as the overlap tests in waziFill read
     * them; the template name gets the mod's city prefix.
     */
    private static KaifengLots.Plot p(String t, int x0, int z0, int w, int d,
            net.minecraft.core.Direction door) {
        return new KaifengLots.Plot("murimcraft:city/" + t, x0, z0, w, d, door);
    }

    /** Hand-placed plots of the temple precincts, the Wazi and the markets. */
    public static final java.util.List<KaifengLots.Plot> PLOTS = plots();

    /**
     * Assembles every hand-placed plot in one list; waziFill must run after all Wazi plots are
     * added, because it reads them from the same list to build its conflict set.
     */
    private static java.util.List<KaifengLots.Plot> plots() {
        java.util.List<KaifengLots.Plot> out = new java.util.ArrayList<>();
        // Stall rows in the Xiangguo market, leaving the axis clear.
        for (int x = XIANGGUO.x0() + 14; x + 4 < XIANGGUO.x1() - 8; x += 13) {
            // Rows whose centre is within 16 of the axis, x 1525, 1538 and 1551, are left out to
            // keep the market axis open.
            if (Math.abs(x + 2 - XG_AXIS) < 16) {
                continue; // stall strip takes the axis
            }
            // x / 13 rises by one each step, so doors alternate east and west from one row to the
            // next; 1434 / 13 is 110 (east), 1447 / 13 is 111 (west).
            var door = Math.floorMod(x / 13, 2) == 0
                    ? net.minecraft.core.Direction.EAST
                    : net.minecraft.core.Direction.WEST;
            // Rows repeat every 24 blocks from z 1264, giving nine rows that end at least 14
            // blocks short of the south side.
            for (int z = 1264; z + 18 < XIANGGUO.z1() - 14; z += 24) {
                out.add(p("market/stall_row_4x18", x, z, 4, 18, door));
            }
        }
        // Xiangguo precinct
        out.add(p("temple/pagoda_11x11", 1470, 1150, 11, 11,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("temple/pagoda_11x11", 1599, 1150, 11, 11,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("core/bell_tower_13x13", 1448, 1196, 13, 13,
                net.minecraft.core.Direction.SOUTH));
        // Drum tower opposite the bell tower.
        out.add(p("core/drum_tower_15x15", 1617, 1195, 15, 15,
                net.minecraft.core.Direction.SOUTH));
        // x0 1525 with width 31 puts the hall's centre column at 1540, exactly on XG_AXIS.
        out.add(p("temple/buddhist_temple_31x47", 1525, 975, 31, 47,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("temple/monks_quarters_17x13", 1436, 990, 17, 13,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("temple/monks_quarters_17x13", 1606, 990, 17, 13,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("academy/library_15x21", 1440, 1040, 15, 21,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("market/teahouse_13x15", 1610, 1040, 13, 15,
                net.minecraft.core.Direction.SOUTH));
        // Kaibao sector
        out.add(p("temple/buddhist_temple_25x41", -233, -772, 25, 41,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("temple/pagoda_11x11", -226, -712, 11, 11,
                net.minecraft.core.Direction.SOUTH));
        // Two small pagodas flanking the temple.
        out.add(p("temple/pagoda_9x9", -280, -700, 9, 9,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("temple/pagoda_9x9", -169, -700, 9, 9,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("temple/monks_quarters_17x13", -300, -690, 17, 13,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("temple/monks_quarters_17x13", -157, -690, 17, 13,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("temple/cemetery_17x29", -310, -770, 17, 29,
                net.minecraft.core.Direction.SOUTH));
        // Shangqing sector
        out.add(p("temple/taoist_shrine_15x19", 1012, -700, 15, 19,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("temple/taoist_shrine_15x19", 1173, -700, 15, 19,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("middle/ancestral_hall_15x19", 1012, -770, 15, 19,
                net.minecraft.core.Direction.SOUTH));

        // Sangjia Wazi entertainment quarter
        out.add(p("entertainment/opera_theatre_25x31", 768, 2158, 25, 31,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("entertainment/opera_theatre_25x31", 976, 2158, 25, 31,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("entertainment/village_stage_21x25", 768, 2300, 21, 25,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("entertainment/village_stage_21x25", 980, 2300, 21, 25,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("market/teahouse_15x19", 800, 2210, 15, 19,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("entertainment/wine_house_11x15", 950, 2214, 11, 15,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("entertainment/music_house_13x17", 850, 2158, 13, 17,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("market/restaurant_17x21", 902, 2158, 17, 21,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("entertainment/gambling_hall_15x17", 768, 2240, 15, 17,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("entertainment/bathhouse_13x17", 984, 2244, 13, 17,
                net.minecraft.core.Direction.SOUTH));
        // A grid of single stalls, doors facing east.
        for (int x = 836; x <= 920; x += 21) {
            for (int z = 2250; z <= 2350; z += 34) {
                out.add(p("market/stall_4x6", x, z, 4, 6,
                        net.minecraft.core.Direction.EAST));
            }
        }
        // These stages face south, so waziFill reserves 12 blocks in front of them.
        out.add(p("entertainment/village_stage_21x25", 835, 2196, 21, 25,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("entertainment/village_stage_21x25", 915, 2196, 21, 25,
                net.minecraft.core.Direction.SOUTH));
        // Row along the far wall, doors facing north.
        out.add(p("market/teahouse_13x15", 800, 2372, 13, 15,
                net.minecraft.core.Direction.NORTH));
        out.add(p("entertainment/wine_house_11x15", 818, 2372, 11, 15,
                net.minecraft.core.Direction.NORTH));
        out.add(p("market/noodle_bar_9x9", 834, 2378, 9, 9,
                net.minecraft.core.Direction.NORTH));
        out.add(p("market/noodle_bar_9x9", 928, 2378, 9, 9,
                net.minecraft.core.Direction.NORTH));
        out.add(p("market/teahouse_13x15", 942, 2372, 13, 15,
                net.minecraft.core.Direction.NORTH));
        out.add(p("entertainment/wine_house_11x15", 960, 2372, 11, 15,
                net.minecraft.core.Direction.NORTH));
        out.add(p("entertainment/music_house_15x19", 980, 2340, 15, 19,
                net.minecraft.core.Direction.SOUTH));
        out.add(p("entertainment/wine_garden_17x13", 768, 2340, 17, 13,
                net.minecraft.core.Direction.SOUTH));

        // Fills the rest of the Wazi around everything placed above; plots added after this call
        // are not in its conflict set.
        waziFill(out);

        // Dongjiao market: stall rows around a central notice kiosk.
        for (int x = DONGJIAO.x0() + 6; x + 4 <= DONGJIAO.x1() - 6; x += 12) {
            // Rows whose centre is within 14 of x 1580 are skipped, namely x 1566, 1578 and 1590,
            // leaving room for the kiosk.
            if (Math.abs(x + 2 - (DONGJIAO.x0() + DONGJIAO.x1()) / 2) < 14) {
                continue; // clear band around the notice plaza
            }
            // Rows at z 108, 134, 160, 186 and 212, each 18 long and kept 8 blocks inside the
            // north and south sides.
            for (int z = DONGJIAO.z0() + 8;
                    z + 18 <= DONGJIAO.z1() - 8; z += 26) {
                out.add(p("market/stall_row_4x18", x, z, 4, 18,
                        Math.floorMod(x / 12, 2) == 0
                                ? net.minecraft.core.Direction.EAST
                                : net.minecraft.core.Direction.WEST));
            }
        }
        // Subtracting 1 centres the 3 by 3 kiosk on the site midpoint (1580, 180).
        out.add(p("core/notice_kiosk_3x3",
                (DONGJIAO.x0() + DONGJIAO.x1()) / 2 - 1,
                (DONGJIAO.z0() + DONGJIAO.z1()) / 2 - 1, 3, 3,
                net.minecraft.core.Direction.SOUTH));
        // Single stalls on both sides of the Xiangguo market axis.
        for (int z = XG_MARKET_Z0 + 14; z + 6 < XIANGGUO.z1() - 20;
                z += 28) {
            out.add(p("market/stall_4x6", 1528, z, 4, 6,
                    net.minecraft.core.Direction.EAST));
            out.add(p("market/stall_4x6", 1549, z + 14, 4, 6,
                    net.minecraft.core.Direction.WEST));
        }
        // Stall rows on both sides of the Pan Tower street.
        for (int x = 284; x + 18 <= 976; x += 22) {
            // Placed 12 along x and 4 along z; z -347..-344 lies north of the street (PAN_Z -336,
            // half-width 6), and its south-facing door points at the street.
            out.add(p("market/stall_row_4x12", x, -347, 12, 4,
                    net.minecraft.core.Direction.SOUTH));
            // z -329..-326 lies south of the street, so this door faces north toward it; both rows
            // stand on the panWalk strip.
            out.add(p("market/stall_row_4x12", x + 6, -329, 12, 4,
                    net.minecraft.core.Direction.NORTH));
        }
        // The returned list is unmodifiable.
        return java.util.List.copyOf(out);
    }

    // Central north-south lane and the east-west cross lane of the Wazi.
    static final int WAZI_AXIS = (WAZI.x0() + WAZI.x1()) / 2;
    /**
     * z of the Wazi's east-west cross lane; waziFill keeps a 7-wide band around it free and turns
     * shop doors toward it.
     */
    static final int WAZI_CROSS = 2270;
    /**
     * Pan Tower street centre in z; the paved street spans PAN_Z plus or minus PAN_HALF, and the
     * walkways lie beyond that out to 12.
     */
    public static final int PAN_Z = -336;
    public static final int PAN_X0 = 280;
    public static final int PAN_X1 = 980;
    public static final int PAN_HALF = 6;

    /**
     * Fills the rest of the Wazi with hash-chosen shops and stalls that keep
     * clear of the placed plots, the stage fronts and the two lanes.
     */
    private static void waziFill(java.util.List<KaifengLots.Plot> out) {
        // The fill area keeps 2 blocks clear inside the wall band on every side.
        int ix0 = WAZI.x0() + WAZI.wall() + 2, iz0 = WAZI.z0() + WAZI.wall() + 2;
        int ix1 = WAZI.x1() - WAZI.wall() - 2, iz1 = WAZI.z1() - WAZI.wall() - 2;
        // Conflict set: every placed plot with its front, the central lane
        // and the cross lane.
        java.util.List<int[]> taken = new java.util.ArrayList<>();
        for (var q : out) {
            // Only plots whose corner lies in the Wazi join the conflict set; the Xiangguo stalls
            // added earlier are ignored.
            if (!WAZI.contains(q.x0(), q.z0(), 0)) {
                continue;
            }
            // Stages and theatres reserve 12 blocks beyond their door side for an audience; other
            // plots reserve only their footprint.
            boolean stage = q.template().contains("stage")
                    || q.template().contains("theatre");
            int front = stage ? 12 : 0;
            // A north door extends the reserved area toward lower z, a south door toward higher z.
            int fz0 = q.door() == net.minecraft.core.Direction.NORTH
                    ? q.z0() - front : q.z0();
            int fz1 = q.door() == net.minecraft.core.Direction.SOUTH
                    ? q.z0() + q.d() - 1 + front : q.z0() + q.d() - 1;
            taken.add(new int[] { q.x0(), fz0, q.x0() + q.w() - 1, fz1 });
        }
        // The central lane band is 13 wide and runs the full depth of the site.
        taken.add(new int[] { WAZI_AXIS - 6, WAZI.z0(), WAZI_AXIS + 6,
                WAZI.z1() });
        // The cross lane band is 7 deep and runs the full width of the site.
        taken.add(new int[] { WAZI.x0(), WAZI_CROSS - 3, WAZI.x1(),
                WAZI_CROSS + 3 });
        // Candidate kinds; the noodle bar appears twice, so it is tried first twice as often.
        // Entries of kinds and size share an index and must be edited together.
        String[] kinds = { "market/teahouse_11x13", "market/noodle_bar_9x9",
                "market/shop_9x11", "market/stall_row_4x12",
                "entertainment/wine_house_11x15", "market/shop_7x9",
                "market/stall_4x6", "market/noodle_bar_9x9",
                "market/shop_7x9_two", "market/lantern_workshop_11x13" };
        // Each entry is {width along x, depth along z} for the kind at the same index.
        int[][] size = { {11,13},{9,9},{9,11},{12,4},{11,15},{7,9},{4,6},
                {9,9},{7,9},{11,13} };
        // Scans the interior on a 2-block grid, row by row from the north-west corner.
        for (int z = iz0; z <= iz1; z += 2) {
            for (int x = ix0; x <= ix1; x += 2) {
                // The hash picks the first kind to try at this point; the loop then rotates
                // through all ten kinds until one fits.
                int h = KaifengLots.hash(x, z, 3301);
                for (int t = 0; t < kinds.length; t++) {
                    int k = Math.floorMod(h + t, kinds.length);
                    int w = size[k][0], d = size[k][1];
                    // A candidate must stay inside the interior, and its footprint grown by 3 on
                    // every side must not touch any reserved area, which keeps at least 3 blocks
                    // between plots.
                    if (x + w - 1 > ix1 || z + d - 1 > iz1
                            || hits(taken, x - 3, z - 3,
                                        x + w + 2, z + d + 2)) {
                        continue;
                    }
                    boolean stall = kinds[k].endsWith("stall_4x6");
                    // Single stalls face the central lane, east when west of it and west when east
                    // of it; other kinds face the cross lane, south when north of it and north
                    // when south of it.
                    var door = stall ? (x + w / 2 < WAZI_AXIS
                                        ? net.minecraft.core.Direction.EAST
                                        : net.minecraft.core.Direction.WEST)
                            : (z + d / 2 < WAZI_CROSS
                               ? net.minecraft.core.Direction.SOUTH
                               : net.minecraft.core.Direction.NORTH);
                    out.add(p(kinds[k], x, z, w, d, door));
                    // The new plot joins the conflict set, so later candidates keep clear of it
                    // too.
                    taken.add(new int[] { x, z, x + w - 1, z + d - 1 });
                    // Together with the loop's own +2, the next candidate starts w + 4 past x; a
                    // 7-wide shop at x 800 moves the scan to 811.
                    x += w + 2; // skip past the placed plot
                    break;
                }
            }
        }
    }

    /**
     * Inclusive rectangle overlap: arrays hold {x0, z0, x1, z1}, and sharing a single edge cell
     * counts as a hit.
     */
    private static boolean hits(java.util.List<int[]> taken, int x0, int z0,
            int x1, int z1) {
        for (int[] b : taken) {
            if (b[0] <= x1 && b[2] >= x0 && b[1] <= z1 && b[3] >= z0) {
                return true;
            }
        }
        return false;
    }

    /** Whether a cell lies on the walkway strip either side of the Pan Tower street. */
    public static boolean panWalk(int lx, int lz) {
        // Offsets 0..6 are the street itself, so the walkway is offsets 7..12 on either side,
        // within x 280..980.
        int off = Math.abs(lz - PAN_Z);
        return lx >= PAN_X0 && lx <= PAN_X1 && off > PAN_HALF && off <= 12;
    }

    /** Halls, gates, galleries and steles of the temple precincts. */
    public static final java.util.List<KaifengOuter.Hall> HALLS = halls();

    /**
     * Wraps the arguments, in the same order, into a KaifengHall.Spec with true as its last
     * argument, and builds a KaifengOuter.Hall with 0 as its second argument.
     */
    private static KaifengOuter.Hall h(String id, int x0, int z0, int x1,
            int z1, int plat, int inset, int stages, int colH, int upper,
            int skirt, String glaze, int bay) {
        return new KaifengOuter.Hall(new KaifengHall.Spec(id, x0, z0, x1, z1,
                plat, inset, stages, colH, upper, skirt, glaze, bay,
                true), 0);
    }

    /**
     * Collects the precinct halls in one list; coordinates are in layout space, mostly given as
     * offsets from each precinct's axis.
     */
    private static java.util.List<KaifengOuter.Hall> halls() {
        java.util.List<KaifengOuter.Hall> out = new java.util.ArrayList<>();
        final int a = XG_AXIS;
        // The gate spans z1 - 6 to z1 + 4, so it straddles Xiangguo's south edge at 1490; it
        // covers x 1522..1558.
        out.add(h("xiangguo_gate",
                a - 18, XIANGGUO.z1() - 6, a + 18, XIANGGUO.z1() + 4, 1, 2, 2, 6, 3,
                1, "grey", 4));
        // Centred on XG_MIDDLE_Z, this gate divides the front court (down to 1232) from the market
        // (from 1256).
        out.add(h("xiangguo_middle_gate",
                a - 16, XG_MIDDLE_Z - 6, a + 16, XG_MIDDLE_Z + 6, 1, 2, 1, 6,
                0, 0, "grey", 4));
        // The main hall spans x 1506..1574, 34 either side of the axis, and z 1074..1128.
        out.add(h("xiangguo_hall",
                a - 34, 1074, a + 34, 1128, 3, 5, 2, 7, 4, 2, "yellow", 5));
        out.add(h("xiangguo_west_hall", 1440, 1078, 1468, 1130, 2, 3, 1, 6, 0,
                0, "grey", 4));
        out.add(h("xiangguo_east_hall", 1612, 1078, 1640, 1130, 2, 3, 1, 6, 0,
                0, "grey", 4));
        // Sits north of the main hall, at z 1036..1062 against the main hall's 1074.
        out.add(h("xiangguo_sutra",
                a - 22, 1036, a + 22, 1062, 2, 4, 2, 6, 3, 1, "yellow",
                4));
        out.add(h("kaibao_gate",
                -232, KAIBAO.z1() - 6, -208, KAIBAO.z1() + 4, 1, 2, 1, 5, 0,
                0, "grey", 3));
        // Kaibao's main hall spans 38 either side of x -220 and z -640..-604.
        out.add(h("kaibao_hall",
                -258, -640, -182, -604, 2, 4, 2, 6, 3, 1, "grey", 4));
        // Flanking galleries and a stele pair for each temple precinct.
        for (KaifengOuter.Site s : new KaifengOuter.Site[] { XIANGGUO,
                KAIBAO, SHANGQING }) {
            // Each precinct's axis, using the same values that site() uses for the walk.
            int ax = (s == XIANGGUO) ? XG_AXIS
                    : (s == KAIBAO) ? -220 : (s.x0() + s.x1()) / 2;
            // Galleries start 120 in from the north side and stop 16 short of the south side; for
            // Kaibao that is z -660..-556.
            int z0 = s == XIANGGUO ? XG_MARKET_Z0 : s.z0() + 120;
            int z1 = s == XIANGGUO ? XG_MIDDLE_Z : s.z1() - 16;
            // Xiangguo's galleries run along its middle court.
            if (s == XIANGGUO) { z0 = 1140; z1 = 1230; }
            String g = s == SHANGQING ? "celadon" : "grey";
            // Each gallery is a 9-wide strip starting one block inside the wall band.
            out.add(h(s.id() + "_gallery_w",
                    s.x0() + s.wall() + 1, z0, s.x0() + s.wall() + 9, z1, 1, 1,
                    1, 4, 0, 0, g, 4));
            out.add(h(s.id() + "_gallery_e",
                    s.x1() - s.wall() - 9, z0, s.x1() - s.wall() - 1, z1, 1, 1,
                    1, 4, 0, 0, g, 4));
            // Stele rows sit at z 1205 for Xiangguo, -580 for Kaibao and -600 for Shangqing.
            int sz = s == XIANGGUO ? 1205 : s == KAIBAO ? -580 : -600;
            // The stele pair sits 16..26 blocks from the axis on each side and 11 deep around sz.
            out.add(h(s.id() + "_stele_w",
                    ax - 26, sz - 5, ax - 16, sz + 5, 1, 2, 2, 4, 3, 1, g, 3));
            out.add(h(s.id() + "_stele_e",
                    ax + 16, sz - 5, ax + 26, sz + 5, 1, 2, 2, 4, 3, 1, g, 3));
        }
        // Shangqing's gate, main hall and rear hall on its centre axis.
        final int sx = (SHANGQING.x0() + SHANGQING.x1()) / 2;
        // Like the other gates, this one straddles the south edge, spanning z -566..-556 and x
        // 1088..1112.
        out.add(h("shangqing_gate",
                sx - 12, SHANGQING.z1() - 6, sx + 12, SHANGQING.z1() + 4, 1, 2, 1, 5, 0,
                0, "grey", 3));
        out.add(h("shangqing_hall",
                sx - 38, -690, sx + 38, -646, 3, 5, 2, 7, 4, 2, "celadon", 5));
        out.add(h("shangqing_rear",
                sx - 30, -768, sx + 30, -732, 2, 4, 1, 6, 0, 0, "celadon", 4));
        // The returned list is unmodifiable.
        return java.util.List.copyOf(out);
    }

    /**
     * Shared block states. Being a nested class, it is initialised on its first use rather than
     * when KaifengQuarters loads, so the ArchBlocks lookups run only once painting starts.
     */
    private static final class B {
        static final net.minecraft.world.level.block.state.BlockState AIR =
                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState COURT =
                com.syrobex.murimcraft.architecture.ArchBlocks.COURTYARD_BRICK.get().defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState PAVE =
                com.syrobex.murimcraft.architecture.ArchBlocks.BLUESTONE_PAVING.get().defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState SMOOTH =
                net.minecraft.world.level.block.Blocks.SMOOTH_STONE.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState GRASS =
                net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState DIRT =
                net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState WATER =
                net.minecraft.world.level.block.Blocks.WATER.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState WELL =
                net.minecraft.world.level.block.Blocks.STONE_BRICK_WALL.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState PILLAR =
                com.syrobex.murimcraft.architecture.ArchBlocks.RED_LACQUER_PILLAR.get().defaultBlockState();
        /**
         * The lantern is set to hang, since cailou places it under the cloth row.
         */
        static final net.minecraft.world.level.block.state.BlockState LANTERN =
                com.syrobex.murimcraft.architecture.ArchBlocks.RED_PAPER_LANTERN.get()
                        .defaultBlockState().setValue(
                        net.minecraft.world.level.block.LanternBlock.HANGING, true);
    }

    /** Clear the air above the floor and make sure the block below it is solid. */
    private static void clear(net.minecraft.world.level.WorldGenLevel le,
            net.minecraft.core.BlockPos.MutableBlockPos m, int x, int z,
            int floor) {
        // Opens 24 blocks above the floor, writing only where a block is present, to avoid
        // redundant writes.
        for (int y = floor + 1; y <= floor + 24; y++) {
            if (!le.getBlockState(m.set(x, y, z)).isAir()) {
                le.setBlock(m, B.AIR, ICP_FLAGS);
            }
        }
        // A non-solid block under the floor is replaced with dirt so the floor block has support.
        // The mutable position is left changed, so callers set it again before each write.
        if (!le.getBlockState(m.set(x, floor - 1, z)).isSolid()) {
            le.setBlock(m, B.DIRT, ICP_FLAGS);
        }
    }

    /**
     * Cheap position hash in 0..99 for surface variety; floorMod keeps it non-negative at negative
     * coordinates. For (1, 2): 73 + 302 + 3 * 7 = 396, which gives 96.
     */
    private static int mix(int lx, int lz) {
        return Math.floorMod(lx * 73 + lz * 151 + (lx ^ lz) * 7, 100);
    }

    /** Block update flags used for every placement here. */
    private static final int ICP_FLAGS = 2;
    /**
     * Paints one column of a precinct, with lx and lz in layout coordinates and x and z in the
     * world. Gate openings and the tree band return early; other columns get a surface, then any
     * court, Wazi, censer, pine or well feature that covers them.
     */
    public static void site(net.minecraft.world.level.WorldGenLevel le,
            net.minecraft.core.BlockPos.MutableBlockPos m, int x, int z,
            int floor, int lx, int lz, KaifengOuter.Site s) {
        clear(le, m, x, z, floor);
        int m_ = mix(lx, lz);
        // Distance to the nearest site edge; 0 on the boundary itself.
        int ring = Math.min(Math.min(lx - s.x0(), s.x1() - lx),
                Math.min(lz - s.z0(), s.z1() - lz));
        int cx = (s.x0() + s.x1()) / 2;
        boolean temple = s == XIANGGUO || s == KAIBAO || s == SHANGQING;
        // Wazi gate openings: paving under a decorated arch.
        if (s == WAZI && gap(lx, lz)) {
            le.setBlock(m.set(x, floor, z), B.PAVE, ICP_FLAGS);
            // In the openings the arch's offset is taken from the Wazi midpoint, and it faces
            // south at the high-z edge and north at the low-z edge.
            cailou(le, m, x, z, floor, lx - cx, true,
                    lz >= s.z1() - s.wall() ? net.minecraft.core.Direction.SOUTH
                            : net.minecraft.core.Direction.NORTH, ring);
            return;
        }
        // Temple precincts walk their own axis, not the site midline.
        int axis = (s == XIANGGUO) ? XG_AXIS
                : (s == KAIBAO) ? -220 : cx;
        // The axis walk is 7 wide; it is excluded from the tree band below, so the path passes
        // through the band unbroken.
        boolean walk = Math.abs(lx - axis) <= 3;
        // A band of grass and pines just inside the temple walls.
        if (temple && !walk && ring >= s.wall()
                && ring < s.wall() + 7) {
            le.setBlock(m.set(x, floor, z), B.GRASS, ICP_FLAGS);
            KaifengTrees.column(le, m, x, z, floor, lx, lz,
                    KaifengTrees.Kind.PINE, 75,
                    (a, b) -> {
                        // The predicate accepts a candidate (a, b) only inside this same site, at
                        // ring wall+2..wall+4, with no plot within 3 blocks and no hall at the
                        // spot or 4 blocks away diagonally.
                        var t = KaifengOuter.site(a, b, 0);
                        if (t != s) return false;
                        int r = Math.min(Math.min(a - t.x0(), t.x1() - a),
                                Math.min(b - t.z0(), t.z1() - b));
                        return r >= t.wall() + 2 && r <= t.wall() + 4
                                && KaifengLots.plots(a - 3, b - 3,
                                        a + 3, b + 3).isEmpty()
                                && KaifengOuter.hallAt(a, b) == null
                                && KaifengOuter.hallAt(a + 4, b + 4) == null
                                && KaifengOuter.hallAt(a - 4, b - 4) == null;
                    });
            return;
        }
        // The walk gets smooth stone at its outer edges (|dx| = 3) and paving inside. Other ground
        // splits by mix: 0..69 brick, 70..91 paving, 92..99 mossy brick.
        net.minecraft.world.level.block.state.BlockState top = walk
                ? (Math.abs(lx - axis) == 3 ? B.SMOOTH : B.PAVE)
                : m_ < 70 ? B.COURT : m_ < 92 ? B.PAVE
                        : net.minecraft.world.level.block.Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        // The Wazi's open ground mixes paving, brick and packed mud.
        if (s == WAZI && !walk) {
            // Wazi ground splits 0..54 paving, 55..84 brick and 85..99 packed mud.
            top = m_ < 55 ? B.PAVE
                    : m_ < 85 ? B.COURT
                            : net.minecraft.world.level.block.Blocks.PACKED_MUD.defaultBlockState();
        }
        // Temples pave and furnish their front court.
        int[] court = temple ? frontCourt(s) : null;
        // Only frontCourt's z range counts, and the walk keeps its own paving there too.
        boolean inCourt = court != null && lz >= court[0] && lz <= court[1]
                && !walk;
        if (inCourt) {
            top = courtPave(lx - axis, lz - court[0], m_);
        }
        // The surface is written before furniture so that planter beds and wells can overwrite it.
        le.setBlock(m.set(x, floor, z), top, ICP_FLAGS);
        if (inCourt) {
            courtFurniture(le, m, x, z, floor, lx, lz, axis, court, s);
        }
        if (s == WAZI && !walk && !gap(lx, lz)) {
            waziFurniture(le, m, x, z, floor, lx, lz);
        }
        if (temple) {
            // Each censer call draws only the columns within 1 of its centre, which lies on the
            // axis at censerZ.
            censer(le, m, x, z, floor, lx - axis, lz - censerZ(s));
            if (court != null) {
                // A second censer near the front of the court.
                censer(le, m, x, z, floor, lx - axis, lz - (court[0] + 7));
            }
            // Pines flanking the axis; at Xiangguo only up to the middle gate.
            int off = Math.abs(lx - axis);
            // Pines stand 9..13 from the axis. At Xiangguo they stop at z 1234, just north of the
            // middle gate at 1236.
            if ((!walk && off >= 9 && off <= 13 && s != XIANGGUO)
                    || (s == XIANGGUO && !walk && off >= 9 && off <= 13
                            && lz < 1234)) {
                KaifengTrees.column(le, m, x, z, floor, lx, lz,
                        KaifengTrees.Kind.PINE, 85,
                        (a, b) -> {
                            int o = Math.abs(a - axis);
                            // The predicate accepts a candidate only at offset 11 from the axis,
                            // inside this site, with no hall at the spot or 4 blocks along z and
                            // no plot within 3.
                            return o == 11 && KaifengOuter.site(a, b, 0) == s
                            && KaifengOuter.hallAt(a, b) == null
                            && KaifengOuter.hallAt(a, b + 4) == null
                            && KaifengOuter.hallAt(a, b - 4) == null
                            && KaifengLots.plots(a - 3, b - 3, a + 3, b + 3).isEmpty();
                        });
            }
        }
        if ((s == DONGJIAO || s == XIANGGUO)) {
            // A well on the axis.
            int wx = 0, wz = (s == XIANGGUO) ? 1360
                    : (s.z0() + s.z1()) / 2 + 12;
            well(le, m, x, z, floor, lx - (axis + wx), lz - wz);
        }
    }

    /// The z-range of a temple precinct's front court, or null for other sites.
    static int[] frontCourt(KaifengOuter.Site s) {
        // Xiangguo's court runs from north of the galleries' start to just before the middle gate;
        // the others end 12 blocks short of their south side.
        if (s == XIANGGUO) return new int[] { 1134, 1232 };
        if (s == KAIBAO) return new int[] { -598, KAIBAO.z1() - 12 };
        if (s == SHANGQING) return new int[] { -640, SHANGQING.z1() - 12 };
        return null;
    }

    /**
     * Paving of a temple front court: smooth stone beside the axis walk,
     * paving lines on an 8-block grid, brick between.
     * @param dx offset from the axis
     * @param dz distance along the courtyard (from front)
     */
    private static net.minecraft.world.level.block.state.BlockState courtPave(
            int dx, int dz, int m) {
        // The axis walk covers |dx| 0..3 and is never passed here, so the smooth border sits at
        // |dx| 4 and 5.
        int a = Math.abs(dx);
        if (a == 4 || a == 5) return B.SMOOTH;
        // Paving lines fall at |dx| 12, 20 and so on, and wherever dz is a multiple of 8; cells
        // centred at |dx| 8, 16 and so on with dz 4 mod 8 get polished andesite. Other cells are
        // brick, or mossy brick when m is 90 or more.
        return Math.floorMod(a - 4, 8) == 0 || Math.floorMod(dz, 8) == 0
                ? B.PAVE
                : Math.floorMod(a - 4, 8) == 4 && Math.floorMod(dz, 8) == 4
                        ? net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE.defaultBlockState()
                        : m < 90 ? B.COURT : net.minecraft.world.level.block.Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
    }

    /**
     * Whether a feature of radius r at (a, b) stays inside site s, clear of
     * its wall band, its halls and any plot.
     */
    private static boolean roomFor(KaifengOuter.Site s, int a, int b, int r) {
        // A test point that belongs to another site or to none fails at once.
        if (KaifengOuter.site(a, b, 0) != s) return false;
        int ring = Math.min(Math.min(a - s.x0(), s.x1() - a),
                Math.min(b - s.z0(), s.z1() - b));
        // The feature must sit at least 8 + r blocks inside the wall band.
        if (ring < s.wall() + 8 + r) return false;
        // The step r + 1 samples halls at nine points: the corners, edge midpoints and centre of
        // the square one block wider than the feature. For r = 0 that is offsets -1, 0 and 1.
        for (int i = -r - 1; i <= r + 1; i += r + 1) {
            for (int j = -r - 1; j <= r + 1; j += r + 1) {
                if (KaifengOuter.hallAt(a + i, b + j) != null) return false;
            }
        }
        // Plots are checked over the whole padded square, not just at sample points.
        return KaifengLots.plots(a - r - 1, b - r - 1, a + r + 1, b + r + 1).isEmpty();
    }

    /// Offsets from the court axis of the planter rows and the stele rows.
    private static final int[] PLANTER_DX = { 20, 44, 68 };
    private static final int[] STELE_DX = { 32, 56 };

    /** Stone lanterns, cauldrons, planted beds and steles of a temple front court. dz counts from the front. */
    private static void courtFurniture(
            net.minecraft.world.level.WorldGenLevel le,
            net.minecraft.core.BlockPos.MutableBlockPos m, int x, int z,
            int floor, int lx, int lz, int axis, int[] court, KaifengOuter.Site s) {
        // dx is the offset from the axis, dz the depth from the court's front.
        int dx = lx - axis, dz = lz - court[0];
        int a = Math.abs(dx);
        // Features are mirrored, so side picks the half of the court the column is in.
        int side = dx < 0 ? -1 : 1;
        // Stone lanterns beside the axis every 12 blocks.
        if (a == 7 && Math.floorMod(dz, 12) == 4 && dz > 10
                && lz < court[1] - 2 && roomFor(s, lx, lz, 0)) {
            le.setBlock(m.set(x, floor + 1, z),
                    net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE.defaultBlockState(), ICP_FLAGS);
            // Base, wall, lantern and slab cap stack into a 4-high post.
            le.setBlock(m.set(x, floor + 2, z), KaifengHall.wall(B.WELL, false, false), ICP_FLAGS);
            le.setBlock(m.set(x, floor + 3, z),
                    net.minecraft.world.level.block.Blocks.LANTERN.defaultBlockState(), ICP_FLAGS);
            le.setBlock(m.set(x, floor + 4, z), net.minecraft.world.level.block.Blocks.SMOOTH_STONE_SLAB.defaultBlockState(), ICP_FLAGS);
            return;
        }
        // Cauldrons further out, every 24 blocks.
        if (a == 13 && Math.floorMod(dz, 24) == 16 && lz < court[1] - 2
                && roomFor(s, lx, lz, 0)) {
            le.setBlock(m.set(x, floor + 1, z),
                    net.minecraft.world.level.block.Blocks.CAULDRON.defaultBlockState(), ICP_FLAGS);
            return;
        }
        for (int pdx : PLANTER_DX) {
            int cx = axis + side * pdx;
            // Bed centres fall at dz 7, 21, 35 and so on; this picks the centre for the column's
            // 14-block bucket, and the k loop also tries the buckets on either side.
            int cz = court[0] + 7 + 14 * Math.floorDiv(dz - 7 + 7, 14);
            for (int k = -1; k <= 1; k++) {
                int zc = cz + 14 * k;
                int ddx = lx - cx, ddz = lz - zc;
                // A bed is 7 by 7 around its centre; a bed too close to either end of the court,
                // or lacking room with radius 3, is not drawn at all.
                if (Math.abs(ddx) > 3 || Math.abs(ddz) > 3
                        || zc < court[0] + 6 || zc > court[1] - 4
                        || !roomFor(s, cx, zc, 3)) {
                    continue;
                }
                // Chebyshev distance from the bed centre: 0 is the trunk cell, 1 the kerb ring of
                // stone brick at corners and slabs at edges, and 2..3 keep the court paving.
                int r = Math.max(Math.abs(ddx), Math.abs(ddz));
                if (r == 0) {
                    le.setBlock(m.set(x, floor, z), B.GRASS, ICP_FLAGS);
                } else if (r == 1) {
                    le.setBlock(m.set(x, floor, z), B.GRASS, ICP_FLAGS);
                    le.setBlock(m.set(x, floor + 1, z),
                            (Math.abs(ddx) == 1 && Math.abs(ddz) == 1)
                                    ? net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState()
                                    : net.minecraft.world.level.block.Blocks.STONE_BRICK_SLAB.defaultBlockState(),
                                    ICP_FLAGS);
                }
                // Pine height chosen per bed.
                boolean cypress = Math.floorMod(
                        KaifengLots.hash(cx, zc, 5101), 2) == 0;
                KaifengTrees.draw(le, m, x, z, floor, ddx, ddz,
                        cypress ? 7 : 5, KaifengTrees.Kind.PINE);
                // Returning here keeps a stele from being drawn over a bed.
                return;
            }
        }
        for (int sdx : STELE_DX) {
            int cx = axis + side * sdx;
            int ddx = lx - cx;
            // Steles are 3 wide in x and one block deep, on rows where dz is 10 mod 18, and stop 4
            // short of the court's end.
            if (Math.abs(ddx) > 1 || Math.floorMod(dz, 18) != 10
                    || lz > court[1] - 4 || !roomFor(s, cx, lz, 1)) {
                continue;
            }
            le.setBlock(m.set(x, floor + 1, z),
                    net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE.defaultBlockState(), ICP_FLAGS);
            // Only the middle column rises, giving a 5-high stone on a 3-wide andesite plinth.
            if (ddx == 0) {
                le.setBlock(m.set(x, floor + 2, z), net.minecraft.world.level.block.Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), ICP_FLAGS);
                le.setBlock(m.set(x, floor + 3, z), net.minecraft.world.level.block.Blocks.SMOOTH_STONE.defaultBlockState(), ICP_FLAGS);
                le.setBlock(m.set(x, floor + 4, z), net.minecraft.world.level.block.Blocks.SMOOTH_STONE.defaultBlockState(), ICP_FLAGS);
                le.setBlock(m.set(x, floor + 5, z), net.minecraft.world.level.block.Blocks.STONE_BRICK_SLAB.defaultBlockState(), ICP_FLAGS);
            }
            return;
        }
    }

    /**
     * A sparse scatter of lantern posts and benches on the Wazi's open
     * ground, only beside a plot wall and never in front of its door.
     */
    private static void waziFurniture(
            net.minecraft.world.level.WorldGenLevel le,
            net.minecraft.core.BlockPos.MutableBlockPos m, int x, int z,
            int floor, int lx, int lz) {
        // Only residues 0 and 6 of (5lx + 3lz) mod 13 go further, 2 of the 13, which keeps the
        // scatter sparse.
        int m1_15 = Math.floorMod(lx * 5 + lz * 3, 13);
        if (m1_15 != 0 && m1_15 != 6) return;
        if (!KaifengLots.plots(lx, lz, lx, lz).isEmpty()) return; // a plot is not empty
        // Find a neighbouring plot whose wall this cell faces.
        net.minecraft.core.Direction wall = null;
        // Neighbours are tried in the order north, south, east, west, and the first plot found
        // decides; only the first plot returned for that cell is looked at.
        for (var d : new net.minecraft.core.Direction[] {
                net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH,
                net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.WEST }) {
            var next = KaifengLots.plots(lx + d.getStepX(), lz + d.getStepZ(),
                    lx + d.getStepX(), lz + d.getStepZ());
            if (!next.isEmpty()) {
                // A door facing US = opening, not a wall to face.
                if (next.get(0).door() == d.getOpposite()) return;
                wall = d;
                break;
            }
        }
        if (wall == null) return;
        // Residue 0 gets a lantern post and residue 6 a bench.
        if (m1_15 == 0) {
            // Lantern post: three stacked fences under a red lantern.
            for (int y = floor + 1; y <= floor + 3; y++) {
                le.setBlock(m.set(x, y, z),
                        com.syrobex.murimcraft.architecture.ArchBlocks.RED_LACQUER_FENCE.get().defaultBlockState(), ICP_FLAGS);
            }
            le.setBlock(m.set(x, floor + 4, z),
                    com.syrobex.murimcraft.architecture.ArchBlocks.RED_PAPER_LANTERN.get().defaultBlockState(), ICP_FLAGS);
        } else {
            // Bench facing the wall.
            le.setBlock(m.set(x, floor + 1, z),
                    net.minecraft.world.level.block.Blocks.SPRUCE_STAIRS.defaultBlockState()
                            .setValue(net.minecraft.world.level.block.StairBlock.FACING, wall),
                    ICP_FLAGS);
        }
    }

    /** The z of the main censer in each temple precinct. */
    private static int censerZ(KaifengOuter.Site s) {
        // Kaibao's censer sits at z -670 and Shangqing's at -620; the method is called only for
        // the three temples.
        return s == XIANGGUO ? 1170 : s == KAIBAO ? -700 + 30 : -620;
    }

    /** Cauldron over a campfire on a 3x3 stone dais. */
    private static void censer(
            net.minecraft.world.level.WorldGenLevel le,
            net.minecraft.core.BlockPos.MutableBlockPos m, int x, int z,
            int floor, int dx, int dz) {
        // Columns more than 1 from the centre are left alone, so a censer covers a 3 by 3 area.
        if (Math.abs(dx) > 1 || Math.abs(dz) > 1) return;
        if (dx == 0 && dz == 0) {
            // The centre stacks andesite, cauldron and campfire; the eight outer columns get
            // andesite slabs.
            le.setBlock(m.set(x, floor + 1, z),
                    net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE.defaultBlockState(), ICP_FLAGS);
            le.setBlock(m.set(x, floor + 2, z), net.minecraft.world.level.block.Blocks.CAULDRON.defaultBlockState(), ICP_FLAGS);
            le.setBlock(m.set(x, floor + 3, z), net.minecraft.world.level.block.Blocks.CAMPFIRE.defaultBlockState(), ICP_FLAGS);
        } else {
            le.setBlock(m.set(x, floor + 1, z),
                    net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE_SLAB.defaultBlockState(), ICP_FLAGS);
        }
    }

    /** A 3x3 well: a water column in the middle, a stone wall kerb around it. */
    static void well(net.minecraft.world.level.WorldGenLevel le,
            net.minecraft.core.BlockPos.MutableBlockPos m, int x, int z,
            int floor, int dx, int dz) {
        if (Math.abs(dx) > 1 || Math.abs(dz) > 1) return;
        // Two blocks of water with stone brick under them replace the floor at the centre.
        if (dx == 0 && dz == 0) {
            le.setBlock(m.set(x, floor, z), B.WATER, ICP_FLAGS);
            le.setBlock(m.set(x, floor - 1, z), B.WATER, ICP_FLAGS);
            le.setBlock(m.set(x, floor - 2, z), net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState(), ICP_FLAGS);
        } else {
            // The eight kerb columns get a wall block one above the floor; the flags passed depend
            // on whether the column is on a z edge and whether it is a corner.
            le.setBlock(m.set(x, floor + 1, z),
                    KaifengHall.wall(B.WELL, Math.abs(dz) == 1,
                            Math.abs(dx) == 1 && Math.abs(dz) == 1), ICP_FLAGS);
        }
        return;
    }

    /**
     * A town square: paved ground with a smooth stone edge, a well in one
     * hash-chosen corner and a tree in each of the two neighbouring corners.
     */
    public static void square(net.minecraft.world.level.WorldGenLevel le,
            net.minecraft.core.BlockPos.MutableBlockPos m, int x, int z,
            int floor, int lx, int lz, int[] c) {
        // Paints one column of the square whose centre is c, as returned by squareAt.
        clear(le, m, x, z, floor);
        int dx = lx - c[0], dz = lz - c[1];
        // Chebyshev ring: 13 (SQUARE) is the outer edge, drawn in smooth stone.
        int ring = Math.max(Math.abs(dx), Math.abs(dz));
        int m1_15 = mix(lx, lz);
        // One hash per square, from its centre, so every column of a square agrees on the corner
        // choice and tree kind.
        int h = KaifengLots.hash(c[0], c[1], 0x397);
        // Interior cells split by mix: 0..54 paving, 55..89 brick, 90..99 polished andesite.
        le.setBlock(m.set(x, floor, z),
                ring == SQUARE ? B.SMOOTH
                        : m1_15 < 55 ? B.PAVE
                                : m1_15 < 90 ? B.COURT : net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE.defaultBlockState(),
                ICP_FLAGS);
        // Bits 0 and 1 pick the well corner's signs, and the well is centred 9 from the centre on
        // each axis.
        int sx = (h & 1) == 0 ? 1 : -1, sz = (h & 2) == 0 ? 1 : -1;
        well(le, m, x, z, floor, dx - sx * 9, dz - sz * 9);
        // The trees stand at the two corners that each share one side with the well corner. For h
        // = 2, sx = 1 and sz = -1, so the well is at (9, -9) and the trees at (-9, -9) and (9, 9).
        for (int[] t : new int[][] { { -sx * 9, sz * 9 }, { sx * 9, -sz * 9 } }) {
            if (dx != t[0] || dz != t[1]) continue;
            le.setBlock(m.set(x, floor, z), B.GRASS, ICP_FLAGS);
            // Bit 3 picks willow or oak; the predicate accepts only this exact column.
            KaifengTrees.column(le, m, x, z, floor, lx, lz,
                    ((h >> 3) & 1) == 0 ? KaifengTrees.Kind.WILLOW
                            : KaifengTrees.Kind.OAK,
                    100, (a, b) -> a == lx && b == lz);
        }
    }

    /**
     * A decorated arch: lacquer pillars at both ends, a beam hung with
     * coloured cloth and lanterns, and a fence crest rising to the middle.
     * Gate arches are drawn only on the ring next to the wall edge.
     */
    static void cailou(net.minecraft.world.level.WorldGenLevel le,
            net.minecraft.core.BlockPos.MutableBlockPos m, int x, int z, int floor, int dx,
            boolean gate, net.minecraft.core.Direction face, int ring) {
        // In a gate, only the row at ring 1 is drawn, so the arch is one block deep.
        if (gate && ring != 1) return;
        // Gate arches span 11 columns and street arches 13.
        int half = gate ? 5 : 6;
        int a = Math.abs(dx);
        if (a > half) return;
        int top = floor + 8;
        // End columns are pillars from floor + 1 to floor + 10, capped with red wool at floor +
        // 11.
        if (a == half) {
            for (int y = floor + 1; y <= top + 2; y++) {
                le.setBlock(m.set(x, y, z), B.PILLAR, ICP_FLAGS);
            }
            le.setBlock(m.set(x, top + 3, z),
                    net.minecraft.world.level.block.Blocks.WOOL.red().defaultBlockState(), ICP_FLAGS);
            return;
        }
        // Cloth runs red, yellow, green, yellow as dx mod 4 goes 0 to 3; floorMod keeps the
        // pattern the same on negative offsets.
        var cloth = switch (Math.floorMod(dx, 4)) {
            case 0 -> net.minecraft.world.level.block.Blocks.WOOL.red().defaultBlockState();
            case 1 -> net.minecraft.world.level.block.Blocks.WOOL.yellow().defaultBlockState();
            case 2 -> net.minecraft.world.level.block.Blocks.WOOL.green().defaultBlockState();
            default -> net.minecraft.world.level.block.Blocks.WOOL.yellow().defaultBlockState();
        };
        le.setBlock(m.set(x, top, z), cloth, ICP_FLAGS);
        le.setBlock(m.set(x, top + 1, z),
                com.syrobex.murimcraft.architecture.ArchBlocks.RED_LACQUER_PLANKS.get().defaultBlockState(), ICP_FLAGS);
        // The crest rises toward the middle: at |dx| 0..1 the peak is top + 4 (two fences under
        // wool), at 2..3 top + 3, and from 4 out only a wool block at top + 2.
        int peak = top + 2 + Math.max(0, 2 - a / 2);
        for (int y = top + 2; y <= peak; y++) {
            le.setBlock(m.set(x, y, z),
                    (y == peak)
                            ? net.minecraft.world.level.block.Blocks.WOOL.red().defaultBlockState()
                            : com.syrobex.murimcraft.architecture.ArchBlocks.RED_LACQUER_FENCE.get().defaultBlockState(), ICP_FLAGS);
        }
        // Lanterns hang under the cloth on even offsets only.
        if (Math.floorMod(dx, 2) == 0) {
            le.setBlock(m.set(x, top - 1, z), B.LANTERN, ICP_FLAGS);
        }
    }

    /** Arches across the Pan Tower street every 66 blocks. */
    public static void panArch(net.minecraft.world.level.WorldGenLevel le,
            net.minecraft.core.BlockPos.MutableBlockPos m, int x, int z, int floor, int lx, int lz) {
        if (lx < PAN_X0 || lx > PAN_X1) {
            return;
        }
        // Arches stand at x 313, 379 and so on every 66 blocks, the last at 973.
        if (Math.floorMod(lx - PAN_X0 - 33, 66) != 0) {
            return;
        }
        // The offset is measured across the street in z, so the pillars land at PAN_Z plus or
        // minus 6, on the street's edges.
        cailou(le, m, x, z, floor, lz - PAN_Z, false, net.minecraft.core.Direction.EAST, 0);
        return;
    }

    /** Paves the Pan Tower walkway, with lantern posts along its outer edge. */
    public static void panWalkPaint(net.minecraft.world.level.WorldGenLevel le,
            net.minecraft.core.BlockPos.MutableBlockPos m, int x, int z, int floor, int lx, int lz) {
        clear(le, m, x, z, floor);
        // The walk surface is brick for mix 0..79 and paving for 80..99.
        le.setBlock(m.set(x, floor, z), mix(lx, lz) < 80 ? B.COURT : B.PAVE, ICP_FLAGS);
        int off = Math.abs(lz - PAN_Z);
        // Posts stand on the outer edge (offset 12) every 11 blocks from PAN_X0: two fences under
        // a lantern.
        if (off == 12 && Math.floorMod(lx - PAN_X0, 11) == 0) {
            le.setBlock(m.set(x, floor + 1, z),
                    com.syrobex.murimcraft.architecture.ArchBlocks.RED_LACQUER_FENCE.get().defaultBlockState(), ICP_FLAGS);
            le.setBlock(m.set(x, floor + 2, z),
                    com.syrobex.murimcraft.architecture.ArchBlocks.RED_LACQUER_FENCE.get().defaultBlockState(), ICP_FLAGS);
            le.setBlock(m.set(x, floor + 3, z),
                    com.syrobex.murimcraft.architecture.ArchBlocks.RED_PAPER_LANTERN.get().defaultBlockState(), ICP_FLAGS);
        }
        return;
    }
}
