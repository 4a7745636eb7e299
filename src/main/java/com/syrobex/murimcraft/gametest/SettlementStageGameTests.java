/*
 * Game tests for the settlement stage events: a siege, a duel, a festival and a sky phenomenon,
 * plus the stranded-prop memory, per-instance seeding and the notices kept after an event ends.
 * Most tests call started() to open an event at a far-off village site, each with its own z so no
 * two sites share a center. They then either inspect the fresh state or write the notes and
 * counters a behavior reads and call SettlementEvents.pulse once to force a result. Results are
 * read back from the notices and active lists in SettlementEvents.data(level) and from
 * SettlementStats.mood for the site. register() must run for any of these to be picked up by
 * CoreGameTests.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.settlement.event.BeastAttackBehavior;
import com.syrobex.murimcraft.settlement.event.EventOutcome;
import com.syrobex.murimcraft.settlement.event.EventState;
import com.syrobex.murimcraft.settlement.event.HeavenlyPhenomenonBehavior;
import com.syrobex.murimcraft.settlement.event.MartialFestivalBehavior;
import com.syrobex.murimcraft.settlement.event.RivalSiegeBehavior;
import com.syrobex.murimcraft.settlement.event.SettlementEventBehavior;
import com.syrobex.murimcraft.settlement.event.SettlementEventData;
import com.syrobex.murimcraft.settlement.event.SettlementEventRegistry;
import com.syrobex.murimcraft.settlement.event.SettlementEvents;
import com.syrobex.murimcraft.settlement.event.SettlementKind;
import com.syrobex.murimcraft.settlement.event.SettlementSite;
import com.syrobex.murimcraft.settlement.event.SettlementStats;
import com.syrobex.murimcraft.settlement.event.StageActors;
import com.syrobex.murimcraft.settlement.event.VengefulDuelBehavior;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * Holds only static test bodies and helpers; the private constructor keeps it from being
 * instantiated.
 */
final class SettlementStageGameTests {
    private SettlementStageGameTests() {
    }

    /**
     * Each call binds a test id to its body through CoreGameTests.test; the numeric arguments are
     * passed through unchanged, and the stranded-props test passes one more argument than the
     * rest.
     */
    static void register() {
        CoreGameTests.test("siege_event_start", 40, SettlementStageGameTests::siegeStart);
        CoreGameTests.test("siege_event_victory", 40, SettlementStageGameTests::siegeVictory);
        CoreGameTests.test("siege_event_defeat", 40, SettlementStageGameTests::siegeDefeat);
        CoreGameTests.test("siege_event_background", 40, SettlementStageGameTests::siegeBackground);
        CoreGameTests.test("duel_event_start", 40, SettlementStageGameTests::duelStart);
        CoreGameTests.test("duel_event_victory", 40, SettlementStageGameTests::duelVictory);
        CoreGameTests.test("duel_event_defeat", 40, SettlementStageGameTests::duelDefeat);
        CoreGameTests.test("duel_event_background", 40, SettlementStageGameTests::duelBackground);
        CoreGameTests.test("festival_event_start", 40, SettlementStageGameTests::festivalStart);
        CoreGameTests.test("festival_event_victory", 40, SettlementStageGameTests::festivalVictory);
        CoreGameTests.test("festival_event_defeat", 40, SettlementStageGameTests::festivalDefeat);
        CoreGameTests.test("festival_event_background", 40, SettlementStageGameTests::festivalBackground);
        CoreGameTests.test("phenomenon_event_start", 40, SettlementStageGameTests::phenomenonStart);
        CoreGameTests.test("phenomenon_event_victory", 40, SettlementStageGameTests::phenomenonVictory);
        CoreGameTests.test("phenomenon_event_defeat", 40, SettlementStageGameTests::phenomenonDefeat);
        CoreGameTests.test("phenomenon_event_background", 40, SettlementStageGameTests::phenomenonBackground);
        CoreGameTests.test("phenomenon_stop_ends_qi", 20, SettlementStageGameTests::phenomenonStopEndsQi);
        CoreGameTests.test("event_props_stranded_until_chunk_loads", 40, 4, SettlementStageGameTests::strandedProps);
        CoreGameTests.test("event_seed_per_instance", 20, SettlementStageGameTests::seedPerInstance);
        CoreGameTests.test("event_notice_keeps_details", 40, SettlementStageGameTests::noticeDetails);
    }

