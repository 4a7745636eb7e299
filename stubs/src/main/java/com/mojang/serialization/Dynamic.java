// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.serialization;

/** A value together with the format it is written in. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    /** The same value rewritten in another format. */
    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        if (outOps == ops) {
            return (Dynamic<R>) this;
        }
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dynamic<?> d && ops == d.ops && value.equals(d.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "Dynamic[" + value + "]";
    }
}
