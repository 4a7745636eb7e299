/*
 * Block entity with no fields or behavior of its own; its constructor binds every instance to the
 * FORMATION_CORE type from HPBlockEntities at the given position and state.
 */
package com.syrobex.murimcraft.block;

import com.syrobex.murimcraft.registry.HPBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class FormationCoreBlockEntity extends BlockEntity {

    public FormationCoreBlockEntity(BlockPos pos, BlockState state) {
        super(HPBlockEntities.FORMATION_CORE.get(), pos, state);
    }
}
