// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * The tree format a codec writes to and reads from (JSON, NBT, plain Java values). A format gives
 * the abstract methods; the rest is derived from them.
 */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Stream<Pair<T, T>> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    /** The elements of a list; an error if the input is no list. */
    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map; an error if the input is no map. */
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** Input with key removed (maps only; other inputs unchanged). */
    T remove(T input, String key);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default T createByteList(ByteBuffer bytes) {
        List<T> out = new ArrayList<>();
        ByteBuffer b = bytes.duplicate();
        while (b.hasRemaining()) {
            out.add(createByte(b.get()));
        }
        return createList(out.stream());
    }

    default T createIntList(IntStream values) {
        return createList(values.mapToObj(this::createInt));
    }

    default T createLongList(LongStream values) {
        return createList(values.mapToObj(this::createLong));
    }

    default Number getNumberValue(T input, Number fallback) {
        return getNumberValue(input).result().orElse(fallback);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            Map<T, T> map = new LinkedHashMap<>();
            entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return MapLike.forMap(map, this);
        });
    }

    /**
     * DataFixerUpper's getList yields a consumer that feeds each element to a given consumer; this
     * stub returns the elements as a List instead.
     */
    default DataResult<List<T>> getList(T input) {
        return getStream(input).map(Stream::toList);
    }

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return getStream(input).flatMap(s -> {
            List<T> all = s.toList();
            ByteBuffer out = ByteBuffer.allocate(all.size());
            for (T t : all) {
                DataResult<Number> n = getNumberValue(t);
                if (n.isError()) {
                    return DataResult.error(() -> "Not a byte list: " + input);
                }
                out.put(n.getOrThrow().byteValue());
            }
            return DataResult.success(out.flip());
        });
    }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> all = s.toList();
            int[] out = new int[all.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(all.get(i));
                if (n.isError()) {
                    return DataResult.error(() -> "Not an int list: " + input);
                }
                out[i] = n.getOrThrow().intValue();
            }
            return DataResult.success(IntStream.of(out));
        });
    }

    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> all = s.toList();
            long[] out = new long[all.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(all.get(i));
                if (n.isError()) {
                    return DataResult.error(() -> "Not a long list: " + input);
                }
                out[i] = n.getOrThrow().longValue();
            }
            return DataResult.success(LongStream.of(out));
        });
    }

    /** A list holding the elements of list (empty counts as an empty list) and then value. */
    default DataResult<T> mergeToList(T list, T value) {
        // In DataFixerUpper this single-value form is abstract and each format implements it; here
        // it is derived from the List form, which rebuilds the whole list through getStream and
        // createList.
        return mergeToList(list, List.of(value));
    }

    default DataResult<T> mergeToList(T list, List<T> values) {
        Stream<T> head;
        if (list == null || list.equals(empty())) {
            head = Stream.empty();
        } else {
            DataResult<Stream<T>> s = getStream(list);
            if (s.isError()) {
                return DataResult.error(() -> "Not a list: " + list, list);
            }
            head = s.getOrThrow();
        }
        return DataResult.success(createList(Stream.concat(head, values.stream())));
    }

    /** A map holding the entries of map (empty counts as an empty map) and then key: value. */
    default DataResult<T> mergeToMap(T map, T key, T value) {
        // DataFixerUpper makes this key-value form abstract and derives the Map and MapLike forms
        // from it one entry at a time; this stub does the reverse, building every merge through
        // getMapValues and createMap.
        Map<T, T> one = new LinkedHashMap<>();
        one.put(key, value);
        return mergeToMap(map, one);
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        Map<T, T> all = new LinkedHashMap<>();
        if (map != null && !map.equals(empty())) {
            DataResult<Stream<Pair<T, T>>> s = getMapValues(map);
            if (s.isError()) {
                return DataResult.error(() -> "Not a map: " + map, map);
            }
            s.getOrThrow().forEach(p -> all.put(p.getFirst(), p.getSecond()));
        }
        all.putAll(values);
        return DataResult.success(createMap(all));
    }

    default DataResult<T> mergeToMap(T map, MapLike<T> values) {
        Map<T, T> all = new LinkedHashMap<>();
        values.entries().forEach(p -> all.put(p.getFirst(), p.getSecond()));
        return mergeToMap(map, all);
    }

    /** A primitive value written where prefix stood; only an empty prefix may be replaced. */
    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        if (prefix != null && !prefix.equals(empty())) {
            return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
        }
        return DataResult.success(value);
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder<>(this);
    }

    /** Input rewritten in another format: maps, lists, strings, numbers, in that order of trial. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        // DataFixerUpper leaves convertTo abstract, so each format writes its own; this stub
        // supplies one shared default that uses only this format's getters and out's create
        // methods.
        if (input == null || input.equals(empty())) {
            return out.empty();
        }
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.isSuccess()) {
            return out.createMap(map.getOrThrow().map(p -> Pair.of(convertTo(out, p.getFirst()), convertTo(out, p.getSecond()))));
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) {
            return out.createList(list.getOrThrow().map(e -> convertTo(out, e)));
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) {
            return out.createString(string.getOrThrow());
        }
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) {
            return out.createNumeric(number.getOrThrow());
        }
        DataResult<Boolean> bool = getBooleanValue(input);
        if (bool.isSuccess()) {
            return out.createBoolean(bool.getOrThrow());
        }
        return out.empty();
    }
}
