package com.syrobex.murimcraft.province;

import com.syrobex.murimcraft.world.geo.Frontier;
import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.OuterRealm;
import com.syrobex.murimcraft.world.geo.Province;
import com.syrobex.murimcraft.world.geo.WorldScale;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The whole map baked into a single 204-by-204 sheet of cells: which {@link Province} owns each cell of
 * the world, or {@link #OUTSIDE} where the map does not reach.
 *
 * <p>Cached per seed: generated on demand, never written to disk.</p>
 */
public final class ProvinceGrid {

    /** The mapped half-width in blocks. */
    public static final int RADIUS = Frontier.REACH;
    /** Cells per side. */
    public static final int SIDE = 204;
    /** The byte stored where the map does not reach. Never a real {@link Province}. */
    public static final byte OUTSIDE = -1;

    public static final double KNOWN_NEAR = 0.86;
    public static final double KNOWN_FAR = 0.985;

    // ---- the outer sheet: the wider world around the ruled map ----
    //
    // Its bytes are either values handed back by the outer realms or the frontier, or one of the OUTER_*
    // values below for cells nothing else covers.

    /** The outer sheet's half-width in blocks. */
    public static final int OUTER_RADIUS = WorldScale.of(17_000);
    /**
     * Cells per side of the outer sheet, so one outer cell spans 2 × OUTER_RADIUS / 292 blocks.
     */
    public static final int OUTER_SIDE = 292;

    /** Outer sheet values for wild land, wild sea, open waste and waste sea. */
    public static final byte OUTER_WILD = 8, OUTER_SEA = 9, OUTER_WASTE = 10, OUTER_WASTE_SEA = 11;

    private static final ConcurrentHashMap<Long, byte[]> CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, byte[]> OUTER_CACHE = new ConcurrentHashMap<>();

    private ProvinceGrid() {}

    /** World X/Z of the sheet's first corner. */
    public static int origin() {
        return -RADIUS;
    }

    public static double cell() {
        // Block width of one cell: the full mapped width 2 × RADIUS split over SIDE cells. It is
        // fractional, so cell edges need not fall on block boundaries.
        return 2.0 * RADIUS / SIDE;
    }

    /**
     * The sheet for {@code seed}, row-major with i along X and j along Z, each byte a {@link Province}
     * ordinal or {@link #OUTSIDE}. Shared and not to be mutated.
     */
    public static byte[] of(long seed) {
        // Built at most once per seed and then returned as the same array to every caller, so a
        // caller that writes to it changes every later map.
        return CACHE.computeIfAbsent(seed, ProvinceGrid::build);
    }

    /**
     * {@link #of} with land cells turned to {@link Province#SEA} where none of five points under the cell is
     * land by {@link Geography#coastDistance}. Cached per seed and shared.
     */
    public static byte[] drawn(long seed) {
        return DRAWN_CACHE.computeIfAbsent(seed, s -> {
            // Cloned so that thinning the coast never alters the shared sheet from of().
            byte[] out = of(s).clone();
            double step = cell(), q = step / 4;
            int o = origin(), sea = Province.SEA.ordinal();
            for (int j = 0; j < SIDE; j++) {
                for (int i = 0; i < SIDE; i++) {
                    int v = out[i + j * SIDE];
                    // Cells already OUTSIDE or SEA are left as they are. Only land cells can be
                    // turned to sea.
                    if (v < 0 || v == sea) continue;
                    double x = o + (i + 0.5) * step, z = o + (j + 0.5) * step;
                    // Land if the cell's centre or any of four points a quarter cell from it is land.
                    boolean land = false;
                    for (int k = 0; k < 5 && !land; k++) {
                        double dx = k == 1 ? -q : k == 2 ? q : 0;
                        double dz = k == 3 ? -q : k == 4 ? q : 0;
                        // A sample counts as land when its coast distance is zero or more. The
                        // quarter-cell offsets are rounded to whole blocks before sampling.
                        land = Geography.coastDistance(s, (int) Math.round(x + dx), (int) Math.round(z + dz)) >= 0;
                    }
                    if (!land) out[i + j * SIDE] = (byte) sea;
                }
            }
            return out;
        });
    }

    /**
     * Declared below drawn() but still initialised with the class, before any static method can
     * run.
     */
    private static final ConcurrentHashMap<Long, byte[]> DRAWN_CACHE = new ConcurrentHashMap<>();

    private static byte[] build(long seed) {
        byte[] out = new byte[SIDE * SIDE];
        double step = cell();
        int o = origin();
        // Sampled at the cell's centre.
        for (int j = 0; j < SIDE; j++) {
            // Each cell is sampled at its centre, rounded to a block. For example, cell 0 samples
            // origin + 0.5 × cell().
            int z = (int) Math.round(o + (j + 0.5) * step);
            for (int i = 0; i < SIDE; i++) {
                int x = (int) Math.round(o + (i + 0.5) * step);
                // The byte holds the province ordinal, so Province must keep fewer than 128
                // constants for the value to stay non-negative and distinct from OUTSIDE.
                out[i + j * SIDE] = Geography.inMap(seed, x, z) ? (byte) Geography.province(seed, x, z).ordinal() : OUTSIDE;
            }
        }
        return out;
    }

    /**
     * The outer sheet, same layout as {@link #of} over {@link #OUTER_RADIUS}, each byte from {@link #outerCell}.
     * Cached per seed and shared.
     */
    public static byte[] outer(long seed) {
        return OUTER_CACHE.computeIfAbsent(seed, ProvinceGrid::buildOuter);
    }

    private static byte[] buildOuter(long seed) {
        byte[] out = new byte[OUTER_SIDE * OUTER_SIDE];
        // Cells cover the square from -OUTER_RADIUS to +OUTER_RADIUS, sampled at each cell centre
        // just as build() does for the inner sheet.
        double step = 2.0 * OUTER_RADIUS / OUTER_SIDE;
        for (int j = 0; j < OUTER_SIDE; j++) {
            int z = (int) Math.round(-OUTER_RADIUS + (j + 0.5) * step);
            for (int i = 0; i < OUTER_SIDE; i++) {
                int x = (int) Math.round(-OUTER_RADIUS + (i + 0.5) * step);
                out[i + j * OUTER_SIDE] = outerCell(seed, x, z);
            }
        }
        return out;
    }

    /** One cell of {@link #outer}. */
    static byte outerCell(long seed, int x, int z) {
        // An outer realm covering the cell wins outright.
        int realm = OuterRealm.cover(seed, x, z);
        // A realm's value is stored as it is, so it must stay clear of the OUTER_* bytes for the
        // two to be told apart.
        if (realm >= 0) return (byte) realm;
        // Where the waste has opened, the cell shows waste or waste sea.
        if (OuterRealm.wasteOpen(seed, x, z) >= 0.5)
            return OuterRealm.wasteKind(seed, x, z) == 5 ? OUTER_WASTE_SEA : OUTER_WASTE;
        // Land here reaches 150 blocks out past the coastline, so a strip of shallow water near
        // the shore still counts as land.
        boolean land = Geography.coastDistance(seed, x, z) >= -150.0;
        int cell = Frontier.territory(seed, x, z);
        // The frontier's value is kept on land unless it is 2, and off land only when it is 2.
        if (land ? cell != 2 : cell == 2) return (byte) cell;
        return land ? OUTER_WILD : OUTER_SEA;
    }

    // ---- the wire format ----

    /** Run-length encoded as alternating byte-value, byte-count pairs, counts capped at 255. Round-trips exactly. */
    public static byte[] encode(byte[] grid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < grid.length; ) {
            byte v = grid[i];
            int run = 1;
            while (i + run < grid.length && grid[i + run] == v && run < 255) run++;
            // write() keeps the low 8 bits, so OUTSIDE (-1) goes out as 0xff and comes back as -1
            // when decode copies the byte.
            out.write(v);
            out.write(run);
            i += run;
        }
        return out.toByteArray();
    }

    /** Inverse of {@link #encode} for the {@link #SIDE} sheet ({@link #decode(byte[], int)} for another sheet).
     *  A runs array that ends mid-pair stops rather than reading past it. */
    public static byte[] decode(byte[] runs) {
        return decode(runs, SIDE);
    }

    /** Inverse of {@link #encode} for a {@code side}-celled square; a stream that runs short leaves
     *  the tail {@link #OUTSIDE} rather than reading past the end. */
    public static byte[] decode(byte[] runs, int side) {
        byte[] out = new byte[side * side];
        // Prefilled with OUTSIDE so that any cells a short stream never reaches read as no
        // province.
        Arrays.fill(out, OUTSIDE);
        int at = 0;
        // The test k + 1 < length drops a trailing value byte that has no count after it.
        for (int k = 0; k + 1 < runs.length && at < out.length; k += 2) {
            // The count is read unsigned, so 0xff means a run of 255, not -1.
            int run = runs[k + 1] & 0xff;
            for (int n = 0; n < run && at < out.length; n++) out[at++] = runs[k];
        }
        return out;
    }

    /** The province at {@code [i][j]} of a sheet, or null outside the square or where the byte is no province. */
    public static Province at(byte[] grid, int i, int j) {
        // Bounds are checked against SIDE, so this reads only the inner sheet and not the outer
        // one.
        if (i < 0 || j < 0 || i >= SIDE || j >= SIDE) return null;
        int v = grid[i + j * SIDE];
        var all = Province.values();
        return v >= 0 && v < all.length ? all[v] : null;
    }
}
