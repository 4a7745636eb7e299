/*
 * Builds a fixed catalogue of martial techniques, five per organization, once when the class
 * initializes. The static block passes each organization's ordered spec list to
 * registerOrganizationSet. That method turns each entry's position into a slot number, a
 * comprehension threshold and a link to the previous technique. It stores the results both in a
 * per-organization map and in one flat list. getTechniques and getAll only read these structures,
 * and nothing changes them after class initialization. Both collection fields are declared above
 * the static block, so they already exist when registration runs; moving them below it would leave
 * them null during registration.
 */
package com.syrobex.murimcraft.technique;

import com.syrobex.murimcraft.cultivation.Organization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Holds only static state and has a private constructor, so callers use the two static getters
 * rather than instances.
 */
public final class TechniqueRegistry {
    /**
     * Maps each registered organization to its read-only technique list in slot order.
     * Organizations never passed to registerOrganizationSet have no entry, which getTechniques
     * turns into an empty list.
     */
    private static final Map<Organization, List<MartialTechnique>> BY_ORGANIZATION =
            new EnumMap<>(Organization.class);

    /**
     * Flat list of every registered technique, appended set by set in the order the static block
     * runs. With 26 sets of five entries it holds 130 techniques, Shaolin's first. It is mutable
     * internally and exposed only through getAll's read-only view.
     */
    private static final List<MartialTechnique> ALL = new ArrayList<>();

    /**
     * Holder for the raw values of one table row before the organization prefix, slot, unlock link
     * and comprehension threshold are added; it is private and used only during registration.
     */
    private record TechniqueSpec(String id, String displayName, TechniqueType type,
            int baseDamage, int qiCost, int cooldownSeconds, double range, int minimumLevel) {}

    /**
     * Shorthand factory so each table row in the static block reads as one call; arguments pass
     * through unchanged in the same order as the record components.
     */
    private static TechniqueSpec spec(String id, String displayName, TechniqueType type,
            int baseDamage, int qiCost, int cooldownSeconds, double range, int minimumLevel) {
        return new TechniqueSpec(id, displayName, type, baseDamage, qiCost, cooldownSeconds, range, minimumLevel);
    }

    /**
     * Converts one organization's ordered specs into MartialTechnique objects, using each spec's
     * list index as its slot, so list order decides the unlock chain and the comprehension
     * threshold. The five-entry lists below give slots 0 through 4, and an empty list would
     * register an empty set.
     */
    private static void registerOrganizationSet(Organization organization, List<TechniqueSpec> specs) {
        List<MartialTechnique> techniques = new ArrayList<>();
        // Every technique id is built as prefix_specId, so two organizations can reuse a short
        // spec id as long as their serialized names differ.
        String prefix = organization.getSerializedName();

        // An index-based loop is used because both the slot number and the previous spec's id come
        // from the position in the list.
        for (int slot = 0; slot < specs.size(); slot++) {
            TechniqueSpec entry = specs.get(slot);
            // Each technique after the first unlocks once the previous one in the set is learned.
            Optional<String> unlockAfter = slot == 0
                    ? Optional.empty()
                    : Optional.of(prefix + "_" + specs.get(slot - 1).id());
            // Thresholds rise with slot: slot 1 needs 0.3, slot 2 needs 0.5, slot 3 needs 0.7 and
            // slot 4 needs 0.85. Slot 0 and any slot beyond 4 fall to the default of 0.0, so a
            // sixth spec would need no comprehension.
            float requiredComprehension = switch (slot) {
                case 1 -> 0.3f;
                case 2 -> 0.5f;
                case 3 -> 0.7f;
                case 4 -> 0.85f;
                default -> 0.0f;
            };

            // Worked example: Shaolin's second spec becomes id prefix_vajra_palm at slot 1, with
            // base damage 14, qi cost 25, cooldown 5 seconds, range 3.0, minimum level 4,
            // unlockAfter prefix_luohan_fist and comprehension 0.3.
            techniques.add(new MartialTechnique(
                    prefix + "_" + entry.id(),
                    entry.displayName(),
                    Optional.of(organization),
                    entry.type(),
                    slot,
                    entry.baseDamage(),
                    entry.qiCost(),
                    entry.cooldownSeconds(),
                    entry.range(),
                    entry.minimumLevel(),
                    unlockAfter,
                    requiredComprehension
            ));
        }

        // The map receives a read-only wrapper so callers of getTechniques cannot alter a set.
        // Registering the same organization twice would replace its map entry, while ALL would
        // keep both batches.
        BY_ORGANIZATION.put(organization, Collections.unmodifiableList(techniques));
        // The map entry and ALL share the same objects, so both views describe identical
        // instances.
        ALL.addAll(techniques);
    }

