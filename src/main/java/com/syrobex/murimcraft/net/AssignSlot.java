/*
 * Payload pairing a slot number with an optional technique identifier, encoded as a VarInt slot
 * followed by the optional identifier.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AssignSlot(int slot, Optional<Identifier> technique) implements CustomPacketPayload {
    public static final Type<AssignSlot> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "assign_slot"));

    /**
     * An empty technique goes out as a single absent flag with no identifier. The slot is sent as
     * given, with no range check here, so negative or large values arrive unchanged.
     */
    public static final StreamCodec<ByteBuf, AssignSlot> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AssignSlot::slot,
            ByteBufCodecs.optional(Identifier.STREAM_CODEC), AssignSlot::technique,
            AssignSlot::new);

    @Override
    public Type<AssignSlot> type() { return TYPE; }
}
