// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Plain Java values as a DynamicOps format: Number, Boolean, String, List and Map. */
public class JavaOps implements DynamicOps<Object> {
    public static final JavaOps INSTANCE = new JavaOps();
    /** The empty value. */
    private static final Object EMPTY = new Object() {
        @Override
        public String toString() {
            return "empty";
        }
    };

    protected JavaOps() {
    }

    @Override
    public Object empty() {
        return EMPTY;
    }

    @Override
    public Object createNumeric(Number value) {
        return value;
    }

    @Override
    public Object createBoolean(boolean value) {
        return value;
    }

    @Override
    public Object createString(String value) {
        return value;
    }

    @Override
    public Object createList(Stream<Object> values) {
        return values.toList();
    }

    @Override
    public Object createMap(Stream<Pair<Object, Object>> entries) {
        Map<Object, Object> out = new LinkedHashMap<>();
        entries.forEach(p -> out.put(p.getFirst(), p.getSecond()));
        return out;
    }

    @Override
    public DataResult<Number> getNumberValue(Object input) {
        return input instanceof Number n ? DataResult.success(n) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Object input) {
        if (input instanceof Boolean b) {
            return DataResult.success(b);
        }
        return input instanceof Number n ? DataResult.success(n.byteValue() != 0)
                : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Object input) {
        return input instanceof String s ? DataResult.success(s) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Object>> getStream(Object input) {
        return input instanceof List<?> l ? DataResult.success(l.stream().map(o -> (Object) o))
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Stream<Pair<Object, Object>>> getMapValues(Object input) {
        return input instanceof Map<?, ?> m
                ? DataResult.success(m.entrySet().stream().map(e -> Pair.of((Object) e.getKey(), (Object) e.getValue())))
                : DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public Object remove(Object input, String key) {
        if (input instanceof Map<?, ?> m) {
            Map<Object, Object> out = new LinkedHashMap<>(m);
            out.remove(key);
            return out;
        }
        return input;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> out, Object input) {
        if (input instanceof Boolean b) {
            return out.createBoolean(b);
        }
        return DynamicOps.super.convertTo(out, input);
    }

    @Override
    public String toString() {
        return "Java";
    }
}
