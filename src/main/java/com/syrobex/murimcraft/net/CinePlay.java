/*
 * Payload asking receivers to play a cutscene by identifier, tied to a caster's network id and
 * placed at an anchor point with a yaw, starting at a given tick, plus a viewer flag.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record CinePlay(Identifier cutscene, int caster, Vec3 anchor, float yaw, long startTick, boolean viewer)
        implements CustomPacketPayload {
    public static final Type<CinePlay> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "cine_play"));

    /**
     * Fields are encoded in declaration order: the anchor uses Vec3's own codec, yaw a four-byte
     * float and startTick a VarLong, so both sides must keep the same order.
     */
    public static final StreamCodec<ByteBuf, CinePlay> STREAM_CODEC =
        StreamCodec.composite(
            Identifier.STREAM_CODEC, CinePlay::cutscene,
            ByteBufCodecs.VAR_INT, CinePlay::caster,
            Vec3.STREAM_CODEC, CinePlay::anchor,
            ByteBufCodecs.FLOAT, CinePlay::yaw,
            ByteBufCodecs.VAR_LONG, CinePlay::startTick,
            ByteBufCodecs.BOOL, CinePlay::viewer,
            CinePlay::new);

    @Override
    public Type<CinePlay> type() { return TYPE; }
}
