package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.combat.chain.AttackChains;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.PiercingWeapon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the attack chain take over a piercing weapon's attack, cancelling the vanilla attack when
 * {@link AttackChains#pierce} handles it, and tells the chain when the attack returns.
 */
@Mixin(PiercingWeapon.class)
public abstract class ChainPierceMixin {

	/**
	 * A cancelled vanilla attack does not reach the RETURN hook, so the chain gets its cleanup call
	 * here before cancelling.
	 */
	@Inject(method = "attack", at = @At("HEAD"), cancellable = true)
	private void murimcraft$chainBefore(LivingEntity attacker, EquipmentSlot hand, CallbackInfo ci) {
		if (AttackChains.pierce(attacker, hand)) {
			AttackChains.afterPierce(attacker);
			ci.cancel();
		}
	}

	@Inject(method = "attack", at = @At("RETURN"))
	private void murimcraft$chainAfter(LivingEntity attacker, EquipmentSlot hand, CallbackInfo ci) {
		// This runs when vanilla handled the attack; a chain-handled attack gets its cleanup call
		// in the HEAD hook.
		AttackChains.afterPierce(attacker);
	}
}
