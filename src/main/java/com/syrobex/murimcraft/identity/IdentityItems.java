package com.syrobex.murimcraft.identity;

import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Identity items: one cloth garb set per sect, tagged with its sect so sect recognition can read the
 *  robes, plus hats and the sect tokens. */
public final class IdentityItems {
    private IdentityItems() {}

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("murimcraft");

    /** Data components for identity items: the garb's sect and the token's contents. */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "murimcraft");

    /**
     * Sect id stamped on every garb piece. It is persisted and synced so client tooltips and
     * server recognition read the same value.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>> GARB =
            COMPONENTS.registerComponentType("sect_garb", b ->
                    b.persistent(Identifier.CODEC).networkSynchronized(Identifier.STREAM_CODEC));

    /** What a sect token says. Lives on the stack, synced so the client can show it in the tooltip. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<TokenData>> TOKEN =
            // TokenData has no stream codec of its own, so the network side wraps the persistent codec.
            COMPONENTS.registerComponentType("sect_token", b ->
                    b.persistent(TokenData.CODEC).networkSynchronized(ByteBufCodecs.fromCodec(TokenData.CODEC)));

    /** [sect][piece] → the item. */
    public static final java.util.Map<String, java.util.Map<SectGarb.Piece, DeferredItem<Item>>> GARB_ITEMS =
            new java.util.LinkedHashMap<>();

    // Hats, all cloth helmets.
    public static final DeferredItem<Item> BAMBOO_HAT = hat("bamboo_hat");
    /**
     * Registered as a plain helmet. It is a veil only if the murimcraft:veil_hats tag lists it,
     * since Hats never checks the item itself.
     */
    public static final DeferredItem<Item> VEIL_HAT = hat("veil_hat");

    /** Black Path Mask, worn in the helmet slot. */
    public static final DeferredItem<Item> BLACK_PATH_MASK = hat("black_path_mask");

    /** The token's metal follows the rank: Jade (top ranks) → Bronze → Iron. Three plain items, not one
     *  item with a tier property. */
    public static final DeferredItem<Item> JADE_TOKEN = token("jade_sect_token", Rarity.RARE);
    /**
     * Token items are only ever chosen by SectTokens.itemFor from a rank's position, never picked
     * directly by rank name.
     */
    public static final DeferredItem<Item> BRONZE_TOKEN = token("bronze_sect_token", Rarity.UNCOMMON);
    public static final DeferredItem<Item> IRON_TOKEN = token("iron_sect_token", Rarity.COMMON);

    static {
        // Fabric garb — cloth tier, no plate; pieces born already carrying their sect and slot.
        for (String sect : SectGarb.SECTS) {
            // EnumMap keeps pieces in Piece declaration order, head to feet, whatever order they
            // were put in.
            java.util.Map<SectGarb.Piece, DeferredItem<Item>> pieces = new java.util.EnumMap<>(SectGarb.Piece.class);
            for (SectGarb.Piece piece : SectGarb.Piece.values()) {
                // Built per piece, though it only depends on the sect; the value is identical for
                // all four pieces of a sect.
                Identifier sectId = Identifier.fromNamespaceAndPath("murimcraft", sect);
                // Each sect gets its own equipment asset named sect + "_garb", e.g. "wudang_garb",
                // so that model file must exist for every sect.
                ArmorMaterial m = cloth(sect + "_garb");
                // Item paths come out like "shaolin_robe". Renaming Piece.path or a SECTS entry
                // changes registry names and orphans existing items.
                pieces.put(piece, ITEMS.registerSimpleItem(sect + "_" + piece.path,
                        p -> p.humanoidArmor(m, piece.type).component(GARB.get(), sectId)));
            }
            GARB_ITEMS.put(sect, pieces);
        }
    }

    /** Cloth tier armor material using the given equipment asset. */
    private static ArmorMaterial cloth(String asset) {
        // Durability factor 5, with defense helmet 1, chest 3, legs 2, boots 1, body 3 and
        // enchantability 15. Toughness and knockback resistance are 0, and it repairs with
        // leather-repair items.
        return new ArmorMaterial(5, Map.of(ArmorType.HELMET, 1, ArmorType.CHESTPLATE, 3,
                ArmorType.LEGGINGS, 2, ArmorType.BOOTS, 1, ArmorType.BODY, 3),
                15, SoundEvents.ARMOR_EQUIP_LEATHER, 0f, 0f, ItemTags.REPAIRS_LEATHER_ARMOR,
                ResourceKey.create(EquipmentAssets.ROOT_ID, Identifier.fromNamespaceAndPath("murimcraft", asset)));
    }

    /**
     * Each hat gets its own cloth material whose asset is the hat's name, e.g. "bamboo_hat".
     */
    private static DeferredItem<Item> hat(String name) {
        ArmorMaterial m = cloth(name);
        return ITEMS.registerSimpleItem(name, p -> p.humanoidArmor(m, ArmorType.HELMET));
    }

    /**
     * Stack size 1 keeps one token per stack, so shrink(1) on confiscation removes the whole
     * token.
     */
    private static DeferredItem<Item> token(String name, Rarity rarity) {
        // SectTokenItem makes it functional: use it on a sect villager to show it.
        return ITEMS.registerItem(name, SectTokenItem::new,
                p -> p.stacksTo(1).rarity(rarity));
    }

    public static void register(IEventBus modBus) {
        // Components are registered before items because item properties reference GARB at
        // registration.
        COMPONENTS.register(modBus);
        ITEMS.register(modBus);
    }

}
