// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/** Draws an entity: fills a render state from it, then submits from the state (which draws nothing here). */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        // The game's context holds the dispatcher it was built with. In this stub, the call
        // reaches Minecraft.getInstance(), so that instance must exist first.
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /**
     * The stub copies only position, age, size, eye height, invisibility and type. The game's
     * version also fills light, name tag, outline colour and more, so those fields keep their
     * defaults here.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.isInvisible = entity.isInvisible();
        state.entityType = entity.getType();
    }

    /**
     * The body is empty here. The game's base submit draws the name tag and leash.
     */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    /**
     * The camera coordinates and partial tick are ignored. The game's version first rejects
     * entities that are too far from the camera and tests an inflated box.
     */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        return affectedByCulling(entity) ? frustum.isVisible(entity.getBoundingBox()) : true;
    }

    protected boolean affectedByCulling(T entity) {
        return true;
    }

    public Font getFont() {
        return this.font;
    }
}
