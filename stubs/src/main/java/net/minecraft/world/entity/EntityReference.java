// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import java.util.UUID;

/** An entity by its UUID, with the entity itself when known. */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private T entity;

    public EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityReference(T entity) {
        this.uuid = entity.getUUID();
        this.entity = entity;
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity);
    }

    public UUID getUUID() {
        return uuid;
    }

    public T getEntity() {
        return entity;
    }

    public boolean matches(Entity other) {
        return other != null && uuid.equals(other.getUUID());
    }
}
