/*
 * Builds a render layer that draws the parent's player model a second time with the eyes render
 * type, full light and a red tint, skipped for invisible entities.
 */
package com.syrobex.murimcraft.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.syrobex.murimcraft.npc.PlayerBody;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.ARGB;

/** The heart demon's look: glowing red eyes drawn over the apparition's body. */
public final class HeartDemonAura {
    /**
     * Packed light with block and sky light both at 15, so the eyes ignore the light around them.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** The eyes' red. */
    static final int EYES = ARGB.color(255, 230, 40, 40);

    private HeartDemonAura() {}

    /** A layer that draws the eyes full-bright on the parent's body. */
    public static RenderLayer<AvatarRenderState, PlayerModel> eyes(
            RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        return new RenderLayer<>(parent) {
            @Override
            public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                               AvatarRenderState state, float yRot, float xRot) {
                if (state.isInvisible) return;
                // Reuses the body's model, pose, state and outline colour; the 0 passed for the
                // overlay means no white flash.
                collector.order(1).submitModel(getParentModel(), state, pose,
                        RenderTypes.eyes(PlayerBody.HEROBRINE_EYES), FULL_BRIGHT,
                        LivingEntityRenderer.getOverlayCoords(state, 0f), EYES, null, state.outlineColor);
            }
        };
    }
}
