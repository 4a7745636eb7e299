package com.syrobex.murimcraft.realm.ai;

import com.mojang.logging.LogUtils;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.realm.ChainRules;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.realm.PeaceOffers;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmArmies;
import com.syrobex.murimcraft.realm.RealmArmy;
import com.syrobex.murimcraft.realm.RealmBuilds;
import com.syrobex.murimcraft.realm.RealmFaction;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmFarms;
import com.syrobex.murimcraft.realm.RealmGovernance;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.RealmOutposts;
import com.syrobex.murimcraft.realm.RealmReach;
import com.syrobex.murimcraft.realm.RealmRules;
import com.syrobex.murimcraft.realm.RealmSpies;
import com.syrobex.murimcraft.realm.Treasury;
import com.syrobex.murimcraft.realm.council.RealmCouncil;
import com.syrobex.murimcraft.realm.decree.RealmDecrees;
import com.syrobex.murimcraft.realm.guild.GuildRules;
import com.syrobex.murimcraft.realm.guild.MerchantGuild;
import com.syrobex.murimcraft.war.CasusBelli;
import com.syrobex.murimcraft.war.Doctrine;
import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarHooks;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarMath;
import com.syrobex.murimcraft.war.WarRules;
import com.syrobex.murimcraft.war.WarSides;
import com.syrobex.murimcraft.war.WarSim;
import com.syrobex.murimcraft.war.WarSize;
import com.syrobex.murimcraft.war.WarState;
import com.syrobex.murimcraft.war.WarSurface;
import com.syrobex.murimcraft.war.WarTicker;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class RealmAi {
	private RealmAi() {}

	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * One faction's pass (or one order) past this is logged as slow, with timings, so lag
	 * reports name the faction.
	 */
	static final long SLOW_PASS_NANOS = 50_000_000L;

	/** The time budget for the orders of one faction's operational pass. */
	static final long ORDER_BUDGET_NANOS = 250_000_000L;

	// --- Rules: loaded per faction and difficulty, and test overrides ---

	private static final Map<String, RealmAiRules> LOADED = new HashMap<>();
	private static final Map<String, RealmAiRules> TEST_RULES = new HashMap<>();

	/** The army port in use: real armies by default, tests swap in a fixed one. */
	private static ArmyPort port = new WarMusterPort();

	/** Tests pause the daily pass so they can drive it explicitly. */
	public static boolean pausedForTest = false;

	public static void usePort(ArmyPort replacement) {
		port = replacement == null ? new WarMusterPort() : replacement;
	}

	public static void setRulesForTest(String faction, RealmAiRules rules) {
		 TEST_RULES.put(faction, rules);
	}

	public static void clearTestRules() {
		TEST_RULES.clear();
	}

	/** A realm's effective rules: the default (or test) rules overlaid by the saved admin on/off switch. */
	public static RealmAiRules rules(RealmLedger ledger, String faction) {
		AiState state = ledger.aiState(faction);
		// Test rules win outright; loaded rules are cached per faction and difficulty, so a
		// difficulty change loads a new entry rather than altering the old one.
		RealmAiRules base = TEST_RULES.containsKey(faction)
				? TEST_RULES.get(faction)
				: LOADED.computeIfAbsent(faction + "|" + state.difficulty, k -> RealmAiRules.of(faction, state.difficulty));
		Boolean admin = state.enabled;
		// A null admin switch means no override; a saved true or false replaces the rules' own
		// enabled flag.
		return admin == null ? base : base.withEnabled(admin);
	}

	// --- The daily pass: economy, army, decisions, then operational orders ---

	/** Every faction, in the rotating order, one daily pass each. */
	public static void daily(MinecraftServer server, long day) {
		if (pausedForTest) {
			return;
		}
		long t0 = TickTimings.open();
		try {
			dailyAll(server, day);
		} finally {
			TickTimings.close(Section.REALM_AI, t0);
		}
	}

	private static void dailyAll(MinecraftServer server, long day) {
		RealmLedger       ledger  = Realm.found(server);
		int n = RealmFactions.ALL.size();
		for (int i = 0; i < n; i++) {
			daily(server, ledger
					, RealmFactions.ALL.get(Math.floorMod(day + i, n))
					, day);
		}
	}

	/** One faction's daily pass. */
	public static List<Intent> daily(MinecraftServer server, RealmFaction faction, long day) {
		return daily(server, Realm.found(server), faction, day);
	}

	private static List<Intent> daily(
			MinecraftServer server, RealmLedger ledger, RealmFaction faction
			, long day) {
		String id = faction.id();
		RealmAiRules rules = rules(ledger, id);
		AiState state = ledger.aiState(id);
		// The first pass records the day the realm's AI began; view uses it for the realm's age,
		// which stays 0 until then.
		if (state.firstDay == Long.MIN_VALUE) {
			state.firstDay = day;
		}
		// Disabled or unfounded realms return before any work, but only after firstDay is set, so
		// an age starts counting from the first day seen even while off.
		if (!rules.enabled() || !ledger.isFounded(id)) {
			return List.of();
		}
		long t0 = System.nanoTime();
		List<RealmBrain.Score> scores = new ArrayList<>();

		// Expired offers and offers for ended wars are purged before the realm is read, so the
		// snapshot never counts a dead offer.
		purgeOffers(server, ledger);
		List<Intent> ran = new ArrayList<>();

		// The economy first: a build, or under an AI governor an expansion when nothing is built.
		Snapshot economyView = view(server, ledger, faction, rules, day);
		Intent farm = RealmBrain.build(economyView, rules);
		if (farm == null && RealmGovernance.governor(ledger, id, day).isAi()) {
			farm = RealmBrain.expand(economyView, rules);
		}
		if (farm != null) {
			run(server, ledger, id, state, day, farm);
			ran.add(farm);
		}

		// Then the army, keeping the build decision in front of the army's in the trail.
		Intent army = RealmBrain.army(view(server, ledger, faction, rules, day), rules, AiArmyRules.of(id));
		if (army != null) {
			// The army run overwrites lastDecision, so the build's trail is saved here and joined
			// back in front, giving "build; army".
			String built = farm != null ? state.lastDecision : "";
			run(server, ledger, id, state, day, army);
			if (!built.isEmpty()) {
				state.lastDecision = built + "; " + state.lastDecision;
			}
			ran.add(army);
		}

		// The world is read again after the build and army runs, so decisions see the taels and
		// armies those runs just spent or raised.
		Snapshot before = view(server, ledger, faction, rules, day);
		boolean strategic = RealmBrain.strategicDue(before, rules);
		// The trailing 1 keeps the daily seed apart from the operational pass's seed (2) for the
		// same realm and day.
		long seed = RealmBrain.seed(server.overworld().getSeed(), id, day, 1);
		// A realm a player governs leaves war and peace to that player.
		boolean player = !RealmGovernance.governor(ledger, id, day).isAi();
		for (Intent intent : RealmBrain.decide(before, rules, seed, strategic, scores)) {
			// Orders are issued by the operational pass below.
			if (intent instanceof Intent.Order) {
				continue;
			}
			if (player && realmDecision(intent)) {
				state.lastDecision = "defers to the player who governs the realm";
				continue;
			}
			run(server, ledger, id, state, day, intent);
			ran.add(intent);
		}

		if (strategic) {
			state.lastStrategicDay = day;
		}

		// Top scores are replaced only when the brain scored something, so a pass with no scores
		// keeps the previous list for status.
		if (!scores.isEmpty()) {
			state.topScores.clear();
			for (RealmBrain.Score score : scores) {
				state.topScores.add(score.line());
			}
		}
		// Operate returns at once with no war, so a realm at peace adds no orders here.
		ran.addAll(operate(server, ledger, faction, rules, day));
		// An AI-governed realm lets its steward issue decrees.
		if (!player) {
			String decreed = RealmDecrees.steward(ledger, id, day, hasWar(server, id));
			if (!decreed.isEmpty()) {
				state.lastDecision = "decreed " + decreed;
			}
		}

		ledger.setDirty();
		long nanos = System.nanoTime() - t0;
		DAILY.add(nanos);
		if (nanos > SLOW_PASS_NANOS) {
			LOGGER.warn("RealmAi {} day {}: {} intents, {} ms (slow pass: {})", id, day, ran.size(), ms(nanos), state.lastDecision);
		} else {
			LOGGER.info("RealmAi {} day {}: {} intents, {} ms ({})", id, day, ran.size(), ms(nanos), state.lastDecision);
		}
		return ran;
	}

	// --- The operational passes: army orders and peace moves for every realm at war ---

	/** Runs the operational pass for every enabled realm at once. */
	public static void operational(MinecraftServer server) {
		long t0 = TickTimings.open();
		try {
			operationalAll(server);
		} finally {
			TickTimings.close(Section.REALM_AI, t0);
		}
	}

	private static void operationalAll(MinecraftServer server) {
		RealmLedger ledger = Realm.found(server);
		long day = ledger.lastDay();
		for (RealmFaction faction : RealmFactions.ALL) {
			RealmAiRules rules = rules(ledger, faction.id());
			if (rules.enabled()) {
				operate(server, ledger, faction, rules, day);
			}
		}
	}

	/** Runs the operational pass for each enabled realm whose interval since its last pass has elapsed. */
	public static void operationalIfDue(MinecraftServer server, long minuteIndex) {
		long t0 = TickTimings.open();
		try {
			operationalDue(server, minuteIndex);
		} finally {
			TickTimings.close(Section.REALM_AI, t0);
		}
	}

	private static void operationalDue(MinecraftServer server, long minuteIndex) {
		RealmLedger ledger = Realm.found(server);
		for (RealmFaction faction : RealmFactions.ALL) {
			RealmAiRules rules = rules(ledger, faction.id());
			AiState state = ledger.aiState(faction.id());
			if (rules.enabled()
					&& (state.lastOperationalMinute == Long.MIN_VALUE
							|| minuteIndex - state.lastOperationalMinute >= rules.operationalEveryMinutes())) {
				// The minute is stamped before the pass runs, so a pass that throws is not retried
				// until the next interval.
				state.lastOperationalMinute = minuteIndex;
				operate(server, ledger, faction, rules, ledger.lastDay());
			}
		}
	}

	/** One realm's operational pass: its armies' orders, and peace moves. */
	private static List<Intent> operate(
			MinecraftServer server, RealmLedger ledger
			, RealmFaction faction, RealmAiRules rules, long day) {
		String id = faction.id();
		if (!ledger.isFounded(id) || !hasWar(server, id)) {
			return List.of();
		}
		long t0 = System.nanoTime();
		Snapshot view = view(server, ledger, faction, rules, day);
		// Only orders and peace moves are applied here; every other intent is left to the daily pass.
		List<Intent> ran   = new ArrayList<>();
		boolean player = !RealmGovernance.governor(ledger, id, day).isAi();
		// The seed uses the stored day, so every operational pass on one day draws the same random
		// choices.
		for (Intent intent : RealmBrain.decide(view, rules, RealmBrain.seed(server.overworld().getSeed(), id, day, 2), false)) {
			// A player-governed realm makes its own war and peace decisions.
			if (player && realmDecision(intent)) {
				continue;
			}
			// An order for a war whose army a player commanded within the grace minutes is
			// skipped, leaving the player's command standing.
			if (intent instanceof Intent.Order order && port.playerHeld(server, id, order.warId(), rules.playerOrderGraceMinutes())) {
				ledger.aiState(id).lastDecision = "leaves the army to the player's order (" + order.kind() + " skipped)";
				continue;
			}
			// Peace moves are applied before the budget check, so a slow run of orders never holds
			// back a peace offer or acceptance.
			if (intent instanceof Intent.AcceptPeace || intent instanceof Intent.ProposePeace) {
				run(server, ledger, id, ledger.aiState(id), day, intent);
				ran.add(intent);
				continue;
			}
			if (!(intent instanceof Intent.Order order1)) {
				continue;
			}
			// The budget only stops once one intent has run, so each pass makes progress;
			// remaining orders wait for the next pass, which decides afresh.
			if (!ran.isEmpty() && System.nanoTime() - t0 > ORDER_BUDGET_NANOS) {
				LOGGER.warn("RealmAi {} operate: over its {} ms budget after {} orders, {} {} left for the next pass"
						, id, ORDER_BUDGET_NANOS / 1_000_000, ran.size(), order1.kind(), order1.cellX() + "," + order1.cellZ());
				break;
			}
			long o0 = System.nanoTime();
			boolean ok = port.order(server, id, order1);
			long oNanos = System.nanoTime() - o0;
			if (oNanos > SLOW_PASS_NANOS) {
				LOGGER.warn("RealmAi {}: {} order at {},{} took {} ms ({})"
						, id, order1.kind(), order1.cellX(), order1.cellZ(), ms(oNanos), ok ? "issued" : "refused");
			}
			if (!ok) {
				LOGGER.debug("RealmAi {}: {} {} refused", id, order1.kind(), order1.warId());
			}
			// A refused order is still counted in ran and kept in the trail, marked "(refused)".
			ledger.aiState(id).lastDecision = order1.kind() + " " + order1.cellX() + "," + order1.cellZ()
					+ (ok ? "" : " (refused)");
			ran.add(intent);
		}
		long nanos = System.nanoTime() - t0;
		OPERATE.add(nanos);
		if (nanos > SLOW_PASS_NANOS) {
			LOGGER.warn("RealmAi {} operate: {} orders, {} ms (slow pass)", id, ran.size(), ms(nanos));
		} else if (!ran.isEmpty()) {
			LOGGER.debug("RealmAi {} operate: {} orders, {} ms", id, ran.size(), nanos / 1e6);
		}
		return ran;
	}

	private static String ms(long nanos) {
		return String.format(Locale.ROOT, "%.2f", nanos / 1e6);
	}

	/** The war and peace decisions a player governor makes alone. */
	private static boolean realmDecision(Intent intent) {
		// These four are withheld from a realm a player governs; builds, recruiting and orders
		// still run.
		return intent instanceof Intent.Declare
				|| intent instanceof Intent.ProposePeace
				|| intent instanceof Intent.AcceptPeace
				|| intent instanceof Intent.Peace;
	}

	/** Whether a faction currently fights any active war. */
	public static boolean hasWar(MinecraftServer server, String faction) {
		for (WarState.War war : WarLedger.get(server).state().wars()) {
			if (war.end() == WarEnd.ACTIVE
					&& (war.attacker().toString().equals(faction) || war.defender().toString().equals(faction))) {
				return true;
			}
		}
		return false;
	}

	/** Applies one intent, leaving a human-readable trail on the realm's state. */
	private static void run(
			MinecraftServer server, RealmLedger ledger, String faction
			, AiState state, long day, Intent intent) {
		if (intent instanceof Intent.Idle idle) {
			state.lastDecision = idle.reason();
		} else if (intent instanceof Intent.Declare d) {
			state.lastDeclareDay = day;
			// War goes before the council as a motion.
			RealmCouncil.Result r = RealmCouncil.proposeWar(
					server, faction, d.enemy(), d.size(), d.casus(), d.goalKey(), d.goalName(), null);
			String s;
			switch (r) {
				case PASSED -> s = "declared on " + d.goalName() + " (" + d.why() + ")";
				case REFUSED -> s = "declaration refused: " + RealmCouncil.refusal(server);
				case OPEN -> s = "put war on " + d.goalName() + " before the council";
				case FAILED -> s = "the council refused war on " + d.goalName();
				case BUSY -> s = "the council sits on another motion";
				default -> s = "declaration not moved: " + r;
			}
			state.lastDecision = s;
		} else if (intent instanceof Intent.Build b) {
			Optional<Holding> h = ledger.holdingByKey(b.holdingKey());
			RealmBuilds.Result result = h.isEmpty()
					? RealmBuilds.Result.NO_HOLDING
					: RealmBuilds.queue(ledger, RealmFactions.rules(faction), h.get(), b.building());
			// h.get() is reached only on OK, which the NO_HOLDING branch never yields when the
			// holding is missing.
			state.lastDecision = result == RealmBuilds.Result.OK
					? "queued a " + b.building() + " at " + h.get().name + " (" + b.why() + ")"
					: "build refused: " + result;
		} else if (intent instanceof Intent.Upgrade u) {
			Optional<Holding> h = ledger.holdingByKey(u.holdingKey());
			RealmBuilds.Result result = h.isEmpty()
					? RealmBuilds.Result.NO_HOLDING
					: RealmBuilds.upgrade(ledger, RealmFactions.rules(faction), h.get(), u.building());
			state.lastDecision = result == RealmBuilds.Result.OK
					? "queued " + RealmBuilds.describe(u.building(), u.level()) + " at " + h.get().name + " (" + u.why() + ")"
					: "upgrade refused: " + result;
		} else if (intent instanceof Intent.Found f) {
			RealmOutposts.Founded founded = RealmOutposts.found(server, faction, f.x(), f.z());
			state.lastDecision = founded.result() == RealmOutposts.Result.OK
					? "founded the outpost " + founded.holding().name + " for " + founded.price()
							+ " taels (" + f.why() + ")"
					: "outpost refused: " + founded.result();
		} else if (intent instanceof Intent.Recruit rc) {
			Optional<Holding> h = ledger.holdingByKey(rc.holdingKey());
			UnitType type = UnitType.byId(rc.unit());
			// An unknown unit id is reported as NO_HOLDING too, so the trail does not tell the two
			// apart.
			RealmArmies.Recruit result = h.isEmpty() || type == null
					? RealmArmies.Recruit.NO_HOLDING
					: RealmArmies.recruit(ledger, RealmFactions.rules(faction)
							, h.get(), type, rc.men(), day);
			state.lastDecision = result == RealmArmies.Recruit.OK
					? "raised " + rc.men() + " " + rc.unit() + " at " + h.get().name + " (" + rc.why() + ")"
					: "recruit refused: " + result;
		} else if (intent instanceof Intent.Disband d) {
			boolean ok = RealmArmies.disband(ledger, d.armyId());
			state.lastDecision = ok ? "disbanded army " + d.armyId() + " (" + d.why() + ")"
					: "no army " + d.armyId() + " to disband";
		} else if (intent instanceof Intent.ProposePeace p) {
			long now = PeaceOffers.minute(server);
			PeaceOffers.propose(ledger.peaceOffers(), p.warId(), faction, WarState.Term.WHITE, now
					, rules(ledger, faction).peace().offerMinutes());
			// The minute sent is kept per war so the brain can see how long since its last offer.
			state.offersSent.put(p.warId(), now);
			ledger.setDirty();
			ledger.note("The " + Realm.factionName(faction) + " asks for peace.");
			state.lastDecision = "offered white peace (" + p.why() + ")";
		} else if (intent instanceof Intent.AcceptPeace a) {
			Optional<PeaceOffers.Offer> offer = PeaceOffers.to(ledger.peaceOffers(), a.warId(), faction
					, PeaceOffers.minute(server));
			// An offer still on the table is accepted as made; otherwise peace is sought
			// directly on the intent's terms.
			WarMath.Outcome out = offer.isPresent()
					? PeaceOffers.accept(server, offer.get())
					: WarHooks.peace(server, a.warId(), a.kind().equals("site")
							? WarState.Term.site(a.siteValue())
							: WarState.Term.WHITE, true);
			if (out.ok()) {
				// Every offer for the war is dropped once peace holds, not only the accepted one.
				ledger.peaceOffers().removeIf(o1 -> o1.warId().equals(a.warId()));
				ledger.note("The " + Realm.factionName(faction) + " accepted peace.");
			}
			state.lastDecision = out.ok() ? "accepted peace (" + a.kind() + ")"
					: "peace refused: " + out.message();
		} else if (intent instanceof Intent.Peace p1) {
			WarMath.Outcome out = WarHooks.peace(server, p1.warId()
					, WarState.Term.site(p1.siteValue()), false);
			state.lastDecision = out.ok() ? "imposed a site peace (" + p1.siteValue() + ")"
					: "site peace refused: " + out.message();
		}
	}

	/**
	 * Declares war for the realm through {@link WarHooks}, records the war goal when one is given,
	 * and notes the declaration in the ledger.
	 */
	public static WarMath.Outcome declare(
			MinecraftServer server, RealmLedger ledger, String faction, String enemy
			, WarSize size, CasusBelli casus, String goalKey, String goalName) {
		Identifier me = Identifier.parse(faction), foe = Identifier.parse(enemy);
		String rank = RealmFactions.rules(faction).leader(HoldingTier.PALACE);
		WarMath.Outcome out = WarHooks.declare(server, me, foe, size, casus, Optional.of(rank), false);
		if (!out.ok()) {
			return out;
		}
		// An empty goal key means no goal is recorded; the note then ends at the foe's name.
		if (!goalKey.isEmpty()) {
			out.state().activeBetween(me, foe).ifPresent(war ->
					ledger.setWarGoal(war.id(), goalKey));
		}
		ledger.note("The " + Realm.factionName(faction) + " declared war on the "
				+ Realm.factionName(enemy) + (goalName.isEmpty() ? "." : " over " + goalName + "."));
		return out;
	}

	// --- The senses: projection from the world into a snapshot the brain reads ---

	/** Reads the world for one realm into the snapshot the brain decides on. */
	static Snapshot view(MinecraftServer server, RealmLedger ledger
			, RealmFaction faction, RealmAiRules rules, long day) {
		String id = faction.id();
		AiState state = ledger.aiState(id);
		List<Snapshot.Site> own   = new ArrayList<>();
		List<Snapshot.Site> enemy = new ArrayList<>();
		for (Holding h : ledger.holdings()) {
			if (RealmFactions.get(h.faction()).isEmpty()) {
				// Holdings of any other registered faction count as enemy sites, whether or not at
				// war with this realm.
				continue;   // Holdings of no registered faction are left out.
			}
			Snapshot.Site site = new Snapshot.Site(h.id.key(), h.name, h.faction(), h.tier, h.x, h.z);
			(h.faction().equals(id) ? own : enemy).add(site);
		}

		WarState wars = WarLedger.get(server).state();
		Identifier me = Identifier.parse(id);
		List<Snapshot.WarView> views = new ArrayList<>();
		for (WarState.War war : wars.wars()) {
			if (war.end() != WarEnd.ACTIVE || (!war.attacker().equals(me) && !war.defender().equals(me))) {
				continue;
			}
			boolean attacker = war.attacker().equals(me);
			String goalKey = ledger.warGoal(war.id());
			Optional<Holding> goal = goalKey.isEmpty() ? Optional.empty() : ledger.holdingByKey(goalKey);
			int gx   = goal.map(h -> WarSurface.cellOf(h.x)).orElse(0);
			int gz   = goal.map(h -> WarSurface.cellOf(h.z)).orElse(0);
			// With no goal key the goal is not held. A key whose holding is gone counts as held,
			// so no site peace is sought over it.
			boolean held = !goalKey.isEmpty() && goal.map(h -> h.faction().equals(id)).orElse(true);
			WarRules wr   = WarTicker.rules(server);
			// The holding's value is clamped into the war rules' site range, which is kept in
			// milli-units and divided by 1000 here.
			int value = goal.map(h -> (int) Math.clamp(RealmBrain.value(h.tier)
					, wr.siteMinMilli() / 1000L, wr.siteMaxMilli() / 1000L)).orElse(0);
			views.add(new Snapshot.WarView(war.id(), (attacker ? war.defender() : war.attacker()).toString()
					, attacker, goalKey, gx, gz, held, value
					, attacker && !held && value > 0 && siteAffordable(server, war, value)));
		}

		// Truces with every other realm; whether their players are online only when the rules ask for it.
		Map<String, Integer> truce = new HashMap<>();
		Map<String, Boolean> online = new HashMap<>();
		for (RealmFaction other : RealmFactions.ALL) {
			if (other.id().equals(id)) {
				continue;
			}
			truce.put(other.id(), wars.truce(me, Identifier.parse(other.id())));
			if (rules.requireDefenderOnline()) {
				online.put(other.id(), playerOnline(server, other.id()));
			}
		}
		long taels = ledger.treasury(id).map(Treasury::taels).orElse(0L);
		Snapshot.Economy economy = economy(server, ledger, faction, own, day, rules.absentDays());

		// The rank of the realm's leader at the palace tier.
		String rank = faction.rules().leader(HoldingTier.PALACE);
		// Per active war: the standing, threats to our holdings, enemy units seen, and offers received.
		long now = PeaceOffers.minute(server);
		List<Snapshot.Threat> threats = new ArrayList<>();
		List<Snapshot.Seen> seen = new ArrayList<>();
		List<Snapshot.PeaceView> peace = new ArrayList<>();
		List<Snapshot.Offer> incoming = new ArrayList<>();
		WarRules wr = WarTicker.rules(server);
		for (WarState.War war : wars.wars()) {
			if (war.end() != WarEnd.ACTIVE || (!war.attacker().equals(me) && !war.defender().equals(me))) {
				continue;
			}
			boolean attacker = war.attacker().equals(me);
			Identifier foe = attacker ? war.defender() : war.attacker();
			long mine = attacker ? war.attackerExhaustionMilli() : war.defenderExhaustionMilli();
			double score = war.score(wr) / 1000.0;
			// The score is flipped for the defender so a positive standing always favours this
			// realm.
			peace.add(new Snapshot.PeaceView(war.id(), attacker ? score : -score, mine / 1000.0));
			String goalKey = ledger.warGoal(war.id());
			if (!attacker && !goalKey.isEmpty()) {
				ledger.holdingByKey(goalKey).filter(h -> h.faction().equals(id))
						.ifPresent(h -> threats.add(new Snapshot.Threat(war.id(), "goal"
								, WarSurface.cellOf(h.x), WarSurface.cellOf(h.z))));
			}
			for (WarState.Front f : wars.fronts()) {
				if (!f.owner().equals(foe)) {
					continue;
				}
				Snapshot.Site near = null;
				long best = Long.MAX_VALUE;
				for (Snapshot.Site o : own) {
					// Distance is in cells by the larger axis, so a diagonal neighbour is 1 away.
					// Each enemy front yields at most one threat, at the nearest own site in
					// range.
					long d = Math.max(Math.abs(WarSurface.cellOf(o.x()) - f.x())
							, Math.abs(WarSurface.cellOf(o.z()) - f.z()));
					if (d <= rules.threatCells() && d < best) {
						best = d;
						near = o;
					}
				}
				if (near != null) {
					threats.add(new Snapshot.Threat(war.id(), "front"
							, WarSurface.cellOf(near.x()), WarSurface.cellOf(near.z())));
				}
			}
			// Enemy field units this realm can see.
			for (WarCampaign.Unit u : WarLedger.get(server).campaign().units()) {
				if (u.sect().equals(foe.toString()) && !u.commander()
						&& u.troops() > 0 && WarCampaign.revealedTo(server, id, u.cellX(), u.cellZ())) {
					seen.add(new Snapshot.Seen(war.id(), u.cellX(), u.cellZ(), u.troops(), true));
				}
			}
			PeaceOffers.to(ledger.peaceOffers(), war.id(), id, now)
					.ifPresent(o -> incoming.add(new Snapshot.Offer(war.id(), o.kind(), o.siteValue()
							, !PeaceOffers.costs(ledger, war, o, id)
									&& PeaceOffers.refusal(ledger, war, o).isEmpty()
							&& (o.kind().equals("white")
							|| WarMath.peace(wars, war.id(), o.term(), true, wr, WarTicker.view(server)).ok())
					)));
		}

		// Realms attacking a side that belongs to this realm.
		List<String> attacked = new ArrayList<>();
		for (WarState.War war : wars.wars()) {
			if (war.end() != WarEnd.ACTIVE) {
				continue;
			}
			Optional<Identifier> ally = WarSides.realmOf(war.defender());
			// This collects wars on a side counted as this realm's but not the realm itself;
			// direct wars on the realm are covered above.
			if (ally.isEmpty() || !ally.get().equals(me) || war.defender().equals(me)) {
				continue;
			}
			Identifier foe = WarSides.realmOf(war.attacker()).orElse(war.attacker());
			if (RealmFactions.get(foe.toString()).isPresent()
					&& !foe.equals(me) && !attacked.contains(foe.toString())) {
				attacked.add(foe.toString());
			}
		}
		// The realm's age is 0 before firstDay is set. offersSent is copied so the brain's
		// snapshot does not change as offers are sent.
		return new Snapshot(id, day, day - (state.firstDay == Long.MIN_VALUE ? day : state.firstDay)
				, state.lastStrategicDay, state.lastDeclareDay, taels, rank, own, enemy, views
				, port.armies(server, id), truce, online, threats, seen, peace, incoming
				, now, Map.copyOf(state.offersSent), attacked, economy);
	}

	/**
	 * The economy the brain plans by: the war chest each war size asks for, the food survey,
	 * the farm needs, the army books and the reach.
	 */
	private static Snapshot.Economy economy(
			MinecraftServer server, RealmLedger ledger
			, RealmFaction faction, List<Snapshot.Site> own, long day, int absentDays) {
		Doctrine doctrine = WarCampaign.doctrine(server, faction.id());
		int battle = WarTicker.battleSize(server);
		Map<WarSize, Long> chest = new EnumMap<>(WarSize.class);
		for (WarSize size : WarSize.values()) {
			long milli = WarSim.chest(size, doctrine, WarSim.establishment(size, doctrine, battle)).treasury();
			// Treasury is in milli-taels, rounded up so the chest is never short: 2500 milli asks
			// 3 taels.
			chest.put(size, Math.ceilDiv(milli, 1000L));   // Taels asked of the wallet, rounded up.
		}
		RealmFarms.Survey survey = RealmFarms.survey(ledger, faction, day, absentDays);
		RealmFarms.Needs needs = RealmFarms
				.needs(ledger, faction, day, absentDays, MerchantGuild.get(server));
		return new Snapshot.Economy(chest, survey.foodDays(), survey.farmCost(), survey.holdingKey()
				, needs, books(server, ledger, faction, own, day, absentDays)
				, reach(ledger, faction, day, absentDays));
	}

	/**
	 * The reach the brain plans expansion by: the seat and governing seats, holdings without a road
	 * to their governor, whether the build slots are full, the outpost price and net upkeep, taxes
	 * per tier, and the yield of one more farm or mine.
	 */
	static Snapshot.Reach reach(RealmLedger ledger, RealmFaction faction, long day, int absentDays) {
		String id = faction.id();
		RealmRules rules = faction.rules();
		List<Holding> all = ledger.holdings();
		Holding seat = RealmReach.seat(all, id);

		// A holding with no road to its governing seat is unlinked.
		Map<String, List<Holding>> seats = new HashMap<>();
		Set<String> unlinked = new HashSet<>();
		boolean slotsFull = true;
		ChainRules chains = ChainRules.of(id);
		for (Holding h : all) {
			// Governors are computed once per faction and cached for the loop; a holding that is
			// its own governor is never unlinked.
			Holding hs = RealmReach.governor(seats.computeIfAbsent(h.faction(), f -> RealmReach.governors(all, f)), h);
			if (hs != null && hs != h && !RealmReach.road(h, hs)) {
				unlinked.add(h.id.key());
			}
			if (!h.faction().equals(id)) {
				continue;
			}
			// A queued farm or mine, or a free slot not left to a player governor, means the slots are not full.
			if (h.queued("farm") > 0 || h.queued(chains.mine()) > 0) {
				slotsFull = false;
			}
			if (RealmBuilds.freeSlot(h, rules) && !RealmGovernance.playerGoverned(ledger, h, day, absentDays)) {
				slotsFull = false;
			}
		}

		HoldingTier op = HoldingTier.OUTPOST;
		double tax = rules.economy().taxPerHead();
		// Net outpost upkeep in milli-taels: with upkeep 3, leader upkeep 1, 20 people at 0.1 tax,
		// (3+1-2)*1000 = 2000. A negative value means the outpost pays for itself.
		long net = Math.round((rules.tier(op).upkeep() + rules.leaderUpkeep(rules.leader(op))
				- rules.tier(op).population() * tax) * 1000.0);
		Map<HoldingTier, Long> taxes = new EnumMap<>(HoldingTier.class);
		for (HoldingTier t : HoldingTier.values()) {
			taxes.put(t, Math.round(rules.tier(t).population() * tax * 1000.0));
		}

		// The farm and the mine: the cost of one more, and what an outpost's people would
		// produce there, priced in milli-taels at the guild's rates.
		Map<String, GuildRules.Goods> goods = GuildRules.of(id).goods();
		int people = rules.tier(op).population();
		Snapshot.Reach.Yield farm = Snapshot.Reach.Yield.NONE, mine = Snapshot.Reach.Yield.NONE;
		RealmRules.Building farmB = rules.buildings().get("farm");
		GuildRules.Goods rations = goods.get("rations");
		if (farmB != null && rations != null) {
			farm = new Snapshot.Reach.Yield(farmB.cost(1),
				Math.round(Math.min(farmB.workers(), people) * farmB.foodPerWorker() * rations.price() * 1000.0));
		}
		RealmRules.Building mineB = rules.buildings().get(chains.mine());
		GuildRules.Goods iron = goods.get(chains.iron());
		if (mineB != null && iron != null) {
			mine = new Snapshot.Reach.Yield(mineB.cost(1),
				Math.round(Math.min(mineB.workers(), people) * chains.ironPerWorker() * iron.price() * 1000.0));
		}

		RealmRules.March march = rules.army().march();
		return new Snapshot.Reach(seat == null ? null : new Snapshot.Reach.Place(seat.x, seat.z)
				, RealmReach.rules(id)
				, RealmOutposts.price(ledger, id)
				, net, march.supplyReach(), march.territoryRadius(), taxes, unlinked, slotsFull, farm, mine
				, seats.getOrDefault(id, List.of()).stream()
						.map(g -> new Snapshot.Reach.Place(g.x, g.z)).toList());
	}

	/**
	 * The army books for the realm's unit type, with the men its active wars call for and the
	 * foreign troops it can see near its holdings.
	 */
	private static RealmArmies.Books books(
			MinecraftServer server, RealmLedger ledger
			, RealmFaction faction, List<Snapshot.Site> own, long day, int absentDays) {
		String id = faction.id();
		UnitType type = UnitType.byId(AiArmyRules.of(id).unit());
		if (type == null) {
			return RealmArmies.Books.NONE;
		}
		RealmArmies.Books b = RealmArmies.books(ledger, faction, day, absentDays, type);
		// The establishment each active war calls for.
		Doctrine doctrine = WarCampaign.doctrine(server, id);
		int battle = WarTicker.battleSize(server);
		int warMen = 0, near = 0;
		Identifier me = Identifier.parse(id);
		for (WarState.War war : WarLedger.get(server).state().wars()) {
			if (war.end() == WarEnd.ACTIVE && (war.attacker().equals(me) || war.defender().equals(me))) {
				warMen += WarSim.establishment(war.size(), doctrine, battle);
			}
		}
		// Foreign armies within the threat range of our holdings: those adjacent always count,
		// farther ones only when revealed to this realm or its spies.
		int cells = rules(ledger, id).threatCells();
		RealmSpies spies = RealmSpies.get(server);
		for (RealmArmy a : ledger.armies()) {
			if (a.faction.equals(id) || a.size() <= 0 || RealmFactions.get(a.faction).isEmpty()) {
				continue;
			}
			int cx = WarSurface.cellOf(a.x()), cz = WarSurface.cellOf(a.z());
			int d = Integer.MAX_VALUE;
			for (Snapshot.Site o : own) {
				d = Math.min(d, Math.max(Math.abs(WarSurface.cellOf(o.x()) - cx)
						, Math.abs(WarSurface.cellOf(o.z()) - cz)));
			}
			// Adjacent armies (distance 0 or 1) count even unseen; with no own sites the distance
			// stays at its maximum and nothing counts.
			if (d <= cells && (d <= 1
					|| WarCampaign.revealedTo(server, id, cx, cz) || spies.reveals(id, cx, cz, day))) {
				near += a.size();
			}
		}
		return b.withNeed(warMen, near);
	}

	private static void purgeOffers(MinecraftServer server, RealmLedger ledger) {
		Set<String> active = new HashSet<>();
		for (WarState.War war : WarLedger.get(server).state().wars()) {
			if (war.end() == WarEnd.ACTIVE) {
				active.add(war.id());
			}
		}
		if (PeaceOffers.purge(ledger.peaceOffers(), PeaceOffers.minute(server), active)) {
			ledger.setDirty();
		}
	}

	/** Whether a site peace of this value is within the war score and would be accepted. */
	private static boolean siteAffordable(MinecraftServer server, WarState.War war, int value) {
		WarRules rules = WarTicker.rules(server);
		long cost = WarMath.cost(WarState.Term.site(value), war, rules);
		long score = Math.abs(war.score(rules));
		// The cost must be non-negative, within the score's size, and the score must favour the
		// attacker.
		if (cost < 0 || cost > score || war.score(rules) <= 0) {
			return false;
		}
		return WarMath.accepts(score, cost, war.loserExhaustion(rules), rules);
	}

	/** Whether any player of the realm is online. */
	private static boolean playerOnline(MinecraftServer server, String faction) {
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			Optional<Identifier> realm = WarSides.realmOf(MurimAttachments.get(p).sect().orElse(null));
			if (realm.isPresent() && realm.get().toString().equals(faction)) {
				return true;
			}
		}
		return false;
	}

	// --- Timings and status: last, mean and max per pass ---

	public static final class Timing {
		public long count, lastNanos, maxNanos, totalNanos;

		void add(long nanos) {
			count++;
			lastNanos = nanos;
			totalNanos += nanos;
			maxNanos = Math.max(maxNanos, nanos);
		}

		public String line(String label) {
			// The mean divides by count, which the guard keeps above zero.
			return count == 0 ? label + ": not run yet"
					: String.format(Locale.ROOT, "%s: last %.2f ms, mean %.2f ms, max %.2f ms over %d"
							, label, lastNanos / 1e6, totalNanos / 1e6 / count, maxNanos / 1e6, count);
		}
	}

	/** The daily pass, per founded faction. */
	public static final Timing DAILY = new Timing();
	/** One operational pass, per faction. */
	public static final Timing OPERATE = new Timing();

	/** Timing lines for both passes. */
	public static List<String> timingLines() {
		return List.of(DAILY.line("daily pass (per faction)"), OPERATE.line("army orders (per faction)"));
	}

	public static String status(RealmLedger ledger, String faction) {
		RealmAiRules rules = rules(ledger, faction);
		AiState s = ledger.aiState(faction);
		StringBuilder out = new StringBuilder(Realm.factionName(faction)).append(" AI ")
				.append(rules.enabled() ? "on" : "off").append(" (").append(rules.difficulty())
				.append("), last strategic day ").append(s.lastStrategicDay == Long.MIN_VALUE ? "never"
						: s.lastStrategicDay).append(": ").append(s.lastDecision.isEmpty() ? "no decision yet"
						: s.lastDecision);
		out.append("\nTop scores: ").append(s.topScores.isEmpty() ? "none yet"
				: String.join("; ", s.topScores));
		// Both passes' timings, one line each.
		out.append("\n").append(DAILY.line("Daily")).append("\n").append(OPERATE.line("Orders"));
		return out.toString();
	}
}
