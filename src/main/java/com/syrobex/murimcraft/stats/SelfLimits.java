package com.syrobex.murimcraft.stats;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Self-imposed limits: the player choosing less than the body allows.
 *
 * <p>Absence of a limit is the common case: the default applies. A present value is a cap, in the
 * limit's own unit, and {@link #factor} turns it into a scale between 0 and 1.
 *
 * @see StatSheet#of
 */
public record SelfLimits(Map<Limit, Float> chosen) {

    public static final SelfLimits NONE = new SelfLimits(Map.of());

    /** Tolerance within which a requested value counts as the maximum. */
    public static final float AT_MAX = 0.001F;

    /** "No limit": follow the body's maximum. */
    public static final float FOLLOW_MAX = Float.MAX_VALUE;

    /** Wire sentinel (not stored): a negative request means "follow the body's maximum". */
    public static final float REQUEST_MAX = -1.0F;

    /** Wire sentinel: revert to the default by removing the stored value. */
    public static final float REQUEST_DEFAULT = -2.0F;

    /**
     * Drops null keys and values, NaN, infinity and negatives, so the sentinels can never be
     * stored. FOLLOW_MAX is finite and survives.
     */
    public SelfLimits {
        EnumMap<Limit, Float> m = new EnumMap<>(Limit.class);
        chosen.forEach((k, v) -> {
            if (k != null && v != null && Float.isFinite(v) && v >= 0.0F) m.put(k, v);
        });
        // An empty map is always the shared Map.of(), so equality with NONE holds after any round
        // trip.
        chosen = m.isEmpty() ? Map.of() : Collections.unmodifiableMap(m);
    }

    /**
     * Decoding goes through the constructor, so bad stored values are dropped instead of failing
     * the load.
     */
    public static final MapCodec<SelfLimits> MAP_CODEC = Codec.unboundedMap(Limit.CODEC, Codec.FLOAT)
            .fieldOf("chosen")
            .xmap(SelfLimits::new, SelfLimits::chosen);

    public static final Codec<SelfLimits> CODEC = MAP_CODEC.codec();

    /**
     * An out-of-range ordinal is clamped onto the first or last limit rather than thrown. Values
     * are still filtered by the constructor.
     */
    public static final StreamCodec<ByteBuf, SelfLimits> STREAM_CODEC =
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.idMapper(
                    i -> Limit.values()[Math.clamp(i, 0, Limit.values().length - 1)], Enum::ordinal),
                    ByteBufCodecs.FLOAT).map(SelfLimits::new, s -> new HashMap<>(s.chosen()));

    public boolean isEmpty() {
        return chosen.isEmpty();
    }

    public boolean has(Limit limit) {
        return chosen.containsKey(limit);
    }

    /**
     * The cap for this limit. An unset limit gets {@code max}: "no limit" means the body, not zero.
     */
    public float cap(Limit limit, float max) {
        Float v = chosen.get(limit);
        // Math.min keeps a stored FOLLOW_MAX, or a cap above a now lower body max, from going past
        // the max.
        return v == null ? max : Math.min(max, v);
    }

    /**
     * Scale between 0 and 1. 1 means no restraint (the default, or a non-positive max).
     */
    public float factor(Limit limit, float max) {
        if (!has(limit) || max <= 0) return 1.0F;
        // Example: cap 6 against max 12 gives 0.5.
        return Math.clamp(cap(limit, max) / max, 0.0F, 1.0F);
    }

    /**
     * What the player is actually using for this limit: the chosen cap if any, else the comfort
     * default for comfortable limits and safe fall, else the body's maximum.
     */
    public float effective(Limit limit, StatSheet sheet) {
        float max = sheet.max(limit);
        Float v = chosen.get(limit);
        // The chosen value wins even if it is FOLLOW_MAX; min turns that into the max.
        if (v != null) return Math.min(max, v);
        // Left unlimited, SAFE_FALL tracks the jump height in use. Night vision falls through to 0: default off.
        if (limit == Limit.SAFE_FALL) return sheet.comfort(limit, effective(Limit.JUMP_HEIGHT, sheet));
        // Falls to comfort(limit, 0); jumpInUse is only read for SAFE_FALL.
        return limit.comfortable ? sheet.comfort(limit, 0) : max;
    }

    public record Result(SelfLimits limits, Set<Limit> refused) {

        public boolean ok() {
            return refused.isEmpty();
        }

    }

    /**
     * Apply requested caps against the body. A request above the maximum is refused and the old cap
     * kept, not clamped. NaN, infinity and null values are refused as well. Wire sentinels are handled
     * before validation (see {@link #REQUEST_MAX} and {@link #REQUEST_DEFAULT}).
     */
    public Result apply(Map<Limit, Float> request, StatSheet sheet) {
        EnumMap<Limit, Float> next = new EnumMap<>(Limit.class);
        // Starts from the current caps so limits not named in the request keep their value.
        next.putAll(chosen);
        EnumSet<Limit> refused = EnumSet.noneOf(Limit.class);
        request.forEach((limit, v) -> {
            if (limit == null || v == null
                    || Float.isNaN(v) || Float.isInfinite(v)) {
                // A null key cannot be reported, so it is dropped without a trace.
                if (limit != null) refused.add(limit);
                return;
            }
            float max = sheet.max(limit);
            // For limits whose default is the maximum, "follow the body" is stored as nothing; the
            // others store FOLLOW_MAX so their comfort default no longer applies.
            boolean defaultIsMax = !limit.comfortable && limit != Limit.SAFE_FALL;
            // Threshold under -2 catches REQUEST_DEFAULT despite float error, while REQUEST_MAX
            // (-1) passes through.
            if (v <= -1.999F) {
                next.remove(limit);
                return;
            }
            // Within AT_MAX of the max counts as "at max" and takes the follow-the-body path
            // below.
            if (v >= 0 && Math.abs(v - max) > AT_MAX) {
                if (v > max) {
                    refused.add(limit);
                    return;
                }
                // Raised to the floor, not refused, so a request below the minimum still takes
                // effect.
                next.put(limit, Math.max(sheet.min(limit), v));
                return;
            }
            // Any other negative request, or one at the maximum, means "follow the body".
            if (defaultIsMax) next.remove(limit);
            else next.put(limit, FOLLOW_MAX);
        });
        // Refusals leave the old value in next, so a partly refused request still applies the
        // rest.
        return new Result(new SelfLimits(next), refused);
    }

    /** Every limit at its default. See {@link #REQUEST_DEFAULT}. */
    public static Map<Limit, Float> defaults() {
        EnumMap<Limit, Float> m = new EnumMap<>(Limit.class);
        for (Limit l : Limit.values()) m.put(l, REQUEST_DEFAULT);
        return m;
    }

    /** Every limit at its maximum. See {@link #REQUEST_MAX}. */
    public static Map<Limit, Float> allMax() {
        EnumMap<Limit, Float> m = new EnumMap<>(Limit.class);
        for (Limit l : Limit.values()) m.put(l, REQUEST_MAX);
        return m;
    }
}
