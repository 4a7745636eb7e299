/*
 * Binds the gold serpent entity to GoldSerpentModel, baked from that model's registered layer,
 * with a 0.35 shadow and one fixed texture. A plain LivingEntityRenderState is enough because the
 * model reads only age, walk animation and rotations.
 */
package com.syrobex.murimcraft.client.entity;

import com.syrobex.murimcraft.entity.GoldSerpent;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public final class GoldSerpentRenderer extends MobRenderer<GoldSerpent, LivingEntityRenderState, GoldSerpentModel> {
    public static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("murimcraft", "textures/entity/gold_serpent.png");

    public GoldSerpentRenderer(EntityRendererProvider.Context context) {
        super(context, new GoldSerpentModel(context.bakeLayer(GoldSerpentModel.LAYER)), 0.35f);
    }

    @Override
    public LivingEntityRenderState createRenderState() {
        return new LivingEntityRenderState();
    }

    @Override
    public Identifier getTextureLocation(LivingEntityRenderState state) {
        // The same texture is used for every serpent, whatever its state.
        return TEXTURE;
    }
}
