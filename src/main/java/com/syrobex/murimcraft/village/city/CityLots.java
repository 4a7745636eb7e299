package com.syrobex.murimcraft.village.city;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/** Stages that cut ward interiors into lots and fill them with buildings: chosen anchors, block
 *  subdivision, infill, courtyards and compounds. */
final class CityLots {
	// Raster kinds a lot's door may open onto.
	private static final byte[] FRONTS = {4, 13, 5, 12, 6, 20};
	// Minimum frontage and depth of a walled compound.
	static final int COMPOUND = 19;

	private final CityWards cityWards;
	private final CityPlanner.Seeker seeker;
	private final CityPlanner.Raster raster;
	final List<CityPlanner.Lot> lots = new ArrayList<>();
	private final Map<String, Integer> groups = new HashMap<>();
	private final Map<String, Integer> placed = new HashMap<>();
	private final Map<String, CityStylePack.Building> caps = new HashMap<>();
	private int pick; private Set<String> required;

	CityLots(CityWards cityWards, CityPlanner.Seeker seeker) {
		this.cityWards = cityWards; this.seeker = seeker; raster = cityWards.r;
		for (CityDistrict d : CityDistrict.values())
			for (CityStylePack.Building b : cityWards.pack.buildings(d)) caps.putIfAbsent(b.module(), b);
		// Specs already in the seeker's output count toward the caps from the start.
		for (CityLayout.Spec s : seeker.out) count(s.name());
	}

	// Counts one placement toward the module and toward its group.
	private void count(String module) { placed.merge(module, 1, Integer::sum); groups.merge(group(module), 1, Integer::sum); }
	/**
	 * A module without a building entry counts as its own group.
	 */
	private String group(String module) { CityStylePack.Building b = caps.get(module); return b == null ? module : b.group(); }
	private boolean capped(String module) {
		// Only a positive max caps; the count is kept per group, so modules sharing a group share
		// one limit.
		CityStylePack.Building b = caps.get(module); return b != null && b.max() > 0 && groups.getOrDefault(b.group(), 0) >= b.max();
	}

	/// Places each district's ranked anchor buildings, key halls first. A district without wards
	/// uses its fallback district, then MIDDLE.
	void anchors() {
		Map<CityDistrict, List<CityWards.W>> byType = cityWards.byType();
		// Pre-placed barracks and early halls get their lots first.
		if (cityWards.barracks != null) {
			// Adding the rotation to the module's door side and taking the result mod 4 turns the
			// door into world sides (0 = +z, 1 = −x, 2 = −z, 3 = +x).
			CityLayout.Spec b = cityWards.barracks; addLot(b.x(), b.z(), b.w(), b.d(), (CityModules.door(b.name()) + b.rot()) % 4, b.name(), b.rot());
		}
		for (CityLayout.Spec e : cityWards.early) { count(e.name()); addLot(e.x(), e.z(), e.w(), e.d(), (CityModules.door(e.name()) + e.rot()) % 4, e.name(), e.rot()); }
		// Claims interleave the districts rank by rank.
		List<CityDistrict> order = List.of(CityDistrict.CORE, CityDistrict.GARRISON, CityDistrict.MARKET, CityDistrict.TEMPLE,
				CityDistrict.CARAVANSERAI, CityDistrict.CRAFT, CityDistrict.ENTERTAINMENT, CityDistrict.SLUM,
				CityDistrict.NOBLE, CityDistrict.ACADEMY, CityDistrict.MIDDLE, CityDistrict.CANAL);
		ArrayList<Object[]> claims = new ArrayList<>();
		List<String> key = cityWards.pack.keyHalls();
		// At most eight ranks are read from each district's anchor list.
		for (int rank = 0; rank < 8; rank++) for (CityDistrict t : order) {
			List<String> names = cityWards.pack.anchors(t); if (rank < names.size()) claims.add(new Object[] {t, names.get(rank), rank});
		}
		// Key halls claim first, in their listed order; the rest keep their rank order.
		claims.sort(Comparator.comparingInt(c -> { int k = key.indexOf((String) c[1]); return k < 0 ? key.size() : k; }));
		HashMap<CityDistrict, Integer> taken = new HashMap<>();
		for (Object[] c : claims) {
			CityDistrict type = (CityDistrict) c[0]; String name = (String) c[1];
			CityDistrict home = byType.containsKey(type) ? type : cityWards.pack.fallback(type);
			if (!byType.containsKey(home)) home = CityDistrict.MIDDLE;
			List<CityWards.W> wards = byType.get(home);
			if (wards == null || !cityWards.modules.containsKey(name)) continue;
			// Barracks go into every ward of the district; any other anchor is placed once.
			boolean anyWard = cityWards.pack.part(name).equals("barracks");
			// Barracks already placed count against the ward total; want never drops below zero.
			int want = anyWard ? Math.max(0, wards.size() - placed.getOrDefault(name, 0)) : 1;
			// A single anchor already placed is not placed again when its district has no wards
			// and it would go to a fallback.
			for (int i = 0; i < want && !capped(name) && !(want == 1 && placed.containsKey(name) && !type.equals(home)); i++) {
				// The turn counts claims per home district, so single anchors spread across that
				// district's wards in turn; barracks walk the wards by index.
				int turn = taken.merge(home, 1, Integer::sum) - 1; CityWards.W ward = wards.get((anyWard ? i : turn) % wards.size());
				// Try the ward, then its district, then any district but NOBLE.
				int wardId = ward.id; CityDistrict district = home;
				// The footprint's centre cell decides membership; ward and district ids on the
				// raster are one higher than the ward id or ordinal, and 0 means none.
				boolean ok = seek(name, ward, 40, (x, z, w, d) -> cityWards.ward(x + w / 2, z + d / 2) == wardId + 1);
				if (!ok) ok = seek(name, ward, 70, (x, z, w, d) -> cityWards.district(x + w / 2, z + d / 2) == district.ordinal() + 1);
				CityPlanner.Seeker.Where open = (x, z, w, d) -> { int dist = cityWards.district(x + w / 2, z + d / 2);
					return dist != 0 && dist != CityDistrict.NOBLE.ordinal() + 1; };
				// The widest search runs for a single anchor, or for the last barracks only when
				// none of that name has been placed yet.
				if (!ok && (want == 1 || i == want - 1 && !placed.containsKey(name))) ok = seek(name, ward, 90, open);
				// Key halls are sought without a ward centre as a last resort.
				if (!ok && key.contains(name)) seek(name, null, 90, open);
			}
		}
	}

