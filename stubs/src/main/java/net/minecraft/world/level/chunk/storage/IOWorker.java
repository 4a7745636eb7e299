// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.chunk.storage;

import java.util.BitSet;
import java.util.concurrent.CompletableFuture;

/** Reads and writes chunk data in the background; the stand-in has no old chunks. */
public class IOWorker {
    private final RegionFileStorage storage;

    public IOWorker(RegionFileStorage storage) {
        this.storage = storage;
    }

    private CompletableFuture<BitSet> createOldDataForRegion(int regionX, int regionZ) {
        return CompletableFuture.completedFuture(new BitSet());
    }
}
