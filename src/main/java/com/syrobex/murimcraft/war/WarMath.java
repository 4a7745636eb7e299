package com.syrobex.murimcraft.war;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Every war rule, with no server, clock, or randomness, so each decision is tested alone.
 *
 * <p>Each mutator returns the next {@link WarState} plus a reason. The caller commits the state.
 */
public final class WarMath {

	private WarMath() {}

	/** The outcome of a mutator: the new state, whether it succeeded, and a short reason. */
	public record Outcome(boolean ok, WarState state, String message) {
		public static Outcome ok(WarState state, String message) {
			return new Outcome(true, state, message);
		}

		public static Outcome no(WarState state, String message) {
			return new Outcome(false, state, message);
		}
	}

	/* ---------------------------------------------------------------------- declare */

	/**
	 * Open a war after every legality check: neither sect destroyed, the casus belli fits the size,
	 * not at war, not truced, and the rank may command the size. Returns the state with the new war.
	 */
	public static Outcome declare(WarState state, Identifier attacker, Identifier defender, WarSize size,
			CasusBelli casus, Optional<String> rankId, boolean adminOverride, WarRules rules) {
		if (attacker.equals(defender)) {
			return Outcome.no(state, "a sect cannot declare war on itself");
		}
		if (state.isDestroyed(attacker) || state.isDestroyed(defender)) {
			return Outcome.no(state, "a destroyed sect cannot go to war");
		}
		// Both checks are needed: a size missing from the rules has no casus list, so the null
		// test must come first to avoid dereferencing it.
		if (rules.size(size) == null || !rules.size(size).casusBelli().contains(casus)) {
			return Outcome.no(state, casus.name().toLowerCase(Locale.ROOT)
					+ " is not a casus belli of a " + size.name().toLowerCase(Locale.ROOT) + " war");
		}
		if (state.activeBetween(attacker, defender).isPresent()) {
			return Outcome.no(state, "those sects are already at war");
		}
		int truce = state.truce(attacker, defender);
		if (truce > 0) {
			return Outcome.no(state, "a truce still has " + truce + " minutes");
		}
		// The admin override skips only the rank gate; every earlier legality check still applies
		// to an admin declaration.
		if (!adminOverride && !HierarchyCommanderGate.INSTANCE.mayCommand(rankId, size)) {
			String have = rankId.orElse("none");
			return Outcome.no(state, have + " cannot command a " + size.name().toLowerCase(Locale.ROOT) + " war");
		}
		String id = "war-" + state.nextId();
		// A new war starts with zero score, no goal remainder, no elapsed time, goal not held and
		// no exhaustion on either side.
		WarState.War war = new WarState.War(id, attacker, defender, size, casus,
				WarState.ScoreParts.ZERO, 0L, 0, false, 0L, 0L, 0L, WarEnd.ACTIVE, "");
		// The id counter is read here, so two declarations from the same state would get the same
		// id; the caller must commit each outcome before the next declare.
		WarState next = state.add(war, 0);
		return Outcome.ok(next, "Declared " + id + ": " + attacker + " vs " + defender + ", "
				+ size.name().toLowerCase(Locale.ROOT) + ", " + casus.name().toLowerCase(Locale.ROOT) + ".");
	}

	/* ---------------------------------------------------------------------- score */

	/**
	 * Record a finished in-game event and adjust the score. Each part caps so one bucket cannot
	 * carry the war. A soldier's death scores nothing.
	 *
	 * @param actor the sect whose member did the thing
	 * @param enemy the other sect in the war the event touches
	 */
	public static Outcome apply(WarState state, ScoreKind kind, Identifier actor, Identifier enemy, double amount,
			WarRules rules, DestructionView view) {
		Optional<WarState.War> found = state.activeBetween(actor, enemy);
		if (found.isEmpty()) {
			return Outcome.no(state, "no active war between those sects");
		}
		WarState.War war = found.get();
		// A win for the attacker raises the score toward them; for the defender it lowers it.
		if (!war.attacker().equals(actor) && !war.defender().equals(actor)) {
			return Outcome.no(state, "that sect is not in the war");
		}
		// This returns ok with the state unchanged, so a caller can tell a soldier's death apart
		// from a rejected event.
		if (kind == ScoreKind.SOLDIER_DEATH) {
			return Outcome.ok(state, "a soldier's death does not change the war score");
		}
		long raw = amountOf(kind, amount, rules);
		// Only kinds that take a caller amount can return -1; fixed kinds such as a caravan rob
		// always pass this check.
		if (raw < 0) {
			return Outcome.no(state, "that score event needs a positive amount");
		}
		boolean attackerGains = gainsAttacker(war, kind, actor);
		// The score is signed from the attacker's side: positive favours the attacker, negative
		// the defender.
		long signed = attackerGains ? raw : -raw;
		WarState.ScoreParts parts = addPart(war.parts(), kind, signed, cap(kind, rules));
		WarState.War updated = war.withParts(parts, war.goalRemainder());
		// Settling runs after every scored event, so one event that pushes the score to a rail
		// ends the war at once.
		return settle(state, updated, rules, view, false, "score " + Milli.signed(updated.score(rules)));
	}

