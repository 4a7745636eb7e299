/*
 * Game tests for the strategy career system: applying for a seat, merit promotion, issuing orders,
 * wage collection, NPC war days, idle seats, building and ruin of works, and the rule that desk
 * work needs a standing table. Each test first calls StrategyService.reset for the server. It then
 * drives the system through player commands (via command), console commands (via console), direct
 * StrategyService calls or desk packets built as StrategyAction. Results are read back from the
 * server-wide StrategyLedger world, WarLedger and the test level's blocks. The block probes
 * (scaffolding, finished, fingerprint) read through getChunkNow, so checking a position never
 * loads its chunk.
 */
package com.syrobex.murimcraft.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.strategy.CareerLogic;
import com.syrobex.murimcraft.strategy.StrategyAction;
import com.syrobex.murimcraft.strategy.StrategyGround;
import com.syrobex.murimcraft.strategy.StrategyLedger;
import com.syrobex.murimcraft.strategy.StrategyService;
import com.syrobex.murimcraft.strategy.StrategyWorld;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarState;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The strategy desk: applying, promotion, orders, the wage, war days,
 * idle seats, terrain work and the rule that it is all done at the table. */
final class StrategyGameTests {
    /**
     * The private constructor leaves the class as a static holder; the tests are reached only
     * through register.
     */
    private StrategyGameTests() {}

    /**
     * Each test is registered in its own batch under its name, with 80 as the numeric argument, or
     * 100 for the ground test; since every test below calls StrategyService.reset first, none
     * relies on seats, merit or logs left by another.
     */
    static void register() {
        CoreGameTests.testOwnBatch("strategy_apply", 80, StrategyGameTests::apply);
        CoreGameTests.testOwnBatch("strategy_promote", 80, StrategyGameTests::promote);
        CoreGameTests.testOwnBatch("strategy_orders", 80, StrategyGameTests::orders);
        CoreGameTests.testOwnBatch("strategy_collect", 80, StrategyGameTests::collect);
        CoreGameTests.testOwnBatch("strategy_npc_war", 80, StrategyGameTests::npcWar);
        CoreGameTests.testOwnBatch("strategy_seat_idle", 80, StrategyGameTests::seatIdle);
        CoreGameTests.testOwnBatch("strategy_ground", 100, StrategyGameTests::ground);
        CoreGameTests.testOwnBatch("strategy_desk_at_table", 80, StrategyGameTests::deskAtTable);
    }

    /** Applying: alignment decides, one seat at a time, and the
     * manual's alignment is the player's. */
    private static void apply(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // Reset comes before any fixture or command, so seats and merit from an earlier test on
        // the same server do not change the outcome here.
        StrategyService.reset(server);
        ServerPlayer orthodox = TableFixture.seated(helper);

        // command returns the dispatcher's int result; these tests read 1 as accepted and 0 as
        // refused, so a refused application shows up as a 0 rather than as an exception.
        helper.assertTrue(command(helper, orthodox,
                "career apply murimcraft:mount_hua") == 1, "an orthodox clerk is accepted");
        // The seat is found by the player's string UUID; a null result means no seat is held,
        // hence the null check before reading role.
        StrategyWorld.Seat seat = StrategyLedger.get(server).world()
                .findPlayer(orthodox.getStringUUID());
        helper.assertTrue(seat != null && seat.role.equals("office_helper"),
                "the seat is Office Helper");
        // A second application, to a different employer, must return 0 while the Mount Hua seat is
        // still held.
        helper.assertTrue(command(helper, orthodox,
                "career apply murimcraft:shaolin") == 0, "one seat at a time");

        ServerPlayer demon = TableFixture.seated(helper);
        Identifier blood = Identifier.fromNamespaceAndPath("murimcraft", "blood_demon_art");
        // Both the current method and the learned set are given the blood demon art, so the
        // alignment checks below read a demonic manual for this player.
        MurimAttachments.updateProgress(demon, progress -> progress
                .withMethod(java.util.Optional.of(blood)).withLearnedMethod(blood));
        // Called directly, apply returns a refusal message, or null on acceptance (the orders test
        // relies on that null); the refusal text must mention "demonic".
        String refused = StrategyService.apply(demon, "murimcraft:alliance");
        helper.assertTrue(refused != null && refused.contains("demonic"),
                "alliance refusal: " + refused);
        helper.assertTrue(command(helper, demon,
                "career apply murimcraft:heavenly_demon") == 1, "the Cult accepts a demonic manual");
        // alignments is computed against the server's rules; the demonic player's set must contain
        // "demonic", while the orthodox clerk, who was given no method, must not.
        helper.assertTrue(StrategyService.alignments(demon, StrategyService.rules(server))
                .contains("demonic"), "the manual is demonic");
        helper.assertTrue(!StrategyService.alignments(orthodox, StrategyService.rules(server))
                .contains("demonic"), "a new clerk falls back to orthodox breathing");
        helper.succeed();
    }

