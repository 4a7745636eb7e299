// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

/** Where each biome lies in a level. */
public abstract class BiomeSource {
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);

    public abstract Set<Holder<Biome>> possibleBiomes();

    /** A resolver over this source with the state's climate sampler. */
    public BiomeResolver createUncachedResolver(RandomState randomState) {
        Climate.Sampler sampler = randomState.sampler();
        return (x, y, z, ignored) -> getNoiseBiome(x, y, z, sampler);
    }
}
