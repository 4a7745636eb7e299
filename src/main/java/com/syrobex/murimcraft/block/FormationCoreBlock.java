/*
 * Adds no behaviour of its own beyond creating a FormationCoreBlockEntity for each position where
 * the block is placed.
 */
package com.syrobex.murimcraft.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The heart of a formation; it holds a {@link FormationCoreBlockEntity}. */
public class FormationCoreBlock extends Block implements EntityBlock {

    public FormationCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Builds a new entity for each call, bound to the given position and state.
        return new FormationCoreBlockEntity(pos, state);
    }
}
