package com.syrobex.murimcraft.village.city;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * The garden district: lakes and islets as rounded lobes, groves, rockeries and
 * smoothed walks. The shape is deterministic geometry; the paint adds pond edging,
 * lily patches, rock moss and grass tufts seeded by position.
 */
public final class KaifengGarden {
    public static final double WALK_HALF = 1.6;

    /** An ellipse in district-local pad coords. */
    public record Lobe(int cx, int cz, int rx, int rz) {
        /**
         * Normalized ellipse distance: below 1 is inside, 1 is on the rim. rx and rz must be
         * nonzero.
         */
        double d(int lx, int lz) {
            double dx = (double) (lx - cx) / rx;
            double dz = (double) (lz - cz) / rz;
            return dx * dx + dz * dz;
        }
    }

    /** A grove nucleus: trees cluster inside {@code r} pad cells. */
    public record Grove(int cx, int cz, int r, KaifengTrees.Kind kind, int density) {}

    /** A rockery: an elliptic field rising to about {@code h} at its centre. */
    public record Rockery(int cx, int cz, int rx, int rz, int h) {}

    private final int x0, z0, x1, z1;
    private final List<Lobe> lobes, islands;
    private final List<Seg> walks = new ArrayList<>();
    private final List<Grove> groves;
    private final List<Rockery> rocks;
    private final List<int[]> keep;
    private final Dry dry;
    private final Rise rise;

    /** Ground height above the base floor at a cell. */
    @FunctionalInterface
    public interface Rise {
        int at(int x, int z);
    }
    /** One walk segment with a precomputed bounding box (plus margin), so
     * rasterization skips segments that are far from a cell. */
    private record Seg(double ax, double az, double bx, double bz, int x0, int z0, int x1, int z1) {}
    @FunctionalInterface
    public interface Dry {
        boolean at(int x, int z);
    }

    /**
     * Without a rise function, the ground is treated as flat, so trees stand on the base floor.
     */
    public KaifengGarden(
            int x0,
            int z0,
            int x1,
            int z1,
            List<Lobe> lobes,
            List<Lobe> islands,
            List<int[]> walksList,
            List<Grove> groves,
            List<Rockery> rocks,
            List<int[]> keep,
            Dry dry) {
        this(x0, z0, x1, z1, lobes, islands, walksList, groves, rocks, keep, dry, (a, b) -> 0);
    }

    public KaifengGarden(
            int x0,
            int z0,
            int x1,
            int z1,
            List<Lobe> lobes,
            List<Lobe> islands,
            List<int[]> walksList,
            List<Grove> groves,
            List<Rockery> rocks,
            List<int[]> keep,
            Dry dry,
            Rise rise) {
        this.rise = rise;
        this.x0 = x0;
        this.z0 = z0;
        this.x1 = x1;
        this.z1 = z1;
        this.lobes = List.copyOf(lobes);
        this.islands = List.copyOf(islands);
        this.groves = List.copyOf(groves);
        this.rocks = List.copyOf(rocks);
        this.keep = List.copyOf(keep);
        this.dry = dry;
        // Walks are smoothed into segments once here; grids are built later on first query.
        for (int[] w : walksList) smooth(w);
    }

