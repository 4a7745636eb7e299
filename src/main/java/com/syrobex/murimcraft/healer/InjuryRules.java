package com.syrobex.murimcraft.healer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;

import net.minecraft.core.RegistryAccess;

/**
 * The internal-injury tuning, one datapack record.
 */
public record InjuryRules(
		/** The power tolerance fraction. */
		float powerTolerance,
		/** Realm steps of tolerance. */
		int realmTolerance,
		/** The minimum power. */
		float minPower,
		/** The reference score for severity. */
		float severityReference,
		/** The minimum severity. */
		float minSeverity,
		/** The full-severity duration, millis. */
		int durationMillis,
		/** Regen/cap/meditation factors at full severity. */
		float qiRegen,
		float qiCap,
		float meditation,
		/** The cough-burst chance. */
		float coughChance,
		/** The heavy cough's qi toll, percent of the pool. */
		float heavyQiPercent,
		/** The heavy cough's damage. */
		float coughDamage) {

	/**
	 * Fallback used when the registry holds no default entry; the duration is two hours.
	 */
	public static final InjuryRules DEFAULT =
			new InjuryRules(0.2F, 1, 1.0F, 12.0F, 0.35F,
					2 * 60 * 60 * 1000, 0.5F, 0.6F, 0.55F,
					0.4F, 8.0F, 2.0F);

	/**
	 * Every field is required; a record missing one fails to load rather than taking the default.
	 */
	public static final Codec<InjuryRules> CODEC = DataCodecs.strict(
			RecordCodecBuilder.mapCodec(i -> i.group(
					Codec.floatRange(0.0F, 1.0F)
							.fieldOf("power_tolerance")
							.forGetter(InjuryRules::powerTolerance),
					Codec.intRange(0, 8)
							.fieldOf("realm_tolerance")
							.forGetter(InjuryRules::realmTolerance),
					Codec.floatRange(0.0F, 10000.0F)
							.fieldOf("min_power")
							.forGetter(InjuryRules::minPower),
					Codec.floatRange(0.001F, 10000.0F)
							.fieldOf("severity_reference")
							.forGetter(InjuryRules::severityReference),
					Codec.floatRange(0.0F, 1.0F)
							.fieldOf("min_severity")
							.forGetter(InjuryRules::minSeverity),
					Codec.intRange(1, Integer.MAX_VALUE)
							.fieldOf("duration_millis")
							.forGetter(InjuryRules::durationMillis),
					Codec.floatRange(0.0F, 1.0F)
							.fieldOf("qi_regen")
							.forGetter(InjuryRules::qiRegen),
					Codec.floatRange(0.0F, 1.0F)
							.fieldOf("qi_cap")
							.forGetter(InjuryRules::qiCap),
					Codec.floatRange(0.0F, 1.0F)
							.fieldOf("meditation")
							.forGetter(InjuryRules::meditation),
					Codec.floatRange(0.0F, 1.0F)
							.fieldOf("cough_chance")
							.forGetter(InjuryRules::coughChance),
					Codec.floatRange(0.0F, 100.0F)
							.fieldOf("heavy_qi_percent")
							.forGetter(InjuryRules::heavyQiPercent),
					Codec.floatRange(0.0F, 40.0F)
							.fieldOf("cough_damage")
							.forGetter(InjuryRules::coughDamage)
			).apply(i, InjuryRules::new)));

	/** The world's rules, or the defaults when none are registered. */
	public static InjuryRules get(RegistryAccess access) {
		// Throws if the registry itself is absent; only a missing entry falls back to DEFAULT.
		InjuryRules rules = access.lookupOrThrow(MurimRegistries.INTERNAL_INJURY)
				.getValue(MurimRegistries.DEFAULT_INJURY);
		return rules == null ? DEFAULT : rules;
	}

	/** Each effect factor fades from full at severity 0 down to its floor at 1. */
	public float regenFactor(float severity) {
		// Example: qiRegen 0.5 at severity 0.5 gives 1 + (0.5 - 1) * 0.5 = 0.75.
		return lerp(1.0F, qiRegen, severity);
	}

	public float capFactor(float severity) {
		return lerp(1.0F, qiCap, severity);
	}

	public float meditationFactor(float severity) {
		return lerp(1.0F, meditation, severity);
	}

	/**
	 * The injury span: half at severity zero, full at one, with the
	 * severity clamped to [0, 1].
	 */
	public long duration(float severity) {
		float span = 0.5F + 0.5F * Math.clamp(severity, 0.0F, 1.0F);
		// Example: 2 h at severity 0 gives 1 h; the float product is truncated toward zero.
		return (long) (durationMillis * span);
	}

	private static float lerp(float mild, float severe, float severity) {
		// Severity outside [0, 1] is clamped, so a factor never goes past its floor or above 1.
		float t = Math.clamp(severity, 0.0F, 1.0F);
		return mild + (severe - mild) * t;
	}
}
