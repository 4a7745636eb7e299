package com.syrobex.murimcraft.war;

/**
 * How war time passes while nobody ticks it: a dedicated server catches up
 * the missed time, a local world pauses.
 */
public final class WarClock {
    private WarClock() {
    }

    public enum Mode {
        /** Local world — time stops with the player. */
        PAUSE,
        /** Dedicated server — missed time is caught up. */
        CATCH_UP
    }

    /**
     * Only a dedicated server catches up.
     */
    public static Mode mode(boolean dedicatedServer) {
        return dedicatedServer ? Mode.CATCH_UP : Mode.PAUSE;
    }

    /**
     * Minutes owed since the last tick, capped at {@code maxDays} and floored
     * to whole steps; 0 when paused, on the first tick or for non-positive
     * settings.
     *
     * @param lastTickMs the previous stamp (0 = first tick)
     * @param nowMs      the current tick's start
     */
    public static int minutes(Mode mode, long lastTickMs, long nowMs, int stepMinutes, int maxDays) {
        if (mode == Mode.PAUSE || lastTickMs <= 0 || nowMs <= lastTickMs
                || stepMinutes <= 0 || maxDays <= 0) {
            return 0;
        }
        // Whole minutes only; the cap keeps a long outage from flooding the simulation.
        long elapsed = (nowMs - lastTickMs) / 60_000L;
        long cap = (long) maxDays * 24L * 60L;
        // Example: 95 minutes elapsed with 30-minute steps gives 90; the remainder is dropped.
        return (int) (Math.min(elapsed, cap) / stepMinutes * stepMinutes);
    }
}