    /** Fits a Catmull-Rom curve through the walk's corners (endpoints clamped) and
     * stores it as short chords, eight per span; {@link #seg} measures distance to
     * them, so walks follow sweeping arcs instead of stair corners. */
    private void smooth(int[] w) {
        // Expects x,z pairs; an odd trailing value is ignored. A walk with a single point adds no
        // segments, and an empty array fails on w[0].
        int n = w.length / 2;
        double px = w[0], pz = w[1];
        for (int i = 0; i + 1 < n; i++) {
            // Clamped neighbour indices repeat the endpoint, so the curve starts and ends exactly
            // at the first and last corners.
            int prev = Math.max(0, i - 1), next = i + 1, after = Math.min(n - 1, i + 2);
            for (int k = 1; k <= 8; k++) {
                double t = k / 8.0;
                double qx = cr(w[prev * 2], w[i * 2], w[next * 2], w[after * 2], t);
                double qz = cr(w[prev * 2 + 1], w[i * 2 + 1], w[next * 2 + 1], w[after * 2 + 1], t);
                // The box margin of 3 exceeds every walk distance that is later compared (up to
                // 3.8), so the box pre-filter never hides a segment that counts. Farther cells
                // read 99.
                int m = 3;
                walks.add(new Seg(
                        px,
                        pz,
                        qx,
                        qz,
                        (int) Math.floor(Math.min(px, qx)) - m,
                        (int) Math.floor(Math.min(pz, qz)) - m,
                        (int) Math.ceil(Math.max(px, qx)) + m,
                        (int) Math.ceil(Math.max(pz, qz)) + m));
                px = qx;
                pz = qz;
            }
        }
    }

