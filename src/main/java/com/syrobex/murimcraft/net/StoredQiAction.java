/*
 * Requests focusing or expelling stored qi, as a Kind plus an optional qi type identifier that is
 * either present or empty.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Focus or expel stored qi, optionally of one qi type. The client never names an amount.
 */
public record StoredQiAction(Kind kind, Optional<Identifier> qiType) implements CustomPacketPayload {

    public enum Kind { FOCUS, EXPEL }

    public static final Type<StoredQiAction> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "stored_qi_action"));

    /**
     * The kind ordinal is clamped on decode, so 5 becomes EXPEL and -2 becomes FOCUS. The qi type
     * is written as a presence flag, followed by the identifier only when one is present.
     */
    public static final StreamCodec<ByteBuf, StoredQiAction> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.idMapper(
                            (int ordinal) -> Kind.values()[Math.clamp(ordinal, 0, Kind.values().length - 1)],
                            Kind::ordinal),
                    StoredQiAction::kind,
                    ByteBufCodecs.optional(Identifier.STREAM_CODEC),
                    StoredQiAction::qiType,
                    StoredQiAction::new);

    @Override
    public Type<StoredQiAction> type() {
        return TYPE;
    }
}
