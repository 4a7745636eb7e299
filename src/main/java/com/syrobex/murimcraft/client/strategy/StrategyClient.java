package com.syrobex.murimcraft.client.strategy;

import com.syrobex.murimcraft.client.realm.StrategyTableScreen;
import com.syrobex.murimcraft.client.war.WarTableScreen;
import com.syrobex.murimcraft.strategy.StrategyView;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Opens the strategy desk. An open desk or strategy table receives the view in place;
 * otherwise a new strategy table is opened.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class StrategyClient {
    private StrategyClient() {}

    @SubscribeEvent
    static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(StrategyView.TYPE, (StrategyView payload, IPayloadContext ctx) ->
                Minecraft.getInstance().execute(() -> open(payload)));
    }

    private static void open(StrategyView view) {
        var minecraft = Minecraft.getInstance();
        StrategyTableScreen table = StrategyTableScreen.last();
        // The last strategy table is refreshed as well, so it matches the desk when shown again.
        if (minecraft.gui.screen() instanceof StrategyScreen screen) {
            screen.show(view);
            if (table != null) table.showDesk(view);
        } else if (minecraft.gui.screen() instanceof StrategyTableScreen open) {
            open.showDesk(view);
        } else if (minecraft.gui.screen() instanceof WarTableScreen && table != null) {
            // the war table is open: update the last strategy table behind it
            table.showDesk(view);
        } else {
            // With no desk, strategy table or war table open, a new strategy table is created.
            minecraft.gui.setScreen(new StrategyTableScreen(null, view));
        }
    }
}
