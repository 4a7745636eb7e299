/*
 * Builds a seeded plan of a square walled city centred on the Tang anchor, and answers per-column
 * questions about it. build sizes the city from a seed hash and classifies a grid of 64-block
 * wards around a fixed central estate. It packs each ward with row houses, courts, templated
 * buildings, trees and pillars, then adds the estate's fixed halls and greenery and a band of
 * karst pillars outside the wall, and indexes every footprint by 16-block chunk. Plans are cached
 * per seed through of. Query methods such as kind, streetAt and rowAt read a Plan's centre,
 * half-width, street list and chunk indexes, and every roll comes from CityPlanner.mix of the seed
 * and grid indices.
 */
package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.world.geo.Anchor;
import com.syrobex.murimcraft.world.geo.Geography;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Grid city layout builder centred on the Tang city anchor.
 */
public final class TangCity {

    /**
     * Ward kinds chosen per grid cell by wardKind; GARDEN wards receive only trees and sometimes a
     * pillar, while the others select the template pool and the shop and storey odds used by
     * fillWard, core and row.
     */
    public enum Ward { MARKET, RESIDENCE, CRAFT, LEISURE, GARDEN }

    /** A named through-street of the regular grid. */
    public record Street(String name, int x, int z, int length, boolean northSouth) {}

    /**
     * EH = 208 is the estate's half-width, so kind treats every column within Chebyshev distance
     * 208 of the centre as estate ground.
     */
    public static final int ESTATE = 417, EH = ESTATE / 2;
    public static final int MIN_DIAMETER = 1000, MAX_DIAMETER = 1200, CELL = 8;
    /** Ward pitch: one ward every 64 blocks, street lines at 64k - 32. */
    public static final int WARD = CELL * CELL;
    /**
     * Half-widths around a line: a grid street covers 5 columns (line plus or minus 2) and each
     * central avenue 11 columns around its axis.
     */
    public static final int STREET_HALF = 2, AVENUE_HALF = 5;
    public static final int WALL_IN = 14, WALL_OUT = 6, POMERIUM = 6, ESTATE_WALL = 4, RING_STREET = 214, RING_OUTER = 222, CANAL_DZ = ESTATE - 129;
    /**
     * Canal water spans dz 283-293 inside a 21-row band whose outer rows are quay. Tier lines fall
     * at dz 63, -65 and -151, so terraces step north from the three-block inner wall at dz 61-63.
     */
    public static final int CANAL_WATER = 5, CANAL_HALF = 10, TIER1_DZ = 63, TIER2_DZ = TIER1_DZ - 128, TIER3_DZ = TIER2_DZ - 86, INNER_WALL = 3;
    private TangCity() {}
    /**
     * Returns {x, z} of the Tang anchor for the seed; build uses it as the world centre of the
     * plan.
     */
    public static int[] centre(long s) { return new int[]{Geography.anchorX(s, Anchor.TANG), Geography.anchorZ(s, Anchor.TANG)}; }

    /** 1000-1200 in steps of one 8-block cell. */
    public static int diameter(long seed, int cx, int cz) {
        long h = CityPlanner.mix(seed ^ 0x71a6c17L, cx, cz);
        // steps = 200 / 8 = 25, and floorMod over 26 values gives 0..25, so both bounds are
        // reachable; a remainder of 10 gives 1000 + 80 = 1080.
        int steps = (MAX_DIAMETER - MIN_DIAMETER) / CELL;
        return MIN_DIAMETER + CELL * (int) Math.floorMod(h, steps + 1L);
    }

    /** Ward index of a centre-relative coordinate. */
    public static int wardOf(int d) { return Math.floorDiv(d + WARD / 2, WARD); }

    /** Signed offset from the nearest street line: 0 on a line, up to +-32 inside a ward. */
    public static int fromLine(int d) { return Math.floorMod(d, WARD) - WARD / 2; }

    /** Terrace tier of a centre-relative dz: 0 south of the inner wall, 3 the northernmost. */
    public static int tier(int dz) {
        // Each test is strict: dz = 0 gives tier 1, and dz = -151 itself falls through to 3.
        if (dz > TIER1_DZ) return 0;
        if (dz > TIER2_DZ) return 1;
        if (dz > TIER3_DZ) return 2;
        return 3;
    }

    /** Whether a column lies on the estate ground behind the inner wall. */
    public static boolean innerGround(Plan plan, int x, int z) {
        int dx = x - plan.centreX, dz = z - plan.centreZ;
        // |dx| < 205 keeps to rings up to 204, inside the estate wall band; dz <= 60 stops just
        // north of the inner wall rows 61-63, and dz > -205 bounds the north side the same way.
        return Math.abs(dx) < 205 && dz <= TIER1_DZ - 3 && dz > -205;
    }

    /**
     * Per-seed plan cache shared by every caller; the concurrent map allows lookups and inserts
     * from several threads without a lock.
     */
    private static final java.util.Map<Long, Plan> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    /** Cached Plan for {seed}; builds on first use. */
    public static Plan of(long seed) {
        Plan hit = CACHE.get(seed);
        if (hit != null) return hit;
        // Past four entries the whole cache is dropped rather than one entry, keeping memory to a
        // handful of plans; evicted seeds are rebuilt on their next use.
        if (CACHE.size() > 4) CACHE.clear();
        // Building happens outside any lock, so two threads may build the same seed at once;
        // putIfAbsent keeps whichever plan was stored first and both callers return that one.
        Plan built = build(seed);
        Plan raced = CACHE.putIfAbsent(seed, built);
        return raced != null ? raced : built;
    }

