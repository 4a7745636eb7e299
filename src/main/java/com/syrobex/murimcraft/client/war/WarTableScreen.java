package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.client.map.MapCanvas;
import com.syrobex.murimcraft.client.map.MapUi;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.strategy.StrategyAction;
import com.syrobex.murimcraft.war.Commanders;
import com.syrobex.murimcraft.war.Milli;
import com.syrobex.murimcraft.war.PlaceText;
import com.syrobex.murimcraft.war.WarIntelSync;
import com.syrobex.murimcraft.war.WarMapLens;
import com.syrobex.murimcraft.war.WarRouteOptions;
import com.syrobex.murimcraft.war.WarSelection;
import com.syrobex.murimcraft.war.WarTableControls;
import com.syrobex.murimcraft.war.WarTableOrder;
import com.syrobex.murimcraft.war.WarTableView;
import com.syrobex.murimcraft.war.WarToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/**
 * The war table: a tabbed ledger beside a situation map. Route distances and times
 * are not computed here; they arrive as {@link WarRouteOptions} from a server query.
 */
public final class WarTableScreen extends Screen {
    // ===== layout constants =====================================================
    private static final int LINE = 9;
    private static final String[] LAYER_KEY = WarTableControls.LAYER_KEYS;
    private static final int WASH = 0x26000000;
    private static final long NOTICE_MS = 9_000L; // how long the last order's answer stays up

    /** Keypad minus zooms out, like the wheel. */
    private static final int KEYPAD_SUBTRACT = 86;
    /** Each pan key press moves the camera this many cells. */
    private static final double PAN_STEP = 0.5;

    // ===== state =================================================================
    private WarTableView view;
    private final MapCanvas canvas = new MapCanvas();
    private WarTableControls.Layout box;
    private int x0; private int y0; private int panelW; private int panelH;
    private int textW; private int textTop; private int textH; // the left column, forces first, scrollable
    private int mapX; private int mapY; private int mapW; private int mapH;
    private int scroll;             // lines scrolled off the top of the left column

    // ===== camera: pan is in cell units =========================================
    private double panX; private double panZ; private double zoom = 1.0;
    private boolean mapDrag;
    private double pressX; private double pressY;
    private boolean closed;
    private static final double CELL_BLOCKS = 64.0; // a cell is sixty-four blocks to the side
    private int pickedX = Integer.MIN_VALUE;        // the picked target cell
    private int pickedZ = Integer.MIN_VALUE;
    private int aimX = Integer.MIN_VALUE;           // cursor override for captures; negative values are sentinels
    private int aimY;

    // ===== ledger: a tab strip over a multi-page scroll ==========================
    private final boolean[] layer = {true, true, true, true, false, true}; // terrain, front, territory and sites, war lines, fog, orders
    private WarLedgerTabs.Tab tab = WarLedgerTabs.Tab.MAP;
    private final WarLedgerTabs ledgerTabs = new WarLedgerTabs();
    private final LedgerRows outline = new LedgerRows();
    private final LedgerRows ledger = new LedgerRows();
    /** Scroll per page, so each one keeps its place. */
    private final int[] ledgerScroll = new int[WarLedgerTabs.Tab.values().length];
    private int outlineScroll;
    private LedgerRows.Hit outlineHit; // the column bar and row under the cursor, this frame
    private LedgerRows.Hit ledgerHit;
    /** The unit or side the orders act on. */
    private WarSelection selectedUnit = WarSelection.NONE;
    private int hoverKey = -1;                      // unit key of the token under the cursor
    /** Each tab label's box, measured once the widths fit the page, so a click tells them apart. */
    private final int[] tabX = new int[WarLedgerTabs.Tab.values().length];
    private final int[] tabW = new int[WarLedgerTabs.Tab.values().length];
    /** Where each summary chip sits this frame, and what it says, so a tooltip can find the chip under the cursor. */
    private final List<int[]> chipBox = new ArrayList<>();
    private final List<WarLedgerTabs.Chip> chipList = new ArrayList<>();

    // ===== the left column and its caches =======================================
    private final List<FormattedCharSequence> lines = new ArrayList<>();
    private final List<WarToken> lineToken = new ArrayList<>();
    private final List<Boolean> lineHeader = new ArrayList<>(); // true for section headings
    private List<WarToken> shown = List.of();

    // ===== feedback and interaction =============================================
    private WarToken hover;          // the token under the cursor, from last frame paint
    private WarTableView.Cell under; // the cell under the cursor, from last frame paint
    private WarTableControls.Control lastOrder; // the order just sent, remembered
    /** The last order answer, shown under the map and in the ledger footer. */
    private Component notice = Component.empty();
    private boolean noticeRejected;
    private long noticeAt;
    private boolean noticePinned;

    // the anchor box the button tip steers clear of
    private int tipX0; private int tipY0;
    private int tipX1; private int tipY1;

    // ===== the map's own paint caches ===========================================
    /** Where the markers and labels of this frame sit, so a second does not land on a first. */
    private final List<MapLabels.Box> taken = new ArrayList<>();
    private Screen parent;
    /**
     * The screen to go back to on close; without one, closing ends the table session.
     */
    public void returnTo(final Screen screen) {
        this.parent = screen;
    }

    /** Centre the camera on a cell. */
    public void centreOn(final double cellX, final double cellZ) {
        // The half-cell offset makes the cell's centre, not its corner, land where recenter puts a
        // point.
        final WarMapLens.View next = WarMapLens.recenter(new WarMapLens.View(panX, panZ, zoom), cellX - 0.5, cellZ - 0.5);
        this.panX = next.panX();
        this.panZ = next.panZ();
        this.panned = true;
    }

    /** The home serial last centred on; a new one re-homes the camera until the player pans. */
    private int homedSerial = Integer.MIN_VALUE;
    private boolean panned;

    /** @param view the table as the server sent it. */
    public WarTableScreen(final WarTableView view) {
        super(Component.translatable("murimcraft.war.table.title"));
        this.view = view;
        WarMapClient.show(view);
        this.home();
    }

    private void home() {
        // The serial is recorded first, so the check in extractRenderState does not re-home again
        // on the next frame.
        this.homedSerial = WarMapClient.homeSerial;
        final WarMapLens.View next = WarMapLens.recenter(new WarMapLens.View(this.panX, this.panZ, this.zoom), WarMapClient.homeX, WarMapClient.homeZ);
        this.panX = next.panX();
        this.panZ = next.panZ();
    }

    /** Swap in a fresh view, leaving the camera where it is. */
    void show(final WarTableView view) {
        this.view = view;
        WarMapClient.show(view);
    }

    /** An order answer from the server. */
    public void notice(final Component text, final boolean rejected) {
        this.notice = text;
        this.noticeRejected = rejected;
        this.noticeAt = System.currentTimeMillis();
        if (rejected) {
            UiFx.cancel();
            // A refused order clears the remembered order, so nothing flashes for it.
            this.lastOrder = null; // no flash for a refused order
        } else {
            UiFx.confirm();
            if (this.lastOrder != null) {
                // The flash clock starts when the confirmation arrives, not when the order is
                // sent.
                this.orderFlashAt = this.noticeAt; // flash the confirmed order's target
            }
        }
    }

    // ===== capture hooks =========================================================

    /** Set the picked cell directly. */
    public void captureSelect(final int cellX, final int cellZ) {
        this.pickedX = cellX;
        this.pickedZ = cellZ;
    }

    public void captureNotice(final Component text, final boolean rejected) {
        this.notice = text;
        this.noticeRejected = rejected;
        // A pinned notice ignores the 9 second timeout. No time is recorded for it.
        this.noticePinned = true; // stays up past the usual timeout
    }

    /**
     * Select a unit of a sect as one's own. Returns via selection().
     */
    public void captureSelectUnit(final String sect, final String unit) {
        this.select(new WarSelection(sect, unit, -1, true));
    }
    public int[] picked() {
        return new int[]{this.pickedX, this.pickedZ};
    }

    public WarSelection selection() {
        return this.selectedUnit;
    }

    /**
     * Pan to a fixed framing near home and stop re-homing.
     */
    public void capturePan() {
        this.panX = captureBaseX() + 3;
        this.panZ = captureBaseZ() + 1.5;
        this.panned = true;
    }

    /** The corner cell that capture framings are relative to. */
    private static int captureBaseX() { return WarMapClient.homeX - 4; }
    private static int captureBaseZ() { return WarMapClient.homeZ - 4; }

    /** Aim the cursor at the first shown token next frame. */
    public void captureAim() {
        // -2 is taken up by the next frame in the map tab.
        this.aimX = -2; // re-arm aim; the cursor lands on the first on-map token next frame
    }

    /** Frame the map at a pan and zoom relative to home, cursor on the first token. */
    public void captureFrame(final double panX, final double panZ, final double zoom) {
        this.panX = captureBaseX() + panX;
        this.panZ = captureBaseZ() + panZ;
        this.panned = true;
        // Capture zoom is kept between 0.8 and 2.2.
        this.zoom = Math.clamp(zoom, 0.8, 2.2);
        this.captureAim();
    }

    /** Like captureFrame, but aim the cursor at a contested cell clear of tokens. */
    public void captureFront(final double panX, final double panZ, final double zoom) {
        captureFrame(panX, panZ, zoom);
        // -3 overrides the -2 set by captureFrame. aimFront falls back to -2 if no contested cell
        // is on-screen.
        this.aimX = -3; // sentinel: aim the cursor at a FRONT cell that sits off any token
    }

    private void aimFront() {
        for (final WarTableView.Cell cell : this.view.cells()) {
            if (!cell.contested()) continue;
            // The aim point sits near the cell's lower right, at 0.85 and 0.88 of a cell, away
            // from where tokens and site pins are drawn.
            final int x = this.mapX + (int) ((cell.x() + 0.85 - this.panX) * this.cellW());
            final int y = this.mapY + (int) ((cell.z() + 0.88 - this.panZ) * this.cellH());
            // A 2 px inset keeps the aim point off the map frame.
            if (GuiStyle.inside(x, y, this.mapX + 2, this.mapY + 2, this.mapW - 4, this.mapH - 4) && this.tokenAt(x, y) == null) {
                this.aimX = x; this.aimY = y; return;
            }
        }
        // With no contested cell in view, this falls back to the first-token aim on the next
        // frame.
        this.aimX = -2; // no FRONT cell is on-screen yet, fall back to the token target next frame
    }

    // ===== reel hooks ==============================================================

    /** The chip the reel aims the cursor on; -1 idles it. */
    private int aimChip = -1;
    /** A fraction across the ledger to aim at, instead of a content row. -1 idles it. */
    private double aimFx = -1; private double aimFy;

    /** Open one ledger tab, cursor parked in the panel's corner. */
    public void reelTab(final WarLedgerTabs.Tab next) {
        this.tab = next;
        // The corner is outside the tab strip and the chips, so the parked cursor hovers nothing.
        this.aimX = this.x0 + this.panelW - 8; this.aimY = this.y0 + this.panelH - 2; // off the strip
        this.aimChip = -1;
        this.aimFx = -1;
    }

    /** Hover the chip at this index next frame. */
    public void reelAimChip(final int index) { this.aimChip = index; }

    /** Aim the hover tooltip at a fraction across the open ledger content. */
    public void reelAimLedger(final double fx, final double fy) { this.aimFx = fx; this.aimFy = fy; }

    /** The sect whose ordered army the reel selects next frame. */
    private String aimSect = "";
    private static final int ROAD_LINE = 0xFFE8C050; // the march route
    private static final int WALK_LINE = 0xFF6CC060; // the walking route, in green

    /**
     * -4 makes the next map frame select this sect's first known, ordered army.
     */
    public void reelAimArmy(final String sect) { this.aimSect = sect; this.aimX = -4; }

    /** Set one map layer, as its rail button would. */
    public void reelLayer(final int index, final boolean on) { this.layer[index] = on; }

    /** Set the open page's scroll, as its mouse wheel would. */
    public void reelScroll(final int pixels) { this.ledgerScroll[this.tab.ordinal()] = pixels; }

    /** Arm the cursor override from the reel: chip index, or a ledger fraction. */
    private void reelAim() {
        // A chip index that did not fit in the bar this frame is ignored.
        if (this.aimChip >= 0 && this.aimChip < this.chipBox.size()) {
            final int[] b = this.chipBox.get(this.aimChip);
            this.aimX = b[0] + b[2] / 2; this.aimY = b[1] + b[3] / 2;
        } else if (this.aimFx >= 0) {
            // The fractions map across the ledger content inside its 8 px side margins. For
            // example, 0.5 lands in the horizontal middle.
            this.aimX = this.x0 + 8 + (int) ((this.panelW - 16) * this.aimFx);
            this.aimY = this.box.contentTop() + 2 + (int) ((this.box.ledgerBottom() - this.box.contentTop()) * this.aimFy);
        }
    }

