package com.syrobex.murimcraft.village.city;

/**
 * The estate grounds: what surface each spot gets, the hedge grid, ponds,
 * rocks, the gallery bays on the cross rows and the ledges between tiers.
 */
final class TangEstate {

    private TangEstate() { }

    // one cross row per tier, as a dz range
    static final int[][] CROSS = {{128, 131}, {40, 43}, {-100, -97}, {-172, -169}};

    /** The tier 0 training yard: dx from, dx to, dz from, dz to. */
    static final int[] TRAIN = {138, 188, 116, 146};
    /** The moon gate's distance from the axis. */
    static final int MOON_X = 40;

    /** One cell of the hedge grid. */
    static final int CELL = 24;
    static final int PATH_W = 3;
    static final int AXIS_HEDGE = 4;
    /** Gallery bays along the cross rows. */
    static final int BAY0 = 20;
    static final int BAY = 16;
    static final int BAY_STEP = 24;

    /** Ledge step depth and reach. */
    static final int LEDGE = 6;
    static final int LEDGE_FACE = 10;
    /** Steps per flight, and the landing between flights. */
    static final int FLIGHT = 10;
    static final int LANDING = 3;

    enum Surface {
        FOREST,
        RANGE,
        POISON,
        TRAINING,
        MOON,
        GALLERY,
        AXIS,
        CROSS,
        PATH,
        COURT,
        KERB,
        RIM,
        POND,
        HEDGE,
        ROCK,
        LAWN;

        /** Paved or built ground, as against planting and water. */
        boolean hard() {
            // Only planted or water surfaces count as soft; every other kind is hard.
            return this != LAWN && this != HEDGE && this != POND && this != FOREST && this != POISON;
        }
    }

    static Surface surface(TangCity.Plan plan, int dx, int dz) {
        int x = plan.centreX() + dx, z = plan.centreZ() + dz;
        int tier = TangCity.tier(dz);
        int a = Math.abs(dx);
        if (TangCity.trapForest(plan, x, z)) return Surface.FOREST;
        if (TangCity.range(plan, x, z)) return Surface.RANGE;
        if (TangCity.poisonGarden(plan, x, z)) return Surface.POISON;
        if (training(tier, dx, dz)) return Surface.TRAINING;
        // The moon gate is two columns wide on each side at MOON_X and MOON_X + 1, reaching 8
        // either way from the middle of the cross row.
        int mid = (CROSS[tier][0] + CROSS[tier][1]) / 2;
        if ((a == MOON_X || a == MOON_X + 1) && Math.abs(dz - mid) <= 8) return Surface.MOON;
        boolean cross = dz >= CROSS[tier][0] && dz <= CROSS[tier][1];
        boolean crossEdge = dz == CROSS[tier][0] - 1 || dz == CROSS[tier][1] + 1;
        // Bays take the cross row and the hedge line on each side of it.
        if ((cross || crossEdge) && galleryBay(plan, dx, tier)) return Surface.GALLERY;
        if (a <= PATH_W) return Surface.AXIS;
        if (cross) return Surface.CROSS;
        int hd = hallDist(plan, x, z, tier);
        if (hd <= 8) return Surface.COURT;
        switch (pondAt(plan, dx, dz, tier)) {
            case 1:
                return Surface.RIM;
            case 2:
                return Surface.POND;
            case 3:
                return Surface.LAWN;
            default:
                break;
        }
        if (underTree(plan, x, z)) return Surface.LAWN;
        // u runs from the axis outward, mirrored on both sides; v follows dz.
        int u = Math.floorMod(a, CELL), v = Math.floorMod(dz, CELL);
        if (u >= CELL - PATH_W || v < PATH_W) return Surface.PATH;
        boolean eu = hedgeU(a), ev = hedgeV(dz, tier);
        // a gap through each hedge line
        if (eu && !ev && Math.abs(v - 13) <= 1 || ev && !eu && Math.abs(u - 10) <= 1) return Surface.PATH;
        int type = cellType(plan, dx, dz);
        // Cell interiors take the cell's type, but a ring one step beyond the court margin (hd 9)
        // is kept as hedge or kerb.
        if (!eu && !ev && hd != 9) {
            return type == 0 ? Surface.COURT : type == 1 ? Surface.ROCK : Surface.LAWN;
        }
        return type == 0 ? Surface.KERB : Surface.HEDGE;
    }

