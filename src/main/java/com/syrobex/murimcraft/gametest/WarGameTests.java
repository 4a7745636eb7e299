/*
 * Game tests for sect wars: declaring and ranking, scoring, peace and truces, the war table's
 * access rules, offline terrain estimates, enlistment and kill scoring. Nine tests are registered,
 * and all but the terrain test first call pin, which empties the server-wide WarLedger and removes
 * tagged war units. Without that reset, wars and truces left by one test would change what the
 * next one sees. The tests act through command strings, direct WarHooks calls, the WarTable API
 * and posted death events. They then read the results back from the ledger state, mostly through
 * the active and find helpers.
 */
package com.syrobex.murimcraft.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.map.SurfaceClass;
import com.syrobex.murimcraft.map.TerrainEstimate;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.strategy.StrategyAction;
import com.syrobex.murimcraft.strategy.StrategyService;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.war.HierarchyCommanderGate;
import com.syrobex.murimcraft.war.Milli;
import com.syrobex.murimcraft.war.WarBlocks;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarEnlist;
import com.syrobex.murimcraft.war.WarHooks;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarMath;
import com.syrobex.murimcraft.war.WarSize;
import com.syrobex.murimcraft.war.WarState;
import com.syrobex.murimcraft.war.WarStatusText;
import com.syrobex.murimcraft.war.WarTable;
import com.syrobex.murimcraft.war.WarTableAccess;
import com.syrobex.murimcraft.war.WarTableOrder;
import com.syrobex.murimcraft.war.WarTicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Game tests for sect wars, the war table and enlistment. */
final class WarGameTests {
    /**
     * Only static members are used; no instance is ever made.
     */
    private WarGameTests() {}

    /**
     * Each test goes into its own batch under its own name, and all nine pass the same value 80 as
     * the second argument.
     */
    static void register() {
        CoreGameTests.testOwnBatch("war_declare", 80, WarGameTests::declare);
        CoreGameTests.testOwnBatch("war_score", 80, WarGameTests::score);
        CoreGameTests.testOwnBatch("war_peace", 80, WarGameTests::peace);
        CoreGameTests.testOwnBatch("war_table_gate", 80, WarGameTests::table);
        CoreGameTests.testOwnBatch("war_table_rank_rule", 80, WarGameTests::tableRankRule);
        CoreGameTests.testOwnBatch("war_table_op_survival", 80, WarGameTests::tableOpSurvival);
        CoreGameTests.testOwnBatch("war_map_terrain_estimate", 80, WarGameTests::terrainEstimate);
        CoreGameTests.testOwnBatch("war_enlist", 80, WarGameTests::enlist);
        CoreGameTests.testOwnBatch("war_kill_score", 80, WarGameTests::kills);
    }

    /**
     * Walks one mock cult member up the merit ladder by setting merit directly, not by adding to
     * it. A dispatcher result of 1 means the declaration was accepted and 0 means it was refused.
     * Each size is tried against a different defender, so a war already open between two sects
     * never causes a refusal.
     */
    private static void declare(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        ServerPlayer player = member(helper);

        // Rank gate: an outer disciple is refused outright and writes nothing.
        CultMerit.set(player, 0);
        // The player's source has game-master permission (see murim), so this refusal comes from
        // the sect rank check and not from command permission.
        helper.assertTrue(murim(helper, player,
                "war declare murimcraft:heavenly_demon murimcraft:mount_hua small claim_site") == 0,
                "an outer disciple cannot declare");
        // A refused declaration must leave the ledger without an active war for this pair.
        helper.assertTrue(WarLedger.get(server).state()
                .activeBetween(id("heavenly_demon"), id("mount_hua")).isEmpty(),
                "a refused declare writes no war");

        // Rank ladder: each war size has its own rank floor. Ranks are
        // earned by merit, so the player walks up it.
        CultMerit.set(player, 800);
        // Merit 800 is the first value in this test that passes the small-war floor; the assertion
        // message names it an elder.
        helper.assertTrue(murim(helper, player,
                "war declare murimcraft:heavenly_demon murimcraft:mount_hua small claim_site") == 1,
                "an elder declares a small war");
        // The same elder is refused one size up, and no war is written. This lets the later medium
        // declaration against the same defender succeed once merit is raised.
        helper.assertTrue(murim(helper, player,
                "war declare murimcraft:heavenly_demon murimcraft:shaolin medium supremacy") == 0,
                "an elder cannot declare a medium war");
        helper.assertTrue(murim(helper, player,
                "war declare murimcraft:heavenly_demon murimcraft:tang large extermination") == 0,
                "an elder cannot declare a large war");
        // Aims are gated by size too: a small war cannot aim at extermination.
        helper.assertTrue(murim(helper, player,
                "war declare murimcraft:heavenly_demon murimcraft:wudang small extermination") == 0,
                "a small war cannot be extermination");

        // Raising merit to 1600 opens medium wars; the small war declared above stays active.
        CultMerit.set(player, 1600); // Grand Elder
        helper.assertTrue(murim(helper, player,
                "war declare murimcraft:heavenly_demon murimcraft:shaolin medium supremacy") == 1,
                "a grand elder declares a medium war");
        // At 4500 the large extermination war against tang goes through, after the same command
        // was refused at 800.
        CultMerit.set(player, 4500); // Demonic King
        helper.assertTrue(murim(helper, player,
                "war declare murimcraft:heavenly_demon murimcraft:tang large extermination") == 1,
                "a demonic king declares a large war");

        // Battle size and offline destruction are operator knobs.
        int size = console(helper, "murim admin battlesize 40");
        // The console command returns the new size itself, here 40, and WarTicker.battleSize
        // reports the same value afterwards.
        helper.assertTrue(size == 40 && WarTicker.battleSize(server) == 40, "battle size is 40 per side");
        // Sets the size back to 16 so the change does not carry past this test.
        console(helper, "murim admin battlesize 16");
        helper.assertTrue(WarTicker.battleSize(server) == 16, "battle size restored");

        // Turns offline sect destruction off and checks that WarTicker reflects it.
        console(helper, "murim admin offlineSectDestruction false");
        helper.assertTrue(!WarTicker.offlineDestruction(server), "offline destruction can be turned off");
        // Switched back on, leaving the setting as other tests expect it.
        console(helper, "murim admin offlineSectDestruction true");
        helper.assertTrue(WarTicker.offlineDestruction(server), "offline destruction defaults back on");
        helper.succeed();
    }

