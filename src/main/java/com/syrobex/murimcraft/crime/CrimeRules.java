/*
 * Holds the crime tuning that the game reads from a data registry, as a tree of records whose
 * codecs parse and range-check each section. Tiers, crimes and witness are required; law, pursuit,
 * discipline and underworld fall back to their PLAN values when absent. get looks up the default
 * registry entry and returns NONE when there is none. The helper methods turn a bounty in taels
 * into a notoriety tier, a jail sentence, forfeited merit, a hunter party's size, rank and pay,
 * and assorted fees. They compute only from the fields and arguments they are given.
 */
package com.syrobex.murimcraft.crime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;

/**
 * Data-driven crime tuning: the notoriety tiers, the bounty of each crime, the witnesses,
 * the magistrate's law, the pursuit, jail discipline and the underworld.
 *
 * <p>Optional sections fall back to their {@code PLAN} values; with no rules loaded at all,
 * {@link #get} returns {@link #NONE}.</p>
 */
public record CrimeRules(
        Tiers tiers,
        Map<String, Crime> crimes,
        Witness witness,
        Law law,
        Pursuit pursuit,
        Discipline discipline,
        Underworld underworld) {

    /**
     * Four-argument form for callers without pursuit, discipline or underworld sections; those
     * take their PLAN values, the same defaults the codec uses when the fields are missing.
     */
    public CrimeRules(Tiers tiers, Map<String, Crime> crimes, Witness witness, Law law) {
        this(tiers, crimes, witness, law, Pursuit.PLAN, Discipline.PLAN, Underworld.PLAN);
    }

    /**
     * Like the four-argument form, but keeps the given pursuit and defaults only discipline and
     * underworld.
     */
    public CrimeRules(Tiers tiers, Map<String, Crime> crimes, Witness witness, Law law, Pursuit pursuit) {
        this(tiers, crimes, witness, law, pursuit, Discipline.PLAN, Underworld.PLAN);
    }

    /**
     * Jail and merit tuning. The codec bounds submitFactor to 0.1–1, so giving oneself up can
     * shorten a sentence but never lengthen it.
     */
    public record Discipline(float wallFactor, float meritShare, float cultMeritShare,
                             float reliefPerMinute, int counselTicks, float submitFactor) {

        /**
         * All six fields are required, and a value outside its range fails the decode. A missing
         * "discipline" object is replaced whole by PLAN; a partial object is not merged with it.
         */
        static final Codec<Discipline> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0.1f, 10.0f).fieldOf("wall_factor").forGetter(Discipline::wallFactor),
                Codec.floatRange(0.0f, 10.0f).fieldOf("merit_share").forGetter(Discipline::meritShare),
                Codec.floatRange(0.0f, 10.0f).fieldOf("cult_merit_share").forGetter(Discipline::cultMeritShare),
                Codec.floatRange(0.0f, 100.0f).fieldOf("relief_per_minute").forGetter(Discipline::reliefPerMinute),
                Codec.intRange(200, 72000).fieldOf("counsel_ticks").forGetter(Discipline::counselTicks),
                Codec.floatRange(0.1f, 1.0f).fieldOf("submit_factor").forGetter(Discipline::submitFactor)
        ).apply(i, Discipline::new)));

        /**
         * counselTicks of 3600 is three minutes at the usual 20 game ticks a second.
         */
        public static final Discipline PLAN = new Discipline(1.5f, 0.1f, 0.2f, 3.0f, 3600, 0.67f);

        /** Jail minutes scaled by the wall factor, reduced by the submit factor when he gave himself up; at least 1. */
        public int minutes(Law.Jail jail, int taels, boolean submitted) {
            // With PLAN values (jail 25 taels a minute, 3–20 minutes, wall factor 1.5), 100 taels
            // gives 4 jail minutes, then 6.0, or 4.02 when submitted, which rounds to 4. The outer
            // max keeps the result at least 1 even for very small factors.
            return Math.max(1, Math.round(jail.minutes(taels)
                    * wallFactor * (submitted ? submitFactor : 1.0f)));
        }

        /** Merit forfeited for a bounty: the taels times the merit share (the cult share under cult law). */
        public int forfeit(int taels, boolean cultLaw) {
            // Negative taels count as 0, so the result is never negative. Under PLAN, 200 taels
            // forfeits 20 merit, or 40 under cult law.
            return Math.max(0, Math.round(Math.max(0, taels) * (cultLaw ? cultMeritShare : meritShare)));
        }
    }

    /** Fallback when no crime rules are loaded. */
    public static final CrimeRules NONE = new CrimeRules(new Tiers(1, 250, 1000), Map.of(),
            new Witness(16.0, 8.0, 8, 600, 48.0, 10, 600), Law.PLAN);

    /** Bounty thresholds of the notoriety tiers; they must rise strictly. */
    public record Tiers(int sought, int wanted, int notorious) {
        /**
         * The check passed with the codec yields null when the three thresholds rise strictly and
         * an error message otherwise. tier relies on that order to pick the highest band first.
         */
        static final Codec<Tiers> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 1_000_000).fieldOf("sought").forGetter(Tiers::sought),
                Codec.intRange(1, 1_000_000).fieldOf("wanted").forGetter(Tiers::wanted),
                Codec.intRange(1, 1_000_000).fieldOf("notorious").forGetter(Tiers::notorious)
        ).apply(i, Tiers::new)), t -> t.sought < t.wanted && t.wanted < t.notorious
                ? null : "tiers must rise: sought < wanted < notorious");
    }

    /**
     * One crime's bounty rule. cult and cultValueShare are optional overrides used only under cult
     * law. value_share and min default to 0 when omitted.
     */
    public record Crime(int bounty, Optional<Integer> cult, float valueShare,
                        Optional<Float> cultValueShare, int min) {

        /**
         * optionalFieldOf with a default fills value_share and min. Without a default, cult and
         * cult_value_share decode to an empty Optional when absent.
         */
        static final Codec<Crime> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 100_000).fieldOf("bounty").forGetter(Crime::bounty),
                Codec.intRange(0, 100_000).optionalFieldOf("cult").forGetter(Crime::cult),
                Codec.floatRange(0.0f, 10.0f).optionalFieldOf("value_share", 0.0f).forGetter(Crime::valueShare),
                Codec.floatRange(0.0f, 10.0f).optionalFieldOf("cult_value_share").forGetter(Crime::cultValueShare),
                Codec.intRange(0, 100_000).optionalFieldOf("min", 0).forGetter(Crime::min)
        ).apply(i, Crime::new)));

        /** Flat bounty plus a share of {@code value}, using the cult values under cult law; a positive total is raised to {@code min}. */
        public int bounty(boolean cultLaw, int value) {
            // Under cult law the cult bounty wins if present; otherwise the ordinary bounty is
            // used.
            int base = cultLaw ? cult.orElse(bounty) : bounty;
            // The share falls back on its own, so a crime may override the cult bounty but not the
            // cult share, or the reverse.
            float share = cultLaw ? cultValueShare.orElse(valueShare) : valueShare;
            // A negative value counts as 0, so only the flat base can make the total zero.
            // Math.round on a float yields an int here.
            int total = base + Math.round(share * Math.max(0, value));
            // min lifts only a positive total. With bounty 10, share 0.5, min 25 and value 20, the
            // total is 20 and becomes 25. A total of 0 stays 0.
            return total <= 0 ? 0 : Math.max(min, total);
        }
    }

    /**
     * Witness distances and timings. light is bounded to 0–15, the span of Minecraft light levels.
     */
    public record Witness(double range, double nightRange, int light, int reportTicks,
                          double guardReach, int scanGap, int assaultGap) {
        /**
         * Every field is required. Witness has no PLAN fallback, so a loaded rule set must always
         * carry it; NONE builds its own values.
         */
        static final Codec<Witness> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.doubleRange(1, 64).fieldOf("range").forGetter(Witness::range),
                Codec.doubleRange(1, 64).fieldOf("night_range").forGetter(Witness::nightRange),
                Codec.intRange(0, 15).fieldOf("light").forGetter(Witness::light),
                Codec.intRange(0, 12_000).fieldOf("report_ticks").forGetter(Witness::reportTicks),
                Codec.doubleRange(1, 128).fieldOf("guard_reach").forGetter(Witness::guardReach),
                Codec.intRange(1, 200).fieldOf("scan_gap").forGetter(Witness::scanGap),
                Codec.intRange(0, 12_000).fieldOf("assault_gap").forGetter(Witness::assaultGap)
        ).apply(i, Witness::new)));
    }

    /**
     * The magistrate's law settings. cangueMinutes is a plain integer, while the other members are
     * nested records with their own codecs.
     */
    public record Law(Confront confront, Jail jail, Persuade persuade, Bribe bribe,
                      Rank rank, Duel duel, int cangueMinutes, Rod rod, Decay decay) {

        /**
         * All nine members are required inside a "law" object. When "law" is absent the whole PLAN
         * is used instead.
         */
        static final Codec<Law> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Confront.CODEC.fieldOf("confront").forGetter(Law::confront),
                Jail.CODEC.fieldOf("jail").forGetter(Law::jail),
                Persuade.CODEC.fieldOf("persuade").forGetter(Law::persuade),
                Bribe.CODEC.fieldOf("bribe").forGetter(Law::bribe),
                Rank.CODEC.fieldOf("rank").forGetter(Law::rank),
                Duel.CODEC.fieldOf("duel").forGetter(Law::duel),
                Codec.intRange(1, 600).fieldOf("cangue_minutes").forGetter(Law::cangueMinutes),
                Rod.CODEC.fieldOf("rod").forGetter(Law::rod),
                Decay.CODEC.fieldOf("decay").forGetter(Law::decay)
        ).apply(i, Law::new)));

        /**
         * Default law. For example, Jail(25, 3, 20, 10) means 25 taels per minute, 3 to 20
         * minutes, and 10 as the seal-after value. Persuade gives "respected" +0.35 and "hated"
         * −0.5 on top of a base of 0.20.
         */
        public static final Law PLAN = new Law(
                new Confront(16, 3.5, 1200, 60, 2400, 24),
                new Jail(25, 3, 20, 10),
                new Persuade(0.20f, Map.of("revered", 0.5f, "respected", 0.35f,
                        "known", 0.15f, "distrusted", -0.15f, "hated", -0.5f, "nemesis", -1.0f),
                        0.15f, 0.05f, 0.9f),
                new Bribe(1.5f, "murimcraft:black_path", "bribe_guards"),
                new Rank(Map.of(
                        "heavenly_demon", "hall_master",
                        "namgung", "clan_elder",
                        "shaolin", "temple_hall_master",
                        "murim_alliance", "alliance_elder"
                ), "elder", 7, 1000),
                new Duel(1, 2400, 24),
                5,
                new Rod(0.35f, 0.30f),
                new Decay(0.10f, 5)
        );

        /**
         * The data keys differ from the component names: again_ticks, yield_ticks and hunt_ticks
         * fill again, yield and hunt.
         */
        public record Confront(double sight, double talk, int again, int yield, int hunt, double alarm) {

            /**
             * Declares the accessor for the component named yield explicitly. Java's grammar
             * rejects an unqualified call to yield(), so callers must qualify it.
             */
            public int yield() { return yield; }

            /**
             * The hunt tick bound starts at 20 and the talk bound at 1, so neither can be zero.
             */
            static final Codec<Confront> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.doubleRange(2, 64).fieldOf("sight").forGetter(Confront::sight),
                    Codec.doubleRange(1, 16).fieldOf("talk").forGetter(Confront::talk),
                    Codec.intRange(0, 72_000).fieldOf("again_ticks").forGetter(Confront::again),
                    Codec.intRange(1, 1200).fieldOf("yield_ticks").forGetter(Confront::yield),
                    Codec.intRange(20, 72_000).fieldOf("hunt_ticks").forGetter(Confront::hunt),
                    Codec.doubleRange(1, 96).fieldOf("alarm").forGetter(Confront::alarm)
            ).apply(i, Confront::new)));
        }

        /**
         * Converts a bounty into jail minutes; sealAfterMinutes may be 0, unlike the other three
         * fields.
         */
        public record Jail(int taelsPerMinute, int minMinutes, int maxMinutes, int sealAfterMinutes) {

            /**
             * The check rejects min_minutes above max_minutes. Math.clamp in minutes throws when
             * its lower bound exceeds its upper, so this check keeps that call valid.
             */
            static final Codec<Jail> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.intRange(1, 100_000).fieldOf("taels_per_minute").forGetter(Jail::taelsPerMinute),
                    Codec.intRange(1, 600).fieldOf("min_minutes").forGetter(Jail::minMinutes),
                    Codec.intRange(1, 600).fieldOf("max_minutes").forGetter(Jail::maxMinutes),
                    Codec.intRange(0, 600).fieldOf("seal_after_minutes").forGetter(Jail::sealAfterMinutes)
            ).apply(i, Jail::new)), j -> j.minMinutes <= j.maxMinutes ? null : "jail: min_minutes > max_minutes");

            /** Sentence for {@code taels}: one minute per {@code taelsPerMinute}, rounded up and
             *  clamped to the min/max minutes. */
            public int minutes(int taels) {
                // Division is done in double and rounded up, so 26 taels at 25 per minute is 1.04,
                // which becomes 2 minutes. Negative taels count as 0.
                int m = (int) Math.ceil((double) Math.max(0, taels) / taelsPerMinute);
                // With PLAN bounds, 0 taels still gives 3 minutes, and 1000 taels (40 minutes) is
                // cut to 20.
                return Math.clamp(m, minMinutes, maxMinutes);
            }
        }

        /** Persuasion chance: base plus standing, epithet and realm-gap terms, clamped to
         *  {@code [0, max]}. */
        public record Persuade(float base, Map<String, Float> standing, float epithet,
                               float realmStep, float max) {

            /**
             * Standing keys are free strings; each weight lies in −1 to 1.
             */
            static final Codec<Persuade> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.floatRange(-1, 1).fieldOf("base").forGetter(Persuade::base),
                    Codec.unboundedMap(Codec.STRING, Codec.floatRange(-1, 1))
                            .fieldOf("standing").forGetter(Persuade::standing),
                    Codec.floatRange(0, 1).fieldOf("epithet").forGetter(Persuade::epithet),
                    Codec.floatRange(0, 1).fieldOf("realm_step").forGetter(Persuade::realmStep),
                    Codec.floatRange(0, 1).fieldOf("max").forGetter(Persuade::max)
            ).apply(i, Persuade::new)));

            /**
             * Adds the standing weight, the epithet bonus and realmStep times realmGap to the
             * base, then clamps the sum.
             */
            public float chance(String standingTier, boolean hasEpithet, int realmGap) {
                // An unknown standing tier adds 0. A negative realmGap lowers the chance. With
                // PLAN, "respected", an epithet and a gap of 2 give 0.2 + 0.35 + 0.15 + 0.1 = 0.8.
                float c = base + standing.getOrDefault(standingTier, 0f)
                        + (hasEpithet ? epithet : 0f) + realmStep * realmGap;
                // The lower bound is 0, so "nemesis" (0.2 − 1.0 = −0.8) yields 0. max is at least
                // 0 by its codec range, so the clamp bounds stay ordered.
                return Math.clamp(c, 0f, max);
            }

        }

        /**
         * employer and perk are decoded as plain strings with no further checks here.
         */
        public record Bribe(float factor, String employer, String perk) {

            /**
             * factor is bounded 0–10; a factor of 0 makes every bribe cost 0.
             */
            static final Codec<Bribe> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.floatRange(0, 10).fieldOf("factor").forGetter(Bribe::factor),
                    Codec.STRING.fieldOf("employer").forGetter(Bribe::employer),
                    Codec.STRING.fieldOf("perk").forGetter(Bribe::perk)
            ).apply(i, Bribe::new)));

            public int cost(int taels) {
                // Rounds up, so at PLAN's 1.5 a 15-tael bounty costs 22.5, which becomes 23.
                return (int) Math.ceil((double) taels * factor);
            }

        }

        /**
         * Maps a jurisdiction to a rank name, with defaultRank for the rest. days is bounded 0–365
         * and below 1–1,000,000.
         */
        public record Rank(Map<String, String> ranks, String defaultRank, int days, int below) {

            static final Codec<Rank> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("ranks").forGetter(Rank::ranks),
                    Codec.STRING.fieldOf("default_rank").forGetter(Rank::defaultRank),
                    Codec.intRange(0, 365).fieldOf("days").forGetter(Rank::days),
                    Codec.intRange(1, 1_000_000).fieldOf("below").forGetter(Rank::below)
            ).apply(i, Rank::new)));

            /** The rank named for {@code jurisdiction}, or the default rank. */
            public String lowest(String jurisdiction) {
                // A jurisdiction missing from the map, such as one not listed under PLAN, gets
                // "elder" under PLAN.
                return ranks.getOrDefault(jurisdiction, defaultRank);
            }
        }

        /**
         * Duel timing: ticks lies in 200–72,000 and range in 4–96.
         */
        public record Duel(int days, int ticks, double range) {
            static final Codec<Duel> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.intRange(0, 365).fieldOf("days").forGetter(Duel::days),
                    Codec.intRange(200, 72000).fieldOf("ticks").forGetter(Duel::ticks),
                    Codec.doubleRange(4, 96).fieldOf("range").forGetter(Duel::range)
            ).apply(i, Duel::new)));
        }

        /**
         * Both values are probabilities or fractions bounded to 0–1.
         */
        public record Rod(float injuryChance, float severity) {

            static final Codec<Rod> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.floatRange(0, 1).fieldOf("injury_chance").forGetter(Rod::injuryChance),
                    Codec.floatRange(0, 1).fieldOf("severity").forGetter(Rod::severity)
            ).apply(i, Rod::new)));

        }

        /**
         * share is bounded 0–1; floor is an integer from 0 to 100,000.
         */
        public record Decay(float share, int floor) {

            static final Codec<Decay> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.floatRange(0, 1).fieldOf("share").forGetter(Decay::share),
                    Codec.intRange(0, 100_000).fieldOf("floor").forGetter(Decay::floor)
            ).apply(i, Decay::new)));

        }
    }

    /**
     * Pursuit tuning. All five fields are required inside the object; a missing "pursuit" uses
     * PLAN whole.
     */
    public record Pursuit(int allianceWide, Hunters hunters, Escalate escalate,
                          int grievanceTaels, float warCrimeScore) {

        static final Codec<Pursuit> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 1_000_000).fieldOf("alliance_wide").forGetter(Pursuit::allianceWide),
                Hunters.CODEC.fieldOf("hunters").forGetter(Pursuit::hunters),
                Escalate.CODEC.fieldOf("escalate").forGetter(Pursuit::escalate),
                Codec.intRange(1, 1_000_000).fieldOf("grievance_taels").forGetter(Pursuit::grievanceTaels),
                Codec.floatRange(0, 100).fieldOf("war_crime_score").forGetter(Pursuit::warCrimeScore)
        ).apply(i, Pursuit::new)));

        /**
         * Default pursuit: alliance-wide at 1000, grievance at 100 taels, war-crime score 1.0.
         */
        public static final Pursuit PLAN = new Pursuit(1000,
                new Hunters(0.35f, 2, 5, 1000, 2000, 1.2f, 6000, 3, 3),
                new Escalate(1000, 2000, 64, 100),
                100, 1.0f);

        /**
         * Hunter party rules. The member counts min, max and deserters are each bounded 1–8.
         */
        public record Hunters(float chance, int min, int max, int perTaels, int realmPer, float payFactor, int lifetime,
                              int deserterDays, int deserters) {

            /**
             * The check rejects min above max. That keeps the Math.clamp in size from throwing.
             */
            static final Codec<Hunters> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.floatRange(0, 1).fieldOf("chance").forGetter(Hunters::chance),
                    Codec.intRange(1, 8).fieldOf("min").forGetter(Hunters::min),
                    Codec.intRange(1, 8).fieldOf("max").forGetter(Hunters::max),
                    Codec.intRange(1, 1_000_000).fieldOf("per_taels").forGetter(Hunters::perTaels),
                    Codec.intRange(1, 1_000_000).fieldOf("realm_per_taels").forGetter(Hunters::realmPer),
                    Codec.floatRange(1, 10).fieldOf("pay_factor").forGetter(Hunters::payFactor),
                    Codec.intRange(200, 72_000).fieldOf("lifetime_ticks").forGetter(Hunters::lifetime),
                    Codec.intRange(1, 365).fieldOf("deserter_days").forGetter(Hunters::deserterDays),
                    Codec.intRange(1, 8).fieldOf("deserters").forGetter(Hunters::deserters)
            ).apply(i, Hunters::new)), h -> h.min <= h.max ? null : "hunters: min > max");

            /** Party size: {@code min}, plus one per {@code perTaels} above {@code from}, clamped to
             *  {@code [min, max]}. */
            public int size(int taels, int from) {
                // Integer division counts whole steps above from. With PLAN (min 2, max 5, 1000
                // per step), 3500 taels from 1000 is 2 + 2 = 4, and 9000 taels would be 10,
                // clamped to 5.
                return Math.clamp(min + Math.max(0, taels - from) / perTaels, min, max);
            }

            /** Realm offset of the hunters: one per {@code realmPer} taels above {@code from}, at most 2. */
            public int realmOffset(int taels, int from) {
                // With PLAN's 2000, 2500 taels above from gives 1. Anything at or below from gives
                // 0.
                return Math.clamp(Math.max(0, taels - from) / realmPer, 0, 2);
            }

            /** {@code pay_factor} times the taels, rounded up and capped at {@link Integer#MAX_VALUE}. */
            public int price(int taels) {
                // Subtracting 1.0E-4 stops float error from rounding up: 1.2f is slightly above
                // 1.2, so 100 taels gives 120.0000048, which would ceil to 121 without the
                // subtraction and gives 120 with it. The long cast and min cap huge products at
                // Integer.MAX_VALUE.
                return (int) Math.min(Integer.MAX_VALUE, (long) Math.ceil((double) taels * payFactor - 1.0E-4));
            }
        }

        /**
         * Escalation thresholds. every is bounded to at least 20 ticks and reach to 8–128.
         */
        public record Escalate(int captainFrom, int elderFrom, double reach, int every) {

            static final Codec<Escalate> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.intRange(1, 1_000_000).fieldOf("captain_from").forGetter(Escalate::captainFrom),
                    Codec.intRange(1, 1_000_000).fieldOf("elder_from").forGetter(Escalate::elderFrom),
                    Codec.doubleRange(8, 128).fieldOf("reach").forGetter(Escalate::reach),
                    Codec.intRange(20, 72_000).fieldOf("every_ticks").forGetter(Escalate::every)
            ).apply(i, Escalate::new)));

        }
    }

    /**
     * Underworld tuning. bribeShare, safeHouse and jailbreak are optional in data.
     */
    public record Underworld(Fence fence, Mask mask, Pickpocket pickpocket, float payoff,
                             float bribeShare, SafeHouse safeHouse, Jailbreak jailbreak) {

        /**
         * Four-argument form giving bribeShare 0.5 and the SafeHouse and Jailbreak PLANs, the same
         * defaults the codec uses.
         */
        public Underworld(Fence fence, Mask mask, Pickpocket pickpocket, float payoff) {
            this(fence, mask, pickpocket, payoff, 0.5f, SafeHouse.PLAN, Jailbreak.PLAN);
        }

        public record SafeHouse(int coolTicks) {

            /**
             * 1200 ticks is one minute at 20 ticks a second.
             */
            public static final SafeHouse PLAN = new SafeHouse(1200);

            static final Codec<SafeHouse> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.intRange(0, 72_000).fieldOf("cool_ticks").forGetter(SafeHouse::coolTicks)
            ).apply(i, SafeHouse::new)));
        }

        /**
         * rank is bounded 0–10 and fee 0–10; minFee sets the lowest price.
         */
        public record Jailbreak(int rank, int afterTicks, float fee, int minFee) {

            /**
             * Default jailbreak: rank 2, 1200 ticks, fee 0.5, minimum 20 taels.
             */
            public static final Jailbreak PLAN = new Jailbreak(2, 1200, 0.5f, 20);

            static final Codec<Jailbreak> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.intRange(0, 10).fieldOf("rank").forGetter(Jailbreak::rank),
                    Codec.intRange(0, 72_000).fieldOf("after_ticks").forGetter(Jailbreak::afterTicks),
                    Codec.floatRange(0, 10).fieldOf("fee").forGetter(Jailbreak::fee),
                    Codec.intRange(0, 100_000).fieldOf("min_fee").forGetter(Jailbreak::minFee)
            ).apply(i, Jailbreak::new)));

            /** The fee times the taels, rounded up, but never below {@code minFee}. */
            public int price(int taels) {
                // With PLAN, 30 taels gives 15, raised to 20, and 100 taels gives 50. Negative
                // taels count as 0, so the result is never below minFee.
                return Math.max(minFee, (int) Math.ceil((double) Math.max(0, taels) * fee));
            }
        }

        /** The bribe share of the taels, rounded down. */
        public int bribeCut(int taels) {
            // Rounds down, so 75 taels at the default 0.5 share gives 37. Negative taels give 0.
            return (int) Math.floor((double) Math.max(0, taels) * bribeShare);
        }

        /**
         * Shares are fractions in 0–1. pointsPerTaels is at least 1; pointsPerDay may be 0.
         */
        public record Fence(float share, float perkShare, float launder, int pointsPerTaels, int pointsPerDay) {

            static final Codec<Fence> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.floatRange(0, 1).fieldOf("share").forGetter(Fence::share),
                    Codec.floatRange(0, 1).fieldOf("perk_share").forGetter(Fence::perkShare),
                    Codec.floatRange(0, 1).fieldOf("launder").forGetter(Fence::launder),
                    Codec.intRange(1, 1_000_000).fieldOf("points_per_taels").forGetter(Fence::pointsPerTaels),
                    Codec.intRange(0, 100).fieldOf("points_per_day").forGetter(Fence::pointsPerDay)
            ).apply(i, Fence::new)));
        }

        /**
         * witnessFactor has a floor of 0.05, so it never reaches zero.
         */
        public record Mask(float witnessFactor, int price) {

            static final Codec<Mask> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.floatRange(0.05f, 1.0f).fieldOf("witness_factor").forGetter(Mask::witnessFactor),
                    Codec.intRange(0, 100_000).fieldOf("price").forGetter(Mask::price)
            ).apply(i, Mask::new)));
        }

        /**
         * All chances lie in 0–1; minTaels and maxTaels are each bounded 0–10,000 and are not
         * cross-checked.
         */
        public record Pickpocket(float base, float behind, float perRank, float max, int minTaels, int maxTaels,
                                 float trinket) {

            static final Codec<Pickpocket> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.floatRange(0, 1).fieldOf("base").forGetter(Pickpocket::base),
                    Codec.floatRange(0, 1).fieldOf("behind").forGetter(Pickpocket::behind),
                    Codec.floatRange(0, 1).fieldOf("per_rank").forGetter(Pickpocket::perRank),
                    Codec.floatRange(0, 1).fieldOf("max").forGetter(Pickpocket::max),
                    Codec.intRange(0, 10_000).fieldOf("min_taels").forGetter(Pickpocket::minTaels),
                    Codec.intRange(0, 10_000).fieldOf("max_taels").forGetter(Pickpocket::maxTaels),
                    Codec.floatRange(0, 1).fieldOf("trinket").forGetter(Pickpocket::trinket)
            ).apply(i, Pickpocket::new)));

            /** Base chance, plus the bonus from behind and per rank, capped at {@code max}. */
            public float chance(boolean fromBehind, int rank) {
                // rank below 0 counts as 0. There is no lower clamp, but every term is
                // non-negative. With PLAN, from behind at rank 3 gives 0.3 + 0.3 + 0.15 = 0.75,
                // under the 0.9 cap.
                return Math.min(max, base + (fromBehind ? behind : 0.0f) + perRank * Math.max(0, rank));
            }
        }

        /**
         * fence, mask, pickpocket and payoff are required. The other three default to the same
         * values the four-argument constructor uses, so both paths agree.
         */
        static final Codec<Underworld> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Fence.CODEC.fieldOf("fence").forGetter(Underworld::fence),
                Mask.CODEC.fieldOf("mask").forGetter(Underworld::mask),
                Pickpocket.CODEC.fieldOf("pickpocket").forGetter(Underworld::pickpocket),
                Codec.floatRange(0, 1).fieldOf("payoff").forGetter(Underworld::payoff),
                Codec.floatRange(0, 1).optionalFieldOf("bribe_share", 0.5f).forGetter(Underworld::bribeShare),
                SafeHouse.CODEC.optionalFieldOf("safe_house", SafeHouse.PLAN).forGetter(Underworld::safeHouse),
                Jailbreak.CODEC.optionalFieldOf("jailbreak", Jailbreak.PLAN).forGetter(Underworld::jailbreak)
        ).apply(i, Underworld::new)));

        /**
         * Built through the four-argument constructor, so bribeShare, safeHouse and jailbreak take
         * their defaults.
         */
        public static final Underworld PLAN = new Underworld(
                new Fence(0.5f, 0.65f, 0.25f, 40, 3),
                new Mask(0.5f, 30),
                new Pickpocket(0.3f, 0.3f, 0.05f, 0.9f, 2, 14, 0.3f),
                0.5f);
    }

    /**
     * Constants run from lowest to highest notoriety, matching the order of checks in tier.
     */
    public enum Tier {
        NONE, SOUGHT, WANTED, NOTORIOUS;

        /** Lowercase name of the tier. */
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Top-level codec. Each crime key must be 1–48 characters, and a decode fails if any crime
     * entry is invalid. Only tiers, crimes and witness are required.
     */
    public static final Codec<CrimeRules> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Tiers.CODEC.fieldOf("tiers").forGetter(CrimeRules::tiers),
            Codec.unboundedMap(Codec.string(1, 48), Crime.CODEC)
                    .fieldOf("crimes").forGetter(CrimeRules::crimes),
            Witness.CODEC.fieldOf("witness").forGetter(CrimeRules::witness),
            Law.CODEC.optionalFieldOf("law", Law.PLAN).forGetter(CrimeRules::law),
            Pursuit.CODEC.optionalFieldOf("pursuit", Pursuit.PLAN).forGetter(CrimeRules::pursuit),
            Discipline.CODEC.optionalFieldOf("discipline", Discipline.PLAN).forGetter(CrimeRules::discipline),
            Underworld.CODEC.optionalFieldOf("underworld", Underworld.PLAN).forGetter(CrimeRules::underworld)
    ).apply(i, CrimeRules::new)));

    /**
     * Returns the default entry of the crime-rules registry, or NONE when the registry or that
     * entry is absent.
     */
    public static CrimeRules get(RegistryAccess access) {
        // Either step can come back empty; orElse(null) turns both cases into null for the check
        // below.
        CrimeRules r = access.lookup(MurimRegistries.CRIME_RULES)
                .flatMap(reg -> reg.getOptional(MurimRegistries.DEFAULT_CRIME_RULES)).orElse(null);
        return r == null ? NONE : r;
    }

    /**
     * Checks the highest threshold first. This relies on the tiers rising strictly, which their
     * codec enforces for decoded data.
     */
    public Tier tier(int taels) {
        // With NONE's tiers (1, 250, 1000): 0 is NONE, 1 is SOUGHT, 249 is SOUGHT, 250 is WANTED,
        // and 1000 or more is NOTORIOUS.
        if (taels >= tiers.notorious) return Tier.NOTORIOUS;
        if (taels >= tiers.wanted) return Tier.WANTED;
        if (taels >= tiers.sought) return Tier.SOUGHT;
        return Tier.NONE;
    }

    /** Bounty for {@code crime}, or 0 for an unknown crime. */
    public int bounty(String crime, boolean cultLaw, int value) {
        // An unknown or null-mapped name yields 0, so callers need not check first.
        Crime c = crimes.get(crime);
        return c == null ? 0 : c.bounty(cultLaw, value);
    }
}
