/*
 * Game tests for the war engine: each test first calls pin to reset the per-server WarLedger and
 * discard entities tagged MurimWarUnit, then declares a war between the Heavenly Demon cult and
 * Mount Hua through the command dispatcher. It then drives WarCampaign, WarTable, WarHooks,
 * WarIntel and related classes directly, and asserts on the ledger, on the level's entities and on
 * the intel packet. All war state lives in the ledger and in tagged entities, so one test's
 * leftovers would reach the next; pin clears them. Tests that change the battle size or the
 * courier gamerule set them back to 16 and 5, in a finally block or inside the deferred callback
 * when the test waits. Helpers at the bottom find a sect's army unit or token, place a cult member
 * near the test origin, and run console commands that fail the test on a syntax error.
 */
package com.syrobex.murimcraft.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.npc.NpcCombat;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.WarBlocks;
import com.syrobex.murimcraft.war.WarBodies;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.war.WarCourier;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarHooks;
import com.syrobex.murimcraft.war.WarIntel;
import com.syrobex.murimcraft.war.WarIntelSync;
import com.syrobex.murimcraft.war.WarKit;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarLog;
import com.syrobex.murimcraft.war.WarMap;
import com.syrobex.murimcraft.war.WarMapTableBlock;
import com.syrobex.murimcraft.war.WarMath;
import com.syrobex.murimcraft.war.WarOrders;
import com.syrobex.murimcraft.war.WarRules;
import com.syrobex.murimcraft.war.WarState;
import com.syrobex.murimcraft.war.WarSurface;
import com.syrobex.murimcraft.war.WarSurfaceCapture;
import com.syrobex.murimcraft.war.WarTable;
import com.syrobex.murimcraft.war.WarTableOrder;
import com.syrobex.murimcraft.war.WarTableSession;
import com.syrobex.murimcraft.war.WarTicker;
import com.syrobex.murimcraft.war.WarToken;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

/**
 * War engine game tests: the war table, surface capture, folding, orders,
 * intel, the simulated legs, spies and sieges.
 */
final class WarEngineGameTests {
    /**
     * Private constructor: the class only holds static test methods and is never instantiated.
     */
    private WarEngineGameTests() {
    }

    /**
     * Registers each test under its own name. The middle number grows where a test defers its
     * checks: war_order_courier's 240 covers its 90-tick wait, war_sim_calibration's 1400 covers
     * 1200 ticks, and war_body_cap_topup's 400 covers 230.
     */
    static void register() {
        CoreGameTests.testOwnBatch("war_table_form", 80, WarEngineGameTests::table);
        CoreGameTests.testOwnBatch("war_surface_loaded", 80, WarEngineGameTests::surface);
        CoreGameTests.testOwnBatch("war_abstract", 80, WarEngineGameTests::abstractWar);
        CoreGameTests.testOwnBatch("war_fold", 80, WarEngineGameTests::fold);
        CoreGameTests.testOwnBatch("war_ended_armies_leave", 80, WarEngineGameTests::endedArmiesLeave);
        CoreGameTests.testOwnBatch("war_token_follows", 80, WarEngineGameTests::tokenFollows);
        CoreGameTests.testOwnBatch("war_order_goal", 80, WarEngineGameTests::orderGoal);
        CoreGameTests.testOwnBatch("war_intel", 80, WarEngineGameTests::intel);
        CoreGameTests.testOwnBatch("war_order_at_table", 80, WarEngineGameTests::orderAtTable);
        CoreGameTests.testOwnBatch("war_intel_ledger", 80, WarEngineGameTests::intelLedger);
        CoreGameTests.testOwnBatch("war_sim_tick_through", 200, WarEngineGameTests::simTickThrough);
        CoreGameTests.testOwnBatch("war_sim_real_typed", 80, WarEngineGameTests::simRealTyped);
        CoreGameTests.testOwnBatch("war_sim_materialise_exact", 80, WarEngineGameTests::materialiseExact);
        CoreGameTests.testOwnBatch("war_order_courier", 240, WarEngineGameTests::orderCourier);
        CoreGameTests.testOwnBatch("war_sim_real_kit", 80, WarEngineGameTests::realKit);
        CoreGameTests.testOwnBatch("war_sim_calibration", 1400, WarEngineGameTests::calibration);
        CoreGameTests.testOwnBatch("war_spy", 80, WarEngineGameTests::spy);
        CoreGameTests.testOwnBatch("war_real_siege", 80, WarEngineGameTests::realSiege);
        CoreGameTests.testOwnBatch("war_body_cap_topup", 400, WarEngineGameTests::bodyCap);
    }

    // ---- the war table --------------------------------------------------

    /// Forming places 32 table blocks,
    /// and opening the map shows a token for each army and commander.
    private static void table(GameTestHelper helper) {
        // Starts from an empty ledger so no war, unit or token from an earlier test is counted
        // below.
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        // Declaring before forming gives the campaign two sides; the token count at the end
        // expects an army and a commander for each of them.
        declare(helper);
        BlockPos anchor = helper.absolutePos(TableFixture.REL);
        // form returns how many table blocks it placed from the anchor, facing south. The expected
        // 32 is the 4 wide by 8 deep footprint.
        int placed = WarMapTableBlock.form(helper.getLevel(), anchor, Direction.SOUTH, null);
        helper.assertTrue(placed == 32,
                "the 4×8 forms: " + placed);
        int found = 0;
        // Recounts independently of form's return value: w runs 0 to 3 and d runs 0 to 7, and
        // partPos maps each of the 32 slots to a block position. A slot only counts if it really
        // holds a table block.
        for (int w = 0; w < 4; w++) {
            for (int d = 0; d < 8; d++) {
                if (helper.getLevel().getBlockState(
                                WarMapTableBlock.partPos(anchor, Direction.SOUTH, w, d))
                        .is(WarBlocks.TABLE.get())) {
                    found++;
                }
            }
        }
        helper.assertTrue(found == 32, "thirty-two table blocks stand: " + found);
        // A mock player in the cult sect. Merit 800 is the value each table and order test here
        // gives before opening the map.
        ServerPlayer player = member(helper);
        CultMerit.set(player, 800);
        // stand places the player beside the anchor. Both the block's use path, which returns an
        // InteractionResult, and WarTable.open, which returns a WarTable.Result, are expected to
        // open the map from there.
        TableFixture.stand(player, anchor);
        helper.assertTrue(WarMapTableBlock.open(player, anchor) == InteractionResult.SUCCESS,
                "use opens the table");
        helper.assertTrue(WarTable.open(player, anchor) == WarTable.Result.OPENED,
                "the map opens");
        // an army and a commander for each side
        helper.assertTrue(WarCampaign.tokens(server).size() == 4,
                "one army and one commander on each side: " + WarCampaign.tokens(server).size());
        helper.succeed();
    }

    /// Surface capture: front chunks queue only inside the window around the
    /// fronts, and sampling surveys only chunks that are loaded right now,
    /// never forcing one to load.
    private static void surface(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        BlockPos at = helper.absolutePos(BlockPos.ZERO);
        // Block coordinates shifted right by 4 give chunk coordinates, which floors toward
        // negative infinity. Block x -1 is in chunk -1, where integer division by 16 would give 0.
        int cx = at.getX() >> 4;
        int cz = at.getZ() >> 4;
        // without a war nothing is queued
        WarSurfaceCapture.drainPending(helper.getLevel());
        // queue reports whether the chunk was enqueued. With no war declared yet there is no
        // window, so it must refuse even the test's own chunk.
        helper.assertTrue(!WarSurfaceCapture.queue(helper.getLevel(), new ChunkPos(cx, cz)),
                "no window, no queue");
        helper.assertTrue(WarSurfaceCapture.pending() == 0,
                "the queue stays empty without a war: " + WarSurfaceCapture.pending());
        declare(helper);
        WarLedger ledger = WarLedger.get(server);
        // anchor the atlas where this test stands
        ledger.atlas().setOrigin(cx, cz);
        // The front goes on atlas cell (0, 0). That cell covers the test's own chunk, because the
        // origin was just set to (cx, cz). ok() reports whether the hook accepted it.
        helper.assertTrue(
                WarHooks.setFront(
                                server,
                                id("heavenly_demon"),
                                id("mount_hua"),
                                0,
                                0)
                        .ok(),
                "a front is set");
        // The test's own chunk lies in the front cell, so once a front exists it is inside the
        // window and gets queued.
        helper.assertTrue(
                WarSurfaceCapture.queue(helper.getLevel(), new ChunkPos(cx, cz)),
                "a front chunk is queued");
        // A chunk 100000 chunks east is 1.6 million blocks away, far outside any window around
        // cell (0, 0), so queue must refuse it.
        helper.assertTrue(
                !WarSurfaceCapture.queue(helper.getLevel(), new ChunkPos(cx + 100000, cz)),
                "a chunk outside the window is not queued");
        // drain the queue, then check the captured region
        WarSurfaceCapture.drainPending(helper.getLevel());
        helper.assertTrue(WarSurfaceCapture.pending() == 0, "drained");
        // margin is the chunk rectangle the atlas captures for the current fronts, derived from
        // the ledger state rather than from the queue.
        WarSurface.Rect margin = ledger.atlas().margin(ledger.state());
        // cellChunks gives the chunk rectangle of cell (0, 0) for an origin at (cx, cz). The test
        // treats maxCx and maxCz as exclusive, which is why the second corner probed is max minus
        // one.
        WarSurface.Rect cell = WarSurface.cellChunks(cx, cz, 0, 0);
        helper.assertTrue(
                margin.contains(cell.minCx(), cell.minCz())
                        && margin.contains(cell.maxCx() - 1, cell.maxCz() - 1),
                "the captured region covers the front chunks");
        // Chunk cx - 8 is west of the origin and outside cell (0, 0), yet it must still be inside
        // the margin. The captured region reaches beyond the cells themselves.
        helper.assertTrue(margin.contains(cx - 8, cz), "the region keeps the margin");
        // sampling surveys only loaded chunks: probe a chunk inside the
        // margin that is not loaded
        int unloaded = cx + 10;
        // The probe only proves something if it is inside the margin. Outside it, sampling would
        // skip it anyway, whether or not chunks load.
        helper.assertTrue(margin.contains(unloaded, cz), "the probe chunk is inside the margin");
        // getChunkNow returns the chunk only if it is already loaded and never loads it. That lets
        // the test read load state before and after sampling without changing it.
        helper.assertTrue(
                helper.getLevel().getChunkSource().getChunkNow(unloaded, cz) == null,
                "the probe chunk starts unloaded");
        // sampleLoaded records surveys in the ledger's atlas. has then answers per chunk whether a
        // survey was recorded.
        WarSurfaceCapture.sampleLoaded(helper.getLevel(), ledger);
        helper.assertTrue(
                helper.getLevel().getChunkSource().getChunkNow(unloaded, cz) == null,
                "sampling did not force-load the probe");
        helper.assertTrue(!ledger.atlas().has(unloaded, cz), "an unloaded chunk is not surveyed");
        // The test's own chunk holds the running test and is loaded, so it is the positive case
        // beside the unloaded probe.
        helper.assertTrue(ledger.atlas().has(cx, cz), "a loaded front chunk is surveyed");
        helper.succeed();
    }

