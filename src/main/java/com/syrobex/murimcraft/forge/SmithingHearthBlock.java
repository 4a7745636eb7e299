/*
 * Defines the smithing hearth block, whose state holds only a lit flag and whose behaviour lives
 * in SmithingHearthBlockEntity. A held item is handed to useWith with the hand and stack; an empty
 * hand goes through useWithoutItem to useEmpty. The entity ticks on both sides through
 * SmithyBlocks.HEARTH_TYPE, clientTick on the client and serverTick on the server.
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

/** The smithing hearth: fuel and billets go in, and it heats them while lit ({@link SmithingHearthBlockEntity}). */
public class SmithingHearthBlock extends BaseEntityBlock {

    public static final MapCodec<SmithingHearthBlock> CODEC = simpleCodec(SmithingHearthBlock::new);

    /**
     * The block declares the flag and starts it false; changing it is left to whatever updates the
     * block state.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public SmithingHearthBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed hearth is unlit.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // LIT must be in the definition, or the constructor's setValue would throw.
        builder.add(LIT);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // One hearth entity is created per placed block.
        return new SmithingHearthBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Both sides receive a ticker; createTickerHelper returns null only when type is not
        // HEARTH_TYPE.
        return level.isClientSide()
                ? createTickerHelper(type, SmithyBlocks.HEARTH_TYPE.get(), SmithingHearthBlockEntity::clientTick)
                : createTickerHelper(type, SmithyBlocks.HEARTH_TYPE.get(), SmithingHearthBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Only non-empty stacks reach useWith; an empty one takes the useEmpty path instead.
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // With no hearth entity at pos the interaction passes.
        return level.getBlockEntity(pos) instanceof SmithingHearthBlockEntity be
                ? be.useWith(player, hand, stack) : InteractionResult.PASS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Same entity check on the empty-hand path.
        return level.getBlockEntity(pos) instanceof SmithingHearthBlockEntity be
                ? be.useEmpty(player) : InteractionResult.PASS;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn from its block model in both lit states.
        return RenderShape.MODEL;
    }
}
