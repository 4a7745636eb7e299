/*
 * Runs one village resident through a live day and night on a flattened, chunk-forced stone pad,
 * checking what its AI does rather than calling routine methods directly. The clock is set to
 * morning, then a composter, a barrel, ripe wheat and a bed are built, and a farmer is spawned
 * with wheat and reduced health. A step sequence checks eating and work, sleep at night, waking
 * for a nearby zombie, sleeping again once it is gone, and waking in the morning. A shared cleanup
 * runnable removes the spawned mobs and restores the saved clock, at the end of the sequence or
 * one tick before the deadline.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

final class RoutineGameTests {
    /**
     * 4000 ticks, which is 200 seconds at 20 ticks per second; it is the test's time limit and
     * also schedules the deadline cleanup one tick earlier.
     */
    static final int ROUTINE_TICKS = 200 * 20;

    static void register() {
        CoreGameTests.test("village_live_work_and_sleep_solo", ROUTINE_TICKS, 32, RoutineGameTests::routine);
    }

    private static void routine(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Holder.Reference<WorldClock> clock = level.registryAccess().get(WorldClocks.OVERWORLD).orElseThrow();
        // Saved so cleanup can put the overworld clock back after the test moves it to 3000 and
        // 14000.
        long original = level.getOverworldClockTime();
        // 3000 ticks into the day is morning, the resident's work period.
        level.getServer().clockManager().setTotalTicks(clock, 3000L);
        // Relative bounds of the cleared pad: 65 blocks along x (-24 to 40) and 65 along z (-28 to
        // 36).
        int x0 = -24; int x1 = 40; int z0 = -28; int z1 = 36;
        BlockPos lo = helper.absolutePos(new BlockPos(x0, 0, z0));
        BlockPos hi = helper.absolutePos(new BlockPos(x1, 0, z1));
        // A shift right by 4 turns a block coordinate into its chunk coordinate, rounding toward
        // negative infinity (block -24 gives chunk -2); the loops also force one extra chunk
        // beyond each edge.
        for (int cx = (lo.getX() >> 4) - 1; cx <= (hi.getX() >> 4) + 1; cx++) {
            for (int cz = (lo.getZ() >> 4) - 1; cz <= (hi.getZ() >> 4) + 1; cz++) {
                level.setChunkForced(cx, cz, true);
            }
        }
        // Monsters already in the pad area, up to eight blocks above its floor, are removed so
        // that only the zombie spawned later can disturb the sleeper.
        level.getEntitiesOfClass(net.minecraft.world.entity.monster.Monster.class,
                new net.minecraft.world.phys.AABB(lo).expandTowards(hi.getX() - lo.getX(),
                        8.0, hi.getZ() - lo.getZ()))
                .forEach(net.minecraft.world.entity.Entity::discard);
        // A stone floor with four air blocks above each column replaces whatever stood there,
        // giving the pathfinder a flat, open surface.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                BlockPos ground = helper.absolutePos(new BlockPos(x, 0, z));
                level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y <= 4; y++) {
                    level.setBlock(ground.above(y), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        BlockPos station = helper.absolutePos(new BlockPos(10, 1, 4));
        BlockPos barrel = helper.absolutePos(new BlockPos(11, 1, 4));
        BlockPos crop = helper.absolutePos(new BlockPos(6, 1, 4));
        BlockPos bed = helper.absolutePos(new BlockPos(14, 1, 4));
        level.setBlock(station, Blocks.COMPOSTER.defaultBlockState(), 3);
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), 3);
        level.setBlock(crop.below(), Blocks.FARMLAND.defaultBlockState(), 3);
        // Age 7 is fully grown wheat, so the harvest check below can see its age drop.
        level.setBlock(crop, Blocks.WHEAT.getStateForAge(7), 3);
        // Both halves face north, head at the bed position and foot one block south; the head is
        // placed last with flag 3, so neighbours are notified only once both halves exist.
        level.setBlock(bed.south(), Blocks.RED_BED.defaultBlockState()
                .setValue(net.minecraft.world.level.block.BedBlock.FACING,
                        net.minecraft.core.Direction.NORTH)
                .setValue(net.minecraft.world.level.block.BedBlock.PART,
                        net.minecraft.world.level.block.state.properties.BedPart.FOOT), 2);
        level.setBlock(bed,
                Blocks.RED_BED.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.BedBlock.FACING,
                                net.minecraft.core.Direction.NORTH)
                        .setValue(net.minecraft.world.level.block.BedBlock.PART,
                                net.minecraft.world.level.block.state.properties.BedPart.HEAD), 3);
        // The resident starts at x 1.5, away from the crop at x 6, the composter at x 10 and the
        // bed at x 14, so each check needs it to walk.
        SectVillager resident = helper.spawn(MurimVillages.VILLAGER.get(), new net.minecraft.world.phys.Vec3(1.5, 1.0, 4.5));
        resident.setProfession(VillageProfession.FARMER);
        // Home at x 8 with radius 24 covers the crop, composter, barrel and bed, all within six
        // blocks of it.
        resident.setHomeTo(helper.absolutePos(new BlockPos(8, 1, 4)), 24);
        resident.getInventory().addItem(new net.minecraft.world.item.ItemStack(Items.WHEAT, 20));
        // Health 10 with two breads in the barrel lets the first check see exactly one meal: 10
        // plus 4 gives 14 and leaves one bread.
        resident.setHealth(10.0f);
        ((net.minecraft.world.Container) level.getBlockEntity(barrel)).setItem(0, new net.minecraft.world.item.ItemStack(Items.BREAD, 2));
        // One-element arrays let the lambdas below store the zombie and a game time, because
        // captured locals must be effectively final.
        final net.minecraft.world.entity.monster.zombie.Zombie[] threat = new net.minecraft.world.entity.monster.zombie.Zombie[1];
        final long[] dangerGone = new long[1];
        Runnable cleanup = () -> {
            if (threat[0] != null) {
                threat[0].discard();
            }
            resident.discard();
            level.getServer().clockManager().setTotalTicks(clock, original);
        };
        // If the sequence is still running on the last tick, the resident's state is logged for
        // diagnosis and cleanup still runs.
        helper.runAtTickTime(ROUTINE_TICKS - 1, () -> {
            com.syrobex.murimcraft.Murimcraft.LOGGER.warn(
                    "Routine test deadline before cleanup: clock={}, position={}, sleeping={}, target={}, navigationDone={}, bed={}",
                    level.getOverworldClockTime(), resident.position(), resident.isSleeping(),
                    resident.getTarget(), resident.getNavigation().isDone(), level.getBlockState(bed));
            cleanup.run();
        });
        helper.startSequence()
                .thenWaitUntil(() -> {
                    // thenWaitUntil reruns this block every tick until all its assertions pass or
                    // the test times out, so the morning tasks may finish in any order; day 0 is
                    // the day containing clock tick 3000.
                    helper.assertTrue(resident.lastMealDay() == 0L && resident.getHealth() == 14.0f,
                            "live routine eats one bread and heals exactly four HP");
                    helper.assertTrue(((net.minecraft.world.Container) level.getBlockEntity(barrel))
                            .countItem(Items.BREAD) == 1, "live meal consumes depot stock exactly once");
                    helper.assertTrue(station.equals(resident.workplace()), "worker discovers its actual workstation");
                    helper.assertTrue(level.getBlockState(crop).getValue(net.minecraft.world.level.block.CropBlock.AGE) < 7,
                            "AI travels to and harvests mature crop");
                    helper.assertTrue(((net.minecraft.world.Container) level.getBlockEntity(barrel))
                            .countItem(Items.WHEAT) > 0, "AI returns surplus goods to the physical barrel");
                    // A squared distance under 16 means within four blocks of the composter's
                    // centre.
                    helper.assertTrue(resident.distanceToSqr(station.getCenter()) < 16.0,
                            "worker physically reaches workstation");
                })
                .thenExecute(() -> level.getServer().clockManager().setTotalTicks(clock, 14000L))
                .thenWaitUntil(() -> helper.assertTrue(resident.isSleeping(), "resident walks to bed and sleeps at night: "
                        + "clock=" + level.getOverworldClockTime() + ", position=" + resident.position()
                        + ", alive=" + resident.isAlive() + ", target=" + resident.getTarget()
                        + ", navigationDone=" + resident.getNavigation().isDone()
                        + ", bed=" + level.getBlockState(bed)))
                .thenExecute(() -> {
                    helper.assertTrue(level.getBlockState(bed)
                            .getValue(net.minecraft.world.level.block.BedBlock.OCCUPIED), "sleep claims the bed");
                    // The zombie stands two blocks south of the bed's foot and has no AI, so only
                    // its presence, not any attack, can end the sleep.
                    threat[0] = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(14, 1, 7));
                })
                .thenWaitUntil(() -> helper.assertTrue(!resident.isSleeping(), "nearby hostile interrupts sleep"))
                .thenExecute(() -> {
                    helper.assertTrue(!level.getBlockState(bed)
                            .getValue(net.minecraft.world.level.block.BedBlock.OCCUPIED), "interrupted sleeper releases bed");
                    threat[0].discard();
                    // Recorded so the log below can report how many ticks the resident took to go
                    // back to sleep.
                    dangerGone[0] = level.getGameTime();
                })
                .thenWaitUntil(() -> helper.assertTrue(resident.isSleeping(),
                        "resident resumes sleep after danger leaves: waited="
                                + (level.getGameTime() - dangerGone[0]) + ", position="
                                + resident.position() + ", navigationDone="
                                + resident.getNavigation().isDone() + ", bed="
                                + level.getBlockState(bed)))
                .thenExecute(() -> com.syrobex.murimcraft.Murimcraft.LOGGER.info(
                        "Routine resume sleep took {} ticks", level.getGameTime() - dangerGone[0]))
                .thenExecute(() -> level.getServer().clockManager().setTotalTicks(clock, 3000L))
                .thenWaitUntil(() -> helper.assertTrue(!resident.isSleeping(), "morning work period wakes the resident"))
                .thenExecute(cleanup) // remove the spawned mobs and put the clock back
                .thenSucceed();
    }
}
