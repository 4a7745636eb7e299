// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/** Keeps where the mob was told to go; there is no pathfinding, so no path is ever found. */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private BlockPos targetPos;
    private double speedModifier;
    private float maxVisitedNodesMultiplier = 1.0F;
    private float requiredPathLength = 16.0F;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * Always returns true and only records the target block, whereas the game returns false when
     * it cannot build a path.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.targetPos = BlockPos.containing(x, y, z);
        this.speedModifier = speed;
        return true;
    }

    public boolean moveTo(double x, double y, double z, int accuracy, double speed) {
        return moveTo(x, y, z, speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    /**
     * Fails for every path, and every createPath gives null, whereas the game builds paths from
     * the level's blocks.
     */
    public boolean moveTo(Path path, double speed) {
        return false;
    }

    public Path createPath(BlockPos pos, int accuracy) {
        return null;
    }

    public Path createPath(BlockPos pos, int reachRange, int maxDistance) {
        return null;
    }

    public Path createPath(java.util.Set<BlockPos> targets, int accuracy) {
        return null;
    }

    public Path createPath(double x, double y, double z, int accuracy) {
        return null;
    }

    public Path createPath(Entity entity, int accuracy) {
        return null;
    }

    public Path getPath() {
        return null;
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public boolean isDone() {
        return targetPos == null;
    }

    public boolean isInProgress() {
        return targetPos != null;
    }

    public void stop() {
        this.targetPos = null;
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }

    public void setMaxVisitedNodesMultiplier(float m) {
        this.maxVisitedNodesMultiplier = m;
    }

    public void resetMaxVisitedNodesMultiplier() {
        this.maxVisitedNodesMultiplier = 1.0F;
    }

    public void setRequiredPathLength(float length) {
        this.requiredPathLength = length;
    }

    public void tick() {
    }
}
