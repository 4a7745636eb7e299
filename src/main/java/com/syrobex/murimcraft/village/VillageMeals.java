/*
 * Decides whether a sect villager eats his daily meal at work and, if so, applies it. The worker
 * must be idle and unthreatened, it must be routine phase 1, and he must not have eaten yet on the
 * current day. He must stand within 4 blocks of his own workstation, with no live monster within 8
 * blocks. One bread comes from his inventory, or else from the depot container by the station. A
 * meal records the day, heals 4 health and refreshes stock for every profession except merchant.
 */
package com.syrobex.murimcraft.village;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * A worker's daily meal at his workstation: one bread from his own
 * inventory, or else from the depot next to the station.
 */
public final class VillageMeals {
    private VillageMeals() {}

    public static boolean tryEatAtWork(SectVillager worker, BlockPos station) {
        if (!(worker.level() instanceof ServerLevel level)
                || !worker.isAlive() || worker.isWarrior() || worker.isBaby()
                || worker.isNoAi()
                || !worker.hasHome() || worker.isTrading()
                || worker.isSleeping() || worker.isPassenger()
                || worker.getTarget() != null || worker.isOnFire()
                || worker.hurtTime > 0
                // Not within 100 ticks of being hurt by a mob.
                || worker.getLastHurtByMob() != null
                    && worker.tickCount - worker.getLastHurtByMobTimestamp() < 100) return false;

        long time = level.getOverworldClockTime();
        // The day is the clock time divided by 24000 and rounded down, so time 50000 gives day 2;
        // comparing it with lastMealDay allows one meal per day.
        long day = Math.floorDiv(time, 24000L);
        if (SectRoutineGoal.phase(time) != 1 || day <= worker.lastMealDay()) return false;
        // The station must be this worker's own workplace, loaded, and still hold his profession's
        // block; 16.0 is the squared distance, so the limit is 4 blocks.
        if (station == null || !station.equals(worker.workplace()) || !level.hasChunkAt(station)
                || !level.getBlockState(station).is(worker.profession().workstation)
                || worker.distanceToSqr(Vec3.atCenterOf(station)) > 16.0) return false;

        // No meal while a live monster is within 8 blocks.
        if (!level.getEntitiesOfClass(Monster.class, worker.getBoundingBox().inflate(8.0),
                Monster::isAlive).isEmpty()) return false;

        boolean eaten = takeBread(worker.getInventory());
        if (!eaten) {
            // The depot is consulted only when the inventory holds no bread, and the same 4-block
            // reach applies to it.
            BlockPos depot = VillageWork.depotAt(level, station);
            if (depot == null || worker.distanceToSqr(Vec3.atCenterOf(depot)) > 16.0) return false;
            // A depot block entity that is not a Container leaves eaten false.
            eaten = level.getBlockEntity(depot) instanceof Container store && takeBread(store);
        }
        if (!eaten) return false;

        worker.ateOnDay(day);
        worker.heal(4.0F);
        if (worker.profession() != VillageProfession.MERCHANT) {
            worker.refreshStock();
        }
        return true;
    }

    /**
     * Scans slots in order and takes one item from the first stack that equals plain bread,
     * components included, then marks the container changed.
     */
    private static boolean takeBread(Container inventory) {
        ItemStack probe = new ItemStack(Items.BREAD);
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (ItemStack.isSameItemSameComponents(inventory.getItem(i), probe)) {
                inventory.removeItem(i, 1);
                inventory.setChanged();
                return true;
            }
        }
        return false;
    }
}
