/*
 * Declares the alchemy processing blocks through deferred registers under the murimcraft
 * namespace: three blocks, one block item each and block entity types for the drying rack and jade
 * box only. The block items are queued on AlchemyItems.ITEMS, so register here attaches only the
 * block and block entity registers to the mod bus.
 */
package com.syrobex.murimcraft.alchemy;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The processing instruments: the drying rack ({@link DryingRackBlock}),
 * the mortar ({@link MortarBlock}) and the jade box ({@link JadeBoxBlock}),
 * with their block items and block entity types.
 */
public final class ProcessingBlocks {
    private ProcessingBlocks() {
    }

    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

    /**
     * Single-argument strength sets hardness and blast resistance both to 0.8; noOcclusion stops
     * the block from hiding neighbouring faces, as the rack is not a full cube.
     */
    public static final DeferredBlock<DryingRackBlock> DRYING_RACK = BLOCKS.registerBlock("drying_rack",
            DryingRackBlock::new, p -> p.mapColor(MapColor.PLANT).strength(0.8f)
                    .sound(SoundType.BAMBOO).noOcclusion());
    /** 研钵: the mortar. */
    public static final DeferredBlock<MortarBlock> MORTAR = BLOCKS.registerBlock("mortar",
            MortarBlock::new, p -> p.mapColor(MapColor.STONE).strength(1.5f, 4f)
                    .sound(SoundType.STONE).noOcclusion().requiresCorrectToolForDrops());
    /** 聚灵盒: the jade box. */
    public static final DeferredBlock<JadeBoxBlock> JADE_BOX = BLOCKS.registerBlock("jade_box",
            JadeBoxBlock::new, p -> p.mapColor(MapColor.EMERALD).strength(1.5f, 6f)
                    .sound(SoundType.AMETHYST).noOcclusion());

    /**
     * Each block item is tied to its DeferredBlock, so it is created from the block once that
     * block has been registered.
     */
    public static final DeferredHolder<Item, ? extends Item> DRYING_RACK_ITEM =
            AlchemyItems.ITEMS.registerSimpleBlockItem(DRYING_RACK);
    public static final DeferredHolder<Item, ? extends Item> MORTAR_ITEM =
            AlchemyItems.ITEMS.registerSimpleBlockItem(MORTAR);
    public static final DeferredHolder<Item, ? extends Item> JADE_BOX_ITEM =
            AlchemyItems.ITEMS.registerSimpleBlockItem(JADE_BOX);

    /**
     * The supplier resolves DRYING_RACK.get() only when block entity types are registered, which
     * NeoForge does after blocks, so the block already exists; the mortar has no block entity type
     * here.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DryingRackBlockEntity>> RACK_TYPE =
            ENTITIES.register("drying_rack", () -> new BlockEntityType<>(DryingRackBlockEntity::new, DRYING_RACK.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<JadeBoxBlockEntity>> JADE_BOX_TYPE =
            ENTITIES.register("jade_box", () -> new BlockEntityType<>(JadeBoxBlockEntity::new, JADE_BOX.get()));

    /**
     * Must be called once during mod construction, before the registry events fire, or none of
     * these entries will exist.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ENTITIES.register(modBus);
    }
}
