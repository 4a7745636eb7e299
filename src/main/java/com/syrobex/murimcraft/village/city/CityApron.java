package com.syrobex.murimcraft.village.city;

/**
 * The speckle of a city's worked ground: a value in [0, 1) per block column, fixed by the column
 * alone, that picks among worn, cracked and plain stone and scatters tufts on earth.
 */
public final class CityApron {

    private CityApron() {
    }

    /** The column's speckle, in [0, 1). */
    public static double noise(int x, int z) {
        // No seed enters, so a column gets the same speckle in every world and every city.
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        // The top 53 bits make an even double in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }
}
