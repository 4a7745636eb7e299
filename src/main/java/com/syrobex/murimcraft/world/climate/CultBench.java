package com.syrobex.murimcraft.world.climate;

import com.syrobex.murimcraft.village.network.CultQuays;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.world.geo.Frontier;
import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.WorldScale;

/**
 * The climate around the cult territory centre: a noise-lobed disc out to
 * {@link #OUTER}, a peak inside {@link #PEAK}, a snow sector chosen by
 * bearing, and lake and river shores near the quay middles. Nothing is
 * placed inside {@link Frontier}'s heart.
 */
public final class CultBench {

    /** Radius of the peak. */
    public static final int PEAK = WorldScale.of(1100);
    /** Outer radius of the disc. */
    public static final int OUTER = WorldScale.of(1800);

    /** Radius around a quay middle that takes the water's side. */
    private static final int SHORE = 96;
    /** How far past the middle a block must lie to count as water rather
     *  than coast. */
    private static final int WATER_PAST = 8;

    /** Half-width of the blend across the frontier heart's boundary. */
    static final int DISC_EDGE = 360;
    /** Half-width of the peak's blend. */
    static final int PEAK_EDGE = 320;
    /** Half-width of the snow sector's blend. */
    static final int SNOW_EDGE = 260;
    /** Half-width of the blend at the disc's outer edge. */
    static final int OUTER_EDGE = 360;
    /** Width of the shore blend beyond {@link #SHORE}. */
    static final int SHORE_COLLAR = 72;

    /** Relative amplitude of the disc's lobes. */
    static final double LOBE = 0.07;

    public enum Kind { NONE, PEAK, PLAINS, SNOW, LAKE, RIVER, COAST }

    private CultBench() {
    }

    /**
     * Distance from the centre, scaled by up to ±{@link #LOBE} through
     * angular and positional noise.
     */
    public static double lobed(long seed, double x, double z, double dx, double dz) {
        double d = Math.hypot(dx, dz);
        // Inside one block the bearing is undefined, so the raw distance is returned unscaled.
        if (d < 1.0) return d;
        double c = dx / d, s = dz / d;
        // The first noise is sampled on a circle of radius 1.6 around (30, 30), so it depends only
        // on the bearing and makes the lobes; the second varies slowly with position.
        double n = 0.60 * Geography.noise(seed ^ 0xc0b1e5L, 30 + c * 1.6, 30 + s * 1.6)
                + 0.40 * Geography.noise(seed ^ 0xc0b1e6L, x / 1500.0, z / 1500.0);
        // The noise is centred on 0.5 and tripled, then clamped, so the factor stays within 1 ±
        // LOBE, e.g. n = 0.7 gives 1 + 0.07 × 0.6 = 1.042.
        return d * (1 + LOBE * Math.clamp((n - 0.5) * 3.0, -1.0, 1.0));
    }

    /**
     * Angular wobble added to the snow sector's bearing: a low-frequency
     * part plus a tighter meander.
     */
    static double sway(long seed, double x, double z) {
        // Each noise is mapped to [-1, 1], so the wobble stays within ±0.21 radians.
        return 0.16 * (Geography.noise(seed ^ 0xc0b1e7L, x / 2600.0, z / 2600.0) - 0.5) * 2
                + 0.05 * (Geography.noise(seed ^ 0xc0b1e8L, x / 700.0, z / 700.0) - 0.5) * 2;
    }

    /** Smoothstep from 0 at {@code a} to 1 at {@code b}. */
    static double ramp(double v, double a, double b) {
        if (v <= a) return 0;
        if (v >= b) return 1;
        double t = (v - a) / (b - a);
        // Cubic smoothstep: t = 0.5 gives 0.5, and the slope is zero at both ends.
        return t * t * (3 - 2 * t);
    }

