/*
 * Registers and implements game tests for three settlement events: plague, famine and infiltrator.
 * Each event gets a start test, tests for a forced victory and a forced defeat, and a background
 * test, and plague and infiltrator each get one extra test. Start-style tests lay a stone pad in
 * the test structure, start the event at the pad's centre, and call the behaviour's tickPhysical
 * directly so real entities can be checked. Outcome tests start events at fixed distant
 * coordinates, preset counters and notes on the EventState, run SettlementEvents.pulse once, then
 * read the level's notices and compare SettlementLedger stats from before and after. Every test
 * stops its events again, in a finally block or a cleanup callback.
 */
package com.syrobex.murimcraft.gametest;

import com.mojang.brigadier.tree.CommandNode;
import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.settlement.event.EventState;
import com.syrobex.murimcraft.settlement.event.FamineBehavior;
import com.syrobex.murimcraft.settlement.event.HordeOrders;
import com.syrobex.murimcraft.settlement.event.InfiltratorBehavior;
import com.syrobex.murimcraft.settlement.event.LifeActors;
import com.syrobex.murimcraft.settlement.event.PlagueBehavior;
import com.syrobex.murimcraft.settlement.event.SettlementEventBehavior;
import com.syrobex.murimcraft.settlement.event.SettlementEventData;
import com.syrobex.murimcraft.settlement.event.SettlementEventRegistry;
import com.syrobex.murimcraft.settlement.event.SettlementEvents;
import com.syrobex.murimcraft.settlement.event.SettlementKind;
import com.syrobex.murimcraft.settlement.event.SettlementLedger;
import com.syrobex.murimcraft.settlement.event.SettlementSite;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

final class SettlementLifeGameTests {
    private SettlementLifeGameTests() {}

    /**
     * Each test is registered in its own batch under a unique name. The five tests that lay a pad
     * and spawn entities use the form with 80 and 4, while the purely numeric outcome tests use
     * the two-number form with 40.
     */
    static void register() {
        CoreGameTests.testOwnBatch("plague_event_start", 80, 4,
                SettlementLifeGameTests::plagueStart);
        CoreGameTests.testOwnBatch("plague_event_success", 40,
                SettlementLifeGameTests::plagueSuccess);
        CoreGameTests.testOwnBatch("plague_event_fail", 40,
                SettlementLifeGameTests::plagueFail);
        CoreGameTests.testOwnBatch("plague_event_background", 40,
                SettlementLifeGameTests::plagueBackground);
        CoreGameTests.testOwnBatch("plague_held_cure_is_not_spent", 80, 4,
                SettlementLifeGameTests::plagueHeldCure);

        CoreGameTests.testOwnBatch("famine_event_start", 80, 4,
                SettlementLifeGameTests::famineStart);
        CoreGameTests.testOwnBatch("famine_event_success", 40,
                SettlementLifeGameTests::famineSuccess);
        CoreGameTests.testOwnBatch("famine_event_fail", 40,
                SettlementLifeGameTests::famineFail);
        CoreGameTests.testOwnBatch("famine_event_background", 40,
                SettlementLifeGameTests::famineBackground);

        CoreGameTests.testOwnBatch("infiltrator_event_start", 80, 4,
                SettlementLifeGameTests::infiltratorStart);
        CoreGameTests.testOwnBatch("infiltrator_event_success", 40,
                SettlementLifeGameTests::infiltratorSuccess);
        CoreGameTests.testOwnBatch("infiltrator_led_away_still_counts", 80, 4,
                SettlementLifeGameTests::infiltratorLedAway);
        CoreGameTests.testOwnBatch("infiltrator_event_fail", 40,
                SettlementLifeGameTests::infiltratorFail);
        CoreGameTests.testOwnBatch("infiltrator_event_background", 40,
                SettlementLifeGameTests::infiltratorBackground);
    }

    // --- plague -------------------------------------------------------------------

