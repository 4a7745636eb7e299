package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.aftermath.BlockModes;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Horde mob AI: marching and smashing goals, prey selection, movement, and soft-block breaking for giants
 *  through the standard break event. */
public final class HordeOrders {
    private HordeOrders() {
    }

    public static final String HORDE = "murimcraft.horde";   // entity tags
    public static final String MOUNT = "murimcraft.horde_mount";
    public static final String GIANT = "murimcraft.horde_giant";

    public static String eventTag(UUID id) {
        return "murimcraft.event." + id;
    }

    /** Arms a freshly spawned horde mob: door-opening paths, a follow range of at least 48, a home at the
     *  center, fire resistance, and either a {@link SmashGoal} (giants) or a {@link MarchGoal}. */
    public static void arm(Mob mob, BlockPos center, boolean boss) {
        if (mob.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
            cheapPath(mob, nav);
        }
        AttributeInstance follow = mob.getAttribute(Attributes.FOLLOW_RANGE);
        // The follow range is only ever raised to 48, never lowered, which matches the 48-block
        // prey search.
        if (follow != null && follow.getBaseValue() < 48) follow.setBaseValue(48);
        if (mob instanceof net.minecraft.world.entity.PathfinderMob pm) pm.setHomeTo(center, 256);
        // 48000 ticks of fire resistance, with no particles and no icon, keeps undead alive in
        // daylight.
        mob.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 48000, 0, false, false));
        if (boss) mob.goalSelector.addGoal(1, new SmashGoal(mob, center));
        else if (!has(mob, MarchGoal.class)) mob.goalSelector.addGoal(4, new MarchGoal(mob, center));
    }

    private static boolean has(Mob mob, Class<?> goalType) {
        for (var wrapped : mob.goalSelector.getAvailableGoals())
            if (goalType.isInstance(wrapped.getGoal())) return true;
        return false;
    }

    /** Valid prey: a living, non-spectating player, villager or iron golem that is not part of the horde. */
    public static boolean prey(LivingEntity t) {
        if (t == null || !t.isAlive() || t.isSpectator()) return false;
        // Horde members and horde mounts are never prey, even if they are players or villagers.
        if (t.entityTags().contains(HORDE) || t.entityTags().contains(MOUNT)) return false;
        if (t instanceof net.minecraft.world.entity.player.Player) return true;
        if (t instanceof net.minecraft.world.entity.npc.villager.AbstractVillager) return true;
        return t.getType() == net.minecraft.world.entity.EntityTypes.IRON_GOLEM;
    }

    /** The nearest prey within {@code range}, or null. */
    public static LivingEntity nearestPrey(Mob mob, double range) {
        net.minecraft.world.phys.AABB box = mob.getBoundingBox().inflate(range, 8, range);
        LivingEntity best = null;
        // Starting at range squared excludes candidates in the box corners that lie farther than
        // range.
        double bestD = range * range;
        for (LivingEntity t : mob.level().getEntitiesOfClass(LivingEntity.class, box, HordeOrders::prey)) {
            double d = mob.distanceToSqr(t);
            if (d < bestD) { bestD = d; best = t; }
        }
        return best;
    }

    /** Turns a mob toward a point and moves it (or its mount). Giants steer directly through the move control;
     *  others repath only on two ticks out of every twenty. */
    public static void step(Mob mob, Vec3 toward) {
        double dx = toward.x - mob.getX(), dz = toward.z - mob.getZ();
        // In Minecraft yaw, 0 faces +Z, so atan2(-dx, dz) gives the heading toward the point.
        float yaw = (float) (Math.atan2(-dx, dz) * (180f / Math.PI));
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        Mob mover = mob.getVehicle() instanceof Mob m ? m : mob;
        boolean giant = mob.getType() == net.minecraft.world.entity.EntityTypes.GIANT;
        double speed = giant ? 0.75 : 1.05;
        if (giant) {
            mover.getMoveControl().setWantedPosition(toward.x, toward.y, toward.z, speed);
            return;
        }
        int tick = mover.tickCount;
        // Repathing only on ticks 0 and 1 of each 20 limits path searches; the second tick gives a
        // retry after a failed search.
        if (tick % 20 == 0 || tick % 20 == 1) {
            if (mover.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.GroundPathNavigation nav)
                cheapPath(mover, nav);
            mover.getNavigation().moveTo(toward.x, toward.y, toward.z, speed);
        }
    }

    /** Scales the navigation's visited-node multiplier so a path search visits about 48 nodes,
     *  whatever the mob's follow range (at least 16). */
    private static void cheapPath(Mob mob, net.minecraft.world.entity.ai.navigation.GroundPathNavigation nav) {
        double range = 16;
        AttributeInstance f = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (f != null) range = Math.max(16, f.getBaseValue());
        // Example: a follow range of 48 gives a cap of 768, so the multiplier is 0.0625 and a
        // search visits about 48 nodes.
        double vanillaCap = Math.floor(range * 16.0);
        nav.setMaxVisitedNodesMultiplier((float) (48.0 / vanillaCap));
    }

    /** Where a mob points itself: its live target, else the site center. */
    public static Vec3 aim(Mob mob, BlockPos center) {
        LivingEntity t = mob.getTarget();
        if (t != null && t.isAlive()) return t.position();
        // The distance uses the mob's own Y, so only horizontal distance counts: within 4 blocks
        // of the center.
        if (mob.distanceToSqr(center.getX() + 0.5, mob.getY(), center.getZ() + 0.5) < 16) {
            // circle the center instead of standing still on it
            double ang = (mob.tickCount % 80) / 80.0 * Math.PI * 2;
            return new Vec3(center.getX() + 0.5 + Math.cos(ang) * 5, center.getY(), center.getZ() + 0.5 + Math.sin(ang) * 5);
        }
        return new Vec3(center.getX() + 0.5, center.getY(), center.getZ() + 0.5);
    }

    // ---------------------------------------------------------------- the block-wrecking

    /** A boss breaks up to six soft blocks ahead of it (only with permanent block damage) and strikes its target. */
    public static int smash(ServerLevel level, Mob boss, SettlementSite site) {
        int broken = 0;
        if (site != null && HordeOrders.canBreak(level)) {
            Vec3 look = boss.getLookAngle();
            // A look vector that is nearly vertical has no horizontal direction, so the boss
            // defaults to facing +Z.
            if (look.x * look.x + look.z * look.z < 1e-4) look = new Vec3(0, 0, 1);
            BlockPos feet = boss.blockPosition();
            // The area is 3 columns ahead by 4 blocks high, capped at 6 breaks per call.
            for (int d = 1; d <= 3 && broken < 6; d++) {
                int x = feet.getX() + (int) Math.round(look.x * d), z = feet.getZ() + (int) Math.round(look.z * d);
                for (int dy = 0; dy <= 3 && broken < 6; dy++) {
                    BlockPos at = new BlockPos(x, feet.getY() + dy, z);
                    if (!level.hasChunkAt(at)) continue;
                    BlockState state = level.getBlockState(at);
                    if (HordeOrders.weak(level, at, state) && HordeOrders.mayBreak(level, site, at, state)
                            && level.destroyBlock(at, false, boss)) broken++;
                }
            }
        }
        LivingEntity t = boss.getTarget();
        // The 36 is squared, so the boss strikes within 6 blocks, and only in the first half of
        // every 20 ticks: once in each 20 for a giant smashing every ten.
        if (t != null && t.isAlive() && boss.distanceToSqr(t) <= 36 && boss.tickCount % 20 < 10)
            t.hurtServer(level, level.damageSources().mobAttack(boss),
                    boss.entityTags().contains("murimcraft.horde_titan") ? 14f : 10f);   // titans hit harder
        return broken;
    }

    /** Removes an entity with its passengers, and its vehicle too when that is a horde mount. */
    public static void cull(Entity entity) {
        if (entity == null) return;
        Entity vehicle = entity.getVehicle();
        // The entity dismounts before it is discarded; a vehicle that is not a horde mount is
        // kept.
        entity.stopRiding();
        // Passengers are copied first, because discarding them changes the passenger list during
        // the loop.
        for (Entity passenger : List.copyOf(entity.getPassengers())) passenger.discard();
        entity.discard();
        if (vehicle != null && vehicle.entityTags().contains(MOUNT)) vehicle.discard();
    }

    /** Soft blocks only: wooden doors, wooden fences, leaves, or anything with hardness between 0 and 1. */
    static boolean weak(ServerLevel level, BlockPos at, BlockState st) {
        if (st.isAir() || st.hasBlockEntity() || !st.getFluidState().isEmpty()) return false;
        if (st.is(BlockTags.WOODEN_DOORS) || st.is(BlockTags.WOODEN_FENCES) || st.is(BlockTags.LEAVES)) return true;
        float hardness = st.getDestroySpeed(level, at);
        // A hardness of -1 means unbreakable, so the lower bound also excludes bedrock.
        return hardness >= 0 && hardness <= 1.0f;   // e.g. dirt, sand, crops, torches; never stone
    }

    /** Inside the site, loaded, not spawn-protected, and not cancelled by a block break event. */
    static boolean mayBreak(ServerLevel level, SettlementSite site, BlockPos at, BlockState before) {
        if (!EventActors.inside(site, at) || !level.hasChunkAt(at)) return false;
        net.neoforged.neoforge.common.util.FakePlayer actor =
            net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(level);
        // Spawn protection is checked as the fake player, which stands in as the breaker.
        if (actor instanceof net.minecraft.server.level.ServerPlayer sp
                && level.getServer().isUnderSpawnProtection(level, at, sp)) return false;
        return !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
            new net.neoforged.neoforge.event.level.block.BreakBlockEvent(level, at, before, actor)).isCanceled();
    }

    private static boolean canBreak(ServerLevel level) {
        // only when the admin cap allows permanent block damage
        return BlockModes.adminCap(level) == com.syrobex.murimcraft.aftermath.BlockDamageMode.PERMANENT;
    }

    // ---------------------------------------------------------------- the goals

    /** Horde members without a live target walk toward the site center. */
    public static final class MarchGoal extends Goal {
        private final Mob mob;
        private final BlockPos center;

        public MarchGoal(Mob mob, BlockPos center) {
            this.mob = mob;
            this.center = center;
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = mob.getTarget();
            return mob.isAlive() && mob.entityTags().contains(HORDE)
                    && (target == null || !target.isAlive());
        }

        @Override
        public void tick() {
            HordeOrders.step(mob, HordeOrders.aim(mob, center));
        }
    }

    /** A giant: picks up the nearest prey, strides toward it or the center, and smashes every ten ticks. */
    public static final class SmashGoal extends Goal {
        private final Mob mob;
        private final BlockPos center;

        public SmashGoal(Mob mob, BlockPos center) {
            this.mob = mob;
            this.center = center;
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            return mob.isAlive() && mob.getType() == net.minecraft.world.entity.EntityTypes.GIANT;
        }

        @Override
        public void tick() {
            if (mob.getTarget() == null || !mob.getTarget().isAlive()) {
                LivingEntity prey = HordeOrders.nearestPrey(mob, 32);
                if (prey != null) mob.setTarget(prey);
            }
            HordeOrders.step(mob, aim(mob, center));
            // smash only for the event running at this center
            if (mob.level() instanceof ServerLevel ride && Math.floorMod(mob.tickCount + mob.getId(), 10) == 0)
                HordeOrders.smash(ride, mob, SettlementEvents.runningAt(ride, center)
                        .map(e -> e.site).orElse(null));
        }
    }
}
