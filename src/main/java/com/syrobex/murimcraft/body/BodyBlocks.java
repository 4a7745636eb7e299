/*
 * Declares the registrations for the body-training blocks, their block items, the medicine vat's
 * block entity type and a set of consumable elixir items, all under the murimcraft namespace. Each
 * entry is a static holder created when the class loads. Nothing reaches the game registries until
 * register attaches the three deferred registers to the mod event bus. The block items and the
 * block entity type point back at the block holders, and the block entity factory resolves its
 * block only inside its supplier.
 */
package com.syrobex.murimcraft.body;

import com.syrobex.murimcraft.alchemy.ElixirItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.UseRemainder;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/// 藥浴桶、梅花樁、鐵砂罐、血池，及丹藥系列之註冊。
public final class BodyBlocks {
    /**
     * Blocks, items and block entity types sit in three separate registers that share one
     * namespace. Each one must be attached to the bus in register, or its holders never resolve.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

    private BodyBlocks() {}

    /// 藥浴桶：不可推動。
    public static final DeferredBlock<MedicineVatBlock> MEDICINE_VAT = BLOCKS.registerBlock(
            "medicine_vat", MedicineVatBlock::new,
            p -> p.mapColor(MapColor.WOOD).strength(2.0f, 3.0f).sound(SoundType.WOOD).noOcclusion()
                    .pushReaction(PushReaction.IMMOVEABLE));

    /// 梅花樁。
    public static final DeferredBlock<PlumStakeBlock> PLUM_STAKE = BLOCKS.registerBlock(
            "plum_stake", PlumStakeBlock::new,
            p -> p.mapColor(MapColor.WOOD).strength(2.0f, 3.0f).sound(SoundType.WOOD).noOcclusion());

    /// 鐵砂罐。
    public static final DeferredBlock<IronSandJarBlock> IRON_SAND_JAR = BLOCKS.registerBlock(
            "iron_sand_jar", IronSandJarBlock::new,
            p -> p.mapColor(MapColor.TERRACOTTA_BROWN).strength(1.5f, 6.0f).sound(SoundType.DECORATED_POT)
                    .noOcclusion());

    /// 血池：微光、須合用之具方掉落、不可推動。
    public static final DeferredBlock<BloodPoolBlock> BLOOD_POOL = BLOCKS.registerBlock(
            "blood_pool", BloodPoolBlock::new,
            p -> p.mapColor(MapColor.NETHER).strength(3.0f, 6.0f).sound(SoundType.NETHER_BRICKS).noOcclusion()
                    .requiresCorrectToolForDrops().lightLevel(s -> 3).pushReaction(PushReaction.IMMOVEABLE));

    /**
     * Each block gets a plain block item under the same name, so it can be held in inventories and
     * placed.
     */
    public static final DeferredItem<?> MEDICINE_VAT_ITEM =
            ITEMS.registerSimpleBlockItem(MEDICINE_VAT);

    public static final DeferredItem<?> PLUM_STAKE_ITEM =
            ITEMS.registerSimpleBlockItem(PLUM_STAKE);

    public static final DeferredItem<?> IRON_SAND_JAR_ITEM =
            ITEMS.registerSimpleBlockItem(IRON_SAND_JAR);

    public static final DeferredItem<?> BLOOD_POOL_ITEM =
            ITEMS.registerSimpleBlockItem(BLOOD_POOL);

    /**
     * MEDICINE_VAT.get() is called inside the supplier, so it runs only when block entity types
     * are registered, after the block exists. The vat is the only block this type accepts.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MedicineVatBlockEntity>> VAT_TYPE =
            ENTITIES.register("medicine_vat",
                    () -> new BlockEntityType<>(MedicineVatBlockEntity::new, MEDICINE_VAT.get()));

    /// 丹藥食之，藥酒飲之。
    private static final Consumable PILL = Consumable.builder()
            .consumeSeconds(0.8f).animation(ItemUseAnimation.EAT).sound(SoundEvents.GENERIC_EAT)
            .hasConsumeParticles(false).build();
    /**
     * Drinks take twice as long to consume as pills (1.6 s against 0.8 s) and use the drinking
     * animation and sound. Neither kind spawns consume particles.
     */
    private static final Consumable DRINK = Consumable.builder()
            .consumeSeconds(1.6f).animation(ItemUseAnimation.DRINK).sound(SoundEvents.GENERIC_DRINK)
            .hasConsumeParticles(false).build();

    /**
     * Shared factory for the pill items. Each one stacks to 16 and carries the eating consumable
     * component, so the pills below differ only in name and rarity.
     */
    private static DeferredItem<ElixirItem> pill(String name, Rarity rarity) {
        return ITEMS.registerItem(name, ElixirItem::new, p -> p.stacksTo(16).rarity(rarity)
                .component(DataComponents.CONSUMABLE, PILL));
    }

    /// 大力丹。
    public static final DeferredItem<ElixirItem> GREAT_STRENGTH_PILL =
            pill("great_strength_pill", Rarity.COMMON);
    /// 易筋丸。
    public static final DeferredItem<ElixirItem> TENDON_EASING_PILL =
            pill("tendon_easing_pill", Rarity.UNCOMMON);
    /// 虎骨膏。
    public static final DeferredItem<ElixirItem> TIGER_BONE_PASTE = pill("tiger_bone_paste", Rarity.UNCOMMON);

    /// 跌打酒：飲畢留空瓶。
    public static final DeferredItem<ElixirItem> BRUISE_WINE = ITEMS.registerItem("bruise_wine",
            ElixirItem::new, p -> p.stacksTo(16)
                    .component(DataComponents.CONSUMABLE, DRINK)
                    .component(DataComponents.USE_REMAINDER, new UseRemainder(new ItemStackTemplate(Items.GLASS_BOTTLE))));

    /// 鐵體散。
    public static final DeferredItem<Item> IRON_BODY_POWDER = ITEMS.registerSimpleItem("iron_body_powder",
            p -> p.stacksTo(64));

    /**
     * Attaches the three registers to the mod bus first, then lets BodyNature add its own
     * registrations. All of this has to happen while the mod bus still accepts registrations.
     */
    static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        BodyNature.register(modBus);
    }
}