    static {
        // Registration order here fixes the order of ALL. In every set the fifth entry is a DOMAIN
        // with a 120-second cooldown and range 100.0. Any exception during these calls fails class
        // initialization with ExceptionInInitializerError, and every later access to the class
        // then throws NoClassDefFoundError.
        registerOrganizationSet(Organization.SHAOLIN, List.of(
                spec("luohan_fist", "Luohan Fist", TechniqueType.MELEE_AOE, 8, 15, 3, 2.5, 3),
                spec("vajra_palm", "Vajra Palm", TechniqueType.MELEE_SINGLE, 14, 25, 5, 3.0, 4),
                spec("one_finger_zen", "One Finger Zen", TechniqueType.RANGED_PROJECTILE, 18, 40, 8, 12.0, 6),
                spec("golden_bell_shield", "Golden Bell Shield", TechniqueType.BUFF, 0, 50, 30, 0.0, 7),
                spec("arhats_sacred_ground", "Arhat's Sacred Ground", TechniqueType.DOMAIN, 15, 75, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.WUDANG, List.of(
                spec("wudang_soft_palm", "Wudang Soft Palm", TechniqueType.BUFF, 0, 15, 4, 0.0, 3),
                spec("pure_yang_wuji_sword", "Pure Yang Wuji Sword", TechniqueType.MELEE_SINGLE, 16, 20, 4, 4.0, 4),
                spec("tai_chi", "Tai Chi", TechniqueType.HEAL, 0, 35, 15, 0.0, 6),
                spec("zhenwu_seven_section_sword", "Zhenwu Seven-Section Sword", TechniqueType.MELEE_AOE, 35, 55, 12, 3.5, 7),
                spec("tai_chi_yin_yang_realm", "Tai Chi Yin-Yang Realm", TechniqueType.DOMAIN, 18, 80, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.MOUNT_HUA, List.of(
                spec("huashan_swift_sword", "Huashan Swift Sword", TechniqueType.MELEE_SINGLE, 18, 10, 2, 3.5, 3),
                spec("purple_mist_divine_art", "Purple Mist Divine Art", TechniqueType.BUFF, 0, 20, 5, 0.0, 4),
                spec("huashan_breaking_sword", "Huashan Breaking Sword", TechniqueType.MELEE_AOE, 20, 35, 8, 4.0, 6),
                spec("plum_blossom_sword_art", "Plum Blossom Sword Art", TechniqueType.MELEE_AOE, 28, 60, 15, 5.0, 7),
                spec("eternal_blossom_domain", "Eternal Blossom Domain", TechniqueType.DOMAIN, 22, 80, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.EMEI, List.of(
                spec("emei_sting", "Emei Sting", TechniqueType.MELEE_SINGLE, 16, 15, 3, 3.0, 3),
                spec("golden_summit_acupoint_strike", "Golden Summit Acupoint Strike", TechniqueType.DEBUFF, 8, 20, 6, 3.0, 4),
                spec("flying_needle_rain", "Flying Needle Rain", TechniqueType.RANGED_AOE, 30, 30, 7, 12.0, 6),
                spec("emei_twelve_stances", "Emei Twelve Stances", TechniqueType.MELEE_AOE, 18, 45, 10, 6.0, 7),
                spec("jade_cloud_sanctum", "Jade Cloud Sanctum", TechniqueType.DOMAIN, 16, 75, 120, 100.0, 7)
        ));

        // Display names are independent of ids here: kunlun_saber_art is shown as Northern Palace
        // Saber Art, so renaming a display name leaves the generated id unchanged.
        registerOrganizationSet(Organization.KUNLUN, List.of(
                spec("kunlun_saber_art", "Northern Palace Saber Art", TechniqueType.MELEE_SINGLE, 18, 15, 4, 3.5, 3),
                spec("mountain_wind_blade", "Mountain Wind Blade", TechniqueType.RANGED_PROJECTILE, 12, 20, 5, 10.0, 4),
                spec("snowstorm_fury", "Snowstorm Fury", TechniqueType.MELEE_AOE, 30, 40, 9, 4.0, 6),
                spec("kunlun_heaven_splitting_blade", "Northern Palace Heaven-Splitting Blade", TechniqueType.MELEE_SINGLE, 40, 65, 20, 4.0, 7),
                spec("frozen_peak_domain", "Frozen Peak Domain", TechniqueType.DOMAIN, 20, 80, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.KONGTONG, List.of(
                spec("seven_harms_fist", "Seven Harms Fist", TechniqueType.MELEE_SINGLE, 22, 15, 4, 3.0, 3),
                spec("kongtong_five_elements_palm", "Kongtong Five Elements Palm", TechniqueType.MELEE_AOE, 14, 20, 5, 3.0, 4),
                spec("seven_wounds_barrage", "Seven Wounds Barrage", TechniqueType.MELEE_AOE, 16, 30, 6, 4.0, 6),
                spec("full_seven_harms_fist", "Full Seven Harms Fist", TechniqueType.RANGED_PROJECTILE, 28, 45, 8, 15.0, 7),
                spec("seven_harms_wasteland", "Seven Harms Wasteland", TechniqueType.DOMAIN, 25, 85, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.QINGCHENG, List.of(
                spec("qingcheng_swift_sword", "Qingcheng Swift Sword", TechniqueType.MELEE_SINGLE, 12, 15, 4, 3.5, 3),
                spec("pine_wind_sword_art", "Pine Wind Sword Art", TechniqueType.MELEE_SINGLE, 16, 20, 5, 3.5, 4),
                spec("green_shadow_mist_step", "Green Shadow Mist Step", TechniqueType.DEBUFF, 8, 30, 8, 4.0, 6),
                spec("qingcheng_sixteen_stance_sword", "Qingcheng Sixteen-Stance Sword", TechniqueType.MELEE_AOE, 20, 40, 10, 4.0, 7),
                spec("bamboo_shadow_realm", "Bamboo Shadow Realm", TechniqueType.DOMAIN, 18, 75, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.BEGGAR, List.of(
                spec("dog_beating_staff", "Dog Beating Staff", TechniqueType.MELEE_AOE, 21, 15, 3, 3.5, 3),
                spec("dragon_claw_hand", "Dragon Claw Hand", TechniqueType.MELEE_SINGLE, 14, 20, 5, 3.0, 4),
                spec("lotus_falling_staff", "Lotus Falling Staff", TechniqueType.MELEE_AOE, 15, 30, 7, 5.0, 6),
                spec("eighteen_dragon_subduing_palms", "18 Dragon Subduing Palms", TechniqueType.MELEE_SINGLE, 35, 60, 15, 4.0, 7),
                spec("hundred_man_formation", "Hundred Man Formation", TechniqueType.DOMAIN, 20, 70, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.ZHONGNAN, List.of(
                spec("quanzhen_swordsmanship", "Quanzhen Swordsmanship", TechniqueType.MELEE_SINGLE, 10, 10, 3, 3.5, 3),
                spec("quanzhen_heart_sutra", "Quanzhen Heart Sutra", TechniqueType.BUFF, 0, 25, 15, 0.0, 4),
                spec("jade_clarity_meditation", "Jade Clarity Meditation", TechniqueType.HEAL, 0, 0, 20, 0.0, 6),
                spec("heavenly_eye_insight", "Heavenly Eye Insight", TechniqueType.DEBUFF, 0, 30, 30, 20.0, 7),
                spec("celestial_scripture_field", "Celestial Scripture Field", TechniqueType.DOMAIN, 15, 75, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.DIANCANG, List.of(
                spec("diancang_thirty_six_swords", "Diancang 36 Swords", TechniqueType.MELEE_AOE, 18, 15, 3, 3.5, 3),
                spec("cloud_mist_step", "Cloud Mist Step", TechniqueType.MOVEMENT, 0, 20, 10, 12.0, 4),
                spec("mountain_spring_slash", "Mountain Spring Slash", TechniqueType.RANGED_PROJECTILE, 16, 35, 7, 15.0, 6),
                spec("emerald_peak_finisher", "Emerald Peak Finisher", TechniqueType.MELEE_SINGLE, 36, 45, 10, 3.5, 7),
                spec("mountain_mist_domain", "Mountain Mist Domain", TechniqueType.DOMAIN, 16, 75, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.TANG_CLAN, List.of(
                spec("sleeve_dart", "Sleeve Dart", TechniqueType.RANGED_PROJECTILE, 14, 10, 2, 15.0, 3),
                spec("poison_mist_cloud", "Poison Mist Cloud", TechniqueType.RANGED_AOE, 15, 25, 10, 8.0, 4),
                spec("rain_of_needles", "Rain of Needles", TechniqueType.RANGED_AOE, 32, 35, 6, 12.0, 6),
                spec("buddha_fury_tang_lotus", "Buddha Fury Tang Lotus", TechniqueType.RANGED_AOE, 45, 60, 20, 15.0, 7),
                spec("myriad_poison_domain", "Myriad Poison Domain", TechniqueType.DOMAIN, 20, 80, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.NAMGUNG_CLAN, List.of(
                spec("namgung_clan_sword_art", "Namgung Clan Sword Art", TechniqueType.MELEE_AOE, 10, 15, 3, 4.5, 3),
                spec("heavenly_radiance_sword", "Heavenly Radiance Sword", TechniqueType.MELEE_SINGLE, 14, 20, 5, 3.5, 4),
                spec("thunder_emperor_sword", "Thunder Emperor Sword", TechniqueType.MELEE_AOE, 30, 40, 8, 4.0, 6),
                spec("namgung_zenith_sword", "Namgung Zenith Sword", TechniqueType.MELEE_SINGLE, 38, 50, 15, 4.5, 7),
                spec("golden_emperor_domain", "Golden Emperor Domain", TechniqueType.DOMAIN, 22, 80, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.ZHUGE_CLAN, List.of(
                spec("eight_trigrams_trap", "Eight Trigrams Trap", TechniqueType.DEBUFF, 8, 20, 6, 5.0, 3),
                spec("mechanical_crossbow_barrage", "Mechanical Crossbow Barrage", TechniqueType.RANGED_AOE, 30, 25, 5, 15.0, 4),
                spec("strategic_retreat", "Strategic Retreat", TechniqueType.MOVEMENT, 0, 30, 20, 15.0, 6),
                spec("sleeping_dragons_gambit", "Sleeping Dragon's Gambit", TechniqueType.RANGED_AOE, 30, 60, 25, 8.0, 7),
                spec("eight_trigrams_killing_array", "Eight Trigrams Killing Array", TechniqueType.DOMAIN, 20, 85, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.PENG_CLAN, List.of(
                spec("peng_family_saber", "Peng Family Saber", TechniqueType.MELEE_AOE, 9, 12, 3, 4.0, 3),
                spec("mountain_tiger_slash", "Mountain Tiger Slash", TechniqueType.MELEE_SINGLE, 16, 20, 5, 6.0, 4),
                spec("iron_wall_stance", "Iron Wall Stance", TechniqueType.BUFF, 0, 30, 15, 0.0, 6),
                spec("hegemons_cleave", "Hegemon's Cleave", TechniqueType.MELEE_SINGLE, 35, 55, 15, 4.0, 7),
                spec("hegemons_arena", "Hegemon's Arena", TechniqueType.DOMAIN, 25, 80, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.MOYONG_CLAN, List.of(
                spec("moyong_family_arts", "Moyong Family Arts", TechniqueType.MELEE_AOE, 10, 15, 3, 4.0, 3),
                spec("star_transposition", "Star Transposition", TechniqueType.DEBUFF, 10, 20, 8, 5.0, 4),
                spec("borrowing_force_counter", "Borrowing Force Counter", TechniqueType.MELEE_SINGLE, 24, 25, 10, 3.5, 6),
                spec("returning_your_own_way", "Returning Your Own Way", TechniqueType.BUFF, 0, 50, 25, 0.0, 7),
                spec("mirror_world_domain", "Mirror World Domain", TechniqueType.DOMAIN, 16, 80, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.ASURA_SWORD, List.of(
                spec("asura_blood_sword", "Asura Blood Sword", TechniqueType.MELEE_SINGLE, 12, 15, 3, 3.5, 3),
                spec("demon_blade_whirlwind", "Demon Blade Whirlwind", TechniqueType.MELEE_AOE, 10, 25, 6, 4.0, 4),
                spec("shadow_decapitation", "Shadow Decapitation", TechniqueType.MELEE_SINGLE, 38, 40, 10, 3.5, 6),
                spec("sword_demon_awakening", "Sword Demon Awakening", TechniqueType.BUFF, 0, 55, 30, 0.0, 7),
                spec("asura_blood_realm", "Asura Blood Realm", TechniqueType.DOMAIN, 28, 85, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.IRON_DEMON_FIST, List.of(
                spec("demon_shattering_fist", "Demon Shattering Fist", TechniqueType.MELEE_SINGLE, 16, 15, 3, 3.0, 3),
                spec("blood_iron_body", "Blood Iron Body", TechniqueType.BUFF, 0, 25, 12, 0.0, 4),
                spec("demonic_tyrant_palm", "Demonic Tyrant Palm", TechniqueType.MELEE_SINGLE, 14, 35, 7, 4.0, 6),
                spec("iron_demon_fury", "Iron Demon Fury", TechniqueType.MELEE_AOE, 25, 60, 18, 6.0, 7),
                spec("iron_demon_arena", "Iron Demon Arena", TechniqueType.DOMAIN, 30, 85, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.SHADOW_VENOM, List.of(
                spec("soul_chasing_needle", "Soul Chasing Needle", TechniqueType.RANGED_PROJECTILE, 10, 15, 4, 15.0, 3),
                spec("corpse_poison_cloud", "Corpse Poison Cloud", TechniqueType.RANGED_AOE, 15, 30, 12, 8.0, 4),
                spec("shadow_step_assassination", "Shadow Step Assassination", TechniqueType.MELEE_SINGLE, 20, 40, 10, 10.0, 6),
                spec("venomous_puppet_control", "Venomous Puppet Control", TechniqueType.DEBUFF, 24, 55, 25, 12.0, 7),
                spec("venomous_netherworld", "Venomous Netherworld", TechniqueType.DOMAIN, 22, 80, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.ECLIPSE_BOW, List.of(
                spec("demon_piercing_arrow", "Demon Piercing Arrow", TechniqueType.RANGED_PROJECTILE, 12, 15, 3, 20.0, 3),
                spec("blood_moon_volley", "Blood Moon Volley", TechniqueType.RANGED_AOE, 48, 30, 8, 15.0, 4),
                spec("soul_seeker_shot", "Soul Seeker Shot", TechniqueType.RANGED_PROJECTILE, 18, 35, 6, 25.0, 6),
                spec("eclipse_annihilation", "Eclipse Annihilation", TechniqueType.RANGED_PROJECTILE, 45, 65, 20, 30.0, 7),
                spec("endless_night_domain", "Endless Night Domain", TechniqueType.DOMAIN, 24, 80, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.ABYSSAL_SPEAR, List.of(
                spec("sea_dragon_thrust", "Sea Dragon Thrust", TechniqueType.MELEE_SINGLE, 14, 15, 3, 5.0, 3),
                spec("abyssal_tide", "Abyssal Tide", TechniqueType.MELEE_AOE, 10, 25, 6, 5.0, 4),
                spec("trident_storm", "Trident Storm", TechniqueType.MELEE_AOE, 25, 35, 7, 4.0, 6),
                spec("leviathans_wrath", "Leviathan's Wrath", TechniqueType.MELEE_AOE, 30, 60, 18, 7.0, 7),
                spec("abyssal_depths_domain", "Abyssal Depths Domain", TechniqueType.DOMAIN, 22, 80, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.CRIMSON_DEVOURING, List.of(
                spec("blood_devouring_art", "Blood Devouring Art", TechniqueType.DEBUFF, 6, 10, 3, 3.0, 3),
                spec("crimson_qi_explosion", "Crimson Qi Explosion", TechniqueType.RANGED_AOE, 16, 25, 5, 10.0, 4),
                spec("life_drain_touch", "Life Drain Touch", TechniqueType.MELEE_SINGLE, 8, 20, 6, 3.0, 6),
                spec("demonic_blood_awakening", "Demonic Blood Awakening", TechniqueType.BUFF, 0, 60, 30, 0.0, 7),
                spec("crimson_devouring_field", "Crimson Devouring Field", TechniqueType.DOMAIN, 26, 85, 120, 100.0, 7)
        ));

        // This set and the next three use minimum levels 4, 5, 7, 8 and 7 across their slots. The
        // slot 4 domain lists a lower level than slot 3 but still names slot 3 as its unlockAfter
        // prerequisite.
        registerOrganizationSet(Organization.FIST_KING, List.of(
                spec("kings_fist", "King's Fist", TechniqueType.MELEE_SINGLE, 25, 20, 5, 3.0, 4),
                spec("tyrants_domain", "Tyrant's Domain", TechniqueType.MELEE_AOE, 40, 40, 15, 6.0, 5),
                spec("unbreakable_will", "Unbreakable Will", TechniqueType.BUFF, 0, 50, 30, 0.0, 7),
                spec("fist_that_shatters_heaven", "Fist That Shatters Heaven", TechniqueType.MELEE_SINGLE, 60, 80, 30, 4.0, 8),
                spec("fist_kings_arena", "Fist King's Arena", TechniqueType.DOMAIN, 35, 90, 120, 100.0, 7)
        ));

        // Seven Star Life Extension is a HEAL with the same 120-second cooldown as the domains.
        // This set's domain has base damage 10, the lowest of any domain listed.
        registerOrganizationSet(Organization.MEDICINE_IMMORTAL, List.of(
                spec("life_pulse_diagnosis", "Life Pulse Diagnosis", TechniqueType.DEBUFF, 0, 10, 5, 15.0, 4),
                spec("immortal_needle_art", "Immortal Needle Art", TechniqueType.HEAL, 0, 35, 12, 5.0, 5),
                spec("poison_immunity_aura", "Poison Immunity Aura", TechniqueType.BUFF, 0, 40, 25, 8.0, 7),
                spec("seven_star_life_extension", "Seven Star Life Extension", TechniqueType.HEAL, 0, 80, 120, 0.0, 8),
                spec("immortal_medicine_garden", "Immortal Medicine Garden", TechniqueType.DOMAIN, 10, 75, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.SWORD_SAINT, List.of(
                spec("formless_sword_intent", "Formless Sword Intent", TechniqueType.BUFF, 0, 15, 15, 0.0, 4),
                spec("sword_qi_manifestation", "Sword Qi Manifestation", TechniqueType.RANGED_PROJECTILE, 36, 40, 20, 15.0, 5),
                spec("transcendent_slash", "Transcendent Slash", TechniqueType.MELEE_SINGLE, 30, 50, 12, 4.0, 7),
                spec("one_sword_to_cut_the_heavens", "One Sword to Cut the Heavens", TechniqueType.MELEE_SINGLE, 70, 90, 35, 5.0, 8),
                spec("ten_thousand_swords_domain", "Ten Thousand Swords Domain", TechniqueType.DOMAIN, 30, 90, 120, 100.0, 7)
        ));

        registerOrganizationSet(Organization.PHANTOM_THIEF, List.of(
                spec("vanish", "Vanish", TechniqueType.BUFF, 0, 20, 12, 0.0, 4),
                spec("shadow_step", "Shadow Step", TechniqueType.MOVEMENT, 0, 30, 15, 3.0, 5),
                spec("dimensional_pocket", "Dimensional Pocket", TechniqueType.BUFF, 0, 40, 20, 3.0, 7),
                spec("perfect_escape", "Perfect Escape", TechniqueType.MOVEMENT, 0, 60, 60, 24.0, 8),
                spec("phantom_dimension", "Phantom Dimension", TechniqueType.DOMAIN, 18, 80, 120, 100.0, 7)
        ));

        // Every spec in this set has minimum level 1, so level does not separate its slots; only
        // the unlock chain and comprehension thresholds differ between them.
        registerOrganizationSet(Organization.MARTIAL_DRAGON, List.of(
                spec("dragon_claw_annihilation", "Dragon Claw Annihilation", TechniqueType.MELEE_AOE, 50, 100, 8, 20.0, 1),
                spec("primordial_breath", "Primordial Breath", TechniqueType.RANGED_AOE, 40, 80, 10, 40.0, 1),
                spec("dragon_vein_awakening", "Dragon Vein Awakening", TechniqueType.BUFF, 0, 60, 20, 0.0, 1),
                spec("celestial_dragon_flight", "Celestial Dragon Flight", TechniqueType.MOVEMENT, 0, 40, 5, 30.0, 1),
                spec("primordial_dragon_domain", "Primordial Dragon Domain", TechniqueType.DOMAIN, 50, 100, 120, 100.0, 1)
        ));
    }

    /**
     * Private constructor blocks instantiation; all access goes through the static methods.
     */
    private TechniqueRegistry() {
    }

    /**
     * Returns the read-only, slot-ordered list stored at registration, so index i holds the
     * technique with slot i.
     */
    public static List<MartialTechnique> getTechniques(Organization organization) {
        // A null organization yields an empty list instead of reaching the map lookup.
        if (organization == null) return List.of();
        // An organization with no registered set also yields an immutable empty list, so callers
        // never receive null.
        return BY_ORGANIZATION.getOrDefault(organization, List.of());
    }

    /**
     * Wraps ALL in a new read-only view on each call. ALL only grows inside registration during
     * class initialization, so the view's contents are fixed once the class is loaded.
     */
    public static List<MartialTechnique> getAll() {
        return Collections.unmodifiableList(ALL);
    }
}
