/*
 * Game tests check that generated village roads form a network a player can walk in both
 * directions, from the village centre to every door. The small drop test builds a few stone blocks
 * and runs the reach flood fill on them. The overworld and Nether tests each drive a job object
 * whose step method reschedules itself every tick. Each step spends a bounded slice of work on the
 * current phase: generate the structure on a worker thread, register it in chunks, place it,
 * optionally decorate, scan walkway headroom and jigsaw connectors, then flood-fill from the
 * centre and assert that each door was reached. Placement and scanning run with
 * RoadElement.TEST_STATE and CONTEXT set by bind, and both are removed again on completion or on
 * any thrown error.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.road.FeatureGuard;
import com.syrobex.murimcraft.village.road.RoadElement;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Game tests that check village roads are walkable in both directions and
 * connect every door to the village centre.
 */
final class RoadGameTests {
    // time budget of one sliced step per tick
    private static final long SLICE_NANOS = 20_000_000L;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private RoadGameTests() {
    }

    /**
     * Registers the three road tests with CoreGameTests under their names. The two village-network
     * tests get far larger numeric budgets (36,000 and 8,000) than the 40 given to the small drop
     * test. The Nether test goes through testOwnBatch instead of test.
     */
    static void register() {
        CoreGameTests.test("roads_reject_one_way_drop", 40, RoadGameTests::oneWayDrop);
        CoreGameTests.test("roads_overworld_network_solo", 36_000, RoadGameTests::overworld);
        CoreGameTests.testOwnBatch("roads_nether_network", 8_000, RoadGameTests::nether);
    }

    /**
     * Builds a two-cell layout. Low sits at relative (2,2,2), and high is one block east and three
     * blocks up, each with stone under it. The bounds run from low to one above high, so the fill
     * cannot go around. The step candidates in ReachWork only look one block up or down, so a
     * three-block gap is never even tried.
     */
    private static void oneWayDrop(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos low = helper.absolutePos(new BlockPos(2, 2, 2));
        BlockPos high = low.east().above(3);
        level.setBlock(low.below(), Blocks.STONE.defaultBlockState(), 2);
        level.setBlock(high.below(), Blocks.STONE.defaultBlockState(), 2);
        // fromCorners orders the corners itself, so the box spans exactly the two columns and the
        // air above high.
        BoundingBox bounds = BoundingBox.fromCorners(low, high.above());
        helper.assertFalse(reach(level, List.of(low), bounds).contains(high.asLong()),
                "a three-block drop is not a reversible road");
        helper.assertFalse(reach(level, List.of(high), bounds).contains(low.asLong()),
                "a three-block climb is not a road");
        // one block of step must stay walkable in both directions
        BlockPos step = low.east().above();
        // Step sits at low.y+1 one block east, so its head cell is the former stone under high.
        // Removing that stone gives the step the two empty cells that stand requires. Without the
        // removal, the step could not be stood on and both assertions below would fail.
        level.setBlock(high.below(), Blocks.AIR.defaultBlockState(), 2);
        level.setBlock(step.below(), Blocks.STONE.defaultBlockState(), 2);
        // floor(low) is low.y and floor(step) is low.y+1, so the rise is exactly 1, which is
        // within the 1.0001 tolerance in ReachWork.step.
        helper.assertTrue(reach(level, List.of(low), bounds).contains(step.asLong()),
                "one-block step leads uphill");
        helper.assertTrue(reach(level, List.of(step), bounds).contains(low.asLong()),
                "one-block step leads downhill");
        helper.succeed();
    }

    /** Walks the fixed overworld village cases, sliced across ticks. */
    private static void overworld(GameTestHelper helper) {
        // Runs the first slice at once. Every later slice is scheduled by the job's own step until
        // all cases finish.
        new OverworldJob(helper).step();
    }

    /** Walks the Nether village cases, sliced across ticks. */
    private static void nether(GameTestHelper helper) {
        // Runs the first slice at once; NetherJob.step keeps rescheduling itself until both
        // villages have been checked.
        new NetherJob(helper).step();
    }

    /**
     * Generates, places, decorates and walks two Nether villages, the first one
     * in basalt deltas, doing a bounded slice of work per tick.
     */
    private static final class NetherJob {
        private final GameTestHelper helper;
        private final ServerLevel nether;
        /**
         * The registry holder of the demonic_nether_village structure, which generate asks to
         * build each case.
         */
        private final Holder.Reference<Structure> twin;
        /**
         * A separate generator built from the Nether's own biome source and settings. Search,
         * generation, placement, decoration and walkway computation in this job all go through it
         * instead of the level's generator.
         */
        private final NoiseBasedChunkGenerator gen;
        private final RegistryAccess registries;
        /**
         * Phases run in declaration order for each case. After REACH, finishCase either succeeds
         * or returns to GENERATE for the next case; SEARCH runs only once.
         */
        private enum Phase { SEARCH, GENERATE, REGISTER, PLACE, DECORATE, SCAN, REACH }
        /**
         * A one-element array handed to OffTick.noteSlice after every slice. Its value is logged
         * as max_ms once both cases finish.
         */
        private final long[] maxMs = {0};
        /**
         * Created lazily from the Nether level's random. It is restored at the start of every
         * slice and marked at the end.
         */
        private OffTick.RandomPin pin;
        private Phase phase = Phase.SEARCH;
        /**
         * Search state, built on the first search call: the basalt-delta biome holders, the sample
         * heights and the spiral iterator, which keeps its position between slices.
         */
        private Set<Holder<Biome>> deltas;
        private int[] sampleYs;
        private Iterator<BlockPos.MutableBlockPos> spiral;
        /**
         * Becomes true after the first column has been fully sampled. Until then search ignores
         * the deadline, so every slice makes progress.
         */
        private boolean searched;
        private BlockPos found;
        /**
         * Index of the current case: 0 is the basalt-delta village and 1 is the fixed-position
         * village. Reaching 2 ends the job.
         */
        private int k;
        private CompletableFuture<StructureStart> future;
        private RandomState rs;
        private StructureStart start;
        private String label;
        /**
         * Chunks covering the structure box plus a one-chunk border. Registration and decoration
         * walk this list; placement uses only the inner chunks in placeChunks.
         */
        private List<ChunkPos> ring = List.of();
        private List<ChunkPos> placeChunks = List.of();
        private ChunkPos innerLo;
        private ChunkPos innerHi;
        /**
         * Shared position in ring or placeChunks for register, place and decorate. Each phase
         * resets it to 0 when it completes.
         */
        private int cursor;
        /**
         * Where the scan resumes: the index into pieces and, within a road piece, the index into
         * walkCells.
         */
        private int scanPiece;
        private int scanCell;
        private int headroomCells;
        private int pois;
        private int open;
        private long decorateStart;
        /**
         * Value of FeatureGuard.DROPPED when decoration began, so the logged and asserted count
         * only covers this case's decoration.
         */
        private long droppedAt;
        private long decorateNanos;
        private List<PoolElementStructurePiece> pieces = List.of();
        private List<BlockPos> goals = List.of();
        private List<BlockPos> doors = List.of();
        private List<BlockPos> fronts = List.of();
        /**
         * The current road piece's walkway cells. Null means the next piece's cells have not been
         * computed yet; a non-road piece gets an empty list.
         */
        private List<BlockPos> walkCells;
        /**
         * Blocked-cell reports. Null also marks that scan has not yet initialised its state for
         * this case; generate and finishCase reset it to null.
         */
        private List<String> headroomBad;
        /**
         * False while the headroom pass is still running. Once true, the scan skips straight to
         * the jigsaw connector pass on later slices.
         */
        private boolean connectorsReady;
        /**
         * Flood fill built and seeded at the end of scan, then advanced one slice at a time in the
         * REACH phase.
         */
        private ReachWork reach;

        NetherJob(GameTestHelper helper) {
            this.helper = helper;
            nether = helper.getLevel().getServer().getLevel(Level.NETHER);
            // The constructor asserts, so a server without a Nether or with non-noise Nether
            // terrain fails the test before any work is scheduled.
            helper.assertTrue(nether != null, "the test server has a Nether");
            twin = structure(nether, "demonic_nether_village");
            ChunkGenerator raw = nether.getChunkSource().getGenerator();
            helper.assertTrue(raw instanceof NoiseBasedChunkGenerator, "the test Nether is noise terrain");
            NoiseBasedChunkGenerator noise = (NoiseBasedChunkGenerator) raw;
            gen = new NoiseBasedChunkGenerator(noise.getBiomeSource(), noise.generatorSettings());
            registries = nether.registryAccess();
        }

