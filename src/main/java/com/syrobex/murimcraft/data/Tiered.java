/*
 * Holds a value decoded once from a base JSON object and again for each sword tier, where each
 * tier's delta is merged into the JSON built up so far. Decoding removes the tiers object, checks
 * its keys against SwordTier's codec, decodes the base, then walks SwordTier.values() in order,
 * merging, calling the hook and decoding. Encoding writes back only the base and the raw deltas,
 * so byTier is rebuilt on every decode. at() then picks one decoded value by tier ordinal.
 */
package com.syrobex.murimcraft.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jspecify.annotations.Nullable;

/**
 * A value that may change per sword tier. {@code base} carries every field, and
 * {@code tiers} only writes down how fields change at each tier, as deltas merged
 * onto the previous tier in order. Nested objects merge, everything else is
 * replaced, and null is rejected: tiers only add or change.
 */
public record Tiered<T>(T base, List<T> byTier, JsonObject overrides) {
    /**
     * Null gives the base; otherwise the ordinal indexes byTier, which the decoder fills in
     * SwordTier order, so index and ordinal line up.
     */
    public T at(@Nullable SwordTier tier) {
        return tier == null ? this.base : this.byTier.get(tier.ordinal());
    }

    static final String BASE = "base";
    static final String TIERS = "tiers";

    public static <T> Tiered<T> of(T value) {
        // Repeats the value in four tier slots with no deltas, so encoding it writes just the
        // value.
        return new Tiered<>(value, List.of(value, value, value, value), new JsonObject());
    }

    public static <T> Codec<Tiered<T>> codec(Codec<T> codec) {
        return codec(codec, (merged, delta) -> {});
    }

    /**
     * The hook receives every tier's merged json, together with that tier's delta,
     * before that tier decodes.
     */
    public static <T> Codec<Tiered<T>> codec(Codec<T> codec, BiConsumer<JsonObject, JsonObject> afterMerge) {
        return new Codec<>() {
            @Override
            public <O> DataResult<Pair<Tiered<T>, O>> decode(DynamicOps<O> ops, O input) {
                // Everything below works on Gson trees, so input from other ops is converted
                // first.
                JsonElement in = input instanceof JsonElement j ? j : ops.convertTo(JsonOps.INSTANCE, input);
                if (!(in instanceof JsonObject json)) {
                    return DataResult.error(() -> "Expected an object: " + input);
                }
                // Copied so that removing tiers and merging deltas never alter the caller's input.
                var current = json.deepCopy();
                var tiers = current.remove(TIERS);
                JsonObject overrides = tiers == null ? new JsonObject()
                        : tiers instanceof JsonObject o ? o : null;
                if (overrides == null) {
                    return DataResult.error(() -> "'" + TIERS + "' must be an object");
                }
                // Keys are checked up front because the walk below only looks up known tier names,
                // so a misspelt key would otherwise be silently ignored.
                for (String key : overrides.keySet()) {
                    if (SwordTier.CODEC.parse(JsonOps.INSTANCE, JsonOps.INSTANCE.createString(key)).isError()) {
                        return DataResult.error(() -> "Unknown sword tier '" + key + "' in '" + TIERS + "'");
                    }
                }
                DataResult<T> base = decodeJson(codec, ops, current, BASE);
                T previous = base.result().orElse(null);
                var by = new ArrayList<T>();
                for (var tier : SwordTier.values()) {
                    if (previous == null) { // a base or tier that failed to decode ends the walk
                        break;
                    }
                    // A tier with no delta reuses the previous value, so with no deltas every slot
                    // holds the base. Deltas build up in current, so a later tier sees every
                    // earlier change: base {"fx":{"a":1,"b":2}} with a delta {"fx":{"b":3}}
                    // decodes that tier from {"fx":{"a":1,"b":3}}.
                    var delta = overrides.get(DataCodecs.name(tier));
                    if (delta == null) {
                        by.add(previous);
                    } else if (!(delta instanceof JsonObject d)) {
                        return DataResult.error(() -> "Tier '" + DataCodecs.name(tier) + "' must be an object");
                    } else if (hasNull(d)) {
                        return DataResult.error(() -> "Tier '" + DataCodecs.name(tier)
                                + "': null is not allowed, tiers only add or change");
                    } else {
                        merge(current, d);
                        // The hook edits current itself, after the merge and before decoding, so
                        // its changes also carry into every later tier.
                        afterMerge.accept(current, d);
                        // a tier that fails to decode becomes the overall result's error
                        var value = decodeJson(codec, ops, current, DataCodecs.name(tier));
                        previous = value.result().orElse(null);
                        if (previous == null) {
                            base = value;
                        } else {
                            by.add(previous);
                        }
                    }
                }
                // base holds either the decoded base or the first tier error, so a failure
                // anywhere makes the whole result an error; the whole input counts as consumed,
                // hence ops.empty() as the remainder.
                return base.map(b -> Pair.of(new Tiered<T>(b, List.copyOf(by), overrides.deepCopy()), ops.empty()));
            }

            @Override
            public <O> DataResult<O> encode(Tiered<T> input, DynamicOps<O> ops, O prefix) {
                DataResult<O> base = codec.encode(input.base(), ops, prefix);
                if (input.overrides().isEmpty()) {
                    return base;
                }
                // byTier is not written; only the stored deltas go back under tiers, beside the
                // base's own fields.
                return base.flatMap(b -> ops.mergeToMap(b, ops.createString(TIERS),
                        JsonOps.INSTANCE.convertTo(ops, input.overrides())));
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T, O> DataResult<T> decodeJson(Codec<T> codec, DynamicOps<O> ops, JsonObject json,
            String where) {
        // JSON-based ops take the object as is, others get it converted
        O value = ops.empty() instanceof JsonElement ? (O) json : JsonOps.INSTANCE.convertTo(ops, json);
        // Errors are prefixed with base or the tier's name to show which step failed.
        return codec.parse(ops, value).mapError(e -> where + ": " + e);
    }

    private static boolean hasNull(JsonElement e) {
        // Searches the delta at any depth, including inside arrays.
        return e.isJsonNull()
                || e.isJsonObject() && e.getAsJsonObject().asMap().values().stream().anyMatch(Tiered::hasNull)
                || e.isJsonArray() && e.getAsJsonArray().asList().stream().anyMatch(Tiered::hasNull);
    }

    static void merge(JsonObject target, JsonObject delta) {
        for (var e : delta.entrySet()) {
            var old = target.get(e.getKey());
            if (old instanceof JsonObject o && e.getValue() instanceof JsonObject d) {
                merge(o, d);
            } else {
                // Anything that is not object-into-object replaces the old value, so arrays are
                // swapped whole, never appended. The copy stops later merges, which recurse into
                // target's objects, from writing into the stored overrides.
                target.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }
}
