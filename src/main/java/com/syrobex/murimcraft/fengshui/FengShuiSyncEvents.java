/*
 * Sends a player the feng shui readings of the chunk they stand in. The check runs once every 20
 * ticks and sends only when the player has entered a different chunk since the last send. The last
 * chunk key for each player lives in a map that logout and dimension changes clear, so the next
 * check after either one always sends.
 */
package com.syrobex.murimcraft.fengshui;

import com.syrobex.murimcraft.network.FengShuiSyncPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "murimcraft")
public class FengShuiSyncEvents {
    /**
     * Tracks the last chunk synced for each player, keyed by UUID. Entries are removed when the
     * player logs out or changes dimension.
     */
    private static final Map<UUID, Long> lastSyncChunk = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide()) return;
        if (player.tickCount % 20 != 0) return;

        ChunkPos currentChunk = ChunkPos.containing(player.blockPosition());
        long chunkKey = currentChunk.pack();
        // Keys are packed chunk positions with no dimension, which is why a dimension change must
        // clear the entry.
        Long lastChunk = lastSyncChunk.get(player.getUUID());

        if (lastChunk != null && lastChunk == chunkKey) return;
        lastSyncChunk.put(player.getUUID(), chunkKey);

        LevelChunk chunk =
                player.level().getChunkAt(player.blockPosition());
        FengShuiData data =
                FengShuiManager.getOrInit(chunk);

        // The balance is worked out at the player's block position, not read from the chunk data.
        float yinYang = FengShuiCalculator.getYinYangBalance(
                data, player.level(), player.blockPosition());

        // The area classification travels as its ordinal, so the receiving side must list that
        // enum's values in the same order.
        PacketDistributor.sendToPlayer(player,
                new FengShuiSyncPayload(
                        data.getWood(), data.getFire(), data.getEarth(),
                        data.getMetal(), data.getWater(), data.getDemonic(),
                        yinYang, data.getAreaClassification().ordinal(),
                        data.getHolyLandFlags()));
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        lastSyncChunk.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        lastSyncChunk.remove(event.getEntity().getUUID());
    }
}
