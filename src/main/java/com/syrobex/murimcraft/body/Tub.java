/*
 * Implements a 3×3 multiblock where every cell carries a PART state naming its offset from the
 * center, and the block entity lives in the center. Placement first checks that the eight outer
 * cells fit, then sets the center before laying the rest around it. setAll rewrites the state of
 * each matching cell. updateShape turns a part to air when an inside neighbour no longer matches,
 * so one broken cell takes the rest of the tub down with it. shapes builds a floor and outer rim
 * walls for each part.
 */
package com.syrobex.murimcraft.body;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The 3×3 footprint shared by the medicine vat and the blood pool.
 */
public final class Tub {

    /** Each cell's offset from the center cell. */
    public enum Part implements StringRepresentable {
        /**
         * Constants are declared row by row, north to south and west to east; at() depends on this
         * exact order.
         */
        NORTH_WEST(-1, -1), NORTH(0, -1), NORTH_EAST(1, -1),
        WEST(-1, 0),        CENTER(0, 0), EAST(1, 0),
        SOUTH_WEST(-1, 1),  SOUTH(0, 1),  SOUTH_EAST(1, 1);

        private final int dx, dz;

        Part(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        public int dx() {
            return dx;
        }

        public int dz() {
            return dz;
        }

        /**
         * The index is (dz+1)*3 + dx+1. For example, (1, -1) gives 0*3 + 2 = 2, which is
         * NORTH_EAST. Offsets outside -1..1 index the wrong part or throw.
         */
        public static Part at(int dx, int dz) {
            return values()[(dz + 1) * 3 + dx + 1];
        }

        public Part rotate(Rotation r) {
            return switch (r) {
                case NONE -> this;
                // A quarter turn clockwise sends (dx, dz) to (-dz, dx), so NORTH (0, -1) becomes
                // (1, 0), which is EAST.
                case CLOCKWISE_90 -> at(-dz, dx);
                case CLOCKWISE_180 -> at(-dx, -dz);
                case COUNTERCLOCKWISE_90 -> at(dz, -dx);
            };
        }

        public Part mirror(Mirror m) {
            return switch (m) {
                case NONE -> this;
                // LEFT_RIGHT flips z, swapping the north and south rows; FRONT_BACK below flips x.
                case LEFT_RIGHT -> at(dx, -dz);
                case FRONT_BACK -> at(-dx, dz);
            };
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    private Tub() {
    }

    public static boolean isTub(BlockState state) {
        return state.hasProperty(PART)
                && (state.getBlock() instanceof MedicineVatBlock || state.getBlock() instanceof BloodPoolBlock);
    }

    /** The cell the block entity lives in — reached through any part. */
    public static BlockPos center(BlockState state, BlockPos pos) {
        // Positions that are not tub cells come back unchanged.
        if (!isTub(state)) return pos;
        Part p = state.getValue(PART);
        // Subtracting the part's offset gets back to the center; an EAST part at x=10 gives a
        // center at x=9.
        return pos.offset(-p.dx, 0, -p.dz);
    }

    public static List<BlockPos> cells(BlockPos center) {
        List<BlockPos> out = new ArrayList<>(9);
        for (Part p : Part.values()) out.add(center.offset(p.dx, 0, p.dz));
        return out;
    }

    /** Every outer cell is replaceable and inside the border. */
    public static boolean fits(BlockPlaceContext ctx) {
        Level level = ctx.getLevel();
        BlockPos c = ctx.getClickedPos();
        for (Part p : Part.values()) {
            // Only the eight outer cells are tested here.
            if (p == Part.CENTER) continue;
            BlockPos at = c.offset(p.dx, 0, p.dz);
            if (!level.getBlockState(at).canBeReplaced(ctx) || !level.getWorldBorder().isWithinBounds(at)) {
                return false;
            }
        }
        return true;
    }

    /** Lay the other eight around an already-set center. */
    public static void placeParts(Level level, BlockPos center, BlockState centerState) {
        for (Part p : Part.values()) {
            if (p != Part.CENTER) {
                // Each part copies the center's state and changes only PART. Flag 3 updates
                // neighbours and sends the change to clients.
                level.setBlock(center.offset(p.dx, 0, p.dz), centerState.setValue(PART, p), 3);
            }
        }
    }

    /** A whole tub in one stroke: the center first, then the rest. */
    public static void place(Level level, BlockPos center, BlockState state) {
        BlockState c = state.setValue(PART, Part.CENTER);
        level.setBlock(center, c, 3);
        placeParts(level, center, c);
    }

    /** Change every part of a placed tub. */
    public static void setAll(Level level, BlockPos center, UnaryOperator<BlockState> change) {
        // The block type comes from the center, so a vat never rewrites a neighbouring pool's
        // cells.
        Block block = level.getBlockState(center).getBlock();
        for (BlockPos at : cells(center)) {
            BlockState s = level.getBlockState(at);
            if (s.is(block) && isTub(s)) level.setBlock(at, change.apply(s), 3);
        }
    }

    /** A part turns to air once a neighbour inside the footprint is no longer the matching part. */
    static BlockState updateShape(BlockState state, Direction dir, BlockState neighbour) {
        // Neighbours above and below never break a part.
        if (dir.getAxis().isVertical()) return state;
        Part p = state.getValue(PART);
        int nx = p.dx + dir.getStepX(), nz = p.dz + dir.getStepZ();
        // A neighbour outside the footprint is ignored; EAST (1,0) looking east gives nx=2 and
        // keeps its state.
        if (Math.abs(nx) > 1 || Math.abs(nz) > 1) return state;
        if (neighbour.is(state.getBlock()) && neighbour.getValue(PART) == Part.at(nx, nz)) return state;
        return Blocks.AIR.defaultBlockState();
    }

    /** Breaking an outer part without drops removes the center without dropping it either. */
    static void preventDropFromCenter(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs only when drops are suppressed or the tool is wrong; otherwise normal breaking
        // applies.
        if (level.isClientSide() || state.getValue(PART) == Part.CENTER) return;
        if (!player.preventsBlockDrops() && player.hasCorrectToolForDrops(state)) return;
        BlockPos c = center(state, pos);
        BlockState cs = level.getBlockState(c);
        if (cs.is(state.getBlock()) && cs.getValue(PART) == Part.CENTER) {
            // Flag 35 is 3 plus 32, the suppress-drops flag, so the center vanishes without
            // dropping.
            level.setBlock(c, Blocks.AIR.defaultBlockState(), 35);
            // Event 2001 plays the break particles and sound for the center's state.
            level.levelEvent(player, 2001, c, Block.getId(cs));
        }
    }

    /**
     * Per-part shapes from one spec: a floor plus a rim wall on each outer side.
     */
    static Map<Part, VoxelShape> shapes(double floor, double rimFrom, double rimTo, double height) {
        Map<Part, VoxelShape> out = new EnumMap<>(Part.class);
        for (Part p : Part.values()) {
            // Each side facing outward is inset by rimFrom; inner sides span the full 16 so the
            // floors meet.
            double x0 = p.dx < 0 ? rimFrom : 0, x1 = p.dx > 0 ? 16 - rimFrom : 16;
            double z0 = p.dz < 0 ? rimFrom : 0, z1 = p.dz > 0 ? 16 - rimFrom : 16;
            VoxelShape s = Block.box(x0, 0, z0, x1, floor, z1);
            // Rim walls run from rimFrom to rimTo on outer sides only, so the center part gets
            // just the floor.
            if (p.dx < 0) s = Shapes.or(s, Block.box(rimFrom, 0, z0, rimTo, height, z1));
            if (p.dx > 0) s = Shapes.or(s, Block.box(16 - rimTo, 0, z0, 16 - rimFrom, height, z1));
            if (p.dz < 0) s = Shapes.or(s, Block.box(x0, 0, rimFrom, x1, height, rimTo));
            if (p.dz > 0) s = Shapes.or(s, Block.box(x0, 0, 16 - rimTo, x1, height, 16 - rimFrom));
            out.put(p, s.optimize());
        }
        return out;
    }
}
