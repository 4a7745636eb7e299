/*
 * Defines and registers the holding totem block and its block entity type, and gives the block a
 * server-only ticker that hands each tick to the block entity. Both deferred registers must be
 * attached to the mod event bus through register before BLOCK or TYPE can be resolved.
 */
package com.syrobex.murimcraft.realm;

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
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Holding-conquest totem block — not corruption-totem. Unbreakable and immovable.
 */
public final class HoldingTotemBlock extends BaseEntityBlock {

	/**
	 * Rebuilds the block from its properties alone, since the block keeps no other constructor
	 * state.
	 */
	public static final MapCodec<HoldingTotemBlock> CODEC = simpleCodec(HoldingTotemBlock::new);

	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
	private static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

	/**
	 * A negative destroy strength makes the block unbreakable by mining, the huge explosion
	 * resistance keeps blasts from removing it, and the immovable push reaction stops pistons; it
	 * drops nothing and gives light level 9 in every state.
	 */
	public static final DeferredBlock<HoldingTotemBlock> BLOCK =
			BLOCKS.registerBlock("holding_totem", HoldingTotemBlock::new, properties -> properties
					.mapColor(MapColor.STONE)
					.strength(-1.0f, 3_600_000.0f)
					.sound(SoundType.STONE)
					.noLootTable()
					.pushReaction(PushReaction.IMMOVEABLE)
					.lightLevel(state -> 9));

	/**
	 * The entity type is valid only on this block; BLOCK.get() runs inside the supplier, so the
	 * block is looked up only when the entity type is registered.
	 */
	public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
			net.minecraft.world.level.block.entity.BlockEntityType<HoldingTotemBlockEntity>> TYPE =
			ENTITIES.register("holding_totem", () -> new net.minecraft.world.level.block.entity.BlockEntityType<>(
					HoldingTotemBlockEntity::new, BLOCK.get()));

	private static final VoxelShape SHAPE = box();

	private static VoxelShape box() {
		// Units are sixteenths of a block: one pixel in from each side and half a block tall.
		return Block.box(1, 0, 1, 15, 8, 15);
	}

	public HoldingTotemBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ENTITIES.register(modBus);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new HoldingTotemBlockEntity(pos, state);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPE;
	}

	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Clients get no ticker; on the server createTickerHelper gives the ticker only when the
		// asked-for type is TYPE, and null otherwise.
		return level.isClientSide() ? null : createTickerHelper(type, TYPE.get(),
				(lvl, pos, st, entity) -> HoldingTotemBlockEntity.serverTick(lvl, pos, st, entity));
	}
}
