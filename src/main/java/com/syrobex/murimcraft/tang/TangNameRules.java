package com.syrobex.murimcraft.tang;

import java.util.Locale;

/**
 * What a Tang given name may be, and how standing changes with the clan are scaled.
 */
public final class TangNameRules {
    private TangNameRules() {}

    public static final int KINDNESS = 2;
    public static final int GRUDGE = 10;

    private static final int MIN = 2;
    private static final int MAX = 12;
    private static final int WORDS = 3;

    /**
     * The canonical given name — one to three words of 2 to 12 letters a–z, each
     * capitalised with the rest lower case — or null when {@code raw} is not one.
     *
     * <p>A leading {@code Tang} is dropped, since the clan name is added by {@link #full}.
     */
    public static String given(String raw) {
        if (raw == null) return null;
        // Runs of spaces collapse to one, so "Mei   Lin" splits as two words.
        String collapsed = raw.trim().replaceAll(" +", " ");
        if (collapsed.isEmpty()) return null;
        String[] words = collapsed.split(" ");
        // Case-sensitive: only "Tang" is stripped; "tang" is kept and then fails the capital
        // check.
        if (words[0].equals("Tang")) {
            if (words.length == 1) return null; // the name left empty
            String[] rest = new String[words.length - 1];
            System.arraycopy(words, 1, rest, 0, rest.length);
            words = rest;
        }
        if (words.length < 1 || words.length > WORDS) return null;
        for (String word : words) {
            if (word.length() < MIN || word.length() > MAX) return null;
            for (int i = 0; i < word.length(); i++) {
                char c = word.charAt(i);
                // Only ASCII letters pass; digits, accents and punctuation all return null.
                if (c < 'A' || (c > 'Z' && c < 'a') || c > 'z') return null;
            }
            if (!Character.isUpperCase(word.charAt(0))) return null;
            for (int i = 1; i < word.length(); i++) {
                if (!Character.isLowerCase(word.charAt(i))) return null;
            }
        }
        // The result is the collapsed form, e.g. "  Tang Mei  Lin " gives "Mei Lin".
        return String.join(" ", words);
    }

    /** The name as it goes on a player. */
    public static String full(String given) {
        return "Tang " + given;
    }

    /**
     * Why {@code raw} is not a valid given name — a translate key under
     * {@code murimcraft.tang.name} — or null when it is.
     */
    public static String problem(String raw) {
        // Same parsing as given; a valid name gives null before any problem is searched for.
        if (given(raw) != null) return null;
        if (raw == null || raw.isBlank()) return "murimcraft.tang.name.empty";
        String collapsed = raw.trim().replaceAll(" +", " ");
        String[] words = collapsed.split(" ");
        if (words[0].equals("Tang") && words.length == 1)
            return "murimcraft.tang.name.empty";
        if (words[0].equals("Tang")) {
            String[] rest = new String[words.length - 1];
            System.arraycopy(words, 1, rest, 0, rest.length);
            words = rest;
        }
        if (words.length > WORDS) return "murimcraft.tang.name.words";
        for (String word : words) {
            // Checks run in order letters, length, capital, so "m1" reports letters, not length.
            if (word.isEmpty()) return "murimcraft.tang.name.empty";
            for (int i = 0; i < word.length(); i++) {
                char c = word.charAt(i);
                if (c < 'A' || (c > 'Z' && c < 'a') || c > 'z')
                    return "murimcraft.tang.name.letters";
            }
            if (word.length() < MIN || word.length() > MAX)
                return "murimcraft.tang.name.length";
            if (!Character.isUpperCase(word.charAt(0))
                    || word.substring(1).chars().anyMatch(c -> !Character.isLowerCase(c)))
                return "murimcraft.tang.name.capital";
        }
        // Reached only if no check above named a fault; letters is the fallback.
        return "murimcraft.tang.name.letters";
    }

    /** The roll's key for a full name — blind to case. */
    public static String key(String full) {
        return full.toLowerCase(Locale.ROOT);
    }

    /**
     * Scales a standing change: gains count double, losses ten times over.
     */
    public static int scale(int delta) {
        // Gains double and losses grow tenfold: +3 gives 6, -3 gives -30.
        if (delta > 0) return delta * KINDNESS;
        if (delta < 0) return delta * GRUDGE;
        return 0;
    }
}
