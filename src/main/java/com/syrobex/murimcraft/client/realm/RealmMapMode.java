/*
 * Enumerates the realm map's display modes and, for each mode, paints a tint over the land and
 * draws a legend box. ground samples a coarse grid of world points against the RealmBar's marks,
 * caches the resulting colours in static fields keyed by view and data, and redraws from that
 * cache as horizontal runs. legend picks its rows by mode and reuses the same colour constants.
 * next cycles through the modes in declaration order.
 */
package com.syrobex.murimcraft.client.realm;

import com.syrobex.murimcraft.client.map.MapCanvas;
import com.syrobex.murimcraft.client.map.MapUi;
import com.syrobex.murimcraft.realm.RealmBar;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** What the realm map shows over the province raster. */
public enum RealmMapMode {
    OWNER("Ownership"), LOYALTY("Loyalty"), FOOD("Food"), SUPPLY("Supply");

    public final String label;

    RealmMapMode(String label) {
        this.label = label;
    }

    /**
     * Wraps after the last constant: SUPPLY.next() is OWNER.
     */
    public RealmMapMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** Loyalty: red below 30, amber 30-49, green 50+. */
    static final int GOOD = 0xFF5DBE7A, FAIR = 0xFFE0B040, BAD = 0xFFD04040;

    /**
     * The lower bound of each band is inclusive: 29 is BAD, 30 and 49 are FAIR, 50 is GOOD.
     */
    public static int loyaltyColor(int loyalty) {
        return loyalty < 30 ? BAD : (loyalty < 50 ? FAIR : GOOD);
    }

    /** Army-supply colour: green at 70+, amber 30-69, red below 30. */
    public static int supplyColor(int supply) {
        // Same shape with a higher top threshold: 69 is FAIR, 70 is GOOD.
        return supply < 30 ? BAD : (supply < 70 ? FAIR : GOOD);
    }

    /** Terrain tint grid, cell side in screen px: one {@code fill} per horizontal run
     *  instead of per cell, cached by view + data. */
    static final int STEP = 6;
    /**
     * One cache shared by every mode, holding row-major colours gridW cells wide; gridKey starts
     * null, so the first call always builds it.
     */
    private static int[] grid = new int[0];
    private static int gridW, gridH;
    private static Object gridKey;

    private record Key(RealmBar bar, RealmMapMode mode, double x0, double z0,
                       double bpp, int w, int h) {}

