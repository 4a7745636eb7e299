package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import org.jspecify.annotations.Nullable;

/**
 * Guards that arrest. Decides whom a guard hunts, when a guard confronts a wanted player, and which
 * guards enforce the law of a given jurisdiction.
 */
public final class Guards {

	/** Player uuid → game tick until which the player is hunted for resisting arrest. */
	private static final Map<UUID, Long> HUNT = new HashMap<>();
	/** Player uuid → the jurisdiction the hunt belongs to. */
	private static final Map<UUID, String> HUNT_IN = new HashMap<>();
	/** Player uuid → game tick until which guards leave the player alone. */
	private static final Map<UUID, Long> AGAIN = new HashMap<>();
	/** Player uuid → game tick until which a player who yielded is not hunted as notorious. */
	private static final Map<UUID, Long> YIELDED = new HashMap<>();
	/** Player uuid → ticks the player has spent yielding in front of a guard. */
	private static final Map<UUID, Integer> YIELDING = new HashMap<>();

	/** City role of a constable. */
	public static final String CONSTABLE = "constable";

	private Guards() {
	}

	/**
	 * Does this guard enforce here? A living warrior of the jurisdiction's own sect does, and so does a
	 * guard of the alliance while the jurisdiction's sect is a party to it.
	 */
	public static boolean enforces(SectVillager guard, @Nullable String jurisdiction) {
		if (jurisdiction == null || jurisdiction.isEmpty()) return false;
		if (!guard.isWarrior() || !guard.isAlive()) return false;
		var sect = guard.sect();
		if (sect == null) return false;
		if (sect.getPath().equals(jurisdiction)) return true;
		// Alliance guards enforce only where the jurisdiction, read as a murimcraft id, names a
		// sect in the alliance.
		return MurimAlliance.ID.equals(sect)
				&& MurimAlliance.party(Identifier.fromNamespaceAndPath("murimcraft", jurisdiction));
	}

	/**
	 * May this guard hunt this player, right now?
	 */
	public static boolean hunts(SectVillager guard, Player target) {
		if (!(target instanceof ServerPlayer p) || !guard.isWarrior()) return false;
		if (CaptainDuel.fighting(guard, p)) return true;
		if (Hunters.holdsFire(guard, p)) return false;
		// Fast path: with no hunts or yields on record and the player not notorious here, no later
		// check can return true.
		if (HUNT.isEmpty() && YIELDED.isEmpty() && !notoriousHere(p)) return false;
		if (SafeHouses.sheltered(p)) return false;
		String here = Crime.bounty(p).here();
		if (!enforces(guard, here) || exempt(p) || Confrontation.open(p) || CaptainDuel.inDuel(p)) return false;
		long now = p.level().getGameTime();
		var until = HUNT.get(p.getUUID());
		// A hunt from another jurisdiction does not carry over; only a live hunt started where the
		// player now stands counts.
		if (until != null && until > now && here.equals(HUNT_IN.get(p.getUUID()))) return true;
		return notoriousHere(p) && !yielded(p, now);
	}

	private static boolean notoriousHere(ServerPlayer p) {
		String here = Crime.bounty(p).here();
		// An empty jurisdiction means the player stands outside any law, so nothing is owed.
		int owed = here.isEmpty() ? 0 : Crime.owed(p, here);
		return owed > 0
				&& CrimeRules.get(p.level().registryAccess()).tier(owed) == CrimeRules.Tier.NOTORIOUS
				&& Jails.sentence(p).none();
	}

	private static boolean yielded(ServerPlayer p, long now) {
		var y = YIELDED.get(p.getUUID());
		return y != null && y > now;
	}

	/** Is this player currently hunted for resisting arrest in {@code jurisdiction}? */
	public static boolean resisting(ServerPlayer p, String jurisdiction) {
		var until = HUNT.get(p.getUUID());
		return until != null && until > p.level().getGameTime() && jurisdiction.equals(HUNT_IN.get(p.getUUID()));
	}

	/** Creative, spectator and dead players are left alone by the law. */
	static boolean exempt(ServerPlayer p) {
		var mode = p.gameMode.getGameModeForPlayer();
		return mode == GameType.CREATIVE || mode == GameType.SPECTATOR || !p.isAlive();
	}

