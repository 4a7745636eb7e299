/*
 * Checks VillageMeals.tryEatAtWork on sect villagers built by worker(). conservation walks a baker
 * through one meal, repeated same-day attempts, a real save and reload, later days, a clock rewind
 * and a depot fallback, asserting exact bread, health and offer counts. safeContext shows that
 * each blocking condition rejects without side effects, and then lets one plain bread through.
 * Both tests move the shared overworld clock and restore the saved time in a finally block, so a
 * failed assertion still puts it back. The day number behaves as total ticks divided by 24000, and
 * 3000 ticks into a day counts as work hours.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageMeals;
import com.syrobex.murimcraft.village.VillageProfession;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Security and conservation properties of the daily village meal.
 */
final class MealGameTests {
    /**
     * Both tests go through CoreGameTests.test with a 40-tick budget. The 16 is passed through
     * unchanged.
     */
    static void register() {
        CoreGameTests.test("village_meal_conservation_reload", 40, 16, MealGameTests::conservation);
        CoreGameTests.test("village_meal_safe_context", 40, 16, MealGameTests::safeContext);
    }

    /**
     * The villager is created but never added to the level, so every meal check runs on a detached
     * entity. It stands one block south of the station, with home set at the station and radius
     * 24.
     */
    private static SectVillager worker(GameTestHelper helper, VillageProfession profession, BlockPos station) {
        SectVillager villager = MurimVillages.VILLAGER.get()
                .create(helper.getLevel(), EntitySpawnReason.COMMAND);
        villager.setProfession(profession);
        villager.setWorkplace(station);
        villager.setHomeTo(station, 24);
        villager.snapTo(station.getX() + 0.5, station.getY(), station.getZ() + 1.5, 0, 0);
        helper.getLevel().setBlock(station, profession.workstation.defaultBlockState(), 3);
        return villager;
    }

    private static void conservation(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Holder.Reference<WorldClock> clock = level.registryAccess()
                .get(WorldClocks.OVERWORLD)
                .orElseThrow();
        long originalTime = level.getOverworldClockTime();
        try {
            // 3000 ticks gives day 0, and 3000 mod 24000 falls inside work hours.
            level.getServer().clockManager().setTotalTicks(clock, 3_000L);
            BlockPos station = helper.absolutePos(new BlockPos(3, 1, 3));
            BlockPos barrel = station.east();
            level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), 3);
            Container depot = (Container) level.getBlockEntity(barrel);
            // The diamonds in slot 1 detect any removal from the depot beyond bread.
            depot.setItem(0, new ItemStack(Items.BREAD, 5));
            depot.setItem(1, new ItemStack(Items.DIAMOND, 7));

            SectVillager baker = worker(helper, VillageProfession.BAKER, station);
            baker.getInventory().addItem(new ItemStack(Items.BREAD, 2));
            baker.getInventory().addItem(new ItemStack(Items.EMERALD, 3));
            baker.setHealth(10.0F);
            // Offers are rebuilt while the baker carries 2 bread. Eating one must leave exactly
            // one use on the bread offer.
            baker.refreshStock();
            helper.assertTrue(VillageMeals.tryEatAtWork(baker, station), "carried meal succeeds");
            helper.assertTrue(baker.getInventory().countItem(Items.BREAD) == 1
                    && depot.countItem(Items.BREAD) == 5
                    && baker.getInventory().countItem(Items.EMERALD) == 3
                    && depot.countItem(Items.DIAMOND) == 7,
                    "exactly one carried bread consumed, depot and unrelated stock untouched");
            // Health goes 10 → 14, so one meal restores 4. lastMealDay 0 matches 3000 / 24000 = 0.
            helper.assertTrue(baker.getHealth() == 14.0F && baker.lastMealDay() == 0L,
                    "four HP recovery and successful day marker");
            var breadOffer = baker.getOffers().stream().filter(o -> o.getResult().is(Items.BREAD)).findFirst().orElseThrow();
            helper.assertTrue(!breadOffer.isOutOfStock()
                    && breadOffer.getMaxUses() - breadOffer.getUses() == 1,
                    "one real bread remains tradeable");

