/*
 * Registers the trap block and its block entity type under the "murimcraft" namespace through two
 * deferred registers, and gives each placed block a TangTrapBlockEntity that keeps the trap's
 * data. The mod event bus must be passed to register so both registers are attached. TYPE's
 * supplier calls BLOCK.get(), so it relies on the block entry having been registered first.
 * Because the block has no shape, no collision, no loot and no ticker, it does nothing by itself;
 * anything the trap does has to be driven by code that reads its block entity.
 */
package com.syrobex.murimcraft.tang;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * A placed Tang trap. Invisible (`RenderShape.INVISIBLE`), with an empty shape and no collision,
 * so nothing can stand on it; its state lives in {@link TangTrapBlockEntity}.
 */
public final class TangTrapBlock extends BaseEntityBlock {
	/**
	 * simpleCodec rebuilds the block from its Properties alone, since the block carries no other
	 * construction data; codec() hands this back.
	 */
	public static final MapCodec<TangTrapBlock> CODEC = simpleCodec(TangTrapBlock::new);

	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
	private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

	/**
	 * noLootTable means breaking it drops nothing, and the low strength of 0.2 makes it break
	 * almost at once; noOcclusion keeps the faces of neighbouring blocks rendered around it.
	 */
	public static final DeferredBlock<TangTrapBlock> BLOCK = BLOCKS.registerBlock("tang_trap",
			TangTrapBlock::new, properties -> properties.mapColor(MapColor.COLOR_GREEN).strength(0.2F)
					.sound(SoundType.METAL).noOcclusion().noCollision().noLootTable());

	/**
	 * BLOCK is the only valid block for this type, so a TangTrapBlockEntity is accepted only at a
	 * tang_trap block.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TangTrapBlockEntity>> TYPE =
			ENTITIES.register("tang_trap", () -> new BlockEntityType<>(TangTrapBlockEntity::new, new Block[]{BLOCK.get()}));

	public TangTrapBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	/**
	 * Both registers must be attached here during mod setup, or BLOCK and TYPE never resolve.
	 */
	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ENTITIES.register(modBus);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// The new entity holds default values until init is called on it at placement.
		return new TangTrapBlockEntity(pos, state);
	}

	/** The trap block itself is never rendered. */
	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	/** No shape: the trap cannot be targeted or stood on. */
	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return Shapes.empty();
	}

	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		return null; // traps are not ticked
	}
}