	/* ---------------------------------------------------------------------- goal */

	/**
	 * Hold or lose the war goal. While held, the attacker's goal bucket grows each minute.
	 */
	public static Outcome setGoalHeld(WarState state, Identifier attacker, Identifier defender, boolean held) {
		Optional<WarState.War> found = state.activeBetween(attacker, defender);
		if (found.isEmpty()) {
			return Outcome.no(state, "no active war between those sects");
		}
		WarState.War war = found.get().withGoalHeld(held);
		// Holding the goal only sets a flag; the goal part grows later, in the minute tick.
		return Outcome.ok(state.replace(war, state.destroyed(), state.truceMinutes()),
				war.id() + " goal " + (held ? "held" : "lost"));
	}

	/* ---------------------------------------------------------------------- enlist */

	/**
	 * Enlist a player with a sect, once. A destroyed sect takes no one.
	 */
	public static Outcome enlist(WarState state, String playerId, Identifier sect) {
		if (playerId == null || playerId.isBlank()) {
			return Outcome.no(state, "no player");
		}
		if (sect == null) {
			return Outcome.no(state, "no such sect");
		}
		if (state.isDestroyed(sect)) {
			return Outcome.no(state, "that sect is destroyed");
		}
		if (state.enlisted().containsKey(playerId)) {
			return Outcome.no(state, "already enlisted");
		}
		return Outcome.ok(state.withEnlisted(playerId, sect), "enlisted with " + sect);
	}

	/* ---------------------------------------------------------------------- front */

	/**
	 * Post a front for the actor at a cell. The war goal is held while the attacker owns any front.
	 */
	public static Outcome setFront(WarState state, Identifier actor, Identifier enemy, int x, int z) {
		if (!WarSurface.inWorld(x, z)) {
			return Outcome.no(state, "that cell is off the map");
		}
		Optional<WarState.War> found = state.activeBetween(actor, enemy);
		if (found.isEmpty()) {
			return Outcome.no(state, "no active war between those sects");
		}
		// Posting at a cell that already has a front is left to putFront; the goal is then
		// recounted over every front.
		WarState.Front front = new WarState.Front(x, z, actor, true, actor.getPath());
		WarState posted = state.putFront(front);
		// The attacker holds the goal while it owns at least one front.
		WarState.War before = found.get();
		int attackerFronts = 0;
		for (WarState.Front f : posted.fronts()) {
			attackerFronts += f.owner().equals(before.attacker()) ? 1 : 0;
		}
		// Every front in the state is counted, not just the ones from this war, so an attacker
		// front posted for another war also keeps this goal held.
		WarState.War war = before.withGoalHeld(attackerFronts > 0);
		WarState next = posted.replace(war, posted.destroyed(), posted.truceMinutes());
		return Outcome.ok(next, war.id() + " front " + x + "," + z);
	}

	/* ---------------------------------------------------------------------- power */

	/**
	 * Set a sect's war power, used by the destruction check. The caller supplies it.
	 */
	public static Outcome setPower(WarState state, Identifier sect, double power) {
		if (power < 0.0) {
			return Outcome.no(state, "power cannot be negative");
		}
		return Outcome.ok(state.withPower(sect, power), sect + " power " + power);
	}

	/* ---------------------------------------------------------------------- peace */

