/*
 * Registers NeoForge game tests for the mod's weapons and manuals. Each test() call stores a test
 * body in a deferred TEST_FUNCTION register and records its name and tick budget. When
 * RegisterGameTestsEvent fires, every recorded spec becomes a FunctionGameTestInstance in one
 * shared "items" environment on an empty structure. The hidden-weapon tests fire a projectile and
 * then poll until it is gone, using the shared shots() and drops() scans around the test origin.
 * One global listener handles only TEST_MANUAL, and manualRead relies on that to tell an accepted
 * manual from a refused one.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.item.HiddenWeaponStats;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.ReadManualEvent;
import com.syrobex.murimcraft.item.ThrownWeapon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the item toolkit: weapon tags, the attack-range reach
 * component, hidden weapon hits and drops, creative throws, and manual reading.
 */
public final class ItemGameTests {
    /**
     * Test bodies are registered under the same id that onRegisterTests later uses as the test
     * key. That shared id is what links each function to its test instance.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "murimcraft");
    /**
     * maxTicks is the timeout passed to TestData. A succeedWhen check that still fails at that
     * tick fails the test.
     */
    private record Spec(String name, int maxTicks) {}
    /**
     * Appended by test() and read only in onRegisterTests, so every test() call must come before
     * the mod bus fires that event.
     */
    private static final List<Spec> SPECS = new ArrayList<>();
    /**
     * The only manual id that the listener in register() marks as handled.
     */
    static final Identifier TEST_MANUAL = MurimGameTests.id("gametest_manual");

    private ItemGameTests() {}

    /**
     * All test() calls sit before FUNCTIONS.register(modBus), so every body is queued before the
     * deferred register is attached to the bus.
     */
    public static void register(IEventBus modBus) {
        test("weapon_tags", 20, ItemGameTests::weaponTags);
        // The throw starts 15 ticks into the 120-tick budget. The dagger expects one dropped item
        // and the needle expects none.
        test("hidden_dagger_hits_and_drops_once", 120,
                h -> h.runAfterDelay(15, () -> thrown(h, MurimItems.THROWING_DAGGER.get(), 1)));
        test("hidden_needle_hits_and_is_lost", 120,
                h -> h.runAfterDelay(15, () -> thrown(h, MurimItems.THROWING_NEEDLE.get(), 0)));
        test("hidden_creative_throw_no_dupe", 120,
                h -> h.runAfterDelay(15, () -> creativeThrow(h)));
        AlchemyGameTests.register();
        test("manual_read_event", 20, ItemGameTests::manualRead);
        // Registered on the game event bus, not the mod bus. Any other manual id, such as
        // no_such_manual in manualRead, stays unhandled.
        NeoForge.EVENT_BUS.addListener((ReadManualEvent e) -> {
            if (e.manual().equals(TEST_MANUAL)) e.handle(true); // only the test manual is handled
        });
        FUNCTIONS.register(modBus);
        modBus.addListener(ItemGameTests::onRegisterTests);
    }

    /**
     * The Consumer itself is the registry value; the supplier just hands back the captured lambda.
     */
    public static void test(String name, int maxTicks, Consumer<GameTestHelper> body) {
        FUNCTIONS.register(name, () -> body);
        SPECS.add(new Spec(name, maxTicks));
    }

