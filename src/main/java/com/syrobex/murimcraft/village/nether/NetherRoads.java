package com.syrobex.murimcraft.village.nether;

import com.syrobex.murimcraft.perf.PerfLog;
import com.syrobex.murimcraft.village.TwinPlacement;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.network.RoadGeometry;
import com.syrobex.murimcraft.village.network.RoadNetwork;
import com.syrobex.murimcraft.village.network.RoadProfileCheck;
import com.syrobex.murimcraft.village.network.RoadTier;
import com.syrobex.murimcraft.world.NoiseHeights;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Nether roads: straight corridors between portal-linked sites in adjacent
 * nether cells.
 *
 * <p>A site is found per nether cell from the twin placement's candidates,
 * each admitted only if a real overworld village could stand at the matching
 * overworld chunk. Neighbouring sites within {@link #MAX_LINK} blocks are
 * linked; each link is planned once from the nether base noise and laid chunk
 * by chunk during worldgen.
 */
public final class NetherRoads {

    private NetherRoads() {}

    // --- geometry grammar (nether blocks) -------------------------------------
    /** Nether cell width in chunks. */
    public static final int CELL = 4;
    /** Longest link between two sites, in blocks. */
    public static final int MAX_LINK = 220;
    /** Clamp range for sampled floors and road decks. */
    public static final int MIN_Y = 40;
    public static final int MAX_Y = 110;
    /** Most blocks kept clear off each end of a link. */
    public static final int CITADEL_CLEAR = 30;
    /** Block margin around a cell-edge's extent when matching it to a chunk. */
    private static final int MARGIN = 48;
    /** Bridge deck height above a fluid surface. */
    public static final int LAVA_CLEAR = 3;
    /** Lowest y scanned for fluid under a column. */
    public static final int LAVA_SCAN_FLOOR = 24;
    /** Half-width of a ground deck. */
    public static final int ROAD_HALF = 1;
    /** Half-width of a bridge deck. */
    public static final int BRIDGE_HALF = 2;
    public static final int BENT = 6;
    /** Deepest reach of a bridge pier below the deck. */
    public static final int PILLAR_DEPTH = 48;
    /** Smoothing passed to the deck profile. */
    public static final int SMOOTH = 4;
    /** Window for relaxing and checking the swept columns. */
    public static final int RELAX_WINDOW = 10;
    /** Deepest fill under a ground deck. */
    public static final int FILL = 8;

    // --- the site cache, one per nether level ----------------------------------
    private static final Map<ServerLevel, Memo> MEMOS = Collections.synchronizedMap(new WeakHashMap<>());
    /** Per-level cache of sites and planned links, keyed by nether cell. */
    private static final class Memo {
        final Context ctx;
        /** Per cell: its site, empty results cached too. */
        final ConcurrentHashMap<Long, Optional<End>> sites = new ConcurrentHashMap<>();
        /** One link per cell-edge. */
        final ConcurrentHashMap<EdgeKey, Corridor> roads = new ConcurrentHashMap<>();
        /** Cell-edges that carry no link. */
        final Set<EdgeKey> absent = ConcurrentHashMap.newKeySet();
        /** Per-edge locks, so one slow plan doesn't block the others. */
        final ConcurrentHashMap<EdgeKey, Object> locks = new ConcurrentHashMap<>();

        Memo(Context ctx) { this.ctx = ctx; }
    }
    private record EdgeKey(int cellX, int cellZ, int axis) {}

    /** Detach the site cache. */
    public static void detach(ServerLevel level) { MEMOS.remove(level); }

    /** While set, no roads are laid into new chunks (for timing chunk generation without them). */
    private static volatile boolean suspended;

    /** Suspends or resumes laying roads into new chunks. */
    public static void suspend(boolean on) { suspended = on; }

    // --- the resolved world we need offline ------------------------------------
    /** Everything that turns a nether cell index into the overworld's verdict
     *  and the terrain quantities it is checked against. */
    public static final class Context {
        final long seed;
        final TwinPlacement twin;
        final List<Holder<Structure>> structures;
        final NoiseBasedChunkGenerator overworld;
        final RandomState overworldState;
        final LevelHeightAccessor overworldHeights;
        final Map<Long, Double> corners = new HashMap<>();

        Context(long seed, TwinPlacement twin, List<Holder<Structure>> structures,
                NoiseBasedChunkGenerator overworld, RandomState overworldState,
                LevelHeightAccessor overworldHeights) {
            this.seed = seed; this.twin = twin; this.structures = structures;
            this.overworld = overworld; this.overworldState = overworldState;
            this.overworldHeights = overworldHeights;
        }
    }

    /** Context for a live level (null when the twin structure set is missing). */
    public static Context context(ServerLevel nether) {
        RegistryAccess registries = nether.registryAccess();
        Holder.Reference<NoiseGeneratorSettings> overworldSettings = registries.lookupOrThrow(Registries.NOISE_SETTINGS)
                .getOrThrow(NoiseGeneratorSettings.OVERWORLD);
        NoiseBasedChunkGenerator overworld = new NoiseBasedChunkGenerator(
                MultiNoiseBiomeSource.createFromPreset(registries.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                        .getOrThrow(MultiNoiseBiomeSourceParameterLists.OVERWORLD)), overworldSettings);
        RandomState overworldState = RandomState.create(registries.lookupOrThrow(Registries.NOISE),
                nether.getSeed(), overworldSettings.value());
        return context(nether.getSeed(), registries, overworld, overworldState, nether.getServer().overworld());
    }

    /** Context from primitives (null when the twin structure set is missing). */
    public static Context context(long seed, RegistryAccess registries,
                                   NoiseBasedChunkGenerator overworld, RandomState overworldState,
                                   LevelHeightAccessor overworldHeights) {
        Registry<StructureSet> sets = registries.lookupOrThrow(Registries.STRUCTURE_SET);
        Optional<Holder.Reference<StructureSet>> twinHolder = sets.get(
                ResourceKey.create(Registries.STRUCTURE_SET, Identifier.parse("murimcraft:demonic_nether_village")));
        if (twinHolder.isEmpty() || !(twinHolder.get().value().placement() instanceof TwinPlacement twin)) return null;
        List<Holder<Structure>> structures = new ArrayList<>();
        for (StructureSet.StructureSelectionEntry entry : twin.twinOf().value().structures())
            structures.add(entry.structure());
        return new Context(seed, twin, List.copyOf(structures), overworld, overworldState, overworldHeights);
    }

    // --- the verdict -----------------------------------------------------------
    /** Nether cell: the first admitted twin candidate's chunk origin, or empty. */
    public static Optional<End> site(Context ctx, int cellX, int cellZ) {
        if (ctx == null) return Optional.empty();
        // A cell covers CELL by CELL nether chunks. Candidates are tried z-major, and the first
        // admitted one wins, which keeps the site deterministic.
        int minNx = cellX * CELL, maxNx = minNx + CELL - 1;
        int minNz = cellZ * CELL, maxNz = minNz + CELL - 1;
        for (int nz = minNz; nz <= maxNz; nz++)
            for (int nx = minNx; nx <= maxNx; nx++) {
                Optional<ChunkPos> candidate = ctx.twin.candidate(ctx.seed, nx, nz);
                if (candidate.isEmpty() || !admits(ctx, candidate.get())) continue;
                // Chunk index shifted by 4 gives the block x and z of the chunk's minimum corner.
                return Optional.of(new End(nx << 4, nz << 4));
            }
        return Optional.empty();
    }

    /** The link across one cell-edge (axis 0: +x neighbour, axis 1: +z
     *  neighbour), keyed by the lower cell; empty when either site is missing
     *  or the two lie more than {@link #MAX_LINK} apart. */
    public static Optional<End[]> edge(Context ctx, int cellX, int cellZ, int axis) {
        End a = site(ctx, cellX, cellZ).orElse(null);
        int bx = cellX + (axis == 0 ? 1 : 0), bz = cellZ + (axis == 1 ? 1 : 0);
        End b = site(ctx, bx, bz).orElse(null);
        if (a == null || b == null) return Optional.empty();
        // Uses the same distance rule as ensure, so the survey counts agree with the links laid
        // during worldgen.
        if (Math.hypot(a.x() - b.x(), a.z() - b.z()) > MAX_LINK) return Optional.empty();
        return Optional.of(new End[] { a, b });
    }

    // --- the corridor ----------------------------------------------------------
    public record End(int x, int z) {}
    public record Floor(int y, boolean bridge) {}

    /** The planned road: its centreline, per-index deck block y and profile
     *  height (in half blocks), per-index bridge flags, the swept column table
     *  the laydown paints, and the number of spots the profile check flagged. */
    public record Corridor(List<int[]> centre, int[] deck, int[] half, boolean[] bridge,
                           Map<Long, RoadGeometry.Column> columns, int missed) {
        public static final Corridor EMPTY = new Corridor(List.of(), new int[0], new int[0], new boolean[0], Map.of(), 1);
    }

    /** Node to node: a straight cord, kept clear of both ends, its deck graded
     *  over the sampled floors, then swept, relaxed and checked. */
    public static Corridor plan(int ax, int az, int bx, int bz, BiFunction<Integer, Integer, Floor> columns) {
        double dx = bx - ax, dz = bz - az, len = Math.hypot(dx, dz);
        // Links shorter than 6 blocks are not planned; EMPTY has missed = 1, so the survey counts
        // them as failures.
        if (len < 6.0) return Corridor.EMPTY;
        // Clears at most CITADEL_CLEAR blocks off each end, and always leaves at least 6 blocks of
        // cord. Example: len 40 gives clear 17 and 6 blocks remain; len 100 gives clear 30.
        int clear = (int) Math.min(CITADEL_CLEAR, Math.max(0, (len - 6.0) / 2));
        double ux = dx / len, uz = dz / len;
        int x0 = (int) Math.round(ax + ux * clear), z0 = (int) Math.round(az + uz * clear);
        int x1 = (int) Math.round(bx - ux * clear), z1 = (int) Math.round(bz - uz * clear);
        List<int[]> centre = RoadGeometry.rasterize(List.of(new double[] { x0, z0 }, new double[] { x1, z1 }));
        if (centre.size() < 2) return Corridor.EMPTY;
        int n = centre.size();
        int[] ground = new int[n], floor = new int[n];
        boolean[] bridge = new boolean[n];
        for (int i = 0; i < n; i++) {
            Floor f = columns.apply(centre.get(i)[0], centre.get(i)[1]);
            int among = Mth.clamp(f.y(), MIN_Y, MAX_Y);
            ground[i] = among;
            bridge[i] = f.bridge();
            // Only bridge columns pin the profile's floor; ground columns get MIN_VALUE, which
            // leaves them free to be graded.
            floor[i] = f.bridge() ? among : Integer.MIN_VALUE;
        }
        double grade = RoadTier.ROAD.grade();
        int[] half = RoadGeometry.profile(ground, floor, SMOOTH, grade);
        int[] deck = new int[n];
        for (int i = 0; i < n; i++) {
            // Clamping after profiling keeps smoothing and grading from pushing the deck outside
            // MIN_Y..MAX_Y; the bounds are doubled because profile values are in half blocks.
            half[i] = Mth.clamp(half[i], MIN_Y * 2, MAX_Y * 2); // profile heights are in half blocks
            deck[i] = RoadGeometry.blockY(half[i]);
        }
        // Bridge columns are swept wider than ground columns: BRIDGE_HALF against ROAD_HALF on
        // each side.
        Map<Long, RoadGeometry.Column> swept = RoadGeometry.sweep(centre, half, i -> bridge[i] ? BRIDGE_HALF : ROAD_HALF);
        RoadGeometry.relax(swept, RoadTier.ROAD.maxStep(), RELAX_WINDOW);
        // Only the count of flagged spots is kept. The corridor is still returned and laid even
        // when missed is above zero.
        int missed = RoadProfileCheck.plan(swept, RoadTier.ROAD.maxStep(), RELAX_WINDOW).size();
        return new Corridor(centre, deck, half, bridge, java.util.Collections.unmodifiableMap(swept), missed);
    }

    /** A walkable floor from y 80 down → road deck there; else fluid below
     *  open air → bridge above it; else the highest walkable floor up to 110;
     *  else a bridge at 48. */
    public static Floor sample(NoiseColumn column) {
        // The first pass only looks from 80 down, so a floor in the lower half wins over a higher
        // shelf.
        for (int y = 80; y >= MIN_Y; y--)
            if (walkable(column, y)) return new Floor(y, false);
        for (int y = 80; y >= LAVA_SCAN_FLOOR; y--) {
            BlockState state = column.getBlock(y);
            // Open air above a fluid is skipped, so a lava sea under an air gap becomes a bridge.
            if (state.isAir()) continue;              // air under us → keep looking down
            if (fluid(column, y)) {
                int deck = Mth.clamp(y + LAVA_CLEAR, MIN_Y, MAX_Y);
                return new Floor(deck, true);         // span the sea
            }
            break;                                    // solid ground with no walkable floor above it
        }
        // Second floor search, reaching up to 110 and down to 32; a floor found below MIN_Y is
        // lifted to 40 by the clamp.
        for (int y = MAX_Y; y >= 32; y--)
            if (walkable(column, y)) return new Floor(Mth.clamp(y, MIN_Y, MAX_Y), false);
        // Nothing usable was found, so the column is treated as a bridge at 48.
        return new Floor(Mth.clamp(48, MIN_Y, MAX_Y), true);
    }

    // --- survey: a dry run over the cult area (no chunks generate) -------------
    public record Survey(int ends, int links, int missed) {}

    /** Standalone: offline worldgen built from primitives. */
    public static Survey survey(long seed, RegistryAccess registries,
                                 NoiseBasedChunkGenerator overworld, RandomState overworldState, LevelHeightAccessor overworldHeights,
                                 NoiseBasedChunkGenerator nether, RandomState netherState, LevelHeightAccessor netherHeights) {
        Context ctx = context(seed, registries, overworld, overworldState, overworldHeights);
        if (ctx == null) return new Survey(0, 0, 0);
        Map<Long, Floor> cache = new HashMap<>();
        // x & ~3 snaps both coordinates to a 4-block corner, so up to 16 columns share one noise
        // sample; in the negative direction it rounds toward negative infinity.
        BiFunction<Integer, Integer, Floor> columns = (x, z) -> cache.computeIfAbsent(pack(x & ~3, z & ~3),
                k -> sample(nether.getBaseColumn(x & ~3, z & ~3, netherHeights, netherState)));
        int ends = 0, links = 0, missed = 0;
        int[] w = cultCells(seed);
        for (int cx = w[0]; cx <= w[1]; cx++)
            for (int cz = w[2]; cz <= w[3]; cz++) {
                if (site(ctx, cx, cz).isPresent()) ends++;
                for (int axis = 0; axis < 2; axis++) {
                    Optional<End[]> edge = edge(ctx, cx, cz, axis);
                    if (edge.isEmpty()) continue;
                    End a = edge.get()[0], b = edge.get()[1];
                    Corridor lane = plan(a.x(), a.z(), b.x(), b.z(), columns);
                    links++;
                    // A link counts as failed when it planned empty or when the profile check
                    // flagged any spot.
                    if (lane.centre().size() < 2 || lane.missed() > 0) missed++;
                }
            }
        return new Survey(ends, links, missed);
    }

    // --- laydown ----------------------------------------------------------------
    public static int layChunk(WorldGenLevel wlevel, ChunkAccess chunk, ChunkGenerator generator) {
        if (suspended || wlevel.getLevel().dimension() != Level.NETHER) return 0;
        if (!(generator instanceof NoiseBasedChunkGenerator nether)) return 0;
        long begun = System.nanoTime();
        Memo memo = memo(wlevel.getLevel());
        if (memo == null) return 0;
        ChunkPos pos = chunk.getPos();
        // Every edge near this chunk is planned before anything is placed, so each chunk paints
        // its own slice of the same memoised corridor.
        List<EdgeKey> local = ensureTouching(memo, pos, nether, wlevel.getLevel().getChunkSource().randomState(), wlevel);
        int drawn = 0;
        int minX = pos.getMinBlockX(), maxX = pos.getMaxBlockX();
        int minZ = pos.getMinBlockZ(), maxZ = pos.getMaxBlockZ();
        for (EdgeKey key : local) {
            Corridor lane = memo.roads.get(key);
            if (lane != null) drawn += place(wlevel, lane, minX, maxX, minZ, maxZ, false);
        }
        long ms = (System.nanoTime() - begun) / 1_000_000;
        // Logs only slow chunks (25 ms or more) or chunks where something was drawn.
        if (ms >= 25 || drawn > 0) PerfLog.log("Nether roads: native chunk {},{} laid={} ms={}", pos.x(), pos.z(), drawn, ms);
        return drawn;
    }

    /** A bridged deck column on the cult-area links, preferring one with lava
     *  within 12 blocks below it; else the first bridged column found; empty
     *  when nothing bridges. Plans from the base noise only. */
    public static Optional<BlockPos> firstBridge(ServerLevel nether) {
        Context ctx = context(nether);
        if (ctx == null || !(nether.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator ng)) return Optional.empty();
        RandomState state = nether.getChunkSource().randomState();
        Map<Long, NoiseColumn> cachedColumns = new HashMap<>();
        // Unlike the other samplers, this one caches raw columns, not floors, so the lava scan
        // below can reuse them; sample runs again on every call.
        BiFunction<Integer, Integer, Floor> columns = (x, z) -> sample(cachedColumns.computeIfAbsent(pack(x & ~3, z & ~3),
                k -> ng.getBaseColumn(x & ~3, z & ~3, nether, state)));
        int[] w = cultCells(nether.getSeed());
        // bounded: plan at most 200 links
        int visited = 0;
        BlockPos fallback = null;
        for (int cx = w[0]; cx <= w[1] && visited < 200; cx++)
            for (int cz = w[2]; cz <= w[3] && visited < 200; cz++)
                for (int axis = 0; axis < 2 && visited < 200; axis++) {
                    Optional<End[]> edge = edge(ctx, cx, cz, axis);
                    if (edge.isEmpty()) continue;
                    visited++;
                    End a = edge.get()[0], b = edge.get()[1];
                    Corridor lane = plan(a.x(), a.z(), b.x(), b.z(), columns);
                    // Only every fourth centreline index is checked, to match the 4-block sample
                    // grid.
                    for (int i = 0; i < lane.centre().size(); i += 4)
                        if (lane.bridge()[i]) {
                            int x = lane.centre().get(i)[0], z = lane.centre().get(i)[1], gy = lane.deck()[i];
                            if (fallback == null) fallback = new BlockPos(x, gy, z); // first bridged column is the fallback
                            NoiseColumn column = cachedColumns.get(pack(x & ~3, z & ~3));
                            if (column == null) continue;
                            // The scan stops at LAVA_SCAN_FLOOR, so lava deeper than that never
                            // makes a column preferred.
                            for (int depth = 1; depth <= 12 && gy - depth >= LAVA_SCAN_FLOOR; depth++)
                                if (column.getBlock(gy - depth).is(Blocks.LAVA))
                                    return Optional.of(new BlockPos(x, gy, z));
                        }
                }
        return Optional.ofNullable(fallback);
    }

    /** Paint a corridor's column table, clipped to the given block bounds:
     *  nether bricks on bridges, a blackstone checkerboard on ground, fence
     *  rails along bridge edges, headroom cleared above, ground decks filled
     *  beneath and basalt piers under every sixth rail column. Returns the
     *  number of deck columns placed. */
    public static int place(LevelAccessor level, Corridor road, int minX, int maxX, int minZ, int maxZ, boolean replaceAny) {
        if (road.centre().size() < 2) return 0;
        boolean[] bridge = road.bridge();
        Map<Long, RoadGeometry.Column> field = road.columns();
        int drawn = 0;
        for (RoadGeometry.Column g : field.values()) {
            if (g.x() < minX || g.x() > maxX || g.z() < minZ || g.z() > maxZ) continue;
            int y = RoadGeometry.blockY(g.y());
            boolean slab = RoadGeometry.slab(g.y());
            // Decks at y 32 or below, or at 127 or above, are skipped, which keeps clear of the
            // floor and roof bedrock layers.
            if (y <= 32 || y >= 127) continue;
            BlockPos cap = new BlockPos(g.x(), y, g.z());
            // A slab deck also needs the block below it to be free, because that block is
            // overwritten with the full backing block.
            if (!free(level, cap, replaceAny) || (slab && !free(level, cap.below(), replaceAny))) continue;
            // The column index is capped at the last flag so a swept column whose index runs past
            // the centreline still reads a valid flag.
            boolean span = bridge[Math.min(g.index(), bridge.length - 1)];
            boolean edge = span && RoadGeometry.edge(field, g);
            // The checkerboard alternates on the parity of x + z. The + binds tighter than &, so
            // the whole sum is masked.
            boolean tile = (g.x() + g.z() & 1) == 0;
            BlockState back = span ? Blocks.NETHER_BRICKS.defaultBlockState()
                : tile ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                : Blocks.BLACKSTONE.defaultBlockState();
            if (slab) {
                level.setBlock(cap.below(), back, 2);
                BlockState top = span ? Blocks.NETHER_BRICK_SLAB.defaultBlockState()
                    : tile ? Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState()
                    : Blocks.BLACKSTONE_SLAB.defaultBlockState();
                // Heights that fall on a half block are drawn as a full backing block one below
                // plus a bottom slab at y.
                level.setBlock(cap, top.setValue(SlabBlock.TYPE, SlabType.BOTTOM), 2);
            } else level.setBlock(cap, back, 2);
            drawn++;
            // headroom: a rail on bridge edges, otherwise clear up to three blocks
            for (int dy = 1; dy <= 3 && cap.getY() + dy < 126; dy++) {
                BlockPos head = cap.above(dy);
                BlockState headState = level.getBlockState(head);
                if (headState.is(Blocks.BEDROCK)) break;
                if (dy == 1 && edge)
                    level.setBlock(head, Blocks.NETHER_BRICK_FENCE.defaultBlockState(), 2);
                else {
                    if (!replaceAny && !natural(headState)) break;
                    level.setBlock(head, Blocks.AIR.defaultBlockState(), 2);
                }
            }
            // ground decks: fill hollows directly beneath
            if (!span) for (int oy = slab ? 2 : 1; oy <= FILL && cap.getY() - oy > 32; oy++) {
                BlockPos under = cap.below(oy);
                BlockState below = level.getBlockState(under);
                if (!hollow(below)) break;
                level.setBlock(under, Blocks.BLACKSTONE.defaultBlockState(), 2);
            }
            // bridge piers under every sixth rail column
            if (edge && g.index() % 6 == 0) {
                for (int depth = slab ? 2 : 1; depth <= PILLAR_DEPTH && cap.getY() - depth > 4; depth++) {
                    BlockPos down = cap.below(depth);
                    BlockState hit = level.getBlockState(down);
                    if (hit.is(Blocks.BEDROCK) || !hollow(hit)) break;
                    level.setBlock(down, Blocks.BASALT.defaultBlockState(), 2);
                }
            }
        }
        return drawn;
    }

    // --- engine -----------------------------------------------------------------
    private static boolean free(LevelAccessor level, BlockPos pos, boolean replaceAny) {
        BlockState state = level.getBlockState(pos);
        // Block entities are never overwritten, even when replaceAny is set.
        if (state.is(Blocks.BEDROCK) || level.getBlockEntity(pos) != null) return false;
        return replaceAny || natural(state);
    }

    private static Memo memo(ServerLevel level) {
        // Lookup and creation share one lock so two threads on the same level cannot each build a
        // Context and store different memos. A null context is not cached, so it is tried again on
        // each call.
        synchronized (MEMOS) {
            Memo memo = MEMOS.get(level);
            if (memo != null) return memo;
            Context ctx = context(level);
            if (ctx == null) return null;
            memo = new Memo(ctx);
            MEMOS.put(level, memo);
            return memo;
        }
    }

    /** Plan every cell-edge whose extent, widened by {@link #MARGIN}, touches
     *  this chunk, and return their keys. */
    private static List<EdgeKey> ensureTouching(Memo memo, ChunkPos chunk, NoiseBasedChunkGenerator nether,
                                                 RandomState state, LevelHeightAccessor heights) {
        int cellBlocks = CELL * 16;
        int minX = chunk.getMinBlockX() - MARGIN, maxX = chunk.getMaxBlockX() + MARGIN;
        int minZ = chunk.getMinBlockZ() - MARGIN, maxZ = chunk.getMaxBlockZ() + MARGIN;
        // One cell lower on each axis is included because an edge keyed by cell c spans cells c
        // and c+1, so the edge from c-1 can reach into this range.
        int cx0 = Math.floorDiv(minX, cellBlocks) - 1, cx1 = Math.floorDiv(maxX, cellBlocks);
        int cz0 = Math.floorDiv(minZ, cellBlocks) - 1, cz1 = Math.floorDiv(maxZ, cellBlocks);
        // floors are sampled once per 4x4 column corner
        Map<Long, Floor> cache = new HashMap<>();
        BiFunction<Integer, Integer, Floor> columns = (x, z) -> cache.computeIfAbsent(pack(x & ~3, z & ~3),
                k -> sample(nether.getBaseColumn(x & ~3, z & ~3, heights, state)));
        List<EdgeKey> touched = new ArrayList<>();
        for (int cx = cx0; cx <= cx1; cx++)
            for (int cz = cz0; cz <= cz1; cz++)
                for (int axis = 0; axis < 2; axis++) {
                    if (!reaches(cx, cz, axis, chunk)) continue;
                    ensure(memo, cx, cz, axis, columns);
                    touched.add(new EdgeKey(cx, cz, axis));
                }
        return touched;
    }

    /** Whether the block extent of a cell-edge's two cells, widened by
     *  {@link #MARGIN}, overlaps the chunk. */
    private static boolean reaches(int cellX, int cellZ, int axis, ChunkPos chunk) {
        int cellBlocks = CELL * 16;
        // The extent covers both cells of the edge: two cells along the link axis and one across
        // it, each widened by MARGIN. Example: cellX 0 on axis 0 spans x from -48 to 128+48 = 176.
        int bx0 = cellX * cellBlocks - MARGIN, bx1 = (cellX + (axis == 0 ? 2 : 1)) * cellBlocks + MARGIN;
        int bz0 = cellZ * cellBlocks - MARGIN, bz1 = (cellZ + (axis == 1 ? 2 : 1)) * cellBlocks + MARGIN;
        return chunk.getMaxBlockX() >= bx0 && chunk.getMinBlockX() <= bx1
            && chunk.getMaxBlockZ() >= bz0 && chunk.getMinBlockZ() <= bz1;
    }

    /** Plan one cell-edge once, under a per-edge lock, recording it as a road
     *  or as absent. */
    private static void ensure(Memo memo, int cellX, int cellZ, int axis, BiFunction<Integer, Integer, Floor> columns) {
        EdgeKey key = new EdgeKey(cellX, cellZ, axis);
        // Fast path without the lock; the same check is repeated inside the lock because another
        // thread may have finished this edge between the two checks.
        if (memo.roads.containsKey(key) || memo.absent.contains(key)) return;
        // One lock object per edge, so planning one slow edge never holds up the others; the lock
        // objects stay in the map for the memo's lifetime.
        Object gate = memo.locks.computeIfAbsent(key, k -> new Object());
        synchronized (gate) {
            if (memo.roads.containsKey(key) || memo.absent.contains(key)) return;
            // Sites are cached per cell, and empty results too, so a cell shared by up to four
            // edges is judged only once.
            End node = memo.sites.computeIfAbsent(pack(cellX, cellZ),
                k -> site(memo.ctx, cellX, cellZ)).orElse(null);
            int bx = cellX + (axis == 0 ? 1 : 0), bz = cellZ + (axis == 1 ? 1 : 0);
            End other = memo.sites.computeIfAbsent(pack(bx, bz),
                k -> site(memo.ctx, bx, bz)).orElse(null);
            if (node == null || other == null
                    || Math.hypot(node.x() - other.x(), node.z() - other.z()) > MAX_LINK) {
                // Recording the edge as absent keeps later chunks from computing the sites and
                // distance for it again.
                memo.absent.add(key);
                return;
            }
            memo.roads.put(key, plan(node.x(), node.z(), other.x(), other.z(), columns));
        }
    }

    // --- eligibility --------------------------------------------------------------
    /** The nether cell window, six cells each way, around the cell holding the
     *  cult centre: min x, max x, min z, max z. */
    private static int[] cultCells(long seed) {
        int ccx = CultTerritory.centerX(seed), ccz = CultTerritory.centerZ(seed);
        // Overworld chunk to nether chunk, rounded to nearest by adding half of 8 before the floor
        // division. Example: overworld chunk 100 gives floorDiv(104, 8) = 13; chunk -5 gives
        // floorDiv(-1, 8) = -1.
        int obx = Math.floorDiv((ccx >> 4) + 4, 8), obz = Math.floorDiv((ccz >> 4) + 4, 8);
        int ncx = Math.floorDiv(obx, CELL), ncz = Math.floorDiv(obz, CELL);
        int margin = 6;
        return new int[] { ncx - margin, ncx + margin, ncz - margin, ncz + margin };
    }

    /** True when a village of one of the twin's structures could stand at this
     *  overworld chunk: far enough from spawn, inside a road region, accepted
     *  by the culture gate, on land at or above 63, and in a fitting biome. */
    private static boolean admits(Context ctx, ChunkPos chunk) {
        int x = chunk.getMinBlockX(), z = chunk.getMinBlockZ();
        // Overworld chunks whose minimum corner lies within 320 blocks of the origin are never
        // admitted.
        if (Math.hypot(x, z) < 320.0) return false;
        if (RoadNetwork.region(ctx.seed, x, z) < 0) return false;
        if (!CultTerritory.accepts("outpost", ctx.seed, chunk.x(), chunk.z())) return false;
        int[] range;
        // The corner height cache is a plain HashMap that is filled as a side effect, so calls
        // from several worldgen threads are serialised here.
        synchronized (ctx.corners) {
            range = NoiseHeights.approx(ctx.overworld, x, z, ctx.overworldHeights, ctx.overworldState, ctx.corners);
        }
        // Rejects land below 63, and also any chunk where range[1] exceeds range[0], so only the
        // range shapes NoiseHeights accepts as flat enough get through.
        if (range[0] < 63 || range[1] > range[0]) return false;
        Holder<Biome> biome = ctx.overworld.getBiomeSource().createUncachedResolver(ctx.overworldState)
            .getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(Math.max(80, range[0])), QuartPos.fromBlock(z));
        for (Holder<Structure> structure : ctx.structures)
            if (structure.value().biomes().contains(biome)) return true;
        return false;
    }

    // --- column facts -------------------------------------------------------------
    private static boolean walkable(NoiseColumn column, int y) {
        return solid(column, y) && !column.getBlock(y).is(Blocks.BEDROCK)
            && !solid(column, y + 1) && !solid(column, y + 2) && !fluid(column, y + 1);
    }

    private static boolean solid(NoiseColumn column, int y) {
        BlockState state = column.getBlock(y);
        return !state.isAir() && state.getFluidState().isEmpty();
    }

    private static boolean fluid(NoiseColumn column, int y) {
        return !column.getBlock(y).getFluidState().isEmpty();
    }

    /** Natural nether terrain or replaceable space; never bedrock. */
    private static boolean natural(BlockState state) {
        if (state.is(Blocks.BEDROCK)) return false;
        // Solid, non-replaceable blocks pass only if they are on the nether terrain list. Air,
        // fluids and replaceable blocks always pass.
        if (!state.isAir() && state.getFluidState().isEmpty() && !state.canBeReplaced()) {
            return state.is(Blocks.NETHERRACK) || state.is(Blocks.BASALT) || state.is(Blocks.BLACKSTONE)
                || state.is(Blocks.SOUL_SAND) || state.is(Blocks.SOUL_SOIL) || state.is(Blocks.GRAVEL)
                || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CRIMSON_NYLIUM) || state.is(Blocks.WARPED_NYLIUM)
                || state.is(Blocks.GLOWSTONE) || state.is(Blocks.NETHER_GOLD_ORE)
                || state.is(Blocks.NETHER_QUARTZ_ORE) || state.is(Blocks.ANCIENT_DEBRIS)
                || state.is(BlockTags.BASE_STONE_NETHER);
        }
        return true;
    }

    private static boolean hollow(BlockState state) {
        return state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced();
    }

    /**
     * Packs two ints into one key: x in the high 32 bits, z masked to its low 32 bits so a
     * negative z cannot sign-extend over x. Example: (1, -1) gives 0x00000001FFFFFFFF.
     */
    private static long pack(int x, int z) { return (long) x << 32 ^ (z & 0xffffffffL); }
}