	/**
	 * Resolve a war with a term. A term other than white peace must cost no more than the score and
	 * must be accepted, unless the war is at a rail or exhausted.
	 *
	 * @param mutual true when both sides agreed; a white peace then needs no score
	 */
	public static Outcome peace(WarState state, String warId, WarState.Term term, boolean mutual, WarRules rules,
			DestructionView view) {
		Optional<WarState.War> found = state.war(warId);
		if (found.isEmpty()) {
			return Outcome.no(state, "no such war " + warId);
		}
		WarState.War war = found.get();
		if (war.end() != WarEnd.ACTIVE) {
			return Outcome.no(state, war.id() + " has already ended (" + endName(war.end()) + ")");
		}

		// The sign is dropped: the cost is checked against the winner's margin, whichever side
		// wins.
		long score = Math.abs(war.score(rules));
		if (score == 0L && term.kind() != TermKind.WHITE) {
			return Outcome.no(state, "a tied war can only make white peace");
		}

		// White peace applies by mutual agreement, by a score past the threshold, or when the war
		// is at a rail or exhausted.
		if (term.kind() == TermKind.WHITE) {
			boolean forced = atRail(war, rules) || exhausted(war, rules);
			// A white peace passes when any one of these holds: mutual agreement, a score at the
			// threshold, or a war at a rail or exhausted.
			if (!mutual && score < rules.whitePeaceMilli() && !forced) {
				return Outcome.no(state, "white peace needs a score of " + Milli.format(rules.whitePeaceMilli())
						+ " or mutual agreement");
			}
			// A forced white peace at a rail is recorded as a forced surrender; at the threshold
			// or when exhausted it stays a white peace.
			return finish(state, war, mutual ? WarEnd.WHITE_PEACE : (atRail(war, rules) ? WarEnd.FORCED_SURRENDER
					: WarEnd.WHITE_PEACE), "white peace", false, rules,
					"White peace. Truce for " + rules.truceHours() + " hours.");
		}

		long cost = cost(term, war, rules);
		if (cost < 0L) {
			return Outcome.no(state, "that site value is outside the data range");
		}
		// Cost and score are both in millipoints, so a term costing exactly the score is allowed.
		if (cost > score) {
			return Outcome.no(state,
					"that term costs " + Milli.format(cost) + " and the score is " + Milli.format(score));
		}

		// Destruction also needs the size to allow it and the casus to be extermination.
		if (term.kind() == TermKind.DESTROY) {
			OfflineDestruction.Verdict verdict = destruction(war, rules, view, state);
			if (!verdict.allowed()) {
				return Outcome.no(state, verdict.reason());
			}
		}

		// The loser's exhaustion makes the offer easier to accept.
		boolean accepted = atRail(war, rules) || exhausted(war, rules)
				|| accepts(score, cost, war.loserExhaustion(rules), rules);
		if (!accepted) {
			return Outcome.no(state, "the offer is refused");
		}
		return finish(state, war, atRail(war, rules) ? WarEnd.FORCED_SURRENDER : WarEnd.ENFORCED,
				termName(term), term.kind() == TermKind.DESTROY, rules,
				"Peace (" + termName(term) + ") for " + Milli.format(cost) + ". Truce for " + rules.truceHours()
						+ " hours.");
	}

	/* ---------------------------------------------------------------------- tick */

	/**
	 * Advance the war clock by a number of minutes. Each minute decays truces, then advances each
	 * open war's goal bucket and exhaustion, then checks the forced stops.
	 */
	public static WarState tickMinutes(WarState state, int minutes, WarRules rules, DestructionView view) {
		WarState current = state;
		// Zero or negative minutes run no loop and return the same state.
		for (int i = 0; i < minutes; i++) {
			current = oneMinute(current, rules, view);
		}
		return current;
	}

	/**
	 * Catch up the gap since the last tick, as {@link WarClock} measures it, and stamp the new tick time.
	 */
	public static WarState catchUp(WarState state, WarClock.Mode mode, long nowMs, WarRules rules,
			DestructionView view) {
		int minutes = WarClock.minutes(mode, state.lastTickMs(), nowMs, rules.catchupStepMinutes(),
				rules.catchupMaxDays());
		WarState replayed = tickMinutes(state, minutes, rules, view);
		// The stamp is set even when zero minutes were replayed, so the part of the gap the clock
		// left out is not counted again later.
		return replayed.withLastTick(nowMs);
	}

	/* ----------------------------------------------------------------------- cost */

	/** The peace-term cost in millipoints for a war, or -1 for a site value outside the data range. */
	public static long cost(WarState.Term term, WarState.War war, WarRules rules) {
		return switch (term.kind()) {
			case WHITE -> 0L;
			case REPARATIONS -> rules.reparations(war.size());
			case HUMILIATION -> rules.humiliationMilli();
			case DESTROY -> rules.destructionMilli();
			case SITE -> {
				long value = term.siteValue();
				// Site bounds are in millipoints while the site value is in whole points, hence
				// the division by 1000.
				if (value < rules.siteMinMilli() / 1000L || value > rules.siteMaxMilli() / 1000L) {
					yield -1L;
				}
				// For example, a value of 5 with a multiplier of 1.5 costs 7500 millipoints.
				yield Math.round(value * rules.siteCostMultiplier() * 1000.0);
			}
		};
	}

