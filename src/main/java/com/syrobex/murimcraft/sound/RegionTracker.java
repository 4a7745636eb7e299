package com.syrobex.murimcraft.sound;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The hysteresis that decides a region change — and nothing else.
 *
 * <p>Entering needs {@link #ENTER_TICKS} consecutive ticks inside the same
 * region; leaving needs {@link #LEAVE_TICKS} consecutive ticks farther than
 * {@link #EXIT_MARGIN} blocks outside it. The pick among several enclosing
 * regions falls to list order.
 */
public final class RegionTracker {

    /** Distance beyond the region's edge past which a tick counts toward
     *  LEAVE_TICKS; any tick closer resets the count. */
    public static final int EXIT_MARGIN = 64;
    /**
     * At 20 ticks a second, entering takes 2 seconds and leaving takes 5.
     */
    public static final int ENTER_TICKS = 40;
    public static final int LEAVE_TICKS = 5 * 20;

    private @Nullable MusicRegion current;
    private @Nullable MusicRegion candidate;
    private int enterTicks;
    private int leaveTicks;

    /** Advances one tick and returns the region now playing, if any. */
    public @Nullable MusicRegion tick(List<MusicRegion> regions, double x, double z) {
        // A region no longer in the list is dropped at once, with no leave delay. Records compare
        // by value, so an identical region in a resent list still matches.
        if (current != null && !regions.contains(current)) current = null;
        if (current != null) {
            // Leaving needs consecutive ticks. One tick 64 blocks or less beyond the edge restarts
            // the count.
            leaveTicks = current.outside(x, z) > EXIT_MARGIN ? leaveTicks + 1 : 0;
            if (leaveTicks < LEAVE_TICKS) return current;
            current = null;
            leaveTicks = 0;
        }
        // After a leave, the same tick goes on to look for a new region.
        MusicRegion in = null;
        for (MusicRegion r : regions) {
            if (r.outside(x, z) <= 0) {
                in = r;
                break;
            }
        }
        // Moving to another region, or out of all of them, restarts the enter count, so only
        // consecutive ticks in one region add up.
        if (in == null || !in.equals(candidate)) {
            candidate = in;
            enterTicks = 0;
        }
        // The 40th consecutive tick inside makes the region current.
        if (in != null && ++enterTicks >= ENTER_TICKS) {
            current = in;
            candidate = null;
            enterTicks = 0;
        }
        return current;
    }

    public @Nullable MusicRegion current() {
        return current;
    }

    /** Forget the current and pending region and both counters. */
    public void reset() {
        current = candidate = null;
        leaveTicks = enterTicks = 0;
    }
}
