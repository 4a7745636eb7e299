/*
 * Defines the artifact rack, a facing block that implements EntityBlock directly instead of
 * extending BaseEntityBlock, so it builds its ticker by hand. A held item goes to
 * ArtifactHomes.lay and an empty hand to ArtifactHomes.use, each only on the server, with a
 * ServerPlayer and the ArtifactRackBlockEntity at the position. On the client both handlers return
 * SUCCESS at once and change nothing.
 */
package com.syrobex.murimcraft.forge.artifact;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The artifact rack: a blade stands on it ({@link ArtifactRackBlockEntity}). An empty hand takes
 * the blade, or draws what the rack's home owes ({@link ArtifactHomes#use}); a held blade is laid
 * on an empty rack ({@link ArtifactHomes#lay}).
 */
public final class ArtifactRackBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<ArtifactRackBlock> CODEC = simpleCodec(ArtifactRackBlock::new);

    public ArtifactRackBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default; placement replaces it with the direction facing the placer.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be declared, or the constructor's setValue would throw.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Front faces the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // One rack entity is created per placed rack.
        return new ArtifactRackBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Without BaseEntityBlock there is no createTickerHelper, so the type is compared by
        // identity with Artifacts.RACK_TYPE; that match is what makes the unchecked cast hold,
        // since T is then ArtifactRackBlockEntity. The client always gets null.
        return level.isClientSide() || type != Artifacts.RACK_TYPE.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<ArtifactRackBlockEntity>) ArtifactRackBlockEntity::serverTick;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Only an empty stack is rerouted to the empty-hand path.
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The client answers SUCCESS without waiting for the server's decision.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        // SUCCESS_SERVER when lay accepts the blade, SUCCESS otherwise; both consume the use, so a
        // held item that lay refuses never falls through to ArtifactHomes.use.
        return player instanceof ServerPlayer sp && server.getBlockEntity(pos) instanceof ArtifactRackBlockEntity rack
                && ArtifactHomes.lay(server, rack, sp, hand) ? InteractionResult.SUCCESS_SERVER : InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The client only reports success; the server does the work.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        // Missing entity or non-server player means nothing happens, but SUCCESS_SERVER is still
        // returned below.
        if (player instanceof ServerPlayer sp && server.getBlockEntity(pos) instanceof ArtifactRackBlockEntity rack)
            ArtifactHomes.use(server, rack, sp);
        return InteractionResult.SUCCESS_SERVER;
    }
}
