// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.event.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects where and when the mod's entity types may spawn naturally. */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    public enum Operation {
        OR,
        AND,
        REPLACE
    }

    public record Placement<T extends Entity>(SpawnPlacementType placementType, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate) {
    }

    private final Map<EntityType<?>, Placement<?>> placements = new HashMap<>();

    public RegisterSpawnPlacementsEvent() {
    }

    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // The operation is ignored, so every call replaces the placement, whereas NeoForge
        // combines predicates for OR and AND.
        placements.put(entityType, new Placement<>(placementType, heightmap, predicate));
    }

    public Map<EntityType<?>, Placement<?>> placements() {
        return placements;
    }
}
