/*
 * Turns a player's chosen organization, stored in QiData, into combat modifiers: technique damage,
 * qi cost, comprehension gain and purity change, outgoing and incoming damage multipliers, plus
 * side effects after a hit, after a kill and on a periodic tick. Each public method reads the
 * organization from the passed QiData and returns a neutral value (1.0, 0, or no effect) when it
 * is null. The methods that act on entities, along with the outgoing and incoming multipliers,
 * also require a level above zero. The technique helpers classify a technique by its TechniqueType
 * and by substrings of its id, and several build on isSwordTechnique or
 * isTangHiddenWeaponTechnique. The class keeps no state of its own; every change goes through the
 * QiData or entity passed in.
 */
package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.registry.HPEffects;
import com.syrobex.murimcraft.technique.MartialTechnique;
import com.syrobex.murimcraft.technique.TechniqueType;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Holds only static methods; there is nothing to instantiate.
 */
public final class OrganizationPassiveManager {

    /**
     * Private so the class cannot be constructed.
     */
    private OrganizationPassiveManager() {
    }

    /**
     * Organization is switched on as an enum with no default branch, so this switch expression
     * must name every constant. Adding a constant to Organization breaks compilation here until a
     * case is added. A null organization throws NullPointerException at the switch. The text is
     * flavour only and is not read by any of the numeric methods below, so changing a multiplier
     * does not update it.
     */
    public static String getPassiveDescription(Organization organization) {
        return switch (organization) {
            case SHAOLIN -> "Vajra discipline: reduced incoming damage, efficient body techniques, and defensive counter-pressure.";
            case WUDANG -> "Balanced meridians: rotating between harmony, sword dance, and thrusts lowers qi strain and restores gentle qi.";
            case MOUNT_HUA -> "Sword blossom: fast sword chains hit harder, learn quickly, and build decisive blossom pressure.";
            case EMEI -> "Merciful needles: cleansing kills restore purity and health.";
            case KUNLUN -> "Frozen peak body: reduced incoming damage and frost resilience.";
            case KONGTONG -> "Seven harms conditioning: fist damage rises at low health.";
            case QINGCHENG -> "Mist step: evasive movement reduces incoming damage while mobile.";
            case BEGGAR -> "Unbroken vagabond: extra kill rewards and survival grit.";
            case ZHONGNAN -> "Inner light: meditative combat slowly purifies qi.";
            case DIANCANG -> "Cloud mist footwork: movement arts cost less qi in practice.";
            case TANG_CLAN -> "Hidden poison craft: ranged needles apply venom pressure and learn poison techniques quickly.";
            case NAMGUNG_CLAN -> "Imperial sword will: consistent bonus damage against stronger foes.";
            case ZHUGE_CLAN -> "Strategist arrays: stronger formation learning and defensive focus.";
            case PENG_CLAN -> "Mountain blade: heavy strikes deal more damage after realm growth.";
            case MOYONG_CLAN -> "Adaptive talent: modest all-round combat and purity gains.";
            case ASURA_SWORD -> "Asura killing intent: demonic sword damage and kill qi are amplified.";
            case IRON_DEMON_FIST -> "Iron demon body: reduced damage and brutal fist pressure.";
            case SHADOW_VENOM -> "Venom shadow: poisons and debuffs are more lethal.";
            case ECLIPSE_BOW -> "Eclipse marksmanship: opening strikes against distant foes hit harder.";
            case ABYSSAL_SPEAR -> "Abyssal reach: pressure against nearby enemies and better clash damage.";
            case CRIMSON_DEVOURING -> "Blood devouring art: risky demonic casts drain life and convert damage into qi.";
            case FIST_KING -> "Fist king lineage: fist pressure scales strongly with realm.";
            case MEDICINE_IMMORTAL -> "Medicine immortal lineage: kills cleanse poison and restore health.";
            case SWORD_SAINT -> "Sword saint lineage: precise strikes deal higher damage.";
            case PHANTOM_THIEF -> "Phantom thief lineage: evasive hits punish weakened targets.";
            case MARTIAL_DRAGON -> "Martial Dragon: transcends all paths. Maximum affinity with every art and weapon.";
        };
    }

