package com.syrobex.murimcraft.war.route;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Edges where armies have found the way closed, remembered for
 * {@link #TTL_MINUTES} minutes of world time. After that the edge counts as
 * open again.
 */
public final class BlockedEdges {

    public static final int TTL_MINUTES = 10;

    /** Undirected edge key that also includes the road class, so parallel
     * edges of different classes are told apart. */
    public record Id(long a, long b, RoadClass cls) {

        /**
         * Ends are put in order, so both directions of an edge give the same Id.
         */
        public static Id of(RoadGraphView.Edge e) {
            long x = e.a().id();
            long y = e.b().id();
            return new Id(Math.min(x, y), Math.max(x, y), e.cls());
        }
    }

    private final Map<Id, Long> until = new HashMap<>();

    public void mark(Id id, long nowMinute) {
        // A new mark replaces any older expiry, so it can move the expiry earlier.
        until.put(id, nowMinute + TTL_MINUTES);
    }

    /** Live closures at this moment; expired records fall away here. */
    public Set<Id> active(long nowMinute) {
        var it = until.values().iterator();
        while (it.hasNext()) if (it.next() <= nowMinute) it.remove();
        // A copy is returned, so callers can change it without touching the stored closures.
        return new HashSet<>(until.keySet());
    }

    public boolean isEmpty() {
        return until.isEmpty();
    }
}
