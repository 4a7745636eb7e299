package com.syrobex.murimcraft.healer;

import com.syrobex.murimcraft.combat.ActiveCasts;
import com.syrobex.murimcraft.combat.CombatDamage;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Technique clash: a hit on a target with an active technique may leave
 * both sides with internal injury. The math lives in {@link #exchange};
 * {@link #onHit} only reads the two cultivators and the target's technique.
 */
public final class TechniqueClash {

    /**
     * Static holder only.
     */
    private TechniqueClash() {
    }

    /**
     * The whole exchange between two resolved cultivators. When
     * {@link ClashMath#meets} allows the clash, one shared severity injures
     * both sides; returns false when it does not.
     */
    public static boolean exchange(
            LivingEntity attacker,
            LivingEntity defender,
            int attackRealm,
            float attackPower,
            int defendRealm,
            float defendPower,
            InjuryRules rules,
            long nowMillis) {
        // A self-hit or missing rules are never a clash, so one entity is never injured twice by a
        // single hit.
        if (attacker == null || defender == null
                || attacker == defender || rules == null) {
            return false;
        }
        // Whether the realms and powers allow a clash is decided only in ClashMath.
        if (!ClashMath.meets(attackRealm, attackPower, defendRealm, defendPower, rules)) {
            return false;
        }
        // One severity is computed once and applied to both sides, so attacker and defender always
        // receive equal injury.
        float severity = ClashMath.severity(attackPower, defendPower, rules);
        // Both calls share one timestamp, so the two injuries start at the same instant.
        InternalInjury.inflict(attacker, severity, nowMillis, rules);
        InternalInjury.inflict(defender, severity, nowMillis, rules);
        return true;
    }

    /**
     * Read both realms and the defender's active technique power, then hand
     * off to {@link #exchange}. A defender without an active technique is
     * no clash.
     */
    public static boolean onHit(
            ServerLevel level,
            LivingEntity attacker,
            LivingEntity defender,
            float amount) {
        // Zero or negative damage is not a hit, so it never triggers a clash.
        if (attacker == null || defender == null
                || attacker == defender || amount <= 0.0F) {
            return false;
        }
        // The hit amount is used as the attacker's power, against the defender's active technique
        // power. With no active technique, the Optional is empty and the result is false.
        return ActiveCasts.techniquePower(level, defender)
                .map(defend -> exchange(
                        attacker, defender,
                        CombatDamage.realm(attacker), amount,
                        CombatDamage.realm(defender), defend,
                        InjuryRules.get(level.registryAccess()),
                        System.currentTimeMillis()))
                .orElse(false);
    }
}
