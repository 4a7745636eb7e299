/*
 * Computes the war table screen's geometry and turns input into controls and network orders.
 * layout() derives every pixel position from the screen size into a Layout record. Layout.hit()
 * maps a mouse point to a Control, centre() finds a widget's centre, and cellAt() turns a map
 * point into a world cell. Number keys go through digit(). A chosen Control plus the clicked cell
 * become a WarTableOrder through order(), withRoute() and smart(), which read cell ownership and
 * active wars from a WarTableView.
 */
package com.syrobex.murimcraft.war;

import java.util.List;
import java.util.Locale;

public final class WarTableControls {

    /**
     * The predicates below compare ordinals, so declaration order matters. MOVE to REINFORCE are
     * maneuvers and MOVE to MUTUAL are orders. The six LAYER_ constants must stay contiguous and
     * in the same order as LAYERS and LAYER_KEYS. The controls after STRATEGY carry empty labels.
     */
    public enum Control {
        MOVE("1 Move", "1 Move"), ATTACK("2 Attack", "2 Atk"), HOLD("3 Hold", "3 Hold"),
        RETREAT("4 Retreat", "4 Back"), REINFORCE("5 Reinforce", "5 Reinf"), FRONT("Front", "Front"),
        SPY("Spy", "Spy"), DECLARE("Declare", "Decl"), PEACE("Peace", "Peace"),
        MUTUAL("Mutual", "Mutual"), CLOSE("Close", "Close"), STRATEGY("Strategy", "Strategy"),
        ROUTE_ROAD("", ""), ROUTE_WALK("", ""),
        LAYER_TERRAIN("", ""), LAYER_FRONTS("", ""), LAYER_TERRITORIES("", ""), LAYER_ROUTES("", ""),
        LAYER_INTEL("", ""), LAYER_ORDERS("", ""), MAP("", ""), NONE("", "");

        public final String label; public final String shortLabel;
        Control(String label, String shortLabel) { this.label = label; this.shortLabel = shortLabel; }
        /**
         * Lowercasing with Locale.ROOT keeps the key the same under any default locale, e.g.
         * ROUTE_ROAD gives murimcraft.war.table.button.route_road.
         */
        public String tipKey() { return "murimcraft.war.table.button." + name().toLowerCase(Locale.ROOT); }
        public boolean order() { return ordinal() <= MUTUAL.ordinal(); }
        public boolean maneuver() { return ordinal() <= REINFORCE.ordinal(); }
        public boolean route() { return this == ROUTE_ROAD || this == ROUTE_WALK; }
        public boolean layer() { return ordinal() >= LAYER_TERRAIN.ordinal() && ordinal() <= LAYER_ORDERS.ordinal(); }
        /**
         * Zero-based position among the layers, e.g. LAYER_ROUTES is 3, matching LAYERS[3] and
         * LAYER_KEYS[3] ("routes"); -1 for any other control.
         */
        public int layerIndex() { return layer() ? ordinal() - LAYER_TERRAIN.ordinal() : -1; }
    }

    /**
     * Keys 1 to 5 pick the maneuvers in ORDER_ROW order; any other digit yields null.
     */
    public static Control maneuverKey(int digit) {
        return switch (digit) {
            case 1 -> Control.MOVE; case 2 -> Control.ATTACK; case 3 -> Control.HOLD;
            case 4 -> Control.RETREAT; case 5 -> Control.REINFORCE; default -> null;
        };
    }

    /**
     * digit() fills in either a maneuver (with tab -1) or a zero-based tab index (with order
     * null).
     */
    public record KeyAction(Control order, int tab) {
        public static final KeyAction NONE = new KeyAction(null, -1);
        /**
         * True only when neither an order nor a tab was chosen, as for NONE.
         */
        public boolean none() { return order == null && tab < 0; }
    }

    /**
     * In map view digits pick maneuvers; otherwise digit n selects tab n - 1 when 1 <= n <= tabs,
     * so with tabs 2 the digit 3 gives NONE.
     */
    public static KeyAction digit(int digit, boolean mapView, int tabs) {
        if (mapView) { Control order = maneuverKey(digit); return order == null ? KeyAction.NONE : new KeyAction(order, -1); }
        return digit >= 1 && digit <= tabs ? new KeyAction(null, digit - 1) : KeyAction.NONE;
    }
    public static final int COLUMNS = 5;
    public static final Control[] ORDER_ROW = { Control.MOVE, Control.ATTACK, Control.HOLD, Control.RETREAT, Control.REINFORCE };

