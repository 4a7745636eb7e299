/*
 * Reads the sites of FixedSites placements straight from the seed: placement picks a structure's
 * FixedSites placement, sites filters its listed positions through that placement's own chunk
 * test, and nearest keeps the one closest in the horizontal plane across several structures.
 */
package com.syrobex.murimcraft.village.locate;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Resolves the sites of FixedSites placements from the seed, without searching.
 */
public final class SiteLocate {
    private SiteLocate() {}

    public record Hit(Holder<Structure> structure, BlockPos pos) {}

    /**
     * The first FixedSites placement among those the state holds for the structure; empty when it
     * has none.
     */
    public static Optional<StructurePlacement> placement(ChunkGeneratorStructureState state, Holder<Structure> structure) {
        return state.getPlacementsForStructure(structure).stream()
                .filter(p -> p instanceof FixedSites).findFirst();
    }

    /** The placement's sites that pass its own structure-chunk test. */
    public static List<BlockPos> sites(StructurePlacement placement, ChunkGenerator generator,
            RandomState random, ChunkGeneratorStructureState state) {
        var out = new ArrayList<BlockPos>();
        // The cast requires the placement to implement FixedSites, as the ones returned by
        // placement do.
        for (BlockPos p : ((FixedSites) placement).sites(generator, random, state)) {
            // Block to chunk by shifting 4: x 31 is chunk 1, x -1 is chunk -1.
            if (placement.isStructureChunk(state, p.getX() >> 4, p.getZ() >> 4)) out.add(p);
        }
        return out;
    }

    /** The closest fixed site among the given structures, if the seed kept any of them. */
    public static Optional<Hit> nearest(List<Holder<Structure>> structures, ChunkGenerator generator,
            RandomState random, ChunkGeneratorStructureState state, BlockPos from) {
        Hit best = null;
        double bestDist = Double.MAX_VALUE;
        for (var structure : structures) {
            var placement = placement(state, structure);
            // Structures with no fixed-site placement contribute nothing here.
            if (placement.isEmpty()) continue;
            for (BlockPos p : sites(placement.get(), generator, random, state)) {
                // Horizontal distance only, with y ignored: a site 30 east and 40 south is 50
                // away.
                double d = Math.hypot(p.getX() - from.getX(), p.getZ() - from.getZ());
                // The strict comparison keeps the first site found on a tie.
                if (d < bestDist) {
                    bestDist = d;
                    best = new Hit(structure, p);
                }
            }
        }
        return Optional.ofNullable(best);
    }
}