    @Override
    protected void init() {
        this.layout();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The map owns its panel and its keyboard; a summary grid is plain navigation. */
    private boolean mapView() {
        return this.tab == WarLedgerTabs.Tab.MAP;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        // re-home when a new home arrives, unless the player has panned
        if (!this.panned && this.homedSerial != WarMapClient.homeSerial) this.home();
        // Everything below reads the local player's sect. Without a player the frame stays blank,
        // even the panel.
        if (this.minecraft.player == null) return;
        // The layout is rebuilt every frame because the legend row count depends on the sects in
        // view.
        this.layout();
        final GuiStyle.Palette p = GuiStyle.palette(MurimAttachments.get(this.minecraft.player).sect());

        // the whole desk is one panel
        GuiStyle.panel(g, this.x0, this.y0, this.panelW, this.panelH, p);
        g.text(this.font, this.title, this.x0 + 6, this.y0 + 5, p.pale());

        // the always present controls of the top bar, beside the tab strip
        this.strategyButton(g, p, mouseX, mouseY);
        this.commanderButton(g, p, mouseX, mouseY);
        this.tabs(g, p, mouseX, mouseY);
        this.topBar(g, p, mouseX, mouseY);
        // This must run after topBar, which fills chipBox for this frame, and before the ledger or
        // map reads the aim.
        this.reelAim();

        if (!this.mapView()) {
            // A non-negative aimX overrides the real cursor for hover and tooltips. Clicks still
            // use the real mouse.
            this.ledgerPage(g, p, this.aimX >= 0 ? this.aimX : mouseX, this.aimX >= 0 ? this.aimY : mouseY);
            // the footer shows the last answer or the controls
            this.ledgerHint(g);
            if (this.box.hit(mouseX, mouseY) == WarTableControls.Control.STRATEGY) this.buttonTip(g, WarTableControls.Control.STRATEGY, mouseX, mouseY);
            return;
        }

        // Tokens are filtered for the current zoom before any aim sentinel or hit test below reads
        // shown.
        this.shown = WarMapLens.shown(this.tokens(), this.zoom);
        // aimX sentinels: -2 aims at the first shown token, -3 at a contested cell off any token,
        // -4 selects an army. Integer.MIN_VALUE means no override.
        if (this.aimX == -3) this.aimFront();
        if (this.aimX == -4) {
            // select the aimed sect's first known, ordered army
            final WarIntelSync intel = WarIntelClient.intel();
            if (intel != null) {
                for (final WarIntelSync.UnitLine u : intel.units()) {
                    if (u.known() && !u.commander() && u.sect().equals(this.aimSect) && intel.orderOf(u.index()) != null) {
                        this.select(new WarSelection(u.sect(), "army", u.index(), true));
                        break;
                    }
                }
            }
            // The cursor is parked in the panel's lower corner, which also clears the -4 sentinel
            // so the selection runs only once.
            this.aimX = this.x0 + this.panelW - 8;
            this.aimY = this.y0 + this.panelH - 2;
        }
        // If nothing is shown yet, -2 stays armed and is tried again next frame.
        if (this.aimX == -2 && !this.shown.isEmpty()) {
            final WarToken token = this.shown.getFirst();
            this.aimX = this.mapX + (int) ((token.cellX() + markX(token) - this.panX) * this.cellW()) + 2;
            this.aimY = this.mapY + (int) ((token.cellZ() + markZ(token) - this.panZ) * this.cellH()) + 2;
        }
        final int mx = this.aimX >= 0 ? this.aimX : mouseX;
        final int my = this.aimX >= 0 ? this.aimY : mouseY;
        final WarIntelSync data = WarIntelClient.intel();
        this.adoptCells(data);
        this.hover = this.tokenAt(mx, my);
        // When the map has no token under the cursor, a hovered outline row can supply one. This
        // uses last frame's outlineHit, because the outline is drawn after the map.
        if (data != null && this.hover == null && this.outlineHit != null && this.outlineHit.row().key >= 0) {
            this.hover = this.tokenFor(data, this.outlineHit.row().key);
        }
        // With intel the left column is the ledger outline, drawn after the map so its hover key
        // is known. Without intel, the plain text column is drawn first so its hover can feed the
        // map.
        if (data != null) {
            this.hoverKey = this.hover == null ? -1 : unitKey(data, this.hover);
            this.map(g, p, mx, my);
            this.info(g);
            this.outliner(g, p, data, mx, my);
        } else {
            this.textColumn(g, p, mx, my);
            this.map(g, p, mx, my);
            this.info(g);
        }
        this.noticeStrip(g);
        this.targetLine(g, p);
        this.hints(g);
        this.buttons(g, p, mouseX, mouseY);
        if (this.box.hit(mouseX, mouseY) == WarTableControls.Control.STRATEGY) this.buttonTip(g, WarTableControls.Control.STRATEGY, mouseX, mouseY);
        this.chipTooltip(g, mx, my);
    }

    private void textColumn(final GuiGraphicsExtractor g, final GuiStyle.Palette p, final int mx, final int my) {
        this.rebuildLines();
        if (this.hover == null) this.hover = this.tokenOnLine(mx, my);
        final int rows = Math.max(1, this.textH / LINE);
        // The lower bound of 0 covers a column shorter than one screen.
        this.scroll = Math.clamp(this.scroll, 0, Math.max(0, this.lines.size() - rows));
        g.enableScissor(this.x0 + 4, this.textTop, this.x0 + 8 + this.textW, this.textTop + this.textH);
        try {
            for (int i = 0; i < rows && this.scroll + i < this.lines.size(); i++) {
                final int line = this.scroll + i;
                final int y = this.textTop + i * LINE;
                // The parallel lists are bounds-checked, so a line without an entry reads as
                // having no token.
                final WarToken token = line < this.lineToken.size() ? this.lineToken.get(line) : null;
                final boolean header = line < this.lineHeader.size() && this.lineHeader.get(line);
                final boolean hot = token != null && this.hover != null && same(token, this.hover);
                if (hot) {
                    g.fill(this.x0 + 4, y - 1, this.x0 + 6 + this.textW, y + LINE - 1,
                        p.light() & 0x00FFFFFF | 0x44000000); // denote the hovered token's line
                }
                g.text(this.font, this.lines.get(line), this.x0 + 6, y, hot ? p.pale() : header ? p.pale() : 0xFFEFE8DA);
            }
            if (this.lines.size() > rows) {
                // The scroll thumb is the visible share of the track, at least 8 px tall. For
                // example, textH 90, 10 visible rows and 30 lines give a 30 px thumb. At scroll 10
                // of a possible 20 it sits (90 - 30) * 10 / 20 = 30 px down.
                final int barH = Math.max(8, this.textH * rows / this.lines.size());
                final int barY = this.textTop + (this.textH - barH) * this.scroll / Math.max(1, this.lines.size() - rows);
                g.fill(this.x0 + this.textW + 4, barY, this.x0 + this.textW + 7, barY + barH, p.mid());
            }
        } finally {
            g.disableScissor();
        }
    }

    // ===== layout ===============================================================
    private void adoptCells(final WarIntelSync data) {
        // Comparing by identity means the view is rebuilt only when a new intel object arrives,
        // not on every frame. An empty cell list keeps the cells the server view already had.
        if (data == null || data == this.adopted || data.cells().isEmpty()) return;
        this.adopted = data;
        final List<WarTableView.Cell> cells = new ArrayList<>();
        for (final WarIntelSync.CellLine c : data.cells()) {
            cells.add(new WarTableView.Cell(c.x(), c.z(), c.label(), c.owner(), c.contested()));
        }
        // Every field except the cells is carried over from the current view. Only the cells come
        // from intel.
        this.show(new WarTableView(this.view.canCommand(), this.view.battleSize(), this.view.income(), this.view.resources(),
            this.view.peaceTerms(), this.view.notice(), this.view.wars(), this.view.truces(), cells, this.view.troops(),
            this.view.offers(), this.view.viewerX(), this.view.viewerZ(), this.view.places(), this.view.mates()));
    }

    /** The intel whose cells were last taken into the view. */
    private WarIntelSync adopted;

    private void layout() {
        final int labelW = this.layerLabelW();
        this.box = WarTableControls.layout(this.width, this.height, labelW, this.legendRows());
        this.panelW = this.box.panelW();
        this.panelH = this.box.panelH();
        this.x0 = this.box.x0();
        this.y0 = this.box.y0();
        this.mapW = this.box.mapW();
        this.mapH = this.box.mapH();
        this.mapX = this.box.mapX();
        this.mapY = this.box.mapY();
        this.textW = this.box.textW();
        this.textTop = this.box.textTop();
        this.textH = this.box.textH();
    }

    private int layerLabelW() {
        int widest = 48; // the smallest label pad
        if (this.font != null) {
            for (int i = 0; i < LAYER_KEY.length; i++) {
                widest = Math.max(widest, this.font.width(this.layerName(i)) + 10); // pad plus swatch
            }
        }
        return widest;
    }

    // ===== render ===============================================================
    /**
     * The tab strip. Labels shrink when the window is too tight for them at
     * natural width, so nothing runs past the card and each box is measured for the
     * click path further down.
     */
    private void tabs(final GuiGraphicsExtractor g, final GuiStyle.Palette p, final int mouseX, final int mouseY) {
        final WarLedgerTabs.Tab[] all = WarLedgerTabs.Tab.values();
        int x = this.x0 + 6;
        final int right = this.x0 + this.panelW - 6;
        // fit every label from the left edge, recording each box as the click path will read it
        int natural = 0;
        for (final WarLedgerTabs.Tab t : all) natural += this.font.width(t.label) + 12;
        // When the labels are too wide, they all shrink by one shared factor, leaving 2 px gaps
        // between tabs. For example, 300 px of natural width in 240 px of room gives a scale of
        // 0.8. The scale is capped at 1 so labels never stretch.
        final double scale = Math.min(1.0, (double) (right - x - (all.length - 1) * 2) / natural);
        for (final WarLedgerTabs.Tab t : all) {
            // Every tab keeps at least 24 px, so a very tight window can still push the last tabs
            // past the right edge. The boxes recorded here are the ones clicks test against.
            final int w = Math.max(24, (int) ((this.font.width(t.label) + 12) * scale));
            this.tabX[t.ordinal()] = x;
            this.tabW[t.ordinal()] = w;
            final boolean over = GuiStyle.inside(mouseX, mouseY, x, this.box.bandY(), w, 13);
            GuiStyle.tab(g, this.font, Component.literal(t.label), x, this.box.bandY(), w, 13, t == this.tab, over, p);
            x += w + 2;
        }
    }

    /**
     * The darker top band: one boxed chip per headline number from the ledger.
     */
    private void topBar(final GuiGraphicsExtractor g, final GuiStyle.Palette p, final int mouseX, final int mouseY) {
        this.chipBox.clear();
        this.chipList.clear();
        final WarIntelSync data = WarIntelClient.intel();
        final int barY = this.box.barY();
        final int barH = 12;
        int x = this.x0 + 6;
        final int right = this.x0 + this.panelW - 6;
        g.fill(this.x0 + 4, barY - 1, this.x0 + this.panelW - 4, barY + barH, 0xC0120E15);
        if (data == null) {
            g.text(this.font, Component.literal("Waiting for the ledger…"), x + 2, barY + 2, 0xFFA69D8F, false);
            return;
        }
        for (final WarLedgerTabs.Chip chip : this.ledgerTabs.chips(data)) {
            final String label = chip.label() + " ";
            final int w = this.font.width(label) + this.font.width(chip.value()) + 10;
            if (x + w > right) break; // chips that do not fit are left out
            final boolean over = GuiStyle.inside(mouseX, mouseY, x, barY, w, barH);
            GuiStyle.hudChip(g, x, barY, w, barH - 1, p.light());
            if (over) g.fill(x + 1, barY, x + w, barY + barH - 1, 0x30FFFFFF);
            g.text(this.font, label, x + 4, barY + 2, 0xFFA69D8F, false);
            g.text(this.font, chip.value(), x + 4 + this.font.width(label), barY + 2, chip.color(), false);
            this.chipBox.add(new int[]{x, barY, w, barH});
            this.chipList.add(chip);
            x += w + 3;
        }
    }

    /** The tooltip of the chip under the cursor. */
    private void chipTooltip(final GuiGraphicsExtractor g, final int mx, final int my) {
        for (int i = 0; i < this.chipBox.size(); i++) {
            final int[] b = this.chipBox.get(i);
            if (GuiStyle.inside(mx, my, b[0], b[1], b[2], b[3])) {
                LedgerRows.show(g, this.font, this.chipList.get(i).tip(), mx, my, this.tipWrap());
                return;
            }
        }
    }

    // ===== the page: every open tab, one kind of scroll =======================

    /** Tooltip wrap width: the ledger's, bounded by half the screen. */
    private int tipWrap() {
        return Math.max(120, Math.min(WarLedgerTabs.wrap(), this.width / 2));
    }

    /**
     * Draw the open ledger page; clicking a row focuses the map on what it names.
     */
    private void ledgerPage(final GuiGraphicsExtractor g, final GuiStyle.Palette p, final int mx, final int my) {
        final int x = this.x0 + 8;
        final int y = this.box.contentTop() + 2;
        final int w = this.panelW - 16;
        final int h = this.box.ledgerBottom() - y;
        final WarIntelSync data = WarIntelClient.intel();
        if (data == null) {
            g.text(this.font, Component.literal("The ledger has not arrived. Stand at the table and open it again."),
                x, y + 4, 0xFFA69D8F, false);
            return;
        }
        this.ledgerTabs.build(this.tab, this.ledger, data, this::focus);
        final int i = this.tab.ordinal();
        // The open page's scroll is clamped against the page height at this width. Each tab keeps
        // its own value.
        this.ledgerScroll[i] = Math.clamp(this.ledgerScroll[i], 0, Math.max(0, this.ledger.height(this.font, w - 4) - h));
        this.ledgerHit = this.ledger.draw(g, this.font, p, x, y, w, h, this.ledgerScroll[i], mx, my, this.hoverKey, this.selectedUnit.key());
        LedgerRows.tooltip(g, this.font, this.ledgerHit, mx, my, this.tipWrap());
        this.chipTooltip(g, mx, my);
    }

    /** The muted footer hint line, with a fresh order answer briefly standing over it. */
    private void ledgerHint(final GuiGraphicsExtractor g) {
        // A pinned notice never expires. Otherwise a notice stays up for 9 seconds after it
        // arrives. An empty notice is never shown.
        final boolean fresh = !this.notice.getString().isEmpty() && (this.noticePinned || System.currentTimeMillis() - this.noticeAt <= NOTICE_MS);
        final Component text = fresh ? this.notice : Component.translatable("murimcraft.war.table.controls");
        final int color = fresh ? (this.noticeRejected ? 0xFFE0503C : 0xFF6CC060) : 0xFFA69D8F;
        final List<FormattedCharSequence> rows = this.font.split(text, Math.max(40, this.panelW - 16));
        // The footer has room for one line, so only the first wrapped line is drawn.
        if (!rows.isEmpty()) g.text(this.font, rows.getFirst(), this.x0 + 8, this.box.ledgerHintY(), color);
    }

    /**
     * The left column when intel is present: the ledger's outline of forces and cells.
     */
    private void outliner(final GuiGraphicsExtractor g, final GuiStyle.Palette p, final WarIntelSync data, final int mx, final int my) {
        this.ledgerTabs.outliner(this.outline, data, this::focus);
        final int x = this.x0 + 4;
        final int w = this.textW + 4;
        // The outline is clamped the same way against its own content height.
        this.outlineScroll = Math.clamp(this.outlineScroll, 0, Math.max(0, this.outline.height(this.font, w - 4) - this.textH));
        // highlight the hovered unit, or failing that the hovered cell
        int hot = this.hover != null ? unitKey(data, this.hover) : this.hoverKey;
        // Cells share the outline's highlight key space with units, so a cell key starts at 1000
        // and packs its coordinates as x * 9 + z. For example, cell 2,3 gives 1000 + 18 + 3 =
        // 1021. This only lines up with the outline rows if they build their cell keys the same
        // way, so change both together.
        if (hot < 0 && this.under != null) hot = 1000 + this.under.x() * 9 + this.under.z();
        this.outlineHit = this.outline.draw(g, this.font, p, x, this.textTop, w, this.textH, this.outlineScroll, mx, my, hot, this.selectedUnit.key());
        LedgerRows.tooltip(g, this.font, this.outlineHit, mx, my, this.tipWrap());
    }

    /** Run whatever a row offers: a sort for the column bar, an action for the rest. */
    private boolean clickRow(final LedgerRows.Hit hit) {
        final LedgerRows.Row row = hit.row();
        if (row.kind == LedgerRows.Kind.COLUMNS && row.sort != null && hit.column() >= 0) {
            row.sort.accept(hit.column());
            return true;
        }
        if (row.action != null) {
            row.action.run();
            return true;
        }
        return false;
    }

    /**
     * Focus what a row names: unit -2 opens the overview; a cell switches to the map,
     * selects the row's unit if there is one, picks the cell and centres on it.
     */
    private void focus(final int x, final int z, final int unit) {
        // Unit -2 is a sentinel that opens the overview and ignores the cell.
        if (unit == -2) { this.tab = WarLedgerTabs.Tab.OVERVIEW; return; }
        // Integer.MIN_VALUE in either coordinate means the row names no cell.
        if (x == Integer.MIN_VALUE || z == Integer.MIN_VALUE) return;
        this.tab = WarLedgerTabs.Tab.MAP;
        // select the row's unit, as one's own only when it is known and of the viewer's sect
        final WarIntelSync data = WarIntelClient.intel();
        WarIntelSync.UnitLine line = null;
        // There is no break, so if several lines share an index, the last one wins.
        if (data != null) for (final WarIntelSync.UnitLine u : data.units()) if (u.index() == unit) line = u;
        if (line != null) {
            // A row's unit counts as one's own only when it is known and of the viewer's sect, so
            // enemy rows open read-only.
            final boolean own = line.known() && line.sect().equals(data.viewer());
            final String kind = line.commander() ? "commander" : "army";
            this.select(new WarSelection(line.sect(), kind, unit, own));
        } else if (!this.selectedUnit.own()) {
            this.select(WarSelection.NONE);
        }
        this.pickedX = x;
        this.pickedZ = z;
        // The cell is picked before querying, because queryRoutes reads pickedX and pickedZ.
        this.queryRoutes();
        final WarMapLens.View next = WarMapLens.recenter(new WarMapLens.View(this.panX, this.panZ, this.zoom), x, z);
        this.panX = next.panX();
        this.panZ = next.panZ();
        this.clampPan();
    }

    /**
     * The ledger index of the unit a token stands for, matched by sect, kind and cell, or -1.
     */
    private static int unitKey(final WarIntelSync data, final WarToken token) {
        for (final WarIntelSync.UnitLine unit : data.units()) {
            if (unit.sect().equals(token.sect()) && unit.commander() == token.commander()
                && unit.x() == token.cellX() && unit.z() == token.cellZ()) return unit.index();
        }
        return -1;
    }

    private int keyOf(final WarToken token) {
        final WarIntelSync data = WarIntelClient.intel();
        return data == null || token == null ? -1 : unitKey(data, token);
    }

    private WarToken tokenFor(final WarIntelSync data, final int key) {
        for (final WarToken token : WarMapLens.shown(this.tokens(), this.zoom)) {
            if (unitKey(data, token) == key) return token;
        }
        return null;
    }

    /**
     * Dim every cell where the viewer's sect has neither troops nor a front cell of its own.
     * An admin sees everything.
     */
    private void fog(final GuiGraphicsExtractor g, final WarIntelSync data, final double cellW, final double cellH) {
        if (data.admin()) return;
        final int x0 = (int) Math.floor(this.panX);
        final int z0 = (int) Math.floor(this.panZ);
        final int x1 = (int) Math.ceil(this.panX + this.mapW / cellW);
        final int z1 = (int) Math.ceil(this.panZ + this.mapH / cellH);
        for (int cx = x0; cx < x1; cx++) {
            for (int cz = z0; cz < z1; cz++) {
                boolean seen = false;
                for (final WarIntelSync.UnitLine u : data.units()) {
                    if (u.known() && u.sect().equals(data.viewer()) && u.troops() > 0 && u.x() == cx && u.z() == cz) seen = true;
                }
                for (final WarIntelSync.CellLine c : data.cells()) {
                    if (c.front() && c.owner().equals(data.viewer()) && c.x() == cx && c.z() == cz) seen = true;
                }
                if (seen) continue;
                final int x = this.mapX + (int) ((cx - this.panX) * cellW);
                final int y = this.mapY + (int) ((cz - this.panZ) * cellH);
                g.fill(x, y, x + (int) Math.ceil(cellW), y + (int) Math.ceil(cellH), 0x5A0A080C);
            }
        }
    }

    /** The last order answer, boxed over the map's lower edge. */
    private void noticeStrip(final GuiGraphicsExtractor g) {
        if (this.notice.getString().isEmpty()) return;
        if (!this.noticePinned && System.currentTimeMillis() - this.noticeAt > NOTICE_MS) return;
        List<FormattedCharSequence> rows = this.font.split(this.notice, this.mapW - 8);
        // The strip over the map shows at most three lines of the answer.
        if (rows.size() > 3) rows = rows.subList(0, 3);
        final int h = rows.size() * LINE + 4;
        final int y = this.mapY + this.mapH - h;
        g.fill(this.mapX, y, this.mapX + this.mapW, this.mapY + this.mapH, this.noticeRejected ? 0xE0561410 : 0xE01C4420);
        g.fill(this.mapX, y, this.mapX + this.mapW, y + 1, this.noticeRejected ? 0xFFE0503C : 0xFF6CC060);
        for (int i = 0; i < rows.size(); i++) g.text(this.font, rows.get(i), this.mapX + 4, y + 3 + i * LINE, 0xFFEFE8DA);
    }

    /** The selection and the picked target, on one line under the map. */
    private void targetLine(final GuiGraphicsExtractor g, final GuiStyle.Palette p) {
        final Component target;
        if (this.pickedX == Integer.MIN_VALUE) {
            target = Component.translatable("murimcraft.war.table.target.none");
        } else {
            final String owner = WarTableControls.owner(this.view, this.pickedX, this.pickedZ);
            final LocalPlayer self = Minecraft.getInstance().player;
            final WarTableView.Cell picked = this.cellAt(this.pickedX, this.pickedZ);
            final String name = PlaceText.cellName(picked == null ? "" : picked.label(), this.view.places(),
                this.pickedX, this.pickedZ);
            // name the place, its coordinates and the distance from you
            final int cx = PlaceText.centre(this.pickedX);
            final int cz = PlaceText.centre(this.pickedZ);
            final String where = (name.isEmpty() ? "cell " + this.pickedX + "," + this.pickedZ : name)
                + " (" + PlaceText.coords(cx, cz) + ")"
                + (self == null ? "" : ", " + PlaceText.fromYou(cx, cz, self.getBlockX(), self.getBlockZ()));
            target = owner.isEmpty() ? Component.translatable("murimcraft.war.table.target.open", where)
                : Component.translatable("murimcraft.war.table.target.held", where, this.sect(owner));
        }
        final Component line = Component.translatable("murimcraft.war.table.selected." + this.selectedUnit.who())
            .append(" ").append(target);
        final List<FormattedCharSequence> rows = this.font.split(line, this.hintWidth());
        if (!rows.isEmpty()) g.text(this.font, rows.getFirst(), this.mapX, this.box.targetY(), p.pale());
    }

    private void hints(final GuiGraphicsExtractor g) {
        List<FormattedCharSequence> rows = this.font.split(Component.translatable("murimcraft.war.table.hint"), this.hintWidth());
        // If the long hint needs more lines than the layout gives, the short one is used instead.
        // The short one is still cut at hintLines.
        if (rows.size() > this.box.hintLines()) {
            rows = this.font.split(Component.translatable("murimcraft.war.table.hint.short"), this.hintWidth());
        }
        for (int i = 0; i < rows.size() && i < this.box.hintLines(); i++) g.text(this.font, rows.get(i), this.mapX, this.box.hintY() + i * LINE, 0xFFA69D8F);
    }

    private int hintWidth() {
        return Math.max(40, this.x0 + this.panelW - 6 - this.mapX);
    }

    private void rebuildLines() {
        this.lines.clear();
        this.lineToken.clear();
        this.lineHeader.clear();
        this.header("Forces");
        if (this.shown.isEmpty()) {
            this.body(Component.translatable("murimcraft.war.table.forces.none"), null);
        } else {
            final Map<String, List<WarToken>> grouped = new LinkedHashMap<>();
            for (final WarToken token : this.shown) grouped.computeIfAbsent(token.sect(), k -> new ArrayList<>()).add(token);
            for (final Map.Entry<String, List<WarToken>> entry : grouped.entrySet()) {
                final List<WarToken> group = entry.getValue();
                // Every line of a sect links to its first token, so hovering either line lights
                // the same mark.
                final WarToken link = group.getFirst(); // every line of a sect links to its first token
                this.body(this.sect(entry.getKey()), link);
                this.body(Component.literal(forceDetail(group)), link);
            }
        }

        this.header("Economy");
        this.body(Component.translatable("murimcraft.war.table.economy.income", this.view.income()), null);
        this.body(Component.translatable("murimcraft.war.table.economy.chest", 2), null);

        this.header("Peace terms");
        // Peace terms arrive as one comma-separated string. Blank items are skipped in peace().
        for (final String item : this.view.peaceTerms().split(",")) this.peace(item.trim());
        if (!this.view.truces().isEmpty()) this.body(Component.literal(this.truces()), null);

        this.header("Active wars");
        WarTableView.WarLine war = null;
        for (final WarTableView.WarLine line : this.view.wars()) {
            // This takes the first active war. If none is active, it falls back to the first war
            // listed.
            if ("active".equals(line.end()) || war == null) war = line;
            if ("active".equals(line.end())) break;
        }
        if (war == null) {
            this.body(Component.translatable("murimcraft.war.table.none"), null);
        } else {
            this.body(Component.translatable("murimcraft.war.table.against", this.sect(war.attacker()), this.sect(war.defender())), null);
            this.body(Component.translatable("murimcraft.war.table.warline", words(war.size()), words(war.casus()), war.elapsedMinutes() / 60), null);
            this.body(Component.translatable("murimcraft.war.table.score", plain(Milli.signed(war.score()))), null);
            for (final WarTableView.Part part : war.parts()) {
                if (part.value() == 0) continue;
                final String cap = part.cap() > 0 ? ", within ±" + plain(Milli.format(part.cap())) : "";
                this.body(Component.literal(words(part.name()) + " " + plain(Milli.signed(part.value())) + cap), null);
            }
        }

        if (!this.view.notice().isEmpty()) this.body(Component.literal(this.view.notice()), null);
    }

    // ===== the text column =======================================================
    private void header(final String text) {
        for (final FormattedCharSequence line : this.font.split(Component.literal(text), this.textW)) {
            this.lines.add(line);
            this.lineToken.add(null);
            this.lineHeader.add(true);
        }
    }

    private void body(final Component text, final WarToken token) {
        final List<FormattedCharSequence> split = this.font.split(text, this.textW);
        // Text that wraps to nothing adds no lines, so the three parallel lists stay the same
        // length.
        if (split.isEmpty()) return;
        for (final FormattedCharSequence line : split) {
            this.lines.add(line);
            this.lineToken.add(token);
            this.lineHeader.add(false);
        }
    }

    private void peace(final String item) {
        if (item.isEmpty()) return;
        final String line;
        if (item.startsWith("white ")) {
            line = "White peace at " + plain(item.substring("white ".length()));
        } else if (item.startsWith("reparations ")) {
            line = "Reparations " + plain(item.substring("reparations ".length()));
        } else if (item.startsWith("humiliation ")) {
            line = "Humiliation " + plain(item.substring("humiliation ".length()));
        } else if (item.startsWith("site ")) {
            line = "A site costs double";
        } else if (item.startsWith("destroy ")) {
            line = "Destruction at " + plain(item.substring("destroy ".length()));
        } else {
            line = words(item);
        }
        this.body(Component.literal(line), null);
    }

    private static String forceDetail(final List<WarToken> group) {
        int soldiers = 0;
        int commanders = 0;
        int cellX = group.getFirst().cellX();
        int cellZ = group.getFirst().cellZ();
        boolean same = true;
        for (final WarToken token : group) {
            if (token.commander()) commanders += token.troops();
            else soldiers += token.troops();
            if (token.cellX() != cellX || token.cellZ() != cellZ) same = false;
        }
        final StringBuilder text = new StringBuilder();
        // Commanders and soldiers are summed separately by troop count. A lone commander reads
        // "commander", with no number.
        if (soldiers > 0) text.append(soldiers).append(soldiers == 1 ? " soldier" : " soldiers");
        if (commanders > 0) {
            if (!text.isEmpty()) text.append(", ");
            text.append(commanders == 1 ? "commander" : commanders + " commanders");
        }
        // A cell is named only when every token of the sect stands on the same one.
        if (same) text.append(", cell ").append(cellX).append(", ").append(cellZ);
        return text.toString();
    }

    // strip ".0" so whole numbers read plainly
    private static String plain(final String number) {
        // This is a plain text replace of every ".0". "2.0" becomes "2".
        return number.replace(".0", "");
    }

    private void map(final GuiGraphicsExtractor g, final GuiStyle.Palette p, final int mouseX, final int mouseY) {
        g.fill(this.mapX, this.mapY, this.mapX + this.mapW, this.mapY + this.mapH, 0xFF24202A); // a quiet ground tone

        final double cellW = this.cellW();
        final double cellH = this.cellH();
        this.under = null;
        final long now = System.currentTimeMillis();
        g.enableScissor(this.mapX, this.mapY, this.mapX + this.mapW, this.mapY + this.mapH);
        try {
            // paint, bottom up: terrain, war lines, cells, fog, orders, routes, tokens, sites
            if (this.layer[0]) this.terrain(g);
            if (this.layer[3]) this.routes(g, cellW, cellH);
            this.paintCells(g, p, mouseX, mouseY, cellW, cellH); // washes, edges, front, pick, hover
            // label boxes placed this frame, so later labels step around them
            this.taken.clear();
            final WarIntelSync intel = WarIntelClient.intel();
            if (intel != null && this.layer[4]) this.fog(g, intel, cellW, cellH);
            if (this.layer[5]) this.orders(g, cellW, cellH, now);
            // the route options for the picked cell
            this.routeLines(g, cellW, cellH, now);
            final boolean perCell = WarMapLens.perCell(this.zoom);
            for (final WarToken token : this.shown) {
                final int x = this.mapX + (int) ((token.cellX() + markX(token) + lean(token, true, now) - this.panX) * cellW);
                final int y = this.mapY + (int) ((token.cellZ() + markZ(token) + lean(token, false, now) - this.panZ) * cellH);
                final int s = markSize(token);
                final int tall = markTall(token);
                if (this.selectedUnit.matches(token, intel == null ? -1 : unitKey(intel, token))) {
                    // an own selection blinks, a foreign one holds a steady ring
                    final int ring = !this.selectedUnit.own() ? 0xFFF2DCA0
                        : ((int) (now / 120 % 6) < 3 ? 0xFFFFE070 : 0xFFFFF8D0);
                    g.fill(x - 3, y - 3, x + s + 3, y + tall + 3, ring);
                    g.fill(x - 2, y - 2, x + s + 2, y + tall + 2, 0xFF050407);
                }
                final boolean hot = this.hover != null && same(token, this.hover);
                // reserve the token's box so labels avoid it
                this.taken.add(new MapLabels.Box(x - 3, y - (token.commander() && !perCell ? 7 : 3), x + s + 3, y + tall + 3));
                g.fill(x - 1, y - 1, x + s + 1, y + tall + 1, hot ? 0xFFFFFFF0 : 0xFF050407); // a plate keeps the mark readable on any ground
                if (perCell) {
                    this.cellMark(g, token, x, y, s);
                    continue;
                }
                // a faction square; commanders carry a pennant
                g.fill(x, y, x + s, y + tall, faction(token.sect()));
                if (token.commander()) {
                    g.fill(x + s / 2, y - 6, x + s / 2 + 1, y, 0xFF050407);
                    g.fill(x + s / 2 + 1, y - 6, x + s / 2 + 6, y - 2, faction(token.sect()));
                }
            }
            if (this.layer[2]) this.sites(g, cellW, cellH);
        } finally {
            g.disableScissor();
        }

        this.frame(g); // the frame sits over any bleed

        if (this.box.side()) this.side(g, p);

        this.layers(g, p, mouseX, mouseY);
        this.routeCards(g, p, mouseX, mouseY);
        this.frontTip(g, mouseX, mouseY);
    }

    /** The map's border. */
    private void frame(final GuiGraphicsExtractor g) {
        MapUi.frame(g, this.mapX, this.mapY, this.mapW, this.mapH);
    }

    /**
     * The tooltip of a hovered contested cell, when no token is hovered and the front layer is on.
     */
    private void frontTip(final GuiGraphicsExtractor g, final int mx, final int my) {
        if (this.under == null || !this.under.contested() || this.hover != null || !this.layer[1]) return;
        final List<String> lines = new ArrayList<>();
        for (final Component row : this.tipLines(this.under)) lines.add(row.getString());
        LedgerRows.show(g, this.font, lines, mx, my, this.tipWrap());
    }

    /** Cell fills, ownership borders, the pick frame, the front seam, and hover, one grid walk. */
    private void paintCells(final GuiGraphicsExtractor g, final GuiStyle.Palette p, final int mouseX, final int mouseY, final double cellW, final double cellH) {
        for (final WarTableView.Cell cellView : this.view.cells()) {
            final int x = this.mapX + (int) ((cellView.x() - this.panX) * cellW);
            final int y = this.mapY + (int) ((cellView.z() - this.panZ) * cellH);
            // A cell gets at least 4 px even when zoomed far out, so it stays visible and
            // hoverable.
            final int w = Math.max(4, (int) cellW); // tiny cells still get a few pixels
            final int h = Math.max(4, (int) cellH);
            // Cells entirely off the map are skipped. The rest are clipped to the map rectangle
            // below.
            if (x + w < this.mapX || y + h < this.mapY || x > this.mapX + this.mapW || y > this.mapY + this.mapH) continue;
            final int x0c = Math.max(this.mapX, x);
            final int y0c = Math.max(this.mapY, y);
            final int x1c = Math.min(this.mapX + this.mapW, x + w);
            final int y1c = Math.min(this.mapY + this.mapH, y + h);

            // a faint owner wash, then a coloured border exactly where ownership ends
            if (this.layer[2] && !cellView.owner().isEmpty()) {
                g.fill(x0c, y0c, x1c, y1c, faction(cellView.owner()) & 0x00FFFFFF | WASH);
                final int edge = faction(cellView.owner());
                // A border is drawn only on a side whose neighbour has a different owner, or no
                // cell at all.
                if (this.border(cellView, 0, -1)) g.fill(x0c, y0c, x1c, y0c + 1, edge);
                if (this.border(cellView, 0, 1)) g.fill(x0c, y1c - 1, x1c, y1c, edge);
                if (this.border(cellView, -1, 0)) g.fill(x0c, y0c, x0c + 1, y1c, edge);
                if (this.border(cellView, 1, 0)) g.fill(x1c - 1, y0c, x1c, y1c, edge);
            }

            // the last pick, a frame that no ownership colour drowns
            if (cellView.x() == this.pickedX && cellView.z() == this.pickedZ) {
                g.fill(x0c, y0c, x1c, y1c, p.light() & 0x00FFFFFF | 0x44000000);
                this.frame(g, x0c, y0c, x1c, y1c, 0xFFFFF4C0);
            }
            // a red seam where a contested cell meets other ground
            if (this.layer[1] && cellView.contested()) {
                final int t = 2;
                if (this.border(cellView, -1, 0)) {
                    g.fill(x0c, y0c, x0c + t, y1c, 0xFFE0302A);
                    g.fill(x0c + t, y0c, x0c + t + 1, y1c, 0xFF050407);
                }
                if (this.border(cellView, 1, 0)) {
                    g.fill(x1c - t, y0c, x1c, y1c, 0xFFE0302A);
                    g.fill(x1c - t - 1, y0c, x1c - t, y1c, 0xFF050407);
                }
                if (this.border(cellView, 0, -1)) {
                    g.fill(x0c, y0c, x1c, y0c + t, 0xFFE0302A);
                    g.fill(x0c, y0c + t, x1c, y0c + t + 1, 0xFF050407);
                }
                if (this.border(cellView, 0, 1)) {
                    g.fill(x0c, y1c - t, x1c, y1c, 0xFFE0302A);
                    g.fill(x0c, y1c - t - 1, x1c, y1c - t, 0xFF050407);
                }
            }
            // A clipped sliver is still at least 1 px, so the hover test always has an area. Later
            // cells in the list overwrite earlier matches.
            if (GuiStyle.inside(mouseX, mouseY, x0c, y0c, Math.max(1, x1c - x0c), Math.max(1, y1c - y0c))) this.under = cellView;
        }
    }

    /**
     * The info box: the hovered or selected unit, then the hovered cell.
     */
    private void info(final GuiGraphicsExtractor g) {
        final int infoX = this.box.infoX(); final int infoW = this.box.infoW();
        final int infoTop = this.box.infoTop(); final int infoH = this.box.infoH();
        g.fill(infoX, infoTop, infoX + infoW, infoTop + infoH, 0xE016120E);
        final List<Component> rows = new ArrayList<>();
        WarTableView.Cell cell = this.under;
        // With no cell under the cursor, the hovered token's cell stands in.
        if (cell == null && this.hover != null) cell = this.cellAt(this.hover.cellX(), this.hover.cellZ());
        final WarIntelSync intel = WarIntelClient.intel();
        // A hovered token takes precedence over the held selection.
        final int key = intel == null ? -1 : (this.hover != null ? unitKey(intel, this.hover) : this.selectedUnit.key());
        WarIntelSync.UnitLine unit = null;
        if (intel != null) for (final WarIntelSync.UnitLine u : intel.units()) if (u.index() == key) unit = u;
        if (unit != null) {
            rows.add(Component.literal(WarFormat.sect(unit.sect()) + (unit.commander() ? " commander" : " army")).withColor(0xD0AA5E));
            if (unit.known()) {
                rows.add(Component.literal(WarFormat.count(unit.troops()) + " troops: "
                    + WarFormat.count(unit.living()) + " in the field, " + WarFormat.count(unit.pool()) + " in reserve"));
                rows.add(Component.literal("Morale " + unit.morale() + "%, supply " + unit.supply() + "%"));
                rows.add(Component.literal(WarFormat.words(unit.order()) + ("hold".equals(unit.order())
                    ? " on " + WarFormat.cell(unit.x(), unit.z())
                    : " \u2192 " + WarFormat.cell(unit.targetX(), unit.targetZ())
                        + (unit.eta() > 0 ? ", " + WarFormat.minutes(unit.eta()) : ", arrived"))));
                rows.add(Component.literal("Lost " + WarFormat.count(unit.casualties()) + ", killed " + WarFormat.count(unit.kills())));
                final WarIntelSync.OrderLine by = intel.orderOf(unit.index());
                if (by != null) rows.add(Component.literal(WarFormat.orderedBy(by, intel.minute())).withColor(0xF2DCA0));
            } else {
                rows.add(Component.literal(WarFormat.count(unit.troops()) + " troops seen on " + WarFormat.cell(unit.x(), unit.z())));
                rows.add(Component.literal("Morale, orders and losses hidden").withColor(0xA69D8F));
            }
        }
        if (cell != null) rows.addAll(this.tipLines(cell));
        else if (this.hover != null && unit == null) {
            rows.add(this.sect(this.hover.sect()));
            rows.add(Component.literal(this.hover.troops() + (this.hover.commander() ? " commander" : " soldiers")));
        }
        if (rows.isEmpty()) rows.add(Component.translatable("murimcraft.war.table.tip.hover"));
        int y = infoTop + 2;
        final int wrap = Math.max(40, infoW - 6);
        g.enableScissor(infoX, infoTop, infoX + infoW, infoTop + infoH);
        try {
            for (final Component row : rows) {
                for (final FormattedCharSequence line : this.font.split(row, wrap)) {
                    // The return still passes through finally, so the scissor is always released.
                    if (y + LINE > infoTop + infoH) return;
                    g.text(this.font, line, infoX + 3, y, 0xFFEFE8DA);
                    y += LINE;
                }
            }
        } finally {
            g.disableScissor();
        }
    }

    // ===== routes: the server computes, the map forwards ========================

    /** Ask the server for routes to the picked cell, for the selected own unit or side. */
    private void queryRoutes() {
        // The previous answer is dropped before asking again, so an old route is not drawn for a
        // new pick while the reply is in flight. routesShown() also checks that the answer's goal
        // matches the current pick.
        WarMapClient.routes = null; // drop the previous answer
        if (this.pickedX == Integer.MIN_VALUE) {
            return;
        }
        // A foreign or empty selection sends an empty sect.
        this.send(WarTableControls.routesQuery(this.selectedUnit.own() ? this.selectedUnit.sect() : "",
            this.selectedUnit.orderFilter(), this.pickedX, this.pickedZ));
    }

    private boolean routesShown() {
        final WarRouteOptions r = WarMapClient.routes;
        // An answer only counts if it has options and its goal is the cell picked right now. A
        // late reply for an earlier pick stays hidden.
        return r != null && !r.options().isEmpty()
            && r.goalX() == this.pickedX && r.goalZ() == this.pickedZ;
    }

    /** This pick's answer for one profile, or null before it arrives or when refused. */
    private WarRouteOptions.Option option(final String profile) {
        if (!this.routesShown()) {
            return null;
        }
        for (final WarRouteOptions.Option o : WarMapClient.routes.options()) {
            if (o.profile().equals(profile)) {
                return o;
            }
        }
        return null;
    }

    /** Take route options and choose the preferred one. */
    public void reelRoutes(final WarRouteOptions options) {
        WarMapClient.routes = options;
        // A preferred index past the end falls back to the last option. An empty answer leaves
        // "march" as the choice.
        WarMapClient.routeChoice = options.options().isEmpty() ? "march"
            : options.options().get(Math.min(options.preferred(), options.options().size() - 1)).profile();
    }

    /**
     * The route options as lines on the map: the chosen one solid and outlined, the others dashed.
     */
    private void routeLines(final GuiGraphicsExtractor g, final double cellW, final double cellH, final long now) {
        if (!this.routesShown()) return;
        for (final WarRouteOptions.Option o : WarMapClient.routes.options()) {
            final boolean chosen = o.profile().equals(WarMapClient.routeChoice);
            final int color = "walk".equals(o.profile()) ? WALK_LINE : ROAD_LINE;
            int px = 0;
            int pz = 0;
            for (int k = 0; k < o.line().size(); k++) {
                final int x = this.mapX + (int) ((o.line().get(k).x() / CELL_BLOCKS - this.panX) * cellW);
                final int z = this.mapY + (int) ((o.line().get(k).z() / CELL_BLOCKS - this.panZ) * cellH);
                if (k > 0) {
                    if (chosen) {
                        this.line(g, px - 1, pz, x - 1, z, 0xFF050407);
                        this.line(g, px + 1, pz, x + 1, z, 0xFF050407);
                        this.line(g, px, pz, x, z, color);
                    } else {
                        // the alternative as moving dashes
                        this.dashes(g, px, pz, x, z, color, (int) (now / 90 % 8));
                    }
                }
                px = x;
                pz = z;
            }
        }
    }

    /**
     * One card per route profile: length, time and share of roads, the chosen one highlighted.
     */
    private void routeCards(final GuiGraphicsExtractor g, final GuiStyle.Palette p, final int mouseX, final int mouseY) {
        if (!this.routesShown()) return;
        // There are two fixed rows: march on top, walk below. A profile missing from the answer
        // leaves its row empty.
        for (int row = 0; row < 2; row++) {
            final String profile = row == 0 ? "march" : "walk";
            final WarRouteOptions.Option o = this.option(profile);
            if (o == null) continue;
            final int x = this.box.routeX(); final int y = this.box.routeY(row);
            final int w = this.box.routeW(); final int h = LINE + 2;
            final boolean chosen = profile.equals(WarMapClient.routeChoice);
            final boolean over = GuiStyle.inside(mouseX, mouseY, x, y, w, h);
            g.fill(x, y, x + w, y + h, chosen ? (over ? p.light() : p.mid()) : (over ? 0xE0342E26 : 0xE01C1814));
            g.fill(x, y, x + 3, y + h, row == 0 ? ROAD_LINE : WALK_LINE); // the line's own colour
            final String dist = o.blocks() >= 1000
                ? String.format(Locale.ROOT, "%.1f km", o.blocks() / 1000.0) : o.blocks() + " m";
            final Component text = Component.translatable("murimcraft.war.table.route.line",
                Component.translatable("murimcraft.war.table.route." + profile),
                "≈ " + WarFormat.minutes(Math.round(o.etaMinutes())), dist,
                o.roadPercent() > 0 ? Component.translatable("murimcraft.war.table.route.roads", o.roadPercent()).getString() : "");
            g.text(this.font, GuiStyle.fit(this.font, text.getString(), w - 8), x + 6, y + 1, chosen ? 0xFFEFE8DA : 0xFFA69D8F);
        }
    }

    /** The map layers, each a plain toggle. */
    private void layers(final GuiGraphicsExtractor g, final GuiStyle.Palette p, final int mouseX, final int mouseY) {
        final int h = LINE + 2;
        for (int i = 0; i < LAYER_KEY.length; i++) {
            final int x = this.box.layerX(i); final int y = this.box.layerY(i);
            final boolean on = this.layer[i];
            final boolean over = GuiStyle.inside(mouseX, mouseY, x, y, this.box.layerW(), h);
            g.fill(x, y, x + this.box.layerW(), y + h, on ? (over ? p.light() : p.mid()) : 0xFF2A2622);
            g.fill(x, y, x + 2, y + h, on ? p.pale() : 0xFF5C564C);
            g.text(this.font, GuiStyle.fit(this.font, this.layerName(i).getString(), this.box.layerW() - 6), x + 5, y + 1, on ? 0xFFEFE8DA : 0xFFA69D8F);
        }
    }

    /** The map's side strip: the layers heading and a legend for every sect in view, the front and seats. */
    private void side(final GuiGraphicsExtractor g, final GuiStyle.Palette p) {
        final int sideX = this.box.sideX(); final int sideW = this.box.sideW();
        g.fill(sideX, this.mapY, sideX + sideW, this.mapY + this.mapH, 0x6016120E);
        g.text(this.font, Component.literal("Layers"), sideX + 4, this.mapY + 2, p.pale());
        // The legend starts 8 px below the last layer row.
        int y = this.box.layerY(this.box.layerRows() - 1) + LINE + 2 + 8;
        g.text(this.font, Component.literal("Legend"), sideX + 4, y, p.pale());
        y += LINE;
        // The legend stops one line above the info box. Sects that do not fit are left out.
        final int maxY = this.box.infoTop() - LINE; // keep the legend above the info box
        for (final String sect : legendSects()) {
            if (y > maxY) break;
            g.fill(sideX + 5, y + 1, sideX + 13, y + 8, 0xFF050407);
            g.fill(sideX + 6, y + 2, sideX + 12, y + 7, faction(sect));
            for (final FormattedCharSequence line : this.font.split(this.sect(sect), Math.max(24, sideW - 22))) {
                if (y > maxY) break; else { g.text(this.font, line, sideX + 17, y, 0xFFEFE8DA); y += LINE; }
            }
        }
        if (y > maxY) return;
        g.fill(sideX + 5, y + 3, sideX + 13, y + 5, 0xFFE0302A);
        g.text(this.font, Component.literal("Front"), sideX + 17, y, 0xFFEFE8DA);
        y += LINE;
        if (y > maxY) return;
        g.fill(sideX + 6, y + 1, sideX + 11, y + 6, 0xFF050407);
        g.fill(sideX + 7, y + 2, sideX + 10, y + 5, 0xFFE0302A);
        g.text(this.font, Component.literal("Seat or site"), sideX + 17, y, 0xFFEFE8DA);
    }

    /** Factions worth colour keys: owners of the view's cells plus every sect on the map. */
    private List<String> legendSects() {
        final LinkedHashSet<String> out = new LinkedHashSet<>();
        if (this.view != null) for (final WarTableView.Cell cell : this.view.cells()) if (!cell.owner().isEmpty()) out.add(cell.owner());
        for (final WarToken token : this.shown) out.add(token.sect());
        return new ArrayList<>(out);
    }

    private int legendRows() {
        // The two extra rows are the Front and seat entries drawn after the sects.
        return this.legendSects().size() + 2;
    }

    private Component layerName(final int index) {
        return Component.translatable("murimcraft.war.table.layer." + LAYER_KEY[index]);
    }

    private void terrain(final GuiGraphicsExtractor g) {
        final double cell = this.cellW();
        final double blocks = CELL_BLOCKS;
        // This is the camera centre in blocks: the pan plus half the map in cells, times 64. For
        // example, panX 10 with a 320 px map at 32 px per cell gives (10 + 5) * 64 = 960 blocks.
        // The scale passed next is blocks per pixel, 64 / 32 = 2.
        final double cx = (this.panX + this.mapW / (2.0 * cell)) * blocks;
        final double cz = (this.panZ + this.mapH / (2.0 * cell)) * blocks;
        this.canvas.layout(this.mapX, this.mapY, this.mapW, this.mapH);
        this.canvas.look(cx, cz, blocks / cell);
        this.canvas.draw(g);
    }

    /** Free the map canvas and clear the map selection. */
    @Override
    public void removed() {
        this.canvas.close();
        // The map's selection glow is shared with WarMapClient, so it is cleared here or it would
        // outlive the screen.
        WarMapClient.selection = WarSelection.NONE; // the selection glow ends with the screen
        super.removed();
    }

    private void routes(final GuiGraphicsExtractor g, final double cellW, final double cellH) {
        for (final WarTableView.WarLine war : this.view.wars()) {
            if (!"active".equals(war.end())) continue;
            final int[] from = this.seat(war.attacker());
            final int[] to = this.seat(war.defender());
            this.line(g, this.center(from[0], cellW, true), this.center(from[1], cellH, false),
                this.center(to[0], cellW, true), this.center(to[1], cellH, false), faction(war.attacker()) & 0x00FFFFFF | 0xEE000000);
        }
    }

    private void strategyButton(final GuiGraphicsExtractor g, final GuiStyle.Palette p, final int mouseX, final int mouseY) {
        final int x = this.box.strategyX();
        final int y = this.box.strategyY();
        final boolean hover = GuiStyle.inside(mouseX, mouseY, x, y, 62, 12);
        g.fill(x, y, x + 62, y + 12, hover ? p.light() : p.mid());
        g.centeredText(this.font, Component.literal("Strategy"), x + 31, y + 2, 0xFFEFE8DA);
    }

    /** The commander button waits left of Strategy on the same title row. */
    private int commanderX() { return this.box.strategyX() - 66; }

    private boolean onCommander(final int mx, final int my) {
        return GuiStyle.inside(mx, my, this.commanderX(), this.box.strategyY(), 62, 12);
    }

    private void commanderButton(final GuiGraphicsExtractor g, final GuiStyle.Palette p, final int mouseX, final int mouseY) {
        final int x = this.commanderX();
        final int y = this.box.strategyY();
        final boolean hover = this.onCommander(mouseX, mouseY);
        g.fill(x, y, x + 62, y + 12, hover ? p.light() : p.mid());
        g.centeredText(this.font, Component.translatable("murimcraft.war.command.open"), x + 31, y + 2, 0xFFEFE8DA);
        if (hover) g.setTooltipForNextFrame(this.font, this.font.split(Component.translatable("murimcraft.war.table.commander.tip"), 180), mouseX, mouseY);
    }

    /** Open the commander screen, on the side of the selected own army if one is held. */
    private void openCommander() {
        UiFx.tab();
        String army = "";
        final WarIntelSync intel = WarIntelClient.intel();
        if (intel != null && this.selectedUnit.own() && this.selectedUnit.key() >= 0) {
            for (final WarIntelSync.UnitLine u : intel.units()) {
                if (u.index() == this.selectedUnit.key() && !u.commander()) {
                    army = Commanders.sideKey(u.warId(), u.sect());
                }
            }
        }
        this.minecraft.gui.setScreen(new CommanderScreen(this, army));
    }

    /** Labels for up to three sects' first held cells, and the first front cell. */
    private void sites(final GuiGraphicsExtractor g, final double cellW, final double cellH) {
        final LinkedHashMap<String, WarTableView.Cell> marks = new LinkedHashMap<>();
        WarTableView.Cell front = null;
        for (final WarTableView.Cell cell : this.view.cells()) {
            if (cell.owner().isEmpty()) continue;
            // Only the first contested cell is kept for the Front label. Contested cells never
            // count as a sect's site.
            if (cell.contested()) { if (front == null) front = cell; continue; }
            marks.putIfAbsent(cell.owner(), cell);
        }
        int drawn = 0;
        for (final Map.Entry<String, WarTableView.Cell> entry : marks.entrySet()) {
            // At most three sects get a site label, in the order their first held cell appears.
            if (drawn >= 3) break;
            final WarTableView.Cell cell = entry.getValue();
            final String name = cell.label() == null || cell.label().isEmpty()
                || cell.label().equals("territory") || cell.label().equals("front") ? shortSect(entry.getKey()) : words(cell.label());
            this.siteMark(g, cell, name, cellW, cellH);
            drawn++;
        }
        if (front != null && drawn < 4) this.siteMark(g, front, "Front", cellW, cellH);
    }

    /**
     * A pin inside the cell and a label placed clear of the boxes this frame already took.
     */
    private void siteMark(final GuiGraphicsExtractor g, final WarTableView.Cell cell, final String label, final double cellW, final double cellH) {
        final int x = this.mapX + (int) ((cell.x() + 0.15 - this.panX) * cellW);
        final int y = this.mapY + (int) ((cell.z() + 0.62 - this.panZ) * cellH);
        // A pin whose anchor lies off the map is skipped entirely, label included.
        if (x < this.mapX || y < this.mapY || x >= this.mapX + this.mapW || y >= this.mapY + this.mapH) return;
        g.fill(x - 1, y - 1, x + 4, y + 4, 0xFF050407);
        g.fill(x, y, x + 3, y + 3, 0xFFE0302A);
        this.taken.add(new MapLabels.Box(x - 1, y - 1, x + 4, y + 4));
        final MapLabels.Box at = MapLabels.place(x, y, this.font.width(label) + 4, LINE + 1,
            new MapLabels.Box(this.mapX + 1, this.mapY, this.mapX + this.mapW - 1, this.mapY + this.mapH), this.taken);
        // A null placement means no free spot was found. The pin stays, without a label.
        if (at == null) return;
        this.taken.add(at);
        g.fill(at.x0(), at.y0(), at.x1(), at.y1(), 0xFF050407);
        g.fill(at.x0() + 1, at.y0() + 1, at.x1() - 1, at.y1() - 1, 0xE0120E15);
        g.text(this.font, label, at.x0() + 3, at.y0() + 2, 0xFFEFE8DA, false);
    }

    /** A short map name for a sect id. */
    private static String shortSect(final String id) {
        // Only the part after the last colon is used, so both "ns:path" and a bare "path" work.
        final String path = id.substring(id.lastIndexOf(':') + 1);
        return switch (path) {
            case "shaolin" -> "Shaolin";
            case "wudang" -> "Wudang";
            case "mount_hua" -> "Hua";
            case "emei" -> "Emei";
            case "qingcheng" -> "Qingcheng";
            case "kunlun" -> "Kunlun";
            case "heavenly_demon" -> "Cult";
            case "namgung" -> "Namgung";
            // Unknown sects are cut to 8 characters to keep map labels short.
            default -> path.length() > 8 ? path.substring(0, 8) : path;
        };
    }

    private WarTableView.Cell cellAt(final int x, final int z) {
        for (final WarTableView.Cell cell : this.view.cells()) {
            if (cell.x() == x && cell.z() == z) {
                return cell;
            }
        }
        return null;
    }

    private boolean border(final WarTableView.Cell cell, final int dx, final int dz) {
        final String neighbor = this.ownerAt(cell.x() + dx, cell.z() + dz);
        return !cell.owner().equals(neighbor);
    }

    private String ownerAt(final int x, final int z) {
        for (final WarTableView.Cell cell : this.view.cells()) {
            if (cell.x() == x && cell.z() == z) {
                return cell.owner();
            }
        }
        return "";
    }

    private double cellW() {
        return this.box.cell(this.zoom);
    }

    /**
     * Cells are square, so both axes use the same size.
     */
    private double cellH() {
        return this.cellW();
    }

    // ===== input ================================================================

    /**
     * Draw every control's box, shadow and label from the same layout geometry the hit
     * test reads, and tip the control under the cursor, so a drawn rectangle is clickable
     * and nothing else.
     */
    private void buttons(final GuiGraphicsExtractor g, final GuiStyle.Palette p, final int mouseX, final int mouseY) {
        final WarTableControls.Control over = this.box.hit(mouseX, mouseY, this.routesShown());
        for (int i = 0; i < WarTableControls.BUTTONS.length; i++) {
            final WarTableControls.Control control = WarTableControls.BUTTONS[i];
            final int x = this.box.buttonX(i);
            final int y = this.box.buttonY(i);
            final int w = this.box.buttonW(i);
            // Every button except Close is greyed out when the viewer cannot command, but it still
            // draws and shows a tip.
            final boolean live = control == WarTableControls.Control.CLOSE || this.view.canCommand();
            final boolean hot = over == control;
            final int fill = hot ? p.light() : (live ? p.mid() : 0xFF3A342C);
            g.fill(x, y, x + w, y + 13, fill);
            g.fill(x, y + 13 - 1, x + w, y + 13, 0x66000000); // a shadow along the bottom edge
            // colour accent for a maneuver, in its order's colour
            if (control.maneuver()) g.fill(x, y, x + 2, y + 13 - 1,
                orderColor(control.name().toLowerCase(Locale.ROOT)));
            // The short label is used when the full one would not fit with 2 px to spare on each
            // side.
            final String label = this.font.width(control.label) <= w - 4 ? control.label : control.shortLabel;
            g.centeredText(this.font, Component.literal(label), x + w / 2 + 1, y + 3, live ? 0xFFEFE8DA : 0xFFA69D8F);
        }

        // a tooltip for the order or close button under the cursor
        if (over.order() || over == WarTableControls.Control.CLOSE) this.buttonTip(g, over, mouseX, mouseY);
    }

    private void buttonTip(final GuiGraphicsExtractor g, final WarTableControls.Control control, final int mouseX, final int mouseY) {
        final List<FormattedCharSequence> tip = new ArrayList<>(this.font.split(Component.translatable(control.tipKey()), 180));
        if (control.order() && !this.view.canCommand()) {
            tip.addAll(this.font.split(Component.translatable("murimcraft.war.table.button.rank"), 180));
        }
        this.tipX0 = mouseX;
        this.tipY0 = mouseY;
        this.tipX1 = mouseX + 1;
        this.tipY1 = mouseY + 1;
        g.setTooltipForNextFrame(this.font, tip, this::placeTip, mouseX, mouseY, false);
    }

    /** Place the button tip left of the map, or above the cursor if that would cover the map or the cursor. */
    private Vector2ic placeTip(final int screenW, final int screenH, final int mouseX, final int mouseY, final int tipW, final int tipH) {
        int x = this.x0 + 4;
        final int limit = this.mapX - tipW - 4;
        // The tip is pushed left so it ends 4 px before the map, unless that would put it
        // off-screen.
        if (limit >= 2) x = Math.min(x, limit);
        int y = Math.max(this.textTop, mouseY - tipH - 6);
        if (overlaps(x, y, tipW, tipH, this.mapX, this.mapY, this.mapW, this.mapH)
            || overlaps(x, y, tipW, tipH, this.tipX0, this.tipY0, Math.max(1, this.tipX1 - this.tipX0), Math.max(1, this.tipY1 - this.tipY0))) {
            x = Math.clamp(mouseX - tipW / 2, 2, Math.max(2, screenW - tipW - 2));
            y = Math.max(2, mouseY - tipH - 8);
        }
        // Both coordinates are finally kept at least 2 px inside the screen.
        return new Vector2i(Math.clamp(x, 2, Math.max(2, screenW - tipW - 2)), Math.clamp(y, 2, Math.max(2, screenH - tipH - 2)));
    }

    private static boolean overlaps(final int x, final int y, final int w, final int h, final int ox, final int oy, final int ow, final int oh) {
        return x < ox + ow && x + w > ox && y < oy + oh && y + h > oy;
    }

    // ===== clicks ===============================================================

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // The window may have been resized since the last frame, so the layout is rebuilt before
        // any hit test reads it.
        this.layout();
        final int mx = (int) event.x();
        final int my = (int) event.y();
        if (event.button() == 1 && this.onCommander(mx, my)) {
            this.openCommander();
            return true;
        }
        if (event.button() == 1 && this.box.hit(mx, my) == WarTableControls.Control.STRATEGY) {
            this.press(WarTableControls.Control.STRATEGY, mx, my);
            return true;
        }
        if (event.button() == 1) {
            for (final WarLedgerTabs.Tab t : WarLedgerTabs.Tab.values()) {
                if (GuiStyle.inside(mx, my, this.tabX[t.ordinal()], this.box.bandY(), this.tabW[t.ordinal()], 13)) {
                    this.tab = t;
                    UiFx.tab();
                    return true;
                }
            }
        }
        if (!this.mapView()) {
            if (event.button() == 1 && this.ledgerHit != null && this.clickRow(this.ledgerHit)) return true;
            return super.mouseClicked(event, doubleClick);
        }
        final WarTableControls.Control control = this.box.hit(mx, my, this.routesShown());
        if (event.button() == 3 && (control == WarTableControls.Control.MAP || control.route())) {
            this.orderAt(mx, my);
            return true;
        }
        if (event.button() != 1) return super.mouseClicked(event, doubleClick);
        if (WarIntelClient.intel() != null && this.outlineHit != null
            && GuiStyle.inside(mx, my, this.x0 + 4, this.textTop, this.textW + 4, this.textH) && this.clickRow(this.outlineHit)) {
            return true;
        }
        if (control == WarTableControls.Control.NONE) return super.mouseClicked(event, doubleClick);
        this.press(control, mx, my);
        return true;
    }

