package com.syrobex.murimcraft.war.mass;

/** Formation shapes a squad can hold, as int ids.
 *
 *  <p>{@link #SKIRMISH} and {@link #LOOSE} are the line with wider spacing (see {@link #spacing});
 *  LOOSE figures are also jittered per figure in {@link SquadLayout#formed}.</p> */
public final class SquadShape {
    public static final int LINE       = 0; // blocks side by side
    public static final int WEDGE      = 1; // squads stepped back from a point
    // Hollow square: front-line kinds on the four faces, the rest in the core.
    public static final int SQUARE     = 2;
    public static final int SKIRMISH   = 3; // the line in open order
    public static final int LOOSE      = 4; // the line spread out and jittered
    public static final int REAR_GUARD = 5; // the line with cavalry and siege held further back

    public static final int COUNT = 6;

    /**
     * Must stay in id order and hold COUNT entries, since name indexes it by id.
     */
    private static final String[] NAMES = {"line", "wedge", "square", "skirmish", "loose", "rear_guard"};

    private SquadShape() {}

    /**
     * Unknown ids print as "?" rather than throwing.
     */
    public static String name(int shape) {
        return shape >= 0 && shape < COUNT ? NAMES[shape] : "?";
    }

    /** Clamp a raw int to a known shape; an unknown value becomes the line. */
    public static int of(int raw) { return raw >= 0 && raw < COUNT ? raw : LINE; }

    /** Spacing multiplier applied to block and slot offsets under this shape. */
    public static double spacing(int shape) {
        return switch (shape) {
            case SKIRMISH -> 2.0;   // open order
            case LOOSE    -> 1.6;   // spread, plus jitter in SquadLayout.formed
            default       -> 1.0;   // normal pitch
        };
    }
}
