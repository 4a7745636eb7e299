/*
 * Defines an empty network payload that signals the player closed the battle table. It has no
 * fields, so one shared instance stands for every message of this kind.
 */
package com.syrobex.murimcraft.war;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Payload: the player closed the battle table. */
public record WarTableClose() implements CustomPacketPayload {
    public static final WarTableClose INSTANCE = new WarTableClose();
    public static final Type<WarTableClose> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "war_table_close"));
    /**
     * A unit codec writes no bytes, and decoding always yields INSTANCE.
     */
    public static final StreamCodec<ByteBuf, WarTableClose> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<WarTableClose> type() {
        return TYPE;
    }
}
