/*
 * Game tests for the porter role: a villager recruited with a named paper token that carries goods
 * between "Demonic depot" barrels sharing a group name. The shared helpers build each fixture.
 * They lay a stone floor, create workers whose workstation has a named depot barrel on its east
 * side, and create a porter whose group claim is recorded in the level's DemonicNetwork. Each test
 * then drives real entities, save and reload round trips, death events or the network codec.
 * Assertions check cargo counts, reservation totals and group ownership against hand-computed
 * numbers. Tests release the porter claim and discard entities at the end, because the network
 * data belongs to the level and outlives a single test.
 */
package com.syrobex.murimcraft.gametest;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.VillageWork;
import com.syrobex.murimcraft.village.logistics.LocalPorterGoal;
import com.syrobex.murimcraft.village.logistics.PorterJob;
import com.syrobex.murimcraft.village.logistics.PorterReservations;
import com.syrobex.murimcraft.village.network.CourierLogistics;
import com.syrobex.murimcraft.village.network.CourierState;
import com.syrobex.murimcraft.village.network.DemonicNetwork;
import com.syrobex.murimcraft.village.network.ShipmentPolicy;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.equine.Donkey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

final class PorterGameTests {
    /**
     * Registers every scenario with CoreGameTests under its name, with the first number as the
     * tick limit. The courtyard and food-chain tests get thousands of ticks because real
     * pathfinding and production run in them. The others work on frozen or manually ticked
     * entities and finish within a few hundred ticks.
     */
    static void register() {
        CoreGameTests.test("porter_recruitment_and_dismissal", 40, 16, PorterGameTests::recruitment);
        CoreGameTests.test("porter_nether_death_keeps_single_ledger", 40, 16, PorterGameTests::netherDeath);
        CoreGameTests.test("porter_recovery_capacity", 40, 16, PorterGameTests::recovery);
        CoreGameTests.test("porter_generated_claim", 200, 16, PorterGameTests::generated);
        CoreGameTests.test("porter_optin_and_mixed_dispatch", 180, 64, PorterGameTests::mixed);
        CoreGameTests.test("porter_full_recipient_reload", 320, 32, PorterGameTests::full);
        CoreGameTests.test("porter_shared_reservations_reload", 40, 16, PorterGameTests::reservations);
        CoreGameTests.test("porter_courtyard_detour_solo", 3_600, 96, PorterGameTests::detour);
        CoreGameTests.test("porter_live_food_chain_reload_solo", 7_000, 128, PorterGameTests::chain);
        CoreGameTests.test("porter_theft_and_death", 100, 32, PorterGameTests::theft);
    }

    /**
     * Sets a barrel's custom name by merging a CUSTOM_NAME patch into its current components. The
     * depot name a porter looks for lives in this component, so renaming is how the tests switch a
     * barrel between depot and private storage.
     */
    private static void name(BarrelBlockEntity barrel, String name) {
        barrel.applyComponents(barrel.collectComponents(), DataComponentPatch.builder()
                .set(DataComponents.CUSTOM_NAME, Component.literal(name)).build());
    }

