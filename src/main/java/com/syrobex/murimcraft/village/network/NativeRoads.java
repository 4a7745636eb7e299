/*
 * Derives a road graph between the world's settlements lazily, one grid edge at a time. The world
 * is cut into cells of CELL by CELL chunks, and each cell holds at most one site: the seat, a
 * city, the alliance city, a sect seat, or the first admitted structure placement. Each cell links
 * east and south to its neighbour's site when both lie within MAX_LINK and in one region. layChunk
 * drives the work: ensureTouching finds the edges, seat-to-city spokes and cross-region bridges a
 * chunk's margin can meet, plans each at most once, and remember adds usable roads to the level's
 * shared Graph before WorldRoads.lay draws them. Every derivation is memoized on a per-world
 * Context, while a per-level Memo holds planned roads, empty edges and per-key locks shared by all
 * threads.
 */
package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.perf.PerfLog;
import com.syrobex.murimcraft.village.CultSeat;
import com.syrobex.murimcraft.village.SurveyFan;
import com.syrobex.murimcraft.village.city.CitySite;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.palace.PalaceLayout;
import com.syrobex.murimcraft.village.palace.PalaceStructure;
import com.syrobex.murimcraft.village.palace.SeatApproach;
import com.syrobex.murimcraft.village.seat.SeatPlan;
import com.syrobex.murimcraft.village.seat.SectHill;
import com.syrobex.murimcraft.village.seat.SectMountain;
import com.syrobex.murimcraft.village.seat.SectSeatPlacement;
import com.syrobex.murimcraft.village.seat.SectSeatSites;
import com.syrobex.murimcraft.village.town.OrthodoxSettlements;
import com.syrobex.murimcraft.village.town.OrthodoxVillageStructure;
import com.syrobex.murimcraft.village.town.TownLayout;
import com.syrobex.murimcraft.village.town.TownStructure;
import com.syrobex.murimcraft.world.BiomeColumns;
import com.syrobex.murimcraft.world.NoiseHeights;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/// Roads between the world's settlements, derived per cell of a fixed grid
/// and planned lazily as the chunks they touch generate.
public final class NativeRoads {

    /// Cell size in chunks.
    public static final int CELL = 32;

    /// The longest distance two linked places may lie apart.
    public static final int MAX_LINK = 1400;

    /// The longest seat-to-city spoke.
    static final int SPOKE_LINK = (int) Math.ceil(CitySites.REACH) + 384;

    /// The block margin around cells and segments that a corridor may use.
    static final int MARGIN = 96;

    /// Heights at which biomes are sampled for a placement.
    private static final int[] SURFACE_PROBES = {40, 64, 88, 120, 160, 200, 240};

    /**
     * Order matters here: computeSite and locate try the spreads in this order and return the
     * first placement that qualifies in a cell. A cell holding both a town placement and a village
     * placement therefore becomes a town whenever the town is admitted.
     */
    private static final Spec[] SPECS = {
            new Spec("murimcraft:demonic_town", WorldRoads.Kind.TOWN),
            new Spec("murimcraft:orthodox_town", WorldRoads.Kind.TOWN),
            new Spec("murimcraft:orthodox_village", WorldRoads.Kind.VILLAGE),
            new Spec("murimcraft:demonic_outpost", WorldRoads.Kind.VILLAGE),
            new Spec("murimcraft:demonic_hamlet", WorldRoads.Kind.VILLAGE),
            new Spec("minecraft:villages", WorldRoads.Kind.HAMLET),
            new Spec("murimcraft:demonic_great_farm", WorldRoads.Kind.SITE),
            new Spec("murimcraft:demonic_tavern", WorldRoads.Kind.SITE),
            new Spec("murimcraft:demonic_mine", WorldRoads.Kind.SITE),
            new Spec("murimcraft:demonic_greenhouse", WorldRoads.Kind.SITE),
            new Spec("murimcraft:demonic_windmill", WorldRoads.Kind.SITE),
            new Spec("murimcraft:demonic_sea_harbor", WorldRoads.Kind.SITE),
            new Spec("murimcraft:demonic_river_dock", WorldRoads.Kind.SITE),
            new Spec("murimcraft:demonic_frontier_outpost", WorldRoads.Kind.SITE)
    };

    /**
     * Clearance handed to SeatApproach.route for both the seat and the sect hulls. sectHulls also
     * keeps each hull's radius at least this plus 3 blocks short of its road port.
     */
    static final int SEAT_CLEAR = 12;
    /**
     * Block distance within which region(Context, …) counts a column that lies outside every
     * road-network region as region 1, provided a sect seat stands that close.
     */
    public static final int SEAT_ROADS = 1500;
    /**
     * A wider distance than SEAT_ROADS, used only by seatMayCarry to decide whether a column is
     * near enough a sect seat to carry roads at all.
     */
    public static final int SEAT_CARRY = 2200;

    /**
     * One Memo per ServerLevel. Weak keys let an unloaded level's memo go with it. memo() holds
     * the map's own lock around computeIfAbsent, so concurrent first calls for one level build a
     * single memo.
     */
    private static final Map<ServerLevel, Memo> MEMOS
            = Collections.synchronizedMap(new WeakHashMap<>());

    /// A structure set id and the kind of place it stands.
    private record Spec(String id, WorldRoads.Kind kind) {
    }

    /// A claiming placement, as the road graph reads it.
    record Spread(WorldRoads.Kind kind, RandomSpreadStructurePlacement placement,
                 List<Holder<Structure>> structures) {
    }

    /// One grid edge: the cell and the axis it leaves along.
    private record Edge(int cellX, int cellZ, int axis) {
    }

    private NativeRoads() {
    }

    /**
     * The level's shared graph holds only roads planned so far; it starts empty and grows as
     * chunks generate.
     */
    public static WorldRoads.Graph view(ServerLevel level) {
        return memo(level).graph;
    }

    public static Context context(ServerLevel level) {
        return memo(level).ctx;
    }

    // ------------------------------------------------------------ the map

    public static Optional<WorldRoads.Node> end(ServerLevel level, int cellX, int cellZ) {
        // Returns the cell's site without planning any road, and is empty when world roads are off
        // for the level.
        if (!WorldRoads.enabled(level)) return Optional.empty();
        return site(memo(level).ctx, cellX, cellZ);
    }

    public static List<BlockPos> centre(ServerLevel level, int cellX, int cellZ, int axis) {
        if (!WorldRoads.enabled(level)) return List.of();
        Memo memo = memo(level);
        // Plans the edge first if nothing has asked for it yet, so the call works before any chunk
        // has touched the edge.
        ensure(memo, cellX, cellZ, axis);
        WorldRoads.Road road = memo.roads.get(new Edge(cellX, cellZ, axis));
        WorldRoads.Planned planned = road == null ? null : road.plannedOrNull();
        // An edge with no road, or whose plan drew fewer than two centre points, yields an empty
        // line.
        if (planned == null || planned.centre().size() < 2) return List.of();
        List<BlockPos> line = new ArrayList<>(planned.centre());
        BlockPos first = line.getFirst();
        BlockPos last = line.getLast();
        // Squared distances from each end of the line to node a, in long to avoid overflow; the
        // copy is reversed when its last point is nearer a, so it starts at a's end. Example: a at
        // (0,0) and a line from (500,10) to (5,0) give dFirst 250100 and dLast 25, so the line is
        // reversed.
        long dFirst = (long) (first.getX() - road.a.x()) * (first.getX() - road.a.x())
                + (long) (first.getZ() - road.a.z()) * (first.getZ() - road.a.z());
        long dLast = (long) (last.getX() - road.a.x()) * (last.getX() - road.a.x())
                + (long) (last.getZ() - road.a.z()) * (last.getZ() - road.a.z());
        if (dLast < dFirst) Collections.reverse(line);
        return line;
    }

    /// Forget a level's memo.
    public static void detach(ServerLevel level) {
        // Later calls for this level build a fresh context and memo from scratch.
        MEMOS.remove(level);
    }

    // ------------------------------------------------------------ the area

    public static Context context(WorldRoads.Inputs inputs) {
        // Outside the overworld no structure spreads are read and no cities exist, so the seat
        // cell is the only cell that can hold a site there.
        if (!Level.OVERWORLD.equals(inputs.dimension())) {
            return new Context(inputs, List.of(), seatChunk(inputs.seed()));
        }
        Registry<StructureSet> sets = inputs.registries().lookupOrThrow(Registries.STRUCTURE_SET);
        List<Spread> spreads = new ArrayList<>();
        // Ids missing from this world's registry, or whose placement is not random spread, are
        // skipped, so spreads can hold fewer entries than SPECS.
        for (Spec spec : SPECS) {
            Optional<Holder.Reference<StructureSet>> holder = sets.get(
                    ResourceKey.create(Registries.STRUCTURE_SET, Identifier.parse(spec.id())));
            if (holder.isEmpty()) continue;
            if (!(holder.get().value().placement() instanceof RandomSpreadStructurePlacement placement)) continue;
            List<Holder<Structure>> structures = new ArrayList<>();
            for (StructureSet.StructureSelectionEntry entry : holder.get().value().structures())
                structures.add(entry.structure());
            spreads.add(new Spread(spec.kind(), placement, List.copyOf(structures)));
        }
        return new Context(inputs, List.copyOf(spreads), seatChunk(inputs.seed()));
    }

    /// The cities this world honours, in sector order.
    public static List<CitySites.Site> cities(Context ctx) {
        return citiesOf(ctx);
    }

    /// The chunk holding the cult territory's centre.
    public static ChunkPos seatChunk(long seed) {
        // Shifting the block centre right by 4 gives its chunk and rounds toward negative
        // infinity; for example, x = -20 gives chunk -2.
        int x = CultTerritory.centerX(seed);
        int z = CultTerritory.centerZ(seed);
        return new ChunkPos(x >> 4, z >> 4);
    }

    // ------------------------------------------------------------ the sites

    public static int cellOfBlock(int block) {
        // Converts block to chunk by shifting right 4, then chunk to cell by floor division, so
        // negative blocks land in negative cells. Block 600 is chunk 37 and cell 1; block -1 is
        // chunk -1 and cell -1.
        return Math.floorDiv(block >> 4, CELL);
    }

    public static Optional<WorldRoads.Node> site(Context ctx, int cellX, int cellZ) {
        // Memoized per packed cell, empty results included, so a cell without a site is never
        // surveyed twice.
        return ctx.cells.computeIfAbsent(pack(cellX, cellZ),
                k -> Optional.ofNullable(computeSite(ctx, cellX, cellZ)));
    }

    public static Optional<WorldRoads.Road> edge(Context ctx, int cellX, int cellZ, int axis) {
        // Each edge belongs to its western or northern cell. Axis 0 joins this cell to the one at
        // x+1, and axis 1 joins it to the one at z+1. There is no road when either cell lacks a
        // site or link rejects the pair. The road's id encodes the owning cell and the axis.
        WorldRoads.Node a = site(ctx, cellX, cellZ).orElse(null);
        int nx = cellX + (axis == 0 ? 1 : 0);
        int nz = cellZ + (axis == 1 ? 1 : 0);
        WorldRoads.Node b = site(ctx, nx, nz).orElse(null);
        if (a == null || b == null || !link(ctx, cellX, cellZ, axis, a, b)) return Optional.empty();
        return Optional.of(new WorldRoads.Road(roadId(cellX, cellZ, axis), a, b, tier(ctx, a, b)));
    }

    // ------------------------------------------------------------ spokes

