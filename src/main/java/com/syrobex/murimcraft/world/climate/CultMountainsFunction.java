/*
 * Density function that pulls its input towards a constant target over a disc in the X–Z plane.
 * compileSampler checks CityTerrain.WIRING for a seed. With a seed, the centre comes from
 * CultTerritory and distance from CultBench.lobed; without one, the authored centre and a plain
 * radial weight are used. The Sampler record then blends per column, ignoring Y. rewriteChildren,
 * equals and hashCode all work over the same six fields the codec reads.
 */
package com.syrobex.murimcraft.world.climate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.city.CityTerrain;
import com.syrobex.murimcraft.village.network.CultTerritory;

import java.util.Objects;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Blends its input towards a constant {@code target} around the cult
 * territory: fully the target inside {@code inner}, fading back to the input
 * by {@code outer}. Under a world compile the centre and the lobed distance
 * come from the seed; otherwise the authored centre and a plain radial ramp
 * are used.
 */
public final class CultMountainsFunction implements DensityFunction {

    private final DensityFunction input;
    private final double target;
    /**
     * The authored centre is replaced at compile time whenever a seed is wired, but it is still
     * needed for decoding, equality and rewrites.
     */
    private final double centerX;
    private final double centerZ;
    private final double inner;
    private final double outer;
    /** Cached hash; 0 means not yet computed. */
    private int hash;

    public CultMountainsFunction(DensityFunction input, double target, double centerX,
                                 double centerZ, double inner, double outer) {
        this.input = input;
        this.target = target;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.inner = inner;
        this.outer = outer;
    }

    public DensityFunction input() {
        return input;
    }

    public double target() {
        return target;
    }

    public double centerX() {
        return centerX;
    }

    public double centerZ() {
        return centerZ;
    }

    public double inner() {
        return inner;
    }

    public double outer() {
        return outer;
    }

    @Override
    public int hashCode() {
        int h = hash;
        if (h == 0) {
            // never 0, so the cache is always filled
            hash = h = Objects.hash(input, target, centerX, centerZ, inner, outer) | 1;
        }
        return h;
    }

    @Override
    public boolean equals(Object o) {
        // The cached hash is compared first as a cheap reject before the field-by-field check.
        return this == o || o instanceof CultMountainsFunction f && (hashCode() == f.hashCode() && target == f.target
                && centerX == f.centerX && centerZ == f.centerZ && inner == f.inner && outer == f.outer
                && input.equals(f.input));
    }

    /**
     * Decoding fails if target is outside -2 to 2, inner outside 0 to 100000, or outer outside 1
     * to 100000.
     */
    public static final MapCodec<CultMountainsFunction> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.CODEC.fieldOf("input").forGetter(CultMountainsFunction::input),
            Codec.doubleRange(-2.0, 2.0).fieldOf("target").forGetter(CultMountainsFunction::target),
            Codec.DOUBLE.fieldOf("center_x").forGetter(CultMountainsFunction::centerX),
            Codec.DOUBLE.fieldOf("center_z").forGetter(CultMountainsFunction::centerZ),
            Codec.doubleRange(0.0, 100000.0).fieldOf("inner").forGetter(CultMountainsFunction::inner),
            Codec.doubleRange(1.0, 100000.0).fieldOf("outer").forGetter(CultMountainsFunction::outer)
    ).apply(i, CultMountainsFunction::new));

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        // the seed's centre under a world compile, the authored centre otherwise
        double cx = centerX, cz = centerZ;
        Long seed = CityTerrain.WIRING.get();
        if (seed != null) {
            cx = CultTerritory.centerX(seed);
            cz = CultTerritory.centerZ(seed);
        }
        // The input is compiled once here, and the sampler keeps the seed so that weight can
        // choose the distance model.
        return new Sampler(input.compileSampler(context), target, cx, cz, inner, outer, seed);
    }

    private record Sampler(DensitySampler input, double target, double centerX, double centerZ,
                           double inner, double outer, Long seed)
            implements DensitySampler {

        // Target weight at a column; independent of y. With a seed the
        // distance is CultBench's lobed one, otherwise plain radial.
        private double weight(int x, int z) {
            double dx = x - centerX;
            double dz = z - centerZ;
            if (seed == null) return ZGradientMath.radialWeight(dx, dz, inner, outer);
            // lobes shrink the distance by at most LOBE, so nothing past this is weighted
            double reach = outer / (1 - CultBench.LOBE) + 1.0;
            // Lobes change the distance by at most LOBE, so a plain distance beyond outer/(1-LOBE)
            // cannot come back inside outer. For example, outer 1800 gives a reach of about
            // 1936.5.
            if (dx * dx + dz * dz >= reach * reach) return 0;
            double d = CultBench.lobed(seed, x, z, dx, dz);
            // lobed returns distances under 1 unchanged, so only the exact centre takes the early
            // 1.0. Otherwise the lobed distance is passed as an X offset with zero Z.
            return d <= 0.0 ? 1.0 : ZGradientMath.radialWeight(d, 0.0, inner, outer);
        }

        @Override
        public float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ) {
            double w = weight(blockX, blockZ);
            // Full weight skips the input entirely. Otherwise the result is a linear mix: with w
            // 0.25, input 0.8 and target -1, it gives 0.8·0.75 − 0.25 = 0.35.
            double value = w >= 1.0 ? target
                    : w <= 0.0 ? input.sampleValue(context, blockX, blockY, blockZ)
                    : input.sampleValue(context, blockX, blockY, blockZ) * (1.0 - w)
                            + target * w;
            return (float) value;
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer out, DensityVolume volume) {
            // The whole volume is filled from the input first, and only the weighted columns are
            // overwritten, so input is evaluated even where the target replaces it.
            input.sampleVolume(context, out, volume);
            for (int z = 0; z < volume.sizeZ(); z++) {
                for (int x = 0; x < volume.sizeX(); x++) {
                    // Weight depends only on X and Z, so it is computed once per column rather
                    // than per block.
                    double w = weight(volume.blockX(x), volume.blockZ(z));
                    if (w <= 0.0) continue;
                    int i = volume.indexUnchecked(x, 0, z);
                    // Walks Y by incrementing the index from the column's base, which relies on Y
                    // being the contiguous step in the volume's indexing.
                    for (int y = 0; y < volume.sizeY(); y++, i++) {
                        out.set(i, (float) (w >= 1.0 ? target
                                : out.get(i) * (1.0 - w) + target * w));
                    }
                }
            }
        }
    }

    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction in = rule.rewrite(input);
        // Returning this when the input is unchanged avoids an allocation and keeps the cached
        // hash.
        return in == input ? this : new CultMountainsFunction(in, target, centerX, centerZ, inner, outer);
    }

    @Override
    public Interval range() {
        Interval in = input.range();
        // A blend of the input with the target always lies between them, so widening the input's
        // range to include target bounds every output.
        return Interval.of(Math.min(in.min(), (float) target), Math.max(in.max(), (float) target));
    }

    @Override
    public @Axes int domainAxes() {
        // the input's axes plus X and Z
        return input.domainAxes() | 1 | 4;
    }

    /**
     * This is the same codec that Climate registers as cult_mountains.
     */
    public MapCodec<CultMountainsFunction> codec() {
        return MAP_CODEC;
    }
}
