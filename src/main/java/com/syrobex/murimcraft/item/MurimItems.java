/*
 * Declares every item, item data component type and projectile entity type of the "murimcraft"
 * namespace as static deferred entries on three registers, which register() then attaches to the
 * mod event bus. Component types are declared as DeferredHolders and read with get() inside the
 * item property builders and factories, so a component type must be bound before any item that
 * uses it is built. Most weapons start from the vanilla sword or spear property presets on iron
 * and then have components added or replaced. Items that stack to one or carry a data component
 * set their starting value here, and the Item subclasses work from those values.
 */
package com.syrobex.murimcraft.item;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.alchemy.Coating;
import com.syrobex.murimcraft.alchemy.HerbAge;
import com.syrobex.murimcraft.alchemy.HerbPrep;
import com.syrobex.murimcraft.alchemy.PillGrade;
import com.syrobex.murimcraft.alchemy.PillTraits;
import com.syrobex.murimcraft.entity.cart.CartItem;
import com.syrobex.murimcraft.entity.cart.CartType;
import com.syrobex.murimcraft.world.BeastCoreItem;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All mod items, their data components and the projectile entity types.
 * Weapons are built on vanilla sword and spear properties.
 */
public final class MurimItems {

    /**
     * Item register for the mod namespace; each registerItem/registerSimpleItem call below adds
     * one entry, and the builder lambdas run only when the register fires on the bus.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("murimcraft");
    /**
     * Register for data component types. Each entry pairs a persistent codec, used when the stack
     * is saved, with a stream codec, used when the stack is synced to clients.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "murimcraft");
    /**
     * Entity type register for the three projectile entities declared at the end of the class.
     */
    public static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities("murimcraft");

    /** The stats a hidden / thrown weapon carries. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<HiddenWeaponStats>>
            HIDDEN_WEAPON = COMPONENTS.registerComponentType("hidden_weapon",
                    b -> b.persistent(HiddenWeaponStats.CODEC)
                            .networkSynchronized(HiddenWeaponStats.STREAM_CODEC));

    /** The rules of the chain weapons — rope dart and meteor hammer. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ChainWeaponStats>>
            CHAIN_WEAPON = COMPONENTS.registerComponentType("chain_weapon",
                    b -> b.persistent(ChainWeaponStats.CODEC)
                            .networkSynchronized(ChainWeaponStats.STREAM_CODEC));

    /** Identifier of a created art. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>>
            CREATED_ART = COMPONENTS.registerComponentType("created_art",
                    b -> b.persistent(Identifier.CODEC)
                            .networkSynchronized(Identifier.STREAM_CODEC));

    /** The art a 秘籍 holds. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>>
            MANUAL = COMPONENTS.registerComponentType("manual",
                    b -> b.persistent(Identifier.CODEC)
                            .networkSynchronized(Identifier.STREAM_CODEC));

    /** The art a technique book holds. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>>
            TECHNIQUE_BOOK = COMPONENTS.registerComponentType("technique_book",
                    b -> b.persistent(Identifier.CODEC)
                            .networkSynchronized(Identifier.STREAM_CODEC));

    /** How many projectiles a pouch/case holds, 0..64. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>>
            TANG_LOAD = COMPONENTS.registerComponentType("tang_load",
                    b -> b.persistent(Codec.intRange(0, 64))
                            .networkSynchronized(ByteBufCodecs.VAR_INT));

    /** The worth of a tael coin. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>>
            TAELS = COMPONENTS.registerComponentType("taels",
                    b -> b.persistent(Codec.intRange(1, 1_000_000))
                            .networkSynchronized(ByteBufCodecs.VAR_INT));

    /** What a blade is coated with. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Coating>>
            COATING = COMPONENTS.registerComponentType("coating",
                    b -> b.persistent(Coating.CODEC)
                            .networkSynchronized(Coating.STREAM_CODEC));

    /** Age of a herb. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>>
            HERB_AGE = COMPONENTS.registerComponentType("herb_age",
                    b -> b.persistent(HerbAge.CODEC)
                            .networkSynchronized(HerbAge.STREAM_CODEC));

    /** Preparation state of a herb. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>>
            HERB_PREP = COMPONENTS.registerComponentType("herb_prep",
                    b -> b.persistent(HerbPrep.CODEC)
                            .networkSynchronized(HerbPrep.STREAM_CODEC));

    /** Grade of a pill. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>>
            PILL_GRADE = COMPONENTS.registerComponentType("pill_grade",
                    b -> b.persistent(PillGrade.CODEC)
                            .networkSynchronized(PillGrade.STREAM_CODEC));

    /** Traits a pill carries. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<PillTraits.Trait>>>
            PILL_TRAITS = COMPONENTS.registerComponentType("pill_traits",
                    b -> b.persistent(PillTraits.CODEC)
                            .networkSynchronized(PillTraits.STREAM_CODEC));

    /** How many times the pill was turned, 0..9. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>>
            PILL_TURNS = COMPONENTS.registerComponentType("pill_turns",
                    b -> b.persistent(Codec.intRange(0, 9))
                            .networkSynchronized(ByteBufCodecs.VAR_INT));

    /** Number of patterns on a pill, 1..9. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>>
            PILL_PATTERNS = COMPONENTS.registerComponentType("pill_patterns",
                    b -> b.persistent(Codec.intRange(1, 9))
                            .networkSynchronized(ByteBufCodecs.VAR_INT));

    /** The recipe a pill was made from. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>>
            PILL_RECIPE = COMPONENTS.registerComponentType("pill_recipe",
                    b -> b.persistent(Identifier.CODEC)
                            .networkSynchronized(Identifier.STREAM_CODEC));

    /**
     * Holds one identifier on a forge book. It uses the same save and sync codecs as MANUAL and
     * TECHNIQUE_BOOK, so any valid identifier is accepted.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>>
            FORGE_BOOK = COMPONENTS.registerComponentType("forge_book",
                    b -> b.persistent(Identifier.CODEC)
                            .networkSynchronized(Identifier.STREAM_CODEC));

    /**
     * Free-form string component. The codec sets no allowed set of values, so any check on the
     * string has to happen where it is read.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>>
            ADMIN_CHOICE = COMPONENTS.registerComponentType("admin_choice",
                    b -> b.persistent(Codec.STRING)
                            .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** Id of the essential NPC an item refers to. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>>
            ESSENTIAL_ID = COMPONENTS.registerComponentType("essential_id",
                    b -> b.persistent(Codec.STRING)
                            .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    // Blades — vanilla sword properties.
    public static final DeferredItem<Item> JIAN = ITEMS.registerSimpleItem("jian",
            props -> props.sword(ToolMaterial.IRON, 2.5f, -2.2f));

    /**
     * 3.5 damage baseline and -2.6 speed: 1.0 more damage than the jian, and 4.0 - 2.6 = 1.4
     * attacks per second instead of 1.8.
     */
    public static final DeferredItem<Item> DAO = ITEMS.registerSimpleItem("dao",
            props -> props.sword(ToolMaterial.IRON, 3.5f, -2.6f));

