/*
 * Game tests that check natural placement of the demonic_town structure against the overworld
 * noise generator. One test checks that TownStructure.surface agrees with the top opaque block of
 * a vanilla noise column. An opt-in test logs town and site density, rejection stages and the
 * worst noise-column cost for each seed. Two searches walk placement cells over fixed seeds,
 * generate candidate starts and require an accepted town with 25 pieces. Three of the four tests
 * run their heavy work through OffTick.compute, and each generation test wraps the base generator
 * in a subclass that counts column samples and installs a TownStructure.diagnostics sink that is
 * cleared in a finally block.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.town.TownLayout;
import com.syrobex.murimcraft.village.town.TownStructure;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

final class TownNaturalGameTests {
    static void register() {
        CoreGameTests.testOwnBatch("towns_surface_equivalence", 2_000, TownNaturalGameTests::surfaceEquivalence);
        CoreGameTests.test("towns_density_measure", 1_200, TownNaturalGameTests::density);
        CoreGameTests.testOwnBatch("towns_natural_candidate", 8_000, TownNaturalGameTests::natural);
        CoreGameTests.testOwnBatch("towns_natural_coverage", 12_000, TownNaturalGameTests::coverage);
    }

    /**
     * Runs the survey through OffTick.compute and checks its result in the callback; the survey
     * must see at least one wet and one dry column so both values of the dry flag get compared.
     */
    private static void surfaceEquivalence(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        OffTick.compute(h, () -> surveySurface(level), out -> {
            if (out.mismatch != null) h.assertTrue(false, out.mismatch);
            h.assertTrue(out.wet > 0 && out.dry > 0, "equivalence covers water and solid surface");
            h.succeed();
        });
    }

    /**
     * Counts of wet and dry surfaces seen before the survey ended, plus a failure message that is
     * null when every sampled column matched.
     */
    private record SurfaceOut(int wet, int dry, String mismatch) { }

    /**
     * Compares TownStructure.surface with a direct scan of the generator's base column at 80
     * points for each of four seeds and stops at the first disagreement, so the counts then cover
     * only the columns checked so far.
     */
    private static SurfaceOut surveySurface(ServerLevel level) {
        ChunkGenerator gen = RoadGameTests.overworldGenerator(level);
        int wet = 0, dry = 0;
        for (long seed : new long[] {0L, 42L, 20_261_005L, -1_339_736_506_398_280_377L}) {
            RandomState random = RoadGameTests.overworldState(level, seed);
            var context = new Structure.GenerationContext(level.registryAccess(), gen,
                gen.getBiomeSource(), random, level.getStructureManager(), seed, new ChunkPos(0, 0),
                level, b -> true);
            for (int n = 0; n < 80; n++) {
                // Multiplying by 997 and 577 modulo 12,000 scatters the points over a 12,000-block
                // square centred on the origin; n = 1 gives x = 997 - 6,000 = -5,003 and z = 577 -
                // 6,000 = -5,423, and n = 0 gives the corner (-6,000, -6,000).
                int x = n * 997 % 12_000 - 6_000;
                int z = n * 577 % 12_000 - 6_000;
                var actual = TownStructure.surface(context, x, z);
                var column = gen.getBaseColumn(x, z, level, random);
                // Scans downward from the top and takes the first block the WORLD_SURFACE_WG
                // heightmap counts as opaque; the loop stops above getMinY, and a column with no
                // such block is neither counted nor compared.
                for (int y = level.getMaxY() - 1; y > level.getMinY(); y--) {
                    var block = column.getBlock(y);
                    if (Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(block)) {
                        // A surface is dry only when the block is solid and holds no fluid, so
                        // water or a waterlogged solid counts as wet.
                        boolean expected = block.isSolid() && block.getFluidState().isEmpty();
                        if (expected) dry++; else wet++;
                        if (actual.surface() != y || actual.dry() != expected) {
                            return new SurfaceOut(wet, dry, "height sampling matches complete vanilla noise column");
                        }
                        break;
                    }
                }
            }
        }
        return new SurfaceOut(wet, dry, null);
    }

    private static void density(GameTestHelper h) {
        // Unless the murimcraft.gametests system property contains this test's name, the test logs
        // the skip and passes at once.
        if (!System.getProperty("murimcraft.gametests", "").contains("towns_density_measure")) {
            Murimcraft.LOGGER.info("towns_density_measure skipped: opt-in, name it in MURIM_TESTS"); h.succeed(); return;
        }
        ServerLevel level = h.getLevel();
        Holder.Reference<Structure> holder = level.registryAccess()
            .lookupOrThrow(Registries.STRUCTURE).getOrThrow(ResourceKey.create(Registries.STRUCTURE,
                CoreGameTests.id("demonic_town")));
        Registry<StructureSet> sets = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
        var placement = (RandomSpreadStructurePlacement) sets
            .getOrThrow(ResourceKey.create(Registries.STRUCTURE_SET,
                CoreGameTests.id("demonic_town"))).value().placement();
        NoiseBasedChunkGenerator base = (NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);
        var calls = new AtomicInteger();
        // Counts each base-column fetch and each WORLD_SURFACE_WG height query, so the change in
        // the counter across a generate call is the number of noise columns that candidate
        // sampled; queries for other heightmap types are not counted.
        NoiseBasedChunkGenerator gen = new NoiseBasedChunkGenerator(base.getBiomeSource(), base.generatorSettings()) {
            @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState state) {
                calls.incrementAndGet(); return super.getBaseColumn(x, z, heights, state);
            }
            @Override public int getBaseHeight(int x, int z, Heightmap.Types type,
                    LevelHeightAccessor heights, RandomState state) {
                if (type == Heightmap.Types.WORLD_SURFACE_WG) calls.incrementAndGet();
                return super.getBaseHeight(x, z, type, heights, state);
            }
        };
        List<String> rings = List.of("sanctum", "capital", "town_belt", "village_belt", "frontier");
        List<String> siteSets = List.of("demonic_outpost","demonic_great_farm","demonic_tavern","demonic_mine",
                "demonic_greenhouse","demonic_windmill","demonic_sea_harbor","demonic_river_dock");
        TreeMap<String, Integer> townsByRing = new TreeMap<>();
        TreeMap<String, Integer> sitesByRing = new TreeMap<>();
        for (long seed : new long[] {0L, 42L, 20_261_005L}) {
            RandomState random = RoadGameTests.overworldState(level, seed);
            var state = gen.createState(sets, random, seed);
            int eligible = 0, accepted = 0;
            long worst = 0; int maxColumns = 0;
            TreeMap<String, Integer> reasons = new TreeMap<>();
            TreeMap<String, Integer> first = new TreeMap<>();
            TreeMap<String, Integer> deepest = new TreeMap<>();
            // Single-element array so the diagnostics lambda can raise the deepest stage reached
            // by the current candidate; it is reset to -1 before each generate call.
            int[] depth = {-1};
            var stages = List.of("center_biome","settlement_priority","coarse_dry","coarse_relief",
                "lot_corner_dry","lot_corner_relief","lot_ground_dry","lot_relief","lot_center_dry",
                "road_ground_dry","door_grade_gap","street_interval","street_half_step","pier_depth_or_cut",
                "terminal_cross_slope","terminal_dry","terminal_rise","column_budget");
            TownStructure.diagnostics(reason -> {
                // Reasons arrive as a stage name, optionally followed by a colon and detail; only
                // the stage name is counted, and a name missing from stages yields indexOf -1,
                // which never raises the depth.
                String r = reason.replaceAll(":.*", "");
                reasons.merge(r, 1, Integer::sum);
                depth[0] = Math.max(depth[0], stages.indexOf(r));
            });
            try {
                // Placement spacing is in chunks, so one placement cell is 16 * spacing blocks;
                // the loop bounds turn the block window x within ±3,300 and z from -6,300 to 300
                // into cell indices, with one extra cell on each side.
                int cell = 16 * placement.spacing();
                for (int gx = -3_300 / cell - 1; gx <= 3_300 / cell + 1; gx++) {
                    for (int gz = -6_300 / cell - 1; gz <= 300 / cell + 1; gz++) {
                        ChunkPos chunk = placement.getPotentialStructureChunk(seed,
                            gx * placement.spacing(), gz * placement.spacing());
                        // Candidates farther than 3,300 blocks from this seed's territory centre
                        // are skipped before any generation cost is paid.
                        double d = CultTerritory.distance(seed, chunk.getMiddleBlockX(), chunk.getMiddleBlockZ());
                        if (d > 3_300) continue;
                        // Block coordinates are shifted right by 2 to give the 4-block quart
                        // positions that getNoiseBiome takes, sampled at the top of the world.
                        var biome = gen.getBiomeSource().getNoiseBiome(chunk.getMiddleBlockX() >> 2,
                            level.getMaxY() >> 2, chunk.getMiddleBlockZ() >> 2, random.sampler());
                        if (!holder.value().biomes().contains(biome)) continue;
                        if (!placement.isStructureChunk(state, chunk.x(), chunk.z())) continue;
                        eligible++;
                        depth[0] = -1;
                        // The column counter and the clock are both read just before generate, so
                        // columns and elapsed time are per candidate; worst and maxColumns keep
                        // the maxima over the seed.
                        int before = calls.get(); long began = System.nanoTime();
                        var start = holder.value().generate(holder, level.dimension(),
                            level.registryAccess(), gen, gen.getBiomeSource(), random,
                            level.getStructureManager(), seed, chunk, 0, level,
                            b -> holder.value().biomes().contains(b));
                        long elapsed = System.nanoTime() - began;
                        worst = Math.max(worst, elapsed);
                        maxColumns = Math.max(maxColumns, calls.get() - before);
                        // A rejected start is filed under the furthest stage it reported, or under
                        // none when the candidate emitted no recognised stage.
                        if (!start.isValid()) deepest.merge(depth[0] < 0 ? "none" : stages.get(depth[0]), 1, Integer::sum);
                        if (!start.isValid()) continue;
                        accepted++;
                        var c = start.getBoundingBox().getCenter();
                        // The ring of an accepted town is taken from the centre of its bounding
                        // box, not from the placement chunk.
                        double dc = CultTerritory.distance(seed, c.getX(), c.getZ());
                        String ring = CultTerritory.ring(dc); townsByRing.merge(ring, 1, Integer::sum);
                        first.merge(ring, 1, Integer::sum);
                        Murimcraft.LOGGER.info("TOWN DENSITY ACCEPT seed={} ring={} dist_to_centre={} columns={} ms={} bounds={}",
                            seed, ring, (int) dc, calls.get() - before, elapsed / 1_000_000, start.getBoundingBox());
                    }
                }
                // Counts site placements with the same distance, biome and placement filters but
                // without generating anything, and skips a set whose placement is not a random
                // spread. Bounds here are in chunks: 206 chunks is about 3,300 blocks, matching
                // the town window, and z runs from -420 chunks up to cell 1.
                for (String id : siteSets) {
                    StructureSet set = sets.getOrThrow(ResourceKey.create(Registries.STRUCTURE_SET,
                        CoreGameTests.id(id))).value();
                    if (!(set.placement() instanceof RandomSpreadStructurePlacement sp)) continue;
                    int count = 0; TreeMap<String, Integer> perRing = new TreeMap<>();
                    for (int gx = -206 / sp.spacing() - 1; gx <= 206 / sp.spacing() + 1; gx++)
                    for (int gz = -420 / sp.spacing() - 1; gz <= 1; gz++) {
                        ChunkPos chunk = sp.getPotentialStructureChunk(seed,
                            gx * sp.spacing(), gz * sp.spacing());
                        double d = CultTerritory.distance(seed, chunk.getMiddleBlockX(), chunk.getMiddleBlockZ());
                        if (d > 3_300) continue;
                        var biome = gen.getBiomeSource().getNoiseBiome(chunk.getMiddleBlockX() >> 2,
                            level.getMaxY() >> 2, chunk.getMiddleBlockZ() >> 2, random.sampler());
                        // A chunk counts when any structure in the set allows its biome and the
                        // placement picks it; its ring comes from the chunk-middle distance.
                        if (set.structures().stream().noneMatch(e -> e.structure().value().biomes().contains(biome))
                            || !sp.isStructureChunk(state, chunk.x(), chunk.z())) continue;
                        count++; perRing.merge(CultTerritory.ring(d), 1, Integer::sum);
                    }
                    Murimcraft.LOGGER.info("SITE DENSITY seed={} set={} total={} by_ring={}", seed,id,count,perRing);
                }
            } finally {
                // Clearing the sink in finally means a failure partway through a seed cannot leave
                // this seed's counters attached to later generation.
                TownStructure.diagnostics(null);
            }
            Murimcraft.LOGGER.info("TOWN DENSITY DEEPEST seed={} rejected_candidates_by_deepest_stage={}",
                seed, deepest);
            Murimcraft.LOGGER.info("TOWN DENSITY seed={} eligible={} accepted={} by_ring={} worst_ms={} max_columns={} reasons={}",
                seed, eligible, accepted, first, worst / 1_000_000, maxColumns, reasons);
            // Checked for each seed: no single candidate may sample more than 2,048 noise columns.
            h.assertTrue(maxColumns <= 2_048, "town candidate noise survey stays bounded");
        }
        h.succeed();
    }

    private static void natural(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // A null result means a town was found with all its pieces; any string is the failure
        // message.
        OffTick.compute(h, () -> searchNatural(level), failure -> {
            if (failure != null) h.assertTrue(false, failure); h.succeed();
        });
    }

    /** Scans town placement cells in rings outward until a town is accepted or a budget runs out. */
    private static String searchNatural(ServerLevel level) {
        var holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
            .getOrThrow(ResourceKey.create(Registries.STRUCTURE, CoreGameTests.id("demonic_town")));
        Registry<StructureSet> sets = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
        var placement = (RandomSpreadStructurePlacement) sets
            .getOrThrow(ResourceKey.create(Registries.STRUCTURE_SET, CoreGameTests.id("demonic_town")))
            .value().placement();
        NoiseBasedChunkGenerator base = (NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);
        var columns = new AtomicInteger();
        NoiseBasedChunkGenerator gen = new NoiseBasedChunkGenerator(base.getBiomeSource(), base.generatorSettings()) {
            @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState state) {
                columns.incrementAndGet(); return super.getBaseColumn(x, z, heights, state);
            }
            @Override public int getBaseHeight(int x, int z, Heightmap.Types type,
                    LevelHeightAccessor heights, RandomState state) {
                if (type == Heightmap.Types.WORLD_SURFACE_WG) columns.incrementAndGet();
                return super.getBaseHeight(x, z, type, heights, state);
            }
        };
        long began = System.nanoTime(); int raw = 0, eligible = 0;
        // Rejection buckets indexed by the columns sampled before rejection: 0 columns, 1 to 5, 6
        // to 674, and 675 or more, logged as biome, coarse, interior and terminal.
        int[] rejection = new int[4];
        String stop = "seed windows exhausted";
        TreeMap<String, Integer> reasons = new TreeMap<>();
        TownStructure.diagnostics(r -> reasons.merge(r.replaceAll(":.*", ""), 1, Integer::sum));
        try {
        seeds:
        for (long seed : new long[] {0L, 42L, 20_261_003L, 20_261_005L}) {
            RandomState random = RoadGameTests.overworldState(level, seed);
            var state = gen.createState(sets, random, seed);
            // Walks square rings of Chebyshev radius 0 to 128 around the origin; the full square
            // is looped and cells off the ring's border are skipped, so ring 2 keeps the 16 border
            // cells of its 5 by 5 square.
            for (int ring = 0; ring <= 128; ring++) for (int gx = -ring; gx <= ring; gx++)
            for (int gz = -ring; gz <= ring; gz++) {
                if (Math.max(Math.abs(gx), Math.abs(gz)) != ring) continue;
                // The column check reserves TownLayout.MAX_COLUMNS so that a new candidate cannot
                // push the total past 50,000; the labelled break leaves all seeds at once.
                if (eligible >= 4_096 || columns.get() + TownLayout.MAX_COLUMNS > 50_000) { stop = "survey/column budget"; break seeds; }
                if (System.nanoTime() - began > 90_000_000_000L) { stop = "90s time budget"; break seeds; }
                raw++;
                // The probe grid is shifted six placement cells toward negative Z.
                ChunkPos chunk = placement.getPotentialStructureChunk(seed,
                    gx * placement.spacing(), (gz - 6) * placement.spacing());
                Holder<Biome> biome = gen.getBiomeSource().getNoiseBiome(chunk.getMiddleBlockX() >> 2,
                    level.getMaxY() >> 2, chunk.getMiddleBlockZ() >> 2, random.sampler());
                if (!holder.value().biomes().contains(biome)) continue;
                if (!placement.isStructureChunk(state, chunk.x(), chunk.z())) continue;
                eligible++; int before = columns.get();
                var start = holder.value().generate(holder, level.dimension(), level.registryAccess(),
                    gen, gen.getBiomeSource(), random, level.getStructureManager(), seed,
                    chunk, 0, level, b -> holder.value().biomes().contains(b));
                if (!start.isValid()) {
                    int used = columns.get() - before;
                    // Example: a candidate rejected after sampling 3 columns goes to bucket 1, and
                    // one that sampled 700 goes to bucket 3.
                    rejection[used == 0 ? 0 : used <= 5 ? 1 : used < 675 ? 2 : 3]++;
                    continue;
                }
                Murimcraft.LOGGER.info("Natural TOWN ACCEPT seed={} chunk={} biome={} bounds={} raw_candidates={} eligible={} columns={} elapsed_ms={}",
                    seed, chunk, biome.unwrapKey().orElseThrow().identifier(),
                    start.getBoundingBox(), raw, eligible, columns.get(), (System.nanoTime() - began) / 1_000_000);
                Murimcraft.LOGGER.info("Town rejection buckets biome/coarse/interior/terminal={}",
                    Arrays.toString(rejection));
                // Returns on the first accepted start; the test passes only when that start has
                // exactly 25 pieces.
                return start.getPieces().size() == 25 ? null : "natural start includes every required town piece";
            }
        }
        } finally { TownStructure.diagnostics(null); }
        // Reached only when no start was accepted, either because every seed window was walked or
        // because a budget stopped the walk.
        String msg = "Natural town acceptance absent: reasons=" + reasons + ", rejection=" + Arrays.toString(rejection) + ", raw=" + raw + ", eligible=" + eligible +
            ", columns=" + columns.get() + ", stop=" + stop + ", ms=" + (System.nanoTime() - began) / 1_000_000;
        Murimcraft.LOGGER.warn(msg); return msg;
    }

    /** Scans several seeds for naturally accepted towns and fails if none is found. */
    private static void coverage(GameTestHelper h) {
        // Runs the whole job off tick and fails with its message, which is non-null only when no
        // town was accepted or an accepted start had the wrong piece count.
        OffTick.compute(h, () -> { var job = new CoverageJob(h.getLevel()); job.runAll(); return job.failure; },
            failure -> { if (failure == null) h.succeed(); else h.fail(failure); });
    }

    /**
     * Resumable sweep over placement cells for three seeds that, unlike the natural search, keeps
     * going after each accepted town and tallies warm and cold acceptances. advance moves the
     * cursor (seedIndex, ring, gx, gz) one cell at a time, and cell handles that cell. The
     * diagnostics sink installed by the constructor feeds the reason tallies, the cold split and
     * the last reason; runAll removes the sink on exit, so runAll must follow construction.
     */
    private static final class CoverageJob {
        private static final long[] SEEDS = {0L, 42L, 20_261_003L};
        private final ServerLevel level;
        private final Holder.Reference<Structure> holder;
        private final Registry<StructureSet> sets;
        private final RandomSpreadStructurePlacement placement;
        private final AtomicInteger columns = new AtomicInteger();
        private final NoiseBasedChunkGenerator gen;
        private final TreeMap<String, Integer> reasons = new TreeMap<>();
        private final TreeMap<String, Integer> coldReasons = new TreeMap<>();
        /**
         * Single-element holders written by cell and read by the diagnostics sink: whether the
         * candidate being generated is cold, and the most recent full reason string.
         */
        private final boolean[] currentCold = {false};
        private final String[] lastReason = {""};
        private final int[] rejection = new int[4];
        private final int[] coldRejection = new int[4];
        private RandomState random; private ChunkGeneratorStructureState state;
        /**
         * ring here is the outward x step of the sweep, not a Chebyshev ring; warm and cold count
         * accepted starts, and coldEligible counts cold candidates that reached generation.
         */
        private int seedIndex = -1, ring, gx, gz, raw, eligible, warm, cold, coldEligible;
        private long began; private boolean started, haveCell; private String stop = "seed windows exhausted";
        private boolean open = true; private String failure;

        CoverageJob(ServerLevel level) {
            this.level = level;
            holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getOrThrow(ResourceKey.create(Registries.STRUCTURE, CoreGameTests.id("demonic_town")));
            sets = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
            placement = (RandomSpreadStructurePlacement) sets
                .getOrThrow(ResourceKey.create(Registries.STRUCTURE_SET, CoreGameTests.id("demonic_town")))
                .value().placement();
            var base = (NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);
            gen = new NoiseBasedChunkGenerator(base.getBiomeSource(), base.generatorSettings()) {
                @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState state) {
                    CoverageJob.this.columns.incrementAndGet();
                    return super.getBaseColumn(x, z, heights, state);
                }
                @Override public int getBaseHeight(int x, int z, Heightmap.Types type,
                        LevelHeightAccessor heights, RandomState state) {
                    if (type == Heightmap.Types.WORLD_SURFACE_WG) CoverageJob.this.columns.incrementAndGet();
                    return super.getBaseHeight(x, z, type, heights, state);
                }
            };
            // Unlike the other searches, this sink keeps full reason strings with their detail,
            // and it also files them under coldReasons while a cold candidate is being generated.
            TownStructure.diagnostics(reason -> { lastReason[0] = reason; reasons.merge(reason, 1, Integer::sum); if (currentCold[0]) coldReasons.merge(reason, 1, Integer::sum); });
        }

        void runAll() {
            began = System.nanoTime(); try {
                while (open) {
                    // Caps scanned cells at 8,097; one seed's full sweep is 7,695 cells, so the
                    // cap covers the first seed and the first 402 cells of the second. The stop
                    // text recorded is the time-budget label.
                    if (raw >= 8_097) { stop = "90s time budget"; finish(); return; }
                    // Fetches the next cell only when none is pending; when advance reports that
                    // all seeds are done, the summary is written and the loop ends.
                    if (!haveCell && advance()) haveCell = true; else if (!haveCell) { finish(); return; }
                    if (eligible >= 4_096 || columns.get() + TownLayout.MAX_COLUMNS > 50_000) { stop = "survey/column budget"; finish(); return; }
                    // cell returns false only after a piece-count failure has already closed the
                    // job, so runAll returns without calling finish, which would do nothing by
                    // then.
                    if (!cell()) return;
                    haveCell = false;
                }
            } finally { TownStructure.diagnostics(null); }
        }

        /**
         * Handles the current cursor cell: returns true after a filtered, rejected or accepted
         * candidate, and false only when an accepted start lacks the 25 pieces.
         */
        private boolean cell() {
            long seed = SEEDS[seedIndex]; raw++;
            // Uses the same six-cell shift toward negative Z as the natural search, so gz from -14
            // to 0 probes region cells -20 to -6.
            ChunkPos chunk = placement.getPotentialStructureChunk(seed,
                gx * placement.spacing(), (gz - 6) * placement.spacing());
            Holder<Biome> biome = gen.getBiomeSource().getNoiseBiome(chunk.getMiddleBlockX() >> 2,
                level.getMaxY() >> 2, chunk.getMiddleBlockZ() >> 2, random.sampler());
            if (!holder.value().biomes().contains(biome)
                    || !placement.isStructureChunk(state, chunk.x(), chunk.z())) return true;
            // Cold means the sampled biome is snowy plains or snowy taiga; currentCold is set
            // before generate so the sink files this candidate's reasons as cold.
            eligible++; boolean coldCandidate = biome.is(Biomes.SNOWY_PLAINS) || biome.is(Biomes.SNOWY_TAIGA); currentCold[0] = coldCandidate; if (coldCandidate) coldEligible++; int before = columns.get();
            var start = holder.value().generate(holder, level.dimension(), level.registryAccess(),
                gen, gen.getBiomeSource(), random, level.getStructureManager(), seed,
                chunk, 0, level, b -> holder.value().biomes().contains(b));
            if (!start.isValid()) {
                // Logs cold candidates whose last reported reason is a street_interval rejection.
                if (coldCandidate && lastReason[0].startsWith("street_interval")) Murimcraft.LOGGER.info("Cold town late rejection seed={} chunk={} reason={}", seed, chunk, lastReason[0]);
                int used = columns.get() - before;
                // Same column buckets as the natural search: 0, 1 to 5, 6 to 674, and 675 or more.
                int bucket = used == 0 ? 0 : used <= 5 ? 1 : used < 675 ? 2 : 3;
                rejection[bucket]++;
                if (coldCandidate) coldRejection[bucket]++;
                return true;
            }
            Murimcraft.LOGGER.info("Natural TOWN COVERAGE ACCEPT seed={} chunk={} biome={} bounds={} raw_candidates={} eligible={} columns={} elapsed_ms={}",
                seed, chunk, biome.unwrapKey().orElseThrow().identifier(), start.getBoundingBox(),
                raw, eligible, columns.get(), (System.nanoTime() - began) / 1_000_000);
            Murimcraft.LOGGER.info("Town rejection buckets biome/coarse/interior/terminal={}",
                Arrays.toString(rejection));
            if (start.getPieces().size() != 25) {
                open = false; failure = "natural start includes every required town piece"; return false;
            }
            if (coldCandidate) cold++; else warm++;
            return true;
        }

        /**
         * Moves the cursor, returning false only when every seed is done. For each seed and each
         * step r from 0 to 256, gz runs from -14 to 0 in column gx = -r and then in column gx = r
         * (just once when r is 0), so a seed covers 15 + 256 * 30 = 7,695 cells. Example: after
         * (gx 0, gz 0) the cursor moves to ring 1 at (gx -1, gz -14); after (gx -1, gz 0) the
         * while loop skips gx 0 and lands on (gx 1, gz -14).
         */
        private boolean advance() {
            if (!started) { started = true; seedIndex = 0; prepareSeed(); ring = gx = 0; gz = -14; return true; }
            if (++gz <= 0) return true; gx++;
            while (gx <= ring && Math.abs(gx) != ring) gx++;
            if (gx <= ring) { gz = -14; return true; }
            if (++ring <= 256) { gx = -ring; gz = -14; return true; }
            if (++seedIndex >= SEEDS.length) return false;
            ring = gx = 0; gz = -14; prepareSeed(); return true;
        }
        /**
         * Rebuilds the RandomState and the structure placement state for the current seed; cell
         * relies on both being set before it runs.
         */
        private void prepareSeed() { long seed = SEEDS[seedIndex]; random = RoadGameTests.overworldState(level, seed); state = gen.createState(sets, random, seed); }
        /**
         * Runs only once, guarded by open; it logs the summary and sets failure only when neither
         * a warm nor a cold town was accepted.
         */
        private void finish() { if (!open) return; open = false; String msg = "Natural town coverage: reasons=" + reasons + ", coldReasons=" + coldReasons + ", coldEligible=" + coldEligible + ", coldRejection=" + Arrays.toString(coldRejection) + ", warm=" + warm + ", cold=" + cold + ", rejection=" + Arrays.toString(rejection) + ", raw=" + raw + ", eligible=" + eligible + ", columns=" + columns.get() + ", stop=" + stop + ", ms=" + ((System.nanoTime() - began) / 1_000_000); Murimcraft.LOGGER.info(msg); if (warm + cold == 0) failure = msg; }
    }
}
