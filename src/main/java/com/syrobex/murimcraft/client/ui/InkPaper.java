package com.syrobex.murimcraft.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Shared materials for the ink-wash UI: paper, fibres, ink strokes, the vermilion seal, and the carved screen frame. */
public final class InkPaper {

    private InkPaper() {}

    // --- Palette ---------------------------------------------------------------------------------------------
    public static final int PAPER = 0xFFEFE5CB;
    public static final int PAPER_DEEP = 0xFFE4D6B4;
    public static final int FIBER_DARK = 0xFFD9C9A2;
    public static final int FIBER_LIGHT = 0xFFF7EFDA;
    public static final int INK = 0xFF231A12;
    public static final int INK_SOFT = 0xFF5C4B38;
    public static final int INK_FAINT = 0x50231A12;
    public static final int VERMILION = 0xFFAE2E22;
    public static final int VERMILION_LIGHT = 0xFFC9483A;
    public static final int RULE = 0x48A8322A;
    public static final int PLUM = 0xFF5E2552;

    /** Silk panel of the side mount, its slat highlights and the gold edge rib. */
    public static final int SILK = 0xFF27304A;
    public static final int SILK_LIGHT = 0xFF3A4668;
    public static final int SILK_GOLD = 0xFFB8963F;

    /** Dark outline around the mount, the roller rods and their caps. */
    public static final int WOOD_OUTLINE = 0xFF170C05;

    /** Roller rod: brown columns, dark at the edges and lighter toward the middle, so it reads as a round rod. */
    public static final int[] WOOD = {0xFF3E2210, 0xFF6A4020, 0xFF8E5C30, 0xFFA8743F,
            0xFFB98450, 0xFF9C6A38, 0xFF7C4E26, 0xFF5A3518, 0xFF3A200D};
    /* jade medallion band colours */
    public static final int[] JADE = {0xFF1C4A3A, 0xFF2F7A5E, 0xFF4EE97E, 0xFF7CC2A2,
            0xFF5AAA88, 0xFF2F7A5E, 0xFF1C4A3A};
    /** Width of the side mount in px. */
    public static final int MOUNT = 9;
    /** Height of a roller cap in px. */
    public static final int CAP = 6;

    // --- Paper fibres ----------------------------------------------------------------------------------------
    /** Coarse deterministic per-pixel hash. */
    public static int hash(int x, int y) {
        // Multiplying by large odd constants and folding high bits down spreads nearby coordinates
        // apart, so adjacent pixels get unrelated low bits; the same (x, y) always gives the same
        // value, so textures do not flicker between frames.
        int k = x * 73856093 ^ y * 19349663;
        k ^= k >>> 13;
        k *= 0x5bd1e995;
        return k ^ (k >>> 15);
    }

    /** Linear blend of two opaque ARGB colours, for resolving {@link #INK_FAINT}-style alpha into solid colours. */
    public static int mix(final int a, final int b, final float t) {
        // Alpha of both inputs is ignored and the result is always opaque; t is not clamped, so
        // values outside 0..1 can push channels past 255 and spill into the neighbouring channel.
        final int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        final int gg = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        final int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (gg << 8) | bl;
    }

    /** Dark and light flecks scattered inside a {@code w}×{@code h} panel, clear of the top and bottom border. */
    public static java.util.List<int[]> fibers(final int w, final int h, final int border) {
        final java.util.List<int[]> out = new java.util.ArrayList<>();
        // Sampling on a 3 px grid keeps flecks from touching, and the extra 2 px keeps them off
        // the border and the edges.
        for (int y = border + 2; y < h - border - 2; y += 3) {
            for (int x = 2; x < w - 2; x += 3) {
                final int k = hash(x, y);
                // Each entry is {x, y, width, height, ARGB}. Low 6 bits give about 1 in 64 cells a
                // dark fleck and 1 in 64 a light one; rarer streaks use 9 and 10 bits.
                if ((k & 63) == 0) out.add(new int[]{x, y, 1, 1, FIBER_DARK});
                else if ((k & 63) == 1) out.add(new int[]{x, y, 1, 1, FIBER_LIGHT});
                else if ((k & 511) == 2 && x < w - 8) out.add(new int[]{x, y, 3 + ((k >>> 9) & 3), 1, 0x30A08050});
                else if ((k & 1023) == 3) out.add(new int[]{x, y, 2, 2, 0x18E4D6B4});
            }
        }
        return out;
    }

    // --- Tools -----------------------------------------------------------------------------------------------
    /** A brush stroke: a thin soft line, a thicker ink core, and a faint ink nub at the lift-off. */
    public static void brush(final GuiGraphicsExtractor g, final int x, final int y, final int w) {
        // Order matters: the thin soft line is laid first so the thicker core overdraws it. For w
        // = 24 the core spans x+4..x+18 and the nub x+18..x+24.
        g.fill(x, y, x + w, y + 1, InkPaper.INK_SOFT);
        g.fill(x + w / 6, y, x + w - w / 4, y + 2, InkPaper.INK);
        g.fill(x + w - w / 4, y, x + w - w / 4 + 6, y + 1, InkPaper.INK);
    }