        /**
         * Runs one slice. It starts a 20 ms deadline, performs the phase's work until it finishes
         * or runs out of time, advances the phase when the work returns true, then schedules
         * itself one tick later. Decoration ignores the deadline.
         */
        void step() {
            long began = System.nanoTime();
            if (pin == null) pin = new OffTick.RandomPin(nether.getRandom());
            // Restores the random pin on every slice, including the first, before any world work
            // uses the level random.
            pin.restore();
            long deadline = began + SLICE_NANOS;
            boolean waiting = false;
            try {
                switch (phase) {
                    case SEARCH -> { if (search(deadline)) phase = Phase.GENERATE; }
                    // generate sets phase to REGISTER itself. A false result means the worker
                    // thread is not done, so this slice sleeps briefly before rescheduling.
                    case GENERATE -> waiting = !generate();
                    case REGISTER -> { if (register(deadline)) phase = Phase.PLACE; }
                    case PLACE -> { if (place(deadline)) { cursor = 0; phase = Phase.DECORATE; } }
                    case DECORATE -> { if (decorate(Long.MAX_VALUE)) phase = Phase.SCAN; } // runs in one go
                    case SCAN -> { if (scan(deadline)) phase = Phase.REACH; }
                    // finishCase either succeeds the test or moves back to GENERATE for the next
                    // case.
                    case REACH -> { if (reach.step(nether, deadline)) finishCase(); }
                }
            } catch (RuntimeException | Error e) {
                // Removes the RoadElement bindings before a failed assertion or other error leaves
                // this method, so later work on the server thread does not see this job's
                // generator and state.
                unbind();
                throw e;
            }
            pin.mark();
            OffTick.noteSlice("roads_nether", began, maxMs);
            // After the second case, finishCase has already called succeed and no further slice is
            // scheduled.
            if (k >= 2) return; // the final case already called succeed()
            if (waiting) RoadGameTests.yieldTick();
            CoreGameTests.later(helper, 1, this::step);
        }

        /** Spirals outward over columns until one holds basalt deltas at some sampled height. */
        private boolean search(long deadline) {
            if (deltas == null) {
                deltas = gen.getBiomeSource().possibleBiomes().stream()
                        .filter(b -> b.is(Biomes.BASALT_DELTAS)).collect(Collectors.toUnmodifiableSet());
                helper.assertTrue(!deltas.isEmpty(), "the test Nether has basalt deltas");
                // Heights to sample in each column, ordered outward from y=64 in steps of 64 and
                // kept within the level's height range. Biomes vary with height in the Nether, so
                // one column can hold basalt deltas at only some levels.
                sampleYs = Mth.outFromOrigin(64, nether.getMinY() + 1, nether.getMaxY() + 1, 64).toArray();
                // The spiral radius is floorDiv(6400, 32) = 200 grid steps. Each step maps to a
                // column 32 blocks from its neighbour, so the search reaches 6,400 blocks from its
                // centre.
                spiral = BlockPos.spiralAround(BlockPos.ZERO, Math.floorDiv(6400, 32), Direction.EAST, Direction.SOUTH).iterator();
            }
            Climate.Sampler sampler = nether.getChunkSource().randomState().sampler();
            // The climate sampler comes from the level's random state while the biome source comes
            // from gen. Both are built from the same Nether settings.
            while (spiral.hasNext()) {
                if (System.nanoTime() > deadline && searched) return false;
                BlockPos.MutableBlockPos column = spiral.next();
                // Maps spiral cells onto a 32-block grid centred on x=-6400, z=5600. For example,
                // cell (1,-2) becomes block (-6368, 5536), and the first cell (0,0) is the centre
                // itself.
                int blockX = -6400 + column.getX() * 32;
                int blockZ = 5600 + column.getZ() * 32;
                // Biome lookups take quart coordinates (block >> 2), so x=-6400 becomes quart
                // -1600.
                int noiseX = QuartPos.fromBlock(blockX);
                int noiseZ = QuartPos.fromBlock(blockZ);
                for (int blockY : sampleYs) {
                    Holder<Biome> biome = gen.getBiomeSource().getNoiseBiome(noiseX, QuartPos.fromBlock(blockY), noiseZ, sampler);
                    // Keeps the sampled Y as well. Generate only uses the chunk of found, so the
                    // height just records where the biome was seen.
                    if (deltas.contains(biome)) {
                        found = new BlockPos(blockX, blockY, blockZ);
                        return true;
                    }
                }
                searched = true;
            }
            // Every spiral column was tried without a basalt-delta hit, so the test fails.
            helper.fail("the test Nether has basalt deltas");
            return true;
        }

        private boolean generate() {
            if (future == null) {
                // Case 0 generates in the chunk found by search. Later cases use fixed chunks; for
                // k=1 that is (-440, 380).
                ChunkPos at = k == 0 ? ChunkPos.containing(found) : new ChunkPos(-400 - 40 * k, 350 + 30 * k);
                // Builds a fresh random state from the Nether noise settings and the level seed.
                // It is used for generation here and is bound for placement, decoration and
                // walkway computation later.
                rs = RandomState.create(registries.lookupOrThrow(Registries.NOISE_SETTINGS)
                        .getOrThrow(NoiseGeneratorSettings.NETHER).value(),
                        registries.lookupOrThrow(Registries.NOISE), nether.getSeed());
                // Each case uses a different structure seed: the level seed plus 7 times k.
                long structureSeed = nether.getSeed() + 7 * k;
                // The lambda captures fixed locals because rs and the other fields change when the
                // next case starts.
                RandomState state = rs;
                // Structure generation runs on OffTick's worker. The first call only submits the
                // work and returns false, so step sleeps and polls again next tick.
                future = CompletableFuture.supplyAsync(() -> twin.value().generate(twin, nether.dimension(), registries, gen,
                                gen.getBiomeSource(), state, nether.getStructureManager(), structureSeed, at, 0,
                                nether, b -> true), OffTick.worker());
                return false;
            }
            // The result is collected only once the future is done, so join never blocks the
            // server thread.
            if (!future.isDone()) return false;
            try {
                // join wraps any worker exception in CompletionException; the fail message reports
                // its cause.
                start = future.join();
            } catch (CompletionException e) {
                helper.fail("citadel generation failed: " + e.getCause());
                return true;
            }
            label = (k == 0 ? "nether basalt deltas " : "nether try ") + k;
            helper.assertTrue(start.isValid(), "the citadel generates, try " + k);
            for (StructurePiece piece : start.getPieces()) {
                BoundingBox box = piece.getBoundingBox();
                // Every piece box must lie strictly between y=31 and y=127, that is minY at least
                // 32 and maxY at most 126.
                helper.assertTrue(box.maxY() < 127 && box.minY() > 31, "piece " + piece + " " + box + " lies between the lava sea and the roof");
            }
            // element returns null for non-pool pieces, and null is never an instance of
            // RoadElement, so only road pieces are counted.
            int roads = (int) start.getPieces().stream().filter(p -> element(p) instanceof RoadElement).count();
            helper.assertTrue(roads >= 3, "the citadel's gates lead out on roads, found " + roads);
            BoundingBox box = start.getBoundingBox();
            // The chunks holding the box's minimum and maximum corners. For example, minX -7050
            // falls in chunk floorDiv(-7050, 16) = -441.
            innerLo = ChunkPos.containing(new BlockPos(box.minX(), 0, box.minZ()));
            innerHi = ChunkPos.containing(new BlockPos(box.maxX(), 0, box.maxZ()));
            // the structure's chunks plus a one-chunk border
            ring = ChunkPos.rangeClosed(new ChunkPos(innerLo.x() - 1, innerLo.z() - 1),
                    new ChunkPos(innerHi.x() + 1, innerHi.z() + 1)).toList();
            // Only the chunks the structure box covers get pieces placed in them.
            placeChunks = ChunkPos.rangeClosed(innerLo, innerHi).toList();
            // Resets per-case progress. Phase is set here directly because step only sets REGISTER
            // through this method.
            cursor = 0;
            headroomBad = null;
            decorateStart = 0;
            phase = Phase.REGISTER;
            return true;
        }

