package com.syrobex.murimcraft.forge.divine;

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
 * One forging night, for the sky: a beam over the forging block, pushed only to the
 * clients who can see it. {@code since} is the server's game tick at which the state began.
 */
public record NightSky(BlockPos anvil, int state, long since, int folds, int tint)
        implements CustomPacketPayload {

    /**
     * State codes travel as var-ints; clients read the same numbers, so existing values must not
     * be renumbered.
     */
    public static final int RISING = 0;
    public static final int JEALOUSY = 1;
    public static final int WAITING = 2;
    public static final int BORN = 3;
    public static final int FAILED = 4;

    public static final CustomPacketPayload.Type<NightSky> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "forge_night_sky"));

    /**
     * Field order here is the wire order and must match the record's constructor. The tint uses a
     * fixed-width INT because colour values with the high bit set would be long as var-ints.
     */
    public static final StreamCodec<ByteBuf, NightSky> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, NightSky::anvil, ByteBufCodecs.VAR_INT, NightSky::state,
            ByteBufCodecs.VAR_LONG, NightSky::since, ByteBufCodecs.VAR_INT, NightSky::folds,
            ByteBufCodecs.INT, NightSky::tint, NightSky::new);

    @Override
    public CustomPacketPayload.Type<NightSky> type() {
        return TYPE;
    }

    static void register(IEventBus modBus) {
        // Protocol version "1": raise it whenever the codec changes, so mismatched clients are
        // turned away.
        modBus.addListener((RegisterPayloadHandlersEvent e) ->
                e.registrar("1").playToClient(TYPE, STREAM_CODEC));
    }

    /** Sends to every player in the level who sees the anvil within the radius; returns how many. */
    public static int send(ServerLevel level, NightSky sky, double radius) {
        Vec3 c = Vec3.atCenterOf(sky.anvil());
        int n = 0;
        for (ServerPlayer viewer : level.players()) {
            if (!Broadcast.seesSphere(viewer, c, radius)) continue;
            Broadcast.send(viewer, sky);
            n++;
        }
        return n;
    }
}
