/*
 * Harmful effect whose work happens only when it starts: it adds Mining Fatigue one level above
 * its own amplifier and Weakness at the same amplifier, both for 200 ticks, and then does nothing
 * further for its own duration.
 */
package com.syrobex.murimcraft.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Crushing Impact debuff.
 * Inflicts mining fatigue + weakness to represent severe bodily strain.
 */
public class CrushingPressureEffect extends MobEffect {

    public CrushingPressureEffect() {
        super(MobEffectCategory.HARMFUL, 0xDAA520);
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Returning false for every duration means the game never calls applyEffectTick, so its
        // body is unused.
        return false;
    }

    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        // Amplifier 0 shows as level I, so at amplifier 0 this gives Mining Fatigue II and
        // Weakness I.
        entity.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 200, 1 + amplifier));
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, amplifier));
    }
}
