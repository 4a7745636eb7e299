/*
 * On every twentieth client tick, once start has stored the API and registered the listeners, it
 * builds one signature from the war snapshot, the territory grid, the province map version and the
 * layer toggles. Only when that signature changes does it remove the overlays it showed last time
 * and show a fresh list. Territory and province polygons are cached and rebuilt only when their
 * source object is replaced. Logging out clears the mod's overlays and marks the war caches stale,
 * so the previous server's data stays hidden until new war data arrives. The first caught failure
 * is logged and sets a flag that halts all later ticks.
 */
package com.syrobex.murimcraft.client.compat.journeymap;

import com.mojang.blaze3d.platform.NativeImage;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.map.MapLayers;
import com.syrobex.murimcraft.client.map.MapUi;
import com.syrobex.murimcraft.client.province.ProvinceBannerHud;
import com.syrobex.murimcraft.client.province.ProvinceMapClient;
import com.syrobex.murimcraft.client.province.ProvinceMapScreen;
import com.syrobex.murimcraft.client.realm.RealmViewClient;
import com.syrobex.murimcraft.client.war.WarMapClient;
import com.syrobex.murimcraft.province.ProvinceNet;
import com.syrobex.murimcraft.village.seat.TerritorySync;
import com.syrobex.murimcraft.war.WarTableView;
import com.syrobex.murimcraft.world.geo.Province;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.MapPolygonWithHoles;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.client.model.TextProperties;
import journeymap.api.v2.client.util.PolygonHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Draws the war, territory and province layers on JourneyMap's maps from the
 * client's caches, refreshed once a second.
 *
 * <p>All drawing runs on the client tick; any failure turns the layers off
 * instead of taking the client down with it.</p>
 */
final class JourneyMapOverlays {
    /**
     * Group name shared by the claim, front, camp and commander overlays.
     */
    private static final String GROUP = "Murimcraft war";
    /**
     * Side in pixels of every marker icon image and of the area each MapImage samples from it.
     */
    private static final int ICON = 16;
    private static final int Y = 64; // overworld-only paint; the height is cosmetic

    /**
     * Set by start; until then onTick returns at once.
     */
    private static IClientAPI api;
    /**
     * Counts only ticks that pass the api and failed checks, because the increment sits after them
     * in the short-circuit condition.
     */
    private static int ticks;
    /**
     * Signature of what is currently on the map; logout resets it to 0 so the next pass draws
     * again.
     */
    private static int shown;
    /**
     * Latches on the first caught error; nothing shown here resets it, so the overlays stay off
     * for the rest of the session.
     */
    private static boolean failed;
    // caches left over from the last server, ignored until new war data arrives
    private static boolean stale;
    /**
     * The revision and cells list seen at logout; leaving the stale state needs either value to
     * differ, and the list is compared by reference.
     */
    private static long staleRevision;
    private static List<WarTableView.Cell> staleCells = List.of();

    private JourneyMapOverlays() {
    }

    /**
     * Must run before anything shows, since both handlers rely on the stored API.
     */
    static void start(IClientAPI clientApi) {
        api = clientApi;
        NeoForge.EVENT_BUS.addListener(JourneyMapOverlays::onTick);
        NeoForge.EVENT_BUS.addListener(JourneyMapOverlays::onLoggingOut);
        Murimcraft.LOGGER.info(
                "JourneyMap found: war territory, fronts, camps, commanders, provinces, quest goals, the tracked waypoint, your waypoints and city streets will show on its maps");
    }

