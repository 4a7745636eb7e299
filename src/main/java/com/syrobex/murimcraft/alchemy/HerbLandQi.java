/*
 * Answers the land Qi energy of one element for a block's chunk, reading FengShui at most once per
 * chunk per hour bucket and serving later calls from a per-level cache; reads counts those cache
 * misses, and clear empties the cache for every level.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.world.ChunkQi;
import com.syrobex.murimcraft.world.FengShui;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Chunk land Qi, cached per chunk for one in-game hour. */
public final class HerbLandQi {
    public static final long HOUR_TICKS = 1000L;
    private static final int MAX_CHUNKS = 2048;
    private static final Map<ServerLevel, Long2ObjectOpenHashMap<Entry>> CACHE = new WeakHashMap<>();
    private static long reads;

    private HerbLandQi() {}

    /** Returns the land Qi energy of {@code element} in the chunk around {@code pos}. */
    public static float energy(ServerLevel level, BlockPos pos, ElementTable.Element element) {
        // Hour bucket: at game time 2500 this is 2, so an entry read then stays valid until game
        // time 3000.
        long hour = level.getGameTime() / HOUR_TICKS;
        var chunks = CACHE.computeIfAbsent(level, l -> new Long2ObjectOpenHashMap<>());
        long key = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
        var entry = chunks.get(key);
        if (entry == null || entry.hour != hour) {
            // Instead of evicting single entries, the level's whole table is dropped once it holds
            // 2048 chunks.
            if (chunks.size() >= MAX_CHUNKS) chunks.clear();
            ChunkQi qi = FengShui.read(level, pos);
            float[] values = new float[5];
            // Every element is read at once and stored by ordinal, so later asks for other
            // elements in this chunk hit the cache during the same hour.
            for (var item : ElementTable.Element.values()) values[item.ordinal()] = qi.energy(item);
            entry = new Entry(hour, values);
            chunks.put(key, entry);
            reads++;
        }
        return entry.energy[element.ordinal()];
    }

    public static long reads() {
        return reads;
    }

    public static void clear() {
        CACHE.clear();
    }

    private record Entry(long hour, float[] energy) {}
}
