// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob mob;
    protected final Class<T> avoidClass;
    protected final float maxDist;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeed, double sprintSpeed) {
        this(mob, avoidClass, e -> true, maxDist, walkSpeed, sprintSpeed, e -> true);
    }

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, Predicate<LivingEntity> avoidPredicate, float maxDist,
                           double walkSpeed, double sprintSpeed, Predicate<LivingEntity> predicateOnAvoidEntity) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDist = maxDist;
    }

    @Override
    public boolean canUse() {
        // The goal never starts and drops the speeds and predicates, whereas the game's goal flees
        // from nearby matching entities.
        return false;
    }
}
