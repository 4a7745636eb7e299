/*
 * Registers the mod's alchemy items (pills, herbs, canon pages, vials, tools, drinks and
 * materials) into one NeoForge item register, and exposes each as a `DeferredItem` handle that
 * resolves to the real item once registration has run. Most entries go through small helpers
 * (`pill`, `divinePill`, `herb`, `canon`, `vial`) that apply a shared preset of stack size, rarity
 * and consume behaviour, so changing a helper changes every entry built with it. The consume
 * presets are static constants, and each one is declared above the fields that use it, because
 * static fields initialize in source order. `register` must be given the mod event bus during mod
 * setup: it attaches this register first and then the other feature registries.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.alchemy.divine.DivinePills;
import com.syrobex.murimcraft.alchemy.divine.FarmerCanonItem;
import com.syrobex.murimcraft.alchemy.divine.PillMirrorItem;
import com.syrobex.murimcraft.fire.FireBlocks;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.UseRemainder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 炼丹与药材物品的总注册表（同时串起各功能类）。
 */
public final class AlchemyItems {

    /**
     * Every entry in this class is added to this register under the "murimcraft" namespace, so
     * each name string below must be unique across the whole class. Registering the same name
     * twice fails when the class initializes.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");

    /** 丹药的食用参数：快速吞服（约 0.8 秒）。 */
    private static final Consumable PILL = Consumable.builder()
            .consumeSeconds(0.8f)
            .animation(ItemUseAnimation.EAT)
            .sound(SoundEvents.GENERIC_EAT)
            .hasConsumeParticles(false)
            .build();

    /** 生草药的食用参数：如食物般嚼服（约 2.4 秒）。 */
    private static final Consumable RAW_HERB = Consumable.builder()
            .consumeSeconds(2.4f)
            .animation(ItemUseAnimation.EAT)
            .sound(SoundEvents.GENERIC_EAT)
            .hasConsumeParticles(true)
            .build();

    // ===== 丹药 =====
    public static final DeferredItem<ElixirItem> QI_GATHERING_PILL = pill("qi_gathering_pill", Rarity.COMMON);
    /**
     * Each `pill(...)` entry gets a stack limit of 16, the rarity passed in, and the PILL consume
     * preset (0.8 s, eat animation, no particles). The only thing that differs between these lines
     * is the name and the rarity.
     */
    public static final DeferredItem<ElixirItem> LESSER_RETURN_PILL = pill("lesser_return_pill", Rarity.UNCOMMON);
    public static final DeferredItem<ElixirItem> GREATER_RETURN_PILL = pill("greater_return_pill", Rarity.RARE);
    public static final DeferredItem<ElixirItem> FOUNDATION_PILL = pill("foundation_pill", Rarity.UNCOMMON);
    public static final DeferredItem<ElixirItem> HEART_PROTECTING_PILL = pill("heart_protecting_pill", Rarity.RARE);
    public static final DeferredItem<ElixirItem> HEART_CALMING_PILL = pill("heart_calming_pill", Rarity.UNCOMMON);
    /**
     * Same preset as the other regular pills; only the name and rarity decide how it shows.
     */
    public static final DeferredItem<ElixirItem> QI_RESTORING_PILL = pill("qi_restoring_pill", Rarity.UNCOMMON);
    public static final DeferredItem<ElixirItem> SPIRIT_ELIXIR = pill("spirit_elixir", Rarity.UNCOMMON);
    public static final DeferredItem<ElixirItem> DETOX_PILL = pill("detox_pill", Rarity.COMMON);
    public static final DeferredItem<ElixirItem> HUNDRED_POISON_ANTIDOTE = pill("hundred_poison_antidote", Rarity.UNCOMMON);
    /**
     * Uses the same edible pill preset as the healing pills, so this item is eaten the same way;
     * any effect on eating comes from `ElixirItem`, not from anything set here.
     */
    public static final DeferredItem<ElixirItem> NUMBING_POWDER = pill("numbing_powder", Rarity.COMMON);
    public static final DeferredItem<ElixirItem> QI_SCATTERING_POWDER = pill("qi_scattering_powder", Rarity.UNCOMMON);
    /** 七步断魂散。 */
    public static final DeferredItem<ElixirItem> SEVEN_STEP_VENOM = pill("seven_step_venom", Rarity.RARE);
    /**
     * Although its rarity is EPIC, this goes through `pill` and not `divinePill`, so it still
     * stacks to 16. Switching it to `divinePill` would cut the stack limit to 1.
     */
    public static final DeferredItem<ElixirItem> DIVINE_VENOM_PANACEA =
            pill("divine_venom_panacea", Rarity.EPIC);
    /** 五毒膏。 */
    public static final DeferredItem<ElixirItem> FIVE_POISON_PASTE = pill("five_poison_paste", Rarity.RARE);
    /**
     * Same as above: EPIC rarity through `pill`, so it stacks to 16 unlike the divine pills.
     */
    public static final DeferredItem<ElixirItem> GOLD_SERPENT_GALL = pill("gold_serpent_gall", Rarity.EPIC);

