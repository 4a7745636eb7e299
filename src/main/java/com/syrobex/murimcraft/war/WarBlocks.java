/*
 * Declares three deferred registers under the murimcraft namespace, for blocks, items and block
 * entity types, and puts the war-map table's block, item and block entity into them. Nothing
 * becomes a real registry entry until register is called with the mod event bus. That same call
 * adds the item to a creative tab.
 */
package com.syrobex.murimcraft.war;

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

/** Registration for the war-map table: its block, block item and block entity. */
public final class WarBlocks {

	private WarBlocks() {
	}

	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");
	private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

	/**
	 * noOcclusion keeps the block from hiding the faces of its neighbours. noLootTable means
	 * breaking the table drops nothing.
	 */
	public static final DeferredBlock<WarMapTableBlock> TABLE = BLOCKS.registerBlock("war_map_table",
			WarMapTableBlock::new, props -> props.mapColor(MapColor.COLOR_BROWN)
					.strength(2.5f).sound(SoundType.WOOD).noOcclusion().noLootTable());

	/**
	 * Creates a plain block item that places TABLE, registered under the same name.
	 */
	public static final DeferredItem<?> TABLE_ITEM = ITEMS.registerSimpleBlockItem(TABLE);

	/** The block entity of a placed table. */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WarMapTableBlockEntity>> TABLE_ENTITY =
			ENTITIES.register("war_map_table", () -> new BlockEntityType<>(
					WarMapTableBlockEntity::new, TABLE.get()));

	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		// The block-entity supplier reads TABLE.get(). The register calls only attach listeners to
		// the bus, so this works as long as the block registry fills before the block-entity
		// registry.
		ENTITIES.register(modBus);
		// The table item is listed in the functional-blocks creative tab.
		modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
			// The item is added only when the tab being built is the functional-blocks tab; every
			// other tab is left unchanged.
			if (e.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
				e.accept(TABLE_ITEM.get());
			}
		});
	}
}
