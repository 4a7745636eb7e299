/*
 * Registers three village game tests. The generation test builds a demonic village structure start
 * on a worker thread, then places it one chunk at a time over several ticks, with a time budget
 * for each tick. The chunks it places are held until placement ends or fails, and the village's
 * people are then checked and discarded. The reactions test checks how sect villagers regard
 * players of different sects, along with trading, kill deeds and the warrior target goal. The
 * warriors test waits until a warrior targets and wounds a zombie.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.road.RoadElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Villages: structures place, the villagers behave, orthodoxy has enemies.

final class VillageGameTests {

    private VillageGameTests() {
    }

    static void register() {
        CoreGameTests.testOwnBatch("villages_generate", 6000, VillageGameTests::generate);
        CoreGameTests.test("villages_faction_reactions", 60, VillageGameTests::reactions);
        CoreGameTests.test("villages_warriors_fight_monsters", 200, 4,
                VillageGameTests::warriors);
    }

    private static void generate(GameTestHelper helper) {
        new GenerateJob(helper).step();
    }

    /**
     * Keeps the generation state between ticks, because step reschedules itself through
     * CoreGameTests.later until every chunk is placed.
     */
    private static final class GenerateJob {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final ChunkGenerator generator;
        private final RandomState rs;
        private final CompletableFuture<StructureStart> future;
        private final ArrayList<ChunkPos> chunks = new ArrayList<>();
        private final HashSet<ChunkPos> held = new HashSet<>();
        /**
         * A one-element array handed to OffTick.noteSlice on each slice; its first element is
         * logged as max_ms once placement finishes.
         */
        private final long[] maxMs = {0L};
        /**
         * Created on the first step and then reused, so every later step restores and marks the
         * same pin.
         */
        private OffTick.RandomPin pin;
        private StructureStart start;
        /**
         * Index into chunks of the next chunk to place; it carries over between steps so each
         * slice resumes where the last one stopped.
         */
        private int cursor;
        /**
         * Set once all chunks are placed; the finally block releases the held chunks only then,
         * because earlier slices still need them.
         */
        private boolean placed;

        GenerateJob(GameTestHelper helper) {
            this.helper = helper;
            level = helper.getLevel();
            generator = RoadGameTests.overworldGenerator(level);
            rs = RoadGameTests.overworldState(level, 5);
            ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE,
                    VillageGameTests.id("demonic_village"));
            Holder.Reference<Structure> holder = level.registryAccess()
                    .lookupOrThrow(Registries.STRUCTURE).getOrThrow(key);
            // The chunk containing this position, (512, 560) since 8192/16 = 512 and 8960/16 =
            // 560, is passed to generate as the structure's chunk.
            BlockPos at = new BlockPos(8192, 0, 8960);
            RegistryAccess registries = level.registryAccess();
            ResourceKey<Level> dimension = level.dimension();
            StructureTemplateManager structures = level.getStructureManager();
            // Generation runs on OffTick.worker rather than the server thread; step polls the
            // future each tick instead of blocking on it.
            future = CompletableFuture.supplyAsync(
                    () -> holder.value().generate(holder, dimension, registries,
                            generator, generator.getBiomeSource(), rs, structures, 5,
                            ChunkPos.containing(at), 0, level, b -> true),
                    OffTick.worker());
        }

        void step() {
            long began = System.nanoTime();
            if (pin == null) {
                pin = new OffTick.RandomPin(level.getRandom());
            }
            // Restored on every step and marked before each return that reschedules.
            pin.restore();
            try {
                if (start == null) {
                    // While generation is still running, the step marks the pin, yields and tries
                    // again next tick without touching any chunks.
                    if (!future.isDone()) {
                        pin.mark();
                        RoadGameTests.yieldTick();
                        CoreGameTests.later(helper, 1, this::step);
                        return;
                    }
                    start = future.join();
                    helper.assertTrue(start.isValid(), "demonic_village generates");
                    int pieces = start.getPieces().size();
                    helper.assertTrue(pieces >= 8,
                            "the village has streets and houses round the outpost, pieces: "
                                    + pieces);
                    BoundingBox box = start.getBoundingBox();
                    // The bounding box corners become a closed chunk range; for example, minX 8100
                    // floors to chunk x 506, and every chunk between the corners is queued once.
                    ChunkPos min = ChunkPos.containing(
                            new BlockPos(box.minX(), 0, box.minZ()));
                    ChunkPos max = ChunkPos.containing(
                            new BlockPos(box.maxX(), 0, box.maxZ()));
                    ChunkPos.rangeClosed(min, max).forEach(chunks::add);
                }
                // 20,000,000 ns, so each slice gets a budget of 20 ms.
                long deadline = began + 20_000_000L;
                // Set only while pieces are being placed, and removed on every exit path:
                // rescheduling, finishing and the catch block.
                RoadElement.TEST_STATE.set(rs);
                while (cursor < chunks.size()
                        && (System.nanoTime() <= deadline || cursor <= 0)) {
                    ChunkPos c = chunks.get(cursor);
                    // held is a set, so a chunk is held only once even though it is revisited on
                    // no later slice.
                    if (held.add(c)) {
                        OffTick.hold(level, c);
                    }
                    // Limits placement to one chunk column, from the level's minimum Y up to its
                    // maximum Y plus one.
                    start.placeInChunk(level, level.structureManager(), generator,
                            level.getRandom(),
                            new BoundingBox(c.getMinBlockX(), level.getMinY(),
                                    c.getMinBlockZ(), c.getMaxBlockX(),
                                    level.getMaxY() + 1, c.getMaxBlockZ()),
                            c);
                    cursor++;
                }
                pin.mark();
                OffTick.noteSlice("villages_generate", began, maxMs);
                // Chunks still remain, so the thread-local is cleared and another slice is queued
                // for the next tick.
                if (cursor < chunks.size()) {
                    RoadElement.TEST_STATE.remove();
                    CoreGameTests.later(helper, 1, this::step);
                    return;
                }
                // Checks run once, on the step that places the last chunk; after that placed is
                // true and the finally block releases the chunks.
                if (!placed) {
                    placed = true;
                    RoadElement.TEST_STATE.remove();

                    BoundingBox box = start.getBoundingBox();
                    List<SectVillager> people = level.getEntitiesOfClass(
                            SectVillager.class, AABB.of(box).inflate(2));
                    long warriors = people.stream().filter(SectVillager::isWarrior).count();
                    // Every villager that is not a warrior counts as an ordinary villager.
                    long villagers = people.size() - warriors;
                    helper.assertTrue(warriors >= 2,
                            "warriors guard the village, found " + warriors);
                    helper.assertTrue(villagers >= 1,
                            "cult villagers live in it, found " + villagers + " in "
                                    + String.valueOf(start.getPieces().stream()
                                    .map(Object::toString)
                                    .map(t -> t.replaceAll(".*Element\\[|\\].*", ""))
                                    .toList()));
                    helper.assertTrue(people.stream().allMatch(p -> p.sect().equals(
                                    id("heavenly_demon")) && p.isPersistenceRequired()
                                            && p.hasHome()),
                            "all are persistent Divine Cult members with a home");
                    helper.assertTrue(people.stream().filter(SectVillager::isWarrior)
                                    .allMatch(w -> !w.getMainHandItem().isEmpty()),
                            "warriors are armed");
                    // The people are discarded after the checks so they do not outlive the test.
                    people.forEach(p -> p.discard());
                    Murimcraft.LOGGER.info("gametest slices villages_generate max_ms={}",
                            maxMs[0]);
                    helper.succeed();
                }
            } catch (RuntimeException | Error e) {
                RoadElement.TEST_STATE.remove();
                for (ChunkPos c : held) {
                    OffTick.drop(level, c);
                }
                throw e;
            } finally {
                if (placed) {
                    for (ChunkPos c : held) {
                        OffTick.drop(level, c);
                    }
                }
            }
        }
    }

    private static void reactions(GameTestHelper helper) {
        // The villagers stand at x = 1 and x = 3 and the guard at x = 5, so their spawn spots
        // never overlap.
        SectVillager cult = villager(helper, MurimVillages.VILLAGER.get(),
                "heavenly_demon", 1);
        SectVillager hua = villager(helper, MurimVillages.VILLAGER.get(),
                "mount_hua", 3);

        // This player is given no sect, which gives the neutral case.
        ServerPlayer plain = helper.makeMockServerPlayerInLevel();
        ServerPlayer demon = helper.makeMockServerPlayerInLevel();
        ServerPlayer orthodox = helper.makeMockServerPlayerInLevel();
        ServerPlayer bandit = helper.makeMockServerPlayerInLevel();
        MurimAttachments.update(demon,
                c -> c.withSect(Optional.of(id("heavenly_demon"))));
        MurimAttachments.update(orthodox,
                c -> c.withSect(Optional.of(id("wudang"))));
        MurimAttachments.update(bandit,
                c -> c.withSect(Optional.of(id("green_forest"))));

        helper.assertTrue(cult.regard(demon) == Standing.Attitude.FRIENDLY,
                "the Cult welcomes its own");
        helper.assertTrue(cult.regard(plain) == Standing.Attitude.NEUTRAL,
                "and shrugs at the unaffiliated");
        helper.assertTrue(cult.regard(orthodox) == Standing.Attitude.HOSTILE,
                "but turns on the orthodox");
        helper.assertTrue(cult.regard(bandit) == Standing.Attitude.HOSTILE,
                "and on other dark sects");

        helper.assertTrue(hua.regard(demon) == Standing.Attitude.HOSTILE,
                "orthodox villagers turn on demonic cultivators");
        helper.assertTrue(hua.regard(orthodox) == Standing.Attitude.FRIENDLY,
                "and welcome fellow orthodox");
        helper.assertTrue(hua.regard(bandit) == Standing.Attitude.NEUTRAL,
                "and only frown at the Green Forest");

        helper.assertFalse(cult.getOffers().isEmpty(), "cult villagers trade");
        // The kill deeds must equal this one-entry map exactly; any extra deed makes the check
        // fail.
        helper.assertTrue(Factions.killDeeds(cult)
                        .equals(Map.of("kill_member", Factions.DEMONIC)),
                "killing one is kill_member");

        SectVillager guard = villager(helper, MurimVillages.WARRIOR.get(),
                "heavenly_demon", 5);
        helper.assertTrue(guard.targetSelector.getAvailableGoals().stream()
                        .anyMatch(g -> g.getGoal()
                                instanceof NearestAttackableTargetGoal),
                "warriors hunt");
        // The four mock players are passed to CombatGameTests.done along with the helper.
        CombatGameTests.done(helper, plain, demon, orthodox, bandit);
    }

    private static void warriors(GameTestHelper helper) {
        SectVillager warrior = villager(helper, MurimVillages.WARRIOR.get(),
                "wudang", 1);
        // The zombie spawns four blocks along x from the warrior at 1.5.
        Zombie zombie = helper.spawn(EntityType.ZOMBIE, new Vec3(5.5, 1, 1.5));
        // succeedWhen re-runs these assertions each tick until both pass or the test's timeout
        // runs out.
        helper.succeedWhen(() -> {
            helper.assertTrue(warrior.getTarget() == zombie,
                    "the warrior targets the zombie");
            helper.assertTrue(zombie.getHealth() < zombie.getMaxHealth()
                            || !zombie.isAlive(),
                    "and strikes it");
        });
    }

    /**
     * Spawns a villager of the given type at (x + 0.5, 1, 1.5), sets its sect, and gives it an
     * iron sword if isWarrior reports it as a warrior after spawning.
     */
    private static SectVillager villager(GameTestHelper helper,
                                         EntityType<SectVillager> type,
                                         String sect, int x) {
        SectVillager v = helper.spawn(type, new Vec3(x + 0.5, 1, 1.5));
        v.setSect(id(sect));
        if (v.isWarrior()) {
            v.setItemSlot(EquipmentSlot.MAINHAND,
                    new ItemStack(Items.IRON_SWORD));
        }
        return v;
    }

    /**
     * Builds an identifier in the murimcraft namespace, used for both the structure key and the
     * sect ids.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
