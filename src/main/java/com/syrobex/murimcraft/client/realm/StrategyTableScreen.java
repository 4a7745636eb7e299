package com.syrobex.murimcraft.client.realm;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.client.map.MapCanvas;
import com.syrobex.murimcraft.client.map.MapUi;
import com.syrobex.murimcraft.client.map.SurveyClient;
import com.syrobex.murimcraft.client.strategy.StrategyScreen;
import com.syrobex.murimcraft.client.war.CommandWheelScreen;
import com.syrobex.murimcraft.client.war.CommanderScreen;
import com.syrobex.murimcraft.client.war.WarFormat;
import com.syrobex.murimcraft.client.war.WarIntelClient;
import com.syrobex.murimcraft.client.war.WarMapClient;
import com.syrobex.murimcraft.client.war.WarTableScreen;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.map.MapSurveyNet;
import com.syrobex.murimcraft.realm.RealmAbsenceSync;
import com.syrobex.murimcraft.realm.RealmAlerts;
import com.syrobex.murimcraft.realm.RealmBar;
import com.syrobex.murimcraft.realm.RealmOutlook;
import com.syrobex.murimcraft.realm.RealmOverview;
import com.syrobex.murimcraft.realm.RealmViewSync;
import com.syrobex.murimcraft.strategy.StrategyView;
import com.syrobex.murimcraft.war.EnemySightings;
import com.syrobex.murimcraft.war.PlaceText;
import com.syrobex.murimcraft.war.SectMates;
import com.syrobex.murimcraft.war.TableGroupOrder;
import com.syrobex.murimcraft.war.WarIntelSync;
import com.syrobex.murimcraft.war.WarRouteOptions;
import com.syrobex.murimcraft.war.WarSurface;
import com.syrobex.murimcraft.war.WarTableControls;
import com.syrobex.murimcraft.war.WarTableOrder;
import com.syrobex.murimcraft.war.WarTableView;
import com.syrobex.murimcraft.war.WarToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The realm map table: the surveyed map with holdings, armies, war cells and alerts,
 * the realm's stats line, and RTS-style selection and orders for your units.
 */
public final class StrategyTableScreen extends Screen {
    private static final int BAR_H = 20;
    /**
     * Height of the stats line under the title bar.
     */
    private static final int STATS_H = 14;
    private static final int HINT_H = 12;
    private static final int GUTTER = 6;

    private final MapCanvas canvas = new MapCanvas();
    /**
     * Map words, reset each frame and placed once every pass has added its own.
     */
    private final TableLabels labels = new TableLabels();
    /**
     * Off-map arrows, recorded in {@link #edges} and drawn in {@link #drawLabels}.
     */
    private record EdgeArrow(String text, TableEdge.Marker m, int color) {}
    private final List<EdgeArrow> edgeArrows = new ArrayList<>();
    private static final int UNHELD_NAME_RADIUS = 64;
    /**
     * Label reach scale for the realm's span, set each frame.
     */
    private double reachScale = 1.0;
    private WarTableView war;
    private StrategyView desk;
    /**
     * The map area, laid out in {@link #init()}.
     */
    private int mapX;
    private int mapY;
    private int mapW;
    private int mapH;
    /**
     * Whether the current drag pans the map.
     */
    private boolean dragging;
    /**
     * Distance dragged since the press; under 4 the release counts as a click.
     */
    private double dragDist;
    /**
     * Rebuilt every frame.
     */
    private final List<Button> buttons = new ArrayList<>();
    /**
     * The card under the cursor, drawn after everything else.
     */
    private List<String> hoverCard = List.of();
    private int hoverX;
    private int hoverY;
    /**
     * The map mode, kept across openings.
     */
    private static RealmMapMode mode = RealmMapMode.OWNER;
    /**
     * Capture-only: a stat whose breakdown card is shown as if hovered.
     */
    public static volatile String captureHover;
    /** The latest open screen, for the capture path. */
    private static StrategyTableScreen last;
    /** The absence report scroll. */
    private final AbsenceScroll scroll = new AbsenceScroll();
    /**
     * The army picked for a march, and its destination.
     */
    private String armyPick;
    private boolean destSet;
    private int destX;
    private int destZ;
    private String destName = "";
    /** Index of the last alert centred; -1 before the first. */
    private int alertCursor = -1;
    private long flashUntil;
    private int flashX;
    private int flashZ;
    /**
     * Capture-only: adopt an idle army and the received route to show the march ghost.
     */
    public static volatile boolean captureGhost;
    /** Capture-only: pick an idle army that stands in one of your holdings. */
    public static volatile boolean captureStay;
    /** Capture-only: select the first queued unit and show its order marker. */
    public static volatile boolean captureRts;
    // ---------------------------------------------------------------------
    // Selection & command
    // ---------------------------------------------------------------------
    /** A click marker on the ground. */
    private record Marker(int x, int z, String kind, boolean queued, long at) {}
    /** Selection and groups. Static, like {@link #mode}: reopening the screen keeps them. */
    private static final TableSelection selection = new TableSelection();
    /** The click markers, fading after {@link #MARK_MS}. */
    private final List<Marker> markers = new ArrayList<>();
    /** The last answer on the relay line, and when it fades. */
    private Component ack;
    private boolean ackRejected;
    private long ackUntil;
    /** The unit the last answer concerns: the answer is shown above it where it stands on the map. */
    private String ackUnit;
    /** Last known block position of each unit key. */
    private static final java.util.Map<String, int[]> known = new java.util.HashMap<>();
    /** Groups as last loaded from the overview. */
    private static List<List<String>> savedGroups;
    private final RealmMinimap minimap = new RealmMinimap();
    /** Selectable units drawn this frame, for clicks and box selection. */
    private final List<TableSelection.Pick> picks = new ArrayList<>();
    private boolean leftDown;
    private boolean boxing;
    private boolean rightDown;
    private boolean minimapDrag;
    private int pressX;
    private int pressY;
    private int boxX;
    private int boxY;
    private static final long MARK_MS = 1100L;
    private static final long ACK_MS = 4000L;

