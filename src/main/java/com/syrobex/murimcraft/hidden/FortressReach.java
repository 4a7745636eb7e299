/*
 * Gathers the fortress sites of a level from its structure sets and caches them per level in a
 * weak map. A site's placement must be a HiddenSitePlacement and its structure a
 * HiddenSiteStructure whose sect passes FortressPlan.isFortress. Each Seat keeps its block and
 * chunk and reads its floor lazily through FortressTile.surface. build places no blocks.
 */
package com.syrobex.murimcraft.hidden;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * The surroundings of each fortress town, beyond its tiles. Builds nothing at
 * present.
 */
public final class FortressReach {
    private FortressReach() {}

    /** Builds nothing. */
    public static void build(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }

    /** A fortress site, with its floor found on first use. */
    private static final class Seat {
        final String sect;
        final int x, z, chunkX, chunkZ;
        int floor = Integer.MIN_VALUE;

        Seat(String sect, int x, int z) {
            this.sect = sect;
            this.x = x;
            this.z = z;
            // The arithmetic shift rounds down for negatives, so x = -1 lands in chunk -1, not
            // chunk 0.
            this.chunkX = x >> 4;
            this.chunkZ = z >> 4;
        }

        int floor(WorldGenLevel level, ChunkAccess chunk) {
            // Integer.MIN_VALUE marks an unread floor; surface never returns less than sea level
            // plus two, so it cannot be mistaken for a real result.
            if (floor == Integer.MIN_VALUE) {
                // The median surface around the site, read once.
                ServerLevel server = level.getLevel();
                floor = FortressTile.surface(server.getChunkSource().getGenerator(), chunk,
                        server.getChunkSource().randomState(), x, z);
            }
            return floor;
        }
    }

    /**
     * Weak keys let an unloaded level and its list be collected; every access locks on the map
     * itself.
     */
    private static final Map<ServerLevel, List<Seat>> SEATS = new WeakHashMap<>();

    /** Every fortress site in the level, collected once per level. */
    private static List<Seat> seats(ServerLevel level) {
        synchronized (SEATS) {
            List<Seat> hit = SEATS.get(level);
            if (hit != null) return hit;
        }
        List<Seat> out = new ArrayList<>();
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        BiomeSource source = level.getChunkSource().getGenerator().getBiomeSource();
        RandomState random = level.getChunkSource().randomState();
        long seed = level.getSeed();
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            if (!(set.value().placement() instanceof HiddenSitePlacement placement)) continue;
            for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
                if (!(entry.structure().value() instanceof HiddenSiteStructure site)) continue;
                if (!FortressPlan.isFortress(site.sect())) continue;
                for (BlockPos p : placement.sites(source, random, seed)) out.add(new Seat(site.sect(), p.getX(), p.getZ()));
            }
        }
        // The cached list is shared across callers, so it is stored as an unmodifiable copy.
        List<Seat> list = List.copyOf(out);
        synchronized (SEATS) {
            SEATS.put(level, list);
        }
        return list;
    }


}
