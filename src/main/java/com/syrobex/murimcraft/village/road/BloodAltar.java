package com.syrobex.murimcraft.village.road;

import com.mojang.datafixers.util.Pair;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.perf.PerfLog;
import com.syrobex.murimcraft.world.ExactColumns;
import com.syrobex.murimcraft.world.NoiseHeights;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;

/**
 * Places the cult village's blood altar.
 *
 * During jigsaw assembly the altar is ordered first in its pool (or dropped once one is
 * placed), and candidate boxes are checked against the terrain floor. When assembly ends
 * without an altar, {@link #placeFallback} searches a grounded, dry pad beside the village.
 * State is per thread and re-entrant across nested {@link #enter}/{@link #leave} calls.
 */
public final class BloodAltar {

    public static final Identifier TEMPLATE =
        Identifier.fromNamespaceAndPath("murimcraft", "village/demonic_village/poi/blood_altar");
    /** Pool the altar element is looked up in when none was seen during assembly. */
    private static final Identifier POIS =
        Identifier.fromNamespaceAndPath("murimcraft", "village/demonic_village/pois");
    private static final String CULT_VILLAGE = "village/demonic_village/";

    /** Deepest the floor under a footprint sample may lie below the altar's floor. */
    public static final int FOUNDATION = 24;
    public static final int MARGIN = 16;
    public static final int GAP = 1;
    public static final int STEP = 2;

    public static final int CHUNK_REACH = 7;
    /** Floor relief thresholds by which fallback candidates are ranked. */
    private static final int[] BANDS = {2, 4, 8};

    /** Number of ranked candidates whose columns are prefetched together. */
    private static final int PREFETCH_BATCH = 32;

    private static final ThreadLocal<List<?>> PIECES = new ThreadLocal<>();
    /** Column cache shared for the rest of this assembly. */
    private static final ThreadLocal<Columns> COLUMNS = new ThreadLocal<>();
    private static final boolean FORCE_FALLBACK = Boolean.getBoolean("murimcraft.bloodAltarFallback");

    /** Origin of the last cult village for which no altar pad was found. */
    private static final ThreadLocal<BlockPos> MISSED = new ThreadLocal<>();

    private BloodAltar() {}

    /** Read-and-clear {@link #MISSED}. */
    public static BlockPos takeMiss() {
        BlockPos miss = MISSED.get();
        MISSED.remove();
        return miss;
    }

    /** True for a single-pool element using the blood-altar template. */
    public static boolean isAltar(StructurePoolElement element) {
        return element instanceof SinglePoolElement single
            && TEMPLATE.equals(single.getTemplateLocation());
    }

    /** Nesting depth of {@link #enter}; state is set and cleared at the outermost level. */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    /** Set while road ends are to be rejected. */
    private static final ThreadLocal<Boolean> REJECT_ROAD_ENDS = new ThreadLocal<>();

    public static void enter(List<?> pieces) {
        int depth = DEPTH.get();
        if (depth == 0) {
            // Only the outermost enter records its list, so nested calls keep reading the same
            // assembly's pieces.
            PIECES.set(pieces);
        }
        DEPTH.set(depth + 1);
    }

    public static void leave() {
        int depth = DEPTH.get() - 1;
        // All per-thread state is cleared only when the outermost leave returns depth to zero.
        // Using <= 0 also covers a leave called without a matching enter.
        if (depth <= 0) {
            long[] st = STATS.get();
            Columns cols = COLUMNS.get();
            if ((st[0] > 0 || st[2] > 0) && PerfLog.enabled()) {
                // The stats are logged only if this assembly ran road-end checks or a fallback.
                // st[3] is unpacked into its ranked count (low 32 bits) and its exact-check count
                // (high 32 bits).
                PerfLog.log("MURIM_PERF altar road_end_checks={} road_end_ms={} fallback_ms={} candidates={} exact_checked={} chunks_swept={}",
                    st[0], String.format(Locale.ROOT, "%.1f", st[1] / 1e6),
                    String.format(Locale.ROOT, "%.1f", st[2] / 1e6),
                    st[3] & 0xFFFFFFFFL, st[3] >>> 32,
                    cols == null || cols.dense == null ? -1 : cols.dense.chunksSwept());
            }
            STATS.remove();
            COLUMNS.remove();
            DEPTH.remove();
            PIECES.remove();
            SEEN.remove();
        } else {
            DEPTH.set(depth);
        }
    }

