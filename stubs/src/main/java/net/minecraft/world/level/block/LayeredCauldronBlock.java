// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Cauldron filled from 1 to 3 and full at 3; lowering from 1 leaves a plain cauldron. Unlike the
 * real class, lowering emits no block-change game event.
 */
public class LayeredCauldronBlock extends AbstractCauldronBlock {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_CAULDRON;

    public LayeredCauldronBlock(BlockBehaviour.Properties properties, CauldronInteraction.Dispatcher interactions) {
        super(properties, interactions);
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LEVEL);
    }

    @Override
    public boolean isFull(BlockState state) {
        return state.getValue(LEVEL) == 3;
    }

    /** One level less; the last level leaves an empty cauldron. */
    public static void lowerFillLevel(BlockState state, Level level, BlockPos pos) {
        int next = state.getValue(LEVEL) - 1;
        BlockState to = next == 0 ? Blocks.CAULDRON.defaultBlockState() : state.setValue(LEVEL, next);
        level.setBlockAndUpdate(pos, to);
    }
}