    /**
     * Declares through the console, which needs no ranked player. It then feeds each kind of war
     * event through WarHooks and checks the component each event lands in. The goal component only
     * grows with time, so the test advances the war clock by an hour before reading the parts.
     */
    private static void score(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        Identifier shaolin = id("shaolin");
        Identifier wudang = id("wudang");
        // Wudang is the defender here, so the parts below are read from Shaolin's side.
        helper.assertTrue(console(helper, "murim war declare murimcraft:shaolin murimcraft:wudang small mission") == 1,
                "console declares");

        // A battle adds its weight to the battle component.
        helper.assertTrue(WarHooks.kill(server, shaolin, wudang, 8.0), "a battle scores");
        // Baseline taken after the battle and before the soldier's death, to compare against
        // afterwards.
        WarState.War war = active(helper, shaolin, wudang);
        long battles = war.parts().battles();
        // The total score is computed with the server's current rules, so the same rules must be
        // passed when comparing.
        long score = war.score(WarTicker.rules(server));

        // A rank-and-file death is not war material: no points either way.
        helper.assertTrue(WarHooks.soldierDied(server, wudang, shaolin), "a soldier's death is accepted");
        // The war is read again from the ledger, so the comparison sees the state after
        // soldierDied.
        war = active(helper, shaolin, wudang);
        helper.assertTrue(war.parts().battles() == battles && war.score(WarTicker.rules(server)) == score,
                "a soldier's death does not move the score");

        // Commander death, caravans, sites, a front mission and the held goal each feed the score.
        helper.assertTrue(WarHooks.commanderDied(server, wudang, shaolin), "the commander died");
        // Robbery and escort are only checked together: the caravan component must total 1.5.
        helper.assertTrue(WarHooks.caravanRobbed(server, shaolin, wudang), "caravan robbed");
        helper.assertTrue(WarHooks.caravanEscorted(server, shaolin, wudang), "caravan escorted");
        // The site capture and front mission each carry 3.0, but no part is asserted for them
        // here; they only add to the total score.
        helper.assertTrue(WarHooks.siteCaptured(server, shaolin, wudang, 3.0), "site captured");
        helper.assertTrue(WarHooks.frontMission(server, shaolin, wudang, 3.0), "front mission");
        // Holding the goal scores nothing until time passes; the tick below supplies that time.
        helper.assertTrue(WarHooks.setGoalHeld(server, shaolin, wudang, true), "goal held");

        // Advance an hour so the held goal scores.
        WarLedger ledger = WarLedger.get(server);
        // tickMinutes works out a new state from the current one for 60 minutes under the current
        // rules and world view, and update writes it back. An hour with the goal held gives the
        // goal component 1.0.
        ledger.update(WarMath.tickMinutes(ledger.state(), 60, WarTicker.rules(server), WarTicker.view(server)));

        war = active(helper, shaolin, wudang);
        // Each part is compared as a Milli value; the message prints the raw component when the
        // check fails.
        helper.assertTrue(war.parts().battles() == Milli.of(8.0), "battle component is 8: " + war.parts().battles());
        helper.assertTrue(war.parts().captains() == Milli.of(6.0), "commander death is 6: " + war.parts().captains());
        helper.assertTrue(war.parts().caravans() == Milli.of(1.5), "caravans are 1.5: " + war.parts().caravans());
        helper.assertTrue(war.parts().goal() == Milli.of(1.0), "an hour of the goal is 1: " + war.parts().goal());

        // The status report shows the breakdown.
        String status = WarStatusText.format(ledger.state(), WarTicker.rules(server),
                WarTicker.battleSize(server), WarTicker.offlineDestruction(server));
        // The status is logged under a fixed marker so it can be found in the test output.
        Murimcraft.LOGGER.info("MURIM_WAR_STATUS\n{}", status);
        // The status text must show each component as a signed figure with one decimal, such as
        // battles +8.0.
        helper.assertTrue(status.contains("battles +8.0") && status.contains("captains +6.0") && status.contains("goal +1.0"),
                "status shows the breakdown: " + status);
        helper.succeed();
    }

