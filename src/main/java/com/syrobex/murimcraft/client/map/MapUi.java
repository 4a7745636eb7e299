package com.syrobex.murimcraft.client.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The world map's look: one palette, faction colours, and the marker glyphs, each built from
 * filled rects.
 */
public final class MapUi {
    private MapUi() {}

    // ARGB palette ──────────────────────────────────────────────────────────────────────────
    public static final int BACKGROUND = 0xFF24202A;
    public static final int OUTLINE = 0xFF050407;
    public static final int RULE = 0xFF6E5A34;          // frame and card outline
    public static final int PANEL = 0xE0120E15;         // label fill
    public static final int PANEL_HOVER = 0xF02A2230;
    public static final int TEXT = 0xFFEFE8DA;
    public static final int TEXT_DIM = 0xFFA69D8F;
    public static final int TITLE = 0xFFF2DCA0;
    public static final int FRONT = 0xFFE0302A;         // hostile ring
    public static final int FRIEND = 0xFF4FA3D9;
    public static final int NEUTRAL = 0xFFB9B2A4;
    public static final int ALLIANCE = 0xFF6F9FD8;
    public static final int LIGHT = 0xFFEFE8DA;
    public static final int SELECTED = 0xA0FFFFFF;      // selection highlight
    public static final int ROUTE = 0xF0EFE8DA;
    public static final int ROUTE_WORN = 0xA0B9B2A4;

    /** Faction colour by sect id, ignoring any namespace; grey when unknown or missing. */
    public static int faction(String sect) {
        // Null and empty share the default grey with unknown ids.
        if (sect == null || sect.isEmpty()) return 0xFF8A8478;
        // With no colon, lastIndexOf gives -1 and the whole id is used.
        return switch (sect.substring(sect.lastIndexOf(':') + 1)) {
            case "murim_alliance" -> 0xFFE8D9A8;
            case "wudang" -> 0xFF5C6FB4;
            case "shaolin" -> 0xFFF2A93B;
            case "mount_hua" -> 0xFFF0508C;
            case "emei" -> 0xFFE3C77A;
            case "qingcheng" -> 0xFF2E8A5E;
            case "kunlun" -> 0xFF9CB7D5;
            case "namgung" -> 0xFF3AA8D8;
            case "moyong" -> 0xFFC47C4A;
            case "tang" -> 0xFF8B5A9A;
            case "jin" -> 0xFFB0463C;
            case "peng" -> 0xFFD9C24A;
            case "green_forest" -> 0xFF5E8A3A;
            case "heavenly_demon" -> 0xFFC0182A;
            case "zhuge" -> 0xFF4AA39A;
            case "diancang" -> 0xFFC8D86A;
            case "nanman" -> 0xFF8A6E2E;
            default -> 0xFF8A8478;
        };
    }

    // Primitives ────────────────────────────────────────────────────────────────────────────

    /** A pill tag: filled panel, thin outline, optional coloured left bar. Returns its width. */
    public static int label(GuiGraphicsExtractor g, Font font, String text, int x, int y, int accent) {
        return label(g, font, text, x, y, accent, false);
    }

    /**
     * A pill tag. {@code dim} paints a quieter, outline-free pill with a half-transparent accent
     * bar and dimmed text. Returns its width.
     */
    public static int label(GuiGraphicsExtractor g, Font font, String text, int x, int y, int accent, boolean dim) {
        int w = font.width(text) + 6;
        if (dim) {
            g.fill(x, y, x + w, y + 11, 0x90120E15); // a quieter shadow: text, not chrome
            // An accent with zero alpha means no bar at all; callers pass 0 for a plain pill.
            if ((accent >>> 24) != 0) {
                // The dim bar keeps the accent's colour but forces alpha to 0x80, whatever the
                // caller passed.
                g.fill(x + 1, y + 1, x + 2, y + 10, (accent & 0xFFFFFF) | 0x80000000);
            }
            g.text(font, Component.literal(text), x + 3, y + 2, TEXT_DIM, false);
            return w;
        }
        g.fill(x, y, x + w, y + 11, PANEL);
        g.outline(x, y, w, 11, OUTLINE);
        if ((accent >>> 24) != 0) g.fill(x + 1, y + 1, x + 2, y + 10, accent);
        g.text(font, Component.literal(text), x + 3, y + 2, TEXT, false);
        return w;
    }

