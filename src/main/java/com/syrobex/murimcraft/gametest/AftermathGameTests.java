/*
 * Runs four game tests against MurimAftermath.apply and the AftermathRestore codec, registered
 * under the murimcraft namespace. Each test body is a Consumer<GameTestHelper> kept in TESTS.
 * register puts every body into a deferred test-function registry on the mod bus, then, when
 * RegisterGameTestsEvent fires, wraps each one under the same id in a FunctionGameTestInstance
 * that uses one shared environment. Most tests go through cut, which lays a stone row, applies an
 * aftermath along +X and checks the changed count and footprint. Deferred checks then poll with
 * succeedWhen until restoration shows.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.aftermath.BlockDamageMode;
import com.syrobex.murimcraft.aftermath.AftermathRestore;
import com.syrobex.murimcraft.aftermath.MurimAftermath;
import com.syrobex.murimcraft.data.Aftermath;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Aftermath contract and codec tests: a restoring trench puts the cut blocks back unless the
 * hit was a finisher, the {@code block_destruction} gamerule or a {@code DECAL} aftermath
 * changes no blocks, the other trace kinds leave their marks and restore, and the restore
 * store survives an NBT round trip.
 */
final class AftermathGameTests {

    /**
     * Bodies must be added here before the register is attached to the mod bus in register, or
     * they never reach the test-function registry.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "murimcraft");

    // a restoring trench shared by the cut tests
    private static final Aftermath TRENCH = new Aftermath(Aftermath.Trace.TRENCH, 1f, 1f, 3f, 0f, 1f,
            new Aftermath.Permanence(Aftermath.Mode.RESTORE, 1), true);

    /**
     * Each key is used both as the test-function id and as the test id, which is how a
     * FunctionGameTestInstance finds its body.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "aftermath_restore_unless_finisher", AftermathGameTests::restoresUnlessFinisher,
            "aftermath_gamerule_off", AftermathGameTests::gameruleOff,
            "aftermath_restore_codec", AftermathGameTests::codecRoundTrip,
            "aftermath_marks", AftermathGameTests::marks);

    private AftermathGameTests() {}

    static void register(IEventBus modBus) {
        // The supplier hands back the same body instance each time. All entries are added before
        // the next line attaches the register to the bus.
        TESTS.forEach((name, body) -> FUNCTIONS.register(name, () -> body));
        FUNCTIONS.register(modBus);
        modBus.addListener((RegisterGameTestsEvent event) -> {
            // All four tests share this single environment.
            Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(
                    MurimGameTests.id("aftermath"));
            // The function key and the test id are built from the same name. The 80 in TestData is
            // the tick budget within which any succeedWhen polling has to pass.
            TESTS.keySet().forEach(name -> MurimGameTests.registerTest(event, MurimGameTests.id(name),
                    new FunctionGameTestInstance(
                            ResourceKey.create(Registries.TEST_FUNCTION, MurimGameTests.id(name)),
                            new TestData(env, MurimGameTests.EMPTY_STRUCTURE, 80, 0, true))));
        });
    }

    /** Places four stone blocks in a row at {@code z}, cuts them and checks the result; returns the row. */
    private static List<BlockPos> cut(GameTestHelper helper, Aftermath aftermath, boolean finisher,
            int z, int expectChanged) {
        // x runs from 0 to 3 inclusive, giving four relative positions at y=3.
        List<BlockPos> row = IntStream.rangeClosed(0, 3).mapToObj(x -> new BlockPos(x, 3, z)).toList();
        row.forEach(p -> helper.setBlock(p, Blocks.STONE));
        // The origin sits over the centre of the first block, one block above the row, and aims
        // along +X. The fixed seed 42 keeps any randomness in apply repeatable.
        MurimAftermath.Result result = MurimAftermath.apply(helper.getLevel(), aftermath,
                helper.absoluteVec(new Vec3(0.5, 4.0, z + 0.5)), new Vec3(1, 0, 0), null, finisher, 42L);
        helper.assertValueEqual(result.changed(), expectChanged, "changed blocks");
        // The footprint holds absolute positions, so the relative row is mapped first. containsAll
        // still passes if the footprint reaches past the row.
        helper.assertTrue(result.footprint().containsAll(row.stream().map(helper::absolutePos).toList()),
                "footprint covers the row");
        return row;
    }

    private static void restoresUnlessFinisher(GameTestHelper helper) {
        // Rows at z=0 and z=2 keep the two cuts apart. Both expect all 4 blocks changed: a
        // finisher still cuts, and only restoration differs.
        List<BlockPos> restored = cut(helper, TRENCH, false, 0, 4);
        List<BlockPos> kept = cut(helper, TRENCH, true, 2, 4);
        // Checked at once, before any restore delay, to prove the non-finisher cut really removed
        // the blocks.
        restored.forEach(p -> helper.assertBlockPresent(Blocks.AIR, p));
        // Polled every tick until the z=0 row is stone again while the finisher row stays air. The
        // test fails if this doesn't happen within the tick budget.
        helper.succeedWhen(() -> {
            restored.forEach(p -> helper.assertBlockPresent(Blocks.STONE, p));
            kept.forEach(p -> helper.assertBlockPresent(Blocks.AIR, p));
        });
    }