    /** Merit promotes: 30 is a clerk, 60 a strategist, 120 the Grand
     * Strategist, and the vacated clerk's seat returns to the NPC. */
    private static void promote(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        StrategyService.reset(server);
        ServerPlayer player = TableFixture.seated(helper);
        helper.assertTrue(command(helper, player,
                "career apply murimcraft:emei") == 1, "apply");
        // Each grant returns the role held after the merit is added; the first war_won must leave
        // the player at office_helper and the second must reach strategist.
        helper.assertTrue("office_helper".equals(StrategyService.grant(player, "war_won")),
                "30 merit stays a clerk");
        helper.assertTrue("strategist".equals(StrategyService.grant(player, "war_won")),
                "60 merit promotes");
        // The third grant's result is not checked; only the fourth, which by the messages brings
        // merit to 120, must return grand_strategist.
        StrategyService.grant(player, "war_won");
        helper.assertTrue("grand_strategist".equals(StrategyService.grant(player, "war_won")),
                "120 merit is Grand Strategist");
        StrategyWorld.Seat seat = StrategyLedger.get(server).world()
                .findPlayer(player.getStringUUID());
        helper.assertTrue(seat != null && seat.role.equals("grand_strategist")
                && seat.merit >= 120, "the higher seat is held");
        // seat(employer, role) looks up Emei's clerk seat; an empty playerId marks it as back with
        // the NPC once the player moved up.
        helper.assertTrue(StrategyLedger.get(server).world()
                .seat("murimcraft:emei", "office_helper").playerId.isEmpty(),
                "the clerk's seat returns to the NPC");
        helper.succeed();
    }

