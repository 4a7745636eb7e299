package com.syrobex.murimcraft.client.province;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.client.guide.GuideKeys;
import com.syrobex.murimcraft.province.ProvinceGrid;
import com.syrobex.murimcraft.province.ProvinceNet;
import com.syrobex.murimcraft.realm.quest.QuestNet;
import com.syrobex.murimcraft.world.geo.Province;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Client half of the province map: keeps the last {@link ProvinceNet.MapData} snapshot, answers
 * which province lies under a block ({@link #at}), and opens the map on {@link #KEY}.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ProvinceMapClient {

    public static final KeyMapping KEY = new KeyMapping(
            "key.murimcraft.province_map",
            InputConstants.Type.KEYBOARD,
            14,
            GuideKeys.CATEGORY);

    /** The last payload, or {@code null} before any has arrived. */
    private static @Nullable Map map;

    /** Bumped on every fresh payload. */
    private static int versions;

    private ProvinceMapClient() {}

    @SubscribeEvent
    static void keys(RegisterKeyMappingsEvent event) {
        event.register(KEY);
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        event.register(ProvinceNet.Entered.TYPE, (b, context) -> {
            // Payload handlers may run off the client thread, so state changes are handed to the
            // main thread.
            net.minecraft.client.Minecraft.getInstance().execute(() -> ProvinceBannerHud.show(b));
        });
        event.register(ProvinceNet.MapData.TYPE, (m, context) -> {
            net.minecraft.client.Minecraft.getInstance().execute(() -> put(m));
        });
        // A named direction mark replaces the current map mark. A nameless one sets nothing and only
        // clears the current mark when it sits at the same spot.
        event.register(QuestNet.DirectionMark.TYPE, (m, context) -> {
            net.minecraft.client.Minecraft.getInstance().execute(() -> {
                if (!m.name().isEmpty()) {
                    MapMark.set(new MapMark.Mark(m.name(), m.x(), m.z()));
                } else if (MapMark.get() instanceof MapMark.Mark old
                        && old.x() == m.x() && old.z() == m.z()) {
                    MapMark.set(null);
                }
            });
        });
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // Only opens from plain gameplay, so the key does nothing while any screen is open.
        if (mc.gui.screen() == null && KEY.consumeClick()) {
            open(mc);
        }
        // The mark is checked every client tick while a player exists, even with a screen open.
        MapMark.tick(mc);
    }

    @SubscribeEvent
    static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        map = null;
        // The mark and the view belong to this session; drop them on logout.
        MapMark.set(null);
        ProvinceMapScreen.forgetView();
    }

    /** Ask for fresh data and open the map; the screen fills in as the payload lands. */
    public static void open(net.minecraft.client.Minecraft mc) {
        // Without a connection no request goes out and the screen shows whatever snapshot is
        // cached.
        if (mc.getConnection() != null) {
            ClientPacketDistributor.sendToServer(new ProvinceNet.MapRequest());
        }
        mc.gui.setScreen(new ProvinceMapScreen());
    }

    /** Install a fresh snapshot, decoding its grid once. */
    public static void put(ProvinceNet.MapData data) {
        EnumMap<Province, List<ProvinceNet.Owner>> by = new EnumMap<>(Province.class);
        for (ProvinceNet.Holder h : data.holders()) {
            Province p = ProvinceBannerHud.province(h.province());
            // Holders whose province name is not in the enum are skipped.
            if (p != null) {
                by.put(p, h.owners());
            }
        }
        // The version rises with each payload, so readers can spot a new snapshot by comparing
        // numbers.
        map = new Map(data, ProvinceGrid.decode(data.runs()), by, ++versions);
    }

    /** The land province under a world block, if the map knows one. */
    public static @Nullable Province at(int x, int z) {
        Map m = map;
        if (m == null) {
            return null;
        }
        // The grid is a fixed 204 by 204 cells, indexed i + j * side.
        int side = 204;
        int radius = m.data().radius();
        // Scale the world span [-radius, radius) onto the grid's cells.
        int i = (int) Math.floor((x + radius) * side / (2.0 * radius));
        int j = (int) Math.floor((z + radius) * side / (2.0 * radius));
        // A grid with fewer than side × side cells is treated as unknown rather than indexed past
        // its end.
        if (i < 0 || j < 0 || i >= side || j >= side || m.grid().length < side * side) {
            return null;
        }
        int v = m.grid()[i + j * side];
        Province[] all = Province.values();
        // Cell values are Province ordinals. Out-of-range values and non-land provinces give null.
        return v >= 0 && v < all.length && all[v].land() ? all[v] : null;
    }

    public static @Nullable Map map() {
        return map;
    }

    /** A decoded snapshot plus its version number. */
    public record Map(
            ProvinceNet.MapData data,
            byte[] grid,
            EnumMap<Province, List<ProvinceNet.Owner>> byProvince,
            int version) {

        /** The holders of one province — empty when none are recorded. */
        public List<ProvinceNet.Owner> owners(Province p) {
            return byProvince.getOrDefault(p, List.of());
        }
    }
}
