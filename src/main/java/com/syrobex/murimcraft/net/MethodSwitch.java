package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A switch to another Method, with how the switch should {@link #purge() purge}.
 */
public record MethodSwitch(Identifier method, Purge purge) implements CustomPacketPayload {

    /**
     * How fast to purge on switching; {@link #NONE} when nothing is to be purged.
     */
    public enum Purge {
        /**
         * Sent by ordinal; NONE must stay first and reordering changes the meaning of old packets.
         */
        NONE, FAST, SLOW
    }

    /**
     * Convenience form for a switch that purges nothing.
     */
    public MethodSwitch(Identifier method) {
        this(method, Purge.NONE);
    }

    public static final Type<MethodSwitch> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "method_switch"));

    /**
     * An out-of-range purge ordinal is clamped, so 7 decodes as SLOW rather than failing.
     */
    public static final StreamCodec<ByteBuf, MethodSwitch> STREAM_CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC,
                    MethodSwitch::method,
                    ByteBufCodecs.idMapper(
                            (int ordinal) -> Purge.values()[Math.clamp(ordinal, 0, Purge.values().length - 1)],
                            Purge::ordinal),
                    MethodSwitch::purge,
                    MethodSwitch::new);

    @Override
    public Type<MethodSwitch> type() {
        return TYPE;
    }
}
