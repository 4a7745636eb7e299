/*
 * Requests leaving the sect with a payload that has no fields, so there is nothing to encode but
 * its type.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A disciple asking to leave their sect. Carries no data.
 */
public record LeaveSect() implements CustomPacketPayload {

    public static final LeaveSect INSTANCE = new LeaveSect();

    public static final Type<LeaveSect> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "leave_sect"));

    /**
     * The unit codec writes no bytes, and every decode returns the shared INSTANCE rather than a
     * new record.
     */
    public static final StreamCodec<ByteBuf, LeaveSect> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<LeaveSect> type() {
        return TYPE;
    }
}
