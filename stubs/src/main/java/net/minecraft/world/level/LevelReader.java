// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A readable level: blocks, heights, chunks, light and biomes, with plain answers. */
public interface LevelReader extends BlockGetter {
    ChunkAccess getChunk(int chunkX, int chunkZ);

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Every chunk counts as present here, while the game answers whether that chunk is loaded.
     */
    default boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunkAt(int x, int z) {
        return hasChunk(x >> 4, z >> 4);
    }

    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        return true;
    }

    default boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    default boolean isAreaLoaded(BlockPos center, int range) {
        return true;
    }

    boolean isClientSide();

    /**
     * Gives null here, unlike the game, which gives the level's registries.
     */
    default RegistryAccess registryAccess() {
        return null;
    }

    /**
     * Fixed at 63 for every level, where the game reads the level's own sea level.
     */
    default int getSeaLevel() {
        return 63;
    }

    /** The first y above the highest block of the column that the heightmap type counts. */
    default int getHeight(Heightmap.Types type, int x, int z) {
        // Scans the column from the top on each call instead of reading a stored heightmap, and a
        // column with no counted block gives getMinY().
        var counts = type.isOpaque();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, getMaxY(), z);
        for (int y = getMaxY(); y >= getMinY(); y--) {
            pos.set(x, y, z);
            if (counts.test(getBlockState(pos))) return y + 1;
        }
        return getMinY();
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    default boolean isWaterAt(BlockPos pos) {
        return !getFluidState(pos).isEmpty() && getFluidState(pos).getType().isSame(net.minecraft.world.level.material.Fluids.WATER);
    }

    default Holder<Biome> getBiome(BlockPos pos) {
        return getChunk(pos).getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    default Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        return getChunk(qx >> 2, qz >> 2).getNoiseBiome(qx, qy, qz);
    }

    // ---- light: the stand-in has no light engine; the sky is open above the highest block ----

    default boolean canSeeSky(BlockPos pos) {
        int top = getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
        // the highest block itself sees the sky unless it is solid (a crop or flower lets it through)
        return pos.getY() >= top || pos.getY() == top - 1 && !getBlockState(pos).isSolid();
    }

    default int getBrightness(LightLayer layer, BlockPos pos) {
        // Sky light is only 15 or 0 here, whereas the game's light engine spreads light and gives
        // the values in between.
        if (layer == LightLayer.SKY) return canSeeSky(pos) ? 15 : 0;
        return getLightEmission(pos);
    }

    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        return getRawBrightness(pos, 0);
    }

    default float getPathfindingCostFromLightLevels(BlockPos pos) {
        return getMaxLocalRawBrightness(pos) - 0.5F;
    }

    // ---- collision: boxes against solid blocks only ----

    default boolean noCollision(AABB box) {
        return noBlockCollision(null, box);
    }

    default boolean noCollision(Entity entity, AABB box) {
        return noBlockCollision(entity, box);
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    /**
     * The liquids flag is ignored here, so the result is the same as the two-argument form.
     */
    default boolean noCollision(Entity entity, AABB box, boolean liquids) {
        return noBlockCollision(entity, box);
    }

    default boolean noBlockCollision(Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.minX);
        int y0 = (int) Math.floor(box.minY);
        int z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.ceil(box.maxX) - 1;
        int y1 = (int) Math.ceil(box.maxY) - 1;
        int z1 = (int) Math.ceil(box.maxZ) - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    pos.set(x, y, z);
                    var state = getBlockState(pos);
                    // Blocks that are not solid are skipped without reading their collision shape,
                    // whereas the game tests the shape of every block.
                    if (state.isAir() || !state.isSolid()) continue;
                    for (AABB part : state.getCollisionShape(this, pos).toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) return false;
                    }
                }
            }
        }
        return true;
    }

    default boolean containsAnyLiquid(AABB box) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (!getFluidState(pos.set(x, y, z)).isEmpty()) return true;
                }
            }
        }
        return false;
    }

    /** The collision shapes (moved to their block) of the solid blocks that the box touches. */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    pos.set(x, y, z);
                    var state = getBlockState(pos);
                    if (state.isAir() || !state.isSolid()) continue;
                    VoxelShape shape = state.getCollisionShape(this, pos).move(x, y, z);
                    for (AABB part : shape.toAabbs()) {
                        if (part.intersects(box)) {
                            out.add(shape);
                            break;
                        }
                    }
                }
            }
        }
        return out;
    }
}
