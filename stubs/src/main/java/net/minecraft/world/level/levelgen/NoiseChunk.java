// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** The noise of one stretch of terrain: its aquifer and its compiled samplers. */
public class NoiseChunk implements AutoCloseable {
    private final RandomState randomState;
    private final NoiseGeneratorSettings settings;
    private final Aquifer aquifer;
    private final CachingSamplers cachingSamplers;
    private boolean interpolating;

    /**
     * The beardifier, blender and volume arguments are ignored, where Minecraft's noise chunk
     * folds the beardifier and blender into its density.
     */
    public NoiseChunk(RandomState randomState, DensityFunction beardifier, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluidPicker, Blender blender, DensityVolume volume) {
        this.randomState = randomState;
        this.settings = settings;
        this.aquifer = (x, y, z, density) -> {
            if (density > 0f) return null;
            BlockState fluid = fluidPicker == null ? null : fluidPicker.computeFluid(x, y, z);
            return fluid != null ? fluid : Blocks.AIR.defaultBlockState();
        };
        this.cachingSamplers = new CachingSamplers(randomState);
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    public CachingSamplers cachingSamplers() {
        return cachingSamplers;
    }

    /**
     * The result is always null, unlike Minecraft, where the interpolated state comes from the
     * terrain density.
     */
    private BlockState getInterpolatedState() {
        return null;
    }

    @Override
    public void close() {
    }

    /** Compiled samplers by function, each bound to one context. */
    public static final class CachingSamplers {
        private final RandomState randomState;
        private final SamplerContext context = SamplerContext.builder().enableCaches().build();
        private final Map<DensityFunction, DensitySampler.Bound> bound = new HashMap<>();

        CachingSamplers(RandomState randomState) {
            this.randomState = randomState;
        }

        public DensitySampler.Bound get(DensityFunction function) {
            return bound.computeIfAbsent(function, f -> randomState.getSampler(f).bind(context));
        }
    }
}
