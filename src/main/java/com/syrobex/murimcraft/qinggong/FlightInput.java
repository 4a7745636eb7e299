package com.syrobex.murimcraft.qinggong;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One jump key edge, told to the server. An edge, not a state: a press is something done once.
 */
public record FlightInput(Kind kind) implements CustomPacketPayload {

    public enum Kind {
        /** Jump key pressed. */
        JUMP_DOWN,
        /** Jump key released. */
        JUMP_UP,
        /** Jump key pressed in the air. */
        AIR_JUMP_DOWN
    }

    public static final Type<FlightInput> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "flight_input"));

    // Out-of-range ids wrap around instead of throwing.
    public static final StreamCodec<ByteBuf, FlightInput> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.idMapper(i -> Kind.values()[Math.floorMod(i, Kind.values().length)],
                            Enum::ordinal),
                    FlightInput::kind,
                    FlightInput::new);

    @Override
    public Type<FlightInput> type() {
        return TYPE;
    }
}
