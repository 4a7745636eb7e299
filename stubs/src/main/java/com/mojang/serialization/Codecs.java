// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** The codecs behind Codec's factories, all over the one DynamicOps core. */
final class Codecs {
    private Codecs() {
    }

    @SuppressWarnings("unchecked")
    static <S> DataResult<S> widen(DataResult<? extends S> r) {
        return (DataResult<S>) r;
    }

    static <A> Codec<A> primitive(String name, ReadFn<A> read, WriteFn<A> write) {
        return new Codec<>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return ops.mergeToPrimitive(prefix, (T) write.write((DynamicOps) ops, input));
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<A> r = read.read((DynamicOps) ops, input);
                return r.map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    /** Reads a primitive; written against raw ops so that method references fit. */
    @FunctionalInterface
    interface ReadFn<A> {
        DataResult<A> read(DynamicOps<Object> ops, Object input);
    }

    @FunctionalInterface
    interface WriteFn<A> {
        Object write(DynamicOps<Object> ops, A value);
    }

    static <A, S> Codec<S> flatXmap(Codec<A> codec, Function<? super A, ? extends DataResult<? extends S>> to,
                                    Function<? super S, ? extends DataResult<? extends A>> from) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return widen(from.apply(input)).flatMap(a -> codec.encode(a, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return codec.decode(ops, input).flatMap(p -> widen(to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
            }

            @Override
            public String toString() {
                return codec.toString();
            }
        };
    }

    static <A extends Comparable<A>> Codec<A> range(Codec<A> codec, A min, A max) {
        return codec.validate(v -> v.compareTo(min) >= 0 && v.compareTo(max) <= 0 ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    static <A> Codec<List<A>> list(Codec<A> element, int min, int max) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                if (input.size() < min || input.size() > max) {
                    return DataResult.error(() -> "List size " + input.size() + " not in [" + min + ";" + max + "]");
                }
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> e = element.encodeStart(ops, a);
                    // Encoding stops at the first element that fails and returns no partial
                    // output, whereas DataFixerUpper's list codec gathers every element error into
                    // one result that keeps a partial list.
                    if (e.isError()) {
                        return DataResult.error(() -> e.error().get().message());
                    }
                    out.add(e.getOrThrow());
                }
                return ops.mergeToList(prefix, out);
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Stream<T>> s = ops.getStream(input);
                if (s.isError()) {
                    return DataResult.error(() -> "Not a list: " + input);
                }
                List<T> all = s.getOrThrow().toList();
                if (all.size() < min || all.size() > max) {
                    return DataResult.error(() -> "List size " + all.size() + " not in [" + min + ";" + max + "]");
                }
                List<A> out = new ArrayList<>();
                for (int i = 0; i < all.size(); i++) {
                    DataResult<A> a = element.parse(ops, all.get(i));
                    // Decoding also ends at the first bad element with no partial list, whereas
                    // DataFixerUpper's list codec reads on and returns the elements that did parse
                    // as a partial value.
                    if (a.isError()) {
                        int at = i;
                        return DataResult.error(() -> "[" + at + "]: " + a.error().get().message());
                    }
                    out.add(a.getOrThrow());
                }
                return DataResult.success(Pair.of(Collections.unmodifiableList(out), ops.empty()));
            }

            @Override
            public String toString() {
                return "List[" + element + "]";
            }
        };
    }

