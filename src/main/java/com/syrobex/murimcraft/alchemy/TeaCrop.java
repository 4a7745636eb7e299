/*
 * Crop block registered as tea_crop, paired with a tea_leaves block item that places it.
 * getBaseSeedId returns that item, so the crop's seed logic treats the leaves as its seed.
 * register must be given an event bus for the block to be registered, while the item lives in
 * AlchemyItems.ITEMS.
 */
package com.syrobex.murimcraft.alchemy;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** 茶树作物;茶叶既是它的种子,也放置成它。 */
public final class TeaCrop extends CropBlock {

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");

    public static final DeferredBlock<TeaCrop> CROP =
            BLOCKS.registerBlock("tea_crop", TeaCrop::new, p -> p.noCollision().instabreak().randomTicks().sound(SoundType.CROP));

    public static final DeferredItem<BlockItem> LEAVES = AlchemyItems.ITEMS.registerItem("tea_leaves",
            props -> new BlockItem(CROP.get(), props), p -> p.useItemDescriptionPrefix());

    public TeaCrop(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected ItemLike getBaseSeedId() {
        return LEAVES.get();
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }
}
