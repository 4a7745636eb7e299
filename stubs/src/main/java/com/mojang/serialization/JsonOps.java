// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.math.BigDecimal;
import java.util.stream.Stream;

/** Gson trees as a DynamicOps format; map keys are written as strings. */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray out = new JsonArray();
        values.forEach(out::add);
        return out;
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject out = new JsonObject();
        entries.forEach(p -> out.add(key(p.getFirst()), p.getSecond()));
        return out;
    }

    private static String key(JsonElement key) {
        return key.isJsonPrimitive() ? key.getAsString() : key.toString();
    }

    /**
     * A boolean is an error here, unlike the library, which reads true as 1; numeric strings are
     * parsed, which the library's default instance does only when compressed.
     */
    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) {
                return DataResult.success(p.getAsNumber());
            }
            if (p.isString()) {
                // Map keys arrive as strings, so numeric keys read back from their text.
                try {
                    return DataResult.success(new BigDecimal(p.getAsString()));
                } catch (NumberFormatException e) {
                    // not a number; falls through to the error
                }
            }
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) {
                return DataResult.success(p.getAsBoolean());
            }
            if (p.isNumber()) {
                return DataResult.success(p.getAsNumber().byteValue() != 0);
            }
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) {
            return DataResult.success(p.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray a) {
            return DataResult.success(a.asList().stream());
        }
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input instanceof JsonObject o) {
            return DataResult.success(o.entrySet().stream()
                    .map(e -> Pair.of((JsonElement) new JsonPrimitive(e.getKey()), e.getValue())));
        }
        return DataResult.error(() -> "Not a json object: " + input);
    }

    @Override
    public JsonElement remove(JsonElement input, String key) {
        if (input instanceof JsonObject o) {
            JsonObject out = o.deepCopy();
            out.remove(key);
            return out;
        }
        return input;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> out, JsonElement input) {
        if (out == this) {
            @SuppressWarnings("unchecked")
            U same = (U) input;
            return same;
        }
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) {
                return out.createBoolean(p.getAsBoolean());
            }
            if (p.isNumber()) {
                return out.createNumeric(number(p.getAsNumber()));
            }
        }
        return DynamicOps.super.convertTo(out, input);
    }

    /** Gson's lazily parsed numbers as Integer, Long or Double, so other formats pick a fitting type. */
    private static Number number(Number n) {
        // Whole values become Integer or Long and others Double, via createNumeric; the library
        // also picks byte, short and float through typed create methods, and turns 1.0 (scale 1
        // here, so Double) into an integer.
        BigDecimal d = new BigDecimal(n.toString());
        if (d.scale() <= 0) {
            try {
                long l = d.longValueExact();
                return l == (int) l ? (Number) (int) l : (Number) l;
            } catch (ArithmeticException e) {
                return d.doubleValue();
            }
        }
        return d.doubleValue();
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
