// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Something an entity may offer, by entity type; providers come from RegisterCapabilitiesEvent. */
public final class EntityCapability<T, C> {
    private final Identifier name;
    private final Map<EntityType<?>, ICapabilityProvider<Entity, C, T>> providers = new ConcurrentHashMap<>();

    private EntityCapability(Identifier name) {
        this.name = name;
    }

    public static <T, C> EntityCapability<T, C> create(Identifier name) {
        return new EntityCapability<>(name);
    }

    public Identifier name() {
        return name;
    }

    @SuppressWarnings("unchecked")
    <E extends Entity> void register(EntityType<E> type, ICapabilityProvider<? super E, C, T> provider) {
        // A later provider replaces the earlier one; NeoForge keeps all and uses the first
        // non-null answer.
        providers.put(type, (ICapabilityProvider<Entity, C, T>) provider);
    }

    /** What the entity offers, or null. */
    public T getCapability(Entity entity, C context) {
        ICapabilityProvider<Entity, C, T> p = providers.get(entity.getType());
        return p == null ? null : p.getCapability(entity, context);
    }
}
