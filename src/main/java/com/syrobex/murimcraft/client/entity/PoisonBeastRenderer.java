/*
 * Draws each PoisonBeast with a PoisonBeastModel baked from its layer, under one fixed texture. It
 * keeps the plain living-entity render state, so the model's setupAnim sees only the walk and age
 * fields that state carries.
 */
package com.syrobex.murimcraft.client.entity;

import com.syrobex.murimcraft.entity.PoisonBeast;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public final class PoisonBeastRenderer
        extends MobRenderer<PoisonBeast, LivingEntityRenderState, PoisonBeastModel> {
    public static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("murimcraft", "textures/entity/poison_beast.png");

    public PoisonBeastRenderer(EntityRendererProvider.Context ctx) {
        // 0.4F is the shadow radius handed to MobRenderer.
        super(ctx, new PoisonBeastModel(ctx.bakeLayer(PoisonBeastModel.LAYER)), 0.4F);
    }

    @Override
    public LivingEntityRenderState createRenderState() {
        return new LivingEntityRenderState();
    }

    @Override
    public Identifier getTextureLocation(LivingEntityRenderState state) {
        return TEXTURE;
    }
}
