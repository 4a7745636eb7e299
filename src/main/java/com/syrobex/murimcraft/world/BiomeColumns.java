/*
 * Memoizes noise-biome lookups by block position, bucketed first by RandomState and then by
 * BiomeSource. The two outer maps hold weak keys, so buckets vanish once those objects are
 * collected. The inner per-source map is concurrent, so lookups and inserts happen outside the
 * lock. Only fetching or creating a bucket is synchronized.
 */
package com.syrobex.murimcraft.world;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * 按坐标点查生物群系的缓存。<b>线程安全</b>。
 * <p>
 * {@link BiomeSource#createUncachedResolver} 每次新建解析器，自身不留缓存，
 * 故在此共享一份，供各线程复用。
 **/
public final class BiomeColumns {
    private BiomeColumns() {
    }

    /**
     * 查询给定方块坐标处的噪声群系，命中缓存则直接返回。
     */
    public static Holder<Biome> get(BiomeSource source, RandomState random, int blockX, int blockY, int blockZ) {
        Map<Long, Holder<Biome>> cache;
        // 三个坐标混合成一个键。
        long key = (long) blockX * -7046029254386353131L ^ (long) blockZ * -4658895280553007687L ^ blockY;
        // WeakHashMap 非线程安全，取桶须同步。
        synchronized (CACHE) {
            cache = CACHE.computeIfAbsent(random, i -> new WeakHashMap<>())
                    .computeIfAbsent(source, i -> new ConcurrentHashMap<>());
        }
        // Two threads can both miss on the same key; each computes the same biome and the later
        // put simply overwrites.
        var c = cache.get(key);
        if (c != null)
            return c;
        // A fresh resolver is created on every miss, which is the cost this cache avoids.
        Holder<Biome> biome = source
                .createUncachedResolver(random)
                .getNoiseBiome(QuartPos.fromBlock(blockX), QuartPos.fromBlock(blockY), QuartPos.fromBlock(blockZ));
        // 超过十万条即整体清空，防止无限增长。
        if (cache.size() > 100000)
            cache.clear();
        cache.put(key, biome);
        return biome;
    }

    /**
     * 按 RandomState、BiomeSource 分桶的坐标 → 群系缓存；外两层为弱键。
     */
    private static final Map<RandomState, Map<BiomeSource, ConcurrentHashMap<Long, Holder<Biome>>>> CACHE = new WeakHashMap<>();
}
