// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

/** Takes what renderers submit for a frame. {@link #NONE} takes it and draws nothing. */
public interface SubmitNodeCollector {
    /** A collector that keeps nothing (the stand-in draws no frames). */
    SubmitNodeCollector NONE = new SubmitNodeCollector() {
        // NONE ignores the order and returns itself, so anything submitted through the result is
        // dropped as well. In the game, order(int) gives a collector whose submissions are drawn
        // in that order relative to the others.
        @Override
        public SubmitNodeCollector order(int order) {
            return this;
        }

        @Override
        public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light,
                int overlay, int tint, TextureAtlasSprite sprite, int outlineColor) {
        }

        @Override
        public void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int light, int overlay,
                TextureAtlasSprite sprite, boolean sheeted, boolean hasFoil, int tint,
                ModelFeatureRenderer.CrumblingOverlay crumbling, int outlineColor) {
        }

        @Override
        public void submitItem(PoseStack pose, ItemDisplayContext context, int light, int overlay, int outlineColor,
                int[] tintLayers, ItemQuads quads, RenderType renderType, boolean foil) {
        }

        @Override
        public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
        }

        @Override
        public void submitNameTag(PoseStack pose, Vec3 attachment, int offsetY, Component name, boolean seeThrough,
                int light, CameraRenderState camera) {
        }

        @Override
        public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow,
                Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
        }
    };

    SubmitNodeCollector order(int order);

    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light,
            int overlay, int tint, TextureAtlasSprite sprite, int outlineColor);

    void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int light, int overlay,
            TextureAtlasSprite sprite, boolean sheeted, boolean hasFoil, int tint,
            ModelFeatureRenderer.CrumblingOverlay crumbling, int outlineColor);

    default void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int light, int overlay,
            TextureAtlasSprite sprite, int tint) {
        submitModelPart(part, pose, renderType, light, overlay, sprite, false, false, tint, null, 0);
    }

    void submitItem(PoseStack pose, ItemDisplayContext context, int light, int overlay, int outlineColor,
            int[] tintLayers, ItemQuads quads, RenderType renderType, boolean foil);

    void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer);

    void submitNameTag(PoseStack pose, Vec3 attachment, int offsetY, Component name, boolean seeThrough, int light,
            CameraRenderState camera);

    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow,
            Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor);

    /** Writes geometry for a render type at a pose. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