    static Plan build(long seed) {
        int[] c = centre(seed);
        int cx = c[0], cz = c[1];
        // inner = half - 20 is the last ring of ward ground before the wall road; diameter 1080
        // gives half 540 and inner 520.
        int diameter = diameter(seed, cx, cz), half = diameter / 2, inner = half - WALL_IN - WALL_OUT;
        // With inner 520, wardOf gives floorDiv(552, 64) = 8, so ward indices run -8..8 and count
        // is 17 per axis.
        int wardMax = wardOf(inner), wardMin = -wardMax, count = wardMax - wardMin + 1;
        // Wards are stored row-major at (wj - wardMin) * count + (wi - wardMin), the same formula
        // Plan.ward uses to read them back.
        Ward[] wards = new Ward[count * count];
        int bamboo = 0;
        for (int wj = wardMin; wj <= wardMax; wj++) for (int wi = wardMin; wi <= wardMax; wi++) {
            Ward w = wardKind(seed, wi, wj, inner);
            wards[(wj - wardMin) * count + (wi - wardMin)] = w;
            if (w == Ward.GARDEN) bamboo++;
        }
        java.util.List<Street> streets = streets(cx, cz, half, inner);
        java.util.List<Hall> halls = halls(cx, cz);
        java.util.ArrayList<Building> buildings = new java.util.ArrayList<>();
        java.util.ArrayList<RowHouse> rows = new java.util.ArrayList<>();
        java.util.ArrayList<Tree> trees = new java.util.ArrayList<>();
        java.util.ArrayList<Pillar> pillars = new java.util.ArrayList<>();
        // Null wards (estate and beyond the wall) are skipped; the others append to the shared
        // lists in ward order, and positions in those lists are the indices the chunk indexes
        // store.
        for (int wj = wardMin; wj <= wardMax; wj++) for (int wi = wardMin; wi <= wardMax; wi++) {
            Ward w = wards[(wj - wardMin) * count + (wi - wardMin)];
            if (w != null) fillWard(seed, cx, cz, inner, wi, wj, w, buildings, rows, trees, pillars);
        }
        // Estate greenery and the karst band are appended after all ward items, so their indices
        // follow the ward ones.
        estateGreen(seed, cx, cz, trees, pillars);
        karstRing(seed, cx, cz, half, pillars);
        int bridges = 1;
        // One is added per grid street line (64k - 32) lying more than 2 blocks inside inner; with
        // inner 520 the lines -480..480 qualify, 16 of them, giving 17 bridges.
        for (int k = wardOf(-inner); k <= wardOf(inner); k++) if (Math.abs(WARD * k - WARD / 2) < inner - 2) bridges++;
        // Index boxes pad halls by 6, pillars by radius + 4 and trees by crown + 1, so a chunk
        // within that margin of an item also lists it.
        return new Plan(cx, cz, diameter, half, ESTATE, cz + CANAL_DZ, bridges, 1, 2, bamboo, java.util.List.copyOf(streets),
            java.util.List.copyOf(halls), java.util.List.copyOf(buildings), java.util.List.copyOf(pillars),
            java.util.List.copyOf(trees), wards, wardMin, count,
            index(halls.size(), i -> box(halls.get(i).x0 - 6, halls.get(i).z0 - 6, halls.get(i).x1 + 6, halls.get(i).z1 + 6)),
            index(buildings.size(), i -> box(buildings.get(i).x0, buildings.get(i).z0, buildings.get(i).x1, buildings.get(i).z1)),
            index(pillars.size(), i -> { Pillar p = pillars.get(i); int r = p.radius + 4; return box(p.x - r, p.z - r, p.x + r, p.z + r); }),
            index(trees.size(), i -> { Tree t = trees.get(i); int r = t.crown + 1; return box(t.x - r, t.z - r, t.x + r, t.z + r); }),
            java.util.List.copyOf(rows),
            index(rows.size(), i -> box(rows.get(i).x0, rows.get(i).z0, rows.get(i).x1, rows.get(i).z1)));
    }

    public static boolean inCity(long seed, int x, int z) {
        Plan plan = of(seed);
        // Covers the full half-width square, including the outermost rings half-5 to half that
        // kind reports as NONE.
        return Math.max(Math.abs(x - plan.centreX()), Math.abs(z - plan.centreZ())) <= plan.half();
    }
    /** What the ground is at one surface column of the city. */
    public static TangGround.Kind kind(Plan plan, int x, int z) {
        int dx = x - plan.centreX, dz = z - plan.centreZ;
        int ring = Math.max(Math.abs(dx), Math.abs(dz));
        int half = plan.half;
        // Rings beyond half-6 are outside the built city.
        if (ring > half - WALL_OUT) return TangGround.Kind.NONE;
        if (ring >= half - WALL_IN) {
            // On the wall band, ns picks the north or south wall when |dz| >= |dx|, and along is
            // the coordinate running along that wall.
            boolean ns = Math.abs(dz) >= Math.abs(dx);
            int along = ns ? dx : dz;
            // Each of the four walls has a 19-column gate centred on its axis.
            if (Math.abs(along) <= 9) return TangGround.Kind.GATE;
            // Only the east and west walls can be water gates, where the canal water rows dz
            // 283-293 cross them.
            if (!ns && Math.abs(dz - CANAL_DZ) <= CANAL_WATER) return TangGround.Kind.WATER_GATE;
            int paired = half - WALL_IN - 2;
            // paired = half - 16, so each corner keeps a square tower where both offsets reach it.
            if (Math.min(Math.abs(dx), Math.abs(dz)) >= paired) return TangGround.Kind.TOWER; // the four corners
            // tower(along) holds for along 43-53, 139-149 and so on every 96; towers stay more
            // than 24 short of the corners and more than 12 from offset 288.
            if (tower(along) && Math.abs(along) < half - WALL_IN - 10 && Math.abs(along - CANAL_DZ) > 12) return TangGround.Kind.TOWER;
            return TangGround.Kind.WALL;
        }
        // Rings inner + 1 to half - 15 form the six-ring wall road.
        if (ring > plan.inner()) return TangGround.Kind.WALL_ROAD;
        if (ring <= EH) { // the estate
            int[] r = medicineHall(plan);
            // The medicine hall footprint from medicineHall, widened by one column each way, takes
            // precedence over every other estate kind.
            if (x >= r[0] - 1 && x <= r[2] + 1 && z >= r[1] - 1 && z <= r[3] + 1) return TangGround.Kind.HALL;
            // The gate conditions dz > 0 and dz >= |dx| confine the estate gate to the south side
            // of the estate wall.
            if (ring > EH - ESTATE_WALL) return dz > 0 && Math.abs(dx) <= STREET_HALF && dz >= Math.abs(dx)
                ? TangGround.Kind.ESTATE_GATE : TangGround.Kind.ESTATE_WALL;
            // The inner wall is dz 61-63 across the whole estate width, with a five-column gate on
            // the axis.
            if (dz <= TIER1_DZ && dz > TIER1_DZ - INNER_WALL) return Math.abs(dx) <= STREET_HALF ? TangGround.Kind.INNER_GATE : TangGround.Kind.INNER_WALL;
            return TangGround.Kind.YARD;
        }
        // Rings 209 to 222 are the ring street around the estate wall.
        if (ring <= RING_OUTER) return TangGround.Kind.RING;
        int t = Math.abs(dz - CANAL_DZ);
        // In the water rows, dx = 97 gives fromLine 1 and is BRIDGE, while dx = 100 gives 4 and is
        // CANAL; rows 6-10 from the canal line are QUAY.
        if (t <= CANAL_HALF) return t <= CANAL_WATER ? (Math.abs(dx) > AVENUE_HALF && Math.abs(fromLine(dx)) > STREET_HALF ? TangGround.Kind.CANAL : TangGround.Kind.BRIDGE) : TangGround.Kind.QUAY;
        // Off both avenues, a column within 2 of a grid line on either axis is STREET; otherwise
        // LOT.
        if (Math.abs(dx) > AVENUE_HALF && Math.abs(dz) > AVENUE_HALF) return Math.abs(fromLine(dx)) > STREET_HALF && Math.abs(fromLine(dz)) > STREET_HALF ? TangGround.Kind.LOT : TangGround.Kind.STREET;
        // Reached only within 5 of either axis, outside the estate, ring and canal band.
        return TangGround.Kind.AVENUE;
    }

    public static boolean road(TangGround.Kind k) {
        // BRIDGE, QUAY and WATER_GATE are not counted as roads here.
        return k == TangGround.Kind.STREET || k == TangGround.Kind.AVENUE
            || k == TangGround.Kind.WALL_ROAD || k == TangGround.Kind.RING || k == TangGround.Kind.GATE;
    }

    /** Wall towers every 96 blocks along a wall run, offset by 43. */
    static boolean tower(int along) { return Math.floorMod(along - 43, 96) <= 10; }

