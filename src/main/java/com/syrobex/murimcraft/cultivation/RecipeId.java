/*
 * Defines the fixed set of craftable recipes, each bundling a lowercase serialized id, a
 * human-readable name, a difficulty tier and a group. The id string drives both the codec and the
 * byId lookup, while the display name and group label are used only through their getters. The
 * nested tier enum has its own codec keyed by lowercase names. The group enum carries only a label
 * and has no codec.
 */
package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * All recipe IDs.
 * Each recipe has a unique ID, tier, group, and display name.
 */
public enum RecipeId implements StringRepresentable {

    // ===== ALCHEMY (Elixirs) =====
    QI_RESTORATION_POTION("qi_restoration_potion", "Qi Restoration Potion", RecipeTier.EASY, RecipeGroup.ALCHEMY),
    /**
     * Each constant passes its arguments to the constructor in order: serialized id, display name,
     * tier, then group; the group argument alone decides what getGroup returns.
     */
    QI_PURIFICATION_POTION("qi_purification_potion", "Qi Purification Potion", RecipeTier.EASY, RecipeGroup.ALCHEMY),
    MARROW_CLEANSING_POTION("marrow_cleansing_potion", "Marrow Cleansing Potion", RecipeTier.MEDIUM, RecipeGroup.ALCHEMY),
    FROST_MERIDIAN_POTION("frost_meridian_potion", "Frost Meridian Potion", RecipeTier.MEDIUM, RecipeGroup.ALCHEMY),
    INNER_FIRE_POTION("inner_fire_potion", "Inner Fire Potion", RecipeTier.MEDIUM, RecipeGroup.ALCHEMY),
    BLOOD_QI_POTION("blood_qi_potion", "Blood Qi Potion", RecipeTier.MEDIUM, RecipeGroup.ALCHEMY),
    QI_SCATTERING_POWDER_VIAL("qi_scattering_powder_vial", "Qi Scattering Powder Vial", RecipeTier.HARD, RecipeGroup.POISON),
    SPIRIT_SIGHT_POTION("spirit_sight_potion", "Spirit Sight Potion", RecipeTier.HARD, RecipeGroup.ALCHEMY),
    HEAVENLY_BREAKTHROUGH_POTION("heavenly_breakthrough_potion", "Heavenly Breakthrough Potion", RecipeTier.HARD, RecipeGroup.ALCHEMY),

    // ===== POISON (Toxins/Venoms) =====
    NUMBING_POWDER_VIAL("numbing_powder_vial", "Numbing Powder Vial", RecipeTier.EASY, RecipeGroup.POISON),
    BONE_SOFTENING_POISON_VIAL("bone_softening_poison_vial", "Bone Softening Poison Vial", RecipeTier.EASY, RecipeGroup.POISON),
    MERIDIAN_BLOCKING_VENOM_VIAL("meridian_blocking_venom_vial", "Meridian Blocking Venom Vial", RecipeTier.MEDIUM, RecipeGroup.POISON),
    HEART_PIERCING_TOXIN_VIAL("heart_piercing_toxin_vial", "Heart Piercing Toxin Vial", RecipeTier.MEDIUM, RecipeGroup.POISON),
    SHADOW_SLEEP_DUST_VIAL("shadow_sleep_dust_vial", "Shadow Sleep Dust Vial", RecipeTier.MEDIUM, RecipeGroup.POISON),
    FIVE_STEP_SNAKE_VENOM_VIAL("five_step_snake_venom_vial", "Five Step Snake Venom Vial", RecipeTier.MEDIUM, RecipeGroup.POISON),
    IRON_CORPSE_POISON_VIAL("iron_corpse_poison_vial", "Iron Corpse Poison Vial", RecipeTier.MEDIUM, RecipeGroup.POISON),
    BLOOD_ROT_POISON_VIAL("blood_rot_poison_vial", "Blood Rot Poison Vial", RecipeTier.MEDIUM, RecipeGroup.POISON),
    SOUL_CHILL_VENOM_VIAL("soul_chill_venom_vial", "Soul Chill Venom Vial", RecipeTier.HARD, RecipeGroup.POISON),
    BLACK_LOTUS_TOXIN_VIAL("black_lotus_toxin_vial", "Black Lotus Toxin Vial", RecipeTier.HARD, RecipeGroup.POISON),
    CRIMSON_MIST_POISON_VIAL("crimson_mist_poison_vial", "Crimson Mist Poison Vial", RecipeTier.HARD, RecipeGroup.POISON),
    JADE_FROST_POISON_VIAL("jade_frost_poison_vial", "Jade Frost Poison Vial", RecipeTier.HARD, RecipeGroup.POISON),
    THOUSAND_ANT_VENOM_VIAL("thousand_ant_venom_vial", "Thousand Ant Venom Vial", RecipeTier.HARD, RecipeGroup.POISON),
    HEAVEN_SEVERING_POISON("heaven_severing_poison", "Heaven Severing Poison", RecipeTier.LEGENDARY, RecipeGroup.POISON),
    NINE_HELLS_VENOM("nine_hells_venom", "Nine Hells Venom", RecipeTier.LEGENDARY, RecipeGroup.POISON),
    IMMORTAL_FALLING_DUST("immortal_falling_dust", "Immortal Falling Dust", RecipeTier.LEGENDARY, RecipeGroup.POISON),

