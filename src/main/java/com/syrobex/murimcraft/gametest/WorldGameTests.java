/*
 * Registers and runs server GameTests that check chunk qi draining and refilling, mob realms, and
 * formation diagrams around a core block. `register` calls `test` once per case. Each call puts
 * the test consumer into the `FUNCTIONS` deferred register and records a `Spec` under the same
 * path. When `RegisterGameTestsEvent` later fires, `onRegisterTests` turns every recorded `Spec`
 * into a `FunctionGameTestInstance` whose function key is that same path. All tests share one
 * "world" environment and the empty structure. The helpers `zombie`, `core` and `cultivator` build
 * the mobs, formation cores and sect players that the test bodies then drive directly.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.world.ChunkQi;
import com.syrobex.murimcraft.world.FengShui;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;
import com.syrobex.murimcraft.world.WorldContent;
import com.syrobex.murimcraft.world.formation.Formation;
import com.syrobex.murimcraft.world.formation.FormationCore;
import com.syrobex.murimcraft.world.formation.Formations;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Server GameTests for the land's qi and everything stood on it: feng shui drain,
 * mob realms, and formation diagrams.
 */
public final class WorldGameTests {

    /**
     * Holds the test consumers under the "murimcraft" namespace. Each entry's supplier returns the
     * lambda given to `test`, and its path must equal the `Spec` name so that the key built in
     * `onRegisterTests` resolves to it.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
        DeferredRegister.create(Registries.TEST_FUNCTION, "murimcraft");

    /**
     * Every test runs on the empty structure and builds its own blocks in code; the per-test
     * padding is what leaves room around it.
     */
    private static final Identifier EMPTY_STRUCTURE =
        Identifier.withDefaultNamespace("empty");

    private WorldGameTests() {}

    /**
     * Ties the two halves of a test together: the same `path` is used as the registered function
     * name and as the test id built later from `SPECS`. `maxTicks` becomes the time limit and
     * `padding` the space around the test.
     */
    static void test(String path, int maxTicks, int padding, Consumer<GameTestHelper> test) {
        FUNCTIONS.register(path, () -> test);
        SPECS.add(new Spec(path, maxTicks, padding));
    }

    /**
     * All `test` calls run before the register is attached and the listener is added, so `SPECS`
     * is complete by the time `onRegisterTests` reads it.
     */
    public static void register(IEventBus modBus) {
        test("feng_shui_meditation_drains", 20, 0, WorldGameTests::fengShuiDrain);
        test("feng_shui_blocks_shape_land", 20, 24, WorldGameTests::fengShuiBlocks);
        test("mob_realm_applied_once", 20, 0, WorldGameTests::mobRealmOnce);
        test("mob_realm_rolled_on_spawn", 20, 0, WorldGameTests::mobRealmRolled);
        test("mob_elite_aura", 20, 12, WorldGameTests::mobEliteAura);
        test("formation_permissions", 20, 14, WorldGameTests::formationPermissions);
        test("formation_gathering_lifecycle", 20, 14, WorldGameTests::formationGathering);
        test("formation_any_turn", 20, 6, WorldGameTests::formationAnyTurn);
        test("formation_killing_and_ward", 20, 14, WorldGameTests::formationKillingWard);

        FUNCTIONS.register(modBus);
        modBus.addListener(WorldGameTests::onRegisterTests);
    }

    /**
     * One recorded test, kept until the test registration event turns it into an instance.
     */
    private record Spec(String name, int maxTicks, int padding) {}

    /**
     * Filled only by `test`, in registration order, and read in full by `onRegisterTests`.
     */
    private static final List<Spec> SPECS = new ArrayList<>();

