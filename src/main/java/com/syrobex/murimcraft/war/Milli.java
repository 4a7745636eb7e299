/*
 * Stores points as whole thousandths in a long and prints them with one decimal.
 */
package com.syrobex.murimcraft.war;

import java.util.Locale;

/**
 * Integer fixed-point points (×1000).
 */
public final class Milli {
    public static final long SCALE = 1_000L;

    private Milli() {}

    public static long of(double points) {
        return Math.round(points * SCALE);
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Fixed one-decimal display. */
    public static String format(long milli) {
        String s = String.format(Locale.ROOT, "%.1f", milli / (double) SCALE);
        // Small negatives print as -0.0 and are shown as 0.0; for example, -40 gives 0.0.
        return s.equals("-0.0") ? "0.0" : s;
    }

    public static String signed(long milli) {
        return milli > 0 ? "+" + format(milli) : format(milli);
    }
}
