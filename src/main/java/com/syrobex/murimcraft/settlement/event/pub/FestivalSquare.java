package com.syrobex.murimcraft.settlement.event.pub;

import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.life.StreetRoutes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * What a single {@link CityPlanner.Layout} says about where a festival can
 * stand around the bell: the square's cells and middle, a lane for the march,
 * roofs for seats, standing poses for the crowd and a spot for the ring.
 */
public record FestivalSquare(int bellX, int bellZ, int midX, int midZ, int plaza,
		FestivalSquare.@Nullable Lane lane, List<int[]> roofs, List<Pose> poses,
		int @Nullable [] ring) {

	/** Shortest run a lane may have. */
	public static final int MIN_LANE = 13;
	/** Longest run a lane is measured to. */
	public static final int MAX_LANE = 25;
	/** Radius of the disc a ring needs. */
	static final int RING_ROOM = 6;
	/** How far from the bell a ring is searched. */
	static final int RING_SEARCH = 30;
	/** Free paved cells a ring needs inside its disc. */
	static final int RING_OPEN = 60;
	/** Plan pieces that belong to the square itself. */
	static final Set<String> SQUARE_FURNITURE = Set.of("bell", "stall", "booth", "well");

	/** One marching street: starting cell, unit direction along it, target distances. */
	public record Lane(int x, int z, int dx, int dz, int[] targets) { }

	/** One standing spot: feet, the point it faces, and how good the view is. */
	public record Pose(int x, int z, int lookX, int lookZ, int score) { }

	/** The square of a plan, or {@code null} when it has no bell. */
	public static @Nullable FestivalSquare of(CityPlanner.Layout l) {
		CityLayout.Spec bell = null;
		for (CityLayout.Spec s : l.specs()) {
			if (s.name().equals("bell")) {
				bell = s;
				break;
			}
		}
		if (bell == null) {
			return null;
		}
		// Integer halves: a 3-wide bell centres on its middle column, an even width on the cell
		// right of middle.
		int bx = bell.x() + bell.w() / 2;
		int bz = bell.z() + bell.d() / 2;
		Set<Long> built = new HashSet<>();
		Set<Long> furniture = new HashSet<>();
		for (CityLayout.Spec s : l.specs()) {
			// Every spec, furniture included, marks its cells as built; furniture is also kept
			// apart so poses can see past it.
			for (int x = s.x(); x < s.x() + s.w(); x++) {
				for (int z = s.z(); z < s.z() + s.d(); z++) {
					built.add(key(x, z));
					if (SQUARE_FURNITURE.contains(s.name())) {
						furniture.add(key(x, z));
					}
				}
			}
		}
		// The square is the cells of class 6 connected to the bell's footprint
		// and its border, no farther than 40 cells from the bell on either axis.
		Set<Long> plaza = new HashSet<>();
		ArrayDeque<int[]> open = new ArrayDeque<>();
		// Seeds cover the footprint plus a one-cell border, so square cells touching the bell are
		// reached even when the footprint itself is not class 6.
		for (int x = bell.x() - 1; x <= bell.x() + bell.w(); x++) {
			for (int z = bell.z() - 1; z <= bell.z() + bell.d(); z++) {
				open.add(new int[] { x, z });
			}
		}
		while (!open.isEmpty()) {
			int[] c = open.poll();
			if (Math.abs(c[0] - bx) > 40
				|| Math.abs(c[1] - bz) > 40
				|| l.at(c[0], c[1]) != 6) {
				continue;
			}
			// Only newly added cells push neighbours, so each cell expands once and the fill ends.
			if (plaza.add(key(c[0], c[1]))) {
				open.add(new int[] { c[0] + 1, c[1] });
				open.add(new int[] { c[0] - 1, c[1] });
				open.add(new int[] { c[0], c[1] + 1 });
				open.add(new int[] { c[0], c[1] - 1 });
			}
		}
		long sx = 0;
		long sz = 0;
		int n = 0;
		for (long k : plaza) {
			if (built.contains(k)) {
				continue; // built cells do not count toward the square's middle
			}
			// The high half of the key is x, the low 32 bits, cast back to int, are z with their
			// sign.
			sx += (int) (k >> 32);
			sz += (int) k;
			n++;
		}
		// With no unbuilt square cell the middle falls back to the bell centre, avoiding a
		// division by zero.
		int mx = n == 0 ? bx : (int) Math.round((double) sx / n);
		int mz = n == 0 ? bz : (int) Math.round((double) sz / n);
		Lane lane = lane(l, plaza, built, bx, bz, /*sides*/ true);
		return new FestivalSquare(bx, bz, mx, mz, n, lane, roofs(l, bx, bz),
			poses(l, plaza, built, furniture, bx, bz, mx, mz), ring(l, built, lane, bx, bz));
	}

	static long key(int x, int z) {
		// Masking z keeps a negative z from setting the upper bits that hold x.
		return ((long) x << 32) | (z & 0xFFFFFFFFL);
	}

	static boolean free(CityPlanner.Layout l, Set<Long> built, int x, int z) {
		return StreetRoutes.paved(l.at(x, z)) && !built.contains(key(x, z));
	}

	/**
	 * The longest open street run starting from an unbuilt square cell within
	 * 30 of the bell, measured up to {@link #MAX_LANE}; with {@code sides} both
	 * neighbouring cells along the run must be free too. Ties go to the start
	 * nearer the bell. Null when the best run is below {@link #MIN_LANE}.
	 */
	static @Nullable Lane lane(
		CityPlanner.Layout l, Set<Long> plaza, Set<Long> built, int bx, int bz, boolean sides) {
		int[][] dirs = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
		Lane best = null;
		int bestRun = 0;
		double bestNear = Double.MAX_VALUE;
		for (long k : plaza) {
			int x0 = (int) (k >> 32);
			int z0 = (int) k;
			double near = Math.hypot(x0 - bx, z0 - bz);
			// Built cells cannot start a lane, and neither can cells more than 30 from the bell.
			if (near > 30.0 || built.contains(k)) {
				continue;
			}
			for (int[] d : dirs) {
				if (open(l, built, x0 - d[0], z0 - d[1], d, sides)) {
					continue; // a lane starts where the cell behind it is blocked
				}
				int run = 0;
				// The start cell itself is counted, so run 1 means only the start is open; the cap
				// keeps runs from 25 cells on equal.
				while (run < MAX_LANE && open(l, built, x0 + d[0] * run, z0 + d[1] * run, d, sides)) {
					run++;
				}
				// Strictly longer wins; a same length start replaces the best only when strictly
				// nearer, so remaining ties depend on set iteration order.
				if (run > bestRun || (run == bestRun && near < bestNear)) {
					bestRun = run;
					bestNear = near;
					best = new Lane(x0, z0, d[0], d[1], targets(run));
				}
			}
		}
		// best is kept for shorter runs too but only returned once its run reaches MIN_LANE.
		return bestRun >= MIN_LANE ? best : null;
	}

	/**
	 * The paved, unbuilt spot within {@link #RING_SEARCH} of the bell whose disc
	 * of radius {@link #RING_ROOM} holds the most free paved cells, at least
	 * {@link #RING_OPEN}, and does not touch the lane or its sides. Ties go to
	 * the spot nearer the bell; null when no spot qualifies.
	 */
	static int @Nullable [] ring(
		CityPlanner.Layout l, Set<Long> built, @Nullable Lane lane, int bx, int bz) {
		Set<Long> laneCells = new HashSet<>();
		if (lane != null) {
			// Cells from one before the start to one past the far target, three wide, so the ring
			// keeps clear of the lane ends and its sides.
			for (int d = -1; d <= lane.targets()[2] + 1; d++) {
				for (int s = -1; s <= 1; s++) {
					laneCells.add(key(
						lane.x() + lane.dx() * d + lane.dz() * s,
						lane.z() + lane.dz() * d + lane.dx() * s));
				}
			}
		}
		Set<Long> taken = new HashSet<>(built);
		taken.addAll(laneCells);
		int[] best = null;
		// Starting one below RING_OPEN makes any winning disc hold at least RING_OPEN free cells.
		int bestOpen = RING_OPEN - 1;
		double bestNear = Double.MAX_VALUE;
		for (int x = bx - RING_SEARCH; x <= bx + RING_SEARCH; x++) {
			for (int z = bz - RING_SEARCH; z <= bz + RING_SEARCH; z++) {
				double near = Math.hypot(x - bx, z - bz);
				if (near > RING_SEARCH || taken.contains(key(x, z))
					|| !StreetRoutes.paved(l.at(x, z))) {
					continue;
				}
				int open = 0;
				boolean shoots = false;
				for (int dx = -RING_ROOM; dx <= RING_ROOM; dx++) {
					for (int dz = -RING_ROOM; dz <= RING_ROOM; dz++) {
						if (dx * dx + dz * dz <= RING_ROOM * RING_ROOM) {
							long c = key(x + dx, z + dz);
							// Any disc cell on the lane rejects the spot, however many free cells
							// the disc holds.
							shoots |= laneCells.contains(c);
							if (!taken.contains(c) && StreetRoutes.paved(l.at(x + dx, z + dz))) {
								open++;
							}
						}
					}
				}
				if (shoots) {
					continue;
				}
				if (open > bestOpen || (open == bestOpen && near < bestNear)) {
					bestOpen = open;
					bestNear = near;
					best = new int[] { x, z };
				}
			}
		}
		return best;
	}

	private static boolean open(
		CityPlanner.Layout l, Set<Long> built, int x, int z, int[] d, boolean sides) {
		return free(l, built, x, z)
			&& (!sides || (free(l, built, x + d[1], z + d[0]) && free(l, built, x - d[1], z - d[0])));
	}

	/** Half, three quarters and all of the run's usable length, capped at 24. */
	static int[] targets(int run) {
		// The start cell is dropped from the usable length: a run of 13 gives targets 6, 9 and 12;
		// a run of 25 is capped at 24.
		int far = Math.min(24, run - 1);
		return new int[] { far / 2, far * 3 / 4, far };
	}

	/**
	 * Centres of the six buildings (at least 5×5, not square furniture) nearest
	 * the bell between 8 and 30 away, each with its angle from the bell in
	 * degrees, sorted by angle. Empty when fewer than four are found.
	 */
	private static List<int[]> roofs(CityPlanner.Layout l, int bx, int bz) {
		List<int[]> out = new ArrayList<>();
		for (CityLayout.Spec s : l.specs()) {
			if (SQUARE_FURNITURE.contains(s.name()) || s.w() < 5 || s.d() < 5) {
				continue;
			}
			int cx = s.x() + s.w() / 2;
			int cz = s.z() + s.d() / 2;
			double d = Math.hypot(cx - bx, cz - bz);
			// Distance is from the building centre, not its edge.
			if (d < 8.0 || d > 30.0) {
				continue;
			}
			out.add(new int[] { cx, cz, (int) Math.round(
				Math.toDegrees(Math.atan2(cz - bz, cx - bx))) });
		}
		// Nearest six first, then reordered by angle so seats go round the bell.
		out.sort(Comparator.comparingDouble(r -> Math.hypot(r[0] - bx, r[1] - bz)));
		List<int[]> six = new ArrayList<>(out.subList(0, Math.min(6, out.size())));
		six.sort(Comparator.comparingInt(r -> r[2]));
		// Fewer than four seats gives an empty list, never a short one.
		return six.size() >= 4 ? six : List.of();
	}

	/**
	 * Standing spots on unbuilt chequered square cells between 6 and 24 from the
	 * bell, scored by how much of the square lies in view ahead, minus a penalty
	 * for each blocked cell on the line of sight; the best twelve.
	 */
	private static List<Pose> poses(
		CityPlanner.Layout l, Set<Long> plaza, Set<Long> built, Set<Long> furniture,
		int bx, int bz, int mx, int mz) {
		List<Pose> out = new ArrayList<>();
		for (long k : plaza) {
			int x = (int) (k >> 32);
			int z = (int) k;
			// Only cells with x+z even are used, so no two poses are side by side.
			if (((x ^ z) & 1) != 0 || built.contains(k)) {
				continue;
			}
			double d = Math.hypot(x - bx, z - bz);
			if (d < 6.0 || d > 24.0) {
				continue;
			}
			// Near the square's middle, face the bell; farther out, face the middle.
			int tx = Math.hypot(x - mx, z - mz) < 6.0 ? bx : mx;
			int tz = Math.hypot(x - mx, z - mz) < 6.0 ? bz : mz;
			double vx = tx - x;
			double vz = tz - z;
			double vl = Math.hypot(vx, vz);
			// A spot on top of its target has no direction to face and is dropped.
			if (vl < 1.0) {
				continue;
			}
			vx /= vl;
			vz /= vl;
			int score = 0;
			// Count square cells in the cone ahead, up to 32 cells deep.
			for (int r = 2; r <= 32; r++) {
				for (int s = -r; s <= r; s++) {
					if (Math.abs(s) > r * 0.577) { // 30° each way
						continue;
					}
					int cx = (int) Math.round(x + vx * r - vz * s);
					int cz = (int) Math.round(z + vz * r + vx * s);
					if (plaza.contains(key(cx, cz))) {
						score++;
					}
				}
			}
			// Penalise cells on the straight line of sight that are neither
			// square, furniture nor paved.
			for (int r = 1; r <= Math.min(8, (int) vl - 1); r++) {
				int cx = (int) Math.round(x + vx * r);
				int cz = (int) Math.round(z + vz * r);
				long c = key(cx, cz);
				if (!plaza.contains(c) && !furniture.contains(c) && !StreetRoutes.paved(l.at(cx, cz))) {
					// One blocked cell outweighs 40 square cells in view.
					score -= 40;
				}
			}
			out.add(new Pose(x, z, tx, tz, score));
		}
		out.sort(Comparator.comparingInt(Pose::score).reversed()
			.thenComparingInt(Pose::x).thenComparingInt(Pose::z));
		// The result is an unmodifiable copy of at most twelve poses.
		return List.copyOf(out.subList(0, Math.min(12, out.size())));
	}
}