    /**
     * Prepares a flat work area of (length + 1) by 11 columns at relative y 0, forcing each
     * touched chunk so entities keep ticking there. For example, length 12 gives x 0..12 and z
     * 0..10.
     */
    private static void floor(GameTestHelper h, int length) {
        for (int x = 0; x <= length; x++) for (int z = 0; z <= 10; z++) {
            BlockPos p = h.absolutePos(new BlockPos(x, 0, z));
            h.getLevel().setChunkForced(p.getX() >> 4, p.getZ() >> 4, true);
            h.getLevel().setBlock(p, Blocks.STONE.defaultBlockState(), 3);
            // Clears four blocks of headroom above the stone so leftover terrain cannot block
            // paths or workstation placement. Flag 3 both updates neighbours and sends the change
            // to clients.
            for (int y = 1; y <= 4; y++) h.getLevel().setBlock(p.above(y), Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /**
     * Builds a worker at relative column x: a workstation at (x, 1, 3), a depot barrel for the
     * group directly east of it, and the villager at (x + 0.5, 1, 5.5). Passing live = false
     * disables AI, so the worker stays put and only serves as a depot owner.
     */
    private static SectVillager worker(GameTestHelper h, int x, VillageProfession profession, String group,
                                       boolean live) {
        BlockPos station = h.absolutePos(new BlockPos(x, 1, 3));
        h.getLevel().setBlock(station, profession.workstation.defaultBlockState(), 3);
        h.getLevel().setBlock(station.east(), Blocks.BARREL.defaultBlockState(), 3);
        // The "Demonic depot: " prefix plus the group is the naming the porter matches, so a
        // barrel named any other way is ignored by porters of this group.
        name((BarrelBlockEntity) h.getLevel().getBlockEntity(station.east()), "Demonic depot: " + group);
        SectVillager worker = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(x + 0.5, 1, 5.5));
        worker.setProfession(profession);
        worker.setWorkplace(station);
        // The workstation doubles as home with radius 16, which keeps the worker tied to its own
        // station.
        worker.setHomeTo(station, 16);
        worker.setNoAi(!live);
        return worker;
    }

    /**
     * Returns the depot barrel east of the worker's workplace. It depends on worker() having
     * placed a barrel there; any other block entity makes the cast fail.
     */
    private static Container store(GameTestHelper h, SectVillager worker) {
        return (Container) h.getLevel().getBlockEntity(worker.workplace().east());
    }

    /**
     * Spawns a porter at relative (2.5, 1, 7.5) with home (12, 1, 5) and a 128-block radius. The
     * job starts idle: no source, no binding, not delivering, retry time 0. It is then claimed for
     * the group in the level's network under its string UUID, which every test must pass to
     * releasePorter when it ends.
     */
    private static SectVillager porter(GameTestHelper h, String group) {
        SectVillager actor = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(2.5, 1, 7.5));
        actor.setProfession(VillageProfession.PORTER);
        actor.setHomeTo(h.absolutePos(new BlockPos(12, 1, 5)), 128);
        actor.setPorterJob(new PorterJob(group, actor.getHomePosition(),
                Optional.empty(), Optional.empty(), false, 0));
        DemonicNetwork.get(h.getLevel()).claimPorter(group, actor.getStringUUID());
        return actor;
    }

    /**
     * Covers recruitment and dismissal with a named paper token held by a mock player. Recruiting
     * must keep the merchant's stock, residence and offers. A group claim must survive a codec
     * round trip and an entity reload, and a porter carrying cargo must refuse dismissal.
     */
    private static void recruitment(GameTestHelper h) {
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        ItemStack token = new ItemStack(Items.PAPER);
        String group = "recruit-" + UUID.randomUUID();
        token.set(DataComponents.CUSTOM_NAME, Component.literal("Demonic depot: " + group));
        player.setItemInHand(InteractionHand.MAIN_HAND, token);
        SectVillager first = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(1.5, 1, 1.5));
        BlockPos residence = h.absolutePos(new BlockPos(3, 1, 3));
        first.setHomeTo(residence, 17);
        first.getInventory().addItem(new ItemStack(Items.DIAMOND, 7));
        // Records the first offer after marking it exhausted and adding a special price
        // difference. These uses and this price are compared after every role change, so any
        // reroll or restock of offers shows up.
        MerchantOffer originalOffer = first.getOffers().getFirst();
        originalOffer.setToOutOfStock();
        originalOffer.addToSpecialPriceDiff(3);
        int used = originalOffer.getUses();
        int price = originalOffer.getCostA().getCount();
        first.mobInteract(player, InteractionHand.MAIN_HAND);
        h.assertTrue(first.profession() == VillageProfession.PORTER
                && first.getInventory().countItem(Items.DIAMOND) == 7
                && first.getHomePosition().equals(residence) && first.getHomeRadius() == 17,
                "opt-in recruits without clearing merchant inventory");
        SectVillager second = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(3.5, 1, 1.5));
        DemonicNetwork network = DemonicNetwork.get(h.getLevel());
        // Encodes the network to JSON, parses it back and installs the parsed copy as the stored
        // data. The later rejection of the second villager can then only come from the persisted
        // claim, not from in-memory state.
        JsonElement saved = DemonicNetwork.CODEC.encodeStart(JsonOps.INSTANCE, network).getOrThrow();
        h.getLevel().getDataStorage().set(DemonicNetwork.TYPE,
                DemonicNetwork.CODEC.parse(JsonOps.INSTANCE, saved).getOrThrow());
        second.mobInteract(player, InteractionHand.MAIN_HAND);
        h.assertTrue(second.profession() == VillageProfession.MERCHANT,
                "persisted assignment rejects another porter even without querying first resident");
        // Saves the recruited porter to a tag, discards it and recreates it with LOAD. The
        // dismissal checks below therefore run on an entity rebuilt from saved data.
        TagValueOutput savedResident = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                h.getLevel().registryAccess());
        first.save(savedResident);
        first.discard();
        first = (SectVillager) EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING,
                h.getLevel().registryAccess(), savedResident.buildResult()), h.getLevel(),
                EntitySpawnReason.LOAD).orElseThrow();
        // Four wheat in cargo should block the shift-click dismissal; once they are removed, the
        // same shift-click is expected to turn the villager back into a merchant.
        first.porterCargo().setItem(0, new ItemStack(Items.WHEAT, 4));
        player.setShiftKeyDown(true);
        first.mobInteract(player, InteractionHand.MAIN_HAND);
        h.assertTrue(first.profession() == VillageProfession.PORTER
                && first.porterCargo().countItem(Items.WHEAT) == 4,
                "loaded porter cannot be dismissed or lose cargo");
        first.porterCargo().removeItem(0, 4);
        first.mobInteract(player, InteractionHand.MAIN_HAND);
        h.assertTrue(first.profession() == VillageProfession.MERCHANT
                && first.porterJob() == null && first.getInventory().countItem(Items.DIAMOND) == 7
                && first.getHomePosition().equals(residence) && first.getHomeRadius() == 17,
                "empty dismissal restores merchant, held stock and original residence");
        h.assertTrue(first.getOffers().getFirst().getUses() == used
                && first.getOffers().getFirst().getCostA().getCount() == price,
                "role save/reload and dismissal preserve exhausted offer uses and price");
        // A normal click re-recruits the first villager and a shift-click dismisses it again. The
        // offer check after this pair ensures repeated role changes keep the exhausted uses and
        // the price.
        player.setShiftKeyDown(false);
        first.mobInteract(player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(true);
        first.mobInteract(player, InteractionHand.MAIN_HAND);
        h.assertTrue(first.getOffers().getFirst().getUses() == used
                && first.getOffers().getFirst().getCostA().getCount() == price,
                "repeated recruitment cannot reroll or restock merchant offers");
        player.setShiftKeyDown(false);
        // Only after the first villager's dismissal can the second take the group. Its claim is
        // released by hand before discarding, so the network does not keep a dead owner.
        second.mobInteract(player, InteractionHand.MAIN_HAND);
        h.assertTrue(second.profession() == VillageProfession.PORTER, "dismissal releases group for replacement");
        DemonicNetwork.get(h.getLevel()).releasePorter(second.getStringUUID());
        first.discard();
        second.discard();
        h.succeed();
    }

    /**
     * Sends a delivering porter with 32 wheat to the Nether through save and recreate, then kills
     * it twice. The first death is cancelled; the second is confirmed while the drop event is
     * cancelled. The Overworld ledger must keep one reservation until the confirmed death, and
     * cargo must be paid out exactly once.
     */
    private static void netherDeath(GameTestHelper h) {
        String group = "nether-" + UUID.randomUUID();
        SectVillager original = porter(h, group);
        original.setNoAi(true);
        BlockPos target = h.absolutePos(new BlockPos(5, 1, 5));
        PorterJob.Depot binding = new PorterJob.Depot(UUID.randomUUID().toString(), target, target.east());
        original.setPorterJob(new PorterJob(group, original.getHomePosition(), Optional.empty(),
                Optional.of(binding), true, 0));
        original.porterCargo().setItem(0, new ItemStack(Items.WHEAT, 32));
        // reconcile publishes the 32 wheat as promised to the binding's barrel in the Overworld
        // network before the save.
        LocalPorterGoal.reconcile(original);
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                h.getLevel().registryAccess());
        original.save(out);
        original.discard();
        // The entity is created from the saved tag in the Nether level but never added to it. The
        // checks use the Overworld ledger and the Nether's own network to show that the
        // reservation stays in the original dimension only.
        ServerLevel nether = h.getLevel().getServer().getLevel(Level.NETHER);
        SectVillager transferred = (SectVillager) EntityType.create(TagValueInput.create(
                ProblemReporter.DISCARDING, nether.registryAccess(), out.buildResult()), nether,
                EntitySpawnReason.LOAD).orElseThrow();
        DemonicNetwork ledger = DemonicNetwork.get(h.getLevel());
        LocalPorterGoal.reconcile(transferred);
        h.assertTrue(transferred.getUUID().equals(original.getUUID())
                        && !new LocalPorterGoal(transferred).canUse()
                        && ledger.promised(binding.barrel(), "minecraft:wheat") == 32
                        && DemonicNetwork.get(nether).promised(binding.barrel(), "minecraft:wheat") == 0,
                "saved porter in Nether retains only its Overworld shipment and suspends work");
        IEventBus bus = NeoForge.EVENT_BUS;
        // Cancels the death event only for this porter and refills its health, simulating another
        // handler that vetoes death. LOWEST priority runs it after other listeners.
        java.util.function.Consumer<LivingDeathEvent> cancel = e -> {
            if (e.getEntity() == transferred) {
                e.setCanceled(true);
                transferred.setHealth(transferred.getMaxHealth());
            }
        };
        bus.addListener(EventPriority.LOWEST, cancel);
        try {
            // 100_000 generic damage is far above any villager's health, so this hit produces a
            // death event unless the listener cancels it.
            transferred.hurtServer(nether, nether.damageSources().generic(), 100_000);
            h.assertTrue(ledger.porterOwner(group).filter(transferred.getStringUUID()::equals).isPresent()
                            && ledger.promised(binding.barrel(), "minecraft:wheat") == 32
                            && transferred.porterCargo().countItem(Items.WHEAT) == 32,
                    "cancelled Nether death preserves ownership, cargo and original reservation");
        } finally {
            // Unregistering in finally keeps the listener from reaching other tests on the shared
            // global bus, even when an assertion fails.
            bus.unregister(cancel);
        }
        // One-element array so the lambda can add to the wheat total; locals captured by lambdas
        // must be effectively final.
        int[] drops = new int[]{0};
        java.util.function.Consumer<LivingDropsEvent> capture = e -> {
            if (e.getEntity() == transferred) {
                drops[0] += e.getDrops().stream().filter(item -> item.getItem().is(Items.WHEAT))
                        .mapToInt(item -> item.getItem().getCount()).sum();
                e.setCanceled(true);
            }
        };
        // The true argument subscribes the listener to events already cancelled by others too. It
        // tallies wheat in the drops and then cancels the event, so the assertion checks that the
        // claim is released even when loot does not spawn.
        bus.addListener(EventPriority.LOWEST, true, capture);
        try {
            // Resets invulnerability after the earlier hit; otherwise the second 100_000 damage
            // would fall inside the damage cooldown and might not kill.
            transferred.invulnerableTime = 0;
            transferred.hurtServer(nether, nether.damageSources().generic(), 100_000);
            LocalPorterGoal.reconcile(transferred);
            h.assertTrue(drops[0] == 32 && transferred.porterCargo().isEmpty()
                            && ledger.porterOwner(group).isEmpty()
                            && ledger.promised(binding.barrel(), "minecraft:wheat") == 0,
                    "confirmed Nether death drops finite cargo once and releases Overworld claim even if loot event is cancelled");
        } finally {
            bus.unregister(capture);
            transferred.discard();
        }
        h.succeed();
    }

    /**
     * Checks recovery of cargo by a player from a delivering porter whose retry lies 200 ticks
     * ahead. Only what fits in the player's inventory is moved, and the reservation falls by the
     * same amount. The retry time must survive a full recovery.
     */
    private static void recovery(GameTestHelper h) {
        String group = "recovery-" + UUID.randomUUID();
        SectVillager actor = porter(h, group);
        actor.setNoAi(true);
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        player.snapTo(actor.position());
        BlockPos target = h.absolutePos(new BlockPos(5, 1, 5));
        PorterJob.Depot binding = new PorterJob.Depot(UUID.randomUUID().toString(), target, target.east());
        long retry = h.getLevel().getGameTime() + 200;
        actor.setPorterJob(new PorterJob(group, actor.getHomePosition(), Optional.empty(),
                Optional.of(binding), true, retry));
        actor.porterCargo().setItem(0, new ItemStack(Items.WHEAT, 32));
        LocalPorterGoal.reconcile(actor);
        // Fills all 36 main slots with full stone stacks, so the first recovery has no room and
        // must return 0 while leaving all 32 wheat on the porter.
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        }
        h.assertTrue(LocalPorterGoal.recover(actor, player) == 0
                && actor.porterCargo().countItem(Items.WHEAT) == 32, "full inventory cannot delete or refund cargo");
        // With 60 wheat in slot 0 and stone everywhere else, only 64 - 60 = 4 more fit. The
        // expected values are therefore 4 moved, 28 left in cargo and 28 still promised.
        player.getInventory().setItem(0, new ItemStack(Items.WHEAT, 60));
        h.assertTrue(LocalPorterGoal.recover(actor, player) == 4
                        && actor.porterCargo().countItem(Items.WHEAT) == 28
                        && DemonicNetwork.get(h.getLevel()).promised(binding.barrel(), "minecraft:wheat") == 28,
                "partial withdrawal preserves remainder and updates inbound stock");
        // Emptying slot 1 makes room for the remaining 28. The player ends with 60 + 32 = 92
        // wheat, delivery ends and retryAt keeps the value set above.
        player.getInventory().setItem(1, ItemStack.EMPTY);
        h.assertTrue(LocalPorterGoal.recover(actor, player) == 28 && actor.porterCargo().isEmpty()
                        && !actor.porterJob().delivering() && actor.porterJob().retryAt() == retry,
                "full recovery ends stranded shipment without resetting its wait");
        h.assertTrue(player.getInventory().countItem(Items.WHEAT) == 92
                        && DemonicNetwork.get(h.getLevel()).promised(binding.barrel(), "minecraft:wheat") == 0,
                "recovery conserves original60 plus actual32 cargo and removes reservation");
        // A second recovery on an empty porter must move nothing, so cargo cannot be counted
        // twice.
        h.assertTrue(LocalPorterGoal.recover(actor, player) == 0, "repeated recovery cannot remint cargo");
        DemonicNetwork.get(h.getLevel()).releasePorter(actor.getStringUUID());
        actor.discard();
        h.succeed();
    }

    /**
     * Checks that a villager saved with the generated_porter_group and generated_porter_home tags
     * turns into a porter on its first ticks. Two copies of that tag placed side by side must
     * produce exactly one porter for the group.
     */
    private static void generated(GameTestHelper h) {
        SectVillager base = MurimVillages.VILLAGER.get()
                .create(h.getLevel(), EntitySpawnReason.STRUCTURE);
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                h.getLevel().registryAccess());
        base.save(out);
        String group = "generated-" + UUID.randomUUID();
        CompoundTag tag = out.buildResult();
        // The logistics home sits at relative x 55, far from where the copies stand at x 2 and 4,
        // so the distance check later can tell the job's home apart from the residence.
        BlockPos logistics = h.absolutePos(new BlockPos(55, 1, 0));
        tag.putString("generated_porter_group", group);
        tag.store("generated_porter_home", BlockPos.CODEC, logistics);
        ServerLevel level = h.getLevel();
        ChunkPos stand = ChunkPos.containing(h.absolutePos(new BlockPos(2, 1, 2)));
        ChunkPos beside = ChunkPos.containing(h.absolutePos(new BlockPos(4, 1, 2)));
        // Forces and tickets a 5 by 5 chunk square around each stand chunk, so both copies are in
        // chunks that tick entities before they are added.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            for (ChunkPos origin : List.of(stand, beside)) {
                ChunkPos c = new ChunkPos(origin.x() + dx, origin.z() + dz);
                level.setChunkForced(c.x(), c.z(), true);
                level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PLAYER_LOADING, c, 0);
            }
        }
        // Copies the tag before the deferred callback, so later changes to tag cannot leak into
        // the template.
        CompoundTag template = tag.copy();
        // Polls until both chunks tick entities, giving up after about five seconds of real time
        // measured with nanoTime. It then runs porterChunkReady.
        CoreGameTests.await(h,
                () -> level.areEntitiesActuallyLoadedAndTicking(stand)
                        && level.areEntitiesActuallyLoadedAndTicking(beside),
                System.nanoTime() + 5_000_000_000L, () -> "generated porter chunks tick entities before the claim",
                () -> porterChunkReady(h, level, template, group));
    }

    /**
     * Builds two entities from the template. The first keeps the template's UUID and the second
     * gets a fresh one, since two entities with the same UUID cannot both join the level. Each
     * then stands in its own column and both are added.
     */
    private static void porterChunkReady(GameTestHelper h, ServerLevel level, CompoundTag template, String group) {
        CompoundTag firstNbt = template.copy();
        CompoundTag secondNbt = template.copy();
        secondNbt.store("UUID", UUIDUtil.CODEC, UUID.randomUUID());
        SectVillager a = (SectVillager) EntityType.create(TagValueInput.create(
                ProblemReporter.DISCARDING, level.registryAccess(), firstNbt), level,
                EntitySpawnReason.LOAD).orElseThrow();
        SectVillager b = (SectVillager) EntityType.create(TagValueInput.create(
                ProblemReporter.DISCARDING, level.registryAccess(), secondNbt), level,
                EntitySpawnReason.LOAD).orElseThrow();
        a.snapTo(h.absolutePos(new BlockPos(2, 1, 2)).getBottomCenter());
        b.snapTo(h.absolutePos(new BlockPos(4, 1, 2)).getBottomCenter());
        h.assertTrue(level.addFreshEntity(a) && level.addFreshEntity(b),
                "both template copies join the level");
        awaitPorterClaim(h, level, a, b, group, 40);
    }

    /**
     * Ticks each copy by hand until it has run two ticks, then counts porters. Exactly one passes;
     * otherwise it reschedules itself one tick later, up to left more times. With 40 that allows
     * about 40 extra ticks before failing with the counts and chunk state in the message.
     */
    private static void awaitPorterClaim(GameTestHelper h, ServerLevel level, SectVillager a, SectVillager b,
                                         String group, int left) {
        if (a.tickCount < 2) a.tick();
        if (b.tickCount < 2) b.tick();
        long count = List.of(a, b).stream().filter(v -> v.profession() == VillageProfession.PORTER).count();
        if (count == 1) {
            SectVillager porter = a.profession() == VillageProfession.PORTER ? a : b;
            // distSqr above 1024 means the job home is more than 32 blocks from the residence,
            // while under 16 keeps the residence within 4 blocks of where the porter stands.
            h.assertTrue(porter.getHomePosition().distSqr(porter.porterJob().home()) > 1024
                            && porter.getHomePosition().distSqr(porter.blockPosition()) < 16,
                    "generated porter keeps warehouse residence distinct from distant town logistics center");
            // Calling spawnGenerated for a group that the template already claimed must return
            // empty, so no second porter appears after placement.
            h.assertTrue(LocalPorterGoal.spawnGenerated(level, group, a.blockPosition(),
                    a.blockPosition()).isEmpty(), "post-placement API cannot duplicate existing template claim");
            DemonicNetwork.get(level).releasePorter(a.getStringUUID());
            DemonicNetwork.get(level).releasePorter(b.getStringUUID());
            a.discard();
            b.discard();
            h.succeed();
        } else if (left <= 0) {
            h.assertTrue(false, "template first ticks register exactly one porter for persisted group (count " +
                    count + " ticks " + a.tickCount + "/" + b.tickCount + " chunk " +
                    level.areEntitiesActuallyLoadedAndTicking(a.chunkPosition()) + ")");
        } else {
            CoreGameTests.later(h, 1, () -> awaitPorterClaim(h, level, a, b, group, left - 1));
        }
    }

    /**
     * Runs a porter and a road courier from the same 128-wheat source toward the miller's depot.
     * Each must subtract the other's promised cargo. The goal is ticked by the test each tick on
     * an AI-less porter standing beside the source barrel.
     */
    private static void mixed(GameTestHelper h) {
        floor(h, 28);
        String group = "mixed-" + UUID.randomUUID();
        SectVillager farmer = worker(h, 3, VillageProfession.FARMER, group, false);
        SectVillager miller = worker(h, 23, VillageProfession.MILLER, group, false);
        Container source = store(h, farmer);
        source.setItem(0, new ItemStack(Items.WHEAT, 64));
        source.setItem(1, new ItemStack(Items.WHEAT, 64));
        SectVillager actor = porter(h, group);
        actor.setNoAi(true);
        actor.snapTo(farmer.workplace().east().south().getBottomCenter());
        LocalPorterGoal goal = new LocalPorterGoal(actor);
        Supplier<DemonicNetwork> data = () -> DemonicNetwork.get(h.getLevel());
        // Renaming the source to "Private farm" removes it from the group, so for the first 25
        // ticks the porter must load nothing and the source keeps 128.
        name((BarrelBlockEntity) source, "Private farm");
        h.onEachTick(goal::tick);
        h.runAfterDelay(25, () -> {
            h.assertTrue(actor.porterCargo().isEmpty() && source.countItem(Items.WHEAT) == 128,
                    "unnamed or unrelated barrel cannot be siphoned");
            name((BarrelBlockEntity) source, "Demonic depot: " + group);
            // Restores the depot name and records a road courier on "mount" that is delivering 30
            // wheat to the miller's barrel. The porter job is then reset to idle at time 0 so it
            // plans again at once.
            data.get().saveCourier("mixed-road-" + group, new CourierState("mount", 1, 0, true,
                    Optional.of(miller.workplace().east()), Map.of("minecraft:wheat", 30), 0));
            actor.setPorterJob(actor.porterJob().idle(0));
        });
        h.runAfterDelay(55, () -> {
            // With 30 already on the road, the porter is expected to load 18, bringing the total
            // promised to the miller's barrel to 30 + 18 = 48.
            h.assertTrue(actor.porterCargo().countItem(Items.WHEAT) == 18
                            && data.get().promised(miller.workplace().east(), "minecraft:wheat") == 48,
                    "actual local withdrawal subtracts incoming road shipment: cargo=" +
                            actor.porterCargo().countItem(Items.WHEAT) + " promised=" +
                            data.get().promised(miller.workplace().east(), "minecraft:wheat") +
                            " source=" + source.countItem(Items.WHEAT) + " job=" + actor.porterJob());
            // Releases the mount claim, then builds a donkey carrying a chest and a two-point
            // route from the farmer's to the miller's workplace. This lets CourierLogistics.arrive
            // load real goods for the road leg.
            data.get().releaseMount("mount");
            Donkey donkey = EntityType.DONKEY.create(h.getLevel(), EntitySpawnReason.COMMAND);
            donkey.setAge(0);
            donkey.getSlot(499).set(new ItemStack(Items.CHEST));
            donkey.snapTo(farmer.workplace().east().south().getBottomCenter());
            List<BlockPos> line = List.of(farmer.workplace().below(), miller.workplace().below());
            DemonicNetwork.Route route = new DemonicNetwork.Route(line, line, line.size(), List.of(), 0L);
            CourierState result = CourierLogistics.arrive(h.getLevel(), data.get(), route,
                    new CourierState(donkey.getStringUUID(), 0, 0, false, Optional.empty(), Map.of(), 0L),
                    donkey);
            // The road load must come out as 30 wheat after the porter's 18 are counted. Source,
            // porter cargo and donkey together must still hold the original 128.
            h.assertTrue(result.delivering() && donkey.getInventory().countItem(Items.WHEAT) == 30,
                    "actual road withdrawal subtracts local cargo reservation too");
            h.assertTrue(source.countItem(Items.WHEAT) + actor.porterCargo().countItem(Items.WHEAT)
                            + donkey.getInventory().countItem(Items.WHEAT) == 128,
                    "mixed dispatch conserves original source goods");
            data.get().releasePorter(actor.getStringUUID());
            actor.discard();
            farmer.discard();
            miller.discard();
            h.succeed();
        });
    }

    /**
     * Sends a porter with 20 wheat to a depot whose every slot holds stone. It checks that the
     * porter keeps its cargo and schedules a retry. After a reload it must wait for that retry
     * time, then deliver the 20 once.
     */
    private static void full(GameTestHelper h) {
        floor(h, 12);
        String group = "full-" + UUID.randomUUID();
        SectVillager receiver = worker(h, 5, VillageProfession.MILLER, group, false);
        SectVillager actor = porter(h, group);
        actor.setNoAi(true);
        actor.snapTo(receiver.workplace().east().south().getBottomCenter());
        PorterJob.Depot binding = new PorterJob.Depot(receiver.getStringUUID(), receiver.workplace(),
                receiver.workplace().east());
        actor.setPorterJob(new PorterJob(group, actor.getHomePosition(), Optional.empty(),
                Optional.of(binding), true, 0));
        actor.porterCargo().setItem(0, new ItemStack(Items.WHEAT, 20));
        Container destination = store(h, receiver);
        for (int slot = 0; slot < destination.getContainerSize(); slot++) {
            destination.setItem(slot, new ItemStack(Items.STONE, 64));
        }
        // One-element arrays let the per-tick lambda and the delayed tasks see the reloaded porter
        // and its new goal, which replace the originals at tick 25.
        SectVillager[] resident = new SectVillager[]{actor};
        LocalPorterGoal[] goal = new LocalPorterGoal[]{new LocalPorterGoal(actor)};
        h.onEachTick(() -> goal[0].tick());
        h.runAfterDelay(25, () -> {
            h.assertTrue(resident[0].porterCargo().countItem(Items.WHEAT) == 20
                            && resident[0].porterJob().retryAt() > h.getLevel().getGameTime(),
                    "full recipient retains cargo and schedules retry");
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    h.getLevel().registryAccess());
            resident[0].save(out);
            resident[0].discard();
            // Save, discard, recreate with LOAD and add the porter again, then pair it with a new
            // goal. Slot 0 is freed only after the reload, so any delivery must wait for the saved
            // retry time.
            resident[0] = (SectVillager) EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING,
                    h.getLevel().registryAccess(), out.buildResult()), h.getLevel(),
                    EntitySpawnReason.LOAD).orElseThrow();
            h.getLevel().addFreshEntity(resident[0]);
            goal[0] = new LocalPorterGoal(resident[0]);
            destination.setItem(0, ItemStack.EMPTY);
        });
        // At tick 50 the slot is free but nothing should have moved, which shows the reloaded
        // retryAt was honoured rather than reset.
        h.runAfterDelay(50, () -> h.assertTrue(resident[0].porterCargo().countItem(Items.WHEAT) == 20
                        && destination.countItem(Items.WHEAT) == 0,
                "reload retains original retry timing without early transfer"));
        h.runAfterDelay(260, () -> {
            h.assertTrue(resident[0].porterCargo().isEmpty()
                            && destination.countItem(Items.WHEAT) == 20,
                    "physical retry delivers once after capacity opens");
            DemonicNetwork.get(h.getLevel()).releasePorter(resident[0].getStringUUID());
            resident[0].discard();
            receiver.discard();
            h.succeed();
        });
    }

    /**
     * Uses a standalone DemonicNetwork that never touches level storage to test reservation sums
     * and their codec round trip. A road promise of 30 plus a local porter reservation of 18 gives
     * 48 for the same barrel and item.
     */
    private static void reservations(GameTestHelper h) {
        DemonicNetwork data = new DemonicNetwork();
        BlockPos target = h.absolutePos(new BlockPos(4, 1, 4));
        data.saveCourier("road", new CourierState("mount", 1, 0, true,
                Optional.of(target), Map.of("minecraft:wheat", 30), 0));
        data.reservePorter("local", new PorterReservations(target, Map.of("minecraft:wheat", 18)));
        h.assertTrue(data.promised(target, "minecraft:wheat") == 48,
                "road and local cargo reserve exactly once");
        JsonElement saved = DemonicNetwork.CODEC.encodeStart(JsonOps.INSTANCE, data).getOrThrow();
        DemonicNetwork reload = DemonicNetwork.CODEC.parse(JsonOps.INSTANCE, saved).getOrThrow();
        // After the reload, ShipmentPolicy.quantity is expected to give 0 when the promised value
        // passed in is the reloaded 48, so no new shipment is sent.
        h.assertTrue(reload.promised(target, "minecraft:wheat") == 48
                        && ShipmentPolicy.quantity(128, 16, 0, 48,
                        reload.promised(target, "minecraft:wheat"), 64) == 0,
                "reload prevents another shipment for a fully promised deficit");
        // Clearing only the local reservation must leave the road courier's 30 in place.
        reload.clearPorterReservation("local");
        h.assertTrue(reload.promised(target, "minecraft:wheat") == 30,
                "local cancellation preserves existing road cargo promise");
        h.succeed();
    }

    /**
     * Builds a walled courtyard: blackstone three blocks high on the edges at z 0, x 0 and x 30,
     * plus an inner wall at x 14 for z 0..25. The only way between the two depots is around the
     * wall's end at z 26 or beyond. It then checks that a live porter takes that detour, delivers
     * 48 wheat and later returns to sleep in its bed.
     */
    private static void detour(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        Holder.Reference<WorldClock> clock = level.registryAccess().get(WorldClocks.OVERWORLD).orElseThrow();
        long original = level.getOverworldClockTime();
        // Pins the overworld clock to phase[0] every tick, so time cannot drift while the porter
        // walks. The value changes to 14_000 later, for the sleep phase.
        level.getServer().clockManager().setTotalTicks(clock, 3_000);
        long[] phase = new long[]{3_000};
        h.onEachTick(() -> level.getServer().clockManager().setTotalTicks(clock, phase[0]));
        for (int x = 0; x <= 30; x++) for (int z = 0; z <= 32; z++) {
            BlockPos ground = h.absolutePos(new BlockPos(x, 0, z));
            level.setChunkForced(ground.getX() >> 4, ground.getZ() >> 4, true);
            level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
            boolean wall = z == 0 || x == 0 || x == 30 || x == 14 && z <= 25;
            for (int y = 1; y <= 4; y++) {
                level.setBlock(ground.above(y), wall && y <= 3
                        ? Blocks.BLACKSTONE.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), 3);
            }
        }
        String group = "detour-" + UUID.randomUUID();
        SectVillager farmer = worker(h, 23, VillageProfession.FARMER, group, false);
        SectVillager miller = worker(h, 5, VillageProfession.MILLER, group, false);
        farmer.snapTo(h.absolutePos(new BlockPos(23, 1, 2)).getBottomCenter());
        miller.snapTo(h.absolutePos(new BlockPos(5, 1, 2)).getBottomCenter());
        Container source = store(h, farmer);
        Container target = store(h, miller);
        source.setItem(0, new ItemStack(Items.WHEAT, 64));
        source.setItem(1, new ItemStack(Items.WHEAT, 64));
        SectVillager actor = porter(h, group);
        boolean[] around = new boolean[]{false};
        // A two-block bed facing west is placed at (26, 1, 8) and made the porter's home with
        // radius 40. The final assertion checks its OCCUPIED state.
        BlockPos bed = h.absolutePos(new BlockPos(26, 1, 8));
        level.setBlock(bed, Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.WEST)
                .setValue(BedBlock.PART, BedPart.HEAD), 3);
        level.setBlock(bed.east(), Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.WEST)
                .setValue(BedBlock.PART, BedPart.FOOT), 3);
        actor.setHomeTo(bed, 40);
        // Sets around once the porter's z reaches relative 26, the row past the inner wall's end.
        // Any delivery that crosses the wall must first pass through there.
        h.onEachTick(() -> {
            if (actor.getZ() >= h.absolutePos(new BlockPos(0, 1, 26)).getZ()) around[0] = true;
        });
        // Shared teardown: releases the claim, removes entities and restores the clock value saved
        // at start, so later tests do not inherit the pinned time.
        Runnable cleanup = () -> {
            DemonicNetwork.get(level).releasePorter(actor.getStringUUID());
            actor.discard();
            farmer.discard();
            miller.discard();
            level.getServer().clockManager().setTotalTicks(clock, original);
        };
        // Runs one tick before the 3_600-tick limit. It logs the porter's position, job, cargo,
        // target stock and path state so a timeout can be diagnosed, and cleans up.
        h.runAtTickTime(3_599, () -> {
            Murimcraft.LOGGER.warn("Porter courtyard deadline: pos={} job={} cargo={} target={} onGround={} navDone={} path={}",
                    actor.position(), actor.porterJob(), CourierLogistics.manifest(actor.porterCargo()),
                    CourierLogistics.manifest(target), actor.onGround(), actor.getNavigation().isDone(),
                    actor.getNavigation().getPath());
            cleanup.run();
        });
        h.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    BlockPos side = farmer.workplace().east().south();
                    // Asks for a path to beside the source with a search range of the
                    // straight-line distance rounded up plus 16. The fixture must make that range
                    // unable to reach the target, which proves the later delivery needed a longer
                    // search.
                    Path insufficient = actor.getNavigation().createPath(side, 0,
                            (int) Math.ceil(Math.sqrt(actor.blockPosition().distSqr(side))) + 16);
                    h.assertTrue(insufficient == null || !insufficient.canReach(),
                            "fixture exceeds former straight-distance-plus16 search budget");
                })
                .thenWaitUntil(() -> h.assertTrue(target.countItem(Items.WHEAT) == 48,
                        "porter walks around courtyard wall, loads and returns to receiver"))
                .thenExecute(() -> {
                    // Delivery must have passed the wall's end and finished within 2 blocks of the
                    // miller's depot, since 4 is the squared distance. Goods in source, target and
                    // cargo must still total 128.
                    h.assertTrue(around[0]
                                    && actor.distanceToSqr(miller.workplace().east().getCenter()) <= 4,
                            "delivery used long physical detour and nearby unloading");
                    h.assertTrue(source.countItem(Items.WHEAT) + target.countItem(Items.WHEAT)
                                    + actor.porterCargo().countItem(Items.WHEAT) == 128,
                            "courtyard movement conserves actual goods");
                    phase[0] = 14_000;
                })
                .thenWaitUntil(() -> h.assertTrue(actor.isSleeping() && level.getBlockState(bed)
                                .getValue(BedBlock.OCCUPIED),
                        "porter returns around the courtyard to its preserved residence and sleeps"))
                .thenExecute(cleanup)
                .thenSucceed();
    }

    /**
     * Runs live farmer, miller and baker workers and a live porter over a 33-block floor with the
     * clock pinned. It checks a physical wheat pickup, a mid-trip reload and worker meals. Food
     * must be conserved when weighted by recipe.
     */
    private static void chain(GameTestHelper h) {
        floor(h, 32);
        ServerLevel level = h.getLevel();
        String group = "chain-" + UUID.randomUUID();
        Holder.Reference<WorldClock> clock = level.registryAccess().get(WorldClocks.OVERWORLD).orElseThrow();
        long original = level.getOverworldClockTime();
        level.getServer().clockManager().setTotalTicks(clock, 3_000);
        h.onEachTick(() -> level.getServer().clockManager().setTotalTicks(clock, 3_000));
        SectVillager farmer = worker(h, 3, VillageProfession.FARMER, group, true);
        SectVillager miller = worker(h, 15, VillageProfession.MILLER, group, true);
        SectVillager baker = worker(h, 27, VillageProfession.BAKER, group, true);
        Container wheat = store(h, farmer);
        Container flour = store(h, miller);
        Container bread = store(h, baker);
        // Starting stock is 192 wheat, 16 flour and 28 bread. Weighted at 2, 3 and 2 units each,
        // that gives 384 + 48 + 56 = 488, the total checked at the end.
        for (int slot = 0; slot < 3; slot++) wheat.setItem(slot, new ItemStack(Items.WHEAT, 64));
        flour.setItem(0, new ItemStack(VillageWork.item("flour"), 16));
        bread.setItem(0, new ItemStack(Items.BREAD, 28));
        SectVillager[] actor = new SectVillager[]{porter(h, group)};
        Runnable cleanup = () -> {
            DemonicNetwork.get(level).releasePorter(actor[0].getStringUUID());
            actor[0].discard();
            farmer.discard();
            miller.discard();
            baker.discard();
            level.getServer().clockManager().setTotalTicks(clock, original);
        };
        // One tick before the 7_000-tick limit, logs positions, stock manifests and meal days for
        // diagnosis, then cleans up.
        h.runAtTickTime(6_999, () -> {
            Murimcraft.LOGGER.warn("Porter deadline: pos={} job={} cargo={} wheat={} flour={} bread={} meals={}/{}/{}",
                    actor[0].position(), actor[0].porterJob(), CourierLogistics.manifest(actor[0].porterCargo()),
                    CourierLogistics.manifest(wheat), CourierLogistics.manifest(flour),
                    CourierLogistics.manifest(bread), farmer.lastMealDay(), miller.lastMealDay(),
                    baker.lastMealDay());
            cleanup.run();
        });
        h.startSequence()
                .thenWaitUntil(() -> h.assertTrue(actor[0].porterCargo().countItem(Items.WHEAT) > 0,
                        "actual porter walks to farmer and loads wheat"))
                .thenExecute(() -> {
                    // Squared distance 4 to the source barrel's centre means the load happened
                    // within 2 blocks of it.
                    h.assertTrue(actor[0].distanceToSqr(farmer.workplace().east().getCenter()) <= 4,
                            "withdrawal occurs physically beside source");
                    TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                            level.registryAccess());
                    actor[0].save(out);
                    CompoundTag tag = out.buildResult();
                    actor[0].discard();
                    // Reloads the porter mid-delivery from its saved tag; it must come back still
                    // delivering and with wheat in cargo.
                    actor[0] = (SectVillager) EntityType.create(TagValueInput.create(
                            ProblemReporter.DISCARDING, level.registryAccess(), tag), level,
                            EntitySpawnReason.LOAD).orElseThrow();
                    level.addFreshEntity(actor[0]);
                    h.assertTrue(actor[0].porterJob().delivering()
                                    && actor[0].porterCargo().countItem(Items.WHEAT) > 0,
                            "actual entity reload restores phase and finite cargo");
                })
                .thenWaitUntil(() -> h.assertTrue(farmer.lastMealDay() == 0 && miller.lastMealDay() == 0
                                && wheat.countItem(Items.WHEAT) < 120,
                        "walking porter feeds both workers and supplies repeated milling"))
                .thenExecute(() -> {
                    // Adds recipe-weighted units across the three depots, the three workers'
                    // inventories and the porter's cargo. Each worker with lastMealDay 0 adds 2
                    // units for the meal eaten, so production, transport and eating together must
                    // still come to 488.
                    int units = 0;
                    for (Container inventory : List.of(wheat, flour, bread, farmer.getInventory(),
                            miller.getInventory(), baker.getInventory(), actor[0].porterCargo())) {
                        units += 2 * inventory.countItem(Items.WHEAT)
                                + 3 * inventory.countItem(VillageWork.item("flour"))
                                + 2 * inventory.countItem(Items.BREAD);
                    }
                    for (SectVillager worker : List.of(farmer, miller, baker)) {
                        if (worker.lastMealDay() == 0) units += 2;
                    }
                    h.assertTrue(units == 488,
                            "production, transport, saved cargo and consumed meals conserve recipe-equivalent food: " + units);
                    cleanup.run();
                })
                .thenSucceed();
    }

    /**
     * Checks a waiting porter's reservation when cargo is taken directly, through a cancelled
     * death and through a real death. Drops plus taken items must match the original 32 wheat.
     */
    private static void theft(GameTestHelper h) {
        floor(h, 12);
        String group = "theft-" + UUID.randomUUID();
        SectVillager worker = worker(h, 5, VillageProfession.MILLER, group, false);
        SectVillager actor = porter(h, group);
        actor.setNoAi(true);
        PorterJob.Depot binding = new PorterJob.Depot(worker.getStringUUID(), worker.workplace(),
                worker.workplace().east());
        actor.setPorterJob(new PorterJob(group, actor.getHomePosition(), Optional.empty(),
                Optional.of(binding), true, h.getLevel().getGameTime() + 200));
        actor.porterCargo().setItem(0, new ItemStack(Items.WHEAT, 32));
        LocalPorterGoal.reconcile(actor);
        DemonicNetwork network = DemonicNetwork.get(h.getLevel());
        // Taking 12 of 32 wheat and then calling reconcile must lower the promise to 20, even
        // though the retry 200 ticks ahead keeps the porter waiting.
        ItemStack stolen = actor.porterCargo().removeItem(0, 12);
        LocalPorterGoal.reconcile(actor);
        h.assertTrue(network.promised(binding.barrel(), "minecraft:wheat") == 20
                        && stolen.getCount() == 12,
                "theft refreshes reservation even during waiting phase");
        // Vetoes death for this porter only and restores its health; the 20-wheat promise must
        // survive a cancelled death.
        java.util.function.Consumer<LivingDeathEvent> cancel = e -> {
            if (e.getEntity() == actor) {
                e.setCanceled(true);
                actor.setHealth(actor.getMaxHealth());
            }
        };
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(EventPriority.LOWEST, cancel);
        try {
            actor.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 100_000);
            h.assertTrue(actor.isAlive() && network.promised(binding.barrel(),
                    "minecraft:wheat") == 20, "cancelled death preserves local delivery");
        } finally {
            bus.unregister(cancel);
        }
        // Clears the damage cooldown so the second lethal hit goes through. That death must zero
        // the promise and empty the cargo at once.
        actor.invulnerableTime = 0;
        actor.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 100_000);
        h.assertTrue(network.promised(binding.barrel(), "minecraft:wheat") == 0
                        && actor.porterCargo().isEmpty(),
                "confirmed death clears reservation and removes dropped cargo once");
        // Waits two ticks for dropped items to appear, then sums wheat item entities within 4
        // blocks of the porter's box. The sum plus the 12 taken must equal 32.
        h.runAfterDelay(2, () -> {
            int dropped = h.getLevel().getEntitiesOfClass(ItemEntity.class,
                    actor.getBoundingBox().inflate(4), e -> e.getItem().is(Items.WHEAT)).stream()
                    .mapToInt(e -> e.getItem().getCount()).sum();
            h.assertTrue(dropped + stolen.getCount() == 32,
                    "physical drops plus stolen stock exactly conserve cargo");
            worker.discard();
            actor.discard();
            h.succeed();
        });
    }
}