    /** Seats issue orders under their rank, and orders may be refused. */
    private static void orders(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        StrategyService.reset(server);
        // Unlike the other applicants, this one is a bare mock player with no table fixture, and
        // it applies through StrategyService.apply, where null means accepted.
        ServerPlayer cultist = helper.makeMockServerPlayerInLevel();
        Identifier blood = Identifier.fromNamespaceAndPath("murimcraft", "blood_demon_art");
        MurimAttachments.updateProgress(cultist, progress -> progress
                .withMethod(java.util.Optional.of(blood)).withLearnedMethod(blood));
        helper.assertTrue(StrategyService.apply(cultist, "murimcraft:heavenly_demon") == null,
                "cult apply");
        // At the clerk's rank an assault order is refused with a reason.
        CareerLogic.Verdict low = StrategyLedger.get(server).world().order(
                StrategyService.rules(server), cultist.getStringUUID(),
                StrategyService.bestRank(cultist, StrategyService.rules(server),
                        StrategyLedger.get(server).world().findPlayer(cultist.getStringUUID())),
                "murimcraft:heavenly_demon", CareerLogic.Kind.ASSAULT, 3);
        // The rank here comes from bestRank for the player's current seat, with kind ASSAULT and 3
        // as the last argument; mayIssue must be false, and the verdict's reason is put in the
        // failure message.
        helper.assertTrue(!low.mayIssue(), "a clerk cannot order an assault: " + low.reason());
        // After promotion an elder's assault order is issued and obeyed.
        StrategyService.grant(cultist, "war_won");
        StrategyService.grant(cultist, "war_won");
        StrategyService.grant(cultist, "war_won");
        // As in the promote test, the fourth war_won must return grand_strategist.
        helper.assertTrue("grand_strategist".equals(StrategyService.grant(cultist, "war_won")),
                "promoted");
        // Here the rank is passed as the literal "elder" rather than through bestRank; the Cult's
        // verdict must be issuable and obeyed with a chance of exactly 100, and its reason is the
        // failure message.
        CareerLogic.Verdict high = StrategyLedger.get(server).world().order(
                StrategyService.rules(server), cultist.getStringUUID(), "elder",
                "murimcraft:heavenly_demon", CareerLogic.Kind.ASSAULT, 3);
        helper.assertTrue(high.mayIssue() && high.obeyed() && high.chance() == 100, high.reason());

        // A righteous seat: supply is accepted, assault is refused for some salts.
        ServerPlayer alliance = TableFixture.seated(helper);
        // This applicant goes through the command path; a supply order to Mount Hua at clerk rank
        // must return 1.
        helper.assertTrue(command(helper, alliance, "career apply murimcraft:alliance") == 1,
                "alliance apply");
        helper.assertTrue(command(helper, alliance,
                "career order murimcraft:mount_hua supply") == 1, "easy orders are accepted");
        // Four grants raise the alliance player, but the loop below judges the "elder" rank for
        // the Mount Hua employer directly and does not read this player's seat.
        StrategyService.grant(alliance, "war_won");
        StrategyService.grant(alliance, "war_won");
        StrategyService.grant(alliance, "war_won");
        StrategyService.grant(alliance, "war_won");
        // refused counts only verdicts that could be issued but were not obeyed; salts 0 to 99 are
        // tried, and at least one must be disobeyed, so a Mount Hua that always obeyed would fail
        // the test.
        int refused = 0;
        for (int salt = 0; salt < 100; salt++) {
            CareerLogic.Verdict verdict = CareerLogic.judge(StrategyService.rules(server),
                    StrategyService.rules(server).employer("murimcraft:mount_hua"),
                    "elder", CareerLogic.Kind.ASSAULT, salt);
            if (verdict.mayIssue() && !verdict.obeyed()) {
                refused++;
            }
        }
        helper.assertTrue(refused > 0, "Mount Hua refuses some hard orders");

        // Through the desk packet, an order with salt 0 is refused at
        // least once within 200 tries, and each order is logged.
        int packetRefused = 0;
        // The loop stops at the first refused order or after 200 tries; every action carries salt
        // 0, and the test expects the outcome to vary between tries anyway.
        for (int i = 0; i < 200 && packetRefused == 0; i++) {
            StrategyService.act(alliance, new StrategyAction("order", "murimcraft:mount_hua",
                    "assault", "seats", 0));
            // The newest log line must be this order's entry, ending in "%)."; a line without
            // "holds" is counted as refused.
            StrategyWorld.LogLine last = StrategyLedger.get(server).world().log().getLast();
            helper.assertTrue(last.text().endsWith("%)."),
                    "the desk order reached the roll: " + last.text());
            if (!last.text().contains("holds")) {
                packetRefused++;
            }
        }
        helper.assertTrue(packetRefused > 0, "a desk order with salt 0 can still be refused");
        helper.succeed();
    }

    /** The wage is collected in full, once. */
    private static void collect(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        StrategyService.reset(server);
        ServerPlayer player = TableFixture.seated(helper);
        helper.assertTrue(command(helper, player,
                "career apply murimcraft:mount_hua") == 1, "apply");
        // Set the wage directly instead of earning it day by day.
        StrategyLedger.get(server).world().findPlayer(player.getStringUUID()).pay = 150;
        // The seat's pay field is written directly, and collect must report the full 150.
        helper.assertTrue(StrategyService.collect(player) == 150,
                "collect reports the whole wage");
        int emeralds = player.getInventory().countItem(Items.EMERALD);
        // 150 is more than one 64-item stack, so countItem, which sums all slots, only reaches 150
        // when the payout spans stacks of 64, 64 and 22.
        helper.assertTrue(emeralds == 150, "all 150 emeralds are paid, not one stack: " + emeralds);
        // A second collect must return 0, so the first call used up the whole pay.
        helper.assertTrue(StrategyService.collect(player) == 0, "nothing is paid twice");
        helper.succeed();
    }

