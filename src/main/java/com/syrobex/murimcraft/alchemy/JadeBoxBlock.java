/*
 * Defines the jade box block, which has no state properties and no ticker and passes each use to
 * the JadeBoxBlockEntity at its position. A held HerbItem goes to the entity's put method. Any
 * other item is redirected by TRY_WITH_EMPTY_HAND to useWithoutItem, and from there to take,
 * exactly as an empty hand would be.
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/** The jade box: herbs are laid in it and taken out again ({@link JadeBoxBlockEntity}). */
public class JadeBoxBlock extends BaseEntityBlock {

    public static final MapCodec<JadeBoxBlock> CODEC = simpleCodec(JadeBoxBlock::new);

    public JadeBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new JadeBoxBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The test is on the item's class, not on its preparation, so any HerbItem, dried or raw,
        // is offered to put.
        if (!(stack.getItem() instanceof HerbItem)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // PASS when no box entity sits at pos, so nothing is put in or taken out.
        return level.getBlockEntity(pos) instanceof JadeBoxBlockEntity box
                ? box.put(player, stack) : InteractionResult.PASS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        return level.getBlockEntity(pos) instanceof JadeBoxBlockEntity box
                ? box.take(player) : InteractionResult.PASS;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The box is drawn from its block model.
        return RenderShape.MODEL;
    }
}
