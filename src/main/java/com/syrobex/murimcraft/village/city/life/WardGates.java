package com.syrobex.murimcraft.village.city.life;

import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.village.city.CityPlanner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fence gates in the openings of a walled city layout, shut or opened in the
 * chunks near players.
 */
public final class WardGates {
    private WardGates() {}

    /** Chunk distance from a player within which gates are updated. */
    public static final int REACH = 3;

    /** An opening cell relative to the layout origin, and the gate's orientation. */
    public record Cell(int rx, int rz, boolean alongX) {}

    private static final java.util.Map<CityPlanner.Layout, java.util.List<Cell>> MEMO =
            java.util.Collections.synchronizedMap(
                    new java.util.IdentityHashMap<>());

    /** The layout's gate cells, memoized per layout. */
    public static java.util.List<Cell> cells(CityPlanner.Layout l) {
        java.util.List<Cell> c = MEMO.get(l);
        if (c != null) return c;
        java.util.List<Cell> out = new java.util.ArrayList<>();
        if (l.walled()) {
            /* Scans the layout area plus a 36-cell margin on each side. */
            for (int rz = -36; rz < 453; rz++)
                for (int rx = -36; rx < 453; rx++) {
                    // Cells with value 20 are openings; those next to a cell of value 16 get no
                    // gate.
                    if (l.at(rx, rz) != 20 || pillar(l, rx, rz)) {
                        continue;
                    }
                    /* The gate is set across the run of opening cells. */
                    boolean spanX = l.at(rx - 1, rz) == 20
                            || l.at(rx + 1, rz) == 20;
                    // A gate lies across its opening: neighbours along x mean the opening runs
                    // along x, so the gate faces north.
                    out.add(new Cell(rx, rz, !spanX));
                }
        }
        c = java.util.List.copyOf(out);
        // The memo is emptied once it holds more than 16 layouts, keeping it bounded; the new
        // layout is then put back.
        if (MEMO.size() > 16) MEMO.clear();
        MEMO.put(l, c);
        return c;
    }

    /** Whether any direct neighbour of the cell has layout value 16. */
    static boolean pillar(CityPlanner.Layout l, int rx, int rz) {
        return l.at(rx + 1, rz) == 16 || l.at(rx - 1, rz) == 16
                || l.at(rx, rz + 1) == 16 || l.at(rx, rz - 1) == 16;
    }

    /**
     * Shuts or opens the gates in chunks within {@link #REACH} of a player.
     * Returns the number of blocks changed.
     */
    public static int apply(ServerLevel level, DistrictLife.City c,
                            java.util.List<ServerPlayer> players, boolean shut,
                            java.util.Map<Long, Boolean> done) {
        return apply(level, c, players, shut, done, at -> true);
    }

    /** As above, limited to cells whose position passes {@code where}. */
    public static int apply(ServerLevel level, DistrictLife.City c,
                            java.util.List<ServerPlayer> players, boolean shut,
                            java.util.Map<Long, Boolean> done,
                            java.util.function.Predicate<BlockPos> where) {
        java.util.List<Cell> cells = cells(c.layout());
        if (cells.isEmpty() || players.isEmpty()) return 0;

        /* Cells are grouped by chunk; a chunk is recorded in {@code done} only
         * once every one of its cells was set. */
        java.util.Map<Long, java.util.List<Cell>> wanted = new java.util.HashMap<>();
        java.util.Set<Long> partial = new java.util.HashSet<>();
        for (Cell cell : cells) {
            int wx = c.originX() + cell.rx(), wz = c.originZ() + cell.rz();
            long chunk = net.minecraft.world.level.ChunkPos.pack(wx >> 4, wz >> 4);
            if (!where.test(new BlockPos(wx, c.floor(), wz))) {
                partial.add(chunk);
                continue;
            }
            Boolean was = done.get(chunk);
            // Chunks already at the wanted state are skipped; a chunk with no entry is always
            // tried.
            if (was != null && was == shut) continue;
            for (ServerPlayer p : players) {
                // Distance is measured in chunks, as a square of REACH on each side of the
                // player's chunk.
                if (Math.abs((p.getBlockX() >> 4) - (wx >> 4)) <= REACH
                        && Math.abs((p.getBlockZ() >> 4) - (wz >> 4)) <= REACH) {
                    wanted.computeIfAbsent(chunk, k -> new java.util.ArrayList<>()).add(cell);
                    break;
                }
            }
        }
        int changed = 0;
        for (var e : wanted.entrySet()) {
            Cell first = e.getValue().get(0);
            // Loading is checked only for the chunk's first cell, since every cell in the group
            // lies in the same chunk.
            if (!Offscreen.loaded(level, c.originX() + first.rx(),
                    c.originZ() + first.rz())) {
                continue;
            }
            boolean all = true;
            for (Cell cell : e.getValue()) {
                int r = set(level, c, cell, shut, players);
                // A cell with a player in it keeps the chunk out of done, so it is tried again on
                // a later call.
                if (r < 0) all = false; else changed += r;
            }
            if (all && !partial.contains(e.getKey())) done.put(e.getKey(), shut);
        }
        return changed;
    }

