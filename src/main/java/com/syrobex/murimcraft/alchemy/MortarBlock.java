/*
 * Grinds one item per use from the stack in hand into powder and hands the powder to the player,
 * keeping no state of its own; HerbPrep decides what can be ground and marks the result as powder.
 */
package com.syrobex.murimcraft.alchemy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The mortar: a herb used on it is ground to powder, one at a time. It keeps nothing. */
public class MortarBlock extends Block {

    /**
     * An 8 by 8 footprint centred on the block, from 4 to 12 on x and z, and 6 pixels tall.
     */
    private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 6, 12);

    public MortarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // TRY_WITH_EMPTY_HAND lets the block's empty-hand use run instead.
        if (!HerbPrep.grindable(stack)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The client changes nothing; the server does the grinding.
        if (!(player instanceof ServerPlayer)) return InteractionResult.SUCCESS;
        // Only one item becomes powder, so a stack of 10 yields one powder and leaves 9.
        ItemStack powder = HerbPrep.with(stack.copyWithCount(1), HerbPrep.POWDER);
        // A player with infinite materials keeps the item and still receives powder.
        if (!player.hasInfiniteMaterials()) stack.shrink(1);
        // What does not fit in the inventory is dropped at the player.
        if (!player.getInventory().add(powder)) player.drop(powder, false, Prediction.PREDICTED);
        level.playSound(null, pos, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.6f, 1.4f);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