	private boolean seek(String name, CityWards.W ward, int reach, CityPlanner.Seeker.Where where) {
		int before = seeker.out.size();
		// A null ward searches from (0, 0).
		if (!seeker.seekWhere(name, ward == null ? 0 : ward.cx, ward == null ? 0 : ward.cz, reach, where, FRONTS)) return false;
		// The spec just found is the first one added after the size recorded before the search.
		CityLayout.Spec s = seeker.out.get(before);
		count(name);
		int front = (CityModules.door(name) + s.rot()) % 4;
		addLot(s.x(), s.z(), s.w(), s.d(), front, name, s.rot()); return true;
	}

	/// Subdivides every ward part into rows of lots, infills the remaining open cells and
	/// reindexes the raster.
	void pack() {
		for (CityWards.W w : cityWards.wards) for (int[] r : w.parts) split(w, r[0], r[1], r[2], r[3], 0);
		for (CityWards.W w : cityWards.wards) infill(w);
		// The raster index is rebuilt after packing, because the steps before it rewrite cells.
		raster.index();
	}

	/// Turns short runs of open or claimed cells between a street and a building, up to four
	/// deep, into building cells.
	void lineStreets() {
		// The scan covers a fixed window from −36 up to 452 on both axes.
		int lo = -36, hi = 453;
		int[] dx = {1, -1, 0, 0}, dz = {0, 0, 1, -1};
		ArrayList<int[]> mark = new ArrayList<>();
		for (int z = lo; z < hi; z++) for (int x = lo; x < hi; x++) {
			byte k = raster.get(x, z); if (k != 17 && k != 9) continue;
			// Only the first street side that yields a run marks cells for a given cell; the break
			// stops the other sides.
			for (int d = 0; d < 4; d++) { byte nb = raster.get(x + dx[d], z + dz[d]); if (nb != 4 && nb != 13) continue;
				// Walk away from the street until a building cell.
				int reach = 0;
				// The run only marks cells when a building cell is found within four steps; an
				// open stretch longer than that is left as it is.
				for (int s = 1; s <= 4; s++) { byte b = raster.get(x - dx[d] * s, z - dz[d] * s);
					if (b == 10) { reach = s; break; }
					if (b != 17 && b != 9) break; }
				if (reach == 0) continue;
				for (int s = 0; s < reach; s++) mark.add(new int[] {x - dx[d] * s, z - dz[d] * s}); break; }
		}
		// The cells are collected first and written afterwards, so cells turned into buildings in
		// this pass don't extend other runs. The check skips cells marked twice.
		for (int[] m : mark) { if (raster.get(m[0], m[1]) != 17 && raster.get(m[0], m[1]) != 9) continue;
			raster.set(m[0], m[1], (byte) 10); }
	}

	private void infill(CityWards.W w) {
		CityDistrict.Rules r = cityWards.pack.rules(w.type); List<CityStylePack.Building> kit = cityWards.pack.buildings(w.type);
		int minSpan = Integer.MAX_VALUE; for (CityStylePack.Building b : kit) { CityLayout.Module m = cityWards.modules.get(b.module()); if (m != null) minSpan = Math.min(minSpan, Math.min(m.sx(), m.sz())); }
		// A kit with no defined modules leaves the ward without infill.
		if (minSpan == Integer.MAX_VALUE) return;
		// The empty string matches no module, so the first draw leaves nothing out.
		String last = ""; // the previous module is not drawn again next
		for (int z = w.z0; z <= w.z1; z++) for (int x = w.x0; x <= w.x1; x++) {
			// Only open cells that belong to this ward start a building.
			if (raster.get(x, z) != 9 || cityWards.ward(x, z) != w.id + 1) continue;
			for (int side = 0; side < 4; side++) {
				// the neighbour on this side must be a front
				int nx = x + (side == 1 ? -1 : side == 3 ? 1 : 0), nz = z + (side == 0 ? 1 : side == 2 ? -1 : 0);
				if (!CityPlanner.in(raster.get(nx, nz), FRONTS)) continue;
				// enough open room behind and along the front for the smallest module
				if (run(x, z, side, minSpan) < minSpan) continue;
				String placedModule = infillAt(x, z, side, r, kit, last); if (placedModule != null) { last = placedModule; break; }
			}
		}
	}

