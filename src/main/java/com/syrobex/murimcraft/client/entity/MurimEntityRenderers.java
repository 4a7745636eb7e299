/*
 * Registers client-side renderers and model layers on the mod event bus. register binds each of
 * this mod's entity types, and also the vanilla giant, to a renderer factory; several of them get
 * NoopRenderer and draw nothing. layers supplies the baked layer definitions that the poison beast
 * and gold serpent renderers need when they call bakeLayer.
 */
package com.syrobex.murimcraft.client.entity;

import com.syrobex.murimcraft.client.cart.CartRenderer;
import com.syrobex.murimcraft.entity.MurimEntities;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.entity.EntityTypes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class MurimEntityRenderers {
    private MurimEntityRenderers() {
    }

    @SubscribeEvent
    static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The projectile itself draws nothing.
        event.registerEntityRenderer(MurimEntities.QI_PROJECTILE.get(), NoopRenderer::new);
        // Drawn as a thrown item sprite.
        event.registerEntityRenderer(MurimEntities.MECHANISM_SHOT.get(), ThrownItemRenderer::new);
        // The turret itself draws nothing.
        event.registerEntityRenderer(MurimEntities.MECHANISM_TURRET.get(), NoopRenderer::new);
        // The cart renderer comes from the cart package.
        event.registerEntityRenderer(MurimEntities.CART.get(), CartRenderer::new);
        // The puppet draws nothing either.
        event.registerEntityRenderer(MurimEntities.WAR_PUPPET.get(), NoopRenderer::new);
        // The vanilla giant type is given GraveTitanRenderer here.
        event.registerEntityRenderer(EntityTypes.GIANT, GraveTitanRenderer::new);
        event.registerEntityRenderer(MurimEntities.HEART_DEMON_APPARITION.get(), ApparitionRenderer::new);
        event.registerEntityRenderer(MurimEntities.POISON_BEAST.get(), PoisonBeastRenderer::new);
        event.registerEntityRenderer(MurimEntities.GOLD_SERPENT.get(), GoldSerpentRenderer::new);
    }

    @SubscribeEvent
    static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each LAYER is paired with its own createBodyLayer. A renderer that bakes a layer missing
        // from here fails when it is constructed.
        event.registerLayerDefinition(PoisonBeastModel.LAYER, PoisonBeastModel::createBodyLayer);
        event.registerLayerDefinition(GoldSerpentModel.LAYER, GoldSerpentModel::createBodyLayer);
    }
}