    static <K, V> Codec<Map<K, V>> map(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                RecordBuilder<T> b = ops.mapBuilder();
                input.forEach((k, v) -> {
                    DataResult<T> key = keyCodec.encodeStart(ops, k);
                    if (key.isError()) {
                        b.withErrorsFrom(key);
                    } else {
                        b.add(key.getOrThrow(), valueCodec.encodeStart(ops, v));
                    }
                });
                return b.build(prefix);
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<MapLike<T>> m = ops.getMap(input);
                if (m.isError()) {
                    return DataResult.error(() -> "Not a map: " + input);
                }
                Map<K, V> out = new LinkedHashMap<>();
                List<String> errors = new ArrayList<>();
                m.getOrThrow().entries().forEach(p -> {
                    DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                    DataResult<V> v = valueCodec.parse(ops, p.getSecond());
                    if (k.isError()) {
                        errors.add("key " + p.getFirst() + ": " + k.error().get().message());
                    } else if (v.isError()) {
                        errors.add(k.getOrThrow() + ": " + v.error().get().message());
                    } else {
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                });
                if (!errors.isEmpty()) {
                    String message = String.join("; ", errors);
                    return DataResult.error(() -> message, Pair.of(Collections.unmodifiableMap(out), input));
                }
                return DataResult.success(Pair.of(Collections.unmodifiableMap(out), input));
            }

            @Override
            public String toString() {
                return "UnboundedMap[" + keyCodec + " -> " + valueCodec + "]";
            }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<F, T>> f = first.decode(ops, input);
                if (f.isSuccess()) {
                    return f.map(p -> Pair.of(Either.left(p.getFirst()), p.getSecond()));
                }
                DataResult<Pair<S, T>> s = second.decode(ops, input);
                if (s.isSuccess()) {
                    return s.map(p -> Pair.of(Either.right(p.getFirst()), p.getSecond()));
                }
                // Only the joined message comes back here. DataFixerUpper's either codec first
                // returns whichever branch gave a partial value, and gives this combined error
                // only when neither did.
                return DataResult.error(() -> "Failed to parse either. First: " + f.error().get().message()
                        + "; Second: " + s.error().get().message());
            }

            @Override
            public String toString() {
                return "Either[" + first + ", " + second + "]";
            }
        };
    }

    static <T0, U> Codec<T0> alternative(Codec<T0> primary, Codec<U> alternative, Function<? super U, ? extends T0> converter) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(T0 input, DynamicOps<T> ops, T prefix) {
                return primary.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<T0, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<T0, T>> p = primary.decode(ops, input);
                if (p.isSuccess()) {
                    return p;
                }
                DataResult<Pair<U, T>> a = alternative.decode(ops, input);
                if (a.isSuccess()) {
                    return a.map(x -> Pair.of(converter.apply(x.getFirst()), x.getSecond()));
                }
                return DataResult.error(() -> p.error().get().message() + "; " + a.error().get().message());
            }

            @Override
            public String toString() {
                return "Alternative[" + primary + ", " + alternative + "]";
            }
        };
    }

    static <F, S> MapCodec<Pair<F, S>> mapPair(MapCodec<F> first, MapCodec<S> second) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.concat(first.keys(ops), second.keys(ops));
            }

            @Override
            public <T> DataResult<Pair<F, S>> decode(DynamicOps<T> ops, MapLike<T> input) {
                return first.decode(ops, input).flatMap(f -> second.decode(ops, input).map(s -> Pair.of(f, s)));
            }

            @Override
            public <T> RecordBuilder<T> encode(Pair<F, S> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return second.encode(input.getSecond(), ops, first.encode(input.getFirst(), ops, prefix));
            }
        };
    }

    @SuppressWarnings("unchecked")
    static <A, E> Codec<E> dispatch(Codec<A> typeCodec, String typeKey, Function<? super E, ? extends A> type,
                                    Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return new MapCodec<E>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(typeKey));
            }

            @Override
            public <T> DataResult<E> decode(DynamicOps<T> ops, MapLike<T> input) {
                T kind = input.get(typeKey);
                if (kind == null) {
                    return DataResult.error(() -> "No key " + typeKey + " in " + input);
                }
                return typeCodec.parse(ops, kind).flatMap(k -> widen(codec.apply(k).decode(ops, input)));
            }

            @Override
            public <T> RecordBuilder<T> encode(E input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                A k = type.apply(input);
                MapCodec<E> inner = (MapCodec<E>) codec.apply(k);
                return inner.encode(input, ops, prefix.add(typeKey, typeCodec.encodeStart(ops, k)));
            }

            @Override
            public String toString() {
                return "Dispatch[" + typeKey + " by " + typeCodec + "]";
            }
        }.codec();
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // DataFixerUpper builds unit from an empty MapCodec, so its encode merges an empty
                // map into prefix and its decode needs a map input. This stub passes prefix
                // through unchanged and decodes any input to the supplied value.
                return DataResult.success(prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return DataResult.success(Pair.of(value.get(), input));
            }
        };
    }
}
