package com.syrobex.murimcraft.item;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A weapon you throw and pull back: it flies out, strikes what it hits, then
 * reels back to the thrower's hand and is caught there.
 */
public abstract class ChainWeapon extends ThrowableItemProjectile {
	/** Hard ceiling so a lost one still despawns. */
	static final int MAX_LIFE = 60;
	/** How close the ball has to get to the hand to stop being a projectile. */
	static final double CATCH = 1.3;

	/**
	 * Synced so the client can see the turn-around and steer the ball home too, not just the
	 * server.
	 */
	private static final EntityDataAccessor<Boolean> RETURNING =
			SynchedEntityData.defineId(ChainWeapon.class, EntityDataSerializers.BOOLEAN);

	protected ChainWeapon(EntityType<? extends ChainWeapon> type, Level level) {
		super(type, level);
	}

	protected ChainWeapon(EntityType<? extends ChainWeapon> type, ServerLevel level, LivingEntity owner, ItemStack stack) {
		super(type, owner, level, stack);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		// Every throw starts outbound; reel is the only place this is set true.
		data.define(RETURNING, false);
	}

	/** Per-item, from the component, with the subclass default as fallback. */
	public ChainWeaponStats stats() {
		// A stack without the component, or one whose data failed to decode, still flies with the
		// subclass numbers.
		ChainWeaponStats s = getItem().get(MurimItems.CHAIN_WEAPON.get());
		return s != null ? s : defaultStats();
	}

	protected abstract ChainWeaponStats defaultStats();

	/** Played when it turns around and starts coming back. */
	protected abstract void reelSound();

	/** Caught back in the hand. */
	protected abstract void catchSound(Entity owner);

	/** Hit a block and is now coming back. */
	protected abstract void blockSound();

	/** Dealing the damage is the concrete weapon's decision. */
	protected abstract void strike(ServerLevel level, Entity target);

	/** Some weight, so it arcs instead of flying straight. */
	@Override
	protected double getDefaultGravity() {
		// Read per tick from the stack, so changing the component changes the arc with no separate
		// copy to keep in step.
		return stats().gravity();
	}

	public boolean returning() {
		return entityData.get(RETURNING);
	}

	/** Turn around. Idempotent. */
	void reel() {
		if (returning()) return;
		entityData.set(RETURNING, true);
		reelSound();
	}

	/**
	 * Where the cord leaves the hand: a little below the eye.
	 */
	public static Vec3 hand(Entity owner) {
		return owner.getEyePosition().add(0.0, -0.45, 0.0);
	}

	@Override
	public void tick() {
		Entity owner = getOwner();
		ChainWeaponStats s = stats();
		// Only the server may discard for distance or age; the client just follows what the server
		// keeps.
		if (!level().isClientSide()) {
			/* the owner left, or it has travelled out of reach, or it never came back */
			if (owner == null || !owner.isAlive() || owner.level() != level()
					|| distanceTo(owner) > s.range() * 3.0F || tickCount > MAX_LIFE) {
				discard();
				return;
			}
		}
		if (returning()) {
			if (owner == null) return;
			// On the way back it passes through blocks, so terrain cannot trap it between the
			// target and the hand.
			noPhysics = true;
			Vec3 to = hand(owner).subtract(position());
			double d = to.length();
			// Caught within 1.3 blocks of the hand; this must stay above the largest reel step, or
			// a fast return could overshoot and never land inside it.
			if (d < CATCH) {
				if (!level().isClientSide()) {
					catchSound(owner);
					discard();
				}
				return;
			}
			/* Steer as well as move: the hand moves, a fixed course does not */
			Vec3 step = to.scale(Math.min(s.reel(), d) / d);
			setDeltaMovement(step);
			// Moved by hand, not by super.tick(), so gravity and hit tests are skipped while
			// returning.
			setPos(position().add(step));
			updateRotation();
			return;
		}
		super.tick();
		/* Pull it back either at full reach or after going as long as it can have */
		if (!level().isClientSide() && isAlive() && owner != null
				&& (distanceTo(owner) >= s.range() || tickCount > s.maxOutTicks())) {
			reel();
		}
	}

	@Override
	protected boolean canHitEntity(Entity entity) {
		/* nothing is hit on the way back, and never the owner */
		return !returning() && entity != getOwner() && super.canHitEntity(entity);
	}

	@Override
	protected void onHitEntity(EntityHitResult hit) {
		super.onHitEntity(hit);
		// Damage is dealt only on the server; the client still calls reel, which only flips the
		// synced flag.
		if (level() instanceof ServerLevel server) strike(server, hit.getEntity());
		reel();
	}

	@Override
	protected void onHitBlock(BlockHitResult hit) {
		super.onHitBlock(hit);
		// Checked before reel, so a block hit while already returning stays silent.
		if (!returning()) blockSound();
		reel();
	}

	/**
	 * The hand the owner is holding this weapon's item in, or null if neither.
	 */
	protected @Nullable InteractionHand heldHand(LivingEntity owner) {
		if (owner.getMainHandItem().is(getItem().getItem())) return InteractionHand.MAIN_HAND;
		if (owner.getOffhandItem().is(getItem().getItem())) return InteractionHand.OFF_HAND;
		return null;
	}

	protected void sound(SoundEvent sound, Vec3 at, float volume, float pitch) {
		level().playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
	}

	@Override
	public boolean shouldBeSaved() {
		// Never written to disk; a head still in flight at save is gone rather than left reloading
		// with no owner.
		return false;
	}
}
