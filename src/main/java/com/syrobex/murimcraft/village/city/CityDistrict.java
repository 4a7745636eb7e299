package com.syrobex.murimcraft.village.city;

/**
 * The districts of a city, each with its key and whether every city
 * must have one.
 */
public enum CityDistrict {

	/**
	 * Mandatory districts are listed first; the constructor flag, not position, is what marks
	 * them.
	 */
	CORE("core", true),
	MARKET("market", true),
	MIDDLE("middle", true),
	NOBLE("noble", true),
	SLUM("slum", true),
	GARRISON("garrison", true),

	CRAFT("craft", false),
	TEMPLE("temple", false),
	ENTERTAINMENT("entertainment", false),
	CARAVANSERAI("caravanserai", false),
	CANAL("canal", false),
	ACADEMY("academy", false),
	;

	private final String key;
	private final boolean mandatory;

	CityDistrict(String key, boolean mandatory) {
		this.key = key;
		this.mandatory = mandatory;
	}

	public String key() { return key; }

	/** Whether every city must have this district. */
	public boolean mandatory() { return mandatory; }

	/**
	 * Returns null for an unknown key rather than throwing; callers must check.
	 */
	public static CityDistrict byKey(String key) {
		for (CityDistrict d : values()) if (d.key.equals(key)) return d;
		return null;
	}

	/**
	 * Layout rules for a district.
	 *
	 * @param rowMin inner row pitch, in blocks
	 * @param rowMax outer row pitch, in blocks
	 * @param gap side-to-side spacing within a row
	 * @param laneW street width
	 * @param walls whether each lot is walled off
	 * @param compound lots grouped into compounds with a shared gate
	 */
	public record Rules(int rowMin, int rowMax, int gap, int laneW, boolean walls, boolean compound) {}
}
