package com.syrobex.murimcraft.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A faction's spy rules, read from the "spies" section of its realm rules: what an
 * operative costs to hire and keep, how much cover he starts with, how many a faction
 * may keep, and what each mission takes. Built-in defaults if absent.
 */
public record SpyRules(
        int recruitTaels,       // taels to hire one operative
        double wageTaels,       // operative wage in taels
        int maxSpies,           // operatives one faction may keep
        int coverStart,         // cover a new operative starts with, 0-100
        int coverRecover,       // cover recovered, 0-100
        int riskScale,          // risk scale, 1-100
        Watch watch,            // counter-agency settings
        Map<String, Mission> missions, // ordered scout, purse, sabotage
        int intelDays,      // days an intelligence report lasts (default 3)
        int sabotageDays,   // days a sabotage lasts (default 1)
        int caughtLoyalty,  // loyalty a capture costs (default 3)
        int caughtGrievance,// grievance a capture raises (default 10)
        int grievancePerWatcher,// grievance each watcher raises
        int band) {             // risk band width

    /**
     * Mission ids; the compact constructor accepts only these three and orders the map by them.
     */
    public static final String SCOUT = "scout";
    public static final String PURSE = "purse";
    public static final String SABOTAGE = "sabotage";

    /**
     * Built before CODEC, because CODEC uses it as the default "missions" value and static fields
     * run in order.
     */
    static final Map<String, Mission> DEFAULT_MISSIONS = defaults();

    /**
     * Every field is optional with a default, so an empty object decodes to DEFAULT; values out of
     * range fail the parse.
     */
    static final Codec<SpyRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 10_000_000).optionalFieldOf("recruit_taels", 400).forGetter(SpyRules::recruitTaels),
            Codec.doubleRange(0, 1_000_000).optionalFieldOf("wage_taels", 10.0).forGetter(SpyRules::wageTaels),
            Codec.intRange(0, 64).optionalFieldOf("max_spies", 4).forGetter(SpyRules::maxSpies),
            Codec.intRange(0, 100).optionalFieldOf("cover_start", 70).forGetter(SpyRules::coverStart),
            Codec.intRange(0, 100).optionalFieldOf("cover_recover", 10).forGetter(SpyRules::coverRecover),
            Codec.intRange(1, 100).optionalFieldOf("risk_scale", 5).forGetter(SpyRules::riskScale),
            Watch.CODEC.optionalFieldOf("watch", Watch.DEFAULT).forGetter(SpyRules::watch),
            Codec.unboundedMap(Codec.STRING, Mission.CODEC).optionalFieldOf("missions", DEFAULT_MISSIONS)
                    .forGetter(SpyRules::missions),
            Codec.intRange(1, 365).optionalFieldOf("intel_days", 3).forGetter(SpyRules::intelDays),
            Codec.intRange(0, 30).optionalFieldOf("sabotage_days", 1).forGetter(SpyRules::sabotageDays),
            Codec.intRange(0, 100).optionalFieldOf("caught_loyalty", 3).forGetter(SpyRules::caughtLoyalty),
            Codec.intRange(0, 1000).optionalFieldOf("caught_grievance", 10).forGetter(SpyRules::caughtGrievance),
            Codec.intRange(1, 1000).optionalFieldOf("grievance_per_watcher", 10).forGetter(SpyRules::grievancePerWatcher),
            Codec.intRange(1, 1_000_000).optionalFieldOf("band", 100).forGetter(SpyRules::band)
    ).apply(i, SpyRules::new));

    /**
     * Must follow CODEC: it runs at class init and would see a null codec if placed earlier.
     */
    public static final SpyRules DEFAULT = parse(new JsonObject());

    /**
     * Never evicted; a faction's rules are read once per process, so later section changes are not
     * picked up.
     */
    private static final Map<String, SpyRules> CACHE = new ConcurrentHashMap<>();

    /**
     * Rebuilds missions as an unmodifiable map in the order scout, purse, sabotage, whatever order
     * the JSON gave. Any other key throws, so a typo fails loudly rather than being dropped. A
     * config that omits a mission leaves it out and mission(id) then returns empty.
     */
    public SpyRules {
        Map<String, Mission> ordered = new LinkedHashMap<>();
        for (String id : new String[] { SCOUT, PURSE, SABOTAGE })
            if (missions.containsKey(id)) ordered.put(id, missions.get(id));
        for (var e : missions.entrySet())
            if (!e.getKey().equals(SCOUT) && !e.getKey().equals(PURSE) && !e.getKey().equals(SABOTAGE))
                throw new IllegalArgumentException("realm_rules spies: unknown mission " + e.getKey());
        missions = Collections.unmodifiableMap(ordered);
    }

    private static Map<String, Mission> defaults() {
        Map<String, Mission> m = new LinkedHashMap<>();
        m.put(SCOUT, new Mission(1, 10));
        m.put(PURSE, new Mission(2, 15));
        m.put(SABOTAGE, new Mission(1, 25));
        return m;
    }

    public static SpyRules parse(JsonElement json) {
        return CODEC.parse(JsonOps.INSTANCE, json)
                .getOrThrow(m -> new IllegalStateException("realm_rules spies: " + m));
    }

    /** Cached per faction. */
    public static SpyRules of(String faction) {
        // computeIfAbsent keeps one parse per faction even under concurrent calls; a missing
        // section maps to DEFAULT.
        return CACHE.computeIfAbsent(faction,
                f -> RealmRules.section(f, "spies").map(SpyRules::parse).orElse(DEFAULT));
    }

    /** Looks up a mission by id. */
    public Optional<Mission> mission(String id) {
        return Optional.ofNullable(missions.get(id));
    }

    /** Counter-agency: watch per holding tier, plus garrison and loyalty factors. */
    public record Watch(Map<HoldingTier, Integer> tiers, int perGarrison, int perLoyalty) {
        /**
         * Map.of holds no nulls and is immutable; tiers left out of a configured map read as 0
         * through tier().
         */
        static final Watch DEFAULT = new Watch(
                Map.of(HoldingTier.OUTPOST, 0, HoldingTier.VILLAGE, 0,
                        HoldingTier.TOWN, 1, HoldingTier.CITY, 2, HoldingTier.PALACE, 3),
                10, 25);

        /**
         * A configured "tiers" map replaces the default one entirely rather than merging with it.
         */
        static final Codec<Watch> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(HoldingTier.CODEC, Codec.intRange(0, 100))
                        .optionalFieldOf("tiers", DEFAULT.tiers).forGetter(Watch::tiers),
                Codec.intRange(1, 10000).optionalFieldOf("per_garrison", 10).forGetter(Watch::perGarrison),
                Codec.intRange(1, 100).optionalFieldOf("per_loyalty", 25).forGetter(Watch::perLoyalty)
        ).apply(i, Watch::new));

        /**
         * Copy so the record cannot be changed through the map passed in; Map.copyOf throws on
         * null keys or values.
         */
        public Watch {
            tiers = Map.copyOf(tiers);
        }

        public int tier(HoldingTier t) {
            return tiers.getOrDefault(t, 0);
        }
    }

    /** What a mission takes: days to execute and cover drained. */
    public record Mission(int days, int drain) {
        /**
         * "days" has no default and must be given for each mission listed; "drain" defaults to 10.
         */
        static final Codec<Mission> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(1, 30).fieldOf("days").forGetter(Mission::days),
                Codec.intRange(0, 100).optionalFieldOf("drain", 10).forGetter(Mission::drain)
        ).apply(i, Mission::new));
    }
}
