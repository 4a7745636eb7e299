/*
 * Three tiers of PillFurnaceBlock are registered, passing tier 1, 2 and 3, with hardness,
 * resistance and lit light level rising by tier. Each tier gets a block item, and a single block
 * entity type is shared by all three. register attaches the deferred registers to the mod bus,
 * hands the bus to the recipe and gauge setup, and adds a game-bus listener so sneaking with
 * certain items still reaches the furnace. The block entity type's supplier calls get() on the
 * blocks lazily, when that registry fires, by which point the blocks exist.
 */
package com.syrobex.murimcraft.alchemy;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.TriState;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the three pill furnace tiers, their block items and the shared block entity type.
 */
public final class FurnaceBlocks {
    private FurnaceBlocks() {}

    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

    /**
     * Light is 8 only while the LIT property is true, otherwise 0. Hardness is 2 and blast
     * resistance 6.
     */
    public static final DeferredBlock<PillFurnaceBlock> CLAY = BLOCKS.registerBlock(
            "clay_pill_furnace", p -> new PillFurnaceBlock(p, 1),
            p -> p.mapColor(MapColor.TERRACOTTA_ORANGE).strength(2.0f, 6f)
                    .sound(SoundType.PACKED_MUD).noOcclusion().requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(PillFurnaceBlock.LIT) ? 8 : 0));

    public static final DeferredBlock<PillFurnaceBlock> BRONZE = BLOCKS.registerBlock(
            "bronze_pill_furnace", p -> new PillFurnaceBlock(p, 2),
            p -> p.mapColor(MapColor.GOLD).strength(4.0f, 8f)
                    .sound(SoundType.COPPER).noOcclusion().requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(PillFurnaceBlock.LIT) ? 9 : 0));

    public static final DeferredBlock<PillFurnaceBlock> PURPLE_GOLD = BLOCKS.registerBlock(
            "purple_gold_pill_furnace", p -> new PillFurnaceBlock(p, 3),
            p -> p.mapColor(MapColor.COLOR_PURPLE).strength(6.0f, 12f)
                    .sound(SoundType.NETHERITE_BLOCK).noOcclusion().requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(PillFurnaceBlock.LIT) ? 11 : 0));

    /**
     * The block items are added to AlchemyItems.ITEMS rather than to this class's BLOCKS register,
     * and only the purple gold tier gets a non-default rarity.
     */
    public static final DeferredHolder<net.minecraft.world.item.Item, ? extends net.minecraft.world.item.Item>
            CLAY_ITEM = AlchemyItems.ITEMS.registerSimpleBlockItem(CLAY);
    public static final DeferredHolder<net.minecraft.world.item.Item, ? extends net.minecraft.world.item.Item>
            BRONZE_ITEM = AlchemyItems.ITEMS.registerSimpleBlockItem(BRONZE);
    public static final DeferredHolder<net.minecraft.world.item.Item, ? extends net.minecraft.world.item.Item>
            PURPLE_GOLD_ITEM = AlchemyItems.ITEMS.registerSimpleBlockItem(PURPLE_GOLD,
                    p -> p.rarity(net.minecraft.world.item.Rarity.EPIC));

    /**
     * All three tiers use the same PillFurnaceBlockEntity type, so every furnace, whatever its
     * tier, has the same block entity class.
     */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<PillFurnaceBlockEntity>> TYPE =
            ENTITIES.register("pill_furnace", () -> new BlockEntityType<>(
                    PillFurnaceBlockEntity::new, CLAY.get(), BRONZE.get(), PURPLE_GOLD.get()));

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ENTITIES.register(modBus);
        AlchemyRecipes.register(modBus);
        FurnaceGauge.register(modBus);

        // Sneaking with flint and steel, a fire charge or a copper ingot still uses the
        // furnace block instead of skipping it.
        NeoForge.EVENT_BUS.addListener(FurnaceBlocks::sneakUse);
    }

    private static void sneakUse(PlayerInteractEvent.RightClickBlock e) {
        // The listener acts only while the player is sneaking. If block use has already been set
        // to FALSE, that choice is left alone.
        if (!e.getEntity().isShiftKeyDown() || e.getUseBlock() == TriState.FALSE) return;
        net.minecraft.world.item.ItemStack held = e.getItemStack();
        if (!held.is(net.minecraft.world.item.Items.FLINT_AND_STEEL)
                && !held.is(net.minecraft.world.item.Items.FIRE_CHARGE)
                && !held.is(net.minecraft.world.item.Items.COPPER_INGOT)) return;
        // The block at the clicked position must be a furnace of any tier. Otherwise the event is
        // left as it was.
        if (!(e.getLevel().getBlockState(e.getPos()).getBlock() instanceof PillFurnaceBlock)) return;
        // Forcing TRUE makes the furnace's own use handling run despite the sneak.
        e.setUseBlock(TriState.TRUE);
    }
}
