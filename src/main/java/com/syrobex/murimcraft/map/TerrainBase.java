/*
 * Builds, stores and persists the realm's base terrain as two grids of 64x64-sample tiles laid
 * over one square centred on the block origin, keeping only tiles that come within REACH. `of`
 * makes or returns the single instance for a server and `start` launches one builder thread. That
 * thread loads the cache, then fills each missing tile with `compute`, deflates it and publishes
 * it into `packed`, taking whichever untried tile lies nearest the latest `focus` point. Readers
 * on other threads fetch deflated tiles through `packed(level, index)`. `stop` halts the builder
 * and writes the file through `save`.
 */
package com.syrobex.murimcraft.map;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.province.ProvinceGrid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;

import org.jspecify.annotations.Nullable;

/**
 * The realm's bare terrain, computed once per world on a background thread,
 * level by level (coarse first, then fine), nearest the focus first, and
 * cached under the world directory.
 *
 * <p>The cache file is magic + a fingerprint over (world seed, mod version,
 * layout) + deflated tiles; a fingerprint mismatch means the tiles are
 * computed again.
 */
public final class TerrainBase {

    /**
     * Two bytes per sample, stored as a big-endian pair, so a raw tile is 64*64*2 = 8192 bytes.
     */
    public static final int TILE = 64;
    public static final int TILE_BYTES = TILE * TILE * 2;
    /** Blocks per raw sample at each level, coarse first. */
    public static final int[] SPACING = {256, 64};
    public static final int LEVELS = SPACING.length;
    public static final int FORMAT = 2;
    /** The reach the base covers: just inside the outer province radius. */
    public static final double REACH = ProvinceGrid.OUTER_RADIUS * 0.985;
    /** The square half-side (blocks, a multiple of half a level-0 tile) that
     * contains the whole reach. */
    public static final int HALF = halfSide(REACH);
    /**
     * Written first in the cache file; `load` ignores a file whose first int differs.
     */
    private static final int MAGIC = 1297367601;
    /**
     * The one live instance, read and replaced only inside the class-synchronized `of` and `stop`.
     */
    private static @Nullable TerrainBase current;
    private final MinecraftServer server;
    private final TerrainEstimate estimate;
    public final long fingerprint;
    private final Path file;

    /**
     * Rounds the reach up to a multiple of half a level-0 tile (64*256/2 = 8192 blocks). For
     * example, a reach of 20000 gives ceil(20000/8192) = 3, so the half-side is 24576.
     */
    static int halfSide(double reach) {
        int half = TILE * SPACING[0] / 2;
        return (int) Math.ceil(reach / half) * half;
    }

    /**
     * Because HALF is a multiple of 8192, both level tile sizes (16384 and 4096 blocks) divide
     * 2*HALF exactly. With HALF 24576, level 0 has 3 tiles a side and level 1 has 12.
     */
    public static int side(int level) {
        return 2 * HALF / (TILE * SPACING[level]);
    }

    public static int tileBlocks(int level) {
        return TILE * SPACING[level];
    }

    /**
     * Indices are row-major, x varying fastest, matching `index` below.
     */
    public static int tileMinX(int level, int index) {
        return -HALF + Math.floorMod(index, side(level)) * tileBlocks(level);
    }

    public static int tileMinZ(int level, int index) {
        return -HALF + (index / side(level)) * tileBlocks(level);
    }

    /** Tile containing a block position, or -1 outside the square. */
    public static int index(int level, double x, double z) {
        // Adding HALF moves the square's corner to 0. For example, with HALF 24576 at level 0,
        // block (0, 0) gives floor(24576/16384) = 1 on each axis, so index 1*3+1 = 4, the centre
        // tile.
        int n = side(level);
        int t = tileBlocks(level);
        int tx = (int) Math.floor((x + HALF) / t);
        int tz = (int) Math.floor((z + HALF) / t);
        if (tx < 0 || tz < 0 || tx >= n || tz >= n) return -1;
        return tz * n + tx;
    }

    /** Whether the tile's square comes within REACH of the origin. */
    public static boolean inside(int level, int index) {
        if (index < 0 || index >= side(level) * side(level)) return false;
        int x0 = tileMinX(level, index);
        int z0 = tileMinZ(level, index);
        int t = tileBlocks(level);
        // Clamping 0 into [x0, x0+t] gives the tile's point nearest the origin on each axis. A
        // tile spanning the origin therefore measures distance 0 and is always inside.
        double nx = Math.clamp(0, x0, x0 + t);
        double nz = Math.clamp(0, z0, z0 + t);
        return Math.hypot(nx, nz) <= REACH;
    }