	/** Open width along the front at (x, z), capped at {@code cap}; 0 unless the cells behind it,
	 *  away from {@code side}, stay open for {@code cap} cells. */
	private int run(int x, int z, int side, int cap) {
		int ax = side == 0 || side == 2 ? 1 : 0, az = 1 - ax, ix = side == 1 ? 1 : side == 3 ? -1 : 0, iz = side == 0 ? -1 : side == 2 ? 1 : 0;
		// The depth test runs cap − 1 cells behind the cell itself; any cell that isn't open makes
		// the result 0.
		for (int k = 1; k < cap; k++) if (raster.get(x + ix * k, z + iz * k) != 9) return 0;
		// The width counts the cell itself, then open cells in the positive direction along the
		// front, then in the negative direction, stopping at cap.
		int n = 1, k = 1; while (k < cap && raster.get(x + ax * k, z + az * k) == 9) { n++; k++; }
		k = 1; while (n < cap && raster.get(x - ax * k, z - az * k) == 9) { n++; k++; }
		return n;
	}

	private String infillAt(int x, int z, int side, CityDistrict.Rules r, List<CityStylePack.Building> kit, String last) {
		// modules in drawn order; the first that fits on either corner wins
		for (String name : order(kit, Integer.MAX_VALUE, Integer.MAX_VALUE, side, last)) {
			CityLayout.Module m = cityWards.modules.get(name);
			// eff is the rotation that turns the module's door toward the given side; an odd value
			// swaps the module's x and z sizes.
			int eff = Math.floorMod(side - CityModules.door(name), 4);
			int fw = (eff & 1) == 0 ? m.sx() : m.sz(), fd = (eff & 1) == 0 ? m.sz() : m.sx();
			int depth = side == 0 || side == 2 ? fd : fw;
			// Modules deeper than the district's row limit are skipped.
			if (depth > r.rowMax()) continue;
			for (int off = 0; off < 2; off++) {
				// anchor the footprint at (x, z), extending either way along the front
				int bx = side == 0 || side == 2 ? (off == 0 ? x : x - fw + 1) : (side == 3 ? x - fw + 1 : x),
						bz = side == 0 || side == 2 ? (side == 0 ? z - fd + 1 : z) : (off == 0 ? z : z - fd + 1);
				int[] f = new int[] {bx, bz, fw, fd};
				if (!free(f) || !spaced(f, side, r.gap())) continue;
				if (!doorOnStreet(f, side)) continue;
				// The lot gets up to four free rows of yard behind the building.
				put(name, f, eff); int[] y = yard(f, side, 4); addLot(y[0], y[1], y[2], y[3], side, name, eff); return name;
			}
		}
		return null;
	}

	/** The three cells facing the middle of the footprint's front side must all be fronts. */
	private boolean doorOnStreet(int[] f, int side) {
		int n = side == 0 || side == 2 ? f[2] : f[3];
		// The three cells are centred on n/2; for n = 7 they are offsets 2, 3 and 4.
		for (int i = n / 2 - 1; i <= n / 2 + 1; i++) {
			int fx = side == 1 ? f[0] - 1 : side == 3 ? f[0] + f[2] : f[0] + i, fz = side == 0 ? f[1] + f[3] : side == 2 ? f[1] - 1 : f[1] + i;
			if (!CityPlanner.in(raster.get(fx, fz), FRONTS)) return false;
		}
		return true;
	}

	/** No building cell within {@code gap} cells of either flank of the footprint. */
	private boolean spaced(int[] f, int side, int gap) {
		// A gap of zero or less disables the check.
		if (gap <= 0) return true;
		boolean alongX = side == 0 || side == 2;
		for (int g = 1; g <= gap; g++) {
			for (int i = 0; i < (alongX ? f[3] : f[2]); i++) {
				int px = alongX ? f[0] - g : f[0] + i, pz = alongX ? f[1] + i : f[1] - g;
				int qx = alongX ? f[0] + f[2] - 1 + g : f[0] + i, qz = alongX ? f[1] + i : f[1] + f[3] - 1 + g;
				if (raster.get(px, pz) == 10 || raster.get(qx, qz) == 10) return false;
			}
		} return true;
	}

	/** Whether any cell of the strip touches a front. */
	private boolean besideFront(int[] s) {
		for (int z = s[1]; z < s[1] + s[3]; z++) for (int x = s[0]; x < s[0] + s[2]; x++)
			for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
				if (CityPlanner.in(raster.get(x + d[0], z + d[1]), FRONTS)) return true; return false;
	}

