package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Core game tests, plus the shared registration and game-time scheduling
 * helpers the other test classes build on.
 */
public final class CoreGameTests {

    /**
     * Test bodies are registered under the mod namespace so that the function keys built in
     * onRegisterTests with id(name) resolve to them.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS = DeferredRegister
            .create(Registries.TEST_FUNCTION, "murimcraft");

    private CoreGameTests() {}

    /** Register the tests and hook their registration onto {@code modBus}. */
    public static void register(IEventBus modBus) {
        // Each test(...) call only records a Spec here. The matching game tests are created later
        // in onRegisterTests, so every registration has to run before that event fires.
        test("cultivation_attachment", 20, CoreGameTests::cultivationAttachment);
        test("technique_damage_element", 20, CoreGameTests::techniqueDamageElement);
        test("gametest_later_beside_delayed_callbacks", 120, CoreGameTests::laterBesideDelayedCallbacks);
        CombatGameTests.register();
        MeridianGameTests.register();
        SeveringGameTests.register();
        PersistentDamageGameTests.register();
        StatsGameTests.register();
        SettingsGameTests.register();
        SiteGameTests.register();
        SectGameTests.register();
        ArchetypeGameTests.register();
        ShaolinGameTests.register();
        AimGameTests.register();
        CultivationGameTests.register();
        AcceptanceGameTests.register();
        MethodTechniqueGameTests.register();
        ProclamationGameTests.register();
        BlackMarketGameTests.register();
        HierarchyGameTests.register();
        OrthodoxRankGameTests.register();
        FactionGameTests.register();
        CineGameTests.register();
        OnboardingGameTests.register();
        GuideGameTests.register();
        VillageGameTests.register();
        VillageLifeGameTests.register();
        NetworkGameTests.register();
        RoutineGameTests.register();
        RoadGameTests.register();
        NetherGameTests.register();
        WorldRoadGameTests.register();
        AllianceGameTests.register();
        AllianceRankGameTests.register();
        DoctrineGameTests.register();
        PalaceGameTests.register();
        NpcLineGameTests.register();
        SeatPlaytestGameTests.register();
        HarborGameTests.register();
        HighlandGameTests.register();
        StandaloneSiteGameTests.register();
        TownGameTests.register();
        TownLocateGameTests.register();
        CultGameTests.register();
        CultVillageAltarGameTests.register();
        IntrospectionGameTests.register();
        DantianGameTests.register();
        AdminGameTests.register();
        SafetyGameTests.register();
        DomainGameTests.register();
        FlightGameTests.register();
        PerfGameTests.register();
        PerfCommandGameTests.register();
        EncounterGameTests.register();
        NpcTierGameTests.register();
        CartGameTests.register();
        WarGameTests.register();
        StrategyGameTests.register();
        SettlementEventGameTests.register();
        SettlementLifeGameTests.register();
        SettlementStageGameTests.register();
        TournamentGameTests.register();
        HealerGameTests.register();
        InternalInjuryGameTests.register();
        // This must follow every test(...) call, because FUNCTIONS collects its entries before it
        // is attached to the bus.
        FUNCTIONS.register(modBus);
        modBus.addListener(CoreGameTests::onRegisterTests);
    }

    /** Re-register {@code player} with the chunk source at its current position. */
    static void settle(ServerPlayer player) {
        player.level().getChunkSource().move(player);
    }

    private record Spec(String name, int maxTicks, int padding, boolean ownBatch) {}
    private static final List<Spec> SPECS = new ArrayList<>();

    /** Tick budget for tests that wait for a ready signal. */
    static final int READY_TICKS = 200;

    /** Register a batched functional test (static method, fresh structure). */
    static void test(String name, int maxTicks, Consumer<GameTestHelper> body) {
        test(name, maxTicks, 0, false, body);
    }

    /** As {@link #test}, but pads the structure so the spot is not shared. */
    static void test(String name, int maxTicks, int padding, Consumer<GameTestHelper> body) {
        test(name, maxTicks, padding, false, body);
    }

    /** Register a test that runs in a test environment (batch) of its own. */
    static void testOwnBatch(String name, int maxTicks, Consumer<GameTestHelper> body) {
        test(name, maxTicks, 0, true, body);
    }

    /** As {@link #testOwnBatch}, padding the structure so the spot is not shared. */
    static void testOwnBatch(String name, int maxTicks, int padding, Consumer<GameTestHelper> body) {
        test(name, maxTicks, padding, true, body);
    }

