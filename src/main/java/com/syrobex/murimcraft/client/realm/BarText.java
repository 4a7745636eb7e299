package com.syrobex.murimcraft.client.realm;

import com.syrobex.murimcraft.realm.RealmOutlook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The ledger's quantities, as text — one home for the sums the card and the bars both need, so they
 * never disagree.
 */
public final class BarText {

    private BarText() {
    }

    /** A milli quantity, at a glance: "83", "12.4", "-5". */
    public static String amount(long milli) {
        final long abs = Math.abs(milli);
        final String sign = milli < 0 ? "-" : "";
        // Below 10 whole units, a value with a fraction shows one decimal; 12_400 shows "12", and
        // 1_500 shows "1.5".
        if (abs < 10_000L && abs % 1000 != 0) {
            var s = String.format(Locale.ROOT, "%.1f", abs / 1000.0);
            // Rounding can come to a whole number, as 999 makes "1.0", which is shown as "1".
            if (s.endsWith(".0")) {
                s = s.substring(0, s.length() - 2);
            }
            return sign + s;
        }
        // From 10 units up, or for whole values, the fraction is truncated and thousands are
        // grouped: 1_234_567 gives "1,234".
        return sign + String.format(Locale.ROOT, "%,d", abs / 1000);
    }

    /** A per-day change, signed: "+34", "-5", "±0" — never a bare "0". */
    public static String signed(long milli) {
        // Under 0.05 a unit would round to "0" or "-0" at one decimal, so it is shown as "±0"
        // instead.
        if (Math.abs(milli) < 50) {
            return "±0";
        }
        return (milli > 0 ? "+" : "") + amount(milli);
    }

    public static String signedInt(long n) {
        return n == 0 ? "±0" : (n > 0 ? "+" : "") + n;
    }

    /** In-game time as a clock: 0:25. */
    public static String clock(int ticks) {
        // 20 ticks a second; a negative value shows as 0:00.
        final int s = Math.max(0, ticks) / 20;
        return (s / 60) + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    /** One outlook line, the number first, then its label. */
    public static String line(RealmOutlook.Line l) {
        if (!l.hasValue()) {
            return l.label();
        }
        final String n = switch (l.stat()) {
            case "taels", "food" -> signed(l.value());
            // A line whose label starts with "Lowest" carries a level, not a rate, so it has no
            // sign or "/day".
            case "loyalty" -> l.label().startsWith("Lowest")
                    ? Long.toString(l.value()) : signedInt(l.value()) + "/day";
            case "iron" -> signedInt(l.value());
            case "gear" -> "gear " + l.value();
            default -> Long.toString(l.value());
        };
        return n + "  " + l.label();
    }

    /**
     * A card's lines: the title, then the lead if there is one, then each outlook line.
     */
    public static List<String> card(String title, String lead, List<RealmOutlook.Line> lines) {
        final List<String> out = new ArrayList<>();
        out.add(title);
        if (!lead.isEmpty()) {
            out.add(lead);
        }
        for (RealmOutlook.Line l : lines) {
            out.add(line(l));
        }
        return out;
    }

    /** The note that tempers food: days of the granary left at this rate, or "" when not shrinking. */
    public static String foodDays(long foodMilli, long netMilli) {
        if (netMilli >= 0) {
            return "";
        }
        // Whole days at the current loss, rounded down; 5_000 food losing 2_000 a day lasts 2
        // days. netMilli is below zero here, so there is no division by zero.
        final long days = foodMilli / -netMilli;
        return days == 0
                ? "The granary is empty by tomorrow"
                : "Lasts " + days + (days == 1 ? " day" : " days") + " at this rate";
    }
}
