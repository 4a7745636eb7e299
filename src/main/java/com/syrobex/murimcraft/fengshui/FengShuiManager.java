/*
 * Keeps per-chunk FengShuiData in step with the world: getOrInit seeds a chunk from its biome on
 * first use and applies decay on each server access, and onBlockChanged swaps block contributions
 * and queues chunks that pass the spillover threshold. A static queue and a set of packed chunk
 * keys, shared by all levels, hold pending spillover. tick drains up to eight entries of its own
 * dimension per call, nudges each target chunk by a share of the source's deviations from 30, can
 * add demonic corruption for imbalance, and queues the eight neighbours at half strength.
 */
package com.syrobex.murimcraft.fengshui;

import com.syrobex.murimcraft.registry.HPAttachments;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class FengShuiManager {

    private static final float SPILLOVER_THRESHOLD = 15.0F;
    /**
     * Halves both the spill amount and the strength passed to neighbours at each hop.
     */
    private static final float SPILLOVER_DECAY = 0.5F;
    /**
     * A spill must exceed this in magnitude before a tenth of it is applied.
     */
    private static final float SPILLOVER_MIN = 5.0F;
    /**
     * Counts only entries of the ticking dimension; entries from other dimensions are set aside
     * without counting.
     */
    private static final int MAX_SPILLOVER_PER_TICK = 8;

    /**
     * Both collections are static and shared by all levels; spilloverQueued holds packed chunk
     * keys so a chunk is never queued twice while it is pending.
     */
    private static final Deque<SpilloverEntry> spilloverQueue = new ArrayDeque<>();
    private static final Set<Long> spilloverQueued = new HashSet<>();

    private FengShuiManager() {}

    public static FengShuiData getOrInit(LevelChunk chunk) {
        FengShuiData data = chunk.getData(HPAttachments.FENG_SHUI_DATA.get());

        if (!data.isInitialized()) {
            initChunk(chunk, data);
        }

        // Apply time-based decay lazily on access (server only)
        if (!chunk.getLevel().isClientSide()) {
            data.applyDecay(chunk.getLevel().getGameTime());
        }

        return data;
    }

    private static void initChunk(LevelChunk chunk, FengShuiData data) {
        Level level = chunk.getLevel();
        ChunkPos chunkPos = chunk.getPos();

        int centerX = chunkPos.getMiddleBlockX();
        int centerZ = chunkPos.getMiddleBlockZ();
        // The biome is sampled once, at the chunk's centre column at sea level, so the whole chunk
        // takes that one biome's base values.
        int centerY = level.getSeaLevel();

        BlockPos blockPos = new BlockPos(centerX, centerY, centerZ);
        Holder<Biome> biomeHolder = level.getBiome(blockPos);

        float[] baseElements = BiomeElementMapping.getBaseElements(biomeHolder, level);
        float baseDemonic = BiomeElementMapping.getBaseDemonic(biomeHolder, level);

        data.initFromBiome(baseElements, baseDemonic);
    }

    public static void onBlockChanged(LevelChunk chunk, BlockState oldState, BlockState newState) {
        FengShuiData data = getOrInit(chunk);

        // Old contributions are subtracted first and new ones added, so a changed block moves the
        // totals by the difference.
        Map<FengShuiElement, Float> oldContrib = BlockElementContribution.getContribution(oldState);
        for (Map.Entry<FengShuiElement, Float> entry : oldContrib.entrySet()) {
            data.applyDelta(entry.getKey(), -entry.getValue());
        }

        Map<FengShuiElement, Float> newContrib = BlockElementContribution.getContribution(newState);
        for (Map.Entry<FengShuiElement, Float> entry : newContrib.entrySet()) {
            data.applyDelta(entry.getKey(), entry.getValue());
        }

        // Checked after both deltas, so the test sees the chunk's final values.
        if (data.shouldSpillover(SPILLOVER_THRESHOLD)) {
            queueSpillover(chunk.getLevel(), chunk.getPos(), data);
        }
    }

    private static void queueSpillover(Level level, ChunkPos pos, FengShuiData sourceData) {
        long key = pos.pack();
        // A chunk already pending is not queued again, and its accumulator is left as it is.
        if (spilloverQueued.contains(key)) return;

        spilloverQueued.add(key);

        // Each delta is that element's deviation from 30: a wood value of 90 gives 60 and one of
        // 10 gives −20.
        float[] deltas = new float[5];
        for (int i = 0; i < FengShuiElement.WU_XING.length; i++) {
            float val = sourceData.get(FengShuiElement.WU_XING[i]);
            deltas[i] = val - 30.0f;
        }

        // The source enters at strength 1, which tick uses only to fan out to its neighbours.
        spilloverQueue.add(new SpilloverEntry(level.dimension(), pos, deltas, 1.0f));
        sourceData.resetSpilloverAccumulator();
    }

    public static void tick(ServerLevel level) {
        int processed = 0;
        // Entries belonging to other dimensions are kept for their own level's tick
        Deque<SpilloverEntry> otherDimensions = new ArrayDeque<>();
        while (!spilloverQueue.isEmpty() && processed < MAX_SPILLOVER_PER_TICK) {
            SpilloverEntry entry = spilloverQueue.poll();
            if (entry == null) break;

            // Entries from other dimensions are appended back after the loop and don't count
            // toward the eight.
            if (level.dimension() != entry.dimension) {
                otherDimensions.add(entry);
                continue;
            }
            // The key is freed before the loaded check, so an entry for an unloaded chunk is
            // dropped and that chunk can be queued again later.
            spilloverQueued.remove(entry.pos.pack());
            if (!level.getChunkSource().hasChunk(entry.pos.x(), entry.pos.z())) continue;

            LevelChunk chunk = level.getChunk(entry.pos.x(), entry.pos.z());
            FengShuiData data = getOrInit(chunk);

            for (int i = 0; i < 5 && entry.strength < 1.0f; i++) {
                if (data.isHolyLand(FengShuiElement.WU_XING[i])) continue;

                // The source chunk (strength 1) does not receive its own deviation. In the first
                // ring, at strength 0.5, the amount is delta × 0.25 and must exceed 5 in
                // magnitude, so only deviations above 20 spread. The applied change is a tenth of
                // that: a delta of 60 adds 1.5.
                float spillAmount = entry.deltas[i] * entry.strength * SPILLOVER_DECAY;
                if (Math.abs(spillAmount) > SPILLOVER_MIN) {
                    data.applyDelta(FengShuiElement.WU_XING[i], spillAmount * 0.1f);
                }
            }

            // Runs for every processed entry, the source included.
            applyWuXingCycles(data);

            // Strength goes 1, 0.5, 0.25, 0.125; an entry at 0.125 would pass on 0.0625, which is
            // not above 0.1, so it queues no neighbours.
            float nextStrength = entry.strength * SPILLOVER_DECAY;
            if (nextStrength > 0.1f) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        ChunkPos neighborPos = new ChunkPos(entry.pos.x() + dx, entry.pos.z() + dz);
                        long nKey = neighborPos.pack();
                        if (!spilloverQueued.contains(nKey)) {
                            spilloverQueued.add(nKey);
                            // Neighbours share the source's deltas array; nothing here writes to
                            // it after it is built.
                            spilloverQueue.add(new SpilloverEntry(entry.dimension, neighborPos,
                                entry.deltas, nextStrength));
                        }
                    }
                }
            }

            processed++;
        }
        spilloverQueue.addAll(otherDimensions);
    }

    private static void applyWuXingCycles(FengShuiData data) {
        // max starts at 0 and min at Float.MAX_VALUE, so the first element sets min; with a
        // highest value of 150 and a lowest of 20 the imbalance is 130, which adds 0.3 demonic.
        float max = 0;
        float min = Float.MAX_VALUE;
        for (FengShuiElement e : FengShuiElement.WU_XING) {
            float v = data.get(e);
            max = Math.max(max, v);
            min = Math.min(min, v);
        }
        float imbalance = max - min;
        if (imbalance > 100.0f) {
            float corruptionGain = (imbalance - 100.0f) * 0.01f;
            data.applyDelta(FengShuiElement.DEMONIC, corruptionGain);
        }
    }

    public static void onDomainBiomeChanged(LevelChunk chunk) {
        // Unlike getOrInit, this reads the attachment directly, so no decay is applied before
        // reinitFromBiome.
        FengShuiData data = chunk.getData(HPAttachments.FENG_SHUI_DATA.get());
        Level level = chunk.getLevel();
        ChunkPos chunkPos = chunk.getPos();

        int centerX = chunkPos.getMiddleBlockX();
        int centerZ = chunkPos.getMiddleBlockZ();
        int centerY = level.getSeaLevel();

        BlockPos blockPos = new BlockPos(centerX, centerY, centerZ);
        Holder<Biome> biomeHolder = level.getBiome(blockPos);
        // Invalidates BiomeElementMapping's cache entry for this biome before the two lookups
        // below.
        BiomeElementMapping.invalidateCache(biomeHolder.value());

        float[] baseElements = BiomeElementMapping.getBaseElements(biomeHolder, level);
        float baseDemonic = BiomeElementMapping.getBaseDemonic(biomeHolder, level);

        data.reinitFromBiome(baseElements, baseDemonic);
    }

    public static void clearSpilloverQueue() {
        // Both are cleared together, so no key stays marked as queued without a matching entry.
        spilloverQueue.clear();
        spilloverQueued.clear();
    }

    public static int getSpilloverQueueSize() {
        // Counts pending entries of every dimension.
        return spilloverQueue.size();
    }

    private record SpilloverEntry(
        ResourceKey<Level> dimension,
        ChunkPos pos,
        float[] deltas,
        float strength
    ) {}
}
