/*
 * Replaces the first-person arm-and-item draw when the held stack counts as a worn gauntlet.
 * Vanilla is cancelled, the bare player arm is drawn through the shadowed renderPlayerArm, and the
 * gauntlet is then submitted on the matching arm part of the player's model. Scoping, a missing
 * avatar state or a stack that is not a gauntlet leaves vanilla drawing untouched.
 */
package com.syrobex.murimcraft.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.syrobex.murimcraft.client.combat.WornGauntlets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draw a held gauntlet in first person as worn on the player's arm. */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class GauntletFirstPersonMixin {

    /**
     * The empty body of this shadow stub never runs; calls to it reach the target's real private
     * renderPlayerArm.
     */
    @Shadow
    private void renderPlayerArm(
            PoseStack poseStack, SubmitNodeCollector collector, int light, float inverseArmHeight, float attack,
            HumanoidArm arm, PlayerRenderState playerState) {
    }

    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void murimcraft$wornGauntlets(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state, float partialTicks,
                                          float pitch, InteractionHand interactionHand, float swingProgress,
                                          ItemStack itemStack, float equipProgress, PoseStack poseStack,
                                          SubmitNodeCollector collector, int packedLight, CallbackInfo ci) {
        AvatarRenderState avatar = playerState.avatarRenderState;
        if (state.isScoping || avatar == null || !WornGauntlets.worn(itemStack)) {
            return;
        }
        // The cancel comes before the invisibility check, so an invisible player holding a
        // gauntlet shows neither arm nor item in first person.
        ci.cancel();

        if (avatar.isInvisible) {
            return;
        }

        // The main hand maps to the avatar's main arm and the off hand to the other arm; for
        // example, a left-handed player's main hand draws on the left arm.
        HumanoidArm arm = interactionHand == InteractionHand.MAIN_HAND
                ? avatar.mainArm
                : avatar.mainArm.getOpposite();
        poseStack.pushPose();
            // The bare arm first, then the gauntlet on top of it.
            renderPlayerArm(poseStack, collector, packedLight, equipProgress, swingProgress, arm, playerState);
            // The model comes from the renderer for this avatar state and is cast to PlayerModel
            // so its rightArm and leftArm parts can be picked.
            PlayerModel model
                    = (PlayerModel) (Object) Minecraft.getInstance()
                    .getEntityRenderDispatcher().getRenderer(avatar).getModel();
            WornGauntlets.submitOn(
                    arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm,
                    itemStack, arm, poseStack, collector, packedLight, 0);
        poseStack.popPose();
    }
}
