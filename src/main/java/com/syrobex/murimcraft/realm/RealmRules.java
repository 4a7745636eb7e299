/*
 * Loads per-faction realm tuning from bundled JSON resources and exposes it as one immutable value
 * tree, with each nested record carrying its own Mojang codec whose optional fields fall back to
 * built-in defaults. The canonical constructor rejects rules that lack any holding tier or have an
 * unusable clock, so lookups by tier can rely on a present entry. `of` turns a faction registry id
 * into a resource path and falls back to the shipped default file, while `section` returns one raw
 * JSON section through the same file choice. The instance helpers combine per-file overrides with
 * defaults from HoldingTier and clamp totem values into fixed bounds.
 */
package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

/**
 * All tuning for realms, data-driven: the day clock, per-tier stats
 * (population, loyalty, food intake), the economy rates, the exchange rate,
 * and the displayed leader roster — one {@code realm_rules/<faction>.json}
 * per faction. "heavenly_demon" maps down to default.
 * The codec IS the schema.
 */
public record RealmRules(String faction, int initialScanRadius,
        TreasuryRules treasury, Clock clock, Economy economy, Exchange exchange,
        Map<HoldingTier, Tier> tiers, Map<String, Double> leaderUpkeep,
        /** Building types this faction can construct, by id. */
        Map<String, Building> buildings,
        /** Holding-totem regeneration settings. */
        Totem totem,
        /** Population leaders by holding tier (overrides the tier defaults). */
        Map<HoldingTier, String> leaders,
        /** Alliance share settings. */
        Shares shares,
        /** In-realm governance ranks. */
        Governance governance,
        /** Realm army settings. */
        Army army,
        /** Quest-givers by holding tier (overrides the tier defaults). */
        Map<HoldingTier, String> questGivers) {
    /**
     * Every map is replaced by an immutable copy; Map.copyOf throws NullPointerException on a null
     * map, key or value, so a bad map fails here at construction.
     */
    public RealmRules {
        tiers = Map.copyOf(tiers);
        leaderUpkeep = Map.copyOf(leaderUpkeep);
        buildings = Map.copyOf(buildings);
        leaders = Map.copyOf(leaders);
        questGivers = Map.copyOf(questGivers);
        // Each enum constant must have a Tier entry, which is why tier(HoldingTier) can return the
        // map value without a null check. Because the key type is the enum, a file cannot add
        // extra tiers, but leaving one out fails the whole file.
        for (HoldingTier t : HoldingTier.values()) {
            if (!tiers.containsKey(t)) {
                throw new IllegalArgumentException(
                        "realm_rules: no tier " + t.getSerializedName());
            }
        }
        // Rejects a non-positive ticksPerDay and a maxCatchUpDays below 1. For example,
        // "ticks_per_day": 0 decodes without error but fails here, so load throws rather than
        // returning rules with a zero-length day.
        if (clock.ticksPerDay() <= 0 || clock.maxCatchUpDays() < 1) {
            throw new IllegalArgumentException("realm_rules: bad clock");
        }
    }

    /** Constructor without quest-givers (none overridden). */
    public RealmRules(String faction, int initialScanRadius,
            TreasuryRules treasury, Clock clock, Economy economy, Exchange exchange,
            Map<HoldingTier, Tier> tiers, Map<String, Double> leaderUpkeep,
            Map<String, Building> buildings, Totem totem,
            Map<HoldingTier, String> leaders, Shares shares,
            Governance governance, Army army) {
        // Passes an empty quest-giver map, so questGiver(tier) always returns the HoldingTier
        // default for rules built this way.
        this(faction, initialScanRadius, treasury, clock, economy, exchange,
                tiers, leaderUpkeep, buildings, totem, leaders, shares,
                governance, army, Map.of());
    }

    /** Constructor without army or quest-givers (default army). */
    public RealmRules(String faction, int initialScanRadius,
            TreasuryRules treasury, Clock clock, Economy economy, Exchange exchange,
            Map<HoldingTier, Tier> tiers, Map<String, Double> leaderUpkeep,
            Map<String, Building> buildings, Totem totem,
            Map<HoldingTier, String> leaders, Shares shares,
            Governance governance) {
        // Uses Army.DEFAULT, the same value the codec substitutes when a file has no "army"
        // object.
        this(faction, initialScanRadius, treasury, clock, economy, exchange,
                tiers, leaderUpkeep, buildings, totem, leaders, shares,
                governance, Army.DEFAULT, Map.of());
    }

    /** Constructor without governance, army or quest-givers. */
    public RealmRules(String faction, int initialScanRadius,
            TreasuryRules treasury, Clock clock, Economy economy, Exchange exchange,
            Map<HoldingTier, Tier> tiers, Map<String, Double> leaderUpkeep,
            Map<String, Building> buildings, Totem totem,
            Map<HoldingTier, String> leaders, Shares shares) {
        // Governance.NONE has no ranks, so governanceRank and realmRank fall back to leader(...)
        // for every tier.
        this(faction, initialScanRadius, treasury, clock, economy, exchange,
                tiers, leaderUpkeep, buildings, totem, leaders, shares,
                Governance.NONE, Army.DEFAULT, Map.of());
    }

    /**
     * Alliance share policy: a command threshold (0..100), an outright
     * fraction (0..1) and the share bounds (0..99).
     */
    public record Shares(int commandThreshold, double outrightFraction,
            int shareMin, int shareMax) {
        /**
         * These numbers repeat the per-field defaults in CODEC below. A file with no
         * "alliance_shares" gets DEFAULT, and one with an empty object gets the literals, so both
         * must change together to stay consistent.
         */
        static final Shares DEFAULT = new Shares(50, 0.30, 20, 80);
        /**
         * Every field is optional and range-checked. An out-of-range value such as "share_max":
         * 150 makes the decode fail instead of being clamped.
         */
        static final Codec<Shares> CODEC =
                RecordCodecBuilder.create(i -> i.group(
                        Codec.intRange(0, 100).optionalFieldOf("command_threshold", 50)
                                .forGetter(Shares::commandThreshold),
                        Codec.doubleRange(0, 1).optionalFieldOf("outright_fraction", 0.30)
                                .forGetter(Shares::outrightFraction),
                        Codec.intRange(0, 99).optionalFieldOf("share_min", 20)
                                .forGetter(Shares::shareMin),
                        Codec.intRange(0, 99).optionalFieldOf("share_max", 80)
                                .forGetter(Shares::shareMax))
                        .apply(i, Shares::new));
    }

    /**
     * In-realm governance: ranks keyed by holding tier name, plus
     * {@code "realm"} for the supreme rank.
     */
    public record Governance(Map<String, String> ranks,
            boolean homeSectHalls) {
        /**
         * Copies ranks immutably; a null rank key or role id is rejected here.
         */
        public Governance { ranks = Map.copyOf(ranks); }

        /**
         * Empty rank table and no home sect halls; used when a file has no "governance" object.
         */
        public static final Governance NONE = new Governance(Map.of(), false);
        /** Flat JSON object: rank keys map to role ids;
         * {@code home_sect_halls} is a bare bool. */
        static final Codec<Governance> FLAT =
                Codec.unboundedMap(Codec.STRING,
                        Codec.either(Codec.STRING, Codec.BOOL)).xmap(m -> {
                            // Decoding reads each JSON value as either a string or a boolean. For
                            // example {"town": "r1", "home_sect_halls": true} yields ranks
                            // {town=r1} and homeSectHalls true.
                            java.util.Map<String, String> ranks = new java.util.HashMap<>();
                            boolean home = false;
                            for (var e : m.entrySet()) {
                                if (e.getKey().equals("home_sect_halls")) {
                                    // The flag is only set from a boolean value; a string under
                                    // "home_sect_halls" leaves it false and is not stored as a
                                    // rank.
                                    home = e.getValue().right().orElse(false);
                                } else {
                                    // A boolean under any other key is dropped, so only string
                                    // values become ranks.
                                    e.getValue().left().ifPresent(v -> ranks.put(e.getKey(), v));
                                }
                            }
                            // The constructor makes the collected HashMap immutable, so its
                            // iteration order does not carry into the result.
                            return new Governance(ranks, home);
                        }, g -> {
                            // Encoding writes the ranks first and then always adds
                            // "home_sect_halls", even when false. Decoding never stores that key
                            // as a rank, so the flag cannot overwrite a rank entry.
                            var out = new java.util.LinkedHashMap<String, com.mojang.datafixers.util.Either<String, Boolean>>();
                            g.ranks.forEach((k, v) -> out.put(k,
                                    com.mojang.datafixers.util.Either.left(v)));
                            // Written as the boolean side of the Either so a decode reads it back
                            // into the flag rather than into the rank map.
                            out.put("home_sect_halls",
                                    com.mojang.datafixers.util.Either.right(g.homeSectHalls));
                            return out;
                        });
    }

    /**
     * Both start amounts are required keys; there is no default treasury.
     */
    public record TreasuryRules(long startTaels, long startFood) {
        static final Codec<TreasuryRules> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("start_taels").forGetter(TreasuryRules::startTaels),
                Codec.LONG.fieldOf("start_food").forGetter(TreasuryRules::startFood))
                .apply(i, TreasuryRules::new));
    }

    /**
     * Both keys are required; their ranges are checked by the RealmRules constructor, not by this
     * codec.
     */
    public record Clock(int ticksPerDay, int maxCatchUpDays) {
        static final Codec<Clock> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("ticks_per_day").forGetter(Clock::ticksPerDay),
                Codec.INT.fieldOf("max_catch_up_days").forGetter(Clock::maxCatchUpDays))
                .apply(i, Clock::new));
    }

    /**
     * All five economy values are required. The codec applies no ranges, so negative rates decode
     * as written.
     */
    public record Economy(double taxPerHead, double foodPerHead,
            int fedLoyalty, int loyaltyDrift, int hungerLoyalty) {
        static final Codec<Economy> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("tax_per_head").forGetter(Economy::taxPerHead),
                Codec.DOUBLE.fieldOf("food_per_head").forGetter(Economy::foodPerHead),
                Codec.INT.fieldOf("fed_loyalty").forGetter(Economy::fedLoyalty),
                Codec.INT.fieldOf("loyalty_drift").forGetter(Economy::loyaltyDrift),
                Codec.INT.fieldOf("hunger_loyalty").forGetter(Economy::hungerLoyalty))
                .apply(i, Economy::new));
    }

    /**
     * Every exchange field is required, including the withdraw rank id.
     */
    public record Exchange(int emeraldTaels, int withdrawEmeralds, int withdrawPerDay,
            /** The rank (leader role id) allowed to withdraw treasury coins. */
            String withdrawRank) {
        static final Codec<Exchange> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("emerald_taels").forGetter(Exchange::emeraldTaels),
                Codec.INT.fieldOf("withdraw_emeralds").forGetter(Exchange::withdrawEmeralds),
                Codec.INT.fieldOf("withdraw_per_day").forGetter(Exchange::withdrawPerDay),
                Codec.STRING.fieldOf("withdraw_rank").forGetter(Exchange::withdrawRank))
                .apply(i, Exchange::new));
    }

    /**
     * Only slots, population and loyalty are required per tier. food and upkeep default to 0, and
     * a totem value of 0 means totemHp and totemRadius substitute the HoldingTier default.
     */
    public record Tier(int slots, int population, int loyalty, double food, double upkeep,
            /** Holding-totem hp at this tier (0 = the tier's default). */
            int totemHp,
            /** Holding-totem radius in blocks (0 = the tier's default). */
            int totemRadius) {
        /**
         * The optional fields use 0 as their absent value, which is the value the totem lookups
         * treat as "not set".
         */
        static final Codec<Tier> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("slots").forGetter(Tier::slots),
                Codec.INT.fieldOf("population").forGetter(Tier::population),
                Codec.INT.fieldOf("loyalty").forGetter(Tier::loyalty),
                Codec.DOUBLE.optionalFieldOf("food", 0.0).forGetter(Tier::food),
                Codec.DOUBLE.optionalFieldOf("upkeep", 0.0).forGetter(Tier::upkeep),
                Codec.INT.optionalFieldOf("totem_hp", 0).forGetter(Tier::totemHp),
                Codec.INT.optionalFieldOf("totem_radius", 0).forGetter(Tier::totemRadius))
                .apply(i, Tier::new));
    }

    /**
     * A buildable growth track. {@code days} and {@code minTiers} are
     * per-level (index 0 = level 1); {@code upgradeCosts} starts at level 2.
     * Missing entries extrapolate (2 × level days, costs double, min tier =
     * the tier at the level's index).
     */
    public record Building(long cost, int workers, double foodPerWorker,
            List<Integer> days, List<Long> upgradeCosts,
            List<HoldingTier> minTiers) {
        /** Levels per building. */
        public static final int MAX_LEVEL = 3;
        /** Minimal constructor: default schedule (2 × level days, doubling costs). */
        public Building(long cost, int workers, double foodPerWorker) {
            // Empty lists make days, cost and minTier use their extrapolated values for every
            // level.
            this(cost, workers, foodPerWorker, List.of(), List.of(), List.of());
        }

        public Building {
            // Immutable copies; a null list or element fails here.
            days = List.copyOf(days);
            upgradeCosts = List.copyOf(upgradeCosts);
            minTiers = List.copyOf(minTiers);
        }

        /**
         * Only cost and workers are required; each days entry must be within 0..10000 or the
         * decode fails.
         */
        static final Codec<Building> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("cost").forGetter(Building::cost),
                Codec.INT.fieldOf("workers").forGetter(Building::workers),
                Codec.DOUBLE.optionalFieldOf("food_per_worker", 0.0)
                        .forGetter(Building::foodPerWorker),
                Codec.intRange(0, 10000).listOf().optionalFieldOf("days", List.of())
                        .forGetter(Building::days),
                Codec.LONG.listOf().optionalFieldOf("upgrade_costs", List.of())
                        .forGetter(Building::upgradeCosts),
                HoldingTier.CODEC.listOf().optionalFieldOf("min_tiers", List.of())
                        .forGetter(Building::minTiers))
                .apply(i, Building::new));

        /** Workload-days to reach {@code level} (level 1 = the base build). */
        public int days(int level) {
            // Listed levels read days[level - 1]; any other level gives 2 × level. With days [3,
            // 5]: days(2) = 5, days(3) = 6. Levels below 1 also take the formula, so days(0) is 0.
            return level >= 1 && level <= days.size() ? days.get(level - 1) : 2 * level;
        }

        /** Taels to reach {@code level} (level 1 = {@code cost}). */
        public long cost(int level) {
            // Levels at or below 1 all cost the base build price.
            if (level <= 1) {
                return cost;
            }
            // upgradeCosts[0] is the price of level 2, so level L reads index L - 2 when it is
            // listed.
            if (level - 2 < upgradeCosts.size()) {
                return upgradeCosts.get(level - 2);
            }
            // Past the listed prices each level doubles the one before, found by recursion. With
            // cost 100 and upgradeCosts [250]: level 2 = 250, level 3 = 500, level 4 = 1000. With
            // no list: 100, 200, 400. The doubling is plain long multiplication.
            return cost(level - 1) * 2;
        }

        /** Lowest realm tier allowed to hold {@code level}. */
        public HoldingTier minTier(int level) {
            // minTiers[level - 1] wins when that level is listed.
            if (level >= 1 && level <= minTiers.size()) {
                return minTiers.get(level - 1);
            }
            // Otherwise the tier is the enum constant at index level - 1, clamped into the enum's
            // range: level 2 takes the second constant, while level 0 or below takes the first and
            // a level past the constant count takes the last.
            return HoldingTier.values()[Math.clamp(level - 1, 0,
                    HoldingTier.values().length - 1)];
        }
    }

    /** Holding-totem regeneration settings. */
    public record Totem(double regenPercentPerMinute,
            /** Calm period in world ticks (600 = 30s). */
            int calmTicks) {
        /**
         * Same values as the codec's field defaults, used when the "totem" object is missing
         * entirely.
         */
        static final Totem DEFAULT = new Totem(1.0, 600);
        /**
         * A regen outside 0..100 or calm_ticks outside 0..1,000,000 fails the decode.
         */
        static final Codec<Totem> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.doubleRange(0, 100).optionalFieldOf("regen_percent_per_minute", 1.0)
                        .forGetter(Totem::regenPercentPerMinute),
                Codec.intRange(0, 1_000_000).optionalFieldOf("calm_ticks", 600)
                        .forGetter(Totem::calmTicks))
                .apply(i, Totem::new));
    }

    /** Realm army rules: barracks, recruitment scales, payroll, march and siege. */
    public record Army(String barracks, List<HoldingTier> barracksTiers,
            int minPopulation, double costScale, double upkeepScale,
            double foodScale, HoldingTier eliteMinTier,
            int desertPercent, int unpaidLoyalty, int unpaidMorale,
            int moraleDrift, March march, Siege siege) {
        /**
         * DEFAULT must stay above CODEC. Static fields initialize in textual order, and CODEC
         * reads DEFAULT's fields as its optional defaults, so moving it below would make CODEC's
         * initializer throw NullPointerException. Creating it also initializes March and Siege to
         * obtain their DEFAULT values.
         */
        public static final Army DEFAULT = new Army("barracks",
                List.of(HoldingTier.CITY, HoldingTier.PALACE), 10,
                1.0, 0.5, 0.8,
                HoldingTier.CITY, 10, 5, 10, 2, March.DEFAULT, Siege.DEFAULT);

        /** Without siege rules: uses {@link Siege#DEFAULT}. */
        public Army(String barracks, List<HoldingTier> barracksTiers,
                int minPopulation, double costScale, double upkeepScale,
                double foodScale, HoldingTier eliteMinTier,
                int desertPercent, int unpaidLoyalty, int unpaidMorale,
                int moraleDrift, March march) {
            // Fills in Siege.DEFAULT so that callers without siege settings get the same minutes
            // the codec uses for a missing "siege" key.
            this(barracks, barracksTiers, minPopulation, costScale,
                    upkeepScale, foodScale, eliteMinTier,
                    desertPercent, unpaidLoyalty, unpaidMorale, moraleDrift,
                    march, Siege.DEFAULT);
        }

        /** Without a march policy: uses {@link March#DEFAULT}. */
        public Army(String barracks, List<HoldingTier> barracksTiers,
                int minPopulation, double costScale, double upkeepScale,
                double foodScale, HoldingTier eliteMinTier,
                int desertPercent, int unpaidLoyalty, int unpaidMorale,
                int moraleDrift) {
            // Chains through the overload above, so both March.DEFAULT and Siege.DEFAULT apply.
            this(barracks, barracksTiers, minPopulation, costScale,
                    upkeepScale, foodScale, eliteMinTier,
                    desertPercent, unpaidLoyalty, unpaidMorale, moraleDrift,
                    March.DEFAULT);
        }

        /**
         * barracksTiers becomes immutable; a null list or element is rejected.
         */
        public Army {
            barracksTiers = List.copyOf(barracksTiers);
        }

        /**
         * Every army field is optional and falls back to the matching field of DEFAULT. A missing
         * "march" or "siege" object takes the whole default sub-record, while a present one fills
         * its own missing keys from its own DEFAULT.
         */
        static final Codec<Army> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("barracks", DEFAULT.barracks)
                        .forGetter(Army::barracks),
                HoldingTier.CODEC.listOf()
                        .optionalFieldOf("barracks_tiers", DEFAULT.barracksTiers)
                        .forGetter(Army::barracksTiers),
                Codec.intRange(0, 100_000)
                        .optionalFieldOf("min_population", DEFAULT.minPopulation)
                        .forGetter(Army::minPopulation),
                Codec.doubleRange(0, 1000)
                        .optionalFieldOf("cost_scale", DEFAULT.costScale)
                        .forGetter(Army::costScale),
                Codec.doubleRange(0, 1000)
                        .optionalFieldOf("upkeep_scale", DEFAULT.upkeepScale)
                        .forGetter(Army::upkeepScale),
                Codec.doubleRange(0, 1000)
                        .optionalFieldOf("food_scale", DEFAULT.foodScale)
                        .forGetter(Army::foodScale),
                HoldingTier.CODEC
                        .optionalFieldOf("elite_min_tier", DEFAULT.eliteMinTier)
                        .forGetter(Army::eliteMinTier),
                Codec.intRange(0, 100)
                        .optionalFieldOf("desert_percent", DEFAULT.desertPercent)
                        .forGetter(Army::desertPercent),
                Codec.intRange(0, 100)
                        .optionalFieldOf("unpaid_loyalty", DEFAULT.unpaidLoyalty)
                        .forGetter(Army::unpaidLoyalty),
                Codec.intRange(0, 100)
                        .optionalFieldOf("unpaid_morale", DEFAULT.unpaidMorale)
                        .forGetter(Army::unpaidMorale),
                Codec.intRange(0, 100)
                        .optionalFieldOf("morale_drift", DEFAULT.moraleDrift)
                        .forGetter(Army::moraleDrift),
                March.CODEC.optionalFieldOf("march", DEFAULT.march)
                        .forGetter(Army::march),
                Siege.CODEC.optionalFieldOf("siege", DEFAULT.siege)
                        .forGetter(Army::siege))
                .apply(i, Army::new));
    }

    /** March, supply and attrition settings. */
    public record March(double blocksPerMarchPoint,
            int supplyReach,
            int supplyRegain,
            int outOfReachLoss, int enemyLandLoss,
            int territoryRadius, int lowSupply,
            int attritionPercent, int attritionMorale,
            int depotRadius,
            int contactRadius) {
        /**
         * As with Army, DEFAULT is declared before CODEC because the codec reads its fields during
         * static initialization.
         */
        public static final March DEFAULT = new March(1200.0,
                1500, 25, 20, 35, 512, 40, 5, 10, 96, 64);

        /**
         * Percent-like fields are limited to 0..100 and radii to their listed upper bounds; an
         * out-of-range value fails the decode.
         */
        static final Codec<March> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.doubleRange(0, 1e6).optionalFieldOf(
                        "blocks_per_march_point", DEFAULT.blocksPerMarchPoint)
                        .forGetter(March::blocksPerMarchPoint),
                Codec.intRange(0, 1_000_000)
                        .optionalFieldOf("supply_reach", DEFAULT.supplyReach)
                        .forGetter(March::supplyReach),
                Codec.intRange(0, 100)
                        .optionalFieldOf("supply_regain", DEFAULT.supplyRegain)
                        .forGetter(March::supplyRegain),
                Codec.intRange(0, 100)
                        .optionalFieldOf("out_of_reach_loss", DEFAULT.outOfReachLoss)
                        .forGetter(March::outOfReachLoss),
                Codec.intRange(0, 100)
                        .optionalFieldOf("enemy_land_loss", DEFAULT.enemyLandLoss)
                        .forGetter(March::enemyLandLoss),
                Codec.intRange(0, 100_000)
                        .optionalFieldOf("territory_radius", DEFAULT.territoryRadius)
                        .forGetter(March::territoryRadius),
                Codec.intRange(0, 100)
                        .optionalFieldOf("low_supply", DEFAULT.lowSupply)
                        .forGetter(March::lowSupply),
                Codec.intRange(0, 100)
                        .optionalFieldOf("attrition_percent", DEFAULT.attritionPercent)
                        .forGetter(March::attritionPercent),
                Codec.intRange(0, 100)
                        .optionalFieldOf("attrition_morale", DEFAULT.attritionMorale)
                        .forGetter(March::attritionMorale),
                Codec.intRange(0, 10_000)
                        .optionalFieldOf("depot_radius", DEFAULT.depotRadius)
                        .forGetter(March::depotRadius),
                Codec.intRange(0, 10_000)
                        .optionalFieldOf("contact_radius", DEFAULT.contactRadius)
                        .forGetter(March::contactRadius))
                .apply(i, March::new));
    }

    /** Per-tier siege minutes. */
    public record Siege(Map<HoldingTier, Integer> minutes) {
        /** Outpost 5m … palace 60m. */
        public static final Siege DEFAULT = new Siege(Map.of(
                HoldingTier.OUTPOST, 5, HoldingTier.VILLAGE, 10,
                HoldingTier.TOWN, 20, HoldingTier.CITY, 40,
                HoldingTier.PALACE, 60));

        /**
         * Immutable copy; a null tier or minute count is rejected.
         */
        public Siege {
            minutes = Map.copyOf(minutes);
        }

        /**
         * A present "minutes" map replaces DEFAULT entirely rather than merging with it, so a file
         * that lists only some tiers leaves the others at 0 minutes.
         */
        static final Codec<Siege> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(HoldingTier.CODEC, Codec.intRange(0, 100_000))
                        .optionalFieldOf("minutes", DEFAULT.minutes)
                        .forGetter(Siege::minutes))
                .apply(i, Siege::new));

        /** Siege minutes at this tier (0 when unlisted). */
        public int minutes(HoldingTier tier) {
            // Unlisted tiers report 0 instead of null.
            return minutes.getOrDefault(tier, 0);
        }
    }

    /**
     * Required top-level keys are faction, treasury, clock, economy, exchange, tiers and
     * buildings; everything else has a default. The scan radius comes from "initial_scan_radius",
     * else from "realm_radius", else DEFAULT_SCAN_RADIUS. For example, a file with only
     * "realm_radius": 800 gets 800. Encoding writes only "initial_scan_radius", so a round-trip
     * moves the value to the current key.
     */
    public static final Codec<RealmRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("faction").forGetter(RealmRules::faction),
            Codec.intRange(0, 30000).optionalFieldOf("initial_scan_radius")
                    .forGetter(r -> java.util.Optional.of(r.initialScanRadius)),
            // Legacy key: read as a fallback for initial_scan_radius, never written.
            Codec.intRange(0, 30000).optionalFieldOf("realm_radius")
                    .forGetter(r -> java.util.Optional.empty()),
            TreasuryRules.CODEC.fieldOf("treasury").forGetter(RealmRules::treasury),
            Clock.CODEC.fieldOf("clock").forGetter(RealmRules::clock),
            Economy.CODEC.fieldOf("economy").forGetter(RealmRules::economy),
            Exchange.CODEC.fieldOf("exchange").forGetter(RealmRules::exchange),
            Codec.unboundedMap(HoldingTier.CODEC, Tier.CODEC).fieldOf("tiers")
                    .forGetter(RealmRules::tiers),
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE)
                    .optionalFieldOf("leader_upkeep", Map.of())
                    .forGetter(RealmRules::leaderUpkeep),
            Codec.unboundedMap(Codec.STRING, Building.CODEC)
                    .fieldOf("buildings").forGetter(RealmRules::buildings),
            Totem.CODEC.optionalFieldOf("totem", Totem.DEFAULT)
                    .forGetter(RealmRules::totem),
            Codec.unboundedMap(HoldingTier.CODEC, Codec.STRING)
                    .optionalFieldOf("leaders", Map.of())
                    .forGetter(RealmRules::leaders),
            Shares.CODEC.optionalFieldOf("alliance_shares", Shares.DEFAULT)
                    .forGetter(RealmRules::shares),
            Governance.FLAT.optionalFieldOf("governance", Governance.NONE)
                    .forGetter(RealmRules::governance),
            Army.CODEC.optionalFieldOf("army", Army.DEFAULT)
                    .forGetter(RealmRules::army),
            Codec.unboundedMap(HoldingTier.CODEC, Codec.STRING)
                    .optionalFieldOf("quest_givers", Map.of())
                    .forGetter(RealmRules::questGivers))
            .apply(i, (faction, scan, legacyRadius, treasury, clock, economy,
                    exchange, tiers, upkeep, buildings, totem, leaders,
                    shares, gov, army, qg) -> new RealmRules(faction,
                    scan.or(() -> legacyRadius).orElse(RealmRules.DEFAULT_SCAN_RADIUS),
                    treasury, clock, economy,
                    exchange, tiers, upkeep, buildings, totem, leaders, shares,
                    gov, army, qg)));

    /** Initial scan radius when the file names none. */
    public static final int DEFAULT_SCAN_RADIUS =
            com.syrobex.murimcraft.world.geo.WorldScale.of(3000);

    /**
     * Classpath directory holding one JSON file per faction path plus default.json.
     */
    private static final String DIR = "/data/murimcraft/murimcraft/realm_rules/";

    /**
     * Parsed during class initialization, after DEFAULT_SCAN_RADIUS has been set so the codec's
     * fallback reads a real value. If default.json is missing or invalid, initializing RealmRules
     * itself fails.
     */
    public static final RealmRules SHIPPED = load(DIR + "default.json");

    /** Realm behavior for a registry-id faction: unknown or absent factions
     * (and "heavenly_demon") resolve to the shipped default instead of
     * failing. */
    public static RealmRules of(String faction) {
        // Drops everything up to the first ':'; an id with no colon has indexOf -1, so the whole
        // string is kept. For example, "murimcraft:iron_sect" becomes "iron_sect".
        String path = faction.substring(faction.indexOf(':') + 1);
        // Returns SHIPPED for "heavenly_demon" even when a file of that name exists, for any path
        // outside lowercase letters, digits and underscores, and when no resource matches. Any
        // other path is re-read and parsed on every call, and a malformed file throws rather than
        // falling back.
        return path.equals("heavenly_demon") || !path.matches("[a-z0-9_]+")
                || RealmRules.class.getResource(DIR + path + ".json") == null
                ? SHIPPED : load(DIR + path + ".json");
    }

    /**
     * Never null for a non-null tier, because the constructor requires an entry for every
     * HoldingTier.
     */
    public Tier tier(HoldingTier tier) {
        return tiers.get(tier);
    }

    /** Effective totem hp for a tier (tier value, else the tier default, clamped). */
    public int totemHp(HoldingTier tier) {
        // A totem_hp of 0 or below takes the tier's default, and the result is clamped to
        // 5..100,000. For example, 200,000 gives 100,000 and 3 gives 5.
        int hp = tier(tier).totemHp();
        return Math.clamp(hp > 0 ? hp : tier.defaultTotemHp(), TOTEM_MIN_HP, TOTEM_MAX_HP);
    }

    /** Effective totem radius for a tier (tier value, else the tier default, clamped to 4..512). */
    public int totemRadius(HoldingTier tier) {
        // Same rule as totemHp: a non-positive radius takes the tier default, and the result is
        // clamped to 4..512, so 1000 gives 512.
        int r = tier(tier).totemRadius();
        return Math.clamp(r > 0 ? r : tier.defaultTotemRadius(), 4, 512);
    }

    /** Lower bound of the effective totem hp. */
    public static final int TOTEM_MIN_HP = 5;
    /** Upper bound of the effective totem hp. */
    public static final int TOTEM_MAX_HP = 100_000;

    /** The displayed population leader for a tier (override, else default). */
    public String leader(HoldingTier tier) {
        // A tier present in "leaders" overrides HoldingTier.npcLeader(); all other tiers use the
        // enum default.
        return leaders.getOrDefault(tier, tier.npcLeader());
    }

    /** The quest-giver for a tier (override, else default). */
    public String questGiver(HoldingTier tier) {
        // Same override rule as leader, using the "quest_givers" map.
        return questGivers.getOrDefault(tier, tier.questGiver());
    }

    /** The rank governing a holding of this tier: the realm rank for the
     * palace, else the tier's entry in {@code governance.ranks}, falling
     * back to the population leader of that tier. */
    public String governanceRank(HoldingTier tier) {
        // The palace always uses the realm rank, so a "palace" key in governance ranks is never
        // read here.
        if (tier == HoldingTier.PALACE) return realmRank();
        // Rank keys are the tier's serialized name, matching the flat governance JSON; a missing
        // key falls back to leader(tier), which may itself be a file override.
        return governance.ranks().getOrDefault(tier.getSerializedName(),
                leader(tier));
    }

    /** The supreme realm rank (else the palace leader). */
    public String realmRank() {
        // The "realm" key, else the palace's population leader.
        return governance.ranks().getOrDefault("realm", leader(HoldingTier.PALACE));
    }

    /** Flat upkeep of a leader role (0 when unlisted). */
    public double leaderUpkeep(String rank) {
        // Roles absent from "leader_upkeep" cost nothing.
        return leaderUpkeep.getOrDefault(rank, 0.0);
    }

    /** One faction JSON section from the faction's rules file, else from
     * the shipped default (missing section → the default's copy). */
    public static java.util.Optional<com.google.gson.JsonElement> section(
            String faction, String key) {
        // Same namespace stripping as of(String).
        String path = faction.substring(faction.indexOf(':') + 1);
        // Uses the faction's own file only when the path passes the same character check and the
        // resource exists. "heavenly_demon" is not special-cased here, so its own file is used if
        // present.
        String file = path.matches("[a-z0-9_]+")
                && RealmRules.class.getResource(DIR + path + ".json") != null
                ? DIR + path + ".json" : DIR + "default.json";
        // The root must be a JSON object, since getAsJsonObject throws otherwise; a missing key or
        // missing resource gives an empty Optional.
        var own = json(file).flatMap(j -> java.util.Optional.ofNullable(
                j.getAsJsonObject().get(key)));
        // A section found in the chosen file is returned as is. When the chosen file is already
        // default.json, its result stands even if empty; otherwise the same key is looked up in
        // default.json.
        return own.isPresent() || file.endsWith("default.json")
                ? own : json(DIR + "default.json").flatMap(j ->
                java.util.Optional.ofNullable(j.getAsJsonObject().get(key)));
    }

    /**
     * Returns empty only when the resource is absent. Gson parse errors are unchecked and pass
     * straight through.
     */
    private static java.util.Optional<com.google.gson.JsonElement> json(String path) {
        try (var in = RealmRules.class.getResourceAsStream(path)) {
            return in == null ? java.util.Optional.empty()
                    : java.util.Optional.of(com.google.gson.JsonParser.parseReader(
                            new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)));
        } catch (java.io.IOException e) {
            // Failures from closing the stream surface as an unchecked exception so callers need
            // no throws clause.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Unlike json(String), a missing resource is an error here, because a rules file must exist
     * for this path.
     */
    static RealmRules load(String path) {
        try (var in = RealmRules.class.getResourceAsStream(path)) {
            // Checked before parsing so the message names the missing path.
            if (in == null) throw new IllegalStateException("missing " + path);
            var json = com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            // getOrThrow turns a codec error, such as a missing required key or an out-of-range
            // value, into an exception. The constructor's IllegalArgumentException checks run
            // during this decode.
            return CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, json)
                    .getOrThrow();
        } catch (java.io.IOException e) {
            // Rethrown unchecked so load can run inside the static initializer of SHIPPED.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