    public static final Control[] WAR_BLOCK = { Control.FRONT, Control.SPY, Control.DECLARE,
            Control.PEACE, Control.MUTUAL, Control.CLOSE };

    /**
     * A control's index here is the button index for Layout.buttonX/Y/W: indices 0-4 form the
     * order row under the map, and 5-10 repeat WAR_BLOCK in the war button grid.
     */
    public static final Control[] BUTTONS = { Control.MOVE, Control.ATTACK, Control.HOLD, Control.RETREAT,
            Control.REINFORCE, Control.FRONT, Control.SPY, Control.DECLARE, Control.PEACE, Control.MUTUAL,
            Control.CLOSE };

    /**
     * Index i here equals LAYERS[i].layerIndex() and lines up with LAYER_KEYS[i].
     */
    public static final Control[] LAYERS = { Control.LAYER_TERRAIN, Control.LAYER_FRONTS, Control.LAYER_TERRITORIES,
            Control.LAYER_ROUTES, Control.LAYER_INTEL, Control.LAYER_ORDERS };
    public static final String[] LAYER_KEYS = { "terrain", "fronts", "territories", "routes", "intel", "orders" };
    public static final int BUTTON_H = 13;
    public static final int LINE = 9;
    public static final int TAB_H = 13;
    public static final int BAR_H = 12;
    public static final int LAYER_H = 11;
    public static final int NO_CELL = Integer.MIN_VALUE;
    /**
     * Absolute screen-pixel geometry produced by layout(); the methods below derive widget
     * rectangles from it and hit-test them.
     */
    public record Layout(int x0, int y0, int panelW, int panelH, int bandY, int barY, int contentTop,
            int mapX, int mapY, int mapW, int mapH,
            int sideX, int sideW, int infoX, int infoW, int infoTop, int infoH,
            int layerX, int layerY, int layerW, int layerRows, int textW, int textTop, int textH,
            int targetY, int orderY, int orderW, int hintY, int hintLines,
            int warCols, int warW, int warY, int ledgerBottom, int ledgerHintY) {

        public int buttonX(int i) {
            // Buttons 0-4 sit side by side from mapX with 2px gaps; the rest wrap into warCols
            // columns starting at x0 + 6, e.g. with warCols 3, MUTUAL (index 9) lands in column (9
            // - 5) % 3 = 1.
            return i < COLUMNS ? mapX + i * (orderW + 2) : x0 + 6 + ((i - COLUMNS) % warCols) * (warW + 2);
        }

        public int buttonY(int i) {
            // War rows are 15px apart, e.g. index 9 with warCols 3 is row (9 - 5) / 3 = 1, at warY
            // + 15.
            return i < COLUMNS ? orderY : warY + ((i - COLUMNS) / warCols) * 15;
        }

        public int buttonW(int i) { return i < COLUMNS ? orderW : warW; }

        /**
         * Layer buttons fill columns top to bottom: with layerRows 3, index 4 is column 1, row 1.
         */
        public int layerX(int i) { return layerX + (i / layerRows) * (layerW + 2); }

        public int layerY(int i) { return layerY + (i % layerRows) * BUTTON_H; }

        public int strategyX() { return x0 + panelW - 70; }

        public int strategyY() { return y0 + 4; }

        /** Whether the layer/info sidebar exists. */
        public boolean side() { return sideW > 0; }

        /**
         * routeY(0) lies 28px and routeY(1) 16px above the map's bottom edge, so the road button
         * sits above the walk button.
         */
        public int routeX() { return mapX + 4; }
        /** Route button width, between 40 and 260 and kept inside the map. */
        public int routeW() { return Math.max(40, Math.min(mapW - 8, 260)); }
        /** Route button rows, stacked up from the map's bottom edge. */
        public int routeY(int row) { return mapY + mapH - 4 - (2 - row) * (TAB_H - 1); }

        /**
         * Hit test that ignores the route buttons.
         */
        public Control hit(double mx, double my) { return hit(mx, my, false); }

        /**
         * Returns the first hit in priority order: strategy tab, then route buttons when routes is
         * true, then layers, then the map, then order and war buttons. Routes must come before MAP
         * because they lie inside the map rectangle; a point in no widget gives NONE.
         */
        public Control hit(double mx, double my, boolean routes) {
            // The strategy tab is 62px wide and TAB_H - 1 = 12 high, anchored 70px in from the
            // panel's right edge.
            if (inside(mx, my, strategyX(), strategyY(), 62, TAB_H - 1)) return Control.STRATEGY;
            if (routes) {
                if (inside(mx, my, routeX(), routeY(0), routeW(), TAB_H - 2)) return Control.ROUTE_ROAD;
                if (inside(mx, my, routeX(), routeY(1), routeW(), TAB_H - 2)) return Control.ROUTE_WALK;
            }
            for (int i = 0; i < LAYERS.length; i++) {
                if (inside(mx, my, layerX(i), layerY(i), layerW, LAYER_H)) return LAYERS[i];
            }
            if (inside(mx, my, mapX, mapY, mapW, mapH)) return Control.MAP;
            for (int i = 0; i < BUTTONS.length; i++) {
                if (inside(mx, my, buttonX(i), buttonY(i), buttonW(i), BUTTON_H)) return BUTTONS[i];
            }
            return Control.NONE;
        }

        /** Centre of a control's widget, or {-1, -1} if it has none. */
        public int[] centre(Control c) {
            // BUTTON_H / 2 = 6, which is also half the tab's 12px hit height.
            if (c == Control.STRATEGY) return new int[] { strategyX() + 31, strategyY() + BUTTON_H / 2 };
            if (c == Control.ROUTE_ROAD) return new int[] { routeX() + routeW() / 2, routeY(0) + (TAB_H - 2) / 2 };
            if (c == Control.ROUTE_WALK) return new int[] { routeX() + routeW() / 2, routeY(1) + (TAB_H - 2) / 2 };
            if (c == Control.MAP) return new int[] { mapX + mapW / 3, mapY + mapH * 2 / 3 };
            for (int i = 0; i < LAYERS.length; i++) {
                if (LAYERS[i] == c) return new int[] { layerX(i) + layerW / 2, layerY(i) + LAYER_H / 2 };
            }
            for (int i = 0; i < BUTTONS.length; i++) {
                if (BUTTONS[i] == c) return new int[] { buttonX(i) + buttonW(i) / 2, buttonY(i) + BUTTON_H / 2 };
            }
            return new int[] { -1, -1 };
        }

        /**
         * Pixels per world cell: the shorter map side spans nine cells at zoom 1, e.g. a 162x170
         * map at zoom 2 gives 162 / 9 * 2 = 36.
         */
        public double cell(double zoom) { return Math.min(mapW, mapH) / 9.0 * zoom; }
    }

