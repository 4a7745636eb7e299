package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.village.network.CultQuays;

/**
 * Where a city's walls run: a square grid of cells marking wall, gates,
 * avenues and core around the city's centre.
 */
public final class CityExtent {

	/** Bounds on a city's wall diameter, in blocks. */
	public static final int MIN_DIAMETER = 1000;
	public static final int MAX_DIAMETER = 1200;
	/** One cell: 1200 wide divides into 150. */
	public static final int CELL = 8;

	/** What a cell is: */
	public static final byte OUT = 0;
	public static final byte WALL = 1;
	public static final byte GATE = 2;
	public static final byte AVENUE = 3;
	public static final byte CORE = 4;

	/** Gap kept between a city's edge and the midpoint to a neighbouring city. */
	public static final int CLEAR = 64;

	/** Least width of ground between the core and the wall. */
	public static final int MIN_BELT = 128;

	/** Least distance kept between a city's edge and a cult quay's middle. */
	public static final int QUAY_CLEAR = 112;

	private CityExtent() {}

	/**
	 * The wall grid of one city; {@code placed} is false when it has none.
	 */
	public record Ring(int centreX, int centreZ, int diameter, int coreRadius,
			int side, byte[] cells, int originX, int originZ,
			boolean placed) {

		/** A city with no walls. */
		public static Ring absent(int centreX, int centreZ, int coreRadius) {
			return new Ring(centreX, centreZ, 0, coreRadius, 0, new byte[0],
					centreX, centreZ, false);
		}

		/**
		 * Height offset of a cell; always 0.
		 *
		 * @param i the cell column
		 * @param j the cell row
		 */
		public int height(int i, int j) {
			return 0;
		}

		/**
		 * The kind of a cell, or OUT outside the grid or when no ring is placed.
		 *
		 * @param i the cell column
		 * @param j the cell row
		 */
		public byte at(int i, int j) {
			if (!placed || cells == null) return OUT;
			if (i < 0 || j < 0 || i >= side || j >= side) return OUT;
			return cells[j * side + i];
		}
	}

	/**
	 * The wall diameter for a city, seeded from the seed and the centre,
	 * then shrunk to keep clear of neighbouring cities and cult quays.
	 * Always a multiple of {@link #CELL}, and never negative.
	 */
	public static int diameter(long seed, int cx, int cz) {
		long h = CityPlanner.mix(seed ^ 0xC174E11L, cx, cz);
		int steps = (MAX_DIAMETER - MIN_DIAMETER) / CELL;
		// Seeded width between the bounds, in steps of one cell.
int seeded = MIN_DIAMETER + CELL * (int) Math.floorMod(h, (long) steps + 1);
		int half = seeded / 2;
		for (int[] other : CitySites.allPositions(seed)) {
			if (other[0] == cx && other[1] == cz) continue;
			int apart = Math.max(Math.abs(other[0] - cx), Math.abs(other[1] - cz));
			// Halfway to a neighbour less CLEAR; e.g. neighbours 900 apart cap half at 386.
			half = Math.min(half, apart / 2 - CLEAR);
		}
		// Keep clear of every cult quay.
for (CultQuays.Kind kind : CultQuays.Kind.values()) {
	int qx = CultQuays.middleX(seed, kind);
	int qz = CultQuays.middleZ(seed, kind);
	int apart = Math.max(Math.abs(qx - cx), Math.abs(qz - cz));
	half = Math.min(half, apart - QUAY_CLEAR);
}

// Rounds down to a cell multiple; a city crowded out gets 0 and so no ring.
return Math.max(0, half * 2 / CELL * CELL);
	}

	/**
	 * Traces the walls, gates, avenues and core of a city centred at
	 * {@code cx, cz}.
	 */
	public static Ring of(long seed, int cx, int cz, int coreRadius) {
		// Ground already claimed by a fixed layout gets no walls.
if (CityFixed.claims(seed, cx, cz)) return Ring.absent(cx, cz, coreRadius);

		int diameter = diameter(seed, cx, cz);
		// Needs room for the core plus a belt of MIN_BELT on each side, else no walls.
		if (diameter < 2 * (coreRadius + MIN_BELT)) return Ring.absent(cx, cz, coreRadius);

		int side = diameter / CELL;
		int originX = cx - diameter / 2;
		int originZ = cz - diameter / 2;
		byte[] cells = new byte[side * side];

		int mid = side / 2;
		// Outermost wall ring sits one cell in from the grid edge.
		int half = side / 2 - 1;

		// A wall two cells thick around the square.
		for (int j = 0; j < side; j++) {
			for (int i = 0; i < side; i++) {
				int cheb = Math.max(Math.abs(i - mid), Math.abs(j - mid));
				if (cheb == half || cheb == half - 1) cells[j * side + i] = WALL;
			}
		}

		// A gate three cells wide through the middle of each side.
		for (int t = -1; t <= 1; t++) {
			// Gates go two cells deep to pierce both wall rings; run after the wall so they
			// overwrite it.
			open(cells, side, mid + t, mid - half);
			open(cells, side, mid + t, mid - half + 1);
			open(cells, side, mid + t, mid + half);
			open(cells, side, mid + t, mid + half - 1);

			open(cells, side, mid - half, mid + t);
			open(cells, side, mid - half + 1, mid + t);
			open(cells, side, mid + half, mid + t);
			open(cells, side, mid + half - 1, mid + t);
		}

		// Two avenues crossing at the centre, running inside the wall.
		int lo = mid - half + 2;
		int hi = mid + half - 2;
		// Avenues stop two cells inside the outer ring, and paint() leaves wall and gate cells
		// alone.
		for (int i = lo; i <= hi; i++) {
			paint(cells, side, i, mid);
			paint(cells, side, mid, i);
		}

		// Free cells whose centre lies within coreRadius of the centre become core.
		for (int j = 0; j < side; j++) {
			for (int i = 0; i < side; i++) {
				// Only cells still OUT may become core, so walls, gates and avenues take
				// precedence.
				if (cells[j * side + i] != OUT) continue;
				int wx = originX + i * CELL + CELL / 2;
				int wz = originZ + j * CELL + CELL / 2;
				if (Math.abs(wx - cx) <= coreRadius && Math.abs(wz - cz) <= coreRadius)
					cells[j * side + i] = CORE;
			}
		}

		return new Ring(cx, cz, diameter, coreRadius, side, cells, originX, originZ, true);
	}

	private static void open(byte[] cells, int side, int i, int j) {
		if (i < 0 || j < 0 || i >= side || j >= side) return;
		cells[j * side + i] = GATE;
	}

	private static void paint(byte[] cells, int side, int i, int j) {
		if (i < 0 || j < 0 || i >= side || j >= side) return;
		byte was = cells[j * side + i];
		if (was != WALL && was != GATE) cells[j * side + i] = AVENUE;
	}
}
