package com.syrobex.murimcraft.client.combat;

import com.syrobex.murimcraft.combat.MeridianMath;

import org.jspecify.annotations.Nullable;

/** The press-mode / hold state machine, isolated from input handling so it can be
 *  driven by synthetic ticks. {@link #tick} takes what happened this client tick
 *  and returns a point to send (or null). No I/O, no clocks; time is counted in
 *  ticks. */
public final class MeridianMode {

    public static final MeridianMath.Point[] CHOICES = {
        MeridianMath.Point.HEAD, MeridianMath.Point.CHEST, MeridianMath.Point.LEGS,
        MeridianMath.Point.ARMS, MeridianMath.Point.NECK
    };

    /** Held this many consecutive ticks == commit without release. */
    public static final int HOLD_TICKS = 12;
    /** Idle ticks after which guard mode drops on its own. */
    public static final int TIMEOUT_TICKS = 40 * 3;

    private boolean active;
    private int idle;
    private int held;
    private boolean holdUsed;

    public boolean active() {
        return active;
    }

    /**
     * Any change of mode resets the hold and idle counters.
     */
    public void set(boolean on) {
        active = on;
        idle = 0;
        held = 0;
        holdUsed = false;
    }

    /**
     * One client tick. {@code pressed} = the mode key fired this tick;
     * {@code down} = its current level; {@code choice} = index into {@link #CHOICES}
     * picked this tick (or -1); {@code screen} = a menu is up.
     *
     * @return the guard point to report this tick, or null
     */
    public MeridianMath.@Nullable Point tick(boolean pressed, boolean down, int choice, boolean screen) {
        if (screen) {
            if (active) set(false);
            return null;
        }

        if (!active) {
            // Any press enters guard mode; the entering press never commits a hold.
            if (pressed) {
                set(true);
                // holdUsed is set so the key still held from entering cannot commit a hold until
                // it is released and pressed again.
                held = down ? 1 : 0;
                holdUsed = true;
            }
            return null;
        }

        MeridianMath.Point out = null;
        // Out-of-range choices are ignored and do not reset the idle count.
        if (choice >= 0 && choice < CHOICES.length) {
            out = CHOICES[choice];
            idle = 0;
        }

        // A tap while already in mode with nothing held leaves the mode.
        if (pressed && !down && held == 0 && !holdUsed) {
            set(false);
            return out;
        }

        if (down) {
            // A fresh press arms a new hold.
            if (pressed && held == 0) holdUsed = false;
            held++;
            if (held >= HOLD_TICKS && !holdUsed) {
                holdUsed = true;
                idle = 0;
                // A completed hold with no choice picked reports RELEASE.
                return out != null ? out : MeridianMath.Point.RELEASE;
            }
        } else {
            // released
            if (held > 0 && !holdUsed) {
                set(false);
                return out;
            }
            held = 0;
            holdUsed = false;
        }

        // Counted after the checks above, so the mode drops on the 121st idle tick.
        if (++idle > TIMEOUT_TICKS) set(false);
        return out;
    }
}
