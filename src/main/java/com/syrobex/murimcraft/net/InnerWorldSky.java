/*
 * Sends an inner world's sky colour as a single packed RGB int under the inner_world_sky payload
 * id.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The sky colour of an inner world, as a packed RGB value.
 */
public record InnerWorldSky(int rgb) implements CustomPacketPayload {

    public static final Type<InnerWorldSky> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "inner_world_sky"));

    /**
     * A fixed-width INT is used rather than a VarInt, so the packed colour always takes exactly
     * four bytes whatever its value.
     */
    public static final StreamCodec<ByteBuf, InnerWorldSky> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.INT, InnerWorldSky::rgb, InnerWorldSky::new);

    @Override
    public Type<InnerWorldSky> type() {
        return TYPE;
    }
}
