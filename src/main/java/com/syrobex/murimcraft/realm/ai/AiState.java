/*
 * Holds one faction's mutable AI memory: timestamps of past decisions, the last decision text,
 * optional overrides, sent offers and score strings. CODEC converts it to and from serialized
 * form. Callers read and write the public fields directly. Saving reads those fields through the
 * getters, and loading builds a fresh instance from the decoded values.
 */
package com.syrobex.murimcraft.realm.ai;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Per-faction AI runtime memory.
 * {@value UNSET} means "never".
 */
public final class AiState {
    /**
     * Long.MIN_VALUE marks "never" and is also what the codec supplies for any absent time field.
     * Compare a field with UNSET before subtracting it from a current day or minute, since that
     * subtraction overflows.
     */
    public static final long UNSET = Long.MIN_VALUE;
    /**
     * The getters copy the map and list when saving. enabled and difficulty pass through Optional,
     * so a null field is left out of the output and reads back as null, not as false or an empty
     * string.
     */
    public static final Codec<AiState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.optionalFieldOf("first_day", UNSET).forGetter(s -> s.firstDay),
            Codec.LONG.optionalFieldOf("last_strategic_day", UNSET).forGetter(s -> s.lastStrategicDay),
            Codec.LONG.optionalFieldOf("last_declare_day", UNSET).forGetter(s -> s.lastDeclareDay),
            Codec.LONG.optionalFieldOf("last_operational_minute", UNSET).forGetter(s -> s.lastOperationalMinute),
            Codec.STRING.optionalFieldOf("last_decision", "").forGetter(s -> s.lastDecision),
            Codec.BOOL.optionalFieldOf("enabled").forGetter(s -> Optional.ofNullable(s.enabled)),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("offers_sent", Map.of())
                    .forGetter(s -> Map.copyOf(s.offersSent)),
            // Optional so that an explicit choice is kept apart from "unset".
            Codec.STRING.optionalFieldOf("difficulty").forGetter(s -> Optional.ofNullable(s.difficulty)),
            Codec.STRING.listOf().optionalFieldOf("top_scores", List.of())
                    .forGetter(s -> List.copyOf(s.topScores)))
            .apply(i, (first, strategic, declare, minute, decision, enabled, sent, difficulty, scores) -> {
                // Decoding fills the final collections with putAll and addAll because those fields
                // cannot be reassigned.
                AiState s = new AiState();
                s.firstDay = first;
                s.lastStrategicDay = strategic;
                s.lastDeclareDay = declare;
                s.lastOperationalMinute = minute;
                s.lastDecision = decision;
                s.enabled = enabled.orElse(null);
                s.offersSent.putAll(sent);
                s.difficulty = difficulty.orElse(null);
                s.topScores.addAll(scores);
                return s;
            }));

    /**
     * A new instance starts with every time field at UNSET, meaning no decision has been recorded
     * yet.
     */
    public long firstDay = UNSET;
    public long lastStrategicDay = UNSET;
    public long lastDeclareDay = UNSET;
    public long lastOperationalMinute = UNSET;
    public String lastDecision = "";
    /** Null when not set explicitly. */
    public Boolean enabled;
    /** Null when not set explicitly. */
    public String difficulty;
    /**
     * The list keeps insertion order. offersSent is a HashMap, so its iteration order is not kept
     * across a save and load.
     */
    public final List<String> topScores = new ArrayList<>();
    public final Map<String, Long> offersSent = new HashMap<>();
}
