package com.syrobex.murimcraft.client.gui;

import java.util.Locale;

/**
 * The arithmetic the cultivation screens draw, kept pure so every screen agrees on bar lengths and
 * number formats.
 */
public final class CultivationMath {
    private CultivationMath() {}

    public static float progress(float have, float from, float to) {
        // An empty or inverted range counts as full rather than dividing by zero or a negative
        // span.
        if (to <= from) return 1f;
        return Math.clamp((have - from) / (to - from), 0f, 1f);
    }

    /** The precise line: years with one decimal, plus the floored percent. */
    public static String exact(float have, float of) {
        // A non-positive target reads as 0% instead of dividing by it.
        int pct = of <= 0f ? 0 : (int) Math.floor(100.0 * Math.clamp(have / of, 0f, 1f));
        return String.format(Locale.ROOT, "%.1f / %.1f years (%d%%)", have, of, pct);
    }

    /** The whole percent the fills read by default — floored, so 95% never displays at 95.2% worth. */
    public static String percent(float fraction) {
        // A small epsilon so a value a hair under an exact percent still reads as that percent.
        return (int) Math.floor(100.0 * Math.clamp(fraction, 0f, 1f) + 1e-4) + "%";
    }

    /** m:ss from ticks, rounded up — a second that hasn't fully elapsed still counts. */
    public static String clock(long ticks) {
        // Adds 19 before dividing by 20 to round up: 21 ticks gives 2 seconds, 20 gives 1, 0 gives
        // 0.
        long s = Math.max(0L, (ticks + 19L) / 20L);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Formats a cultivation-years figure: whole numbers from 100 up, otherwise one decimal, or two
     * where one decimal would round the value noticeably.
     */
    public static String qiYears(float years) {
        // NaN, infinities and negatives all display as 0.
        if (!Float.isFinite(years) || years < 0f) years = 0f;
        if (years >= 100f) return String.format(Locale.ROOT, "%.0f", years);
        String one = String.format(Locale.ROOT, "%.1f", years);
        // Example: 2.25 shows as "2.25" because "2.3" is off by 0.05, while 2.5 stays "2.5".
        if (Math.abs(years - Float.parseFloat(one)) > 1e-3f) {
            return String.format(Locale.ROOT, "%.2f", years);
        }
        return one;
    }
}