        private boolean register(long deadline) {
            Structure structure = start.getStructure();
            // Every referenced chunk points back to the start chunk through its packed x and z.
            long ref = ChunkPos.pack(start.getChunkPos().x(), start.getChunkPos().z());
            while (cursor < ring.size()) {
                // The cursor > 0 guard lets only the phase's first chunk ignore an already passed
                // deadline, so each slice makes progress.
                if (System.nanoTime() > deadline && cursor > 0) return false;
                ChunkPos c = ring.get(cursor);
                // getChunk loads every ring chunk, border included, but only chunks inside the
                // structure box receive a reference.
                LevelChunk chunk = nether.getChunk(c.x(), c.z());
                if (c.x() >= innerLo.x() && c.x() <= innerHi.x() && c.z() >= innerLo.z() && c.z() <= innerHi.z()) {
                    chunk.addReferenceForStructure(structure, ref);
                }
                ++cursor;
            }
            // The start is recorded in its own chunk after all references are added. This lets
            // chunk-based structure lookups made during placement and decoration find the village.
            nether.getChunk(start.getChunkPos().x(), start.getChunkPos().z()).setStartForStructure(structure, start);
            cursor = 0;
            return true;
        }

        private boolean place(long deadline) {
            // Road placement reads the bound generator and state. unbind runs in finally on both
            // the early time-out return and the normal finish.
            bind();
            try {
                while (cursor < placeChunks.size()) {
                    if (System.nanoTime() > deadline && cursor > 0) return false;
                    ChunkPos c = placeChunks.get(cursor);
                    // Each call is clipped to one chunk's full-height column, so placeInChunk
                    // places only the parts of pieces inside that chunk.
                    start.placeInChunk(nether, nether.structureManager(), gen, nether.getRandom(),
                            new BoundingBox(c.getMinBlockX(), nether.getMinY(), c.getMinBlockZ(),
                                    c.getMaxBlockX(), nether.getMaxY(), c.getMaxBlockZ()), c);
                    ++cursor;
                }
                return true;
            } finally { unbind(); }
        }

        private boolean decorate(long deadline) {
            // The zero decorateStart acts as a sentinel, so the timer and the DROPPED baseline are
            // taken once per case and survive resumed slices.
            if (cursor == 0 && decorateStart == 0) { decorateStart = System.nanoTime(); droppedAt = FeatureGuard.DROPPED.get(); decorateNanos = 0; }
            bind();
            try {
                while (cursor < ring.size()) {
                    if (System.nanoTime() > deadline && cursor > 0) return false;
                    long t0 = System.nanoTime();
                    // Decorates every ring chunk, the border included, so features that start just
                    // outside the village can still try to grow into it.
                    gen.applyBiomeDecoration(nether, nether.getChunk(ring.get(cursor).x(), ring.get(cursor).z()), nether.structureManager());
                    // Only time spent inside applyBiomeDecoration is summed, not chunk loading
                    // between calls.
                    decorateNanos += System.nanoTime() - t0;
                    ++cursor;
                }
            } finally { unbind(); }
            // Blocks that FeatureGuard counted as dropped during this case's decoration.
            long dropped = FeatureGuard.DROPPED.get() - droppedAt;
            long ms = decorateNanos / 1_000_000;
            Murimcraft.LOGGER.info("roads {}: decorated {} chunks in {} ms ({} ms/chunk), {} feature blocks kept out of the structure",
                    label, ring.size(), ms, ring.isEmpty() ? 0 : ms / ring.size(), dropped);
            // A zero count would mean no feature ever overlapped the village, so the structure
            // protection was never exercised.
            helper.assertTrue(dropped > 0, label + ": decoration tried to grow features into the structure (else this test proves nothing)");
            cursor = 0;
            return true;
        }

        private boolean scan(long deadline) {
            bind();
            try {
                // First call for a case: collects the pool pieces and clears all scan state. Every
                // later slice resumes from the saved indices.
                if (headroomBad == null) {
                    pieces = start.getPieces().stream()
                            .filter(p -> p instanceof PoolElementStructurePiece).map(p -> (PoolElementStructurePiece) p).toList();
                    headroomBad = new ArrayList<>();
                    goals = new ArrayList<>();
                    doors = new ArrayList<>();
                    fronts = new ArrayList<>();
                    pois = 0;
                    open = 0;
                    scanPiece = 0;
                    scanCell = 0;
                    headroomCells = 0;
                    walkCells = null;
                    connectorsReady = false;
                }
                if (!connectorsReady) {
                    while (scanPiece < pieces.size()) {
                        // On a resumed slice, the deadline is honoured only once some piece or
                        // cell has been done, so each slice advances at least one step.
                        if (System.nanoTime() > deadline && (scanPiece > 0 || scanCell > 0)) return false;
                        PoolElementStructurePiece p = pieces.get(scanPiece);
                        if (walkCells == null) {
                            // Walkways are computed once per piece and then kept in walkCells, so
                            // a slice that stops mid-piece resumes without recomputing them.
                            walkCells = p.getElement() instanceof RoadElement road
                                    ? road.walkway(gen, rs, nether, p.getPosition(), p.getRotation()) : List.of();
                            scanCell = 0;
                        }
                        while (scanCell < walkCells.size()) {
                            // The deadline is checked before every cell. scanCell already points
                            // past the finished cells, so the next slice continues with the
                            // following one.
                            if (System.nanoTime() > deadline) return false;
                            BlockPos cell = walkCells.get(scanCell++);
                            ++headroomCells;
                            // A walkway cell needs four clear blocks above it.
                            for (int dy = 1; dy <= 4; ++dy) {
                                BlockState s = nether.getBlockState(cell.above(dy));
                                // A cell is blocked by any non-air block that is not furniture,
                                // and also by furniture holding fluid. For example, a waterlogged
                                // furniture block fails, while a dry one passes.
                                if (!s.isAir() && (!RoadElement.furniture(s) || !s.getFluidState().isEmpty())) {
                                    BlockPos q = cell.above(dy);
                                    // Only the first eight blocked cells get a detailed report,
                                    // naming the block, its position and any other pieces whose
                                    // box contains it. Later ones add an empty string so the
                                    // reported count stays exact.
                                    if (headroomBad.size() < 8) headroomBad.add(s.getBlock() + " at " + q + " over "
                                            + p.getElement() + " in " + pieces.stream().filter(o -> o != p && o.getBoundingBox().isInside(q))
                                            .map(o -> o.getElement().toString()).toList());
                                    else headroomBad.add("");
                                    // Each blocked cell is reported once, at the lowest blocking
                                    // height.
                                    break;
                                }
                            }
                        }
                        // Clears the list so the next piece computes its own walkway.
                        walkCells = null;
                        ++scanPiece;
                    }
                    helper.assertTrue(headroomCells > 0, label + ": the village has walkways");
                    helper.assertTrue(headroomBad.isEmpty(), label + ": " + headroomBad.size()
                            + " walkway cells blocked, e.g. " + headroomBad.stream().filter(b -> !b.isEmpty()).toList());
                    connectorsReady = true;
                    // The connector pass below walks the pieces again from the first.
                    scanPiece = 0;
                }
                while (scanPiece < pieces.size()) {
                    if (System.nanoTime() > deadline && scanPiece > 0) return false;
                    int i = scanPiece;
                    PoolElementStructurePiece p = pieces.get(i);
                    // Pieces whose element text contains /poi/ count as points of interest, and
                    // their street jigsaws count as doors.
                    boolean poi = p.getElement().toString().contains("/poi/");
                    pois += poi ? 1 : 0;
                    for (StructureTemplate.JigsawBlockInfo j : p.getElement()
                            .getShuffledJigsawBlocks(nether.getStructureManager(), p.getPosition(), p.getRotation(),
                                    RandomSource.create(0))) {
                        String name = j.name().toString();
                        // The cell directly in front of the jigsaw, along the facing stored in its
                        // block state.
                        BlockPos front = j.info().pos().relative(JigsawBlock.getFrontFacing(j.info().state()));
                        // Street jigsaws of the first piece, the village start, become the
                        // flood-fill seeds that stand for the centre.
                        if (i == 0 && name.equals("minecraft:street")) goals.add(j.info().pos());
                        else if (name.equals("minecraft:building_entrance")
                                || (poi && name.equals("minecraft:street"))) {
                            doors.add(j.info().pos());
                            fronts.add(front);
                        } else if (name.equals("murimcraft:road_out") && pieces.stream().noneMatch(other -> other.getBoundingBox().isInside(front))) ++open;
                    }
                    ++scanPiece;
                }
                // The fill may wander up to six blocks outside the structure box on every side.
                reach = new ReachWork(start.getBoundingBox().inflatedBy(6));
                reach.seed(nether, goals);
                return true;
            } finally { unbind(); }
        }