    private static void onRegisterTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(
                MurimGameTests.id("items"));
        for (Spec spec : SPECS) {
            // In TestData order: maxTicks, no setup ticks, required, no rotation, not manual-only,
            // one attempt, one success needed, no sky access, padding 8.
            MurimGameTests.registerTest(event, MurimGameTests.id(spec.name),
                    new FunctionGameTestInstance(
                            ResourceKey.create(Registries.TEST_FUNCTION, MurimGameTests.id(spec.name)),
                            new TestData(env, MurimGameTests.EMPTY_STRUCTURE, spec.maxTicks, 0,
                                    true, Rotation.NONE, false, 1, 1, false, 8)));
        }
    }

    /**
     * Builds an item tag key from MurimGameTests.id(path). Membership is then resolved against the
     * loaded tag data, not declared here.
     */
    private static TagKey<Item> itemTag(String path) {
        return TagKey.create(Registries.ITEM, MurimGameTests.id(path));
    }

    /**
     * Weapons are classified by tag: the jian is a sword, vanilla swords still
     * are, and the other weapons stay outside the sword tag. The range component
     * carries the staff's reach.
     */
    private static void weaponTags(GameTestHelper helper) {
        helper.assertTrue(new ItemStack(MurimItems.JIAN.get()).is(itemTag("weapons/sword")),
                "jian is a sword");
        helper.assertTrue(new ItemStack(Items.IRON_SWORD).is(itemTag("weapons/sword")),
                "iron sword is a sword");
        // The negative check guards against the sword tag swallowing every martial weapon.
        helper.assertTrue(!new ItemStack(MurimItems.DAO.get()).is(itemTag("weapons/sword")),
                "dao is not a sword");
        helper.assertTrue(new ItemStack(MurimItems.DAO.get()).is(itemTag("weapons/blade")),
                "dao is a blade");
        helper.assertTrue(new ItemStack(MurimItems.STAFF.get()).is(itemTag("weapons/martial")),
                "staff is martial");
        helper.assertTrue(new ItemStack(MurimItems.IRON_FAN.get()).is(itemTag("weapons/fan")),
                "fan tag");
        helper.assertTrue(new ItemStack(MurimItems.THROWING_NEEDLE.get()).is(itemTag("weapons/hidden")),
                "needle is hidden");

        // Reach comes from the staff's attack range component.
        AttackRange range = new ItemStack(MurimItems.STAFF.get()).get(DataComponents.ATTACK_RANGE);
        // The null check comes first because get returns null when the staff lacks the component.
        // 4.0F is an exact float literal, so == is reliable here.
        helper.assertTrue(range != null && range.maxReach() == 4.0F, "staff reach 4");
        helper.succeed();
    }

    /**
     * Throws a hidden weapon from a zombie at a pig and checks the contact:
     * damage exactly the weapon's stat, the projectile gone, and the expected
     * number of items dropped.
     */
    private static void thrown(GameTestHelper helper, Item item, int expectDrops) {
        // The mobs spawn at z=0 and z=5, and the shot starts at z=2.0. All of that stays inside
        // the 3×3 forced chunks around the origin.
        forceArea(helper);
        // Both mobs hold still in the air so the shot's line stays fixed.
        Zombie thrower = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(0, 2, 0));
        Pig target = helper.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(0, 2, 5));
        thrower.setNoGravity(true);
        target.setNoGravity(true);
        // Health is read before the throw, so the check below compares the loss, not an absolute
        // value.
        float before = target.getHealth();

        // Shot level along +Z toward the target.
        ThrownWeapon shot = new ThrownWeapon(helper.getLevel(), thrower, new ItemStack(item, 5));
        shot.setPos(helper.absoluteVec(new Vec3(0.5, 2.4, 2.0)));
        // Direction (0,0,1) points straight along +Z at speed 1.5 with zero inaccuracy, so the
        // path is the same on every run.
        shot.shoot(0, 0, 1, 1.5F, 0);
        helper.getLevel().addFreshEntity(shot);

        // Throws a NullPointerException if the item lacks the HIDDEN_WEAPON component, which fails
        // the test before any throw checks run.
        float expected = item.components().get(MurimItems.HIDDEN_WEAPON.get()).damage();
        // succeedWhen re-runs these assertions every tick until all pass or maxTicks runs out.
        // Transient failures during flight are therefore expected.
        helper.succeedWhen(() -> {
            // The 0.01 tolerance absorbs float rounding. A second hit, or any armour reduction,
            // would break the equality.
            helper.assertTrue(Math.abs(before - target.getHealth() - expected) < 0.01f,
                    "target took " + (before - target.getHealth()) + ", expected about " + expected
                    + " removed=" + target.isRemoved()
                    + " at " + helper.relativeVec(target.position())
                    + " shot=" + (shot.isRemoved() ? "gone" : helper.relativeVec(shot.position())));
            helper.assertTrue(shots(helper).isEmpty(), "the projectile is gone");
            // drops sums stack counts rather than entities, so one ItemEntity holding 2 items
            // counts as 2.
            helper.assertTrue(drops(helper, item) == expectDrops,
                    "drops " + drops(helper, item) + ", expected " + expectDrops);
        });
    }

    /** Force-loads the chunks around the test origin so everything in the area ticks. */
    public static void forceArea(GameTestHelper helper) {
        // Shifting right by 4 turns a block coordinate into a chunk coordinate. For example, x=37
        // gives chunk 2, so chunks 1 to 3 are forced.
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                helper.getLevel().setChunkForced((o.getX() >> 4) + dx, (o.getZ() >> 4) + dz, true);
    }

    /**
     * A one-block box inflated by 7 spans 15 blocks on each axis around the origin. That covers
     * the pig at z=5 and the stone at z=3.
     */
    static List<ThrownWeapon> shots(GameTestHelper helper) {
        return helper.getLevel().getEntitiesOfClass(ThrownWeapon.class,
                new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(7));
    }

    static int drops(GameTestHelper helper, Item item) {
        AABB area = new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(7);
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, area,
                e -> e.getItem().is(item)).stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    /**
     * A creative player throws through the real use() path: the throw happens,
     * the stack in hand is kept, one projectile spawns, and nothing drops when
     * it lands.
     */
    private static void creativeThrow(GameTestHelper helper) {
        forceArea(helper);
        ServerPlayer player = helper.makeMockServerPlayerInLevel(); // game mode: CREATIVE
        helper.setBlock(new BlockPos(0, 2, 3), Blocks.STONE); // terrain to stick into

        // Place the player so the eye sits just above the block's line, looking along +Z.
        var eye = helper.absoluteVec(new Vec3(0.5, 2.0, 0.5));
        // Yaw 0 and pitch 0 face +Z, toward the stone at z=3. The feet y is derived from the eye
        // height, so the eye lands half a block above the chosen point.
        player.snapTo(eye.x, eye.y - player.getEyeHeight() + 0.5, eye.z, 0, 0);
        ItemStack daggers = new ItemStack(MurimItems.THROWING_DAGGER.get(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, daggers);

        // Calls Item.use directly, which skips the player's interaction handling but runs the
        // item's own throw and consumption logic.
        InteractionResult result = daggers.getItem().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        helper.assertTrue(result.consumesAction(), "the throw happened");
        helper.assertTrue(player.getMainHandItem().getCount() == 3, "creative keeps the stack");
        // Checked straight after use, so the projectile must be spawned synchronously inside
        // use().
        helper.assertTrue(shots(helper).size() == 1, "one projectile");
        // When it lands, no dagger drops.
        helper.succeedWhen(() -> {
            helper.assertTrue(shots(helper).isEmpty(), "projectile landed");
            helper.assertTrue(drops(helper, MurimItems.THROWING_DAGGER.get()) == 0,
                    "no dagger dropped for a creative thrower");
        });
    }

    /**
     * An unhandled manual is refused and kept; a handled one is accepted, and a
     * creative player keeps the consumed book.
     */
    private static void manualRead(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();

        ItemStack unknown = new ItemStack(MurimItems.MANUAL_ITEM.get());
        // The MANUAL component carries an id that the listener ignores.
        unknown.set(MurimItems.MANUAL.get(), MurimGameTests.id("no_such_manual"));
        player.setItemInHand(InteractionHand.MAIN_HAND, unknown);
        // A result that does not consume the action means the item refused the read.
        helper.assertTrue(!unknown.getItem().use(helper.getLevel(), player, InteractionHand.MAIN_HAND).consumesAction(),
                "unhandled refused");
        helper.assertTrue(player.getMainHandItem().getCount() == 1, "unhandled manual kept");

        ItemStack known = new ItemStack(MurimItems.MANUAL_ITEM.get());
        known.set(MurimItems.MANUAL.get(), TEST_MANUAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, known);
        helper.assertTrue(known.getItem().use(helper.getLevel(), player, InteractionHand.MAIN_HAND).consumesAction(),
                "handled");
        // The stack is still 1 after a consuming use; the assertion text attributes this to the
        // mock player being in creative mode.
        helper.assertTrue(player.getMainHandItem().getCount() == 1,
                "creative players keep consumed books (vanilla consume rule)");
        helper.succeed();
    }
}
