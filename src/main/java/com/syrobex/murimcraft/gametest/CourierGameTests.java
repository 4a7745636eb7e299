/*
 * Runs six game tests of courier logistics: recurring deliveries across a save and reload, mount
 * death, a rider death that is cancelled, cargo theft during servicing, container counting and
 * capacity, and whether a chosen pickup survives a reload. Each test builds its own fixture: a
 * chested donkey, SectVillager workers or a courier, a two-ended DemonicNetwork.Route and a
 * CourierState. It then drives CourierLogistics.arrive, depots, move or the entity damage path. It
 * checks reservations through promised(destination, item) and the couriers and routes maps, and
 * checks physical goods by counting container contents. Tests that use DemonicNetwork.get change
 * the level's shared network, while servicingTheft and stablePickup work on a private new
 * DemonicNetwork.
 */
package com.syrobex.murimcraft.gametest;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.network.CourierLogistics;
import com.syrobex.murimcraft.village.network.CourierState;
import com.syrobex.murimcraft.village.network.DemonicNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.equine.Donkey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

final class CourierGameTests {
    /**
     * Binds each test name to one static method; the numeric arguments are passed to CoreGameTests
     * unchanged, and the capacity test supplies one number fewer than the others.
     */
    static void register() {
        CoreGameTests.test("network_recurring_courier_reload_solo", 5000, 128, CourierGameTests::recurring);
        CoreGameTests.test("network_mount_death_releases_reservation", 40, 8, CourierGameTests::mountDeath);
        CoreGameTests.test("network_courier_cancelled_death_preserves_delivery", 40, 8, CourierGameTests::cancelledDeath);
        CoreGameTests.test(
            "network_courier_servicing_theft_refreshes_reservation",
            40,
            8,
            CourierGameTests::servicingTheft
        );
        CoreGameTests.test("network_workshop_shipping_capacity", 40, CourierGameTests::capacity);
        CoreGameTests.test(
            "network_courier_pickup_choice_survives_reload",
            40,
            96,
            CourierGameTests::stablePickup
        );
    }

