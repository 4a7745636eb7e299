/*
 * Harmful cold effect. On start it adds Slowness one level above its amplifier and Mining Fatigue
 * at the amplifier, each for 200 ticks. Every 20 ticks it raises the target's frozen-tick counter.
 */
package com.syrobex.murimcraft.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Frost Binding debuff.
 * Freezes the target partially and slows them.
 */
public class FrostBindEffect extends MobEffect {

    public FrostBindEffect() {
        super(MobEffectCategory.HARMFUL, 0x87CEEB);
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Scales with level: amplifier 0 adds 20 frozen ticks per pulse, amplifier 1 adds 40.
        int addTicks = 20 * (amplifier + 1);
        int newTicks = entity.getTicksFrozen() + addTicks;
        // Caps the counter 40 ticks past the freeze threshold; with a threshold of 140 it stops at
        // 180.
        entity.setTicksFrozen(Math.min(entity.getTicksRequiredToFreeze() + 40, newTicks));
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration > 0 && duration % 20 == 0;
    }

    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 200, 1 + amplifier));
        entity.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 200, amplifier));
    }
}
