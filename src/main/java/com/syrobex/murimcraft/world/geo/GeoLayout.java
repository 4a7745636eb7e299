/*
 * Builds one seeded layout for the world and answers where-am-I queries against it. The
 * constructor runs in a fixed order because each step reads the previous one. It shifts the east
 * and south coastlines, places province centres that are tested against that coast, offsets
 * anchors from those centres, then relaxes and clamps the anchors with repeated provinceAt calls.
 * Rivers, ridges, roads and lakes are derived from the settled centres and anchors, and the rivers
 * and coast are finally rasterised into bit grids. The queries (provinceAt, sample, blend,
 * coastDistance) check the two islands on raw coordinates. Otherwise they warp the position with
 * seeded noise, take the signed distance to the coast, and pick the nearest mainland centre, so
 * provinces are cells around the centres with noisy borders.
 */
package com.syrobex.murimcraft.world.geo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * All layout state is filled in by the constructor; after it returns, the query methods only read
 * cx, cz, ax, az, the coast knots and the bit grids, and write only the per-thread warp buffer or
 * buffers the caller passes in.
 */
final class GeoLayout {
    /**
     * Maps paired knots through WorldScale and returns {x[], z[]}. The parameters come z-first, so
     * EAST gives z from -9000 to 7200 with the coast's x at each z, while SOUTH gives z values
     * with x from -9000 to 4200.
     */
    private static double[][] coast(double[] zs, double[] xs) {
        double[] ox = new double[xs.length];
        double[] oz = new double[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ox[i] = WorldScale.mapX(xs[i], zs[i]);
            oz[i] = WorldScale.mapZ(xs[i], zs[i]);
        }
        return new double[][]{ox, oz};
    }
    /**
     * East coastline as a function of z: EAST_Z is the lookup key for interp, which walks it
     * assuming ascending order, and EAST_X is the base x to which placeCoast adds this seed's
     * shifts.
     */
    private static final double[][] EAST = coast(
            new double[]{-9000, -6400, -4700, -3500, -2300, -1100, 200, 1500, 2800, 4200, 5600, 7200},
            new double[]{4800, 5100, 4100, 2500, 4600, 4000, 4300, 4700, 4100, 3100, 1900, 700});
    /**
     * Static views into the same arrays; they are shared by every instance and must not be
     * written, which is why eastX and southZ below are clones.
     */
    private static final double[] EAST_Z = EAST[1], EAST_X = EAST[0];
    /**
     * South coastline as a function of x: SOUTH_X is the key, and SOUTH_Z the base z that
     * placeCoast shifts per seed.
     */
    private static final double[][] SOUTH = coast(
            new double[]{7600, 7200, 6400, 6100, 6000, 5750, 5400},
            new double[]{-9000, -4500, -2200, -600, 700, 2200, 4200});
    private static final double[] SOUTH_X = SOUTH[0], SOUTH_Z = SOUTH[1];

    /**
     * Feeds every hash and noise call, so the same seed rebuilds the same layout.
     */
    final long seed;
    /**
     * Centre coordinates indexed by Province ordinal; the SEA slot is skipped by placeCentres and
     * stays 0.
     */
    final double[] cx = new double[Province.values().length];
    final double[] cz = new double[Province.values().length];
    /**
     * Anchor positions in whole blocks, indexed by Anchor ordinal; most end up snapped to chunk
     * middles.
     */
    final int[] ax = new int[Anchor.values().length];
    final int[] az = new int[Anchor.values().length];
    /**
     * Per-instance copies so placeCoast can shift the knots for this seed without touching the
     * static tables.
     */
    private final double[] eastX = EAST_X.clone();
    private final double[] southZ = SOUTH_Z.clone();
    /**
     * Scratch output for warp(x, z); each call on a thread overwrites it, so callers read the
     * result before warping again.
     */
    private static final ThreadLocal<double[]> WARP = ThreadLocal.withInitial(() -> new double[2]);

    final Poly yangtze, yellow, han, min;
    final Poly qinling, tianshan, kunlun, taihang, himalaya;
    final Poly silk, canal, guandao;
    final double qinghaiLakeX, qinghaiLakeZ;
    final double dongtingX, dongtingZ, poyangX, poyangZ, taiX, taiZ;

    /**
     * The order is load-bearing: placeCentres measures inland distance from the shifted coast,
     * placeAnchors offsets from the centres, and every clamp and separation step calls provinceAt,
     * which needs both.
     */
    GeoLayout(long seed) {
        this.seed = seed;
        placeCoast();
        placeCentres();
        placeAnchors();
        placeSupremes();
        // Each separation pass can push anchors out of their province; clampAnchors(false) pulls
        // them back toward the centre before the next pass, alternating six times.
        for (int pass = 0; pass < 6; pass++) {
            separateGreat(Geography.GREAT_SPACING + 64);
            clampAnchors(false);
        }
        // Snapping to chunk middles happens once, after the unsnapped passes, and separateSnapped
        // then moves only in whole chunk steps that stay inside the province.
        clampAnchors(true);
        for (int pass = 0; pass < 4; pass++) separateSnapped();
        // Reserves are fitted after separation, and clearPlaces comes last because it leaves
        // reserve anchors in place and moves other places away from them.
        for (CityReserve r : CityReserve.values()) {
            holdReserve(r);
        }
        clearPlaces();

        // Rivers
        yangtze = river(new double[][]{c(Province.TIBET, .55, Province.QINGHAI, .45, 200, -400),
                c(Province.YUNNAN, 1, null, 0, 600, -900), c(Province.SICHUAN, 1, null, 0, 200, 700),
                c(Province.SICHUAN, .45, Province.HUBEI, .55, -200, 80), pt(Anchor.WUHAN, 0, 40), c(Province.JIANGXI, 1, null, 0, 200, -200), mouth(Province.JIANGSU)}, 4, 6);
        // Waypoints mix province-centre blends (c), anchor offsets (pt) and a coast mouth; the
        // trailing numbers are indexes into this waypoint list whose easing in bend is capped at
        // ANCHOR_GIVE, here 1 for Lanzhou, 4 for Mount Hua and 5 for Kaifeng.
        yellow = river(new double[][]{c(Province.QINGHAI, 1, null, 0, 400, 200), pt(Anchor.LANZHOU, 0, 60),
                c(Province.INNER_MONGOLIA, .55, Province.GANSU, .45, 200, 400), c(Province.SHANXI, .5, Province.SHAANXI, .5, 0, -200),
                pt(Anchor.MOUNT_HUA, 400, -80), pt(Anchor.KAIFENG, 0, -140), c(Province.SHANDONG, 1, null, 0, 200, -500), mouth(Province.SHANDONG)}, 1, 4, 5, 7);
        // Tributary ending a little off the Wuhan anchor, which the Yangtze also passes near, with
        // the Wudang waypoint held close to its spot.
        han = river(new double[][]{c(Province.SHAANXI, 1, null, 0, 200, 500), pt(Anchor.WUDANG, 300, 200), pt(Anchor.WUHAN, -40, 20)}, 1, 2);
        min = river(new double[][]{c(Province.SICHUAN, 1, null, 0, -200, -700), pt(Anchor.QINGCHENG, 80, 40), c(Province.SICHUAN, 1, null, 0, 300, 800)}, 1);

        // Ridges run from a's centre through the a–b midpoint and b's centre to the b–c midpoint;
        // c's own centre is not on the line.
        qinling = ridge(Province.SHAANXI, Province.SICHUAN, Province.HUBEI);
        // Drawn through the divine mountain, which is placed far out on a fixed radius rather than
        // near a province centre.
        tianshan = throughMountain();
        kunlun = ridge(Province.TIBET, Province.XINJIANG, Province.QINGHAI);
        taihang = ridge(Province.SHANXI, Province.HEBEI, Province.HENAN);
        // Three points offset to positive z, the south side, of Tibet's centre; unlike ridges it
        // is a plain Poly with no meander or bend.
        himalaya = new Poly(new double[]{cx[Province.TIBET.ordinal()] - WorldScale.of(900.0), cx[Province.TIBET.ordinal()], cx[Province.TIBET.ordinal()] + WorldScale.of(1100.0)},
                new double[]{cz[Province.TIBET.ordinal()] + WorldScale.of(1400.0), cz[Province.TIBET.ordinal()] + WorldScale.of(1700.0), cz[Province.TIBET.ordinal()] + WorldScale.of(1300.0)});

        // Each road joins its anchors in the listed order, so the anchors must be final before
        // this point; the silk road ends at a ring anchor.
        silk = road(Anchor.XI_AN, Anchor.LANZHOU, Anchor.DUNHUANG, Anchor.JIAYUGUAN, Anchor.SUPREME_TURPAN);
        canal = road(Anchor.HANGZHOU, Anchor.NAMGUNG, Anchor.ZHUGE, Anchor.BEIJING);
        guandao = road(Anchor.LUOYANG, Anchor.KAIFENG, Anchor.BEIJING);

        // Lakes sit at fixed, scaled offsets from province centres; Dongting takes the Hubei–Hunan
        // midpoint moved 80 further in z.
        qinghaiLakeX = cx[Province.QINGHAI.ordinal()] + WorldScale.of(500.0); qinghaiLakeZ = cz[Province.QINGHAI.ordinal()] - WorldScale.of(250.0);
        dongtingX = (cx[Province.HUBEI.ordinal()] + cx[Province.HUNAN.ordinal()]) * .5; dongtingZ = (cz[Province.HUBEI.ordinal()] + cz[Province.HUNAN.ordinal()]) * .5 + WorldScale.of(80.0);
        poyangX = cx[Province.JIANGXI.ordinal()] - WorldScale.of(150.0); poyangZ = cz[Province.JIANGXI.ordinal()] - WorldScale.of(280.0);
        taiX = cx[Province.JIANGSU.ordinal()] + WorldScale.of(180.0); taiZ = cz[Province.JIANGSU.ordinal()] + WorldScale.of(220.0);

        // Must run last: it reads the finished rivers and the shifted coast.
        indexWater();
    }
    // Water rasterised once into 64-block cells, so nearness to a river or the coast is a bit test.
    static final int CELL = 64;
    /**
     * Half-width of the square grid, WorldScale.of(12288) rounded up to a whole number of 64-block
     * cells; the grid covers [-GRID0, GRID0) on both axes. If the scale left 12288 unchanged,
     * GRID0 would be 12288 and GRIDN 384.
     */
    static final int GRID0 = (int) Math.ceil(WorldScale.of(12288.0) / (double) CELL) * CELL;
    /**
     * Cells per side of the grid.
     */
    static final int GRIDN = 2 * GRID0 / CELL;
    /**
     * One bit per cell, indexed ix * GRIDN + iz, rounded up to whole longs; 384 cells a side would
     * give 147456 bits in 2304 longs.
     */
    private final long[] riverCells = new long[(GRIDN * GRIDN + 63) >> 6];
    private final long[] coastCells = new long[(GRIDN * GRIDN + 63) >> 6];

