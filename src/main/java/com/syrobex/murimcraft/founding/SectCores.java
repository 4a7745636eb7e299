/*
 * Holds the mod's deferred block and item registers and defines the Sect Core block and its
 * matching item under one name. Nothing is registered until register attaches both registers to
 * the mod event bus.
 */
package com.syrobex.murimcraft.founding;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the Sect Core block and item. The block is highly blast resistant and cannot be moved by pistons.
 */
public final class SectCores {

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");

    /**
     * Sets hardness to 3 and explosion resistance to 1200, and gives the block the lodestone sound
     * set.
     */
    public static final DeferredBlock<SectCoreBlock> CORE = BLOCKS.registerBlock("sect_core", SectCoreBlock::new,
            p -> p.strength(3.0F, 1200.0F)
                    .sound(SoundType.LODESTONE)
                    .pushReaction(PushReaction.IMMOVEABLE));

    public static final DeferredItem<SectCoreItem> CORE_ITEM = ITEMS.registerItem("sect_core", SectCoreItem::new,
            p -> p.stacksTo(16));

    private SectCores() {
    }

    /**
     * Must be given the mod event bus before registration runs; until then CORE and CORE_ITEM are
     * only deferred references.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
