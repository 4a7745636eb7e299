/*
 * Registers two game tests. The first checks that the demonic_outpost spread placement still
 * rejects a fixed chunk and still keeps the vanilla villages exclusion. The second builds eight
 * rotated shoreline fixtures and generates a harbor into each one. That harbor test runs as
 * ShoreJob, which works in slices of about 20 ms and reschedules itself each tick until all eight
 * cases pass. Each case runs prepare, fill, the entity wait, build and release in that order, and
 * the cursors, the held chunk set and the prepared flag carry progress from one slice to the next.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.SectSpreadPlacement;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.harbor.HarborPiece;
import com.syrobex.murimcraft.village.harbor.ShoreHarborStructure;
import com.syrobex.murimcraft.village.harbor.ShoreLayout;

import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.phys.AABB;

final class HarborGameTests {
    private HarborGameTests() {}

    static void register() {
        CoreGameTests.test("harbors_rotated_shore_placement", 2000, HarborGameTests::placement);
        CoreGameTests.test("settlements_preserve_exclusions", 40, HarborGameTests::exclusions);
    }

    /**
     * Builds the overworld structure state for seed 20261003 and checks the placement two ways:
     * the fixed chunk (-22, 12) must be rejected, and a scanned candidate that lies within 4
     * chunks of a vanilla village must be rejected too.
     */
    private static void exclusions(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Registry<StructureSet> sets = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
        StructureSet set = sets.getOrThrow(ResourceKey.create(Registries.STRUCTURE_SET, CoreGameTests.id("demonic_outpost"))).value();
        helper.assertTrue(set.placement() instanceof SectSpreadPlacement, "sect spread remains a random-spread placement for Nether twins");
        SectSpreadPlacement placement = (SectSpreadPlacement) set.placement();
        ChunkGenerator generator = RoadGameTests.overworldGenerator(level);
        // The same seed feeds both the random state and the structure state, so candidate chunks
        // and village positions come from one world.
        ChunkGeneratorStructureState state = generator.createState(sets, RoadGameTests.overworldState(level, 20261003L), 20261003L);
        helper.assertFalse(placement.applyInteractionsWithOtherStructures(state, -22, 12), "captured overlap with Namgung one chunk east is now rejected");
        helper.assertTrue(placement.vanillaExclusion().isPresent(), "vanilla exclusion was not replaced");
        StructurePlacement.ExclusionZone vanilla = placement.vanillaExclusion().orElseThrow();
        helper.assertTrue(vanilla.otherSet().is(Identifier.withDefaultNamespace("villages")) && vanilla.chunkCount() == 4, "vanilla exclusion retains original set/radius");
        // checked stops both loops at the first qualifying candidate. If no candidate in the 17 by
        // 17 grid of cells lies near a village, the assertion below fails instead of passing with
        // nothing tested.
        boolean checked = false;
        // Scan candidate grid cells until one lies within range of a vanilla village.
        for (int gx = -8; gx <= 8 && !checked; gx++) for (int gz = -8; gz <= 8 && !checked; gz++) {
            // Multiplying a cell coordinate by the spacing gives a chunk in that spread region, so
            // for example cell (2, -1) yields the candidate chunk of region (2, -1).
            ChunkPos at = placement.getPotentialStructureChunk(20261003L, gx * placement.spacing(), gz * placement.spacing());
            if (state.hasStructureChunkInRange(vanilla.otherSet(), at.x(), at.z(), vanilla.chunkCount())) {
                helper.assertFalse(placement.applyInteractionsWithOtherStructures(state, at.x(), at.z()), "vanilla village candidates still block demonic sites");
                checked = true;
            }
        }
        helper.assertTrue(checked, "verified actual vanilla village exclusion candidate");
        helper.succeed();
    }

    private static void placement(GameTestHelper helper) {
        new ShoreJob(helper).step();
    }

    private static final class ShoreJob {
        private final GameTestHelper helper;
        private final ServerLevel level;
        /**
         * Longest slice time seen so far. It is held in a one-element array that is passed to
         * OffTick.noteSlice and read for the final log line.
         */
        private final long[] maxMs = {0L};
        /**
         * Chunks held for the current case. Because it is a set, each chunk gets exactly one
         * OffTick.hold however many columns or piece passes touch it, and release drops each one
         * once.
         */
        private final HashSet<ChunkPos> held = new HashSet<>();
        private OffTick.RandomPin pin;
        /**
         * Counts finished cases from 0 to 8; the cursors name the next local column fill will
         * write and survive across slices.
         */
        private int index;
        private int cursorX;
        private int cursorZ;
        /**
         * True from prepare until the case is built, so a case paused in fill or in the entity
         * wait resumes with the same plan.
         */
        private boolean prepared;
        private ShoreLayout.Layout plan;
        private int width;
        private int depth;
        private int baseX;
        private int baseZ;
        private int rotation;
        private boolean large;
        /**
         * Nanosecond time by which the held chunks must have their entities loaded; 0 means no
         * wait is in progress.
         */
        private long entitiesDeadline;

        ShoreJob(GameTestHelper helper) {
            this.helper = helper;
            this.level = helper.getLevel();
        }

        /**
         * Restores the random pin, then advances cases until the 20 ms budget is spent or a step
         * has to wait. After the eighth case it succeeds; otherwise it schedules itself again one
         * tick later.
         */
        void step() {
            long began = System.nanoTime();
            if (this.pin == null) {
                this.pin = new OffTick.RandomPin(this.level.getRandom());
            }
            this.pin.restore();
            long deadline = began + 20_000_000L;
            try {
                while (this.index < 8 && System.nanoTime() < deadline) {
                    if (!this.prepared) {
                        prepare();
                    }
                    // A false result from either call leaves prepared and the cursors untouched.
                    // After a full fill the cursor sits at the full width, so on resume fill
                    // returns true at once and only the entity wait repeats.
                    if (!fill(deadline) || !entitiesReady()) {
                        break;
                    }
                    build();
                    release();
                    this.prepared = false;
                    // Resetting the cursors only after the build makes the next case fill from
                    // local (0, 0).
                    this.cursorX = 0;
                    this.cursorZ = 0;
                    ++this.index;
                }
            } catch (RuntimeException | Error e) {
                // Drop held chunks before letting the failure propagate.
                release();
                throw e;
            } finally {
                // Marked in finally, so the pin is updated after a failing slice as well as after
                // a normal one.
                this.pin.mark();
            }

            OffTick.noteSlice("harbors_rotated", began, this.maxMs);
            if (this.index >= 8) {
                Murimcraft.LOGGER.info("gametest slices harbors_rotated max_ms={}", this.maxMs[0]);
                this.helper.succeed();
                return;
            }
            CoreGameTests.later(this.helper, 1, this::step);
        }

        /**
         * Cases 0 to 3 are small river docks of 19 by 27 and cases 4 to 7 are large sea harbors of
         * 37 by 45, at index % 4 quarter turns. For index 5 this gives rotation 1 and baseX =
         * 420008 + 2048 + 128 = 422184, while baseZ is always 420008, so the sites sit apart on x.
         */
        private void prepare() {
            this.large = this.index >= 4;
            this.rotation = this.index % 4;
            this.width = this.large ? 37 : 19;
            this.depth = this.large ? 45 : 27;
            this.baseX = 420008 + (this.large ? 2048 : 0) + this.rotation * 128;
            this.baseZ = 420008;
            // The sampler reports a water column 15 or more blocks waterward of the base and land
            // at 64 elsewhere. Rotation 0 puts the water toward +z, 1 toward -x, 2 toward -z and 3
            // toward +x. If find returns nothing, orElseThrow fails the slice, which then releases
            // the held chunks.
            this.plan = ShoreLayout.find(this.baseX, this.baseZ, 63, this.large, 0, (x, z) -> {
                // Distance from the shoreline towards the water for the current rotation.
                int waterward = switch (this.rotation) {
                    case 0 -> z - this.baseZ;
                    case 1 -> this.baseX - x;
                    case 2 -> this.baseZ - z;
                    default -> x - this.baseX;
                };
                return waterward >= 15 ? new ShoreLayout.Column(63, 59, true) : new ShoreLayout.Column(64, 64, false);
            }).orElseThrow();
            this.helper.assertTrue(this.plan.quarterTurns() == this.rotation, "shore chooses the matching orientation");
            this.prepared = true;
        }

        /**
         * Counts held chunks whose entities are not loaded yet. The first wait starts a 60 second
         * deadline, which is cleared once nothing is waiting. While chunks are still waiting it
         * yields a tick and returns false, so step ends the slice.
         */
        private boolean entitiesReady() {
            long waiting = this.held.stream().filter(c -> !this.level.areEntitiesLoaded(ChunkPos.pack(c.x(), c.z()))).count();
            if (waiting == 0L) {
                this.entitiesDeadline = 0L;
                return true;
            }
            if (this.entitiesDeadline == 0L) this.entitiesDeadline = System.nanoTime() + 60_000_000_000L;
            this.helper.assertTrue(System.nanoTime() < this.entitiesDeadline, "harbor chunks load their entities: " + waiting + " of " + this.held.size() + " waiting");
            RoadGameTests.yieldTick();
            return false;
        }

        /**
         * Writes the fixture one local column at a time through the plan's local-to-world mapping,
         * starting from the cursors. The deadline only applies once at least one column of the
         * case is written, so every call makes progress; it returns false when it stops early.
         */
        private boolean fill(long deadline) {
            while (this.cursorX < this.width) {
                while (this.cursorZ < this.depth) {
                    if (System.nanoTime() > deadline && (this.cursorX > 0 || this.cursorZ > 0)) return false;
                    int x = this.cursorX, z = this.cursorZ;
                    int xx = this.plan.worldX(x, z, this.width), zz = this.plan.worldZ(x, z, this.width);
                    var chunk = new ChunkPos(xx >> 4, zz >> 4);
                    if (this.held.add(chunk)) OffTick.hold(this.level, chunk);
                    // Flag 2 sends the change to clients without neighbour block updates.
                    this.level.setBlock(new BlockPos(xx, 58, zz), Blocks.STONE.defaultBlockState(), 2);
                    // Local rows with z below 15 are stone up to 63, except a notch where x is
                    // below 6 and z is 8 to 14. Everywhere else y 59 to 62 is water with air at
                    // 63. Local (3, 10) lies in the notch, so it stays water here until the piece
                    // replaces it.
                    for (int y = 59; y <= 63; ++y) this.level.setBlock(new BlockPos(xx, y, zz),
                            z < 15 && (x >= 6 || z < 8) ? Blocks.STONE.defaultBlockState() : y < 63 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
                    ++this.cursorZ;
                }
                this.cursorZ = 0;
                ++this.cursorX;
            }
            return true;
        }

        /**
         * Generates the registered structure against fixture terrain and biomes that match the
         * filled blocks. It checks that exactly one piece with the expected rotation comes out and
         * survives an NBT round trip, places that piece chunk by chunk and asserts the resulting
         * blocks and villagers.
         */
        private void build() {
            String id = this.large ? "demonic_sea_harbor" : "demonic_river_dock";
            Holder.Reference<Structure> structureHolder = this.level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                    .getOrThrow(ResourceKey.create(Registries.STRUCTURE, CoreGameTests.id(id)));
            Structure structure = structureHolder.value();
            this.helper.assertTrue(structure instanceof ShoreHarborStructure, "registered shoreline codec: " + id);
            // These locals snapshot this case's rotation, base and width for the fixture overrides
            // below.
            int rot = this.rotation, originX = this.baseX, originZ = this.baseZ, span = this.width;
            BlockPos origin = new BlockPos(this.plan.worldX(0, 0, this.width), 58, this.plan.worldZ(0, 0, this.width));
            // Reuses the level's flat settings, which requires the level generator to be a
            // FlatLevelSource. It overrides the sea level and base columns so generation sees the
            // same shore that fill wrote.
            FlatLevelSource fixtureGenerator = new FlatLevelSource(((FlatLevelSource) this.level.getChunkSource().getGenerator()).settings()) {
                @Override public int getSeaLevel() { return 63; }
                @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState state) {
                    int waterward = switch (rot) {
                        case 0 -> z - originZ;
                        case 1 -> originX - x;
                        case 2 -> originZ - z;
                        default -> x - originX;
                    };
                    int crossShore = switch (rot) {
                        case 0 -> x - originX;
                        case 1 -> z - originZ;
                        case 2 -> originX - x;
                        default -> originZ - z;
                    };
                    // Same rule as in fill, with crossShore + span / 2 standing for the local x
                    // and waterward for the local z. For span 19, span / 2 is 9, so the notch
                    // covers crossShore below -3.
                    boolean quayNotch = crossShore + span / 2 < 6 && waterward >= 8;
                    // Index 0 is y 58, indices 1 to 4 are y 59 to 62 and index 5 is y 63, matching
                    // the columns fill writes.
                    BlockState[] states = new BlockState[6];
                    states[0] = Blocks.STONE.defaultBlockState();
                    for (int stateIndex = 1; stateIndex < states.length; ++stateIndex)
                        states[stateIndex] = waterward < 15 && !quayNotch ? Blocks.STONE.defaultBlockState() : stateIndex < 5 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    return new NoiseColumn(58, states);
                }
            };
            Holder.Reference<Biome> waterBiome = this.level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(this.large ? Biomes.OCEAN : Biomes.RIVER);
            Holder.Reference<Biome> landBiome = this.level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
            // Quart coordinates times 4 give block positions; ocean or river lies 15 or more
            // blocks waterward and plains lies elsewhere.
            FixedBiomeSource fixtureBiomes = new FixedBiomeSource(waterBiome) {
                @Override public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler sampler) {
                    int x = qx * 4, z = qz * 4;
                    int waterward = switch (rot) {
                        case 0 -> z - originZ;
                        case 1 -> originX - x;
                        case 2 -> originZ - z;
                        default -> x - originX;
                    };
                    return waterward >= 15 ? waterBiome : landBiome;
                }
            };
            // Seed 17 and the chunk holding the base at y 63 fix the start for each case. The
            // biome test accepts every biome, so only the structure's own shore checks decide.
            StructureStart start = structure.generate(structureHolder, this.level.dimension(), this.level.registryAccess(),
                    fixtureGenerator, fixtureBiomes, this.level.getChunkSource().randomState(), this.level.getStructureManager(), 17L,
                    ChunkPos.containing(new BlockPos(this.baseX, 63, this.baseZ)), 0, this.level, biome -> true);
            this.helper.assertTrue(start.isValid() && start.getPieces().size() == 1, "registered structure generates one shore-aligned piece");
            HarborPiece original = (HarborPiece) start.getPieces().getFirst();
            // Rotation.values() runs NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90, so
            // index i means i clockwise quarter turns.
            this.helper.assertTrue(original.getRotation() == Rotation.values()[this.rotation], "worldgen uses accepted shoreline orientation");
            // The copy rebuilt from the saved tag is the one placed below, so the block checks
            // also cover the reloaded state.
            HarborPiece piece = new HarborPiece(this.level.getStructureManager(), original.createTag(StructurePieceSerializationContext.fromLevel(this.level)));
            this.helper.assertTrue(piece.getRotation() == original.getRotation() && piece.getBoundingBox().equals(original.getBoundingBox()), "piece position/rotation bounds survive NBT reload");
            BoundingBox bb = piece.getBoundingBox();
            // Place the piece chunk by chunk, as worldgen would.
            for (int cx = bb.minX() >> 4; cx <= bb.maxX() >> 4; cx++) for (int cz = bb.minZ() >> 4; cz <= bb.maxZ() >> 4; cz++) {
                var chunk = new ChunkPos(cx, cz);
                if (this.held.add(chunk)) OffTick.hold(this.level, chunk);
                // Each pass is clipped to one chunk column over the full level height.
                piece.postProcess(this.level, this.level.structureManager(), this.level.getChunkSource().getGenerator(), this.level.getRandom(),
                        new BoundingBox(cx * 16, this.level.getMinY(), cz * 16, cx * 16 + 15, this.level.getMaxY(), cz * 16 + 15), chunk, origin);
            }
            // Local (3, 10) was notch water after fill, so blackstone at y 60 there shows the
            // piece filled it.
            BlockPos supportedQuay = new BlockPos(this.plan.worldX(3, 10, this.width), 60, this.plan.worldZ(3, 10, this.width));
            this.helper.assertTrue(this.level.getBlockState(supportedQuay).is(Blocks.BLACKSTONE), "quay caisson replaces shallow shoreline water and supports the deck");
            // The pier sample lies on the last waterward row at local x 18 or 4; the gap sample is
            // two rows nearer the shore at x 11 or 9.
            int pierX = this.large ? 18 : 4;
            BlockPos pier = new BlockPos(this.plan.worldX(pierX, this.depth - 1, this.width), 63, this.plan.worldZ(pierX, this.depth - 1, this.width));
            this.helper.assertTrue(this.level.getBlockState(pier).is(Blocks.CRIMSON_PLANKS), "pier remains over the water after rotated placement");
            this.helper.assertTrue(this.level.getBlockState(pier.below()).is(Blocks.WATER), "pier does not drain the shoreline");
            int gapX = this.large ? 11 : 9;
            BlockPos gap = new BlockPos(this.plan.worldX(gapX, this.depth - 3, this.width), 62, this.plan.worldZ(gapX, this.depth - 3, this.width));
            this.helper.assertTrue(this.level.getBlockState(gap).is(Blocks.WATER), "water between piers preserved");
            BlockPos entrance = new BlockPos(this.plan.entranceX(), 64, this.plan.entranceZ());
            this.helper.assertTrue(this.level.getBlockState(entrance).isAir() && this.level.getBlockState(entrance.above(2)).isAir(), "horse entrance cleared and jigsaw removed");
            // Adding one to each max corner turns the inclusive block box into the AABB, so
            // entities in the last block row are counted.
            List<SectVillager> people = this.level.getEntitiesOfClass(SectVillager.class,
                    new AABB(bb.minX(), bb.minY(), bb.minZ(), bb.maxX() + 1, bb.maxY() + 1, bb.maxZ() + 1));
            this.helper.assertTrue(people.size() == (this.large ? 7 : 4), "chunk placement spawns each dock worker/guard exactly once: " + people.size());
            // Discards the counted villagers so they leave the level before the next case.
            people.forEach(e -> e.discard());
        }

        /**
         * Drops every held chunk and empties the set. step calls it after each build and before
         * rethrowing a failure.
         */
        private void release() {
            for (ChunkPos c : this.held) OffTick.drop(this.level, c);
            this.held.clear();
        }
    }
}
