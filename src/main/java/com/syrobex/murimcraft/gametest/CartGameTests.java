/*
 * Registers fifteen game tests for the merchant wagon and runs each against a real server level.
 * The tests cover hitching to horses, following a pulled horse, storage, hoppers, sleeping and
 * respawning in the wagon, placement, saving, pitch and the inventory menu. The tests build their
 * scenes with the pad, horse and cart helpers, then drive the wagon by calling its methods
 * directly instead of waiting for server ticks. Sleep tests run inside atNight, which restores the
 * overworld clock afterwards, and read the post-listener spawn through respawn. Mock players are
 * removed in finally blocks, and index entries that no destroy path clears are removed there too,
 * so the level stays usable for the next test.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.entity.MurimEntities;
import com.syrobex.murimcraft.entity.cart.CartEntity;
import com.syrobex.murimcraft.entity.cart.CartHitch;
import com.syrobex.murimcraft.entity.cart.CartMenu;
import com.syrobex.murimcraft.entity.cart.CartSleep;
import com.syrobex.murimcraft.entity.cart.CartSpawn;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;

/**
 * Holds only static members. register is the single entry point, and every other method is either
 * a test body taking the helper or a scene and cleanup helper those bodies share.
 */
final class CartGameTests {
    /**
     * Passed unchanged as the third argument of every registration below.
     */
    private static final int PADDING = 20;

    /**
     * Each line pairs a test name with its body. All fifteen are registered with the same 80 and
     * PADDING values, so changing one of those for a single test means editing only that line.
     */
    static void register() {
        CoreGameTests.test("cart_harness", 80, PADDING, CartGameTests::harness);
        CoreGameTests.test("cart_follow", 80, PADDING, CartGameTests::follow);
        CoreGameTests.test("cart_storage", 80, PADDING, CartGameTests::storage);
        CoreGameTests.test("cart_hopper", 80, PADDING, CartGameTests::hopper);
        CoreGameTests.test("cart_sleep_spawn", 80, PADDING, CartGameTests::sleepSpawn);
        CoreGameTests.test("cart_spawn_follows", 80, PADDING, CartGameTests::spawnFollows);
        CoreGameTests.test("cart_spawn_void_falls_back", 80, PADDING, CartGameTests::spawnVoid);
        CoreGameTests.test("cart_spawn_real_bed_beside", 80, PADDING, CartGameTests::realBedBeside);
        CoreGameTests.test("cart_item_refuses_low_ceiling", 80, PADDING, CartGameTests::lowCeiling);
        CoreGameTests.test("cart_hitch_found_at_full_stretch", 80, PADDING, CartGameTests::fullStretch);
        CoreGameTests.test("cart_spawn_unloaded", 80, PADDING, CartGameTests::spawnUnloaded);
        CoreGameTests.test("cart_spawn_unsafe_falls_back", 80, PADDING, CartGameTests::spawnUnsafe);
        CoreGameTests.test("cart_hitch_reload", 80, PADDING, CartGameTests::hitchReload);
        CoreGameTests.test("cart_pitch", 80, PADDING, CartGameTests::pitch);
        CoreGameTests.test("cart_shift_click_empties", 80, PADDING, CartGameTests::shiftClickEmpties);
    }

