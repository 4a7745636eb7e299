/*
 * Registers one block whose single state property is a horizontal facing, set at placement so the
 * block faces back toward whoever placed it. BLOCK resolves only after register(modBus) hands the
 * deferred register to the mod event bus; the constructor, state definition and placement all rely
 * on FACING.
 */
package com.syrobex.murimcraft.tang;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/** The spirit tablet of Tang Bo that stands in the Tang hall, facing the hall. */
public final class TangBoTabletBlock extends Block {
	/**
	 * Vanilla's horizontal facing, so only north, east, south and west occur.
	 */
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

	/** register(modBus) must run for BLOCK to resolve. */
	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");

	public static final DeferredBlock<TangBoTabletBlock> BLOCK = BLOCKS.registerBlock("tang_bo_tablet",
			TangBoTabletBlock::new, properties -> properties.mapColor(MapColor.COLOR_BLACK).strength(2.0F)
					.sound(SoundType.WOOD).noOcclusion());

	public TangBoTabletBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// North is the facing of any state that placement does not set.
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// Without this, the setValue calls on FACING would throw, since the property would not be
		// part of the state definition.
		builder.add(FACING);
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		// A player looking east places the block facing west, toward them.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}
}
