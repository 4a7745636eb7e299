/*
 * Describes one illness and the codecs that read it from data, with range checks and defaults.
 * INTENT_CODEC decodes each intent and then runs a check that returns an error message, or null to
 * accept. CODEC reuses it for the intents list and rejects an illness whose list is empty.
 */
package com.syrobex.murimcraft.healer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;

/**
 * One illness: its severity, health, vitality and the intents it acts with.
 *
 * <p>{@code weight} weights a spawned roll.
 */
public record Illness(
		int severity,
		int hp,
		int vitality,
		int mastery,
		int weight,
		float pageChance,
		List<TreatmentMath.Intent> intents) {

	/**
	 * Damage and shield both default to 0, so an entry such as {"id":"cough"} decodes but then
	 * fails the check below.
	 */
	public static final Codec<TreatmentMath.Intent> INTENT_CODEC = DataCodecs.strict(
			RecordCodecBuilder.mapCodec(i -> i.group(
					Codec.STRING.fieldOf("id").forGetter(TreatmentMath.Intent::id),
					Codec.intRange(0, 1000)
							.optionalFieldOf("damage", 0)
							.forGetter(TreatmentMath.Intent::damage),
					Codec.intRange(0, 1000)
							.optionalFieldOf("shield", 0)
							.forGetter(TreatmentMath.Intent::shield)
			).apply(i, TreatmentMath.Intent::new)),
			intent -> {
				// matches tests the whole id, so "Cough", "cough-2" and "" are all rejected.
				if (!intent.id().matches("[a-z0-9_]+")) {
					return "intent id must match [a-z0-9_]+";
				}
				if (intent.damage() <= 0 && intent.shield() <= 0) {
					return "an intent needs damage or shield";
				}
				return null;
			});

	/**
	 * Omitted fields take defaults: mastery 0, weight 1 and page_chance 0.15; a weight of 0 is
	 * accepted.
	 */
	public static final Codec<Illness> CODEC = DataCodecs.strict(
			RecordCodecBuilder.mapCodec(i -> i.group(
					Codec.intRange(1, 5)
							.fieldOf("severity")
							.forGetter(Illness::severity),
					Codec.intRange(1, 1000)
							.fieldOf("hp")
							.forGetter(Illness::hp),
					Codec.intRange(1, 1000)
							.fieldOf("vitality")
							.forGetter(Illness::vitality),
					Codec.intRange(0, 1000)
							.optionalFieldOf("mastery", 0)
							.forGetter(Illness::mastery),
					Codec.intRange(0, 1000)
							.optionalFieldOf("weight", 1)
							.forGetter(Illness::weight),
					Codec.floatRange(0.0F, 1.0F)
							.optionalFieldOf("page_chance", 0.15F)
							.forGetter(Illness::pageChance),
					INTENT_CODEC.listOf()
							.fieldOf("intents")
							.forGetter(Illness::intents)
			).apply(i, Illness::new)),
			illness -> illness.intents().isEmpty()
					? "an illness needs an intent"
					: null);
}