    /** NPC war days: the NPC councils reach a white peace, no soldiers
     * are lost, and no settlement is sunk. */
    private static void npcWar(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        StrategyService.reset(server);
        // Move the ledger's last minute far forward before declaring.
        WarLedger warLedger = WarLedger.get(server);
        // update takes a new state built from the current one, so the changed last minute is
        // stored in the ledger before the declare command runs.
        warLedger.update(warLedger.state().withLastMinute(0x1FFF_FFFF_FFFF_FFFFL));
        Identifier green = Identifier.fromNamespaceAndPath("murimcraft", "green_forest");
        Identifier emei = Identifier.fromNamespaceAndPath("murimcraft", "emei");
        // console runs with the server's own source and no player entity; the war is declared
        // between two NPC factions with the arguments small and claim_site.
        helper.assertTrue(console(helper, "murim war declare murimcraft:green_forest "
                + "murimcraft:emei small claim_site") == 1, "the pair can open a war");
        // The troop count is taken before any simulated day, so the later equality shows the war
        // days left the total unchanged.
        int troops = StrategyLedger.get(server).world().troopCount();

        // Eight days are simulated, with the two factions passed as their Identifier strings, for
        // example "murimcraft:green_forest".
        StrategyService.simulate(server, 8, green.toString(), emei.toString());
        // Eight simulated days end the war.
        helper.assertTrue(WarLedger.get(server).state().activeBetween(green, emei).isEmpty(),
                "NPC grand strategists reach white peace");
        boolean white = false;
        // activeBetween only shows that no war is still running; this scan of all recorded wars
        // confirms that the green forest to Emei war, in that attacker and defender order, ended
        // as WHITE_PEACE.
        for (WarState.War war : WarLedger.get(server).state().wars()) {
            if (war.attacker().equals(green) && war.defender().equals(emei)
                    && war.end() == WarEnd.WHITE_PEACE) {
                white = true;
            }
        }
        helper.assertTrue(white, "the peace is white");
        helper.assertTrue(StrategyLedger.get(server).world().troopCount() == troops,
                "soldiers are not deleted by the press");
        // The band check runs after the eight days, so it covers whatever the war did to
        // settlements.
        helper.assertTrue(StrategyLedger.get(server).world().trendsInNpcBand(),
                "the war press does not sink a settlement");
        helper.succeed();
    }

    /** A working player holds the seat and is paid; an idle one leaves
     * it to the NPC clerk without pay until showing up again. */
    private static void seatIdle(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        StrategyService.reset(server);
        ServerPlayer player = TableFixture.seated(helper);
        helper.assertTrue(command(helper, player,
                "career apply murimcraft:qingcheng") == 1, "apply");

        // While the player works the seat, the NPC clerk stays quiet
        // and the player earns 1 for the day.
        StrategyService.simulate(server, 1, null, null);
        // The world's day, read after the simulation, is the day the log check filters on.
        int quietDay = StrategyLedger.get(server).world().day();
        helper.assertTrue(!npcOffice(server, "murimcraft:qingcheng", quietDay),
                "day " + quietDay + " keeps the NPC clerk quiet");
        // The pay is read straight from the seat; a single worked day must give exactly 1.
        int paid = StrategyLedger.get(server).world().findPlayer(player.getStringUUID()).pay;
        helper.assertTrue(paid == 1, "one day at the desk pays 1, was " + paid);

        // Idle out: the NPC clerk works the seat and no wage is drawn.
        StrategyService.idleOut(player);
        // After idleOut, one more day must show an NPC office_helper line for Qingcheng on that
        // day, and the seat's pay must still equal the earlier value.
        StrategyService.simulate(server, 1, null, null);
        int resumed = StrategyLedger.get(server).world().day();
        helper.assertTrue(npcOffice(server, "murimcraft:qingcheng", resumed),
                "the NPC clerk resumes");
        helper.assertTrue(StrategyLedger.get(server).world()
                .findPlayer(player.getStringUUID()).pay == paid,
                "an idle seat draws no wage");

        // Showing up brings them back for work and pay.
        StrategyLedger.get(server).world().touch(player.getStringUUID());
        // After touch, one day is simulated and a collect by command must return 1; the emerald
        // check below only asks for at least one.
        StrategyService.simulate(server, 1, null, null);
        helper.assertTrue(command(helper, player, "career collect") == 1, "a day at the desk pays");
        helper.assertTrue(player.getInventory().countItem(Items.EMERALD) >= 1,
                "the wage is emeralds");
        helper.succeed();
    }

