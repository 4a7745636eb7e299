// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** Something drawn over an entity's model. */
public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    private final RenderLayerParent<S, M> renderer;

    protected RenderLayer(RenderLayerParent<S, M> renderer) {
        this.renderer = renderer;
    }

    public M getParentModel() {
        return this.renderer.getModel();
    }

    /** Submits the model with a texture (cut out) and a colour, unless the entity is invisible. */
    protected static <S extends LivingEntityRenderState> void renderColoredCutoutModel(Model<? super S> model,
            Identifier texture, PoseStack pose, SubmitNodeCollector collector, int light, S state, int color,
            int order) {
        if (!state.isInvisible) {
            collector.order(order).submitModel(model, state, pose, RenderTypes.entityCutout(texture), light,
                    LivingEntityRenderer.getOverlayCoords(state, 0.0F), color, null, state.outlineColor);
        }
    }

    public abstract void submit(PoseStack pose, SubmitNodeCollector collector, int light, S state, float yRot,
            float xRot);
}