	/** Grows the footprint away from its front through free rows, at most {@code reach} of them. */
	private int[] yard(int[] f, int side, int reach) {
		int x = f[0], z = f[1], w = f[2], d = f[3];
		for (int k = 0; k < reach; k++) {
			int[] s = switch (side) {
				case 0 -> new int[] {x, z - 1, w, 1}; case 1 -> new int[] {x + w, z, 1, d};
				case 2 -> new int[] {x, z + d, w, 1}; default -> new int[] {x - 1, z, 1, d}; };
			// Growth stops at the first strip that isn't fully open.
			if (!free(s)) break;
			switch (side) { case 0 -> {z--; d++;} case 1 -> w++; case 2 -> d++; default -> {x--; w++;} }
		}
		return new int[] {x, z, w, d};
	}

	private boolean[] fronts(int X0, int Z0, int X1, int Z1) {
		boolean[] r = new boolean[4];
		for (int s = 0; s < 4; s++) {
			int hit = 0, len = s == 0 || s == 2 ? X1 - X0 + 1 : Z1 - Z0 + 1, run = 0, longest = 0;
			// Walk the cells just outside this side, counting fronts and the longest run of them.
			for (int i = 0; i < len; i++) {
				int x = s == 0 || s == 2 ? X0 + i : s == 1 ? X0 - 1 : X1 + 1, z = s == 0 ? Z1 + 1 : s == 2 ? Z0 - 1 : Z0 + i;
				if (CityPlanner.in(raster.get(x, z), FRONTS)) { hit++; if (++run > longest) longest = run; } else run = 0;
			}
			// A side fronts a street with a run of six or half its length, and at least three cells.
			r[s] = (longest >= 6 || hit * 2 >= len) && hit >= 3;
		} return r;
	}

	/** World rectangle at {@code along} cells along the block's {@code side} and {@code inset} cells in from it. */
	static int[] local(int x0, int z0, int x1, int z1, int side, int along, int inset, int alongLen, int inwardLen) {
		return switch (side) {
			case 0 -> new int[] {x0 + along, z1 - inset - inwardLen + 1, alongLen, inwardLen};
			case 1 -> new int[] {x0 + inset, z0 + along, inwardLen, alongLen};
			case 2 -> new int[] {x0 + along, z0 + inset, alongLen, inwardLen};
			default -> new int[] {x1 - inset - inwardLen + 1, z0 + along, inwardLen, alongLen};
		};
	}