    /**
     * Runs in two phases on one bound rider. First a death is cancelled after other listeners, and
     * the saved state, patrol membership and 16-wheat reservation must all be intact. Then a death
     * goes through while only its drops are cancelled, and everything must be released with the
     * mount's cargo untouched.
     */
    private static void cancelledDeath(GameTestHelper h) {
        Donkey mount = h.spawn(EntityType.DONKEY, new Vec3(1.5, 1, 1.5));
        mount.setAge(0);
        mount.setNoAi(true);
        mount.getSlot(499).set(new ItemStack(Items.CHEST));
        mount.getInventory().setItem(0, new ItemStack(Items.WHEAT, 16));
        SectVillager rider = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(2.5, 1, 1.5));
        rider.setProfession(VillageProfession.COURIER);
        rider.setNoAi(true);
        rider.startRiding(mount, true, true);
        DemonicNetwork data = DemonicNetwork.get(h.getLevel());
        BlockPos target = h.absolutePos(new BlockPos(5, 1, 5));
        List<BlockPos> path = List.of(h.absolutePos(new BlockPos(1, 0, 1)), target.below());
        String routeId = "test-cancelled-death-" + rider.getStringUUID();
        // Binding on the level's shared network puts the rider into the route's patrol under
        // routeId, which the membership assertion below checks.
        data.bindCourier(routeId, new DemonicNetwork.Route(path, path, path.size(), List.of(), 0), rider, mount);
        // The 16 wheat bound for target is what promised(target, "minecraft:wheat") reports, so
        // both phases compare against 16 and then 0.
        CourierState state = new CourierState(
            mount.getStringUUID(), 1, 1, true, Optional.of(target),
            Map.of("minecraft:wheat", 16), h.getLevel().getGameTime() + 200, true,
            Optional.empty()
        );
        data.saveCourier(rider.getStringUUID(), state);
        // Compared by identity, so only this rider's death is cancelled. Healing it is what lets
        // isAlive hold after a lethal hit.
        Consumer<LivingDeathEvent> cancel = event -> {
            if (event.getEntity() == rider) {
                event.setCanceled(true);
                rider.setHealth(rider.getMaxHealth());
            }
        };
        IEventBus bus = NeoForge.EVENT_BUS;
        // LOWEST priority makes the cancellation arrive after normal-priority death handlers, so
        // the test shows those handlers do not release anything before cancellation is settled.
        bus.addListener(EventPriority.LOWEST, cancel);
        try {
            rider.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 100000);
            h.assertTrue(rider.isAlive() && state.equals(data.couriers().get(rider.getStringUUID())),
                "later death cancellation preserves exact shipment state");
            h.assertTrue(data.routes().get(routeId).patrol().contains(rider.getStringUUID())
                    && data.promised(target, "minecraft:wheat") == 16,
                "cancelled death preserves membership and inbound reservation");
        } finally {
            // Unregistering in finally keeps the listener off the global bus even when an
            // assertion throws; otherwise it would keep cancelling deaths in later code.
            bus.unregister(cancel);
        }
        Consumer<LivingDropsEvent> cancelDrops = event -> {
            if (event.getEntity() == rider) {
                event.setCanceled(true);
            }
        };
        // Cancelling drops at HIGHEST priority shows that releasing the courier state does not
        // depend on the drops event going ahead.
        bus.addListener(EventPriority.HIGHEST, cancelDrops);
        try {
            // The first hit left the rider in its invulnerability window; without clearing it, the
            // second hurtServer could be ignored and the rider would survive.
            rider.invulnerableTime = 0;
            rider.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 100000);
            h.assertTrue(!rider.isAlive() && !data.couriers().containsKey(rider.getStringUUID())
                    && !data.routes().get(routeId).patrol().contains(rider.getStringUUID())
                    && data.promised(target, "minecraft:wheat") == 0,
                "accepted death releases state even when loot drops are cancelled");
            // Only bookkeeping is released: the 16 wheat stays in the mount rather than being
            // refunded to a source or deleted.
            h.assertTrue(mount.getInventory().countItem(Items.WHEAT) == 16,
                "rider bookkeeping neither refunds nor destroys mount cargo");
        } finally {
            bus.unregister(cancelDrops);
            // Discarded in finally so a failed assertion does not leave the fixture entities in
            // the test area.
            rider.discard();
            mount.discard();
        }
        h.succeed();
    }

    /**
     * Removes cargo from a servicing mount and calls arrive three times against a private network,
     * checking that each call restates the reservation as the cargo that is really left, without
     * changing phase, endpoint, waypoint, destination or retry time.
     */
    private static void servicingTheft(GameTestHelper h) {
        Donkey mount = h.spawn(EntityType.DONKEY, new Vec3(1.5, 1, 1.5));
        mount.setAge(0);
        mount.setNoAi(true);
        mount.getSlot(499).set(new ItemStack(Items.CHEST));
        mount.getInventory().setItem(0, new ItemStack(Items.WHEAT, 32));
        BlockPos destination = h.absolutePos(new BlockPos(5, 1, 5));
        List<BlockPos> path = List.of(h.absolutePos(new BlockPos(1, 0, 1)), destination.below());
        DemonicNetwork.Route route = new DemonicNetwork.Route(path, path, path.size(), List.of(), 0);
        DemonicNetwork data = new DemonicNetwork();
        long retry = h.getLevel().getGameTime() + 200;
        CourierState state = new CourierState(
            mount.getStringUUID(), 1, 1, true, Optional.of(destination),
            Map.of("minecraft:wheat", 32), retry, true, Optional.empty()
        );
        // Saving first records the reservation of 32 wheat at destination under a fixed key
        // instead of an entity UUID.
        data.saveCourier("theft-fixture", state);

        // Takes 12 of the 32 wheat, so 20 remain aboard. That is the reservation expected after
        // the next arrival.
        ItemStack stolen = mount.getInventory().removeItem(0, 12);
        // arrive rebuilds the state from the mount's actual inventory; saving the result replaces
        // the 32-wheat promise with 20.
        CourierState refreshed = CourierLogistics.arrive(h.getLevel(), data, route, state, mount);
        data.saveCourier("theft-fixture", refreshed);
        h.assertTrue(data.promised(destination, "minecraft:wheat") == 20
                && refreshed.retryAt() == retry && refreshed.delivering() && refreshed.servicing()
                && refreshed.endpoint() == 1 && refreshed.waypoint() == 1
                && refreshed.destination().equals(state.destination()),
            "theft immediately refreshes reservation without changing accepted phase or retry");

        // Round-trip the state through its codec before repeating the arrival.
        CourierState reloaded = CourierState.CODEC.parse(
            JsonOps.INSTANCE,
            CourierState.CODEC.encodeStart(JsonOps.INSTANCE, refreshed).getOrThrow()
        ).getOrThrow();
        // Running arrive again on the codec-decoded copy with the cargo unchanged must return an
        // equal state, so repeating after a reload changes nothing.
        CourierState repeated = CourierLogistics.arrive(h.getLevel(), data, route, reloaded, mount);
        h.assertTrue(repeated.equals(refreshed)
                && mount.getInventory().countItem(Items.WHEAT) + stolen.getCount() == 32,
            "saved retry is idempotent and conserves physical cargo");

        // Asking for 64 removes only the 20 left in the slot, leaving the chest empty; stolen plus
        // remainder is 12 + 20 = 32.
        ItemStack remainder = mount.getInventory().removeItem(0, 64);
        // With no cargo, arrive must drop the reservation to 0 but keep the delivering phase,
        // destination and retry time, with no return trip and no refund.
        CourierState empty = CourierLogistics.arrive(h.getLevel(), data, route, repeated, mount);
        data.saveCourier("theft-fixture", empty);
        h.assertTrue(data.promised(destination, "minecraft:wheat") == 0
                && empty.delivering() && empty.retryAt() == retry
                && empty.destination().equals(state.destination()) && mount.getInventory().isEmpty()
                && stolen.getCount() + remainder.getCount() == 32,
            "complete theft releases reservation immediately without restarting or refunding shipment");
        mount.discard();
        h.succeed();
    }

    /**
     * Four work sites, each with a barrel east of it. Composters a and b are farmer sources
     * stocked with 64 wheat; looms c and d are miller recipients. The workers stand so that
     * discovery from start lists a first and discovery from end lists c first. Swapping workers
     * later reverses both orders.
     */
    private static void stablePickup(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos a = h.absolutePos(new BlockPos(6, 1, 2));
        BlockPos b = h.absolutePos(new BlockPos(6, 1, 12));
        BlockPos c = h.absolutePos(new BlockPos(28, 1, 2));
        BlockPos d = h.absolutePos(new BlockPos(28, 1, 12));
        BlockPos start = h.absolutePos(new BlockPos(2, 1, 6));
        BlockPos end = h.absolutePos(new BlockPos(30, 1, 6));
        List<SectVillager> workers = new ArrayList<>();
        for (BlockPos station : List.of(a, b, c, d)) {
            // Shifting block coordinates right by 4 gives chunk coordinates; forcing the chunk
            // keeps stations, barrels and workers loaded into the delayed step.
            level.setChunkForced(station.getX() >> 4, station.getZ() >> 4, true);
            boolean source = station.equals(a) || station.equals(b);
            level.setBlock(station, source ? Blocks.COMPOSTER.defaultBlockState()
                : Blocks.LOOM.defaultBlockState(), 3);
            level.setBlock(station.east(), Blocks.BARREL.defaultBlockState(), 3);
            // Only the two sources get stock, so a and b can supply while c and d have room to
            // receive.
            if (source) {
                ((Container) level.getBlockEntity(station.east()))
                    .setItem(0, new ItemStack(Items.WHEAT, 64));
            }
            SectVillager worker = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
            worker.setProfession(source ? VillageProfession.FARMER : VillageProfession.MILLER);
            worker.setWorkplace(station);
            worker.setNoAi(true);
            worker.snapTo(station.getX() + 0.5, station.getY(), station.getZ() + 0.5, 0, 0);
            level.addFreshEntity(worker);
            workers.add(worker);
        }
        // Worker 0 (site a) stands 1 block from start and worker 1 (site b) about 7 blocks away;
        // workers 2 and 3 are placed the same way around end. This gives the initial discovery
        // order.
        workers.get(0).snapTo(start.getX() + 1.5, start.getY(), start.getZ() + 0.5, 0, 0);
        workers.get(1).snapTo(start.getX() + 7.5, start.getY(), start.getZ() + 2.5, 0, 0);
        workers.get(2).snapTo(end.getX() - 0.5, end.getY(), end.getZ() + 0.5, 0, 0);
        workers.get(3).snapTo(end.getX() - 7.5, end.getY(), end.getZ() + 2.5, 0, 0);

        // The mount is created but never added to the level; it serves only as the inventory
        // handed to arrive, and its emptiness is asserted later.
        Donkey mount = EntityType.DONKEY.create(level, EntitySpawnReason.COMMAND);
        mount.setAge(0);
        mount.getSlot(499).set(new ItemStack(Items.CHEST));
        mount.snapTo(start.getX() + 0.5, start.getY(), start.getZ() + 0.5, 0, 0);
        List<BlockPos> line = List.of(start.below(), end.below());
        DemonicNetwork.Route route = new DemonicNetwork.Route(line, line, line.size(), List.of(), 0);
        DemonicNetwork network = new DemonicNetwork();
        // Starts with an empty manifest, no pickup and no destination, so the first arrive has to
        // choose both.
        CourierState initial = new CourierState(
            mount.getStringUUID(), 0, 0, false, Optional.empty(), Map.of(), 0,
            true, Optional.empty()
        );
        // Deferred one tick so the workers added above are in the level when arrive and depots
        // search it.
        h.runAfterDelay(1, () -> {
            CourierState selected = CourierLogistics.arrive(level, network, route, initial, mount);
            h.assertTrue(selected.pickup().filter(a.east()::equals).isPresent()
                    && selected.destination().filter(c.east()::equals).isPresent(),
                "first nearby workers choose source A and recipient C");
            // The selection goes through the codec and back, so the later arrive starts from a
            // reloaded state instead of the live object.
            JsonElement saved = CourierState.CODEC.encodeStart(JsonOps.INSTANCE, selected)
                .getOrThrow();
            CourierState reloaded = CourierState.CODEC.parse(JsonOps.INSTANCE, saved)
                .getOrThrow();

            // Positions are saved before swapping, so worker 0 trades places with worker 1 and
            // worker 2 with worker 3. b's worker is now nearest start and d's nearest end, which
            // the next assertion checks.
            Vec3 oldSource = workers.get(0).position();
            Vec3 oldRecipient = workers.get(2).position();
            workers.get(0).snapTo(workers.get(1).position());
            workers.get(1).snapTo(oldSource);
            workers.get(2).snapTo(workers.get(3).position());
            workers.get(3).snapTo(oldRecipient);
            h.assertTrue(CourierLogistics.depots(level, start, end).getFirst().position().equals(b.east())
                    && CourierLogistics.depots(level, end, start).getFirst().position().equals(d.east()),
                "worker movement really reverses both discovery orders");

            // Although discovery now prefers b and d, the reloaded pickup a and recipient c are
            // still viable, so arrive must keep them.
            CourierState stable = CourierLogistics.arrive(level, network, route, reloaded, mount);
            h.assertTrue(stable.pickup().equals(selected.pickup())
                    && stable.destination().equals(selected.destination()),
                "reloaded viable pickup/recipient pair survives moving worker order");
            // Choosing depots while still away must not pull goods from the remote barrel into the
            // mount.
            h.assertTrue(mount.getInventory().isEmpty(),
                "approach selection does not withdraw remote goods");

            ((Container) level.getBlockEntity(a.east())).setItem(0, ItemStack.EMPTY);
            // With a's barrel emptied, a is no longer a viable pickup, so arrive falls back to b
            // while keeping recipient c, which still has room.
            CourierState fallback = CourierLogistics.arrive(level, network, route, stable, mount);
            h.assertTrue(fallback.pickup().filter(b.east()::equals).isPresent()
                    && fallback.destination().filter(c.east()::equals).isPresent(),
                "depleted source permits fallback while recipient remains viable");
            // Only the workers were added to the level, so they are the only entities discarded
            // here.
            workers.forEach(Entity::discard);
            h.succeed();
        });
    }

    /**
     * Tests CourierLogistics.count and move on plain containers, then checks that depots does not
     * load a far chunk.
     */
    private static void capacity(GameTestHelper h) {
        ItemStack named = new ItemStack(Items.WHEAT, 32);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Private seed reserve"));
        // The source's second slot holds 32 wheat with a custom name, which count must leave out,
        // so the counted surplus is 40 and not 72.
        SimpleContainer source = new SimpleContainer(new ItemStack(Items.WHEAT, 40), named);
        SimpleContainer target = new SimpleContainer(new ItemStack(Items.WHEAT, 60));

        h.assertTrue(CourierLogistics.count(source, Items.WHEAT) == 40,
            "modified commodity is not counted as ordinary surplus");
        // The one-slot target already holds 60 of a 64 stack, so only 4 can move: source slot 0
        // goes from 40 to 36 and the target fills to 64.
        int moved = CourierLogistics.move(source, target, new ItemStack(Items.WHEAT), 32);
        h.assertTrue(moved == 4 && source.getItem(0).getCount() == 36
                && target.getItem(0).getCount() == 64,
            "physical transfer preserves overflow at source");
        // With the target full, a second move returns 0 and the named 32-wheat stack is never
        // taken.
        h.assertTrue(source.getItem(1).getCount() == 32
                && CourierLogistics.move(source, target, new ItemStack(Items.WHEAT), 32) == 0,
            "full target cannot consume goods or named reserve");

        // The position is far outside the test area, so its chunk is not loaded; the assertions
        // check that it is unloaded both before and after depots runs.
        BlockPos remote = new BlockPos(29000000, 64, 29000000);
        h.assertTrue(!h.getLevel().hasChunkAt(remote), "unloaded fixture starts unavailable");
        h.assertTrue(CourierLogistics.depots(h.getLevel(), remote, h.absolutePos(BlockPos.ZERO)).isEmpty()
                && !h.getLevel().hasChunkAt(remote),
            "depot discovery never loads a remote chunk");
        h.succeed();
    }

    /**
     * Kills the mount of a bound courier that still has AI and checks that the 16-wheat
     * reservation and the courier entry are released while the courier lives. It then ticks the
     * courier's PatrolGoal during the mount's death animation to show the entries are not rebuilt.
     */
    private static void mountDeath(GameTestHelper h) {
        Donkey mount = h.spawn(EntityType.DONKEY, new Vec3(1.5, 1, 1.5));
        mount.setAge(0);
        mount.setNoAi(true);
        mount.getSlot(499).set(new ItemStack(Items.CHEST));
        mount.getInventory().setItem(0, new ItemStack(Items.WHEAT, 16));
        SectVillager courier = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(2.5, 1, 1.5));
        courier.setProfession(VillageProfession.COURIER);
        courier.startRiding(mount, true, true);
        DemonicNetwork data = DemonicNetwork.get(h.getLevel());
        BlockPos target = h.absolutePos(new BlockPos(5, 1, 5));
        List<BlockPos> path = List.of(h.absolutePos(new BlockPos(1, 0, 1)), h.absolutePos(new BlockPos(5, 0, 5)));
        data.bindCourier("test-mount-death", new DemonicNetwork.Route(path, path, path.size(), List.of(), 0), courier, mount);
        // This shorter CourierState constructor carries the same mount, 16 wheat and target as the
        // longer form used in the other tests.
        data.saveCourier(courier.getStringUUID(), new CourierState(
            mount.getStringUUID(), 1, 0, true, Optional.of(target), Map.of("minecraft:wheat", 16), 0
        ));
        h.assertTrue(data.promised(target, "minecraft:wheat") == 16, "inbound goods reserved before actual death");
        // A lethal amount of generic damage; the release must happen once this death is confirmed.
        mount.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 100000);
        h.assertTrue(
            data.promised(target, "minecraft:wheat") == 0
                && !data.couriers().containsKey(courier.getStringUUID()),
            "confirmed mount death releases reservation"
        );
        h.assertTrue(courier.isAlive(), "living courier is not respawned or killed to release lost mount cargo");
        // The goal is ticked once at once and again 5 ticks later. The mount's body can still be
        // present then, and the goal must not treat it as a live mount.
        DemonicNetwork.PatrolGoal goal = new DemonicNetwork.PatrolGoal(courier);
        goal.tick();
        h.runAfterDelay(5, () -> {
            goal.tick();
            h.assertTrue(
                !data.couriers().containsKey(courier.getStringUUID())
                    && data.promised(target, "minecraft:wheat") == 0,
                "dead mount cannot recreate courier reservations during its death animation"
            );
            courier.discard();
            mount.discard();
            h.succeed();
        });
    }

    /**
     * Runs a full courier cycle on a flat arena: load from the farmer's barrel, then save and
     * reload the network, rider and mount while the recipient is full, then reach the miller, wait
     * at the full depot, and deliver once space frees up. A second cycle after new production
     * checks stock conservation: 128 − 48 = 80, then 80 + 32 − 48 = 64.
     */
    private static void recurring(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Lays a 30 × 15 stone floor with four blocks of air above it and forces every chunk under
        // it, so the walk and the reload step stay loaded.
        for (int x = 0; x <= 29; x++) {
            for (int z = 0; z <= 14; z++) {
                BlockPos p = h.absolutePos(new BlockPos(x, 0, z));
                level.setChunkForced(p.getX() >> 4, p.getZ() >> 4, true);
                level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y <= 4; y++) {
                    level.setBlock(p.above(y), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        BlockPos sourceStation = h.absolutePos(new BlockPos(4, 1, 2));
        BlockPos sourceBarrel = sourceStation.east();
        BlockPos targetStation = h.absolutePos(new BlockPos(24, 1, 2));
        BlockPos targetBarrel = targetStation.east();
        level.setBlock(sourceStation, Blocks.COMPOSTER.defaultBlockState(), 3);
        level.setBlock(targetStation, Blocks.LOOM.defaultBlockState(), 3);
        // The third barrel at (2, 1, 12) sits beside no work site; its 64 wheat must stay put
        // because the courier should load only from the farmer's barrel.
        for (BlockPos p : List.of(sourceBarrel, targetBarrel, h.absolutePos(new BlockPos(2, 1, 12)))) {
            level.setBlock(p, Blocks.BARREL.defaultBlockState(), 3);
        }
        Container source = (Container) level.getBlockEntity(sourceBarrel);
        Container target = (Container) level.getBlockEntity(targetBarrel);
        Container privateBarrel = (Container) level.getBlockEntity(h.absolutePos(new BlockPos(2, 1, 12)));
        // The source holds 128 wheat over two slots plus 32 diamonds. The diamonds are not
        // requested and must not move.
        source.setItem(0, new ItemStack(Items.WHEAT, 64));
        source.setItem(1, new ItemStack(Items.WHEAT, 64));
        source.setItem(2, new ItemStack(Items.DIAMOND, 32));
        privateBarrel.setItem(0, new ItemStack(Items.WHEAT, 64));

        SectVillager farmer = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(4.5, 1, 4.5));
        farmer.setProfession(VillageProfession.FARMER);
        farmer.setWorkplace(sourceStation);
        farmer.setNoAi(true);
        SectVillager miller = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(24.5, 1, 4.5));
        miller.setProfession(VillageProfession.MILLER);
        miller.setWorkplace(targetStation);
        miller.setNoAi(true);

        // The mock player's distance to the rider appears only in the second delivery's failure
        // message, and the player is handed to CombatGameTests.done at the end.
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        BlockPos start = h.absolutePos(new BlockPos(2, 1, 6));
        player.snapTo(start.getX() + 0.5, start.getY(), start.getZ() + 5, 0, 0);

        // One-element arrays let the sequence lambdas swap in the reloaded entities, since the
        // lambdas can capture only effectively final locals.
        Donkey[] mount = new Donkey[]{EntityType.DONKEY.create(level, EntitySpawnReason.COMMAND)};
        SectVillager[] rider = new SectVillager[]{MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND)};
        mount[0].setAge(0);
        mount[0].setTamed(true);
        mount[0].getSlot(499).set(new ItemStack(Items.CHEST));
        mount[0].setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
        mount[0].snapTo(start.getX() + 0.5, start.getY(), start.getZ() + 0.5, 0, 0);
        rider[0].setProfession(VillageProfession.COURIER);
        rider[0].setHomeTo(start, 32);
        rider[0].snapTo(start.getX() + 0.5, start.getY(), start.getZ() + 0.5, 0, 0);
        level.addFreshEntity(mount[0]);
        level.addFreshEntity(rider[0]);
        // Riding starts only after both entities are in the level; the reload step repeats this
        // order.
        rider[0].startRiding(mount[0], true, true);

        ArrayList<BlockPos> line = new ArrayList<>();
        // The route runs along z = 6 from x = 2 to x = 26, 25 floor blocks. Its first and last
        // points are the two ends the courier travels between.
        for (int x = 2; x <= 26; x++) {
            line.add(h.absolutePos(new BlockPos(x, 0, 6)));
        }
        DemonicNetwork.Route route = new DemonicNetwork.Route(List.copyOf(line), List.copyOf(line), line.size(), List.of(), 0);
        DemonicNetwork.get(level).bindCourier("test-recurring-" + rider[0].getStringUUID(), route, rider[0], mount[0]);
        CompoundTag[] saves = new CompoundTag[2];

        Runnable cleanup = () -> {
            rider[0].discard();
            mount[0].discard();
            farmer.discard();
            miller.discard();
        };
        // Cleanup is scheduled just before the tick budget runs out, so the entities are discarded
        // even if a wait never completes.
        h.runAtTickTime(4999, cleanup);
        h.startSequence()
            .thenWaitUntil(() -> h.assertTrue(mount[0].getInventory().countItem(Items.WHEAT) == 48,
                "mounted courier loads only mill demand"))
            .thenExecute(() -> {
                // Reaching 48 wheat alone is not enough; the mount must also be within 4 blocks
                // (16 squared) of the source barrel.
                h.assertTrue(mount[0].distanceToSqr(sourceBarrel.getCenter()) <= 16,
                    "loading required physical approach to source barrel");
                h.assertTrue(source.countItem(Items.WHEAT) == 80,
                    "source stock debited once and local reserve retained");
                h.assertTrue(source.countItem(Items.DIAMOND) == 32
                        && privateBarrel.countItem(Items.WHEAT) == 64,
                    "unrequested goods and unrelated barrel stay untouched");
                // Filling every target slot with stone leaves no room for wheat, so the reloaded
                // courier will meet a full depot.
                for (int i = 0; i < target.getContainerSize(); i++) {
                    target.setItem(i, new ItemStack(Items.STONE, 64));
                }
                DemonicNetwork network = DemonicNetwork.get(level);
                // The network is encoded and decoded, and the decoded copy replaces the stored
                // instance in data storage, so the rest of the test runs on the reloaded network.
                JsonElement encoded = DemonicNetwork.CODEC.encodeStart(JsonOps.INSTANCE, network).getOrThrow();
                level.getDataStorage().set(DemonicNetwork.TYPE,
                    DemonicNetwork.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow());
                // The rider dismounts before each entity is saved on its own; mounting is restored
                // by hand after the reload.
                rider[0].stopRiding();
                TagValueOutput a = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
                rider[0].save(a);
                saves[0] = a.buildResult();
                TagValueOutput b = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
                mount[0].save(b);
                saves[1] = b.buildResult();
                rider[0].discard();
                mount[0].discard();
            })
            .thenIdle(2)
            .thenExecute(() -> {
                // The saved tags keep the entity UUIDs, so the reloaded rider still matches its
                // courier entry under getStringUUID.
                rider[0] = (SectVillager) EntityType.create(
                    TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saves[0]),
                    level,
                    EntitySpawnReason.LOAD
                ).orElseThrow();
                mount[0] = (Donkey) EntityType.create(
                    TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saves[1]),
                    level,
                    EntitySpawnReason.LOAD
                ).orElseThrow();
                level.addFreshEntity(mount[0]);
                level.addFreshEntity(rider[0]);
                rider[0].startRiding(mount[0], true, true);
            })
            .thenWaitUntil(() -> h.assertTrue(
                mount[0].blockPosition().distSqr(line.getLast().above()) < 6,
                "loaded courier physically reaches recipient after reload"))
            .thenIdle(420)
            .thenExecute(() -> {
                CourierState state = DemonicNetwork.get(level).couriers().get(rider[0].getStringUUID());
                h.assertTrue(state.delivering() && state.endpoint() == 1,
                    "full depot keeps destination instead of returning cargo");
                h.assertTrue(mount[0].getInventory().countItem(Items.WHEAT) == 48
                        && source.countItem(Items.WHEAT) == 80,
                    "retries/reload neither duplicate nor reload shipment");
                // Emptying slot 0 leaves room for exactly one 64 stack, enough for the 48 wheat
                // still aboard.
                target.setItem(0, ItemStack.EMPTY);
            })
            .thenWaitUntil(() -> h.assertTrue(
                target.countItem(Items.WHEAT) == 48 && mount[0].getInventory().isEmpty(),
                "freed capacity accepts retained cargo"))
            .thenExecute(() -> {
                h.assertTrue(mount[0].distanceToSqr(targetBarrel.getCenter()) <= 16,
                    "delivery required physical approach to actual recipient barrel");
                // Resets the target and adds 32 wheat to the source, raising it from 80 to 112 to
                // trigger a second shipment of 48.
                target.setItem(0, ItemStack.EMPTY);
                source.getItem(0).grow(32);
                // grow changes the stack in place, so the barrel is marked changed so the new
                // stock is noticed.
                source.setChanged();
            })
            .thenWaitUntil(() -> h.assertTrue(target.countItem(Items.WHEAT) == 48,
                "second delivery: pos=" + mount[0].blockPosition()
                    + " state=" + DemonicNetwork.get(level).couriers().get(rider[0].getStringUUID())
                    + " cargo=" + CourierLogistics.manifest(mount[0].getInventory())
                    + " source=" + source.countItem(Items.WHEAT)
                    + " target=" + target.countItem(Items.WHEAT)
                    + " route=" + line.getFirst() + ".." + line.getLast()
                    + " navDone=" + mount[0].getNavigation().isDone()
                    + " mounted=" + rider[0].isPassenger()
                    + " trading=" + rider[0].isTrading()
                    + " attack=" + rider[0].getTarget()
                    + " playerDist=" + rider[0].distanceToSqr(player)))
            .thenExecute(() -> {
                // 112 − 48 = 64 confirms the second shipment debited the source exactly once.
                h.assertTrue(source.countItem(Items.WHEAT) == 64,
                    "two shipments conserve initial stock plus new production");
                h.assertTrue(mount[0].getInventory().isEmpty(), "no duplicate cargo remains");
                cleanup.run();
                CombatGameTests.done(h, player);
            });
    }
}