	/**
	 * Whether the loser accepts a term: the score left after the cost, plus the weighted loser
	 * exhaustion, must reach the acceptance margin.
	 */
	public static boolean accepts(long winnerScoreMilli, long costMilli, long loserExhaustionMilli, WarRules rules) {
		double score = winnerScoreMilli / 1000.0;
		double cost = costMilli / 1000.0;
		double exhaustion = loserExhaustionMilli / 1000.0;
		double worth = score - cost + exhaustion * rules.exhaustionWeight();
		double line = rules.acceptanceMarginMilli() / 1000.0;
		// The epsilon lets a worth that equals the line exactly still pass despite the rounding of
		// the doubles.
		return worth + 1e-9 >= line;
	}

	/* ---------------------------------------------------------------------- internals */

	private static WarState oneMinute(WarState state, WarRules rules, DestructionView view) {
		// Truce decay first, so a truce opened this minute does not lose a minute at once.
		Map<String, Integer> truces = new HashMap<>();
		state.truceMinutes().forEach((key, left) -> {
			// A truce with one minute left runs out this minute and is dropped, not kept at zero.
			if (left > 1) truces.put(key, left - 1);
		});
		java.util.Map<Identifier, Boolean> destroyed = new HashMap<>(state.destroyed());

		List<WarState.War> wars = new ArrayList<>(state.wars().size());
		for (WarState.War war : state.wars()) {
			if (war.end() != WarEnd.ACTIVE) {
				// Ended wars carry a truce, decayed above. Their goal bucket no longer grows.
				wars.add(war);
				continue;
			}
			// Advance the open war one minute and apply any forced stop.
			Outcome stepped = settle(state.withClock(state.lastTickMs(), state.lastMinuteIndex()),
					advanceOpen(war, rules), rules, view, true, "");
			WarState.War done = stepped.state().war(war.id()).orElse(war);
			wars.add(done);
			if (done.end() != WarEnd.ACTIVE) {
				// The new truce is added after decay, so it starts at its full length.
				truces.put(WarState.pair(done.attacker(), done.defender()), rules.truceHours() * 60);
				if (done.peaceNote().startsWith("destroy")) destroyed.put(done.defender(), true);
			}
		}
		return new WarState(state.lastTickMs(), state.lastMinuteIndex(), state.nextId(), state.power(),
				destroyed, wars, truces, state.fronts(), state.enlisted());
	}

	/** One minute of an open war: fill the goal bucket, then add exhaustion after the delay. */
	private static WarState.War advanceOpen(WarState.War war, WarRules rules) {
		WarRules.SizeRule size = rules.size(war.size());
		int elapsed = war.elapsedMinutes() + 1;

		long goalRemainder = war.goalRemainder();
		WarState.ScoreParts parts = war.parts();
		if (war.goalHeld()) {
			// The remainder carries the part of the hourly amount that does not divide by 60, so
			// nothing is lost. For example, 1000 per hour gives 16 a minute and a remainder of 40
			// that carries over.
			long bucket = rules.goalPerHourMilli() + goalRemainder;
			parts = parts.withGoal(clampPart(parts.goal(), bucket / 60L, rules.goalCapMilli()));
			goalRemainder = bucket % 60L;
		}

		long attackerEx = war.attackerExhaustionMilli();
		long defenderEx = war.defenderExhaustionMilli();
		long exhaustionRemainder = war.exhaustionRemainder();
		// Exhaustion follows the score clamped to the rails; a tied score adds exhaustion to
		// neither side.
		long preview = Milli.clamp(parts.sum(), rules.scoreMinMilli(), rules.scoreMaxMilli());
		if (size != null && elapsed >= size.exhaustionAfterHours() * 60L && preview != 0L
				&& size.exhaustionPerHour() > 0) {
			long bucket = size.exhaustionPerHour() * 1000L + exhaustionRemainder;
			long gain = bucket / 60L;
			exhaustionRemainder = bucket % 60L;
			long cap = rules.exhaustionCap() * 1000L;
			// The side that is losing tires: a score favouring the attacker wears down the
			// defender.
			if (preview > 0L) {
				defenderEx = Math.min(cap, defenderEx + gain);
			} else {
				attackerEx = Math.min(cap, attackerEx + gain);
			}
		}
		return new WarState.War(war.id(), war.attacker(), war.defender(), war.size(), war.casus(),
				parts, goalRemainder, elapsed, war.goalHeld(),
				attackerEx, defenderEx, exhaustionRemainder, WarEnd.ACTIVE, "");
	}

