package com.syrobex.murimcraft.war;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * A worked example built by the SAME formulas the server uses, so its numbers
 * cannot drift apart from the code that produces them.
 */
public final class WarSamples {

	private WarSamples() {
	}

	/** The two sects the sample fights between. */
	public static final Identifier CULT = Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon");
	public static final Identifier HUA = Identifier.fromNamespaceAndPath("murimcraft", "mount_hua");

	/**
	 * Phase 1: the cult declares a SMALL war on Mount Hua and takes a mixed set of
	 * scores over the first hour.
	 */
	public static WarState phase1(WarRules rules) {
		// The declaration's state is taken and the rest of its result ignored; every later step
		// builds on the state returned by the one before.
		WarState state = WarMath.declare(WarState.EMPTY, CULT, HUA, WarSize.SMALL,
				CasusBelli.CLAIM_SITE, Optional.of("elder"), false, rules).state();
		state = event(state, rules, ScoreKind.KILL, CULT, HUA, 8);
		state = event(state, rules, ScoreKind.SITE, CULT, HUA, 3);
		state = event(state, rules, ScoreKind.CARAVAN_ROB, CULT, HUA, 0);
		state = event(state, rules, ScoreKind.CARAVAN_ESCORT, CULT, HUA, 0);
		state = event(state, rules, ScoreKind.MISSION, CULT, HUA, 3);
		state = event(state, rules, ScoreKind.COMMANDER_DEATH, CULT, HUA, 0);
		// Here the sides swap: Hua scores against the cult, so the sample moves score in both
		// directions.
		state = event(state, rules, ScoreKind.SOLDIER_DEATH, HUA, CULT, 0);
		// The goal is held through the hour.
		state = WarMath.setGoalHeld(state, CULT, HUA, true).state();
		// The hour is ticked after the goal is set, so the goal-per-hour gain for the full 60
		// minutes counts in the result.
		return WarMath.tickMinutes(state, 60, rules, DestructionView.OFFLINE_ALLOWED);
	}

	private static WarState event(WarState state, WarRules rules, ScoreKind kind,
			Identifier attacker, Identifier defender, double points) {
		return WarMath.apply(state, kind, attacker, defender, points, rules,
				DestructionView.OFFLINE_ALLOWED).state();
	}
}
