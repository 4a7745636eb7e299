package com.syrobex.murimcraft.realm.vassal;

import com.syrobex.murimcraft.realm.HoldingTier;

import java.util.ArrayList;
import java.util.List;

/**
 * The pure arithmetic of vassalage: what a realm is worth, and how a vassal's
 * loyalty moves for one day.
 *
 * Everything is integers except money, which is in milli-taels.
 */
public final class VassalMath {
    private VassalMath() {}

    // ─── authority ─────────────────────────────────────────────────────────

    /**
     * What a realm is worth: its holdings by tier, garrisoned men, and raised
     * army. Vassals are not counted.
     */
    public static long power(List<HoldingTier> tiers, List<Integer> garrisons,
                             List<Integer> armyMen, VassalRules r) {
        // Negative garrison or army counts add nothing instead of lowering power; holding tiers
        // add whatever r.power gives, 0 for unlisted tiers.
        long p = 0;
        for (HoldingTier t : tiers) p += r.power(t);
        for (int g : garrisons) p += Math.max(0, g);
        for (int m : armyMen) p += Math.max(0, m);
        return p;
    }

    // ─── loyalty ───────────────────────────────────────────────────────────

    /**
     * One day of a vassal's mood. The deltas stack; the causes are returned so
     * the realm can be told *why* its loyalty moved, in words.
     *
     * @param overlordPower the overlord's power right now
     * @param strength      the vassal's strength
     * @param warLosses     war losses not yet counted against this vassal
     */
    public static Day day(long overlordPower, int strength, VassalRules.Rate rate,
                          boolean rebel, boolean protectionUnpaid, int warLosses,
                          VassalRules r) {
        int delta = 0;
        List<String> causes = new ArrayList<>();

        // Strength is floored at 1 so a zero strength cannot divide by zero; e.g. power 450
        // against strength 100 gives ratio 4.5.
        double ratio = (double) overlordPower / Math.max(1, strength);
        // Awe wins when both bars would match; with defaults 3.0 and 1.5, ratio 2.0 moves nothing.
        if (ratio >= r.aweRatio()) {
            delta += r.aweGain();
            if (r.aweGain() != 0) causes.add("overlord strong");
        } else if (ratio < r.weakRatio()) {
            delta -= r.weakLoss();
            if (r.weakLoss() != 0) causes.add("overlord weak");
        }

        // Rebels pay no tribute, so their rate neither angers nor eases them.
        if (!rebel) {
            int tax = r.rate(rate).loyalty();
            delta += tax;
            if (tax < 0) causes.add(rate.getSerializedName() + " tribute");
            else if (tax > 0) causes.add(rate.getSerializedName() + " tribute eases them");
        }

        if (protectionUnpaid && r.unpaidLoss() != 0) {
            delta -= r.unpaidLoss();
            causes.add("protection unpaid");
        }
        // Scales per lost holding: 2 losses at the default war_loss of 8 cost 16.
        if (warLosses > 0 && r.warLoss() != 0) {
            delta -= r.warLoss() * warLosses;
            causes.add(warLosses + (warLosses == 1 ? " holding" : " holdings")
                    + " lost in war");
        }

        // The delta is not clamped here; pass it through apply.
        return new Day(delta, List.copyOf(causes));
    }

    /** One day's verdict, with the causes retained for the realm to read. */
    public record Day(int delta, List<String> causes) {
        /** The causes as a phrase — or "steady". */
        public String why() {
            // Causes are only added for non-zero effects, so an empty list means no rule moved
            // loyalty.
            return causes.isEmpty() ? "steady" : String.join(", ", causes);
        }
    }

    public static int apply(int loyalty, int delta) {
        // Clamps to 0..100; e.g. 97 + 8 gives 100, 3 - 16 gives 0.
        return Math.max(0, Math.min(100, loyalty + delta));
    }

    /** What the loyalty did to its status, if anything happened. */
    public enum Change { NONE, ROSE, SUBMITTED }

    /**
     * A loyal vassal rises when loyalty falls below the rebel bar; a rebel only
     * submits again once loyalty reaches the submit bar.
     */
    public static Change status(boolean rebel, int loyalty, VassalRules r) {
        // The rebel bar and submit bar differ (defaults 25 and 50), so loyalty between them keeps
        // the current state instead of flipping daily.
        if (!rebel && loyalty < r.rebelBelow()) return Change.ROSE;
        if (rebel && loyalty >= r.submitAt()) return Change.SUBMITTED;
        return Change.NONE;
    }

    // ─── tribute ───────────────────────────────────────────────────────────

    /**
     * Gold a vassal owes the realm, in milli-taels. A rebel pays nothing.
     */
    public static long tributeMilli(int baseTaels, VassalRules.Rate rate, boolean rebel,
                                    VassalRules r) {
        if (rebel) return 0;
        // Rounded to whole milli-taels; e.g. 12 taels at LIGHT's default 0.5 gives 6000.
        return Math.round(baseTaels * r.rate(rate).tribute() * 1000.0);
    }

    // ─── suppression ───────────────────────────────────────────────────────

    /**
     * Whether a host of {@code men} within the suppress radius holds a vassal
     * quiet. The threshold scales with the vassal's strength.
     */
    public static boolean suppresses(int men, double distance, int strength, VassalRules r) {
        // men > 0 stops an empty host from quieting a vassal when suppress_ratio is 0.
        return distance <= r.suppressRadius()
                && men > 0
                && men >= strength * r.suppressRatio();
    }
}
