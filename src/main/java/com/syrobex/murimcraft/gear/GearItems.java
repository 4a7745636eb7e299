/*
 * Registers the mod's gear items on one deferred item register that register(modBus) attaches to
 * the mod bus. Treasure items are TreasureItem instances that stack to one and carry the rarity
 * they are given. Robes each build their own armour material from a chest defence value,
 * toughness, durability and repair tag. They register as chestplates, and the fireproof flag also
 * decides fire resistance, rarity and the equip sound.
 */
package com.syrobex.murimcraft.gear;

import net.minecraft.tags.ItemTags;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Gear items: the treasure slot items plus the robe tiers.
 */
public final class GearItems {
    private GearItems() {
    }

    /**
     * Each DeferredItem below is only a handle until register(modBus) hooks this register to the
     * mod bus.
     */
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("murimcraft");

    // Treasure slot items.

    public static final DeferredItem<net.minecraft.world.item.Item> QUILTED_INNER_GARMENT = treasure("quilted_inner_garment", net.minecraft.world.item.Rarity.COMMON);
    public static final DeferredItem<net.minecraft.world.item.Item> IRON_THREAD_VEST = treasure("iron_thread_vest", net.minecraft.world.item.Rarity.UNCOMMON);
    public static final DeferredItem<net.minecraft.world.item.Item> HEAVENLY_SILK_VEST = treasure("heavenly_silk_vest", net.minecraft.world.item.Rarity.RARE);

    public static final DeferredItem<net.minecraft.world.item.Item> JADE_PENDANT = treasure("jade_pendant", net.minecraft.world.item.Rarity.COMMON);
    public static final DeferredItem<net.minecraft.world.item.Item> WHITE_JADE_PENDANT = treasure("white_jade_pendant", net.minecraft.world.item.Rarity.UNCOMMON);
    public static final DeferredItem<net.minecraft.world.item.Item> CALM_HEART_PENDANT = treasure("calm_heart_pendant", net.minecraft.world.item.Rarity.UNCOMMON);

    public static final DeferredItem<net.minecraft.world.item.Item> WIND_RING = treasure("wind_ring", net.minecraft.world.item.Rarity.UNCOMMON);
    public static final DeferredItem<net.minecraft.world.item.Item> JADE_RING = treasure("jade_ring", net.minecraft.world.item.Rarity.UNCOMMON);
    public static final DeferredItem<net.minecraft.world.item.Item> MERIDIAN_RING = treasure("meridian_ring", net.minecraft.world.item.Rarity.UNCOMMON);

    /**
     * For example, LAMELLAR_COAT has chest 6, is not fireproof and repairs with the iron-armour
     * tag, so it gets the chain equip sound. HEAVENLY_SILK_ROBE also has chest 6 but is fireproof,
     * so it gets the leather sound, fire resistance and RARE.
     */
    public static final DeferredItem<net.minecraft.world.item.Item>
        CLOTH_ROBE = robe("cloth_robe", 2, 0.0F, 6, ItemTags.WOOL, false),
        PADDED_ROBE = robe("padded_robe", 4, 0.0F, 12, ItemTags.REPAIRS_LEATHER_ARMOR, false),
        LAMELLAR_COAT = robe("lamellar_coat", 6, 0.5F, 16, ItemTags.REPAIRS_IRON_ARMOR, false),
        SILK_STEEL_ROBE = robe("silk_steel_robe", 5, 1.0F, 22, net.neoforged.neoforge.common.Tags.Items.STRINGS, false),
        HEAVENLY_SILK_ROBE = robe("heavenly_silk_robe", 6, 2.0F, 30, net.neoforged.neoforge.common.Tags.Items.STRINGS, true);

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /**
     * A single-stack item whose only set property is its rarity.
     */
    private static DeferredItem<net.minecraft.world.item.Item> treasure(
        String name,
        net.minecraft.world.item.Rarity rarity
    ) {
        return ITEMS.registerItem(
            name,
            TreasureItem::new,
            p -> p.stacksTo(1).rarity(rarity));
    }

    /** A chest-slot robe with its own armour material; fireproof robes are
     *  also fire resistant and rare. */
    private static DeferredItem<net.minecraft.world.item.Item> robe(
        String name,
        int chest, float toughness, int durability,
        net.minecraft.tags.TagKey<net.minecraft.world.item.Item> repair,
        boolean fireproof
    ) {
        // Each robe's worn-model asset key reuses the item name under the murimcraft namespace, so
        // every robe needs a matching equipment asset.
        net.minecraft.resources.ResourceKey<net.minecraft.world.item.equipment.EquipmentAsset> key =
            net.minecraft.resources.ResourceKey.create(
                net.minecraft.world.item.equipment.EquipmentAssets.ROOT_ID,
                net.minecraft.resources.Identifier.fromNamespaceAndPath("murimcraft", name));
        // Defence is 1 for helmet, leggings and boots and the chest value for chestplate and body.
        // Enchantability is 15 and knockback resistance is 0. The sound is chain only when chest
        // is at least 6 and the robe is not fireproof.
        net.minecraft.world.item.equipment.ArmorMaterial material = new net.minecraft.world.item.equipment.ArmorMaterial(
            durability,
            java.util.Map.of(
                net.minecraft.world.item.equipment.ArmorType.HELMET, 1,
                net.minecraft.world.item.equipment.ArmorType.CHESTPLATE, chest,
                net.minecraft.world.item.equipment.ArmorType.LEGGINGS, 1,
                net.minecraft.world.item.equipment.ArmorType.BOOTS, 1,
                net.minecraft.world.item.equipment.ArmorType.BODY, chest),
            15,
            chest >= 6 && !fireproof
                ? net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_CHAIN
                : net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER,
            toughness,
            0.0F,
            repair,
            key);
        return ITEMS.registerSimpleItem(
            name,
            p -> {
                // Only the chestplate defence entry applies to this item, and its durability is
                // the material's base scaled by the chestplate type.
                net.minecraft.world.item.Item.Properties props =
                    p.humanoidArmor(material, net.minecraft.world.item.equipment.ArmorType.CHESTPLATE);
                // The RARE rarity set here is the only way a robe's rarity differs from the
                // default.
                return fireproof ? props.fireResistant().rarity(net.minecraft.world.item.Rarity.RARE) : props;
            });
    }
}
