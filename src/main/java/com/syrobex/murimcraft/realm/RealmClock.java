package com.syrobex.murimcraft.realm;

/**
 * The realm's day count, pure: which day a clock time falls on, and how many
 * days to work through now.
 */
public final class RealmClock {
    private RealmClock() {
    }

    /** The work owed: {@code run} days now (capped), {@code skipped} days dropped, and the new {@code last} day. */
    public record Due(int run, long skipped, long last) {
    }

    public static long day(long clockTime, int ticksPerDay) {
        // floorDiv keeps negative times on earlier days: -1 tick is day -1, not day 0.
        return Math.floorDiv(clockTime, ticksPerDay);
    }

    /**
     * The days between {@code last} and {@code today}, at most
     * {@code maxCatchUp} of them run; the rest are reported as skipped.
     */
    public static Due due(long last, long today, int maxCatchUp) {
        if (today <= last) {
            // A clock that went backwards moves last down to today, so no days run.
            return new Due(0, 0L, today);
        }
        long behind = today - last;
        // Five days behind with a catch-up of 3 runs 3 and reports 2 as skipped.
        int run = (int) Math.min(behind, maxCatchUp);
        return new Due(run, behind - run, today);
    }
}