    /** Act on a control: open strategy, start a map drag, close, choose a route, toggle a layer or send an order. */
    public void press(final WarTableControls.Control control, final double mx, final double my) {
        // press() is public and can run before init() has built a layout, so it makes one if
        // needed.
        if (this.box == null) this.layout();
        switch (control) {
            case STRATEGY -> {
                UiFx.tab();
                ClientPacketDistributor.sendToServer(new StrategyAction("open", "", "", "seats", 0));
            }
            case MAP -> {
                this.mapDrag = true;
                this.pressX = mx;
                this.pressY = my;
            }
            case CLOSE -> this.onClose();
            case ROUTE_ROAD, ROUTE_WALK -> {
                final String profile = control == WarTableControls.Control.ROUTE_WALK ? "walk" : "march";
                // A route profile can only be chosen when this pick's answer contains it.
                // Otherwise the click does nothing and plays no sound.
                if (this.option(profile) != null) {
                    WarMapClient.routeChoice = profile;
                    UiFx.tab();
                }
            }
            case NONE -> {
            }
            default -> {
                if (control.layer()) {
                    final int i = control.layerIndex();
                    this.layer[i] = !this.layer[i];
                    UiFx.tab();
                    // A layer toggle returns here, so it never builds or sends an order.
                    return;
                }
                UiFx.tab();
                // Only maneuvers are remembered for the confirmation flash.
                if (control.maneuver()) this.lastOrder = control;
                final WarTableOrder order = WarTableControls.order(control, this.view, this.mySect(), this.pickedX, this.pickedZ,
                    this.selectedUnit.orderFilter(), this.selectedUnit.own() ? this.selectedUnit.sect() : "");
                // A route is attached only to a maneuver, and only when the current answer is for
                // the picked cell.
                this.send(control.maneuver() && this.routesShown()
                    ? WarTableControls.withRoute(order, WarMapClient.routeChoice) : order);
            }
        }
    }

