/*
 * Declares the resource keys of the mod's datapack registries, registers each of them when new
 * datapack registries are created, and checks after server start that the loaded data fits
 * together. `register` adds two listeners: one on the mod bus that tells the event about every
 * registry key and its codec, and one on the game bus that runs `problems` once the server has
 * started and logs each line it returns. `problems` reads registries through `RegistryAccess`. It
 * first checks that required default entries exist, that qi data is consistent (through
 * `qiProblems`), that weapon paths and tales resolve, and whatever `MoveResolver` reports. Only
 * when the wu_xing element table and the default progression are both present does it go on to the
 * checks that measure sects, elements, techniques, books, methods, factions and the rest against
 * that table. `domain` holds the fallback rule for finding a domain technique's domain, and both
 * the technique check and outside callers rely on it.
 */
package com.syrobex.murimcraft.data;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.alchemy.PillPrices;
import com.syrobex.murimcraft.alchemy.PoisonRite;
import com.syrobex.murimcraft.combat.WeaponGate;
import com.syrobex.murimcraft.combat.chain.AttackStyle;
import com.syrobex.murimcraft.combat.guard.GuardRules;
import com.syrobex.murimcraft.combat.motion.Motion;
import com.syrobex.murimcraft.compose.MoveResolver;
import com.syrobex.murimcraft.create.FxPiece;
import com.syrobex.murimcraft.crime.CrimeRules;
import com.syrobex.murimcraft.cultivation.CommonArts;
import com.syrobex.murimcraft.cultivation.qi.QiNature;
import com.syrobex.murimcraft.cultivation.qi.QiRules;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.economy.PersonalTaels;
import com.syrobex.murimcraft.encounter.Encounter;
import com.syrobex.murimcraft.entity.cart.CartType;
import com.syrobex.murimcraft.faction.BanditSiteRule;
import com.syrobex.murimcraft.faction.Epithet;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.forge.ArtifactRules;
import com.syrobex.murimcraft.forge.ForgeBook;
import com.syrobex.murimcraft.forge.ForgeGrades;
import com.syrobex.murimcraft.forge.ForgeMaterial;
import com.syrobex.murimcraft.forge.ForgeModifier;
import com.syrobex.murimcraft.forge.ForgePattern;
import com.syrobex.murimcraft.forge.ForgeRules;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;
import com.syrobex.murimcraft.forge.divine.DivineForging;
import com.syrobex.murimcraft.founding.SectFoundingRules;
import com.syrobex.murimcraft.healer.HealerRules;
import com.syrobex.murimcraft.healer.Illness;
import com.syrobex.murimcraft.healer.InjuryRules;
import com.syrobex.murimcraft.healer.TreatmentCard;
import com.syrobex.murimcraft.hidden.HiddenSect;
import com.syrobex.murimcraft.hierarchy.Hierarchy;
import com.syrobex.murimcraft.living.LivingRules;
import com.syrobex.murimcraft.physique.Physique;
import com.syrobex.murimcraft.qinggong.QinggongProfile;
import com.syrobex.murimcraft.realm.quest.Employer;
import com.syrobex.murimcraft.realm.quest.JianghuTale;
import com.syrobex.murimcraft.realm.quest.QuestTemplate;
import com.syrobex.murimcraft.strategy.StrategyRules;
import com.syrobex.murimcraft.village.network.RoadStyle;
import com.syrobex.murimcraft.war.WarRules;
import com.syrobex.murimcraft.war.WarTableSpots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.NewDatapackRegistryEvent;

/**
 * Keys and codecs of the mod's datapack registries, and the check at server start
 * that the loaded data fits together.
 */
public final class MurimRegistries {
    /**
     * Only static members live here, so the constructor is private and no instance is ever made.
     */
    private MurimRegistries() {
    }

    // --- registry keys: one per content type -------------------------------

    public static final ResourceKey<Registry<Tiered<Technique>>> TECHNIQUE = registry("technique");
    /**
     * Each key is made through `registry`, so every registry id is in the "murimcraft" namespace,
     * and the field's declared type fixes which value type the registry holds. The `Tiered<...>`
     * registries hold one entry with a base value plus per-tier values; the checks below read them
     * through `base()` and `byTier()`.
     */
    public static final ResourceKey<Registry<ElementTable>> ELEMENT_TABLE = registry("element_table");
    public static final ResourceKey<Registry<Progression>> PROGRESSION = registry("progression");
    public static final ResourceKey<Registry<Tiered<FxStyle>>> FX_STYLE = registry("fx_style");
    public static final ResourceKey<Registry<Tiered<Feel>>> FEEL = registry("feel");
    public static final ResourceKey<Registry<Tiered<Aftermath>>> AFTERMATH = registry("aftermath");
    public static final ResourceKey<Registry<Tiered<SoundSet>>> SOUND_SET = registry("sound_set");
    public static final ResourceKey<Registry<Cutscene>> CUTSCENE = registry("cutscene");
    public static final ResourceKey<Registry<Tribulation>> TRIBULATION = registry("tribulation");
    public static final ResourceKey<Registry<Faction>> FACTION = registry("faction");
    public static final ResourceKey<Registry<CultivationMethod>> CULTIVATION_METHOD = registry("cultivation_method");
    public static final ResourceKey<Registry<MethodFusion>> METHOD_FUSION = registry("method_fusion");
    /**
     * The explicit `<Domain>` type witness gives the same key as the inferred form used above,
     * because the declared field type already decides `T`.
     */
    public static final ResourceKey<Registry<Domain>>
            DOMAIN = MurimRegistries.<Domain>registry("domain");
    public static final ResourceKey<Registry<Hierarchy>>
            HIERARCHY = MurimRegistries.<Hierarchy>registry("hierarchy");
    public static final ResourceKey<Registry<WarRules>>
            WAR_RULES = MurimRegistries.<WarRules>registry("war_rules");

