// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** A ray from one point to another and what counts as a hit along it. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public CollisionContext getCollisionContext() {
        return collisionContext;
    }

    /** Whether a ray stops in a block with this state and fluid. */
    public boolean hits(BlockState state, FluidState fluidState) {
        boolean blockHit = switch (block) {
            case COLLIDER -> state.isSolid();
            case OUTLINE, VISUAL -> !state.isAir() && !state.liquid();
            // Same test as COLLIDER; Minecraft hits only blocks tagged fall-damage resetting.
            case FALLDAMAGE_RESETTING -> state.isSolid();
        };
        if (blockHit) return true;
        return switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY -> fluidState.isSource();
            case ANY -> !fluidState.isEmpty();
            case WATER -> fluidState.getType().isSame(net.minecraft.world.level.material.Fluids.WATER);
        };
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL,
        FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER
    }
}
