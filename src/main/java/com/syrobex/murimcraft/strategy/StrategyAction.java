package com.syrobex.murimcraft.strategy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A desk instruction from the strategy screen. It names the {@code action}, the {@code employer}
 * faction, the order {@code kind}, the {@code target} faction and an optional {@code site}.
 */
public record StrategyAction(String action, String employer, String kind,
                             String target, String site, int salt) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StrategyAction> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath("murimcraft", "strategy_action"));

    /** Convenience for actions that carry no site; the site is left empty. */
    public StrategyAction(String action, String employer, String kind, String target, int salt) {
        // The empty site keeps the encoded payload free of null strings.
        this(action, employer, kind, target, "", salt);
    }

    /**
     * Each string field is limited to 128 characters when encoded and decoded.
     */
    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(128);

    public static final StreamCodec<ByteBuf, StrategyAction> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                // Fields are written in a fixed order that the decoder below must read in the same
                // order; reordering either side breaks the payload.
                TEXT.encode(buf, v.action);
                TEXT.encode(buf, v.employer);
                TEXT.encode(buf, v.kind);
                TEXT.encode(buf, v.target);
                TEXT.encode(buf, v.site);
                ByteBufCodecs.VAR_INT.encode(buf, v.salt);
            },
            buf -> new StrategyAction(TEXT.decode(buf), TEXT.decode(buf), TEXT.decode(buf),
                    TEXT.decode(buf), TEXT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf)));

    @Override
    public Type<StrategyAction> type() {return TYPE;}
}