    /**
     * Layout and the three state fields must agree: base lists what is shown, lands and
     * provinceShown name the sources of the cached polygons.
     */
    private static void onTick(ClientTickEvent.Post event) {
        if (api == null || failed || ++ticks % 20 != 0) {
            return;
        }
        if (Minecraft.getInstance().level == null) {
            return; // overlays are level-scoped; old ones were removed at logout
        }
        // A new revision or a replaced cells list means fresh war data, so the stale masking ends
        // here.
        if (stale && (WarMapClient.revision != staleRevision || WarMapClient.cells != staleCells)) {
            stale = false;
        }
        // While stale, the war snapshot is empty and the grid and province map are null, so the
        // signature only follows MapLayers.version.
        JourneyMapLayers.Snapshot snap = stale ? JourneyMapLayers.Snapshot.EMPTY
                : JourneyMapLayers.snapshot(WarMapClient.received, 0, 0, WarMapClient.cells, WarMapClient.tokens);
        TerritorySync grid = stale ? null : RealmViewClient.territory;
        // Here ticks is a multiple of 20, so this fires at 20, 2420, 4820 and so on: on the first
        // pass, then every 2400 ticks.
        if (!stale && ticks % 2400 == 20) { // ~2 min: refresh the province map
            requestProvinces();
        }
        ProvinceMapClient.Map provinceMap = stale ? null : ProvinceMapClient.map();
        // Each part is folded in with a factor of 31, so a change in any one of them, such as a
        // layer toggle raising MapLayers.version from 3 to 4, changes the whole value.
        int signature = ((snap.signature() * 31 + (grid == null ? 0 : grid.hashCode())) * 31
                + (provinceMap == null ? 0 : provinceMap.version())) * 31 + MapLayers.version();
        if (signature == shown) {
            // nothing new to draw; quests and waypoints still poll on their own
            try {
                JourneyMapQuests.update(api, false);
                JourneyMapWaypoints.update(api);
            } catch (Exception | LinkageError e) {
                if (!failed) {
                    Murimcraft.LOGGER.warn("JourneyMap overlays failed; war layers stay off on its maps", e);
                }
                failed = true;
            }
            return;
        }
        // Recorded before drawing; if drawing then throws, the failed flag stops any retry anyway.
        shown = signature;
        try {
            // Clears exactly the overlays from the last draw, so nothing is doubled when the new
            // list is shown.
            for (Overlay overlay : base) {
                api.remove(overlay);
            }
            // flattening the territory is costly, so it only redoes that for a new grid
            if (grid != lands) {
                lands = grid;
                territory = territoryOverlays(JourneyMapLayers.territory(grid));
            }
            // Also an identity check, so the province polygons are rebuilt only when
            // ProvinceMapClient hands out a different map object.
            if (provinceMap != provinceShown) {
                provinceShown = provinceMap;
                provinces = provinceMap == null ? List.of() : provinceOverlays(provinceMap);
            }
            // Cached province and territory polygons go in only while their layer toggle is on;
            // war overlays are rebuilt from the snapshot on every redraw.
            List<Overlay> next = new ArrayList<>();
            if (MapLayers.provinces()) {
                next.addAll(provinces);
            }
            if (MapLayers.territory()) {
                next.addAll(territory);
            }
            next.addAll(overlays(snap));
            for (Overlay overlay : next) {
                api.show(overlay);
            }
            // Kept so the next redraw can remove exactly these overlays.
            base = next;
            JourneyMapQuests.update(api, false);
            JourneyMapWaypoints.update(api);
        } catch (Exception | LinkageError e) {
            // a binary-incompatible JourneyMap throws LinkageError, which must be caught too
            if (!failed) {
                Murimcraft.LOGGER.warn("JourneyMap overlays failed; war layers stay off on its maps", e);
            }
            failed = true;
        }
    }

    private static List<Overlay> base = List.of();
    private static ProvinceMapClient.Map provinceShown;

