/*
 * Defines the sect chest block and registers its block, item and block entity type itself. When a
 * server player places it, the position goes to ClaimService.placeChest, and opening it on the
 * server first calls ClaimService.deliverTo for the chest's entity and then opens that entity as a
 * menu. All three registers attach to the mod bus in register. TYPE's supplier calls BLOCK.get(),
 * so it can only run once the block has been registered.
 */
package com.syrobex.murimcraft.claim;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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

import org.jspecify.annotations.Nullable;

/**
 * The sect chest: placed by a sect member it is bound to the sect as the chest its claims pay
 * into ({@link ClaimService#placeChest}); opening it first takes delivery of what is owed.
 */
public final class SectChestBlock extends BaseEntityBlock {

    public static final MapCodec<SectChestBlock> CODEC = simpleCodec(SectChestBlock::new);

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");
    /**
     * A plain DeferredRegister keyed on the block entity type registry, since block entity types
     * have no dedicated register helper like Blocks and Items.
     */
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

    /**
     * strength(2.5F) sets both hardness and blast resistance to 2.5.
     */
    public static final DeferredBlock<SectChestBlock> BLOCK = BLOCKS.registerBlock(
            "sect_chest", SectChestBlock::new,
            p -> p.mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD));
    public static final DeferredItem<?> ITEM = ITEMS.registerSimpleBlockItem(BLOCK);
    /**
     * The type accepts only this block, so a SectChestBlockEntity is valid only inside a sect
     * chest.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SectChestBlockEntity>> TYPE = ENTITIES
            .register("sect_chest", () -> new BlockEntityType<>(SectChestBlockEntity::new, BLOCK.get()));

    public SectChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /** Registers the block, its item and its block entity type. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SectChestBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The placing player's sect takes the chest as its own. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The chest is bound only on the server and only when a ServerPlayer places it; a
        // placement by anything else leaves it unbound.
        if (placer instanceof ServerPlayer player && level instanceof ServerLevel server) {
            ClaimService.placeChest(player, server, pos);
        }
    }

    /** Opening the chest first takes delivery of the haul owed, then shows its slots. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // On the client, or when the entity is missing, nothing is opened, yet SUCCESS is still
        // returned, so the use is consumed on both sides.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof SectChestBlockEntity chest) {
            // Delivery runs before the menu opens, so the first view already holds what was owed.
            ClaimService.deliverTo(server, chest);
            // The chest entity itself is the menu provider, so the menu shows its slots.
            sp.openMenu(chest);
        }
        return InteractionResult.SUCCESS;
    }
}
