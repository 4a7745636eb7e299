// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.densityfunction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraft.util.Interval;

/** A function of block position that world generation compiles into samplers. */
public interface DensityFunction {
    /** A function as data writes it: its type's id (density function type registry) under "type", beside its fields. */
    Codec<DensityFunction> CODEC = DensityFunctions.codec();

    DensitySampler compileSampler(CompileContext context);

    default DensityFunction rewriteChildren(DfRewriteRule rule) {
        return this;
    }

    Interval range();

    /** Which of the axes the value depends on, as bits: 1 for x, 2 for y, 4 for z. */
    @Axes int domainAxes();

    MapCodec<? extends DensityFunction> codec();

    /** Marks an int that holds axis bits. */
    @Retention(RetentionPolicy.CLASS)
    @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
    @interface Axes {
    }

    /** What compiling a function may use; the stand-in's compilation needs nothing from it. */
    final class CompileContext {
        public static final CompileContext DEFAULT = new CompileContext();
    }
}
