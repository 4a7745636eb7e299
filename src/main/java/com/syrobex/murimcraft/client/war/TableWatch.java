package com.syrobex.murimcraft.client.war;

/**
 * Decides when the client should ask the server to start, refresh or stop
 * watching a nearby war table. All policy lives here as pure state; the caller
 * feeds it (table, distance, time) and acts on what step() returns.
 */
public final class TableWatch {

    /** Inside this many blocks of a table: start watching. */
    static final double NEAR = 14.0;
    /**
     * Past this: stop and send one CLOSE. Wider than NEAR so moving around the
     * edge does not toggle watching on and off.
     */
    static final double FAR = 22.0;
    /** Minimum gap between repeated WATCH pings. */
    static final long REFRESH_MS = 20000;
    /** Watched table unseen this long while another is reported: close it. */
    static final long STALE_MS = 45000;

    public enum Step { NONE, WATCH, CLOSE }

    /**
     * Long.MIN_VALUE means none, so it cannot be used as a real table identity.
     */
    private long table = Long.MIN_VALUE;
    private long lastPing, lastSeen;

    /**
     * One tick: which table (an identity value like a position), how far, and
     * the current time in milliseconds.
     */
    public Step step(long table, double dist, long now) {
        // Another table is reported while the watched one was last seen over 45s ago: emit one
        // CLOSE and watch nothing this tick.
        if (this.table != Long.MIN_VALUE && this.table != table && now - lastSeen > STALE_MS) {
            this.table = Long.MIN_VALUE;
            return Step.CLOSE;
        }
        if (this.table == table) {
            lastSeen = now;
            // Between NEAR and FAR the watch is kept but not refreshed; only past 22 blocks does
            // it close.
            if (dist > FAR) {
                this.table = Long.MIN_VALUE;
                return Step.CLOSE;
            }
            // Refresh needs both being near and 20s since the last WATCH.
            if (dist <= NEAR && now - lastPing >= REFRESH_MS) {
                lastPing = now;
                return Step.WATCH;
            }
            return Step.NONE;
        }
        // A new table is taken only when nothing is watched, so a second nearby table waits until
        // the first closes.
        if (this.table == Long.MIN_VALUE && dist <= NEAR) {
            this.table = table;
            lastSeen = now;
            lastPing = now;
            return Step.WATCH;
        }
        return Step.NONE;
    }

    /** Which table is currently being watched (MIN_VALUE: none). */
    long watched() {
        return table;
    }
}
