package com.syrobex.murimcraft.healer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The healer's registry-authored rules: per-sect treatment quality
 * and price, and the healer trade's pill catalog. The illness
 * catalog is its own registry ({@link HealerCatalog}).
 */
public record HealerRules(Map<Identifier, Sect> sects) {

	/**
	 * Fields are decoded within the codec ranges below; detox and rebirth default to zero when a
	 * sect leaves them out.
	 */
	public record Sect(float treatment, float price, List<Pill> pills,
			int detox, int rebirth) {

		/**
		 * The fallback for any sect without authored rules, matching every codec default.
		 */
		public static final Sect PLAIN =
				new Sect(1.0F, 1.0F, List.of(), 0, 0);

		/**
		 * Strict: a sect entry that fails its range checks fails the whole rules record.
		 */
		public static final Codec<Sect> CODEC = DataCodecs.strict(
				RecordCodecBuilder.mapCodec(i -> i.group(
						Codec.floatRange(0.1F, 1.0F)
								.optionalFieldOf("treatment", 1.0F)
								.forGetter(Sect::treatment),
						Codec.floatRange(0.1F, 4.0F)
								.optionalFieldOf("price", 1.0F)
								.forGetter(Sect::price),
						Pill.CODEC.listOf()
								.optionalFieldOf("pills", List.of())
								.forGetter(Sect::pills),
						Codec.intRange(0, 100_000)
								.optionalFieldOf("detox", 0)
								.forGetter(Sect::detox),
						Codec.intRange(0, 100_000)
								.optionalFieldOf("rebirth", 0)
								.forGetter(Sect::rebirth)
				).apply(i, Sect::new)));

		/** The shopkeeper's price, scaled — never below one. */
		public int price(int base) {
			// Rounds half up, then floors at one, so a base of 1 at price 0.1 still costs 1 rather
			// than 0.
			return Math.max(1, Math.round(base * price));
		}

		/** Illness damage, softened by treatment, never below one. */
		public int illnessHp(int hp) {
			// Treatment is bounded to [0.1, 1] by the codec, so a healer can at most cut damage to
			// a tenth.
			return HealerRules.illnessHp(hp, treatment);
		}
	}

	/** One heal pill on the healer trade. */
	public record Pill(String item, int price, int uses) {

		/**
		 * Uses default to four when the pill leaves them out; item and price are required.
		 */
		public static final Codec<Pill> CODEC = DataCodecs.strict(
				RecordCodecBuilder.mapCodec(i -> i.group(
						Codec.string(1, 64)
								.fieldOf("item")
								.forGetter(Pill::item),
						Codec.intRange(1, 64)
								.fieldOf("price")
								.forGetter(Pill::price),
						Codec.intRange(1, 64)
								.optionalFieldOf("uses", 4)
								.forGetter(Pill::uses)
				).apply(i, Pill::new)));
	}

	/**
	 * Illness damage as treatment quality softens it — the treatment is
	 * clamped to [0, 1] and the result never drops below one.
	 */
	public static int illnessHp(int hp, float treatment) {
		// Example: hp 10 at treatment 0.25 gives round(2.5) = 3; hp 1 at 0.1 gives 0, lifted to 1.
		return Math.max(1, Math.round(hp * Math.clamp(treatment, 0.0F, 1.0F)));
	}

	public static final Codec<HealerRules> CODEC = DataCodecs.strict(
			RecordCodecBuilder.mapCodec(i -> i.group(
					Codec.unboundedMap(Identifier.CODEC, Sect.CODEC)
							.fieldOf("sects")
							.forGetter(HealerRules::sects)
			).apply(i, HealerRules::new)));

	/**
	 * Every sect is read from this single registry entry.
	 */
	public static final Identifier DEFAULT =
			Identifier.fromNamespaceAndPath("murimcraft", "default");

	/**
	 * One sect's ruleset; an unauthored sect, or no rules data, is a
	 * mundane healer
	 * — full quality, base price, no pills, no late arts.
	 */
	public static Sect of(@Nullable RegistryAccess access, @Nullable Identifier sect) {
		// No registry access or no sect yields the plain healer rather than null.
		if (access == null || sect == null) {
			return Sect.PLAIN;
		}
		// A missing registry or a missing default entry both fall back to PLAIN.
		HealerRules rules = access.lookup(MurimRegistries.HEALER_RULES)
				.map(registry -> registry.getValue(DEFAULT))
				.orElse(null);
		return rules == null ? Sect.PLAIN : rules.sects().getOrDefault(sect, Sect.PLAIN);
	}
}
