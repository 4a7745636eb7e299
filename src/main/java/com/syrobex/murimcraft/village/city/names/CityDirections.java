package com.syrobex.murimcraft.village.city.names;

import com.syrobex.murimcraft.province.ProvinceLand;
import com.syrobex.murimcraft.realm.quest.Quest;
import com.syrobex.murimcraft.realm.quest.QuestLog;
import com.syrobex.murimcraft.realm.quest.QuestNet;
import com.syrobex.murimcraft.realm.quest.QuestPlace;
import com.syrobex.murimcraft.realm.quest.QuestTemplate;
import com.syrobex.murimcraft.realm.quest.QuestText;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.KaifengLayout;
import com.syrobex.murimcraft.village.city.TangCity;
import com.syrobex.murimcraft.world.geo.Province;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/**
 * Talk-menu answers for <b>Directions to…</b>: where services, inns, the
 * tracked quest and the great cities lie.
 *
 * <p>
 * A direction gives the road (bearing + paces) and marks the map. The
 * menu lists the nearest service of several different kinds, as many as
 * the menu has room for. The lines are the
 * {@code murimcraft.city.directions.*} keys.
 */
public final class CityDirections {
	/** Most rows the directions menu holds. */
	static final int SUB_ROWS = 7;
	/** Blocks per li, the unit far distances are told in. */
	static final int LI = 500;

	private CityDirections() {}

	/** Guard's answer to a directions question inside a city; false when
	 * the guard stands in none. */
	public static boolean ask(Mob guard, ServerPlayer player) {
		ServerLevel level = player.level();
		Optional<CityPlaces.City> found = CityPlaces.at(level,
			guard.getBlockX(), guard.getBlockZ());
		if (found.isEmpty()) return false;
		CityPlaces.City city = found.get();
		// A pending errand in this city replaces the whole answer. The place line, the inn and
		// Chengdu are then not told.
		QuestPlace goal = errand(player, city);
		if (goal != null) {
			// Delivery before everything: street, ward, and a precise
			// bearing + distance to the door.
			say(player, guard, Component.translatable(
				"murimcraft.city.directions.errand",
				goal.street().isEmpty() ? goal.where()
					: Component.literal(bare(goal.street())),
				way(goal.pos().getX() - player.getX(),
					goal.pos().getZ() - player.getZ()),
				paces(player, goal.pos().getX(), goal.pos().getZ()),
				goal.text()));
			return true;
		}
		CityNamesNet.Banner banner = CityNamesNet.banner(city,
			player.getBlockX(), player.getBlockZ());
		boolean onStreet = city.streetAt(player.getBlockX(), player.getBlockZ()) >= 0;
		// A named place is preferred over its district. When both are empty, no "here" line is
		// sent.
		String place = banner.place().isEmpty() ? banner.district() : banner.place();
		// On a street and off it the line is worded differently.
		if (!place.isEmpty()) say(player, guard, Component.translatable(
			onStreet ? "murimcraft.city.directions.here"
				: "murimcraft.city.directions.here_in", place));
		// The nearest inn.
		CityPlanner.Lot inn = nearest(city, player, "inn");
		if (inn != null) {
			CityPlaces.Address addr = city.address(inn);
			say(player, guard, Component.translatable(
				"murimcraft.city.directions.inn", addr.text(),
				way(addr.door().getX() - player.getX(),
					addr.door().getZ() - player.getZ()),
				paces(player, addr.door().getX(), addr.door().getZ())));
		}
		// Said after the inn. It stays silent within 1200 blocks of Chengdu.
		chengdu(guard, player);
		return true;
	}

	/** Whether the NPC stands in a city or a great city. */
	public static boolean canDirect(ServerLevel level, Mob npc) {
		// A great city counts even when no city plan covers the spot.
		return CityPlaces.at(level, npc.getBlockX(), npc.getBlockZ()).isPresent()
			|| ServiceIndex.greatCity(level.getSeed(),
				npc.getBlockX(), npc.getBlockZ()) != null;
	}