    /**
     * Checks what a freshly started siege fills in: two different sects, a positive demand
     * counter, a named elder and its presentation. It also checks that the registered behavior
     * weights cities above outposts.
     */
    private static void siegeStart(GameTestHelper helper) {
        EventState state = started(helper, RivalSiegeBehavior.ID, 3_210_000);
        helper.assertTrue(state.notes.get("attackerSect") != null && state.notes.get("defenderSect") != null,
                "sects chosen");
        helper.assertFalse(state.notes.get("attackerSect").equals(state.notes.get("defenderSect")),
                "the rival is not the host");
        helper.assertTrue(state.counter("demand") > 0, "demands before the assault");
        helper.assertTrue(state.notes.get("elder") != null, "an elder commands");
        assertPresented(helper, state, "rival_siege");
        SettlementEventBehavior behavior = SettlementEventRegistry.get(RivalSiegeBehavior.ID).orElseThrow();
        helper.assertTrue(behavior.weightFor(SettlementKind.CITY) > behavior.weightFor(SettlementKind.OUTPOST),
                "cities draw more sieges");
        helper.assertTrue(behavior.barTitle(state) != null && behavior.announcement(state, "start") != null,
                "bar and alert");
        // Stops the live siege so it does not keep running at its site after the test passes.
        SettlementEvents.stopAt(helper.getLevel(), state.site.center(), false);
        helper.succeed();
    }

    /**
     * Writes the end of a siege straight into the state: demand cleared, wave 9, nothing left to
     * spawn and no one living. A single pulse must then resolve it as VICTORY at the site and
     * raise both morale and trade.
     */
    private static void siegeVictory(GameTestHelper helper) {
        EventState state = started(helper, RivalSiegeBehavior.ID, 3_220_000);
        state.pinned = true;
        state.notes.put("scripted", "1");
        state.counters.put("demand", 0);
        state.wave = 9;
        state.unspawned = 0;
        state.counters.put("living", 0);
        SettlementEvents.pulse(helper.getLevel());
        helper.assertTrue(noticeAt(helper.getLevel(), "VICTORY", state.site.center()), "siege broken");
        helper.assertTrue(SettlementStats.mood(helper.getLevel(), state.site).morale() > 0, "morale rose");
        helper.assertTrue(SettlementStats.mood(helper.getLevel(), state.site).trade() > 0, "trade rose");
        helper.succeed();
    }

    /**
     * Mirror of the victory case: wave 1 with hold at 100 and four living counted. The pulse must
     * post DEFEAT and leave morale below zero.
     */
    private static void siegeDefeat(GameTestHelper helper) {
        EventState state = started(helper, RivalSiegeBehavior.ID, 3_230_000);
        state.pinned = true;
        state.notes.put("scripted", "1");
        state.counters.put("demand", 0);
        state.wave = 1;
        state.hold = 100;
        state.counters.put("living", 4);
        SettlementEvents.pulse(helper.getLevel());
        helper.assertTrue(noticeAt(helper.getLevel(), "DEFEAT", state.site.center()), "the gate fell");
        helper.assertTrue(SettlementStats.mood(helper.getLevel(), state.site).morale() < 0, "morale fell");
        helper.succeed();
    }

