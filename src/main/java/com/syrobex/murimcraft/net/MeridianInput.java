/*
 * Reports the meridian point the player selected, identified by an int, under the meridian_input
 * payload id.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The player selecting a meridian {@link #point point}.
 */
public record MeridianInput(int point) implements CustomPacketPayload {

    public static final Type<MeridianInput> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "meridian_input"));

    /**
     * The point is a VarInt passed through unchanged, so any value arrives exactly as sent, and a
     * negative value takes five bytes.
     */
    public static final StreamCodec<ByteBuf, MeridianInput> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, MeridianInput::point, MeridianInput::new);

    @Override
    public Type<MeridianInput> type() {
        return TYPE;
    }
}
