/*
 * Declares a dirt-coloured slab named trail_slab in the murimcraft namespace, with grass sounds
 * and strength 0.65, plus its simple block item. Nothing is registered until register hands both
 * deferred registers to the mod event bus.
 */
package com.syrobex.murimcraft.village.network;

import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 길에 쓰는 흙길 반블록과 그 아이템의 등록.
 */
public final class RoadBlocks {
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("murimcraft");

    public static final DeferredBlock<SlabBlock> TRAIL_SLAB = BLOCKS.registerBlock(
            "trail_slab", SlabBlock::new,
            p -> p.mapColor(MapColor.DIRT).strength(0.65F).sound(SoundType.GRASS));

    static {
        // The static block adds the item entry to ITEMS when the class loads, before register
        // runs.
        ITEMS.registerSimpleBlockItem(TRAIL_SLAB);
    }

    private RoadBlocks() {}

    /**
     * Returns the bottom-half state, and needs registration to have completed, since get()
     * resolves the registered block.
     */
    public static BlockState trailSlab() {
        return TRAIL_SLAB.get().defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
