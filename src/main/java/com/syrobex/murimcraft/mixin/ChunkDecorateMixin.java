package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.hidden.FortressReach;
import com.syrobex.murimcraft.village.city.CityOuter;
import com.syrobex.murimcraft.village.city.CityReach;
import com.syrobex.murimcraft.village.city.Hamlets;
import com.syrobex.murimcraft.village.city.KaifengReach;
import com.syrobex.murimcraft.village.city.RingWards;
import com.syrobex.murimcraft.village.city.TangGround;
import com.syrobex.murimcraft.village.nether.NetherRoads;
import com.syrobex.murimcraft.village.network.GrandRoads;
import com.syrobex.murimcraft.village.network.NativeRoads;
import com.syrobex.murimcraft.village.palace.PalaceReach;
import com.syrobex.murimcraft.village.road.FeatureGuard;
import com.syrobex.murimcraft.village.seat.SeatGrounds;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards the mod's structures against vanilla's features while a chunk is decorated, and then
 * builds the mod's own works into the chunk.
 */
@Mixin(ChunkGenerator.class)
public abstract class ChunkDecorateMixin {
    /** Collects the boxes of the mod's structures around the chunk before vanilla decorates it. */
    @Inject(method = "applyBiomeDecoration", at = @At("HEAD"))
    private void murimcraft$guard(WorldGenLevel level, ChunkAccess chunk, StructureManager structures, CallbackInfo ci) {
        // The guard opened here stays open for the whole vanilla decoration of this chunk and is
        // closed in the RETURN handler.
        FeatureGuard.begin(level, chunk);
    }

    /**
     * After vanilla's features: structure pieces beyond vanilla's reach, then the painted cities and
     * seat grounds, then the roads, which leave built blocks alone and so come last.
     */
    @Inject(method = "applyBiomeDecoration", at = @At("RETURN"))
    private void murimcraft$build(WorldGenLevel level, ChunkAccess chunk, StructureManager structures, CallbackInfo ci) {
        // The finally closes the guard even if a builder throws, so its state does not outlive
        // this chunk.
        try {
            // The reach builders take the structure manager because they place structure pieces;
            // the painted works need only level and chunk.
            CityReach.build(level, chunk, structures);
            PalaceReach.build(level, chunk, structures);
            FortressReach.build(level, chunk, structures);
            TangGround.build(level, chunk);
            KaifengReach.build(level, chunk);
            // The outer works grade the berm that the wards' streets are laid on.
            CityOuter.build(level, chunk);
            RingWards.build(level, chunk);
            Hamlets.build(level, chunk);
            SeatGrounds.decorate(level, chunk);
            // Roads must stay after every builder above, since they leave built blocks alone and
            // would otherwise pave where works go.
            GrandRoads.lay(level, chunk);
            NativeRoads.layChunk(level, chunk);
            // Only the nether roads need the generator itself, reached through the mixin's own
            // instance.
            NetherRoads.layChunk(level, chunk, (ChunkGenerator) (Object) this);
        } finally {
            FeatureGuard.end();
        }
    }
}
