package com.syrobex.murimcraft.world.formation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A formation flag: a pole that marks one slot of a formation's pattern around its core. */
public class FormationFlagBlock extends Block {

    /** The pole, two pixels wide. */
    private static final VoxelShape POLE = Block.column(4, 0, 16);

    public FormationFlagBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Same shape for every state; with no collision override it is also what entities collide
        // with.
        return POLE;
    }
}
