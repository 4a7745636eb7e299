package com.syrobex.murimcraft.client.realm;

import com.syrobex.murimcraft.client.war.WarMapClient;
import com.syrobex.murimcraft.realm.RealmAbsenceSync;
import com.syrobex.murimcraft.realm.RealmView;
import com.syrobex.murimcraft.realm.RealmViewSync;
import com.syrobex.murimcraft.village.seat.TerritorySync;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Reports the viewport the open table is looking at to the server and keeps the answers.
 *
 * <p>Sending is rate limited: a changed view is resent after {@link #CHANGED_MS}, an unchanged
 * one is refreshed after {@link #REFRESH_MS}.</p>
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class RealmViewClient {
    static final long CHANGED_MS = 250;
    static final long REFRESH_MS = 2000;

    private RealmViewClient() {}

    private static long lastSent;
    private static RealmView last;

    /** Latest absence data from the server. */
    public static volatile RealmAbsenceSync absence;
    /** Latest territory data from the server. */
    public static volatile TerritorySync territory;

    public static void publish(double minX, double minZ, double maxX, double maxZ) {
        // Bounds are widened outward to whole blocks, so the sent view always covers the requested
        // one.
        RealmView view = new RealmView((int) Math.floor(minX), (int) Math.floor(minZ),
                (int) Math.ceil(maxX), (int) Math.ceil(maxZ));
        long now = Util.getMillis();
        // A view that differs from the last one sent may go out after 250 ms; resending the same
        // view waits 2 s.
        long wait = view.equals(last) ? REFRESH_MS : CHANGED_MS;
        if (now - lastSent < wait) return;
        // Nothing to send to without a connection.
        if (Minecraft.getInstance().getConnection() == null) return;
        // The timestamp and view are only recorded when something is actually sent, so calls that
        // return early do not restart the wait.
        lastSent = now;
        last = view;
        ClientPacketDistributor.sendToServer(view);
    }

    @SubscribeEvent
    static void payloads(RegisterClientPayloadHandlersEvent event) {
        // All received data is applied on the main thread.
        event.register(RealmViewSync.TYPE,
                (RealmViewSync p, IPayloadContext ctx) -> Minecraft.getInstance().execute(() -> WarMapClient.realm(p)));
        event.register(RealmAbsenceSync.TYPE,
                (RealmAbsenceSync p, IPayloadContext ctx) -> Minecraft.getInstance().execute(() -> absence = p));
        event.register(TerritorySync.TYPE,
                (TerritorySync p, IPayloadContext ctx) -> Minecraft.getInstance().execute(() -> territory = p));
    }

    /** Clears the last view and the received data on disconnect. */
    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting lastSent lets the first view after the next login go out at once.
        last = null;
        lastSent = 0;
        WarMapClient.realm(null);
        absence = null;
        territory = null;
    }
}
