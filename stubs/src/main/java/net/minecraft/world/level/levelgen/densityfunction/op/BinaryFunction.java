// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.densityfunction.op;

import com.mojang.serialization.MapCodec;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

/** Two functions joined by an operation. */
public record BinaryFunction(Type type, DensityFunction left, DensityFunction right) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler a = left.compileSampler(context);
        DensitySampler b = right.compileSampler(context);
        return (c, x, y, z) -> type.apply(a.sampleValue(c, x, y, z), b.sampleValue(c, x, y, z));
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        return new BinaryFunction(type, rule.rewrite(left), rule.rewrite(right));
    }

    @Override
    public Interval range() {
        return left.range();
    }

    @Override
    public int domainAxes() {
        return left.domainAxes() | right.domainAxes();
    }

    @Override
    public MapCodec<BinaryFunction> codec() {
        return MapCodec.unit(this);
    }

    public enum Type {
        ADD;

        float apply(float a, float b) {
            return a + b;
        }
    }
}
