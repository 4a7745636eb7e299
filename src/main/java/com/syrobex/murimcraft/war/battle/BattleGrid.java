package com.syrobex.murimcraft.war.battle;

import com.syrobex.murimcraft.BlockMotion;
import com.syrobex.murimcraft.village.network.NativeRoads;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/**
 * Per-level cached surface heights and flags, read in 16×16 tiles.
 *
 * <p>A loaded chunk is scanned from its blocks and re-read after a refresh
 * period. An unloaded chunk is estimated from the world generator's seed
 * columns (or marked unknown when there is none) and re-read as soon as its
 * chunk is loaded.
 */
public final class BattleGrid implements Surface {
    /** Water or lava at the surface. */
    public static final int WATER = 1;
    /** Fluid at least two blocks deep, or lava. */
    public static final int DEEP = 2;
    /** A solid block or leaves within two blocks above the ground. */
    public static final int BLOCKED = 4;
    /** The world surface sits more than three blocks above the ground (canopy or overhang). */
    public static final int FOREST = 8;
    /** Road-like ground: paths, gravel, coarse dirt and stone floors. */
    public static final int ROAD = 16;
    /** Estimated from the generator's seed columns, not read from blocks. */
    public static final int SEED = 32;
    /** No data could be derived for this column. */
    public static final int UNKNOWN = 64;

    /** Ticks before a block-read tile is re-read. */
    static final int REFRESH = 200;
    /** Ticks before a seed-read tile is re-read. */
    static final int SEED_REFRESH = 60;
    /** Ticks a tile may go unused before eviction. */
    static final int EVICT = 600;
    public static final int UP = 1;
    public static final int DOWN = 3;
    /**
     * Test seam: when set, replaces the generator's seed columns. Returns
     * {@code {height, waterLevel}} for a column, or null.
     */
    public static volatile BiFunction<Integer, Integer, int[]> seedOverride;

    /**
     * A rectangular window of the surface, copied once. Outside the window
     * heights read 0 and flags read {@link #BLOCKED}.
     */
    public static final class Raster implements Surface {
        public final int x0, z0, w, h;
        private final short[] hs;
        private final byte[] fs;

        Raster(int x0, int z0, int w, int h) {
            this.x0 = x0;
            this.z0 = z0;
            this.w = w;
            this.h = h;
            this.hs = new short[w * h];
            this.fs = new byte[w * h];
        }

        @Override
        public int height(int x, int z) {
            x -= x0;
            z -= z0;
            // Outside the window, height reads 0 and flags read BLOCKED, so edge agents treat the
            // border as impassable.
            return x < 0 || z < 0 || x >= w || z >= h ? 0 : hs[z * w + x];
        }

        @Override
        public int flags(int x, int z) {
            x -= x0;
            z -= z0;
            return x < 0 || z < 0 || x >= w || z >= h ? BLOCKED : fs[z * w + x];
        }
    }

    /**
     * Copy a {@code w×h} window of this grid, tile by tile, into a {@link Raster}.
     * Tiles are fetched (and read if stale) on the calling thread.
     */
    public Raster raster(int x0, int z0, int w, int h) {
        Raster r = new Raster(x0, z0, w, h);
        // Walks only the tiles that overlap the window; >>4 floors negative coordinates to the
        // right chunk.
        for (int tz = z0 >> 4; tz <= (z0 + h - 1) >> 4; tz++) {
            for (int tx = x0 >> 4; tx <= (x0 + w - 1) >> 4; tx++) {
                Tile t = tile(tx << 4, tz << 4);
                int ax = Math.max(x0, tx << 4), bx = Math.min(x0 + w, (tx << 4) + 16);
                int az = Math.max(z0, tz << 4), bz = Math.min(z0 + h, (tz << 4) + 16);
                for (int z = az; z < bz; z++) {
                    for (int x = ax; x < bx; x++) {
                        int i = ((z & 15) << 4) | (x & 15);
                        int o = (z - z0) * w + (x - x0);
                        r.hs[o] = t.h[i];
                        r.fs[o] = t.f[i];
                    }
                }
            }
        }
        return r;
    }

    /** One chunk's 16×16 columns. */
    private static final class Tile {
        final short[] h = new short[256]; // [(z&15)<<4 | (x&15)]
        final byte[] f = new byte[256];
        long readAt;
        long usedAt; // the last tick the tile was looked up — drives eviction
        long loadCheckAt = Long.MIN_VALUE; // the last tick the chunk-loaded check ran
        boolean seed; // estimated from seed columns rather than read from blocks
    }

    private final Map<Long, Tile> tiles = new HashMap<>();
    // The tile clock, set by of() and tick().
    private long now;

    // Lazily bound from the live generator; null if there is none to use.
    private BiFunction<Integer, Integer, int[]> seed;
    private boolean seedKnown;

    private BattleGrid(ServerLevel level) {
        this.level = level;
    }

    private static final Map<ServerLevel, BattleGrid> GRIDS = new WeakHashMap<>();