    /// The grand road that brings `sector`'s city to the seat, or nothing.
    ///
    /// When the city's cell is a direct grid neighbour of the seat's cell and
    /// that grid edge already joins the two, the edge is the road; otherwise a
    /// spoke runs from the seat to the city.
    public static Optional<WorldRoads.Road> cityArrival(Context ctx, int sector) {
        // A sector outside the city list gives no road rather than failing.
        List<CitySites.Site> cities = citiesOf(ctx);
        if (sector < 0 || sector >= cities.size()) return Optional.empty();
        CitySites.Site city = cities.get(sector);
        int cx = cellOfBlock(city.centreX());
        int cz = cellOfBlock(city.centreZ());
        // seat is a chunk, so floor division by CELL gives its cell directly, while city centres
        // are blocks and go through cellOfBlock.
        int sx = Math.floorDiv(ctx.seat.x(), CELL);
        int sz = Math.floorDiv(ctx.seat.z(), CELL);
        int dx = cx - sx;
        int dz = cz - sz;
        // A Manhattan distance of 1 means the city's cell shares a side with the seat's, and the
        // edge between them belongs to whichever cell lies west or north. Example: seat cell (5,5)
        // and city cell (4,5) give dx = -1, so the edge is (4,5) along axis 0.
        if (Math.abs(dx) + Math.abs(dz) == 1) {
            int ex;
            int ez;
            int axis;
            if (dx == 1) {
                ex = sx;
                ez = sz;
                axis = 0;
            } else if (dx == -1) {
                ex = cx;
                ez = cz;
                axis = 0;
            } else if (dz == 1) {
                ex = sx;
                ez = sz;
                axis = 1;
            } else {
                ex = cx;
                ez = cz;
                axis = 1;
            }
            Optional<WorldRoads.Road> linked = edge(ctx, ex, ez, axis);
            // The grid edge is used only when its ends really are this city's node and the seat.
            // With no edge, or an edge whose ends differ, the spoke is tried instead.
            if (linked.isPresent() && joinsCity(linked.get(), city)
                    && joinsSeat(linked.get())) {
                return linked;
            }
        }
        // The spoke itself is empty when the city lies farther than SPOKE_LINK from the seat.
        return spoke(ctx, sector, city);
    }

    // ------------------------------------------------------------ bridges

    public static List<WorldRoads.Road> bridges(Context ctx) {
        List<WorldRoads.Road> out = new ArrayList<>();
        // Candidates arrive already capped at two by confirmedBridges. Their sites are looked up
        // again because a cell's full site can be missing where its survey light was present.
        for (Candidate c : confirmedBridges(ctx)) {
            WorldRoads.Node a = site(ctx, c.a().cellX(), c.a().cellZ()).orElse(null);
            WorldRoads.Node b = site(ctx, c.b().cellX(), c.b().cellZ()).orElse(null);
            if (a == null || b == null) continue;
            // Only links whose ends sit in different regions are bridges.
            if (RoadNetwork.region(ctx.inputs.seed(), a.x(), a.z()) < 0
                    || RoadNetwork.region(ctx.inputs.seed(), a.x(), a.z())
                    == RoadNetwork.region(ctx.inputs.seed(), b.x(), b.z())) continue;
            // The bridge id derives from end coordinates ordered by bridgeKey, so a pair maps to
            // one id whichever end is a.
            out.add(new WorldRoads.Road(bridgeId(a, b), a, b, tier(ctx, a, b)));
        }
        return List.copyOf(out);
    }

    /// The grand roads touching the seat or a city: the edges around the seat
    /// and city cells, the city arrivals and the bridges.
    public static List<WorldRoads.Road> cultLinks(Context ctx) {
        // Keyed by road id with putIfAbsent, so the first road met for an id wins. Insertion order
        // fixes the output order: seat edges, then city edges, arrivals, bridges.
        LinkedHashMap<Integer, WorldRoads.Road> out = new LinkedHashMap<>();
        int sx = Math.floorDiv(ctx.seat.x(), CELL);
        int sz = Math.floorDiv(ctx.seat.z(), CELL);
        considerHub(ctx, out, sx, sz);
        for (CitySites.Site city : citiesOf(ctx))
            considerHub(ctx, out, cellOfBlock(city.centreX()), cellOfBlock(city.centreZ()));
        // An arrival that reuses a grid edge carries that edge's id, so it is not added twice
        // after the hub edges.
        for (int sector = 0; sector < citiesOf(ctx).size(); sector++)
            cityArrival(ctx, sector).ifPresent(road -> { if (hubGrand(road)) out.putIfAbsent(road.id, road); });
        for (WorldRoads.Road road : bridges(ctx))
            if (hubGrand(road)) out.putIfAbsent(road.id, road);
        return List.copyOf(out.values());
    }

    // ------------------------------------------------------------ probes

    public static Optional<WorldRoads.Node> townSample(Context ctx) {
        // Scans the place box's cells in x-major order and returns the first whose survey light is
        // a town and whose full site still resolves to a town. The cheap light test filters cells
        // before site runs the town planner.
        int[] box = placeBox(ctx);
        for (int cx = box[0]; cx <= box[2]; cx++)
            for (int cz = box[1]; cz <= box[3]; cz++) {
                Light light = lightOf(ctx, cx, cz).orElse(null);
                if (light == null || light.kind() != WorldRoads.Kind.TOWN) continue;
                Optional<WorldRoads.Node> node = site(ctx, light.cellX(), light.cellZ());
                if (node.isPresent() && node.get().kind() == WorldRoads.Kind.TOWN) return node;
            }
        return Optional.empty();
    }

    public static int bridgeCandidates(Context ctx) {
        // The count is written by selectBridges, so ranking must run first; later calls reuse the
        // cached ranking and read the same count.
        rankBridges(ctx);
        return ctx.bridgeCandidates;
    }

    public static BiFunction<Integer, Integer, int[]> columns(WorldRoads.Inputs inputs) {
        return WorldRoads.noiseSurface(inputs);
    }

    /// Plans the roads a chunk can touch and lays them into it; overworld only.
    public static int layChunk(WorldGenLevel level, ChunkAccess chunk) {
        // Other dimensions lay nothing and report 0.
        if (!Level.OVERWORLD.equals(level.getLevel().dimension())) return 0;
        long began = System.nanoTime();
        Memo memo = memo(level.getLevel());
        ChunkPos pos = chunk.getPos();
        // lay is handed the graph, which holds only roads that remember has added, so every road
        // the chunk can touch is planned before laying starts.
        ensureTouching(memo, pos);
        int laid = WorldRoads.lay(level, memo.graph, pos, false);
        long ms = (System.nanoTime() - began) / 1_000_000L;
        // Logs chunks that took 25 ms or more, and any chunk that received road blocks.
        if (ms >= 25L || laid > 0)
            PerfLog.log("World roads: native chunk {},{} laid={} ms={}", pos.x(), pos.z(), laid, ms);
        return laid;
    }

    // ------------------------------------------------------------ internals

    static Memo memoOf(Context ctx) {
        // A context built by context(Inputs) rather than for a level gets its memo here on first
        // use, through double-checked locking on the context. The graph starts empty and complete,
        // as in create.
        Memo m = ctx.memo;
        if (m != null) return m;
        synchronized (ctx) {
            if (ctx.memo == null) {
                WorldRoads.Graph graph = new WorldRoads.Graph(
                        ctx.inputs, new CopyOnWriteArrayList<>(), List.of(), new CopyOnWriteArrayList<>(), 0L);
                graph.complete = true;
                ctx.memo = new Memo(ctx, graph);
            }
            return ctx.memo;
        }
    }

    static Memo memo(ServerLevel level) {
        synchronized (MEMOS) {
            return MEMOS.computeIfAbsent(level, NativeRoads::create);
        }
    }

    private static Memo create(ServerLevel level) {
        // Builds the context from the level's own inputs and links the memo back onto it, so
        // memoOf on that context finds this same memo.
        Context ctx = context(WorldRoads.Inputs.of(level));
        // An empty graph; roads are added as chunks ask for them.
        WorldRoads.Graph graph = new WorldRoads.Graph(
                ctx.inputs, new CopyOnWriteArrayList<>(), List.of(), new CopyOnWriteArrayList<>(), 0L);
        graph.complete = true;
        Memo memo = new Memo(ctx, graph);
        ctx.memo = memo;
        return memo;
    }

    /// Plan every not-yet-planned road the chunk can touch into the graph.
    private static void ensureTouching(Memo memo, ChunkPos chunk) {
        // Cell span of the chunk widened by MARGIN. The extra cell on the low side catches edges
        // owned by the cell to the west or north, since those reach one cell further. Example: a
        // chunk at blocks 0..15 gives x0 = floorDiv(-96, 512) - 1 = -2 and x1 = floorDiv(111, 512)
        // = 0.
        int blocks = CELL * 16;
        int x0 = Math.floorDiv(chunk.getMinBlockX() - MARGIN, blocks) - 1;
        int x1 = Math.floorDiv(chunk.getMaxBlockX() + MARGIN, blocks);
        int z0 = Math.floorDiv(chunk.getMinBlockZ() - MARGIN, blocks) - 1;
        int z1 = Math.floorDiv(chunk.getMaxBlockZ() + MARGIN, blocks);
        // City spokes only matter within reach of the cult territory.
        boolean spokes = CultTerritory.distance(memo.ctx.inputs.seed(), chunk.getMiddleBlockX(), chunk.getMiddleBlockZ())
                <= CitySites.REACH + MARGIN + CELL;
        // Near the seat, the seat cell's edges are always considered.
        boolean nearSeat = nearSeat(memo.ctx, chunk);
        // Widens the range to the 3 by 3 cells around the seat, so the loop visits the owner of
        // every edge that touches the seat cell.
        if (nearSeat) {
            int sx = Math.floorDiv(memo.ctx.seat.x(), CELL);
            int sz = Math.floorDiv(memo.ctx.seat.z(), CELL);
            x0 = Math.min(x0, sx - 1);
            x1 = Math.max(x1, sx + 1);
            z0 = Math.min(z0, sz - 1);
            z1 = Math.max(z1, sz + 1);
        }
        // Compute the city list on this thread before the jobs fan out.
        if (spokes || rectangleMayHoldCity(memo.ctx.inputs.seed(), x0, x1, z0, z1)) citiesOf(memo.ctx);
        // Each job settles one grid edge, sect edge or spoke. Duplicates across jobs and threads
        // end in one plan, because ensure and ensureSpoke lock per key and return early once a key
        // is settled.
        ArrayList<Runnable> jobs = new ArrayList<>();
        for (int cx = x0; cx <= x1; cx++)
            for (int cz = z0; cz <= z1; cz++) {
                if (reaches(memo.ctx, cx, cz, 0, chunk, nearSeat)) {
                    int cellX = cx;
                    int cellZ = cz;
                    jobs.add(() -> ensure(memo, cellX, cellZ, 0));
                }
                if (reaches(memo.ctx, cx, cz, 1, chunk, nearSeat)) {
                    int cellX = cx;
                    int cellZ = cz;
                    jobs.add(() -> ensure(memo, cellX, cellZ, 1));
                }
            }
        // Sect seats widen their edges' corridors through allowed, so a chunk inside a sect's
        // reach also queues the four edges around that seat even when the plain cell box misses
        // them.
        for (int[] e : sectEdgesNear(memo.ctx, chunk)) jobs.add(() -> ensure(memo, e[0], e[1], e[2]));
        if (spokes) {
            List<CitySites.Site> cities = citiesOf(memo.ctx);
            for (int sector = 0; sector < cities.size(); sector++) {
                int spoke = sector;
                CitySites.Site city = cities.get(spoke);
                // Near the seat every spoke is queued; elsewhere only spokes whose seat-to-city
                // box meets the chunk are queued.
                if (nearSeat || meets(segmentBox(memo.ctx, seatNode(memo.ctx), cityNode(memo.ctx, city)), chunk))
                    jobs.add(() -> {
                        // Only plan a spoke when the arrival actually is the spoke.
                        if (cityArrival(memo.ctx, spoke).filter(road -> road.id == spokeId(spoke)).isEmpty()) return;
                        // Runs only after the filter above confirms that the arrival for this
                        // sector is the spoke, not a shared grid edge.
                        ensureSpoke(memo, spoke, city);
                    });
            }
        }
        SurveyFan.run(jobs);
        StructureAccess.ensureTouching(memo, chunk);
        // Cheap checks first, so chunks no bridge can reach skip confirmation.
        if (!bridgeCanReach(memo.ctx.inputs.seed(), chunk)) return;
        // Both cheap tests passed, so the confirmed bridges are worked out, which can run site
        // lookups at their ends.
        if (!rankedBridgeMayReach(memo.ctx, chunk)) return;
        // Each confirmed bridge is planned only when its segment box meets the chunk; ensureBridge
        // keeps it to one plan per pair of ends.
        for (WorldRoads.Road road : bridges(memo.ctx)) {
            if (!meets(segmentBox(memo.ctx, road.a, road.b), chunk)) continue;
            ensureBridge(memo, road);
        }
    }

