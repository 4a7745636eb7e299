package com.syrobex.murimcraft.hidden;

import com.syrobex.murimcraft.world.geo.WorldScale;

/**
 * The palace towns, as a single answer to <em>what stands here</em> for every
 * block of them, keyed on offsets from the palace centre.
 *
 * <p><b>One frame for both palaces.</b> The ring answers the part that is the
 * same for the North Sea Ice Palace and the beast palace: the apron, the moat,
 * the wall with its towers, and the single gate on the positive-z side with its
 * bridge over the moat.
 *
 * <p>Everything inside the ring differs. The North Sea Ice Palace stands on one
 * plateau, with an inner wall around its citadel and a civic ward between that
 * wall and the outer one. The beast palace climbs in terraces, with a citadel on
 * the top terrace, two arenas, the pens and a ward below.
 */
public final class FortressPlan {

    public static final int VANILLA_REACH = 8;
    public static final int CHUNK_REACH = 36;

    /** The radius band, scaled by {@link WorldScale}. */
    public static final int MIN_RADIUS = WorldScale.of(10640);
    public static final int MAX_RADIUS = WorldScale.of(11360);
    public static final int BIOME_MARGIN = 640;

    /** Distance from the centre to the line of the outer wall. */
    public static final int WALL = VANILLA_REACH * 3 * 22;
    /** Half of the wall's thickness, each side of its line. */
    public static final int THICK_HALF = 6;
    public static final int WALK = 17;
    public static final int CROWN = 21;
    public static final int TOWER_TOP = 32;
    public static final int PASSAGE_CLEAR = 8;
    /** Half the width of the gate passage and the spine through it. */
    public static final int PASSAGE = 6;
    /** The moat band, outside the wall. */
    public static final int MOAT_IN = WALL + 10;
    public static final int MOAT_OUT = WALL + 28;
    /** The outer edge of the apron; beyond it the plan answers {@link Cell#OUT}. */
    public static final int APRON = WALL + 48;

    /** The line of the North Sea Ice Palace's inner wall. */
    public static final int INNER = WALL / 3;
    /** The edge of the North Sea Ice Palace's citadel, inside the inner wall. */
    public static final int COURT = 160;
    /**
     * How far the North Sea Ice Palace's plateau stands above the gate floor, in
     * world blocks.
     */
    public static final int CITADEL_RISE = VANILLA_REACH;

    public static final int FOUNDATION = 6;

    public static final int JAMB_X = 7;

    /** A point in the moat, beside the bridge. */
    public static final int MOAT_SAMPLE_X = 20;
    public static final int MOAT_SAMPLE_Z = 546;

    public static final boolean CITIES_SHIPPED = false;

    private FortressPlan() {}

    /** True for the places this plan shapes a town around; none at present. */
    public static boolean isFortress(String sect) {
        return false;
    }

    /** True for the palace towns. */
    public static boolean isPalace(String sect) {
        return "north_sea_ice_palace".equals(sect) || "beast_palace".equals(sect);
    }

    // ---- the ring ------------------------------------------------------------

    /** What stands at a block of a palace town. */
    public enum Cell {
        OUT,        // beyond the apron
        APRON,      // the ground around the moat
        MOAT,       // the ditch outside the wall
        BRIDGE,     // the spine's crossing over the moat
        WALL,       // the wall band
        TOWER,      // the solid towers and piers along the wall
        GATE,       // the spine's passage through the wall
        INNER,
        AVENUE,
        STREET,
        PLAZA,
        COURT,
        HALL,
        SIDE,
        SPIRE,
        LAKE,
        TEMPLE,
        QUARTERS,
        HOUSE,
        MARKET,
        SMITH,
        GRANARY,
        GREEN,
        BARRACK,
        ARENA,
        PEN
    }

    /**
     * What stands at an offset from the palace centre: the ring where it answers,
     * otherwise the layout of the palace inside it.
     */
    public static Cell cell(String sect, int x, int z) {
        Cell ring = ring(x, z);
        if (ring != null) return ring;
        // Inside the walls each palace has its own layout.
        if ("north_sea_ice_palace".equals(sect)) return ice(x, z);
        if ("beast_palace".equals(sect)) return beast(x, z);
        // Any other sect gets a plain court.
        return Cell.COURT;
    }

