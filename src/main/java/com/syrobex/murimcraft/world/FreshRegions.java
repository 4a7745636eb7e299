package com.syrobex.murimcraft.world;

/**
 * Implemented by a mixin: whether no previously saved chunks exist at the given chunk
 * coordinates' region.
 */
public interface FreshRegions {

    /**
     * Names the region from chunk coordinates; true means no chunk there was saved before.
     */
    boolean murimcraft$noOldChunks(int chunkX, int chunkZ);
}
