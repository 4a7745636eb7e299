package com.syrobex.murimcraft.alchemy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.NewDatapackRegistryEvent;

/**
 * The datapack recipe registry plus pure checks of inserted items
 * against recipes.
 */
public final class AlchemyRecipes {
	public static final ResourceKey<Registry<AlchemyRecipe>> REGISTRY =
		ResourceKey.createRegistryKey(
			Identifier.fromNamespaceAndPath("murimcraft",
				"alchemy_recipe"));

	/** A recipe with its pack id. */
	public record Known(Identifier id, AlchemyRecipe recipe) {}

	private AlchemyRecipes() {}

	public static void register(IEventBus modBus) {
		modBus.addListener(NewDatapackRegistryEvent.class,
			e -> {
				e.worldRegistry(REGISTRY, AlchemyRecipe.CODEC,
					AlchemyRecipe.CODEC);
				e.worldRegistry(AlchemyRules.REGISTRY,
					AlchemyRules.CODEC, AlchemyRules.CODEC);
			});
	}

	/** All recipes from a provider, id-ordered. */
	public static List<Known> all(HolderLookup.Provider registries) {
		List<Known> out = new ArrayList<>();
		registries.lookup(REGISTRY).ifPresent(l -> l.listElements()
			.forEach(h -> out.add(new Known(h.key().identifier(),
				h.value()))));
		// Sorting by the id string makes recipe order stable across loads, and resolve relies on
		// that order to break ties.
		out.sort(java.util.Comparator.comparing(k -> k.id().toString()));
		return out;
	}

	/**
	 * Can this recipe still use everything in the kiln? An empty kiln
	 * accepts anything. Otherwise the furnace tier must suffice, the first
	 * item must be the main herb at its bracket, and every later
	 * non-adjunct item must be an aux of the recipe at its bracket, used
	 * no more than its count.
	 */
	public static boolean valid(AlchemyRecipe r, int tier,
			List<Inserted> items, boolean lit) {
		// Checked before the tier, so an empty set passes even at a furnace tier the recipe does
		// not allow.
		if (items.isEmpty()) return true;
		if (r.minFurnace() > tier) return false; // recipe demands the tier
		Inserted first = items.get(0);
		if (!first.item().equals(r.main().item())
			|| first.bracket() < r.main().minBracket()) return false;
		Map<Identifier, Integer> used = new HashMap<>();
		for (int i = 1; i < items.size(); i++) {
			Inserted in = items.get(i);
			// Adjuncts are skipped here and in complete, so they never use up an aux count or
			// block a recipe.
			if (in.isAdjunct()) continue;
			// Only the first aux entry with a matching item is used; a later entry for the same
			// item has no effect on bracket or count.
			AlchemyRecipe.Aux aux = r.aux().stream()
				.filter(a -> a.item().equals(in.item())).findFirst()
				.orElse(null);
			if (aux == null || in.bracket() < aux.minBracket()) return false;
			// Each aux may appear at most its count times.
			if (used.merge(in.item(), 1, Integer::sum) > aux.count())
				return false;
		}
		return true;
	}

	/** Groups items by their set index, in insertion order, dropping
	 *  empty sets. */
	public static List<List<Inserted>> sets(List<Inserted> items) {
		List<List<Inserted>> out = new ArrayList<>();
		for (Inserted i : items) {
			while (out.size() <= i.set()) out.add(new ArrayList<>());
			out.get(i.set()).add(i);
		}
		out.removeIf(List::isEmpty);
		return out;
	}

	/**
	 * Each set individually answers to the recipe. An empty kiln is
	 * trivially valid.
	 */
	public static boolean validBatch(AlchemyRecipe r, int tier,
			List<Inserted> items) {
		// Every set is checked against the same recipe; a batch never mixes recipes.
		for (List<Inserted> set : sets(items))
			if (!valid(r, tier, set, false)) return false;
		return true;
	}

	/** Is one set complete? Its first item must be the main herb, and
	 *  every un-timed aux count must be met. Timed slots never gate
	 *  completion. */
	public static boolean complete(AlchemyRecipe r, List<Inserted> set) {
		Map<Identifier, Integer> have = new HashMap<>();
		for (Inserted i : set)
			if (!i.isAdjunct()) have.merge(i.item(), 1, Integer::sum);
		// have is filled before the empty check, but an empty set still returns false before the
		// map is used.
		if (set.isEmpty() || !set.get(0).item().equals(r.main().item()))
			return false;
		for (AlchemyRecipe.Aux a : r.aux()) {
			if (a.timed()) continue;
			if (have.getOrDefault(a.item(), 0) < a.count()) return false;
		}
		return true;
	}

