package com.syrobex.murimcraft.village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Where a resident may stand still: a firm floor, room for the body, and no drop beside it.
 * Positions are feet positions, the block the body stands in.
 */
public final class Footing {

    /** A side counts as a drop when there is no floor within this many blocks below it. */
    private static final int DROP = 2;

    private Footing() {
    }

    /** The block the entity's feet are in. */
    public static BlockPos feet(Entity entity) {
        // The small nudge up keeps a Y a hair below a whole number, as rounding can give on a full
        // block, naming the block above the floor rather than the floor itself.
        return BlockPos.containing(entity.getX(), entity.getY() + 0.01, entity.getZ());
    }

    /** A firm floor under {@code feet}, and the feet and head blocks free and dry. */
    public static boolean standable(Level level, BlockPos feet) {
        BlockPos below = feet.below();
        BlockState floor = level.getBlockState(below);
        if (!floor.isFaceSturdy(level, below, Direction.UP)) return false;
        return open(level, feet) && open(level, feet.above());
    }

    /** Whether any side of {@code feet} falls away more than {@value #DROP} blocks. */
    public static boolean edgy(Level level, BlockPos feet) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.relative(d);
            // A wall beside the feet is no edge.
            if (!open(level, side)) continue;
            boolean floor = false;
            // Looks DROP + 1 = 3 blocks down. A side is an edge only when none of those holds
            // fluid or has a sturdy top, so the fall there is 3 or more.
            for (int down = 1; down <= DROP + 1 && !floor; down++) {
                BlockPos p = side.below(down);
                // Fluid counts as floor, so the shore of a pond or river is not an edge.
                floor = !level.getBlockState(p).getFluidState().isEmpty() ? true
                        : level.getBlockState(p).isFaceSturdy(level, p, Direction.UP);
            }
            if (!floor) return true;
        }
        return false;
    }

    /** Standable and away from any edge. */
    public static boolean settled(Level level, BlockPos feet) {
        return standable(level, feet) && !edgy(level, feet);
    }

    /**
     * The settled spot nearest {@code from}, searched within {@code radius} blocks across and
     * {@code dy} up or down, or null if there is none.
     */
    public static @Nullable BlockPos nearestSettled(Level level, BlockPos from, int radius, int dy) {
        // Distances are squared. A position at or beyond the best so far is skipped before any
        // block is read, so ties keep the first found. The box holds (2r+1)^2(2dy+1) positions:
        // 2023 for radius 8 and dy 3.
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = -dy; y <= dy; y++) {
                    double dist = x * x + z * z + y * y;
                    if (dist >= bestDist) continue;
                    p.set(from.getX() + x, from.getY() + y, from.getZ() + z);
                    // Positions in unloaded chunks are skipped rather than loaded, so a spot there
                    // is never returned.
                    if (!level.hasChunkAt(p)) continue;
                    if (settled(level, p)) {
                        // p is reused for every position, so the match is copied.
                        best = p.immutable();
                        bestDist = dist;
                    }
                }
            }
        }
        return best;
    }

    private static boolean open(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // Open means nothing to collide with and no fluid: a flower is open, water is not.
        return s.getCollisionShape(level, pos).isEmpty() && s.getFluidState().isEmpty();
    }
}
