/*
 * Describes one cultivation event for the client to display: a Kind, an entity id, a realm, a tick
 * count, a float value and a seed. Kind.shared() splits the kinds into those meant for every
 * tracking player and those kept private to the cultivator. The codec writes the kind's ordinal
 * first, then the remaining fields in declaration order, and reads them back in the same order.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A moment in cultivation for the client to show.
 *
 * <p>{@link Kind#shared shared} kinds are meant for every tracking player; the rest are private to
 * the cultivator.
 */
public record CultivationMoment(
        Kind kind,
        int entity,
        int realm,
        int ticks,
        float value,
        long seed
) implements CustomPacketPayload {

    /**
     * Each kind travels as its ordinal, so reordering or inserting constants changes which kind a
     * given id decodes to.
     */
    public enum Kind {
        MEDITATE_START,
        MEDITATE_END,
        BREAKTHROUGH_START,
        TRIBULATION_TELEGRAPH,
        TRIBULATION_STRIKE,
        BREAKTHROUGH_SUCCESS,
        BREAKTHROUGH_FAIL,
        /** Private. */
        DEVIATION_DYING,
        RESCUED,
        /** Private. */
        HEARTBEAT,
        /** Private. */
        PRESSURE,
        /** Private. */
        EPIPHANY,
        /** Private. */
        INSIGHT;

        /** Whether tracking players should hear about this. */
        public boolean shared() {
            // Exactly five kinds are private, so a kind added later counts as shared unless it is
            // also excluded here.
            return this != HEARTBEAT && this != PRESSURE && this != DEVIATION_DYING && this != EPIPHANY && this != INSIGHT;
        }
    }

    public static final Type<CultivationMoment> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "cultivation_moment"));

    /**
     * Decoding maps the ordinal through floorMod, so an out-of-range id wraps instead of failing.
     * With 13 kinds, 14 decodes as MEDITATE_END and -1 as INSIGHT.
     */
    public static final StreamCodec<ByteBuf, CultivationMoment> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(
                    (int ordinal) -> Kind.values()[Math.floorMod(ordinal, Kind.values().length)],
                    Kind::ordinal),
            CultivationMoment::kind,
            ByteBufCodecs.VAR_INT,
            CultivationMoment::entity,
            ByteBufCodecs.VAR_INT,
            CultivationMoment::realm,
            ByteBufCodecs.VAR_INT,
            CultivationMoment::ticks,
            ByteBufCodecs.FLOAT,
            CultivationMoment::value,
            ByteBufCodecs.VAR_LONG,
            CultivationMoment::seed,
            CultivationMoment::new);

    @Override
    public Type<CultivationMoment> type() {
        return TYPE;
    }
}