    // ===== 神品丹药 =====
    public static final DeferredItem<ElixirItem> HEART_REBIRTH_PILL = divinePill("heart_rebirth_pill");
    /**
     * Each `divinePill` entry is fixed at EPIC rarity and a stack of 1, and uses the same PILL
     * consume preset as ordinary pills.
     */
    public static final DeferredItem<ElixirItem> NINE_TURN_GOLDEN_PILL = divinePill("nine_turn_golden_pill");
    public static final DeferredItem<ElixirItem> BLOOD_SEA_DEMON_PILL = divinePill("blood_sea_demon_pill");
    public static final DeferredItem<ElixirItem> BONE_CHANGING_PILL = divinePill("bone_changing_pill");
    public static final DeferredItem<ElixirItem> SECOND_LIFE_PILL = divinePill("second_life_pill");
    public static final DeferredItem<ElixirItem> CORPSE_PUPPET_PILL = divinePill("corpse_puppet_pill");
    /**
     * Separate from `HEAVEN_EARTH_PILL` further down; the two names differ by "divine", so they
     * are distinct items with different stack limits (1 here, 16 there).
     */
    public static final DeferredItem<ElixirItem> HEAVEN_EARTH_DIVINE_PILL = divinePill("heaven_earth_divine_pill");
    public static final DeferredItem<ElixirItem> DANTIAN_REBIRTH_PILL = divinePill("dantian_rebirth_pill");
    /**
     * Built with its own constructor and given no CONSUMABLE component here, so it is not eaten
     * through the pill preset; it only gets a stack limit of 1 and EPIC rarity.
     */
    public static final DeferredItem<PillMirrorItem> PILL_MIRROR =
            ITEMS.registerItem("pill_mirror", PillMirrorItem::new,
                    p -> p.stacksTo(1).rarity(Rarity.EPIC));

    // ===== 材料 =====
    /** 无根水。 */
    public static final DeferredItem<Item> ROOTLESS_WATER =
            ITEMS.registerItem("rootless_water", Item::new,
                    p -> p.stacksTo(16).rarity(Rarity.RARE)
                            .craftRemainder(Items.GLASS_BOTTLE));

    // ===== 农家图残页 =====
    public static final DeferredItem<FarmerCanonItem> FARMER_CANON_HERB = canon("farmer_canon_herb", 0);
    /**
     * The chapter numbers run 0 to 4 in the same order as the FARMER_CANON list below, so a page's
     * list index equals its chapter number. Adding or reordering pages means keeping both in step.
     */
    public static final DeferredItem<FarmerCanonItem> FARMER_CANON_EARTH = canon("farmer_canon_earth", 1);
    public static final DeferredItem<FarmerCanonItem> FARMER_CANON_FIRE = canon("farmer_canon_fire", 2);
    public static final DeferredItem<FarmerCanonItem> FARMER_CANON_HEAVEN = canon("farmer_canon_heaven", 3);
    public static final DeferredItem<FarmerCanonItem> FARMER_CANON_HEART = canon("farmer_canon_heart", 4);
    /** 五页残页，按章节顺序。 */
    public static final java.util.List<DeferredItem<FarmerCanonItem>> FARMER_CANON = java.util.List.of(
            FARMER_CANON_HERB, FARMER_CANON_EARTH, FARMER_CANON_FIRE,
            FARMER_CANON_HEAVEN, FARMER_CANON_HEART);
    /**
     * Each vial stacks to 16 and leaves a glass bottle behind when used in crafting. Vials get no
     * consume component, so they cannot be drunk.
     */
    public static final DeferredItem<Item> VENOM_VIAL = vial("venom_vial");
    public static final DeferredItem<Item> NUMBING_VIAL = vial("numbing_vial");
    public static final DeferredItem<Item> QI_SCATTERING_VIAL = vial("qi_scattering_vial");

