package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.client.combat.ChainLooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The local player's attack is a press of its attack chain: {@link ChainLooks#pressing} records the attack strength
 * before the attack, and the hand swings with {@link ChainLooks#attackAnimation}, the next step of the chain (the
 * held item's own swing on a block). Client-only.
 */
@Mixin(Minecraft.class)
public abstract class ChainPressMixin {

	@Shadow public LocalPlayer player;
	@Shadow public HitResult hitResult;

	@Inject(method = "startAttack", at = @At("HEAD"))
	private void murimcraft$pressing(CallbackInfo ci) {
		// player is null when no world is loaded, and then nothing is recorded.
		if (player != null) {
			ChainLooks.pressing(player);
		}
	}

	/**
	 * Every getAttackAnimation call inside startAttack is replaced, so the chain decides the local
	 * swing.
	 */
	@Redirect(method = "startAttack", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/item/ItemStack;getAttackAnimation()Lnet/minecraft/world/item/component/SwingAnimation;"))
	private SwingAnimation murimcraft$chainSwing(ItemStack stack) {
		// The hit result is passed so a block hit can keep the held item's own swing.
		return ChainLooks.attackAnimation(player, stack, hitResult);
	}
}