	/** The grouped directions menu (guards, errand-givers, peddlers). */
	public static TalkOption.Reply menu(Mob npc, ServerPlayer player) {
		ServerLevel level = player.level();
		long seed = level.getSeed();
		CityPlaces.City city = CityPlaces.at(level,
			npc.getBlockX(), npc.getBlockZ()).orElse(null);
		// The great-city name is looked up only outside planned cities. Inside one, great stays
		// null.
		String great = city == null ? ServiceIndex.greatCity(seed,
			npc.getBlockX(), npc.getBlockZ()) : null;
		List<ServiceIndex.Service> services = ServiceIndex.near(
			seed, city, player.getBlockX(), player.getBlockZ());
		List<TalkOption> rows = new ArrayList<>();
		// First: the tracked quest, if any.
		Quest tracked = QuestLog.get(player).trackedQuest().orElse(null);
		if (tracked != null) {
			// The goal and title are fixed when the menu is built. The row answers from that
			// snapshot even if the quest changes before it is chosen.
			QuestPlace goal = tracked.goal(QuestTemplate.of(level.registryAccess(),
				tracked.state().template(), tracked.type()));
			net.minecraft.network.chat.Component title =
				QuestText.title(tracked);
			rows.add(TalkOption.labelled("dir_quest", 1, (n, pl) -> true,
				(n, pl) -> Component.translatable("murimcraft.talk.opt.dir_quest",
					goal.street().isEmpty() ? goal.where()
						: Component.literal(bare(goal.street()))),
				(n, pl) -> {
					double dx = goal.pos().getX() - pl.getX();
					double dz = goal.pos().getZ() - pl.getZ();
					// The quest may lie outside any city, so the distance decides the wording.
					double far = Math.hypot(dx, dz);
					// Beyond one li the answer is a bearing and a
					// distance in li, not a street.
					say(pl, n, far > LI
						? Component.translatable("murimcraft.city.directions.errand_far",
							title, way(dx, dz),
							Math.max(1L, Math.round(far / LI)))
						: Component.translatable("murimcraft.city.directions.errand",
							goal.street().isEmpty() ? goal.where()
								: Component.literal(bare(goal.street())),
						way(dx, dz),
						paces(pl, goal.pos().getX(), goal.pos().getZ()),
						goal.text()));
					QuestNet.mark(pl, title, goal.pos().getX(), goal.pos().getZ());
					return TalkOption.Reply.told();
				}));
		}
		// Service rows take what is left after the quest row, the
		// great-city rows and the "where am I" row: the nearest service
		// of each kind, in kind order.
		int room = SUB_ROWS - rows.size()
			- (great == null ? 2 : 1) - 1; // great cities; "where am I"
		int shown = 0;
		for (String kind : ServiceIndex.KINDS) {
			ServiceIndex.Service s = ServiceIndex.nearest(services, kind);
			// The loop continues rather than breaks: a kind with no service nearby uses no room
			// and lets later kinds through.
			if (s == null || shown >= room) continue;
			shown++;
			// Orders 11 and up keep services after the quest row and before the great cities (30,
			// 31) and "where am I" (40).
			rows.add(TalkOption.of("dir_" + kind, 10 + shown, (n, pl) -> true,
				(n, pl) -> {
					Component what = Component.translatable(
						"murimcraft.city.service." + kind);
					Component where = address(city, s);
					say(pl, n, Component.translatable(
						where == null ? "murimcraft.city.directions.service"
							: "murimcraft.city.directions.service_at",
						what, way(s.x() - pl.getX(), s.z() - pl.getZ()),
						paces(pl, s.x(), s.z()),
						where == null ? "" : where));
					QuestNet.mark(pl, what, s.x(), s.z());
					return TalkOption.Reply.told();
				}));
		}
		// The great cities by name and direction, except the one the
		// NPC already stands in.
		int[] kaifeng = {KaifengLayout.centreX(seed),
			KaifengLayout.centreZ(seed)};
		int[] chengdu = TangCity.centre(seed);
		// The great city the NPC stands in gets no row. This matches the one slot fewer reserved
		// in room.
		if (!"kaifeng".equals(great))
			rows.add(greatCityRow("kaifeng", 30, kaifeng));
		if (!"chengdu".equals(great))
			rows.add(greatCityRow("chengdu", 31, chengdu));
		// Last: "where am I?".
		rows.add(TalkOption.of("dir_here", 40, (n, pl) -> true, (n, pl) -> {
			here(pl, n, city, great);
			return TalkOption.Reply.told();
		}));
		return TalkOption.Reply.menu(
			Component.translatable("murimcraft.city.directions.ask"), rows);
	}

	private static TalkOption greatCityRow(String id, int order, int[] at) {
		Component name = Component.translatable("murimcraft.province.map.site." + id);
		return TalkOption.labelled("dir_" + id, order, (n, pl) -> true,
			(n, pl) -> Component.translatable("murimcraft.talk.opt.dir_city", name),
			(n, pl) -> {
				double dx = at[0] - pl.getX();
				double dz = at[1] - pl.getZ();
				say(pl, n, Component.translatable("murimcraft.city.directions.city",
					name, way(dx, dz),
					Math.max(1L, Math.round(Math.hypot(dx, dz) / LI))));
				QuestNet.mark(pl, name, at[0], at[1]);
				return TalkOption.Reply.told();
			});
	}

	/** A service's address, keyed back to the lot whose door it is (null
	 * outside a city or when no lot matches). */
	private static @Nullable Component address(CityPlaces.@Nullable City city,
			ServiceIndex.Service s) {
		if (city == null) return null;
		for (CityPlanner.Lot lot : city.layout().lots()) {
			int[] door = city.door(lot);
			// Services are matched to lots by exact door coordinates. The first lot with that door
			// gives the address.
			if (door[0] == s.x() && door[1] == s.z()) {
				String text = city.address(lot).text();
				return text.isEmpty() ? null : Component.literal(text);
			}
		}
		return null;
	}