    /// Whether any city could stand in a cell this rectangle touches, or in
    /// the cell east or south of one.
    private static boolean rectangleMayHoldCity(long seed, int x0, int x1, int z0, int z1) {
        // computeSite consults the city list for both ends of every edge in range, so each cell's
        // east and south neighbours are checked too; the scan stops at the first cell that
        // qualifies.
        for (int cx = x0; cx <= x1; cx++)
            for (int cz = z0; cz <= z1; cz++) {
                if (cellCouldHoldCity(seed, cx, cz)) return true;
                if (cellCouldHoldCity(seed, cx + 1, cz)) return true;
                if (cellCouldHoldCity(seed, cx, cz + 1)) return true;
            }
        return false;
    }

    /// Whether a region boundary lies within bridge reach of the chunk's
    /// middle, probed at the four diagonal corners of that reach.
    private static boolean bridgeCanReach(long seed, ChunkPos chunk) {
        // When the chunk middle lies in no region, a bridge cannot be ruled out, so the answer is
        // true. Otherwise a different region at any of the four corners, offset by BRIDGE_MAX + 96
        // on both axes, counts as a nearby boundary.
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        double reach = RoadNetwork.BRIDGE_MAX + 96.0;
        int region = RoadNetwork.region(seed, x, z);
        if (region < 0) return true;
        for (int sx : new int[]{-1, 1}) {
            for (int sz : new int[]{-1, 1}) {
                if (RoadNetwork.region(seed, x + sx * reach, z + sz * reach) != region) return true;
            }
        }
        return false;
    }

    /// Whether some ranked bridge candidate's end boxes, padded by the margin,
    /// meet the chunk: first by bounding box, then by their convex hull.
    private static boolean rankedBridgeMayReach(Context ctx, ChunkPos chunk) {
        // Reads the cached ranking rather than the confirmed two, so this test needs no site
        // lookups, unlike bridges().
        for (Candidate c : rankBridges(ctx)) {
            int[] a = endBox(c.a());
            int[] b = endBox(c.b());
            int minX = Math.min(a[0], b[0]) - MARGIN;
            int maxX = Math.max(a[2], b[2]) + MARGIN;
            int minZ = Math.min(a[1], b[1]) - MARGIN;
            int maxZ = Math.max(a[3], b[3]) + MARGIN;
            // The padded bounding box rejects most chunks cheaply; hullMeets then tests the hull
            // of both end boxes, which is tighter for diagonal links.
            if (chunk.getMaxBlockX() >= minX && chunk.getMinBlockX() <= maxX
                    && chunk.getMaxBlockZ() >= minZ && chunk.getMinBlockZ() <= maxZ
                    && hullMeets(a, b, chunk)) return true;
        }
        return false;
    }

    /// Whether the convex hull of two boxes meets the chunk's block box grown
    /// by the margin.
    static boolean hullMeets(int[] a, int[] b, ChunkPos chunk) {
        // Here the chunk's box is grown by MARGIN, and the end boxes stay as they are.
        return hullMeets(a, b, chunk.getMinBlockX() - MARGIN, chunk.getMinBlockZ() - MARGIN,
                chunk.getMaxBlockX() + MARGIN, chunk.getMaxBlockZ() + MARGIN);
    }

    static boolean hullMeets(int[] a, int[] b, double rx0, double rz0, double rx1, double rz1) {
        // The eight corners of the two boxes. Their convex hull covers every straight segment from
        // one box to the other.
        double[][] pts = {
                {a[0], a[1]}, {a[2], a[1]}, {a[2], a[3]}, {a[0], a[3]},
                {b[0], b[1]}, {b[2], b[1]}, {b[2], b[3]}, {b[0], b[3]},
        };
        // Sorted by x, then z, for Andrew's monotone chain. Pass 0 walks the points left to right
        // and pass 1 right to left, and each pass keeps one side of the hull. A point that makes
        // no strict turn (cross ≤ 0) pops the previous one, so collinear and repeated points drop
        // out.
        Arrays.sort(pts, (p, q) -> p[0] != q[0] ? Double.compare(p[0], q[0]) : Double.compare(p[1], q[1]));
        // Room for two chains of at most eight points each.
        double[][] hull = new double[16][];
        int k = 0;
        for (int pass = 0; pass < 2; pass++) {
            int start = k;
            for (int p = 0; p < pts.length; p++) {
                double[] point = pts[pass == 0 ? p : pts.length - 1 - p];
                while (k >= start + 2 && cross(hull[k - 2], hull[k - 1], point) <= 0) k--;
                hull[k++] = point;
            }
            // Drops each chain's last point, which starts the other chain, so k ends as the hull's
            // vertex count.
            k--;
        }
        // Bounding boxes first, then each hull edge as a separating axis.
        double[][] rect = {{rx0, rz0}, {rx1, rz0}, {rx1, rz1}, {rx0, rz1}};
        // Rejecting on axis-aligned bounds covers the rectangle's own two axes in the
        // separating-axis test, so only the hull's edge normals remain to check.
        double hx0 = Double.MAX_VALUE;
        double hx1 = -Double.MAX_VALUE;
        double hz0 = Double.MAX_VALUE;
        double hz1 = -Double.MAX_VALUE;
        for (int i = 0; i < k; i++) {
            hx0 = Math.min(hx0, hull[i][0]);
            hx1 = Math.max(hx1, hull[i][0]);
            hz0 = Math.min(hz0, hull[i][1]);
            hz1 = Math.max(hz1, hull[i][1]);
        }
        if (hx1 < rx0 || hx0 > rx1 || hz1 < rz0 || hz0 > rz1) return false;
        for (int i = 0; i < k; i++) {
            double[] p = hull[i];
            double[] q = hull[(i + 1) % k];
            // (nx, nz) is the edge turned by 90 degrees. If the projections of both shapes onto it
            // do not overlap, the shapes are apart. Example: an edge from (0,0) to (10,0) gives
            // the normal (0,10), so the shapes are compared by ten times their z.
            double nx = -(q[1] - p[1]);
            double nz = q[0] - p[0];
            // Repeated hull points give a zero-length edge, which has no direction to test.
            if (nx == 0 && nz == 0) continue;
            double h0 = Double.MAX_VALUE;
            double h1 = -Double.MAX_VALUE;
            double r0 = Double.MAX_VALUE;
            double r1 = -Double.MAX_VALUE;
            for (int j = 0; j < k; j++) {
                double v = hull[j][0] * nx + hull[j][1] * nz;
                h0 = Math.min(h0, v);
                h1 = Math.max(h1, v);
            }
            for (double[] c : rect) {
                double v = c[0] * nx + c[1] * nz;
                r0 = Math.min(r0, v);
                r1 = Math.max(r1, v);
            }
            if (h1 < r0 || r1 < h0) return false;
        }
        // No separating axis was found, so the hull and the rectangle overlap or touch.
        return true;
    }

