package com.syrobex.murimcraft.village.nether;

import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * Nether watch duty for sect warriors: when raiders come near, the warriors
 * around the nearest bell are set on the closest raider, and a reinforcement
 * is summoned when there are too few of them.
 */
public final class NetherWatch {
    private NetherWatch() {
    }

    public static void scan(SectVillager watcher) {
        // Only living warriors on the server do watch duty.
        if (!watcher.isWarrior() || !watcher.isAlive() || watcher.level().isClientSide()) {
            return;
        }
        if (!(watcher.level() instanceof ServerLevel level)
                || level.dimension() != Level.NETHER) {
            return;
        }
        // Nothing to do unless a raider is near the watcher.
        if (level.getEntitiesOfClass(Mob.class, watcher.getBoundingBox().inflate(40, 16, 40),
                NetherWatch::raider).isEmpty()) {
            return;
        }
        // Without a bell within 8 horizontally and 4 down to 6 up, nothing happens.
        BlockPos bell = bellNear(level, watcher.blockPosition());
        if (bell == null) {
            return;
        }
        Mob intruder = nearestRaider(level, bell);
        if (intruder == null) {
            return;
        }
        List<SectVillager> guard = level.getEntitiesOfClass(
                SectVillager.class, new AABB(bell).inflate(24, 12, 24),
                v -> v.isAlive() && v.isWarrior());
        // Defenders already fighting keep their current target.
        for (SectVillager defender : guard) {
            if (defender.getTarget() == null) {
                defender.setTarget(intruder);
            }
        }
        // Too few guards: summon a persistent warrior at the bell.
        if (guard.size() < 3 && watcher.tickCount % 200 < 40) {
            SectVillager duty = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
            if (duty == null) {
                return;
            }
            duty.setSect(DivineCult.SECT);
            duty.setPos(bell.getX() + 0.5, bell.getY(), bell.getZ() + 0.5);
            // Persistent so the summoned guard does not despawn after the raid.
            duty.setPersistenceRequired();
            duty.setTarget(intruder);
            level.addFreshEntity(duty);
        }
    }

    private static BlockPos bellNear(ServerLevel level, BlockPos at) {
        // Returns the first bell in iteration order, not the closest one.
        for (BlockPos pos : BlockPos.betweenClosed(
                at.offset(-8, -4, -8), at.offset(8, 6, 8))) {
            if (level.getBlockState(pos).is(Blocks.BELL)) {
                // immutable is needed because betweenClosed reuses one mutable position.
                return pos.immutable();
            }
        }
        return null;
    }

    private static Mob nearestRaider(ServerLevel level, BlockPos bell) {
        Mob best = null;
        // Starting at 32 squared ignores raiders in the box corners beyond 32 blocks from the bell
        // centre.
        double bestDist = 32 * 32;
        for (Mob mob : level.getEntitiesOfClass(
                Mob.class, new AABB(bell).inflate(32, 12, 32), NetherWatch::raider)) {
            double dist = mob.distanceToSqr(bell.getX() + 0.5, bell.getY(), bell.getZ() + 0.5);
            if (dist < bestDist) {
                bestDist = dist;
                best = mob;
            }
        }
        return best;
    }

    /** Whether a mob counts as a threat to the watch. */
    public static boolean raider(Mob mob) {
        // Only hostile Enemy mobs count, and sect villagers never count as raiders.
        if (!mob.isAlive() || !(mob instanceof Enemy) || mob instanceof SectVillager) {
            return false;
        }
        // Neutral mobs and piglins other than brutes only count once they turn on
        // a sect villager.
        boolean groupHunter = mob instanceof AbstractPiglin && !(mob instanceof PiglinBrute);
        boolean neutral = mob instanceof NeutralMob || groupHunter;
        if (!neutral) {
            return true;
        }
        if (mob.getTarget() instanceof SectVillager
                || mob.getLastHurtByMob() instanceof SectVillager) {
            return true;
        }
        // Anger remembered against a sect villager also counts.
        Optional<UUID> anger = mob.getBrain().getMemoryInternal(MemoryModuleType.ANGRY_AT);
        // The anger target only resolves while that entity is loaded in this level.
        return anger != null && anger.isPresent()
                && mob.level() instanceof ServerLevel sl
                && sl.getEntity(anger.get()) instanceof SectVillager;
    }
}
