/*
 * Per-thread density samplers for single-column queries, keyed weakly by RandomState. Each state
 * maps to a two-slot array. Slot 0 holds the final-density sampler bound to a context with caches
 * enabled. Slot 1 holds the surface-level sampler, bound lazily to that same context. Each thread
 * gets its own map and context, so none of it needs locking.
 */
package com.syrobex.murimcraft.world;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * 按线程缓存的单柱密度采样器。<b>线程局部</b>。
 */
public final class ColumnRouter {
    private ColumnRouter() {
    }

    /**
     * WeakHashMap is not thread-safe; the ThreadLocal keeps each map to a single thread.
     */
    private static final ThreadLocal<Map<RandomState, DensitySampler.Bound[]>> ROUTERS = ThreadLocal
            .withInitial(WeakHashMap::new);

    /** 最终密度采样器。 */
    public static DensitySampler.Bound finalDensity(RandomState state) {
        return routers(state)[0];
    }

    /**
     * 地表高度采样器，首次使用时惰性绑定到与 {@link #finalDensity} 相同的上下文。
     */
    public static DensitySampler.Bound preliminarySurfaceLevel(RandomState state, NoiseGeneratorSettings settings) {
        DensitySampler.Bound[] r = routers(state);
        // settings are read only on the first call for a state on this thread; later calls return
        // the sampler already bound, whatever settings they pass.
        if (r[1] == null)
            r[1] = state.getSampler(WorldNoise.surfaceLevel(settings)).bind(r[0].context());
        return r[1];
    }

    private static DensitySampler.Bound[] routers(RandomState state) {
        // The caching context is created once per state per thread and shared by both slots.
        return ROUTERS.get().computeIfAbsent(state, s -> {
            SamplerContext context = SamplerContext.builder().enableCaches().build();
            return new DensitySampler.Bound[] {
                    WorldNoise.finalDensity(s).bind(context),
                    null };
        });
    }

    /**
     * 预热当前线程的采样器。
     */
    public static void warm(RandomState state) {
        // Creates the slot-0 sampler ahead of time so the first real query does not pay for it.
        routers(state);
    }
}
