/*
 * Creates the block and block-entity deferred registers for the "murimcraft" namespace and
 * declares the spirit fire brazier block, its rare block item and its block entity type on them.
 * register attaches both registers and the heat source data map type to the mod event bus, and
 * must run before the registry events fire. The block item is placed on the register held by
 * AlchemyItems, which this class never attaches.
 */
package com.syrobex.murimcraft.fire;

import com.syrobex.murimcraft.alchemy.AlchemyItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** 灵火炉的方块、物品与方块实体 · 注册到 "murimcraft"。 */
public final class FireBlocks {

    private FireBlocks() {
    }

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

    /**
     * The light level is read from each state: 15 while LIT is true and 0 when cold, so feeding or
     * extinguishing the brazier switches its light with the state change.
     */
    public static final DeferredBlock<SpiritFireBrazierBlock> BRAZIER = BLOCKS.registerBlock(
            "spirit_fire_brazier",
            SpiritFireBrazierBlock::new,
            p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(5.0f, 10.0f)
                    .sound(SoundType.GILDED_BLACKSTONE)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(SpiritFireBrazierBlock.LIT) ? 15 : 0));

    public static final DeferredHolder<Item, ? extends Item> BRAZIER_ITEM =
            AlchemyItems.ITEMS.registerSimpleBlockItem(BRAZIER, p -> p.rarity(Rarity.RARE));

    /**
     * The supplier calls BRAZIER.get(), so it only works once the block is registered, and it
     * binds this type to that single block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpiritFireBrazierBlockEntity>>
            BRAZIER_TYPE = ENTITIES.register("spirit_fire_brazier",
            () -> new BlockEntityType<>(SpiritFireBrazierBlockEntity::new, BRAZIER.get()));

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ENTITIES.register(modBus);
        HeatSource.register(modBus);
    }
}
