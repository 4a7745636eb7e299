package com.syrobex.murimcraft.settlement.event;

/** Tournament rules that evaluate only realm and health. */
public final class TournamentRules {

    /** Health share below which an opponent yields. */
    public static final float OPPONENT_YIELD = 0.30F;

    /** Health share below which the entrant yields. */
    public static final float ENTRANT_YIELD = 0.25F;

    /** No single strike may exceed this share of maximum health. */
    public static final float HIT_CAP = 0.35F;

    /** The draw never reaches beyond this many realms above the entrant, capped at realm IX. */
    public static final int MAX_ABOVE = 2;

    private TournamentRules() {
    }

    public static int opponentRealm(int entrantRealm, int round, int[] offsets) {
        // Round 1 uses the first offset; rounds past the end reuse the last offset and round 0 or
        // below uses the first.
        int offset = offsets.length == 0 ? 0 : offsets[Math.clamp(round - 1, 0, offsets.length - 1)];
        // Upper bound is the lower of realm 9 and two realms above the entrant, e.g. entrant 8
        // with offset 3 meets realm 9.
        return Math.clamp(entrantRealm + offset, 0, Math.min(9, entrantRealm + MAX_ABOVE));
    }

    public static boolean yields(float health, float max, float amount, float share) {
        // Checks health after the pending hit, so a hit that would cross the threshold already
        // counts as yielding.
        return health - amount < max * share;
    }

    public static float capped(float amount, float max) {
        return Math.min(amount, max * HIT_CAP);
    }

    /** Compares remaining health shares; a tie goes to the entrant. */
    public static boolean entrantWinsOnPoints(float entrantHealth, float entrantMax, float opponentHealth, float opponentMax) {
        // Maximum health below 1 is treated as 1 so a zero maximum cannot divide by zero.
        return entrantHealth / Math.max(1.0F, entrantMax) >= opponentHealth / Math.max(1.0F, opponentMax);
    }
}
