/*
 * Turns horde roles into live mobs around a settlement event. spawn picks a ground position from a
 * slot number, and spawnAt builds, tags and arms the mob and any mount before adding them to the
 * level. Slots form a formation beyond the site radius on the side facing the nearest
 * non-spectator player, preferring road blocks. role reads a mob's role back from its tags or
 * type, and horde collects the event's living non-mount mobs.
 */
package com.syrobex.murimcraft.settlement.event;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class HordeSpawner {
    /**
     * True only while spawnAt is adding its own mob and mount to the level; it is reset in a
     * finally block, so an exception cannot leave it set on this thread.
     */
    static final ThreadLocal<Boolean> SPAWNING = ThreadLocal.withInitial(() -> false);

    /**
     * Prefix of the tag that stores the role name, for example murimcraft.horde_role.STRAY; role()
     * parses it back.
     */
    static final String ROLE_TAG = "murimcraft.horde_role.";

    private HordeSpawner() {
    }

    public static Mob spawn(ServerLevel level, EventState state, HordeRole role, int slot) {
        BlockPos at = spawnPoint(level, state, slot);
        // No loaded column with ground was found near the slot's position.
        if (at == null) {
            return null;
        }
        return spawnAt(level, state, role, at);
    }

    public static Mob spawnAt(ServerLevel level, EventState state, HordeRole role, BlockPos at) {
        Mob mob = create(level, combatType(role));
        if (mob == null) {
            return null;
        }
        place(level, mob, at);
        // A chicken jockey's rider is a baby zombie; this runs after place, so it overrides
        // whatever finalizeSpawn chose.
        if (mob instanceof Zombie zombie && (role == HordeRole.BABY_ZOMBIE || role == HordeRole.CHICKEN_JOCKEY)) {
            zombie.setBaby(true);
        }
        boolean giant = role == HordeRole.GIANT;
        if (giant) {
            prepareGiant(mob, state.wave);
        }
        tag(mob, state, false);
        mob.addTag(ROLE_TAG + role.name());
        HordeOrders.arm(mob, state.site.center(), giant);
        Mob mount = mountFor(level, role, at);
        SPAWNING.set(true);
        try {
            // The mount is added first; if that fails the rider is never added, and if the rider
            // fails the mount already in the level is discarded so no riderless mount remains.
            if (mount != null && !level.addFreshEntity(mount)) return null;
            if (!level.addFreshEntity(mob)) {
                if (mount != null) mount.discard();
                return null;
            }
        } finally {
            SPAWNING.set(false);
        }
        if (mount != null) {
            mob.startRiding(mount, true, true);
        }
        return mob;
    }

    public static BlockPos spawnPoint(ServerLevel level, EventState state, int slot) {
        SettlementSite site = state.site;
        Vec3 approach = approach(level, site);
        Vec3 side = new Vec3(-approach.z, 0.0, approach.x);
        // Slots fill a seven-wide formation: slot 10 gives lane 0 and rank 1, placing it radius +
        // 17 blocks out on the centre line, while slot 0 gives lane -3, about 6.6 blocks to one
        // side and radius + 14 out.
        int lane = slot % 7 - 3;
        int rank = slot / 7;
        double dist = site.radius() + 14 + rank * 3.0;
        int x = site.center().getX() + (int) Math.round(approach.x * dist + side.x * lane * 2.2);
        int z = site.center().getZ() + (int) Math.round(approach.z * dist + side.z * lane * 2.2);
        BlockPos best = null;
        boolean bestRoad = false;
        // Samples a 5 by 5 grid of columns 3 blocks apart; the first loaded column wins unless a
        // later one stands on road, and only the first road column found is kept.
        for (int dx = -6; dx <= 6; dx += 3) {
            for (int dz = -6; dz <= 6; dz += 3) {
                BlockPos ground = ground(level, x + dx, z + dz);
                if (ground == null) {
                    continue;
                }
                // ground returns the first free block above the surface, so below() is the surface
                // block itself.
                boolean road = isRoad(level.getBlockState(ground.below()));
                if (best == null || (road && !bestRoad)) {
                    best = ground;
                    bestRoad = road;
                }
            }
        }
        return best;
    }

    /**
     * Returns a horizontal unit vector from the site centre toward the closest non-spectator
     * player in this level, or +Z when there is none or that player stands within one block of the
     * centre horizontally.
     */
    static Vec3 approach(ServerLevel level, SettlementSite site) {
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            double dist = player.distanceToSqr(site.center().getX() + 0.5, site.center().getY(), site.center().getZ() + 0.5);
            if (dist < best) {
                best = dist;
                nearest = player;
            }
        }
        if (nearest == null) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        double dx = nearest.getX() - site.center().getX();
        double dz = nearest.getZ() - site.center().getZ();
        double len = Math.hypot(dx, dz);
        if (len < 1.0) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return new Vec3(dx / len, 0.0, dz / len);
    }

    private static void prepareGiant(Mob mob, int wave) {
        double health = wave >= 10 ? 400.0 : 260.0;
        setBase(mob, Attributes.MAX_HEALTH, health);
        // Max health is raised first because setHealth clamps to the current maximum; wave 10 and
        // later get 400 health and 14 damage, earlier waves 260 and 10.
        mob.setHealth((float) health);
        setBase(mob, Attributes.ATTACK_DAMAGE, wave >= 10 ? 14.0 : 10.0);
        setBase(mob, Attributes.MOVEMENT_SPEED, 0.28);
        setBase(mob, Attributes.FOLLOW_RANGE, 64.0);
        setBase(mob, Attributes.KNOCKBACK_RESISTANCE, 1.0);
        net.minecraft.world.entity.ai.attributes.AttributeInstance step = mob.getAttribute(Attributes.STEP_HEIGHT);
        if (step != null) {
            step.setBaseValue(2.0);
        }
        boolean titan = wave >= 10;
        if (titan) {
            mob.addTag("murimcraft.horde_titan");
        }
        mob.addTag("murimcraft.horde_giant");
        mob.setCustomName(net.minecraft.network.chat.Component.translatable(titan
                ? "murimcraft.event.horde.titan" : "murimcraft.event.horde.giant"));
        mob.setCustomNameVisible(true);
    }

    private static void setBase(Mob mob, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = mob.getAttribute(attribute);
        if (inst != null) {
            inst.setBaseValue(value);
        }
    }

    public static EntityType<?> mountType(HordeRole role) {
        return switch (role) {
            case CHICKEN_JOCKEY -> EntityTypes.CHICKEN;
            case ZOMBIE_HORSE -> EntityTypes.ZOMBIE_HORSE;
            case SKELETON_HORSEMAN -> EntityTypes.SKELETON_HORSE;
            default -> null;
        };
    }

    /**
     * Builds and configures a role's mob like spawnAt but adds no tags, orders or mount and never
     * adds it to the level; a GIANT always gets wave-10 titan stats.
     */
    public static Mob body(ServerLevel level, HordeRole role, BlockPos at) {
        Mob mob = create(level, combatType(role));
        if (mob == null) {
            return null;
        }
        place(level, mob, at);
        if (mob instanceof Zombie zombie && (role == HordeRole.BABY_ZOMBIE || role == HordeRole.CHICKEN_JOCKEY)) {
            zombie.setBaby(true);
        }
        if (role == HordeRole.GIANT) {
            prepareGiant(mob, 10);
        }
        return mob;
    }

    private static Mob mountFor(ServerLevel level, HordeRole role, BlockPos at) {
        EntityType<?> type = mountType(role);
        if (type == null) {
            return null;
        }
        Mob mount = create(level, type);
        if (mount == null) {
            return null;
        }
        place(level, mount, at);
        // Age 0 makes an ageable mount an adult.
        if (mount instanceof net.minecraft.world.entity.AgeableMob age) {
            age.setAge(0);
        }
        // Clearing every goal and keeping only FloatGoal leaves the mount with no AI behaviour of
        // its own apart from staying afloat in water.
        mount.goalSelector.removeAllGoals(goal -> true);
        mount.goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(mount));
        // Mounts get the general horde tag but not the event tag, and horde() excludes them anyway
        // through horde_mount.
        mount.addTag("murimcraft.horde_mount");
        mount.addTag("murimcraft.horde");
        mount.setPersistenceRequired();
        return mount;
    }

    /**
     * A malformed role tag is skipped and later tags are tried; without a usable tag, the giant
     * tag and then the entity type decide, and any other type, such as an untagged zombie whatever
     * it rides, becomes ZOMBIE or BABY_ZOMBIE by isBaby.
     */
    static HordeRole role(Mob mob) {
        for (String tag : mob.entityTags()) {
            if (!tag.startsWith(ROLE_TAG)) {
                continue;
            }
            try {
                return HordeRole.valueOf(tag.substring(ROLE_TAG.length()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (mob.entityTags().contains("murimcraft.horde_giant")) {
            return HordeRole.GIANT;
        }
        EntityType<?> type = mob.getType();
        if (type == EntityTypes.SKELETON) {
            return mob.getVehicle() != null ? HordeRole.SKELETON_HORSEMAN : HordeRole.SKELETON;
        }
        if (type == EntityTypes.STRAY) return HordeRole.STRAY;
        if (type == EntityTypes.BOGGED) return HordeRole.BOGGED;
        if (type == EntityTypes.WITHER_SKELETON) return HordeRole.WITHER_SKELETON;
        if (type == EntityTypes.HUSK) return HordeRole.HUSK;
        if (type == EntityTypes.DROWNED) return HordeRole.DROWNED;
        if (type == EntityTypes.ZOMBIE_VILLAGER) return HordeRole.ZOMBIE_VILLAGER;
        return mob.isBaby() ? HordeRole.BABY_ZOMBIE : HordeRole.ZOMBIE;
    }

    private static void tag(Mob mob, EventState state, boolean mount) {
        mob.addTag("murimcraft.horde");
        mob.addTag(HordeOrders.eventTag(state.id));
        if (mount) {
            mob.addTag("murimcraft.horde_mount");
        }
        mob.setPersistenceRequired();
    }

    private static Mob create(ServerLevel level, EntityType<?> type) {
        Entity entity = type.create(level, EntitySpawnReason.EVENT);
        // Yields null when create returns null or the type is not a Mob.
        return entity instanceof Mob mob ? mob : null;
    }

    private static void place(ServerLevel level, Mob mob, BlockPos at) {
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0f, 0.0f);
        // Positions the mob at the block centre and runs finalizeSpawn with the EVENT reason and
        // no group data; callers apply role changes afterwards.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
    }

    public static EntityType<?> bodyType(HordeRole role) {
        return combatType(role);
    }

    /**
     * The switch has no default, so a new HordeRole fails to compile until it is mapped here;
     * mounted roles map to their rider's type.
     */
    private static EntityType<?> combatType(HordeRole role) {
        return switch (role) {
            case ZOMBIE, BABY_ZOMBIE, CHICKEN_JOCKEY, ZOMBIE_HORSE -> EntityTypes.ZOMBIE;
            case SKELETON, SKELETON_HORSEMAN -> EntityTypes.SKELETON;
            case ZOMBIE_VILLAGER -> EntityTypes.ZOMBIE_VILLAGER;
            case HUSK -> EntityTypes.HUSK;
            case DROWNED -> EntityTypes.DROWNED;
            case STRAY -> EntityTypes.STRAY;
            case BOGGED -> EntityTypes.BOGGED;
            case WITHER_SKELETON -> EntityTypes.WITHER_SKELETON;
            case GIANT -> EntityTypes.GIANT;
        };
    }

    static BlockPos ground(ServerLevel level, int x, int z) {
        BlockPos column = new BlockPos(x, 0, z);
        if (!level.hasChunkAt(column)) {
            return null;
        }
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // A height at the world bottom means the column has no ground.
        if (y <= level.getMinY()) {
            return null;
        }
        return new BlockPos(x, y, z);
    }

    private static boolean isRoad(net.minecraft.world.level.block.state.BlockState state) {
        return state.is(Blocks.DIRT_PATH) || state.is(Blocks.GRAVEL) || state.is(Blocks.COBBLESTONE)
                || state.is(Blocks.STONE_BRICKS) || state.is(Blocks.MOSSY_COBBLESTONE);
    }

    public static List<Mob> horde(ServerLevel level, EventState state) {
        // Filters by the event's tag inside the site's approach box, so mobs that have wandered
        // outside that box are not returned.
        return level.getEntitiesOfClass(Mob.class, state.site.approach(), mob -> mob.isAlive()
                && mob.entityTags().contains(HordeOrders.eventTag(state.id))
                && !mob.entityTags().contains("murimcraft.horde_mount"));
    }
}
