/*
 * Defines the notice board, a wooden block facing one horizontal direction with a
 * NoticeBoardBlockEntity, and registers the block and its entity type itself, though no block
 * item. A use on the server calls NoticeBoards.open with the player and the board's position.
 * Since the board has no useItemOn of its own, the inherited one lets a held item reach
 * useWithoutItem as well. It has no ticker.
 */
package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/** A notice board: a wooden board facing its reader; using it opens its slips ({@link NoticeBoards#open}). */
public final class NoticeBoardBlock extends BaseEntityBlock {
    public static final MapCodec<NoticeBoardBlock> CODEC = simpleCodec(NoticeBoardBlock::new);

    /**
     * Uses the vanilla horizontal facing property, so only north, south, east and west are
     * possible.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Both registers are attached to the mod bus through register(), or BLOCK and TYPE never resolve. */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
    /**
     * Entity types go in a plain DeferredRegister keyed on the block entity type registry.
     */
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

    /**
     * Wood colour and sound, hardness and resistance 2.5, and noOcclusion so the board does not
     * hide its neighbours' faces.
     */
    public static final DeferredBlock<NoticeBoardBlock> BLOCK = BLOCKS.registerBlock("notice_board",
            NoticeBoardBlock::new, p -> p.mapColor(MapColor.WOOD).strength(2.5f).sound(SoundType.WOOD).noOcclusion());

    /**
     * The supplier calls BLOCK.get(), so the type can only be built after the block is registered,
     * and it accepts only this block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NoticeBoardBlockEntity>> TYPE =
            ENTITIES.register("notice_board", () -> new BlockEntityType<>(NoticeBoardBlockEntity::new, BLOCK.get()));

    public NoticeBoardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is replaced at placement by the direction facing the placer.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * Call once while the mod is constructed; both registers must be attached for BLOCK and TYPE
     * to resolve.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ENTITIES.register(modBus);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be in the definition for the constructor and getStateForPlacement to set it.
        builder.add(FACING);
    }

    /** The board faces whoever places it. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking north gets NORTH from getHorizontalDirection, so the board is set
        // facing SOUTH, toward that player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each board gets its own entity.
        return new NoticeBoardBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The board is drawn from its block model.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only a ServerPlayer opens the slips; on the client the call still returns SUCCESS and
        // nothing opens.
        if (player instanceof ServerPlayer sp) NoticeBoards.open(sp, pos);
        return InteractionResult.SUCCESS;
    }
}
