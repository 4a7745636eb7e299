/*
 * Shared codec helpers for the data records: range codecs, a hex colour codec, a JSON object
 * passthrough, a lowercase enum codec and a strict map-codec wrapper. strict first rejects keys
 * the map codec does not declare, then decodes, then runs an optional check whose non-null message
 * becomes the error.
 */
package com.syrobex.murimcraft.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class DataCodecs {

    private DataCodecs() {}

    public static final Codec<Float> UNIT = Codec.floatRange(0f, 1f);
    public static final Codec<Float> NON_NEGATIVE = Codec.floatRange(0f, Float.MAX_VALUE);
    /**
     * Tick counts are limited to 0..72000.
     */
    public static final Codec<Integer> TICKS = Codec.intRange(0, 72000);

    /** #RRGGBB (optional AA) hex in, packed ARGB int out; alpha 0xFF when absent. */
    public static final Codec<Integer> COLOR = Codec.STRING.comapFlatMap(s -> {
        // Only "#" followed by exactly 6 or 8 hex digits is accepted; 3-digit forms and missing
        // hashes fail.
        if (!s.matches("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})"))
            return DataResult.error(() -> "Colour must be #RRGGBB or #RRGGBBAA: " + s);
        // Parsed as a long because eight hex digits can exceed the int range.
        long v = Long.parseLong(s.substring(1), 16);
        // "#FF8800" becomes 0xFFFF8800. For "#FF880080", the trailing alpha 0x80 moves to the top
        // and v >>> 8 gives the RGB, resulting in 0x80FF8800. When encoding, an opaque colour is
        // written as six digits, so "#FF8800FF" comes back as "#FF8800".
        return DataResult.success(s.length() == 7
                ? (int) (0xFF000000L | v)
                : (int) (((v & 0xFF) << 24) | (v >>> 8)));
    }, c -> (c >>> 24) == 255
            ? String.format("#%06X", c & 0xFFFFFF)
            : String.format("#%06X%02X", c & 0xFFFFFF, c >>> 24));

    /** A free-form JSON object, passed through as data. */
    public static final Codec<JsonObject> JSON_OBJECT = Codec.PASSTHROUGH.comapFlatMap(
            d -> {
                // Input in any format is converted to Gson, so non-JSON ops also work; arrays and
                // primitives fail.
                JsonElement j = d.convert(JsonOps.INSTANCE).getValue();
                return j instanceof JsonObject o
                        ? DataResult.success(o) : DataResult.error(() -> "Expected an object: " + j);
            },
            o -> new Dynamic<>(JsonOps.INSTANCE, o));

    /** Enum as its lowercase name. */
    public static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        E[] values = type.getEnumConstants();
        // Matching is exact and case-sensitive against lowercase names, so "ORTHODOX" fails, and
        // the error lists the accepted names.
        return Codec.STRING.comapFlatMap(s -> Arrays.stream(values)
                        .filter(e -> name(e).equals(s)).findFirst()
                        .map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown "
                                + type.getSimpleName() + " '" + s + "', expected one of "
                                + Arrays.stream(values).map(DataCodecs::name).toList())),
                DataCodecs::name);
    }

    public static String name(Enum<?> e) {
        // Locale.ROOT keeps the lowercasing the same under every default locale.
        return e.name().toLowerCase(Locale.ROOT);
    }

    // ========== STRICT RECORDS ==============================================================

    /**
     * Wraps a map codec so that unknown keys fail decoding, then runs {@code check} on the decoded
     * value; a non-null result is reported as the error.
     */
    public static <T> Codec<T> strict(MapCodec<T> map, Function<T, String> check) {
        Codec<T> codec = map.codec();
        return new Codec<>() {
            @Override
            public <O> DataResult<Pair<T, O>> decode(DynamicOps<O> ops, O input) {
                // The keys the map codec declares count as known; getOrThrow throws if the ops
                // cannot render a declared key as a string.
                Set<String> known = map.keys(ops).map(k -> ops.getStringValue(k).getOrThrow()).collect(Collectors.toSet());
                // Non-string input keys are reported as '?'. When the input is not a map this step
                // finds nothing, and the wrapped decode reports the error instead.
                Optional<String> unknown = ops.getMap(input).result().flatMap(m -> m.entries()
                        .map(e -> ops.getStringValue(e.getFirst()).result().orElse("?"))
                        .filter(k -> !known.contains(k)).findFirst());
                if (unknown.isPresent())
                    return DataResult.error(() -> "Unknown field '" + unknown.get() + "'");
                // check sees only a fully decoded value; a null return means valid.
                return codec.decode(ops, input).flatMap(p -> {
                    String problem = check.apply(p.getFirst());
                    return problem == null ? DataResult.success(p) : DataResult.error(() -> problem);
                });
            }

            @Override
            public <O> DataResult<O> encode(T input, DynamicOps<O> ops, O prefix) {
                // Encoding skips both the key check and check.
                return codec.encode(input, ops, prefix);
            }
        };
    }

    public static <T> Codec<T> strict(MapCodec<T> map) {
        // Rejects unknown keys only, with no extra validation.
        return strict(map, t -> null);
    }
}
