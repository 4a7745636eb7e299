package com.syrobex.murimcraft.healer;

/** The pure clash math shared by every caller, so the rules stay in one place. */
public final class ClashMath {
    private ClashMath() {}

    /** Do two fighters tie? Either power below the minimum never meets, nor does a realm gap beyond
     *  the tolerance; otherwise the margin (as a share of the larger power) must fit the tolerance.
     *  A zero larger-power never meets. */
    public static boolean meets(int realmA, float powerA, int realmB, float powerB, InjuryRules rules) {
        // The minimum-power check comes first, so two weak fighters never tie, whatever their
        // realms.
        if (powerA < rules.minPower() || powerB < rules.minPower()) return false;
        // Negative realms count as realm 0 when the gap is measured.
        int ra = Math.max(0, realmA);
        int rb = Math.max(0, realmB);
        if (Math.abs(ra - rb) > rules.realmTolerance()) return false;
        float hi = Math.max(powerA, powerB);
        // This guards the division below. It can only fire when minPower is zero or negative.
        if (hi <= 0f) return false;
        // The 1.0E-4 slack stops float rounding from rejecting a margin that sits exactly on the
        // tolerance. For example, powers 100 and 90 give a margin of 0.1, which meets a tolerance
        // of 0.1.
        return (hi - Math.min(powerA, powerB)) / hi <= rules.powerTolerance() + 1.0E-4f;
    }

    /** The clash severity in [0, 1]: how tight the tie is times how heavy the clash is, floored by
     *  {@link InjuryRules#minSeverity()}. */
    public static float severity(float powerA, float powerB, InjuryRules rules) {
        float hi = Math.max(powerA, powerB);
        if (hi <= 0f) return 0f;
        // For example, powers 100 and 80 give a closeness of 0.8, and their mean of 90 against a
        // reference of 180 gives a magnitude of 0.5. The product is 0.4, which is then floored by
        // minSeverity.
        float closeness = 1.0f - (hi - Math.min(powerA, powerB)) / hi;
        float mean = (powerA + powerB) * 0.5f;
        float magnitude = Math.min(1.0f, mean / rules.severityReference());
        return Math.clamp(Math.max(rules.minSeverity(), closeness * magnitude), 0f, 1f);
    }
}
