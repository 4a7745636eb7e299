/*
 * Renders the vanilla Giant entity with the zombie model and texture, scaled six times.
 * extractRenderState adds the humanoid fields that the zombie model reads, and scale enlarges the
 * pose before the model draws.
 */
package com.syrobex.murimcraft.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.zombie.ZombieModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.ZombieRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Giant;

/**
 * Renders the vanilla {@link Giant} as a zombie model with the zombie texture, scaled six times.
 */
public final class GraveTitanRenderer extends MobRenderer<Giant, ZombieRenderState, ZombieModel<ZombieRenderState>> {
    public static final float SCALE = 6f;
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/zombie/zombie.png");

    public GraveTitanRenderer(EntityRendererProvider.Context context) {
        // A shadow radius of 3 gives a footprint sized for the scaled-up body.
        super(context, new ZombieModel<>(context.bakeLayer(ModelLayers.ZOMBIE)), 3f);
    }

    @Override
    public ZombieRenderState createRenderState() {
        return new ZombieRenderState();
    }

    @Override
    public void extractRenderState(Giant entity, ZombieRenderState state, float partial) {
        super.extractRenderState(entity, state, partial);
        // Fills the humanoid parts of the state, such as held items and arm poses, after the
        // generic mob fields, using this renderer's item model resolver.
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partial, itemModelResolver);
    }

    @Override
    protected void scale(ZombieRenderState state, PoseStack pose) {
        // The scale applies to the model pose only. The shadow radius set in the constructor is
        // separate.
        pose.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public Identifier getTextureLocation(ZombieRenderState state) {
        return TEXTURE;
    }
}
