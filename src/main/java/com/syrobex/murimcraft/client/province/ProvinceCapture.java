package com.syrobex.murimcraft.client.province;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.map.BaseClient;
import com.syrobex.murimcraft.client.map.ExploredMap;
import com.syrobex.murimcraft.client.map.MapLayers;
import com.syrobex.murimcraft.client.map.SurveyClient;
import com.syrobex.murimcraft.province.ProvinceNet;
import com.syrobex.murimcraft.province.ProvinceOwners;
import com.syrobex.murimcraft.world.geo.Province;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Scripted captures of the province banner, the province map and the terrain map. Each capture
 * acts only at fixed frame numbers, so every run shows the same frames.
 */
public final class ProvinceCapture {

    /** The capture that shows the entry banner for a few provinces in turn. */
    public static final String BANNER = "ui_province_banner";
    /** The province map capture; {@code +zoom} and {@code +hover} variants move the view. */
    public static final String MAP = "ui_province_map";

    /** The provinces the banner capture shows, one after another. */
    private static final Province[] SHOWN = {Province.SICHUAN, Province.SHAANXI, Province.JIANGSU};

    /** The terrain map capture, stepping through {@link #TERRAIN_SPANS}. */
    public static final String TERRAIN = "ui_terrain_map";

    private ProvinceCapture() {}

    /** Whether this capture is one of ours. */
    public static boolean is(String id) {
        // Prefix matches also accept "+" variants of MAP and TERRAIN; BANNER has no variants.
        return BANNER.equals(id) || MAP.equals(id) || id.startsWith(MAP + "+")
                || id.equals(TERRAIN) || id.startsWith(TERRAIN + "+");
    }

    /** The view spans of the terrain capture's frames, in blocks. */
    static final double[] TERRAIN_SPANS = {150000.0, 24000.0, 3000.0, 360.0, 24000.0};

    /** One view per span: the first centred on the origin, the rest on the player, the last with territory shown. */
    private static void terrain(Minecraft mc, int t, int settle, int interval) {
        if (t == 2) {
            ProvinceMapClient.open(mc);
        }
        for (int k = 0; k < TERRAIN_SPANS.length; k++) {
            // Each span fires 14 frames before its settle window. The clamp to 3 keeps frames off
            // 2, where the map opens.
            if (t == Math.max(3, settle + k * interval - 14)) {
                // The first frame is centred on the world origin. Later ones follow the player,
                // falling back to the origin with no player.
                double x = k != 0 && mc.player != null ? mc.player.getX() : 0.0;
                double z = k != 0 && mc.player != null ? mc.player.getZ() : 0.0;
                // Territory is turned on only if it is off, so it is not switched off again on
                // frame 4.
                if (k == 4 && !MapLayers.territory()) {
                    MapLayers.toggleTerritory();
                }
                ProvinceMapScreen.lookAt(x, z, TERRAIN_SPANS[k]);
                Murimcraft.LOGGER.info("MURIM_TERRAIN_MAP_CAPTURE frame={} span={} at={},{} base={} explored={} survey={} paintMs={}",
                        k, TERRAIN_SPANS[k], Math.round(x), Math.round(z), Arrays.toString(BaseClient.held()),
                        Arrays.toString(ExploredMap.stats()), Arrays.toString(SurveyClient.cacheStats()),
                        Math.round(ProvinceMapScreen.lastPaintMs));
            }
        }
    }

    /** Advances the capture {@code id} at frame {@code t}. */
    public static void step(Minecraft mc, String id, int t, int settle, int interval) {
        // This also catches TERRAIN variants, which run the same steps as TERRAIN itself.
        if (id.startsWith(TERRAIN)) {
            terrain(mc, t, settle, interval);
            return;
        }
        // The map must be open before a variant can steer it.
        if (id.startsWith(MAP) && t == 2) {
            ProvinceMapClient.open(mc);
        }
        // Variants move the view at two fixed frames around the first settle window.
        int first = Math.max(3, settle - 30);
        int second = settle + interval - 15;
        if (id.equals(MAP + "+zoom")) {
            if (t == first) ProvinceMapScreen.look("kaifeng", 16000);
            if (t == second) ProvinceMapScreen.look("kaifeng", 2400);
        }
        if (id.equals(MAP + "+hover")) {
            // Look at the Shaolin seat while hovering and marking Kaifeng, then move on to the
            // divine mountain and hover it.
            if (t == first) {
                ProvinceMapScreen.look("seat_shaolin", 22000);
                ProvinceMapScreen.forcedHover = "kaifeng";
                for (ProvinceNet.Site s : sites(mc)) {
                    // No mark is set until the map payload has arrived, since sites() is empty
                    // before then.
                    if (s.id().equals("kaifeng")) {
                        MapMark.set(new MapMark.Mark(ProvinceMapScreen.siteName(s), s.x(), s.z()));
                    }
                }
            }
            if (t == second) {
                ProvinceMapScreen.look("divine_mountain", 26000);
                ProvinceMapScreen.forcedHover = "divine_mountain";
            }
        }
        if (!BANNER.equals(id)) {
            return;
        }
        // Space the banners two intervals apart so each shows on its own.
        for (int k = 0; k < SHOWN.length; k++) {
            // Example, settle 100 and interval 60: banners show at frames 80, 200 and 320.
            if (t == Math.max(1, settle + k * 2 * interval - 20)) {
                ProvinceBannerHud.show(banner(SHOWN[k]));
            }
        }
    }

    /** The sites the live map would draw — empty until its payload lands. */
    private static List<ProvinceNet.Site> sites(Minecraft mc) {
        ProvinceMapClient.Map map = ProvinceMapClient.map();
        return map == null ? List.of() : map.data().sites();
    }

    /** A banner payload for a province, using its initial owners for the held line. */
    static ProvinceNet.Entered banner(Province p) {
        List<ProvinceNet.Owner> owners = new ArrayList<>();
        for (String o : ProvinceOwners.initial(p)) {
            // The empty name makes ownerName fall back to the sect's translated name.
            owners.add(new ProvinceNet.Owner(o, ""));
        }
        // Lower-cased to the id form the banner's title and province() lookups expect.
        return new ProvinceNet.Entered(p.name().toLowerCase(Locale.ROOT), List.copyOf(owners));
    }
}