    /** Ward kind from position and a seeded roll; null inside the estate ring or beyond the walls. */
    static Ward wardKind(long seed, int wi, int wj, int inner) {
        // cx and cz here are the ward's centre offsets from the city centre, not world
        // coordinates.
        int cx = wi * WARD, cz = wj * WARD;
        // Any ward with both |wi| and |wj| at most 3 is dropped, leaving a 7 by 7 hole for the
        // estate and ring street.
        if (Math.max(Math.abs(cx), Math.abs(cz)) <= RING_STREET) return null;
        // A ward stays while its near edge (centre minus 32) is within inner; with inner 520, ward
        // 8 (edge 480) stays.
        if (Math.max(Math.abs(cx), Math.abs(cz)) - WARD / 2 > inner) return null;
        long h = CityPlanner.mix(seed ^ 0x7a9a11L, wi, wj);
        int roll = Math.floorMod(h, 100);
        // Canal wards have centres within 64 of 288, which is wj 4 and 5 (centres 256 and 320).
        boolean canal = Math.abs(cz - CANAL_DZ) <= WARD;
        // Tested before the canal roll, so wi -1..1 with wj 5 or more are MARKET whatever the
        // roll.
        if (Math.abs(cx) <= WARD && cz > CANAL_DZ) return Ward.MARKET; // gate-side quarter
        // Canal-side wards lean towards markets and leisure.
        if (canal) return roll < 45 ? Ward.MARKET : roll < 80 ? Ward.LEISURE : roll < 88 ? Ward.GARDEN : Ward.RESIDENCE;
        // Elsewhere 11% are gardens; west of the ring (wi <= -4) rolls 11-44 give CRAFT and the
        // rest RESIDENCE, so outside the canal rows the west has no market or leisure wards.
        if (roll < 11) return Ward.GARDEN;
        if (cx < -RING_STREET && roll < 45) return Ward.CRAFT;
        if (roll < 22) return Ward.MARKET;
        if (roll < 29) return Ward.LEISURE;
        return Ward.RESIDENCE;
    }

    /** A template a ward may place, with its unrotated width and depth. */
    record Pick(String id, int w, int d) {}
    /**
     * Template pools by ward kind; core asks pick for a width of at least 11, so only entries at
     * least 11 wide can be placed from these pools.
     */
    private static final Pick[] MARKET = {
        new Pick("market/shop_7x9", 7, 9), new Pick("market/shop_7x9_two", 7, 9),
        new Pick("market/shop_9x11", 9, 11), new Pick("market/shop_9x11_two", 9, 11),
        new Pick("market/shop_11x13", 11, 13), new Pick("market/shop_11x13_two", 11, 13),
        new Pick("market/noodle_bar_9x9", 9, 9),
        new Pick("market/grain_hall_13x9", 13, 9), new Pick("market/lantern_workshop_11x13", 11, 13),
        new Pick("market/cutler_13x9", 13, 9), new Pick("market/teahouse_11x13", 11, 13),
        new Pick("market/teahouse_13x15", 13, 15), new Pick("market/pawnshop_9x13", 9, 13),
        new Pick("market/money_house_13x11", 13, 11), new Pick("market/inn_13x15", 13, 15),
        new Pick("market/apothecary_13x13", 13, 13), new Pick("market/apothecary_17x15", 17, 15),
        new Pick("market/restaurant_15x19", 15, 19),
        new Pick("middle/shophouse_7x12", 7, 12), new Pick("middle/shophouse_9x12", 9, 12),
        new Pick("middle/shophouse_9x15", 9, 15), new Pick("middle/wine_shop_7x9", 7, 9),
        new Pick("middle/wine_shop_9x11", 9, 11),
        new Pick("market/guild_hall_17x15", 17, 15), new Pick("market/auction_17x13", 17, 13),
        new Pick("market/money_house_17x17", 17, 17), new Pick("market/inn_21x21", 21, 21),
        new Pick("market/corner_shop_11x11", 11, 11), new Pick("market/corner_shop_13x13", 13, 13)
    };
    private static final Pick[] RESIDENCE = {
        new Pick("middle/siheyuan_15x17", 15, 17), new Pick("middle/siheyuan_17x21", 17, 21),
        new Pick("middle/siheyuan_19x19", 19, 19), new Pick("middle/hanok_15x13", 15, 13),
        new Pick("middle/townhouse_7x11", 7, 11), new Pick("middle/townhouse_9x12", 9, 12),
        new Pick("middle/townhouse_9x13_three", 9, 13), new Pick("middle/townhouse_11x13", 11, 13),
        new Pick("middle/house_s_9x9", 9, 9), new Pick("middle/house_w_11x7", 11, 7),
        new Pick("middle/house_xs_7x7", 7, 7), new Pick("middle/shophouse_9x12", 9, 12),
        new Pick("middle/ancestral_hall_15x19", 15, 19),
        new Pick("middle/martial_hall_17x21", 17, 21)
    };
    private static final Pick[] CRAFT = {
        new Pick("craft/smithy_11x13", 11, 13), new Pick("craft/smithy_21x19", 21, 19),
        new Pick("craft/carpenter_15x13", 15, 13), new Pick("craft/pottery_15x19", 15, 19),
        new Pick("craft/weaving_house_13x15", 13, 15),
        new Pick("craft/brewery_17x21", 17, 21), new Pick("craft/tannery_13x19", 13, 19),
        new Pick("craft/paper_mill_15x21", 15, 21), new Pick("craft/dye_works_21x19", 21, 19),
        new Pick("middle/townhouse_9x12", 9, 12), new Pick("middle/house_s_9x9", 9, 9)
    };
    private static final Pick[] LEISURE = {
        new Pick("market/teahouse_15x19", 15, 19), new Pick("entertainment/wine_house_11x15", 11, 15),
        new Pick("entertainment/wine_garden_17x13", 17, 13),
        new Pick("entertainment/music_house_13x17", 13, 17),
        new Pick("entertainment/bathhouse_13x17", 13, 17), new Pick("entertainment/gambling_hall_15x17", 15, 17),
        new Pick("market/restaurant_17x21", 17, 21), new Pick("market/inn_13x15", 13, 15),
        new Pick("market/teahouse_13x15", 13, 15), new Pick("entertainment/music_house_15x19", 15, 19),
        new Pick("entertainment/bathhouse_17x15", 17, 15)
    };

    /**
     * Edge rows are 10-13 deep, lanes 2-3 wide, and row alleys 2 wide; ALLEY_RUN is the segment
     * length at which row keeps splitting.
     */
    static final int DEPTH_MIN = 10, DEPTH_SPREAD = 4, LANE_MIN = 2, PASSAGE = 3, ALLEY = 2,
        ALLEY_RUN = 21;