        /**
         * Checks the finished flood fill, logs the case and clears up. It then either succeeds
         * after two cases or resets for the next one.
         */
        private void finishCase() {
            try {
                LongOpenHashSet reached = reach.seen;
                for (int d = 0; d < doors.size(); ++d) {
                    BlockPos door = doors.get(d);
                    BlockPos front = fronts.get(d);
                    // A door counts as connected when the fill reached the jigsaw cell, the cell
                    // in front of it, or the cell above that. The last covers a front cell whose
                    // floor is a block higher.
                    boolean ok = reached.contains(door.asLong())
                            || reached.contains(front.asLong())
                            || reached.contains(front.above().asLong());
                    helper.assertTrue(ok, label + ": the door or entrance at " + door
                            + " is not connected to the centre by a bidirectional walking route");
                }
                helper.assertTrue(pois >= 1, label + ": outer roads end in points of interest, found " + pois);
                helper.assertTrue(open <= 6, label + ": at most 6 roads end in nothing, found " + open);
                Murimcraft.LOGGER.info("roads {}: {} pieces, {} doors reached, {} points of interest, {} open ends",
                        label, pieces.size(), doors.size(), pois, open);
            } finally {
                unbind();
                // Removes any SectVillager within four blocks of the structure box so the next
                // case starts without them. This runs even when an assertion above failed.
                nether.getEntitiesOfClass(SectVillager.class,
                        AABB.of(start.getBoundingBox()).inflate(4.0)).forEach(e -> e.discard());
            }
            ++k;
            if (k >= 2) {
                Murimcraft.LOGGER.info("gametest slices roads_nether max_ms={}", maxMs[0]);
                helper.succeed();
                return;
            }
            // Clears the finished future so generate submits a new one. Scan state is rebuilt
            // because headroomBad is null again.
            future = null;
            cursor = 0;
            decorateStart = 0;
            headroomBad = null;
            phase = Phase.GENERATE;
        }

        /**
         * Publishes rs, and a Source holding gen, rs and the Nether level, through RoadElement's
         * TEST_STATE and CONTEXT holders for road code to read while placing and scanning.
         */
        private void bind() {
            RoadElement.TEST_STATE.set(rs);
            RoadElement.CONTEXT.set(new RoadElement.Source(gen, rs, nether));
        }

        private void unbind() {
            RoadElement.TEST_STATE.remove();
            RoadElement.CONTEXT.remove();
        }
    }

    /**
     * Builds an overworld noise generator from the built-in overworld multi-noise preset and
     * settings, independent of the test level's own generator.
     */
    static ChunkGenerator overworldGenerator(ServerLevel level) {
        RegistryAccess ra = level.registryAccess();
        return new NoiseBasedChunkGenerator(
                MultiNoiseBiomeSource.createFromPreset(ra.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                        .getOrThrow(MultiNoiseBiomeSourceParameterLists.OVERWORLD)),
                ra.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(NoiseGeneratorSettings.OVERWORLD));
    }

    /**
     * Builds overworld noise state for an explicit seed, so each case can generate terrain from
     * its own seed rather than the level's.
     */
    static RandomState overworldState(ServerLevel level, long seed) {
        RegistryAccess ra = level.registryAccess();
        return RandomState.create(ra.lookupOrThrow(Registries.NOISE_SETTINGS)
                .getOrThrow(NoiseGeneratorSettings.OVERWORLD).value(), ra.lookupOrThrow(Registries.NOISE), seed);
    }

    /**
     * Runs one whole village check within a single call, with the same steps the sliced jobs
     * spread across ticks. biome and decorator are optional, and null skips the grass shell or the
     * decoration.
     */
    private static void walk(GameTestHelper helper, ServerLevel level, ChunkGenerator gen, RandomState rs,
                             StructureStart start, String label, int minPois,
                             ChunkGenerator decorator, Holder<Biome> biome) {
        BoundingBox box = start.getBoundingBox();
        RoadElement.TEST_STATE.set(rs);
        RoadElement.CONTEXT.set(new RoadElement.Source(gen, rs, level));
        try {
            // register returns the structure's chunks plus a one-chunk border; that same ring is
            // shelled and decorated below.
            List<ChunkPos> ring = register(level, start);
            if (biome != null) shell(level, gen, rs, ring, biome);
            // Places the structure chunk by chunk over the chunks its box covers, each call
            // clipped to one chunk column.
            ChunkPos.rangeClosed(ChunkPos.containing(new BlockPos(box.minX(), 0, box.minZ())),
                    ChunkPos.containing(new BlockPos(box.maxX(), 0, box.maxZ())))
                    .forEach(c -> start.placeInChunk(level, level.structureManager(), gen, level.getRandom(),
                            new BoundingBox(c.getMinBlockX(), level.getMinY(), c.getMinBlockZ(),
                                    c.getMaxBlockX(), level.getMaxY(), c.getMaxBlockZ()), c));
            List<PoolElementStructurePiece> pieces = start.getPieces().stream()
                    .filter(p -> p instanceof PoolElementStructurePiece)
                    .map(p -> (PoolElementStructurePiece) p).toList();
            if (decorator != null) decorate(helper, level, decorator, ring, label);
            headroom(helper, level, gen, rs, pieces, label);
            List<BlockPos> goals = new ArrayList<>();
            List<BlockPos> doors = new ArrayList<>();
            List<BlockPos> fronts = new ArrayList<>();
            int pois = 0;
            int open = 0;
            // Classifies jigsaws exactly as scan does: street jigsaws of the first piece become
            // goals, entrances and point-of-interest streets become doors, and unmatched road_out
            // jigsaws count as open ends.
            for (int i = 0; i < pieces.size(); ++i) {
                PoolElementStructurePiece p = pieces.get(i);
                boolean poi = p.getElement().toString().contains("/poi/");
                pois += poi ? 1 : 0;
                for (StructureTemplate.JigsawBlockInfo j : p.getElement()
                        .getShuffledJigsawBlocks(level.getStructureManager(), p.getPosition(), p.getRotation(),
                                RandomSource.create(0))) {
                    String name = j.name().toString();
                    BlockPos front = j.info().pos().relative(JigsawBlock.getFrontFacing(j.info().state()));
                    if (i == 0 && name.equals("minecraft:street")) goals.add(j.info().pos());
                    else if (name.equals("minecraft:building_entrance")
                            || (poi && name.equals("minecraft:street"))) {
                        doors.add(j.info().pos());
                        fronts.add(front);
                    } else if (name.equals("murimcraft:road_out") && pieces.stream().noneMatch(q -> q.getBoundingBox().isInside(front))) ++open;
                }
            }
            // The flood fill may reach up to six blocks beyond the structure box.
            LongOpenHashSet reached = reach(level, goals, box.inflatedBy(6));
            for (int d = 0; d < doors.size(); ++d) {
                BlockPos door = doors.get(d);
                BlockPos front = fronts.get(d);
                boolean ok = reached.contains(door.asLong())
                        || reached.contains(front.asLong())
                        || reached.contains(front.above().asLong());
                helper.assertTrue(ok, label + ": the door or entrance at " + door
                        + " is not connected to the centre by a bidirectional walking route");
            }
            helper.assertTrue(pois >= minPois, label + ": outer roads end in points of interest, found " + pois);
            helper.assertTrue(open <= 6, label + ": at most 6 roads end in nothing, found " + open);
            Murimcraft.LOGGER.info("roads {}: {} pieces, {} doors reached, {} points of interest, {} open ends",
                    label, pieces.size(), doors.size(), pois, open);
        } finally {
            RoadElement.TEST_STATE.remove();
            RoadElement.CONTEXT.remove();
            // Removes SectVillager entities near the village whether or not the checks passed.
            level.getEntitiesOfClass(SectVillager.class, AABB.of(box).inflate(4)).forEach(e -> e.discard());
        }
    }

