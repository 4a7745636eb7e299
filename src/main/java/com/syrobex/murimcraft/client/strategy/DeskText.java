/*
 * Rewrites raw murimcraft ids inside display text into title-cased names; null text, or text
 * without the prefix, comes back untouched.
 */
package com.syrobex.murimcraft.client.strategy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Desk text with raw murimcraft ids turned into readable names. */
public final class DeskText {
    private DeskText() {}

    /**
     * Group 1 is the snake_case name, group 2 an optional variant after a slash, group 3 an
     * optional unit after a hash.
     */
    private static final Pattern RAW_ID = Pattern.compile("murimcraft:([a-z_]+)(?:/(\\w+))?(?:#(\\w+))?");

    public static String humanize(String text) {
        if (text == null || !text.contains("murimcraft:")) return text;
        var m = RAW_ID.matcher(text);
        var out = new StringBuilder();
        while (m.find()) {
            var name = new StringBuilder(title(m.group(1)));
            String u = m.group(3);
            if (u != null) {
                // A unit wins over a variant: "murimcraft:iron_fist/2#field" becomes "Iron Fist
                // field cohort".
                name.append(switch (u) {
                    case "field" -> " field cohort";
                    case "rest" -> " reserve cohort";
                    case "caravan" -> " caravan";
                    case "spy" -> " spy";
                    default -> " " + u.replace('_', ' ');
                });
            } else if (m.group(2) != null) {
                String v = m.group(2);
                // Numeric variants count from zero, so "/0" reads "settlement 1".
                name.append(v.matches("\\d+") ? " settlement " + (Integer.parseInt(v) + 1) : " " + v.replace('_', ' '));
            }
            // Quoting keeps a $ or backslash in the name from being read as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(name.toString()));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Empty pieces from doubled or edge underscores are skipped: "_red__lotus" gives "Red Lotus".
     */
    public static String title(String snake) {
        var out = new StringBuilder();
        for (String w : snake.split("_")) {
            if (w.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return out.toString();
    }
}