	/** Apply the caps that force a stop. Exhaustion engages only at a cap. */
	private static Outcome settle(WarState state, WarState.War war, WarRules rules, DestructionView view,
			boolean fromTick, String okMessage) {
		// A rail takes priority over exhaustion when both hold.
		if (atRail(war, rules)) {
			// A war forced to the rail ends by surrender at the most demanding term the score affords.
			WarState.Term best = bestTerm(war, state, rules, view, true);
			String note = best == null ? "surrender" : termName(best);
			return finish(state, war, WarEnd.FORCED_SURRENDER, note,
					best != null && best.kind() == TermKind.DESTROY, rules, fromTick ? "" :
							"Forced surrender (" + note + ").");
		}
		if (exhausted(war, rules)) {
			WarState.Term best = bestTerm(war, state, rules, view, true);
			String note = best == null ? "white peace" : termName(best);
			return finish(state, war, WarEnd.EXHAUSTED, note, best != null && best.kind() == TermKind.DESTROY,
					rules, fromTick ? "" : "War exhaustion forces " + note + ".");
		}
		WarState next = state.replace(war, state.destroyed(), state.truceMinutes());
		return Outcome.ok(next, okMessage);
	}

	/** Close a war and open its truce. */
	private static Outcome finish(WarState state, WarState.War war, WarEnd end, String note, boolean destroy,
			WarRules rules, String message) {
		WarState.War ended = war.ended(end, note);
		// The map is copied only when written, so the state passed in is never changed.
		java.util.Map<Identifier, Boolean> destroyed = state.destroyed();
		if (destroy) {
			destroyed = new HashMap<>(destroyed);
			destroyed.put(war.defender(), true);
		}
		Map<String, Integer> truces = new HashMap<>(state.truceMinutes());
		truces.put(WarState.pair(war.attacker(), war.defender()), rules.truceHours() * 60);
		// An empty message falls back to a generated summary; ticks pass an empty message on
		// purpose.
		String text = message != null && !message.isEmpty() ? message
				: endName(end) + " (" + note + "). Truce for " + rules.truceHours() + " hours.";
		return Outcome.ok(state.replace(ended, destroyed, truces), text);
	}

	/** The most demanding term the winner may levy when a war is forced to conclude. */
	private static WarState.Term bestTerm(WarState.War war, WarState state, WarRules rules, DestructionView view,
			boolean forced) {
		long score = Math.abs(war.score(rules));
		WarState.Term best = null;
		long bestCost = -1L;

		// Destruction applies only to an extermination war that the destruction check allows.
		if (war.casus() == CasusBelli.EXTERMINATION) {
			OfflineDestruction.Verdict verdict = destruction(war, rules, view, state);
			// The DESTROY term is tried first, so reparations or humiliation replace it only if
			// they cost strictly more.
			if (verdict.allowed() && rules.destructionMilli() <= score && rules.destructionMilli() > bestCost) {
				best = WarState.Term.DESTROY;
				bestCost = rules.destructionMilli();
			}
		}
		long reparations = rules.reparations(war.size());
		if (reparations <= score && reparations > bestCost) {
			best = WarState.Term.REPARATIONS;
			bestCost = reparations;
		}
		if (rules.humiliationMilli() <= score && rules.humiliationMilli() > bestCost) {
			best = WarState.Term.HUMILIATION;
			bestCost = rules.humiliationMilli();
		}
		// A forced conclusion with no affordable term still ends in a white peace, never with no
		// term.
		if (best == null && forced) {
			return WarState.Term.WHITE;
		}
		if (best == null && score >= rules.whitePeaceMilli()) {
			return WarState.Term.WHITE;
		}
		return best;
	}

	private static OfflineDestruction.Verdict destruction(WarState.War war, WarRules rules, DestructionView view,
			WarState state) {
		WarRules.SizeRule size = rules.size(war.size());
		boolean allowed = size != null && size.destructionAllowed()
				&& war.casus() == CasusBelli.EXTERMINATION;
		double attacker = state.powerOf(war.attacker(), rules.defaultSectPower());
		double defender = state.powerOf(war.defender(), rules.defaultSectPower());
		boolean offline = view.defendersOffline(war.defender());
		return OfflineDestruction.check(view.offlineToggle(), allowed, offline, attacker,
				defender, rules.offlineDestructionScale());
	}