    static boolean hedgeU(int a) {
        int u = Math.floorMod(a, CELL);
        // Hedge lines at u 20 and 0, plus one at AXIS_HEDGE beside the axis path; u 0 only from
        // the first full cell outward.
        return a == AXIS_HEDGE || u == 20 || u == 0 && a >= CELL;
    }

    static boolean hedgeV(int dz, int tier) {
        int v = Math.floorMod(dz, CELL);
        return v == 3 || v == 23 || dz == CROSS[tier][0] - 1 || dz == CROSS[tier][1] + 1;
    }

    /** 0 for a court, 1 for rocks, 2 for lawn; one pick per grid cell. */
    static int cellType(TangCity.Plan plan, int dx, int dz) {
        // The key pairs the side with the cell count from the axis, so mirrored cells on both
        // sides pick on their own.
        long c = CityPlanner.mix(0x6a2de5L ^ plan.centreX(),
                (dx < 0 ? -1 : 1) * (Math.abs(dx) / CELL + 1), Math.floorDiv(dz, CELL));
        int r = (int) Math.floorMod(c >>> 7, 100L);
        // Roughly 35 in 100 cells are courts, 30 rocks and 35 lawn.
        return r < 35 ? 0 : r < 65 ? 1 : 2;
    }

    static boolean training(int tier, int dx, int dz) {
        return tier == 0 && dx >= TRAIN[0] && dx <= TRAIN[1]
                && dz >= TRAIN[2] && dz <= TRAIN[3];
    }

    /** Chebyshev distance to the nearest hall on the tier, 0 inside one. */
    static int hallDist(TangCity.Plan plan, int x, int z, int tier) {
        int best = Integer.MAX_VALUE;
        for (TangCity.Hall h : plan.halls()) {
            if (h.tier() != tier) continue;
            best = Math.min(best,
                    Math.max(Math.max(h.x0() - x, x - h.x1()), Math.max(Math.max(h.z0() - z, z - h.z1()), 0)));
        }
        if (tier == 3) {
            int px = plan.centreX(), pz = plan.centreZ() - 186;
            // Tier 3 also measures to a square of half-width 6 at dz -186 on the axis.
            best = Math.min(best, Math.max(Math.max(Math.abs(x - px), Math.abs(z - pz)) - 6, 0));
        }
        if (tier == 0) {
            int[] m = TangCity.medicineHall(plan);
            best = Math.min(best, Math.max(Math.max(m[0] - x, x - m[2]), Math.max(Math.max(m[1] - z, z - m[3]), 0)));
        }
        return best;
    }

    static boolean underTree(TangCity.Plan plan, int x, int z) {
        int[] idx = plan.treeIndex().get(TangCity.chunkKey(x >> 4, z >> 4));
        if (idx == null) return false;
        for (int i : idx) {
            TangCity.Tree t = plan.trees().get(i);
            int ex = x - t.x(), ez = z - t.z();
            int r = t.crown() + 1;
            // The +1 on r squared widens the round crown a little at the diagonals.
            if (ex * ex + ez * ez <= r * r + 1) return true;
        }
        return false;
    }

