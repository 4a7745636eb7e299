package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * "This blade answers to you." The binding lives on the stack. Pure data — the state machine
 * and its bookkeeping are {@link Binding}'s.
 *
 * {@link #lastHeld} drives rebinds of weapons left unheld; {@link #realm} is the master's realm
 * when last seen holding it. {@link #fallen} marks a blade dropped at its master's death and is
 * cleared when the master holds it again. {@link #soul} marks a soul-bound blade that never
 * changes hands.
 */
public record BoundTo(
        UUID uuid, String name, long since, long lastHeld, int realm, boolean fallen, boolean soul) {
    /**
     * Only uuid is required; a binding with the other fields missing decodes as unnamed, realm 0,
     * held at tick 0, and so is free to anyone at once under the away rule.
     */
    public static final Codec<BoundTo> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("uuid").forGetter(BoundTo::uuid),
            Codec.string(0, 64).optionalFieldOf("name", "").forGetter(BoundTo::name),
            Codec.LONG.optionalFieldOf("since", 0L).forGetter(BoundTo::since),
            Codec.LONG.optionalFieldOf("last_held", 0L).forGetter(BoundTo::lastHeld),
            Codec.intRange(0, 16).optionalFieldOf("realm", 0).forGetter(BoundTo::realm),
            Codec.BOOL.optionalFieldOf("fallen", false).forGetter(BoundTo::fallen),
            Codec.BOOL.optionalFieldOf("soul", false).forGetter(BoundTo::soul)
    ).apply(i, BoundTo::new));

    /**
     * Field order here must match the record's component order for the constructor.
     */
    public static final StreamCodec<ByteBuf, BoundTo> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, BoundTo::uuid, ByteBufCodecs.STRING_UTF8, BoundTo::name,
            ByteBufCodecs.VAR_LONG, BoundTo::since, ByteBufCodecs.VAR_LONG, BoundTo::lastHeld,
            ByteBufCodecs.VAR_INT, BoundTo::realm, ByteBufCodecs.BOOL, BoundTo::fallen,
            ByteBufCodecs.BOOL, BoundTo::soul,
            BoundTo::new);

    /** Fresh binding: held and seen now. */
    public static BoundTo of(UUID uuid, String name, long now, int realm) {
        // since and lastHeld both start at now, so a fresh binding cannot be taken as unheld until
        // the full rebind period passes.
        return new BoundTo(uuid, name, now, now, realm, false, false);
    }

    /** Seen in its master's hand now, at {@code realm}. Clears fallen. */
    public BoundTo seen(long now, int realm) {
        // Keeps since and soul; only the last-held time and realm move, and fallen is cleared.
        return new BoundTo(uuid, name, since, now, realm, false, soul);
    }

    public BoundTo withFallen(boolean fallen) {
        return new BoundTo(uuid, name, since, lastHeld, realm, fallen, soul);
    }

    public BoundTo withSoul(boolean soul) {
        return new BoundTo(uuid, name, since, lastHeld, realm, fallen, soul);
    }
}