    // ===== 草药 =====
    public static final DeferredItem<HerbItem> SPIRIT_GRASS = herb("spirit_grass");
    /**
     * Each herb gets the RAW_HERB preset (2.4 s, eat animation, with particles) and no stack or
     * rarity setting, so the defaults of `Item.Properties` apply.
     */
    public static final DeferredItem<HerbItem> WILD_GINSENG = herb("wild_ginseng");
    public static final DeferredItem<HerbItem> LINGZHI = herb("lingzhi");
    public static final DeferredItem<HerbItem> PLUM_BLOSSOM = herb("plum_blossom");
    public static final DeferredItem<HerbItem> SNOW_LOTUS = herb("snow_lotus");
    public static final DeferredItem<HerbItem> HE_SHOU_WU = herb("he_shou_wu");
    public static final DeferredItem<HerbItem> CORDYCEPS = herb("cordyceps");
    /**
     * A herb like the others; the matching pill, FIRE_SPIRIT_PILL, is registered separately
     * further down.
     */
    public static final DeferredItem<HerbItem> FIRE_SPIRIT_FRUIT = herb("fire_spirit_fruit");
    public static final DeferredItem<HerbItem> PURPLE_SPIRIT_HERB = herb("purple_spirit_herb");
    public static final DeferredItem<HerbItem> SNOW_GINSENG = herb("snow_ginseng");     // 雪参
    public static final DeferredItem<HerbItem> WATER_LOTUS = herb("water_lotus");         // 水莲
    public static final DeferredItem<HerbItem> BELLFLOWER_ROOT = herb("bellflower_root");
    public static final DeferredItem<HerbItem> MUGWORT = herb("mugwort");
    /**
     * Registered as an edible herb through the same helper; BLOOD_BODHI_PILL below is a separate
     * pill entry.
     */
    public static final DeferredItem<HerbItem> BLOOD_BODHI = herb("blood_bodhi");
    public static final DeferredItem<HerbItem> STONE_MILK = herb("stone_milk");

    // ===== 炼丹道具 =====
    public static final DeferredItem<Item> HERB_SPADE =
            ITEMS.registerItem("herb_spade", Item::new,
                    p -> p.stacksTo(1).durability(128));
    /** 续灵红绳。 */
    public static final DeferredItem<Item> RED_STRING =
            ITEMS.registerItem("red_string", Item::new,
                    p -> p.rarity(Rarity.UNCOMMON));

    /** 采药仙籍。 */
    public static final DeferredItem<HerbalistAlmanacItem> DIVINE_HARVESTERS_ALMANAC =
            ITEMS.registerItem("divine_harvesters_almanac", HerbalistAlmanacItem::new,
                    p -> p.stacksTo(1).rarity(Rarity.RARE));

