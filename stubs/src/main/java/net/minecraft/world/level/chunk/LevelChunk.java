// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A chunk of a loaded level. Its blocks and block entities are the level's own (kept by position
 * there); the chunk adds its structures, biomes, heightmaps and attachments.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level.getMinY(), level.getHeight());
        this.level = level;
    }

    @Override
    protected Holder<Biome> generatedBiome(int qx, int qy, int qz) {
        if (level instanceof ServerLevel server) {
            ServerChunkCache chunks = server.getChunkSource();
            return chunks.getGenerator().getBiomeSource().getNoiseBiome(qx, qy, qz, chunks.randomState().sampler());
        }
        return level.registryAccess() == null ? null
                : level.registryAccess().lookupOrThrow(Registries.BIOME).get(Biomes.PLAINS).orElse(null);
    }

    @Override
    public Level getLevel() {
        return level;
    }

    private BlockPos world(BlockPos pos) {
        return new BlockPos(chunkPos.getMinBlockX() + (pos.getX() & 15), pos.getY(), chunkPos.getMinBlockZ() + (pos.getZ() & 15));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(world(pos));
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // Unlike Minecraft, which returns null and changes nothing when the state is already
        // there, this always returns the old state and marks the chunk unsaved.
        BlockState old = getBlockState(pos);
        level.setBlock(world(pos), state, flags);
        markUnsaved();
        return old;
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        level.removeBlockEntity(world(pos));
    }

    /** The block entities standing in this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return level.blockEntitiesInChunk(chunkPos);
    }
}
