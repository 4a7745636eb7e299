/*
 * Keeps the client's copy of a tiled, multi-level terrain base for one world and serves map
 * samples from it. An Info packet starts a State for a world and base; if its layout matches
 * TerrainBase, the cached file is read on the IO pool, and the held tiles are then reported to the
 * server as one bitset per level. Tile packets fill the packed and decoded slots side by side and
 * mark the state dirty; tick, leave and a switch of world write the packed bytes back to disk
 * through a temp file. Every change bumps version, and sample blends up to four decoded samples
 * into a height and a surface class.
 */
package com.syrobex.murimcraft.client.map;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.map.SurfaceClass;
import com.syrobex.murimcraft.map.TerrainBase;
import com.syrobex.murimcraft.map.TerrainBaseNet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The client's copy of the map base streamed via {@link TerrainBaseNet}:
 * every received tile is held in memory and cached in one file per world,
 * so the map survives restarts.
 */
public final class BaseClient {

    /**
     * Leads the cache file and is followed by the base id; load ignores any file whose first two
     * fields do not both match.
     */
    private static final int MAGIC = 0x4D54_4243;

    /** The current world's base, or null when none is known. */
    private static volatile @Nullable State state;

    /**
     * One world and base id, with one slot array per level; packed and decoded use the same
     * indices and are always filled together.
     */
    static final class State {
        final long world;
        final long base;
        final int half;
        final int tile;
        final int[] spacing;
        /** Exact wire bytes, for the file. */
        final AtomicReferenceArray<byte[]>[] packed;
        /** Decoded rasters, for the pixels. */
        final AtomicReferenceArray<byte[]>[] decoded;
        /** Set once the disk cache is in: only then may we report what we
         * have, or "have" would be computed against an empty board. */
        volatile boolean loaded;
        /**
         * Set by tiles() and cleared by save() just before it queues the write.
         */
        boolean dirty;

        @SuppressWarnings("unchecked")
        State(long world, long base, int half, int tile, int[] spacing) {
            this.world = world;
            this.base = base;
            this.half = half;
            this.tile = tile;
            this.spacing = spacing;
            // The arrays are created raw because Java cannot create generic arrays, hence the
            // unchecked suppression.
            this.packed = new AtomicReferenceArray[spacing.length];
            this.decoded = new AtomicReferenceArray[spacing.length];
            for (int l = 0; l < spacing.length; l++) {
                int n = side(l);
                packed[l] = new AtomicReferenceArray<>(n * n);
                decoded[l] = new AtomicReferenceArray<>(n * n);
            }
        }

        int side(int level) {
            // Tiles per edge of a level: with half 4096, tile 64 and spacing 4, side is 8192 / 256
            // = 32, giving 1024 slots.
            return 2 * half / (tile * spacing[level]);
        }

        boolean usable() {
            // Only a layout equal to TerrainBase's own constants counts as usable, since indexing
            // and sampling go through TerrainBase; info skips loading for any other layout, so
            // loaded stays false and sample returns -1.
            return tile == 64 && half == TerrainBase.HALF
                    && Arrays.equals(spacing, TerrainBase.SPACING);
        }
    }

    /**
     * Replaced whole and never changed in place, so a reader holding the list sees a consistent
     * set.
     */
    private volatile static List<TerrainBaseNet.Line> roads = List.of();
    /**
     * Bumped on every change to the state, the tiles or the roads, so readers can compare it with
     * a remembered value to notice new data.
     */
    private volatile static int version;
    /**
     * Time of the last save started by tick; it is shared across worlds.
     */
    private static long savedAt;

    private BaseClient() {
    }

    public static long world() {
        State s = state;
        // Zero stands for no known world.
        return s == null ? 0L : s.world;
    }

    public static int version() {
        return version;
    }

    public static List<TerrainBaseNet.Line> roads() {
        return roads;
    }

    /** Tiles held per level. */
    public static int[] held() {
        State s = state;
        if (s == null) {
            return new int[0];
        }
        int[] out = new int[s.spacing.length];
        for (int l = 0; l < out.length; l++) {
            // Counts decoded slots, which hold the same indices as packed.
            for (int i = 0; i < s.decoded[l].length(); i++) {
                if (s.decoded[l].get(i) != null) {
                    out[l]++;
                }
            }
        }
        return out;
    }

    public static Path dir(long world) {
        // One folder per world id in hex; for example, world 255 gives maps/ff, and a negative id
        // gives its 16-digit two's-complement form.
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("murimcraft").resolve("maps").resolve(Long.toHexString(world));
    }

