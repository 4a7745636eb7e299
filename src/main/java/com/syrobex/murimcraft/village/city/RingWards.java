package com.syrobex.murimcraft.village.city;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BeetrootBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The inside of a city: a street grid and, between the streets, quadrants cut into plots. Each
 * plot carries at most one building, or is a garden, grove, market, utility yard or wild ground.
 *
 * <p>Streets are laid first in every chunk, then the plots that reach the chunk are painted and
 * their buildings placed, clipped to the chunk.
 */
public final class RingWards {

    private RingWards() {}

    /** Cell spacing of the street grid. */
    public static final int CELL = 128;
    /** Street width. */
    public static final int LANE = 3;
    /** Nominal offset of the secondary street within a cell. */
    public static final int CROSS = 62;
    /** Line wander. */
    static final int JITTER = 14;
    /** Wander of the secondary street. */
    static final int CROSS_JITTER = LANE + 7;
    /** Depth of the street band between the plots and the wall. */
    public static final int STREET = 10;

    /** The bespoke utility buildings a cell may carry. */
    public enum Use {KITCHEN, GRANARY, WELL, STABLE}

    /** What may stand on a column of land. */
    public enum Mark {
        NONE, LANE, YARD, BUILDING, GARDEN, FIELD,
        /** The bespoke utility footprints. */
        KITCHEN, GRANARY, WELL, STABLE,
        /** The market: an open square of stalls. */
        MARKET,
        /** A stand of planted trees, or wild ground. */
        GROVE
    }

    /** What a plot is used for. */
    public enum Lot {
        /** Ground outside the city's open land: planted, nothing built. */
        WILD,
        /** Houses and shops. */
        HOUSE,
        /** A double plot holding one of the halls. */
        HALL,
        /** Beds, paths and planting. */
        GARDEN,
        /** Crops and water, painted as a garden. */
        FIELD,
        /** One bespoke utility building; the rest of the plot is yard. */
        UTILITY,
        /** Stalls around a fountain. */
        MARKET,
        /** A stand of planted trees. */
        GROVE
    }

    /** A utility building: the centre of its footprint and its use. */
    public record Spot(int x, int z, Use use) {}

    /** A rectangle: its corner and its size. */
    public record Box(int x, int z, int w, int d) {}

    /**
     * One plot: its rectangle of land, what it holds, and, when it holds a building, the
     * rectangle the building stands on.
     */
    public record Plot(int x0, int z0, int w, int d, Lot lot, Direction facing,
                       String module, int turns, int bx, int bz, int bw, int bd, Use use,
                       long hash) {
        public boolean contains(int x, int z) {
            return x >= x0 && z >= z0 && x < x0 + w && z < z0 + d;
        }
        /** Whether (x, z) sits under this plot's building. */
        public boolean inBuilding(int x, int z) {
            return bw > 0 && x >= bx && z >= bz && x < bx + bw && z < bz + bd;
        }
        /** Whether (x, z) is on the plot's outer ring, where the dividing wall goes. */
        boolean edge(int x, int z) {
            return x == x0 || z == z0 || x == x0 + w - 1 || z == z0 + d - 1;
        }
    }

    /** Footprints of the utility buildings, before rotation. */
    private static final Box KITCHEN = new Box(0, 0, 11, 9);
    private static final Box GRANARY = new Box(0, 0, 13, 11);
    private static final Box WELL    = new Box(0, 0, 7, 7);
    private static final Box STABLE  = new Box(0, 0, 13, 11);

    /**
     * Modules for plots on the street, weighted by repetition because the seeded pick is
     * uniform. Which ones exist and how big they are is {@link CityModules}'s business.
     */
    private static final List<String> HOUSES = List.of(
            "house_xs", "house_xs", "house_xs",
            "house_s",  "house_s",  "house_s",
            "house_w",  "house_w",  "house_w",
            "townhouse","townhouse","townhouse",
            "shop_a", "shop_b", "shop_c", "gambling");

    /** Modules for plots away from the street. */
    private static final List<String> BACK = List.of(
            "house_xs", "house_s", "house_s", "house_w", "house_w", "townhouse", "hanok");

    /** Modules for the double plots, weighted by repetition. */
    private static final List<String> HALLS = List.of(
            "craft_blacksmith", "craft_baker", "craft_brewer", "craft_carpenter",
            "craft_herbalist", "craft_butcher", "craft_miller", "craft_weaver",
            "craft_physician", "craft_alchemist",
            "granary", "warehouse", "hanok", "hanok",
            "shrine", "shrine",
            "temple", "temple", "bathhouse",
            "inn", "inn", "inn",
            "auction", "guild", "bank",
            "caravan");

    /** Cache keys; each carries the seed so that different worlds never share an entry. */
    private record Key(long seed, int cx, int cz) {}
    private record QuadKey(long seed, int cx, int cz, int qx, int qz) {}
    private record FloorKey(long seed, int x0, int z0) {}
    private record LineKey(long seed, int cx, int cz, int axis, int k) {}

    private static final ConcurrentHashMap<Key, CityExtent.Ring> RINGS =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<QuadKey, List<Plot>> QUADS =
            new ConcurrentHashMap<>();
    /** A plot's floor level, computed once. */
    private static final ConcurrentHashMap<FloorKey, Integer> FLOORS = new ConcurrentHashMap<>();
    /** Whether a chunk holds any street or plot, per chunk and seed. */
    private static final ConcurrentHashMap<Long, Boolean> SETTLED = new ConcurrentHashMap<>();

    /** The extent of the city at (cx, cz), cached. */
    public static CityExtent.Ring ring(long seed, int cx, int cz) {
        Key key = new Key(seed, cx, cz);
        var hit = RINGS.get(key);
        if (hit != null) return hit;
        // The ring cache is kept tiny; clearing it is harmless because CityExtent.of is recomputed
        // from the seed.
        if (RINGS.size() > 16) RINGS.clear();
        var built = CityExtent.of(seed, cx, cz, CitySites.radius(seed, cx, cz));
        // putIfAbsent makes concurrent callers agree on one instance even when two threads build
        // the ring at once.
        var raced = RINGS.putIfAbsent(key, built);
        return raced != null ? raced : built;
    }

    /** Which utility building a cell carries, from the seed and the cell alone. */
    public static Use use(long seed, int cx, int cz, int cellX, int cellZ) {
        long h = CityPlanner.mix(seed ^ 0xC5A11D5L, cx + cellX * 16, cz + cellZ * 16);
        return Use.values()[Math.floorMod(h, Use.values().length)];
    }

    /** The footprint of a utility building. */
    public static Box footprint(Use use) {
        return switch (use) {
            case KITCHEN -> KITCHEN;
            case GRANARY -> GRANARY;
            case WELL    -> WELL;
            case STABLE  -> STABLE;
        };
    }

    /**
     * True inside a placed city, outside its core and short of the inner rim, where the ground
     * is plain, shoulder or berm: where streets and plots may go.
     */
    public static boolean open(CityExtent.Ring ring, int x, int z) {
        if (ring == null || !ring.placed()) return false;
        int cheb = Math.max(Math.abs(x - ring.centreX()), Math.abs(z - ring.centreZ()));
        if (cheb <= ring.coreRadius() || cheb >= inner(ring)) return false;
        var kind = CityOuter.kind(ring, x, z);
        return kind == CityOuter.Kind.NONE || kind == CityOuter.Kind.SHOULDER || kind == CityOuter.Kind.BERM;
    }

    /** Where the plots stop, a street's depth short of the wall. */
    static int inner(CityExtent.Ring ring) {
        return CityOuter.wallRadius(ring) - 4 - STREET;
    }

    /** Where the berm begins, inside the wall. */
    static int bermStart(CityExtent.Ring ring) {
        return CityOuter.wallRadius(ring) - 4 - 64;
    }

    /** Position of the k'th line of a band. */
    static int line(long seed, CityExtent.Ring ring, int axis, int k) {
        long h = CityPlanner.mix(
                seed ^ 0x6121D0L ^ axis * 40503L,
                ring.centreX() * 3 + k,
                ring.centreZ() * 5 - k);
        // The wander is uniform in [-JITTER, JITTER]: with CELL 128 and JITTER 14, line 2 falls
        // anywhere in 242..270. Lines never cross, since neighbours stay at least 100 apart.
        return k * CELL + (int) Math.floorMod(h, (long) (2 * JITTER + 1)) - JITTER;
    }

