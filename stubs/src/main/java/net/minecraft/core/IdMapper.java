// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Numbers for objects, in the order they are added (Block.BLOCK_STATE_REGISTRY). */
public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public synchronized void add(T value) {
        if (!ids.containsKey(value)) {
            ids.put(value, byId.size());
            byId.add(value);
        }
    }

    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public synchronized T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public synchronized int size() {
        return byId.size();
    }
}
