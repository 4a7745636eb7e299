package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.combat.chain.AttackChains;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A player's attack is a press of the attack chain: {@link AttackChains#beforeAttack} opens the stroke before the
 * attack (and its {@code AttackEntityEvent}), {@link AttackChains#afterAttack} closes it when the attack returns.
 */
@Mixin(Player.class)
public abstract class ChainAttackMixin {

	@Inject(method = "attack", at = @At("HEAD"))
	private void murimcraft$chainBefore(Entity target, CallbackInfo ci) {
		AttackChains.beforeAttack((Player) (Object) this, target);
	}

	/**
	 * RETURN fires on every normal return of attack, early ones included, so each opened stroke is
	 * closed.
	 */
	@Inject(method = "attack", at = @At("RETURN"))
	private void murimcraft$chainAfter(Entity target, CallbackInfo ci) {
		AttackChains.afterAttack((Player) (Object) this, target);
	}
}
