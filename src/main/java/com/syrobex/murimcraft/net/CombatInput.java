/*
 * Wraps a combat input intent for one slot as a custom payload, keyed by the combat_input id and
 * read and written by a single-field codec.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A combat input intent for the given {@code slot}.
 */
public record CombatInput(int slot) implements CustomPacketPayload {
    public static final Type<CombatInput> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "combat_input"));

    /**
     * The slot travels as a VarInt, so small slot numbers take one byte, and any int decodes
     * unchanged.
     */
    public static final StreamCodec<ByteBuf, CombatInput> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, CombatInput::slot, CombatInput::new);

    @Override
    public Type<CombatInput> type() {
        return TYPE;
    }
}