    /** The sect's seal: vermilion block with the label set vertically in light characters. */
    public static void seal(final GuiGraphicsExtractor g, final Font font, final int x, final int y, final String chars) {
        // Height grows 12 px per character plus 6 px of padding; an empty label gives a 16×6 block
        // with no text.
        final int w = 16, h = 6 + chars.length() * 12;
        g.fill(x, y, x + w, y + h, InkPaper.VERMILION);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, InkPaper.VERMILION_LIGHT);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, InkPaper.VERMILION);
        for (int i = 0; i < chars.length(); i++) {
            final Component c = Component.literal(String.valueOf(chars.charAt(i)));
            // Each character is centred on its own width so narrow and wide glyphs line up in one
            // column.
            g.text(font, c, x + (w - font.width(c)) / 2, y + 4 + i * 12, 0xFFF6E2D4, false);
        }
    }

    /** A small ink chevron (▾/▴) in the brush idiom: three soft strokes fanning from a point. */
    public static void chevron(final GuiGraphicsExtractor g, final int x, final int y, final boolean down) {
        for (int i = 0; i < 3; i++) {
            // Row i is 7 - 2i px wide (7, 5, 3), so the wide row sits at the top for a
            // down-pointing chevron and at the bottom for an up-pointing one.
            final int yy = down ? y + i : y + 2 - i;
            g.fill(x - 3 + i, yy, x + 4 - i, yy + 1, InkPaper.INK_SOFT);
        }
    }

    // --- Carved screen frame ---------------------------------------------------------------------------------
    /**
     * A long side-panel mount: an outlined silk strip with staggered highlight slats and a gold rib
     * on the edge facing the content.
     */
    public static void mount(final GuiGraphicsExtractor g, final int x, final int top, final int bottom, final boolean leftSide) {
        // The outline overhangs one row above and below the silk.
        g.fill(x, top - 1, x + MOUNT, bottom + 1, InkPaper.WOOD_OUTLINE);
        g.fill(x, top, x + MOUNT, bottom, InkPaper.SILK);
        for (int y = top + 2; y < bottom - 2; y += 4) {
            // Simple alternating rhythm communicates craft without making the trim louder than the content.
            final int off = (((y - top) / 4) & 1) * 2;
            g.fill(x + 2 + off, y, x + 3 + off, y + 1, InkPaper.SILK_LIGHT);
            if (x + 6 + off < x + MOUNT) g.fill(x + 6 + off, y, x + 7 + off, y + 1, InkPaper.SILK_LIGHT);
        }
        // Keep a quiet outer rib. It echoes the tab's silk identity without enclosing a boxy frame.
        final int edge = leftSide ? x + MOUNT - 1 : x;
        g.fill(edge, top, edge + 1, bottom, InkPaper.SILK_GOLD);
    }

    /**
     * Scroll rollers for a long menu: a dark wooden rod with a jade cap at each end,
     * hanging {@code pad} px beyond the span. The viewport then reads as paper unrolled between
     * two rollers instead of a flat list floating on the backdrop.
     */
    public static void roller(final GuiGraphicsExtractor g, final int x, final int top, final int bottom) {
        final int pad = 4;                    // how far the rollers hang beyond the span
        // Both ends are extended by pad, so the rod covers the span plus 4 px on each side.
        final int t = top - pad, b = bottom + pad;
        final int w = WOOD.length;
        // The outline is one pixel wider than the rod on every side; the rod width is the length
        // of WOOD, one column per colour.
        g.fill(x - 1, t - 1, x + w + 1, b + 1, WOOD_OUTLINE);
        for (int i = 0; i < w; i++) g.fill(x + i, t, x + i + 1, b, WOOD[i]);
        // pith streaks, deterministic, so the rod reads as wood with texture rather than a painted bar
        for (int y = t + 3; y < b - 3; y += 2) {
            final int k = hash(x, y);
            // About 1 in 8 sampled rows gets a translucent dark streak 4-11 px long, offset 2-5 px
            // into the rod.
            if ((k & 7) == 0) g.fill(x + 2 + ((k >>> 3) & 3), y, x + 3 + ((k >>> 3) & 3), y + 4 + ((k >>> 5) & 7), 0x40000000);
        }
        // jade cap at each roller end
        cap(g, x, t - CAP - 1, true);
        cap(g, x, b + 1, false);
    }

    private static void cap(final GuiGraphicsExtractor g, final int rodX, final int y, final boolean above) {
        // A cap is one pixel wider than the rod on each side, so its outline overhangs the rod's.
        final int x = rodX - 1, w = WOOD.length + 2;
        g.fill(x - 1, y - 1, x + w + 1, y + CAP + 1, WOOD_OUTLINE);
        // Maps the cap's columns onto the JADE bands proportionally; min guards the last column
        // against running past the array.
        for (int i = 0; i < w; i++) g.fill(x + i, y, x + i + 1, y + CAP, JADE[Math.min(JADE.length - 1, i * JADE.length / w)]);
        // brass seam where jade meets the rod, plus a small highlight in the middle
        g.fill(x, y + (above ? 5 : 0), x + w, y + (above ? 6 : 1), SILK_GOLD);
        g.fill(x + w / 2, y + 2, x + w / 2 + 1, y + 3, 0xC0FFFFFF);
    }
}