	// ────────────────────────────── the beat ──────────────────────────────

	/**
	 * Guards leave this player alone for the given number of ticks.
	 */
	static void leaveAlone(ServerPlayer p, int ticks) {
		AGAIN.put(p.getUUID(), p.level().getGameTime() + ticks);
	}

	/**
	 * The guard's beat for a player standing in {@code here}: lets a hunted player yield, and otherwise
	 * sends the nearest enforcing guard to confront a wanted player.
	 */
	public static void tick(ServerPlayer p, ServerLevel level, @Nullable String here) {
		// Jailed players, players in a captain duel and exempt players are skipped, and so are
		// those standing outside any jurisdiction.
		if (here == null || exempt(p) || !Jails.sentence(p).none() || CaptainDuel.inDuel(p)) return;
		// While a confrontation is open it owns the encounter; no new guard is sent.
		if (Confrontation.open(p)) {
			Confrontation.watch(p);
			return;
		}
		int owed = Crime.owed(p, here);
		CrimeRules rules = CrimeRules.get(level.registryAccess());
		CrimeRules.Tier tier = rules.tier(owed);
		// Nothing happens while the player owes nothing here or the owed sum is below every tier.
		if (owed <= 0 || tier == CrimeRules.Tier.NONE) return;
		if (SafeHouses.shelter(p, level)) return;

		CrimeRules.Law.Confront c = rules.law().confront();
		long now = level.getGameTime();

		// A hunt counts only in the jurisdiction it was started in; a notorious player is hunted
		// anywhere until a yield has been recorded.
		boolean hunted = resisting(p, here) || (tier == CrimeRules.Tier.NOTORIOUS && !yielded(p, now));
		// Every beat on a notorious player who has not yielded raises the pursuit, even when no
		// guard is near.
		if (tier == CrimeRules.Tier.NOTORIOUS && !yielded(p, now)) Pursuit.escalate(p, level, here, owed);
		double sight = c.sight();
		SectVillager guard = nearestGuard(level, p, here, sight, tier == CrimeRules.Tier.SOUGHT);
		// With no guard in sight any partial yield is dropped, so yielding has to be done in front
		// of a guard.
		if (guard == null) { YIELDING.remove(p.getUUID()); return; }

		if (hunted) {
			// Sneaking empty-handed close to the guard counts as yielding; held long enough, the hunt is
			// called off for a while.
			if (p.isShiftKeyDown() && p.getMainHandItem().isEmpty() && p.getOffhandItem().isEmpty()
					&& guard.distanceToSqr(p) < 64) {
				// Each check (every 20 ticks) a yielding player adds 20 to the count, so with the
				// default yield of 60 ticks the hunt is called off on the third check spent yielding;
				// the total is only kept while the player keeps yielding.
				int t = YIELDING.merge(p.getUUID(), 20, Integer::sum);
				if (t < c.yield()) return;
				YIELDING.remove(p.getUUID());
				HUNT.remove(p.getUUID());
				HUNT_IN.remove(p.getUUID());
				// A completed yield shields the player from being hunted as notorious for 600
				// ticks and clears any leave-alone window, so the code below runs on in this same
				// tick.
				YIELDED.put(p.getUUID(), now + 600L);
				AGAIN.remove(p.getUUID());
				guard.setTarget(null);
				p.sendSystemMessage(Component
						.translatable("murimcraft.crime.yield").withStyle(ChatFormatting.GRAY));
			} else {
				YIELDING.remove(p.getUUID());
				return;
			}
		}

		// Guards were told to leave this player alone for now.
		Long again = AGAIN.get(p.getUUID());
		if (again != null && again > now) return;
		// A pass used here within the last day keeps the guards off.
		long today = now / 24000L;
		if (Crime.bounty(p).usedWithin("pass", here, today, 1)) return;

		guard.drawWeapon(60);
		// Distances are compared squared; with talk = 4, a guard within 16 squared blocks (4
		// blocks) stops and opens the confrontation.
		if (guard.distanceToSqr(p) <= c.talk() * c.talk()) {
			guard.getNavigation().stop();
			guard.getLookControl().setLookAt(p);
			Confrontation.start(p, guard, here);
		} else if (!guard.isNoAi()) {
			// Only the chosen guard closes in.
			guard.getNavigation().moveTo(p, 0.7);
		}
	}