    /**
     * The body is wrapped so that every test logs its start and forces its area before it runs.
     * Its elapsed time is reported even when it throws, because the report sits in a finally
     * block.
     */
    private static void test(String name, int maxTicks, int padding, boolean ownBatch,
                             Consumer<GameTestHelper> body) {
        Consumer<GameTestHelper> forced = h -> {
            Murimcraft.LOGGER.info("MURIM_PERF gametest begin name={}", name);
            ItemGameTests.forceArea(h);
            long t0 = System.nanoTime();
            try {
                body.accept(h);
            } finally {
                PerfTiming.started(name, h, System.nanoTime() - t0);
            }
        };
        FUNCTIONS.register(name, () -> forced);
        SPECS.add(new Spec(name, maxTicks, padding, ownBatch));
    }

    /**
     * This is static and shared by all tests: one yield per server tick for the whole server, not
     * one per level or per test.
     */
    private static int lastYield = -1;
    /**
     * With this floor, a slow machine cannot fail a wait before it has polled at least this many
     * ticks, even if the wall-clock deadline has already passed.
     */
    private static final int AWAIT_MIN_POLLS = 100;

    /**
     * Yield once per server tick while a guard polls; further calls within the
     * same server tick do nothing.
     */
    static void yieldTick(ServerLevel level) {
        // The server tick count is used rather than the level's game time, so polls from several
        // levels in one tick still yield only once.
        int tick = level.getServer().getTickCount();
        if (tick == lastYield) return;
        lastYield = tick;
        RoadGameTests.yieldTick();
    }

    /**
     * Run {@code r} after {@code ticks} game ticks; an unexpected exception
     * from it is logged and turned into a test failure.
     */
    static void later(GameTestHelper h, int ticks, Runnable r) {
        // Assertion failures pass through unchanged so their message survives. Any other
        // RuntimeException is logged and turned into a test failure. Checked exceptions cannot
        // occur because the body is a Runnable.
        h.startSequence().thenExecuteAfter(ticks, () -> {
            try {
                r.run();
            } catch (GameTestAssertException e) {
                throw e;
            } catch (RuntimeException e) {
                // Log the throw and fail the test rather than lose it in the scheduler.
                Murimcraft.LOGGER.error("GameTest callback threw", e);
                throw h.assertionException(Component.literal("callback threw " + e));
            }
        });
    }