    /**
     * Adds structure references to the chunks the structure covers and records its
     * start, returning those chunks plus a one-chunk border.
     */
    private static List<ChunkPos> register(ServerLevel level, StructureStart start) {
        BoundingBox box = start.getBoundingBox();
        ChunkPos lo = ChunkPos.containing(new BlockPos(box.minX(), 0, box.minZ()));
        ChunkPos hi = ChunkPos.containing(new BlockPos(box.maxX(), 0, box.maxZ()));
        // For a box covering chunks (10..12, 4..5), the ring spans (9..13, 3..6), which is 20
        // chunks.
        List<ChunkPos> ring = ChunkPos.rangeClosed(new ChunkPos(lo.x() - 1, lo.z() - 1), new ChunkPos(hi.x() + 1, hi.z() + 1)).toList();
        Structure structure = start.getStructure();
        long ref = ChunkPos.pack(start.getChunkPos().x(), start.getChunkPos().z());
        for (ChunkPos c : ring) {
            LevelChunk chunk = level.getChunk(c.x(), c.z());
            // Border chunks are loaded but get no reference; only chunks inside the box point back
            // to the start.
            if (c.x() >= lo.x() && c.x() <= hi.x() && c.z() >= lo.z() && c.z() <= hi.z()) chunk.addReferenceForStructure(structure, ref);
        }
        // The start is stored in its own chunk after all references are added.
        level.getChunk(start.getChunkPos().x(), start.getChunkPos().z()).setStartForStructure(structure, start);
        return ring;
    }