    /**
     * Fills one non-null ward: gardens get trees and maybe a pillar; other wards have their span
     * cut around the avenues and canal, and each remaining piece is packed with rows.
     */
    private static void fillWard(long seed, int cx, int cz, int inner, int wi, int wj, Ward ward,
                                 java.util.List<Building> out, java.util.List<RowHouse> rows, java.util.List<Tree> trees,
                                 java.util.List<Pillar> pillars) {
        // bx and bz are world coordinates of the ward's north-west corner, 32 short of the ward
        // centre on each axis.
        int bx = cx + wi * WARD - WARD / 2, bz = cz + wj * WARD - WARD / 2;
        long h = CityPlanner.mix(seed ^ 0x5eed11L, wi, wj);
        if (ward == Ward.GARDEN) {
            // Garden wards get two trees and sometimes a rock pillar instead of houses.
            int tx = bx + 2 * CELL + 2 + Math.floorMod(h, CELL), tz = bz + 20 + Math.floorMod(h >>> 8, CELL);
            // The first tree sits 18-25 east and 20-27 south of the corner, placed only if at
            // least 6 inside inner.
            if (inside(cx, cz, inner, tx, tz, 6)) trees.add(new Tree(tx, tz, 7, 4));
            // The inside test uses the unshifted point 44, 44 into the ward, while the tree itself
            // moves 0-5 west of it.
            if (inside(cx, cz, inner, bx + WARD - 2 * CELL - 4, bz + WARD - 2 * CELL - 4, 6)) trees.add(new Tree(bx + WARD - 2 * CELL - 4 - Math.floorMod(h >>> 16, CELL - 2), bz + WARD - 2 * CELL - 4, 6, 3));
            // When the hash bits are 0 mod 3, a pillar of radius 3-4 and height 12-21 stands at
            // offset 46, 16, if at least 8 inside inner.
            if (Math.floorMod(h >>> 24, 3) == 0 && inside(cx, cz, inner, bx + WARD - 2 * CELL - 2, bz + 2 * CELL, 8))
                pillars.add(new Pillar(bx + WARD - 2 * CELL - 2, bz + 2 * CELL, 3 + Math.floorMod(h >>> 30, 2), 12 + Math.floorMod(h >>> 34, CELL + 2), (int) (h >>> 40)));
            // Gardens place no rows or buildings.
            return;
        }
        // GARDEN has already returned, so default covers RESIDENCE.
        Pick[] pool = switch (ward) { case MARKET -> MARKET; case CRAFT -> CRAFT; case LEISURE -> LEISURE; default -> RESIDENCE; };
        // The ward's span, with the central avenues and the canal band cut out.
        int lo = -29, hi = -lo;
        // Clamped to the ward ground, then the avenue band -5..5 is removed; ward column 0 becomes
        // two 24-column pieces, -29..-6 and 6..29.
        java.util.List<int[]> xs = cut(java.util.List.of(new int[]{Math.max(-inner, wi * WARD + lo),
            Math.min(inner, wi * WARD + hi)}), -AVENUE_HALF, AVENUE_HALF);
        // The z span also loses the canal band 278-298: wj 4 keeps 227-277 and wj 5 keeps 299-349.
        java.util.List<int[]> zs = cut(cut(java.util.List.of(new int[]{Math.max(-inner, wj * WARD + lo),
            Math.min(inner, wj * WARD + hi)}), -AVENUE_HALF, AVENUE_HALF),
            CANAL_DZ - CANAL_HALF, CANAL_DZ + CANAL_HALF);
        int n = 0;
        // n gives each x-by-z piece its own hash.
        for (int[] rx : xs) for (int[] rz : zs) pack(CityPlanner.mix(h, n++, 0xb10c), cx + rx[0],
            cz + rz[0], cx + rx[1], cz + rz[1], ward, pool, wi, wj, out, rows, trees);
    }

    /** Remove [a, b] from a list of inclusive ranges, keeping any side-pieces. */
    private static java.util.List<int[]> cut(java.util.List<int[]> in, int a, int b) {
        java.util.ArrayList<int[]> out = new java.util.ArrayList<>();
        for (int[] r : in) {
            // A range wholly outside [a, b] passes through only if non-empty, so a clamped span
            // whose end precedes its start is dropped here.
            if (r[1] < a || r[0] > b) { if (r[1] >= r[0]) out.add(r); continue; }
            // Pieces before a and after b are each non-empty when created, because they are only
            // made when the range extends past that end.
            if (r[0] < a) out.add(new int[]{r[0], a - 1});
            if (r[1] > b) out.add(new int[]{b + 1, r[1]});
        }
        return out;
    }

    private static void pack(long h, int x0, int z0, int x1, int z1, Ward ward, Pick[] pool, int wi, int wj,
                             java.util.List<Building> out, java.util.List<RowHouse> rows, java.util.List<Tree> trees) {
        int w = x1 - x0 + 1, d = z1 - z0 + 1, small = Math.min(w, d);
        // A piece under 5 in either dimension holds nothing.
        if (small < 5) return;
        int lane = LANE_MIN + (int) Math.floorMod(h >>> 4, 2L); // 2-3 block lanes
        // Depth is 10-13 but at most half of what one lane leaves; with small 20 and lane 2 it is
        // capped at 9.
        int dep = Math.min(DEPTH_MIN + Math.floorMod(h, DEPTH_SPREAD), (small - lane) / 2);
        if (dep < 5) { // too narrow for two rows: a single row
            boolean alongX = w >= d;
            // Strips longer in x face +z (0) or -z (2); others face -x (1) or +x (3).
            int front = alongX ? (Math.floorMod(h >>> 6, 2) == 0 ? 0 : 2) : (Math.floorMod(h >>> 6, 2) == 0 ? 1 : 3);
            row(rows, CityPlanner.mix(h, 0, 1), x0, z0, x1, z1, front, true, ward, wi, wj);
            return;
        }
        // Rows along both z edges, then either side rows around a core or two back-to-back rows.
        row(rows, CityPlanner.mix(h, 2, 1), x0, z0, x1, z0 + dep - 1, 2, true, ward, wi, wj);
        row(rows, CityPlanner.mix(h, 0, 1), x0, z1 - dep + 1, x1, z1, 0, true, ward, wi, wj);
        // The band between the edge rows, one lane in from each.
        int iz0 = z0 + dep + lane, iz1 = z1 - dep - lane; // the band left for the core
        // A band under 5 deep leaves only the two edge rows.
        if (iz1 - iz0 + 1 < 5) return;
        // For a 59 by 59 piece with depth 12 and lane 2, the band is z0+14..z1-14 (31 deep) and
        // core = 59 - 24 - 4 = 31.
        int core = w - 2 * dep - 2 * lane;
        if (core >= 5) { // side rows frame the core
            row(rows, CityPlanner.mix(h, 1, 1), x0, iz0, x0 + dep - 1, iz1, 1, true, ward, wi, wj);
            row(rows, CityPlanner.mix(h, 3, 1), x1 - dep + 1, iz0, x1, iz1, 3, true, ward, wi, wj);
            core(CityPlanner.mix(h, 4, 1), x0 + dep + lane, iz0, x1 - dep - lane, iz1, ward, pool, wi, wj, out, rows, trees);
        } else { // no room for a core: two rows split by a lane
            // Each half takes (w - lane) / 2 columns; the east row absorbs any odd column.
            int dw = (w - lane) / 2;
            row(rows, CityPlanner.mix(h, 1, 1), x0, iz0, x0 + dw - 1, iz1, 1, true, ward, wi, wj);
            row(rows, CityPlanner.mix(h, 3, 1), x0 + dw + lane, iz0, x1, iz1, 3, true, ward, wi, wj);
        }
    }