    /**
     * Order click: pick the cell under the cursor and issue the obvious order there.
     */
    private void orderAt(final int mx, final int my) {
        final int[] cell = WarTableControls.cellAt(this.box, this.panX, this.panZ, this.zoom, mx, my);
        if (cell == null) {
            this.notice(Component.translatable("murimcraft.war.table.off_map"), true);
            return;
        }
        this.pickedX = cell[0];
        this.pickedZ = cell[1];
        this.queryRoutes();
        this.press(WarTableControls.smart(this.view, this.tokens(), this.mySect(), cell[0], cell[1]), mx, my);
    }


    /** Set the selection, share it with the map, and refresh routes for the pick. */
    private void select(final WarSelection next) {
        this.selectedUnit = next;
        WarMapClient.selection = next; // the glow speaks of the same side the orders take
        // A new selection changes which forces a route is asked for, so routes are requested again
        // for the current pick.
        if (this.pickedX != Integer.MIN_VALUE) this.queryRoutes();
    }

    /**
     * Select the token under the cursor. Returns true when one of your own forces was grabbed.
     */
    private boolean selectAt(final int mx, final int my) {
        final WarToken token = this.tokenAt(mx, my);
        if (token == null) {
            if (!this.selectedUnit.own()) this.select(WarSelection.NONE);
            return false;
        }
        // a token without an order stands in for an ordered token of its sect on the same cell
        final WarToken own = token.order().isEmpty() ? this.ownAt(token.sect(), token.cellX(), token.cellZ()) : token;
        if (own == null) {
            // This token belongs to no ordered force of its sect here. It can only be looked at,
            // and it replaces the selection only while no own selection is held.
            if (!this.selectedUnit.own()) this.select(this.selectedUnit.toggle(WarSelection.look(token, this.keyOf(token)))); // a read-only look toggles too
            return false;
        }
        // an orderless token grabs the whole side, an ordered one just itself
        final WarSelection next = token.order().isEmpty() ? WarSelection.allOwn(own.sect())
            : WarSelection.own(own, this.keyOf(own));
        // clicking the same selection again drops it
        this.select(this.selectedUnit.toggle(next));
        // The tick's value is 6 while something stays selected and 0 after a toggle clears the
        // selection.
        UiFx.tick(this.selectedUnit.active() ? 6 : 0); // a higher tick while something stays selected
        return true;
    }

