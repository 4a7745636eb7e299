/*
 * Game tests for the world road network: the road chunk key, the wide-road graph and its planned
 * corridors, cult links, native city and sect corridors, and the placement of road cells,
 * checkpoints and relay stations. The heavy survey tests build a `WorldRoads.Inputs` from the
 * overworld generator and a seed. They run the survey on a daemon thread through
 * `CompletableFuture`, then poll it each tick until it completes or a wall-clock cap passes.
 * Survey helpers collect every failed check into a list, so one run reports all failures together.
 * The placement tests carve a small test area, place blocks through `WorldRoads` or `BeaconChain`,
 * and assert on the resulting block states.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CitySite;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.network.BeaconChain;
import com.syrobex.murimcraft.village.network.NativeRoads;
import com.syrobex.murimcraft.village.network.RoadEnds;
import com.syrobex.murimcraft.village.network.RoadGeometry;
import com.syrobex.murimcraft.village.network.RoadNetwork;
import com.syrobex.murimcraft.village.network.RoadTier;
import com.syrobex.murimcraft.village.network.WorldRoads;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The surveyed wide-road graph and its spawn facilities. */
final class WorldRoadGameTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private WorldRoadGameTests() {
    }

    /**
     * Wall-clock cap for the survey thread in `graph`: 900,000 ms is 15 minutes, which is the
     * figure in that test's failure message.
     */
    static final long GRAPH_WALL_MS = 900_000L;

    /**
     * Registers the nine tests with `CoreGameTests.test`, binding each name to its method here.
     * Names ending in `_solo` are the two whole-seed surveys.
     */
    static void register() {
        CoreGameTests.test("roads_chunk_key", 20, WorldRoadGameTests::chunkKey);
        CoreGameTests.test("roads_worldgen_graph_solo", 24_000, WorldRoadGameTests::graph);
        CoreGameTests.test("roads_grand_cult_links_solo", 24_000, WorldRoadGameTests::grandLinks);
        CoreGameTests.test("roads_native_corridor", 8_000, WorldRoadGameTests::nativeCorridor);
        CoreGameTests.test("roads_native_sect_edges", 8_000, WorldRoadGameTests::nativeSectEdges);
        CoreGameTests.test("roads_worldgen_place", 100, WorldRoadGameTests::place);
        CoreGameTests.test("roads_gate_footing", 100, WorldRoadGameTests::gateFooting);
        CoreGameTests.test("roads_worldgen_station", 100, 32, WorldRoadGameTests::station);
        CoreGameTests.test("roads_worldgen_checkpoint", 100, 32, WorldRoadGameTests::checkpoint);
    }

    /** A road chunk key must be exactly what {@code ChunkPos} packs for the same chunk. */
    private static void chunkKey(GameTestHelper h) {
        // Samples cover the origin, mixed signs, -1 (the first negative chunk), a value crossing
        // two chunk borders and a far coordinate. The arithmetic shift floors, so -1 >> 4 = -1,
        // -17 >> 4 = -2 and 2000 >> 4 = 125.
        for (int[] s : new int[][]{{0, 0}, {20, -20}, {-1, -1}, {-17, 31}, {2000, 2000}}) {
            long key = WorldRoads.chunkKey(s[0], s[1]);
            h.assertTrue(key == ChunkPos.pack(s[0] >> 4, s[1] >> 4),
                    "chunk key matches ChunkPos at " + s[0] + "," + s[1]);
            // Unpacking proves that a key saved for a pending chunk reads back as the same chunk
            // coordinates.
            ChunkPos back = ChunkPos.unpack(key);
            h.assertTrue(back.x() == (s[0] >> 4) && back.z() == (s[1] >> 4),
                    "a saved pending key unpacks to that chunk: " + back);
        }
        h.succeed();
    }

    /** The whole survey for one seed, built and planned off the server thread. */
    private static void graph(GameTestHelper h) {
        // Builds the structure state for seed 0 on the server thread. Only the long survey itself
        // moves off-thread.
        ServerLevel level = h.getLevel();
        var gen = (net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);
        long seed = 0L;
        var random = RoadGameTests.overworldState(level, seed);
        net.minecraft.world.level.chunk.ChunkGeneratorStructureState state = gen.createState(
                level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET), random, seed);
        WorldRoads.Inputs inputs = new WorldRoads.Inputs(level.registryAccess(), gen, random,
                state, level.getStructureManager(), seed, level, Level.OVERWORLD);

        // The executor lambda starts a new daemon thread for the task, so a survey still running
        // cannot keep the JVM alive at shutdown.
        java.util.concurrent.CompletableFuture<List<String>> future =
                java.util.concurrent.CompletableFuture.supplyAsync(() -> measure(inputs, seed), r -> {
                    Thread t = new Thread(r, "Murimcraft road graph test");
                    t.setDaemon(true);
                    t.start();
                });
        long began = System.currentTimeMillis();
        // The check runs each tick: the `isDone` assertion fails until the future completes, and
        // only then are the collected problems asserted empty.
        h.succeedWhen(() -> {
            // Past the cap the future is cancelled and an exception is thrown, so the test cannot
            // wait past 15 minutes of real time.
            if (!future.isDone() && System.currentTimeMillis() - began > GRAPH_WALL_MS) {
                future.cancel(true);
                throw new IllegalStateException(
                        "the graph took more than 15 min to build and plan");
            }
            if (!future.isDone()) {
                RoadGameTests.yieldTick();
            }
            h.assertTrue(future.isDone(), "the graph is still being built");
            List<String> problems = future.join();
            h.assertTrue(problems.isEmpty(), "road graph: " + problems);
        });
    }

    /**
     * Builds the graph once, then plans every road, tallying tiers, deck cells, stations, gates
     * and steep steps. It then checks node counts, region crossings, slope and coverage ratios,
     * and returns every failed check as text.
     */
    private static List<String> measure(WorldRoads.Inputs inputs, long seed) {
        List<String> problems = new java.util.ArrayList<>();
        // Records a failure reason instead of throwing, so later checks still run and all failures
        // reach the result list.
        java.util.function.BiConsumer<Boolean, String> check = (ok, why) -> {
            if (!ok) {
                problems.add(why);
            }
        };
        WorldRoads.Graph g = WorldRoads.build(inputs);

        java.util.EnumMap<WorldRoads.Kind, Integer> kinds = new java.util.EnumMap<>(WorldRoads.Kind.class);
        // Counts nodes per `Kind`. Kinds that never occur stay absent, which is why the reads
        // below use `getOrDefault`.
        for (WorldRoads.Node n : g.nodes) {
            kinds.merge(n.kind(), 1, Integer::sum);
        }
        // The graph must hold exactly one SEAT node and more than ten VILLAGE nodes.
        check.accept(kinds.getOrDefault(WorldRoads.Kind.SEAT, 0) == 1, "exactly one Cult seat: " + kinds);
        check.accept(kinds.getOrDefault(WorldRoads.Kind.VILLAGE, 0) > 10, "villages found: " + kinds);
        check.accept(!g.roads.isEmpty(), "roads planned between settlements");

        // Plan every road of the graph and tally what the plans produce.
        long began = System.nanoTime();
        int planned = 0;
        int cells = 0;
        int steep = 0;
        int stations = 0;
        int gates = 0;
        java.util.EnumMap<RoadTier, Integer> tiers = new java.util.EnumMap<>(RoadTier.class);
        java.util.HashSet<WorldRoads.Node> reached = new java.util.HashSet<>();
        for (WorldRoads.Road road : g.roads) {
            WorldRoads.Planned p = g.planned(road);
            // A plan whose centre has fewer than two points has no segment to lay. Such a plan
            // must also be empty of deck cells, stations and decor, and it is excluded from every
            // tally below.
            if (p.centre().size() < 2) {
                // A road without a centre is dropped, and must carry no deck, stations or decor either.
                int deck = 0;
                for (List<WorldRoads.Cell> list : p.byChunk().values()) {
                    deck += list.size();
                }
                check.accept(deck == 0 && p.stations().isEmpty() && p.decor().isEmpty(),
                        "a road with no centre is dropped, not saved with a deck: " + road.id);
                continue;
            }
            planned++;
            // Both endpoints of a planned road count as reached. This set drives the `linked`
            // coverage figure.
            reached.add(road.a);
            reached.add(road.b);
            tiers.merge(road.tier, 1, Integer::sum);
            for (List<WorldRoads.Cell> list : p.byChunk().values()) {
                cells += list.size();
            }
            stations += p.stations().size();
            // Guards are tallied two per gate, so six guard entries count three gates. An odd
            // count is rounded down by integer division.
            gates += p.guards().size() / 2;
            List<BlockPos> c = p.centre();
            // A step is steep only between centre points one block apart on x or z (Manhattan
            // distance 1) whose heights differ by more than one. For example, (0,64,0) to (1,66,0)
            // counts, while a diagonal step is not tested.
            for (int i = 1; i < c.size(); i++) {
                BlockPos a = c.get(i - 1);
                BlockPos b = c.get(i);
                if (Math.abs(a.getX() - b.getX()) + Math.abs(a.getZ() - b.getZ()) == 1
                        && Math.abs(a.getY() - b.getY()) > 1) {
                    steep++;
                }
            }
        }
        // Nanoseconds are converted to milliseconds for the log line, alongside the build time the
        // graph reports itself.
        long ms = (System.nanoTime() - began) / 1_000_000L;
        // Settlements are all non-SITE nodes. `linked` counts those that appear as an endpoint of
        // at least one planned road.
        long settlements = g.nodes.stream().filter(n -> n.kind() != WorldRoads.Kind.SITE).count();
        long linked = g.nodes.stream()
                .filter(n -> n.kind() != WorldRoads.Kind.SITE && reached.contains(n)).count();
        Murimcraft.LOGGER.info("WORLD ROADS seed={} nodes={} obstacles={} roads={} planned={}"
                        + " tiers={} cells={} stations={} gates={} linked={}/{} build_ms={} plan_ms={}",
                seed, kinds, g.obstacles.size(), g.roads.size(), planned, tiers, cells, stations,
                gates, linked, settlements, g.buildMillis, ms);

        // Region checks: roads reach the Central Plains and the two regions cross by few roads.
        // Settlement degree near and far from the region centre is logged.
        int plains = 0;
        int crossing = 0;
        java.util.HashMap<WorldRoads.Node, Integer> degree = new java.util.HashMap<>();
        // Each road is classed by the region ids of its endpoints. A road between different
        // regions is a crossing, and a road with both ends in region 1 counts toward the Central
        // Plains.
        for (WorldRoads.Road road : g.roads) {
            int ra = RoadNetwork.region(seed, road.a.x(), road.a.z());
            int rb = RoadNetwork.region(seed, road.b.x(), road.b.z());
            if (ra != rb) {
                crossing++;
            } else if (ra == 1) {
                plains++;
            }
            // Degree counts only roads whose two ends are both settlements, so links to SITE nodes
            // do not inflate a settlement's degree.
            if (road.a.kind() != WorldRoads.Kind.SITE && road.b.kind() != WorldRoads.Kind.SITE) {
                degree.merge(road.a, 1, Integer::sum);
                degree.merge(road.b, 1, Integer::sum);
            }
        }
        double[] near = new double[2];
        double[] far = new double[2];
        // Mean degree is kept for settlements within 1,000 blocks of their region's centre and
        // beyond 2,200 blocks. Nodes in between are left out of both averages.
        for (var e : degree.entrySet()) {
            WorldRoads.Node n = e.getKey();
            int region = RoadNetwork.region(seed, n.x(), n.z());
            double d = RoadNetwork.fromCentre(seed, region, n.x(), n.z());
            if (d < 1_000.0) {
                near[0] += e.getValue();
                near[1] += 1;
            } else if (d > 2_200.0) {
                far[0] += e.getValue();
                far[1] += 1;
            }
        }
        // Each mean is guarded against division by zero: a band with no settlements logs 0.0.
        Murimcraft.LOGGER.info("WORLD ROADS wide: plains_roads={} crossing={} degree_near={} ({} places)"
                        + " degree_far={} ({} places) sects={} hamlets={}",
                plains, crossing,
                near[1] == 0.0 ? 0.0 : near[0] / near[1], (int) near[1],
                far[1] == 0.0 ? 0.0 : far[0] / far[1], (int) far[1],
                kinds.getOrDefault(WorldRoads.Kind.SECT, 0),
                kinds.getOrDefault(WorldRoads.Kind.HAMLET, 0));
        check.accept(plains > 0, "the Central Plains have roads");
        // The regions must be joined by at least one and at most two roads.
        check.accept(crossing >= 1 && crossing <= 2, "one or two roads between the regions: " + crossing);
        check.accept(steep == 0, "no centre-line step rises more than one block: " + steep);
        // Coverage thresholds are fractions of the total. For example, 50 roads need at least 30
        // planned, and 40 settlements need at least 28 linked.
        check.accept(planned >= g.roads.size() * 0.60, "most roads find a route: "
                + planned + "/" + g.roads.size());
        check.accept(linked >= settlements * 0.70, "most settlements are on the network: "
                + linked + "/" + settlements);
        return problems;
    }

    /** Every cult link of two pinned seeds must find a route, and each seed has its known link count. */
    private static void grandLinks(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        var gen = (net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);
        var future = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            List<String> all = new java.util.ArrayList<>();
            for (long seed : new long[]{20261003L, 20261005L}) {
                all.addAll(grandProblems(level, gen, seed));
            }
            return all;
        }, r -> {
            Thread t = new Thread(r, "Murimcraft grand links");
            t.setDaemon(true);
            t.start();
        });
        long began = System.currentTimeMillis();
        h.succeedWhen(() -> {
            if (!future.isDone() && System.currentTimeMillis() - began > 12L * 60L * 1_000L) {
                future.cancel(true);
                throw new IllegalStateException("grand cult links took more than 12 min");
            }
            // While the future is still running, the polling thread sleeps 30 ms before the
            // `isDone` assertion fails this tick's check.
            if (!future.isDone()) {
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            h.assertTrue(future.isDone(), "the cult roads are still being planned");
            List<String> problems = future.join();
            h.assertTrue(problems.isEmpty(), "grand cult links: " + problems);
        });
    }

    /**
     * Builds fresh inputs and a native context for the seed, then plans a corridor for every cult
     * link. Links whose centre has fewer than two points are reported as missing routes.
     */
    private static List<String> grandProblems(ServerLevel level,
                                              net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator gen,
                                              long seed) {
        List<String> problems = new java.util.ArrayList<>();
        var random = RoadGameTests.overworldState(level, seed);
        net.minecraft.world.level.chunk.ChunkGeneratorStructureState state = gen.createState(
                level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET), random, seed);
        WorldRoads.Inputs inputs = new WorldRoads.Inputs(level.registryAccess(), gen, random,
                state, level.getStructureManager(), seed, level, Level.OVERWORLD);
        NativeRoads.Context ctx = NativeRoads.context(inputs);
        var columns = NativeRoads.columns(inputs);
        int links = 0;
        int missed = 0;
        for (WorldRoads.Road road : NativeRoads.cultLinks(ctx)) {
            links++;
            List<BlockPos> centre = WorldRoads.planCorridor(road, columns).centre();
            if (centre.size() < 2) {
                missed++;
                problems.add("seed " + seed + " road " + road.id + " " +
                        road.a.kind() + " -> " + road.b.kind() + " has no route");
            }
        }
        // Only the two pinned seeds have a known link count (6 and 8). Any other seed maps to -1,
        // which skips the count check.
        int expect = seed == 20261003L ? 6 : seed == 20261005L ? 8 : -1;
        if (expect >= 0 && links != expect) {
            problems.add("seed " + seed + " links " + links + " expected " + expect);
        }
        if (missed != 0) {
            problems.add("seed " + seed + " missed " + missed + " of " + links);
        }
        Murimcraft.LOGGER.info("GRAND CULT LINKS seed={} links={} missed={}", seed, links, missed);
        return problems;
    }

    /**
     * One run checks generated sites, a city corridor, town ports, the bridge survey, restart
     * identity and dimension scope.
     */
    private static void nativeCorridor(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        var gen = (net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);
        long seed = 20261003L;
        var future = java.util.concurrent.CompletableFuture.supplyAsync(
                () -> nativeProblems(level, gen, seed), r -> {
                    Thread t = new Thread(r, "Murimcraft native corridor");
                    t.setDaemon(true);
                    t.start();
                });
        long began = System.currentTimeMillis();
        h.succeedWhen(() -> {
            if (!future.isDone() && System.currentTimeMillis() - began > 240_000L) {
                future.cancel(true);
                throw new IllegalStateException("native corridor took more than 240s");
            }
            if (!future.isDone()) {
                RoadGameTests.yieldTick();
            }
            h.assertTrue(future.isDone(), "the native corridor is still being planned");
            List<String> problems = future.join();
            h.assertTrue(problems.isEmpty(), "native corridor: " + problems);
        });
    }

    /**
     * Two sect sites: each cell must have a native end, and at least one of its edges must plan a
     * corridor.
     */
    private static void nativeSectEdges(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        var gen = (net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);
        long seed = 20261003L;
        java.util.concurrent.CompletableFuture<List<String>> future =
                java.util.concurrent.CompletableFuture.supplyAsync(() -> sectEdgeProblems(level, gen, seed),
                        r -> {
                            Thread t = new Thread(r, "Murimcraft native sect edges");
                            t.setDaemon(true);
                            t.start();
                        });
        long began = System.currentTimeMillis();
        h.succeedWhen(() -> {
            if (!future.isDone() && System.currentTimeMillis() - began > 240_000L) {
                future.cancel(true);
                throw new IllegalStateException("sect edges took more than 240s");
            }
            if (!future.isDone()) {
                RoadGameTests.yieldTick();
            }
            h.assertTrue(future.isDone(), "the sect edges are still being planned");
            List<String> problems = future.join();
            h.assertTrue(problems.isEmpty(), "native sect edges: " + problems);
        });
    }

    /**
     * For two pinned block positions, finds the native cell and its end node. It then plans each
     * existing edge touching the cell, and logs every cell and edge on one line.
     */
    private static List<String> sectEdgeProblems(ServerLevel level,
                                                 net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator gen,
                                                 long seed) {
        List<String> problems = new java.util.ArrayList<>();
        var random = RoadGameTests.overworldState(level, seed);
        net.minecraft.world.level.chunk.ChunkGeneratorStructureState state = gen.createState(
                level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET), random, seed);
        WorldRoads.Inputs inputs = new WorldRoads.Inputs(level.registryAccess(), gen, random,
                state, level.getStructureManager(), seed, level, Level.OVERWORLD);
        NativeRoads.Context ctx = NativeRoads.context(inputs);
        var columns = NativeRoads.columns(inputs);
        int planned = 0;
        int empty = 0;
        StringBuilder line = new StringBuilder();
        // Each pair is a block x,z. `cellOfBlock` maps each coordinate to the native cell holding
        // it.
        for (int[] sect : new int[][]{{484, 1356}, {-1084, 1372}}) {
            int cx = NativeRoads.cellOfBlock(sect[0]);
            int cz = NativeRoads.cellOfBlock(sect[1]);
            Optional<WorldRoads.Node> site = NativeRoads.site(ctx, cx, cz);
            line.append(String.format(Locale.ROOT, " cell=%d,%d site=%s",
                    cx, cz, site.map(n -> n.kind() + "@" + n.x() + "," + n.z())
                            .orElse("none")));
            // A cell with no end node is reported, and its edges are skipped.
            if (site.isEmpty()) {
                problems.add("no native end in the cell of " + sect[0] + "," + sect[1]);
                continue;
            }
            int here = 0;
            // Four edge queries: the cell and its neighbour one lower in x, each with third value
            // 0, then the cell and its neighbour one lower in z, each with third value 1.
            for (int[] e : new int[][]{
                    {cx, cz, 0}, {cx - 1, cz, 0}, {cx, cz, 1}, {cx, cz - 1, 1}}) {
                Optional<WorldRoads.Road> road = NativeRoads.edge(ctx, e[0], e[1], e[2]);
                // A missing edge is neither a success nor a failure. Only edges that exist are
                // planned and judged.
                if (road.isEmpty()) {
                    continue;
                }
                WorldRoads.Road r = road.get();
                int cells = WorldRoads.planCorridor(r, columns).centre().size();
                line.append(String.format(Locale.ROOT, " edge=%d:%s@%d,%d->%s@%d,%d:%d",
                        r.id, r.a.kind(), r.a.x(), r.a.z(),
                        r.b.kind(), r.b.x(), r.b.z(), cells));
                // A corridor counts as planned at two or more centre points. Shorter ones are
                // recorded as failures, and the cell fails if none of its edges plans.
                if (cells >= 2) {
                    planned++;
                    here++;
                } else {
                    empty++;
                    problems.add("edge " + r.id + " " + r.a.kind() + "@" + r.a.x() + "," + r.a.z()
                            + " -> " + r.b.kind() + "@" + r.b.x() + "," + r.b.z()
                            + " planned no corridor");
                }
            }
            if (here == 0) {
                problems.add("no road leaves the cell of " + sect[0] + "," + sect[1]);
            }
        }
        Murimcraft.LOGGER.info("MURIM_ROADS sect_edges seed={} planned={} empty={}{}",
                seed, planned, empty, line);
        return problems;
    }

    /**
     * Checks, for one seed, the seat cell, the generated cities and their selections, a grand city
     * arrival corridor, a town's approach ports, the kept bridges, that nether inputs return no
     * overworld end or city centre, and that rebuilding after forgetting cached sites reproduces
     * cities, corridor and bridges.
     */
    private static List<String> nativeProblems(ServerLevel level,
                                               net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator gen,
                                               long seed) {
        List<String> problems = new java.util.ArrayList<>();
        java.util.function.BiConsumer<Boolean, String> check = (ok, why) -> {
            if (!ok) {
                problems.add(why);
            }
        };
        var random = RoadGameTests.overworldState(level, seed);
        net.minecraft.world.level.chunk.ChunkGeneratorStructureState state = gen.createState(
                level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET), random, seed);
        WorldRoads.Inputs inputs = new WorldRoads.Inputs(level.registryAccess(), gen, random,
                state, level.getStructureManager(), seed, level, Level.OVERWORLD);
        NativeRoads.Context ctx = NativeRoads.context(inputs);

        // The seat chunk is floor-divided by 32 into the cell coordinates used by
        // `NativeRoads.site`. `floorDiv` keeps negatives correct: chunk -1 gives cell -1, 31 gives
        // 0, and 32 gives 1.
        net.minecraft.world.level.ChunkPos seat = NativeRoads.seatChunk(seed);
        int sx = Math.floorDiv(seat.x(), 32);
        int sz = Math.floorDiv(seat.z(), 32);
        Optional<WorldRoads.Node> seatNode = NativeRoads.site(ctx, sx, sz);
        check.accept(seatNode.isPresent() && seatNode.get().kind() == WorldRoads.Kind.SEAT,
                "the seat cell is the nominal seat: " + seatNode);

        List<CitySites.Site> cities = NativeRoads.cities(ctx);
        check.accept(!cities.isEmpty(), "the seed has a generated city");
        // For this pinned seed, the city count and each city centre must match the listed
        // coordinates in list order. The loop is bounded by the shorter list, so a count mismatch
        // does not overrun either array.
        if (seed == 20261003L) {
            // The cities this seed is known to generate.
            int[][] expect = {{-504, -2600}, {-168, -3624}, {648, -2792}};
            check.accept(cities.size() == expect.length,
                    "seed " + seed + " cities " + cities.size());
            for (int i = 0; i < Math.min(cities.size(), expect.length); i++) {
                check.accept(cities.get(i).centreX() == expect[i][0]
                                && cities.get(i).centreZ() == expect[i][1],
                        "city " + i + " at " + cities.get(i).centreX() + "," + cities.get(i).centreZ()
                                + " expected " + expect[i][0] + "," + expect[i][1]);
            }
        }
        WorldRoads.Road arrival = null;
        // The loop index is also the sector passed to `cityArrival`, so city i is matched with
        // arrival i.
        for (int sector = 0; sector < cities.size(); sector++) {
            CitySites.Site city = cities.get(sector);
            int cx = NativeRoads.cellOfBlock(city.centreX());
            int cz = NativeRoads.cellOfBlock(city.centreZ());
            Optional<WorldRoads.Node> end = NativeRoads.site(ctx, cx, cz);
            // A city in the seat's cell must yield the SEAT as its end. Any other city must be its
            // cell's CITY end, exactly at the city centre.
            boolean seatCell = cx == sx && cz == sz;
            if (seatCell) {
                check.accept(end.isPresent() && end.get().kind() == WorldRoads.Kind.SEAT,
                        "the seat wins its own cell: " + end);
            } else {
                check.accept(end.isPresent() && end.get().kind() == WorldRoads.Kind.CITY
                                && end.get().x() == city.centreX()
                                && end.get().z() == city.centreZ(),
                        "city " + sector + " is the cell's end at " + city.centreX() + ","
                                + city.centreZ() + ": " + end);
            }

            // Asking `RoadEnds` about the city's own chunk must report the same centre as the site
            // list.
            Optional<RoadEnds.Centre> centre = RoadEnds.cityCentre(inputs,
                    city.chunk().x(), city.chunk().z());
            check.accept(centre.isPresent() && centre.get().x() == city.centreX()
                            && centre.get().z() == city.centreZ(),
                    "chunk " + city.chunk() + " reports city centre " + centre);

            CitySite selection = city.selection();
            check.accept(selection.seed() == seed && selection.centreX() == city.centreX()
                            && selection.centreZ() == city.centreZ(),
                    "selection centre " + selection);
            // The selection must have radius 96, four gates, and a terrain grade of exactly zero,
            // since it must be both at least 0 and at most 0.
            check.accept(selection.radius() == 96 && selection.gates().size() == 4,
                    "selection radius and gates " + selection);
            check.accept(selection.grade() >= 0
                            && selection.grade() <= 0,
                    "terrain grade " + selection.grade());
            // Rebuilding the selection with `CitySite.of` from seed, centre and grade must give an
            // equal value, so the selection carries no hidden state.
            check.accept(selection.equals(CitySite.of(seed, city.centreX(), city.centreZ(),
                            selection.grade())),
                    "the selection is the pure function of seed, centre and grade");
            check.accept(java.util.Arrays.deepEquals(CitySite.OUTWARD, CityLayout.OUTWARD),
                    "gate sides match the curtain openings");

            Optional<WorldRoads.Road> road = NativeRoads.cityArrival(ctx, sector);
            check.accept(road.isPresent(), "a road arrives at city " + sector);
            if (road.isPresent()) {
                check.accept(road.get().tier == RoadTier.GRAND,
                        "the city road is grand: " + road.get().tier);
                // Keeps the first grand arrival found, which the corridor, determinism and restart
                // checks below all use.
                if (arrival == null) {
                    arrival = road.get();
                }
            }
        }
        check.accept(arrival != null, "at least one city arrival");
        // Without any arrival, the later checks have nothing to plan, so the problems gathered so
        // far are returned.
        if (arrival == null) {
            return problems;
        }

        // Planning the same arrival twice must give the same centre.
        WorldRoads.Planned first = WorldRoads.planCorridor(arrival, NativeRoads.columns(inputs));
        WorldRoads.Planned again = WorldRoads.planCorridor(arrival, NativeRoads.columns(inputs));
        check.accept(first.centre().size() >= 8, "the corridor has a centre: "
                + first.centre().size());
        check.accept(first.centre().equals(again.centre()), "planning the same edge twice matches");

        List<BlockPos> centre = first.centre();
        // The slope and gate checks below need both ends of a real segment.
        if (centre.size() < 2) {
            return problems;
        }
        int steep = 0;
        for (int i = 1; i < centre.size(); i++) {
            BlockPos a = centre.get(i - 1);
            BlockPos b = centre.get(i);
            if (Math.abs(a.getX() - b.getX()) + Math.abs(a.getZ() - b.getZ()) == 1
                    && Math.abs(a.getY() - b.getY()) > 1) {
                steep++;
            }
        }
        check.accept(steep == 0, "no centre step rises more than one block: " + steep);
        // Of the two corridor ends, the one nearer the first city's centre is taken as the gate
        // end.
        CitySites.Site city = cities.get(0);
        BlockPos atCity = centre.getFirst();
        if (Math.hypot(centre.getLast().getX() - city.centreX(), centre.getLast().getZ() - city.centreZ())
                < Math.hypot(atCity.getX() - city.centreX(), atCity.getZ() - city.centreZ())) {
            atCity = centre.getLast();
        }
        // The corridor end nearest the city meets one of its gate ports, by Chebyshev distance.
        int gate = Integer.MAX_VALUE;
        // Chebyshev distance to the nearest gate port, as max(|dx|, |dz|). For example, port
        // (100,50) against end (101,49) gives 1, which passes. It starts at `Integer.MAX_VALUE`,
        // so a selection with no ports fails the check.
        for (int[] port : city.selection().arrivals()) {
            gate = Math.min(gate, Math.max(Math.abs(port[0] - atCity.getX()),
                    Math.abs(port[1] - atCity.getZ())));
        }
        check.accept(gate <= 1, "the centre meets a gate port, chebyshev "
                + gate + " at " + atCity);
        check.accept(Math.hypot(atCity.getX() - city.centreX(), atCity.getZ() - city.centreZ()) < 200.0,
                "the gate end is within 200 of the city, the grade capture's reach");
        check.accept(!first.stations().isEmpty(),
                "the city road plants a beacon station when the chunk decorates");

        // A sampled town has four approach ports, not all at its centre.
        Optional<WorldRoads.Node> town = NativeRoads.townSample(ctx);
        // The town must have four ports, and at least one must differ from the town centre. Ports
        // all placed on the centre would fail.
        check.accept(town.isPresent(), "a town surveys from the seed");
        if (town.isPresent()) {
            List<int[]> ports = town.get().ports();
            check.accept(ports.size() == 4, "a town has four approach ports: " + ports.size());
            boolean offCentre = false;
            for (int[] port : ports) {
                if (port[0] != town.get().x() || port[1] != town.get().z()) {
                    offCentre = true;
                }
            }
            check.accept(offCentre, "the approaches are not the town centre "
                    + town.get().x() + "," + town.get().z());
        }

        // Kept bridges are few, cross regions, stay apart from each other and clear of spawn.
        List<WorldRoads.Road> bridges = NativeRoads.bridges(ctx);
        int candidates = NativeRoads.bridgeCandidates(ctx);
        check.accept(bridges.size() <= 2, "bridges " + bridges.size() + " of " + candidates);
        check.accept(candidates < 2 || bridges.size() <= 2,
                "the cap is the surveyed bridge count");
        if (candidates > 0) {
            check.accept(!bridges.isEmpty(),
                    "a real cross-region edge is kept when one exists: " + candidates);
        }
        // For each unordered pair of bridges, the midpoints of their endpoint segments must be at
        // least 1,500 blocks apart.
        for (int i = 0; i < bridges.size(); i++) {
            for (int j = i + 1; j < bridges.size(); j++) {
                double mx = (bridges.get(i).a.x() + bridges.get(i).b.x()) / 2.0;
                double mz = (bridges.get(i).a.z() + bridges.get(i).b.z()) / 2.0;
                double nx = (bridges.get(j).a.x() + bridges.get(j).b.x()) / 2.0;
                double nz = (bridges.get(j).a.z() + bridges.get(j).b.z()) / 2.0;
                check.accept(Math.hypot(mx - nx, mz - nz) >= 1_500.0, "bridge midpoints stay apart");
            }
        }
        // Each bridge must join two different non-negative regions. Its endpoint segment must also
        // pass at least 520 blocks from the world origin, as measured by `segmentToOrigin`.
        for (WorldRoads.Road bridge : bridges) {
            int ra = RoadNetwork.region(seed, bridge.a.x(), bridge.a.z());
            int rb = RoadNetwork.region(seed, bridge.b.x(), bridge.b.z());
            check.accept(ra != rb && ra >= 0 && rb >= 0, "a kept bridge crosses regions");
            double span = RoadNetwork.segmentToOrigin(
                    new RoadNetwork.Place(bridge.a.x(), bridge.a.z(), ra, false),
                    new RoadNetwork.Place(bridge.b.x(), bridge.b.z(), rb, false));
            check.accept(span >= 520.0, "a bridge stays clear of spawn: " + span);
        }

        // Non-overworld dimensions neither receive nor believe overworld-owned ends.
        WorldRoads.Inputs nether = new WorldRoads.Inputs(inputs.registries(), inputs.generator(),
                inputs.random(), inputs.state(), inputs.templates(), inputs.seed(), inputs.heights(),
                Level.NETHER);
        check.accept(RoadEnds.end(nether, sx, sz).isEmpty(),
                "the nether has no overworld end");
        check.accept(RoadEnds.cityCentre(nether, cities.get(0).chunk().x(),
                        cities.get(0).chunk().z()).isEmpty(),
                "the nether does not answer an overworld city chunk");

        // After forgetting the cached sites, rebuilding from the seed reproduces the cities, the
        // arrival corridor and the bridges.
        CitySites.forget(seed);
        NativeRoads.detach(level);
        WorldRoads.Inputs restartedInputs = new WorldRoads.Inputs(level.registryAccess(), gen,
                RoadGameTests.overworldState(level, seed), state, level.getStructureManager(), seed,
                level, Level.OVERWORLD);
        NativeRoads.Context restarted = NativeRoads.context(restartedInputs);
        List<CitySites.Site> againCities = NativeRoads.cities(restarted);
        check.accept(againCities.size() == cities.size(),
                "restart finds the same cities: " + againCities.size());
        for (int i = 0; i < Math.min(cities.size(), againCities.size()); i++) {
            check.accept(againCities.get(i).centreX() == cities.get(i).centreX()
                            && againCities.get(i).centreZ() == cities.get(i).centreZ(),
                    "restart city " + i + " moved");
        }
        Optional<WorldRoads.Road> restartedRoad = NativeRoads.cityArrival(restarted, 0);
        check.accept(restartedRoad.isPresent(), "restart still has the city arrival");
        if (restartedRoad.isPresent()) {
            WorldRoads.Planned third = WorldRoads.planCorridor(restartedRoad.get(),
                    NativeRoads.columns(restartedInputs));
            String diff = "";
            // Finds the first index where the two centres differ, so a mismatch message shows
            // where the corridors diverge and not just their sizes.
            for (int i = 0; i < Math.min(third.centre().size(), first.centre().size()); i++) {
                if (!third.centre().get(i).equals(first.centre().get(i))) {
                    diff = " first difference at " + i + ": " + third.centre().get(i)
                            + " vs " + first.centre().get(i);
                    break;
                }
            }
            check.accept(third.centre().equals(first.centre()),
                    "a restart plans the same centre: " + third.centre().size()
                            + " vs " + first.centre().size() + diff
                            + " road " + restartedRoad.get().id + " vs " + arrival.id);
        }
        List<WorldRoads.Road> restartedBridges = NativeRoads.bridges(restarted);
        // Bridge ids are sorted before comparing, so only the set of kept bridges matters, not the
        // order they are listed in.
        List<Integer> bridgeIds = bridges.stream().map(road -> road.id).sorted().toList();
        List<Integer> restartedIds = restartedBridges.stream().map(road -> road.id).sorted().toList();
        check.accept(bridgeIds.equals(restartedIds),
                "restart keeps the same bridges: " + bridgeIds + " vs " + restartedIds);

        // `centre` and `gate` here are the first planning's centre and its Chebyshev gap to the
        // nearest port.
        Murimcraft.LOGGER.info("NATIVE CORRIDOR seed={} cities={} road={} tier={} cells={}"
                        + " gateChebyshev={} bridges={}/{}",
                seed, cities.size(), arrival.id, arrival.tier, centre.size(), gate, bridges.size(),
                candidates);
        return problems;
    }

    /** A Cult checkpoint across the road: lintel, towers, a hanging lantern and two posted guards. */
    private static void checkpoint(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos o = h.absolutePos(new BlockPos(8, 2, 8));
        for (int x = -8; x <= 8; x++) {
            for (int z = -3; z <= 3; z++) {
                for (int y = 1; y <= 10; y++) {
                    level.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
                level.setBlock(o.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            }
        }

        // Direction (1,0), deck at the origin's height.
        for (WorldRoads.Decor d : WorldRoads.checkpoint(o.getX(), o.getZ(), 1.0, 0.0, o.getY(), 2)) {
            WorldRoads.placeDecor(level, d);
        }
        // The lintel is six blocks above the deck. The air checks one and four blocks up confirm
        // the passage beneath it is open.
        h.assertTrue(level.getBlockState(o.offset(0, 6, 0)).is(Blocks.POLISHED_BLACKSTONE_BRICKS),
                "the lintel spans the road");
        h.assertTrue(level.getBlockState(o.offset(0, 1, 0)).isAir()
                        && level.getBlockState(o.offset(0, 4, 0)).isAir(),
                "headroom under the gate");
        h.assertTrue(level.getBlockState(o.offset(5, 3, 0)).is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                        && level.getBlockState(o.offset(-5, 3, 0)).is(Blocks.POLISHED_BLACKSTONE_BRICKS),
                "towers on both kerbs");
        h.assertTrue(level.getBlockState(o.offset(0, 5, 0)).is(Blocks.LANTERN),
                "a lantern hangs over the road");

        // Two guards posted on opposite kerbs must both be Cult warriors.
        WorldRoads.postGuard(level, o.offset(4, 1, 2));
        WorldRoads.postGuard(level, o.offset(-4, 1, 2));
        // The search box is the origin block inflated by 8, which covers both guards posted at x =
        // ±4. Only warriors of the cult sect count.
        List<com.syrobex.murimcraft.village.SectVillager> guards = level.getEntitiesOfClass(
                com.syrobex.murimcraft.village.SectVillager.class,
                new net.minecraft.world.phys.AABB(o).inflate(8),
                v -> v.isWarrior() && v.sect().equals(com.syrobex.murimcraft.village.DivineCult.SECT));
        h.assertTrue(guards.size() == 2, "two Cult guards at the gate: " + guards.size());
        // The guards are discarded after counting, so the entities do not linger in the level.
        guards.forEach(net.minecraft.world.entity.Entity::discard);

        h.succeed();
    }

    /** A relay station: one hall on the centre line, a yard, and a working beacon chain. */
    private static void station(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos o = h.absolutePos(new BlockPos(1, 2, 1));
        // Rounds the origin down to its chunk's minimum corner. For example, x = 37 gives 32 and x
        // = -5 gives -16, so the station fills one whole chunk.
        int cx = o.getX() >> 4 << 4;
        int cz = o.getZ() >> 4 << 4;
        int floor = o.getY();
        for (int x = cx; x < cx + 16; x++) {
            for (int z = cz; z < cz + 16; z++) {
                for (int y = floor - 3; y <= floor + 16; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
                for (int y = floor - 3; y < floor; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.DIRT.defaultBlockState(), 3);
                }
                level.setBlock(new BlockPos(x, floor, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            }
        }
        // Two obstructions inside the station's footprint.
        level.setBlock(new BlockPos(cx + 7, floor + 1, cz + 7), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(cx + 9, floor + 1, cz + 3), Blocks.OAK_LOG.defaultBlockState(), 3);

        WorldRoads.placeStation(level, new WorldRoads.Station(cx, floor, cz + 1, 0));

        // Count the blocks the hall put above the floor.
        int built = 0;
        // Counts non-air blocks in a 15 by 13 footprint, ten blocks high above the floor. More
        // than 150 means a hall stood up, not just scattered pieces.
        for (int x = cx; x < cx + 15; x++) {
            for (int z = cz + 1; z < cz + 14; z++) {
                for (int y = floor + 1; y <= floor + 10; y++) {
                    if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) {
                        built++;
                    }
                }
            }
        }
        h.assertTrue(built > 150, "the station hall stands: " + built + " blocks");
        h.assertTrue(level.getBlockState(new BlockPos(cx, floor + 2, cz + 15)).is(Blocks.LANTERN),
                "a lantern on a hitching post in the yard");

        // Beacons: unlit after placement, then relayed down the chain as time passes.
        WorldRoads.Station st = new WorldRoads.Station(cx, floor, cz + 1, 0);
        BlockPos fire = BeaconChain.post(st);
        h.assertTrue(level.getBlockState(fire).is(Blocks.CAMPFIRE)
                        && !level.getBlockState(fire).getValue(net.minecraft.world.level.block.CampfireBlock.LIT),
                "an unlit beacon fire on its post");
        // The second fire is set six blocks toward -z. In `links`, the first fire points to it and
        // it points to null, which ends the chain.
        BlockPos next = fire.offset(0, 0, -6);
        // A second, unlit beacon further down the chain.
        level.setBlock(next, net.minecraft.world.level.block.Blocks.CAMPFIRE.defaultBlockState()
                .setValue(net.minecraft.world.level.block.CampfireBlock.LIT, false), 3);
        java.util.HashMap<BlockPos, BlockPos> links = new java.util.HashMap<>();
        links.put(fire, next);
        links.put(next, null);
        net.minecraft.server.level.ServerPlayer intruder = h.makeMockServerPlayerInLevel();
        h.assertTrue(BeaconChain.sight(level, fire, intruder, links), "an intruder lights the beacon");
        h.assertTrue(level.getBlockState(fire).getValue(net.minecraft.world.level.block.CampfireBlock.LIT), "the fire burns");
        h.assertTrue(!level.getBlockState(next).getValue(net.minecraft.world.level.block.CampfireBlock.LIT),
                "the next beacon waits for the relay");
        // Advancing 100 ticks past now must relay the fire to the next beacon. Advancing a further
        // 6,000 ticks must find the first fire out.
        long t = level.getGameTime();
        BeaconChain.advance(level, links, t + 100L);
        h.assertTrue(level.getBlockState(next).getValue(net.minecraft.world.level.block.CampfireBlock.LIT),
                "the fire passes toward the Mountain");
        BeaconChain.advance(level, links, t + 100L + 6_000L);
        h.assertTrue(!level.getBlockState(fire).getValue(net.minecraft.world.level.block.CampfireBlock.LIT),
                "fires burn down");
        h.succeed();
    }

    /**
     * Lay one swept centre over a rise with a boulder, a built block and a pond. The deck, kerb,
     * stair, headroom, bridge and railing must land, and the built block must stay.
     */
    private static void place(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos o = h.absolutePos(new BlockPos(1, 2, 1));
        // A rise along +x, a boulder at x=6, and a pond under the west deck.
        for (int x = 0; x < 8; x++) {
            for (int z = 0; z < 5; z++) {
                for (int y = -2; y <= 5; y++) {
                    level.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
                // Dirt fills from y = -2 up to the ground top, which is y = 0 for x below 4 and y
                // = 1 from x = 4. The top block is then replaced by grass.
                for (int y = -2; y <= (x >= 4 ? 1 : 0); y++) {
                    level.setBlock(o.offset(x, y, z), Blocks.DIRT.defaultBlockState(), 3);
                }
                level.setBlock(o.offset(x, x >= 4 ? 1 : 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            }
        }
        level.setBlock(o.offset(6, 2, 4), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(o.offset(7, 1, 4), Blocks.OAK_PLANKS.defaultBlockState(), 3); // a built block
        level.setBlock(o.offset(1, 0, 4), Blocks.WATER.defaultBlockState(), 3);
        level.setBlock(o.offset(1, -1, 4), Blocks.WATER.defaultBlockState(), 3);

        // The centre runs along z = 2 from x = 0 to 7. Deck heights step from 0 to 1 at x = 4,
        // matching the rise. The assertions below expect swept columns out to z = 0 and z = 4.
        List<int[]> centre = java.util.List.of(new int[]{0, 2}, new int[]{1, 2}, new int[]{2, 2},
                new int[]{3, 2}, new int[]{4, 2}, new int[]{5, 2}, new int[]{6, 2}, new int[]{7, 2});
        int[] deck = {0, 0, 0, 0, 1, 1, 1, 1};
        Map<Long, RoadGeometry.Column> columns = RoadGeometry.sweep(centre, deck, 2);
        for (RoadGeometry.Column c : columns.values()) {
            // Each swept column becomes a cell in absolute coordinates. Its edge and stair flags
            // come from `RoadGeometry`, judged against the neighbouring columns.
            WorldRoads.Cell cell = new WorldRoads.Cell(o.getX() + c.x(), o.getY() + c.y(),
                    o.getZ() + c.z(), RoadGeometry.edge(columns, c), RoadGeometry.stair(columns, c), false);
            WorldRoads.place(level, cell, RoadTier.STONE);
        }

        h.assertTrue(level.getBlockState(o.offset(2, 0, 2)).is(Blocks.STONE_BRICKS)
                        || level.getBlockState(o.offset(2, 0, 2)).is(Blocks.CRACKED_STONE_BRICKS),
                "stone deck in the middle: " + level.getBlockState(o.offset(2, 0, 2))
                        + " below " + level.getBlockState(o.offset(2, -1, 2))
                        + " above " + level.getBlockState(o.offset(2, 1, 2)));
        h.assertTrue(level.getBlockState(o.offset(2, 0, 0)).is(Blocks.COBBLESTONE),
                "cobblestone kerb: " + level.getBlockState(o.offset(2, 0, 0))
                        + " above " + level.getBlockState(o.offset(2, 1, 0))
                        + " ground row " + level.getBlockState(o.offset(2, 0, 1)));
        // The stair is expected at x = 4, height 1, the first column on the raised deck.
        BlockState stair = level.getBlockState(o.offset(4, 1, 2));
        h.assertTrue(stair.getBlock() instanceof net.minecraft.world.level.block.StairBlock,
                "a stair where the deck rises: " + stair);
        h.assertTrue(level.getBlockState(o.offset(6, 2, 4)).isAir(), "headroom cut through the boulder");
        h.assertTrue(level.getBlockState(o.offset(7, 1, 4)).is(Blocks.OAK_PLANKS),
                "built blocks are never replaced");

        // Pieces left on and over the deck: restoring the cell puts the deck back and clears its headroom.
        level.setBlock(o.offset(2, 0, 2), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        level.setBlock(o.offset(2, 1, 2), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        WorldRoads.place(level,
                new WorldRoads.Cell(o.getX() + 2, o.getY(), o.getZ() + 2, false, 0, false),
                RoadTier.STONE, false, true);
        h.assertTrue(level.getBlockState(o.offset(2, 0, 2)).is(Blocks.STONE_BRICKS)
                        || level.getBlockState(o.offset(2, 0, 2)).is(Blocks.CRACKED_STONE_BRICKS),
                "a piece on the deck is put back: " + level.getBlockState(o.offset(2, 0, 2)));
        h.assertTrue(level.getBlockState(o.offset(2, 1, 2)).isAir(),
                "headroom over a restored deck is clear: " + level.getBlockState(o.offset(2, 1, 2)));
        h.assertTrue(level.getBlockState(o.offset(7, 1, 4)).is(Blocks.OAK_PLANKS),
                "a built block beside the restored cell stays");
        h.assertTrue(level.getBlockState(o.offset(1, 0, 4)).is(Blocks.STONE_BRICKS),
                "a bridge block over the pond");
        h.assertTrue(level.getBlockState(o.offset(1, 1, 4)).is(Blocks.STONE_BRICK_WALL),
                "a railing on the bridge kerb");

        // Leaf litter and a bush on the deck are cleared as cover.
        level.setBlock(o.offset(3, 1, 2), Blocks.LEAF_LITTER.defaultBlockState(), 2);
        level.setBlock(o.offset(2, 1, 2), Blocks.BUSH.defaultBlockState(), 2);
        WorldRoads.clearCover(level, o.offset(3, 0, 2));
        WorldRoads.clearCover(level, o.offset(2, 0, 2));
        h.assertTrue(level.getBlockState(o.offset(3, 1, 2)).isAir()
                        && level.getBlockState(o.offset(2, 1, 2)).isAir(),
                "no leaf litter or bush left on the deck: "
                        + level.getBlockState(o.offset(3, 0, 2))
                        + " / " + level.getBlockState(o.offset(3, 1, 2))
                        + " ; " + level.getBlockState(o.offset(2, 0, 2))
                        + " / " + level.getBlockState(o.offset(2, 1, 2)));

        // An ice spike standing on the deck is cut away as cover.
        level.setBlock(o.offset(2, 1, 2), Blocks.PACKED_ICE.defaultBlockState(), 2);
        level.setBlock(o.offset(2, 2, 2), Blocks.PACKED_ICE.defaultBlockState(), 2);
        WorldRoads.clearCover(level, o.offset(2, 0, 2));
        h.assertTrue(level.getBlockState(o.offset(2, 1, 2)).isAir()
                        && level.getBlockState(o.offset(2, 2, 2)).isAir(),
                "an ice spike over the deck is cut away");
        h.assertTrue(level.getBlockState(o.offset(7, 1, 4)).is(Blocks.OAK_PLANKS),
                "built blocks still never replaced");
        h.succeed();
    }

    /** Loose soil counted when measuring a footing column. */
    private static boolean gateSoil(BlockState s) {
        return s.is(Blocks.DIRT) || s.is(Blocks.COARSE_DIRT) || s.is(Blocks.GRAVEL);
    }

    /**
     * Every block accepted as road deck, including tier stairs, by the deck checks in
     * `gateFooting`.
     */
    private static boolean gateDeck(BlockState s) {
        return s.is(Blocks.BLACKSTONE) || s.is(Blocks.STONE_BRICKS) || s.is(Blocks.CRACKED_STONE_BRICKS)
                || s.is(Blocks.COBBLESTONE) || s.is(Blocks.DEEPSLATE_TILES)
                || s.is(Blocks.POLISHED_BLACKSTONE) || s.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                || s.is(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS) || s.is(Blocks.DEEPSLATE_TILE_STAIRS)
                || s.is(Blocks.STONE_BRICK_STAIRS) || s.is(Blocks.COBBLESTONE_STAIRS);
    }

    /**
     * Roads meeting a city wall: a cell just in front of the gate lays neither deck nor footing,
     * cells further out lay a deck with footing of their tier, no soil column grows taller than two,
     * and a deck over air always has a solid neighbour.
     */
    private static void gateFooting(GameTestHelper h) {
        // `REACH` is the Chebyshev distance from the gate within which the meeting and approach
        // cells must lie.
        final int REACH = 24;
        ServerLevel level = h.getLevel();
        // Cleared ground of snow over stone, with a wall along z=0 around the gate.
        BlockPos gate = h.absolutePos(new BlockPos(4, 4, 1));
        BlockPos o = gate.offset(-4, -2, 0);
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 14; z++) {
                for (int y = -2; y <= 8; y++) {
                    level.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
                // Stone at y = -3 with snow at y = -2 is the ground. The air fill loop writes y =
                // -2 first and is then overwritten by the snow.
                level.setBlock(o.offset(x, -3, z), Blocks.STONE.defaultBlockState(), 3);
                level.setBlock(o.offset(x, -2, z), Blocks.SNOW_BLOCK.defaultBlockState(), 3);
            }
        }
        for (int x = 0; x <= 10; x++) {
            if (x >= 3 && x <= 7) {
                continue; // the gate itself is a cut through the wall
            }
            for (int y = -1; y <= 6; y++) {
                level.setBlock(o.offset(x, y, 0), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 3);
            }
        }

        // A cell two blocks in front of the gate lays neither deck nor footing.
        BlockPos meeting = gate.offset(0, 0, 2);
        h.assertTrue(Math.max(Math.abs(meeting.getX() - gate.getX()),
                Math.abs(meeting.getZ() - gate.getZ())) <= REACH,
                "the meeting is within reach");
        WorldRoads.place(level, new WorldRoads.Cell(meeting.getX(), meeting.getY(), meeting.getZ(),
                true, 0, false, true), RoadTier.GRAND);
        h.assertTrue(level.getBlockState(meeting).isAir(),
                "no deck in front of the wall: " + level.getBlockState(meeting));
        for (int d = 1; d <= 3; d++) {
            h.assertTrue(level.getBlockState(meeting.below(d)).isAir(),
                    "no footing in front of the wall at -" + d);
        }

        // Further out a grand cell lays a deck on blackstone footing.
        BlockPos approach = gate.offset(0, 0, 12);
        h.assertTrue(Math.max(Math.abs(approach.getX() - gate.getX()),
                Math.abs(approach.getZ() - gate.getZ())) <= REACH,
                "the approach is within reach");
        WorldRoads.place(level, new WorldRoads.Cell(approach.getX(), approach.getY(),
                approach.getZ(), true, 0, false, false), RoadTier.GRAND);
        h.assertTrue(gateDeck(level.getBlockState(approach)),
                "the approach lays a deck: " + level.getBlockState(approach));
        for (int d = 1; d <= 3; d++) {
            h.assertTrue(level.getBlockState(approach.below(d)).is(Blocks.BLACKSTONE),
                    "grand footing is blackstone at -" + d + ": "
                            + level.getBlockState(approach.below(d)));
        }
        // A stone cell's footing is stone bricks.
        BlockPos stone = gate.offset(2, 0, 12);
        WorldRoads.place(level, new WorldRoads.Cell(stone.getX(), stone.getY(), stone.getZ(),
                false, 0, false, false), RoadTier.STONE);
        for (int d = 1; d <= 3; d++) {
            h.assertTrue(level.getBlockState(stone.below(d)).is(Blocks.STONE_BRICKS),
                    "stone footing is stone bricks at -" + d + ": "
                            + level.getBlockState(stone.below(d)));
        }

        // No soil column taller than two, and a deck over air always has a solid neighbour.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 14; z++) {
                if (Math.max(Math.abs(x - 4), Math.abs(z - 1)) > REACH) {
                    continue;
                }
                // Counts consecutive soil blocks up each column and resets on anything else. For
                // example, dirt at y = -1, 0 and 1 reaches a run of 3 and fails.
                int run = 0;
                for (int y = -2; y <= 8; y++) {
                    if (gateSoil(level.getBlockState(o.offset(x, y, z)))) {
                        run++;
                        h.assertTrue(run <= 2, "soil column taller than 2 at " + x + "," + z
                                + " from y " + (y - run + 1));
                    } else {
                        run = 0;
                    }
                }
                // Checks the gate-height layer: a deck block with air directly below must have at
                // least one non-air block beside it horizontally.
                BlockPos deck = o.offset(x, 2, z);
                if (gateDeck(level.getBlockState(deck)) && level.getBlockState(deck.below()).isAir()) {
                    boolean beside = false;
                    for (Direction dir : Direction.Plane.HORIZONTAL) {
                        beside |= !level.getBlockState(deck.relative(dir)).isAir();
                    }
                    h.assertTrue(beside, "deck over air has no support at " + deck);
                }
            }
        }
        h.succeed();
    }
}
