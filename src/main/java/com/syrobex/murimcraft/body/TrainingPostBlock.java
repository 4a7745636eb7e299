/*
 * Defines the wooden training post, a thin column facing one horizontal direction with no block
 * entity, and registers the block and its item itself. BLOCKS and ITEMS are filled as the class
 * loads, but BLOCK and ITEM only resolve once register has attached both registers to the mod
 * event bus. On placement the post turns its front toward the player who sets it.
 */
package com.syrobex.murimcraft.body;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The wooden training post: struck bare-handed it trains the body, and a row of them makes the
 * wooden lane ({@link BodyTraining}, {@link SectTraining}). It faces the one who set it up.
 */
public final class TrainingPostBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<TrainingPostBlock> CODEC = simpleCodec(TrainingPostBlock::new);

    /**
     * A column 8 pixels square, from 4 to 12 on x and z, and a full 16 pixels tall.
     */
    private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 16, 12);

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");

    /**
     * Wood map colour, hardness 2.0, blast resistance 3.0 and wood sounds; noOcclusion stops the
     * post hiding its neighbours' faces, since it fills only part of its cell.
     */
    public static final DeferredBlock<TrainingPostBlock> BLOCK = BLOCKS.registerBlock("training_post",
            TrainingPostBlock::new, p -> p.mapColor(MapColor.WOOD).strength(2.0f, 3.0f).sound(SoundType.WOOD)
                    .noOcclusion());
    /**
     * The block item places this block with no extra behaviour.
     */
    public static final DeferredItem<?> ITEM = ITEMS.registerSimpleBlockItem(BLOCK);

    public TrainingPostBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default; getStateForPlacement replaces it with the placer's direction.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /**
     * Must be called once while the mod is being constructed, because a DeferredRegister cannot be
     * attached to a second bus.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be in the definition, or the constructor's setValue would throw.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Front faces the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every facing uses the same box, since the column is symmetric about the block's centre.
        return SHAPE;
    }
}