    static void info(TerrainBaseNet.Info info) {
        int[] spacing = info.spacing().stream().mapToInt(Integer::intValue).toArray();
        State old = state;
        // A repeat Info for the same world and base keeps the current state and its tiles.
        if (old != null && old.world == info.world() && old.base == info.base()) {
            return;
        }
        if (old != null) {
            // The outgoing state is flushed first, so tiles it received since its last save are
            // not lost.
            save(old);
        }
        State s = new State(info.world(), info.base(), info.half(), info.tile(), spacing);
        state = s;
        version++;
        ExploredMap.open(info.world());
        if (spacing.length != 0 && s.usable()) {
            // Loading runs on the IO pool; until loaded is set, sample returns -1 for this state.
            Util.ioPool().execute(() -> {
                load(s);
                s.loaded = true;
                Minecraft.getInstance().execute(() -> {
                    // If another Info or leave replaced the state while the file was read, this
                    // report is dropped.
                    if (state != s) {
                        return;
                    }
                    version++;
                    List<long[]> have = new ArrayList<>();
                    for (int l = 0; l < s.spacing.length; l++) {
                        BitSet bits = new BitSet();
                        // Bit i of a level's set marks slot i as held, so the server learns level
                        // by level which indices already exist.
                        for (int i = 0; i < s.packed[l].length(); i++) {
                            if (s.packed[l].get(i) != null) {
                                bits.set(i);
                            }
                        }
                        have.add(bits.toLongArray());
                    }
                    // No report is sent when the connection is already gone.
                    if (Minecraft.getInstance().getConnection() != null) {
                        ClientPacketDistributor.sendToServer(new TerrainBaseNet.Have(s.base, have));
                    }
                });
            });
        }
    }

    static void tiles(TerrainBaseNet.Tiles tiles) {
        State s = state;
        // Packets for another base, such as late ones from before a switch, and levels outside
        // this layout are ignored.
        if (s == null || s.base != tiles.base() || tiles.level() < 0 || tiles.level() >= s.spacing.length) {
            return;
        }
        int l = tiles.level();
        for (TerrainBaseNet.Tile t : tiles.tiles()) {
            if (t.index() < 0 || t.index() >= s.packed[l].length()) {
                continue;
            }
            // Only tiles that decode are held.
            byte[] raw = TerrainBase.inflate(t.data(), 8192);
            if (raw == null) {
                continue;
            }
            // Both arrays are written at the same index, and dirty lets tick save the new tiles
            // later.
            s.packed[l].set(t.index(), t.data());
            s.decoded[l].set(t.index(), raw);
            s.dirty = true;
        }
        version++;
    }

    static void roads(TerrainBaseNet.Roads r) {
        // The lines are copied into an unmodifiable list, so later changes to the packet's list
        // cannot reach readers.
        roads = List.copyOf(r.lines());
        version++;
    }

    /** Save at most every half minute, so a burst of tiles does not rewrite
     * the whole file each time. */
    static void tick() {
        State s = state;
        // The dirty check comes first, so idle ticks do no timing work, and savedAt advances only
        // when a save is queued.
        if (s == null || !s.dirty) {
            return;
        }
        long now = Util.getMillis();
        if (now - savedAt < 30_000) {
            return;
        }
        savedAt = now;
        save(s);
    }

    static void leave() {
        State s = state;
        if (s != null) {
            save(s);
        }
        // Clearing state makes sample return -1 and world() return 0 until the next Info.
        state = null;
        roads = List.of();
        version++;
    }

    /**
     * Map sample at a world position, packed as
     * {@code height << 8 | surfaceClass}, or -1 when nothing here is
     * known. The level matching the wanted step is tried first, then the
     * finer levels below it, then the coarser ones.
     */
    public static int sample(double x, double z, int step) {
        State s = state;
        // Nothing is served before the disk cache is in, or from a layout that was never loaded.
        if (s == null || !s.loaded) {
            return -1;
        }
        int levels = s.spacing.length;
        // If no level's spacing is at or below step, the search starts from the last level.
        int first = levels - 1;
        for (int l = 0; l < levels; l++) {
            if (s.spacing[l] <= step) {
                first = l;
                break;
            }
        }
        for (int k = 0; k < levels; k++) {
            // The visit order is first, then the indices below it down to 0, then those above it;
            // with four levels and first 2 this is 2, 1, 0, 3, and each level is tried once.
            int l = k == 0 ? first : (k <= first ? first - k : k);
            if (l < 0 || l >= levels) {
                continue;
            }
            int i = TerrainBase.index(l, x, z);
            // A negative index means the position lies outside the base, which holds for every
            // level, so the search stops.
            if (i < 0) {
                return -1;
            }
            if (s.decoded[l].get(i) != null) {
                // The first level holding the tile decides, though smooth may still return -1
                // there.
                return smooth(s, l, x, z);
            }
        }
        return -1;
    }

