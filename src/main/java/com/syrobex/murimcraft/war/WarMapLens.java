package com.syrobex.murimcraft.war;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The campaign map's pan and zoom as pure math, plus which tokens each zoom level
 *  shows ({@link #shown(List, double)}). */
public final class WarMapLens {

    public static final double MIN_ZOOM = 0.80;
    public static final double MAX_ZOOM = 2.20;
    /** At or above this zoom every token is shown as it is. */
    public static final double DETAIL_ZOOM = 1.35;
    /** Zoom ratio per wheel notch. */
    private static final double STEP = 1.12;

    /** Below this zoom tokens are merged to one per cell. */
    public static final double CELL_ZOOM = 1.0;

    private WarMapLens() {}

    /** Where the eye stands: the pan offset in cells, and the zoom factor. */
    public record View(double panX, double panZ, double zoom) {}

    public static boolean detailed(double zoom) { return zoom >= DETAIL_ZOOM; }

    /** Zoom about the point under the cursor, so that point stays under the cursor. */
    public static View zoomAt(View view, double panelX, double panelZ, double panelSize,
                              double mouseX, double mouseZ, double wheel) {
        return zoomAt(view, panelX, panelZ, panelSize, panelSize, mouseX, mouseZ, wheel);
    }

    /** Zoom about the cursor on a possibly non-square panel. */
    public static View zoomAt(View view, double panelX, double panelZ, double panelW,
                              double panelD, double mouseX, double mouseZ, double wheel) {
        // Degenerate panels or a non-positive zoom would divide by zero below, so the view is
        // returned unchanged.
        if (panelW <= 0 || panelD <= 0 || view.zoom() <= 0) return view;
        double cellW = panelW / WarMap.GRID * view.zoom(), cellH = panelD / WarMap.GRID * view.zoom();
        // The map coordinate under the cursor, in cells, before zooming; the new pan is solved so
        // the same coordinate stays under the cursor after.
        double worldX = view.panX() + (mouseX - panelX) / cellW;
        double worldZ = view.panZ() + (mouseZ - panelZ) / cellH;
        // Each notch multiplies or divides zoom by 1.12, clamped to 0.80..2.20; e.g. 2.0 zoomed in
        // gives 2.24, clamped to 2.20. A zero wheel counts as zooming out.
        double next = Math.clamp(view.zoom() * (wheel > 0 ? STEP : 1 / STEP), MIN_ZOOM, MAX_ZOOM);
        double ncellW = panelW / WarMap.GRID * next, ncellH = panelD / WarMap.GRID * next;
        return new View(worldX - (mouseX - panelX) / ncellW,
                worldZ - (mouseZ - panelZ) / ncellH, next);
    }

    /** Centre a cell at the current zoom. */
    public static View recenter(View view, double cellX, double cellZ) {
        // Half the visible width in cells: at zoom 1 that is 4.5 cells of the 9-cell grid.
        double half = WarMap.GRID / 2.0 / view.zoom();
        return new View(cellX - half, cellZ - half, view.zoom());
    }

    /** Whether tokens are merged to one per cell at this zoom. */
    public static boolean perCell(double zoom) {
        return zoom < CELL_ZOOM;
    }

    /** The tokens shown at a zoom: all of them up close, one per sect per cell in
     *  between, one per cell when zoomed out. */
    public static List<WarToken> shown(List<WarToken> tokens, double zoom) {
        // Three bands: zoom >= 1.35 shows every token, zoom < 1.0 one per cell, anything between
        // one per sect per cell.
        return detailed(zoom) ? tokens : perCell(zoom) ? perCell(tokens) : aggregate(tokens);
    }

    /** One token per cell: troops summed, sect of the strongest sect there
     *  (first-seen on a tie). */
    public static List<WarToken> perCell(List<WarToken> tokens) {
        Map<Long, String> lead = new LinkedHashMap<>();
        Map<Long, int[]> total = new LinkedHashMap<>(); // {cellX, cellZ, troops}
        Map<Long, Integer> best = new LinkedHashMap<>();
        for (WarToken faction : aggregate(tokens)) {
            // Packs both cell coordinates into one long; masking z keeps a negative z from
            // overwriting the x half.
            long key = (long) faction.cellX() << 32 | faction.cellZ() & 0xFFFFFFFFL;
            total.computeIfAbsent(key, k -> new int[]{faction.cellX(), faction.cellZ(), 0})[2]
                    += faction.troops();
            // Strict greater-than keeps the first-seen sect on a tie; the -1 default lets a
            // zero-troop sect still lead.
            if (faction.troops() > best.getOrDefault(key, -1)) {
                best.put(key, faction.troops());
                lead.put(key, faction.sect());
            }
        }
        List<WarToken> out = new ArrayList<>(total.size());
        for (var entry : total.entrySet()) {
            int[] cell = entry.getValue();
            // Merged tokens are never commanders.
            out.add(new WarToken(lead.get(entry.getKey()), false, cell[0], cell[1], cell[2]));
        }
        return List.copyOf(out);
    }

    /** The tokens on one cell, strongest first. */
    public static List<WarToken> onCell(List<WarToken> tokens, int cellX, int cellZ) {
        List<WarToken> out = new ArrayList<>();
        for (WarToken faction : aggregate(tokens))
            if (faction.cellX() == cellX && faction.cellZ() == cellZ) out.add(faction);
        // List.sort is stable, so equal troops keep first-seen order.
        out.sort((a, b) -> Integer.compare(b.troops(), a.troops()));
        return out;
    }

    /** One token per sect per cell, with troops summed. */
    public static List<WarToken> aggregate(List<WarToken> tokens) {
        Map<String, int[]> cells = new LinkedHashMap<>(); // sect\0x\0z -> {x,z,troops}
        for (WarToken token : tokens) {
            // The NUL separator keeps sect and coordinates from running together; the sect is
            // recovered by cutting at the first NUL, so a sect name containing NUL would be cut
            // short.
            String key = token.sect() + "\0" + token.cellX() + "\0" + token.cellZ();
            int[] found = cells.computeIfAbsent(key,
                    k -> new int[]{token.cellX(), token.cellZ(), 0});
            found[2] += token.troops();
        }
        List<WarToken> out = new ArrayList<>(cells.size());
        for (var entry : cells.entrySet()) {
            String sect = entry.getKey().substring(0, entry.getKey().indexOf(0));
            int[] cell = entry.getValue();
            out.add(new WarToken(sect, false, cell[0], cell[1], cell[2]));
        }
        return List.copyOf(out);
    }
}
