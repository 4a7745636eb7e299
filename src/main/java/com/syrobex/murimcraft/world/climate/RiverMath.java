package com.syrobex.murimcraft.world.climate;

/** Pure river geometry shared with the climate-field blending.
 *  No MC classes. */
public final class RiverMath {
    private RiverMath() {}

    /**
     * Sea level; channel beds sit below it by the river's depth and banks rise from one block
     * above it.
     */
    public static final int SEA = 63;
    /** Horizontal distance past the channel edge over which the bank keeps rising. */
    public static final int BANK = 112;
    /** Blend zone (blocks) outside the channel over which the river's target
     *  climate fades back to the natural one. */
    public static final int BIOME_FADE = 12;
    public static final int AQUIFER_SURFACE = 16;

    /** River ids: 양자강 (Yangtze), 황하 (Yellow River), 한수 (Han River). */
    public static final int YANGTZE = 0;
    public static final int YELLOW = 1;
    public static final int HAN = 2;
    /** Any other river id falls back to the smallest channel. */
    public static final int MIN = 3;

    /**
     * Half the channel width in blocks. Yangtze segments 7 and up widen from 12 to 28; unknown ids
     * get 10.
     */
    public static int halfWidth(int river, int segment) {
        return switch (river) {
            case YANGTZE -> segment >= 7 ? 28 : 12;
            case YELLOW -> 20;
            case HAN -> 14;
            default -> 10;
        };
    }

    /**
     * Water depth below SEA. Yangtze is 12 deep upstream and 10 from segment 7 on, so the wider
     * lower channel is shallower.
     */
    public static int depth(int river, int segment) {
        return switch (river) {
            case YANGTZE -> segment >= 7 ? 10 : 12;
            case YELLOW, HAN -> 8;
            default -> 6;
        };
    }

    /**
     * Example: Yellow River gives 63 - 8 = 55.
     */
    public static int bed(int river, int segment) {
        return SEA - depth(river, segment);
    }

    /**
     * How much a river's target climate replaces the natural field at
     * horizontal distance {@code dist} from its centerline: 1 inside the
     * channel, cosine-fading to 0 across {@link #BIOME_FADE} outside it, so
     * the banks ease in instead of cutting.
     */
    public static float climateWeight(double dist, int halfWidth) {
        if (dist <= halfWidth) return 1f;
        // t runs 0..1 across the fade band; e.g. halfWidth 20, dist 26 gives t = 0.5 and weight
        // 0.5.
        double t = (dist - halfWidth) / BIOME_FADE;
        if (t >= 1) return 0f;
        return (float) (0.5 + 0.5 * Math.cos(Math.PI * t));
    }

    /** Target value for one climate channel; NaN = channel left natural. */
    public static float climateTarget(String suffix) {
        // Only these three channels are pulled toward a river target; callers must treat NaN as
        // "keep the natural value".
        return switch (suffix) {
            case "ridges" -> 0f;
            case "continents" -> -0.04f;
            case "erosion" -> 0.25f;
            default -> Float.NaN;
        };
    }

    /** Bank surface height at distance dist from the centerline: one above
     *  sea level at the channel edge, rising with the distance past it up to
     *  {@link #BANK} blocks out, flat beyond. */
    public static double bankSurface(double dist, int half) {
        // t is clamped to 0..BANK, so the bank is flat inside the channel and beyond BANK blocks
        // out.
        double t = Math.clamp(dist - half, 0, BANK);
        // Example: 50 blocks past the edge gives 64 + 20 + 25 = 109; at t = BANK it is 64 + 44.8 +
        // 125.44 = 234.24.
        return SEA + 1 + 0.4 * t + t * t / 100;
    }
}
