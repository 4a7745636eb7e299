package com.syrobex.murimcraft.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Surveyed chunk surfaces, kept in 32x32-chunk regions. Each chunk is 32 bytes:
 * 4x4 samples of a height byte followed by a surface class byte, whose bit 0x40
 * marks a road. When the region limit is reached, the region farthest from the
 * new one and from every anchor is evicted.
 */
public final class SurveyGrid {

    /** Samples per chunk side and blocks per sample. */
    public static final int SAMPLES = 4;
    /**
     * With 4 samples a side, each sample covers 4 blocks of the chunk's 16.
     */
    public static final int SAMPLE_BLOCKS = 16 / SAMPLES;
    public static final int CHUNK_BYTES = 32;
    public static final int REGION = 32;
    /**
     * 32 x 32 chunks of 32 bytes each gives 32768 bytes per region.
     */
    public static final int REGION_BYTES = REGION * REGION * CHUNK_BYTES;

    /** One 32x32-chunk region: 32 KiB of surface bytes plus a presence bitmap. */
    public static final class Region {
        public final int rx, rz;
        public final byte[] data;          // REGION*REGION chunks x 32 bytes
        public final long[] present;       // one bit per chunk
        /** Revision of the latest change in this region. */
        long stamp;
        final long[] chunkStamp = new long[REGION * REGION];

        public Region(int rx, int rz) {
            this(rx, rz, new byte[REGION_BYTES], new long[REGION * REGION / 64]);
        }

        public Region(int rx, int rz, byte[] data, long[] present) {
            this.rx = rx;
            this.rz = rz;
            // A buffer of the wrong length is copied to exactly REGION_BYTES, padded with zeros or
            // cut short, so index arithmetic never runs past the end.
            this.data = data.length == REGION_BYTES ? data : java.util.Arrays.copyOf(data, REGION_BYTES);
            this.present = present.length == REGION * REGION / 64 ? present
                    : java.util.Arrays.copyOf(present, REGION * REGION / 64);
        }

        int index(int cx, int cz) {
            // Masking keeps the low five bits of each coordinate, so negative chunk coordinates
            // land in range: cx = -1 gives local x 31.
            return (cx & (REGION - 1)) * REGION + (cz & (REGION - 1));
        }

        public boolean has(int cx, int cz) {
            int i = index(cx, cz);
            // Bit i of the bitmap lives in word i / 64 at position i % 64.
            return (present[i >> 6] & (1L << (i & 63))) != 0;
        }

        public int count() {
            int n = 0;
            for (long w : present) n += Long.bitCount(w);
            return n;
        }
    }

    /** A survey tile at a zoom span; every span uses the same 32-byte layout
     * of 4x4 samples. */
    public record Tile(int cx, int cz, int span, byte[] columns) {
    }

    private final Map<Long, Region> regions = new HashMap<>();
    private final int maxRegions;
    private long revision;
    /**
     * Default supplier yields no anchors, so eviction weighs only distance to the new region.
     */
    private Supplier<int[]> anchors = () -> new int[0];
    private int evictions;

    public SurveyGrid(int maxRegions) {
        this.maxRegions = Math.max(1, maxRegions);
    }

    public long revision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public Iterable<Region> regions() {
        return regions.values();
    }

    public int regionCount() {
        return regions.size();
    }

    public int maxRegions() {
        return maxRegions;
    }

    public int evictions() {
        return evictions;
    }

    /** Places to keep surveyed — packed (x, z) region pairs — protected from
     * eviction. */
    public void setAnchors(Supplier<int[]> anchors) {
        // A null supplier falls back to the empty default, so put never has to check for null.
        this.anchors = anchors == null ? () -> new int[0] : anchors;
    }

    /** Installs a whole region at load time: no eviction pass, no revision bump. */
    public void load(Region region) {
        regions.put(key(region.rx, region.rz), region);
    }

    public boolean has(int cx, int cz) {
        // Shifting by 5 floors toward negative infinity, so chunk -1 belongs to region -1, not
        // region 0.
        Region r = regions.get(key(cx >> 5, cz >> 5));
        return r != null && r.has(cx, cz);
    }

