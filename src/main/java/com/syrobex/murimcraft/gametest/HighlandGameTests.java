/*
 * Runs two greenhouse game tests and registers three other highland test groups. The generation
 * test drives the registered greenhouse structure through a flat generator whose base columns are
 * counted. It checks that a desert biome is rejected before any column is read and that frozen
 * peaks yield one piece after exactly 642 reads. The placement test plans a greenhouse for each of
 * four rotations, reloads each piece from its saved tag and fills its area with snow and logs. It
 * then post-processes the piece one chunk at a time and checks clipping, the cleared arrival and
 * the foundations. Finally it force-loads every touched chunk, waits for entity ticking, and hands
 * off to settle, which counts residents and releases the forced chunks.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.highland.GreenhouseLayout;
import com.syrobex.murimcraft.village.highland.GreenhousePiece;
import com.syrobex.murimcraft.village.highland.GreenhouseStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.phys.AABB;

final class HighlandGameTests {
    static void register() {
        HighlandNaturalGameTests.register();
        ClimateGameTests.register();
        CultSeatGameTests.register();
        CoreGameTests.test("highlands_saved_greenhouse", 400, HighlandGameTests::placement);
        CoreGameTests.test("highlands_registered_generation", 100, HighlandGameTests::generation);
    }

    private static void generation(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // getOrThrow fails the test at once if the demonic_greenhouse key is not in the structure
        // registry.
        Holder.Reference<Structure> holder = structures.getOrThrow(ResourceKey.create(Registries.STRUCTURE,
                CoreGameTests.id("demonic_greenhouse")));
        helper.assertTrue(holder.value() instanceof GreenhouseStructure, "independent greenhouse uses terrain-aware codec");
        // Counts every getBaseColumn call. It is reset before each biome so each biome's survey
        // cost is measured alone.
        AtomicInteger calls = new AtomicInteger();
        // Copies the level's flat settings but overrides the base column; the cast assumes the
        // test level runs a FlatLevelSource.
        FlatLevelSource generator = new FlatLevelSource(((FlatLevelSource) level.getChunkSource().getGenerator()).settings()) {
            @Override
            public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState state) {
                calls.incrementAndGet();
                // Each column starts at y 140 with 11 entries. Stone fills y 140 to 149 and air
                // sits at 150, so every surveyed column has its top solid block at 149.
                BlockState[] blocks = new BlockState[11];
                Arrays.fill(blocks, Blocks.STONE.defaultBlockState());
                blocks[10] = Blocks.AIR.defaultBlockState();
                return new NoiseColumn(140, blocks);
            }
        };
        Registry<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        for (ResourceKey<Biome> biome : List.of(Biomes.DESERT, Biomes.FROZEN_PEAKS)) {
            calls.set(0);
            // Generates at chunk (28000, 28000) with seed 42. The biome source is fixed to the
            // loop biome, and the trailing predicate accepts every candidate.
            StructureStart start = holder.value().generate(holder, level.dimension(), level.registryAccess(),
                    generator, new FixedBiomeSource(biomes.getOrThrow(biome)),
                    level.getChunkSource().randomState(), level.getStructureManager(), 42L, new ChunkPos(28000, 28000),
                    0, level, candidate -> true);
            if (biome.equals(Biomes.DESERT)) {
                helper.assertFalse(start.isValid(), "ineligible biome is rejected");
                helper.assertTrue(calls.get() == 0, "biome prefilter avoids all expensive support columns");
                continue;
            }
            helper.assertTrue(start.isValid() && start.getPieces().size() == 1,
                    "frozen-peak plateau creates one greenhouse");
            // 642 matches the per-survey column count the natural-generation test budgets for.
            helper.assertTrue(calls.get() == 642, "registered structure respects complete survey budget");
        }
        helper.succeed();
    }

    private static void placement(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // fixtures keeps each rotation's bounds in rotation order for settle. forced keeps every
        // chunk that is force-loaded so the chunks can be reloaded and later released.
        ArrayList<BoundingBox> fixtures = new ArrayList<>();
        HashSet<ChunkPos> forced = new HashSet<>();
        // One fixture per rotation index 0 to 3, with centers 128 blocks apart along X.
        for (int r = 0; r < 4; r++) {
            int centerX = 450_000 + r * 128;
            int centerZ = 450_000;
            // The hole and approach points are layout offsets (-4,-5) and (0,-17), turned into
            // world offsets for rotation r by GreenhouseLayout.dx/dz.
            int holeX = centerX + GreenhouseLayout.dx(-4, -5, r);
            int holeZ = centerZ + GreenhouseLayout.dz(-4, -5, r);
            int approachX = centerX + GreenhouseLayout.dx(0, -17, r);
            int approachZ = centerZ + GreenhouseLayout.dz(0, -17, r);
            // The sampler reports every column as solid at height 149, except the hole and
            // approach, which sit three lower at 146. orElseThrow fails the test if no plan fits.
            GreenhouseLayout.Plan plan = GreenhouseLayout.find(centerX, centerZ, r, (x, z) ->
                            new GreenhouseLayout.Column(x == holeX && z == holeZ || x == approachX && z == approachZ ? 146 : 149, true))
                    .orElseThrow();
            // Round-trips the piece through createTag and the tag constructor, so the checks below
            // run on the reloaded piece.
            GreenhousePiece original = new GreenhousePiece(level.getStructureManager(), plan);
            GreenhousePiece piece = new GreenhousePiece(level.getStructureManager(),
                    original.createTag(StructurePieceSerializationContext.fromLevel(level)));
            helper.assertTrue(piece.getBoundingBox().equals(original.getBoundingBox())
                    && piece.getRotation() == original.getRotation(), "saved expanded bounds and rotation");
            BoundingBox bounds = piece.getBoundingBox();
            fixtures.add(bounds);
            // Shifting by 4 turns block coordinates into chunk coordinates; every chunk the bounds
            // overlap is force-loaded and recorded.
            for (int cx = bounds.minX() >> 4; cx <= bounds.maxX() >> 4; cx++) {
                for (int cz = bounds.minZ() >> 4; cz <= bounds.maxZ() >> 4; cz++) {
                    level.setChunkForced(cx, cz, true);
                    forced.add(new ChunkPos(cx, cz));
                }
            }
            // Fills piece-local x 0 to 22 and z -6 to 26 with stone at y -1, powder snow at y 0
            // and oak logs at y 1 to 3. Flag 2 updates clients without notifying neighbours.
            for (int z = -6; z < 27; z++) {
                for (int x = 0; x < 23; x++) {
                    level.setBlock(piece.at(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
                    level.setBlock(piece.at(x, 0, z), Blocks.POWDER_SNOW.defaultBlockState(), 2);
                    for (int y = 1; y <= 3; y++) {
                        level.setBlock(piece.at(x, y, z), Blocks.OAK_LOG.defaultBlockState(), 2);
                    }
                }
            }
            // Digs two support pockets at local (7,8) and (11,-4): stone at y -4 and powder snow
            // from y -3 to -1.
            for (int[] support : new int[][]{{7, 8}, {11, -4}}) {
                level.setBlock(piece.at(support[0], -4, support[1]), Blocks.STONE.defaultBlockState(), 2);
                for (int y = -3; y < 0; y++) {
                    level.setBlock(piece.at(support[0], y, support[1]), Blocks.POWDER_SNOW.defaultBlockState(), 2);
                }
            }
            int firstX = bounds.minX() >> 4;
            int firstZ = bounds.minZ() >> 4;
            // The clip covers the full height of the single chunk holding the bounds' minimum
            // corner.
            BoundingBox firstClip = new BoundingBox(firstX * 16, level.getMinY(), firstZ * 16,
                    firstX * 16 + 15, level.getMaxY(), firstZ * 16 + 15);
            // The sentinel log at local (11,1,13) must lie outside the first chunk. It must still
            // be a log after that chunk is processed, which shows the clip held.
            BlockPos outside = piece.at(11, 1, 13);
            helper.assertFalse(firstClip.isInside(outside), "sentinel lies outside first chunk");
            piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                    level.getRandom(), firstClip, new ChunkPos(firstX, firstZ), piece.at(0, 0, 0));
            helper.assertTrue(level.getBlockState(outside).is(Blocks.OAK_LOG),
                    "first chunk cannot clear another chunk's features");
            // Any support contact outside the first clip must still be powder snow after only the
            // first chunk has run.
            for (int[] support : new int[][]{{7, 8}, {11, -4}}) {
                BlockPos contact = piece.at(support[0], -3, support[1]);
                if (!firstClip.isInside(contact)) {
                    helper.assertTrue(level.getBlockState(contact).is(Blocks.POWDER_SNOW),
                            "foundation cannot cross current chunk clip");
                }
            }
            // Processes every other overlapped chunk with its own full-height clip. The first
            // chunk is skipped because it has already been processed.
            for (int cx = bounds.minX() >> 4; cx <= bounds.maxX() >> 4; cx++) {
                for (int cz = bounds.minZ() >> 4; cz <= bounds.maxZ() >> 4; cz++) {
                    if (cx == firstX && cz == firstZ) {
                        continue;
                    }
                    piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                            level.getRandom(), new BoundingBox(cx * 16, level.getMinY(), cz * 16, cx * 16 + 15,
                                    level.getMaxY(), cz * 16 + 15), new ChunkPos(cx, cz), piece.at(0, 0, 0));
                }
            }
            // Once all chunks have run, the arrival strip at x 10 to 12 and z -6 to 3 must have no
            // powder snow at y 0 and only air at y 1 to 3.
            for (int z = -6; z <= 3; z++) {
                for (int x = 10; x <= 12; x++) {
                    helper.assertFalse(level.getBlockState(piece.at(x, 0, z)).is(Blocks.POWDER_SNOW),
                            "arrival floor replaces powder snow");
                    for (int y = 1; y <= 3; y++) {
                        helper.assertTrue(level.getBlockState(piece.at(x, y, z)).isAir(),
                                "three-wide three-air arrival removes existing trees");
                    }
                }
            }
            // Each support pocket from y -3 to -1 must have become blackstone.
            for (int[] support : new int[][]{{7, 8}, {11, -4}}) {
                for (int y = -3; y < 0; y++) {
                    helper.assertTrue(level.getBlockState(piece.at(support[0], y, support[1])).is(Blocks.BLACKSTONE),
                            "surveyed contact and complete three-deep support survive rotated reload");
                }
            }
        }
        // Re-forces each chunk and adds a radius-0 PLAYER_LOADING ticket so its entities can reach
        // the ticking state.
        for (ChunkPos c : forced) {
            level.setChunkForced(c.x(), c.z(), true);
            level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PLAYER_LOADING, c, 0);
        }
        long since = System.nanoTime();
        // Waits until every forced chunk ticks entities, with a 15 s deadline measured from since.
        // The message counts the chunks still waiting, and the last callback continues with
        // settle.
        CoreGameTests.await(helper, () -> forced.stream().allMatch(level::areEntitiesActuallyLoadedAndTicking),
                since + 15_000_000_000L,
                () -> "greenhouse chunks tick entities: " + forced.stream()
                        .filter(c -> !level.areEntitiesActuallyLoadedAndTicking(c)).count()
                        + " of " + forced.size() + " waiting after 15 s",
                () -> settle(helper, level, fixtures, forced, since));
    }

    private static void settle(GameTestHelper helper, ServerLevel level,
                               List<BoundingBox> fixtures, Set<ChunkPos> forced, long since) {
        // Logs the time spent waiting, converting nanoseconds to milliseconds by dividing by
        // 1,000,000.
        Murimcraft.LOGGER.info("gametest greenhouse entity-ticking wait ms={}",
                (System.nanoTime() - since) / 1_000_000L);
        // Counts residents 2 ticks after the chunks become ready.
        helper.runAfterDelay(2L, () -> {
            try {
                for (int r = 0; r < fixtures.size(); r++) {
                    BoundingBox bounds = fixtures.get(r);
                    // BoundingBox maxima are inclusive block coordinates, so adding 1 makes the
                    // AABB cover the last block of each axis.
                    List<SectVillager> residents = level.getEntitiesOfClass(SectVillager.class, new AABB(
                            bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX() + 1,
                            bounds.maxY() + 1, bounds.maxZ() + 1));
                    // Exactly three SectVillagers must stand inside each fixture. Index r is the
                    // rotation because fixtures were added in rotation order.
                    helper.assertTrue(residents.size() == 3,
                            "exact original three greenhouse residents after chunked reload; rotation=" + r
                                    + ", count=" + residents.size()
                                    + ", found=" + residents.stream().map(e -> e.getUUID() + ":" + e.position()).toList());
                    // Discards the counted residents so they do not remain in the level after the
                    // test.
                    residents.forEach(net.minecraft.world.entity.Entity::discard);
                }
                helper.succeed();
            } finally {
                for (ChunkPos chunk : forced) {
                    level.setChunkForced(chunk.x(), chunk.z(), false);
                }
            }
        });
    }
}
