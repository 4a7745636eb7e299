/*
 * Payload for a body-related action: a kind, an on/off flag, and a slot and string id that only
 * some kinds use.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BodyAction(Kind kind, boolean on, int slot, String id) implements CustomPacketPayload {
    /**
     * Kinds travel as their ordinal, so reordering or inserting constants changes what
     * already-sent numbers decode to.
     */
    public enum Kind { TEMPER_FOCUS, SET_ACTIVE, JOIN_BRANCH, ACCEPT_PHYSIQUE }

    // Shorthand for plain toggles, which carry no slot or id.
    public BodyAction(Kind kind, boolean on) { this(kind, on, 0, ""); }

    public static final Type<BodyAction> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "body_action"));

    /**
     * Decoding clamps the ordinal rather than failing: 7 becomes ACCEPT_PHYSIQUE and -1 becomes
     * TEMPER_FOCUS. The id is capped at 256 characters by the UTF-8 string codec.
     */
    public static final StreamCodec<ByteBuf, BodyAction> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(i -> Kind.values()[Math.clamp(i, 0, Kind.values().length - 1)], Enum::ordinal),
                BodyAction::kind,
            ByteBufCodecs.BOOL, BodyAction::on,
            ByteBufCodecs.VAR_INT, BodyAction::slot,
            ByteBufCodecs.stringUtf8(256), BodyAction::id,
            BodyAction::new);

    @Override
    public Type<BodyAction> type() { return TYPE; }
}
