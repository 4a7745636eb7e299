package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.town.TownLayout;
import com.syrobex.murimcraft.world.NoiseHeights;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * The world's road network: the settlements it joins ({@link Node}), the roads between them
 * ({@link Road}), and each road's planned corridor ({@link Planned}) of deck cells, stations,
 * checkpoints and guards. {@link NativeRoads} decides which roads exist; this class plans their
 * corridors over the natural ground and lays them into chunks as they are generated.
 */
public final class WorldRoads {

    private WorldRoads() {
    }

    /** What stands at a road's end. */
    public enum Kind { SITE, SEAT, TOWN, VILLAGE, CITY, HAMLET, SECT, OBSTACLE }

    /**
     * What planning reads from a world: its registries, generator, noise, structure state,
     * templates, seed, height range and dimension.
     */
    public record Inputs(RegistryAccess registries, ChunkGenerator generator, RandomState random,
                         @Nullable ChunkGeneratorStructureState state, StructureTemplateManager templates,
                         long seed, LevelHeightAccessor heights, ResourceKey<Level> dimension) {

        public static Inputs of(ServerLevel level) {
            return new Inputs(level.registryAccess(), level.getChunkSource().getGenerator(),
                    level.getChunkSource().randomState(), level.getChunkSource().getGeneratorState(),
                    level.getStructureManager(), level.getSeed(), level, level.dimension());
        }
    }

    /**
     * A road end.
     *
     * @param centre the settlement's centre at its floor
     * @param ports where roads may arrive
     * @param box the footprint {minX, minZ, maxX, maxZ}
     * @param built further built rectangles, same layout as the box
     */
    public record Node(Kind kind, int x, int z, BlockPos centre, List<int[]> ports, int[] box,
                       List<int[]> built) {

        // Arrays compare by identity, so a node is equal by its kind and place.
        @Override
        public boolean equals(Object o) {
            return o instanceof Node n && n.kind == kind && n.x == x && n.z == z;
        }

        @Override
        public int hashCode() {
            // This hashes the same three fields equals compares, so equal nodes hash alike.
            return (kind.ordinal() * 31 + x) * 31 + z;
        }

        /** The port nearest a point. */
        int[] portToward(int tx, int tz) {
            // A node with no ports gives its own x, z.
            int[] best = new int[]{x, z};
            long bestD = Long.MAX_VALUE;
            for (int[] p : ports) {
                // Squares are taken in long so distant coordinates cannot overflow int.
                long d = (long) (p[0] - tx) * (p[0] - tx) + (long) (p[1] - tz) * (p[1] - tz);
                if (d < bestD) {
                    bestD = d;
                    best = p;
                }
            }
            return best;
        }
    }

    /** A road between two ends, with the ports it leaves and arrives by and its plan once made. */
    public static final class Road {
        public final int id;
        public final Node a;
        public final Node b;
        public final RoadTier tier;
        public final int[] from;
        public final int[] to;
        /** The look of an access trail, or null for a network road. */
        public @Nullable AccessStyle style;
        /**
         * volatile so a plan set by a planning thread is seen by the threads that lay it.
         */
        private volatile @Nullable Planned planned;

        public Road(int id, Node a, Node b, RoadTier tier) {
            this.id = id;
            this.a = a;
            this.b = b;
            this.tier = tier;
            this.from = a.portToward(b.x(), b.z());
            this.to = b.portToward(a.x(), a.z());
        }

        public @Nullable Planned plannedOrNull() {
            return planned;
        }

        public void setPlanned(Planned planned) {
            this.planned = planned;
        }

