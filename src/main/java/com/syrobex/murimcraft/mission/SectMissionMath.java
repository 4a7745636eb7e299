package com.syrobex.murimcraft.mission;

/**
 * The arithmetic of hunt orders: kill targets, emeralds and merit by realm.
 *
 * <p>Realms outside {@link #MIN_REALM}..{@link #MAX_REALM} are clamped into that range before any
 * rate is worked out.
 */
public final class SectMissionMath {

	/** The lowest realm a master will send out to hunt. */
	public static final int MIN_REALM = 1;

	/** The highest realm whose rates an order uses. */
	public static final int MAX_REALM = 8;

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private SectMissionMath() {}

	/** Whether a player of this realm is worth sending out. */
	public static boolean strongEnough(int realm) {
		// Realm 0 and below are turned away, even though clamp would rate them as realm 1.
		return realm >= MIN_REALM;
	}

	/** Kills the order asks for: 6 at realm 1, 20 at realm 8. */
	public static int target(int realm) {
		// Realm 3 gives 4 + 2 * 3 = 10 kills; realm 12 is clamped to 8 and gives 20.
		return 4 + 2 * clamp(realm);
	}

	/** Emeralds paid at the reporting: 2 at realm 1, 9 at realm 8. */
	public static int emeralds(int realm) {
		return 1 + clamp(realm);
	}

	/** Cult merit at the reporting: 10 at realm 1, 80 at realm 8. */
	public static int merit(int realm) {
		return 10 * clamp(realm);
	}

	private static int clamp(int realm) {
		// Every rate goes through this clamp, so realm 0 pays as realm 1 and realm 12 pays as
		// realm 8.
		return Math.clamp(realm, MIN_REALM, MAX_REALM);
	}
}
