package com.syrobex.murimcraft.healer;

import com.syrobex.murimcraft.Murimcraft;

/**
 * A lifetime guard for the internal-injury wall-clock end.
 *
 * <p>The injury runs on {@code System.currentTimeMillis()} (a wall-clock
 * end, not a tick). A server clock step or a huge NTP slew could violate
 * the "at most 2 h" budget the HUD shows, so the display clamps. A clamp
 * that fires means the wall clock moved unexpectedly — worth seeing once,
 * not spammed every frame.
 */
public final class InjuryClock {

	/** The cap: an injury runs at most two hours. */
	public static final long MAX_MILLIS = 2L * 60L * 60L * 1000L;

	/**
	 * Static and shared by every caller, so one in-range reading anywhere re-arms the warning.
	 */
	private static boolean warned;

	private InjuryClock() {
	}

	/**
	 * The milliseconds to display: {@code untilEpochMillis - nowEpochMillis},
	 * clamped to {@code [0, MAX_MILLIS]}. A clamp that actually fires warns
	 * once (until the value is in range again, which re-arms it).
	 */
	public static long displayMillis(long untilEpochMillis, long nowEpochMillis) {
		long raw = untilEpochMillis - nowEpochMillis;
		// Only an out-of-range value warns; a value back in range resets the flag.
		if (raw < 0L || raw > MAX_MILLIS) {
			if (!warned) {
				warned = true;
				Murimcraft.LOGGER.warn(
						"Internal injury remaining {} ms is outside 0..{} (2h); the HUD is showing the clamped time",
						raw, MAX_MILLIS);
			}
			// Below zero clamps to 0, beyond two hours to MAX_MILLIS.
			return Math.clamp(raw, 0L, MAX_MILLIS);
		}
		warned = false;
		return raw;
	}

	/** A short human-readable duration: {@code 1h 30m}, {@code 4m}, {@code 0m}. */
	public static String format(long millisLeft) {
		long ms = Math.max(0L, millisLeft);
		// Rounds up so any leftover time shows at least 1m; 90,001 ms shows 2m.
		long minutes = ms == 0L ? 0L : (ms + 60_000L - 1L) / 60_000L; // ceil to the minute
		long hours = minutes / 60L;
		long mins = minutes % 60L;
		// Example: 5,400,000 ms is 90 minutes, giving "1h 30m".
		if (hours > 0L) {
			return hours + "h " + mins + "m";
		}
		return mins + "m";
	}
}
