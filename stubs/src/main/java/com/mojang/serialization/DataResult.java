// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** A value, or an error message with perhaps a partial value. */
public final class DataResult<R> {
    /**
     * Carries no lifecycle, unlike DataFixerUpper's DataResult, which keeps one with every result
     * and combines it in map and flatMap.
     */
    private final R value;
    private final Supplier<String> message;
    private final R partial;

    private DataResult(R value, Supplier<String> message, R partial) {
        this.value = value;
        this.message = message;
        this.partial = partial;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(null, message, partial);
    }

    public boolean isSuccess() {
        return message == null;
    }

    public boolean isError() {
        return message != null;
    }

    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(message, Optional.ofNullable(partial))) : Optional.empty();
    }

    public Optional<R> resultOrPartial() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.ofNullable(partial);
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isError()) {
            onError.accept(message.get());
        }
        return resultOrPartial();
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isError()) {
            throw exception.apply(message.get());
        }
        return value;
    }

    public R orElse(R other) {
        return isSuccess() ? value : other;
    }

    public R orElseGet(Supplier<? extends R> other) {
        return isSuccess() ? value : other.get();
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (isSuccess()) {
            return success(f.apply(value));
        }
        return new DataResult<>(null, message, partial == null ? null : f.apply(partial));
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        if (isSuccess()) {
            return f.apply(value);
        }
        if (partial == null) {
            return (DataResult<T>) this;
        }
        DataResult<T> next = f.apply(partial);
        Supplier<String> m = next.isError() ? () -> message.get() + "; " + next.message.get() : message;
        return new DataResult<>(null, m, next.resultOrPartial().orElse(null));
    }

    public DataResult<R> mapError(UnaryOperator<String> f) {
        if (isSuccess()) {
            return this;
        }
        Supplier<String> m = message;
        return new DataResult<>(null, () -> f.apply(m.get()), partial);
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']";
    }

    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }
}
