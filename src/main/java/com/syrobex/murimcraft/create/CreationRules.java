package com.syrobex.murimcraft.create;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * The creation window's rules as pure functions: limits, costs and names.
 */
public final class CreationRules {
	/** Pieces per art. */
	public static final int MAX_PIECES = 5;
	/** Baihui level for FX. */
	public static final int FX_BAIHUI = 4;
	/** Baihui level for domains. */
	public static final int DOMAIN_BAIHUI = 7;
	/** Baihui at which widening applies. */
	public static final int WIDE_BAIHUI = 7;
	/** Size multiplier from widening. */
	public static final float WIDEN = 1.25f;
	/** Insight spent per art. */
	public static final float INSIGHT_COST = 40f;
	/** Qi cost multiplier for a created art. */
	public static final float QI_MARKUP = 1.15f;
	public static final int NAME_MAX = 32;

	private CreationRules() {}

	/** Size allowed at a Baihui level, widened from WIDE_BAIHUI on. */
	public static float widen(float maxSize, int baihui) {
		// Example: max size 8 at Baihui 7 or more becomes 10.
		return maxSize * (baihui >= WIDE_BAIHUI ? WIDEN : 1.0f);
	}

	/** Qi cost of a piece when spliced into an Art. */
	public static float qiCost(float pieceQi) {
		// Piece Qi below 1 is raised to 1, so every piece costs at least 1.15.
		return Math.max(1f, pieceQi) * QI_MARKUP;
	}

	/** Keep letters, digits, spaces, apostrophes and hyphens, up to NAME_MAX
	 *  characters, then trim and collapse runs of spaces. */
	public static String cleanName(String raw) {
		if (raw == null) return "";
		StringBuilder out = new StringBuilder();
		// The limit counts kept characters only, so dropped symbols do not use up the 32.
		for (int i = 0; i < raw.length() && out.length() < NAME_MAX; i++) {
			char c = raw.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '\'' || c == '-') out.append(c);
		}
		// Trimming happens after truncation, so the result can be shorter than NAME_MAX.
		return out.toString().trim().replaceAll(" {2,}", " ");
	}

	/** Whether a character may appear in an art's name. */
	public static boolean nameChar(char c) {
		return Character.isLetterOrDigit(c) || c == ' ' || c == '\'' || c == '-';
	}

	/**
	 * Suggested names built from translated word slots. Each slot's
	 * translation may hold several "|"-separated synonyms, one of which is
	 * picked by the seed. Missing translations leave the slot empty. Returns
	 * at most three names.
	 *
	 * @param word translation lookup
	 * @param colour diagram colour word id
	 * @param fxKinds chosen FX kinds; empty means no flare
	 * @param form form word id
	 * @param effect effect word id, or "none"
	 * @param pieceNames the pieces' display names
	 * @param seed varies the word picks
	 */
	public static List<String> suggestNames(Function<String, String> word, String colour,
			List<String> fxKinds, String form, String effect, List<String> pieceNames, int seed) {
		String f = pick(word, "form", form, seed);
		// Without a form word there is nothing to suggest.
		if (f.isEmpty()) return List.of();
		String c = pick(word, "colour", colour, seed + 1);
		// The FX kind is chosen by seed from the list; floorMod keeps a negative seed in range.
		String look = fxKinds.isEmpty() ? "" : pick(word, "fx",
				fxKinds.get(Math.floorMod(seed, fxKinds.size())), seed + 2);
		// Each slot gets its own seed offset so the picks vary independently.
		String e = "none".equalsIgnoreCase(effect) ? "" : pick(word, "effect", effect, seed + 3);
		String n = pick(word, "count", "any", seed + 4);
		String piece = pieceWord(pieceNames, seed);

		Set<String> out = new LinkedHashSet<>();
		// Each recipe falls back to another slot when its preferred word is empty.
		add(out, c, look.isEmpty() ? e : look, f);
		add(out, n, e.isEmpty() ? look : e, f);
		// A piece word equal to the form word is dropped to avoid names like "Palm Palm".
		add(out, piece.equalsIgnoreCase(f) ? "" : piece, e.isEmpty() ? c : e, f);
		if (out.size() < 3) add(out, c, n, f);
		if (out.size() < 3) add(out, piece, n, f);
		// The LinkedHashSet removes duplicate names while keeping recipe order.
		return List.copyOf(out).subList(0, Math.min(3, out.size()));
	}

	/** Translate a slot and pick one of its synonyms. A missing, blank or
	 *  untranslated key (reads as itself) yields the empty slot. */
	static String pick(Function<String, String> word, String group, String id, int seed) {
		String key = "murimcraft.create.word." + group + "." + id.toLowerCase(Locale.ROOT);
		String value = word.apply(key);
		// A lookup that returns the key itself means no translation exists.
		if (value == null || value.isBlank() || value.equals(key)) return "";
		String[] alts = value.split("\\|");
		return alts[Math.floorMod(mix(seed, group.hashCode()), alts.length)].trim();
	}

	/** From each piece name, the first cleaned word of length >= 3 that is not
	 *  a connective; one of these is chosen by the seed. */
	static String pieceWord(List<String> names, int seed) {
		List<String> words = new ArrayList<>();
		for (String name : names) {
			for (String w : name.split("[\\s-]+")) {
				String clean = cleanName(w);
				// Skip connectives.
				if (clean.length() >= 3 && !Set.of("the", "of", "and", "with")
						.contains(clean.toLowerCase(Locale.ROOT))) {
					words.add(clean);
					// Only the first qualifying word of each name is taken.
					break;
				}
			}
		}
		return words.isEmpty() ? "" : words.get(Math.floorMod(seed, words.size()));
	}

	/** Join recipe tokens (empties and repeats drop, within NAME_MAX). */
	private static void add(Set<String> out, String a, String b, String form) {
		StringBuilder s = new StringBuilder();
		for (String part : new String[] {a, b, form}) {
			// Substring containment also drops a word already inside an earlier one. A word that
			// would push the name past 32 is skipped, not cut.
			if (!part.isEmpty() && !s.toString().contains(part) && s.length() + part.length() + 1 <= NAME_MAX) {
				if (!s.isEmpty()) s.append(' ');
				s.append(part);
			}
		}
		String name = cleanName(s.toString());
		// Keep a candidate only if it carries at least two words and is not
		// merely the form.
		if (name.contains(" ") && !name.equals(form)) out.add(name);
	}

	/** Deterministic integer mix, so seeded picks are stable. */
	private static int mix(int seed, int salt) {
		// Multiplication wraps on overflow; that wrap is part of the mix and keeps it
		// deterministic.
		int k = seed * 0x9E3779B1 ^ salt;
		k ^= k >>> 15;
		return k * 0x85EBCA6B ^ k >>> 13;
	}
}
