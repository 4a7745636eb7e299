/*
 * Registers, on the client only, the entity renderers for the three combat entities and the
 * chain_out model condition, each handler running when NeoForge posts its event to this
 * subscriber. The thrown weapon uses the stock thrown item renderer, while the rope dart and
 * meteor weight get chain renderers that also mark their owners so chain_out can turn true.
 */
package com.syrobex.murimcraft.client.item;

import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;

/**
 * Client-side renderers for the combat entities and the registered item model properties.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ItemClient {

    private ItemClient() {}

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast drops the generic entity type, so each factory's renderer type
        // is accepted.
        event.registerEntityRenderer((EntityType) MurimItems.THROWN_WEAPON.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer((EntityType) MurimItems.ROPE_DART_ENTITY.get(), RopeDartRenderer::new);
        event.registerEntityRenderer((EntityType) MurimItems.METEOR_WEIGHT_ENTITY.get(), MeteorWeightRenderer::new);
    }

    /** Registers the {@code chain_out} condition the chain weapon item models use. */
    @SubscribeEvent
    static void itemProperties(RegisterConditionalItemModelPropertyEvent event) {
        event.register(Identifier.fromNamespaceAndPath("murimcraft", "chain_out"), ChainOut.Property.MAP_CODEC);
    }
}