    /**
     * Exhaustive like getPassiveDescription, so each Organization constant needs a line here too;
     * these strings are also independent of the numbers computed below.
     */
    public static String getCombatIdentity(Organization organization) {
        return switch (organization) {
            case SHAOLIN -> "Shaolin identity: close-range body cultivation, mitigation, absorption, and weakness counters.";
            case WUDANG -> "Wudang identity: balanced Yin-Yang swordplay, efficient qi circulation, recovery, and soft-control counters.";
            case MOUNT_HUA -> "Mount Hua identity: aggressive sword blossom pressure, speed, precise slashes, and escalating direct damage.";
            case EMEI -> "Emei identity: sword-and-needle control, acupoint debuffs, cleansing mercy, and healing support.";
            case KUNLUN -> "Northern Palace identity: cold mountain blade arts, slowing pressure, frost resilience, and heavy single strikes.";
            case KONGTONG -> "Kongtong identity: bare-handed seven-harms burst, low-health retaliation, and fist comprehension.";
            case QINGCHENG -> "Qingcheng identity: misty green sword mobility, evasive ranged draws, and soft debuffs.";
            case BEGGAR -> "Beggar identity: staff sweeps, survival grit, kill-fed qi, and broad crowd pressure.";
            case ZHONGNAN -> "Zhongnan identity: pure inner-light sword arts, purity growth, and disciplined defensive control.";
            case DIANCANG -> "Diancang identity: cloud footwork, efficient movement arts, and fast precise sword pressure.";
            case TANG_CLAN -> "Tang identity: hidden weapons, poison setup, ranged pressure, and faster poison comprehension.";
            case NAMGUNG_CLAN -> "Namgung identity: imperial sword will, stable damage, and noble dueling pressure.";
            case ZHUGE_CLAN -> "Zhuge identity: strategist formations, crossbow control, and defensive array discipline.";
            case PENG_CLAN -> "Peng identity: mountain-heavy dao cleaves, armor-cracking pressure, and realm-scaling blows.";
            case MOYONG_CLAN -> "Moyong identity: adaptive counterplay, broad efficiency, and steady purity refinement.";
            case ASURA_SWORD -> "Asura identity: demonic sword killing intent, aggressive damage, and qi gained through slaughter.";
            case IRON_DEMON_FIST -> "Iron Demon identity: demonic iron body, reduced damage, and brutal fist pressure.";
            case SHADOW_VENOM -> "Shadow Venom identity: hidden poison ambushes, debuffs, and lethal venom comprehension.";
            case ECLIPSE_BOW -> "Eclipse identity: long-range bow openings, blood-moon volleys, and distant execution.";
            case ABYSSAL_SPEAR -> "Abyssal identity: trident reach, tide control, and close-range spear pressure.";
            case CRIMSON_DEVOURING -> "Crimson Devouring identity: demonic risk/reward, lifesteal, qi theft, and purity erosion.";
            case FIST_KING -> "Fist King identity: independent fist sovereignty, realm-scaling punches, and unbreakable will.";
            case MEDICINE_IMMORTAL -> "Medicine Immortal identity: diagnosis, healing, poison resistance, and restorative support.";
            case SWORD_SAINT -> "Sword Saint identity: pure sword intent, high precision, domains, and transcendent slashes.";
            case PHANTOM_THIEF -> "Phantom Thief identity: stealth, evasion, weakened-target punishment, and emergency escapes.";
            case MARTIAL_DRAGON -> "Martial Dragon identity: transcendent mastery of all arts, elements, and weapons. Unmatched in every domain.";
        };
    }

    /**
     * Returns the factor for a technique's damage: each organization has a signature check, and a
     * match earns a base bonus plus a growth term. For example, Mount Hua at level 5 using an id
     * containing "plum" gets 1.14 + min(0.1, 0.06) = 1.20. Unlike getOutgoingDamageMultiplier,
     * level 0 does not cancel the bonus here; it only zeroes the level-based part.
     */
    public static float getTechniqueDamageMultiplier(QiData data, MartialTechnique technique) {
        Organization organization = data.getOrganization();
        // Players without an organization deal unmodified technique damage.
        if (organization == null) return 1.0F;
        // Shared level growth, 0.012 per level and capped at 0.12 from level 10 on; level 5 gives
        // 0.06.
        float realmScale = Math.min(0.12F, data.getLevel() * 0.012F);
        // Purity growth, 0.08 times purity and capped at 0.08 once purity reaches 1.0; purity 0.5
        // gives 0.04.
        float purityScale = Math.min(0.08F, data.getQiPurity() * 0.08F);
        return switch (organization) {
            // Shaolin uses its own slower curve, 0.01 per level capped at 0.08 from level 8,
            // instead of realmScale.
            case SHAOLIN -> isShaolinBodyTechnique(technique) ? 1.12F + Math.min(0.08F, data.getLevel() * 0.01F) : 1.0F;
            case WUDANG -> isWudangHarmonyTechnique(technique) ? 1.06F + purityScale : 1.0F;
            case MOUNT_HUA -> isMountHuaSwordTechnique(technique) ? 1.14F + Math.min(0.1F, data.getLevel() * 0.012F) : 1.0F;
            // Emei, Asura Sword, Iron Demon Fist and Shadow Venom keep a small flat bonus on
            // non-matching techniques; most others fall back to exactly 1.0.
            case EMEI -> isNeedleOrDebuffTechnique(technique) ? 1.08F + purityScale : 1.04F;
            case KUNLUN -> isColdBladeTechnique(technique) ? 1.12F + realmScale : 1.0F;
            case KONGTONG -> isFistTechnique(technique) ? 1.13F + realmScale : 1.0F;
            // Qingcheng gets three quarters of realmScale, so at most 1.10 + 0.09 = 1.19.
            case QINGCHENG -> isMistOrSwiftTechnique(technique) ? 1.10F + realmScale * 0.75F : 1.0F;
            case BEGGAR -> isStaffOrAoeTechnique(technique) ? 1.09F + realmScale : 1.0F;
            case ZHONGNAN -> isPureSwordTechnique(technique) ? 1.07F + purityScale : 1.0F;
            case DIANCANG -> isMovementOrSwordTechnique(technique) ? 1.08F + realmScale : 1.0F;
            // Tang scales with purity at 0.10 per unit up to 0.10, a steeper cap than purityScale.
            case TANG_CLAN -> isTangHiddenWeaponTechnique(technique) ? 1.10F + Math.min(0.10F, data.getQiPurity() * 0.10F) : 1.0F;
            case NAMGUNG_CLAN -> isSwordTechnique(technique) ? 1.13F + realmScale : 1.0F;
            case ZHUGE_CLAN -> isStrategyTechnique(technique) ? 1.07F + purityScale : 1.0F;
            case PENG_CLAN -> isHeavyBladeTechnique(technique) ? 1.16F + realmScale : 1.0F;
            // Moyong applies to every technique with half of realmScale: level 10 gives 1.06 +
            // 0.06 = 1.12.
            case MOYONG_CLAN -> 1.06F + realmScale * 0.5F;
            case ASURA_SWORD -> isSwordTechnique(technique) ? 1.16F + realmScale : 1.04F;
            case IRON_DEMON_FIST -> isFistTechnique(technique) ? 1.16F + realmScale : 1.02F;
            case SHADOW_VENOM -> isPoisonTechnique(technique) ? 1.15F + realmScale : 1.03F;
            case ECLIPSE_BOW -> isRangedTechnique(technique) ? 1.15F + realmScale : 1.0F;
            case ABYSSAL_SPEAR -> isReachOrAoeTechnique(technique) ? 1.13F + realmScale : 1.0F;
            // Same growth as realmScale, written out inline; level 10 gives 1.30.
            case CRIMSON_DEVOURING -> isCrimsonDamagingTechnique(technique) ? 1.18F + Math.min(0.12F, data.getLevel() * 0.012F) : 1.0F;
            case FIST_KING -> isFistTechnique(technique) ? 1.20F + realmScale : 1.0F;
            // Heals count as well as needle and debuff techniques, so a HEAL technique at purity
            // 1.0 gets 1.12 + 0.08 = 1.20.
            case MEDICINE_IMMORTAL -> technique.type() == TechniqueType.HEAL || isNeedleOrDebuffTechnique(technique) ? 1.12F + purityScale : 1.0F;
            case SWORD_SAINT -> isSwordTechnique(technique) ? 1.20F + realmScale : 1.0F;
            // Every technique type except MOVEMENT and BUFF earns the Phantom Thief bonus.
            case PHANTOM_THIEF -> technique.type() != TechniqueType.MOVEMENT && technique.type() != TechniqueType.BUFF ? 1.11F + realmScale : 1.0F;
            // No technique check at all: level 10 gives 1.37 on every technique.
            case MARTIAL_DRAGON -> 1.25F + realmScale;
        };
    }