    public static boolean outermost() {
        return DEPTH.get() == 1;
    }

    public static void rejectRoadEnds(boolean on) {
        if (on) {
            REJECT_ROAD_ENDS.set(true);
        } else {
            REJECT_ROAD_ENDS.remove();
        }
    }

    /** Also forced on by the {@code murimcraft.bloodAltarFallback} system property. */
    public static boolean rejectRoadEnds() {
        // The system property forces rejection on for every thread, whatever was set here.
        return FORCE_FALLBACK || Boolean.TRUE.equals(REJECT_ROAD_ENDS.get());
    }

    public static boolean assembling() {
        return PIECES.get() != null;
    }

    /** True once the current assembly's pieces contain an altar. */
    public static boolean alreadyPlaced() {
        List<?> pieces = PIECES.get();
        if (pieces == null) {
            return false;
        }
        for (Object piece : pieces) {
            if (piece instanceof PoolElementStructurePiece pool && isAltar(pool.getElement())) {
                return true;
            }
        }
        return false;
    }

    // ---- ordering -----------------------------------------------------------------

    /** First altar element met in a pool this assembly, reused by the fallback. */
    private static final ThreadLocal<StructurePoolElement> SEEN = new ThreadLocal<>();

    /** Puts one altar element first, or drops all of them when an altar is already placed. */
    public static List<StructurePoolElement> order(List<StructurePoolElement> shuffled, boolean alreadyPlaced) {
        StructurePoolElement altar = null;
        List<StructurePoolElement> rest = new ArrayList<>();
        for (StructurePoolElement element : shuffled) {
            if (isAltar(element)) {
                // Only the first altar element met during this assembly is kept, and altarElement
                // reuses it in preference to the pool lookup.
                if (SEEN.get() == null) {
                    SEEN.set(element);
                }
                if (altar == null) {
                    altar = element;
                }
            } else {
                rest.add(element);
            }
        }
        // With no altar present, the caller's list is returned unchanged rather than copied.
        if (altar == null) {
            return shuffled;
        }
        if (alreadyPlaced) {
            // Once an altar is placed, every altar element is dropped, so a second altar cannot be
            // chosen.
            return rest;
        }
        List<StructurePoolElement> ordered = new ArrayList<>(rest.size() + 1);
        ordered.add(altar);
        ordered.addAll(rest);
        return ordered;
    }

    // ---- geometry -----------------------------------------------------------------

    /**
     * True when no corner, edge midpoint or centre of the box has its floor more than
     * {@link #FOUNDATION} below the box floor, and the centre's floor is at most two above it.
     */
    public static boolean grounded(ChunkGenerator gen, LevelHeightAccessor heights, RandomState state, BoundingBox box) {
        return grounded(columns(gen, heights, state), box);
    }

    private static boolean grounded(Column column, BoundingBox box) {
        int floor = box.minY();
        int cx = (box.minX() + box.maxX()) / 2;
        int cz = (box.minZ() + box.maxZ()) / 2;
        int[] xs = {box.minX(), box.maxX(), cx};
        int[] zs = {box.minZ(), box.maxZ(), cz};
        for (int x : xs) {
            for (int z : zs) {
                // A sample whose floor lies more than FOUNDATION (24) below the box floor fails
                // the box. For example, a box floor of 70 needs every sample's floor at 46 or
                // higher.
                if (floor - column.floor(x, z) > FOUNDATION) {
                    return false;
                }
            }
        }
        // The centre floor may rise at most two blocks above the box floor. With box floor 70, a
        // centre floor of 72 passes and 73 fails.
        return column.floor(cx, cz) <= floor + 2;
    }

