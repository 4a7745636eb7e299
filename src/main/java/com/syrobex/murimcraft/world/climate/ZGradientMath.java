package com.syrobex.murimcraft.world.climate;

/** Pure tilt shape used by the density function. */
public final class ZGradientMath {
    private ZGradientMath() {}

    /** {@code -Dmurimcraft.vanillaTerrain=true} disables the tilt. */
    private static final boolean VANILLA = Boolean.getBoolean("murimcraft.vanillaTerrain");

    public static double value(double z, double scale, double strength) {
        // Example: scale 1000, strength 0.5, z = 250 gives 0.125; past ±1000 it stays at ±0.5.
        return VANILLA ? 0 : strength * Math.max(-1, Math.min(1, z / scale));
    }

    /**
     * The dome factor for a column at planar offset (dx, dz): 1 within
     * {@code rise}, 0 at or past {@code fade}, cosine-blended in between.
     */
    public static double radialWeight(double dx, double dz, double rise, double fade) {
        if (VANILLA) return 0;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d <= rise) return 1;
        if (d >= fade) return 0;
        // Only reached when rise < d < fade, so fade - rise is positive here.
        double t = (d - rise) / (fade - rise);
        return 0.5 + 0.5 * Math.cos(Math.PI * t);
    }
}