    /**
     * With forceBackground set and no script, one pulse must settle the siege with no player.
     * Afterwards nothing at the center may still be running, and the recorded outcome must be
     * VICTORY.
     */
    private static void siegeBackground(GameTestHelper helper) {
        EventState state = started(helper, RivalSiegeBehavior.ID, 3_240_000);
        state.notes.put("forceBackground", "1");
        SettlementEvents.pulse(helper.getLevel());
        helper.assertFalse(running(helper.getLevel(), state.site.center()), "resolved without a player");
        helper.assertTrue(noticeAt(helper.getLevel(), "VICTORY", state.site.center()),
                "a village holds the siege in numbers");
        helper.succeed();
    }

    /**
     * No grudge is set up near the test site, so the cause note must fall back to "master". The
     * registered type's objective is compared by its enum name.
     */
    private static void duelStart(GameTestHelper helper) {
        EventState state = started(helper, VengefulDuelBehavior.ID, 3_250_000);
        helper.assertTrue("master".equals(state.notes.get("cause")),
                "no nearby grudge, so the gate master is challenged");
        helper.assertTrue(state.notes.get("challenger") != null, "the master has a name");
        assertPresented(helper, state, "vengeful_duel");
        helper.assertTrue(SettlementEventRegistry.get(VengefulDuelBehavior.ID).orElseThrow().type().objective()
                .name().equals("DUEL"), "duel objective");
        SettlementEvents.stopAt(helper.getLevel(), state.site.center(), false);
        helper.succeed();
    }

    /**
     * The victor counter decides the duel: 1 here must give VICTORY with renown above zero, and -1
     * in duelDefeat must give DEFEAT with renown below zero.
     */
    private static void duelVictory(GameTestHelper helper) {
        EventState state = started(helper, VengefulDuelBehavior.ID, 3_260_000);
        state.pinned = true;
        state.notes.put("scripted", "1");
        state.counters.put("victor", 1);
        SettlementEvents.pulse(helper.getLevel());
        helper.assertTrue(noticeAt(helper.getLevel(), "VICTORY", state.site.center()), "the challenger yields");
        helper.assertTrue(SettlementStats.mood(helper.getLevel(), state.site).renown() > 0, "renown rose");
        helper.succeed();
    }

    private static void duelDefeat(GameTestHelper helper) {
        EventState state = started(helper, VengefulDuelBehavior.ID, 3_270_000);
        state.pinned = true;
        state.notes.put("scripted", "1");
        state.counters.put("victor", -1);
        SettlementEvents.pulse(helper.getLevel());
        helper.assertTrue(noticeAt(helper.getLevel(), "DEFEAT", state.site.center()), "the square yields");
        helper.assertTrue(SettlementStats.mood(helper.getLevel(), state.site).renown() < 0, "renown fell");
        helper.succeed();
    }

    /**
     * A background duel must come out as a VICTORY notice at the site.
     */
    private static void duelBackground(GameTestHelper helper) {
        EventState state = started(helper, VengefulDuelBehavior.ID, 3_280_000);
        state.notes.put("forceBackground", "1");
        SettlementEvents.pulse(helper.getLevel());
        helper.assertTrue(noticeAt(helper.getLevel(), "VICTORY", state.site.center()),
                "the gate's strength wins in numbers");
        helper.succeed();
    }

    /**
     * A new festival must begin on round 1 of a bracket with at least two rounds and a named
     * merchant. Its weight is zero for outposts but positive for cities, and its trigger interval
     * multiplier is at least 4.
     */
    private static void festivalStart(GameTestHelper helper) {
        EventState state = started(helper, MartialFestivalBehavior.ID, 3_290_000);
        helper.assertTrue(state.counter("round") == 1 && state.counter("rounds") >= 2, "a bracket is set");
        helper.assertTrue(state.notes.get("merchant") != null, "a rare stall is named");
        assertPresented(helper, state, "martial_festival");
        SettlementEventBehavior behavior = SettlementEventRegistry.get(MartialFestivalBehavior.ID).orElseThrow();
        helper.assertTrue(behavior.weightFor(SettlementKind.CITY) > 0, "cities hold festivals");
        helper.assertTrue(behavior.weightFor(SettlementKind.OUTPOST) == 0, "outposts do not");
        helper.assertTrue(behavior.type().trigger().intervalMultiplier() >= 4, "festivals are rare");
        SettlementEvents.stopAt(helper.getLevel(), state.site.center(), false);
        helper.succeed();
    }

