package com.syrobex.murimcraft.war;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * War-bodies: a combat profile layered on war NPCs.
 *
 * - Warhorses: tamed, saddled, tagged with the rider's war and sect.
 * - Bows: archers shoot real arrows from a counted magazine kept in the
 *   entity's persistent data; the arrows cannot be picked up.
 * - Damage scaling: when both sides of a hit are war units (a projectile
 *   counts as its owner), the damage is scaled down.
 */
public final class WarKit {

    private WarKit() {}

    /** Persistent-data keys: the horse's mount flag and the rider's horse UUID. */
    public static final String HORSE_TAG = "MurimWarMount";
    public static final String RIDES = "MurimWarHorse";
    /** Archer magazine; decremented in {@link #shoot}. */
    public static final String ARROWS = "MurimWarArrows";

    /**
     * Horses spawned in this session. A tagged horse not in this set is a
     * stray, e.g. one left over from before a restart.
     */
    private static final java.util.Set<java.util.UUID> HORSES = new java.util.HashSet<>();

    /** Unit vs unit: damage is scaled by ×5/1000. */
    public static final int NPC_DAMAGE_PERMILLE = 5;

    // ---------------- Cavalry ----------------

    /** Mount a warband entry on a fresh warhorse. Returns whether the horse was added. */
    static boolean mount(ServerLevel level, Mob rider) {
        Horse horse = EntityTypes.HORSE.create(level, EntitySpawnReason.EVENT);
        if (horse == null) return false;
        horse.setAge(0);
        horse.setTamed(true);
        horse.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
        horse.snapTo(rider.getX(), rider.getY(), rider.getZ(), rider.getYRot(), 0);
        horse.getPersistentData().putBoolean(HORSE_TAG, true);
        horse.getPersistentData().putString("MurimWarId",
                rider.getPersistentData().getStringOr("MurimWarId", ""));
        horse.getPersistentData().putString("MurimWarSect",
                rider.getPersistentData().getStringOr("MurimWarSect", ""));
        // Added before spawning so the horse is known while it joins the level; removed again if
        // the spawn is refused.
        HORSES.add(horse.getUUID());
        if (!level.addFreshEntity(horse)) {
            HORSES.remove(horse.getUUID());
            return false;
        }
        // Riding starts only after the horse is in the level; the rider keeps the horse UUID as a
        // string for unmount.
        rider.startRiding(horse, true, true);
        rider.getPersistentData().putString(RIDES, horse.getStringUUID());
        return true;
    }

    /** Despawn the carried horse. Returns whether a live one was found. */
    static boolean unmount(ServerLevel level, Entity rider) {
        String id = rider.getPersistentData().getStringOr(RIDES, "");
        if (id.isEmpty()) return false;
        java.util.UUID horseId;
        try {
            horseId = java.util.UUID.fromString(id);
        } catch (IllegalArgumentException bad) {
            return false;
        }
        // Removed from the session set before the lookup, so even an unfound horse no longer
        // counts.
        HORSES.remove(horseId);
        Entity horse = level.getEntity(horseId);
        // The level lookup can miss a horse that is still the rider's vehicle; the vehicle is used
        // only when its UUID matches.
        if (horse == null && rider.getVehicle() != null && rider.getVehicle().getUUID().equals(horseId)) {
            horse = rider.getVehicle(); // fall back to the ridden vehicle
        }
        // Found means alive; a dead but not yet removed horse is still discarded yet reports
        // false.
        boolean found = horse != null && horse.isAlive();
        if (horse != null && !horse.isRemoved()) horse.discard();
        return found;
    }

    // ---------------- Garrison ----------------
    // Garrison names for the same mount/unmount mechanics.

    /** Mount a garrison body on a fresh horse; returns whether the horse was added. */
    public static boolean mountGarrison(ServerLevel level, Mob rider) {
        return mount(level, rider);
    }

    /** Despawn the carried garrison horse. */
    public static void dismountGarrison(ServerLevel level, Entity rider) {
        unmount(level, rider);
    }

    /**
     * True when the rider names a horse that can't be found or isn't alive.
     * A missing or unparsable horse UUID returns false.
     */
    public static boolean lostGarrisonHorse(ServerLevel level, Entity rider) {
        String id = rider.getPersistentData().getStringOr(RIDES, "");
        if (id.isEmpty()) return false;
        java.util.UUID horseId;
        try { horseId = java.util.UUID.fromString(id); }
        catch (IllegalArgumentException bad) { return false; }
        Entity horse = level.getEntity(horseId);
        // Same vehicle fallback as unmount, so a horse the level lookup misses is not reported
        // lost while still ridden.
        if (horse == null && rider.getVehicle() != null
                && rider.getVehicle().getUUID().equals(horseId)) horse = rider.getVehicle();
        return horse == null || !horse.isAlive();
    }

    /** Arm a garrison archer: fill the magazine, then add the shooting goal. */
    public static void armGarrisonArcher(Mob archer, int arrows) {
        // canUse refuses with an empty magazine, so the goal would never start if added first.
        quiver(archer, arrows); // magazine first: the goal needs it
        armArcher(archer);
    }

    /** A tagged war horse that wasn't spawned in this session. */
    public static boolean strayHorse(Entity entity) {
        return entity.getPersistentData().getBooleanOr(HORSE_TAG, false) && !HORSES.contains(entity.getUUID());
    }