    private static void core(long h, int x0, int z0, int x1, int z1, Ward ward, Pick[] pool, int wi, int wj,
                             java.util.List<Building> out, java.util.List<RowHouse> rows, java.util.List<Tree> trees) {
        int w = x1 - x0 + 1, d = z1 - z0 + 1, small = Math.min(w, d);
        // A core under 4 in either dimension stays empty.
        if (small < 4) return;
        // Chance, per ward kind, that the core holds one templated building.
        int anchor = switch (ward) {
            case MARKET -> 40;
            case CRAFT -> 60;
            case LEISURE -> 70;
            default -> 15;
        };
        // A templated building also needs both core sides at least 13.
        if (Math.floorMod(h, 100) < anchor && small >= 13) {
            int side = Math.floorMod(h >>> 8, 4);
            // Sides 1 and 3 turn the template, swapping its width and depth on the ground; side is
            // stored as the Building's rotation.
            boolean turned = side == 1 || side == 3;
            // Bounds are footprint minus 2 with axes swapped when turned, so centring leaves at
            // least 1 column each side; a 31 by 31 core fits a 21 by 21 inn placed 5 in from x0.
            Pick p = pick(pool, h >>> 12, 11,
                turned ? d - 2 : w - 2, turned ? w - 2 : d - 2); // 2-block margin
            // If no template fits, the core falls through to rows.
            if (p != null) {
                int fx = turned ? p.d : p.w, fz = turned ? p.w : p.d;
                int bx0 = x0 + (w - fx) / 2, bz0 = z0 + (d - fz) / 2;
                out.add(new Building(p.id, bx0, bz0, bx0 + fx - 1, bz0 + fz - 1, side, p.w, p.d, wi, wj));
                return;
            }
        }
        // Large cores: four rows around an open court, with a tree when the court is big enough.
        if (small >= 15) {
            // small 15 gives 5, and any core of 23 or more gives 9.
            int dc = Math.min(9, (small - 5) / 2);
            // Court rows are not street rows: no shops, no alley break, and a 20% two-storey
            // chance.
            row(rows, CityPlanner.mix(h, 2, 2), x0, z0, x1, z0 + dc - 1, 2, false, ward, wi, wj);
            row(rows, CityPlanner.mix(h, 0, 2), x0, z1 - dc + 1, x1, z1, 0, false, ward, wi, wj);
            row(rows, CityPlanner.mix(h, 1, 2), x0, z0 + dc, x0 + dc - 1, z1 - dc, 1, false, ward, wi, wj);
            row(rows, CityPlanner.mix(h, 3, 2), x1 - dc + 1, z0 + dc, x1, z1 - dc, 3, false, ward, wi, wj);
            int c0 = x0 + dc, c1 = x1 - dc, e0 = z0 + dc, e1 = z1 - dc;
            // The open court is stored as a RowHouse with 0 storeys, which court() and rowAt treat
            // like any other row.
            rows.add(new RowHouse(c0, e0, c1, e1, 0, 0, 0, false, false, 0, wi, wj)); // the open court
            int cs = Math.min(c1 - c0, e1 - e0) + 1;
            // cs is the smaller court side; a 31 core leaves 13, giving a tree of height 5-7 and
            // crown 3, while a 15 core leaves 5 and no tree.
            if (cs >= 7) trees.add(new Tree((c0 + c1) / 2, (e0 + e1) / 2, 5 + Math.floorMod(h >>> 20, 3), cs >= 9 ? 3 : 2));
            return;
        }
        boolean alongX = w >= d;
        // Cores of 10-14, including those 13-14 that did not roll a building, are split along the
        // short side into two rows facing away from each other.
        if (small >= 10) { // two rows back to back along the long axis
            int half = small / 2;
            if (alongX) { row(rows, CityPlanner.mix(h, 2, 3), x0, z0, x1, z0 + half - 1, 2, false, ward, wi, wj);
                row(rows, CityPlanner.mix(h, 0, 3), x0, z0 + half, x1, z1, 0, false, ward, wi, wj); }
            else { row(rows, CityPlanner.mix(h, 1, 3), x0, z0, x0 + half - 1, z1, 1, false, ward, wi, wj);
                row(rows, CityPlanner.mix(h, 3, 3), x0 + half, z0, x1, z1, 3, false, ward, wi, wj); }
            return;
        }
        // Small cores: a single row.
        if (small >= 5) row(rows, CityPlanner.mix(h, 5, 3), x0, z0, x1, z1,
            alongX ? (Math.floorMod(h >>> 6, 2) == 0 ? 0 : 2) : (Math.floorMod(h >>> 6, 2) == 0 ? 1 : 3), false, ward, wi, wj);
    }

    /** Splits one frontage into houses 5-9 wide, with lane gaps breaking up long runs. */
    private static void row(java.util.List<RowHouse> rows, long h, int x0, int z0, int x1, int z1,
                            int front, boolean street, Ward ward, int wi, int wj) {
        // For fronts 0 and 2 houses sit side by side along x, each spanning the full z depth, and
        // vice versa.
        boolean alongX = front == 0 || front == 2;
        int a0 = alongX ? x0 : z0, a1 = alongX ? x1 : z1, len = a1 - a0 + 1;
        if (len < 4) return;
        // One lane gap near the middle of a long street frontage.
        java.util.ArrayList<int[]> segments = new java.util.ArrayList<>();
        if (street && len >= 22) {
            // With len 59, g = a0 + 28 + (0..6) - 3; a remainder of 3 gives g = a0 + 28, pieces
            // a0..a0+27 and a0+31..a0+58, and a 3-column gap.
            int g = a0 + len / 2 - 1 + Math.floorMod(h, ALLEY + 5) - (ALLEY / 2 + 2);
            segments.add(new int[]{a0, g - 1});
            segments.add(new int[]{g + ALLEY + 1, a1});
        } else segments.add(new int[]{a0, a1});
        // Keep splitting any segment of 21 or more blocks near its middle.
        for (int k = 0; k < segments.size(); k++) {
            int[] s = segments.get(k);
            int sl = s[1] - s[0] + 1;
            if (sl < ALLEY_RUN) continue;
            // A 28 segment splits at s0 + 13 + (0..4) - 2; at s0 + 13 the pieces are 13 and 13
            // around a 2-column alley.
            int g = s[0] + (sl - 2) / 2 + Math.floorMod(CityPlanner.mix(h, s[0], 0xa11e), 5) - 2;
            segments.set(k, new int[]{s[0], g - 1});
            segments.add(k + 1, new int[]{g + ALLEY, s[1]});
            // Re-checks the shortened first piece; the new second piece is reached at k + 1, and
            // each split shrinks pieces, so the loop ends.
            k--; // re-check halves
        }
        // Shop chance in percent, applied only to street rows.
        int shops = switch (ward) { case MARKET -> 90; case LEISURE -> 65; case CRAFT -> 55; default -> 30; };
        // Two-storey chance: 20% off the street, 60% on market or leisure streets, 40% on other
        // streets.
        int tall = !street ? 20 : ward == Ward.MARKET || ward == Ward.LEISURE ? 60 : 40;
        for (int[] s : segments) for (int at = s[0]; at <= s[1];) {
            int rem = s[1] - at + 1;
            // A remainder under 4 stays empty.
            if (rem < 4) break;
            long hh = CityPlanner.mix(h, at, 64);
            int width = 5 + Math.floorMod(hh, 5);
            // If fewer than 5 columns would remain, a remainder of 12 or less becomes one house,
            // otherwise this house leaves exactly 5; rem 13 with width 9 becomes 8, and rem 11
            // with width 8 becomes 11, so houses span 4-12.
            if (rem - width < 5) width = rem <= 12 ? rem : rem - 5; // never leave a sliver behind
            int storeys = Math.floorMod(hh >>> 8, 100) < tall ? 2 : 1;
            boolean shop = street && Math.floorMod(hh >>> 16, 100) < shops;
            // One-storey shops always get bump 1; other houses roll 0 or 1.
            int bump = shop && storeys == 1 ? 1 : Math.floorMod(hh >>> 24, 2);
            // glaze is 1 for one roll in six.
            int glaze = Math.floorMod(hh >>> 32, 6) == 0 ? 1 : 0;
            rows.add(alongX ? new RowHouse(at, z0, at + width - 1, z1, front, storeys, bump, street, shop, glaze, wi, wj)
                : new RowHouse(x0, at, x1, at + width - 1, front, storeys, bump, street, shop, glaze, wi, wj));
            at += width;
        }
    }

