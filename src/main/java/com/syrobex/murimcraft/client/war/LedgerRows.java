package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.client.gui.GuiStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Scrollable rows for the ledger screens: headers, wrapped text, column
 *  tables with sort markers and tooltips, and bars. Columns drop by priority
 *  when the width is too narrow for all of them. */
final class LedgerRows {

    /**
     * Height of one wrapped text line in pixels.
     */
    static final int LINE = 9;
    /**
     * Height of a table row, used for both column headers and cells.
     */
    static final int ROW = 11;

    /** Higher priority drops first; the first column never drops. */
    record Column(String title, int minW, int priority, boolean right, String tip) {}

    enum Kind { HEADER, TEXT, COLUMNS, CELLS, BAR, SPACER }

    static final class Row {
        final Kind kind;
        /** Header label, text, or bar label. */
        String text = "";
        int color = 0xFFEFE8DA;
        /** Columns and the cells under them. */
        List<Column> columns = List.of();
        String[] cells = new String[0];
        /**
         * Same length as cells, filled with the default text color by cells().
         */
        int[] colors;
        /** A chunk of color ahead of the column-0 text. */
        int swatch;
        /** Per-cell tooltip; null falls back to the row's tip. */
        List<String>[] tips;
        /** Row-level tooltip. */
        List<String> tip;
        /** Header action; a header with one shows an open marker. */
        Runnable action;
        /** Sort callback for a COLUMNS row. */
        IntConsumer sort;
        /** Key for hover and selection highlighting; -1 for none. */
        int key = -1;
        /** Bar: [-1,1] around the middle, from each side. */
        float fraction;
        /**
         * barColor fills right of the middle for a positive fraction; barOther fills left for a
         * negative one.
         */
        int barColor, barOther;
        /** Which column the header is sorted on, and which way. */
        int sorted = -1;
        boolean descending;
        /** A collapsed header, drawn with a closed marker. */
        boolean collapsed;

        Row(Kind kind) { this.kind = kind; }
    }

    private final List<Row> rows = new ArrayList<>();
    /** Per column set, the widest cell text seen this frame. */
    private final IdentityHashMap<List<Column>, int[]> natural = new IdentityHashMap<>();
    /** This frame's laid-out column x-offsets per column set. */
    private final IdentityHashMap<List<Column>, int[]> layouts = new IdentityHashMap<>();

    void clear() { rows.clear(); }

    List<Row> rows() { return rows; }

    Row header(String text) {
        Row r = new Row(Kind.HEADER);
        r.text = text;
        rows.add(r);
        return r;
    }

    Row text(String text, int color) {
        Row r = new Row(Kind.TEXT);
        r.text = text;
        r.color = color;
        rows.add(r);
        return r;
    }

    Row columns(List<Column> columns) {
        Row r = new Row(Kind.COLUMNS);
        r.columns = columns;
        rows.add(r);
        return r;
    }

    Row cells(List<Column> columns, String... cells) {
        Row r = new Row(Kind.CELLS);
        r.columns = columns;
        r.cells = cells;
        r.colors = new int[cells.length];
        Arrays.fill(r.colors, 0xFFEFE8DA);
        // Unchecked generic array; entries stay null until set, and null falls back to the row
        // tip.
        r.tips = new List[cells.length];
        rows.add(r);
        return r;
    }

    Row bar(String label, float fraction, int color, int other) {
        Row r = new Row(Kind.BAR);
        r.text = label;
        r.fraction = fraction;
        r.barColor = color;
        r.barOther = other;
        rows.add(r);
        return r;
    }

    void spacer() { rows.add(new Row(Kind.SPACER)); }

    /** Total height of all rows at this width. */
    int height(Font font, int w) {
        int h = 0;
        for (Row r : rows) h += height(font, r, w);
        return h;
    }

    private static int height(Font font, Row row, int w) {
        return switch (row.kind) {
            case HEADER -> 15;
            // At least one line tall even for empty text, plus 2 pixels of padding.
            case TEXT -> Math.max(1, font.split(
                    net.minecraft.network.chat.Component.literal(row.text),
                    Math.max(20, w - 4)).size()) * LINE + 2;
            case COLUMNS, CELLS -> ROW;
            case BAR -> 20;
            case SPACER -> 5;
        };
    }

    /** What the cursor ended up over, if anything clickable. */
    record Hit(Row row, int column, int rowY) {}

