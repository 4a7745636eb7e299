// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Data components by type, read only. */
public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());

    private final Map<DataComponentType<?>, Object> map;

    private DataComponentMap(Map<DataComponentType<?>, Object> map) {
        this.map = map;
    }

    public static DataComponentMap of(Map<DataComponentType<?>, Object> map) {
        return map.isEmpty() ? EMPTY : new DataComponentMap(new LinkedHashMap<>(map));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) map.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return map.containsKey(type);
    }

    public Set<DataComponentType<?>> keySet() {
        return map.keySet();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentMap m && m.map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