    /** Which band a position falls in, reading neighbours because the line wanders. */
    static int cellOf(long seed, CityExtent.Ring ring, int axis, int u) {
        // floorDiv gives the nominal band; a jittered line can sit up to JITTER either side of k *
        // CELL, so u may belong to the band before or after. Example: u = 130 with line 1 at 140
        // falls in band 0.
        int k = Math.floorDiv(u, CELL);
        if (u < line(seed, ring, axis, k)) return k - 1;
        if (u >= line(seed, ring, axis, k + 1)) return k + 1;
        return k;
    }

    /** Position of the secondary street crossing band k, kept inside the primaries. */
    static int cross(long seed, CityExtent.Ring ring, int axis, int k) {
        int a = line(seed, ring, axis, k), b = line(seed, ring, axis, k + 1);
        long h = CityPlanner.mix(
                seed ^ 0xC2055L ^ axis * 81L,
                ring.centreX() - k * 7,
                ring.centreZ() + k * 11);
        // The secondary street is centred between the primaries, less its own width, then wanders
        // by up to CROSS_JITTER (10). With the primaries about 128 apart it stays well clear of
        // their lanes.
        return a + (b - a - LANE) / 2 + (int) Math.floorMod(h, (long) (2 * CROSS_JITTER + 1)) - CROSS_JITTER;
    }

    /** True where a street on this axis covers position u. */
    private static boolean laneOn(long seed, CityExtent.Ring ring, int axis, int u) {
        int k = cellOf(seed, ring, axis, u);
        int a = line(seed, ring, axis, k);
        int b = line(seed, ring, axis, k + 1);
        int c = cross(seed, ring, axis, k);
        // The street on each side of a band is LANE wide, inside the band: the first LANE columns
        // after line a and the last LANE before line b, plus LANE columns from the cross.
        return u < a + LANE || u >= b - LANE || (u >= c && u < c + LANE);
    }

    /** True where a column is street. */
    static boolean laneColumn(long seed, CityExtent.Ring ring, int x, int z) {
        return laneOn(seed, ring, 0, x - ring.centreX())
            || laneOn(seed, ring, 1, z - ring.centreZ());
    }

    /** What stands on a column. */
    public static Mark mark(long seed, CityExtent.Ring ring, int x, int z) {
        if (!open(ring, x, z)) return Mark.NONE;
        if (laneColumn(seed, ring, x, z)) return Mark.LANE;
        Plot plot = plotAt(seed, ring, x, z);
        // A column that is not street but lies in no plot (for instance ground cut off by clip or
        // the 2-block shrink in plan) is painted as street, so no gap is left bare.
        if (plot == null || !plot.contains(x, z)) return Mark.LANE;
        return switch (plot.lot) {
            case WILD   -> Mark.GROVE;
            case HOUSE, HALL -> plot.inBuilding(x, z) ? Mark.BUILDING : Mark.YARD;
            case GARDEN -> Mark.GARDEN;
            case FIELD  -> Mark.FIELD;
            case UTILITY -> plot.inBuilding(x, z) ? Mark.valueOf(plot.use.name()) : Mark.YARD;
            case MARKET -> Mark.MARKET;
            case GROVE  -> Mark.GROVE;
        };
    }

    /** The plot a column belongs to, or null on a street or where no plot covers it. */
    public static Plot plotAt(long seed, CityExtent.Ring ring, int x, int z) {
        if (laneColumn(seed, ring, x, z)) return null;
        int ux = x - ring.centreX(), uz = z - ring.centreZ();
        int cellX = cellOf(seed, ring, 0, ux), cellZ = cellOf(seed, ring, 1, uz);
        // The cross splits each cell into two quadrants per axis, so quadrant index is cell * 2 +
        // side; plan and span undo this with floorDiv and floorMod by 2.
        int qx = ux < cross(seed, ring, 0, cellX) ? 0 : 1;
        int qz = uz < cross(seed, ring, 1, cellZ) ? 0 : 1;
        for (var p : quadrant(seed, ring, cellX * 2 + qx, cellZ * 2 + qz)) {
            if (p.contains(x, z)) return p;
        }
        return null;
    }

    /**
     * The centre and use of the city's southernmost utility building (largest z), or null if
     * the city has none.
     */
    public static Spot find(long seed, CityExtent.Ring ring) {
        if (ring == null || !ring.placed()) return null;
        int in = inner(ring);
        // every quadrant the inner radius can reach, with a margin
        Spot best = null;
        // Quadrant indices run two per cell; the extra two on each side cover cells whose jittered
        // lines push plots past the nominal edge.
        int lo = Math.floorDiv(-in, CELL) * 2 - 2;
        int hi = Math.floorDiv(in, CELL) * 2 + 3;
        for (int qz = lo; qz <= hi; qz++) for (int qx = lo; qx <= hi; qx++) {
            int cellX = Math.floorDiv(qx, 2), cellZ = Math.floorDiv(qz, 2);
            // only the one quadrant of each cell that was picked for its utility building
            if (Math.floorMod(CityPlanner.mix(seed ^ 0x71L, ring.centreX() + cellX,
                    ring.centreZ() + cellZ), 4L) != Math.floorMod(qx, 2) + 2 * Math.floorMod(qz, 2))
                continue;
            for (var p : quadrant(seed, ring, qx, qz)) {
                if (p.lot != Lot.UTILITY) continue;
                Spot s = new Spot(p.bx + p.bw / 2, p.bz + p.bd / 2, p.use);
                // Ties keep the first found, so the result depends on the loop order, z outer then
                // x.
                if (best == null || s.z() > best.z()) best = s;
            }
        }
        return best;
    }

    /**
     * Whether any city street or plot reaches the chunk whose corner is (x0, z0), cached per
     * chunk and seed.
     */
    public static boolean settles(long seed, int x0, int z0) {
        // The chunk coordinates are packed into the high and low 32 bits and the seed folded in by
        // multiplication; different seeds can in principle collide, which the cache accepts.
        long key = ((long) (x0 >> 4) << 32) ^ ((z0 >> 4) & 0xFFFFFFFFL) ^ seed * 31L;
        Boolean hit = SETTLED.get(key);
        if (hit != null) return hit;
        // Clearing the whole map bounds memory; entries are rebuilt on demand since every value is
        // a pure function of seed and position.
        if (SETTLED.size() > 8192) SETTLED.clear();
        boolean any = false;
        for (int[] site : CitySites.allPositions(seed)) {
            int cx = site[0], cz = site[1];
            if (CityFixed.claims(seed, cx, cz)) continue;
            // sites too far off to reach the chunk
            if (Math.max(Math.abs(x0 - cx), Math.abs(z0 - cz)) > 632) continue;
            var ring = ring(seed, cx, cz);
            if (!ring.placed() || !touches(x0, z0, ring)) continue;
            // sampled every third block, reaching four past the chunk's edges
            for (int x = x0 - 4; x <= x0 + 20 && !any; x += 3) for (int z = z0 - 4; z <= z0 + 20 && !any; z += 3) {
                if (mark(seed, ring, x, z) != Mark.NONE) any = true;
            }
            if (any) break;   // one ring is enough
        }
        SETTLED.put(key, any);
        return any;
    }

    /** Lays the streets and paints the plots of every city that reaches this chunk. */
    public static void build(WorldGenLevel level, ChunkAccess chunk) {
        ServerLevel server = level.getLevel();
        if (server.dimension() != Level.OVERWORLD) return;
        long seed = server.getSeed();
        ChunkPos at = chunk.getPos();
        int x0 = at.getMinBlockX(), z0 = at.getMinBlockZ();
        int[] alliance = CitySites.alliance(seed);
        var cursor = new BlockPos.MutableBlockPos();
        var box = new BoundingBox(x0, level.getMinY(), z0, x0 + 15, level.getMaxY(), z0 + 15);
        for (int[] site : CitySites.allPositions(seed)) {
            int cx = site[0], cz = site[1];
            if (CityFixed.claims(seed, cx, cz)) continue;
            int far = Math.max(Math.abs(at.x() - (cx >> 4)), Math.abs(at.z() - (cz >> 4)));
            // 39 chunks is about 624 blocks, the farthest a city's edge is taken to reach from its
            // site.
            if (far > 39) continue;
            var ring = ring(seed, cx, cz);
            if (!ring.placed() || !touches(x0, z0, ring)) continue;
            boolean home = cx == alliance[0] && cz == alliance[1];
            Palette palette = home ? Palettes.ALLIANCE : Palettes.CULT;
            var plots = new LinkedHashSet<Plot>();
            int street0 = inner(ring);
            int face = CityOuter.wallRadius(ring) - 4;
            // streets first, collecting the plots that reach the chunk on the way
            for (int x = x0; x < x0 + 16; x++) for (int z = z0; z < z0 + 16; z++) {
                if (CityFixed.covers(seed, x, z)) continue;
                int cheb = Math.max(Math.abs(x - cx), Math.abs(z - cz));
                // Between the last plots and a few blocks short of the wall face, berm ground
                // becomes a street band all round.
                if (cheb >= street0 && cheb < face - 3 && CityOuter.kind(ring, x, z) == CityOuter.Kind.BERM) {
                    lane(level, cursor, palette, x, z);
                    continue;
                }
                Mark mark = mark(seed, ring, x, z);
                if (mark == Mark.NONE) continue;
                if (mark == Mark.LANE) lane(level, cursor, palette, x, z);
                else plots.add(plotAt(seed, ring, x, z));
            }
            // Plots are painted only after all streets, so their rims and walls are laid over the
            // finished streets.
            for (Plot plot : plots) paint(level, cursor, seed, ring, plot, palette, box, home);
        }
    }

