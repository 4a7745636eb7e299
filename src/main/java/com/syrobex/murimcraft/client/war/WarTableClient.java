package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.war.WarRouteOptions;
import com.syrobex.murimcraft.war.WarTableClose;
import com.syrobex.murimcraft.war.WarTableNotice;
import com.syrobex.murimcraft.war.WarTableQuiet;
import com.syrobex.murimcraft.war.WarTableView;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client wiring for the war table: opens the table on a {@link WarTableView}, refreshes whichever
 *  war interface is on screen, and updates the world-map view when none is. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class WarTableClient {

    private WarTableClient() {}

    @SubscribeEvent
    static void register(RegisterClientPayloadHandlersEvent event) {
        // Payload handlers may run off the render thread, so each one hands its work to
        // Minecraft's main thread before touching screens or client state.
        event.register(WarTableView.TYPE,
                (payload, ctx) -> Minecraft.getInstance().execute(() -> open(payload)));
        // A quiet update only refreshes. If no war interface is open, the view goes to the world
        // map and no screen opens.
        event.register(WarTableQuiet.TYPE,
                (payload, ctx) -> Minecraft.getInstance().execute(() -> refresh(payload.view())));
        event.register(WarTableClose.TYPE,
                (payload, ctx) -> Minecraft.getInstance().execute(WarTableClient::close));
        event.register(WarRouteOptions.TYPE,
                (routes, ctx) -> Minecraft.getInstance().execute(() -> {
                    WarMapClient.routes = routes;
                    List<WarRouteOptions.Option> options = routes.options();
                    // Fall back to a plain march when the server offered no route; clamp the preferred index.
                    WarMapClient.routeChoice = options.isEmpty() ? "march"
                            : options.get(Math.min(routes.preferred(), options.size() - 1)).profile();
                }));
        event.register(WarTableNotice.TYPE,
                (payload, ctx) -> Minecraft.getInstance().execute(() ->
                        notice(payload)));
    }

    /** Show a server notice on the war table screen or the strategy table, whichever is open. */
    public static void notice(com.syrobex.murimcraft.war.WarTableNotice notice) {
        // The two checks are separate ifs against the current screen. At most one can match, since
        // the screen has a single type.
        if (Minecraft.getInstance().gui.screen() instanceof WarTableScreen umbrella) umbrella.notice(notice.text(), notice.rejected());
        if (Minecraft.getInstance().gui.screen()
                instanceof com.syrobex.murimcraft.client.realm.StrategyTableScreen table) table.notice(notice.text(), notice.rejected());
    }

    /** The server ended our war ({@link WarTableClose}): close any of the war interfaces that is on screen. */
    private static void close() {
        Minecraft mc = Minecraft.getInstance();
        // Only war interfaces are closed; any other screen the player has open stays.
        if (mc.gui.screen() instanceof WarTableScreen
                || mc.gui.screen() instanceof com.syrobex.murimcraft.client.strategy.StrategyScreen
                || mc.gui.screen() instanceof CommanderScreen
                || mc.gui.screen() instanceof com.syrobex.murimcraft.client.realm.StrategyTableScreen)
            mc.gui.setScreen(null);
    }

    private static void open(WarTableView view) {
        // No war interface took the view: open the strategy table on it.
        if (!refresh(view))
            Minecraft.getInstance().gui.setScreen(new com.syrobex.murimcraft.client.realm.StrategyTableScreen(view, null));
    }

    /** Push a fresh view to whichever war interface is on screen. Returns false when none is,
     *  after handing the view to the world map. */
    private static boolean refresh(WarTableView view) {
        Minecraft mc = Minecraft.getInstance();
        // This is the most recent strategy table, which may be off screen. It is updated behind
        // the war table, strategy and commander screens so it is current when the player returns
        // to it.
        com.syrobex.murimcraft.client.realm.StrategyTableScreen table =
                com.syrobex.murimcraft.client.realm.StrategyTableScreen.last();
        // With the war table open, the view goes to both the war table and the remembered strategy
        // table.
        if (mc.gui.screen() instanceof WarTableScreen open) { open.show(view); if (table != null) table.showWar(view); }
        else if (mc.gui.screen() instanceof com.syrobex.murimcraft.client.realm.StrategyTableScreen open) open.showWar(view);
        else if ((mc.gui.screen() instanceof com.syrobex.murimcraft.client.strategy.StrategyScreen
            || mc.gui.screen() instanceof CommanderScreen) && table != null) table.showWar(view);
        else { WarMapClient.show(view); return false; }
        return true;
    }
}
