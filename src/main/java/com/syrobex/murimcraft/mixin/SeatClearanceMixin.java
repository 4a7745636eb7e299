package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.village.city.CityRingGuard;
import com.syrobex.murimcraft.village.palace.PalaceClearance;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.AbstractSpreadingStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// isStructureChunk is where spread placements decide a chunk is a structure start.
// Returning false here drops that start when a palace clearance or a city ring guards
// the chunk. Concentric-ring placements don't go through this class and aren't covered.
@Mixin(AbstractSpreadingStructurePlacement.class)
public abstract class SeatClearanceMixin {
    /**
     * Runs at HEAD so the vanilla spread and frequency checks are skipped for guarded chunks;
     * unguarded chunks fall through to the normal placement logic unchanged.
     */
    @Inject(method = "isStructureChunk", at = @At("HEAD"), cancellable = true)
    private void murimcraft$seatClearance(
            ChunkGeneratorStructureState state,
            int chunkX, int chunkZ, CallbackInfoReturnable<Boolean> cir) {
        // The palace clearance is asked first; the city ring guard is only consulted when the
        // palace check lets the chunk through.
        if (PalaceClearance.blocks((StructurePlacement) (Object) this, state, chunkX, chunkZ)
                || CityRingGuard.blocksStructure((StructurePlacement) (Object) this, state, chunkX, chunkZ)) cir.setReturnValue(false);
    }
}
