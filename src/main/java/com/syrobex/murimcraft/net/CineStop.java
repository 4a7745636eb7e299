/*
 * Payload ending a cutscene for a caster's network id, with a flag saying whether the stop was an
 * interruption.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CineStop(int caster, boolean interrupted) implements CustomPacketPayload {
    public static final Type<CineStop> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "cine_stop"));

    /**
     * Encoded as a VarInt caster id followed by one boolean byte.
     */
    public static final StreamCodec<ByteBuf, CineStop> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CineStop::caster,
            ByteBufCodecs.BOOL, CineStop::interrupted,
            CineStop::new);

    @Override
    public Type<CineStop> type() { return TYPE; }
}
