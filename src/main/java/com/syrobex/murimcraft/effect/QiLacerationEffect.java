/*
 * Harmful effect that deals magic damage every 30 ticks of remaining duration. Each hit is one
 * point per level, so amplifier 2 hits for 3.
 */
package com.syrobex.murimcraft.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * Qi Laceration debuff.
 * Periodically wounds the target, representing internal meridian laceration.
 */
public class QiLacerationEffect extends MobEffect {

    public QiLacerationEffect() {
        super(MobEffectCategory.HARMFUL, 0xC0C0C0);
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Magic damage ignores armor, so only the amplifier sets the wound size.
        entity.hurt(entity.damageSources().magic(), 1.0f * (amplifier + 1));
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration > 0 && duration % 30 == 0; // Every 1.5 seconds
    }
}
