package com.syrobex.murimcraft.alchemy;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** A wild herb that grows under water: it stands in a water source on a solid floor. */
public class AquaticHerbBlock extends WildHerbBlock {

    public AquaticHerbBlock(BlockBehaviour.Properties properties) {
        // The form is fixed to aquatic, so every block of this class grows only under water.
        super(properties, Herb.Form.AQUATIC);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // Always a still water source, whatever the state: the herb carries its own water and
        // needs no waterlogged property.
        return Fluids.WATER.getSource(false);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Only under water: worldgen writes it into a water column, which its own fluid then keeps.
        return super.canSurvive(state, level, pos)
                && (level.getFluidState(pos).is(FluidTags.WATER) || level.getBlockState(pos).is(this));
    }
}
