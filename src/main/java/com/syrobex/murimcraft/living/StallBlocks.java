package com.syrobex.murimcraft.living;

import net.minecraft.util.TriState;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the player's market stall ({@link StallBlock}) and its item. */
public final class StallBlocks {
	/**
	 * Holds only static registrations and is never instantiated.
	 */
	private StallBlocks() {
	}

	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");

	/** A wooden counter; its shape is lower than a full block, so it does not occlude. */
	public static final DeferredBlock<StallBlock> STALL = BLOCKS.registerBlock("stall", StallBlock::new,
			p -> p.mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).noOcclusion());

	/**
	 * The item takes the block's id, so it is also registered as stall.
	 */
	public static final DeferredItem<?> STALL_ITEM = ITEMS.registerSimpleBlockItem(STALL);

	/** Must run on the mod bus during construction, or STALL and STALL_ITEM never resolve. */
	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		// A sneaking click with an item in hand skips the block unless told otherwise; the owner
		// sneaks with taels or goods to price and stock the stall.
		NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> {
			// An explicit FALSE from another listener is kept; only clicks on a stall are forced
			// through.
			if (e.getEntity().isShiftKeyDown() && e.getUseBlock() != TriState.FALSE
					&& e.getLevel().getBlockState(e.getPos()).getBlock() instanceof StallBlock) e.setUseBlock(TriState.TRUE);
		});
	}
}
