// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.chunk.storage;

import java.nio.file.Path;

import net.minecraft.world.level.ChunkPos;

/** The region files of a level's chunks on disk; the stand-in keeps no files and opens none. */
public class RegionFileStorage {
    private final Path folder;

    public RegionFileStorage(Path folder) {
        this.folder = folder;
    }

    private Object getRegionFile(ChunkPos pos, boolean create) {
        return null;
    }
}