    /** Ground work: scaffolding rises and is replaced only in loaded
     * chunks, NPC ruin leaves blocks alone, player ruin changes them
     * but keeps player chests, and a ruined player faction dissolves. */
    private static void ground(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerLevel level = helper.getLevel();
        StrategyService.reset(server);
        // The world reference is kept and its sites and works are changed in place, without going
        // through the service.
        StrategyWorld world = StrategyLedger.get(server).world();

        // An NPC-held sect does not collapse even with all its sites ruined.
        for (StrategyWorld.Site site : world.sites()) {
            // Every Shaolin site gets ruin 3 and population 0, yet collapseIfDead must return null
            // because the sect is NPC-held.
            if (!site.owner.equals("murimcraft:shaolin")) {
                continue;
            }
            site.ruin = 3;
            site.population = 0;
        }
        helper.assertTrue(world.collapseIfDead(StrategyService.rules(server),
                "murimcraft:shaolin") == null, "an NPC seat does not collapse the sect");

        // A work in a loaded chunk is built in phases; a distant one is
        // left alone and not force-loaded.
        StrategyWorld.Site home = world.first("murimcraft:mount_hua");
        // absolutePos turns the test-relative (2, 1, 2) into world coordinates, so the work sits
        // in the test area's loaded chunk.
        BlockPos pos = helper.absolutePos(new BlockPos(2, 1, 2));
        StrategyWorld.Work mine = world.addWork("test#mine", home.id, "mine",
                pos.getX(), pos.getZ());
        // In this test each advanceLoaded call moves a loaded work one phase: the first raises
        // scaffolding at phase 1, the second replaces it with finished blocks at phase 2.
        StrategyGround.advanceLoaded(level);
        helper.assertTrue(mine.phase == 1 && scaffolding(level, mine),
                "scaffolding rises in the loaded chunk");
        StrategyGround.advanceLoaded(level);
        helper.assertTrue(mine.phase == 2 && !scaffolding(level, mine) && finished(level, mine),
                "the mine replaces its scaffolding, phase " + mine.phase);
        // Worked check: x 1_599_992 >> 4 is 99_999 and z 8 >> 4 is 0, so the far work lies in
        // chunk (99_999, 0), the exact chunk the force-load assertion packs.
        StrategyWorld.Work far = world.addWork("far#mine", home.id, "mine", 1_599_992, 8);
        StrategyGround.advanceLoaded(level);
        helper.assertTrue(far.phase == 0, "an unloaded chunk is left alone");
        helper.assertTrue(!level.getForceLoadedChunks()
                .contains(net.minecraft.world.level.ChunkPos.pack(99_999, 0)),
                "the distant work is not force-loaded");

        // Ruin at an NPC site leaves its blocks alone.
        StrategyWorld.Site shaolin = world.first("murimcraft:shaolin");
        shaolin.ruin = 2;
        shaolin.population = 8;
        // The NPC work is placed 24 blocks along x from the mine, shares its groundY and starts at
        // phase 2, so it counts as built without any advance.
        int goldX = mine.x + 24;
        int goldZ = mine.z;
        StrategyWorld.Work npc = world.addWork("npc#mine", shaolin.id, "mine", goldX, goldZ);
        npc.phase = 2;
        npc.groundY = mine.groundY;
        // getChunkNow returns null for a chunk that is not loaded rather than loading it; the gold
        // block is written straight into the chunk, one above the shared ground level.
        net.minecraft.world.level.chunk.ChunkAccess goldChunk = level.getChunkSource()
                .getChunkNow(goldX >> 4, goldZ >> 4);
        helper.assertTrue(goldChunk != null, "the neighbour chunk is already loaded");
        goldChunk.setBlockState(new BlockPos(goldX, mine.groundY + 1, goldZ),
                Blocks.GOLD_BLOCK.defaultBlockState(), 0);
        StrategyGround.advanceLoaded(level);
        // Although the Shaolin site now has ruin 2, appliedRuin must stay 0 and the gold block
        // must still stand after an advance.
        helper.assertTrue(npc.appliedRuin == 0, "NPC ruin does not decay a building");
        helper.assertTrue(goldChunk
                        .getBlockState(new BlockPos(goldX, mine.groundY + 1, goldZ))
                        .is(Blocks.GOLD_BLOCK),
                "the NPC site keeps its blocks");

        // Once a player holds Strategist, ruin changes the mine's blocks.
        ServerPlayer player = TableFixture.seated(helper);
        helper.assertTrue(command(helper, player,
                "career apply murimcraft:mount_hua") == 1, "apply");
        // The || short-circuits: the second grant runs only if the first did not already return
        // strategist, so at most two grants are made.
        helper.assertTrue("strategist".equals(StrategyService.grant(player, "war_won"))
                || "strategist".equals(StrategyService.grant(player, "war_won")),
                "the player holds Strategist");
        // The ruin is set after the promotion, and the fingerprint is taken before the advance;
        // afterwards appliedRuin must be 2 and the hash must differ.
        home.ruin = 2;
        int before = fingerprint(level, mine);
        StrategyGround.advanceLoaded(level);
        helper.assertTrue(mine.appliedRuin == 2 && fingerprint(level, mine) != before,
                "player neglect ruins the loaded mine");

        // A fully ruined player faction dissolves; a player's chest
        // survives the ruin, and the faction's caravans are dropped.
        for (StrategyWorld.Site site : world.sites()) {
            // Every Mount Hua site is ruined and emptied, the same setup that left Shaolin
            // standing, but Mount Hua now has a seated player.
            if (!site.owner.equals("murimcraft:mount_hua")) {
                continue;
            }
            site.ruin = 3;
            site.population = 0;
        }
        // The chest sits at offset (3, 2, 3) from the mine, inside the 8 by 8 by 6 box that
        // fingerprint reads; flag 3 on setBlock is the level's usual update-and-send value.
        BlockPos chestAt = new BlockPos(mine.x + 3, mine.groundY + 2, mine.z + 3);
        level.setBlock(chestAt, Blocks.CHEST.defaultBlockState(), 3);
        if (level.getBlockEntity(chestAt) instanceof ChestBlockEntity chest) {
            chest.setItem(0, new ItemStack(Items.DIAMOND, 5));
        }
        // With the sites at ruin 3 and appliedRuin set to 2, the next advance has a further ruin
        // step to apply.
        mine.appliedRuin = 2;
        StrategyGround.advanceLoaded(level);
        helper.assertTrue(level.getBlockState(chestAt).is(Blocks.CHEST)
                && level.getBlockEntity(chestAt) instanceof ChestBlockEntity kept
                && kept.getItem(0).is(Items.DIAMOND),
                "ruin leaves a player's chest and its contents: " + level.getBlockState(chestAt));
        // After the check, the chest is emptied and replaced with air; this cleanup happens before
        // the dissolve and caravan assertions.
        if (level.getBlockEntity(chestAt) instanceof ChestBlockEntity placed) {
            placed.clearContent();
        }
        level.setBlock(chestAt, Blocks.AIR.defaultBlockState(), 3);
        // The dissolve and caravan checks read state left by the advance above, not by the
        // cleanup.
        helper.assertTrue(world.dissolved().contains("murimcraft:mount_hua"), "the faction collapses");
        helper.assertTrue(world.caravans().stream()
                        .noneMatch(caravan -> caravan.owner.equals("murimcraft:mount_hua")),
                "collapse drops that faction's caravans");
        // One more advance runs after the cleanup; its result is not asserted.
        StrategyGround.advanceLoaded(level);
        helper.succeed();
    }

