package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.tang.TangStory;
import com.syrobex.murimcraft.tang.TangThrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A hidden weapon in flight. One entity carries every hidden weapon item; the
 * stack it was thrown with says what it is.
 */
public class ThrownWeapon extends ThrowableItemProjectile {

  /** Conjured weapons are never dropped for pickup. */
  private boolean conjured;
  /** Flies back to its owner after 40 ticks. */
  private boolean loyal;
  /** Passed on to {@code HiddenWeaponHits} when it hits. */
  private boolean aimed;
  /** Whether it took one of TangThrow's slots. It counts once. */
  private boolean counted;

  public ThrownWeapon(EntityType<? extends ThrownWeapon> type, Level level) {
    super(type, level);
  }

  public ThrownWeapon(ServerLevel level, LivingEntity thrower, ItemStack stack) {
    super(MurimItems.THROWN_WEAPON.get(), thrower, level, stack);
  }

  @Override
  protected Item getDefaultItem() {
    return MurimItems.THROWING_NEEDLE.get();
  }

  @Override
  protected double getDefaultGravity() {
    return 0.015;
  }

  /**
   * A loyal weapon flies straight back to its living owner after 40 ticks and
   * goes into the inventory once close, or drops if there is no room.
   */
  @Override
  public void tick() {
    // Only the server steers the return; clients keep the normal flight until the server's
    // position updates reach them.
    if (!level().isClientSide()
        && loyal
        && tickCount >= 40
        && getOwner() instanceof Player owner
        && owner.isAlive()) {
      // On the way back it passes through blocks.
      this.noPhysics = true;
      // Aims at the eye position, so the weapon arrives at head height rather than at the feet.
      Vec3 toOwner = owner.getEyePosition().subtract(position());
      double distance = toOwner.length();
      // 1.5 blocks counts as caught. At 0.85 blocks per tick the weapon can never overshoot this
      // radius in one step.
      if (distance < 1.5) {
        // One item comes back whatever the stack held; if the inventory refuses it, it drops at
        // the weapon's position instead.
        if (!owner.getInventory().add(getItem().copyWithCount(1))) {
          spawnAtLocation((ServerLevel) level(), getItem().copyWithCount(1));
        }
        discard();
        return;
      }
      // Scaling by 0.85 / distance gives a fixed speed of 0.85 blocks per tick; 10 blocks off, the
      // return takes about 12 ticks.
      setDeltaMovement(toOwner.scale(0.85 / distance));
      // Moves by hand and returns without calling super.tick, so no collision or hit checks run on
      // the way back.
      setPos(position().add(getDeltaMovement()));
      setNoGravity(true);
      return;
    }
    super.tick();
  }

  /**
   * A throwing dagger takes a slot from TangThrow when it enters the world; a
   * throw the owner has no slot for is discarded at once.
   */
  @Override
  public void onAddedToLevel() {
    super.onAddedToLevel();
    TangThrow.ensureHook();
    // The counted flag makes the claim happen once, even when the entity is added to a level
    // again.
    if (!counted
        && getOwner() instanceof Player player
        && this.getItem().is(MurimItems.THROWING_DAGGER.get())) {
      // Set before claim, so a discarded throw still runs release in remove and hands back what
      // claim took.
      counted = true;
      if (!TangThrow.claim(player)) {
        discard();
      }
    }
  }

  @Override
  public void remove(RemovalReason reason) {
    // Clearing counted first keeps release from running twice if remove is called again.
    if (counted && getOwner() instanceof Player player) {
      counted = false;
      TangThrow.release(player.getUUID());
    }
    super.remove(reason);
  }

  @Override
  protected void onHitEntity(EntityHitResult result) {
    super.onHitEntity(result);
    if (getOwner() instanceof ServerPlayer thrower
        && this.getItem().is(MurimItems.THROWING_DAGGER.get())) {
      TangStory.noteDagger(thrower);
    }
    if (level() instanceof ServerLevel server) {
      HiddenWeaponHits.hit(
          server, this, this.getOwner(), result.getEntity(), getItem(), result.getLocation(), aimed);
    }
  }

  /**
   * It breaks on impact: smoke bombs burst where they land, and recoverable
   * weapons drop one copy unless thrown in creative, conjured or returning.
   */
  @Override
  protected void onHit(HitResult result) {
    super.onHit(result);
    // onHitEntity may already have discarded the weapon; a removed weapon must not drop or burst a
    // second time.
    if (!(level() instanceof ServerLevel server) || isRemoved()) {
      return;
    }
    if (getItem().is(MurimItems.SMOKE_BOMB.get())) {
      SmokeBomb.burst(server, position(), this.getOwner());
    }
    HiddenWeaponStats stats = getItem().get(MurimItems.HIDDEN_WEAPON.get());
    boolean creative =
        this.getOwner() instanceof Player player && player.hasInfiniteMaterials();
    // A returning weapon goes back to its owner, so it drops nothing here.
    boolean homing = loyal && tickCount >= 40;
    if (stats != null && stats.recoverable() && !creative && !conjured && !homing) {
      spawnAtLocation(server, getItem().copyWithCount(1));
    }
    discard();
  }

  /** Marks the weapon to fly back to its owner. */
  public ThrownWeapon loyal() {
    this.loyal = true;
    return this;
  }

  /** Marks the hit as aimed. */
  public ThrownWeapon aimed() {
    this.aimed = true;
    return this;
  }

  /** Marks the weapon as conjured, so it is never dropped for pickup. */
  public ThrownWeapon conjured() {
    this.conjured = true;
    return this;
  }

  @Override
  protected void addAdditionalSaveData(ValueOutput output) {
    super.addAdditionalSaveData(output);
    // Only true flags are written; readAdditionalSaveData turns a missing key into false.
    if (conjured) {
      output.putBoolean("Conjured", true);
    }
    if (loyal) {
      output.putBoolean("Loyal", true);
    }
    if (aimed) {
      output.putBoolean("Aimed", true);
    }
  }

  @Override
  protected void readAdditionalSaveData(ValueInput input) {
    super.readAdditionalSaveData(input);
    // counted is never saved, so a reloaded dagger claims a fresh slot in onAddedToLevel.
    this.conjured = input.getBooleanOr("Conjured", false);
    this.loyal = input.getBooleanOr("Loyal", false);
    this.aimed = input.getBooleanOr("Aimed", false);
  }

  /** The thrower, if still known. */
  public Entity owner() {
    return getOwner();
  }
}
