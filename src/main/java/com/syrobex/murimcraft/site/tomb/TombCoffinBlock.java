/*
 * A facing, open-or-closed stone block whose contents and opening logic live in its TombCoffin
 * block entity. Placement turns the foot toward the placer, and a server-side click with an empty
 * hand passes the ServerPlayer to the block entity's open method. openLook is a static helper that
 * plays the first-opening sound and particles at the block's top centre.
 */
package com.syrobex.murimcraft.site.tomb;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The tomb's coffin: a stone coffin facing its entrance, holding a {@link TombCoffin}
 * with the tomb's deposit. A click opens it for the player; once opened it stays open.
 */
public class TombCoffinBlock extends Block implements EntityBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public TombCoffinBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces south and is closed; getStateForPlacement sets only FACING, so a
        // placed coffin starts closed from this default.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the setValue calls in the constructor and in
        // placement would fail.
        builder.add(FACING, OPEN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The foot faces the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TombCoffin(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The client answers SUCCESS without touching the block entity, so the click counts on
        // both sides while only the server opens the coffin.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof TombCoffin coffin) {
            coffin.open(sp);
            return InteractionResult.SUCCESS;
        }
        // Reached when the player is not a ServerPlayer or the block entity at pos is missing or
        // of another type.
        return InteractionResult.PASS;
    }

    /** The lid grinding aside and the tomb's air escaping, as the coffin is first opened. */
    public static void openLook(ServerLevel level, BlockPos pos) {
        double x = pos.getX() + 0.5, y = pos.getY() + 1.0, z = pos.getZ() + 0.5;
        // A null player sends the sound to everyone nearby, the opener included; pitch 0.5 makes
        // the grind lower and slower.
        level.playSound(null, x, y, z, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1.0F, 0.5F);
        // Particles rise from y plus 1.0, the coffin's top face: 12 soul and 8 smoke, spread a few
        // tenths of a block.
        level.sendParticles(ParticleTypes.SOUL, x, y, z, 12, 0.4, 0.3, 0.4, 0.02);
        level.sendParticles(ParticleTypes.SMOKE, x, y, z, 8, 0.3, 0.2, 0.3, 0.01);
    }
}
