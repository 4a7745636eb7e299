package com.syrobex.murimcraft.hidden;

import com.syrobex.murimcraft.village.city.CitySites;

/**
 * Picks chunk-centred points on a ring around the origin from a hash: either anywhere on the
 * ring ({@link #full}) or within a compass {@link #sector} of it.
 */
final class HiddenSiteRing {
    private HiddenSiteRing() {}

    /**
     * Bit mixer over a 64-bit value; the radius in full and sector comes from mix(h) so it varies
     * independently of the angle, which uses the raw h.
     */
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** A point at any angle on the ring, with radius between min and max. */
    static int[] full(long h, int min, int max) {
        // The top 53 bits scaled by 2^-53 give a uniform double in [0, 1); times 2π this is the
        // angle in radians.
        double a = ((h >>> 11) * 0x1.0p-53) * Math.PI * 2;
        double r = min + ((mix(h) >>> 11) * 0x1.0p-53) * (max - min);
        return CitySites.chunkMiddle(r * StrictMath.cos(a), r * StrictMath.sin(a));
    }

    /** Bearing is a compass angle in degrees (0 toward negative z); spread is the sector's full width. */
    static int[] sector(long h, int min, int max, float bearing, float spread) {
        double r = min + ((mix(h) >>> 11) * 0x1.0p-53) * (max - min);
        // The hash offset lies in [-0.5, 0.5), so the compass angle stays within half the spread
        // either side of the bearing, e.g. bearing 90, spread 60 gives 60 up to 120.
        double compass = bearing + (((h >>> 11) * 0x1.0p-53) - 0.5) * spread;
        double rad = Math.toRadians(compass);
        // Compass 0 maps to x = 0, z = -r and 90 to x = +r, so angles turn clockwise from negative
        // z.
        return onRing(r * StrictMath.sin(rad), -r * StrictMath.cos(rad), min, max);
    }

    /**
     * The chunk middle nearest the point, rescaled along its direction (a few tries at most)
     * until it falls between min and max; gives up near the origin.
     */
    static int[] onRing(double x, double z, int min, int max) {
        int[] mid = CitySites.chunkMiddle(x, z);
        for (int n = 0; n < 4; n++) {
            double d = Math.hypot(mid[0], mid[1]);
            if (d >= min && d <= max) return mid;
            // A point within one block of the origin has no usable direction to scale along, so it
            // is returned as is.
            if (d < 1) break;
            // Aiming 8 blocks inside the band leaves room for the snap back to a chunk middle to
            // shift the distance without leaving the band again.
            double target = d < min ? min + 8 : max - 8;
            double s = target / d;
            mid = CitySites.chunkMiddle(mid[0] * s, mid[1] * s);
        }
        // After four tries the last snapped point is returned even if it is still outside min to
        // max.
        return mid;
    }
}