    private static double cross(double[] o, double[] a, double[] b) {
        // The z-component of (a - o) × (b - o): its sign tells which way o, a, b turn, and it is
        // zero when they are collinear. Example: o (0,0), a (1,0), b (1,1) gives 1.
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    private static int[] endBox(Light light) {
        // A place that is not a town is a single point. A town's box is its whole cell grown by 24
        // blocks; for example, cell (1,2) gives x 488..1047 and z 1000..1559.
        if (light.kind() != WorldRoads.Kind.TOWN)
            return new int[]{light.x(), light.z(), light.x(), light.z()};
        int blocks = CELL * 16;
        int shift = 24;
        return new int[]{
                light.cellX() * blocks - shift,
                light.cellZ() * blocks - shift,
                (light.cellX() + 1) * blocks - 1 + shift,
                (light.cellZ() + 1) * blocks - 1 + shift};
    }

    /**
     * An edge's box spans its two cells plus MARGIN on every side: two cells in x for axis 0 and
     * two in z for axis 1. Example: cell (0,0) on axis 0 covers x -96..1120 and z -96..608.
     */
    private static boolean reaches(int cellX, int cellZ, int axis, ChunkPos chunk) {
        int blocks = CELL * 16;
        int x0 = cellX * blocks - MARGIN;
        int x1 = (cellX + (axis == 0 ? 2 : 1)) * blocks + MARGIN;
        int z0 = cellZ * blocks - MARGIN;
        int z1 = (cellZ + (axis == 1 ? 2 : 1)) * blocks + MARGIN;
        return chunk.getMaxBlockX() >= x0 && chunk.getMinBlockX() <= x1
                && chunk.getMaxBlockZ() >= z0 && chunk.getMinBlockZ() <= z1;
    }

    /// [#reaches] plus, near the seat, every edge touching the seat's cell.
    private static boolean reaches(Context ctx, int cellX, int cellZ, int axis,
                                   ChunkPos chunk, boolean nearSeat) {
        // Near the seat, an edge also counts when either of its cells is the seat cell, however
        // far the chunk is, because seat corridors may spread across seatReach.
        if (reaches(cellX, cellZ, axis, chunk)) return true;
        if (!nearSeat) return false;
        return seatCell(ctx, cellX, cellZ)
                || seatCell(ctx, cellX + (axis == 0 ? 1 : 0), cellZ + (axis == 1 ? 1 : 0));
    }

    /// Whether a segment's box, grown by the margin, meets the chunk.
    private static boolean segmentReaches(int x0, int z0, int x1, int z1, ChunkPos chunk) {
        int minX = Math.min(x0, x1) - MARGIN;
        int maxX = Math.max(x0, x1) + MARGIN;
        int minZ = Math.min(z0, z1) - MARGIN;
        int maxZ = Math.max(z0, z1) + MARGIN;
        return chunk.getMaxBlockX() >= minX && chunk.getMinBlockX() <= maxX
                && chunk.getMaxBlockZ() >= minZ && chunk.getMinBlockZ() <= maxZ;
    }

    /// Plan (at most once) and remember one edge, or record that it has no
    /// road. Concurrent callers for one edge share one lock.
    static void ensure(Memo memo, int cellX, int cellZ, int axis) {
        // Double-checked: the lock-free test skips settled edges, and the repeat test under the
        // lock stops a thread that waited while another planned the same edge.
        Edge key = new Edge(cellX, cellZ, axis);
        if (memo.roads.containsKey(key) || memo.absent.contains(key)) return;
        // One lock object per key, kept for the memo's life, so different edges plan in parallel
        // while each edge plans once.
        Object lock = memo.locks.computeIfAbsent(key, k -> new Object());
        synchronized (lock) {
            if (memo.roads.containsKey(key) || memo.absent.contains(key)) return;
            Optional<WorldRoads.Road> road = edge(memo.ctx, cellX, cellZ, axis);
            if (road.isEmpty()) {
                // An edge with no road is marked absent. An edge whose road drew no corridor still
                // enters roads through publish. In both cases the edge is never replanned.
                memo.absent.add(key);
                return;
            }
            publish(memo, key, road.get());
        }
    }

    static Object accessLock(Memo memo, int chunkX, int chunkZ) {
        // Axis 3 keeps these chunk-coordinate keys apart from grid edges (axes 0 and 1) and spokes
        // (axis 2) in the shared locks map.
        return memo.locks.computeIfAbsent(new Edge(chunkX, chunkZ, 3), k -> new Object());
    }

    /// The random-spread placement of the structure set `id`, or null.
    static Spread spreadOf(Registry<StructureSet> sets, String id, WorldRoads.Kind kind) {
        // The same lookup as context(Inputs) for a single set, except that it returns null instead
        // of skipping.
        Optional<Holder.Reference<StructureSet>> holder = sets.get(
                ResourceKey.create(Registries.STRUCTURE_SET, Identifier.parse(id)));
        if (holder.isEmpty()) return null;
        if (!(holder.get().value().placement() instanceof RandomSpreadStructurePlacement placement)) return null;
        List<Holder<Structure>> structures = new ArrayList<>();
        for (StructureSet.StructureSelectionEntry entry : holder.get().value().structures())
            structures.add(entry.structure());
        return new Spread(kind, placement, List.copyOf(structures));
    }

    /// The planned road on an edge, or null when it has no corridor.
    public static WorldRoads.Road laidEdge(Context ctx, int cellX, int cellZ, int axis) {
        // Goes through the context's own memo, created on demand, so this also works for contexts
        // that no level owns.
        return plannedEdge(memoOf(ctx), cellX, cellZ, axis);
    }

    static WorldRoads.Road plannedEdge(Memo memo, int cellX, int cellZ, int axis) {
        // Returns null both for edges without a road and for roads whose plan drew fewer than two
        // centre points.
        ensure(memo, cellX, cellZ, axis);
        WorldRoads.Road r = memo.roads.get(new Edge(cellX, cellZ, axis));
        if (r == null) return null;
        WorldRoads.Planned p = r.plannedOrNull();
        return p != null && p.centre().size() >= 2 ? r : null;
    }

    private static void ensureSpoke(Memo memo, int sector, CitySites.Site city) {
        // Spokes use the same double-checked, per-key locking as ensure, under one key per sector.
        Edge key = spokeKey(sector);
        if (memo.roads.containsKey(key) || memo.absent.contains(key)) return;
        Object lock = memo.locks.computeIfAbsent(key, k -> new Object());
        synchronized (lock) {
            if (memo.roads.containsKey(key) || memo.absent.contains(key)) return;
            Optional<WorldRoads.Road> road = spoke(memo.ctx, sector, city);
            if (road.isEmpty()) {
                memo.absent.add(key);
                return;
            }
            publish(memo, key, road.get());
        }
    }

    private static void ensureBridge(Memo memo, WorldRoads.Road road) {
        long key = bridgeKey(road.a, road.b);
        // All bridges share one lock, the bridgeAbsent set itself, and the lock-free check lets
        // settled bridges skip it.
        if (memo.bridgeRoads.containsKey(key) || memo.bridgeAbsent.contains(key)) return;
        synchronized (memo.bridgeAbsent) {
            if (memo.bridgeRoads.containsKey(key) || memo.bridgeAbsent.contains(key)) return;
            publishBridge(memo, key, road);
        }
    }

    private static void publish(Memo memo, Edge key, WorldRoads.Road road) {
        // Plans inside the box from allowed, with seat and sect keep-outs applied. A failure is
        // logged and stored as Planned.NONE, so the key is still settled.
        long t0 = System.nanoTime();
        WorldRoads.Planned planned;
        try {
            planned = keepOut(memo.ctx, road, allowed(memo.ctx, key, road));
        } catch (RuntimeException e) {
            Murimcraft.LOGGER.warn("World roads: native corridor {} failed", road.id, e);
            planned = WorldRoads.Planned.NONE;
        }
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        // Only plans taking 100 ms or more are logged; a key on axis 2 marks a spoke.
        if (ms >= 100L)
            PerfLog.log("World roads: native {} {} planned in {} ms", key.axis() == 2 ? "spoke" : "edge", road.id, ms);
        // The plan is attached before the road enters roads, so a thread that finds the road in
        // the map also sees its plan.
        road.setPlanned(planned);
        memo.roads.put(key, road);
        // Only roads with a usable line join the graph; the rest stay in roads so they are not
        // planned again.
        if (planned.centre().size() >= 2) {
            remember(memo, road);
        } else {
            PerfLog.log("World roads: native edge {} ({} {},{} -> {} {},{}) planned no corridor; dropped", road.id,
                    road.a.kind(), road.a.x(), road.a.z(), road.b.kind(), road.b.x(), road.b.z());
        }
    }

    private static void publishBridge(Memo memo, long key, WorldRoads.Road road) {
        WorldRoads.Planned planned;
        try {
            // Bridges plan within their segment box, which gains the seat's reach only when the
            // seat is one end.
            planned = keepOut(memo.ctx, road, segmentBox(memo.ctx, road.a, road.b));
        } catch (RuntimeException e) {
            Murimcraft.LOGGER.warn("World roads: native bridge {} failed", road.id, e);
            planned = WorldRoads.Planned.NONE;
        }
        road.setPlanned(planned);
        memo.bridgeRoads.put(key, road);
        // A bridge without a corridor is kept in bridgeRoads and also marked absent.
        if (planned.centre().size() < 2) {
            PerfLog.log("World roads: native bridge {} ({},{} -> {},{}) planned no corridor; dropped", road.id,
                    road.a.x(), road.a.z(), road.b.x(), road.b.z());
            memo.bridgeAbsent.add(key);
            return;
        }
        remember(memo, road);
    }

    /// The plan of one edge, if any.
    public static Optional<WorldRoads.Planned> laid(Context ctx, int cellX, int cellZ, int axis) {
        WorldRoads.Road r = plannedEdge(memoOf(ctx), cellX, cellZ, axis);
        // Empty when the edge has no usable plan.
        return r == null ? Optional.empty() : Optional.ofNullable(r.plannedOrNull());
    }

    /// The box of sect `i`'s hull grown by a clearance, or null without one.
    private static int[] sectReach(Context ctx, int i) {
        // i follows SectSeatSites order, as sectHulls does; without sect seats the list is empty
        // and every i gives null.
        List<SeatApproach> hulls = sectHulls(ctx);
        if (i >= hulls.size()) return null;
        int[] b = hulls.get(i).box();
        // 140 blocks of clearance on every side, the same as seatReach.
        int g = 140;
        return new int[]{b[0] - g, b[1] - g, b[2] + g, b[3] + g};
    }

    private static int sectCell(Context ctx, int cellX, int cellZ) {
        // Index of the first sect site whose block position falls in this cell, or -1 when none
        // does.
        int[][] sites = SectSeatSites.positions(ctx.inputs.seed());
        for (int i = 0; i < sites.length; i++)
            if (cellOfBlock(sites[i][0]) == cellX && cellOfBlock(sites[i][1]) == cellZ) return i;
        return -1;
    }

    /// The four grid edges around every sect seat whose reach meets this
    /// chunk; only seats within a fixed distance of the chunk are consulted.
    private static List<int[]> sectEdgesNear(Context ctx, ChunkPos chunk) {
        int[][] sites = SectSeatSites.positions(ctx.inputs.seed());
        // A square test of 580 blocks around the chunk middle skips far seats before their reach
        // box is built.
        int far = 580;
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < sites.length; i++) {
            if (Math.abs(chunk.getMiddleBlockX() - sites[i][0]) > far
                    || Math.abs(chunk.getMiddleBlockZ() - sites[i][1]) > far) continue;
            if (!meets(sectReach(ctx, i), chunk)) continue;
            int sx = cellOfBlock(sites[i][0]);
            int sz = cellOfBlock(sites[i][1]);
            // The four edges around the seat's cell: east and south belong to the cell itself,
            // west to the cell at x-1 on axis 0, and north to the cell at z-1 on axis 1.
            out.add(new int[]{sx, sz, 0});
            out.add(new int[]{sx, sz, 1});
            out.add(new int[]{sx - 1, sz, 0});
            out.add(new int[]{sx, sz - 1, 1});
        }
        return out;
    }

    /// What an edge is permitted to cut: its two cells plus the margin,
    /// widened by any sect or seat reach at either end. Spokes use
    /// [#segmentBox].
    private static int[] allowed(Context ctx, Edge key, WorldRoads.Road road) {
        // Axis 2 marks a spoke key.
        if (key.axis() == 2) return segmentBox(ctx, road.a, road.b);
        int blocks = CELL * 16;
        // Inclusive box of the two cells plus MARGIN; for example, cell (0,0) on axis 0 gives x
        // -96..1119 and z -96..607.
        int[] r = {
                key.cellX() * blocks - MARGIN, key.cellZ() * blocks - MARGIN,
                (key.cellX() + (key.axis() == 0 ? 2 : 1)) * blocks + MARGIN - 1,
                (key.cellZ() + (key.axis() == 1 ? 2 : 1)) * blocks + MARGIN - 1};
        // An end cell holding a sect seat adds that seat's hull reach, so keepOut has room to
        // route the corridor around the hall.
        for (int i : new int[]{sectCell(ctx, key.cellX(), key.cellZ()),
                sectCell(ctx, key.cellX() + (key.axis() == 0 ? 1 : 0), key.cellZ() + (key.axis() == 1 ? 1 : 0))})
            if (i >= 0) r = union(r, sectReach(ctx, i));
        if (seatCell(ctx, key.cellX(), key.cellZ())
                || seatCell(ctx, key.cellX() + (key.axis() == 0 ? 1 : 0), key.cellZ() + (key.axis() == 1 ? 1 : 0)))
            r = union(r, seatReach(ctx));
        return r;
    }

    /// What a corridor between two sites is permitted to cut: the margin
    /// around them, plus the seat's reach whenever the seat is one end.
    static int[] segmentBox(Context ctx, WorldRoads.Node a, WorldRoads.Node b) {
        // Example: ends at (100,200) and (700,50) give x 4..796 and z -46..296.
        int[] r = {Math.min(a.x(), b.x()) - MARGIN, Math.min(a.z(), b.z()) - MARGIN,
                Math.max(a.x(), b.x()) + MARGIN, Math.max(a.z(), b.z()) + MARGIN};
        if (a.kind() == WorldRoads.Kind.SEAT || b.kind() == WorldRoads.Kind.SEAT)
            r = union(r, seatReach(ctx));
        return r;
    }

    private static boolean seatCell(Context ctx, int cellX, int cellZ) {
        // seat is a chunk position, so floor division by CELL yields its cell.
        return Math.floorDiv(ctx.seat.x(), CELL) == cellX && Math.floorDiv(ctx.seat.z(), CELL) == cellZ;
    }

    /// The seat approach's box grown by a clearance, or null without a palace.
    private static int[] seatReach(Context ctx) {
        SeatApproach approach = approach(ctx);
        if (approach == null) return null;
        int[] b = approach.box();
        int g = 140;
        return new int[]{b[0] - g, b[1] - g, b[2] + g, b[3] + g};
    }

