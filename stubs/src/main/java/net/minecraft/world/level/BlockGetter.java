// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Something that answers block states and block entities by position. */
public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    default int getMaxLightLevel() {
        return 15;
    }

    /**
     * Walks the ray in short steps and stops at the first block that the context counts as a hit
     * (solid blocks for COLLIDER, any non-air block for OUTLINE and VISUAL, and source fluids when asked).
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 d = to.subtract(from);
        double length = d.length();
        Direction facing = length < 1.0E-7 ? Direction.UP : Direction.getNearest(-d.x, -d.y, -d.z);
        if (length < 1.0E-7) return BlockHitResult.miss(to, facing, BlockPos.containing(to));
        // Samples every 0.05 blocks and tests whole cells, so a clipped corner can be missed and
        // hit points are approximate; Minecraft walks every cell exactly against block shapes.
        int steps = (int) Math.ceil(length / 0.05);
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(d.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at);
            if (pos.equals(last)) continue;
            last = pos;
            if (context.hits(getBlockState(pos), getFluidState(pos))) {
                return new BlockHitResult(at, faceEntered(last, at, d), pos, false);
            }
        }
        return BlockHitResult.miss(to, facing, BlockPos.containing(to));
    }

    private static Direction faceEntered(BlockPos pos, Vec3 at, Vec3 d) {
        double fx = at.x - pos.getX();
        double fy = at.y - pos.getY();
        double fz = at.z - pos.getZ();
        double bx = d.x > 0 ? fx : 1 - fx;
        double by = d.y > 0 ? fy : 1 - fy;
        double bz = d.z > 0 ? fz : 1 - fz;
        if (bx <= by && bx <= bz) return d.x > 0 ? Direction.WEST : Direction.EAST;
        if (by <= bz) return d.y > 0 ? Direction.DOWN : Direction.UP;
        return d.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }
}
