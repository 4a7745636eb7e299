package com.syrobex.murimcraft.realm.decree;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.realm.RealmRules;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The catalogue of a faction's decrees, read from the {@code "decrees"} section of its realm rules.
 *
 * <p>No {@code decrees} section means no decrees: there is no built-in table to fall back to.
 */
public record DecreeRules(String title, int meritTaels, List<Decree> decrees, Ai ai) {

    /**
     * What a decree in force changes: multipliers that default to 1.0 and shifts that default to 0, so an
     * absent effect changes nothing.
     */
    public record Effects(double tax, double rations, int loyalty, double recruit, double armyUpkeep, int morale) {
        /**
         * The identity effect: an absent effects block leaves every figure as it was.
         */
        public static final Effects NONE = new Effects(1.0, 1.0, 0, 1.0, 1.0, 0);

        /**
         * Multipliers are bounded to 0-10 and shifts to -100..100; a value outside these fails the
         * parse of the whole section.
         */
        static final Codec<Effects> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.doubleRange(0.0, 10.0).optionalFieldOf("tax", 1.0).forGetter(Effects::tax),
                Codec.doubleRange(0.0, 10.0).optionalFieldOf("rations", 1.0).forGetter(Effects::rations),
                Codec.intRange(-100, 100).optionalFieldOf("loyalty", 0).forGetter(Effects::loyalty),
                Codec.doubleRange(0.0, 10.0).optionalFieldOf("recruit", 1.0).forGetter(Effects::recruit),
                Codec.doubleRange(0.0, 10.0).optionalFieldOf("army_upkeep", 1.0).forGetter(Effects::armyUpkeep),
                Codec.intRange(-100, 100).optionalFieldOf("morale", 0).forGetter(Effects::morale)
        ).apply(i, Effects::new));
    }

    /** One decree: what it costs in taels or merit, how long it stands, and what it changes. */
    public record Decree(String id, String name, int days, int taels, int merit, boolean major, Effects effects) {

        /**
         * days must be 1 to 365; id and name are required, everything else defaults to free, minor
         * and without effect.
         */
        static final Codec<Decree> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Decree::id),
                Codec.STRING.fieldOf("name").forGetter(Decree::name),
                Codec.intRange(1, 365).fieldOf("days").forGetter(Decree::days),
                Codec.intRange(0, 10_000_000).optionalFieldOf("taels", 0).forGetter(Decree::taels),
                Codec.intRange(0, 1_000_000).optionalFieldOf("merit", 0).forGetter(Decree::merit),
                Codec.BOOL.optionalFieldOf("major", false).forGetter(Decree::major),
                Effects.CODEC.optionalFieldOf("effects", Effects.NONE).forGetter(Decree::effects)
        ).apply(i, Decree::new));
    }

    /**
     * The steward's choices — {@code "decrees":{"ai":{...}}} in the rules file: which decree answers hunger,
     * war and unrest. Empty ids and {@link #NONE} leave him idle.
     */
    public record Ai(String hunger, String war, String unrest, double storeDays, int unrestLoyalty, int reserveTaels) {
        /**
         * All three ids empty, so stewardChoice always returns "" for NONE whatever the other
         * numbers.
         */
        public static final Ai NONE = new Ai("", "", "", 0, 0, 0);

        /**
         * Unlike NONE, a present but partial ai block defaults to 3 store days, loyalty 40 and a
         * 5000-tael reserve.
         */
        static final Codec<Ai> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("hunger", "").forGetter(Ai::hunger),
                Codec.STRING.optionalFieldOf("war", "").forGetter(Ai::war),
                Codec.STRING.optionalFieldOf("unrest", "").forGetter(Ai::unrest),
                Codec.doubleRange(0, 365).optionalFieldOf("store_days", 3.0).forGetter(Ai::storeDays),
                Codec.intRange(0, 100).optionalFieldOf("unrest_loyalty", 40).forGetter(Ai::unrestLoyalty),
                Codec.intRange(0, 10_000_000).optionalFieldOf("reserve_taels", 5000).forGetter(Ai::reserveTaels)
        ).apply(i, Ai::new));
    }

    /**
     * The list lives under "catalogue"; an absent one means no decrees, and the title defaults
     * when unnamed.
     */
    static final Codec<DecreeRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("title", "Heavenly Demon").forGetter(DecreeRules::title),
            Codec.intRange(0, 1_000_000).optionalFieldOf("merit_taels", 10).forGetter(DecreeRules::meritTaels),
            Decree.CODEC.listOf().optionalFieldOf("catalogue", List.of()).forGetter(DecreeRules::decrees),
            Ai.CODEC.optionalFieldOf("ai", Ai.NONE).forGetter(DecreeRules::ai)
    ).apply(i, DecreeRules::new));

    /**
     * Duplicate ids are rejected outright, since decree(id) would return only the first. The list
     * is then copied so the record's list cannot be changed afterwards.
     */
    public DecreeRules {
        Map<String, Decree> seen = new LinkedHashMap<>();
        for (Decree d : decrees) {
            if (seen.put(d.id(), d) != null)
                throw new IllegalArgumentException("realm_rules decrees: " + d.id() + " twice");
        }
        decrees = List.copyOf(decrees);
    }

    /**
     * Any codec error becomes an IllegalStateException, so a bad section fails loudly rather than
     * yielding a partial catalogue.
     */
    public static DecreeRules parse(JsonElement json) {
        return CODEC.parse(JsonOps.INSTANCE, json)
                .getOrThrow(m -> new IllegalStateException("realm_rules decrees: " + m));
    }

    /**
     * Parsing an empty object gives every default: no decrees and an idle steward.
     */
    public static final DecreeRules NONE = parse(new JsonObject());

    private static final Map<String, DecreeRules> CACHE = new ConcurrentHashMap<>();

    /** A faction's parsed decrees — {@link #NONE} when its file carries no {@code "decrees"} section. */
    public static DecreeRules of(String faction) {
        // Each faction is parsed once and kept for the process's lifetime; later edits to the
        // rules file are not seen here. A parse error is thrown to the caller and nothing is
        // cached for that faction.
        return CACHE.computeIfAbsent(faction,
                f -> RealmRules.section(f, "decrees").map(DecreeRules::parse).orElse(NONE));
    }

    /**
     * A linear search in catalogue order; an empty result is what an unknown id looks like to
     * callers.
     */
    public Optional<Decree> decree(String id) {
        for (Decree d : decrees) if (d.id().equals(id)) return Optional.of(d);
        return Optional.empty();
    }
}
