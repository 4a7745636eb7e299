/*
 * Scatters lone trees over a seeded 9-block grid. column maps a frame-local column to its grid
 * cell, scans that cell and its eight neighbours, and asks spot whether each cell holds a tree,
 * where its trunk stands and how tall it is. When the column lies within three blocks of a trunk
 * on both axes and the caller's Spot accepts that trunk, draw paints the column's slice. Every
 * roll depends only on frame-local coordinates, so separate columns agree on the same trees.
 */
package com.syrobex.murimcraft.village.city;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Single trees for the inner city. A seeded grid rolls for lone trees and each
 * column draws the part of a nearby crown that falls in it, so a tree comes
 * out whole regardless of which column draws it. Crowns reach at most three
 * blocks from the trunk.
 */
public final class KaifengTrees {

    private static final int CELL = 9;

    /** Tree species. */
    public enum Kind { WILLOW, CHERRY, PINE, OAK }

    private KaifengTrees() {}

    private static BlockState leaves(Kind k) {
        BlockState s = switch (k) {
            case WILLOW -> Blocks.OAK_LEAVES.defaultBlockState();
            case CHERRY -> Blocks.CHERRY_LEAVES.defaultBlockState();
            case PINE -> Blocks.SPRUCE_LEAVES.defaultBlockState();
            case OAK -> Blocks.DARK_OAK_LEAVES.defaultBlockState();
        };
        // Persistent leaves do not decay, even when no log stands close enough to hold them.
        return s.setValue((Property) LeavesBlock.PERSISTENT, true);
    }

    private static BlockState log(Kind k) {
        return switch (k) {
            case WILLOW, OAK -> Blocks.DARK_OAK_LOG.defaultBlockState();
            case CHERRY -> Blocks.CHERRY_LOG.defaultBlockState();
            case PINE -> Blocks.SPRUCE_LOG.defaultBlockState();
        };
    }

    /**
     * Mixes the cell coordinates into a deterministic int; the multiplications wrap on overflow by
     * design of int arithmetic.
     */
    private static int hash(int gx, int gz) {
        int h = gx * 0x27D4EB2D ^ gz * 0x165667B1;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        return h ^ (h >>> 13);
    }

    /**
     * Returns null for no tree, else {trunk x, trunk z, height}. The trunk lands 2 to 6 blocks
     * into its cell, so a reach of 3 keeps every crown inside the 3x3 cells that column scans.
     * Height is 5 to 7.
     */
    private static int[] spot(int gx, int gz, int chance) {
        int h = hash(gx, gz);
        // chance is a percentage: 0 never places a tree, and 100 or more always does.
        if (Math.floorMod(h, 100) >= chance) return null;
        return new int[] {
                gx * CELL + 2 + Math.floorMod(h >> 8, CELL - 4),
                gz * CELL + 2 + Math.floorMod(h >> 16, CELL - 4),
                5 + Math.floorMod(h >> 4, 3)
        };
    }

    /** Paint one column's part of the nearest trees. */
    public static void column(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                              int ground, int lx, int lz, Kind kind, int chance, Spot ok) {
        int gx = Math.floorDiv(lx, CELL);
        int gz = Math.floorDiv(lz, CELL);
        for (int ax = gx - 1; ax <= gx + 1; ax++) {
            for (int az = gz - 1; az <= gz + 1; az++) {
                int[] s = spot(ax, az, chance);
                if (s == null) continue;
                int dx = lx - s[0];
                int dz = lz - s[1];
                if (Math.abs(dx) > 3 || Math.abs(dz) > 3) continue;
                // The Spot filter sees the trunk position, so a rejected tree is dropped from
                // every column it would reach.
                if (!ok.ok(s[0], s[1])) continue;
                draw(level, p, x, z, ground, dx, dz, s[2], kind);
            }
        }
    }

    @FunctionalInterface
    public interface Spot { boolean ok(int x, int z); }

    /**
     * dx and dz give this column's offset from the trunk, and h is the trunk height above ground.
     */
    static void draw(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int ground,
                     int dx, int dz, int h, Kind k) {
        BlockState leaf = leaves(k);
        int r2 = dx * dx + dz * dz;
        int top = ground + h;
        // Logs are set outright, but leaves go through put, so crowns never overwrite logs or
        // other blocks.
        if (dx == 0 && dz == 0) {
            for (int y = ground + 1; y <= top; y++) level.setBlock(p.set(x, y, z), log(k), 2);
            level.setBlock(p.set(x, top + 1, z), leaf, 2);
            if (k == Kind.PINE) {
                for (int y = top + 2; y <= top + 3; y++) level.setBlock(p.set(x, y, z), leaf, 2);
            }
            return;
        }
        switch (k) {
            case WILLOW -> {
                if (r2 <= 10) {
                    for (int y = top - 1; y <= top + 1; y++) {
                        if (y > top && r2 > 4) continue; // narrower top layer
                        put(level, p, x, y, z, leaf);
                    }
                }
                // The strands: drooping runs along the outer edge.
                if (r2 >= 5 && r2 <= 10 && Math.floorMod(dx * 3 + dz, 2) == 0) {
                    // The strands hang from four blocks below the top down to just under the
                    // lowest crown layer.
                    for (int y = top - 5; y < top - 1; y++) put(level, p, x, y, z, leaf);
                }
            }
            case CHERRY, OAK -> {
                if (r2 <= 10) put(level, p, x, top, z, leaf);
                if (r2 <= 5) put(level, p, x, top + 1, z, leaf);
                // Skipping r2 below 2 leaves the four blocks beside the trunk bare under the
                // crown.
                if (r2 <= 8 && r2 >= 2) put(level, p, x, top - 1, z, leaf);
                if (r2 <= 2) put(level, p, x, top + 2, z, leaf);
            }
            case PINE -> {
                for (int y = top - 3; y <= top + 1; y++) {
                    // Radius shrinks upward: y = top-3 gives 5/2+1 = 3, top-1 gives 2, and top+1
                    // gives 1.
                    int rad = (top + 2 - y) / 2 + 1;
                    if (r2 <= rad * rad && Math.abs(dx) + Math.abs(dz) <= rad + 1) {
                        put(level, p, x, y, z, leaf);
                    }
                }
            }
        }
    }

    /**
     * Only air is filled.
     */
    private static void put(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z, BlockState s) {
        if (level.getBlockState(p.set(x, y, z)).isAir()) level.setBlock(p, s, 2);
    }
}