    /**
     * Resets the signature and overlay list before the api check, so stale state is set even if
     * JourneyMap never started.
     */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        stale = true;
        staleRevision = WarMapClient.revision;
        staleCells = WarMapClient.cells;
        shown = 0;
        base = List.of();
        if (api == null) {
            return;
        }
        try {
            // Removes every overlay under the mod's namespace, which covers base, so emptying base
            // above leaves nothing behind.
            api.removeAll("murimcraft");
            JourneyMapQuests.forget(api);
            JourneyMapWaypoints.forget();
        } catch (Exception | LinkageError e) {
            if (!failed) {
                Murimcraft.LOGGER.warn("JourneyMap overlays failed; war layers stay off on its maps", e);
            }
            failed = true;
        }
    }

    // ---- provinces ----
    private static List<Overlay> provinces = List.of();
    /**
     * Group name for the province outlines and the city markers.
     */
    private static final String PROVINCE_GROUP = "Murimcraft provinces";
    /**
     * Built once by cityIcon and shared by every city marker.
     */
    private static NativeImage cityIcon;

    /** Asks the server for the province map, only while connected. */
    private static void requestProvinces() {
        // Without a connection there is no server to ask; the next request comes on a later
        // 2400-tick pass.
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        ClientPacketDistributor.sendToServer(new ProvinceNet.MapRequest());
    }

    /** Polygons per province, tinted by its first owner, plus a marker per
     * site other than realms. */
    private static List<Overlay> provinceOverlays(ProvinceMapClient.Map map) {
        List<Overlay> out = new ArrayList<>();
        Map<Province, List<JourneyMapLayers.Rect>> rects =
                JourneyMapLayers.provinces(map.grid(), 204, map.data().radius());
        for (Map.Entry<Province, List<JourneyMapLayers.Rect>> e : rects.entrySet()) {
            List<ProvinceNet.Owner> owners = map.owners(e.getKey());
            String id = e.getKey().name().toLowerCase(Locale.ROOT);
            // Union of the per-row runs, so touching rows merge into one outline, which
            // PolygonHelper then splits into polygons with holes.
            Area area = new Area();
            for (JourneyMapLayers.Rect r : e.getValue()) {
                area.add(new Area(new Rectangle(r.minX(), r.minZ(), r.maxX() - r.minX(), r.maxZ() - r.minZ())));
            }
            // Tinted by the first owner; an unowned province gets a grey outline with zero fill
            // opacity.
            int color = owners.isEmpty() ? 0xB9B2A4 : MapUi.faction(owners.getFirst().id()) & 0xFFFFFF;
            String name = Component.translatable("murimcraft.province." + id).getString();
            String title = ProvinceBannerHud.title(id).getString() + " · " + ProvinceBannerHud.owners(owners).getString();
            ShapeProperties shape = new ShapeProperties()
                    .setStrokeColor(color).setStrokeOpacity(0.55f).setStrokeWidth(2f)
                    .setFillColor(color).setFillOpacity(owners.isEmpty() ? 0f : 0.05f);
            for (MapPolygonWithHoles polygon : PolygonHelper.createPolygonFromArea(area, Y)) {
                PolygonOverlay overlay = new PolygonOverlay("murimcraft", Level.OVERWORLD, shape, polygon);
                overlay.setOverlayGroupName(PROVINCE_GROUP).setTitle(title).setLabel(name)
                        .setTextProperties(text(color)).setDisplayOrder(-1);
                out.add(overlay);
            }
        }
        // Each non-realm site becomes a marker at its block position, drawn above every other
        // layer.
        for (ProvinceNet.Site site : map.data().sites()) {
            if (site.kind() == ProvinceNet.Kind.REALM) {
                continue; // realms get no city marker
            }
            // Sites with no faction get a pale gold tint instead of a faction colour.
            int color = site.faction().isEmpty() ? 0xF2D27A : MapUi.faction(site.faction()) & 0xFFFFFF;
            // The shared white icon is tinted by the colour, and centerAnchors centres it on the
            // site's block.
            MapImage image = new MapImage(cityIcon(), 0, 0, ICON, ICON, color, 1f);
            image.centerAnchors();
            String name = ProvinceMapScreen.siteName(site);
            MarkerOverlay marker = new MarkerOverlay("murimcraft", new BlockPos(site.x(), Y, site.z()), image);
            marker.setDimension(Level.OVERWORLD).setOverlayGroupName(PROVINCE_GROUP)
                    .setTitle(name).setLabel(name).setTextProperties(text(color)).setDisplayOrder(5);
            out.add(marker);
        }
        return List.copyOf(out);
    }

    /** A white square with a dark rim and a dark centre. */
    private static NativeImage cityIcon() {
        if (cityIcon == null) {
            // Only pixels 2 to 13 are painted: rows and columns 2 and 13 form the dark rim, the
            // 4×4 block from 6 to 9 is dark and the rest is white, leaving a 2-pixel unset margin.
            NativeImage image = new NativeImage(ICON, ICON, true);
            for (int y = 2; y < ICON - 2; y++) {
                for (int x = 2; x < ICON - 2; x++) {
                    boolean rim = x == 2 || y == 2 || x == ICON - 3 || y == ICON - 3;
                    boolean keep = x >= 6 && x <= 9 && y >= 6 && y <= 9;
                    image.setPixel(x, y, rim || keep ? 0xFF1C140C : 0xFFFFFFFF);
                }
            }
            cityIcon = image;
        }
        return cityIcon;
    }

    /**
     * Cached territory polygons, replaced only when a new grid object arrives.
     */
    private static List<Overlay> territory = List.of();
    private static final String TERRITORY_GROUP = "Murimcraft territory";
    /**
     * The grid the cached territory polygons were built from, compared by identity in onTick.
     */
    private static TerritorySync lands;

    /** Polygons for each sect's land and border band. */
    private static List<Overlay> territoryOverlays(List<JourneyMapLayers.Land> lands) {
        List<Overlay> out = new ArrayList<>();
        for (JourneyMapLayers.Land land : lands) {
            Area area = new Area();
            for (JourneyMapLayers.Rect r : land.rects()) {
                area.add(new Area(new Rectangle(r.minX(), r.minZ(), r.maxX() - r.minX(), r.maxZ() - r.minZ())));
            }
            int color = JourneyMapLayers.sectColor(land.sect());
            // Border bands and owned land use different message keys; the sect name passed in is
            // the cult's own key for the cult and the sect's translation key otherwise.
            String name = Component.translatable(
                    land.border() ? "murimcraft.journeymap.borderlands" : "murimcraft.journeymap.territory",
                    JourneyMapLayers.isCult(land.sect())
                            ? Component.translatable("murimcraft.journeymap.cult")
                            : Component.translatable(JourneyMapLayers.sectKey(land.sect()))).getString();
            boolean cult = JourneyMapLayers.isCult(land.sect());
            ShapeProperties shape = new ShapeProperties()
                    .setStrokeColor(color).setStrokeOpacity(land.border() ? 0.7f : 0.35f)
                    .setStrokeWidth(land.border() ? 2f : 1f)
                    // the cult's own land gets a dark fill; border bands and the
                    // cult are washed stronger than plain land
                    .setFillColor(cult && !land.border() ? 0x120008 : color)
                    .setFillOpacity(land.border() ? 0.22f : cult ? 0.28f : 0.08f);
            for (MapPolygonWithHoles polygon : PolygonHelper.createPolygonFromArea(area, Y)) {
                PolygonOverlay overlay = new PolygonOverlay("murimcraft", Level.OVERWORLD, shape, polygon);
                // Display orders layer the map from the bottom up: provinces -1, territory 0,
                // claims 1, front 2, camps 3, commanders 4, cities 5.
                overlay.setOverlayGroupName(TERRITORY_GROUP).setTitle(name).setDisplayOrder(0);
                out.add(overlay);
            }
        }
        return List.copyOf(out);
    }

    private static List<Overlay> overlays(JourneyMapLayers.Snapshot snap) {
        List<Overlay> out = new ArrayList<>();
        for (JourneyMapLayers.Region region : snap.regions()) {
            if (!region.front() && !MapLayers.territory()) {
                continue; // claims follow the territory toggle; the front always shows
            }
            // createChunksPolygon works on chunks, so each rectangle is expanded; one 64-block
            // cell gives 4×4 = 16 chunks.
            List<ChunkPos> chunks = new ArrayList<>();
            for (JourneyMapLayers.Rect rect : region.cells()) {
                for (int[] c : rect.chunks()) {
                    chunks.add(new ChunkPos(c[0], c[1]));
                }
            }
            int color = region.front() ? JourneyMapLayers.FRONT_COLOR
                    : JourneyMapLayers.sectColor(region.sect());
            String name = region.front()
                    ? Component.translatable("murimcraft.journeymap.front").getString()
                    : Component.translatable(JourneyMapLayers.sectKey(region.sect())).getString();
            ShapeProperties shape = new ShapeProperties()
                    .setStrokeColor(color).setStrokeOpacity(region.front() ? 0.95f : 0.8f)
                    .setStrokeWidth(region.front() ? 3f : 2f)
                    .setFillColor(color).setFillOpacity(region.front() ? 0.35f : 0.2f);
            for (MapPolygonWithHoles polygon : PolygonHelper.createChunksPolygon(chunks, Y)) {
                PolygonOverlay overlay = new PolygonOverlay("murimcraft", Level.OVERWORLD, shape, polygon);
                // Only the front gets a map label; claims show their sect name just as a title.
                overlay.setOverlayGroupName(GROUP).setTitle(name).setLabel(region.front() ? name : null)
                        .setTextProperties(text(color)).setDisplayOrder(region.front() ? 2 : 1);
                out.add(overlay);
            }
        }
        // Pins ignore the territory toggle and always draw while there is a war snapshot.
        for (JourneyMapLayers.Pin pin : snap.pins()) {
            String sect = Component.translatable(JourneyMapLayers.sectKey(pin.sect())).getString();
            int color = JourneyMapLayers.sectColor(pin.sect());
            MapImage image = new MapImage(pin.commander() ? commanderIcon() : campIcon(), 0, 0, ICON, ICON, color, 1f);
            image.centerAnchors();
            MarkerOverlay marker = new MarkerOverlay("murimcraft", new BlockPos(pin.x(), Y, pin.z()), image);
            // A camp title includes its troop count; a commander title only names the sect.
            String title = pin.commander()
                    ? Component.translatable("murimcraft.journeymap.commander", sect).getString()
                    : Component.translatable("murimcraft.journeymap.camp", sect, pin.troops()).getString();
            marker.setDimension(Level.OVERWORLD).setOverlayGroupName(GROUP)
                    .setTitle(title).setDisplayOrder(pin.commander() ? 4 : 3);
            out.add(marker);
        }
        return out;
    }

    /**
     * Shared label style: text in the given colour on a half-opaque dark backing, with a font
     * shadow and a minimum zoom of 1.
     */
    static TextProperties text(int color) {
        return new TextProperties().setColor(color).setOpacity(1f)
                .setBackgroundColor(0x1C140C).setBackgroundOpacity(0.5f)
                .setFontShadow(true).setMinZoom(1);
    }

    /** A white flag on a dark staff, tinted per use in the sect's colour. */
    private static NativeImage campIcon;

    /**
     * The staff is column 3 for rows 1 to 14; each flag row from 2 to 8 spans 9 - |y - 5| pixels
     * from x = 4, so it is 9 wide at row 5 and 6 wide at rows 2 and 8.
     */
    private static NativeImage campIcon() {
        if (campIcon == null) {
            NativeImage image = new NativeImage(ICON, ICON, true);
            for (int y = 1; y < ICON - 1; y++) {
                image.setPixel(3, y, 0xFF1C140C); // staff
            }
            for (int y = 2; y < ICON - 7; y++) {
                for (int x = 4; x < 4 + (ICON - 7 - Math.abs(y - (ICON - 6) / 2)); x++) {
                    image.setPixel(x, y, 0xFFFFFFFF);
                }
            }
            campIcon = image;
        }
        return campIcon;
    }

    /** A diamond banner: a commander must read apart from a camp. */
    private static NativeImage commanderIcon;

    /**
     * Manhattan distance from pixel (7,7): up to 5 is white, 6 or 7 is the dark rim, and beyond
     * that stays unset; for example (12,7) is white, (14,7) is rim and (15,7) is left blank.
     */
    private static NativeImage commanderIcon() {
        if (commanderIcon == null) {
            NativeImage image = new NativeImage(ICON, ICON, true);
            for (int y = 0; y < ICON; y++) {
                for (int x = 0; x < ICON; x++) {
                    int d = Math.abs(x - 7) + Math.abs(y - 7);
                    if (d <= 5) {
                        image.setPixel(x, y, 0xFFFFFFFF);
                    } else if (d == 6 || d == 7) {
                        image.setPixel(x, y, 0xFF1C140C);
                    }
                }
            }
            commanderIcon = image;
        }
        return commanderIcon;
    }
}