	private void split(CityWards.W w, int x0, int z0, int x1, int z1, int depth) {
		// Blocks narrower than three cells on either axis are left alone; depth 24 bounds the
		// recursion.
		if (x1 - x0 < 2 || z1 - z0 < 2 || depth > 24) return;
		CityDistrict.Rules r = cityWards.pack.rules(w.type);
		boolean[] fr = fronts(x0, z0, x1, z1);
		// Front on the longest street side; the salt rotates the tie order.
		int f = -1, fscore = -1, salt = (int) (CityOutline.hash(cityWards.city, 5000 + x0 * 31 + z0 * 977) & 0xFFFF);
		for (int k = 0; k < 4; k++) { int s = (k + salt) % 4; if (fr[s]) { int along = s == 0 || s == 2 ? x1 - x0 + 1 : z1 - z0 + 1;
			// Only a strictly longer side replaces the choice, so on a tie the side reached first
			// from the salt's start wins.
			if (along > fscore) { fscore = along; f = s; } } }
		if (f < 0) return;
		int along = f == 0 || f == 2 ? x1 - x0 + 1 : z1 - z0 + 1, deep = f == 0 || f == 2 ? z1 - z0 + 1 : x1 - x0 + 1;
		int laneW = r.laneW();
		int BACK = (f + 2) % 4, SE = (f + 1) % 4, SO = (f + 3) % 4;
		// Each half must keep at least six rows; d is clamped so both halves stay between six and
		// rowMax.
		if (fr[BACK] && deep >= 2 * 6 && deep <= 2 * r.rowMax() + 1) {
			// Streets front and back: cut into two back-to-back halves.
			int d = Math.clamp(deep / 2, 6, Math.min(r.rowMax(), deep - 6));
			int[] a = local(x0, z0, x1, z1, f, 0, 0, along, d), b = local(x0, z0, x1, z1, f, 0, d, along, deep - d);
			split(w, a[0], a[1], a[0] + a[2] - 1, a[1] + a[3] - 1, depth + 1);
			split(w, b[0], b[1], b[0] + b[2] - 1, b[1] + b[3] - 1, depth + 1);
			return;
		}
		// Too deep for one row: halve it, carve a lane parallel to the front, or cut an alley across.
		if (deep > r.rowMax()) {
			boolean sideOpen = fr[SE] || fr[SO];
			if (fr[BACK] && deep <= 2 * r.rowMax() + 1) {
				// Non-compound districts shift the cut by −1, 0 or +1.
				int d = deep / 2 + (r.compound() ? 0 : (salt >> 4) % 3 - 1);
				int[] a = local(x0, z0, x1, z1, f, 0, 0, along, d), b = local(x0, z0, x1, z1, f, 0, d, along, deep - d);
				split(w, a[0], a[1], a[0] + a[2] - 1, a[1] + a[3] - 1, depth + 1);
				split(w, b[0], b[1], b[0] + b[2] - 1, b[1] + b[3] - 1, depth + 1);
				return;
			}
			if (sideOpen && deep >= 2 * r.rowMin() + laneW) {
				// The lane sits behind a front band within the row limits, shifted by the salt.
				int d = Math.min(r.rowMax(), Math.max(r.rowMin(), deep - laneW - r.rowMax()));
				// This leaves at least rowMin rows behind the lane.
				d = Math.min(d, deep - laneW - r.rowMin());
				// The salt adds between 0 and the remaining slack, never pushing the back part
				// below rowMin.
				if (r.rowMax() > r.rowMin() && d < r.rowMax()) d += Math.floorMod(salt >> 6, Math.min(r.rowMax(), deep - laneW - r.rowMin()) - d + 1);
				int[] lane = local(x0, z0, x1, z1, f, 0, d, along, laneW);
				cityWards.paint(lane[0], lane[1], lane[0] + lane[2] - 1, lane[1] + lane[3] - 1,
						laneW <= 2 ? (byte) 12 : (byte) 5, laneW <= 2 ? "alley" : "lane", (byte) 9);
				int[] a = local(x0, z0, x1, z1, f, 0, 0, along, d), b = local(x0, z0, x1, z1, f, 0, d + laneW, along, deep - d - laneW);
				split(w, a[0], a[1], a[0] + a[2] - 1, a[1] + a[3] - 1, depth + 1);
				split(w, b[0], b[1], b[0] + b[2] - 1, b[1] + b[3] - 1, depth + 1);
				return;
			}
			// no room for a lane: cut an alley across when both parts can still take a row
			else if (along >= 2 * r.rowMin() + 2 && (!r.compound() || along >= 40)) {
				int al = Math.min(laneW, 2); int lane = along / 2 - al / 2 + ((salt >> 8) % 5 - 2);
				// Both parts keep at least rowMin cells along the front.
				lane = Math.clamp(lane, r.rowMin(), along - r.rowMin() - al);
				int[] lr = local(x0, z0, x1, z1, f, lane, 0, al, deep);
				cityWards.paint(lr[0], lr[1], lr[0] + lr[2] - 1, lr[1] + lr[3] - 1, (byte) 12, "alley", (byte) 9);
				int[] a = local(x0, z0, x1, z1, f, 0, 0, lane, deep), b = local(x0, z0, x1, z1, f, lane + al, 0, along - lane - al, deep);
				split(w, a[0], a[1], a[0] + a[2] - 1, a[1] + a[3] - 1, depth + 1);
				split(w, b[0], b[1], b[0] + b[2] - 1, b[1] + b[3] - 1, depth + 1);
				return;
			}
		}
		// When no cut was made, the block gets a front row up to rowMax deep.
		row(w, x0, z0, x1, z1, f, along, Math.min(deep, r.rowMax()));
		// the back side first, then the other street sides, get rows too
		for (int s = 1; s < 4; s++) { int side = (f + (s == 1 ? 2 : s == 2 ? 1 : 3)) % 4; if (!fr[side]) continue;
			int a2 = side == 0 || side == 2 ? x1 - x0 + 1 : z1 - z0 + 1, d2 = side == 0 || side == 2 ? z1 - z0 + 1 : x1 - x0 + 1;
			row(w, x0, z0, x1, z1, side, a2, Math.min(d2, r.rowMax())); }
	}

