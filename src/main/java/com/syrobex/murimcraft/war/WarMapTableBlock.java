/*
 * Models a 4-by-8 multi-block table whose parts each store their grid coordinate and a shared
 * horizontal facing. The part at (0,0) is the anchor, and only it gets a block entity. Placement
 * first checks that all 32 cells are free; onPlace on the anchor then calls form to fill in the
 * rest. Breaking any part drops one item at the anchor and clears the other parts. partPos and
 * anchorOf convert between grid coordinates and world positions, rotating the grid by facing, and
 * a per-thread WORKING flag keeps form and the break handler from re-entering while they set or
 * remove table blocks themselves.
 */
package com.syrobex.murimcraft.war;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** 4x8 조각으로 이루어진 낮은 상판 탁자. 네 모서리 조각에만 다리가 있다. */
public final class WarMapTableBlock extends BaseEntityBlock {
    /**
     * The codec builds the block from its properties alone, as BaseEntityBlock requires.
     */
    public static final MapCodec<WarMapTableBlock> CODEC = simpleCodec(WarMapTableBlock::new);

    public static final int WIDTH = 4;
    public static final int LENGTH = 8;
    /**
     * PART_X runs 0 to 3 across the width and PART_Z runs 0 to 7 along the length; together with
     * FACING they fix a part's place in the grid.
     */
    public static final IntegerProperty PART_X = IntegerProperty.create("part_x", 0, WIDTH - 1);
    public static final IntegerProperty PART_Z = IntegerProperty.create("part_z", 0, LENGTH - 1);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Per-thread re-entry guard, set while form or playerWillDestroy is changing parts, so the
     * handlers those changes trigger do not start a second form or clear.
     */
    private static final ThreadLocal<Boolean> WORKING = ThreadLocal.withInitial(() -> false);
    /**
     * Tabletop slab from y 6 to 8 in pixel units, shared by every part.
     */
    private static final VoxelShape TOP = Block.box(0, 6, 0, 16, 8, 16);