    // ---- the abstract war -----------------------------------------------

    /// A war with no soldier in the world exists as arithmetic:
    /// the abstract clock bleeds it, scores battles and spawns nothing.
    private static void abstractWar(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        declare(helper);
        // Reads the id of the war the declaration just opened. orElseThrow throws, and so fails
        // the test, if no active war exists between the two sects.
        String warId = ((WarState.War)
                        WarLedger.get(server)
                                .state()
                                .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                .orElseThrow())
                .id();
        // Assembles the armies at cell (4, 4). No player is placed near them, so every unit stays
        // abstract and only the arithmetic runs.
        WarCampaign.assemble(server, warId, 4, 4);
        WarCampaign.Unit army = army(server, "murimcraft:heavenly_demon");
        // pool is the army's troops not standing in the world. One abstract step must spend some
        // of them.
        int before = army.pool();
        // One abstract step. The army is looked up from the ledger again afterwards, so the check
        // reads the unit as the ledger now holds it.
        WarCampaign.abstractStep(server);
        army = army(server, "murimcraft:heavenly_demon");
        helper.assertTrue(army.pool() < before,
                "abstract casualties spend troops: " + army.pool() + " from " + before);
        // Battles are counted in the war's score parts. Any count above zero shows that the step
        // scored a fight.
        helper.assertTrue(
                ((WarState.War)
                                WarLedger.get(server)
                                        .state()
                                        .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                        .orElseThrow())
                        .parts()
                        .battles()
                        > 0L,
                "the abstract fight scores a battle");
        // countTagged counts war entities in the level. Zero shows the abstract leg spawned
        // nothing.
        helper.assertTrue(WarCampaign.countTagged(helper.getLevel()) == 0,
                "no war entity is spawned");
        helper.succeed();
    }

    // ---- fold -----------------------------------------------------------

    /// Walking up materialises soldiers from the pool;
    /// a lost soldier leaves the detachment and the survivors go back to the pool.
    private static void fold(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        try {
            // console returns the command's result. The battlesize command is expected to return
            // the size it set, here 4. The finally block sets it back to 16 so later tests start
            // from that size.
            helper.assertTrue(console(helper, "murim admin battlesize 4") == 4, "battle size 4");
            declare(helper);
            String warId = ((WarState.War)
                            WarLedger.get(server)
                                    .state()
                                    .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                    .orElseThrow())
                    .id();
            // a player nearby lets the army materialise
            near(helper);
            // keep the army in the player's own cell
            WarCampaign.assemble(server, warId, 0, 0);
            // The pool before anything materialises. With battle size 4, the refresh must move
            // exactly four troops into the world: a pool of 100 would become 96.
            int reserve = army(server, "murimcraft:heavenly_demon").pool();
            // refresh materialises units that have a player near their cell. near placed the
            // player inside cell (0, 0), where the army was assembled.
            WarCampaign.refresh(server);
            WarCampaign.Unit army = army(server, "murimcraft:heavenly_demon");
            helper.assertTrue(
                    army.spawned().size() == 4, "four soldiers materialise: " + army.spawned().size());
            helper.assertTrue(
                    army.pool() == reserve - 4,
                    "the battle size leaves the pool for the reserve: " + army.pool() + " of " + reserve);

            // a soldier dies —to the enemy, credited like every other war kill
            Entity victim = helper.getLevel().getEntity(army.spawned().getFirst());
            // getEntity by UUID yields null once the entity is gone, so this also confirms the
            // first listed soldier is still in the level.
            helper.assertTrue(victim instanceof LivingEntity, "the soldier is in the level");
            // A mock player given the Mount Hua sect, so the killing blow comes from the enemy
            // side.
            ServerPlayer rival = helper.makeMockServerPlayerInLevel();
            MurimAttachments.update(rival, c -> c.withSect(Optional.of(id("mount_hua"))));
            ((LivingEntity) victim)
                    .hurtServer(
                            helper.getLevel(),
                            helper.getLevel().damageSources().playerAttack(rival),
                            10000F);
            // 10000 damage is far beyond any soldier's health, so the body dies inside hurtServer.
            // The unit is read again to see the recorded casualty and the shortened spawned list.
            army = army(server, "murimcraft:heavenly_demon");
            helper.assertTrue(army.casualties() == 1, "the kill is recorded: " + army.casualties());
            helper.assertTrue(
                    army.spawned().size() == 3,
                    "the dead soldier leaves the detachment: " + army.spawned().size());

            // walk away: the living go back to the pool, the dead do not return
            WarLedger.get(server).atlas().setOrigin(4096, 4096);
            // The origin moved to chunk (4096, 4096), 65536 blocks away, so the army's cell is no
            // longer near the player. This refresh folds the detachment: three living soldiers
            // return, and the pool becomes reserve - 4 + 3 = reserve - 1.
            WarCampaign.refresh(server);
            army = army(server, "murimcraft:heavenly_demon");
            helper.assertTrue(
                    army.pool() == reserve - 1,
                    "fold returns the living and not the dead: " + army.pool());
            helper.assertTrue(army.spawned().isEmpty(), "the detachment is despawned");
            helper.succeed();
        } finally {
            // Restores the battle size whether the test passed or an assertion threw.
            console(helper, "murim admin battlesize 16");
        }
    }

