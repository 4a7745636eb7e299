package com.syrobex.murimcraft.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Herbal debuff that binds the target's movement.
 * On start, applies Slowness III (plus amplifier) to make movement sluggish.
 */
public class BindingRootsEffect extends MobEffect {

    public BindingRootsEffect() {
        super(MobEffectCategory.HARMFUL, 0x228B22);
    }

    /**
     * Keeps vertical motion untouched so the target can still fall and jump; only horizontal speed
     * is cut to 30%.
     */
    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Dampen horizontal movement
        entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.3, 1, 0.3));
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The zero check keeps the final tick from triggering, since 0 % 5 == 0.
        return duration > 0 && duration % 5 == 0; // every 5 ticks
    }

    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        // Amplifier 0 gives Slowness level 2 (Slowness III in display terms), 200 ticks long,
        // applied once at the start.
        entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 200, 2 + amplifier));
    }
}
