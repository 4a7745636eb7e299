/*
 * Decides whether a war may destroy a sect, returning the attacker power needed and a
 * player-facing reason. The checks run in a fixed order: destruction disallowed, defenders online,
 * toggle off, then the power comparison.
 */
package com.syrobex.murimcraft.war;

/**
 * Pure guard for destruction of a sect whose defenders may be offline.
 */
public final class OfflineDestruction {
    private OfflineDestruction() {}

    public record Verdict(boolean allowed, double requiredAttackerPower, String reason) {}

    public static Verdict check(boolean toggleAllowed, boolean destructionAllowed,
                                boolean defendersOffline, double attackerPower,
                                double defenderPower, double scale) {
        if (!destructionAllowed) {
            return new Verdict(false, 0.0, "this war does not allow destruction");
        }
        // For example, defender power 80 at scale 1.5 requires 120.
        double required = defenderPower * scale;
        if (!defendersOffline) {
            return new Verdict(true, 0.0, "defenders are online");
        }
        if (!toggleAllowed) {
            return new Verdict(false, required, "offline sect destruction is disabled");
        }
        // The 1e-6 tolerance lets an attacker whose power equals required, up to rounding, pass.
        if (attackerPower + 1.0e-6 < required) {
            return new Verdict(false, required, "offline destruction needs attacker power "
                    + trim(required) + " against defender power " + trim(defenderPower));
        }
        return new Verdict(true, required, "offline destruction meets the defender's power");
    }

    private static String trim(double value) {
        // Whole numbers print without a fraction, so 120.0 becomes 120.
        if (value == Math.rint(value)) return Long.toString(Math.round(value));
        return Double.toString(value);
    }
}
