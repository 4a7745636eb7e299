package com.syrobex.murimcraft.client.healer;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shared drawing primitives for the healer's screens: a diamond, the qi-smoke puff, a
 * filled circle, a seated sprite, and colour constants. Plain fills, no textures.
 *
 * @see DiagnosisScreen
 * @see TreatmentScreen
 */
final class HealerDraw {

    /** Dim veil over the world behind the UI. */
    static final int WASH = 0x99304758;
    /** Card body, border and highlighted border. */
    static final int CARD = 0xF0141824, EDGE = 0xFF8AA0B8, EDGE_ON = 0xFFE8D48A;
    /** Diamond card tiles (normal / dim) and ink. */
    static final int TILE = 0xFF243044, TILE_DIM = 0xFF1A1420, INK = 0xFF0C1018;
    /** Qi-smoke puff. */
    static final int SMOKE = 0xC8E02028;
    /** Healer robe and patient robe. */
    static final int ROBE = 0xFF1C2838, PATIENT = 0xFF3A2A24;
    /** Skin and pale text. */
    static final int SKIN = 0xFFC4A882, PALE = 0xFFD5DDE6;

    private HealerDraw() {}

    /** A filled diamond centred at ({@code cx},{@code cy}) with radius {@code r} and a one-pixel edge. */
    static void diamond(GuiGraphicsExtractor g, int cx, int cy, int r, int fill, int edge) {
        // The outer pass paints a diamond one pixel larger in the edge colour; the inner pass then
        // overdraws it in the fill colour, leaving a one-pixel rim.
        for (int dy = -(r + 1); dy <= r + 1; dy++) {
            // Row half-width shrinks by one per row from the centre. Example: r = 2 gives edge
            // widths 0, 1, 2, 3, 2, 1, 0.
            int w = (r + 1) - Math.abs(dy);
            g.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, edge);
        }
        for (int dy = -r; dy <= r; dy++) {
            int w = r - Math.abs(dy);
            if (w >= 0) {
                g.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, fill);
            }
        }
    }

    /**
     * The qi-smoke cloud over the patient. {@code fading} draws fewer, fainter blobs; the
     * caller drives {@code phase} (0 to 1) from a time source.
     */
    static void smoke(GuiGraphicsExtractor g, int cx, int cy, float phase, boolean fading) {
        int blobs = fading ? 3 : 7;
        for (int i = 0; i < blobs; i++) {
            // 6.2832 is roughly 2π, so phase 0 to 1 makes one full turn; each blob is offset 0.9
            // rad from the last.
            float angle = phase * 6.2832F + i * 0.9F;
            int dx = Math.round((float) Math.sin(angle) * (5 + i * 2));
            // Each later blob is lifted 3 px higher, so the cloud stacks upward from the anchor
            // point.
            int dy = Math.round((float) Math.cos(angle * 0.65F) * 3F) - i * 3;
            int radius = fading ? 4 + i : 7 + (i % 3) * 3;
            int alpha = (fading ? 0x40 : 0x90) - i * 8;
            // Alpha falls by 8 per blob but never below 0x18. Example: fading blob 2 gives 0x40 -
            // 16 = 0x30.
            if (alpha < 0x18) alpha = 0x18;
            // The computed alpha goes in the top byte; the RGB stays the SMOKE red.
            blob(g, cx + dx, cy + dy, radius, (alpha << 24) | 0xE02028);
        }
    }

    /** A filled circle drawn row by row. */
    static void blob(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int span = r * r - dy * dy;
            if (span < 0) continue;
            // Half-width of the row is the rounded circle chord. Example: r = 7, dy = 3 gives
            // sqrt(40), which is about 6.
            int w = (int) Math.round(Math.sqrt(span));
            g.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, color);
        }
    }

    /** A static seated sprite: robed body, head, lap and arms — sitting on {@code y}. */
    static void seated(GuiGraphicsExtractor g, int x, int y, int robe, int skin) {
        g.fill(x - 4, y - 6, x + 16, y - 2, robe);   // lap / knees
        g.fill(x + 1, y - 18, x + 13, y - 6, robe); // torso
        g.fill(x + 3, y - 28, x + 11, y - 18, skin); // head
        g.fill(x + 4, y - 16, x + 10, y - 12, skin); // jaw
        g.fill(x - 2, y - 14, x + 2, y - 8, robe);   // arm forward
        g.fill(x + 12, y - 14, x + 16, y - 8, robe);  // arm back
    }
}
