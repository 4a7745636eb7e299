// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * A biome source that picks biomes from climate noise. The stand-in has no climate noise: it
 * answers the first biome of its list everywhere.
 */
public class MultiNoiseBiomeSource extends BiomeSource {
    private final List<Holder<Biome>> biomes;

    private MultiNoiseBiomeSource(List<Holder<Biome>> biomes) {
        this.biomes = biomes;
    }

    public static MultiNoiseBiomeSource createFromPreset(Holder<MultiNoiseBiomeSourceParameterList> preset) {
        return new MultiNoiseBiomeSource(preset.value().biomes());
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return createResolver(sampler).getNoiseBiome(x, y, z);
    }

    private BiomeResolver createResolver(Climate.Sampler sampler) {
        return (x, y, z, ignored) -> biomes.isEmpty() ? null : biomes.getFirst();
    }

    private BiomeResolver createResolverForChunk(Climate.Sampler sampler) {
        return createResolver(sampler);
    }

    @Override
    public BiomeResolver createUncachedResolver(RandomState randomState) {
        return createResolver(randomState.sampler());
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        return new LinkedHashSet<>(biomes);
    }
}
