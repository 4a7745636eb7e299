/*
 * A wooden-sounding block, backed by a NetherGranaryBlockEntity, that opens that block entity's
 * menu when a player uses it on the server. Three deferred registers under the murimcraft
 * namespace hold the block, its plain block item and the block entity type. None of them has any
 * effect until register attaches all three to the mod event bus. The type's supplier reads BLOCK
 * only when that registry event runs.
 */
package com.syrobex.murimcraft.village.nether;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Nether village's granary: a store that couriers fill with grain from the Overworld
 * ({@link NetherSupply}). It counts as a granary without any name marker.
 */
public final class NetherGranaryBlock extends BaseEntityBlock {

    /**
     * Built by simpleCodec from the block properties alone, so the block carries no other
     * serialized state; codec() returns it.
     */
    public static final MapCodec<NetherGranaryBlock> CODEC = simpleCodec(NetherGranaryBlock::new);

    /**
     * Each register only queues entries; they reach the game registries once register(modBus) has
     * been called.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

    public static final DeferredBlock<NetherGranaryBlock> BLOCK = BLOCKS.registerBlock(
            "nether_granary", NetherGranaryBlock::new,
            p -> p.mapColor(MapColor.NETHER).strength(2.5F).sound(SoundType.WOOD));
    public static final DeferredItem<?> ITEM = ITEMS.registerSimpleBlockItem(BLOCK);
    /**
     * The supplier runs during block entity type registration, after blocks are registered, so
     * BLOCK.get() resolves there; calling it earlier would fail.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NetherGranaryBlockEntity>> TYPE = ENTITIES
            .register("nether_granary", () -> new BlockEntityType<>(NetherGranaryBlockEntity::new, BLOCK.get()));

    /**
     * Used both by CODEC and by the BLOCK registration, which passes the properties built in its
     * lambda.
     */
    public NetherGranaryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /** Registers the block, its item and its block entity type. */
    public static void register(IEventBus modBus) {
        // Must be called during mod construction, before the registry events fire, or the block,
        // item and type never exist.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NetherGranaryBlockEntity(pos, state);
    }

    /**
     * MODEL makes the game draw the block's baked model.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** Opening the granary shows its store. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // The menu is opened only on the server, and only when the block entity at pos is a
        // granary; otherwise nothing happens.
        if (!level.isClientSide() && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof NetherGranaryBlockEntity granary) {
            sp.openMenu(granary);
        }
        // SUCCESS is returned on both sides, even when no menu opened, so the click counts as
        // handled.
        return InteractionResult.SUCCESS;
    }
}