    // Settlement markers, scaled by tier ─────────────────────────────────────────────────────

    public static void settlement(GuiGraphicsExtractor g, String tier, int cx, int cy, int faction,
                                  boolean selected, boolean hostile) {
        int ring = hostile ? FRONT : OUTLINE;
        switch (tier) {
            case "city" -> {
                if (selected) g.fill(cx - 8, cy - 8, cx + 9, cy + 9, SELECTED);
                g.fill(cx - 6, cy - 6, cx + 7, cy + 7, ring);      // outer ring
                g.fill(cx - 5, cy - 5, cx + 6, cy + 6, TEXT);      // light ring
                g.fill(cx - 3, cy - 3, cx + 4, cy + 4, faction);   // fill
            }
            case "town" -> {
                if (selected) disc(g, cx, cy, 8, SELECTED);
                disc(g, cx, cy, 5, ring);
                disc(g, cx, cy, 4, TEXT);
                disc(g, cx, cy, 2, faction);
            }
            case "village" -> {
                if (selected) disc(g, cx, cy, 6, SELECTED);
                disc(g, cx, cy, 3, ring);
                disc(g, cx, cy, 2, faction);
            }
            default -> { // hamlet
                if (selected) disc(g, cx, cy, 6, SELECTED);
                // a base, a pole, and a faction flag.
                g.fill(cx - 2, cy + 1, cx + 3, cy + 3, ring);
                g.fill(cx, cy - 6, cx + 1, cy + 2, OUTLINE);            // pole
                g.fill(cx + 1, cy - 6, cx + 5, cy - 3, faction);        // flag
            }
        }
    }

