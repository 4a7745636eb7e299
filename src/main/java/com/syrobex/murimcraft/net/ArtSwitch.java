/*
 * Network payload that names one art by identifier; its codec writes just that identifier and
 * reads it back into a new record.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ArtSwitch(Identifier art) implements CustomPacketPayload {
    /**
     * Registered as murimcraft:art_switch, the id both sides must share for the payload to be
     * recognised.
     */
    public static final Type<ArtSwitch> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "art_switch"));

    public static final StreamCodec<ByteBuf, ArtSwitch> STREAM_CODEC =
        StreamCodec.composite(
            Identifier.STREAM_CODEC, ArtSwitch::art,
            ArtSwitch::new);

    @Override
    public Type<ArtSwitch> type() { return TYPE; }
}
