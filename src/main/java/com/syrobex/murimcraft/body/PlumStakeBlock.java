/*
 * A stateless block whose only override is a narrow fixed shape.
 */
package com.syrobex.murimcraft.body;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A plum-blossom stake: a narrow post to step between ({@link SectTraining}). */
public final class PlumStakeBlock extends Block {

    /**
     * A post 6 pixels square, centred with 5 pixels free on each side, and the full 16 pixels
     * tall.
     */
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 16, 11);

    public PlumStakeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
