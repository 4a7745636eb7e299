/*
 * Registers a client handler for TitleBookView payloads. It refreshes an open title book in place
 * or opens a new one.
 */
package com.syrobex.murimcraft.client.cult;

import com.syrobex.murimcraft.hierarchy.TitleBookView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Registra en el cliente el handler de la vista del libro de títulos: actualiza el libro abierto o lo abre. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class TitleBookClient {
    private TitleBookClient() {}

    @SubscribeEvent
    static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(TitleBookView.TYPE, (view, ctx) -> {
            // The work is queued onto the client's main thread, because screens must not be
            // touched from the network thread.
            Minecraft.getInstance().execute(() -> {
                Minecraft mc = Minecraft.getInstance();
                Screen screen = mc.gui.screen();
                // Reusing the open screen lets show update it without rebuilding it.
                if (screen instanceof TitleBookScreen book) book.show(view);
                else mc.gui.setScreen(new TitleBookScreen(view));
            });
        });
    }
}
