package com.syrobex.murimcraft.forge;

/**
 * The profile of an impact crater, as integers with no Minecraft types.
 */
public final class CraterShape {
	public static final int MIN_RADIUS = 8;
	public static final int MAX_RADIUS = 12;

	/** Ejecta fan this far past the lip. */
	public static final int EJECTA = 6;

	/** Blocks are cleared this far above the ground line. */
	public static final int CLEAR = 18;

	private CraterShape() {
	}

	/** The bowl lies this far under the ground line at {@code radius}. */
	public static int depth(int radius) {
		// Example: radius 8 gives round(3.6) = 4, radius 12 gives round(5.4) = 5; the floor of 3
		// applies only to radii under 6.
		return Math.max(3, Math.round(radius * 0.45f));
	}

	/**
	 * How far the bowl's floor lies below the ground line {@code d} blocks
	 * from the centre: full depth at the centre, falling off quadratically to
	 * zero at the radius.
	 */
	public static int floorDrop(double d, int radius) {
		if (d >= radius) {
			return 0;
		}
		double t = d / radius;
		// Example: radius 10, d = 5 gives t = 0.5, so round(5 × 0.75) = 4 blocks below ground.
		return (int) Math.round(depth(radius) * (1.0 - t * t));
	}

	/** Height of the raised rim: a sine hump from 1.5 inside the radius to
	 *  3 outside it, peaking at about 2 blocks. */
	public static int rimRise(double d, int radius) {
		// from is 0 at 1.5 blocks inside the radius and 4.5 at 3 blocks outside; the peak is
		// round(2.2) = 2 at 0.75 blocks outside the lip.
		double from = d - (radius - 1.5);
		if (from < 0 || from > 4.5) {
			return 0;
		}
		return (int) Math.round(2.2 * Math.sin(from / 4.5 * Math.PI));
	}
}
