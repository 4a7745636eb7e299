// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** The synced values of an entity, by accessor; setting a value tells the entity. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final SyncedDataHolder entity;
    private final Map<Integer, Object> values;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    /** A new accessor for the class; ids count up through its superclasses' ids. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner,
                                                                  EntityDataSerializer<T> serializer) {
        int id = nextId(owner);
        // Ids here keep counting up with no limit, while the game's defineId throws once an id
        // would pass 254.
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int nextId(Class<?> c) {
        Integer n = NEXT_ID.get(c);
        if (n != null) {
            return n;
        }
        Class<?> parent = c.getSuperclass();
        return parent == null ? 0 : nextId(parent);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + entity);
        }
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        Object old = values.get(accessor.id());
        if (force || !Objects.equals(old, value)) {
            values.put(accessor.id(), value);
            dirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            }
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            // This builds with whatever ids were defined, while the game's builder throws if any
            // id counted for the entity's class was left undefined.
            return new SynchedEntityData(entity, values);
        }
    }
}