	private void row(CityWards.W w, int x0, int z0, int x1, int z1, int side, int along, int deep) {
		CityDistrict.Rules r = cityWards.pack.rules(w.type); List<CityStylePack.Building> kit = cityWards.pack.buildings(w.type);
		CityStylePack.Compound cd = cityWards.pack.compound(w.type);
		// rev lays the row out from the far end.
		boolean rev = (CityOutline.hash(cityWards.city, 7000 + x0 * 17 + z0 * 7919) & 1L) != 0;
		String last = ""; int a = 0; List<String> order = null;
		while (a < along) {
			int rem = along - a;
			// Compound districts try a walled compound first when the row is long and deep enough.
			if (r.compound() && deep >= COMPOUND && rem >= COMPOUND && !cd.mains().isEmpty()) {
				int w2 = Math.min(rem, COMPOUND + (int) Math.floorMod(CityOutline.hash(cityWards.city, 8000 + pick++), 16L));
				// A leftover too short for another compound joins this one on short rows.
				if (rem - w2 < COMPOUND && rem - w2 > 0 && rem <= 40) w2 = rem;
				int px = rev ? along - a - w2 : a;
				int[] z = local(x0, z0, x1, z1, side, px, 0, w2, deep);
				// A compound resets the last module and the draw order.
				if (compound(w, z, side, cd)) { a += w2 + r.gap(); last = ""; order = null; continue; }
			}
			String bestName = null; int[] bestFoot = null; int bestRot = 0;
			// The same draw order is reused while cells are skipped, and is redrawn only after a
			// placement.
			if (order == null) order = order(kit, rem, deep, side, last);
			for (String name : order) {
				CityLayout.Module m = cityWards.modules.get(name); int eff = Math.floorMod(side - CityModules.door(name), 4);
				int fw = (eff & 1) == 0 ? m.sx() : m.sz(), fd = (eff & 1) == 0 ? m.sz() : m.sx();
				int depth = side == 0 || side == 2 ? fd : fw, width = side == 0 || side == 2 ? fw : fd;
				if (width > rem || depth > deep) continue;
				int px = rev ? along - a - width : a;
				int[] f = local(x0, z0, x1, z1, side, px, 0, width, depth);
				if (!free(f) || !seeker.fronts(f[0], f[1], f[2], f[3], side, FRONTS)) continue;
				bestName = name; bestFoot = f; bestRot = eff; break;
			}
			// When nothing fits, the row moves on one cell.
			if (bestName == null) { a++; continue; }
			order = null;
			int breadth = side == 0 || side == 2 ? bestFoot[2] : bestFoot[3]; put(bestName, bestFoot, bestRot);
			int px = rev ? along - a - breadth : a;
			// The lot extends behind the building through free rows not beside a front: up to four
			// rows, or to the full depth when little is left.
			int depth2 = side == 0 || side == 2 ? bestFoot[3] : bestFoot[2];
			// When five or fewer rows would be left behind the building, the lot can take the full
			// depth.
			int rise = deep - depth2 <= 5 ? deep : Math.min(deep, depth2 + 4);
			while (depth2 < rise) {
				int[] s3 = local(x0, z0, x1, z1, side, px, depth2, breadth, 1);
				// A strip beside a front is left unclaimed, so the next lot can front it.
				if (!free(s3) || besideFront(s3)) break; depth2++;
			}
			int[] rear = local(x0, z0, x1, z1, side, px, 0, breadth, depth2);
			addLot(rear[0], rear[1], rear[2], rear[3], side, bestName, bestRot); last = bestName;
			a += breadth + r.gap();
		}
	}

	/** Candidate modules in weighted random order, leaving out the last module, capped modules and
	 *  modules without a definition. Required modules not yet placed weigh six times as much. */
	private List<String> order(List<CityStylePack.Building> kit, int along, int deep, int side, String last) {
		// Built once on first use, because the field is left unset in the constructor.
		if (required == null) required = Set.copyOf(cityWards.pack.required());
		ArrayList<CityStylePack.Building> pool = new ArrayList<>(); int[] weights = new int[kit.size()]; long total = 0;
		for (CityStylePack.Building b : kit) {
			if (b.module().equals(last) || capped(b.module()) || !cityWards.modules.containsKey(b.module())) continue;
			weights[pool.size()] = weight(b); total += weights[pool.size()]; pool.add(b);
		}
		// Each call consumes one pick, so two orders drawn for the same row still differ.
		long h = CityOutline.hash(cityWards.city, 9000 + pick++); int salt = pick; return new Draw(pool, weights, total, h, salt);
	}

	/** Weighted draw without replacement, made lazily: each element is drawn when first read. */
	private static final class Draw extends AbstractList<String> {
		private final ArrayList<CityStylePack.Building> pool; private final int[] weights; private final int salt;
		private final ArrayList<String> out; private long total, hash; private int count;
		Draw(ArrayList<CityStylePack.Building> pool, int[] weights, long total, long hash, int salt) {
			this.pool = pool; this.weights = weights; this.total = total; this.hash = hash; this.salt = salt;
			this.count = pool.size(); this.out = new ArrayList<>(count);
		}
		private boolean upTo(int k) { while (out.size() <= k) {
			// The list ends when the pool is empty or every remaining weight is zero, so
			// zero-weight modules are never drawn.
			if (count <= 0 || total <= 0) return false;
			// Advances the hash after each roll, so successive draws from one list differ while
			// the sequence stays fixed for a given city and pick.
			long roll = Math.floorMod(hash, total); hash = Long.rotateLeft(hash * -7046029254386353131L, 17) ^ salt;
			// Subtracts weights until the roll goes negative; the clamp keeps a roll that runs off
			// the end on the last element. With weights 2, 1, 3 (total 6), a roll of 2 picks index
			// 1.
			int i = 0; for (; i < count; i++) { roll -= weights[i]; if (roll < 0) break; } i = Math.min(i, count - 1);
			// Removes the drawn element and closes its weight gap, so no module is drawn twice and
			// the total always equals the sum of the remaining weights.
			CityStylePack.Building b = pool.remove(i); total -= weights[i]; System.arraycopy(weights, i + 1, weights, i, count - 1 - i); count--;
			out.add(b.module()); } return true; }
		@Override public String get(int k) { if (!upTo(k)) throw new IndexOutOfBoundsException(k); return out.get(k); }
		/**
		 * Forces every remaining draw, so calling size turns the lazy order into a full one.
		 */
		@Override public int size() { upTo(Integer.MAX_VALUE - 1); return out.size(); }
		@Override public Iterator<String> iterator() { return new Iterator<>() {
			private int i; @Override public boolean hasNext() { return upTo(i); }
			@Override public String next() { if (!upTo(i)) throw new NoSuchElementException(); return out.get(i++); } }; }
	}