    /** Whether scaffolding stands around the work. */
    private static boolean scaffolding(ServerLevel level, StrategyWorld.Work work) {
        // Integer.MIN_VALUE marks a groundY that is not yet set, and the scan then starts at y 0
        // instead.
        int y0 = work.groundY == Integer.MIN_VALUE ? 0 : work.groundY;
        // The box is 7 by 7 around the work and 5 high; the method returns at the first
        // scaffolding block it finds.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                for (int dy = 0; dy < 5; dy++) {
                    BlockPos pos = new BlockPos(work.x + dx, y0 + dy, work.z + dz);
                    // Positions in chunks that are not loaded are skipped, so they count as having
                    // no scaffolding, and no chunk is loaded by the probe.
                    net.minecraft.world.level.chunk.ChunkAccess chunk = level.getChunkSource()
                            .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                    if (chunk != null && chunk.getBlockState(pos).is(Blocks.SCAFFOLDING)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether a block other than air or scaffolding stands at the work. */
    private static boolean finished(ServerLevel level, StrategyWorld.Work work) {
        // This box runs from -2 to +4 on x and z, so it is 7 wide but shifted toward the positive
        // side, and 5 high from groundY, with no fallback for an unset groundY.
        for (int dx = -2; dx <= 4; dx++) {
            for (int dz = -2; dz <= 4; dz++) {
                for (int dy = 0; dy <= 4; dy++) {
                    // Any loaded block that is neither air nor scaffolding counts as a finished
                    // building.
                    BlockPos pos = new BlockPos(work.x + dx, work.groundY + dy, work.z + dz);
                    net.minecraft.world.level.chunk.ChunkAccess chunk = level.getChunkSource()
                            .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                    if (chunk != null) {
                        BlockState state = chunk.getBlockState(pos);
                        if (!state.isAir() && !state.is(Blocks.SCAFFOLDING)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** A cheap hash of the work footprint's blocks. */
    private static int fingerprint(ServerLevel level, StrategyWorld.Work work) {
        // The hash covers 8 by 8 by 6 = 384 positions, starting at the work's corner and groundY;
        // positions in unloaded chunks add nothing.
        int hash = 1;
        for (int dx = 0; dx < 8; dx++) {
            for (int dz = 0; dz < 8; dz++) {
                for (int dy = 0; dy < 6; dy++) {
                    BlockPos pos = new BlockPos(work.x + dx, work.groundY + dy, work.z + dz);
                    net.minecraft.world.level.chunk.ChunkAccess chunk = level.getChunkSource()
                            .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                    if (chunk != null) {
                        // The multiply-by-31 step makes position order matter, and int overflow
                        // simply wraps; for example, states hashing to 5 and then 7 give
                        // (1*31+5)*31+7 = 1123.
                        hash = hash * 31 + chunk.getBlockState(pos).hashCode();
                    }
                }
            }
        }
        return hash;
    }

    /** Whether the log shows the employer's NPC office helper acting on the day. */
    private static boolean npcOffice(MinecraftServer server, String employer, int day) {
        // The whole log is scanned, and one line matching the day, the employer, the office_helper
        // role and the "npc" actor is enough.
        for (StrategyWorld.LogLine line : StrategyLedger.get(server).world().log()) {
            if (line.day() == day && line.employer().equals(employer)
                    && line.role().equals("office_helper") && line.actor().equals("npc")) {
                return true;
            }
        }
        return false;
    }

    /** The desk opens, applies, orders and resigns only at an intact
     * table, and walking away ends the desk work. */
    private static void deskAtTable(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        StrategyService.reset(server);
        // The table is formed at relative (1, 80, 1); every stand and walkAway below uses the
        // returned anchor.
        BlockPos anchor = TableFixture.form(helper, new BlockPos(1, 80, 1));

        // Sectless at the table: no desk, no seat, no packets.
        ServerPlayer sectless = helper.makeMockServerPlayerInLevel();
        // The sectless player is refused in three ways: the desk command, the apply command and
        // the open packet, for which act returns false.
        TableFixture.stand(sectless, anchor);
        helper.assertTrue(command(helper, sectless, "career desk") == 0,
                "a sectless player gets no desk, even at the table");
        helper.assertTrue(command(helper, sectless,
                "career apply murimcraft:alliance") == 0, "nor a seat");
        helper.assertTrue(!StrategyService.act(sectless,
                new StrategyAction("open", "", "", "seats", 0)), "nor the desk packet");

        // A sect member who is not an elder gets no desk either.
        ServerPlayer disciple = helper.makeMockServerPlayerInLevel();
        // The disciple's sect is set to the Divine Cult without elder standing, and the desk
        // command must still return 0.
        MurimAttachments.update(disciple, c -> c.withSect(java.util.Optional.of(
                DivineCult.SECT)));
        TableFixture.stand(disciple, anchor);
        helper.assertTrue(command(helper, disciple, "career desk") == 0,
                "an outer disciple gets no desk");

        // The player is made an elder before anything else, so the refusals below test only the
        // distance from the table.
        ServerPlayer player = TableFixture.elder(helper.makeMockServerPlayerInLevel());

        // Away from the table nothing opens and nothing is taken.
        TableFixture.walkAway(player, anchor);
        // A refused application from afar must leave findPlayer null, so no seat is created on the
        // way to the refusal.
        helper.assertTrue(command(helper, player,
                "career apply murimcraft:heavenly_demon") == 0, "no application from afar");
        helper.assertTrue(StrategyLedger.get(server).world().findPlayer(player.getStringUUID()) == null,
                "a refused application seats no one");
        helper.assertTrue(command(helper, player, "career desk") == 0,
                "the desk does not open from afar");
        helper.assertTrue(!StrategyService.act(player,
                new StrategyAction("open", "", "", "seats", 0)),
                "the desk packet is refused from afar");

        // At the table the application, desk packets and orders are
        // taken; walking away stops them.
        TableFixture.stand(player, anchor);
        helper.assertTrue(command(helper, player,
                "career apply murimcraft:heavenly_demon") == 1, "an application at the table is taken");
        helper.assertTrue(StrategyLedger.get(server).world().findPlayer(player.getStringUUID()) != null,
                "the player holds a seat");
        // The delegate action with 1 as its last argument must set the seat's delegate flag; the
        // later packet from afar carries 0, and the flag must stay true.
        helper.assertTrue(StrategyService.act(player,
                new StrategyAction("delegate", "", "", "seats", 1)),
                "the desk packet works at the table");
        helper.assertTrue(StrategyLedger.get(server).world().findPlayer(player.getStringUUID()).delegate,
                "the desk action landed");
        TableFixture.walkAway(player, anchor);
        // A refused packet must change nothing, which the following delegate check confirms.
        helper.assertTrue(!StrategyService.act(player,
                new StrategyAction("delegate", "", "", "seats", 0)),
                "walking away ends desk work");
        helper.assertTrue(StrategyLedger.get(server).world().findPlayer(player.getStringUUID()).delegate,
                "nothing changed from afar");
        helper.assertTrue(command(helper, player,
                "career order murimcraft:heavenly_demon supply") == 0,
                "no order by command from afar");
        // Back at the table, the same supply order that was refused from afar must be accepted.
        TableFixture.stand(player, anchor);
        helper.assertTrue(command(helper, player,
                "career order murimcraft:heavenly_demon supply") == 1, "an order at the table is taken");

        // A destroyed table is no table.
        TableFixture.breakTable(helper, anchor);
        // After breakTable, both the desk packet and the resign command fail, and the seat is
        // kept.
        helper.assertTrue(!StrategyService.act(player,
                new StrategyAction("delegate", "", "", "seats", 0)), "a broken table is no desk");
        helper.assertTrue(command(helper, player, "career resign") == 0,
                "no resignation without a table");
        helper.assertTrue(StrategyLedger.get(server).world()
                .findPlayer(player.getStringUUID()) != null, "the seat is kept");
        helper.succeed();
    }

    /**
     * The player is put on the command source as its entity, which the table, sect and seat checks
     * in the tested commands are run against.
     */
    private static int command(GameTestHelper helper, ServerPlayer player, String line) {
        MinecraftServer server = helper.getLevel().getServer();
        // Granting every permission level keeps permission checks out of the way, so a 0 result
        // comes from the command's own rules.
        CommandSourceStack source = server.createCommandSourceStack()
                .withEntity(player)
                .withPermission(LevelBasedPermissionSet.ALL);
        try {
            return server.getCommands().getDispatcher().execute(line, source);
        } catch (CommandSyntaxException e) {
            // A syntax error fails the test with the command text, and the 0 that follows only
            // completes the method.
            helper.fail("/" + line + ": " + e.getMessage());
            return 0;
        }
    }

    private static int console(GameTestHelper helper, String command) {
        try {
            // The server's default source carries no player entity, so this suits commands that
            // need no seat or table, such as the war declaration.
            return helper.getLevel().getServer().getCommands().getDispatcher().execute(command,
                    helper.getLevel().getServer().createCommandSourceStack());
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            helper.fail("/" + command + ": " + e.getMessage());
            return 0;
        }
    }
}
