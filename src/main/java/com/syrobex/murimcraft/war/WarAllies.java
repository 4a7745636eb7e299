package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.faction.MurimAlliance;

import java.util.Map;

/**
 * Who counts as whose ally in a war.
 */
public final class WarAllies {

	private WarAllies() {
	}

	/**
	 * True when {@code a} and {@code b} are distinct sects that {@link MurimAlliance} reports as allied. Either
	 * side may be null, which is never an alliance; a sect is not its own ally either.
	 */
	public static boolean allied(String a, String b, Map<String, String> factions) {
		// The factions map is not consulted; only MurimAlliance decides.
		if (a == null || b == null || a.equals(b)) {
			return false;
		}
		return MurimAlliance.allied(a, b);
	}
}