    /**
     * Returns the factor applied to a technique's qi cost; values below 1.0 make it cheaper. It
     * depends only on organization and technique, not on level or purity. Peng heavy blades
     * (1.05), Asura swords (1.03) and Crimson damaging techniques (1.08) cost more than base,
     * while their other techniques cost base or less.
     */
    public static float getTechniqueQiCostMultiplier(QiData data, MartialTechnique technique) {
        Organization organization = data.getOrganization();
        if (organization == null) return 1.0F;
        return switch (organization) {
            case SHAOLIN -> isShaolinBodyTechnique(technique) ? 0.90F : 1.0F;
            case WUDANG -> isWudangHarmonyTechnique(technique) ? 0.82F : 1.0F;
            case MOUNT_HUA -> isMountHuaSwordTechnique(technique) ? 0.95F : 1.0F;
            // Emei checks only the HEAL and DEBUFF types here, narrower than the needle and debuff
            // helper used for its damage and comprehension.
            case EMEI -> technique.type() == TechniqueType.HEAL || technique.type() == TechniqueType.DEBUFF ? 0.88F : 0.96F;
            case KUNLUN -> isColdBladeTechnique(technique) ? 0.94F : 1.0F;
            case KONGTONG -> isFistTechnique(technique) ? 0.92F : 1.0F;
            case QINGCHENG -> isMistOrSwiftTechnique(technique) ? 0.88F : 0.96F;
            case BEGGAR -> isStaffOrAoeTechnique(technique) ? 0.90F : 1.0F;
            // Zhongnan pays 12% less for every technique regardless of type.
            case ZHONGNAN -> 0.88F;
            // Diancang's 0.75 applies only to the MOVEMENT type, not to the sword and "cloud" ids
            // that isMovementOrSwordTechnique accepts for its damage.
            case DIANCANG -> technique.type() == TechniqueType.MOVEMENT ? 0.75F : 0.92F;
            case TANG_CLAN -> isTangHiddenWeaponTechnique(technique) ? 0.85F : 1.0F;
            case NAMGUNG_CLAN -> isSwordTechnique(technique) ? 0.94F : 1.0F;
            case ZHUGE_CLAN -> isStrategyTechnique(technique) ? 0.84F : 0.95F;
            // Peng's signature heavy blades cost more, and every other technique costs slightly
            // less.
            case PENG_CLAN -> isHeavyBladeTechnique(technique) ? 1.05F : 0.98F;
            case MOYONG_CLAN -> 0.92F;
            case ASURA_SWORD -> isSwordTechnique(technique) ? 1.03F : 1.0F;
            case IRON_DEMON_FIST -> isFistTechnique(technique) ? 0.92F : 1.0F;
            case SHADOW_VENOM -> isPoisonTechnique(technique) ? 0.86F : 0.96F;
            case ECLIPSE_BOW -> isRangedTechnique(technique) ? 0.90F : 1.0F;
            case ABYSSAL_SPEAR -> isReachOrAoeTechnique(technique) ? 0.91F : 1.0F;
            // Crimson's damaging types cost 8% more, and its non-damaging ones cost 5% less.
            case CRIMSON_DEVOURING -> isCrimsonDamagingTechnique(technique) ? 1.08F : 0.95F;
            case FIST_KING -> isFistTechnique(technique) ? 0.88F : 1.0F;
            case MEDICINE_IMMORTAL -> technique.type() == TechniqueType.HEAL ? 0.78F : 0.90F;
            case SWORD_SAINT -> isSwordTechnique(technique) ? 0.92F : 1.0F;
            case PHANTOM_THIEF -> technique.type() == TechniqueType.MOVEMENT || technique.type() == TechniqueType.BUFF ? 0.82F : 0.94F;
            case MARTIAL_DRAGON -> 0.75F;
        };
    }

