package com.syrobex.murimcraft.realm;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Deterministic sect-style naming for holdings.
 *
 * <p>Names are derived from world seed and chunk position, avoiding names already
 * taken. Built-in Cult vocabulary by default.
 */
public final class HoldingNames {

	/** Leaf vocabulary: identity words paired with tier-appropriate suffixes. */
	public record Vocabulary(List<String> words, Function<HoldingTier, List<String>> suffixes, String palace) {}

	/** Highest-tier fixed name. */
	public static final String PALACE = "Divine Mountain Palace";

	static final Vocabulary CULT = new Vocabulary(
			List.of("Blood", "Black Wind", "Crimson Peak", "Iron Bone", "Red Lotus", "Night Crow", "Ashen", "Howling Wolf", "Bone Ridge", "Scarlet Moon", "Ghost Fire", "Jade Fang", "Withered Pine", "Thousand Corpse", "Shadow Vale", "Hellfire", "Raven Cliff", "Cinder", "Grave Mist", "Black Lotus", "Iron Chain", "Red Sand", "Silent Blade", "Burning Cloud", "Serpent Gorge", "Broken Spear", "Weeping Willow", "Cold Moon", "Vulture Rock", "Ember Valley"),
			tier -> switch (tier) {
				case OUTPOST -> List.of("Fort", "Watch", "Post");
				case VILLAGE -> List.of("Village", "Hamlet");
				case TOWN -> List.of("Town");
				case CITY -> List.of("City");
				case PALACE -> List.of("Palace");
			},
			PALACE);

	/** Fixed palace-tier name of the alliance vocabulary. */
	public static final String ALLIANCE_HALL = "Alliance Hall";
	static final Vocabulary ALLIANCE = new Vocabulary(
			List.of("Plum Blossom", "Azure Cloud", "Pine Wind", "Jade Spring", "Clear Stream", "White Crane", "Bright Moon", "Golden Wheat", "Orchid Vale", "Silver Brook", "Spring Rain", "Cedar Ridge", "Peaceful River", "Morning Mist", "Lotus Pond", "Bamboo Grove", "Stone Bridge", "Willow Bend", "Rising Sun", "Quiet Pine", "Green Hill", "Jasmine", "Autumn Leaf", "Dawn Bell", "Righteous Oak", "Harvest Field", "Swallow Gate", "Crane Meadow", "Sunlit Terrace", "Calm Lake"),
			tier -> switch (tier) {
				case OUTPOST -> List.of("Post", "Watch");
				case VILLAGE -> List.of("Village", "Hamlet");
				case TOWN -> List.of("Town");
				case CITY -> List.of("City");
				case PALACE -> List.of("Hall");
			},
			ALLIANCE_HALL);

	private HoldingNames() {}

	/**
	 * The given vocabulary with outposts named as hamlets.
	 */
	public static Vocabulary hamlet(Vocabulary vocabulary) {
		return new Vocabulary(vocabulary.words(), tier -> tier == HoldingTier.OUTPOST ? List.of("Hamlet") : vocabulary.suffixes().apply(tier), vocabulary.palace());
	}

	/** Generate a unique name for a holding (Cult vocabulary). */
	public static String name(long seed, HoldingId id, HoldingTier tier, Set<String> taken) {
		return name(CULT, seed, id, tier, taken);
	}

	/**
	 * Generate a unique sect-style name for a holding.
	 *
	 * <p>Same (seed, id, tier, vocabulary) always yields the same name when no collisions occur.
	 * On a collision, other word and suffix pairings are tried, then a numeral is appended.
	 * The palace tier takes the vocabulary's fixed palace name while it is free.
	 */
	public static String name(Vocabulary vocabulary, long seed, HoldingId id, HoldingTier tier, Set<String> taken) {
		// The fixed palace name is used only once. After it is taken, palaces get generated names
		// like any other tier.
		if (tier == HoldingTier.PALACE && !taken.contains(vocabulary.palace())) {
			return vocabulary.palace();
		}
		List<String> words = vocabulary.words();
		List<String> suffix = vocabulary.suffixes().apply(tier);
		// Chunk x goes in the high 32 bits and z, masked to unsigned, in the low 32 bits, so
		// negative z cannot sign-extend over x. The tier is mixed in so that different tiers in
		// the same chunk get different names.
		long h = mix(seed ^ mix(((long) id.chunkX() << 32) ^ (id.chunkZ() & 0xFFFFFFFFL)) ^ tier.ordinal());
		// floorMod keeps the index non-negative even when the hash is negative.
		int start = Math.floorMod(h, words.size());
		// The suffix uses the upper half of the hash, so it varies separately from the word.
		int pick = Math.floorMod(h >>> 32, suffix.size());
		int combos = words.size() * suffix.size();
		// The loop never ends while every name is taken. Since taken is finite, some round always
		// has a free name.
		for (int round = 1; ; round++) {
			for (int i = 0; i < combos; i++) {
				// The word moves first and the suffix moves once per full pass over the words.
				// Example: with 30 words and 3 suffixes, i = 31 gives word start+1 and suffix
				// pick+1.
				String base = words.get((start + i) % words.size()) + " " + suffix.get((pick + i / words.size()) % suffix.size());
				// The plain name is used only in round one. Later rounds add II, III and so on,
				// because round 1 maps to the empty-free "I" only when round > 1.
				String name = round == 1 ? base : base + " " + roman(round);
				if (!taken.contains(name)) {
					return name;
				}
			}
		}
	}

	static String roman(int n) {
		// Past ten the plain number is used.
		String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
		// Index 0 is the empty string, and round numbers start at 1.
		return n < r.length ? r[n] : Integer.toString(n);
	}

	/** splitmix64 finalizer — a cheap deterministic hash. */
	static long mix(long z) {
		// This is the splitmix64 mixing step. The constants are part of the hash, and changing
		// them renames every holding.
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}
}