    /**
     * The playerWon note plus a done counter of 1 must close the programme as VICTORY. Morale and
     * trade must both rise, and the reward list for a victory must not be empty.
     */
    private static void festivalVictory(GameTestHelper helper) {
        EventState state = started(helper, MartialFestivalBehavior.ID, 3_300_000);
        state.pinned = true;
        state.notes.put("scripted", "1");
        state.notes.put("playerWon", "1");
        state.counters.put("done", 1);
        SettlementEvents.pulse(helper.getLevel());
        helper.assertTrue(noticeAt(helper.getLevel(), "VICTORY", state.site.center()), "the programme finished");
        var mood = SettlementStats.mood(helper.getLevel(), state.site);
        helper.assertTrue(mood.morale() > 0 && mood.trade() > 0, "morale and trade rose");
        helper.assertFalse(SettlementEventRegistry.get(MartialFestivalBehavior.ID).orElseThrow()
                .rewards(state, EventOutcome.VICTORY).isEmpty(), "prizes");
        helper.succeed();
    }

    /**
     * A scattered counter of 1 must end the festival as DEFEAT with morale below zero.
     */
    private static void festivalDefeat(GameTestHelper helper) {
        EventState state = started(helper, MartialFestivalBehavior.ID, 3_310_000);
        state.pinned = true;
        state.notes.put("scripted", "1");
        state.counters.put("scattered", 1);
        SettlementEvents.pulse(helper.getLevel());
        helper.assertTrue(noticeAt(helper.getLevel(), "DEFEAT", state.site.center()), "the crowd scattered");
        helper.assertTrue(SettlementStats.mood(helper.getLevel(), state.site).morale() < 0, "morale dipped");
        helper.succeed();
    }

    private static void festivalBackground(GameTestHelper helper) {
        EventState state = started(helper, MartialFestivalBehavior.ID, 3_320_000);
        state.notes.put("forceBackground", "1");
        SettlementEvents.pulse(helper.getLevel());
        helper.assertTrue(noticeAt(helper.getLevel(), "VICTORY", state.site.center()),
                "the programme finishes in numbers");
        helper.succeed();
    }

    /**
     * The sky note must be exactly one of four values, and opening the omen must already push the
     * site's qi above zero. The behavior's trigger interval multiplier must be at least 6.
     */
    private static void phenomenonStart(GameTestHelper helper) {
        EventState state = started(helper, HeavenlyPhenomenonBehavior.ID, 3_330_000);
        String sky = state.notes.get("sky");
        helper.assertTrue(sky != null && (sky.equals("lights") || sky.equals("star") || sky.equals("storm")
                || sky.equals("treasure")), "a sky " + sky);
        assertPresented(helper, state, "heavenly_phenomenon");
        helper.assertTrue(SettlementStats.mood(helper.getLevel(), state.site).qi() > 0,
                "qi thickens when the omen opens");
        helper.assertTrue(SettlementEventRegistry.get(HeavenlyPhenomenonBehavior.ID).orElseThrow()
                .type().trigger().intervalMultiplier() >= 6, "rare");
        SettlementEvents.stopAt(helper.getLevel(), state.site.center(), false);
        helper.succeed();
    }

