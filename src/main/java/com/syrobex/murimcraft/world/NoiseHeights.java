package com.syrobex.murimcraft.world;

import java.util.Map;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

/**
 * Ground heights read from the noise generator before any chunk exists.
 *
 * <p>The approximate reads ({@link #approx}, {@link #approxWet}) answer
 * {@code {floor, surface}}: the top solid block, and the top of the water over
 * it (equal to the floor on dry ground). They sample the final density only at
 * the corners of a {@link #CORNER}-block grid, memoised in the caller's map, and
 * interpolate between them. The exact reads go through the generator's column.
 */
public final class NoiseHeights {

    private NoiseHeights() {}

    /** Pitch of the corner grid, blocks. */
    public static final int CORNER = 4;
    /** Coarse step of the downward density scan at a corner. */
    private static final int SCAN = 8;

    /** The approximate {@code {floor, surface}} of a column. */
    public static int[] approx(ChunkGenerator gen, int x, int z, LevelHeightAccessor heights,
                               RandomState state, Map<Long, Double> corners) {
        // floorDiv keeps the corner at or below x for negative coordinates: x = -1 gives x0 = -4
        // and fx = 0.75.
        int x0 = Math.floorDiv(x, CORNER) * CORNER;
        int z0 = Math.floorDiv(z, CORNER) * CORNER;
        double fx = (x - x0) / (double) CORNER;
        double fz = (z - z0) / (double) CORNER;
        double h00 = corner(gen, x0, z0, heights, state, corners);
        double h10 = corner(gen, x0 + CORNER, z0, heights, state, corners);
        double h01 = corner(gen, x0, z0 + CORNER, heights, state, corners);
        double h11 = corner(gen, x0 + CORNER, z0 + CORNER, heights, state, corners);
        // Bilinear blend of the four corners; at fx = fz = 0 it is exactly h00.
        double h = (h00 * (1 - fx) + h10 * fx) * (1 - fz) + (h01 * (1 - fx) + h11 * fx) * fz;
        int floor = (int) Math.round(h);
        // Water stands over any floor below the sea; its top block is one below sea level.
        int sea = gen.getSeaLevel() - 1;
        // On dry ground floor and surface are equal; with sea level 63 and floor 50 the answer is
        // {50, 62}.
        return new int[]{floor, Math.max(floor, sea)};
    }

    /**
     * As {@link #approx}, but a column that reads dry near the sea is checked
     * against the generator's column, so lakes and rivers above the sea count
     * as water too.
     */
    public static int[] approxWet(ChunkGenerator gen, int x, int z, LevelHeightAccessor heights,
                                  RandomState state, Map<Long, Double> corners) {
        int[] a = approx(gen, x, z, heights, state, corners);
        // Already wet, or more than 8 above the sea: the exact column read is skipped as needless.
        if (a[1] > a[0] || a[0] > gen.getSeaLevel() + 8) return a;
        Object[] top = topState(gen, x, z, heights, state);
        // Only a fluid top block counts, and the surface is only ever raised above the floor.
        if (top != null && !((BlockState) top[1]).getFluidState().isEmpty()) {
            int surface = (Integer) top[0];
            if (surface > a[0]) return new int[]{a[0], surface};
        }
        return a;
    }

    /** The plan made consistent: a surface never below its floor. */
    public static int[] checked(int[] plan) {
        return new int[]{plan[0], Math.max(plan[0], plan[1])};
    }

    /**
     * The ocean floor (the first free block above the top solid one) of a
     * column whose {@code WORLD_SURFACE_WG} height is {@code top}: the top
     * itself when dry, else found by scanning down through the water.
     */
    public static int floorGivenTop(ChunkGenerator gen, int top, int x, int z,
                                    LevelHeightAccessor heights, RandomState state) {
        int minY = heights.getMinY();
        // A top at or below the world bottom leaves nothing to scan.
        if (top <= minY) return top;
        NoiseColumn column = gen.getBaseColumn(x, z, heights, state);
        var solid = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
        for (int y = top - 1; y >= minY; y--) {
            // Answers the block above the solid one, the heightmap's first-free convention.
            if (solid.test(column.getBlock(y))) return y + 1;
        }
        // A column with no solid block under the top bottoms out at minY.
        return minY;
    }

    /** The exact ocean floor height of a column. */
    public static int oceanFloor(ChunkGenerator gen, int x, int z,
                                 LevelHeightAccessor heights, RandomState state) {
        return gen.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, state);
    }

    /**
     * The top block of a column that the surface heightmap sees, as
     * {@code {Integer y, BlockState}}; null when the column has none.
     */
    public static Object[] topState(ChunkGenerator gen, int x, int z,
                                    LevelHeightAccessor heights, RandomState state) {
        NoiseColumn column = gen.getBaseColumn(x, z, heights, state);
        var opaque = Heightmap.Types.WORLD_SURFACE_WG.isOpaque();
        // Scans the whole column from the top down, so this costs a full column read.
        for (int y = heights.getMaxY(); y >= heights.getMinY(); y--) {
            BlockState block = column.getBlock(y);
            if (opaque.test(block)) return new Object[]{y, block};
        }
        return null;
    }

    /** The top solid block at a grid corner, from the final density; memoised. */
    private static double corner(ChunkGenerator gen, int x, int z, LevelHeightAccessor heights,
                                 RandomState state, Map<Long, Double> corners) {
        // x fills the high 32 bits; z is masked so a negative z cannot spill sign bits into x.
        long key = ((long) x << 32) ^ (z & 0xffffffffL);
        Double known = corners.get(key);
        if (known != null) return known;
        DensitySampler density = WorldNoise.finalDensity(state);
        int minY = heights.getMinY();
        int maxY = heights.getMaxY();
        int y = maxY;
        while (y > minY && !(WorldNoise.sample(density, x, y, z) > 0)) y -= SCAN;
        double h;
        // No solid sample found: the corner is set to minY, and that too is memoised.
        if (y <= minY) {
            h = minY;
        } else {
            // The coarse step may have passed solid blocks above; walk back up to the last one.
            int up = y;
            while (up < maxY && WorldNoise.sample(density, x, up + 1, z) > 0) up++;
            h = up;
        }
        corners.put(key, h);
        return h;
    }
}