    /** The default war ruleset. */
    public static final ResourceKey<WarRules> DEFAULT_WAR_RULES =
            ResourceKey.create(WAR_RULES, id("default"));
    public static final ResourceKey<Registry<Encounter>>
            ENCOUNTER = MurimRegistries.<Encounter>registry("encounter");
    public static final ResourceKey<Registry<HiddenSect>>
            HIDDEN_SECT = MurimRegistries.<HiddenSect>registry("hidden_sect");
    public static final ResourceKey<Registry<BanditSiteRule>>
            BANDIT_SITE = MurimRegistries.<BanditSiteRule>registry("bandit_site");
    public static final ResourceKey<Registry<Epithet>>
            EPITHET = MurimRegistries.<Epithet>registry("epithet");
    public static final ResourceKey<Registry<QinggongProfile>>
            QINGGONG = MurimRegistries.<QinggongProfile>registry("qinggong");
    public static final ResourceKey<Registry<CartType>>
            CART_TYPE = MurimRegistries.<CartType>registry("cart_type");
    public static final ResourceKey<Registry<Illness>>
            ILLNESS = MurimRegistries.<Illness>registry("illness");
    public static final ResourceKey<Registry<PoisonRite>>
            POISON_RITE = MurimRegistries.<PoisonRite>registry("poison_rite");
    public static final ResourceKey<Registry<HealerRules>>
            HEALER_RULES = MurimRegistries.<HealerRules>registry("healer_rules");
    public static final ResourceKey<Registry<TreatmentCard>>
            TREATMENT_CARD = MurimRegistries.<TreatmentCard>registry("treatment_card");
    /**
     * The registry path is "internal_injury" although the value type is `InjuryRules`;
     * `DEFAULT_INJURY` below is an entry inside this registry.
     */
    public static final ResourceKey<Registry<InjuryRules>>
            INTERNAL_INJURY = MurimRegistries.<InjuryRules>registry("internal_injury");
    public static final ResourceKey<Registry<ComprehensionRules>>
            COMPREHENSION = MurimRegistries.<ComprehensionRules>registry("comprehension");
    public static final ResourceKey<Registry<WeaponPath>>
            WEAPON_PATH = MurimRegistries.<WeaponPath>registry("weapon_path");
    public static final ResourceKey<Registry<WeaponManual>>
            WEAPON_MANUAL = MurimRegistries.<WeaponManual>registry("weapon_manual");
    public static final ResourceKey<Registry<SchoolStyle>>
            SCHOOL_STYLE = MurimRegistries.<SchoolStyle>registry("school_style");
    public static final ResourceKey<Registry<ArtManual>>
            ART_MANUAL = MurimRegistries.<ArtManual>registry("art_manual");
    public static final ResourceKey<Registry<TechniqueBook>>
            TECHNIQUE_BOOK = MurimRegistries.<TechniqueBook>registry("technique_book");
    public static final ResourceKey<Registry<ReleaseForm>>
            RELEASE_FORM = MurimRegistries.<ReleaseForm>registry("release_form");
    public static final ResourceKey<Registry<ElementLook>>
            ELEMENT_LOOK = MurimRegistries.<ElementLook>registry("element_look");
    public static final ResourceKey<Registry<ForgeRules>>
            FORGE_RULES = MurimRegistries.<ForgeRules>registry("forge_rules");
    // Modular forging.
    public static final ResourceKey<Registry<ForgeMaterial>>
            FORGE_MATERIAL = MurimRegistries.<ForgeMaterial>registry("forge_material");
    /**
     * The modular forging registries get no cross-references checked in `problems`; they are only
     * registered.
     */
    public static final ResourceKey<Registry<ForgePattern>>
            FORGE_PATTERN = MurimRegistries.<ForgePattern>registry("forge_pattern");
    public static final ResourceKey<Registry<ForgeModifier>>
            FORGE_MODIFIER = MurimRegistries.<ForgeModifier>registry("forge_modifier");
    public static final ResourceKey<Registry<ForgeBook>>
            FORGE_BOOK = MurimRegistries.<ForgeBook>registry("forge_book");
    // Divine artifacts.
    public static final ResourceKey<Registry<ArtifactRules>>
            ARTIFACT_RULES = MurimRegistries.<ArtifactRules>registry("artifact_rules");
    public static final ResourceKey<Registry<DivineArtifact>>
            DIVINE_ARTIFACT = MurimRegistries.<DivineArtifact>registry("divine_artifact");
    public static final ResourceKey<Registry<DivineForging>>
            DIVINE_FORGING = MurimRegistries.<DivineForging>registry("divine_forging");
    public static final ResourceKey<Registry<PersonalTaels>>
            PERSONAL_TAELS = MurimRegistries.<PersonalTaels>registry("personal_taels");
    public static final ResourceKey<Registry<PillPrices>>
            PILL_PRICES = MurimRegistries.<PillPrices>registry("pill_prices");
    public static final ResourceKey<Registry<CrimeRules>>
            CRIME_RULES = MurimRegistries.<CrimeRules>registry("crime_rules");
    public static final ResourceKey<Registry<GuardRules>>
            GUARD_RULES = MurimRegistries.<GuardRules>registry("guard_rules");
    public static final ResourceKey<Registry<AttackStyle>>
            ATTACK_STYLE = MurimRegistries.<AttackStyle>registry("attack_style");
    public static final ResourceKey<Registry<Physique>>
            PHYSIQUE = MurimRegistries.<Physique>registry("physique");
    public static final ResourceKey<Registry<FxPiece>>
            FX_PIECE = MurimRegistries.<FxPiece>registry("fx_piece");
    public static final ResourceKey<Registry<SectFoundingRules>>
            SECT_FOUNDING = MurimRegistries.<SectFoundingRules>registry("sect_founding");
    public static final ResourceKey<Registry<LivingRules>>
            LIVING_RULES = MurimRegistries.<LivingRules>registry("living_rules");
    public static final ResourceKey<Registry<QuestTemplate>>
            QUEST_TEMPLATE = MurimRegistries.<QuestTemplate>registry("quest_template");
    public static final ResourceKey<Registry<Employer>>
            EMPLOYER = MurimRegistries.<Employer>registry("employer");
    public static final ResourceKey<Registry<JianghuTale>>
            JIANGHU_TALE = MurimRegistries.<JianghuTale>registry("jianghu_tale");
    public static final ResourceKey<Registry<RoadStyle>>
            ROAD_STYLE = MurimRegistries.<RoadStyle>registry("road_style");

    // The tables everything else is measured against.
    public static final ResourceKey<ElementTable> WU_XING = ResourceKey.create(ELEMENT_TABLE, id("wu_xing"));
    /**
     * This key and `WU_XING` gate the second half of `problems`: when either entry is missing,
     * every check that needs the element table is skipped and only the earlier problems are
     * returned.
     */
    public static final ResourceKey<Progression> DEFAULT_PROGRESSION = ResourceKey.create(PROGRESSION, id("default"));