    private static int[] union(int[] a, int[] b) {
        // A null reach, as from a world without a palace or without that sect, leaves the box
        // unchanged.
        if (b == null) return a;
        return new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]),
                Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    private static boolean meets(int[] r, ChunkPos chunk) {
        // A null box never meets a chunk, while boxes that only share a border block do count as
        // meeting.
        return r != null && chunk.getMaxBlockX() >= r[0] && chunk.getMinBlockX() <= r[2] && chunk.getMaxBlockZ() >= r[1] && chunk.getMinBlockZ() <= r[3];
    }

    /// Whether the chunk is close to the cult centre and meets the seat's reach.
    private static boolean nearSeat(Context ctx, ChunkPos chunk) {
        // The distance test, 1284 blocks from the cult centre, runs first so that far chunks never
        // build the palace approach.
        if (CultTerritory.distance(ctx.inputs.seed(), chunk.getMiddleBlockX(), chunk.getMiddleBlockZ())
                > 1284.0) return false;
        return meets(seatReach(ctx), chunk);
    }

    private static void remember(Memo memo, WorldRoads.Road road) {
        // Synchronized on the graph, so the check-then-add steps of two threads cannot interleave.
        synchronized (memo.graph) {
            add(memo.graph.nodes, road.a);
            add(memo.graph.nodes, road.b);
            if (!memo.graph.roads.contains(road)) memo.graph.roads.add(road);
            memo.graph.forgetBeacons();
        }
    }

    private static void add(List<WorldRoads.Node> nodes, WorldRoads.Node node) {
        if (!nodes.contains(node)) nodes.add(node);
    }

    // ------------------------------------------------------------ city sites

    private static WorldRoads.Node computeSite(Context ctx, int cellX, int cellZ) {
        // The seat, city, alliance and sect cells hold their own nodes first.
        if (Math.floorDiv(ctx.seat.x(), CELL) == cellX
                && Math.floorDiv(ctx.seat.z(), CELL) == cellZ) return seatNode(ctx);
        // Cities are looked up only in cells near enough the cult centre, so distant cells skip
        // the city list.
        if (cellCouldHoldCity(ctx.inputs.seed(), cellX, cellZ))
            for (CitySites.Site city : citiesOf(ctx))
                if (cellOfBlock(city.centreX()) == cellX && cellOfBlock(city.centreZ()) == cellZ)
                    return cityNode(ctx, city);
        if (Level.OVERWORLD.equals(ctx.inputs.dimension())) {
            // The alliance position comes from the seed alone, but its node is built only when a
            // random source is present.
            int[] alliance = CitySites.alliance(ctx.inputs.seed());
            if (cellOfBlock(alliance[0]) == cellX && cellOfBlock(alliance[1]) == cellZ
                    && ctx.inputs.random() != null)
                return cityNode(ctx, CitySites.alliance(ctx.inputs.random(), ctx.inputs.seed()));
        }
        // Sect seats need both the random source and the structure state.
        if (Level.OVERWORLD.equals(ctx.inputs.dimension())
                && ctx.inputs.random() != null && ctx.inputs.state() != null) {
            WorldRoads.Node seat = sectSeatNode(ctx, cellX, cellZ);
            if (seat != null) return seat;
        }

        // Cell bounds in chunks: cell 1, for example, covers chunks 32..63 on that axis.
        int minX = cellX * CELL;
        int maxX = minX + CELL - 1;
        int minZ = cellZ * CELL;
        int maxZ = minZ + CELL - 1;
        for (Spread spread : ctx.spreads) {
            int spacing = spread.placement.spacing();
            // Every spacing region that overlaps the cell is tried; a spacing of 20 over chunks
            // 32..63 gives regions 1 to 3. A region's chosen chunk may fall outside the cell, and
            // is then skipped.
            for (int gx = Math.floorDiv(minX, spacing); gx <= Math.floorDiv(maxX, spacing); gx++)
                for (int gz = Math.floorDiv(minZ, spacing); gz <= Math.floorDiv(maxZ, spacing); gz++) {
                    ChunkPos chunk = spread.placement.getPotentialStructureChunk(ctx.inputs.seed(), gx * spacing, gz * spacing);
                    if (chunk.x() < minX || chunk.x() > maxX || chunk.z() < minZ || chunk.z() > maxZ) continue;
                    if (!admits(ctx, spread, chunk)) continue;
                    // A town needs a real plan from the town planner. If none comes, the search
                    // goes on with later regions and spreads, and a planned town's node comes from
                    // its plan.
                    if (spread.kind == WorldRoads.Kind.TOWN) {
                        Optional<TownLayout.Plan> plan = townPlan(ctx, spread, chunk);
                        if (plan.isEmpty()) continue;
                        return townNode(plan.get());
                    }
                    // Orthodox villages also need suitable ground at the chunk.
                    if (spread.structures.stream().anyMatch(s -> s.value() instanceof OrthodoxVillageStructure)
                            && !OrthodoxSettlements.villageGround(ctx.inputs.generator(),
                            ctx.inputs.heights(), ctx.inputs.random(), chunk)) {
                        continue;
                    }
                    // Any other kind becomes a plain node at the chunk's middle.
                    return node(spread.kind, chunk.getMiddleBlockX(), chunk.getMiddleBlockZ());
                }
        }
        return null;
    }

    /// The sect seat standing in this cell, when sect seats are placed and
    /// their mountains level; `null` otherwise.
    private static Light sectSeatLight(Context ctx, int cellX, int cellZ) {
        // Applies the same tests as sectSeatNode but builds only a light, so the survey and the
        // full site agree on whether a seat stands in the cell.
        long seed = ctx.inputs.seed();
        int[][] sites = SectSeatSites.positions(seed);
        for (int i = 0; i < sites.length; i++) {
            if (cellOfBlock(sites[i][0]) != cellX || cellOfBlock(sites[i][1]) != cellZ) continue;
            if (ctx.inputs.state().possibleStructureSets().stream().noneMatch(
                    set -> set.value().placement() instanceof SectSeatPlacement)) return null;
            if (SectMountain.levels(seed, ctx.inputs.random()) == null) return null;
            return new Light(WorldRoads.Kind.SECT, sites[i][0], sites[i][1], cellX, cellZ);
        }
        return null;
    }

    private static WorldRoads.Node sectSeatNode(Context ctx, int cellX, int cellZ) {
        long seed = ctx.inputs.seed();
        int[][] sites = SectSeatSites.positions(seed);
        for (int i = 0; i < sites.length; i++) {
            if (cellOfBlock(sites[i][0]) != cellX || cellOfBlock(sites[i][1]) != cellZ) continue;
            if (ctx.inputs.state().possibleStructureSets().stream().noneMatch(
                    set -> set.value().placement() instanceof SectSeatPlacement)) return null;
            // levels[i][0] also becomes the node's height.
            int[][] levels = SectMountain.levels(seed, ctx.inputs.random());
            if (levels == null) return null;
            int cx = sites[i][0];
            int cz = sites[i][1];
            // Example: held 40 and port 70 for a seat at (1000, 2000) give a port at (1000, 2070)
            // and a footprint of x 960..1040, z 1960..2067.
            int port = SectHill.roadPort(i, levels[i][0], levels[i][1]);
            int held = SectHill.held(i);
            // The arrival is the road port south of the seat; the footprint
            // spans the held ground up to just short of the port.
            return new WorldRoads.Node(WorldRoads.Kind.SECT, cx, cz,
                    new net.minecraft.core.BlockPos(cx, levels[i][0], cz),
                    List.of(new int[]{cx, cz + port}),
                    new int[]{cx - held, cz - held, cx + held, cz + port - 3},
                    List.of());
        }
        return null;
    }

    private static WorldRoads.Node seatNode(Context ctx) {
        SeatApproach approach = approach(ctx);
        // Without a palace approach, the seat is a plain node at the seat chunk's middle with a
        // 48-block footprint.
        if (approach == null) return node(WorldRoads.Kind.SEAT, ctx.seat.getMiddleBlockX(), ctx.seat.getMiddleBlockZ());
        // With an approach, the node sits at its centre at y 64 and takes over the approach's port
        // and box.
        return new WorldRoads.Node(WorldRoads.Kind.SEAT, approach.centreX(), approach.centreZ(),
                new net.minecraft.core.BlockPos(approach.centreX(), 64, approach.centreZ()),
                List.of(new int[]{approach.portX(), approach.portZ()}), approach.box(), List.of());
    }

    /// Every sect's hall hull with its arrival port, in site order; computed
    /// once per context.
    static List<SeatApproach> sectHulls(Context ctx) {
        // Cached on the context without a lock, so two threads may both compute the list, and the
        // last write stays.
        List<SeatApproach> known = ctx.sectHulls;
        if (known != null) return known;
        java.util.ArrayList<SeatApproach> out = new java.util.ArrayList<>();
        long seed = ctx.inputs.seed();
        // Hulls exist only in the overworld, when sect seat placements are among the structure
        // sets and the mountain levels resolve; otherwise the list is empty.
        boolean placed = Level.OVERWORLD.equals(ctx.inputs.dimension())
                && ctx.inputs.state() != null
                && ctx.inputs.state().possibleStructureSets().stream().anyMatch(
                set -> set.value().placement() instanceof SectSeatPlacement);
        int[][] levels = placed ? SectMountain.levels(seed, ctx.inputs.random()) : null;
        if (levels != null) {
            int[][] sites = SectSeatSites.positions(seed);
            for (int i = 0; i < sites.length; i++) {
                SeatPlan.Profile p = SeatPlan.of(i).profile();
                int port = SectHill.roadPort(i, levels[i][0], levels[i][1]);
                // Keep the hull's edge short of the port's clearance.
                double radius = Math.min(SectHill.mountainRadius(i, levels[i][0], levels[i][1]),
                        port - SEAT_CLEAR - 3);
                // The lower bound is applied after the port cap, so the hall profile wins.
                // Example: a port at 60 caps the radius at 45, and a profile of 30 by 20 lifts any
                // smaller radius to 34.
                radius = Math.max(radius, Math.max(p.ax(), p.az()) + 4);
                // The centre passed in is moved north by `north` and the radius grows by the same
                // amount, so centre z plus radius stays at the site's z plus radius.
                int north = SectHill.behind(i, levels[i][0], levels[i][1], radius);
                out.add(SeatApproach.around(sites[i][0], sites[i][1] - north, radius + north,
                        sites[i][0], sites[i][1] + port));
            }
        }
        ctx.sectHulls = known = List.copyOf(out);
        return known;
    }

    /// A road's plan with the seat and sect hull keep-outs applied, within
    /// the segment's box.
    public static WorldRoads.Planned planAvoidingSeat(Context ctx, WorldRoads.Road road) {
        return keepOut(ctx, road, segmentBox(ctx, road.a, road.b));
    }

    static WorldRoads.Planned keepOut(Context ctx, WorldRoads.Road road, int[] allowed) {
        SeatApproach approach = approach(ctx);
        // Sect hulls are checked in site order, and the first one the route must bend around
        // shapes the corridor, so at most one sect hull is avoided per road.
        for (SeatApproach hull : sectHulls(ctx)) {
            // If the seat's own approach already forces a detour, the seat takes precedence and no
            // further sect hull is considered.
            if (approach != null && approach.route(road.from, road.to, SEAT_CLEAR, allowed).size() > 2) break;
            // A route with more than two points means the hull stands between the road's ends.
            List<int[]> via = hull.route(road.from, road.to, SEAT_CLEAR, allowed);
            if (via.size() <= 2) continue;
            // The 12-block inside test steers the corridor while it is planned, and the 1-block
            // test then clips out any points still inside the hull.
            return WorldRoads.clipOut(
                    WorldRoads.planCorridor(ctx.inputs.seed(), road, ctx.columns(), via, allowed,
                            (x, z) -> hull.inside(x, z, 12.0)),
                    (x, z) -> hull.inside(x, z, 1.0));
        }
        // Without a palace, the corridor is planned with no keep-out at all.
        if (approach == null) return WorldRoads.planCorridor(ctx.inputs.seed(), road, ctx.columns(), allowed);
        List<int[]> via = approach.route(road.from, road.to, SEAT_CLEAR, allowed);
        // When the seat is in the way, the corridor follows the approach's route; otherwise it
        // runs free but still steers clear. Either way, points left inside are clipped.
        WorldRoads.Planned planned = via.size() > 2
                ? WorldRoads.planCorridor(ctx.inputs.seed(), road, ctx.columns(), via, allowed,
                (x, z) -> approach.inside(x, z, 12.0))
                : WorldRoads.planCorridor(ctx.inputs.seed(), road, ctx.columns(), allowed,
                (x, z) -> approach.inside(x, z, 12.0));
        return WorldRoads.clipOut(planned, (x, z) -> approach.inside(x, z, 1.0));
    }

    /// The arrival route of the palace this world stands, or null without
    /// one. Memoized on the context.
    public static SeatApproach approach(Context ctx) {
        // Double-checked: the flag, not a null field, marks the answer as known, since null is a
        // valid remembered result.
        if (ctx.approachKnown) return ctx.approach;
        synchronized (ctx) {
            if (ctx.approachKnown) return ctx.approach;
            SeatApproach out = null;
            WorldRoads.Inputs in = ctx.inputs;
            if (Level.OVERWORLD.equals(in.dimension()) && in.state() != null
                    && in.state().possibleStructureSets().stream().anyMatch(
                    set -> set.value().placement() instanceof CultSeat)) {
                // A failed palace plan is logged and remembered as no approach, so later calls do
                // not retry it.
                try {
                    ChunkPos seat = CultSeat.find(in.state());
                    PalaceLayout.Plan plan = PalaceStructure.planFor(in.seed(), seat,
                            in.generator(), in.random(), in.heights());
                    out = SeatApproach.of(plan);
                } catch (RuntimeException e) {
                    Murimcraft.LOGGER.warn("World roads: no palace approach", e);
                }
            }
            ctx.approach = out;
            ctx.approachKnown = true;
            return out;
        }
    }

    /// A city's node: its arrivals as ports (the centre when it has none) and
    /// a square footprint a little wider than its radius.
    private static WorldRoads.Node cityNode(Context ctx, CitySites.Site site) {
        // Memoized per sector, so every lookup for one city returns the same node instance.
        return ctx.cityNodes.computeIfAbsent(site.sector(), s -> {
            CitySite selection = site.selection();
            List<int[]> ports = selection.arrivals();
            if (ports.isEmpty()) ports = List.of(new int[]{site.centreX(), site.centreZ()});
            // Example: a selection radius of 100 gives a footprint reaching 112 blocks each way
            // from the centre.
            int r = selection.radius() + 10 + 2;
            return new WorldRoads.Node(WorldRoads.Kind.CITY, site.centreX(), site.centreZ(),
                    new BlockPos(site.centreX(), 64, site.centreZ()), List.copyOf(ports),
                    new int[]{site.centreX() - r, site.centreZ() - r, site.centreX() + r, site.centreZ() + r},
                    List.of());
        });
    }

    // ------------------------------------------------------------ derivation

    static int region(Context ctx, double x, double z) {
        // Outside every network region, and only when sect seats are placed, a column within
        // SEAT_ROADS of a sect site counts as region 1, and everything else stays -1. Sect-seat
        // ground therefore shares region 1 for linking.
        int r = RoadNetwork.region(ctx.inputs.seed(), x, z);
        if (r < 0 && seats(ctx))
            return SectSeatSites.near(ctx.inputs.seed(), (int) Math.round(x), (int) Math.round(z), SEAT_ROADS) >= 0
                    ? 1 : -1;
        return r;
    }

    static boolean seats(Context ctx) {
        // Cached on the context; a race only repeats the check.
        Boolean known = ctx.seats;
        if (known != null) return known;
        WorldRoads.Inputs in = ctx.inputs;
        boolean out = Level.OVERWORLD.equals(in.dimension()) && in.state() != null
                && in.random() != null
                && in.state().possibleStructureSets().stream().anyMatch(
                set -> set.value().placement() instanceof SectSeatPlacement);
        ctx.seats = out;
        return out;
    }

    /// Whether a sect seat stands close enough to this column to carry roads.
    public static boolean seatMayCarry(ServerLevel level, int x, int z) {
        // The cheap checks come first: dimension, then the seed-only distance to a sect site, and
        // only then the level's memo.
        if (!Level.OVERWORLD.equals(level.dimension())) return false;
        if (SectSeatSites.near(level.getSeed(), x, z, SEAT_CARRY) < 0) return false;
        return seats(memo(level).ctx);
    }

    /// Whether a placement's chunk stands a place: far enough from the
    /// origin, inside a region, in its set's biomes, a structure chunk of its
    /// placement, and on dry ground at or above y 63.
    static boolean admits(Context ctx, Spread spread, ChunkPos chunk) {
        // Runs before isStructureChunk, which reads the structure state's generated positions.
        structuresReady(ctx);
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        // Nothing within 320 blocks of the world origin becomes a place.
        if (Math.hypot(x, z) < 320.0) return false;
        int region = region(ctx, x, z);
        if (region < 0) return false;
        // Sect and hamlet kinds stand only in region 1.
        if ((spread.kind == WorldRoads.Kind.SECT || spread.kind == WorldRoads.Kind.HAMLET)
                && region != 1) return false;
        if (!biomeAdmits(ctx, spread, x, z)) return false;
        if (!spread.placement.isStructureChunk(ctx.inputs.state(), chunk.x(), chunk.z())) return false;
        int[] column = ctx.columns().apply(x, z);
        return column[0] >= 63 && column[1] <= column[0];
    }

    /// Whether any probed biome of the column admits one of the set's structures.
    private static boolean biomeAdmits(Context ctx, Spread spread, int x, int z) {
        // A column passes if any of the seven probe heights has a biome that one of the set's
        // structures accepts.
        BiomeSource source = ctx.inputs.generator().getBiomeSource();
        for (int y : SURFACE_PROBES) {
            Holder<Biome> biome = BiomeColumns.get(source, ctx.inputs.random(), x, y, z);
            for (Holder<Structure> structure : spread.structures)
                if (structure.value().biomes().contains(biome)) return true;
        }
        return false;
    }

    /// Whether two places may share a road: close enough, and in the same region.
    static boolean linked(Context ctx, Light a, Light b) {
        // The same rule as link, applied to survey lights. Example: places 1000 apart on both x
        // and z are about 1414 apart, so they are never linked.
        if (Math.hypot(a.x() - b.x(), a.z() - b.z()) > MAX_LINK) return false;
        int ra = region(ctx, a.x(), a.z());
        int rb = region(ctx, b.x(), b.z());
        return ra >= 0 && rb >= 0 && ra == rb;
    }

    private static boolean link(Context ctx, int cellX, int cellZ, int axis,
                                WorldRoads.Node a, WorldRoads.Node b) {
        // The cell and axis arguments play no part in the decision; only the node positions and
        // their regions do.
        if (Math.hypot(a.x() - b.x(), a.z() - b.z()) > MAX_LINK) return false;
        int ra = region(ctx, a.x(), a.z());
        int rb = region(ctx, b.x(), b.z());
        if (ra >= 0 && rb >= 0 && ra == rb) return true;
        return false;
    }

    /// The ranked bridge candidates, computed once per context.
    private static List<Candidate> rankBridges(Context ctx) {
        // Double-checked lazy ranking, so selectBridges runs once per context.
        List<Candidate> ready = ctx.bridgeRanked;
        if (ready != null) return ready;
        synchronized (ctx) {
            if (ctx.bridgeRanked == null) ctx.bridgeRanked = List.copyOf(selectBridges(ctx));
            return ctx.bridgeRanked;
        }
    }

    /// The best two ranked candidates whose midpoints lie far enough apart
    /// and whose end sites exist in different regions.
    private static List<Candidate> confirmedBridges(Context ctx) {
        List<Candidate> ready = ctx.bridges;
        if (ready != null) return ready;
        synchronized (ctx) {
            if (ctx.bridges != null) return ctx.bridges;
            List<Candidate> kept = new ArrayList<>();
            for (Candidate c : rankBridges(ctx)) {
                // At most two bridges are kept, taken in rank order.
                if (kept.size() >= 2) break;
                // A candidate whose midpoint lies within BRIDGE_APART of a kept one is skipped,
                // which spreads the bridges apart.
                if (kept.stream().anyMatch(m -> Math.hypot(m.midX() - c.midX(), m.midZ() - c.midZ())
                        < RoadNetwork.BRIDGE_APART)) continue;
                // Full sites, not survey lights, must exist at both ends and lie in two different
                // non-negative regions.
                WorldRoads.Node a = site(ctx, c.a().cellX(), c.a().cellZ()).orElse(null);
                WorldRoads.Node b = site(ctx, c.b().cellX(), c.b().cellZ()).orElse(null);
                if (a == null || b == null) continue;
                int ra = RoadNetwork.region(ctx.inputs.seed(), a.x(), a.z());
                int rb = RoadNetwork.region(ctx.inputs.seed(), b.x(), b.z());
                if (ra < 0 || rb < 0 || ra == rb) continue;
                kept.add(c);
            }
            Murimcraft.LOGGER.info("World roads: gabriel bridges kept {} of {}",
                    kept.size(), ctx.bridgeCandidates);
            ctx.bridges = List.copyOf(kept);
            return ctx.bridges;
        }
    }

    /// The cities of this world, computed once per context; none outside
    /// the overworld.
    private static List<CitySites.Site> citiesOf(Context ctx) {
        List<CitySites.Site> ready = ctx.cities;
        if (ready != null) return ready;
        synchronized (ctx) {
            if (ctx.cities == null)
                ctx.cities = Level.OVERWORLD.equals(ctx.inputs.dimension())
                        ? List.copyOf(CitySites.of(ctx.inputs.generator().getBiomeSource(), ctx.inputs.random(), ctx.inputs.seed()))
                        : List.of();
            return ctx.cities;
        }
    }

    /// Whether the cell's nearest block to the cult centre lies within city reach.
    private static boolean cellCouldHoldCity(long seed, int cellX, int cellZ) {
        // Clamping the cult centre into the cell gives the cell's nearest block to it. Example:
        // with the centre at (0,0), cell (2,0) has its nearest block at (1024,0), and 1024 is
        // compared with REACH + 32.
        int blocks = CELL * 16;
        int x0 = cellX * blocks;
        int z0 = cellZ * blocks;
        int cx = CultTerritory.centerX(seed);
        int cz = CultTerritory.centerZ(seed);
        double x = Math.clamp(cx, x0, x0 + blocks - 1);
        double z = Math.clamp(cz, z0, z0 + blocks - 1);
        return Math.hypot(x - cx, z - cz) <= CitySites.REACH + CELL;
    }

    /// Bridge candidates: the Gabriel graph edges between places in
    /// different regions, weighted by length with minor places costing more,
    /// skipping links that pass too close to the origin.
    private static List<Candidate> selectBridges(Context ctx) {
        // Places come from the survey over placeBox, so only cells near both the cult and the
        // alliance take part.
        List<Light> places = placesOf(ctx);
        List<int[]> points = new ArrayList<>(places.size());
        for (Light place : places) points.add(new int[]{place.x(), place.z()});
        List<Candidate> pairs = new ArrayList<>();
        for (int[] edge : RoadNetwork.gabriel(points, RoadNetwork.BRIDGE_MAX)) {
            // Gabriel edges come back as pairs of indexes into places.
            Light a = places.get(edge[0]);
            Light b = places.get(edge[1]);
            int ra = RoadNetwork.region(ctx.inputs.seed(), a.x(), a.z());
            int rb = RoadNetwork.region(ctx.inputs.seed(), b.x(), b.z());
            // Pairs in the same region, or with an end in no region, are not bridges.
            if (ra < 0 || rb < 0 || ra == rb) continue;
            double len = Math.hypot(a.x() - b.x(), a.z() - b.z());
            boolean minorA = a.kind() == WorldRoads.Kind.VILLAGE || a.kind() == WorldRoads.Kind.HAMLET;
            boolean minorB = b.kind() == WorldRoads.Kind.VILLAGE || b.kind() == WorldRoads.Kind.HAMLET;
            RoadNetwork.Place pa = new RoadNetwork.Place(a.x(), a.z(), ra, minorA);
            RoadNetwork.Place pb = new RoadNetwork.Place(b.x(), b.z(), rb, minorB);
            // Pairs whose segment passes within 520 blocks of the origin are dropped.
            if (RoadNetwork.segmentToOrigin(pa, pb) < 520) continue;
            // Example: a link 800 long with one village end weighs 1000; with two minor ends it
            // weighs 1250.
            double weight = len * (minorA ? 1.25 : 1.0) * (minorB ? 1.25 : 1.0);
            pairs.add(new Candidate(a, b, weight, (a.x() + b.x()) / 2.0, (a.z() + b.z()) / 2.0));
        }
        // Ties on weight fall back to the end cells, so the order, and with it the two confirmed
        // bridges, does not depend on the order of the Gabriel output.
        pairs.sort(Comparator.comparingDouble(Candidate::weight)
                .thenComparingInt((Candidate c) -> c.a().cellX()).thenComparingInt((Candidate c) -> c.a().cellZ())
                .thenComparingInt((Candidate c) -> c.b().cellX()).thenComparingInt((Candidate c) -> c.b().cellZ()));
        // Counts candidates after filtering but before confirmation; confirmedBridges logs it.
        ctx.bridgeCandidates = pairs.size();
        return pairs;
    }

    /// The places a bridge may join, scanned once per context.
    private static List<Light> placesOf(Context ctx) {
        List<Light> ready = ctx.places;
        if (ready != null) return ready;
        synchronized (ctx) {
            if (ctx.places == null) ctx.places = List.copyOf(scanPlaces(ctx));
            return ctx.places;
        }
    }

    /// The cell box covering both the cult and the alliance, grown by their
    /// reach and one cell of padding.
    private static int[] placeBox(Context ctx) {
        // Covers the cult centre and the alliance at (0, ALLIANCE_Z) with the larger of the two
        // reaches plus one cell of padding, converted to cells.
        int pad = CELL * 16;
        int reach = Math.max(RoadNetwork.CULT_REACH, RoadNetwork.ALLIANCE_RADIUS);
        int cultX = CultTerritory.centerX(ctx.inputs.seed());
        int cultZ = CultTerritory.centerZ(ctx.inputs.seed());
        return new int[]{
                cellOfBlock(Math.min(cultX, 0) - reach - pad),
                cellOfBlock(Math.min(cultZ, RoadNetwork.ALLIANCE_Z) - reach - pad),
                cellOfBlock(Math.max(cultX, 0) + reach + pad),
                cellOfBlock(Math.max(cultZ, RoadNetwork.ALLIANCE_Z) + reach + pad)};
    }

    private static List<Light> scanPlaces(Context ctx) {
        long began = System.nanoTime();
        int[] box = placeBox(ctx);
        long seed = ctx.inputs.seed();
        // Cells are flattened x-major: index i is column i / rows and row i % rows. Indexes that
        // pass cellMayBridge are packed to the front of cells, and n counts them.
        int rows = box[3] - box[1] + 1;
        int[] cells = new int[(box[2] - box[0] + 1) * rows];
        int n = 0;
        for (int i = 0; i < cells.length; i++)
            if (cellMayBridge(seed, box[0] + i / rows, box[1] + i % rows)) cells[n++] = i;
        // Compute the shared tables once on this thread before the parallel locate.
        citiesOf(ctx);
        // Also readied up front, so parallel calls to admits find the structure positions already
        // generated.
        structuresReady(ctx);
        int x0 = box[0];
        int z0 = box[1];
        // Each job writes only its own slot, and slots are read in cell order, so the place list
        // has a fixed order whatever order jobs finish in.
        Light[] found = new Light[n];
        SurveyFan.indexes(n, k -> found[k] = locate(ctx, x0 + cells[k] / rows, z0 + cells[k] % rows),
                null, null);
        List<Light> out = new ArrayList<>();
        for (Light light : found) if (light != null) out.add(light);
        Murimcraft.LOGGER.info("World roads: places {} in {} of {} cells, {} ms",
                out.size(), n, cells.length, (System.nanoTime() - began) / 1_000_000L);
        return out;
    }

    /// Whether a cell lies within bridge reach of both the cult and the alliance.
    static boolean cellMayBridge(long seed, int cellX, int cellZ) {
        int blocks = CELL * 16;
        int x = cellX * blocks;
        int z = cellZ * blocks;
        return nearBoth(x, z, x + blocks - 1, z + blocks - 1,
                CultTerritory.centerX(seed), CultTerritory.centerZ(seed));
    }

    /// Whether the box lies within [RoadNetwork#BRIDGE_MAX] of both the
    /// cult's reach and the alliance's radius.
    static boolean nearBoth(double x0, double z0, double x1, double z1, double cultX, double cultZ) {
        // Distance from the box's nearest point to the cult centre, minus the cult's reach, and
        // the same for the alliance at (0, ALLIANCE_Z); both must be at most BRIDGE_MAX.
        double cult = Math.hypot(Math.clamp(cultX, x0, x1) - cultX,
                Math.clamp(cultZ, z0, z1) - cultZ) - RoadNetwork.CULT_REACH;
        double ax = 0;
        double az = RoadNetwork.ALLIANCE_Z;
        double alliance = Math.hypot(Math.clamp(ax, x0, x1) - ax,
                Math.clamp(az, z0, z1) - az) - RoadNetwork.ALLIANCE_RADIUS;
        return cult <= RoadNetwork.BRIDGE_MAX && alliance <= RoadNetwork.BRIDGE_MAX;
    }

    /// What a cell contains, computed lazily and memoized.
    static Optional<Light> lightOf(Context ctx, int cellX, int cellZ) {
        // Memoized apart from site, in lights, including cells with nothing in them.
        return ctx.lights.computeIfAbsent(pack(cellX, cellZ),
                k -> Optional.ofNullable(locate(ctx, cellX, cellZ)));
    }

    /// Make sure the structure state has generated its structure positions, once.
    private static void structuresReady(Context ctx) {
        // Double-checked, so ensureStructuresGenerated runs at most once per context even while
        // surveys run in parallel.
        if (ctx.structuresReady) return;
        synchronized (ctx) {
            if (ctx.structuresReady) return;
            if (ctx.inputs.state() != null) ctx.inputs.state().ensureStructuresGenerated();
            ctx.structuresReady = true;
        }
    }

    /**
     * A cheaper survey than computeSite. It keeps the same priority of seat, city, alliance and
     * sect seat, but a town needs no plan and an orthodox village no ground check, so a light may
     * stand where no site does. The seat light sits at the seat chunk's middle, not at the palace
     * approach.
     */
    private static Light locate(Context ctx, int cellX, int cellZ) {
        structuresReady(ctx);
        if (Math.floorDiv(ctx.seat.x(), CELL) == cellX
                && Math.floorDiv(ctx.seat.z(), CELL) == cellZ)
            return new Light(WorldRoads.Kind.SEAT, ctx.seat.getMiddleBlockX(), ctx.seat.getMiddleBlockZ(), cellX, cellZ);
        if (cellCouldHoldCity(ctx.inputs.seed(), cellX, cellZ))
            for (CitySites.Site city : citiesOf(ctx))
                if (cellOfBlock(city.centreX()) == cellX && cellOfBlock(city.centreZ()) == cellZ)
                    return new Light(WorldRoads.Kind.CITY, city.centreX(), city.centreZ(), cellX, cellZ);
        // As in computeSite, the alliance counts only when a random source is present, although
        // this light uses the seed-only position.
        if (Level.OVERWORLD.equals(ctx.inputs.dimension()) && ctx.inputs.random() != null) {
            int[] alliance = CitySites.alliance(ctx.inputs.seed());
            if (cellOfBlock(alliance[0]) == cellX && cellOfBlock(alliance[1]) == cellZ)
                return new Light(WorldRoads.Kind.CITY, alliance[0], alliance[1], cellX, cellZ);
            if (ctx.inputs.state() != null) {
                Light sect = sectSeatLight(ctx, cellX, cellZ);
                if (sect != null) return sect;
            }
        }
        int minX = cellX * CELL;
        int maxX = minX + CELL - 1;
        int minZ = cellZ * CELL;
        int maxZ = minZ + CELL - 1;
        for (Spread spread : ctx.spreads) {
            int spacing = spread.placement.spacing();
            for (int gx = Math.floorDiv(minX, spacing); gx <= Math.floorDiv(maxX, spacing); gx++)
                for (int gz = Math.floorDiv(minZ, spacing); gz <= Math.floorDiv(maxZ, spacing); gz++) {
                    ChunkPos chunk = spread.placement.getPotentialStructureChunk(ctx.inputs.seed(), gx * spacing, gz * spacing);
                    if (chunk.x() < minX || chunk.x() > maxX || chunk.z() < minZ || chunk.z() > maxZ) continue;
                    if (!admits(ctx, spread, chunk)) continue;
                    return new Light(spread.kind, chunk.getMiddleBlockX(), chunk.getMiddleBlockZ(), cellX, cellZ);
                }
        }
        return null;
    }

    // ----------------------------------------------------- town anchors

    /// Run the town structures' own planner at the chunk; the first plan wins.
    private static Optional<TownLayout.Plan> townPlan(Context ctx, Spread spread, ChunkPos chunk) {
        WorldRoads.Inputs in = ctx.inputs;
        for (Holder<Structure> structure : spread.structures) {
            // Only town structures can plan; other entries in the set are skipped.
            if (!(structure.value() instanceof TownStructure town)) continue;
            // The biome predicate admits only biomes this structure accepts.
            Structure.GenerationContext context = new Structure.GenerationContext(
                    in.registries(), in.generator(), in.generator().getBiomeSource(),
                    in.random().createClimateSampler(SamplerContext.EMPTY_UNCACHED),
                    in.random(), in.templates(), in.seed(), chunk, in.heights(),
                    biome -> structure.value().biomes().contains(biome));
            try {
                Optional<TownLayout.Plan> plan = town.planAt(context, chunk);
                if (plan.isPresent()) return plan;
            } catch (RuntimeException e) {
                Murimcraft.LOGGER.warn("World roads: town survey at {} failed", chunk, e);
            }
        }
        return Optional.empty();
    }

    private static WorldRoads.Node townNode(TownLayout.Plan plan) {
        // The node sits where plan.worldX and plan.worldZ place the fixed pair (60, 74), at the
        // plan's floor height. Its footprint is the bounding box of that point and every port.
        int x = plan.worldX(60, 74);
        int z = plan.worldZ(60, 74);
        List<int[]> ports = WorldRoads.townPorts(plan);
        int minX = x;
        int maxX = x;
        int minZ = z;
        int maxZ = z;
        for (int[] port : ports) {
            minX = Math.min(minX, port[0]);
            maxX = Math.max(maxX, port[0]);
            minZ = Math.min(minZ, port[1]);
            maxZ = Math.max(maxZ, port[1]);
        }
        return new WorldRoads.Node(WorldRoads.Kind.TOWN, x, z, new BlockPos(x, plan.floor(), z),
                ports, new int[]{minX, minZ, maxX, maxZ}, List.of());
    }

    // ----------------------------------------------------- secondary edges

    private static Optional<WorldRoads.Road> spoke(Context ctx, int sector, CitySites.Site city) {
        // The seat node comes from site, so spokes share the seat cell's memoized node with the
        // grid edges.
        int sx = Math.floorDiv(ctx.seat.x(), CELL);
        int sz = Math.floorDiv(ctx.seat.z(), CELL);
        WorldRoads.Node seat = site(ctx, sx, sz).orElse(null);
        if (seat == null || seat.kind() != WorldRoads.Kind.SEAT) return Optional.empty();
        WorldRoads.Node end = cityNode(ctx, city);
        // Cities farther than SPOKE_LINK from the seat get no spoke, and every spoke is grand.
        if (Math.hypot(seat.x() - end.x(), seat.z() - end.z()) > SPOKE_LINK) return Optional.empty();
        return Optional.of(new WorldRoads.Road(spokeId(sector), seat, end, RoadTier.GRAND));
    }

    /// Whether either end of the road is this city's node.
    private static boolean joinsCity(WorldRoads.Road road, CitySites.Site city) {
        return cityAt(road.a, city) || cityAt(road.b, city);
    }

    private static boolean joinsSeat(WorldRoads.Road road) {
        return road.a.kind() == WorldRoads.Kind.SEAT || road.b.kind() == WorldRoads.Kind.SEAT;
    }

    private static boolean cityAt(WorldRoads.Node node, CitySites.Site city) {
        // Matches by kind and by exact centre block.
        return node.kind() == WorldRoads.Kind.CITY
                && node.x() == city.centreX() && node.z() == city.centreZ();
    }

    // ------------------------------------------------------------ primitives

    private static RoadTier tier(Context ctx, WorldRoads.Node a, WorldRoads.Node b) {
        // Both tier rules judge the road at its midpoint.
        double mx = (a.x() + b.x()) / 2.0;
        double mz = (a.z() + b.z()) / 2.0;
        // Roads in the sect-seat region, outside the road network's regions.
        if (RoadNetwork.region(ctx.inputs.seed(), mx, mz) < 0 && region(ctx, mx, mz) == 1) {
            // On that ground, any plain site end or two minor ends make a trail, a sect end makes
            // stone, and anything else makes a road.
            if (a.kind() == WorldRoads.Kind.SITE || b.kind() == WorldRoads.Kind.SITE
                    || (minor(a) && minor(b))) return RoadTier.TRAIL;
            return a.kind() == WorldRoads.Kind.SECT || b.kind() == WorldRoads.Kind.SECT
                    ? RoadTier.STONE : RoadTier.ROAD;
        }
        return tier(ctx.inputs.seed(), a, b);
    }

    /// The road's tier from its midpoint's distance to its region's centre;
    /// roads to plain sites are trails.
    private static RoadTier tier(long seed, WorldRoads.Node a, WorldRoads.Node b) {
        // Any plain site end makes a trail regardless of distance. Otherwise RoadTier.pick decides
        // from the midpoint's distance to its region's centre and whether both ends are minor.
        if (a.kind() == WorldRoads.Kind.SITE || b.kind() == WorldRoads.Kind.SITE) return RoadTier.TRAIL;
        boolean minor = minor(a) && minor(b);
        double mx = (a.x() + b.x()) / 2.0;
        double mz = (a.z() + b.z()) / 2.0;
        return RoadTier.pick(RoadNetwork.fromCentre(seed, RoadNetwork.region(seed, mx, mz), mx, mz), minor);
    }

    private static boolean minor(WorldRoads.Node node) {
        return node.kind() == WorldRoads.Kind.VILLAGE || node.kind() == WorldRoads.Kind.HAMLET;
    }

    private static WorldRoads.Node node(WorldRoads.Kind kind, int x, int z) {
        // Plain nodes have one port at their centre, y 64, and a square footprint reaching 16
        // blocks each way, or 48 for the seat.
        int reach = kind == WorldRoads.Kind.SEAT ? 48 : 16;
        return new WorldRoads.Node(kind, x, z, new BlockPos(x, 64, z), List.of(new int[]{x, z}),
                new int[]{x - reach, z - reach, x + reach, z + reach}, List.of());
    }

    static int roadId(int cellX, int cellZ, int axis) {
        // Packs cellX mod 4096 into bits 13 to 24, cellZ mod 4096 into bits 1 to 12, and the axis
        // into bit 0, so every id is below 2^25. Example: cell (-1,2) on axis 1 gives 4095·8192 +
        // 4 + 1 = 33546245.
        return (Math.floorMod(cellX, 4096) << 13) | (Math.floorMod(cellZ, 4096) << 1) | (axis & 1);
    }

    /// Every hub road on an edge touching (cellX, cellZ).
    private static void considerHub(Context ctx, Map<Integer, WorldRoads.Road> out, int cellX, int cellZ) {
        for (int axis = 0; axis < 2; axis++) {
            // Edges leaving the cell east and south, both owned by the cell.
            edge(ctx, cellX, cellZ, axis).ifPresent(road -> {
                if (hubGrand(road)) out.putIfAbsent(road.id, road);
            });
            // Edges arriving from the west and north neighbours, owned by those cells.
            int px = cellX - (axis == 0 ? 1 : 0);
            int pz = cellZ - (axis == 1 ? 1 : 0);
            edge(ctx, px, pz, axis).ifPresent(road -> {
                if (hubGrand(road)) out.putIfAbsent(road.id, road);
            });
        }
    }

    /// Whether a road is grand and has the seat or a city at one end.
    private static boolean hubGrand(WorldRoads.Road road) {
        if (road.tier != RoadTier.GRAND) return false;
        return road.a.kind() == WorldRoads.Kind.SEAT || road.a.kind() == WorldRoads.Kind.CITY
                || road.b.kind() == WorldRoads.Kind.SEAT || road.b.kind() == WorldRoads.Kind.CITY;
    }

    private static int bridgeId(WorldRoads.Node a, WorldRoads.Node b) {
        long key = bridgeKey(a, b);
        // Folds the 64-bit key down to 28 bits and sets 0x7 in the top nibble, which keeps bridge
        // ids apart from grid edge ids (below 2^25) and from spoke ids (top nibble 0x6).
        return 0x7000_0000 | ((int) (key ^ (key >>> 32)) & 0x0FFF_FFFF);
    }

    private static long bridgeKey(WorldRoads.Node a, WorldRoads.Node b) {
        int ax = a.x();
        int az = a.z();
        int bx = b.x();
        int bz = b.z();
        // Ends are ordered by x, then z, so the key is the same whichever end is a.
        if (ax > bx || (ax == bx && az > bz)) {
            int swap = ax;
            ax = bx;
            bx = swap;
            swap = az;
            az = bz;
            bz = swap;
        }
        // Each coordinate goes modulo 65536 into its own 16-bit field.
        return ((long) Math.floorMod(ax, 65536) << 48) | ((long) Math.floorMod(az, 65536) << 32)
                | ((long) Math.floorMod(bx, 65536) << 16) | Math.floorMod(bz, 65536);
    }

    private static int spokeId(int sector) {
        // Only the low 16 bits of the sector are kept.
        return 0x6000_0000 | (sector & 0xFFFF);
    }

    /// Sector spokes ride the edge map under an axis no grid edge uses.
    private static Edge spokeKey(int sector) {
        return new Edge(Integer.MIN_VALUE, sector, 2);
    }

    private static long pack(int cellX, int cellZ) {
        // cellZ is masked to 32 bits so a negative z does not spread its sign into cellX's half.
        // Example: (1, -1) packs to 0x1_FFFF_FFFF.
        return ((long) cellX << 32) ^ ((long) cellZ & 0xFFFF_FFFFL);
    }

    /// One world's inputs and every memoized derivation read from them.
    public static final class Context {
        final WorldRoads.Inputs inputs;
        final List<Spread> spreads;
        final ChunkPos seat;
        /**
         * Filled by citiesOf on first use and null until then.
         */
        private volatile List<CitySites.Site> cities;
        /**
         * The results of site per packed cell, with an empty Optional for cells that have no site.
         */
        final ConcurrentHashMap<Long, Optional<WorldRoads.Node>> cells = new ConcurrentHashMap<>();
        /**
         * City nodes keyed by sector, built by cityNode.
         */
        final ConcurrentHashMap<Integer, WorldRoads.Node> cityNodes = new ConcurrentHashMap<>();
        /**
         * Bridge places filled once by placesOf.
         */
        private volatile List<Light> places;
        /**
         * Set by create or by memoOf.
         */
        volatile Memo memo;
        volatile List<StructureAccess.StandSpread> standalone;
        /**
         * Survey lights per packed cell, filled by lightOf.
         */
        final ConcurrentHashMap<Long, Optional<Light>> lights = new ConcurrentHashMap<>();
        private volatile SeatApproach approach;
        /**
         * Written after approach, so a reader that sees true also sees the approach it stands for.
         */
        private volatile boolean approachKnown;
        volatile List<SeatApproach> sectHulls;
        volatile Boolean seats;
        volatile boolean structuresReady;
        private volatile List<Candidate> bridgeRanked;
        private volatile List<Candidate> bridges;
        private volatile int bridgeCandidates;
        /**
         * Columns sampled through columns(), keyed by RoadGeometry.pack.
         */
        final ConcurrentHashMap<Long, int[]> heights = new ConcurrentHashMap<>();
        /**
         * One map handed to every approxWet call of this context.
         */
        final ConcurrentHashMap<Long, Double> corners = new ConcurrentHashMap<>();

        Context(WorldRoads.Inputs inputs, List<Spread> spreads, ChunkPos seat) {
            this.inputs = inputs;
            this.spreads = spreads;
            this.seat = seat;
        }

        /// The corridor sampler's approximate column at (x, z), memoized per column.
        public int[] column(int x, int z) {
            return columns().apply(x, z);
        }

        BiFunction<Integer, Integer, int[]> columns() {
            // Each column is sampled once per context, and later calls for the same (x, z) return
            // the stored array.
            return (x, z) -> heights.computeIfAbsent(RoadGeometry.pack(x, z),
                    k -> NoiseHeights.approxWet(inputs.generator(), x, z,
                            inputs.heights(), inputs.random(), corners));
        }
    }

    /// One bridge candidate: its two end places, its weight and its midpoint.
    private record Candidate(Light a, Light b, double weight, double midX, double midZ) {
    }

    /// A cell after the survey: what stands at it and where.
    record Light(WorldRoads.Kind kind, int x, int z, int cellX, int cellZ) {
    }

    /// The planned roads of one context and the graph they feed.
    static final class Memo {
        final Context ctx;
        final WorldRoads.Graph graph;
        /**
         * Every settled grid edge and spoke, including roads whose plan drew no corridor.
         */
        final ConcurrentHashMap<Edge, WorldRoads.Road> roads = new ConcurrentHashMap<>();
        final ConcurrentHashMap<Long, StructureAccess.Access> access = new ConcurrentHashMap<>();
        /// Bridge roads, keyed by their end coordinates.
        final ConcurrentHashMap<Long, WorldRoads.Road> bridgeRoads = new ConcurrentHashMap<>();
        /// Edges that drew no road.
        final Set<Edge> absent = ConcurrentHashMap.newKeySet();
        /**
         * Bridge keys without a corridor; the set also serves as the lock for all bridge planning.
         */
        final Set<Long> bridgeAbsent = ConcurrentHashMap.newKeySet();
        /**
         * Lock objects per key: grid edges on axes 0 and 1, spokes on axis 2, access chunks on
         * axis 3.
         */
        final ConcurrentHashMap<Edge, Object> locks = new ConcurrentHashMap<>();

        Memo(Context ctx, WorldRoads.Graph graph) {
            this.ctx = ctx;
            this.graph = graph;
        }
    }
}