    /**
     * Returns the factor applied to comprehension gained when a technique is used; it depends only
     * on organization and technique. Matches range from 1.20 to 1.50, and fallbacks are 1.0 or a
     * modest 1.06–1.18.
     */
    public static float getTechniqueComprehensionGainMultiplier(QiData data, MartialTechnique technique) {
        Organization organization = data.getOrganization();
        if (organization == null) return 1.0F;
        return switch (organization) {
            case SHAOLIN -> isShaolinBodyTechnique(technique) ? 1.25F : 1.0F;
            case WUDANG -> isWudangHarmonyTechnique(technique) ? 1.30F : 1.0F;
            case MOUNT_HUA -> isMountHuaSwordTechnique(technique) ? 1.22F : 1.0F;
            case EMEI -> isNeedleOrDebuffTechnique(technique) ? 1.28F : 1.08F;
            case KUNLUN -> isColdBladeTechnique(technique) ? 1.22F : 1.0F;
            case KONGTONG -> isFistTechnique(technique) ? 1.26F : 1.0F;
            case QINGCHENG -> isMistOrSwiftTechnique(technique) ? 1.24F : 1.0F;
            case BEGGAR -> isStaffOrAoeTechnique(technique) ? 1.20F : 1.0F;
            case ZHONGNAN -> isPureSwordTechnique(technique) ? 1.24F : 1.08F;
            case DIANCANG -> isMovementOrSwordTechnique(technique) ? 1.26F : 1.0F;
            // Tang hidden weapons and Martial Dragon share the highest value, 1.50.
            case TANG_CLAN -> isTangHiddenWeaponTechnique(technique) ? 1.50F : 1.0F;
            case NAMGUNG_CLAN -> isSwordTechnique(technique) ? 1.24F : 1.0F;
            case ZHUGE_CLAN -> isStrategyTechnique(technique) ? 1.34F : 1.06F;
            case PENG_CLAN -> isHeavyBladeTechnique(technique) ? 1.20F : 1.0F;
            case MOYONG_CLAN -> 1.18F;
            case ASURA_SWORD -> isSwordTechnique(technique) ? 1.28F : 1.08F;
            case IRON_DEMON_FIST -> isFistTechnique(technique) ? 1.26F : 1.06F;
            case SHADOW_VENOM -> isPoisonTechnique(technique) ? 1.42F : 1.08F;
            case ECLIPSE_BOW -> isRangedTechnique(technique) ? 1.30F : 1.0F;
            case ABYSSAL_SPEAR -> isReachOrAoeTechnique(technique) ? 1.26F : 1.0F;
            case CRIMSON_DEVOURING -> isCrimsonDamagingTechnique(technique) ? 1.35F : 1.10F;
            case FIST_KING -> isFistTechnique(technique) ? 1.34F : 1.0F;
            case MEDICINE_IMMORTAL -> technique.type() == TechniqueType.HEAL || isNeedleOrDebuffTechnique(technique) ? 1.38F : 1.08F;
            case SWORD_SAINT -> isSwordTechnique(technique) ? 1.34F : 1.0F;
            // Phantom Thief learns everything faster: 1.32 for movement and buffs, 1.18 for the
            // rest.
            case PHANTOM_THIEF -> technique.type() == TechniqueType.MOVEMENT || technique.type() == TechniqueType.BUFF ? 1.32F : 1.18F;
            case MARTIAL_DRAGON -> 1.50F;
        };
    }

