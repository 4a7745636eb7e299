package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.village.palace.SeatTerrain;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Attaches the seat terrain to each structure state once its constructor has finished,
// so `this` is the fully-built state and the RandomState it was built from is at hand.
@Mixin(ChunkGeneratorStructureState.class)
public abstract class SeatStateMixin {
    /**
     * RETURN rather than HEAD, because before the constructor body runs the state's own fields are
     * still unset.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void murimcraft$seat(RandomState randomState,
            BiomeSource biomeSource, long levelSeed,
            ChunkPos origin, long concentricRingsSeed,
            List<Holder<StructureSet>> possibleStructureSets,
            CallbackInfo ci) {
        // Called once per constructed state, so every state built for a level gets its own
        // attachment.
        SeatTerrain.attach(randomState, (ChunkGeneratorStructureState) (Object) this);
    }
}
