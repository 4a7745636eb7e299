package com.syrobex.murimcraft.client.city;

import com.syrobex.murimcraft.village.city.names.CityNamesNet;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/** Client side of the city name net: caches the name tables the server sends
 *  and forwards location banners to the HUD. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CityNamesClient {
    /**
     * Keyed by city, so a newer table for the same city replaces the older one. Concurrent because
     * the map labels and plaques read it while put() may be called from elsewhere.
     */
    private static final Map<String, CityNamesNet.Table> TABLES = new ConcurrentHashMap<>();

    private CityNamesClient() {}

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // Payloads are applied on the client main thread, so the HUD and table state are only
        // changed there.
        event.register(CityNamesNet.Table.TYPE, (CityNamesNet.Table t, IPayloadContext ctx) ->
            Minecraft.getInstance().execute(() -> TABLES.put(t.city(), t)));
        event.register(CityNamesNet.Banner.TYPE, (CityNamesNet.Banner b, IPayloadContext ctx) ->
            Minecraft.getInstance().execute(() -> LocationBannerHud.show(b.place(), b.district())));
    }

    @SubscribeEvent
    static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Tables belong to one server session; clearing on logout stops names from one world
        // showing in the next.
        TABLES.clear();
    }

    /** Street metadata for a street id, or null before that table arrives. */
    public static CityNamesNet.@Nullable StreetName street(String city, int id) {
        CityNamesNet.Table t = TABLES.get(city);
        // Street ids index the table's street list; ids out of range, and cities with no table
        // yet, give null instead of throwing.
        return t != null && id >= 0 && id < t.streets().size()
            ? t.streets().get(id) : null;
    }

    public static Collection<CityNamesNet.Table> tables() {
        return TABLES.values();
    }

    /** Stores a table directly, keyed by its city. */
    public static void put(CityNamesNet.Table t) {
        TABLES.put(t.city(), t);
    }
}
