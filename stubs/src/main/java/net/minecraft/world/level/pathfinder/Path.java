// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/** A found path: where it leads and whether it reaches there. The stand-in keeps no nodes. */
public class Path {
    private final BlockPos target;
    private final boolean reached;
    private boolean done;

    public Path(BlockPos target, boolean reached) {
        this.target = target;
        this.reached = reached;
    }

    public BlockPos getTarget() {
        return target;
    }

    public boolean canReach() {
        return reached;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone() {
        this.done = true;
    }

    public int getNodeCount() {
        return 0;
    }

    public int getNextNodeIndex() {
        return 0;
    }

    /** The stand-in keeps no nodes; every node answers the target. */
    public BlockPos getNodePos(int index) {
        return target;
    }

    /**
     * Always 0 here, whereas Minecraft measures from the path's end to its target.
     */
    public float getDistToTarget() {
        return 0.0F;
    }
}
