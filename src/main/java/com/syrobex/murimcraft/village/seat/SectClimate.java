/*
 * Wraps a density function so that, near each sect seat, its value is pulled toward a target
 * level. A blending sampler is compiled only when CityTerrain.WIRING holds a seed. compileSampler
 * resolves one target per sect, in SectSeatSites.SECTS order: the sect's own sect_targets entry,
 * or else the shared target. It pairs these by index with SectSeatSites.positions(seed). Each
 * column is blended with the first seat whose radial weight is positive, and range() widens the
 * input's interval to hold every target.
 */
package com.syrobex.murimcraft.village.seat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.city.CityTerrain;
import com.syrobex.murimcraft.world.climate.ZGradientMath;

import java.util.Map;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Blends the input toward a per-sect target inside a radius around each sect seat, falling back to
 * the shared target for sects without their own. Inert without the city seed.
 */
public final class SectClimate implements DensityFunction {
    private final DensityFunction input;
    private final double target;
    private final double inner;
    private final double outer;
    /**
     * Keys are sect names as listed in SectSeatSites.SECTS. Keys outside that list are never read
     * while sampling, but their values still widen range().
     */
    private final Map<String, Double> sectTargets;

    public SectClimate(DensityFunction input, double target, double inner, double outer, Map<String, Double> sectTargets) {
        this.input = input;
        this.target = target;
        this.inner = inner;
        this.outer = outer;
        this.sectTargets = sectTargets;
    }

    public DensityFunction input() {
        return this.input;
    }

    public double target() {
        return this.target;
    }

    public double inner() {
        return this.inner;
    }

    public double outer() {
        return this.outer;
    }

    public Map<String, Double> sectTargets() {
        return this.sectTargets;
    }

    @Override
    public boolean equals(Object o) {
        return this == o
                || o instanceof SectClimate c
                && this.input.equals(c.input)
                && this.target == c.target
                && this.inner == c.inner
                && this.outer == c.outer
                && this.sectTargets.equals(c.sectTargets);
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals, because every field hashed here is also compared there.
        return this.input.hashCode() * 31 + Double.hashCode(this.target) * 7 + Double.hashCode(this.inner) + this.sectTargets.hashCode() + 23569;
    }

    /**
     * Targets and per-sect values must lie in [-2, 2] and radii in [0, 2000]. A missing
     * sect_targets decodes as an empty map, so every sect falls back to target.
     */
    public static final MapCodec<SectClimate> MAP_CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(
                            DensityFunction.CODEC.fieldOf("input").forGetter(SectClimate::input),
                            Codec.doubleRange(-2.0, 2.0).fieldOf("target").forGetter(SectClimate::target),
                            Codec.doubleRange(0.0, 2000.0).fieldOf("inner").forGetter(SectClimate::inner),
                            Codec.doubleRange(0.0, 2000.0).fieldOf("outer").forGetter(SectClimate::outer),
                            Codec.unboundedMap(Codec.STRING, Codec.doubleRange(-2.0, 2.0))
                                    .optionalFieldOf("sect_targets", Map.<String, Double>of())
                                    .forGetter(SectClimate::sectTargets)
                    )
                    .apply(i, SectClimate::new)
    );

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler in = this.input.compileSampler(context);
        Long seed = CityTerrain.WIRING.get();
        // Without a seed this wrapper contributes nothing, and callers get the input's own
        // sampler.
        if (seed == null) return in;
        double[] targets = new double[SectSeatSites.SECTS.size()];
        for (int i = 0; i < targets.length; i++) {
            // For example, with target -0.2 and sect_targets {"a": 0.5}, sect "a" gets 0.5 and
            // every other sect gets -0.2.
            targets[i] = this.sectTargets.getOrDefault(SectSeatSites.SECTS.get(i), this.target);
        }
        return new Sampler(in, SectSeatSites.positions(seed), targets, this.inner, this.outer);
    }

    private record Sampler(DensitySampler input, int[][] sites, double[] targets, double inner, double outer)
            implements
            DensitySampler {
        /** The first seat whose blend reaches this column, or -1. The box check rejects far
         *  columns before the radial weight is computed. */
        private int site(int x, int z) {
            for (int i = 0; i < this.sites.length; i++) {
                // Overlapping blends are not combined, so where an earlier seat reaches a column,
                // later seats are ignored there.
                if (Math.abs(x - this.sites[i][0]) < this.outer && Math.abs(z - this.sites[i][1]) < this.outer
                        && ZGradientMath.radialWeight(x - this.sites[i][0], z - this.sites[i][1], this.inner, this.outer) > 0.0) {
                    return i;
                }
            }
            return -1;
        }

        private double weight(int i, int x, int z) {
            return ZGradientMath.radialWeight(x - this.sites[i][0], z - this.sites[i][1], this.inner, this.outer);
        }

        @Override
        public float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ) {
            int s = site(blockX, blockZ);
            if (s < 0) return this.input.sampleValue(context, blockX, blockY, blockZ);

            double w = weight(s, blockX, blockZ);
            // At full weight the target is returned without sampling the input at all.
            if (w >= 1.0) return (float) this.targets[s];
            // Linear mix by weight: with w = 0.25, input 0.8 and target 0.0, the result is 0.8 ×
            // 0.75 + 0 = 0.6.
            return (float) (this.input.sampleValue(context, blockX, blockY, blockZ) * (1.0 - w) + this.targets[s] * w);
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer out, DensityVolume volume) {
            // The whole buffer is filled from the input first. Only columns that some seat reaches
            // are then overwritten in place, reading each old value back through out.get.
            this.input.sampleVolume(context, out, volume);
            for (int z = 0; z < volume.sizeZ(); z++) {
                for (int x = 0; x < volume.sizeX(); x++) {
                    int bx = volume.blockX(x);
                    int bz = volume.blockZ(z);
                    int s = site(bx, bz);
                    if (s < 0) continue;

                    // The weight and target depend only on x and z, so they are computed once per
                    // column and applied to every y.
                    double w = weight(s, bx, bz);
                    double t = this.targets[s];
                    // Starts at the column's y = 0 slot. The loop then advances the index by one
                    // per y, relying on y being the innermost step of the volume's indexing.
                    int i = volume.indexUnchecked(x, 0, z);
                    for (int y = 0; y < volume.sizeY(); y++, i++) {
                        out.set(i, (float) (w >= 1.0 ? t : out.get(i) * (1.0 - w) + t * w));
                    }
                }
            }
        }
    }

    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction in = rule.rewrite(this.input);
        // Returning this when the child is unchanged keeps object identity, so rewrites that touch
        // nothing allocate nothing.
        return in == this.input ? this : new SectClimate(in, this.target, this.inner, this.outer, this.sectTargets);
    }

    @Override
    public Interval range() {
        Interval in = this.input.range();
        double lo = this.target;
        double hi = this.target;
        for (double t : this.sectTargets.values()) {
            lo = Math.min(lo, t);
            hi = Math.max(hi, t);
        }
        // Every blended value lies between the input and a target, so the union bounds it. For
        // example, input [-1, 1] with target 0 and one sect at 1.5 gives [-1, 1.5].
        return Interval.of(Math.min(in.min(), (float) lo), Math.max(in.max(), (float) hi));
    }

    @Override
    public @Axes int domainAxes() {
        return this.input.domainAxes() | 1 | 4;
    }

    public MapCodec<SectClimate> codec() {
        return MAP_CODEC;
    }
}
