package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The heart demon state: the meter (0..{@link #MAX}) and an optional surge,
 * a window until {@code surgeUntil} carrying a {@code surgeBonus} of 0..2.
 */
public record HeartDemonState(float meter, long surgeUntil, float surgeBonus) {

	public static final float MAX = 100.0f;
	public static final HeartDemonState EMPTY = new HeartDemonState(0.0f, 0L, 0.0f);

	public HeartDemonState {
		// Every constructor and codec path passes through here, so a stored meter of 250 reads
		// back as 100 and NaN as 0.
		meter = Math.clamp(finite(meter), 0.0f, MAX);
		// A negative surge end reads as 0, which with any non-negative game time means no surge.
		surgeUntil = Math.max(0L, surgeUntil);
		surgeBonus = Math.clamp(finite(surgeBonus), 0.0f, 2.0f);
	}

	public static final MapCodec<HeartDemonState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.FLOAT.optionalFieldOf("meter", 0.0f).forGetter(HeartDemonState::meter),
			Codec.LONG.optionalFieldOf("surge_until", 0L).forGetter(HeartDemonState::surgeUntil),
			Codec.FLOAT.optionalFieldOf("surge_bonus", 0.0f).forGetter(HeartDemonState::surgeBonus)
	).apply(i, HeartDemonState::new));

	public static final Codec<HeartDemonState> CODEC = MAP_CODEC.codec();

	public HeartDemonState withMeter(float next) {
		return new HeartDemonState(next, this.surgeUntil, this.surgeBonus);
	}

	public HeartDemonState withSurge(long until, float bonus) {
		return new HeartDemonState(this.meter, until, bonus);
	}

	/**
	 * A surge needs both a positive bonus and a game time still before the end tick; a zero bonus
	 * never surges.
	 */
	public boolean surging(long gameTime) {
		return this.surgeBonus > 0.0f && gameTime < this.surgeUntil;
	}

	/** NaN and infinities read as 0 so they never reach the clamps. */
	private static float finite(float value) {
		return Float.isFinite(value) ? value : 0.0f;
	}
}
