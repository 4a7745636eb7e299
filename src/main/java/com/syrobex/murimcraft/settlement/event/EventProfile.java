package com.syrobex.murimcraft.settlement.event;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Map;

/**
 * A settlement event's tuning file: how near a player must be, how often it rolls, its weight by
 * settlement kind, its named numbers, the ledger changes of each outcome and the price it quotes.
 *
 * <p>Every field is optional, so a file with only a few numbers still decodes; missing numbers
 * fall back to the default the caller gives.
 */
public record EventProfile(int nearBlocks, int intervalMultiplier, Map<String, Integer> weights,
                           Map<String, Integer> numbers, Map<String, Map<String, Integer>> deltas,
                           String price) {

    /**
     * String keys to int values, used for weights, numbers and each outcome's deltas.
     */
    private static final Codec<Map<String, Integer>> INTS = Codec.unboundedMap(Codec.STRING, Codec.INT);

    /**
     * Defaults: nearBlocks 96, intervalMultiplier 1, empty maps and an empty price.
     */
    public static final Codec<EventProfile> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.INT.optionalFieldOf("nearBlocks", 96).forGetter(EventProfile::nearBlocks),
                    Codec.INT.optionalFieldOf("intervalMultiplier", 1).forGetter(EventProfile::intervalMultiplier),
                    INTS.optionalFieldOf("weights", Map.of()).forGetter(EventProfile::weights),
                    INTS.optionalFieldOf("numbers", Map.of()).forGetter(EventProfile::numbers),
                    Codec.unboundedMap(Codec.STRING, INTS).optionalFieldOf("deltas", Map.of())
                            .forGetter(EventProfile::deltas),
                    Codec.STRING.optionalFieldOf("price", "").forGetter(EventProfile::price))
            .apply(i, EventProfile::new));

    /** A named number, or the fallback when the file does not set it. */
    public int number(String key, int fallback) {
        return numbers.getOrDefault(key, fallback);
    }

    /** The change to a ledger field ({@code "population"}, {@code "morale"}, ...) an outcome brings; 0 when unset. */
    public int delta(EventOutcome outcome, String key) {
        // Keyed by the outcome's lower-case name, such as "victory"; an unset outcome or field
        // gives 0.
        return deltas.getOrDefault(outcome.name().toLowerCase(Locale.ROOT), Map.of()).getOrDefault(key, 0);
    }

    /** This event's weight for a settlement kind, keyed by the kind's name; 0 when unset. */
    public int weight(SettlementKind kind) {
        // The kind's exact name is the key, such as "VILLAGE"; a negative weight counts as 0.
        return Math.max(0, weights.getOrDefault(kind.name(), 0));
    }
}
