/*
 * Carries a meridian cue between two world points, tagged with an int kind that the HIT and RESIST
 * constants name. The codec writes the kind as a VarInt, then the start point x0, y0, z0 and the
 * end point x1, y1, z1 as doubles.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A meridian cue between two points, of kind {@link #HIT} or {@link #RESIST}.
 */
public record MeridianCue(
        int kind,
        double x0,
        double y0,
        double z0,
        double x1,
        double y1,
        double z1
) implements CustomPacketPayload {

    /**
     * The kind is a plain int rather than an enum, so decoding does not limit it to these two
     * values.
     */
    public static final int HIT = 0;
    public static final int RESIST = 1;

    public static final Type<MeridianCue> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "meridian_cue"));

    /**
     * Six doubles take 48 bytes, plus one byte for a kind of 0 or 1.
     */
    public static final StreamCodec<ByteBuf, MeridianCue> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MeridianCue::kind,
            ByteBufCodecs.DOUBLE, MeridianCue::x0,
            ByteBufCodecs.DOUBLE, MeridianCue::y0,
            ByteBufCodecs.DOUBLE, MeridianCue::z0,
            ByteBufCodecs.DOUBLE, MeridianCue::x1,
            ByteBufCodecs.DOUBLE, MeridianCue::y1,
            ByteBufCodecs.DOUBLE, MeridianCue::z1,
            MeridianCue::new);

    @Override
    public Type<MeridianCue> type() {
        return TYPE;
    }
}