    /**
     * The default cultivation method's path is "orthodox_breathing" rather than "default".
     * `problems` reports it as missing when the method registry has no entry under this key.
     */
    public static final ResourceKey<CultivationMethod> DEFAULT_METHOD =
            ResourceKey.create(CULTIVATION_METHOD, id("orthodox_breathing"));
    /**
     * `problems` checks this default qinggong profile with `containsKey` rather than `getValue`,
     * so the entry only has to be present.
     */
    public static final ResourceKey<QinggongProfile> DEFAULT_QINGGONG = ResourceKey.create(QINGGONG, id("default"));
    /**
     * `problems` checks each of the default keys from here to `DEFAULT_LIVING_RULES`, except the
     * guard rules, with a separate `getValue` null test, so each missing one gives its own line.
     */
    public static final ResourceKey<InjuryRules> DEFAULT_INJURY =
            ResourceKey.create(INTERNAL_INJURY, id("default"));
    public static final ResourceKey<ComprehensionRules> DEFAULT_COMPREHENSION =
            ResourceKey.create(COMPREHENSION, id("default"));
    public static final ResourceKey<PersonalTaels> DEFAULT_PERSONAL_TAELS =
            ResourceKey.create(PERSONAL_TAELS, id("default"));
    public static final ResourceKey<PillPrices> DEFAULT_PILL_PRICES =
            ResourceKey.create(PILL_PRICES, id("default"));
    public static final ResourceKey<CrimeRules> DEFAULT_CRIME_RULES =
            ResourceKey.create(CRIME_RULES, id("default"));
    /**
     * `problems` does not look up this key.
     */
    public static final ResourceKey<GuardRules> DEFAULT_GUARD_RULES =
            ResourceKey.create(GUARD_RULES, id("default"));
    public static final ResourceKey<LivingRules> DEFAULT_LIVING_RULES =
            ResourceKey.create(LIVING_RULES, id("default"));

    // --- registration ------------------------------------------------------

