/*
 * Finds the nearest generated start of one structure from the world seed, without loading chunks.
 * nearest splits the structure's placements: concentric-ring placements are searched slot by slot
 * in nearestOnRings, while random-spread placements are pooled and searched together in growing
 * square rings of cells in onSpreadRing. Both paths go through at, which runs the placement's own
 * chunk test first and only then calls generate to build a start and keep it if valid. Candidates
 * are compared by squared distance from the query position to each Found's locatePos, the same
 * point /locate reports.
 */
package com.syrobex.murimcraft.village.locate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.jspecify.annotations.Nullable;

/**
 * Finds where a generated structure stands from the seed alone, by generating starts at the
 * candidate chunks of its placements. No chunks are loaded.
 */
public final class SeedLocate {
    private SeedLocate() {}

    /**
     * Pairs a valid start with the placement that accepted its chunk, since the reported locate
     * position depends on that placement.
     */
    public record Found(Holder<Structure> structure, StructurePlacement placement, StructureStart start) {
        /** The start's own chunk. */
        public ChunkPos chunk() {
            return start.getChunkPos();
        }

        /** Where /locate reports: the placement's locate position for the start chunk. */
        public BlockPos locatePos() {
            return placement.getLocatePos(chunk());
        }
    }

    /**
     * The closest placement of the structure to the given position. Spread placements are searched
     * ring by ring of cells, stopping at the first ring with a hit.
     */
    public static Optional<Found> nearest(ServerLevel level, Holder<Structure> structure, BlockPos from, int maxSpreadRadius) {
        // Nothing is placed when structure generation is off.
        if (!level.getServer().getWorldGenSettings().options().generateStructures()) return Optional.empty();
        // This overload takes the generator, random state and structure state from the level's own
        // chunk source; the other overload lets a caller supply them.
        ServerChunkCache cache = level.getChunkSource();
        return nearest(level, cache.getGenerator(), cache.randomState(), cache.getGeneratorState(),
                structure, from, maxSpreadRadius);
    }

    public static Optional<Found> nearest(ServerLevel level, ChunkGenerator generator, RandomState random,
            ChunkGeneratorStructureState state, Holder<Structure> structure, BlockPos from, int maxSpreadRadius) {
        // best carries the closest ring hit into the spread search, so a ring site closer than
        // every spread hit still wins.
        Found best = null;
        double bestDist = Double.MAX_VALUE;
        List<RandomSpreadStructurePlacement> spreads = new ArrayList<>();
        for (StructurePlacement placement : state.getPlacementsForStructure(structure)) {
            if (placement instanceof ConcentricRingsStructurePlacement rings) {
                Found f = nearestOnRings(level, generator, random, state, structure, rings, from);
                if (f != null && from.distSqr(f.locatePos()) < bestDist) {
                    best = f;
                    bestDist = from.distSqr(f.locatePos());
                }
            } else if (placement instanceof RandomSpreadStructurePlacement spread) {
                spreads.add(spread);
            }
        }

        // With no spread placement there is nothing to search by radius, so the ring result, or
        // empty, stands.
        if (spreads.isEmpty()) return Optional.ofNullable(best);
        // Chunk coordinates of the query: block x 100 gives chunk 6, block x -1 gives chunk -1.
        int originX = SectionPos.blockToSectionCoord(from.getX());
        int originZ = SectionPos.blockToSectionCoord(from.getZ());
        // Radius 0 is the single cell around the origin chunk; radius r visits the 8r cells on the
        // border of a square 2r+1 cells wide, so radius 2 visits 16 cells.
        for (int radius = 0; radius <= maxSpreadRadius; radius++) {
            boolean any = false;
            for (RandomSpreadStructurePlacement spread : spreads) {
                Found f = onSpreadRing(level, generator, random, state, structure, spread, originX, originZ, radius);
                if (f == null) continue;
                any = true;
                double d = from.distSqr(f.locatePos());
                if (d < bestDist) {
                    best = f;
                    bestDist = d;
                }
            }
            // The search ends at the first radius where any spread placement hit, returning the
            // closest of that radius's hits and any earlier ring hit; larger radii are not
            // examined.
            if (any) return Optional.of(best);
        }
        // Reached only when no spread hit occurred within maxSpreadRadius; a negative
        // maxSpreadRadius skips the loop entirely.
        return Optional.ofNullable(best);
    }

    /** Ring slots are tried nearest first; the first one that generates wins. */
    private static @Nullable Found nearestOnRings(ServerLevel level, ChunkGenerator generator, RandomState random,
            ChunkGeneratorStructureState state, Holder<Structure> structure, ConcentricRingsStructurePlacement rings,
            BlockPos from) {
        List<ChunkPos> slots = state.getRingPositionsFor(rings); // null when the placement has no ring positions
        if (slots == null) return null;
        // Sorted on a copy, so the list returned by the state keeps its order.
        List<ChunkPos> order = new ArrayList<>(slots);
        // Order uses squared distance to each slot's middle block at y 32.
        order.sort(Comparator.comparingDouble(c -> from.distSqr(new BlockPos(c.getMiddleBlockX(), 32, c.getMiddleBlockZ()))));
        for (ChunkPos slot : order) {
            Found f = at(level, generator, random, state, structure, rings, slot);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Returns the first hit in scan order, x then z, not the closest one on the ring.
     */
    private static @Nullable Found onSpreadRing(ServerLevel level, ChunkGenerator generator, RandomState random,
            ChunkGeneratorStructureState state, Holder<Structure> structure, RandomSpreadStructurePlacement spread,
            int originX, int originZ, int radius) {
        int spacing = spread.spacing();
        for (int x = -radius; x <= radius; x++) {
            boolean xEdge = x == -radius || x == radius;
            for (int z = -radius; z <= radius; z++) {
                if (!xEdge && z != -radius && z != radius) continue; // ring cells only, not the interior
                // Each offset is a whole number of spacings from the origin chunk, so it falls in
                // a distinct neighbouring cell, and getPotentialStructureChunk turns it into that
                // cell's candidate chunk for the level seed.
                ChunkPos cell = spread.getPotentialStructureChunk(state.getLevelSeed(), originX + spacing * x, originZ + spacing * z);
                Found f = at(level, generator, random, state, structure, spread, cell);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * One placement asked at one chunk: null unless the placement places there and a valid start
     * generates.
     */
    public static @Nullable Found at(ServerLevel level, ChunkGenerator generator, RandomState random,
            ChunkGeneratorStructureState state, Holder<Structure> structure, StructurePlacement placement, ChunkPos chunk) {
        // A chunk the placement rejects returns null without generating anything.
        if (!placement.isStructureChunk(state, chunk.x(), chunk.z())) return null;
        StructureStart start = generate(level, generator, random, state.getLevelSeed(), structure, chunk);
        return start == null ? null : new Found(structure, placement, start);
    }

    /** @return null when no valid start generates at this chunk. */
    public static @Nullable StructureStart generate(ServerLevel level, ChunkGenerator generator, RandomState random,
            long seed, Holder<Structure> structure, ChunkPos chunk) {
        // Builds a start with zero references, uses the level as the height accessor and accepts
        // only biomes in the structure's own biome set.
        StructureStart start = structure.value().generate(
                structure, level.dimension(), level.registryAccess(), generator, generator.getBiomeSource(),
                random.createClimateSampler(SamplerContext.EMPTY_UNCACHED),
                random, level.getStructureTemplateManager(), seed, chunk, 0, level,
                b -> structure.value().biomes().contains(b));
        return start == null || !start.isValid() ? null : start;
    }
}
