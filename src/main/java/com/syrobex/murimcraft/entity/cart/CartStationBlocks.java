/*
 * Registers two blocks of kinds UNLOADER and LOADER with identical metal properties, a plain block
 * item for each, and one block entity type valid on both blocks. register attaches the three
 * deferred registers to the mod bus and lists both items in the redstone blocks creative tab.
 */
package com.syrobex.murimcraft.entity.cart;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the cart loader and unloader blocks, their items and their shared
 *  block entity type. */
public final class CartStationBlocks {
    private CartStationBlocks() {}

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

    /**
     * Destroy time 3 and explosion resistance 4.8; without the correct tool the block drops
     * nothing.
     */
    public static final DeferredBlock<CartStationBlock> UNLOADER = BLOCKS.registerBlock("cart_unloader",
        p -> new CartStationBlock(CartStation.Kind.UNLOADER, p),
        p -> p.mapColor(MapColor.METAL).strength(3f, 4.8f).sound(SoundType.METAL).requiresCorrectToolForDrops());
    public static final DeferredBlock<CartStationBlock> LOADER = BLOCKS.registerBlock("cart_loader",
        p -> new CartStationBlock(CartStation.Kind.LOADER, p),
        p -> p.mapColor(MapColor.METAL).strength(3f, 4.8f).sound(SoundType.METAL).requiresCorrectToolForDrops());

    public static final DeferredItem<?> UNLOADER_ITEM = ITEMS.registerSimpleBlockItem(UNLOADER);
    public static final DeferredItem<?> LOADER_ITEM = ITEMS.registerSimpleBlockItem(LOADER);

    /**
     * The supplier reads both blocks through get(), so it needs them registered first; the block
     * entity constructor takes its type from this holder.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CartStationBlockEntity>> STATION_ENTITY =
        ENTITIES.register("cart_station", () -> new BlockEntityType<>(
            CartStationBlockEntity::new, UNLOADER.get(), LOADER.get()));

    /**
     * Call once with the mod bus, before registration runs.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        // Only the redstone blocks tab gets the items, unloader first, then loader.
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.REDSTONE_BLOCKS) {
                event.accept(UNLOADER_ITEM.get());
                event.accept(LOADER_ITEM.get());
            }
        });
    }

}