    boolean riverCell(int x, int z) { return cell(riverCells, x, z); }
    boolean coastCell(int x, int z) { return cell(coastCells, x, z); }

    private static boolean cell(long[] grid, int x, int z) {
        // Arithmetic shift by 6 is floor division by CELL (64), so negative offsets fall below
        // zero and are rejected rather than rounding into cell 0.
        int ix = (x + GRID0) >> 6, iz = (z + GRID0) >> 6;
        // Positions outside the grid read as not water.
        if (ix < 0 || iz < 0 || ix >= GRIDN || iz >= GRIDN) return false;
        int i = ix * GRIDN + iz;
        // Java masks a long shift count to its low six bits, so 1L << i selects bit i % 64 inside
        // word i >> 6.
        return (grid[i >> 6] & (1L << i)) != 0;
    }

    /**
     * How far from the coastline, in cells' worth of blocks, coastCells are marked.
     */
    private static final int COAST_REACH = WorldScale.from20(480);

    private void indexWater() {
        // Each river is marked up to about 192 blocks from its line.
        cover(riverCells, yangtze, 192);
        cover(riverCells, yellow, 192);
        cover(riverCells, han, 192);
        cover(riverCells, min, 192);
        // The east coast is sampled every 48 blocks along z and the south coast every 48 along x,
        // over ±10000 scaled blocks, each sample marking a square around the coast point.
        for (double z = WorldScale.of(-10000.0); z <= WorldScale.of(10000.0); z += 48) stamp(coastCells, eastCoast(z), z, COAST_REACH);
        for (double x = WorldScale.of(-10000.0); x <= WorldScale.of(10000.0); x += 48) stamp(coastCells, x, southCoast(x), COAST_REACH);
    }

    /**
     * Walks each segment of the polyline in sub-steps no longer than 32 blocks so that consecutive
     * stamps overlap; a 100-block segment gives n = 4 and stamps at t = 0, .25, .5, .75 and 1, 25
     * blocks apart.
     */
    private void cover(long[] grid, Poly poly, int radius) {
        for (int i = 0; i + 1 < poly.x.length; i++) {
            double ax = poly.x[i], az = poly.z[i], bx = poly.x[i + 1], bz = poly.z[i + 1];
            double len = Math.hypot(bx - ax, bz - az);
            int n = Math.max(1, (int) Math.ceil(len / 32));
            for (int s = 0; s <= n; s++) {
                double t = (double) s / n;
                stamp(grid, ax + (bx - ax) * t, az + (bz - az) * t, radius);
            }
        }
    }