    /**
     * Covers the three ways out of a war: white peace by mutual agreement, white peace earned by a
     * score of 30, and forced surrender at 100. Each ending must start a truce that blocks a new
     * declaration between the same pair. Truces are per pair: kunlun is still at truce with emei
     * when moyong declares on it, and that declaration succeeds.
     */
    private static void peace(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();

        // The console declares with no ranked player, as in the score test.
        helper.assertTrue(console(helper, "murim war declare murimcraft:emei murimcraft:kunlun small claim_site") == 1,
                "declare for peace");
        // The war id is needed for the peace commands, which name the war by id.
        WarState.War war = active(helper, id("emei"), id("kunlun"));
        // Without a score, white peace needs a mutual agreement.
        helper.assertTrue(console(helper, "murim war peace " + war.id() + " white") == 0,
                "white peace needs score or agreement");
        // Adding mutual lets the same white peace through with a score of zero.
        helper.assertTrue(console(helper, "murim war peace " + war.id() + " white mutual") == 1,
                "mutual white peace");
        // A positive truce value marks an active truce between the pair.
        helper.assertTrue(WarLedger.get(server).state().truce(id("emei"), id("kunlun")) > 0,
                "peace starts a truce");
        // The truce blocks a fresh declaration.
        helper.assertTrue(console(helper, "murim war declare murimcraft:emei murimcraft:kunlun small claim_site") == 0,
                "the truce blocks another declaration");

        // A score of 30 allows white peace without agreement.
        helper.assertTrue(console(helper, "murim war declare murimcraft:qingcheng murimcraft:namgung small claim_site") == 1,
                "second war");
        // Three captures of weight 10 give a score of exactly 30, the threshold asserted below;
        // the hook results are not checked in this loop.
        for (int i = 0; i < 3; i++) {
            WarHooks.siteCaptured(server, id("qingcheng"), id("namgung"), 10.0);
        }
        war = active(helper, id("qingcheng"), id("namgung"));
        // The total is compared with the server rules, since score takes them as input.
        helper.assertTrue(war.score(WarTicker.rules(server)) == Milli.of(30.0),
                "three sites are 30: " + war.score(WarTicker.rules(server)));
        // The same white peace that was refused at zero score now goes through without mutual.
        helper.assertTrue(console(helper, "murim war peace " + war.id() + " white") == 1,
                "white peace at 30");

        // A score of 100 forces surrender.
        helper.assertTrue(console(helper, "murim war declare murimcraft:moyong murimcraft:kunlun small mission") == 1,
                "third war");
        // Ten captures of 10 reach exactly 100 on the tenth call, and the war ends during this
        // loop, before any later check runs.
        for (int i = 0; i < 10; i++) {
            WarHooks.siteCaptured(server, id("moyong"), id("kunlun"), 10.0);
        }
        // The surrendered war has left the active list.
        WarState.War ended = WarLedger.get(server).state()
                .activeBetween(id("moyong"), id("kunlun")).orElse(null);
        helper.assertTrue(ended == null, "a score of 100 has already forced surrender");
        // find searches every war on the ledger, ended ones included, which is the only way to
        // reach the surrendered war.
        WarState.War surrendered = find(helper, id("moyong"), id("kunlun"));
        helper.assertTrue(surrendered.end() == WarEnd.FORCED_SURRENDER, "forced surrender: " + surrendered.end());
        // A forced surrender starts a truce just as an agreed peace does.
        helper.assertTrue(WarLedger.get(server).state().truce(id("moyong"), id("kunlun")) > 0,
                "surrender starts a truce");

        // Ended wars stay ended; status carries the truces.
        helper.assertTrue(console(helper, "murim war peace " + surrendered.id() + " reparations") == 0,
                "an ended war stays ended");
        // The status must show the war's end as forced_surrender and list the truces.
        String status = WarStatusText.format(WarLedger.get(server).state(),
                WarTicker.rules(server), WarTicker.battleSize(server), WarTicker.offlineDestruction(server));
        helper.assertTrue(status.contains("forced_surrender") && status.contains("Truces:"),
                "status lists the peace: " + status);
        helper.succeed();
    }