    /**
     * Bilinear mean of the held neighbours' heights, rounded last. The
     * weighted majority of the four corners decides water or land, and the
     * surface class comes from the heaviest corner on that side.
     */
    static int smooth(State s, int l, double x, double z) {
        int sp = s.spacing[l];
        // Converts to sample coordinates whose cell centres fall on whole numbers: with half 1024
        // and sp 4, x = -1018 gives u = 1.0, exactly one centre, while x = -1016 gives u = 1.5,
        // halfway between two.
        double u = (x + s.half) / sp - 0.5;
        double v = (z + s.half) / sp - 0.5;
        int i0 = (int) Math.floor(u);
        int j0 = (int) Math.floor(v);
        double fx = u - i0;
        double fz = v - j0;
        int[] p = new int[4];
        // Weights follow k's bits, where bit 0 steps one cell in x and bit 1 one cell in z, so
        // weight 0 belongs to the near corner and weight 3 to the far one; the four sum to 1.
        double[] w = {(1 - fx) * (1 - fz), fx * (1 - fz), (1 - fx) * fz, fx * fz};
        double hs = 0;
        double ws = 0;
        double wet = 0;
        for (int k = 0; k < 4; k++) {
            // This is the centre of neighbour k in world coordinates; it may lie in a different
            // tile, so its index is looked up separately.
            double bx = -s.half + (i0 + (k & 1) + 0.5) * sp;
            double bz = -s.half + (j0 + (k >> 1) + 0.5) * sp;
            int i = TerrainBase.index(l, bx, bz);
            byte[] tile = i < 0 ? null : s.decoded[l].get(i);
            p[k] = tile == null ? -1 : TerrainBase.sample(tile, l, i, bx, bz);
            if (p[k] >= 0) {
                // Height is bits 8 to 15 of a sample and the surface class is bits 0 to 7; missing
                // corners add no weight, so the mean is renormalised by ws below.
                hs += w[k] * ((p[k] >> 8) & 0xFF);
                ws += w[k];
                if (SurfaceClass.water(p[k] & 0xFF)) {
                    wet += w[k];
                }
            }
        }
        // With no held corner there is no answer.
        if (ws <= 0) {
            return -1;
        }
        // Water wins only with more than half the held weight; an even split counts as land.
        boolean water = wet > ws * 0.5;
        int best = -1;
        double bestW = -1;
        for (int k = 0; k < 4; k++) {
            // The strict comparison keeps the lowest k when weights tie.
            if (p[k] >= 0 && SurfaceClass.water(p[k] & 0xFF) == water && w[k] > bestW) {
                bestW = w[k];
                best = k;
            }
        }
        if (best < 0) {
            return -1;
        }
        // For example, heights 60 and 61 at equal weight give 60.5, which rounds to 61.
        return ((int) Math.round(hs / ws)) << 8 | (p[best] & 0xFF);
    }

    private static Path file(State s) {
        return dir(s.world).resolve("base.bin");
    }

    private static void load(State s) {
        Path f = file(s);
        if (!Files.isRegularFile(f)) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(f)))) {
            // A file in another format or for another base is ignored whole.
            if (in.readInt() != MAGIC || in.readLong() != s.base) {
                return;
            }
            int levels = in.readInt();
            // Levels beyond this layout's count are not read.
            for (int l = 0; l < levels && l < s.spacing.length; l++) {
                int n = in.readInt();
                for (int k = 0; k < n; k++) {
                    int i = in.readInt();
                    int len = in.readInt();
                    // A length outside 0 to 16384 ends the read, keeping the tiles already taken
                    // in.
                    if (len < 0 || len > 16384) {
                        return;
                    }
                    // The bytes are read before the index check, so a skipped entry still leaves
                    // the stream at the start of the next entry.
                    byte[] data = in.readNBytes(len);
                    if (i < 0 || i >= s.packed[l].length()) {
                        continue;
                    }
                    byte[] raw = TerrainBase.inflate(data, 8192);
                    if (raw != null) {
                        s.packed[l].set(i, data);
                        s.decoded[l].set(i, raw);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure is only logged, and tiles loaded before it stay in place.
            Murimcraft.LOGGER.warn("map base cache unreadable: {}", e.toString());
        }
    }

    private static void save(State s) {
        if (!s.dirty) {
            return;
        }
        // Dirty is cleared before the write is queued, so tiles that arrive during the write mark
        // the state dirty again for a later save.
        s.dirty = false;
        Util.ioPool().execute(() -> {
            Path f = file(s);
            try {
                Files.createDirectories(f.getParent());
                // Writing goes to a temp file that is then moved over base.bin, so an interrupted
                // write leaves the previous file intact.
                Path tmp = f.resolveSibling("base.bin.tmp");
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                    out.writeInt(MAGIC);
                    out.writeLong(s.base);
                    out.writeInt(s.spacing.length);
                    for (int l = 0; l < s.spacing.length; l++) {
                        // Indices are gathered first because the count must be written before the
                        // entries; slots are never set back to null, so each gathered slot is
                        // still non-null below.
                        List<Integer> have = new ArrayList<>();
                        for (int i = 0; i < s.packed[l].length(); i++) {
                            if (s.packed[l].get(i) != null) {
                                have.add(i);
                            }
                        }
                        out.writeInt(have.size());
                        for (int i : have) {
                            byte[] d = s.packed[l].get(i);
                            out.writeInt(i);
                            out.writeInt(d.length);
                            out.write(d);
                        }
                    }
                }
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                // A failed write is only logged and dirty stays cleared, so these tiles are
                // written again only after another tile arrives.
                Murimcraft.LOGGER.warn("map base cache not saved: {}", e.toString());
            }
        });
    }
}