    /** Every plot of a quadrant, cached. */
    public static List<Plot> quadrant(long seed, CityExtent.Ring ring, int qx, int qz) {
        QuadKey key = new QuadKey(seed, ring.centreX(), ring.centreZ(), qx, qz);
        var hit = QUADS.get(key);
        if (hit != null) return hit;
        // Quadrant plans are deterministic from the seed and ring, so the cache may be dropped
        // wholesale when it grows.
        if (QUADS.size() > 4096) QUADS.clear();
        var built = plan(seed, ring, qx, qz);
        var raced = QUADS.putIfAbsent(key, built);
        return raced != null ? raced : built;
    }

    /**
     * Cut points along a span: two to five parts depending on its length, each inner cut
     * jittered by up to a block. [0] is 0 and [n] is the span.
     */
    static int[] edges(int span, long h) {
        // One part per about 14.5 blocks, clamped to 2..5: a span of 58 gives round(4.0) = 4
        // parts.
        int n = Math.max(2, Math.min(5, Math.round(span / 14.5F)));
        int[] e = new int[n + 1];
        e[n] = span;
        for (int i = 1; i < n; i++) {
            // Each inner cut moves by -1, 0 or +1, taken from five bits of h per cut. With n at
            // least 2 and parts at least about 7 wide, cuts stay in order.
            e[i] = Math.round((float) (i * span) / n)
                 + (int) Math.floorMod(h >>> (i * 5), 3L) - 1;
        }
        return e;
    }

    /** A quadrant's span along one axis: where it starts, and where it cuts. */
    private record Span(int origin, int[] edges) {}

    /** The span of quadrant q on one axis, between the streets that bound it. */
    private static Span span(long seed, CityExtent.Ring ring, int axis, int q) {
        int cell = Math.floorDiv(q, 2), side = Math.floorMod(q, 2);
        int centre = axis == 0 ? ring.centreX() : ring.centreZ();
        int a = line(seed, ring, axis, cell), b = line(seed, ring, axis, cell + 1);
        int c = cross(seed, ring, axis, cell);
        // Side 0 runs from past the primary lane to the cross; side 1 from past the cross lane to
        // before the next primary's lane.
        int lo = side == 0 ? a + LANE : c + LANE;
        int hi = side == 0 ? c : b - LANE;
        return new Span(centre + lo,
                edges(hi - lo, CityPlanner.mix(seed ^ 0xED6E5L ^ axis,
                        ring.centreX() + q, ring.centreZ() - q)));
    }

    /**
     * Cuts one quadrant into plots: first, sometimes, a double plot in one corner for a hall or
     * a market, then one plot for every cut cell left over.
     */
    private static List<Plot> plan(long seed, CityExtent.Ring ring, int qx, int qz) {
        int cx = ring.centreX(), cz = ring.centreZ();
        int cellX = Math.floorDiv(qx, 2), cellZ = Math.floorDiv(qz, 2);
        int sx = Math.floorMod(qx, 2), sz = Math.floorMod(qz, 2);
        Span fx = span(seed, ring, 0, qx), fz = span(seed, ring, 1, qz);
        int ox = fx.origin(), oz = fz.origin();
        int[] ex = fx.edges(), ez = fz.edges();
        int ni = ex.length - 1, nj = ez.length - 1;
        long h = CityPlanner.mix(seed ^ 0x51D3B10CL, cx + qx * 7, cz + qz * 7);

        // Building density falls off from the core towards the inner rim.
        int cheb = Math.max(Math.abs(ox + ex[ni] / 2 - cx), Math.abs(oz + ez[nj] / 2 - cz));
        int core = ring.coreRadius(), in = inner(ring);
        // t runs 0 at the core to 1 at the inner rim; max(1, ...) stops a division by zero when
        // the two radii meet.
        double t = Math.max(0.0, Math.min(1.0, (cheb - core) / (double) Math.max(1, in - core)));
        // Street-front plots get a building with chance 0.95 falling to 0.78; back plots 0.80
        // falling to 0.50.
        double p = 0.95 - 0.17 * t;
        double back = 0.80 - 0.30 * t;

        // Half the quadrants get a double plot, in the corner picked here.
        int big = Math.floorMod(h >>> 16, 2L) == 0 ? (int) Math.floorMod(h >>> 20, 4L) : -1;
        // One cell in three has a market, in one of its four quadrants; it always takes a
        // double plot.
        long ch = CityPlanner.mix(seed ^ 0x3A7E7L, cx + cellX, cz + cellZ);
        boolean market = Math.floorMod(ch, 3L) == 0 && Math.floorMod(ch >>> 8, 4L) == sx + 2 * sz;
        // A market quadrant always gets a double plot, reusing the same corner bits.
        if (market && big < 0) big = (int) Math.floorMod(h >>> 20, 4L);

        // Which quadrant of the cell takes the cell's utility building.
        boolean utility = Math.floorMod(CityPlanner.mix(seed ^ 0x71L, cx + cellX, cz + cellZ), 4L) == sx + 2 * sz;

        // the utility plot sits away from the double plot's corner
        int ui = (big & 1) == 0 ? ni - 2 : 1, uj = (big >> 1) == 0 ? nj - 2 : 1;
        if (big < 0) { ui = 1; uj = 1; }
        Use use = use(seed, cx, cz, cellX, cellZ);

        var plots = new ArrayList<Plot>(ni * nj);
        boolean[][] taken = new boolean[ni][nj];

        // The double plot is claimed first, over two by two cut cells.
        if (big >= 0 && ni >= 3 && nj >= 3) {
            int i0 = (big & 1) == 0 ? 0 : ni - 2;
            int j0 = (big >> 1) == 0 ? 0 : nj - 2;
            int x0 = ox + ex[i0], z0 = oz + ez[j0];
            int w = ex[i0 + 2] - ex[i0], d = ez[j0 + 2] - ez[j0];
            var facing = j0 == 0 ? Direction.NORTH : Direction.SOUTH;
            var hall = market
                    ? new Plot(x0, z0, w, d, Lot.MARKET, facing, "", 0, 0, 0, 0, 0, null, h)
                    : building(Lot.HALL, x0, z0, w, d, facing,
                                pick(HALLS, h >>> 24, w, d, facing), h);
            // A hall with no fitting module, or a double plot off the open ground, is dropped and
            // its four cells become ordinary plots.
            if (hall != null && fits(ring, x0, z0, w, d)) {
                plots.add(hall);
                taken[i0][j0] = taken[i0 + 1][j0] = taken[i0][j0 + 1] = taken[i0 + 1][j0 + 1] = true;
            }
        }

        for (int j = 0; j < nj; j++) for (int i = 0; i < ni; i++) {
            if (taken[i][j]) continue;
            int x0 = ox + ex[i], z0 = oz + ez[j];
            int w = ex[i + 1] - ex[i], d = ez[j + 1] - ez[j];
            long ph = CityPlanner.mix(h, i, j);
            boolean edge = i == 0 || i == ni - 1 || j == 0 || j == nj - 1;
            // Buildings on the quadrant's edge face the street beside them.
            Direction facing = j == 0 ? Direction.NORTH : j == nj - 1 ? Direction.SOUTH
                             : i == 0 ? Direction.WEST  : i == ni - 1 ? Direction.EAST
                             : j < nj / 2 ? Direction.NORTH : Direction.SOUTH;

            Plot plot = null;
            int[] box = {x0, z0, w, d};
            boolean whole = fits(ring, x0, z0, w, d);
            // Failing that, the plot is retried inset by two blocks on every side, a cheap shrink
            // before the slower clip.
            if (!whole && fits(ring, x0 + 2, z0 + 2, w - 4, d - 4)) {
                box = new int[] {x0 + 2, z0 + 2, w - 4, d - 4}; whole = true;
            }
            if (!whole) {
                // A plot that overruns the open ground keeps the part of it that is inside.
                box = clip(ring, x0, z0, w, d); whole = box != null;
            }
            if (whole) {
                int bx0 = box[0], bz0 = box[1], bw = box[2], bd = box[3];
                // The utility building needs a block of yard on each side, hence the minus 2
                // tests.
                if (utility && i == ui && j == uj
                        && footprint(use).w() <= bw - 2 && footprint(use).d() <= bd - 2) {
                    var b = footprint(use);
                    plot = new Plot(bx0, bz0, bw, bd, Lot.UTILITY, Direction.SOUTH, "", 0,
                            bx0 + (bw - b.w()) / 2, bz0 + (bd - b.d()) / 2, b.w(), b.d(),
                            use, ph);
                } else if (Math.floorMod(ph, 1000) < 1000 * (edge ? p : back)) {
                    List<String> pool = edge ? HOUSES : BACK;
                    plot = building(Lot.HOUSE, bx0, bz0, bw, bd, facing,
                            pick(pool, ph >>> 12, bw, bd, facing), ph);
                }
                // What does not take a building becomes a garden, or inside the quadrant
                // sometimes a grove.
                if (plot == null) {
                    // Street-front plots always become gardens; a back plot becomes a grove one
                    // time in three.
                    Lot lot = edge || Math.floorMod(ph >>> 30, 3) != 0 ? Lot.GARDEN : Lot.GROVE;
                    plot = new Plot(bx0, bz0, bw, bd, lot, facing, "", 0, 0, 0, 0, 0, use, ph);
                }
            }
            // A plot with no usable ground left is wild.
            if (plot == null) plot = new Plot(x0, z0, w, d, Lot.WILD, facing, "", 0, 0, 0, 0, 0, use, ph);
            plots.add(plot);
        }
        // The list is made immutable because it is shared through the quadrant cache.
        return List.copyOf(plots);
    }

