package com.syrobex.murimcraft.client.map;

import com.syrobex.murimcraft.Murimcraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The part of the world this client has seen for itself: the surface of every chunk it loaded,
 * one packed column ({@link TerrainPaint#pack}) per block, kept per world and cached in the
 * world's map folder next to the base ({@link BaseClient#dir}), so it survives restarts.
 *
 * <p>Loaded chunks are queued and read a few per tick on the client thread. The map paints these
 * columns over the streamed base through {@link #columns()}, which may be read from a paint thread.
 */
public final class ExploredMap {
    /**
     * First int of the cache file; a file that starts with anything else loads as an empty map.
     */
    private static final int MAGIC = 0x4D55_4558;
    /** Chunks read per client tick, so a burst of loads never stalls a frame. */
    static final int PER_TICK = 16;
    /** Deepest water measured below a water surface. */
    private static final int MAX_SCAN = TerrainPaint.MAX_DEPTH;

    /** The open world's chunks by {@link ChunkPos#pack}: 256 packed columns each, x + z * 16. */
    private static final Map<Long, int[]> CHUNKS = new ConcurrentHashMap<>();
    /** Loaded chunks waiting to be read. */
    private static final ArrayDeque<LevelChunk> QUEUE = new ArrayDeque<>();
    /** The open world, or 0 when none is open. */
    private static long world;
    /**
     * Set whenever a column changes after the last save; close and tick write the cache only while
     * it is set.
     */
    private static boolean dirty;
    private static long savedAt;
    /** Bumped whenever a column changes, so painters know to repaint. */
    private static int version;

    private ExploredMap() {}

    /** Opens a world's explored map, loading what the cache holds; reopening the same world keeps it. */
    public static void open(long id) {
        // Reopening the open world keeps its columns and queue; id 0 always goes through close.
        if (id == world && id != 0L) return;
        close();
        world = id;
        Path f = file(id);
        // The file is read on the io pool and merged back on the client thread, which owns world
        // and version.
        Util.ioPool().execute(() -> {
            Map<Long, int[]> read = load(f);
            Minecraft.getInstance().execute(() -> {
                // The world may have changed while the file loaded.
                if (world != id) return;
                // Chunks seen since the open are newer than the cache and win.
                read.forEach(CHUNKS::putIfAbsent);
                version++;
            });
        });
    }

    /** Saves and forgets the open world. */
    public static void close() {
        // The copy is taken before the save is handed to the io pool, so the clear below cannot
        // empty what is being written.
        if (world != 0L && dirty) save(world, new HashMap<>(CHUNKS));
        world = 0L;
        dirty = false;
        CHUNKS.clear();
        QUEUE.clear();
        version++;
    }

    /** A client chunk came in; it is read on a later tick. */
    public static void loaded(LevelChunk chunk) {
        QUEUE.add(chunk);
    }

    /** Reads queued chunks and saves now and then. */
    public static void tick(Minecraft mc) {
        // With no level, the queued chunks belong to a world that is gone.
        if (mc.level == null) {
            QUEUE.clear();
            return;
        }
        // At most PER_TICK chunks each tick; the rest wait in the queue for later ticks.
        for (int n = 0; n < PER_TICK && !QUEUE.isEmpty(); n++) {
            LevelChunk chunk = QUEUE.poll();
            // Only overworld chunks of the current level make the map.
            if (chunk.getLevel() != mc.level || mc.level.dimension() != net.minecraft.world.level.Level.OVERWORLD) continue;
            // A chunk read again replaces its older columns.
            CHUNKS.put(chunk.getPos().pack(), read(chunk));
            dirty = true;
            version++;
        }
        long now = Util.getMillis();
        // At most one save every half minute.
        if (dirty && world != 0L && now - savedAt >= 30_000) {
            // The flag is cleared before the write starts, so chunks read meanwhile mark the map
            // dirty again.
            savedAt = now;
            dirty = false;
            save(world, new HashMap<>(CHUNKS));
        }
    }

    /** The surface of a chunk as 256 packed columns. */
    static int[] read(LevelChunk chunk) {
        int[] out = new int[256];
        int bx = chunk.getPos().getMinBlockX();
        int bz = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                pos.set(bx + x, y, bz + z);
                // Step down through air to the top block.
                while (y > chunk.getMinY() && chunk.getBlockState(pos).isAir()) pos.setY(--y);
                BlockState top = chunk.getBlockState(pos);
                // A column that is air all the way down stays 0, which reads as unseen.
                if (top.isAir()) continue;
                int rgb = top.getMapColor(chunk.getLevel(), pos).col;
                // Depth counts water blocks from the top down, stopping at MAX_SCAN or the world
                // floor; a top that is not water gives 0.
                int depth = 0;
                // Water is measured down to its floor, so the map can shade it by depth.
                while (depth < MAX_SCAN && y - depth > chunk.getMinY()
                        && chunk.getFluidState(pos.setY(y - depth)).is(FluidTags.WATER)) depth++;
                out[x + z * 16] = TerrainPaint.pack(rgb, y, depth);
            }
        }
        return out;
    }

    /** The packed column at a block, or 0 where nothing has been seen; coarse reads one per 4x4 cell. */
    public static int column(int x, int z, boolean fine) {
        if (!fine) {
            // Coarse reads snap to one column per 4x4 cell: x 12 to 15 all read 13, and -4 to -1
            // read -3.
            x = (x & ~3) + 1;
            z = (z & ~3) + 1;
        }
        // The shift floors negatives, so x -1 lands in chunk -1 at index 15.
        int[] c = CHUNKS.get(ChunkPos.pack(x >> 4, z >> 4));
        return c == null ? 0 : c[(x & 15) + (z & 15) * 16];
    }

    /** The columns as the terrain painter reads them. */
    public static TerrainPaint.Columns columns() {
        // The chunk map is concurrent, so a paint thread may read columns while the client thread
        // writes them.
        return ExploredMap::column;
    }

    public static int version() {
        return version;
    }

    /** {@code [chunks held, chunks queued, version]}, for the capture log. */
    public static int[] stats() {
        return new int[] {CHUNKS.size(), QUEUE.size(), version};
    }

    private static Path file(long id) {
        return BaseClient.dir(id).resolve("explored.bin");
    }

    private static Map<Long, int[]> load(Path f) {
        Map<Long, int[]> out = new HashMap<>();
        // A missing file is an empty map, not an error.
        if (!Files.isRegularFile(f)) return out;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(f)))) {
            // Layout: magic, chunk count, then per chunk its packed position and 256 ints.
            if (in.readInt() != MAGIC) return out;
            int n = in.readInt();
            for (int k = 0; k < n; k++) {
                long key = in.readLong();
                int[] c = new int[256];
                for (int i = 0; i < 256; i++) c[i] = in.readInt();
                out.put(key, c);
            }
        } catch (IOException | RuntimeException e) {
            // Chunks read before the fault are kept.
            Murimcraft.LOGGER.warn("explored map cache unreadable: {}", e.toString());
        }
        return out;
    }

    private static void save(long id, Map<Long, int[]> chunks) {
        Path f = file(id);
        Util.ioPool().execute(() -> {
            try {
                Files.createDirectories(f.getParent());
                // Written beside the old file and moved over it, so a crash never leaves half a cache.
                Path tmp = f.resolveSibling("explored.bin.tmp");
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                    out.writeInt(MAGIC);
                    out.writeInt(chunks.size());
                    for (Map.Entry<Long, int[]> e : chunks.entrySet()) {
                        out.writeLong(e.getKey());
                        for (int v : e.getValue()) out.writeInt(v);
                    }
                }
                // If the file system cannot move atomically, this throws and the save is only
                // logged.
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Murimcraft.LOGGER.warn("explored map cache not saved: {}", e.toString());
            }
        });
    }
}