    /** Draws the rows scrolled and clipped to the box, with a scroll bar when
     *  they overflow. Tables sharing a column set share one layout. Returns
     *  the row under the cursor, or null. */
    Hit draw(GuiGraphicsExtractor g, Font font, GuiStyle.Palette p, int x, int y, int w, int h,
             int scroll, int mx, int my, int hot, int selected) {
        Hit hit = null;
        layouts.clear();
        for (Row row : rows) {
            if (row.kind != Kind.COLUMNS && row.kind != Kind.CELLS) continue;
            // Header rows register their column set so a header alone still gets a layout, but
            // they add no cell widths.
            int[] nat = natural.computeIfAbsent(row.columns, c -> new int[c.size()]);
            if (row.kind == Kind.COLUMNS) continue;
            for (int c = 0; c < row.cells.length && c < nat.length; c++)
                nat[c] = Math.max(nat[c], font.width(row.cells[c]) + 8
                        + (c == 0 && row.swatch != 0 ? 9 : 0));
        }
        for (Map.Entry<List<Column>, int[]> e : natural.entrySet())
            layouts.put(e.getKey(), layout(font, e.getKey(), w, e.getValue()));
        // Cleared each frame so widths reflect only the current rows and columns never keep a
        // width from text no longer shown.
        natural.clear();
        g.enableScissor(x, y, x + w, y + h);
        try {
            int cy = y - scroll;
            for (Row r : rows) {
                int rh = height(font, r, w);
                // Rows wholly above or below the box are skipped but still advance cy.
                if (cy + rh >= y && cy <= y + h) {
                    boolean over = GuiStyle.inside(mx, my, x, Math.max(y, cy), w,
                            Math.min(rh, y + h - cy)) && my >= y && my < y + h;
                    int column = drawRow(g, font, p, r, layouts.get(r.columns), x, cy, w, rh,
                            mx, my, over, r.key >= 0 && (r.key == hot || r.key == selected),
                            r.key >= 0 && r.key == selected);
                    if (over) hit = new Hit(r, column, cy);
                }
                cy += rh;
            }
        } finally {
            // Scissor is released even if a row throws, so later drawing is not clipped.
            g.disableScissor();
        }
        int total = height(font, w);
        if (total > h) {
            // Thumb height is in proportion to the visible share, at least 10; a 100 box over 400
            // of content gives a 25 thumb.
            int bh = Math.max(10, h * h / total);
            // Thumb offset follows scroll across its range; divisor is at least 1 so it never
            // divides by zero.
            int by = y + (h - bh) * Math.clamp(scroll, 0, total - h) / Math.max(1, total - h);
            g.fill(x + w - 2, y, x + w, y + h, 0x40000000);
            g.fill(x + w - 2, by, x + w, by + bh, p.mid());
        }
        return hit;
    }

    private static int drawRow(GuiGraphicsExtractor g, Font font, GuiStyle.Palette p,
            Row row, int[] cached, int x, int y, int w, int h, int mx, int my,
            boolean over, boolean hot, boolean selected) {
        switch (row.kind) {
            case HEADER -> {
                String label = row.collapsed ? "▸ " + row.text
                        : row.action != null ? "▾ " + row.text : row.text;
                GuiStyle.header(g, font,
                        net.minecraft.network.chat.Component.literal(label),
                        x + 1, y + 2, w - 4, p);
                return -1;
            }
            case TEXT -> {
                int ty = y + 1;
                for (var line : font.split(net.minecraft.network.chat.Component.literal(row.text),
                        Math.max(20, w - 4))) {
                    g.text(font, line, x + 2, ty, row.color, false);
                    ty += LINE;
                }
                return -1;
            }
            case BAR -> {
                g.text(font, GuiStyle.fit(font, row.text, w - 4), x + 2, y + 1, 0xFFEFE8DA, false);
                int bx = x + 3, bw = w - 8, by = y + 11, bh = 6, mid = bx + bw / 2;
                g.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFF050407);
                g.fill(bx, by, bx + bw, by + bh, 0xFF221C28);
                // Half the bar width times the clamped magnitude; a 100 wide bar at 0.5 fills 25
                // pixels from the middle.
                int f = Math.round(bw / 2f * Math.clamp(Math.abs(row.fraction), 0f, 1f));
                if (row.fraction > 0) g.fill(mid, by, mid + f, by + bh, row.barColor);
                else if (row.fraction < 0) g.fill(mid - f, by, mid, by + bh, row.barOther);
                g.fill(mid, by - 2, mid + 1, by + bh + 2, 0xFFD0AA5E);
                return -1;
            }
            case SPACER -> {
                return -1;
            }
            default -> { }
        }

        // A row without a cached layout computes one from minimums alone, ignoring cell text
        // width.
        int[] xs = cached != null ? cached : layout(font, row.columns, w, new int[row.columns.size()]);
        if (row.kind == Kind.COLUMNS) {
            g.fill(x, y, x + w, y + h - 1, 0xFF1A151D);
            g.fill(x, y + h - 1, x + w, y + h, 0xFF6E5A34);
        } else if (selected) {
            g.fill(x, y, x + w, y + h, p.light() & 0x00FFFFFF | 0x55000000);
        } else if (hot || over) {
            g.fill(x, y, x + w, y + h, p.light() & 0x00FFFFFF | (hot ? 0x40000000 : 0x26000000));
        }