    /** Stores one chunk's surface columns; returns whether anything changed. */
    public boolean put(int cx, int cz, byte[] columns) {
        if (columns.length != CHUNK_BYTES) throw new IllegalArgumentException("chunk needs 32 bytes");
        long k = key(cx >> 5, cz >> 5);
        Region r = regions.get(k);
        if (r == null) {
            // Eviction runs before the insert, so the map never holds more than maxRegions entries
            // after the put.
            if (regions.size() >= maxRegions) evictFarthestFrom(cx >> 5, cz >> 5, anchors.get());
            r = new Region(cx >> 5, cz >> 5);
            regions.put(k, r);
        }
        int i = r.index(cx, cz);
        int at = i * CHUNK_BYTES;
        boolean had = (r.present[i >> 6] & (1L << (i & 63))) != 0;
        // Rewriting identical bytes returns early without bumping the revision, so unchanged
        // surveys leave tile stamps untouched.
        if (had && Arrays.equals(r.data, at, at + CHUNK_BYTES, columns, 0, CHUNK_BYTES)) return false;
        System.arraycopy(columns, 0, r.data, at, CHUNK_BYTES);
        r.present[i >> 6] |= 1L << (i & 63);
        revision++;
        // The region stamp and the chunk stamp both take the new revision, keeping coarse and fine
        // stamp lookups consistent.
        r.stamp = r.chunkStamp[i] = revision;
        return true;
    }

    /** A copy of the stored chunk bytes, or null when the chunk is unknown. */
    public byte[] chunk(int cx, int cz) {
        Region r = regions.get(key(cx >> 5, cz >> 5));
        if (r == null || !r.has(cx, cz)) return null;
        int at = r.index(cx, cz) * CHUNK_BYTES;
        return Arrays.copyOfRange(r.data, at, at + CHUNK_BYTES);
    }

    /** Drops the region farthest from the given region and from every anchor. */
    private void evictFarthestFrom(int rx, int rz, int[] keep) {
        long worst = Long.MIN_VALUE;
        long worstKey = 0;
        for (Map.Entry<Long, Region> e : regions.entrySet()) {
            Region r = e.getValue();
            long d = dist2(r, rx, rz);
            // The score is the smallest squared distance to the new region or any anchor; a score
            // of 0 stops the loop early since nothing can go lower. A trailing odd entry in keep
            // is ignored.
            for (int i = 0; i + 1 < keep.length && d > 0; i += 2) {
                d = Math.min(d, dist2(r, keep[i], keep[i + 1]));
            }
            // Strict comparison keeps the first region seen among equal scores, so ties depend on
            // HashMap iteration order.
            if (d > worst) {
                worst = d;
                worstKey = e.getKey();
            }
        }
        regions.remove(worstKey);
        evictions++;
    }

    private static long dist2(Region r, int rx, int rz) {
        long dx = r.rx - rx;
        long dz = r.rz - rz;
        // Coordinates are widened to long before squaring, so large region offsets cannot
        // overflow.
        return dx * dx + dz * dz;
    }

    /** Smallest power-of-two span (up to 16) that keeps the tile count of a
     * chunk window within maxTiles. */
    public static int spanFor(int chunksWide, int chunksDeep, int maxTiles) {
        int span = 1;
        while (span < 16
                && (long) ceilDiv(chunksWide, span) * ceilDiv(chunksDeep, span) > maxTiles) {
            span <<= 1;
        }
        return span;
    }

    /** The survey tiles covering a chunk window at one span; coarse spans are
     * reduced from the stored chunks. */
    public List<Tile> tiles(int minCx, int minCz, int maxCx, int maxCz, int span) {
        List<Tile> out = new ArrayList<>();
        int s = Math.max(1, span);
        // floorDiv aligns the first tile to a multiple of the span even for negative minima: minCx
        // = -3 with span 4 starts at -4.
        int x0 = Math.floorDiv(minCx, s) * s;
        int z0 = Math.floorDiv(minCz, s) * s;
        // maxCx and maxCz are exclusive bounds.
        for (int tx = x0; tx < maxCx; tx += s) {
            for (int tz = z0; tz < maxCz; tz += s) {
                Tile t = s == 1 ? single(tx, tz) : coarse(tx, tz, s);
                if (t != null) out.add(t);
            }
        }
        return out;
    }

