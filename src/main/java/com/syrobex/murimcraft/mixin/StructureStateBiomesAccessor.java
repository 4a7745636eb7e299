package com.syrobex.murimcraft.mixin;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Reads the biome source a structure state was built with; the field is private.
@Mixin(ChunkGeneratorStructureState.class)
public interface StructureStateBiomesAccessor {
    /**
     * The name must match the private field exactly or the mixin fails when it is applied.
     */
    @Accessor("biomeSource")
    BiomeSource murimcraft$biomeSource();
}
