/*
 * Keeps a static map from event id to its behavior, in registration order. bootstrap fills it with
 * the built-in behaviors, each guarded by a containsKey check on that class's ID, so a behavior
 * already present under that id is not replaced. LifeEvents.bootstrap runs partway through that
 * sequence. get looks a behavior up by id, and all returns a snapshot of every behavior.
 */
package com.syrobex.murimcraft.settlement.event;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Every settlement event behavior, by id, in registration order.
 */
public final class SettlementEventRegistry {
	/**
	 * LinkedHashMap keeps the order in which behaviors were first added, and all() returns them in
	 * that order.
	 */
	private static final Map<Identifier, SettlementEventBehavior> ALL = new LinkedHashMap<>();

	private SettlementEventRegistry() {}

	public static void register(SettlementEventBehavior behavior) {
		// The key comes from the behavior's type id. put replaces any behavior already stored
		// under that id.
		ALL.put(behavior.type().id(), behavior);
	}

	public static void bootstrap() {
		// Each registration is skipped if already present, so this is safe to run more than once.
		if (!ALL.containsKey(HordeBehavior.ID)) register(new HordeBehavior());
		if (!ALL.containsKey(BanditRaidBehavior.ID)) register(new BanditRaidBehavior());
		if (!ALL.containsKey(BeastAttackBehavior.ID)) register(new BeastAttackBehavior());
		if (!ALL.containsKey(FireBehavior.ID)) register(new FireBehavior());
		if (!ALL.containsKey(AssassinBehavior.ID)) register(new AssassinBehavior());
		if (!ALL.containsKey(PlagueBehavior.ID)) register(new PlagueBehavior());
		if (!ALL.containsKey(FamineBehavior.ID)) register(new FamineBehavior());
		if (!ALL.containsKey(InfiltratorBehavior.ID)) register(new InfiltratorBehavior());
		// Runs between the infiltrator and rival-siege registrations, so anything it adds takes
		// its place in that order.
		LifeEvents.bootstrap();
		if (!ALL.containsKey(RivalSiegeBehavior.ID)) register(new RivalSiegeBehavior());
		if (!ALL.containsKey(VengefulDuelBehavior.ID)) register(new VengefulDuelBehavior());
		if (!ALL.containsKey(MartialFestivalBehavior.ID)) register(new MartialFestivalBehavior());
		if (!ALL.containsKey(HeavenlyPhenomenonBehavior.ID)) register(new HeavenlyPhenomenonBehavior());
	}

	public static Optional<SettlementEventBehavior> get(Identifier id) {
		// An unknown id gives an empty Optional rather than null.
		return Optional.ofNullable(ALL.get(id));
	}

	public static Collection<SettlementEventBehavior> all() {
		// Returns an unmodifiable copy, so registrations made later do not show up in a list
		// already returned.
		return List.copyOf(ALL.values());
	}
}
