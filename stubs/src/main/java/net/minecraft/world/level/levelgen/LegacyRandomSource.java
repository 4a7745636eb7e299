// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.util.RandomSource;

/**
 * A seeded random source: the linear congruential generator of java.util.Random's documented
 * algorithms, its seed kept in an AtomicLong and its cached gaussian in a gaussian source.
 */
public class LegacyRandomSource implements RandomSource {
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long ADDEND = 0xBL;
    private static final long MASK = (1L << 48) - 1;

    private final AtomicLong seed = new AtomicLong();
    private final Gaussian gaussianSource = new Gaussian();

    /** The second value of the last polar draw, kept for the next gaussian. */
    static final class Gaussian {
        private double nextNextGaussian;
        private boolean haveNextNextGaussian;
    }

    public LegacyRandomSource(long seed) {
        setSeed(seed);
    }

    @Override
    public RandomSource fork() {
        return new LegacyRandomSource(nextLong());
    }

    @Override
    public void setSeed(long seed) {
        this.seed.set((seed ^ MULTIPLIER) & MASK);
        gaussianSource.haveNextNextGaussian = false;
    }

    private int next(int bits) {
        // Concurrent calls are not detected here; Minecraft's compare-and-set throws when another
        // thread moved the seed in between.
        long next = (seed.get() * MULTIPLIER + ADDEND) & MASK;
        seed.set(next);
        return (int) (next >>> (48 - bits));
    }

    @Override
    public int nextInt() {
        return next(32);
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("bound must be positive");
        if ((bound & -bound) == bound) return (int) ((bound * (long) next(31)) >> 31);
        int bits;
        int val;
        do {
            bits = next(31);
            val = bits % bound;
        } while (bits - val + (bound - 1) < 0);
        return val;
    }

    @Override
    public long nextLong() {
        return ((long) next(32) << 32) + next(32);
    }

    @Override
    public boolean nextBoolean() {
        return next(1) != 0;
    }

    @Override
    public float nextFloat() {
        return next(24) / ((float) (1 << 24));
    }

    @Override
    public double nextDouble() {
        return (((long) next(26) << 27) + next(27)) * 0x1.0p-53;
    }

    @Override
    public double nextGaussian() {
        if (gaussianSource.haveNextNextGaussian) {
            gaussianSource.haveNextNextGaussian = false;
            return gaussianSource.nextNextGaussian;
        }
        double v1;
        double v2;
        double s;
        do {
            v1 = 2 * nextDouble() - 1;
            v2 = 2 * nextDouble() - 1;
            s = v1 * v1 + v2 * v2;
        } while (s >= 1 || s == 0);
        double multiplier = StrictMath.sqrt(-2 * StrictMath.log(s) / s);
        gaussianSource.nextNextGaussian = v2 * multiplier;
        gaussianSource.haveNextNextGaussian = true;
        return v1 * multiplier;
    }
}
