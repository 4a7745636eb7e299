/*
 * A server-driven humanoid body with no movement of its own. Its server tick skips travel and
 * gravity and runs only swing, hurt and damage-cooldown countdowns, death, fire, staggered block
 * effects, potion effects and attacker expiry. Its client tick follows position interpolation,
 * except when the dead body slides by the decaying impulse packed into the synced FALL value.
 * Sect, mass tag, the free flag and the fall impulse are synced entity data. The plain public
 * fields are never sent to clients. The static tickNanos is shared by every puppet.
 */
package com.syrobex.murimcraft.war.mass;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** 진영전 군세의 허수아비 몸. 움직임은 디렉터가 맡는다. */
public class WarPuppet extends LivingEntity {

    /**
     * Kept as a string; sect() parses it back and falls back to the same default id when parsing
     * fails.
     */
    private static final EntityDataAccessor<String> SECT =
            SynchedEntityData.defineId(WarPuppet.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> MASS_TAG =
            SynchedEntityData.defineId(WarPuppet.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FREE =
            SynchedEntityData.defineId(WarPuppet.class, EntityDataSerializers.BOOLEAN);
    /** 쓰러진 방향|세기. */
    private static final EntityDataAccessor<Integer> FALL =
            SynchedEntityData.defineId(WarPuppet.class, EntityDataSerializers.INT);

    // ---- 디렉터 조작대(서버 진실) — 동기화 안 함, 보간이 따라간다 ----
    public static final int BLOCK_TICKS = 10;
    public static final int SYNC_TICKS = 60;

    public int reflexAt;
    /** NaN 이면 목표 없음. */
    public double reflexX = Double.NaN;
    public double reflexZ;
    public float reflexYaw;
    public long reflexUntil;
    /** 마지막 공격의 게임 시각과 대상. */
    public long struckAt = -1;
    public int struckTarget = -1;
    /** 이번 틱 몸을 직접 움직였다 — 보간을 건너뛴다. */
    public boolean driven;

    /**
     * Client-only slide velocity per tick, set once when the body starts falling and then damped.
     * fallen keeps FALL from being read again, and nothing here clears it.
     */
    private double fallX, fallZ;
    private boolean fallen;

    /** 서버 틱에 쓴 누적 시간(ns). */
    public static long tickNanos;

    public WarPuppet(EntityType<? extends WarPuppet> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        // Registered for the type. travel() is empty, so MOVEMENT_SPEED does not move the body
        // through physics.
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SECT, "murimcraft:heavenly_demon");
        builder.define(MASS_TAG, -1);
        builder.define(FREE, false);
        builder.define(FALL, 0);
    }

    public Identifier sect() {
        Identifier id = Identifier.tryParse(entityData.get(SECT));
        return id == null ? Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon") : id;
    }

    public void setSect(Identifier sect) {
        entityData.set(SECT, sect.toString());
    }

    public int massTag() {
        return entityData.get(MASS_TAG);
    }

    public void setMassTag(int tag) {
        // Writes only when the value differs; setFree does the same.
        if (entityData.get(MASS_TAG) != tag) entityData.set(MASS_TAG, tag);
    }

    public boolean free() {
        return entityData.get(FREE);
    }

    public void setFree(boolean on) {
        if (entityData.get(FREE) != on) entityData.set(FREE, on);
    }

    /** 쓰러진 방향/세기를 동기화. 방향은 ×256 8비트, 세기는 ×32. */
    public void fall(int dir, int strength) {
        // Each part is masked to 8 bits. For example, dir 64 and strength 96 pack to (64<<8)|96 =
        // 16480. The client reads this as a direction of π/2 and a speed of 3. A value of 0 (dir
        // 0, strength 0) is treated by the client as no fall.
        entityData.set(FALL, ((dir & 0xFF) << 8) | (strength & 0xFF));
    }

    @Override
    public void tick() {
        if (level().isClientSide()) {
            clientTick();
        } else {
            // The finally block adds the elapsed time even when serverTick throws.
            long t0 = System.nanoTime();
            try {
                serverTick((ServerLevel) level());
            } finally {
                tickNanos += System.nanoTime() - t0;
            }
        }
    }

    /** 서버 틱 — 이동/중력 없이 필요한 것만 돈다. */
    private void serverTick(ServerLevel level) {
        ((SwingTicker) this).murimcraft$tickSwing();
        // The base entity tick is never called, so these counters have to be decremented here.
        if (this.hurtTime > 0) this.hurtTime--;
        if (this.damageCooldownTime > 0) this.damageCooldownTime--;

        // Dead bodies only run tickDeath and skip fire, effects and sync.
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        if (getRemainingFireTicks() > 0) { // 불 타는 틱은 직접 처리한다.
            if (fireImmune()) {
                clearFire();
            } else {
                // One point of fire damage falls on ticks where the remaining count is a multiple
                // of 20. For example, 100 fire ticks deal hits at 100, 80, 60, 40 and 20, five in
                // total.
                if (getRemainingFireTicks() % 20 == 0) hurtServer(level, damageSources().onFire(), 1.0f);
                setRemainingFireTicks(getRemainingFireTicks() - 1);
            }
            setSharedFlagOnFire(getRemainingFireTicks() > 0);
        } else if (isOnFire()) {
            setSharedFlagOnFire(false);
        }
        // 블록 효과는 열 틱에 한 번, id 로 엇갈려 검사한다.
        if ((this.tickCount + getId()) % BLOCK_TICKS == 0) {
            // No gravity runs, so the body is marked grounded before block effects apply at its
            // current position. With id 7, this runs at tickCount 3, 13, 23 and so on.
            setOnGround(true);
            Vec3 here = position();
            applyEffectsFromBlocks(here, here);
        }
        if (!getActiveEffects().isEmpty()) tickEffects();
        if (this.tickCount % 20 == 0) this.getCombatTracker().recheckStatus();
        if (getLastHurtByMob() != null) {
            // The attacker is forgotten once it is dead or after more than 100 ticks since it last
            // hit.
            if (!getLastHurtByMob().isAlive() || this.tickCount - getLastHurtByMobTimestamp() > 100) {
                setLastHurtByMob(null);
            }
        }
        if (free() && (this.tickCount & 1) == 0) this.needsSync = true; // 자유형만 두 틱마다 클라에 동기화.
        // The base tick that would normally copy these is skipped, so this code sets the
        // previous-tick rotations itself.
        this.yHeadRotO = this.yHeadRot;
        this.yBodyRotO = this.yBodyRot;
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    private void clientTick() {
        ((SwingTicker) this).murimcraft$tickSwing();
        if (this.hurtTime > 0) this.hurtTime--;
        if (isDeadOrDying()) {
            tickDeath();
            // 쓰러지는 관성 — 서버가 방향/세기를 실어 보내면 감쇠하며 구른다.
            int fall = entityData.get(FALL);
            // The slide starts only on the first dying tick that sees a nonzero FALL. With FALL
            // 16480: dir = 64/256·2π = π/2, speed = 96/32 = 3, fallX = −sin(π/2)·3·0.4 = −1.2,
            // fallZ ≈ 0.
            if (!fallen && fall != 0) {
                fallen = true;
                double dir = ((fall >>> 8) & 0xFF) / 256.0 * 2 * Math.PI;
                double speed = (fall & 0xFF) / 32.0;
                fallX = -Math.sin(dir) * speed * 0.4;
                fallZ = Math.cos(dir) * speed * 0.4;
            }
            // The velocity is multiplied by 0.6 each tick until the sum of its components is at
            // most 0.001. Starting from 1.2, that takes 14 ticks.
            if (Math.abs(fallX) + Math.abs(fallZ) > 1e-3) {
                // Stores the old position first so rendering blends from the previous spot.
                setOldPosAndRot();
                setPos(getX() + fallX, getY(), getZ() + fallZ);
                fallX *= 0.6;
                fallZ *= 0.6;
                driven = true; // 보간이 관성을 덮지 않도록.
            }
        }
        // driven is cleared on every client tick, so it suppresses interpolation for only one tick
        // at a time.
        if (!driven && isInterpolating()) {
            getInterpolation().interpolate();
            yBodyRot = getYRot();
            yHeadRot = getYRot();
        }
        driven = false;
        // 걸음 애니메이션.
        calculateEntityAnimation(false);
        this.yHeadRotO = this.yHeadRot;
        this.yBodyRotO = this.yBodyRot;
    }

    // 몸끼리 밀지 않는다.
    protected void pushEntities() {}

    public boolean isPushable() {
        return false;
    }

    /**
     * Bodies stop being collidable as soon as they are no longer alive.
     */
    public boolean canBeCollidedWith(@Nullable Entity entity) {
        return isAlive();
    }

    /**
     * Left empty so physics never moves the body; its position must be set directly.
     */
    public void travel(Vec3 input) {
    }

    protected boolean shouldDropLoot(ServerLevel level) {
        return false;
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource damageSource) {
    }

    protected int getBaseExperienceReward(ServerLevel level) {
        return 0;
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    protected @Nullable SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.VILLAGER_HURT;
    }

    protected @Nullable SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    /** 무기와 인챈트를 반영한 타격. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Damage starts from ATTACK_DAMAGE, is modified by the weapon's enchantments, then gets
        // the item's bonus. Weapon wear, post-attack effects and last-hurt tracking run only if
        // the hit landed.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        ItemStack weapon = getWeaponItem();
        DamageSource source = weapon.getDamageSource(this);
        damage = EnchantmentHelper.modifyDamage(level, weapon, target, source, damage);
        damage += weapon.getItem().getAttackDamageBonus(target, damage, source);
        boolean hurt = target.hurtServer(level, source, damage);
        if (hurt) {
            if (target instanceof LivingEntity mob) weapon.hurtEnemy(mob, this);
            EnchantmentHelper.doPostAttackEffects(level, target, source);
            setLastHurtMob(target);
        }
        struckAt = level.getGameTime(); // 피해가 들었든 아니든 공격 시각과 대상을 남긴다.
        struckTarget = target.getId();
        return hurt;
    }
}
