package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.combat.guard.GuardItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A guard item is used as a shield is: the use click raises the guard when {@link GuardItems#startsGuard} allows it,
 * and the guard is held in the block pose until it is released.
 */
@Mixin(Item.class)
public abstract class GuardUseMixin {

	/** Use ticks of a guard: held until released, as a shield's use. */
	private static final int HELD = 72000;

	/**
	 * Runs ahead of every item's own use. When startsGuard accepts, the use starts here and
	 * CONSUME cancels the item's own use. Otherwise the item's use runs as usual.
	 */
	@Inject(method = "use", at = @At("HEAD"), cancellable = true)
	private void murimcraft$raiseGuard(Level level, Player player, InteractionHand hand,
			CallbackInfoReturnable<InteractionResult> cir) {
		if (GuardItems.startsGuard(player, hand, player.getItemInHand(hand))) {
			player.startUsingItem(hand);
			cir.setReturnValue(InteractionResult.CONSUME);
		}
	}

	/**
	 * This covers any guard stack, even one whose click startsGuard refused. 72000 ticks is an
	 * hour at 20 ticks a second, so the use lasts until released.
	 */
	@Inject(method = "getUseDuration", at = @At("HEAD"), cancellable = true)
	private void murimcraft$guardHeld(ItemStack stack, LivingEntity user, CallbackInfoReturnable<Integer> cir) {
		if (GuardItems.guards(stack)) {
			cir.setReturnValue(HELD);
		}
	}

	/**
	 * The block pose is what the guard shows while held.
	 */
	@Inject(method = "getUseAnimation", at = @At("HEAD"), cancellable = true)
	private void murimcraft$guardPose(ItemStack stack, CallbackInfoReturnable<ItemUseAnimation> cir) {
		if (GuardItems.guards(stack)) {
			cir.setReturnValue(ItemUseAnimation.BLOCK);
		}
	}
}