    /**
     * Returns the change to qi purity from a technique, linear in the number of targets it
     * affected. Positive for most organizations, zero for four, and negative for Asura Sword, Iron
     * Demon Fist, Shadow Venom, Eclipse Bow, Abyssal Spear, Crimson Devouring and some Tang
     * techniques. For example, Crimson Devouring hitting 3 targets returns -0.0045, and Wudang
     * hitting 2 returns 0.0016.
     */
    public static float getTechniquePurityDelta(QiData data, MartialTechnique technique, int affectedTargets) {
        // Zero or negative target counts yield no change, checked before the organization is read.
        if (affectedTargets <= 0) return 0.0F;
        Organization organization = data.getOrganization();
        if (organization == null) return 0.0F;
        return switch (organization) {
            case SHAOLIN -> 0.0006F * affectedTargets;
            case WUDANG -> 0.0008F * affectedTargets;
            case MOUNT_HUA -> 0.0002F * affectedTargets;
            case EMEI, ZHONGNAN, MEDICINE_IMMORTAL -> 0.0007F * affectedTargets;
            case KUNLUN, NAMGUNG_CLAN, SWORD_SAINT -> 0.0003F * affectedTargets;
            // These four organizations neither gain nor lose purity from technique use.
            case KONGTONG, PENG_CLAN, FIST_KING, PHANTOM_THIEF -> 0F;
            case QINGCHENG, BEGGAR, DIANCANG -> 0.0001F * affectedTargets;
            // Only Tang looks at the technique: DEBUFF types or ids containing "poison" erode
            // purity, and everything else leaves it unchanged.
            case TANG_CLAN -> technique.type() == TechniqueType.DEBUFF || technique.id().contains("poison")
                    ? -0.0004F * affectedTargets
                    : 0F;
            case ZHUGE_CLAN, MOYONG_CLAN -> 0.0004F * affectedTargets;
            case ASURA_SWORD, IRON_DEMON_FIST, SHADOW_VENOM, ECLIPSE_BOW, ABYSSAL_SPEAR -> -0.0008F * affectedTargets;
            case CRIMSON_DEVOURING -> -0.0015F * affectedTargets;
            case MARTIAL_DRAGON -> 0.001F * affectedTargets;
        };
    }

    /**
     * Any melee type counts, as do ids containing "golden_bell" or "zen". Because matching is by
     * substring, an id containing "frozen" also contains "zen" and matches.
     */
    private static boolean isShaolinBodyTechnique(MartialTechnique technique) {
        return technique.type() == TechniqueType.MELEE_SINGLE
                || technique.type() == TechniqueType.MELEE_AOE
                || technique.id().contains("golden_bell")
                || technique.id().contains("zen");
    }

    /**
     * Decided by id substrings alone, so a technique without one of these names never counts for
     * Wudang whatever its type.
     */
    private static boolean isWudangHarmonyTechnique(MartialTechnique technique) {
        return technique.id().contains("wudang")
                || technique.id().contains("tai_chi")
                || technique.id().contains("yin_yang")
                || technique.id().contains("pure_yang")
                || technique.id().contains("zhenwu");
    }

    /**
     * Also id-only; any id containing "blossom" or "plum" qualifies even outside Mount Hua's own
     * arts.
     */
    private static boolean isMountHuaSwordTechnique(MartialTechnique technique) {
        return technique.id().contains("mount_hua")
                || technique.id().contains("huashan")
                || technique.id().contains("blossom")
                || technique.id().contains("purple_mist")
                || technique.id().contains("plum");
    }

    /**
     * Any ranged type counts, plus poison, needle or dart ids. isPoisonTechnique includes
     * everything this accepts, so changes here also widen Shadow Venom's poison set.
     */
    private static boolean isTangHiddenWeaponTechnique(MartialTechnique technique) {
        return technique.type() == TechniqueType.RANGED_AOE
                || technique.type() == TechniqueType.RANGED_PROJECTILE
                || technique.id().contains("poison")
                || technique.id().contains("needle")
                || technique.id().contains("dart");
    }

    /**
     * Only these five types count as damaging; HEAL, BUFF, DEBUFF and MOVEMENT techniques get
     * Crimson's non-damaging rates in the cost and comprehension tables.
     */
    private static boolean isCrimsonDamagingTechnique(MartialTechnique technique) {
        return technique.type() == TechniqueType.MELEE_SINGLE
                || technique.type() == TechniqueType.MELEE_AOE
                || technique.type() == TechniqueType.RANGED_AOE
                || technique.type() == TechniqueType.RANGED_PROJECTILE
                || technique.type() == TechniqueType.PRESSURE;
    }

    /**
     * Every melee type counts as a fist technique, so melee techniques with sword ids also receive
     * Kongtong, Iron Demon and Fist King fist bonuses.
     */
    private static boolean isFistTechnique(MartialTechnique technique) {
        return technique.type() == TechniqueType.MELEE_SINGLE
                || technique.type() == TechniqueType.MELEE_AOE
                || technique.id().contains("fist")
                || technique.id().contains("palm")
                || technique.id().contains("body");
    }

    /**
     * Purely by id. "blade" and "cleave" let dao-style arts count as swords, and "thrust" is also
     * matched by isReachOrAoeTechnique. Cold blade, mist, pure sword, movement and heavy blade
     * checks all start from this one.
     */
    private static boolean isSwordTechnique(MartialTechnique technique) {
        return technique.id().contains("sword")
                || technique.id().contains("blade")
                || technique.id().contains("slash")
                || technique.id().contains("thrust")
                || technique.id().contains("cleave");
    }

    /**
     * Projectile and area ranged types; id is ignored.
     */
    private static boolean isRangedTechnique(MartialTechnique technique) {
        return technique.type() == TechniqueType.RANGED_PROJECTILE || technique.type() == TechniqueType.RANGED_AOE;
    }

    /**
     * Includes the HEAL type as well as debuffs, and the "life" substring matches any id
     * containing that word.
     */
    private static boolean isNeedleOrDebuffTechnique(MartialTechnique technique) {
        return technique.type() == TechniqueType.DEBUFF
                || technique.type() == TechniqueType.HEAL
                || technique.id().contains("needle")
                || technique.id().contains("acupoint")
                || technique.id().contains("life");
    }

