/*
 * A stateless block whose only override is a fixed jar-sized shape.
 */
package com.syrobex.murimcraft.body;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The iron-sand jar: struck bare-handed it trains the palms ({@link SectTraining#ironSand}). */
public final class IronSandJarBlock extends Block {

    /**
     * In sixteenths of a block: 12 wide and deep, centred with a 2-pixel gap on each side, and 14
     * high, leaving the top 2 pixels open.
     */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 14, 14);

    public IronSandJarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