    /**
     * The part of the plan shared by both palaces: the apron, moat, wall, towers,
     * gate and bridge, or {@code null} inside the wall.
     */
    public static Cell ring(int x, int z) {
        // Folding to absolute offsets makes the plan a square ring, so band is the Chebyshev
        // distance from the centre. With WALL = 528, the apron ends at band 576 and everything
        // beyond it is OUT.
        final int ax = Math.abs(x), az = Math.abs(z);
        final int band = Math.max(ax, az);
        if (band > APRON) return Cell.OUT;
        // The spine runs out through the gate and over the moat on the positive-z side.
        boolean spine = x >= -PASSAGE && x <= PASSAGE && z > WALL - 40;
        // The bridge runs over z 535..564. That covers the outer half of the wall band, the moat
        // (538..556) and 8 blocks of apron past it.
        if (spine && z > WALL + THICK_HALF && z <= MOAT_OUT + 8) return Cell.BRIDGE;
        // The gate takes z 522..534, the full wall band of 528 ± 6. Since the bridge test above
        // already took z > 534, the two never overlap.
        if (spine && z >= WALL - THICK_HALF && z <= WALL + THICK_HALF) return Cell.GATE;
        // Towers win over the wall band and the moat they stand in.
        if (tower(x, z, ax, az)) return Cell.TOWER;
        if (band >= WALL - THICK_HALF && band <= WALL + THICK_HALF) return Cell.WALL;
        if (band >= MOAT_IN && band <= MOAT_OUT) return Cell.MOAT;
        // After the checks above, this catches the band 535..537 between the wall and the moat,
        // and 557..576 beyond the moat.
        if (band > WALL + THICK_HALF) return Cell.APRON;
        // A null result means inside the wall (band < 522), where each palace supplies its own
        // layout.
        return null;
    }

    /**
     * How far the ground at an offset stands above the gate floor, in world blocks.
     * The North Sea Ice Palace stands on one plateau, with a ramp down through the
     * inner gate on the spine; the beast palace stands on terraces; anything else
     * is flat.
     */
    public static int rise(String sect, int x, int z) {
        if ("beast_palace".equals(sect)) return beastRise(x, z);
        if (!"north_sea_ice_palace".equals(sect)) return 0;
        // The ramp covers z 164..180 on the spine. The rise falls one block per two: z = 164 gives
        // 8, z = 172 gives 4, and z = 180 gives 0.
        if (Math.abs(x) <= PASSAGE && z >= INNER - 12 && z <= INNER + 4) {
            return Math.max(0, CITADEL_RISE - (z - (INNER - 12)) / 2);
        }
        // The plateau ends at band 171, just inside the inner wall band (172..180). Everything
        // outside it, the ward included, lies at the gate floor.
        return Math.max(Math.abs(x), Math.abs(z)) <= INNER - 5 ? CITADEL_RISE : 0;
    }

    /**
     * The beast palace's terraces: 16 around the citadel, 10 and 5 below it, with
     * the avenue on the centre line stepping down from one to the next.
     */
    private static int beastRise(int x, int z) {
        int band = Math.max(Math.abs(x), Math.abs(z));
        // The terrace edges, at bands 80, 200 and 320, fall inside the terrace wall bands that
        // beast() paints as INNER (78..86, 196..206, 316..326).
        int rise = band <= 80 ? 16 : band <= 200 ? 10 : band <= 320 ? 5 : 0;
        // The avenue overrides the terrace steps so that players can climb through the openings
        // left in the terrace walls.
        if (Math.abs(x) <= 6 && z >= 72) {
            if (z <= 96)
                return 16 - (z - 72) / 4;          // down from the citadel terrace
            if (z <= 190) return 10;                // the middle terrace
            // Integer division yields 10 at z = 190 and 6 at z = 214, so the next block, at 5, is
            // a single step down.
            if (z <= 214) return 10 - (z - 190) / 5;
            if (z <= 310) return 5;                 // the outer terrace
            // Over z 310..330 the rise falls from 5 to 0. The max keeps it from going negative.
            if (z <= 330) return Math.max(0, 5 - (z - 310) / 4);
            return 0;                               // the gate floor
        }
        return rise;
    }

