// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** The random source of structure and feature placement, reseeded from world seed and position. */
public class WorldgenRandom extends LegacyRandomSource {
    /**
     * Minecraft's random wraps the source and draws from it; this stub only seeds from it.
     */
    public WorldgenRandom(RandomSource source) {
        super(source.nextLong());
    }

    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(seed);
        long a = nextLong();
        long b = nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ seed);
    }

    public void setLargeFeatureWithSalt(long seed, int x, int z, int salt) {
        setSeed((long) x * 341873128712L + (long) z * 132897987541L + seed + (long) salt);
    }
}
