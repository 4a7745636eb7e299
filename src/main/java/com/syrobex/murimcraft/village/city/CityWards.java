/*
 * Divides one city's 489 × 489 cell raster, centred on cell 208, into streets, wards and
 * districts, and lays out each ward's lanes, rim, gates, square or pocket. Street ids are indices
 * into streets, so baseStreet and baseStreets must record the avenues, ring and wall street as ids
 * 0-5 before grid() or paint() append more. wards() then flood-fills the remaining open ground
 * (kind 9) into wards and notes which base streets and kind-2 cells each ward touches. districts()
 * types the wards through a fixed sequence of scored claims and groups adjacent wards of one type.
 * frames() cuts each ward and records its buildable rectangles in W.parts, while the raster, the
 * per-cell id arrays and the streets list are shared and updated by every step.
 */
package com.syrobex.murimcraft.village.city;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

final class CityWards {
	/**
	 * GRID_W is the width of a grid street, and WARD_MIN (18) and WARD_MAX (34) bound the gap
	 * placeLines leaves between street lines. POCKET_MIN..POCKET_MAX is the side of a corner
	 * pocket, cut in one eligible ward out of POCKET_ONE_IN.
	 */
	static final int GRID_W = 5, WARD_MIN = GRID_W * 3 + 3, WARD_MAX = GRID_W * 6 + 4, RING = 4,
			WALL_ST = 5, POCKET_MIN = 6, POCKET_MAX = 9, POCKET_ONE_IN = 4;

	final CityPlanner.Raster r;
	final long city; final CityStylePack pack; final Map<String, CityLayout.Module> modules;
	final int floor; final boolean walled;

	/**
	 * Working record of one ward. Its bounding box starts inverted (MAX/MIN) so the first min/max
	 * in wards() sets it, cells counts the owned cells, and cx/cz is the centroid relative to
	 * centre cell 208.
	 */
	static final class W {
		final int id;
		int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE, cells;
		double cx, cz;
		boolean wall, ring, tower;
		/**
		 * Bit i is set when the ward touches base avenue i (0-3), and avenue(side) reads that bit.
		 */
		int avenues;
		/**
		 * type and district are set by districts(). walled and square are set by frame(), where
		 * walled means the ward got a rim.
		 */
		CityDistrict type; int district = -1; boolean walled, square;
		/** Built parts: framed wards are a set of rectangles, not all bounding-box cells,
		 *  so buildings never overlap a lane. */
		final List<int[]> parts = new ArrayList<>(); // [x0,z0,x1,z1]
		W(int id) { this.id = id; }
		int w() { return x1 - x0 + 1; } int d() { return z1 - z0 + 1; }
		boolean avenue(int side) { return (avenues >> side & 1) != 0; }
	}

	/**
	 * A ward score for claim(), where an infinite or NaN result rules the ward out.
	 */
	interface Score { double of(W w); }

	/**
	 * Each per-cell array has 489 × 489 entries indexed through idx(), and 0 means no street,
	 * district or ward.
	 */
	final short[] streetIds = new short[239121]; // 1-based street id, 0 none
	final short[] lotIds = new short[239121];
	final byte[] districtIds = new byte[239121]; // ordinal+1
	final List<CityPlanner.Street> streets = new ArrayList<>();
	final List<W> wards = new ArrayList<>();
	final List<CityPlanner.District> districts = new ArrayList<>();
	final short[] wardIds = new short[239121]; // 1-based ward id

	/**
	 * marketMain is the ward frame() last gave a square. barracks, muster and early are read by
	 * districts(), and a muster below zero makes it derive a side from the city hash.
	 */
	W marketMain; CityLayout.Spec barracks; int muster = -1;
	final List<CityLayout.Spec> early = new ArrayList<>();
	/**
	 * Bounding boxes of the six base streets, filled by baseStreet. A box no cell reached stays
	 * inverted, and baseStreets turns it into an empty street.
	 */
	private final int[][] base = new int[6][]; // minX,minZ,maxX,maxZ
	final int radius;

	CityWards(CityPlanner.Raster r, long city, CityStylePack pack, Map<String, CityLayout.Module> m, int floor, int radius) {
		this.r = r; this.radius = radius; this.city = city; this.pack = pack; this.modules = m; this.floor = floor;
		// Decided from the salted city hash (salt 100) against the pack's walled chance.
		walled = unit(100) < pack.walledChance();
		for (int i = 0; i < base.length; i++) base[i] = new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
	}
	/**
	 * Takes the top 53 bits of the salted hash and scales them by 2^-53, giving a double in [0,
	 * 1).
	 */
	double unit(int s) { return (CityOutline.hash(city, s) >>> 11) * 0x1.0p-53; }
	/**
	 * Reduces the salted hash with floorMod, giving 0..b-1 even for negative hashes, so b must be
	 * positive.
	 */
	int roll(int s, int b) { return (int) Math.floorMod(CityOutline.hash(city, s), (long) b); }

	/**
	 * Raster coordinates run from -36 to 452 on each axis, so centre cell 208 sits in the middle.
	 * ward() and district() check inside() before indexing.
	 */
	static int idx(int rx, int rz) { return (rz + 36) * 489 + rx + 36; }
	static boolean inside(int rx, int rz) { int ix = rx + 36, iz = rz + 36; return ix >= 0 && iz >= 0 && ix < 489 && iz < 489; }
	int ward(int rx, int rz) { return inside(rx, rz) ? wardIds[idx(rx, rz)] : 0; }
	int district(int rx, int rz) { return inside(rx, rz) ? districtIds[idx(rx, rz)] : 0; }

	/**
	 * Kinds counted as street by finishedStreetIds: ring and grid streets (4), avenues (13), lanes
	 * (5), alleys (12), squares (6) and gates (20).
	 */
	static boolean street(byte k) { return k == 4 || k == 13 || k == 5 || k == 12 || k == 6 || k == 20; }

	/** Records a pre-planned street cell: kind 13 belongs to one of the four avenues (0-3),
	 *  kind 4 to the ring (4) inside the inner outline, otherwise to the wall street (5). */
	void baseStreet(int rx, int rz, byte k, CityOutline.Outline o) {
		if (k != 4 && k != 13) return;
		// px and pz are offsets from centre cell 208.
		int px = rx - 208, pz = rz - 208, id;
		// Avenue cells within 4 of the centre column are split by the sign of pz into ids 0 and 3.
		// All other avenue cells are split by the sign of px into 1 and 2.
		if (k == 13) id = Math.abs(px) <= 4 ? (pz > 0 ? 0 : 3) : (px < 0 ? 1 : 2);
		else {
			int ax = Math.abs(px), az = Math.abs(pz);
			// On an octagonal inner outline the distance is the larger of the Chebyshev distance
			// and (|px|+|pz|)·0.7071. For px = pz = 30 that gives about 42.4, against 30 on a
			// square outline.
			double mi = o.innerOctagon() ? Math.max(Math.max(ax, az), (ax + az) * 0.7071) : Math.max(ax, az);
			id = mi <= o.innerHalf() + 5 ? 4 : 5;
		}
		// Stored as id+1 so that 0 stays free to mean no street.
		streetIds[idx(rx, rz)] = (short) (id + 1);
		int[] b = base[id];
		b[0] = Math.min(b[0], rx); b[1] = Math.min(b[1], rz); b[2] = Math.max(b[2], rx); b[3] = Math.max(b[3], rz);
	}

