/*
 * Describes how one cast looks and feels and decodes it from data. The map codec reads each field,
 * turning absent optional ones into empty Optionals, an empty params map or empty JSON objects. It
 * then hands the result to problem(), which checks the per-tier deltas. The JSON key "extends"
 * fills the parent field.
 */
package com.syrobex.murimcraft.data;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * One release form: what a cast looks and feels like. Everything optional defaults to nothing.
 *
 * <p>Params override the archetype's defaults. Tier deltas may change params, fx and feel.
 */
public record ReleaseForm(
        Optional<Identifier> path,
        ArtManual.Role role,
        Optional<Identifier> parent,
        Optional<Technique.Archetype> archetype,
        Map<String, Float> params,
        JsonObject fx,
        JsonObject feel,
        Optional<Identifier> sound,
        Optional<Float> riderWeight,
        JsonObject tiers,
        // animation overrides
        JsonObject motion
) {
    /** Params the compiler derives itself from the art's shape. */
    public static final Set<String> COMPOSE_PARAMS = Set.of("qi_weight");

    /** What a tier may change — shadows among {@link #params}, plus the two effect vocabularies. */
    public static final Set<String> TIER_KEYS = Set.of("params", "fx", "feel");

    /**
     * Params values must be non-negative; rider_weight, when present, must lie in 0..2.
     */
    public static final Codec<ReleaseForm> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.optionalFieldOf("path").forGetter(ReleaseForm::path),
            ArtManual.Role.CODEC.fieldOf("role").forGetter(ReleaseForm::role),
            Identifier.CODEC.optionalFieldOf("extends").forGetter(ReleaseForm::parent),
            Technique.Archetype.CODEC.optionalFieldOf("archetype").forGetter(ReleaseForm::archetype),
            Codec.unboundedMap(Codec.STRING, DataCodecs.NON_NEGATIVE).optionalFieldOf("params", Map.of()).forGetter(ReleaseForm::params),
            DataCodecs.JSON_OBJECT.optionalFieldOf("fx", new JsonObject()).forGetter(ReleaseForm::fx),
            DataCodecs.JSON_OBJECT.optionalFieldOf("feel", new JsonObject()).forGetter(ReleaseForm::feel),
            Identifier.CODEC.optionalFieldOf("sound").forGetter(ReleaseForm::sound),
            Codec.floatRange(0, 2).optionalFieldOf("rider_weight").forGetter(ReleaseForm::riderWeight),
            DataCodecs.JSON_OBJECT.optionalFieldOf("tiers", new JsonObject()).forGetter(ReleaseForm::tiers),
            DataCodecs.JSON_OBJECT.optionalFieldOf("motion", new JsonObject()).forGetter(ReleaseForm::motion)
        ).apply(i, ReleaseForm::new)), ReleaseForm::problem);

    /**
     * Returns a message for the first rule the tiers object breaks, or null when every tier entry
     * passes; entries are checked in the JsonObject's own key order.
     */
    private @Nullable String problem() {
        for (String tier : tiers.keySet()) {
            // A tier key counts only if SwordTier's codec accepts it as a JSON string, so the
            // accepted spellings are exactly what that codec decodes; any other key makes the
            // parse an error.
            if (SwordTier.CODEC.parse(JsonOps.INSTANCE, JsonOps.INSTANCE.createString(tier)).isError()) {
                return "Unknown tier '" + tier + "' in 'tiers'";
            }
            // The pattern binds the value as delta only when it is a JSON object; a string,
            // number, array or JSON null fails here.
            if (!(tiers.get(tier) instanceof JsonObject delta)) {
                return "Tier '" + tier + "' must be an object";
            }
            // Only a delta's top-level keys are checked; what sits inside params, fx or feel is
            // not examined here.
            for (String key : delta.keySet()) {
                if (!TIER_KEYS.contains(key)) return "Tier '" + tier + "' may only change params, fx and feel: " + key;
            }
        }
        return null;
    }
}