    /**
     * Setting claimed to 1 must give VICTORY and leave qi at 40 or more. Setting lost to 1 in
     * phenomenonDefeat must give DEFEAT with qi strictly between 0 and 40 and renown below zero.
     */
    private static void phenomenonVictory(GameTestHelper helper) {
        EventState state = started(helper, HeavenlyPhenomenonBehavior.ID, 3_340_000);
        state.pinned = true;
        state.notes.put("scripted", "1");
        state.counters.put("claimed", 1);
        SettlementEvents.pulse(helper.getLevel());
        helper.assertTrue(noticeAt(helper.getLevel(), "VICTORY", state.site.center()), "the settlement claimed it");
        helper.assertTrue(SettlementStats.mood(helper.getLevel(), state.site).qi() >= 40, "the density holds");
        helper.assertFalse(SettlementEventRegistry.get(HeavenlyPhenomenonBehavior.ID).orElseThrow()
                .rewards(state, EventOutcome.VICTORY).isEmpty(), "a rare prize");
        helper.succeed();
    }

    private static void phenomenonDefeat(GameTestHelper helper) {
        EventState state = started(helper, HeavenlyPhenomenonBehavior.ID, 3_350_000);
        state.pinned = true;
        state.notes.put("scripted", "1");
        state.counters.put("lost", 1);
        SettlementEvents.pulse(helper.getLevel());
        helper.assertTrue(noticeAt(helper.getLevel(), "DEFEAT", state.site.center()), "strangers took it");
        var mood = SettlementStats.mood(helper.getLevel(), state.site);
        helper.assertTrue(mood.qi() > 0 && mood.qi() < 40, "a thinner qi remains");
        helper.assertTrue(mood.renown() < 0, "renown slipped");
        helper.succeed();
    }

    private static void phenomenonBackground(GameTestHelper helper) {
        EventState state = started(helper, HeavenlyPhenomenonBehavior.ID, 3_360_000);
        state.notes.put("forceBackground", "1");
        SettlementEvents.pulse(helper.getLevel());
        helper.assertTrue(noticeAt(helper.getLevel(), "VICTORY", state.site.center()),
                "the settlement's cultivators claim it in numbers");
        helper.succeed();
    }

    /**
     * Exercises the memory of props that could not be removed because their chunk was not loaded.
     * The clear at the start keeps records left by other tests out of the size checks.
     */
    private static void strandedProps(GameTestHelper helper) {
        ServerLevel source = helper.getLevel();
        var data = SettlementEvents.data(source);
        data.forgetStranded();

        // A prop whose chunk is loaded comes down on the spot and leaves
        // nothing behind.
        BlockPos here = helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos mine = helper.absolutePos(new BlockPos(2, 2, 1));
        // Far enough from the test area that its chunk is not loaded, which the next assertion
        // confirms before anything relies on it.
        BlockPos far = new BlockPos(3_400_000, 80, 3_400_000);
        helper.assertFalse(source.hasChunkAt(far), "the far chunk is not loaded");
        var site = new SettlementSite(source.dimension().identifier(), here,
                SettlementKind.VILLAGE, 16, "test");
        var state = new EventState(java.util.UUID.randomUUID(), RivalSiegeBehavior.ID, site, 1L);
        StageActors.prop(source, state, here, Blocks.CAMPFIRE);
        helper.assertTrue(source.getBlockState(here).is(Blocks.CAMPFIRE), "prop placed");
        // The props note is a ';'-joined list of "x,y,z,blockId" entries, and StageActors.prop has
        // just written the campfire's entry. Appending an entry for the unloaded far position
        // gives clearProps one prop it can remove and one it cannot.
        state.notes.put("props", state.notes.get("props") + ";"
                + far.getX() + "," + far.getY() + "," + far.getZ() + ",minecraft:lantern");
        StageActors.clearProps(source, state);
        helper.assertTrue(source.getBlockState(here).isAir(), "the loaded prop came down");
        helper.assertTrue(data.stranded().size() == 1
                && data.stranded().getFirst().pos().equals(far), "the unloaded prop is remembered");

        // Nothing is loaded far off: the sweep neither clears nor loads it.
        helper.assertTrue(data.sweepStranded(source) == 0 && !source.hasChunkAt(far), "the sweep neither clears nor loads the far chunk");
        // Once its chunk is loaded the sweep settles it - if it is still ours.
        source.setBlock(here, Blocks.LANTERN.defaultBlockState(), 3);
        source.setBlock(mine, Blocks.STONE.defaultBlockState(), 3);
        data.strand(here, "minecraft:lantern");
        data.strand(mine, "minecraft:red_banner");
        helper.assertTrue(data.sweepStranded(source) == 2, "both loaded records swept");
        helper.assertTrue(source.getBlockState(here).isAir(), "the stranded prop came down once its chunk was loaded");
        helper.assertTrue(source.getBlockState(mine).is(Blocks.STONE), "a player's block stays");
        helper.assertTrue(data.stranded().size() == 1, "the far record is still waiting");

        // The memory is bounded.
        for (int i = 0; i < 552; i++) {
            data.strand(far.offset(i * 16, 0, 0), "minecraft:lantern");
        }
        helper.assertTrue(data.stranded().size() <= 512, "bounded: " + data.stranded().size());
        // Clears the records again so they do not leak into later tests.
        data.forgetStranded();
        helper.succeed();
    }

