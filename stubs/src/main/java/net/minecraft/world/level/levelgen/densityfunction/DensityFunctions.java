// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.densityfunction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.util.Interval;

/** The stand-in's built-in density functions: constants, level ground and registry holders. */
public final class DensityFunctions {
    private static final DensityFunction ZERO = new Constant(0f);
    private static final DensityFunction BEARDIFIER = new Constant(0f);

    private DensityFunctions() {
    }

    public static DensityFunction zero() {
        return ZERO;
    }

    /** The marker the chunk generator replaces with structure terrain adjustment; zero here. */
    public static DensityFunction beardifier() {
        return BEARDIFIER;
    }

    /** Level ground whose top block stands below {@code top}: positive (solid) under it, negative above. */
    public static DensityFunction levelGround(int top) {
        return new LevelGround(top);
    }

    /** Solid below a height, empty from it up. */
    public record LevelGround(int top) implements DensityFunction {
        @Override
        public DensitySampler compileSampler(CompileContext context) {
            return (c, x, y, z) -> top - y - 0.5f;
        }

        @Override
        public Interval range() {
            return Interval.of(-4096f, 4096f);
        }

        @Override
        public int domainAxes() {
            return 2;
        }

        @Override
        public MapCodec<LevelGround> codec() {
            return MapCodec.unit(this);
        }
    }

    /** One value everywhere. */
    public record Constant(float value) implements DensityFunction {
        @Override
        public DensitySampler compileSampler(CompileContext context) {
            return (c, x, y, z) -> value;
        }

        @Override
        public Interval range() {
            return Interval.of(value, value);
        }

        @Override
        public int domainAxes() {
            return 0;
        }

        @Override
        public MapCodec<Constant> codec() {
            return MapCodec.unit(this);
        }
    }

    /** A function known by its registry entry. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public DensitySampler compileSampler(CompileContext context) {
            return function.value().compileSampler(context);
        }

        @Override
        public Interval range() {
            return function.value().range();
        }

        @Override
        public int domainAxes() {
            return function.value().domainAxes();
        }

        @Override
        public MapCodec<HolderHolder> codec() {
            return MapCodec.unit(this);
        }
    }
}