    private WarTableControls() {}

    public static Layout layout(int screenWidth, int screenHeight) {
        // Defaults assume a 48px longest layer label and two legend rows.
        return layout(screenWidth, screenHeight, 48, 2);
    }

    /**
     * @param layerLabelW width of the longest layer label
     * @param legendRows the number of legend rows
     */
    public static Layout layout(int screenWidth, int screenHeight, int layerLabelW, int legendRows) {
        // Both clamps resolve to screenWidth - 8 (and screenHeight - 8 below), leaving a 4px
        // margin on each side; e.g. a 480x270 screen gives a 472x262 panel at x0 = y0 = 4.
        int panelW = Math.min(screenWidth - 8, Math.max(240, screenWidth - 8));
        int panelH = Math.min(screenHeight - 8, Math.max(150, screenHeight - 8));
        int x0 = (screenWidth - panelW) / 2;
        int y0 = (screenHeight - panelH) / 2;
        // Header rows stack downward; with y0 4 the band is at 20, the bar at 35 and the content
        // at 50.
        int bandY = y0 + 16;
        int barY = bandY + BUTTON_H + 2;
        int contentTop = barY + BAR_H + 3;

        int hintLines = panelH >= 200 ? 2 : 1;
        // Room under the map for two TAB_H rows plus the hint lines: 2 * 13 + 2 * 9 = 44 on panels
        // at least 200 high.
        int below = TAB_H * 2 + hintLines * LINE;
        // The map takes the remaining height, never less than 60; continuing the example, 262 - 46
        // - 44 - 2 = 170.
        int mapH = Math.max(60, panelH - (contentTop - y0) - below - 2);
        int mapY = contentTop;                        // the map owns the content column's top

        // A sidebar for the layer buttons and info strip exists only when the panel
        // leaves enough width beside a square map.
        int spare = panelW - mapH - 12;               // container margins 6 each side
        // A spare width of 290 gives a 140px sidebar; the threshold makes any sidebar at least 104
        // wide, and the cap holds it to 176.
        int sideW = spare >= 254 ? Math.min(176, spare - 150) : 0;
        int sideX = 0;
        int mapW, mapX;
        if (sideW > 0) {
            sideX = x0 + panelW - sideW - 4;
            // The map stays no wider than tall and leaves 160px after the panel's left edge for
            // the text column: sideX 332 gives min(170, 162) = 162 and mapX 164.
            mapW = Math.min(mapH, sideX - 6 - (x0 + 160));
            mapX = sideX - 6 - mapW;
        } else {
            // Without a sidebar the map takes at least 60% of the panel width.
            mapW = Math.max((int) (panelW * 0.6), panelW - 156);
            // The cap keeps at least 96px left of the map; e.g. a 312 panel gives max(187, 156) =
            // 187, under the 216 cap.
            mapW = Math.min(mapW, panelW - 96);
            mapX = x0 + panelW - mapW - 6;
        }

        int layerRows = LAYERS.length;
        int layerW, layerX, layerY;
        if (sideW > 0) {                              // layer buttons in the sidebar
            layerW = sideW - 8;
            layerX = sideX + 4;
            layerY = mapY + LINE + 2;
        } else {                                      // layer buttons in columns right of the map
            layerW = layerLabelW;
            // A map shorter than 86px (six stacked buttons plus 8) splits the layers into 3 rows
            // and 2 columns; cols is the ceiling of 6 / layerRows.
            if (mapH < LAYERS.length * BUTTON_H + 8) layerRows = (LAYERS.length + 1) / 2;
            int cols = (LAYERS.length + layerRows - 1) / layerRows;
            // The map keeps a minimum width so the layer buttons can't push it negative.
            int minMapW = Math.min(mapW, Math.max(40, mapH * 3 / 4));
            // On a 312x232 panel, mapW 187 and minMapW 105 keep the 48px label width under the 76
            // limit; the block then costs 54, leaving mapW 133 and layerX 262.
            layerW = Math.max(24, Math.min(layerW, (mapW - minMapW - 4) / cols - 2));
            // The map gives up the width the layer block takes.
            int block = cols * (layerW + 2) + 4;
            mapW = Math.max(minMapW, mapW - block);
            layerX = mapX + mapW + 6;
            layerY = mapY;
        }

        // The text column runs from the panel's left edge to the map and is at least 72 wide; mapX
        // 164 gives 146.
        int textW = Math.max(72, mapX - x0 - 14);
        int textTop = contentTop + 2;
        // Narrow text columns get two war buttons per row, wider ones three.
        int warCols = textW < 150 ? 2 : 3;
        // Ceiling division: six war buttons make 3 rows in 2 columns, or 2 rows in 3 columns.
        int warRows = (WAR_BLOCK.length + warCols - 1) / warCols;
        // Each war button gets an equal share of the text width, kept within 28 to 74; textW 146
        // with 2 columns gives 69.
        int warW = Math.max(28, Math.min(74, (textW - 4) / warCols - 2));
        // The grid rests 6px above the panel bottom, so 3 rows put warY at 4 + 262 - 6 - 45 = 215.
        int warY = y0 + panelH - 6 - warRows * 15;

        // Height kept for the war grid plus margin, 53 for three rows; the text and info areas
        // stop above it.
        int buttonBlock = warRows * 15 + 8;
        int infoX, infoW, infoTop, infoH, textH;
        if (sideW > 0) {
            infoX = sideX + 2;
            infoW = sideW - 4;
            // The info strip starts below the legend, but no lower than 40px above the map's bottom.
            int legendBottom = layerY + layerRows * BUTTON_H + 6 + LINE + legendRows * LINE;
            // With layerY 61, six rows and two legend rows, legendBottom is 172, so infoTop =
            // min(178, 180) = 178 and infoH is 42.
            infoTop = Math.min(legendBottom + 6, mapY + mapH - 36 - 4);
            infoH = (mapY + mapH) - infoTop;
            // The text column runs down to the war buttons.
            textH = Math.max(LINE, (y0 + panelH - buttonBlock - 4) - textTop);
        } else {
            infoX = x0 + 4;
            infoW = Math.max(8, mapX - 6 - infoX);
            // Without a sidebar, the info strip is a fixed 31px band left of the map, just above
            // the war grid, and the text column ends 4px above it.
            infoH = 31;
            infoTop = y0 + panelH - buttonBlock - infoH - 2;
            textH = Math.max(LINE, infoTop - 4 - textTop);
        }

        // Below the map come a one-line target row, then the order buttons, then the hint lines.
        int targetY = mapY + mapH + 2;
        int orderY = targetY + LINE;
        int rowW = x0 + panelW - 6 - mapX;
        // The order row spans from mapX to 6px inside the panel's right edge, across the sidebar
        // too; rowW 306 gives five 59px buttons with 2px gaps.
        int orderW = Math.max(20, (rowW - 8) / COLUMNS);
        int hintY = orderY + BUTTON_H + 2;

        // The hint line sits 4px above the panel bottom, and the ledger ends 2px above it.
        int ledgerHintY = y0 + panelH - 4 - LINE;
        int ledgerBottom = ledgerHintY - 2;
        return new Layout(x0, y0, panelW, panelH, bandY, barY, contentTop, mapX, mapY, mapW, mapH,
                sideX, sideW, infoX, infoW, infoTop, infoH,
                layerX, layerY, layerW, layerRows, textW, textTop, textH,
                targetY, orderY, orderW, hintY, hintLines,
                warCols, warW, warY, ledgerBottom, ledgerHintY);
    }