    public static boolean shut(ServerLevel level, DistrictLife.City c, Cell cell) {
        int y = base(level, c, cell);
        return y != Integer.MIN_VALUE && level.getBlockState(new BlockPos(
                c.originX() + cell.rx(), y, c.originZ() + cell.rz())).is(
                        com.syrobex.murimcraft.architecture.ArchBlocks.RED_LACQUER_FENCE_GATE.get());
    }

    /** Sets one cell's two gate blocks; returns the blocks changed, or -1 if a
     *  player stands in the opening. */
    private static int set(ServerLevel level, DistrictLife.City c, Cell cell, boolean shut,
                           java.util.List<ServerPlayer> players) {
        int wx = c.originX() + cell.rx(), wz = c.originZ() + cell.rz();
        int y = base(level, c, cell);
        // A cell with no standable height counts as done with no change, not as blocked.
        if (y == Integer.MIN_VALUE) return 0;
        for (ServerPlayer p : players) {
            if (p.getBlockX() == wx && p.getBlockZ() == wz
                    && p.getBlockY() >= y - 1 && p.getBlockY() <= y + 1) {
                return -1;
            }
        }
        var to = shut
                ? com.syrobex.murimcraft.architecture.ArchBlocks.RED_LACQUER_FENCE_GATE.get()
                    .defaultBlockState()
                    .setValue(FenceGateBlock.FACING,
                            cell.alongX() ? Direction.EAST : Direction.NORTH)
                    .setValue(FenceGateBlock.OPEN, false)
                : Blocks.AIR.defaultBlockState();
        int n = 0;
        for (int dy = 0; dy < 2; dy++) {
            BlockPos at = new BlockPos(wx, y + dy, wz);
            var was = level.getBlockState(at);
            // Cells already in the wanted state are skipped and not counted.
            if (was.equals(to)) continue;
            /* Only air or a gate is ever replaced. */
            if (!was.isAir() && !was.is(com.syrobex.murimcraft.architecture.ArchBlocks
                    .RED_LACQUER_FENCE_GATE.get())) {
                continue;
            }
            level.setBlock(at, to, 3);
            n++;
        }
        return n;
    }

    /** Lowest y from two below the floor up to ten above it with a solid block
     *  beneath and two free or gate cells above. */
    private static int base(ServerLevel level, DistrictLife.City c, Cell cell) {
        int wx = c.originX() + cell.rx(), wz = c.originZ() + cell.rz();
        // The search runs from floor-2 to floor+10; the lowest fitting y wins, and none gives
        // Integer.MIN_VALUE.
        for (int y = c.floor() - 2; y <= c.floor() + 10; y++) {
            var below = level.getBlockState(new BlockPos(wx, y - 1, wz));
            // A gate below is treated like air, so a shut lower gate cannot serve as the ground of
            // the opening.
            if (below.isAir()
                    || below.is(com.syrobex.murimcraft.architecture.ArchBlocks
                            .RED_LACQUER_FENCE_GATE.get())) continue;
            if (open(level.getBlockState(new BlockPos(wx, y, wz)))
                    && open(level.getBlockState(new BlockPos(wx, y + 1, wz)))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static boolean open(BlockState s) {
        return s.isAir()
                || s.is(com.syrobex.murimcraft.architecture.ArchBlocks
                        .RED_LACQUER_FENCE_GATE.get());
    }
}
