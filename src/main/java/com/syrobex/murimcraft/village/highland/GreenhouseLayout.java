/*
 * Surveys a rotated rectangular site around a centre column and returns a plan holding every
 * surveyed ground height, or empty on the first failing column. The centre's ground height becomes
 * the floor. Every footprint and approach column must be dry and within the rise and drop limits
 * of that floor. A cheap sentinel check runs before the full scan. The shared dx and dz rotation,
 * and the row-major order of the ground array, are what the placing piece relies on to read
 * heights back.
 */
package com.syrobex.murimcraft.village.highland;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Stateless highland-site surveyor. A site is accepted only when the whole
 * footprint, the six-row approach and the arrival row beyond it are dry and
 * within the allowed rise and drop from the centre floor.
 */
public final class GreenhouseLayout {

    public static final int WIDTH = 23;
    public static final int DEPTH = 27;
    public static final int APPROACH = 6;

    public static final int MAX_COLUMNS = 642;
    public static final int MAX_RISE = 5;
    public static final int MAX_DROP = 8;

    /**
     * dry is false for any column the caller deems unbuildable, such as fluid or non-solid tops.
     */
    public record Column(int ground, boolean dry) {
    }

    @FunctionalInterface
    public interface Terrain {
        Column at(int x, int z);
    }

    /**
     * ground holds the footprint rows z = 0..depth-1, each x = 0..width-1, followed by the six
     * approach rows z = -6..-1, each with three columns centred on width/2.
     */
    public record Plan(int originX, int originZ, int floor, int rotation, int[] ground, int width, int depth) {
        public int worldX(int x, int z) {
            return originX + dx(x, z, rotation);
        }

        public int worldZ(int x, int z) {
            return originZ + dz(x, z, rotation);
        }
    }

    private GreenhouseLayout() {
    }

    /**
     * Rotates a local offset by r quarter turns. Any r other than 0, 1 or 2 acts as 3. dz is its
     * partner.
     */
    public static int dx(int x, int z, int r) {
        return switch (r) {
            case 0 -> x;
            case 1 -> -z;
            case 2 -> -x;
            default -> z;
        };
    }

    public static int dz(int x, int z, int r) {
        return switch (r) {
            case 0 -> z;
            case 1 -> x;
            case 2 -> -z;
            default -> -x;
        };
    }

    public static Optional<Plan> find(int centerX, int centerZ, int rotation, Terrain terrain) {
        return find(centerX, centerZ, rotation, WIDTH, DEPTH, terrain);
    }

    public static Optional<Plan> find(int centerX, int centerZ, int rotation, int width, int depth, Terrain terrain) {
        return find(centerX, centerZ, rotation, width, depth, MAX_RISE, MAX_DROP, terrain);
    }

    public static Optional<Plan> find(int centerX, int centerZ, int rotation, int width, int depth,
                                      int maxRise, int maxDrop, Terrain terrain) {
        return find(centerX, centerZ, rotation, width, depth, maxRise, maxDrop, 1, 2, terrain);
    }

    /** The arrival row beyond the approach is checked against its own rise and drop tolerances. */
    public static Optional<Plan> find(int centerX, int centerZ, int rotation, int width, int depth,
                                      int maxRise, int maxDrop, int arrivalRise, int arrivalDrop, Terrain terrain) {
        // Limits the footprint to 3..49 blocks on each side.
        if (width < 3 || width > 49 || depth < 3 || depth > 49) {
            throw new IllegalArgumentException("Unsupported standalone footprint");
        }
        final int mx = width / 2;
        final int mz = depth / 2;
        // The origin is set so that local (mx, mz) lands on the centre. Example: 23 × 27 at
        // rotation 0 gives mx 11 and mz 13, so the origin is centreX - 11, centreZ - 13.
        final int ox = centerX - dx(mx, mz, rotation);
        final int oz = centerZ - dz(mx, mz, rotation);
        Map<Long, Column> cache = new HashMap<>();
        // The cache is keyed by local coordinates and reads the world column through the same
        // rotation. A repeated probe, such as a sentinel later hit by the full scan, costs one
        // terrain call.
        Terrain local = (x, z) -> cache.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL),
                key -> terrain.at(ox + dx(x, z, rotation), oz + dz(x, z, rotation)));
        int floor = local.at(mx, mz).ground();

        // Four corners and the arrival point are checked first as a fast rejection path.
        int[][] sentinels = {{0, 0}, {width - 1, 0}, {0, depth - 1}, {width - 1, depth - 1}, {mx, -7}};
        for (int[] point : sentinels) {
            Column c = local.at(point[0], point[1]);
            // Example: with floor 64 and maxRise 5, ground 69 passes and 70 fails. The arrival
            // sentinel at z -7 must pass these limits as well as the arrival limits checked later.
            if (!c.dry() || c.ground() - floor > maxRise || floor - c.ground() > maxDrop) {
                return Optional.empty();
            }
        }

        // 18 extra slots hold the six approach rows of three columns.
        int[] ground = new int[width * depth + APPROACH * 3];
        int i = 0;
        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) {
                Column c = local.at(x, z);
                if (!c.dry() || c.ground() - floor > maxRise || floor - c.ground() > maxDrop) {
                    return Optional.empty();
                }
                ground[i++] = c.ground();
            }
        }
        for (int z = -APPROACH; z < 0; z++) {
            for (int x = mx - 1; x <= mx + 1; x++) {
                Column c = local.at(x, z);
                if (!c.dry() || c.ground() - floor > maxRise || floor - c.ground() > maxDrop) {
                    return Optional.empty();
                }
                ground[i++] = c.ground();
            }
        }
        // The arrival row just beyond the approach is checked but not stored. With the default 1
        // and 2, floor 64 accepts ground 62..65.
        for (int x = mx - 1; x <= mx + 1; x++) {
            Column c = local.at(x, -APPROACH - 1);
            if (!c.dry() || c.ground() < floor - arrivalDrop || c.ground() > floor + arrivalRise) {
                return Optional.empty();
            }
        }
        return Optional.of(new Plan(ox, oz, floor, rotation, ground, width, depth));
    }
}