	/** The recipes whose batch is still valid for the loaded items. */
	public static List<Known> candidates(List<Known> all, int tier,
			List<Inserted> items) {
		List<Known> out = new ArrayList<>();
		for (Known k : all)
			if (validBatch(k.recipe(), tier, items)) out.add(k);
		return out;
	}

	/**
	 * Will the kiln take this next item into a single set?
	 * {@link #place} decides where it lands.
	 */
	public static boolean accepts(List<Known> all, int tier,
			List<Inserted> items, Inserted next, boolean lit) {
		return place(all, tier, items, next, lit, 1) >= 0;
	}

	/**
	 * The set the next item lands in, or -1 if the kiln refuses it. Once
	 * the current set is complete for some recipe, the item may open the
	 * next set, up to {@code maxSets}.
	 */
	public static int place(List<Known> all, int tier, List<Inserted> items,
			Inserted next, boolean lit, int maxSets) {
		// While lit, only a timed aux of some recipe is placed, into the lowest-numbered set that
		// still validates; no new set is opened.
		if (lit) {
			// A lit furnace only takes a timed aux, into the first existing
			// set where some recipe's batch stays valid with it.
			int count = sets(items).size();
			for (int s = 0; s < count; s++) {
				List<Inserted> with = new ArrayList<>(items);
				with.add(next.withSet(s));
				for (Known k : all) {
					var aux = k.recipe().aux().stream()
						.filter(a -> a.item().equals(next.item()))
						.findFirst().orElse(null);
					if (aux != null && aux.timed()
						&& validBatch(k.recipe(), tier, with))
						return s;
				}
			}
			return -1;
		}
		// New items always go into the set of the last inserted item, never into an earlier one.
		int current = items.isEmpty() ? 0
			: items.get(items.size() - 1).set();
		// If the current set is complete for a recipe that also accepts
		// the item as the start of the next set, open that set.
		if (!items.isEmpty()
			&& current + 1 < maxSets) {
			List<Inserted> last = new ArrayList<>();
			for (Inserted i : items)
				if (i.set() == current) last.add(i);
			List<Inserted> with = new ArrayList<>(items);
			with.add(next.withSet(current + 1));
			// The recipe that completes the current set must also validate the whole batch with
			// the item starting the next set.
			for (Known k : all)
				if (validBatch(k.recipe(), tier, with)
					&& complete(k.recipe(), last))
					return current + 1;
		}
		List<Inserted> with = new ArrayList<>(items);
		with.add(next.withSet(current));
		for (Known k : all)
			if (validBatch(k.recipe(), tier, with)) return current;
		return -1;
	}

	/**
	 * The candidate recipe the loaded items most clearly fit, scored by
	 * how much of its un-timed formula the first set already supplies.
	 * Among equal fills the larger need wins; remaining ties keep the
	 * earlier candidate.
	 */
	public static Known resolve(List<Known> all, int tier,
			List<Inserted> items) {
		Known best = null;
		float bestFill = -1f;
		int bestNeed = -1;
		for (Known k : candidates(all, tier, items)) {
			int need = 0, got = 0;
			Map<Identifier, Integer> have = new HashMap<>();
			// Only the first set is scored.
			for (Inserted i : items) if (i.set() == 0)
				have.merge(i.item(), 1, Integer::sum);
			for (AlchemyRecipe.Aux a : k.recipe().aux()) {
				if (a.timed()) continue;
				need += a.count();
				got += Math.min(a.count(),
					have.getOrDefault(a.item(), 0));
			}
			// A recipe with no un-timed aux counts as fully filled, so it scores 1.
			float fill = need == 0 ? 1f : (float) got / need;
			// Example: got 2 of need 4 gives 0.5 and loses to got 3 of need 3, which gives 1.0. At
			// equal fill, need 6 beats need 3. A strict comparison keeps the earlier candidate on
			// a full tie.
			if (fill > bestFill
				|| (fill == bestFill && need > bestNeed)) {
				bestFill = fill;
				bestNeed = need;
				best = k;
			}
		}
		return best;
	}
}
