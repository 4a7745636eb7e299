// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/** Encodes and decodes values to and from any DynamicOps format. */
public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    Codec<Boolean> BOOL = Codecs.primitive("Bool", DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<Integer> INT = Codecs.primitive("Int", (ops, t) -> ops.getNumberValue(t).map(Number::intValue),
            DynamicOps::createInt);
    Codec<Long> LONG = Codecs.primitive("Long", (ops, t) -> ops.getNumberValue(t).map(Number::longValue),
            DynamicOps::createLong);
    Codec<Float> FLOAT = Codecs.primitive("Float", (ops, t) -> ops.getNumberValue(t).map(Number::floatValue),
            DynamicOps::createFloat);
    Codec<Double> DOUBLE = Codecs.primitive("Double", (ops, t) -> ops.getNumberValue(t).map(Number::doubleValue),
            DynamicOps::createDouble);
    Codec<String> STRING = Codecs.primitive("String", DynamicOps::getStringValue, DynamicOps::createString);
    Codec<ByteBuffer> BYTE_BUFFER = Codecs.primitive("ByteBuffer", DynamicOps::getByteBuffer, DynamicOps::createByteList);
    Codec<IntStream> INT_STREAM = Codecs.primitive("IntStream", DynamicOps::getIntStream, DynamicOps::createIntList);
    Codec<LongStream> LONG_STREAM = Codecs.primitive("LongStream", DynamicOps::getLongStream, DynamicOps::createLongList);
    /** Any value, kept as it is together with its format. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            // An empty input is converted and encoded like any other here, whereas the library's
            // passthrough codec returns the prefix unchanged when the input is its format's empty
            // value.
            T value = input.convert(ops).getValue();
            if (prefix == null || prefix.equals(ops.empty())) {
                return DataResult.success(value);
            }
            DataResult<MapLike<T>> map = ops.getMap(value);
            return map.isSuccess() ? ops.mergeToMap(prefix, map.getOrThrow()) : ops.mergeToPrimitive(prefix, value);
        }

        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public String toString() {
            return "Passthrough";
        }
    };

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this, defaultValue);
    }

    default Codec<List<A>> listOf() {
        return Codecs.list(this, 0, Integer.MAX_VALUE);
    }

    default Codec<List<A>> listOf(int min, int max) {
        return Codecs.list(this, min, max);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }


    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        return Codecs.flatXmap(this, to, from);
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    /**
     * Returns this codec unchanged; in DataFixerUpper, stable() gives a codec whose results carry
     * the stable lifecycle, and this stub keeps no lifecycle.
     */
    default Codec<A> stable() {
        return this;
    }

    /**
     * Values of several kinds in one map: this codec writes the kind under typeKey, and the kind's
     * own map codec writes the rest of the entries beside it.
     */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return Codecs.dispatch(this, typeKey, type, codec);
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return Codecs.map(keyCodec, valueCodec);
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return Codecs.either(first, second);
    }

    static <F, S> MapCodec<Pair<F, S>> mapPair(MapCodec<F> first, MapCodec<S> second) {
        return Codecs.mapPair(first, second);
    }

    /** The primary codec, or on reading the alternative when the primary fails. */
    static <T> Codec<T> withAlternative(Codec<T> primary, Codec<? extends T> alternative) {
        return Codecs.alternative(primary, alternative, x -> x);
    }

    static <T, U> Codec<T> withAlternative(Codec<T> primary, Codec<U> alternative, Function<U, T> converter) {
        return Codecs.alternative(primary, alternative, converter);
    }

    static Codec<Integer> intRange(int min, int max) {
        return Codecs.range(INT, min, max);
    }

    static Codec<Float> floatRange(float min, float max) {
        return Codecs.range(FLOAT, min, max);
    }

    static Codec<Double> doubleRange(double min, double max) {
        return Codecs.range(DOUBLE, min, max);
    }

    static Codec<String> string(int minLength, int maxLength) {
        return STRING.validate(s -> s.length() >= minLength && s.length() <= maxLength ? DataResult.success(s)
                : DataResult.error(() -> "String \"" + s + "\" length not in [" + minLength + ";" + maxLength + "]"));
    }

    static <A> Codec<A> unit(A value) {
        return unit(() -> value);
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return Codecs.unit(value);
    }
}
