package com.syrobex.murimcraft.war;

import java.util.Locale;

/**
 * The five unit types and their base stats (步/弓/骑/攻城/死士). Elites beat any line but cost far more to raise
 * and to feed, infantry beats archers, archers hold off infantry but fold against cavalry, cavalry runs archers
 * down, and siege units are weak against everyone in the field.
 *
 * <p>{@code realm} is the cultivation realm the unit fights at.</p>
 */
public enum UnitType {

	/**
	 * Argument order is attack, exposure, realm, upkeep, food, march, icon.
	 */
	INFANTRY(1.0, 1.3, 1, 0.6, 0.25, 2, "sword"),
	ARCHERS(0.9, 0.8, 1, 0.8, 0.25, 2, "bow"),
	CAVALRY(1.3, 1.0, 1, 1.5, 0.5, 3, "horse"),
	SIEGE(0.6, 0.9, 0, 2.0, 0.4, 1, "tower"),
	ELITES(4.0, 0.35, 4, 4.0, 0.3, 2, "sword");

	public final double attack;
	public final double exposure;
	public final int realm;
	/** Upkeep cost; elites are the expensive part of a roster. */
	public final double upkeep;
	/** Food consumption. */
	public final double food;
	/** March speed. */
	public final int march;
	/** Icon name for the table UI. */
	public final String icon;

	public static final int COUNT = values().length;

	UnitType(double attack, double exposure, int realm, double upkeep, double food, int march, String icon) {
		this.attack = attack;
		this.exposure = exposure;
		this.realm = realm;
		this.upkeep = upkeep;
		this.food = food;
		this.march = march;
		this.icon = icon;
	}

	/** Attacker-versus-defender multipliers, indexed by ordinal. */
	private static final double[][] MATCHUP = {
			/* vs:     步   弓   骑   攻   死士 */
			/* 步  */ { 1.0, 1.2, 1.3, 1.4, 0.6 },
			/* 弓  */ { 1.3, 1.0, 0.6, 1.2, 0.8 },
			/* 骑  */ { 0.7, 1.6, 1.0, 1.8, 0.6 },
			/* 攻  */ { 0.5, 0.5, 0.4, 1.0, 0.3 },
			/* 死士*/ { 1.6, 1.6, 1.6, 2.0, 1.0 }
	};

	/** Multiplier applied to attacker strength for the (attacker, defender) pair. */
	public static double matchup(UnitType attacker, UnitType defender) {
		return MATCHUP[attacker.ordinal()][defender.ordinal()];
	}

	/** Per-realm quality scalar: +12% for each realm above zero. */
	public static double quality(int realm) {
		// Negative realms count as zero; for example realm 4 gives 1.48.
		return 1.0 + 0.12 * Math.max(0, realm);
	}

	/** Recruitment cost: ten times the upkeep. */
	public double recruitCost() {
		return upkeep * 10.0;
	}

	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns null, not an exception, for an unknown id; matching is against the lower-case name,
	 * e.g. "siege".
	 */
	public static UnitType byId(String id) {
		for (UnitType t : values()) {
			if (t.id().equals(id)) {
				return t;
			}
		}
		return null;
	}
}