    public WarMapTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is the anchor facing north, and placement only overrides FACING, so a
        // hand-placed block is always the anchor.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART_X, 0)
                .setValue(PART_Z, 0));
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, PART_X, PART_Z);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The player's horizontal look direction becomes the table's length axis, so the table
        // extends away from the player.
        Direction facing = context.getHorizontalDirection();
        BlockPos anchor = context.getClickedPos();
        Level level = context.getLevel();
        // Returning null cancels placement when any of the 32 cells is not replaceable; a null
        // clip means no cell is skipped.
        if (!room(level, anchor, facing, null)) return null;

        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the anchor holds a block entity; every other part returns null.
        if (!anchor(state)) return null;
        return new WarMapTableBlockEntity(pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Runs only on the server and only for the anchor, because the non-anchor parts that form
        // itself places also pass through here.
        if (level.isClientSide() || !anchor(state)) return;
        // Skipped while form is already running on this thread, for example when form sets the
        // anchor itself.
        if (!WORKING.get()) form(level, pos, state.getValue(FACING), null);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockState result = super.playerWillDestroy(level, pos, state, player);
        // Nothing extra happens on the client or while another table operation runs on this
        // thread.
        if (WORKING.get() || level.isClientSide()) return result;

        WORKING.set(true);
        try {
            // 어느 조각을 부수든 기준 조각 자리에 아이템 하나를 떨구고 나머지 조각을 지운다.
            BlockPos anchor = anchorOf(pos, state);
            // Creative players get no drop; the single item always lands at the anchor, whichever
            // part was hit.
            if (!player.getAbilities().instabuild) popResource(level, anchor, new ItemStack(asItem()));
            // The broken position is excluded because the normal destroy process removes that
            // block itself.
            clear(level, anchor, state.getValue(FACING), pos);
        } finally {
            WORKING.set(false);
        }
        return result;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the four corner parts get a leg; every other part is just the tabletop.
        if (!corner(state)) return TOP;
        var facing = state.getValue(FACING);
        var side = facing.getClockWise();
        // For a corner part, sideStep and forwardStep point outward from the table along its width
        // and its length.
        var sideStep = state.getValue(PART_X) == 0 ? side.getOpposite() : side;
        var forwardStep = state.getValue(PART_Z) == 0 ? facing.getOpposite() : facing;
        // Summing the two outward steps gives the world x and z sides of the outer corner, and the
        // 3-by-3 leg sits 1 pixel in from that corner. Example: facing north, part (0,0) has
        // sideStep west (-1,0) and forwardStep south (0,+1), so leftX is 1 and leftZ is 12, and
        // the leg spans x 1 to 4 and z 12 to 15.
        int horizontalDepth = sideStep.getStepX() + forwardStep.getStepX();
        int boundaryDepth = sideStep.getStepZ() + forwardStep.getStepZ();
        double leftX = horizontalDepth > 0 ? 12 : 1;
        double leftZ = boundaryDepth > 0 ? 12 : 1;
        return Shapes.or(TOP, Block.box(leftX, 0, leftZ, leftX + 3, 6, leftZ + 3));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Any part opens the screen at its own position, not at the anchor's.
        return open(player, pos);
    }

    public static InteractionResult open(Player player, BlockPos pos) {
        // The screen opens only for a server player, but both sides report SUCCESS.
        if (player instanceof ServerPlayer sp) WarTable.open(sp, pos);
        return InteractionResult.SUCCESS;
    }

    public static int form(LevelAccessor level, BlockPos anchor, Direction facing,
            @Nullable BoundingBox clip) {
        // Plain form never clears furniture.
        return form(level, anchor, facing, clip, false);
    }

    public static int form(LevelAccessor level, BlockPos anchor, Direction facing,
            @Nullable BoundingBox clip, boolean furnished) {
        // Returns 0 and changes nothing when re-entered on the same thread.
        if (WORKING.get()) return 0;

        WORKING.set(true);
        try {
            // Every part is built from one prototype with the requested facing and then given its
            // own coordinates.
            BlockState prototype = WarBlocks.TABLE.get().defaultBlockState().setValue(FACING, facing);
            // Counts both newly set parts and parts that were already correct, so 32 means the
            // table is complete when no cell is clipped.
            int placed = 0;
            for (int x = 0; x < WIDTH; x++) {
                for (int z = 0; z < LENGTH; z++) {
                    BlockPos pos = partPos(anchor, facing, x, z);
                    // Cells outside clip are skipped and not counted, so writes stay inside the
                    // given box.
                    if (clip != null && !contains(clip, pos)) continue;

                    BlockState current = level.getBlockState(pos);
                    // 이미 같은 조각이면 다시 놓지 않고 놓인 것으로 센다.
                    if (current.is(WarBlocks.TABLE.get()) && current.getValue(FACING) == facing
                            && current.getValue(PART_X) == x && current.getValue(PART_Z) == z) {
                        placed++;
                        continue;
                    }
                    // 지형은 덮어쓰지 않는다. '대체 가능'한 것만 자리를 비켜 준다.
                    // furnished 일 때는 가구도 비운다.
                    if (current.canBeReplaced() || (furnished && furnishing(current))) {
                        BlockState state = prototype.setValue(PART_X, x).setValue(PART_Z, z);
                        // 덮어쓰는 가구의 블록엔티티를 먼저 치운다.
                        if (furnished && current.hasBlockEntity()) {
                            // Cleared before setBlock so the furniture's block entity is not left
                            // behind under a table part.
                            level.getChunk(pos).removeBlockEntity(pos);
                        }
                        // Flag 2 sends the change to clients without causing neighbour block
                        // updates.
                        level.setBlock(pos, state, 2);
                        // 조각 바로 위에 남은 가마솥·초를 걷는다.
                        if (furnished && hood(level.getBlockState(pos.above()))) {
                            level.setBlock(pos.above(), net.minecraft.world.level.block.Blocks.AIR
                                    .defaultBlockState(), 2);
                        }
                        // 생성 단계에서는 기준 조각 외의 블록엔티티를 지운다.
                        if (!anchor(state) && level instanceof WorldGenLevel) {
                            level.getChunk(pos).removeBlockEntity(pos);
                        }

                        placed++;
                    }
                }
            }
            return placed;
        } finally {
            WORKING.set(false);
        }
    }

    /**
     * 탁자를 세울 때 함께 비우는 가구 — 양탄자·초·모닥불, 그리고 독서대.
     */
    public static boolean furnishing(BlockState state) {
        return state.is(BlockTags.WOOL_CARPETS) || state.is(BlockTags.CANDLES)
                || state.is(BlockTags.CAMPFIRES) || state.is(net.minecraft.world.level.block.Blocks.LECTERN);
    }

    /**
     * 가구를 걷으며 조각 위에서 함께 비울 것 — 가마솥과 초.
     */
    private static boolean hood(BlockState state) {
        return state.is(BlockTags.CAULDRONS) || state.is(BlockTags.CANDLES);
    }

    /**
     * The anchor is the part at grid (0,0).
     */
    public static boolean anchor(BlockState state) {
        return state.getValue(PART_X) == 0 && state.getValue(PART_Z) == 0;
    }

    /**
     * Grid x runs toward facing's clockwise side and grid z runs along facing. For example, facing
     * east makes the side south, so part (1,3) sits at anchor plus (3,0,1).
     */
    public static BlockPos partPos(BlockPos anchor, Direction facing, int x, int z) {
        Direction side = facing.getClockWise();
        return anchor.offset(
                side.getStepX() * x + facing.getStepX() * z,
                0,
                side.getStepZ() * x + facing.getStepZ() * z);
    }

    /**
     * True only when the state is an anchor and all 32 cells hold table parts with the same facing
     * and matching coordinates.
     */
    public static boolean whole(BlockGetter level, BlockPos anchor, BlockState state) {
        if (!state.is(WarBlocks.TABLE.get()) || !anchor(state)) return false;
        Direction facing = state.getValue(FACING);
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < LENGTH; z++) {
                BlockState part = level.getBlockState(partPos(anchor, facing, x, z));
                if (!part.is(WarBlocks.TABLE.get()) || part.getValue(FACING) != facing
                        || part.getValue(PART_X) != x || part.getValue(PART_Z) != z) return false;
            }
        }
        return true;
    }

    public static BlockPos anchorOf(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        Direction side = facing.getClockWise();
        int x = state.getValue(PART_X);
        int z = state.getValue(PART_Z);
        return pos.offset(
                -(side.getStepX() * x + facing.getStepX() * z),
                0,
                -(side.getStepZ() * x + facing.getStepZ() * z));
    }

    /**
     * Turns a stored direction name into a horizontal facing, falling back to south when the name
     * is unknown or vertical. Mirror is applied before rotation, and a null mirror or rotation
     * counts as none.
     */
    public static Direction facing(String legacyFacing, Mirror mirror, Rotation rotation) {
        if (mirror == null) mirror = Mirror.NONE;
        if (rotation == null) rotation = Rotation.NONE;
        Direction facing = Direction.byName(legacyFacing);
        if (facing == null || !facing.getAxis().isHorizontal()) facing = Direction.SOUTH;
        return rotation.rotate(mirror.mirror(facing));
    }

    /**
     * Walks the same cells as form but only checks them; any non-replaceable block inside the clip
     * fails the test.
     */
    private static boolean room(Level level, BlockPos anchor, Direction facing, @Nullable BoundingBox clip) {
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < LENGTH; z++) {
                BlockPos pos = partPos(anchor, facing, x, z);
                if (clip != null && !contains(clip, pos)) continue;
                if (!level.getBlockState(pos).canBeReplaced()) return false;
            }
        }
        return true;
    }

    /**
     * Removes only cells that still hold a table block, so other blocks at those positions are
     * left alone.
     */
    private static void clear(Level level, BlockPos anchor, Direction facing, BlockPos excluded) {
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < LENGTH; z++) {
                BlockPos pos = partPos(anchor, facing, x, z);
                if (!pos.equals(excluded) && level.getBlockState(pos).is(WarBlocks.TABLE.get())) {
                    level.removeBlock(pos, false);
                }
            }
        }
    }

    /**
     * Corners are the parts with x of 0 or 3 and z of 0 or 7, which is four of the 32.
     */
    private static boolean corner(BlockState state) {
        int x = state.getValue(PART_X), z = state.getValue(PART_Z);
        return (x == 0 || x == WIDTH - 1) && (z == 0 || z == LENGTH - 1);
    }

    /**
     * All six bounds are inclusive.
     */
    private static boolean contains(BoundingBox clip, BlockPos pos) {
        return pos.getX() >= clip.minX() && pos.getX() <= clip.maxX()
                && pos.getY() >= clip.minY() && pos.getY() <= clip.maxY()
                && pos.getZ() >= clip.minZ() && pos.getZ() <= clip.maxZ();
    }
}
