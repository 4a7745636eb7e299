package com.syrobex.murimcraft.war;

/**
 * Pure chunk math for the captured-surface system: the arena cell grid
 * (64 blocks = 4 chunks per cell), the layered selection
 * (live core → solid margin band → wide ring), and the payload
 * measurement for one engagement shape.
 *
 * Kept free of live MC types; {@link WarSurfaceCapture} does the
 * chunk sampling.
 */
public final class WarSurface {

    /** Arena cell edge in chunks. */
    public static final int CELL_CHUNKS = 4;
    /** Solid-capture ring around the live core, in chunks. */
    public static final int MARGIN = 8;
    /** Width of the ring beyond the margin, in chunks. */
    public static final int FAR = 16;
    /** Largest claim half-extent in blocks. */
    public static final int CLAIM_MAX_HALF = 64;
    /** Sentinel for "no cell". */
    public static final int NO_CELL = Integer.MIN_VALUE;
    /** Largest cell index per axis accepted by {@link #inWorld}. */
    public static final int WORLD_CELLS = 468750;

    /** Inclusive-min → exclusive-max chunk rectangle; {@link #EMPTY} when flat. */
    public record Rect(int minCx, int minCz, int maxCx, int maxCz) {
        public static final Rect EMPTY = new Rect(0, 0, 0, 0);

        public boolean empty() {
            return maxCx <= minCx || maxCz <= minCz;
        }

        public boolean contains(int cx, int cz) {
            return cx >= minCx && cz >= minCz && cx < maxCx && cz < maxCz;
        }

        public int width() {
            return Math.max(0, maxCx - minCx);
        }

        public int depth() {
            return Math.max(0, maxCz - minCz);
        }

        public int chunks() {
            return width() * depth();
        }

        /** Grown by {@code by} chunks on every side. */
        public Rect expand(int by) {
            // An empty rectangle stays EMPTY instead of growing into a real area around the
            // origin.
            return empty() || by == 0
                    ? this : new Rect(minCx - by, minCz - by, maxCx + by, maxCz + by);
        }
    }

    private WarSurface() {
    }

    // ---------------------------------------------- cell <-> chunk grid

    /** Chunk rectangle of arena cell {@code (cellX, cellZ)}. */
    public static Rect cellChunks(int cellX, int cellZ) {
        // Cell 1 starts at chunk 4, cell -1 at chunk -4, so negative cells tile without a gap.
        int cx = cellX * CELL_CHUNKS, cz = cellZ * CELL_CHUNKS;
        return new Rect(cx, cz, cx + CELL_CHUNKS, cz + CELL_CHUNKS);
    }

    /**
     * Chunk rectangle covering a claim rectangle centered on
     * ({@code blockX}, {@code blockZ}) with the minimum 32-block half
     * extent. The parameterized overload clamps each half extent to
     * 32..{@link #CLAIM_MAX_HALF}.
     */
    public static Rect claimChunks(int blockX, int blockZ) {
        return claimChunks(blockX, blockZ, 0, 0); // 0 → clamped to 32
    }

    public static Rect claimChunks(int blockX, int blockZ, int halfX, int halfZ) {
        // Any half extent below 32, including 0 or a negative, becomes 32; above 64 becomes 64.
        int hx = Math.clamp(halfX, 32, CLAIM_MAX_HALF);
        int hz = Math.clamp(halfZ, 32, CLAIM_MAX_HALF);
        // The +8 rounds each edge to the nearest chunk boundary; e.g. blockX 100, hx 32 gives
        // minCx floorDiv(76,16)=4 and maxCx floorDiv(140,16)=8, four chunks wide.
        int minCx = Math.floorDiv(blockX - hx + 8, 16);
        int minCz = Math.floorDiv(blockZ - hz + 8, 16);
        int maxCx = Math.floorDiv(blockX + hx + 8, 16);
        int maxCz = Math.floorDiv(blockZ + hz + 8, 16);
        return new Rect(minCx, minCz, maxCx, maxCz);
    }

    /** Middle block coordinate (x or z) of cell axis-index {@code i}. */
    public static int middleOf(int i) {
        // Half of the 64-block cell edge; cell 2 has middle block 160.
        return blockOf(i) + 32;
    }

