/*
 * Steps the mechanism selection once, moving forward when back is false and backward when it is
 * true.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One step through the mechanism selection, forward or {@link #back back}.
 */
public record MechanismCycle(boolean back) implements CustomPacketPayload {

    public static final Type<MechanismCycle> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "mechanism_cycle"));

    /**
     * The direction travels as one BOOL byte and the payload has no step count, so moving several
     * places takes several messages.
     */
    public static final StreamCodec<ByteBuf, MechanismCycle> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, MechanismCycle::back, MechanismCycle::new);

    @Override
    public Type<MechanismCycle> type() {
        return TYPE;
    }
}