    // ===== ANTIDOTE =====
    MINOR_ANTIDOTE("minor_antidote", "Minor Antidote", RecipeTier.EASY, RecipeGroup.ANTIDOTE),
    MAJOR_ANTIDOTE("major_antidote", "Major Antidote", RecipeTier.MEDIUM, RecipeGroup.ANTIDOTE),
    SUPREME_ANTIDOTE("supreme_antidote", "Supreme Antidote", RecipeTier.LEGENDARY, RecipeGroup.ANTIDOTE),

    // ===== FORMATION =====
    QI_GATHERING_ARRAY("qi_gathering_array", "Qi Gathering Array", RecipeTier.EASY, RecipeGroup.FORMATION),
    PURIFICATION_ARRAY("purification_array", "Purification Array", RecipeTier.MEDIUM, RecipeGroup.FORMATION),
    BARRIER_ARRAY("barrier_array", "Barrier Array", RecipeTier.MEDIUM, RecipeGroup.FORMATION),
    SEVEN_STAR_BATTLE_ARRAY("seven_star_battle_array", "Seven Star Battle Array", RecipeTier.HARD, RecipeGroup.FORMATION),
    SPIRIT_COMMUNION_ARRAY("spirit_communion_array", "Spirit Communion Array", RecipeTier.HARD, RecipeGroup.FORMATION),
    SECT_WARD_ARRAY("sect_ward_array", "Sect Ward Array", RecipeTier.HARD, RecipeGroup.FORMATION),
    VERDANT_GROWTH_ARRAY("verdant_growth_array", "Verdant Growth Array", RecipeTier.HARD, RecipeGroup.FORMATION),
    HEAVENLY_PRESSURE_ARRAY("heavenly_pressure_array", "Heavenly Pressure Array", RecipeTier.LEGENDARY, RecipeGroup.FORMATION),
    SLAUGHTER_ARRAY("slaughter_array", "Slaughter Array", RecipeTier.LEGENDARY, RecipeGroup.FORMATION),
    DEMONIC_DEVOURING_ARRAY("demonic_devouring_array", "Demonic Devouring Array", RecipeTier.LEGENDARY, RecipeGroup.FORMATION);

    /**
     * The codec writes a recipe as its getSerializedName string and decodes a string back to the
     * constant with that name, so editing an id string changes what is written and what older
     * strings resolve to.
     */
    public static final Codec<RecipeId> CODEC = StringRepresentable.fromEnum(RecipeId::values);

    /**
     * Tier is serialized by its lowercase id, for example HARD becomes "hard", through the codec
     * declared below.
     */
    public enum RecipeTier implements StringRepresentable {
        EASY("easy"),
        MEDIUM("medium"),
        HARD("hard"),
        LEGENDARY("legendary");

        public static final Codec<RecipeTier> CODEC = StringRepresentable.fromEnum(RecipeTier::values);

        private final String id;
        RecipeTier(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    /**
     * Group carries only a title-cased label and does not implement StringRepresentable, so unlike
     * the tier it has no codec of its own.
     */
    public enum RecipeGroup {
        ALCHEMY("Alchemy"),
        POISON("Poison"),
        ANTIDOTE("Antidote"),
        FORMATION("Formation");

        private final String displayName;
        RecipeGroup(String displayName) { this.displayName = displayName; }
        public String getDisplayName() { return displayName; }
    }

    /**
     * This id is the single key shared by getSerializedName, getId, the codec and byId, so each
     * constant's id should stay distinct from every other.
     */
    private final String id;
    private final String displayName;
    private final RecipeTier tier;
    private final RecipeGroup group;

    RecipeId(String id, String displayName, RecipeTier tier, RecipeGroup group) {
        this.id = id;
        this.displayName = displayName;
        this.tier = tier;
        this.group = group;
    }

    /**
     * getSerializedName and getId return the same string; the first satisfies StringRepresentable
     * for the codec, the second is a plain accessor.
     */
    @Override public String getSerializedName() { return id; }
    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public RecipeTier getTier() { return tier; }
    public RecipeGroup getGroup() { return group; }

    /**
     * Scans values() in declaration order and compares exact, case-sensitive strings, so
     * "Minor_Antidote" does not match MINOR_ANTIDOTE.
     */
    public static RecipeId byId(String id) {
        for (RecipeId r : values()) {
            if (r.id.equals(id)) return r;
        }
        // An unknown id, or a null argument (String.equals(null) is false), falls through to null
        // instead of throwing, so callers must check the result.
        return null;
    }
}