    /**
     * Every sword-like id qualifies, plus snow, frozen and kunlun ids.
     */
    private static boolean isColdBladeTechnique(MartialTechnique technique) {
        return isSwordTechnique(technique)
                || technique.id().contains("snow")
                || technique.id().contains("frozen")
                || technique.id().contains("kunlun");
    }

    /**
     * Sword ids, the MOVEMENT type, and ids with mist, shadow or swift. "shadow" is also matched
     * by isPoisonTechnique.
     */
    private static boolean isMistOrSwiftTechnique(MartialTechnique technique) {
        return isSwordTechnique(technique)
                || technique.type() == TechniqueType.MOVEMENT
                || technique.id().contains("mist")
                || technique.id().contains("shadow")
                || technique.id().contains("swift");
    }

    /**
     * Both area types plus staff, dragon_claw and lotus ids.
     */
    private static boolean isStaffOrAoeTechnique(MartialTechnique technique) {
        return technique.type() == TechniqueType.MELEE_AOE
                || technique.type() == TechniqueType.RANGED_AOE
                || technique.id().contains("staff")
                || technique.id().contains("dragon_claw")
                || technique.id().contains("lotus");
    }

    /**
     * Any BUFF type also counts, so Zhongnan's buffs get its sword bonuses.
     */
    private static boolean isPureSwordTechnique(MartialTechnique technique) {
        return isSwordTechnique(technique)
                || technique.type() == TechniqueType.BUFF
                || technique.id().contains("quanzhen")
                || technique.id().contains("jade_clarity")
                || technique.id().contains("heavenly_eye");
    }

    /**
     * Sword ids, the MOVEMENT type, or ids containing "cloud".
     */
    private static boolean isMovementOrSwordTechnique(MartialTechnique technique) {
        return isSwordTechnique(technique)
                || technique.type() == TechniqueType.MOVEMENT
                || technique.id().contains("cloud");
    }

    /**
     * Broadest of the helpers by type: buffs, debuffs and both ranged types all count, plus
     * formation, array and strategy ids.
     */
    private static boolean isStrategyTechnique(MartialTechnique technique) {
        return technique.type() == TechniqueType.BUFF
                || technique.type() == TechniqueType.DEBUFF
                || technique.type() == TechniqueType.RANGED_PROJECTILE
                || technique.type() == TechniqueType.RANGED_AOE
                || technique.id().contains("formation")
                || technique.id().contains("array")
                || technique.id().contains("strategy");
    }

    /**
     * Sword ids and melee area techniques count, so Peng's higher qi cost hits all of them.
     */
    private static boolean isHeavyBladeTechnique(MartialTechnique technique) {
        return isSwordTechnique(technique)
                || technique.type() == TechniqueType.MELEE_AOE
                || technique.id().contains("mountain")
                || technique.id().contains("heavy");
    }

    /**
     * Everything Tang treats as a hidden weapon, plus every DEBUFF and venom or shadow ids.
     */
    private static boolean isPoisonTechnique(MartialTechnique technique) {
        return isTangHiddenWeaponTechnique(technique)
                || technique.type() == TechniqueType.DEBUFF
                || technique.id().contains("venom")
                || technique.id().contains("poison")
                || technique.id().contains("shadow");
    }

    /**
     * Area types of either range, plus spear, thrust, tide and trident ids.
     */
    private static boolean isReachOrAoeTechnique(MartialTechnique technique) {
        return technique.type() == TechniqueType.MELEE_AOE
                || technique.type() == TechniqueType.RANGED_AOE
                || technique.id().contains("spear")
                || technique.id().contains("thrust")
                || technique.id().contains("tide")
                || technique.id().contains("trident");
    }