    private record Button(int x, int y, int w, int h, String label, Runnable run) {
        boolean hit(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    public StrategyTableScreen(WarTableView war, StrategyView desk) {
        super(Component.translatable("murimcraft.realm.table.title"));
        this.war = war;
        this.desk = desk;
        if (war != null) {
            WarMapClient.show(war);
        }
    }

    /**
     * The latest open screen, for {@link #captureFrom(String)}.
     */
    public static StrategyTableScreen last() {
        return last;
    }

    /**
     * Replaces the war view.
     */
    public void showWar(WarTableView view) {
        war = view;
        WarMapClient.show(view);
    }

    /**
     * Replaces the desk view.
     */
    public void showDesk(StrategyView view) {
        desk = view;
    }

    public boolean hasWar() {
        return war != null;
    }

    public boolean hasDesk() {
        return desk != null;
    }

    /**
     * Centres the map on a block position at the given blocks per pixel.
     */
    public void look(double x, double z, double blocksPerPixel) {
        canvas.look(x, z, blocksPerPixel);
    }

    /**
     * Frames {@code cellsAcross} cells across the map, centred on a cell position.
     */
    public void lookCells(double cellX, double cellZ, double cellsAcross) {
        // 64 blocks per war cell; framing N cells across a map W pixels wide gives N*64/W blocks
        // per pixel, e.g. 10 cells over 640 pixels is 1.0. The max guards against a zero width
        // before layout.
        double cell = 64.0;
        canvas.look(cellX * cell, cellZ * cell, cellsAcross * cell / Math.max(1, mapW));
    }

    /**
     * The current view as {@code {centreX, centreZ, blocksPerPixel}}.
     */
    public double[] view() {
        // The centre is read back through the canvas rather than stored, so it follows pans and
        // zooms made since the last look.
        return new double[]{canvas.worldX(mapX + mapW / 2.0), canvas.worldZ(mapY + mapH / 2.0), canvas.bpp()};
    }

    /**
     * The labels of the buttons drawn in the last frame.
     */
    public List<String> buttonLabels() {
        return buttons.stream().map(Button::label).toList();
    }

    @Override
    protected void init() {
        // Recorded here rather than in the constructor so the capture path finds the screen only
        // once it has been laid out.
        last = this;
        // Content height is screen height minus chrome; width is screen width minus a
        // gutter each side. Degenerate windows clamp to something drawable.
        mapX = GUTTER;
        mapY = BAR_H + STATS_H + 2;
        // The 40-pixel floor keeps the canvas and the label placer working on a tiny or zero-sized
        // window.
        mapW = Math.max(40, width - GUTTER * 2);
        mapH = Math.max(40, height - mapY - HINT_H - 4);
        canvas.layout(mapX, mapY, mapW, mapH);
        // A canvas that has already been framed keeps its view across resizes and reopenings; only
        // a fresh one jumps home.
        if (!canvas.framed()) {
            home();
        }
    }

    /**
     * Centres on the home cell when known, else on the player.
     */
    private void home() {
        double x;
        double z;
        if (WarMapClient.received) {
            // The home cell is given in cells; adding half a cell of 64 blocks centres on the cell
            // rather than its corner.
            x = WarSurface.blockOf(WarMapClient.homeX) + 32;
            z = WarSurface.blockOf(WarMapClient.homeZ) + 32;
        } else if (minecraft != null && minecraft.player != null) {
            x = minecraft.player.getX();
            z = minecraft.player.getZ();
        } else {
            x = 0;
            z = 0;
        }
        // Two blocks per pixel is the starting zoom for every home jump.
        canvas.look(x, z, 2.0);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Both canvas and minimap hold textures that must be released whenever the screen leaves,
        // even when another screen replaces it without onClose.
        canvas.close();
        minimap.close();
        super.removed();
    }

    @Override
    public void onClose() {
        // Cleared so capture calls never reach a closed screen.
        last = null;
        if (war != null) {
            // The close order goes to the server only when a war view was opened, matching the
            // view it handed out.
            ClientPacketDistributor.sendToServer(WarTableControls.CLOSE_ORDER);
        }
        super.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Nothing to draw without a player.
        if (minecraft == null || minecraft.player == null) {
            return;
        }

        // Buttons and picks are rebuilt by this frame's drawing; clicks test against the last
        // frame drawn, so clearing must come before any pass adds to them.
        buttons.clear();
        picks.clear();
        hoverCard = List.of();
        // Runs before drawing so order markers, acks and group recalls use positions from the
        // newest sync.
        rememberUnits();
        // Drawing passes that take no mouse arguments read these fields; they must be set before
        // the scroll may mask them below.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        lastMouseXRaw = mouseX;
        lastMouseYRaw = mouseY;
        GuiStyle.Palette palette = GuiStyle.palette(MurimAttachments.get(minecraft.player).sect());
        g.fill(0, 0, width, height, 0xFF24202A);

        // Laid out every frame as well as in init, so a resize between the two cannot leave the
        // canvas with stale bounds.
        canvas.layout(mapX, mapY, mapW, mapH);

        // The absence scroll covers the map: no hover reaches through it.
        RealmAbsenceSync away = RealmViewClient.absence;
        if (away != null && scroll.inside(mouseX, mouseY)) {
            // Moving the cursor far off screen kills every hover test behind the scroll; the raw
            // copies above keep the real spot for the scroll's own hovers.
            mouseX = mouseY = lastMouseY = lastMouseX = -1000;
        }

        // Everything up to the finally is clipped to the map; the finally makes sure the clip is
        // lifted even if a pass throws.
        g.enableScissor(mapX, mapY, mapX + mapW, mapY + mapH);
        labels.begin(mapX, mapY, mapX + mapW, mapY + mapH);
        // Keep labels off the legend, the scale bar and the compass.
        labels.block(mapX, mapY + mapH - 80, mapX + 190, mapY + mapH);
        labels.block(mapX + mapW - 130, mapY + mapH - 32, mapX + mapW, mapY + mapH);
        labels.block(mapX + mapW - 30, mapY, mapX + mapW, mapY + 44);
        if (holdingRow != null) {
            labels.block(holdingRow[0], holdingRow[1], holdingRow[2], holdingRow[3]);
        }
        // The footer box is recomputed each frame so it disappears as soon as nothing is selected
        // or picked.
        footBlock = null;
        if (!selection.isEmpty() || armyPick != null) {
            int half = Math.min(mapW / 2 - 20, 320);
            // A picked army shows the taller march slip (52 pixels) and a plain selection the
            // order row (24); half width is capped at 320.
            footBlock = new int[]{mapX + mapW / 2 - half, mapY + mapH - (armyPick != null ? 52 : 24),
                    mapX + mapW / 2 + half, mapY + mapH};
            labels.block(footBlock[0], footBlock[1], footBlock[2], footBlock[3]); // order row / march slip
        }
        RealmOverview overview = overview();
        if (!overview.dots().isEmpty()) {
            // 4 pixel margin, 116 by 84 minimap, 2 pixel border: the same box edges() blocks.
            labels.block(mapX, mapY, mapX + 4 + 116 + 2, mapY + 4 + 84 + 2); // the minimap
        }
        // The realm's span scales how far out names stay shown, so a sprawling realm keeps its
        // labels at wider zooms.
        reachScale = TableLabels.scale(realmSpan(overview), Math.min(mapW, mapH));
        try {
            // Pass order is the stacking order: ground and places first, units above, then labels,
            // then markers and pins on top. Hover cards set by later passes replace earlier ones
            // unless they check hoverCard first.
            canvas.draw(g);
            RealmBar realm = realmBar();
            if (realm.present()) {
                mode.ground(g, canvas, realm);
            }
            places(g, mouseX, mouseY);
            if (desk != null) {
                deskSites(g, mouseX, mouseY);
            }
            warCells(g, mouseX, mouseY);
            if (realm.present()) {
                roadLinks(g, realm);
            }
            if (realm.present()) {
                armyRoads(g, realm);
            }
            if (realm.present()) {
                holdings(g, mouseX, mouseY, realm);
            }
            if (realm.present()) {
                armies(g, mouseX, mouseY, realm);
            }
            tokens(g, mouseX, mouseY);
            // Each layer draws in turn; the first hover found wins.
            for (RealmMapLayers.Layer layer : RealmMapLayers.all()) {
                layer.draw(g, canvas, mouseX, mouseY);
                if (hoverCard.isEmpty()) {
                    List<String> reading = layer.hover(canvas, mouseX, mouseY);
                    if (!reading.isEmpty()) {
                        hover(reading, mouseX, mouseY);
                    }
                }
            }
            battles(g);
            if (realm.present()) {
                edges(g, overview);
            }
            // Labels are placed only after every pass has added and marked its spots, and before
            // the mates, enemies and player marker, which draw over them.
            drawLabels(g);
            mates(g);
            enemies(g);
            self(g);
            if (realm.present()) {
                ghost(g, realm);
            }
            if (captureRts) {
                // Must run before queues and markers so the selected unit and its marker are in
                // place this frame.
                adoptCaptureRts();
            }
            queues(g);
            markers(g);
            pins(g, mouseX, mouseY, alerts());
            if (boxing) {
                int x0 = Math.min(pressX, boxX);
                int y0 = Math.min(pressY, boxY);
                int bw = Math.abs(boxX - pressX);
                int bh = Math.abs(boxY - pressY);
                g.fill(x0, y0, x0 + bw, y0 + bh, 0x30E8C060);
                g.outline(x0, y0, Math.max(1, bw), Math.max(1, bh), 0xD0E8C060);
            }
        } finally {
            // Runs even when a pass throws, so the scissor never stays on for the rest of the GUI.
            g.disableScissor();
        }

        MapUi.frame(g, mapX, mapY, mapW, mapH);
        MapUi.scaleBar(g, font, mapX + mapW - 6, mapY + mapH - 6, canvas.bpp());
        MapUi.compass(g, font, mapX + mapW - 16, mapY + 24);

        bar(g, palette, mouseX, mouseY);
        // Read again because passes above may have moved on to a newer sync object.
        RealmBar published = realmBar();
        stats(g, palette, mouseX, mouseY, published);
        if (published.present()) {
            mode.legend(g, font, mapX + 4, mapY + mapH - 4, published);
        }
        hints(g, mouseX, mouseY);
        if (published.present()) {
            marchSlip(g, palette, mouseX, mouseY);
        }
        orderRow(g, palette, mouseX, mouseY);
        corner(g, mouseX, mouseY, published);
        ackLine(g);

        if (away != null) {
            // The raw cursor is passed so the scroll still sees hovers over itself while the map
            // behind is masked.
            scroll.draw(g, font, palette, away, mapX, mapY, mapW, mapH, lastMouseXRaw, lastMouseYRaw);
        } else {
            scroll.hide();
        }

        if (!hoverCard.isEmpty()) {
            // Drawn last so the card sits over the bars and the scroll; it is kept inside the map
            // bounds, 240 pixels wide at most.
            MapUi.card(g, font, hoverCard, hoverX, hoverY, mapX, mapY, mapX + mapW, mapY + mapH, 240);
        }
        // Tell the war map and the realm view what is on screen.
        double cell = 64.0;
        // Centre and width are sent in cells (64 blocks each) so the war map can ask for the cells
        // in view.
        WarMapClient.follow(canvas.worldX(mapX + mapW / 2.0) / cell,
                canvas.worldZ(mapY + mapH / 2.0) / cell, mapW * canvas.bpp() / cell);
        // Reports the map's world corners: top-left then bottom-right.
        RealmViewClient.publish(canvas.worldX(mapX), canvas.worldZ(mapY),
                canvas.worldX(mapX + mapW), canvas.worldZ(mapY + mapH));
    }

    // ---------------------------------------------------------------------
    // Labels
    // ---------------------------------------------------------------------

    /**
     * Screen x of a block X.
     */
    private int sx(double x) {
        // Rounding rather than truncating keeps markers from jittering by a pixel as the view
        // pans.
        return (int) Math.round(canvas.screenX(x));
    }

    /**
     * Screen y of a block Z.
     */
    private int sy(double z) {
        return (int) Math.round(canvas.screenY(z));
    }

    /**
     * Whether a screen point lies on the map, give or take {@code pad} pixels.
     */
    private boolean visible(int x, int y, int pad) {
        // The pad lets markers partly off the edge still draw; a negative pad demands the point
        // sit that far inside.
        return x >= mapX - pad && y >= mapY - pad && x < mapX + mapW + pad && y < mapY + mapH + pad;
    }

    /**
     * Adds a map word; placement happens in {@link #drawLabels}.
     */
    private void label(GuiGraphicsExtractor g, String text, int x, int y, int color) {
        // Six pixels of padding around the text; rank 100 puts these figures above most place
        // names when labels collide.
        labels.add(text, x, y, font.width(text) + 6, color, 100, true);
    }

    /**
     * The realm's span in blocks: the widest side of its dots, kind 2 left out.
     */
    private static double realmSpan(RealmOverview o) {
        // Starting min at MAX and max at -MAX means an empty set leaves x1 < x0, read below as a
        // span of 0.
        double x0 = Double.MAX_VALUE;
        double z0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE;
        double z1 = -Double.MAX_VALUE;
        for (RealmOverview.Dot d : o.dots()) {
            if (d.kind() == 2) {
                continue;
            }
            x0 = Math.min(x0, d.x());
            z0 = Math.min(z0, d.z());
            x1 = Math.max(x1, d.x());
            z1 = Math.max(z1, d.z());
        }
        // Uses the wider of the two sides, so a realm 300 blocks wide and 50 deep counts as 300.
        return x1 < x0 ? 0 : Math.max(x1 - x0, z1 - z0);
    }

    /**
     * Off-map holdings and the seat: an arrow and a label with the distance at the map's edge.
     */
    private void edges(GuiGraphicsExtractor g, RealmOverview o) {
        List<TableEdge.Target> targets = new ArrayList<>();
        // Distances are measured from the map centre, not the player.
        double vx = canvas.worldX(mapX + mapW / 2.0);
        double vz = canvas.worldZ(mapY + mapH / 2.0);
        for (RealmOverview.Dot d : o.dots()) {
            if (d.kind() != 0 && d.kind() != 1) {
                continue; // holdings and the seat only
            }
            // The seat shows the realm's seat name when it has one; an unnamed holding falls back
            // to "Holding".
            String name = d.kind() == 1 && !o.seatName().isEmpty() ? o.seatName()
                    : d.ref().isEmpty() ? "Holding" : d.ref();
            targets.add(new TableEdge.Target(name, canvas.screenX(d.x()), canvas.screenY(d.z()),
                    d.kind() == 1 ? 2 : 1, Math.hypot(d.x() - vx, d.z() - vz)));
        }
        if (targets.isEmpty()) {
            return;
        }
        // Screen areas the edge labels must keep out of.
        List<int[]> blocks = new ArrayList<>();
        if (!o.dots().isEmpty()) {
            blocks.add(new int[]{mapX, mapY, mapX + 4 + 116 + 2, mapY + 4 + 84 + 2});
        }
        blocks.add(new int[]{mapX, mapY + mapH - 80, mapX + 190, mapY + mapH});
        blocks.add(new int[]{mapX + mapW - 130, mapY + mapH - 32, mapX + mapW, mapY + mapH});
        blocks.add(new int[]{mapX + mapW - 30, mapY, mapX + mapW, mapY + 44});
        if (holdingRow != null) {
            blocks.add(holdingRow);
        }
        if (footBlock != null) {
            blocks.add(footBlock);
        }
        // Arrows take the realm colour, except the seat's, which is always pale gold.
        int color = MapUi.faction(realmBar().faction());
        for (TableEdge.Marker m : TableEdge.place(targets, blocks, mapX, mapY, mapX + mapW, mapY + mapH)) {
            labels.mark(m.x(), m.y(), 4); // no label settles under an arrowhead
            String text = m.text() + " \u00b7 " + PlaceText.distance((int) Math.round(m.blocks()));
            edgeArrows.add(new EdgeArrow(text, m, m.rank() > 1 ? 0xFFF2DCA0 : color));
            // The label text is the exact key drawLabels uses to learn whether this arrow's label
            // was placed.
            labels.add(text, m.x(), m.y(), font.width(text) + 6, color, 20 + m.rank(), false);
        }
    }

    /**
     * An arrowhead at (x, y) pointing along (dx, dy), with a drop shadow.
     */
    private static void arrow(GuiGraphicsExtractor g, int x, int y, double dx, double dy, int color) {
        // The perpendicular to the direction; barbs are spread along it to fill a wedge.
        double px = -dy;
        double py = dx;
        double tipX = x + dx * 4.0;
        double tipY = y + dy * 4.0;
        // Nine lines from a base 3 units behind the point to a tip 4 units ahead, barbs spaced 0.9
        // apart, so the head spans about 7 pixels.
        for (int i = -4; i <= 4; i++) { // drop-shadow barbs first…
            double bx = x - dx * 3.0 + px * i * 0.9;
            double by = y - dy * 3.0 + py * i * 0.9;
            MapUi.line(g, bx + 1, by + 1, tipX + 1, tipY + 1, 0xA0101010, 1, 0);
        }
        for (int i = -4; i <= 4; i++) { // …ink on top
            double bx = x - dx * 3.0 + px * i * 0.9;
            double by = y - dy * 3.0 + py * i * 0.9;
            MapUi.line(g, bx, by, tipX, tipY, color, 1, 0);
        }
    }

    /**
     * Places and draws all labels added this frame, with the edge arrows of the placed ones.
     */
    private void drawLabels(GuiGraphicsExtractor g) {
        // Keep labels off the player marker.
        if (minecraft != null && minecraft.player != null) {
            // Marked 10 pixels right of the player, where the marker's body sits, with a wide
            // 16-pixel reach.
            labels.mark(sx(minecraft.player.getX()) + 10, sy(minecraft.player.getZ()), 16);
        }
        List<TableLabels.Placed> placed = labels.place();
        java.util.Set<String> named = new java.util.HashSet<>();
        for (TableLabels.Placed p : placed) {
            named.add(p.text());
        }
        for (EdgeArrow e : edgeArrows) {
            // Matching is by text, so two arrows with identical text share the fate of either
            // label.
            if (!named.contains(e.text()) && e.m().rank() <= 1) {
                continue; // an unplaced label keeps its arrow only for the seat
            }
            arrow(g, e.m().x(), e.m().y(), e.m().dx(), e.m().dy(), e.color());
        }
        // Cleared here because edges() only runs when a realm is present; without this, arrows
        // would pile up across frames.
        edgeArrows.clear();
        for (TableLabels.Placed p : placed) {
            MapUi.label(g, font, p.text(), p.x(), p.y(), p.color(), p.dim());
        }
    }

    /**
     * Sets the hover card, drawn after the map.
     */
    private void hover(List<String> lines, int x, int y) {
        hoverCard = lines;
        hoverX = x;
        hoverY = y;
    }

    private static boolean near(int mx, int my, int x, int y, int r) {
        // A square test (Chebyshev distance), not a circle: r = 6 accepts a point 6 pixels off on
        // both axes.
        return Math.abs(mx - x) <= r && Math.abs(my - y) <= r;
    }

    // ---------------------------------------------------------------------
    // Places & the desk's sites
    // ---------------------------------------------------------------------

    /**
     * Surveyed places: a settlement marker, a name when in reach and not held, and a hover card.
     */
    private void places(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        for (MapSurveyNet.Place p : SurveyClient.places()) {
            int x = sx(p.x());
            int y = sy(p.z());
            if (!visible(x, y, 8)) {
                continue;
            }
            // Kinds 2 and 4 draw as towns, 5 as a village, everything else, palaces included, as a
            // city.
            String tier = switch (p.kind()) {
                case 2, 4 -> "town";
                case 5 -> "village";
                default -> "city";
            };
            MapUi.settlement(g, tier, x, y, 0xFFB9B2A4, false, false);
            String kind = switch (p.kind()) {
                case 1 -> "Palace";
                case 2 -> "Town";
                case 3 -> "The Murim Alliance's city";
                case 4 -> "Orthodox town";
                case 5 -> "Orthodox village";
                default -> "City";
            };
            if (!held(p.x(), p.z())) { // held places are drawn by their holding
                labels.mark(x, y, 4);
                // The nearest known place name, else the kind.
                PlaceText.Place known = PlaceText.nearest(places(), p.x(), p.z(), UNHELD_NAME_RADIUS);
                String text = known != null && !known.name().isEmpty() ? known.name() : kind;
                // Palaces use their own reach tier though they are drawn with the city glyph.
                String reachTier = p.kind() == 1 ? "palace" : tier;
                if (TableLabels.named(reachTier, canvas.bpp(), reachScale)) {
                    labels.add(text, x, y, font.width(text) + 6, 0xFFB9B2A4,
                            TableLabels.rank(reachTier, false) - 3, false, true);
                }
            }
            if (near(mouseX, mouseY, x, y, 6)) {
                hover(card(kind, p.x(), p.z()), x, y);
            }
        }
    }

    /**
     * Whether a realm holding, an overview dot other than an army, or a desk site lies within 64 blocks.
     */
    private boolean held(int x, int z) {
        // 64 blocks on each axis, a square, matching one war cell.
        for (RealmBar.Mark m : realmBar().marks()) {
            if (Math.abs(m.x() - x) <= 64 && Math.abs(m.z() - z) <= 64) {
                return true;
            }
        }
        for (RealmOverview.Dot d : overview().dots()) {
            // Kind 3 dots are armies, which do not hold ground.
            if (d.kind() != 3 && Math.abs(d.x() - x) <= 64 && Math.abs(d.z() - z) <= 64) {
                return true;
            }
        }
        if (desk != null) {
            for (String line : desk.sites()) {
                String[] cell = StrategyView.cells(line);
                if (cell.length < 6) {
                    continue;
                }
                // Columns 4 and 5 of a site row hold its block X and Z; an unparsable entry
                // becomes MIN_VALUE and so never falls within 64 blocks.
                int bx = parse(cell[4]);
                int bz = parse(cell[5]);
                if (Math.abs(bx - x) <= 64 && Math.abs(bz - z) <= 64) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The desk's sites, coloured by owner.
     */
    private void deskSites(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        for (String line : desk.sites()) {
            String[] cell = StrategyView.cells(line);
            if (cell.length < 6) {
                continue;
            }
            int bx = parse(cell[4]);
            int bz = parse(cell[5]);
            // Skips rows whose coordinates failed to parse, rather than drawing them at the far
            // corner of the world.
            if (bx == Integer.MIN_VALUE || bz == Integer.MIN_VALUE) {
                continue;
            }
            int x = sx(bx);
            int y = sy(bz);
            if (!visible(x, y, 10)) {
                continue;
            }
            String owner = ownerId(cell);
            // Sites with no owner in the row are grey; owned ones take the owner's faction colour.
            MapUi.settlement(g, cell[3], x, y, owner.isEmpty() ? 0xFFB9B2A4 : MapUi.faction(owner), false, false);
            labels.mark(x, y, 6);
            if (near(mouseX, mouseY, x, y, 7)) {
                // Column 1 is the title; columns 2 and 3 are joined as the subtitle.
                hover(card(cell[1], bx, bz, cell[2] + " " + cell[3]), x, y);
            }
        }
    }

    /**
     * War map cells: claims tinted by owner, seats marked and named, and a hover card with spy reports.
     */
    private void warCells(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // One war cell is 64 blocks; at 2 blocks per pixel that is 32 pixels.
        double cellPx = 64.0 / canvas.bpp();
        for (WarTableView.Cell cell : WarMapClient.cells) {
            if (cell.label().isEmpty() && cell.owner().isEmpty()) {
                continue;
            }
            WarSurface.Rect claim = cell.claim();
            // Claims are stored in chunks; shifting by 4 multiplies by 16 to get blocks.
            int x0 = sx(claim.minCx() << 4);
            int y0 = sy(claim.minCz() << 4);
            int x1 = sx(claim.maxCx() << 4);
            int y1 = sy(claim.maxCz() << 4);
            // Rejects claims wholly beyond any edge of the map.
            if (x1 < mapX || y1 < mapY || x0 > mapX + mapW || y0 > mapY + mapH) {
                continue;
            }
            int color = cell.contested() ? 0xFFE0302A
                    : cell.owner().isEmpty() ? 0xFFB9B2A4 : MapUi.faction(cell.owner());
            // Below 3 pixels per cell a fill and outline would only turn the map to noise.
            if (cellPx >= 3) { // smaller cells show only the seat dot
                // The owner colour at 0x38 alpha tints the ground without hiding it.
                g.fill(x0, y0, Math.max(x0 + 1, x1), Math.max(y0 + 1, y1), (color & 0xFFFFFF) | 0x38000000);
                g.outline(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0), color);
            }
            int cx = (x0 + x1) / 2;
            int cy = (y0 + y1) / 2;
            // Cities and palaces are drawn as places; other owned cells are seats.
            boolean seat = !cell.owner().isEmpty() && !cell.contested()
                    && !"city".equals(cell.label()) && !"palace".equals(cell.label());
            if (seat) {
                MapUi.disc(g, cx, cy, 4, color);
            }
            if (seat) {
                labels.mark(cx, cy, 4);
            }
            // Seat names appear only once a cell is at least 10 pixels across.
            if (seat && cellPx >= 10) {
                String seatName = PlaceText.cellName(cell.label(), places(), cell.x(), cell.z());
                labels.add(seatName, cx, cy, font.width(seatName) + 6, color,
                        TableLabels.rank("seat", false), false);
            }
            // The hover reach grows with the cell, half its width in pixels, but never below 5.
            if (near(mouseX, mouseY, cx, cy, Math.max(5, (int) (cellPx / 2)))) {
                String name = PlaceText.cellName(cell.label(), places(), cell.x(), cell.z());
                String what = cell.contested() ? "Front"
                        : seat && cell.owner().endsWith(":" + cell.label()) ? words(cell.label()) + " seat"
                        : name;
                if (cell.contested() && !name.isEmpty() && !name.equals("Front")) {
                    what = "Front: " + name;
                }
                java.util.List<String> more = new java.util.ArrayList<>();
                more.add(cell.owner().isEmpty() ? "" : words(cell.owner()));
                more.addAll(List.of(intelLines(cell.x(), cell.z())));
                hover(card(what.isEmpty() ? "Open ground" : what, cell.bx(), cell.bz(),
                        more.toArray(new String[0])), cx, cy);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Your forces
    // ---------------------------------------------------------------------

    /**
     * War tokens: a square in the sect's colour, the march line, troop count when zoomed in,
     * and selection for your own.
     */
    private void tokens(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int cell = 64;
        for (WarToken token : WarMapClient.tokens) {
            // Tokens stand at their cell's centre plus a block offset, so several in one cell do
            // not overlap.
            int x = sx(WarSurface.blockOf(token.cellX()) + cell / 2.0 + token.offX());
            int y = sy(WarSurface.blockOf(token.cellZ()) + cell / 2.0 + token.offZ());
            if (!visible(x, y, 8)) {
                continue;
            }
            int color = MapUi.faction(token.sect());
            if (token.marching()) {
                int tx = sx(WarSurface.blockOf(token.targetX()) + cell / 2.0);
                int ty = sy(WarSurface.blockOf(token.targetZ()) + cell / 2.0);
                MapUi.line(g, x, y, tx, ty, color, 1, 3);
            }
            // Commanders draw as smaller squares (7 pixels) than armies (11).
            int r = token.commander() ? 3 : 5;
            g.fill(x - r - 1, y - r - 1, x + r + 2, y + r + 2, 0xFF101010);
            g.fill(x - r, y - r, x + r + 1, y + r + 1, color);
            String key = selectable(token);
            if (key != null) {
                picks.add(new TableSelection.Pick(key, x, y));
                if (selection.has(key)) {
                    g.outline(x - r - 3, y - r - 3, 2 * r + 7, 2 * r + 7, 0xFFF2DCA0);
                    g.outline(x - r - 4, y - r - 4, 2 * r + 9, 2 * r + 9, 0xFF101010);
                }
                groupTag(g, key, x - r - 1, y - r - 9);
            }
            // Troop counts appear only at 8 blocks per pixel or closer, and never for commanders.
            if (!token.commander() && canvas.bpp() <= 8) {
                g.text(font, Component.literal(Integer.toString(token.troops())), x + r + 3, y - 4, 0xFFEFE8DA);
            }
            if (near(mouseX, mouseY, x, y, r + 2)) {
                List<String> lines = new ArrayList<>(List.of(words(token.sect()) + (token.commander() ? " commander" : " army"),
                        token.troops() + " troops" + (token.order().isEmpty() ? "" : ", " + token.order())));
                String by = orderedBy(token);
                if (by != null) {
                    lines.add(by);
                }
                hover(lines, x, y);
            }
        }
    }

    /**
     * Who ordered the army under a token, from the war intel, or null.
     */
    private static String orderedBy(WarToken token) {
        WarIntelSync intel = WarIntelClient.intel();
        if (intel != null && !token.commander()) {
            for (WarIntelSync.UnitLine u : intel.units()) {
                // The unit line is matched by sect and cell, so the first matching army in a
                // shared cell gives the answer.
                if (u.known() && !u.commander() && u.sect().equals(token.sect())
                        && u.x() == token.cellX() && u.z() == token.cellZ()) {
                    WarIntelSync.OrderLine o = intel.orderOf(u.index());
                    if (o != null) {
                        return WarFormat.orderedBy(o, intel.minute());
                    }
                }
            }
        }
        return null;
    }

    /**
     * The player marker, pointing from the edge when off the map, with a hover card.
     */
    private void self(GuiGraphicsExtractor g) {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        int x = sx(minecraft.player.getX());
        int y = sy(minecraft.player.getZ());
        double dx = minecraft.player.getX() - canvas.worldX(mapX + mapW / 2.0);
        double dz = minecraft.player.getZ() - canvas.worldZ(mapY + mapH / 2.0);
        String edge = PlaceText.distance(Math.hypot(dx, dz)) + " " + PlaceText.direction(dx, dz) + " of the map centre";
        MapUi.you(g, font, x, y, minecraft.player.getYRot(), mapX, mapY, mapX + mapW, mapY + mapH, edge);
        // Yields to any card already set by an earlier pass.
        if (near(lastMouseX, lastMouseY, x, y, 8) && hoverCard.isEmpty()) {
            hover(List.of("You are here", PlaceText.coords(minecraft.player.getBlockX(), minecraft.player.getBlockZ()),
                    nameNear(minecraft.player.getBlockX(), minecraft.player.getBlockZ())), x, y);
        }
    }

    /**
     * Sect mates, pinned to the map's edge when off it.
     */
    private void mates(GuiGraphicsExtractor g) {
        if (war == null) {
            return;
        }
        for (SectMates.Mate m : war.mates()) {
            int[] at = MapUi.mate(g, sx(m.x() + 0.5), sy(m.z() + 0.5), MapUi.faction(m.sect()),
                    mapX, mapY, mapX + mapW, mapY + mapH);
            if (near(lastMouseX, lastMouseY, at[0], at[1], 7) && hoverCard.isEmpty()) {
                hover(List.of(m.name(), WarFormat.sect(m.sect()) + (at[2] == 1 ? "" : " (off the map)"),
                        PlaceText.coords(m.x(), m.z()), PlaceText.fromYou(m.x(), m.z(), youX(), youZ())), at[0], at[1]);
            }
        }
    }

    /**
     * Known battles from the war intel, pulsing while live, with a hover card.
     */
    private void battles(GuiGraphicsExtractor g) {
        WarIntelSync intel = WarIntelClient.intel();
        if (intel == null || minecraft == null || minecraft.level == null) {
            return;
        }
        // A sine of game time over 4 ticks, mapped into 0 to 1, so live battles pulse about every
        // 25 ticks.
        float pulse = (float) (0.5 + 0.5 * Math.sin(minecraft.level.getGameTime() / 4.0));
        double cell = 64.0;
        for (WarIntelSync.BattleLine b : intel.battles()) {
            // Battle positions are in cells; half a cell plus times 64 gives the block centre.
            int[] at = MapUi.battle(g, sx((b.x() + 0.5) * cell), sy((b.z() + 0.5) * cell), b.live(), pulse,
                    mapX, mapY, mapX + mapW, mapY + mapH);
            if (near(lastMouseX, lastMouseY, at[0], at[1], 9) && hoverCard.isEmpty()) {
                List<String> lines = new ArrayList<>();
                lines.add(Component.translatable(b.live() ? "murimcraft.realm.table.battle.live"
                        : "murimcraft.realm.table.battle.numbers").getString());
                lines.add(WarFormat.sect(b.sect()) + " vs " + WarFormat.sect(b.foe()));
                // A negative troop count marks an unknown figure and is left off the card.
                if (b.troops() >= 0) {
                    lines.add(Component.translatable("murimcraft.realm.table.battle.ours", b.troops()).getString());
                }
                if (b.foeTroops() >= 0) {
                    lines.add(Component.translatable("murimcraft.realm.table.battle.theirs", b.foeTroops()).getString());
                }
                if (b.minutes() > 0) {
                    lines.add(Component.translatable("murimcraft.realm.table.battle.minutes", b.minutes()).getString());
                }
                lines.add(PlaceText.coords((int) ((b.x() + 0.5) * cell), (int) ((b.z() + 0.5) * cell)));
                lines.add(PlaceText.fromYou((int) ((b.x() + 0.5) * cell), (int) ((b.z() + 0.5) * cell), youX(), youZ()));
                hover(lines, at[0], at[1]);
            }
        }
    }

    /**
     * Enemy sightings, fading with age, with their source in the hover card.
     */
    private void enemies(GuiGraphicsExtractor g) {
        if (war == null) {
            return;
        }
        for (EnemySightings.Seen e : war.seen()) {
            // Ages beyond 1200 seconds give a fade above 1; the drawing call receives that value
            // as is.
            float fade = e.agoSeconds() / 1200.0f; // 0 when fresh, 1 after twenty minutes
            int[] at = MapUi.enemy(g, sx(e.x() + 0.5), sy(e.z() + 0.5), MapUi.faction(e.sect()), fade,
                    mapX, mapY, mapX + mapW, mapY + mapH);
            if (near(lastMouseX, lastMouseY, at[0], at[1], 8) && hoverCard.isEmpty()) {
                String sect = e.sect().isEmpty() ? "No sect" : WarFormat.sect(e.sect());
                hover(List.of(e.name() + " (enemy)",
                        sect + (at[2] == 1 ? "" : " (off the map)"),
                        "Seen " + ago(e.agoSeconds()) + " ago, last known spot",
                        "Source: " + switch (e.source()) {
                            case 0 -> "spy report";
                            case 1 -> "battle report";
                            default -> "spy network";
                        },
                        PlaceText.coords(e.x(), e.z()),
                        PlaceText.fromYou(e.x(), e.z(), youX(), youZ())), at[0], at[1]);
            }
        }
    }

    private static String ago(int seconds) {
        // Under 90 seconds shows seconds; above, minutes rounded to nearest: 150 s reads "3 min".
        return seconds < 90 ? seconds + " s" : (seconds + 30) / 60 + " min";
    }

    /**
     * The cursor as seen by this frame's render, for the hover tests of markers drawn without it.
     */
    private int lastMouseX = -1000;
    private int lastMouseY = -1000;
    /** The cursor before the absence scroll masks it. */
    private int lastMouseXRaw = -1000;
    private int lastMouseYRaw = -1000;

    private int youX() {
        // Falls back to the war view's viewer position when there is no player, and to 0, 0
        // without either.
        return minecraft != null && minecraft.player != null
                ? minecraft.player.getBlockX()
                : war != null && war.hasViewer() ? war.viewerX() : 0;
    }

    private int youZ() {
        return minecraft != null && minecraft.player != null
                ? minecraft.player.getBlockZ()
                : war != null && war.hasViewer() ? war.viewerZ() : 0;
    }

    /**
     * The war view's named places, or none.
     */
    private List<PlaceText.Place> places() {
        return war == null ? List.of() : war.places();
    }

    /**
     * The nearest known place within 400 blocks, as "near X, direction", or empty.
     */
    private String nameNear(int bx, int bz) {
        PlaceText.Place p = PlaceText.nearest(places(), bx, bz, 400);
        // Strips " of you" so the direction reads from the given spot, e.g. "near X, 120 blocks
        // north".
        return p == null ? "" : "near " + p.name() + ", "
                + PlaceText.fromYou(p.x(), p.z(), bx, bz).replace(" of you", "");
    }

    /**
     * A hover card: the title, the non-empty extra lines, the coordinates and the offset from you.
     */
    private List<String> card(String title, int bx, int bz, String... more) {
        List<String> out = new ArrayList<>();
        out.add(title);
        for (String m : more) {
            // Empty extras are dropped, so callers may pass "" for a line they lack.
            if (!m.isEmpty()) {
                out.add(m);
            }
        }
        out.add(PlaceText.coords(bx, bz));
        out.add(PlaceText.fromYou(bx, bz, youX(), youZ()));
        return out;
    }

    // ---------------------------------------------------------------------
    // Bar and buttons
    // ---------------------------------------------------------------------

    private void bar(GuiGraphicsExtractor g, GuiStyle.Palette palette, int mouseX, int mouseY) {
        g.fill(0, 0, width, BAR_H, 0xE0120E15);
        g.text(font, title, GUTTER, 6, palette.pale());
        // Map centre in block coordinates, beside the title.
        double cx = canvas.worldX(mapX + mapW / 2.0);
        double cz = canvas.worldZ(mapY + mapH / 2.0);
        // Root locale keeps the digits plain whatever the system language.
        String where = String.format(Locale.ROOT, "%d, %d", Math.round(cx), Math.round(cz));
        int x = GUTTER + font.width(title) + 10;
        g.text(font, Component.literal(where), x, 6, 0xFFA69D8F);

        // Buttons, built from the right edge leftwards.
        int right = width - GUTTER;
        right = button(g, palette, right, "Close", mouseX, mouseY, this::onClose);
        right = button(g, palette, right, "Home", mouseX, mouseY, this::home);
        if (desk != null) {
            right = button(g, palette, right, "Desk", mouseX, mouseY, this::openDesk);
        }
        if (war != null) {
            right = button(g, palette, right, "War orders", mouseX, mouseY, this::openWar);
        }
        if (war != null) {
            right = button(g, palette, right,
                    Component.translatable("murimcraft.war.command.open").getString(), mouseX, mouseY,
                    this::openCommander);
        }
        if (war != null) {
            right = button(g, palette, right,
                    Component.translatable("murimcraft.realm.table.release_generals").getString(),
                    mouseX, mouseY,
                    () -> ClientPacketDistributor.sendToServer(new WarTableOrder("order",
                            "", "", "army", "general", "", "", false, 0, 0)));
        }
        if (war != null) {
            right = button(g, palette, right, "Decree", mouseX, mouseY,
                    () -> ClientPacketDistributor.sendToServer(new WarTableOrder("decree",
                            "", "", "", "", "", "", true, 0, 0)));
        }
        // The purse: shift deposits, otherwise withdraws.
        if (war != null) {
            right = button(g, palette, right, Component.translatable("murimcraft.realm.table.purse").getString(),
                    mouseX, mouseY, () -> ClientPacketDistributor.sendToServer(new WarTableOrder("taels",
                            "", "", minecraft != null && minecraft.hasShiftDown() ? "deposit" : "withdraw",
                            "", "", "", true, 0, 0)));
        }
        if (war != null && !war.offers().isEmpty()) {
            // Only the first peace offer gets a button.
            WarTableView.OfferLine offer = war.offers().getFirst();
            right = button(g, palette, right, Component.translatable("murimcraft.realm.table.accept_peace",
                    offer.kind().equals("site") ? "site " + offer.siteValue() : "white").getString(), mouseX, mouseY,
                    () -> ClientPacketDistributor.sendToServer(new WarTableOrder("accept", "", "", "", "",
                            offer.warId(), offer.kind(), true, 0, 0)));
        }
        // Actions for the holding under the map centre; founding an outpost elsewhere.
        WarTableView.Cell centre = war == null ? null : holdingAtCentre();
        holdingRow = null;
        if (centre != null) {
            int cellX = centre.x();
            int cellZ = centre.z();
            // Copied now so the spy button sends the mission shown on its label, even if the
            // mission is cycled before the click.
            String mission = spyMission;
            List<String> names = List.of(Component.translatable("murimcraft.realm.table.release").getString(),
                    Component.translatable("murimcraft.realm.table.claim").getString() + " " + words(centre.label()),
                    Component.translatable("murimcraft.realm.table.post_quest").getString(),
                    "\u00bb", Component.translatable("murimcraft.realm.table.spy", Component.translatable("murimcraft.realm.spy.mission." + mission)).getString());
            List<Runnable> runs = List.of(
                    () -> ClientPacketDistributor.sendToServer(new WarTableOrder("release", "", "",
                            "", "", "", "", true, cellX, cellZ)),
                    () -> ClientPacketDistributor.sendToServer(new WarTableOrder("claim", "", "", "",
                            "", "", "", true, cellX, cellZ)),
                    () -> ClientPacketDistributor.sendToServer(new WarTableOrder("quest", "", "", "", "", "", "", true, cellX, cellZ)),
                    this::nextSpyMission,
                    () -> ClientPacketDistributor.sendToServer(new WarTableOrder("realmspy", "", "", "", "",
                            "", mission, true, cellX, cellZ)));
            int need = 0;
            int widest = 0;
            for (String n : names) {
                // Each button takes its text plus 12 padding plus 4 gap; the widest is kept for
                // the column layout.
                need += font.width(n) + 16;
                widest = Math.max(widest, font.width(n) + 12);
            }
            // The row stays in the bar only if it would not run into the title and centre
            // coordinates.
            if (right - need >= GUTTER + font.width(title) + 10) {
                for (int i = 0; i < names.size(); i++) {
                    right = button(g, palette, right, names.get(i), mouseX, mouseY, runs.get(i));
                }
            } else {
                holdingRow = dropHoldingRow(g, palette, names, runs, need, widest, mouseX, mouseY);
            }
        } else if (war != null) {
            int cellX = WarSurface.cellOf((int) Math.floor(canvas.worldX(mapX + mapW / 2.0)));
            int cellZ = WarSurface.cellOf((int) Math.floor(canvas.worldZ(mapY + mapH / 2.0)));
            right = button(g, palette, right, Component.translatable("murimcraft.realm.table.found_outpost").getString(), mouseX, mouseY,
                    () -> ClientPacketDistributor.sendToServer(new WarTableOrder("outpost", "", "", "", "",
                            "", "", true, cellX, cellZ)));
        }
        // When the buttons reach the centre coordinates, cover them.
        if (right < x + font.width(where) + 8) {
            g.fill(x, 2, right - 2, BAR_H - 2, 0xE0120E15);
        }
    }

    /** The holding actions' bounds when drawn on the map instead of the bar, else null. */
    private int[] holdingRow;
    /** The order row / march slip bounds, set every frame. */
    private int[] footBlock;

    /**
     * Draws the holding actions on the map when the bar has no room: a row beside the minimap,
     * or a column below it.
     */
    private int[] dropHoldingRow(GuiGraphicsExtractor g, GuiStyle.Palette palette, List<String> names,
            List<Runnable> runs, int need, int widest, int mouseX, int mouseY) {
        // Starts right of the minimap: 4 margin, 116 width, 8 gap.
        int rowLeft = mapX + 4 + 116 + 8;
        // The row must stop short of the absence scroll when it is open, else short of the
        // compass.
        int limit = RealmViewClient.absence != null
                ? AbsenceScroll.left(mapX, mapW) - GUTTER
                : mapX + mapW - 34;
        // Less 4 because the last button needs no trailing gap.
        if (rowLeft + need - 4 <= limit) {
            int rowY = mapY + 4;
            int rowRight = rowLeft + need - 4;
            int r = rowRight;
            for (int i = 0; i < names.size(); i++) { // right to left, like the bar's own row
                r = button(g, palette, r, rowY, names.get(i), mouseX, mouseY, runs.get(i));
            }
            // The bounds returned are kept out of labels and edge arrows.
            return new int[]{rowLeft, rowY - 2, rowRight, rowY + 16};
        }
        int colX = mapX + 4;
        int colY = mapY + 4 + (minimap.shown() ? 90 : 0); // below the minimap when it is shown
        for (int i = 0; i < names.size(); i++) {
            int y = colY + i * 17;
            // Buttons are placed by their right edge, so the x passed is left edge plus width.
            button(g, palette, colX + font.width(names.get(i)) + 12 + 4, y, names.get(i), mouseX, mouseY, runs.get(i));
        }
        return new int[]{colX - 2, colY - 2, colX + widest + 2, colY + names.size() * 17};
    }

    /** The spy missions the holding row cycles through. */
    private static final String[] SPY_MISSIONS = {"scout", "purse", "sabotage"};
    private String spyMission = SPY_MISSIONS[0];
    private static final int HINT_GAP = 7;

    private void nextSpyMission() {
        int k = java.util.Arrays.asList(SPY_MISSIONS).indexOf(spyMission);
        // An unknown mission gives index -1, which wraps to the first mission.
        spyMission = SPY_MISSIONS[(k + 1) % SPY_MISSIONS.length];
    }

    /**
     * Spy report lines for a cell.
     */
    private static String[] intelLines(int cx, int cz) {
        RealmViewSync sync = WarMapClient.realm();
        if (sync == null) {
            return new String[0];
        }
        java.util.List<String> out = new java.util.ArrayList<>();
        for (RealmViewSync.IntelLine r : sync.intel()) {
            // Intel positions are blocks; they are matched to cells through cellOf.
            if (WarSurface.cellOf(r.x()) == cx
                    && WarSurface.cellOf(r.z()) == cz) {
                out.add("Spy report (" + r.mission() + ", day " + r.day() + "):");
                out.addAll(r.lines());
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * The owned, uncontested, labelled cell under the map centre, or null.
     */
    private WarTableView.Cell holdingAtCentre() {
        // Floor before cellOf so negative coordinates fall in the right cell.
        int cx = WarSurface.cellOf((int) Math.floor(canvas.worldX(mapX + mapW / 2.0)));
        int cz = WarSurface.cellOf((int) Math.floor(canvas.worldZ(mapY + mapH / 2.0)));
        for (WarTableView.Cell c : WarMapClient.cells) {
            if (c.x() == cx && c.z() == cz && !c.owner().isEmpty() && !c.contested()
                    && !c.label().isEmpty()) {
                return c;
            }
        }
        return null;
    }

    private int button(GuiGraphicsExtractor g, GuiStyle.Palette palette, int right, String label,
                       int mouseX, int mouseY, Runnable run) {
        return button(g, palette, right, 3, label, mouseX, mouseY, run);
    }

    private int button(GuiGraphicsExtractor g, GuiStyle.Palette palette, int right, int y, String label,
                       int mouseX, int mouseY, Runnable run) {
        int w = font.width(label) + 12;
        int x = right - w;
        // Buttons are 14 pixels tall and 12 wider than their text.
        boolean hot = GuiStyle.inside(mouseX, mouseY, x, y, w, 14);
        g.fill(x, y, x + w, y + 14, hot ? palette.light() : palette.mid());
        g.outline(x, y, w, 14, 0xFF050407);
        g.centeredText(font, Component.literal(label), x + w / 2, y + 3, 0xFFEFE8DA);
        buttons.add(new Button(x, y, w, 14, label, run));
        // Returns the left edge less a 4 pixel gap, the right edge for the next button.
        return x - 4;
    }

    /** A key and what it does, for the hint line. */
    record KeyHint(String key, String what) {}

    /**
     * The key hints for the current state: the absence scroll, then a selection, then a picked
     * army, then the general keys.
     */
    static List<KeyHint> keyHints(boolean away, boolean picked, boolean destSet,
                                  boolean ready, boolean war, boolean desk, boolean armies,
                                  boolean pins, boolean selected, boolean box, String seatKey, String alertKey) {
        List<KeyHint> out = new ArrayList<>();
        if (away) {
            out.add(new KeyHint("Enter", "noted"));
            out.add(new KeyHint("Click", "a » line: go there"));
            out.add(new KeyHint("Esc", "roll up"));
            return out;
        }
        // A selection hides the march hints until a picked army has a destination.
        if (selected && (!picked || !destSet)) {
            out.add(new KeyHint("R-click", "move / attack / defend"));
            out.add(new KeyHint("Shift+R", "queue"));
            if (picked) {
                out.add(new KeyHint("Click", "a holding: plan the route"));
            }
            out.add(new KeyHint("Ctrl+1-9", "keep group"));
            out.add(new KeyHint("Esc", "deselect"));
            out.add(new KeyHint("R-drag", "pan"));
            return out;
        }
        if (picked) {
            if (ready) {
                out.add(new KeyHint("Enter", "march"));
            }
            out.add(new KeyHint("Click", destSet ? "another holding: new route" : "a holding: plan the route"));
            out.add(new KeyHint("Esc", "cancel (or right-click)"));
            out.add(new KeyHint("Click", "another army: switch"));
            out.add(new KeyHint("Drag", "pan"));
            return out;
        }
        if (armies) {
            out.add(new KeyHint("Click", "your army: select"));
        }
        if (box) {
            out.add(new KeyHint("Drag", "box-select"));
            out.add(new KeyHint("R-drag", "pan"));
        } else {
            out.add(new KeyHint("Drag", "pan"));
        }
        out.add(new KeyHint("Wheel", "zoom"));
        out.add(new KeyHint("M", "map mode"));
        if (pins) {
            out.add(new KeyHint("Click", "a seal: go there"));
        }
        out.add(new KeyHint("H", "home"));
        if (war) {
            out.add(new KeyHint("W", "war orders"));
        }
        if (desk) {
            out.add(new KeyHint("D", "desk"));
        }
        // Group, seat and alert keys are shown only when box selection is possible.
        if (box) {
            out.add(new KeyHint("1-9", "groups"));
            out.add(new KeyHint(seatKey, "seat"));
            out.add(new KeyHint(alertKey, "next alert"));
        }
        out.add(new KeyHint("+ -", "zoom"));
        out.add(new KeyHint("Esc", "close"));
        return out;
    }

    /** The hint line under the map: key hints from the left, the cursor's place on the right. */
    private void hints(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int y = height - HINT_H;
        int strip = width - GUTTER * 2;
        RealmBar bar = realmBar();
        boolean picked = armyPick != null;
        List<KeyHint> keys = keyHints(RealmViewClient.absence != null, picked,
                picked && destSet,
                picked && ghostReady(),
                war != null, desk != null,
                bar.present() && !bar.armies().isEmpty(),
                bar.present() && !alerts().isEmpty(),
                !selection.isEmpty(),
                boxable(),
                TableKeys.SEAT.getTranslatedKeyMessage().getString(),
                TableKeys.ALERT.getTranslatedKeyMessage().getString());
        int keysW = 0;
        for (KeyHint k : keys) {
            keysW += hintWidth(k) + HINT_GAP;
        }

        String where = "";
        if (canvas.inside(mouseX, mouseY)) {
            int bx = (int) Math.floor(canvas.worldX(mouseX));
            int bz = (int) Math.floor(canvas.worldZ(mouseY));
            int cellX = WarSurface.cellOf(bx);
            int cellZ = WarSurface.cellOf(bz);
            WarTableView.Cell c = war == null ? null : WarMapClient.cellAt(cellX, cellZ);
            String name = PlaceText.cellName(c == null ? "" : c.label(), places(), cellX, cellZ);
            // The place line gets at least a quarter of the strip, even if that pushes key hints
            // out.
            int room = Math.max(strip / 4, strip - keysW - 12);
            where = whereLine(name, PlaceText.coords(bx, bz),
                    PlaceText.fromYou(bx, bz, youX(), youZ()), room);
        }
        // Coordinates first, to hold their place; keys fill what remains.
        int right = width - GUTTER - font.width(where);
        if (!where.isEmpty()) {
            g.text(font, Component.literal(where), right, y + 1, 0xFFA69D8F, false);
        }
        int x = GUTTER;
        int limit = where.isEmpty() ? width - GUTTER : right - 12;
        for (KeyHint k : keys) {
            int kw = font.width(k.key()) + 6;
            int w = hintWidth(k);
            // Hints that do not fit are dropped from the end; no partial hint is drawn.
            if (x + w > limit) {
                break;
            }
            // The key on a small plate, its meaning beside it.
            g.fill(x, y - 1, x + kw, y + 10, 0xFF1A151D);
            g.outline(x, y - 1, kw, 11, 0xFF6E5A34);
            g.text(font, Component.literal(k.key()), x + 3, y + 1, 0xFFF2DCA0, false);
            g.text(font, Component.literal(k.what()), x + kw + 3, y + 1, 0xFFA69D8F, false);
            x += w + HINT_GAP;
        }
    }

    private int hintWidth(KeyHint k) {
        return font.width(k.key()) + 6 + 3 + font.width(k.what());
    }

    /**
     * The fullest of {@code name · coords · from you}, {@code name · coords} and {@code coords} that
     * fits the room, else the coordinates cut to fit.
     */
    private String whereLine(String name, String coords, String fromYou, int room) {
        String named = name.isEmpty() ? coords : name + " \u00b7 " + coords;
        for (String t : new String[]{named + " \u00b7 " + fromYou, named, coords}) {
            if (font.width(t) <= room) {
                return t;
            }
        }
        // When even the bare coordinates do not fit, they are cut to the room.
        return font.plainSubstrByWidth(coords, room);
    }

    // ---------------------------------------------------------------------
    // Stats line
    // ---------------------------------------------------------------------

    /**
     * The realm bar from the last realm sync, or {@link RealmBar#NONE}.
     */
    private static RealmBar realmBar() {
        RealmViewSync sync = WarMapClient.realm();
        // Missing sync or bar yields NONE, so callers test present() rather than null.
        return sync != null && sync.bar() != null ? sync.bar() : RealmBar.NONE;
    }

    /**
     * The map mode, shared across openings.
     */
    public static RealmMapMode mode() {
        return mode;
    }

    public static void mode(RealmMapMode next) {
        // Null falls back to owner mode, so the static mode is never null.
        mode = next == null ? RealmMapMode.OWNER : next;
    }

    /**
     * Capture-only: sets the map mode and capture flags from a capture id, opens the command
     * wheel or the commander screen when asked, and zooms the open table.
     */
    public static void captureFrom(String id) {
        mode(id.contains("+loyalty") ? RealmMapMode.LOYALTY
                : id.contains("+food") ? RealmMapMode.FOOD
                : id.contains("+supply") ? RealmMapMode.SUPPLY : RealmMapMode.OWNER);
        captureGhost = id.contains("+ghost");
        captureRts = id.contains("+rts");
        captureStay = id.contains("+stay");
        // "+hover_<stat>" names the stat whose breakdown is shown.
        int at = id.indexOf("+hover_");
        // Takes the text after "+hover_" up to the next "+": "x+hover_food+wide" gives "food".
        captureHover = at < 0 ? null : id.substring(at + 7).split("\\+", 2)[0];
        if (id.contains("+wheel") && Minecraft.getInstance() != null) {
            Minecraft.getInstance().gui.setScreen(
                    id.contains("+captain")
                            ? CommandWheelScreen.forCaptainCapture()
                            : id.contains("+kind")
                                    ? CommandWheelScreen.forKindCapture()
                                    : CommandWheelScreen.forCapture());
            // The wheel and commander captures replace this screen, so the zoom flags below do not
            // apply.
            return;
        }
        if (id.contains("+cmd") && Minecraft.getInstance() != null) {
            Minecraft.getInstance().gui.setScreen(CommanderScreen.forCapture(last));
            return;
        }
        StrategyTableScreen open = last;
        if (id.contains("+wide") && open != null) {
            double[] v = open.view();
            open.look(v[0], v[1], 8.0);
        }
        if (id.contains("+close") && open != null) {
            double[] v = open.view();
            open.look(v[0], v[1], 1.0);
        }
    }

    private void cycleMode() {
        mode = mode.next();
        UiFx.tab();
    }

    private static long cellKey(int x, int z) {
        // Packs X in the high 32 bits and Z in the low; masking Z keeps a negative value from
        // flooding the high bits.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * The realm holdings, coloured by the map mode, with a hover card; in supply mode also the
     * armies with their supply.
     */
    private void holdings(GuiGraphicsExtractor g, int mouseX, int mouseY, RealmBar bar) {
        Map<Long, WarTableView.Cell> held = new HashMap<>();
        // Index the owned cells once, not per holding.
        for (WarTableView.Cell c : WarMapClient.cells) {
            if (!c.label().isEmpty() && !c.owner().isEmpty()) {
                held.put(cellKey(c.x(), c.z()), c);
            }
        }
        for (RealmBar.Mark m : bar.marks()) {
            WarTableView.Cell square = held.get(cellKey(WarSurface.cellOf(m.x()), WarSurface.cellOf(m.z())));
            // Drawn on the cell's anchor when the cell belongs to the same owner.
            boolean placed = square != null && square.owner().equals(m.faction());
            int x = sx(placed ? square.bx() : m.x());
            int y = sy(placed ? square.bz() : m.z());
            if (!visible(x, y, 10)) {
                continue;
            }
            boolean own = m.faction().equals(bar.faction());
            // Palaces draw as cities.
            String tier = "palace".equals(m.tier()) ? "city" : m.tier();
            int color = switch (mode) {
                case OWNER -> MapUi.faction(m.faction());
                // Other realms' holdings are grey in loyalty and food modes, since their figures
                // are only shown for your own.
                case LOYALTY -> own ? RealmMapMode.loyaltyColor(m.loyalty()) : 0xFFB9B2A4;
                case FOOD -> own
                        ? (m.foodNetMilli() >= 0 ? 0xFF5DBE7A : 0xFFD04040)
                        : 0xFFB9B2A4;
                case SUPPLY -> own ? 0xFF4FA3D9 : 0xFFD04040;
            };
            // In supply mode foreign holdings are drawn with the hostile flag as well as red.
            MapUi.settlement(g, tier, x, y, color, false, !own && mode == RealmMapMode.SUPPLY);
            labels.mark(x, y, "city".equals(tier) ? 6 : "town".equals(tier) ? 5 : 4);
            // The mode's figure beside the marker.
            String tag = switch (mode) {
                case LOYALTY -> own ? Integer.toString(m.loyalty()) : "";
                case FOOD -> own ? BarText.signed(m.foodNetMilli()) : "";
                default -> "";
            };
            if (!tag.isEmpty()) {
                label(g, tag, x, y, color);
            }
            if (near(mouseX, mouseY, x, y, 7)) {
                List<String> lines = new ArrayList<>();
                lines.add(m.name());
                String realmName = WarFormat.sect(m.faction());
                // Sect names already starting with "the " avoid a doubled article.
                lines.add(words(m.tier()) + (realmName.startsWith("the ") ? " of " : " of the ") + realmName);
                if (own) { // the figures are shown only for your own holdings
                    lines.add("Loyalty " + m.loyalty() + ", " + m.population() + " people");
                    lines.add("Food " + BarText.signed(m.foodNetMilli()) + "/day (grown minus eaten)");
                    if (!m.garrison().isEmpty()) {
                        lines.add("Garrison " + m.garrison());
                    }
                }
                lines.add(PlaceText.coords(m.x(), m.z()));
                hover(lines, x, y);
            }
        }
        // The armies' supply squares are drawn only in supply mode; armies() draws them otherwise.
        if (mode != RealmMapMode.SUPPLY) {
            return;
        }
        for (RealmBar.ArmyMark a : bar.armies()) {
            int x = sx(a.x());
            int y = sy(a.z());
            if (!visible(x, y, 8)) {
                continue;
            }
            int c = RealmMapMode.supplyColor(a.supply());
            g.fill(x - 4, y - 4, x + 5, y + 5, 0xFF101010);
            g.fill(x - 3, y - 3, x + 4, y + 4, c);
            label(g, a.supply() + "%", x, y, c);
            if (near(mouseX, mouseY, x, y, 6)) {
                hover(List.of("Army " + a.id(), a.men() + " men", "Supply " + a.supply() + " of 100"), x, y);
            }
        }
    }

    /**
     * One stats segment: the stat key for its breakdown, its glyph, its text and colour.
     */
    private record Stat(String stat, char icon, String text, int color) {
    }

    /**
     * The stats line under the title: the realm's figures, the alert chip and the map mode chip.
     * Segments that do not fit are left out; hovering one shows its breakdown.
     */
    private void stats(GuiGraphicsExtractor g, GuiStyle.Palette palette, int mouseX, int mouseY, RealmBar bar) {
        int y0 = BAR_H;
        g.fill(0, y0, width, y0 + STATS_H, 0xE01A1520);
        g.fill(0, y0 + STATS_H - 1, width, y0 + STATS_H, 0xFF6E5A34);
        int ty = y0 + 3;

        if (!bar.present()) {
            // No sync at all means the table has not been used yet; a sync without a bar means no
            // realm.
            String why = WarMapClient.realm() == null
                    ? "Realm numbers arrive when the table is in use."
                    : "You serve no realm: no treasury to show.";
            g.text(font, Component.literal(why), GUTTER, ty, 0xFFA69D8F, false);
            return;
        }

        List<Stat> stats = new ArrayList<>();
        stats.add(new Stat("taels", 't',
                BarText.amount(bar.taelsMilli()) + " " + BarText.signed(bar.taelsNetMilli()),
                netColor(bar.taelsNetMilli())));
        stats.add(new Stat("food", 'f',
                BarText.amount(bar.foodMilli()) + " " + BarText.signed(bar.foodNetMilli()),
                netColor(bar.foodNetMilli())));
        stats.add(new Stat("men", 'm', Integer.toString(bar.men()), 0xFFEFE8DA));
        stats.add(new Stat("iron", 'i',
                bar.iron() + (bar.ironNet() == 0 ? "" : " " + BarText.signedInt(bar.ironNet())),
                bar.ironNet() < 0 ? 0xFFD04040
                        : bar.ironNet() > 0 ? 0xFF5DBE7A : 0xFFEFE8DA));
        // Gear shows only once there are men or a forge; it turns red when armed men outnumber the
        // forge's output, with a floor of 1.
        if (bar.men() > 0 || bar.forgeLevel() > 0) {
            stats.add(new Stat("gear", 'g', bar.gear() + "/" + bar.forgeLevel(),
                    bar.men() > 0 && bar.gear() < Math.max(1, bar.forgeLevel())
                            ? 0xFFD04040 : 0xFFEFE8DA));
        }
        stats.add(new Stat("loyalty", 'l',
                bar.loyalty() + (bar.loyaltyNext() == bar.loyalty() ? "" : " > " + bar.loyaltyNext()),
                RealmMapMode.loyaltyColor(bar.loyalty())));
        if (!bar.decree().isEmpty()) {
            stats.add(new Stat("decree", 'd', bar.decree(), 0xFFF2DCA0));
        }
        stats.add(new Stat("war", 'w', bar.war(), bar.war().startsWith("At war")
                ? 0xFFE0302A : 0xFFEFE8DA));
        stats.add(new Stat("day", 's',
                "Day " + bar.day() + ", dawn in " + BarText.clock(bar.ticksToDawn()), 0xFFA69D8F));

        int x = GUTTER;
        // A capture may force one stat's card as if hovered.
        String forced = captureHover;
        String chip = "Map: " + mode.label + " (M)";
        int chipW = font.width(chip) + 10;
        // The mode chip's width and both gutters are reserved first; the alert chip and stats fill
        // the rest.
        int limit = width - GUTTER - chipW - GUTTER;
        // The alert chip sits left of the mode chip; clicking it steps through the alerts.
        List<RealmAlerts.Alert> alerts = alerts();
        if (!alerts.isEmpty()) {
            String need = Component.translatable("murimcraft.realm.alerts.chip", alerts.size()).getString();
            int aw = font.width(need) + 22;
            int ax = limit - aw;
            boolean on = GuiStyle.inside(mouseX, mouseY, ax, y0 + 1, aw, STATS_H - 2);
            g.fill(ax, y0 + 1, ax + aw, y0 + STATS_H - 2, on ? 0xFF5A2420 : 0xFF3A1A18);
            g.outline(ax, y0 + 1, aw, STATS_H - 3, 0xFF8A3A30);
            seal(g, ax + 7, y0 + 6, kindColor(alerts.getFirst().kind()), alerts.getFirst().kind());
            g.text(font, Component.literal(need), ax + 15, ty, 0xFFF2D0C0, false);
            buttons.add(new Button(ax, y0 + 1, aw, STATS_H - 3, need, this::nextAlert));
            if (on) {
                List<String> card = new ArrayList<>();
                card.add(Component.translatable("murimcraft.realm.alerts.title").getString());
                // The card lists eight alerts and counts the rest.
                for (int i = 0; i < Math.min(8, alerts.size()); i++) {
                    card.add(alertTitle(alerts.get(i).kind()) + ": " + alerts.get(i).text());
                }
                if (alerts.size() > 8) {
                    card.add("and " + (alerts.size() - 8) + " more");
                }
                card.add(Component.translatable("murimcraft.realm.alerts.step").getString());
                hover(card, ax, y0 + STATS_H - 8);
            }
            // Stats must end 8 pixels before the alert chip.
            limit = ax - 8;
        }
        for (Stat st : stats) {
            int w = 12 + font.width(st.text());
            // Stats that overflow are dropped from the end of the list, so order above is priority
            // order.
            if (x + w > limit) {
                break;
            }
            icon(g, st.icon(), x, ty);
            g.text(font, Component.literal(st.text()), x + 11, ty, st.color(), false);
            boolean on = GuiStyle.inside(mouseX, mouseY, x - 2, y0, w + 4, STATS_H) || st.stat().equals(forced);
            if (on) {
                g.fill(x - 2, y0 + STATS_H - 2, x + w + 2, y0 + STATS_H - 1, palette.pale());
                hover(breakdown(st.stat(), bar), x, y0 + STATS_H - 8);
            }
            x += w + GUTTER * 2;
        }

        // The map mode chip at the right end.
        int cx = width - GUTTER - chipW;
        boolean on = GuiStyle.inside(mouseX, mouseY, cx, y0 + 1, chipW, STATS_H - 2);
        g.fill(cx, y0 + 1, cx + chipW, y0 + STATS_H - 2, on ? palette.light() : palette.mid());
        g.text(font, Component.literal(chip), cx + 5, ty, 0xFFEFE8DA, false);
        buttons.add(new Button(cx, y0 + 1, chipW, STATS_H - 3, chip, this::cycleMode));
    }

    /**
     * Red for a loss, green for a gain, plain near zero.
     */
    private static int netColor(long milli) {
        // Within 49 milli-units of zero, under 0.05 a day, counts as flat.
        return milli < -49 ? 0xFFD04040
                : milli > 49 ? 0xFF5DBE7A
                : 0xFFEFE8DA;
    }

    /**
     * The breakdown card behind one stats segment.
     */
    private static List<String> breakdown(String stat, RealmBar bar) {
        List<RealmOutlook.Line> lines = bar.of(stat);
        return switch (stat) {
            case "taels" -> BarText.card("Treasury: " + BarText.amount(bar.taelsMilli()) + " taels",
                    "Tomorrow " + BarText.signed(bar.taelsNetMilli()) + ":", lines);
            case "food" -> {
                String days = BarText.foodDays(bar.foodMilli(), bar.foodNetMilli());
                yield BarText.card("Granary: " + BarText.amount(bar.foodMilli()) + " rations",
                        "Tomorrow " + BarText.signed(bar.foodNetMilli())
                                + (days.isEmpty() ? ":" : ". " + days + ":"), lines);
            }
            case "men" -> BarText.card("Men under arms: " + bar.men(), "", lines);
            case "iron" -> BarText.card(Component.translatable("murimcraft.realm.table.iron", bar.iron()).getString(),
                    Component.translatable("murimcraft.realm.table.iron_tomorrow", BarText.signedInt(bar.ironNet())).getString(),
                    lines);
            case "gear" -> BarText.card(Component.translatable("murimcraft.realm.table.gear",
                    bar.gear(), bar.forgeLevel()).getString(), "", lines);
            case "loyalty" -> BarText.card("Mean loyalty: " + bar.loyalty() + " over "
                            + bar.holdings() + " holdings",
                    "Tomorrow " + bar.loyaltyNext() + " ("
                            + BarText.signedInt(bar.loyaltyNext() - bar.loyalty()) + "):", lines);
            case "decree" -> BarText.card("Decree in force", "", lines);
            case "war" -> BarText.card(bar.war(), "", lines);
            default -> BarText.card("Day " + bar.day() + ", dawn in "
                    + BarText.clock(bar.ticksToDawn()), "", lines);
        };
    }

    /**
     * The stat glyphs, drawn from fills and discs.
     */
    static void icon(GuiGraphicsExtractor g, char which, int x, int y) {
        switch (which) {
            case 'd' -> {
                // Decree: a scroll with rolled ends.
                g.fill(x, y + 1, x + 9, y + 7, 0xFFE8D9A8);
                g.fill(x, y + 1, x + 1, y + 7, 0xFF8A5A2A);
                g.fill(x + 8, y + 1, x + 9, y + 7, 0xFF8A5A2A);
                g.fill(x + 2, y + 3, x + 7, y + 4, 0xFF6A4020);
            }
            case 'f' -> {
                // Food: a filled bowl.
                g.fill(x + 1, y + 1, x + 8, y + 4, 0xFFEFE8DA);
                g.fill(x, y + 4, x + 9, y + 6, 0xFF8A5A2A);
                g.fill(x + 2, y + 6, x + 7, y + 8, 0xFF6A4020);
            }
            case 'g' -> {
                // Gear: a ringed disc with a square hub.
                MapUi.disc(g, x + 4, y + 4, 4, 0xFF6E6A66);
                MapUi.disc(g, x + 4, y + 4, 3, 0xFF9A6A3A);
                g.fill(x + 3, y + 3, x + 6, y + 6, 0xFFB9B2A4);
            }
            case 'i' -> {
                // Iron bar: grey block with a lit top face.
                g.fill(x + 1, y + 3, x + 8, y + 7, 0xFF6E6A66);
                g.fill(x + 2, y + 2, x + 7, y + 3, 0xFFB9B2A4);
                g.fill(x + 2, y + 3, x + 7, y + 4, 0xFF9A948A);
            }
            case 'l' -> {
                // Two-lobed heart.
                g.fill(x + 1, y + 1, x + 4, y + 4, 0xFFD05A6A);
                g.fill(x + 5, y + 1, x + 8, y + 4, 0xFFD05A6A);
                g.fill(x, y + 2, x + 9, y + 4, 0xFFD05A6A);
                g.fill(x + 1, y + 4, x + 8, y + 5, 0xFFD05A6A);
                g.fill(x + 2, y + 5, x + 7, y + 6, 0xFFD05A6A);
                g.fill(x + 3, y + 6, x + 6, y + 7, 0xFFD05A6A);
                g.fill(x + 4, y + 7, x + 5, y + 8, 0xFFD05A6A);
            }
            case 'm' -> {
                // Standing figure with a spear.
                MapUi.disc(g, x + 3, y + 1, 1, 0xFFB9B2A4);
                g.fill(x + 2, y + 3, x + 5, y + 8, 0xFFB9B2A4);
                g.fill(x + 7, y, x + 8, y + 8, 0xFF8A8478);
                g.fill(x + 6, y, x + 9, y + 1, 0xFFEFE8DA);
            }
            case 't' -> {
                // Coin with a square-holed centre: taels.
                MapUi.disc(g, x + 4, y + 4, 4, 0xFF8A6A20);
                MapUi.disc(g, x + 4, y + 4, 3, 0xFFE0B040);
                g.fill(x + 3, y + 3, x + 6, y + 6, 0xFF5A4010);
            }
            case 'w' -> {
                // Two crossed strokes: war.
                for (int i = 0; i < 8; i++) {
                    g.fill(x + i, y + i, x + i + 1, y + i + 1, 0xFFDAD4C8);
                    g.fill(x + 8 - i, y + i, x + 9 - i, y + i + 1, 0xFFDAD4C8);
                }
            }
            default -> MapUi.disc(g, x + 4, y + 4, 3, 0xFFF2A93B);
        }
    }

    // ---------------------------------------------------------------------
    // Alerts
    // ---------------------------------------------------------------------

    private static List<RealmAlerts.Alert> alerts() {
        RealmViewSync sync = WarMapClient.realm();
        return sync != null && sync.alerts() != null ? sync.alerts() : List.of();
    }

    private static int kindColor(String kind) {
        return switch (kind) {
            case "famine" -> 0xFFE0A030;
            case "unrest" -> 0xFFD8683A;
            case "attack" -> 0xFFE0302A;
            case "vote" -> 0xFFD0AA5E;
            default -> 0xFF8FA8C0;
        };
    }

    private static String alertTitle(String kind) {
        return Component.translatable("murimcraft.realm.alerts." + kind).getString();
    }

    /**
     * A small seal: a coloured disc with a dark mark, so the kind reads without the colour.
     */
    private static void seal(GuiGraphicsExtractor g, int cx, int cy, int color, String kind) {
        MapUi.disc(g, cx, cy, 5, 0xFF101010);
        MapUi.disc(g, cx, cy, 4, color);
        // A light stroke across the top-left gives the seal a glint.
        g.fill(cx - 3, cy - 3, cx + 1, cy - 2, (color & 0xFFFFFF) | 0x60FFFFFF);
        int ink = 0xFF1A0E0A;
        switch (kind) {
            case "vote" -> { // a ballot
                g.fill(cx - 2, cy - 1, cx + 3, cy + 2, 0xFFEFE8DA);
                g.fill(cx - 2, cy - 1, cx - 1, cy + 2, 0xFF8A5A2A);
                g.fill(cx + 2, cy - 1, cx + 3, cy + 2, 0xFF8A5A2A);
            }
            case "idle" -> { // three dots
                g.fill(cx - 2, cy, cx - 1, cy + 1, ink);
                g.fill(cx, cy, cx + 1, cy + 1, ink);
                g.fill(cx + 2, cy, cx + 3, cy + 1, ink);
            }
            default -> { // an exclamation mark
                g.fill(cx, cy - 3, cx + 1, cy + 1, ink);
                g.fill(cx, cy + 2, cx + 1, cy + 3, ink);
            }
        }
    }

    /**
     * Where an alert's seal stands: 13 pixels above its spot, for drawing and hit tests alike.
     */
    private int[] pinAt(RealmAlerts.Alert a) {
        // The same offset serves drawing and clicks; change both by changing only this.
        return new int[]{sx(a.x()), sy(a.z()) - 13};
    }

    /**
     * Alert seals on pins; seals that would share a spot are moved right. Urgent kinds pulse.
     */
    private void pins(GuiGraphicsExtractor g, int mouseX, int mouseY,
                      List<RealmAlerts.Alert> alerts) {
        long now = Util.getMillis();
        Set<Long> taken = new HashSet<>(); // screen points already holding a seal
        for (RealmAlerts.Alert a : alerts) {
            int[] at = pinAt(a);
            int x = at[0];
            int y = at[1];
            if (!visible(x, y, 12)) {
                continue;
            }
            // Each clash pushes the seal 11 pixels right until a free point is found; the key
            // packs x and y as in cellKey.
            while (!taken.add((long) x << 32 ^ (y & 0xFFFFFFFFL))) {
                x += 11;
            }
            int color = kindColor(a.kind());
            // The pin and its foot stay at the true spot; only the seal moves.
            g.fill(at[0], y + 5, at[0] + 1, at[1] + 11, 0xC0101010); // the pin
            g.fill(at[0] - 1, at[1] + 11, at[0] + 2, at[1] + 13, color);
            if (!"idle".equals(a.kind()) && !"vote".equals(a.kind())) {
                // A ring that grows and fades every 1.6 seconds.
                double t = (now % 1600) / 1600.0;
                int r = 6 + (int) Math.round(t * 5);
                int alpha = (int) Math.round((1.0 - t) * 176);
                MapUi.territory(g, x, y, r, (alpha << 24) | (color & 0xFFFFFF));
            }
            seal(g, x, y, color, a.kind());
            if (now < flashUntil && a.x() == flashX && a.z() == flashZ) { // the just-centred seal flashes
                MapUi.territory(g, x, y, 9, 0xF0F2DCA0);
            }
            if (near(mouseX, mouseY, x, y, 6)) {
                hover(List.of(alertTitle(a.kind()), a.text(), PlaceText.coords(a.x(), a.z()),
                        Component.translatable("murimcraft.realm.alerts.click").getString()), x, y);
            }
        }
    }

    /**
     * Centres the next alert; repeated presses walk the list in order.
     */
    private void nextAlert() {
        List<RealmAlerts.Alert> alerts = alerts();
        if (alerts.isEmpty()) {
            return;
        }
        // The cursor wraps, and survives list changes: a shorter list just restarts the modulo.
        alertCursor = (alertCursor + 1) % alerts.size();
        RealmAlerts.Alert a = alerts.get(alertCursor);
        centre(a.x(), a.z());
    }

    /**
     * Brings a block to the map centre and flashes a seal standing there.
     */
    public void centre(int x, int z) {
        // Half a block added centres on the block, not its corner; the zoom is kept.
        canvas.look(x + 0.5, z + 0.5, canvas.bpp());
        flashX = x;
        flashZ = z;
        flashUntil = Util.getMillis() + 1500L;
    }

    // ---------------------------------------------------------------------
    // Roads
    // ---------------------------------------------------------------------

    private void roadLinks(GuiGraphicsExtractor g, RealmBar bar) {
        int edge = 0x70140E08; // shadow under the road
        int track = 0xC8C9A46A; // the road itself
        for (RealmBar.Mark m : bar.marks()) {
            if (!m.roadLinked()) {
                continue;
            }
            List<Integer> r = m.road();
            int px = sx(r.get(0));
            int py = sy(r.get(1));
            // Routes are flat x, z pairs; an odd trailing value is ignored.
            for (int k = 2; k + 1 < r.size(); k += 2) {
                int x = sx(r.get(k));
                int y = sy(r.get(k + 1));
                // Skip segments wholly off the map.
                boolean off = Math.max(px, x) < mapX || Math.min(px, x) >= mapX + mapW
                        || Math.max(py, y) < mapY || Math.min(py, y) >= mapY + mapH;
                if (!off) {
                    line(g, px, py + 1, x, y + 1, edge);
                    line(g, px, py, x, y, track);
                }
                px = x;
                py = y;
            }
        }
    }

    /**
     * A one-pixel line, stepped pixel by pixel (at most 4096 steps).
     */
    private static void line(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) {
        // Clamped so a far off-screen point costs at most 4096 fills; long steps past that may
        // leave gaps.
        int steps = Math.clamp(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)), 1, 4096);
        for (int i = 0; i <= steps; i++) {
            int x = x1 + (int) Math.round((double) (x2 - x1) * i / steps);
            int y = y1 + (int) Math.round((double) (y2 - y1) * i / steps);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    // ---------------------------------------------------------------------
    // Armies
    // ---------------------------------------------------------------------

    /**
     * The routes of your marching armies, dashed, with a dot at the end.
     */
    private void armyRoads(GuiGraphicsExtractor g, RealmBar bar) {
        // The faction colour at 0x90 alpha.
        int color = MapUi.faction(bar.faction()) & 0xFFFFFF | 0x90000000;
        for (RealmBar.ArmyMark a : bar.armies()) {
            if (!a.marching()) {
                continue;
            }
            List<Integer> r = a.route();
            int px = sx(r.get(0));
            int py = sy(r.get(1));
            double run = 0; // the dash phase runs continuously across segments
            for (int k = 2; k + 1 < r.size(); k += 2) {
                int x = sx(r.get(k));
                int y = sy(r.get(k + 1));
                run = dashed(g, px, py, x, y, color, run, 3, 0);
                px = x;
                py = y;
            }
            MapUi.territory(g, px, py, 4, color);
        }
    }

    /**
     * A dashed line whose rhythm carries across segments; returns the length run so far.
     */
    private static double dashed(GuiGraphicsExtractor g, double x1, double y1, double x2, double y2,
                                 int color, double run, int on, int phase) {
        double len = Math.hypot(x2 - x1, y2 - y1);
        int steps = Math.max(1, (int) Math.ceil(len));
        for (int i = 0; i < steps; i++) {
            // A dash of on pixels then a gap of on pixels; phase shifts the pattern, so the dashes
            // crawl as it changes.
            if (((int) (run + i) + phase) / on % 2 == 1) {
                continue; // the gap
            }
            double t = (double) i / steps;
            int x = (int) Math.round(x1 + (x2 - x1) * t);
            int y = (int) Math.round(y1 + (y2 - y1) * t);
            g.fill(x, y, x + 1, y + 1, color);
        }
        // Returns the true length, not the step count, so the next segment keeps the rhythm.
        return run + len;
    }

    /**
     * Your realm's armies: selectable squares with their strength, outlined when picked.
     */
    private void armies(GuiGraphicsExtractor g, int mouseX, int mouseY, RealmBar bar) {
        int color = MapUi.faction(bar.faction());
        for (RealmBar.ArmyMark a : bar.armies()) {
            int x = sx(a.x());
            int y = sy(a.z());
            if (!visible(x, y, 8)) {
                continue;
            }
            String key = "r:" + a.id();
            boolean picked = selection.has(key) || a.id().equals(armyPick);
            labels.mark(x, y, 5);
            picks.add(new TableSelection.Pick(key, x, y));
            groupTag(g, key, x - 4, y - 13);
            // Selection and group tags are still kept in supply mode, only the square is left to
            // holdings().
            if (mode != RealmMapMode.SUPPLY) { // supply mode draws the armies itself
                g.fill(x - 4, y - 4, x + 5, y + 5, 0xFF101010);
                g.fill(x - 3, y - 3, x + 4, y + 4, color);
                g.fill(x - 3, y - 3, x + 4, y - 2, (color & 0xFFFFFF) | 0x80FFFFFF);
                if (canvas.bpp() <= 8) {
                    label(g, "" + a.men(), x, y, color);
                }
            }
            if (picked) {
                g.outline(x - 6, y - 6, 13, 13, 0xFFF2DCA0);
                g.outline(x - 7, y - 7, 15, 15, 0xFF101010);
            }
            if (near(mouseX, mouseY, x, y, 6) && hoverCard.isEmpty()) {
                int group = selection.groupOf(key);
                hover(List.of("Army #" + a.id() + (group > 0 ? ", group " + group : ""),
                        a.men() + " men, supply " + a.supply() + " of 100" + (a.marching() ? ", marching" : ""),
                        Component.translatable(picked ? "murimcraft.realm.march.picked"
                                : "murimcraft.realm.march.click").getString()), x, y);
            }
        }
    }

    /**
     * The realm route option for the picked army's destination once the server's reply is in, else null.
     */
    private WarRouteOptions.Option ghostRoute() {
        WarRouteOptions r = WarMapClient.routes;
        // The route is used only if its goal matches the chosen destination, so a late reply for
        // an old destination is ignored.
        if (armyPick == null || !destSet || r == null
                || r.goalX() != destX || r.goalZ() != destZ) {
            return null;
        }
        for (WarRouteOptions.Option o : r.options()) {
            if ("realm".equals(o.profile())) {
                return o;
            }
        }
        return null;
    }

    private boolean ghostReady() {
        return ghostRoute() != null;
    }

    /**
     * The picked army's mark in the current bar, or null.
     */
    private RealmBar.ArmyMark picked(RealmBar bar) {
        if (armyPick == null) {
            return null;
        }
        for (RealmBar.ArmyMark a : bar.armies()) {
            if (a.id().equals(armyPick)) {
                return a;
            }
        }
        return null;
    }

    /**
     * The march preview: a faint line while the route is awaited, then the route with moving
     * dashes and a card with distance and days.
     */
    private void ghost(GuiGraphicsExtractor g, RealmBar bar) {
        if (captureGhost && armyPick == null) {
            adoptCaptureGhost(bar);
        }
        if (captureStay && armyPick == null) {
            // Pick the first idle army standing in one of your holdings.
            for (RealmBar.ArmyMark a : bar.armies()) {
                if (a.marching()) continue;
                // Tries each idle army in turn, and clears it again unless it stands in your
                // holding.
                selection.click("r:" + a.id(), false);
                armyPick = a.id();
                if (standsInOwnHolding()) {
                    break;
                }
                selection.clear();
                armyPick = null;
            }
        }
        RealmBar.ArmyMark a = picked(bar);
        if (a == null || !destSet) {
            return;
        }
        int tx = sx(destX);
        int ty = sy(destZ);
        WarRouteOptions.Option o = ghostRoute();
        long now = Util.getMillis();
        if (o == null) {
            // No route yet: a straight line to the destination.
            MapUi.line(g, sx(a.x()), sy(a.z()), tx, ty, 0x80EFE8DA, 1, 2);
            MapUi.territory(g, tx, ty, 7, 0xA0EFE8DA);
            return;
        }
        // The dashes crawl toward the destination.
        int phase = (int) (8 - ((now / 80) % 8));
        int px = 0;
        int py = 0;
        double run = 0;
        for (int k = 0; k < o.line().size(); k++) {
            int x = sx(o.line().get(k).x());
            int y = sy(o.line().get(k).z());
            if (k > 0) {
                // Shadow first, dashes over it.
                MapUi.line(g, px, py + 1, x, y + 1, 0x50101010, 2, 0);
                run = dashed(g, px, py, x, y, 0xC8F2E688, run, 4, phase);
            }
            px = x;
            py = y;
        }
        MapUi.territory(g, tx, ty, 7, 0xE0F2DCA0);
        MapUi.territory(g, tx, ty, 8, 0x60101010);
        // 99999 tenths or more means the route cannot be marched.
        String days = o.etaTenths() >= 99999 ? "cannot march"
                : String.format(java.util.Locale.ROOT, "about %.1f days", o.etaTenths() / 10.0);
        List<String> card = List.of(
                "Army #" + a.id() + " to " + destName,
                PlaceText.distance(o.blocks()) + (o.roadPercent() > 0
                        ? ", " + o.roadPercent() + "% on roads" : ", open ground"),
                Component.translatable("murimcraft.realm.march.days", days).getString());
        if (hoverCard.isEmpty()) {
            hover(card, tx, ty);
        }
    }

    /**
     * Capture-only: picks the first idle army and the received realm route's goal as its destination.
     */
    private void adoptCaptureGhost(RealmBar bar) {
        WarRouteOptions r = WarMapClient.routes;
        if (r == null || r.options().stream().noneMatch(o -> "realm".equals(o.profile()))) {
            return;
        }
        for (RealmBar.ArmyMark a : bar.armies()) {
            if (a.marching()) continue;
            selection.click("r:" + a.id(), false);
            armyPick = a.id();
            destSet = true;
            destX = r.goalX();
            destZ = r.goalZ();
            destName = markName(bar, destX, destZ);
            return;
        }
    }

    /**
     * Capture-only: selects the first queued unit, keeps a marker on its first order point and
     * keeps the last answer showing.
     */
    private void adoptCaptureRts() {
        List<RealmOverview.Queued> qs = overview().queues();
        if (qs.isEmpty() || qs.getFirst().points().size() < 2) {
            return;
        }
        RealmOverview.Queued q = qs.getFirst();
        if (selection.selected().size() != 1 || !selection.has(q.unit())) {
            selection.clear();
            selection.click(q.unit(), false);
            syncPick();
        }
        long now = Util.getMillis();
        // A marker is re-added only when the last is past half its life, keeping one visible
        // during captures.
        if (markers.isEmpty() || now - markers.getLast().at() > MARK_MS / 2) {
            markers.clear();
            String kind = q.kinds().startsWith("a") ? "attack"
                    : q.kinds().startsWith("d") ? "defend" : "move";
            // Backdated by a third of its life so the capture shows it mid-fade.
            markers.add(new Marker(q.points().get(0), q.points().get(1), kind, true, now - MARK_MS / 3));
        }
        ackUnit = q.unit();
        if (ack != null) {
            ackUntil = now + ACK_MS;
        }
    }

    private static String markName(RealmBar bar, int x, int z) {
        for (RealmBar.Mark m : bar.marks()) {
            if (m.x() == x && m.z() == z) {
                return m.name();
            }
        }
        return PlaceText.coords(x, z);
    }

    /**
     * The march slip at the map's foot: the plan, and the go, cancel and garrison buttons.
     */
    private void marchSlip(GuiGraphicsExtractor g, GuiStyle.Palette palette, int mouseX, int mouseY) {
        if (armyPick == null) {
            return;
        }
        boolean ready = ghostReady();
        String what = Component.translatable(destSet
                        ? ready ? "murimcraft.realm.march.slip" : "murimcraft.realm.march.planning"
                        : "murimcraft.realm.march.pick",
                armyPick, destName).getString();
        String go = Component.translatable("murimcraft.realm.march.go").getString();
        String cancel = Component.translatable("murimcraft.realm.march.cancel").getString();
        // Without a destination, an army standing in your holding may garrison it.
        String stay = !destSet && standsInOwnHolding()
                ? Component.translatable("murimcraft.realm.march.garrison").getString() : null;
        int gw = font.width(go) + 16;
        int cw = font.width(cancel) + 16;
        int sw = stay == null ? 0 : font.width(stay) + 16;
        // The slip never grows wider than the map less 40 pixels.
        int w = Math.min(mapW - 40, font.width(what) + gw + cw + 34
                + (stay == null ? 0 : sw + 4));
        int h = 26;
        int x = mapX + (mapW - w) / 2;
        int y = mapY + mapH - h - 22;
        GuiStyle.frame(g, x, y, w, h, palette);
        int bx = x + w - 7 - cw;
        // The plan text is cut to fit left of the go button.
        g.text(font, Component.literal(GuiStyle.fit(font, what, bx - gw - 6 - x - 12)), x + 9, y + 9, 0xFFEFE8DA, false);
        GuiStyle.button(g, font, Component.literal(cancel), bx, y + 6, cw, 14, true,
                GuiStyle.inside(mouseX, mouseY, bx, y + 6, cw, 14), palette);
        // Cancel drops only the destination when one is set, else the whole pick.
        buttons.add(new Button(bx, y + 6, cw, 14, cancel, destSet ? this::cancelMarch : this::deselect));
        int gx = bx - 4 - gw;
        // Go stays disabled until the route has arrived.
        GuiStyle.button(g, font, Component.literal(go), gx, y + 6, gw, 14,
                ready, ready && GuiStyle.inside(mouseX, mouseY, gx, y + 6, gw, 14), palette);
        // Go is only hit-testable once the route is in.
        if (ready) {
            buttons.add(new Button(gx, y + 6, gw, 14, go, this::march));
        }
        if (stay != null) {
            int sx = gx - 4 - sw;
            GuiStyle.button(g, font, Component.literal(stay), sx, y + 6, sw, 14, true,
                    GuiStyle.inside(mouseX, mouseY, sx, y + 6, sw, 14), palette);
            buttons.add(new Button(sx, y + 6, sw, 14, stay, this::garrisonPicked));
        }
    }

    /**
     * Whether the picked army stands idle on one of your realm's holdings.
     */
    private boolean standsInOwnHolding() {
        RealmBar bar = realmBar();
        RealmBar.ArmyMark a = picked(bar);
        if (a == null || a.marching()) {
            return false;
        }
        for (RealmBar.Mark m : bar.marks()) {
            // Requires the exact block position and your own faction.
            if (m.x() == a.x() && m.z() == a.z() && m.faction().equals(bar.faction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders the picked army to garrison where it stands.
     */
    private void garrisonPicked() {
        if (armyPick == null) {
            return;
        }
        ClientPacketDistributor.sendToServer(new WarTableOrder("realmgarrison", "", "",
                "", "", armyPick, "", true, 0, 0));
        deselect();
    }

    /**
     * Sends the march once the route is known.
     */
    private void march() {
        if (!ghostReady()) {
            return;
        }
        ClientPacketDistributor.sendToServer(new WarTableOrder("realmmarch", "", "",
                "", "", armyPick, "", true, destX, destZ));
        // Feedback uses the realm army key, so the answer shows above it.
        feedback(holdingKind(destX, destZ), destX, destZ, false, "r:" + armyPick);
        cancelMarch();
    }

    /**
     * Drops the destination, keeping the picked army.
     */
    private void cancelMarch() {
        destSet = false;
        destName = "";
        // Clears the capture flag too, or the next frame would pick the destination again.
        captureGhost = false;
    }

    private void deselect() {
        selection.clear();
        // Clears the armed verb with the selection.
        forced = null;
        cancelMarch();
        armyPick = null;
    }

    /**
     * Sets the picked army from the selection: exactly one realm army selected is the pick.
     */
    private void syncPick() {
        List<String> s = selection.selected();
        String one = s.size() == 1 && s.getFirst().startsWith("r:")
                ? s.getFirst().substring(2) : null;
        // Changing the pick drops any destination planned for the previous army.
        if (!java.util.Objects.equals(one, armyPick)) {
            armyPick = one;
            cancelMarch();
        }
    }

    /**
     * A left click on the map: alert seals first, then an armed verb, then units, then a
     * destination for the picked army; empty ground deselects.
     */
    private boolean mapClick(int mx, int my, boolean shift) {
        for (RealmAlerts.Alert a : alerts()) {
            int[] at = pinAt(a);
            // Seals win over everything beneath them.
            if (near(mx, my, at[0], at[1], 6)) {
                UiFx.tab();
                centre(a.x(), a.z());
                return true;
            }
        }
        // An armed verb is applied to the clicked spot.
        if (forced != null && !selection.isEmpty()) {
            Target t = target(mx, my);
            order(forced, t.x(), t.z(), shift);
            return true;
        }
        // A unit wins over everything beneath it.
        TableSelection.Pick hit = null;
        int bd0 = 7;
        for (TableSelection.Pick p : picks) {
            // Nearest unit within 6 pixels, by square distance.
            int d = Math.max(Math.abs(mx - p.x()), Math.abs(my - p.y()));
            if (d < bd0) { bd0 = d; hit = p; }
        }
        if (hit != null) {
            UiFx.tab();
            selection.click(hit.key(), shift);
            syncPick();
            return true;
        }
        RealmBar bar = realmBar();
        if (armyPick != null && bar.present()) {
            RealmBar.Mark best = null;
            // Holdings within 8 pixels count as destinations.
            int bd = 9;
            for (RealmBar.Mark m : bar.marks()) {
                int d = Math.max(Math.abs(mx - sx(m.x())), Math.abs(my - sy(m.z())));
                if (d < bd) { bd = d; best = m; }
            }
            if (best == null) {
                // A shift click on empty ground keeps the pick.
                if (!shift) deselect();
                return true;
            }
            UiFx.tab();
            destSet = true;
            destX = best.x();
            destZ = best.z();
            destName = best.name();
            // Ask the server for the route; the ghost waits for the reply.
            ClientPacketDistributor.sendToServer(new WarTableOrder("realmroute", "", "",
                    "", "", armyPick, "", true, destX, destZ));
            return true;
        }
        // A plain click on empty ground drops the selection and still counts as handled.
        if (!shift && !selection.isEmpty()) {
            deselect();
            return true;
        }
        return false;
    }

    /**
     * Drops the absence report and hides its scroll.
     */
    private void dismissAbsence() {
        RealmViewClient.absence = null;
        scroll.hide();
    }

    /**
     * Opens the commander screen for the picked army, if any.
     */
    private void openCommander() {
        if (minecraft == null) {
            return;
        }
        minecraft.gui.setScreen(new CommanderScreen(this,
                armyPick == null ? "" : "realm:" + armyPick));
    }

    /**
     * Capture entry to the war orders screen.
     */
    public void captureOpenWar() {
        openWar();
    }

    private void openWar() {
        if (war == null || minecraft == null) {
            return;
        }
        WarTableScreen screen = new WarTableScreen(war);
        // The war screen opens on the same map centre.
        double cell = 64.0;
        screen.centreOn(canvas.worldX(mapX + mapW / 2.0) / cell,
                canvas.worldZ(mapY + mapH / 2.0) / cell);
        screen.returnTo(this);
        minecraft.gui.setScreen(screen);
    }

    private void openDesk() {
        if (desk == null || minecraft == null) {
            return;
        }
        StrategyScreen screen = new StrategyScreen(desk);
        screen.returnTo(this);
        minecraft.gui.setScreen(screen);
    }

    // ---------------------------------------------------------------------
    // RTS commands: unit clicks select, ground clicks order
    // ---------------------------------------------------------------------

    /**
     * The realm overview from the last realm sync, or {@link RealmOverview#NONE}.
     */
    private static RealmOverview overview() {
        RealmViewSync sync = WarMapClient.realm();
        return sync != null && sync.overview() != null ? sync.overview() : RealmOverview.NONE;
    }

    /**
     * Your sides: your sect and your realm's faction.
     */
    private Set<String> sides() {
        Set<String> out = new HashSet<>();
        if (minecraft != null && minecraft.player != null) {
            MurimAttachments.get(minecraft.player).sect().ifPresent(s -> out.add(s.toString()));
        }
        RealmBar bar = realmBar();
        if (bar.present()) {
            out.add(bar.faction());
        }
        return out;
    }

    /**
     * The token's selection key when it is yours to command, else null. War armies and
     * commanders need command rights.
     */
    private String selectable(WarToken token) {
        if (token.ref().isEmpty() || !sides().contains(token.sect())) {
            return null;
        }
        // War armies and commanders need command rights from the war view; realm armies do not.
        if ((token.ref().startsWith("w:") || token.ref().startsWith("c:")) && (war == null || !war.canCommand())) {
            return null;
        }
        return token.ref();
    }

    /**
     * Whether a left drag box-selects: there are units to pick or a selection already.
     */
    private boolean boxable() {
        if (!picks.isEmpty() || !selection.isEmpty()) {
            return true;
        }
        // Realm armies from the overview count even when off screen.
        for (RealmOverview.Dot d : overview().dots()) {
            if (d.kind() == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records where each unit stands, drops vanished realm armies from the selection, and loads
     * the groups when the overview's change.
     */
    private void rememberUnits() {
        RealmBar bar = realmBar();
        for (RealmBar.ArmyMark a : bar.armies()) {
            // Positions in known are kept across openings and never cleared, so a vanished unit
            // keeps its last spot.
            known.put("r:" + a.id(), new int[]{a.x(), a.z()});
        }
        RealmOverview o1 = overview();
        Set<String> armies = new HashSet<>();
        for (RealmOverview.Dot d : o1.dots()) {
            if (d.kind() != 3) {
                continue;
            }
            armies.add("r:" + d.ref());
            known.put("r:" + d.ref(), new int[]{d.x(), d.z()});
        }
        int cell = 64;
        for (WarToken t : WarMapClient.tokens) {
            if (!t.ref().isEmpty()) {
                known.put(t.ref(), new int[]{
                        WarSurface.blockOf(t.cellX()) + cell / 2 + t.offX(),
                        WarSurface.blockOf(t.cellZ()) + cell / 2 + t.offZ()});
            }
        }
        if (bar.present() && !o1.dots().isEmpty()
                && selection.retain(k -> !k.startsWith("r:") || armies.contains(k))) {
            syncPick();
        }
        // Groups are reloaded only when the overview's differ, so local assignments survive until
        // the next change arrives.
        if (WarMapClient.realm() != null && !o1.groups().equals(savedGroups)) {
            savedGroups = o1.groups();
            selection.load(savedGroups);
        }
    }

    /**
     * The unit's group number beside it, if it has one.
     */
    private void groupTag(GuiGraphicsExtractor g, String key, int x, int y) {
        int n = selection.groupOf(key);
        if (n == 0) {
            return;
        }
        g.fill(x - 1, y - 1, x + 6, y + 8, 0xD0101010);
        g.text(font, Component.literal(Integer.toString(n)), x, y, 0xFFF2DCA0, false);
    }

    private record Target(String kind, int x, int z, String ref) {
        Target(String kind, int x, int z) { this(kind, x, z, ""); }
    }

    /**
     * What a click hits: an enemy token to attack, a holding to defend or attack, an owned cell
     * likewise, else ground to move to.
     */
    private Target target(int mx, int my) {
        Set<String> mine = sides();
        int cell = 64;
        for (WarToken t : WarMapClient.tokens) {
            if (mine.contains(t.sect())) {
                continue;
            }
            double bx = WarSurface.blockOf(t.cellX()) + cell / 2.0 + t.offX();
            double bz = WarSurface.blockOf(t.cellZ()) + cell / 2.0 + t.offZ();
            if (near(mx, my, sx(bx), sy(bz), 7)) {
                // Enemy tokens win over holdings and cells; their ref goes with the attack as the
                // quarry.
                return new Target("attack", (int) bx, (int) bz, t.ref());
            }
        }
        RealmBar bar = realmBar();
        RealmBar.Mark best = null;
        int bd = 9;
        for (RealmBar.Mark m : bar.marks()) {
            int d = Math.max(Math.abs(mx - sx(m.x())), Math.abs(my - sy(m.z())));
            if (d < bd) { bd = d; best = m; }
        }
        if (best != null) {
            return new Target(mine.contains(best.faction()) ? "defend" : "attack",
                    best.x(), best.z());
        }
        double cellPx = cell / canvas.bpp();
        for (WarTableView.Cell c : WarMapClient.cells) {
            if (c.owner().isEmpty() || c.label().isEmpty()) {
                continue;
            }
            int cx = sx(c.bx());
            int cy = sy(c.bz());
            if (near(mx, my, cx, cy, Math.max(5, (int) (cellPx / 2)))) {
                return new Target(mine.contains(c.owner()) ? "defend" : "attack",
                        WarSurface.blockOf(c.x()) + cell / 2, WarSurface.blockOf(c.z()) + cell / 2);
            }
        }
        return new Target("move", (int) Math.floor(canvas.worldX(mx)), (int) Math.floor(canvas.worldZ(my)));
    }

    /**
     * The order kind for a spot: defend your holdings, attack others, move elsewhere.
     */
    private String holdingKind(int x, int z) {
        for (RealmBar.Mark m : realmBar().marks()) {
            if (m.x() == x && m.z() == z) {
                return sides().contains(m.faction()) ? "defend" : "attack";
            }
        }
        return "move";
    }

    /**
     * A verb armed from the order row, used for the next map click.
     */
    private String forced;

    /**
     * A right click orders the selection to the clicked target, or cancels a planned march.
     */
    private void rightClick(int mx, int my, boolean shift) {
        if (selection.isEmpty()) {
            if (destSet) {
                cancelMarch();
            }
            return;
        }
        Target t = target(mx, my);
        String kind = forced != null ? forced : t.kind();
        order(kind, t.x(), t.z(), shift, "attack".equals(kind) ? t.ref() : "");
    }

    private void order(String kind, int bx, int bz, boolean queue) {
        order(kind, bx, bz, queue, "");
    }

    /**
     * Sends an order for the selected units; the key list is cut to fit 127 characters.
     */
    private void order(String kind, int bx, int bz, boolean queue, String quarry) {
        if (selection.isEmpty()) {
            return;
        }
        StringBuilder csv = new StringBuilder();
        for (String k : selection.selected()) {
            // Keys that would push the list over 127 characters are dropped, along with all after
            // them.
            if (csv.length() + k.length() + 1 > 127) {
                break;
            }
            if (!csv.isEmpty()) {
                csv.append(',');
            }
            csv.append(k);
        }
        ClientPacketDistributor.sendToServer(new WarTableOrder("rts", "", quarry, csv.toString(),
                kind, "", queue ? "queue" : "", true, bx, bz));
        // The answer is tied to the first selected unit.
        feedback(kind, bx, bz, queue, selection.selected().getFirst());
        forced = null;
        if (!queue) {
            cancelMarch();
        }
    }

    /**
     * A marker on the ordered spot and a sound pitched by the order kind.
     */
    private void feedback(String kind, int bx, int bz, boolean queued, String unit) {
        long now = Util.getMillis();
        markers.removeIf(m -> now - m.at() > MARK_MS);
        // With more than 12 markers the oldest is dropped; only one per call.
        if (markers.size() > 12) {
            markers.removeFirst();
        }
        // Hold and retreat have no spot to mark.
        boolean point = !"hold".equals(kind) && !"retreat".equals(kind);
        if (point) {
            markers.add(new Marker(bx, bz, kind, queued, now));
        }
        ackUnit = unit;
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        float pitch = switch (kind) {
            case "attack" -> 0.7f;
            case "hold" -> 0.85f;
            case "retreat" -> 1.25f;
            case "defend" -> 1.05f;
            default -> 0.95f;
        };
        sounds.play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(),
                pitch * (queued ? 1.3f : 1.0f), 0.5f)); // queued orders sound higher
        if ("attack".equals(kind)) {
            sounds.play(SimpleSoundInstance.forUI(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.1f, 0.35f));
        }
    }

    /**
     * The colour of each order kind.
     */
    private static int kindInk(String kind) {
        return switch (kind) {
            case "attack" -> 0xFFE0402A;
            case "defend" -> 0xFFE8C060;
            case "hold" -> 0xFF8FA8C0;
            case "retreat" -> 0xFFB9B2A4;
            default -> 0xFF9FE0B0;
        };
    }

    /**
     * The fading click markers: a shrinking ring and a cross, diagonal for attacks.
     */
    private void markers(GuiGraphicsExtractor g) {
        long now = Util.getMillis();
        for (Marker m : markers) {
            float t = (now - m.at()) / (float) MARK_MS;
            if (t >= 1f) {
                continue;
            }
            int x = sx(m.x());
            int y = sy(m.z());
            int ink = kindInk(m.kind());
            // Alpha falls from 240 to 0 over the marker's life; the outer ring shrinks from radius
            // 13 to 4.
            int alpha = (int) (240f * (1f - t));
            int color = (alpha << 24) | (ink & 0xFFFFFF);
            MapUi.territory(g, x, y, 4 + Math.round((1f - t) * 9), color);
            MapUi.territory(g, x, y, 3, color);
            int arm = 3 + Math.round((1f - t) * 3);
            if ("attack".equals(m.kind())) {
                for (int i = -arm; i <= arm; i++) {
                    g.fill(x + i, y + i, x + i + 1, y + i + 1, color);
                    g.fill(x + i, y - i, x + i + 1, y - i + 1, color);
                }
            } else {
                g.fill(x - arm, y, x + arm + 1, y + 1, color);
                g.fill(x, y - arm, x + 1, y + arm + 1, color);
            }
        }
    }

    /**
     * Queued orders: a line from the unit through each order point, numbered when the unit is selected.
     */
    private void queues(GuiGraphicsExtractor g) {
        for (RealmOverview.Queued q : overview().queues()) {
            int[] at = known.get(q.unit());
            if (at == null) {
                continue;
            }
            boolean sel = selection.has(q.unit());
            int px = sx(at[0]);
            int py = sy(at[1]);
            for (int k = 0; k + 1 < q.points().size(); k += 2) {
                // One kind letter per point pair; missing letters mean move.
                String kind = k / 2 < q.kinds().length() ? switch (q.kinds().charAt(k / 2)) {
                    case 'a' -> "attack";
                    case 'd' -> "defend";
                    case 'h' -> "hold";
                    case 'r' -> "retreat";
                    default -> "move";
                } : "move";
                int ink = kindInk(kind);
                int x = sx(q.points().get(k));
                int y = sy(q.points().get(k + 1));
                // Selected units' lines are more opaque.
                MapUi.line(g, px, py, x, y, (ink & 0xFFFFFF) | (sel ? 0xC0000000 : 0x60000000), 1, 2);
                g.fill(x - 3, y - 3, x + 4, y + 4, 0xE0101010);
                g.fill(x - 2, y - 2, x + 3, y + 3, (ink & 0xFFFFFF) | 0xE0000000);
                if (sel) {
                    g.text(font, Component.literal(Integer.toString(k / 2 + 1)), x + 5, y - 4, ink, true);
                }
                px = x;
                py = y;
            }
        }
    }

    /**
     * The order row's verbs and their translation keys.
     */
    private static final String[][] ORDER_ROW = {
            {"move", "murimcraft.realm.rts.button.move"},
            {"attack", "murimcraft.realm.rts.button.attack"},
            {"hold", "murimcraft.realm.rts.button.hold"},
            {"retreat", "murimcraft.realm.rts.button.retreat"},
            {"defend", "murimcraft.realm.rts.button.reinforce"}};

    /**
     * The order row while units are selected: hold and retreat order at once, the other verbs
     * arm themselves for the next map click.
     */
    private void orderRow(GuiGraphicsExtractor g, GuiStyle.Palette palette, int mouseX, int mouseY) {
        if (selection.isEmpty()) {
            return;
        }
        int bw = 0;
        String[] labels = new String[ORDER_ROW.length];
        for (int i = 0; i < ORDER_ROW.length; i++) {
            labels[i] = Component.translatable(ORDER_ROW[i][1]).getString();
            bw = Math.max(bw, font.width(labels[i]) + 12);
        }
        String count = Component.translatable("murimcraft.realm.rts.selected", selection.selected().size()).getString();
        int cw = font.width(count) + 10;
        int total = cw + ORDER_ROW.length * (bw + 3);
        int x = mapX + (mapW - total) / 2;
        int y = mapY + mapH - 19;
        g.fill(x - 3, y - 3, x + total + 1, y + 17, 0xC0101010);
        g.text(font, Component.literal(count), x + 2, y + 3, 0xFFF2DCA0, false);
        x += cw;
        for (int i = 0; i < ORDER_ROW.length; i++) {
            String kind = ORDER_ROW[i][0];
            boolean on = GuiStyle.inside(mouseX, mouseY, x, y, bw, 14) || kind.equals(forced);
            GuiStyle.button(g, font, Component.literal(labels[i]), x, y, bw, 14,
                    true, on, palette);
            if (kind.equals(forced)) { // ring the armed verb
                g.outline(x - 1, y - 1, bw + 2, 16, kindInk(kind));
            }
            Runnable run = "hold".equals(kind) || "retreat".equals(kind)
                    ? () -> order(kind, 0, 0, false)
                    : () -> forced = kind.equals(forced) ? null : kind;
            buttons.add(new Button(x, y, bw, 14, labels[i], run));
            x += bw + 3;
        }
    }

    /**
     * The minimap in the map's top-left corner, with a hover card.
     */
    private void corner(GuiGraphicsExtractor g, int mouseX, int mouseY, RealmBar bar) {
        double[] view = {canvas.worldX(mapX), canvas.worldZ(mapY), canvas.worldX(mapX + mapW),
                canvas.worldZ(mapY + mapH)};
        RealmOverview o = overview();
        minimap.layout(mapX + 4, mapY + 4, o, view);
        boolean on = minimap.inside(mouseX, mouseY);
        minimap.draw(g, o, alerts(), bar.faction(), view, on, Util.getMillis());
        if (on && hoverCard.isEmpty()) {
            hover(List.of(Component.translatable("murimcraft.realm.rts.minimap").getString(),
                    PlaceText.coords((int) minimap.worldX(mouseX), (int) minimap.worldZ(mouseY))), mouseX, mouseY);
        }
    }

    /**
     * Shows an answer on the relay line; a rejection also plays the cancel sound.
     */
    public void notice(Component text, boolean rejected) {
        ack = text;
        ackRejected = rejected;
        ackUntil = Util.getMillis() + ACK_MS;
        if (rejected) {
            UiFx.cancel();
        }
    }

    /**
     * A note of the screen's own, shown at the map's foot.
     */
    private void say(Component text) {
        ackUnit = null;
        notice(text, false);
    }

    /**
     * The last answer, above the unit it concerns when that is on the map, else at the map's
     * foot; it fades out over its last 0.6 seconds.
     */
    private void ackLine(GuiGraphicsExtractor g) {
        long now = Util.getMillis();
        // Nothing is shown once the answer has expired.
        if (ack == null || now > ackUntil) {
            return;
        }
        String text = font.plainSubstrByWidth(ack.getString(), Math.max(60, mapW - 40));
        int w = font.width(text) + 10;
        int[] at = ackUnit == null ? null : known.get(ackUnit);
        int x;
        int y;
        // The -8 pad needs the unit 8 pixels inside the map before the answer follows it.
        if (at != null && visible(sx(at[0]), sy(at[1]), -8)) {
            x = sx(at[0]) - w / 2;
            y = sy(at[1]) - 24;
        } else {
            x = mapX + (mapW - w) / 2;
            y = mapY + mapH - (selection.isEmpty() ? 20 : 38); // above the order row when shown
        }
        x = Math.max(mapX + 2, Math.min(x, mapX + mapW - w - 2));
        y = Math.max(mapY + 2, Math.min(y, mapY + mapH - 14));
        // Full strength until the last 600 ms, then a linear fade.
        float fade = Math.min(1f, (ackUntil - now) / 600f);
        int a = (int) (232f * fade);
        g.fill(x, y, x + w, y + 12, (a << 24) | 0x14100C);
        // Alpha only takes its full effect because the colour is masked to 24 bits before it is
        // joined.
        g.fill(x, y + 11, x + w, y + 12, ((int) (255 * fade) << 24) | (ackRejected ? 0xE0302A : 0xF2DCA0) & 0xFFFFFF);
        g.text(font, Component.literal(text), x + 5, y + 2, ((int) (255 * fade) << 24)
                | (ackRejected ? 0xF2C0B0 : 0xEFE8DA), false);
    }

    /**
     * Group keys (ctrl assigns, plain recalls), the seat key and the alert key; true when handled.
     */
    private boolean rtsKey(KeyEvent event) {
        int n = TableKeys.group(event);
        if (n > 0) {
            if (event.hasControlDown()) {
                // The group is sent to the server so it comes back through the overview.
                selection.assign(n);
                ClientPacketDistributor.sendToServer(new TableGroupOrder(n, selection.group(n)));
                say(Component.translatable("murimcraft.realm.rts.group_set", n,
                        selection.isEmpty() ? "empty" : String.join(", ", names(selection.group(n)))));
                UiFx.confirm();
                return true;
            }
            // The recall result tells whether the group was empty or asks to centre on it.
            TableSelection.Recall r = selection.recall(n, Util.getMillis(), event.hasShiftDown());
            syncPick();
            if (r == TableSelection.Recall.EMPTY) {
                say(Component.translatable("murimcraft.realm.rts.group_empty", n, n));
            } else {
                UiFx.tab();
            }
            if (r == TableSelection.Recall.CENTRE) {
                centreOnSelection();
            }
            return true;
        }
        if (TableKeys.SEAT.matches(event)) {
            RealmOverview o = overview();
            if (o.hasSeat()) {
                centre(o.seatX(), o.seatZ());
                UiFx.tab();
            } else {
                home();
                if (realmBar().present()) {
                    say(Component.translatable("murimcraft.realm.rts.no_seat"));
                }
            }
            return true;
        }
        if (TableKeys.ALERT.matches(event)) {
            if (alerts().isEmpty()) {
                say(Component.translatable("murimcraft.realm.rts.no_alerts"));
            } else {
                UiFx.tab();
                nextAlert();
            }
            return true;
        }
        return false;
    }

    private static List<String> names(List<String> keys) {
        return keys.stream().map(k -> k.startsWith("r:") ? "#" + k.substring(2)
                : k.startsWith("c:") ? "commander" : "war army").toList();
    }

    /**
     * Centres on the mean position of the selected units.
     */
    private void centreOnSelection() {
        long sx = 0;
        long sz = 0;
        int n = 0;
        for (String k : selection.selected()) {
            int[] at = known.get(k);
            if (at == null) {
                continue;
            }
            sx += at[0];
            sz += at[1];
            n++;
        }
        if (n > 0) {
            // Sums are longs so many units at far coordinates do not overflow; the mean is
            // truncated.
            centre((int) (sx / n), (int) (sz / n));
        }
    }

    // ---------------------------------------------------------------------
    // Input: drag pans the map, the wheel zooms where the cursor stands
    // ---------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The absence scroll takes clicks on it first.
        RealmAbsenceSync away = RealmViewClient.absence;
        if (away != null && scroll.inside(event.x(), event.y())) {
            // Both branches need button 1; other buttons on the scroll are swallowed.
            if (event.button() == 1 && scroll.onNoted(event.x(), event.y())) {
                UiFx.tab();
                dismissAbsence();
            } else if (event.button() == 1) {
                AbsenceScroll.Row row = scroll.row(event.x(), event.y());
                if (row != null) {
                    UiFx.tab();
                    centre(row.bx(), row.bz());
                }
            }
            return true;
        }
        if (event.button() == 1) {
            for (Button b : buttons) {
                if (b.hit(event.x(), event.y())) {
                    UiFx.tab();
                    b.run().run();
                    return true;
                }
            }
            // A click on the minimap moves the view there.
            if (minimap.inside(event.x(), event.y())) {
                minimapDrag = true;
                canvas.look(minimap.worldX(event.x()), minimap.worldZ(event.y()), canvas.bpp());
                return true;
            }
        }
        if (canvas.inside(event.x(), event.y())) {
            pressX = boxX = (int) event.x();
            pressY = boxY = (int) event.y();
            dragDist = 0;
            if (event.button() == 1) {
                // Box-select when there is something to select, else pan.
                leftDown = true;
                // Left drag pans only when there is nothing to select.
                dragging = !boxable();
            } else {
                // Only button 3 counts as a right click for orders.
                rightDown = event.button() == 3;
                dragging = true; // the other buttons pan; a right click orders on release
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (minimapDrag) {
            canvas.look(minimap.worldX(Math.clamp(event.x(), 0, width)),
                    minimap.worldZ(Math.clamp(event.y(), 0, height)), canvas.bpp());
            return true;
        }
        if (leftDown && !dragging) { // the selection box
            boxX = (int) event.x();
            boxY = (int) event.y();
            dragDist += Math.abs(dx) + Math.abs(dy);
            // A box appears only after 4 pixels of drag, so small jitter stays a click.
            boxing = dragDist >= 4;
            return true;
        }
        if (!dragging) {
            return super.mouseDragged(event, dx, dy);
        }
        canvas.pan(dx, dy);
        dragDist += Math.abs(dx) + Math.abs(dy);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Under 4 pixels of travel counts as a click.
        boolean still = dragDist < 4;
        int mx = (int) event.x();
        int my = (int) event.y();
        boolean shift = event.hasShiftDown();
        if (minimapDrag) {
            minimapDrag = false;
            return true;
        }
        if (event.button() == 1 && leftDown) {
            leftDown = false;
            boolean wasBox = boxing;
            boxing = false;
            dragging = false;
            if (wasBox) {
                int n = selection.box(picks, pressX, pressY, boxX, boxY, shift);
                syncPick();
                if (n > 0) {
                    UiFx.tab();
                }
                return true;
            }
            if (still && canvas.inside(mx, my) && mapClick(mx, my, shift)) {
                return true;
            }
            return super.mouseReleased(event);
        }
        if (event.button() == 3 && rightDown) {
            rightDown = false;
            dragging = false;
            if (still && canvas.inside(mx, my)) {
                rightClick(mx, my, shift);
                return true;
            }
            // A right drag that panned is swallowed, so it gives no order.
            return true; // a pan gives no order
        }
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (canvas.inside(x, y)) {
            // Only the sign of the wheel is used: one zoom step per notch, however fast.
            canvas.zoomAt(x, y, Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (rtsKey(event)) {
            return true;
        }
        switch (event.key()) {
            case 7 -> {
                openDesk();
                return true;
            }
            case 11 -> {
                home();
                return true;
            }
            case 16 -> {
                cycleMode();
                return true;
            }
            case 26 -> {
                openWar();
                return true;
            }
            // Both Enter keys work the same.
            case 40, 88 -> { // Enter: dismiss the absence report, else march
                if (RealmViewClient.absence != null) {
                    dismissAbsence();
                    return true;
                }
                if (ghostReady()) {
                    march();
                    return true;
                }
                return super.keyPressed(event);
            }
            // Each press peels one layer: scroll, destination, armed verb, selection, then the
            // screen.
            case 41 -> { // Esc drops the innermost layer before closing the screen
                if (RealmViewClient.absence != null) {
                    dismissAbsence();
                    return true;
                }
                if (destSet) {
                    cancelMarch();
                    return true;
                }
                if (forced != null) {
                    forced = null;
                    return true;
                }
                if (!selection.isEmpty() || armyPick != null) {
                    deselect();
                    return true;
                }
                return super.keyPressed(event);
            }
            case 45 -> {
                canvas.zoomCenter(-1);
                return true;
            }
            case 46 -> {
                canvas.zoomCenter(1);
                return true;
            }
            default -> {
                return super.keyPressed(event);
            }
        }
    }

    private static int parse(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            // MIN_VALUE marks a bad number for callers to test.
            return Integer.MIN_VALUE;
        }
    }

    /**
     * The owner id of a desk site row: column 24, else the second-to-last column, when it is a
     * mod id; else empty.
     */
    private static String ownerId(String[] cell) {
        // Column 24 wins; the second-to-last column is the fallback.
        if (cell.length > 24 && cell[24].startsWith("murimcraft:")) {
            return cell[24];
        }
        if (cell.length >= 3 && cell[cell.length - 2].startsWith("murimcraft:")) {
            return cell[cell.length - 2];
        }
        return "";
    }

    // ---------------------------------------------------------------------
    // Shared vocabulary
    // ---------------------------------------------------------------------

    /**
     * An id's path as capitalised words: "murimcraft:iron_gate" becomes "Iron Gate".
     */
    static String words(String id) {
        // An id with no colon keeps its whole text, since indexOf gives -1.
        String path = id.substring(id.indexOf(':') + 1);
        StringBuilder out = new StringBuilder();
        for (String part : path.split("_")) {
            // Doubled underscores would give empty parts; they are skipped.
            if (part.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }
}