    /** 丹方。 */
    public static final DeferredItem<PillRecipeItem> PILL_RECIPE =
            ITEMS.registerItem("pill_recipe", PillRecipeItem::new,
                    p -> p.stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Declared after the tool items, but position in the class only affects static initialization
     * order, not anything about the registered item.
     */
    public static final DeferredItem<ElixirItem> PURPLE_MIST_PILL =
            pill("purple_mist_pill", Rarity.RARE);
    /** 太清丹。 */
    public static final DeferredItem<ElixirItem> TAECHEONG_PILL =
            pill("taecheong_pill", Rarity.RARE);
    /** 雷髓丹。 */
    public static final DeferredItem<ElixirItem> THUNDER_MARROW_PILL =
            pill("thunder_marrow_pill", Rarity.RARE);
    /** 梅花丹。 */
    public static final DeferredItem<ElixirItem> PLUM_BLOSSOM_PILL =
            pill("plum_blossom_pill", Rarity.UNCOMMON);
    /**
     * A separate item from PLUM_BLOSSOM_PILL above, with RARE rarity instead of UNCOMMON.
     */
    public static final DeferredItem<ElixirItem> PURE_PLUM_BLOSSOM_PILL =
            pill("pure_plum_blossom_pill", Rarity.RARE);
    /** 太极神丹。 */
    public static final DeferredItem<ElixirItem> TAEGEUK_DIVINE_PILL =
            pill("taegeuk_divine_pill", Rarity.EPIC);
    /**
     * Standard pill preset with RARE rarity.
     */
    public static final DeferredItem<ElixirItem> HEAVENLY_POISON_PILL =
            pill("heavenly_poison_pill", Rarity.RARE);
    /** 月莲丹。 */
    public static final DeferredItem<ElixirItem> MOON_LOTUS_PILL =
            pill("moon_lotus_pill", Rarity.UNCOMMON);

    /** 雪莲丹。 */
    public static final DeferredItem<ElixirItem> SNOW_LOTUS_PILL =
            pill("snow_lotus_pill", Rarity.UNCOMMON);
    /** 青雷丹。 */
    public static final DeferredItem<ElixirItem> AZURE_THUNDER_PILL =
            pill("azure_thunder_pill", Rarity.RARE);
    /** 雷火丹。 */
    public static final DeferredItem<ElixirItem> THUNDERFIRE_PILL =
            pill("thunderfire_pill", Rarity.UNCOMMON);

    /** 潮汐丹。 */
    public static final DeferredItem<ElixirItem> RISING_TIDE_PILL =
            pill("rising_tide_pill", Rarity.UNCOMMON);
    /**
     * Standard pill preset, UNCOMMON rarity, stack of 16.
     */
    public static final DeferredItem<ElixirItem> FROST_MARROW_PILL =
            pill("frost_marrow_pill", Rarity.UNCOMMON);
    /** 松风丹。 */
    public static final DeferredItem<ElixirItem> PINE_WIND_PILL =
            pill("pine_wind_pill", Rarity.UNCOMMON);
    /** 直轴丹。 */
    public static final DeferredItem<ElixirItem> STRAIGHT_SHAFT_PILL =
            pill("straight_shaft_pill", Rarity.UNCOMMON);
    /**
     * Registered as a plain `Item` with only a rarity set, so it keeps the default stack size and
     * has no consume component.
     */
    public static final DeferredItem<Item> THUNDER_TOUCHED_STONE_MILK =
            ITEMS.registerSimpleItem("thunder_touched_stone_milk", p -> p.rarity(Rarity.UNCOMMON));
    /**
     * Standard pill preset with UNCOMMON rarity.
     */
    public static final DeferredItem<ElixirItem> STAR_SHIFT_PILL =
            pill("star_shift_pill", Rarity.UNCOMMON);

    /**
     * The fully qualified type names here refer to the same `DeferredItem`, `ElixirItem` and
     * `Rarity` as the imports, so these entries behave exactly like the other `pill` entries.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.syrobex.murimcraft.alchemy.ElixirItem>
            BLOOD_DEMON_PILL = pill("blood_demon_pill", net.minecraft.world.item.Rarity.EPIC);
    /** 清肺丹。 */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.syrobex.murimcraft.alchemy.ElixirItem>
            CLEAR_LUNG_PILL = pill("clear_lung_pill", net.minecraft.world.item.Rarity.COMMON);
    /** 温中丹。 */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.syrobex.murimcraft.alchemy.ElixirItem>
            MUGWORT_WARMING_PILL = pill("mugwort_warming_pill", net.minecraft.world.item.Rarity.COMMON);
    /**
     * Same helper and preset as the other pills, at COMMON rarity.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.syrobex.murimcraft.alchemy.ElixirItem>
            WATER_LOTUS_PURIFYING_PILL = pill("water_lotus_purifying_pill", net.minecraft.world.item.Rarity.COMMON);
    /**
     * Same helper and preset, at UNCOMMON rarity.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.syrobex.murimcraft.alchemy.ElixirItem>
            SNOW_GINSENG_YIN_PILL = pill("snow_ginseng_yin_pill", net.minecraft.world.item.Rarity.UNCOMMON);
    /**
     * Same helper and preset, at UNCOMMON rarity.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.syrobex.murimcraft.alchemy.ElixirItem>
            STONE_MARROW_PILL = pill("stone_marrow_pill", net.minecraft.world.item.Rarity.UNCOMMON);
    /**
     * A pill entry that is separate from the FIRE_SPIRIT_FRUIT herb.
     */
    public static final DeferredItem<ElixirItem> FIRE_SPIRIT_PILL =
            pill("fire_spirit_pill", Rarity.UNCOMMON);
    /**
     * Standard pill preset, RARE rarity.
     */
    public static final DeferredItem<ElixirItem> PURPLE_SPIRIT_INSIGHT_PILL =
            pill("purple_spirit_insight_pill", Rarity.RARE);
    /**
     * Standard pill preset, RARE rarity.
     */
    public static final DeferredItem<ElixirItem> BLOOD_BODHI_PILL =
            pill("blood_bodhi_pill", Rarity.RARE);
    /**
     * Standard pill preset, RARE rarity.
     */
    public static final DeferredItem<ElixirItem> MERIDIAN_OPENING_PILL =
            pill("meridian_opening_pill", Rarity.RARE);
    /**
     * Stacks to 16 through `pill`, unlike HEAVEN_EARTH_DIVINE_PILL, which stacks to 1.
     */
    public static final DeferredItem<ElixirItem> HEAVEN_EARTH_PILL =
            pill("heaven_earth_pill", Rarity.EPIC);
    /**
     * EPIC rarity but still stackable to 16, because it uses `pill`.
     */
    public static final DeferredItem<ElixirItem> MARROW_WASHING_PILL =
            pill("marrow_washing_pill", Rarity.EPIC);
    /**
     * EPIC rarity through `pill`, so it stacks to 16.
     */
    public static final DeferredItem<ElixirItem> NINE_YANG_ELIXIR =
            pill("nine_yang_elixir", Rarity.EPIC);
    /**
     * Paired by name with NINE_YANG_ELIXIR; both use the same preset and rarity.
     */
    public static final DeferredItem<ElixirItem> NINE_YIN_ELIXIR =
            pill("nine_yin_elixir", Rarity.EPIC);
    /**
     * Standard pill preset, RARE rarity.
     */
    public static final DeferredItem<ElixirItem> BEAST_CORE_PILL =
            pill("beast_core_pill", Rarity.RARE);
    /**
     * EPIC rarity through `pill`, so it stacks to 16.
     */
    public static final DeferredItem<ElixirItem> HUNDRED_FLOWER_PILL =
            pill("hundred_flower_pill", Rarity.EPIC);
    /**
     * Registered with no properties function, so it gets default stack size and rarity and no
     * consume component; any behaviour comes from `SpiritSoilDustItem` itself.
     */
    public static final DeferredItem<SpiritSoilDustItem> SPIRIT_SOIL_DUST =
            ITEMS.registerItem("spirit_soil_dust", SpiritSoilDustItem::new);
    /**
     * Standard pill preset, UNCOMMON rarity.
     */
    public static final DeferredItem<ElixirItem> POISON_ELIXIR =
            pill("poison_elixir", Rarity.UNCOMMON);

    /**
     * Private so the class is only used through its static fields and `register`.
     */
    private AlchemyItems() {
    }

    /**
     * Must run during mod construction with the mod event bus, before the registries are built.
     * Otherwise none of the `DeferredItem` handles here or in the other registries can resolve.
     */
    public static void register(IEventBus modBus) {
        // Attaches this class's item register first; the calls below hand the same bus to each
        // other feature's registrations.
        ITEMS.register(modBus);
        DivinePills.register(modBus);
        Herbs.register(modBus);
        WildHerbs.register(modBus);
        HerbCrops.register(modBus);
        FurnaceBlocks.register(modBus);
        FireBlocks.register(modBus);
        ProcessingBlocks.register(modBus);
        HerbalistAttachments.register(modBus);
        AlchemistAttachments.register(modBus);
        PillScrollPayload.register(modBus);
        PillarFx.register(modBus);
        HerbSense.register(modBus);
        HerbGuardians.register(modBus);
        TeaCrop.register(modBus);
        BarrelBrewing.register(modBus);
    }

    /**
     * Uses the item's name as its registry path and `HerbItem`'s constructor with the RAW_HERB
     * preset. The returned handle is what the field keeps.
     */
    private static DeferredItem<HerbItem> herb(String name) {
        // The properties lambda only adds the consume component, so herbs keep default stacking
        // and rarity.
        return ITEMS.registerItem(name, HerbItem::new,
                p -> p.component(DataComponents.CONSUMABLE, RAW_HERB));
    }

    /**
     * Builds an `ElixirItem` fixed at a stack of 1 and EPIC rarity with the PILL preset. Unlike
     * `pill`, it takes no rarity argument.
     */
    private static DeferredItem<ElixirItem> divinePill(String name) {
        // The stack limit of 1 set here is what separates divine pills from ordinary ones, which
        // stack to 16.
        return ITEMS.registerItem(name, ElixirItem::new,
                p -> p.stacksTo(1).rarity(Rarity.EPIC).component(DataComponents.CONSUMABLE, PILL));
    }

    /** 农家图残页。 */
    private static DeferredItem<FarmerCanonItem> canon(String name, int chapter) {
        // The lambda captures `chapter` and passes it to every `FarmerCanonItem` created for this
        // name. For example, `canon("farmer_canon_fire", 2)` yields an item built with chapter 2.
        return ITEMS.registerItem(name, p -> new FarmerCanonItem(p, chapter),
                p -> p.stacksTo(1).rarity(Rarity.EPIC));
    }

    /**
     * The common pill builder: `ElixirItem`, stack of 16, the caller's rarity and the PILL consume
     * preset.
     */
    private static DeferredItem<ElixirItem> pill(String name, Rarity rarity) {
        // Every regular pill shares the one PILL component instance, so changing its timing
        // changes all of them.
        return ITEMS.registerItem(name, ElixirItem::new,
                p -> p.stacksTo(16).rarity(rarity)
                        .component(DataComponents.CONSUMABLE, PILL));
    }

    /**
     * Builds a plain `Item` that stacks to 16 and returns a glass bottle as a crafting remainder.
     */
    private static DeferredItem<Item> vial(String name) {
        // Uses `registerSimpleItem`, so no custom item class is involved; only the two properties
        // set here differ from the defaults.
        return ITEMS.registerSimpleItem(name,
                p -> p.stacksTo(16).craftRemainder(Items.GLASS_BOTTLE));
    }

    /**
     * Plain items with all default properties, placed after the helpers; this only affects
     * initialization order.
     */
    public static final DeferredItem<Item> FLOUR =
            ITEMS.registerSimpleItem("flour");
    /** 晒好的茶。 */
    public static final DeferredItem<Item> DRIED_TEA =
            ITEMS.registerSimpleItem("dried_tea");
    /**
     * The DRINK preset that follows is declared above the three drinks that use it, so it is
     * already set when their initializers run. Each drink also leaves a glass bottle behind
     * through USE_REMAINDER.
     */
    public static final DeferredItem<Item> GRAIN_MASH =
            ITEMS.registerSimpleItem("grain_mash");

    /** 饮品的食用参数：小口慢饮（约 1.6 秒）。 */
    private static final Consumable DRINK = Consumable.builder()
            .consumeSeconds(1.6f)
            .animation(ItemUseAnimation.DRINK)
            .sound(SoundEvents.GENERIC_DRINK)
            .hasConsumeParticles(false)
            .build();

    /** 修真茶。 */
    public static final DeferredItem<ElixirItem> CULTIVATION_TEA =
            ITEMS.registerItem("cultivation_tea", ElixirItem::new,
                    p -> p.stacksTo(16)
                            .component(DataComponents.CONSUMABLE, DRINK)
                            .component(DataComponents.USE_REMAINDER, new UseRemainder(new ItemStackTemplate(Items.GLASS_BOTTLE))));
    /** 虎骨酒。 */
    public static final DeferredItem<ElixirItem> TIGER_BONE_WINE =
            ITEMS.registerItem("tiger_bone_wine", ElixirItem::new,
                    p -> p.stacksTo(16).rarity(Rarity.UNCOMMON)
                            .component(DataComponents.CONSUMABLE, DRINK)
                            .component(DataComponents.USE_REMAINDER, new UseRemainder(new ItemStackTemplate(Items.GLASS_BOTTLE))));

    /** 魔域烈酒。 */
    public static final DeferredItem<DemonicAleItem> DEMONIC_ALE =
            ITEMS.registerItem("demonic_ale", DemonicAleItem::new,
                    p -> p.stacksTo(16)
                            .component(DataComponents.CONSUMABLE, DRINK)
                            .component(DataComponents.USE_REMAINDER, new UseRemainder(new ItemStackTemplate(Items.GLASS_BOTTLE))));

    /** 羽扇。 */
    public static final DeferredItem<Item> FEATHER_FAN =
            ITEMS.registerSimpleItem("feather_fan", p -> p.stacksTo(1));

    /** 丹渣。 */
    public static final DeferredItem<Item> PILL_DREGS =
            ITEMS.registerSimpleItem("pill_dregs");
}
