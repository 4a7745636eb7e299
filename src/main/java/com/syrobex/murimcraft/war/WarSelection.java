package com.syrobex.murimcraft.war;

/**
 * The war screen's pick — what an order applies to. Own picks act on an army you
 * command, by faction plus unit; look picks act on ONE token you can see, by its key.
 *
 * <p>{@link #unit} is "commander", "army", or empty meaning the whole faction. It is
 * read off the token, never typed.
 */
public record WarSelection(String sect, String unit, int key, boolean own) {

	public static final String ARMY = "army";
	public static final String COMMANDER = "commander";

	public static final WarSelection NONE = new WarSelection("", "", -1, false);

	/**
	 * Null sect or unit becomes empty, so active, matches and orderFilter can call methods on them
	 * without a null check.
	 */
	public WarSelection {
		sect = sect == null ? "" : sect;
		unit = unit == null ? "" : unit;
	}

	/** An own army, by the token's faction and unit. */
	public static WarSelection own(WarToken token, int number) {
		return new WarSelection(token.sect(), unitOf(token), number, true);
	}

	/** Every own token of a faction at once. */
	public static WarSelection allOwn(String sect) {
		return new WarSelection(sect, "", -1, true);
	}

	/** A token you are looking at, by its key. */
	public static WarSelection look(WarToken token, int number) {
		return new WarSelection(token.sect(), unitOf(token), number, false);
	}

	public static String unitOf(WarToken token) {
		return token == null ? "" : token.commander() ? COMMANDER : ARMY;
	}

	public boolean active() {
		// An own pick for every token of a faction has key -1, so the sect alone is enough to make
		// it active.
		return !sect.isEmpty() || key >= 0;
	}

	/** The unit string the wire carries for an own pick — empty is "the whole faction". */
	public String orderFilter() {
		// A look pick always sends an empty filter, whatever unit it read off its token.
		return own ? unit : "";
	}

	/** The header's word for the subject. */
	public String who() {
		return orderFilter().isEmpty() ? "all" : orderFilter();
	}

	/** Whether a token still IS this pick: an own pick re-reads its faction and unit, a look pick the key. */
	public boolean matches(WarToken token, int networkKey) {
		if (token == null || !active()) {
			return false;
		}
		if (own) {
			// An empty unit matches both commander and army tokens of the sect.
			return token.sect().equals(sect) && (unit.isEmpty() || unit.equals(unitOf(token)));
		}
		// NONE and allOwn carry key -1, so a look pick with that key never matches.
		return key >= 0 && key == networkKey;
	}

	/** The next pick, or {@link #NONE} when it is the one already held — so picking twice clears. */
	public WarSelection toggle(WarSelection looked) {
		// Uses record equality, so the second pick must match in sect, unit, key and own for it to
		// clear.
		return looked.equals(this) ? NONE : looked;
	}
}
