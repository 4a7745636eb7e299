package com.syrobex.murimcraft.world;

import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Plain reads of the world generator's noise, off any chunk: the router of
 * a seeded state, its final density compiled to a sampler, and one sample
 * of a sampler at a block.
 */
public final class WorldNoise {

    private WorldNoise() {}

    /** The seeded noise router of a state. */
    public static NoiseRouter router(RandomState random) {
        return random.router();
    }

    /** The final density of a state, compiled: positive is solid ground. */
    public static DensitySampler finalDensity(RandomState random) {
        // Compiles afresh on every call, so a loop should fetch this once and reuse it.
        return random.getSampler(router(random).finalDensity());
    }

    /** The preliminary surface level of the settings: the guessed surface height by column. */
    public static DensityFunction surfaceLevel(NoiseGeneratorSettings settings) {
        // Reads the settings' own unseeded router, not the seeded router of a RandomState.
        return settings.noiseRouter().preliminarySurfaceLevel();
    }

    /** The sampler's value at one block, without caches. */
    public static float sample(DensitySampler sampler, int x, int y, int z) {
        // The uncached context needs no chunk, so a read works before any chunk exists.
        return sampler.sampleValue(SamplerContext.EMPTY_UNCACHED, x, y, z);
    }
}
