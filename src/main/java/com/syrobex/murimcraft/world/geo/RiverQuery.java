package com.syrobex.murimcraft.world.geo;

import com.syrobex.murimcraft.world.climate.RiverMath;

/**
 * River lookups.
 *
 * {@link #at} answers, per column, whether the column is river channel, river
 * bank or coastal water, and how far it is from the water. The last result is
 * cached per thread, keyed on seed and coordinates. {@link #course} returns a
 * river's whole polyline, subdivided to a given step.
 */
public final class RiverQuery {

    public enum Kind {NONE, CHANNEL, BANK, COAST}

    /** What actually is under a column, and how far it is from the water. */
    public record Hit(Kind kind, double distance, int half, int bed, float climate) {

        /**
         * Distance 1.0e9 makes NONE lose any nearest-distance comparison; 63 is its bed value.
         */
        public static final Hit NONE = new Hit(Kind.NONE, 1.0e9, 0, 63, 0f);

        public boolean water() {
            return kind == Kind.CHANNEL || kind == Kind.COAST;
        }
    }

    /** Repeated lookups of the same column hit this last-result cache. */
    private static final class Cache {

        /**
         * Long.MIN_VALUE marks the cache empty; a lookup with that exact seed at 0,0 would still
         * return NONE without computing.
         */
        long seed = Long.MIN_VALUE;
        int x;
        int z;
        Hit hit = Hit.NONE;
    }

    /**
     * One slot per thread, so parallel generation threads never share or overwrite each other's
     * last result.
     */
    private static final ThreadLocal<Cache> CACHE =
            ThreadLocal.withInitial(Cache::new);

    private static final ThreadLocal<Near> NEAR =
            ThreadLocal.withInitial(Near::new);

    private RiverQuery() {
    }

    /** Cheap test: whether the column lies in a river or coast cell. */
    public static boolean near(long seed, int x, int z) {
        GeoLayout g = Geography.layout(seed);
        return g.riverCell(x, z) || g.coastCell(x, z);
    }

    public static Hit at(long seed, int x, int z) {
        Cache c = CACHE.get();
        // A hit needs seed and both coordinates equal; only the single most recent column is kept.
        if (c.seed == seed && c.x == x && c.z == z) return c.hit;

        GeoLayout g = Geography.layout(seed);
        boolean river = g.riverCell(x, z);
        boolean coast = g.coastCell(x, z);
        // Columns in neither a river nor a coast cell skip the exact distance walk.
        Hit hit = !river && !coast ? Hit.NONE : compute(g, seed, x, z, river, coast);

        c.seed = seed;
        c.x = x;
        c.z = z;
        c.hit = hit;
        return hit;
    }