    /** Sets one biome over the ring and covers its terrain with three blocks of dirt under grass. */
    private static void shell(ServerLevel level, ChunkGenerator gen, RandomState rs, List<ChunkPos> ring, Holder<Biome> biome) {
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        for (ChunkPos c : ring) {
            // Every quart cell of the chunk gets the one given biome, whatever the sampler would
            // have chosen.
            level.getChunk(c.x(), c.z()).fillBiomesFromNoise((x, y, z, sampler) -> biome, rs.sampler());
            for (int x = c.getMinBlockX(); x <= c.getMaxBlockX(); ++x) for (int z = c.getMinBlockZ(); z <= c.getMaxBlockZ(); ++z) {
                // The generator's own heightmap prediction minus one gives the top solid block.
                // For example, a first free height of 70 puts grass at 69 and dirt at 66 to 68.
                int top = gen.getFirstFreeHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, rs) - 1;
                // Block.UPDATE_CLIENTS only sends the change to clients, with no neighbour
                // updates.
                for (int d = 3; d >= 1; --d) level.setBlock(new BlockPos(x, top - d, z), dirt, Block.UPDATE_CLIENTS);
                level.setBlock(new BlockPos(x, top, z), grass, Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Decorates the ring and asserts that some feature blocks were kept out of the structure. */
    private static void decorate(GameTestHelper helper, ServerLevel level, ChunkGenerator decorator, List<ChunkPos> ring, String label) {
        // Takes the DROPPED baseline first, so only blocks dropped by this decoration count.
        long dropped = FeatureGuard.DROPPED.get();
        long t0 = System.nanoTime();
        for (ChunkPos c : ring) decorator.applyBiomeDecoration(level, level.getChunk(c.x(), c.z()), level.structureManager());
        long ms = (System.nanoTime() - t0) / 1_000_000;
        dropped = FeatureGuard.DROPPED.get() - dropped;
        Murimcraft.LOGGER.info("roads {}: decorated {} chunks in {} ms ({} ms/chunk), {} feature blocks kept out of the structure",
                label, ring.size(), ms, ms / ring.size(), dropped);
        helper.assertTrue(dropped > 0, label + ": decoration tried to grow features into the structure (else this test proves nothing)");
    }

    /**
     * Checks the four blocks above every road walkway cell for anything other than
     * air or dry furniture.
     */
    private static void headroom(GameTestHelper helper, ServerLevel level, ChunkGenerator gen, RandomState rs,
                                 List<PoolElementStructurePiece> pieces, String label) {
        // Detailed reports are kept for the first eight blocked cells; later ones add empty
        // strings so the size stays the true count.
        List<String> bad = new ArrayList<>();
        int cells = 0;
        for (PoolElementStructurePiece p : pieces) {
            // Only road pieces have walkways to check.
            if (!(p.getElement() instanceof RoadElement road)) continue;
            for (BlockPos cell : road.walkway(gen, rs, level, p.getPosition(), p.getRotation())) {
                ++cells;
                for (int dy = 1; dy <= 4; ++dy) {
                    BlockState s = level.getBlockState(cell.above(dy));
                    // Blocked means not air and either not furniture or holding fluid, so only dry
                    // furniture may stand over a walkway.
                    if (!s.isAir() && (!RoadElement.furniture(s) || !s.getFluidState().isEmpty())) {
                        BlockPos q = cell.above(dy);
                        if (bad.size() < 8) bad.add(s.getBlock() + " at " + q + " over " + road + " in "
                                + pieces.stream().filter(o -> o != p && o.getBoundingBox().isInside(q))
                                .map(o -> o.getElement().toString()).toList());
                        else bad.add("");
                        // Each blocked cell is reported once, at its lowest blocking height.
                        break;
                    }
                }
            }
        }
        helper.assertTrue(cells > 0, label + ": the village has walkways");
        helper.assertTrue(bad.isEmpty(), label + ": " + bad.size() + " walkway cells blocked, e.g. "
                + bad.stream().filter(b -> !b.isEmpty()).toList());
    }

    /**
     * Cells a player can stand in that are reachable from the goals, moving between
     * neighbours whose floors differ by at most one block, so every step is walkable
     * both ways.
     */
    private static LongOpenHashSet reach(ServerLevel level, List<BlockPos> goals, BoundingBox bounds) {
        // Runs the fill to completion in one call by passing an unbounded deadline.
        ReachWork work = new ReachWork(bounds);
        work.seed(level, goals);
        work.step(level, Long.MAX_VALUE);
        return work.seen;
    }

    /** The flood fill behind {@link #reach}, resumable across ticks. */
    private static final class ReachWork {
        /**
         * Packed positions already reached. This set is both the visited set and the result.
         */
        final LongOpenHashSet seen = new LongOpenHashSet();
        final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        final BoundingBox bounds;
        /**
         * Guards against seeding twice; a repeated call adds no goals.
         */
        boolean seeded;

        ReachWork(BoundingBox bounds) { this.bounds = bounds; }

        /**
         * Each goal seeds itself and the cells one above and one below it, whichever can be stood
         * on. This lets a goal jigsaw sitting at floor level or one block off still start the
         * fill.
         */
        void seed(ServerLevel level, List<BlockPos> goals) {
            if (seeded) return;
            seeded = true;
            for (BlockPos g : goals) {
                for (int dy = -1; dy <= 1; ++dy)
                    if (stand(level, g.above(dy)) && seen.add(g.above(dy).asLong())) queue.enqueue(g.above(dy).asLong());
            }
        }

        /**
         * Breadth-first expansion until the queue empties, the size cap is hit or the deadline
         * passes. It returns false only on the deadline, and the queue and seen set carry the
         * progress into the next call.
         */
        boolean step(ServerLevel level, long deadline) {
            // the size cap stops runaway growth
            while (!queue.isEmpty() && seen.size() < 3_000_000) {
                if (System.nanoTime() > deadline) return false;
                BlockPos to = BlockPos.of(queue.dequeueLong());
                double floorTo = floor(level, to);
                // Each cell tries its four horizontal neighbours at one block down, level and one
                // block up, which makes 12 candidates.
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    for (int dy = -1; dy <= 1; ++dy) {
                        BlockPos from = to.relative(d).above(dy);
                        if (!bounds.isInside(from) || seen.contains(from.asLong()) || !stand(level, from)) continue;
                        // Rise is the difference between the two floor heights. The same bound in
                        // both directions means any accepted step can also be walked back. For
                        // example, a full block beside a bottom slab one level up differs by 0.5
                        // and passes.
                        double rise = floorTo - floor(level, from);
                        // The 0.0001 margin keeps an exact one-block difference accepted despite
                        // floating-point error in shape heights.
                        if (rise > 1.0001 || rise < -1.0001) continue;
                        seen.add(from.asLong());
                        queue.enqueue(from.asLong());
                    }
                }
            }
            return true;
        }
    }

    /**
     * A cell can be stood in when the feet and head cells have empty collision shapes, the block
     * below has a collision shape and the feet cell holds no fluid.
     */
    private static boolean stand(ServerLevel level, BlockPos feet) {
        return empty(level, feet) && empty(level, feet.above())
                && !shape(level, feet.below()).isEmpty() && level.getFluidState(feet).isEmpty();
    }

    private static double floor(ServerLevel level, BlockPos feet) {
        // The floor is the top of the collision shape of the block below the feet. A full block
        // gives feet.y, and a bottom slab gives feet.y - 0.5.
        return feet.getY() - 1 + shape(level, feet.below()).max(Direction.Axis.Y);
    }

    private static boolean empty(ServerLevel level, BlockPos p) {
        return shape(level, p).isEmpty();
    }

    private static VoxelShape shape(ServerLevel level, BlockPos p) {
        return level.getBlockState(p).getCollisionShape(level, p);
    }

    /**
     * Picks a village spot among eight windows 384 blocks apart whose sampled ground
     * lies at or above y=63: the first one, or for a mountain the one with the most
     * relief. Falls back to x0.
     */
    private static BlockPos spot(ChunkGenerator gen, RandomState rs, ServerLevel level, int x0, boolean mountain) {
        // Windows with strictly more relief replace the best, so on a tie the earlier window
        // stays.
        BlockPos best = null;
        int bestRelief = -1;
        for (int c = 0; c < 8; ++c) {
            // Window centres lie 384 blocks apart along x at z=0; for x0 = 300,000 the last is
            // 302,688.
            int x = x0 + c * 384;
            int lo = Integer.MAX_VALUE;
            int hi = Integer.MIN_VALUE;
            // Samples a 9 by 9 grid spaced 12 blocks around the centre, covering ±48 blocks on
            // each axis.
            for (int i = -4; i <= 4; ++i) for (int j = -4; j <= 4; ++j) {
                int h = gen.getFirstFreeHeight(x + 12 * i, 12 * j, Heightmap.Types.OCEAN_FLOOR_WG, level, rs);
                lo = Math.min(lo, h);
                hi = Math.max(hi, h);
            }
            // Any sample below 63 rules out the window; lo is the lowest of the 81 samples.
            if (lo < 63) continue;
            // Without the mountain flag, the first window that passes wins.
            if (!mountain) return new BlockPos(x, 0, 0);
            if (hi - lo > bestRelief) {
                bestRelief = hi - lo;
                best = new BlockPos(x, 0, 0);
            }
        }
        // The returned spot always has y and z of 0; only x varies.
        return best != null ? best : new BlockPos(x0, 0, 0);
    }

    private static Holder.Reference<Structure> structure(ServerLevel level, String name) {
        // getOrThrow throws when the name is not registered, so a missing structure fails during
        // job construction.
        return level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOrThrow(ResourceKey.create(Registries.STRUCTURE, CoreGameTests.id(name)));
    }

    private static Object element(StructurePiece p) {
        // Non-pool pieces give null, which fails every instanceof test.
        return p instanceof PoolElementStructurePiece e ? e.getElement() : null;
    }

    /** Sleeps briefly while waiting on off-thread work. */
    static void yieldTick() {
        try {
            Thread.sleep(30L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the thread can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** Single low-priority daemon thread for overworld generation and height sampling. */
    private static final ExecutorService ROAD_OFF_TICK = Executors.newSingleThreadExecutor(r -> {
        // A single thread runs village generation and the shell height sampling one job at a time,
        // in submission order.
        Thread t = new Thread(r, "Murimcraft road test");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * Generates, registers, places and walks each overworld village case, doing a
     * bounded slice of work per tick. The forest case also lays a grass shell over
     * the ring and decorates it.
     */
    private static final class OverworldJob {
        /**
         * Four cases: seeds 11, 2027 and 90210 searched from x0 300,000, 302,048 and 304,096, the
         * third picking the window with the most relief. A forest case with seed 11 from x0
         * 340,000 needs only one point of interest.
         */
        private static final WalkCase[] CASES = {
                new WalkCase(11, 300_000, false, false, 2),
                new WalkCase(2027, 300_000 + 2_048, false, false, 2),
                new WalkCase(90210, 300_000 + 2 * 2_048, true, false, 2),
                new WalkCase(11, 340_000, false, true, 1),
        };
        /**
         * Phases run in declaration order for each case. SHELL and DECORATE return at once unless
         * the case is the forest one.
         */
        private enum Phase { PREP, REGISTER, SHELL, PLACE, DECORATE, SCAN, REACH }
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final RegistryAccess registries;
        private final Holder.Reference<Structure> village;
        private final Holder<Biome> forestBiome;
        private final BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        private final BlockState dirt = Blocks.DIRT.defaultBlockState();
        private int caseIndex;
        private Phase phase = Phase.PREP;
        /**
         * Start time of the current phase, logged in milliseconds by notePhase.
         */
        private long phaseStart = System.nanoTime();
        private WalkCase current;
        /**
         * Worker result for the current case: the chosen spot together with the generated start.
         */
        private CompletableFuture<Generated> future;
        /**
         * Built per case in prepare, since each case's random state comes from its own seed.
         */
        private ChunkGenerator gen;
        private RandomState rs;
        private StructureStart start;
        private BlockPos at;
        private String label;
        private List<ChunkPos> ring = List.of();
        private List<ChunkPos> placeChunks = List.of();
        private ChunkPos innerLo;
        private ChunkPos innerHi;
        private int cursor;
        /**
         * Resume point inside the current shell chunk: the next column's x and z, and the index of
         * its height in shellHeights.
         */
        private int shellX;
        private int shellZ;
        private int shellIndex;
        /**
         * True once the current chunk's biomes are filled, so a resumed slice does not fill them
         * again.
         */
        private boolean shellReady;
        /**
         * Surface heights sampled on the worker for every ring column, consumed in the same order
         * by shell.
         */
        private CompletableFuture<int[]> heightsFuture;
        private int[] shellHeights;
        private long decorateStart;
        private long droppedAt;
        private List<PoolElementStructurePiece> pieces = List.of();
        private List<BlockPos> goals = List.of();
        private List<BlockPos> doors = List.of();
        private List<BlockPos> fronts = List.of();
        private int pois;
        private int open;
        private int scanPiece;
        private int scanCell;
        private int headroomCells;
        private List<BlockPos> walkCells;
        private List<String> headroomBad;
        private boolean connectorsReady;
        private ReachWork reach;

        OverworldJob(GameTestHelper helper) {
            this.helper = helper;
            level = helper.getLevel();
            registries = level.registryAccess();
            village = structure(level, "demonic_village");
            forestBiome = registries.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.FOREST);
        }

        /**
         * Runs one slice with a 20 ms deadline. Most phases report completion by returning true
         * and then call advance; PREP advances from inside prepare.
         */
        void step() {
            long began = System.nanoTime();
            long deadline = began + SLICE_NANOS;
            // The phase is captured before running, so a slow-slice log names the phase that did
            // the work even if it has since advanced.
            Phase doing = phase;
            boolean waiting = false;
            try {
                switch (phase) {
                    case PREP -> waiting = !prepare();
                    case REGISTER -> { if (register(deadline)) advance(Phase.SHELL); }
                    // False from shell before the heights arrived means the slice is waiting on
                    // the worker thread, so it sleeps briefly.
                    case SHELL -> { if (shell(deadline)) advance(Phase.PLACE); else if (shellHeights == null) waiting = true; }
                    case PLACE -> { if (place(deadline)) advance(Phase.DECORATE); }
                    case DECORATE -> { if (decorate(deadline)) advance(Phase.SCAN); }
                    case SCAN -> { if (scan(deadline)) advance(Phase.REACH); }
                    case REACH -> { if (walk(deadline)) finishCase(); }
                }
            } catch (RuntimeException | Error e) {
                unbind();
                throw e;
            }
            long tookMs = (System.nanoTime() - began) / 1_000_000;
            // Logs slices that took 100 ms or more with the case label.
            if (tookMs >= 100) Murimcraft.LOGGER.info("roads tick {} ms during {} {}", tookMs, label, doing);
            // Once every case is done, finishCase has already succeeded and nothing is
            // rescheduled.
            if (caseIndex >= CASES.length) return;
            if (waiting) RoadGameTests.yieldTick();
            CoreGameTests.later(helper, 1, this::step);
        }

        private boolean prepare() {
            // The first call per case builds the generator and state on the server thread. Spot
            // search and village generation are then handed to the worker, which captures fixed
            // copies.
            if (current == null) {
                current = CASES[caseIndex];
                gen = RoadGameTests.overworldGenerator(level);
                rs = RoadGameTests.overworldState(level, current.seed);
                ChunkGenerator g = gen;
                RandomState state = rs;
                WalkCase c = current;
                future = CompletableFuture.supplyAsync(() -> {
                    BlockPos spot = RoadGameTests.spot(g, state, level, c.x0, c.mountain);
                    StructureStart built = village.value().generate(village, Level.OVERWORLD, registries, g,
                            g.getBiomeSource(), state, level.getStructureManager(), c.seed, ChunkPos.containing(spot), 0,
                            level, b -> true);
                    return new Generated(spot, built);
                }, ROAD_OFF_TICK);
                return false;
            }
            // The result is collected only once the future is done, so join never blocks the
            // server thread.
            if (!future.isDone()) return false;
            Generated built;
            try {
                built = future.join();
            } catch (CompletionException e) {
                helper.fail("village generation failed: " + e.getCause());
                return true;
            }
            at = built.at;
            start = built.start;
            label = current.forest ? "forest at " + at
                    : (current.mountain ? "mountain " : "seed ") + current.seed + " at " + at;
            helper.assertTrue(start.isValid(), (current.forest ? "the village generates in the forest at "
                    : "the village generates at ") + at);
            BoundingBox box = start.getBoundingBox();
            innerLo = ChunkPos.containing(new BlockPos(box.minX(), 0, box.minZ()));
            innerHi = ChunkPos.containing(new BlockPos(box.maxX(), 0, box.maxZ()));
            // the structure's chunks plus a one-chunk border
            ring = ChunkPos.rangeClosed(new ChunkPos(innerLo.x() - 1, innerLo.z() - 1),
                    new ChunkPos(innerHi.x() + 1, innerHi.z() + 1)).toList();
            // Pieces are placed only in the chunks the box covers; the border chunks are for
            // registration, shell and decoration.
            placeChunks = ChunkPos.rangeClosed(innerLo, innerHi).toList();
            cursor = 0;
            // Clears the shell and scan state left by the previous case.
            shellReady = false;
            heightsFuture = null;
            shellHeights = null;
            shellIndex = 0;
            headroomBad = null;
            advance(Phase.REGISTER);
            return true;
        }

        private boolean register(long deadline) {
            Structure structure = start.getStructure();
            long ref = ChunkPos.pack(start.getChunkPos().x(), start.getChunkPos().z());
            while (cursor < ring.size()) {
                // The guard lets the phase's first chunk ignore an already passed deadline, so
                // each slice advances.
                if (System.nanoTime() > deadline && cursor > 0) return false;
                ChunkPos c = ring.get(cursor);
                LevelChunk chunk = level.getChunk(c.x(), c.z());
                if (c.x() >= innerLo.x() && c.x() <= innerHi.x()
                        && c.z() >= innerLo.z() && c.z() <= innerHi.z()) {
                    chunk.addReferenceForStructure(structure, ref);
                }
                ++cursor;
            }
            // The start is stored in its own chunk after every inner chunk carries a reference.
            level.getChunk(start.getChunkPos().x(), start.getChunkPos().z()).setStartForStructure(structure, start);
            cursor = 0;
            // Resets the shell position for the SHELL phase that follows.
            shellX = 0;
            shellZ = 0;
            shellReady = false;
            return true;
        }

        /**
         * Forest case only: sets the forest biome over the ring and lays three
         * blocks of dirt under grass on each column's surface. The surface heights
         * are computed off-tick first.
         */
        private boolean shell(long deadline) {
            if (!current.forest) return true;
            if (shellHeights == null) {
                if (heightsFuture == null) {
                    List<ChunkPos> chunks = ring;
                    ChunkGenerator g = gen;
                    RandomState state = rs;
                    ServerLevel world = level;
                    heightsFuture = CompletableFuture.supplyAsync(() -> {
                        // Each chunk column holds 16 by 16 = 256 heights. They are written chunk
                        // by chunk in ring order, x outer and z inner, matching the order the loop
                        // below reads them; changing one order without the other would misplace
                        // the shell.
                        int n = chunks.size() * 256;
                        int[] tops = new int[n];
                        int i = 0;
                        for (ChunkPos c : chunks) {
                            int x0 = c.getMinBlockX();
                            int z0 = c.getMinBlockZ();
                            for (int x = x0; x <= c.getMaxBlockX(); ++x)
                                for (int z = z0; z <= c.getMaxBlockZ(); ++z)
                                    tops[i++] = g.getFirstFreeHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                                            world, state) - 1;
                        }
                        return tops;
                    }, ROAD_OFF_TICK);
                }
                // Waits until the heights are ready, so join never blocks the server thread.
                if (!heightsFuture.isDone()) return false;
                try {
                    shellHeights = heightsFuture.join();
                } catch (CompletionException e) {
                    helper.fail("forest shell failed: " + e.getCause());
                    return true;
                }
                shellIndex = 0;
            }
            while (cursor < ring.size()) {
                if (System.nanoTime() > deadline && cursor > 0) return false;
                ChunkPos c = ring.get(cursor);
                if (!shellReady) {
                    // Every quart cell of the chunk is set to forest before its surface is laid.
                    level.getChunk(c.x(), c.z()).fillBiomesFromNoise((x, y, z, sampler) -> forestBiome, rs.sampler());
                    shellX = c.getMinBlockX();
                    shellZ = c.getMinBlockZ();
                    shellReady = true;
                }
                int maxX = c.getMaxBlockX();
                int maxZ = c.getMaxBlockZ();
                int minZ = c.getMinBlockZ();
                while (shellX <= maxX) {
                    while (shellZ <= maxZ) {
                        // The deadline is checked before every column; shellX, shellZ and
                        // shellIndex keep the position for the next slice.
                        if (System.nanoTime() > deadline) return false;
                        // top is the predicted top solid block. Grass goes there with three dirt
                        // blocks below, sent to clients only.
                        int top = shellHeights[shellIndex++];
                        for (int d = 3; d >= 1; --d)
                            level.setBlock(new BlockPos(shellX, top - d, shellZ), dirt, Block.UPDATE_CLIENTS);
                        level.setBlock(new BlockPos(shellX, top, shellZ), grass, Block.UPDATE_CLIENTS);
                        ++shellZ;
                    }
                    // Moves to the next x row of the same chunk, restarting z at the chunk's
                    // minimum.
                    shellZ = minZ;
                    ++shellX;
                }
                ++cursor;
                // The next chunk must have its biomes filled before its columns are laid.
                shellReady = false;
            }
            return true;
        }

        private boolean place(long deadline) {
            bind();
            try {
                while (cursor < placeChunks.size()) {
                    // The guard lets the phase's first chunk ignore an already passed deadline, so
                    // each slice advances.
                    if (System.nanoTime() > deadline && cursor > 0) return false;
                    ChunkPos c = placeChunks.get(cursor);
                    start.placeInChunk(level, level.structureManager(), gen, level.getRandom(),
                            new BoundingBox(c.getMinBlockX(), level.getMinY(), c.getMinBlockZ(),
                                    c.getMaxBlockX(), level.getMaxY(), c.getMaxBlockZ()), c);
                    ++cursor;
                }
                return true;
            } finally { unbind(); }
        }

        private boolean decorate(long deadline) {
            if (!current.forest) return true;
            // The zero decorateStart acts as a sentinel, so the timer and the DROPPED baseline are
            // taken once per case and survive slices.
            if (cursor == 0 && decorateStart == 0) { decorateStart = System.nanoTime(); droppedAt = FeatureGuard.DROPPED.get(); }
            bind();
            try {
                while (cursor < ring.size()) {
                    if (System.nanoTime() > deadline && cursor > 0) return false;
                    // Decorates the border chunks too, so features rooted just outside the village
                    // can still try to reach it.
                    gen.applyBiomeDecoration(level, level.getChunk(ring.get(cursor).x(), ring.get(cursor).z()), level.structureManager());
                    ++cursor;
                }
            } finally { unbind(); }
            long dropped = FeatureGuard.DROPPED.get() - droppedAt;
            // Measures wall time since decoration began, including the ticks between slices.
            long ms = (System.nanoTime() - decorateStart) / 1_000_000;
            Murimcraft.LOGGER.info("roads {}: decorated {} chunks in {} ms ({} ms/chunk), {} feature blocks kept out of the structure",
                    label, ring.size(), ms, ring.isEmpty() ? 0 : ms / ring.size(), dropped);
            // Zero dropped blocks would mean no feature overlapped the village, so its protection
            // went unexercised.
            helper.assertTrue(dropped > 0, label + ": decoration tried to grow features into the structure (else this test proves nothing)");
            return true;
        }

        private boolean scan(long deadline) {
            bind();
            try {
                // First call for a case: collects the pool pieces and clears all scan state. Later
                // slices resume from the saved indices.
                if (headroomBad == null) {
                    pieces = start.getPieces().stream()
                            .filter(p -> p instanceof PoolElementStructurePiece).map(p -> (PoolElementStructurePiece) p).toList();
                    headroomBad = new ArrayList<>();
                    goals = new ArrayList<>();
                    doors = new ArrayList<>();
                    fronts = new ArrayList<>();
                    pois = 0;
                    open = 0;
                    scanPiece = 0;
                    scanCell = 0;
                    headroomCells = 0;
                    walkCells = null;
                    connectorsReady = false;
                }
                if (!connectorsReady) {
                    while (scanPiece < pieces.size()) {
                        // On a resumed slice, the deadline is honoured only after some piece or
                        // cell is done, so each slice advances.
                        if (System.nanoTime() > deadline && (scanPiece > 0 || scanCell > 0)) return false;
                        PoolElementStructurePiece p = pieces.get(scanPiece);
                        if (walkCells == null) {
                            walkCells = p.getElement() instanceof RoadElement road
                                    ? road.walkway(gen, rs, level, p.getPosition(), p.getRotation()) : List.of();
                            scanCell = 0;
                        }
                        while (scanCell < walkCells.size()) {
                            if (System.nanoTime() > deadline) return false;
                            BlockPos cell = walkCells.get(scanCell++);
                            ++headroomCells;
                            for (int dy = 1; dy <= 4; ++dy) {
                                BlockState s = level.getBlockState(cell.above(dy));
                                // Only dry furniture may stand in the four blocks above a walkway
                                // cell; anything else non-air, or furniture holding fluid, blocks
                                // it.
                                if (!s.isAir() && (!RoadElement.furniture(s) || !s.getFluidState().isEmpty())) {
                                    BlockPos q = cell.above(dy);
                                    // Only the first eight blocked cells get details; later ones
                                    // add empty strings so the count stays exact.
                                    if (headroomBad.size() < 8) headroomBad.add(s.getBlock() + " at " + q + " over "
                                            + p.getElement() + " in " + pieces.stream().filter(o -> o != p && o.getBoundingBox().isInside(q))
                                            .map(o -> o.getElement().toString()).toList());
                                    else headroomBad.add("");
                                    break;
                                }
                            }
                        }
                        walkCells = null;
                        ++scanPiece;
                    }
                    helper.assertTrue(headroomCells > 0, label + ": the village has walkways");
                    helper.assertTrue(headroomBad.isEmpty(), label + ": " + headroomBad.size()
                            + " walkway cells blocked, e.g. " + headroomBad.stream().filter(b -> !b.isEmpty()).toList());
                    connectorsReady = true;
                    // The connector pass below starts again from the first piece.
                    scanPiece = 0;
                }
                while (scanPiece < pieces.size()) {
                    if (System.nanoTime() > deadline && scanPiece > 0) return false;
                    int i = scanPiece;
                    PoolElementStructurePiece p = pieces.get(i);
                    boolean poi = p.getElement().toString().contains("/poi/");
                    pois += poi ? 1 : 0;
                    for (StructureTemplate.JigsawBlockInfo j : p.getElement()
                            .getShuffledJigsawBlocks(level.getStructureManager(), p.getPosition(), p.getRotation(),
                                    RandomSource.create(0))) {
                        String name = j.name().toString();
                        BlockPos front = j.info().pos().relative(JigsawBlock.getFrontFacing(j.info().state()));
                        // Street jigsaws of the first piece seed the fill as the centre; entrances
                        // and point-of-interest streets become doors to check.
                        if (i == 0 && name.equals("minecraft:street")) goals.add(j.info().pos());
                        else if (name.equals("minecraft:building_entrance")
                                || (poi && name.equals("minecraft:street"))) {
                            doors.add(j.info().pos());
                            fronts.add(front);
                        } else if (name.equals("murimcraft:road_out") && pieces.stream().noneMatch(other -> other.getBoundingBox().isInside(front))) ++open;
                    }
                    ++scanPiece;
                }
                // The fill may go up to six blocks outside the structure box.
                reach = new ReachWork(start.getBoundingBox().inflatedBy(6));
                reach.seed(level, goals);
                return true;
            } finally { unbind(); }
        }

        private boolean walk(long deadline) {
            // Advances the fill until the deadline; true means it has finished.
            return reach.step(level, deadline);
        }

        private void finishCase() {
            try {
                LongOpenHashSet reached = reach.seen;
                for (int d = 0; d < doors.size(); ++d) {
                    BlockPos door = doors.get(d);
                    BlockPos front = fronts.get(d);
                    // The door, the cell in front of it, or the cell above that must have been
                    // reached.
                    boolean ok = reached.contains(door.asLong())
                            || reached.contains(front.asLong())
                            || reached.contains(front.above().asLong());
                    helper.assertTrue(ok, label + ": the door or entrance at " + door
                            + " is not connected to the centre by a bidirectional walking route");
                }
                helper.assertTrue(pois >= current.minPois, label + ": outer roads end in points of interest, found " + pois);
                helper.assertTrue(open <= 6, label + ": at most 6 roads end in nothing, found " + open);
                Murimcraft.LOGGER.info("roads {}: {} pieces, {} doors reached, {} points of interest, {} open ends",
                        label, pieces.size(), doors.size(), pois, open);
            } finally {
                unbind();
                // Removes SectVillager entities near the village even when an assertion above
                // failed.
                level.getEntitiesOfClass(SectVillager.class, AABB.of(start.getBoundingBox()).inflate(4))
                        .forEach(e -> e.discard());
            }
            // Logs the REACH phase time before the case index moves on.
            notePhase();
            ++caseIndex;
            if (caseIndex >= CASES.length) {
                helper.succeed();
                return;
            }
            // Clearing current makes the next prepare call start the following case; prepare
            // resets the shell and scan state.
            current = null;
            future = null;
            cursor = 0;
            decorateStart = 0;
            phase = Phase.PREP;
            phaseStart = System.nanoTime();
        }

        /**
         * Logs the finished phase's time, then starts the next phase with a fresh timer and cursor
         * 0.
         */
        private void advance(Phase next) {
            notePhase();
            phase = next;
            phaseStart = System.nanoTime();
            cursor = 0;
        }

        private void notePhase() {
            // Before prepare sets a label, the log shows the current case record instead.
            Murimcraft.LOGGER.info("roads phase {} {} ms", label == null ? current : label,
                    (System.nanoTime() - phaseStart) / 1_000_000);
        }

        /**
         * Publishes rs, and a Source holding gen, rs and the level, through RoadElement's
         * TEST_STATE and CONTEXT holders for road code used while placing and scanning.
         */
        private void bind() {
            RoadElement.TEST_STATE.set(rs);
            RoadElement.CONTEXT.set(new RoadElement.Source(gen, rs, level));
        }

        private void unbind() {
            RoadElement.TEST_STATE.remove();
            RoadElement.CONTEXT.remove();
        }
    }

    /**
     * Carries the chosen spot and the generated start back from the worker thread.
     */
    private record Generated(BlockPos at, StructureStart start) {
    }

    /**
     * One overworld case: the generation seed, the x where the spot search starts, whether to pick
     * the window with most relief, whether to shell and decorate as forest, and the fewest points
     * of interest required.
     */
    private record WalkCase(long seed, int x0, boolean mountain, boolean forest, int minPois) {
    }
}
