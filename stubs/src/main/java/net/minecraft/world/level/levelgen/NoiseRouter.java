// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/** The density functions a noise generator reads; the stand-in routes only the final density. */
public record NoiseRouter(DensityFunction finalDensity) {
    public static final Codec<NoiseRouter> CODEC =
            DensityFunction.CODEC.fieldOf("final_density").xmap(NoiseRouter::new, NoiseRouter::finalDensity).codec();

    /** The first guess of the surface height by column; the stand-in has no terrain, so zero. */
    public DensityFunction preliminarySurfaceLevel() {
        return net.minecraft.world.level.levelgen.densityfunction.DensityFunctions.zero();
    }
}
