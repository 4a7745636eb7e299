package com.syrobex.murimcraft.combat.chain;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Where a wielder stands in an attack chain: the step of the last press, its key and when it came.
 * A press on another key, or after the reset window, starts the chain over.
 */
public final class ChainIndex {
    private int step = -1;
    private @Nullable Identifier key;
    /**
     * Far in the past, yet only a quarter of the long range, so now - at cannot overflow.
     */
    private long at = Long.MIN_VALUE / 4;

    /** The reset window in ticks: {@code reset} swing windows, at least one tick. */
    public static int resetTicks(float reset, float cooldownTicks) {
        // Reset 2 over a 10-tick window gives 20 ticks; the floor of 1 keeps a tiny window from
        // rounding to 0.
        return Math.max(1, Math.round(reset * cooldownTicks));
    }

    /** Advance the chain for a press and return the step it plays. */
    public int press(long now, Identifier key, int size, int resetTicks) {
        // A new key, an idle wielder or a reset chain starts at the first swing; otherwise it
        // moves on and wraps after the finisher.
        if (step < 0 || !key.equals(this.key) || now - at > resetTicks || size <= 0) step = 0;
        else step = (step + 1) % size;
        this.key = key;
        at = now;
        return step;
    }

    /** Take over a step played elsewhere, so the next press continues from it. */
    public void sync(int step, int size, long start, Identifier key) {
        // A step played elsewhere is folded into this chain's size; a size of 0 or less pins it to
        // 0.
        this.step = size <= 0 ? 0 : Math.floorMod(step, size);
        this.key = key;
        at = start;
    }

    /** Drop back so the next press plays the first swing. */
    public void reset() {
        // Only the step is cleared; press treats a negative step as a fresh start whatever key and
        // time remain.
        step = -1;
    }
}
