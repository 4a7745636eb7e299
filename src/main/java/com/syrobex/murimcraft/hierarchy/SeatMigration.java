package com.syrobex.murimcraft.hierarchy;

import java.util.Map;

/**
 * Initial standing for members of old seats, by rank id. Unknown ranks migrate to {@code 0}.
 */
public final class SeatMigration {
    private SeatMigration() {
    }

    /** Initial standing per historical seat. */
    public static final Map<String, Integer> MERIT = Map.ofEntries(
            Map.entry("heavenly_demon", 12000),
            Map.entry("cult_lord", 7500),
            Map.entry("young_lord", 4500),
            Map.entry("holy_maiden", 2800),
            Map.entry("guardian", 2800),
            Map.entry("grand_elder", 1600),
            Map.entry("elder", 800),
            Map.entry("demon_venerable", 400),
            Map.entry("demon_king", 180),
            Map.entry("demon_general", 60),
            Map.entry("demon_captain", 60),
            Map.entry("demon_soldier", 0)
    );

    /**
     * Rank ids not in the table, including null-free unknown ids, give 0.
     */
    public static int merit(String rankId) {
        return MERIT.getOrDefault(rankId, 0);
    }
}