    private static boolean inside(int cx, int cz, int inner, int x, int z, int margin) {
        // Chebyshev distance from the centre, at least margin inside inner.
        return Math.max(Math.abs(x - cx), Math.abs(z - cz)) <= inner - margin;
    }

    private static Pick pick(Pick[] pool, long h, int minW, int maxW, int maxD) {
        // Scans from a hashed start and wraps, returning the first entry whose width lies in range
        // and whose depth fits; null if none does.
        int n = pool.length, start = Math.floorMod(h, n);
        for (int k = 0; k < n; k++) {
            Pick p = pool[(start + k) % n];
            if (p.w >= minW && p.w <= maxW && p.d <= maxD) return p;
        }
        return null;
    }

    /** Whether every column just outside the row's front (or back) is city ground at the row's grade.
     *  {@code back} checks the opposite side. */
    static boolean opens(Plan plan, TangTerrain.Levels lv, RowHouse r, boolean back) {
        // The row's grade is doubled before being compared with TangTerrain.half for each column.
        int grade = 2 * lv.grade(r);
        // + binds before &, so back gives (front + 2) & 3, the opposite side: 0 and 2 swap, as do
        // 1 and 3.
        int side = back ? r.front() + 2 & 3 : r.front();
        boolean alongX = side == 0 || side == 2;
        // fx serves sides 1 and 3 (x0 - 1 or x1 + 1), fz sides 0 and 2 (z1 + 1 or z0 - 1).
        int fx = side == 3 ? r.x1() + 1 : r.x0() - 1, fz = side == 0 ? r.z1() + 1 : r.z0() - 1;
        int a0 = alongX ? r.x0() : r.z0(), a1 = alongX ? r.x1() : r.z1();
        for (int a = a0; a <= a1; a++) {
            int x = alongX ? a : fx, z = alongX ? fz : a;
            // Any column on that edge outside the city or at another grade makes the side closed.
            if (kind(plan, x, z) == TangGround.Kind.NONE) return false;
            if (TangTerrain.half(plan, lv, x, z) != grade) return false;
        }
        return true;
    }

    /** The row house whose lot footprint contains x/z, else null. */
    public static RowHouse rowAt(Plan plan, int x, int z) {
        // x >> 4 floors negative coordinates too, matching how index assigned chunks; the chunk's
        // list can hold several rows, courts included.
        int[] idx = plan.rowIndex.get(key(x >> 4, z >> 4));
        if (idx == null) return null;
        for (int i : idx) { RowHouse r = plan.rows.get(i); if (r.contains(x, z)) return r; }
        return null;
    }

    /**
     * Twenty names per direction, reused cyclically once the grid has more lines.
     */
    private static final String[] NS_NAMES = {"Needle Lane", "Jade Sleeve Street", "Bamboo Fence Street",
        "Plum Rain Street", "Lantern Street", "Willow Bank Street", "Tea Mountain Street", "Brocade Street",
        "Hibiscus Street", "Silk Road Lane", "Pepper Street", "Copper Pot Street", "Ink Stone Street",
        "Crane Street", "Lotus Root Street", "Salt Well Street", "Dragon Lamp Street", "Mulberry Street",
        "Kiln Street", "Bell Tower Street"};
    private static final String[] EW_NAMES = {"Purple Cloud Street", "Hidden Dagger Street", "Lychee Street",
        "Rain Gate Street", "Furnace Street", "Wide Gate Street", "Embroidery Street", "Spring Willow Street",
        "Pavilion Street", "Old Well Street", "Rice Barge Street", "Orange Lantern Street", "Twin Bridge Street",
        "Mist Street", "Sesame Street", "Cassia Street", "Golden Carp Street", "Bitter Gourd Street",
        "Mountain View Street", "East Wind Street"};

    private static java.util.List<Street> streets(int cx, int cz, int half, int inner) {
        java.util.ArrayList<Street> out = new java.util.ArrayList<>();
        // Avenues cover the stretch between the ring street (222) and the city edge: south and
        // east start at +222, north and west at -half, each half - 222 long.
        out.add(new Street("South Gate Avenue", cx, cz + RING_OUTER, half - RING_OUTER, true));
        out.add(new Street("North Gate Avenue", cx, cz - half, half - RING_OUTER, true));
        out.add(new Street("West Gate Avenue", cx - half, cz, half - RING_OUTER, false));
        out.add(new Street("East Gate Avenue", cx + RING_OUTER, cz, half - RING_OUTER, false));
        // Starts at dz 278, the north edge of the canal band.
        out.add(new Street("Min Canal Road", cx - inner, cz + CANAL_DZ - CANAL_HALF, 2 * inner, false));
        // A single record along the ring's north side; streetAt names the ring by its ring test,
        // not by this record.
        out.add(new Street("Tang Wall Road", cx - RING_OUTER, cz - RING_OUTER, 2 * RING_OUTER, false));
        int n = 0, e = 0;
        // Loops one past wardOf(inner); lines with |line| >= inner are skipped.
        for (int k = wardOf(-inner); k <= wardOf(inner) + 1; k++) {
            int line = WARD * k - WARD / 2;
            if (Math.abs(line) >= inner) continue;
            out.add(new Street(NS_NAMES[Math.floorMod(n++, NS_NAMES.length)], cx + line, cz - inner, 2 * inner, true));
            if (line != CANAL_DZ) out.add(new Street(EW_NAMES[Math.floorMod(e++, EW_NAMES.length)],
                cx - inner, cz + line, 2 * inner, false));
        }
        return out;
    }

    /** The name of the city street at (x,z), or null off the streets. */
    public static String streetAt(Plan plan, int x, int z) {
        int dx = x - plan.centreX(), dz = z - plan.centreZ(), ring = Math.max(Math.abs(dx), Math.abs(dz));
        // Null inside ring 214 and beyond the wall road, so the estate gets no street names.
        if (ring > plan.wallInner() || ring < RING_STREET) return null;
        if (Math.abs(dx) <= AVENUE_HALF && Math.abs(dz) > RING_OUTER)
            return dz > 0 ? "South Gate Avenue" : "North Gate Avenue";
        if (Math.abs(dz) <= AVENUE_HALF && Math.abs(dx) > RING_OUTER)
            return dx > 0 ? "East Gate Avenue" : "West Gate Avenue";
        if (Math.abs(dz - CANAL_DZ) <= CANAL_HALF) return "Min Canal Road";
        if (ring <= RING_OUTER) return "Tang Wall Road";
        // Remaining columns take the first street in list order whose 5-column band and span
        // contain them; that order settles crossings.
        for (Street s : plan.streets) {
            if (s.northSouth) {
                if (Math.abs(x - s.x) <= STREET_HALF && z >= s.z && z <= s.z + s.length) return s.name;
            } else if (Math.abs(z - s.z) <= STREET_HALF && x >= s.x && x <= s.x + s.length) return s.name;
        }
        return null;
    }

    /** Medicine hall footprint and offsets, relative to the city centre. */
    public static final int HALL_W = 23, HALL_D = 15;
    /**
     * The medicine hall starts 24 east of the centre and ends 32 north of the estate's south edge
     * (dz 176).
     */
    public static final int HALL_EAST = 24, HALL_SOUTH = 32;
    /**
     * hallMaster adds these to the hall's north-west corner, giving {cx+35, cz+166}.
     */
    public static final int HALL_MASTER_X = 11, HALL_MASTER_Z = 4;

    public enum HallKind { OUTER_HALL, INNER_HALL, COUNCIL, PAVILION, LIBRARY, SMITHY, VAULT, SHRINE, RESIDENCE, BARRACKS, SHOP, SIDE_HALL, GATE_TOWER, WATCH }

