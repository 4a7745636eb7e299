/*
 * Holds one data-driven set of qi tuning values, decoded from a datapack registry entry and read
 * at runtime through QiRules.of, which falls back to the built-in DEFAULT when the
 * murimcraft:default entry is absent. The top-level record combines nested records for each area
 * with string- and id-keyed maps; every nested record carries its own range-checked codec, and the
 * optional sections also carry a DEFAULT that fills in when a pack leaves them out. Decoding is
 * split between CORE and CODEC, joined through withCirculation, and CODEC then rejects any pack
 * missing one of five required affinity rows. Callers read the result through small lookup helpers
 * that substitute fixed fallbacks for unknown keys or clamp out-of-range indexes.
 */
package com.syrobex.murimcraft.cultivation.qi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.QiFamily;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Immutable once built: each component is a record, list or map handed in by the codec or by
 * DEFAULT, and changing a value means building a new instance (withCirculation is the one helper
 * that does so). The maps are keyed by plain strings, except sectTypes, which maps identifiers.
 */
public record QiRules(Store store, Refine refine, Ageing ageing, Intake intake, Map<String, Map<String, Float>> affinity, Map<String, Float> strip, Map<Identifier, Identifier> sectTypes, float signatureShare, List<List<QiFamily>> incompatible, Purge purge, Clash clash, Turbulence turbulence, Breakthrough breakthrough, Demonic demonic, Devour devour, Map<String, Signature> signatures, Circulate circulation) {
    /**
     * Registry key murimcraft:qi_rules; datapack entries under it decode through CODEC.
     */
    public static final ResourceKey<Registry<QiRules>> REGISTRY = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("murimcraft", "qi_rules"));
    /**
     * The single entry that `of` reads; any other entries in the registry are never consulted by
     * this class.
     */
    public static final ResourceKey<QiRules> DEFAULT_KEY = ResourceKey.create(REGISTRY, Identifier.fromNamespaceAndPath("murimcraft", "default"));

    // ── Default ─────────────────────────────────────────────────

    // Every member but circulation; CODEC adds that one in a second group.
    private static final MapCodec<QiRules> CORE = RecordCodecBuilder.mapCodec(i -> i.group(
            Store.CODEC.fieldOf("store").forGetter(QiRules::store),
            Refine.CODEC.fieldOf("refine").forGetter(QiRules::refine),
            Ageing.CODEC.fieldOf("ageing").forGetter(QiRules::ageing),
            Intake.CODEC.fieldOf("intake").forGetter(QiRules::intake),
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.floatRange(0f, 3f)))
                    .fieldOf("affinity").forGetter(QiRules::affinity),
            Codec.unboundedMap(Codec.STRING, DataCodecs.UNIT)
                    .fieldOf("strip").forGetter(QiRules::strip),
            Codec.unboundedMap(Identifier.CODEC, Identifier.CODEC)
                    .optionalFieldOf("sect_types", Map.of()).forGetter(QiRules::sectTypes),
            DataCodecs.UNIT.optionalFieldOf("signature_share", 0.25f).forGetter(QiRules::signatureShare),
            QiFamily.CODEC.listOf(2, 2).listOf()
                    .optionalFieldOf("incompatible", List.of()).forGetter(QiRules::incompatible),
            Purge.CODEC.fieldOf("purge").forGetter(QiRules::purge),
            Clash.CODEC.optionalFieldOf("clash", Clash.DEFAULT).forGetter(QiRules::clash),
            Turbulence.CODEC.optionalFieldOf("turbulence", Turbulence.DEFAULT).forGetter(QiRules::turbulence),
            Breakthrough.CODEC.optionalFieldOf("breakthrough", Breakthrough.DEFAULT).forGetter(QiRules::breakthrough),
            Demonic.CODEC.optionalFieldOf("demonic", Demonic.DEFAULT).forGetter(QiRules::demonic),
            Devour.CODEC.optionalFieldOf("devour", Devour.DEFAULT).forGetter(QiRules::devour),
            Codec.unboundedMap(Codec.STRING, Signature.CODEC)
                    .optionalFieldOf("signatures", Map.of()).forGetter(QiRules::signatures)
    ).apply(i, (store, refine, ageing, intake, affinity, strip, sectTypes, signatureShare, incompatible, purge,
            clash, turbulence, breakthrough, demonic, devour, signatures) -> new QiRules(store, refine, ageing,
            intake, affinity, strip, sectTypes, signatureShare, incompatible, purge, clash, turbulence,
            breakthrough, demonic, devour, signatures, Circulate.DEFAULT)));

    // CORE already fills the sixteen fields a codec group can carry, so
    // `circulation` is read in this second group and copied onto the result.
    public static final Codec<QiRules> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            CORE.forGetter(r -> r),
            Circulate.CODEC.optionalFieldOf("circulation", Circulate.DEFAULT)
                    .forGetter(QiRules::circulation)
    ).apply(i, (core, circulation) -> core.withCirculation(circulation))), r -> {
        // Every pack must define these five affinity rows.
        for (String kind : List.of("elemental", "pure", "neutral", "poison", "demonic"))
            if (!r.affinity.containsKey(kind))
                return "qi_rules.affinity needs a '" + kind + "' row";
        // The checker returns a message for a rejected record and null otherwise, as the Circulate
        // checker below does. The "unorthodox" row is not on the required list, so packs may omit
        // it even though DEFAULT defines it.
        return null;
    });

    /**
     * Built-in fallback assembled in code, so it never passes through CODEC's range or row checks.
     * Sections marked optional in CORE fall back to their group DEFAULT when a pack omits them,
     * but sect_types and signatures fall back to empty maps, not to the maps given here. Purge has
     * no DEFAULT of its own, so its values appear only here and the codec requires the field.
     */
    public static final QiRules DEFAULT = new QiRules(
            new Store(0.35f, 2f, 12, 0.02f, 10),
            new Refine(0.12f, 0.10f, 10, 0.5f, 3f, 0.5f,
                    List.of(0.2f, 0.4f, 0.6f, 0.8f, 0.9f),
                    Map.of("seclusion", 1.5f, "blood_pool", 1.25f, "sect_hall", 1.25f)),
            new Ageing(0.03f, 0.02f, 0.02f,
                    Map.of("pill", 30f, "ambient", 20f, "signature", 30f, "core", 5f, "kill", 5f)),
            new Intake(List.of(1f, 0.8f, 0.6f, 0.45f, 0.3f),
                    Map.of("core", 0.5f, "kill", 0.75f, "blood", 1f, "soul", 1f, "plunder", 1f, "ambient", 0f)),
            Map.of(
                    "elemental", row(1.1f, 1f, 1.05f, 0.9f, 0.95f, 0.85f, 0.6f, 0.4f, 0.25f, 0.2f, 0.8f),
                    "pure",      row(1.1f, 1f, 1.05f, 0.9f, 1f, 0.85f, 0.6f, 0.4f, 0.15f, 0.3f, 0.8f),
                    "neutral",   row(1f, 1f, 1f, 1f, 1f, 0.8f, 0.8f, 0.8f, 0.25f, 0.2f, 0.8f),
                    "poison",    row(1.1f, 1f, 1.05f, 0.9f, 0.8f, 0.85f, 0.6f, 0.4f, 0.25f, 1f, 0.8f),
                    "demonic",   Map.of("own", 1.1f, "family", 1f, "sibling", 1.05f, "demonic", 1f),
                    "unorthodox", Map.of("demonic", 0.5f, "evil", 0.8f)
            ),
            Map.of("own", 0.4f, "family", 0.25f, "sibling", 0.25f),
            // Each built-in sect mapped to its signature qi.
            Map.ofEntries(
                    Map.entry(sig("mount_hua"), sig("plum_blossom")),
                    Map.entry(sig("wudang"), sig("taiji")),
                    Map.entry(sig("shaolin"), sig("buddha_light")),
                    Map.entry(sig("emei"), sig("moon_lotus")),
                    Map.entry(sig("qingcheng"), sig("pine_wind")),
                    Map.entry(sig("kunlun"), sig("kunlun_snow")),
                    Map.entry(sig("namgung"), sig("azure_thunder")),
                    Map.entry(sig("thunderbolt_hall"), sig("thunderfire")),
                    Map.entry(sig("moyong"), sig("star_shift")),
                    Map.entry(sig("tang"), sig("tang_poison")),
                    Map.entry(sig("five_poisons"), sig("five_venom")),
                    Map.entry(sig("spear_master"), sig("straight_spear")),
                    Map.entry(sig("green_forest"), sig("green_forest")),
                    Map.entry(sig("beast_palace"), sig("beast")),
                    Map.entry(sig("eastern_sea_palace"), sig("tide")),
                    Map.entry(sig("north_sea_ice_palace"), sig("han_bing")),
                    Map.entry(sig("heavenly_demon"), sig("heavenly_demon"))
            ),
            0.25f,
            List.of(
                    pair(QiFamily.PURE, QiFamily.DEMONIC),
                    pair(QiFamily.PURE, QiFamily.POISON),
                    pair(QiFamily.DEMONIC, QiFamily.POISON),
                    pair(QiFamily.DEMONIC, QiFamily.WOOD),
                    pair(QiFamily.DEMONIC, QiFamily.FIRE),
                    pair(QiFamily.DEMONIC, QiFamily.EARTH),
                    pair(QiFamily.DEMONIC, QiFamily.METAL),
                    pair(QiFamily.DEMONIC, QiFamily.WATER)),
            new Purge(0.5f, 2, 0.06f, 0.5f, 0.5f, 0.002f, 1.0f, 35f),
            Clash.DEFAULT,
            Turbulence.DEFAULT,
            Breakthrough.DEFAULT,
            Demonic.DEFAULT,
            Devour.DEFAULT,
            SignatureTable.DEFAULT,
            Circulate.DEFAULT);

    /**
     * Builds one eleven-entry affinity row in a fixed key order. Map.ofEntries is needed because
     * Map.of only takes up to ten key-value pairs. For example, the "pure" row sets "demonic" to
     * 0.15f, and affinity("pure", "demonic", 1f) returns that value.
     */
    private static Map<String, Float> row(float own, float family, float sibling, float neutral, float pure,
                                          float mother, float child, float clash, float demonicIn, float poisonIn, float other) {
        // Keys are the literal relation names that affinity(kind, relation, otherwise) later looks
        // up, so renaming one here silently switches lookups to the fallback.
        return Map.ofEntries(
                Map.entry("own", own), Map.entry("family", family), Map.entry("sibling", sibling),
                Map.entry("neutral", neutral), Map.entry("pure", pure), Map.entry("mother", mother),
                Map.entry("child", child), Map.entry("clash", clash), Map.entry("demonic", demonicIn),
                Map.entry("poison", poisonIn), Map.entry("other", other));
    }

    // ── Access ──────────────────────────────────────────────────

    /** MurimCraft's own namespace — the default pack and every built-in id. */
    static Identifier sig(String path) {
        // Package-private so nested records such as Demonic.DEFAULT can build their own murimcraft
        // ids.
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    /** One incompatible pair of families. */
    private static List<QiFamily> pair(QiFamily a, QiFamily b) {
        // Each incompatible entry is a two-element list in DEFAULT, matching the codec's listOf(2,
        // 2), which rejects any other length from packs.
        return List.of(a, b);
    }

    /**
     * The canonical constructor has seventeen components, one more than a
     * codec group carries — so {@code circulation} rides on as a copy
     * rather than a seventeenth codec argument.
     */
    public QiRules withCirculation(Circulate c) {
        // The new record holds the same list and map instances as this one; only the circulation
        // component differs.
        return new QiRules(store, refine, ageing, intake, affinity, strip, sectTypes, signatureShare,
                incompatible, purge, clash, turbulence, breakthrough, demonic, devour, signatures, c);
    }

    /**
     * Keyed by the plain path string, not a full identifier; an absent key yields Optional.empty
     * instead of null.
     */
    public Optional<Signature> signature(String path) { return Optional.ofNullable(signatures.get(path)); }

    /** Falls back to {@link #DEFAULT} when the registry or its default entry is missing. */
    public static QiRules of(HolderLookup.Provider registries) {
        // Two misses lead to DEFAULT: no qi_rules registry in the provider, or a registry without
        // murimcraft:default. Either way the caller never receives null.
        return registries.lookup(REGISTRY)
                .flatMap(l -> l.get(DEFAULT_KEY)).map(Holder::value).orElse(DEFAULT);
    }

    /**
     * Two-level lookup into the affinity table, with one fallback for both misses.
     */
    public float affinity(String kind, String relation, float otherwise) {
        // A missing kind row, for example "unorthodox" in a pack that omits it, leaves row as
        // null.
        Map<String, Float> row = affinity.get(kind);
        // An unknown kind or an unknown relation both return otherwise. With DEFAULT,
        // affinity("unorthodox", "evil", 1f) gives 0.8f, while affinity("unorthodox", "own", 1f)
        // gives 1f because that row lacks "own".
        return row == null ? otherwise : row.getOrDefault(relation, otherwise);
    }

    /**
     * Order-insensitive test over the declared pairs: (PURE, DEMONIC) and (DEMONIC, PURE) both
     * return true with DEFAULT.
     */
    public boolean incompatible(QiFamily a, QiFamily b) {
        // A family is never incompatible with itself, even when a pack lists a pair with the same
        // family twice.
        if (a == b) return false;
        // Linear scan; the pair list is short and each pair is guaranteed two elements by the
        // codec, so get(0) and get(1) are in bounds for decoded rules.
        for (List<QiFamily> p : incompatible)
            if ((p.get(0) == a && p.get(1) == b) || (p.get(0) == b && p.get(1) == a)) return true;
        // Families with no matching pair, such as WOOD and FIRE in DEFAULT, are compatible.
        return false;
    }

    // ── Groups ──────────────────────────────────────────────────

    public record Store(float capacityShare, float burnAt, int maxLots, float overflowLeak, int fuseSeconds) {

        /**
         * Every field is required; max_lots is limited to 1..32 and fuse_seconds to 1..600, so
         * neither can be zero in decoded rules.
         */
        static final Codec<Store> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0.01f, 5f).fieldOf("capacity_share").forGetter(Store::capacityShare),
                Codec.floatRange(1f, 10f).fieldOf("burn_at").forGetter(Store::burnAt),
                Codec.intRange(1, 32).fieldOf("max_lots").forGetter(Store::maxLots),
                DataCodecs.UNIT.fieldOf("overflow_leak").forGetter(Store::overflowLeak),
                Codec.intRange(1, 600).fieldOf("fuse_seconds").forGetter(Store::fuseSeconds)
        ).apply(i, Store::new)));
    }

    /**
     * Besides its scalar values, carries a fixed-length poison_body list and a seats map read
     * through seat().
     */
    public record Refine(float share, float trickle, int quietSeconds, float spendShare, float expel, float pureWash,
                         List<Float> poisonBody, Map<String, Float> seats) {

        /**
         * poison_body must hold exactly five entries; seats values are limited to 0..10.
         */
        static final Codec<Refine> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0f, 2f).fieldOf("share").forGetter(Refine::share),
                DataCodecs.UNIT.fieldOf("trickle").forGetter(Refine::trickle),
                Codec.intRange(0, 600).fieldOf("quiet_seconds").forGetter(Refine::quietSeconds),
                Codec.floatRange(0f, 5f).fieldOf("spend_share").forGetter(Refine::spendShare),
                Codec.floatRange(0f, 20f).fieldOf("expel").forGetter(Refine::expel),
                Codec.floatRange(0f, 5f).fieldOf("pure_wash").forGetter(Refine::pureWash),
                DataCodecs.UNIT.listOf(5, 5).fieldOf("poison_body").forGetter(Refine::poisonBody),
                Codec.unboundedMap(Codec.STRING, Codec.floatRange(0f, 10f)).fieldOf("seats").forGetter(Refine::seats)
        ).apply(i, Refine::new)));

        /**
         * Palaces missing from seats use 1, so only listed palaces scale the result. With DEFAULT,
         * "seclusion" gives 1.5 and any unlisted palace gives 1.
         */
        public float seat(String palace) { return seats.getOrDefault(palace, 1f); }
    }

    /**
     * Three per-minute rates plus the fresh table read through freshMinutes.
     */
    public record Ageing(float leakPerMinute, float impurityPerMinute, float resentfulPerMinute, Map<String, Float> fresh) {

        /**
         * fresh values must lie in 0.5..600, so a decoded entry can never be zero minutes.
         */
        static final Codec<Ageing> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("leak_per_minute").forGetter(Ageing::leakPerMinute),
                DataCodecs.UNIT.fieldOf("impurity_per_minute").forGetter(Ageing::impurityPerMinute),
                DataCodecs.UNIT.fieldOf("resentful_per_minute").forGetter(Ageing::resentfulPerMinute),
                Codec.unboundedMap(Codec.STRING, Codec.floatRange(0.5f, 600f))
                        .fieldOf("fresh").forGetter(Ageing::fresh)
        ).apply(i, Ageing::new)));

        /**
         * Unlisted origins get 20 minutes, the same value DEFAULT assigns to "ambient"; for
         * example, "pill" gives 30 and an unknown "bone" gives 20.
         */
        public float freshMinutes(String origin) { return fresh.getOrDefault(origin, 20f); }
    }

    /**
     * Grade multipliers indexed by grade number, plus per-origin source values.
     */
    public record Intake(List<Float> grades, Map<String, Float> sources) {

        /**
         * grades must have exactly five entries, which keeps grade()'s clamp range at 0..4 for
         * decoded rules.
         */
        static final Codec<Intake> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.listOf(5, 5).fieldOf("grades").forGetter(Intake::grades),
                Codec.unboundedMap(Codec.STRING, DataCodecs.UNIT).fieldOf("sources").forGetter(Intake::sources)
        ).apply(i, Intake::new)));

        /**
         * Clamps the index into the list instead of throwing: with DEFAULT, grade(2) is 0.6,
         * grade(-3) is 1 and grade(9) is 0.3. The list must be non-empty, because Math.clamp
         * rejects a max below its min.
         */
        public float grade(int grade) { return grades.get(Math.clamp(grade, 0, grades.size() - 1)); }

        /**
         * Unlisted origins give 0, the same as DEFAULT's explicit "ambient" entry; "core" gives
         * 0.5.
         */
        public float source(String origin) { return sources.getOrDefault(origin, 0f); }
    }

    /**
     * The one section read outside CORE, by CODEC's second group. Its gatherTicks list is indexed
     * by realm through ticks().
     */
    public record Circulate(List<Integer> gatherTicks, float settleShare, float startled, float injury,
                            float meleeShareStill, float presenceBase, float presencePerRealm,
                            int senseMinRealm, int hideRealm, int autoSettleSeconds,
                            float internalRungGather, float fromMeditation, int minTicks, int maxTicks) {

        /**
         * gatherTicks has nine entries, so realms 0 to 8 each get their own value and anything
         * higher reuses the last entry, 3. Entry 0 is 0.
         */
        public static final Circulate DEFAULT = new Circulate(
                List.of(0, 40, 32, 24, 18, 14, 10, 6, 3), 0.5f,
                1.5f, 1.5f, 0.5f, 6f, 2f, 3, 7, 30, 0.04f, 0.5f, 2, 80);

        /**
         * Per-realm tick count with the realm clamped into the list.
         */
        public int ticks(int realm) {
            // With DEFAULT, ticks(4) is 18, ticks(-1) falls to index 0 and gives 0, and ticks(12)
            // falls to index 8 and gives 3. The codec's 2..16 length bound keeps the list
            // non-empty.
            return gatherTicks.get(Math.clamp(realm, 0, gatherTicks.size() - 1));
        }

        /**
         * Each field is range-checked on its own, and the checker then rejects min_ticks above
         * max_ticks; equal values pass. DEFAULT's 2 and 80 satisfy it.
         */
        static final Codec<Circulate> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 200).listOf(2, 16).fieldOf("gather_ticks").forGetter(Circulate::gatherTicks),
                Codec.floatRange(0f, 4f).fieldOf("settle_share").forGetter(Circulate::settleShare),
                Codec.floatRange(1f, 4f).fieldOf("startled").forGetter(Circulate::startled),
                Codec.floatRange(1f, 4f).fieldOf("injury").forGetter(Circulate::injury),
                DataCodecs.UNIT.fieldOf("melee_share_still").forGetter(Circulate::meleeShareStill),
                Codec.floatRange(0f, 64f).fieldOf("presence_base").forGetter(Circulate::presenceBase),
                Codec.floatRange(0f, 16f).fieldOf("presence_per_realm").forGetter(Circulate::presencePerRealm),
                Codec.intRange(0, 9).fieldOf("sense_min_realm").forGetter(Circulate::senseMinRealm),
                Codec.intRange(0, 10).fieldOf("hide_realm").forGetter(Circulate::hideRealm),
                Codec.intRange(1, 600).fieldOf("auto_settle_seconds").forGetter(Circulate::autoSettleSeconds),
                Codec.floatRange(0f, 0.2f).fieldOf("internal_rung_gather").forGetter(Circulate::internalRungGather),
                Codec.floatRange(0.05f, 1f).fieldOf("from_meditation").forGetter(Circulate::fromMeditation),
                Codec.intRange(1, 200).fieldOf("min_ticks").forGetter(Circulate::minTicks),
                Codec.intRange(1, 400).fieldOf("max_ticks").forGetter(Circulate::maxTicks)
        ).apply(i, Circulate::new)), c -> c.minTicks > c.maxTicks
                ? "qi_rules.circulation: min_ticks above max_ticks" : null);
    }

    /** One signature qi, as written in its pack file. */
    public record Signature(List<Identifier> sects, Optional<Identifier> type, float cs,
                            float share, float impurity, int cooldown, Map<String, Float> params) {

        /**
         * Only sects is required. An absent type becomes Optional.empty, the numeric fields
         * default to 0 and params defaults to an empty map. cooldown is capped at 86400, the
         * number of seconds in a day.
         */
        static final Codec<Signature> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.listOf().fieldOf("sects").forGetter(Signature::sects),
                Identifier.CODEC.optionalFieldOf("type").forGetter(Signature::type),
                Codec.floatRange(0f, 20f).optionalFieldOf("cs", 0f).forGetter(Signature::cs),
                DataCodecs.UNIT.optionalFieldOf("share", 0f).forGetter(Signature::share),
                DataCodecs.UNIT.optionalFieldOf("impurity", 0f).forGetter(Signature::impurity),
                Codec.intRange(0, 24 * 60 * 60).optionalFieldOf("cooldown", 0).forGetter(Signature::cooldown),
                Codec.unboundedMap(Codec.STRING, Codec.FLOAT)
                        .optionalFieldOf("params", Map.of()).forGetter(Signature::params)
        ).apply(i, Signature::new)));

        /**
         * Reads one free-form parameter. params values have no range check, so the caller's
         * fallback applies only when the key is absent.
         */
        public float param(String key, float fallback) { return params.getOrDefault(key, fallback); }

        /**
         * Exact identifier match against the sects list; an empty list matches no sect.
         */
        public boolean of(Identifier sectId) { return sects.contains(sectId); }
    }

    /**
     * Unlike the sections after it, Purge has no DEFAULT of its own and is a required field in
     * CORE.
     */
    public record Purge(float fastShare, int maxRealmDrop, float slowShare, float slowCostRise,
                        float slowGain, float slowDeviation, float slowTurbulence, float slowTurbulenceCap) {

        /**
         * slow_share has a lower bound of 0.001 rather than 0, so a decoded value is never zero.
         * slow_turbulence_cap is optional and defaults to 35, the value DEFAULT also uses.
         */
        static final Codec<Purge> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("fast_share").forGetter(Purge::fastShare),
                Codec.intRange(0, 9).fieldOf("max_realm_drop").forGetter(Purge::maxRealmDrop),
                Codec.floatRange(0.001f, 2f).fieldOf("slow_share").forGetter(Purge::slowShare),
                Codec.floatRange(0f, 5f).fieldOf("slow_cost_rise").forGetter(Purge::slowCostRise),
                DataCodecs.UNIT.fieldOf("slow_gain").forGetter(Purge::slowGain),
                DataCodecs.UNIT.fieldOf("slow_deviation").forGetter(Purge::slowDeviation),
                Codec.floatRange(0f, 100f).fieldOf("slow_turbulence").forGetter(Purge::slowTurbulence),
                Codec.floatRange(0f, 100f).optionalFieldOf("slow_turbulence_cap", 35f)
                        .forGetter(Purge::slowTurbulenceCap)
        ).apply(i, Purge::new)));
    }

    /**
     * Optional in CORE; packs that omit "clash" get Clash.DEFAULT as a whole rather than a
     * field-by-field merge.
     */
    public record Clash(float rate, float seated, float turbulence, float calmFall, float seatedFall,
                        float feedPerMinute, float taijiPerMinute, float foulTurbulence,
                        float poisonToxin, float staleCore, float overflowTurbulence, float foulCap) {

        /**
         * foulCap is 35 here and in the codec's optional default, so the two must be kept in step.
         */
        public static final Clash DEFAULT = new Clash(0.01f, 0.5f, 400f, 2f, 5f, 0.005f, 0.005f, 5f, 0.5f, 5f, 10f, 35f);

        /**
         * Every field but foul_cap is required once a pack supplies the "clash" object at all.
         * turbulence accepts up to 10000, far wider than the 0..100 of the other turbulence-style
         * values.
         */
        static final Codec<Clash> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("rate").forGetter(Clash::rate),
                DataCodecs.UNIT.fieldOf("seated").forGetter(Clash::seated),
                Codec.floatRange(0f, 10000f).fieldOf("turbulence").forGetter(Clash::turbulence),
                Codec.floatRange(0f, 100f).fieldOf("calm_fall").forGetter(Clash::calmFall),
                Codec.floatRange(0f, 100f).fieldOf("seated_fall").forGetter(Clash::seatedFall),
                DataCodecs.UNIT.fieldOf("feed_per_minute").forGetter(Clash::feedPerMinute),
                DataCodecs.UNIT.fieldOf("taiji_per_minute").forGetter(Clash::taijiPerMinute),
                Codec.floatRange(0f, 100f).fieldOf("foul_turbulence").forGetter(Clash::foulTurbulence),
                Codec.floatRange(0f, 10f).fieldOf("poison_toxin").forGetter(Clash::poisonToxin),
                Codec.floatRange(0f, 100f).fieldOf("stale_core").forGetter(Clash::staleCore),
                Codec.floatRange(0f, 100f).fieldOf("overflow_turbulence").forGetter(Clash::overflowTurbulence),
                Codec.floatRange(0f, 100f).optionalFieldOf("foul_cap", 35f).forGetter(Clash::foulCap)
        ).apply(i, Clash::new)));
    }

    /**
     * Five thresholds, costs and damage values; the whole group falls back to DEFAULT when a pack
     * omits it.
     */
    public record Turbulence(float warn, float damageAt, float injuryAt, float deviationAt, float after,
                             float warnCost, float damageCost, float damage, float injurySeverity,
                             int injuryCooldown, float demonicDeviation) {

        /**
         * Thresholds rise in order in DEFAULT: warn 25, damage 40, injury 70, deviation 100, with
         * after at 50.
         */
        public static final Turbulence DEFAULT = new Turbulence(25f, 40f, 70f, 100f, 50f, 0.05f, 0.1f, 0.5f, 0.5f, 60, 2f);

        /**
         * Each threshold is range-checked separately; the codec does not compare them with each
         * other. deviation_at starts at 1 rather than 0, and injury_cooldown must be 1..3600.
         */
        static final Codec<Turbulence> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0f, 100f).fieldOf("warn").forGetter(Turbulence::warn),
                Codec.floatRange(0f, 100f).fieldOf("damage_at").forGetter(Turbulence::damageAt),
                Codec.floatRange(0f, 100f).fieldOf("injury_at").forGetter(Turbulence::injuryAt),
                Codec.floatRange(1f, 100f).fieldOf("deviation_at").forGetter(Turbulence::deviationAt),
                Codec.floatRange(0f, 100f).fieldOf("after").forGetter(Turbulence::after),
                DataCodecs.UNIT.fieldOf("warn_cost").forGetter(Turbulence::warnCost),
                DataCodecs.UNIT.fieldOf("damage_cost").forGetter(Turbulence::damageCost),
                Codec.floatRange(0f, 20f).fieldOf("damage").forGetter(Turbulence::damage),
                DataCodecs.UNIT.fieldOf("injury_severity").forGetter(Turbulence::injurySeverity),
                Codec.intRange(1, 3600).fieldOf("injury_cooldown").forGetter(Turbulence::injuryCooldown),
                Codec.floatRange(0f, 100f).fieldOf("demonic_deviation").forGetter(Turbulence::demonicDeviation)
        ).apply(i, Turbulence::new)));
    }

    /**
     * Five values; the whole group falls back to DEFAULT when the "breakthrough" object is absent.
     */
    public record Breakthrough(float penalty, float maxPenalty, float pushShare, float pushBonus, float clashTurbulence) {

        /**
         * Four unit values plus clashTurbulence at 10, inside the codec's 0..100 range for that
         * field.
         */
        public static final Breakthrough DEFAULT = new Breakthrough(0.002f, 0.2f, 0.1f, 0.05f, 10f);

        /**
         * All five fields are required once the "breakthrough" object is present; only
         * clash_turbulence uses an explicit range here.
         */
        static final Codec<Breakthrough> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("penalty").forGetter(Breakthrough::penalty),
                DataCodecs.UNIT.fieldOf("max_penalty").forGetter(Breakthrough::maxPenalty),
                DataCodecs.UNIT.fieldOf("push_share").forGetter(Breakthrough::pushShare),
                DataCodecs.UNIT.fieldOf("push_bonus").forGetter(Breakthrough::pushBonus),
                Codec.floatRange(0f, 100f).fieldOf("clash_turbulence").forGetter(Breakthrough::clashTurbulence)
        ).apply(i, Breakthrough::new)));
    }

    /**
     * Holds per-kind yields and two identifier-keyed filter tables alongside its scalar rates.
     */
    public record Demonic(float corruptRate, Map<String, Float> yields, float impurity, float seated,
                          float filterShare, float filterRate, float filterCost, int nausea, int nauseaEvery, float exhaustion,
                          Map<Identifier, Float> filterRates, Map<Identifier, Float> filterKeep) {

        /**
         * The buddha_light and moon_lotus entries live only here. A pack that supplies "demonic"
         * but omits filter_rates or filter_keep gets empty maps, not these entries.
         */
        public static final Demonic DEFAULT = new Demonic(0.003f, Map.of(
                "pure", 1.2f, "neutral", 0.9f, "elemental", 0.8f, "poison", 0.6f, "demonic", 0.95f),
                0.1f, 2f, 0.25f, 0.002f, 2f, 4, 10, 0.5f,
                Map.of(QiRules.sig("buddha_light"), 2f),
                Map.of(QiRules.sig("moon_lotus"), 0.3f));

        /**
         * nausea_every must be at least 1 while nausea may be 0; yields values are limited to
         * 0..3.
         */
        static final Codec<Demonic> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("corrupt_rate").forGetter(Demonic::corruptRate),
                Codec.unboundedMap(Codec.STRING, Codec.floatRange(0f, 3f)).fieldOf("yields").forGetter(Demonic::yields),
                DataCodecs.UNIT.fieldOf("impurity").forGetter(Demonic::impurity),
                Codec.floatRange(0f, 10f).fieldOf("seated").forGetter(Demonic::seated),
                DataCodecs.UNIT.fieldOf("filter_share").forGetter(Demonic::filterShare),
                DataCodecs.UNIT.fieldOf("filter_rate").forGetter(Demonic::filterRate),
                Codec.floatRange(0f, 10f).fieldOf("filter_cost").forGetter(Demonic::filterCost),
                Codec.intRange(0, 60).fieldOf("nausea").forGetter(Demonic::nausea),
                Codec.intRange(1, 600).fieldOf("nausea_every").forGetter(Demonic::nauseaEvery),
                Codec.floatRange(0f, 10f).fieldOf("exhaustion").forGetter(Demonic::exhaustion),
                Codec.unboundedMap(Identifier.CODEC, Codec.floatRange(0f, 10f))
                        .optionalFieldOf("filter_rates", Map.of()).forGetter(Demonic::filterRates),
                Codec.unboundedMap(Identifier.CODEC, DataCodecs.UNIT)
                        .optionalFieldOf("filter_keep", Map.of()).forGetter(Demonic::filterKeep)
        ).apply(i, Demonic::new)));

        /**
         * Unlisted kinds yield 0.8, matching DEFAULT's "elemental" value. For example, "pure"
         * gives 1.2 and an unknown "beast" gives 0.8.
         */
        public float yield(String kind) { return yields.getOrDefault(kind, 0.8f); }
    }

    /**
     * Falls back to DEFAULT as a whole when the "devour" object is absent.
     */
    public record Devour(float coreYield, float hitShare, float hitSpan, int cooldown,
                         float victimCap, int window, float npcPool,
                         int streakSeconds, float streakStep, float streakMax, float landDrain) {

        /**
         * cooldown 20 and window 600 are integers, while landDrain 2 sits inside the codec's 1..10
         * range.
         */
        public static final Devour DEFAULT = new Devour(0.9f, 0.05f, 0.0025f, 20, 0.30f, 600, 0.1f, 30, 0.05f, 0.25f, 2f);

        /**
         * All eleven fields are required once the object is present. window must be at least 1
         * while cooldown may be 0, and land_drain can never fall below 1.
         */
        static final Codec<Devour> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0f, 3f).fieldOf("core_yield").forGetter(Devour::coreYield),
                DataCodecs.UNIT.fieldOf("hit_share").forGetter(Devour::hitShare),
                DataCodecs.UNIT.fieldOf("hit_span").forGetter(Devour::hitSpan),
                Codec.intRange(0, 72000).fieldOf("cooldown").forGetter(Devour::cooldown),
                DataCodecs.UNIT.fieldOf("victim_cap").forGetter(Devour::victimCap),
                Codec.intRange(1, 86400).fieldOf("window").forGetter(Devour::window),
                DataCodecs.UNIT.fieldOf("npc_pool").forGetter(Devour::npcPool),
                Codec.intRange(1, 600).fieldOf("streak_seconds").forGetter(Devour::streakSeconds),
                DataCodecs.UNIT.fieldOf("streak_step").forGetter(Devour::streakStep),
                DataCodecs.UNIT.fieldOf("streak_max").forGetter(Devour::streakMax),
                Codec.floatRange(1f, 10f).fieldOf("land_drain").forGetter(Devour::landDrain)
        ).apply(i, Devour::new)));
    }
}
