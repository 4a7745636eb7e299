/*
 * Registers a gray, sand-sounding "ash" block with hardness 0.5 and its block item under the
 * murimcraft namespace. The item is listed in the natural blocks creative tab.
 */
package com.syrobex.murimcraft.domain;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Decorative domain blocks: ash and its block item. */
public final class DomainBlocks {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");

    public static final DeferredBlock<Block> ASH = BLOCKS.registerSimpleBlock(
            "ash", p -> p.mapColor(MapColor.COLOR_GRAY).strength(0.5f).sound(SoundType.SAND));
    public static final DeferredItem<?> ASH_ITEM = ITEMS.registerSimpleBlockItem(ASH);

    private DomainBlocks() {}

    /**
     * Must be given the mod event bus so both deferred registers fire; ASH and ASH_ITEM can only
     * be resolved after that.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey() == CreativeModeTabs.NATURAL_BLOCKS) e.accept(ASH_ITEM.get());
        });
    }
}
