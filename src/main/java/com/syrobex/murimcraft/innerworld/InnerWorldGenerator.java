/*
 * Generates empty terrain in a single fixed biome, with no structures and no mob spawns at
 * generation. For each chunk, buildTerrain fills every column that Plots.wall picks with barrier
 * from the chunk's minimum to maximum Y. It then places the island only in the chunk that holds
 * its cell's centre column. Every placement goes through put, which keeps the two worldgen
 * heightmaps in step with the blocks. Base-height queries see only air at the world's minimum Y.
 */
package com.syrobex.murimcraft.innerworld;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.jspecify.annotations.Nullable;

/**
 * Plot worlds: the void, with a barrier wall around each plot's 100×100
 * footprint and a small island at the centre of each cell.
 */
public final class InnerWorldGenerator extends ChunkGenerator {
    /**
     * Only the biome is serialised; everything else about the layout comes from the Plots
     * constants.
     */
    public static final MapCodec<InnerWorldGenerator> CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    Biome.CODEC.fieldOf("biome").forGetter(g -> g.biome)
            ).apply(i, i.stable(InnerWorldGenerator::new)));

    private final Holder<Biome> biome;

    public InnerWorldGenerator(Holder<Biome> biome) {
        // A FixedBiomeSource reports this one biome at every position.
        super(new FixedBiomeSource(biome));
        this.biome = biome;
    }

    @Override protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> s, RandomState r, long seed) {
        // Passing an empty stream of structure sets means no structures are ever placed.
        return ChunkGeneratorStructureState.createForFlat(r, seed, getOrigin(r), biomeSource, Stream.empty());
    }

    @Override public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender,
                                                                 RandomState randomState, StructureManager structures,
                                                                 BiomeManager biomes, @Nullable WorldGenRegion carverBiomeRegion,
                                                                 Set<Holder<Biome>> possibleBiomes) {
        // The chunk covers x0..x0+15 and z0..z0+15; the loops below use local 0..15 offsets from
        // these.
        int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
        int minY = chunk.getMinY(), maxY = chunk.getMaxY();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        BlockState barrier = Blocks.BARRIER.defaultBlockState();

        // The boundary is a barrier wall spanning the full height.
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                // Plots.wall takes world coordinates, so the ring falls at the same place no
                // matter which chunk draws it.
                if (!Plots.wall(x0 + lx, z0 + lz)) continue;
                // maxY is inclusive here, so the topmost layer is also barrier.
                for (int y = minY; y <= maxY; y++) {
                    put(chunk, at.set(lx, y, lz), barrier);
                }
            }
        }

        // Only the chunk holding the cell's centre column gets the island.
        int cx = Plots.centre(Plots.cellOf(x0 + 8));
        int cz = Plots.centre(Plots.cellOf(z0 + 8));
        // Each centre is cell*2048+8, which is always 8 mod 16, so only one chunk matches and the
        // island sits at local 8. Example: chunk x=128 has x0=2048;
        // cellOf(2056)=floorDiv(3072,2048)=1 and centre(1)=2056, and 2056>>4=128, so it matches.
        // The island reaches local 5..11 and the tree 8..12, so nothing crosses a chunk edge.
        if (cx >> 4 == chunk.getPos().x() && cz >> 4 == chunk.getPos().z()) {
            island(chunk, cx & 15, cz & 15, at);
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /** One oak on a small rounded patch of grass. */
    static void island(ChunkAccess chunk, int ox, int oz, BlockPos.MutableBlockPos at) {
        // The island's grass sits at Y 64, with layers below it narrowing downwards.
        int top = Plots.ISLAND_TOP;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Squared distance decides the shape: (3,1) gives 10 and is kept, while (3,2)
                // gives 13 and (3,3) gives 18, so both are dropped.
                int d2 = dx * dx + dz * dz;
                if (d2 > 11) continue; // rounded off, not a knob
                put(chunk, at.set(ox + dx, top, oz + dz), Blocks.GRASS_BLOCK.defaultBlockState());
                put(chunk, at.set(ox + dx, top - 1, oz + dz), Blocks.DIRT.defaultBlockState());
                // A second dirt layer sits under d2≤5, stone under d2≤2, and a single cobblestone
                // under the centre at top-4.
                if (d2 <= 5) put(chunk, at.set(ox + dx, top - 2, oz + dz), Blocks.DIRT.defaultBlockState());
                if (d2 <= 2) put(chunk, at.set(ox + dx, top - 3, oz + dz), Blocks.STONE.defaultBlockState());
            }
        }
        put(chunk, at.set(ox, top - 4, oz), Blocks.COBBLESTONE.defaultBlockState());

        // At (+2,+2), d2=8, so the trunk stands on grass that has one dirt layer below it.
        int tx = ox + 2, tz = oz + 2; // the tree stands off the centre
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState()
                .setValue(LeavesBlock.PERSISTENT, true);
        // The canopy is radius 2 at top+3 and top+4 with the four corners cut, radius 1 at top+5,
        // plus one leaf at top+6. The leaves are persistent, so they do not decay.
        for (int y = top + 3; y <= top + 5; y++) {
            int r = y == top + 5 ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (r == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2) continue;
                    put(chunk, at.set(tx + dx, y, tz + dz), leaves);
                }
            }
        }
        put(chunk, at.set(tx, top + 6, tz), leaves);
        // The trunk is placed after the leaves so that the logs overwrite the leaves at top+3 and
        // top+4 in the trunk column.
        for (int y = top + 1; y <= top + 4; y++) {
            put(chunk, at.set(tx, y, tz), Blocks.OAK_LOG.defaultBlockState());
        }
        // Dirt under the trunk instead of grass.
        put(chunk, at.set(tx, top, tz), Blocks.DIRT.defaultBlockState());
    }

    /** Sets the block and updates the worldgen heightmaps for it. */
    private static void put(ChunkAccess chunk, BlockPos.MutableBlockPos at, BlockState state) {
        // at is shared and mutated by the callers, so its coordinates are read right away; & 15
        // keeps the heightmap column inside 0..15.
        chunk.setBlockState(at, state);
        chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG)
                .update(at.getX() & 15, at.getY(), at.getZ() & 15, state);
        chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG)
                .update(at.getX() & 15, at.getY(), at.getZ() & 15, state);
    }

    /**
     * Nothing spawns during generation, and the sea level of -64 lies below the minimum Y of 0.
     */
    @Override public void spawnOriginalMobs(WorldGenRegion region) {}
    @Override public int getGenDepth() { return 256; }
    @Override public int getSeaLevel() { return -64; }
    @Override public int getMinY() { return Plots.VOID_Y; }
    /**
     * Spawn is at Y 65, one block above the island's grass.
     */
    @Override public int getSpawnHeight(LevelHeightAccessor heightAccessor) { return Plots.ISLAND_TOP + 1; }
    /**
     * With no base terrain, every column's height is the world's minimum Y.
     */
    @Override public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor h, RandomState r) {
        return h.getMinY();
    }
    @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState random) {
        // The array holds one entry per block of world height, all air.
        BlockState[] air = new BlockState[heightAccessor.getHeight()];
        Arrays.fill(air, Blocks.AIR.defaultBlockState());
        return new NoiseColumn(heightAccessor.getMinY(), air);
    }

    @Override public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos,
                                             SamplerContext sc) {
        // Shows the plot cell indices of the viewed position, for example x=2056 shows cell 1.
        info.add("Inner world plot cell " + Plots.cellOf(pos.getX()) + ", " + Plots.cellOf(pos.getZ()));
    }
}
