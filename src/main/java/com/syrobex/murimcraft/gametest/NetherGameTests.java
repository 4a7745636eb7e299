/*
 * Registers and runs game tests for the mod's Nether content: hall templates, bed-free settlements
 * with meditation cushions, the watch's raider check, the night routine, cushion-boosted
 * cultivation, the granary hook, and road planning and timing. register hands each test method to
 * CoreGameTests. Each method then drives the real game classes against the test level or the
 * server's Nether level and asserts the outcome through GameTestHelper. The Nether-level tests
 * build their scene tens of thousands of blocks from the test origin, and they restore the shared
 * overworld clock or remove their player in finally blocks. The road survey runs on its own daemon
 * thread, and the server tick polls it until it finishes or twelve minutes pass.
 */
package com.syrobex.murimcraft.gametest;

import com.mojang.authlib.GameProfile;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectRoutineGoal;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.nether.DemonicMeditationCushionBlock;
import com.syrobex.murimcraft.village.nether.NetherGranaryBlock;
import com.syrobex.murimcraft.village.nether.NetherGranaryProcessor;
import com.syrobex.murimcraft.village.nether.NetherRoads;
import com.syrobex.murimcraft.village.nether.NetherSupply;
import com.syrobex.murimcraft.village.nether.NetherWatch;
import com.syrobex.murimcraft.world.FengShui;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

/**
 * Game tests for the Nether: the cult buildings, meditation instead of sleep,
 * the watch, the granary and the roads.
 */
public final class NetherGameTests {
    /**
     * The fifteen hall template names under village/demonic_nether_village/poi. Both buildings and
     * noSleeping iterate this list, and its order sets how high buildings places each hall.
     */
    private static final List<String> HALLS = List.of(
            "blood_shrine", "punishment_hall", "scripture_pavilion", "elder_residence",
            "disciple_quarters", "training_arena", "soul_forge", "beast_pens",
            "lookout_tower", "alchemy_hall", "supply_yard", "gatehouse",
            "lava_forge", "elder_ledge", "soul_shrine");

    private NetherGameTests() {
    }

    /**
     * Hands each test's name and method to CoreGameTests together with numeric settings. The
     * survey and timing tests go through testOwnBatch instead of test.
     */
    static void register() {
        CoreGameTests.test("nether_cult_buildings", 200, 24, NetherGameTests::buildings);
        CoreGameTests.test("nether_settlement_no_sleeping", 100, 8, NetherGameTests::noSleeping);
        CoreGameTests.test("nether_watch_spares_neutral_piglins", 60, 8, NetherGameTests::watchSparesPiglins);
        CoreGameTests.test("nether_resident_sits_at_night", 100, 8, NetherGameTests::sitsAtNight);
        CoreGameTests.test("nether_meditation_cushion", 100, 8, NetherGameTests::cushion);
        CoreGameTests.test("nether_granary_hook", 100, NetherGameTests::granary);
        CoreGameTests.test("nether_road_segment", 100, 48, NetherGameTests::segment);

        // The long-running tests each get their own batch.
        CoreGameTests.testOwnBatch("nether_roads_links_solo", 8000, NetherGameTests::links);
        CoreGameTests.testOwnBatch("nether_worldgen_perf_solo", 8000, NetherGameTests::perf);
    }

    /** Every hall is a finished template that fits under the roof of the nether. */
    private static void buildings(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Entities saved in the templates are skipped, so placing every hall only adds blocks.
        StructurePlaceSettings place = new StructurePlaceSettings().setIgnoreEntities(true);
        // i counts the halls, so hall i sits at relative y 4 + i*16: the first at 4, the fifteenth
        // at 228.
        int i = 0;
        for (String name : HALLS) {
            // getOrCreate loads the template by its resource id, so the size check below is made
            // on the saved template itself.
            StructureTemplate template = level.getStructureManager().getOrCreate(
                    Identifier.fromNamespaceAndPath("murimcraft",
                            "village/demonic_nether_village/poi/" + name));
            BlockPos at = helper.absolutePos(new BlockPos(0, 4 + i * 16, 0));
            // Flag 2 sends the placed blocks to clients without the neighbour updates of flag 1.
            // The same corner serves as both position and pivot.
            template.placeInWorld(level, at, at, place, level.getRandom(), 2);
            // Only the height is checked: every hall must be under 20 blocks tall.
            helper.assertTrue(template.getSize().getY() < 20,
                    name + " stays under the nether roof when the road is at y 110");
            i++;
        }
        StructureTemplate center = level.getStructureManager().getOrCreate(
                Identifier.fromNamespaceAndPath("murimcraft", "village/demonic_nether_village/center"));
        // filterBlocks with BlockPos.ZERO lists matching blocks in template coordinates, so the
        // citadel's contents are checked without placing it.
        helper.assertFalse(center.filterBlocks(BlockPos.ZERO, place, DemonicMeditationCushionBlock.BLOCK.get())
                .isEmpty(), "the citadel has meditation cushions");
        helper.assertTrue(center.filterBlocks(BlockPos.ZERO, place, Blocks.RED_BED).isEmpty(),
                "the citadel has no red beds");
        helper.assertFalse(center.filterBlocks(BlockPos.ZERO, place, NetherGranaryBlock.BLOCK.get()).isEmpty(),
                "the citadel has a tagged granary");
        // Hay blocks are what the test takes as the sign of a supply yard inside the citadel.
        helper.assertFalse(center.filterBlocks(BlockPos.ZERO, place, Blocks.HAY_BLOCK).isEmpty(),
                "the citadel has a supply yard");
        StructureTemplate yard = level.getStructureManager().getOrCreate(
                Identifier.fromNamespaceAndPath("murimcraft",
                        "village/demonic_nether_village/poi/supply_yard"));
        // Checked on its own because the standalone supply yard hall must also carry the granary
        // block, and the granary test places that hall.
        helper.assertFalse(yard.filterBlocks(BlockPos.ZERO, place, NetherGranaryBlock.BLOCK.get()).isEmpty(),
                "the supply yard template has granaries");
        helper.succeed();
    }