    private static void plagueStart(GameTestHelper helper) {
        // A 5 by 5 stone floor at relative y 0, so the centre block and the spawned resident at
        // relative y 1 stand on solid ground.
        pad(helper, 0, 0, 4, 4);
        ServerLevel level = helper.getLevel();
        BlockPos center = helper.absolutePos(new BlockPos(2, 1, 2));
        EventState state = SettlementEvents.start(level,
                site(level, center, SettlementKind.VILLAGE, "test"), PlagueBehavior.ID, 3L);
        // A real resident, inside the very box the event looks in: the test proves
        // the behaviour saw it, not just that two systems agree on the same pad.
        SectVillager resident = helper.spawn(MurimVillages.VILLAGER.get(), new BlockPos(2, 1, 2));
        // Cleanup is shared by two paths: the catch below on an early failure, and the await
        // callback's finally once the pulse has been checked. It cannot run in a plain finally
        // here because the await completes after this method returns.
        Runnable cleanup = () -> {
            resident.discard();
            SettlementEvents.stopAt(level, center, false);
        };
        try {
            // Sect and profession are set before any assertion, so the resident is fully
            // configured by the time the behaviour is pulsed.
            resident.setSect(DivineCult.SECT);
            resident.setProfession(VillageProfession.FARMER);
            // The start call itself must already have marked at least four villagers as infected,
            // before any pulse.
            helper.assertTrue(state.running()
                            && state.counter("infected") >= 4,
                    "plague infected " + state.counter("infected"));
            helper.assertTrue(verb(level, "plague"), "plague command");
            helper.assertTrue(SettlementEventRegistry.get(PlagueBehavior.ID).isPresent(),
                    "registered");
        } catch (RuntimeException anything) {
            // On any runtime failure before the await is scheduled, the resident and event are
            // removed before the error propagates. Without this they would outlive the test.
            cleanup.run();
            throw anything;
        }
        // Wait until the settlement's area lookup sees the spawned resident before
        // pulsing the plague.
        CoreGameTests.await(helper,
                () -> LifeActors.residents(level, state.site).contains(resident), System.nanoTime() + 5_000_000_000L,
                () -> "the resident is visible to the settlement's area lookup", () -> {
                    // The finally ensures cleanup runs whether these assertions pass or throw.
                    try {
                        SettlementEventRegistry.get(PlagueBehavior.ID).orElseThrow()
                                .tickPhysical(state, level);
                        helper.assertTrue(resident.entityTags().contains("murimcraft.plague"),
                                "the resident shows the plague");
                        helper.assertTrue(resident.hasEffect(MobEffects.WEAKNESS), "weakness");
                        helper.assertTrue(state.running(), "one pulse does not end it");
                        helper.succeed();
                    } finally {
                        cleanup.run();
                    }
                });
    }

