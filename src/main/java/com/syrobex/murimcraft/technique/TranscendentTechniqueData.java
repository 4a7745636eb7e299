package com.syrobex.murimcraft.technique;

import com.syrobex.murimcraft.cultivation.Organization;

import java.util.EnumMap;
import java.util.Map;

/**
 * Static data layer for every organization's Transcendent technique and its
 * Heavenly Manifestation construct: the in-game names for the finisher technique and
 * the Domain it Opens, which conjured shape the construct takes, and the particle
 * palette used when it manifests.
 *
 * Each organization is associated with one of its existing techniques by shortId.
 *
 * Registered entries:
 * - Shaolin Sect              : vajra_palm                  -> Heavenly Vajra Palm
 * - Wudang Sect               : zhenwu_seven_section_sword  -> Heavenly Yin-Yang Sword
 * - Mount Hua Sect            : plum_blossom_sword_art      -> Heavenly Plum Blossom Blade
 * - Emei Sect                 : emei_twelve_stances         -> Heavenly Needle Rain
 * - Kunlun Sect               : kunlun_heaven_splitting_blade -> Heavenly Frost Blade
 * - Kongtong Sect             : full_seven_harms_fist       -> Heavenly Seven Harms Fist
 * - Qingcheng Sect            : qingcheng_sixteen_stance_sword -> Heavenly Bamboo Shadow Blade
 * - Beggar Sect               : eighteen_dragon_subduing_palms -> Heavenly Dragon Palm
 * - Zhongnan Sect             : quanzhen_swordsmanship      -> Heavenly Dao Sword
 * - Diancang Sect             : emerald_peak_finisher       -> Heavenly Mountain Spring Blade
 * - Tang Clan                 : buddha_fury_tang_lotus      -> Heavenly Poison Lotus
 * - Namgung Clan              : namgung_zenith_sword        -> Heavenly Thunder Emperor Sword
 * - Zhuge Clan                : place_slaughter_array       -> Heavenly Formation Array
 * - Peng Clan                 : hegemons_cleave             -> Heavenly Hegemon's Cleave
 * - Moyong Clan               : star_transposition          -> Heavenly Mirror World
 * - Asura Sword Sect          : shadow_decapitation         -> Heavenly Asura Blade
 * - Iron Demon Fist           : iron_demon_fury             -> Heavenly Demon Fist
 * - Shadow Venom Sect         : corpse_poison_cloud         -> Heavenly Shadow Venom
 * - Eclipse Bow Sect          : eclipse_annihilation        -> Heavenly Eclipse Arrow
 * - Abyssal Spear Sect        : leviathans_wrath            -> Heavenly Leviathan Spear
 * - Crimson Devouring Sect    : crimson_qi_explosion        -> Heavenly Blood Vortex
 * - Fist King Sect            : fist_that_shatters_heaven   -> Heaven-Shattering Fist
 * - Medicine Immortal Sect    : seven_star_life_extension   -> Heavenly Medicine Cloud
 * - Sword Saint Sect          : one_sword_to_cut_the_heavens -> One Sword to Cut the Heavens
 * - Phantom Thief Sect        : perfect_escape               -> Heavenly Phantom Strike
 * - Martial Dragon Sect       : dragon_claw_annihilation    -> Primordial Dragon Manifestation
 */
public final class TranscendentTechniqueData {

    /** The conjured shape of the Domain construct. */
    public enum ConstructShape {
        /**
         * Entries use only some of these shapes; adding a constant here does not give it a
         * registered user.
         */
        PALM,
        SWORD,
        RAIN,
        SPEAR,
        WAVE,
        CLOUD,
        VORTEX,
        DRAGON,
        PHANTOM
    }

    /** Full definition of one clan's Transcendent manifestation. */
    public record Definition(
            /** Existing technique shortId tied to this manifestation. */
            String techniqueShortId,
            /** In-game name of the Heavenly Manifestation. */
            String heavenlyName,
            /** Name of the Domain the Manifestation Opens. */
            String domainName,
            ConstructShape shape,
            /** Primary particle type. */
            net.minecraft.core.particles.ParticleOptions primaryParticle,
            /** Secondary particle accent type. */
            net.minecraft.core.particles.ParticleOptions secondaryParticle,
            /** Set for every registered entry. */
            boolean absoluteDestruction
    ) {}

    /**
     * EnumMap keys on the organization's ordinal, so iteration follows the enum's declaration
     * order, not the order of the reg calls. It rejects a null key on put. The map is filled only
     * during class initialization and is never handed out, so reads after that see a fixed table.
     */
    private static final Map<Organization, Definition> DEFINITIONS = new EnumMap<>(Organization.class);