    /// A white peace ends the war and every army it fielded leaves with it —
    /// bodies gone, units off the map, no tagged villager left. A soldier lost
    /// to a cause no rival sect is behind still leaves the detachment.
    private static void endedArmiesLeave(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        try {
            // Battle size 4 again, restored to 16 in the finally block.
            helper.assertTrue(console(helper, "murim admin battlesize 4") == 4, "battle size 4");
            declare(helper);
            String warId = ((WarState.War)
                            WarLedger.get(server)
                                    .state()
                                    .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                    .orElseThrow())
                    .id();
            // A nearby player lets the army at cell (0, 0) materialise on the next refresh.
            near(helper);
            WarCampaign.assemble(server, warId, 0, 0);
            WarCampaign.refresh(server);
            WarCampaign.Unit army = army(server, "murimcraft:heavenly_demon");
            helper.assertTrue(
                    army.spawned().size() == 4, "four soldiers materialise: " + army.spawned().size());
            // A copy of the four UUIDs. The army's own list shrinks as bodies die or leave, and
            // the end-of-war checks need the full original set.
            List<UUID> fielded = List.copyOf(army.spawned());

            // the body dies of a cause no rival player is behind
            Entity fallen = helper.getLevel().getEntity(fielded.getFirst());
            // Confirms the first fielded body is still in the level before it is hurt.
            helper.assertTrue(fallen instanceof LivingEntity, "the soldier is in the level");
            ((LivingEntity) fallen)
                    .hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 10000F);
            // Generic damage has no attacking player. The test still expects the same bookkeeping
            // as an enemy kill: the body leaves spawned and casualties becomes 1.
            army = army(server, "murimcraft:heavenly_demon");
            helper.assertTrue(
                    army.spawned().size() == 3 && army.casualties() == 1,
                    "a soldier lost without a sect killer leaves the detachment: spawned="
                            + army.spawned().size()
                            + " casualties="
                            + army.casualties());

            // the war ends in a white peace; the armies leave with it
            helper.assertTrue(
                    console(helper, "murim war peace " + warId + " white mutual") == 1,
                    "mutual white peace");
            // The peace command takes the war id and is expected to return 1. The refresh after it
            // is where the test expects the ended war's units and bodies to be cleared.
            WarCampaign.refresh(server);
            helper.assertTrue(
                    WarLedger.get(server).campaign().units().isEmpty(),
                    "the ended war's armies leave the map: "
                            + WarLedger.get(server).campaign().units().size()
                            + " units");
            // Walks the saved copy rather than the ledger, since the ledger may hold no units at
            // all now. Each UUID must resolve to nothing or to a dead entity.
            for (UUID id : fielded) {
                Entity soldier = helper.getLevel().getEntity(id);
                helper.assertTrue(
                        soldier == null || !soldier.isAlive(),
                        "no fielded soldier outlives the war: " + soldier);
            }
            // The tag count covers war entities that were never in the saved list, such as a
            // commander's body.
            helper.assertTrue(
                    WarCampaign.countTagged(helper.getLevel()) == 0, "no tagged war villager is left");
            helper.succeed();
        } finally {
            console(helper, "murim admin battlesize 16");
        }
    }

    /// The army and its commander are two tokens;
    /// the army token sits on the body, and a fielded body crossing into the next cell
    /// moves its army's token with it.
    private static void tokenFollows(GameTestHelper helper) {
        // A clean ledger, so the army token read below is the only Heavenly Demon army token.
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        try {
            // Battle size 1 fields a single body, so the army token has one body to follow.
            helper.assertTrue(console(helper, "murim admin battlesize 1") == 1, "one soldier");
            declare(helper);
            String warId = ((WarState.War)
                            WarLedger.get(server)
                                    .state()
                                    .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                    .orElseThrow())
                    .id();
            // shift the origin so the army stands near the east edge of its cell
            ServerPlayer player = near(helper);
            // The player's chunk x, used to place the origin relative to the player.
            int playerChunk = player.getBlockX() >> 4;
            // With origin x at playerChunk - 3, the player stands three chunks into cell 0. The
            // destination arithmetic below treats a cell as four chunks wide, so the army starts
            // close to its cell's east edge.
            WarLedger.get(server)
                    .atlas()
                    .setOrigin(playerChunk - 3, (player.getBlockZ() >> 4) - 2);
            WarCampaign.assemble(server, warId, 0, 0);
            WarCampaign.refresh(server);
            // false selects the army token rather than the commander's. before is its cell x while
            // the body stands in cell 0.
            int before = token(server, "murimcraft:heavenly_demon", false).cellX();
            WarCampaign.Unit army = army(server, "murimcraft:heavenly_demon");
            helper.assertTrue(
                    army.spawned().size() == 1, "the army token has a body: " + army.spawned().size());
            // The single fielded body, which is moved below.
            Entity body = helper.getLevel().getEntity(army.spawned().getFirst());
            helper.assertTrue(body != null, "the soldier is in the level");

            // cross east into the next cell
            int origin = WarLedger.get(server).atlas().originX();
            // A block x two blocks into chunk origin + 4, the first chunk of the next cell east
            // under four-chunk cells. For origin 100 this is 104 * 16 + 2 = 1666, and the body is
            // placed at 1666.5.
            int dest = (origin + 4) * 16 + 2;
            // snapTo moves the body straight there. y and z are kept, so only the cell along x
            // changes.
            body.snapTo(dest + 0.5, body.getY(), body.getZ(), 0F, 0F);
            // Looked up again by UUID to confirm the body was not unloaded or removed by the move.
            Entity stayed = helper.getLevel().getEntity(body.getUUID());
            helper.assertTrue(stayed != null, "the soldier stays loaded after crossing into the next cell");
            // The token is re-read after the move and must sit exactly one cell further east than
            // before.
            int after = token(server, "murimcraft:heavenly_demon", false).cellX();
            helper.assertTrue(
                    after == before + 1,
                    "the token cell follows the body: " + before + " -> " + after + " at " + stayed.getBlockX());
            helper.succeed();
        } finally {
            console(helper, "murim admin battlesize 16");
        }
    }

    // ---- orders by waypoint --------------------------------------------

    /// A move order names a cell, and the real soldier is steered toward
    /// that cell at once: its goal lies in the ordered cell and its path
    /// target steps toward it.
    private static void orderGoal(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        try {
            // With courier seconds 0 the order reaches the army at once, so its goal can be
            // checked in this tick. The finally block sets it back to 5.
            console(helper, "gamerule murimcraft:murim_war_courier_seconds 0");
            helper.assertTrue(console(helper, "murim admin battlesize 1") == 1, "one soldier");
            declare(helper);
            String warId = ((WarState.War)
                            WarLedger.get(server)
                                    .state()
                                    .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                    .orElseThrow())
                    .id();
            // near puts a cult member in cell (0, 0) and sets the origin around them; merit 800 as
            // in the other order tests.
            ServerPlayer player = near(helper);
            CultMerit.set(player, 800);
            // Assembling and refreshing at (0, 0) fields one body near the player.
            WarCampaign.assemble(server, warId, 0, 0);
            WarCampaign.refresh(server);
            WarCampaign.Unit army = army(server, "murimcraft:heavenly_demon");
            helper.assertTrue(
                    army.spawned().size() == 1,
                    "the army has a body: pool " + army.pool() + " spawned " + army.spawned().size());
            Entity body = helper.getLevel().getEntity(army.spawned().getFirst());
            // Only a Mob has navigation, which the path-target check below reads.
            helper.assertTrue(body instanceof Mob, "the soldier can path");
            // a clear stone corridor running east from the soldier's feet
            BlockPos feet = body.blockPosition();
            // For i from -1 to 16, an 18-block strip starting one block west of the feet: stone at
            // y - 1 and air at the feet and head. Pathing east then has solid footing and
            // headroom.
            for (int i = -1; i <= 16; i++) {
                // Flag 3 updates neighbours and sends the change to clients, the usual setBlock
                // flags.
                helper.getLevel().setBlock(feet.offset(i, -1, 0), Blocks.STONE.defaultBlockState(), 3);
                helper.getLevel().setBlock(feet.offset(i, 0, 0), Blocks.AIR.defaultBlockState(), 3);
                helper.getLevel().setBlock(feet.offset(i, 1, 0), Blocks.AIR.defaultBlockState(), 3);
            }
            // The body's footing was just rewritten under it, and it is marked as standing on the
            // ground.
            body.setOnGround(true);
            // seat is expected to leave the player at an opened table at relative (1, 30, 1).
            // orderAtTable shows that orders are refused without an open session.
            TableFixture.seat(helper, player, new BlockPos(1, 30, 1));
            // A "move" order against Mount Hua. The last two integers are the target cell, here
            // (1, 0), read back below as cell 1 along x.
            helper.assertTrue(
                    WarTable.order(
                            player,
                            new WarTableOrder("order", "", "murimcraft:mount_hua", "", "move", "", "", false, 1, 0)),
                    "the map accepts a move order");
            // goalOf is the block the body is steered to. cellOf maps its x back to a cell index
            // from the atlas origin, and must give cell 1.
            BlockPos goal = WarCampaign.goalOf(body);
            helper.assertTrue(
                    WarSurface.cellOf(WarLedger.get(server).atlas().originX(), goal.getX()) == 1,
                    "the order's goal is cell 1: " + goal);
            BlockPos target = ((Mob) body).getNavigation().getTargetPos();
            helper.assertTrue(target != null, "navigation has a target");
            // toward is -1, 0 or +1: the sign of the goal's x offset from the body. For a body at
            // x 10 and a goal at x 40 it is +1, and the path target must also lie east. A goal in
            // the body's own column gives 0 and fails.
            int toward = Integer.signum(goal.getX() - body.getBlockX());
            helper.assertTrue(
                    toward != 0 && Integer.signum(target.getX() - body.getBlockX()) == toward,
                    "the path target steps toward the ordered cell: " + target);
            helper.succeed();
        } finally {
            console(helper, "gamerule murimcraft:murim_war_courier_seconds 5");
            console(helper, "murim admin battlesize 16");
        }
    }

    // ---- orders at the table --------------------------------------------

    /// Orders only exist while their hand stands at their table:
    /// away from it the map is closed, the packet goes unread, no front is posted;
    /// standing at the same table again resumes, and a broken table ends the command hard.
    private static void orderAtTable(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        // A war must exist for fronts to be posted; merit 800 as in the other table tests.
        declare(helper);
        ServerPlayer player = member(helper);
        CultMerit.set(player, 800);
        // Forms a table at relative (1, 40, 1) and returns its anchor, the block the session binds
        // to.
        BlockPos anchor = TableFixture.form(helper, new BlockPos(1, 40, 1));

        // walkAway places the player out of reach, so open answers AWAY instead of opening.
        TableFixture.walkAway(player, anchor);
        helper.assertTrue(WarTable.open(player, anchor) == WarTable.Result.AWAY,
                "the map does not open from afar");
        // front(3, 3) asks for a front on cell (3, 3). fronted then searches the ledger, so a
        // refused order must leave no front there.
        helper.assertTrue(!WarTable.order(player, front(3, 3)), "an order from afar is refused");
        helper.assertTrue(!fronted(server, 3, 3), "a refused order posts no front");

        // Back beside the table, but without having opened it.
        TableFixture.stand(player, anchor);
        helper.assertTrue(!WarTable.order(player, front(3, 3)),
                "standing by an unopened table is not enough for the packet");
        // partPos(anchor, SOUTH, 3, 7) is the far corner of the 4 by 8 footprint. Opening from it
        // must still bind the session to the anchor, as the pattern match next checks.
        helper.assertTrue(WarTable.open(player, WarMapTableBlock.partPos(anchor, Direction.SOUTH,
                        3, 7))
                == WarTable.Result.OPENED, "any part of the table opens it");
        // The pattern variable bound exists only when anchor returned a BlockPos, so an empty
        // Optional fails the check.
        helper.assertTrue(WarTableSession.anchor(player).orElse(null) instanceof BlockPos bound
                && bound.equals(anchor), "the session is bound to the anchor");

        // With an open session at the table, the same front order is now accepted.
        helper.assertTrue(WarTable.order(player, front(3, 3)), "an order at the table is taken");
        helper.assertTrue(fronted(server, 3, 3), "the front is posted");

        // Leaving the table must end the orders even though the session was opened.
        TableFixture.walkAway(player, anchor);
        helper.assertTrue(!WarTable.order(player, front(4, 4)), "walking away ends the orders");
        helper.assertTrue(!fronted(server, 4, 4), "no front from the road");

        // Returning to the same anchor resumes orders without a second open call.
        TableFixture.stand(player, anchor);
        helper.assertTrue(WarTable.order(player, front(4, 4)), "coming back to the same table resumes");

        // watch subscribes the player to map updates, so the check after the table breaks can see
        // the subscription removed.
        WarCampaign.watch(server, player);
        // breakTable removes the table the session is bound to.
        TableFixture.breakTable(helper, anchor);
        helper.assertTrue(!WarTable.order(player, front(5, 5)), "a broken table takes no orders");
        helper.assertTrue(!fronted(server, 5, 5), "no front from a broken table");
        // The test expects check to return true here, and reads that as the session having ended
        // along with the table.
        helper.assertTrue(WarTableSession.check(player), "the session ends with the table");
        helper.assertTrue(!WarLedger.get(server).subscribers().contains(player.getUUID()),
                "the map stops updating");
        helper.assertTrue(WarTableSession.anchor(player).isEmpty(), "nothing stays bound");
        // closing is always accepted: no session, nothing to command
        helper.assertTrue(WarTable.order(player,
                new WarTableOrder("close", "", "", "", "", "", "", false, 0, 0)), "closing is always accepted");
        helper.succeed();
    }

    /**
     * A "front" order against Mount Hua on cell (x, z). The other text fields are empty and the
     * flag is false.
     */
    private static WarTableOrder front(int x, int z) {
        return new WarTableOrder("front", "", "murimcraft:mount_hua", "", "", "", "", false, x, z);
    }

    /**
     * True when any front in the ledger state sits on (x, z), whichever sects posted it.
     */
    private static boolean fronted(MinecraftServer server, int x, int z) {
        return WarLedger.get(server).state().fronts().stream().anyMatch(f -> f.x() == x && f.z() == z);
    }

    // ---- the fog of war -------------------------------------------------

    /// Enemy tokens off your cells show only through a posted front or
    /// contact on a shared cell. The stations are set by hand.
    private static void intel(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        declare(helper);
        // station places a sect's unit straight on a cell without marching.
        ServerPlayer player = member(helper); // a Heavenly Demon member
        // The cult on (1, 1) and Mount Hua on (6, 6) share no cell and no front exists, so fog
        // should hide Mount Hua.
        WarCampaign.station(server, "murimcraft:heavenly_demon", 1, 1);
        WarCampaign.station(server, "murimcraft:mount_hua", 6, 6);

        // only also requires the map to be non-empty, so the player must see their own cult's
        // tokens as well.
        helper.assertTrue(
                only(server, player, "murimcraft:heavenly_demon"),
                "an enemy off your cells stays off the map");

        // A front on (6, 6), the cell Mount Hua holds.
        helper.assertTrue(
                WarHooks.setFront(
                                server,
                                id("heavenly_demon"),
                                id("mount_hua"),
                                6,
                                6)
                        .ok(),
                "a front is posted on the enemy cell");
        helper.assertTrue(
                sees(server, player, "murimcraft:mount_hua"), "a posted front reveals the enemy on that cell");

        // Moving Mount Hua to (3, 3) takes it off the front cell, with no cult unit there yet.
        WarCampaign.station(server, "murimcraft:mount_hua", 3, 3);
        helper.assertTrue(
                only(server, player, "murimcraft:heavenly_demon"),
                "leaving the front hides the enemy again");

        // The cult joins (3, 3), giving contact on a shared cell without any front there.
        WarCampaign.station(server, "murimcraft:heavenly_demon", 3, 3);
        helper.assertTrue(
                sees(server, player, "murimcraft:mount_hua"), "contact on a cell reveals the enemy there");

        // a closed map is stale: no deltas reach it
        WarCampaign.watch(server, player);
        helper.assertTrue(
                WarLedger.get(server).subscribers().contains(player.getUUID()),
                "opening the map subscribes");
        // A close order needs no table session. Accepting it must also remove the player from the
        // ledger's subscribers.
        helper.assertTrue(
                WarTable.order(
                        player,
                        new WarTableOrder("close", "", "", "", "", "", "", false, 0, 0)),
                "closing the map is accepted");
        helper.assertTrue(
                !WarLedger.get(server).subscribers().contains(player.getUUID()),
                "a closed map receives no further deltas");
        helper.succeed();
    }

    /// The live packet carries the _ledger_ numbers: score and score parts,
    /// elapsed time, the troops of the viewer's own units, the war log —
    /// and hides the enemy by the same fog the map uses.
    /// A posted front alone is enough to show the enemy on it.
    private static void intelLedger(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        declare(helper);
        ServerPlayer player = member(helper); // a Heavenly Demon member
        String cult = "murimcraft:heavenly_demon";
        String hua = "murimcraft:mount_hua";
        // Same stations as intel: no shared cell and no front, so Mount Hua should be absent from
        // the first packet.
        WarCampaign.station(server, cult, 1, 1);
        WarCampaign.station(server, hua, 6, 6);
        // kill and caravanRobbed each score one part of the war, battles and caravans, so both
        // parts are non-zero when compared below.
        helper.assertTrue(WarHooks.kill(server, id("heavenly_demon"), id("mount_hua"), 3.0), "a battle scores");
        helper.assertTrue(WarHooks.caravanRobbed(server, id("mount_hua"), id("heavenly_demon")), "a caravan scores");

        // opening the map sends the packet on the live path; record it
        Broadcast.recorded.clear();
        // With recording on, deliveries are kept in recorded, which the loop reads. It is cleared
        // before and after, and switched off in finally, so no recorded packet outlives this
        // block.
        Broadcast.recording = true;
        WarIntelSync sent;
        try {
            WarCampaign.watch(server, player);
            sent = null;
            // Keeps the last WarIntelSync addressed to this player. Deliveries to other players
            // and other payload types are ignored.
            for (Broadcast.Delivery delivery : Broadcast.recorded) {
                if (delivery.player().equals(player.getUUID())
                        && delivery.payload() instanceof WarIntelSync sync) {
                    sent = sync;
                }
            }
        } finally {
            Broadcast.recording = false;
            Broadcast.recorded.clear();
        }
        // Null here means watch sent no intel packet to this player while recording was on.
        helper.assertTrue(sent != null, "opening the map sends the ledger numbers");

        WarLedger ledger = WarLedger.get(server);
        // The live war from the ledger, the reference each packet field is compared with.
        WarState.War war = ledger.state()
                .activeBetween(id("heavenly_demon"), id("mount_hua"))
                .orElseThrow();
        // The score depends on the rules, so the same rules the ticker uses are passed to
        // war.score.
        WarRules rules = WarTicker.rules(server);
        helper.assertTrue(sent.viewer().equals(cult), "the viewer is the cult: " + sent.viewer());
        // The war's detail is found by id. null means the packet left it out.
        WarIntelSync.WarDetail detail = sent.wars().stream()
                .filter(w -> w.id().equals(war.id()))
                .findFirst()
                .orElse(null);
        helper.assertTrue(detail != null, "the war is in the packet");
        helper.assertTrue(
                detail.score() == war.score(rules),
                "score matches the ledger: " + detail.score() + " vs " + war.score(rules));
        // Parts travel as name and value pairs. battles and caravans are looked up by name, and
        // orElseThrow fails the test if either is missing.
        long battles = detail.parts().stream()
                .filter(p -> p.name().equals("battles"))
                .findFirst()
                .orElseThrow()
                .value();
        long caravans = detail.parts().stream()
                .filter(p -> p.name().equals("caravans"))
                .findFirst()
                .orElseThrow()
                .value();
        helper.assertTrue(
                battles == war.parts().battles() && caravans == war.parts().caravans(),
                "score parts match: " + battles + "/" + war.parts().battles() + ", " + caravans + "/"
                        + war.parts().caravans());
        helper.assertTrue(
                detail.elapsed() == war.elapsedMinutes() && detail.goalHeld() == war.goalHeld(),
                "elapsed and goal match");

        // Sums troops over every ledger unit of the cult, commanders included, since the loop does
        // not filter them.
        int ledgerTroops = 0;
        for (WarCampaign.Unit unit : ledger.campaign().units()) {
            if (unit.sect().equals(cult)) {
                ledgerTroops += unit.troops();
            }
        }
        int sentTroops = 0;
        // Checks every line in the packet. No Mount Hua line may appear, because no front is
        // posted yet and the sides share no cell.
        for (WarIntelSync.UnitLine unit : sent.units()) {
            helper.assertTrue(!unit.sect().equals(hua), "the enemy off your cells is hidden");
            if (unit.sect().equals(cult)) {
                // Own lines must be known with morale 0 or more. -1 is the fogged value that
                // revealed enemy lines carry below.
                helper.assertTrue(
                        unit.known() && unit.morale() >= 0, "your own detachments are known in full");
                sentTroops += unit.troops();
            }
        }
        // sentTroops > 0 keeps the equality from passing with no cult lines at all.
        helper.assertTrue(
                sentTroops == ledgerTroops && sentTroops > 0,
                "troops match the ledger: " + sentTroops + " vs " + ledgerTroops);

        // The declaration and the kill scored above both have to appear in the packet's log.
        helper.assertTrue(sent.log().stream().anyMatch(l -> l.kind().equals("declared")), "the declaration is logged");
        helper.assertTrue(
                sent.log().stream().anyMatch(l -> l.kind().equals("score") && l.detail().equals("kill")),
                "the battle is logged");

        // a posted front reveals the enemy on it — a count and a cell,
        // never the enemy's morale, order or casualties
        helper.assertTrue(
                WarHooks.setFront(server, id("heavenly_demon"), id("mount_hua"), 6, 6).ok(),
                "a front is posted");
        // Builds the packet directly instead of recording a broadcast, and reads the state after
        // the front.
        WarIntelSync after = WarIntel.build(server, player);
        boolean seen = false;
        for (WarIntelSync.UnitLine unit : after.units()) {
            if (!unit.sect().equals(hua)) {
                continue;
            }
            // seen records that at least one Mount Hua line exists. Each such line must be fogged:
            // not known, morale -1, an empty order and casualties -1.
            seen = true;
            helper.assertTrue(
                    !unit.known()
                            && unit.morale() == -1
                            && unit.order().isEmpty()
                            && unit.casualties() == -1,
                    "a revealed enemy shows a count and a cell, nothing more");
        }
        // Without this check, a packet with no Mount Hua line would pass the loop above.
        helper.assertTrue(seen, "the front reveals the enemy on its cell");
        helper.assertTrue(
                after.log().stream().anyMatch(l -> l.kind().equals("front") && l.x() == 6 && l.z() == 6),
                "the front is logged");

        // the packet survives the wire, field for field
        io.netty.buffer.ByteBuf buf = io.netty.buffer.Unpooled.buffer();
        try {
            // Encodes and decodes through the packet's own stream codec and compares with equals.
            // release in finally frees the reference-counted Netty buffer.
            WarIntelSync.STREAM_CODEC.encode(buf, after);
            helper.assertTrue(
                    WarIntelSync.STREAM_CODEC.decode(buf).equals(after), "the live packet survives the wire");
        } finally {
            buf.release();
        }
        // Drops the subscription that watch added earlier.
        WarCampaign.unwatch(server, player);
        helper.succeed();
    }

    // ---- simulated war legs ---------------------------------------------

    /// A war with no soldier in the world, fed an hour of war minutes:
    /// morale moves, both sides bleed, losses are booked by kind,
    /// the treasury moves, both sides tire and a battle ends in a rout.
    /// Afterwards the intel still shows the enemy by kinds only.
    private static void simTickThrough(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        declare(helper);
        String cult = "murimcraft:heavenly_demon";
        String hua = "murimcraft:mount_hua";
        WarLedger ledger = WarLedger.get(server);
        // The war id is needed by assemble and for reading the war back after the hour.
        String warId = ((WarState.War)
                        ledger.state()
                                .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                .orElseThrow())
                .id();
        // Assembled at (4, 4) with no player placed, so the whole hour runs abstract.
        WarCampaign.assemble(server, warId, 4, 4);
        WarCampaign.Unit cultArmy = army(server, cult);
        WarCampaign.Unit huaArmy = army(server, hua);
        int cultStart = cultArmy.troops();
        int huaStart = huaArmy.troops();
        // The opening strengths must differ in Mount Hua's favour before anything is ticked.
        helper.assertTrue(
                huaStart > cultStart,
                "the Alliance fields more than the Cult: " + huaStart + " vs " + cultStart);
        // The cult's treasury before the hour, compared at the end.
        long treasury = ledger.campaign().purses().get(cult).treasury();
        WarRules rules = WarTicker.rules(server);
        // Collects the distinct morale values Mount Hua's army takes during the hour. More than
        // three distinct values shows morale moved.
        java.util.Set<Integer> morale = new java.util.HashSet<>();
        for (int minute = 0; minute < 60; minute++) {
            // Each pass advances the war state one minute with WarMath.tickMinutes, stores it with
            // ledger.update, then runs one abstract step. Sixty passes make an hour of war
            // minutes.
            ledger.update(WarMath.tickMinutes(ledger.state(), 1, rules, WarTicker.view(server)));
            WarCampaign.abstractStep(server);
            morale.add(army(server, hua).morale());
        }
        // Both armies are read again from the ledger after the hour.
        cultArmy = army(server, cult);
        huaArmy = army(server, hua);
        helper.assertTrue(
                morale.size() > 3,
                "morale moves: " + morale);
        helper.assertTrue(
                cultArmy.casualties() > 0 && huaArmy.casualties() > 0,
                "both sides bleed");
        // Adds up Mount Hua's losses over all kinds. The total must be at least its casualties, so
        // every casualty is booked under some kind.
        int booked = 0;
        for (int n : huaArmy.lost()) {
            booked += n;
        }
        helper.assertTrue(
                booked >= huaArmy.casualties(),
                "losses are booked by kind: " + booked + " / " + huaArmy.casualties());
        helper.assertTrue(
                ledger.campaign().purses().get(cult).treasury() != treasury,
                "the treasury moves");
        // The war is found by id. activeBetween might not find it if the hour ended it.
        WarState.War war = ledger.state().war(warId).orElseThrow();
        // Also passes if the war has left ACTIVE during the hour, since an ended war is checked as
        // well as one still scoring battles.
        helper.assertTrue(
                war.parts().battles() != 0L || war.end() != WarEnd.ACTIVE,
                "battles score");
        // fatigue must have bitten both sides
        helper.assertTrue(
                war.attackerExhaustionMilli() > 0L && war.defenderExhaustionMilli() > 0L,
                "losses tire both sides");
        // The ledger's log must hold at least one ROUTED entry from the hour.
        helper.assertTrue(
                ledger.log().entries().stream().anyMatch(e -> e.kind() == WarLog.Kind.ROUTED),
                "a battle ends in a rout");
        helper.assertTrue(
                WarCampaign.countTagged(helper.getLevel()) == 0, "no body is spawned away from players");

        // fog of war survives the sim: the enemy shows kinds only
        ServerPlayer player = member(helper);
        // Both sides on (4, 4), so contact reveals Mount Hua, but only as kinds.
        WarCampaign.station(server, hua, 4, 4);
        WarCampaign.station(server, cult, 4, 4);
        WarIntelSync sent = WarIntel.build(server, player);
        boolean own = false;
        boolean enemy = false;
        for (WarIntelSync.UnitLine line : sent.units()) {
            // Commander lines are skipped. Only army lines set own and enemy, and a later line of
            // the same sect overwrites the flag.
            if (line.commander()) {
                continue;
            }
            if (line.sect().equals(cult)) {
                // Own army: known, a non-empty morale breakdown and power above zero.
                own = line.known() && !line.sim().morale().isEmpty() && line.sim().power() > 0;
            }
            if (line.sect().equals(hua)) {
                // Enemy army: not known, empty morale and leader breakdowns, and power -1.
                enemy = !line.known()
                        && line.sim().morale().isEmpty()
                        && line.sim().leader().isEmpty()
                        && line.sim().power() == -1;
            }
        }
        helper.assertTrue(own, "your army carries its breakdowns");
        helper.assertTrue(enemy, "the enemy shows kinds only");
        // Purses fog like units: the own faction is known with upkeep above zero, the enemy's
        // treasury reads -1.
        helper.assertTrue(
                sent.factions().stream().anyMatch(f -> f.sect().equals(cult) && f.known() && f.upkeep() > 0),
                "your purse in full");
        helper.assertTrue(
                sent.factions().stream()
                        .anyMatch(f -> f.sect().equals(hua) && !f.known() && f.treasury() == -1L),
                "their purse is fogged");
        helper.succeed();
    }

    /// Materialised bodies are sect warriors of several kinds,
    /// eight a side, whose kinds add up to the ledger's troops;
    /// archers carry bows, commanders take the field by name,
    /// and folding returns each body to its kind.
    private static void simRealTyped(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        try {
            // Battle size 8, restored to 16 in the finally block.
            helper.assertTrue(console(helper, "murim admin battlesize 8") == 8, "battle size 8");
            declare(helper);
            String warId = ((WarState.War)
                            WarLedger.get(server)
                                    .state()
                                    .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                    .orElseThrow())
                    .id();
            // The player near cell (0, 0) lets both armies assembled there materialise.
            near(helper);
            WarCampaign.assemble(server, warId, 0, 0);
            WarCampaign.refresh(server);
            // Counts bodies by kind across both armies. EnumMap keys are unit kinds, and merge
            // adds 1 per body.
            Map<UnitType, Integer> kinds = new EnumMap<>(UnitType.class);
            for (String sect : List.of("murimcraft:mount_hua", "murimcraft:heavenly_demon")) {
                WarCampaign.Unit army = army(server, sect);
                helper.assertTrue(
                        army.spawned().size() == 8,
                        sect + " fields the battle size: " + army.spawned().size());
                for (UUID id : army.spawned()) {
                    Entity body = helper.getLevel().getEntity(id);
                    // Each body must be a SectVillager flagged as a warrior. The pattern variable
                    // v exists only when the instanceof test holds.
                    helper.assertTrue(body instanceof SectVillager v && v.isWarrior(),
                            "each body is a sect warrior");
                    kinds.merge(WarBodies.typeOf(body), 1, Integer::sum);
                }
                // the kinds in the field and the kinds in reserve add up to
                // what the ledger holds: the mix only moves between those two
                int[] totals = army.totals();
                // totals holds one count per kind, in the field and in reserve together, and its
                // sum must equal troops.
                int sum = 0;
                for (int n : totals) {
                    sum += n;
                }
                helper.assertTrue(sum == army.troops(), "kinds add up to the troops in the field and reserve");
            }
            // At least three distinct kinds over the sixteen bodies, archers among them.
            helper.assertTrue(kinds.size() >= 3, "several kinds take the field: " + kinds);
            helper.assertTrue(kinds.containsKey(UnitType.ARCHERS), "archers are fielded");

            // commanders take the field by name
            for (WarCampaign.Unit unit : WarLedger.get(server).campaign().units()) {
                // Only commanders with a body are checked. Each body's custom name must match the
                // unit leader's name.
                if (unit.commander() && !unit.spawned().isEmpty()) {
                    Entity body = helper.getLevel().getEntity(unit.spawned().getFirst());
                    helper.assertTrue(
                            body != null && body.hasCustomName()
                                    && body.getCustomName().getString().equals(unit.leader().name()),
                            "the commander takes the field by name");
                }
            }

            // Only Mount Hua's bodies are checked for bows. The instanceof above already showed
            // each body is living.
            for (UUID id : army(server, "murimcraft:mount_hua").spawned()) {
                Entity body = helper.getLevel().getEntity(id);
                if (WarBodies.typeOf(body) == UnitType.ARCHERS) {
                    helper.assertTrue(
                            ((LivingEntity) body).getMainHandItem().is(net.minecraft.world.item.Items.BOW),
                            "archers carry bows");
                }
            }

            // the mixes come home exactly: type by type, to the pooled book
            WarLedger.get(server).atlas().setOrigin(4096, 4096);
            // Moving the origin away folds both armies. With nothing spawned, the kind totals must
            // equal the pool exactly.
            WarCampaign.refresh(server);
            WarCampaign.Unit hua = army(server, "murimcraft:mount_hua");
            int sum = 0;
            for (int n : hua.totals()) {
                sum += n;
            }
            helper.assertTrue(
                    hua.spawned().isEmpty() && sum == hua.pool(), "folding returns each body to its kind");
            helper.succeed();
        } finally {
            console(helper, "murim admin battlesize 16");
        }
    }

    /// A staged army materialises exactly:
    /// bodies spawn with the simulated wounds where the army marched to,
    /// no troop is lost or gained on arrival, and stopping folds every body
    /// back to the pool with its missing health returned as wounds.
    private static void materialiseExact(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        try {
            helper.assertTrue(console(helper, "murim admin battlesize 8") == 8, "battle size 8");
            declare(helper);
            String warId = ((WarState.War)
                            WarLedger.get(server)
                                    .state()
                                    .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                    .orElseThrow())
                    .id();
            // Folds anything in the field first, by moving the origin away and refreshing, so
            // staging starts with no bodies.
            WarLedger.get(server).atlas().setOrigin(4096, 4096);
            WarCampaign.refresh(server);
            // near puts the origin back around the player, so the next refresh fields the staged
            // armies.
            ServerPlayer player = near(helper);
            // Both armies are staged with the given numbers. The checks below read only Mount
            // Hua's army.
            WarCampaign.stage(server, warId, "murimcraft:heavenly_demon", 9, 9, 9, 9, 0, 0);
            WarCampaign.stage(server, warId, "murimcraft:mount_hua", 0, 0, 3, 0, 10, 500);
            // hua is fetched once and read again after refresh and after foldAll, so the checks
            // rely on the ledger updating this same unit object.
            WarCampaign.Unit hua = army(server, "murimcraft:mount_hua");
            int before = hua.troops();
            WarCampaign.refresh(server);
            helper.assertTrue(
                    hua.spawned().size() == 8, "the army takes the field: " + hua.spawned().size());

            // every body is wounded; average where they stand
            double cx = 0;
            double cz = 0;
            int n = 0;
            boolean hurt = true;
            for (UUID uuid : hua.spawned()) {
                Entity body = helper.getLevel().getEntity(uuid);
                helper.assertTrue(body instanceof LivingEntity, "a living body");
                LivingEntity living = (LivingEntity) body;
                // hurt stays true only while every body has at most 60 percent of its max health.
                // With max 20, health 12 passes and 13 fails.
                hurt &= living.getHealth() <= living.getMaxHealth() * 0.6F;
                cx += body.getX();
                cz += body.getZ();
                n++;
            }
            // the centre x of the chunk the player stands in
            BlockPos centre = helper.absolutePos(new BlockPos(2, 2, 2));
            // Floors x to the chunk's first block and adds 8 for the chunk centre. For x = 37: 37
            // >> 4 = 2, 2 << 4 = 32, plus 8 gives 40. For x = -5 it gives -16 + 8 = -8.
            int cellCentreX = ((centre.getX() >> 4) << 4) + 8;
            cx /= n;
            cz /= n;
            helper.assertTrue(hurt, "bodies spawn with the simulated wounds");
            // The army's average x must lie 2 to 12 blocks east of that centre, that is, away from
            // the spot where the player stands.
            helper.assertTrue(
                    cx > cellCentreX + 2 && cx < cellCentreX + 12,
                    "the army stands where it marched to, x " + cx + " vs centre " + cellCentreX);

            // The troop count must be the same as before the refresh: materialising neither adds
            // nor removes troops.
            helper.assertTrue(hua.troops() == before, "no soldier lost or gained on arrival");

            // missing health folds back as wounds
            int woundsPooled = java.util.Arrays.stream(hua.wounds()).sum();
            // foldAll returns every body to the pool at once, whatever the player's position.
            WarCampaign.foldAll(server);
            helper.assertTrue(
                    hua.spawned().isEmpty() && hua.pool() == before, "stop folds every body back");
            int woundsBack = java.util.Arrays.stream(hua.wounds()).sum();
            helper.assertTrue(
                    woundsBack >= woundsPooled + 4 * 800,
                    "missing health folds back as wounds: " + woundsPooled + " -> " + woundsBack);
            helper.assertTrue(
                    WarCampaign.countTagged(helper.getLevel()) == 0,
                    "no war body is left in the world");
            // Keeps the player from near referenced, so the test holds on to the player created
            // for it.
            helper.assertTrue(player != null, "player");
            helper.succeed();
        } finally {
            console(helper, "murim admin battlesize 16");
        }
    }

    // ---- couriers with hands --------------------------------------------

    /// An order between the map and the army is never instant:
    /// a courier carries it, the army hears it only on arrival,
    /// and a lower title's order does not override a higher title's.
    private static void orderCourier(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        // Battle size 4, restored inside the deferred callback.
        helper.assertTrue(console(helper, "murim admin battlesize 4") == 4, "battle size 4");
        // fast couriers: the time cost stays live, the test stays short
        console(helper, "gamerule murimcraft:murim_war_courier_seconds 3");
        declare(helper);
        String warId = ((WarState.War)
                        WarLedger.get(server)
                                .state()
                                .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                .orElseThrow())
                .id();
        ServerPlayer player = near(helper);
        CultMerit.set(player, 800);
        // Assembling at (0, 0) next to the player makes the Cult army real for the courier to
        // reach.
        WarCampaign.assemble(server, warId, 0, 0);
        WarCampaign.refresh(server);
        WarCampaign.Unit army = army(server, "murimcraft:heavenly_demon");
        helper.assertTrue(!army.spawned().isEmpty(), "the Cult army is real near the player");

        // command returns a result with a message. The test expects it to mention the courier
        // instead of reporting the order as applied.
        String sent = WarCampaign.command(server, player, "move", 2, 0).message();
        helper.assertTrue(sent.contains("courier"), "the order goes by courier: " + sent);
        // the army has not heard a word yet: the messenger is on the road
        helper.assertTrue(army.order() == WarCampaign.OrderKind.HOLD, "the army has not heard it yet");
        helper.assertTrue(
                WarLedger.get(server).campaign().orders().size() == 1, "one order on the road");
        // The COURIER entry marks the messenger leaving, separate from the ORDER entry logged on
        // arrival.
        helper.assertTrue(logged(server, WarLog.Kind.COURIER), "the order log shows the courier leaving");

        // The callback runs 90 ticks later. army is the reference captured before the wait, so it
        // must reflect the delivered order.
        CoreGameTests.later(
                helper,
                90,
                () -> {
                    try {
                        helper.assertTrue(
                                army.order() == WarCampaign.OrderKind.MOVE && army.targetX() == 2,
                                "the courier arrived: " + army.order());
                        helper.assertTrue(
                                WarLedger.get(server).campaign().orders().isEmpty(),
                                "nothing left on the road");
                        // live counts couriers that ran to a real army. At least one must have
                        // gone to this field army.
                        helper.assertTrue(WarCourier.live() >= 1, "a courier ran to the real army");
                        helper.assertTrue(logged(server, WarLog.Kind.ORDER), "the order log shows its arrival");

                        // a junior's order after a master's is countermanded
                        long now = server.overworld().getGameTime();
                        String sect = "murimcraft:heavenly_demon";
                        // Two orders are delivered directly, skipping the road. Master carries 9
                        // and Junior 0 in the third field, and the junior's later move must not
                        // replace the master's hold.
                        WarCampaign.deliver(
                                server, new WarOrders.Pending(sect, "Master", 9, "hold", 0, 0, now, now));
                        WarCampaign.deliver(
                                server, new WarOrders.Pending(sect, "Junior", 0, "move", 3, 0, now, now));
                        helper.assertTrue(
                                army.order() == WarCampaign.OrderKind.HOLD, "the higher title's order stands");
                        helper.assertTrue(logged(server, WarLog.Kind.COUNTERMAND), "the countermand is logged");
                        helper.succeed();
                    } finally {
                        // Restored here because the test method returns before the callback runs.
                        // A finally block in the method body would reset the values too early.
                        console(helper, "gamerule murimcraft:murim_war_courier_seconds 5");
                        console(helper, "murim admin battlesize 16");
                    }
                });
    }

    /// The kit, measured the way the field measures it: a cavalry body is
    /// mounted, an archer carries arrows, a cultivator elite has an art to
    /// throw, archers stand behind the infantry line — and folding the army
    /// home takes the horses and the arrows back with the bodies.
    private static void realKit(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        try {
            // Sets battle size 16 explicitly rather than relying on an earlier test's restore.
            helper.assertTrue(console(helper, "murim admin battlesize 16") == 16, "battle size 16");
            declare(helper);
            String warId = ((WarState.War)
                            WarLedger.get(server)
                                    .state()
                                    .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                    .orElseThrow())
                    .id();
            ServerPlayer player = near(helper);
            // Creative mode, as in calibration, realSiege and bodyCap, where bodies fight around
            // the player.
            player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            WarCampaign.assemble(server, warId, 0, 0);
            // Both units are fetched before the refresh and read after it, and again after
            // foldAll.
            WarCampaign.Unit cult = army(server, "murimcraft:heavenly_demon");
            WarCampaign.Unit hua = army(server, "murimcraft:mount_hua");
            WarCampaign.refresh(server);

            int mounted = 0;
            int quivers = 0;
            int arts = 0;
            double archerZ = 0;
            double footZ = 0;
            int archers = 0;
            int foot = 0;
            // Kit counts cover both armies. Archer and infantry positions are taken from Mount Hua
            // only, so the line check compares one army's formation.
            for (WarCampaign.Unit unit : List.of(cult, hua)) {
                for (UUID uuid : unit.spawned()) {
                    Entity body = helper.getLevel().getEntity(uuid);
                    // A UUID that no longer resolves is skipped rather than failing the test.
                    if (body == null) {
                        continue;
                    }
                    UnitType type = WarBodies.typeOf(body);
                    if (type == UnitType.CAVALRY && WarKit.mounted(body)) {
                        mounted++;
                    }
                    if (type == UnitType.ARCHERS && WarKit.arrows(body) > 0) {
                        quivers++;
                    }
                    // An elite counts only if it is a Mob and NpcCombat offers a next art for it.
                    if (type == UnitType.ELITES && body instanceof Mob mob && NpcCombat.nextArt(mob) != null) {
                        arts++;
                    }
                    if (unit == hua && type == UnitType.ARCHERS) {
                        archerZ += body.getZ();
                        archers++;
                    }
                    if (unit == hua && type == UnitType.INFANTRY) {
                        footZ += body.getZ();
                        foot++;
                    }
                }
            }
            helper.assertTrue(mounted >= 2, "cavalry ride real horses: " + mounted);
            helper.assertTrue(quivers >= 2, "archers carry arrows: " + quivers);
            helper.assertTrue(arts >= 1, "a cultivator elite has an art to cast: " + arts);
            // Compares mean z. For example archers at 10.0 and infantry at 13.0 pass, since 10 <
            // 13 - 2 = 11, while archers at 11.5 fail. The zero guards keep the divisions defined.
            helper.assertTrue(
                    archers > 0 && foot > 0 && archerZ / archers < footZ / foot - 2,
                    "archers stand behind the infantry line");

            // ---- fold brings the horses and the arrows home --------------
            // what the army holds plus what its bodies carry in the field
            int horsesBefore = cult.horses() + mounted(helper, cult);
            // Before folding: the army's stored count plus what its bodies carry. After foldAll
            // the stored count alone must equal that sum, so 5 stored arrows and 40 in quivers
            // must become 45.
            int arrowsBefore = hua.arrows() + quiver(helper, hua);
            // The horses are collected while their riders still point at them, so each one can be
            // checked as removed after the fold.
            List<Entity> steeds = new ArrayList<>();
            for (UUID uuid : cult.spawned()) {
                Entity body = helper.getLevel().getEntity(uuid);
                if (body != null && body.getVehicle() != null) {
                    steeds.add(body.getVehicle());
                }
            }
            // foldAll returns every body of both armies, with the kit the test expects to be
            // banked.
            WarCampaign.foldAll(server);
            helper.assertTrue(
                    cult.horses() == horsesBefore,
                    "horses fold back: " + horsesBefore + " -> " + cult.horses());
            helper.assertTrue(
                    hua.arrows() == arrowsBefore,
                    "arrows fold back: " + arrowsBefore + " -> " + hua.arrows());
            // the mounts themselves left with their riders
            for (Entity steed : steeds) {
                // isRemoved holds for each mount gathered before the fold, so no horse is left
                // behind.
                helper.assertTrue(steed.isRemoved(), "no war horse of this army is left in the world");
            }
            helper.succeed();
        } finally {
            console(helper, "murim admin battlesize 16");
        }
    }

    /**
     * Counts the unit's spawned bodies that still resolve in the level and are mounted. A UUID
     * with no entity adds nothing.
     */
    private static int mounted(GameTestHelper helper, WarCampaign.Unit unit) {
        int n = 0;
        for (UUID uuid : unit.spawned()) {
            Entity body = helper.getLevel().getEntity(uuid);
            if (body != null && WarKit.mounted(body)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Sums the arrows carried by the unit's spawned bodies still in the level. A body gone from
     * the level adds 0.
     */
    private static int quiver(GameTestHelper helper, WarCampaign.Unit unit) {
        int n = 0;
        for (UUID uuid : unit.spawned()) {
            Entity body = helper.getLevel().getEntity(uuid);
            if (body != null) {
                n += WarKit.arrows(body);
            }
        }
        return n;
    }

    /// The calibration seam: eight a side fight in the world, the real bleed
    /// (lost health fractions, a dead body counting whole) is logged next to
    /// the abstract expectation, and must lie within a factor of three of it.
    private static void calibration(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        // eight a side
        helper.assertTrue(console(helper, "murim admin battlesize 8") == 8, "battle size 8");
        declare(helper);
        String warId = ((WarState.War)
                        WarLedger.get(server)
                                .state()
                                .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                .orElseThrow())
                .id();
        ServerPlayer player = near(helper);
        // Creative mode for the player standing among the fighting bodies.
        player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        WarCampaign.assemble(server, warId, 0, 0);
        WarCampaign.refresh(server);
        // Both armies' body UUIDs, checked to be sixteen before the wait.
        java.util.List<java.util.UUID> bodies = new java.util.ArrayList<>();
        bodies.addAll(army(server, "murimcraft:heavenly_demon").spawned());
        bodies.addAll(army(server, "murimcraft:mount_hua").spawned());
        helper.assertTrue(bodies.size() == 16, "eight a side: " + bodies.size());
        // Entity references are held now because a dead body may no longer resolve by UUID later.
        // The held object still answers isAlive.
        java.util.Map<java.util.UUID, Entity> held = new java.util.HashMap<>();
        for (java.util.UUID uuid : bodies) {
            held.put(uuid, helper.getLevel().getEntity(uuid));
        }

        // 1200 ticks is sixty seconds at 20 ticks a second.
        CoreGameTests.later(
                helper,
                1200,
                () -> {
                    try {
                        // Each living body adds the fraction of health it lost: 15 of 20 health
                        // adds 0.25. A dead body, or one that is not living, adds a whole 1.0 and
                        // counts as dead.
                        double bleed = 0;
                        int dead = 0;
                        for (Entity e : held.values()) {
                            if (e instanceof LivingEntity living && living.isAlive()) {
                                bleed += 1.0 - living.getHealth() / living.getMaxHealth();
                            } else {
                                bleed += 1.0;
                                dead++;
                            }
                        }
                        // the abstract leg's expected bleed a war minute
                        double expected = 1.6;
                        // Logs the real bleed to two decimals with Locale.ROOT, so the decimal
                        // point does not depend on the machine locale, next to the dead count, the
                        // expected value and the constant 5.
                        com.syrobex.murimcraft.Murimcraft.LOGGER.info(
                                "MURIM_CALIBRATION real={} dead={} abstract={} permille={}",
                                String.format(java.util.Locale.ROOT, "%.2f", bleed),
                                dead,
                                expected,
                                5);
                        // Within a factor of three of 1.6 means a bleed from about 0.533 to 4.8. A
                        // bleed of 2.0 passes and 0.4 fails.
                        helper.assertTrue(
                                bleed >= expected / 3.0 && bleed <= expected * 3.0,
                                "real bleed " + String.format(java.util.Locale.ROOT, "%.2f", bleed)
                                        + " vs abstract " + expected + " a war minute");
                        helper.succeed();
                    } finally {
                        // Folds both armies and restores the battle size even when the assertion
                        // throws.
                        WarCampaign.foldAll(server);
                        console(helper, "murim admin battlesize 16");
                    }
                });
    }

    // ---- spies ------------------------------------------------------------

    /// The consumable eye:
    /// posting a spy is paid from the war chest and reveals the enemy nearby,
    /// the body stands up disguised,
    /// its own side cannot unmask it,
    /// and a Mount Hua player can — the spy is gone and the catch is logged.
    private static void spy(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        declare(helper);
        // near places the cultist and sets the origin around them, with cell (0, 0) holding the
        // player.
        ServerPlayer cultist = near(helper);
        WarCampaign.refresh(server);
        // Mount Hua stands out of sight until the spy posts
        WarCampaign.station(server, "murimcraft:heavenly_demon", 5, 5);
        // Mount Hua sits at (1, 0), next to the spy's cell (0, 0), and the cult is far away at (5,
        // 5), so nothing reveals Mount Hua yet.
        WarCampaign.station(server, "murimcraft:mount_hua", 1, 0);
        helper.assertTrue(!sees(server, cultist, "murimcraft:mount_hua"), "Mount Hua is hidden before the spy");
        // The cult's treasury before posting. It must drop by exactly 50000 afterwards.
        long before = WarLedger.get(server)
                .campaign()
                .purses()
                .get("murimcraft:heavenly_demon")
                .treasury();

        // The spy is posted on cell (0, 0). The returned message must be exactly "spy posted".
        String posted = WarCampaign.postSpy(server, cultist, 0, 0).message();
        helper.assertTrue(posted.equals("spy posted"), "the spy is posted: " + posted);
        // the spy is paid from the war chest
        helper.assertTrue(
                WarLedger.get(server)
                                .campaign()
                                .purses()
                                .get("murimcraft:heavenly_demon")
                                .treasury()
                        == before - 50000L,
                "the war chest paid for it");
        // the spy reveals the cell next door
        helper.assertTrue(sees(server, cultist, "murimcraft:mount_hua"), "the spy's ring reveals Mount Hua next door");

        // A refresh after posting lets the spy's body appear near the player.
        WarCampaign.refresh(server);
        Entity body = null;
        // Finds the body by its non-empty MurimWarSpy persistent string. If several match, the
        // last one found is kept.
        for (Entity e : helper.getLevel().getAllEntities()) {
            if (!e.getPersistentData().getStringOr("MurimWarSpy", "").isEmpty()) {
                body = e;
            }
        }
        helper.assertTrue(body != null, "the spy stands up near the player, disguised");
        // own colours pass: the disguise holds
        helper.assertTrue(!WarCampaign.unmask(server, cultist, body), "its own side cannot unmask it");
        // a stranger's blade finds the truth
        ServerPlayer guard = helper.makeMockServerPlayerInLevel();
        // A mock player given the Mount Hua sect, the opposing side that is expected to unmask the
        // spy.
        MurimAttachments.update(guard, c -> c.withSect(Optional.of(id("mount_hua"))));
        helper.assertTrue(WarCampaign.unmask(server, guard, body), "a Mount Hua player unmasks the spy");
        helper.assertTrue(WarLedger.get(server).campaign().spies().isEmpty(), "the spy is gone");
        // Passes if the body is dead or removed from the level.
        helper.assertTrue(!body.isAlive() || body.isRemoved(), "its body is gone");
        // both sides read the fact in their own books
        helper.assertTrue(logged(server, WarLog.Kind.SPY_CAUGHT), "both sides read that it was caught");
        helper.succeed();
    }

    // ---- siege guns walking in ------------------------------------------

    /// Siege crews in the world wear down the seat's wall:
    /// crews stand on the seat, and a real minute of them takes about
    /// one and a half points per crew.
    private static void realSiege(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        try {
            helper.assertTrue(console(helper, "murim admin battlesize 16") == 16, "battle size 16");
            declare(helper);
            String warId = ((WarState.War)
                            WarLedger.get(server)
                                    .state()
                                    .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                    .orElseThrow())
                    .id();
            ServerPlayer player = near(helper);
            player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            // Stages both sides. The cult army is then forced to 12 siege troops before the
            // refresh fields it.
            WarCampaign.stage(server, warId, "murimcraft:mount_hua", 6, 6, 6, 6, 0, 0);
            WarCampaign.stage(server, warId, "murimcraft:heavenly_demon", 0, 0, 0, 0, 0, 0);
            WarCampaign.Unit cult = army(server, "murimcraft:heavenly_demon");
            cult.forceKind(UnitType.SIEGE, 12);
            WarCampaign.refresh(server);
            // Counts siege-kind bodies actually in the level. At least four must stand for the
            // wall check to mean anything.
            int crews = 0;
            for (UUID uuid : cult.spawned()) {
                Entity body = helper.getLevel().getEntity(uuid);
                if (body != null && WarBodies.typeOf(body) == UnitType.SIEGE) {
                    crews++;
                }
            }
            helper.assertTrue(crews >= 4, "siege crews stand on the seat: " + crews);

            // sixty real seconds of those crews against the seat's wall
            List<WarMap.Cell> seat =
                    List.of(new WarMap.Cell(0, 0, "mount_hua", "murimcraft:mount_hua", true));
            // The wall value at (0, 0) before the siege, read from the campaign.
            int before = WarLedger.get(server).campaign().wall(0, 0);
            // Sixty calls of realSiegeSecond, one per real second, against the single seat cell
            // built above.
            for (int i = 0; i < 60; i++) {
                WarCampaign.realSiegeSecond(server, seat);
            }
            int after = WarLedger.get(server).campaign().wall(0, 0);
            // Integer arithmetic, 1.5 points a crew rounded down: 4 crews give 6 and 5 crews give
            // 7 (7.5 truncated). The window allows one point either way.
            int expected = crews * 1500 / 1000;
            helper.assertTrue(
                    before - after >= expected - 1 && before - after <= expected + 1,
                    "a real minute of "
                            + crews
                            + " crews takes about "
                            + expected
                            + " points: "
                            + before
                            + " -> "
                            + after);
            helper.succeed();
        } finally {
            // Folds the staged armies and restores the battle size whether the check passed or
            // not.
            WarCampaign.foldAll(server);
            console(helper, "murim admin battlesize 16");
        }
    }

    // ---- persistent lines -----------------------------------------------

    /// A body that dies in the world leaves the line at once, with no
    /// instant replacement; later a reserve steps back into the line,
    /// and the troops fall by exactly the one soldier lost.
    private static void bodyCap(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        // Battle size 4 sets how many bodies the line holds, restored inside the deferred
        // callback.
        helper.assertTrue(console(helper, "murim admin battlesize 4") == 4, "battle size 4");
        declare(helper);
        String warId = ((WarState.War)
                        WarLedger.get(server)
                                .state()
                                .activeBetween(id("heavenly_demon"), id("mount_hua"))
                                .orElseThrow())
                .id();
        ServerPlayer player = near(helper);
        player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        // Mount Hua and the cult are staged as in realSiege. The cult's line is the one watched.
        WarCampaign.stage(server, warId, "murimcraft:mount_hua", 6, 6, 6, 6, 0, 0);
        WarCampaign.stage(server, warId, "murimcraft:heavenly_demon", 0, 0, 0, 0, 0, 0);
        WarCampaign.Unit cult = army(server, "murimcraft:heavenly_demon");
        WarCampaign.refresh(server);
        helper.assertTrue(
                cult.spawned().size() == 4, "the line is the battle size: " + cult.spawned().size());
        // Troops before the death. Later they must be exactly one lower.
        int troops = cult.troops();
        // The first body in the line, killed by void damage below.
        Entity first = helper.getLevel().getEntity(cult.spawned().getFirst());
        helper.assertTrue(first instanceof LivingEntity, "a soldier");
        // void damage: a death no sect is behind
        first.hurtServer(helper.getLevel(), helper.getLevel().damageSources().fellOutOfWorld(), 100000F);
        // the same tick the soldier died: no replacement yet
        WarCampaign.refresh(server);
        // Checked after a refresh in the same tick as the death: the line must still be three
        // bodies.
        helper.assertTrue(
                cult.spawned().size() == 3, "no instant replacement: " + cult.spawned().size());
        // later a reserve has stepped into the line
        CoreGameTests.later(
                helper,
                230,
                () -> {
                    try {
                        // 230 ticks later, a refresh must have brought the line back to four from
                        // the reserve, while troops fall by exactly one.
                        WarCampaign.refresh(server);
                        helper.assertTrue(
                                cult.spawned().size() == 4,
                                "a reserve stepped into the line: " + cult.spawned().size());
                        helper.assertTrue(
                                cult.troops() == troops - 1,
                                "one soldier lost, none gained: " + cult.troops());
                        helper.succeed();
                    } finally {
                        // Folds and restores here, since the test method returned long before this
                        // callback ran.
                        WarCampaign.foldAll(server);
                        console(helper, "murim admin battlesize 16");
                    }
                });
    }

    // ---- helpers ----------------------------------------------------------

    private static boolean logged(MinecraftServer server, WarLog.Kind kind) {
        // Linear scan of the whole log. True on the first entry of the given kind.
        for (WarLog.Entry e : WarLedger.get(server).log().entries()) {
            if (e.kind() == kind) {
                return true;
            }
        }
        return false;
    }

    /// whether `sect` appears on this player's map
    private static boolean sees(MinecraftServer server, ServerPlayer player, String sect) {
        // True as soon as any token visible to the player belongs to the sect.
        for (WarToken token : WarCampaign.visible(server, player)) {
            if (token.sect().equals(sect)) {
                return true;
            }
        }
        return false;
    }

    /// the map shows tokens, and all of them are `sect`'s
    private static boolean only(MinecraftServer server, ServerPlayer player, String sect) {
        // An empty map returns false, so only also requires that something is visible.
        List<WarToken> tokens = WarCampaign.visible(server, player);
        if (tokens.isEmpty()) {
            return false;
        }
        for (WarToken token : tokens) {
            if (!token.sect().equals(sect)) {
                return false;
            }
        }
        return true;
    }

    /// A cult member standing at relative (2, 2, 2), with the atlas origin
    /// set two chunks west and north of the member's chunk.
    private static ServerPlayer near(GameTestHelper helper) {
        ServerPlayer player = member(helper);
        // Relative (2, 2, 2) converted to world coordinates. The player is centred on that block
        // by the added 0.5.
        BlockPos at =
                helper.absolutePos(new BlockPos(2, 2, 2));
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0F, 0F);
        // The origin is set two chunks west and north of the player's chunk, so the player stands
        // two chunks into cell (0, 0) along each axis. The assemble calls at (0, 0) rely on this.
        int chunk = at.getX() >> 4;
        int zChunk = at.getZ() >> 4;
        WarLedger.get(helper.getLevel().getServer()).atlas().setOrigin(chunk - 2, zChunk - 2);
        return player;
    }

    /**
     * Runs the declaration command with the small and claim_site arguments and expects 1. Any
     * other result fails the test.
     */
    private static void declare(GameTestHelper helper) {
        helper.assertTrue(
                console(helper, "murim war declare murimcraft:heavenly_demon murimcraft:mount_hua small claim_site")
                        == 1,
                "the war is declared");
    }

    /**
     * The first non-commander unit of the sect in the campaign. Throws IllegalStateException,
     * failing the test, if the sect fields no army.
     */
    private static WarCampaign.Unit army(MinecraftServer server, String sect) {
        for (WarCampaign.Unit unit : WarLedger.get(server).campaign().units()) {
            if (unit.sect().equals(sect) && !unit.commander()) {
                return unit;
            }
        }
        throw new IllegalStateException("no army for " + sect);
    }

    /**
     * The first token of the sect with the requested commander flag. Throws if none exists.
     */
    private static WarToken token(MinecraftServer server, String sect, boolean commander) {
        for (WarToken token : WarCampaign.tokens(server)) {
            if (token.sect().equals(sect) && token.commander() == commander) {
                return token;
            }
        }
        throw new IllegalStateException("no token for " + sect);
    }

    /// each test starts from a known peace:
    /// the ledger is reset and any leftover tagged war entity is discarded
    private static void pin(GameTestHelper helper) {
        // Resets the ledger to the empty state, with its last minute set to Long.MAX_VALUE / 4.
        WarLedger ledger = WarLedger.get(helper.getLevel().getServer());
        ledger.reset(com.syrobex.murimcraft.war.WarState.EMPTY.withLastMinute(Long.MAX_VALUE / 4));
        // Tagged entities are gathered first and discarded afterwards, so the level's entity
        // iteration is not changed while it runs.
        java.util.List<Entity> tagged = new java.util.ArrayList<>();
        helper.getLevel()
                .getAllEntities()
                .forEach(entity -> {
                    if (entity.getPersistentData().getBooleanOr("MurimWarUnit", false)) {
                        tagged.add(entity);
                    }
                });
        tagged.forEach(Entity::discard);
    }

    /**
     * A mock player whose sect is DivineCult.SECT. The tests treat it as a Heavenly Demon member.
     */
    private static ServerPlayer member(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        MurimAttachments.update(player, c -> c.withSect(Optional.of(DivineCult.SECT)));
        return player;
    }

    /**
     * Runs the command through the server's dispatcher with the server's own command source and
     * returns its integer result.
     */
    private static int console(GameTestHelper helper, String command) {
        try {
            return helper.getLevel()
                    .getServer()
                    .getCommands()
                    .getDispatcher()
                    .execute(command, helper.getLevel().getServer().createCommandSourceStack());
        } catch (CommandSyntaxException e) {
            // A syntax error fails the test with the command text. The 0 after it only satisfies
            // the return type.
            helper.fail("/" + command + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Builds a murimcraft-namespaced identifier, such as murimcraft:mount_hua from "mount_hua".
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
