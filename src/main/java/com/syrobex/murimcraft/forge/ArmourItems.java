/*
 * Registers the mod's armour pieces, shields and treasure items, plus four item data components,
 * all under the "murimcraft" namespace. The static fields fill two deferred registers, and
 * `register` attaches both to the mod event bus. Each armour piece gets its own single-slot
 * ArmorMaterial from `armour`. Each shield gets attack-blocking behaviour from `shield`, built
 * only once registry lookups are available. `shields` returns the three shield holders as a fixed
 * list.
 */
package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.gear.TreasureItem;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Mail, plated robe, shields and treasure pieces, plus the data components they carry.
 */
public final class ArmourItems {
    /**
     * Entries come from the static initialisers below, so the holders stay unbound until
     * `register` attaches this register and the component register to the mod event bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "murimcraft");

    /**
     * The saved form rejects values outside -0.5 to 1.0, but the network form is a plain float
     * with no range check, so only the persistent side enforces the bounds.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Float>> ARMOUR_WEIGHT =
            COMPONENTS.registerComponentType("armour_weight", b -> b
                    .persistent(Codec.floatRange(-0.5F, 1.0F))
                    .networkSynchronized(ByteBufCodecs.FLOAT));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>> BASE_ROBE =
            COMPONENTS.registerComponentType("base_robe", b -> b
                    .persistent(Identifier.CODEC)
                    .networkSynchronized(Identifier.STREAM_CODEC));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> PLUME =
            COMPONENTS.registerComponentType("plume", b -> b
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.INT));
    /**
     * Follows the same pattern as armour weight: the saved form is bounded to 0 to 4, and the
     * network form is unchecked.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Float>> GEAR_FACTOR =
            COMPONENTS.registerComponentType("gear_factor", b -> b
                    .persistent(Codec.floatRange(0.0F, 4.0F))
                    .networkSynchronized(ByteBufCodecs.FLOAT));

    /**
     * These short aliases for vanilla equip sounds are passed to `armour` as each material's equip
     * sound.
     */
    private static final Holder<SoundEvent> IRON = SoundEvents.ARMOR_EQUIP_IRON;
    private static final Holder<SoundEvent> CHAIN = SoundEvents.ARMOR_EQUIP_CHAIN;
    private static final Holder<SoundEvent> LEATHER = SoundEvents.ARMOR_EQUIP_LEATHER;

    /**
     * The arguments after the slot type are defense, toughness, material durability value and
     * equip sound. For example, this helm gives 2 defense and 0.5 toughness with durability value
     * 15.
     */
    public static final DeferredItem<Item> LAMELLAR_HOOD_HELM =
            armour("lamellar_hood_helm", ArmorType.HELMET, 2, 0.5F, 15, CHAIN);
    public static final DeferredItem<Item> PHOENIX_WING_HELM =
            armour("phoenix_wing_helm", ArmorType.HELMET, 3, 1.0F, 18, IRON);
    public static final DeferredItem<Item> PLATED_ROBE =
            armour("plated_robe", ArmorType.CHESTPLATE, 5, 0.5F, 15, CHAIN);
    public static final DeferredItem<Item> MOUNTAIN_PATTERN_ARMOUR =
            armour("mountain_pattern_armour", ArmorType.CHESTPLATE, 8, 2.0F, 22, IRON);
    public static final DeferredItem<Item> LAMELLAR_SKIRT =
            armour("lamellar_skirt", ArmorType.LEGGINGS, 4, 0.5F, 15, CHAIN);
    public static final DeferredItem<Item> PLATED_TROUSERS =
            armour("plated_trousers", ArmorType.LEGGINGS, 5, 1.0F, 16, CHAIN);
    public static final DeferredItem<Item> CLOUD_BOOTS =
            armour("cloud_boots", ArmorType.BOOTS, 1, 0.0F, 10, LEATHER);
    public static final DeferredItem<Item> GREAVE_BOOTS =
            armour("greave_boots", ArmorType.BOOTS, 3, 0.5F, 16, IRON);

