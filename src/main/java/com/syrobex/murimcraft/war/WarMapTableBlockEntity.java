/*
 * Block entity type that newBlockEntity creates only for the table's anchor part; it declares no
 * fields or behaviour of its own.
 */
package com.syrobex.murimcraft.war;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** 탁자의 기준 조각에만 붙는 블록엔티티. */
public final class WarMapTableBlockEntity extends BlockEntity {
    public WarMapTableBlockEntity(BlockPos pos, BlockState state) {
        super(WarBlocks.TABLE_ENTITY.get(), pos, state);
    }
}
