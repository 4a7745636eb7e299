package com.syrobex.murimcraft.village.city;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where somebody has already built, so that the planner does not.
 */
public final class CityFixed {

	/**
	 * Copy-on-write lets claims() and covers() iterate while another thread registers a layout.
	 */
	private static final List<Layout> LAYOUTS = new CopyOnWriteArrayList<>();
	private static volatile int epoch;

	private CityFixed() {}

	/**
	 * Registers a layout; {@code null} is ignored.
	 */
	public static void use(Layout layout) {
		if (layout == null) return;
		LAYOUTS.add(layout);
		// The increment is not atomic; concurrent registrations could advance epoch by less than
		// their count.
		epoch++;
	}

	/** @return a counter that moves forward whenever the registrations change. */
	public static int epoch() {
		return epoch;
	}

	/**
	 * Whether any registered layout claims a city centred here.
	 */
	public static boolean claims(long seed, int centreX, int centreZ) {
		for (Layout layout : LAYOUTS)
			if (layout.claims(seed, centreX, centreZ)) return true;
		return false;
	}

	/** Whether any registered layout covers this column. */
	public static boolean covers(long seed, int x, int z) {
		for (Layout layout : LAYOUTS)
			if (layout.covers(seed, x, z)) return true;
		return false;
	}

	/**
	 * A layout that claims and covers the rectangle between two corners,
	 * for any seed.
	 */
	public static Layout box(int x0, int z0, int x1, int z1) {
		// Corners may be given in any order; bounds are inclusive on both ends.
		final int xa = Math.min(x0, x1), xb = Math.max(x0, x1);
		final int za = Math.min(z0, z1), zb = Math.max(z0, z1);
		return new Layout() {
			@Override
			public boolean claims(long seed, int centreX, int centreZ) {
				// The seed is ignored, so a box applies in every world.
				return centreX >= xa && centreX <= xb
						&& centreZ >= za && centreZ <= zb;
			}

			@Override
			public boolean covers(long seed, int x, int z) {
				return x >= xa && x <= xb && z >= za && z <= zb;
			}
		};
	}

	/**
	 * Drops every registered layout.
	 */
	public static void forget() {
		LAYOUTS.clear();
		epoch++;
	}

	public interface Layout {
		/** Whether this layout claims a city centred here. */
		boolean claims(long seed, int centreX, int centreZ);

		/** Whether this layout covers this column. */
		boolean covers(long seed, int x, int z);
	}
}
