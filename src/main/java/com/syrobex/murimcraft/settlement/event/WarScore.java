package com.syrobex.murimcraft.settlement.event;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The channel through which a settled event outcome is reported.
 */
public final class WarScore {

    /** The default feed, which records nothing. */
    public static final Feed NONE = (level, attackerSect, defenderSect, outcome, score, center) -> { };

    /**
     * Volatile so a feed bound on one thread is seen by record on another.
     */
    private static volatile Feed feed = NONE;

    private WarScore() { }

    /** Installs a feed; null restores {@link #NONE}. */
    public static void bind(Feed next) { feed = next == null ? NONE : next; }

    /** The active feed. */
    public static Feed current() { return feed; }

    /**
     * Passes an outcome to the active feed. Skipped when either sect is
     * missing, or the outcome is missing or ABORTED.
     */
    public static void record(ServerLevel level, String attackerSect, String defenderSect,
            EventOutcome outcome, int score, BlockPos center) {
        if (attackerSect == null || defenderSect == null) return;
        if (outcome == null || outcome == EventOutcome.ABORTED) return;
        // The feed is read once per call, so a concurrent bind affects only later records.
        feed.record(level, attackerSect, defenderSect, outcome, score, center);
    }

    /** Receives reported outcomes. */
    public interface Feed {
        void record(ServerLevel level, String attackerSect, String defenderSect,
            EventOutcome outcome, int score, BlockPos center);
    }
}