	/** Adds the four avenues, the ring and the wall street as streets 0-5. */
	void baseStreets() {
		// Six base streets in id order 0-5. Their list index must equal their id because streetIds
		// stores index+1.
		String[] kinds = { "avenue", "avenue", "avenue", "avenue", "ring", "wall" };
		for (int i = 0; i < base.length; i++) {
			int[] b = base[i];
			// A street with no recorded cell is still added, with zero size, so that later ids
			// stay aligned with list positions.
			streets.add(b[2] < b[0] ? new CityPlanner.Street(i, kinds[i], 0, 0, 0, 0)
					: new CityPlanner.Street(i, kinds[i], b[0], b[1], b[2] - b[0] + 1, b[3] - b[1] + 1));
		}
	}

	/**
	 * Repaints only those cells in the rectangle whose current kind CityPlanner.in accepts against
	 * over, and gives them the next street id. The street is built from the bounding box of the
	 * painted cells. When no cell qualifies it returns -1 and adds nothing, which frame() uses to
	 * test success.
	 */
	int paint(int x0, int z0, int x1, int z1, byte kind, String pre, byte... over) {
		int id = streets.size(); int ax = Integer.MAX_VALUE, az = Integer.MAX_VALUE, bx = Integer.MIN_VALUE, bz = Integer.MIN_VALUE;
		for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) if (inside(x, z) && CityPlanner.in(r.get(x, z), over)) {
			r.set(x, z, kind); streetIds[idx(x, z)] = (short) (id + 1);
			ax = Math.min(ax, x); az = Math.min(az, z); bx = Math.max(bx, x); bz = Math.max(bz, z);
		}
		if (bx < ax) return -1;
		streets.add(new CityPlanner.Street(id, pre, ax, az, bx - ax + 1, bz - az + 1)); return id;
	}

	/** Lays street lines through each of the four quarters around the centre. */
	void grid(CityOutline.Outline o) {
		final int c = 208;
		int lo = -36, hi = 452;
		for (int q = 0; q < 4; q++) {
			int[] s = CityPlanner.QUARTERS[q];
			// Each quarter runs from just past the 9-cell avenue band at c±4 out to the raster
			// edge, e.g. x 213..452 for a positive-x quarter.
			int x0 = s[0] > 0 ? c + 4 + 1 : lo, x1 = s[0] > 0 ? hi : c - 4 - 1;
			int z0 = s[1] > 0 ? c + 4 + 1 : lo, z1 = s[1] > 0 ? hi : c - 4 - 1;
			// Salts differ per quarter and per direction, so each draws its own spacing.
			placeLines(x0, x1, z0, z1, true, 1200 + q * 13);  // running N-S, walking E
			placeLines(z0, z1, x0, x1, false, 1600 + q * 13); // running E-W, walking S
		}
	}

	/** Walks from a0 towards a1, leaving a ward-sized gap before each street line. */
	private void placeLines(int a0, int a1, int b0, int b1, boolean vertical, int salt) {
		int cursor = a0;
		while (true) {
			int remain = a1 - cursor + 1;
			// A remainder of WARD_MAX cells or fewer fits as one ward, so no further line is
			// placed.
			if (remain <= WARD_MAX) return;
			// The gap must leave room for the street plus a minimum ward beyond it. With 60 cells
			// left, maxGap = min(34, 60-5-18) = 34. With 40 left it is 17, below WARD_MIN, so a
			// remainder of 35-40 cells stays one ward.
			int maxGap = Math.min(WARD_MAX, remain - GRID_W - WARD_MIN);
			if (maxGap < WARD_MIN) break;
			int span = maxGap - WARD_MIN;
			// One time in three the gap is uniform over WARD_MIN..maxGap. Otherwise it averages
			// two uniform draws, which favours middling gaps.
			int gap = roll(salt * 7 + cursor, 3) == 0 ? WARD_MIN + roll(salt * 5 + cursor, span + 1)
					: WARD_MIN + (roll(salt + cursor, span + 1) + roll(salt * 3 + cursor, span + 1)) / 2;
			int at = cursor + gap;
			paintRun(at, b0, b1, vertical, salt + at);
			// The next gap starts past the street's GRID_W cells.
			cursor = at + GRID_W;
		}
	}

	/** One street line, jogging sideways by up to two cells; it is split into separate
	 *  streets wherever it jogs or is blocked, and E-W lines sometimes skip a piece. */
	private void paintRun(int at, int from, int to, boolean vertical, int salt) {
		// jog is the current sideways offset (-2..2). segId is the id reserved for the segment
		// being painted, or -1 when none is open.
		int jog = 0, segId = -1;
		int bx0 = Integer.MAX_VALUE, bz0 = Integer.MAX_VALUE, bx1 = Integer.MIN_VALUE, bz1 = Integer.MIN_VALUE;
		// Offset changes are considered only every 24-40 cells along the line.
		int every = 24 + roll(salt * 11, 17);
		boolean skip = false, row = false;
		int pieces = 0;
		for (int t = from; t <= to; t++) {
			int next = jog;
			// At each multiple of every, the offset moves by -1, 0 or +1 and is clamped to ±2.
			if (t > from && (t - from) % every == 0) next = Math.max(-2, Math.min(2, jog + roll(salt + (t - from) / every, 3) - 1));
			boolean full = rowFull(at + next, t, vertical);
			// A new piece begins where the full width becomes free after a blocked stretch. From
			// the second piece on, an E-W line skips the whole piece one time in five, unless the
			// piece starts within 18 cells of the end.
			if (full && !row) {
				skip = !vertical && pieces > 0 && t < to - 18 && roll(salt * 13 + pieces, 5) == 0;
				pieces++;
			}
			row = full;
			if (skip && full) {
				// A skipped piece closes any open segment and paints nothing.
				if (segId >= 0) {
					commitRun(bx0, bz0, bx1, bz1); segId = -1;
					bx0 = Integer.MAX_VALUE; bz0 = Integer.MAX_VALUE; bx1 = Integer.MIN_VALUE; bz1 = Integer.MIN_VALUE;
				}
			} else {
				// A change of offset ends the current segment, so each street record stays a
				// straight rectangle.
				if (segId >= 0 && next != jog) {
					commitRun(bx0, bz0, bx1, bz1); segId = -1;
					bx0 = Integer.MAX_VALUE; bz0 = Integer.MAX_VALUE; bx1 = Integer.MIN_VALUE; bz1 = Integer.MIN_VALUE;
				}
				if (!rowFull(at + next, t, vertical)) {
					if (segId >= 0) {
						commitRun(bx0, bz0, bx1, bz1); segId = -1;
						bx0 = Integer.MAX_VALUE; bz0 = Integer.MAX_VALUE; bx1 = Integer.MIN_VALUE; bz1 = Integer.MIN_VALUE;
					}
				} else {
					jog = next;
					// The reserved id equals streets.size(), which is what commitRun will assign,
					// because nothing else appends to streets while a segment is open.
					if (segId < 0) segId = streets.size();
					for (int w = 0; w < GRID_W; w++) {
						int x = vertical ? at + jog + w : t, z = vertical ? t : at + jog + w;
						if (blocked(x, z)) continue;
						r.set(x, z, (byte) 4); streetIds[idx(x, z)] = (short) (segId + 1);
						bx0 = Math.min(bx0, x); bz0 = Math.min(bz0, z); bx1 = Math.max(bx1, x); bz1 = Math.max(bz1, z);
					}
				}
			}
		}
		// Closes the segment still open at the end of the line.
		if (segId >= 0) commitRun(bx0, bz0, bx1, bz1);
	}

	/**
	 * Adds the segment's bounding box as a street. An empty box (max below min) adds nothing.
	 */
	private void commitRun(int bx0, int bz0, int bx1, int bz1) {
		if (bx1 < bx0) return;
		int id = streets.size();
		streets.add(new CityPlanner.Street(id, "street", bx0, bz0, bx1 - bx0 + 1, bz1 - bz0 + 1));
	}

	/** Is the whole street width free at this position? */
	private boolean rowFull(int at, int t, boolean vertical) {
		for (int w = 0; w < GRID_W; w++) {
			int x = vertical ? at + w : t, z = vertical ? t : at + w;
			if (blocked(x, z)) return false;
		}
		return true;
	}

	/** Outside the raster, not open ground (kind 9), or inside one of the {@link #whole} zones. */
	private boolean blocked(int x, int z) {
		if (!inside(x, z)) return true;
		if (r.get(x, z) != 9) return true;
		// Each zone blocks a square of Chebyshev radius size/2 (at least 1) around its centre,
		// e.g. size 9 blocks 4 cells each way.
		for (int[] p : whole) { int rad = Math.max(1, p[2] / 2); if (Math.max(Math.abs(x - p[0]), Math.abs(z - p[1])) <= rad) return true; }
		return false;
	}

	/**
	 * Zones [x, z, size] that street lines must avoid. blocked() reads them, so they only take
	 * effect if filled before grid() runs.
	 */
	final List<int[]> whole = new ArrayList<>(); // [x, z, size]

	/** Flood-fills the open ground into wards; pieces under 81 cells become kind 11. */
	void wards() {
		// hi is exclusive, so the scan covers -36..452.
		int lo = -36, hi = 453;
		boolean[] seen = new boolean[239121];
		ArrayDeque<int[]> q = new ArrayDeque<>();
		int[][] d = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
		for (int z = lo; z < hi; z++) for (int x = lo; x < hi; x++) {
			byte k = r.get(x, z);
			if (k != 9 || seen[idx(x, z)]) continue;
			ArrayList<int[]> cells = new ArrayList<>();
			// A stack-based fill (push/pop). Visiting order does not change which cells join the
			// piece.
			q.push(new int[] { x, z }); seen[idx(x, z)] = true;
			while (!q.isEmpty()) {
				int[] c = q.pop(); cells.add(c);
				for (int[] n : d) {
					int nx = c[0] + n[0], nz = c[1] + n[1];
					if (!inside(nx, nz) || seen[idx(nx, nz)] || r.get(nx, nz) != 9) continue;
					seen[idx(nx, nz)] = true; q.push(new int[] { nx, nz });
				}
			}
			// A 9 × 9 square just qualifies as a ward. Pieces of 80 cells or fewer get kind 11 and
			// no ward id.
			if (cells.size() < 81) {
				for (int[] c : cells) r.set(c[0], c[1], (byte) 11);
				continue;
			}
			// Ward ids are list indices, stored +1 in wardIds.
			W w = new W(wards.size()); double sx = 0, sz2 = 0;
			for (int[] c : cells) {
				w.x0 = Math.min(w.x0, c[0]); w.z0 = Math.min(w.z0, c[1]); w.x1 = Math.max(w.x1, c[0]); w.z1 = Math.max(w.z1, c[1]);
				sx += c[0]; sz2 += c[1]; wardIds[idx(c[0], c[1])] = (short) (w.id + 1);
				// Only 4-neighbours are checked, so a ward gets a flag only by touching a base
				// street edge-on. Street ids 0-5 are the base streets from baseStreets.
				for (int[] n : d) {
					int nx = c[0] + n[0], nz = c[1] + n[1];
					if (!inside(nx, nz)) continue;
					if (r.get(nx, nz) == 2) w.tower = true;
					int sid = streetIds[idx(nx, nz)] - 1;
					if (sid == 5) w.wall = true;
					else if (sid == 4) w.ring = true;
					else if (sid >= 0 && sid < 4) w.avenues |= 1 << sid;
				}
			}
			// The centroid is shifted by 208 so it is relative to the city centre, as dist() and
			// the district scores expect.
			w.cells = cells.size(); w.cx = sx / cells.size() - 208.0; w.cz = sz2 / cells.size() - 208.0;
			wards.add(w);
		}
	}

	/**
	 * Set by districts() to the ward count / 30, at least 1, e.g. 65 wards give 2.
	 */
	private int scale = 1; // multiplies claim sizes in cities with many wards
	/**
	 * Boxes are adjacent when they are 0-10 cells apart on one axis and share at least 7 cells of
	 * span on the other. With x spans 0..10 and 16..30, gx = 16-10-1 = 5; with z spans 0..20 and
	 * 14..40, gz = -7 and oz = 6, just enough. Diagonal boxes have a gap on both axes, so they
	 * never count.
	 */
	static boolean adjacent(W a, W b) {
		if (a == b) return false;
		int gx = Math.max(a.x0, b.x0) - Math.min(a.x1, b.x1) - 1;
		int gz = Math.max(a.z0, b.z0) - Math.min(a.z1, b.z1) - 1;
		int ox = -gx - 1, oz = -gz - 1; // overlap along each axis
		return (gx >= 0 && gx <= 10 && oz >= 6) || (gz >= 0 && gz <= 10 && ox >= 6);
	}

	/**
	 * Picks the highest finite score plus a per-ward tiebreak in [0, 4) drawn from the salt and
	 * ward id. Returns null when free is empty or every score is infinite or NaN.
	 */
	private W best(List<W> free, Score s, int salt) {
		W best = null; double max = Double.NEGATIVE_INFINITY;
		for (W w : free) { double v = s.of(w); if (Double.isInfinite(v) || Double.isNaN(v)) continue; v += unit(salt * 131 + w.id) * 4; if (v > max) { max = v; best = w; } }
		return best;
	}

	/** Gives the best seed ward to the type, then grows it ward by ward; each new ward
	 *  must be adjacent to those already claimed. */
	private List<W> claim(List<W> free, CityDistrict t, Score seed, Score grow, int more, int salt) {
		// Outside CORE and GARRISON the growth count is scaled: with scale 2, more = 1 becomes 3
		// and more = 0 becomes 1.
		if (t != CityDistrict.CORE && t != CityDistrict.GARRISON) more = more * scale + (scale - 1);
		ArrayList<W> got = new ArrayList<>(); W first = best(free, seed, salt); if (first == null) return got; take(free, first, t, got);
		for (int i = 0; i < more; i++) {
			// A ward not adjacent to any ward of this claim scores negative infinity, so growth
			// stops once no free ward touches the claim.
			W next = best(free, w -> got.stream().anyMatch(g -> adjacent(g, w)) ? grow.of(w) : Double.NEGATIVE_INFINITY, salt + 7 + i);
			if (next == null) break; take(free, next, t, got);
		}
		return got;
	}
	/**
	 * Removing the ward from free keeps later claims from taking it.
	 */
	private static void take(List<W> free, W w, CityDistrict t, List<W> got) { free.remove(w); w.type = t; got.add(w); }

	/**
	 * Tests whether the spec's rectangle overlaps the ward's box grown by 7 cells on each side. A
	 * null spec is never beside.
	 */
	private static boolean beside(W w, CityLayout.Spec s) {
		int g = 7; return s != null && s.x() <= w.x1 + g && s.x() + s.w() - 1 >= w.x0 - g && s.z() <= w.z1 + g && s.z() + s.d() - 1 >= w.z0 - g;
	}

	private boolean besideEarly(W w, CityDistrict t) { for (CityLayout.Spec e : early) if (pack.earlyDistrict(e.name()) == t && beside(w, e)) return true; return false; }

	/**
	 * A 25 × 25 box with 600 cells and no tower passes (600 ≥ 531.25) and scores 40 + 15 = 55. A
	 * 10 × 60 strip of 600 cells scores -40 + 15 = -25.
	 */
	private static double square(W w) { // compact and big is good; a long strip is not
		return (Math.min(w.w(), w.d()) >= 21 && !w.tower && w.cells >= 0.85 * w.w() * w.d() ? 40 : -40) + w.cells / 40.0;
	}

	private static int room(W m) {
		// Room grows with the ward's extent and its fill.
		double fill = (double) m.cells / (m.w() * m.d());
		return (int) (Math.min(m.w(), m.d()) * 4 * fill * fill) + m.cells / 50 - (m.tower ? 1000 : 0);
	}
	private static double dist(W w, double x, double z) { return Math.hypot(w.cx - x, w.cz - z); }
	/**
	 * Tests whether any ward already of type t is adjacent, so scores that call it depend on
	 * claims made earlier in districts().
	 */
	private boolean near(W w, CityDistrict t) { for (W o : wards) if (o.type == t && adjacent(o, w)) return true; return false; }

	/** Gives every ward a district type, groups adjacent wards of one type into districts
	 *  and stamps the district ids onto the raster. */
	void districts() {
		// Claim order matters: later scores read earlier types through near(), and each claim
		// shrinks free.
		double rad = radius;
		ArrayList<W> free = new ArrayList<>(wards);
		// scale must be set before the first claim.
		scale = Math.max(1, wards.size() / 30);
		boolean big = wards.size() >= 24;
		// One core ward, with no growth. Ring wards are scored by distance to a point 0.45 radius
		// out along +z; other wards by twice their distance from the centre minus 200, which puts
		// them far below most ring wards. A nearby early core building adds 300.
		claim(free, CityDistrict.CORE,
				w -> (besideEarly(w, CityDistrict.CORE) ? 300 : 0) + (w.ring ? -dist(w, 0.0, rad * 0.45) : -2.0 * dist(w, 0.0, 0.0) - 200.0),
				w -> Double.NEGATIVE_INFINITY, 0, 10);
		// This local shadows the field: it uses the field's value if set, else the hash modulo 4
		// plus 2, wrapped to 0-3. The same index picks the avenue bit and the OUTWARD direction.
		int muster = this.muster >= 0 ? this.muster : Math.floorMod((int) Math.floorMod(CityOutline.hash(city, 3), 4L) + 2, 4);
		int[] dir = CityLayout.OUTWARD[muster];
		claim(free, CityDistrict.GARRISON,
				w -> (beside(w, barracks) ? 200 : 0) + (w.avenue(muster) ? 60 : 0) + (w.wall ? 30 : 0) + w.cells / 60.0 - dist(w, dir[0] * rad * 0.75, dir[1] * rad * 0.75),
				w -> Double.NEGATIVE_INFINITY, 0, 20);
		// Cities with 24 or more wards get, 40% of the time, a second garrison on one of the other
		// three sides, limited to wards on that side's avenue and the wall.
		if (big && unit(21) < 0.4) {
			int other = Math.floorMod(muster + 1 + roll(22, 3), 4);
			int[] od = CityLayout.OUTWARD[other];
			claim(free, CityDistrict.GARRISON,
					w -> w.avenue(other) && w.wall ? w.cells / 60.0 - dist(w, od[0] * rad * 0.75, od[1] * rad * 0.75) : Double.NEGATIVE_INFINITY,
					w -> Double.NEGATIVE_INFINITY, 0, 23);
		}
		List<W> markets = new ArrayList<>();
		Score marketGrow = w -> (w.avenues != 0 ? 20 : 0) - (w.wall ? 20 : 0) + w.cells / 100.0;
		if (walled) {
			// One market on each side of the centre.
			for (int side : new int[] { -1, 1 }) {
				// A random offset in [-0.3, 0.3) radius along z for this side's market.
				double tz = (unit(30 + side) - 0.5) * rad * 0.6;
				// Only wards whose centroid x has the sign of side compete, so a ward with cx
				// exactly 0 joins neither market.
				markets.addAll(claim(free, CityDistrict.MARKET,
						w -> Math.signum(w.cx) == side ? (w.avenues != 0 ? 25 : 0) - (w.wall ? 25 : 0) + square(w) - dist(w, side * rad * 0.45, tz) : Double.NEGATIVE_INFINITY,
						marketGrow, big && unit(33 + side) < 0.35 ? 1 : 0, 34 + side));
			}
		} else {
			// One market near 0.4 radius along a random axis. It grows preferentially along that
			// axis's avenue, by 1 or 2 wards in big cities and 0 or 1 otherwise, before scaling.
			int axis = roll(40, 4);
			int[] ad = CityLayout.OUTWARD[axis];
			markets.addAll(claim(free, CityDistrict.MARKET,
					w -> (w.avenue(axis) ? 40 : 0) + (w.ring ? 15 : 0) - (w.wall ? 25 : 0) + square(w) - dist(w, ad[0] * rad * 0.4, ad[1] * rad * 0.4),
					w -> w.avenue(axis) ? marketGrow.of(w) + 30.0 : marketGrow.of(w), (big ? 1 : 0) + roll(41, 2), 42));
			// An occasional second market sits on the opposite side, kept apart by rejecting wards
			// next to an existing market.
			if (big && unit(43) < 0.4) {
				markets.addAll(claim(free, CityDistrict.MARKET,
						w -> w.avenues != 0 && !w.wall && !near(w, CityDistrict.MARKET) ? w.cells / 80.0 - dist(w, -ad[0] * rad * 0.45, -ad[1] * rad * 0.45) : Double.NEGATIVE_INFINITY,
						marketGrow, 0, 44));
			}
		}
		// Favours wards by the core or on the ring, away from wall, garrison and market, near a
		// point half a radius along -z.
		Score noble = w -> (!near(w, CityDistrict.CORE) && !w.ring ? 0 : 30) - (w.wall ? 40 : 0)
				- (near(w, CityDistrict.GARRISON) ? 20 : 0) - (near(w, CityDistrict.MARKET) ? 8 : 0) - dist(w, 0.0, -rad * 0.5) * 0.6;
		// Growth prefers non-wall wards with smaller cz.
		claim(free, CityDistrict.NOBLE, noble, w -> (w.wall ? -20 : 10) - w.cz * 0.2, (big ? 1 : 0) + roll(50, 2), 51);
		if (big && unit(52) < 0.3) {
			claim(free, CityDistrict.NOBLE, w -> near(w, CityDistrict.NOBLE) ? Double.NEGATIVE_INFINITY : noble.of(w), w -> Double.NEGATIVE_INFINITY, 0, 53);
		}
		// Favours wall wards and a larger cx+cz, avoiding noble and core neighbours and avenues.
		Score slum = w -> (w.wall ? 40 : -40) + (w.cx + w.cz) * 0.3 - (near(w, CityDistrict.NOBLE) ? 50 : 0)
				- (near(w, CityDistrict.CORE) ? 30 : 0) - (w.avenues != 0 ? 10 : 0);
		claim(free, CityDistrict.SLUM, slum, w -> w.wall ? 10.0 : -10.0, big ? roll(60, 2) : 0, 61);
		// A second slum, not touching the first, is claimed only while more than five wards are
		// free.
		if (big && unit(62) < 0.45 && free.size() > 5) {
			claim(free, CityDistrict.SLUM, w -> near(w, CityDistrict.SLUM) ? Double.NEGATIVE_INFINITY : slum.of(w), w -> Double.NEGATIVE_INFINITY, 0, 63);
		}
		int keep = 3; // optional districts only while more wards than this are free
		if (free.size() > keep && unit(70) < pack.chance(CityDistrict.CRAFT, walled)) {
			claim(free, CityDistrict.CRAFT,
					w -> (w.wall ? 20 : 0) + (w.avenues != 0 && w.wall ? 15 : 0) + (w.cx + w.cz) * 0.2 - (near(w, CityDistrict.NOBLE) ? 60 : 0),
					w -> near(w, CityDistrict.NOBLE) ? Double.NEGATIVE_INFINITY : 0.0, free.size() > keep + 3 ? roll(71, 2) : 0, 72);
		}
		// An early temple building forces the temple claim, and wards beside it then score 300
		// more.
		boolean temple = early.stream().anyMatch(e -> pack.earlyDistrict(e.name()) == CityDistrict.TEMPLE);
		if (free.size() > keep && (temple || unit(73) < pack.chance(CityDistrict.TEMPLE, walled))) {
			claim(free, CityDistrict.TEMPLE,
					w -> (besideEarly(w, CityDistrict.TEMPLE) ? 300 : 0) + Math.min(Math.abs(w.cx), Math.abs(w.cz)) * 0.8 + (w.wall ? 10 : 0)
							- (w.avenues != 0 ? 15 : 0) - (near(w, CityDistrict.MARKET) ? 60 : 0) - (near(w, CityDistrict.SLUM) ? 10 : 0),
					w -> Double.NEGATIVE_INFINITY, 0, 74);
		}
		if (free.size() > keep && unit(75) < pack.chance(CityDistrict.ENTERTAINMENT, walled)) {
			claim(free, CityDistrict.ENTERTAINMENT,
					w -> (near(w, CityDistrict.MARKET) ? 50 : 0) - (!near(w, CityDistrict.TEMPLE) && !near(w, CityDistrict.NOBLE) ? 0 : 40) + w.cells / 100.0,
					w -> Double.NEGATIVE_INFINITY, 0, 76);
		}
		if (free.size() > keep && unit(77) < pack.chance(CityDistrict.CARAVANSERAI, walled)) {
			// The caravanserai side is one of the three sides other than muster.
			int gate = Math.floorMod(muster + 1 + roll(78, 3), 4);
			int[] gd = CityLayout.OUTWARD[gate];
			claim(free, CityDistrict.CARAVANSERAI,
					w -> (w.avenue(gate) ? 40 : 0) + (w.wall ? 20 : 0) - dist(w, gd[0] * rad * 0.75, gd[1] * rad * 0.75),
					w -> Double.NEGATIVE_INFINITY, 0, 79);
		}
		if (free.size() > keep && unit(80) < pack.chance(CityDistrict.ACADEMY, walled)) {
			claim(free, CityDistrict.ACADEMY,
					w -> (!near(w, CityDistrict.TEMPLE) && !near(w, CityDistrict.NOBLE) ? 0 : 40) - (near(w, CityDistrict.SLUM) ? 60 : 0) - (w.wall ? 10 : 0),
					w -> Double.NEGATIVE_INFINITY, 0, 81);
		}
		for (W w : free) w.type = CityDistrict.MIDDLE;
		// A missing mandatory type takes over the biggest ward of a type that has more than one.
		for (CityDistrict need : CityDistrict.values()) {
			// Selects mandatory types other than core that no ward has yet.
			if (!need.mandatory() || need == CityDistrict.CORE || wards.stream().anyMatch(w -> w.type == need)) continue;
			W give = null;
			for (W w : wards) {
				// Donors exclude core and marketMain and must hold a type shared by more than one
				// ward. The largest such ward is retyped; if none qualifies, the type stays
				// missing.
				if (w.type == CityDistrict.CORE || (w.type == CityDistrict.MARKET && w == marketMain)) continue;
				// Counted per candidate, against types as already changed by earlier donations.
				long same = wards.stream().filter(o -> o.type == w.type).count();
				if (same > 1L && (give == null || w.cells > give.cells)) give = w;
			}
			if (give != null) give.type = need;
		}
		// Districts: adjacent wards of the same type, found by flood fill.
		for (W w : wards) {
			// Wards already in a district are skipped. Each remaining ward starts a breadth-first
			// fill whose district id is the next list index.
			if (w.district >= 0) continue;
			ArrayList<Integer> members = new ArrayList<>(); ArrayDeque<W> queue = new ArrayDeque<>();
			w.district = districts.size(); queue.add(w);
			while (!queue.isEmpty()) {
				W a = queue.poll(); members.add(a.id);
				// Every unassigned ward is tested against each dequeued ward, so a district is a
				// connected group of one type under adjacent().
				for (W b : wards) if (b.district < 0 && b.type == a.type && adjacent(a, b)) { b.district = w.district; queue.add(b); }
			}
			// Sorted so the record does not depend on discovery order.
			members.sort(Integer::compare);
			districts.add(new CityPlanner.District(w.district, w.type, List.copyOf(members)));
		}
		// Only cells whose wardIds match are stamped, since a box can cover cells of other wards
		// or streets. Storing ordinal+1 leaves 0 for none.
		for (W w : wards) for (int z = w.z0; z <= w.z1; z++) for (int x = w.x0; x <= w.x1; x++)
			if (wardIds[idx(x, z)] == w.id + 1) districtIds[idx(x, z)] = (byte) (w.type.ordinal() + 1);
		// The barracks footprint joins the first garrison ward beside it.
		if (barracks != null) for (W w : wards) if (w.type == CityDistrict.GARRISON && beside(w, barracks)) {
			for (int z = barracks.z(); z < barracks.z() + barracks.d(); z++) for (int x = barracks.x(); x < barracks.x() + barracks.w(); x++) {
				wardIds[idx(x, z)] = (short) (w.id + 1);
				districtIds[idx(x, z)] = (byte) (CityDistrict.GARRISON.ordinal() + 1);
			}
			// Only the first matching garrison ward receives the footprint.
			break;
		}
		// Early buildings join a ward beside them, preferring one of their own district type.
		for (CityLayout.Spec e : early) {
			W home = null;
			CityDistrict own = pack.earlyDistrict(e.name());
			// The first ward beside the building is kept unless a later one has the building's own
			// type while the kept one does not.
			for (W w : wards) if (beside(w, e) && (home == null || w.type == own && home.type != own)) home = w;
			if (home == null) continue;
			for (int z = e.z(); z < e.z() + e.d(); z++) for (int x = e.x(); x < e.x() + e.w(); x++) if (inside(x, z)) {
				wardIds[idx(x, z)] = (short) (home.id + 1);
				districtIds[idx(x, z)] = (byte) (home.type.ordinal() + 1);
			}
		}
	}

	/** Wards grouped by type, biggest first. */
	Map<CityDistrict, List<W>> byType() {
		EnumMap<CityDistrict, List<W>> m = new EnumMap<>(CityDistrict.class);
		for (W w : wards) m.computeIfAbsent(w.type, k -> new ArrayList<>()).add(w);
		// Ties on cell count fall back to ward id, so the order is fixed.
		for (List<W> l : m.values()) l.sort((a, b) -> a.cells != b.cells ? Integer.compare(b.cells, a.cells) : Integer.compare(a.id, b.id));
		return m;
	}

	/** Lays out lanes and squares for the wards not framed yet. */
	void frames(CityPlanner.Seeker s, boolean squaresOnly) {
		// Counts, per ward, the owned cells still open when this call starts; earlier frames and
		// painting have used some.
		HashMap<W, Integer> open = new HashMap<>();
		for (W w : wards) {
			int n = 0;
			for (int z = w.z0; z <= w.z1; z++) for (int x = w.x0; x <= w.x1; x++) if (wardIds[idx(x, z)] == w.id + 1 && r.get(x, z) == 9) n++;
			open.put(w, n);
		}
		// Markets first, then plain wards, then the rest; inner before outer, most room first.
		ToIntFunction<W> room = w -> { double f = (double) open.get(w) / (w.w() * w.d()); return (int) (Math.min(w.w(), w.d()) * 4 * f * f) + open.get(w) / 50 - (w.tower ? 1000 : 0); };
		ArrayList<W> order = new ArrayList<>(wards);
		order.sort((a, b) -> {
			int ra = a.type == CityDistrict.MARKET ? 0 : plain(a) ? 1 : 2, rb = b.type == CityDistrict.MARKET ? 0 : plain(b) ? 1 : 2;
			if (ra != rb) return Integer.compare(ra, rb);
			// Wards whose centroid lies beyond 0.70 radius sort after nearer ones of the same
			// rank.
			boolean fa = Math.hypot(a.cx, a.cz) > 0.70 * radius, fb = Math.hypot(b.cx, b.cz) > 0.70 * radius;
			if (fa != fb) return fa ? 1 : -1; // far wards last
			return Integer.compare(room.applyAsInt(b), room.applyAsInt(a));
		});
		// framed persists across calls, so each ward is framed once even when frames runs first
		// with squaresOnly.
		for (W w : order) if (!framed.contains(w)) {
			// Once a bell stands, no further ward gets a square.
			String bellName = pack.module("bell");
			// The Seeker's placements are read before each ward, so the first furnished square
			// ends squares for all later wards.
			boolean bellKey = s.out.stream().anyMatch(p -> p.name().equals(bellName));
			boolean square = !bellKey && (w.type == CityDistrict.MARKET || plain(w));
			// With squaresOnly the loop stops at the first ward that would not get a square,
			// leaving it and all after it to a later call.
			if (squaresOnly && !square) break;
			framed.add(w); frame(w, s, square);
		}
	}
	private final Set<W> framed = new HashSet<>();
	private static boolean plain(W w) { return w.type != CityDistrict.MARKET && w.type != CityDistrict.CORE && w.type != CityDistrict.GARRISON && w.type != CityDistrict.NOBLE; }

	private void frame(W w, CityPlanner.Seeker s, boolean square) {
		CityDistrict.Rules g = pack.rules(w.type);
		// marketMain ends up as the last ward framed with square set.
		if (square) marketMain = w;
		int lw = g.laneW();
		// In walled cities, types whose rules ask for walls keep a one-cell border for a rim, and
		// x0..x1, z0..z1 are the inner bounds.
		boolean inner = walled && g.walls();
		int x0 = w.x0 + (inner ? 1 : 0), z0 = w.z0 + (inner ? 1 : 0), x1 = w.x1 - (inner ? 1 : 0), z1 = w.z1 - (inner ? 1 : 0);
		int iw = x1 - x0 + 1, id = z1 - z0 + 1;
		// A lane only goes where both sides keep a full row.
		int need = 2 * g.rowMin() + lw;
		boolean fN = iw >= need, fE = id >= need;
		// Unwalled cities give lanes only to square wards, and a ward with no lane gets no rim
		// either.
		if (!walled && !square) { fN = false; fE = false; }
		if (!fN && !fE) inner = false;
		w.walled = inner;
		if (inner) {
			// Ward cells touching one of these neighbour kinds become the ward's rim (16).
			for (int z = w.z0; z <= w.z1; z++) for (int x = w.x0; x <= w.x1; x++)
				if (wardIds[idx(x, z)] == w.id + 1 && r.get(x, z) == 9) {
					// The labelled block ends both neighbour loops at the first match among the
					// surrounding 3 × 3 cells.
					reserve: {
						for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
							byte n = r.get(x + dx, z + dz);
							if (n == 4 || n == 13 || n == 6 || n == 8 || n == 0 || n == 1) { r.set(x, z, (byte) 16); break reserve; }
						}
					}
				}
		}
		int lx = -1, lz = -1;
		// A lane width of 2 or less paints alleys (kind 12); wider lanes paint kind 5.
		String ln = lw <= 2 ? "alley" : "lane"; byte lb = lw <= 2 ? (byte) 12 : (byte) 5;
		if (fN) {
			// The lane is centred in the inner width and jittered by up to a quarter of the spare
			// width, e.g. ±3 for 31 cells with need 19. The search stays within bounds that keep
			// rowMin cells on each side.
			lx = clearLane(w, x0 + iw / 2 - lw / 2 + jitter(w.id * 7 + 1, Math.max(0, (iw - need) / 4)), x0 + g.rowMin(), x1 - g.rowMin() - lw + 1, lw, true);
			// The lane runs the full box depth over open and rim cells only, so it cuts through
			// the rim where it reaches the ward edge.
			paint(lx, w.z0, lx + lw - 1, w.z1, lb, ln, (byte) 9, (byte) 16);
			gates(w, lx, w.z0, lx + lw - 1, w.z1, true);
		}
		if (fE) {
			lz = clearLane(w, z0 + id / 2 - lw / 2 + jitter(w.id * 7 + 2, Math.max(0, (id - need) / 4)), z0 + g.rowMin(), z1 - g.rowMin() - lw + 1, lw, false);
			paint(w.x0, lz, w.x1, lz + lw - 1, lb, ln, (byte) 9, (byte) 16);
			gates(w, w.x0, lz, w.x1, lz + lw - 1, false);
		}
		if (square) {
			// Paved square centred on the lane crossing, if it fits.
			int mx = lx >= 0 ? lx + lw / 2 : x0 + iw / 2, mz = lz >= 0 ? lz + lw / 2 : z0 + id / 2;
			// Sides of 30 or more shrink by 20 but stay within 25..side-4, so 50 gives 30 and 30
			// gives 25. Shorter sides use their whole length.
			int pw = iw >= 30 ? Math.clamp(iw - 20L, 25, iw - 4) : iw, pd = id >= 30 ? Math.clamp(id - 20L, 25, id - 4) : id;
			// Squares smaller than 20 by 15 are not placed.
			if (pw >= 20 && pd >= 15) {
				// Clamping keeps the square inside the inner bounds where it fits.
				int sx = Math.clamp(mx - pw / 2L, x0, Math.max(x0, x1 - pw + 1)), sz = Math.clamp(mz - pd / 2L, z0, Math.max(z0, z1 - pd + 1));
				// Painting over open ground and the lanes just cut merges them into one paved
				// area.
				int sid = paint(sx, sz, sx + pw - 1, sz + pd - 1, (byte) 6, "square", (byte) 9, (byte) 5, (byte) 12);
				if (sid >= 0) {
					// r.index() runs before furnish places modules.
					w.square = true; r.index(); furnish(s, sx, sz, pw, pd);
				}
			}
		}
		// An unlaned ward sometimes gets an open pocket cut into one corner.
		int pocket = POCKET_MIN + roll(w.id * 29 + 5, POCKET_MAX - POCKET_MIN + 1);
		// Pockets are cut only in wards with no square, rim or lane, one time in POCKET_ONE_IN,
		// and with at least pocket+rowMin cells each way.
		if (!square && !inner && lx < 0 && lz < 0 && roll(w.id * 31 + 11, POCKET_ONE_IN) == 0 && iw >= pocket + g.rowMin() && id >= pocket + g.rowMin()) {
			int corner = roll(w.id * 17 + 3, 4);
			// Bit 0 of corner picks the east side, bit 1 the south.
			boolean east = (corner & 1) != 0, south = (corner & 2) != 0;
			int px0 = east ? x1 - pocket + 1 : x0, pz0 = south ? z1 - pocket + 1 : z0;
			// If no cell could be painted, the ward falls through to the plain split below.
			if (paint(px0, pz0, px0 + pocket - 1, pz0 + pocket - 1, (byte) 6, "alley", (byte) 9) >= 0) {
				// The rest of the ward: the band beside the pocket and the full-width band beyond it.
				int bx0 = east ? x0 : x0 + pocket, bx1 = east ? x1 - pocket : x1;
				int rz0 = south ? z1 - pocket + 1 : z0, rz1 = south ? z1 : z0 + pocket - 1;
				int oz0 = south ? z0 : z0 + pocket, oz1 = south ? z1 - pocket : z1;
				w.parts.add(new int[] { bx0, rz0, bx1, rz1 });
				w.parts.add(new int[] { x0, oz0, x1, oz1 });
				return;
			}
		}
		// Without lanes the ward is one part. A lane splits its axis into two ranges around it,
		// giving up to four parts, all within the inner bounds so the rim stays unbuilt.
		int[] xs = lx >= 0 ? new int[] { x0, lx - 1, lx + lw, x1 } : new int[] { x0, x1 };
		int[] zs = lz >= 0 ? new int[] { z0, lz - 1, lz + lw, z1 } : new int[] { z0, z1 };
		for (int i = 0; i < xs.length; i += 2) for (int j = 0; j < zs.length; j += 2)
			if (xs[i + 1] >= xs[i] && zs[j + 1] >= zs[j]) w.parts.add(new int[] { xs[i], zs[j], xs[i + 1], zs[j + 1] });
	}

	/** The lane position nearest {@code at} within [lo, hi] whose cells (in this ward or in
	 *  no ward) avoid kinds 2 and 10; falls back to {@code at}. */
	private int clearLane(W w, int at, int lo, int hi, int lw, boolean northSouth) {
		// Candidates are tried in the order at, at+1, at-1, at+2, ..., so the nearest acceptable
		// position wins. If hi is below lo, every candidate is out of range and at is returned.
		for (int k = 0; k <= Math.max(0, hi - lo); k++) for (int sgn : new int[] { 1, -1 }) {
			int p = at + sgn * k; if (p < lo || p > hi) continue;
			boolean ok = true;
			for (int t = northSouth ? w.z0 : w.x0; t <= (northSouth ? w.z1 : w.x1) && ok; t++)
				for (int i = 0; i < lw && ok; i++) {
					int x = northSouth ? p + i : t, z = northSouth ? t : p + i;
					// Cells of other wards are ignored, so only this ward's cells and unowned
					// cells decide.
					if (wardIds[idx(x, z)] != w.id + 1 && wardIds[idx(x, z)] != 0) continue;
					byte b = r.get(x, z);
					ok = b != 2 && b != 10;
				}
			if (ok) return p;
		}
		return at;
	}
	/**
	 * Returns a uniform value in -amp..amp, or 0 when amp is not positive.
	 */
	private int jitter(int salt, int amp) { return amp <= 0 ? 0 : roll(salt, 2 * amp + 1) - amp; }

	/** Turns lane cells that meet an outside street into gate cells (20). */
	private void gates(W w, int x0, int z0, int x1, int z1, boolean northSouth) {
		if (!walled) return;
		for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
			// Only this ward's lane or alley cells inside the given rectangle are checked.
			byte k = r.get(x, z); if ((k != 5 && k != 12) || ward(x, z) != w.id + 1) continue;
			// A lane cell becomes a gate when a 4-neighbour outside the ward is kind 4, 13 or 6,
			// that is, where the lane leaves the ward.
			boolean edge = false; for (int[] n : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) { byte a = r.get(x + n[0], z + n[1]); if (ward(x + n[0], z + n[1]) != w.id + 1 && (a == 4 || a == 13 || a == 6)) edge = true; }
			if (edge) {
				r.set(x, z, (byte) 20);
				// Without a rim, the open cells flanking the gate become rim cells.
				if (!w.walled) {
					for (int s : new int[] { -1, 1 }) {
						// For a lane along z the flanking cells are the columns just left and
						// right of it; for a lane along x, the rows just above and below.
						int px = northSouth ? (s < 0 ? x0 - 1 : x1 + 1) : x, pz = northSouth ? z : (s < 0 ? z0 - 1 : z1 + 1);
						if (r.get(px, pz) == 9 && ward(px, pz) == w.id + 1) r.set(px, pz, (byte) 16);
					}
				}
			}
		}
		// Rim cells directly beside a gate cell become part of the gate.
		for (int z = z0 - 1; z <= z1 + 1; z++) for (int x = x0 - 1; x <= x1 + 1; x++) {
			if (r.get(x, z) != 16 || ward(x, z) != w.id + 1) continue;
			boolean beside = northSouth ? (x == x0 - 1 || x == x1 + 1) : (z == z0 - 1 || z == z1 + 1);
			if (!beside) continue;
			int ax = northSouth ? (x == x0 - 1 ? x + 1 : x - 1) : x, az = northSouth ? z : (z == z0 - 1 ? z + 1 : z - 1);
			if (r.get(ax, az) == 20) r.set(x, z, (byte) 20);
		}
	}

	/** Places the bell, corner wells and booths, and rows of stalls on a square. */
	private void furnish(CityPlanner.Seeker s, int sx, int sz, int pw, int pd) {
		// Positions go to the Seeker relative to centre 208. The 13-wide bell is centred on
		// squares 25 or wider; narrower ones put it min(6, pw-14) in from the west edge, e.g. 6
		// for pw 20.
		final int c = 208, bell = 13; int west = pw >= 25 ? (pw - bell) / 2 : Math.min(6, pw - bell - 1);
		double mx = sx + west + bell / 2 - c, mz = sz + pd / 2.0 - c;
		s.onSquare(pack.module("bell"), mx, mz, 4);
		String stall = pack.module("stall");
		// A west stall is placed only when at least 6 cells lie west of the bell.
		if (west >= 6)
			s.onSquare(stall, sx + 3 - c, sz + pd / 2.0 - c, 3);
		// Salts 90 and 91 do not include the ward, so within one city every square gets the same
		// corner order and stall spacing.
		String[] corner = roll(90, 2) == 0 ? new String[] { pack.module("booth"), pack.module("well") } : new String[] { pack.module("well"), pack.module("booth") };
		// Diagonally opposite corners get the same module.
		s.onSquare(corner[0], sx + 3 - c, sz + 3 - c, 2); s.onSquare(corner[1], sx + pw - 4 - c, sz + pd - 4 - c, 2);
		s.onSquare(corner[1], sx + 3 - c, sz + pd - 4 - c, 2); s.onSquare(corner[0], sx + pw - 4 - c, sz + 3 - c, 2);
		// Stall grid, every slot or every second one.
		int every = roll(91, 3) == 0 ? 1 : 2; int n = 0;
		// Slots fall every 6 cells along x and every 9 along z, starting 4 in. With every = 2,
		// only alternate slots in scan order are tried.
		for (int z = sz + 4; z + 3 < sz + pd; z += 9) for (int x = sx + 4; x + 2 < sx + pw; x += 6) if (n++ % every == 0) s.onSquare(stall, x - c, z - c, 4);
		// No stall placed yet: try one anywhere on the square.
		if (s.out.stream().noneMatch(sp -> sp.name().equals(stall))) s.onSquare(stall, sx + pw / 2.0 - c, mz, Math.max(pw, pd));
	}

	/**
	 * Copies every ward into an unmodifiable list of records.
	 */
	List<CityPlanner.Ward> records() { ArrayList<CityPlanner.Ward> out = new ArrayList<>(wards.size()); for (W w : wards) out.add(new CityPlanner.Ward(w.id, w.x0, w.z0, w.w(), w.d(), w.cells, w.type, w.district, w.walled)); return List.copyOf(out); }
	/** Clears the street id of every cell that no longer carries a street kind or kind 18. */
	short[] finishedStreetIds() {
		// Ids survive only on street kinds and kind 18, so cells painted over since then get 0.
		// The loop relies on r.c sharing the idx() layout.
		for (int i = 0; i < streetIds.length; i++)
			if (streetIds[i] != 0 && !street(r.c[i]) && r.c[i] != 18)
				streetIds[i] = 0;
		// Returns the field itself, modified in place.
		return streetIds;
	}

	@Override public String toString() { return "wards=" + wards.size() + " streets=" + streets.size() + " walled=" + walled + " districts=" + Arrays.toString(districts.stream().map(d -> d.type().key()).toArray()); }
}