    /**
     * seed must change when only its third argument changes and must return the same value for the
     * same arguments.
     */
    private static void seedPerInstance(GameTestHelper helper) {
        BlockPos site = new BlockPos(120, 64, -340);
        long a = SettlementEvents.seed(42L, site, 24_000L);
        long b = SettlementEvents.seed(42L, site, 48_000L);
        helper.assertTrue(a != b, "a later event at the site has its own seed");
        helper.assertTrue(a == SettlementEvents.seed(42L, site, 24_000L), "deterministic");
        int serpents = 0;
        // Builds 64 beast-attack states at one site, with seeds taken at steps of 12,000 in the
        // third argument. The serpent count must be from 9 to 55, so neither beast form takes over
        // a single site.
        for (long t = 0L; t < 64L; t += 1L) {
            var s = new EventState(java.util.UUID.randomUUID(), BeastAttackBehavior.ID,
                    new SettlementSite(helper.getLevel().dimension().identifier(), site,
                    SettlementKind.VILLAGE, 16, "test"),
                    SettlementEvents.seed(42L, site, t * 12_000L));
            if (BeastAttackBehavior.serpent(s)) {
                serpents++;
            }
        }
        helper.assertTrue(serpents > 8 && serpents < 56, "both beast forms come to one site: serpents=" + serpents);
        helper.succeed();
    }

    /**
     * Checks that a notice left by a background event carries enough of the event state to rebuild
     * the announcement later. It also checks that it carries nothing placed in the world.
     */
    private static void noticeDetails(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        EventState siege = started(helper, RivalSiegeBehavior.ID, 3_510_000);
        siege.notes.put("forceBackground", "1");
        SettlementEvents.pulse(level);
        var notice = noticeFor(level, siege);
        helper.assertTrue(notice != null, "a notice waits");
        SettlementEventBehavior behavior = SettlementEventRegistry.get(RivalSiegeBehavior.ID).orElseThrow();
        // The notice stores the outcome as an enum name, so lowercasing turns, for example,
        // "VICTORY" into "victory", which is used as the announcement moment.
        String moment = notice.outcome().toLowerCase(java.util.Locale.ROOT);
        // The late announcement reads as the live event's did.
        siege.outcome = EventOutcome.valueOf(notice.outcome());
        helper.assertTrue(siege.notes.get("attackerSect").equals(notice.state().notes.get("attackerSect")),
                "the sect is carried");
        helper.assertTrue(behavior.announcement(siege, moment).getString()
                .equals(behavior.announcement(notice.state(), moment).getString()), "the late line names the same sect");
        // Nothing placed in the world is carried with it.
        helper.assertFalse(notice.state().notes.containsKey("props"), "props are not carried");
        // Removes the notice so the lookup for the beast event below cannot match it.
        SettlementEvents.data(level).notices.remove(notice);
        EventState beast = started(helper, BeastAttackBehavior.ID, 3_520_000);
        beast.notes.put("forceBackground", "1");
        SettlementEvents.pulse(level);
        var beastNotice = noticeFor(level, beast);
        helper.assertTrue(beastNotice != null, "a beast notice waits");
        // started always uses seed 11, so the notice must carry that seed together with the
        // serpent form. The rebuilt state must also test as a serpent.
        helper.assertTrue(beastNotice.seed() == 11L && "serpent".equals(beastNotice.state().notes.get("form")),
                "the serpent is carried");
        helper.assertTrue(BeastAttackBehavior.serpent(beastNotice.state()), "the late state is the serpent");
        SettlementEvents.data(level).notices.remove(beastNotice);
        helper.succeed();
    }