    /** Height of a rock mound at the spot: 0 for none, -1 for its fringe. */
    static int rockHeight(TangCity.Plan plan, int dx, int dz, int tier, long h) {
        // Mounds are kept off cells whose range reaches into another tier.
        if (TangCity.tier(dz + 4) != tier || TangCity.tier(dz - 4 - 18) != tier) return 0;
        long c = CityPlanner.mix(0x5c40L ^ plan.centreZ(),
                (dx < 0 ? -1 : 1) * (Math.abs(dx) / CELL + 1), Math.floorDiv(dz, CELL));
        int u = Math.floorMod(Math.abs(dx), CELL), v = Math.floorMod(dz, CELL);
        int best = 0;
        for (int i = 0; i < 3; i++) {
            // Each mound reads its own 16 bits of one hash.
            long k = c >>> (i * 16);
            // the third mound only one time in four
            if (i == 2 && (k & 3L) != 0) continue;
            int cu = 5 + Math.floorMod(k >>> 2, 11);
            int cv = 8 + Math.floorMod(k >>> 6, 11);
            int rad = 2 + (int) ((k >>> 10) & 1L);
            int peak = 3 + (int) ((k >>> 11) & 3L);
            double d = Math.sqrt((u - cu) * (u - cu) + (v - cv) * (v - cv));
            // Bit 3 of the spot's hash adds 0.8, roughening the mound's outline.
            int ht = (int) Math.floor(peak * (1 - d / (rad + 1))
                    + ((h >>> 3) & 1L) * 0.8);
            if (ht >= 1) best = Math.max(best, ht);
            else if (best == 0 && d <= rad + 1.6) best = -1;
        }
        return best;
    }

    static int bayStart(int a) {
        // Example: a = 50 gives 20 + 1 * 24 = 44, so the bay covers a 44 to 60.
        return BAY0 + Math.floorDiv(a - BAY0, BAY_STEP) * BAY_STEP;
    }

    /** Whether the whole bay at {@code dx} is free to carry a gallery along the tier's cross row. */
    static boolean galleryBay(TangCity.Plan plan, int dx, int tier) {
        int a = Math.abs(dx);
        // Bays are BAY + 1 columns wide, leaving a gap before the next bay starts BAY_STEP on.
        if (a < BAY0 || a - bayStart(a) > BAY) return false;
        int s = bayStart(a);
        int side = dx < 0 ? -1 : 1;
        for (int i = 0; i <= BAY; i += 2) {
            // The step jumps straight from the hedge line before the cross row to the one after
            // it.
            for (int row = CROSS[tier][0] - 1; row <= CROSS[tier][1] + 1; row += CROSS[tier][1] - CROSS[tier][0] + 2) {
                int sdx = side * (s + i);
                int x = plan.centreX() + sdx, z = plan.centreZ() + row;
                if (Math.abs(s + i - MOON_X) <= 3 || training(tier, sdx, row)) return false;
                if (TangCity.kind(plan, x, z) != TangGround.Kind.YARD || TangCity.trapForest(plan, x, z)
                        || TangCity.range(plan, x, z) || TangCity.poisonGarden(plan, x, z)
                        || hallDist(plan, x, z, tier) <= 4 || underTree(plan, x, z)) return false;
            }
        }
        return true;
    }

    /** The stairs between tiers: the axis stair and the two side stairs. */
    private static final int[] STAIR_X = {0, -150, 150};

    /** Ledge faces for a drop: one per ten, between one and four. */
    static int faces(int drop) {
        // Example: a drop of 25 rounds to 3 faces; 4 gives 0 and is raised to 1.
        return Math.clamp(Math.round(drop / 10.0F), 1, 4);
    }

    /** Run length of a stair; the tier 0 axis stair adds a landing between flights. */
    static int stairRun(int sx, int tier, int rise) {
        // One landing between each pair of flights: rise 25 makes 3 flights and 2 landings, run
        // 31.
        return sx == 0 && tier == 0 ? rise + LANDING * ((rise + FLIGHT - 1) / FLIGHT - 1) : rise;
    }