    /** Shrinks a rectangle by the sides that fall outside the open ground until what is left
     * fits, or it is too small or the tries run out. */
    private static int[] clip(CityExtent.Ring ring, int x0, int z0, int w, int d) {
        // Each pass takes at least one block from a side, so 64 passes and a 5-block minimum bound
        // the work.
        for (int guard = 0; guard < 64 && w >= 5 && d >= 5; guard++) {
            if (fits(ring, x0, z0, w, d)) return new int[] {x0, z0, w, d};
            // Which side has a column off the open ground decides which edge moves.
            boolean west = false, east = false, north = false, south = false;
            for (int dz = 0; dz < d; dz++) { west |= !open(ring, x0, z0 + dz) ; east |= !open(ring, x0 + w - 1, z0 + dz); }
            for (int dx = 0; dx < w; dx++) { north |= !open(ring, x0 + dx, z0); south |= !open(ring, x0 + dx, z0 + d - 1); }
            // fits samples every second interior column, so a rectangle can fail with its rim all
            // open; it is then shrunk evenly from all four sides.
            if (!west && !east && !north && !south) { x0++; z0++; w -= 2; d -= 2; continue; }
            if (west)  { x0++; w--; }
            if (east)  w--;
            if (north) { z0++; d--; }
            if (south) d--;
        }
        return null;
    }

    /** Quarter turns from south to a heading. */
    static int turns(Direction facing) {
        return switch (facing) {
            case SOUTH -> 0;
            case WEST  -> 1;
            case NORTH -> 2;
            default    -> 3;
        };
    }

    /** First pool entry, from a seeded start, that fits the plot once turned to its facing. */
    private static String pick(List<String> pool, long h, int w, int d, Direction facing) {
        int n = pool.size();
        for (int k = 0; k < n; k++) {
            String m = pool.get((int) Math.floorMod(h + k, (long) n));
            int[] size = size(m, facing);
            // The module must leave a block to spare overall, and two along the facing axis so
            // there is ground in front of the door.
            if (size != null && size[0] <= w - 1 && size[1] <= d - 1
                    && (facing.getAxis() == Direction.Axis.Z ? size[1] <= d - 2 : size[0] <= w - 2))
                return m;
        }
        return null;
    }

    /** A module's footprint once turned so its door faces the given way, or null if unknown. */
    static int[] size(String module, Direction facing) {
        var m = CityModules.table().get(module);
        if (m == null) return null;
        int door = CityModules.door(module);
        // k is how many quarter turns take the template's own door side to the wanted facing; an
        // odd count swaps width and depth.
        int k = Math.floorMod(turns(facing) - turns(fromDoor(door)), 4);
        return k % 2 == 0 ? new int[] {m.sx(), m.sz()} : new int[] {m.sz(), m.sx()};
    }

    /** The door face of a module at its zero rotation, as a Direction. */
    private static Direction fromDoor(int door) {
        return switch (door) { case 1 -> Direction.WEST; case 2 -> Direction.NORTH;
                               case 3 -> Direction.EAST; default -> Direction.SOUTH; };
    }

    /** A building plot: the module is centred in the lot, pushed to a block from the side it
     * faces, and its turns are recorded for {@link #place}. Null when there is no module. */
    private static Plot building(Lot lot, int x0, int z0, int w, int d,
                                 Direction facing, String module, long h) {
        if (module == null) return null;
        int[] s = size(module, facing);
        int bw = s[0], bd = s[1];
        // Centred first, then moved on the facing axis so the front stands one block inside the
        // plot edge.
        int bx = x0 + (w - bw) / 2, bz = z0 + (d - bd) / 2;
        switch (facing) {
            case SOUTH -> bz = z0 + d - 1 - bd;
            case NORTH -> bz = z0 + 1;
            case WEST  -> bx = x0 + 1;
            default    -> bx = x0 + w - 1 - bw;
        }
        int k = Math.floorMod(turns(facing) - turns(fromDoor(CityModules.door(module))), 4);
        return new Plot(x0, z0, w, d, lot, facing, module, k, bx, bz, bw, bd, null, h);
    }

    /** Whether a rectangle lies on open ground: every second column inside, and its whole rim. */
    private static boolean fits(CityExtent.Ring ring, int x0, int z0, int w, int d) {
        // Inner columns are checked at a stride of two for speed; the full rim is checked so no
        // edge column lies off open ground.
        for (int dx = 0; dx < w; dx += 2) for (int dz = 0; dz < d; dz += 2) {
            if (!open(ring, x0 + dx, z0 + dz)) return false;
        }
        for (int dx = 0; dx < w; dx++) {
            if (!open(ring, x0 + dx, z0 + d - 1) || !open(ring, x0 + dx, z0)) return false;
        }
        for (int dz = 0; dz < d; dz++) {
            if (!open(ring, x0 + w - 1, z0 + dz) || !open(ring, x0, z0 + dz)) return false;
        }
        return true;
    }

    // --- Terrain -----------------------------------------------------------------------

    private record Palette(
            BlockState retain, BlockState alt, BlockState band,
            BlockState cap, BlockState fill, BlockState yard,
            BlockState lane, BlockState floor) {}

    /** Block palettes: the alliance's own city, and every other city. */
    private static final class Palettes {
        static final Palette CULT = new Palette(
                Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
                Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                Blocks.BLACKSTONE.defaultBlockState(),
                Blocks.PACKED_MUD.defaultBlockState(),
                Blocks.DIRT_PATH.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        static final Palette ALLIANCE = new Palette(
                Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.MOSSY_STONE_BRICKS.defaultBlockState(),
                Blocks.ANDESITE.defaultBlockState(),
                Blocks.SMOOTH_STONE.defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(),
                Blocks.PACKED_MUD.defaultBlockState(),
                Blocks.DIRT_PATH.defaultBlockState(),
                Blocks.SMOOTH_STONE.defaultBlockState());
    }

    /**
     * Facing stone: a band every fourth block down from the top, otherwise the main stone with a
     * scatter of the alternate.
     */
    private static BlockState masonry(Palette palette, int x, int y, int z, int top) {
        if (Math.floorMod(top - y, 4) == 0) return palette.band();
        return Math.floorMod(CityPlanner.mix(518010L, x * 31 + y, z), 5L) == 0 ? palette.alt() : palette.retain();
    }

    /** Lays a street column on the ground and clears what stood above it. */
    private static void lane(WorldGenLevel level, BlockPos.MutableBlockPos p,
                             Palette palette, int x, int z) {
        int y = CityColumn.ground(level, p, x, z);
        CityColumn.pad(level, p, x, z, y, palette.lane(), palette.fill());
        CityColumn.clear(level, p, x, z, y + 1, y + 32);
    }