    /**
     * An ordered token of the sect on the cell, or null.
     */
    private WarToken ownAt(final String sect, final int x, final int z) {
        for (final WarToken token : this.tokens()) {
            if (token.sect().equals(sect) && token.cellX() == x && token.cellZ() == z && !token.order().isEmpty()) {
                return token;
            }
        }
        return null;
    }

    private String mySect() {
        // An empty string stands for no sect, either before the client is ready or when the player
        // has none.
        return this.minecraft == null || this.minecraft.player == null ? ""
            : MurimAttachments.get(this.minecraft.player).sect().map(Object::toString).orElse("");
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        if (!this.mapDrag) return super.mouseDragged(event, dx, dy);
        // Dividing by at least 4 px per cell bounds how far one drag event can pan when the zoom
        // makes cells tiny.
        this.panX -= dx / Math.max(4.0, this.cellW());
        this.panZ -= dy / Math.max(4.0, this.cellH());
        this.clampPan();
        return true;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        // A release within 4 px of the press counts as a click and picks a token or cell. A longer
        // movement was a drag and picks nothing.
        if (this.mapDrag && Math.hypot(event.x() - this.pressX, event.y() - this.pressY) < 4) this.pick((int) event.x(), (int) event.y());
        this.mapDrag = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double scrollX, final double scrollY) {
        // over the map the wheel zooms about the cursor; elsewhere it scrolls the page, outline or text column
        this.layout();
        if (this.mapView() && GuiStyle.inside((int) x, (int) y, this.mapX, this.mapY, this.mapW, this.mapH)) {
            this.zoomAt(x, y, scrollY);
            return true;
        }
        if (!this.mapView()) {
            final int i = this.tab.ordinal();
            // Each wheel notch moves the open page a fixed 33 pixels (11 * 3), whatever the
            // wheel's magnitude, because only the sign is used. The upper bound is applied on the
            // next draw, when the page height is known.
            this.ledgerScroll[i] = Math.max(0, this.ledgerScroll[i] - (int) Math.signum(scrollY) * 11 * 3);
            return true;
        }
        if (WarIntelClient.intel() != null) {
            // The outline scrolls the same 33 pixels per notch. Its upper clamp happens in
            // outliner() on the next frame.
            this.outlineScroll = Math.max(0, this.outlineScroll - (int) Math.signum(scrollY) * 11 * 3);
            return true;
        }
        // The text column scrolls three lines per notch. The bound here is only the line count;
        // textColumn() tightens it to lines minus visible rows on the next frame.
        this.scroll = Math.clamp(this.scroll - (int) Math.signum(scrollY) * 3, 0, Math.max(0, this.lines.size()));
        return true;
    }

