package com.syrobex.murimcraft.alchemy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A wild herb plant of one species. Its {@link #BRACKET} is the plant's age bracket, rolled at
 * worldgen and read at harvest; every plant carries a {@link RareHerbBlockEntity} (worldgen drops it
 * below bracket 3). Where it may stand follows its {@link Herb.Form}: cave-drip herbs hang from a
 * ceiling, the rest stand on a solid floor.
 */
public class WildHerbBlock extends Block implements EntityBlock {

    /** The age bracket, 0 to {@link HerbAge#MAX}. */
    public static final IntegerProperty BRACKET = IntegerProperty.create("bracket", 0, HerbAge.MAX);

    /**
     * Sizes are in sixteenths of a block: a 10-by-10 footprint, 12 high, resting on the floor.
     */
    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 12, 13);
    /**
     * The hanging shape reaches the top face (16) and drops 10 to y = 6, so it sits against a
     * ceiling.
     */
    private static final VoxelShape HANGING = Block.box(4, 6, 4, 12, 16, 12);

    private final Herb.Form form;

    public WildHerbBlock(BlockBehaviour.Properties properties, Herb.Form form) {
        super(properties);
        this.form = form;
        // A newly placed plant starts at bracket 1, not 0.
        registerDefaultState(stateDefinition.any().setValue(BRACKET, 1));
    }

    public Herb.Form form() {
        return form;
    }

    /** The glow of old plants: none below bracket 3, then brighter with each bracket. */
    public static int lightOf(BlockState state) {
        int bracket = state.getValue(BRACKET);
        // Bracket 3 gives light 3 and bracket 4 gives 6; each further bracket adds 3.
        return bracket < 3 ? 0 : (bracket - 2) * 3;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BRACKET);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every state gets a block entity, whatever its bracket.
        return new RareHerbBlockEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return form == Herb.Form.CAVE_DRIP ? HANGING : SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // A cave-drip herb needs a sturdy downward face on the block above it.
        if (form == Herb.Form.CAVE_DRIP) {
            BlockPos above = pos.above();
            return level.getBlockState(above).isFaceSturdy(level, above, Direction.DOWN);
        }
        BlockPos below = pos.below();
        // Every other form needs a sturdy upward face on the block below it.
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    /**
     * Support is checked on every neighbour change, whichever direction changed.
     */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        // A plant that lost its footing pops off.
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }
}