    /**
     * Per-thread counters: [0] road-end checks, [1] road-end nanos, [2] fallback nanos,
     * [3] candidates ranked (low half) and exactly checked (high half).
     */
    private static final ThreadLocal<long[]> STATS = ThreadLocal.withInitial(() -> new long[4]);

    /** Same check for an AABB, whose max corners are exclusive. */
    public static boolean grounded(ChunkGenerator gen, LevelHeightAccessor heights, RandomState state, AABB world) {
        long t0 = System.nanoTime();
        try {
            return groundedBox(gen, heights, state, world);
        } finally {
            long[] st = STATS.get(); st[0]++; st[1] += System.nanoTime() - t0;
        }
    }

    private static boolean groundedBox(ChunkGenerator gen, LevelHeightAccessor heights, RandomState state, AABB world) {
        int minX = (int) Math.floor(world.minX);
        int minZ = (int) Math.floor(world.minZ);
        int floor = (int) Math.floor(world.minY);
        // AABB max coordinates are exclusive, so maxX 10.0 becomes block 9 in the inclusive
        // BoundingBox.
        int maxX = (int) Math.floor(world.maxX) - 1;
        int maxZ = (int) Math.floor(world.maxZ) - 1;
        return grounded(gen, heights, state, new BoundingBox(minX, floor, minZ, maxX, floor, maxZ));
    }