    private static void onRegisterTests(RegisterGameTestsEvent event) {
        // A single environment is registered here and shared by every test in this class.
        Holder<TestEnvironmentDefinition<?>> env =
            event.registerEnvironment(id("world"));
        for (Spec spec : SPECS) {
            // Each test points at the test-function key of its own name. `maxTicks` is the time
            // limit and the spec's padding is the last argument; the remaining `TestData` values
            // are the same for every test.
            MurimGameTests.registerTest(event, id(spec.name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(spec.name)),
                new TestData(env, EMPTY_STRUCTURE, spec.maxTicks, 0, true, Rotation.NONE,
                    false, 1, 1, false, spec.padding)));
        }
    }

    // ══ FENG SHUI ═══════════════════════════════════════════════════════════

    private static void fengShuiDrain(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The cultivator gets realm 2 and a sect before the chunk is read, so the meditation below
        // runs for a set-up player.
        MurimAttachments.update(player, c -> c.withRealm(2)
            .withSect(Optional.of(id("mount_hua"))));

        LevelChunk chunk = level.getChunkAt(player.blockPosition());
        // The chunk's qi before any meditation.
        ChunkQi before = FengShui.read(level, chunk);
        // Every element must start at a capacity of at least 10, not only the two that are
        // drained.
        for (ElementTable.Element e : ElementTable.Element.values()) {
            helper.assertTrue(before.capacity(e) >= 10.0f,
                "capacity at least the base");
        }
        // Clears the save flag first, so the `isUnsaved` check below can only pass if `meditate`
        // itself marked the chunk.
        chunk.tryMarkSaved(); // start the save flag from a known state

        // Meditates with 10 and 1.0f and requires the returned factor to lie between 0.5 and 1.75
        // inclusive.
        float factor = FengShui.meditate(level, player, 10, 1.0f);
        helper.assertTrue(factor >= 0.5f && factor <= 1.75f,
            "factor in range: " + factor);
        // The debt lives in the chunk now.
        ChunkQi after = chunk.getData(WorldContent.CHUNK_QI);
        helper.assertTrue(chunk.isUnsaved(), "draining marks the chunk for saving");
        // Spent energy is the before value minus the after value. Wood must drop by 2.5, capped at
        // what was there: with 8.0 wood the drop is 2.5 and 5.5 is left, while with 1.0 wood the
        // drop is 1.0. Water, as wood's mother, must drop by half that cap, 1.25.
        float woodSpent = before.energy(ElementTable.Element.WOOD)
            - after.energy(ElementTable.Element.WOOD);
        float waterSpent = before.energy(ElementTable.Element.WATER)
            - after.energy(ElementTable.Element.WATER);
        helper.assertTrue(Math.abs(woodSpent - Math.min(2.5f,
            before.energy(ElementTable.Element.WOOD))) < 0.001f,
            "wood drained 2.5, got " + woodSpent);
        helper.assertTrue(Math.abs(waterSpent - Math.min(1.25f,
            before.energy(ElementTable.Element.WATER))) < 0.001f,
            "water (mother) drained 1.25, got " + waterSpent);
        // Fire is neither the drained element nor its mother, so its energy must not move beyond
        // the 0.001 tolerance.
        helper.assertTrue(Math.abs(after.energy(ElementTable.Element.FIRE)
            - before.energy(ElementTable.Element.FIRE)) < 0.001f, "fire untouched");

        // The attachment survives an NBT round trip.
        ChunkQi decoded = ChunkQi.MAP_CODEC.codec()
            .parse(NbtOps.INSTANCE, ChunkQi.MAP_CODEC.codec()
                .encodeStart(NbtOps.INSTANCE, after).getOrThrow()).getOrThrow();
        // The value is encoded to an NBT tag and parsed back through the map codec's codec.
        // `getOrThrow` fails the test on any codec error, and the decoded record must equal the
        // original exactly.
        helper.assertTrue(decoded.equals(after), "the attachment round-trips");

        // A day in the world refills the land.
        ChunkQi dayLater = after.at(after.updated() + 24000L);
        // 24000 ticks is one Minecraft day, so `at` is asked for the state one day after the last
        // update. Wood must be exactly back at capacity, not merely close to it.
        helper.assertTrue(dayLater.energy(ElementTable.Element.WOOD)
            == dayLater.capacity(ElementTable.Element.WOOD), "full after a day");
        helper.succeed();
    }

    private static void fengShuiBlocks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Cover the chunk's surface with moss and compare its wood capacity.
        LevelChunk chunk = level.getChunkAt(helper.absolutePos(BlockPos.ZERO));
        ChunkPos cp = chunk.getPos();
        // Each read is preceded by a reset to `UNSURVEYED`, so the bare and mossy figures come
        // from separate readings of the chunk.
        chunk.setData(WorldContent.CHUNK_QI, ChunkQi.UNSURVEYED);
        float bare = FengShui.read(level, chunk).capacity(ElementTable.Element.WOOD);
        List<BlockPos> moss = new ArrayList<>();
        // Lays a 4 by 4 grid of 16 moss blocks at chunk-local offsets 2, 6, 10 and 14 on each
        // axis. For example, with a chunk minimum X of 32 and sx = 1, x is 38 and `x & 15` gives
        // local column 6 for the heightmap lookup. Each block goes one above the `WORLD_SURFACE`
        // height.
        for (int sx = 0; sx < 4; sx++) for (int sz = 0; sz < 4; sz++) {
            int x = cp.getMinBlockX() + 2 + sx * 4;
            int z = cp.getMinBlockZ() + 2 + sz * 4;
            BlockPos pos = new BlockPos(x,
                chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15) + 1, z);
            level.setBlockAndUpdate(pos, Blocks.MOSS_BLOCK.defaultBlockState());
            moss.add(pos);
        }
        chunk.setData(WorldContent.CHUNK_QI, ChunkQi.UNSURVEYED);
        float mossy = FengShui.read(level, chunk).capacity(ElementTable.Element.WOOD);
        // Removes the moss and resets the chunk data before asserting, so a failed assertion does
        // not leave the altered land behind.
        for (BlockPos pos : moss) {
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        chunk.setData(WorldContent.CHUNK_QI, ChunkQi.UNSURVEYED);
        helper.assertTrue(mossy > bare, "moss adds wood: " + bare + " -> " + mossy);
        helper.succeed();
    }

    // ══ MOB CULTIVATION ═════════════════════════════════════════════════════

    private static Zombie zombie(GameTestHelper helper, BlockPos at, MobRealm realm) {
        // The zombie is created but not added to the level; callers add it with `addFreshEntity`
        // only when a test needs it in the world. A null `realm` leaves it uncultivated.
        Zombie z = EntityType.ZOMBIE.create(helper.getLevel(), EntitySpawnReason.MOB_SUMMONED);
        z.setNoAi(true); // still — positions exact, attacks never fire
        // `getBottomCenter` gives the centre of the block's floor in test-relative space, and
        // `absoluteVec` moves that point into world coordinates.
        z.snapTo(helper.absoluteVec(at.getBottomCenter()));
        if (realm != null) MobCultivation.apply(z, realm);
        return z;
    }

    private static void mobRealmOnce(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // realm 4: max health x2.6 on a 20-health zombie
        Zombie z = zombie(helper, new BlockPos(0, 1, 0), new MobRealm(4, false));
        // 20 base health times 2.6 is 52; the comparison allows 0.001 for float error.
        helper.assertTrue(Math.abs(z.getMaxHealth() - 52.0) < 0.001,
            "max health x2.6: " + z.getMaxHealth());
        helper.assertTrue(z.getHealth() == z.getMaxHealth(), "a new mob is at full health");
        helper.assertTrue(MurimAttachments.get(z).realm() == 4, "cultivation realm set");

        MobCultivation.apply(z, new MobRealm(7, true)); // second application — must not stack
        // The stored mob realm must still be the first one, realm 4 and not elite, rather than the
        // realm 7 elite just applied.
        helper.assertTrue(z.getData(WorldContent.MOB_REALM).realm() == 4,
            "a second apply changes nothing");

        // Save and reload — no re-roll, no second health modifier, no healing. The damage is
        // kept across the round trip; the max health it was dealt against is restored whole.
        z.setHealth(10);
        // Saves the zombie with registry access and rebuilds it from the result with
        // `EntitySpawnReason.LOAD`, as a chunk reload would. `ProblemReporter.DISCARDING` drops
        // any reported problems instead of failing on them.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        z.save(out);
        Entity loaded = EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult()),
            level, EntitySpawnReason.LOAD).orElseThrow();
        level.addFreshEntity(loaded);
        Zombie back = (Zombie) loaded;
        // Health 10 out of 52 must come back as 10, and the reloaded max health must match the
        // original 52.
        helper.assertTrue(back.getHealth() == 10, "not healed on reload: " + back.getHealth());
        helper.assertTrue(back.getMaxHealth() == z.getMaxHealth(), "same max health");
        helper.assertTrue(back.getData(WorldContent.MOB_REALM).equals(new MobRealm(4, false)),
            "realm kept");
        // Exactly one modifier on max health means the reload neither re-applied the realm bonus
        // nor lost it.
        helper.assertTrue(back.getAttribute(Attributes.MAX_HEALTH).getModifiers().size() == 1,
            "one modifier");
        // The reloaded copy was added to the level, so it is discarded to keep it out of the other
        // checks.
        back.discard();
        helper.succeed();
    }

    private static void mobRealmRolled(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A zombie natural spawn rolls; COMMAND does not.
        Zombie natural = zombie(helper, new BlockPos(0, 1, 0), null);
        // Runs the spawn finalisation hook directly with `NATURAL` as the reason; the realm roll
        // is checked only by whether any `MOB_REALM` data exists afterwards.
        EventHooks.finalizeMobSpawn(natural, level,
            level.getCurrentDifficultyAt(natural.blockPosition()),
            EntitySpawnReason.NATURAL, null);
        helper.assertTrue(natural.hasData(WorldContent.MOB_REALM),
            "a natural zombie rolled a realm");

        Zombie summoned = zombie(helper, new BlockPos(0, 1, 0), null);
        // The same hook with `COMMAND` as the reason must leave the zombie with no realm data at
        // all.
        EventHooks.finalizeMobSpawn(summoned, level,
            level.getCurrentDifficultyAt(summoned.blockPosition()),
            EntitySpawnReason.COMMAND, null);
        helper.assertFalse(summoned.hasData(WorldContent.MOB_REALM), "/summon stays plain");

        // A pig does not cultivate even from a natural spawn.
        var pig = EntityType.PIG.create(level, EntitySpawnReason.NATURAL);
        // The pig is never positioned, so the difficulty is read at the natural zombie's spot.
        // Only the reason and the entity type differ from the zombie case.
        EventHooks.finalizeMobSpawn(pig, level,
            level.getCurrentDifficultyAt(natural.blockPosition()),
            EntitySpawnReason.NATURAL, null);
        helper.assertFalse(pig.hasData(WorldContent.MOB_REALM), "animals do not cultivate");
        helper.succeed();
    }

    private static void mobEliteAura(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The elite stands at the origin, the grunt 2 blocks east and the far zombie 9 blocks
        // east. The aura must therefore reach 2 blocks but not 9.
        Zombie elite = zombie(helper, new BlockPos(0, 1, 0), new MobRealm(3, true));
        Zombie grunt = zombie(helper, new BlockPos(2, 1, 0), new MobRealm(1, false));
        Zombie far = zombie(helper, new BlockPos(0, 1, 0).east(9), new MobRealm(1, false));
        level.addFreshEntity(elite);
        level.addFreshEntity(grunt);
        level.addFreshEntity(far);

        // `pulse` reports false for a non-elite mob, and true once the elite has emitted its aura.
        helper.assertFalse(MobCultivation.pulse(level, grunt), "a plain mob does not pulse");
        helper.assertTrue(MobCultivation.pulse(level, elite), "the elite pulses");
        helper.assertTrue(grunt.hasEffect(MobEffects.STRENGTH), "grunt strengthened");
        helper.assertFalse(elite.hasEffect(MobEffects.STRENGTH), "not itself");
        helper.assertFalse(far.hasEffect(MobEffects.STRENGTH), "out of range");
        elite.discard();
        grunt.discard();
        far.discard();
        helper.succeed();
    }

    // Places a core owned by owner at (0,1,0) and, if named, the formation's pattern around it.
    private static FormationCore core(GameTestHelper helper, ServerPlayer owner, String formation) {
        BlockPos rel = new BlockPos(0, 1, 0);
        // Calls `setPlacedBy` with the owner as the placer, as a player placement would, before
        // the block entity is read back.
        helper.setBlock(rel, Formations.CORE.get());
        BlockPos abs = helper.absolutePos(rel);
        Formations.CORE.get().setPlacedBy(helper.getLevel(), abs,
            helper.getLevel().getBlockState(abs), owner, ItemStack.EMPTY);
        if (formation != null) {
            Formation f = helper.getLevel().registryAccess()
                .lookupOrThrow(Formation.REGISTRY).getValue(id(formation));
            // Each slot is filled with the first block of its holder set at the slot's unrotated
            // offset from the core.
            for (Formation.Slot slot : f.pattern()) {
                helper.setBlock(rel.offset(slot.offset()), slot.blocks().get(0).value());
            }
        }
        return (FormationCore) helper.getLevel().getBlockEntity(abs);
    }

    private static ServerPlayer cultivator(GameTestHelper helper, int realm, String sect) {
        // The mock player gets the given realm and sect through one attachment update.
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        MurimAttachments.update(p, c -> c.withRealm(realm)
            .withSect(Optional.of(id(sect))));
        // Stand on the core's level — range is measured in the same space.
        p.snapTo(helper.absoluteVec(new Vec3(1.5, 1, 0.5)));
        return p;
    }

    private static void formationPermissions(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = cultivator(helper, 3, "mount_hua");
        ServerPlayer mate = cultivator(helper, 0, "mount_hua");
        ServerPlayer outsider = cultivator(helper, 8, "shaolin");

        FormationCore core = core(helper, owner, "qi_gathering_array");
        owner.discard(); // the owner is not in the arena: sect membership must carry the case
        helper.assertTrue(core.isAlly(mate), "a sect mate is an ally while the owner is away");
        helper.assertFalse(core.isAlly(outsider), "another sect is not");

        // The outsider is realm 8, well above the mate, and still cannot start the array, so the
        // sect check does not depend on realm.
        Formations.use(level, core.getBlockPos(), core, outsider);
        helper.assertFalse(core.active(), "an outsider cannot start it");

        // Realm is the other gate. A realm-0 cultivator is a sect mate and still not enough.
        Formations.use(level, core.getBlockPos(), core, mate);
        helper.assertFalse(core.active(), "realm 0 is below the gathering array's realm 1");
        // Raising the same mate from realm 0 to realm 1 is the only change before the next `use`,
        // which isolates realm as the cause.
        MurimAttachments.update(mate, c -> c.withRealm(1));
        Formations.use(level, core.getBlockPos(), core, mate);
        helper.assertTrue(core.active(), "a realm 1 sect mate starts it");

        // Outsiders cannot break the core; allies can.
        var state = level.getBlockState(core.getBlockPos());
        // Posts a break event on the NeoForge bus directly rather than breaking the block. An
        // outsider's break must come back cancelled, while an ally's must not.
        var outsiderBreak = new net.neoforged.neoforge.event.level.block.BreakBlockEvent(
            level, core.getBlockPos(), state, outsider);
        helper.assertTrue(net.neoforged.neoforge.common.NeoForge.EVENT_BUS
            .post(outsiderBreak).isCanceled(), "outsider cannot break it");
        var mateBreak = new net.neoforged.neoforge.event.level.block.BreakBlockEvent(
            level, core.getBlockPos(), state, mate);
        helper.assertFalse(net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(mateBreak)
            .isCanceled(), "an ally can");

        // Stops the array so it does not keep running after the test passes.
        core.deactivate();
        helper.succeed();
    }

    private static void formationGathering(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = cultivator(helper, 1, "mount_hua");
        ServerPlayer outsider = cultivator(helper, 1, "shaolin");
        FormationCore core = core(helper, owner, "qi_gathering_array");

        // The factor is read before the array starts, as the baseline for the meditation
        // comparison below.
        float before = FengShui.factor(level, owner);
        Formations.use(level, core.getBlockPos(), core, owner);
        helper.assertTrue(core.active(), "started");

        // Inside the diagram: full bonus, for the owner and sect mates only.
        core.pulse(level, true);
        helper.assertTrue(core.active(), "a complete diagram keeps running");
        // The bonus is compared exactly: 0.5 for the owner inside the diagram, 0.0 for a player of
        // another sect.
        helper.assertTrue(Formations.gathering(level, owner) == 0.5f,
            "ally inside gets +0.5");
        helper.assertTrue(Formations.gathering(level, outsider) == 0.0f,
            "outsiders get nothing");

        // The factor actually moves — read against the meditation.
        float during = FengShui.meditate(level, owner, 1, 1.0f);
        // Meditation must report the baseline plus the array's 0.5, within 0.05.
        helper.assertTrue(Math.abs(during - before - 0.5f) < 0.05f,
            "meditation factor +0.5: " + before + " -> " + during);

        // Break one stone: the array stops and the bonus with it.
        helper.setBlock(new BlockPos(3, 1, 0), Blocks.AIR);
        core.pulse(level, true);
        helper.assertFalse(core.active(), "a broken diagram stops the array");
        helper.assertTrue(Formations.gathering(level, owner) == 0.0f, "and its bonus");
        helper.succeed();
    }

    private static void formationKillingWard(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = cultivator(helper, 4, "namgung");

        // Killing array: hurts monsters in range, spares animals.
        FormationCore core = core(helper, owner, "killing_array");
        // The zombie at (1, 2, 2) and the pig at (-1.5, 2, -1.5) both stand inside the array. Only
        // the type differs between them.
        Zombie z = zombie(helper, new BlockPos(1, 2, 2), null);
        var pig = EntityType.PIG.create(level, EntitySpawnReason.MOB_SUMMONED);
        pig.snapTo(helper.absoluteVec(new Vec3(-1.5, 2, -1.5))); // inside the array, still an animal
        level.addFreshEntity(z);
        level.addFreshEntity(pig);

        Formations.use(level, core.getBlockPos(), core, owner);
        // realm-4 owner, 3 base damage
        ChunkQi land = FengShui.read(level,
            level.getChunkAt(core.getBlockPos()));
        core.pulse(level, true);
        // A plain zombie has 20 max health, so 6 damage from a realm-4 owner, 3 × (1 + 0.25 × 4),
        // must leave it at 14 or less.
        helper.assertTrue(z.getHealth() <= z.getMaxHealth() - 6f + 0.001f,
            "3 x (1 + 0.25 x 4) = 6 damage: " + z.getHealth());
        helper.assertTrue(pig.getHealth() == pig.getMaxHealth(), "animals are never targets");
        // The upkeep fell on the chunk's qi.
        ChunkQi after = level.getChunkAt(core.getBlockPos()).getData(WorldContent.CHUNK_QI);
        helper.assertTrue(after.total() < land.total(), "upkeep paid from the land");
        core.deactivate();

        // Clear the killing array around the core and lay out the protective ward.
        for (int x = -4; x <= 4; x++) for (int zz = -4; zz <= 4; zz++) {
            if (x == 0 && zz == 0) continue;
            helper.setBlock(new BlockPos(x, 1, zz), Blocks.AIR);
        }
        Formation ward = level.registryAccess().lookupOrThrow(Formation.REGISTRY)
            .getValue(id("protective_ward"));
        // The ward is laid with the first block of each slot at its unrotated offset, the same way
        // `core` lays a named formation.
        for (Formation.Slot slot : ward.pattern()) {
            helper.setBlock(new BlockPos(0, 1, 0).offset(slot.offset()), slot.blocks().get(0).value());
        }
        // The same core is reused; `use` is called again after the earlier `deactivate`.
        Formations.use(level, core.getBlockPos(), core, owner);
        helper.assertTrue(core.active(), "ward started");
        core.pulse(level, true);
        // The zombie must both carry slowness and have a horizontal speed whose square exceeds
        // 0.1, that is, above about 0.32 blocks per tick.
        helper.assertTrue(z.hasEffect(MobEffects.SLOWNESS) && z.getDeltaMovement().horizontalDistanceSqr() > 0.1,
            "the ward pushes and slows monsters");
        // A natural monster spawn inside the ward radius is refused.
        Zombie spawning = zombie(helper, new BlockPos(2, 2, -2), null);
        var ev = new net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent(spawning, level,
            spawning.getX(), spawning.getY(), spawning.getZ(), level.getCurrentDifficultyAt(spawning.blockPosition()),
            EntitySpawnReason.NATURAL, null, null);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(ev);
        helper.assertTrue(ev.isSpawnCancelled(), "natural monster spawns are refused inside the ward");
        core.deactivate();
        z.discard();
        pig.discard();
        helper.succeed();
    }

    private static void formationAnyTurn(GameTestHelper helper) {
        // A one-slot formation matches with its offset turned any way around the core.
        BlockPos core = helper.absolutePos(new BlockPos(0, 1, 0));
        BlockPos offset = new BlockPos(3, 0, 1);
        // Builds a formation in code with a single gold-block slot at (3, 0, 1), without going
        // through the registry.
        var f = new Formation(Formation.Effect.QI_GATHERING, 4, 0, 0.0f, 0.0f,
            List.of(new Formation.Slot(offset,
                net.minecraft.core.HolderSet.direct(Blocks.GOLD_BLOCK.builtInRegistryHolder()))));

        // Each turn moves the one slot to a different place. Clockwise 90 turns (3, 0, 1) into
        // (-1, 0, 3), 180 turns it into (-3, 0, -1), and counterclockwise 90 turns it into (1, 0,
        // -3). The two-argument `missing` must accept all three.
        for (var turn : new net.minecraft.world.level.block.Rotation[] {
            net.minecraft.world.level.block.Rotation.CLOCKWISE_90,
            net.minecraft.world.level.block.Rotation.CLOCKWISE_180,
            net.minecraft.world.level.block.Rotation.COUNTERCLOCKWISE_90 }) {
            BlockPos at = core.offset(offset.rotate(turn));
            helper.getLevel().setBlockAndUpdate(at, Blocks.GOLD_BLOCK.defaultBlockState());
            helper.assertTrue(f.missing(helper.getLevel(), core).isEmpty(), "matches turned " + turn);
            // Turned back, the stone is out of place again — one slot missing.
            helper.assertTrue(f.missing(helper.getLevel(), core,
                net.minecraft.world.level.block.Rotation.NONE).size() == 1, "not unturned at " + turn);
            // Clears the gold block so the next turn starts with nothing in place.
            helper.getLevel().setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        }

        // At an offset that is no turn of the slot's, nothing fits.
        helper.getLevel().setBlockAndUpdate(core.offset(2, 0, 2), Blocks.GOLD_BLOCK.defaultBlockState());
        helper.assertTrue(f.missing(helper.getLevel(), core).size() == 1, "a misplaced block does not count");
        helper.getLevel().setBlockAndUpdate(core.offset(2, 0, 2), Blocks.AIR.defaultBlockState());
        helper.succeed();
    }

    /**
     * Builds identifiers in the "murimcraft" namespace for test names, sects and formations alike.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
