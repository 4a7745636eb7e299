/*
 * Describes one tribulation for drawing in the sky: the entity id, the tribulation's identifier,
 * its centre point, start tick, strike count, the latest Event and an index. Event.ended() marks
 * the two terminal events. The codec writes these fields in declaration order and reads them back
 * in the same order.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.joml.Vector3fc;

/**
 * A tribulation as seen in the sky: which one, where, when it started, and what just happened.
 */
public record TribulationSky(
        int entity,
        Identifier tribulation,
        Vector3fc centre,
        long start,
        int strikes,
        Event event,
        int index
) implements CustomPacketPayload {

    public enum Event {
        START,
        TELEGRAPH,
        STRIKE,
        SUCCESS,
        FAIL;

        /**
         * True only for SUCCESS and FAIL, while START, TELEGRAPH and STRIKE all report false.
         */
        public boolean ended() {
            return this == SUCCESS || this == FAIL;
        }
    }

    public static final Type<TribulationSky> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "tribulation_sky"));

    /**
     * Event ordinals wrap through floorMod, so with five events 6 decodes as TELEGRAPH and -1 as
     * FAIL. The centre is written as three floats.
     */
    public static final StreamCodec<ByteBuf, TribulationSky> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    TribulationSky::entity,
                    Identifier.STREAM_CODEC,
                    TribulationSky::tribulation,
                    ByteBufCodecs.VECTOR3F,
                    TribulationSky::centre,
                    ByteBufCodecs.VAR_LONG,
                    TribulationSky::start,
                    ByteBufCodecs.VAR_INT,
                    TribulationSky::strikes,
                    ByteBufCodecs.idMapper(
                            (int ordinal) -> Event.values()[Math.floorMod(ordinal, Event.values().length)],
                            Event::ordinal),
                    TribulationSky::event,
                    ByteBufCodecs.VAR_INT,
                    TribulationSky::index,
                    TribulationSky::new);

    @Override
    public Type<TribulationSky> type() {
        return TYPE;
    }
}
