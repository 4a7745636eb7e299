// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** The seeded noise of a level, made from its generator settings and seed. */
public final class RandomState {
    private final NoiseGeneratorSettings settings;
    private final long seed;
    private final Climate.Sampler sampler = new Climate.Sampler();

    private RandomState(NoiseGeneratorSettings settings, long seed) {
        this.settings = settings;
        this.seed = seed;
    }

    /**
     * The noise lookup is ignored, unlike Minecraft, which builds the level's seeded noises from
     * it.
     */
    public static RandomState create(NoiseGeneratorSettings settings, HolderLookup<NormalNoise.NoiseParameters> noises, long seed) {
        return new RandomState(settings, seed);
    }

    public static RandomState create(HolderLookup<NormalNoise.NoiseParameters> noises, long seed, NoiseGeneratorSettings settings) {
        return new RandomState(settings, seed);
    }

    public NoiseRouter router() {
        return settings.noiseRouter();
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    public Climate.Sampler createClimateSampler(SamplerContext context) {
        return sampler;
    }

    /** The function compiled into a sampler for this state. */
    public DensitySampler getSampler(DensityFunction function) {
        return function.compileSampler(DensityFunction.CompileContext.DEFAULT);
    }
}
