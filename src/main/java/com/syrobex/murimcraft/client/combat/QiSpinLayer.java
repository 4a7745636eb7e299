package com.syrobex.murimcraft.client.combat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.syrobex.murimcraft.client.combat.pose.AttackPoses;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** Qi Spin as a body overlay: the riptide spin-attack boxes, tinted with the
 *  spin colour and drawn in two passes. */
public final class QiSpinLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
    extends RenderLayer<S, M> {

    /**
     * Packed full block and sky light, so the overlay ignores world lighting.
     */
    private static final int FULL_BRIGHT = 15728880;

    static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/trident/trident_riptide.png");

    private final Swirl model;

    public QiSpinLayer(RenderLayerParent<S, M> parent, EntityModelSet models) {
        super(parent);
        this.model = new Swirl(models.bakeLayer(ModelLayers.PLAYER_SPIN_ATTACK));
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int packedLight,
                       S state, float headYaw, float headPitch) {
        Integer colour = state.getRenderData(MotionLooks.QI_SPIN);
        // Skips drawing with no colour, on invisible bodies and on pinned poses.
        if (colour == null || state.isInvisible || state.getRenderData(AttackPoses.PINNED) != null) return;
        int rgb = colour & 0xFFFFFF;
        // Brighten dark colours: every channel gets the same lift, smaller the
        // stronger the dominant channel is, so the hue is kept.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Lift is 70 at black and shrinks with the brightest channel, reaching 0 at 210 or more.
        // For example (30,60,90) gets 40, giving (70,100,130).
        int lift = Math.max(0, 70 - Math.max(r, Math.max(g, b)) / 3);
        // Alpha 0xE6 for the main pass.
        int body = 0xE6000000
            | (Math.min(255, r + lift) << 16) | (Math.min(255, g + lift) << 8) | Math.min(255, b + lift);
        collector.order(1).submitModel(model, state, pose,
            RenderTypes.entityTranslucentEmissive(TEXTURE),
            FULL_BRIGHT, OverlayTexture.NO_OVERLAY, body, null, state.outlineColor);
        // Second pass: a slightly larger shell in the raw colour.
        pose.pushPose();
        // The shell is wider than tall. The push/pop keeps this scale from reaching later layers.
        pose.scale(1.12F, 1.04F, 1.12F);
        collector.order(2).submitModel(model, state, pose,
            RenderTypes.eyes(TEXTURE),
            FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0x90000000 | rgb, null, state.outlineColor);
        pose.popPose();
    }

    /**
     * The two spin-attack boxes, each turning at its own speed.
     */
    static final class Swirl extends EntityModel<LivingEntityRenderState> {

        private final ModelPart[] boxes = new ModelPart[2];

        Swirl(ModelPart root) {
            super(root);
            for (int i = 0; i < boxes.length; i++) {
                // Requires the baked layer to have children box0 and box1.
                boxes[i] = root.getChild("box" + i);
            }
        }

        @Override
        public void setupAnim(LivingEntityRenderState state) {
            super.setupAnim(state);
            // Box i turns at -(45 + 5 * (i + 1)) degrees per tick.
            for (int i = 0; i < boxes.length; i++) {
                // Box 0 turns at -50 and box 1 at -55 degrees per tick, wrapped to -180..180
                // before converting to radians.
                boxes[i].yRot = Mth.wrapDegrees(state.ageInTicks * -(45 + (i + 1) * 5)) * Mth.DEG_TO_RAD;
            }
        }
    }
}
