package com.syrobex.murimcraft.world.geo;

/**
 * Converts nominal map coordinates and distances into world blocks.
 *
 * Distances scale uniformly by {@link #FACTOR}. Positions additionally go
 * through a radial stretch that widens points near the origin and leaves
 * points at or beyond {@link #HEART_EDGE} unstretched. The {@code 20} helpers
 * convert between the current scale and an older scale of {@link #FACTOR_20}.
 */
public final class WorldScale {

    private WorldScale() {
    }

    /** Uniform scale from nominal units to blocks. */
    public static final double FACTOR = 4.166666666666667;

    /** The scale of the older layout, used to port its distances. */
    static final double FACTOR_20 = 1.6666666666666667;

    /** Nominal radius at which the radial stretch ends. */
    public static final double HEART_EDGE = 10000.0;
    /** Extra stretch at the origin; the factor falls linearly to none at HEART_EDGE. */
    public static final double HEART = 0.80;

    /**
     * Radial stretch: a factor of {@code 1 + HEART} at the origin, falling
     * linearly to 1 at {@link #HEART_EDGE}, and the identity beyond it.
     */
    static double stretch(double r) {
        // Continuous at HEART_EDGE: the factor reaches exactly 1 there. At r = 5000 it is 1.4,
        // giving 7000.
        return r >= HEART_EDGE ? r : r * (1.0 + HEART * (1.0 - r / HEART_EDGE));
    }

    /**
     * Nominal position -> block X. The distance from the origin is stretched by
     * {@link #stretch} while the direction is kept, then scaled by
     * {@link #FACTOR}.
     */
    public static double mapX(double x, double z) {
        double r = Math.hypot(x, z);
        // The origin maps to 0 to avoid dividing by zero; direction is kept by x/r.
        return r < 1e-9 ? 0 : x * stretch(r) / r * FACTOR;
    }

    /** Nominal position -> block Z; see {@link #mapX}. */
    public static double mapZ(double x, double z) {
        double r = Math.hypot(x, z);
        return r < 1e-9 ? 0 : z * stretch(r) / r * FACTOR;
    }

    /** Signed nominal distance from the origin along one axis -> blocks, stretched. */
    public static double radial(double nominal) {
        // Stretch depends on magnitude only; the sign is restored so negative offsets mirror
        // positive ones.
        return Math.copySign(stretch(Math.abs(nominal)), nominal) * FACTOR;
    }

    public static int radial(int nominal) {
        // radial(1600) is 1600 × 1.672 × FACTOR, about 11147 blocks.
        return (int) Math.round(radial((double) nominal));
    }

    /** Older-scale integer distance -> current world blocks. */
    public static int from20(int blocks20) {
        // Ratio is exactly 2.5, so 100 older blocks become 250.
        return (int) Math.round(blocks20 * FACTOR / FACTOR_20);
    }

    public static double from20(double blocks20) {
        return blocks20 * FACTOR / FACTOR_20;
    }

    /** World blocks -> older scale (inverse of {@link #from20}). */
    public static double to20(double blocks) {
        return blocks * FACTOR_20 / FACTOR;
    }

    /** Nominal distance -> world blocks, scaled uniformly by {@link #FACTOR}. */
    public static int of(int nominal) {
        // E.g. jitter 80 becomes 333 blocks; no radial stretch applies to distances.
        return (int) Math.round(nominal * FACTOR);
    }

    public static double of(double nominal) {
        return nominal * FACTOR;
    }
}
