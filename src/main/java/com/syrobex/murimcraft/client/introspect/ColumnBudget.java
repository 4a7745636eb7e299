package com.syrobex.murimcraft.client.introspect;

/**
 * Shared layout offsets of the introspection panel, in panel-local pixels,
 * used by both the draw path and the overflow math.
 */
public final class ColumnBudget {

    private ColumnBudget() {
    }

    /** Panel size. */
    public static final int PANEL_W = 320;
    public static final int PANEL_H = 200;

    /** Height of one text row. */
    public static final int LINE = 10;

    /** Each body column's content width. */
    public static final int COL = (PANEL_W - 24) / 2;

    /** Top of the footer controls; content stays above it. */
    public static final int FOOTER_Y = PANEL_H - (LINE + 2);
    public static final int CONTENT_BOTTOM = FOOTER_Y - 2;
    public static final int CONTENT_TOP = LINE + 16;

    /** Row offsets below the content top. */
    public static final int REALM = 0;
    public static final int NEXT = REALM + LINE;
    public static final int INNER = NEXT + 11;
    public static final int INNER_BAR = INNER + LINE + 1;
    public static final int BOTTLENECK = INNER_BAR + 6;
    public static final int METER = BOTTLENECK + LINE;
    public static final int METER_BAR = METER + LINE + 1;

    public static final int COMPREHENSION = METER_BAR + 6;
    public static final int COMPREHENSION_BAR = COMPREHENSION + 9;
    public static final int MASTERY = COMPREHENSION_BAR + 4;

    public static final int BONES = MASTERY + LINE;
    public static final int METHOD = BONES + LINE;

    /** The lowest a scrollable fact may draw. */
    public static int contentLimit(int panelY) {
        return panelY + CONTENT_BOTTOM;
    }

    /** Whole lines that fit between two edges. */
    public static int linesThatFit(int top, int bottom, int lineHeight) {
        // A non-positive line height or an empty or inverted span fits no lines, so there is no
        // division by zero.
        if (lineHeight <= 0 || bottom <= top) return 0;
        return (bottom - top) / lineHeight;
    }

    /** Clamps a scroll offset to the range 0 .. lines - rows. */
    public static int clampScroll(int scroll, int lines, int rows) {
        // When rows exceed lines the maximum is 0; a negative rows count is treated as 0.
        int max = Math.max(0, lines - Math.max(0, rows));
        if (scroll < 0) return 0;
        return Math.min(scroll, max);
    }

    /** Top of the sources list, below the method row and its heading lines. */
    public static int sourcesTop(int panelY, int headingLines) {
        return panelY + CONTENT_TOP + METHOD
                + Math.max(1, headingLines) * LINE + 2;
    }

    /** Height of the condition block: a base, the status lines, and the
     *  optional heart section with its note lines. */
    public static int conditionHeight(int statusLines, boolean heart, int heartNoteLines) {
        int h = 14;
        if (statusLines > 0) h += statusLines * LINE;
        // With the heart section on, at least one note line is reserved.
        if (heart) h += 18 + Math.max(1, heartNoteLines) * LINE;
        return h;
    }

}
