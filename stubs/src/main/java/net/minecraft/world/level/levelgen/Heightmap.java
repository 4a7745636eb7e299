// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The highest block of each column of a chunk that counts for one kind of height. */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] data = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(data, chunk.getMinY());
    }

    /** Notes a block set at chunk-local x, z; true when the column's height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int i = (x & 15) + (z & 15) * 16;
        int first = data[i];
        if (y < first - 1) return false;
        if (type.isOpaque().test(state)) {
            if (y >= first) {
                data[i] = y + 1;
                return true;
            }
            return false;
        }
        if (y == first - 1) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int minY = chunk.getMinY();
            for (int yy = y - 1; yy >= minY; yy--) {
                pos.set(x, yy, z);
                if (type.isOpaque().test(chunk.getBlockState(pos))) {
                    data[i] = yy + 1;
                    return true;
                }
            }
            data[i] = minY;
            return true;
        }
        return false;
    }

    public enum Types {
        WORLD_SURFACE_WG,
        WORLD_SURFACE,
        OCEAN_FLOOR_WG,
        OCEAN_FLOOR,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES;

        /**
         * Which blocks count for this height: any block for the surfaces and motion blocking, no
         * fluid for the ocean floor, and no leaves for motion blocking without leaves.
         */
        public Predicate<BlockState> isOpaque() {
            // Minecraft counts for motion blocking only blocks that block motion or hold fluid,
            // and for ocean floor only those blocking motion.
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE, MOTION_BLOCKING -> state -> state != null && !state.isAir();
                case OCEAN_FLOOR_WG, OCEAN_FLOOR -> state -> state != null && !state.isAir() && state.getFluidState().isEmpty();
                case MOTION_BLOCKING_NO_LEAVES -> state -> state != null && !state.isAir() && !(state.getBlock() instanceof LeavesBlock);
            };
        }
    }
}