    private static void stamp(long[] grid, double x, double z, int radius) {
        // Marks a square of (2r+1)² cells, not a disc, so it overshoots the radius; radius 192
        // gives r = 4 and a 9×9 block of cells.
        int r = radius / CELL + 1;
        // Math.floor matches the shift used in cell, so stamping and reading agree for negative
        // coordinates.
        int ix = (int) Math.floor((x + GRID0) / (double) CELL), iz = (int) Math.floor((z + GRID0) / (double) CELL);
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            int gx = ix + dx, gz = iz + dz;
            // Cells that fall off the grid are skipped, so features near the edge are clipped
            // instead of wrapping.
            if (gx < 0 || gz < 0 || gx >= GRIDN || gz >= GRIDN) continue;
            int i = gx * GRIDN + gz;
            grid[i >> 6] |= 1L << i;
        }
    }

    /**
     * Islands are tested on raw coordinates before any warp; the mainland test uses the warped
     * point for both the coast check and the nearest-centre choice.
     */
    Province provinceAt(double x, double z) {
        Province island = islandAt(x, z);
        if (island != null) return island;
        double[] w = warp(x, z);
        double wx = w[0], wz = w[1];
        // inland is negative beyond either coastline, and such points count as sea even if a
        // mainland centre is near.
        if (inland(wx, wz) < 0) return Province.SEA;
        return Province.MAINLAND[nearest(wx, wz, -1)];
    }
    // Everything one position needs, computed from a single warp.
    static final class Sample {
        final double[] warp = new double[2];
        Province province, neighbor;
        // At sea within 800 blocks of the coast: the nearest mainland province and its gap to the next.
        Province cell;
        /**
         * cellGap and landGap are the distance to the second-nearest centre minus the distance to
         * the nearest (0 on a border), coast is the signed inland distance, and gap is the smaller
         * of coast and landGap on land.
         */
        double cellGap, gap, landGap, coast;
    }

    void sample(double x, double z, Sample out) {
        // Resets everything the later branches may leave untouched, so a reused Sample carries
        // nothing over from the previous position.
        out.neighbor = null; out.cell = null; out.cellGap = 0; out.gap = 1e9; out.landGap = 1e9;
        Province island = islandAt(x, z);
        // On an island every distance is the island's own coast distance, and neighbor stays null.
        if (island != null) { out.province = island; out.coast = islandCoast(island, x, z); out.gap = out.coast; out.landGap = out.coast; return; }
        double[] w = warp(x, z, out.warp);
        double wx = w[0], wz = w[1];
        double land = inland(wx, wz);
        if (land < 0) {
            // At sea gap and landGap hold the positive distance out from the coast while coast
            // stays negative.
            out.province = Province.SEA; out.gap = -land; out.landGap = -land; out.coast = land;
            if (land > -800) {
                // Only within 800 warped blocks of the coast are the nearest and next mainland
                // cells found; farther out cell stays null and cellGap 0.
                int cell = nearest(wx, wz, -1), next = nearest(wx, wz, cell);
                out.cell = Province.MAINLAND[cell];
                double bx = wx - cx[out.cell.ordinal()], bz = wz - cz[out.cell.ordinal()];
                double sx = wx - cx[Province.MAINLAND[next].ordinal()], sz = wz - cz[Province.MAINLAND[next].ordinal()];
                out.cellGap = Math.sqrt(sx * sx + sz * sz) - Math.sqrt(bx * bx + bz * bz);
            }
            return;
        }
        int best = nearest(wx, wz, -1), second = nearest(wx, wz, best);
        out.province = Province.MAINLAND[best];
        out.neighbor = Province.MAINLAND[second];
        double bx = wx - cx[out.province.ordinal()], bz = wz - cz[out.province.ordinal()];
        double sx = wx - cx[out.neighbor.ordinal()], sz = wz - cz[out.neighbor.ordinal()];
        // With the nearest centre 300 away and the second 500 away, landGap is 200; if the coast
        // is 150 away, gap becomes 150.
        out.landGap = Math.sqrt(sx * sx + sz * sz) - Math.sqrt(bx * bx + bz * bz);
        out.gap = land < out.landGap ? land : out.landGap; out.coast = land;
    }

    /**
     * Signed: positive inland, negative at sea, taken from the island's own coastline when the
     * point is on an island.
     */
    double coastDistance(double x, double z) {
        Province island = islandAt(x, z);
        if (island != null) return islandCoast(island, x, z);
        double[] w = warp(x, z);
        return inland(w[0], w[1]);
    }

    /**
     * Weights of the up to three nearest warped province centres, normalised to sum to one.
     * Writes into the caller's buffers and returns the count; at sea returns 0.
     */
    int blend(double x, double z, Province[] into, double[] weights) {
        // Islands are not SEA here, so a point on an island still gets mainland blend weights;
        // provinceAt warps once and the line below warps again into the same thread buffer.
        if (provinceAt(x, z) == Province.SEA) return 0;
        double[] w = warp(x, z);
        double wx = w[0], wz = w[1];
        // The three nearest centres by squared distance; a and b are found by skipping and c by
        // excluding both.
        int a = nearest(wx, wz, -1), b = nearest(wx, wz, a), c = nearestExcept(wx, wz, a, b);
        int n = 0;
        n = put(into, weights, n, a, wx, wz);
        n = put(into, weights, n, b, wx, wz);
        n = put(into, weights, n, c, wx, wz);
        double sum = 0;
        for (int i = 0; i < n; i++) sum += weights[i];
        // When all three centres are at least BLEND_REACH away every weight is 0, and the nearest
        // province takes the full weight instead of dividing by zero.
        if (sum <= 0) { into[0] = Province.MAINLAND[a]; weights[0] = 1; return 1; }
        // At distances 0, 240 and 480 with an unscaled reach of 480, the raw weights are 1, .5 and
        // 0; the third is dropped, leaving 2/3 and 1/3.
        for (int i = 0; i < n; i++) weights[i] /= sum;
        return n;
    }

    private int put(Province[] into, double[] weights, int n, int index, double wx, double wz) {
        Province p = Province.MAINLAND[index];
        double dx = wx - cx[p.ordinal()], dz = wz - cz[p.ordinal()];
        double d = Math.sqrt(dx * dx + dz * dz);
        // Cosine falloff: full weight at the centre, none at BLEND_REACH.
        double w = d >= BLEND_REACH ? 0 : 0.5 + 0.5 * Math.cos(Math.PI * d / BLEND_REACH);
        // Zero weights are skipped and a full buffer stops filling, so the caller's array length
        // caps the count.
        if (w <= 0 || n >= into.length) return n;
        into[n] = p;
        weights[n] = w;
        return n + 1;
    }

    private static final double BLEND_REACH = WorldScale.of(480.0);

    /**
     * Order matters only where islands overlap; the first one that contains the point wins.
     */
    private static final Province[] ISLANDS = {Province.HAINAN, Province.TAIWAN};

    private Province islandAt(double x, double z) {
        for (Province p : ISLANDS) {
            double dx = x - cx[p.ordinal()], dz = z - cz[p.ordinal()];
            // A bounding circle at 1.15 times the radius skips the noise call for points clearly
            // away from the island.
            double reach = p.islandRadius * 1.15;
            if (dx * dx + dz * dz > reach * reach) continue;
            if (islandCoast(p, x, z) >= 0) return p;
        }
        return null;
    }

    private double islandCoast(Province p, double x, double z) {
        double dx = x - cx[p.ordinal()], dz = z - cz[p.ordinal()];
        // The radius is scaled by 1 + (noise − .5) × .18, so the shore wanders around the nominal
        // radius; the result is positive inside.
        double wobble = 1 + (Geography.noise(seed ^ 0x15L, x / WorldScale.of(180.0), z / WorldScale.of(180.0)) - .5) * .18;
        return p.islandRadius * wobble - Math.sqrt(dx * dx + dz * dz);
    }

    // ---- geometry ---------------------------------------------------------------------------

    private void placeCoast() {
        // One seed-wide slide moves every east knot by the same amount, and per-knot noise along z
        // adds a meander on top.
        double slide = (Geography.unit(Geography.mix(seed, 0xc0a57L)) - .5) * WorldScale.of(640.0);
        for (int i = 0; i < eastX.length; i++) {
            double meander = (Geography.noise(seed ^ 0xc0a57L, .3, EAST_Z[i] / WorldScale.of(680.0)) - .5) * WorldScale.of(520.0);
            eastX[i] = EAST_X[i] + slide + meander;
        }
        // The south coast gets its own slide and meander from a different salt, with smaller
        // amplitudes.
        double southSlide = (Geography.unit(Geography.mix(seed, 0x50f7L)) - .5) * WorldScale.of(420.0);
        for (int i = 0; i < southZ.length; i++) {
            double meander = (Geography.noise(seed ^ 0x50f7L, SOUTH_X[i] / WorldScale.of(680.0), .4) - .5) * WorldScale.of(360.0);
            southZ[i] = SOUTH_Z[i] + southSlide + meander;
        }
    }

    /**
     * Seeds every non-sea centre, then corrects it in order: spawn hold, coast pullback,
     * separation, spawn hold again, islands out to sea, and finally hard x and z limits that
     * override everything before them.
     */
    private void placeCentres() {
        for (Province p : Province.values()) if (p != Province.SEA) {
            long h = Geography.mix(seed, p.ordinal() * 42470972311L + 11);
            if (p.island) {
                // Islands get a square jitter of ±jitter on each axis around their home.
                cx[p.ordinal()] = p.homeX + (Geography.unit(h) - .5) * 2 * p.jitter;
                cz[p.ordinal()] = p.homeZ + (Geography.unit(h >>> 20) - .5) * 2 * p.jitter;
            } else {
                // Near spawn a square jitter; farther out the bearing moves up to ±0.28 rad and
                // the radius up to ±23%, so a home 4000 out ends 3080 to 4920 from spawn.
                double rad = Math.hypot(p.homeX, p.homeZ);
                if (rad < WorldScale.radial(900)) {
                    cx[p.ordinal()] = p.homeX + (Geography.unit(h) - .5) * 2 * p.jitter;
                    cz[p.ordinal()] = p.homeZ + (Geography.unit(h >>> 20) - .5) * 2 * p.jitter;
                } else {
                    // Far from spawn: jitter the bearing and the radius instead of the offset.
                    double ang = Math.atan2(p.homeZ, p.homeX);
                    double da = (Geography.unit(h) - .5) * .56;
                    double dr = (Geography.unit(h >>> 20) - .5) * .46;
                    double r = rad * (1 + dr);
                    cx[p.ordinal()] = Math.cos(ang + da) * r;
                    cz[p.ordinal()] = Math.sin(ang + da) * r;
                }
            }
        }
        // Run before the coast pullback so Henan and Hubei are settled around spawn first.
        holdSpawn();
        // Pull centres that sit too close to the coast back toward spawn.
        for (Province p : Province.MAINLAND) if (p != Province.HENAN && p != Province.HUBEI) {
            // Up to eight 180-block steps toward spawn while the centre is within 420 of the
            // coast, stopping once it is inside radial(1700); Henan and Hubei are left out so the
            // spawn arrangement holds.
            for (int n = 0; n < 8 && inland(cx[p.ordinal()], cz[p.ordinal()]) < WorldScale.of(420.0); n++) {
                double rad = Math.hypot(cx[p.ordinal()], cz[p.ordinal()]);
                if (rad < WorldScale.radial(1700.0)) break;
                cx[p.ordinal()] -= cx[p.ordinal()] / rad * WorldScale.of(180.0);
                cz[p.ordinal()] -= cz[p.ordinal()] / rad * WorldScale.of(180.0);
            }
        }
        // Separation can shift Henan and Hubei, so holdSpawn runs again right after it.
        separateCentres();
        holdSpawn();
        // Islands move only after the mainland centres and coast are final, because their target
        // is measured against the coast.
        pushIslandToSea(Province.HAINAN);
        pushIslandToSea(Province.TAIWAN);
        // Keep the inland provinces west and the coastal ones east.
        holdWest(Province.SICHUAN, WorldScale.radial(-2400));
        // These clamps run last and are not followed by separation, so they can bring two centres
        // closer than SEPARATION.
        holdWest(Province.TIBET, WorldScale.radial(-5600));
        holdWest(Province.QINGHAI, WorldScale.radial(-4000));
        holdNorthwest(Province.XINJIANG, WorldScale.radial(-5600), WorldScale.radial(-3400));
        holdEast(Province.ZHEJIANG, WorldScale.radial(2200));
        holdEast(Province.FUJIAN, WorldScale.radial(1900));
        holdEast(Province.JIANGSU, WorldScale.radial(2100));
    }

    // Spawn stands in Henan, with Hubei just to the south and Henan again just to the north.
    private void holdSpawn() {
        // Each of up to eight rounds checks three points on the z axis by nearest centre alone,
        // with no warp or coast, and pulls a centre part of the way toward a target when the wrong
        // province wins.
        double north = WorldScale.radial(-280.0), south = WorldScale.radial(420.0);
        for (int n = 0; n < 8; n++) {
            if (mainlandAt(0, 0) != Province.HENAN) pull(Province.HENAN, 0, WorldScale.radial(-80.0), .55);
            if (mainlandAt(0, south) != Province.HUBEI) pull(Province.HUBEI, 0, south, .45);
            if (mainlandAt(0, north) != Province.HENAN) pull(Province.HENAN, WorldScale.mapX(40.0, -320.0), WorldScale.mapZ(40.0, -320.0), .4);
        }
    }

    /**
     * Caps x only; z is left free.
     */
    private void holdWest(Province p, int maxX) {
        if (cx[p.ordinal()] > maxX) cx[p.ordinal()] = maxX;
    }

    private void holdEast(Province p, int minX) {
        if (cx[p.ordinal()] < minX) cx[p.ordinal()] = minX;
    }

    private void holdNorthwest(Province p, int maxX, int maxZ) {
        if (cx[p.ordinal()] > maxX) cx[p.ordinal()] = maxX;
        if (cz[p.ordinal()] > maxZ) cz[p.ordinal()] = maxZ;
    }

    /**
     * Moves the centre a fraction t of the way to (x, z); t = .5 lands halfway.
     */
    private void pull(Province p, double x, double z, double t) {
        cx[p.ordinal()] += (x - cx[p.ordinal()]) * t;
        cz[p.ordinal()] += (z - cz[p.ordinal()]) * t;
    }

    private static final double SEPARATION = WorldScale.of(960.0);
    private static final int EDGE_STEP = 32;
    /**
     * Furthest a listed river waypoint may move while bend eases a fold.
     */
    private static final double ANCHOR_GIVE = 120.0;
    private static final double BEND_STEP = 40.0;
    private static final double BEND_AMP = 64.0;
    private static final double BEND_EASE = 360.0;

    /**
     * Three Gauss–Seidel passes over all pairs; a pair closer than SEPARATION is pushed apart by
     * half the shortfall each, so at d = 600 against 960 each centre moves 180. Later pairs in the
     * same pass can undo part of that, and pairs under 1 block apart are skipped for lack of a
     * direction.
     */
    private void separateCentres() {
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < Province.MAINLAND.length; i++) for (int j = i + 1; j < Province.MAINLAND.length; j++) {
                Province a = Province.MAINLAND[i], b = Province.MAINLAND[j];
                double dx = cx[b.ordinal()] - cx[a.ordinal()], dz = cz[b.ordinal()] - cz[a.ordinal()];
                double d = Math.hypot(dx, dz);
                if (d >= SEPARATION || d < 1) continue;
                double push = (SEPARATION - d) * .5;
                cx[a.ordinal()] -= dx / d * push; cz[a.ordinal()] -= dz / d * push;
                cx[b.ordinal()] += dx / d * push; cz[b.ordinal()] += dz / d * push;
            }
        }
    }

    private void pushIslandToSea(Province p) {
        // Up to twelve 80-block steps until the centre is at least the island radius plus 80 out
        // at sea; Hainan moves in +z and any other island in +x.
        for (int n = 0; n < 12 && inland(cx[p.ordinal()], cz[p.ordinal()]) > -p.islandRadius - WorldScale.of(80.0); n++) {
            if (p == Province.HAINAN) cz[p.ordinal()] += WorldScale.of(80.0);
            else cx[p.ordinal()] += WorldScale.of(80.0);
        }
    }

    /** Anchors follow their province's centre from their nominal spot, plus a seeded jitter. */
    private void placeAnchors() {
        // Ring anchors wait for placeSupremes, which needs the divine mountain first; the origin
        // anchor is pinned at 0, 0.
        for (Anchor a : Anchor.values()) {
            if (a.kind == Anchor.Kind.RING) continue;
            if (a.kind == Anchor.Kind.ORIGIN) { ax[a.ordinal()] = 0; az[a.ordinal()] = 0; continue; }
            if (a == Anchor.DIVINE_MOUNTAIN) { placeDivine(a); continue; }
            int pi = a.province.ordinal();
            long h = Geography.mix(seed, 2577L + a.ordinal() * 17L);
            double jx = (Geography.unit(h) - .5) * 2 * a.jitter;
            double jz = (Geography.unit(h >>> 23) - .5) * 2 * a.jitter;
            // The anchor keeps its nominal offset from the province's home, moved by however far
            // placeCentres shifted that centre, plus ±jitter.
            ax[a.ordinal()] = (int) Math.round(a.nominalX + (cx[pi] - a.province.homeX) + jx);
            az[a.ordinal()] = (int) Math.round(a.nominalZ + (cz[pi] - a.province.homeZ) + jz);
        }
    }

    /** The divine mountain keeps its nominal bearing and sits in a band around radius 11200. */
    private void placeDivine(Anchor a) {
        int m = a.ordinal();
        long h = Geography.mix(seed, 857886L);
        double jx = (Geography.unit(h) - .5) * 2 * a.jitter;
        double jz = (Geography.unit(h >>> 23) - .5) * 2 * a.jitter;
        // Scales the nominal direction to radius 11200, adds jitter and snaps, then pushes the
        // result radially back into the 10800–11600 band if the jitter took it out.
        double len = Math.hypot(a.nominalX, a.nominalZ);
        double scale = WorldScale.of(11200.0) / len;
        int x = Geography.chunkMiddle(a.nominalX * scale + jx), z = Geography.chunkMiddle(a.nominalZ * scale + jz);
        double hyp = Math.hypot(x, z), inner = WorldScale.of(10800.0), outer = WorldScale.of(11600.0);
        if (hyp < inner || hyp > outer) {
            double target = hyp < inner ? inner : outer;
            x = Geography.chunkMiddle(x * target / hyp);
            z = Geography.chunkMiddle(z * target / hyp);
        }
        ax[m] = x;
        az[m] = z;
    }

    /** The eight ring anchors stand around the divine mountain, one per eighth of a turn. */
    private void placeSupremes() {
        // nominalX of a ring anchor is used as its eighth index: the angle starts at −π/2
        // (negative z) and turns π/4 per index with ±0.03 rad of jitter, so index 2 points along
        // +x from the mountain.
        int m = Anchor.DIVINE_MOUNTAIN.ordinal();
        int i = 0;
        for (Anchor a : Anchor.values()) if (a.kind == Anchor.Kind.RING) {
            long h = Geography.mix(seed, 22272 + a.nominalX);
            double ang = -Math.PI / 2 + (a.nominalX * Math.PI) / 4 + (Geography.unit(h) - .5) * 0.06;
            double r = Geography.SUPREME_RING + (Geography.unit(h >>> 21) - .5) * 2 * Geography.SUPREME_JITTER;
            ax[a.ordinal()] = Geography.chunkMiddle(ax[m] + Math.cos(ang) * r);
            az[a.ordinal()] = Geography.chunkMiddle(az[m] + Math.sin(ang) * r);
            i++;
        }
        // Exactly eight ring anchors are required; any other count fails construction.
        if (i != 8) throw new IllegalStateException("Supreme ring");
    }

    /** Pushes great anchors apart to at least {@code min}; the divine mountain never moves. */
    private void separateGreat(int min) {
        // For each close pair of great anchors the shortfall plus 2 is split evenly, or given
        // entirely to the other anchor when one is the divine mountain; at d = 100 and min = 164
        // each moves 33. Moves are rounded to whole blocks.
        Anchor[] all = Anchor.values();
        for (int i = 0; i < all.length; i++) if (all[i].great) for (int j = i + 1; j < all.length; j++) if (all[j].great) {
            double dx = (double) ax[all[j].ordinal()] - ax[all[i].ordinal()], dz = (double) az[all[j].ordinal()] - az[all[i].ordinal()];
            double d = Math.hypot(dx, dz);
            if (d >= min || d < 1) continue;
            double push = min - d + 2;
            boolean lockI = all[i] == Anchor.DIVINE_MOUNTAIN, lockJ = all[j] == Anchor.DIVINE_MOUNTAIN;
            if (!lockI && !lockJ) push *= .5;
            if (!lockI) { ax[all[i].ordinal()] -= (int) Math.round(dx / d * push); az[all[i].ordinal()] -= (int) Math.round(dz / d * push); }
            if (!lockJ) { ax[all[j].ordinal()] += (int) Math.round(dx / d * push); az[all[j].ordinal()] += (int) Math.round(dz / d * push); }
        }
    }

    /**
     * Same relaxation on snapped anchors, with each pair's own spacing, in whole chunk steps
     * that are only taken when they stay inside the anchor's province.
     */
    private void separateSnapped() {
        Anchor[] all = Anchor.values();
        for (int i = 0; i < all.length; i++) if (all[i].great) for (int j = i + 1; j < all.length; j++) if (all[j].great) {
            double dx = (double) ax[all[j].ordinal()] - ax[all[i].ordinal()], dz = (double) az[all[j].ordinal()] - az[all[i].ordinal()];
            double d = Math.hypot(dx, dz);
            double keep = Geography.greatSpacing(all[i], all[j]);
            if (d >= keep || d < 1) continue;
            // The shortfall is rounded up to 16-block steps plus one more step; keep 300 and d 250
            // give 80, and each of two movable anchors takes 40.
            int step = (int) (Math.ceil((keep - d) / 16) + 1) * 16;
            boolean lockI = all[i] == Anchor.DIVINE_MOUNTAIN, lockJ = all[j] == Anchor.DIVINE_MOUNTAIN;
            int push = !lockI && !lockJ ? step / 2 : step;
            if (push < 16) push = 16;
            // nudge re-snaps and refuses a move that would leave the province, so a blocked anchor
            // stays put and the pair may stay too close.
            if (!lockI) nudge(all[i], -dx / d * push, -dz / d * push);
            if (!lockJ) nudge(all[j], dx / d * push, dz / d * push);
        }
    }

    /**
     * Ordinary places that take part in place spacing; the divine mountain is left out.
     */
    static boolean spacedPlace(Anchor a) {
        return a.kind == Anchor.Kind.PLACE && a != Anchor.DIVINE_MOUNTAIN;
    }

    /**
     * Clearance between two anchors at their current spots, net of reserve boxes and reaches.
     */
    double terrainGap(Anchor a, Anchor b) { return gapAt(a, ax[a.ordinal()], az[a.ordinal()], b); }

    /**
     * Boxes are {minX, minZ, maxX, maxZ}; between two boxes the gap per axis is 0 when they
     * overlap, so x-ranges [0,100] and [150,250] with overlapping z give 50.
     */
    private double gapAt(Anchor a, int x, int z, Anchor b) {
        CityReserve ra = CityReserve.of(a), rb = CityReserve.of(b);
        int bx = ax[b.ordinal()], bz = az[b.ordinal()];
        // Two reserves: distance between their boxes.
        if (ra != null && rb != null) {
            int[] p = ra.box(x, z), q = rb.box(bx, bz);
            return Math.hypot(Math.max(0, Math.max(q[0] - p[2], p[0] - q[2])), Math.max(0, Math.max(q[1] - p[3], p[1] - q[3])));
        }
        // One reserve: distance from the other anchor to the box, less that anchor's own reach.
        if (rb != null) return Geography.boxDistance(rb.box(bx, bz), x, z) - Geography.reachOf(a);
        if (ra != null) return Geography.boxDistance(ra.box(x, z), bx, bz) - Geography.reachOf(b);
        return Math.hypot((double) x - bx, (double) z - bz) - Geography.reachOf(a) - Geography.reachOf(b);
    }

    /**
     * Returns the spaced place with the smallest gap under 400, or null when nothing is that
     * close.
     */
    private Anchor crowding(Anchor a, int x, int z) {
        Anchor worst = null;
        double least = 400.0;
        for (Anchor b : Anchor.values()) {
            if (b == a || !spacedPlace(b)) continue;
            double d = gapAt(a, x, z, b);
            if (d < least) { least = d; worst = b; }
        }
        return worst;
    }

    // Moves crowded places, searching outward away from the crowding anchor in rotating headings,
    // and takes the cheapest free spot that stays in the same province.
    private void clearPlaces() {
        // Three passes; reserve anchors are not moved, and an anchor with no nearby place falls
        // back to a crowding reserve if it is great.
        for (int pass = 0; pass < 3; pass++) for (Anchor a : Anchor.values()) {
            if (!spacedPlace(a) || CityReserve.of(a) != null) continue;
            int i = a.ordinal();
            Anchor o = crowding(a, ax[i], az[i]);
            if (o == null) o = crowdingGreat(a, ax[i], az[i]);
            // In the first pass a great place crowded by an ordinary non-reserve place stays put,
            // leaving the ordinary one to move.
            if (o == null || pass == 0 && a.great && !o.great && CityReserve.of(o) == null) continue;
            double dx = (double) ax[i] - ax[o.ordinal()], dz = (double) az[i] - az[o.ordinal()];
            double d = Math.hypot(dx, dz);
            if (d < 1) { dx = -1; dz = 0; d = 1; } // same spot: head west
            double bestX = ax[i], bestZ = az[i];
            double best = Double.MAX_VALUE;
            for (int turn = 0; turn <= 22; turn++) {
                // Headings alternate around the direction away from the crowder: 0, −15°, +15°,
                // −30° and so on up to ±165°; straight back toward it is never tried.
                double ang = ((turn + 1) / 2) * Math.toRadians(15) * (turn % 2 == 0 ? 1 : -1);
                double ux = (dx * Math.cos(ang) - dz * Math.sin(ang)) / d;
                double uz = (dx * Math.sin(ang) + dz * Math.cos(ang)) / d;
                for (int step = 1; step <= 256; step++) {
                    // Cost is distance plus 4 per degree turned, so 5 chunks straight (80) loses
                    // to 1 chunk at 15° (76); a heading stops as soon as it cannot beat the best
                    // found.
                    double cost = step * 16 + Math.abs(Math.toDegrees(ang)) * 4;
                    if (cost >= best) break;
                    int x = Geography.chunkMiddle(ax[i] + ux * 16 * step);
                    int z = Geography.chunkMiddle(az[i] + uz * 16 * step);
                    // Leaving the province ends this heading.
                    if (provinceAt(x, z) != a.province) break;
                    if (crowding(a, x, z) == null && spaced(a, x, z)) { bestX = x; bestZ = z; best = cost; break; }
                }
            }
            // If no heading found a free spot, best stays at the current position and the anchor
            // does not move.
            ax[i] = (int) bestX; az[i] = (int) bestZ;
        }
    }

    /** Steps a reserve's anchor a chunk at a time until its whole box lies inside its province. */
    private void holdReserve(CityReserve r) {
        // Up to 48 steps of one chunk (64 blocks).
        int i = r.anchor.ordinal(), pi = r.anchor.province.ordinal();
        for (int n = 0; n < 48; n++) {
            int[] b = r.box(ax[i], az[i]);
            boolean west = edgeOut(r, b[0], b[1], b[0], b[3]), east = edgeOut(r, b[2], b[1], b[2], b[3]),
                    north = edgeOut(r, b[0], b[1], b[2], b[1]), south = edgeOut(r, b[0], b[3], b[2], b[3]);
            if (!west && !east && !north && !south) return;
            // A box sticking out on the west side steps east, one out on the north side steps
            // south, and the reverse for the other sides.
            int mx = (west ? 64 : 0) - (east ? 64 : 0);
            int mz = (north ? 64 : 0) - (south ? 64 : 0);
            // Out on both sides: step toward the province centre.
            if (west && east) mx = (int) Math.copySign(64.0, cx[pi] - ax[i]);
            if (north && south) mz = (int) Math.copySign(64.0, cz[pi] - az[i]);
            ax[i] += mx; az[i] += mz;
        }
    }

    /**
     * Tests points every EDGE_STEP blocks along the edge, both ends included.
     */
    private boolean edgeOut(CityReserve r, int x0, int z0, int x1, int z1) {
        int len = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
        int steps = Math.max(1, len / EDGE_STEP);
        for (int k = 0; k <= steps; k++) {
            double t = (double) k / steps;
            if (provinceAt(x0 + (x1 - x0) * t, z0 + (z1 - z0) * t) != r.anchor.province) return true;
        }
        return false;
    }

    /**
     * Only great anchors are checked; returns the first reserve anchor, in enum order, closer than
     * the pair's great spacing.
     */
    private Anchor crowdingGreat(Anchor a, int x, int z) {
        if (!a.great) return null;
        for (CityReserve r : CityReserve.values()) {
            Anchor o = r.anchor;
            if (o != a && Math.hypot((double) ax[o.ordinal()] - x, (double) az[o.ordinal()] - z) < Geography.greatSpacing(a, o)) return o;
        }
        return null;
    }

    /**
     * Ordinary places always pass; a great one must be at least greatSpacing from every other
     * great anchor.
     */
    private boolean spaced(Anchor a, int x, int z) {
        if (!a.great) return true;
        for (Anchor o : Anchor.values()) {
            if (o == a || !o.great) continue;
            if (Math.hypot((double) ax[o.ordinal()] - x, (double) az[o.ordinal()] - z) < Geography.greatSpacing(a, o)) return false;
        }
        return true;
    }

    private void nudge(Anchor a, double dx, double dz) {
        // Moves to the chunk middle nearest the shifted point, and only if it stays in the
        // province.
        int x = Geography.chunkMiddle(ax[a.ordinal()] + dx), z = Geography.chunkMiddle(az[a.ordinal()] + dz);
        if (provinceAt(x, z) == a.province) { ax[a.ordinal()] = x; az[a.ordinal()] = z; }
    }

    /**
     * Pulls anchors that landed outside their province toward its centre. With {@code snap},
     * anchors are also moved to chunk middles and stepped back inside if snapping pushed them out.
     */
    private void clampAnchors(boolean snap) {
        for (Anchor a : Anchor.values()) {
            // The origin, ring anchors and the divine mountain are left where they were placed.
            if (a.kind == Anchor.Kind.ORIGIN) continue;
            if (a.kind == Anchor.Kind.RING || a == Anchor.DIVINE_MOUNTAIN) continue;
            int pi = a.province.ordinal();
            // Up to 14 steps of 35% toward the centre while outside; 1000 blocks away becomes 650
            // after one step.
            for (int n = 0; n < 14 && provinceAt(ax[a.ordinal()], az[a.ordinal()]) != a.province; n++) {
                ax[a.ordinal()] += (int) Math.round((cx[pi] - ax[a.ordinal()]) * .35);
                az[a.ordinal()] += (int) Math.round((cz[pi] - az[a.ordinal()]) * .35);
            }
            if (!snap) continue;
            int x = Geography.chunkMiddle(ax[a.ordinal()]), z = Geography.chunkMiddle(az[a.ordinal()]);
            ax[a.ordinal()] = x; az[a.ordinal()] = z;
            // Snapping can tip an anchor over a border; up to twelve 48-block steps per axis
            // toward the centre, re-snapped each time, bring it back.
            for (int n = 0; n < 12 && (provinceAt(ax[a.ordinal()], az[a.ordinal()]) != a.province); n++) {
                ax[a.ordinal()] = Geography.chunkMiddle(ax[a.ordinal()] + Math.copySign(48.0, cx[pi] - ax[a.ordinal()]));
                az[a.ordinal()] = Geography.chunkMiddle(az[a.ordinal()] + Math.copySign(48.0, cz[pi] - az[a.ordinal()]));
            }
        }
        // Nanyang is pinned to the origin after every clamp call, whatever its province test gave.
        ax[Anchor.NANYANG.ordinal()] = 0; az[Anchor.NANYANG.ordinal()] = 0;
    }

    // ---- helpers ----------------------------------------------------------------------------

    private double[] c(Province a, double wa, Province b, double wb, double ox, double oz) {
        // Weighted centre sum plus an offset scaled by WorldScale; with wa = 1 and b null it is
        // a's centre plus the offset.
        double x = cx[a.ordinal()] * wa + WorldScale.of(ox), z = cz[a.ordinal()] * wa + WorldScale.of(oz);
        if (b != null) { x += cx[b.ordinal()] * wb; z += cz[b.ordinal()] * wb; }
        return new double[]{x, z};
    }

    private double[] pt(Anchor a, double ox, double oz) {
        // Unlike c, the offset here is in raw blocks and is not scaled.
        return new double[]{ax[a.ordinal()] + ox, az[a.ordinal()] + oz};
    }

    private double[] mouth(Province p) {
        // At the province centre's z, 30 blocks inside the shifted east coast.
        double z = cz[p.ordinal()];
        // Just inside the east coastline.
        return new double[]{eastCoast(z) - 30, z};
    }

    private Poly river(double[][] way, int... source) {
        // Midpoints may swing up to 140 scaled blocks but no more than 0.22 of their segment's
        // length; the salt includes the waypoint count so rivers differ.
        return bend(meander(way, 45312L, WorldScale.of(140.0), 0.22), 45520L + way.length, source);
    }

    private Poly bend(Poly knots, long salt, int[] anchors) {
        int n = knots.x.length;
        // Ease waypoints where the line folds back; listed waypoints may move at most ANCHOR_GIVE.
        for (int k = 1; 2 * k + 1 < n; k++) {
            // Only even knots, the original waypoints, are eased; the first is skipped, and a
            // waypoint k is eased only when 2k+1 < n, so the last one is never eased.
            int i = 2 * k;
            boolean fixed = false;
            for (int a : anchors) fixed |= a == k;
            double ox = knots.x[i], oz = knots.z[i];
            double limit = fixed ? ANCHOR_GIVE : Double.MAX_VALUE;
            // Up to 24 smoothing steps while the line turns back by more than 90° at this knot; a
            // listed waypoint stops at ANCHOR_GIVE from where it started.
            for (int it = 0; it < 24; it++) {
                double ax = knots.x[i] - knots.x[i - 1], az = knots.z[i] - knots.z[i - 1];
                double bx = knots.x[i + 1] - knots.x[i], bz = knots.z[i + 1] - knots.z[i];
                if (ax * bx + az * bz >= 0) break;
                double nx = .5 * knots.x[i] + .25 * (knots.x[i - 1] + knots.x[i + 1]);
                double nz = .5 * knots.z[i] + .25 * (knots.z[i - 1] + knots.z[i + 1]);
                double s = Math.hypot(nx - ox, nz - oz);
                if (s > limit) {
                    knots.x[i] = ox + (nx - ox) * limit / s;
                    knots.z[i] = oz + (nz - oz) * limit / s;
                    break;
                }
                knots.x[i] = nx;
                knots.z[i] = nz;
            }
        }
        // Midpoints that still fold back drop onto their chord.
        for (int i = 1; i + 1 < n; i += 2) {
            double ax = knots.x[i] - knots.x[i - 1], az = knots.z[i] - knots.z[i - 1];
            double bx = knots.x[i + 1] - knots.x[i], bz = knots.z[i + 1] - knots.z[i];
            // Written as a negated test so a NaN dot also drops the midpoint onto its chord.
            if (!(ax * bx + az * bz >= 0)) {
                knots.x[i] = (knots.x[i - 1] + knots.x[i + 1]) * .5;
                knots.z[i] = (knots.z[i - 1] + knots.z[i + 1]) * .5;
            }
        }
        // pts collects spline points, src the knot segment each came from, and ease a 0–1 factor
        // for the later wobble.
        ArrayList<double[]> pts = new ArrayList<>();
        ArrayList<Integer> src = new ArrayList<>();
        ArrayList<Double> ease = new ArrayList<>();
        for (int i = 0; i + 1 < n; i++) {
            double[] p0 = knot(knots, Math.max(0, i - 1)), p1 = knot(knots, i), p2 = knot(knots, i + 1), p3 = knot(knots, Math.min(n - 1, i + 2));
            // Mirrored phantom knots at both ends.
            if (i == 0) p0 = new double[]{2 * p1[0] - p2[0], 2 * p1[1] - p2[1]};
            // Mirroring the neighbour gives the end segments a tangent without extending the line.
            if (i + 2 >= n) p3 = new double[]{2 * p2[0] - p1[0], 2 * p2[1] - p1[1]};
            double len = Math.hypot(p2[0] - p1[0], p2[1] - p1[1]);
            // About one spline point per BEND_STEP (40) blocks of chord.
            int steps = Math.max(1, (int) Math.ceil(len / BEND_STEP));
            for (int s = 0; s < steps; s++) {
                double t = (double) s / steps;
                pts.add(catmull(p0, p1, p2, p3, t));
                src.add(i);
                // Ease is 0 at each knot and reaches 1 BEND_EASE blocks away, smoothstepped; a
                // 400-block segment only reaches e ≈ 0.556 at its middle, giving about 0.584.
                double e = Math.min(1.0, Math.min(t, 1 - t) * len / BEND_EASE);
                ease.add(e * e * (3 - 2 * e));
            }
        }
        // The final knot closes the line with no wobble, tagged with the last segment.
        pts.add(knot(knots, n - 1));
        src.add(n - 2);
        ease.add(0.0);
        int m = pts.size();
        double[] sx = new double[m], sz = new double[m];
        // Triangular moving average, narrowing toward the ends.
        for (int i = 0; i < m; i++) {
            // The window shrinks to 0 at the ends, so the first and last points keep their exact
            // positions.
            int k = Math.min(BEND_ROUND, Math.min(i, m - 1 - i));
            double wx = 0, wz = 0, ws = 0;
            for (int j = -k; j <= k; j++) {
                double w = k + 1 - Math.abs(j);
                wx += pts.get(i + j)[0] * w;
                wz += pts.get(i + j)[1] * w;
                ws += w;
            }
            sx[i] = wx / ws;
            sz[i] = wz / ws;
        }
        // Removes sharp turns the averaging left behind before the wobble is added.
        relax(sx, sz);
        // A two-wave sideways wobble, eased out near each knot.
        double ph1 = Geography.unit(Geography.mix(seed, salt)) * 2 * Math.PI;
        double ph2 = Geography.unit(Geography.mix(seed, salt + 7)) * 2 * Math.PI;
        // Wave lengths fall in 820–1080 and 330–420 blocks, with phases from the seed and salt.
        double l1 = 820 + 260 * Geography.unit(Geography.mix(seed, salt + 11));
        double l2 = 330 + 90 * Geography.unit(Geography.mix(seed, salt + 13));
        double[] x = new double[m], z = new double[m];
        int[] seg = new int[m];
        double run = 0;
        for (int i = 0; i < m; i++) {
            if (i > 0) run += Math.hypot(sx[i] - sx[i - 1], sz[i] - sz[i - 1]);
            int a = Math.max(0, i - 1), b = Math.min(m - 1, i + 1);
            double tx = sx[b] - sx[a], tz = sz[b] - sz[a];
            double tl = Math.hypot(tx, tz);
            double off = BEND_AMP * ease.get(i) * (.65 * Math.sin(2 * Math.PI * run / l1 + ph1)
                    + .35 * Math.sin(2 * Math.PI * run / l2 + ph2));
            // Perpendicular from the local tangent; a zero-length tangent gives no offset rather
            // than dividing by zero.
            double px = tl < 1e-9 ? 0 : -tz / tl, pz = tl < 1e-9 ? 0 : tx / tl;
            x[i] = sx[i] + px * off;
            z[i] = sz[i] + pz * off;
            seg[i] = src.get(i);
        }
        // seg maps each output point back to its source knot segment.
        return new Poly(x, z, seg);
    }

    private static final double BEND_TURN = Math.toRadians(12);
    private static final int BEND_ROUND = 6;

    // Smooths every spot where the line turns by more than BEND_TURN over two points; only the
    // neighbourhood of a changed point is checked again on the next pass.
    private static void relax(double[] x, double[] z) {
        // Compares the direction over two-point spans; where it turns more than BEND_TURN or
        // reverses, points i−1 to i+1 are averaged and i±3 are queued for the next pass. Index 0
        // and the last index never move.
        int m = x.length;
        double cos = Math.cos(BEND_TURN);
        boolean[] active = new boolean[m], next = new boolean[m];
        Arrays.fill(active, 2, Math.max(2, m - 2), true);
        for (int pass = 0; pass < 40000; pass++) {
            boolean moved = false;
            for (int i = 2; i + 2 < m; i++) if (active[i]) {
                active[i] = false;
                double ax = x[i] - x[i - 2], az = z[i] - z[i - 2];
                double bx = x[i + 2] - x[i], bz = z[i + 2] - z[i];
                double dot = ax * bx + az * bz;
                double la = ax * ax + az * az, lb = bx * bx + bz * bz;
                // Comparing squares avoids square roots; dot > 0 is checked first because squaring
                // loses the sign of a reversal.
                if (dot > 0 && dot * dot >= cos * cos * la * lb) continue; // straight enough already
                for (int j = i - 1; j <= i + 1; j++) {
                    x[j] = .5 * x[j] + .25 * (x[j - 1] + x[j + 1]);
                    z[j] = .5 * z[j] + .25 * (z[j - 1] + z[j + 1]);
                }
                for (int j = Math.max(2, i - 3); j <= Math.min(m - 3, i + 3); j++) next[j] = true;
                moved = true;
            }
            if (!moved) return;
            // Every entry of the old active array was cleared as it was visited, so it starts
            // empty when swapped in as next.
            boolean[] t = active; active = next; next = t;
        }
    }

    private static double[] knot(Poly p, int i) {
        // Copy of one knot as {x, z}.
        return new double[]{p.x[i], p.z[i]};
    }

    private static double[] catmull(double[] p0, double[] p1, double[] p2, double[] p3, double t) {
        // Centripetal Catmull-Rom in Barry-Goldman form, with a floor on knot separation.
        double t0 = 0;
        double t1 = t0 + Math.sqrt(Math.max(1e-6, Math.hypot(p1[0] - p0[0], p1[1] - p0[1])));
        double t2 = t1 + Math.sqrt(Math.max(1e-6, Math.hypot(p2[0] - p1[0], p2[1] - p1[1])));
        double t3 = t2 + Math.sqrt(Math.max(1e-6, Math.hypot(p3[0] - p2[0], p3[1] - p2[1])));
        // u maps t into [t1, t2], so t = 0 gives p1 and t = 1 gives p2; the 1e-6 floor keeps
        // coincident knots from dividing by zero.
        double u = t1 + (t2 - t1) * t;
        double[] out = new double[2];
        for (int k = 0; k < 2; k++) {
            double a1 = ((t1 - u) * p0[k] + (u - t0) * p1[k]) / (t1 - t0);
            double a2 = ((t2 - u) * p1[k] + (u - t1) * p2[k]) / (t2 - t1);
            double a3 = ((t3 - u) * p2[k] + (u - t2) * p3[k]) / (t3 - t2);
            double b1 = ((t2 - u) * a1 + (u - t0) * a2) / (t2 - t0);
            double b2 = ((t3 - u) * a2 + (u - t1) * a3) / (t3 - t1);
            out[k] = ((t2 - u) * b1 + (u - t1) * b2) / (t2 - t1);
        }
        return out;
    }

    /**
     * Straight stops at the anchors with one offset midpoint each; with an infinite endPinch the
     * full 90-block amplitude applies, and roads skip bend.
     */
    private Poly road(Anchor... stops) {
        double[][] pts = new double[stops.length][];
        for (int i = 0; i < stops.length; i++) pts[i] = new double[]{ax[stops[i].ordinal()], az[stops[i].ordinal()]};
        return meander(pts, 32941 + stops[0].ordinal(), WorldScale.of(90.0), Double.POSITIVE_INFINITY);
    }

    /**
     * Returns 2n−1 points, waypoints at even indexes and offset midpoints at odd ones; endPinch
     * 0.22 on a 200-block segment caps the offset at 44.
     */
    private Poly meander(double[][] way, long salt, double amp, double endPinch) {
        int n = way.length;
        int m = n * 2 - 1;
        double[] x = new double[m];
        double[] z = new double[m];
        int k = 0;
        for (int i = 0; i < n; i++) {
            x[k] = way[i][0];
            z[k] = way[i][1];
            k++;
            if (i + 1 >= n) break;
            double mx = (way[i][0] + way[i + 1][0]) * .5, mz = (way[i][1] + way[i + 1][1]) * .5;
            double dx = way[i + 1][0] - way[i][0], dz = way[i + 1][1] - way[i][1];
            double len = Math.hypot(dx, dz);
            // A segment under 1 block has no perpendicular, so its midpoint is not offset.
            double px = len < 1 ? 0 : -dz / len, pz = len < 1 ? 0 : dx / len;
            double off = (Geography.unit(Geography.mix(seed, salt + i * 13L)) - .5) * 2
                    * Math.min(amp, endPinch * len);
            x[k] = mx + px * off;
            z[k] = mz + pz * off;
            k++;
        }
        return new Poly(x, z);
    }

    private Poly ridge(Province a, Province b, Province c) {
        return new Poly(
                new double[]{cx[a.ordinal()], (cx[a.ordinal()] + cx[b.ordinal()]) * .5, cx[b.ordinal()], (cx[b.ordinal()] + cx[c.ordinal()]) * .5},
                new double[]{cz[a.ordinal()], (cz[a.ordinal()] + cz[b.ordinal()]) * .5, cz[b.ordinal()], (cz[b.ordinal()] + cz[c.ordinal()]) * .5});
    }

    private Poly throughMountain() {
        int m = Anchor.DIVINE_MOUNTAIN.ordinal();
        return new Poly(
                new double[]{ax[m] - WorldScale.of(1600.0), ax[m], ax[m] + WorldScale.of(1500.0)},
                new double[]{az[m] + WorldScale.of(80.0), az[m], az[m] - WorldScale.of(120.0)});
    }

    // ---- distance and the warp --------------------------------------------------------------

    // The warp fades in smoothly between WARP_FROM and WARP_FULL, leaving spawn unwarped.
    private static final double WARP_FROM = WorldScale.of(200.0), WARP_FULL = WorldScale.of(900.0);

    /**
     * Two noise octaves: about 620-block features moving ±220 and 160-block features moving ±48,
     * both scaled.
     */
    private static final double WARP_WIDE = WorldScale.of(620.0), WARP_FINE = WorldScale.of(160.0);
    private static final double WARP_WIDE_AMP = WorldScale.of(220.0), WARP_FINE_AMP = WorldScale.of(48.0);
    /**
     * Returns the shared thread buffer; see WARP.
     */
    private double[] warp(double x, double z) { return warp(x, z, WARP.get()); }

    private double[] warp(double x, double z, double[] out) {
        double d2 = x * x + z * z;
        // Linear in distance between WARP_FROM and WARP_FULL, then smoothstepped; with unscaled
        // values a point 550 from spawn gets 0.5 before and after smoothing.
        double fade = d2 <= WARP_FROM * WARP_FROM ? 0 : d2 >= WARP_FULL * WARP_FULL ? 1
                : (Math.sqrt(d2) - WARP_FROM) / (WARP_FULL - WARP_FROM);
        fade = fade * fade * (3 - 2 * fade); // smoothstep
        // Inside WARP_FROM the point is returned untouched and no noise is computed.
        if (fade == 0) {
            out[0] = x;
            out[1] = z;
            return out;
        }
        double nx = (Geography.noise(seed, x / WARP_WIDE, z / WARP_WIDE) - .5) * 2;
        // The z channel uses its own salt and an input offset so it does not track the x channel.
        double nz = (Geography.noise(seed ^ 0x51ED, x / WARP_WIDE + 13, z / WARP_WIDE) - .5) * 2;
        double nx2 = (Geography.noise(seed ^ 0xA11, x / WARP_FINE, z / WARP_FINE) - .5) * 2;
        double nz2 = (Geography.noise(seed ^ 0xB22, x / WARP_FINE + 9, z / WARP_FINE) - .5) * 2;
        out[0] = x + fade * (nx * WARP_WIDE_AMP + nx2 * WARP_FINE_AMP);
        out[1] = z + fade * (nz * WARP_WIDE_AMP + nz2 * WARP_FINE_AMP);
        return out;
    }

    /** Positive inland, negative at sea, in warped blocks. */
    private double inland(double wx, double wz) {
        // The smaller of the distance to the east coast along x and to the south coast along z;
        // each is measured along an axis, not as the shortest path.
        return Math.min(eastCoast(wz) - wx, southCoast(wx) - wz);
    }

    private double eastCoast(double z) {
        // Base line from the shifted knots, plus noise past the ends and noise between knots.
        return interp(EAST_Z, eastX, z) + beyond(EAST_Z, z, 0xC0A58L) + between(EAST_Z, z, 0xC0A59L);
    }

    private double southCoast(double x) {
        return interp(SOUTH_X, southZ, x) + beyond(SOUTH_X, x, 0x50F8L) + between(SOUTH_X, x, 0x50F9L);
    }

    private static final double BETWEEN = 5200.0, BETWEEN_GAP = 14000.0;
    /**
     * Clamps to the end values outside the keys and interpolates linearly between them; keys must
     * ascend for the scan to work.
     */
    private static double interp(double[] xs, double[] ys, double x) {
        if (x <= xs[0]) return ys[0];
        int n = xs.length;
        if (x >= xs[n - 1]) return ys[n - 1];
        int i = 1;
        while (xs[i] < x) i++;
        double t = (x - xs[i - 1]) / (xs[i] - xs[i - 1]);
        return ys[i - 1] + t * (ys[i] - ys[i - 1]);
    }

    private double between(double[] known, double v, long salt) {
        if (v <= known[0] || v >= known[known.length - 1]) return 0;
        int i = 1;
        while (i < known.length && known[i] < v) i++;
        // i stops at the first knot not below v, so a and b bracket v.
        double a = known[i - 1], b = known[i], gap = b - a;
        double t = (v - a) / gap;
        // Noise between two knots, zero at each knot and scaled down for short gaps.
        double bow = Math.sin(Math.PI * t) * Math.min(1.0, gap / BETWEEN_GAP);
        double n = (Geography.noise(seed ^ salt, v / 8000.0, .5) - .5) * 2
                + .45 * (Geography.noise(seed ^ (salt + 1), v / 1900.0, .5) - .5) * 2;
        return n * BETWEEN * bow;
    }

    private static final double BEYOND = 9000.0, BEYOND_SCALE = 7000;

    private double beyond(double[] known, double v, long salt) {
        // How far v lies outside the knot range; inside it this adds nothing.
        double past = v < known[0] ? known[0] - v : v > known[known.length - 1] ? v - known[known.length - 1] : 0;
        if (past <= 0) return 0;
        double end = v < known[0] ? known[0] : known[known.length - 1];
        // Past the last knot: noise relative to its value at the end, eased in over 4000 blocks.
        double t = Math.min(1.0, past / 4000.0);
        // Noise taken relative to its own value at the end knot, so the coast leaves that knot
        // without a jump and eases to full strength over 4000 blocks.
        double n = Geography.noise(seed ^ salt, v / BEYOND_SCALE, .5) - Geography.noise(seed ^ salt, end / BEYOND_SCALE, .5)
                + .4 * (Geography.noise(seed ^ (salt + 1), v / 2100.0, .5) - Geography.noise(seed ^ (salt + 1), end / 2100.0, .5));
        return n * BEYOND * t * t * (3 - 2 * t);
    }

    /** Index of the mainland province whose centre is closest, skipping one slot. */
    private int nearest(double x, double z, int skip) {
        // Squared distances with a strict comparison, so ties go to the lower index; skip = −1
        // skips nothing.
        int best = skip == 0 ? 1 : 0; // any index but the one being skipped
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < Province.MAINLAND.length; i++) {
            if (i == skip) continue;
            Province p = Province.MAINLAND[i];
            double dx = x - cx[p.ordinal()], dz = z - cz[p.ordinal()];
            double d = dx * dx + dz * dz;
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    private int nearestExcept(double x, double z, int a, int b) {
        // Same scan as nearest with two indexes left out; ties also go to the lower index.
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < Province.MAINLAND.length; i++) {
            if (i == a || i == b) continue;
            Province p = Province.MAINLAND[i];
            double dx = x - cx[p.ordinal()], dz = z - cz[p.ordinal()];
            double d = dx * dx + dz * dz;
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    private Province mainlandAt(double x, double z) {
        // Plain nearest centre on the unwarped point, with no coast or island test.
        return Province.MAINLAND[nearest(x, z, -1)];
    }
}
