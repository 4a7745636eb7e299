/*
 * Registers a client-side handler for the charter offer payload; each time an offer arrives a new
 * charter screen is built from it and replaces whatever screen is open.
 */
package com.syrobex.murimcraft.client.founding;

import com.syrobex.murimcraft.founding.CharterOffer;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/** Opens the charter screen when the server's offer arrives. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CharterClient {

    private CharterClient() {
    }

    @SubscribeEvent
    static void register(RegisterClientPayloadHandlersEvent event) {
        // The screen change is queued through Minecraft.execute so that it runs on the client's
        // main thread rather than inside the network handler.
        event.register(CharterOffer.TYPE, (payload, ctx) ->
                Minecraft.getInstance().execute(() ->
                        Minecraft.getInstance().gui.setScreen(new CharterScreen(payload))));
    }
}
