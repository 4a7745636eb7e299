package com.syrobex.murimcraft.gametest;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Which GameTests run: a comma-separated list of glob patterns, optionally namespaced and optionally
 * negated with a leading {@code !}.
 */
final class GameTestSelection {
	private static final String PREFIX = "murimcraft:";

	private GameTestSelection() {}

	/**
	 * Empty pieces from ",," or a trailing comma are dropped, so an empty property gives an empty
	 * list and so selects every test.
	 */
	static List<String> parse(String property) {
		return Arrays.stream(property.split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(GameTestSelection::bare)
			.toList();
	}

	/** Strips the mod namespace from a pattern, keeping a leading negation. */
	static String bare(String pattern) {
		boolean neg = pattern.startsWith("!");
		String body = neg ? pattern.substring(1) : pattern;
		if (body.startsWith(PREFIX)) body = body.substring(PREFIX.length());
		return neg ? "!" + body : body;
	}

	/**
	 * No positive pattern means include everything, and any matching negative pattern excludes.
	 */
	static boolean selected(List<String> patterns, String path) {
		// bare is applied again so that lists not built by parse still work; applying it twice
		// changes nothing.
		if (patterns.isEmpty()) return true;
		boolean positives = false;
		boolean hit = false;
		for (String raw : patterns) {
			String pattern = bare(raw);
			// After stripping, "!" and "!murimcraft:" both end up as "!", and without this skip
			// they would exclude only an empty path.
			if (pattern.equals("!")) continue; // a bare negation names nothing
			if (pattern.startsWith("!")) {
				if (FilenameUtils.wildcardMatch(path, pattern.substring(1))) return false;
			} else {
				positives = true;
				if (FilenameUtils.wildcardMatch(path, pattern)) hit = true;
			}
		}
		// Negatives win whatever their order, because any match returns false straight away.
		return !positives || hit;
	}
}
