package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.village.city.CityTerrain;
import com.syrobex.murimcraft.village.palace.SeatTerrain;

import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Hangs the world seed on {@link CityTerrain#WIRING} and the state on {@link SeatTerrain#WIRING} while a
 * state compiles a density function, so the mod's terrain functions compile into the world's samplers.
 */
@Mixin(RandomState.class)
public abstract class NoiseWiringMixin {
    /**
     * This is the state's own world seed, read while its samplers compile.
     */
    @Shadow
    @Final
    private long seed;

    /**
     * Only the compileSampler calls made inside getSampler are redirected. The wiring holds this
     * state and its seed just for the length of one compile.
     */
    @Redirect(method = "getSampler", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/"
            + "densityfunction/DensityFunction;compileSampler(Lnet/minecraft/world/level/levelgen/densityfunction/"
            + "DensityFunction$CompileContext;)Lnet/minecraft/world/level/levelgen/densityfunction/DensitySampler;"))
    private DensitySampler murimcraft$wire(DensityFunction function, DensityFunction.CompileContext context) {
        // A compile inside another (a terrain function measuring the ground) puts the outer wiring back after.
        Long seedBefore = CityTerrain.WIRING.get();
        RandomState stateBefore = SeatTerrain.WIRING.get();
        CityTerrain.WIRING.set(this.seed);
        // The double cast is needed because the mixin class is not statically a RandomState.
        SeatTerrain.WIRING.set((RandomState) (Object) this);
        // The finally restores the outer wiring even when a compile throws, so a failed compile
        // leaves no stale seed behind.
        try {
            return function.compileSampler(context);
        } finally {
            CityTerrain.WIRING.set(seedBefore);
            SeatTerrain.WIRING.set(stateBefore);
        }
    }
}
