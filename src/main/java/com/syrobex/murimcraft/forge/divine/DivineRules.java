package com.syrobex.murimcraft.forge.divine;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The two decisions made of plain data and pure arithmetic: which properties a player has
 * earned, and whether a name may stand. A token that is neither special nor lit locks the
 * property rather than guessing.
 */
public final class DivineRules {
    private DivineRules() {}

    /** An unlock token that is always satisfied. */
    public static final String ALWAYS = "always";

    /** An unlock token satisfied only when the divine was sacrificed for. */
    public static final String SACRIFICE = "sacrifice";

    /** The properties whose every unlock token is satisfied, sorted by order; ties break alphabetically. */
    public static List<String> unlocked(Map<String, DivineForging.Property> all, Set<String> lit, boolean sacrificed) {
        List<String> out = new ArrayList<>();
        for (var e : all.entrySet()) {
            boolean ok = true;
            for (String token : e.getValue().unlock()) {
                // Every token must hold; a property with no tokens is always unlocked. An unknown
                // token counts as lit only if present in lit, otherwise it locks the property.
                ok &= token.equals(ALWAYS) || (token.equals(SACRIFICE) ? sacrificed : lit.contains(token));
            }
            if (ok) {
                out.add(e.getKey());
            }
        }
        // Sorting by order, then id, keeps the list the same regardless of the map's iteration
        // order.
        out.sort(java.util.Comparator.comparingInt((String id) -> all.get(id).order()).thenComparing(java.util.Comparator.naturalOrder()));
        return out;
    }

    public enum Refusal {
        OK,
        EMPTY,
        LONG,
        CHARACTERS,
        UNSEEMLY;

        /** The message id behind the refusal — the sentence says what is wrong. */
        public String key() {
            // The key is built from the constant name, so renaming a constant breaks its
            // translation.
            return "murimcraft.divine.name." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * A name as it is stored: legacy formatting codes stripped, whitespace collapsed to single
     * spaces and trimmed, everything else kept except control and format characters.
     */
    public static String clean(String raw) {
        if (raw == null) {
            return "";
        }
        // NFC comes first, so a composed and a decomposed spelling store alike. "§.?" drops each
        // section sign and the character after it.
        String s = Normalizer.normalize(raw, Normalizer.Form.NFC).replaceAll("§.?", "");
        StringBuilder out = new StringBuilder();
        boolean space = false;
        for (int i = 0; i < s.length();) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                // A leading space never gets out, and a trailing one is never appended. Runs of
                // spaces collapse to one.
                space = !out.isEmpty();
            } else if (!Character.isISOControl(cp) && Character.getType(cp) != Character.FORMAT) {
                if (space) {
                    out.append(' ');
                }
                space = false;
                out.appendCodePoint(cp);
            }
        }
        return out.toString();
    }

    // Stems are searched in the name's letters run together; words only as whole tokens, so
    // short words do not catch ordinary names that contain them.
    private static final List<String> STEMS = List.of("fuck", "shit", "cunt", "nigg", "fagg", "whore", "slut", "nazi", "hitler", "penis", "pussy", "bitch", "retard", "porn");
    private static final java.util.Set<String> WORDS = java.util.Set.of("rape", "cock", "dick", "anus", "sex", "cum", "tits", "ass", "fag");

    public static Refusal check(String name, int max) {
        if (name.isEmpty()) {
            return Refusal.EMPTY;
        }
        // Length is counted in code points, so characters outside the BMP count as one each.
        if (name.codePointCount(0, name.length()) > max) {
            return Refusal.LONG;
        }
        boolean letter = false;
        for (int i = 0; i < name.length();) {
            int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isLetter(cp)) {
                letter = true;
            } else if (!Character.isDigit(cp) && cp != ' ' && cp != '\'' && cp != '’' && cp != '-' && cp != ',') {
                return Refusal.CHARACTERS;
            }
        }
        if (!letter) {
            // Digits and punctuation alone are not a name.
            return Refusal.CHARACTERS;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        StringBuilder folded = new StringBuilder();
        // Letters are run together with spaces and punctuation removed. A stem spread across words
        // or split by hyphens is still caught.
        lower.codePoints().filter(Character::isLetter).forEach(folded::appendCodePoint);
        String f = folded.toString();
        for (String bad : STEMS) {
            if (f.contains(bad)) {
                return Refusal.UNSEEMLY;
            }
        }
        // Splitting on non-letters isolates whole words. A short word inside a longer one, like
        // "class", is not refused.
        for (String word : lower.split("[^\\p{L}]+")) {
            if (WORDS.contains(word)) {
                return Refusal.UNSEEMLY;
            }
        }
        return Refusal.OK;
    }
}