    /** Scale about a screen point: the cell under the cursor keeps its place on screen. */
    private void zoomAt(final double x, final double y, final double wheel) {
        final WarMapLens.View next = WarMapLens.zoomAt(new WarMapLens.View(this.panX, this.panZ, this.zoom),
            this.mapX, this.mapY, this.mapW, this.mapH, x, y, wheel);
        this.panX = next.panX();
        this.panZ = next.panZ();
        this.zoom = next.zoom();
        this.clampPan();
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final int key = event.key();
        // opens the commander screen from any tab
        if (key == 6) {
            this.openCommander();
            return true;
        }
        // cycles the ledger tabs; with shift, backwards
        if (key == 43) {
            final WarLedgerTabs.Tab[] all = WarLedgerTabs.Tab.values();
            // Stepping backwards adds length - 1 instead of subtracting one, so the modulo never
            // sees a negative number. With five tabs, shift from the first tab (ordinal 0) gives
            // (0 + 4) % 5 = 4, the last tab.
            this.tab = all[(this.tab.ordinal() + (event.hasShiftDown() ? all.length - 1 : 1)) % all.length];
            return true;
        }
        // the digit row: an order on the map, or a tab
        if (key >= 30 && key <= 39) {
            // The digit row is mapped so the last key of the run gives digit 0 and the others
            // count up from 1. Key 30 gives 1, key 38 gives 9, and key 39 gives 0.
            final int digit = key == 39 ? 0 : key - 30 + 1;
            final WarTableControls.KeyAction action = WarTableControls.digit(digit, this.mapView(), WarLedgerTabs.Tab.values().length);
            if (action.order() != null) { this.press(action.order(), 0, 0); return true; }
            if (action.tab() >= 0) {
                this.tab = WarLedgerTabs.Tab.values()[action.tab()];
                return true;
            }
            return super.keyPressed(event);
        }
        // Outside the map tab, pan, zoom and recentre keys are not handled here.
        if (!this.mapView()) {
            return super.keyPressed(event); // a summary grid has no map to steer
        }
        // recentre on our forces or seat
        if (key == 9) { this.recenter(); return true; }
        final double dx = key == 80 ? -PAN_STEP : (key == 79 ? PAN_STEP : 0);
        final double dz = key == 82 ? -PAN_STEP : (key == 81 ? PAN_STEP : 0);
        if (dx != 0 || dz != 0) {
            this.panX += dx;
            this.panZ += dz;
            this.clampPan();
            return true;
        }
        // zoom keys, about the map's centre
        final int wheel = key == 46 || key == 87 ? 1
            : (key == 45 || key == KEYPAD_SUBTRACT ? -1 : 0);
        if (wheel != 0) {
            this.layout();
            // The zoom keys zoom about the map's centre instead of the cursor.
            this.zoomAt(this.mapX + this.mapW / 2.0, this.mapY + this.mapH / 2.0, wheel);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // When opened from another screen, closing just goes back to it. No close order reaches
        // the server, and the table session continues.
        if (this.parent != null && this.minecraft != null) {
            this.select(WarSelection.NONE);
            this.minecraft.gui.setScreen(this.parent);
            return;
        }
        // The flag makes sure the close order is sent once, even if onClose runs again.
        if (!this.closed) {
            this.closed = true;
            this.send(WarTableControls.CLOSE_ORDER); // tell the server the table is closed
        }
        this.select(WarSelection.NONE);
        super.onClose();
    }

    private void pick(final int mx, final int my) {
        // A token click takes priority. A cell is picked only when no own force was grabbed.
        if (this.selectAt(mx, my)) return; // a unit was selected, no cell pick
        final int[] cell = WarTableControls.cellAt(this.box, this.panX, this.panZ, this.zoom, mx, my);
        if (cell == null) {
            this.notice(Component.translatable("murimcraft.war.table.off_map"), true);
            return;
        }
        this.pickedX = cell[0];
        this.pickedZ = cell[1];
        this.queryRoutes();
        UiFx.tab();
    }

    /**
     * Centre the camera on one of our shown forces, else on a cell we hold, else on home.
     */
    private void recenter() {
        final String sect = this.mySect();
        double cx = WarMapClient.homeX;
        double cz = WarMapClient.homeZ;
        boolean found = false;
        for (final WarToken token : this.shown) {
            // An empty sect matches nothing, so a player without a sect always lands on home.
            if (!sect.isEmpty() && token.sect().equals(sect)) {
                cx = token.cellX(); cz = token.cellZ(); found = true; break;
            }
        }
        if (!found) {
            for (final WarTableView.Cell cell : this.view.cells()) {
                if (!sect.isEmpty() && sect.equals(cell.owner())) {
                    cx = cell.x(); cz = cell.z(); found = true; break;
                }
            }
        }
        if (!found) {
            // Nothing of ours was found, so the camera centres on home and the notice says so.
            this.notice(Component.translatable("murimcraft.war.table.recenter.none"), false);
        }
        final WarMapLens.View next = WarMapLens.recenter(new WarMapLens.View(this.panX, this.panZ, this.zoom), cx, cz);
        this.panX = next.panX();
        this.panZ = next.panZ();
        this.clampPan();
    }

    private void clampPan() {
        // Any call that clamps marks the camera as moved by the player. After this, a new home
        // serial no longer pulls the camera back.
        this.panned = true; // a deliberate pan, kept across the same open's packets
        // The pan limit is in cells. 468750 cells * 64 blocks = 30,000,000 blocks from the origin.
        this.panX = Math.clamp(this.panX, -468750.0, 468750.0); // the world border, in cells
        this.panZ = Math.clamp(this.panZ, -468750.0, 468750.0);
    }

    // ===== hit tests ============================================================
    /**
     * The map tokens once received, otherwise none.
     */
    private List<WarToken> tokens() {
        // Until the first token packet arrives, the map shows no tokens at all, instead of
        // whatever the list held before.
        return !WarMapClient.received ? List.of() : WarMapClient.tokens;
    }

    private WarToken tokenAt(final int mouseX, final int mouseY) {
        WarToken hit = null;
        // the hit box is a little larger than the mark, pennant included
        for (final WarToken token : this.shown) {
            final int x = this.mapX + (int) ((token.cellX() + markX(token) - this.panX) * this.cellW());
            final int y = this.mapY + (int) ((token.cellZ() + markZ(token) - this.panZ) * this.cellH());
            final int s = markSize(token);
            final int tall = markTall(token);
            // The hit box starts 6 px above the mark so a commander's pennant is clickable, and
            // reaches 7 px past the right and bottom edges.
            if (GuiStyle.inside(mouseX, mouseY, x - 1, y - 6, s + 8, tall + 8)) {
                // There is no early return, so where marks overlap, the last token in paint order
                // (the one drawn on top) wins.
                hit = token; // later tokens paint over earlier ones, so the last hit wins
            }
        }
        return hit;
    }

    /** Mark size: fixed when drawn per cell, else by kind and troop count. */
    private int markSize(final WarToken token) {
        if (WarMapLens.perCell(this.zoom)) return 9; // the per cell mark
        // A soldier mark grows by one pixel per 12 troops, capped at 24 troops. So 0 to 11 troops
        // draw 6 px, 12 to 23 draw 7 px, and 24 or more draw 8 px. Commanders are always 8 px.
        return token.commander() ? 8 : 6 + Math.min(token.troops(), 24) / 12;
    }

    /** Commanders stand taller, room for their pennant. */
    private int markTall(final WarToken token) {
        final int s = markSize(token);
        return token.commander() && !WarMapLens.perCell(this.zoom) ? s + 7 : s;
    }

    /**
     * Per cell: each side's share of the cell's troops as a coloured bar, the total named beside it.
     */
    private void cellMark(final GuiGraphicsExtractor g, final WarToken token, final int x, final int y, final int s) {
        final List<WarToken> sides = WarMapLens.onCell(this.tokens(), token.cellX(), token.cellZ());
        int total = 0;
        for (final WarToken side : sides) total += Math.max(0, side.troops());
        int at = x;
        for (int i = 0; i < sides.size(); i++) {
            // Each side gets a width in proportion to its troops, at least 1 px. The last side
            // takes whatever is left, so rounding never leaves a gap or an overrun. For example,
            // with s = 9 and sides of 3 and 6 troops: the first is round(27 / 9) = 3 px and the
            // last takes 9 - 3 = 6 px.
            final int w = i == sides.size() - 1 ? x + s - at
                : Math.max(1, Math.round((float) (s * Math.max(0, sides.get(i).troops())) / Math.max(1, total)));
            g.fill(at, y, Math.min(x + s, at + w), y + s, faction(sides.get(i).sect()));
            at += w;
            // Once the bar is full, any remaining sides are dropped instead of drawn past the
            // mark.
            if (at >= x + s) break;
        }
        if (sides.isEmpty()) g.fill(x, y, x + s, y + s, faction(token.sect())); // no sides found: the token's own colour
        this.boxLabel(g, WarFormat.count(total), x + s + 3, y);
    }

    /**
     * A small dark box for a count, flipped left when the map's right edge runs out.
     */
    private void boxLabel(final GuiGraphicsExtractor g, final String text, int x, final int y) {
        final int w = this.font.width(text) + 4;
        final int h = LINE + 1;
        // Near the map's right edge the label flips to the mark's left side, 12 px further back to
        // clear the mark.
        if (x + w > this.mapX + this.mapW - 2) x = x - w - 12;
        // Labels that would still cross the map's edge are not drawn.
        if (x < this.mapX + 2 || y < this.mapY + 1 || y + h > this.mapY + this.mapH - 1) return;
        this.taken.add(new MapLabels.Box(x - 1, y - 1, x + w + 1, y + h + 1));
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF050407);
        g.fill(x, y, x + w, y + h, 0xE0120E15);
        g.text(this.font, text, x + 2, y + 1, 0xFFEFE8DA, false);
    }

