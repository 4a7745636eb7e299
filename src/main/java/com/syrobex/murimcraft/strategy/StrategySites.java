package com.syrobex.murimcraft.strategy;

import com.google.common.base.Suppliers;
import com.google.gson.JsonElement;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmRules;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.city.TangCity;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.network.RoadNetwork;
import com.syrobex.murimcraft.village.seat.SectSeatSites;
import com.syrobex.murimcraft.village.seat.SectTerritory;
import com.syrobex.murimcraft.village.town.OrthodoxSettlements;
import com.syrobex.murimcraft.village.town.OrthodoxTowns;
import com.syrobex.murimcraft.village.town.TownReservedSpread;
import com.syrobex.murimcraft.world.geo.WorldScale;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;

/**
 * Where each faction's strategy sites sit. The positions are derived from the seed alone by
 * mirroring the worldgen structure spreads, so the map and the placed structures agree; a
 * {@link Builds} supplies the verdicts on what is actually built and still standing.
 */
public final class StrategySites {
	private StrategySites() {
	}

	public static final int SNAP = 512;
	private static final int APART = 256;

	/** Verdicts on whether a structure set is built at a chunk. */
	@FunctionalInterface
	public interface Builds {
		/** Whether worldgen places the set at this chunk. */
		boolean at(String setId, int centerChunkX, int centerChunkZ);

		/** Whether what was placed there still stands; true unless a verdict says otherwise. */
		default boolean stands(String setId, int centerChunkX, int centerChunkZ) {
			return true;
		}
	}

	/** Accepts every site. */
	public static final Builds ANY = (sect, cx, cz) -> true;

	/**
	 * Placement verdicts read straight from the structure sets, with no world. An id that does not
	 * parse, or a set that is not registered, counts as placed.
	 */
	public static Builds worldgen(net.minecraft.world.level.chunk.ChunkGeneratorStructureState state,
			net.minecraft.core.HolderLookup<net.minecraft.world.level.levelgen.structure.StructureSet> sets) {
		return (sect, cx, cz) -> {
			var id = net.minecraft.resources.Identifier.tryParse(sect);
			if (id == null) {
				return true;
			}
			return sets.get(net.minecraft.resources.ResourceKey.create(Registries.STRUCTURE_SET, id))
					.map(set -> TownReservedSpread.occupied(state, set, cx, cz, 0))
					.orElse(true);
		};
	}

	/**
	 * The server's verdicts: placement from worldgen, with orthodox sites narrowed to the tier the
	 * settlement sampling settles on. Whether other sites still stand comes from stored verdicts;
	 * one not known yet is requested in the background and reads false meanwhile, except on a game
	 * test server that does not queue requests, where it reads true.
	 */
	public static Builds worldgen(net.minecraft.server.MinecraftServer server) {
		Builds placed = worldgenPlacement(server);
		long seed = server.overworld().getSeed();
		// Only a game test server with queueing switched off answers unknown verdicts at once;
		// every other server queues them.
		boolean now = server instanceof net.minecraft.gametest.framework.GameTestServer
				&& !SiteVerdicts.queueOnGameTests;
		return new Builds() {
			@Override
			public boolean at(String setId, int cx, int cz) {
				if (!placed.at(setId, cx, cz)) {
					return false;
				}
				if (setId.equals("murimcraft:orthodox_town") || setId.equals("murimcraft:orthodox_village")) {
					// Towns and villages share one spread, so each candidate is one or the other.
					// Only the set matching the tier settled for that chunk reads as built.
					var tier = OrthodoxSettlements.known(seed, cx, cz);
					return tier == (setId.equals("murimcraft:orthodox_town")
							? OrthodoxSettlements.Tier.TOWN : OrthodoxSettlements.Tier.VILLAGE);
				}
				return true;
			}

			@Override
			public boolean stands(String setId, int cx, int cz) {
				// Orthodox sites always read as standing; no stored verdict is consulted for them.
				if (setId.equals("murimcraft:orthodox_town") || setId.equals("murimcraft:orthodox_village")) {
					return true;
				}
				Boolean known = SiteVerdicts.known(seed, setId, cx, cz);
				if (known != null) {
					return known;
				}
				if (now) {
					return true;
				}
				// Until the stored verdict arrives the site reads as gone, so callers may briefly
				// see fewer sites, never one that may have fallen.
				SiteVerdicts.request(server, setId, cx, cz, Realm::siteStands);
				return false; // Not known yet; the verdict is requested in the background.
			}
		};
	}

