package com.syrobex.murimcraft.client.create;

import com.syrobex.murimcraft.create.CreateAnswer;
import com.syrobex.murimcraft.create.CreateOffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * The client end of character creation.
 *
 * <ul>
 *   <li>{@link CreateOffer} opens the creation screen, or is handed to the one already open.</li>
 *   <li>{@link CreateAnswer} is passed to the open creation screen, if there is one.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CreationClient {
    private CreationClient() {}

    @SubscribeEvent
    static void register(RegisterClientPayloadHandlersEvent event) {
        // Payload handlers run off the render thread, so every screen change is queued onto the
        // client thread with execute.
        event.register(CreateOffer.TYPE, (payload, context) ->
                Minecraft.getInstance().execute(() -> {
                    Minecraft mc = Minecraft.getInstance();
                    Screen screen = mc.gui.screen();
                    // If the creation screen is already open, hand it the offer instead of
                    // opening a second one over it.
                    if (screen instanceof CreationScreen open) {
                        open.adopt(payload);
                    } else {
                        mc.gui.setScreen(new CreationScreen(payload));
                    }
                }));
        // An answer with no creation screen open is dropped; it never opens one.
        event.register(CreateAnswer.TYPE, (payload, context) ->
                Minecraft.getInstance().execute(() -> {
                    Screen screen = Minecraft.getInstance().gui.screen();
                    // Any other screen, or none, ignores the answer.
                    if (screen instanceof CreationScreen open) open.answer(payload);
                }));
    }
}
