/*
 * Catalogues the fixed NPC seats of the world as immutable records, each with a sect, rank,
 * profession, and starting and potential realms. The public constants are gathered into ORDER,
 * which sets the cycling sequence and feeds the id lookup that resolve uses. An identity string
 * may carry a site suffix after '@', either a block position or "summoned". base strips that
 * suffix, while sited and summonKey add one. resolve maps any identity back to a record: it builds
 * sect masters and council elders that are not in the table, and hands other prefixes to resolvers
 * registered through family.
 */
package com.syrobex.murimcraft.npc;

import com.syrobex.murimcraft.hierarchy.DemonicSupremes;
import com.syrobex.murimcraft.hua.HuaPeople;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.tang.TangSeats;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record EssentialCatalog(
		String id,
		Kind kind,
		String sectPath,
		boolean master,
		String rank,
		String profession,
		int startRealm,
		int potential,
		boolean mobRealm,
		String nameKey
) {
	/**
	 * Positional factory shared by all constants; the argument order matches the record
	 * components.
	 */
	private static EssentialCatalog seat(
			String id,
			Kind kind,
			String sect,
			boolean master,
			String rank,
			String profession,
			int start,
			int potential,
			boolean mobRealm,
			String nameKey
	) {
		return new EssentialCatalog(
				id,
				kind,
				sect,
				master,
				rank,
				profession,
				start,
				potential,
				mobRealm,
				nameKey
		);
	}

	/**
	 * Builds a sect master whose id is "sect_master/" plus the path and whose sect is that path;
	 * rank and profession are empty and nameKey is null, so label builds the title from the sect.
	 */
	private static EssentialCatalog master(String path, int start, int potential) {
		return seat(
				MASTER_PREFIX + path,
				Kind.SECT_MASTER,
				path,
				true,
				"",
				"",
				start,
				potential,
				false,
				null
		);
	}

	/**
	 * Builds a cult member of the heavenly_demon sect whose start and potential realms both equal
	 * the given realm, with mobRealm set.
	 */
	private static EssentialCatalog cult(String id, String rank, int realm) {
		return seat(
				id,
				Kind.WARRIOR,
				"heavenly_demon",
				false,
				rank,
				"soldier",
				realm,
				realm,
				true,
				null
		);
	}

	/**
	 * Written out in full, unlike the other masters, so it can carry its own name key.
	 */
	public static final EssentialCatalog MOUNT_HUA = seat(
			"sect_master/mount_hua",
			Kind.SECT_MASTER,
			"mount_hua",
			true,
			"",
			"",
			7,
			8,
			false,
			"npc.murimcraft.sect_master.mount_hua"
	);
	public static final EssentialCatalog SHAOLIN = master("shaolin", 7, 8);
	public static final EssentialCatalog WUDANG = master("wudang", 7, 8);
	public static final EssentialCatalog NAMGUNG = master("namgung", 7, 8);
	public static final EssentialCatalog EMEI = master("emei", 7, 8);
	public static final EssentialCatalog QINGCHENG = master("qingcheng", 7, 8);
	public static final EssentialCatalog KUNLUN = master("kunlun", 7, 8);
	public static final EssentialCatalog GREEN_FOREST = master("green_forest", 6, 7);
	public static final EssentialCatalog SPEAR_MASTER = master("spear_master", 8, 8);
	public static final EssentialCatalog FIVE_POISONS = master("five_poisons", 8, 8);
	public static final EssentialCatalog THUNDERBOLT_HALL = master("thunderbolt_hall", 8, 8);
	public static final EssentialCatalog ICE_PALACE = master("north_sea_ice_palace", 8, 8);
	public static final EssentialCatalog BEAST_PALACE = master("beast_palace", 8, 8);
	public static final EssentialCatalog EASTERN_SEA = master("eastern_sea_palace", 8, 8);
	/**
	 * Subset of the master seats above; each entry is the same instance as its constant.
	 */
	public static final List<EssentialCatalog> HERMITS = List.of(
			SPEAR_MASTER,
			FIVE_POISONS,
			THUNDERBOLT_HALL,
			ICE_PALACE,
			BEAST_PALACE,
			EASTERN_SEA
	);
	/**
	 * Master seat for the heavenly_demon sect, starting at realm 3 with potential 8.
	 */
	public static final EssentialCatalog INSTRUCTOR = master("heavenly_demon", 3, 8);
	public static final EssentialCatalog ALCHEMIST = seat(
			"alchemist",
			Kind.VILLAGER,
			"mount_hua",
			false,
			"",
			"alchemist",
			4,
			6,
			false,
			"npc.murimcraft.alchemist"
	);
	public static final EssentialCatalog BLACKSMITH = seat(
			"blacksmith",
			Kind.VILLAGER,
			"mount_hua",
			false,
			"",
			"blacksmith",
			3,
			5,
			false,
			"npc.murimcraft.blacksmith"
	);
	public static final EssentialCatalog LONGQUAN_MASTER = seat(
			"longquan_master",
			Kind.VILLAGER,
			"murim_alliance",
			false,
			"",
			"blacksmith",
			5,
			7,
			false,
			"npc.murimcraft.longquan_master"
	);
	public static final EssentialCatalog TANG_MEDICINE = seat(
			"tang_medicine",
			Kind.VILLAGER,
			"tang",
			false,
			"",
			"physician",
			6,
			7,
			false,
			"npc.murimcraft.tang_medicine"
	);
	public static final EssentialCatalog GUARD_CAPTAIN = seat(
			"guard_captain",
			Kind.WARRIOR,
			"mount_hua",
			false,
			"",
			"soldier",
			5,
			6,
			false,
			"npc.murimcraft.guard_captain"
	);
	/**
	 * Reuses the guard captain's entity name key, and cityRole maps this seat to the guard_captain
	 * role.
	 */
	public static final EssentialCatalog CITY_CAPTAIN = seat(
			"city_captain",
			Kind.WARRIOR,
			"heavenly_demon",
			false,
			"",
			"soldier",
			5,
			6,
			true,
			"entity.murimcraft.guard_captain"
	);
	public static final EssentialCatalog HEAVENLY_DEMON = cult("heavenly_demon", "heavenly_demon", 9);
	public static final EssentialCatalog LEFT_GUARDIAN = cult("left_guardian", "left_guardian", 8);
	public static final EssentialCatalog RIGHT_GUARDIAN = cult("right_guardian", "right_guardian", 8);
	public static final EssentialCatalog ALLIANCE_LEADER = seat(
			"alliance_leader",
			Kind.WARRIOR,
			"murim_alliance",
			false,
			"alliance_leader",
			"soldier",
			9,
			9,
			true,
			null
	);
	/**
	 * One warrior seat per entry of DemonicSupremes.ALL, keyed by that supreme's identity and name
	 * key, all at realm 8.
	 */
	public static final List<EssentialCatalog> SUPREMES = DemonicSupremes.ALL
			.stream()
			.map(s -> seat(
					s.identity(),
					Kind.WARRIOR,
					"heavenly_demon",
					false,
					"demonic_supreme",
					"soldier",
					8,
					8,
					true,
					s.nameKey()
			))
			.toList();
	/**
	 * Ids council_elder_0 through council_elder_4, all of rank council_elder at realm 7.
	 */
	private static final List<EssentialCatalog> COUNCIL = IntStream.range(0, 5)
			.mapToObj(i -> cult("council_elder_" + i, "council_elder", 7))
			.toList();
	/**
	 * The 25 named seats come first, then the five council elders, then the supremes; cycle walks
	 * this order and BY_ID indexes it.
	 */
	public static final List<EssentialCatalog> ORDER = Stream
			.concat(Stream.of(
					MOUNT_HUA,
					SHAOLIN,
					WUDANG,
					NAMGUNG,
					EMEI,
					QINGCHENG,
					KUNLUN,
					GREEN_FOREST,
					SPEAR_MASTER,
					FIVE_POISONS,
					THUNDERBOLT_HALL,
					ICE_PALACE,
					BEAST_PALACE,
					EASTERN_SEA,
					INSTRUCTOR,
					ALCHEMIST,
					BLACKSMITH,
					LONGQUAN_MASTER,
					TANG_MEDICINE,
					GUARD_CAPTAIN,
					CITY_CAPTAIN,
					HEAVENLY_DEMON,
					LEFT_GUARDIAN,
					RIGHT_GUARDIAN,
					ALLIANCE_LEADER
			), Stream.concat(COUNCIL.stream(), SUPREMES.stream()))
			.toList();
	/**
	 * The first seat's id, which is MOUNT_HUA's.
	 */
	public static final String FIRST = ORDER.getFirst().id();

	/**
	 * Compares by reference, so only the catalogue constants match the first two branches.
	 * tang_seat/ and hua_seat/ ids go to their own role lookups, library_guardian/ ids share one
	 * role, and anything else gets an empty role.
	 */
	public static String cityRole(EssentialCatalog def) {
		if (def == CITY_CAPTAIN) {
			return "guard_captain";
		} else if (def == TANG_MEDICINE) {
			return "tang_medicine";
		} else if (def.id().startsWith("tang_seat/")) {
			return TangSeats.role(def.id());
		} else if (def.id().startsWith("hua_seat/")) {
			return HuaPeople.role(def.id());
		} else {
			return def.id().startsWith("library_guardian/") ? "library_guardian" : "";
		}
	}

	/**
	 * toUnmodifiableMap throws on duplicate keys, so two seats in ORDER with the same id would
	 * stop this class from initialising.
	 */
	private static final Map<String, EssentialCatalog> BY_ID = ORDER
			.stream()
			.collect(Collectors.toUnmodifiableMap(EssentialCatalog::id, d -> d));
	/**
	 * Resolvers for ids outside ORDER, keyed by id prefix and consulted only by resolve.
	 */
	private static final Map<String, Function<String, EssentialCatalog>> FAMILIES = new ConcurrentHashMap<>();
	public static final char SITE = '@';
	public static final String MASTER_PREFIX = "sect_master/";
	public static final String SUMMONED = "summoned";

	/**
	 * Registering the same prefix again replaces the earlier resolver.
	 */
	public static void family(String prefix, Function<String, EssentialCatalog> resolver) {
		FAMILIES.put(prefix, resolver);
	}

	/**
	 * Resolves sectPath within the murimcraft namespace.
	 */
	public Identifier sect() {
		return Identifier.fromNamespaceAndPath("murimcraft", sectPath);
	}

	/**
	 * Returns the id after current in ORDER, wrapping from the last back to the first; an unknown
	 * or null current leaves i at -1, so the result is FIRST.
	 */
	public static String cycle(String current) {
		int i = -1;

		for (int n = 0; n < ORDER.size(); n++) {
			if (ORDER.get(n).id().equals(current)) {
				i = n;
			}
		}

		return ORDER.get((i + 1) % ORDER.size()).id();
	}

	/**
	 * Cuts the identity at its first '@', so "sect_master/wudang@10,64,-3" gives
	 * "sect_master/wudang"; an identity without '@' is returned whole, and null gives an empty
	 * string.
	 */
	public static String base(String identity) {
		if (identity == null) {
			return "";
		} else {
			// 64 is the SITE character '@'
			int at = identity.indexOf(64);
			return at < 0 ? identity : identity.substring(0, at);
		}
	}

	/**
	 * Any existing site suffix is dropped first, so "sect_master/wudang" with home (10,64,-3)
	 * yields "sect_master/wudang@10,64,-3".
	 */
	public static String sited(String masterId, BlockPos home) {
		return base(masterId) + SITE + home.getX() + "," + home.getY() + "," + home.getZ();
	}

	/**
	 * True only for a sect master id with a non-empty path and no site suffix, such as
	 * "sect_master/wudang"; "sect_master/" alone and sited ids fail.
	 */
	public static boolean bareMaster(String identity) {
		return identity != null
				&& identity.startsWith(MASTER_PREFIX)
				&& identity.indexOf(SITE) < 0
				&& identity.length() > MASTER_PREFIX.length();
	}

	/**
	 * A bare master id becomes, for example, "sect_master/wudang@summoned"; every other id, null
	 * included, is returned unchanged.
	 */
	public static String summonKey(String id) {
		return bareMaster(id) ? base(id) + SITE + SUMMONED : id;
	}

	/**
	 * Lookup ignores the site suffix, so a sited or summoned identity resolves to the same record
	 * as its bare id; null, empty input and ids that are empty before '@' give null.
	 */
	public static EssentialCatalog resolve(String identity) {
		if (identity == null || identity.isEmpty()) {
			return null;
		}

		String id = base(identity);
		if (id.isEmpty()) {
			return null;
		}

		// Catalogue ids return the shared constant, so reference checks such as those in cityRole
		// still match.
		EssentialCatalog found = BY_ID.get(id);
		if (found != null) {
			return found;
		}

		// An unknown sect master gets a fresh record with the default realms 7 and 8, so
		// "sect_master/foo" yields sect path foo.
		if (id.startsWith(MASTER_PREFIX)) {
			String path = id.substring(MASTER_PREFIX.length());
			if (path.isEmpty()) {
				return null;
			}

			return master(path, 7, 8);
		} else if (id.startsWith("council_elder_") && id.length() > "council_elder_".length()) {
			return cult(id, "council_elder", 7);
		} else {
			// The first prefix that matches wins, tried in the map's iteration order; if none
			// matches, the result is null.
			for (Map.Entry<String, Function<String, EssentialCatalog>> f : FAMILIES.entrySet()) {
				if (id.startsWith(f.getKey())) {
					return f.getValue().apply(id);
				}
			}

			return null;
		}
	}

	/**
	 * A name key always wins. Otherwise a sect master gets a sect-specific title when its sect is
	 * in SectMaster.OWN_NAMES, and the generic title with the sect name as argument when it is
	 * not.
	 */
	public Component label() {
		if (nameKey != null) {
			return Component.translatable(nameKey);
		} else if (kind == EssentialCatalog.Kind.SECT_MASTER) {
			if (SectMaster.OWN_NAMES.contains(Identifier.fromNamespaceAndPath("murimcraft", sectPath))) {
				return Component.translatable("entity.murimcraft.sect_master.title." + sectPath);
			} else {
				return Component.translatable(
						"entity.murimcraft.sect_master.title",
						new Object[]{Component.translatable("sect.murimcraft." + sectPath)}
				);
			}
		} else if ("council_elder".equals(rank)) {
			// The elder's suffix becomes the second argument, so council_elder_3 is shown with
			// "3".
			String n = id.startsWith("council_elder_") ? id.substring("council_elder_".length()) : "";
			return Component.translatable(
					"npc.murimcraft.council_elder_n",
					new Object[]{Component.translatable("hierarchy.murimcraft.council_elder"), n}
			);
		} else {
			// Ranked seats use the rank's hierarchy key; a seat with neither rank nor name key
			// shows its raw id.
			return !rank.isEmpty()
					? Component.translatable("hierarchy.murimcraft." + rank)
					: Component.literal(id);
		}
	}

	public static enum Kind {
		SECT_MASTER,
		VILLAGER,
		WARRIOR;
	}
}
