// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Collects the entries of one map being encoded; build() merges them into a prefix. */
public class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<T, T> entries = new LinkedHashMap<>();
    private Supplier<String> error;

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public DynamicOps<T> ops() {
        return ops;
    }

    public RecordBuilder<T> add(T key, T value) {
        entries.put(key, value);
        return this;
    }

    public RecordBuilder<T> add(String key, T value) {
        return add(ops.createString(key), value);
    }

    public RecordBuilder<T> add(T key, DataResult<T> value) {
        value.error().ifPresent(e -> withError(e::message));
        value.resultOrPartial().ifPresent(v -> entries.put(key, v));
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops.createString(key), value);
    }

    public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
        result.error().ifPresent(e -> withError(e::message));
        return this;
    }

    private void withError(Supplier<String> message) {
        Supplier<String> before = error;
        error = before == null ? message : () -> before.get() + "; " + message.get();
    }

    public DataResult<T> build(T prefix) {
        DataResult<T> merged = ops.mergeToMap(prefix == null ? ops.empty() : prefix, entries);
        if (error != null) {
            Supplier<String> e = error;
            return DataResult.error(e, merged.resultOrPartial().orElse(null));
        }
        return merged;
    }

    public DataResult<T> build(DataResult<T> prefix) {
        return prefix.flatMap(this::build);
    }
}
