package com.syrobex.murimcraft.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.syrobex.murimcraft.client.combat.WornGauntlets;

import net.minecraft.client.model.ArmedModel;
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

/** Draw a held gauntlet as worn on the arm instead of held in the hand. */
@Mixin(ItemInHandLayer.class)
public abstract class GauntletWornMixin {

    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void murimcraft$wornGauntlets(ArmedEntityRenderState state, ItemStackRenderState item, ItemStack stack,
                                          HumanoidArm arm, PoseStack pose, SubmitNodeCollector collector,
                                          int packedLight, CallbackInfo ci) {
        // Empty hands and non-gauntlet stacks keep the vanilla held-item drawing.
        if (item.isEmpty() || !WornGauntlets.worn(stack)) {
            return;
        }
        ci.cancel();

        @SuppressWarnings({"unchecked", "rawtypes"})
        ArmedModel model = (ArmedModel) ((ItemInHandLayer) (Object) this).getParentModel();
        wear(model, state, arm, stack, pose, collector, packedLight);

        HumanoidArm other = arm.getOpposite();
        // The other hand's stack is read from the render state, chosen by arm side rather than by
        // hand.
        ItemStack otherStack = other == HumanoidArm.RIGHT ? state.rightHandItemStack : state.leftHandItemStack;
        // A gauntlet in the other hand is drawn by that hand's own pass; otherwise this one covers it too.
        if (!WornGauntlets.worn(otherStack)) {
            // With a gauntlet in one hand only, both arms get it, using this hand's stack for the
            // second arm too.
            wear(model, state, other, stack, pose, collector, packedLight);
        }
    }

    /** Wear the gauntlet on one arm, at the model's hand position. */
    private static void wear(ArmedModel model, ArmedEntityRenderState state, HumanoidArm arm,
                             ItemStack stack, PoseStack pose, SubmitNodeCollector collector, int packedLight) {
        // Each arm gets its own push and pop so the hand translation of one arm never moves the
        // other.
        pose.pushPose();
        model.translateToHand(state, arm, pose);
        WornGauntlets.submit(stack, arm, pose, collector, packedLight, state.outlineColor);
        pose.popPose();
    }
}
