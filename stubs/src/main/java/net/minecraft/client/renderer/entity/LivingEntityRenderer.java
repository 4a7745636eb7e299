// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity's model and its layers. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState,
        M extends EntityModel<? super S>> extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected final ItemModelResolver itemModelResolver;
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.itemModelResolver = context.getItemModelResolver();
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return this.layers.add(layer);
    }

    @Override
    public M getModel() {
        return this.model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // The body and head rotations are taken as they are, without interpolation. The game
        // blends them with the previous tick's values by partialTick.
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.getYHeadRot() - entity.yBodyRot;
        state.xRot = entity.getXRot();
        state.deathTime = entity.deathTime;
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
        state.isBaby = entity.isBaby();
        state.isInWater = entity.isInWater();
        state.scale = entity.getScale();
        state.pose = entity.getPose();
    }

    /** Poses the model and submits it and the layers (nothing is drawn). */
    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // The stub only calls the scale hook. The game also applies the body rotations, flips the
        // model and shifts it down before drawing.
        scale(state, pose);
        this.model.setupAnim(state);
        // The translucent flag is always false here. The game passes true for an invisible entity
        // the player can still see.
        RenderType type = getRenderType(state, !state.isInvisible, false, state.outlineColor != 0);
        if (type != null) {
            collector.submitModel(this.model, state, pose, type, state.lightCoords, getOverlayCoords(state, 0.0F),
                    getModelTint(state), null, state.outlineColor);
        }
        // The stub runs the layers in every case. The game skips them for spectators.
        for (RenderLayer<S, M> layer : this.layers) {
            layer.submit(pose, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }

    protected void scale(S state, PoseStack pose) {
    }

    protected int getModelTint(S state) {
        return -1;
    }

    protected RenderType getRenderType(S state, boolean bodyVisible, boolean translucent, boolean glowing) {
        return bodyVisible ? this.model.renderType(getTextureLocation(state)) : null;
    }

    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress), OverlayTexture.v(state.hasRedOverlay));
    }
}
