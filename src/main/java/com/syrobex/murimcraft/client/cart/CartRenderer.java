/*
 * Draws a cart entity in two steps: extractRenderState copies interpolated values from the entity
 * into a State, then submit reads only that State to build the pose and hand the model to the
 * collector. The single CartModel is shared by every cart this renderer draws, so setupAnim must
 * pose it from the State right before each submit. The pose is turned to the heading, lifted,
 * tilted about an axle pivot, then flipped and scaled by the style's scale.
 */
package com.syrobex.murimcraft.client.cart;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.syrobex.murimcraft.entity.cart.CartEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Renders the cart, turned to its heading, tilted by its {@code pitch} and raised by its
 * {@code lift} (see {@link CartEntity#visualLift}).
 */
public final class CartRenderer extends EntityRenderer<CartEntity, CartRenderer.State> {

    public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "murimcraft", "textures/entity/cart/merchant_wagon.png");

    /** Height of the tilt pivot above the lifted base, in model scale units. */
    private static final float AXLE_PIVOT = 0.5f;

    /**
     * One baked model reused for every cart, re-posed per draw by setupAnim.
     */
    private final CartModel model;

    public CartRenderer(EntityRendererProvider.Context context) {
        super(context);
        model = new CartModel(context.bakeLayer(CartModel.LAYER));
        // Shadow radius is in blocks.
        shadowRadius = 1.4f;
    }

    /**
     * Plain carrier between extract and submit; style stays MERCHANT until extractRenderState sets
     * it.
     */
    public static final class State extends EntityRenderState {
        public float yaw;
        public float wheelLeft, wheelRight, pitch, lift;
        public float shaftYaw, shaftPitch;
        public int load;
        public boolean hurt;
        public CartModel.Style style = CartModel.Style.MERCHANT;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(CartEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // rotLerp goes the short way across the ±180° seam, so a heading crossing it does not spin
        // a full turn.
        state.yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        state.wheelLeft = entity.wheelLeft();
        state.wheelRight = entity.wheelRight();
        state.pitch = entity.visualPitch(partialTick);
        state.lift = entity.visualLift(partialTick);
        state.shaftYaw = entity.shaftYaw(partialTick);
        state.shaftPitch = entity.shaftPitch(partialTick);
        state.load = entity.loadLevel();
        // True only while hurtTicks is positive, which switches submit to the hurt tint.
        state.hurt = entity.hurtTicks() > 0;
        state.style = CartModel.Style.of(entity.type().model());
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // Paired with popPose so these transforms never leak into the next entity drawn.
        pose.pushPose();
        pose.rotate(Axis.YP.rotationDegrees(180f - state.yaw));
        float z = state.style.scale;
        // With scale 1 and zero lift the tilt pivot sits 0.5 above the base; pitch then turns the
        // model about that point rather than about its feet.
        pose.translate(0f, state.lift + AXLE_PIVOT * z, 0f);
        pose.rotate(Axis.XP.rotationDegrees(-state.pitch));
        // After the tilt the origin moves up 1×scale, so at scale 1 and no pitch it ends 1.5 above
        // the base.
        pose.translate(0f, 1f * z, 0f);
        // Negative X and Y flip the model's axes, so model +Y points down from that raised origin.
        pose.scale(-z, -z, z);
        model.setupAnim(state);

        // Fully opaque white leaves the texture as is; the hurt colour tints the whole model while
        // hurt.
        int tint = state.hurt ? 0xFFFF6B6B : 0xFFFFFFFF;
        collector.submitModel(model, state, pose, RenderTypes.entityCutout(TEXTURE),
                state.lightCoords, OverlayTexture.NO_OVERLAY, tint, null, 0);
        pose.popPose();
    }
}
