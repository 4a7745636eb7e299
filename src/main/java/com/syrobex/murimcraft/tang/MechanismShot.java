package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.entity.MurimEntities;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One mechanism projectile. An ordinary shot damages what it hits; a thunder sphere flies a set
 * distance, or until it hits something, and then bursts.
 */
public class MechanismShot extends ThrowableItemProjectile {

    /** Damage dealt on hit, or by the thunder burst. */
    private float damage = 3.0f;

    /** Thunder only — how far the sphere travels before it bursts. */
    private double stop;
    /**
     * Set only through thunder(). These fields are not saved, which matches shouldBeSaved
     * returning false.
     */
    private boolean thunder;
    /**
     * ZERO is a sentinel for "not yet ticked". The start is compared by identity, so it is
     * captured from the position on the first tick.
     */
    private Vec3 start = Vec3.ZERO;

    public MechanismShot(EntityType<? extends MechanismShot> type, Level level) {
        super(type, level);
    }

    public MechanismShot(ServerLevel level, @Nullable LivingEntity owner, ItemStack ammo) {
        super(MurimEntities.MECHANISM_SHOT.get(), owner, level, ammo);
    }

    public MechanismShot damage(float amount) { this.damage = amount; return this; }

    /** Arm this shot as a thunder sphere that travels {@code blocks} (at least one) and then bursts. */
    public MechanismShot thunder(double blocks) {
        this.thunder = true;
        // A burst distance of at least 1 stops a point-blank sphere from bursting on its very
        // first tick.
        this.stop = Math.max(1, blocks);
        setNoGravity(true);
        return this;
    }

    /** Arm this shot as a needle of the cone; needles fly straight, without gravity. */
    public MechanismShot needle() { this.setNoGravity(true); return this; }

    @Override protected Item getDefaultItem() { return MurimItems.MECHANISM_BOLT.get(); }

    @Override protected double getDefaultGravity() { return isNoGravity() ? 0 : 0.02D; }

    @Override
    public void tick() {
        // The start is captured before super.tick() moves the shot, so the distance travelled is
        // measured from the spawn point.
        if (start == Vec3.ZERO) start = position();
        super.tick();
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        // The distance is checked after the move, so a sphere can go past stop by up to one tick
        // of travel before it bursts.
        if (thunder && position().distanceTo(start) >= stop) {
            TangTraps.blast(level, position(), 3.0, damage, getOwner());
            discard();
            return;
        }
        // Shots older than 80 ticks are removed, so misses do not linger.
        if (tickCount > 80) discard();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // A thunder sphere does no direct hit damage. onHit makes it burst instead.
        if (!(level() instanceof ServerLevel level) || thunder) return;
        Entity victim = result.getEntity();
        Entity owner = getOwner();
        if (owner != null && victim == owner) return;
        // A hit on the owner is ignored, as is a player-to-player hit when TangTraps.sees says the
        // shooter sees the target. The shot then keeps going.
        if (victim instanceof LivingEntity mob && owner instanceof ServerPlayer by
                && mob instanceof ServerPlayer hitPlayer && TangTraps.sees(by, hitPlayer)) return;
        victim.hurtServer(level, level.damageSources().thrown(this, owner), damage);
        discard();
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        if (thunder) {
            // A thunder sphere bursts on any impact.
            TangTraps.blast(level, position(), 3.0, damage, getOwner());
            discard();
            return;
        }
        // Ordinary shots are removed on a block or entity hit.
        if (result.getType() != HitResult.Type.MISS) discard();
    }

    // Shots are transient and never saved with the world.
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); }
    @Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); }
}