    /**
     * Converts a point over the map into a cell: the pixel offset from the map's top-left corner
     * divided by the cell size, plus the camera position in cells. Returns null when
     * WarSurface.inWorld rejects the cell.
     */
    public static int[] cellAt(Layout layout, double cameraX, double cameraZ, double zoom, double mouseX, double mouseY) {
        double cell = layout.cell(zoom);
        // floor rather than a cast, so positions below zero round down: offset 45 with cell 18 and
        // cameraX 10 gives 12, and -0.5 gives -1, not 0.
        int x = (int) Math.floor((mouseX - layout.mapX()) / cell + cameraX);
        int z = (int) Math.floor((mouseY - layout.mapY()) / cell + cameraZ);
        if (!WarSurface.inWorld(x, z)) return null;
        return new int[] { x, z };
    }

    /**
     * These overloads fill unit, then side, with empty strings.
     */
    public static WarTableOrder order(Control control, WarTableView view, String sect, int x, int z) {
        return order(control, view, sect, x, z, "");
    }

    public static WarTableOrder order(Control control, WarTableView view, String sect, int x, int z, String unit) {
        return order(control, view, sect, x, z, unit, "");
    }

    /** {@code unit} and {@code side} only apply to maneuvers. */
    public static WarTableOrder order(Control control, WarTableView view, String sect, int x, int z, String unit, String side) {
        // Returns null for every control that is not handled here: CLOSE (sent as CLOSE_ORDER),
        // STRATEGY, routes, layers, MAP and NONE.
        return switch (control) {
            case MOVE, ATTACK, HOLD, RETREAT, REINFORCE -> maneuver(control.name().toLowerCase(Locale.ROOT),
                    side, unit, x, z);
            case FRONT -> new WarTableOrder("front", "", "", "", "", "", "", false, x, z);
            case SPY -> new WarTableOrder("spy", "", "", "", "", "", "", false, x, z);
            // A declaration targets the sect owning the clicked cell, or "" if no owner is known,
            // with fixed size and casus values.
            case DECLARE -> new WarTableOrder("declare", "", owner(view, x, z), "small", "claim_site", "", "", false, x, z);
            // Peace and mutual peace differ only in the mutual flag; both target activeWar() for
            // the sect and send no cell.
            case PEACE -> new WarTableOrder("peace", "", "", "", "", activeWar(view, sect), "white", false, 0, 0);
            case MUTUAL -> new WarTableOrder("peace", "", "", "", "", activeWar(view, sect), "white", true, 0, 0);
            default -> null;
        };
    }