    /**
     * Returns a multiplier for ordinary outgoing damage from the attacker to the defender. Sixteen
     * organizations have their own case. The other ten, Wudang, Emei, Kunlun, Qingcheng, Beggar,
     * Zhongnan, Diancang, Zhuge, Medicine Immortal and Martial Dragon, take the default 1 +
     * min(0.06, level × 0.006), which is 1.06 from level 10.
     */
    public static float getOutgoingDamageMultiplier(LivingEntity attacker, LivingEntity defender, QiData data) {
        Organization organization = data.getOrganization();
        // Level 0 or lower, or no organization, leaves damage unchanged.
        if (organization == null || data.getLevel() <= 0) return 1.0F;
        float realmScale = Math.min(0.12F, data.getLevel() * 0.012F);
        return switch (organization) {
            // Shaolin, Iron Demon Fist and Fist King get 1.25 times realmScale: level 4 gives 1.05
            // + 0.048 × 1.25 = 1.11, topping out at 1.20.
            case SHAOLIN -> 1.05F + realmScale * 1.25F;
            case MOUNT_HUA -> 1.08F + realmScale;
            // The low-health bonus applies at or below 45% of max health; with max 20, health 9
            // qualifies, giving 1.14 + realmScale instead of 1.04 + realmScale.
            case KONGTONG -> attacker.getHealth() <= attacker.getMaxHealth() * 0.45F ? 1.14F + realmScale : 1.04F + realmScale;
            // Against a target with none of the listed effects, the result is a flat 1.04 with no
            // level growth.
            case TANG_CLAN, SHADOW_VENOM -> defenderHasPoisonOrDebuff(defender) ? 1.18F + realmScale : 1.04F;
            case NAMGUNG_CLAN -> 1.08F + realmScale;
            // Peng grows 0.01 per level up to 0.10, so 1.20 from level 10.
            case PENG_CLAN -> 1.10F + Math.min(0.10F, data.getLevel() * 0.01F);
            case MOYONG_CLAN -> 1.06F + realmScale * 0.5F;
            case ASURA_SWORD -> 1.08F + realmScale;
            case IRON_DEMON_FIST -> 1.05F + realmScale * 1.25F;
            // distanceToSqr is squared, so 36.0 means at least 6 blocks apart.
            case ECLIPSE_BOW -> attacker.distanceToSqr(defender) >= 36.0D ? 1.16F + realmScale : 1.03F;
            // 16.0 squared means within 4 blocks.
            case ABYSSAL_SPEAR -> attacker.distanceToSqr(defender) <= 16.0D ? 1.10F + realmScale : 1.05F;
            // Crimson grows 0.015 per level up to 0.16: level 10 gives 1.21, and level 11 reaches
            // the cap at 1.22.
            case CRIMSON_DEVOURING -> 1.06F + Math.min(0.16F, data.getLevel() * 0.015F);
            case FIST_KING -> 1.05F + realmScale * 1.25F;
            case SWORD_SAINT -> 1.08F + realmScale;
            // Either a listed debuff or the target being below half health triggers the higher
            // value.
            case PHANTOM_THIEF -> defenderHasPoisonOrDebuff(defender) || defender.getHealth() < defender.getMaxHealth() * 0.5F
                    ? 1.14F + realmScale
                    : 1.04F;
            default -> 1.0F + Math.min(0.06F, data.getLevel() * 0.006F);
        };
    }

    /**
     * Returns the factor applied to damage the defender takes, computed as 1 minus a reduction and
     * floored at 0.65. The largest reduction the cases produce is 0.18, so results run from 0.82
     * to 1.0. Organizations falling to the default take full damage.
     */
    public static float getIncomingDamageMultiplier(LivingEntity defender, QiData data) {
        Organization organization = data.getOrganization();
        if (organization == null || data.getLevel() <= 0) return 1.0F;
        float reduction = switch (organization) {
            // 0.08 plus 0.01 per level, capped at 0.18 from level 10.
            case SHAOLIN, KUNLUN, IRON_DEMON_FIST -> 0.08F + Math.min(0.10F, data.getLevel() * 0.01F);
            // Protection triples, from 0.04 to 0.12, while the defender carries the demonic qi
            // invasion effect.
            case EMEI, MEDICINE_IMMORTAL -> defender.hasEffect(HPEffects.DEMONIC_QI_INVASION) ? 0.12F : 0.04F;
            // Horizontal velocity squared above 0.02 means moving faster than about 0.14 blocks
            // per tick; standing still gives only 0.04.
            case QINGCHENG, PHANTOM_THIEF -> defender.getDeltaMovement().horizontalDistanceSqr() > 0.02D ? 0.10F : 0.04F;
            // At or below 35% health the reduction rises to 0.15.
            case BEGGAR -> defender.getHealth() <= defender.getMaxHealth() * 0.35F ? 0.15F : 0.04F;
            case ZHUGE_CLAN -> 0.08F;
            default -> 0.0F;
        };
        // Floor keeps incoming damage at no less than 65% even if a reduction above 0.35 is
        // introduced.
        return Math.max(0.65F, 1.0F - reduction);
    }

    /**
     * Side effects after the attacker lands damage; only Crimson Devouring and Wudang react. It
     * returns early on no organization, level 0 or lower, or non-positive damage.
     */
    public static void afterSuccessfulHit(LivingEntity attacker, float finalDamage, QiData data) {
        Organization organization = data.getOrganization();
        if (organization == null || data.getLevel() <= 0 || finalDamage <= 0.0F) return;
        // Crimson needs a hit of at least 4 damage.
        if (organization == Organization.CRIMSON_DEVOURING && finalDamage >= 4.0F) {
            // Qi gained is the damage scaled by 1 + 0.25 per level, rounded, at least 1: 6 damage
            // at level 4 gives round(6 × 2.0) = 12.
            data.addInnerQi(Math.max(1, Math.round(finalDamage * (1.0F + data.getLevel() * 0.25F))));
            // Heals 8% of the damage, capped at 2 + 0.5 per level; 6 damage heals 0.48, well under
            // the level 4 cap of 4.
            attacker.heal(Math.min(finalDamage * 0.08F, 2.0F + data.getLevel() * 0.5F));
        } else if (organization == Organization.WUDANG && attacker.tickCount % 40 == 0) {
            data.addInnerQi(Math.max(1, data.getLevel()));
        }
    }

