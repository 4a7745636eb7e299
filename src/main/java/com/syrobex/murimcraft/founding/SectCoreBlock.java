package com.syrobex.murimcraft.founding;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Sect Core block. It is set down through {@link SectCoreItem}; a player breaking it hands the
 * spot to {@link Founding#broken}, which drops the reservation and the owning sect's place.
 */
public final class SectCoreBlock extends Block {

    public SectCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The block's normal breaking runs first, and its returned state passes through unchanged.
        // The ledger update only adds to it.
        BlockState result = super.playerWillDestroy(level, pos, state, player);
        // Only the server keeps the ledger; the client just breaks the block.
        if (player instanceof ServerPlayer breaker) {
            // playerWillDestroy runs only for breaks made by a player, so other removals of the
            // block never reach Founding.broken.
            Founding.broken(breaker, pos);
        }
        return result;
    }
}
