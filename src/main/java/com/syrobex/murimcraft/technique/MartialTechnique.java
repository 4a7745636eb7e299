/*
 * Holds an immutable definition of one martial technique: its identity, optional organization,
 * type, slot, combat costs and unlock requirements. isUnlocked tests a player's cultivation level
 * and prior-art comprehension against those thresholds, and the other methods turn the same fields
 * into display strings.
 */
package com.syrobex.murimcraft.technique;

import com.syrobex.murimcraft.cultivation.Organization;

import java.util.Optional;

public record MartialTechnique(
        String id,
        String displayName,
        Optional<Organization> organization,
        TechniqueType type,
        int slot,
        int baseDamage,
        int qiCost,
        int cooldownSeconds,
        double range,
        int minimumLevel,
        Optional<String> unlockAfter,
        float requiredComprehension
) {
    /**
     * Level must reach minimumLevel, and comprehension counts only when unlockAfter is present:
     * with minimumLevel 3 and requiredComprehension 0.5, level 5 and comprehension 0.4 stays
     * locked.
     */
    public boolean isUnlocked(int cultivationLevel, float priorComprehension) {
        return cultivationLevel >= minimumLevel
                && (unlockAfter.isEmpty() || priorComprehension >= requiredComprehension);
    }
    /**
     * Comprehension is shown as a rounded percent, so 0.35 prints as 35%.
     */
    public String unlockDescription() {
        return unlockAfter.isEmpty()
                ? "Unlock: level " + minimumLevel + ", learned when joining"
                : "Unlock: level " + minimumLevel + ", prior art " + Math.round(requiredComprehension * 100.0F) + "%";
    }

    public String scalingDescription() {
        // This switch expression has no default, so each new TechniqueType constant needs a case
        // here or compilation fails.
        String role = switch (type) {
            case MELEE_SINGLE -> "single-target strike";
            case MELEE_AOE -> "close-area pressure";
            case RANGED_PROJECTILE -> "ranged qi projectile";
            case RANGED_AOE -> "ranged area technique";
            case BUFF -> "self-buff art";
            case DEBUFF -> "control/debuff art";
            case HEAL -> "healing art";
            case MOVEMENT -> "movement art";
            case PRESSURE -> "realm pressure";
            case DOMAIN -> "domain expansion";
        };
        return "Scaling: " + role + ", Qi " + qiCost + ", cooldown " + cooldownSeconds
                + "s, mastery lowers cost/cooldown and improves power/range";
    }

    public String masteryMilestoneDescription() {
        // Any slot other than 0 to 2, including negative slots, gets the capstone text.
        return switch (slot) {
            case 0 -> "Mastery: trains safely to 25%; opens slot 2 at 30%";
            case 1 -> "Mastery: opens slot 3 at 50% prior-art comprehension";
            case 2 -> "Mastery: opens slot 4 at 70% prior-art comprehension";
            default -> "Mastery: capstone art; comprehension maximizes endgame scaling";
        };
    }
}
