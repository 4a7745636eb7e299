// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;

/** Where LivingEntity's damage and death post the game's events. */
final class LivingDamageHooks {
    private LivingDamageHooks() {
    }

    /** The damage that gets through the incoming-damage event, or -1 when the event cancels it. */
    static float incoming(LivingEntity entity, DamageSource source, float amount) {
        return amount;
    }

    /** The damage taken after the pre-damage event. */
    static float pre(LivingEntity entity, DamageSource source, float amount) {
        return amount;
    }

    static void post(LivingEntity entity, DamageSource source, float original, float taken) {
    }

    /** True when the death event cancels the death. */
    static boolean death(LivingEntity entity, DamageSource source) {
        return false;
    }
}