    /**
     * The lightest blade preset plus a wider ATTACK_RANGE than the default, so the staff hits
     * farther than the swords. MONK_STAFF repeats these literals rather than sharing them.
     */
    public static final DeferredItem<Item> STAFF = ITEMS.registerSimpleItem("staff",
            props -> props.sword(ToolMaterial.IRON, 1.5f, -2.0f)
                    .component(DataComponents.ATTACK_RANGE, new AttackRange(0f, 4.0f, 0f, 6.0f, 0.3f, 1.0f)));

    /**
     * The fastest preset in this class: -1.6 gives 4.0 - 1.6 = 2.4 attacks per second, traded for
     * a 1.0 damage baseline.
     */
    public static final DeferredItem<Item> IRON_FAN = ITEMS.registerSimpleItem("iron_fan",
            props -> props.sword(ToolMaterial.IRON, 1.0f, -1.6f));

    /** 槍 — spear properties with its own melee attributes. */
    public static final DeferredItem<Item> QIANG = ITEMS.registerSimpleItem("qiang",
            MurimItems::qiang);

    /**
     * Builds the qiang's properties. The spear preset supplies the base components, two of them
     * are then removed, and the attribute modifiers are replaced.
     */
    private static Item.Properties qiang(Item.Properties p) {
        // The spear preset's numeric arguments feed its own components, which are cleared next.
        // The call has to stay first, because the steps after it only override what it set.
        return p.spear(ToolMaterial.IRON, 0.8333333f, 0.95f, 0.6f, 2.5f,
                        11.0f, 6.75f, 5.1f, 11.25f, 4.6f)
                // The spear base without its kinetic charge and use effects.
                .component(DataComponents.KINETIC_WEAPON, null)
                .component(DataComponents.USE_EFFECTS, null)
                .attributes(melee(6.0f, 1.2f));
    }

    /**
     * Registered through the shared gauntlets() builder, so SHAOLIN_GAUNTLETS gets identical
     * properties from the same method.
     */
    public static final DeferredItem<GauntletsItem> IRON_GAUNTLETS =
            ITEMS.registerItem("iron_gauntlets", GauntletsItem::new,
                    MurimItems::gauntlets);

    /**
     * Shared by both gauntlet items, so a change here affects both.
     */
    private static Item.Properties gauntlets(Item.Properties props) {
        // A 0 damage baseline leaves only the iron material bonus on top of the player's base
        // damage. -1.4 gives 4.0 - 1.4 = 2.6 attacks per second.
        return props.sword(ToolMaterial.IRON, 0f, -1.4f);
    }

    /** 流星鎚 — runs on the {@link ChainWeaponStats#METEOR_HAMMER} rules. */
    public static final DeferredItem<MeteorHammerItem> METEOR_HAMMER =
            ITEMS.registerItem("meteor_hammer", MeteorHammerItem::new,
                    MurimItems::meteorHammer);

    /**
     * Shared by METEOR_HAMMER and GREEN_FOREST_METEOR_HAMMER, so both get the same reach, cooldown
     * and chain rules.
     */
    private static Item.Properties meteorHammer(Item.Properties props) {
        // The heaviest sword preset here: 4.0 baseline, and -3.1 gives 4.0 - 3.1 = 0.9 attacks per
        // second. It adds a longer ATTACK_RANGE than the staff, a 1.25-second use cooldown, and
        // the METEOR_HAMMER chain stats read by MeteorHammerItem.
        return props.sword(ToolMaterial.IRON, 4.0f, -3.1f)
                .component(DataComponents.ATTACK_RANGE, new AttackRange(0f, 4.5f, 0f, 6.5f, 0.3f, 1.0f))
                .useCooldown(1.25f)
                .component(CHAIN_WEAPON.get(), ChainWeaponStats.METEOR_HAMMER);
    }

    /** 飛鏢 — runs on the {@link ChainWeaponStats#ROPE_DART} rules. */
    public static final DeferredItem<RopeDartItem> ROPE_DART =
            ITEMS.registerItem("rope_dart", RopeDartItem::new,
                    props -> props.sword(ToolMaterial.IRON, 1.0f, -2.4f)
                            .useCooldown(0.75f)
                            .component(CHAIN_WEAPON.get(), ChainWeaponStats.ROPE_DART));

