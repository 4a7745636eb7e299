/*
 * Registers the mod's items with a deferred item register under the "murimcraft" namespace and
 * exposes each one as a public static holder for other code to read once registration has run.
 * Each entry pairs an id with a factory lambda. The factory receives the full id, turns it into
 * properties through props, and builds the item, so construction waits until the registry calls
 * the factory. Small helpers stamp out families of items that differ only by id and an enum
 * constant or a few numbers. Static fields initialise top to bottom, so ITEMS has to stay above
 * the first register call. Two fields reuse holders created in other classes instead of calling
 * register here.
 */
package com.syrobex.murimcraft.registry;

import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.fengshui.FengShuiElement;
import com.syrobex.murimcraft.item.CripplingPillItem;
import com.syrobex.murimcraft.item.FengShuiCompassItem;
import com.syrobex.murimcraft.item.GuideBookItem;
import com.syrobex.murimcraft.item.HerbBlockItem;
import com.syrobex.murimcraft.item.HiddenWeaponItem;
import com.syrobex.murimcraft.item.MartialWeaponItem;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.PoisonVialItem;
import com.syrobex.murimcraft.item.QiCrystalItem;
import com.syrobex.murimcraft.item.RecipeBookItem;
import com.syrobex.murimcraft.item.RecipePageItem;
import com.syrobex.murimcraft.item.SpiritMirrorItem;
import com.syrobex.murimcraft.item.TechniqueBookItem;
import com.syrobex.murimcraft.item.TooltipBlockItem;
import com.syrobex.murimcraft.item.TooltipItem;
import com.syrobex.murimcraft.world.formation.Formations;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All item registration for the Murim Craft mod.
 * Uses Identifier-based ResourceKey item IDs.
 */
public class HPItems {