    private static void plagueHeldCure(GameTestHelper helper) {
        pad(helper, 0, 0, 4, 4);
        ServerLevel level = helper.getLevel();
        BlockPos center = helper.absolutePos(new BlockPos(2, 1, 2));
        EventState state = SettlementEvents.start(level,
                site(level, center, SettlementKind.VILLAGE, "test"), PlagueBehavior.ID, 4L);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        try {
            // The player is placed at the centre of the event's centre block, adding 0.5 on x and
            // z, so the player is as close to the event as possible.
            player.snapTo(center.getX() + 0.5, center.getY(), center.getZ() + 0.5,
                    0.0F, 0.0F);
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(AlchemyItems.DETOX_PILL.get(), 5));
            // The event must already have infected someone at start; otherwise the pulses below
            // would have no one to treat, and the pill count would prove nothing.
            int infected = state.counter("infected");
            helper.assertTrue(infected > 0, "the plague infected someone");
            // Three pulses rather than one, so any per-pulse use of the held stack would have
            // shown up as a count below 5.
            for (int index = 0; index < 3; index++) {
                SettlementEventRegistry.get(PlagueBehavior.ID).orElseThrow().tickPhysical(state, level);
            }
            // Having medicine at hand is not a cure: the plague pulse must not spend
            // items that a nearby player merely holds.
            helper.assertTrue(player.getMainHandItem().getCount() == 5,
                    "the held pills are untouched: " + player.getMainHandItem().getCount());
            helper.succeed();
        } finally {
            // The mock player is discarded even on failure, so it does not linger in the shared
            // level.
            player.discard();
            SettlementEvents.stopAt(level, center, false);
        }
    }

    private static void plagueSuccess(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Outcome tests each use their own distant centre. runningAt and notice match on centre,
        // so a notice or active event left by another test cannot satisfy these checks.
        BlockPos center = new BlockPos(2210000, 80, 2210000);
        SettlementSite place = site(level, center, SettlementKind.VILLAGE, "plague-win");
        EventState state = SettlementEvents.start(level, place, PlagueBehavior.ID, 5L);
        try {
            // The event is pinned and its spawn note set before the counters are forced, so the
            // single pulse below decides the outcome from these preset values.
            state.pinned = true;
            state.notes.put("freezeSpawn", "1");
            // Zero infected is the victory setup; the defeat test uses 5 infected with pulses at
            // 80 instead.
            state.counters.put("infected", 0);
            // The stats snapshot is taken after the counters are forced and right before the
            // pulse, so any morale drop measured afterwards comes from that pulse.
            SettlementLedger.Stats before = SettlementLedger.of(level).peek(place);
            SettlementEvents.pulse(level);
            // The event is checked as ended by centre through runningAt, not through
            // state.running(), so it is confirmed against the level's active list.
            helper.assertFalse(runningAt(level, center), "the plague ended");
            helper.assertTrue(notice(level, PlagueBehavior.ID, "VICTORY", center), "victory");
            helper.assertTrue(
                    SettlementLedger.of(level).peek(place).morale() < before.morale(),
                    "morale fell");
            helper.succeed();
        } finally {
            SettlementEvents.stopAt(level, center, false);
        }
    }

    private static void plagueFail(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos center = new BlockPos(2220000, 80, 2220000);
        SettlementSite place = site(level, center, SettlementKind.VILLAGE, "plague-loss");
        EventState state = SettlementEvents.start(level, place, PlagueBehavior.ID, 6L);
        try {
            state.pinned = true;
            state.notes.put("freezeSpawn", "1");
            // Five infected with the pulse counter preset to 80 is the defeat setup, the opposite
            // of plagueSuccess's zero infected.
            state.counters.put("infected", 5);
            state.counters.put("pulses", 80);
            SettlementLedger.Stats before = SettlementLedger.of(level).peek(place);
            SettlementEvents.pulse(level);
            helper.assertFalse(runningAt(level, center), "an untreated plague ends");
            helper.assertTrue(notice(level, PlagueBehavior.ID, "DEFEAT", center), "defeat");
            helper.assertTrue(
                    SettlementLedger.of(level).peek(place).population() < before.population(),
                    "population lost");
            helper.succeed();
        } finally {
            SettlementEvents.stopAt(level, center, false);
        }
    }

    private static void plagueBackground(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos cured = new BlockPos(2230000, 80, 2230000);
        BlockPos lost = new BlockPos(2240000, 80, 2240000);
        // Two sites of different kinds at separate centres: a VILLAGE expected to win and an
        // OUTPOST expected to lose. Each outcome is therefore matched by its own centre in the
        // notices.
        SettlementSite village = site(level, cured, SettlementKind.VILLAGE, "plague-bg-win");
        SettlementSite outpost = site(level, lost, SettlementKind.OUTPOST, "plague-bg-loss");
        try {
            EventState win = SettlementEvents.start(level, village, PlagueBehavior.ID, 7L);
            // The forceBackground note is set after start, and no counters are preset. The outcome
            // here comes from the behaviour's background handling during the pulse.
            win.notes.put("forceBackground", "1");
            // The snapshot is taken just before the pulse that settles this site, so the morale
            // comparison covers only that pulse.
            SettlementLedger.Stats morale = SettlementLedger.of(level).peek(village);
            SettlementEvents.pulse(level);
            helper.assertTrue(notice(level, PlagueBehavior.ID, "VICTORY", cured),
                    "a village healer clears it in the background");
            helper.assertTrue(
                    SettlementLedger.of(level).peek(village).morale() < morale.morale(),
                    "victory still costs morale");

            // The second event starts only after the first has been pulsed and asserted, so each
            // pulse settles one site at a time.
            EventState lose = SettlementEvents.start(level, outpost, PlagueBehavior.ID, 8L);
            lose.notes.put("forceBackground", "1");
            SettlementLedger.Stats people = SettlementLedger.of(level).peek(outpost);
            SettlementEvents.pulse(level);
            helper.assertTrue(notice(level, PlagueBehavior.ID, "DEFEAT", lost),
                    "an outpost with no healer loses people");
            helper.assertTrue(
                    SettlementLedger.of(level).peek(outpost).population() < people.population(),
                    "population");
            helper.succeed();
        } finally {
            // Both centres are stopped here. A failure partway through the try still releases
            // whichever events were started.
            SettlementEvents.stopAt(level, cured, false);
            SettlementEvents.stopAt(level, lost, false);
        }
    }

    // --- famine -------------------------------------------------------------------

    private static void famineStart(GameTestHelper helper) {
        pad(helper, 0, 0, 4, 4);
        ServerLevel level = helper.getLevel();
        BlockPos center = helper.absolutePos(new BlockPos(2, 1, 2));
        EventState state = SettlementEvents.start(level,
                site(level, center, SettlementKind.VILLAGE, "test"), FamineBehavior.ID, 3L);
        SectVillager resident = helper.spawn(MurimVillages.VILLAGER.get(), new BlockPos(2, 1, 2));
        try {
            resident.setSect(DivineCult.SECT);
            resident.setProfession(VillageProfession.FARMER);
            helper.assertTrue(state.running(), "famine started");
            // Granary stores must lie strictly between zero and the safe level, for example
            // granary 3 with safe 10. This shows the famine started short but not empty.
            helper.assertTrue(
                    state.counter("granary") > 0 && state.counter("granary") < state.counter("safe"),
                    "stores " + state.counter("granary") + " below " + state.counter("safe"));
            // A missing price note reads as an empty string, so the check fails with a false
            // assertion rather than a null error.
            helper.assertTrue(state.notes.getOrDefault("price", "").contains("three"),
                    "prices announced");
            helper.assertTrue(verb(level, "famine"), "famine command");

            // One physical pulse, with no wait for the area lookup; the resident is spawned at the
            // pad centre inside the site.
            SettlementEventRegistry.get(FamineBehavior.ID).orElseThrow()
                    .tickPhysical(state, level);
            // Either weakness or hunger is accepted, so the test does not depend on which effect
            // the behaviour applies.
            helper.assertTrue(
                    resident.hasEffect(MobEffects.WEAKNESS) || resident.hasEffect(MobEffects.HUNGER),
                    "the hungry grow weak");
            helper.assertTrue(state.counter("unrest") > 0, "unrest rises");
            helper.succeed();
        } finally {
            // The resident and event are removed on every path, pass or fail.
            resident.discard();
            SettlementEvents.stopAt(level, center, false);
        }
    }

    private static void famineSuccess(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos center = new BlockPos(2310000, 80, 2310000);
        SettlementSite place = site(level, center, SettlementKind.VILLAGE, "famine-win");
        EventState state = SettlementEvents.start(level, place, FamineBehavior.ID, 4L);
        try {
            state.pinned = true;
            state.notes.put("freezeSpawn", "1");
            // Filling the granary to exactly the safe level, with one pulse counted, is the
            // victory setup.
            state.counters.put("granary", state.counter("safe"));
            state.counters.put("pulses", 1);
            SettlementLedger.Stats before = SettlementLedger.of(level).peek(place);
            SettlementEvents.pulse(level);
            helper.assertTrue(notice(level, FamineBehavior.ID, "VICTORY", center),
                    "the granary was refilled");
            helper.assertTrue(
                    SettlementLedger.of(level).peek(place).food() > before.food(),
                    "food stock recovered");
            helper.succeed();
        } finally {
            SettlementEvents.stopAt(level, center, false);
        }
    }

    private static void famineFail(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos center = new BlockPos(2320000, 80, 2320000);
        SettlementSite place = site(level, center, SettlementKind.VILLAGE, "famine-loss");
        EventState state = SettlementEvents.start(level, place, FamineBehavior.ID, 5L);
        try {
            state.pinned = true;
            state.notes.put("freezeSpawn", "1");
            // The defeat setup is an empty granary, one pulse counted, and unrest preset to 4.
            // Both food and morale must then fall.
            state.counters.put("granary", 0);
            state.counters.put("pulses", 1);
            state.counters.put("unrest", 4);
            SettlementLedger.Stats before = SettlementLedger.of(level).peek(place);
            SettlementEvents.pulse(level);
            helper.assertTrue(notice(level, FamineBehavior.ID, "DEFEAT", center),
                    "the stores ran out");
            SettlementLedger.Stats after = SettlementLedger.of(level).peek(place);
            helper.assertTrue(after.food() < before.food()
                            && after.morale() < before.morale(),
                    "food and morale");
            helper.succeed();
        } finally {
            SettlementEvents.stopAt(level, center, false);
        }
    }

    private static void famineBackground(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos filled = new BlockPos(2330000, 80, 2330000);
        BlockPos empty = new BlockPos(2340000, 80, 2340000);
        SettlementSite supplied = site(level, filled, SettlementKind.VILLAGE, "famine-bg-win");
        SettlementSite missed = site(level, empty, SettlementKind.VILLAGE, "famine-bg-loss");
        try {
            EventState win = SettlementEvents.start(level, supplied, FamineBehavior.ID, 2L);
            win.notes.put("forceBackground", "1");
            // forceEscort with 1 here and 0 for the second site is the only note that differs
            // between the two background runs. The win or loss is therefore attributed to the
            // escort.
            win.notes.put("forceEscort", "1");
            // Stats are read right before this site's pulse, so the food comparison covers this
            // pulse only.
            SettlementLedger.Stats food = SettlementLedger.of(level).peek(supplied);
            SettlementEvents.pulse(level);
            helper.assertTrue(notice(level, FamineBehavior.ID, "VICTORY", filled),
                    "the escort refills the granary");
            helper.assertTrue(
                    SettlementLedger.of(level).peek(supplied).food() > food.food(),
                    "food");

            EventState lose = SettlementEvents.start(level, missed, FamineBehavior.ID, 3L);
            lose.notes.put("forceBackground", "1");
            lose.notes.put("forceEscort", "0");
            SettlementLedger.Stats before = SettlementLedger.of(level).peek(missed);
            SettlementEvents.pulse(level);
            helper.assertTrue(notice(level, FamineBehavior.ID, "DEFEAT", empty),
                    "no escort, the granary fails");
            helper.assertTrue(
                    SettlementLedger.of(level).peek(missed).population() < before.population(),
                    "people leave");
            helper.succeed();
        } finally {
            SettlementEvents.stopAt(level, filled, false);
            SettlementEvents.stopAt(level, empty, false);
        }
    }

    // --- infiltrator --------------------------------------------------------------

    private static void infiltratorStart(GameTestHelper helper) {
        pad(helper, 0, 0, 4, 4);
        ServerLevel level = helper.getLevel();
        BlockPos center = helper.absolutePos(new BlockPos(2, 1, 2));
        // The site is named demonic_village. The assertion below expects the mirror note to be
        // "orthodox" for this name.
        EventState state = SettlementEvents.start(level,
                site(level, center, SettlementKind.VILLAGE, "demonic_village"),
                InfiltratorBehavior.ID, 9L);
        try {
            // Right after start, exactly one agent exists and no intel has been gathered.
            helper.assertTrue(state.running()
                            && state.counter("agent") == 1
                            && state.counter("intel") == 0,
                    "hidden");
            helper.assertTrue("orthodox".equals(state.notes.get("mirror")),
                    "a demonic settlement hides an orthodox spy");
            helper.assertTrue(verb(level, "infiltrator"), "infiltrator command");

            SettlementEventRegistry.get(InfiltratorBehavior.ID).orElseThrow()
                    .tickPhysical(state, level);
            // The agent walks among the villagers tagged but unnamed until exposed.
            boolean hidden = false;
            // hidden is reassigned for each tagged villager, so it ends up reflecting the last one
            // found. If no tagged villager lies within the area grown by 2 blocks, it stays false
            // and the test fails.
            for (SectVillager villager : level.getEntitiesOfClass(
                    SectVillager.class, state.site.area().inflate(2.0),
                    candidate -> candidate.entityTags().contains("murimcraft.infiltrator"))) {
                hidden = !villager.hasCustomName();
            }
            helper.assertTrue(hidden, "the agent has no name until they are exposed");
            helper.assertTrue(state.counter("sabotage") == 0, "no sabotage on the first pulse");
            helper.succeed();
        } finally {
            // The sweep is wider (4 blocks) than the search above (2 blocks), so a tagged agent
            // that moved slightly is still removed before the event stops.
            LifeActors.discardTagged(level, state.site.area().inflate(4.0),
                    "murimcraft.infiltrator");
            SettlementEvents.stopAt(level, center, false);
        }
    }

    private static void infiltratorLedAway(GameTestHelper helper) {
        pad(helper, 0, 0, 4, 4);
        ServerLevel level = helper.getLevel();
        BlockPos center = helper.absolutePos(new BlockPos(2, 1, 2));
        EventState state = SettlementEvents.start(level,
                site(level, center, SettlementKind.VILLAGE, "demonic_village"),
                InfiltratorBehavior.ID, 9L);
        // A one-element holder declared before the try, so the finally block can reach whichever
        // agent the search below found.
        SectVillager[] agent = {null};
        try {
            state.pinned = true;
            // Force the exposure directly: the observable claim here is about what
            // happens to an exposed spy, not about how fast intel is gathered.
            state.counters.put("intel", state.counter("goal"));
            SettlementEventBehavior behavior = SettlementEventRegistry
                    .get(InfiltratorBehavior.ID).orElseThrow();
            behavior.tickPhysical(state, level);
            // Exposure is read from the notes as the exact string "1".
            helper.assertTrue("1".equals(state.notes.get("exposed")), "exposed");
            // Only tagged villagers that also carry a custom name match. The last match is kept,
            // and none means the assertion below fails.
            for (SectVillager villager : level.getEntitiesOfClass(
                    SectVillager.class, state.site.area().inflate(2.0),
                    candidate -> candidate.entityTags().contains("murimcraft.infiltrator")
                            && candidate.hasCustomName())) {
                agent[0] = villager;
            }
            helper.assertTrue(agent[0] != null, "the exposed agent stands in the site");
            // The exposed agent must carry the tag that HordeOrders derives from this event's id.
            // Stopping the event is later expected to remove the agent even though it is far from
            // the site.
            helper.assertTrue(
                    agent[0].entityTags().contains(HordeOrders.eventTag(state.id)),
                    "the exposed agent carries the event tag: " + agent[0].entityTags());

            // Lift the agent far above the site, as if led away from the village.
            agent[0].setNoGravity(true);
            // With gravity and AI both disabled, the agent stays where it is placed instead of
            // falling or walking back into the area before the next pulse.
            agent[0].setNoAi(true);
            // The agent is moved 30 blocks straight up, keeping x and z unchanged.
            agent[0].snapTo(agent[0].getX(), agent[0].getY() + 30.0, agent[0].getZ(), 0.0F, 0.0F);

            // Out of the site's area, the agent still belongs to the event.
            behavior.tickPhysical(state, level);
            // After the move the agent count must still be 1 and no outcome may be reported, so
            // distance from the site alone does not count as beating the agent.
            helper.assertTrue(state.counter("agent") == 1,
                    "the agent led away still counts: " + state.counter("agent"));
            helper.assertTrue(behavior.outcome(state).isEmpty(),
                    "no victory without beating them: " + behavior.outcome(state));

            // Stopping the event inside the try, before success, is what triggers the removal
            // being asserted next.
            SettlementEvents.stopAt(level, center, false);
            helper.assertTrue(agent[0].isRemoved(),
                    "the agent leaves with the event, wherever they stand");
            helper.succeed();
        } finally {
            // The agent is removed directly only if stopping the event did not already remove it.
            if (agent[0] != null && !agent[0].isRemoved()) {
                agent[0].discard();
            }
            // The sweep has to reach as far as the agent was moved.
            LifeActors.discardTagged(level, state.site.area().inflate(40.0),
                    "murimcraft.infiltrator");
            SettlementEvents.stopAt(level, center, false);
        }
    }

    private static void infiltratorSuccess(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos center = new BlockPos(2410000, 80, 2410000);
        SettlementSite place = site(level, center, SettlementKind.TOWN, "town");
        EventState state = SettlementEvents.start(level, place, InfiltratorBehavior.ID, 4L);
        // Full intel with no agent left counts as exposed and beaten.
        try {
            state.pinned = true;
            state.notes.put("freezeSpawn", "1");
            // intel equal to goal with zero agents is the victory setup.
            state.counters.put("intel", state.counter("goal"));
            state.counters.put("agent", 0);
            SettlementLedger.Stats before = SettlementLedger.of(level).peek(place);
            SettlementEvents.pulse(level);
            helper.assertTrue(notice(level, InfiltratorBehavior.ID, "VICTORY", center),
                    "exposed and beaten");
            helper.assertTrue(
                    SettlementLedger.of(level).peek(place).morale() < before.morale(),
                    "the scare costs morale");
            helper.succeed();
        } finally {
            SettlementEvents.stopAt(level, center, false);
        }
    }

    private static void infiltratorFail(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos center = new BlockPos(2420000, 80, 2420000);
        SettlementSite place = site(level, center, SettlementKind.TOWN, "town");
        EventState state = SettlementEvents.start(level, place, InfiltratorBehavior.ID, 5L);
        try {
            state.pinned = true;
            state.notes.put("freezeSpawn", "1");
            // sabotage preset to sabotageMax with no intel is the defeat setup. Both population
            // and food must then drop.
            state.counters.put("sabotage", state.counter("sabotageMax"));
            state.counters.put("intel", 0);
            SettlementLedger.Stats before = SettlementLedger.of(level).peek(place);
            SettlementEvents.pulse(level);
            helper.assertTrue(notice(level, InfiltratorBehavior.ID, "DEFEAT", center),
                    "the agent finished their work");
            SettlementLedger.Stats after = SettlementLedger.of(level).peek(place);
            helper.assertTrue(after.population() < before.population()
                            && after.food() < before.food(),
                    "people and stores");
            helper.succeed();
        } finally {
            SettlementEvents.stopAt(level, center, false);
        }
    }

    private static void infiltratorBackground(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos named = new BlockPos(2430000, 80, 2430000);
        BlockPos loose = new BlockPos(2440000, 80, 2440000);
        SettlementSite town = site(level, named, SettlementKind.TOWN, "town");
        SettlementSite missed = site(level, loose, SettlementKind.TOWN, "town-loss");
        try {
            EventState win = SettlementEvents.start(level, town, InfiltratorBehavior.ID, 6L);
            // Only forceBackground is set and no counters are preset, so the victory must come
            // from the background path alone.
            win.notes.put("forceBackground", "1");
            SettlementEvents.pulse(level);
            helper.assertTrue(notice(level, InfiltratorBehavior.ID, "VICTORY", named),
                    "intel names the agent with nobody near");

            EventState lose = SettlementEvents.start(level, missed, InfiltratorBehavior.ID, 7L);
            lose.notes.put("forceBackground", "1");
            // The second site adds forceSabotage, which is the only note that differs from the
            // first site's setup.
            lose.notes.put("forceSabotage", "1");
            // The snapshot is taken just before the second pulse, so the morale drop belongs to
            // this site's run.
            SettlementLedger.Stats before = SettlementLedger.of(level).peek(missed);
            SettlementEvents.pulse(level);
            helper.assertTrue(notice(level, InfiltratorBehavior.ID, "DEFEAT", loose),
                    "sabotage finishes first");
            helper.assertTrue(
                    SettlementLedger.of(level).peek(missed).morale() < before.morale(),
                    "morale");
            helper.succeed();
        } finally {
            SettlementEvents.stopAt(level, named, false);
            SettlementEvents.stopAt(level, loose, false);
        }
    }

    // --- helpers ------------------------------------------------------------------

    private static boolean verb(ServerLevel level, String name) {
        // The command tree is walked from the dispatcher root through murim and event to the given
        // verb name. Brigadier's getChild returns null for an absent child, so each step is
        // checked before going deeper.
        CommandNode<CommandSourceStack> murim =
                level.getServer().getCommands().getDispatcher().getRoot().getChild("murim");
        return murim != null && murim.getChild("event") != null && murim.getChild("event").getChild(name) != null;
    }

    /**
     * Returns true only for an active-list entry that is both running and centred exactly on the
     * given position. A finished entry still present in the list does not count.
     */
    private static boolean runningAt(ServerLevel level, BlockPos center) {
        for (EventState state : SettlementEvents.data(level).active) {
            if (state.running() && center.equals(state.site.center())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only for a notice whose outcome, centre and type all match. The type is
     * compared as the Identifier's string form against the notice's stored type string.
     */
    private static boolean notice(
            ServerLevel level, Identifier type, String outcome, BlockPos center) {
        for (SettlementEventData.Notice notice : SettlementEvents.data(level).notices) {
            if (outcome.equals(notice.outcome()) && center.equals(notice.center())
                    && type.toString().equals(notice.type())) {
                return true;
            }
        }
        return false;
    }

    private static SettlementSite site(
            ServerLevel level, BlockPos center, SettlementKind kind, String name) {
        // The site is placed in the helper level's dimension, and the numeric argument is always
        // 16 for every test site.
        return new SettlementSite(level.dimension().identifier(), center, kind, 16, name);
    }

    /**
     * Both bounds are inclusive. For example, 0,0 to 4,4 places 25 stone blocks at relative y 0,
     * using relative positions inside the test structure.
     */
    private static void pad(GameTestHelper helper, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }
}
