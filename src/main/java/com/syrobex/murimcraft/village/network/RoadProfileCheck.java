package com.syrobex.murimcraft.village.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Elevation checks for road decks: the rise between neighbouring columns, stairs on
 * the deck, and headroom above it.
 *
 * <p>{@link #plan} checks planned columns; {@link #placed} and {@link #scan} read the
 * blocks actually in the world.
 */
public final class RoadProfileCheck {

    /* Step limits in sixteenths of a block. */
    public static final int ROAD_STEP = 8;
    public static final int PATH_STEP = 16;

    /** Clear blocks required above the deck. */
    public static final int HEADROOM = 3;

    private RoadProfileCheck() {
    }

    /**
     * What a violation is.
     *
     * <p>R1 is a rise over a limit of at most half a block, R3 a rise over a larger
     * limit. R4 is the no-stair rule. R5 is the headroom rule.
     */
    public enum Rule {
        R1, R3, R4, R5
    }

    public record Violation(Rule rule, int x, int y, int z, String detail) {
        @Override
        public String toString() {
            return rule + " at " + x + " " + y + " " + z + ": " + detail;
        }
    }

    /** One column to measure: the block it stands on, and where it lies along the road. */
    public record Sample(int x, int z, int surface16, boolean stairs, int headroom, int stretch) {
    }

    /** Rise between neighbouring columns, diagonals included, no stair on the deck, and enough headroom. */
    public static List<Violation> check(Collection<Sample> deck, int maxStep16, int window) {
        // When two samples share a column, only the one with the lower surface is kept, so a
        // column is measured once, at its lower top.
        Map<Long, Sample> at = new HashMap<>(deck.size() * 2);
        for (Sample s : deck) {
            at.merge(RoadGeometry.pack(s.x, s.z), s,
                    (a, b) -> a.surface16 <= b.surface16 ? a : b);
        }
        // A limit of at most eight sixteenths, half a block, reports R1; any larger limit reports
        // R3. The two limits can therefore never both be reported for one run.
        Rule step = maxStep16 <= ROAD_STEP ? Rule.R1 : Rule.R3;
        List<Violation> out = new ArrayList<>();
        // Only four of the eight neighbour directions are listed, so each neighbouring pair,
        // diagonals included, is compared exactly once rather than twice.
        int[][] half = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (Sample s : at.values()) {
            // Block y of the deck block itself: a surface of 16 (a full block at y 0) gives 0, and
            // a half slab at y 0, surface 8, also gives 0.
            int y = Math.floorDiv(s.surface16 - 1, 16);
            if (s.stairs) {
                out.add(new Violation(Rule.R4, s.x, y, s.z, "stair block on the deck"));
            }
            if (s.headroom < HEADROOM) {
                out.add(new Violation(Rule.R5, s.x, y, s.z, "headroom " + s.headroom));
            }
            for (int[] d : half) {
                Sample n = at.get(RoadGeometry.pack(s.x + d[0], s.z + d[1]));
                if (n == null) {
                    continue;
                }
                /* Unless the window is unbounded, only columns close to each other along
                   the road are compared. */
                if (window != Integer.MAX_VALUE && Math.abs((long) n.stretch - s.stretch) > window) {
                    continue;
                }
                int rise = Math.abs(n.surface16 - s.surface16);
                if (rise > maxStep16) {
                    // The rise is reported at the lower column; on equal surfaces the current
                    // sample counts as low.
                    Sample low = n.surface16 < s.surface16 ? n : s;
                    Sample high = low == n ? s : n;
                    out.add(new Violation(step, low.x, Math.floorDiv(low.surface16 - 1, 16), low.z,
                            "rise " + rise / 16.0 + " to " + high.x + " " + high.z));
                }
            }
        }
        return out;
    }

    /** Plan-time check of the planned columns, with the step limit given in half-blocks. */
    public static List<Violation> plan(Map<Long, RoadGeometry.Column> columns, int maxStepHalves, int window) {
        List<Sample> samples = new ArrayList<>(columns.size());
        for (RoadGeometry.Column c : columns.values()) {
            // Planned columns have no stairs and unbounded headroom, so only the rise rules can
            // fire here.
            samples.add(new Sample(c.x(), c.z(), RoadGeometry.surface16(c.y()), false, Integer.MAX_VALUE, c.index()));
        }
        // Half-blocks become sixteenths: a limit of 2 halves is 16, a full block, and is reported
        // as R3.
        return check(samples, maxStepHalves * ROAD_STEP, window);
    }

    /** Checks the road cells of kind 1 or lower against the tier's step limit. */
    public static List<Violation> cells(Collection<WorldRoads.Cell> cells, RoadTier tier) {
        List<Sample> samples = new ArrayList<>(cells.size());
        for (WorldRoads.Cell c : cells) {
            if (c.kind() <= 1) {
                samples.add(new Sample(c.x(), c.z(), c.surface16(), false, Integer.MAX_VALUE, 0));
            }
        }
        // All stretches are 0 and the window is unbounded, so every neighbouring pair is compared
        // regardless of position along the road.
        return check(samples, tier.maxStep() * ROAD_STEP, Integer.MAX_VALUE);
    }

    /** Whether the block is one of the road's deck materials. */
    public static boolean deckBlock(BlockState state) {
        return DemonicNetwork.deckMaterial(state)
                || state.is(Blocks.DIRT_PATH)
                || state.is((Block) RoadBlocks.TRAIL_SLAB.get())
                || state.is(Blocks.POLISHED_BLACKSTONE)
                || state.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                || state.is(Blocks.POLISHED_BLACKSTONE_SLAB)
                || state.is(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB)
                || state.is(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS)
                || state.is(Blocks.POLISHED_ANDESITE)
                || state.is(Blocks.POLISHED_ANDESITE_SLAB)
                || state.is(Blocks.POLISHED_ANDESITE_STAIRS)
                || state.is(Blocks.MUD_BRICK_SLAB)
                || state.is(Blocks.PACKED_MUD);
    }

    /** Measure what is actually in the world, not what we meant to build. */
    public static List<Sample> samples(BlockGetter level, Collection<BlockPos> tops) {
        List<Sample> out = new ArrayList<>(tops.size());
        for (BlockPos p : tops) {
            BlockState s = level.getBlockState(p);
            VoxelShape shape = s.getCollisionShape(level, p);
            // The height of the collision top in sixteenths, rounded: a bottom slab gives 8, a
            // full block 16, and a block with no collision shape 0.
            int top = shape.isEmpty() ? 0 : (int) Math.round(shape.max(Direction.Axis.Y) * 16);
            int clear = 0;
            // Counting stops at four, which is enough to decide the headroom rule of three.
            while (clear < 4 && level.getBlockState(p.above(clear + 1))
                    .getCollisionShape(level, p.above(clear + 1)).isEmpty()) {
                clear++;
            }
            // All stretches are 0, so measured samples are only compared with an unbounded window.
            out.add(new Sample(p.getX(), p.getZ(), p.getY() * 16 + top,
                    s.getBlock() instanceof StairBlock, clear, 0));
        }
        return out;
    }

    /** Confirmation: the blocks on the ground satisfy the same contract. */
    public static List<Violation> placed(BlockGetter level, Collection<BlockPos> tops, int maxStep16) {
        return check(samples(level, tops), maxStep16, Integer.MAX_VALUE);
    }

    /** Every deck block near a position, by the same deck definition placement used. */
    public static List<Violation> scan(BlockGetter level, BlockPos centre, int radius, int maxStep16) {
        List<BlockPos> tops = new ArrayList<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        /* The topmost non-air block of each column within 24 blocks of the centre height
           counts if it is deck with nothing solid above it. */
        for (int x = centre.getX() - radius; x <= centre.getX() + radius; x++) {
            for (int z = centre.getZ() - radius; z <= centre.getZ() + radius; z++) {
                // Scans downward through 49 heights; a column with nothing but air in that range
                // contributes no deck.
                for (int y = centre.getY() + 24; y >= centre.getY() - 24; y--) {
                    BlockState s = level.getBlockState(m.set(x, y, z));
                    if (s.isAir()) {
                        continue;
                    }
                    // The top block is kept only if it is deck and the block above it has no
                    // collision shape.
                    if (deckBlock(s) && level.getBlockState(m.set(x, y + 1, z))
                            .getCollisionShape(level, m).isEmpty()) {
                        tops.add(new BlockPos(x, y, z));
                    }
                    // The search stops at the first non-air block, even when it is not deck.
                    break;
                }
            }
        }
        return placed(level, tops, maxStep16);
    }
}
