package com.syrobex.murimcraft.fx;

/**
 * Range checks for effects against the render distance. A negative render distance means unlimited.
 */
public final class EffectRange {

    private EffectRange() {
    }

    /** Render distance in chunks to blocks; negative reads as infinite. */
    public static double blocks(int renderDistanceChunks) {
        // Sixteen blocks per chunk: 12 chunks give 192 blocks.
        return renderDistanceChunks < 0 ? Double.POSITIVE_INFINITY : renderDistanceChunks * 16.0;
    }

    /** Whether a point at a squared distance lies within the render distance. */
    public static boolean inView(double distanceSq, int renderDistanceChunks) {
        // Returns early because squaring infinity is not needed for the unlimited case.
        if (renderDistanceChunks < 0) return true;
        double b = blocks(renderDistanceChunks);
        return distanceSq <= b * b;
    }

    /**
     * Whether any part of a sphere, given its centre's squared distance and its radius, lies within the render
     * distance. A negative radius counts as zero.
     */
    public static boolean sphereInView(double centreDistanceSq, double radius, int renderDistanceChunks) {
        if (renderDistanceChunks < 0) return true;
        // The radius widens the reach, so a sphere whose edge crosses the limit still counts as in
        // view.
        double reach = blocks(renderDistanceChunks) + Math.max(0.0, radius);
        return centreDistanceSq <= reach * reach;
    }
}