    /**
     * Uniform Catmull-Rom: at t=0 it yields p1 and at t=1 it yields p2, so consecutive spans join
     * at the corners.
     */
    private static double cr(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t, t3 = t2 * t;
        return 0.5
                * (2 * p1 + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                        + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }

    public boolean contains(int lx, int lz) {
        return lx >= x0 && lx <= x1 && lz >= z0 && lz <= z1;
    }

    /** Cached per-cell water, walk distance and rock height, plus one tree slot per
     * 6×6 region. */
    private record Grids(boolean[] water, byte[] walk, byte[] rock, int[][] trees, int tw) {}

    private volatile Grids grids;
    private Grids building;

    /** Lazily rasterized on first use; when the raw computations call back into
     * water/walk/rock while this thread is building, the partially-built grids are
     * returned instead of re-entering forever. */
    private Grids grids() {
        Grids g = grids;
        if (g != null) return g;
        // Only the thread holding the monitor can see its own partial grids here; other threads
        // fall through and block on synchronized until grids is published.
        if (building != null && Thread.holdsLock(this)) return building; // raw path reentry
        synchronized (this) {
            if (grids != null) return grids;
            int w = x1 - x0 + 1, d = z1 - z0 + 1;
            boolean[] wat = new boolean[w * d];
            byte[] wk = new byte[w * d], rk = new byte[w * d];
            // Walk distances line by line; segments pre-filter by box inside rawWalk().
            for (int j = 0; j < d; j++)
                for (int i = 0; i < w; i++) {
                    int lx = x0 + i, lz = z0 + j;
                    double dist = rawWalk(lx, lz);
                    // Stored in tenths, capped at 255; 255 means "far" and walk() maps it back to
                    // 99. Example: distance 1.63 is stored as 16 and reads back as 1.6.
                    wk[j * w + i] = (byte) Math.min(255, Math.round(dist * 10));
                }
            // Walk bytes are complete before this point, so rawWater and rawRock, which call
            // walk(), read finished distances through the reentry path while water and rock are
            // still zero.
            building = new Grids(wat, wk, rk, new int[0][], 0);
            for (int j = 0; j < d; j++)
                for (int i = 0; i < w; i++) {
                    wat[j * w + i] = rawWater(x0 + i, z0 + j);
                    rk[j * w + i] = (byte) rawRock(x0 + i, z0 + j);
                }
            // Tree regions are aligned to multiples of 6 in local coords, not to x0. A partial
            // edge region still gets a slot.
            int tw = Math.floorDiv(x1, 6) - Math.floorDiv(x0, 6) + 1;
            int td = Math.floorDiv(z1, 6) - Math.floorDiv(z0, 6) + 1;
            // Water and rock are filled now; rawTree calls water(), rock() and shore(), which read
            // these arrays. The tree slot stays empty, so a reentrant tree() returns null because
            // tw is 0.
            building = new Grids(wat, wk, rk, new int[0][], 0);
            int[][] trees = new int[tw * td][];
            for (int b = 0; b < td; b++)
                for (int a = 0; a < tw; a++)
                    trees[b * tw + a] = rawTree(Math.floorDiv(x0, 6) + a, Math.floorDiv(z0, 6) + b);
            // Publish only after every array is filled; the volatile write makes the finished
            // grids visible to threads taking the lock-free path at the top.
            grids = new Grids(wat, wk, rk, trees, tw);
            building = null;
            return grids;
        }
    }

    /** Open water: inside a lobe, outside every islet, with an uneven rim. */
    public boolean water(int lx, int lz) {
        if (!contains(lx, lz)) return false;
        // Row-major index with row width x1-x0+1. The same layout is used by walk and rock.
        return grids().water[(lz - z0) * (x1 - x0 + 1) + (lx - x0)];
    }

    /** Distance to the nearest walk in 0.1 steps; 99 off-garden or far from any walk. */
    public double walk(int lx, int lz) {
        if (!contains(lx, lz)) return 99;
        int v = grids().walk[(lz - z0) * (x1 - x0 + 1) + (lx - x0)] & 0xff;
        return v == 255 ? 99 : v / 10.0;
    }

    /** Rock height at a cell; 0 off-garden or where there is no rock. */
    public int rock(int lx, int lz) {
        if (!contains(lx, lz)) return 0;
        return grids().rock[(lz - z0) * (x1 - x0 + 1) + (lx - x0)];
    }

    /** The tree planted in a region cell: {x, z, height, kind ordinal}, or null. */
    int[] tree(int gx, int gz) {
        Grids g = grids();
        int a = gx - Math.floorDiv(x0, 6), b = gz - Math.floorDiv(z0, 6);
        // Regions outside the garden's region span return null rather than throwing.
        if (a < 0 || b < 0 || g.tw == 0 || a >= g.tw || b * g.tw + a >= g.trees.length)
            return null;
        return g.trees[b * g.tw + a];
    }

    private boolean rawWater(int lx, int lz) {
        if (lobes.isEmpty()) return false; // no pond carved
        for (Lobe l : islands) if (l.d(lx, lz) <= 1.0) return false;
        // The 9 is only an initial value larger than the 1.4 cutoff below.
        double d = 9;
        for (Lobe l : lobes) d = Math.min(d, l.d(lx, lz));
        // Early exit: the wobble stays within ±0.27, so d>1.4 can never be water.
        if (d > 1.4) return false;
        // Shoreline wobble: an irregular rim from summed sine waves, so
        // coves, capes and bays break the ellipse silhouette.
        double wob = 0.13 * Math.sin(lx * 0.19 + lz * 0.05)
                + 0.09 * Math.cos(lz * 0.23 - lx * 0.07)
                + 0.05 * Math.sin((lx + lz) * 0.41);
        if (d >= 1.0 + wob) return false;
        // Reads cached walk distances through the reentry path, so walk bytes must be rasterized
        // before water.
        return walk(lx, lz) > 2.2;
    }

    private double rawWalk(int lx, int lz) {
        double best = 99;
        for (Seg s : walks) {
            if (lx < s.x0 || lx > s.x1 || lz < s.z0 || lz > s.z1) continue;
            best = Math.min(best, seg(lx, lz, s.ax, s.az, s.bx, s.bz));
        }
        return best;
    }

    private static double seg(double x, double z, double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az;
        double len2 = dx * dx + dz * dz;
        // A zero-length chord, made when two corners coincide, falls back to point distance from
        // its start.
        double t = len2 == 0 ? 0 : Math.clamp(((x - ax) * dx + (z - az) * dz) / len2, 0, 1);
        return Math.hypot(x - (ax + t * dx), z - (az + t * dz));
    }

    /** 1 = the water's own edge (stone abuts it), 2 = the lawn ring around, else 0. */
    public int shore(int lx, int lz) {
        if (lobes.isEmpty()) return 0;
        // Scans square rings at Chebyshev radius 1, then 2; the nearest ring that touches water
        // wins.
        for (int r = 1; r <= 2; r++)
            for (int a = -r; a <= r; a++)
                for (int b = -r; b <= r; b++)
                    if ((Math.abs(a) == r || Math.abs(b) == r) && water(lx + a, lz + b)) return r;
        return 0;
    }

    private int rawRock(int lx, int lz) {
        // The first rockery whose ellipse holds the cell decides; overlapping rockeries do not
        // stack.
        for (Rockery r : rocks) {
            double dx = (double) (lx - r.cx) / r.rx, dz = (double) (lz - r.cz) / r.rz;
            double d = dx * dx + dz * dz;
            if (d >= 1) continue;
            int h = hash(Math.floorDiv(lx, 2) * 3 + r.cx, Math.floorDiv(lz, 2) * 5 + r.cz);
            // Sparse tall peaks over a lower base, varied per 2×2 patch.
            int roll = Math.floorMod(h, 100);
            // Three bands: rolls 0–21 give peaks 1.0–1.3, 22–69 give 0.5–0.8, and 70–99 give
            // 0.15–0.41 of the rockery height.
            double peak = roll < 22
                    ? 1.0 + roll / 70.0
                    : roll < 70 ? 0.5 + (roll - 22) / 160.0 : 0.15 + (roll - 70) / 150.0;
            // Height falls as sqrt(1-d) from the centre. Example: h=6, d=0.75 and peak 1.0 give
            // round(6·0.5) = 3.
            int top = (int) Math.round(r.h * Math.pow(1 - d, 0.5) * peak);
            // Break up the outer rim, and keep rock off the walks.
            if (d > 0.7 && Math.floorMod(h >> 8, 3) == 0) top = 0;
            // Relies on walk bytes already cached; a cell near a walk inside the first matching
            // rockery yields no rock, and later rockeries are not tried.
            if (walk(lx, lz) <= 2.1) return 0;
            return Math.max(0, top);
        }
        return 0;
    }

    /** A kept area (grown by {@code m}) claims the ground: nothing plants there. */
    private boolean kept(int lx, int lz, int m) {
        for (int[] k : keep)
            if (lx >= k[0] - m && lx <= k[2] + m && lz >= k[1] - m && lz <= k[3] + m) return true;
        return false;
    }

    private static int hash(int a, int b) {
        int h = a * 668265261 ^ b * 374761393;
        h ^= h >>> 15;
        h *= 739982445;
        return h ^ (h >>> 13);
    }

    /** One tree candidate per 6×6 region at a hashed spot; groves thicken under a
     * hash/distance gate. Walks, rocks, water and kept areas veto the cell. */
    private int[] rawTree(int gx, int gz) {
        int h = hash(gx * 31 + 7, gz * 17 + 3);
        int tx = gx * 6 + Math.floorMod(h >> 8, 6), tz = gz * 6 + Math.floorMod(h >> 16, 6);
        Grove g = null;
        // The grove whose normalized distance is smallest wins; only groves with d<1 are
        // considered.
        double best = 2;
        for (Grove v : groves) {
            double d = Math.hypot(tx - v.cx, tz - v.cz) / v.r;
            if (d < 1 && d < best) {
                best = d;
                g = v;
            }
        }
        KaifengTrees.Kind kind;
        if (g != null) {
            // Chance is capped at 92% and drops to 40% of itself at the grove rim. Example:
            // density 40 at d=0.5 gives round(60·0.85) = 51.
            int chance = (int) Math.round(Math.min(92, g.density * 1.5) * (1 - best * best * 0.6));
            if (Math.floorMod(h, 100) >= chance) return null;
            kind = g.kind;
        } else {
            if (Math.floorMod(h, 100) >= 8) return null;
            kind = switch (Math.floorMod(h >> 24, 3)) {
                case 0 -> KaifengTrees.Kind.PINE;
                case 1 -> KaifengTrees.Kind.OAK;
                default -> KaifengTrees.Kind.CHERRY;
            };
        }
        // Water, shore and walk checks here read cached grids through the reentry path while the
        // tree slots are still empty.
        if (!contains(tx, tz) || !dry.at(tx, tz) || water(tx, tz) || shoreBlocked(tx, tz, kind))
            return null;
        // Trunks stay at least 2.2 blocks beyond the walk's half-width.
        if (walk(tx, tz) < WALK_HALF + 2.2 || rock(tx, tz) > 0 || kept(tx, tz, 4)) return null;
        // Pines are one block taller: 6–8, against 5–7 for other trees.
        int height = (kind == KaifengTrees.Kind.PINE ? 6 : 5) + Math.floorMod(h >> 4, 3);
        // Stores the kind by ordinal, so reordering the tree kinds changes what is drawn.
        return new int[] {tx, tz, height, kind.ordinal()};
    }

    /** Willows may stand close to the water, only not on the bank itself; other
     * trees keep three blocks clear of it. */
    private boolean shoreBlocked(int tx, int tz, KaifengTrees.Kind k) {
        if (k == KaifengTrees.Kind.WILLOW) return shore(tx, tz) == 1 || waterNear(tx, tz, 1);
        return waterNear(tx, tz, 3);
    }

    private boolean waterNear(int lx, int lz, int r) {
        // Only eight points at exactly radius r are sampled, not the full square.
        return water(lx + r, lz)
                || water(lx - r, lz)
                || water(lx, lz + r)
                || water(lx, lz - r)
                || water(lx + r, lz + r)
                || water(lx - r, lz - r)
                || water(lx + r, lz - r)
                || water(lx - r, lz + r);
    }

    /** Cached block states used by the painters. */
    private static final class B {
        static final net.minecraft.world.level.block.state.BlockState GRASS =
                Blocks.GRASS_BLOCK.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState DIRT =
                Blocks.DIRT.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState GRAVEL =
                Blocks.GRAVEL.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState ANDESITE =
                Blocks.ANDESITE.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState P_ANDESITE =
                Blocks.POLISHED_ANDESITE.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState COBBLE =
                Blocks.COBBLESTONE.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState MOSSY =
                Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState STONE =
                Blocks.STONE.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState TUFF =
                Blocks.TUFF.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState CALCITE =
                Blocks.CALCITE.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState DIORITE =
                Blocks.DIORITE.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState MOSS =
                Blocks.MOSS_BLOCK.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState FERN =
                Blocks.FERN.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState AZALEA =
                Blocks.FLOWERING_AZALEA.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState PEONY_LO =
                Blocks.PEONY.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState PEONY_HI =
                Blocks.PEONY
                        .defaultBlockState()
                        .setValue(net.minecraft.world.level.block.DoublePlantBlock.HALF,
                                net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER);
        static final net.minecraft.world.level.block.state.BlockState LILY =
                Blocks.LILY_PAD.defaultBlockState();
        static final net.minecraft.world.level.block.state.BlockState CANE =
                Blocks.SUGAR_CANE.defaultBlockState();
    }

    /** Hash-varied rock palette: grey masses, moss, and a touch of light stone. */
    private static net.minecraft.world.level.block.state.BlockState stone(int lx, int y, int lz, int k) {
        // Position hash into 0–10. With k=0, the base layer, values 0–2 turn mossy before the
        // light-stone cases get a chance.
        int m = Math.floorMod(lx * 7 + lz * 13 + y * 5 + (lx ^ lz), 11);
        if (k == 0 && m < 3) return B.MOSSY;
        return m < 2
                ? B.CALCITE
                : m < 4 ? B.DIORITE : m < 7 ? B.ANDESITE : m < 9 ? B.STONE : B.TUFF;
    }

    /** Paved paths, stone banks, rock where it rises; grass, ferns and flowers
     * otherwise, with trees from the region cells. */
    public void paint(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        int m = Math.floorMod(lx * 73 + lz * 151 + (lx ^ lz) * 7, 100), shore;
        double w = walk(lx, lz);
        shore = shore(lx, lz);
        int rock = rock(lx, lz);
        // Backfills a non-solid cell below the floor with dirt, so the surface block has support.
        if (!level.getBlockState(p.set(x, floor - 1, z)).isSolid()) level.setBlock(p, B.DIRT, 2);
        if (w <= WALK_HALF) {
            boolean edge = w > 1.05; // sides of the path get andesite, the centre gravel and cobble
            level.setBlock(
                    p.set(x, floor, z),
                    edge
                            ? (m < 50 ? B.P_ANDESITE : B.ANDESITE)
                            : m < 62 ? B.GRAVEL : m < 82 ? B.COBBLE : B.P_ANDESITE,
                    2);
            // Stone fills the three blocks below the path surface so the bank under a walk does
            // not show dirt.
            if (shore == 1) // stone bank under the path where it meets the water
                for (int y = floor - 3; y < floor; y++)
                    level.setBlock(p.set(x, y, z), stone(lx, y, lz, 0), 2);
            return;
        }
        if (shore == 1) {
            int h = hash(Math.floorDiv(lx, 2), Math.floorDiv(lz, 2));
            for (int y = floor - 3; y <= floor; y++)
                level.setBlock(p.set(x, y, z), stone(lx, y, lz, 0), 2);
            // About one bank patch in five gets a raised stone; others may get a two-block cane
            // stalk on grass instead.
            if (Math.floorMod(h, 5) == 0) level.setBlock(p.set(x, floor + 1, z), stone(lx, floor + 1, lz, 1), 2);
            else if (Math.floorMod(h, 13) == 1) {
                level.setBlock(p.set(x, floor, z), B.GRASS, 2);
                level.setBlock(p.set(x, floor + 1, z), B.CANE, 2);
                level.setBlock(p.set(x, floor + 2, z), B.CANE, 2);
            }
            return;
        }
        if (rock > 0) {
            for (int y = floor; y <= floor + rock; y++) {
                int k = y - floor;
                // Crevices keep the two lowest layers and the top solid, so rock never floats or
                // opens at the crest.
                boolean hole = k >= 2 && k < rock
                        && Math.floorMod(lx * 5 + lz * 3 + y * 7, 9) == 0; // crevices
                level.setBlock(
                        p.set(x, y, z),
                        hole ? Blocks.AIR.defaultBlockState() : stone(lx, y, lz, k),
                        2);
            }
            return;
        }
        boolean underTrees = groveAt(lx, lz) != null;
        level.setBlock(p.set(x, floor, z), shore == 2 && m < 30 ? B.MOSS : B.GRASS, 2);
        boolean byRock = rock(lx + 2, lz) > 0
                || rock(lx - 2, lz) > 0
                || rock(lx, lz + 2) > 0
                || rock(lx, lz - 2) > 0;
        if ((byRock && m < 18) || (underTrees && m < 4))
            level.setBlock(p.set(x, floor + 1, z), m % 3 == 0 ? B.AZALEA : B.FERN, 2);
        else if (w < 3.2 && m >= 96) { // a lone peony near the walks
            level.setBlock(p.set(x, floor + 1, z), B.PEONY_LO, 2);
            level.setBlock(p.set(x, floor + 2, z), B.PEONY_HI, 2);
        }
        trees(level, p, x, z, floor, lx, lz);
    }

    /** Trees are stamped per column over 7×7 canopy spans, so every column draws
     * its share of the trees in the surrounding region cells, each trunk based on
     * the rise at its own cell. */
    private void trees(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // Neighbouring regions are checked too, since a canopy up to 3 blocks wide can cross into
        // the next 6-wide region.
        int gx = Math.floorDiv(lx, 6), gz = Math.floorDiv(lz, 6);
        for (int ax = gx - 1; ax <= gx + 1; ax++)
            for (int az = gz - 1; az <= gz + 1; az++) {
                int[] t = tree(ax, az);
                if (t == null) continue;
                int dx = lx - t[0], dz = lz - t[1];
                if (Math.abs(dx) > 3 || Math.abs(dz) > 3) continue;
                KaifengTrees.draw(
                        level,
                        p,
                        x,
                        z,
                        floor + rise.at(t[0], t[1]),
                        dx,
                        dz,
                        t[2],
                        KaifengTrees.Kind.values()[t[3]]);
            }
    }

    /** Paints a column raised {@code h} above the floor: paved where a walk
     * crosses, moss or stone faces where the ground drops to a neighbour, grass
     * with the odd stone, fern or azalea on flat tops. */
    public void paintHill(
            WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz, int h) {
        int top = floor + h;
        int m = Math.floorMod(lx * 73 + lz * 151 + (lx ^ lz) * 7, 100);
        int drop = 0;
        // The largest step down to any of four neighbours; raised neighbours count as 0.
        for (int[] o : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
            drop = Math.max(drop, h - rise.at(lx + o[0], lz + o[1]));
        double w = walk(lx, lz);
        if (w <= WALK_HALF)
            level.setBlock(p.set(x, top, z), m < 55 ? B.GRAVEL : m < 80 ? B.COBBLE : B.P_ANDESITE, 2);
        else if (drop == 1 && m < 40) { // some one-block steps stay mossy
            level.setBlock(p.set(x, top, z), B.MOSS, 2);
            if (m < 6) level.setBlock(p.set(x, top + 1, z), B.FERN, 2);
        } else if (drop >= 1) {
            // The stone face reaches one block below the lower neighbour but never below the
            // floor.
            for (int y = Math.max(floor, top - drop - 1); y <= top; y++)
                level.setBlock(p.set(x, y, z), stone(lx, y, lz, y - floor), 2);
            if (m < 16 && w > 2.6) { // occasional stones standing on the edge, away from walks
                level.setBlock(p.set(x, top + 1, z), stone(lx, top + 1, lz, h), 2);
                if (m < 6)
                    level.setBlock(p.set(x, top + 2, z), stone(lx, top + 2, lz, h + 1), 2);
            }
        } else {
            level.setBlock(p.set(x, top, z), m < 8 ? stone(lx, top, lz, h) : B.GRASS, 2);
            if (m >= 8 && m < 14) level.setBlock(p.set(x, top + 1, z), m < 11 ? B.FERN : B.AZALEA, 2);
        }
        trees(level, p, x, z, floor, lx, lz);
    }

    private Grove groveAt(int lx, int lz) {
        for (Grove g : groves)
            if (Math.hypot(lx - g.cx, lz - g.cz) < g.r * 0.8) return g;
        return null;
    }

    /** Open water gets lily pads in loose patches and the odd stone on the bed near the bank. */
    public void dressWater(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        int m = Math.floorMod(lx * 31 + lz * 17 + (lx ^ lz) * 3, 37);
        boolean nearBank = !water(lx + 1, lz)
                || !water(lx - 1, lz)
                || !water(lx, lz + 1)
                || !water(lx, lz - 1);
        // Bank stones sit one block below the floor, on the pond bed, not at the surface.
        if (nearBank && m < 4) level.setBlock(p.set(x, floor - 1, z), stone(lx, floor - 1, lz, 0), 2);
        else if (m < 3 || (m < 6 && lilyPatch(lx, lz)))
            level.setBlock(p.set(x, floor, z), B.LILY, 2);
    }

    private static boolean lilyPatch(int lx, int lz) {
        return Math.sin(lx * 0.09 + 1.1) * Math.cos(lz * 0.11 + 0.4) > 0.55;
    }
}