    static {
        // Each organization maps to exactly one finisher. Several organizations may share the same
        // shape or particles, but each technique shortId appears once, so isTranscendentTechnique
        // matches one id per organization.
        reg(Organization.SHAOLIN,           "vajra_palm",                  "Heavenly Vajra Palm",            "Thousand Buddha Palm Domain",
                ConstructShape.PALM,   net.minecraft.core.particles.ParticleTypes.END_ROD,        net.minecraft.core.particles.ParticleTypes.ENCHANT);
        // The shortIds must match the ids of existing techniques exactly. A mismatch is not caught
        // here; it only makes isTranscendentTechnique return false for that organization.
        reg(Organization.WUDANG,            "zhenwu_seven_section_sword",  "Heavenly Yin-Yang Sword",         "Yin-Yang Annihilation Domain",
                ConstructShape.SWORD,  net.minecraft.core.particles.ParticleTypes.END_ROD,        net.minecraft.core.particles.ParticleTypes.SOUL);
        reg(Organization.MOUNT_HUA,         "plum_blossom_sword_art",      "Heavenly Plum Blossom Blade",    "Eternal Blossom Storm Domain",
                ConstructShape.SWORD,  net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES,  net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK);
        reg(Organization.EMEI,              "emei_twelve_stances",         "Heavenly Needle Rain",           "Ten Thousand Needles Domain",
                ConstructShape.RAIN,   net.minecraft.core.particles.ParticleTypes.CRIT,           net.minecraft.core.particles.ParticleTypes.END_ROD);
        reg(Organization.KUNLUN,            "kunlun_heaven_splitting_blade","Heavenly Frost Blade",          "Eternal Winter Domain",
                ConstructShape.SWORD,  net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,      net.minecraft.core.particles.ParticleTypes.CLOUD);
        reg(Organization.KONGTONG,          "full_seven_harms_fist",       "Heavenly Seven Harms Fist",      "Seven Calamities Domain",
                ConstructShape.PALM,   net.minecraft.core.particles.ParticleTypes.EXPLOSION,      net.minecraft.core.particles.ParticleTypes.CRIT);
        reg(Organization.QINGCHENG,         "qingcheng_sixteen_stance_sword","Heavenly Bamboo Shadow Blade", "Bamboo Annihilation Domain",
                ConstructShape.SWORD,  net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER, net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK);
        reg(Organization.BEGGAR,            "eighteen_dragon_subduing_palms","Heavenly Dragon Palm",         "Dragon Descending Domain",
                ConstructShape.PALM,   net.minecraft.core.particles.ParticleTypes.EXPLOSION,      net.minecraft.core.particles.ParticleTypes.POOF);
        reg(Organization.ZHONGNAN,          "quanzhen_swordsmanship",      "Heavenly Dao Sword",             "Celestial Scripture Domain",
                ConstructShape.SWORD,  net.minecraft.core.particles.ParticleTypes.ENCHANT,       net.minecraft.core.particles.ParticleTypes.END_ROD);
        reg(Organization.DIANCANG,          "emerald_peak_finisher",       "Heavenly Mountain Spring Blade", "Mountain Mist Annihilation Domain",
                ConstructShape.SWORD,  net.minecraft.core.particles.ParticleTypes.CLOUD,          net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK);
        reg(Organization.TANG_CLAN,         "buddha_fury_tang_lotus",      "Heavenly Poison Lotus",          "Myriad Poison Rain Domain",
                ConstructShape.CLOUD,  net.minecraft.core.particles.ParticleTypes.WITCH,          net.minecraft.core.particles.ParticleTypes.ITEM_SLIME);
        reg(Organization.NAMGUNG_CLAN,      "namgung_zenith_sword",        "Heavenly Thunder Emperor Sword", "Golden Emperor Sword Domain",
                ConstructShape.SWORD,  net.minecraft.core.particles.ParticleTypes.END_ROD,         net.minecraft.core.particles.ParticleTypes.CRIT);
        reg(Organization.ZHUGE_CLAN,        "place_slaughter_array",       "Heavenly Formation Array",       "Sleeping Dragon's Grand Array Domain",
                ConstructShape.RAIN,   net.minecraft.core.particles.ParticleTypes.ENCHANT,        net.minecraft.core.particles.ParticleTypes.END_ROD);
        reg(Organization.PENG_CLAN,         "hegemons_cleave",             "Heavenly Hegemon's Cleave",      "Hegemon's Devastation Domain",
                ConstructShape.PALM,   net.minecraft.core.particles.ParticleTypes.CRIT,           net.minecraft.core.particles.ParticleTypes.EXPLOSION);
        // This is one of two PHANTOM entries; the other is PHANTOM_THIEF. The shape is shared, and
        // the particle pair is swapped between them.
        reg(Organization.MOYONG_CLAN,       "star_transposition",          "Heavenly Mirror World",          "Mirror Dimension Domain",
                ConstructShape.PHANTOM,net.minecraft.core.particles.ParticleTypes.ENCHANT,        net.minecraft.core.particles.ParticleTypes.PORTAL);
        reg(Organization.ASURA_SWORD,       "shadow_decapitation",         "Heavenly Asura Blade",           "Asura Annihilation Domain",
                ConstructShape.SWORD,  net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,net.minecraft.core.particles.ParticleTypes.CRIMSON_SPORE);
        reg(Organization.IRON_DEMON_FIST,   "iron_demon_fury",             "Heavenly Demon Fist",            "Iron Demon Devastation Domain",
                ConstructShape.PALM,   net.minecraft.core.particles.ParticleTypes.EXPLOSION,      net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME);
        reg(Organization.SHADOW_VENOM,      "corpse_poison_cloud",         "Heavenly Shadow Venom",          "Venomous Netherworld Domain",
                ConstructShape.CLOUD,  net.minecraft.core.particles.ParticleTypes.WITCH,          net.minecraft.core.particles.ParticleTypes.SCULK_SOUL);
        reg(Organization.ECLIPSE_BOW,       "eclipse_annihilation",        "Heavenly Eclipse Arrow",         "Endless Night Rain Domain",
                ConstructShape.RAIN,   net.minecraft.core.particles.ParticleTypes.SOUL,            net.minecraft.core.particles.ParticleTypes.ASH);
        reg(Organization.ABYSSAL_SPEAR,     "leviathans_wrath",            "Heavenly Leviathan Spear",       "Abyssal Depths Domain",
                ConstructShape.SPEAR,  net.minecraft.core.particles.ParticleTypes.SPLASH,         net.minecraft.core.particles.ParticleTypes.BUBBLE);
        reg(Organization.CRIMSON_DEVOURING, "crimson_qi_explosion",        "Heavenly Blood Vortex",          "Crimson Devouring Domain",
                ConstructShape.VORTEX, net.minecraft.core.particles.ParticleTypes.CRIMSON_SPORE,  net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME);
        reg(Organization.FIST_KING,         "fist_that_shatters_heaven",   "Heaven-Shattering Fist",         "Fist King's Devastation Domain",
                ConstructShape.PALM,   net.minecraft.core.particles.ParticleTypes.EXPLOSION,      net.minecraft.core.particles.ParticleTypes.CRIT);
        reg(Organization.MEDICINE_IMMORTAL, "seven_star_life_extension",   "Heavenly Medicine Cloud",        "Immortal Garden Domain",
                ConstructShape.CLOUD,  net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER, net.minecraft.core.particles.ParticleTypes.COMPOSTER);
        reg(Organization.SWORD_SAINT,       "one_sword_to_cut_the_heavens","One Sword to Cut the Heavens",  "Ten Thousand Swords Domain",
                ConstructShape.SWORD,  net.minecraft.core.particles.ParticleTypes.ENCHANT,        net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK);
        reg(Organization.PHANTOM_THIEF,     "perfect_escape",              "Heavenly Phantom Strike",        "Phantom Dimension Domain",
                ConstructShape.PHANTOM,net.minecraft.core.particles.ParticleTypes.PORTAL,         net.minecraft.core.particles.ParticleTypes.ENCHANT);
        // DRAGON is used only by this entry. WAVE is declared in ConstructShape but no registered
        // entry uses it.
        reg(Organization.MARTIAL_DRAGON,    "dragon_claw_annihilation",    "Primordial Dragon Manifestation","Primordial Dragon Domain",
                ConstructShape.DRAGON, net.minecraft.core.particles.ParticleTypes.END_ROD,        net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME);
    }

