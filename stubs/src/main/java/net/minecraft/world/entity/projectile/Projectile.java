// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A thrown or shot entity: owner, aim, and the hit callbacks its subclasses override. */
public class Projectile extends Entity {
    private Entity owner;
    private UUID ownerId;
    private boolean leftOwner;

    public Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** Makes a projectile with the factory, aims it along the shooter's rotation and adds it to the level. */
    public static <T extends Projectile> T spawnProjectileFromRotation(ProjectileFactory<T> factory, net.minecraft.server.level.ServerLevel level,
                                                                       net.minecraft.world.item.ItemStack stack,
                                                                       net.minecraft.world.entity.LivingEntity shooter, float z,
                                                                       float velocity, float inaccuracy) {
        T p = factory.create(level, shooter, stack);
        p.shootFromRotation(shooter, shooter.getXRot(), shooter.getYRot(), z, velocity, inaccuracy);
        level.addFreshEntity(p);
        return p;
    }

    @FunctionalInterface
    public interface ProjectileFactory<T extends Projectile> {
        T create(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LivingEntity shooter,
                 net.minecraft.world.item.ItemStack stack);
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
        this.ownerId = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        return owner;
    }

    public boolean ownedBy(Entity e) {
        return e != null && ownerId != null && ownerId.equals(e.getUUID());
    }

    /** Sets the motion along the given direction at the given speed; no spread. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // Inaccuracy is ignored here; Minecraft adds random spread scaled by it.
        Vec3 v = new Vec3(x, y, z).normalize().scale(velocity);
        setDeltaMovement(v);
        double h = v.horizontalDistance();
        setYRot((float) (Math.atan2(v.x, v.z) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(v.y, h) * 180.0 / Math.PI));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        // The roll offset and the shooter's own motion are ignored here; Minecraft applies both.
        Vec3 dir = Vec3.directionFromRotation(xRot, yRot);
        shoot(dir.x, dir.y, dir.z, velocity, inaccuracy);
    }

    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.ENTITY) {
            onHitEntity((EntityHitResult) result);
        } else if (result.getType() == HitResult.Type.BLOCK) {
            onHitBlock((BlockHitResult) result);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }

    protected ProjectileDeflection hitTargetOrDeflectSelf(HitResult result) {
        onHit(result);
        return ProjectileDeflection.NONE;
    }

    /** Only what can be picked (living things, and entities that say so) is hit. */
    protected boolean canHitEntity(Entity target) {
        return target.isAlive() && target.isPickable() && !target.isSpectator() && (leftOwner || target != owner);
    }

    protected void updateRotation() {
        Vec3 v = getDeltaMovement();
        double h = v.horizontalDistance();
        setXRot((float) (Math.atan2(v.y, h) * 180.0 / Math.PI));
        setYRot((float) (Math.atan2(v.x, v.z) * 180.0 / Math.PI));
    }

    @Override
    public void tick() {
        // The owner stays out of the hit test until it is clear of the box the projectile sweeps this tick, inflated by 1.
        if (!leftOwner && owner != null
                && !owner.getBoundingBox().intersects(getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0))) {
            leftOwner = true;
        }
        super.tick();
    }
}