    /**
     * The y of the ground block at an offset: the floor risen by the plan, one
     * below the height a player stands at.
     */
    public static int ground(String sect, int floor, int x, int z) {
        // Subtracting 1 converts standing height to the ground block. A flat spot with floor 64
        // gives y = 63.
        return floor + rise(sect, x, z) - 1;
    }

    private static boolean tower(int x, int z, int ax, int az) {
        // the corner towers
        if (ax >= WALL - 16 && az >= WALL - 16 && ax <= WALL + 10 && az <= WALL + 10) return true;
        // the towers in the middle of the two x-walls and the negative-z wall
        if (az <= 12 && ax >= WALL - THICK_HALF && ax <= WALL + THICK_HALF) return true;
        if (z < 0 && ax <= 12 && az >= WALL - THICK_HALF && az <= WALL + THICK_HALF) return true;
        // the pair flanking the gate
        if (z > 0 && ax >= 8 && ax <= 18 && az >= WALL - 8 && az <= WALL + 8) return true;
        // and the piers just outside the middle towers
        if (az <= THICK_HALF + 10 && ax >= WALL + THICK_HALF + 1 && ax <= WALL + THICK_HALF + 12) return true;
        // The negative-z wall gets its own middle pier here. The positive-z side has the gate and
        // bridge in that place instead.
        return z < 0 && ax <= THICK_HALF + 10 && az >= WALL + THICK_HALF + 1 && az <= WALL + THICK_HALF + 12;
    }

    // ---- North Sea Ice ---------------------------------------------------------------

    /**
     * Inside the walls of the North Sea Ice Palace: the inner wall ring, broken by
     * the avenue, with the citadel inside it and the ward outside it.
     */
    private static Cell ice(int x, int z) {
        int ax = Math.abs(x), az = Math.abs(z);
        int band = Math.max(ax, az);
        // The inner wall ring is band 172..180, which is INNER ± 4. The 11-wide gap at |x| ≤ 5, z
        // 170..182 lets the avenue through, and that gap is then painted by ward().
        if ((x >= -5 && x <= 5 && z >= 170 && z <= 182) || band < 172 || band > 180)
            return band <= COURT ? citadel(x, z) : ward(x, z);
        return Cell.INNER;
    }

    private static Cell ward(int x, int z) {
        int ax = Math.abs(x), az = Math.abs(z);
        int band = Math.max(ax, az);
        // the avenue from the gate to the inner wall, and the plaza inside the gate
        if (ax <= 8 && z > COURT) return Cell.AVENUE;
        // The plaza spans z 470..510. That reaches through the inner half of the wall band, but
        // ring() answers there first, so only z 470..521 ever gets here.
        if (ax <= 40 && z >= 470 && z <= 510) return Cell.PLAZA;
        if (band >= 500) return Cell.STREET;
        // Lots in 48-block blocks between the streets, each district by its position.
        int gx = Math.floorMod(x, 48), gz = Math.floorMod(z, 48);
        // Each 48-block block has a 5-wide street on its low edges. A lot occupies 8..28 by 8..26,
        // and everything else in the block is court.
        if (gx < 5 || gz < 5) return Cell.STREET;
        if (gx >= 8 && gx <= 28 && gz >= 8 && gz <= 26) {
            if (x > 180 && z < -40) return Cell.GREEN;
            if (x < -180 && z < -40) return Cell.BARRACK;
            if (x > 160 && z > 40) return Cell.MARKET;
            if (x < -160 && z > 40) return Cell.SMITH;
            if (z < -200 && ax < 180) return Cell.GRANARY;
            return Cell.HOUSE;
        }
        return Cell.COURT;
    }

    // ---- beast_palace ---------------------------------------------------------------

