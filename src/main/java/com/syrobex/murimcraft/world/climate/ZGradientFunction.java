/*
 * A density-function leaf whose value depends only on block z, with the shape computed by
 * ZGradientMath.value. The codec reads scale and strength, compileSampler hands them to a Sampler,
 * and that sampler answers either one point at a time or whole z-slices of a volume.
 */
package com.syrobex.murimcraft.world.climate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * A linear north-south tilt: {@code strength} at z >= scale, {@code -strength}
 * at z <= -scale, zero at z = 0, linear in between.
 */
public record ZGradientFunction(double scale, double strength) implements DensityFunction {

    /**
     * Scale is at least 1, so the z / scale division never divides by zero.
     */
    public static final MapCodec<ZGradientFunction> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(1, 1_000_000).fieldOf("scale").forGetter(ZGradientFunction::scale),
            Codec.doubleRange(-4, 4).fieldOf("strength").forGetter(ZGradientFunction::strength)
    ).apply(i, ZGradientFunction::new));

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        return new Sampler(scale, strength);
    }

    public DensityFunction rewriteChildren(DfRewriteRule visitor) {
        return this; // leaf
    }

    @Override
    public Interval range() {
        // The bounds are symmetric because the math clamps z / scale to [-1, 1]. A strength of -2,
        // for example, gives [-2, 2].
        return Interval.of((float) -Math.abs(strength), (float) Math.abs(strength));
    }

    @Override
    public @Axes int domainAxes() {
        return 4;
    }

    public MapCodec<ZGradientFunction> codec() {
        return MAP_CODEC;
    }

    private record Sampler(double scale, double strength) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            // With scale 100 and strength 0.5, z = 50 gives 0.25, while z = -300 clamps to -0.5.
            return (float) ZGradientMath.value(z, scale, strength);
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer out, DensityVolume volume) {
            // The tilt is z-only: fill each z-slice at once instead of one
            // sample per cell.
            for (int bz = 0; bz < volume.sizeZ(); bz++) {
                // Each slice starts at index (0, 0, bz) and covers sizeX * sizeY cells, so a 4x8
                // slice sets 32 values. This relies on a z-slice's cells being stored
                // contiguously.
                out.setRange(volume.indexUnchecked(0, 0, bz), volume.sizeX() * volume.sizeY(),
                        (float) ZGradientMath.value(volume.blockZ(bz), scale, strength));
            }
        }
    }
}