    /** Ground height: the berm's on the berm, the solid ground elsewhere. */
    private static int land(WorldGenLevel level, CityExtent.Ring ring, int x, int z) {
        int cheb = Math.max(Math.abs(x - ring.centreX()), Math.abs(z - ring.centreZ()));
        return cheb >= bermStart(ring) ? CityOuter.bermY(level, ring, x, z)
                                       : CityColumn.solid(level, x, z);
    }

    /** The level a plot stands on: the ground at its middle, for a building averaged with the
     * ground just outside its front, cached.
     */
    static int floor(WorldGenLevel level, CityExtent.Ring ring, Plot plot) {
        long seed = level.getLevel().getSeed();
        var key = new FloorKey(seed, plot.x0, plot.z0);
        var hit = FLOORS.get(key);
        if (hit != null) return hit;
        // Keyed by plot corner and seed, so plots share their cached floor across chunks and
        // threads.
        if (FLOORS.size() > 8192) FLOORS.clear();
        int mx = plot.x0 + plot.w / 2, mz = plot.z0 + plot.d / 2;
        int y = land(level, ring, mx, mz);
        if (plot.lot == Lot.HOUSE || plot.lot == Lot.HALL) {
            int fx = mx, fz = mz;
            switch (plot.facing) {
                case SOUTH -> fz = plot.z0 + plot.d;
                case NORTH -> fz = plot.z0 - 1;
                case WEST  -> fx = plot.x0 - 1;
                default    -> fx = plot.x0 + plot.w;
            }
            // A building is averaged with the ground just outside its front so its door sits near
            // street level.
            y = (y + land(level, ring, fx, fz)) / 2;
        }
        // level to two-block treads
        y = Math.floorDiv(y, 2) * 2;
        // and kept inside the world's height
        y = Math.max(level.getMinY() + 4, Math.min(level.getMaxY() - 40, y));
        FLOORS.put(key, y);
        return y;
    }

    /** The level a neighbouring column stands at: the floor of the plot it belongs to, or the
     * ground where it is no plot; plotOut[0] says which.
     */
    private static int neighbour(WorldGenLevel level, long seed,
                                 CityExtent.Ring ring, int x, int z, boolean[] plotOut) {
        var m = mark(seed, ring, x, z);
        if (m != Mark.NONE && m != Mark.LANE) {
            var n = plotAt(seed, ring, x, z);
            if (n != null && n.lot != Lot.WILD) {
                plotOut[0] = true;
                return floor(level, ring, n);
            }
        }
        plotOut[0] = false;
        return land(level, ring, x, z);
    }

    private static final int[][] SIDES = {{1,0},{-1,0},{0,1},{0,-1}};
    /** The largest gap a plot takes without a bank. */
    static final int RISE = 8;
    /** The smallest rise of a bank step. */
    static final int STEP_RISE = 4;
    /** The depth of a bank step. */
    static final int TREAD = 2;

    /** The height of a bank at depth {@code d} into {@code room} columns, stepping down from
     * {@code gap} in treads of {@link #TREAD}; zero where the gap is no more than {@link #RISE}
     * or {@code d} lies outside the room.
     */
    static int bank(int gap, int d, int room) {
        if (gap > RISE && d >= 0 && d < room) {
            // The bank steps down over room columns in treads of 2; each step rises by gap split
            // over the steps, at least STEP_RISE. Example: gap 12, room 6: 3 steps of 4, heights
            // 12, 12, 8, 8, 4, 4.
            int steps = Math.max(1, room / TREAD);
            int rise = Math.max(STEP_RISE, Math.ceilDiv(gap, steps));
            return Math.max(0, gap - d / TREAD * rise);
        }
        return 0;
    }

    /** The face of a bank: masonry where the step is low, mixed stone where it is tall. */
    private static BlockState riser(Palette palette, int x, int y, int z, int top,
                                    int r, boolean cold) {
        if (r <= 5) return masonry(palette, x, y, z, top);
        int rn = (int) Math.floorMod(CityPlanner.mix(45260L, x * 7 + y * 13, z * 11), 9L);
        return switch (rn) {
            case 0, 1 -> Blocks.ANDESITE.defaultBlockState();
            case 2 -> Blocks.TUFF.defaultBlockState();
            case 3 -> Blocks.COBBLESTONE.defaultBlockState();
            case 4 -> cold ? Blocks.STONE.defaultBlockState()
                           : Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            default -> Blocks.STONE.defaultBlockState();
        };
    }

    /** The levels just outside each side of a plot: north, south, west, east. */
    private static int[][] rim(WorldGenLevel level, long seed, CityExtent.Ring ring, Plot p) {
        var out = new int[4][];
        out[0] = new int[p.w]; out[1] = new int[p.w];
        for (int i = 0; i < p.w; i++) {
            out[0][i] = rimAt(level, seed, ring, p.x0 + i, p.z0 - 1);
            out[1][i] = rimAt(level, seed, ring, p.x0 + i, p.z0 + p.d);
        }
        out[2] = new int[p.d]; out[3] = new int[p.d];
        for (int i = 0; i < p.d; i++) {
            out[2][i] = rimAt(level, seed, ring, p.x0 - 1, p.z0 + i);
            out[3][i] = rimAt(level, seed, ring, p.x0 + p.w, p.z0 + i);
        }
        return out;
    }

    /** The level at a column just off one side of a plot, or {@code Integer.MIN_VALUE / 2}
     * where it is neither a plot nor plain or berm ground outside the core. */
    private static int rimAt(WorldGenLevel level, long seed, CityExtent.Ring ring, int x, int z) {
        boolean[] isPlot = new boolean[1];
        int h = neighbour(level, seed, ring, x, z, isPlot);
        if (isPlot[0]) return h;
        int cheb = Math.max(Math.abs(x - ring.centreX()), Math.abs(z - ring.centreZ()));
        var kind = CityOuter.kind(ring, x, z);
        return cheb > ring.coreRadius() && (kind == CityOuter.Kind.NONE || kind == CityOuter.Kind.BERM)
                ? h : Integer.MIN_VALUE / 2;
    }

    /** The tallest bank a column needs toward a higher side of its plot, with the height of its
     * step, or null where it needs none.
     */
    private static int[] banked(Plot p, int[][] rim, int x, int z, int floor) {
        // markets and buildings keep the plot's floor
        if (p.lot == Lot.MARKET || p.inBuilding(x, z)) return null;
        boolean built = p.bw > 0;
        int best = 0, riser = 0;
        for (int side = 0; side < 4; side++) {
            Direction toward = switch (side) {
                case 0 -> Direction.NORTH;
                case 1 -> Direction.SOUTH;
                case 2 -> Direction.WEST;
                default -> Direction.EAST;
            };
            // no bank against a building's front
            if (built && (p.lot == Lot.HOUSE || p.lot == Lot.HALL) && p.facing == toward)
                continue;
            boolean alongX = side < 2;
            int i = alongX ? x - p.x0 : z - p.z0;
            int gap = rim[side][i] - floor;
            if (gap <= RISE) continue;
            // depth counted in from this side
            int d = switch (side) { case 0 -> z - p.z0; case 1 -> p.z0 + p.d - 1 - z;
                                    case 2 -> x - p.x0; default -> p.x0 + p.w - 1 - x; };
            int depth = alongX ? p.d : p.w;
            // The bank leaves two columns of the plot's depth unbanked.
            int room = depth - 2;
            // in line with the building the bank must stop short of it
            if (built && (alongX ? x >= p.bx && x < p.bx + p.bw
                                 : z >= p.bz && z < p.bz + p.bd)) {
                // In line with the building, the room is only the yard between that side and the
                // building, so the bank stops before it.
                room = side == 0 ? p.bz - p.z0 : side == 1 ? p.z0 + p.d - p.bz - p.bd
                     : side == 2 ? p.bx - p.x0 : p.x0 + p.w - p.bx - p.bw;
            }
            int along = alongX ? x : z;
            if (d < room) {
                // the steps wander by a block now and then
                int jitter = room < 4 ? 0
                        : (int) Math.floorMod(CityPlanner.mix(p.hash ^ side, along >> 2, side), 3L) - 1;
                // The jittered depth is clamped into 0..room-1 so the bank still starts at full
                // height at the side and reaches zero inside the room.
                int dj = Math.min(room - 1, Math.max(0, d + jitter));
                int t = bank(gap, dj, room);
                // riser is this tread's height above the next, used to choose masonry or mixed
                // stone for the face.
                if (t > best) { best = t; riser = t - bank(gap, dj + 1, room); }
            }
        }
        return best > 0 ? new int[] {best, riser} : null;
    }