    /** Chunk rectangle enclosing the given cells. */
    public static Rect core(int[] cellX, int[] cellZ) {
        // Assumes cellZ is at least as long as cellX; the lengths are not checked.
        if (cellX.length == 0) {
            return Rect.EMPTY;
        }
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < cellX.length; i++) {
            Rect r = cellChunks(cellX[i], cellZ[i]);
            minX = Math.min(minX, r.minCx());
            minZ = Math.min(minZ, r.minCz());
            maxX = Math.max(maxX, r.maxCx());
            maxZ = Math.max(maxZ, r.maxCz());
        }
        return new Rect(minX, minZ, maxX, maxZ);
    }

    /** Core + solid margin ring. */
    public static Rect marginRegion(int[] cellX, int[] cellZ) {
        return core(cellX, cellZ).expand(MARGIN);
    }

    /** Core + margin + far ring. */
    public static Rect wideRegion(int[] cellX, int[] cellZ) {
        return marginRegion(cellX, cellZ).expand(FAR);
    }

    /** Chunk distance of (cx, cz) to the core rectangle; MAX when empty. */
    public static int distanceToCore(Rect core, int cx, int cz) {
        if (core.empty()) {
            return Integer.MAX_VALUE;
        }
        // Chebyshev distance in chunks: 0 inside the core, 1 for the adjacent ring, so diagonal
        // neighbours count the same as side neighbours.
        int dx = cx < core.minCx() ? core.minCx() - cx
                : cx >= core.maxCx() ? cx - (core.maxCx() - 1) : 0;
        int dz = cz < core.minCz() ? core.minCz() - cz
                : cz >= core.maxCz() ? cz - (core.maxCz() - 1) : 0;
        return Math.max(dx, dz);
    }

    /**
     * Sample stride by distance: dense (16×16) near the core,
     * 8×8 mid, 4×4 far.
     */
    public static int stride(int distanceChunks) {
        // Distance 0..2 gives 1, 3..8 gives 2, 9 and beyond gives 4; every value divides 16.
        return distanceChunks <= 2 ? 1 : distanceChunks <= 8 ? 2 : 4;
    }

    /** Sampled bytes of one chunk at {@code stride} (height + color per column). */
    public static int bytesForChunk(int stride) {
        int n = 16 / stride;
        // Two bytes per sampled column: stride 1 gives 512, stride 2 gives 128, stride 4 gives 32.
        return n * n * 2;
    }

    // ------------------------------------------------ block ↔ cell

    /** Arena cell index of a block coordinate. */
    public static int cellOf(int blockCoord) {
        // Arithmetic shift floors for negatives, so block -1 is in cell -1, matching cellOfChunk.
        return blockCoord >> 6;
    }

    /** Cell index of a chunk coordinate (a chunk lives in one cell). */
    public static int cellOfChunk(int chunkCoord) {
        return Math.floorDiv(chunkCoord, CELL_CHUNKS);
    }

    /** First block coordinate of cell axis-index {@code i}. */
    public static int blockOf(int i) {
        return i * CELL_CHUNKS * 16;
    }

    /** True if the cell address falls inside the scanned world field. */
    public static boolean inWorld(int cellX, int cellZ) {
        return cellX >= -WORLD_CELLS && cellX <= WORLD_CELLS
                && cellZ >= -WORLD_CELLS && cellZ <= WORLD_CELLS;
    }

    // ------------------------------------------------------ budget gate

    /** Measured costs of one scenario, all chunks populated. */
    public record Budget(int chunks, int bytes, int packetBytes, long nanos) {
    }

    /**
     * Measures one engagement shape: a live {@code frontChunks}² core at
     * stride 1, a {@code margin}-ring at stride 2, and a {@code far}-ring
     * at stride 4, with every chunk populated. Also times filling one
     * such payload.
     */
    public static Budget measure(int frontChunks, int margin, int far) {
        int core = frontChunks * frontChunks;
        int marginSide = frontChunks + 2 * margin;
        int farSide = marginSide + 2 * far;
        // Rings are square differences; e.g. front 4, margin 8, far 16 gives 16 core, 384 margin
        // and 2304 far chunks.
        int marginChunks = marginSide * marginSide - core;
        int farChunks = farSide * farSide - marginSide * marginSide;
        int bytes = core * bytesForChunk(1)
                + marginChunks * bytesForChunk(2)
                + farChunks * bytesForChunk(4);
        long t0 = System.nanoTime();
        byte[] all = new byte[bytes];
        for (int i = 0; i < all.length; i += 2) {
            all[i] = (byte) (i & 0xFF);
            all[i + 1] = 12; // color byte
        }
        long nanos = System.nanoTime() - t0;
        // Reading the last byte keeps the fill observable so the timing is not of an empty loop.
        if (all[all.length - 1] == Byte.MAX_VALUE) {
            nanos = 0; // never true; defeats dead-fill elimination
        }
        // The 16 extra bytes are a fixed overhead added on top of the payload for the packet size.
        return new Budget(core + marginChunks + farChunks, bytes, bytes + 16, nanos);
    }

    // --------------------------------------------- wide-region terrain

    /**
     * Deterministic coarse surface color (ARGB) in 64-block tiles,
     * for columns without sampled chunks.
     */
    public static int coarseColor(int blockX, int blockZ) {
        int tile = (blockX >> 6) + (blockZ >> 6) * 3;
        // Folding the remainder keeps negative tiles in 0..3 instead of Java's negative remainder.
        return switch (((tile % 4) + 4) % 4) {
            case 0 -> 0xFF6E94AE;
            case 1 -> 0xFF5E8A62;
            case 2 -> 0xFF8E8A84;
            default -> 0xFFC6C48A;
        };
    }

    /** Coarse synthetic terrain height (blocks) matching {@link #coarseColor}. */
    public static int coarseHeight(int blockX, int blockZ) {
        // Always yields 6..12 blocks, and floorMod keeps negative coordinates in range.
        return 6 + Math.floorMod(blockX * 3 + blockZ * 5, 7);
    }

    /**
     * ARGB map tone for a captured column color byte
     * (low 6 bits = map color id, bit 7 = water).
     */
    public static int tint(int colorByte) {
        // The water bit overrides the color id, so any water column is shown as water.
        if ((colorByte & 0x80) != 0) {
            return 0xFF6E94AE;
        }
        return switch (colorByte & 0x3F) {
            case 5, 12 -> 0xFF6E94AE;
            case 1, 2, 9, 10, 34 -> 0xFFC6C48A;
            case 6, 8, 11, 14, 21, 22, 59, 60 -> 0xFF8E8A84;
            case 7, 13, 19, 27, 49, 52, 56 -> 0xFF5E8A62;
            default -> 0xFFC6C48A;
        };
    }
}
