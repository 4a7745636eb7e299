// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Draws the first-person hands and held items (nothing in the stand-in; the mod's mixins hook in here). */
public class FirstPersonHandsAndItemsRenderer {
    /** Places one hand and submits its item or bare arm. */
    public void submitArmWithItem(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state,
            float partialTicks, float xRot, InteractionHand hand, float attack, ItemStack itemStack,
            float inverseArmHeight, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords) {
        poseStack.pushPose();
        if (itemStack.isEmpty()) {
            HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? playerState.avatarRenderState.mainArm
                    : playerState.avatarRenderState.mainArm.getOpposite();
            renderPlayerArm(poseStack, collector, lightCoords, inverseArmHeight, attack, arm, playerState);
        }
        poseStack.popPose();
    }

    private void renderPlayerArm(PoseStack poseStack, SubmitNodeCollector collector, int light,
            float inverseArmHeight, float attack, HumanoidArm arm, PlayerRenderState playerState) {
    }
}
