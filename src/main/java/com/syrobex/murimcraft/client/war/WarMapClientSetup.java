/*
 * Hooks the war table into the client at mod startup: it gives the table's block entity its
 * renderer and routes each incoming WarMapSync payload into the WarMapClient cache.
 */
package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.war.WarBlocks;
import com.syrobex.murimcraft.war.WarMapSync;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class WarMapClientSetup {
    private WarMapClientSetup() {}

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(WarBlocks.TABLE_ENTITY.get(), ctx -> new WarMapRenderer());
    }

    @SubscribeEvent
    static void payloads(RegisterClientPayloadHandlersEvent event) {
        // apply rewrites WarMapClient's static fields, which the renderer reads, so the handler
        // queues it on the client main thread through execute rather than running it in the
        // network callback.
        event.register(WarMapSync.TYPE,
            (payload, ctx) -> Minecraft.getInstance().execute(() -> WarMapClient.apply(payload)));
    }
}
