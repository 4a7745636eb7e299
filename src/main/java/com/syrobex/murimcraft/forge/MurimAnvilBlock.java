/*
 * Defines the smith's anvil block, whose state holds a working flag and whose behaviour lives in
 * MurimAnvilBlockEntity. A use with an item in hand goes to the entity's useWith with the hand and
 * stack; an empty hand is sent through useWithoutItem to useEmpty. Both client and server get a
 * ticker bound to SmithyBlocks.ANVIL_TYPE, clientTick and serverTick respectively.
 */
package com.syrobex.murimcraft.forge;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/** The smith's anvil: billets from the hearth are hammered on it ({@link MurimAnvilBlockEntity}). The state shows a piece being worked. */
public class MurimAnvilBlock extends BaseEntityBlock {

    public static final MapCodec<MurimAnvilBlock> CODEC = simpleCodec(MurimAnvilBlock::new);

    /**
     * The block only declares the flag and starts it false; anything that sets it true must do so
     * through the level's block state.
     */
    public static final BooleanProperty WORKING = BooleanProperty.create("working");

    public MurimAnvilBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new anvil starts with no piece being worked.
        registerDefaultState(stateDefinition.any().setValue(WORKING, false));
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // WORKING must be registered here for the constructor's setValue to succeed.
        builder.add(WORKING);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MurimAnvilBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Unlike the drying rack, the anvil's entity also ticks on the client; each helper returns
        // null if type is not ANVIL_TYPE.
        return level.isClientSide()
                ? createTickerHelper(type, SmithyBlocks.ANVIL_TYPE.get(), MurimAnvilBlockEntity::clientTick)
                : createTickerHelper(type, SmithyBlocks.ANVIL_TYPE.get(), MurimAnvilBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty stack is rerouted, so useWith always receives an item.
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // PASS when the anvil entity is not present at pos.
        return level.getBlockEntity(pos) instanceof MurimAnvilBlockEntity be
                ? be.useWith(player, hand, stack) : InteractionResult.PASS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The empty-hand path needs the same entity and otherwise passes.
        return level.getBlockEntity(pos) instanceof MurimAnvilBlockEntity be
                ? be.useEmpty(player) : InteractionResult.PASS;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The anvil is drawn from its block model.
        return RenderShape.MODEL;
    }
}