    // Sect blades — the same stats as the plain jian and dao.
    public static final DeferredItem<Item> MOUNT_HUA_JIAN =
            ITEMS.registerSimpleItem("mount_hua_jian",
                    props -> props.sword(ToolMaterial.IRON, 2.5f, -2.2f));

    /**
     * Uses the same literal numbers as JIAN. Retuning JIAN does not carry over here; each sect
     * jian has to be edited separately.
     */
    public static final DeferredItem<Item> NAMGUNG_JIAN =
            ITEMS.registerSimpleItem("namgung_jian",
                    props -> props.sword(ToolMaterial.IRON, 2.5f, -2.2f));

    /**
     * Same literal sword stats as JIAN (2.5 baseline, 1.8 attacks per second).
     */
    public static final DeferredItem<Item> WUDANG_JIAN =
            ITEMS.registerSimpleItem("wudang_jian",
                    props -> props.sword(ToolMaterial.IRON, 2.5f, -2.2f));

    /**
     * Same literal sword stats as JIAN. Only the item id differs.
     */
    public static final DeferredItem<Item> HEAVENLY_DEMON_JIAN =
            ITEMS.registerSimpleItem("heavenly_demon_jian",
                    props -> props.sword(ToolMaterial.IRON, 2.5f, -2.2f));

    /** 魔教鋼刀 — heavier and slower than the jian. */
    public static final DeferredItem<Item> HEAVENLY_DEMON_DAO =
            ITEMS.registerSimpleItem("heavenly_demon_dao",
                    props -> props.sword(ToolMaterial.IRON, 3.5f, -2.6f));

    // Sect kit — the same properties as the plain gauntlets, meteor hammer and staff.
    public static final DeferredItem<GauntletsItem> SHAOLIN_GAUNTLETS = ITEMS.registerItem(
            "shaolin_gauntlets", GauntletsItem::new, MurimItems::gauntlets);

    /**
     * Goes through meteorHammer(), so it always matches the plain meteor hammer, including its
     * CHAIN_WEAPON component.
     */
    public static final DeferredItem<MeteorHammerItem> GREEN_FOREST_METEOR_HAMMER = ITEMS.registerItem(
            "green_forest_meteor_hammer", MeteorHammerItem::new, MurimItems::meteorHammer);

    /**
     * A literal copy of the STAFF builder, including its AttackRange. Unlike the gauntlets and
     * hammers, it does not share a helper.
     */
    public static final DeferredItem<Item> MONK_STAFF = ITEMS.registerSimpleItem("monk_staff",
            props -> props.sword(ToolMaterial.IRON, 1.5f, -2.0f)
                    .component(DataComponents.ATTACK_RANGE, new AttackRange(0f, 4.0f, 0f, 6.0f, 0.3f, 1.0f)));

    // -- Hidden weapons: per-item stats --

    public static final DeferredItem<HiddenWeaponItem> THROWING_NEEDLE = ITEMS.registerItem(
            "throwing_needle", props -> new HiddenWeaponItem(props, 2.6f),
            props -> props.stacksTo(64).useCooldown(0.25f)
                    .component(HIDDEN_WEAPON.get(), new HiddenWeaponStats(3.0f, false)));

    /**
     * Stacks to 16, the same number DAGGER_POUCH holds. Its HiddenWeaponStats flag is true while
     * the needle and pellet use false, and its constructor float is 2.0, which the pouch repeats.
     */
    public static final DeferredItem<HiddenWeaponItem> THROWING_DAGGER = ITEMS.registerItem(
            "throwing_dagger", props -> new HiddenWeaponItem(props, 2.0f),
            props -> props.stacksTo(16).useCooldown(0.6f)
                    .component(HIDDEN_WEAPON.get(), new HiddenWeaponStats(6.0f, true)));

    /**
     * Has the shortest use cooldown of the hidden weapons (0.15 s, about three ticks) and stacks
     * to 64.
     */
    public static final DeferredItem<HiddenWeaponItem> IRON_PELLET = ITEMS.registerItem(
            "iron_pellet", props -> new HiddenWeaponItem(props, 2.4f),
            props -> props.stacksTo(64).useCooldown(0.15f)
                    .component(HIDDEN_WEAPON.get(), new HiddenWeaponStats(2.0f, false)));

    /**
     * Its HiddenWeaponStats value is 0.0, unlike the other thrown items. It has a 1-second
     * cooldown and stacks to 16.
     */
    public static final DeferredItem<HiddenWeaponItem> SMOKE_BOMB = ITEMS.registerItem(
            "smoke_bomb", props -> new HiddenWeaponItem(props, 1.4f),
            props -> props.stacksTo(16).useCooldown(1.0f)
                    .component(HIDDEN_WEAPON.get(), new HiddenWeaponStats(0.0f, false)));

    // -- Containers: the load count lives in a data component --

    public static final DeferredItem<TangContainerItem> DAGGER_POUCH = ITEMS.registerItem(
            "dagger_pouch",
            props -> new TangContainerItem(props, THROWING_DAGGER.get(), 16, 2.0f),
            props -> props.stacksTo(1).component(TANG_LOAD.get(), 0));