    public static BattleGrid of(ServerLevel level) {
        // Each grid holds its level, so grids of levels no longer served by this server are dropped here.
        GRIDS.keySet().removeIf(k -> k.getServer() != level.getServer()
                || level.getServer().getLevel(k.dimension()) != k);
        BattleGrid g = GRIDS.computeIfAbsent(level, BattleGrid::new);
        g.now = level.getGameTime();
        return g;
    }

    public static void reset() {
        GRIDS.clear();
    }

    /**
     * A block changed here: the tile is re-read on its next lookup.
     */
    public void invalidate(int x, int z) {
        // Key layout: chunk X in the high 32 bits and chunk Z in the low 32 bits, masked so a
        // negative Z cannot sign-extend into X.
        Tile t = tiles.get((((long) (x >> 4)) << 32) ^ (((long) (z >> 4)) & 0xFFFFFFFFL));
        // A read time far in the past makes the tile stale on every refresh test, whatever the
        // current tick.
        if (t != null) t.readAt = -4611686018427387904L;
        // Drops the one-entry cache so the next lookup cannot return the tile without re-reading
        // it.
        lastKey = Long.MIN_VALUE;
    }

    /**
     * Advances the tile clock and, every 100 ticks, evicts tiles unused for
     * more than {@link #EVICT} ticks.
     */
    public void tick(long now) {
        this.now = now;
        if (now % 100 != 0) return;
        Iterator<Tile> it = tiles.values().iterator();
        while (it.hasNext()) if (now - it.next().usedAt > EVICT) it.remove();
    }

    // One-entry cache of the last tile looked up.
    private long lastKey = Long.MIN_VALUE;
    private Tile lastTile;

    private Tile tile(int x, int z) {
        int cx = x >> 4, cz = z >> 4;
        long key = (((long) cx) << 32) ^ (((long) cz) & 0xFFFFFFFFL);
        // The fast path needs the tile to have been used on this very tick. Otherwise the full
        // lookup runs, so the seed tile's chunk-loaded check and the clock-rewind check are not
        // skipped.
        if (key == lastKey && lastTile.usedAt == now && now - lastTile.readAt <= (lastTile.seed ? SEED_REFRESH : REFRESH)) {
            return lastTile;
        }
        Tile t = tiles.get(key);
        boolean loadedSince = false;
        if (t != null && t.seed && t.loadCheckAt != now) {
            // A seed tile whose chunk has since loaded is re-read from blocks;
            // the check runs at most once per tile per tick.
            t.loadCheckAt = now;
            loadedSince = level.getChunkSource().getChunkNow(cx, cz) != null;
        }
        if (t == null || loadedSince
                || now - t.readAt > (t.seed ? SEED_REFRESH : REFRESH) || now < t.readAt) {
            Tile fresh = read(cx, cz, t);
            if (fresh != t) tiles.put(key, fresh);
            t = fresh;
        }
        t.usedAt = now;
        lastKey = key;
        lastTile = t;
        return t;
    }

