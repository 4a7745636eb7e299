/*
 * Harmful fire effect. On start it sets the target burning for 100 ticks and adds Weakness at the
 * effect's amplifier for 200 ticks. After that it re-ignites the target every 20 ticks of
 * remaining duration.
 */
package com.syrobex.murimcraft.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Elemental Burn debuff.
 * Ignites the target on application and keeps re-igniting it every second.
 */
public class ElementalBurnEffect extends MobEffect {

    public ElementalBurnEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF4500);
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Forty ticks is twice the 20-tick interval, so the burn is renewed before it can run out;
        // the amplifier does not change the fire length.
        entity.igniteForTicks(40);
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Runs once per second; the duration > 0 check skips the final tick.
        return duration > 0 && duration % 20 == 0;
    }

    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        entity.igniteForTicks(100);
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, amplifier));
    }
}
