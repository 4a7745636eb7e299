package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The cultivator's heart demon line: a {@code risk} line and a {@code cap} on
 * the {@linkplain HeartDemonState heart demon} meter. Both are kept within
 * 0..{@link HeartDemonState#MAX}, non-finite values fall back to the shipped
 * defaults, and the cap never sits below the risk line.
 *
 * {@code immune} marks a cultivator the heart demon cannot touch.
 */
public record HeartDemonLine(float risk, float cap, boolean immune) {

	/** The shipped defaults. */
	public static final float SHIPPED_RISK = 40.0f;
	public static final float SHIPPED_CAP = 100.0f;
	public static final HeartDemonLine SHIPPED = new HeartDemonLine(SHIPPED_RISK, SHIPPED_CAP, false);

	/**
	 * Two-argument form for callers that never grant immunity; the compact constructor still
	 * clamps both values.
	 */
	public HeartDemonLine(float risk, float cap) {
		this(risk, cap, false);
	}

	public HeartDemonLine {
		risk = finite(risk, SHIPPED_RISK);
		cap = finite(cap, SHIPPED_CAP);
		// Runs after both clamps, so a cap raised to the risk line stays within 0..MAX; e.g. risk
		// 60, cap 30 gives cap 60.
		if (cap < risk)
			cap = risk; // the cap cannot sit below the risk line
	}

	public static final Codec<HeartDemonLine> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.FLOAT.optionalFieldOf("risk", SHIPPED_RISK).forGetter(HeartDemonLine::risk),
			Codec.FLOAT.optionalFieldOf("cap", SHIPPED_CAP).forGetter(HeartDemonLine::cap),
			Codec.BOOL.optionalFieldOf("immune", false).forGetter(HeartDemonLine::immune))
			.apply(i, (risk, cap, immune) -> new HeartDemonLine(risk, cap, immune)));

	/**
	 * Unlike the state's helper, a non-finite value here falls back to its shipped default rather
	 * than to 0.
	 */
	private static float finite(float v, float fallback) {
		return Float.isFinite(v) ? Math.clamp(v, 0.0f, HeartDemonState.MAX) : fallback;
	}
}
