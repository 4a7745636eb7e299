/*
 * Chooses which techniques from the technique registry an NPC may use, given its sect, cultivation
 * method and realm. attacks gathers up to two strike-type techniques and domain picks a single
 * domain technique. Both filter with usable and rank by the highest realm requirement, then by id
 * string. NPCs below CAST_REALM get no attacks, and those below DOMAIN_REALM get no domain.
 */
package com.syrobex.murimcraft.npc;

import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class NpcArts {
	public static final int DOMAIN_REALM = 6;
	public static final int CAST_REALM = 3;

	private NpcArts() {
	}

	/**
	 * Same as the full overload, with a predicate that accepts every technique.
	 */
	public static List<Identifier> attacks(
			Registry<Tiered<Technique>> techniques,
			Progression progression,
			Identifier sect,
			Identifier method,
			int realm
	) {
		return attacks(techniques, progression, sect, method, realm, t -> true);
	}

	/**
	 * hand lets callers narrow the choice further; only the base tier of each entry is examined.
	 */
	public static List<Identifier> attacks(
			Registry<Tiered<Technique>> techniques,
			Progression progression,
			Identifier sect,
			Identifier method,
			int realm,
			Predicate<Technique> hand
	) {
		if (realm < CAST_REALM) {
			return List.of();
		} else {
			List<Identifier> ids = new ArrayList<>();

			for (Identifier id : techniques.keySet()) {
				var tiered = techniques.getValue(id);
				if (tiered != null) {
					Technique technique = tiered.base();
					// Domains are left to domain, and strikes keeps only the attack archetypes.
					if (technique.archetype() != Technique.Archetype.DOMAIN) {
						if (usable(technique, progression, sect, method, realm)
								&& hand.test(technique)
								&& strikes(technique.archetype())) {
							ids.add(id);
						}
					}
				}
			}

			// Highest realm requirement first, then by id; at most two attacks
			ids.sort(Comparator
					.comparingInt((Identifier k) -> techniques.getValue(k).base().requirement().realm())
					.reversed()
					.thenComparing(Identifier::toString));
			// Example: usable requirements of 5, 3 and 3 give the realm-5 technique plus whichever
			// realm-3 technique has the smaller id.
			return ids.size() <= 2 ? List.copyOf(ids) : List.copyOf(ids.subList(0, 2));
		}
	}

	public static @Nullable Identifier domain(
			Registry<Tiered<Technique>> techniques,
			Progression progression,
			Identifier sect,
			Identifier method,
			int realm
	) {
		if (realm < DOMAIN_REALM) {
			return null;
		} else {
			Identifier best = null;
			int bestRealm = -1;

			// Same ranking as attacks: the higher requirement wins, and a tie goes to the
			// lexically smaller id, so the result does not depend on registry order.
			for (Identifier id : techniques.keySet()) {
				var tiered = techniques.getValue(id);
				if (tiered != null && tiered.base().archetype() == Technique.Archetype.DOMAIN) {
					Technique technique = tiered.base();
					if (usable(technique, progression, sect, method, realm)) {
						int need = technique.requirement().realm();
						if (best == null
								|| need > bestRealm
								|| (need == bestRealm && id.toString().compareTo(best.toString()) < 0)) {
							best = id;
							bestRealm = need;
						}
					}
				}
			}

			return best;
		}
	}

	private static boolean strikes(Technique.Archetype archetype) {
		return switch (archetype) {
			case STRIKE, WAVE, FAN, BURST, PROJECTILE -> true;
			default -> false;
		};
	}

	/**
	 * A technique qualifies only if it belongs to the NPC's sect, any method it requires matches,
	 * its realm requirement is at or below the NPC's realm, it needs no previously learned
	 * techniques, and its hp_cost parameter is not positive.
	 */
	private static boolean usable(
			Technique technique,
			Progression progression,
			Identifier sect,
			Identifier method,
			int realm
	) {
		if (!sect.equals(technique.sect())) {
			return false;
		} else if (technique.requirement().method().isPresent()
				&& !technique.requirement().method().get().equals(method)) {
			return false;
		} else if (technique.requirement().realm() > realm) {
			return false;
		} else if (!technique.requirement().learned().isEmpty()) {
			return false;
		} else {
			return technique.param("hp_cost", 0.0F) > 0.0F ? false : true;
		}
	}
}
