package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.world.FreshRegions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tells the world generator which regions hold no old chunks: regions that were empty on disk when
 * first opened, or still are.
 */
@Mixin(RegionFileStorage.class)
public abstract class RegionFreshMixin implements FreshRegions {

    @Shadow @Final private Path folder;

    /**
     * Concurrent set, since region files may be opened from more than one thread.
     */
    @Unique
    private final Set<Long> murimcraft$fresh = ConcurrentHashMap.newKeySet();

    /** Learns a region's emptiness before anything writes into it. */
    @Inject(method = "getRegionFile", at = @At("HEAD"))
    private void murimcraft$noteFresh(ChunkPos pos, boolean create,
                                      CallbackInfoReturnable<?> cir) {
        // Region coordinates packed into one long as the key.
        long key = ChunkPos.pack(pos.getRegionX(), pos.getRegionZ());

        // Once recorded, a region stays fresh for the life of this storage, even after chunks are
        // written to it.
        if (!murimcraft$fresh.contains(key) && murimcraft$emptyOnDisk(pos.getRegionX(), pos.getRegionZ())) {
            murimcraft$fresh.add(key);
        }
    }

    @Override
    public boolean murimcraft$noOldChunks(int regionX, int regionZ) {
        // Empty when first opened, or still empty on disk.
        return murimcraft$fresh.contains(ChunkPos.pack(regionX, regionZ))
                || murimcraft$emptyOnDisk(regionX, regionZ);
    }

    @Unique
    private boolean murimcraft$emptyOnDisk(int regionX, int regionZ) {
        // Vanilla region file name, for example r.-1.3.mca.
        Path file = folder.resolve("r." + regionX + "." + regionZ + ".mca");

        try {
            // A file no larger than the 8 KiB location and timestamp headers holds no chunk data.
            return !Files.exists(file) || Files.size(file) <= 8192L;
        } catch (IOException e) {
            // Unknown is not empty.
            return false;
        }
    }
}
