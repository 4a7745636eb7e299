package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The player asking the server to cultivate or to draw a killing intent.
 */
public record CultivationInput(Kind kind) implements CustomPacketPayload {

    public enum Kind { CULTIVATE, KILLING_INTENT }

    public static final Type<CultivationInput> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "cultivation_input"));

    // Out-of-range ordinals wrap around rather than failing the decode.
    public static final StreamCodec<ByteBuf, CultivationInput> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(
                    (int ordinal) -> Kind.values()[Math.floorMod(ordinal, Kind.values().length)],
                    Kind::ordinal),
            CultivationInput::kind, CultivationInput::new);

    @Override
    public Type<CultivationInput> type() {
        return TYPE;
    }
}
