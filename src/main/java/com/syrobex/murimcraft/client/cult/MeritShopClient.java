/*
 * Routes two merit shop payloads on the client. register installs a handler for each type, and
 * each handler defers its work to the client main thread. A shop view updates the open
 * MeritShopScreen in place, or opens a new one if none is showing. A result goes only to a shop
 * that is already open and is dropped otherwise.
 */
package com.syrobex.murimcraft.client.cult;

import com.syrobex.murimcraft.hierarchy.MeritShopResult;
import com.syrobex.murimcraft.hierarchy.MeritShopView;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Opens the shop, and routes its results to it. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class MeritShopClient {

    /**
     * Only static handlers; never instantiated.
     */
    private MeritShopClient() { }

    @SubscribeEvent
    static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(MeritShopView.TYPE, (MeritShopView view, IPayloadContext ctx) -> Minecraft.getInstance().execute(() -> open(view)));
        event.register(MeritShopResult.TYPE, (MeritShopResult payload, IPayloadContext ctx) -> Minecraft.getInstance().execute(() -> result(payload)));
    }

    private static void open(MeritShopView view) {
        Minecraft mc = Minecraft.getInstance();
        // Reuses an open shop rather than replacing its screen.
        if (mc.gui.screen() instanceof MeritShopScreen shop) {
            shop.show(view);
        } else {
            mc.gui.setScreen(new MeritShopScreen(view));
        }
    }

    private static void result(MeritShopResult result) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is done if the shop was closed before the result arrived.
        if (mc.gui.screen() instanceof MeritShopScreen shop) {
            shop.result(result);
        }
    }
}
