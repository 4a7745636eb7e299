package com.syrobex.murimcraft.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.syrobex.murimcraft.client.combat.ChainTips;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands {@link ChainTips} the held item's pose just before the item is submitted in the third-person
 * item-in-hand layer, and ends it once the arm is done. Client-only.
 */
@Mixin(value = ItemInHandLayer.class, priority = 1100)
public abstract class ChainTipMixin {

	/**
	 * Priority 1100 applies this after default-priority mixins, so ChainTips sees the pose with
	 * their changes to the matrix already applied.
	 */
	@Inject(method = "submitArmWithItem", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V"))
	private void murimcraft$chainTipBegin(ArmedEntityRenderState state, ItemStackRenderState item,
			ItemStack stack, HumanoidArm hand, PoseStack poseStack, SubmitNodeCollector collector, int light,
			CallbackInfo ci) {
		// Pass whether this is the main arm, and the current pose matrix.
		ChainTips.begin(state, hand == state.mainArm, poseStack.last().pose());
	}

	@Inject(method = "submitArmWithItem", at = @At("RETURN"))
	private void murimcraft$chainTipEnd(ArmedEntityRenderState state, ItemStackRenderState item,
			ItemStack stack, HumanoidArm hand, PoseStack poseStack, SubmitNodeCollector collector, int light,
			CallbackInfo ci) {
		// Each begin is paired with an end at return, so ChainTips state never carries over to the
		// next arm.
		ChainTips.end();
	}
}
