package com.syrobex.murimcraft.client.strategy;

import com.syrobex.murimcraft.client.city.CityMapLabels;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.client.map.MapCanvas;
import com.syrobex.murimcraft.client.map.MapUi;
import com.syrobex.murimcraft.client.map.SurveyClient;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.map.MapSurveyNet;
import com.syrobex.murimcraft.map.SurveyGrid;
import com.syrobex.murimcraft.strategy.CareerLogic;
import com.syrobex.murimcraft.strategy.StrategyAction;
import com.syrobex.murimcraft.strategy.StrategyService;
import com.syrobex.murimcraft.strategy.StrategyView;
import com.syrobex.murimcraft.strategy.StrategyWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The Strategy desk. One tabbed panel for the strategy layer — seats and merit, every settlement, the map, spies,
 * troops, the order catalogue, and the alert list.
 *
 * <p>It holds no rules. Tabs are drawn from the {@link StrategyView} snapshot, and every action is sent to the server.
 *
 * <p>Each button's hit rectangle is recorded as it is drawn, so a caller can {@code press} a button by its label without a window.
 */
public final class StrategyScreen extends Screen {
    private static final int WARNING_COLOR = 0xFF000000 | TextColor.fromLegacyFormat(StrategyService.colour(StrategyWorld.NoticeKind.WARNING)).getValue();

    private static final String[] TABS = {"seats", "site", "map", "spies", "troops", "orders", "alerts"};
    private static final String[] TAB_LABELS = {"Seats", "Settlement", "Map", "Spies", "Troops", "Orders", "Alerts"};

    /** The fifteen rows of a settlement's ledger, in screen order. Row {@code i} is read from cell {@code 7 + i}. */
    private static final String[] STATS = {"Population", "Food", "Granary", "Tax", "Trade", "Garrison", "Defence", "Morale",
            "Unrest", "Influence", "Qi density", "Crime", "Prosperity", "Recruits", "Supply"};

    private static final int ROW = 11;