    /**
     * Paints a plot within the chunk box: its ground, banks toward higher sides, walls against
     * its neighbours, its contents, and finally its building or market.
     */
    private static void paint(WorldGenLevel level, BlockPos.MutableBlockPos p, long seed,
                              CityExtent.Ring ring, Plot plot, Palette palette,
                              BoundingBox box, boolean alliance) {
        if (plot.lot == Lot.WILD) { planted(level, p, seed, ring, plot, box); return; }
        int floor = floor(level, ring, plot);
        boolean cold = cold(level, plot.x0 + plot.w / 2, floor, plot.z0 + plot.d / 2);
        var isPlot = new boolean[1];
        int[][] rim = rim(level, seed, ring, plot);
        int xa = Math.max(box.minX(), plot.x0), xb = Math.min(box.maxX(), plot.x0 + plot.w - 1);
        int za = Math.max(box.minZ(), plot.z0), zb = Math.min(box.maxZ(), plot.z0 + plot.d - 1);
        for (int x = xa; x <= xb; x++) for (int z = za; z <= zb; z++) {
            if (CityFixed.covers(seed, x, z)) continue;     // a fixed site owns this ground
            int natural = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            BlockState top = switch (plot.lot) {
                case GARDEN, GROVE -> plot.edge(x, z) ? palette.yard()
                                    : cold ? Blocks.PODZOL.defaultBlockState()
                                           : Blocks.GRASS_BLOCK.defaultBlockState();
                case MARKET -> palette.floor();
                default -> plot.inBuilding(x, z) && plot.lot != Lot.UTILITY
                        ? palette.floor() : palette.yard();
            };
            CityColumn.pad(level, p, x, z, floor, top, palette.fill());
            // Clears to 32 above the higher of the natural surface and the floor, so nothing is
            // left standing over a lowered plot.
            CityColumn.clear(level, p, x, z, floor + 1, Math.max(natural, floor) + 32);

            int[] bank = banked(plot, rim, x, z, floor);
            if (bank != null) {
                // a faced bank, topped with earth and planting
                int to = floor + bank[0];
                for (int y = floor; y < to; y++)
                    CityColumn.set(level, p, x, y, z, riser(palette, x, y, z, to, bank[1], cold));
                long h = CityPlanner.mix(plot.hash ^ 0x5EEDL, x, z);
                CityColumn.set(level, p, x, to, z, Math.floorMod(h, 6) == 0
                        ? Blocks.COARSE_DIRT.defaultBlockState()
                        : cold ? Blocks.PODZOL.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState());
                if (Math.floorMod(h >>> 9, 3) == 0)
                    plant(level, p, x, to + 1, z, h, cold);
                // face the plot's edge down to its lowest neighbour
                if (plot.edge(x, z)) {
                    int low = floor;
                    for (int[] s : SIDES) {
                        int nx = x + s[0], nz = z + s[1];
                        if (!plot.contains(nx, nz))
                            low = Math.min(low, neighbour(level, seed, ring, nx, nz, isPlot));
                    }
                    for (int y = low + 1; y < floor; y++)
                        CityColumn.set(level, p, x, y, z, masonry(palette, x, y, z, floor));
                }
            } else {
                // Faced down to the lowest neighbour, and walled up toward higher ground that is
                // not another plot, by at most eight blocks.
                int low = floor, high = floor;
                for (int[] s : SIDES) {
                    int nx = x + s[0], nz = z + s[1];
                    if (!plot.contains(nx, nz)) {
                        int h = neighbour(level, seed, ring, nx, nz, isPlot);
                        low = Math.min(low, h);
                        // Walls rise only against ground that is not a plot, capped 8 above the
                        // floor; a neighbour plot builds its own edge.
                        if (!isPlot[0]) high = Math.max(high, Math.min(h, floor + 8));
                    }
                }
                for (int y = low + 1; y < floor; y++)
                    CityColumn.set(level, p, x, y, z, masonry(palette, x, y, z, floor));
                // The cap goes on only where the drop is two or more blocks.
                if (low < floor - 1) CityColumn.set(level, p, x, floor, z, palette.cap());
                boolean building = plot.inBuilding(x, z);
                if (!building) {
                    for (int y = floor + 1; y < high; y++)
                        CityColumn.set(level, p, x, y, z, masonry(palette, x, y, z, high));
                    if (high > floor) CityColumn.set(level, p, x, high, z, palette.cap());
                }
                switch (plot.lot) {
                    case GARDEN -> garden(level, p, plot, x, z, floor, cold);
                    case FIELD  -> garden(level, p, plot, x, z, floor, cold);
                    case UTILITY -> {
                        if (plot.inBuilding(x, z))
                            raise(level, p, x, z, floor, x - plot.bx, z - plot.bz,
                                            plot.bw, plot.bd, Mark.valueOf(plot.use.name()), alliance);
                    }
                    case GROVE  -> grove(level, p, plot, x, z, floor, cold);
                    default     -> {}
                }
            }
        }
        switch (plot.lot) {
            case HOUSE, HALL -> place(level, plot.module, plot.bx, plot.bz,
                                plot.bw, plot.bd, plot.turns, floor, box, ring, alliance, plot.hash);
            case MARKET -> market(level, p, plot, floor, box, ring, alliance);
            default -> {}
        }
    }

    /** Whether the biome at a point is cold. */
    private static boolean cold(WorldGenLevel level, int x, int y, int z) {
        ServerLevel server = level.getLevel();
        Holder<Biome> biome = server.getChunkSource().getGenerator().getBiomeSource()
                .createUncachedResolver(server.getChunkSource().randomState())
                .getNoiseBiome(x >> 2, y >> 2, z >> 2);
        // Base temperature under 0.3 counts as cold; the biome is sampled at its quart resolution,
        // hence the shifts by 2.
        return biome.value().getBaseTemperature() < 0.3f;
    }

    /** A wild plot: its ground cleared and covered in grass, podzol or mossy stone, with
     * scattered planting. */
    private static void planted(WorldGenLevel level, BlockPos.MutableBlockPos p, long seed,
                                CityExtent.Ring ring, Plot plot, BoundingBox box) {
        int xa = Math.max(box.minX(), plot.x0), xb = Math.min(box.maxX(), plot.x0 + plot.w - 1);
        int za = Math.max(box.minZ(), plot.z0), zb = Math.min(box.maxZ(), plot.z0 + plot.d - 1);
        for (int x = xa; x <= xb; x++) for (int z = za; z <= zb; z++) {
            if (CityFixed.covers(seed, x, z)) continue;     // a fixed site owns this ground
            if (!open(ring, x, z)) continue;                // outside the city's open ground
            int y = CityColumn.ground(level, p, x, z);
            CityColumn.clear(level, p, x, z, y + 1, y + 32);
            long h = CityPlanner.mix(plot.hash, x, z);
            boolean cold = cold(level, x, y, z);
            CityColumn.set(level, p, x, y, z,
                    Math.floorMod(h, 7) == 0 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                    : cold ? Blocks.PODZOL.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState());
            plant(level, p, x, y + 1, z, h, cold);
        }
    }

    /** One random plant, with cold-climate flowers where it is cold, or most often nothing. */
    private static void plant(WorldGenLevel level, BlockPos.MutableBlockPos p,
                              int x, int y, int z, long h, boolean cold) {
        // Out of 40 values, 22 give nothing, so most columns stay bare.
        var s = switch (Math.floorMod(h >>> 7, 40)) {
            case 0,1,2,3,4,5 -> Blocks.FERN.defaultBlockState();
            case 6,7,8,9,10,11,12 -> Blocks.SHORT_GRASS.defaultBlockState();
            case 13 -> cold ? Blocks.LILY_OF_THE_VALLEY.defaultBlockState() : Blocks.POPPY.defaultBlockState();
            case 14 -> cold ? Blocks.AZURE_BLUET.defaultBlockState() : Blocks.CORNFLOWER.defaultBlockState();
            case 15 -> Blocks.AZALEA.defaultBlockState();
            case 16 -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            case 17 -> Blocks.SWEET_BERRY_BUSH.defaultBlockState()
                        .setValue(SweetBerryBushBlock.AGE, 2);
            default -> null;
        };
        if (s != null) CityColumn.set(level, p, x, y, z, s);
    }

