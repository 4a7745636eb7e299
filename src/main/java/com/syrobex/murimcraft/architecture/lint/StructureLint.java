package com.syrobex.murimcraft.architecture.lint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Structural-support rules run over a {@link LintView}.
 *
 * <p>Scope: geometry and attachment only.
 */
public final class StructureLint {

	private StructureLint() {
	}

	/** One finding, located so it can be selected in-game. */
	public record Hit(String rule, int x, int y, int z, String detail) {

		@Override
		public String toString() {
			return rule + " @" + x + "," + y + "," + z + (detail.isEmpty() ? "" : " " + detail);
		}
	}

	/** Every rule this lint knows. */
	public static final List<String> RULES = List.of("floating", "gravity", "unsupported", "on_air", "bed_half",
			"door_blocked", "door_void", "stairs_face_wall", "stairs_soffit_reversed", "stairs_slope_reversed",
			"stairs_odd_in_run", "stairs_mirror", "pane_lonely", "plant_soil", "crop_soil", "fluid_spill", "roof_gap",
			"street_prop");

	/**
	 * Horizontal offsets as {dx, dz}, indexed N, E, S, W; north is -z and east is +x.
	 */
	private static final int[][] H = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } }; // N,E,S,W

	/** Horizontal unit vector for a facing, or {@code null} when the value is not a horizontal facing. */
	static int[] dir(String facing) {

		// A null facing maps to the empty string so the switch cannot throw; it then falls to the
		// default and yields null.
		return switch (facing == null ? "" : facing) {
			case "north" -> H[0];
			case "east" -> H[1];
			case "south" -> H[2];
			case "west" -> H[3];
			default -> null;
		};
	}

	/** Ground a plant may grow from. */
	private static final Set<String> SOIL = Set.of("grass_block", "dirt", "coarse_dirt", "podzol", "rooted_dirt",
			"moss_block", "pale_moss_block", "mud", "muddy_mangrove_roots", "farmland", "mycelium", "sand", "red_sand",
			"suspicious_sand", "clay", "dirt_path", "soul_sand", "soul_soil", "crimson_nylium", "warped_nylium",
			"netherrack", "gravel");

	/** Plant ids that hang or float rather than stand on soil; they are not checked. */
	private static final Set<String> HANGS_FREE = Set.of("vine", "glow_lichen", "hanging_roots", "spore_blossom",
			"cave_vines", "cave_vines_plant", "weeping_vines", "weeping_vines_plant", "twisting_vines",
			"twisting_vines_plant", "lily_pad", "seagrass", "tall_seagrass", "kelp", "kelp_plant", "big_dripleaf",
			"big_dripleaf_stem", "small_dripleaf");

	/**
	 * Offsets that link two cells "structurally touch". Face (dist 1) plus edge (dist 2): two blocks that only meet at
	 * a corner are not a real load path, so corners do not count.
	 */
	private static final int[][] LINKS;

	static {
		ArrayList<int[]> l = new ArrayList<>();
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = -1; dy <= 1; dy++)
				for (int dz = -1; dz <= 1; dz++) {
					// n is the count of nonzero axes: 1 is a shared face, 2 a shared edge, 3 a
					// corner only, which is left out. This gives 6 + 12 = 18 offsets.
					int n = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
					if (n == 1 || n == 2)
						l.add(new int[] { dx, dy, dz });
				}
		LINKS = l.toArray(new int[0][]);
	}

	/** Run every rule and return the findings. */
	public static List<Hit> run(LintView v) {

		ArrayList<Hit> out = new ArrayList<>();
		// The flood fill runs first, so floating hits come ahead of the per-cell ones in the
		// output.
		floating(v, out);
		for (int y = v.minY(); y <= v.maxY(); y++)
			for (int z = v.minZ(); z <= v.maxZ(); z++)
				for (int x = v.minX(); x <= v.maxX(); x++) {
					Bs b = v.at(x, y, z);
					if (b == null || b.air())
						continue;
					cell(v, b, x, y, z, out);
				}
		roofGaps(v, out);
		streets(v, out);
		// One finding per rule and position.
		HashSet<String> seen = new HashSet<>();
		// The key joins rule and x without a separator, so rule names that end in a digit could
		// merge keys. The first hit for each key is kept, so the earlier rule's detail wins.
		out.removeIf(h -> !seen.add(h.rule + h.x + "," + h.y + "," + h.z));
		return out;
	}

	private static boolean isAir(Bs b) {

		// Null, which means outside the view, counts as not air. Checks built on this never report
		// at the view's edge.
		return b != null && b.air();
	}

	/** The per-kind support rules for one cell. Independent rules: a cell can fail more than one. */
	private static void cell(LintView v, Bs b, int x, int y, int z, List<Hit> out) {

		Bs below = v.at(x, y - 1, z);
		Bs above = v.at(x, y + 1, z);
		// Past the bottom of the view the support is unknown, so the "rests on" checks skip that
		// row.
		boolean bottomEdge = below == null;
		switch (b.kind()) {

			case GRAVITY -> {
				if (isAir(below))
					out.add(new Hit("gravity", x, y, z, b.id() + " over air"));
			}

			case LANTERN -> {
				if ("true".equals(b.prop("hanging"))) {
					// A hanging lantern at the top edge (above == null) passes.
					if (above != null && !hangFrom(above))
						out.add(new Hit("unsupported", x, y, z, "hanging " + b.id() + " under " + above.id()));
				} else if (!bottomEdge && !below.rest() && below.kind() != Bs.Kind.CHAIN)
					out.add(new Hit("unsupported", x, y, z, "standing " + b.id() + " on " + below.id()));
			}

			case TORCH, SIGN, BANNER -> {
				if (!bottomEdge && !below.rest())
					out.add(new Hit("unsupported", x, y, z, b.id() + " on " + below.id()));
			}

			// Wall props and ladders are judged by the block behind them, not the one below.
			case WALL_TORCH, WALL_SIGN, WALL_BANNER, LADDER -> behind(v, b, x, y, z, out);

			case HANGING_SIGN -> {
				if (!b.id().contains("wall_hanging") && above != null && !hangFrom(above))
					out.add(new Hit("unsupported", x, y, z, b.id() + " under " + above.id()));
			}

			case CHAIN -> {
				// Only vertical chains (no axis, or axis "y") are checked. A chain fails only when
				// it is air on both ends; a null end counts as held.
				if (!"x".equals(b.prop("axis")) && !"z".equals(b.prop("axis")) && isAir(above) && isAir(below))
					out.add(new Hit("unsupported", x, y, z, "chain in mid air"));
			}

			case ATTACHED -> {
				String face = b.prop("face");
				// With no "face" property, an id containing "wall" means a wall mount; any other
				// id is treated as standing on the floor.
				if ("floor".equals(face) || (face == null && !b.id().contains("wall"))) {
					if (!bottomEdge && !below.rest())
						out.add(new Hit("unsupported", x, y, z, b.id() + " on " + below.id()));
				} else if ("ceiling".equals(face)) {
					if (isAir(above))
						out.add(new Hit("unsupported", x, y, z, b.id() + " under air"));
				} else
					behind(v, b, x, y, z, out);
			}

			case BED -> {
				if (isAir(below))
					out.add(new Hit("on_air", x, y, z, b.id() + " over air"));
				int[] f = dir(b.prop("facing"));
				if (f != null) {
					// The foot half points along facing toward the head. The head looks the other
					// way, so s flips the offset.
					int s = "head".equals(b.prop("part")) ? -1 : 1;
					Bs other = v.at(x + f[0] * s, y, z + f[1] * s);
					// A missing partner or a partner of the same part fails. For example, two
					// "foot" halves side by side are both reported. A cell outside the view
					// passes.
					if (other != null && (other.kind() != Bs.Kind.BED || b.prop("part").equals(other.prop("part"))))
						out.add(new Hit("bed_half", x, y, z, b.id() + " " + b.prop("part") + " without its other half"));
				}
			}

			case CONTAINER, FLAT -> {
				// Full cubes are exempt, and so are props mounted on a ceiling or wall through
				// "attachment". The two-argument prop call defaults to "" so contains() is safe.
				if (!bottomEdge && !below.rest() && !b.full() && !"ceiling".equals(b.prop("attachment"))
						&& !b.prop("attachment", "").contains("wall"))
					out.add(new Hit("on_air", x, y, z, b.id() + " on " + below.id()));
			}

			case DOOR -> {
				if ("lower".equals(b.prop("half")))
					door(v, b, x, y, z, out);
			}

			case STAIRS -> stairs(v, b, x, y, z, out);

			case PANE -> {
				boolean any = false;
				for (int[] d : H) {
					Bs n = v.at(x + d[0], y, z + d[1]);
					if (n == null || n.kind() == Bs.Kind.PANE || n.full() || n.kind() == Bs.Kind.WALL)
						any = true;
				}
				if (!any)
					out.add(new Hit("pane_lonely", x, y, z, b.id() + " joins nothing"));
			}

			case CROP -> {
				if (!bottomEdge && !below.id().equals("farmland"))
					out.add(new Hit("crop_soil", x, y, z, b.id() + " on " + below.id()));
			}

			case PLANT -> plant(b, below, x, y, z, out);

			case FLUID -> {
				String level = b.prop("level");
				// Only source blocks (level absent or "0") go on to the air check. Any other level
				// is reported as flowing at once.
				if (level != null && !"0".equals(level))
					out.add(new Hit("fluid_spill", x, y, z, "flowing " + b.id()));
				else {
					boolean spill = isAir(below);
					for (int[] d : H)
						spill |= isAir(v.at(x + d[0], y, z + d[1]));
					if (spill)
						out.add(new Hit("fluid_spill", x, y, z, b.id() + " next to air"));
				}
			}

			default -> {
				// Kinds with no support rule of their own.
			}
		}
	}

	/** True when {@code above} can hold something by its underside: anything but air and the listed props. */
	private static boolean hangFrom(Bs above) {

		// Air always fails. Small props and non-solid kinds cannot carry anything hung beneath
		// them.
		return !above.air() && switch (above.kind()) {
			case TORCH, SIGN, BANNER, WALL_TORCH, FLAT, CROP, PLANT, FLUID -> false;
			default -> true;
		};
	}

	/** A wall-mounted prop needs the block it is flush against on the opposite side of its {@code facing}. */
	private static void behind(LintView v, Bs b, int x, int y, int z, List<Hit> out) {

		int[] f = dir(b.prop("facing"));
		if (f == null)
			return;
		Bs back = v.at(x - f[0], y, z - f[1]);
		// Only the block opposite facing counts as the mount. A chain there is accepted as
		// support, and a cell outside the view passes.
		if (back != null && (back.air() || (!back.rest() && back.kind() != Bs.Kind.CHAIN)))
			out.add(new Hit("unsupported", x, y, z, b.id() + " on " + back.id()));
	}

	/**
	 * Plants stand on soil; mushrooms, roots, carpets, petals and the like only need something to rest on; vines and
	 * lily pads hang or float, so they are not checked.
	 */
	private static void plant(Bs b, Bs below, int x, int y, int z, List<Hit> out) {

		// The upper half of a tall plant and a column of the same plant stacked on itself are only
		// checked at their base.
		if (below == null || "upper".equals(b.prop("half")) || below.id().equals(b.id()))
			return;
		// The namespace is stripped so the bare ids in SOIL and HANGS_FREE match both
		// "minecraft:x" and "x".
		String id = b.id().contains(":") ? b.id().substring(b.id().indexOf(':') + 1) : b.id();
		if (HANGS_FREE.contains(id))
			return;
		if (id.endsWith("mushroom") || id.endsWith("fungus") || id.endsWith("roots") || id.endsWith("carpet")
				|| id.equals("leaf_litter") || id.equals("pink_petals") || id.equals("wildflowers")
				|| id.endsWith("propagule") || id.contains("coral")) {
			if (!below.rest())
				out.add(new Hit("plant_soil", x, y, z, b.id() + " on " + below.id()));
			return;
		}
		String soil = below.id().contains(":") ? below.id().substring(below.id().indexOf(':') + 1) : below.id();
		// Sugar cane may stand on sugar cane. Any id that ends "_moss_block" counts as soil.
		if (SOIL.contains(soil) || soil.endsWith("_moss_block") || (id.equals("sugar_cane") && soil.equals("sugar_cane")))
			return;
		out.add(new Hit("plant_soil", x, y, z, b.id() + " on " + below.id()));
	}

	/**
	 * Checks both sides of a door: a solid block in the way blocks it, and a walkable cell with two blocks of air
	 * under it is a drop.
	 */
	private static void door(LintView v, Bs b, int x, int y, int z, List<Hit> out) {

		int[] f = dir(b.prop("facing"));
		if (f == null)
			return;
		// s = 1 is the facing side and s = -1 the back, so both sides of the doorway are checked.
		for (int s : new int[] { 1, -1 }) {
			int nx = x + f[0] * s, nz = z + f[1] * s;
			Bs low = v.at(nx, y, nz), high = v.at(nx, y + 1, nz), floor = v.at(nx, y - 1, nz);
			// Blocked needs a full block at head or foot height. The check only runs when the foot
			// cell is inside the view.
			if (low != null && (low.full() || (high != null && high.full())))
				out.add(new Hit("door_blocked", x, y, z, "opens into " + (low.full() ? low : high).id()));
			else if (floor != null && floor.air() && low != null && low.passable()) {
				// Air below the step-out cell and below that again (or the view's edge).
				Bs deeper = v.at(nx, y - 2, nz);
				if (deeper == null || deeper.air())
					out.add(new Hit("door_void", x, y, z, "steps out over air"));
			}
		}
	}

	/** Something a player can stand on: a full cube, any non-bottom slab, or a step. */
	private static boolean walkFloor(Bs b) {

		return b != null && (b.full() || (b.kind() == Bs.Kind.SLAB && !"bottom".equals(b.prop("type")))
				|| b.kind() == Bs.Kind.STAIRS);
	}

	/**
	 * Orientation checks for a step: facing a wall, reversed soffits and slopes, mirrored openings and a single step
	 * turned against its run.
	 */
	private static void stairs(LintView v, Bs b, int x, int y, int z, List<Hit> out) {

		int[] f = dir(b.prop("facing"));
		if (f == null)
			return;
		boolean top = "top".equals(b.prop("half"));
		Bs below = v.at(x, y - 1, z);
		// A step's facing points toward its rise, so high is the rise side and low is the open
		// side of the tread.
		Bs high = v.at(x + f[0], y, z + f[1]); // the rise side
		Bs low = v.at(x - f[0], y, z - f[1]);
		Bs h1 = v.at(x, y + 1, z), h2 = v.at(x, y + 2, z);

		if (!top) {
			// A lone step on a floor with a full block on its low side and open, floored space on its rise side.
			if (walkFloor(below) && (h1 == null || h1.passable()) && (h2 == null || h2.passable())) {
				Bs highFloor = v.at(x + f[0], y - 1, z + f[1]);
				// Part of a wider flight: a matching step beside it.
				boolean run = same(v.at(x + f[1], y, z + f[0]), b) || same(v.at(x - f[1], y, z - f[0]), b);
				if (low != null && low.full() && high != null && high.passable() && highFloor != null && highFloor.rest()
						&& !run && !same(v.at(x + f[0], y + 1, z + f[1]), b) && !same(v.at(x - f[0], y - 1, z - f[1]), b))
					out.add(new Hit("stairs_face_wall", x, y, z,
							"step faces " + low.id() + "; turn it to face " + opposite(b.prop("facing"))));
			}
		}

		if (top && isAir(below)) {
			// An upside-down step over an opening, with open space on its rise side and a wall or top step behind.
			if (high != null && high.passable() && low != null && (low.full()
					|| (low.kind() == Bs.Kind.STAIRS && "top".equals(low.prop("half")))))
				out.add(new Hit("stairs_soffit_reversed", x, y, z,
						"upside-down step hangs into the opening; face it " + opposite(b.prop("facing"))));
			// A matching step one up on the facing side: the arch rises the wrong way.
			Bs wrong = v.at(x + f[0], y + 1, z + f[1]);
			if (same(wrong, b))
				out.add(new Hit("stairs_soffit_reversed", x, y, z, "arch steps rise toward the facing side"));
			// Walk across the opening under its lintel; a top step on the far side facing the same way is a mirror
			// error.
			if (f[0] + f[1] < 0) {
				// The scan is capped at 15 cells. A walkable cell with no cover within three
				// blocks above ends the opening.
				for (int k = 1; k <= 15; k++) {
					Bs n = v.at(x - f[0] * k, y, z - f[1] * k);
					if (n != null && n.passable() && !lintel(v, x - f[0] * k, y, z - f[1] * k))
						break;
					if (n != null && n.passable())
						continue;
					// k > 1 needs at least one open cell in between. A step right next to this one
					// is part of the same lintel.
					if (k > 1 && n != null && n.kind() == Bs.Kind.STAIRS && "top".equals(n.prop("half"))
							&& b.prop("facing").equals(n.prop("facing")))
						out.add(new Hit("stairs_mirror", x, y, z, "both sides of the opening face " + b.prop("facing")));
					break;
				}
			}
		}

		if (!top && below != null && !below.full() && below.kind() != Bs.Kind.STAIRS) {
			Bs wrong = v.at(x - f[0], y + 1, z - f[1]);
			if (same(wrong, b) && (high == null || !same(v.at(x + f[0], y + 1, z + f[1]), b)))
				out.add(new Hit("stairs_slope_reversed", x, y, z, "slope climbs away from the facing side"));
		}

		// One step turned against its run: both neighbours along the side are stairs of the same half, facing the
		// opposite way.
		int px = f[1], pz = f[0];
		Bs a = v.at(x + px, y, z + pz), c = v.at(x - px, y, z - pz);
		if (a != null && c != null && a.kind() == Bs.Kind.STAIRS && c.kind() == Bs.Kind.STAIRS
				&& b.prop("half").equals(a.prop("half")) && b.prop("half").equals(c.prop("half"))
				&& a.prop("facing").equals(c.prop("facing")) && a.prop("facing").equals(opposite(b.prop("facing"))))
			out.add(new Hit("stairs_odd_in_run", x, y, z, "faces " + b.prop("facing") + " in a run facing "
					+ a.prop("facing")));
	}

	/** True when two blocks are steps of the same half and facing. */
	private static boolean same(Bs a, Bs b) {

		return a != null && a.kind() == Bs.Kind.STAIRS && b.prop("half").equals(a.prop("half"))
				&& b.prop("facing").equals(a.prop("facing"));
	}

	/** The horizontal mirror of a facing. */
	static String opposite(String f) {

		return switch (f) {
			case "north" -> "south";
			case "south" -> "north";
			case "east" -> "west";
			case "west" -> "east";
			default -> f;
		};
	}

	/** True for a block that closes the sky above a cell; lanterns, torches, banners, signs, chains and plants do not. */
	private static boolean cover(Bs b) {

		return b != null && !b.air() && switch (b.kind()) {
			case LANTERN, TORCH, BANNER, WALL_TORCH, WALL_BANNER, HANGING_SIGN, CHAIN, ATTACHED, PLANT -> false;
			default -> true;
		};
	}

	/** True when something covers the cell within three blocks above it. */
	private static boolean lintel(LintView v, int x, int y, int z) {

		for (int yy = y + 1; yy <= y + 3; yy++)
			if (cover(v.at(x, yy, z)))
				return true;
		return false;
	}

	/** True when something covers the cell within fourteen blocks above it, up to the top of the view. */
	private static boolean covered(LintView v, int x, int y, int z) {

		// The scan is capped at 14 blocks or the view's top. Sky farther up counts as open.
		for (int yy = y + 1; yy <= Math.min(v.maxY(), y + 14); yy++)
			if (cover(v.at(x, yy, z)))
				return true;
		return false;
	}

	/**
	 * A hole in a roof: an uncovered two-high air cell over a floor, with at least three open cells in its 8-ring, all
	 * of them covered.
	 */
	private static void roofGaps(LintView v, List<Hit> out) {

		// The outer shell is skipped, so every 8-ring neighbour lies inside the view.
		for (int y = v.minY() + 1; y <= v.maxY() - 1; y++)
			for (int z = v.minZ() + 1; z <= v.maxZ() - 1; z++)
				for (int x = v.minX() + 1; x <= v.maxX() - 1; x++) {
					Bs b = v.at(x, y, z), up = v.at(x, y + 1, z), floor = v.at(x, y - 1, z);
					if (!isAir(b) || !isAir(up) || floor == null || !(floor.full() || floor.kind() == Bs.Kind.SLAB))
						continue;
					if (covered(v, x, y, z))
						continue;
					int open = 0, roofed = 0;
					for (int dz = -1; dz <= 1; dz++)
						for (int dx = -1; dx <= 1; dx++) {
							if (dx == 0 && dz == 0)
								continue;
							Bs n = v.at(x + dx, y, z + dz);
							if (n != null && n.passable()) {
								open++;
								if (covered(v, x + dx, y, z + dz))
									roofed++;
							}
						}
					// At least three open neighbours, all covered, singles out a hole inside a
					// roof. Open ground or the edge of a roof will not match.
					if (open >= 3 && roofed == open)
						out.add(new Hit("roof_gap", x, y, z, "sky shows through the roof over " + floor.id()));
				}
	}

	/** Solid props standing one block above the recorded street level. */
	private static void streets(LintView v, List<Hit> out) {

		for (int z = v.minZ(); z <= v.maxZ(); z++)
			for (int x = v.minX(); x <= v.maxX(); x++) {
				int s = v.street(x, z);
				// Integer.MIN_VALUE marks a column with no recorded street.
				if (s == Integer.MIN_VALUE)
					continue;
				Bs b = v.at(x, s + 1, z);
				if (b == null || b.passable() || b.kind() == Bs.Kind.SLAB || b.kind() == Bs.Kind.STAIRS)
					continue;
				// A street plaque at the street's edge is allowed; one with street on all four sides is not.
				if (b.id().equals("murimcraft:street_plaque")
						&& !(v.street(x + 1, z) != Integer.MIN_VALUE && v.street(x - 1, z) != Integer.MIN_VALUE
								&& v.street(x, z + 1) != Integer.MIN_VALUE && v.street(x, z - 1) != Integer.MIN_VALUE))
					continue;
				out.add(new Hit("street_prop", x, s + 1, z, b.id() + " stands in the street"));
			}
	}

	/**
	 * Flood-fill the solid blocks and report every component that touches no ground. When the view's bottom is not
	 * known ground, touching any side or the bottom of the view counts as grounded.
	 */
	private static void floating(LintView v, List<Hit> out) {

		int sx = v.maxX() - v.minX() + 1, sy = v.maxY() - v.minY() + 1, sz = v.maxZ() - v.minZ() + 1;
		long volume = (long) sx * sy * sz;
		// The BitSet takes an int size; 40 million cells keeps the (int) cast below and the memory
		// bounded. Larger views get no floating check.
		if (volume > 40_000_000L)
			return; // Too large to flood-fill.

		BitSet seen = new BitSet((int) volume);
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		for (int y = v.minY(); y <= v.maxY(); y++)
			for (int z = v.minZ(); z <= v.maxZ(); z++)
				for (int x = v.minX(); x <= v.maxX(); x++) {
					// Row-major index: x fastest, then z, then y, the same layout used for j
					// below.
					int i = ((y - v.minY()) * sz + (z - v.minZ())) * sx + (x - v.minX());
					if (seen.get(i))
						continue;
					Bs b = v.at(x, y, z);
					if (b == null || b.air())
						continue;
					seen.set(i);
					queue.add(new int[] { x, y, z });
					boolean grounded = false;
					int size = 0;
					int[] first = { x, y, z };
					String firstId = b.id();
					while (!queue.isEmpty()) {
						int[] p = queue.poll();
						size++;
						Bs pb = v.at(p[0], p[1], p[2]);
						// Terrain blocks ground their whole component anywhere. The bottom row
						// grounds only when the view says its bottom is real ground.
						boolean atGround = (p[1] == v.minY() && v.groundedBottom()) || v.terrain(pb);
						boolean atEdge = !v.groundedBottom() && (p[0] == v.minX() || p[0] == v.maxX()
								|| p[2] == v.minZ() || p[2] == v.maxZ() || p[1] == v.minY());
						if (atGround || atEdge)
							grounded = true;
						for (int[] d : LINKS) {
							int nx = p[0] + d[0], ny = p[1] + d[1], nz = p[2] + d[2];
							if (!v.inside(nx, ny, nz))
								continue;
							int j = ((ny - v.minY()) * sz + (nz - v.minZ())) * sx + (nx - v.minX());
							if (seen.get(j))
								continue;
							Bs n = v.at(nx, ny, nz);
							if (n != null && !n.air()) {
								seen.set(j);
								queue.add(new int[] { nx, ny, nz });
							}
						}
					}
					if (!grounded)
						out.add(new Hit("floating", first[0], first[1], first[2],
								size + " block(s) in the air, e.g. " + firstId));
				}
	}
}
