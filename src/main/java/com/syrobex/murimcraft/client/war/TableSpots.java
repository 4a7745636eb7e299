package com.syrobex.murimcraft.client.war;

import java.util.List;

/**
 * Pure interaction math for the war table's 3-D dots, kept free of Minecraft
 * classes: per-tier minimum sizes with a cell-relative share, and the
 * looked-at ray pick.
 */
public final class TableSpots {

    private TableSpots() {}

    /** A holding dot in model space: center and visible radius (world units). */
    public record Spot(double x, double y, double z, double radius) {
    }

    /** Smallest dot size per tier. */
    static float minSize(String tier) {
        return switch (tier) {
            case "palace" -> 0.085f;
            case "city" -> 0.070f;
            case "town" -> 0.055f;
            case "village" -> 0.045f;
            default -> 0.035f;
        };
    }

    /** Share of the cell size a tier's dot takes. */
    static float cellShare(String tier) {
        return switch (tier) {
            case "palace" -> 0.36f;
            case "city" -> 0.29f;
            case "town" -> 0.23f;
            case "village" -> 0.18f;
            default -> 0.14f;
        };
    }

    /** Effective dot radius: the larger of the tier floor and its cell share. */
    public static float dotSize(String tier, float cell) {
        // Example: a town in a 0.2 cell gets max(0.055, 0.23 × 0.2 = 0.046) = 0.055; the floor
        // keeps dots visible on small cells.
        return Math.max(minSize(tier), cellShare(tier) * cell);
    }

    /** Capitalized tier name, or "Holding" when there is none. */
    public static String tierName(String tier) {
        if (tier == null || tier.isEmpty()) return "Holding";
        // Only the first letter is raised; the rest of the tier is kept as given.
        return Character.toUpperCase(tier.charAt(0)) + tier.substring(1);
    }

    /** Detail line, e.g. "Allied Town · Songsan". */
    public static String holdingDetail(String status, String tier, String lord) {
        String head = status == null || status.isEmpty() ? tierName(tier) : status + " " + tierName(tier);
        return lord == null || lord.isEmpty() ? head : head + " · " + lord;
    }

    /**
     * Index of the spot the eye ray hits, or -1. Rays pointing up never hit.
     */
    public static int looked(List<Spot> spots, double ex, double ey, double ez,
                             double dx, double dy, double dz, double reach) {
        // Also rejects near-horizontal rays, so the division by dy below never blows up.
        if (dy >= -1.0e-4) return -1;
        int best = -1;
        double bestPerp = Double.MAX_VALUE;
        for (int i = 0; i < spots.size(); i++) {
            Spot s = spots.get(i);
            // The ray is intersected with the horizontal plane at the dot's height, not with a
            // sphere.
            double t = (s.y - ey) / dy;
            // Planes behind the eye give t ≤ 0 and are skipped.
            if (t <= 0.0) continue;
            double ix = ex + dx * t, iz = ez + dz * t;
            double dist = Math.sqrt((ix - ex) * (ix - ex) + (s.y - ey) * (s.y - ey)
                    + (iz - ez) * (iz - ez));
            if (dist > reach) continue;
            double perp = Math.hypot(ix - s.x, iz - s.z);
            // Tolerance for near misses, growing with distance from the eye.
            double grace = 0.015 + 0.01 * dist;
            // Hit test is 25% wider than the radius plus the grace; among hits the one closest to
            // the ray wins, not the nearest to the eye.
            if (perp <= s.radius * 1.25 + grace) {
                if (perp < bestPerp) {
                    bestPerp = perp;
                    best = i;
                }
            }
        }
        return best;
    }
}
