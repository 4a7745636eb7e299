package com.syrobex.murimcraft.client.combat;

/// Pure HUD arithmetic, kept free of Minecraft types.
public final class HudMath {

    private HudMath() {}

    /// Years as the card shows them: one decimal below ten years, whole
    /// years plus gapja cycles from there on — "3 gapja 17 yrs".
    public static String years(float totalYears, int gapjaYears) {
        if (totalYears < 10f) {
            // Floored, not rounded, to one decimal: 9.97 shows "9.9 yrs". Negative input shows
            // 0.0.
            return String.format(java.util.Locale.ROOT, "%.1f yrs",
                    Math.floor(Math.max(0f, totalYears) * 10f) / 10.0);
        }
        int whole = (int) Math.floor(Math.max(0f, totalYears));
        // A gapja length under 1 counts as 1, which avoids division by zero.
        int cycles = whole / Math.max(1, gapjaYears);
        int rest = whole % Math.max(1, gapjaYears);
        if (cycles == 0) return rest + " yrs";
        // For example, 197 years at 60 per cycle gives "3 gapja 17 yrs"; exactly 120 gives "2
        // gapja".
        return rest == 0 ? cycles + " gapja"
                : String.format(java.util.Locale.ROOT, "%d gapja %d yrs", cycles, rest);
    }

    /// Swap-flash opacity [sinceSwap] ms after a swap: fades in, holds, and
    /// fades out before [hideAfter].
    public static float swapAlpha(long sinceSwap, long hideAfter) {
        final long IN = 120L, OUT = 450L;
        // Negative or expired elapsed time is invisible.
        if (sinceSwap < 0 || sinceSwap >= hideAfter) return 0f;
        if (sinceSwap < IN) return sinceSwap / (float) IN;
        long leftMs = hideAfter - sinceSwap;
        // With hideAfter 1000, the flash is fully visible from 120 to 550 ms, then fades out
        // linearly to 0 at 1000 ms.
        return leftMs < OUT ? leftMs / (float) OUT : 1f;
    }

    /// The wheel's sector under cross-hair offset `(dx, dy)`, with sector 0
    /// centered at screen-up and counting clockwise; `-1` inside the dead
    /// zone (below [deadZone]) or when there are no sectors.
    public static int sector(double dx, double dy, int count, double deadZone) {
        // The dead zone is tested before the count, so the center returns -1 for any count.
        if (dx * dx + dy * dy < deadZone * deadZone) return -1;
        if (count <= 0) return -1;
        double deg = Math.toDegrees(Math.atan2(dx, -dy)); // up = 0, CW
        double span = 360.0 / count;
        // Shifted by half a span so sector 0 is centered at up; with 4 sectors, 44° gives 0, 46°
        // gives 1, and -46° wraps to 3.
        return Math.floorMod((long) Math.floor((deg + span / 2.0) / span), count);
    }
}