    /**
     * {@link TerrainEstimate} works from the world seed alone and loads no
     * chunk.
     */
    private static void terrainEstimate(GameTestHelper helper) {
        // Builds an estimator from seed 12345 and samples a 16 by 16 grid of tiles whose origin
        // chunks are 4 chunks apart. It starts at chunk (-200, -190), far from loaded ground.
        MinecraftServer server = helper.getLevel().getServer();
        TerrainEstimate estimate = TerrainEstimate.overworldSettings(server, 12345L);
        ServerLevel overworld = server.overworld();
        // A far-off area that is not loaded.
        int cx0 = -200;
        int cz0 = -190;
        // getChunkNow returns null for a chunk that is not loaded, without loading it.
        helper.assertTrue(overworld.getChunkSource().getChunkNow(cx0, cz0) == null,
                "the area starts unloaded");

        // The timing only feeds the log line; no assertion depends on it.
        long t0 = System.nanoTime();
        int land = 0;
        int water = 0;
        int tiles = 0;
        for (int tx = 0; tx < 16; tx++) {
            for (int tz = 0; tz < 16; tz++) {
                // The tile origin for grid cell (tx, tz) is (cx0 + 4·tx, cz0 + 4·tz), so the last
                // origin is (-140, -130).
                byte[] tile = estimate.tile(4,
                        cx0 + tx * 4,
                        cz0 + tz * 4);
                tiles++;
                // The tile is read in byte pairs, and the second byte of each pair is the surface
                // class.
                for (int i = 0; i < tile.length; i += 2) {
                    // Masking with 0xff turns the signed byte into a class from 0 to 255.
                    int cls = tile[i + 1] & 0xff;
                    // Kind 0 counts as no class; every sample must have a nonzero kind.
                    helper.assertTrue(SurfaceClass.kind(cls) != 0,
                            "every sample has a class");
                    if (SurfaceClass.water(cls)) {
                        water++;
                    } else {
                        land++;
                    }
                }
            }
        }
        long nanos = System.nanoTime() - t0;
        // The sample count is logged as tiles times 16. perTileUs divides by tiles, which is 256
        // after the loops, so it never divides by zero.
        Murimcraft.LOGGER.info("MURIM_TERRAIN_ESTIMATE tiles={} samples={} land={} water={} ms={} perTileUs={}",
                tiles, tiles * 16, land, water, nanos / 1_000_000, nanos / 1000 / tiles);
        // Only land is required; an all-water area fails the test, but no water is required.
        helper.assertTrue(land > 0, "a 4 km square has land: land=" + land + " water=" + water);

        // None of the sampled chunks was loaded.
        for (int tx = 0; tx < 16; tx++) {
            for (int tz = 0; tz < 16; tz++) {
                helper.assertTrue(overworld.getChunkSource().getChunkNow(cx0 + tx * 4, cz0 + tz * 4) == null,
                        "the estimate loaded no chunk");
            }
        }
        // Deterministic: the same seed paints the same map.
        byte[] again = TerrainEstimate.overworldSettings(server, 12345L).tile(4, cx0, cz0);
        helper.assertTrue(Arrays.equals(again, estimate.tile(4, cx0, cz0)), "deterministic per seed");
        helper.succeed();
    }

    /**
     * A sectless op counts as a game master at the table only in creative
     * or spectator mode, not in survival or adventure.
     */
    private static void tableOpSurvival(GameTestHelper helper) {
        // The mode lives in a one-element array handed to TableFixture.opIn. The checks below
        // change mode[0] on the same player and expect the table's answer to follow the new entry.
        pin(helper);
        BlockPos table = TableFixture.form(helper);
        GameType[] mode = {GameType.SURVIVAL};
        ServerPlayer op = TableFixture.opIn(helper, mode);
        // The player must be an op and sectless, so the game mode is the only thing that changes
        // the result below.
        helper.assertTrue(op.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER), "the player is an op");
        helper.assertTrue(MurimAttachments.get(op).sect().isEmpty(), "and has no sect");
        TableFixture.stand(op, table);
        // admin is false in survival, so neither opening the table nor ordering goes through.
        helper.assertTrue(!WarTableAccess.admin(op), "a survival op is not a game master at the table");
        helper.assertTrue(WarTable.open(op, table) == WarTable.Result.DENIED,
                "a sectless survival op cannot open the table");
        helper.assertTrue(!WarTableAccess.mayOrder(op, WarSize.SMALL), "nor give orders");