    /** The beast palace inside its walls. */
    private static Cell beast(int x, int z) {
        int ax = Math.abs(x);
        int band = Math.max(ax, Math.abs(z));
        // Here the avenue stair runs over |x| ≤ 6 and z > 0, which is narrower than the 8-block
        // avenue painted elsewhere.
        boolean stair = ax <= 6 && z > 0;
        // The terrace walls, open where the avenue climbs through them.
        if (!stair && ((band >= 78 && band <= 86) || (band >= 196 && band <= 206)
                || (band >= 316 && band <= 326))) return Cell.INNER;
        // These are two disc-shaped arenas: radius 40 centred at (140, 30) and radius 36 centred
        // at (−150, 70). They are tested before the citadel and the ward, so they cut into both.
        if (arena(x, z, 140, 30, 40)
                || arena(x, z, -150, 70, 36)) return Cell.ARENA;
        if (pen(x, z)) return Cell.PEN;
        if (band <= 80) return beastCitadel(x, z);
        return beastWard(x, z);
    }

    /** Whether the offset lies within radius {@code r} of ({@code cx}, {@code cz}). */
    private static boolean arena(int x, int z, int cx, int cz, int r) {
        // The squares are computed in long so the comparison with r² cannot overflow, however far
        // the offsets reach.
        long x2 = x - cx, z2 = z - cz;
        return x2 * x2 + z2 * z2 <= (long) r * r;
    }

    /** The pens, in 28-block parcels with open lanes between them. */
    private static boolean pen(int x, int z) {
        int ax = Math.abs(x);
        if (ax < 48 || ax > 200 || z < 250 || z > 430) return false;
        // In each 28-block parcel, a 17 × 17 square is pen and the remaining 11 blocks form the
        // lanes.
        int u = Math.floorMod(x, 28), v = Math.floorMod(z, 28);
        return u <= 16 && v <= 16;
    }

    private static Cell beastCitadel(int x, int z) {
        // the avenue
        if (Math.abs(x) <= 8 && z >= 48) return Cell.AVENUE;
        // the hall
        if (x >= -28 && x <= 28 && z >= -44 && z <= -8) return Cell.HALL;
        // the temple behind the hall
        if (Math.max(Math.abs(x), Math.abs(z + 62)) <= 10)
            return Cell.TEMPLE;
        // everything else is court
        return Cell.COURT;
    }

    private static Cell beastWard(int x, int z) {
        int ax = Math.abs(x);
        int band = Math.max(ax, Math.abs(z));
        // the avenue up from the gate, and the plaza inside the gate
        if (ax <= 8 && z > 80) return Cell.AVENUE;
        if (ax <= 36 && z >= 470 && z <= 510) return Cell.PLAZA;
        if (band >= 500) return Cell.STREET;
        int gx = Math.floorMod(x, 48), gz = Math.floorMod(z, 48);
        if (gx < 5 || gz < 5) return Cell.STREET;
        if (gx >= 8 && gx <= 28 && gz >= 8 && gz <= 26) {
            if (x > 180) return Cell.MARKET;
            if (x < -180) return Cell.SMITH;
            if (z < -200) return Cell.GRANARY;
            return Cell.HOUSE;
        }
        return Cell.COURT;
    }

    /** The North Sea Ice Palace's citadel, inside the inner wall. */
    private static Cell citadel(int x, int z) {
        int ax = Math.abs(x);
        // the main hall and its two side halls
        if (x >= -24 && x <= 24 && z >= -42 && z <= -10) return Cell.HALL;
        if (x >= -60 && x <= -28 && z >= -34 && z <= -12) return Cell.SIDE;
        if (x >= 28 && x <= 60 && z >= -34 && z <= -12) return Cell.SIDE;
        // the spire on the axis behind the hall
        if (x >= -5 && x <= 5 && z >= -58 && z <= -46) return Cell.SPIRE;
        // the temple behind the spire
        if (x >= -18 && x <= 18 && z >= -120 && z <= -78) return Cell.TEMPLE;
        // the lake
        if (x <= -28 && x >= -120 && z >= 8 && z <= 90) return Cell.LAKE;
        // the quarters, in bays 18 apart
        if (z >= 20 && z <= 48 && ax >= 16 && ax <= 70 && Math.floorMod(x + 200, 18) < 12) return Cell.QUARTERS;
        return Cell.COURT;
    }
}
