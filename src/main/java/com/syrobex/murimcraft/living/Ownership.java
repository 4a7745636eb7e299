/*
 * Sells city lots and city seats through villager talk menus, and once a second pays staff income
 * and runs the stall market. The tick listener reads the rules from the registry access, then
 * calls the shared `LivingBook`: income accrues first, stall sales second. Lot rows go to a banker
 * or a villager whose city role is bank or magistrate; seat rows go only to a magistrate while the
 * player stands inside a city. Each menu and each action reads the ledger again at the moment of
 * use, so a row built earlier can still be refused by the book when clicked.
 */
package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.network.CaravanLedger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Talk options for owning city lots and city seats, plus the server tick that
 * pays staff income and runs the stall market.
 *
 * The lot rows live on the bank clerk and the magistrate; the lord rows live on
 * the magistrate only. */
public final class Ownership {
	/**
	 * Only static handlers; never instantiated.
	 */
	private Ownership() {}

	/**
	 * Adds one tick listener and two talk options to global registries.
	 */
	public static void register() {
		// Once a second: staff income, then the stall market.
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post ev) -> {
			MinecraftServer server = ev.getServer();
			// Cadence follows the overworld clock, whatever other dimensions are loaded: time 1234
			// gives 1234 % 20 = 14 and is skipped, 1240 runs.
			if (server.overworld().getGameTime() % 20 != 0) {
				return;
			}
			LivingRules rules = LivingRules.get(server.registryAccess());
			// Without rules neither income nor stall sales happen that second.
			if (rules == null) {
				return;
			}
			// The day comes from the overworld, and income is scaled by staff through the
			// configured per-staff amount.
			LivingBook.get(server).accrue(LivingBook.day(server.overworld()),
					rules.own().incomePerStaff());
			// Stalls sell on their own each period, weighed against the open
			// caravan robberies; seeded from the overworld.
			ServerLevel over = server.overworld();
			// Seed and game time come from the overworld, so the market sees the same inputs from
			// whichever dimension players are in; the open robbery count and the shock and band
			// settings feed its pricing.
			LivingBook.get(server).sell(over.getSeed(), over.getGameTime(),
					rules.market().stallPeriod(),
					CaravanLedger.get(over).openRobberies(), rules.market().robberyShock(),
					rules.market().shockCap(), rules.market().bandSpan());
		});

		TalkOptions.register(TalkOption.of("living_lot", 36,
				Ownership::clerk, Ownership::lotMenu));
		TalkOptions.register(TalkOption.of("living_city", 37,
				Ownership::inCity, Ownership::cityMenu));
	}

	/**
	 * Either test suffices, so a banker qualifies even without a city role.
	 */
	private static boolean clerk(Mob n, ServerPlayer p) {
		return n instanceof SectVillager v && (v.profession() == VillageProfession.BANKER
				|| v.cityRole().equals("bank") || v.cityRole().equals("magistrate"));
	}

	/**
	 * The player must also stand in a named city, so a magistrate outside one offers no seat rows.
	 */
	private static boolean inCity(Mob n, ServerPlayer p) {
		return n instanceof SectVillager v && v.cityRole().equals("magistrate")
				&& !city(p).isEmpty();
	}

	/**
	 * An empty result means no city; callers test it with isEmpty.
	 */
	private static String city(ServerPlayer p) {
		return p.level() instanceof ServerLevel level ? LivingPlaces.city(level, p.blockPosition()) : "";
	}

	/**
	 * Lot key for the block the player stands on, or empty outside a server level.
	 */
	private static String lot(ServerPlayer p) {
		return p.level() instanceof ServerLevel level ? LivingPlaces.lot(level, p.blockPosition()) : "";
	}

	// ---- land ----------------------------------------------------------------

	private static TalkOption.Reply lotMenu(Mob n, ServerPlayer p) {
		LivingRules rules = LivingRules.get(p.level().registryAccess());
		if (rules == null) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lot.none"));
		}
		// The lot is the one under the player, not under the clerk.
		String key = lot(p);
		LivingLedger.Lot held = LivingBook.get(p.level().getServer()).ledger().lot(key);
		List<TalkOption> rows = new ArrayList<>();
		// An unheld lot always gets both purchase rows, at the same configured price.
		if (held == null) {
			int price = rules.own().lotPrice();
			rows.add(buy("buy_tea", LivingLedger.Kind.TEA, price));
			rows.add(buy("buy_shop", LivingLedger.Kind.SHOP, price));
		} else if (held.owner().equals(p.getUUID().toString())) {
			// With maxStaff 3 and staff 3, no hire row is offered.
			if (held.staff() < rules.own().maxStaff()) {
				rows.add(TalkOption.of("hire_hand", 1,
						(m, q) -> true, Ownership::hire));
			}
			// The note shows the purse as it stood when the menu was built.
			if (held.purse() > 0) {
				rows.add(TalkOption.noted("collect_take", 2,
						(m, q) -> true,
						(m, q) -> Component.translatable("murimcraft.talk.opt.collect_take"),
						(m, q) -> Component.translatable("murimcraft.living.job.note", held.purse()),
						Ownership::collect));
			}
		}
		// Rows are empty only for a lot held by someone else ("taken") or an owned lot with full
		// staff and an empty purse ("quiet").
		if (rows.isEmpty()) {
			boolean mine = held != null && held.owner().equals(p.getUUID().toString());
			return TalkOption.Reply.say(Component.translatable(
					held == null ? "murimcraft.living.lot.none"
							: mine ? "murimcraft.living.lot.quiet" : "murimcraft.living.lot.taken"));
		}
		return TalkOption.Reply.menu(null, rows);
	}

	/** A purchase row whose note shows the lot price. */
	private static TalkOption buy(String id, LivingLedger.Kind kind, int price) {
		// The price is captured here, so a click charges the price shown in the menu.
		return TalkOption.noted(id, kind == LivingLedger.Kind.TEA ? 0 : 1,
				(n, p) -> true,
				(n, p) -> Component.translatable("murimcraft.talk.opt." + id),
				(n, p) -> Component.translatable("murimcraft.living.job.note", price),
				(n, p) -> purchase(p, kind, price));
	}

	/**
	 * Charges first, then asks the ledger; if the ledger refuses, the same amount is handed back.
	 */
	private static TalkOption.Reply purchase(ServerPlayer p, LivingLedger.Kind kind, int price) {
		if (!(p.level() instanceof ServerLevel level)) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lot.none"));
		}
		// Check the purse before taking anything.
		if (price > 0 && JobService.taels(p) < price) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lot.short", price));
		}
		// The key is re-read at click time, from where the player now stands.
		String key = LivingPlaces.lot(level, p.blockPosition());
		if (price > 0) {
			// Gold leaves the player before `buyLot`, so a concurrent buyer cannot spend it twice.
			JobService.take(p, price);
		}
		if (!LivingBook.get(level.getServer()).buyLot(key, p.getUUID(), kind,
				LivingBook.day(level))) {
			// Lost the race: return the gold, don't hold it.
			if (price > 0) {
				JobService.give(p, price);
			}
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lot.taken"));
		}
		p.sendSystemMessage(Component.translatable(kind == LivingLedger.Kind.TEA
				? "murimcraft.living.lot.tea" : "murimcraft.living.lot.shop"));
		return TalkOption.Reply.told();
	}

	/**
	 * Any refusal from `book.hire` is reported as a full lot.
	 */
	private static TalkOption.Reply hire(Mob n, ServerPlayer p) {
		LivingRules rules = LivingRules.get(p.level().registryAccess());
		if (rules == null || !(p.level() instanceof ServerLevel level)) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lot.none"));
		}
		LivingBook book = LivingBook.get(level.getServer());
		if (!book.hire(LivingPlaces.lot(level, p.blockPosition()), p.getUUID(), rules.own().maxStaff())) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lot.full"));
		}
		// Re-reads the lot to report the new staff count, falling back to 1 if the record is gone.
		LivingLedger.Lot lot = book.ledger().lot(LivingPlaces.lot(level, p.blockPosition()));
		p.sendSystemMessage(Component.translatable("murimcraft.living.lot.hired",
				lot == null ? 1 : lot.staff()));
		return TalkOption.Reply.told();
	}

	private static TalkOption.Reply collect(Mob n, ServerPlayer p) {
		if (!(p.level() instanceof ServerLevel level)) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lot.none"));
		}
		// The ledger reports the amount it paid out; gold is handed over only after that.
		int got = LivingBook.get(level.getServer()).collect(
				LivingPlaces.lot(level, p.blockPosition()), p.getUUID());
		if (got <= 0) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lot.empty"));
		}
		JobService.give(p, got);
		p.sendSystemMessage(Component.translatable("murimcraft.living.lot.collected", got));
		return TalkOption.Reply.told();
	}

	// ---- the throne -----------------------------------------------------------

	private static TalkOption.Reply cityMenu(Mob n, ServerPlayer p) {
		String city = city(p);
		LivingRules rules = LivingRules.get(p.level().registryAccess());
		if (city.isEmpty() || rules == null || !(p.level() instanceof ServerLevel level)) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lord.none"));
		}
		// A null throne means the seat is vacant.
		LivingLedger.Throne throne = LivingBook.get(level.getServer()).ledger().throne(city);
		boolean mine = throne != null && throne.lord().equals(p.getUUID().toString());
		List<TalkOption> rows = new ArrayList<>();
		// Everyone can ask the question; the answer changes with the seat.
		rows.add(TalkOption.of("lord_ask", 0, (m, q) -> true, Ownership::ask));
		// A vacant seat offers claim, usurp and, until noted for this player and city, the elders.
		if (throne == null) {
			int price = rules.own().lordPrice();
			rows.add(TalkOption.noted("lord_claim", 1,
					(m, q) -> true,
					(m, q) -> Component.translatable("murimcraft.talk.opt.lord_claim"),
					(m, q) -> Component.translatable("murimcraft.living.job.note", price),
					Ownership::claim));
			rows.add(TalkOption.of("lord_usurp", 2,
					(m, q) -> true, Ownership::usurp));
			if (!LivingBook.get(level.getServer()).ledger().breadth(p.getUUID(), city).elders()) {
				rows.add(TalkOption.of("lord_elders", 3,
						(m, q) -> true, Ownership::elders));
			}
		} else if (mine && throne.defend() <= LivingBook.day(level)) {
			rows.add(TalkOption.of("lord_defend", 2,
					(m, q) -> true, Ownership::defend));
		} else if (!mine) {
			// A held seat is taken straight through the ledger, without a trial.
			rows.add(TalkOption.of("lord_conquer", 2,
					(m, q) -> true, Ownership::conquer));
		}
		return TalkOption.Reply.menu(null, rows);
	}

	private static TalkOption.Reply ask(Mob n, ServerPlayer p) {
		String city = city(p);
		LivingLedger.Throne throne = LivingBook.get(p.level().getServer()).ledger().throne(city);
		if (throne == null) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lord.npc_holds"));
		}
		// A lord stored without a name is shown as a generic someone.
		Object who = throne.name().isEmpty() ? Component.translatable("murimcraft.living.lord.someone")
				: throne.name();
		// The message key varies with the throne's path id.
		Component line = Component.translatable("murimcraft.living.lord.holds." + throne.path().id(), who);
		// Same condition as the defend row, so the lord hears of a challenger exactly when
		// defending is possible.
		if (p.level() instanceof ServerLevel level
				&& throne.lord().equals(p.getUUID().toString())
				&& throne.defend() <= LivingBook.day(level)) {
			line = line.copy().append(" ").append(Component.translatable("murimcraft.living.lord.challenger"));
		}
		return TalkOption.Reply.say(line);
	}

	private static TalkOption.Reply claim(Mob n, ServerPlayer p) {
		String city = city(p);
		LivingRules rules = LivingRules.get(p.level().registryAccess());
		if (rules == null || city.isEmpty()) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lord.none"));
		}
		// Gaps first, price second, the trial last.
		List<LordSeat.Gap> gaps = LordOffer.gaps(p, city);
		if (!gaps.isEmpty()) {
			MutableComponent line = Component.translatable("murimcraft.living.lord.refused");
			for (LordSeat.Gap gap : gaps) {
				line.append(" ").append(Component.translatable("murimcraft.living.lord.gap." + gap.id()));
			}
			return TalkOption.Reply.say(line);
		}
		// Only checks the balance; no taels are taken in this method.
		int price = rules.own().lordPrice();
		if (price > 0 && JobService.taels(p) < price) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lord.short", price));
		}
		// A refused trial is reported as the seat being held.
		if (!LordTrial.begin(p, city, LordTrial.Mode.LEGAL)) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lord.held"));
		}
		return TalkOption.Reply.told();
	}

	private static TalkOption.Reply usurp(Mob n, ServerPlayer p) {
		String city = city(p);
		// Empty city and a refused trial give the same reply.
		if (city.isEmpty() || !LordTrial.begin(p, city, LordTrial.Mode.USURP)) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lord.held"));
		}
		return TalkOption.Reply.told();
	}

	/**
	 * Starts a trial in defend mode; refusal or no city answers as held.
	 */
	private static TalkOption.Reply defend(Mob n, ServerPlayer p) {
		String city = city(p);
		if (city.isEmpty() || !LordTrial.begin(p, city, LordTrial.Mode.DEFEND)) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lord.held"));
		}
		return TalkOption.Reply.told();
	}

	private static TalkOption.Reply elders(Mob n, ServerPlayer p) {
		String city = city(p);
		if (city.isEmpty() || !(p.level() instanceof ServerLevel level)) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lord.none"));
		}
		// The elders only trust a player at least respected by the city's faction.
		if (Factions.get(p).get(LordOffer.faction(p)) < Standing.Tier.RESPECTED.from) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lord.elders.cold"));
		}
		// Recorded per player and city.
		LivingBook.get(level.getServer()).noteElders(p.getUUID(), city);
		return TalkOption.Reply.say(Component.translatable("murimcraft.living.lord.elders.trust"));
	}

	private static TalkOption.Reply conquer(Mob n, ServerPlayer p) {
		String city = city(p);
		LivingRules rules = LivingRules.get(p.level().registryAccess());
		if (rules == null || !(p.level() instanceof ServerLevel level)) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lord.none"));
		}
		// On day 40 with defendDays 7, defend is 47, and from day 47 the new lord sees the defend
		// row.
		long defend = LivingBook.day(level) + rules.own().defendDays();
		// The profile name is stored with the seat and later shown by the ask reply.
		if (!LivingBook.get(level.getServer()).conquer(city, p.getUUID(),
				p.getGameProfile().name(), defend)) {
			return TalkOption.Reply.say(Component.translatable("murimcraft.living.lord.held"));
		}
		p.sendSystemMessage(Component.translatable("murimcraft.living.lord.conquered"));
		return TalkOption.Reply.told();
	}
}