    /**
     * Turns the id handed to a factory into a ResourceKey in the item registry and sets it on
     * fresh properties. Every factory in this class starts here, so each item carries the same id
     * it is registered under; registerBook("emei", ...), for example, yields
     * murimcraft:emei_technique_book. Callers then chain stack size, durability or components onto
     * the returned builder.
     */
    private static Item.Properties props(Identifier key) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key));
    }

    /**
     * Must stay declared before every field that calls register, because static fields run in
     * source order and an earlier call would find ITEMS still null. The namespace given here
     * prefixes every id below. register only records a name and a factory, so a holder's get() is
     * usable only after the item registry has been built.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("murimcraft");

    // ── Technique Books ──
    public static final DeferredItem<TechniqueBookItem> SHAOLIN_BOOK =
            registerBook("shaolin", Organization.SHAOLIN);
    /**
     * Each book call passes an id stem and its Organization, and registerBook adds the suffix, so
     * this one becomes wudang_technique_book. The stem and the enum constant are paired by hand,
     * so a new organization needs both added together.
     */
    public static final DeferredItem<TechniqueBookItem> WUDANG_BOOK =
            registerBook("wudang", Organization.WUDANG);
    public static final DeferredItem<TechniqueBookItem> MOUNT_HUA_BOOK =
            registerBook("mount_hua", Organization.MOUNT_HUA);
    public static final DeferredItem<TechniqueBookItem> EMEI_BOOK =
            registerBook("emei", Organization.EMEI);
    public static final DeferredItem<TechniqueBookItem> KUNLUN_BOOK =
            registerBook("kunlun", Organization.KUNLUN);
    public static final DeferredItem<TechniqueBookItem> KONGTONG_BOOK =
            registerBook("kongtong", Organization.KONGTONG);
    public static final DeferredItem<TechniqueBookItem> QINGCHENG_BOOK =
            registerBook("qingcheng", Organization.QINGCHENG);
    public static final DeferredItem<TechniqueBookItem> BEGGAR_BOOK =
            registerBook("beggar", Organization.BEGGAR);
    public static final DeferredItem<TechniqueBookItem> ZHONGNAN_BOOK =
            registerBook("zhongnan", Organization.ZHONGNAN);
    public static final DeferredItem<TechniqueBookItem> DIANCANG_BOOK =
            registerBook("diancang", Organization.DIANCANG);
    public static final DeferredItem<TechniqueBookItem> TANG_CLAN_BOOK =
            registerBook("tang_clan", Organization.TANG_CLAN);
    public static final DeferredItem<TechniqueBookItem> NAMGUNG_CLAN_BOOK =
            registerBook("namgung_clan", Organization.NAMGUNG_CLAN);
    public static final DeferredItem<TechniqueBookItem> ZHUGE_CLAN_BOOK =
            registerBook("zhuge_clan", Organization.ZHUGE_CLAN);
    public static final DeferredItem<TechniqueBookItem> PENG_CLAN_BOOK =
            registerBook("peng_clan", Organization.PENG_CLAN);
    public static final DeferredItem<TechniqueBookItem> MOYONG_CLAN_BOOK =
            registerBook("moyong_clan", Organization.MOYONG_CLAN);
    public static final DeferredItem<TechniqueBookItem> ASURA_SWORD_BOOK =
            registerBook("asura_sword", Organization.ASURA_SWORD);
    public static final DeferredItem<TechniqueBookItem> IRON_DEMON_FIST_BOOK =
            registerBook("iron_demon_fist", Organization.IRON_DEMON_FIST);
    public static final DeferredItem<TechniqueBookItem> SHADOW_VENOM_BOOK =
            registerBook("shadow_venom", Organization.SHADOW_VENOM);
    public static final DeferredItem<TechniqueBookItem> ECLIPSE_BOW_BOOK =
            registerBook("eclipse_bow", Organization.ECLIPSE_BOW);
    public static final DeferredItem<TechniqueBookItem> ABYSSAL_SPEAR_BOOK =
            registerBook("abyssal_spear", Organization.ABYSSAL_SPEAR);
    public static final DeferredItem<TechniqueBookItem> CRIMSON_DEVOURING_BOOK =
            registerBook("crimson_devouring", Organization.CRIMSON_DEVOURING);
    public static final DeferredItem<TechniqueBookItem> FIST_KING_BOOK =
            registerBook("fist_king", Organization.FIST_KING);
    public static final DeferredItem<TechniqueBookItem> MEDICINE_IMMORTAL_BOOK =
            registerBook("medicine_immortal", Organization.MEDICINE_IMMORTAL);
    public static final DeferredItem<TechniqueBookItem> SWORD_SAINT_BOOK =
            registerBook("sword_saint", Organization.SWORD_SAINT);
    public static final DeferredItem<TechniqueBookItem> PHANTOM_THIEF_BOOK =
            registerBook("phantom_thief", Organization.PHANTOM_THIEF);

    /**
     * Builds the id as the stem plus "_technique_book" and makes a single-stack TechniqueBookItem
     * bound to the given organization. The lambda captures the organization and uses it only when
     * the registry runs the factory. Passing a stem twice would register the same id twice, which
     * the deferred register rejects.
     */
    private static DeferredItem<TechniqueBookItem> registerBook(String org, Organization organization) {
        return ITEMS.register(org + "_technique_book", key -> new TechniqueBookItem(props(key).stacksTo(1), organization));
    }

    // ── Martial Weapons ──
    // Weapon, attack range and attributes are set as data components
    public static final DeferredItem<Item> MURIM_STEEL_SWORD = ITEMS.register("murim_steel_sword",
        key -> new MartialWeaponItem(
            props(key).sword(ToolMaterial.IRON, 4, -2.2f),
            "Forged from the iron of the Central Plains. A reliable companion."));

    /**
     * Uses the vanilla sword helper instead of registerMartialWeapon. Durability, repair material
     * and the damage modifier come from the tool material combined with the extra damage passed
     * here, so this diamond blade and the iron one above differ in material as well as in their 6
     * versus 4 bonus and -2.0 versus -2.2 speed. This class sets no AttackRange for these two.
     */
    public static final DeferredItem<Item> HEAVENS_EDGE_SWORD = ITEMS.register("heavens_edge_sword",
        key -> new MartialWeaponItem(
            props(key).sword(ToolMaterial.DIAMOND, 6, -2.0f),
            "A blade said to cut through qi itself. Diamond-forged edge."));

    /**
     * The arguments are damage, speed modifier, reach, durability and flavor text. With the
     * player's base attack damage of 1 and base speed of 4, the saber's 8.0 and -2.6 give 9 damage
     * at 1.4 attacks per second, while the staff below (5.0, -2.0) gives 6 damage at 2.0.
     */
    public static final DeferredItem<Item> TIGER_SABER   = registerMartialWeapon("tiger_saber", 8.0, -2.6, 3.25f, 400, "The weight of a mountain in every swing. Slow but devastating.");
    public static final DeferredItem<Item> WANDERING_STAFF = registerMartialWeapon("wandering_staff", 5.0, -2.0, 4.0f, 350, "Favored by wandering monks. Fast strikes, long reach.");
    /**
     * At reach 5.0 the spear is the longest of these weapons; the helper sets its creative reach
     * to 7.0, and its 500 durability is the highest. Its id equals the ABYSSAL_SPEAR
     * organization's stem, but the book's id carries the _technique_book suffix, so the two do not
     * collide.
     */
    public static final DeferredItem<Item> ABYSSAL_SPEAR  = registerMartialWeapon("abyssal_spear", 7.0, -2.8, 5.0f, 500, "Drinks deep with every thrust. Extreme reach.");
    /**
     * A -1.6 modifier leaves 2.4 attacks per second, the fastest here, paired with the lowest
     * damage: 3.0 added to the base of 1.
     */
    public static final DeferredItem<Item> IRON_FIST_WRAPS = registerMartialWeapon("iron_fist_wraps", 3.0, -1.6, 3.0f, 250, "Bare-knuckle warfare, refined. Lightning-fast strikes.");

    /**
     * Builds a MartialWeaponItem from data components alone, with no tool material. Weapon(1)
     * costs one durability point per hit. AttackRange gets a minimum of 0, the given reach as the
     * survival maximum, reach plus 2 as the creative maximum, a 0.2 hitbox margin and a mob factor
     * of 1. Both attribute modifiers use the vanilla base ids with ADD_VALUE, in the main hand
     * only, so they show as the weapon's own damage and speed and apply only while it is held
     * there.
     */
    private static DeferredItem<Item> registerMartialWeapon(
            String name, double damage, double attackSpeed, float reach, int durability, String flavorText) {
        // Setting durability also caps the stack at one and starts damage at zero, so these
        // weapons need no stacksTo call.
        return ITEMS.register(name,
                key -> new MartialWeaponItem(
                        props(key)
                                .durability(durability)
                                .component(DataComponents.WEAPON, new Weapon(1))
                                .component(DataComponents.ATTACK_RANGE,
                                        new AttackRange(0.0f, reach, 0.0f, reach + 2.0f, 0.2f, 1.0f))
                                .attributes(ItemAttributeModifiers.builder()
                                        .add(Attributes.ATTACK_DAMAGE,
                                             new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, damage, AttributeModifier.Operation.ADD_VALUE),
                                             EquipmentSlotGroup.MAINHAND)
                                        .add(Attributes.ATTACK_SPEED,
                                             new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, attackSpeed, AttributeModifier.Operation.ADD_VALUE),
                                             EquipmentSlotGroup.MAINHAND)
                                        .build()),
                                flavorText));
    }

    // ── Hidden Weapons ──
    public static final DeferredItem<HiddenWeaponItem> POISON_NEEDLE = ITEMS.register("poison_needle",
            key -> new HiddenWeaponItem(props(key).stacksTo(64), HiddenWeaponItem.HiddenWeaponType.POISON_NEEDLE));
    /**
     * Hidden weapons stack to 64 and differ only in the HiddenWeaponType constant that
     * HiddenWeaponItem receives at construction.
     */
    public static final DeferredItem<HiddenWeaponItem> TANG_COIN = ITEMS.register("tang_coin",
            key -> new HiddenWeaponItem(props(key).stacksTo(64), HiddenWeaponItem.HiddenWeaponType.TANG_COIN));
    /**
     * Although it sits with the hidden weapons, the blade is a melee MartialWeaponItem. Its 4.0
     * damage and -1.8 speed give 5 damage at 2.2 attacks per second, with reach 3.0 (5.0 in
     * creative) and 200 durability, the lowest of the helper's weapons.
     */
    public static final DeferredItem<Item> HIDDEN_BLADE = registerMartialWeapon(
            "hidden_blade", 4.0, -1.8, 3.0f, 200, "Now you see it, now you don't.");
    /**
     * A single-stack TooltipItem; the only thing this class gives it is two tooltip lines, gray
     * and then dark gray.
     */
    public static final DeferredItem<Item> HIDDEN_WEAPON_HOLSTER = ITEMS.register("hidden_weapon_holster",
            key -> new TooltipItem(props(key).stacksTo(1),
                    Component.literal("Stores hidden weapons for quick access.").withStyle(ChatFormatting.GRAY),
                    Component.literal("Equip to enable hidden weapon throws.").withStyle(ChatFormatting.DARK_GRAY)));
    /**
     * Refers to the holder defined in MurimItems, so both fields resolve to one item and no id is
     * registered for it here.
     */
    public static final DeferredItem<HiddenWeaponItem> SMOKE_BOMB = MurimItems.SMOKE_BOMB;

    // ── Cultivation Materials ──
    public static final DeferredItem<BlockItem> MEDITATION_MAT = ITEMS.register("meditation_mat",
            key -> new BlockItem(HPBlocks.MEDITATION_MAT.get(), props(key).stacksTo(64)));
    /**
     * The formation core's item, registered by {@link Formations} under the same id, so a world
     * that still holds the item keeps knowing it.
     */
    @Deprecated
    public static final DeferredItem<?> FORMATION_CORE = Formations.CORE_ITEM;

    // ── Holy Land Block Items (creative) ──
    public static final DeferredItem<BlockItem> WOOD_HOLY_LAND = ITEMS.register("wood_holy_land",
            key -> new TooltipBlockItem(HPBlocks.WOOD_HOLY_LAND.get(),
                    props(key).stacksTo(64),
                    Component.literal("Creates a Wood Holy Land in this chunk.").withStyle(ChatFormatting.GREEN),
                    Component.literal("Creative only. Indestructible in survival.").withStyle(ChatFormatting.DARK_GRAY)));
    /**
     * The five holy land items share one shape: a TooltipBlockItem for the matching HPBlocks
     * block, a first line colored for its element, and the same dark gray creative-only line. The
     * block is looked up inside the factory, which runs after blocks have been registered, so the
     * HPBlocks holder is bound by then.
     */
    public static final DeferredItem<BlockItem> FIRE_HOLY_LAND = ITEMS.register("fire_holy_land",
            key -> new TooltipBlockItem(HPBlocks.FIRE_HOLY_LAND.get(),
                    props(key).stacksTo(64),
                    Component.literal("Creates a Fire Holy Land in this chunk.").withStyle(ChatFormatting.RED),
                    Component.literal("Creative only. Indestructible in survival.").withStyle(ChatFormatting.DARK_GRAY)));
    public static final DeferredItem<BlockItem> EARTH_HOLY_LAND = ITEMS.register("earth_holy_land",
            key -> new TooltipBlockItem(HPBlocks.EARTH_HOLY_LAND.get(),
                    props(key).stacksTo(64),
                    Component.literal("Creates an Earth Holy Land in this chunk.").withStyle(ChatFormatting.GOLD),
                    Component.literal("Creative only. Indestructible in survival.").withStyle(ChatFormatting.DARK_GRAY)));
    public static final DeferredItem<BlockItem> METAL_HOLY_LAND = ITEMS.register("metal_holy_land",
            key -> new TooltipBlockItem(HPBlocks.METAL_HOLY_LAND.get(),
                    props(key).stacksTo(64),
                    Component.literal("Creates a Metal Holy Land in this chunk.").withStyle(ChatFormatting.WHITE),
                    Component.literal("Creative only. Indestructible in survival.").withStyle(ChatFormatting.DARK_GRAY)));
    public static final DeferredItem<BlockItem> WATER_HOLY_LAND = ITEMS.register("water_holy_land",
            key -> new TooltipBlockItem(HPBlocks.WATER_HOLY_LAND.get(),
                    props(key).stacksTo(64),
                    Component.literal("Creates a Water Holy Land in this chunk.").withStyle(ChatFormatting.BLUE),
                    Component.literal("Creative only. Indestructible in survival.").withStyle(ChatFormatting.DARK_GRAY)));

    // ── Herb Block Items ──
    public static final DeferredItem<BlockItem> GINSENG_ROOT = ITEMS.register("ginseng_root_block",
            key -> new HerbBlockItem(HPBlocks.GINSENG_ROOT.get(), props(key).stacksTo(64), "Ginseng Root",
                    HPEffects.GINSENG_ABSORPTION, 30, FengShuiElement.WOOD));
    /**
     * HerbBlockItem takes the block, the properties, a display name, an effect holder from
     * HPEffects, an integer that differs per herb (60 here) and a FengShuiElement. Herb item ids
     * add a _block suffix to the herb name, while the seed items below place separate crop blocks.
     */
    public static final DeferredItem<BlockItem> LINGZHI_MUSHROOM = ITEMS.register("lingzhi_mushroom_block",
            key -> new HerbBlockItem(HPBlocks.LINGZHI_MUSHROOM.get(), props(key).stacksTo(64), "Lingzhi Mushroom",
                    HPEffects.LINGZHI_ABSORPTION, 60, FengShuiElement.EARTH));
    public static final DeferredItem<BlockItem> DRAGON_TONGUE_GRASS = ITEMS.register("dragon_tongue_grass_block",
            key -> new HerbBlockItem(HPBlocks.DRAGON_TONGUE_GRASS.get(), props(key).stacksTo(64), "Dragon Tongue Grass",
                    HPEffects.DRAGON_TONGUE_ABSORPTION, 30, FengShuiElement.FIRE));
    public static final DeferredItem<BlockItem> SPIRIT_LOTUS = ITEMS.register("spirit_lotus_block",
            key -> new HerbBlockItem(HPBlocks.SPIRIT_LOTUS.get(), props(key).stacksTo(64), "Spirit Lotus",
                    HPEffects.SPIRIT_LOTUS_ABSORPTION, 45, FengShuiElement.WATER));
    /**
     * Dragon Tongue Grass and this flower both carry FIRE, and Ginseng Root and Blood Root both
     * carry WOOD, so one element can belong to several herbs.
     */
    public static final DeferredItem<BlockItem> PHOENIX_FLOWER = ITEMS.register("phoenix_flower_block",
            key -> new HerbBlockItem(HPBlocks.PHOENIX_FLOWER.get(), props(key).stacksTo(64), "Phoenix Flower",
                    HPEffects.PHOENIX_FLOWER_ABSORPTION, 45, FengShuiElement.FIRE));
    public static final DeferredItem<BlockItem> FROST_DEW_HERB = ITEMS.register("frost_dew_herb_block",
            key -> new HerbBlockItem(HPBlocks.FROST_DEW_HERB.get(), props(key).stacksTo(64), "Frost Dew Herb",
                    HPEffects.FROST_DEW_ABSORPTION, 40, FengShuiElement.METAL));
    /**
     * The only herb capped at 16 per stack, where the others take 64; it also passes the smallest
     * integer among the herbs, 20.
     */
    public static final DeferredItem<BlockItem> BLOOD_ROOT = ITEMS.register("blood_root_block",
            key -> new HerbBlockItem(HPBlocks.BLOOD_ROOT.get(), props(key).stacksTo(16), "Blood Root",
                    HPEffects.BLOOD_ROOT_ABSORPTION, 20, FengShuiElement.WOOD));
    /**
     * Passes 90, the largest integer among the herbs, together with WATER, the element Spirit
     * Lotus also carries.
     */
    public static final DeferredItem<BlockItem> HEAVENLY_TEAR_PETAL = ITEMS.register("heavenly_tear_petal_block",
            key -> new HerbBlockItem(HPBlocks.HEAVENLY_TEAR_PETAL.get(), props(key).stacksTo(64), "Heavenly Tear Petal",
                    HPEffects.HEAVENLY_TEAR_ABSORPTION, 90, FengShuiElement.WATER));

    // ── Herb Seeds ──
    public static final DeferredItem<BlockItem> GINSENG_SEED = registerSeed("ginseng_seed",
            HPBlocks.GINSENG_CROP, "Ginseng Root");
    /**
     * Seed ids are written out in full rather than derived from the herb, so this one is
     * lingzhi_spore. The last argument feeds only the tooltip text, which here reads "Plant on
     * farmland to grow Lingzhi Mushroom."
     */
    public static final DeferredItem<BlockItem> LINGZHI_SPORE = registerSeed("lingzhi_spore",
            HPBlocks.LINGZHI_CROP, "Lingzhi Mushroom");
    public static final DeferredItem<BlockItem> DRAGON_TONGUE_SEED = registerSeed("dragon_tongue_seed",
            HPBlocks.DRAGON_TONGUE_CROP, "Dragon Tongue Grass");
    public static final DeferredItem<BlockItem> SPIRIT_LOTUS_SEED = registerSeed("spirit_lotus_seed",
            HPBlocks.SPIRIT_LOTUS_CROP, "Spirit Lotus");
    public static final DeferredItem<BlockItem> PHOENIX_FLOWER_SEED = registerSeed("phoenix_flower_seed",
            HPBlocks.PHOENIX_FLOWER_CROP, "Phoenix Flower");
    public static final DeferredItem<BlockItem> FROST_DEW_SEED = registerSeed("frost_dew_seed",
            HPBlocks.FROST_DEW_CROP, "Frost Dew Herb");
    public static final DeferredItem<BlockItem> BLOOD_ROOT_SEED = registerSeed("blood_root_seed",
            HPBlocks.BLOOD_ROOT_CROP, "Blood Root");
    public static final DeferredItem<BlockItem> HEAVENLY_TEAR_SEED = registerSeed("heavenly_tear_seed",
            HPBlocks.HEAVENLY_TEAR_CROP, "Heavenly Tear Petal");

    /**
     * Takes the crop's DeferredBlock rather than the block itself, so crop.get() runs inside the
     * factory after blocks exist; calling it while the fields initialise would fail because the
     * holder is not yet bound. Every seed stacks to 64 and gets two lines: a gray one joined from
     * herbName and a fixed dark gray line about bone meal and meditation.
     */
    private static DeferredItem<BlockItem> registerSeed(String name,
            DeferredBlock<? extends Block> crop,
            String herbName) {
        return ITEMS.register(name,
                key -> new TooltipBlockItem(crop.get(),
                        props(key).stacksTo(64),
                        Component.literal("Plant on farmland to grow " + herbName + ".").withStyle(ChatFormatting.GRAY),
                        Component.literal("Bone meal has no effect. Meditate nearby to boost growth.")
                                .withStyle(ChatFormatting.DARK_GRAY)));
    }

    // ── Poison Vials ──
    public static final DeferredItem<PoisonVialItem> NUMBING_POWDER_VIAL =
            registerVial("numbing_powder_vial", PoisonVialItem.PoisonType.NUMBING_POWDER);
    /**
     * Every poison vial stacks to 16 and differs only in its PoisonType. The id string is written
     * separately from the enum constant, so the two are kept in step by hand.
     */
    public static final DeferredItem<PoisonVialItem> BONE_SOFTENING_POISON_VIAL =
            registerVial("bone_softening_poison_vial", PoisonVialItem.PoisonType.BONE_SOFTENING_POISON);
    public static final DeferredItem<PoisonVialItem> MERIDIAN_BLOCKING_VENOM_VIAL =
            registerVial("meridian_blocking_venom_vial", PoisonVialItem.PoisonType.MERIDIAN_BLOCKING_VENOM);
    public static final DeferredItem<PoisonVialItem> HEART_PIERCING_TOXIN_VIAL =
            registerVial("heart_piercing_toxin_vial", PoisonVialItem.PoisonType.HEART_PIERCING_TOXIN);
    public static final DeferredItem<PoisonVialItem> SHADOW_SLEEP_DUST_VIAL =
            registerVial("shadow_sleep_dust_vial", PoisonVialItem.PoisonType.SHADOW_SLEEP_DUST);
    public static final DeferredItem<PoisonVialItem> FIVE_STEP_SNAKE_VENOM_VIAL =
            registerVial("five_step_snake_venom_vial", PoisonVialItem.PoisonType.FIVE_STEP_SNAKE_VENOM);
    public static final DeferredItem<PoisonVialItem> IRON_CORPSE_POISON_VIAL =
            registerVial("iron_corpse_poison_vial", PoisonVialItem.PoisonType.IRON_CORPSE_POISON);
    public static final DeferredItem<PoisonVialItem> BLOOD_ROT_POISON_VIAL =
            registerVial("blood_rot_poison_vial", PoisonVialItem.PoisonType.BLOOD_ROT_POISON);
    public static final DeferredItem<PoisonVialItem> QI_SCATTERING_POWDER_VIAL =
            registerVial("qi_scattering_powder_vial", PoisonVialItem.PoisonType.QI_SCATTERING_POWDER);
    public static final DeferredItem<PoisonVialItem> SOUL_CHILL_VENOM_VIAL =
            registerVial("soul_chill_venom_vial", PoisonVialItem.PoisonType.SOUL_CHILL_VENOM);
    public static final DeferredItem<PoisonVialItem> BLACK_LOTUS_TOXIN_VIAL =
            registerVial("black_lotus_toxin_vial", PoisonVialItem.PoisonType.BLACK_LOTUS_TOXIN);
    public static final DeferredItem<PoisonVialItem> CRIMSON_MIST_POISON_VIAL =
            registerVial("crimson_mist_poison_vial", PoisonVialItem.PoisonType.CRIMSON_MIST_POISON);
    public static final DeferredItem<PoisonVialItem> JADE_FROST_POISON_VIAL =
            registerVial("jade_frost_poison_vial", PoisonVialItem.PoisonType.JADE_FROST_POISON);
    public static final DeferredItem<PoisonVialItem> THOUSAND_ANT_VENOM_VIAL =
            registerVial("thousand_ant_venom_vial", PoisonVialItem.PoisonType.THOUSAND_ANT_VENOM);
    public static final DeferredItem<PoisonVialItem> HEAVEN_SEVERING_POISON_VIAL =
            registerVial("heaven_severing_poison_vial", PoisonVialItem.PoisonType.HEAVEN_SEVERING_POISON);
    public static final DeferredItem<PoisonVialItem> NINE_HELLS_VENOM_VIAL =
            registerVial("nine_hells_venom_vial", PoisonVialItem.PoisonType.NINE_HELLS_VENOM);
    public static final DeferredItem<PoisonVialItem> IMMORTAL_FALLING_DUST_VIAL =
            registerVial("immortal_falling_dust_vial", PoisonVialItem.PoisonType.IMMORTAL_FALLING_DUST);

    /**
     * The one place that sets the vial stack size, so changing 16 here changes every vial at once.
     */
    private static DeferredItem<PoisonVialItem> registerVial(String name, PoisonVialItem.PoisonType type) {
        return ITEMS.register(name, key -> new PoisonVialItem(props(key).stacksTo(16), type));
    }

    // ── Recipe Pages ──
    public static final DeferredItem<RecipePageItem> RECIPE_PAGE = ITEMS.register("recipe_page",
            key -> new RecipePageItem(props(key).stacksTo(1)));

    // ── Recipe Books ──
    @Deprecated
    public static final DeferredItem<RecipeBookItem> ORTHODOX_RECIPE_BOOK =
            registerBookItem("orthodox_recipe_book", RecipeBookItem.RecipeCategory.ORTHODOX);
    /**
     * ORTHODOX above is marked deprecated but still goes through the same helper, so it is
     * registered like the rest. Each recipe book is a single-stack RecipeBookItem keyed by its
     * RecipeCategory.
     */
    public static final DeferredItem<RecipeBookItem> DEMONIC_RECIPE_BOOK =
            registerBookItem("demonic_recipe_book", RecipeBookItem.RecipeCategory.DEMONIC);
    public static final DeferredItem<RecipeBookItem> INDEPENDENT_RECIPE_BOOK =
            registerBookItem("independent_recipe_book", RecipeBookItem.RecipeCategory.INDEPENDENT);
    public static final DeferredItem<RecipeBookItem> POISON_RECIPE_BOOK =
            registerBookItem("poison_recipe_book", RecipeBookItem.RecipeCategory.POISON);
    public static final DeferredItem<RecipeBookItem> ANTIDOTE_RECIPE_BOOK =
            registerBookItem("antidote_recipe_book", RecipeBookItem.RecipeCategory.ANTIDOTE);
    public static final DeferredItem<RecipeBookItem> FORMATION_RECIPE_BOOK =
            registerBookItem("formation_recipe_book", RecipeBookItem.RecipeCategory.FORMATION);

    /**
     * Unlike registerBook, this helper uses the id exactly as given and adds no suffix.
     */
    private static DeferredItem<RecipeBookItem> registerBookItem(String name, RecipeBookItem.RecipeCategory category) {
        return ITEMS.register(name, key -> new RecipeBookItem(props(key).stacksTo(1), category));
    }

    // ── Guide Books ──
    public static final DeferredItem<GuideBookItem> CULTIVATION_GUIDE = registerGuide("cultivation_guide", GuideBookItem.GuideType.CULTIVATION);
    /**
     * The id and the enum constant differ in form, as with formation_guide and FORMATIONS here, so
     * each pairing is matched by hand.
     */
    public static final DeferredItem<GuideBookItem> FORMATION_GUIDE = registerGuide("formation_guide", GuideBookItem.GuideType.FORMATIONS);
    public static final DeferredItem<GuideBookItem> POTION_GUIDE = registerGuide("potion_guide", GuideBookItem.GuideType.POTIONS);
    public static final DeferredItem<GuideBookItem> POISON_GUIDE = registerGuide("poison_guide", GuideBookItem.GuideType.POISONS);
    public static final DeferredItem<GuideBookItem> TECHNIQUE_GUIDE = registerGuide("technique_guide", GuideBookItem.GuideType.TECHNIQUES);
    public static final DeferredItem<GuideBookItem> FENG_SHUI_GUIDE = registerGuide("feng_shui_guide", GuideBookItem.GuideType.FENG_SHUI);

    /**
     * Makes a single-stack GuideBookItem for the given GuideType, using the id verbatim.
     */
    private static DeferredItem<GuideBookItem> registerGuide(String name, GuideBookItem.GuideType type) {
        return ITEMS.register(name, key -> new GuideBookItem(props(key).stacksTo(1), type));
    }

    // ── Feng Shui Compass ──
    public static final DeferredItem<FengShuiCompassItem> FENG_SHUI_COMPASS = ITEMS.register(
            "feng_shui_compass", key -> new FengShuiCompassItem(props(key).stacksTo(1)));

    // ── Spirit Mirror ──
    public static final DeferredItem<SpiritMirrorItem> SPIRIT_MIRROR = ITEMS.register(
            "spirit_mirror", key -> new SpiritMirrorItem(props(key).stacksTo(1)));

    // ── Crippling Pill ──
    public static final DeferredItem<CripplingPillItem> CRIPPLING_PILL = ITEMS.register(
            "crippling_pill", key -> new CripplingPillItem(props(key).stacksTo(1)));

    // ── Qi Crystals ──
    public static final DeferredItem<QiCrystalItem> QI_CRYSTAL_RAW = ITEMS.register(
            "qi_crystal_raw", key -> new QiCrystalItem(props(key).stacksTo(64), 200, 0.0f,
                    "Unrefined spiritual energy crystallized from the earth."));
    /**
     * QiCrystalItem takes properties, an integer, a float and a description. The refined crystal
     * passes 1000 and 0.005f, where the raw one passes 200 and 0.0f, and both stack to 64.
     */
    public static final DeferredItem<QiCrystalItem> QI_CRYSTAL_REFINED = ITEMS.register(
            "qi_crystal_refined", key -> new QiCrystalItem(props(key).stacksTo(64), 1000, 0.005f,
                    "Purified qi crystal. Concentrated spiritual energy."));
}