    /** Topmost solid block of the column, from OCEAN_FLOOR_WG minus one. */
    public static int oceanFloor(ChunkGenerator gen, LevelHeightAccessor heights, RandomState state, int x, int z) {
        return gen.getFirstFreeHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, state) - 1;
    }

    /** Floor heights of terrain columns. */
    public interface Column {
        /** OCEAN_FLOOR_WG, minus one. */
        int floor(int x, int z);

        /** True when no water stands above the floor. */
        boolean dry(int x, int z);

        /** Cheaper estimate of the floor, used only for ranking. */
        default int roughFloor(int x, int z) { return floor(x, z); }

        /** Lets an implementation load the given columns in one batch before they are read. */
        default void prefetch(int[] xs, int[] zs, int n) {}
    }

    public record Pad(int x, int y, int z) {}

    private record Candidate(int x, int z, int band, int outside, long score) {}

    /**
     * Finds a dry pad near the occupied boxes, within {@link #CHUNK_REACH} chunks of the
     * anchor, ranked by floor relief, then inside-the-village first, then distance to its centre.
     */
    public static Pad findPad(List<BoundingBox> occupied, int anchorX, int anchorZ, int sizeX, int sizeY, int sizeZ,
            Column column) {
        return findPad(occupied, anchorX, anchorZ, sizeX, sizeY, sizeZ, column, Set.of());
    }

    private static Pad findPad(List<BoundingBox> occupied, int anchorX, int anchorZ, int sizeX, int sizeY, int sizeZ,
            Column column, Set<Long> skip) {
        // An empty village or a non-positive size yields no pad.
        if (occupied.isEmpty() || sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
            return null;
        }
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BoundingBox box : occupied) {
            minX = Math.min(minX, box.minX());
            minZ = Math.min(minZ, box.minZ());
            maxX = Math.max(maxX, box.maxX());
            maxZ = Math.max(maxZ, box.maxZ());
        }
        int xStart = minX - MARGIN;
        int zStart = minZ - MARGIN;
        // The last start is chosen so the footprint's far edge ends exactly MARGIN past the
        // village. For example, maxX 100 and sizeX 5 give xEnd 112, a footprint of 112..116.
        int xEnd = maxX + MARGIN - (sizeX - 1);
        int zEnd = maxZ + MARGIN - (sizeZ - 1);
        // A footprint wider than the village plus both margins leaves no start position.
        if (xStart > xEnd || zStart > zEnd) {
            return null;
        }
        // The shift floors toward negative infinity, so anchor -1 falls in chunk -1, not chunk 0.
        int scx = anchorX >> 4;
        int scz = anchorZ >> 4;
        int villageX = (minX + maxX) / 2;
        int villageZ = (minZ + maxZ) / 2;
        List<Candidate> ranked = new ArrayList<>();
        for (int x = xStart; x <= xEnd; x += STEP) {
            for (int z = zStart; z <= zEnd; z += STEP) {
                if (skip.contains(key(x, z)) || chunkReach(x, z, sizeX, sizeZ, scx, scz) > CHUNK_REACH
                        || blocked(occupied, x, z, sizeX, sizeZ)) {
                    continue;
                }
                int[] rough = footprint(column, x, z, sizeX, sizeZ, true);
                if (rough == null) {
                    continue;
                }
                int band = 0;
                // Band from rough relief (max minus min): 0 to 2 gives band 0, 3 to 4 gives 1, 5
                // to 8 gives 2, and anything above 8 gives 3.
                while (band < BANDS.length && rough[1] - rough[0] > BANDS[band]) {
                    band++;
                }
                int cx = x + sizeX / 2;
                int cz = z + sizeZ / 2;
                // The squared distance is computed in long, because the product of two large int
                // offsets can overflow int.
                long score = (long) (cx - villageX) * (cx - villageX) + (long) (cz - villageZ) * (cz - villageZ);
                // A candidate counts as inside only if its whole footprint lies within the
                // bounding rectangle of the occupied boxes; inside candidates sort first.
                boolean inVillage = x >= minX && z >= minZ && x + sizeX - 1 <= maxX && z + sizeZ - 1 <= maxZ;
                ranked.add(new Candidate(x, z, band, inVillage ? 0 : 1, score));
            }
        }
        // The final x and z keys break ties between equal scores, so the ranking, and with it the
        // chosen pad, does not depend on insertion order.
        ranked.sort(Comparator.comparingInt(Candidate::band).thenComparingInt(Candidate::outside)
            .thenComparingLong(Candidate::score).thenComparingInt(Candidate::x)
            .thenComparingInt(Candidate::z));
        int widest = BANDS[BANDS.length - 1];
        // This adds to the low half of the packed counter; exact checks go into the high half
        // below.
        STATS.get()[3] += ranked.size();
        for (int ci = 0; ci < ranked.size(); ci++) {
            Candidate c = ranked.get(ci);
            // Each prefetch covers candidates ci through ci+31, the batch this loop is about to
            // read exactly. With a batch of 32, it runs at ci = 0, 32, 64 and so on.
            if (ci % PREFETCH_BATCH == 0) {
                prefetch(column, ranked, ci, sizeX, sizeZ);
            }
            // Exact checks are counted in the high half of the counter.
            STATS.get()[3] += 1L << 32;
            int[] exact = footprint(column, c.x(), c.z(), sizeX, sizeZ, false);
            // Candidates are ranked by the rough floor, so the exact relief is checked again here.
            // A pad is accepted only if its relief is within the widest band (8) and all nine
            // samples are dry.
            if (exact != null && exact[1] - exact[0] <= widest
                    && dryFootprint(column, c.x(), c.z(), sizeX, sizeZ)) {
                // The pad's y is the highest exact floor sample, so the altar floor sits on the
                // tallest point of its footprint. The lower samples then only need to pass
                // grounded's FOUNDATION depth limit.
                return new Pad(c.x(), exact[1], c.z());
            }
        }
        return null;
    }

    private static void prefetch(Column column, List<Candidate> ranked, int from, int sizeX, int sizeZ) {
        int to = Math.min(ranked.size(), from + PREFETCH_BATCH);
        int n = 0;
        // Nine samples per candidate, at the same corner, edge-midpoint and centre points that
        // footprint and dryFootprint read.
        int[] xs = new int[(to - from) * 9];
        int[] zs = new int[xs.length];
        for (int i = from; i < to; i++) {
            Candidate c = ranked.get(i);
            for (int sx : new int[] {c.x(), c.x() + sizeX - 1, c.x() + (sizeX - 1) / 2}) {
                for (int sz : new int[] {c.z(), c.z() + sizeZ - 1, c.z() + (sizeZ - 1) / 2}) {
                    xs[n] = sx;
                    zs[n++] = sz;
                }
            }
        }
        column.prefetch(xs, zs, n);
    }

    /** Adds an altar piece beside a cult village that was assembled without one. */
    public static void placeFallback(List<? super PoolElementStructurePiece> pieces,
            Registry<StructureTemplatePool> pools, ChunkGenerator gen, LevelHeightAccessor heights, RandomState state,
            StructureTemplateManager templates, LiquidSettings liquids) {
        long t0 = System.nanoTime();
        try {
            placeFallbackTimed(pieces, pools, gen, heights, state, templates, liquids);
        } finally {
            STATS.get()[2] += System.nanoTime() - t0;
        }
    }

    private static void placeFallbackTimed(List<? super PoolElementStructurePiece> pieces,
            Registry<StructureTemplatePool> pools, ChunkGenerator gen, LevelHeightAccessor heights, RandomState state,
            StructureTemplateManager templates, LiquidSettings liquids) {
        // The fallback runs only for a cult village that still has no altar and whose start piece
        // is not from the orthodox centre pool.
        if (templates == null || containsAltar(pieces) || !cultVillage(pieces) || orthodox(pieces, pools)) {
            return;
        }
        StructurePoolElement altar = altarElement(pools);
        if (altar == null) {
            return;
        }
        List<BoundingBox> occupied = new ArrayList<>();
        PoolElementStructurePiece first = null;
        for (Object piece : pieces) {
            if (piece instanceof PoolElementStructurePiece pool) {
                if (first == null) {
                    first = pool;
                }
                occupied.add(pool.getBoundingBox());
            }
        }
        // With no pool piece there is no origin to anchor the search to, so nothing is placed.
        if (first == null) {
            return;
        }
        Vec3i size = altar.getSize(templates, Rotation.NONE);
        BlockPos origin = first.getPosition();
        Column column = columns(gen, heights, state);
        Set<Long> rejected = new HashSet<>();
        // Each rejected pad's origin goes into the skip set, so every later findPad returns a
        // different candidate. The loop ends because the candidate grid is finite; when it runs
        // out, the miss is recorded and the method returns.
        while (true) {
            Pad pad = findPad(occupied, origin.getX(), origin.getZ(), size.getX(), size.getY(), size.getZ(),
                column, rejected);
            if (pad == null) {
                // The origin is recorded for takeMiss, which reads and clears it for this thread.
                MISSED.set(origin.immutable());
                Murimcraft.LOGGER.warn("Cult village at {} has no grounded blood-altar pad; it stands without an altar",
                    origin);
                return;
            }
            BlockPos pos = new BlockPos(pad.x(), pad.y(), pad.z());
            BoundingBox box = altar.getBoundingBox(templates, pos, Rotation.NONE);
            boolean overlaps = false;
            for (BoundingBox other : occupied) {
                if (box.intersects(other)) {
                    overlaps = true;
                    break;
                }
            }
            // The pad is checked again against the real template box, because its size and offset
            // can differ from the footprint findPad sampled.
            if (!overlaps && grounded(column, box)) {
                pieces.add(new PoolElementStructurePiece(templates, altar, pos, altar.getGroundLevelDelta(),
                    Rotation.NONE, box, liquids));
                PerfLog.log("cult village blood altar fallback at {}", pos);
                return;
            }
            rejected.add(key(pad.x(), pad.z()));
        }
    }

    private static boolean containsAltar(List<?> pieces) {
        for (Object piece : pieces) {
            if (piece instanceof PoolElementStructurePiece pool && isAltar(pool.getElement())) {
                return true;
            }
        }
        return false;
    }

    private static boolean cultVillage(List<?> pieces) {
        for (Object piece : pieces) {
            if (piece instanceof PoolElementStructurePiece pool
                    && pool.getElement() instanceof SinglePoolElement single
                    && single.getTemplateLocation().getPath().startsWith(CULT_VILLAGE)) {
                return true;
            }
        }
        return false;
    }

    private static final Identifier ORTHODOX_CENTRE =
        Identifier.fromNamespaceAndPath("murimcraft", "village/orthodox_village/center");

    /** True when the start piece comes from the orthodox village centre pool. */
    static boolean orthodox(List<?> pieces, Registry<StructureTemplatePool> pools) {
        // The start piece is taken to be element 0 of the list.
        if (pools == null || pieces.isEmpty() || !(pieces.get(0) instanceof PoolElementStructurePiece start)) {
            return false;
        }
        StructureTemplatePool pool = pools.getValue(ResourceKey.create(Registries.TEMPLATE_POOL, ORTHODOX_CENTRE));
        if (pool == null) {
            return false;
        }
        for (Pair<StructurePoolElement, Integer> entry : pool.getTemplates()) {
            // Elements are matched by identity with the pool's own instances, not by equality.
            if (entry.getFirst() == start.getElement()) {
                return true;
            }
        }
        return false;
    }

    private static StructurePoolElement altarElement(Registry<StructureTemplatePool> pools) {
        StructurePoolElement seen = SEEN.get();
        if (seen != null) {
            return seen;
        }
        if (pools == null) {
            return null;
        }
        StructureTemplatePool pool = pools.getValue(ResourceKey.create(Registries.TEMPLATE_POOL, POIS));
        if (pool == null) {
            return null;
        }
        for (Pair<StructurePoolElement, Integer> entry : pool.getTemplates()) {
            if (isAltar(entry.getFirst())) {
                return entry.getFirst();
            }
        }
        return null;
    }

    /**
     * Cached column reads: an exact dense sampler on noise-based generators, heightmap
     * probes memoised per column otherwise.
     */
    private static final class Columns implements Column {
        final ChunkGenerator gen;
        final LevelHeightAccessor heights;
        final RandomState state;
        final ExactColumns dense;
        /** Surface and ocean floor per column, used when there is no dense sampler. */
        private final Map<Long, int[]> plain;

        Columns(ChunkGenerator gen, LevelHeightAccessor heights, RandomState state) {
            this.gen = gen; this.heights = heights; this.state = state;
            // The dense sampler is built only for noise-based generators. Every other generator
            // falls back to memoised heightmap probes.
            this.dense = gen instanceof NoiseBasedChunkGenerator noise
                ? new ExactColumns(noise, heights, state) : null;
            this.plain = dense == null ? new HashMap<>() : null;
        }

        private final Map<Long, Double> corners = new HashMap<>();
        private final Map<Long, Integer> rough = new HashMap<>();

        @Override public int roughFloor(int x, int z) {
            // Rough floors on noise-based generators come from NoiseHeights.approx, memoised per
            // column and sharing the corner cache across calls.
            return gen instanceof NoiseBasedChunkGenerator noise
                ? rough.computeIfAbsent(key(x, z),
                    k -> NoiseHeights.approx(noise, x, z, heights, state, corners)[0])
                : floor(x, z);
        }

        @Override public void prefetch(int[] xs, int[] zs, int n) {
            if (dense != null) {
                dense.prefetch(xs, zs, n);
            }
        }

        @Override public int floor(int x, int z) {
            if (dense != null) {
                return dense.oceanFloor(x, z) - 1;
            }
            return plain(x, z)[1];
        }

        @Override public boolean dry(int x, int z) {
            if (dense != null) {
                // A column is dry when its surface and its ocean floor coincide, meaning nothing
                // but air stands above the solid floor.
                return dense.surface(x, z) == dense.oceanFloor(x, z);
            }
            int[] p = plain(x, z);
            return p[0] == p[1];
        }

        private int[] plain(int x, int z) {
            return plain.computeIfAbsent(key(x, z), k ->
                new int[] {
                    gen.getFirstFreeHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heights, state) - 1,
                    oceanFloor(gen, heights, state, x, z)
                });
        }
    }

    /** Reuses this assembly's cache when it was built for the same generator, heights and state. */
    private static Columns columns(ChunkGenerator gen, LevelHeightAccessor heights, RandomState state) {
        Columns c = COLUMNS.get();
        // The cache is reused only for the identical generator, heights and state objects. It is
        // stored for later calls only while an assembly is active, so outside one each call gets a
        // fresh cache.
        if (c == null || c.gen != gen || c.heights != heights || c.state != state) {
            c = new Columns(gen, heights, state);
            if (assembling()) {
                COLUMNS.set(c);
            }
        }
        return c;
    }

    /** Min and max floor over the footprint's corners, edge midpoints and centre; null if any is unknown. */
    private static int[] footprint(Column column, int x, int z, int sizeX, int sizeZ, boolean rough) {
        int[] xs = {x, x + sizeX - 1, x + (sizeX - 1) / 2};
        int[] zs = {z, z + sizeZ - 1, z + (sizeZ - 1) / 2};
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int sx : xs) {
            for (int sz : zs) {
                int floor = rough ? column.roughFloor(sx, sz) : column.floor(sx, sz);
                // Integer.MIN_VALUE marks an unknown floor; a single unknown sample drops the
                // whole candidate.
                if (floor == Integer.MIN_VALUE) {
                    return null;
                }
                low = Math.min(low, floor);
                high = Math.max(high, floor);
            }
        }
        return new int[] {low, high};
    }

    private static boolean dryFootprint(Column column, int x, int z, int sizeX, int sizeZ) {
        int[] xs = {x, x + sizeX - 1, x + (sizeX - 1) / 2};
        int[] zs = {z, z + sizeZ - 1, z + (sizeZ - 1) / 2};
        for (int sx : xs) {
            for (int sz : zs) {
                if (!column.dry(sx, sz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Packs x and z into one long. */
    private static long key(int x, int z) {
        // x fills the high 32 bits and z the low 32. z is masked first so a negative z does not
        // sign-extend over x: key(1, -1) is 0x00000001FFFFFFFF and key(0, -1) is
        // 0x00000000FFFFFFFF, so the two stay distinct.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /** True if the footprint, grown by {@link #GAP}, touches an occupied box. */
    private static boolean blocked(List<BoundingBox> occupied, int x, int z, int sizeX, int sizeZ) {
        // The footprint grows by GAP on every side, so an accepted pad leaves at least one free
        // block between itself and every occupied box.
        int x0 = x - GAP, z0 = z - GAP, x1 = x + sizeX - 1 + GAP, z1 = z + sizeZ - 1 + GAP;
        for (BoundingBox box : occupied) {
            if (x1 >= box.minX() && x0 <= box.maxX() && z1 >= box.minZ() && z0 <= box.maxZ()) {
                return true;
            }
        }
        return false;
    }

    private static int chunkReach(int x, int z, int sizeX, int sizeZ, int scx, int scz) {
        // Chebyshev distance in chunks from the anchor chunk, taken over both edges of the
        // footprint, so no part of the altar lies more than CHUNK_REACH chunks away.
        return Math.max(
            Math.max(Math.abs((x >> 4) - scx), Math.abs(((x + sizeX - 1) >> 4) - scx)),
            Math.max(Math.abs((z >> 4) - scz), Math.abs(((z + sizeZ - 1) >> 4) - scz)));
    }
}
