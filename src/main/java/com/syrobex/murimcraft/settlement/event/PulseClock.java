package com.syrobex.murimcraft.settlement.event;

/** Parity of absolute game time in 20-tick pulses. */
public final class PulseClock {
    private PulseClock() {}

    /** True in every other 20-tick window. */
    public static boolean everyOtherPulse(long gameTime) {
        // Example: ticks 0-19 give true, 20-39 false, 40-59 true.
        return ((gameTime / 20L) & 1L) == 0L;
    }
}