    /**
     * Calm piglins and cultists are not raiders; brutes, zombies and provoked
     * piglins are.
     */
    private static void watchSparesPiglins(GameTestHelper helper) {
        // The cultist comes from the mod's WARRIOR type and has its AI switched off, so it stays
        // put while the other mobs are judged.
        SectVillager cultist = helper.spawn(MurimVillages.WARRIOR.get(), new Vec3(1.5, 2, 1.5));
        cultist.setNoAi(true);
        // spawnWithNoFreeWill keeps these mobs from moving or targeting on their own, so each
        // raider check sees only the state this test sets.
        Piglin piglin = helper.spawnWithNoFreeWill(EntityType.PIGLIN, new Vec3(3.5, 2, 1.5));
        ZombifiedPiglin zombified = helper.spawnWithNoFreeWill(EntityType.ZOMBIFIED_PIGLIN, new Vec3(3.5, 2, 3.5));
        PiglinBrute brute = helper.spawnWithNoFreeWill(EntityType.PIGLIN_BRUTE, new Vec3(1.5, 2, 3.5));
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(5.5, 2, 1.5));

        // The first five checks judge each mob in its calm spawned state: the two piglin kinds and
        // the cultist pass, while the brute and the zombie are flagged.
        helper.assertFalse(NetherWatch.raider(piglin), "a calm piglin is not a raider");
        helper.assertFalse(NetherWatch.raider(zombified), "a calm zombified piglin is not a raider");
        helper.assertFalse(NetherWatch.raider(cultist), "a cultist is never a raider");
        helper.assertTrue(NetherWatch.raider(brute), "a brute is hostile");
        helper.assertTrue(NetherWatch.raider(zombie), "a zombie is hostile");

        // Provoking works per mob: the piglin through its ANGRY_AT brain memory pointed at the
        // cultist, and the zombified piglin through its last-hurt-by mob.
        piglin.getBrain().setMemory(MemoryModuleType.ANGRY_AT, cultist.getUUID());
        helper.assertTrue(NetherWatch.raider(piglin), "a piglin angry at a cultist is a raider");
        zombified.setLastHurtByMob(cultist);
        helper.assertTrue(NetherWatch.raider(zombified), "a provoked zombified piglin is a raider");

