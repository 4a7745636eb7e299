/*
 * A block that carries a FormationCore block entity and routes player actions to it on the server.
 * When a player places it, touch is called on the new core with that player. A click without an
 * item on the server hands the level, position, core and player to Formations.use. The server
 * ticker runs FormationCore::serverTick, but only for the core's own entity type. The client never
 * ticks the core, and it reports clicks as handled without acting on them.
 */
package com.syrobex.murimcraft.world.formation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The formation core block: holds a {@link FormationCore}, which the placer
 * claims; a click previews, starts or stops a formation (see {@link Formations#use}).
 */
public class FormationCoreBlock extends Block implements EntityBlock {

    public FormationCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FormationCore(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // A null or non-player placer, or a block entity that is not a FormationCore, leaves the
        // core as it was created, with no touch.
        super.setPlacedBy(level, pos, state, placer, stack);
        // The placer becomes the owner of the new core.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof FormationCore core) {
            core.touch(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The client only reports SUCCESS; all work on the formation happens in the server branch
        // below.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof FormationCore core) {
            Formations.use(server, pos, core, sp);
            return InteractionResult.SUCCESS;
        }
        // PASS is returned when the level or player is not a server type or the entity here is not
        // a FormationCore, so the click goes on to other handling.
        return InteractionResult.PASS;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // No ticker is returned on the client or for any other entity type. This keeps the
        // unchecked cast below applied only to the core's own type.
        if (level.isClientSide() || type != Formations.CORE_ENTITY.get()) return null;
        return (BlockEntityTicker<T>) (BlockEntityTicker<FormationCore>) FormationCore::serverTick;
    }
}
