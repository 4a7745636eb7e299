/*
 * Payload carrying three cutscene preference flags, each sent as one boolean byte in the order
 * enabled, share, watch.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CineConsent(boolean enabled, boolean share, boolean watch) implements CustomPacketPayload {
    /**
     * Starting preferences: cutscenes enabled, with share and watch both off.
     */
    public static final CineConsent DEFAULT = new CineConsent(true, false, false);

    public static final Type<CineConsent> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "cine_consent"));

    public static final StreamCodec<ByteBuf, CineConsent> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.BOOL, CineConsent::enabled,
            ByteBufCodecs.BOOL, CineConsent::share,
            ByteBufCodecs.BOOL, CineConsent::watch,
            CineConsent::new);

    @Override
    public Type<CineConsent> type() { return TYPE; }
}
