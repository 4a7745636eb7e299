package com.syrobex.murimcraft.client.library;

import com.syrobex.murimcraft.library.LibraryShelfView;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Receives the server's shelf view and opens the library shelf screen.
 * The screen only shows what a {@link LibraryShelfView} carries.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class LibraryShelfClient {

    private LibraryShelfClient() {
    }

    @SubscribeEvent
    static void register(RegisterClientPayloadHandlersEvent event) {
        // Payload handlers may run off the render thread, so the screen work is handed to the
        // client thread before any screen is touched.
        event.register(LibraryShelfView.TYPE, (payload, ctx) ->
                Minecraft.getInstance().execute(() -> open(payload)));
    }

    /**
     * Runs on the client thread, whether the view answers a click or refreshes an open shelf.
     */
    private static void open(LibraryShelfView view) {
        Minecraft mc = Minecraft.getInstance();
        // If the shelf screen is already open, update it in place instead of
        // opening a new one.
        if (mc.gui.screen() instanceof LibraryShelfScreen shelf) {
            shelf.show(view);
        } else {
            mc.gui.setScreen(new LibraryShelfScreen(view));
        }
    }
}
