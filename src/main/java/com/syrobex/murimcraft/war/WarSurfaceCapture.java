package com.syrobex.murimcraft.war;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Captures the block columns of overworld chunks inside the wide region
 * ({@link WarSurface#wideRegion}) into the {@link WarAtlas}, at the
 * stride of the chunk's band (see {@link WarSurface#stride}).
 *
 * <ul>
 * <li><b>Chunk events.</b> New chunks are queued on
 *     {@code ChunkEvent.Load(isNewChunk)} and sampled later by
 *     {@link #drainPending}; {@code ChunkDataEvent} load and save sample
 *     the chunk directly.
 * <li><b>{@link #sampleLoaded}</b> sweeps every loaded chunk of the
 *     wide region.
 * </ul>
 */
public final class WarSurfaceCapture {

    /** New chunks waiting to be sampled; bounded by {@link #PENDING_CAP}. */
    private static final List<ChunkPos> PENDING = new ArrayList<>();
    /**
     * Caps memory when chunk generation outpaces draining; further new chunks are dropped, not
     * queued.
     */
    private static final int PENDING_CAP = 8192;

    private WarSurfaceCapture() {
    }

    /** Wire the capture events; called once from the mod init. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(WarSurfaceCapture::onLoad);
        NeoForge.EVENT_BUS.addListener(
                (ChunkDataEvent.Load e) -> sampleEvent(e.getChunk()));
        NeoForge.EVENT_BUS.addListener(
                (ChunkDataEvent.Save e) -> sampleEvent(e.getChunk()));
    }

    private static void onLoad(ChunkEvent.Load event) {
        if (!event.isNewChunk()) {
            // Chunks read from disk are sampled by the ChunkDataEvent load listener instead.
            return; // on-disk chunks are never queued
        }
        if (event.getLevel() instanceof ServerLevel level) {
            // A new chunk is queued rather than sampled here, so the sampling runs later in
            // drainPending.
            queue(level, ((LevelChunk) event.getChunk()).getPos());
        }
    }

    /**
     * Queues an overworld chunk for later sampling by
     * {@link #drainPending}. Returns true if queued (in the wide
     * region, queue not full).
     */
    public static boolean queue(ServerLevel level, ChunkPos pos) {
        if (level.dimension() != Level.OVERWORLD || PENDING.size() >= PENDING_CAP) {
            return false;
        }
        WarLedger ledger = WarLedger.get(level.getServer());
        WarSurface.Rect wide = ledger.atlas().wide(ledger.state());
        if (wide.empty() || !wide.contains(pos.x(), pos.z())) {
            return false;
        }
        PENDING.add(pos);
        return true;
    }

    public static int pending() {
        return PENDING.size();
    }

    /**
     * Samples the queued chunks that are still in the wide region and
     * loaded; never forces a load. The queue is emptied either way, so
     * chunks not loaded now are dropped.
     */
    public static void drainPending(ServerLevel level) {
        if (PENDING.isEmpty()) {
            return;
        }
        // Copy, then clear, so the queue is empty even when the wide region is gone and the batch
        // is dropped.
        List<ChunkPos> batch = List.copyOf(PENDING);
        PENDING.clear();
        WarLedger ledger = WarLedger.get(level.getServer());
        WarSurface.Rect wide = ledger.atlas().wide(ledger.state());
        if (wide.empty()) {
            return;
        }
        for (ChunkPos pos : batch) {
            // The region can shrink between queueing and draining, so the position is checked
            // again.
            if (!wide.contains(pos.x(), pos.z())) {
                continue;
            }
            // getChunkNow returns null for unloaded chunks rather than loading them.
            ChunkAccess chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
            if (chunk != null) {
                sample(ledger, chunk);
            }
        }
    }

    /**
     * Drains the pending queue, then samples every loaded chunk of the
     * wide region. Unloaded chunks are skipped.
     */
    public static void sampleLoaded(ServerLevel level, WarLedger ledger) {
        // Draining first lets the sweep below overwrite queued chunks with the same data rather
        // than the reverse order leaving stale samples.
        drainPending(level);
        WarSurface.Rect wide = ledger.atlas().wide(ledger.state());
        if (wide.empty()) {
            return;
        }
        for (int cx = wide.minCx(); cx < wide.maxCx(); cx++) {
            for (int cz = wide.minCz(); cz < wide.maxCz(); cz++) {
                ChunkAccess chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk != null) {
                    sample(ledger, chunk);
                }
            }
        }
    }

    /**
     * {@code ChunkDataEvent} handler (load / save): samples an overworld
     * chunk that lies in the wide region.
     */
    private static void sampleEvent(ChunkAccess chunk) {
        if (!(chunk.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD) {
            return;
        }
        WarLedger ledger = WarLedger.get(level.getServer());
        WarSurface.Rect wide = ledger.atlas().wide(ledger.state());
        ChunkPos pos = chunk.getPos();
        if (wide.empty() || !wide.contains(pos.x(), pos.z())) {
            return;
        }
        sample(ledger, chunk);
    }

    /** Sample one chunk at its band stride; touches the ledger only if the atlas stored it. */
    static void sample(WarLedger ledger, ChunkAccess chunk) {
        WarAtlas atlas = ledger.atlas();
        ChunkPos pos = chunk.getPos();
        // The stride comes from the atlas for this chunk's band, so a chunk moving bands is
        // resampled at its new density.
        int stride = atlas.strideAt(ledger.state(), pos.x(), pos.z());
        boolean stored = atlas.put(pos.x(), pos.z(), stride, columns(chunk, stride));
        if (stored) {
            ledger.touchSurface();
        }
    }

    /**
     * Samples the loaded chunks of the inclusive window
     * {@code [minCx..maxCx] × [minCz..maxCz]}; unloaded chunks are skipped,
     * never loaded. A stride that does not divide 16 falls back to 1.
     */
    public static List<WarAtlas.Sample> sampleLoadedWindow(ServerLevel level, int minCx, int minCz,
                                                           int maxCx, int maxCz, int stride) {
        // Strides 1, 2, 4, 8 and 16 pass; 0, negatives or 3 use 1, avoiding a division by zero in
        // columns.
        int step = stride >= 1 && 16 % stride == 0 ? stride : 1;
        // At most 240 samples per call.
        List<WarAtlas.Sample> out = new ArrayList<>();
        // The 240 cap is checked in both loops so the sweep stops as soon as it is reached.
        for (int cx = minCx; cx <= maxCx && out.size() < 240; cx++) {
            for (int cz = minCz; cz <= maxCz && out.size() < 240; cz++) {
                ChunkAccess chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk != null) {
                    out.add(new WarAtlas.Sample(cx, cz, step, columns(chunk, step)));
                }
            }
        }
        return out;
    }

    /**
     * Top WORLD_SURFACE block per strided column, packed as
     * {@code (y + 64 clamped to 0..255, colorByte)}, x outer and z inner.
     */
    private static byte[] columns(ChunkAccess chunk, int stride) {
        ChunkPos pos = chunk.getPos();
        int n = 16 / stride;
        byte[] columns = new byte[n * n * 2];
        int i = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx < 16; lx += stride) {
            for (int lz = 0; lz < 16; lz += stride) {
                // The heightmap gives the first air above the top block, hence the minus one.
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz) - 1;
                // An all-air column reports below the floor; clamping keeps the block read inside
                // the chunk.
                if (y < chunk.getMinY()) {
                    y = chunk.getMinY();
                }
                cursor.set(pos.getMinBlockX() + lx, y, pos.getMinBlockZ() + lz);
                BlockState state = chunk.getBlockState(cursor);
                int color = colorOf(state);
                // Y from -64 to 191 fits one unsigned byte; higher or lower surfaces are clamped
                // to 255 or 0.
                int height = Math.max(0, Math.min(255, y + 64));
                columns[i++] = (byte) height;
                columns[i++] = (byte) color;
            }
        }
        return columns;
    }

    /**
     * The block's default {@link MapColor} id as a byte
     * (0..63, bit7 = water).
     */
    private static int colorOf(BlockState state) {
        MapColor mapColor = state.getBlock().defaultMapColor();
        // Only the low 6 bits are kept so bit 7 stays free for the water flag.
        int id = mapColor == null ? 0 : mapColor.id & 0x3F;
        if (mapColor == MapColor.WATER) {
            id |= 0x80;
        }
        return id;
    }
}
