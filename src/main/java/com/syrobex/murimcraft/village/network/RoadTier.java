package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.world.geo.WorldScale;

public enum RoadTier {
	TRAIL(0), ROAD(1), STONE(2), GRAND(3);

	// Distances from the cult's centre within which each tier is built, scaled by WorldScale.
	public static final double GRAND_WITHIN = WorldScale.of(1000);
	public static final double STONE_WITHIN = WorldScale.of(2000);
	public static final double ROAD_WITHIN = WorldScale.of(2400);

	/** Half-width. */
	public final int radius;

	RoadTier(int radius) {
		this.radius = radius;
	}

	/**
	 * A radius of 2 gives a width of 5: the centre block plus two on each side.
	 */
	public int width() {
		return 2 * radius + 1;
	}

	/** The grade limit of this tier. */
	public double grade() {
		return switch (this) {
			case TRAIL -> 2.0;
			case ROAD -> 1.0;
			case STONE -> 0.5;
			case GRAND -> 1.0 / 3.0;
		};
	}

	/** The largest single vertical step; trails may climb two. */
	public int maxStep() {
		return this == TRAIL ? 2 : 1;
	}

	/**
	 * Tier by the distance of the road's midpoint from the cult's centre: the closer,
	 * the grander. {@code villageToVillage} links are always trails.
	 */
	public static RoadTier pick(double midpointDistance, boolean villageToVillage) {
		// Village links are trails whatever their distance.
		if (villageToVillage) return TRAIL;
		// Comparisons are strict, so a midpoint exactly at GRAND_WITHIN becomes STONE.
		if (midpointDistance < GRAND_WITHIN) return GRAND;
		if (midpointDistance < STONE_WITHIN) return STONE;
		if (midpointDistance < ROAD_WITHIN) return ROAD;
		return TRAIL;
	}

	public static RoadTier of(long seed, int ax, int az, int bx, int bz, boolean villageToVillage) {
		return pick(CultTerritory.distance(seed, (ax + bx) / 2.0, (az + bz) / 2.0), villageToVillage);
	}

	public static RoadTier fromOrdinal(int ordinal) {
		RoadTier[] all = values();
		// An ordinal out of range, such as from older saved data, reads as TRAIL instead of
		// throwing.
		return ordinal >= 0 && ordinal < all.length ? all[ordinal] : TRAIL;
	}
}