    /** An estate hall. */
    public record Hall(HallKind kind, int x0, int z0, int x1, int z1, int tier, int door, int storeys) {
        /**
         * margin widens the box on every side; estateGreen uses 6 to keep trees off halls.
         */
        public boolean contains(int x, int z, int margin) {
            return x >= x0 - margin && x <= x1 + margin && z >= z0 - margin && z <= z1 + margin;
        }
        /**
         * Integer midpoints round toward zero.
         */
        public int midX() { return (x0 + x1) / 2; }
        public int midZ() { return (z0 + z1) / 2; }
    }
    /** A templated building: its placed footprint, rotation and unrotated size. */
    public record Building(String template, int x0, int z0, int x1, int z1, int rot, int sx, int sz, int wi, int wj) {}

    /** One house of a row, or an open court when {@code storeys} is 0.
     *  {@code front} is the side it faces: 0 +z, 1 -x, 2 -z, 3 +x. */
    public record RowHouse(int x0, int z0, int x1, int z1, int front, int storeys,
                           int bump, boolean street, boolean shop, int glaze, int wi, int wj) {
        public boolean court() { return storeys == 0; }
        public boolean contains(int x, int z) { return x >= x0 && x <= x1 && z >= z0 && z <= z1; }
    }
    /**
     * salt is a hash value carried with the pillar.
     */
    public record Pillar(int x, int z, int radius, int height, int salt) {}
    /**
     * crown also pads the tree's index box by crown + 1.
     */
    public record Tree(int x, int z, int height, int crown) {}

    /** The compiled city, with per-chunk indexes of its halls, buildings, pillars, trees and rows. */
    public record Plan(int centreX, int centreZ, int diameter, int half, int estate,
                       int canalZ, int bridges, int arches, int waterGates, int bamboo,
                       java.util.List<Street> streets,
                       java.util.List<Hall> halls, java.util.List<Building> buildings,
                       java.util.List<Pillar> pillars, java.util.List<Tree> trees, TangCity.Ward[] wards, int wardMin, int wardCount,
                       Map<Long, int[]> hallIndex, Map<Long, int[]> buildingIndex,
                       Map<Long, int[]> pillarIndex, Map<Long, int[]> treeIndex,
                       java.util.List<RowHouse> rows, Map<Long, int[]> rowIndex) {
        /**
         * North-west corner of the city's bounding square.
         */
        public int originX() { return centreX - half; }
        public int originZ() { return centreZ - half; }
        public int wallInner() { return half - WALL_IN; }
        public int inner() { return half - WALL_IN - WALL_OUT; }
        /** The ward at a ward index, or null outside the ward grid. */
        public Ward ward(int wi, int wj) {
            // Returns null when outside the grid, the same as a null ward inside it.
            int a = wi - wardMin, b = wj - wardMin;
            return a < 0 || b < 0 || a >= wardCount || b >= wardCount ? null : wards[b * wardCount + a];
        }
        /**
         * First match in list order; GATE_TOWER gives the estate's south gate tower, and kinds
         * with several halls give their first entry.
         */
        public Hall hall(HallKind kind) { for (Hall h : halls) if (h.kind == kind) return h; return null; }
    }

    public static int[] hallMaster(Plan plan) {
        int[] r = medicineHall(plan);
        return new int[]{r[0] + HALL_MASTER_X, r[1] + HALL_MASTER_Z};
    }


    /**
     * Fixed halls at offsets from the centre; each hall's tier argument equals tier() of its z
     * range.
     */
    private static List<Hall> halls(int cx, int cz) {
        ArrayList<Hall> out = new ArrayList<>();
        // Straddles the estate wall's south gate at dz 200-208, two storeys.
        out.add(new Hall(HallKind.GATE_TOWER, cx - 12, cz + EH - 4 - 4, cx + 12, cz + EH, 0, 0, 2));
        // Sits on the inner wall rows at dz 57-63, over the inner gate.
        out.add(new Hall(HallKind.GATE_TOWER, cx - 10, cz + TIER1_DZ - 3 - 3, cx + 10, cz + TIER1_DZ, 1, 0, 1));
        out.add(new Hall(HallKind.OUTER_HALL, cx - 132, cz + 96, cx - 84, cz + 122, 0, 0, 1));
        out.add(new Hall(HallKind.SMITHY, cx + 80, cz + 96, cx + 120, cz + 120, 0, 0, 1));
        out.add(new Hall(HallKind.SHOP, cx + 60, cz + 138, cx + 84, cz + 154, 0, 1, 1));
        out.add(new Hall(HallKind.BARRACKS, cx + 140, cz + 92, cx + 186, cz + 112, 0, 0, 1));
        out.add(new Hall(HallKind.BARRACKS, cx + 140, cz + 150, cx + 186, cz + 170, 0, 2, 1));
        out.add(new Hall(HallKind.INNER_HALL, cx - 30, cz - 34, cx + 30, cz + 4, 1, 0, 2));
        out.add(new Hall(HallKind.COUNCIL, cx - 100, cz - 30, cx - 60, cz - 4, 1, 0, 1));
        out.add(new Hall(HallKind.PAVILION, cx + 124, cz - 22, cx + 140, cz - 6, 1, 0, 2));
        out.add(new Hall(HallKind.SIDE_HALL, cx - 74, cz + 14, cx - 46, cz + 32, 1, 3, 1));
        out.add(new Hall(HallKind.SIDE_HALL, cx + 46, cz + 14, cx + 74, cz + 32, 1, 1, 1));
        out.add(new Hall(HallKind.LIBRARY, cx - 12, cz - 132, cx + 12, cz - 108, 2, 0, 4));
        out.add(new Hall(HallKind.SHRINE, cx - 92, cz - 128, cx - 60, cz - 106, 2, 0, 1));
        out.add(new Hall(HallKind.RESIDENCE, cx + 46, cz - 140, cx + 84, cz - 116, 2, 0, 1));
        out.add(new Hall(HallKind.RESIDENCE, cx + 104, cz - 140, cx + 142, cz - 116, 2, 0, 1));
        out.add(new Hall(HallKind.VAULT, cx + 64, cz - 196, cx + 92, cz - 176, 3, 0, 1));
        out.add(new Hall(HallKind.SIDE_HALL, cx - 74, cz + 146, cx - 50, cz + 166, 0, 3, 1));
        out.add(new Hall(HallKind.SIDE_HALL, cx + 96, cz + 176, cx + 124, cz + 196, 0, 2, 1));
        out.add(new Hall(HallKind.RESIDENCE, cx - 146, cz + 8, cx - 112, cz + 30, 1, 0, 1));
        out.add(new Hall(HallKind.RESIDENCE, cx + 108, cz + 30, cx + 142, cz + 50, 1, 0, 1));
        out.add(new Hall(HallKind.SIDE_HALL, cx - 50, cz - 140, cx - 26, cz - 120, 2, 3, 1));
        out.add(new Hall(HallKind.RESIDENCE, cx + 156, cz - 134, cx + 184, cz - 112, 2, 0, 1));
        return out;
    }

    /** The trap forest zone in the estate's north-west. */
    public static boolean trapForest(Plan plan, int x, int z) {
        // Spans the estate's north-west from tier 1 (dz -44) to tier 3 (dz -202).
        int dx = x - plan.centreX, dz = z - plan.centreZ;
        return dx >= -202 && dx <= -116 && dz >= -202 && dz <= -44;
    }