    /**
     * Many delayed callbacks scheduled on the same ticks as a self-rescheduling
     * poll must all run, and the poll must complete its steps.
     */
    private static void laterBesideDelayedCallbacks(GameTestHelper h) {
        // One-element arrays give the lambdas mutable counters.
        final int[] followUps = {0};
        final int[] steps = {0};
        // 200 callbacks spread over 40 ticks means five per tick. Each one schedules a follow-up
        // on the next tick, so those follow-ups land on the same ticks as the poll's own
        // rescheduling.
        for (int i = 0; i < 200; i++) {
            // Spread the follow-ups over ticks 1..40.
            long at = 1 + (i % 40);
            h.runAtTickTime(at, () -> later(h, 1, () -> followUps[0]++));
        }
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            // The poll reschedules itself until steps reaches 60, so it finishes around tick 61.
            // That is well before the check at tick 100, and the last follow-up runs by tick 41.
            if (++steps[0] < 60) later(h, 1, poll[0]);
        };
        later(h, 1, poll[0]);
        h.runAtTickTime(100L, () -> {
            h.assertTrue(followUps[0] == 200, "every follow-up ran: " + followUps[0]);
            h.assertTrue(steps[0] == 60, "the poll ran 60 steps: " + steps[0]);
            h.succeed();
        });
    }

    /**
     * Poll a condition in game time, once per tick, and run {@code then} once it
     * holds. Past {@code deadline} (System.nanoTime) and after at least
     * {@link #AWAIT_MIN_POLLS} polls, the test fails naming what it waited for.
     */
    static void await(GameTestHelper h, BooleanSupplier ready, long deadline,
                      java.util.function.Supplier<String> what, Runnable then) {
        await(h, ready, deadline, what, then, 0);
    }

    /**
     * This recurses once per tick through later(). The polls count rides along in the closure, so
     * no shared state is needed.
     */
    private static void await(GameTestHelper h, BooleanSupplier ready, long deadline,
                              java.util.function.Supplier<String> what, Runnable then, int polls) {
        if (ready.getAsBoolean()) {
            then.run();
            return;
        }
        // The test fails only when the deadline has passed and the minimum poll count has also
        // been reached. Either one alone keeps it waiting.
        h.assertTrue(System.nanoTime() < deadline || polls < AWAIT_MIN_POLLS,
                what.get() + " (" + polls + " polls)");
        // The yield comes before the next poll is scheduled, so each tick of waiting lets road
        // work advance exactly once.
        yieldTick(h.getLevel());
        later(h, 1, () -> await(h, ready, deadline, what, then, polls + 1));
    }

    private static void onRegisterTests(RegisterGameTestsEvent event) {
        // Every test uses the empty structure; tests share the core environment
        // unless they asked for a batch of their own.
        var env = event.registerEnvironment(id("core"));
        for (Spec spec : SPECS) {
            // A name ending in "_solo" also gets its own environment, under "solo/<name>", with no
            // need to call testOwnBatch.
            var environment = spec.ownBatch() || spec.name().endsWith("_solo")
                    ? event.registerEnvironment(id("solo/" + spec.name())) : env;
            MurimGameTests.registerTest(event, id(spec.name()),
                    new FunctionGameTestInstance(
                            ResourceKey.create(Registries.TEST_FUNCTION, id(spec.name())),
                            new TestData<>(environment, EMPTY_STRUCTURE, spec.maxTicks(),
                                    0, true, Rotation.NONE, false, 1, 1, false, spec.padding())));
        }
    }

    private static final net.minecraft.resources.Identifier EMPTY_STRUCTURE =
            net.minecraft.resources.Identifier.withDefaultNamespace("empty");

    // The attachment contract on a live registry:
    // update -> read back -> copy to the respawned player on death.
    private static void cultivationAttachment(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        Identifier cleave = id("plum_cleave");

        // This relies on Cultivation equality being by value; a fresh player's attachment must
        // equal EMPTY.
        helper.assertTrue(MurimAttachments.get(player).equals(Cultivation.EMPTY),
                "a new player starts empty");

        MurimAttachments.update(player, c -> c
                .withRealm(5).withInnerQi(60).withQi(60)
                .learn(cleave).withSlot(0, cleave));
        Cultivation stored = MurimAttachments.get(player);
        helper.assertTrue(stored.realm() == 5 && stored.knows(cleave)
                && cleave.equals(stored.slots().get(0)), "update stored");

        // A second mock stands in for the respawned player.
        ServerPlayer respawned = helper.makeMockServerPlayerInLevel();
        // The true flag marks this copy as a death respawn, which is the case the test is
        // checking.
        respawned.copyAttachmentsFrom(player, true);
        helper.assertTrue(MurimAttachments.get(respawned).equals(stored),
                "copied on death");

        helper.succeed();
    }

    // Element relations on the live registries: a mount_hua attacker against a
    // shaolin defender (wood controls earth) turns a base of 10 into 13.
    private static void techniqueDamageElement(GameTestHelper helper) {
        ServerPlayer attacker = helper.makeMockServerPlayerInLevel();
        MurimAttachments.update(attacker, c -> c.withRealm(5)
                .withSect(Optional.of(id("mount_hua"))));

        Zombie earth = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(0, 1, 0));
        MurimAttachments.update(earth, c -> c.withRealm(5)
                .withSect(Optional.of(id("shaolin"))));
        // This zombie gets no cultivation update, so it is the no-relation control case.
        Zombie plain = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(0, 1, 0));

        DamagePipeline.Result r = CombatDamage.technique(helper.getLevel(),
                attacker, earth, 10f, Optional.empty());
        helper.assertTrue(Math.abs(r.amount() - 13f) < 0.001,
                "wood controls earth: 13, got " + r.amount());
        helper.assertTrue(r.relation().orElseThrow() == ElementTable.Relation.CONTROLS,
                "relation controls");
        helper.assertTrue(earth.getHealth() < earth.getMaxHealth(), "the zombie was hurt");
        helper.assertTrue(earth.getLastDamageSource() != null
                && earth.getLastDamageSource().is(CombatDamage.TECHNIQUE),
                "technique damage type");

        // The defender has no cultivation: base damage, no relation.
        DamagePipeline.Result p = CombatDamage.technique(helper.getLevel(),
                attacker, plain, 10f, Optional.empty());
        // The exact float comparison holds because the base value of 10 is meant to pass through
        // unchanged.
        helper.assertTrue(p.amount() == 10f && p.relation().isEmpty(),
                "a mob without cultivation takes the base");
        helper.succeed();
    }

    static Identifier id(String path) { return Identifier.fromNamespaceAndPath("murimcraft", path); }
}
