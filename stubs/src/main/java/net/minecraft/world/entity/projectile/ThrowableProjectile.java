// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    /** Starts at the owner's eyes; without an owner the caller places it. */
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity owner, Level level) {
        this(type, level);
        if (owner != null) {
            setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        }
        setOwner(owner);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    /** Flies along its motion: hits the first entity in the way, then moves, slows and falls. Blocks are not hit. */
    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) {
            return;
        }
        net.minecraft.world.phys.HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            hitTargetOrDeflectSelf(hit);
        }
        if (isRemoved()) {
            return;
        }
        net.minecraft.world.phys.Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        // No water drag here; Minecraft slows throwables by 0.8 in water.
        setDeltaMovement(v.scale(0.99).add(0.0, -getGravity(), 0.0));
        updateRotation();
    }
}