    /**
     * The bench climate at a block — the blend weight, with the five
     * channels written onto {@code out}.
     */
    public static double sample(long seed, int x, int z, double[] out) {
        int cx = CultTerritory.centerX(seed), cz = CultTerritory.centerZ(seed);
        double dx = (double) x - cx, dz = (double) z - cz;
        // lobes shrink the distance by at most LOBE, so nothing past this can reach the disc
        double reach = (OUTER + DISC_EDGE) / (1 - LOBE) + 1;
        // With OUTER + DISC_EDGE as the radius, this is a cheap squared test before any noise is
        // sampled.
        if (dx * dx + dz * dz > reach * reach) return 0;

        // fade out towards the frontier heart
        double mapW = ramp(-Frontier.heart(seed, x, z), -DISC_EDGE, DISC_EDGE);
        // Frontier.heart is negated, so a negative heart value, which puts the block outside the
        // heart, gives a positive weight.
        if (mapW <= 0) return 0;
        double d = lobed(seed, x, z, dx, dz);
        double weight = mapW * (1 - ramp(d, OUTER - OUTER_EDGE, OUTER + OUTER_EDGE));
        if (weight <= 0) return 0;

        // 1 inside PEAK - PEAK_EDGE, 0 beyond PEAK + PEAK_EDGE.
        double peakW = 1 - ramp(d, PEAK - PEAK_EDGE, PEAK + PEAK_EDGE);

        // the snow sector: a band of bearings relative to the direction from
        // the world origin to the centre, swayed at the edges
        double snowW = 0;
        double len = Math.hypot(cx, cz);
        // A centre at the origin has no bearing, and a block fully on the peak needs no snow
        // weight.
        if (len >= 1 && peakW < 1) {
            double ux = cx / len, uz = cz / len;
            // The bearing is measured from the origin-to-centre direction, so across > 0 gives
            // positive angles up to π.
            double ang = Math.atan2(dx * -uz + dz * ux, dx * ux + dz * uz)
                    + sway(seed, x, z);
            // The wrapped copy catches a sway that pushes a bearing past -π back into the band.
            double wrap = ang + Math.PI * 2;
            // into is positive inside the 1.2 to 2.4 radian band and gives the angular distance to
            // its nearer edge.
            double into = Math.max(Math.min(ang - 1.2, 2.4 - ang),
                    Math.min(wrap - 1.2, 2.4 - wrap));
            // Scaling by d turns the angle into an arc length in blocks, so the blend stays about
            // 2 × SNOW_EDGE wide at every radius.
            snowW = ramp(into * d, -SNOW_EDGE, SNOW_EDGE);
        }

        // The snow sector is blended over plains first, then the peak over both, so the peak wins
        // where they overlap.
        for (int c = 0; c < 5; c++) {
            double side = bench(0.05, -0.22, c) * (1 - snowW) + snow(c) * snowW;
            out[c] = side * (1 - peakW) + peak(c) * peakW;
        }

        // shores near the quay middles
        shoreBlend(seed, x, z, cx, cz, CultQuays.Kind.SEA, Kind.LAKE, out);
        // The river shore is blended after the sea shore, so it overrides it where their collars
        // overlap.
        shoreBlend(seed, x, z, cx, cz, CultQuays.Kind.RIVER, Kind.RIVER, out);
        return weight;
    }

    /**
     * Blends the channels near one quay middle towards its water or coast —
     * see {@link #side}.
     */
    private static void shoreBlend(long seed, int x, int z, int cx, int cz,
                                   CultQuays.Kind quay, Kind water, double[] out) {
        int qx = CultQuays.middleX(seed, quay), qz = CultQuays.middleZ(seed, quay);
        double r = Math.hypot(x - qx, z - qz);
        // At and beyond SHORE + SHORE_COLLAR the weight would be 0, so the return skips the side
        // test.
        if (r >= SHORE + SHORE_COLLAR) return;
        double w = 1 - ramp(r, SHORE, SHORE + SHORE_COLLAR);
        Kind kind = side(x, z, qx, qz, cx, cz, water);
        for (int c = 0; c < 5; c++)
            out[c] = out[c] * (1 - w) + climate(kind, c) * w;
    }

    /** The shore kind within {@link #SHORE} of a quay middle, else
     *  {@link Kind#NONE}. */
    private static Kind shore(int x, int z, int chunkX, int chunkZ, int cx, int cz, Kind water) {
        if (Math.hypot(x - chunkX, z - chunkZ) > SHORE) return Kind.NONE;
        return side(x, z, chunkX, chunkZ, cx, cz, water);
    }

    /** Which side of a quay middle a block lies on: the water beyond it,
     *  away from the centre, or the coast. A river compares distances from
     *  the centre; the sea measures along the dominant axis of the middle's
     *  offset from the centre. */
    private static Kind side(int x, int z, int chunkX, int chunkZ, int cx, int cz, Kind water) {
        if (water == Kind.RIVER) {
            double here = Math.hypot(x - (double) cx, z - (double) cz);
            double mid = Math.hypot(chunkX - (double) cx, chunkZ - (double) cz);
            return here > mid + WATER_PAST ? water : Kind.COAST;
        }
        int ox = chunkX - cx, oz = chunkZ - cz;
        // Only the dominant axis is used, so the sea boundary is a straight line through the
        // middle, offset WATER_PAST blocks seaward.
        int along = Math.abs(ox) >= Math.abs(oz)
                ? (x - chunkX) * Integer.signum(ox) : (z - chunkZ) * Integer.signum(oz);
        return along > WATER_PAST ? water : Kind.COAST;
    }

