package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.war.WarAtlas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Samples a {@value #CHUNKS}x{@value #CHUNKS}-chunk window of the level's surface as war map atlas
 * samples: height and map colour per sampled column.
 */
public final class WarMapCapture {

    public static final int CHUNKS = 16;
    public static final int CELL = 2;
    /** Block stride between sampled columns. */
    private static final int STRIDE = 2;

    /** A measured window: the board origin chunk and the chunk samples. */
    public record Frame(int originX, int originZ, List<WarAtlas.Sample> samples) {}

    private WarMapCapture() {}

    public static Frame survey(ServerLevel level) {
        ChunkPos at = window(level);
        // The origin is the window corner moved back by half a window, while sampling starts at
        // the corner itself; the frame's origin and its samples do not share a corner.
        int originX = at.x() - CHUNKS / 2;
        int originZ = at.z() - CHUNKS / 2;
        List<WarAtlas.Sample> samples = new ArrayList<>(CHUNKS * CHUNKS);
        for (int dx = 0; dx < CHUNKS; dx++) {
            for (int dz = 0; dz < CHUNKS; dz++) {
                ChunkAccess chunk = level.getChunk(at.x() + dx, at.z() + dz);
                samples.add(sample(chunk));
            }
        }
        return new Frame(originX, originZ, List.copyOf(samples));
    }

    /**
     * Searches square rings of candidate windows (rings 2 to 10) for the one touching the most
     * land kinds, stopping after a ring once all four kinds have been found.
     */
    private static ChunkPos window(ServerLevel level) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        BiomeSource biomes = generator.getBiomeSource();
        BiomeResolver sampler = biomes.createUncachedResolver(level.getChunkSource().randomState());

        // If every candidate scores -1 or less, which cannot happen since scores start at 0, the
        // window falls back to chunk (32,32). The first candidate always replaces this default.
        int bestScore = -1, bestX = 32, bestZ = 32;
        for (int ring = 2; ring <= 10; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue; // the ring's rim only
                    // Candidates lie on an 8-chunk grid around chunk 16; ring 2 reaches chunks 0
                    // to 32, and ring 10 reaches -64 to 96.
                    int cx = 16 + dx * 8, cz = 16 + dz * 8;
                    int score = score(biomes, sampler, cx, cz);
                    if (score > bestScore) {
                        bestScore = score;
                        bestX = cx;
                        bestZ = cz;
                    }
                }
            }
            // The search only stops between rings, so a better later window in the same ring still
            // wins. Ties keep the earliest candidate because the score must be strictly greater.
            if (bestScore >= 4) break; // all four land kinds found
        }
        return new ChunkPos(bestX, bestZ);
    }

    /** How many distinct land kinds touch a window, oceans and rivers counting once between
     *  them. */
    private static int score(BiomeSource biomes, BiomeResolver sampler, int cx, int cz) {
        boolean water = false, forest = false, mountain = false, plains = false;
        for (int dx = 0; dx < CHUNKS; dx += 4) {
            for (int dz = 0; dz < CHUNKS; dz += 4) {
                // A 4x4 grid of points every 4 chunks, each at a chunk centre; biomes are read at
                // a fixed height of 80.
                int x = (cx + dx) * 16 + 8, z = (cz + dz) * 16 + 8;
                var biome = sampler.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(80), QuartPos.fromBlock(z));
                if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER)) water = true;
                if (biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_TAIGA) || biome.is(BiomeTags.IS_JUNGLE)) forest = true;
                if (biome.is(BiomeTags.IS_MOUNTAIN)) mountain = true;
                // Plains are found by the biome key's path text rather than by a tag; a biome with
                // no key gets "" and matches nothing.
                String path = biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("");
                if (path.contains("plains") || path.contains("meadow") || biome.is(BiomeTags.IS_SAVANNA)) plains = true;
            }
        }
        return (water ? 1 : 0) + (forest ? 1 : 0) + (mountain ? 1 : 0) + (plains ? 1 : 0);
    }

    private static WarAtlas.Sample sample(ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        int n = 16 / STRIDE;
        byte[] columns = new byte[n * n * 2];
        int i = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx < 16; lx += STRIDE) {
            for (int lz = 0; lz < 16; lz += STRIDE) {
                // The top block of the column by the world surface heightmap.
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz) - 1;
                if (y < chunk.getMinY()) y = chunk.getMinY();
                cursor.set(pos.getMinBlockX() + lx, y, pos.getMinBlockZ() + lz);
                BlockState state = chunk.getBlockState(cursor);
                MapColor color = state.getBlock().defaultMapColor();
                // The low 6 bits hold the map colour id, and bit 7 marks water, so the client can
                // tell water apart whatever shade it is drawn in.
                int id = color == null ? 0 : (color.id & 0x3F);
                if (color == MapColor.WATER) id |= 0x80;
                // The height is shifted by 64 and clamped to 0..255 to fit one unsigned byte: y
                // -64 becomes 0, and y 191 or above becomes 255.
                columns[i++] = (byte) Math.max(0, Math.min(255, y + 64));
                columns[i++] = (byte) id;
            }
        }
        return new WarAtlas.Sample(pos.x(), pos.z(), CELL, columns);
    }
}