	/**
	 * Whether this villager holds the constable city role.
	 */
	public static boolean constable(SectVillager v) {
		return CONSTABLE.equals(v.cityRole());
	}

	/**
	 * The nearest enforcing guard that can see the player and is not engaged elsewhere. For a petty charge
	 * a constable is preferred; otherwise a regular guard is, with the constable as fallback.
	 */
	@Nullable
	static SectVillager nearestGuard(ServerLevel level, ServerPlayer p, String jurisdiction, double sight,
			boolean petty) {
		SectVillager best = null, bestConstable = null;
		// Both searches start at the sight limit squared, so a guard further than sight blocks
		// away is never chosen even though the inflated box reaches its corners.
		double bestD = sight * sight, bestC = sight * sight;
		for (SectVillager v : level.getEntitiesOfClass(SectVillager.class, p.getBoundingBox().inflate(sight),
				v -> enforces(v, jurisdiction) && Crimes.inScene(p, v))) {
			double d = v.distanceToSqr(p);
			// A guard already fighting someone else is skipped, but a guard already targeting this
			// player stays a candidate.
			if (v.getTarget() != null && v.getTarget() != p) continue; // already otherwise engaged
			if (!v.hasLineOfSight(p)) continue;                        // cannot see the player
			if (constable(v)) {
				if (d <= bestC) { bestC = d; bestConstable = v; }
			} else if (d <= bestD) {
				bestD = d;
				best = v;
			}
		}
		// A petty (sought) charge goes to the constable first; anything worse goes to a regular
		// guard, with the constable used only when no regular guard qualifies.
		if (petty) return bestConstable != null ? bestConstable : best;
		return best != null ? best : bestConstable;
	}

	/**
	 * The player resisted arrest: lands the charge, starts a hunt in this jurisdiction and sets every
	 * enforcing guard within alarm range on the player.
	 */
	public static void resist(ServerPlayer p, String jurisdiction) {
		ServerLevel level = p.level();
		CrimeRules rules = CrimeRules.get(level.registryAccess());
		long now = level.getGameTime();
		Crimes.land(p, jurisdiction, "resisting_arrest",
				rules.bounty("resisting_arrest", Jurisdictions.cultLaw(jurisdiction), 0), now);
		// The hunt lasts rules.law().confront().hunt() ticks from now and replaces any earlier
		// hunt, together with its jurisdiction.
		HUNT.put(p.getUUID(), now + rules.law().confront().hunt());
		HUNT_IN.put(p.getUUID(), jurisdiction);
		// Resisting cancels an earlier yield, so the notorious hunt also applies again.
		YIELDED.remove(p.getUUID());

		// Every enforcing guard within alarm range targets the player.
		double alarm = rules.law().confront().alarm();
		for (SectVillager v : level.getEntitiesOfClass(SectVillager.class, p.getBoundingBox().inflate(alarm),
				v -> enforces(v, jurisdiction) && Crimes.inScene(p, v))) {
			v.setTarget(p);
		}
	}

	/** Ends any hunt and keeps guards off the player until at least the given tick. */
	static void coolOff(ServerPlayer p, long until) {
		HUNT.remove(p.getUUID());
		HUNT_IN.remove(p.getUUID());
		YIELDING.remove(p.getUUID());
		// Merging with max only lengthens an existing cool-off; a shorter one never cuts it down.
		YIELDED.merge(p.getUUID(), until, Math::max);
		AGAIN.merge(p.getUUID(), until, Math::max);
	}

	/** Drops all state held for this player. */
	static void forget(UUID player) {
		HUNT.remove(player);
		HUNT_IN.remove(player);
		AGAIN.remove(player);
		YIELDED.remove(player);
		YIELDING.remove(player);
	}

	static void clear() {
		HUNT.clear();
		HUNT_IN.clear();
		AGAIN.clear();
		YIELDED.clear();
		YIELDING.clear();
	}
}