	/**
	 * Required modules weigh six times as much only until their first placement; after that they
	 * weigh the same as the rest.
	 */
	private int weight(CityStylePack.Building b) { return b.weight() * (required.contains(b.module()) && !placed.containsKey(b.module()) ? 6 : 1); }

	private boolean free(int[] f) {
		for (int z = f[1]; z < f[1] + f[3]; z++) for (int x = f[0]; x < f[0] + f[2]; x++)
			if (raster.get(x, z) != 9) return false; return true;
	}
	private void put(String name, int[] f, int rot) {
		seeker.out.add(new CityLayout.Spec("module", name, f[0], f[1], f[2], f[3], rot, cityWards.floor, 0, 0)); count(name);
		for (int z = f[1]; z < f[1] + f[3]; z++) for (int x = f[0]; x < f[0] + f[2]; x++) raster.set(x, z, (byte) 10);
	}
	/** @param front side the door faces (0=+z 1=-x 2=-z 3=+x) */
	private void addLot(int x, int z, int w, int d, int front, String module, int rot) {
		int id = lots.size(), mx = x + w / 2, mz = z + d / 2;
		int sx = front == 1 ? x - 1 : front == 3 ? x + w : mx, sz = front == 0 ? z + d : front == 2 ? z - 1 : mz;
		// Street and ward ids are stored one higher; −1 means outside or none.
		int street = cityWards.inside(sx, sz) ? cityWards.streetIds[CityWards.idx(sx, sz)] - 1 : -1;
		int ward = cityWards.inside(mx, mz) ? cityWards.wardIds[CityWards.idx(mx, mz)] - 1 : -1;
		CityDistrict dist = cityWards.inside(mx, mz) && cityWards.districtIds[CityWards.idx(mx, mz)] > 0 ? CityDistrict.values()[cityWards.districtIds[CityWards.idx(mx, mz)] - 1] : null;
		lots.add(new CityPlanner.Lot(id, ward, dist, x, z, w, d, front, street, module, rot));
		for (int zz = z; zz < z + d; zz++) for (int xx = x; xx < x + w; xx++) if (cityWards.inside(xx, zz)) {
			int i = CityWards.idx(xx, zz); byte k = raster.get(xx, zz);
			// A cell belongs to the first lot that claims it; only open, building or wall cells
			// are tagged.
			if (cityWards.lotIds[i] == 0 && (k == 9 || k == 10 || k == 16)) cityWards.lotIds[i] = (short) (id + 1);
			// Only open cells tagged for this lot are turned into claimed cells.
			if (k == 9 && cityWards.lotIds[i] == id + 1) raster.set(xx, zz, (byte) 17); } // open cells of this lot become claimed
	}

	/** Places wells, or stalls and booths in busy districts, on open courts and reserves the space
	 *  around each spot, also where nothing is placed. */
	void courtyards() {
		for (CityWards.W w : cityWards.wards) {
			if (w.type == CityDistrict.GARRISON || w.type == CityDistrict.CORE) continue;
			boolean mk = w.type == CityDistrict.MARKET || w.type == CityDistrict.ENTERTAINMENT || w.type == CityDistrict.CARAVANSERAI;
			int n = 0;
			// Candidate spots are every third cell, each needing a fully open 11 × 11 square
			// around it.
			for (int z = w.z0; z <= w.z1; z += 3) for (int x = w.x0; x <= w.x1; x += 3) {
				if (cityWards.ward(x, z) != w.id + 1 || raster.get(x, z) != 9 || !open(x - 5, z - 5, 11, 11)) continue;
				// Busy districts place a booth on every third spot and a stall on the others;
				// other districts place a well on every other spot.
				String name = mk ? cityWards.pack.module(n % 3 == 2 ? "booth" : "stall") : (n % 2 == 0 ? cityWards.pack.module("well") : null); n++;
				// Spots with no module are still reserved, which keeps the court open.
				if (name == null || !cityWards.modules.containsKey(name)) { reserve(x - 5, z - 5, 11, 11); continue; }
				CityLayout.Module m = cityWards.modules.get(name); int eff = (int) Math.floorMod(CityOutline.hash(cityWards.city, 9500 + x * 31 + z), 2L);
				int fw = eff == 0 ? m.sx() : m.sz(), fd = eff == 0 ? m.sz() : m.sx();
				put(name, new int[] {x - fw / 2, z - fd / 2, fw, fd}, eff); reserve(x - 5, z - 5, 11, 11);
			}
		}
		raster.index();
	}

	private boolean open(int x, int z, int w, int d) {
		for (int b = z; b < z + d; b++) for (int a = x; a < x + w; a++) if (raster.get(a, b) != 9) return false; return true; }
	private void reserve(int x, int z, int w, int d) {
		for (int b = z; b < z + d; b++) for (int a = x; a < x + w; a++) if (raster.get(a, b) == 9) raster.set(a, b, (byte) 17); }

