package com.syrobex.murimcraft.province;

import io.netty.buffer.ByteBuf;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A click on the province map that asks to be taken there: granted to operators only, who
 * land on the surface of the clicked column in the overworld.
 */
public final class MapTeleport {

    /**
     * Holds only the payload and its handler; it is never instantiated.
     */
    private MapTeleport() {}

    /** The clicked block column. */
    public record Request(int x, int z) implements CustomPacketPayload {
        /**
         * This is the payload's id on the network channel.
         */
        public static final Type<Request> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "province_map_teleport"));
        /**
         * x is written before z. Java evaluates constructor arguments left to right, so decode
         * reads them back in the same order.
         */
        public static final StreamCodec<ByteBuf, Request> STREAM_CODEC = StreamCodec.of((b, r) -> {
            ByteBufCodecs.VAR_INT.encode(b, r.x);
            ByteBufCodecs.VAR_INT.encode(b, r.z);
        }, b -> new Request(ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b)));

        @Override public Type<Request> type() { return TYPE; }
    }

    /** Takes an operator to the surface at {@code (x, z)}; anyone else is told no. */
    public static void handle(ServerPlayer player, int x, int z) {
        // Non-operators are refused before anything loads. The true flag shows the refusal on the
        // action bar.
        if (!player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            player.sendSystemMessage(Component.translatable("murimcraft.province.teleport.denied"), true);
            return;
        }
        // The destination is always the overworld, whatever dimension the player is in.
        ServerLevel level = player.level().getServer().overworld();
        // The column's chunk is loaded so the surface height is real.
        level.getChunk(x >> 4, z >> 4);
        // Leaves are ignored by this heightmap, so under a tree the player lands on the ground
        // below the canopy.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The +0.5 centres the player in the block. An empty relative set makes every coordinate
        // absolute, and the player's facing is kept.
        player.teleportTo(level, x + 0.5, y, z + 0.5, Set.of(), player.getYRot(), player.getXRot(), true);
    }
}