    /** A garden: a hedge along two sides, a bed across the middle with water or berries along
     * its middle line and crops beside it, a path around the bed, and planting elsewhere.
     */
    private static void garden(WorldGenLevel level, BlockPos.MutableBlockPos p, Plot plot,
                               int x, int z, int floor, boolean cold) {
        if (plot.edge(x, z)) return;
        boolean alongX = plot.facing.getAxis() == Direction.Axis.Z;
        int u = alongX ? x - plot.x0 : z - plot.z0;   // across the plot
        int v = alongX ? z - plot.z0 : x - plot.x0;   // front to back
        int span = alongX ? plot.w : plot.d, depth = alongX ? plot.d : plot.w;
        // The hedge runs one block in from the two sides across the facing axis; the plot ring
        // itself is left to the rim.
        if (u == 1 || u == span - 2) {                // the hedge
            CityColumn.set(level, p, x, floor + 1, z,
                    Blocks.AZALEA_LEAVES.defaultBlockState()
                    .setValue(LeavesBlock.PERSISTENT, true));
            return;
        }
        long h = CityPlanner.mix(plot.hash, x, z);
        int mid = depth / 2;
        boolean bed = u >= 3 && u <= span - 4 && v >= mid - 2 && v <= mid + 2;
        if (bed) {
            if (cold) {
                CityColumn.set(level, p, x, floor, z, Blocks.PODZOL.defaultBlockState());
                if (Math.floorMod(h, 3) != 0 && v != mid)
                    CityColumn.set(level, p, x, floor + 1, z,
                        Blocks.SWEET_BERRY_BUSH.defaultBlockState()
                        .setValue(SweetBerryBushBlock.AGE, 1 + Math.floorMod(h >>> 4, 3)));
            } else if (v == mid) {
                // the middle line waters the crops
                CityColumn.set(level, p, x, floor, z, Blocks.WATER.defaultBlockState());
            } else {
                CityColumn.set(level, p, x, floor, z,
                        Blocks.FARMLAND.defaultBlockState()
                        .setValue(FarmlandBlock.MOISTURE, 7));
                Block crop = switch (Math.floorMod(plot.hash >>> 3, 3)) {
                    case 0 -> Blocks.CARROTS; case 1 -> Blocks.POTATOES; default -> Blocks.BEETROOTS; };
                // Beetroots top out at age 3, the other crops at 7; ages run 3 to 7 before that
                // cap.
                int age = Math.min(crop == Blocks.BEETROOTS ? 3 : 7,
                                   3 + (int) Math.floorMod(h >>> 5, 5L));
                CityColumn.set(level, p, x, floor + 1, z,
                                crop.defaultBlockState().setValue(
                                    crop == Blocks.BEETROOTS
                                            ? BeetrootBlock.AGE : CropBlock.AGE, age));
            }
            return;
        }
        // The path rings the bed one block outside it: across at u 2 and span-3, and along at
        // mid-3 and mid+3.
        boolean path = u == 2 || u == span - 3 || v == mid - 3 || v == mid + 3;
        if (path) {
            CityColumn.set(level, p, x, floor, z, Blocks.DIRT_PATH.defaultBlockState());
            return;
        }
        plant(level, p, x, floor + 1, z, h, cold);
    }

    /** A grove: one tree in the middle, a gravel path through it along the facing axis, lantern
     * posts at two corners of the canopy, and planting around.
     */
    private static void grove(WorldGenLevel level, BlockPos.MutableBlockPos p, Plot plot,
                              int x, int z, int floor, boolean cold) {
        if (plot.edge(x, z)) return;
        int lx = x - plot.x0, lz = z - plot.z0;
        int mx = plot.w / 2, mz = plot.d / 2;
        long h = CityPlanner.mix(plot.hash, x, z);
        int dx = lx - mx, dz = lz - mz;
        // A path through the middle along the facing axis.
        boolean path = plot.facing.getAxis() == Direction.Axis.Z ? Math.abs(dx) <= 0 : Math.abs(dz) <= 0;
        // The gravel path starts only outside the 5x5 square around the trunk.
        if (path && (Math.abs(dx) > 2 || Math.abs(dz) > 2)) {
            CityColumn.set(level, p, x, floor, z, Blocks.GRAVEL.defaultBlockState());
            return;
        }
        if (dx == 0 && dz == 0) {
            // the trunk
            BlockState log = cold ? Blocks.SPRUCE_LOG.defaultBlockState()
                                  : Blocks.CHERRY_LOG.defaultBlockState();
            for (int oy = 1; oy <= 4; oy++)
                CityColumn.set(level, p, x, floor + oy, z, log);
            return;
        }
        // A small round canopy over the middle.
        int r2 = dx * dx + dz * dz;
        // r2 of 8 or less gives a canopy of radius about 2.8; the upper layer is the inner
        // radius-2 disc, and the lower fringe drops on roughly two outer columns in three.
        if (r2 <= 8) {
            BlockState leaves = (cold ? Blocks.SPRUCE_LEAVES : Blocks.CHERRY_LEAVES)
                    .defaultBlockState()
                    .setValue(LeavesBlock.PERSISTENT, true);
            CityColumn.set(level, p, x, floor + 4, z, leaves);
            if (r2 <= 4) CityColumn.set(level, p, x, floor + 5, z, leaves);
            if (r2 >= 5 && (Math.floorMod(h, 3L) != 0)) {
                CityColumn.set(level, p, x, floor + 3, z, leaves);
            }
            // moss right around the trunk, gravel under the rest of the canopy
            if (r2 <= 2) CityColumn.set(level, p, x, floor, z, Blocks.MOSS_BLOCK.defaultBlockState());
            else         CityColumn.set(level, p, x, floor, z, Blocks.GRAVEL.defaultBlockState());
            return;
        }
        // Lantern posts at two opposite corners.
        if (dx == 3 && dz == -3 || dx == -3 && dz == 3) {
            CityColumn.set(level, p, x, floor + 1, z, Blocks.STONE_BRICK_WALL.defaultBlockState());
            CityColumn.set(level, p, x, floor + 2, z, Blocks.LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, false));
            return;
        }
        // Planting elsewhere, with the odd moss block.
        if (Math.floorMod(h >>> 11, 9L) == 0) {
            CityColumn.set(level, p, x, floor, z, Blocks.MOSS_BLOCK.defaultBlockState());
        }
        plant(level, p, x, floor + 1, z, h, cold);
    }

    /** A market: two rows of stalls back to back across the middle, with gaps, and a fountain
     * with lantern posts at the centre.
     */
    private static void market(WorldGenLevel level, BlockPos.MutableBlockPos p, Plot plot,
                               int floor, BoundingBox box, CityExtent.Ring ring, boolean alliance) {
        int[] stall = size("stall", Direction.SOUTH);
        if (stall == null) return;                      // no stall in the catalogue
        int sw = stall[0], sd = stall[1];
        int mz = plot.z0 + plot.d / 2;
        // Stalls are spaced with two-block gaps and kept two blocks in from each end; one slot in
        // six is left empty.
        for (int x = plot.x0 + 2; x + sw <= plot.x0 + plot.w - 2; x += sw + 2) {
            long h = CityPlanner.mix(plot.hash, x, mz);
            if (Math.floorMod(h, 6L) == 0) continue;          // a gap
            // one row facing south, one facing north
            place(level, "stall", x, mz - 2 - sd, sw, sd,
                    Math.floorMod(turns(Direction.SOUTH) - turns(fromDoor(CityModules.door("stall"))), 4),
                    floor, box, ring, alliance, h);
            place(level, "stall", x, mz + 3, sw, sd,
                    Math.floorMod(turns(Direction.NORTH) - turns(fromDoor(CityModules.door("stall"))), 4),
                    floor, box, ring, alliance, h ^ 1L);
        }
        // The fountain: water on cobble, with a lantern post at each corner.
        int wx = plot.x0 + plot.w / 2;
        if (box.isInside(wx, floor, mz)) {
            CityColumn.set(level, p, wx, floor, mz, Blocks.WATER.defaultBlockState());
            CityColumn.set(level, p, wx, floor - 1, mz, Blocks.COBBLESTONE.defaultBlockState());
        }
        for (int[] c : new int[][] {{wx - 1, mz - 1}, {wx + 1, mz - 1}, {wx - 1, mz + 1}, {wx + 1, mz + 1}}) {
            if (box.isInside(c[0], floor, c[1])) {
                CityColumn.set(level, p, c[0], floor + 1, c[1], Blocks.OAK_FENCE.defaultBlockState());
                CityColumn.set(level, p, c[0], floor + 2, c[1], Blocks.LANTERN.defaultBlockState()
                        .setValue(LanternBlock.HANGING, false));
            }
        }
    }

    // --- Buildings ---------------------------------------------------------------------

    private static final Rotation[] TURNS = {
            Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90};
    /** Templates looked up once per module name. */
    private static final ConcurrentHashMap<String, Optional<StructureTemplate>> TEMPLATES =
            new ConcurrentHashMap<>();

