/*
 * Acts as one block of a multi-block tub: every state carries a Tub.PART, and placement, neighbour
 * updates, breaking, rotation, mirroring and shape all hand that part to the Tub helpers. A
 * placement goes ahead only where Tub.fits allows, and only the server lays down the surrounding
 * parts afterwards. Using any part with an empty hand sends a server player into the bath at the
 * tub's centre through Baths.enter.
 */
package com.syrobex.murimcraft.body;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The blood pool: a multi-block tub (see {@link Tub}) that always holds a blood bath of fixed
 * potency; it needs no filling or brewing and keeps no block entity (see {@link Baths}).
 */
public final class BloodPoolBlock extends Block {

    /**
     * One shape per tub part, built once by Tub.shapes from these numbers; getShape looks up the
     * state's part here on every call.
     */
    private static final Map<Tub.Part, VoxelShape> SHAPES = Tub.shapes(1, 1, 3, 12);

    public BloodPoolBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A fresh state is the centre part; the other parts get their values when Tub.placeParts
        // sets them after placement.
        registerDefaultState(stateDefinition.any().setValue(Tub.PART, Tub.Part.CENTER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(Tub.PART);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null refuses the placement outright when the tub does not fit at the clicked
        // spot.
        return Tub.fits(context) ? defaultBlockState() : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server sets the surrounding parts, so the client never places them itself.
        if (!level.isClientSide()) Tub.placeParts(level, pos, state);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        // A neighbour change is judged only by Tub, from this state, the side it came from and the
        // neighbour's new state; the level, position and random are not used.
        return Tub.updateShape(state, direction, neighbourState);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs before the base call, so Tub acts on the break before the usual destroy handling.
        Tub.preventDropFromCenter(level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // The part value is turned along with the block, so after a rotation each part still names
        // its place in the tub.
        return state.setValue(Tub.PART, state.getValue(Tub.PART).rotate(rotation));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(Tub.PART, state.getValue(Tub.PART).mirror(mirror));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(Tub.PART));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // The client answers SUCCESS at once; only the server decides whether the bath is entered.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Whichever part is used, the bath is entered at the tub's centre; a player who is not a
        // ServerPlayer or a refused entry yields PASS, so other handling may still run.
        return player instanceof ServerPlayer sp && Baths.enter(sp, Tub.center(state, pos))
                ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