    /**
     * Rewards after the player kills something worth slainLevel. Purity and qi rewards treat
     * slainLevel below 1 as 1. Organizations without a case get nothing.
     */
    public static void afterKill(Player killer, QiData data, int slainLevel) {
        Organization organization = data.getOrganization();
        if (organization == null || data.getLevel() <= 0) return;
        switch (organization) {
            case EMEI, MEDICINE_IMMORTAL -> {
                // Emei and Medicine Immortal gain 0.002 purity per slain level: a level 5 kill
                // adds 0.01.
                data.addQiPurity(0.002F * Math.max(1, slainLevel));
                // Heal is 1 plus the slain level capped at 6: a level 0 kill heals 1.0, and level
                // 10 heals 7.0.
                killer.heal(1.0F + Math.min(6.0F, slainLevel));
                // Runs after the heal and removes only the five effects in cleanseMinorPoison;
                // other poisons stay.
                cleanseMinorPoison(killer);
            }
            // 5 qi per slain level, so a level 3 kill gives 15.
            case BEGGAR -> data.addInnerQi(5 * Math.max(1, slainLevel));
            case ZHONGNAN, ZHUGE_CLAN, MOYONG_CLAN -> data.addQiPurity(0.001F * Math.max(1, slainLevel));
            // 8 qi per slain level, so a level 3 kill gives 24.
            case ASURA_SWORD, CRIMSON_DEVOURING -> data.addInnerQi(8 * Math.max(1, slainLevel));
            default -> {
            }
        }
    }

    /**
     * Periodic passive effects. Meant to be called every tick, it acts only when the player's
     * tickCount is a multiple of 100, which is every 5 seconds at the standard 20 ticks per
     * second.
     */
    public static void tickPassive(Player player, QiData data) {
        Organization organization = data.getOrganization();
        if (organization == null || data.getLevel() <= 0 || player.tickCount % 100 != 0) return;
        switch (organization) {
            // Shaolin at level 5 gains 0.0015 purity per interval.
            case SHAOLIN -> data.addQiPurity(0.0003F * data.getLevel());
            case WUDANG, ZHONGNAN -> data.addQiPurity(0.0005F * data.getLevel());
            case KUNLUN -> {
                // Kunlun puts out the fire and then charges 1 qi; the boolean from consumeQi is
                // ignored, so the fire is cleared whether or not the qi was paid.
                if (player.isOnFire()) {
                    player.clearFire();
                    data.consumeQi(1);
                }
            }
            case QINGCHENG, PHANTOM_THIEF -> {
                // The && short-circuits, so qi is spent only while crouching, and purity rises
                // only if consumeQi reports success.
                if (player.isCrouching() && data.consumeQi(Math.max(1, data.getLevel()))) {
                    data.addQiPurity(0.0002F * data.getLevel());
                }
            }
            case MEDICINE_IMMORTAL -> {
                // Qi is spent only when the player is hurt. The heal is 0.5 + 0.15 per level, so
                // level 10 heals 2.0 per interval.
                if (player.getHealth() < player.getMaxHealth() && data.consumeQi(Math.max(1, data.getLevel()))) {
                    player.heal(0.5F + data.getLevel() * 0.15F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * True if the defender has any of seventeen mod poisons or vanilla weakness, slowness or
     * blindness. Only the Tang, Shadow Venom and Phantom Thief cases of
     * getOutgoingDamageMultiplier use it, so a new poison effect must be added here to trigger
     * their bonus.
     */
    private static boolean defenderHasPoisonOrDebuff(LivingEntity defender) {
        return defender.hasEffect(HPEffects.NUMBING_POWDER)
                || defender.hasEffect(HPEffects.BONE_SOFTENING_POISON)
                || defender.hasEffect(HPEffects.MERIDIAN_BLOCKING_VENOM)
                || defender.hasEffect(HPEffects.HEART_PIERCING_TOXIN)
                || defender.hasEffect(HPEffects.SHADOW_SLEEP_DUST)
                || defender.hasEffect(HPEffects.FIVE_STEP_SNAKE_VENOM)
                || defender.hasEffect(HPEffects.IRON_CORPSE_POISON)
                || defender.hasEffect(HPEffects.BLOOD_ROT_POISON)
                || defender.hasEffect(HPEffects.QI_SCATTERING_POWDER)
                || defender.hasEffect(HPEffects.SOUL_CHILL_VENOM)
                || defender.hasEffect(HPEffects.BLACK_LOTUS_TOXIN)
                || defender.hasEffect(HPEffects.CRIMSON_MIST_POISON)
                || defender.hasEffect(HPEffects.JADE_FROST_POISON)
                || defender.hasEffect(HPEffects.THOUSAND_ANT_VENOM)
                || defender.hasEffect(HPEffects.HEAVEN_SEVERING_POISON)
                || defender.hasEffect(HPEffects.NINE_HELLS_VENOM)
                || defender.hasEffect(HPEffects.IMMORTAL_FALLING_DUST)
                || defender.hasEffect(MobEffects.WEAKNESS)
                || defender.hasEffect(MobEffects.SLOWNESS)
                || defender.hasEffect(MobEffects.BLINDNESS);
    }

    /**
     * Removes five of the mod poisons that defenderHasPoisonOrDebuff also checks; heart piercing
     * toxin, the venoms and the other stronger effects are left in place.
     */
    private static void cleanseMinorPoison(Player player) {
        player.removeEffect(HPEffects.NUMBING_POWDER);
        player.removeEffect(HPEffects.BONE_SOFTENING_POISON);
        player.removeEffect(HPEffects.MERIDIAN_BLOCKING_VENOM);
        player.removeEffect(HPEffects.SHADOW_SLEEP_DUST);
        player.removeEffect(HPEffects.BLOOD_ROT_POISON);
    }
}