    private WarToken tokenOnLine(final int mouseX, final int mouseY) {
        final int rows = Math.max(1, this.textH / LINE);
        for (int i = 0; i < rows && this.scroll + i < this.lines.size(); i++) {
            final int line = this.scroll + i;
            if (line < this.lineToken.size() && this.lineToken.get(line) != null
                && GuiStyle.inside(mouseX, mouseY, this.x0 + 4, this.textTop + i * LINE, this.textW, LINE)) {
                return this.lineToken.get(line);
            }
        }
        return null;
    }

    private static boolean same(final WarToken a, final WarToken b) {
        return a.sect().equals(b.sect()) && a.cellX() == b.cellX() && a.cellZ() == b.cellZ() && a.commander() == b.commander();
    }

    // ===== coordinates ==========================================================
    private int center(final int cellIndex, final double cell, final boolean horizontal) {
        final double along = cellIndex + 0.5 - (horizontal ? this.panX : this.panZ);
        return (horizontal ? this.mapX : this.mapY) + (int) (along * cell);
    }

    private int[] seat(final String sect) {
        for (final WarTableView.Cell cell : this.view.cells()) {
            if (sect.equals(cell.owner())) {
                return new int[]{cell.x(), cell.z()};
            }
        }
        // A sect with no held cell puts its war-line end at cell 4,4.
        return new int[]{4, 4};
    }

    // ===== drawing helpers ======================================================
    private void line(final GuiGraphicsExtractor g, final int x0, final int y0, final int x1, final int y1, final int color) {
        final int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        if (steps == 0) {
            return;
        }
        for (int i = 0; i <= steps; i++) {
            // The line is drawn one pixel per step of the longer axis, with integer interpolation.
            // Pixels outside the map are skipped, so it clips to the map.
            final int x = x0 + (x1 - x0) * i / steps;
            final int y = y0 + (y1 - y0) * i / steps;
            if (x >= this.mapX && y >= this.mapY && x < this.mapX + this.mapW && y < this.mapY + this.mapH) {
                g.fill(x, y, x + 1, y + 1, color);
            }
        }
    }