    /** Hitch/unhitch from the saddle, a second horse from a leash, and unhitching everything with a lead. */
    private static void harness(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Clears an 11 by 9 area of columns, x 0..10 and z 0..8, with a stone floor just below
        // origin height.
        BlockPos base = pad(h, 0, 10, 0, 8);
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        Horse lead = horse(level, base.getX() + 2.5, base.getY(), base.getZ() + 1.5, 0f);
        // The wagon is placed 3.2 blocks further along z than the horse, with the same yaw. This
        // keeps it close enough to right-click from the saddle.
        CartEntity cart = cart(level, base.getX() + 2.5, base.getY(), base.getZ() + 1.5 + 3.2, 0f);

        // ride up and right-click the wagon to hitch
        player.snapTo(lead.getX(), lead.getY(), lead.getZ(), 0f, 0f);
        h.assertTrue(player.startRiding(lead), "mounted");
        // The same ridden right-click is a toggle. The three calls below hitch, unhitch and hitch
        // again, leaving the lead horse hitched when the leash step begins.
        h.assertTrue(cart.interact(player, InteractionHand.MAIN_HAND, cart.position()) == InteractionResult.SUCCESS,
                "ridden use");
        h.assertTrue(cart.isPulling(lead), "riding up and right-clicking the wagon hitches");
        // the same right-click unhitches
        cart.interact(player, InteractionHand.MAIN_HAND, cart.position());
        h.assertFalse(cart.isPulling(lead), "right-clicking again unhitches");
        // and hitches again
        cart.interact(player, InteractionHand.MAIN_HAND, cart.position());
        h.assertTrue(cart.isPulling(lead), "and hitches again");

        // two horses on one wagon
        Horse mate = horse(level, base.getX() + 4.5, base.getY(), base.getZ() + 1.5, 0f);
        mate.setLeashedTo(player, true);
        // The leash state is captured before interact runs, because interact may hand the leash
        // over to the wagon. The diagnostics then describe the state the call started from.
        boolean leashed = mate.isLeashed();
        boolean holder = mate.getLeashHolder() == player;
        // Any runtime exception from interact is rethrown as an AssertionError carrying the leash
        // and hitch state of both horses, so a crash reports why it happened.
        try {
            InteractionResult used = cart.interact(player, InteractionHand.MAIN_HAND, cart.position());
            h.assertTrue(used == InteractionResult.SUCCESS && cart.isPulling(mate),
                    "leash use " + used + " leashed=" + leashed + " holder=" + holder
                            + " hitched=" + cart.isPulling(mate));
        } catch (RuntimeException e) {
            throw new AssertionError("leash interact leashed=" + leashed + " holder=" + holder
                    + " leadHitched=" + cart.isPulling(lead)
                    + " mateHitched=" + cart.isPulling(mate), e);
        }
        // Repeats the hitch check outside the try, confirming the wagon now pulls two horses.
        h.assertTrue(cart.isPulling(mate), "second horse is hitched");

        // a lead in hand and the wagon lets go of every horse -- survival, so each horse takes one lead
        player.stopRiding();
        // Turning instabuild off makes the lead stack count. Two leads for two horses must leave
        // the main hand empty, which the assertion below checks.
        player.getAbilities().instabuild = false;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD, 2));
        cart.interact(player, InteractionHand.MAIN_HAND, cart.position());
        h.assertFalse(cart.isHitched(), "a lead in hand unhitches both horses");
        h.assertTrue(lead.getLeashHolder() == player && mate.getLeashHolder() == player,
                "both horses come off on the player's lead");
        h.assertTrue(player.getMainHandItem().isEmpty(), "one lead per horse, used "
                + player.getMainHandItem());
        h.succeed();
    }

    /** A hitched wagon follows its horse and climbs a one-block step. */
    private static void follow(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // pad only clears two blocks above the floor. The loops below widen the clearing to five
        // blocks high across x -2..3 and z 0..16, then lay the step.
        BlockPos base = pad(h, -2, 3, 0, 16);
        // an open channel with a one-block step across its middle
        for (int z = 0; z <= 16; z++)
            for (int x = -2; x <= 3; x++)
                for (int y = 0; y <= 4; y++)
                    level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
        // Stone at relative y 0 for z 8..15 raises the ground by one block. The wagon starts at z
        // 2.5 on the lower level, and the horse stands at z 12.5 on the raised half.
        for (int z = 8; z < 16; z++)
            for (int x = -2; x <= 3; x++)
                level.setBlock(base.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);

        Horse horse = horse(level, base.getX() + 0.5, base.getY() + 1, base.getZ() + 12.5, 0f);
        // No AI keeps the horse still, so any movement of the wagon comes only from pulledTick.
        horse.setNoAi(true);
        // Both entities are marked on the ground by hand, because no server tick runs before the
        // direct pulledTick calls.
        horse.setOnGround(true);
        CartEntity cart = cart(level, base.getX() + 0.5, base.getY(), base.getZ() + 2.5, 0f);
        cart.setOnGround(true);
        h.assertTrue(cart.hitch(horse), "hitch");

        double start = cart.getZ();
        // Forty direct pulledTick calls replace real ticks. The wagon must cover more than two
        // blocks of z and end above base y by more than 0.4, which it can only do by climbing the
        // step.
        for (int i = 0; i < 40; i++) cart.pulledTick();

        // it follows the horse and climbs the step
        h.assertTrue(cart.isHitched(), "stays hitched after the catch-up");
        h.assertTrue(cart.getZ() > start + 2.0, "followed toward the horse, z=" + cart.getZ());
        h.assertTrue(cart.getY() > base.getY() + 0.4, "climbed the one-block step, y=" + cart.getY());
        h.succeed();
    }

    /** 216 slots, a full load slows the horse, and breaking the wagon spills its cargo. */
    private static void storage(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos base = pad(h, 0, 4, 0, 4);
        CartEntity cart = cart(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0f);
        // 216 slots is eight single chests of 27 slots each. Index 215 is therefore the last valid
        // slot.
        h.assertTrue(cart.inventory().getContainerSize() == 216, "eight single chests");
        cart.inventory().setItem(215, new ItemStack(Items.DIAMOND));
        h.assertTrue(cart.inventory().getItem(215).is(Items.DIAMOND), "last slot");

        // a full load behind a horse slows it
        Horse horse = horse(level, base.getX() + 0.5, base.getY(), base.getZ() + 4.5, 180f);
        horse.setNoAi(true);
        h.assertTrue(cart.hitch(horse), "hitch for the load modifier");
        // Fills every empty slot with cobblestone and leaves the diamond in slot 215, so all 216
        // slots end up occupied.
        for (int i = 0; i < 216; i++)
            if (cart.inventory().getItem(i).isEmpty())
                cart.inventory().setItem(i, new ItemStack(Items.COBBLESTONE));
        // One pulled tick is enough to apply the load modifier. The modifier is then read by the
        // wagon's SPEED_MODIFIER id from the horse's movement speed attribute.
        cart.pulledTick();
        AttributeModifier modifier = horse.getAttribute(Attributes.MOVEMENT_SPEED)
                .getModifier(CartEntity.SPEED_MODIFIER);
        float expected = -0.36249995f;
        // The modifier amount is compared against the expected constant with a 0.001 tolerance. A
        // missing modifier fails the check and is reported as "missing".
        h.assertTrue(modifier != null && Math.abs(modifier.amount() - expected) < 0.001,
                "full load slows by a quarter, was "
                        + (modifier == null ? "missing" : modifier.amount()));

        // breaking the wagon spills its cargo; a creative break drops no wagon item but still spills the cargo
        cart.inventory().clearContent();
        cart.inventory().setItem(0, new ItemStack(Items.EMERALD, 3));
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        try {
            // First break is a survival break: 1000 damage from a player attack. It should drop
            // the wagon item and spill the three emeralds.
            player.getAbilities().instabuild = false;
            cart.hurtServer(level, level.damageSources().playerAttack(player), 1000f);
            h.assertFalse(cart.isAlive(), "wagon broke");

            CartEntity creative = cart(level, base.getX() + 3.5, base.getY(), base.getZ() + 3.5, 0f);
            creative.inventory().setItem(5, new ItemStack(Items.GOLD_INGOT, 2));
            // Second break: with instabuild on, a single point of damage should destroy the wagon
            // at once. It spills the two gold ingots but drops no wagon item.
            player.getAbilities().instabuild = true;
            creative.hurtServer(level, level.damageSources().playerAttack(player), 1f);
            h.assertFalse(creative.isAlive(), "creative hit breaks the wagon at once");

            // Both wagons sat within three blocks of base, so a box grown by eight blocks around
            // base collects the drops of both breaks.
            AABB box = new AABB(base).inflate(8);
            int emeralds = 0;
            int gold = 0;
            int wagons = 0;
            for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, box)) {
                if (drop.getItem().is(Items.EMERALD)) emeralds += drop.getItem().getCount();
                if (drop.getItem().is(Items.GOLD_INGOT)) gold += drop.getItem().getCount();
                if (drop.getItem().is(MurimItems.MERCHANT_WAGON.get())) wagons++;
            }
            h.assertTrue(emeralds == 3, "contents dropped, emeralds=" + emeralds);
            // the cargo still spills on a creative break
            h.assertTrue(gold == 2, "creative break still spills the cargo, gold=" + gold);
            // Exactly one wagon item must be found, from the survival break. A second one would
            // mean the creative break dropped an item as well.
            h.assertTrue(wagons == 1, "one wagon item: the survival break only, was " + wagons);
        } finally {
            // The mock player is removed even if an assertion above throws, so it does not remain
            // on the server's player list.
            level.getServer().getPlayerList().remove(player);
        }
        h.succeed();
    }

    /** Vanilla container logic works against the derived cart inventory. */
    private static void hopper(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // The hopper is placed at relative (2,1,2) on a stone block. The wagon is placed a block
        // above it, resting on the hopper's top face.
        BlockPos hopper = new BlockPos(2, 1, 2);
        h.setBlock(hopper.below(), Blocks.STONE.defaultBlockState());
        h.setBlock(hopper, Blocks.HOPPER.defaultBlockState());
        BlockPos abs = h.absolutePos(hopper);
        CartEntity cart = cart(level, abs.getX() + 0.5, abs.getY() + 1, abs.getZ() + 0.5, 0f);
        // Without gravity the wagon stays put above the hopper for the whole 40-tick wait.
        cart.setNoGravity(true);
        cart.inventory().setItem(0, new ItemStack(Items.DIAMOND, 4));
        // After 40 ticks the hopper's slots are summed for diamonds. A missing block entity leaves
        // the count at zero and fails the first assertion.
        h.runAfterDelay(40, () -> {
            HopperBlockEntity block = (HopperBlockEntity) level.getBlockEntity(abs);
            int pulled = 0;
            if (block != null)
                for (int i = 0; i < block.getContainerSize(); i++)
                    if (block.getItem(i).is(Items.DIAMOND)) pulled += block.getItem(i).getCount();
            h.assertTrue(pulled > 0, "hopper pulled a diamond, had " + pulled);
            // The wagon started with four diamonds in slot 0, so a count below four shows that the
            // hopper took items out of the wagon's inventory.
            h.assertTrue(cart.inventory().getItem(0).getCount() < 4, "the wagon lost a diamond");
            h.succeed();
        });
    }

    /** Runs the body at night, then restores the clock for a later test. */
    private static void atNight(ServerLevel level, Runnable body) {
        // Looks up the overworld clock holder and throws if the registry does not have it. The
        // holder is needed later to restore the time.
        Holder.Reference<WorldClock> clock = level.registryAccess()
                .get(WorldClocks.OVERWORLD).orElseThrow();
        // The time is read before CartSleep.night changes it, so the finally block can put it back
        // exactly.
        long original = level.getOverworldClockTime();
        CartSleep.night(level);
        try {
            body.run();
        } finally {
            // Restoring the total ticks and then recomputing sky brightness runs even when the
            // body's assertion throws. Later tests that check isDarkOutside therefore see the
            // original time.
            level.getServer().clockManager().setTotalTicks(clock, original);
            level.updateSkyBrightness();
        }
    }

    /** Wakes the player if needed and removes it from the server. */
    private static void dismiss(ServerLevel level, ServerPlayer player) {
        // The player is woken before being removed, and removal is skipped for a player already
        // removed. This lets every test call dismiss unconditionally from its finally block.
        if (player.isSleeping()) player.stopSleepInBed(true, true);
        if (!player.isRemoved()) level.getServer().getPlayerList().remove(player);
    }

    /** Sleeping spawns you in the wagon and never breaks a block. */
    private static void sleepSpawn(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos base = pad(h, 0, 6, 0, 6);
        CartEntity cart = cart(level, base.getX() + 1.5, base.getY(), base.getZ() + 1.5, 0f);
        // a block beside the wagon must survive -- nothing is placed and nothing is cleared
        BlockPos foot = cart.blockPosition();
        level.setBlock(foot.south(), Blocks.CHEST.defaultBlockState(), 3);

        ServerPlayer player = h.makeMockServerPlayerInLevel();
        try {
            player.snapTo(cart.getX(), cart.getY(), cart.getZ(), 0f, 0f);
            // an old spawn the wagon replaces
            BlockPos old = base.offset(4, 0, 0);
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                    LevelData.RespawnData.of(level.dimension(), old, 0f, 0f), false), false);

            atNight(level, () -> {
                h.assertTrue(level.isDarkOutside(), "the night marker left the sky bright");
                // lastRefusal is appended so a failed sleep shows why CartSleep refused it.
                h.assertTrue(CartSleep.trySleep(player, cart), "slept in the wagon: "
                        + CartSleep.lastRefusal);
                h.assertTrue(player.isSleeping(), "sleeping pose");
                h.assertTrue(level.getBlockState(foot).isAir(),
                        "no block at the wagon, was " + level.getBlockState(foot));
                h.assertTrue(level.getBlockState(foot.south()).is(Blocks.CHEST),
                        "the chest beside the wagon survived");
                ServerPlayer.RespawnConfig cfg = player.getRespawnConfig();
                // The new respawn position must equal the wagon's block position exactly, not just
                // lie near it.
                h.assertTrue(cfg != null && cfg.respawnData().pos().equals(cart.blockPosition()),
                        "spawn set to the wagon");
                h.assertTrue(CartSpawn.Index.get(level).pos(cart.getUUID()).isPresent(),
                        "a wagon with a sleeper is indexed");
            });
            // Waking happens after atNight has restored the clock. The checks that follow confirm
            // that leaving the wagon bed places and clears no blocks.
            player.stopSleepInBed(true, true);
            h.assertFalse(player.isSleeping() || CartSleep.inWagon(player), "woke up");
            h.assertTrue(level.getBlockState(foot).isAir()
                    && level.getBlockState(foot.south()).is(Blocks.CHEST),
                    "waking left the blocks alone");
        } finally {
            dismiss(level, player);
        }
        h.succeed();
    }

    /** A wagon lost to the void drops its index entry and the respawn falls back to the old spawn. */
    private static void spawnVoid(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Same setup as the other spawn tests: sleep in the wagon over an old spawn four blocks
        // along z, wake, then confirm the index entry exists before the wagon is lost.
        BlockPos base = pad(h, 0, 12, 0, 6);
        CartEntity cart = cart(level, base.getX() + 1.5, base.getY(), base.getZ() + 1.5, 90f);
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        try {
            player.snapTo(cart.getX(), cart.getY(), cart.getZ(), 0f, 0f);
            BlockPos old = base.offset(0, 0, 4);
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                    LevelData.RespawnData.of(level.dimension(), old, 0f, 0f), false), false);
            atNight(level, () -> h.assertTrue(CartSleep.trySleep(player, cart),
                    "slept: " + CartSleep.lastRefusal));
            player.stopSleepInBed(true, true);
            h.assertTrue(CartSpawn.Index.get(level).pos(cart.getUUID()).isPresent(),
                    "the wagon is indexed");

            // Moves the wagon 70 blocks below the level's minimum height. checkBelowWorld then
            // removes it through the void path, not through damage.
            cart.setPos(cart.getX(), level.getMinY() - 70, cart.getZ());
            cart.checkBelowWorld();
            h.assertTrue(cart.isRemoved(), "the void removed the wagon");
            h.assertTrue(CartSpawn.Index.get(level).pos(cart.getUUID()).isEmpty(),
                    "the void drops the index entry");
            Vec3 at = respawn(player);
            // A squared distance under 4 means the respawn landed within two blocks of the old
            // spawn's bottom centre.
            h.assertTrue(at.distanceToSqr(Vec3.atBottomCenterOf(old)) < 4.0,
                    "a wagon lost to the void falls back, at " + at);
        } finally {
            dismiss(level, player);
        }
        h.succeed();
    }

    /** A real bed beside the wagon wins. */
    private static void realBedBeside(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos base = pad(h, 0, 12, 0, 6);
        CartEntity cart = cart(level, base.getX() + 1.5, base.getY(), base.getZ() + 1.5, 90f);
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        try {
            player.snapTo(cart.getX(), cart.getY(), cart.getZ(), 0f, 0f);
            atNight(level, () -> h.assertTrue(CartSleep.trySleep(player, cart),
                    "slept: " + CartSleep.lastRefusal));
            player.stopSleepInBed(true, true);
            // After waking, CartSpawn.bed must report a wagon bed. Its anchor is then used to
            // place a real bed two blocks along z.
            h.assertTrue(CartSpawn.bed(player) != null, "the wagon is the spawn");

            // a real bed beside it replaces the wagon spawn
            BlockPos bedAt = CartSpawn.bed(player).anchor().offset(0, 0, 2);
            level.setBlock(bedAt, Blocks.RED_BED.defaultBlockState(), 3);
            // Pointing the respawn at the real bed is what must make CartSpawn.bed return null,
            // showing that a real spawn overrides the wagon spawn.
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                    LevelData.RespawnData.of(level.dimension(), bedAt, 0f, 0f), false), false);
            h.assertTrue(CartSpawn.bed(player) == null,
                    "the bed beside the wagon replaced the wagon spawn");
            level.setBlock(bedAt, Blocks.AIR.defaultBlockState(), 3);
        } finally {
            dismiss(level, player);
        }
        h.succeed();
    }

    /** The item refuses a two-block ceiling and places under open sky. */
    private static void lowCeiling(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos base = pad(h, 0, 12, 0, 6);
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        // The floor is a stone block laid by pad, one below origin height. The ceiling three
        // blocks above it leaves exactly two air blocks between them.
        BlockPos floor = base.offset(2, -1, 2);
        BlockPos ceiling = floor.above(3);
        try {
            // Wagons already near the floor are recorded by UUID first. Only wagons created by
            // this test are then counted, and only those are discarded.
            Set<UUID> before = new HashSet<>();
            for (CartEntity c : level.getEntitiesOfClass(CartEntity.class,
                    new AABB(floor).inflate(3)))
                before.add(c.getUUID());
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(MurimItems.MERCHANT_WAGON.get()));
            level.setBlock(ceiling, Blocks.STONE.defaultBlockState(), 3);

            // The hit targets the top face of the floor block, just as a player clicking the
            // ground would.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor),
                    Direction.UP, floor, false);
            InteractionResult low = player.getMainHandItem()
                    .useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
            h.assertTrue(low == InteractionResult.FAIL, "refused under a two-block ceiling: " + low);
            h.assertTrue(level.getEntitiesOfClass(CartEntity.class,
                    new AABB(floor).inflate(3),
                    c -> !before.contains(c.getUUID())).isEmpty(), "no wagon was made");

            // the same spot under open sky places one
            level.setBlock(ceiling, Blocks.AIR.defaultBlockState(), 3);
            InteractionResult open = player.getMainHandItem()
                    .useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
            // The same hit and the same item must succeed once the ceiling block is gone. The
            // wagon that gets made is then discarded so it does not remain in the level.
            h.assertTrue(open == InteractionResult.SUCCESS, "placed under open sky: " + open);
            for (CartEntity made : level.getEntitiesOfClass(CartEntity.class,
                    new AABB(floor).inflate(3), c -> !before.contains(c.getUUID())))
                made.discard();
        } finally {
            // The ceiling is cleared again in finally, so a failed first assertion still leaves
            // the area open.
            level.setBlock(ceiling, Blocks.AIR.defaultBlockState(), 3);
            dismiss(level, player);
        }
        h.succeed();
    }

    /** At full stretch the lookup from the horse still reaches the wagon. */
    private static void fullStretch(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos base = pad(h, 0, 12, 0, 6);
        // Wagon and horse start three blocks apart on x, both with yaw 270, so the hitch succeeds
        // before the horse is moved.
        CartEntity cart = cart(level, base.getX() + 1.5, base.getY(), base.getZ() + 2.5, 270f);
        Horse lead = horse(level, base.getX() + 4.5, base.getY(), base.getZ() + 2.5, 270f);
        try {
            h.assertTrue(cart.hitch(lead), "hitched");
            // Moves the horse 15 blocks from the wagon along x. The two assertions then check the
            // pull from both sides: isPulling from the wagon and CartHitch.pulling from the horse.
            lead.snapTo(cart.getX() + 15.0, lead.getY(), cart.getZ(), 270f, 0f);
            h.assertTrue(cart.isPulling(lead), "still within spacing + stretch");
            // 15 blocks away, the lookup from the horse must still find the wagon
            h.assertTrue(CartHitch.pulling(lead) == cart, "the lookup reaches the wagon at full stretch");
            cart.detach(lead);
            h.assertTrue(CartHitch.pulling(lead) == null, "detached");
        } finally {
            // Both entities are discarded in finally, so a failed assertion does not leave a
            // hitched pair in the level.
            lead.discard();
            cart.discard();
        }
        h.succeed();
    }

    /** The wagon spawn follows the wagon, and destroyed wagons are dropped. */
    private static void spawnFollows(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos base = pad(h, 0, 12, 0, 6);
        CartEntity cart = cart(level, base.getX() + 1.5, base.getY(), base.getZ() + 1.5, 90f);
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        try {
            player.snapTo(cart.getX(), cart.getY(), cart.getZ(), 0f, 0f);
            BlockPos old = base.offset(0, 0, 4);
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                    LevelData.RespawnData.of(level.dimension(), old, 0f, 0f), false), false);
            atNight(level, () -> h.assertTrue(CartSleep.trySleep(player, cart),
                    "slept: " + CartSleep.lastRefusal));
            player.stopSleepInBed(true, true);
            h.assertFalse(CartSleep.inWagon(player), "woke up");
            // move into the next chunk, then report the move
            BlockPos moved = cart.blockPosition().offset(20, 0, 0);
            cart.snapTo(moved.getX() + .5, cart.getY(), moved.getZ() + .5, 90f, 0f);
            // The move is reported by hand after snapTo. The index and the player's respawn point
            // must both then hold the wagon's new block position.
            CartSpawn.cartMoved(cart);
            h.assertTrue(CartSpawn.Index.get(level).pos(cart.getUUID())
                            .filter(cart.blockPosition()::equals).isPresent(),
                    "index followed the wagon");
            ServerPlayer.RespawnConfig cfg = player.getRespawnConfig();
            h.assertTrue(cfg != null && cfg.respawnData().pos().equals(cart.blockPosition()),
                    "spawn followed the wagon into the next chunk");

            // a wagon without a sleeper's bed is never indexed
            CartEntity empty = cart(level, base.getX() + 6.5, base.getY(), base.getZ() + 4.5, 0f);
            // Reporting a move for a wagon nobody has slept in must not create an index entry.
            CartSpawn.cartMoved(empty);
            h.assertTrue(CartSpawn.Index.get(level).pos(empty.getUUID()).isEmpty(),
                    "a wagon without a sleeper is not indexed");

            // destroying the wagon clears the spawn and pulls it from the index
            cart.hurtServer(level, level.damageSources().generic(), 1000f);
            h.assertFalse(cart.isAlive(), "wagon destroyed");
            h.assertTrue(CartSpawn.Index.get(level).pos(cart.getUUID()).isEmpty(),
                    "destroy drops the index entry");
            // the respawn falls back to the old spawn
            Vec3 at = respawn(player);
            h.assertTrue(at.distanceToSqr(Vec3.atBottomCenterOf(old)) < 4,
                    "destroyed wagon falls back, at " + at);
            h.assertTrue(CartSpawn.bed(player) == null, "the wagon bed is cleared once the wagon is destroyed");
        } finally {
            dismiss(level, player);
        }
        h.succeed();
    }

    /** A wedged wagon keeps the bed while the respawn falls back to the old spawn. */
    private static void spawnUnsafe(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos base = pad(h, 0, 8, 0, 6);
        CartEntity cart = cart(level, base.getX() + 2.5, base.getY(), base.getZ() + 2.5, 0f);
        // no gravity, so the wagon stays where it was placed
        cart.setNoGravity(true);
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        try {
            player.snapTo(cart.getX(), cart.getY(), cart.getZ(), 0f, 0f);
            // an old spawn to fall back to
            BlockPos old = base.offset(6, 0, 4);
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                    LevelData.RespawnData.of(level.dimension(), old, 0f, 0f), false), false);
            atNight(level, () -> h.assertTrue(CartSleep.trySleep(player, cart),
                    "slept: " + CartSleep.lastRefusal));
            player.stopSleepInBed(true, true);
            Vec3 clear = respawn(player);
            h.assertTrue(clear.distanceToSqr(cart.position()) < 0.1,
                    "a clear wagon is the respawn, at " + clear);

            // wedge the wagon into a solid column and the respawn falls back to the old spawn
            BlockPos at = cart.blockPosition();
            // Fills the wagon's block and the four above it with stone, a five-block column. This
            // leaves the wagon spot unsafe, so the respawn falls back to the old spawn.
            for (int dy = 0; dy <= 4; dy++) level.setBlock(at.above(dy), Blocks.STONE.defaultBlockState(), 3);
            Vec3 moved = respawn(player);
            h.assertTrue(moved.distanceToSqr(Vec3.atBottomCenterOf(old)) < 4.0,
                    "a wedged wagon falls back to the old spawn, at " + moved);
            // and a fall-back keeps the wagon bed
            CartSpawn.CartBed bed = CartSpawn.bed(player);
            // After the fall-back, the wagon bed must still name this wagon's UUID. A fall-back
            // only moves the respawn point and does not drop the bed.
            h.assertTrue(bed != null && bed.cart().filter(cart.getUUID()::equals).isPresent(),
                    "the wagon bed is kept");
            for (int dy = 0; dy <= 4; dy++) level.setBlock(at.above(dy), Blocks.AIR.defaultBlockState(), 3);
        } finally {
            // The wagon is never destroyed in this test, so its index entry is removed here to
            // keep it from outliving the test in the level's index.
            CartSpawn.Index.get(level).remove(cart.getUUID());
            dismiss(level, player);
        }
        h.succeed();
    }

    /** An unloaded wagon stays in the index and is still the respawn. */
    private static void spawnUnloaded(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos base = pad(h, 0, 8, 0, 6);
        CartEntity cart = cart(level, base.getX() + 2.5, base.getY(), base.getZ() + 2.5, 0f);
        UUID id = cart.getUUID();
        // The block position is captured before the wagon is removed. The later checks compare the
        // respawn and the stored config against it.
        BlockPos wagonAt = cart.blockPosition();
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        try {
            player.snapTo(cart.getX(), cart.getY(), cart.getZ(), 0f, 0f);
            BlockPos old = base.offset(6, 0, 4);
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                    LevelData.RespawnData.of(level.dimension(), old, 0f, 0f), false), false);
            atNight(level, () -> h.assertTrue(CartSleep.trySleep(player, cart),
                    "slept: " + CartSleep.lastRefusal));
            player.stopSleepInBed(true, true);
            h.assertFalse(CartSleep.inWagon(player), "woke up");

            // unloading evicts the wagon but must not erase its index entry
            cart.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            h.assertTrue(level.getEntity(id) == null, "wagon entity is gone from the level");
            h.assertTrue(CartSpawn.Index.get(level).pos(id).isPresent(),
                    "an unloaded wagon keeps its index entry");

            // the respawn lands at the indexed position
            Vec3 at = respawn(player);
            // A squared distance under 1 means the respawn landed within one block of the indexed
            // wagon position.
            h.assertTrue(at.distanceToSqr(Vec3.atBottomCenterOf(wagonAt)) < 1.0,
                    "respawned at the indexed wagon, at " + at + " wagon " + wagonAt);
            CartSpawn.CartBed bed = CartSpawn.bed(player);
            h.assertTrue(bed != null && bed.cart().filter(id::equals).isPresent(), "the wagon bed is kept");
            ServerPlayer.RespawnConfig cfg = player.getRespawnConfig();
            h.assertTrue(cfg != null && cfg.respawnData().pos().equals(wagonAt),
                    "spawn still points at the wagon, was "
                            + (cfg == null ? null : cfg.respawnData().pos()));
        } finally {
            // As in spawnUnsafe, no destroy path runs here, so the entry for the unloaded wagon's
            // id is removed by hand.
            CartSpawn.Index.get(level).remove(id);
            dismiss(level, player);
        }
        h.succeed();
    }

    /** Fires the real player-respawn event and returns the post-modifier spawn position */
    private static Vec3 respawn(ServerPlayer player) {
        // Builds a default teleport transition with an empty post-teleport callback and posts the
        // event on the NeoForge bus. The returned position is whatever the listeners leave in the
        // event, not the value the default transition started with.
        PlayerRespawnPositionEvent event = new PlayerRespawnPositionEvent(player,
                TeleportTransition.createDefault(player, e -> {
                }), false);
        NeoForge.EVENT_BUS.post(event);
        return event.getTeleportTransition().position();
    }

    /** Saved horse hints: a horse in an unloaded area stays hitched, one missing from a loaded area is let go. */
    private static void hitchReload(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos base = pad(h, 0, 10, 0, 10);
        // The two horses stand two blocks apart on x, four blocks along z from the wagon, which
        // sits between them on x.
        Horse lead = horse(level, base.getX() + 2.5, base.getY(), base.getZ() + 6.5, 0f);
        Horse mate = horse(level, base.getX() + 4.5, base.getY(), base.getZ() + 6.5, 0f);
        CartEntity cart = cart(level, base.getX() + 3.5, base.getY(), base.getZ() + 2.5, 0f);
        h.assertTrue(cart.hitch(lead) && cart.hitch(mate), "two horses hitched");
        cart.pulledTick();
        // One tick must leave the second horse with its AI.
        h.assertFalse(mate.isNoAi(), "the second horse keeps its AI");

        // a NoAI left on the wagon's own mate is lifted on the next tick
        mate.setNoAi(true);
        cart.pulledTick();
        h.assertFalse(mate.isNoAi(), "a NoAI left on the wagon's own mate is lifted");

        // the horses' positions are saved with the wagon
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        // Saves the wagon into a fresh tag with a reporter that discards problems. The saved tag
        // must carry position hints for both horses under LeadPos and MatePos.
        cart.save(out);
        CompoundTag saved = out.buildResult();
        h.assertTrue(saved.contains("LeadPos") && saved.contains("MatePos"),
                "horse hints are saved: " + saved.keySet());

        // a hint pointing into an unloaded area
        BlockPos far = base.offset(40000, 0, 40000);
        h.assertFalse(level.areEntitiesLoaded(ChunkPos.pack(far.getX() >> 4, far.getZ() >> 4)),
                "the far area is not loaded");
        CartEntity waiting = reload(level, saved, far);
        try {
            // Sixty pulled ticks against a lead that cannot be found, whose hint points into the
            // unloaded area, must leave the wagon hitched.
            for (int i = 0; i < 60; i++) waiting.pulledTick();
            h.assertTrue(waiting.isHitched(), "a horse in an unloaded area stays hitched");
        } finally {
            waiting.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        }

        // a loaded area that no longer has the horse lets it go
        BlockPos hint = lead.blockPosition().offset(1, 0, 0);
        // Waits until the 3x3 chunks around the hint have entity sections loaded, with a deadline
        // ten seconds past System.nanoTime. The reload and its check run only after that, and the
        // test succeeds inside the callback.
        CoreGameTests.await(h, () -> entitiesLoadedAround(level, hint),
                System.nanoTime() + 10_000_000_000L, () -> "the area around the missing horse loads its entities", () -> {
            CartEntity broken = reload(level, saved, hint);
            try {
                for (int i = 0; i < 60; i++) broken.pulledTick();
                // Once the hinted area is loaded and still lacks the horse, sixty ticks must
                // unhitch it.
                h.assertFalse(broken.isHitched(), "a horse missing from a loaded area is let go");
            } finally {
                broken.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            }
            h.succeed();
        });
    }

    /** Whether the 3x3 chunks around the position have loaded entity sections. */
    private static boolean entitiesLoadedAround(ServerLevel level, BlockPos pos) {
        // Turns the position into its chunk with >> 4 and checks that chunk and its eight
        // neighbours. For block x 35, chunk 2, chunks 1 to 3 are checked. The first chunk without
        // loaded entities returns false.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.areEntitiesLoaded(ChunkPos.pack((pos.getX() >> 4) + dx, (pos.getZ() >> 4) + dz)))
                    return false;
            }
        }
        return true;
    }

    /** Shift-click empties a filled slot and the wagon reads empty afterwards. */
    private static void shiftClickEmpties(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos base = pad(h, 0, 4, 0, 4);
        CartEntity cart = cart(level, base.getX() + 1.5, base.getY(), base.getZ() + 1.5, 0f);
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        try {
            // The player's inventory is emptied first, so the four diamonds counted afterwards can
            // only have come from the wagon.
            player.getInventory().clearContent();
            cart.inventory().setItem(3, new ItemStack(Items.DIAMOND, 4));
            // occupied is expected to count filled slots: exactly one here, with isEmpty false.
            h.assertTrue(cart.inventory().occupied() == 1 && !cart.inventory().isEmpty(),
                    "one stack aboard");

            // Builds the server-side wagon menu over the player's inventory. The shift-click is
            // then run on menu slot 3, which the assertions below expect to be wagon slot 3.
            CartMenu menu = CartMenu.server(1, player.getInventory(), cart);
            menu.quickMoveStack(player, 3);
            h.assertTrue(player.getInventory().countItem(Items.DIAMOND) == 4,
                    "the diamonds reached the player");
            h.assertTrue(cart.inventory().getItem(3).isEmpty(), "the slot is empty");
            // Both the occupied count and isEmpty must agree after the shift-click, so the wagon
            // counts as empty once its only stack has left.
            h.assertTrue(cart.inventory().occupied() == 0 && cart.inventory().isEmpty(),
                    "the wagon counts as empty after the shift-click: occupied="
                            + cart.inventory().occupied());
        } finally {
            level.getServer().getPlayerList().remove(player);
        }
        h.succeed();
    }

    /** Loads a copy of the saved wagon whose only horse is a missing one hinted at the given position. */
    private static CartEntity reload(ServerLevel level, CompoundTag saved, BlockPos hint) {
        // Works on a copy, so the same saved tag can be reused unchanged by both reloads in
        // hitchReload.
        CompoundTag tag = saved.copy();
        // Dropping UUID gives the loaded wagon a new identity, separate from the original wagon
        // still in the level.
        tag.remove("UUID");
        // Removing the mate entries leaves only the lead horse, and the random lead UUID below
        // matches no horse.
        tag.remove("Mate");
        tag.remove("MatePos");
        // a lead id that matches no horse
        tag.store("Lead", UUIDUtil.CODEC, UUID.randomUUID());
        tag.store("LeadPos", BlockPos.CODEC, hint);
        // Creates the wagon from the tag with the LOAD spawn reason and throws if no entity can be
        // built. The wagon is returned without being added to the level here.
        return (CartEntity) EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag),
                        level, EntitySpawnReason.LOAD)
                .orElseThrow();
    }

    /** Pitch on a one-block step and on a 45-degree slope. */
    private static void pitch(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Uses the test's absolute origin, and y0 is origin height. The area is cleared from two
        // below to eight above over x 0..14 and z 0..16.
        BlockPos origin = h.absolutePos(BlockPos.ZERO);
        int y0 = origin.getY();

        // clear the area
        for (int x = 0; x <= 14; x++)
            for (int z = 0; z <= 16; z++)
                for (int y = -2; y <= 8; y++)
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);

        // a one-block step at z=9
        for (int x = 0; x <= 4; x++)
            for (int z = 0; z <= 14; z++) {
                // Stone at y 0 everywhere, plus y 1 from z 9 on. The surface is y0+1 before z 9
                // and y0+2 after it, so the wagon at z 8.5 straddles the edge.
                int top = z >= 9 ? 1 : 0;
                for (int y = 0; y <= top; y++)
                    level.setBlock(origin.offset(x, y, z), Blocks.STONE.defaultBlockState(), 3);
            }

        // a wagon straddling the step
        CartEntity stair = cart(level, origin.getX() + 2.5, y0 + 1, origin.getZ() + 8.5, 0f);
        stair.setNoGravity(true);
        // The position and yaw are set again after the wagon enters the level, then rawPitch is
        // read straight away. The value must fall strictly between 30 and 40 degrees.
        stair.snapTo(origin.getX() + 2.5, y0 + 1, origin.getZ() + 8.5, 0f, 0f);
        float stairPitch = stair.rawPitch();
        h.assertTrue(stairPitch > 30f && stairPitch < 40f,
                "1-block stair pitch " + stairPitch);
        stair.discard();

        // a 45-degree incline beside the step
        for (int x = 8; x <= 12; x++)
            for (int z = 4; z <= 14; z++) {
                // Stone fills y -1 up to top-1, so the surface sits at y0+top. At z 8 that is y0+1
                // and at z 9 it is y0+2: one block of rise per block of run, a 45 degree incline.
                // Rows with z below 7 get no stone.
                int top = z - 7; // surface at y1 for z=8
                for (int y = -1; y < top; y++)
                    level.setBlock(origin.offset(x, y, z), Blocks.STONE.defaultBlockState(), 3);
            }
        CartEntity slope = cart(level, origin.getX() + 10.5, y0 + 1, origin.getZ() + 8.5, 0f);
        slope.setNoGravity(true);
        slope.snapTo(origin.getX() + 10.5, y0 + 1, origin.getZ() + 8.5, 0f, 0f);
        float slopePitch = slope.rawPitch();
        // The slope pitch is accepted within 44.5 to 45.05 degrees, a small band around 45.
        h.assertTrue(slopePitch >= 44.5f && slopePitch <= 45.05f,
                "45\u00b0 slope pitch " + slopePitch);

        h.succeed();
    }

    /** Lays a stone floor over the given range with two blocks of air above it; returns the test origin. */
    private static BlockPos pad(GameTestHelper h, int x0, int x1, int z0, int z1) {
        BlockPos origin = h.absolutePos(BlockPos.ZERO);
        // Each column in x0..x1 and z0..z1, both bounds inclusive, gets stone one below origin
        // height and air at origin height and one above. The origin is returned, not a corner of
        // the range, so callers offset from it.
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                h.getLevel().setBlock(origin.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
                h.getLevel().setBlock(origin.offset(x, 0, z), Blocks.AIR.defaultBlockState(), 3);
                h.getLevel().setBlock(origin.offset(x, 1, z), Blocks.AIR.defaultBlockState(), 3);
            }
        return origin;
    }

    /**
     * Builds an adult, tamed, saddled horse at the given position and yaw, then adds it to the
     * level.
     */
    private static Horse horse(ServerLevel level, double x, double y, double z, float yaw) {
        Horse horse = EntityType.HORSE.create(level, EntitySpawnReason.COMMAND);
        // Age 0 makes the horse an adult, not a foal.
        horse.setAge(0);
        horse.setTamed(true);
        horse.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
        // The position is set before addFreshEntity, so the horse enters the level already in
        // place.
        horse.snapTo(x, y, z, yaw, 0f);
        level.addFreshEntity(horse);
        return horse;
    }

    /**
     * Creates a wagon from the registered cart type with the COMMAND reason, positions it, then
     * adds it to the level.
     */
    private static CartEntity cart(ServerLevel level, double x, double y, double z, float yaw) {
        CartEntity cart = MurimEntities.CART.get().create(level, EntitySpawnReason.COMMAND);
        cart.snapTo(x, y, z, yaw, 0f);
        level.addFreshEntity(cart);
        return cart;
    }
}
