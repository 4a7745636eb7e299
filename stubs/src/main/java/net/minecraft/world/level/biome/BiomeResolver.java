// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Answers the biome at quart coordinates (block coordinates divided by 4). */
@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);

    /** The biome with the resolver's own climate (none given). */
    default Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return getNoiseBiome(x, y, z, null);
    }
}