    /**
     * Returns the first notice whose center and type id string match the state, or null if there
     * is none. Because every started site has its own z, the center alone tells the tests' notices
     * apart.
     */
    private static SettlementEventData.Notice noticeFor(ServerLevel level, EventState state) {
        for (var notice : SettlementEvents.data(level).notices) {
            if (state.site.center().equals(notice.center())
                    && state.type.toString().equals(notice.type())) {
                return notice;
            }
        }
        return null;
    }

    /**
     * Opening the phenomenon sets qiUntil past the current game time, and stopping it must pull
     * qiUntil back to the current time or earlier.
     */
    private static void phenomenonStopEndsQi(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        EventState state = started(helper, HeavenlyPhenomenonBehavior.ID, 3_330_000);
        var site = state.site;
        // The start raised qi; stopping the event ends it.
        helper.assertTrue(SettlementStats.mood(level, site).qiUntil() > level.getGameTime(),
                "the start raised qi");
        SettlementEvents.stopAt(level, site.center(), false);
        helper.assertTrue(SettlementStats.mood(level, site).qiUntil() <= level.getGameTime(),
                "the stop ended it");
        helper.succeed();
    }

    /**
     * Opens an event of the given type at x 3,200,000, y 80 and the caller's z, as a village site,
     * always with seed 11. It fails the test at once if the event is not running afterwards.
     */
    private static EventState started(GameTestHelper helper, Identifier type, int z) {
        ServerLevel level = helper.getLevel();
        BlockPos center = new BlockPos(3_200_000, 80, z);
        var site = new SettlementSite(level.dimension().identifier(), center, SettlementKind.VILLAGE,
                16, "test");
        EventState state = SettlementEvents.start(level, site, type, 11L);
        helper.assertTrue(state.running(), "started " + type);
        return state;
    }

    /**
     * An event counts as presented when it has a boss-bar title, a "start" announcement and a
     * literal under /murim event in the server's command tree. Each command-tree level is checked
     * for null before the next is looked up.
     */
    private static void assertPresented(GameTestHelper helper, EventState state, String literal) {
        helper.assertTrue(SettlementEventRegistry.get(state.type).orElseThrow().barTitle(state) != null, "boss bar");
        helper.assertTrue(SettlementEventRegistry.get(state.type).orElseThrow()
                .announcement(state, "start") != null, "alert");
        var server = helper.getLevel().getServer();
        var root = server.getCommands().getDispatcher().getRoot();
        var murim = root.getChild("murim");
        helper.assertTrue(murim != null && murim.getChild("event") != null
                && murim.getChild("event").getChild(literal) != null, "/murim event " + literal);
    }

    /**
     * True if any stored notice has this exact outcome name at this center; notices of other types
     * at the same center also count.
     */
    private static boolean noticeAt(ServerLevel level, String outcome, BlockPos center) {
        for (var notice : SettlementEvents.data(level).notices) {
            if (outcome.equals(notice.outcome()) && center.equals(notice.center())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the active list for a running state centered here; states that are listed but no
     * longer running do not count.
     */
    private static boolean running(ServerLevel level, BlockPos center) {
        for (EventState state : SettlementEvents.data(level).active) {
            if (state.running() && state.site.center().equals(center)) {
                return true;
            }
        }
        return false;
    }

}
