/*
 * Searches for a harbor site and returns the first layout whose entrance, yard and pier ends all
 * pass the terrain test in suitable. Candidates come in two passes: five fixed offsets around the
 * start point in every rotation, then entrance points set back inland from shorelines found by
 * walking lines toward the water. Each candidate fixes deck height at the given sea level. All
 * terrain reads within one search share a cache keyed by world column, because candidates overlap
 * heavily.
 */
package com.syrobex.murimcraft.village.harbor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Stateless harbor site search. A site needs a dry entrance near deck level,
 * a mostly dry yard and pier ends standing in water whose surface is at deck level.
 */
public final class ShoreLayout {

    /**
     * surface is the top height including any water, and ground is the solid height beneath it.
     * matchingWater marks water that counts toward the pier-end majority; water marks any water.
     */
    public record Column(int surface, int ground, boolean matchingWater, boolean water) {
        public Column(int surface, int ground, boolean matchingWater) {
            // With only three values, any water is also treated as matching water.
            this(surface, ground, matchingWater, matchingWater);
        }
    }

    @FunctionalInterface
    public interface Terrain {
        Column at(int x, int z);
    }

    /**
     * Maps local site coordinates to world coordinates. Local x runs across the width and is
     * centred on the entrance, and local z runs away from the entrance. The frame is turned by
     * quarterTurns, where any value above 2 acts as 3. Example: width 19, x 9 gives dx 0, so with
     * one turn local (9, 5) lands at entranceX - 5, entranceZ.
     */
    public record Layout(int entranceX, int entranceZ, int quarterTurns, int deckY) {
        public int worldX(int x, int z, int width) {
            int dx = x - width / 2;
            return entranceX + switch (quarterTurns) {
                case 0 -> dx;
                case 1 -> -z;
                case 2 -> -dx;
                default -> z;
            };
        }

        public int worldZ(int x, int z, int width) {
            int dx = x - width / 2;
            return entranceZ + switch (quarterTurns) {
                case 0 -> z;
                case 1 -> dx;
                case 2 -> -z;
                default -> -dx;
            };
        }
    }

    private ShoreLayout() {
    }

    /**
     * Lateral offsets from the start point for the shoreline walk, tried in this order.
     */
    private static final int[] WIDE = {0, -8, 8, -16, 16, -24, 24};
    private static final int[] NARROW = {0, -16, 16};

    public static Optional<Layout> find(int x, int z, int sea, boolean large, int initialRotation, Terrain terrain) {
        final int width = large ? 37 : 19;
        final int depth = large ? 45 : 27;
        Map<Long, Column> cache = new HashMap<>();
        // The key packs x into the high 32 bits and z into the low 32 bits, so distinct columns
        // never collide.
        Terrain cached = (xx, zz) -> cache.computeIfAbsent(((long) xx << 32) ^ (zz & 0xffffffffL), key -> terrain.at(xx, zz));

        // First pass: the start point and four points 8 blocks away, each tried with all four
        // rotations beginning at initialRotation.
        int[][] offsets = {{0, 0}, {8, 0}, {-8, 0}, {0, 8}, {0, -8}};
        for (int[] offset : offsets) {
            for (int rotation = 0; rotation < 4; rotation++) {
                Layout layout = new Layout(x + offset[0], z + offset[1], (initialRotation + rotation) & 3, sea);
                if (suitable(layout, width, depth, cached)) return Optional.of(layout);
            }
        }
        // Second pass: for each rotation, walk forward along parallel lines and anchor a layout at
        // each dry-to-water transition found.
        for (int rotation = 0; rotation < 4; rotation++) {
            int turns = (initialRotation + rotation) & 3;
            // (fx, fz) is the local +z direction and (lx, lz) is the local +x direction for this
            // rotation, matching Layout's switch. For turns 1, worldX = -z gives forward (-1, 0),
            // and worldZ = dx gives lateral (0, 1).
            int fx = turns == 1 ? -1 : turns == 3 ? 1 : 0;
            int fz = turns == 0 ? 1 : turns == 2 ? -1 : 0;
            int lx = turns == 0 ? 1 : turns == 2 ? -1 : 0;
            int lz = turns == 1 ? 1 : turns == 3 ? -1 : 0;
            for (int lateral : large ? WIDE : NARROW) {
                // Steps in 4s from -40 to 36. A hit is a dry column followed by water 4 blocks
                // further on.
                for (int t = -40; t < 40; t += 4) {
                    int bx = x + lx * lateral;
                    int bz = z + lz * lateral;
                    if (!cached.at(bx + fx * t, bz + fz * t).water()
                            && cached.at(bx + fx * (t + 4), bz + fz * (t + 4)).water()) {
                        int shore = t;
                        // Narrows the shoreline to the last dry column before the first water
                        // inside that 4-block step.
                        for (int u = t + 1; u < t + 4 && !cached.at(bx + fx * u, bz + fz * u).water(); u++) shore = u;
                        for (int inland : large ? new int[]{10, 8, 12, 6, 14} : new int[]{10, 8}) {
                            // The entrance is placed inland blocks back from the shore, so the
                            // yard runs toward the water. Example: shore 5 and inland 10 put the
                            // entrance at t = -5.
                            Layout layout = new Layout(bx + fx * (shore - inland), bz + fz * (shore - inland), turns, sea);
                            if (suitable(layout, width, depth, cached)) return Optional.of(layout);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    static boolean suitable(Layout layout, int width, int depth, Terrain terrain) {
        // The 3x2 entrance patch around the centre line at z -1 and 0 must be dry, with ground
        // from deckY - 1 to deckY + 4.
        for (int x = width / 2 - 1; x <= width / 2 + 1; x++) {
            for (int z : new int[]{-1, 0}) {
                Column c = terrain.at(layout.worldX(x, z, width), layout.worldZ(x, z, width));
                if (c.water || c.ground < layout.deckY - 1 || c.ground > layout.deckY + 4) return false;
            }
        }
        int dry = 0;
        int samples = 0;
        // The yard is sampled every 3 blocks for z 0 to 12. Any column outside ground -8..+6 or
        // above surface +9 rejects the site. A column counts as dry if it is not water and its
        // ground is at or above deckY.
        for (int x = 0; x < width; x += 3) {
            for (int z = 0; z <= 12; z += 3) {
                Column c = terrain.at(layout.worldX(x, z, width), layout.worldZ(x, z, width));
                if (c.ground < layout.deckY - 8 || c.ground > layout.deckY + 6 || c.surface > layout.deckY + 9) return false;
                samples++;
                if (c.ground >= layout.deckY && !c.water) dry++;
            }
        }
        // At least half must be dry. Width 19 gives 7 columns × 5 rows = 35 samples, so 18 dry
        // samples are needed.
        if (dry * 2 < samples) return false;
        int[] piers = width == 37 ? new int[]{5, 18, 31} : new int[]{4, 14};
        int matchingEnds = 0;
        for (int x : piers) for (int z : new int[]{18, depth - 1}) {
            Column c = terrain.at(layout.worldX(x, z, width), layout.worldZ(x, z, width));
            // Each pier is checked at z 18 and at its far end. Both points must be water whose
            // surface equals deckY, over ground below deckY but no more than 32 blocks down.
            if (!c.water || c.surface != layout.deckY || c.ground >= layout.deckY || c.ground < layout.deckY - 32) return false;
            if (z == depth - 1 && c.matchingWater) matchingEnds++;
        }
        // A majority of the far ends must hold matching water: 2 of 3 piers, or 1 of 2.
        return matchingEnds >= (piers.length + 1) / 2;
    }
}