    /** Filled disc by horizontal scanlines. */
    public static void disc(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // The 0.6 fattens each row a little so the rim rows are not single pixels; for r = 2
            // the rows are 1, 2, 2, 2, 1 pixels from centre.
            int span = (int) Math.floor(Math.sqrt(r * r + 0.6 - dy * dy));
            g.fill(cx - span, cy + dy, cx + span + 1, cy + dy + 1, color);
        }
    }

    /** A territory: a faint faction wash and a faction-coloured dotted perimeter. */
    public static void territory(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        // Territories under radius 3 draw nothing, since the wash and rim would be a smudge.
        if (r < 3) return;
        int wash = (color & 0xFFFFFF) | 0x1A000000;
        int rim = (color & 0xFFFFFF) | 0x90000000;
        for (int dy = -r; dy <= r; dy++) {
            // Unlike disc, no fattening here, so the wash edge sits inside the dotted rim rather
            // than past it.
            int span = (int) Math.floor(Math.sqrt((double) r * r - dy * dy));
            g.fill(cx - span, cy + dy, cx + span + 1, cy + dy + 1, wash);
        }
        // At least 16 dots even on a small territory; larger ones get two per block of radius so
        // the rim stays dense.
        int steps = Math.max(16, r * 2);
        for (int i = 0; i < steps; i++) {
            // Every fourth dot is skipped, so the rim reads as runs of three dots and a gap.
            if ((i & 3) == 3) continue; // gaps: dotted, not drawn
            double a = 2.0 * Math.PI * i / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(x, y, x + 1, y + 1, rim);
        }
    }

    /**
     * A line of {@code width}-px squares, one per step. With {@code dash} above zero, every other
     * run of {@code dash} steps is left out.
     */
    public static void line(GuiGraphicsExtractor g, double x1, double y1, double x2, double y2, int color, int width,
                            int dash) {
        double len = Math.hypot(x2 - x1, y2 - y1);
        // One step per pixel of length, and at least one, so a zero-length line still paints both
        // ends at the start point.
        int steps = Math.max(1, (int) Math.ceil(len));
        for (int i = 0; i <= steps; i++) {
            // With dash = 3, steps 0 to 2 are drawn, 3 to 5 skipped, 6 to 8 drawn, and so on; i
            // starts at 0, so the first run is always drawn.
            if (dash > 0 && i / dash % 2 == 1) continue; // dash gap
            double t = (double) i / steps;
            int x = (int) Math.round(x1 + (x2 - x1) * t);
            int y = (int) Math.round(y1 + (y2 - y1) * t);
            g.fill(x, y, x + width, y + width, color);
        }
    }

    /** A double outline around a box, with corner brackets sized to its shorter side. */
    public static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.outline(x - 1, y - 1, w + 2, h + 2, OUTLINE);
        g.outline(x - 2, y - 2, w + 4, h + 4, RULE);
        // Bracket arms are a sixth of the shorter side, held between 3 and 10 pixels: a 90-pixel
        // box gets 10, a 24-pixel box gets 4.
        int n = Math.clamp(Math.min(w, h) / 6, 3, 10);
        // Each corner sits on the outer RULE outline, with its arms pointing inward along the two
        // edges.
        bracket(g, x - 2, y - 2, 1, 1, n);
        bracket(g, x + w + 1, y - 2, -1, 1, n);
        bracket(g, x - 2, y + h + 1, 1, -1, n);
        bracket(g, x + w + 1, y + h + 1, -1, -1, n);
    }

    /** One corner bracket: two arms of {@code n} pixels running in {@code dx} and {@code dy}. */
    private static void bracket(GuiGraphicsExtractor g, int cx, int cy, int dx, int dy, int n) {
        for (int i = 1; i < n; i++) {
            g.fill(cx + i * dx, cy, cx + i * dx + 1, cy + 1, 0xFFD0AA5E);
            g.fill(cx, cy + i * dy, cx + 1, cy + i * dy + 1, 0xFFD0AA5E);
        }
        g.fill(cx, cy, cx + 1, cy + 1, TITLE);
    }

    /**
     * "You": a pulsing ring and a heading tick on the map; when off it, the marker is pinned to
     * the edge with a pointer toward the real position. {@code yaw} only matters on-map.
     */
    public static void you(GuiGraphicsExtractor g, Font font, int x, int y, float yaw,
                           int bx0, int by0, int bx1, int by1, String edgeText) {
        // Inside means at least 4 pixels clear of every edge; anything nearer is treated as off
        // the view and gets a pointer.
        boolean inside = x >= bx0 + 4 && y >= by0 + 4 && x < bx1 - 4 && y < by1 - 4;
        // The Math.max keeps the upper bound from falling below the lower one when the view is
        // narrower than 18 pixels, where clamp would throw.
        int cx = Math.clamp(x, bx0 + 9, Math.max(bx0 + 9, bx1 - 9));
        int cy = Math.clamp(y, by0 + 9, Math.max(by0 + 9, by1 - 9));
        // The sine of wall-clock time gives a 0 to 1 beat, about 2.2 seconds a cycle, with no
        // per-frame state kept.
        double beat = 0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 350.0); // a held heartbeat

        if (inside) {
            // The halo swells from radius 9 to 11 with the beat.
            int ring = 9 + (int) Math.round(beat * 2);
            disc(g, cx, cy, ring, 0x40FFE890);
        }
        disc(g, cx, cy, 7, 0xFF101010);
        disc(g, cx, cy, 6, TITLE);
        disc(g, cx, cy, 4, 0xFF101010);
        disc(g, cx, cy, 3, 0xFFFFFFFF);

        double dx, dy;
        if (inside) {
            // Forward is (-sin yaw, cos yaw) in horizontal coords; screen-down is +y.
            dx = -Math.sin(Math.toRadians(yaw));
            dy = Math.cos(Math.toRadians(yaw));
        } else {
            dx = x - cx;
            dy = y - cy;
            // The floor of 1 avoids dividing by zero when the clamped centre equals the real
            // position.
            double len = Math.max(1, Math.hypot(dx, dy));
            dx /= len;
            dy /= len;
        }
        // A dark 3px stroke under a 1px light one.
        line(g, cx + dx * 6, cy + dy * 6, cx + dx * 15, cy + dy * 15, 0xFF101010, 3, 0);
        line(g, cx + dx * 6, cy + dy * 6, cx + dx * 15, cy + dy * 15, TITLE, 1, 0);

        String text = inside ? "You" : "You: " + edgeText;
        int w = font.width(text) + 6;
        int lx = cx + 11;
        if (lx + w > bx1 - 2) lx = cx - 11 - w; // flip it to the left side when out of room
        // After a flip the label may still run past the left bound, so it is pushed back in; on a
        // very narrow view it may then overlap the right edge.
        lx = Math.max(bx0 + 2, lx);
        // The 13 leaves room for the 11-pixel pill plus a 2-pixel margin at the bottom.
        int ly = Math.clamp(cy - 4, by0 + 2, Math.max(by0 + 2, by1 - 13));
        label(g, font, text, lx, ly, 0);
    }

    /**
     * A party mate: a small dot in their colour, clamped to the view, with a short leader toward
     * the real position when it is off the view. Returns {cx, cy, inside}.
     */
    public static int[] mate(GuiGraphicsExtractor g, int x, int y, int color,
                             int bx0, int by0, int bx1, int by1) {
        boolean inside = x >= bx0 + 4 && y >= by0 + 4 && x < bx1 - 4 && y < by1 - 4;
        int cx = Math.clamp(x, bx0 + 6, Math.max(bx0 + 6, bx1 - 6));
        int cy = Math.clamp(y, by0 + 6, Math.max(by0 + 6, by1 - 6));
        disc(g, cx, cy, 5, 0xFF101010);
        disc(g, cx, cy, 4, color); // the mate's own colour at the edge of their dot
        disc(g, cx, cy, 2, 0xFFFFFFFF);

        if (!inside) {
            // Off the view: point a leader at the real position.
            double dx = x - cx, dy = y - cy;
            double len = Math.max(1, Math.hypot(dx, dy));
            dx /= len;
            dy /= len;
            line(g, cx + dx * 5, cy + dy * 5, cx + dx * 10, cy + dy * 10, 0xFF101010, 3, 0);
            line(g, cx + dx * 5, cy + dy * 5, cx + dx * 10, cy + dy * 10, color, 1, 0);
        }
        return new int[]{cx, cy, inside ? 1 : 0};
    }

    /**
     * An enemy: a ringed X that fades as {@code fade} rises, clamped to the view with a leader
     * toward the real position when it is off the view. Returns {cx, cy, inside}.
     */
    public static int[] enemy(GuiGraphicsExtractor g, int x, int y, int color, float fade,
                              int bx0, int by0, int bx1, int by1) {
        boolean inside = x >= bx0 + 4 && y >= by0 + 4 && x < bx1 - 4 && y < by1 - 4;
        int cx = Math.clamp(x, bx0 + 6, Math.max(bx0 + 6, bx1 - 6));
        int cy = Math.clamp(y, by0 + 6, Math.max(by0 + 6, by1 - 6));
        // Alpha runs from 255 at fade 0 down to 111 at fade 1; fade outside 0 to 1 is clamped.
        int a = 255 - (int) (Math.clamp(fade, 0f, 1f) * 144); // fades to ~44% alpha
        int col = (a << 24) | (color & 0xFFFFFF);
        int rim = (a << 24) | 0x101010; // a thin under-outline so it reads on any terrain

        // The dark rings at radius 6 and 4 sandwich the coloured ring at 5, which is drawn last so
        // it stays on top.
        ring(g, cx, cy, 6, rim); ring(g, cx, cy, 4, rim);
        line(g, cx - 3, cy - 3, cx + 3, cy + 3, rim, 3, 0);
        line(g, cx - 3, cy + 3, cx + 3, cy - 3, rim, 3, 0);
        line(g, cx - 3, cy - 3, cx + 3, cy + 3, col, 1, 0);
        line(g, cx - 3, cy + 3, cx + 3, cy - 3, col, 1, 0);
        ring(g, cx, cy, 5, col);

        if (!inside) {
            double dx = x - cx, dy = y - cy;
            double len = Math.max(1, Math.hypot(dx, dy));
            dx /= len;
            dy /= len;
            line(g, cx + dx * 6, cy + dy * 6, cx + dx * 11, cy + dy * 11, rim, 3, 0);
            line(g, cx + dx * 6, cy + dy * 6, cx + dx * 11, cy + dy * 11, col, 1, 0);
        }
        return new int[]{cx, cy, inside ? 1 : 0};
    }

    /**
     * A battle: an X inside a ring on a dark halo, pulsing while {@code live} and steady once
     * settled. Clamps to the edge like {@link #enemy}. Returns {cx, cy, inside}.
     */
    public static int[] battle(GuiGraphicsExtractor g, int x, int y, boolean live, float pulse,
                               int bx0, int by0, int bx1, int by1) {
        boolean inside = x >= bx0 + 4 && y >= by0 + 4 && x < bx1 - 4 && y < by1 - 4;
        int cx = Math.clamp(x, bx0 + 8, Math.max(bx0 + 8, bx1 - 8));
        int cy = Math.clamp(y, by0 + 8, Math.max(by0 + 8, by1 - 8));
        int glow = live ? 0xFFE04030 : 0xFFD8B860;
        int rim = 0xFF101010;
        // A live battle's ring swells from radius 6 to 8 as pulse goes from 0 to 1; a settled one
        // stays at 6.
        int r = live ? 6 + Math.round(pulse * 2) : 6;
        // A dark halo, a ring, and an outlined X
        disc(g, cx, cy, r + 1, 0xC0101010);
        ring(g, cx, cy, r, glow);
        line(g, cx - 4, cy - 4, cx + 4, cy + 4, rim, 3, 0);
        line(g, cx - 4, cy + 4, cx + 4, cy - 4, rim, 3, 0);
        line(g, cx - 4, cy - 4, cx + 4, cy + 4, glow, 1, 0);
        line(g, cx - 4, cy + 4, cx + 4, cy - 4, glow, 1, 0);
        return new int[]{cx, cy, inside ? 1 : 0};
    }

    private static void ring(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        // Fixed 48 dots, one every 7.5 degrees; at the small radii used here that closes the ring
        // without gaps.
        for (int a = 0; a < 48; a++) {
            double t = a * Math.PI / 24.0;
            int px = cx + (int) Math.round(Math.cos(t) * r);
            int py = cy + (int) Math.round(Math.sin(t) * r);
            g.fill(px, py, px + 1, py + 1, color);
        }
    }

    /**
     * A hover card: word-wrapped rows no wider than {@code maxW}, the first line in the title
     * colour, placed beside the anchor and clamped to stay inside the bounds.
     */
    public static void card(GuiGraphicsExtractor g, Font font, List<String> lines,
                            int ax, int ay, int bx0, int by0, int bx1, int by1, int maxW) {
        if (lines.isEmpty()) return;
        List<String> wrapped = new ArrayList<>();
        List<Boolean> title = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            // Wrapping is to maxW less the 10 pixels of padding, 5 each side.
            for (String part : wrap(font, lines.get(i), maxW - 10)) {
                wrapped.add(part);
                title.add(i == 0);
            }
        }
        // Cards are never narrower than 40 pixels, even for short text.
        int widest = 40;
        for (String s : wrapped) widest = Math.max(widest, font.width(s) + 10);
        int w = Math.min(maxW, widest);
        int h = wrapped.size() * 10 + 8;
        int x = ax + 12, y = ay + 10;
        // When there is no room beside the anchor to the right or below, the card flips to the
        // other side before the final clamp.
        if (x + w > bx1) x = ax - w - 10;
        if (y + h > by1) y = ay - h - 8;
        x = Math.clamp(x, bx0, Math.max(bx0, bx1 - w));
        y = Math.clamp(y, by0, Math.max(by0, by1 - h));
        // This must come before the fill, or markers drawn earlier could show through the card.
        g.nextStratum(); // a new layer: this sits above everything already drawn on the map
        g.fill(x, y, x + w, y + h, 0xFF120E15);
        g.outline(x, y, w, h, RULE);
        int ty = y + 5;
        for (int i = 0; i < wrapped.size(); i++) {
            g.text(font, Component.literal(wrapped.get(i)), x + 5, ty, title.get(i) ? TITLE : TEXT, false);
            ty += 10;
        }
    }

    /**
     * A scale bar at the lower-right corner. {@code bpp} is blocks per screen pixel; the bar snaps
     * to a {@code 10/20/50/…} block round.
     */
    public static void scaleBar(GuiGraphicsExtractor g, Font font, int right, int bottom, double bpp) {
        // Aim for a bar about 60 px wide.
        double target = 60.0 * bpp;
        double[] nice = {10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000};
        double blocks = nice[0];
        // The list is ascending, so the last match is the largest; if even 10 exceeds the target,
        // 10 is kept and the bar runs wider than 60 pixels.
        for (double n : nice) if (n <= target) blocks = n; // the largest round ≤ the target
        int px = (int) Math.round(blocks / bpp);
        String label = ((int) blocks) + " blocks";
        int lw = font.width(label);
        // The panel is wide enough for either the bar or its text, whichever is longer.
        int x0 = right - Math.max(px, lw) - 8;
        int y0 = bottom - 18;
        g.fill(x0 - 3, y0 - 2, right - 3, bottom - 3, PANEL);
        g.fill(x0, y0 + 11, x0 + px, y0 + 13, TEXT);
        g.fill(x0, y0 + 8, x0 + 1, y0 + 13, TEXT);                 // left tick
        g.fill(x0 + px - 1, y0 + 8, x0 + px, y0 + 13, TEXT);       // right tick
        g.fill(x0 + px / 2, y0 + 10, x0 + px / 2 + 1, y0 + 13, TEXT); // centre tick
        g.text(font, Component.literal(label), x0, y0, TEXT, false);
    }

    /** A compass rose: a disc with a north wedge and an "N" above it. */
    public static void compass(GuiGraphicsExtractor g, Font font, int cx, int cy) {
        disc(g, cx, cy, 8, PANEL);
        // The north wedge, narrowing toward the bottom.
        for (int i = 0; i < 6; i++) {
            // Wedge half-widths run 2, 2, 1, 1, 0, 0 from the top row down.
            int w = (5 - i) / 2;
            g.fill(cx - w, cy - 6 + i, cx + w + 1, cy - 5 + i, TEXT);
        }
        g.fill(cx - 2, cy, cx + 3, cy + 1, TEXT_DIM); // the dim south tail
        g.fill(cx, cy, cx + 1, cy + 6, TEXT_DIM);
        g.text(font, Component.literal("N"), cx - 2, cy - 17, TEXT, true);
    }

    /** Word wrap on spaces to a pixel width; a single word wider than that keeps its own line. */
    public static List<String> wrap(Font font, String text, int width) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // A word wider than the width still goes onto an empty line, so the loop always
            // progresses; repeated spaces give empty words.
            String next = line.isEmpty() ? word : line + " " + word;
            if (font.width(next) > width && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(next);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }
}