    private static void gameruleOff(GameTestHelper helper) {
        GameRules rules = helper.getLevel().getGameRules();
        // The gamerule holds an integer, so the mode is stored by its ordinal.
        rules.set(MurimGameRules.BLOCK_DESTRUCTION.get(), BlockDamageMode.NONE.ordinal(), helper.getLevel().getServer());
        try {
            // Even a finisher changes nothing with the rule at NONE. cut still asserts that the
            // footprint covers the row.
            cut(helper, TRENCH, true, 0, 0).forEach(p -> helper.assertBlockPresent(Blocks.STONE, p));
        } finally {
            // Set back to PERMANENT so the DECAL cut below runs with destruction on.
            rules.set(MurimGameRules.BLOCK_DESTRUCTION.get(), BlockDamageMode.PERMANENT.ordinal(), helper.getLevel().getServer());
        }
        // a DECAL aftermath changes no blocks but still reports its footprint
        cut(helper, new Aftermath(Aftermath.Trace.TRENCH, 1f, 1f, 3f, 0f, 1f,
                new Aftermath.Permanence(Aftermath.Mode.DECAL, 1), false), false, 0, 0);
        // Nothing is deferred here, so the test can pass at once.
        helper.succeed();
    }

    private static void marks(GameTestHelper helper) {
        // a 7x7 grass floor at y=3
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) helper.setBlock(new BlockPos(x, 3, z), Blocks.GRASS_BLOCK);
        }
        Vec3 west = helper.absoluteVec(new Vec3(0.2, 4.0, 3.5));
        Vec3 mid = helper.absoluteVec(new Vec3(3.5, 4.0, 3.5));
        Aftermath.Permanence restore = new Aftermath.Permanence(Aftermath.Mode.RESTORE, 1);

        // cut lines turn the grass they cross into dirt path
        MurimAftermath.Result cut = MurimAftermath.apply(helper.getLevel(),
                new Aftermath(Aftermath.Trace.CUT_LINES, 0f, 0f, 5f, 0f, 1f, restore, false),
                west, new Vec3(1, 0, 0), null, false, 7L);
        helper.assertTrue(cut.changed() > 0, "cut lines groove the grass");
        // (3,3,3) lies on the z=3.5 line the cut travels along from the west edge.
        helper.assertBlockPresent(Blocks.DIRT_PATH, new BlockPos(3, 3, 3));

        // a decal dust ring changes no blocks but has a footprint
        MurimAftermath.Result dust = MurimAftermath.apply(helper.getLevel(),
                new Aftermath(Aftermath.Trace.DUST_RING, 0f, 0f, 0f, 2f, 1f,
                        new Aftermath.Permanence(Aftermath.Mode.DECAL, 5), false),
                mid, new Vec3(1, 0, 0), null, false, 7L);
        // A decal must report zero changes yet a non-empty footprint.
        helper.assertTrue(dust.changed() == 0 && !dust.footprint().isEmpty(), "dust ring: decal footprint only");

        MurimAftermath.Result frost = MurimAftermath.apply(helper.getLevel(),
                new Aftermath(Aftermath.Trace.FROST, 0f, 0f, 0f, 3f, 1f, restore, false),
                mid, new Vec3(1, 0, 0), null, false, 7L);
        helper.assertTrue(frost.changed() > 0, "frost lays snow");

        // once restored, the snow is gone and the grass is back
        helper.succeedWhen(() -> {
            // Every column of the 7x7 floor is checked one block above the grass, where the frost
            // put its snow.
            for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) {
                helper.assertBlockNotPresent(Blocks.SNOW, new BlockPos(x, 4, z));
            }
            helper.assertBlockPresent(Blocks.GRASS_BLOCK, new BlockPos(3, 3, 3));
        });
    }

    private static void codecRoundTrip(GameTestHelper helper) {
        AftermathRestore store = new AftermathRestore(List.of(
                new AftermathRestore.Entry(new BlockPos(1, 2, 3),
                        Blocks.STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(), 100L),
                new AftermathRestore.Entry(new BlockPos(-4, 70, 9),
                        Blocks.STONE_BRICKS.defaultBlockState(), Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 50L)));
        // a re-hit captures what stands now but keeps the volume's true original
        store.record(new BlockPos(1, 2, 3), Blocks.DIRT.defaultBlockState(), Blocks.GRAVEL.defaultBlockState(), 200L);
        // The store is encoded to NBT and parsed back. getOrThrow fails the test on any codec
        // error.
        AftermathRestore back = AftermathRestore.CODEC.parse(NbtOps.INSTANCE,
                AftermathRestore.CODEC.encodeStart(NbtOps.INSTANCE, store).getOrThrow()).getOrThrow();
        helper.assertValueEqual(back.entries(), store.entries(), "entries after NBT round trip");
        // The re-hit entry for (1,2,3) is expected at index 1, after the other entry. It keeps its
        // first original, STONE, but takes the new placed state, GRAVEL.
        helper.assertTrue(back.entries().get(1).original().is(Blocks.STONE)
                && back.entries().get(1).placed().is(Blocks.GRAVEL), "first original kept");
        helper.succeed();
    }
}