    /** Places a module rotated to its plot with its corner at (bx, bz), clipped to the chunk
     * box; does nothing when the building misses the box or the template is missing.
     */
    private static void place(WorldGenLevel level, String name, int bx, int bz, int bw, int bd,
                              int k, int floor, BoundingBox box, CityExtent.Ring ring, boolean alliance, long hash) {
        // Skips the template lookup when the footprint misses this chunk.
        if (bx > box.maxX() || bx + bw - 1 < box.minX()
         || bz > box.maxZ() || bz + bd - 1 < box.minZ()) return;

        StructureTemplateManager tm = level.getLevel().getStructureTemplateManager();
        // Missing templates are cached as empty too, so an absent module is looked up once only.
        var tpl = TEMPLATES.computeIfAbsent(name, n -> tm.get(CityPiece.id(n)));
        if (tpl.isEmpty()) return;

        var settings = new StructurePlaceSettings()
                .setRotation(TURNS[k]).setIgnoreEntities(true)
                .addProcessor(JigsawReplacementProcessor.INSTANCE);
        // The alliance's city gets its style processor.
        if (alliance) settings.addProcessor(new CityStyleProcessor(
                ring.centreX(), ring.centreZ(), true));
        // Offset so the rotated template's box starts at (bx, bz), then clip to the chunk.
        BoundingBox b0 = tpl.get().getBoundingBox(settings, BlockPos.ZERO);
        // The rotated template's bounding box may start away from its origin; shifting by its
        // minimum puts the footprint corner at (bx, bz).
        BlockPos pos = new BlockPos(bx - b0.minX(), floor, bz - b0.minZ());
        // Clipping to the chunk box keeps each chunk to writing its own blocks while the same
        // building is placed piece by piece across chunks.
        settings.setBoundingBox(box);
        // Seeding the random source with the plot hash makes the placement the same in every chunk
        // the building spans.
        tpl.get().placeInWorld(level, pos, pos, settings, RandomSource.create(hash), 2);
    }

    /**
     * Whether a chunk reaches past the city's core and starts inside the wall, a few blocks
     * short of its inner face.
     */
    static boolean touches(int x0, int z0, CityExtent.Ring ring) {
        int core = ring.coreRadius();
        int xLo = x0 - ring.centreX(), xHi = xLo + 15;
        int zLo = z0 - ring.centreZ(), zHi = zLo + 15;
        // The nearest offset on an axis is zero when the chunk straddles the centre.
        int minX = xLo > 0 ? xLo : xHi < 0 ? -xHi : 0;
        int minZ = zLo > 0 ? zLo : zHi < 0 ? -zHi : 0;
        int minCheb = Math.max(minX, minZ);
        int maxCheb = Math.max(Math.max(Math.abs(xLo), Math.abs(xHi)),
                               Math.max(Math.abs(zLo), Math.abs(zHi)));
        // Chebyshev distance: the chunk must reach past the core and begin short of the wall face
        // less 7, the same limit as build's berm street.
        return maxCheb > core && minCheb < CityOuter.wallRadius(ring) - 4 - 3;
    }

    // --- Utility buildings -------------------------------------------------------------

    private static void raise(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                              int floor, int lx, int lz, int w, int d, Mark mark,
                              boolean alliance) {
        // The well is open, with no walls or roof.
        if (mark == Mark.WELL) {
            well(level, p, x, z, floor, lx, lz, w, d);
            return;
        }
        boolean edge = lx == 0 || lz == 0 || lx == w - 1 || lz == d - 1;
        // The door is the middle of the south wall, matching the SOUTH facing utility plots are
        // given.
        boolean door = lz == d - 1 && lx == w / 2;

        BlockState wall = wall(mark, alliance);
        BlockState floorBlock = mark == Mark.GRANARY || mark == Mark.STABLE
                ? Blocks.HAY_BLOCK.defaultBlockState()
                : alliance ? Blocks.SMOOTH_STONE.defaultBlockState()
                           : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        CityColumn.set(level, p, x, floor, z, floorBlock);

        // The stable is one block lower, with walls to floor + 2 and the roof at floor + 3.
        int roof = floor + (mark == Mark.STABLE ? 3 : 4);
        if (edge && !door) {
            int top = mark == Mark.STABLE ? floor + 2 : floor + 3;
            for (int y = floor + 1; y <= top; y++) CityColumn.set(level, p, x, y, z, wall);
        } else if (door && mark == Mark.STABLE) {
            CityColumn.set(level, p, x, floor + 1, z,
                    Blocks.OAK_FENCE_GATE.defaultBlockState().setValue(FenceGateBlock.FACING, Direction.SOUTH));
            // Clears the block over the gate so the opening is two high.
            CityColumn.clear(level, p, x, z, floor + 2, floor + 2);
        } else if (door) {
            CityColumn.set(level, p, x, floor + 3, z, wall);
            CityColumn.clear(level, p, x, z, floor + 1, floor + 2);
        } else {
            // Inside, everything up to the roof is cleared before furnishing so nothing is left
            // standing within.
            CityColumn.clear(level, p, x, z, floor + 1, roof - 1);
            furnish(level, p, x, z, floor, lx, lz, w, d, mark);
        }

        // roof: a flat deck over the walls, stairs along its edges
        BlockState roofBlock = roof(mark, alliance, edge, lx, lz, w, d);
        CityColumn.set(level, p, x, roof, z, roofBlock);
    }

    /** The well: water at the centre on a cobble bed, a cobble kerb, fence posts at the corners
     * and a lantern on one of them.
     */
    private static void well(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                             int floor, int lx, int lz, int w, int d) {
        boolean centre = lx == w / 2 && lz == d / 2;
        boolean corner = (lx == 0 || lx == w - 1) && (lz == 0 || lz == d - 1);
        BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
        CityColumn.set(level, p, x, floor - 1, z, cobble);
        if (centre) { CityColumn.set(level, p, x, floor, z, Blocks.WATER.defaultBlockState()); return; }
        CityColumn.set(level, p, x, floor, z, cobble);
        if (!corner) return;
        CityColumn.set(level, p, x, floor + 1, z, Blocks.OAK_FENCE.defaultBlockState());
        if (lx == 0 && lz == 0)
            CityColumn.set(level, p, x, floor + 2, z,
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false));
    }

    private static void furnish(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                                int floor, int lx, int lz, int w, int d, Mark mark) {
        int y = floor + 1;
        switch (mark) {
            case KITCHEN -> {
                if (lx == 2 && lz == 2) CityColumn.set(level, p, x, y, z, Blocks.SMOKER.defaultBlockState());
                else if (lx == w / 2 && lz == d / 2)
                    CityColumn.set(level, p, x, y, z,
                            Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true));
                else if (lx == w - 3 && lz == 2) CityColumn.set(level, p, x, y, z, Blocks.CAULDRON.defaultBlockState());
            }
            case GRANARY -> {
                // a ladder in one corner
                if (lx == 1 && lz == 1)
                    CityColumn.set(level, p, x, y, z,
                            Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.NORTH));
            }
            case STABLE -> {
                if (lx == 2 && lz == 2) CityColumn.set(level, p, x, y, z, Blocks.HAY_BLOCK.defaultBlockState());
            }
            default -> {}
        }
    }

    private static BlockState wall(Mark mark, boolean alliance) {
        return switch (mark) {
            case GRANARY -> Blocks.HAY_BLOCK.defaultBlockState();
            case STABLE  -> Blocks.OAK_FENCE.defaultBlockState();
            default      -> alliance ? Blocks.SPRUCE_PLANKS.defaultBlockState()
                                     : Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        };
    }

    private static BlockState roof(Mark mark, boolean alliance, boolean edge, int lx, int lz, int w, int d) {
        BlockState plank = switch (mark) {
            case GRANARY, STABLE -> Blocks.OAK_PLANKS.defaultBlockState();
            default -> alliance ? Blocks.SPRUCE_PLANKS.defaultBlockState()
                                : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        };
        if (!edge) return plank;
        // Corners take the west or east facing first, so corner stairs always run along x.
        Direction facing = lx == 0 ? Direction.WEST : lx == w - 1 ? Direction.EAST
                         : lz == 0 ? Direction.NORTH : Direction.SOUTH;
        BlockState stair = switch (mark) {
            case GRANARY, STABLE -> Blocks.OAK_STAIRS.defaultBlockState();
            default -> alliance ? Blocks.SPRUCE_STAIRS.defaultBlockState()
                                : Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState();
        };
        return stair.setValue(StairBlock.FACING, facing).setValue(StairBlock.HALF, Half.BOTTOM);
    }
}