    // when the last order was confirmed; its target flashes briefly
    private long orderFlashAt;

    /**
     * Each ordered token's order: a moving dashed arrow to the target while it marches,
     * and a mark on the target shaped by the order, in the order's colour.
     */
    private void orders(final GuiGraphicsExtractor g, final double cellW, final double cellH, final long now) {
        // A confirmed order flashes for 1.2 s after its answer arrives.
        final boolean flash = now - this.orderFlashAt < 1200;
        for (final WarToken token : this.tokens()) {
            if (token.order().isEmpty()) {
                continue;
            }
            final int color = orderColor(token.order());
            final int fx = this.mapX + (int) ((token.cellX() + markX(token) + lean(token, true, now) - this.panX) * cellW) + 3;
            final int fz = this.mapY + (int) ((token.cellZ() + markZ(token) + lean(token, false, now) - this.panZ) * cellH) + 3;
            final int tx = this.center(token.targetX(), cellW, true);
            final int tz = this.center(token.targetZ(), cellH, false);
            if (token.marching()) {
                // dashes drift with the clock while the force marches
                this.dashes(g, fx, fz, tx, tz, color, (int) (now / 60 % 8));
                this.arrowHead(g, fx, fz, tx, tz, color);
            }
            // The target mark's radius is a quarter of a cell, at least 4 px.
            final int r = Math.max(4, (int) Math.min(cellW, cellH) / 4);
            // a growing frame around the target of a just-confirmed order
            if (flash && this.isFlashTarget(token)) {
                // The flash frame grows one pixel every 100 ms and wraps after 4 steps, so it
                // pulses 0 to 3 px outward.
                final int grow = (int) ((now - this.orderFlashAt) / 100 % 4);
                this.frame(g, tx - r - 2 - grow, tz - r - 2 - grow, tx + r + 2 + grow, tz + r + 2 + grow, color);
            }
            this.mark(g, token.order(), tx, tz, r, color);
        }
    }

    /** Whether a token carries the just-confirmed order, within the current own selection if any. */
    private boolean isFlashTarget(final WarToken token) {
        // The flash matches by order name. With an own selection held, only the selected forces
        // flash.
        return this.lastOrder != null
            && token.order().equals(this.lastOrder.name().toLowerCase(Locale.ROOT))
            && (!this.selectedUnit.own() || this.selectedUnit.matches(token, -1));
    }

    /** The target mark for an order. */
    private void mark(final GuiGraphicsExtractor g, final String order, final int x, final int y, final int r, final int color) {
        // The mark is centred on the target, so a target outside the map draws no mark at all.
        if (x < this.mapX || y < this.mapY || x >= this.mapX + this.mapW || y >= this.mapY + this.mapH) {
            return;
        }
        final int dark = 0xFF050407;
        switch (order) {
            case "move" -> {
                this.frame(g, x - r - 1, y - r - 1, x + r + 2, y + r + 2, dark);
                this.frame(g, x - r, y - r, x + r + 1, y + r + 1, color); // a square frame
            }
            case "attack" -> {
                for (int i = -r; i <= r; i++) {
                    g.fill(x + i - 1, y + i - 1, x + i + 2, y + i + 2, dark);
                    g.fill(x + i - 1, y - i - 1, x + i + 2, y - i + 2, dark);
                }
                for (int i = -r; i <= r; i++) { // two strokes laying down a cross
                    g.fill(x + i, y + i, x + i + 1, y + i + 1, color);
                    g.fill(x + i, y - i, x + i + 1, y - i + 1, color);
                }
            }
            case "hold" -> {
                g.fill(x - r - 1, y + r - 1, x + r + 2, y + r + 3, dark); // a bar under the target
                g.fill(x - r, y + r, x + r + 1, y + r + 2, color);
            }
            case "retreat" -> { // a chevron pointing back
                for (int i = 0; i <= r; i++) {
                    g.fill(x - i - 1, y - r + i - 1, x - i + 2, y - r + i + 2, dark);
                    g.fill(x - i - 1, y + r - i - 1, x - i + 2, y + r - i + 2, dark);
                }
                for (int i = 0; i <= r; i++) {
                    g.fill(x - i, y - r + i, x - i + 1, y - r + i + 1, color);
                    g.fill(x - i, y + r - i, x - i + 1, y + r - i + 1, color);
                }
            }
            case "reinforce" -> {
                g.fill(x - r - 1, y - 2, x + r + 2, y + 3, dark); // a plus sign
                g.fill(x - 2, y - r - 1, x + 3, y + r + 2, dark);
                g.fill(x - r, y - 1, x + r + 1, y + 2, color);
                g.fill(x - 1, y - r, x + 2, y + r + 1, color);
            }
            default -> {
            }
        }
    }

    /** A rectangle outline clipped to the map. */
    private void frame(final GuiGraphicsExtractor g, final int x0, final int y0, final int x1, final int y1, final int color) {
        final int cx0 = Math.max(this.mapX, x0);
        final int cy0 = Math.max(this.mapY, y0);
        final int cx1 = Math.min(this.mapX + this.mapW, x1);
        final int cy1 = Math.min(this.mapY + this.mapH, y1);
        if (cx1 <= cx0 || cy1 <= cy0) {
            return;
        }
        // An edge is drawn only when that side of the rectangle lies within the map. A clipped
        // side stays open instead of appearing as a false border.
        if (y0 >= this.mapY) g.fill(cx0, y0, cx1, y0 + 1, color);
        if (y1 <= this.mapY + this.mapH) g.fill(cx0, y1 - 1, cx1, y1, color);
        if (x0 >= this.mapX) g.fill(x0, cy0, x0 + 1, cy1, color);
        if (x1 <= this.mapX + this.mapW) g.fill(x1 - 1, cy0, x1, cy1, color);
    }

    /** A march in broken strokes, so it never reads as a border. */
    private void dashes(final GuiGraphicsExtractor g, final int x0, final int y0, final int x1, final int y1,
                        final int color, final int phase) {
        final int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        if (steps == 0) {
            return;
        }
        for (int i = 0; i <= steps; i++) {
            // phase slides the ink one step at a time; 5 inked steps then a 3 step gap
            if (Math.floorMod(i - phase, 8) >= 5) continue;
            final int x = x0 + (x1 - x0) * i / steps;
            final int y = y0 + (y1 - y0) * i / steps;
            if (x >= this.mapX && y >= this.mapY && x + 2 <= this.mapX + this.mapW && y + 2 <= this.mapY + this.mapH) {
                g.fill(x, y, x + 2, y + 2, color);
            }
        }
    }

    /** The march's pointed end, two short strokes back along the route. */
    private void arrowHead(final GuiGraphicsExtractor g, final int x0, final int y0, final int x1, final int y1, final int color) {
        final double len = Math.hypot(x1 - x0, y1 - y0);
        // Routes shorter than 8 px get no head, because the wings would reach back past the start.
        if (len < 8) {
            return; // too short to point
        }
        final double ux = (x1 - x0) / len;
        final double uy = (y1 - y0) / len;
        // The arrow's wings start 9 px back from the target and sit 4 px to either side of the
        // route. Their tips meet 3 px short of the target, so the head does not cover the target
        // mark.
        final int bx = (int) (x1 - ux * 9);
        final int by = (int) (y1 - uy * 9);
        for (int side = -1; side <= 1; side += 2) {
            final int wx = (int) (bx - uy * 4 * side);
            final int wy = (int) (by + ux * 4 * side);
            this.line(g, (int) (x1 - ux * 3), (int) (y1 - uy * 3), wx, wy, color);
        }
    }

    /**
     * How far a marching token leans toward its target, wobbling gently over time;
     * a standing force does not lean.
     */
    private static double lean(final WarToken token, final boolean axisX, final long now) {
        if (!token.marching()) return 0.0;
        final double dx = token.targetX() - token.cellX();
        final double dz = token.targetZ() - token.cellZ();
        final double len = Math.hypot(dx, dz);
        // The lean swings between 0.05 and 0.15 of a cell along the unit vector toward the target,
        // with a period of about one second (2π * 160 ms).
        final double amount = 0.10 + 0.05 * Math.sin(now / 160.0);
        // The lean is the unit vector toward the target, scaled by the wobbling amount.
        return (axisX ? dx : dz) / len * amount;
    }

    // ===== marks and faces ======================================================
    private static int orderColor(final String order) {
        return WarMapRenderer.orderColor(order);
    }

    // ===== tooltips =============================================================
    /** Tooltip lines for a cell: place, coordinates, distance, holder, status and troops. */
    private List<Component> tipLines(final WarTableView.Cell cell) {
        final List<Component> rows = new ArrayList<>();
        final String place = PlaceText.cellName(cell.label(), this.view.places(), cell.x(), cell.z());
        rows.add(Component.literal(place.isEmpty() ? "Open ground" : place));
        final LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player, the distance is measured from the viewer position in the view.
        // Without that, it is measured from 0,0.
        final int youX = player != null ? player.getBlockX() : this.view.hasViewer() ? this.view.viewerX() : 0;
        final int youZ = player != null ? player.getBlockZ() : this.view.hasViewer() ? this.view.viewerZ() : 0;
        rows.add(Component.literal(PlaceText.coords(cell.bx(), cell.bz())).withColor(0xA69D8F));
        rows.add(Component.literal(PlaceText.fromYou(cell.bx(), cell.bz(), youX, youZ)).withColor(0xA69D8F));
        rows.add(cell.owner().isEmpty() ? Component.translatable("murimcraft.war.table.tip.unclaimed") : this.sect(cell.owner()));
        rows.add(Component.translatable(cell.contested() ? "murimcraft.war.table.tip.contested"
            : (cell.owner().isEmpty() ? "murimcraft.war.table.tip.open" : "murimcraft.war.table.tip.held")));
        final List<WarToken> sides = WarMapLens.onCell(this.tokens(), cell.x(), cell.z());
        for (final WarToken side : sides) {
            rows.add(Component.translatable("murimcraft.war.table.tip.troops", this.sect(side.sect()), WarFormat.count(side.troops())));
        }
        if (cell.contested()) {
            // name the enemy of the active war when none of its troops are seen here
            final WarTableView.WarLine war = this.activeWar();
            // For a contested cell, the enemy is whichever side of the active war does not own it.
            final String enemy = war == null ? "" : (cell.owner().equals(war.attacker()) ? war.defender() : war.attacker());
            boolean seen = false;
            for (final WarToken side : sides) seen |= side.sect().equals(enemy);
            if (!enemy.isEmpty() && !seen) {
                rows.add(Component.translatable("murimcraft.war.table.tip.unseen", this.sect(enemy)));
            }
        }
        return rows;
    }

    private WarTableView.WarLine activeWar() {
        for (final WarTableView.WarLine line : this.view.wars()) if ("active".equals(line.end())) return line;
        return null;
    }

    /** The translated name of a sect id, keyed sect.<ns>.<path>. */
    private Component sect(final String id) {
        // An id that does not parse is shown as written. Null shows as empty.
        final Identifier parsed = Identifier.tryParse(id);
        if (parsed == null) {
            return Component.literal(id == null ? "" : id);
        }
        return Component.translatable("sect." + parsed.getNamespace() + "." + parsed.getPath());
    }

    private static String words(final String snake) {
        if (snake == null || snake.isEmpty()) {
            return "";
        }
        // fixed wording for known terms; anything else is title-cased from snake case
        final String phrase = switch (snake) {
            case "claim_site" -> "Claim on a site";
            case "small" -> "Small";
            case "medium" -> "Medium";
            case "large" -> "Large";
            case "active" -> "Active";
            case "territory" -> "Territory";
            case "front" -> "Front";
            case "battles" -> "Battles";
            case "sites" -> "Sites";
            case "caravans" -> "Caravans";
            case "missions" -> "Missions";
            case "captains" -> "Captains";
            case "goal" -> "Goal";
            default -> null;
        };
        if (phrase != null) {
            return phrase;
        }
        final String[] parts = snake.split("_");
        final StringBuilder text = new StringBuilder();
        for (final String part : parts) {
            if (part.isEmpty()) continue;
            if (!text.isEmpty()) text.append(' ');
            // Each snake_case part gets its first letter upper-cased. For example, "war_chest"
            // becomes "War Chest". Empty parts from repeated underscores are skipped.
            text.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return text.toString();
    }

    // ===== packets ==============================================================
    private void send(final WarTableOrder order) {
        if (order != null) {
            ClientPacketDistributor.sendToServer(order);
        }
    }

    private String truces() {
        if (this.view.truces().isEmpty()) return "truces: none";
        final StringBuilder text = new StringBuilder("truces");
        for (final WarTableView.TruceLine line : this.view.truces()) {
            text.append("  ").append(line.pair()).append(' ').append(line.minutes()).append(" m");
        }
        return text.toString();
    }

    // ===== small pure helpers ===================================================
    // where in its cell a token is drawn; commanders sit apart from foot troops
    private static double markX(final WarToken token) {
        // Commanders sit toward the cell's lower right and foot troops toward its upper left. The
        // server's fraction then shifts each token.
        return (token.commander() ? 0.62 : 0.22) + token.fracX();
    }

    private static double markZ(final WarToken token) {
        return (token.commander() ? 0.58 : 0.30) + token.fracZ();
    }

    private static int faction(final String sect) {
        return WarColors.faction(sect);
    }

}