    /**
     * How far down step {@code k} lies; on the tier 0 axis stair a landing
     * step comes back negated.
     */
    static int stairDown(int sx, int tier, int k) {
        if (sx == 0 && tier == 0) {
            int seg = (k - 1) / (FLIGHT + LANDING);
            int pos = (k - 1) % (FLIGHT + LANDING);
            // Landing steps report the depth of the flight above, negated; k 11 to 13 give -10.
            return pos < FLIGHT ? seg * FLIGHT + pos + 1 : -(seg * FLIGHT + FLIGHT);
        }
        return k;
    }

    /** Height of the stepped ledge below a tier's upper edge, or 0 where there is none. */
    static int ledge(TangCity.Plan plan, int dx, int dz) {
        int tier = TangCity.tier(dz);
        if (tier == 3 || Math.abs(dx) > 208 || Math.abs(dz) > 208) return 0;
        int upper = tier == 0 ? 63 : tier == 1 ? -65 : -151;
        int k = dz - upper;
        int drop = TangTerrain.TIER_UP[tier + 1] - TangTerrain.TIER_UP[tier];
        int n = faces(drop);
        int i = (k - 1) / LEDGE + 1;
        // The tier's own lowest face is excluded, so at most n - 1 steps.
        if (k < 1 || i > n - 1) return 0;
        // keep the ledge off the stairs
        for (int sx : STAIR_X) {
            if (sx != 0 && tier < 1) continue;
            if (Math.abs(dx - sx) <= stairHalf(sx, tier) + 1) return 0;
        }
        int x = plan.centreX() + dx, z = plan.centreZ() + dz;
        TangGround.Kind kind = TangCity.kind(plan, x, z);
        if (kind != TangGround.Kind.YARD && kind != TangGround.Kind.ESTATE_WALL) return 0;
        if (TangCity.trapForest(plan, x, z) || TangCity.range(plan, x, z)
                || TangCity.poisonGarden(plan, x, z)
                || training(tier, dx, dz) || hallDist(plan, x, z, tier) <= 3) return 0;
        // Example: drop 30 in 3 faces gives 20 at step 1 and 10 at step 2.
        return drop - i * drop / n;
    }

    static int stairHalf(int sx, int tier) {
        // Side stairs are 2 each side of centre; the axis stair is 6 above tier 0 and 3 on it.
        return sx != 0 ? 2 : tier >= 1 ? 6 : 3;
    }

    /** 0 for no pond, 2 for water, 1 for its rim, 3 for the lawn round it. */
    static int pondAt(TangCity.Plan plan, int dx, int dz, int tier) {
        // Ponds fall in a 28 grid, about one cell in five, centred in the cell.
        long cell = CityPlanner.mix(0x90AD5L, Math.floorDiv(dx, 28), Math.floorDiv(dz, 28));
        if (Math.floorMod(cell, 5) != 0) return 0;
        int r = 4 + Math.floorMod(cell >>> 8, 3);
        int px = Math.floorDiv(dx, 28) * 28 + 14;
        int pz = Math.floorDiv(dz, 28) * 28 + 14;
        int ex = dx - px, ez = dz - pz, q = ex * ex + ez * ez;
        if (q > (r + 3) * (r + 3)) return 0;
        for (int[] c : new int[][] {{0, 0}, {r + 3, 0}, {-r - 3, 0}, {0, r + 3}, {0, -r - 3}}) {
            int ax = plan.centreX() + px + c[0], az = plan.centreZ() + pz + c[1];
            // the centre and four outer points must all lie on clear yard of this tier
            if (TangCity.tier(pz + c[1]) != tier
                    || TangCity.tier(pz + c[1] - 18 - 1) != tier
                    || TangCity.kind(plan, ax, az) != TangGround.Kind.YARD
                    || TangCity.trapForest(plan, ax, az) || TangCity.range(plan, ax, az)
                    || TangCity.poisonGarden(plan, ax, az)
                    || hallDist(plan, ax, az, tier) <= 8) return 0;
        }
        // Water within r, rim out to r + 1, lawn out to r + 3.
        return q > (r + 1) * (r + 1) ? 3 : q > r * r ? 1 : 2;
    }
}
