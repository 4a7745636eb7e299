// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;

/** A level that world generation writes into: a running server level or a region of one. */
public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();

    DimensionType dimensionType();

    /** The chunk at least as far generated as the status; every chunk of the stand-in is complete. */
    default ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status) {
        return getChunk(chunkX, chunkZ);
    }
}