    /** Whether the body rides a live war horse. */
    public static boolean mounted(Entity body) {
        return body.getVehicle() instanceof Horse horse
                && horse.isAlive() && horse.getPersistentData().getBooleanOr(HORSE_TAG, false);
    }

    /** Add the ranged shooting goal at priority 1. */
    static void armArcher(Mob archer) {
        archer.goalSelector.addGoal(1, new ShootGoal(archer));
    }

    /** Shoot between 3 and 18 blocks; close in beyond 16, hold ground otherwise. */
    static final class ShootGoal extends Goal {
        private final Mob archer;
        private int cooldown;

        ShootGoal(Mob archer) {
            this.archer = archer;
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override public boolean canUse() {
            var target = archer.getTarget();
            if (target == null || !target.isAlive()) return false;
            if (arrows(archer) <= 0) return false;
            double d = archer.distanceToSqr(target);
            // Squared distances: 9 is 3 blocks, 18 × 18 is 18 blocks.
            return d >= 9 && d <= 18 * 18;
        }

        @Override public boolean canContinueToUse() { return canUse(); }

        @Override public void start() { archer.setAggressive(true); }
        @Override public void stop()  { archer.setAggressive(false); }

        @Override public void tick() {
            var target = archer.getTarget();
            if (target == null) return;
            archer.getLookControl().setLookAt(target, 30, 30);
            double d = archer.distanceToSqr(target);
            // Below 8 blocks the archer stops and shoots rather than backing off; the minimum
            // range is 3.
            if (d < 8 * 8) {
                archer.getNavigation().stop();
            } else if (d > 16 * 16) {
                archer.getNavigation().moveTo(target, 1.0);
            } else {
                // standing ring: hold ground and aim
                archer.getNavigation().stop();
            }
            // Cooldown counts down only while the goal runs; at 40 ticks and 20 ticks per second
            // that is about 2 s.
            if (--cooldown > 0 || !archer.getSensing().hasLineOfSight(target)) return;
            cooldown = 40; // ~2s a shot
            shoot(archer, target);
        }
    }

    /**
     * Loose one arrow toward the target and take it from the magazine.
     * The arrow can't be picked up.
     */
    static void shoot(Mob archer, net.minecraft.world.entity.LivingEntity target) {
        if (!(archer.level() instanceof ServerLevel level)) return;
        int left = arrows(archer);
        if (left <= 0) return;
        // The magazine is spent before the arrow spawns, so a refused spawn still costs an arrow.
        archer.getPersistentData().putInt(ARROWS, left - 1);
        Arrow arrow = new Arrow(EntityTypes.ARROW, level);
        arrow.setOwner(archer);
        arrow.setPos(archer.getX(), archer.getEyeY() - 0.1, archer.getZ());
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        arrow.setBaseDamage(4.0);
        // raise the aim with horizontal distance to offset the drop
        double dx = target.getX() - archer.getX();
        double dz = target.getZ() - archer.getZ();
        // Aim lifts by 0.2 per block of horizontal distance: at 15 blocks the aim rises 3 blocks
        // above the target's lower third.
        double dy = target.getY(0.33) - arrow.getY() + Math.sqrt(dx * dx + dz * dz) * 0.2;
        arrow.shoot(dx, dy, dz, 1.6f, 6.0f);
        level.addFreshEntity(arrow);
    }

    public static int arrows(Entity body) {
        return body.getPersistentData().getIntOr(ARROWS, 0);
    }

    // ---------------- Magazine and damage ----------------

    static void quiver(Entity archer, int arrows) {
        // Negative counts are stored as 0.
        archer.getPersistentData().putInt(ARROWS, Math.max(0, arrows));
    }

    static boolean warBody(Entity entity) {
        if (entity == null) return false;
        // A projectile with no owner is checked for the unit flag itself.
        if (entity instanceof Projectile p && p.getOwner() != null) entity = p.getOwner();
        return entity.getPersistentData().getBooleanOr("MurimWarUnit", false);
    }

    /**
     * NPC-vs-NPC scaling, pure. Applies only when BOTH sides are war bodies;
     * any other damage is left as it is.
     */
    public static float scaled(Entity victim, Entity attacker, float amount) {
        return warBody(victim) && warBody(attacker) ? amount * NPC_DAMAGE_PERMILLE / 1000f : amount;
    }

    // ---------------- Event wiring ----------------

    static void register() {
        // The attacker is the direct entity (e.g. an arrow) when there is one;
        // warBody resolves a projectile to its owner.
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
                (net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre event) -> {
                    Entity attacker = event.getSource().getDirectEntity() != null
                            ? event.getSource().getDirectEntity() : event.getSource().getEntity();
                    float next = scaled(event.getEntity(), attacker, event.getNewDamage());
                    // At LOWEST priority this runs after other listeners have set the damage, so
                    // scaling applies to their result.
                    if (next != event.getNewDamage()) event.setNewDamage(next);
                });
    }

    /** Number of war horses spawned in this session and not yet unmounted. */
    public static int horses(MinecraftServer server) {
        // Counts session horses not yet unmounted; dead horses that were never unmounted still
        // count.
        return HORSES.size();
    }
}
