package com.syrobex.murimcraft.village.city;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** Builds the parts of a city that lie in chunks beyond vanilla's structure
 *  reach from the city's start chunk, so that a large city is placed in full.
 *
 *  Chunks within {@link #VANILLA_REACH} of the start are left to vanilla;
 *  chunks up to {@link #REACH} away get the overlapping pieces post-processed
 *  here. */
public final class CityReach {

    /** Chunks within this distance of a city's start are built by vanilla. */
    static final int VANILLA_REACH = 8;

    /** Farthest chunk distance from a city's start that is still built here. */
    public static final int REACH = 17;

    /**
     * Per level, one slot per indexed city in CityIndex order, filled lazily. Weak keys let an
     * unloaded level drop its pieces.
     */
    private static final Map<ServerLevel, City[]> PIECES = new WeakHashMap<>();
    /**
     * Marks a city whose piece list came back empty, so it is not rebuilt on every call and is
     * never returned.
     */
    private static final City NONE = new City(null, List.of(), null);

    private record City(ChunkPos start, List<StructurePiece> pieces, BlockPos pivot) { }

    private CityReach() { }

    public static void build(WorldGenLevel level, ChunkAccess chunk, StructureManager manager) {
        ServerLevel server = level.getLevel();
        if (server.dimension() != Level.OVERWORLD) {
            return;
        }
        ChunkPos at = chunk.getPos();
        // Cheap seed-only test first, so chunks nowhere near a city's outlying band skip the index
        // and piece building.
        if (!far(server.getSeed(), at)) {
            return;
        }
        BoundingBox box = new BoundingBox(at.getMinBlockX(), level.getMinY(), at.getMinBlockZ(),
                at.getMaxBlockX(), level.getMaxY(), at.getMaxBlockZ());

        for (City c : cities(server, at, REACH)) {
            int d = Math.max(Math.abs(at.x() - c.start().x()), Math.abs(at.z() - c.start().z()));
            // Distance 8 or less is vanilla's; only the band 9..17 is post-processed here, so no
            // piece is placed twice.
            if (d <= VANILLA_REACH || d > REACH) {
                continue;
            }
            // Post-process only the pieces overlapping this chunk, with a
            // random seeded from the chunk.
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            // Seeded from world seed and chunk, so regenerating the same chunk places the same
            // randomised details.
            random.setLargeFeatureSeed(server.getSeed(), at.x(), at.z());
            for (StructurePiece piece : c.pieces()) {
                if (piece.getBoundingBox().intersects(box)) {
                    piece.postProcess(level, manager, server.getChunkSource().getGenerator(),
                            random, box, at, c.pivot());
                }
            }
        }
    }

    /** Bounding boxes of city pieces that overlap an area, for chunks in the
     *  outlying band of a city. Empty outside that band. */
    public static List<BoundingBox> boxes(ServerLevel level, ChunkPos chunk, BoundingBox area) {
        if (level.dimension() != Level.OVERWORLD || !far(level.getSeed(), chunk)) {
            return List.of();
        }
        List<BoundingBox> out = new ArrayList<>();
        // Searches one chunk wider than build does, and keeps d from 8 to 18, so neighbours of the
        // built band also see the boxes.
        for (City c : cities(level, chunk, REACH + 1)) {
            int d = Math.max(Math.abs(chunk.x() - c.start().x()), Math.abs(chunk.z() - c.start().z()));
            if (d < VANILLA_REACH || d > REACH + 1) {
                continue;
            }
            for (StructurePiece piece : c.pieces()) {
                if (piece.getBoundingBox().intersects(area)) {
                    out.add(piece.getBoundingBox());
                }
            }
        }
        return out;
    }

    /** Pieces of the first city whose start lies within {@link #REACH} chunks
     *  of a block position, or an empty list. */
    public static List<StructurePiece> piecesAt(ServerLevel level, int x, int z) {
        if (level.dimension() != Level.OVERWORLD
                || !CityIndex.near(level.getSeed(), x, z)) {
            return List.of();
        }
        // Block to chunk by arithmetic shift; floors for negatives, e.g. x = -1 gives chunk -1.
        ChunkPos at = new ChunkPos(x >> 4, z >> 4);
        for (City c : cities(level, at, REACH)) {
            int d = Math.max(Math.abs((x >> 4) - c.start().x()), Math.abs((z >> 4) - c.start().z()));
            // Returns on the first match in index order; where two cities both reach, only one's
            // pieces come back.
            if (d <= REACH) {
                return c.pieces();
            }
        }
        return List.of();
    }

    /** Whether a chunk lies in the outlying band of any city site. */
    static boolean far(long seed, ChunkPos chunk) {
        for (int[] p : CitySites.allPositions(seed)) {
            int d = Math.max(Math.abs(chunk.x() - (p[0] >> 4)), Math.abs(chunk.z() - (p[1] >> 4)));
            // Band 8..18 covers both build's 9..17 and boxes' 8..18, so far is true wherever
            // either may act.
            if (d >= VANILLA_REACH && d <= REACH + 1) {
                return true;
            }
        }
        return false;
    }

    private static List<City> cities(ServerLevel level, ChunkPos near, int within) {
        List<CityIndex.City> index = CityIndex.cities(level);
        City[] memo;
        synchronized (PIECES) {
            memo = PIECES.get(level);
            // A changed index size discards the memo, since slot i must match index entry i.
            if (memo == null || memo.length != index.size()) {
                PIECES.put(level, memo = new City[index.size()]);
            }
        }

        List<City> out = new ArrayList<>(2);
        for (int i = 0; i < index.size(); i++) {
            CityIndex.City c = index.get(i);
            ChunkPos start = c.site().chunk();
            if (Math.max(Math.abs(near.x() - start.x()), Math.abs(near.z() - start.z())) > within) {
                continue;
            }

            City got;
            synchronized (PIECES) {
                got = memo[i];
            }
            if (got == null) {
                // Built outside the lock, so two threads may build the same city; the second
                // result is dropped below.
                List<StructurePiece> list = CityStructure.pieces(
                        level.getServer().getStructureTemplateManager(), c.site().plan(), level.getSeed(), c.style());
                // An empty answer is still an answer, and worth remembering.
                City built = NONE;
                if (!list.isEmpty()) {
                    BoundingBox first = list.getFirst().getBoundingBox();
                    built = new City(start, List.copyOf(list),
                            new BlockPos(first.getCenter().getX(), first.minY(), first.getCenter().getZ()));
                }
                synchronized (PIECES) {
                    // First writer wins, so every caller sees one shared City for the slot.
                    if (memo[i] == null) {
                        memo[i] = built;
                    }
                    got = memo[i];
                }
            }
            if (got != NONE) {
                out.add(got);
            }
        }
        return out;
    }
}
