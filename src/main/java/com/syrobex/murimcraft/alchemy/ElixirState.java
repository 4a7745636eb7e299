package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Player-wide pill state: the tick until which qi pills are wasted, the toxicity
 * gauge, the tolerance built up and the number of tempers taken.
 */
public record ElixirState(long saturatedUntil, float toxicity, float tolerance, int tempers) {
    /** Ceiling of the toxicity gauge. */
    public static final float MAX_TOXICITY = 100f;
    /** Base warning threshold of the gauge. */
    public static final float WARNING = 60f;
    /** Danger threshold of the gauge. */
    public static final float DANGER = 90f;
    /**
     * The empty state has no saturation, no toxicity, no tolerance and no tempers.
     */
    public static final ElixirState EMPTY = new ElixirState(0, 0f);
    /** Ceiling of tolerance. */
    public static final float MAX_TOLERANCE = 25f;

    public ElixirState {
        // NaN or infinite toxicity resets to 0 rather than clamping; finite values are held within
        // 0 to MAX_TOXICITY, so every with method and codec load ends up in range.
        toxicity = Float.isFinite(toxicity) ? Math.clamp(toxicity, 0f, MAX_TOXICITY) : 0f;
        // Tolerance is clamped the same way within 0 to MAX_TOLERANCE, which caps warning() at 85.
        tolerance = Float.isFinite(tolerance) ? Math.clamp(tolerance, 0f, MAX_TOLERANCE) : 0f;
        // A negative temper count, e.g. from saved data, reads as 0.
        tempers = Math.max(0, tempers);
    }

    public ElixirState(long saturatedUntil, float toxicity) { this(saturatedUntil, toxicity, 0f, 0); }

    /** The warning threshold, raised by tolerance. */
    public float warning() { return WARNING + tolerance; }

    /**
     * Every field is optional with a zero default, so data saved without tolerance or tempers
     * still loads.
     */
    public static final MapCodec<ElixirState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.optionalFieldOf("saturated_until", 0L).forGetter(ElixirState::saturatedUntil),
            Codec.FLOAT.optionalFieldOf("toxicity", 0f).forGetter(ElixirState::toxicity),
            Codec.FLOAT.optionalFieldOf("tolerance", 0f).forGetter(ElixirState::tolerance),
            Codec.INT.optionalFieldOf("tempers", 0).forGetter(ElixirState::tempers))
            .apply(i, ElixirState::new));

    public static final StreamCodec<ByteBuf, ElixirState> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, ElixirState::saturatedUntil,
            ByteBufCodecs.FLOAT, ElixirState::toxicity,
            ByteBufCodecs.FLOAT, ElixirState::tolerance,
            ByteBufCodecs.VAR_INT, ElixirState::tempers,
            ElixirState::new);

    /** Ticks left until qi pills work again. */
    public long ticksLeft(long now) { return Math.max(0, saturatedUntil - now); }

    public ElixirState withSaturatedUntil(long tick) { return new ElixirState(tick, toxicity, tolerance, tempers); }

    /** Sets the gauge, clamped to the cap. */
    public ElixirState withToxicity(float value) { return new ElixirState(saturatedUntil, value, tolerance, tempers); }

    /** Banks a temper's gain and notches its use. */
    public ElixirState tempered(float points) {
        // Tolerance beyond the cap is dropped by the constructor while tempers still counts up.
        return new ElixirState(saturatedUntil, toxicity, tolerance + points, tempers + 1);
    }
}