    /** Asks for the routes a unit could take to a cell. */
    public static WarTableOrder routesQuery(String side, String unit, int x, int z) {
        // Side travels in the attacker slot and unit in size; nulls become empty strings.
        return new WarTableOrder("routes", side == null ? "" : side, "", unit == null ? "" : unit,
                "", "", "", false, x, z);
    }

    /** A maneuver order with its route choice attached; anything else, or a null route, passes unchanged. */
    public static WarTableOrder withRoute(WarTableOrder order, String route) {
        // Only maneuver orders (action "order") take a route, which goes into the term slot while
        // every other field is copied.
        if (order == null || !"order".equals(order.action()) || route == null) return order;
        return new WarTableOrder(order.action(), order.attacker(), order.defender(), order.size(),
                order.casus(), order.warId(), route, order.mutual(), order.x(), order.z());
    }

    /**
     * Only the action is set; the cell is 0, 0.
     */
    public static final WarTableOrder CLOSE_ORDER =
            new WarTableOrder("close", "", "", "", "", "", "", false, 0, 0);

    private static WarTableOrder maneuver(String kind, String side, String unit, int x, int z) {
        // Maneuvers reuse slots: side in attacker, unit in size, and the lowercased kind such as
        // "retreat" in casus.
        return new WarTableOrder("order", side == null ? "" : side, "",
                unit == null ? "" : unit, kind, "", "", false, x, z);
    }

