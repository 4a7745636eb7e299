package com.syrobex.murimcraft.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.syrobex.murimcraft.client.combat.ChainLooks;
import com.syrobex.murimcraft.client.combat.pose.AttackPoses;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The player's own main hand in first person: rolls it with the attack chain and tips the blade
 * forward during a lunge.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class ChainFirstPersonMixin {

	/** Degrees the blade tips forward at the peak of a lunge. */
	private static final float LUNGE_TIP = 35.0F;

	/**
	 * Injecting just after pushPose keeps these rotations inside the hand's own pose scope, so
	 * they are popped along with it.
	 */
	@Inject(method = "submitArmWithItem", at = @At(value = "INVOKE",
			target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V", shift = At.Shift.AFTER))
	private void murimcraft$chainRoll(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state,
			float partialTicks, float xRot, InteractionHand hand, float attack, ItemStack itemStack,
			float inverseArmHeight, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
			int lightCoords, CallbackInfo ci) {
		// Only the main hand is posed.
		if (hand != InteractionHand.MAIN_HAND) {
			return;
		}
		// A roll of zero skips the rotation entirely.
		float roll = ChainLooks.firstPersonRoll(partialTicks);
		if (roll != 0.0F) {
			poseStack.rotateDegrees(Axis.ZP, -roll);
		}
		// Tip the blade while a lunge is running, pivoting about the grip rather than the camera.
		float lunge = playerState == null ? 0f
				: AttackPoses.firstPersonLunge(Minecraft.getInstance().player, partialTicks);
		if (lunge > 0f) {
			// Mirror the offsets when the hand sits on the left.
			float side = (hand == InteractionHand.MAIN_HAND)
					== (Minecraft.getInstance().player.getMainArm() == HumanoidArm.RIGHT) ? 1.0F : -1.0F;
			// At full lunge (1) with the hand on the right, this shifts by -0.22, 0.06 and -0.18,
			// then tips 35 degrees about the grip point.
			poseStack.translate(-side * 0.22F * lunge, 0.06F * lunge, -0.18F * lunge);
			// The pivot is mirrored on x by side, so left-handed players tip about their own grip.
			poseStack.rotateAround(Axis.XP.rotationDegrees(LUNGE_TIP * lunge),
					side * 0.56F, -0.52F, -0.72F);
			// A small inward sweep of the tip towards the body's centre.
			poseStack.rotateAround(Axis.YP.rotationDegrees(-side * 28.0F * lunge),
					side * 0.56F, -0.52F, -0.72F);
		}
	}
}
