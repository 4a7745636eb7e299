package com.syrobex.murimcraft.npc;

/**
 * Compressed cultivation: the time an NPC cultivated while unobserved is credited in pulses the
 * next time its standing is checked. Pure progress arithmetic over the standing, with world time
 * passed in by the caller; progress carries over between calls and every advance is capped at the
 * NPC's potential.
 */
public final class NpcGrowth {
    /** The misc span is this many times the essential span. */
    public static final int MISC_INTERVALS = 8;

    private NpcGrowth() {
    }

    /** One pulse's fraction of a realm. */
    public static float step(NpcTier tier) {
        // An essential NPC gains a realm in 50 pulses, each 1200 ticks, which is 60000 ticks. Any
        // other NPC takes 400 pulses, each 9600 ticks.
        return tier == NpcTier.ESSENTIAL ? 0.02f : 0.0025F;
    }

    /** Ticks between pulses for the tier. */
    public static int span(NpcTier tier) {
        return tier == NpcTier.ESSENTIAL
                ? 1200
                : 9600;
    }

    /**
     * Advance the standing by {@code pulses} steps, stopping at the potential with the progress
     * zeroed there. Non-positive pulses or step leave the standing unchanged.
     */
    public static NpcStanding advance(NpcStanding standing, int pulses, float step) {
        if (pulses <= 0 || !(step > 0f) || standing.realm() >= standing.potential()) return standing;
        int room = standing.potential() - standing.realm();
        // These are the pulses needed to reach the potential, plus one for float rounding. This
        // bounds the loop even when the pulse count is huge.
        int cap = (int) Math.ceil((room - standing.progress()) / step) + 1;
        int n = Math.min(pulses, Math.max(1, cap));
        NpcStanding cur = standing;
        for (int i = 0; i < n && cur.realm() < cur.potential(); i++) {
            float next = cur.progress() + step;
            if (next < 1f) {
                cur = cur.withProgress(cur.realm(), next);
            } else {
                int grown = Math.min(cur.realm() + 1, cur.potential());
                // Leftover progress carries into the next realm. At the potential it is zeroed,
                // and the loop stops there.
                cur = cur.withProgress(grown, grown >= cur.potential() ? 0f : next - 1f);
            }
        }
        return cur;
    }

    /**
     * The standing at world time {@code now}, computed from {@code grownAt} so repeated calls never
     * double-count. An unset timestamp is just stamped. Essential NPCs always grow; others only when
     * {@code allowMisc} is set and are otherwise re-stamped without growing.
     */
    public static NpcStanding due(NpcStanding standing, long now, boolean allowMisc) {
        if (now < 0) now = 0;
        // A grownAt of zero counts as unset, so a standing stamped at world time 0 is stamped
        // again rather than grown.
        if (standing.grownAt() <= 0) return standing.withGrownAt(now);
        if (standing.tier() != NpcTier.ESSENTIAL && !allowMisc) return standing.withGrownAt(now);
        int span = span(standing.tier());
        long elapsed = now - standing.grownAt();
        // A partial span is not credited yet and keeps grownAt as it is, so it counts toward the
        // next call.
        if (elapsed < span) return standing;
        int pulses = (int) Math.min(Integer.MAX_VALUE, elapsed / span);
        NpcStanding next = advance(standing, pulses, step(standing.tier()));
        // grownAt moves on by whole spans only. With elapsed 3000 and a span of 1200, 2 pulses are
        // credited and 600 ticks carry over.
        return next.withGrownAt(standing.grownAt() + (long) pulses * span);
    }

    /** {@link #due} without misc growth. */
    public static NpcStanding catchUp(NpcStanding standing, long now) {
        return due(standing, now, false);
    }
}
