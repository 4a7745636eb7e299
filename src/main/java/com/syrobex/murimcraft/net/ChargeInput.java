/*
 * Payload reporting a charge input: its kind, its phase, and a tick count measured on the client.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChargeInput(int kind, int phase, int clientTicks) implements CustomPacketPayload {
    /**
     * Phase values for the phase field. The codec sends phase as a plain VarInt, so numbers other
     * than these three still decode without error.
     */
    public static final int START = 0;
    public static final int RELEASE = 1;
    public static final int CANCEL = 2;

    public static final Type<ChargeInput> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "charge_input"));

    public static final StreamCodec<ByteBuf, ChargeInput> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ChargeInput::kind,
            ByteBufCodecs.VAR_INT, ChargeInput::phase,
            ByteBufCodecs.VAR_INT, ChargeInput::clientTicks,
            ChargeInput::new);

    @Override
    public Type<ChargeInput> type() { return TYPE; }
}