        int hitColumn = -1;
        for (int c = 0; c < row.columns.size(); c++) {
            // Dropped columns have offset -1 and are neither drawn nor hit.
            if (xs[c] < 0) continue;
            int cx = x + xs[c], cw = width(xs, c, w);
            if (GuiStyle.inside(mx, my, cx, y, cw, h)) hitColumn = c;

            Column col = row.columns.get(c);
            String value;
            int color, pad = 0;
            if (row.kind == Kind.COLUMNS) {
                value = col.title() + (row.sorted == c ? (row.descending ? " ▼" : " ▲") : "");
                color = row.sorted == c ? 0xFFF2DCA0 : 0xFFD0AA5E;
            } else {
                value = c < row.cells.length ? row.cells[c] : "";
                color = c < row.colors.length ? row.colors[c] : 0xFFEFE8DA;
                if (c == 0 && row.swatch != 0) {
                    g.fill(cx + 1, y + 2, cx + 7, y + 8, 0xFF050407);
                    g.fill(cx + 2, y + 3, cx + 6, y + 7, row.swatch);
                    pad = 9;
                }
            }
            String shown = GuiStyle.fit(font, value, Math.max(4, cw - 4 - pad));
            int tx = col.right() ? cx + cw - 3 - font.width(shown) : cx + 2 + pad;
            g.text(font, shown, tx, y + 2, color, false);
        }
        return hitColumn;
    }

    /** Drops columns by priority until their minimums fit, shrinks the widest
     *  toward its minimum, then hands any slack to the first column. Returns
     *  each column's x-offset, -1 for a dropped one. */
    static int[] layout(Font font, List<Column> columns, int w, int[] natural) {
        int n = columns.size();
        boolean[] keep = new boolean[n];
        Arrays.fill(keep, true);
        while (true) {
            int need = 0;
            for (int c = 0; c < n; c++)
                if (keep[c]) need += need(font, columns.get(c));
            // Stops once minimums fit; if they never fit, it ends when only column 0 is left.
            if (need <= w) break;
            // the column with the largest priority number goes first;
            // column 0 never does
            int drop = -1;
            for (int c = 1; c < n; c++)
                if (keep[c] && (drop < 0 || columns.get(c).priority() > columns.get(drop).priority()))
                    drop = c;
            // Only column 0 remains; it stays even if it alone is wider than w.
            if (drop < 0) break;
            keep[drop] = false;
        }
        int[] width = new int[n];
        int total = 0;
        for (int c = 0; c < n; c++) {
            if (!keep[c]) continue;
            width[c] = Math.max(need(font, columns.get(c)), natural[c]);
            total += width[c];
        }
        // shrink the widest column above its minimum, a pixel at a time
        while (total > w) {
            int widest = -1;
            for (int c = 0; c < n; c++) {
                if (!keep[c] || width[c] <= need(font, columns.get(c))) continue;
                if (widest < 0 || width[c] > width[widest]) widest = c;
            }
            if (widest < 0) break;
            width[widest]--;
            total--;
        }
        // Slack goes entirely to column 0, so the last kept column ends exactly at w.
        if (total < w) width[0] += w - total;

        int[] starts = new int[n];
        int cx = 0;
        for (int c = 0; c < n; c++) {
            if (!keep[c]) {
                starts[c] = -1;
                continue;
            }
            starts[c] = cx;
            cx += width[c];
        }
        return starts;
    }

    private static int need(Font font, Column column) {
        // A column is never narrower than its title plus a sort arrow and 8 pixels of padding.
        return Math.max(column.minW(), font.width(column.title() + " ▼") + 8);
    }

    private static int width(int[] xs, int c, int w) {
        // Width runs to the next kept column, or to the right edge for the last one.
        for (int n = c + 1; n < xs.length; n++) if (xs[n] >= 0) return xs[n] - xs[c];
        return w - xs[c];
    }

    /** The tip for whatever the cursor is over, then the row's own. */
    static void tooltip(GuiGraphicsExtractor g, Font font, Hit hit, int mx, int my, int wrap) {
        if (hit == null) return;
        List<String> tip = null;
        Row row = hit.row();
        // A column header shows its own tip; a cell shows its per-cell tip; either falls back to
        // the row tip.
        if (row.kind == Kind.COLUMNS && hit.column() >= 0) {
            String own = row.columns.get(hit.column()).tip();
            if (own != null && !own.isEmpty()) tip = List.of(own);
        } else if (row.tips != null && hit.column() >= 0 && hit.column() < row.tips.length
                && row.tips[hit.column()] != null) {
            tip = row.tips[hit.column()];
        }
        if (tip == null) tip = row.tip;
        if (tip == null || tip.isEmpty()) return;
        show(g, font, tip, mx, my, wrap);
    }

    static void show(GuiGraphicsExtractor g, Font font, List<String> lines, int mx, int my, int wrap) {
        List<FormattedCharSequence> out = new ArrayList<>();
        boolean first = true;
        for (String s : lines) {
            // Blank lines are skipped and never take the first line's title color.
            if (s == null || s.isBlank()) continue;
            Component line = Component.literal(s)
                    .withColor((first ? 0xFFF2DCA0 : s.startsWith("  ") ? 0xFFA69D8F : 0xFFEFE8DA) & 0xFFFFFF);
            out.addAll(font.split(line, wrap));
            first = false;
        }
        g.setTooltipForNextFrame(font, out, mx, my, GuiStyle.TOOLTIP);
    }
}