        // The mobs are discarded before the test succeeds, so none remain in the test area.
        for (PathfinderMob mob : List.of(cultist, piglin, zombified, brute, zombie)) {
            mob.discard();
        }
        helper.succeed();
    }

    /** The Nether village templates have no beds, and a resident meditates on a cushion instead. */
    private static void noSleeping(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        StructurePlaceSettings place = new StructurePlaceSettings();
        // The citadel centre plus every hall, as resource paths under the murimcraft namespace.
        List<String> templates = new ArrayList<>();
        templates.add("village/demonic_nether_village/center");
        for (String hall : HALLS) {
            templates.add("village/demonic_nether_village/poi/" + hall);
        }
        List<Block> beds = new ArrayList<>();
        // Collects every registered block that is a BedBlock, so beds of any colour are covered,
        // not only red ones.
        BuiltInRegistries.BLOCK.forEach(block -> {
            if (block instanceof BedBlock) {
                beds.add(block);
            }
        });
        // Guards against an empty list, which would let the bed loop below pass without checking
        // anything.
        helper.assertFalse(beds.isEmpty(), "vanilla still registers beds");
        int seats = 0;
        for (String name : templates) {
            StructureTemplate template = level.getStructureManager().getOrCreate(
                    Identifier.fromNamespaceAndPath("murimcraft", name));
            for (Block bed : beds) {
                helper.assertTrue(template.filterBlocks(BlockPos.ZERO, place, bed).isEmpty(),
                        name + " still contains " + BuiltInRegistries.BLOCK.getKey(bed));
            }
            // The raw palette also catches the mod's sleeping mat and any block whose id ends in
            // _bed, even when that block is not a BedBlock.
            for (String blockName : paletteNames(name)) {
                helper.assertFalse(blockName.equals("murimcraft:sleeping_mat") || blockName.endsWith("_bed"),
                        name + " still places " + blockName);
            }
            // Cushions are summed across all sixteen templates, not counted per template.
            seats += template.filterBlocks(BlockPos.ZERO, place, DemonicMeditationCushionBlock.BLOCK.get())
                    .size();
        }
        // Needs at least nine cushions in total, and puts the found count in the failure message.
        helper.assertTrue(seats >= 9,
                "meditation cushions replace the citadel and residence mats, found " + seats);

        // Relative position 2, 2, 2 turned into world coordinates inside the test area.
        BlockPos seat = helper.absolutePos(new BlockPos(2, 2, 2));
        // Flag 3 both notifies neighbours and sends the change to clients.
        level.setBlock(seat, DemonicMeditationCushionBlock.BLOCK.get().defaultBlockState(), 3);
        helper.assertFalse(level.getBlockState(seat).getBlock() instanceof BedBlock,
                "a meditation cushion is not a bed");

        // Spawned at 2.5, 2, 2.5, the centre of the cushion's column.
        SectVillager resident = helper.spawn(MurimVillages.VILLAGER.get(), new Vec3(2.5, 2, 2.5));
        // beginMeditation is called directly rather than through the routine goal, so this part
        // checks only the villager's own sit and stand logic.
        resident.beginMeditation(seat);
        helper.assertTrue(resident.isMeditating(), "the resident sits the cushion");
        helper.assertTrue(resident.getPose() == Pose.SITTING, "the resident is in the seated pose");
        // The seated height must be within 0.05 of 1.35. The standing height checked later must
        // exceed 1.8.
        helper.assertTrue(Math.abs(resident.getBbHeight() - 1.35f) < 0.05f,
                "the seated body is lowered, height " + resident.getBbHeight());
        helper.assertFalse(resident.isSleeping(), "the resident does not sleep");
        // The OCCUPIED property on the cushion's block state records the claim, and endMeditation
        // must reset it.
        helper.assertTrue(level.getBlockState(seat).getValue(DemonicMeditationCushionBlock.OCCUPIED),
                "the cushion is taken");
        // An empty sleeping position shows that sitting did not go through the sleep mechanism,
        // which records a bed position.
        Optional<BlockPos> spawn = resident.getSleepingPos();
        helper.assertTrue(spawn.isEmpty(), "sitting does not record a sleeping position");

        resident.endMeditation();
        helper.assertFalse(resident.isMeditating(), "the resident stands");
        helper.assertTrue(resident.getPose() == Pose.STANDING, "standing clears the seated pose");
        helper.assertTrue(resident.getBbHeight() > 1.8f, "standing height returns");
        helper.assertFalse(resident.isSleeping(), "standing is not waking from sleep");
        helper.assertFalse(level.getBlockState(seat).getValue(DemonicMeditationCushionBlock.OCCUPIED),
                "standing frees the cushion");
        helper.succeed();
    }

    /**
     * The routine actually runs: at night a resident claims a free cushion and
     * sits on it, and in the morning they stand up and leave it.
     */
    private static void sitsAtNight(GameTestHelper helper) {
        // This test runs in the server's Nether level rather than the test level, so it first
        // checks that the Nether exists.
        ServerLevel nether = helper.getLevel().getServer().getLevel(Level.NETHER);
        helper.assertTrue(nether != null, "the test server has a Nether");
        // The original clock time is restored at the end.
        var clock = nether.registryAccess().get(WorldClocks.OVERWORLD).orElseThrow();
        // Saved before any change, so the finally block can put the shared clock back even when an
        // assertion fails.
        long original = nether.getOverworldClockTime();
        BlockPos origin = helper.absolutePos(BlockPos.ZERO);
        // Far from everything else built in the Nether.
        BlockPos seat = new BlockPos(origin.getX() + 32000, 80, origin.getZ() + 32000);
        // Declared outside the try so that finally can discard it. It stays null if creation
        // fails.
        SectVillager resident = null;
        try {
            // Shifting a block coordinate right by 4 gives its chunk coordinate, e.g. x 32005
            // gives chunk 2000. The chunk is generated to FULL so that setBlock can write into it.
            nether.getChunkSource().getChunk(seat.getX() >> 4, seat.getZ() >> 4, ChunkStatus.FULL, true);
            // Clear air around the seat, with netherrack beneath it.
            for (BlockPos pos : BlockPos.betweenClosed(seat.offset(-2, 0, -2), seat.offset(2, 3, 2))) {
                // The box runs two blocks out on each side and from seat level to three blocks
                // above, giving a 5 by 4 by 5 space of air.
                nether.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
            // Netherrack goes under the seat after the clearing, which does not reach below seat
            // level.
            nether.setBlock(seat.below(), Blocks.NETHERRACK.defaultBlockState(), 3);
            nether.setBlock(seat, DemonicMeditationCushionBlock.BLOCK.get().defaultBlockState(), 3);

            // create may return null, which the next assertion catches.
            resident = MurimVillages.VILLAGER.get().create(nether, EntitySpawnReason.COMMAND);
            helper.assertTrue(resident != null, "a resident can be created in the Nether");
            // Persistence keeps the resident from despawning, and no gravity stops it dropping
            // from the raised cushion height during the test.
            resident.setPersistenceRequired();
            resident.setNoGravity(true);
            resident.snapTo(seat.getX() + 0.5, seat.getY() + 0.35, seat.getZ() + 0.5, 0, 0);
            nether.addFreshEntity(resident);
            // The home is the seat, with a radius of 8.
            resident.setHomeTo(seat, 8);
            // Set again after the home is assigned, so the resident starts exactly at seat y +
            // 0.35, the height checked later.
            resident.snapTo(seat.getX() + 0.5, seat.getY() + 0.35, seat.getZ() + 0.5, 0, 0);

            // Night on the overworld clock.
            nether.getServer().clockManager().setTotalTicks(clock, 14_000L);
            // phase maps the overworld clock time to a routine phase. The test expects phase 3 at
            // 14000 and phase 0 at 1000.
            helper.assertTrue(SectRoutineGoal.phase(nether.getOverworldClockTime()) == 3, "14000 is night");
            // A fresh goal is created and ticked by hand instead of through the mob's goal
            // selector, so each tick runs exactly once under the set clock time.
            SectRoutineGoal goal = new SectRoutineGoal(resident);
            // canUse must pass before tick, as the goal selector would require.
            helper.assertTrue(goal.canUse(), "the night routine can run");
            goal.tick();
            helper.assertTrue(resident.isMeditating(), "at night the resident meditates");
            helper.assertTrue(seat.equals(resident.meditationSeat()), "they claim this cushion");
            helper.assertTrue(resident.getPose() == Pose.SITTING, "night meditation is the seated pose");
            helper.assertFalse(resident.isSleeping(), "they do not sleep");
            helper.assertTrue(resident.getSleepingPos().isEmpty(), "no sleeping position");
            helper.assertTrue(Math.abs(resident.getBbHeight() - 1.35f) < 0.05f,
                    "the body is lowered onto the cushion, height " + resident.getBbHeight());
            // Allows 0.2 around seat y + 0.35, so a resident standing on top of the cushion block
            // would fail.
            helper.assertTrue(Math.abs(resident.getY() - (seat.getY() + 0.35)) < 0.2,
                    "they sit on the cushion, not a block above it, y=" + resident.getY());

            // Morning.
            nether.getServer().clockManager().setTotalTicks(clock, 1_000L);
            helper.assertTrue(SectRoutineGoal.phase(nether.getOverworldClockTime()) == 0, "1000 is morning");
            // The same goal instance ticks again after the clock jump, so its own state carries
            // over from the night.
            goal.tick();
            helper.assertFalse(resident.isMeditating(), "morning ends meditation");
            helper.assertTrue(resident.getPose() == Pose.STANDING, "they stand in the morning");
            helper.assertTrue(resident.getBbHeight() > 1.8f, "morning restores standing height");

            // And the next night they sit again.
            nether.getServer().clockManager().setTotalTicks(clock, 15_000L);
            // 15000 is another night time. One tick of the goal must seat the resident again on
            // the cushion they left.
            goal.tick();
            helper.assertTrue(resident.isMeditating() && resident.getPose() == Pose.SITTING,
                    "the next night they sit again");

            // A hit ends the meditation, and standing up must not read as waking up.
            resident.hurtServer(nether, nether.damageSources().generic(), 1.0f);
            // One point of generic damage through hurtServer. The meditation must end from that
            // damage path, not from the goal.
            helper.assertFalse(resident.isMeditating(), "a hit ends meditation");
            helper.assertTrue(resident.getPose() == Pose.STANDING, "a hit makes them stand");
            helper.assertFalse(resident.isSleeping(), "standing up is not waking from a bed");
        } finally {
            // Discarding the resident and restoring the clock run even when an assertion throws,
            // so the clock change does not carry into other tests.
            if (resident != null) {
                resident.discard();
            }
            nether.getServer().clockManager().setTotalTicks(clock, original);
        }
        helper.succeed();
    }

    /** A cushion doubles what meditation gains in the Nether, and marks nothing as sleep. */
    private static void cushion(GameTestHelper helper) {
        ServerLevel nether = helper.getLevel().getServer().getLevel(Level.NETHER);
        helper.assertTrue(nether != null, "the test server has a Nether");
        BlockPos origin = helper.absolutePos(BlockPos.ZERO);
        // Far from everything else built in the Nether.
        BlockPos floor = new BlockPos(origin.getX() + 24_000, 90, origin.getZ() + 24_000);
        // Chunk coordinate from block coordinate, as in sitsAtNight, generated to FULL before any
        // editing.
        nether.getChunkSource().getChunk(floor.getX() >> 4, floor.getZ() >> 4, ChunkStatus.FULL, true);
        // Air for the player, and netherrack underfoot.
        for (BlockPos pos : BlockPos.betweenClosed(floor.offset(-2, -1, -2), floor.offset(2, 3, 2))) {
            // The box starts one block below the floor and so clears the floor block too. That is
            // why the netherrack is set after it.
            nether.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        nether.setBlock(floor.below(), Blocks.NETHERRACK.defaultBlockState(), 3);

        // A real ServerPlayer joined through the player list. The finally block removes it
        // whatever the outcome.
        ServerPlayer player = netherCultivator(nether);
        try {
            // Held in place over the floor.
            player.setNoGravity(true);
            // Snapped to the block centre at floor height, with no gravity and on-ground set, so
            // meditation sees a grounded player.
            player.snapTo(floor.getX() + 0.5, floor.getY(), floor.getZ() + 0.5, 0, 0);
            player.setOnGround(true);
            // Sets realm 1, inner qi 5 and qi 0, so the qi gain in one second is measured from
            // zero.
            MurimAttachments.update(player, c -> c.withRealm(1).withInnerQi(5f).withQi(0f));
            helper.assertTrue(player.level().dimension() == Level.NETHER, "the cultivator is in the Nether");
            // Snapshot of the respawn setting. It is later compared with Objects.equals, which
            // also handles a null config.
            ServerPlayer.RespawnConfig spawn = player.getRespawnConfig();

            // Bare ground: meditation works, at the base rate.
            helper.assertTrue(CultivationLoop.startMeditation(player) && Session.of(player).meditating(),
                    "sits on bare nether ground");
            // The feng shui factor of this spot. The inner qi gain is divided by it so ground and
            // cushion compare on the same scale.
            float land = FengShui.factor(nether, player);
            float before = MurimAttachments.get(player).innerQi();
            float qiBefore = MurimAttachments.get(player).qi();
            // One cultivation second. innerQi and qi are read before and after it.
            CultivationLoop.second(player);
            // Gain per land unit: for example, a factor of 1.25 and a gain of 0.5 give 0.4.
            float bare = (MurimAttachments.get(player).innerQi() - before) / land;
            float bareQi = MurimAttachments.get(player).qi() - qiBefore;
            helper.assertTrue(bare > 0 && bareQi > 0, "bare meditation still grants qi");
            helper.assertTrue(Objects.equals(spawn, player.getRespawnConfig()),
                    "meditation does not set a spawn");
            // Meditation is stopped before the block changes, so the next start is a fresh session
            // on the cushion.
            CultivationLoop.stopMeditation(player, "murimcraft.meditate.stop");

            // A cushion in place of the ground block.
            nether.setBlock(floor.below(), DemonicMeditationCushionBlock.BLOCK.get().defaultBlockState(), 3);
            // Snapped again after the block change, so the player stands over the cushion that
            // replaced the netherrack.
            player.snapTo(floor.getX() + 0.5, floor.getY(), floor.getZ() + 0.5, 0, 0);
            player.setOnGround(true);
            // meditationFactor is checked directly for exactly 2.0 before the measured gains.
            helper.assertTrue(DemonicMeditationCushionBlock.meditationFactor(player) == 2.0f,
                    "the cushion doubles meditation in the Nether");
            helper.assertTrue(CultivationLoop.startMeditation(player) && Session.of(player).meditating(),
                    "sits the cushion");
            helper.assertFalse(player.isSleeping(), "the cushion does not put the player to sleep");
            helper.assertTrue(Objects.equals(spawn, player.getRespawnConfig()),
                    "the cushion does not set a spawn");

            // The land factor is read again on the cushion, since the block under the player has
            // changed.
            float landOn = FengShui.factor(nether, player);
            before = MurimAttachments.get(player).innerQi();
            qiBefore = MurimAttachments.get(player).qi();
            CultivationLoop.second(player);
            float dense = (MurimAttachments.get(player).innerQi() - before) / landOn;
            float denseQi = MurimAttachments.get(player).qi() - qiBefore;

            // Accepts 1.9 to 2.1 times the bare rate to allow for float rounding. With bare at
            // 0.4, the cushion value must lie between 0.76 and 0.84.
            helper.assertTrue(dense > bare * 1.9f && dense < bare * 2.1f,
                    "inner qi per land unit doubles on the cushion: bare " + bare + " cushion " + dense);
            // The qi refill is not divided by the land factor, so it must double directly.
            helper.assertTrue(denseQi > bareQi * 1.9f && denseQi < bareQi * 2.1f,
                    "the sitting qi refill doubles on the cushion: bare " + bareQi + " cushion " + denseQi);
        } finally {
            // Removes the joined player from the server's list even when an assertion fails.
            nether.getServer().getPlayerList().remove(player);
        }
        helper.succeed();
    }

    /** A test player placed in the Nether over an embedded connection. */
    private static ServerPlayer netherCultivator(ServerLevel nether) {
        // A new random UUID on each call, so repeated runs do not collide with an existing player.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "nether-cushion"), false);
        ServerPlayer player = new ServerPlayer(nether.getServer(), nether, cookie.gameProfile(), cookie.clientInformation());
        // A serverbound Connection wrapped in an EmbeddedChannel, an in-memory Netty channel, so
        // packets sent to the player never reach a real network.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // placeNewPlayer puts the player into the given Nether level and into the server's player
        // list.
        nether.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        return player;
    }

    /**
     * Reads a template's raw NBT from the classpath and returns the Name of every palette entry,
     * in palette order.
     */
    private static List<String> paletteNames(String structure) {
        // Maps a path such as village/demonic_nether_village/center to
        // /data/murimcraft/structure/village/demonic_nether_village/center.nbt.
        String path = "/data/murimcraft/structure/" + structure + ".nbt";
        try (InputStream in = NetherGameTests.class.getResourceAsStream(path)) {
            // A missing resource becomes an IllegalStateException naming the path, which fails the
            // calling test.
            if (in == null) {
                throw new IllegalStateException("missing " + path);
            }
            // Structure files are gzip-compressed NBT. The unlimited accounter sets no size cap on
            // the read.
            CompoundTag root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            ListTag palette = root.getListOrEmpty("palette");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < palette.size(); i++) {
                // An entry without a Name yields an empty string rather than being skipped, so the
                // list keeps one name per palette entry.
                names.add(palette.getCompoundOrEmpty(i).getStringOr("Name", ""));
            }
            return names;
        } catch (IOException e) {
            // Read errors are wrapped the same way, keeping the cause.
            throw new IllegalStateException("unreadable " + path, e);
        }
    }

    /**
     * The granary processor keeps the nether_granary hook, and a placed supply
     * yard accepts caravan cargo.
     */
    private static void granary(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        StructureTemplate template = level.getStructureManager().getOrCreate(
                Identifier.fromNamespaceAndPath("murimcraft",
                        "village/demonic_nether_village/poi/supply_yard"));
        // Granary blocks in template coordinates. Only the first one is fed through the processor.
        List<StructureTemplate.StructureBlockInfo> granaries = template.filterBlocks(
                BlockPos.ZERO, new StructurePlaceSettings(), NetherGranaryBlock.BLOCK.get());
        helper.assertFalse(granaries.isEmpty(), "supply yard granary");
        // processBlock is called directly, with zero offsets and the same info as raw and current
        // input, to test the processor without placing anything.
        StructureTemplate.StructureBlockInfo processed = new NetherGranaryProcessor().processBlock(
                level, BlockPos.ZERO, BlockPos.ZERO, granaries.getFirst(), granaries.getFirst(),
                new StructurePlaceSettings());
        // The processed block's NBT, as a string, must mention nether_granary. Null NBT fails the
        // check.
        helper.assertTrue(processed.nbt() != null && processed.nbt().toString().contains("nether_granary"),
                "the granary processor keeps the nether_granary hook");
        helper.assertTrue(processed.state().is(NetherSupply.BLOCK_TAG),
                "the granary block is in #murimcraft:nether_granary");

        BlockPos at = helper.absolutePos(new BlockPos(1, 2, 1));
        // The same processor now runs during a real placement, with entities skipped.
        StructurePlaceSettings place = new StructurePlaceSettings().setIgnoreEntities(true)
                .addProcessor(new NetherGranaryProcessor());
        template.placeInWorld(level, at, at, place, level.getRandom(), 2);
        Container granary = null;
        var size = template.getSize();
        // Walks every position in the placed bounding box, from at to at plus size minus one on
        // each axis.
        for (BlockPos pos : BlockPos.betweenClosed(at, at.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1))) {
            BlockEntity entity = level.getBlockEntity(pos);
            // Takes block entities that are both containers and granaries. If several match, the
            // last one found is kept.
            if (entity instanceof Container container && NetherSupply.isGranary(entity)) {
                helper.assertTrue(entity.getType().builtInRegistryHolder().is(NetherSupply.ENTITY_TAG),
                        "the granary block entity is in #murimcraft:nether_granary");
                granary = container;
            }
        }
        // Fails here, before granary is used, when no match was found.
        helper.assertTrue(granary != null, "the placed supply yard has a container tagged nether_granary");

        // Wheat already in the placed granary is counted first, so the check below looks only at
        // the increase.
        int wheat = granary.countItem(Items.WHEAT);
        // Four-slot cargo holding 10 wheat and 4 bread, with slots 2 and 3 left empty.
        SimpleContainer cargo = new SimpleContainer(4);
        cargo.setItem(0, new ItemStack(Items.WHEAT, 10));
        cargo.setItem(1, new ItemStack(Items.BREAD, 4));
        // deliver returns how many items moved. All 14 must move and wheat must rise by exactly
        // 10, while bread only needs to reach 4, so bread already present does not break the
        // check.
        int moved = NetherSupply.deliver(cargo, granary);
        helper.assertTrue(moved == 14 && granary.countItem(Items.WHEAT) == wheat + 10
                && granary.countItem(Items.BREAD) >= 4,
                "caravan cargo refills the granary");
        helper.succeed();
    }

    /**
     * A corridor planned over a short span: it has a centre line, the lava gap
     * is a bridge, every step is four-connected, and the placed deck is nether
     * road material.
     */
    private static void segment(GameTestHelper helper) {
        BlockPos origin = helper.absolutePos(BlockPos.ZERO);
        int x0 = origin.getX();
        int z0 = origin.getZ();
        // The lava floor lies at this deck height, and the ground two blocks higher.
        int deck = origin.getY() + 4;
        // The boolean marks the lava floor. Ground is unmarked.
        NetherRoads.Floor lava = new NetherRoads.Floor(deck, true);
        NetherRoads.Floor ground = new NetherRoads.Floor(deck + 2, false);
        // A lava gap eleven columns wide across the middle, solid ground either side.
        NetherRoads.Corridor corridor = NetherRoads.plan(x0, z0, x0 + 40, z0,
                (x, z) -> Math.abs(x - (x0 + 20)) < 6 ? lava : ground);
        // plan ran 40 blocks along x at a fixed z. Its floor function returned lava at deck for x
        // from x0 + 15 to x0 + 25 and ground at deck + 2 elsewhere.
        helper.assertTrue(corridor.centre().size() >= 2, "the segment has a centre line");
        // missed counts steps that could not stay within one block. None are allowed.
        helper.assertTrue(corridor.missed() == 0, "steps stay within one block, missed " + corridor.missed());
        boolean bridge = false;
        // ORs every bridge flag, so one bridged step anywhere is enough.
        for (boolean flag : corridor.bridge()) {
            bridge |= flag;
        }
        helper.assertTrue(bridge, "the lava gap is a bridge");
        // Each centre point is an x, z pair. Neighbours must differ by exactly one on one axis,
        // which also rules out repeated points and diagonal steps.
        for (int i = 1; i < corridor.centre().size(); i++) {
            int dx = Math.abs(corridor.centre().get(i)[0] - corridor.centre().get(i - 1)[0]);
            int dz = Math.abs(corridor.centre().get(i)[1] - corridor.centre().get(i - 1)[1]);
            helper.assertTrue(dx + dz == 1, "the centre stays four-connected");
        }
        ServerLevel level = helper.getLevel();
        // Placement is bounded to a box two blocks past the corridor's ends and sides, from x0 - 2
        // to x0 + 42 and from z0 - 2 to z0 + 2. It returns the number of deck blocks laid.
        int laid = NetherRoads.place(level, corridor, x0 - 2, x0 + 42, z0 - 2, z0 + 2, true);
        helper.assertTrue(laid > 0, "the segment places deck blocks");
        // The deck at the middle of the centre line is nether road material.
        int mid = corridor.centre().size() / 2;
        // deck() is indexed like centre() and gives the deck y at each point. With 41 centre
        // points, mid is 20.
        BlockPos surface = new BlockPos(corridor.centre().get(mid)[0], corridor.deck()[mid],
                corridor.centre().get(mid)[1]);
        // Passes for any of the nether road blocks, or for a stair of any kind.
        helper.assertTrue(level.getBlockState(surface).is(Blocks.NETHER_BRICKS)
                        || level.getBlockState(surface).is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                        || level.getBlockState(surface).is(Blocks.BLACKSTONE)
                        || level.getBlockState(surface).getBlock() instanceof StairBlock,
                "the deck is nether road material at " + surface + " found "
                        + level.getBlockState(surface));
        helper.succeed();
    }

    /**
     * Surveys the nether road links for seed 20261003 on a separate thread and
     * waits up to twelve minutes for the result.
     */
    private static void links(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The executor starts a new daemon thread for each task, so the survey runs off the server
        // thread and an unfinished survey does not keep the JVM alive.
        CompletableFuture<NetherRoads.Survey> future = CompletableFuture
                .supplyAsync(() -> survey(level), runnable -> {
                    Thread thread = new Thread(runnable, "Murimcraft nether roads");
                    thread.setDaemon(true);
                    thread.start();
                });
        // Wall-clock start for the time limit, independent of how many ticks pass.
        long began = System.currentTimeMillis();
        // succeedWhen runs this check again on later ticks while it fails. An unfinished survey
        // fails at the isDone assertion.
        helper.succeedWhen(() -> {
            // Poll the survey, giving up after twelve minutes.
            if (!future.isDone()) {
                // 720000 ms is twelve minutes. Past that point the future is cancelled and the
                // check throws.
                if (System.currentTimeMillis() - began > 720_000L) {
                    future.cancel(true);
                    throw new IllegalStateException("nether road survey took more than 12 min");
                }
                try {
                    // Sleeps 30 ms on the polling thread so an unfinished survey is not polled in
                    // a tight loop. An interrupt is set again on the thread rather than swallowed.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            helper.assertTrue(future.isDone(), "nether roads are still being counted");
            // join returns the finished survey, or rethrows a survey failure wrapped in a
            // CompletionException.
            NetherRoads.Survey survey = future.join();
            helper.assertTrue(survey.ends() > 0, "seed 20261003 admits nether cult ends");
            helper.assertTrue(survey.links() > 0, "seed 20261003 links neighbouring nether cells");
        });
    }

    /** Surveys the nether roads over fresh overworld and nether generators, seed 20261003. */
    private static NetherRoads.Survey survey(ServerLevel level) {
        // The fixed seed drives both generators' noise and is also passed to NetherRoads.survey.
        long seed = 20_261_003L;
        var registries = level.registryAccess();
        // The overworld generator and its noise state come from the RoadGameTests helpers.
        NoiseBasedChunkGenerator overworld = (NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);
        RandomState overworldState = RoadGameTests.overworldState(level, seed);
        Holder.Reference<NoiseGeneratorSettings> netherSettings = registries
                .lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(NoiseGeneratorSettings.NETHER);
        // A fresh nether generator built from the vanilla NETHER biome preset and noise settings,
        // separate from the running level's generator.
        NoiseBasedChunkGenerator nether = new NoiseBasedChunkGenerator(
                MultiNoiseBiomeSource.createFromPreset(registries
                        .lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                        .getOrThrow(MultiNoiseBiomeSourceParameterLists.NETHER)),
                netherSettings);
        // Noise state for that generator, built from the same seed.
        RandomState netherState = RandomState.create(netherSettings.value(),
                registries.lookupOrThrow(Registries.NOISE), seed);
        // The live Nether level is passed along with the fresh generators.
        ServerLevel netherLevel = level.getServer().getLevel(Level.NETHER);
        NetherRoads.Survey survey = NetherRoads.survey(seed, registries,
                overworld, overworldState, level,
                nether, netherState, netherLevel);
        // Logs links, missed and ends so the counts can be read from the server log.
        Murimcraft.LOGGER.info("NETHER ROADS seed={} links={} missed={} ends={}",
                seed, survey.links(), survey.missed(), survey.ends());
        return survey;
    }

    /**
     * Times generating one nether chunk with the roads suspended and another with
     * them on, and logs both.
     */
    private static void perf(GameTestHelper helper) {
        ServerLevel nether = helper.getLevel().getServer().getLevel(Level.NETHER);
        // Warm up chunk generation before timing.
        nether.getChunkSource().getChunk(2390, 2400, ChunkStatus.FULL, true);

        // Roads are off for the first timed chunk. The timed chunks 2400 and 2404 differ from the
        // warm-up chunk and from each other, so neither timing reuses the warm-up chunk.
        NetherRoads.suspend(true);
        long began = System.nanoTime();
        nether.getChunkSource().getChunk(2400, 2400, ChunkStatus.FULL, true);
        // Nanoseconds divided by 1,000,000 give whole milliseconds: 3,400,000 ns becomes 3 ms.
        long off = (System.nanoTime() - began) / 1_000_000L;
        NetherRoads.suspend(false);

        began = System.nanoTime();
        nether.getChunkSource().getChunk(2404, 2400, ChunkStatus.FULL, true);
        long on = (System.nanoTime() - began) / 1_000_000L;
        NetherRoads.suspend(false);

        Murimcraft.LOGGER.info("MURIM_PERF nether_chunk_ms roads_off={} roads_on={}", off, on);
        // The timings are only logged and checked to be non-negative. The off and on values are
        // not compared.
        helper.assertTrue(off >= 0 && on >= 0, "both chunk timings were recorded");
        helper.succeed();
    }

}