    /**
     * The private constructor blocks instantiation; all access goes through the static methods.
     */
    private TranscendentTechniqueData() {}

    /**
     * This helper fixes absoluteDestruction to true, so call sites cannot set it. Arguments are
     * stored without null checks, so a null name or particle would surface only when a caller
     * reads it.
     */
    private static void reg(Organization org, String techShortId, String heavenlyName, String domainName,
                             ConstructShape shape, net.minecraft.core.particles.ParticleOptions primary,
                             net.minecraft.core.particles.ParticleOptions secondary) {
        // Every entry passes absoluteDestruction as true, so no registered definition ever has it
        // false. A second reg call for the same organization replaces the first, since each
        // organization keeps a single definition.
        DEFINITIONS.put(org, new Definition(techShortId, heavenlyName, domainName, shape, primary, secondary, true));
    }

    /** Returns the Transcendent definition for an organization, or {@code null} if none is registered. */
    public static Definition get(Organization org) {
        // Returns null for any organization without a reg call here, so callers must check before
        // reading fields. EnumMap.get also returns null for a null key rather than throwing.
        return DEFINITIONS.get(org);
    }

    /** True if the {@code shortId} is the registered Transcendent finisher for {@code org}. */
    public static boolean isTranscendentTechnique(Organization org, String shortId) {
        Definition def = DEFINITIONS.get(org);
        // The def != null check makes an unregistered organization answer false rather than throw.
        // The comparison runs as stored id.equals(shortId), so a null shortId also yields false;
        // the match is exact and case-sensitive.
        return def != null && def.techniqueShortId().equals(shortId);
    }
}