    public static boolean range(Plan plan, int x, int z) {
        int dx = x - plan.centreX, dz = z - plan.centreZ;
        // Fixed rectangle in the estate's south-west, on tier 0.
        return dx >= -192 && dx <= -152 && dz >= 132 && dz <= 196;
    }

    public static boolean poisonGarden(Plan plan, int x, int z) {
        int dx = x - plan.centreX, dz = z - plan.centreZ;
        // Fixed rectangle in the estate's east, on tier 1.
        return dx >= 100 && dx <= 164 && dz >= -46 && dz <= 18;
    }

    /** Estate greenery: fixed tree points, trees lining the central axis, and fixed rock pillars. */
    private static void estateGreen(long seed, int cx, int cz, java.util.List<Tree> trees,
                                    java.util.List<Pillar> pillars) {
        // Thirty fixed {dx, dz} tree offsets from the centre.
        int[][] at = {
            {-24,150},{24,196},{-40,186},{40,186},{-60,150},
            {-20,44},{20,44},{-36,46},{36,46},{-30,-84},{30,-84},{-40,-150},{40,-150},
            {160,-96},{190,-60},{190,34},{84,50},{-84,50},{150,56},{-140,80},{-80,170},
            {130,196},{120,136},{-100,-176},{120,-170},{0,-190},{-170,30},{-110,30},{176,-20},{96,-80},
        };
        for (int i = 0; i < at.length; i++) {
            // Per-point hash: height 6-8 and crown 3-4.
            long h = CityPlanner.mix(seed ^ 0x7eeL, i, 3);
            trees.add(new Tree(cx + at[i][0], cz + at[i][1], 6 + Math.floorMod(h, 3),
                3 + Math.floorMod(h >>> 8, 2)));
        }
        // Trees on both sides of the central axis, skipping the inner walls and a few cross bands.
        for (int dz = 196; dz >= -196; dz -= 22) {
            // From 196 in steps of 22, the values 196, 174, 152, 108, 86, 20, -2, -24, -46, -90,
            // -112, -134 and -178 survive these bands.
            if (Math.abs(dz - TIER1_DZ) < 10 || Math.abs(dz - TIER2_DZ) < 8 || Math.abs(dz - TIER3_DZ) < 8
                    || dz >= 124 && dz <= 135 || dz >= 36 && dz <= 47 || dz >= -104 && dz <= -93
                    || dz >= -176 && dz <= -165) continue;
            for (int side = -1; side <= 1; side += 2) {
                // Trees flank the axis 11 columns to either side.
                int x = cx + side * 11;
                int z = cz + dz;
                // Skip trees that would stand on or near a hall.
                boolean clear = true;
                // The fixed hall list is rebuilt per candidate; with margin 6, dz -2 and -24 fall
                // in the inner hall, and -112 and -134 in the library.
                for (Hall h : halls(cx, cz))
                    if (h.contains(x, z, CELL - 2)) { clear = false; break; }
                if (clear) {
                    // Axis trees are height 6, crown 3.
                    trees.add(new Tree(x, z, CELL - 2, 3));
                }
            }
        }
        // Rows are {dx, dz, radius, height}, mostly in the estate's north.
        int[][] rock = {
            {-180,-180,5,26},{-150,-120,4,18},{-186,-90,3,14},{-130,-175,4,22},
            {-160,-64,3,12},{40,-196,5,28},{116,-194,5,24},{150,-184,7,34},
            {186,-190,5,22},{-40,-196,4,20},{186,-140,4,16},
        };
        for (int i = 0; i < rock.length; i++) {
            pillars.add(new Pillar(cx + rock[i][0], cz + rock[i][1], rock[i][2],
                rock[i][3], (int) CityPlanner.mix(seed, i, 197)));
        }
    }

    /** Karst pillars scattered in a band just outside the city wall, clear of the gate axes and the canal. */
    private static void karstRing(long seed, int cx, int cz, int half, java.util.List<Pillar> pillars) {
        int n = 48;
        for (int i = 0; i < n; i++) {
            long h = CityPlanner.mix(seed ^ 0x6a257L, i, 0xb);
            // Jitter moves each angle by up to 99/160 of one 1/48 step.
            double a = 2 * Math.PI * (i + Math.floorMod(h, 100) / 160.0) / n;
            // r runs from half + 18 to half + 97.
            double r = half + 18 + Math.floorMod(h >>> 8, 80);
            double sx = Math.cos(a), sz = Math.sin(a);
            // Dividing by the larger of |cos| and |sin| moves the point onto the square of
            // Chebyshev radius r; at 45 degrees both are about 0.707 and x = z is about r.
            double k = r / Math.max(Math.abs(sx), Math.abs(sz));
            int x = (int) Math.round(sx * k), z = (int) Math.round(sz * k);
            // Points within 48 of either axis or 24 of the canal line are dropped without
            // replacement, so at most 48 pillars result.
            if (Math.abs(x) < 48 || Math.abs(z) < 48 || Math.abs(z - CANAL_DZ) < 24) continue;
            // Radius 4-9; height is the smaller of 2.5 times the radius and 9-22, so radius 4 caps
            // at 10.
            int radius = 4 + Math.floorMod(h >>> 16, 6), height = Math.min(radius * 5 / 2, 9 + Math.floorMod(h >>> 24, 14));
            pillars.add(new Pillar(cx + x, cz + z, radius, height, (int) (h >>> 32)));
        }
    }

    /**
     * z is masked to its low 32 bits so a negative z leaves the high word untouched; with no
     * overlapping bits the XOR acts as an OR.
     */
    private static long key(int chunkX, int chunkZ) { return ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL); }
    /** The chunk key used by the plan's indexes. */
    public static long chunkKey(int chunkX, int chunkZ) { return key(chunkX, chunkZ); }

    private static int[] box(int x0, int z0, int x1, int z1) { return new int[]{x0, z0, x1, z1}; }

    /** Maps each chunk key to the indices of the boxes that touch that chunk. */
    private static java.util.Map<Long, int[]> index(int n, java.util.function.IntFunction<int[]> boxes) {
        java.util.HashMap<Long, java.util.List<Integer>> lists = new java.util.HashMap<>();
        for (int i = 0; i < n; i++) {
            int[] b = boxes.apply(i);
            // Chunks from x0 >> 4 to x1 >> 4 inclusive; a box from 0 to 16 lists chunks 0 and 1.
            for (int x = b[0] >> 4; x <= b[2] >> 4; x++)
                for (int z = b[1] >> 4; z <= b[3] >> 4; z++)
                    lists.computeIfAbsent(key(x, z), k -> new java.util.ArrayList<>()).add(i);
        }
        java.util.HashMap<Long, int[]> out = new java.util.HashMap<>(lists.size() * 2);
        for (java.util.Map.Entry<Long, java.util.List<Integer>> e : lists.entrySet())
            out.put(e.getKey(), e.getValue().stream().mapToInt(Integer::intValue).toArray());
        // The returned map cannot be modified.
        return java.util.Map.copyOf(out);
    }
    /** The medicine hall footprint as {x0, z0, x1, z1}. */
    public static int[] medicineHall(Plan plan) {
        int x0 = plan.centreX + HALL_EAST;
        int z1 = plan.centreZ + EH - HALL_SOUTH;
        // For centre (cx, cz) this is {cx+24, cz+162, cx+46, cz+176}, 23 wide and 15 deep on tier
        // 0.
        return new int[]{x0, z1 - HALL_D + 1, x0 + HALL_W - 1, z1};
    }
}