	/** "Where am I?": the place in the city, the city, and the land. */
	private static void here(ServerPlayer player, Mob npc,
			CityPlaces.@Nullable City city, @Nullable String great) {
		// The place: from the city plan, else from the great city's names.
		String place = "";
		if (city != null) {
			CityNamesNet.Banner banner = CityNamesNet.banner(city,
				player.getBlockX(), player.getBlockZ());
			place = banner.place().isEmpty() ? banner.district() : banner.place();
		} else if (great != null) {
			CityNamesNet.Banner banner = GreatCityNames.banner(
				player.level().getSeed(), great,
				player.getBlockX(), player.getBlockZ());
			place = banner.place().isEmpty() ? banner.district() : banner.place();
		}
		Province province = ProvinceLand.at(player.level().getSeed(),
			player.getBlockX(), player.getBlockZ());
		Component land = province == null ? Component.empty()
			: Component.translatable(ProvinceLand.key(province));
		// A great city names itself; any other city is "this city".
		Component capital = great != null
			? Component.translatable("murimcraft.province.map.site." + great)
			: Component.translatable("murimcraft.city.directions.this_city");
		// Outside any city and great city, place stays empty and the shorter where_city line is
		// used.
		if (place != null && !place.isEmpty()) {
			say(player, npc, Component.translatable("murimcraft.city.directions.where",
				place, capital, land));
		} else {
			say(player, npc, Component.translatable(
				"murimcraft.city.directions.where_city",
				capital, land));
		}
	}

	/** Where Chengdu lies, told only from 1200 blocks or more away. */
	static void chengdu(Mob guard, ServerPlayer player) {
		int[] c = TangCity.centre(player.level().getSeed());
		double dx = c[0] - player.getX();
		double dz = c[1] - player.getZ();
		double far = Math.hypot(dx, dz);
		// Nearer than 1200 blocks, Chengdu is left out of the answer.
		if (far < 1200.0) return;
		say(player, guard, Component.translatable(
			"murimcraft.city.directions.chengdu", way(dx, dz),
			Math.max(1L, Math.round(far / LI))));
	}

	/** "21 Wenqiu Road" → "Wenqiu Road". */
	static String bare(String street) {
		int sp = street.indexOf(' ');
		// Only a leading all-digit word is removed. sp > 0 keeps a leading space from stripping,
		// so "Wenqiu Road" stays as is.
		return sp > 0 && street.substring(0, sp).chars().allMatch(Character::isDigit)
			? street.substring(sp + 1) : street;
	}

	/** The first active quest whose goal has an address in this city, if any. */
	static @Nullable QuestPlace errand(ServerPlayer player, CityPlaces.City city) {
		for (Quest quest : QuestLog.get(player).active()) {
			QuestPlace goal = quest.goal(QuestTemplate.of(player.level().registryAccess(),
				quest.state().template(), quest.type()));
			// A goal with neither street nor district has no city address.
			if (goal.street().isEmpty() && goal.district().isEmpty()) continue;
			if (city.covers(goal.pos().getX(), goal.pos().getZ())) return goal;
		}
		return null;
	}

	/** The street lot of this kind whose door is closest to the player. */
	static CityPlanner.@Nullable Lot nearest(CityPlaces.City city,
			ServerPlayer player, String kind) {
		CityPlanner.Lot best = null;
		double bestD = Double.MAX_VALUE;
		for (CityPlanner.Lot lot : city.layout().lots()) {
			// Lots off a street have no door to point to and are skipped.
			if (!LotKinds.of(lot.module()).kind().equals(kind) || lot.street() < 0) continue;
			int[] door = city.door(lot);
			double dx = door[0] - player.getX(), dz = door[1] - player.getZ();
			// Squared distance keeps the order without a square root. On a tie the earlier lot in
			// the layout stays.
			double dd = dx * dx + dz * dz;
			if (dd < bestD) {
				bestD = dd;
				best = lot;
			}
		}
		return best;
	}

	private static final String[] WAYS = {
		"north", "north_east", "east", "south_east",
		"south", "south_west", "west", "north_west" };

	/** Straight-line bearing to a displacement, in Minecraft space
	 * (−z is north), as one of eight direction keys. */
	static Component way(double dx, double dz) {
		// Arguments (dx, -dz) give 0° north and 90° east, since Minecraft's north is -z.
		double angle = Math.toDegrees(Math.atan2(dx, -dz)); // 0° = north
		return Component.translatable("murimcraft.city.way."
			+ WAYS[Math.floorMod((int) Math.round(angle / 45.0), 8)]);
	}

	/** Distance to the block centre, rounded to the nearest five (at least one). */
	private static int paces(ServerPlayer player, int x, int z) {
		// Measured to the block centre and rounded to a multiple of five. 23 blocks gives
		// round(4.6) * 5 = 25. Under 2.5 blocks the result rounds to 0 and is shown as 1, the only
		// value not a multiple of five.
		return (int) Math.max(1, Math.round(Math.hypot(x + 0.5 - player.getX(),
			z + 0.5 - player.getZ()) / 5.0) * 5);
	}

	private static void say(ServerPlayer player, Mob who, Component line) {
		player.sendSystemMessage(Component.translatable("murimcraft.master.say", who.getName(), line));
	}
}
