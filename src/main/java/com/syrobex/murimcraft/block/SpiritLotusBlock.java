/*
 * A flower-type herb block that accepts the ground its parent accepts, and can also sit on water,
 * ice or frosted ice as long as the spot above that ground holds no fluid. Its codec rebuilds the
 * block from its properties alone.
 */
package com.syrobex.murimcraft.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class SpiritLotusBlock extends WildHerbBlock {

    public static final MapCodec<SpiritLotusBlock> CODEC = simpleCodec(SpiritLotusBlock::new);

    public SpiritLotusBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public MapCodec<? extends FlowerBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        // Here pos is the ground block. Water under air passes, but water under more water fails,
        // so the lotus can rest on a surface and never on a submerged block. Any other ground
        // falls through to the parent rule.
        FluidState fluid = level.getFluidState(pos);
        if (fluid.getType() == Fluids.WATER || state.is(Blocks.ICE) || state.is(Blocks.FROSTED_ICE)) {
            FluidState fluidAbove = level.getFluidState(pos.above());
            return fluidAbove.getType() == Fluids.EMPTY;
        }
        return super.mayPlaceOn(state, level, pos);
    }
}
