package com.syrobex.murimcraft.encounter;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/**
 * Encounter blueprint. {@code regions}, tiers, distance, {@code time} and realm range
 * say where and when it may fire; a {@code weight} sets how often, a {@code cooldown}
 * (in ticks, 20 = 1s) how soon the same one repeats. A {@code rival} encounter needs
 * the player's sect among the first actor's sects; {@code vendetta} names a grudge the
 * player must be on.
 *
 * <p>{@code merit} is what the encounter is worth; it defaults to zero.
 */
public record Encounter(Kind kind, int weight, List<String> regions, int minTier, int maxTier,
												double minDistance, double maxDistance, String time,
												int minRealm, int maxRealm, int cooldown,
												List<Actor> actors, String message, boolean aggressive,
												boolean rival, Optional<Identifier> vendetta,
												int merit) {
	public enum Kind { AMBUSH, DUEL, PATROL, WOUNDED, MERCHANT, HERMIT, BATTLE, OLD_MAN }

	/**
	 * The record has seventeen components, but RecordCodecBuilder groups at most sixteen fields,
	 * so merit is read by its own codec and this one always builds with merit 0. Ranges are
	 * checked per field only; nothing requires min_tier <= max_tier, and an encounter whose min
	 * exceeds its max simply never passes eligible.
	 */
	private static final MapCodec<Encounter> FIELDS = RecordCodecBuilder.mapCodec(i -> i.group(
			DataCodecs.enumCodec(Kind.class).fieldOf("kind").forGetter(Encounter::kind),
			Codec.intRange(1, 1000).optionalFieldOf("weight", 10).forGetter(Encounter::weight),
			Codec.STRING.listOf().optionalFieldOf("regions", List.of()).forGetter(Encounter::regions),
			Codec.intRange(0, 3).optionalFieldOf("min_tier", 0).forGetter(Encounter::minTier),
			Codec.intRange(0, 3).optionalFieldOf("max_tier", 3).forGetter(Encounter::maxTier),
			Codec.DOUBLE.optionalFieldOf("min_distance", 0.0).forGetter(Encounter::minDistance),
			Codec.DOUBLE.optionalFieldOf("max_distance", 1e9).forGetter(Encounter::maxDistance),
			Codec.STRING.optionalFieldOf("time", "any").forGetter(Encounter::time),
			Codec.intRange(0, 9).optionalFieldOf("min_realm", 0).forGetter(Encounter::minRealm),
			Codec.intRange(0, 9).optionalFieldOf("max_realm", 9).forGetter(Encounter::maxRealm),
			Codec.intRange(0, 1_000_000).optionalFieldOf("cooldown", 24_000).forGetter(Encounter::cooldown),
			Actor.CODEC.listOf().fieldOf("actors").forGetter(Encounter::actors),
			Codec.STRING.fieldOf("message").forGetter(Encounter::message),
			Codec.BOOL.optionalFieldOf("aggressive", false).forGetter(Encounter::aggressive),
			Codec.BOOL.optionalFieldOf("rival", false).forGetter(Encounter::rival),
			Identifier.CODEC.optionalFieldOf("vendetta").forGetter(Encounter::vendetta))
			.apply(i, (k, w, r, lo, hi, dlo, dhi, t, rlo, rhi, cd, a, m, ag, rv, v) ->
					new Encounter(k, w, r, lo, hi, dlo, dhi, t, rlo, rhi, cd, a, m, ag, rv, v, 0)));

	// Optional, so an encounter without a merit field still loads with zero.
	private static final MapCodec<Integer> MERIT = Codec.intRange(0, 100_000).optionalFieldOf("merit", 0);

	/**
	 * Joins FIELDS and MERIT into one map codec so a single JSON object carries all seventeen
	 * keys.
	 */
	public static final Codec<Encounter> CODEC = new MapCodec<Encounter>() {
		@Override
		public <T> Stream<T> keys(DynamicOps<T> ops) {
			// Both key sets are reported so compressed and key-listing formats see "merit" too.
			return Stream.concat(FIELDS.keys(ops), MERIT.keys(ops));
		}

		@Override
		public <T> DataResult<Encounter> decode(DynamicOps<T> ops, MapLike<T> in) {
			// Merit is read only if the sixteen base fields decode; a base error is returned as is
			// and merit is never looked at.
			return FIELDS.decode(ops, in).flatMap(base ->
					MERIT.decode(ops, in).map(merit -> withMerit(base, merit)));
		}

		@Override
		public <T> RecordBuilder<T> encode(Encounter v, DynamicOps<T> ops, RecordBuilder<T> prefix) {
			// Base fields go into the builder first, then merit is appended to that same builder,
			// giving one flat object.
			return MERIT.encode(v.merit(), ops, FIELDS.encode(v, ops, prefix));
		}
	}.codec();

	/**
	 * Rebuilds the record with the decoded merit; when merit equals the base value (0), the base
	 * record is returned unchanged instead of copying sixteen fields.
	 */
	private static Encounter withMerit(Encounter base, int merit) {
		return merit == base.merit() ? base : new Encounter(base.kind(), base.weight(), base.regions(),
				base.minTier(), base.maxTier(), base.minDistance(), base.maxDistance(), base.time(),
				base.minRealm(), base.maxRealm(), base.cooldown(), base.actors(), base.message(),
				base.aggressive(), base.rival(), base.vendetta(), merit);
	}

	/**
	 * One kind of actor in an encounter: its entity, its sects, a count range
	 * [minCount, maxCount], a realm offset range, and optionally a named
	 * {@code profession}.
	 */
	public record Actor(Identifier entity, List<Identifier> sects, int minCount, int maxCount,
											int minRealmOffset, int maxRealmOffset, Optional<String> profession) {
		/**
		 * min_count and max_count are each limited to 1..8, but their order is not checked here.
		 */
		public static final Codec<Actor> CODEC = RecordCodecBuilder.create(i -> i.group(
				Identifier.CODEC.fieldOf("entity").forGetter(Actor::entity),
				Identifier.CODEC.listOf().optionalFieldOf("sects", List.of()).forGetter(Actor::sects),
				Codec.intRange(1, 8).optionalFieldOf("min_count", 1).forGetter(Actor::minCount),
				Codec.intRange(1, 8).optionalFieldOf("max_count", 1).forGetter(Actor::maxCount),
				Codec.intRange(-9, 9).optionalFieldOf("min_realm_offset", 0).forGetter(Actor::minRealmOffset),
				Codec.intRange(-9, 9).optionalFieldOf("max_realm_offset", 0).forGetter(Actor::maxRealmOffset),
				Codec.STRING.optionalFieldOf("profession").forGetter(Actor::profession))
				.apply(i, Actor::new));
	}
}
