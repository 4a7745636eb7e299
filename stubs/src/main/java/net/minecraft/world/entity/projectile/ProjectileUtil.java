// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Hit tests against the entities of a level (blocks are not tested by the stand-in). */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The first entity along the projectile's motion this tick, or a miss at the end of the motion. */
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 from = projectile.position();
        Vec3 to = from.add(projectile.getDeltaMovement());
        AABB box = projectile.getBoundingBox().expandTowards(projectile.getDeltaMovement()).inflate(1.0);
        EntityHitResult hit = getEntityHitResult(projectile, from, to, box, filter, Double.MAX_VALUE);
        if (hit != null) {
            return hit;
        }
        return BlockHitResult.miss(to, net.minecraft.core.Direction.getNearest(projectile.getDeltaMovement()),
            net.minecraft.core.BlockPos.containing(to));
    }

    /** The nearest entity (other than the source) whose box the segment crosses, within the distance. */
    public static EntityHitResult getEntityHitResult(Entity source, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
                                                     double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity found = null;
        Vec3 at = null;
        for (Entity e : source.level().getEntities(source, box, filter)) {
            AABB eb = e.getBoundingBox().inflate(0.3);
            java.util.Optional<Vec3> clip = eb.clip(from, to);
            if (eb.contains(from)) {
                if (best >= 0.0) {
                    found = e;
                    at = clip.orElse(from);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best || best == 0.0 && found == null) {
                    found = e;
                    at = clip.get();
                    best = d;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, at);
    }
}