    /** In-reach tiles nearest-first from a block position, ties by index. */
    public static int[] order(int level, double x, double z) {
        // Keeps only in-reach tiles, then sorts them by squared distance from each tile's centre
        // to (x, z). The index tiebreak makes the order the same on every call.
        int n = side(level);
        int t = tileBlocks(level);
        java.util.List<Integer> out = new java.util.ArrayList<>();
        for (int i = 0; i < n * n; i++) if (inside(level, i)) out.add(i);
        out.sort(java.util.Comparator
                .<Integer>comparingDouble(i -> {
                    double cx = tileMinX(level, i) + t / 2.0 - x;
                    double cz = tileMinZ(level, i) + t / 2.0 - z;
                    return cx * cx + cz * cz;
                })
                .thenComparingInt(i -> i));
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    /** How many tiles per level make the base. */
    public static int count(int level) {
        // Uses the same test as `order`, so this equals the length of `order(level, ...)`.
        int n = side(level);
        int c = 0;
        for (int i = 0; i < n * n; i++) if (inside(level, i)) c++;
        return c;
    }

    /** Reads the packed sample nearest a block position out of a raw tile. */
    public static int sample(byte[] tile, int level, int index, double x, double z) {
        // Positions outside the tile clamp to its edge samples, and samples are stored row by row
        // along z. For example, at level 1 an x 100 blocks past the tile's min x picks sx =
        // floor(100/64) = 1.
        int sp = SPACING[level];
        int sx = Math.clamp((int) Math.floor((x - tileMinX(level, index)) / sp), 0, TILE - 1);
        int sz = Math.clamp((int) Math.floor((z - tileMinZ(level, index)) / sp), 0, TILE - 1);
        int i = (sz * TILE + sx) * 2;
        return ((tile[i] & 0xFF) << 8) | (tile[i + 1] & 0xFF);
    }

    /** Samples one raw tile from the estimate, each sample hinted by the mean
     * height of its left and upper neighbours. */
    public static byte[] compute(TerrainEstimate estimate, int level, int index) {
        // `above[sx]` holds the previous row's value in that column and `left` the previous value
        // in this row. `Integer.MIN_VALUE` marks a neighbour that does not exist yet.
        byte[] out = new byte[TILE_BYTES];
        int sp = SPACING[level];
        int x0 = tileMinX(level, index);
        int z0 = tileMinZ(level, index);
        int[] above = new int[TILE];
        Arrays.fill(above, Integer.MIN_VALUE);
        for (int sz = 0; sz < TILE; sz++) {
            int left = Integer.MIN_VALUE;
            for (int sx = 0; sx < TILE; sx++) {
                // The hint is the mean of both neighbours when both exist, the one that exists
                // otherwise, and `Integer.MIN_VALUE` for the tile's first sample. For example,
                // left 70 and above 73 give 71 by integer division.
                int near = left == Integer.MIN_VALUE ? above[sx]
                        : above[sx] == Integer.MIN_VALUE ? left : (left + above[sx]) / 2;
                // Samples are taken at cell centres. At level 1 (spacing 64), sx = 0 samples x0 +
                // 32.
                int packed = estimate.sample(x0 + sx * sp + sp / 2, z0 + sz * sp + sp / 2, near);
                int y = (packed >> 8) - 65;
                left = y;
                above[sx] = y;
                int i = (sz * TILE + sx) * 2;
                out[i] = (byte) (packed >> 8);
                out[i + 1] = (byte) packed;
            }
        }
        return out;
    }

    public static byte[] deflate(byte[] raw) {
        // Level 9 is the highest compression. `end()` in the finally block frees the deflater's
        // native memory even when writing fails.
        Deflater d = new Deflater(9);
        try {
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 3);
            byte[] buf = new byte[4096];
            while (!d.finished()) out.write(buf, 0, d.deflate(buf));
            return out.toByteArray();
        } finally {
            d.end();
        }
    }

