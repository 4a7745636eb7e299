/*
 * Payload telling receivers that an entity, by network id, has started or stopped charging, with a
 * kind number.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChargeCue(int entity, int kind, boolean charging) implements CustomPacketPayload {
    public static final Type<ChargeCue> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "charge_cue"));

    /**
     * Fields go out in declaration order, two VarInts then a one-byte boolean; kind is not
     * range-checked here.
     */
    public static final StreamCodec<ByteBuf, ChargeCue> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ChargeCue::entity,
            ByteBufCodecs.VAR_INT, ChargeCue::kind,
            ByteBufCodecs.BOOL, ChargeCue::charging,
            ChargeCue::new);

    @Override
    public Type<ChargeCue> type() { return TYPE; }
}
