// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.util;

import java.util.Random;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

/** A seeded random source; create() hands out a LegacyRandomSource (java.util.Random underneath). */
public interface RandomSource {
    static RandomSource create() {
        return new LegacyRandomSource(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        return new LegacyRandomSource(seed);
    }

    /**
     * The game builds a SingleThreadedRandomSource from a thread-local seed here, but this stub
     * returns the same LegacyRandomSource as create().
     */
    static RandomSource createNewThreadLocalInstance() {
        return create();
    }

    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    default double triangle(double mode, double deviation) {
        return mode + deviation * (nextDouble() - nextDouble());
    }

    default float triangle(float mode, float deviation) {
        return mode + deviation * (nextFloat() - nextFloat());
    }

    default void consumeCount(int count) {
        for (int i = 0; i < count; i++) nextInt();
    }
}
