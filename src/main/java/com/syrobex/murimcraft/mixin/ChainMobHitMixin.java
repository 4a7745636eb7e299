package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.combat.chain.AttackChains;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A mob's melee hit is a press of its attack chain: {@link AttackChains#beforeMobHit} opens the stroke before the
 * hit, {@link AttackChains#afterMobHit} closes it and shows the swing when the hit returns.
 */
@Mixin(Mob.class)
public abstract class ChainMobHitMixin {

	@Inject(method = "doHurtTarget", at = @At("HEAD"))
	private void murimcraft$chainBefore(ServerLevel level, Entity target, CallbackInfoReturnable<Boolean> cir) {
		AttackChains.beforeMobHit((Mob) (Object) this, target);
	}

	/**
	 * RETURN fires whether or not the hit landed; the returned boolean is not read.
	 */
	@Inject(method = "doHurtTarget", at = @At("RETURN"))
	private void murimcraft$chainAfter(ServerLevel level, Entity target, CallbackInfoReturnable<Boolean> cir) {
		// Only the mob is passed here; the target is given only when the stroke opens.
		AttackChains.afterMobHit((Mob) (Object) this);
	}
}
