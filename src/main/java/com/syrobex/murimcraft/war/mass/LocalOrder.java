package com.syrobex.murimcraft.war.mass;

import com.syrobex.murimcraft.war.UnitType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A field order to one team of an engaged army's line, packed four bits per
 * team into an order word.
 *
 * <p>
 * {@link #PRESS}, {@link #STAND_BACK}, {@link #ADVANCE} and {@link #CHARGE}
 * move a soldier's stand along the line's heading. {@link #FACE_LEFT},
 * {@link #FACE_RIGHT} and {@link #FACE_REAR} turn the stand a quarter or half
 * turn about the line's centre when every team shares the order, else about
 * the team's own centre. Charge belongs to cavalry and Hold fire to archers;
 * in other hands they read as Follow.
 */
public enum LocalOrder {
    /**
     * The order of constants is the wire code; appending is fine, but reordering changes every
     * stored order word.
     */
    FOLLOW, PRESS, STAND_BACK, FACE_LEFT, FACE_RIGHT, FACE_REAR, ADVANCE, HOLD, CHARGE, HOLD_FIRE;

    // Sides a facing order turns to.
    public static final int FRONT = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int REAR = 3;

    /** How far Press moves a stand forward (blocks). */
    public static final double PRESS_STEP = 2.0;
    /** How far Stand back moves a stand rearward (blocks). */
    public static final double BACK_STEP = 6.0;
    /** How far Advance moves a stand forward (blocks). */
    public static final double ADVANCE_STEP = 8.0;
    /** How far Charge moves a stand forward (blocks). */
    public static final double CHARGE_STEP = 4.0;

    /** Bits per team in the order word; code 0 is Follow, and codes past the
     * last order read as Follow too. */
    public static final int WIRE_BITS = 4;
    /**
     * WIRE_MASK is 15, so at most 16 codes fit; adding more than six orders would overflow a
     * team's nibble.
     */
    public static final int WIRE_MASK = (1 << WIRE_BITS) - 1;

    /** The orders every kind is offered; Charge and Hold fire are added per
     * kind by {@link #forType}. */
    public static final List<LocalOrder> BASE = List.of(FOLLOW, PRESS, STAND_BACK, FACE_LEFT, FACE_RIGHT,
            FACE_REAR, ADVANCE, HOLD);

    /** The wire word. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static LocalOrder byId(String id) {
        for (LocalOrder o : values()) {
            // Matching ignores case; an unknown or null id gives null.
            if (o.id().equalsIgnoreCase(id)) {
                return o;
            }
        }
        return null;
    }

    /** The one unit kind this order belongs to, or -1 for any kind. */
    public int kind() {
        return switch (this) {
            case CHARGE -> UnitType.CAVALRY.ordinal();
            case HOLD_FIRE -> UnitType.ARCHERS.ordinal();
            default -> -1;
        };
    }

    /** The order owned by {@code type} alone, or null if it owns none. */
    public static LocalOrder kindOf(int type) {
        for (LocalOrder o : values()) {
            // Returns the first owning order, so each kind should own at most one.
            if (o.kind() >= 0 && o.kind() == type) {
                return o;
            }
        }
        return null;
    }

    /** Whether {@code type} can take this order: any order but one owned by
     * another kind, which {@link #of(int, int, int)} reads as Follow. */
    public boolean fits(int type) {
        return kind() < 0 || kind() == type;
    }

    /** The orders offered for {@code type}: {@link #BASE}, plus the one the
     * kind owns, if any. */
    public static List<LocalOrder> forType(int type) {
        LocalOrder own = kindOf(type);
        if (own == null) {
            // BASE is immutable and shared; callers must not modify the returned list.
            return BASE;
        }
        List<LocalOrder> out = new ArrayList<>(BASE);
        out.add(own);
        return List.copyOf(out);
    }

    /** Whether the order applies to a line of {@code shape}: Follow and Hold
     * fire always, the rest only in a {@link #shaped} line. */
    public boolean takes(int shape) {
        return this == FOLLOW || this == HOLD_FIRE || shaped(shape);
    }

    /** The wire code (0 = Follow). */
    public int wire() {
        return ordinal();
    }

    /** The side this order faces, in {@link #FRONT} terms; non-facing orders
     * face the front. */
    public int side() {
        return switch (this) {
            case FACE_LEFT -> LEFT;
            case FACE_RIGHT -> RIGHT;
            case FACE_REAR -> REAR;
            default -> FRONT;
        };
    }

    /** The facing order for a {@link #side side} — Follow for the front. */
    public static LocalOrder facing(int side) {
        return switch (side) {
            case LEFT -> FACE_LEFT;
            case RIGHT -> FACE_RIGHT;
            case REAR -> FACE_REAR;
            default -> FOLLOW;
        };
    }

    /** Teams in a line, each {@link #TEAM_FILES} soldiers wide. */
    public static final int TEAMS = 4;
    public static final int TEAM_FILES = 3;

    /** The team soldier {@code k} fights in, wrapping every twelve soldiers. */
    public static int team(int k) {
        // Soldier 13 is in team 0 again: 13 % 12 = 1, then 1 / 3 = 0.
        return k % (TEAMS * TEAM_FILES) / TEAM_FILES;
    }

    public static LocalOrder of(int bits, int team) {
        return of(bits, team, -1);
    }

    /** Team {@code team}'s order in {@code bits} for a {@code type} body. Codes
     * past the last order, and orders owned by another kind, read as Follow. */
    public static LocalOrder of(int bits, int team, int type) {
        // Team q occupies bits 4q..4q+3. Example: bits 0x21, team 1 reads code 2, STAND_BACK.
        int o = bits >>> WIRE_BITS * team & WIRE_MASK;
        if (o >= values().length) {
            return FOLLOW;
        }
        LocalOrder order = values()[o];
        // A cavalry-only or archer-only order for another kind becomes Follow here, so apply never
        // acts on it.
        return order.kind() < 0 || order.kind() == type ? order : FOLLOW;
    }

    /** The order word from per-team orders; missing teams follow. */
    public static int bits(LocalOrder... teams) {
        int b = 0;
        // Only the first four teams are packed; extra entries are ignored.
        for (int q = 0; q < Math.min(TEAMS, teams.length); q++) {
            b |= (teams[q] == null ? 0 : teams[q].wire()) << WIRE_BITS * q;
        }
        return b;
    }

    /** Whether a line of {@code shape} takes team orders; shapes 1 and 2 do not. */
    public static boolean shaped(int shape) {
        return shape != 1 && shape != 2;
    }

    /**
     * The order's move on one soldier's target {@code t} (soldier {@code k}) of
     * a line centred at {@code (cx, cz)} and faced {@code (hx, hz)}. Rank moves
     * shift the target along the heading; facing orders turn it about the line's
     * centre if every team shares the order, else about its own team's centre,
     * turning the soldier's heading in {@code t[2..3]} with it.
     */
    public static void apply(double[] t, int bits, boolean line, int shape, int k, double cx, double cz,
            double hx, double hz, int type) {
        // An empty word, a body not in line, or shapes 1 and 2 leave the target unchanged.
        if (bits == 0 || !line || !shaped(shape)) {
            return;
        }
        LocalOrder o = of(bits, team(k), type);
        if (o == FOLLOW || o == HOLD || o == HOLD_FIRE) {
            return;
        }
        // A zero heading has no direction to move or turn along, so the target is left alone.
        double len = Math.hypot(hx, hz);
        if (len < 1e-9) {
            return;
        }
        hx /= len;
        hz /= len;
        // Only the stand's position shifts; its heading is kept.
        if (o == PRESS || o == STAND_BACK || o == CHARGE || o == ADVANCE) { // Line move along the heading.
            double d = o == PRESS ? PRESS_STEP : o == CHARGE ? CHARGE_STEP : o == ADVANCE ? ADVANCE_STEP : -BACK_STEP;
            t[0] += hx * d;
            t[1] += hz * d;
            return;
        }
        boolean whole = true; // every team shares the order: turn about the line's centre
        for (int q = 0; q < TEAMS; q++) {
            // Compares kind-filtered orders, so a team whose order reads as Follow breaks the
            // shared turn.
            whole &= of(bits, q, type) == o;
        }
        double px = cx, pz = cz;
        if (!whole) {
            // Team offset across the line, 1.3 blocks per file. Example: team 0 centres at (1 -
            // 5.5) * 1.3 = -5.85.
            double across = (team(k) * TEAM_FILES + (TEAM_FILES - 1) / 2.0
                    - (TEAMS * TEAM_FILES - 1) / 2.0) * 1.3;
            // (-hz, hx) is the heading turned a quarter, the line's across axis.
            px += -hz * across;
            pz += hx * across;
        }
        double c, s;
        switch (o) {
            case FACE_LEFT -> { // quarter turn one way
                c = 0;
                s = 1;
            }
            case FACE_RIGHT -> { // quarter turn the other way
                c = 0;
                s = -1;
            }
            default -> { // about face
                c = -1;
                s = 0;
            }
        }
        double dx = t[0] - px, dz = t[1] - pz;
        // Standard 2D rotation by the chosen quarter or half turn about (px, pz).
        t[0] = px + dx * c - dz * s;
        t[1] = pz + dx * s + dz * c;
        if (t.length > 3) { // the soldier's heading turns with the block
            double fx = t[2], fz = t[3];
            t[2] = fx * c - fz * s;
            t[3] = fx * s + fz * c;
        }
    }

    // -- facing from a direction --

    /** Which side of a line headed {@code (hx, hz)} the direction
     * {@code (dx, dz)} falls on: front or rear within 60° of the heading,
     * otherwise left or right. Degenerate vectors read as the front. */
    public static int sideOf(double hx, double hz, double dx, double dz) {
        double len = Math.hypot(dx, dz), hl = Math.hypot(hx, hz);
        if (len < 1e-9 || hl < 1e-9) {
            return FRONT;
        }
        double cos = (dx * hx + dz * hz) / (len * hl);
        // cos 0.5 is the 60° boundary; exactly 60° counts as front or rear.
        if (cos >= 0.5) {
            return FRONT;
        }
        if (cos <= -0.5) {
            return REAR;
        }
        // Cross product sign picks the side, matching the across axis used in apply.
        double left = dx * -hz + dz * hx;
        return left > 0 ? LEFT : RIGHT;
    }
}
