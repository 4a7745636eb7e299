// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item;

import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, as plain items with their ids. */
public final class Items {
    /**
     * Air is a block item here, unlike Minecraft, which uses a separate air item class.
     */
    public static final Item AIR = register("air", p -> new BlockItem(Blocks.AIR, p), p -> p);
    public static final Item AMETHYST_SHARD = register("amethyst_shard", Item::new, p -> p);
    public static final Item ARROW = register("arrow", Item::new, p -> p);
    public static final Dyed BANNER = new Dyed("banner", 16, Blocks.BANNER::get);
    public static final Item BEEF = register("beef", Item::new, p -> p.food(new FoodProperties(3, 1.8F, false)));
    public static final Item BEETROOT = register("beetroot", Item::new, p -> p.food(new FoodProperties(1, 1.2F, false)));
    public static final Item BLACK_BANNER = BANNER.black();
    public static final Item BONE = register("bone", Item::new, p -> p);
    public static final Item BOOK = register("book", Item::new, p -> p);
    public static final Item BOW = register("bow", BowItem::new, p -> p.durability(384));
    public static final Item BREAD = register("bread", Item::new, p -> p.food(new FoodProperties(5, 6.0F, false)));
    public static final Item BUCKET = register("bucket", Item::new, p -> p.stacksTo(16));
    public static final Item CARROT = register("carrot", Item::new, p -> p.food(new FoodProperties(3, 3.6F, false)));
    public static final Item CAULDRON = register("cauldron", p -> new BlockItem(Blocks.CAULDRON, p), p -> p);
    public static final Item CHARCOAL = register("charcoal", Item::new, p -> p);
    public static final Item CHEST = register("chest", p -> new BlockItem(Blocks.CHEST, p), p -> p);
    public static final Item CHICKEN = register("chicken", Item::new, p -> p.food(new FoodProperties(2, 1.2F, false)));
    public static final Item CLAY_BALL = register("clay_ball", Item::new, p -> p);
    public static final Item COAL = register("coal", Item::new, p -> p);
    public static final Item COBBLESTONE = register("cobblestone", p -> new BlockItem(Blocks.COBBLESTONE, p), p -> p);
    public static final Item COD = register("cod", Item::new, p -> p.food(new FoodProperties(2, 0.4F, false)));
    public static final Item COOKED_BEEF = register("cooked_beef", Item::new, p -> p.food(new FoodProperties(8, 12.8F, false)));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", Item::new, p -> p.food(new FoodProperties(6, 7.2F, false)));
    public static final Item COOKED_MUTTON = register("cooked_mutton", Item::new, p -> p.food(new FoodProperties(6, 9.6F, false)));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", Item::new, p -> p.food(new FoodProperties(8, 12.8F, false)));
    public static final Item COOKED_RABBIT = register("cooked_rabbit", Item::new, p -> p.food(new FoodProperties(5, 6.0F, false)));
    public static final Item COPPER_INGOT = register("copper_ingot", Item::new, p -> p);
    public static final Item CRIMSON_PLANKS = register("crimson_planks", p -> new BlockItem(Blocks.CRIMSON_PLANKS, p), p -> p);
    public static final Item CRIMSON_STEM = register("crimson_stem", p -> new BlockItem(Blocks.CRIMSON_STEM, p), p -> p);
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, p -> p.durability(465));
    public static final Item DIAMOND = register("diamond", Item::new, p -> p);
    /**
     * Helmets and other armour get only durability and an equip slot, unlike Minecraft, where they
     * also carry armour and toughness attributes.
     */
    public static final Item DIAMOND_HELMET = register("diamond_helmet", Item::new, p -> p.durability(363).component(net.minecraft.core.component.DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.HEAD).build()));
    public static final Item DIAMOND_SWORD = register("diamond_sword", Item::new, p -> p.sword(ToolMaterial.DIAMOND, 3.0F, -2.4F));
    public static final Item DIRT = register("dirt", p -> new BlockItem(Blocks.DIRT, p), p -> p);
    public static final Item EMERALD = register("emerald", Item::new, p -> p);
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", Item::new, p -> p.food(new FoodProperties(4, 9.6F, true)).rarity(Rarity.EPIC));
    public static final Item FEATHER = register("feather", Item::new, p -> p);
    public static final Item FIREWORK_ROCKET = register("firework_rocket", Item::new, p -> p.stacksTo(64));
    public static final Item FIRE_CHARGE = register("fire_charge", Item::new, p -> p);
    /**
     * A plain item here, unlike Minecraft, which uses a flint and steel class that lights fires.
     */
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", Item::new, p -> p.durability(64));
    public static final Item GLASS_BOTTLE = register("glass_bottle", Item::new, p -> p);
    /**
     * The golden apples are given food values but no effects on eating, unlike Minecraft, where
     * eating them grants effects such as regeneration and absorption.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", Item::new, p -> p.food(new FoodProperties(4, 9.6F, true)));
    public static final Item GOLDEN_HELMET = register("golden_helmet", Item::new, p -> p.durability(77).component(net.minecraft.core.component.DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.HEAD).build()));
    public static final Item GOLD_INGOT = register("gold_ingot", Item::new, p -> p);
    public static final Item GOLD_NUGGET = register("gold_nugget", Item::new, p -> p);
    public static final Item INK_SAC = register("ink_sac", Item::new, p -> p);
    public static final Item IRON_AXE = register("iron_axe", Item::new, p -> p.durability(250).attributes(net.minecraft.world.item.component.ItemAttributeModifiers.forWeapon(8.0F, -3.1F)));
    public static final Item IRON_BOOTS = register("iron_boots", Item::new, p -> p.durability(195).component(net.minecraft.core.component.DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.FEET).build()));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", Item::new, p -> p.durability(240).component(net.minecraft.core.component.DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.CHEST).build()));
    public static final Item IRON_HELMET = register("iron_helmet", Item::new, p -> p.durability(165).component(net.minecraft.core.component.DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.HEAD).build()));
    public static final Item IRON_HORSE_ARMOR = register("iron_horse_armor", Item::new, p -> p.stacksTo(1).component(net.minecraft.core.component.DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.BODY).build()));
    public static final Item IRON_INGOT = register("iron_ingot", Item::new, p -> p);
    public static final Item IRON_NUGGET = register("iron_nugget", Item::new, p -> p);
    /**
     * Only durability is set, unlike Minecraft, where the pickaxe also has a mining tool component
     * and attack attributes.
     */
    public static final Item IRON_PICKAXE = register("iron_pickaxe", Item::new, p -> p.durability(250));
    public static final Item IRON_SPEAR = register("iron_spear", Item::new, p -> p.spear(ToolMaterial.IRON, 0.8333333F, 0.95F, 0.6F, 2.5F, 11.0F, 6.75F, 5.1F, 11.25F, 4.6F));
    public static final Item IRON_SWORD = register("iron_sword", Item::new, p -> p.sword(ToolMaterial.IRON, 3.0F, -2.4F));
    public static final Item LEAD = register("lead", Item::new, p -> p);
    public static final Item LEATHER = register("leather", Item::new, p -> p);
    public static final Item LINGERING_POTION = register("lingering_potion", Item::new, p -> p.stacksTo(1));
    public static final Item MACE = register("mace", Item::new, p -> p.durability(500).attributes(net.minecraft.world.item.component.ItemAttributeModifiers.forWeapon(5.0F, -3.4F)));
    public static final Item MAGMA_CREAM = register("magma_cream", Item::new, p -> p);
    public static final Item MAP = register("map", Item::new, p -> p.stacksTo(64));
    public static final Item MILK_BUCKET = register("milk_bucket", Item::new, p -> p.stacksTo(1)
        .component(net.minecraft.core.component.DataComponents.CONSUMABLE, net.minecraft.world.item.component.Consumable.builder()
            .consumeSeconds(1.6F).animation(ItemUseAnimation.DRINK)
            .onConsume(new net.minecraft.world.item.consume_effects.ClearAllStatusEffectsConsumeEffect()).build())
        .component(net.minecraft.core.component.DataComponents.USE_REMAINDER,
            new net.minecraft.world.item.component.UseRemainder(new ItemStackTemplate(BUCKET))));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", Item::new, p -> p);
    public static final Item NETHERITE_SWORD = register("netherite_sword", Item::new, p -> p.sword(ToolMaterial.NETHERITE, 3.0F, -2.4F));
    public static final Item PAPER = register("paper", Item::new, p -> p);
    public static final Item POTATO = register("potato", Item::new, p -> p.food(new FoodProperties(1, 0.6F, false)));
    /**
     * The potion items are plain stackless items here, unlike Minecraft, which makes them
     * drinkable or throwable potion items.
     */
    public static final Item POTION = register("potion", Item::new, p -> p.stacksTo(1));
    public static final Item RABBIT_STEW = register("rabbit_stew", Item::new, p -> p.food(new FoodProperties(10, 12.0F, false)).stacksTo(1));
    public static final Item RAW_IRON = register("raw_iron", Item::new, p -> p);
    public static final Item ROTTEN_FLESH = register("rotten_flesh", Item::new, p -> p.food(new FoodProperties(4, 0.8F, false)));
    public static final Item SADDLE = register("saddle", Item::new, p -> p.stacksTo(1).component(net.minecraft.core.component.DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.SADDLE).build()));
    /**
     * A plain item with durability, unlike Minecraft, which uses a shield class that blocks
     * attacks.
     */
    public static final Item SHIELD = register("shield", Item::new, p -> p.durability(336));
    public static final Item SOUL_LANTERN = register("soul_lantern", p -> new BlockItem(Blocks.SOUL_LANTERN, p), p -> p);
    public static final Item SPIDER_EYE = register("spider_eye", Item::new, p -> p.food(new FoodProperties(2, 3.2F, false)));
    public static final Item SPLASH_POTION = register("splash_potion", Item::new, p -> p.stacksTo(1));
    public static final Item STICK = register("stick", Item::new, p -> p);
    public static final Item STONE = register("stone", p -> new BlockItem(Blocks.STONE, p), p -> p);
    public static final Item STRING = register("string", Item::new, p -> p);
    public static final Item TIPPED_ARROW = register("tipped_arrow", Item::new, p -> p);
    public static final Item TRIDENT = register("trident", TridentItem::new, p -> p.durability(250).attributes(net.minecraft.world.item.component.ItemAttributeModifiers.forWeapon(8.0F, -2.9F)));
    public static final Item WATER_BUCKET = register("water_bucket", Item::new, p -> p.stacksTo(1));
    public static final Item WHEAT = register("wheat", Item::new, p -> p);
    public static final Dyed WOOL = new Dyed("wool", 64, Blocks.WOOL::get);
    public static final Item WRITABLE_BOOK = register("writable_book", Item::new, p -> p.stacksTo(1));

    private Items() {
    }

    private static Item register(String name, java.util.function.Function<Item.Properties, Item> factory,
                                 UnaryOperator<Item.Properties> props) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(props.apply(new Item.Properties().setId(key))));
    }

    /** One item per dye colour, e.g. Items.WOOL.white() is white_wool. */
    public static final class Dyed {
        /**
         * Dyed items are grouped by colour here, unlike Minecraft, which has one named constant
         * for each coloured item.
         */
        private final java.util.Map<DyeColor, Item> byColor = new java.util.EnumMap<>(DyeColor.class);

        Dyed(String suffix, int stackSize, java.util.function.Function<DyeColor, ? extends net.minecraft.world.level.block.Block> blocks) {
            for (DyeColor c : DyeColor.values()) {
                byColor.put(c, register(c.getSerializedName() + "_" + suffix,
                    blocks == null ? Item::new : p -> new BlockItem(blocks.apply(c), p), p -> p.stacksTo(stackSize)));
            }
        }

        public Item get(DyeColor color) {
            return byColor.get(color);
        }

        public Item white() {
            return get(DyeColor.WHITE);
        }

        public Item black() {
            return get(DyeColor.BLACK);
        }
    }
}
