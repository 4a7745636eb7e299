/*
 * Lets a placement hand over its candidate block positions directly instead of being scanned.
 */
package com.syrobex.murimcraft.village.locate;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * A placement that enumerates its own fixed sites.
 */
public interface FixedSites {
    /**
     * SiteLocate.sites still filters these through the placement's own structure-chunk test.
     */
    List<BlockPos> sites(ChunkGenerator generator, RandomState random,
            ChunkGeneratorStructureState state);
}