    /** Stamp of whatever a tile covers (0 unknown): the region's stamp for
     * spans of 8 and more, otherwise the newest stamp among the covered chunks. */
    public long stamp(int tx, int tz, int span) {
        Region r = regions.get(key(tx >> 5, tz >> 5));
        if (r == null) return 0;
        // Spans of 8 and more fall back to the region stamp, which moves on any change in the
        // region and may therefore report a newer stamp than the tile's own chunks.
        if (span >= 8) return r.stamp;
        long m = 0;
        for (int dx = 0; dx < span; dx++) {
            for (int dz = 0; dz < span; dz++) {
                m = Math.max(m, r.chunkStamp[r.index(tx + dx, tz + dz)]);
            }
        }
        return m;
    }

    /** Builds one tile on demand. Null: nothing known. */
    public @Nullable Tile tile(int tx, int tz, int span) {
        return span <= 1 ? single(tx, tz) : coarse(tx, tz, span);
    }

    private Tile single(int cx, int cz) {
        byte[] b = chunk(cx, cz);
        return b == null ? null : new Tile(cx, cz, 1, b);
    }

    /** Reduces span x span chunks to 4x4 samples: mean height and the class
     * with the heaviest weighted vote, marked as road when roads are common. */
    private Tile coarse(int tx, int tz, int span) {
        byte[] out = new byte[CHUNK_BYTES];
        boolean any = false;
        int[] votes = new int[256];
        for (int sx = 0; sx < SAMPLES; sx++) {
            for (int sz = 0; sz < SAMPLES; sz++) {
                int heightSum = 0, heightN = 0, roads = 0;
                java.util.Arrays.fill(votes, 0);
                int bestClass = 0, bestVote = 0;
                // Coordinates here are in samples: four per chunk, so a tile at chunk tx starts at
                // sample tx * 4, and each output sample gathers span x span source samples.
                int bx0 = tx * SAMPLES + sx * span, bz0 = tz * SAMPLES + sz * span;
                for (int bx = bx0; bx < bx0 + span; bx++) {
                    for (int bz = bz0; bz < bz0 + span; bz++) {
                        // floorDiv and floorMod keep negative sample coordinates mapped to the
                        // correct chunk and in-chunk position.
                        int cx = Math.floorDiv(bx, SAMPLES), cz = Math.floorDiv(bz, SAMPLES);
                        Region r = regions.get(key(cx >> 5, cz >> 5));
                        if (r == null || !r.has(cx, cz)) continue;
                        int at = r.index(cx, cz) * CHUNK_BYTES
                                + (Math.floorMod(bx, SAMPLES) * SAMPLES
                                + Math.floorMod(bz, SAMPLES)) * 2;
                        heightSum += r.data[at] & 0xFF;
                        heightN++;
                        int b1 = r.data[at + 1] & 0xFF;
                        if (SurfaceClass.road(b1)) roads++;
                        // Clearing bit 0x40 lets road and non-road variants of one class vote
                        // together.
                        int k = b1 & 0xBF;
                        votes[k] += SurfaceClass.weight(b1 & 0xBF);
                        if (votes[k] > bestVote) {
                            bestVote = votes[k];
                            bestClass = k;
                        }
                    }
                }
                // A sample with no surveyed source stays all zero in the output.
                if (heightN == 0) continue;
                any = true;
                int i = (sx * SAMPLES + sz) * 2;
                out[i] = (byte) (heightSum / heightN);
                int cls = bestClass == 0 ? 5 : bestClass;
                // Road is marked when at least one road sample is seen per 8 of span: with span
                // 16, two road samples are needed.
                if (roads > 0 && roads * 8 >= span) cls |= 0x40;
                out[i + 1] = (byte) cls;
            }
        }
        return any ? new Tile(tx, tz, span, out) : null;
    }

    static int ceilDiv(int a, int b) {
        // Clamped at zero, so a negative window width counts as no tiles.
        return Math.max(0, (a + b - 1) / b);
    }

    public static long key(int x, int z) {
        // x fills the high 32 bits and z the low 32 bits, with z masked so its sign does not
        // spread into x.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }
}
