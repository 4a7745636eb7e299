package com.syrobex.murimcraft.healer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client to server action for the medical table: the action kind and the card ids played. The
 *  codec bounds the card count and id length. */
public record HealerAction(Kind kind, List<String> cards) implements CustomPacketPayload {
    public enum Kind { TREAT, PLAY, CLOSE }

    /** At most this many cards per action; longer lists fail to decode. */
    public static final int MAX_CARDS = 8;
    public static final int MAX_ID_LENGTH = 128;

    public static final Type<HealerAction> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "healer_action"));

    /**
     * The bounds are enforced on decode, so a client packet with more than 8 cards or an id longer
     * than 128 characters is rejected before any handler sees it. An empty list is allowed.
     */
    public static final Codec<HealerAction> CODEC = RecordCodecBuilder.create(i -> i.group(
            DataCodecs.enumCodec(Kind.class).fieldOf("kind").forGetter(HealerAction::kind),
            Codec.string(0, MAX_ID_LENGTH).listOf(0, MAX_CARDS).fieldOf("cards").forGetter(HealerAction::cards)
    ).apply(i, HealerAction::new));
    public static final StreamCodec<ByteBuf, HealerAction> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);

    /**
     * Used for TREAT and CLOSE, which carry no cards.
     */
    public HealerAction(Kind kind) {
        this(kind, List.of());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