        /** Whether the plan holds cells within {@code reach} blocks of the chunk. */
        public boolean near(ChunkPos chunk, int reach) {
            // The plan is read once, so a setPlanned on another thread cannot change it mid-scan.
            Planned p = planned;
            if (p == null) return false;
            // The reach is turned into whole chunks plus one, and a square of them is scanned. A
            // reach of 20 gives r = 2, a 5 × 5 block of chunks.
            int r = (reach >> 4) + 1;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (p.byChunk().containsKey(ChunkPos.pack(chunk.x() + dx, chunk.z() + dz))) return true;
                }
            }
            return false;
        }

        /** Whether the plan lays cells in the chunk. */
        public boolean crosses(ChunkPos chunk) {
            Planned p = planned;
            return p != null && p.byChunk().containsKey(ChunkPos.pack(chunk.x(), chunk.z()));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Road r && r.id == id && r.a.equals(a) && r.b.equals(b);
        }

        @Override
        public int hashCode() {
            // Equal roads share an id, so hashing the id alone agrees with equals.
            return id;
        }
    }

    /**
     * One road column: {@code y} is the deck block. Kind 0 is a flat deck, 1 a stair, 2 a pier
     * under a span. {@code span} marks a bridge deck, {@code gate} a cell before a wall gate (no
     * deck or footing), {@code index} the centre point it was swept from.
     */
    public record Cell(int x, int y, int z, boolean edge, int kind, boolean span, boolean gate,
                       boolean pillar, int index) {

        public Cell(int x, int y, int z, boolean edge, int kind, boolean span) {
            this(x, y, z, edge, kind, span, false, false, -1);
        }

        public Cell(int x, int y, int z, boolean edge, int kind, boolean span, boolean gate) {
            this(x, y, z, edge, kind, span, gate, false, -1);
        }

        /** The walking surface in sixteenths of a block. */
        public int surface16() {
            // A stair's tread is half a block, so at y = 64 a flat deck gives 1040 and a stair
            // gives 1032.
            return y * 16 + (kind == 1 ? 8 : 16);
        }
    }

    /** A road station: a fire and a post beside the road. {@code facing} is a horizontal 2D value. */
    public record Station(int x0, int y, int z0, int facing) {
    }

    /** One block of a checkpoint's furniture. */
    public record Decor(BlockPos pos, BlockState state) {
    }

    /**
     * A road's plan: its centre line, its cells by chunk, and what stands along it.
     */
    public record Planned(List<BlockPos> centre, Map<Long, List<Cell>> byChunk, List<Station> stations,
                          List<Decor> decor, List<BlockPos> guards) {
        public static final Planned NONE = new Planned(List.of(), Map.of(), List.of(), List.of(), List.of());
    }

    /** The roads planned so far for one world. */
    public static final class Graph {
        public final @Nullable Inputs inputs;
        public final List<Node> nodes;
        public final List<Node> obstacles;
        public final List<Road> roads;
        /** Access trails from structures to the network. */
        public final List<Road> access = new CopyOnWriteArrayList<>();
        /** How long building the graph took, in milliseconds. */
        public volatile long buildMillis;
        public volatile boolean complete;
        private volatile @Nullable Map<BlockPos, BlockPos> beacons;

        public Graph(@Nullable Inputs inputs, List<Node> nodes, List<Node> obstacles, List<Road> roads, long buildMillis) {
            this.inputs = inputs;
            this.nodes = nodes;
            this.obstacles = obstacles;
            this.roads = roads;
            this.buildMillis = buildMillis;
        }

        /** A road's plan, or {@link Planned#NONE}. */
        public Planned planned(Road road) {
            Planned p = road.plannedOrNull();
            return p == null ? Planned.NONE : p;
        }

        /** Every road and trail with a corridor to lay. */
        public List<Road> laid() {
            List<Road> out = new ArrayList<>();
            // A plan with fewer than two centre points, NONE included, is never laid.
            for (Road r : roads) if (planned(r).centre().size() >= 2) out.add(r);
            for (Road r : access) if (planned(r).centre().size() >= 2) out.add(r);
            return out;
        }

        /** The beacon chain, derived once from the roads. */
        Map<BlockPos, BlockPos> beacons() {
            Map<BlockPos, BlockPos> b = beacons;
            // There is no lock, so two callers may both derive the chain. Each gets a complete
            // map, and forgetBeacons makes the next call derive it again.
            if (b == null) beacons = b = BeaconChain.links(this);
            return b;
        }

        /** Drops what was derived from the roads, after the network changed. */
        public void forgetBeacons() {
            beacons = null;
        }
    }

    /** The road workers' load, for the performance report. */
    public record Workers(int building, int planning, int poolRunning, int poolQueued) {
    }

    private static final AtomicInteger BUILDING = new AtomicInteger();
    private static final AtomicInteger PLANNING = new AtomicInteger();

    /** Stations stand this many centre points apart on stone and grand roads. */
    private static final int STATION_EVERY = 240;
    /** The A* step, its allowed detour and its budget of expanded cells. */
    private static final int SEARCH_STEP = 8;
    private static final double DETOUR = 1.6;
    private static final int BUDGET = 40_000;
    /** A station hall's width and depth. */
    private static final int HALL_W = 15;
    private static final int HALL_D = 13;
    /** Headroom cleared over a deck. */
    private static final int HEADROOM = 3;
    /** Footing laid under a deck. */
    private static final int FOOTING = 3;

    /** Ticks the beacon chain along the roads once a second. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) -> {
            // This runs on ticks 3, 23, 43 and so on: once every 20 ticks, offset from tick zero.
            if (e.getServer().getTickCount() % 20 != 3) return;
            ServerLevel level = e.getServer().overworld();
            ready(level).ifPresent(g -> BeaconChain.tick(level, g, g.beacons()));
        });
        // The road and nether memos hold their level, so they are dropped when it unloads.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.LevelEvent.Unload e) -> {
            if (e.getLevel() instanceof ServerLevel l) { NativeRoads.detach(l); com.syrobex.murimcraft.village.nether.NetherRoads.detach(l); }
        });
    }

    public static Workers workers() {
        // The pool figures are always reported as zero.
        return new Workers(BUILDING.get(), PLANNING.get(), 0, 0);
    }

    /** World roads run in the overworld. */
    public static boolean enabled(Level level) {
        return level instanceof ServerLevel && Level.OVERWORLD.equals(level.dimension());
    }

    /** The level's road graph, once roads are on and it is complete. */
    public static Optional<Graph> ready(Level level) {
        if (!(level instanceof ServerLevel server) || !enabled(level)) return Optional.empty();
        Graph g = NativeRoads.view(server);
        // Until build sets complete, callers see no graph at all.
        return g.complete ? Optional.of(g) : Optional.empty();
    }

    /** Hands the planned roads to the Cult's network as built routes, so couriers and patrols use them. */
    public static void adopt(ServerLevel level, DemonicNetwork network) {
        Optional<Graph> g = ready(level);
        if (g.isEmpty()) return;
        Map<String, DemonicNetwork.Route> routes = network.routeMap();
        boolean changed = false;
        for (Road r : g.get().laid()) {
            // The key depends only on the road id. A road already adopted keeps its first route
            // even if its plan later changes.
            String key = "world:" + r.id;
            if (routes.containsKey(key)) continue;
            List<BlockPos> deck = g.get().planned(r).centre();
            // laid() only returns plans with two or more centre points, so first and last are
            // separate points.
            routes.put(key, new DemonicNetwork.Route(List.of(deck.getFirst(), deck.getLast()), List.copyOf(deck),
                    deck.size(), List.of(), 0L, r.tier.ordinal()));
            changed = true;
        }
        if (changed) network.setDirty();
    }

    /** Builds the whole graph near the Cult's seat at once: every edge and bridge planned. */
    public static Graph build(Inputs inputs) {
        PLANNING.incrementAndGet();
        long began = System.nanoTime();
        try {
            NativeRoads.Context ctx = NativeRoads.context(inputs);
            Graph g = new Graph(inputs, new CopyOnWriteArrayList<>(), new CopyOnWriteArrayList<>(),
                    new CopyOnWriteArrayList<>(), 0L);
            ChunkPos seat = NativeRoads.seatChunk(inputs.seed());
            int sx = Math.floorDiv(seat.x(), NativeRoads.CELL);
            int sz = Math.floorDiv(seat.z(), NativeRoads.CELL);
            // CELL chunks make one cell, which is CELL × 16 blocks. This turns SEAT_ROADS blocks
            // into cells, adds one cell, and never goes below one.
            int reach = Math.max(1, NativeRoads.SEAT_ROADS / (NativeRoads.CELL * 16) + 1);
            List<Road> roads = new ArrayList<>();
            for (int cx = sx - reach; cx <= sx + reach; cx++) {
                for (int cz = sz - reach; cz <= sz + reach; cz++) {
                    NativeRoads.site(ctx, cx, cz).ifPresent(n -> {
                        if (n.kind() == Kind.OBSTACLE) g.obstacles.add(n);
                        else if (!g.nodes.contains(n)) g.nodes.add(n);
                    });
                    for (int axis = 0; axis < 2; axis++) NativeRoads.edge(ctx, cx, cz, axis).ifPresent(roads::add);
                }
            }
            roads.addAll(NativeRoads.bridges(ctx));
            for (Road road : roads) {
                // Road equality is id plus both ends. A repeat is skipped before planning, so each
                // road is planned once.
                if (g.roads.contains(road)) continue;
                road.setPlanned(NativeRoads.planAvoidingSeat(ctx, road));
                g.roads.add(road);
                if (!g.nodes.contains(road.a)) g.nodes.add(road.a);
                if (!g.nodes.contains(road.b)) g.nodes.add(road.b);
            }
            g.buildMillis = (System.nanoTime() - began) / 1_000_000L;
            // complete is written last and is volatile. A thread that sees it true also sees the
            // filled lists and buildMillis.
            g.complete = true;
            return g;
        } finally {
            PLANNING.decrementAndGet();
        }
    }

    // ------------------------------------------------------------------ planning

    /** The natural ground of a column: {ground, water surface}; water above ground marks it wet. */
    public static BiFunction<Integer, Integer, int[]> noiseSurface(Inputs inputs) {
        if (inputs.generator() instanceof NoiseBasedChunkGenerator noise) {
            // The returned function keeps one corner cache for its whole life. The cache is
            // concurrent so several threads can share the function.
            Map<Long, Double> corners = new java.util.concurrent.ConcurrentHashMap<>();
            return (x, z) -> NoiseHeights.approx(noise, x, z, inputs.heights(), inputs.random(), corners);
        }
        return (x, z) -> {
            // The height is taken less one to reach the top solid block. Ground and water get the
            // same value, so this path never reports a column as wet.
            int y = inputs.generator().getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                    inputs.heights(), inputs.random()) - 1;
            return new int[]{y, y};
        };
    }

    /** The straight corridor of a road, with nothing kept out. */
    public static Planned planCorridor(Road road, BiFunction<Integer, Integer, int[]> columns) {
        // Seed 0, with no bounds and nothing to avoid.
        return planCorridor(0L, road, columns, List.of(road.from, road.to), null, (x, z) -> false);
    }

    public static Planned planCorridor(long seed, Road road, BiFunction<Integer, Integer, int[]> columns,
                                       int @Nullable [] allowed) {
        return planCorridor(seed, road, columns, List.of(road.from, road.to), allowed, (x, z) -> false);
    }

    public static Planned planCorridor(long seed, Road road, BiFunction<Integer, Integer, int[]> columns,
                                       int @Nullable [] allowed, BiPredicate<Integer, Integer> avoid) {
        return planCorridor(seed, road, columns, List.of(road.from, road.to), allowed, avoid);
    }

    /**
     * Plans a road's corridor through the given waypoints: an A* search over the natural ground
     * between each pair, costing slope and water and refusing columns outside {@code allowed} or
     * inside {@code avoid}; the line is smoothed, given a deck profile within the tier's grade,
     * swept to the tier's width and cut into cells by chunk.
     */
    public static Planned planCorridor(long seed, Road road, BiFunction<Integer, Integer, int[]> columns,
                                       List<int[]> via, int @Nullable [] allowed,
                                       BiPredicate<Integer, Integer> avoid) {
        PLANNING.incrementAndGet();
        try {
            // The ground cache lasts for one planning call only. It is a plain map, so the
            // function built from it is used on one thread.
            Map<Long, int[]> memo = new HashMap<>();
            BiFunction<Integer, Integer, int[]> ground = (x, z) ->
                    memo.computeIfAbsent(RoadGeometry.pack(x, z), k -> columns.apply(x, z));
            RoadGeometry.StepCost cost = (fx, fz, tx, tz) -> {
                // allowed is {minX, minZ, maxX, maxZ}, inclusive; null means no bound.
                if (allowed != null && (tx < allowed[0] || tz < allowed[1] || tx > allowed[2] || tz > allowed[3])) {
                    return Double.POSITIVE_INFINITY;
                }
                if (avoid.test(tx, tz)) return Double.POSITIVE_INFINITY;
                int[] a = ground.apply(fx, fz);
                int[] b = ground.apply(tx, tz);
                double run = Math.hypot(tx - fx, tz - fz);
                double climb = Math.abs(b[0] - a[0]);
                double wet = wet(b) ? 6.0 : 0.0;
                // Slope is squared, so it outweighs distance quickly. A dry step of 8 that climbs
                // 2 costs 8 + 8 = 16. A wet step of 8 costs 8 × 7 = 56 before any climb.
                return run * (1.0 + wet) + climb * climb * 2.0;
            };
            List<int[]> coarse = new ArrayList<>();
            for (int i = 0; i + 1 < via.size(); i++) {
                int[] s = via.get(i);
                int[] t = via.get(i + 1);
                List<int[]> leg = RoadGeometry.search(s[0], s[1], t[0], t[1], SEARCH_STEP, DETOUR, BUDGET, cost);
                // If any leg finds no path, the whole plan is NONE rather than a partial road.
                if (leg.isEmpty()) return Planned.NONE;
                // A later leg starts where the previous one ended, so its first point is dropped
                // to avoid a repeated point.
                if (!coarse.isEmpty()) leg = leg.subList(1, leg.size());
                coarse.addAll(leg);
            }
            if (coarse.size() < 2) return Planned.NONE;
            List<int[]> line = RoadGeometry.rasterize(RoadGeometry.chaikin(coarse, 3));
            if (line.size() < 2) return Planned.NONE;
            return cells(road, line, ground);
        } finally {
            PLANNING.decrementAndGet();
        }
    }

    private static boolean wet(int[] column) {
        // A column with only a ground height is never wet.
        return column.length > 1 && column[1] > column[0];
    }

    /** Deck, sweep and cells for a rasterized centre line. */
    private static Planned cells(Road road, List<int[]> line, BiFunction<Integer, Integer, int[]> ground) {
        int n = line.size();
        int[] groundHalf = new int[n];
        int[] floorHalf = new int[n];
        boolean[] wet = new boolean[n];
        for (int i = 0; i < n; i++) {
            int[] c = ground.apply(line.get(i)[0], line.get(i)[1]);
            // Heights here are in half blocks and mark the top of the ground block. Ground at 63
            // gives 128, a walking level of 64. A dry point has no floor, shown by MIN_VALUE.
            groundHalf[i] = 2 * c[0] + 2;
            wet[i] = wet(c);
            // Over water the deck keeps a block above the surface.
            floorHalf[i] = wet[i] ? 2 * c[1] + 4 : Integer.MIN_VALUE;
        }
        int[] half = RoadGeometry.profile(groundHalf, floorHalf, 4, road.tier.grade());
        int[] deck = new int[n];
        // The deck block sits one below the walking level the profile gives.
        for (int i = 0; i < n; i++) deck[i] = RoadGeometry.blockY(half[i]) - 1;
        int[] radius = RoadGeometry.deckRadius(line, deck, road.tier.radius, 1);
        Map<Long, RoadGeometry.Column> swept = RoadGeometry.sweep(line, deck, i -> radius[i]);
        // Insertion order is kept, so cells are laid in sweep order.
        Map<Long, List<Cell>> byChunk = new LinkedHashMap<>();
        for (RoadGeometry.Column c : swept.values()) {
            // Whether a cell is a span comes from its source centre point, not its own column. The
            // whole cross-section of a wet point is bridged.
            boolean span = wet[c.index()];
            // Piers go only on the centre line, at every sixth swept point (indices 0, 6, 12 ...).
            // The other span cells get a one-block underside.
            boolean pillar = span && Math.floorMod(c.index(), 6) == 0 && c.distance() == 0;
            Cell cell = new Cell(c.x(), c.y(), c.z(), RoadGeometry.edge(swept, c),
                    RoadGeometry.stair(swept, c), span, false, pillar, c.index());
            byChunk.computeIfAbsent(chunkKey(c.x(), c.z()), k -> new ArrayList<>()).add(cell);
        }
        List<BlockPos> centre = new ArrayList<>(n);
        for (int i = 0; i < n; i++) centre.add(new BlockPos(line.get(i)[0], deck[i], line.get(i)[1]));
        List<Station> stations = new ArrayList<>();
        List<Decor> decor = new ArrayList<>();
        List<BlockPos> guards = new ArrayList<>();
        if (road.tier.ordinal() >= RoadTier.STONE.ordinal()) {
            // The first station stands 240 centre points in, and each needs 120 more points after
            // it. A 500-point line gets one station, at 240; 480 is dropped because 480 + 120 is
            // not below 500. A wet point loses its station and no other point takes its place.
            for (int i = STATION_EVERY; i + STATION_EVERY / 2 < n; i += STATION_EVERY) {
                if (wet[i]) continue;
                int[] p = line.get(i);
                // The station takes a chunk beside the road that the road does not enter.
                int cx = p[0] >> 4, cz = p[1] >> 4;
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    if (byChunk.containsKey(ChunkPos.pack(cx + d[0], cz + d[1]))) continue;
                    stations.add(new Station((cx + d[0]) << 4, deck[i], ((cz + d[1]) << 4) + 1, 0));
                    break;
                }
            }
        }
        if (road.tier == RoadTier.GRAND && n > 24) {
            // A checkpoint stands a little way out from a city or seat end, its two guards beside it.
            int i = road.a.kind() == Kind.CITY || road.a.kind() == Kind.SEAT ? 16 : n - 17;
            int[] p = line.get(i);
            int[] q = line.get(Math.min(n - 1, i + 1));
            double dx = q[0] - p[0];
            double dz = q[1] - p[1];
            // This floor keeps the division finite when the next point coincides with this one.
            double len = Math.max(1e-6, Math.hypot(dx, dz));
            decor.addAll(checkpoint(p[0], p[1], dx / len, dz / len, deck[i], road.tier.radius));
            // (-dz, dx) is the heading turned square, so the guards stand radius + 2 out, one
            // block past the checkpoint posts. Heading east with radius 3 gives sx = 0 and sz = 5.
            int sx = (int) Math.round(-dz / len * (road.tier.radius + 2));
            int sz = (int) Math.round(dx / len * (road.tier.radius + 2));
            guards.add(new BlockPos(p[0] + sx, deck[i] + 1, p[1] + sz));
            guards.add(new BlockPos(p[0] - sx, deck[i] + 1, p[1] - sz));
        }
        return new Planned(List.copyOf(centre), byChunk, List.copyOf(stations), List.copyOf(decor), List.copyOf(guards));
    }

    /** The plan with every centre point and cell for which {@code out} holds removed. */
    public static Planned clipOut(Planned planned, BiPredicate<Integer, Integer> out) {
        // An empty plan is returned as is, so NONE stays NONE.
        if (planned.centre().isEmpty()) return planned;
        List<BlockPos> centre = new ArrayList<>();
        for (BlockPos p : planned.centre()) if (!out.test(p.getX(), p.getZ())) centre.add(p);
        // If fewer than two centre points survive, the road is dropped entirely.
        if (centre.size() < 2) return Planned.NONE;
        Map<Long, List<Cell>> byChunk = new LinkedHashMap<>();
        planned.byChunk().forEach((k, cells) -> {
            List<Cell> kept = new ArrayList<>();
            for (Cell c : cells) if (!out.test(c.x(), c.z())) kept.add(c);
            if (!kept.isEmpty()) byChunk.put(k, kept);
        });
        List<Station> stations = new ArrayList<>();
        // A station is kept or dropped by its corner alone, not by the hall's full extent.
        for (Station s : planned.stations()) if (!out.test(s.x0(), s.z0())) stations.add(s);
        List<Decor> decor = new ArrayList<>();
        for (Decor d : planned.decor()) if (!out.test(d.pos().getX(), d.pos().getZ())) decor.add(d);
        List<BlockPos> guards = new ArrayList<>();
        for (BlockPos g : planned.guards()) if (!out.test(g.getX(), g.getZ())) guards.add(g);
        return new Planned(List.copyOf(centre), byChunk, List.copyOf(stations), List.copyOf(decor), List.copyOf(guards));
    }

    /** The gates of a town, where its roads arrive. */
    public static List<int[]> townPorts(TownLayout.Plan plan) {
        // The town's frame runs from -30 to 151 across and -32 to 167 deep; a gate stands
        // mid-way along each side, a few blocks out.
        int[][] local = {{60, -36}, {60, 171}, {-34, 74}, {155, 74}};
        List<int[]> out = new ArrayList<>(local.length);
        for (int[] l : local) out.add(new int[]{plan.worldX(l[0], l[1]), plan.worldZ(l[0], l[1])});
        return List.copyOf(out);
    }

    /** The key of the chunk holding a block column. */
    public static long chunkKey(int x, int z) {
        // The shift floors negative coordinates too: x = -1 lies in chunk -1.
        return ChunkPos.pack(x >> 4, z >> 4);
    }

    // ------------------------------------------------------------------ laying

    /**
     * Lays every planned cell of the graph that falls in the chunk, then its stations,
     * checkpoints and the softened cut beside it. Returns the cells laid.
     */
    public static int lay(WorldGenLevel level, Graph g, ChunkPos chunk, boolean restore) {
        BUILDING.incrementAndGet();
        try {
            return layChunk(level, g, chunk, restore);
        } finally {
            BUILDING.decrementAndGet();
        }
    }

    private static int layChunk(WorldGenLevel level, Graph g, ChunkPos chunk, boolean restore) {
        long key = ChunkPos.pack(chunk.x(), chunk.z());
        int laid = 0;
        for (Road road : g.laid()) {
            Planned p = g.planned(road);
            List<Cell> cells = p.byChunk().get(key);
            if (cells != null) {
                for (Cell c : cells) {
                    place(level, c, road.tier, true, restore);
                    laid++;
                }
            }
            for (Station s : p.stations()) if (chunkKey(s.x0(), s.z0()) == key) placeStation(level, s);
            for (Decor d : p.decor()) if (chunkKey(d.pos().getX(), d.pos().getZ()) == key) placeDecor(level, d);
            if (level instanceof ServerLevel server) {
                for (BlockPos guard : p.guards()) if (chunkKey(guard.getX(), guard.getZ()) == key) postGuard(server, guard);
            }
        }
        // The cut beside the road is softened only when this chunk received deck cells. Stations,
        // decor or guards alone do not trigger it.
        if (laid > 0) RoadCut.apply(level, g, chunk);
        return laid;
    }

    public static void place(WorldGenLevel level, Cell cell, RoadTier tier) {
        place(level, cell, tier, true, false);
    }

    /**
     * Lays one cell: the deck (or a stair where it rises), the kerb on the edge, footing under it
     * (piers and railings on a span), and headroom over it. Built blocks are never replaced;
     * {@code restore} puts back a deck block that was covered or taken.
     */
    public static void place(WorldGenLevel level, Cell cell, RoadTier tier, boolean footing, boolean restore) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        if (cell.gate()) {
            // Before a wall gate nothing is laid; only the headroom is kept open.
            for (int y = cell.y(); y <= cell.y() + HEADROOM; y++) clear(level, p.set(cell.x(), y, cell.z()));
            return;
        }
        BlockState here = level.getBlockState(p.set(cell.x(), cell.y(), cell.z()));
        // Without restore, a built block at deck level is left standing and nothing else is laid
        // in that column.
        if (!restore && built(here)) return;
        // A deck over water is a span whatever the plan says, so a pond met on the way is bridged.
        boolean span = cell.span() || !level.getBlockState(p.set(cell.x(), cell.y() - 1, cell.z())).getFluidState().isEmpty();
        BlockState deck = span ? Blocks.STONE_BRICKS.defaultBlockState() : deck(tier, cell, p);
        // The stair's facing is read from blocks already in the world around the cell.
        if (deck.getBlock() instanceof StairBlock) deck = deck.setValue(StairBlock.FACING, rising(level, cell));
        // Flag 2 sends the change to clients without updating neighbouring blocks.
        level.setBlock(p.set(cell.x(), cell.y(), cell.z()), deck, 2);
        if (footing) {
            BlockState foot = span ? Blocks.STONE_BRICKS.defaultBlockState() : footing(tier);
            // A pier goes down to the bed; other span cells only carry the deck's underside.
            int depth = span ? (cell.pillar() ? 32 : 1) : FOOTING;
            for (int d = 1; d <= depth; d++) {
                BlockState below = level.getBlockState(p.set(cell.x(), cell.y() - d, cell.z()));
                if (built(below)) break;
                // Below a non-pier span cell, footing stops at water, so the water under a bridge
                // stays open.
                if (span && !cell.pillar() && !below.getFluidState().isEmpty()) break;
                // Footing fills only air, fluid and natural blocks. It stops at the first block of
                // any other kind.
                boolean fill = below.isAir() || !below.getFluidState().isEmpty() || natural(below);
                if (!fill) break;
                level.setBlock(p, foot, 2);
            }
        }
        boolean railing = span && cell.edge();
        for (int y = 1; y <= HEADROOM; y++) {
            BlockState above = level.getBlockState(p.set(cell.x(), cell.y() + y, cell.z()));
            if (y == 1 && railing) {
                level.setBlock(p, Blocks.STONE_BRICK_WALL.defaultBlockState(), 2);
                continue;
            }
            if (restore) {
                // Restoring a cell takes off whatever was left on the deck.
                if (!above.isAir()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                continue;
            }
            // Without restore, built blocks in the headroom are kept and only nature and cover are
            // cleared.
            if (built(above)) continue;
            clear(level, p);
        }
    }

    private static BlockState deck(RoadTier tier, Cell cell, BlockPos at) {
        if (cell.span()) return Blocks.STONE_BRICKS.defaultBlockState();
        if (cell.edge() && tier != RoadTier.TRAIL) {
            return tier == RoadTier.GRAND ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                    : Blocks.COBBLESTONE.defaultBlockState();
        }
        if (cell.kind() == 1 && tier != RoadTier.TRAIL) {
            return (tier == RoadTier.GRAND ? Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS : Blocks.STONE_BRICK_STAIRS)
                    .defaultBlockState();
        }
        return switch (tier) {
            case TRAIL -> Blocks.DIRT_PATH.defaultBlockState();
            case ROAD -> Blocks.COARSE_DIRT.defaultBlockState();
            // floorMod keeps the result in 0..6 for negative coordinates, so about one block in
            // seven is cracked. (0, 0) is one of them.
            case STONE -> Math.floorMod(at.getX() * 31 + at.getZ() * 17, 7) == 0
                    ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState();
            case GRAND -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        };
    }

    /** The way a stair climbs: away from the side where the deck is a block lower. */
    private static Direction rising(WorldGenLevel level, Cell cell) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockState side = level.getBlockState(p.set(cell.x() + d.getStepX(), cell.y(), cell.z() + d.getStepZ()));
            BlockState under = level.getBlockState(p.set(cell.x() + d.getStepX(), cell.y() - 1, cell.z() + d.getStepZ()));
            // The first horizontal side that is open at deck height over solid ground or a built
            // block counts as the low side. The stair faces away from it, and NORTH is used when
            // no side qualifies.
            if (!built(side) && !naturalGround(side) && (naturalGround(under) || built(under))) return d.getOpposite();
        }
        return Direction.NORTH;
    }

    private static BlockState footing(RoadTier tier) {
        return switch (tier) {
            case GRAND -> Blocks.BLACKSTONE.defaultBlockState();
            case STONE -> Blocks.STONE_BRICKS.defaultBlockState();
            default -> Blocks.DIRT.defaultBlockState();
        };
    }

    /** Whether a block was put there by hand or by a structure, not by nature. */
    private static boolean built(BlockState s) {
        // Anything that is not air, fluid, natural or cover counts as built, placed planks
        // included.
        return !s.isAir() && s.getFluidState().isEmpty() && !natural(s) && !cover(s);
    }

    private static void clear(WorldGenLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // Only natural blocks, cover and fluids are removed; built blocks stay.
        if (!s.isAir() && (natural(s) || cover(s) || !s.getFluidState().isEmpty())) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
        }
    }

    /** Plants, litter, snow and ice lying on a deck. */
    private static boolean cover(BlockState s) {
        // Logs, leaves, snow blocks and ice count as both cover and natural.
        return s.canBeReplaced() || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS) || s.is(Blocks.PACKED_ICE)
                || s.is(Blocks.ICE) || s.is(Blocks.BLUE_ICE) || s.is(Blocks.SNOW_BLOCK);
    }

    /** Clears what grew or fell on the deck at {@code deck}: cover in the headroom over it. */
    public static void clearCover(WorldGenLevel level, BlockPos deck) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = 1; y <= HEADROOM; y++) {
            BlockState s = level.getBlockState(p.set(deck.getX(), deck.getY() + y, deck.getZ()));
            if (cover(s)) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
        }
    }

    /** Stone, earth, sand, gravel and the like that a road may dig through or bury. */
    public static boolean natural(BlockState s) {
        return naturalGround(s) || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS) || s.is(Blocks.SNOW)
                || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.ICE) || s.is(Blocks.PACKED_ICE);
    }

    /** The ground blocks: stone, earth, sand and gravel. */
    public static boolean naturalGround(BlockState s) {
        return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.DIRT) || s.is(BlockTags.SAND)
                || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY) || s.is(Blocks.GRASS_BLOCK)
                || s.is(Blocks.SANDSTONE) || s.is(Blocks.RED_SANDSTONE) || s.is(Blocks.TERRACOTTA);
    }

    /**
     * A station beside the road, filling the chunk its corner stands in: a timbered hall of
     * {@link #HALL_W} by {@link #HALL_D} on a stone floor with its door to the south, a yard with a
     * lantern on a hitching post, and the beacon post at the chunk's east edge with an unlit fire.
     */
    public static void placeStation(WorldGenLevel level, Station st) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x0 = st.x0(), z0 = st.z0(), y = st.y();
        // With x0 on a chunk's west edge and z0 one block into it, the hall and its two yard rows
        // fill x0..x0+14 and z0..z0+14. All of that stays inside the chunk that holds the corner.
        int x1 = x0 + HALL_W - 1, z1 = z0 + HALL_D - 1;
        // Clear the hall and its yard, and lay the floor.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1 + 2; z++) {
                // Every block up to ten above the station floor becomes air, whatever stood there,
                // built or not.
                for (int h = 1; h <= 10; h++) level.setBlock(p.set(x, y + h, z), Blocks.AIR.defaultBlockState(), 2);
                level.setBlock(p.set(x, y, z), z <= z1 ? Blocks.STONE_BRICKS.defaultBlockState()
                        : Blocks.COARSE_DIRT.defaultBlockState(), 2);
            }
        }
        // The door is in the middle of the south wall, at x0 + 7.
        int door = (x0 + x1) / 2;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean rim = x == x0 || x == x1 || z == z0 || z == z1;
                boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                if (rim) {
                    for (int h = 1; h <= 4; h++) {
                        // The door is two high in the middle of the south wall.
                        if (z == z1 && x == door && h <= 2) continue;
                        level.setBlock(p.set(x, y + h, z), corner ? Blocks.SPRUCE_LOG.defaultBlockState()
                                : Blocks.SPRUCE_PLANKS.defaultBlockState(), 2);
                    }
                }
                // The slab roof covers the whole hall, walls included, at the fifth block up.
                level.setBlock(p.set(x, y + 5, z), Blocks.SPRUCE_SLAB.defaultBlockState(), 2);
            }
        }
        // The hitching post in the yard, with its lantern.
        level.setBlock(p.set(x0, y + 1, z1 + 2), Blocks.OAK_FENCE.defaultBlockState(), 2);
        level.setBlock(p.set(x0, y + 2, z1 + 2), Blocks.LANTERN.defaultBlockState(), 2);
        // The beacon: a post with a fire on it, unlit until an intruder is seen.
        BlockPos fire = BeaconChain.post(st);
        for (int h = st.y() + 1; h < fire.getY(); h++) {
            level.setBlock(p.set(fire.getX(), h, fire.getZ()), Blocks.STONE_BRICK_WALL.defaultBlockState(), 2);
        }
        level.setBlock(fire, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false), 2);
    }

    /**
     * A checkpoint across a road at ({@code x}, {@code z}) heading ({@code dirX}, {@code dirZ}):
     * a post of fence and a lantern on each side of a {@code radius}-wide deck.
     */
    public static List<Decor> checkpoint(int x, int z, double dirX, double dirZ, int y, int radius) {
        List<Decor> out = new ArrayList<>();
        // The posts stand square to the heading, one block past the kerb.
        int sx = (int) Math.round(-dirZ * (radius + 1));
        int sz = (int) Math.round(dirX * (radius + 1));
        for (int side : new int[]{1, -1}) {
            int px = x + side * sx;
            int pz = z + side * sz;
            out.add(new Decor(new BlockPos(px, y + 1, pz), Blocks.SPRUCE_FENCE.defaultBlockState()));
            out.add(new Decor(new BlockPos(px, y + 2, pz), Blocks.SPRUCE_FENCE.defaultBlockState()));
            out.add(new Decor(new BlockPos(px, y + 3, pz), Blocks.LANTERN.defaultBlockState()));
        }
        return out;
    }

    public static void placeDecor(WorldGenLevel level, Decor d) {
        // Decor never replaces a built block.
        if (built(level.getBlockState(d.pos()))) return;
        level.setBlock(d.pos(), d.state(), 2);
    }

    /** A guard of the road posted at {@code at}. */
    public static void postGuard(ServerLevel level, BlockPos at) {
        Mob guard = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.STRUCTURE);
        // create may return null; in that case no guard is posted.
        if (guard == null) return;
        guard.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        // Without persistence the guard could despawn once players leave.
        guard.setPersistenceRequired();
        level.addFreshEntity(guard);
    }

    // ------------------------------------------------------------------ built ground

    /** The settled nodes whose footprint reaches the rectangle. */
    public static List<Node> builtNear(Graph g, int minX, int minZ, int maxX, int maxZ) {
        List<Node> out = new ArrayList<>();
        for (Node n : g.nodes) {
            // Sites and obstacles have no built ground.
            if (n.kind() == Kind.SITE || n.kind() == Kind.OBSTACLE) continue;
            int[] b = n.box();
            // The boxes overlap when they share at least one column; all edges are inclusive.
            if (b[0] <= maxX && b[2] >= minX && b[1] <= maxZ && b[3] >= minZ) out.add(n);
        }
        return out;
    }

    /** Whether a column lies on the built ground of any of the nodes. */
    public static boolean builtGround(List<Node> nodes, int x, int z) {
        for (Node n : nodes) {
            if (inside(n.box(), x, z)) return true;
            for (int[] r : n.built()) if (inside(r, x, z)) return true;
        }
        return false;
    }

    private static boolean inside(int[] r, int x, int z) {
        return x >= r[0] && x <= r[2] && z >= r[1] && z <= r[3];
    }
}
