package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The poison gauge an entity carries: {@link #effect} names the poison being built up ("" when
 * none), {@link #points} is the buildup so far, {@link #poisoner} the UUID of who applied it, and
 * {@link #formlessArmed} whether the qi-less veil is armed for the entity's next buildup.
 */
public record PoisonMark(String effect, int points, String poisoner, boolean formlessArmed) {

    public static final PoisonMark EMPTY = new PoisonMark("", 0, "", false);

    /**
     * Nulls become "" and negative points 0; any mark with zero points forgets its effect, so the
     * gauge never names a poison it does not hold.
     */
    public PoisonMark {
        effect = effect == null ? "" : effect;
        poisoner = poisoner == null ? "" : poisoner;
        points = Math.max(0, points);
        if (points == 0) {
            effect = "";
        }
    }

    /**
     * Every field is optional, so an empty stored map decodes to the same value as EMPTY.
     */
    public static final Codec<PoisonMark> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("effect", "").forGetter(PoisonMark::effect),
            Codec.INT.optionalFieldOf("points", 0).forGetter(PoisonMark::points),
            Codec.STRING.optionalFieldOf("poisoner", "").forGetter(PoisonMark::poisoner),
            Codec.BOOL.optionalFieldOf("formless", false).forGetter(PoisonMark::formlessArmed)
    ).apply(i, PoisonMark::new));

    /** Nothing to carry: no loaded poison and no armed veil. */
    public boolean empty() {
        return points <= 0 && !formlessArmed;
    }

    public PoisonMark armFormless() {
        return new PoisonMark(effect, points, poisoner, true);
    }

    public PoisonMark disarmFormless() {
        return new PoisonMark(effect, points, poisoner, false);
    }

    /** Add buildup: the same effect tops up, a different one replaces it. */
    public PoisonMark add(String effectId, int add, String poisonerId) {
        // Zero or negative buildup leaves the mark, including its poisoner, unchanged.
        if (add <= 0) return this;
        // A different effect discards earlier points: 60 venom then 30 numbness leaves 30
        // numbness, and the poisoner becomes the latest one.
        int next = effectId.equals(effect) ? points + add : add;
        return new PoisonMark(effectId, next, poisonerId, formlessArmed);
    }

    /** Spend 100 points; whatever remains carries forward. */
    public PoisonMark spent() {
        // 130 points spend down to 30 of the same effect; 100 or less clears effect and poisoner
        // but keeps the veil.
        int left = points - 100;
        return left <= 0 ? new PoisonMark("", 0, "", formlessArmed)
                : new PoisonMark(effect, left, poisoner, formlessArmed);
    }

    public static final StreamCodec<ByteBuf, PoisonMark> STREAM = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PoisonMark::effect,
            ByteBufCodecs.VAR_INT, PoisonMark::points,
            ByteBufCodecs.STRING_UTF8, PoisonMark::poisoner,
            ByteBufCodecs.BOOL, PoisonMark::formlessArmed,
            PoisonMark::new);
}