	/** The worldgen placement alone — what exists, not whether it stands. */
	public static Builds worldgenPlacement(net.minecraft.server.MinecraftServer server) {
		return worldgen(server.overworld().getChunkSource().getGeneratorState(),
				server.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET));
	}

	/** One worldgen placement's parameters, mirrored so the candidate scan can read it. */
	record Spread(int spacing, int separation, int salt, CultTerritory.Kind cult, boolean outsideCult) {
		/**
		 * The four-argument form keeps candidates on cult land; a null cult skips the territory
		 * test.
		 */
		Spread(int spacing, int separation, int salt, CultTerritory.Kind cult) {
			this(spacing, separation, salt, cult, false);
		}

		/**
		 * The candidate chunk of the grid cell holding the given chunk, drawn with the legacy random
		 * that random-spread placement uses, so it matches worldgen.
		 */
		int[] potentialChunk(long seed, int gridX, int gridZ) {
			// floorDiv puts negative chunks in the right cell. With spacing 35, chunk -1 lies in
			// cell -1, whose first chunk is -35, where plain division would give cell 0.
			int gx = Math.floorDiv(gridX, spacing);
			int gz = Math.floorDiv(gridZ, spacing);
			// The mixing constants, the cell coordinates and the salt must match worldgen's
			// random-spread placement exactly; each Spread's salt has to be the one its structure
			// set declares.
			long mixed = (long) gx * 341873128712L + (long) gz * 132897987541L + seed + salt;
			var random = new LegacySpreadRandom(mixed);
			// The offset inside a cell lies in [0, spacing - separation), and X is drawn before Z.
			// For TOWN, 35 - 30 gives 0 to 4 chunks, so towns sit in the first five chunks of each
			// 35-chunk cell.
			int limit = spacing - separation;
			return new int[]{gx * spacing + random.nextInt(limit), gz * spacing + random.nextInt(limit)};
		}
	}

	private static final class LegacySpreadRandom {
		private static final long MULTIPLIER = 0x5deece66dL;
		private static final long MASK = (1L << 48) - 1;
		private long seed;

		LegacySpreadRandom(long seed) {
			// Scrambles the seed as java.util.Random's constructor does and keeps 48 bits. Every
			// draw below must stay in step with the generator worldgen uses, or each mirrored site
			// lands in a different chunk from the structure.
			this.seed = (seed ^ MULTIPLIER) & MASK;
		}

		int nextInt(int bound) {
			// A power-of-two bound takes the top bits of one 31-bit draw instead of a remainder,
			// as java.util.Random does; bound 4 returns the draw's top two bits.
			if ((bound & (bound - 1)) == 0) {
				return (int) ((long) bound * next(31) >> 31);
			}
			int bits;
			int value;
			do {
				bits = next(31);
				value = bits % bound;
			} while (bits - value + (bound - 1) < 0);
			return value;
		}

		private int next(int bits) {
			// One 48-bit linear congruential step; the result is the top bits of the new state.
			seed = (seed * MULTIPLIER + 11) & MASK;
			return (int) (seed >> (48 - bits));
		}
	}

	static final Spread TOWN = new Spread(35, 30, 1170303050, CultTerritory.Kind.TOWN);
	static final Spread OUTPOST = new Spread(78, 29, 1170303005, CultTerritory.Kind.OUTPOST);
	/** The bandit camps' spread ({@code murimcraft:bandit_camp}). */
	static final Spread BANDIT = new Spread(WorldScale.from20(24), WorldScale.from20(8), 1170303006, null);
	static final Spread HAMLET =
			new Spread(120, 60, 1170303061, CultTerritory.Kind.OUTPOST);
	static final Spread FRONTIER =
			new Spread(120, 48, 1170303071, CultTerritory.Kind.OUTPOST);

	/** The two inside-the-cult minor tiers, as structure-set ids. */
	public static final String HAMLET_SET = "murimcraft:demonic_hamlet";
	public static final String FRONTIER_SET = "murimcraft:demonic_frontier_outpost";
	/** The vanilla village spread, kept off cult land. */
	static final Spread VILLAGES =
			new Spread(34, 8, 10387312, null, true);
	/** The orthodox town and village spread, kept off cult land. */
	static final Spread ORTHODOX =
			new Spread(35, 30, 1170303093, CultTerritory.Kind.ORTHODOX_TOWN, true);

	public static final String ORTHODOX_SET = "murimcraft:orthodox_town";
	public static final String ORTHODOX_VILLAGE_SET = "murimcraft:orthodox_village";

	/** The sects that hold a seat. */
	public static final List<String> SEATED = List.of(
			"murimcraft:mount_hua", "murimcraft:shaolin", "murimcraft:wudang",
			"murimcraft:namgung", "murimcraft:emei", "murimcraft:qingcheng",
			"murimcraft:kunlun", "murimcraft:tang");

	/** A sect's headquarters for {@code seed}, or null for a sect without a seat. */
	public static Point seat(String employerId, long seed) {
		// Tang's seat is the middle of its city's centre chunk rather than a SectSeatSites
		// position.
		if ("murimcraft:tang".equals(employerId)) {
			int[] c = TangCity.centre(seed);
			int[] at = CitySites.chunkMiddle(c[0], c[1]);
			return new Point(at[0], at[1]);
		}
		// Only the seated sects have one.
		if (!SEATED.contains(employerId)) {
			return null;
		}
		// The name after the colon looks up the seat; a seated sect the index lacks gets null.
		int i = SectSeatSites.index(employerId.substring(employerId.indexOf(':') + 1));
		if (i < 0) {
			return null;
		}
		int[] p = SectSeatSites.positions(seed)[i];
		return new Point(p[0], p[1]);
	}

	/** Employers laid out on the plains; the index picks the bearing. */
	private static final String[] PLAINS =
			{ "murimcraft:emei", "murimcraft:qingcheng", "murimcraft:kunlun",
			"murimcraft:moyong", "murimcraft:tang", "murimcraft:thunderbolt_hall" };

	/** Cached candidate scans. */
	private static final Map<Long, List<Point>> POTENTIALS = new ConcurrentHashMap<>();

	/** Every demonic town candidate in the cult's territory. */
	static List<Point> townPotentials(long seed) {
		return potentials(TOWN, seed, CultTerritory.centerX(seed), CultTerritory.centerZ(seed), CultTerritory.RADIUS);
	}

	/** The spread a structure set places by, or null when the set is outside the strategy map. */
	static Spread spreadOf(String setId) {
		return switch (setId) {
			case "murimcraft:demonic_town" -> TOWN;
			case "murimcraft:demonic_outpost" -> OUTPOST;
			case "murimcraft:demonic_hamlet" -> HAMLET;
			case "murimcraft:demonic_frontier_outpost" -> FRONTIER;
			case "murimcraft:bandit_camp" -> BANDIT;
			case ORTHODOX_SET, ORTHODOX_VILLAGE_SET -> ORTHODOX;
			case "minecraft:villages" -> VILLAGES;
			default -> null;
		};
	}

	/**
	 * Whether a faction's sites come from worldgen structure sets rather than modelled anchors: the
	 * cult, the bandits and the seated sects.
	 */
	public static boolean worldgenBacked(StrategyRules.Employer employer) {
		if (employer == null) {
			return false;
		}
		return "cult".equals(employer.kind()) || "band".equals(employer.kind())
				|| SEATED.contains(employer.id());
	}

	/**
	 * The orthodox candidates in the quarter of the alliance member {@code sectId}, nearest the
	 * alliance city first; empty for a sect that is not a member.
	 */
	static List<Point> orthodoxTowns(String sectId, long seed) {
		int member = -1;
		// The loop does not stop at a match, so a repeated member takes its last index.
		for (int i = 0; i < MurimAlliance.MEMBERS.size(); i++) {
			if (MurimAlliance.MEMBERS.get(i).toString().equals(sectId)) {
				member = i;
			}
		}
		if (member < 0) {
			return List.of();
		}
		int[] city = CitySites.alliance(seed);
		int quarter = member; // Member N owns quarter N.
		List<Point> out = new ArrayList<>();
		// Keep only the sites inside this member's quarter.
		for (Point p : potentials(ORTHODOX, seed, city[0], city[1], CultTerritory.ORTHODOX_MAX + 200)) {
			if (OrthodoxTowns.quarter(seed, p.x, p.z) == quarter) {
				out.add(p);
			}
		}
		// Distance ties break on x then z, so the order is the same on every run.
		out.sort(Comparator.comparingLong((Point p) -> dist2(p.x, p.z, city[0], city[1]))
				.thenComparingInt(p -> p.x).thenComparingInt(p -> p.z));
		return out;
	}

	/** The orthodox town candidates that {@code builds} places, nearest the alliance city first. */
	public static List<Point> orthodoxTownsBuilt(long seed,
			com.syrobex.murimcraft.strategy.StrategySites.Builds builds) {
		int[] city = com.syrobex.murimcraft.village.city.CitySites.alliance(seed);
		List<Point> out = new ArrayList<>();
		for (Point p : potentials(ORTHODOX, seed, city[0], city[1],
				CultTerritory.ORTHODOX_MAX + 200)) {
			if (builds.at(ORTHODOX_SET, p.x >> 4, p.z >> 4)) {
				out.add(p);
			}
		}
		out.sort(Comparator.comparingLong((Point p) -> dist2(p.x, p.z, city[0], city[1]))
				.thenComparingInt(p -> p.x).thenComparingInt(p -> p.z));
		return out;
	}

	/**
	 * The orthodox candidate nearest {@code (x, z)}, looked for in the grid cell holding the point
	 * and its neighbours. It reads the grid only, not what is built.
	 */
	public static Point orthodoxSiteNear(long seed, int x, int z) {
		// Only the grid is read: the origin clearance and cult-land filter are not applied, and
		// one of nine candidates is always returned, never null.
		int cx = x >> 4, cz = z >> 4;
		Point best = null;
		long bestD = Long.MAX_VALUE;
		for (int gx = -1; gx <= 1; gx++) {
			for (int gz = -1; gz <= 1; gz++) {
				// Stepping by the spacing reaches the neighbouring grid cells.
				int[] c = ORTHODOX.potentialChunk(seed,
						cx + gx * ORTHODOX.spacing, cz + gz * ORTHODOX.spacing);
				int px = (c[0] << 4) + 8, pz = (c[1] << 4) + 8;
				long d = dist2(px, pz, x, z);
				if (d < bestD) {
					bestD = d;
					best = new Point(px, pz);
				}
			}
		}
		return best;
	}

	/** The cult's palace, at the centre of its territory ({@link CultTerritory}). */
	public static Point palace(long seed) {
		return new Point(CultTerritory.centerX(seed), CultTerritory.centerZ(seed));
	}

	/** What kind of settlement a site is. */
	public enum SettlementKind { CITY, TOWN, VILLAGE, HAMLET, OUTPOST }

	public record Settlement(Point at, SettlementKind kind) {
	}

	/**
	 * The cult's settlements within {@code radius} of its palace: the cities, then the built and
	 * standing towns, villages and minor tiers.
	 */
	public static List<Settlement> cultSettlements(long seed, int radius,
			Builds builds) {
		Point seat = palace(seed);
		List<Settlement> out = new ArrayList<>();
		// The palace and the eleven city anchors block nearby sites.
		List<Point> blocked = new ArrayList<>();
		// The palace must stay at index 0 with the anchors after it in order; cityReserved reads
		// indices 1 to 3 as the first three anchors.
		blocked.add(seat);
		for (int s = 0; s < 11; s++) {
			int[] anchor = CitySites.anchor(seed, s);
			Point city = new Point(anchor[0], anchor[1]);
			blocked.add(city);
			if (within(city.x, city.z, seat.x, seat.z, radius)) {
				out.add(new Settlement(city, SettlementKind.CITY));
			}
		}
		// Towns are scanned a little past the radius, since they block outposts up to 128 blocks away.
		List<Point> towns = new ArrayList<>();
		for (Point town : potentials(TOWN, seed, seat.x, seat.z, radius + 128)) {
			if (orthodoxSeatChunk(seed, town.x, town.z) || within(town.x, town.z, seat.x, seat.z, 256)
					|| cityReserved(seed, town, blocked)
					|| !builds.at("murimcraft:demonic_town", town.x >> 4, town.z >> 4)) {
				continue;
			}
			// A town is added here before the radius and standing tests. One beyond the radius or
			// no longer standing still blocks outposts within 128 blocks.
			towns.add(town);
			if (within(town.x, town.z, seat.x, seat.z, radius)
					&& builds.stands("murimcraft:demonic_town", town.x >> 4, town.z >> 4)) {
				out.add(new Settlement(town, SettlementKind.TOWN));
			}
		}
		// Village settlements come from the OUTPOST spread and keep 512 blocks from the palace and
		// every anchor.
		for (Point village : potentials(OUTPOST, seed, seat.x, seat.z, radius)) {
			if (orthodoxSeatChunk(seed, village.x, village.z) || near(village, blocked, 512)
					|| near(village, towns, 128)
					|| !builds.at("murimcraft:demonic_outpost", village.x >> 4, village.z >> 4)
					|| !builds.stands("murimcraft:demonic_outpost", village.x >> 4, village.z >> 4)) {
				continue;
			}
			out.add(new Settlement(village, SettlementKind.VILLAGE));
		}
		// The two minor tiers.
		minor(seed, out, potentials(HAMLET, seed, seat.x, seat.z, radius),
				"murimcraft:demonic_hamlet", SettlementKind.HAMLET, blocked, towns, builds);
		minor(seed, out, potentials(FRONTIER, seed, seat.x, seat.z, radius),
				"murimcraft:demonic_frontier_outpost", SettlementKind.OUTPOST, blocked, towns, builds);
		return out;
	}

	/**
	 * A minor tier's built, standing sites — steering around the seats, the cities (512), the towns
	 * (128), and any chunk already taken.
	 */
	private static void minor(long seed, List<Settlement> out, List<Point> candidates, String set,
			SettlementKind kind, List<Point> blocked, List<Point> towns, Builds builds) {
		// The chunks held by every settlement listed so far, cities and towns included.
		java.util.Set<Long> taken = new java.util.HashSet<>();
		for (Settlement s : out) {
			// The key packs chunk X into the high 32 bits and chunk Z into the low 32. The mask
			// stops a negative Z from sign-extending over the X half. Shifts bind tighter than &
			// and & tighter than ^, so no more parentheses are needed.
			taken.add((long) (s.at().x >> 4) << 32 ^ (s.at().z >> 4) & 0xffffffffL);
		}
		for (Point p : candidates) {
			if (orthodoxSeatChunk(seed, p.x, p.z) || near(p, blocked, 512) || near(p, towns, 128)
					|| taken.contains((long) (p.x >> 4) << 32 ^ (p.z >> 4) & 0xffffffffL)
					|| !builds.at(set, p.x >> 4, p.z >> 4) || !builds.stands(set, p.x >> 4, p.z >> 4)) {
				continue;
			}
			out.add(new Settlement(p, kind));
		}
	}

	/** A rectangle in block coordinates, bounds inclusive. */
	public record Area(int minX, int minZ, int maxX, int maxZ) {
		public boolean contains(int x, int z) {
			return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
		}

		Area grow(int by) {
			return new Area(minX - by, minZ - by, maxX + by, maxZ + by);
		}
	}

	/**
	 * As {@link #cultSettlements}, but only what lies inside {@code area}; candidates are scanned
	 * over the area rather than around the palace.
	 */
	public static List<Settlement> cultSettlementsIn(long seed, Area area,
			Builds builds) {
		Point seat = palace(seed);
		List<Settlement> out = new ArrayList<>();
		// All eleven city anchors block sites wherever the area is; only those inside it are listed.
		List<Point> blocked = new ArrayList<>();
		blocked.add(seat);
		for (int s = 0; s < 11; s++) {
			int[] anchor = CitySites.anchor(seed, s);
			Point city = new Point(anchor[0], anchor[1]);
			blocked.add(city);
			if (area.contains(city.x, city.z)) {
				out.add(new Settlement(city, SettlementKind.CITY));
			}
		}
		// Towns are scanned a little past the area, since they block outposts up to 128 blocks away.
		List<Point> towns = new ArrayList<>();
		for (Point town : scanArea(TOWN, seed, area.grow(128))) {
			// As in cultSettlements, the 256-block clearance is measured from the palace wherever
			// the area lies.
			if (orthodoxSeatChunk(seed, town.x, town.z) || within(town.x, town.z, seat.x, seat.z, 256)
					|| cityReserved(seed, town, blocked)
					|| !builds.at("murimcraft:demonic_town", town.x >> 4, town.z >> 4)) {
				continue;
			}
			towns.add(town);
			if (area.contains(town.x, town.z)
					&& builds.stands("murimcraft:demonic_town", town.x >> 4, town.z >> 4)) {
				out.add(new Settlement(town, SettlementKind.TOWN));
			}
		}
		for (Point village : scanArea(OUTPOST, seed, area)) {
			if (orthodoxSeatChunk(seed, village.x, village.z) || near(village, blocked, 512)
					|| near(village, towns, 128)
					|| !builds.at("murimcraft:demonic_outpost", village.x >> 4, village.z >> 4)
					|| !builds.stands("murimcraft:demonic_outpost", village.x >> 4, village.z >> 4)) {
				continue;
			}
			out.add(new Settlement(village, SettlementKind.VILLAGE));
		}
		minor(seed, out, scanArea(HAMLET, seed, area),
				"murimcraft:demonic_hamlet", SettlementKind.HAMLET, blocked, towns, builds);
		minor(seed, out, scanArea(FRONTIER, seed, area),
				"murimcraft:demonic_frontier_outpost", SettlementKind.OUTPOST, blocked, towns, builds);
		return out;
	}

	private static boolean orthodoxSeatChunk(long seed, int x, int z) {
		int cx = x >> 4, cz = z >> 4;
		for (int[] s : SectSeatSites.positions(seed)) {
			if (s[0] >> 4 == cx && s[1] >> 4 == cz) {
				return true;
			}
		}
		return false;
	}

	/** The structure set that builds one sect's seat. */
	public static String seatSet(String sect) {
		return "murimcraft:seat_" + sect;
	}

	/** The sect a {@link #seatSet} id names, or null for any other set. */
	public static String seatSect(String setId) {
		// A null id, or any id without the prefix, gives null.
		return setId != null && setId.startsWith("murimcraft:seat_")
				? setId.substring("murimcraft:seat_".length()) : null;
	}

	/** The alliance's capital. */
	public static Point allianceHall(long seed) {
		int[] at = CitySites.alliance(seed);
		return new Point(at[0], at[1]);
	}

	/** One of the alliance's sites — a seat, an orthodox town or village, or a village it keeps. */
	public record AllianceSite(Point at, SettlementKind kind, String set) {
	}

	/**
	 * The alliance's sites inside {@code area}: the built seats, and — when the area reaches the
	 * alliance — the built, standing orthodox towns and villages of its region, and the vanilla
	 * villages there within hall reach of a hall site. A chunk already held by a seat, the palace or
	 * a cult settlement is skipped.
	 */
	public static List<AllianceSite> allianceSettlementsIn(long seed, Area area,
			Builds builds) {
		List<AllianceSite> out = new ArrayList<>();
		java.util.Set<Long> seatChunks = new java.util.HashSet<>();
		int[][] seats = SectSeatSites.positions(seed);
		for (int i = 0; i < seats.length; i++) {
			int x = seats[i][0], z = seats[i][1];
			String set = seatSet(SectSeatSites.SECTS.get(i));
			// A seat is listed once built, whatever its standing, with kind CITY.
			if (area.contains(x, z) && builds.at(set, x >> 4, z >> 4)) {
				seatChunks.add((long) (x >> 4) << 32 ^ (z >> 4) & 0xffffffffL);
				out.add(new AllianceSite(new Point(x, z), SettlementKind.CITY, set));
			}
		}
		// Orthodox towns and villages are only looked for where the area reaches the alliance.
		if (area.maxX < -RoadNetwork.ALLIANCE_RADIUS
				|| area.minX > RoadNetwork.ALLIANCE_RADIUS
				|| area.maxZ < RoadNetwork.ALLIANCE_Z - RoadNetwork.ALLIANCE_RADIUS
				|| area.minZ > RoadNetwork.ALLIANCE_Z + RoadNetwork.ALLIANCE_RADIUS) {
			return out;
		}
		// halls starts with the seat chunks and gains the palace and the cult settlements, so an
		// orthodox site or village on any of those chunks is skipped.
		java.util.Set<Long> halls = new java.util.HashSet<>(seatChunks);
		halls.add((long) (palace(seed).x >> 4) << 32
				^ (palace(seed).z >> 4) & 0xffffffffL);
		for (Settlement c : cultSettlementsIn(seed, area, builds)) {
			halls.add((long) (c.at().x >> 4) << 32 ^ (c.at().z >> 4) & 0xffffffffL);
		}
		for (Point site : scanArea(ORTHODOX, seed, area)) {
			AllianceSite s = orthodoxSite(site, builds);
			// Only region 1 counts, the same test hallSites and orthodoxSettlements use. A failed
			// add means the chunk is already held; a successful one marks it so no vanilla village
			// is listed there too.
			if (s != null && RoadNetwork.region(seed, site.x, site.z) == 1
					&& halls.add((long) (site.x >> 4) << 32 ^ (site.z >> 4) & 0xffffffffL)) {
				out.add(s);
			}
		}
		int reach = hallReach();
		// Hall sites are gathered over the area grown by the reach, so a village near the edge can
		// still count a hall just outside.
		List<Point> anchors = hallSites(seed, area.grow(reach), builds);
		for (Point village : scanArea(VILLAGES, seed, area)) {
			if (RoadNetwork.region(seed, village.x, village.z) == 1
					&& !halls.contains((long) (village.x >> 4) << 32 ^ (village.z >> 4) & 0xffffffffL)
					&& near(village, anchors, reach)
					&& builds.at("minecraft:villages", village.x >> 4, village.z >> 4)
					&& builds.stands("minecraft:villages", village.x >> 4, village.z >> 4)) {
				out.add(new AllianceSite(village, SettlementKind.VILLAGE, "minecraft:villages"));
			}
		}
		return out;
	}

	/** How far villages may lie from a hall site — from the alliance's realm rules, 256 by default. */
	public static int hallReach() {
		return HALL_REACH.get();
	}

	private static final Supplier<Integer> HALL_REACH =
			Suppliers.memoize(() -> RealmRules
					.section(MurimAlliance.ID.toString(), "villages")
					.map(j -> j.getAsJsonObject().get("hall_reach")).map(JsonElement::getAsInt).orElse(256));

	public static final int TOWN_YIELD = 128;

	/**
	 * The hall sites inside {@code area}: the alliance capital, and the built orthodox towns and
	 * villages of the alliance region.
	 */
	static List<Point> hallSites(long seed, Area area, Builds builds) {
		List<Point> out = new ArrayList<>();
		Point capital = allianceHall(seed);
		if (area.contains(capital.x, capital.z)) {
			out.add(capital);
		}
		for (Point site : scanArea(ORTHODOX, seed, area)) {
			int cx = site.x >> 4;
			int cz = site.z >> 4;
			// A built village counts as a hall as well as a town.
			if (RoadNetwork.region(seed, site.x, site.z) == 1
					&& (builds.at("murimcraft:orthodox_town", cx, cz)
							|| builds.at("murimcraft:orthodox_village", cx, cz))) {
				out.add(site);
			}
		}
		return out;
	}

	/** Whether {@code (x, z)} lies within hall reach of a hall site. */
	public static boolean withinHallReach(long seed, int x, int z,
			Builds builds) {
		int reach = hallReach();
		// The area is the square of side twice the reach round the point, 512 blocks for reach
		// 256; near then applies the circular test.
		return near(new Point(x, z),
				hallSites(seed, new Area(x - reach, z - reach, x + reach, z + reach), builds),
				reach);
	}

	/** The orthodox town, else village, built and standing at {@code site}, or null. */
	private static AllianceSite orthodoxSite(Point site, Builds builds) {
		int cx = site.x >> 4;
		int cz = site.z >> 4;
		// A town wins when both sets claim the chunk.
		if (builds.at("murimcraft:orthodox_town", cx, cz)
				&& builds.stands("murimcraft:orthodox_town", cx, cz)) {
			return new AllianceSite(site, SettlementKind.TOWN, "murimcraft:orthodox_town");
		}
		if (builds.at("murimcraft:orthodox_village", cx, cz)
				&& builds.stands("murimcraft:orthodox_village", cx, cz)) {
			return new AllianceSite(site, SettlementKind.VILLAGE, "murimcraft:orthodox_village");
		}
		return null;
	}

	/** The orthodox towns and villages built and standing in the alliance region. */
	public static List<AllianceSite> orthodoxSettlements(long seed, Builds builds) {
		List<AllianceSite> out = new ArrayList<>();
		// ANY returns every candidate in range; orthodoxSite applies the real verdicts.
		for (Point p : orthodoxTownsBuilt(seed, ANY)) {
			AllianceSite s = orthodoxSite(p, builds);
			if (s != null && RoadNetwork.region(seed, p.x, p.z) == 1) {
				out.add(s);
			}
		}
		return out;
	}

	/**
	 * The candidates of a structure set's spread inside {@code area} that {@code builds} places,
	 * without asking whether they still stand; empty for a set outside the strategy map.
	 */
	public static List<Point> sitesIn(String setId, long seed, Area area, Builds builds) {
		Spread spread = spreadOf(setId);
		if (spread == null) {
			return List.of();
		}
		List<Point> out = new ArrayList<>();
		for (Point p : scanArea(spread, seed, area)) {
			if (builds.at(setId, p.x >> 4, p.z >> 4)) {
				out.add(p);
			}
		}
		return out;
	}

	/** The candidate scan bounded by an area instead of a radius, filtered as {@link #scan} is. */
	private static List<Point> scanArea(Spread spread, long seed, Area area) {
		// Block bounds become chunks, then grid cells. A cell that only overlaps the area can
		// still hold its candidate outside it, hence the contains test below.
		int g0x = Math.floorDiv(Math.floorDiv(area.minX, 16), spread.spacing);
		int g1x = Math.floorDiv(Math.floorDiv(area.maxX, 16), spread.spacing);
		int g0z = Math.floorDiv(Math.floorDiv(area.minZ, 16), spread.spacing);
		int g1z = Math.floorDiv(Math.floorDiv(area.maxZ, 16), spread.spacing);
		List<Point> out = new ArrayList<>();
		for (int gx = g0x; gx <= g1x; gx++) {
			for (int gz = g0z; gz <= g1z; gz++) {
				int[] chunk = spread.potentialChunk(seed, gx * spread.spacing, gz * spread.spacing);
				int x = (chunk[0] << 4) + 8;
				int z = (chunk[1] << 4) + 8;
				// The same origin clearance as scan, so the two scans agree wherever they overlap.
				if (!area.contains(x, z) || Math.hypot(x, z) < 320) {
					continue;
				}
				if (spread.cult != null
						&& !CultTerritory.accepts(spread.cult, seed, chunk[0], chunk[1])) {
					continue;
				}
				if (spread.outsideCult && SectTerritory.cultLand(seed, x, z)) {
					continue;
				}
				out.add(new Point(x, z));
			}
		}
		return out;
	}

	/** Whether one of the first three city anchors after the palace reserves the town's chunk. */
	private static boolean cityReserved(long seed, Point town, List<Point> cities) {
		// Index 0 is the palace, so k covers entries 1 to 3 only; a list shorter than four ends
		// the loop early.
		for (int k = 1; k < cities.size() && k <= 3; k++) {
			Point city = cities.get(k);
			if (CitySites.reserves(seed, city.x, city.z, town.x >> 4, town.z >> 4, 20)) {
				return true;
			}
		}
		return false;
	}

	/** {@code count} site positions for {@code employer}. */
	public static List<Point> layout(StrategyRules.Employer employer, int count, long seed) {
		return layout(employer, count, seed, ANY);
	}

	/**
	 * As {@link #layout}; for a seated sect, the orthodox towns {@code builds} places rank ahead of
	 * the rest.
	 */
	public static List<Point> layout(StrategyRules.Employer employer, int count, long seed,
			Builds builds) {
		// A non-positive count yields an empty list before the employer is read.
		if (count <= 0) {
			return List.of();
		}
		if ("cult".equals(employer.kind())) {
			return cult(employer, count, seed);
		}
		if ("band".equals(employer.kind())) {
			// Bandits pass ANY_POINT, so pick skips its widened search and ranks nothing as
			// unbuilt.
			return pick(BANDIT, count, seed, 0, RoadNetwork.ALLIANCE_Z, RoadNetwork.ALLIANCE_RADIUS, WorldScale.of(2200),
					Math.toRadians(45), ANY_POINT);
		}
		Point seat = seat(employer.id(), seed);
		if (seat != null) {
			// The seat first, then the sect's orthodox towns.
			List<Point> out = new ArrayList<>();
			out.add(seat);
			// Towns placed by neither set wait here and fill only the slots left after the built
			// ones. The list ends shorter than count when the towns run out.
			List<Point> undecided = new ArrayList<>();
			for (Point town : orthodoxTowns(employer.id(), seed)) {
				if (out.size() >= count) {
					break;
				}
				if (town.equals(seat)) {
					continue;
				}
				// A town not known to be built ranks after those that are.
				if (!builds.at("murimcraft:orthodox_town", town.x >> 4, town.z >> 4)
						&& !builds.at("murimcraft:orthodox_village", town.x >> 4, town.z >> 4)) {
					undecided.add(town);
					continue;
				}
				out.add(town);
			}
			for (Point town : undecided) {
				if (out.size() >= count) {
					break;
				}
				out.add(town);
			}
			return out;
		}
		// Every other employer gets the plains line.
		return plains(employer.id(), count);
	}

	/**
	 * The site {@code employer} grows to from {@code (x, z)}: the nearest of its own kind of site
	 * clear of {@code occupied}, else a chunk 256 blocks east.
	 */
	public static Point growth(StrategyRules.Employer employer, long seed, int x, int z,
			List<Point> occupied) {
		if (seat(employer.id(), seed) != null) {
			// A seated sect grows into its orthodox towns.
			Point best = null;
			long bestD = Long.MAX_VALUE;
			for (Point p : orthodoxTowns(employer.id(), seed)) {
				// A site within 96 blocks of an occupied one counts as taken.
				if (near(p, occupied, 96)) {
					continue;
				}
				long d = dist2(p.x, p.z, x, z);
				if (d < bestD) {
					bestD = d;
					best = p;
				}
			}
			if (best != null) {
				return best;
			}
		}
		Spread spread = "cult".equals(employer.kind()) ? OUTPOST
				: "band".equals(employer.kind()) ? BANDIT : null;
		if (spread != null) {
			boolean cult = "cult".equals(employer.kind());
			// Bandits search the alliance circle, centred at x 0.
			int cx = cult ? CultTerritory.centerX(seed) : 0;
			int cz = cult ? CultTerritory.centerZ(seed) : RoadNetwork.ALLIANCE_Z;
			int radius = cult ? CultTerritory.RADIUS : RoadNetwork.ALLIANCE_RADIUS;
			Point best = null;
			long bestD = Long.MAX_VALUE;
			for (Point p : potentials(spread, seed, cx, cz, radius)) {
				if (near(p, occupied, 96)) {
					continue;
				}
				long d = dist2(p.x, p.z, x, z);
				if (d < bestD) {
					bestD = d;
					best = p;
				}
			}
			if (best != null) {
				return best;
			}
		}
		// Never null: the chunk middle 256 blocks east of the start.
		int[] at = CitySites.chunkMiddle(x + 256, z);
		return new Point(at[0], at[1]);
	}

	/** Cities first, then towns, then villages, then outposts — within cult territory throughout. */
	private static List<Point> cult(StrategyRules.Employer employer, int count, long seed) {
		Point seat = palace(seed); // The first city is the capital.
		List<Point> cities = new ArrayList<>();
		cities.add(seat);
		for (int s = 0; s < 11; s++) {
			int[] anchor = CitySites.anchor(seed, s);
			cities.add(new Point(anchor[0], anchor[1]));
		}
		// Extra cities keep clear of every city candidate, not only the anchors kept.
		List<Point> cityForbidden = new ArrayList<>(cities);
		for (int s = 0; s < 11; s++) {
			for (int[] candidate : CitySites.candidates(seed, s)) {
				cityForbidden.add(new Point(candidate[0], candidate[1]));
			}
		}
		// Any further cities go on rings around the palace, 80 blocks apart.
		int cityCount = countTier(employer, count, "city");
		int extras = Math.max(0, cityCount - cities.size());
		for (int ring = CultTerritory.CAPITAL_RING; cities.size() < cityCount && ring <= CultTerritory.RADIUS - 80; ring += 80) {
			// Each ring tries up to four times extras bearings, 2π / extras apart and offset by
			// half a step. With 2 extras they are the phase plus 90° and plus 270°.
			for (int i = 0; cities.size() < cityCount && i < Math.max(extras, 1) * 4; i++) {
				double a = CitySites.phase(seed) + (i + 0.5) * Math.PI * 2 / Math.max(extras, 1);
				int[] at = CitySites.chunkMiddle(
						CultTerritory.centerX(seed) + ring * Math.cos(a),
						CultTerritory.centerZ(seed) + ring * Math.sin(a));
				Point p = new Point(at[0], at[1]);
				// An extra city keeps 512 blocks from every anchor and candidate, and 160 from the
				// cities already placed.
				if (near(p, cityForbidden, 512) || near(p, cities, 160)) {
					continue;
				}
				cities.add(p);
			}
		}
		// When the rings run out spare fills the rest, so cities always reaches cityCount.
		while (cities.size() < cityCount) {
			cities.add(spare(seed, cities.size(), cityForbidden, cities));
		}

		// Towns keep away from the palace; villages and outposts keep clear of the towns and cities.
		List<Point> townPool = new ArrayList<>(potentials(TOWN, seed,
				CultTerritory.centerX(seed), CultTerritory.centerZ(seed), CultTerritory.RADIUS));
		// Towns within 256 blocks of the palace are dropped, as in cultSettlements.
		townPool.removeIf(p -> within(p.x, p.z, seat.x, seat.z, 256));
		List<Point> towns = sample(townPool,
				countTier(employer, count, "town"), seat);
		List<Point> blocked = new ArrayList<>(towns);
		blocked.add(seat);
		for (int s = 0; s < 11; s++) { // Outposts steer clear of every reserved city, not just the capital.
			int[] anchor = CitySites.anchor(seed, s);
			blocked.add(new Point(anchor[0], anchor[1]));
		}
		List<Point> outpostPool = new ArrayList<>(potentials(OUTPOST, seed,
				CultTerritory.centerX(seed), CultTerritory.centerZ(seed), CultTerritory.RADIUS));
		// Villages and outposts share the OUTPOST pool. Villages are sampled first and outposts
		// from what is left, so the two never share a point.
		outpostPool.removeIf(p -> near(p, blocked, 512));
		List<Point> villages = sample(outpostPool,
				countTier(employer, count, "village"), seat);
		List<Point> rest = new ArrayList<>();
		for (Point p : outpostPool) {
			if (!villages.contains(p)) {
				rest.add(p);
			}
		}
		List<Point> outposts = sample(rest,
				countTier(employer, count, "outpost"), seat);

		// Assign each slot in tier order from its tier's pool; when a pool runs dry, take the nearest
		// free candidate of the tier, or a spare spot.
		List<List<Point>> pools = List.of(cities, towns, villages, outposts);
		int[] cursor = new int[4];
		List<Point> taken = new ArrayList<>();
		List<Point> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			int band = band(employer, i, count);
			List<Point> pool = pools.get(band);
			int at = cursor[band]++;
			// Only the city tier gets null here and goes to spare; towns fall back to the nearest
			// free TOWN candidate, villages and outposts to the nearest free OUTPOST one.
			Point p = at < pool.size() ? pool.get(at)
					: band == 0 ? null
					: nearestFresh(band == 1 ? TOWN : OUTPOST, seed, taken);
			if (p == null) {
				p = spare(seed, i, taken);
			}
			// A repeat moves to a spare with n offset by 1000, which turns its bearing, so this
			// step adds no duplicate to out.
			if (taken.contains(p)) {
				p = spare(seed, 1000 + i, taken);
			}
			taken.add(p);
			out.add(p);
		}
		return out;
	}

	/**
	 * Up to {@code count} sites of {@code spread} nearest a target {@code ring} blocks from the
	 * centre along {@code bearingRad}, built ones first.
	 */
	private static List<Point> pick(Spread spread, int count, long seed, int centerX, int centerZ,
			int radius, int ring, double bearingRad, Predicate<Point> builds) {
		// The target lies ring blocks out along the bearing; ring 1000 at 45° puts it about 707
		// blocks along both +X and +Z.
		int tx = centerX + (int) Math.round(ring * Math.cos(bearingRad));
		int tz = centerZ + (int) Math.round(ring * Math.sin(bearingRad));
		List<Point> pool = new ArrayList<>(potentials(spread, seed, centerX, centerZ, radius));
		pool.sort(Comparator.comparingLong(p -> dist2(p.x, p.z, tx, tz)));
		List<Point> out = new ArrayList<>();
		List<Point> unbuilt = new ArrayList<>();
		for (Point p : pool) {
			if (out.size() >= count) {
				break;
			}
			// near is inclusive, so kept sites end more than 255 blocks apart.
			if (near(p, out, 255)) {
				continue;
			}
			if (builds.test(p)) {
				out.add(p);
			} else {
				unbuilt.add(p);
			}
		}
		// Nothing built in the radius: take one built site from the doubled radius, outside the first.
		if (out.isEmpty() && count > 0 && !builds.equals(ANY_POINT)) {
			List<Point> wide = new ArrayList<>(potentials(spread, seed, centerX, centerZ, radius * 2));
			wide.sort(Comparator.comparingLong(p -> dist2(p.x, p.z, tx, tz)));
			for (Point p : wide) {
				if (out.size() >= count) {
					break;
				}
				if (dist2(p.x, p.z, centerX, centerZ) <= (long) radius * radius) {
					continue;
				}
				if (!builds.test(p)) {
					continue;
				}
				out.add(p);
				break;
			}
		}
		// Then the unbuilt candidates, still kept apart.
		for (Point p : unbuilt) {
			if (out.size() >= count) {
				break;
			}
			if (!near(p, out, 255)) {
				out.add(p);
			}
		}
		// Still short: a line of spots eastward from the target.
		while (out.size() < count) {
			int[] at = CitySites.chunkMiddle(tx + (out.size() + 1) * 256, tz);
			Point p = new Point(at[0], at[1]);
			if (near(p, out, 48)) {
				p = new Point(at[0], at[1] + (out.size() + 1) * 16);
			}
			out.add(p);
		}
		return out;
	}

	private static final Predicate<Point> ANY_POINT = p -> true;

	/** Sites in a line outward from the alliance, along a bearing picked by the employer's index. */
	private static List<Point> plains(String employerId, int count) {
		// An id not in PLAINS takes index 0.
		int index = 0;
		for (int i = 0; i < PLAINS.length; i++) {
			if (PLAINS[i].equals(employerId)) {
				index = i;
			}
		}
		// Bearings step 72° from 18°, so index 2 heads out at 162°. Rings start at
		// WorldScale.of(2200) and step 320 blocks.
		double bearing = Math.toRadians(18 + index * 72);
		List<Point> out = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			int ring = WorldScale.of(2200) + i * 320;
			int[] at = CitySites.chunkMiddle(0 + ring * Math.cos(bearing),
					RoadNetwork.ALLIANCE_Z + ring * Math.sin(bearing));
			out.add(new Point(at[0], at[1]));
		}
		return out;
	}

	/** {@link #scan}, cached; the cache is emptied once it holds more than 32 scans. */
	private static List<Point> potentials(Spread spread, long seed, int centerX, int centerZ, int radius) {
		// Seed, salt, radius and centre are all mixed in, so scans of different spreads or circles
		// get separate entries.
		long key = seed ^ ((long) spread.salt << 1) ^ ((long) radius << 33)
				^ centerX ^ ((long) centerZ << 17);
		List<Point> hit = POTENTIALS.get(key);
		if (hit != null) {
			return hit;
		}
		// The cached list is an unmodifiable copy shared by all callers; those that filter or sort
		// it copy it into a new list first.
		List<Point> scanned = List.copyOf(scan(spread, seed, centerX, centerZ, radius));
		// The size is checked before the put, so the map holds at most 33 scans before the next
		// miss empties it wholesale.
		if (POTENTIALS.size() > 32) {
			POTENTIALS.clear();
		}
		POTENTIALS.put(key, scanned);
		return scanned;
	}

	/** Every {@code spread} site of {@code seed} within {@code radius} of ({@code centerX}, {@code centerZ}). */
	private static List<Point> scan(Spread spread, long seed, int centerX, int centerZ, int radius) {
		// One square range serves both axes. It spans from the smaller centre coordinate minus the
		// radius to the larger plus it, so it covers the circle on X and Z alike; the surplus
		// cells fall to the distance test.
		int minChunk = Math.floorDiv(Math.min(centerX, centerZ) - radius, 16);
		int maxChunk = Math.floorDiv(Math.max(centerX, centerZ) + radius, 16);
		int minG = Math.floorDiv(minChunk, spread.spacing);
		int maxG = Math.floorDiv(maxChunk, spread.spacing);
		List<Point> out = new ArrayList<>();
		for (int gx = minG; gx <= maxG; gx++) {
			for (int gz = minG; gz <= maxG; gz++) {
				int[] chunk = spread.potentialChunk(seed, gx * spread.spacing, gz * spread.spacing);
				// Each candidate is the middle block of its chunk; callers recover the chunk with
				// >> 4.
				int x = (chunk[0] << 4) + 8;
				int z = (chunk[1] << 4) + 8;
				if (dist2(x, z, centerX, centerZ) > (long) radius * radius) {
					continue;
				}
				if (Math.hypot(x, z) < 320) { // Keep clear of the world origin.
					continue;
				}
				if (spread.cult != null
						&& !CultTerritory.accepts(spread.cult, seed, chunk[0], chunk[1])) {
					continue;
				}
				if (spread.outsideCult
						&& SectTerritory.cultLand(seed, x, z)) {
					continue;
				}
				out.add(new Point(x, z));
			}
		}
		return out;
	}

	/** Up to {@code n} of {@code all}: the one nearest {@code bias}, then each farthest from those chosen. */
	private static List<Point> sample(List<Point> all, int n, Point bias) {
		List<Point> chosen = new ArrayList<>();
		if (n <= 0 || all.isEmpty()) {
			return chosen;
		}
		// The first pick is the candidate nearest bias. Each round then adds the one farthest from
		// its nearest chosen point, spreading sites evenly at the cost of candidates times chosen
		// checks per round.
		Point first = all.get(0);
		long firstD = Long.MAX_VALUE;
		for (Point p : all) {
			long d = dist2(p.x, p.z, bias.x, bias.z);
			if (d < firstD) {
				firstD = d;
				first = p;
			}
		}
		chosen.add(first);
		while (chosen.size() < n && chosen.size() < all.size()) {
			Point best = null;
			long bestD = -1;
			for (Point p : all) {
				// Records compare by value, so equal points count as one.
				if (chosen.contains(p)) {
					continue;
				}
				long d = Long.MAX_VALUE;
				for (Point q : chosen) {
					d = Math.min(d, dist2(p.x, p.z, q.x, q.z));
				}
				if (d > bestD) {
					bestD = d;
					best = p;
				}
			}
			if (best == null) {
				break;
			}
			chosen.add(best);
		}
		return chosen;
	}

	/** The free candidate of {@code spread} nearest the cult palace, or null when none is free. */
	private static Point nearestFresh(Spread spread, long seed, List<Point> taken) {
		Point seat = palace(seed);
		Point best = null;
		long bestD = Long.MAX_VALUE;
		for (Point p : potentials(spread, seed, seat.x, seat.z, CultTerritory.RADIUS)) {
			if (near(p, taken, 96)) {
				continue;
			}
			long d = dist2(p.x, p.z, seat.x, seat.z);
			if (d < bestD) {
				bestD = d;
				best = p;
			}
		}
		return best;
	}

	private static Point spare(long seed, int n, List<Point> taken) {
		return spare(seed, n, taken, List.of(), 0);
	}

	private static Point spare(long seed, int n, List<Point> forbidden, List<Point> cities) {
		return spare(seed, n, forbidden, cities, 512);
	}

	/**
	 * A spot on the rings around the palace, clear of {@code forbidden} and {@code cities}, used
	 * when the candidates run out.
	 */
	private static Point spare(long seed, int n, List<Point> forbidden, List<Point> cities, int clear) {
		// Turn the bearing a little each round so spares do not all land on one spot.
		for (int turn = 0; turn < 24; turn++) {
			// Each index turns 2.399963 rad, about 137.5°, so consecutive spares scatter round the
			// palace. Each turn adds 0.2618 rad, 15°, and 24 turns make a full circle.
			double a = CitySites.phase(seed) + n * 2.399963 + turn * 0.2618;
			for (int ring = 400; ring <= CultTerritory.RADIUS; ring += 80) {
				int[] at = CitySites.chunkMiddle(
						CultTerritory.centerX(seed) + ring * Math.cos(a),
						CultTerritory.centerZ(seed) + ring * Math.sin(a));
				Point p = new Point(at[0], at[1]);
				// A clear of 0 from the three-argument overload still means 48 blocks.
				if (!near(p, forbidden, Math.max(clear, 48)) && !near(p, cities, 160)
						&& Math.hypot(p.x, p.z) >= 320) {
					return p;
				}
			}
		}
		// Failing that, relax to a 48-block clearance and ignore the cities.
		for (int ring = 400; ring <= CultTerritory.RADIUS; ring += 80) {
			double a = CitySites.phase(seed) + n * 2.399963;
			int[] at = CitySites.chunkMiddle(
					CultTerritory.centerX(seed) + ring * Math.cos(a),
					CultTerritory.centerZ(seed) + ring * Math.sin(a));
			Point p = new Point(at[0], at[1]);
			if (!near(p, forbidden, 48) && Math.hypot(p.x, p.z) >= 320) {
				return p;
			}
		}
		// Last resort, never null and unchecked: a spot south of the palace, 16 blocks further out
		// per n.
		int[] at = CitySites.chunkMiddle(CultTerritory.centerX(seed) + 8,
				CultTerritory.centerZ(seed) + 256 + n * 16);
		return new Point(at[0], at[1]);
	}

	/** The settlement band an employer draws its {@code index}-th site from, by its own tier rule. */
	private static int band(StrategyRules.Employer employer, int index, int count) {
		// Any tier other than city, town or village draws from band 3, the outpost pool.
		return switch (StrategyWorld.tierFor(employer, index, count)) {
			case "city" -> 0;
			case "town" -> 1;
			case "village" -> 2;
			default -> 3;
		};
	}

	private static int countTier(StrategyRules.Employer employer, int count, String tier) {
		int n = 0;
		for (int i = 0; i < count; i++) {
			if (tier.equals(StrategyWorld.tierFor(employer, i, count))) {
				n++;
			}
		}
		return n;
	}

	private static boolean near(Point p, List<Point> others, int radius) {
		for (Point o : others) {
			if (within(p.x, p.z, o.x, o.z, radius)) {
				return true;
			}
		}
		return false;
	}

	static boolean within(int ax, int az, int bx, int bz, int radius) {
		// Inclusive: a point exactly radius away counts as within.
		return dist2(ax, az, bx, bz) <= (long) radius * radius;
	}

	private static long dist2(int ax, int az, int bx, int bz) {
		// Longs, because a 50,000-block gap squares to 2.5 billion, past int range.
		long dx = (long) ax - bx;
		long dz = (long) az - bz;
		return dx * dx + dz * dz;
	}

	public record Point(int x, int z) {
	}
}
