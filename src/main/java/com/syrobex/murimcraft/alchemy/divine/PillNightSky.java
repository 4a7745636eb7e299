/*
 * Defines the server-to-client payload that carries a pill furnace's night-sky state: its
 * position, a state code, a start time, turns, patterns and a tint. register() declares it on the
 * mod bus as play-to-client under protocol version "1". send() builds the sphere centre from the
 * furnace position and delivers the payload to each player in that level whom Broadcast.seesSphere
 * accepts.
 */
package com.syrobex.murimcraft.alchemy.divine;

import com.syrobex.murimcraft.net.Broadcast;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Server-to-client payload describing a pill furnace's state in the night
 * sky, sent to the players around the furnace.
 */
public record PillNightSky(BlockPos furnace, int state, long since,
                            int turns, int patterns, int tint)
        implements CustomPacketPayload {

    /**
     * Values for the state field; the payload does not check that a received state is one of these
     * four.
     */
    public static final int TURNS = 0;
    public static final int TRIBULATION = 1;
    public static final int BORN = 2;
    public static final int FAILED = 3;

    public static final Type<PillNightSky> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "pill_night_sky"));

    /**
     * Fields go on the wire in this order: varints for the small counts and the time, and a fixed
     * four-byte int for the tint. Client and server must agree on this order.
     */
    public static final StreamCodec<ByteBuf, PillNightSky> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, PillNightSky::furnace,
                    ByteBufCodecs.VAR_INT, PillNightSky::state,
                    ByteBufCodecs.VAR_LONG, PillNightSky::since,
                    ByteBufCodecs.VAR_INT, PillNightSky::turns,
                    ByteBufCodecs.VAR_INT, PillNightSky::patterns,
                    ByteBufCodecs.INT, PillNightSky::tint,
                    PillNightSky::new);

    @Override
    public Type<PillNightSky> type() {
        return TYPE;
    }

    static void register(IEventBus modBus) {
        // The registrar version "1" is the only compatibility tag, so a change to the wire layout
        // has to go with a change to it.
        modBus.addListener(
                (RegisterPayloadHandlersEvent e) -> e.registrar("1")
                        .playToClient(TYPE, STREAM_CODEC));
    }

    /** Sends to every player who sees the sphere around the furnace; returns how many. */
    public static int send(ServerLevel level, PillNightSky sky, double radius) {
        // Uses the centre of the furnace block, so the radius is measured from the block's middle
        // and not from its corner.
        Vec3 c = Vec3.atCenterOf(sky.furnace());
        int n = 0;
        for (ServerPlayer viewer : level.players()) {
            if (!Broadcast
                    .seesSphere(viewer, c, radius)) continue;
            Broadcast.send(viewer, sky);
            n++;
        }
        // The count is only the players who passed the sphere test; zero means nobody was in
        // range.
        return n;
    }
}