    /**
     * The whole course of one river as block coordinates.
     *
     * Each leg of the polyline is subdivided into pieces of at most
     * {@code step} blocks by straight interpolation; the final point of the
     * polyline is appended at the end.
     */
    public static int[][] course(long seed, int river, int step) {
        GeoLayout g = Geography.layout(seed);
        Poly poly = poly(g, river);

        // Upper bound on output points: each leg yields at most ceil(len/step) points, plus one
        // spare per leg, so the final endpoint always fits.
        int guard = 0;
        for (int i = 0; i + 1 < poly.x.length; i++) {
            guard += (int) Math.ceil(Math.hypot(
                    poly.x[i + 1] - poly.x[i], poly.z[i + 1] - poly.z[i]) / step) + 1;
        }
        // At least one slot, so a polyline with a single point still gets its endpoint.
        int[][] out = new int[Math.max(guard, 1)][2];
        int n = 0;

        for (int i = 0; i + 1 < poly.x.length; i++) {
            double ax = poly.x[i];
            double az = poly.z[i];
            double bx = poly.x[i + 1];
            double bz = poly.z[i + 1];
            double len = Math.hypot(bx - ax, bz - az);
            // A zero-length leg still emits its start point. step must be positive; zero gives
            // infinite pieces.
            int pieces = Math.max(1, (int) Math.ceil(len / step));
            for (int s = 0; s < pieces; s++) {
                // t stays below 1, so each leg's end is emitted only as the next leg's start,
                // avoiding duplicates.
                double t = (double) s / pieces;
                out[n][0] = (int) Math.round(ax + (bx - ax) * t);
                out[n][1] = (int) Math.round(az + (bz - az) * t);
                n++;
            }
        }

        // The last vertex is never produced by the loop above and is added here.
        out[n][0] = (int) Math.round(poly.x[poly.x.length - 1]);
        out[n][1] = (int) Math.round(poly.z[poly.z.length - 1]);
        n++;

        int[][] trimmed = new int[n][2];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    private static Hit compute(GeoLayout g, long seed, int x, int z, boolean river,
                               boolean coast) {
        if (river) {
            Near best = NEAR.get();
            // Reset every call because the Near object is reused per thread.
            best.dist = 1e18;
            best.segment = -1;
            best.id = -1;
            // The ids 0 to 3 passed here match the indices course() accepts through poly().
            consider(g.yangtze, 0, x, z, best);
            consider(g.yellow, 1, x, z, best);
            consider(g.han, 2, x, z, best);
            consider(g.min, 3, x, z, best);

            if (best.id >= 0) {
                int half = RiverMath.halfWidth(best.id, best.segment);

                // Channel out to the half width, bank for a further 112 blocks; e.g. half 40 makes
                // 0 to 40 channel and 40 to 152 bank.
                if (best.dist <= half + 112) {
                    // No river is reported inside Qinghai or Tibet.
                    Province province = g.provinceAt(x, z);
                    if (province != Province.QINGHAI && province != Province.TIBET) {
                        int bed = RiverMath.bed(best.id, best.segment);
                        float climate = RiverMath.climateWeight(best.dist, half);
                        Kind kind = best.dist <= half ? Kind.CHANNEL : Kind.BANK;
                        return new Hit(kind, best.dist, half, bed, climate);
                    }
                }
            }
        }

        // Jiangsu's coastal water, inside a fixed box of the map
        if (coast && x > WorldScale.radial(1600) && x < WorldScale.radial(5600)
                && z > WorldScale.radial(-2000) && z < WorldScale.radial(1800)) {
            // Coast distance is negative here; only the band from 48 to 320 counts.
            double c = g.coastDistance(x, z);
            // Only a band of the coast distance counts, and only where the land
            // 200 blocks to the west is Jiangsu.
            if (c < -48 && c > -320 && g.provinceAt(x - 200, z) == Province.JIANGSU) {
                // Coast hits report half width 0 and a fixed bed of 55.
                return new Hit(Kind.COAST, c, 0, 55, 0f);
            }
        }

        return Hit.NONE;
    }

    /**
     * Updates {@code best} with the nearest segment of this river, if it is
     * closer than the current best.
     */
    private static void consider(Poly poly, int id, double px, double pz,
                                 Near best) {
        double[] x = poly.x;
        double[] z = poly.z;
        // Only candidate segments from poly.near are tested; index i+1 must exist for each
        // returned i.
        for (int i : poly.near(px, pz)) {
            double d = segment(px, pz, x[i], z[i], x[i + 1], z[i + 1]);
            if (d < best.dist) {
                best.dist = d;
                // Stores the source segment index, not the subdivided index, since RiverMath keys
                // width and bed by source segment.
                best.segment = poly.source(i);
                best.id = id;
            }
        }
    }

    /** Distance to a segment. */
    private static double segment(double px, double pz, double ax, double az,
                                  double bx, double bz) {
        double abx = bx - ax;
        double abz = bz - az;
        double apx = px - ax;
        double apz = pz - az;
        double ab2 = abx * abx + abz * abz;
        // A degenerate segment is treated as its start point, avoiding division by near zero.
        double t = ab2 < 1e-6 ? 0 : (apx * abx + apz * abz) / ab2;
        if (t < 0) t = 0; else if (t > 1) t = 1;
        double dx = ax + t * abx - px;
        double dz = az + t * abz - pz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Maps a river index to its polyline; any other index gives the Min. */
    private static Poly poly(GeoLayout g, int river) {
        return switch (river) {
            case 0 -> g.yangtze;
            case 1 -> g.yellow;
            case 2 -> g.han;
            default -> g.min;
        };
    }

    /** Best channel so far, kept unboxed so the walk does not allocate. */
    private static final class Near {
        double dist;
        int segment;
        int id;
    }
}
