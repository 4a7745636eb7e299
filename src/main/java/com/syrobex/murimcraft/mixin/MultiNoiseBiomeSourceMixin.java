/*
 * Wraps each resolver this biome source creates, the general one and the per-chunk one, in
 * SavannaBan. The wrapper uses one swap table per source, built from the source's possible biomes
 * the first time a resolver is made and reused afterwards.
 */
package com.syrobex.murimcraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.syrobex.murimcraft.world.SavannaBan;

import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps the Savanna out of the multi-noise biome field by wrapping the resolvers this source creates.
 */
@Mixin(MultiNoiseBiomeSource.class)
public abstract class MultiNoiseBiomeSourceMixin {

    @Unique
    private volatile SavannaBan.Swaps murimcraft$swaps;

    /**
     * Written only after murimcraft$swaps; both fields are volatile, so a thread that reads true
     * here also sees the finished table.
     */
    @Unique
    private volatile boolean murimcraft$swapsReady;

    /** Built lazily from this source's possible biomes on first use. */
    @Unique
    private SavannaBan.Swaps murimcraft$swaps() {
        // The ready flag, not a null check, marks the table as built, so a null table from
        // SavannaBan.Swaps.of is not rebuilt on each call.
        if (!murimcraft$swapsReady) {
            murimcraft$swaps = SavannaBan.Swaps.of(((MultiNoiseBiomeSource) (Object) this).possibleBiomes());
            murimcraft$swapsReady = true;
        }
        return murimcraft$swaps;
    }

    @ModifyReturnValue(method = "createResolver", at = @At("RETURN"))
    private BiomeResolver murimcraft$banSavanna(BiomeResolver resolver) {
        return SavannaBan.wrap(resolver, murimcraft$swaps());
    }

    /**
     * The per-chunk resolver gets the same wrapping, so neither way of creating a resolver skips
     * the ban.
     */
    @ModifyReturnValue(method = "createResolverForChunk", at = @At("RETURN"))
    private BiomeResolver murimcraft$banSavannaChunk(BiomeResolver resolver) {
        return SavannaBan.wrap(resolver, murimcraft$swaps());
    }
}
