package com.syrobex.murimcraft.encounter;

import com.syrobex.murimcraft.world.geo.WorldScale;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Which encounter fires for this player, in this place, right now — and how strongly.
 * Pure decision logic, no world reads.
 */
public final class EncounterRules {
	/** Interval between encounter checks, in ticks (45s). */
	public static final int CHECK_EVERY = 900;
	/** Rest period after an encounter, in ticks (3 min). */
	public static final int REST_AFTER = 3600;
	/** How far above the player's realm an actor's realm may reach. */
	public static final int MAX_ABOVE = 2;
	/** Max fraction of max HP a single hit may remove. */
	public static final float HIT_CAP = 0.35f;
	/** Chance to fire at or below {@code NEAR} distance... */
	public static final double CHANCE_NEAR = 0.20;
	/** ...rising to this at or beyond {@code FAR}. */
	public static final double CHANCE_FAR = 0.50;
	/**
	 * Distances are passed through WorldScale so the near and far bands follow the world's scale.
	 */
	public static final double NEAR = WorldScale.of(1000), FAR = WorldScale.of(2400);

	public record Context(String region, int tier, double distance, boolean night, int realm, String sect,
												Set<String> hatedBy) {
		public Context(String region, int tier, double distance, boolean night, int realm, String sect) {
			this(region, tier, distance, night, realm, sect, Set.of());
		}
	}

	/** One registered encounter. The id keys the last-used map for cooldowns. */
	public record Entry(Identifier id, Encounter encounter) {}

	private EncounterRules() {}

	public static boolean eligible(Encounter e, Context c) {
		if (!e.regions().isEmpty() && !e.regions().contains(c.region())) return false;
		if (c.tier() < e.minTier() || c.tier() > e.maxTier()) return false;
		if (c.distance() < e.minDistance() || c.distance() > e.maxDistance()) return false;
		// && binds tighter than ||, so this reads (day and night) or (night and not night). Any
		// time other than "day" or "night", including the default "any", passes.
		if (e.time().equals("day") && c.night() || e.time().equals("night") && !c.night()) return false;
		// A rival encounter needs at least one rival sect for the player.
		if (e.rival() && rivals(e, c.sect()).isEmpty()) return false;
		// The grudge is matched on the identifier's "namespace:path" string, so hatedBy must hold
		// ids in that form.
		if (e.vendetta().isPresent() && !c.hatedBy().contains(e.vendetta().get().toString())) return false;
		return c.realm() >= e.minRealm() && c.realm() <= e.maxRealm();
	}

	/**
	 * The first actor's sects other than the player's, provided the player's sect is
	 * among them; empty otherwise, or when the player has no sect or there are no actors.
	 */
	public static List<String> rivals(Encounter e, String playerSect) {
		// An empty sect string means no sect; only the first actor's sects are ever consulted.
		if (playerSect.isEmpty() || e.actors().isEmpty()) return List.of();
		List<String> roster = e.actors().get(0).sects().stream().map(Object::toString).toList();
		if (!roster.contains(playerSect)) return List.of();
		return roster.stream().filter(r -> !r.equals(playerSect)).toList();
	}

	/** Chance (0..1) this check fires, rising with distance from {@code NEAR} to {@code FAR}. */
	public static double chance(double distance) {
		// Linear ramp: halfway between NEAR and FAR gives 0.20 + 0.30 * 0.5 = 0.35; below NEAR
		// stays 0.20, beyond FAR stays 0.50.
		double t = Math.clamp((distance - NEAR) / (FAR - NEAR), 0, 1);
		return CHANCE_NEAR + (CHANCE_FAR - CHANCE_NEAR) * t;
	}

	/** Weighted pick among eligible encounters not on cooldown. {@code roll} in [0,1). Null if none qualify. */
	public static Entry pick(List<Entry> all, Context c,
													 Map<Identifier, Long> lastUsed, long gameTime, double roll) {
		int total = 0;
		for (var e : all) if (usable(e, c, lastUsed, gameTime)) total += e.encounter().weight();
		if (total == 0) return null;
		// With roll in [0,1), target is below total, so the loop below always returns. Example:
		// weights 10 and 30, roll 0.5, target 20; the first leaves 10, the second leaves -20 and
		// is picked.
		double target = roll * total;
		for (var e : all) {
			if (!usable(e, c, lastUsed, gameTime)) continue;
			target -= e.encounter().weight();
			if (target < 0) return e;
		}
		// Reached only when roll is outside [0,1).
		return null;
	}

	private static boolean usable(Entry e, Context c, Map<Identifier, Long> lastUsed, long now) {
		var last = lastUsed.get(e.id());
		// An id never used is always off cooldown; otherwise the gap in game ticks must reach the
		// encounter's cooldown.
		return eligible(e.encounter(), c) && (last == null || now - last >= e.encounter().cooldown());
	}

	/** Where a rolled actor fights, given the player's own realm. */
	public static int actorRealm(int playerRealm, int offset) {
		// The upper bound is the player's realm plus MAX_ABOVE, never beyond 9. Realm 8 with
		// offset +2 gives 9; realm 3 with offset -5 gives 0.
		return Math.clamp(playerRealm + offset, 0, Math.min(9, playerRealm + MAX_ABOVE));
	}

	/** Caps a hit at {@code HIT_CAP} of max health. */
	public static float capHit(float damage, float maxHealth) {
		// With 20 max health, no hit removes more than 7.
		return Math.min(damage, maxHealth * HIT_CAP);
	}
}
