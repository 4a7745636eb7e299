package com.syrobex.murimcraft.technique;

import com.syrobex.murimcraft.cultivation.QiData;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Helper for technique-applied self-buffs (attribute boosts, regen, invisibility, etc).
 */
public final class SkillBuff {

    private SkillBuff() {}

    /** Attack damage bonus. */
    public static void attackBonus(ServerPlayer player, QiData data, String key, double amount, int ticks) {
        // The prefix encodes the attribute, which removeAttributeModifier relies on. Different
        // keys create separate modifiers that stack.
        Identifier id = Identifier.fromNamespaceAndPath("murimcraft", "skill_atk_" + key);
        AttributeInstance attr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attr == null) return;
        // The old modifier with the same id is removed first, because adding a second modifier
        // with a duplicate id is refused. Reapplying the same key therefore replaces the bonus and
        // restarts its timer instead of stacking.
        attr.removeModifier(id);
        attr.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        data.trackSkillBuff(id, ticks);
    }

    /** Movement speed bonus as a fraction (e.g. 0.1 = +10%). */
    public static void speedBonus(ServerPlayer player, QiData data, String key, double multiplier, int ticks) {
        Identifier id = Identifier.fromNamespaceAndPath("murimcraft", "skill_spd_" + key);
        AttributeInstance attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) return;
        attr.removeModifier(id);
        // ADD_MULTIPLIED_TOTAL scales the final value. With 0.1 at a base speed of 0.1, the result
        // is 0.1 × 1.1 = 0.11.
        attr.addTransientModifier(new AttributeModifier(id, multiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        data.trackSkillBuff(id, ticks);
    }

    /** Attack speed bonus as a fraction. Stacks multiplicatively. */
    public static void attackSpeedBonus(ServerPlayer player, QiData data, String key, double multiplier, int ticks) {
        Identifier id = Identifier.fromNamespaceAndPath("murimcraft", "skill_aspd_" + key);
        AttributeInstance attr = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attr == null) return;
        attr.removeModifier(id);
        attr.addTransientModifier(new AttributeModifier(id, multiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        data.trackSkillBuff(id, ticks);
    }

    /** Defense / damage reduction, capped at 0.5. */
    public static void defenseBonus(QiData data, float reduction, int ticks) {
        // Only the upper bound is capped, so negative reductions pass through unchanged.
        data.setTechniqueDefense(Math.min(0.5f, reduction), ticks);
    }

    /** Regeneration over time, stored in QiData. */
    public static void regen(QiData data, float amountPerTick, int ticks) {
        data.setRegen(ticks, amountPerTick);
    }

    /** Grants cloud-walk for at least the given ticks. */
    public static void cloudWalk(QiData data, int ticks) {
        // A shorter grant never cuts an active cloud-walk short. For example, 100 remaining ticks
        // plus a new 40-tick grant leaves 100.
        data.setCloudWalkTicks(Math.max(data.getCloudWalkTicks(), ticks));
    }

    /** Makes the player invisible for at least the given ticks. */
    public static void invisibility(ServerPlayer player, QiData data, int ticks) {
        data.setInvisTicks(Math.max(data.getInvisTicks(), ticks));
        player.setInvisible(true);
    }

    /** Marks player as fire-immune for duration. */
    public static void fireImmune(QiData data, int ticks) {
        data.setFireImmuneTicks(Math.max(data.getFireImmuneTicks(), ticks));
    }

    /** Adds absorption hearts. */
    public static void absorption(ServerPlayer player, float amount) {
        // Absorption adds to the current amount rather than replacing it, so repeated calls stack.
        player.setAbsorptionAmount(player.getAbsorptionAmount() + amount);
    }

    /** Strips all skill buffs. */
    public static void removeAllSkillBuffs(ServerPlayer player, QiData data) {
        // Remove the attribute modifiers of all tracked skill buffs
        for (Identifier id : data.getActiveSkillBuffTicks().keySet()) {
            // The modifiers are removed before the tracking map is cleared. Reversing the order
            // would leave modifiers on the player that nothing tracks any more.
            removeAttributeModifier(player, id);
        }
        data.getActiveSkillBuffTicks().clear();
        data.setCloudWalkTicks(0);
        data.setInvisTicks(0);
        data.setFireImmuneTicks(0);
        // The invisible flag is cleared even if something other than a skill set it.
        player.setInvisible(false);
    }

    /** Removes the attribute modifiers of expired skill buffs. */
    public static void removeExpiredModifiers(ServerPlayer player, Set<Identifier> expired) {
        for (Identifier id : expired) {
            removeAttributeModifier(player, id);
        }
    }

    /**
     * The attribute is recovered from the identifier's path prefix. An id with none of the three
     * prefixes is ignored silently. The "skill_aspd_" check cannot be shadowed by "skill_spd_",
     * because neither prefix starts the other.
     */
    private static void removeAttributeModifier(ServerPlayer player, Identifier id) {
        // The path prefix tells which attribute the modifier belongs to
        String path = id.getPath();
        if (path.startsWith("skill_atk_")) {
            AttributeInstance attr = player.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attr != null) attr.removeModifier(id);
        } else if (path.startsWith("skill_spd_")) {
            AttributeInstance attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (attr != null) attr.removeModifier(id);
        } else if (path.startsWith("skill_aspd_")) {
            AttributeInstance attr = player.getAttribute(Attributes.ATTACK_SPEED);
            if (attr != null) attr.removeModifier(id);
        }
    }
}