    /**
     * Holds up to 64 throwing needles. The capacity equals the upper bound of TANG_LOAD's save
     * codec, so raising it above 64 would make saved loads out of range. Its 2.6 float repeats
     * THROWING_NEEDLE's, and THROWING_NEEDLE is registered earlier, so its get() resolves when the
     * case is built.
     */
    public static final DeferredItem<TangContainerItem> NEEDLE_CASE = ITEMS.registerItem(
            "needle_case",
            props -> new TangContainerItem(props, THROWING_NEEDLE.get(), 64, 2.6f),
            props -> props.stacksTo(1).component(TANG_LOAD.get(), 0));

    // -- Mechanisms and trap parts --

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<
            com.syrobex.murimcraft.tang.MechanismState>> MECHANISM =
            COMPONENTS.registerComponentType("mechanism",
                    b -> b.persistent(com.syrobex.murimcraft.tang.MechanismState.CODEC)
                            .networkSynchronized(com.syrobex.murimcraft.tang.MechanismState.STREAM_CODEC));

    /**
     * A single stack that starts with MechanismState.FRESH in the MECHANISM component. That
     * component type is declared just above, and it must be bound before this item's properties
     * are built.
     */
    public static final DeferredItem<com.syrobex.murimcraft.tang.MechanismCaseItem> MECHANISM_CASE =
            ITEMS.registerItem("mechanism_case", com.syrobex.murimcraft.tang.MechanismCaseItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.UNCOMMON)
                            .component(MECHANISM.get(), com.syrobex.murimcraft.tang.MechanismState.FRESH));

    /**
     * Plain stackable item with no components of its own, stacking to 64.
     */
    public static final DeferredItem<Item> MECHANISM_BOLT =
            ITEMS.registerSimpleItem("mechanism_bolt", props -> props.stacksTo(64));

    /**
     * Plain stackable item with no components of its own, stacking to 64.
     */
    public static final DeferredItem<Item> CALTROP =
            ITEMS.registerSimpleItem("caltrop", props -> props.stacksTo(64));

    /**
     * Plain item that stacks to 16. Any behaviour comes from code elsewhere that checks for this
     * item.
     */
    public static final DeferredItem<Item> THUNDER_SPHERE =
            ITEMS.registerSimpleItem("thunder_sphere", props -> props.stacksTo(16));

    /**
     * Plain item that stacks to 16, with no added components.
     */
    public static final DeferredItem<Item> NEEDLE_BOX =
            ITEMS.registerSimpleItem("needle_box", props -> props.stacksTo(16));

    // -- 符 talismans --

    /** The return talisman is channelled for five seconds, like drawing a bow. */
    private static final Consumable RETURN_CHANNEL = Consumable.builder()
            .consumeSeconds(5.0f)
            .animation(ItemUseAnimation.BOW)
            .sound(Holder.direct(SoundEvents.AMETHYST_BLOCK_RESONATE))
            .hasConsumeParticles(false)
            .build();

    /**
     * All four talismans share TalismanItem and differ by Kind. Fire has a 1-second use cooldown,
     * and ward and shield have 2 seconds.
     */
    public static final DeferredItem<TalismanItem> TALISMAN_FIRE = ITEMS.registerItem(
            "talisman_fire", props -> new TalismanItem(props, TalismanItem.Kind.FIRE),
            props -> props.stacksTo(16).useCooldown(1.0f));

    /**
     * WARD kind with a 2-second cooldown. It has no CONSUMABLE component, so only RETURN is
     * channelled.
     */
    public static final DeferredItem<TalismanItem> TALISMAN_WARD = ITEMS.registerItem(
            "talisman_ward", props -> new TalismanItem(props, TalismanItem.Kind.WARD),
            props -> props.stacksTo(16).useCooldown(2.0f));

    /**
     * SHIELD kind, with the same stack size and cooldown as WARD.
     */
    public static final DeferredItem<TalismanItem> TALISMAN_SHIELD = ITEMS.registerItem(
            "talisman_shield", props -> new TalismanItem(props, TalismanItem.Kind.SHIELD),
            props -> props.stacksTo(16).useCooldown(2.0f));

    /**
     * The only talisman given a CONSUMABLE component. Using it means holding use for
     * RETURN_CHANNEL's 5 seconds, and it has no use cooldown.
     */
    public static final DeferredItem<TalismanItem> TALISMAN_RETURN = ITEMS.registerItem(
            "talisman_return", props -> new TalismanItem(props, TalismanItem.Kind.RETURN),
            props -> props.stacksTo(16).rarity(Rarity.UNCOMMON)
                    .component(DataComponents.CONSUMABLE, RETURN_CHANNEL));

    // Beast drops
    public static final DeferredItem<Item> BEAST_FANG = ITEMS.registerSimpleItem("beast_fang");
    /**
     * Beast drop registered with default item properties.
     */
    public static final DeferredItem<Item> BEAST_HIDE = ITEMS.registerSimpleItem("beast_hide");
    /**
     * Beast drop registered with default item properties.
     */
    public static final DeferredItem<Item> BEAST_BLOOD = ITEMS.registerSimpleItem("beast_blood");

    // -- 食糧: food; the mung bean cake can always be eaten --
    public static final DeferredItem<Item> RICE_BALL = ITEMS.registerSimpleItem("rice_ball",
            props -> props.food(new FoodProperties(4, 5.0f, false)));
    /**
     * FoodProperties takes nutrition, saturation and can-always-eat. 5 nutrition with 6.0
     * saturation places it between the rice ball and the dried meat.
     */
    public static final DeferredItem<Item> STEAMED_BUN = ITEMS.registerSimpleItem("steamed_bun",
            props -> props.food(new FoodProperties(5, 6.0f, false)));
    /**
     * The most filling food here: 6 nutrition with 9.0 saturation. Like the others, it can only be
     * eaten when not full.
     */
    public static final DeferredItem<Item> DRIED_MEAT = ITEMS.registerSimpleItem("dried_meat",
            props -> props.food(new FoodProperties(6, 9.0f, false)));
    /**
     * The weakest food (3 nutrition, 2.4 saturation), but the only one whose third argument is
     * true, so it can be eaten even with a full hunger bar.
     */
    public static final DeferredItem<Item> MUNG_BEAN_CAKE = ITEMS.registerSimpleItem("mung_bean_cake",
            props -> props.food(new FoodProperties(3, 2.4f, true)));

    // -- 冊 books and scrolls --
    public static final DeferredItem<TitleBookItem> TITLE_BOOK = ITEMS.registerItem(
            "title_book", TitleBookItem::new,
            props -> props.stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Stacks to 16, with no starting component.
     */
    public static final DeferredItem<EmptyScrollItem> EMPTY_SCROLL = ITEMS.registerItem(
            "empty_scroll", EmptyScrollItem::new, props -> props.stacksTo(16));

    /**
     * A single stack at UNCOMMON rarity. Its behaviour lives in OriginalManualItem.
     */
    public static final DeferredItem<OriginalManualItem> ORIGINAL_MANUAL = ITEMS.registerItem(
            "original_manual", OriginalManualItem::new, props -> props.stacksTo(1).rarity(Rarity.UNCOMMON));

    // -- 兩 coins --

    public static final DeferredItem<Item> TAEL = ITEMS.registerItem("tael", TaelItem::new);

    /**
     * Does not stack, so each bag keeps its own state. TAEL, by contrast, uses default stacking.
     */
    public static final DeferredItem<TaelBagItem> TAEL_BAG = ITEMS.registerItem(
            "tael_bag", TaelBagItem::new, props -> props.stacksTo(1));

    // -- 音盤: one music disc per song --

    public static final List<DeferredItem<MusicDiscItem>> MUSIC_DISCS =
            MusicDiscItem.SONGS.stream().map(MusicDiscItem::register).toList();

    // -- 鍛造: forging components --
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<
            com.syrobex.murimcraft.forge.ForgeGrade>> FORGE_GRADE = COMPONENTS.registerComponentType(
                    "forge_grade", b -> b.persistent(com.syrobex.murimcraft.forge.ForgeGrade.CODEC)
                            .networkSynchronized(com.syrobex.murimcraft.forge.ForgeGrade.STREAM_CODEC));

    /**
     * Save and sync both come from ForgeWork's own codecs. Its Part type is also the element of
     * FITTINGS.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<
            com.syrobex.murimcraft.forge.ForgeWork>> FORGE_WORK = COMPONENTS.registerComponentType(
                    "forge_work", b -> b.persistent(com.syrobex.murimcraft.forge.ForgeWork.CODEC)
                            .networkSynchronized(com.syrobex.murimcraft.forge.ForgeWork.STREAM_CODEC));

    /** The chosen modifiers, by identifier (up to 8). */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<
            List<Identifier>>> FORGE_MODIFIERS = COMPONENTS.registerComponentType(
                    "forge_modifiers", b -> b.persistent(Identifier.CODEC.listOf(0, 8))
                            .networkSynchronized(Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(8))));

    /** 附件: the fittings a forged piece carries (up to 16). */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<
            List<com.syrobex.murimcraft.forge.ForgeWork.Part>>> FITTINGS = COMPONENTS.registerComponentType(
                    "fittings", b -> b.persistent(com.syrobex.murimcraft.forge.ForgeWork.Part.CODEC.listOf(0, 16))
                            .networkSynchronized(ByteBufCodecs.fromCodec(
                                    com.syrobex.murimcraft.forge.ForgeWork.Part.CODEC.listOf(0, 16))));

    /**
     * A forge order component, encoded entirely by ForgeOrder's codecs.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<
            com.syrobex.murimcraft.forge.ForgeOrder>> FORGE_ORDER = COMPONENTS.registerComponentType(
                    "forge_order", b -> b.persistent(com.syrobex.murimcraft.forge.ForgeOrder.CODEC)
                            .networkSynchronized(com.syrobex.murimcraft.forge.ForgeOrder.STREAM_CODEC));

    /** 認主: whom a weapon is bound to. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<
            com.syrobex.murimcraft.forge.BoundTo>> BOUND_TO = COMPONENTS.registerComponentType(
                    "bound_to", b -> b.persistent(com.syrobex.murimcraft.forge.BoundTo.CODEC)
                            .networkSynchronized(com.syrobex.murimcraft.forge.BoundTo.STREAM_CODEC));

    /** 劍魂/刀魄: a weapon's spirit. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<
            com.syrobex.murimcraft.forge.WeaponSpirit>> WEAPON_SPIRIT = COMPONENTS.registerComponentType(
                    "weapon_spirit", b -> b.persistent(com.syrobex.murimcraft.forge.WeaponSpirit.CODEC)
                            .networkSynchronized(com.syrobex.murimcraft.forge.WeaponSpirit.STREAM_CODEC));

    /**
     * An alchemy-side order component. It is registered here next to FORGE_ORDER, and its codecs
     * come from PillOrder.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<
            com.syrobex.murimcraft.alchemy.PillOrder>> PILL_ORDER = COMPONENTS.registerComponentType(
                    "pill_order", b -> b.persistent(com.syrobex.murimcraft.alchemy.PillOrder.CODEC)
                            .networkSynchronized(com.syrobex.murimcraft.alchemy.PillOrder.STREAM_CODEC));

    /**
     * Single stack with no starting component. Any forge data it carries is added later.
     */
    public static final DeferredItem<com.syrobex.murimcraft.forge.ForgeSlipItem> FORGE_SLIP =
            ITEMS.registerItem("forge_slip", com.syrobex.murimcraft.forge.ForgeSlipItem::new,
                    props -> props.stacksTo(1));

    /** 秘籍 — a manual; the art it holds is its {@link #MANUAL} component. */
    public static final DeferredItem<com.syrobex.murimcraft.item.ManualItem> MANUAL_ITEM =
            ITEMS.registerItem("manual", com.syrobex.murimcraft.item.ManualItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.UNCOMMON));

    /** 傳功 — a technique book; the art it holds is its {@link #TECHNIQUE_BOOK} component. */
    public static final DeferredItem<com.syrobex.murimcraft.item.TechniqueBookItem>
            TECHNIQUE_BOOK_ITEM = ITEMS.registerItem("technique_book",
                    com.syrobex.murimcraft.item.TechniqueBookItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Single UNCOMMON stack with no starting component.
     */
    public static final DeferredItem<com.syrobex.murimcraft.item.LibraryPassItem> LIBRARY_PASS =
            ITEMS.registerItem("library_pass", com.syrobex.murimcraft.item.LibraryPassItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Single UNCOMMON stack. Its behaviour is in TurtleBreathingItem.
     */
    public static final DeferredItem<com.syrobex.murimcraft.item.TurtleBreathingItem>
            TURTLE_BREATHING = ITEMS.registerItem("turtle_breathing",
                    com.syrobex.murimcraft.item.TurtleBreathingItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.UNCOMMON));
    /** Art ids held by the preset manuals. */
    public static final Identifier DEMONIC_BREATHING_MANUAL_ID =
            Identifier.fromNamespaceAndPath("murimcraft", "demonic_breathing_manual");
    /**
     * Kept as a public constant so that code outside this class can match a manual's MANUAL value
     * against the same identifier the preset item starts with.
     */
    public static final Identifier BLOOD_DEMON_MANUAL_ID =
            Identifier.fromNamespaceAndPath("murimcraft", "blood_demon_manual");
    /**
     * Used as the starting MANUAL value of ASURA_COMBAT_MANUAL below.
     */
    public static final Identifier ASURA_COMBAT_MANUAL_ID =
            Identifier.fromNamespaceAndPath("murimcraft", "asura_combat_manual");
    /**
     * Used as the starting MANUAL value of HEAVENLY_DEMON_MANUAL, the only RARE manual.
     */
    public static final Identifier HEAVENLY_DEMON_MANUAL_ID =
            Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon_manual");
    /**
     * Used as the starting MANUAL value of MERIDIAN_TOUCH_MANUAL.
     */
    public static final Identifier MERIDIAN_TOUCH_MANUAL_ID =
            Identifier.fromNamespaceAndPath("murimcraft", "meridian_touch_manual");
    /**
     * A preset manual with a fixed MANUAL identifier built inline. Its path "orthodox_breathing"
     * drops the "_manual" suffix that the constant-backed ids above keep. It is the only COMMON
     * manual.
     */
    public static final DeferredItem<ManualItem> ORTHODOX_BREATHING_MANUAL =
            ITEMS.registerItem("orthodox_breathing_manual", ManualItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.COMMON)
                            .component(MANUAL.get(),
                                    Identifier.fromNamespaceAndPath("murimcraft", "orthodox_breathing")));
    /**
     * Preset manual whose inline MANUAL id is "unknown_breathing". No shared constant exists for
     * it.
     */
    public static final DeferredItem<ManualItem> UNKNOWN_BREATHING_MANUAL =
            ITEMS.registerItem("unknown_breathing_manual", ManualItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.UNCOMMON)
                            .component(MANUAL.get(),
                                    Identifier.fromNamespaceAndPath("murimcraft", "unknown_breathing")));
    /**
     * Preset manual with inline id "common_demonic_breathing". This is a different identifier from
     * DEMONIC_BREATHING_MANUAL_ID.
     */
    public static final DeferredItem<ManualItem> COMMON_DEMONIC_BREATHING_MANUAL =
            ITEMS.registerItem("common_demonic_breathing_manual", ManualItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.UNCOMMON)
                            .component(MANUAL.get(),
                                    Identifier.fromNamespaceAndPath("murimcraft", "common_demonic_breathing")));
    /**
     * Starts from the shared constant, so the item id and its MANUAL value are both
     * "demonic_breathing_manual".
     */
    public static final DeferredItem<ManualItem> DEMONIC_BREATHING_MANUAL =
            ITEMS.registerItem("demonic_breathing_manual", ManualItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.UNCOMMON)
                            .component(MANUAL.get(), DEMONIC_BREATHING_MANUAL_ID));
    /**
     * Same pattern as the manual above, using BLOOD_DEMON_MANUAL_ID.
     */
    public static final DeferredItem<ManualItem> BLOOD_DEMON_MANUAL =
            ITEMS.registerItem("blood_demon_manual", ManualItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.UNCOMMON)
                            .component(MANUAL.get(), BLOOD_DEMON_MANUAL_ID));
    /**
     * Same pattern, using ASURA_COMBAT_MANUAL_ID.
     */
    public static final DeferredItem<ManualItem> ASURA_COMBAT_MANUAL =
            ITEMS.registerItem("asura_combat_manual", ManualItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.UNCOMMON)
                            .component(MANUAL.get(), ASURA_COMBAT_MANUAL_ID));
    /**
     * Same pattern, but at RARE rarity.
     */
    public static final DeferredItem<ManualItem> HEAVENLY_DEMON_MANUAL =
            ITEMS.registerItem("heavenly_demon_manual", ManualItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.RARE)
                            .component(MANUAL.get(), HEAVENLY_DEMON_MANUAL_ID));
    /**
     * Same pattern, using MERIDIAN_TOUCH_MANUAL_ID.
     */
    public static final DeferredItem<ManualItem> MERIDIAN_TOUCH_MANUAL =
            ITEMS.registerItem("meridian_touch_manual", ManualItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.UNCOMMON)
                            .component(MANUAL.get(), MERIDIAN_TOUCH_MANUAL_ID));
    /**
     * An EPIC single stack whose ESSENTIAL_ID starts as EssentialCatalog.FIRST. The component is a
     * plain string, so any other id can be written onto the stack.
     */
    public static final DeferredItem<EssentialSummonItem> ESSENTIAL_SUMMON =
            ITEMS.registerItem("essential_summon", EssentialSummonItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.EPIC)
                            .component(ESSENTIAL_ID.get(),
                                    com.syrobex.murimcraft.npc.EssentialCatalog.FIRST));

    /**
     * One of a group of EPIC, non-stacking tools. Each is defined entirely by its own Item
     * subclass.
     */
    public static final DeferredItem<InspectorWandItem> INSPECTOR_WAND =
            ITEMS.registerItem("inspector_wand", InspectorWandItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.EPIC));

    /**
     * EPIC single stack, with its behaviour in CultivationTabletItem.
     */
    public static final DeferredItem<CultivationTabletItem> CULTIVATION_TABLET =
            ITEMS.registerItem("cultivation_tablet", CultivationTabletItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.EPIC));

    /**
     * EPIC single stack, with its behaviour in StructurePlacerItem.
     */
    public static final DeferredItem<StructurePlacerItem> STRUCTURE_PLACER =
            ITEMS.registerItem("structure_placer", StructurePlacerItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.EPIC));

    /**
     * EPIC single stack, with its behaviour in NpcSpawnerWandItem.
     */
    public static final DeferredItem<NpcSpawnerWandItem> NPC_SPAWNER_WAND =
            ITEMS.registerItem("npc_spawner_wand", NpcSpawnerWandItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.EPIC));

    /**
     * EPIC single stack, with its behaviour in EventRodItem.
     */
    public static final DeferredItem<EventRodItem> EVENT_ROD =
            ITEMS.registerItem("event_rod", EventRodItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.EPIC));
    // -- 門徽: sect banner patterns, each providing its tagged patterns --
    public static final DeferredItem<Item> PLUM_BANNER_PATTERN = ITEMS.registerSimpleItem(
            "plum_banner_pattern", p -> p.stacksTo(1)
                    .delayedComponent(DataComponents.PROVIDES_BANNER_PATTERNS,
                            ctx -> ctx.getOrThrow(SectBanners.tag("plum"))));
    /**
     * The banner pattern component is delayed because tags can only be read once registries are
     * available. When it is resolved, getOrThrow fails if the tag from SectBanners.tag("thunder")
     * is missing.
     */
    public static final DeferredItem<Item> THUNDER_BANNER_PATTERN = ITEMS.registerSimpleItem(
            "thunder_banner_pattern", p -> p.stacksTo(1)
                    .delayedComponent(DataComponents.PROVIDES_BANNER_PATTERNS,
                            ctx -> ctx.getOrThrow(SectBanners.tag("thunder"))));
    /**
     * Same delayed lookup, keyed "lotus". Each pattern item resolves exactly one tag.
     */
    public static final DeferredItem<Item> LOTUS_BANNER_PATTERN = ITEMS.registerSimpleItem(
            "lotus_banner_pattern", p -> p.stacksTo(1)
                    .delayedComponent(DataComponents.PROVIDES_BANNER_PATTERNS,
                            ctx -> ctx.getOrThrow(SectBanners.tag("lotus"))));
    /**
     * Same delayed lookup, keyed "taiji".
     */
    public static final DeferredItem<Item> TAIJI_BANNER_PATTERN = ITEMS.registerSimpleItem(
            "taiji_banner_pattern", p -> p.stacksTo(1)
                    .delayedComponent(DataComponents.PROVIDES_BANNER_PATTERNS,
                            ctx -> ctx.getOrThrow(SectBanners.tag("taiji"))));
    /**
     * The only banner pattern set to UNCOMMON. Its lookup is otherwise the same, keyed
     * "demon_eye".
     */
    public static final DeferredItem<Item> DEMON_EYE_BANNER_PATTERN = ITEMS.registerSimpleItem(
            "demon_eye_banner_pattern", p -> p.stacksTo(1).rarity(Rarity.UNCOMMON)
                    .delayedComponent(DataComponents.PROVIDES_BANNER_PATTERNS,
                            ctx -> ctx.getOrThrow(SectBanners.tag("demon_eye"))));
    /**
     * Same delayed lookup, keyed "crossed_blades". Adding another pattern item needs a matching
     * tag, or resolution throws.
     */
    public static final DeferredItem<Item> CROSSED_BLADES_BANNER_PATTERN = ITEMS.registerSimpleItem(
            "crossed_blades_banner_pattern", p -> p.stacksTo(1)
                    .delayedComponent(DataComponents.PROVIDES_BANNER_PATTERNS,
                            ctx -> ctx.getOrThrow(SectBanners.tag("crossed_blades"))));

    // -- Carts --
    public static final DeferredItem<CartItem> MERCHANT_WAGON =
            ITEMS.registerItem("merchant_wagon", p -> new CartItem(p, CartType.MERCHANT_ID),
                    p -> p.stacksTo(1));

    /**
     * CartItem receives the cart type id. Each of the three cart items differs only in that id and
     * its item name.
     */
    public static final DeferredItem<CartItem> HAND_CART =
            ITEMS.registerItem("hand_cart", p -> new CartItem(p, CartType.HAND_CART_ID),
                    p -> p.stacksTo(1));

    /**
     * Cart item bound to CartType.ARMOURED_ID, stacking to 1.
     */
    public static final DeferredItem<CartItem> ARMOURED_WAGON =
            ITEMS.registerItem("armoured_wagon", p -> new CartItem(p, CartType.ARMOURED_ID),
                    p -> p.stacksTo(1));

    // -- 獸核: beast cores carry quality and qi as components and are eaten --
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>>
            BEAST_CORE_QUALITY = COMPONENTS.registerComponentType("beast_core_quality",
                    b -> b.persistent(Codec.intRange(0, 9)).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Holds an identifier for a beast core's qi. Unlike BEAST_CORE_QUALITY, BEAST_CORE is given no
     * default for it here.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>>
            BEAST_CORE_QI = COMPONENTS.registerComponentType("beast_core_qi",
                    b -> b.persistent(Identifier.CODEC).networkSynchronized(Identifier.STREAM_CODEC));

    /**
     * A 1.6-second eating use with the generic eat sound and no consume particles. BEAST_CORE
     * attaches it, which makes the core consumable.
     */
    private static final Consumable CORE_USE = Consumable.builder()
            .consumeSeconds(1.6f).animation(ItemUseAnimation.EAT)
            .sound(SoundEvents.GENERIC_EAT).hasConsumeParticles(false).build();

    /**
     * Registered with the plain Item constructor and default properties, the same as
     * registerSimpleItem without a builder.
     */
    public static final DeferredItem<Item> VENOM_GLAND = ITEMS.registerItem("venom_gland", Item::new);

    /**
     * Starts at quality 2, which lies inside BEAST_CORE_QUALITY's saved range of 0..9. The sync
     * codec is a bare VAR_INT, so only the saved form checks that range. The core stacks to 16 and
     * is eaten through CORE_USE.
     */
    public static final DeferredItem<BeastCoreItem> BEAST_CORE =
            ITEMS.registerItem("beast_core", BeastCoreItem::new,
                    props -> props.rarity(net.minecraft.world.item.Rarity.UNCOMMON).stacksTo(16)
                            .component(DataComponents.CONSUMABLE, CORE_USE)
                            .component(BEAST_CORE_QUALITY.get(), 2));

    /**
     * Every member is static, so the class is never instantiated.
     */
    private MurimItems() {}

    // -- Projectile entities --
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownWeapon>> THROWN_WEAPON =
            ENTITIES.registerEntityType("thrown_weapon", ThrownWeapon::new, MobCategory.MISC, b -> b
                    .noLootTable()
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(4)
                    .updateInterval(10));

    // Rope dart: updated every tick, unlike the thrown weapon.
    public static final DeferredHolder<EntityType<?>, EntityType<RopeDart>> ROPE_DART_ENTITY =
            ENTITIES.registerEntityType("rope_dart", RopeDart::new, MobCategory.MISC, b -> b
                    .noLootTable()
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(4)
                    .updateInterval(1));

    // The hammer head: same tracking as the rope dart, larger hitbox.
    public static final DeferredHolder<EntityType<?>, EntityType<MeteorWeight>> METEOR_WEIGHT_ENTITY =
            ENTITIES.registerEntityType("meteor_hammer", MeteorWeight::new, MobCategory.MISC, b -> b
                    .noLootTable()
                    .sized(0.4f, 0.4f)
                    .clientTrackingRange(4)
                    .updateInterval(1));

    /**
     * Builds replacement main-hand attack modifiers, expressed as the final values the player
     * sees. The player's base attack damage is 1.0 and base attack speed is 4.0, so the base is
     * subtracted from each. For example, melee(6.0f, 1.2f) adds +5.0 damage and -2.8 speed, for 6
     * damage and 1.2 attacks per second.
     */
    private static ItemAttributeModifiers melee(float attackDamage, float attackSpeed) {
        // The modifiers apply only while the item is in the main hand. Holding it in the off hand
        // adds nothing.
        EquipmentSlotGroup hand = EquipmentSlotGroup.MAINHAND;
        // Uses the vanilla base attack ids, so these modifiers fill the same slots a sword's own
        // modifiers would. Passed to attributes(), the whole list replaces whatever the spear
        // preset had set.
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, attackDamage - 1.0,
                                AttributeModifier.Operation.ADD_VALUE), hand)
                .add(Attributes.ATTACK_SPEED,
                        new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, attackSpeed - 4.0,
                                AttributeModifier.Operation.ADD_VALUE), hand)
                .build();
    }

    /**
     * Attaches every register to the mod event bus. It must be called once, before registration
     * runs, or none of the holders above will ever be bound.
     */
    public static void register(IEventBus modBus) {
        // Component types are attached first, because item builders call get() on them.
        COMPONENTS.register(modBus);
        // Items go next, because the creative tabs and the cart and container items refer to them.
        ITEMS.register(modBus);
        // Registers the three projectile entity types declared above.
        ENTITIES.register(modBus);
        // Tab registration is delegated to MurimTabs, which is attached last so that the items it
        // lists are already declared.
        MurimTabs.register(modBus);
    }
}