    /** Inflates exactly size bytes, or null when the data is short or broken. */
    public static byte @Nullable [] inflate(byte[] packed, int size) {
        // The loop stops once size bytes are out, the stream ends, or the inflater stalls for
        // input or a dictionary. Any output beyond size is not read, and anything short of size
        // yields null.
        Inflater inf = new Inflater();
        try {
            inf.setInput(packed);
            byte[] out = new byte[size];
            int n = 0;
            while (n < size && !inf.finished()) {
                int got = inf.inflate(out, n, size - n);
                if (got == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                n += got;
            }
            return n == size ? out : null;
        } catch (DataFormatException e) {
            return null;
        } finally {
            inf.end();
        }
    }

    public static long fingerprint(long seed, String modVersion) {
        // Mixes the seed, the hash of the version string, HALF, TILE and every spacing into one
        // value. Changing any of them normally changes the fingerprint, and `load` then discards
        // the cache.
        long h = seed * -7046029254386353131L;
        h ^= 0x85655c7a4fa9d69eL;
        h ^= (long) modVersion.hashCode() << 17;
        h ^= HALF * 31L + TILE;
        for (int s : SPACING) h = h * 1000003L + s;
        return h ^ (h >>> 29);
    }

    /** Deflated tiles per level; null until computed or loaded. */
    @SuppressWarnings("unchecked")
    private final AtomicReferenceArray<byte[]>[] packed = new AtomicReferenceArray[LEVELS];
    /**
     * Count of tiles held per level, guarded by this object's monitor. `packed` itself is atomic,
     * so `packed(level, index)` reads published tiles without locking.
     */
    private final int[] ready = new int[LEVELS];
    /**
     * Volatile because `stop` sets it on another thread while the builder polls it between tiles.
     */
    private volatile boolean stopped;
    /**
     * Volatile, and reread before every tile pick, so moving the focus redirects the build from
     * the next tile on.
     */
    private volatile double focusX;
    private volatile double focusZ;
    private boolean started;
    private long computeNanos;
    private int computed;

    private TerrainBase(MinecraftServer server, TerrainEstimate estimate, long fingerprint, Path file) {
        this.server = server;
        this.estimate = estimate;
        this.fingerprint = fingerprint;
        this.file = file;
        // Each level spans the full square, including tiles outside the reach, which stay null.
        for (int l = 0; l < LEVELS; l++) packed[l] = new AtomicReferenceArray<>(side(l) * side(l));
    }

    /** The base for this server, made on first use; null when the overworld
     * has no estimate. */
    public static synchronized @Nullable TerrainBase of(MinecraftServer server) {
        // A call from a different server builds a fresh instance and replaces the held one. The
        // mod version falls back to "dev" when no container matches.
        TerrainBase b = current;
        if (b != null && b.server == server) return b;
        TerrainEstimate est = TerrainEstimate.of(server.overworld());
        if (est == null) return null;
        String version = ModList.get().getModContainerById("murimcraft")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("dev");
        long seed = server.overworld().getSeed();
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("murimcraft");
        current = b = new TerrainBase(server, est, fingerprint(seed, version), dir.resolve("terrain_base.bin"));
        return b;
    }

    /**
     * The flag goes up first so the builder returns at its next check. `save` is synchronized, so
     * it does not interleave with a periodic save from the builder.
     */
    public static synchronized void stop(MinecraftServer server) {
        TerrainBase b = current;
        if (b == null || b.server != server) return;
        b.stopped = true;
        b.save();
        current = null;
    }

    public byte @Nullable [] packed(int level, int index) {
        // Out-of-range arguments return null, the same answer as a tile not yet built.
        if (level < 0 || level >= LEVELS || index < 0 || index >= packed[level].length()) return null;
        return packed[level].get(index);
    }

    public synchronized int ready(int level) {
        return ready[level];
    }

    /** Mean compute time per tile, or -1 before the first one. */
    public synchronized double msPerTile() {
        return computed == 0 ? -1.0 : computeNanos / 1e6 / computed;
    }

    /** Moves the spot the background build works outward from. */
    public void focus(double x, double z) {
        focusX = x;
        focusZ = z;
    }

    public synchronized void start() {
        // Only the first call starts a thread. The thread is a daemon, so it does not keep the JVM
        // alive.
        if (started) return;
        started = true;
        Thread t = new Thread(this::run, "Murim-TerrainBase");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private void run() {
        // Loading first lets tiles already cached be skipped at the `packed` null check below.
        load();
        long t0 = System.nanoTime();
        int made = 0;
        try {
            for (int l = 0; l < LEVELS; l++) {
                // Computed from the origin only to get the set of in-reach tiles; the pick below
                // ranks by the current focus instead.
                int[] all = order(l, 0.0, 0.0);
                boolean[] tried = new boolean[packed[l].length()];
                // One pass per in-reach tile, so each tile is tried exactly once; the
                // nearest-untried scan makes a level quadratic in its tile count.
                for (int left = all.length; left > 0; left--) {
                    // Returning here skips the final save at the end of this method.
                    if (stopped || !server.isRunning()) return;
                    double fx = focusX;
                    double fz = focusZ;
                    // the untried tile nearest the current focus
                    int index = -1;
                    double best = Double.MAX_VALUE;
                    int t = tileBlocks(l);
                    for (int i : all) {
                        if (tried[i]) continue;
                        double dx = tileMinX(l, i) + t / 2.0 - fx;
                        double dz = tileMinZ(l, i) + t / 2.0 - fz;
                        double d = dx * dx + dz * dz;
                        if (d < best) {
                            best = d;
                            index = i;
                        }
                    }
                    if (index < 0) break;
                    tried[index] = true;
                    // Tiles loaded from the cache still use up a pass but are not recomputed.
                    if (packed[l].get(index) != null) continue;
                    long a = System.nanoTime();
                    byte[] tile = deflate(compute(estimate, l, index));
                    packed[l].set(index, tile);
                    synchronized (this) {
                        ready[l]++;
                        computed++;
                        computeNanos += System.nanoTime() - a;
                    }
                    made++;
                    // Saving every 128 new tiles limits what is lost if the process ends without
                    // `stop`.
                    if (made % 128 == 0) save();
                }
                // The elapsed time is counted from the start of the run, so later levels report
                // cumulative time.
                Murimcraft.LOGGER.info("MURIM_TERRAIN_BASE level={} spacing={} tiles={} ms={} msPerTile={}",
                        l, SPACING[l], ready(l), (System.nanoTime() - t0) / 1_000_000L,
                        String.format(Locale.ROOT, "%.1f", msPerTile()));
            }
        } catch (RuntimeException e) {
            // The failure ends the build, but tiles made so far are still saved below.
            Murimcraft.LOGGER.warn("Terrain base failed", e);
        }
        if (made > 0) save();
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        try (InputStream raw = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(new BufferedInputStream(raw))) {
            // A wrong magic or fingerprint leaves every tile to be computed again.
            if (in.readInt() != MAGIC || in.readLong() != fingerprint) return;
            int levels = in.readInt();
            for (int l = 0; l < levels; l++) {
                int n = in.readInt();
                for (int k = 0; k < n; k++) {
                    int index = in.readInt();
                    int len = in.readInt();
                    // 16384 is twice TILE_BYTES. A larger length ends the load, keeping the tiles
                    // installed before it.
                    if (len < 0 || len > 16384) return;
                    byte[] data = in.readNBytes(len);
                    // Records for levels beyond LEVELS, bad indices or duplicates are read and
                    // skipped, so the stream stays aligned.
                    if (l < LEVELS && index >= 0 && index < packed[l].length() && packed[l].get(index) == null) {
                        packed[l].set(index, data);
                        synchronized (this) {
                            ready[l]++;
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // A truncated file ends here through an EOF exception; tiles read before it stay
            // loaded.
            Murimcraft.LOGGER.warn("Terrain base cache unreadable, it is made again: {}", e.toString());
        }
    }

    /** Writes every finished tile to a temporary file, then moves it over the cache. */
    private synchronized void save() {
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream raw = Files.newOutputStream(tmp);
                 DataOutputStream out = new DataOutputStream(new BufferedOutputStream(raw))) {
                // The layout is magic, fingerprint, level count, then per level a count and
                // (index, length, bytes) records — exactly what `load` reads.
                out.writeInt(MAGIC);
                out.writeLong(fingerprint);
                out.writeInt(LEVELS);
                for (int l = 0; l < LEVELS; l++) {
                    List<Integer> have = new ArrayList<>();
                    // Entries only go from null to set, so every index listed here still has data
                    // when it is written below.
                    for (int i = 0; i < packed[l].length(); i++) if (packed[l].get(i) != null) have.add(i);
                    out.writeInt(have.size());
                    for (int i : have) {
                        byte[] d = packed[l].get(i);
                        out.writeInt(i);
                        out.writeInt(d.length);
                        out.write(d);
                    }
                }
            }
            // The atomic replace means a reader sees either the old file or the whole new one.
            // Where atomic moves are unsupported, this throws and the old cache is kept.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Murimcraft.LOGGER.warn("Terrain base cache not saved: {}", e.toString());
        }
    }

    /** A random id kept in the world directory, made on first use. */
    public static long worldId(MinecraftServer server) {
        Path f = server.getWorldPath(LevelResource.ROOT).resolve("murimcraft").resolve("map_world_id");
        try {
            // The file holds the id as unsigned hex, matching what `Long.toHexString` writes
            // below.
            if (Files.isRegularFile(f)) return Long.parseUnsignedLong(Files.readString(f).trim(), 16);
        } catch (IOException | NumberFormatException e) {
            Murimcraft.LOGGER.warn("map world id unreadable, a new one is made: {}", e.toString());
        }
        // An unreadable file is replaced by a new id. If writing fails, the id is not kept, and
        // the next call makes a different one.
        long id = new SecureRandom().nextLong();
        try {
            Files.createDirectories(f.getParent());
            Files.writeString(f, Long.toHexString(id));
        } catch (IOException e) {
            Murimcraft.LOGGER.warn("map world id not saved: {}", e.toString());
        }
        return id;
    }

}
