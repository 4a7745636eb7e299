/*
 * Places one sea quay and one river quay, as chunk coordinates around the cult territory centre,
 * for a given world seed. quays derives both bearings from seed hashes, snaps them to octant
 * centres and separates them if they coincide, then place sets each one at a jittered radius. The
 * record for the latest seed is cached in last. The public accessors read that record, and
 * reserved marks a square of chunks around each quay.
 */
package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.world.geo.WorldScale;

/**
 * One sea quay and one river quay per cult. The seed chooses the direction; the
 * direction chooses the chunk.
 */
public final class CultQuays {
    /** Half-width in chunks of the square kept clear around each quay. */
    public static final int RESERVE = 7;

    public enum Kind {
        SEA,
        RIVER;
        /**
         * Matches only the exact lowercase names and returns null for anything else.
         */
        public static Kind parse(String value) {
            return switch (value) {
                case "sea" -> SEA;
                case "river" -> RIVER;
                default -> null;
            };
        }
    }

    static final int DISTANCE = WorldScale.of(1380);
    static final int DISTANCE_JITTER = WorldScale.of(120);
    private static final double GAP = Math.PI / 4.0;
    private static final double SNOW = 1.2;
    // Last computed quays, cached by seed.
    private static volatile Quays last;

    private record Quays(long seed, int seaX, int seaZ, int riverX, int riverZ) {}

    private CultQuays() {}

    private static Quays quays(long seed) {
        Quays quays = last;
        // Only one seed is cached; a call with another seed recomputes the record and replaces it.
        if (quays != null && quays.seed() == seed) return quays;
        double sea = bearing(seed, Kind.SEA);
        double river = bearing(seed, Kind.RIVER);
        // Both bearings sit on octant centres, so a difference under 0.1 radians modulo a full
        // turn means they landed in the same octant.
        if (Math.abs(Math.IEEEremainder(sea - river, Math.PI * 2.0)) < 0.1) {
            // Both quays share an octant: move one of them by an octant.
            if (relative(seed, river + GAP) <= 1.1199999999999999) river += GAP;
            else sea -= GAP;
        }
        int[] seaQuay = place(seed, Kind.SEA, sea);
        int[] riverQuay = place(seed, Kind.RIVER, river);
        last = quays = new Quays(seed, seaQuay[0], seaQuay[1], riverQuay[0], riverQuay[1]);
        return quays;
    }

    /**
     * Returns the angle from the direction of the territory centre, as seen from the world origin,
     * to value, wrapped into the range minus pi to pi.
     */
    private static double relative(long seed, double value) {
        int originX = CultTerritory.centerX(seed), originZ = CultTerritory.centerZ(seed);
        double roads = Math.atan2(originZ, originX);
        return Math.IEEEremainder(value - roads, Math.PI * 2.0);
    }

    private static double bearing(long seed, Kind kind) {
        int originX = CultTerritory.centerX(seed), originZ = CultTerritory.centerZ(seed);
        long h = mix(seed, kind == Kind.SEA ? 620_152_4L : 53_444L);
        // Before snapping, sea offsets fall in [-0.95, -0.45) radians and river offsets in [0.30,
        // 0.80) from that direction, which puts them on opposite sides of it.
        double delta = kind == Kind.SEA ? -0.95 + 0.50 * unit(h) : 0.30 + 0.50 * unit(h);
        double value = Math.atan2(originZ, originX) + delta;
        // Snap to the centre of an octant.
        double road = -Math.PI / 2.0;
        // For example, value 0.5 gives (0.5 + 1.571) / 0.785 = 2.64, so slot 2, and a snapped
        // bearing of -1.571 + 2.5 × 0.785 = 0.393.
        double slot = Math.floor((value - road) / GAP);
        value = road + (slot + 0.5) * GAP;
        // A river octant lying more than 1.12 radians from the base direction is pulled back by
        // one octant.
        if (kind == Kind.RIVER && relative(seed, value) > 1.1199999999999999) value -= GAP;
        return value;
    }

    private static int[] place(long seed, Kind kind, double bearing) {
        int originX = CultTerritory.centerX(seed), originZ = CultTerritory.centerZ(seed);
        long h = mix(seed, kind == Kind.SEA ? 620_152_4L : 53_444L);
        // The radius lies within half of DISTANCE_JITTER on either side of DISTANCE, drawn from a
        // second hash so it is independent of the bearing offset.
        double radius = DISTANCE + (unit(mix(h, 2L)) - 0.5) * DISTANCE_JITTER;
        double x = originX + Math.cos(bearing) * radius;
        double z = originZ + Math.sin(bearing) * radius;
        // floorDiv maps block coordinates to chunks correctly for negatives; for example, block -1
        // lands in chunk -1.
        return new int[]{Math.floorDiv((int) Math.round(x), 16), Math.floorDiv((int) Math.round(z), 16)};
    }

    public static int chunkX(long seed, Kind kind) {
        Quays quays = quays(seed);
        return kind == Kind.SEA ? quays.seaX() : quays.riverX();
    }

    public static int chunkZ(long seed, Kind kind) {
        Quays quays = quays(seed);
        return kind == Kind.SEA ? quays.seaZ() : quays.riverZ();
    }

    /**
     * Block coordinate 8 blocks in from the quay chunk's low edge.
     */
    public static int middleX(long seed, Kind kind) {
        return chunkX(seed, kind) * 16 + 8;
    }

    public static int middleZ(long seed, Kind kind) {
        return chunkZ(seed, kind) * 16 + 8;
    }

    /** Whether the given chunk is the quay's chunk. */
    public static boolean isQuay(long seed, Kind kind, int chunkX, int chunkZ) {
        return chunkX(seed, kind) == chunkX && chunkZ(seed, kind) == chunkZ;
    }

    /**
     * True within a Chebyshev distance of RESERVE chunks of either quay, which is a 15 by 15 chunk
     * square around each.
     */
    public static boolean reserved(long seed, int chunkX, int chunkZ) {
        Quays quays = quays(seed);
        return Math.max(Math.abs(chunkX - quays.seaX()), Math.abs(chunkZ - quays.seaZ())) <= RESERVE
                || Math.max(Math.abs(chunkX - quays.riverX()), Math.abs(chunkZ - quays.riverZ())) <= RESERVE;
    }

    /**
     * Mixes seed and salt into a spread-out 64-bit hash; the same inputs always give the same
     * value.
     */
    private static long mix(long seed, long salt) {
        long h = seed * 0x9e3779b97f4a7c15L ^ salt * 0xc2b2ae3d27d4eb4fL;
        h ^= h >>> 30; h *= 0xbf58476d1ce4e5b9L;
        h ^= h >>> 27; h *= 0x94d049bb133111ebL;
        return h ^ (h >>> 31);
    }
    /**
     * Takes the top 53 bits as a double in [0, 1).
     */
    private static double unit(long h) { return (h >>> 11) * 0x1.0p-53; }
}
