package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.village.city.CitySites;

import java.util.Optional;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/// The ends roads run to: city centres and native road sites, both only in the
/// overworld.
public final class RoadEnds {

    public record Centre(int x, int z) {}

    private RoadEnds() {}

    /// The centre of the city site `CitySites` finds for the given chunk, if any.
    public static Optional<Centre> cityCentre(WorldRoads.Inputs inputs, int chunkX, int chunkZ) {
        // Outside the overworld no city centre is looked up at all.
        if (!Level.OVERWORLD.equals(inputs.dimension())) return Optional.empty();
        return CitySites.at(
                inputs.generator().getBiomeSource(),
                inputs.random(),
                inputs.seed(),
                new ChunkPos(chunkX, chunkZ)
        ).map(site -> new Centre(site.centreX(), site.centreZ()));
    }

    /// The road end `NativeRoads` places in the given cell, if any.
    public static Optional<WorldRoads.Node> end(WorldRoads.Inputs inputs, int cellX, int cellZ) {
        // As with city centres, road ends exist only in the overworld.
        if (!Level.OVERWORLD.equals(inputs.dimension())) return Optional.empty();
        return NativeRoads.site(NativeRoads.context(inputs), cellX, cellZ);
    }
}