	/** Walled compound on a free lot: a gate in the middle of the front, a main hall centred at
	 *  the back, and a side hall on each hand between them when there is room. */
	private boolean compound(CityWards.W w, int[] z, int side, CityStylePack.Compound cd) {
		if (!free(z)) return false;
		int X0 = z[0], Z0 = z[1], X1 = z[0] + z[2] - 1, Z1 = z[1] + z[3] - 1;
		int along = side == 0 || side == 2 ? z[2] : z[3], d = side == 0 || side == 2 ? z[3] : z[2];
		// The 5-wide gate must front a street.
		int[] gate = local(X0, Z0, X1, Z1, side, along / 2 - 2, 0, 5, 1);
		if (!seeker.fronts(gate[0], gate[1], gate[2], gate[3], side, FRONTS)) return false;
		long h = CityOutline.hash(cityWards.city, 8500 + X0 * 13 + Z0 * 101);
		// Main hall: the first that fits, starting at a hashed index.
		String main = null; int[] foot = null; int mr = 0, mi = cd.mains().size();
		for (int k = 0; k < mi; k++) {
			String name = cd.mains().get(Math.floorMod(h + k, mi)); CityLayout.Module m = cityWards.modules.get(name); if (m == null) continue;
			int eff = Math.floorMod(side - CityModules.door(name), 4), fw = (eff & 1) == 0 ? m.sx() : m.sz(), fd = (eff & 1) == 0 ? m.sz() : m.sx();
			int cross = side == 0 || side == 2 ? fw : fd, ins = side == 0 || side == 2 ? fd : fw;
			// The main hall must leave a one-cell margin on both flanks and at least four rows in
			// front of it.
			if (cross > along - 2 || ins > d - 2 - 4) continue;
			// The hall is centred along the front and sits against the back wall.
			main = name; mr = eff; foot = local(X0, Z0, X1, Z1, side, (along - cross) / 2, d - 1 - ins, cross, ins); break;
		}
		if (main == null) return false;
		// Perimeter wall.
		for (int b = Z0; b <= Z1; b++) for (int a = X0; a <= X1; a++)
			if (a == X0 || a == X1 || b == Z0 || b == Z1) raster.set(a, b, (byte) 16);
		String gatehouse = null; int gi = 0;
		for (String gn : cd.gates()) {
			CityLayout.Module m = cityWards.modules.get(gn); if (m == null) continue;
			int eff = Math.floorMod(side - CityModules.door(gn), 4), fw = (eff & 1) == 0 ? m.sx() : m.sz(), fd = (eff & 1) == 0 ? m.sz() : m.sx();
			int ga = side == 0 || side == 2 ? fw : fd, gd = side == 0 || side == 2 ? fd : fw;
			// A gatehouse must leave room on both sides along the front and be at most nine deep.
			if (ga > along - 6 || gd > 9) continue;
			int[] gf = local(X0, Z0, X1, Z1, side, (along - ga) / 2, 0, ga, gd);
			putOver(gn, gf, eff); gatehouse = gn; gi = gd; break;
		}
		// Without a gatehouse the gate cells become a front.
		if (gatehouse == null) for (int b = gate[1]; b < gate[1] + gate[3]; b++) for (int a = gate[0]; a < gate[0] + gate[2]; a++) raster.set(a, b, (byte) 20);
		putOver(main, foot, mr); int mainIns = side == 0 || side == 2 ? foot[3] : foot[2];
		// Side halls fill the depth between the gate and the main hall, one per hand.
		int t0 = gatehouse == null ? 3 : gi + 1, t1 = d - 1 - mainIns - 1, maxAlong = (along - 7) / 2;
		// The band must be at least seven rows deep.
		for (int hand = 0; hand < 2 && t1 - t0 >= 7; hand++) {
			for (int k = 0; k < cd.sides().size(); k++) {
				// Each side hall faces across the yard.
				int want = side == 0 || side == 2 ? (hand == 0 ? 3 : 1) : (hand == 0 ? 0 : 2);
				String name = cd.sides().get(Math.floorMod(h + 3 + k + hand, cd.sides().size())); CityLayout.Module m = cityWards.modules.get(name); if (m == null) continue;
				int eff = Math.floorMod(want - CityModules.door(name), 4), fw = (eff & 1) == 0 ? m.sx() : m.sz(), fd = (eff & 1) == 0 ? m.sz() : m.sx();
				int acr = side == 0 || side == 2 ? fw : fd, ins = side == 0 || side == 2 ? fd : fw;
				if (acr > maxAlong || ins > t1 - t0) continue;
				int a = hand == 0 ? 1 : along - 1 - acr;
				// The hall is centred in the band.
				int t = t0 + (t1 - t0 - ins) / 2;
				int[] fh = local(X0, Z0, X1, Z1, side, a, t, acr, ins); if (!free(fh)) continue;
				putOver(name, fh, eff); break;
			}
		}
		// The lot covers the whole walled rectangle and is recorded under the main hall.
		addLot(X0, Z0, z[2], z[3], side, main, mr);
		return true;
	}
	/** Places a module without checking the cells and marks its footprint as building cells. */
	private void putOver(String name, int[] f, int rot) {
		seeker.out.add(new CityLayout.Spec("module", name, f[0], f[1], f[2], f[3], rot, cityWards.floor, 0, 0)); count(name);
		for (int b = f[1]; b < f[1] + f[3]; b++) for (int a = f[0]; a < f[0] + f[2]; a++) raster.set(a, b, (byte) 10);
	}
}