    private Tile read(int cx, int cz, Tile old) {
        ChunkAccess chunk = level.getChunkSource().getChunkNow(cx, cz);
        if (chunk == null) {
            // Unloaded: an existing tile is kept as is, only its read time renews.
            if (old != null) {
                old.readAt = now;
                return old;
            }
            Tile t = old != null ? old : new Tile();
            fromSeed(t, cx, cz);
            t.readAt = now;
            return t;
        }
        Tile t = old != null ? old : new Tile();
        t.seed = false;
        t.readAt = now;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int minY = chunk.getMinY();
        for (int i = 0; i < 256; i++) {
            int lx = i & 15, lz = i >> 4;
            int x = (cx << 4) + lx, z = (cz << 4) + lz;
            int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
            int floor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, lx, lz);
            int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz);
            int f = 0;
            BlockState ground = chunk.getBlockState(p.set(x, top, z));
            if (ground.getFluidState().is(FluidTags.WATER)
                    || ground.getFluidState().is(FluidTags.LAVA)) {
                f |= WATER;
                // Two or more blocks of fluid, or any lava, counts as deep.
                if (top - floor >= 2 || ground.getFluidState().is(FluidTags.LAVA)) {
                    f |= DEEP;
                }
            }
            if (ground.is(Blocks.DIRT_PATH)
                    || ground.is(Blocks.GRAVEL)
                    || ground.is(Blocks.COARSE_DIRT)
                    || ground.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                    || ground.is(Blocks.POLISHED_BLACKSTONE)
                    || ground.is(Blocks.STONE_BRICKS)
                    || ground.is(Blocks.COBBLESTONE)) {
                f |= ROAD;
            }
            // Body-height clutter: leaves or a motion-blocking block in the two
            // cells above the ground.
            for (int dy = 1; dy <= 2; dy++) {
                BlockState s = chunk.getBlockState(p.set(x, top + dy, z));
                if (!s.isAir() && (s.is(BlockTags.LEAVES)
                        || BlockMotion.blocksMotion(s))) {
                    f |= BLOCKED;
                    break;
                }
            }
            // More than three blocks between the world surface and the motion-blocking top (which
            // ignores leaves) marks a canopy or overhang.
            if (surface > top + 3) f |= FOREST;
            // Stores the first air cell above the top block, never lower than minY+1.
            t.h[i] = (short) Math.max(minY + 1, top + 1);
            t.f[i] = (byte) f;
        }
        return t;
    }

    private void fromSeed(Tile t, int cx, int cz) {
        t.seed = true;
        BiFunction<Integer, Integer, int[]> s = seedColumns();
        if (s == null) {
            // With no generator to use, the tile reads height 0 and is flagged unknown until its
            // chunk loads.
            Arrays.fill(t.h, (short) 0);
            Arrays.fill(t.f, (byte) (SEED | UNKNOWN));
            return;
        }
        // Sample a 3×3 grid of seed columns at an 8-block stride and
        // interpolate heights bilinearly; water takes the highest nearby level.
        int[][] hs = new int[3][3];
        int[][] ws = new int[3][3];
        for (int a = 0; a < 3; a++) {
            for (int b = 0; b < 3; b++) {
                int x = (cx << 4) + a * 8, z = (cz << 4) + b * 8;
                int[] c = s == null ? null : s.apply(x, z);
                hs[a][b] = c == null ? level.getSeaLevel() : c[0];
                // A missing sample gives MIN_VALUE, which never beats ground height, so it adds no
                // water.
                ws[a][b] = c == null ? Integer.MIN_VALUE : c[1];
            }
        }
        for (int i = 0; i < 256; i++) {
            int lx = i & 15, lz = i >> 4;
            // The factor is capped at 1.999 so the index a+1 stays within the 3-sample grid. For
            // example, lx=15 gives fa=1.875, a=1, u=0.875.
            double fa = Math.min(1.999, lx / 8.0), fb = Math.min(1.999, lz / 8.0);
            int a = (int) fa, b = (int) fb;
            double u = fa - a, v = fb - b;
            double h = hs[a][b] * (1 - u) * (1 - v) + hs[a + 1][b] * u * (1 - v)
                    + hs[a][b + 1] * (1 - u) * v + hs[a + 1][b + 1] * u * v;
            int top = (int) Math.round(h);
            int water = Math.max(Math.max(ws[a][b], ws[a + 1][b]),
                    Math.max(ws[a][b + 1], ws[a + 1][b + 1]));
            int f = SEED;
            // Water above the ground raises the stored height to the water level. For example,
            // ground 60 and water 63 gives WATER|DEEP and height 64.
            if (water > top) {
                f |= WATER;
                if (water - top >= 2) f |= DEEP;
                top = water;
            }
            t.h[i] = (short) (top + 1);
            t.f[i] = (byte) f;
        }
    }

    /**
     * The seed-read source, test-overrideable (see {@link #seedOverride}).
     */
    private BiFunction<Integer, Integer, int[]> seedColumns() {
        if (seedOverride != null) return seedOverride;
        // The generator is probed only once. A failure or a non-noise generator leaves the source
        // null from then on, unless a test override is set.
        if (!seedKnown) {
            seedKnown = true;
            try {
                if (level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator) {
                    var ctx = NativeRoads.context(level);
                    seed = ctx::column;
                }
            } catch (RuntimeException ignored) {
                seed = null;
            }
        }
        return seed;
    }

    @Override
    public int height(int x, int z) {
        return tile(x, z).h[((z & 15) << 4) | (x & 15)];
    }

    @Override
    public int flags(int x, int z) {
        return tile(x, z).f[((z & 15) << 4) | (x & 15)];
    }

    public double height(double x, double z) {
        return height((int) Math.floor(x), (int) Math.floor(z));
    }

    /**
     * The nearest standable column: the column itself, else the first found
     * on expanding square rings up to radius {@code r}. Null when none is found.
     */
    public int[] nearestStandable(int x, int z, int r) {
        if (standable(x, z)) return new int[] { x, z };
        for (int d = 1; d <= r; d++) {
            for (int i = -d; i <= d; i++) {
                // Checks the four edges of ring d. Corners are tested twice, which does not change
                // the result.
                int[][] c = { { x + i, z - d }, { x + i, z + d }, { x - d, z + i }, { x + d, z + i } };
                for (int[] p : c) if (standable(p[0], p[1])) return p;
            }
        }
        return null;
    }

    /**
     * One column's cached state for diagnosis: tile age, seed origin, height and flags.
     */
    public String describe(int x, int z) {
        Tile t = tiles.get((((long) (x >> 4)) << 32) ^ (((long) (z >> 4)) & 0xFFFFFFFFL));
        if (t == null) return "no tile";
        int i = ((z & 15) << 4) | (x & 15);
        return "tile age=" + (now - t.readAt)
                + " seed=" + t.seed + " h=" + t.h[i] + " flags=" + t.f[i];
    }

    /** Tiles currently cached. */
    public int tiles() {
        return tiles.size();
    }

    private final ServerLevel level;
}
