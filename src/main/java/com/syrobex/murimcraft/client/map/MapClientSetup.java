/*
 * Connects the client-side map to game events. Each network payload (survey sync, places, terrain
 * base info, tiles and roads) is re-posted through Minecraft.execute before it reaches
 * SurveyClient or BaseClient. Client chunk loads feed ExploredMap. Each client post-tick advances
 * ExploredMap and then BaseClient. Logging out clears the survey, leaves the base data and closes
 * the explored map, in that order.
 */
package com.syrobex.murimcraft.client.map;

import com.syrobex.murimcraft.map.MapSurveyNet;
import com.syrobex.murimcraft.map.TerrainBaseNet;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class MapClientSetup {
    private MapClientSetup() {
    }

    @SubscribeEvent
    static void payloads(RegisterClientPayloadHandlersEvent event) {
        // Every handler defers its work with execute, so SurveyClient and BaseClient receive
        // payloads on the client thread rather than on whichever thread delivered the packet.
        event.register(MapSurveyNet.Sync.TYPE,
                (payload, ctx) -> Minecraft.getInstance().execute(() -> SurveyClient.apply(payload)));
        event.register(MapSurveyNet.Places.TYPE,
                (payload, ctx) -> Minecraft.getInstance().execute(() -> SurveyClient.apply(payload)));
        event.register(TerrainBaseNet.Info.TYPE,
                (payload, ctx) -> Minecraft.getInstance().execute(() -> BaseClient.info(payload)));
        event.register(TerrainBaseNet.Tiles.TYPE,
                (payload, ctx) -> Minecraft.getInstance().execute(() -> BaseClient.tiles(payload)));
        event.register(TerrainBaseNet.Roads.TYPE,
                (payload, ctx) -> Minecraft.getInstance().execute(() -> BaseClient.roads(payload)));
    }

    // ── the explored map ──

    @SubscribeEvent
    static void chunkLoaded(ChunkEvent.Load event) {
        // Only client-side levels count, and only chunks that are LevelChunk instances; any other
        // chunk kind is skipped.
        if (event.getLevel().isClientSide() && event.getChunk() instanceof LevelChunk chunk)
            ExploredMap.loaded(chunk);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ExploredMap.tick(mc);
        BaseClient.tick();
    }

    @SubscribeEvent
    static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Survey and base data are dropped when the connection ends, so nothing from this session
        // remains in them for the next.
        SurveyClient.clear();
        BaseClient.leave();
        ExploredMap.close();
    }

}