    /** The terrain kind at one block. */
    public static Kind at(long seed, int x, int z) {
        int cx = CultTerritory.centerX(seed), cz = CultTerritory.centerZ(seed);
        double dx = (double) x - cx, dz = (double) z - cz;
        // Unlike sample, this ignores the blend edges; only blocks whose lobed distance can reach
        // OUTER pass.
        if (dx * dx + dz * dz > (OUTER / (1 - LOBE) + 1) * (OUTER / (1 - LOBE) + 1)) return Kind.NONE;
        double d = lobed(seed, x, z, dx, dz);
        if (d > OUTER) return Kind.NONE;
        // Shores are tested after the heart, so the heart has no water or coast in this check.
        if (Frontier.inHeart(seed, x, z)) return Kind.NONE;

        // The sea shore is checked first, so it wins where both shores cover a block.
        Kind shore = shore(x, z, CultQuays.middleX(seed, CultQuays.Kind.SEA),
                CultQuays.middleZ(seed, CultQuays.Kind.SEA), cx, cz, Kind.LAKE);
        if (shore != Kind.NONE) return shore;
        shore = shore(x, z, CultQuays.middleX(seed, CultQuays.Kind.RIVER),
                CultQuays.middleZ(seed, CultQuays.Kind.RIVER), cx, cz, Kind.RIVER);
        if (shore != Kind.NONE) return shore;

        if (d <= PEAK) return Kind.PEAK;
        double len = Math.hypot(cx, cz);
        if (len < 1) return Kind.NONE; // centre at the world origin: no bearing
        double ux = cx / len, uz = cz / len;
        double along = dx * ux + dz * uz, across = dx * -uz + dz * ux;
        double ang = Math.atan2(across, along) + sway(seed, x, z);
        // The same band as in sample, with a hard edge and no wrapped copy.
        if (ang > 1.2 && ang < 2.4) return Kind.SNOW;
        return Kind.PLAINS;
    }

    /** Channel value of a kind: 0 temperature, 1 vegetation,
     *  2 continentalness, 3 erosion, 4 weirdness. */
    public static double climate(Kind kind, int channel) {
        return switch (kind) {
            case NONE -> 0;
            case PEAK -> peak(channel);
            case PLAINS -> bench(0.05, -0.22, channel);
            case SNOW -> snow(channel);
            case LAKE -> lake(channel);
            case RIVER -> river(channel);
            case COAST -> coast(channel);
        };
    }

    /** The peak. */
    private static double peak(int channel) {
        return switch (channel) {
            case 0 -> -0.72; // temperature
            case 1 -> -0.20; // vegetation
            case 2 -> 0.60;  // continentalness
            case 3 -> -0.80; // erosion
            case 4 -> 0.67;  // weirdness
            default -> 0.0;
        };
    }

    /** The plains, with the given temperature and vegetation. */
    private static double bench(double temperature, double vegetation, int channel) {
        return switch (channel) {
            case 0 -> temperature;
            case 1 -> vegetation;
            case 2 -> 0.15;  // continentalness
            case 3 -> -0.30; // erosion
            case 4 -> 0.33;  // weirdness
            default -> 0.0;
        };
    }

    /** The snow sector. */
    private static double snow(int channel) {
        return switch (channel) {
            case 0 -> -0.55; // temperature
            case 1 -> -0.50; // vegetation
            case 2 -> 0.15;  // continentalness
            case 3 -> -0.30; // erosion
            case 4 -> -0.33; // weirdness
            default -> 0.0;
        };
    }

    /** The coast. */
    private static double coast(int channel) {
        return switch (channel) {
            case 0 -> 0.20;  // temperature
            case 1 -> -0.20; // vegetation
            case 2 -> -0.14; // continentalness
            case 3 -> 0.40;  // erosion
            case 4 -> -0.33; // weirdness
            default -> 0.0;
        };
    }

    /** The lakeside. */
    private static double lake(int channel) {
        return switch (channel) {
            case 0 -> 0.05;  // temperature
            case 1 -> 0.00;  // vegetation
            case 2 -> -0.32; // continentalness
            case 3 -> 0.25;  // erosion
            case 4 -> 0.33;  // weirdness
            default -> 0.0;
        };
    }

    /** The river. */
    private static double river(int channel) {
        return switch (channel) {
            case 0 -> 0.05;  // temperature
            case 1 -> -0.22; // vegetation
            case 2 -> -0.07; // continentalness
            case 3 -> 0.29;  // erosion
            case 4 -> -0.03; // weirdness
            default -> 0.0;
        };
    }
}
