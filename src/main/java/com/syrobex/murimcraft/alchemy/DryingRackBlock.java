/*
 * Defines the drying rack block, whose state holds how many herbs hang and whether they are dry,
 * and which passes every use to the DryingRackBlockEntity at its position. A held item that
 * HerbPrep.dryable accepts goes to the entity's hang method. Any other item is sent back through
 * the empty-hand path, which calls take. Only the server gets a ticker, so drying advances in
 * DryingRackBlockEntity.serverTick, and clients learn of it only through the HERBS and DRIED
 * properties.
 */
package com.syrobex.murimcraft.alchemy;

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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The drying rack: raw herbs hang on it ({@link DryingRackBlockEntity}) until they dry. The state
 * shows how many hang and whether all of them are dry.
 */
public class DryingRackBlock extends BaseEntityBlock {

    public static final MapCodec<DryingRackBlock> CODEC = simpleCodec(DryingRackBlock::new);

    /**
     * The upper bound is read from DryingRackBlockEntity.SLOTS, so the property covers every count
     * from an empty rack to a full one; with SLOTS of 4 it would have the five values 0 to 4.
     */
    public static final IntegerProperty HERBS = IntegerProperty.create("herbs", 0, DryingRackBlockEntity.SLOTS);
    public static final BooleanProperty DRIED = BooleanProperty.create("dried");

    public DryingRackBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly placed rack starts empty and not dried, matching an entity with no herbs hung.
        registerDefaultState(stateDefinition.any().setValue(HERBS, 0).setValue(DRIED, false));
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here, because setValue in the constructor throws for a
        // property missing from the definition.
        builder.add(HERBS, DRIED);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DryingRackBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The client gets no ticker at all; on the server, createTickerHelper still returns null
        // when the type passed in is not ProcessingBlocks.RACK_TYPE.
        return level.isClientSide() ? null
                : createTickerHelper(type, ProcessingBlocks.RACK_TYPE.get(), DryingRackBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Only a raw herb is hung; anything else acts as an empty hand and takes down.
        if (!HerbPrep.dryable(stack)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // When the entity at pos is missing or of another class, PASS gives up the interaction
        // instead of hanging anything.
        return level.getBlockEntity(pos) instanceof DryingRackBlockEntity rack
                ? rack.hang(player, stack) : InteractionResult.PASS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The same fallback applies to taking down, so an empty hand on a rack without its entity
        // does nothing.
        return level.getBlockEntity(pos) instanceof DryingRackBlockEntity rack
                ? rack.take(player) : InteractionResult.PASS;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The rack is drawn from its block model in every state.
        return RenderShape.MODEL;
    }
}