    /** One hit rectangle, recorded as it is drawn so a control can be found and pressed without a window. */
    private record Button(int x, int y, int w, int h, String label, Runnable run) {
        boolean hit(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private StrategyView view;
    private String tab;
    private String selected;
    private int scroll;

    private int x0;
    private int y0;
    private int panelW;
    private int panelH;

    /** Where the body (under the tabs, above the notice) begins. */
    private int bodyTop;

    private final MapCanvas canvas = new MapCanvas();
    private boolean mapDrag;
    private double dragDist;
    private boolean legendOpen = true;
    private int outX;
    private int outW;
    private int outScroll;
    private String cultSort = "tier";
    private int sortX;
    private int sortY;
    private int sortW;
    /** Hover card for the current frame, set by the pass that draws the marks and shown by the pass that draws on top. */
    private final List<String> hover = new ArrayList<>();

    private int hoverX;
    private int hoverY;
    /** The settlement currently hovered on the map. Highlights its list row. */
    private String hoverSite = "";

    private final List<Button> buttons = new ArrayList<>();

    /** Where Escape should return to. A strategy screen opened from the desk goes back to the desk, not the world. */
    private Screen parent;

    public StrategyScreen(StrategyView view) {
        super(Component.translatable("murimcraft.strategy.title"));
        this.view = view;
        this.tab = view.tab().isBlank() ? "seats" : view.tab();
        this.selected = view.selected();
    }

    private boolean canvasReframe;

    /**
     * Receive a fresh snapshot from the server. If the viewer has changed, or a faction switch asked for it, the map is
     * reframed onto the new snapshot's settlements.
     */
    public void show(StrategyView view) {
        // The faction check must run before the field is replaced, because it compares the
        // incoming viewer with the old one.
        boolean otherFaction = !view.viewer().equals(this.view.viewer());
        this.view = view;
        // When the faction changes, frame its settlements rather than keeping the old view. Panning still works.
        if ((otherFaction || canvasReframe) && canvas.framed() && width > 0) {
            frameSites();
        }
        // The reframe request is cleared on every snapshot, so it only ever covers the reply that
        // follows one cycle() call.
        canvasReframe = false;
        // A blank tab or selection in the snapshot keeps what the player chose, so a plain refresh
        // does not yank them off their tab.
        if (!view.tab().isBlank()) {
            tab = view.tab();
        }
        if (!view.selected().isBlank()) {
            selected = view.selected();
        }
    }

    @Override
    protected void init() {
        panelW = Math.min(760, width - 12);
        panelH = Math.min(440, height - 12);
        x0 = (width - panelW) / 2;
        y0 = (height - panelH) / 2;
        bodyTop = y0 + 38;
    }

    /** Escape returns to the screen this was opened from (the command desk), not straight back into the world. */
    public void returnTo(Screen screen) {
        this.parent = screen;
    }

    @Override
    public void onClose() {
        if (parent != null && minecraft != null) {
            minecraft.gui.setScreen(parent);
            return;
        }
        super.onClose();
    }

    @Override
    public void removed() {
        canvas.close();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running while the desk is open.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        if (minecraft.player == null) {
            return;
        }
        // Hit rectangles are rebuilt each frame, so press() and clicks only ever see the buttons
        // drawn on the last frame.
        buttons.clear();
        // Opening on the map over a selected settlement: aim the cursor at it, so its hover card is what the frame shows.
        if (aimSelected && "map".equals(tab) && canvas.framed()) {
            String[] row = selectedSite();
            if (row != null) {
                mouseX = sx(parse(cell(row, 4)));
                mouseY = sy(parse(cell(row, 5)));
            }
        }
        GuiStyle.Palette palette = GuiStyle.palette(MurimAttachments.get(minecraft.player).sect());
        GuiStyle.panel(g, x0, y0, panelW, panelH, palette);
        header(g, palette, mouseX, mouseY);
        tabs(g, palette, mouseX, mouseY);
		// "cult" is reachable only by a snapshot or reelTab, never by the tab strip. Any unknown
		// tab name falls back to Seats.
		switch (tab) {
			case "site" -> site(g, palette, mouseX, mouseY);
			case "map" -> map(g, palette, mouseX, mouseY);
			case "spies" -> spies(g);
			case "troops" -> troops(g);
			case "orders" -> orders(g, palette, mouseX, mouseY);
			case "alerts" -> alerts(g);
			case "cult" -> cult(g);
			default -> seats(g, palette, mouseX, mouseY);
		}
        hints(g);
        drawNotice(g);
    }
    /** One line across the bottom telling a first-time user what this tab is and how to use it. */
    private void hints(GuiGraphicsExtractor g) {
        String text = hintText(tab, viewerName());
        int y = noticeTop() - 12;
        g.fill(x0 + 6, y - 1, x0 + panelW - 6, y + 10, 0xC0100C14);
        g.text(font, Component.literal(font.plainSubstrByWidth(text, panelW - 20)), x0 + 10, y, 0xFFA69D8F);
    }

    /** What tells a first-time user how the tab they open works, so the controls are not a thing to guess at. */
    static String hintText(String tab, String faction) {
        String common = "1-7 tabs" + "  \u00b7  \u2190/\u2192 faction  \u00b7  Esc close";
        return switch (tab) {
            case "map" -> "Drag to pan  \u00b7  wheel to zoom  \u00b7  click a settlement for its ledger  \u00b7  " + common;
            case "site" -> "The buttons act on this settlement  \u00b7  " + common;
            case "orders" -> "Click an order to give it to " + faction + "  \u00b7  " + common;
            case "seats", "cult" -> "Apply joins the faction shown  \u00b7  " + common;
            default -> "Wheel to scroll  \u00b7  " + common;
        };
    }

    private int button(GuiGraphicsExtractor g, GuiStyle.Palette palette, int x, int y, String label, int mouseX, int mouseY,
                              Runnable run) {
        int w = font.width(label) + 12;
        boolean on = GuiStyle.inside(mouseX, mouseY, x, y, w, 13);
        g.fill(x, y, x + w, y + 13, on ? palette.light() : palette.mid());
        g.outline(x, y, w, 13, 0xFF050407);
        g.centeredText(font, Component.literal(label), x + w / 2, y + 3, 0xFFEFE8DA);
        buttons.add(new Button(x, y, w, 13, label, run));
        return w;
    }

    /** Button labels for the current frame. */
    public List<String> buttonLabels() {
        List<String> out = new ArrayList<>();
        for (Button b : buttons) {
            out.add(b.label());
        }
        return out;
    }

    /** Press a button by its label as the mouse would. Returns whether one was pressed. */
    public boolean press(String label) {
        // This iterates a copy because a button's action can redraw or change state that refills
        // the live list.
        for (Button b : List.copyOf(buttons)) {
            if (b.label().equals(label)) {
                b.run().run();
                return true;
            }
        }
        return false;
    }


    /**
     * The factions the desk can be switched between, in the order the snapshot lists them. Each row leads with the faction
     * id and then its name.
     */
    private List<String> employerIds() {
        List<String> out = new ArrayList<>();
        for (String line : view.employers()) {
            String[] cell = StrategyView.cells(line);
            if (cell.length > 0 && !cell[0].isEmpty()) {
                out.add(cell[0]);
            }
        }
        return out;
    }

    private String employerName(String id) {
        for (String line : view.employers()) {
            String[] cell = StrategyView.cells(line);
            if (cell.length > 1 && cell[0].equals(id)) {
                return cell[1];
            }
        }
        // No name to read. Fall back to the path after the namespace.
        return id == null || id.isEmpty() ? "" : words(id.substring(id.indexOf(':') + 1));
    }

    /**
     * Step the desk to a different faction and ask the server for its snapshot, so the tabs show that faction's ledger.
     */
    private void cycle(int step) {
        List<String> ids = employerIds();
        if (ids.isEmpty()) {
            return;
        }
        // When the viewer is not in the list, indexOf gives -1 and this clamps it to 0. With three
        // ids, step -1 from index 0 gives floorMod(-1, 3) = 2, which wraps to the last faction.
        int at = Math.max(0, ids.indexOf(view.viewer()));
        String next = ids.get(Math.floorMod(at + step, ids.size()));
        UiFx.tab();
        // A new faction means a new settlement list and a new frame: reset the outliner scroll and reframe the map when
        // the snapshot arrives.
        outScroll = 0;
        canvasReframe = true;
        // The switch takes effect only when the server answers with a snapshot for the new viewer.
        // show() then reframes because canvasReframe is set.
        send("view", next, "");
    }

    private void header(GuiGraphicsExtractor g, GuiStyle.Palette palette, int mouseX, int mouseY) {
        // The title and the seat held on the left; the faction picker and Apply on the right.
        g.text(font, title, x0 + 8, y0 + 7, palette.pale());
        String who = seatLine();
        if (!who.isEmpty()) {
            int tw = font.width(title);
            g.text(font, Component.literal("\u00b7  " + who), x0 + 14 + tw, y0 + 7, 0xFFA69D8F);
        }
        int by = y0 + 5;
        int applyW = font.width("Apply") + 12;
        int right = x0 + panelW - 8;
        int ax = right - applyW;
        button(g, palette, ax, by, "Apply", mouseX, mouseY, () -> send("apply", view.viewer(), ""));
        // < and > pick the faction; the name between them shows what Apply will join.
        int nameW = 104;
        // The layout runs right to left: Apply at the right edge, then a 6-pixel gap, the 14-pixel
        // ">" button, the name box, and "<" just left of it.
        int nx = ax - 6 - 14 - nameW;
        button(g, palette, ax - 6 - 14, by, ">", mouseX, mouseY, () -> cycle(1));
        String name = font.plainSubstrByWidth(employerName(view.viewer()), nameW - 6);
        g.fill(nx, by, nx + nameW, by + 13, 0xFF181420);
        g.outline(nx, by, nameW, 13, palette.dark());
        g.centeredText(font, Component.literal(name), nx + nameW / 2, by + 3, palette.pale());
        button(g, palette, nx - 14, by, "<", mouseX, mouseY, () -> cycle(-1));
    }

    private void tabs(GuiGraphicsExtractor g, GuiStyle.Palette palette, int mouseX, int mouseY) {
        int x = x0 + 6;
        int y = y0 + 20;
        g.fill(x0 + 4, y + 14, x0 + panelW - 4, y + 15, palette.mid());
        for (int i = 0; i < TABS.length; i++) {
            int w = font.width(TAB_LABELS[i]) + 12;
            // `cult` has no tab of its own, so it keeps Seats lit.
            boolean on = TABS[i].equals(tab) || ("cult".equals(tab) && "seats".equals(TABS[i]));
            boolean hot = GuiStyle.inside(mouseX, mouseY, x, y, w, 14);
            g.fill(x, y, x + w, y + 14, on ? palette.mid() : hot ? 0xFF2E2834 : 0xFF221C28);
            if (on) {
                g.fill(x, y, x + w, y + 1, palette.light());
            }
            g.text(font, Component.literal(TAB_LABELS[i]), x + 6, y + 3, on ? 0xFFEFE8DA : 0xFFA69D8F);
            x += w + 2;
        }
    }

    /**
     * The viewer's seat and faction, read off their own ledger line.
     */
    private String seatLine() {
        String[] me = view.mine();
        if (me.length < 2) {
            return "no seat";
        }
        return StrategyView.roleLabel(me[1]) + " of " + employerName(me[0]);
    }

    /**
     * The viewer's faction name: from the employer list, else the faction column of the first seat row that has one, else
     * the faction id itself.
     */
    private String viewerName() {
        if (!view.employers().isEmpty()) {
            return employerName(view.viewer());
        }
        for (String line : view.seats()) {
            String[] cell = StrategyView.cells(line);
            if (cell.length > 3 && !cell[3].isBlank()) {
                return cell[3];
            }
        }
        // Name the faction from its id instead of showing nothing.
        String id = view.viewer();
        return id == null || id.isEmpty() ? "" : words(id.substring(id.indexOf(':') + 1));
    }

    /** Where the body ends, above the pinned notice. Tabs lay themselves out between the two. */
    private int bodyBottom() {
        return noticeTop() - 15;
    }

    // ------------------------------------------------------------ tabs
    private void map(GuiGraphicsExtractor g, GuiStyle.Palette palette, int mouseX, int mouseY) {
        int top = bodyTop + 4;
        int bottom = bodyBottom() - 4;
        // Wide enough for the name and the tier line.
        outW = panelW >= 420 ? Math.min(170, Math.max(120, panelW / 4)) : 0;
        int mapX = x0 + 10;
        int mapW = panelW - 20 - (outW > 0 ? outW + 10 : 0);
        int mapH = Math.max(40, bottom - top);
        outX = mapX + mapW + 10;
        canvas.layout(mapX, top, mapW, mapH);
        if (!canvas.framed()) {
            frameSites();
        }
        // The capture variant runs after layout and framing, because centring and zooming need a
        // framed canvas. It has to run before drawing so this frame shows the result.
        applyCaptureVariant();
        hover.clear();
        hoverSite = "";
        // Everything the map draws is clipped to the canvas. The finally block makes sure the
        // scissor is popped even if a mark throws.
        g.enableScissor(mapX, top, mapX + mapW, top + mapH);
        try {
            canvas.draw(g);
            // Both caches must be fresh before anything asks off() or placed(). They rebuild only
            // when the snapshot or the survey changes.
            refreshPlaces();
            refreshOff();
            // Territory under the roads. Anything that touches a settlement the worldgen did not build stays off the map.
            for (String line : view.sites()) {
                String[] cell = StrategyView.cells(line);
                if (!off(cell, 4, 5)) {
                    territory(g, placed(cell, 4, 5));
                }
            }
            for (String line : view.roads()) {
                String[] cell = StrategyView.cells(line);
                if (!off(cell, 2, 3) && !off(cell, 4, 5)) {
                    route(g, placed(placed(cell, 2, 3), 4, 5));
                }
            }
            places(g, mouseX, mouseY);
            // Survey labels, under the markers drawn next.
            CityMapLabels.draw(g, font, canvas);
            for (String line : view.caravans()) {
                String[] cell = StrategyView.cells(line);
                if (!off(cell, 1, 2) && !off(cell, 3, 4)) {
                    caravan(g, placed(placed(cell, 1, 2), 3, 4), mouseX, mouseY);
                }
            }
            for (String line : view.sites()) {
                String[] cell = StrategyView.cells(line);
                if (!off(cell, 4, 5)) {
                    site(g, placed(cell, 4, 5), mouseX, mouseY);
                }
            }
            for (String line : view.troops()) {
                // A cohort of a settlement the worldgen could not build follows that settlement off the map.
                String[] cell = StrategyView.cells(line);
                // Troops and spies are dropped by settlement name (cells 1 and 5), not by
                // position, because their rows carry the name of the place they stand at.
                if (!offNames.contains(cell(cell, 1))) {
                    troop(g, placed(cell, 6, 7), mouseX, mouseY);
                }
            }
            for (String line : view.spies()) {
                String[] cell = StrategyView.cells(line);
                if (!offNames.contains(cell(cell, 5))) {
                    spy(g, placed(cell, 7, 8), mouseX, mouseY);
                }
            }
            labels(g);
            if (viewerOffMap()) {
                // The viewer has sites, and none of them is drawn. Say so, so the empty map does not read as "I own nothing".
                MapUi.card(g, font, List.of(viewerName() + " has no settlement in this world.",
                        "Worldgen builds no hall yet for " + stillMissing() + ", so the map shows none.",
                        "Its ledger is on the Settlement, Troops and Seats tabs."),
                        mapX + mapW / 2 - 95, top + 30, mapX + 2, top + 2, mapX + mapW - 2, top + mapH - 2, 0xE6);
            }
            // Orientation lives on the map: a compass and a scale bar.
            MapUi.compass(g, font, mapX + 16, top + 26);
            MapUi.scaleBar(g, font, mapX + mapW, top + mapH, canvas.bpp());
            zoomButtons(g, mouseX, mouseY);
            // A legend covering a settlement folds to its tab instead of disappearing.
            if (legendOpen && legendHidesSite()) {
                legendOpen = false;
            }
            if (legendOpen) {
                legend(g, mapX + 6, top + mapH - 6);
            } else {
                legendTab(g, mapX + 6, top + mapH - 6, mouseX, mouseY);
            }
            if (!hover.isEmpty()) {
                MapUi.card(g, font, hover, hoverX, hoverY, mapX + 2, top + 2, mapX + mapW - 2, top + mapH - 2, 0xBE);
            }
        } finally {
            g.disableScissor();
        }
        MapUi.frame(g, mapX, top, mapW, mapH);
        if (outW > 0) {
            outliner(g, palette, top - 3, bottom + 3, mouseX, mouseY);
        }
    }


    /** Settlements the worldgen could not build, by position, name and id, so the map drops them. Refreshed with {@code view}. */
    private Set<Long> offPoints = Set.of();
    private Set<String> offNames = Set.of();
    private Set<String> offIds = Set.of();
    private StrategyView offView;
    private void refreshOff() {
        // The check is by identity, so it runs once per show() call even if two snapshots hold
        // equal data.
        if (offView == view) {
            return;
        }
        offView = view;
        Set<String> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (String line : view.unplaced()) {
            String[] cell = StrategyView.cells(line);
            ids.add(cell(cell, 0));
            names.add(cell(cell, 1));
        }
        // The positions of the unbuilt settlements, so roads and caravans that touch them can be dropped too.
        Set<Long> points = new HashSet<>();
        for (String line : view.sites()) {
            String[] cell = StrategyView.cells(line);
            // Only sites with both coordinate cells are keyed. An unplaced id with no site row
            // adds no point, so nothing on the map is dropped by position for it.
            if (cell.length >= 6 && ids.contains(cell[0])) {
                points.add(SurveyGrid.key(parse(cell[4]), parse(cell[5])));
            }
        }
        offIds = ids;
        offNames = names;
        offPoints = points;
    }

    private boolean off(String[] cell, int xi, int zi) {
        // With no unbuilt settlements, or a row too short to hold both cells, nothing is dropped.
        if (offPoints.isEmpty() || cell.length <= Math.max(xi, zi)) {
            return false;
        }
        return offPoints.contains(SurveyGrid.key(parse(cell[xi]), parse(cell[zi])));
    }

    /**
     * The factions whose settlements have no drawn place, as one phrase, or the viewer's name when there are none.
     */
    private String stillMissing() {
        refreshOff();
        Set<String> names = new TreeSet<>();
        for (String id : offIds) {
            // An id of the form "owner/site" names its owner before the slash. Ids without a
            // slash, or with one at index 0, are taken whole.
            int slash = id.indexOf('/');
            String owner = slash > 0 ? id.substring(0, slash) : id;
            if (owner.startsWith("murimcraft:")) {
                names.add(employerName(owner));
            }
        }
        if (names.isEmpty()) {
            return viewerName();
        }
        List<String> list = new ArrayList<>(names);
        if (list.size() == 1) {
            return list.getFirst();
        }
        // Three names come out as "A, B and C". The TreeSet keeps them in alphabetical order and
        // removes duplicates.
        return String.join(", ", list.subList(0, list.size() - 1)) + " and " + list.getLast();
    }

    /** Whether the viewer holds sites and every one of them failed to build. The ledger is still true, and the tabs show it. */
    private boolean viewerOffMap() {
        refreshOff();
        boolean any = false;
        for (String line : view.sites()) {
            String[] cell = StrategyView.cells(line);
            if (!ownerId(cell).equals(view.viewer())) {
                continue;
            }
            any = true;
            // A single drawn site of the viewer's is enough to say the viewer is on the map. An
            // empty result also needs at least one owned site, so a viewer with none gets no
            // banner.
            if (!offIds.contains(cell[0])) {
                return false;
            }
        }
        return any;
    }

    /**
     * Where each matched settlement actually stands, off the survey's scanned places, keyed by the ledger's own position.
     */
    private Map<Long, int[]> moved = Map.of();
    private int movedVersion = -1;
    private StrategyView movedView;
    /** How far a scanned place may sit from the world square it stands for, and still stand for it. */
    private static final int SNAP = 640; // 40 chunks. A place further than that is not this settlement, so it is not moved.

    private void refreshPlaces() {
        // The cache is keyed on both the survey's places version and the snapshot identity. A
        // change in either re-runs the match.
        if (movedVersion == SurveyClient.placesVersion() && movedView == view) {
            return;
        }
        movedVersion = SurveyClient.placesVersion();
        movedView = view;
        List<MapSurveyNet.Place> places = new ArrayList<>(SurveyClient.places());
        List<String[]> sites = new ArrayList<>();
        for (String line : view.sites()) {
            String[] cell = StrategyView.cells(line);
            // Only the Heavenly Demon's settlements are matched to scanned places.
            if (cell.length >= 6 && ownerId(cell).endsWith("heavenly_demon")) {
                sites.add(cell);
            }
        }
        // Match nearest pairs first; each settlement and each place is used once.
        List<Pair> pairs = new ArrayList<>();
        for (int i = 0; i < sites.size(); i++) {
            String tier = cell(sites.get(i), 3);
            for (int j = 0; j < places.size(); j++) {
                MapSurveyNet.Place p = places.get(j);
                // Place kinds 0 and 1 may stand for a city, and kind 2 for a town or village.
                // Kinds 3 and up are never claimed by a settlement.
                boolean fits = switch (p.kind()) {
                    case 0, 1 -> tier.equals("city");
                    case 2 -> tier.equals("town") || tier.equals("village");
                    default -> false;
                };
                if (fits) {
                    // The distances are squared in long: a 50,000-block offset squares to 2.5e9,
                    // which would overflow int.
                    long dx = parse(sites.get(i)[4]) - p.x(), dz = parse(sites.get(i)[5]) - p.z();
                    long d = dx * dx + dz * dz;
                    // SNAP squared is 409,600, so a place 640 blocks away on one axis still
                    // matches, and one 641 away does not.
                    if (d <= (long) SNAP * SNAP) {
                        pairs.add(new Pair(i, j, d));
                    }
                }
            }
        }
        // This is a greedy nearest-first matching. Once the closest pair claims a site and a
        // place, neither can pair again, even if that leaves another site unmatched.
        pairs.sort(Comparator.comparingLong(Pair::d));
        Map<Long, int[]> out = new HashMap<>();
        Set<Integer> usedSite = new HashSet<>(), usedPlace = new HashSet<>();
        for (Pair pair : pairs) {
            if (usedSite.contains(pair.site()) || usedPlace.contains(pair.place())) {
                continue;
            }
            usedSite.add(pair.site());
            usedPlace.add(pair.place());
            String[] cell = sites.get(pair.site());
            MapSurveyNet.Place p = places.get(pair.place());
            // The key is the ledger position, so every lookup in placed() must use the raw,
            // unmoved coordinates.
            out.put(SurveyGrid.key(parse(cell[4]), parse(cell[5])), new int[]{p.x(), p.z()});
        }
        moved = out;
    }

    private record Pair(int site, int place, long d) {
    }

    /**
     * A line with cells ({@code xi},{@code zi}) swapped for where the settlement actually stands, as a copy, or the line
     * itself when that position was not matched to a scanned place.
     */
    private String[] placed(String[] cell, int xi, int zi) {
        // placed() returns the same array when nothing moved. Callers must not write into the
        // result, because it may be the parsed snapshot row.
        if (moved.isEmpty() || cell.length <= Math.max(xi, zi)) {
            return cell;
        }
        int[] to = moved.get(SurveyGrid.key(parse(cell[xi]), parse(cell[zi])));
        if (to == null) {
            return cell; // not moved - reuse, no allocation
        }
        // Moved rows are cloned so the rewritten coordinates never leak back into later lookups
        // keyed on the ledger position.
        String[] copy = cell.clone();
        copy[xi] = Integer.toString(to[0]);
        copy[zi] = Integer.toString(to[1]);
        return copy;
    }

    /**
     * Every scanned place that no settlement has claimed, as a small mark with a hover card saying what it is.
     */
    private void places(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Set<Long> taken = new HashSet<>();
        for (int[] to : moved.values()) {
            // Claimed places are keyed by their surveyed x and z. This matches the key built from
            // p.x() and p.z() below exactly, since the moved value holds those same numbers.
            taken.add(SurveyGrid.key(to[0], to[1]));
        }
        for (MapSurveyNet.Place p : SurveyClient.places()) {
            // A place holding a settlement is drawn by that settlement.
            if (taken.contains(SurveyGrid.key(p.x(), p.z()))) {
                continue;
            }
            int px = sx(p.x()), pz = sy(p.z());
            // Kinds 2 and 4 draw as towns, and 5 as a village. Kinds 3, 4 and 5 take the alliance
            // blue; everything else is drawn as a city.
            boolean town = p.kind() == 2 || p.kind() == 4;
            boolean village = p.kind() == 5;
            boolean alliance = p.kind() == 3 || p.kind() == 4 || village;
            MapUi.settlement(g, village ? "village" : town ? "town" : "city", px, pz, alliance ? 0xFF6F9FD8 : 0xFFB9B2A4, false, false);
            if (near(mouseX, mouseY, px, pz, 8)) {
                // The place was scanned, not registered, so it says what it is without naming an owner.
                String name = switch (p.kind()) {
                    case 0 -> "Walled city";
                    case 1 -> "Palace";
                    case 3 -> "The Murim Alliance's city";
                    case 4 -> "Orthodox town";
                    case 5 -> "Orthodox village";
                    default -> "Town";
                };
                String note = switch (p.kind()) {
                    case 3 -> "Seat of the Alliance Leader. Four sect quarters round the fortress.";
                    case 4 -> "An Alliance town in the ring round the Alliance city.";
                    case 5 -> "An Alliance village in the ring round the Alliance city.";
                    default -> "Seen on the road. No ledger entry.";
                };
                offer(px, pz, List.of(name, note, p.x() + ", " + p.z()));
            }
        }
    }

    /** Marks an empty bounding box. */
    private static final int NOWHERE = Integer.MAX_VALUE;

    /** Frame every settlement on the map, or the ground round the player when there is none. */
    private void frameSites() {
        // A fresh framing may uncover or cover sites, so the legend overlap is checked again on
        // the next map frame.
        legendChecked = false;
        // The min corners start at NOWHERE and the max corners at MIN_VALUE, so the first absorbed
        // point sets all four.
        int[] box = {NOWHERE, NOWHERE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        refreshPlaces();
        refreshOff();
        for (String line : view.sites()) {
            String[] cell = StrategyView.cells(line);
            if (!off(cell, 4, 5)) {
                absorb(box, placed(cell, 4, 5), 4, 5);
            }
        }
        // If min X is still NOWHERE, no site was absorbed: every site was off the map or too short
        // a row.
        if (box[0] == NOWHERE) {
            // No settlement to frame: show the ground round the player.
            LocalPlayer p = minecraft.player;
            // This is a 512-block square centred on the player.
            canvas.frame(p.getX() - 256, p.getZ() - 256, p.getX() + 256, p.getZ() + 256);
            return;
        }
        // The 72-block pad keeps edge icons and their names off the frame. It also gives a single
        // settlement a 144-block wide view instead of a zero-size one.
        int pad = 72;
        canvas.frame(box[0] - pad, box[1] - pad, box[2] + pad, box[3] + pad);
    }

    /** Fold one cell's coordinates into the bounding box {@code {minX, minZ, maxX, maxZ}}. */
    private static void absorb(int[] box, String[] cell, int ix, int iz) {
        if (cell.length <= Math.max(ix, iz)) {
            return;
        }
        int x = parse(cell[ix]);
        int z = parse(cell[iz]);
        box[0] = Math.min(box[0], x);
        box[1] = Math.min(box[1], z);
        box[2] = Math.max(box[2], x);
        box[3] = Math.max(box[3], z);
    }

    private int sx(int wx) {
        return (int) Math.round(canvas.screenX(wx));
    }

    private int sy(int wz) {
        return (int) Math.round(canvas.screenY(wz));
    }
    /**
     * TERRITORY: a circle in the owner's colour round each settlement.
     */
    private void territory(GuiGraphicsExtractor g, String[] cell) {
        if (cell.length < 6) {
            return;
        }
        // The radius is fixed in blocks by tier and scales with the zoom, capped at 400 pixels.
        int blocks = switch (cell(cell, 3)) {
			case "city" -> 80;
			case "town" -> 56;
			case "village" -> 36;
			default -> 24;
		};
        // The radius in pixels is blocks divided by blocks-per-pixel. A city at 0.5 bpp gets 160
        // pixels; the 400 cap only bites when zoomed in below 0.2 bpp.
        int r = (int) Math.round(blocks / canvas.bpp());
        MapUi.territory(g, sx(parse(cell[4])), sy(parse(cell[5])), Math.min(r, 400), factionColor(ownerId(cell)));
    }

    /** A road or trade route, coloured by its condition: 70 or better draws brighter. */
    private void route(GuiGraphicsExtractor g, String[] cell) {
        if (cell.length < 6) {
            return;
        }
        int condition = parse(cell(cell, 6));
        // A condition of exactly 70 counts as good. A missing or unparsable cell reads as 0 and
        // draws dim.
        int color = condition >= 70 ? 0xF0EFE8DA : 0xA0B9B2A4;
        MapUi.line(g, sx(parse(cell[2])), sy(parse(cell[3])), sx(parse(cell[4])), sy(parse(cell[5])), color, 1, 3);
    }

    private void site(GuiGraphicsExtractor g, String[] cell, int mouseX, int mouseY) {
        if (cell.length < 6) {
            return;
        }
        int px = sx(parse(cell[4]));
        int pz = sy(parse(cell[5]));
        String owner = ownerId(cell);
        // Hostile: owned by a faction that is neither the viewer's nor allied to it.
        boolean hostile = !owner.isEmpty() && !owner.equals(view.viewer()) && !allied(owner);
        MapUi.settlement(g, cell(cell, 3), px, pz, factionColor(owner), cell[0].equals(selected), hostile);
        if (near(mouseX, mouseY, px, pz, 8)) {
            hoverSite = cell[0];
            offer(px, pz, siteCard(cell));
        }
    }
    /**
     * Whether a faction stands with the viewer's.
     */
    private boolean allied(String owner) {
        // No alliances are known on the client, so every other faction's site reads hostile.
        return false;
    }

    /** What a site shows on a map hover: its name, what holds it, and the condition a spy has reported, if any. */
    private List<String> siteCard(String[] cell) {
        List<String> lines = new ArrayList<>();
        lines.add(cell(cell, 1));
        lines.add(words(cell(cell, 3)) + " of " + cell(cell, 2));
        // Cell 6 equal to "1" means a spy has reported. Only then are the ledger numbers shown;
        // otherwise they stay hidden.
        if ("1".equals(cell(cell, 6))) {
            lines.add("Population " + cell(cell, 7) + "   Garrison " + cell(cell, 12));
            lines.add("Food " + cell(cell, 8) + "   Morale " + cell(cell, 14) + "   Unrest " + cell(cell, 15));
            lines.add("Trend " + signed(cell(cell, 22)) + " a day");
        } else {
            lines.add("No report. Send a spy for numbers.");
        }
        lines.add("Click to open the ledger.");
        return lines;
    }

    /** A caravan at its point along its route. */
    private void caravan(GuiGraphicsExtractor g, String[] cell, int mouseX, int mouseY) {
        if (cell.length < 6) {
            return;
        }
        double x1 = canvas.screenX(parse(cell[1]));
        double z1 = canvas.screenY(parse(cell[2]));
        double x2 = canvas.screenX(parse(cell[3]));
        double z2 = canvas.screenY(parse(cell[4]));
        // The marker is interpolated in screen space between the two ends, so it stays on the
        // drawn road at any zoom.
        float t = caravanT(cell);
        int cx = (int) Math.round(x1 + (x2 - x1) * t);
        int cz = (int) Math.round(z1 + (z2 - z1) * t);
        // A wheeled wagon, so it reads as cargo on the road.
        g.fill(cx - 5, cz - 2, cx + 6, cz + 3, 0xFF050407);
        g.fill(cx - 4, cz - 1, cx + 5, cz + 2, 0xFFE2C14A);
        g.fill(cx - 3, cz - 5, cx + 4, cz - 2, 0xFF9A7A3A);
        g.fill(cx - 4, cz + 3, cx - 2, cz + 5, 0xFF050407);
        g.fill(cx + 2, cz + 3, cx + 4, cz + 5, 0xFF050407);
        if (near(mouseX, mouseY, cx, cz, 7)) {
            String from = nearestSite(parse(cell[1]), parse(cell[2]));
            String to = nearestSite(parse(cell[3]), parse(cell[4]));
            offer(cx, cz, List.of("Caravan", from + " to " + to,
                    "Cargo " + cell(cell, 6) + ", escort " + cell(cell, 7),
                    "On the road " + cell(cell, 5) + " of " + cell(cell, 8) + " minutes"));
        }
    }

    /** A cohort as a small flag beside the settlement it stands at. */
    private void troop(GuiGraphicsExtractor g, String[] cell, int mouseX, int mouseY) {
        if (cell.length < 8) {
            return;
        }
        // A marching cohort is drawn up and right of its position (cells 6-7), a resting one down and left.
        boolean march = "marching".equals(cell[3]);
        int px = sx(parse(cell[6])) + (march ? 10 : -10);
        int pz = sy(parse(cell[7])) + (march ? -9 : 9);
        // The flag takes the viewer's colour on the march, a pale one at rest.
        int own = factionColor(view.viewer());
        g.fill(px - 4, pz + 2, px + 5, pz + 4, 0xFF050407);
        g.fill(px - 1, pz - 7, px, pz + 3, 0xFF050407);
        g.fill(px, pz - 7, px + 6, pz - 2, march ? own : 0xFFB9B2A4);
        g.outline(px - 1, pz - 8, 8, 7, 0xFF050407);
        if (near(mouseX, mouseY, px, pz - 2, 7)) {
            offer(px, pz, List.of(march ? "Cohort on the march" : "Cohort at rest",
                    "From " + cell(cell, 1), cell(cell, 2) + " soldiers, morale " + cell(cell, 4),
                    march ? "Marching toward the next settlement." : "Resting restores morale."));
        }
    }

    /** An agent: ours north-east of the settlement it watches, an enemy you caught south-west of it. Spies are never faction colour. */
    private void spy(GuiGraphicsExtractor g, String[] cell, int mouseX, int mouseY) {
        if (cell.length < 9) {
            return;
        }
        boolean enemy = "enemy".equals(cell[6]);
        // Enemy spies sit 12 left and 10 below the watched place, and ours 12 right and 10 above,
        // so both can show at one settlement.
        int px = sx(parse(cell[7])) + (enemy ? -12 : 12);
        int pz = sy(parse(cell[8])) + (enemy ? 10 : -10);
        int color = enemy ? 0xFFE0302A : 0xFF4FA3D9;
        diamond(g, px, pz, 5, 0xFF050407);
        diamond(g, px, pz, 4, color);
        g.fill(px - 1, pz - 1, px + 2, pz + 2, 0xFFEFE8DA);
        if (near(mouseX, mouseY, px, pz, 7)) {
            offer(px, pz, List.of(enemy ? "Enemy spy, caught" : "Our spy",
                    "Mission: " + words(cell(cell, 1)) + " at " + cell(cell, 5),
                    "Cover " + cell(cell, 2) + ", " + cell(cell, 3) + ", " + cell(cell, 4)));
        }
    }

    /**
     * Settlement names on the map, placed beside their icons and dropped rather than piled.
     *
     * <p>
     * Each name tries four spots round its icon and takes the first that stays inside the canvas and clear of every icon and
     * every name already placed; a name with no free spot is not drawn.
     */
    private void labels(GuiGraphicsExtractor g) {
        List<Mark> marks = new ArrayList<>();
        for (String line : view.sites()) {
            String[] raw = StrategyView.cells(line);
            if (off(raw, 4, 5)) {
                continue;
            }
            String[] cell = placed(raw, 4, 5); // the surveyed position, where one is known
            if (cell.length < 6) {
                continue;
            }
            marks.add(new Mark(shortPlace(cell(cell, 1)), cell(cell, 3),
                    factionColor(ownerId(cell)), sx(parse(cell[4])), sy(parse(cell[5])), cell[0].equals(selected)));
        }
        // The selection always goes first, then cities, then towns, then villages: when space runs out it is the small
        // places that drop, never the one the player is looking at.
        marks.sort((a, b) -> a.sel != b.sel ? (a.sel ? -1 : 1)
                : Integer.compare(tierRank(a.tier), tierRank(b.tier)));
        // The icons are reserved first, so no name covers one.
        List<int[]> taken = new ArrayList<>();
        for (Mark m : marks) {
            // Each icon's box is 13 by 14 pixels round its centre, reserved before any name is
            // placed.
            taken.add(new int[]{m.x - 6, m.y - 7, 13, 14});
        }
        // On a crowded map, villages and smaller places stay unnamed until you zoom in, unless selected.
        int minX = canvas.left() + 2, minY = canvas.top() + 2;
        int maxX = canvas.left() + canvas.width() - 2, maxY = canvas.top() + canvas.height() - 2;
        boolean showMinor = canvas.bpp() < 2.5;
        for (Mark m : marks) {
            // Minor places are hidden only when all three hold: zoomed out past 2.5 blocks per
            // pixel, more than 12 marks, and the mark is not selected.
            if (!showMinor && !m.sel && tierRank(m.tier) >= 2 && marks.size() > 12) {
                continue; // a village on a crowded map until you zoom in
            }
            // Right of the icon first, then left, above and below.
            int w = font.width(m.name) + 6;
            // Name boxes are tried right, left, above and below. The width includes 6 pixels of
            // label padding.
            int[][] spots = {{m.x + 9, m.y - 5}, {m.x - 9 - w, m.y - 5}, {m.x - w / 2, m.y - 20}, {m.x - w / 2, m.y + 9}};
            for (int[] s : spots) {
                // A spot that crosses the canvas edge is skipped rather than clipped, so a name is
                // never drawn half-hidden.
                if (s[0] < minX || s[1] < minY || s[0] + w > maxX || s[1] + 11 > maxY) {
                    continue;
                }
                if (!hits(taken, s[0] - 1, s[1] - 1, w + 2, 13)) {
                    MapUi.label(g, font, m.name, s[0], s[1], m.color);
                    // A placed name reserves its box, so later, lower-ranked names must avoid it.
                    taken.add(new int[]{s[0] - 1, s[1] - 1, w + 2, 13});
                    break;
                }
            }
        }
    }

    /** Whether a box overlaps anything already placed. Rectangles are {x, y, w, h}. */
    private static boolean hits(List<int[]> taken, int x, int y, int w, int h) {
        for (int[] b : taken) {
            // This is a strict overlap test. Boxes that only share an edge do not collide.
            if (x < b[0] + b[2] && x + w > b[0] && y < b[1] + b[3] && y + h > b[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zoom controls at the canvas corner: in, out, and fit. The wheel does the same, but a button shows that it can be done.
     */
    private void zoomButtons(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int bx = canvas.left() + canvas.width() - 20;
        int by = canvas.top() + 6;
        zoomButton(g, bx, by, "+", mouseX, mouseY);
        zoomButton(g, bx, by + 16, "-", mouseX, mouseY);
        zoomButton(g, bx, by + 32, "o", mouseX, mouseY);
        if (GuiStyle.inside(mouseX, mouseY, bx, by + 32, 14, 14)) {
            offer(bx, by + 32, List.of("Fit", "Show every reported settlement."));
        }
    }

    private void zoomButton(GuiGraphicsExtractor g, int x, int y, String label, int mouseX, int mouseY) {
        boolean on = GuiStyle.inside(mouseX, mouseY, x, y, 14, 14);
        g.fill(x, y, x + 14, y + 14, on ? 0xF02A2230 : 0xE0120E15);
        g.outline(x, y, 14, 14, 0xFF6E5A34);
        g.centeredText(font, Component.literal(label), x + 7, y + 3, 0xFFEFE8DA);
    }

    /** What every kind of mark on the map is. Faction colours are not listed. */
    private static final String[][] LEGEND = {
            {"city", "Walled city"}, {"town", "Town"}, {"village", "Village"}, {"outpost", "Outpost"},
            {"road", "Road (surveyed)"}, {"route", "Trade route"}, {"river", "River and sea"}, {"ridge", "High ground"},
            {"caravan", "Caravan"}, {"cohort", "Cohort"}, {"spy", "Spy"}, {"fog", "Unsurveyed"}};

    /** Whether the legend has been checked against the settlements since the map was last framed. */
    private boolean legendChecked;

    private void legend(GuiGraphicsExtractor g, int left, int bottom) {
        // The column count here must stay the same as in legendBox(), or a click on the legend
        // would miss the box that is drawn.
        int cols = canvas.width() > 400 ? 3 : canvas.width() > 300 ? 2 : 1;
        int colW = 0;
        for (String[] e : LEGEND) {
            colW = Math.max(colW, font.width(e[1]) + 22);
        }
        // Rounding up: 12 entries in 3 columns gives 4 rows, and in 2 columns gives 6.
        int rows = (LEGEND.length + cols - 1) / cols;
        int w = cols * colW + 8;
        int h = rows * 11 + 18;
        int x = left, y = bottom - h;
        g.fill(x, y, x + w, y + h, 0xE0120E15);
        g.outline(x, y, w, h, 0xFF6E5A34);
        g.text(font, Component.literal("Legend"), x + 5, y + 4, 0xFFF2DCA0, false);
        g.text(font, Component.literal("x"), x + w - 9, y + 3, 0xFFA69D8F, false);
        for (int i = 0; i < LEGEND.length; i++) {
            // Entries fill down each column before moving to the next.
            int cx = x + 5 + (i / rows) * colW;
            int cy = y + 15 + (i % rows) * 11;
            legendIcon(g, LEGEND[i][0], cx + 6, cy + 4);
            g.text(font, Component.literal(LEGEND[i][1]), cx + 16, cy, 0xFFEFE8DA, false);
        }
    }

    /**
     * The legend folded to one tab at the corner. It is never removed, only folded, so there is always somewhere to find it.
     */
    private void legendTab(GuiGraphicsExtractor g, int left, int bottom, int mouseX, int mouseY) {
        int w = font.width("Legend") + 10;
        boolean on = GuiStyle.inside(mouseX, mouseY, left, bottom - 14, w, 14);
        g.fill(left, bottom - 14, left + w, bottom, on ? 0xF02A2230 : 0xE0120E15);
        g.outline(left, bottom - 14, w, 14, 0xFF6E5A34);
        g.text(font, Component.literal("Legend"), left + 5, bottom - 11, 0xFFEFE8DA, false);
    }


    /**
     * Whether the legend covers a drawn settlement.
     */
    private boolean legendHidesSite() {
        // Decided once per framing. Asking every frame made the legend flicker: a folded legend frees its space, which
        // un-blocks the settlement, which would re-open the legend on the next frame.
        if (legendChecked) {
            return false;
        }
        legendChecked = true;
        int[] lb = legendBox();
        for (String line : view.sites()) {
            String[] raw = StrategyView.cells(line);
            if (raw.length >= 6 && !off(raw, 4, 5)) {
                String[] cell = placed(raw, 4, 5);
                int px = sx(parse(cell[4])), pz = sy(parse(cell[5]));
                // A site within 8 pixels of the legend box counts as covered, so an icon partly
                // under the edge also folds the legend.
                if (px >= lb[0] - 8 && px <= lb[0] + lb[2] + 8 && pz >= lb[1] - 8 && pz <= lb[1] + lb[3] + 8) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The legend's own rectangle {left, top, w, h}, in the canvas's bottom-left corner. */
    private int[] legendBox() {
        // This must follow the sizes used by legend() and legendTab() exactly. Both the fold check
        // and the fold click use this box.
        int cols = canvas.width() > 400 ? 3 : canvas.width() > 300 ? 2 : 1;
        int colW = 0;
        for (String[] e : LEGEND) {
            colW = Math.max(colW, font.width(e[1]) + 22);
        }
        int rows = (LEGEND.length + cols - 1) / cols;
        int w = cols * colW + 8;
        int h = rows * 11 + 18;
        int bottom = canvas.top() + canvas.height() - 6;
        if (!legendOpen) {
            return new int[]{canvas.left() + 6, bottom - 14, font.width("Legend") + 10, 14};
        }
        return new int[]{canvas.left() + 6, bottom - h, w, h};
    }

    /** One legend swatch drawn at ({@code cx}, {@code cy}). */
    private void legendIcon(GuiGraphicsExtractor g, String key, int cx, int cy) {
        switch (key) {
			case "city", "town", "village", "outpost" ->
					MapUi.settlement(g, key, cx, cy, 0xFFF0508C, false, false);
			case "road" -> g.fill(cx - 6, cy - 1, cx + 7, cy + 1, 0xFF8C7A5E);
			case "route" -> MapUi.line(g, cx - 6, cy, cx + 6, cy, 0xF0EFE8DA, 1, 3);
			case "river" -> {
				g.fill(cx - 6, cy - 3, cx + 7, cy + 3, 0xFF6290BC);
				g.fill(cx - 6, cy - 3, cx + 7, cy - 2, 0xFF3E6A96);
			}
			case "ridge" -> {
				g.fill(cx - 6, cy - 3, cx + 7, cy + 4, 0xFFA0A09C);
				g.fill(cx - 6, cy - 3, cx + 7, cy - 2, 0xFFDADCDC);
			}
			case "caravan" -> {
				g.fill(cx - 4, cy - 1, cx + 5, cy + 2, 0xFFE2C14A);
				g.outline(cx - 5, cy - 2, 11, 5, 0xFF050407);
			}
			case "cohort" -> {
				g.fill(cx - 1, cy - 4, cx, cy + 4, 0xFFA69D8F);
				g.fill(cx, cy - 4, cx + 5, cy, factionColor(view.viewer()));
			}
			case "spy" -> diamond(g, cx, cy, 4, 0xFF4FA3D9);
			default -> { // fog
				g.fill(cx - 6, cy - 3, cx + 7, cy + 4, 0xFF24202A);
				g.outline(cx - 6, cy - 3, 13, 7, 0xFFA69D8F);
			}
		}
    }


    /**
     * The settlement strip beside the map: every drawn settlement as a row, led by its owner's colour, so a faction's
     * holdings read without clicking through each one.
     */
    private void outliner(GuiGraphicsExtractor g, GuiStyle.Palette palette, int top, int bottom, int mouseX, int mouseY) {
        g.fill(outX, top, outX + outW, bottom, 0xFF181420);
        g.outline(outX, top, outW, bottom - top, palette.dark());
        g.text(font, Component.literal("Settlements"), outX + 6, top + 5, palette.pale());
        String count = Integer.toString(mapSites().size());
        g.text(font, Component.literal(count), outX + outW - 6 - font.width(count), top + 5, 0xFFA69D8F);
        g.fill(outX + 4, top + 16, outX + outW - 4, top + 17, palette.mid());
        List<String> ordered = mapSites();
        int rowH = 20;
        int listTop = top + 20;
        int rows = Math.max(1, (bottom - listTop - 4) / rowH);
        // Clamped each frame, so a shorter list after a faction switch or a resize cannot leave
        // the strip scrolled past its end.
        outScroll = Math.clamp(outScroll, 0, Math.max(0, ordered.size() - rows));
        // Names are fitted to the strip so a long one never pushes its tier line off the row.
        g.enableScissor(outX + 1, listTop, outX + outW - 1, bottom - 2);
        for (int i = 0; i < rows && i + outScroll < ordered.size(); i++) {
            String[] cell = StrategyView.cells(ordered.get(i + outScroll));
            int ry = listTop + i * rowH;
            boolean sel = cell(cell, 0).equals(selected);
            boolean hot = GuiStyle.inside(mouseX, mouseY, outX, ry, outW, rowH);
            if (sel || hot || cell(cell, 0).equals(hoverSite)) {
                g.fill(outX + 2, ry, outX + outW - 2, ry + rowH - 1, sel ? 0xFF3A3040 : 0xFF2A2430);
            }
            String owner = ownerId(cell);
            g.fill(outX + 2, ry + 1, outX + 4, ry + rowH - 2, factionColor(owner));
            MapUi.settlement(g, cell(cell, 3), outX + 13, ry + 9, factionColor(owner), false,
                    !owner.isEmpty() && !owner.equals(view.viewer()));
            int tx = outX + 24, tw = outW - 28;
            String name = fit(shortPlace(cell(cell, 1)), tw), sub = words(cell(cell, 3)) + " \u00b7 "
                    + ("1".equals(cell(cell, 6)) ? "pop " + cell(cell, 7) : "no report");
            g.text(font, Component.literal(name), tx, ry + 1, 0xFFEFE8DA);
            g.text(font, Component.literal(fit(sub, tw)), tx, ry + 10, 0xFFA69D8F);
        }
        g.disableScissor();
        if (ordered.size() > rows) {
            int track = bottom - listTop - 4;
            // The thumb is at least 10 pixels tall. With 40 sites, 10 rows and a 200-pixel track
            // it is 50 pixels.
            int thumb = Math.max(10, track * rows / ordered.size());
            int ty = listTop + (track - thumb) * outScroll / Math.max(1, ordered.size() - rows);
            g.fill(outX + outW - 3, ty, outX + outW - 1, ty + thumb, palette.light());
        }
    }

    /**
     * The settlements the map draws, ordered by tier. A settlement with no drawn place is left out, so the map and its list
     * stay in step and the count under Settlements agrees with both.
     */
    private List<String> mapSites() {
        refreshOff();
        List<String> on = new ArrayList<>();
        for (String line : view.sites()) {
            if (!offIds.contains(cell(StrategyView.cells(line), 0))) {
                on.add(line);
            }
        }
        return StrategyView.orderSites(on, "tier");
    }

    /**
     * Fit a name into the column: drop leading words while the rest still fits, and cut to the width only when no
     * whole-word tail fits.
     */
    private String fit(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        String[] words = text.split(" ");
        // Dropping from the front keeps the end of the name, so the distinguishing last word stays
        // visible.
        for (int drop = 1; drop < words.length; drop++) {
            String rest = String.join(" ", Arrays.copyOfRange(words, drop, words.length));
            if (font.width(rest) <= width) {
                return rest;
            }
        }
        return font.plainSubstrByWidth(text, width);
    }

    /** A hover card. It is set now and drawn at the end, so nothing is painted on top of it later. */
    private void offer(int x, int y, List<String> lines) {
        // Only the last mark under the cursor in draw order keeps the card, so the card matches
        // the mark drawn on top.
        hover.clear();
        hover.addAll(lines);
        hoverX = x;
        hoverY = y;
    }

    private static boolean near(int mx, int my, int x, int y, int r) {
        // This is a square hit area, not a circle: r pixels in each axis.
        return Math.abs(mx - x) <= r && Math.abs(my - y) <= r;
    }

    /** The nearest settlement to a point, so a caravan hover can name the road instead of printing two raw grid pairs. */
    private String nearestSite(int x, int z) {
        String best = "";
        long bestD = Long.MAX_VALUE;
        for (String line : view.sites()) {
            String[] cell = placed(StrategyView.cells(line), 4, 5);
            if (cell.length < 6) {
                continue;
            }
            // Squared in long for the same overflow reason as the matcher.
            long dx = parse(cell[4]) - x;
            long dz = parse(cell[5]) - z;
            long d = dx * dx + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = shortPlace(cell(cell, 1));
            }
        }
        return best.isEmpty() ? "the road" : best;
    }

    // ------------------------------------------------------------ drawing

    /** A section header line: rule plus label. */
    private void section(GuiGraphicsExtractor g, String title, int y) {
        g.text(font, Component.literal(title), x0 + 10, y, 0xFFE8C77A);
        g.fill(x0 + 10, y + 10, x0 + panelW - 10, y + 11, 0x60E8C77A);
    }

    private void seats(GuiGraphicsExtractor g, GuiStyle.Palette palette, int mouseX, int mouseY) {
        int limit = bodyBottom();
        // Only the seats tab shifts its content by the raw scroll value. Everything still above
        // bodyTop is skipped rather than drawn over the tabs.
        int y = bodyTop + 6 - scroll;
        y = drawWrapped(g, "Pick a faction with < > and press Apply. Your manual must fit the faction's path. "
                + "One seat each; the NPC resumes when you are idle.", x0 + 10, y, panelW - 20, 0xFFA69D8F,
                4, limit) + 4;

        String[] me = view.mine();
        if (y > bodyTop && y < limit - 14) {
            // A ledger line shorter than 5 cells counts as no seat, because merit, wages and the
            // delegate flag are read from cells 2 to 4.
            String line = me.length < 5 ? "You hold no seat."
                    : "You: " + seatLine() + "  \u00b7  merit " + me[2] + "  \u00b7  wages waiting " + me[3]
                    + ("1".equals(cell(me, 5)) ? "  \u00b7  idle, the NPC has resumed" : "");
            g.text(font, Component.literal(font.plainSubstrByWidth(line, panelW - 20)), x0 + 10, y,
                    me.length < 5 ? 0xFFA69D8F : 0xFF8FD9A8);
            y += 12;
            int bx = x0 + 10;
            boolean delegate = me.length >= 5 && "1".equals(me[4]);
            bx += button(g, palette, bx, y, "Collect wages", mouseX, mouseY, () -> send("collect", "", "")) + 4;
            bx += button(g, palette, bx, y, delegate ? "Delegate: on" : "Delegate: off", mouseX, mouseY,
                    () -> send("delegate", "", "", delegate ? 0 : 1)) + 4;
            button(g, palette, bx, y, "Resign", mouseX, mouseY, () -> send("resign", "", ""));
            y += 18;
        } else {
            y += 30;
        }

        if (y > bodyTop) {
            section(g, "Seats", y);
        }
        y += 14;
        int c1 = x0 + 10;
        int c2 = x0 + 10 + panelW * 30 / 100;
        int c3 = x0 + 10 + panelW * 58 / 100;
        int c4 = x0 + panelW - 60;
        if (y > bodyTop && y < limit) {
            g.text(font, Component.literal("Role"), c1, y, 0xFFA69D8F);
            g.text(font, Component.literal("Held by"), c2, y, 0xFFA69D8F);
            g.text(font, Component.literal("Faction"), c3, y, 0xFFA69D8F);
            g.text(font, Component.literal("Merit"), c4, y, 0xFFA69D8F);
        }
        y += 13;
        for (String line : view.seats()) {
            // Rows stop one row short of the limit, so the last one never runs under the hint
            // line.
            if (y >= limit - ROW) {
                break;
            }
            String[] cell = StrategyView.cells(line);
            if (y > bodyTop) {
                // Who holds the seat, marked when it is an NPC. Names are cut before the next column.
                boolean player = "Player".equals(cell(cell, 2));
                g.text(font, Component.literal(cell(cell, 0)), c1, y, 0xFFEFE8DA);
                String holder = cell(cell, 1) + (player ? "" : "  (NPC)");
                g.text(font, Component.literal(font.plainSubstrByWidth(holder, c3 - c2 - 6)), c2, y,
                        player ? 0xFF8FD9A8 : 0xFFEFE8DA);
                g.text(font, Component.literal(font.plainSubstrByWidth(cell(cell, 3), c4 - c3 - 6)), c3, y,
                        0xFFEFE8DA);
                g.text(font, Component.literal(cell(cell, 4)), c4, y, 0xFFA69D8F);
            }
            y += ROW;
        }
        y += 6;
        if (!view.log().isEmpty() && y < limit - 24) {
            section(g, "Recent decisions", y);
            y += 14;
            // Only the last six log entries are shown.
            for (int i = Math.max(0, view.log().size() - 6); i < view.log().size() && y < limit; i++) {
                y = drawWrapped(g, DeskText.humanize(view.log().get(i)), x0 + 10, y, panelW - 20, 0xFFA69D8F, 2, limit);
            }
        }
    }

    private void site(GuiGraphicsExtractor g, GuiStyle.Palette palette, int mouseX, int mouseY) {
        String[] row = selectedSite();
        int limit = bodyBottom();
        if (row == null) {
            g.text(font, Component.literal("Select a settlement on the map."), x0 + 10, bodyTop + 8, 0xFFEFE8DA);
            return;
        }
        int y = bodyTop + 6;
        String owner = ownerId(row);
        MapUi.settlement(g, cell(row, 3), x0 + 18, y + 8, factionColor(owner), false, false);
        g.text(font, Component.literal(cell(row, 1)), x0 + 32, y + 1, palette.pale());
        g.text(font, Component.literal(words(cell(row, 3)) + " of " + cell(row, 2)), x0 + 32, y + 11, 0xFFA69D8F);
        y += 26;

        // The commands that act on this settlement, named for what they do.
        String siteId = cell(row, 0);
        int bx = x0 + 10;
        bx += button(g, palette, bx, y, "Supply (+4 grain)", mouseX, mouseY, () -> sendSite("site_order", "supply", siteId)) + 4;
        bx += button(g, palette, bx, y, "Defend (+3 walls)", mouseX, mouseY, () -> sendSite("site_order", "defend", siteId)) + 4;
        bx += button(g, palette, bx, y, "Rotate (rest a cohort)", mouseX, mouseY, () -> sendSite("site_order", "rotate", siteId)) + 4;
        // Names the pending project, when there is one.
        String project = pendingProject(siteId);
        bx += button(g, palette, bx, y, project.isEmpty() ? "Approve project" : "Approve " + project, mouseX, mouseY,
                () -> sendSite("approve", "", siteId)) + 4;
        button(g, palette, bx, y, "Show on map", mouseX, mouseY, () -> {
            tab = "map";
            if (canvas.framed()) {
                // Centring happens only on a framed canvas. Otherwise the map frames itself on its
                // first draw.
                canvas.centreOn(parse(cell(row, 4)), parse(cell(row, 5)));
            }
        });
        y += 19;

        boolean known = "1".equals(cell(row, 6));
        if (!known) {
            drawWrapped(g, "No spy has reported on this settlement yet. Its numbers stay hidden.", x0 + 10, y,
                    panelW - 20, 0xFFEFE8DA, 3, limit);
            return;
        }

        String trend = cell(row, 22);
        int trendColor = trend.startsWith("-") ? 0xFFE07A7A : "0".equals(trend) ? 0xFFA69D8F : 0xFF8FD9A8;
        g.text(font, Component.literal("Trend " + signed(trend) + " a day"), x0 + 10, y, trendColor);
        y += 14;

        section(g, "Ledger", y);
        y += 15;
        int cols = panelW >= 480 ? 3 : 2;
        int colW = (panelW - 20) / cols;
        // Fifteen stats in 3 columns give 5 per column; in 2 columns they give 8.
        int perCol = (STATS.length + cols - 1) / cols;
        // Hovering a row names it in the heading below.
        int hovered = -1;
        for (int i = 0; i < STATS.length; i++) {
            int x = x0 + 10 + (i / perCol) * colW;
            int sy = y + (i % perCol) * 12;
            if (sy <= limit - 11) {
                boolean hot = GuiStyle.inside(mouseX, mouseY, x, sy - 1, colW - 8, 11);
                if (hot) {
                    hovered = i;
                    g.fill(x - 2, sy - 1, x + colW - 8, sy + 11 - 1, 0xFF2A2430);
                }
                g.text(font, Component.literal(STATS[i]), x, sy, 0xFFA69D8F);
                // Stat i is read from cell 7 + i, so Population is cell 7 and Supply is cell 21.
                String value = cell(row, 7 + i);
                g.text(font, Component.literal(value), x + colW - 12 - font.width(value), sy, 0xFFEFE8DA);
            }
        }
        y += perCol * 12 + 6;
        if (y < limit - 12) {
            section(g, hovered >= 0 ? STATS[hovered] : "Outlook", y);
            y += 14;
            drawWrapped(g, tooltipText(row), x0 + 10, y, panelW - 20, 0xFFEFE8DA, 4, limit);
        }
    }

    /** The project awaiting approval at a site, or empty. */
    private String pendingProject(String siteId) {
        for (String line : view.projects()) {
            String[] cell = StrategyView.cells(line);
            if (cell.length > 2 && cell[1].equals(siteId)) {
                return cell[2];
            }
        }
        return "";
    }

    private void spies(GuiGraphicsExtractor g) {
        int limit = bodyBottom();
        int y = bodyTop + 6;
        y = drawWrapped(g, "Your spies, and enemy spies your counter-intelligence has caught.", x0 + 10, y, panelW - 20,
                0xFFA69D8F, 2, limit) + 4;
        section(g, "Agents", y);
        y += 15;
        if (view.spies().isEmpty()) {
            g.text(font, Component.literal("No agents in the field."), x0 + 10, y, 0xFFEFE8DA);
            return;
        }
        // Scroll is counted in ROW-sized steps. The start is clamped so at least the last agent
        // stays on screen.
        for (int i = Math.min(scroll / ROW, Math.max(0, view.spies().size() - 1)), n = view.spies().size();
             i < n && y < limit - 22; i++) {
            String[] cell = StrategyView.cells(view.spies().get(i));
            boolean enemy = "enemy".equals(cell(cell, 6));
            diamond(g, x0 + 15, y + 4, 4, enemy ? 0xFFE0302A : 0xFF4FA3D9);
            String head = (enemy ? "Enemy agent at " : "Agent at ") + cell(cell, 5);
            g.text(font, Component.literal(head), x0 + 24, y, 0xFFEFE8DA);
            String sub = words(cell(cell, 1)) + " \u00b7 cover " + cell(cell, 2) + " \u00b7 "
                    + cell(cell, 3) + " \u00b7 " + cell(cell, 4);
            g.text(font, Component.literal(font.plainSubstrByWidth(sub, panelW - 40)), x0 + 24, y + 10, 0xFFA69D8F);
            y += 24;
        }
    }

    private void troops(GuiGraphicsExtractor g) {
        int limit = bodyBottom();
        int y = bodyTop + 6;
        y = drawWrapped(g, "Cohorts at rest and cohorts on the march. Rest restores morale.", x0 + 10, y, panelW - 20,
                0xFFA69D8F, 2, limit) + 4;
        section(g, "Cohorts", y);
        y += 15;
        if (view.troops().isEmpty()) {
            g.text(font, Component.literal("No cohorts."), x0 + 10, y, 0xFFEFE8DA);
            return;
        }
        // Two columns when the panel is wide enough.
        int cols = panelW >= 480 ? 2 : 1;
        int colW = (panelW - 20) / cols;
        int rows = Math.max(1, (limit - y) / 24);
        // The start index is clamped so the last page stays full. The next line rounds it down to
        // a column boundary, so an entry never changes column while scrolling.
        int start = Math.min((scroll / ROW) * cols, Math.max(0, view.troops().size() - rows * cols));
        start -= start % cols;
        for (int i = 0; i < rows * cols && start + i < view.troops().size(); i++) {
            String[] cell = StrategyView.cells(view.troops().get(start + i));
            int cx = x0 + 10 + (i % cols) * colW;
            int cy = y + (i / cols) * 24;
            // A small flag: the viewer's colour on the march, pale at rest.
            boolean march = "marching".equals(cell(cell, 3));
            g.fill(cx + 3, cy, cx + 4, cy + 9, 0xFFA69D8F);
            g.fill(cx + 4, cy, cx + 10, cy + 5, march ? factionColor(view.viewer()) : 0xFFB9B2A4);
            g.text(font, Component.literal(font.plainSubstrByWidth(cell(cell, 1), colW - 24)), cx + 14, cy, 0xFFEFE8DA);
            String sub = cell(cell, 2) + " soldiers \u00b7 " + (march ? "marching" : "resting")
                    + " \u00b7 morale " + cell(cell, 4);
            g.text(font, Component.literal(font.plainSubstrByWidth(sub, colW - 24)), cx + 14, cy + 10, 0xFFA69D8F);
        }
    }

    private void orders(GuiGraphicsExtractor g, GuiStyle.Palette palette, int mouseX, int mouseY) {
        int limit = bodyBottom();
        int y = drawWrapped(g, "Click an order to give it to " + viewerName() + ". Easy orders need any seat, "
                + "medium a Strategist, hard a Grand Strategist (or a high Cult rank). Sects may refuse a hard order; "
                + "the reason shows below.", x0 + 10, bodyTop + 6, panelW - 20, 0xFFA69D8F, 3, limit) + 4;
        section(g, "Orders for " + viewerName(), y);
        y += 15;
        // A button per order, named for what happens.
        int rowH = 16;
        for (String line : view.templates()) {
            if (y > limit - rowH) {
                break;
            }
            String[] cell = StrategyView.cells(line);
            String kind = cell(cell, 2);
            String label = cell(cell, 1);
            int w = panelW - 20;
            boolean hot = GuiStyle.inside(mouseX, mouseY, x0 + 10, y, w, rowH - 2);
            g.fill(x0 + 10, y, x0 + 10 + w, y + rowH - 2, hot ? palette.mid() : 0xFF221C28);
            g.outline(x0 + 10, y, w, rowH - 2, hot ? palette.light() : 0xFF3A3346);
            g.text(font, Component.literal(label), x0 + 16, y + 3, 0xFFEFE8DA);
            String right = orderEffect(kind) + "  \u00b7  " + difficulty(kind);
            g.text(font, Component.literal(right), x0 + 10 + w - 6 - font.width(right), y + 3, 0xFFA69D8F);
            // An order row registers its own full-width hit box, so press() can find it by the
            // order's label like any other button.
            buttons.add(new Button(x0 + 10, y, w, rowH - 2, label, () -> send("order", view.viewer(), kind)));
            y += rowH;
        }
    }

    /**
     * What an order does, in words, shown beside it in the list.
     */
    static String orderEffect(String kind) {
        return switch (kind) {
            case "supply", "escort" -> "+4 grain to the poorest granary";
            case "hold" -> "+2 defence on every wall";
            case "scout" -> "reveals the nearest unknown settlement";
            case "rotate" -> "a marching cohort rests";
            case "assault" -> "presses your war by one site";
            case "abandon", "sacrifice", "suicide_hold" -> "granaries halve, unrest rises";
            default -> words(kind);
        };
    }

    /** An order's difficulty, as a word. Empty for a kind the career logic does not know. */
    private static String difficulty(String kind) {
        var k = CareerLogic.kind(kind);
        return k == null ? "" : words(k.difficulty().name().toLowerCase(Locale.ROOT));
    }

    private void alerts(GuiGraphicsExtractor g) {
        int limit = bodyBottom();
        int y = bodyTop + 6;
        section(g, "Alerts", y);
        y += 15;
        if (view.alerts().isEmpty()) {
            g.text(font, Component.literal("No alerts. The ledgers are quiet."), x0 + 10, y, 0xFFEFE8DA);
            return;
        }
        // Each alert is led by a dot; warnings take the warning colour.
        for (int i = Math.min(scroll / ROW, view.alerts().size() - 1); i < view.alerts().size() && y < limit; i++) {
            String line = view.alerts().get(i);
            boolean warning = StrategyWorld.isWarning(line);
            g.fill(x0 + 10, y + 2, x0 + 14, y + 6, warning ? WARNING_COLOR : 0xFFE0302A);
            y = drawWrapped(g, DeskText.humanize(line), x0 + 18, y, panelW - 28,
                    warning ? WARNING_COLOR : 0xFFEFE8DA, 3, limit) + 2;
        }
    }

    /** Every settlement in columns with its unrest, sortable by tier, unrest or threat. */
    private void cult(GuiGraphicsExtractor g) {
        int limit = bodyBottom();
        int y = drawWrapped(g, StrategyView.cultHeader(view.sites().size(), view.notice()), x0 + 10, bodyTop + 6, panelW - 20, 0xFFEFE8DA, 3, limit);
        y += 2;
        // The sort control: a click moves to the next order.
        String sortLabel = "Sort: " + cultSort + "  (click to change)";
        sortX = x0 + 10;
        sortY = y;
        sortW = Math.min(panelW - 20, font.width(sortLabel) + 10);
        g.fill(sortX, sortY, sortX + sortW, sortY + 13, 0xFF2A241C);
        g.outline(sortX, sortY, sortW, 13, 0xFF5A5468);
        g.text(font, Component.literal(sortLabel), sortX + 5, sortY + 3, 0xFFA69D8F);
        y += 18;
        // Rows fill the panel's width in several columns.
        List<String> ordered = StrategyView.orderSites(view.sites(), cultSort);
        int rows = Math.max(1, (limit - y) / ROW);
        int cols = panelW >= 520 ? 3 : 2;
        int visible = rows * cols;
        int start = StrategyView.cultWindowStart(ordered.size(), visible, scroll);
        int gap = 12, colW = (panelW - 20 - gap * (cols - 1)) / cols;
        for (int i = 0; i < Math.min(visible, Math.max(0, ordered.size() - start)); i++) {
            String[] cell = StrategyView.cells(ordered.get(start + i));
            int col = i / rows, line = i % rows;
            int sx = x0 + 10 + col * (colW + gap);
            int sy = y + line * ROW;
            MapUi.settlement(g, cell(cell, 3), sx + 5, sy + 4, factionColor(ownerId(cell)), false, false);
            // Unrest is right-aligned so the numbers line up.
            String unrest = "unrest " + cell(cell, 15);
            int unrestW = font.width(unrest);
            int unrestX = sx + colW - unrestW;
            String name = shortPlace(cell(cell, 1), cell(cell, 2));
            g.text(font, Component.literal(font.plainSubstrByWidth(name, unrestX - sx - 20)), sx + 13, sy, 0xFFEFE8DA);
            g.text(font, Component.literal(unrest), unrestX, sy, 0xFFA69D8F);
        }
    }

    /** A settlement name without its owner's prefix, which the mark's colour already says. */
    private static String shortPlace(String name, String owner) {
        if (owner != null && !owner.isEmpty() && name.startsWith(owner + " ")) {
            // The owner's name and its following space are cut only when the name starts with
            // exactly that prefix.
            return name.substring(owner.length() + 1);
        }
        return name;
    }

    private String shortPlace(String name) {
        return name;
    }

    /** The desk's notice panel, pinned at the bottom, up to four lines. */
    private void drawNotice(GuiGraphicsExtractor g) {
        if (view.notice().isEmpty()) {
            return;
        }
        List<String> lines = wrap(noticeText(), panelW - 28);
        int shown = Math.min(4, lines.size());
        // The notice grows upward from the panel bottom, at most four 10-pixel lines.
        int y = y0 + panelH - 8 - shown * 10;
        boolean bad = StrategyView.refused(view.notice());
        boolean good = view.notice().contains("You are now");
        int accent = bad ? 0xFFE0302A : good ? 0xFF8FD9A8 : 0xFF8E87A0;
        g.fill(x0 + 6, y - 4, x0 + panelW - 6, y + shown * 10 + 2, 0xF0100C14);
        g.fill(x0 + 6, y - 4, x0 + 8, y + shown * 10 + 2, accent);
        for (int i = 0; i < shown; i++) {
            g.text(font, Component.literal(lines.get(i)), x0 + 13, y, bad ? 0xFFF0B0A8 : 0xFFEFE8DA);
            y += 10;
        }
    }

    private String noticeText() {
        String plain = StrategyView.plain(view.notice());
        // A translation-key notice renders in the viewer's locale.
        if (StrategyService.isKey(plain)) {
            plain = I18n.get(plain);
        }
        return DeskText.humanize(plain);
    }

    private int noticeTop() {
        if (view.notice().isEmpty()) {
            return y0 + panelH - 6;
        }
        int lines = Math.min(4, wrap(noticeText(), panelW - 28).size());
        // This must use the same wrap width and four-line cap as drawNotice, or the body would run
        // under the notice.
        return y0 + panelH - 12 - lines * 10;
    }

    /**
     * Draw wrapped text and return the y just below it. Lines past {@code maxLines} are dropped, and so are lines that would run
     * under the pinned notice.
     */
    private int drawWrapped(GuiGraphicsExtractor g, String text, int x, int y, int width, int color, int maxLines,
                            int limit) {
        for (String line : wrap(text, width)) {
            // The line cap is counted down before the limit check, so a line dropped for space
            // still uses up one of the maxLines.
            if (maxLines-- <= 0 || y > limit - 10) {
                break;
            }
            // Lines scrolled above the body still advance y, so the layout below them does not
            // jump.
            if (y >= bodyTop) {
                g.text(font, Component.literal(line), x, y, color);
            }
            y += 10;
        }
        return y;
    }

    private List<String> wrap(String text, int width) {
        return MapUi.wrap(font, text, width);
    }


    /** The selected site's cells, or the first site's when none matches; null when there are no sites. */
    private String[] selectedSite() {
        for (String line : view.sites()) {
            String[] cell = StrategyView.cells(line);
            if (cell.length > 0 && cell[0].equals(selected)) {
                return cell;
            }
        }
        // With no match, the first site stands in. The Settlement tab therefore always shows
        // something once any site exists.
        return view.sites().isEmpty() ? null : StrategyView.cells(view.sites().getFirst());
    }

    /**
     * The outlook text for a row: cell 25 when it is present.
     */
    private static String tooltipText(String[] row) {
        // Cell 25 is preferred when present. Otherwise the text falls back to the last cell
        // holding a space, taken as prose.
        if (row.length > 25 && !row[25].isBlank()) {
            return row[25];
        }
        // Fall back to the last cell that reads as a sentence, else the last cell.
        for (int i = row.length - 1; i >= 0; i--) {
            if (row[i].contains(" ")) {
                return row[i];
            }
        }
        return row.length == 0 ? "" : row[row.length - 1];
    }

    /** How far along its route a caravan is drawn, kept off both ends; 0.35 when it reports no progress. */
    private static float caravanT(String[] cell) {
        int progress = parse(cell[5]);
        // The route length is at least 1, so a 0 in cell 8 cannot divide by zero. Rows without
        // cell 8 use 4.
        int minutes = cell.length > 8 ? Math.max(1, parse(cell[8])) : 4;
        if (progress <= 0) {
            return 0.35F;
        }
        // The marker is kept between 8% and 92% of the route. Progress 2 of 4 draws at the
        // midpoint, and 9 of 4 draws at 0.92.
        return Math.clamp((float) progress / minutes, 0.08F, 0.92F);
    }

    private void diamond(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row's half-width shrinks by one per step from the centre, giving a diamond 2r +
            // 1 pixels tall.
            int span = r - Math.abs(dy);
            g.fill(cx - span, cy + dy, cx + span + 1, cy + dy + 1, color);
        }
    }

    private static String cell(String[] cells, int index) {
        return index < cells.length ? cells[index] : "";
    }

    private static String signed(String n) {
        return n.startsWith("-") || "0".equals(n) || n.isEmpty() ? n : "+" + n;
    }

    /** "food_is_king" to "Food is king", for raw keys that the templates do not have words for. */
    static String words(String snake) {
        if (snake == null || snake.isEmpty()) {
            return "";
        }
        String s = snake.replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String ownerId(String[] cell) {
        // Cell 24 is used only when it holds a "murimcraft:" id; otherwise the second-to-last cell
        // is tried.
        if (cell.length > 24 && cell[24].startsWith("murimcraft:")) {
            return cell[24];
        }
        // Otherwise the id may sit second from the end.
        if (cell.length >= 3 && cell[cell.length - 2].startsWith("murimcraft:")) {
            return cell[cell.length - 2];
        }
        return "";
    }

    private static int tierRank(String tier) {
        return switch (tier) {
			case "city" -> 0;
			case "town" -> 1;
			case "village" -> 2;
			default -> 3;
		};
    }

    /** The faction's map colour. */
    static int factionColor(String id) {
        return MapUi.faction(id);
    }

    private static int parse(String text) {
        try {
            // Any unparsable or blank cell reads as 0, so a malformed row draws at the world
            // origin rather than throwing.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------ input
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 is handled here; every other button goes to the default handling.
        if (event.button() != 1) {
            return super.mouseClicked(event, doubleClick);
        }
        int mx = (int) event.x();
        int my = (int) event.y();
        // The sort control steps to the next order.
        if ("cult".equals(tab) && GuiStyle.inside(mx, my, sortX, sortY, Math.max(12, sortW), 13)) {
            // The sort cycles tier, unrest, threat and back. Scroll resets so the new order starts
            // at its top.
            cultSort = switch (cultSort) {
				case "tier" -> "unrest";
				case "unrest" -> "threat";
				default -> "tier";
			};
            scroll = 0;
            return true;
        }
        for (Button b : List.copyOf(buttons)) {
            if (b.hit(event.x(), event.y())) {
                UiFx.confirm();
                b.run().run();
                return true;
            }
        }
        int x = x0 + 6;
        for (int i = 0; i < TABS.length; i++) {
            int w = font.width(TAB_LABELS[i]) + 12;
            if (GuiStyle.inside(mx, my, x, y0 + 20, w, 14)) {
                tab = TABS[i];
                scroll = 0;
                return true;
            }
            x += w + 2;
        }
        // A single click on an outliner row selects it; a double-click on the selected row opens the detail tab.
        if ("map".equals(tab)) {
            if (outW > 0 && GuiStyle.inside(mx, my, outX, canvas.top(), outW, canvas.height())) {
                // Mirror the draw: first row at listTop, 20px rows, listTop = top + 20 (= canvas.top() + 17).
                int index = (my - canvas.top() - 17) / 20 + outScroll;
                List<String> ordered = mapSites();
                if (index >= 0 && index < ordered.size()) {
                    String[] cell = StrategyView.cells(ordered.get(index));
                    // A double-click opens the ledger only when its row is already selected, so a
                    // first click on another row just selects and centres on it.
                    if (doubleClick && cell(cell, 0).equals(selected)) {
                        tab = "site";
                        return true;
                    }
                    selected = cell(cell, 0);
                    canvas.centreOn(parse(cell(cell, 4)), parse(cell(cell, 5)));
                }
                return true;
            }
            // The zoom buttons and the legend are tested before a drag starts, because they sit on
            // top of the canvas.
            if (canvas.inside(mx, my)) {
                int bx = canvas.left() + canvas.width() - 20;
                int by = canvas.top() + 6;
                if (GuiStyle.inside(mx, my, bx, by, 14, 14)) {
                    canvas.zoomCenter(1.0);
                    return true;
                }
                if (GuiStyle.inside(mx, my, bx, by + 16, 14, 14)) {
                    canvas.zoomCenter(-1.0);
                    return true;
                }
                if (GuiStyle.inside(mx, my, bx, by + 32, 14, 14)) {
                    frameSites();
                    return true;
                }
                // Fold/expand the legend (it is a canvas overlay, so it lives in canvas space).
                int[] lb = legendBox();
                if (GuiStyle.inside(mx, my, lb[0], lb[1], lb[2], lb[3])) {
                    legendOpen = !legendOpen;
                    return true;
                }
                // A drag pans the map. A click without a drag opens the settlement under it, resolved in mouseReleased.
                mapDrag = true;
                dragDist = 0;
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (mapDrag && "map".equals(tab)) {
            canvas.pan(dx, dy);
            dragDist += Math.abs(dx) + Math.abs(dy);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Fewer than 3 pixels of travel counts as a click, not a pan, so a slightly shaky click
        // still opens the settlement under the cursor.
        if (mapDrag && dragDist < 3 && "map".equals(tab)) {
            // A click on a settlement opens its ledger.
            int mx = (int) event.x();
            int my = (int) event.y();
            // Sites are hit-tested at their surveyed positions, the same way they are drawn, and
            // unbuilt ones are skipped. A click therefore lands on the icon the player sees. The
            // first site within 8 pixels wins.
            for (String line : view.sites()) {
                String[] raw = StrategyView.cells(line);
                if (off(raw, 4, 5)) {
                    continue;
                }
                String[] cell = placed(raw, 4, 5);
                if (cell.length < 6 || !near(mx, my, sx(parse(cell[4])), sy(parse(cell[5])), 8)) {
                    continue;
                }
                selected = cell[0];
                tab = "site";
                break;
            }
        }
        // The drag flag is always cleared, even off the map tab, so a later drag does not pan the
        // map by accident.
        mapDrag = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // The wheel zooms the map around the cursor, not the body scroll.
        if ("map".equals(tab) && canvas.inside(x, y)) {
            // Only the wheel's sign is used, so each notch zooms one step however large the delta.
            canvas.zoomAt(x, y, Math.signum(scrollY));
            return true;
        }
        if ("map".equals(tab) && outW > 0 && GuiStyle.inside((int) x, (int) y, outX, canvas.top(), outW, canvas.height())) {
            // The outliner scrolls one row per notch, and the clamp in outliner() bounds the far
            // end.
            outScroll = Math.max(0, outScroll - (int) Math.signum(scrollY));
            return true;
        }
        // The body scrolls 12 pixels per notch and never below 0. Each tab clamps the far end
        // itself.
        scroll = Math.max(0, scroll - (int) Math.signum(scrollY) * 12);
        return true;
    }

    /** Send an action to the server with the current tab and selection. The server re-checks every gate; this only names the intent. */
    public void send(String action, String employer, String kind) {
        send(action, employer, kind, 0);
    }

    private void send(String action, String employer, String kind, int salt) {
        ClientPacketDistributor.sendToServer(
                new StrategyAction(action, employer.isEmpty() ? view.viewer() : employer, kind, tab,
                        selected == null ? "" : selected, salt));
    }

    /** An order given from a site. The settlement is selected first, so it names the target. */
    private void sendSite(String action, String kind, String siteId) {
        // The selection is set before sending, because send() reads the target from the selected
        // field.
        selected = siteId;
        send(action, view.viewer(), kind, 0);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Keys in this range map to the tabs in TABS order.
        if (key >= 30 && key < 30 + TABS.length) {
            tab = TABS[key - 30];
            scroll = 0;
            UiFx.tab();
            return true;
        }
        // These two keys step the faction back and forward.
        if (key == 80 || key == 79) {
            cycle(key == 80 ? -1 : 1);
            return true;
        }
        return super.keyPressed(event);
    }

    // ------------------------------------------------------------ capture variants


    /** The capture variant to apply, named by its id and flags such as "+zoom", "+nolegend" and "+hover". */
    private String captureVariant = "";
    /** Whether the map should aim the cursor at the selected settlement, so its hover card shows. */
    private boolean aimSelected;

    /** Apply a capture variant to the next frame. */
    public void captureId(String id) {
        captureVariant = id;
        // "+nolegend" folds the legend at once. "+zoom" is kept in captureVariant until the map is
        // framed.
        if (id.contains("+nolegend")) {
            legendOpen = false;
        }
        // The cursor aims at the selected settlement so its hover card is shown.
        aimSelected = id.contains("+hover");
    }

    /**
     * Zoom onto the selected settlement on the next map frame.
     */
    public void reelZoom() {
        aimSelected = false;
        captureVariant = "+zoom";
    }

    /** Switch to a named tab. */
	public void reelTab(String name) {
        aimSelected = false;
        this.tab = name;
    }

    /** Once the map is framed, apply the pending variant: a zoom variant centres near the selected settlement and zooms in. */
    private void applyCaptureVariant() {
        if (captureVariant.isEmpty() || !canvas.framed()) {
            return;
        }
        if (captureVariant.contains("+zoom")) {
            String[] row = selectedSite();
            if (row != null) {
                // The view centres 40 and 20 blocks off the site, so the site sits slightly off
                // centre. "+zoom2" zooms deeper, by 6.0 instead of 3.5.
                canvas.centreOn(parse(cell(row, 4)) + 40, parse(cell(row, 5)) + 20);
                canvas.zoomCenter(captureVariant.contains("+zoom2") ? 6.0 : 3.5);
            }
        }
        // A variant applies once; it is cleared even when there is no site to zoom on.
        captureVariant = "";
    }

    /**
     * Frame an explicit world rectangle, laying out the canvas the same way the live map does.
     */
    public void captureFrame(double minX, double minZ, double maxX, double maxZ) {
        // init() is re-run first so the panel sizes match the current window before the canvas is
        // laid out.
        this.init();
        int top = bodyTop + 4;
        int bottom = bodyBottom() - 4;
		// This width rule must stay identical to the one in map(), or the captured frame would
		// differ from the live one.
		int ow = panelW >= 420 ? Math.min(170, Math.max(120, panelW / 4)) : 0;
        canvas.layout(x0 + 10, top, panelW - 20 - (ow > 0 ? ow + 10 : 0), Math.max(40, bottom - top));
        canvas.frame(minX, minZ, maxX, maxZ);
    }

    private record Mark(String name, String tier, int color, int x, int y, boolean sel) {
    }


}