    /** Tints the land in OWNER and SUPPLY modes; each cell's colour (0 = clear) is decided once per grid. */
    public void ground(GuiGraphicsExtractor g, MapCanvas canvas, RealmBar bar) {
        final double territory2, reach2;
        if (this != OWNER && this != SUPPLY) {
            return;
        }
        // Returning here leaves the previous cache in place but draws nothing.
        if (bar.marks().isEmpty() || bar.territory() <= 0) {
            // No marks or no territory: nothing to paint.
            return;
        }
        int x0 = canvas.left(), y0 = canvas.top();
        int w = canvas.width(), h = canvas.height();
        // The key holds the bar, the mode, the world coordinates of the canvas's top-left corner,
        // the scale and the size; panning, zooming, resizing, switching mode or a different bar
        // changes it and forces a rebuild.
        Key key = new Key(bar, this, canvas.worldX(x0), canvas.worldZ(y0), canvas.bpp(), w, h);
        if (!key.equals(gridKey)) {
            gridKey = key;
            // Cell counts round up: a 100 px wide canvas gives 17 columns, the last clipped to 4
            // px by the Math.min in the drawing loop.
            gridW = (w + STEP - 1) / STEP;
            gridH = (h + STEP - 1) / STEP;
            grid = new int[gridW * gridH];
            List<RealmBar.Mark> marks = bar.marks();
            // Radii are squared once so each mark test compares squared distances without a square
            // root; territory 64 gives 4096.
            territory2 = (double) bar.territory() * bar.territory();
            reach2 = (double) bar.supplyReach() * bar.supplyReach();
            for (int gy = 0; gy < gridH; gy++) {
                // Each cell is sampled at its centre, 3 px in from its top-left corner.
                double wz = canvas.worldZ(y0 + gy * STEP + STEP / 2.0);
                for (int gx = 0; gx < gridW; gx++) {
                    double wx = canvas.worldX(x0 + gx * STEP + STEP / 2.0);
                    // Nearest mark overall and nearest own mark separately: a hostile mark
                    // nearer than every own mark makes the cell enemy land even though an own
                    // mark is within supply reach.
                    RealmBar.Mark nearest = null;
                    double best = Double.MAX_VALUE, ownBest = Double.MAX_VALUE;
                    for (RealmBar.Mark m : marks) {
                        double d = (m.x() - wx) * (m.x() - wx) + (m.z() - wz) * (m.z() - wz);
                        // Strict < keeps the earlier mark on a tie.
                        if (d < best) {
                            best = d;
                            nearest = m;
                        }
                        if (m.faction().equals(bar.faction()) && d < ownBest) {
                            ownBest = d;
                        }
                    }
                    int c = 0;
                    // OWNER: a cell within territory of its nearest mark takes that mark's faction
                    // colour at alpha 0x30; cells beyond it stay clear.
                    if (this == OWNER) {
                        if (nearest != null && best <= territory2) {
                            c = (MapUi.faction(nearest.faction()) & 0x00FFFFFF) | 0x30000000;
                        }
                    } else {
                        // SUPPLY: enemy land is decided first, and only otherwise is the nearest
                        // own mark checked against supply reach, so own territory beyond that
                        // reach stays clear.
                        boolean enemy = nearest != null && best <= territory2
                                && !nearest.faction().equals(bar.faction());
                        if (enemy) {
                            c = 0x50_D0_40_40;
                        } else if (ownBest <= reach2) {
                            c = 0x48_5D_BE_7A; // within supply reach of one of our own marks
                        }
                    }
                    grid[gy * gridW + gx] = c;
                }
            }
        }
        // Draws from the cache on every call; yb clips the last row to the canvas bottom.
        for (int gy = 0; gy < gridH; gy++) {
            int y = y0 + gy * STEP, yb = Math.min(y0 + h, y + STEP);
            for (int gx = 0; gx < gridW; ) {
                // Equal neighbours merge into one fill and zero cells are skipped: colours [0, A,
                // A, A, 0] give a single fill over cells 1 to 3, from x0+6 to x0+24.
                int c = grid[gy * gridW + gx], end = gx + 1;
                while (end < gridW && grid[gy * gridW + end] == c) {
                    end++;
                }
                if (c != 0) {
                    g.fill(x0 + gx * STEP, y, Math.min(x0 + w, x0 + end * STEP), yb, c);
                }
                gx = end;
            }
        }
    }

    public void legend(GuiGraphicsExtractor g, Font font, int x, int bottom, RealmBar bar) {
        final String[][] rows;
        // Each row's first entry is a code that picks the swatch colour below; the second is the
        // text shown.
        switch (this) {
            case OWNER -> rows = new String[][]{{"own", "Our holdings"}, {"other", "Other realms"}};
            case LOYALTY -> rows = new String[][]{{"good", "Loyal (50+)"},
                    {"fair", "Wavering (30-49)"}, {"bad", "Restless (<30)"}};
            case FOOD -> rows = new String[][]{{"good", "Grows more than it eats"},
                    {"bad", "Eats from the granary"}};
            case SUPPLY -> rows = new String[][]{{"friend", "Our holdings"},
                    {"good", "In supply (" + bar.supplyReach() + " blocks)"}, {"bad", "Enemy land"},
                    {"fair", "Army supply 30-69"}};
            default -> throw new MatchException(null, null);
        }
        int w = 0;
        for (String[] r : rows) {
            w = Math.max(w, font.width(r[1]));
        }
        // The extra 22 px cover the 4 px left margin, the 8 px swatch, the gap up to the text at
        // 16 and 6 px of right padding.
        w += 22;
        // The box grows upward from bottom: 16 px for the title and padding plus 10 per row, so
        // OWNER's two rows give 36 px.
        int h = rows.length * 10 + 16, y = bottom - h;
        g.fill(x, y, x + w, y + h, 0xE0120E15);
        g.outline(x, y, w, h, 0xFF6E5A34);
        g.text(font, Component.literal("Map: " + label + " (M)"), x + 4, y + 3, 0xFFF2DCA0, false);
        int ty = y + 14;
        for (String[] r : rows) {
            // Any code not listed, which here is only "bad", falls to BAD.
            int c = switch (r[0]) {
                case "own" -> MapUi.faction(bar.faction());
                case "other" -> 0xFFB9B2A4;
                case "friend" -> 0xFF4FA3D9;
                case "good" -> GOOD;
                case "fair" -> FAIR;
                default -> BAD;
            };
            g.fill(x + 4, ty, x + 12, ty + 7, c);
            g.text(font, Component.literal(r[1]), x + 16, ty, 0xFFEFE8DA, false);
            ty += 10;
        }
    }
}
