/*
 * Decodes how an element looks: a colour palette, material tuning values, particle layers kept as
 * an untouched JSON object, and named rider values. After decoding, problem checks that the
 * palette has exactly the four tokens, that material and rider keys come from fixed sets and that
 * layer names are lowercase letters and underscores. material then reads one tuning value with a
 * fallback.
 */
package com.syrobex.murimcraft.data;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * How an element looks: a four-colour palette, material knobs, particle layers kept as the
 * raw JSON tree, and rider values.
 */
public record ElementLook(Map<String, Integer> palette, Map<String, Float> material,
                          JsonObject particles, Map<String, Float> rider) {

    /**
     * The palette's key set must equal this set exactly, so a missing or an extra colour both
     * fail.
     */
    public static final Set<String> TOKENS = Set.of("core", "mid", "rim", "ink");
    public static final Set<String> MATERIAL_KEYS =
            Set.of("turbulence", "edge_hardness", "noise_scale", "noise_speed");

    public static final Set<String> RIDER_KEYS = Set.of("damage", "armor_ignore", "ignite",
            "slow", "slow_s", "heal", "push", "pull", "knockback", "stagger", "chain",
            "chain_range", "poison", "poison_s", "freeze", "extinguish", "needles",
            "needle_share", "no_sprint", "turn_away", "stun", "blind", "blind_chance",
            "silence", "frost_patch");

    /**
     * material values lie between -4 and 4; material, rider and particles may be left out and then
     * default to empty.
     */
    public static final Codec<ElementLook> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, DataCodecs.COLOR).fieldOf("palette").forGetter(ElementLook::palette),
            Codec.unboundedMap(Codec.STRING, Codec.floatRange(-4, 4))
                    .optionalFieldOf("material", Map.of()).forGetter(ElementLook::material),
            DataCodecs.JSON_OBJECT.optionalFieldOf("particles", new JsonObject())
                    .forGetter(ElementLook::particles),
            Codec.unboundedMap(Codec.STRING, DataCodecs.NON_NEGATIVE)
                    .optionalFieldOf("rider", Map.of()).forGetter(ElementLook::rider)
    ).apply(i, ElementLook::new)), ElementLook::problem);

    /**
     * Runs the checks in order and returns the first failure message, or null when all pass.
     */
    private @Nullable String problem() {
        if (!palette.keySet().equals(TOKENS)) return "palette needs exactly core, mid, rim and ink";
        for (var key : material.keySet()) if (!MATERIAL_KEYS.contains(key)) return "Unknown material key '" + key + "'";
        for (var key : rider.keySet()) if (!RIDER_KEYS.contains(key)) return "Unknown rider key '" + key + "'";
        // "fire_ring" passes, while "Fire" or "ring2" is rejected.
        for (var key : particles.keySet())
            if (!key.matches("[a-z_]+")) return "Layer name must be [a-z_]+: " + key;
        return null;
    }

    /** The material value for {@code key}, or {@code fallback} when it is not set. */
    public float material(String key, float fallback) {
        // Reads only the decoded material map, so a key left out of the file gives the fallback.
        return material.getOrDefault(key, fallback);
    }

}