            // Five more calls on day 0 must all fail and change nothing.
            for (int i = 0; i < 5; i++) helper.assertFalse(VillageMeals.tryEatAtWork(baker, station),
                    "same day never repeats");
            // Round-trips the entity through TagValueOutput and TagValueInput, so the meal day
            // must be part of the saved data.
            var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    level.registryAccess());
            baker.save(out);
            SectVillager restored = (SectVillager) EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING,
                    level.registryAccess(), out.buildResult()), level, EntitySpawnReason.LOAD).orElseThrow();
            helper.assertFalse(VillageMeals.tryEatAtWork(restored, station),
                    "actual entity reload retains meal history");
            helper.assertTrue(restored.getInventory().countItem(Items.BREAD) == 1
                    && restored.getHealth() == 14.0F,
                    "reload retains physical stock and bounded health");

            // 243000 ticks is day 10, still 3000 ticks into the day. Days 1 to 9 were missed, yet
            // only one carried bread may be eaten.
            level.getServer().clockManager().setTotalTicks(clock, 243_000L);
            helper.assertTrue(VillageMeals.tryEatAtWork(restored, station)
                    && restored.getHealth() == 18.0F,
                    "later day consumes only one meal");
            helper.assertTrue(restored.getInventory().countItem(Items.BREAD) == 0
                    && depot.countItem(Items.BREAD) == 5,
                    "no missed-day catch-up");
            helper.assertTrue(restored.getOffers().stream()
                    .filter(o -> o.getResult().is(Items.BREAD)).findFirst().orElseThrow().isOutOfStock(),
                    "eaten final sale item cannot remain offered");

            // 27000 is day 1, earlier than the recorded day 10, so the meal is refused.
            level.getServer().clockManager().setTotalTicks(clock, 27_000L);
            helper.assertFalse(VillageMeals.tryEatAtWork(restored, station), "clock rewind cannot repeat meal");
            // 267000 is day 11. With no carried bread left, the barrel east of the station
            // supplies it (5 → 4), and 18 + 4 is capped at max health.
            level.getServer().clockManager().setTotalTicks(clock, 267_000L);
            helper.assertTrue(VillageMeals.tryEatAtWork(restored, station)
                    && depot.countItem(Items.BREAD) == 4,
                    "nearby assigned depot supplies next meal");
            helper.assertTrue(restored.getHealth() == restored.getMaxHealth(),
                    "recovery never exceeds maximum health");
            // 291000 is day 12. Health is already at maximum, but the meal still uses one depot
            // bread (4 → 3).
            level.getServer().clockManager().setTotalTicks(clock, 291_000L);
            helper.assertTrue(VillageMeals.tryEatAtWork(restored, station)
                    && depot.countItem(Items.BREAD) == 3,
                    "full health still consumes daily food");

            // Generic commerce contract: daily maintenance never replenishes or
            // otherwise mutates the persistent trade catalog.
            SectVillager merchant = worker(helper, VillageProfession.MERCHANT, station);
            merchant.getInventory().addItem(new ItemStack(Items.BREAD));
            MerchantOffer offer = merchant.getOffers().getFirst();
            offer.setToOutOfStock();
            int uses = offer.getUses();
            helper.assertTrue(VillageMeals.tryEatAtWork(merchant, station)
                    && offer.getUses() == uses && offer.isOutOfStock(),
                    "meal preserves generic catalog usage");
        } finally {
            // Restores the overworld time saved at the start, whether or not an assertion failed.
            level.getServer().clockManager().setTotalTicks(clock, originalTime);
        }
        helper.succeed();
    }

    private static void safeContext(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Holder.Reference<WorldClock> clock = level.registryAccess()
                .get(WorldClocks.OVERWORLD)
                .orElseThrow();
        long originalTime = level.getOverworldClockTime();
        try {
            level.getServer().clockManager().setTotalTicks(clock, 3_000L);
            BlockPos station = helper.absolutePos(new BlockPos(3, 1, 3));
            // This barrel sits 4 blocks east of the station, not next to it as in conservation.
            BlockPos barrel = station.east(4);
            level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), 3);
            Container depot = (Container) level.getBlockEntity(barrel);
            depot.setItem(0, new ItemStack(Items.BREAD, 3));
            SectVillager villager = worker(helper, VillageProfession.FARMER, station);
            villager.setHealth(10.0F);
            // The villager stands 2.5 blocks west of the station, about 6.5 blocks from the
            // barrel. It is near the workstation but far from the food.
            villager.snapTo(station.getX() - 2.5, station.getY(), station.getZ() + 0.5, 0, 0);
            helper.assertFalse(VillageMeals.tryEatAtWork(villager, station), "workstation proximity cannot consume a distant barrel");
            // From here the villager stays beside the barrel, so each following rejection is
            // caused only by the condition under test.
            villager.snapTo(barrel.getX() - 0.5, barrel.getY(), barrel.getZ() + 0.5, 0, 0);

            ServerPlayer player = helper.makeMockServerPlayerInLevel();
            villager.setTradingPlayer(player);
            helper.assertFalse(VillageMeals.tryEatAtWork(villager, station), "no consumption while a trade UI is open");
            villager.setTradingPlayer(null);

            villager.setRemainingFireTicks(100);
            helper.assertFalse(VillageMeals.tryEatAtWork(villager, station), "no meals while burning");
            villager.clearFire();
            // A hurtTime of 10 stands for a recent hit; it is reset to 0 right after the check.
            villager.hurtTime = 10;
            helper.assertFalse(VillageMeals.tryEatAtWork(villager, station), "no meals during hurt/panic");
            villager.hurtTime = 0;
            villager.setNoAi(true);
            helper.assertFalse(VillageMeals.tryEatAtWork(villager, station), "disabled AI cannot eat");
            villager.setNoAi(false);
            // The zombie is created but never spawned; it only serves as a combat target.
            Zombie enemy = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            villager.setTarget(enemy);
            helper.assertFalse(VillageMeals.tryEatAtWork(villager, station), "combat target blocks meals");
            villager.setTarget(null);
            villager.startSleeping(station);
            helper.assertFalse(VillageMeals.tryEatAtWork(villager, station), "sleeping blocks meals");
            villager.stopSleeping();
            // stopSleeping can move the entity, so it is put back beside the barrel before the
            // work-hours check.
            villager.snapTo(barrel.getX() - 0.5, barrel.getY(), barrel.getZ() + 0.5, 0, 0);
            // 14000 ticks into day 0 lies outside work hours; the clock returns to 3000
            // afterwards.
            level.getServer().clockManager().setTotalTicks(clock, 14_000L);
            helper.assertFalse(VillageMeals.tryEatAtWork(villager, station), "outside work hours cannot eat");
            level.getServer().clockManager().setTotalTicks(clock, 3_000L);

            level.setBlock(station, Blocks.AIR.defaultBlockState(), 3);
            helper.assertFalse(VillageMeals.tryEatAtWork(villager, station), "destroyed workstation invalidates pantry");
            // Puts a composter back at the station so the later checks have a workstation again.
            level.setBlock(station, Blocks.COMPOSTER.defaultBlockState(), 3);
            // lastMealDay -1 means no meal was ever recorded. Health 10 and 3 bread confirm that
            // no rejected attempt had a side effect.
            helper.assertTrue(depot.countItem(Items.BREAD) == 3
                    && villager.lastMealDay() == -1L && villager.getHealth() == 10.0F,
                    "all rejected attempts preserve stock, health and day marker");
            depot.removeItem(0, 3);
            helper.assertFalse(VillageMeals.tryEatAtWork(villager, station),
                    "no bread means no meal or free recovery");
            // Bread carrying a CUSTOM_NAME component must be left alone even when it is the only
            // bread.
            ItemStack named = new ItemStack(Items.BREAD);
            named.set(DataComponents.CUSTOM_NAME,
                    Component.literal("Private lunch"));
            depot.setItem(0, named);
            helper.assertFalse(VillageMeals.tryEatAtWork(villager, station),
                    "custom-component bread remains private");
            depot.setItem(1, new ItemStack(Items.BREAD));
            // The plain bread in slot 1 is eaten, while the named bread in slot 0 keeps its count
            // of 1.
            helper.assertTrue(VillageMeals.tryEatAtWork(villager, station)
                    && depot.getItem(0).getCount() == 1,
                    "failed attempts allow a real safe meal later");
        } finally {
            level.getServer().clockManager().setTotalTicks(clock, originalTime);
        }
        helper.succeed();
    }
}
