package com.syrobex.murimcraft.hierarchy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client to server: asks to buy the manual named in a {@link MeritShopView}. The price is looked
 * up on the server.
 *
 * @param item the manual on offer
 */
public record MeritShopBuy(Identifier item) implements CustomPacketPayload {
    /** Channel type; must be registered. */
    public static final Type<MeritShopBuy> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "merit_shop_buy"));

    /** Codec for this packet. */
    public static final StreamCodec<ByteBuf, MeritShopBuy> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, MeritShopBuy::item,
            MeritShopBuy::new);

    /**
     * Ties this payload to the type registered for client-to-server traffic.
     */
    @Override
    public Type<MeritShopBuy> type() {
        return TYPE;
    }
}
