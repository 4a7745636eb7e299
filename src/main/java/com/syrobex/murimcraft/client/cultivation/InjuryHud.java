package com.syrobex.murimcraft.client.cultivation;

import com.syrobex.murimcraft.healer.InjuryClock;

/**
 * The recovering-injury status row's layout, kept free of rendering so it can be checked
 * on its own.
 *
 * <p>Anchor first, then clamp: the row hangs off the breath bar's right edge, is clamped to
 * the screen, and moves to the right of the chat panel when the two overlap and there is room.
 */
public final class InjuryHud {
    public static final int MARGIN = 2;
    /** Horizontal room reserved for the icon left of the text. */
    public static final int ICON_GAP = 10;

    /** @param iconX the injury icon's left edge */
    public record Place(int iconX, int textX) {
    }

    private InjuryHud() {
    }

    /** The remaining time, formatted by {@link InjuryClock}. */
    public static String remaining(long millisLeft) {
        return InjuryClock.format(millisLeft);
    }

    /**
     * Where the row goes, given the width of the text it will draw.
     *
     * @param barRight   the breath bar's right edge
     * @param chatRight  the chat list's right edge, or 0 when there is none
     */
    public static Place place(int screenW, int barRight, int textWidth, int chatRight) {
        // Example: screenW 320 gives limit 318; barRight 200 and textWidth 40 put textX at 160 and
        // iconX at 150.
        int limit = screenW - MARGIN;
        // Anchor to the breath bar, clamped to the screen.
        int textX = Math.min(Math.max(barRight, MARGIN), limit) - textWidth;
        // The row fits only when the icon gap stays inside the left margin and the text ends
        // before the limit.
        boolean fits = textX - ICON_GAP >= MARGIN && textX + textWidth <= limit && textX >= MARGIN;
        if (!fits) {
            // Fallback: pin to the left margin plus icon gap, or right-align to the limit when the
            // text is too wide for that.
            textX = (MARGIN + ICON_GAP) + textWidth <= limit ? MARGIN + ICON_GAP : limit - textWidth;
        }
        // Move right of the chat panel when they overlap and the row still fits.
        if (chatRight > 0 && textX < chatRight) {
            // Four pixels of clearance past the chat panel; the shift is dropped if it would push
            // the row off the right edge.
            int shifted = chatRight + 4;
            if (shifted - ICON_GAP >= MARGIN && shifted + textWidth <= limit) {
                textX = shifted;
            }
        }
        // For very wide text the icon can collide with the text once clamped to the margin; only
        // the left edge is guarded.
        int iconX = textX - ICON_GAP;
        if (iconX < MARGIN) {
            iconX = MARGIN; // the icon never goes off the left edge
        }
        return new Place(iconX, textX);
    }
}
