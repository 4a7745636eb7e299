package com.syrobex.murimcraft.hierarchy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server to client: how a {@link MeritShopBuy} went, and a fresh {@link MeritShopView} behind it.
 *
 * @param code the {@link MeritShop#purchase} outcome, as its ordinal
 * @param item what was bought, or what was refused
 * @param price its listed price, or 0 when not listed
 * @param view the catalog afterwards
 */
public record MeritShopResult(
        int code, Identifier item, int price, MeritShopView view) implements CustomPacketPayload {
    /** Channel type; must be registered. */
    public static final Type<MeritShopResult> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "merit_shop_result"));

    /** Codec for this packet. */
    public static final StreamCodec<ByteBuf, MeritShopResult> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MeritShopResult::code,
            Identifier.STREAM_CODEC, MeritShopResult::item,
            ByteBufCodecs.VAR_INT, MeritShopResult::price,
            MeritShopView.STREAM_CODEC, MeritShopResult::view,
            MeritShopResult::new);

    /**
     * Ties this payload to the type registered for server-to-client traffic.
     */
    @Override
    public Type<MeritShopResult> type() {
        return TYPE;
    }
}
