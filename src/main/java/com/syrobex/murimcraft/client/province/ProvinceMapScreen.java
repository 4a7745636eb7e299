/*
 * Draws a pannable, zoomable map: the land comes from a texture painted off the render thread, and
 * sites, labels, goals, waypoints and the mark are drawn over it in screen space each frame. The
 * view (centre and blocks per pixel) is static, so it outlives the screen and the static lookers
 * can set it even while no screen is open; requests made before the map has a size or data wait in
 * the pending fields until init or a later frame can apply them. Each frame drawTexture takes a
 * finished paint if there is one and starts a new paint when the data signature changes, the zoom
 * drifts too far or the view leaves the painted area. Overlays collect occupied boxes and label
 * candidates, and MapLabels places the names last. Clicks, drags, scrolls and keys change the
 * view, the layer switches or the player's waypoints through WaypointsClient.
 */
package com.syrobex.murimcraft.client.province;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.client.map.BaseClient;
import com.syrobex.murimcraft.client.map.ExploredMap;
import com.syrobex.murimcraft.client.map.MapLayers;
import com.syrobex.murimcraft.client.map.MapPainter;
import com.syrobex.murimcraft.client.map.MapUi;
import com.syrobex.murimcraft.client.map.PlaceLayers;
import com.syrobex.murimcraft.client.map.QuestGoals;
import com.syrobex.murimcraft.client.map.SurveyClient;
import com.syrobex.murimcraft.client.map.TerrainPaint;
import com.syrobex.murimcraft.client.map.WaypointsClient;
import com.syrobex.murimcraft.map.TerrainBaseNet;
import com.syrobex.murimcraft.map.Waypoints;
import com.syrobex.murimcraft.province.MapTeleport;
import com.syrobex.murimcraft.province.ProvinceGrid;
import com.syrobex.murimcraft.province.ProvinceNet;
import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.Province;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntBinaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The province map: the land painted from the survey, the streamed base and what this client has
 * explored, with the provinces, their holders, the great sites, roads, quest goals, waypoints and
 * the current mark laid over it. Layers switch through {@link MapLayers}; the waypoint list on
 * the right edits the player's waypoints.
 *
 * <p>Left drag pans, the wheel zooms about the pointer, a right click drops a waypoint there and a
 * double click asks to be taken there (operators only). The view is kept between openings until
 * {@link #forgetView()}.
 */
public final class ProvinceMapScreen extends Screen {
    /** Most pixels a paint asks for per side. */
    private static final int MAX_PIXELS = 1000;
    /** Closest and furthest view, in blocks per screen pixel. */
    private static final double MIN_BPP = 0.25;
    /**
     * Every zoom, lookAt and pending span is clamped to these two bounds.
     */
    private static final double MAX_BPP = 1024.0;
    /** Height of the title and layer bar, and of the hint line. */
    private static final int BAR_H = 18;
    /**
     * The hint line sits this far above the bottom edge, and layout keeps the map clear of it.
     */
    private static final int HINT_H = 12;
    /** Width of the waypoint list. */
    private static final int LIST_W = 150;
    /**
     * Row pitch of the waypoint list, also used as the rename box's height.
     */
    private static final int ROW_H = 12;

    /** The site id drawn as hovered whatever the pointer does; captures set it. */
    public static @Nullable String forcedHover;
    /** How long the last paint took, in milliseconds. */
    public static double lastPaintMs;
    /** Whether the waypoint list is open. */
    private static boolean listOpen;

    /** The kept view: centre and blocks per pixel; unset until something frames it. */
    private static double viewX;
    private static double viewZ;
    /**
     * Starting zoom for a fresh view; init resets it whenever viewSet is false.
     */
    private static double viewBpp = 8.0;
    /**
     * While false, the next init centres the view on the player.
     */
    private static boolean viewSet;
    /** A view asked for as a span in blocks before the map had a size to fit it to. */
    private static double pendingSpan = Double.NaN;
    /** A site asked for before the map data arrived, and the span to show around it. */
    private static @Nullable String pendingSite;
    /**
     * The span in blocks that look will use once pendingSite resolves.
     */
    private static int pendingSiteSpan;

    /** The open screen, so the static lookers can move it. */
    private static @Nullable ProvinceMapScreen open;

    /**
     * The map's rectangle in screen pixels, recomputed by layout every frame.
     */
    private int mapX;
    private int mapY;
    private int mapW;
    private int mapH;

    // ── the texture ──
    private record Painted(int[] argb, int w, int h, double x0, double z0, double bpp, int signature, double ms) {}

    /**
     * The last painted image; null until the first paint finishes.
     */
    private @Nullable DynamicTexture texture;
    /**
     * Replaced textures, closed at the start of the next poll rather than at once.
     */
    private final List<DynamicTexture> retired = new ArrayList<>();
    /**
     * The world point of the texture's top-left corner; the texture covers texX0 to texX0 + texW *
     * texBpp along x, and likewise along z.
     */
    private double texX0;
    private double texZ0;
    /**
     * Blocks per texture pixel, which may differ from viewBpp; drawTexture scales the texture to
     * fit the view.
     */
    private double texBpp;
    private int texW;
    private int texH;
    /**
     * The signature the texture was painted for; needsPaint repaints when it no longer matches.
     */
    private int texSignature = Integer.MIN_VALUE;
    /**
     * At most one paint is in flight: drawTexture starts one only while this is null.
     */
    private @Nullable CompletableFuture<Painted> pending;

    // ── input ──
    private boolean dragging;
    /**
     * Index of the first waypoint shown in the list.
     */
    private int listScroll;
    /** The waypoint being renamed, and its name box. */
    private int renaming = -1;
    /**
     * Non-null only while a name is being edited; init adds it back as a widget after a rebuild.
     */
    private @Nullable EditBox rename;

    public ProvinceMapScreen() {
        super(Component.translatable("murimcraft.province.map.title"));
    }

    // ── the static lookers ──

    /** Centres the map on a world point, showing {@code span} blocks across. */
    public static void lookAt(double x, double z, double span) {
        // The centre is set even with no screen open, so the next opening starts here.
        viewX = x;
        viewZ = z;
        viewSet = true;
        ProvinceMapScreen s = open;
        if (s != null && s.mapW > 0) {
            // With an open, laid-out map the span becomes a zoom now: 2000 blocks across a
            // 500-pixel map gives 4 blocks per pixel.
            viewBpp = Math.clamp(span / s.mapW, MIN_BPP, MAX_BPP);
            pendingSpan = Double.NaN;
        } else {
            // Otherwise init turns the span into a zoom once the map has a width.
            pendingSpan = span;
        }
    }

    /** Centres the map on a site by id, showing {@code span} blocks across; waits for the map data if need be. */
    public static void look(String site, int span) {
        // A site that is not yet known is kept, and extractRenderState tries it again every frame
        // until it can be found.
        ProvinceNet.Site s = site(site);
        if (s == null) {
            pendingSite = site;
            pendingSiteSpan = span;
            return;
        }
        pendingSite = null;
        // Centred on the middle of the site's block.
        lookAt(s.x() + 0.5, s.z() + 0.5, span);
    }

    /** The name the map gives a site. */
    public static String siteName(ProvinceNet.Site site) {
        return Component.translatable("murimcraft.province.map.site." + site.id()).getString();
    }

    /** Drops the kept view, so the next opening starts on the player. */
    public static void forgetView() {
        // The next init centres on the player, and any waiting span or site and any forced hover
        // are dropped too.
        viewSet = false;
        pendingSpan = Double.NaN;
        pendingSite = null;
        forcedHover = null;
    }

    /**
     * A linear search of the last province payload; null before any payload arrives or when no
     * site has this id.
     */
    private static ProvinceNet.@Nullable Site site(String id) {
        ProvinceMapClient.Map map = ProvinceMapClient.map();
        if (map == null) return null;
        for (ProvinceNet.Site s : map.data().sites()) {
            if (s.id().equals(id)) return s;
        }
        return null;
    }

    // ── layout ──

    @Override
    protected void init() {
        // Recorded so the static lookers can reach this screen; removed clears it again.
        open = this;
        // Laid out first, so mapW is known when a pending span is turned into a zoom.
        layout();
        if (!viewSet) {
            var player = Minecraft.getInstance().player;
            viewX = player == null ? 0 : player.getX();
            viewZ = player == null ? 0 : player.getZ();
            viewBpp = 8.0;
            viewSet = true;
        }
        if (!Double.isNaN(pendingSpan)) {
            viewBpp = Math.clamp(pendingSpan / mapW, MIN_BPP, MAX_BPP);
            pendingSpan = Double.NaN;
        }
        // Widgets are cleared when the screen is rebuilt, so an open rename box has to be added
        // again.
        if (rename != null) addRenderableWidget(rename);
    }

    /** The map's rectangle, narrower while the waypoint list is open. */
    private void layout() {
        mapX = 8;
        mapY = BAR_H + 4;
        // Never narrower or shorter than 40 pixels: a 480-pixel-wide screen with the list open
        // leaves 480 - 16 - 156 = 308 pixels of map.
        mapW = Math.max(40, width - 16 - (listOpen ? LIST_W + 6 : 0));
        mapH = Math.max(40, height - mapY - HINT_H - 4);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Every texture still held is closed when the screen goes away.
        for (DynamicTexture t : retired) t.close();
        retired.clear();
        if (texture != null) texture.close();
        texture = null;
        // cancel(false) does not interrupt a paint already running, and its result is never read.
        if (pending != null) pending.cancel(false);
        pending = null;
        // Cleared only if the open pointer still refers to this screen.
        if (open == this) open = null;
        super.removed();
    }

    private double screenX(double wx) {
        // screenX and worldX are inverses: with mapX 8, mapW 400, viewX 100 and 2 blocks per
        // pixel, world x 200 lands at 8 + 200 + 50 = 258, and worldX(258) gives back 200.
        return mapX + mapW / 2.0 + (wx - viewX) / viewBpp;
    }

    private double screenY(double wz) {
        return mapY + mapH / 2.0 + (wz - viewZ) / viewBpp;
    }

    private double worldX(double sx) {
        return viewX + (sx - mapX - mapW / 2.0) * viewBpp;
    }

    private double worldZ(double sy) {
        return viewZ + (sy - mapY - mapH / 2.0) * viewBpp;
    }

    private boolean onMap(double sx, double sy) {
        // Half-open: the right and bottom edges themselves are off the map.
        return sx >= mapX && sy >= mapY && sx < mapX + mapW && sy < mapY + mapH;
    }

    // ── painting ──

    /** What the painted texture depends on besides the view. */
    private static int signature() {
        // Folds the version counters of the survey, the base, the explored map, the province
        // payload and the layer switches into one number, so a change to any of them almost always
        // changes the result.
        ProvinceMapClient.Map map = ProvinceMapClient.map();
        int s = SurveyClient.version();
        s = s * 31 + BaseClient.version();
        s = s * 31 + ExploredMap.version();
        s = s * 31 + (map == null ? 0 : map.version());
        return s * 31 + MapLayers.version();
    }

    private boolean needsPaint(double vx0, double vz0, double vx1, double vz1, int guiScale) {
        // With no texture yet, a paint is always needed.
        if (texture == null) return true;
        if (texSignature != signature()) return true;
        // The wanted detail is per physical pixel: 8 blocks per GUI pixel at GUI scale 2 wants 4
        // blocks per texture pixel.
        double want = viewBpp / guiScale;
        // Repaint when the texture is over 1.6 times too coarse, unless it is already at 0.5 or
        // finer, or over 2.2 times too fine: wanting 4, a texBpp of 6.5 or 1.8 repaints while 6.4
        // does not.
        if (texBpp > want * 1.6 && texBpp > 0.5 || texBpp < want / 2.2) return true;
        // Otherwise a repaint is needed only once the view reaches past any edge of the painted
        // area.
        return vx0 < texX0 || vz0 < texZ0 || vx1 > texX0 + texW * texBpp || vz1 > texZ0 + texH * texBpp;
    }

    private void startPaint(double vx0, double vz0, double vx1, double vz1, int guiScale) {
        double spanX = vx1 - vx0;
        double spanZ = vz1 - vz0;
        // A margin on every side, so small pans ride the texture already painted.
        double px0 = vx0 - spanX * 0.35;
        // Each side gets 35% of the view as margin, so the painted span is 1.7 times the view.
        double pz0 = vz0 - spanZ * 0.35;
        double pspanX = spanX * 1.7;
        double pspanZ = spanZ * 1.7;
        // Never finer than twice the closest zoom, which is half a block per pixel.
        double rbpp = Math.max(MIN_BPP * 2, viewBpp / guiScale);
        int pw = (int) Math.ceil(pspanX / rbpp);
        int ph = (int) Math.ceil(pspanZ / rbpp);
        // Capped at MAX_PIXELS per side by coarsening: a 2000-block view paints 3400 blocks, which
        // at 2 blocks per pixel needs 1700 pixels, so the scale grows by 1.7 to 3.4 and the width
        // comes to 1000.
        if (Math.max(pw, ph) > MAX_PIXELS) {
            rbpp *= Math.max(pw, ph) / (double) MAX_PIXELS;
            pw = (int) Math.ceil(pspanX / rbpp);
            ph = (int) Math.ceil(pspanZ / rbpp);
        }
        int w = Math.max(1, pw);
        int h = Math.max(1, ph);
        // Final copies, since the async lambda cannot capture rbpp, which has been reassigned.
        double bpp = rbpp;
        // Taken before painting, so data that changes during the paint gives a mismatch, and the
        // next frame paints again.
        int signature = signature();
        // Everything the paint reads is gathered here, on the render thread.
        ProvinceRaster.@Nullable Source source = source();
        boolean terrain = MapLayers.terrain();
        boolean provinces = MapLayers.provinces();
        boolean territory = MapLayers.territory();
        List<TerrainBaseNet.Line> roads = MapLayers.roads() ? BaseClient.roads() : List.of();
        // The survey lattice step is the smallest power of two, from 4 up, reaching ceil(1.5 *
        // rbpp): at 3.4 blocks per pixel that is 6, so the step is 8.
        int step = 4;
        while (step < (int) Math.ceil(rbpp * 1.5)) step <<= 1;
        int lattice = step;
        // No survey snapshot is taken when the terrain layer is off; the snapshot covers the whole
        // painted area, margins included.
        IntBinaryOperator survey = terrain ? SurveyClient.snapshot((int) Math.floor(px0), (int) Math.floor(pz0),
                (int) Math.ceil(px0 + pspanX), (int) Math.ceil(pz0 + pspanZ), step) : null;
        TerrainPaint.Columns explored = ExploredMap.columns();
        // Runs on the shared background executor and touches only what was gathered above.
        pending = CompletableFuture.supplyAsync(() -> {
            long t0 = System.nanoTime();
            int[] img;
            if (terrain) {
                MapPainter.Lattice lat = MapPainter.lattice(survey, (int) Math.floor(px0), (int) Math.floor(pz0),
                        (int) Math.ceil(px0 + pspanX), (int) Math.ceil(pz0 + pspanZ), lattice);
                img = MapPainter.paint(lat, px0, pz0, bpp, w, h);
                TerrainPaint.explored(img, explored, px0, pz0, bpp, w, h);
            } else if (source != null) {
                img = ProvinceRaster.paint(source, px0, pz0, bpp, w, h);
            } else {
                img = new int[w * h];
                java.util.Arrays.fill(img, ProvinceRaster.OUTSIDE);
            }
            // Roads go over whichever base was painted; a road whose kind is the canal's ordinal
            // is drawn as a canal.
            for (TerrainBaseNet.Line road : roads) {
                TerrainPaint.road(img, w, h, px0, pz0, bpp, road.points(),
                        road.kind() == Geography.Road.CANAL.ordinal());
            }
            // Over the terrain the provinces are a tint with borders; the plain political map
            // already carries them.
            if (source != null && terrain && (provinces || territory)) {
                ProvinceRaster.overlay(source, img, px0, pz0, bpp, w, h, provinces,
                        territory ? source.wash() : null, territory ? source.stripe() : null);
            }
            // The elapsed time is kept in milliseconds for lastPaintMs.
            return new Painted(img, w, h, px0, pz0, bpp, signature, (System.nanoTime() - t0) / 1e6);
        }, Util.backgroundExecutor());
    }

    /** The raster source from the last province payload, or null before one arrived. */
    private static ProvinceRaster.@Nullable Source source() {
        // Rebuilt on each paint from the current payload, with one wash and one stripe entry per
        // province ordinal.
        ProvinceMapClient.Map map = ProvinceMapClient.map();
        if (map == null) return null;
        Province[] all = Province.values();
        int[] wash = new int[all.length];
        int[] stripe = new int[all.length];
        for (Province p : all) {
            List<ProvinceNet.Owner> owners = map.owners(p);
            // A held province is washed in its first holder's colour, striped with the second's.
            wash[p.ordinal()] = owners.isEmpty() ? ProvinceRaster.FREE
                    : ProvinceRaster.mix(ProvinceRaster.GROUND, MapUi.faction(owners.get(0).id()), 0.55F);
            // A stripe of 0 marks a province with fewer than two holders.
            stripe[p.ordinal()] = owners.size() < 2 ? 0
                    : ProvinceRaster.mix(ProvinceRaster.GROUND, MapUi.faction(owners.get(1).id()), 0.55F);
        }
        ProvinceNet.MapData d = map.data();
        // The outer grid comes encoded in the payload and is decoded here on every call.
        return new ProvinceRaster.Source(map.grid(), ProvinceGrid.SIDE, d.radius(),
                ProvinceGrid.decode(d.outer(), ProvinceGrid.OUTER_SIDE), ProvinceGrid.OUTER_SIDE, d.outerRadius(),
                wash, stripe, new int[0]);
    }

    private void pollPainted() {
        // Textures retired on the previous poll are closed first, one frame after being replaced.
        for (DynamicTexture old : retired) old.close();
        retired.clear();
        // isDone keeps the join below from ever blocking the render thread.
        if (pending == null || !pending.isDone()) return;
        Painted painted;
        try {
            painted = pending.join();
        } catch (RuntimeException e) {
            Murimcraft.LOGGER.warn("province map paint failed", e);
            pending = null;
            // Taken as painted, so a failing paint is not retried every frame.
            texSignature = signature();
            return;
        }
        pending = null;
        // The flat ARGB array is row-major: pixel (i, j) is at index i + j * w.
        NativeImage image = new NativeImage(painted.w(), painted.h(), false);
        for (int j = 0; j < painted.h(); j++) {
            for (int i = 0; i < painted.w(); i++) {
                image.setPixel(i, j, painted.argb()[i + j * painted.w()]);
            }
        }
        // The old texture may still be used by draws already submitted; it is closed next poll.
        if (texture != null) retired.add(texture);
        texture = new DynamicTexture(() -> "murimcraft province map", image);
        texX0 = painted.x0();
        texZ0 = painted.z0();
        texBpp = painted.bpp();
        texW = painted.w();
        texH = painted.h();
        texSignature = painted.signature();
        lastPaintMs = painted.ms();
    }

    private void drawTexture(GuiGraphicsExtractor g) {
        // Never below 1, so the zoom tests in needsPaint never divide by zero.
        int guiScale = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
        double vx0 = worldX(mapX);
        double vz0 = worldZ(mapY);
        double vx1 = worldX(mapX + mapW);
        double vz1 = worldZ(mapY + mapH);
        // Tells the survey client which world area is on screen, floored and ceiled to whole
        // blocks.
        SurveyClient.want(SurveyClient.Source.SCREEN, (int) Math.floor(vx0), (int) Math.floor(vz0),
                (int) Math.ceil(vx1), (int) Math.ceil(vz1));
        g.fill(mapX, mapY, mapX + mapW, mapY + mapH, MapUi.BACKGROUND);
        pollPainted();
        // A new paint starts only after the previous one was taken.
        if (pending == null && needsPaint(vx0, vz0, vx1, vz1, guiScale)) startPaint(vx0, vz0, vx1, vz1, guiScale);
        if (texture == null) return;
        double sx0 = screenX(texX0);
        double sy0 = screenY(texZ0);
        double sx1 = screenX(texX0 + texW * texBpp);
        double sy1 = screenY(texZ0 + texH * texBpp);
        // The texture's screen rectangle is clipped to the map and to whole pixels.
        int cx0 = (int) Math.max(mapX, Math.ceil(sx0));
        int cy0 = (int) Math.max(mapY, Math.ceil(sy0));
        int cx1 = (int) Math.min(mapX + mapW, Math.floor(sx1));
        int cy1 = (int) Math.min(mapY + mapH, Math.floor(sy1));
        // Nothing is drawn when the texture does not overlap the map.
        if (cx1 <= cx0 || cy1 <= cy0) return;
        // The clipped edges are mapped back to texture coordinates: with the texture from -50 to
        // 450 and the map from 8 to 408, u runs from 58/500 = 0.116 to 458/500 = 0.916.
        float u0 = (float) ((cx0 - sx0) / (sx1 - sx0));
        float u1 = (float) ((cx1 - sx0) / (sx1 - sx0));
        float v0 = (float) ((cy0 - sy0) / (sy1 - sy0));
        float v1 = (float) ((cy1 - sy0) / (sy1 - sy0));
        g.blit(texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR),
                cx0, cy0, cx1, cy1, u0, u1, v0, v1);
    }

    // ── drawing ──

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // The list may be opened from outside the screen, so the map is laid out every frame.
        layout();
        // A site asked for before the data came is looked at once it is known.
        if (pendingSite != null && site(pendingSite) != null) look(pendingSite, pendingSiteSpan);
        // A near-opaque dark fill over the whole screen stands in for the background.
        g.fill(0, 0, width, height, 0xF0100C12);
        drawTexture(g);
        // Markers and labels are clipped to the map until the scissor is lifted.
        g.enableScissor(mapX, mapY, mapX + mapW, mapY + mapH);
        List<MapLabels.Box> taken = new ArrayList<>();
        List<MapLabels.Candidate> names = new ArrayList<>();
        ProvinceMapClient.Map map = ProvinceMapClient.map();
        if (map != null && MapLayers.provinces()) provinceNames(map, names);
        ProvinceNet.@Nullable Site hovered = null;
        // Sites are drawn only with the places layer on; with it off, no site is hovered and no
        // card is drawn.
        if (map != null && MapLayers.places()) hovered = sites(g, map, names, taken, mouseX, mouseY);
        // District and street labels come only once the view is zoomed in to DISTRICT_BPP or
        // closer.
        if (MapLayers.places() && viewBpp <= PlaceLayers.DISTRICT_BPP) cityLabels(names);
        if (MapLayers.quests()) goals(g, taken);
        if (MapLayers.waypoints()) waypoints(g, names, taken);
        // The mark is drawn whatever layers are on.
        mark(g, names, taken);
        // Names go last, around everything already drawn.
        for (MapLabels.Placed p : MapLabels.place(names,
                new MapLabels.Box(mapX, mapY, mapW, mapH), taken)) {
            MapLabels.Box b = p.box();
            // Each key carries a two-character kind prefix: it is stripped for display, and
            // province names get a warm colour.
            int colour = p.key().startsWith("p:") ? 0xFFF2DCA0 : MapUi.TEXT;
            g.text(font, p.key().substring(2), b.x() + 1, b.y() + 1, colour, true);
        }
        if (mc.player != null) {
            MapUi.you(g, font, (int) Math.round(screenX(mc.player.getX())), (int) Math.round(screenY(mc.player.getZ())),
                    mc.player.getYRot(), mapX, mapY, mapX + mapW, mapY + mapH,
                    Component.translatable("murimcraft.province.map.you").getString());
        }
        g.disableScissor();
        // Frame, scale bar, compass, card, bar, list and hint are drawn outside the scissor.
        MapUi.frame(g, mapX, mapY, mapW, mapH);
        MapUi.scaleBar(g, font, mapX + mapW - 6, mapY + mapH - 6, viewBpp);
        MapUi.compass(g, font, mapX + mapW - 16, mapY + 16);
        if (hovered != null) card(g, map, hovered);
        bar(g, mouseX, mouseY);
        if (listOpen) list(g, mouseX, mouseY);
        hint(g, mouseX, mouseY);
        // The base call comes last, so the rename box is drawn over the list.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** The map covers the whole screen itself, so nothing is drawn under it. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    /** Province names at their label cells. */
    private void provinceNames(ProvinceMapClient.Map map, List<MapLabels.Candidate> names) {
        // The province grid spans -radius to +radius in SIDE cells: with radius 4000 and 200 cells
        // each cell is 40 blocks, and label cell 10 centres at -4000 + 10.5 * 40 = -3580.
        double cell = 2.0 * map.data().radius() / ProvinceGrid.SIDE;
        for (ProvinceNet.Holder h : map.data().holders()) {
            int x = (int) Math.round(screenX(-map.data().radius() + (h.labelI() + 0.5) * cell));
            int y = (int) Math.round(screenY(-map.data().radius() + (h.labelJ() + 0.5) * cell));
            // Locale.ROOT keeps the upper-casing the same in every locale.
            String name = Component.translatable("murimcraft.province." + h.province()).getString()
                    .toUpperCase(Locale.ROOT);
            // Province names get priority 0 and the p: prefix.
            names.add(new MapLabels.Candidate("p:" + name, 0, x, y, font.width(name) + 2, 10, false));
        }
    }

    /** The sites as markers; returns the one under the pointer, or the forced one. */
    private ProvinceNet.@Nullable Site sites(GuiGraphicsExtractor g, ProvinceMapClient.Map map,
            List<MapLabels.Candidate> names, List<MapLabels.Box> taken, int mouseX, int mouseY) {
        ProvinceNet.Site hover = null;
        for (ProvinceNet.Site s : map.data().sites()) {
            int x = (int) Math.round(screenX(s.x() + 0.5));
            int y = (int) Math.round(screenY(s.z() + 0.5));
            // Sites off the map get no marker, box or label.
            if (!onMap(x, y)) continue;
            String tier = switch (s.kind()) {
                case CAPITAL -> "city";
                case CITY, SEAT -> "town";
                case SUPREME -> "village";
                case REALM -> "hamlet";
            };
            // Unclaimed sites use a fixed gold; claimed ones their faction's colour.
            int colour = s.faction().isEmpty() ? 0xFFF2D27A : MapUi.faction(s.faction());
            // Hovered when forced by id or when the pointer is within 6 pixels on both axes; when
            // several match, the last one drawn wins.
            boolean over = s.id().equals(forcedHover) || Math.abs(mouseX - x) <= 6 && Math.abs(mouseY - y) <= 6;
            if (over) hover = s;
            MapUi.settlement(g, tier, x, y, colour, over, false);
            // The marker's 13-by-13 box is kept clear of labels.
            taken.add(new MapLabels.Box(x - 6, y - 6, 13, 13));
            int priority = s.kind() == ProvinceNet.Kind.CAPITAL ? 1 : s.kind() == ProvinceNet.Kind.REALM ? 4 : 2;
            String name = siteName(s);
            names.add(new MapLabels.Candidate("s:" + name, priority, x, y, font.width(name) + 2, 10, true));
        }
        return hover;
    }

    /** District names close up, and street names closer still. */
    private void cityLabels(List<MapLabels.Candidate> names) {
        for (PlaceLayers.Label l : QuestGoals.labels().labels()) {
            // Street names only once the view is at STREET_BPP or closer.
            if (l.street() && viewBpp > PlaceLayers.STREET_BPP) continue;
            int x = (int) Math.round(screenX(l.x() + 0.5));
            int y = (int) Math.round(screenY(l.z() + 0.5));
            // No on-map test is made here; the placement box passed to MapLabels.place bounds
            // these labels.
            names.add(new MapLabels.Candidate("c:" + l.text(), l.street() ? 6 : 5, x, y,
                    font.width(l.text()) + 2, 10, false));
        }
    }

    /** Quest goals as diamonds, the tracked one ringed. */
    private void goals(GuiGraphicsExtractor g, List<MapLabels.Box> taken) {
        for (PlaceLayers.Goal goal : QuestGoals.now().goals()) {
            int x = (int) Math.round(screenX(goal.x() + 0.5));
            int y = (int) Math.round(screenY(goal.z() + 0.5));
            if (!onMap(x, y)) continue;
            // Shared goals are blue, the player's own amber.
            int colour = goal.shared() ? 0xFF8FA8D9 : 0xFFD9A441;
            // The tracked goal's ring is drawn first, underneath the diamond.
            if (goal.tracked()) MapUi.disc(g, x, y, 6, MapUi.SELECTED);
            // The diamond is built from rows: the upper loop runs from 9 pixels wide at the centre
            // to 1 at the top, and the lower loop mirrors it below.
            for (int d = 0; d <= 4; d++) g.fill(x - (4 - d), y - d, x + (4 - d) + 1, y - d + 1, colour);
            for (int d = 1; d <= 4; d++) g.fill(x - (4 - d), y + d, x + (4 - d) + 1, y + d + 1, colour);
            taken.add(new MapLabels.Box(x - 5, y - 5, 11, 11));
        }
    }

    /** Active waypoints as coloured discs with their names. */
    private void waypoints(GuiGraphicsExtractor g, List<MapLabels.Candidate> names, List<MapLabels.Box> taken) {
        for (Waypoints.Waypoint w : WaypointsClient.book().list()) {
            // Waypoints switched off in the list are not drawn on the map.
            if (!w.active()) continue;
            int x = (int) Math.round(screenX(w.x() + 0.5));
            int y = (int) Math.round(screenY(w.z() + 0.5));
            if (!onMap(x, y)) continue;
            MapUi.disc(g, x, y, 4, MapUi.OUTLINE);
            // A 1-pixel outline ring is left around the colour disc, whose alpha is forced to
            // opaque.
            MapUi.disc(g, x, y, 3, 0xFF000000 | w.colour());
            taken.add(new MapLabels.Box(x - 4, y - 4, 9, 9));
            names.add(new MapLabels.Candidate("w:" + w.name(), 3, x, y, font.width(w.name()) + 2, 10, true));
        }
    }

    /** The current mark: a red ring with its name. */
    private void mark(GuiGraphicsExtractor g, List<MapLabels.Candidate> names, List<MapLabels.Box> taken) {
        MapMark.Mark m = MapMark.get();
        if (m == null) return;
        int x = (int) Math.round(screenX(m.x() + 0.5));
        int y = (int) Math.round(screenY(m.z() + 0.5));
        if (!onMap(x, y)) return;
        MapUi.disc(g, x, y, 6, MapUi.FRONT);
        MapUi.disc(g, x, y, 4, MapUi.OUTLINE);
        MapUi.disc(g, x, y, 2, MapUi.FRONT);
        taken.add(new MapLabels.Box(x - 6, y - 6, 13, 13));
        // The mark's label has priority -1, below every other candidate.
        names.add(new MapLabels.Candidate("m:" + m.name(), -1, x, y, font.width(m.name()) + 2, 10, true));
    }

    /** The hover card of a site: its name, the province it lies in and who holds it. */
    private void card(GuiGraphicsExtractor g, ProvinceMapClient.@Nullable Map map, ProvinceNet.Site s) {
        List<String> lines = new ArrayList<>();
        lines.add(siteName(s));
        // The province line and the holder line are skipped where the site's block lies in no
        // known province or no map payload has arrived.
        Province p = ProvinceMapClient.at(s.x(), s.z());
        if (p != null && map != null) {
            String id = p.name().toLowerCase(Locale.ROOT);
            lines.add(ProvinceBannerHud.title(id).getString());
            lines.add(ProvinceBannerHud.owners(map.owners(p)).getString());
        }
        lines.add(s.x() + ", " + s.z());
        int x = (int) Math.round(screenX(s.x() + 0.5));
        int y = (int) Math.round(screenY(s.z() + 0.5));
        // The card is bounded by the map's rectangle and is at most 200 pixels wide.
        MapUi.card(g, font, lines, x, y, mapX, mapY, mapX + mapW, mapY + mapH, 200);
    }

    // ── the bar, the list and the hint ──

    /** The layer toggles along the top, left to right, with the list switch last. */
    private static final String[] LAYERS = {"terrain", "provinces", "territory", "places", "roads", "quests",
        "waypoints", "list"};

    /**
     * Indices follow LAYERS; any index past the seven map layers means the list switch.
     */
    private boolean layerOn(int i) {
        return switch (i) {
            case 0 -> MapLayers.terrain();
            case 1 -> MapLayers.provinces();
            case 2 -> MapLayers.territory();
            case 3 -> MapLayers.places();
            case 4 -> MapLayers.roads();
            case 5 -> MapLayers.quests();
            case 6 -> MapLayers.waypoints();
            default -> listOpen;
        };
    }

    private void toggleLayer(int i) {
        switch (i) {
            case 0 -> MapLayers.toggleTerrain();
            case 1 -> MapLayers.toggleProvinces();
            case 2 -> MapLayers.toggleTerritory();
            case 3 -> MapLayers.togglePlaces();
            case 4 -> MapLayers.toggleRoads();
            case 5 -> MapLayers.toggleQuests();
            case 6 -> MapLayers.toggleWaypoints();
            default -> {
                listOpen = !listOpen;
                // Opening or closing the list changes the map's width, so the widgets are rebuilt.
                rebuildWidgets();
            }
        }
    }

    private int layerX(int i) {
        // Buttons are 60 pixels wide at a 62-pixel pitch, right-aligned: the last one starts at
        // width - 70.
        return width - 8 - (LAYERS.length - i) * 62;
    }

    private void bar(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, getTitle(), 8, 5, MapUi.TITLE, true);
        for (int i = 0; i < LAYERS.length; i++) {
            int x = layerX(i);
            boolean on = layerOn(i);
            // The same 3 to 15 band that mouseClicked tests for the bar.
            boolean hover = mouseX >= x && mouseX < x + 60 && mouseY >= 3 && mouseY < 15;
            g.fill(x, 3, x + 60, 15, hover ? MapUi.PANEL_HOVER : MapUi.PANEL);
            g.outline(x, 3, 60, 12, on ? MapUi.RULE : MapUi.OUTLINE);
            String label = Component.translatable("murimcraft.province.map.layer." + LAYERS[i]).getString();
            g.text(font, label, x + (60 - font.width(label)) / 2, 5, on ? MapUi.TEXT : MapUi.TEXT_DIM, false);
        }
    }

    private int listX() {
        return width - 8 - LIST_W;
    }

    private int rowY(int row) {
        // Rows start 14 pixels below the map's top, shifted up by the scroll.
        return mapY + 14 + (row - listScroll) * ROW_H;
    }

    private void list(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = listX();
        g.fill(x, mapY, x + LIST_W, mapY + mapH, MapUi.PANEL);
        g.outline(x, mapY, LIST_W, mapH, MapUi.RULE);
        g.text(font, Component.translatable("murimcraft.province.map.waypoints"), x + 4, mapY + 3, MapUi.TITLE, false);
        List<Waypoints.Waypoint> all = WaypointsClient.book().list();
        if (all.isEmpty()) {
            g.text(font, Component.translatable("murimcraft.province.map.waypoints.none"), x + 4, mapY + 16,
                    MapUi.TEXT_DIM, false);
        }
        for (int row = listScroll; row < all.size(); row++) {
            int y = rowY(row);
            // Rows stop before one would cross the map's bottom edge.
            if (y + ROW_H > mapY + mapH) break;
            Waypoints.Waypoint w = all.get(row);
            boolean hover = mouseX >= x && mouseX < x + LIST_W && mouseY >= y && mouseY < y + ROW_H;
            if (hover) g.fill(x + 1, y, x + LIST_W - 1, y + ROW_H, MapUi.PANEL_HOVER);
            // Swatch (click: next colour), name (click: look, double click: rename), eye, delete.
            g.fill(x + 3, y + 2, x + 11, y + 10, 0xFF000000 | w.colour());
            // The row being renamed leaves its name to the edit box.
            if (row != renaming) {
                g.text(font, GuiStyle.fit(font, w.name(), LIST_W - 44), x + 14, y + 2,
                        w.active() ? MapUi.TEXT : MapUi.TEXT_DIM, false);
            }
            g.text(font, w.active() ? "o" : "-", x + LIST_W - 22, y + 2, MapUi.TEXT_DIM, false);
            g.text(font, "x", x + LIST_W - 10, y + 2, MapUi.FRONT, false);
        }
    }

    private void hint(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        String text;
        if (onMap(mouseX, mouseY)) {
            text = Component.translatable("murimcraft.province.map.hint.at",
                    (int) Math.floor(worldX(mouseX)), (int) Math.floor(worldZ(mouseY))).getString();
        } else {
            text = Component.translatable("murimcraft.province.map.hint").getString();
        }
        g.text(font, text, 8, height - HINT_H, MapUi.TEXT_DIM, false);
    }

    // ── input ──

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        // Clicks in the bar's band go to the layer buttons first.
        if (my >= 3 && my < 15) {
            for (int i = 0; i < LAYERS.length; i++) {
                if (mx >= layerX(i) && mx < layerX(i) + 60) {
                    UiFx.tab();
                    toggleLayer(i);
                    return true;
                }
            }
        }
        // A click anywhere outside an open rename box commits the name before the click is
        // handled.
        if (rename != null && !(mx >= rename.getX() && mx < rename.getX() + rename.getWidth()
                && my >= rename.getY() && my < rename.getY() + rename.getHeight())) {
            commitRename();
        }
        if (listOpen && mx >= listX() && mx < listX() + LIST_W && my >= mapY && my < mapY + mapH) {
            // Clicks inside the open list never reach the map, even where no row was hit.
            return listClick(mx, my, doubleClick);
        }
        if (onMap(mx, my)) {
            // A double click with button 1 sends a trip request for the floored world point, only
            // while connected to a server.
            if (event.button() == 1 && doubleClick) {
                // Only operators are granted the trip; the server tells anyone else no.
                if (Minecraft.getInstance().getConnection() != null) {
                    ClientPacketDistributor.sendToServer(new MapTeleport.Request(
                            (int) Math.floor(worldX(mx)), (int) Math.floor(worldZ(my))));
                }
                return true;
            }
            // Button 3 drops a waypoint; any other press on the map starts a drag.
            if (event.button() == 3) {
                drop(mx, my);
                return true;
            }
            dragging = true;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Drops a waypoint at a map point, at the height the map knows there. */
    private void drop(double mx, double my) {
        int x = (int) Math.floor(worldX(mx));
        int z = (int) Math.floor(worldZ(my));
        int column = ExploredMap.column(x, z, true);
        int sample = SurveyClient.sample(x, z);
        // Height comes from the explored column, then the survey sample (its value shifted right
        // 8), then 64; each found height is raised by one block.
        int y = column != 0 ? TerrainPaint.height(column) + 1 : sample >= 0 ? (sample >> 8) + 1 : 64;
        List<Waypoints.Waypoint> all = WaypointsClient.book().list();
        String name = Component.translatable("murimcraft.province.map.waypoint.new", all.size() + 1).getString();
        // Named and coloured by how many waypoints exist: with 7 of them and a 6-colour palette,
        // the new one is "8" in palette colour 1.
        WaypointsClient.add(name, x, y, z, Waypoints.PALETTE[all.size() % Waypoints.PALETTE.length]);
        UiFx.tab();
    }

    private boolean listClick(double mx, double my, boolean doubleClick) {
        List<Waypoints.Waypoint> all = WaypointsClient.book().list();
        int x = listX();
        for (int row = listScroll; row < all.size(); row++) {
            int y = rowY(row);
            // Only the row band under the pointer is considered.
            if (my < y || my >= y + ROW_H) continue;
            Waypoints.Waypoint w = all.get(row);
            UiFx.tab();
            // The zones are tested left to right in the same order as the drawn columns: swatch,
            // delete, eye, name.
            if (mx < x + 12) {
                WaypointsClient.cycleColour(w);
            } else if (mx >= x + LIST_W - 12) {
                WaypointsClient.delete(w.id());
            } else if (mx >= x + LIST_W - 24) {
                WaypointsClient.toggle(w);
            } else if (doubleClick) {
                startRename(row, w);
            } else {
                // A single click on a name recentres the map on that waypoint without changing the
                // zoom.
                viewX = w.x() + 0.5;
                viewZ = w.z() + 0.5;
            }
            return true;
        }
        // Clicks inside the list are always consumed.
        return true;
    }

    private void startRename(int row, Waypoints.Waypoint w) {
        renaming = row;
        // The box sits over the name column, narrower than the row.
        EditBox box = new EditBox(font, listX() + 13, rowY(row), LIST_W - 40, ROW_H,
                Component.translatable("murimcraft.province.map.waypoint.name"));
        box.setMaxLength(Waypoints.NAME_MAX);
        box.setValue(w.name());
        rename = box;
        // The id is kept, so the rename reaches the same waypoint even if list rows shift.
        renamingId = w.id();
        addRenderableWidget(box);
        setFocused(box);
    }

    /** The id of the waypoint being renamed. */
    private int renamingId;

    private void commitRename() {
        EditBox box = rename;
        if (box == null) return;
        String name = box.getValue().trim();
        // A blank name is dropped, leaving the old one, but the box is removed either way.
        if (!name.isEmpty()) WaypointsClient.rename(renamingId, name);
        removeWidget(box);
        rename = null;
        renaming = -1;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!dragging) return super.mouseDragged(event, dx, dy);
        // The world slides with the pointer: dragging 10 pixels right at 4 blocks per pixel moves
        // the centre 40 blocks west.
        viewX -= dx * viewBpp;
        viewZ -= dy * viewBpp;
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (listOpen && x >= listX() && x < listX() + LIST_W) {
            int rows = WaypointsClient.book().list().size();
            // One row per notch, kept between 0 and the last row.
            listScroll = Math.clamp(listScroll - (int) Math.signum(scrollY), 0, Math.max(0, rows - 1));
            return true;
        }
        if (onMap(x, y)) {
            // One notch scales by 1.25 about the pointer, which keeps its world point.
            double wx = worldX(x);
            double wz = worldZ(y);
            // Scrolling up divides the zoom by 1.25 and scrolling down multiplies it: 8 blocks per
            // pixel becomes 6.4 or 10.
            viewBpp = Math.clamp(viewBpp * Math.pow(1.25, -Math.signum(scrollY)), MIN_BPP, MAX_BPP);
            // The centre is worked back from the saved world point, so the block under the pointer
            // stays put.
            viewX = wx - (x - mapX - mapW / 2.0) * viewBpp;
            viewZ = wz - (y - mapY - mapH / 2.0) * viewBpp;
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (rename != null) {
            // Enter commits, Esc drops the new name.
            if (event.key() == 40) {
                commitRename();
                return true;
            }
            // Escape removes the box without saving the typed name.
            if (event.key() == 41) {
                removeWidget(rename);
                rename = null;
                renaming = -1;
                return true;
            }
            // Every other key goes to the focused rename box through the base handling.
            return super.keyPressed(event);
        }
        // The map key closes the map again.
        if (ProvinceMapClient.KEY.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }
}