    /**
     * The arguments are durability, block delay in seconds and disable-cooldown scale. The iron
     * round shield lasts longest (520), raises fastest (0.125) and is disabled for the shortest
     * time (0.6).
     */
    public static final DeferredItem<Item> RATTAN_SHIELD = shield("rattan_shield", 260, 0.25F, 1.0F);
    public static final DeferredItem<Item> TIGER_HEAD_SHIELD = shield("tiger_head_shield", 360, 0.25F, 0.8F);
    public static final DeferredItem<Item> IRON_ROUND_SHIELD = shield("iron_round_shield", 520, 0.125F, 0.6F);

    /**
     * Treasure pieces are built with TreasureItem rather than plain Item, are unstackable, and
     * differ only in rarity tier.
     */
    public static final DeferredItem<Item> GOLDEN_SILK_VEST = ITEMS.registerItem("golden_silk_vest",
            TreasureItem::new, p -> p.stacksTo(1).rarity(Rarity.RARE));
    public static final DeferredItem<Item> SOFT_HEDGEHOG_ARMOUR = ITEMS.registerItem("soft_hedgehog_armour",
            TreasureItem::new, p -> p.stacksTo(1).rarity(Rarity.EPIC));

    private ArmourItems() {}

    /**
     * Both registers must be attached, because items and component types live in separate
     * registries and each holder resolves only through its own register.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
    }

    /**
     * Builds the key that points an armour material at its equipment asset. It is package-private
     * so other classes in this package can reuse it.
     */
    static ResourceKey<EquipmentAsset> asset(String name) {
        return ResourceKey.create(EquipmentAssets.ROOT_ID,
                Identifier.fromNamespaceAndPath("murimcraft", name));
    }

    /** A regular armour piece with its own single-slot material; the plated robe uses the cloth robe look. */
    private static DeferredItem<Item> armour(String name, ArmorType type, int defense,
            float toughness, int durability, Holder<SoundEvent> sound) {
        // Only plated_robe is remapped, so its item id and its visual asset differ; every other
        // piece uses its own name as its asset.
        String look = name.equals("plated_robe") ? "plated_cloth_robe" : name;
        // The defense map holds only this piece's slot, so each material serves exactly one item.
        // Enchantability is 12, knockback resistance is 0, and repairs use the iron-armour repair
        // tag.
        ArmorMaterial material = new ArmorMaterial(durability, Map.of(type, defense), 12, sound,
                toughness, 0f, ItemTags.REPAIRS_IRON_ARMOR, asset(look));
        return ITEMS.registerSimpleItem(name, p -> p.humanoidArmor(material, type));
    }

    private static DeferredItem<Item> shield(
            String name, int durability, float delay, float disableScale) {
        // The shield goes in the offhand via an unswappable equippable. It repairs with the same
        // tag as the armour and plays the vanilla shield break sound.
        return ITEMS.registerSimpleItem(name, p -> p.durability(durability)
                .repairable(ItemTags.REPAIRS_IRON_ARMOR)
                .equippableUnswappable(EquipmentSlot.OFFHAND)
                .delayedComponent(DataComponents.BLOCKS_ATTACKS, context -> new BlocksAttacks(
                        delay,
                        disableScale,
                        List.of(new BlocksAttacks.DamageReduction(
                                90.0F, Optional.empty(), 0.0F, 1.0F)),
                        new BlocksAttacks.ItemDamageFunction(3.0F, 1.0F, 1.0F),
                        Optional.of(context.getOrThrow(DamageTypeTags.BYPASSES_SHIELD)),
                        Optional.of(SoundEvents.SHIELD_BLOCK),
                        Optional.of(SoundEvents.SHIELD_BREAK)))
                .component(DataComponents.BREAK_SOUND, SoundEvents.SHIELD_BREAK));
    }

    /**
     * The list is immutable and keeps declaration order, from the lightest shield to the heaviest.
     */
    public static List<DeferredItem<Item>> shields() {
        return List.of(RATTAN_SHIELD, TIGER_HEAD_SHIELD, IRON_ROUND_SHIELD);
    }
}
