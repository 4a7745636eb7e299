package com.syrobex.murimcraft.client.realm;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.map.MapUi;
import com.syrobex.murimcraft.realm.AbsenceSummary;
import com.syrobex.murimcraft.realm.RealmAbsenceSync;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The absence scroll, drawn over the map: a read-only summary of what happened to the realm while
 * the player was away.
 *
 * Place lines carry their coordinates and are recorded as rows, so a click on one can be traced
 * back to its place. Every line is wrapped rather than cut, and the scroll measures its own height
 * from what it draws, so the "noted" clasp stands clear of the last line.
 */
final class AbsenceScroll {

    /** A place line and where on the scroll it was drawn, for a click to find it. */
    record Row(int x, int y, int w, int h, int bx, int bz) {
        boolean hit(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private int x;
    private int y;
    private int w;
    private int h;
    private int noteX;
    private int noteY;
    private int noteW;
    /** The height of the "noted" clasp that closes the scroll. */
    private static final int NOTE_H = 14;
    private static final int PAD = 9;

    /** Is the point on the scroll at all - the map behind must not take the click. */
    boolean inside(double mx, double my) {
        // The strip six pixels above the top is counted too, where the title plaque overhangs the
        // frame; a zero width after hide means nothing is inside.
        return w > 0 && mx >= x && my >= y - 6 && mx < x + w && my < y + h;
    }

    boolean onNoted(double mx, double my) {
        return mx >= noteX && my >= noteY && mx < noteX + noteW && my < noteY + NOTE_H;
    }

    /** The place line under a click, if the click fell on one. */
    Row row(double mx, double my) {
        for (Row r : rows) {
            if (r.hit(mx, my)) {
                return r;
            }
        }
        return null;
    }

    /** The width the scroll takes on a map {@code mapW} wide. */
    private static int width(int mapW) {
        // 292 wide at most, and 12 pixels narrower on each side than a small map.
        return Math.min(292, mapW - 24);
    }

    /**
     * The left edge a scroll of {@link #width(int)} gets on a map at {@code mapX} {@code mapW} wide,
     * set against the map's right side.
     */
    static int left(int mapX, int mapW) {
        // Leaves 10 pixels between the scroll and the map's right edge.
        return mapX + mapW - width(mapW) - 10;
    }

    /**
     * Draws the scroll at the right of the map and records its place rows.
     */
    void draw(GuiGraphicsExtractor g, Font font, GuiStyle.Palette p, RealmAbsenceSync s,
            int mapX, int mapY, int mapW, int mapH, int mouseX, int mouseY) {
        // Rows are rebuilt on every frame, so clicks only ever match what was drawn last.
        rows.clear();
        w = width(mapW);
        final int inner = w - PAD * 2;
        x = left(mapX, mapW);
        y = mapY + 14;

        // Wrap every line, and size the scroll to what the wrapping came to, so the "noted" clasp is
        // never drawn across the last line.
        final java.util.List<java.util.List<String>> wrapped = new java.util.ArrayList<>();
        // 13 pixels are kept for the kind glyph at the start of each line.
        final int textW = inner - 13; // room for the glyph that leads each line
        int body = 0;
        for (AbsenceSummary.Line l : s.lines()) {
            // A line at 0,0 is taken as having no place, so it gets no "»" marker and keeps the 8
            // pixels that marker would need; this must match the place test below or the wrapped
            // lines overrun the marker.
            final java.util.List<String> parts = MapUi.wrap(font, l.text(), textW - (l.x() == 0 && l.z() == 0 ? 0 : 8));
            wrapped.add(parts);
            // Each wrapped part is 10 pixels tall, plus a 3-pixel gap after the line, the same
            // steps the drawing loop takes.
            body += parts.size() * 10 + 3;
        }
        final int maxH = mapH - 28;
        // Fixed parts add up as 42 for the frame, span and balance rows, 12 more for a tribute
        // row, 6 for the rule, the wrapped body, 12 for the quiet line, then the clasp and 12
        // below it, all capped at maxH. With three one-part lines, no tribute and a tall map that
        // is 42 + 6 + 39 + 14 + 12 = 113.
        h = Math.min(maxH, 42 + (s.tributeMilli() > 0 ? 12 : 0) + 6 + body
                + (s.lines().isEmpty() ? 12 : 0) + NOTE_H + 12);
        GuiStyle.frame(g, x, y, w, h, p);
        GuiStyle.plaque(g, font, Component.translatable("murimcraft.realm.absence.title"), x, w, y, p);
        int cy = y + 12;

        // The span of the absence, and the realm's balance sheet over it.
        final long days = s.days();
        final String span = Component.translatable(days == 1
                ? "murimcraft.realm.absence.span_one" : "murimcraft.realm.absence.span",
                s.fromDay(), s.toDay(), days).getString();
        g.centeredText(font, Component.literal(GuiStyle.fit(font, span, inner)), x + w / 2, cy, 0xFFA69D8F);
        cy += 13;

        // The net balance row: taels, food, men and loyalty.
        int cx = x + PAD;
        cx = number(g, font, 't', BarText.signed(s.taelsMilli()), s.taelsMilli(), cx, cy);
        cx = number(g, font, 'f', BarText.signed(s.foodMilli()), s.foodMilli(), cx, cy);
        cx = number(g, font, 'm', BarText.signedInt(s.men()), s.men(), cx, cy);
        number(g, font, 'l', BarText.signedInt(s.loyalty()), s.loyalty(), cx, cy);
        cy += 12;

        if (s.tributeMilli() > 0) {
            StrategyTableScreen.icon(g, 't', x + PAD, cy);
            g.text(font, Component.translatable("murimcraft.realm.absence.tribute",
                    BarText.amount(s.tributeMilli())), x + PAD + 12, cy, 0xFFA69D8F, false);
            cy += 12;
        }
        GuiStyle.rule(g, x + PAD, cy + 1, inner, p);
        cy += 6;

        // The itemized lines. Each one wears its glyph, and the place ones are recorded as rows.
        final int bottom = y + h - NOTE_H - 10;
        if (s.lines().isEmpty()) {
            g.text(font, Component.translatable("murimcraft.realm.absence.quiet"), x + PAD, cy, 0xFFA69D8F, false);
        }
        for (int i = 0; i < s.lines().size(); i++) {
            final AbsenceSummary.Line l = s.lines().get(i);
            final java.util.List<String> parts = wrapped.get(i);
            final int rh = parts.size() * 10;
            // A line is drawn whole or not at all, so a clipped height never splits one across the
            // clasp.
            if (cy + rh > bottom) {
                // Out of room: mark the cut with an ellipsis.
                g.text(font, Component.literal("…"), x + PAD, cy - 2, 0xFFA69D8F, false);
                break;
            }
            final boolean place = l.x() != 0 || l.z() != 0;
            final boolean on = place && GuiStyle.inside(mouseX, mouseY, x + PAD - 2, cy - 2, inner + 4, rh + 2);
            if (on) {
                g.fill(x + PAD - 2, cy - 2, x + PAD + inner + 2, cy + rh, 0xFF2A2230);
            }
            glyph(g, l.kind(), x + PAD, cy);
            int ty = cy;
            for (String part : parts) {
                g.text(font, Component.literal(part), x + PAD + 13, ty, color(l.kind()), false);
                ty += 10;
            }
            if (place) {
                g.text(font, Component.literal("»"), x + PAD + inner - 5, cy,
                        on ? 0xFFF2DCA0 : 0xFF6E5A34, false);
                // The row's box is the same one the hover test uses, so a click lands on exactly
                // what lit up.
                rows.add(new Row(x + PAD - 2, cy - 2, inner + 4, rh + 2, l.x(), l.z()));
            }
            cy += rh + 3;
        }

        // Accept it. The clasp is the same button, not a hand-drawn ring.
        noteW = Math.max(54, font.width(Component.translatable("murimcraft.realm.absence.noted")) + 16);
        noteX = x + w - PAD - noteW;
        // The clasp sits 7 pixels above the bottom edge, inside the 12 reserved below it in the
        // height.
        noteY = y + h - NOTE_H - 7;
        GuiStyle.button(g, font, Component.translatable("murimcraft.realm.absence.noted"),
                noteX, noteY, noteW, NOTE_H, true, onNoted(mouseX, mouseY), p);
        // The hint is fitted into the space left of the clasp, with a 6-pixel gap.
        g.text(font, Component.literal(GuiStyle.fit(font, Component.translatable("murimcraft.realm.absence.hint").getString(),
                        noteX - x - PAD - 6)), x + PAD, noteY + 3, 0xFF746C78, false);
    }

    /**
     * Zeroing the width makes inside() false, so the map takes clicks again.
     */
    void hide() {
        rows.clear();
        h = 0;
        w = 0;
    }

    // --- marks -----------------------------------------------------------------------------

    private static int number(GuiGraphicsExtractor g, Font font, char icon, String text, long value,
            int x, int y) {
        StrategyTableScreen.icon(g, icon, x, y);
        // Red below zero, green above, grey at zero.
        final int c = value < 0 ? 0xFFD04040 : value > 0 ? 0xFF5DBE7A : 0xFFA69D8F;
        g.text(font, Component.literal(text), x + 11, y, c, false);
        // Returns the x after this entry and a 10-pixel gap, for the next one to start from.
        return x + 11 + font.width(text) + 10;
    }

    /** The colour a line's words wear, by its kind. */
    private static int color(String kind) {
        return switch (kind) {
            case "gain", "peace" -> 0xFFC8E8C0;
            case "loss", "war" -> 0xFFF0B8A8;
            case "note" -> 0xFFA69D8F;
            default -> 0xFFEFE8DA;
        };
    }

    /**
     * Draws the small mark for a line's kind at {@code x},{@code y}.
     */
    static void glyph(GuiGraphicsExtractor g, String kind, int x, int y) {
        switch (kind) {
            case "gain" -> banner(g, x, y, 0xFF6FBF62, false);
            case "loss" -> banner(g, x, y, 0xFFC0453A, true);
            case "war", "battle" -> {
                final int c = "war".equals(kind) ? 0xFFE0705A : 0xFFDAD4C8;
                for (int i = 0; i < 8; i++) {
                    g.fill(x + i, y + i, x + i + 1, y + i + 1, c);
                    g.fill(x + 8 - i, y + i, x + 8 - i + 1, y + i + 1, c);
                }
                g.fill(x, y + 6, x + 3, y + 7, 0xFF8A5A2A);
                g.fill(x + 6, y + 6, x + 9, y + 7, 0xFF8A5A2A);
            }
            case "peace", "council" -> {
                // A framed sheet; its middle band is green for peace, red for a council.
                g.fill(x, y + 1, x + 9, y + 7, 0xFFE8D9A8);
                g.fill(x, y + 1, x + 1, y + 7, 0xFF8A5A2A);
                g.fill(x + 8, y + 1, x + 9, y + 7, 0xFF8A5A2A);
                g.fill(x + 4, y + 1, x + 5, y + 7,
                        "peace".equals(kind) ? 0xFF6FBF62 : 0xFFC0453A);
            }
            case "vassal" -> {
                g.fill(x, y + 2, x + 9, y + 3, 0xFFB98A4A);
                g.fill(x + 1, y + 1, x + 8, y + 2, 0xFFB98A4A);
                MapUi.disc(g, x + 4, y + 5, 1, 0xFFDAD4C8);
                g.fill(x + 2, y + 7, x + 7, y + 8, 0xFFDAD4C8);
            }
            case "spy" -> {
                g.fill(x + 1, y + 3, x + 8, y + 5, 0xFFDAD4C8);
                g.fill(x + 2, y + 2, x + 7, y + 6, 0xFFDAD4C8);
                g.fill(x + 3, y + 3, x + 6, y + 5, 0xFF4A6FA0);
                g.fill(x + 4, y + 3, x + 5, y + 5, 0xFF101010);
            }
            case "event" -> {
                g.fill(x + 4, y, x + 5, y + 1, 0xFF8A5A2A);
                g.fill(x + 2, y + 1, x + 7, y + 2, 0xFF8A5A2A);
                g.fill(x + 2, y + 2, x + 7, y + 7, 0xFFE0703A);
                g.fill(x + 3, y + 3, x + 6, y + 6, 0xFFF2C060);
                g.fill(x + 2, y + 7, x + 7, y + 8, 0xFF8A5A2A);
            }
            default -> GuiStyle.diamond(g, x + 4, y + 4, 0xFF6E5A34);
        }
    }

    /**
     * A pennon on its staff at {@code x},{@code y}. A struck one gets a diagonal line across it, which
     * is how a loss is drawn.
     */
    private static void banner(GuiGraphicsExtractor g, int x, int y, int color, boolean struck) {
        g.fill(x + 1, y, x + 2, y + 8, 0xFF8A5A2A);
        g.fill(x + 2, y, x + 8, y + 2, color);
        g.fill(x + 2, y + 2, x + 7, y + 4, color);
        g.fill(x + 2, y + 4, x + 5, y + 5, color);
        if (struck) {
            for (int i = 0; i < 8; i++) {
                g.fill(x + 1 + i, y + 7 - i, x + 2 + i, y + 8 - i, 0xFFEFE8DA);
            }
        }
    }
}
