// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.densityfunction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Interval;

/** The stand-in's built-in density functions: constants, level ground, a height gradient and registry holders. */
public final class DensityFunctions {
    private static final DensityFunction ZERO = new Constant(0f);
    private static final DensityFunction BEARDIFIER = new Constant(0f);

    static {
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, "y_clamped_gradient", YClampedGradient.CODEC);
    }

    private DensityFunctions() {
    }

    /** The codec of {@link DensityFunction#CODEC}, made here so that the game's own types are registered first. */
    static Codec<DensityFunction> codec() {
        return BuiltInRegistries.DENSITY_FUNCTION_TYPE.byNameCodec().dispatch("type", DensityFunction::codec, c -> c);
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

    /** From one value at one height to another at another, straight between them and held beyond. */
    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction {
        /**
         * Unlike Minecraft, this stub reads heights and values without range checks.
         */
        public static final MapCodec<YClampedGradient> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("from_y").forGetter(YClampedGradient::fromY),
                Codec.INT.fieldOf("to_y").forGetter(YClampedGradient::toY),
                Codec.DOUBLE.fieldOf("from_value").forGetter(YClampedGradient::fromValue),
                Codec.DOUBLE.fieldOf("to_value").forGetter(YClampedGradient::toValue)
        ).apply(i, YClampedGradient::new));

        @Override
        public DensitySampler compileSampler(CompileContext context) {
            return (c, x, y, z) -> (float) (fromValue
                    + Math.clamp((y - fromY) / (double) (toY - fromY), 0.0, 1.0) * (toValue - fromValue));
        }

        @Override
        public Interval range() {
            return Interval.of((float) Math.min(fromValue, toValue), (float) Math.max(fromValue, toValue));
        }

        @Override
        public int domainAxes() {
            return 2;
        }

        @Override
        public MapCodec<YClampedGradient> codec() {
            return CODEC;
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

        /**
         * Minecraft's holder function throws here instead of giving a codec.
         */
        @Override
        public MapCodec<HolderHolder> codec() {
            return MapCodec.unit(this);
        }
    }
}
