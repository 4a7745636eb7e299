// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core.component;

import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/** Matches components that hold exactly the expected values. */
public final class DataComponentExactPredicate implements Predicate<DataComponentMap> {
    public static final DataComponentExactPredicate EMPTY = new DataComponentExactPredicate(Map.of());

    private final Map<DataComponentType<?>, Object> expected;

    private DataComponentExactPredicate(Map<DataComponentType<?>, Object> expected) {
        this.expected = expected;
    }

    public static <T> DataComponentExactPredicate expect(DataComponentType<T> type, T value) {
        return new DataComponentExactPredicate(Map.of(type, value));
    }

    public static DataComponentExactPredicate allOf(DataComponentMap map) {
        Map<DataComponentType<?>, Object> all = new java.util.LinkedHashMap<>();
        for (DataComponentType<?> t : map.keySet()) all.put(t, map.get(t));
        return new DataComponentExactPredicate(all);
    }

    @Override
    public boolean test(DataComponentMap components) {
        for (Map.Entry<DataComponentType<?>, Object> e : expected.entrySet()) {
            if (!Objects.equals(components.get(e.getKey()), e.getValue())) return false;
        }
        return true;
    }

    public boolean alwaysMatches() {
        return expected.isEmpty();
    }
}