    public static void register(IEventBus modBus) {
        // The mod-bus listener only declares registries; their contents are loaded from datapacks
        // afterwards. A key that is declared but not registered here would make `lookupOrThrow`
        // throw inside `problems` instead of producing a message. That covers the `REGISTRY` keys
        // from `QiTypes`, `QiRules`, `Motion`, `StrategyRules` and `WarTableSpots` as well as the
        // fields above.
        modBus.addListener(NewDatapackRegistryEvent.class, event -> {
            // Some calls pass the same codec in both codec positions, others pass it once; which
            // form a registry uses is decided per registry here.
            event.worldRegistry(PROGRESSION, Progression.CODEC, Progression.CODEC);
            event.worldRegistry(ELEMENT_TABLE, ElementTable.CODEC, ElementTable.CODEC);
            // This key is declared in `QiTypes` and the codec comes from `QiType`, so the registry
            // id and its value codec live in different classes.
            event.worldRegistry(QiTypes.REGISTRY,
                    QiType.CODEC,
                    QiType.CODEC);
            event.worldRegistry(QiRules.REGISTRY,
                    QiRules.CODEC,
                    QiRules.CODEC);
            event.worldRegistry(FX_STYLE, FxStyle.CODEC, FxStyle.CODEC);
            event.worldRegistry(FEEL, Feel.CODEC, Feel.CODEC);
            event.worldRegistry(AFTERMATH, Aftermath.CODEC, Aftermath.CODEC);
            event.worldRegistry(SOUND_SET, SoundSet.CODEC, SoundSet.CODEC);
            event.worldRegistry(CUTSCENE, Cutscene.CODEC, Cutscene.CODEC);
            event.worldRegistry(TRIBULATION, Tribulation.CODEC, Tribulation.CODEC);
            event.worldRegistry(DOMAIN, Domain.CODEC,
                    Domain.CODEC);
            event.worldRegistry(Motion.REGISTRY,
                    Motion.CODEC,
                    Motion.CODEC);
            event.worldRegistry(TECHNIQUE, Technique.CODEC, Technique.CODEC);
            event.worldRegistry(FACTION, Faction.CODEC, Faction.CODEC);
            event.worldRegistry(CULTIVATION_METHOD, CultivationMethod.CODEC, CultivationMethod.CODEC);
            // From here on, several registries use the single-codec form of `worldRegistry`.
            event.worldRegistry(HIERARCHY, Hierarchy.CODEC);
            event.worldRegistry(METHOD_FUSION, MethodFusion.CODEC);
            event.worldRegistry(WAR_RULES, WarRules.CODEC);
            event.worldRegistry(StrategyRules.REGISTRY,
                    StrategyRules.CODEC);
            event.worldRegistry(WarTableSpots.REGISTRY,
                    WarTableSpots.CODEC);
            event.worldRegistry(ENCOUNTER, Encounter.CODEC);
            event.worldRegistry(HIDDEN_SECT, HiddenSect.CODEC,
                    HiddenSect.CODEC);
            event.worldRegistry(BANDIT_SITE, BanditSiteRule.CODEC);
            event.worldRegistry(EPITHET, Epithet.CODEC);
            event.worldRegistry(QINGGONG, QinggongProfile.CODEC, QinggongProfile.CODEC);
            event.worldRegistry(CART_TYPE, CartType.CODEC,
                    CartType.CODEC);
            event.worldRegistry(ILLNESS, Illness.CODEC,
                    Illness.CODEC);
            event.worldRegistry(TREATMENT_CARD, TreatmentCard.CODEC,
                    TreatmentCard.CODEC);
            event.worldRegistry(INTERNAL_INJURY, InjuryRules.CODEC,
                    InjuryRules.CODEC);
            event.worldRegistry(COMPREHENSION, ComprehensionRules.CODEC,
                    ComprehensionRules.CODEC);
            event.worldRegistry(WEAPON_PATH, WeaponPath.CODEC,
                    WeaponPath.CODEC);
            event.worldRegistry(WEAPON_MANUAL, WeaponManual.CODEC,
                    WeaponManual.CODEC);
            event.worldRegistry(SCHOOL_STYLE, SchoolStyle.CODEC,
                    SchoolStyle.CODEC);
            event.worldRegistry(ART_MANUAL, ArtManual.CODEC,
                    ArtManual.CODEC);
            event.worldRegistry(TECHNIQUE_BOOK, TechniqueBook.CODEC,
                    TechniqueBook.CODEC);
            event.worldRegistry(RELEASE_FORM, ReleaseForm.CODEC,
                    ReleaseForm.CODEC);
            event.worldRegistry(ELEMENT_LOOK, ElementLook.CODEC,
                    ElementLook.CODEC);
            event.worldRegistry(FORGE_RULES, ForgeRules.CODEC,
                    ForgeRules.CODEC);
            event.worldRegistry(FORGE_MATERIAL, ForgeMaterial.CODEC,
                    ForgeMaterial.CODEC);
            event.worldRegistry(FORGE_PATTERN, ForgePattern.CODEC,
                    ForgePattern.CODEC);
            event.worldRegistry(FORGE_MODIFIER, ForgeModifier.CODEC,
                    ForgeModifier.CODEC);
            event.worldRegistry(FORGE_BOOK, ForgeBook.CODEC,
                    ForgeBook.CODEC);
            event.worldRegistry(ARTIFACT_RULES, ArtifactRules.CODEC,
                    ArtifactRules.CODEC);
            event.worldRegistry(DIVINE_ARTIFACT,
                    DivineArtifact.CODEC,
                    DivineArtifact.CODEC);
            event.worldRegistry(DIVINE_FORGING,
                    DivineForging.CODEC,
                    DivineForging.CODEC);
            event.worldRegistry(PERSONAL_TAELS, PersonalTaels.CODEC);
            event.worldRegistry(PILL_PRICES, PillPrices.CODEC);
            event.worldRegistry(CRIME_RULES, CrimeRules.CODEC,
                    CrimeRules.CODEC);
            event.worldRegistry(GUARD_RULES, GuardRules.CODEC,
                    GuardRules.CODEC);
            event.worldRegistry(ATTACK_STYLE, AttackStyle.CODEC,
                    AttackStyle.CODEC);
            event.worldRegistry(PHYSIQUE, Physique.CODEC,
                    Physique.CODEC);
            event.worldRegistry(FX_PIECE, FxPiece.CODEC,
                    FxPiece.CODEC);
            event.worldRegistry(SECT_FOUNDING,
                    SectFoundingRules.CODEC);
            event.worldRegistry(LIVING_RULES, LivingRules.CODEC);
            event.worldRegistry(POISON_RITE, PoisonRite.CODEC);
            event.worldRegistry(HEALER_RULES, HealerRules.CODEC);
            event.worldRegistry(QUEST_TEMPLATE, QuestTemplate.CODEC,
                    QuestTemplate.CODEC);
            event.worldRegistry(EMPLOYER, Employer.CODEC,
                    Employer.CODEC);
            event.worldRegistry(JIANGHU_TALE, JianghuTale.CODEC,
                    JianghuTale.CODEC);
            // The last registration. The server-start listener that follows is added to
            // `NeoForge.EVENT_BUS`, not `modBus`, because `ServerStartedEvent` is a game event. It
            // runs only after the datapack registries above have been loaded into the server's
            // `RegistryAccess`.
            event.worldRegistry(ROAD_STYLE, RoadStyle.CODEC);
        });
        // Problems in the loaded data are logged once the server has started.
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class,
                event -> problems(event.getServer().registryAccess())
                        .forEach(problem -> Murimcraft.LOGGER.error("Data contract: {}", problem)));
    }

    // --- boot-time dataset validation --------------------------------------

    /**
     * Cross-checks the loaded dataset. Empty means every required entry exists and
     * every reference resolves; otherwise each line names the entry at fault.
     */
    public static List<String> problems(RegistryAccess access) {
        // Messages are appended in check order. The same text can be added more than once, for
        // example when a school style names an unknown path both in its NPC paths and in its
        // weapons. The final return removes such repeats.
        List<String> problems = new ArrayList<>();
        // `getValue` yields null for an absent key, so a missing table or progression becomes a
        // message here rather than an exception. Both values are kept for the gate further down.
        ElementTable table = access.lookupOrThrow(ELEMENT_TABLE).getValue(WU_XING);
        Progression progression = access.lookupOrThrow(PROGRESSION).getValue(DEFAULT_PROGRESSION);
        if (table == null) {
            problems.add("missing element table " + WU_XING.identifier());
        }
        if (progression == null) {
            problems.add("missing progression " + DEFAULT_PROGRESSION.identifier());
        }
        // Each default is tested on its own, so a dataset missing three defaults yields three
        // lines.
        if (access.lookupOrThrow(INTERNAL_INJURY).getValue(DEFAULT_INJURY) == null) {
            problems.add("missing internal injury " + DEFAULT_INJURY.identifier());
        }
        if (access.lookupOrThrow(COMPREHENSION).getValue(DEFAULT_COMPREHENSION) == null) {
            problems.add("missing comprehension " + DEFAULT_COMPREHENSION.identifier());
        }
        if (access.lookupOrThrow(PERSONAL_TAELS).getValue(DEFAULT_PERSONAL_TAELS) == null) {
            problems.add("missing personal taels " + DEFAULT_PERSONAL_TAELS.identifier());
        }
        if (access.lookupOrThrow(PILL_PRICES).getValue(DEFAULT_PILL_PRICES) == null) {
            problems.add("missing pill prices " + DEFAULT_PILL_PRICES.identifier());
        }
        if (access.lookupOrThrow(CRIME_RULES).getValue(DEFAULT_CRIME_RULES) == null) {
            problems.add("missing crime rules " + DEFAULT_CRIME_RULES.identifier());
        }
        if (access.lookupOrThrow(LIVING_RULES).getValue(DEFAULT_LIVING_RULES) == null) {
            problems.add("missing living rules " + DEFAULT_LIVING_RULES.identifier());
        }
        // Qi rules, qi types and qi natures.
        problems.addAll(qiProblems(access));
        // A null result from `ForgeGrades.rules` is reported as missing default forge rules; the
        // key text is written out here instead of taken from a field.
        if (ForgeGrades.rules(access) == null) {
            problems.add("missing forge rules murimcraft:default");
        }
        // This registry of weapon paths is shared by the weapon manual, school style, art manual,
        // technique and technique book checks, which all test ids with `containsKey`.
        var weaponPaths = access.lookupOrThrow(WEAPON_PATH);
        // Each weapon manual must name a path that is a key of the weapon path registry.
        access.lookupOrThrow(WEAPON_MANUAL).entrySet().forEach(entry -> {
            if (!weaponPaths.containsKey(entry.getValue().path())) {
                problems.add("weapon manual " + entry.getKey().identifier()
                        + ": unknown path " + entry.getValue().path());
            }
        });
        // A school style is checked twice over: the keys of its NPC path map and of its weapon map
        // must be weapon paths, and every weapon value must be an item in the built-in item
        // registry.
        access.lookupOrThrow(SCHOOL_STYLE).entrySet().forEach(entry -> {
            entry.getValue().npcPaths().keySet().forEach(path -> {
                if (!weaponPaths.containsKey(path)) {
                    problems.add("school style " + entry.getKey().identifier()
                            + ": unknown path " + path);
                }
            });
            entry.getValue().weapons().forEach((path, item) -> {
                if (!weaponPaths.containsKey(path)) {
                    problems.add("school style " + entry.getKey().identifier()
                            + ": unknown path " + path);
                }
                // Items are looked up in `BuiltInRegistries.ITEM`, so an item id from a mod that
                // is not loaded is reported as unknown.
                if (!BuiltInRegistries.ITEM.containsKey(item)) {
                    problems.add("school style " + entry.getKey().identifier()
                            + ": unknown item " + item);
                }
            });
        });
        // Move composition keeps its own checks in `MoveResolver`; its lines are merged in at this
        // point of the order.
        problems.addAll(MoveResolver.problems(access));
        // A Jianghu Tale must reference quests that exist and read a plausible
        // requirement.
        access.lookup(JIANGHU_TALE).ifPresent(tales ->
                tales.entrySet().forEach(entry -> {
                    if (entry.getValue().draft()) {
                        return;         // a work in progress is not in the contract
                    }
                    // The predicate given to `problem` answers whether a quest template id exists.
                    // If the quest template registry is absent, it answers false for every id. A
                    // null result means the tale is fine; any other string is appended after the
                    // tale's id.
                    String why = entry.getValue().problem(id -> access.lookup(QUEST_TEMPLATE)
                            .map(quests -> quests.containsKey(id)).orElse(false));
                    if (why != null) {
                        problems.add("jianghu tale " + entry.getKey().identifier() + ": " + why);
                    }
                }));
        // Every check below reads `table`, so this stops before any null dereference. Unlike the
        // final return, this list comes back as collected, without repeats removed.
        if (table == null || progression == null) {
            return problems;
        }

        // Values here are `Tiered<Technique>`. The art manual check compares only the `base()`
        // tier, while the technique loop walks `byTier()`.
        var techniques = access.lookupOrThrow(TECHNIQUE);

        // Art manuals: known school and path, techniques of their own school,
        // each technique taught by at most one manual.
        Map<Identifier, Identifier> taughtBy = new HashMap<>();
        // Art manuals need a school that is a sect in the element table and a native path that is
        // a weapon path. Every technique a manual lists must exist and have a base sect equal to
        // that school.
        access.lookupOrThrow(ART_MANUAL).entrySet().forEach(entry -> {
            var id = entry.getKey().identifier();
            var art = entry.getValue();
            String where = "art manual " + id + ": ";
            // `table.sects()` is keyed by sect id, so a school is only valid if it is one of the
            // element table's sects. Common-arts schools are not accepted for art manuals.
            if (!table.sects().containsKey(art.school())) {
                problems.add(where + "school " + art.school() + " is not in the element table");
            }
            if (!weaponPaths.containsKey(art.nativePath())) {
                problems.add(where + "unknown native path " + art.nativePath());
            }
            for (var techniqueId : art.techniques()) {
                var tech = techniques.getValue(techniqueId);
                if (tech == null) {
                    problems.add(where + "unknown technique " + techniqueId);
                } else if (!tech.base().sect().equals(art.school())) {
                    problems.add(where + "technique " + techniqueId + " belongs to " + tech.base().sect());
                }
                // `put` returns the manual that already claimed this technique. For example, if
                // manuals a and b both list x and a is iterated first, processing b yields
                // "technique x is already taught by a". A manual that lists x twice reports
                // itself.
                Identifier before = taughtBy.put(techniqueId, id);
                if (before != null) {
                    problems.add(where + "technique " + techniqueId + " is already taught by " + before);
                }
            }
            // An unknown domain id maps to a null value and so to an empty Optional, which means
            // it is not reported here. Only an existing technique whose base archetype is not
            // `DOMAIN` gives a message.
            art.domain().map(techniques::getValue).ifPresent(tech -> {
                if (tech.base().archetype() != Technique.Archetype.DOMAIN) {
                    problems.add(where + "domain is not a domain technique");
                }
            });
        });
        // Techniques, every tier: sect, element, domain, motion and requirements.
        for (var entry : techniques.entrySet()) {
            // Each tier is checked as a full technique. When several tiers share the same fault,
            // the messages are identical and are collapsed by the final `distinct`.
            for (Technique t : entry.getValue().byTier()) {
                String where = "technique " + entry.getKey().identifier() + ": ";
                // A sect is either in the element table or a common-arts school,
                // which has no element of its own.
                var sect = table.sects().get(t.sect());
                // Common-arts schools pass the sect test with `sect` null. For them the
                // else-branch below reports any element and variant pair that the table does not
                // allow, because the own-element exemption needs a sect.
                if (sect == null && !CommonArts.school(t.sect())) {
                    problems.add(where + "sect " + t.sect() + " is not in the element table");
                } else if (t.element().isPresent()
                        && !table.allows(t.element().get(), t.variant())
                        // A technique may name its sect's own element and variant
                        // even if the table does not list that pair.
                        && (sect == null || !(t.element().equals(Optional.of(sect.element()))
                                && t.variant().equals(sect.variant())))) {
                    // Reached only when all three hold: an element is named, the table rejects the
                    // pair, and it is not the sect's own pair. For example, a technique of a sect
                    // whose element is FIRE with variant V may name FIRE with V even when `allows`
                    // returns false.
                    problems.add(where + "element/variant pair is not allowed");
                }
                // A domain technique needs a domain to draw.
                if (t.archetype() == Technique.Archetype.DOMAIN && sect != null
                        && domain(access, entry.getKey().identifier(), t, sect.element()) == null) {
                    // Only domain techniques whose sect is in the element table are checked.
                    // Resolution follows `domain`: an explicit reference, then the technique's own
                    // id, then the element named by the technique or else its sect's element.
                    problems.add(where + "no domain: no \"domain\" ref, no entry of the same id, none of its element");
                }
                // `Motion.problem` returns null for a valid motion and a message otherwise, which
                // is prefixed with the technique's location.
                t.motion().ifPresent(m -> {
                    String why = Motion.problem(access, m);
                    if (why != null) {
                        problems.add(where + why);
                    }
                });
                // The required weapon is a keyword, a weapon family or a known path.
                String weapon = t.requirement().weapon();
                // The weapon passes if it is one of the four keywords, or `WeaponGate.family`
                // knows it, or it parses as an identifier that is a weapon path key. `tryParse`
                // guards `parse` from throwing on malformed text. A bare word such as "spear" that
                // is not a family parses in the default "minecraft" namespace, so it must be a
                // path under that namespace.
                if (!Set.of("any", "native", "main", "melee").contains(weapon)
                        && WeaponGate.family(weapon) == null
                        && (Identifier.tryParse(weapon) == null
                                || !weaponPaths.containsKey(Identifier.parse(weapon)))) {
                    problems.add(where + "requirement weapon " + weapon
                            + " is no path, family, any, native or main");
                }
                // A required technique that does not exist can never be learned.
                for (var learned : t.requirement().learned()) {
                    // Only existence is checked; a learned technique that exists but cannot itself
                    // be learned is not caught here.
                    if (!techniques.containsKey(learned)) {
                        problems.add(where + "unknown learned technique " + learned);
                    }
                }
                // A method id must exist in the cultivation method registry. If the method names a
                // sect, that sect must equal the technique's sect; methods with no sect are
                // accepted for any technique.
                t.requirement().method().ifPresent(method -> {
                    var methods = access.lookupOrThrow(CULTIVATION_METHOD);
                    if (!methods.containsKey(method)) {
                        problems.add(where + "unknown cultivation method " + method);
                    } else {
                        var m = methods.getValue(method);
                        // A technique gated by another sect's method is trainable by nobody.
                        if (m != null && m.sect().isPresent() && !m.sect().get().equals(t.sect())) {
                            problems.add(where + "method " + method + " belongs to another sect");
                        }
                    }
                });
            }
        }
        // Technique books: no duplicates, known techniques, sects, weapon paths
        // and prerequisites, and every prerequisite has a book of its own.
        var techniqueBooks = access.lookupOrThrow(TECHNIQUE_BOOK);
        // A `LinkedHashMap` keeps the registry's iteration order, so `TechniqueBook.duplicates`
        // and the per-book messages come out in a stable order. It is keyed by book id, so each
        // book appears once.
        Map<Identifier, TechniqueBook> booksById = new LinkedHashMap<>();
        techniqueBooks.entrySet().forEach(entry -> booksById.put(entry.getKey().identifier(), entry.getValue()));
        TechniqueBook.duplicates(booksById)
                .forEach(d -> problems.add("technique book: " + d));
        // Maps each technique to the last book iterated that teaches it. It is only queried for
        // existence in the second pass, so which book wins does not matter.
        Map<Identifier, Identifier> bookOfTechnique = new HashMap<>();
        booksById.forEach((id, book) -> {
            String where = "technique book " + id + ": ";
            // An unknown technique is reported but still recorded in `bookOfTechnique`, so
            // prerequisites pointing at it do not also get the "has no book" message.
            if (techniques.getValue(book.technique()) == null) {
                problems.add(where + "unknown technique " + book.technique());
            }
            bookOfTechnique.put(book.technique(), id);
            // Books, like techniques, accept either a sect of the element table or a common-arts
            // school.
            if (!table.sects().containsKey(book.sect())
                    && !CommonArts.school(book.sect())) {
                problems.add(where + "sect " + book.sect() + " is not in the element table");
            }
            // Only a weapon teaching whose path is not a weapon path key survives the filter and
            // is reported.
            book.teachings().weapon().filter(w -> !weaponPaths.containsKey(w.path())).ifPresent(w ->
                    problems.add(where + "unknown weapon path " + w.path()));
            // The prerequisite technique must exist; whether some book teaches it is checked in
            // the pass below.
            book.teachings().prerequisite().ifPresent(p -> {
                if (techniques.getValue(p.technique()) == null) {
                    problems.add(where + "unknown prerequisite " + p.technique());
                }
            });
        });
        // This second pass needs `bookOfTechnique` to be complete, so a prerequisite taught by a
        // book that is iterated later is still found. A prerequisite that is not a technique and
        // has no book gets both messages.
        techniqueBooks.entrySet().forEach(entry -> entry.getValue().teachings().prerequisite().ifPresent(p -> {
            if (!bookOfTechnique.containsKey(p.technique())) {
                problems.add("technique book " + entry.getKey().identifier() + ": prerequisite "
                        + p.technique() + " has no book");
            }
        }));

        // Cultivation methods: known sects, manual items and required methods;
        // a sect with several non-starter methods needs exactly one default.
        Map<Identifier, Identifier> methodDefaults = new HashMap<>();
        // Counts only non-starter methods that have a sect. `methodDefaults` holds the one method
        // per sect whose "default" parameter is above zero.
        Map<Identifier, Integer> methodsPerSect = new HashMap<>();
        var methods = access.lookupOrThrow(CULTIVATION_METHOD);
        for (var entry : methods.entrySet()) {
            var m = entry.getValue();
            var methodId = entry.getKey().identifier();
            // A method's sect, when present, must be a sect of the element table; common-arts
            // schools are not accepted here.
            m.sect().filter(s -> !table.sects().containsKey(s)).ifPresent(s -> problems.add(
                    "cultivation_method " + methodId + ": sect " + s + " is not in the element table"));
            // A manual item, when given, must be in the built-in item registry.
            m.manual().filter(item -> !BuiltInRegistries.ITEM.containsKey(item)).ifPresent(item ->
                    problems.add("cultivation_method " + methodId + ": unknown manual item " + item));
            // Each required parent method must exist in the same registry; no check is made for
            // cycles.
            for (var parent : m.requires()) {
                if (!methods.containsKey(parent)) {
                    problems.add("cultivation_method " + methodId + ": unknown required method " + parent);
                }
            }
            // Example: sect S has A with default 1, B with no default, and C as a starter. C is
            // skipped, the count for S is 2 and its default is A, so nothing is reported. If B
            // also had default 1, `put` would return A and the line would be "has two defaults, A
            // and B".
            m.sect().filter(s -> !m.starter()).ifPresent(sect -> {
                methodsPerSect.merge(sect, 1, Integer::sum);
                if (m.param("default", 0f) > 0f) {
                    Identifier previous = methodDefaults.put(sect, methodId);
                    if (previous != null) {
                        problems.add("cultivation_method: sect " + sect + " has two defaults, " + previous
                                + " and " + methodId);
                    }
                }
            });
        }
        // A sect with exactly one non-starter method needs no default flag. Two or more without
        // one gives, for example, "sect S has 3 methods and no default".
        methodsPerSect.forEach((sect, count) -> {
            if (count > 1 && !methodDefaults.containsKey(sect)) {
                problems.add("cultivation_method: sect " + sect + " has " + count
                        + " methods and no default");
            }
        });
        // Method fusions: known result, inputs and cutscene, and a short enough ponder.
        for (var entry : access.lookupOrThrow(METHOD_FUSION).entrySet()) {
            String where = "method_fusion " + entry.getKey().identifier() + ": ";
            if (!methods.containsKey(entry.getValue().result())) {
                problems.add(where + "unknown result " + entry.getValue().result());
            }
            // The limit is inclusive: a ponder of exactly 90 passes and 91 is reported.
            if (entry.getValue().ponder() > 90) {
                problems.add(where + "ponder_seconds " + entry.getValue().ponder()
                        + " is longer than a sitting (90 s)");
            }
            // Every input, as well as the result, must be a registered cultivation method.
            for (var input : entry.getValue().allInputs()) {
                if (!methods.containsKey(input)) {
                    problems.add(where + "unknown input " + input);
                }
            }
            // A cutscene reference is optional; when present it must be a key of the cutscene
            // registry.
            entry.getValue().cutscene().filter(c -> !access.lookupOrThrow(CUTSCENE).containsKey(c))
                    .ifPresent(c -> problems.add(where + "unknown cutscene " + c));
        }
        // Checked with `containsKey` rather than the `getValue` null tests used for the other
        // defaults.
        if (!access.lookupOrThrow(CULTIVATION_METHOD).containsKey(DEFAULT_METHOD)) {
            problems.add("missing " + DEFAULT_METHOD.identifier());
        }
        if (!access.lookupOrThrow(QINGGONG).containsKey(DEFAULT_QINGGONG)) {
            problems.add("missing " + DEFAULT_QINGGONG.identifier());
        }
        // `byTier()` is copied into a new list before `base()` is appended, so the base sound set
        // is checked too without changing the list the entry returns.
        for (var entry : access.lookupOrThrow(SOUND_SET).entrySet()) {
            List<SoundSet> sets = new ArrayList<>(entry.getValue().byTier());
            sets.add(entry.getValue().base());
            for (SoundSet set : sets) {
                // Layer names are lower-cased with `Locale.ROOT`, so the message text does not
                // change with the server's default locale.
                set.layers().forEach((layer, sound) -> {
                    if (!BuiltInRegistries.SOUND_EVENT.containsKey(sound.event())) {
                        problems.add("sound_set " + entry.getKey().identifier() + " "
                                + layer.name().toLowerCase(Locale.ROOT) + ": unknown sound event "
                                + sound.event());
                    }
                });
            }
        }

        // Factions: known sects, each sect in at most one faction, and relations
        // only to other, existing factions.
        Map<Identifier, Identifier> sectFaction = new HashMap<>();
        // A faction's sects must be element table sects. `sectFaction` records which faction
        // claimed each sect first.
        var factions = access.lookupOrThrow(FACTION);
        for (var entry : factions.entrySet()) {
            Identifier id = entry.getKey().identifier();
            for (Identifier sect : entry.getValue().sects()) {
                if (!table.sects().containsKey(sect)) {
                    problems.add("faction " + id + ": sect " + sect + " is not in the element table");
                }
                // Iteration order decides which faction is named first. A sect listed twice in the
                // same faction reports that faction twice.
                Identifier other = sectFaction.put(sect, id);
                if (other != null) {
                    problems.add("sect " + sect + " is in factions " + other + " and " + id);
                }
            }
            for (Identifier other : entry.getValue().relations().keySet()) {
                // A relation is bad when it names an unknown faction or the faction itself; the
                // value of the relation is not checked.
                if (!factions.containsKey(other) || other.equals(id)) {
                    problems.add("faction " + id + ": bad relation " + other);
                }
            }
        }

        // Each cue's optional fx must be a key of the fx style registry, and its optional sound
        // must be a built-in sound event. The cue time is put into the message to locate it.
        for (var entry : access.lookupOrThrow(CUTSCENE).entrySet()) {
            for (Cutscene.Cue cue : entry.getValue().cues()) {
                String where = "cutscene " + entry.getKey().identifier() + " cue at " + cue.at() + ": ";
                cue.fx().filter(fx -> !access.lookupOrThrow(FX_STYLE).containsKey(fx)).ifPresent(fx ->
                        problems.add(where + "unknown fx " + fx));
                cue.sound().filter(s -> !BuiltInRegistries.SOUND_EVENT.containsKey(s)).ifPresent(s ->
                        problems.add(where + "unknown sound event " + s));
            }
        }
        // `findAny` stops at the first element, so this only tests that the bandit site registry
        // is not empty.
        if (access.lookupOrThrow(BANDIT_SITE).listElements().findAny().isEmpty()) {
            problems.add("no bandit_site rules: bandit patrols cannot appear");
        }
        // Every built-in physique must be present, and the birth chances of all
        // physiques together stay within 30 permille.
        var physiques = access.lookupOrThrow(PHYSIQUE);
        int birth = 0;
        // Eighteen built-in physique paths are required under the "murimcraft" namespace; each
        // absent one gives its own line.
        for (String path : List.of("nine_yin", "nine_yang", "ten_thousand_poison", "divine_poison",
                "vajra", "innate_sword", "verdant_spring", "mountain_root", "thunder_tempered",
                "wind_spirit", "heavenly_martial", "heavenly_demon", "blood_demon", "golden_arhat",
                "pure_yin", "pure_yang", "severed_meridians", "reforged_meridians")) {
            if (!physiques.containsKey(id(path))) {
                problems.add("missing physique murimcraft:" + path);
            }
        }
        // The birth sum covers every registered physique, built-in or added by a datapack, and not
        // only the eighteen listed above.
        for (var entry : physiques.entrySet()) {
            birth += entry.getValue().source().birthPermille();
        }
        // Units are permille, so 30 means 3% and is allowed. For example, entries of 10, 12 and 9
        // sum to 31 and are reported.
        if (birth > 30) {
            problems.add("physique birth chances sum over 3%");
        }
        // The sect founding key is built inline with the path "default", unlike the other
        // defaults, which have fields.
        if (access.lookupOrThrow(SECT_FOUNDING)
                .getValue(ResourceKey.create(SECT_FOUNDING, id("default"))) == null) {
            problems.add("missing sect founding rules murimcraft:default");
        }
        // War: rules, strategy rules and war table spots.
        if (access.lookupOrThrow(WAR_RULES).getValue(DEFAULT_WAR_RULES) == null) {
            // War rules, strategy rules and war table spots are each tested for one required
            // entry; the last two use keys declared in their own classes.
            problems.add("missing war rules " + DEFAULT_WAR_RULES.identifier());
        }
        if (access.lookupOrThrow(StrategyRules.REGISTRY)
                .getValue(StrategyRules.DEFAULT) == null) {
            problems.add("missing strategy rules "
                    + StrategyRules.DEFAULT.identifier());
        }
        if (access.lookupOrThrow(WarTableSpots.REGISTRY)
                .getValue(WarTableSpots.SPOTS) == null) {
            problems.add("missing war table spots "
                    + WarTableSpots.SPOTS.identifier());
        }
        // A hierarchy's sect must be an element table sect or the alliance id from
        // `MurimAlliance`.
        for (var entry : access.lookupOrThrow(HIERARCHY).entrySet()) {
            if (!table.sects().containsKey(entry.getValue().sect())
                    && !MurimAlliance.ID.equals(entry.getValue().sect())) {
                problems.add("hierarchy " + entry.getKey().identifier() + ": sect "
                        + entry.getValue().sect() + " is not in the element table");
            }
            // Arts granted by a hierarchy must be known techniques.
            for (var art : entry.getValue().arts().keySet()) {
                // Only the keys of the arts map are checked, against the technique registry; the
                // values are not checked.
                if (!techniques.containsKey(art)) {
                    problems.add("hierarchy " + entry.getKey().identifier() + ": unknown art " + art);
                }
            }
        }
        // A treatment card's optional item, when present, must be a built-in item.
        for (var entry : access.lookupOrThrow(TREATMENT_CARD).entrySet()) {
            entry.getValue().item().filter(item -> !BuiltInRegistries.ITEM.containsKey(item))
                    .ifPresent(item -> problems.add("treatment_card " + entry.getKey().identifier()
                            + ": unknown item " + item));
        }
        // `distinct` keeps the first occurrence of each message in its original order. `toList`
        // returns an unmodifiable list.
        return problems.stream().distinct().toList();
    }

    /**
     * The domain a domain technique uses: its own reference, else the domain with
     * the technique's id, else the one of its element (or its sect's element).
     */
    public static Domain domain(
            RegistryAccess access, Identifier technique, Technique t,
            ElementTable.Element sectElement) {
        // An explicit domain reference wins outright and is read through `value()` with no further
        // lookup.
        if (t.domain().isPresent()) {
            return t.domain().get().value();
        }
        var domains = access.lookupOrThrow(DOMAIN);
        // Second choice: a domain registered under the same id as the technique.
        Domain own = domains.getValue(technique);
        // Last choice: the technique's element, or the sect's element when it names none, turned
        // into an id from the lower-cased enum name. For example, FIRE becomes murimcraft:fire.
        // The result is null when none of the three resolves, which is the case `problems`
        // reports.
        return own != null ? own
                : domains.getValue(id((t.element().orElse(sectElement)).name().toLowerCase(Locale.ROOT)));
    }

    /**
     * Qi checks: the default qi rules exist, every base qi family has a registered
     * type, and every type derived from a method, named by a sect or by a qi
     * nature is registered.
     */
    public static List<String> qiProblems(RegistryAccess access) {
        // Unlike `problems`, this method needs neither the element table nor the progression, so
        // it always runs in full.
        List<String> problems = new ArrayList<>();
        var rules = access.lookupOrThrow(QiRules.REGISTRY);
        // The default qi rules key comes from `QiRules`. A missing entry is reported, but the code
        // below still calls `QiRules.of`.
        if (rules.getValue(QiRules.DEFAULT_KEY) == null) {
            problems.add("missing qi rules murimcraft:default");
        }
        // `QiTypes.all` gives the set of registered qi type ids; every check below tests
        // membership in this one set.
        Set<Identifier> types = QiTypes.all(access);
        // Each `QiFamily` constant needs a type whose id is "murimcraft" plus the family's id.
        for (var family : QiFamily.values()) {
            if (!types.contains(Identifier.fromNamespaceAndPath(
                    "murimcraft", family.id()))) {
                problems.add("missing qi type base " + family.id());
            }
        }
        access.lookupOrThrow(CULTIVATION_METHOD).entrySet().forEach(entry -> {
            // `QiTypes.derive` computes the qi type a method implies. That derived id, not one
            // written in the data, must be registered.
            Identifier t = QiTypes.derive(entry.getValue());
            if (!types.contains(t)) {
                problems.add("cultivation method " + entry.getKey().identifier()
                        + ": unknown qi type " + t);
            }
        });
        // Each qi type that the qi rules assign to a sect must be a registered type; the sect id
        // itself is not checked here.
        var qi = QiRules.of(access);
        qi.sectTypes().forEach((sect, type) -> {
            if (!types.contains(type)) {
                problems.add("qi_rules.sect_types " + sect + ": unknown qi type " + type);
            }
        });
        // Qi natures of items and entities, from the loaded data maps.
        BuiltInRegistries.ITEM
                .getDataMap(QiNature.ITEMS)
                .forEach((key, nature) -> {
                    // Data maps attach a `QiNature` to built-in items and entity types. Each
                    // nature's type must be registered, and the message names the item or entity
                    // key that holds it.
                    if (!types.contains(nature.type())) {
                        problems.add("item qi_nature " + key.identifier() + ": unknown qi type "
                                + nature.type());
                    }
                });
        BuiltInRegistries.ENTITY_TYPE
                .getDataMap(QiNature.ENTITIES)
                .forEach((key, nature) -> {
                    if (!types.contains(nature.type())) {
                        problems.add("entity qi_nature " + key.identifier() + ": unknown qi type "
                                + nature.type());
                    }
                });
        // Repeats are not removed here; `problems` removes them when it merges this list.
        return problems;
    }

    /**
     * `T` is inferred from the field the key is assigned to, which lets one helper make keys for
     * every value type above.
     */
    private static <T> ResourceKey<Registry<T>> registry(String name) {
        return ResourceKey.createRegistryKey(id(name));
    }

    /**
     * Every id made by this class uses the "murimcraft" namespace, including the default entry
     * keys and the required physique paths.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