	private static boolean atRail(WarState.War war, WarRules rules) {
		long score = war.score(rules);
		return score <= rules.scoreMinMilli() || score >= rules.scoreMaxMilli();
	}

	private static boolean exhausted(WarState.War war, WarRules rules) {
		long cap = rules.exhaustionCap() * 1000L;
		return war.attackerExhaustionMilli() >= cap || war.defenderExhaustionMilli() >= cap;
	}

	/**
	 * Whether an event moves the score toward the attacker.
	 *
	 * @return true when the attacker is the actor
	 */
	private static boolean gainsAttacker(WarState.War war, ScoreKind kind, Identifier actor) {
		// A defender win is expressed by applying the event with the defender as the actor.
		if (kind == ScoreKind.COMMANDER_DEATH) {
			return war.attacker().equals(actor);
		}
		return war.attacker().equals(actor);
	}

	/** Map an event kind and a raw amount to a magnitude in millipoints, or -1 when a needed amount is not positive. */
	private static long amountOf(ScoreKind kind, double amount, WarRules rules) {
		return switch (kind) {
			case KILL -> positive(amount, rules.battleMinMilli(), rules.battleMaxMilli());
			case CARAVAN_ROB -> rules.caravanRobMilli();
			case CARAVAN_ESCORT -> rules.caravanEscortMilli();
			case SITE -> positive(amount, rules.siteMinMilli(), rules.siteMaxMilli());
			case MISSION -> positive(amount, rules.missionMinMilli(), rules.missionMaxMilli());
			case CAPTAIN -> positive(amount, rules.captainMinMilli(), rules.captainMaxMilli());
			case COMMANDER_DEATH -> rules.commanderDeathMilli();
			case SOLDIER_DEATH -> 0L;
			case GOAL -> 0L; // the goal part fills from the held bucket in the tick
		};
	}

	private static long positive(double amount, long min, long max) {
		// A zero or negative amount is rejected; a positive one is clamped into the kind's range.
		if (amount <= 0) {
			return -1L;
		}
		return Milli.clamp(Milli.of(amount), min, max);
	}

	private static long cap(ScoreKind kind, WarRules rules) {
		return switch (kind) {
			case KILL -> rules.battleCapMilli();
			case CARAVAN_ROB, CARAVAN_ESCORT -> rules.caravanCapMilli();
			case MISSION -> rules.missionCapMilli();
			case GOAL -> rules.goalCapMilli();
			// Divided by four so that adding a part to it leaves room before the long overflows.
			default -> Long.MAX_VALUE / 4; // effectively no cap
		};
	}

	/** Add a signed magnitude into the right part, clamping that part to a cap. */
	private static WarState.ScoreParts addPart(WarState.ScoreParts parts, ScoreKind kind, long signed, long cap) {
		return switch (kind) {
			case KILL -> parts.withBattles(clampPart(parts.battles(), signed, cap));
			case CARAVAN_ROB, CARAVAN_ESCORT -> parts.withCaravans(clampPart(parts.caravans(), signed, cap));
			// Sites and captains have no part cap; only the overall score rails bound them.
			case SITE -> parts.withSites(parts.sites() + signed);
			case MISSION -> parts.withMissions(clampPart(parts.missions(), signed, cap));
			case CAPTAIN, COMMANDER_DEATH -> parts.withCaptains(parts.captains() + signed);
			case GOAL -> parts.withGoal(clampPart(parts.goal(), signed, cap));
			case SOLDIER_DEATH -> parts;
		};
	}

	private static long clampPart(long current, long delta, long cap) {
		// The cap is symmetric, so a part is held between minus the cap and plus the cap.
		long next = current + delta;
		if (next > cap) return cap;
		if (next < -cap) return -cap;
		return next;
	}

	/** Human-readable term name. */
	public static String termName(WarState.Term term) {
		if (term.kind() == TermKind.SITE) {
			return "site " + term.siteValue();
		}
		if (term.kind() == TermKind.DESTROY) {
			return "destroy";
		}
		return term.kind().name().toLowerCase(Locale.ROOT).replace('_', ' ');
	}

	/** Human-readable end name. */
	public static String endName(WarEnd end) {
		return end.name().toLowerCase(Locale.ROOT);
	}
}