        // Adventure is refused like survival.
        mode[0] = GameType.ADVENTURE;
        helper.assertTrue(WarTable.open(op, table) == WarTable.Result.DENIED, "nor in adventure");
        mode[0] = GameType.CREATIVE;
        // Creative opens the table for the same player with no sect.
        helper.assertTrue(WarTable.open(op, table) == WarTable.Result.OPENED, "a creative op opens it");
        mode[0] = GameType.SPECTATOR;
        // In spectator mode mayUse is checked rather than open; it is true as well.
        helper.assertTrue(WarTableAccess.mayUse(op), "and so does a spectator op");
        helper.succeed();
    }

    /**
     * Checks who may open the table and give orders, then runs one small war through table orders
     * alone: declare, set a front, make mutual peace. Lastly it places the table block in the
     * world.
     */
    private static void table(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();
        BlockPos table = TableFixture.form(helper);

        // A sectless player is refused at the door.
        ServerPlayer stranger = helper.makeMockServerPlayerInLevel();
        TableFixture.stand(stranger, table);
        helper.assertTrue(WarTable.open(stranger, table) == WarTable.Result.DENIED,
                "a sectless player cannot open the table");

        // Outer disciples do not open it, and their orders are refused.
        ServerPlayer outer = member(helper);
        CultMerit.set(outer, 0);
        TableFixture.stand(outer, table);
        helper.assertTrue(WarTable.open(outer, table) == WarTable.Result.DENIED,
                "an outer disciple cannot open the table");
        // The same declare order is reused for the outer disciple and, after promotion, for the
        // elder.
        WarTableOrder declare = new WarTableOrder("declare", "murimcraft:heavenly_demon", "murimcraft:mount_hua",
                "small", "claim_site", "", "", false, 0, 0);
        // A refused order returns false and writes no war.
        helper.assertTrue(!WarTable.order(outer, declare), "an outer disciple cannot declare from the table");
        helper.assertTrue(WarLedger.get(server).state()
                .activeBetween(id("heavenly_demon"), id("mount_hua")).isEmpty(),
                "a refused order writes no war");

        // An elder opens the table and runs a small war:
        // declare, set a front, then make peace.
        CultMerit.set(outer, 800);
        helper.assertTrue(WarTable.open(outer, table) == WarTable.Result.OPENED, "an elder opens the table");
        helper.assertTrue(WarTable.order(outer, declare), "an elder declares from the table");
        // The front order leaves the attacker empty and names the defender. Its last two numbers
        // come back as the front's x and z on the ledger, and the existing war is marked as
        // holding its goal.
        helper.assertTrue(WarTable.order(outer, new WarTableOrder("front", "", "murimcraft:mount_hua",
                "", "", "", "", false, 6, 2)), "the elder sets a front");
        WarState.War war = active(helper, id("heavenly_demon"), id("mount_hua"));
        helper.assertTrue(war.goalHeld(), "the front holds the goal");
        // The front is searched by those two numbers among all fronts on the ledger.
        helper.assertTrue(WarLedger.get(server).state().fronts().stream()
                .anyMatch(f -> f.x() == 6 && f.z() == 2), "the front is on the ledger");

        // Mutual peace skips the score threshold and starts a truce.
        helper.assertTrue(WarTable.order(outer, new WarTableOrder("peace", "", "",
                "", "", war.id(), "white", true, 0, 0)), "the elder accepts mutual peace");
        helper.assertTrue(WarLedger.get(server).state().truce(id("heavenly_demon"), id("mount_hua")) > 0,
                "peace starts a truce");

        // The table is a placeable block too.
        BlockPos pos = helper.absolutePos(new BlockPos(2, 2, 2));
        // Flag 3 is the usual block-update value (neighbor updates plus client sync).
        helper.getLevel().setBlock(pos, WarBlocks.TABLE.get().defaultBlockState(), 3);
        helper.assertTrue(helper.getLevel().getBlockState(pos).is(WarBlocks.TABLE.get()), "the table places");
        helper.succeed();
    }

    /**
     * The gate reads {@code murim_war_table_min_rank} at the moment of use:
     * the rule raises or lowers the war leaders' floor.
     */
    private static void tableRankRule(GameTestHelper helper) {
        // Reads and changes the murim_war_table_min_rank game rule while an outer disciple (merit
        // 0) and an elder (merit 800) stand at the table. Rule value 0 maps to NONE, 1 to ELDER
        // and 2 to GRAND_ELDER. The checks happen inside try so the rule is set back even when an
        // assertion fails.
        pin(helper);
        BlockPos table = TableFixture.form(helper);
        ServerPlayer outer = member(helper);
        CultMerit.set(outer, 0);
        TableFixture.stand(outer, table);
        ServerPlayer elder = member(helper);
        CultMerit.set(elder, 800);
        TableFixture.stand(elder, table);
        try {
            // With the rule at its default, the minimum is ELDER.
            helper.assertTrue(WarTableAccess.minRank(helper.getLevel().getServer()) == HierarchyCommanderGate.Ladder.ELDER,
                    "the default minimum is Elder");
            helper.assertTrue(WarTable.open(outer, table) == WarTable.Result.DENIED,
                    "an outer disciple is refused by default");
            helper.assertTrue(WarTable.open(elder, table) == WarTable.Result.OPENED,
                    "an elder opens by default");

            // At 0 the floor drops to NONE, and the merit-0 member now opens the table.
            console(helper, "gamerule murimcraft:murim_war_table_min_rank 0");
            helper.assertTrue(WarTableAccess.minRank(helper.getLevel().getServer()) == HierarchyCommanderGate.Ladder.NONE,
                    "the rule lowers");
            helper.assertTrue(WarTable.open(outer, table) == WarTable.Result.OPENED,
                    "at 0 any sect member opens");

            // At 2 the floor rises to GRAND_ELDER, above the elder's rank.
            console(helper, "gamerule murimcraft:murim_war_table_min_rank 2");
            helper.assertTrue(WarTableAccess.minRank(helper.getLevel().getServer()) == HierarchyCommanderGate.Ladder.GRAND_ELDER,
                    "the rule raises");
            helper.assertTrue(WarTable.open(elder, table) == WarTable.Result.DENIED,
                    "at 2 an elder is refused");
            // The elder already opened the table at the default rule, yet the desk action is
            // refused. This shows the rank is checked again on each use.
            helper.assertTrue(!StrategyService.act(elder,
                            new StrategyAction("open", "", "", "seats", 0)),
                    "the desk follows the same rule, even with the session still bound");
        } finally {
            // Sets back value 1, the ELDER default asserted at the start, even when an assertion
            // above has thrown.
            console(helper, "gamerule murimcraft:murim_war_table_min_rank 1");
        }
        helper.succeed();
    }

    /**
     * Checks enlistment by command and by sneak-using a merchant. Each costs four emeralds, is
     * stored on the ledger under the player's UUID string, and gives no right to command at the
     * table. A second enlistment and enlistment by a sect member are both refused. The test
     * expects DivineCult.SECT to be the sect stored when heavenly_demon is named.
     */
    private static void enlist(GameTestHelper helper) {
        pin(helper);
        MinecraftServer server = helper.getLevel().getServer();

        // Without emeralds enlistment is refused.
        ServerPlayer poor = helper.makeMockServerPlayerInLevel();
        // Survival mode, so the emerald cost is actually charged.
        poor.setGameMode(GameType.SURVIVAL);
        // With an empty inventory the command returns 0.
        helper.assertTrue(command(helper, poor, "enlist murimcraft:heavenly_demon") == 0, "enlistment costs emeralds");

        // Four emeralds buy enlistment through the command.
        poor.getInventory().add(new ItemStack(Items.EMERALD, 4));
        helper.assertTrue(command(helper, poor, "enlist murimcraft:heavenly_demon") == 1, "four emeralds enlist");
        // Exactly four were added and none remain, so the whole price is taken.
        helper.assertTrue(poor.getInventory().countItem(Items.EMERALD) == 0, "the emeralds are taken");
        // The ledger maps the player's UUID string to the sect id.
        helper.assertTrue(DivineCult.SECT.equals(WarLedger.get(server).state()
                        .enlistment(poor.getStringUUID()).orElse(null)),
                "the player is enlisted with the cult");

        // An enlisted soldier is not a war leader: the table refuses him.
        BlockPos table = TableFixture.form(helper);
        TableFixture.stand(poor, table);
        helper.assertTrue(WarTable.open(poor, table) == WarTable.Result.DENIED,
                "an enlisted soldier cannot open the table");
        helper.assertTrue(!WarTable.order(poor, new WarTableOrder("declare", "", "murimcraft:mount_hua",
                "small", "claim_site", "", "", false, 0, 0)), "an enlisted soldier cannot command");

        // No second enlistment, and a sect member cannot enlist.
        poor.getInventory().add(new ItemStack(Items.EMERALD, 4));
        helper.assertTrue(command(helper, poor, "enlist murimcraft:mount_hua") == 0,
                "a second enlistment is refused");
        // This member has emeralds and survival mode, so only sect membership can cause the
        // refusal.
        ServerPlayer member = member(helper);
        member.setGameMode(GameType.SURVIVAL);
        member.getInventory().add(new ItemStack(Items.EMERALD, 4));
        helper.assertTrue(command(helper, member, "enlist murimcraft:mount_hua") == 0,
                "a sect member cannot enlist");

        // Sneak-using a sect merchant enlists too.
        ServerPlayer buyer = helper.makeMockServerPlayerInLevel();
        buyer.setGameMode(GameType.SURVIVAL);
        buyer.getInventory().add(new ItemStack(Items.EMERALD, 4));
        // Sneaking when using the merchant is what turns the interaction into enlistment.
        buyer.setShiftKeyDown(true);
        SectVillager merchant = villager(helper, "heavenly_demon", new BlockPos(3, 2, 3));
        // The merchant belongs to heavenly_demon, so the stored sect is the cult's.
        merchant.mobInteract(buyer, InteractionHand.MAIN_HAND);
        helper.assertTrue(DivineCult.SECT.equals(WarLedger.get(server).state()
                        .enlistment(buyer.getStringUUID()).orElse(null)),
                "sneak-using a merchant enlists");
        helper.assertTrue(buyer.getInventory().countItem(Items.EMERALD) == 0, "the merchant takes the emeralds");
        helper.succeed();
    }

    /**
     * Scores kills in one heavenly_demon vs mount_hua war. The parts are net for the attacking
     * cult: its losses count against the same components its kills add to. Step by step, battles
     * go 1, 2, 1, 2 and captains go 0, 6, 0, 0.
     */
    private static void kills(GameTestHelper helper) {
        pin(helper);
        Identifier cult = id("heavenly_demon");
        Identifier hua = id("mount_hua");

        // A small war opens and a cult member kills a Mount Hua villager.
        helper.assertTrue(console(helper, "murim war declare murimcraft:heavenly_demon murimcraft:mount_hua small claim_site") == 1,
                "declare for the kill");
        ServerPlayer killer = member(helper);
        // An AI-less Mount Hua villager as the rank-and-file victim.
        SectVillager soldier = villager(helper, "mount_hua", new BlockPos(2, 2, 2));
        // 10000 damage from a player attack kills in one hit, so the death is credited to the cult
        // member.
        soldier.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(killer), 10000.0F);
        helper.assertTrue(!soldier.isAlive(), "the soldier died");
        WarState.War war = active(helper, cult, hua);
        // A soldier's kill adds 1 to battles and nothing to captains.
        helper.assertTrue(war.parts().battles() == Milli.of(1.0),
                "a soldier's kill scores 1 battle: " + war.parts().battles());
        helper.assertTrue(war.parts().captains() == 0L, "a soldier's death costs no captain score");

        // A commander's death costs his side 6 and counts as a battle for
        // the killer's side.
        SectMaster master = MurimSites.SECT_MASTER.get().create(helper.getLevel(), EntitySpawnReason.EVENT);
        helper.assertTrue(master != null, "a sect master spawns");
        master.setup(hua, true);
        BlockPos seat = helper.absolutePos(new BlockPos(3, 2, 2));
        master.snapTo(seat.getX() + 0.5, seat.getY(), seat.getZ() + 0.5, 0.0F, 0.0F);
        helper.getLevel().addFreshEntity(master);
        // The death event is posted straight to the bus with the player as the attacker, without
        // the master being hurt.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(master,
                helper.getLevel().damageSources().playerAttack(killer)));
        war = active(helper, cult, hua);
        // The Mount Hua commander's death puts 6 into captains and raises battles from 1 to 2.
        helper.assertTrue(war.parts().captains() == Milli.of(6.0),
                "a commander's death costs 6: " + war.parts().captains());
        helper.assertTrue(war.parts().battles() == Milli.of(2.0),
                "the commander's kill is also a battle: " + war.parts().battles());

        // A cult elder killed by a Mount Hua player costs the cult 6 and
        // scores a battle for Mount Hua.
        ServerPlayer elder = member(helper);
        CultMerit.set(elder, 800);
        ServerPlayer rival = helper.makeMockServerPlayerInLevel();
        // Giving the rival the Mount Hua sect is what makes this kill count for Mount Hua.
        MurimAttachments.update(rival, c -> c.withSect(Optional.of(hua)));
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(elder,
                helper.getLevel().damageSources().playerAttack(rival)));
        war = active(helper, cult, hua);
        // The cult's loss of 6 cancels the earlier 6, so captains comes back to 0.
        helper.assertTrue(war.parts().captains() == 0L,
                "the cult elder's death costs their side 6: " + war.parts().captains());
        // The Mount Hua kill takes battles back from 2 to 1.
        helper.assertTrue(war.parts().battles() == Milli.of(1.0),
                "that kill still scores a battle for the other side: " + war.parts().battles());

        // An enlisted player is a soldier of the cult: his kill counts for it.
        ServerPlayer recruit = helper.makeMockServerPlayerInLevel();
        recruit.setGameMode(GameType.SURVIVAL);
        recruit.getInventory().add(new ItemStack(Items.EMERALD, 4));
        // Enlisting directly through WarEnlist, with the same four-emerald price as the command.
        helper.assertTrue(WarEnlist.enlist(recruit, cult), "the killer enlists");
        SectVillager another = villager(helper, "mount_hua", new BlockPos(4, 2, 2));
        another.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(recruit), 10000.0F);
        war = active(helper, cult, hua);
        // The enlisted player's kill counts for the cult, raising battles from 1 back to 2.
        helper.assertTrue(war.parts().battles() == Milli.of(2.0),
                "an enlisted kill counts for that side: " + war.parts().battles());
        // Captains stays at 0 because the dead villager was a soldier, not a commander.
        helper.assertTrue(war.parts().captains() == 0L, "an enlisted soldier is not a commander: "
                + war.parts().captains());
        helper.succeed();
    }

    /**
     * Spawns a sect villager centered on a block relative to the test structure. AI is off so it
     * stays in place and does not act during the test.
     */
    private static SectVillager villager(GameTestHelper helper, String sect, BlockPos at) {
        // create may return null; the assertion that follows fails the test before the villager is
        // used.
        SectVillager villager = MurimVillages.VILLAGER.get().create(helper.getLevel(), EntitySpawnReason.EVENT);
        helper.assertTrue(villager != null, "a recruiter spawns");
        BlockPos pos = helper.absolutePos(at);
        // Adding 0.5 to x and z puts the entity in the middle of the block.
        villager.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        villager.setSect(id(sect));
        villager.setNoAi(true);
        helper.getLevel().addFreshEntity(villager);
        return villager;
    }

    /**
     * Starts each test from an empty ledger with the war clock pinned far
     * ahead, and removes entities tagged as war units.
     */
    private static void pin(GameTestHelper helper) {
        WarLedger ledger = WarLedger.get(helper.getLevel().getServer());
        // The reset replaces the whole state, wars, truces, fronts and enlistments alike, with the
        // empty state.
        ledger.reset(WarState.EMPTY.withLastMinute(Long.MAX_VALUE / 4));
        // Matches are gathered first and discarded afterwards, so no entity is removed while
        // getAllEntities is being walked.
        List<Entity> tagged = new ArrayList<>();
        helper.getLevel().getAllEntities().forEach(entity -> {
            // Entities without the tag read as false and are kept.
            if (entity.getPersistentData().getBooleanOr("MurimWarUnit", false)) {
                tagged.add(entity);
            }
        });
        tagged.forEach(Entity::discard);
    }

    /**
     * Runs a full command line as the given player with game-master permission and returns the
     * dispatcher result. A syntax error fails the test. fail throws, so the return after it is
     * never reached.
     */
    private static int command(GameTestHelper helper, ServerPlayer player, String line) {
        MinecraftServer server = helper.getLevel().getServer();
        CommandSourceStack source = server.createCommandSourceStack().withEntity(player)
                .withPermission(LevelBasedPermissionSet.GAMEMASTER);
        try {
            return server.getCommands().getDispatcher().execute(line, source);
        } catch (CommandSyntaxException e) {
            helper.fail("/" + line + ": " + e.getMessage());
            return 0;
        }
    }

    /** A fresh mock player who belongs to the Divine Cult. */
    private static ServerPlayer member(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        MurimAttachments.update(player, c -> c.withSect(Optional.of(DivineCult.SECT)));
        return player;
    }

    /**
     * Like command, with "murim " put in front. Because the source has game-master permission,
     * refusals seen through it come from the mod's own checks.
     */
    private static int murim(GameTestHelper helper, ServerPlayer player, String sub) {
        MinecraftServer server = helper.getLevel().getServer();
        CommandSourceStack source = server.createCommandSourceStack().withEntity(player)
                .withPermission(LevelBasedPermissionSet.GAMEMASTER);
        try {
            return server.getCommands().getDispatcher().execute("murim " + sub, source);
        } catch (CommandSyntaxException e) {
            helper.fail("/murim " + sub + ": " + e.getMessage());
            return 0;
        }
    }

    /** Runs a command as the server console. */
    private static int console(GameTestHelper helper, String command) {
        try {
            return helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute(command, helper.getLevel().getServer().createCommandSourceStack());
        } catch (CommandSyntaxException e) {
            helper.fail("/" + command + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Returns the running war between the two sects. fail throws, so the null in the fallback is
     * never returned.
     */
    private static WarState.War active(GameTestHelper helper, Identifier a, Identifier b) {
        return WarLedger.get(helper.getLevel().getServer()).state().activeBetween(a, b).orElseGet(() -> {
            helper.fail("no active war " + a + " vs " + b);
            return null;
        });
    }

    /**
     * Checks both attacker/defender orders and includes ended wars, returning the first match.
     * After pin the ledger holds only this test's wars.
     */
    private static WarState.War find(GameTestHelper helper, Identifier a, Identifier b) {
        for (WarState.War war : WarLedger.get(helper.getLevel().getServer()).state().wars()) {
            boolean match = (war.attacker().equals(a) && war.defender().equals(b))
                    || (war.attacker().equals(b) && war.defender().equals(a));
            if (match) {
                return war;
            }
        }
        helper.fail("no war " + a + " vs " + b);
        return null;
    }

    /**
     * Every sect and war id in these tests lives in the murimcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