    /** Attack where an enemy holds or stands, reinforce where we do, else move. */
    public static Control smart(WarTableView view, List<WarToken> tokens, String sect, int x, int z) {
        String cellSect = owner(view, x, z);
        // An empty sect never counts as owning a cell, so it cannot match an unowned cell's "".
        boolean ours = !sect.isEmpty() && sect.equals(cellSect);
        boolean foe = !cellSect.isEmpty() && !ours && atWar(view, sect, cellSect);
        for (WarToken token : tokens) {
            // Only tokens on this exact cell with troops left count.
            if (token.cellX() != x || token.cellZ() != z || token.troops() <= 0) continue;
            if (token.sect().equals(sect)) { ours = true; }
            else if (atWar(view, sect, token.sect())) foe = true;
        }
        if (foe) {
            return Control.ATTACK;
        }
        return ours ? Control.REINFORCE : Control.MOVE;
    }

    /**
     * Only wars whose end() is "active" count. An empty sect matches either side of any such war,
     * and a sect is never at war with itself.
     */
    private static boolean atWar(WarTableView view, String sect, String other) {
        if (other.equals(sect)) return false;
        for (WarTableView.WarLine war : view.wars()) {
            if (!"active".equals(war.end())) continue;
            boolean mine = sect.isEmpty() || sect.equals(war.attacker()) || sect.equals(war.defender());
            boolean theirs = other.equals(war.attacker()) || other.equals(war.defender());
            if (mine && theirs) return true;
        }
        return false;
    }

    /** The cell's owning sect, or "" if the view has no such cell. */
    public static String owner(WarTableView view, int x, int z) {
        // Linear scan; the first cell with matching coordinates wins.
        for (WarTableView.Cell ownedCell : view.cells()) {
            if (ownedCell.x() == x && ownedCell.z() == z) return ownedCell.owner();
        }
        return "";
    }

    /**
     * Returns the first active war the sect fights in, else the first active war of any sect, else
     * "". With active wars w1 (A vs B) then w2 (C vs D), sect C gets w2, while sect E or "" gets
     * w1.
     */
    public static String activeWar(WarTableView view, String sect) {
        String firstActive = "";
        for (var war : view.wars()) {
            if (!"active".equals(war.end())) continue;
            if (!sect.isEmpty() && (sect.equals(war.attacker()) || sect.equals(war.defender()))) return war.id();
            if (firstActive.isEmpty()) firstActive = war.id();
        }
        return firstActive;
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open: the left and top edges are inside and the right and bottom are not, so x 10
        // and w 5 cover 10 <= mx < 15.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }
}
