// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.clock;

import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface ClockTimeMarkers {
    ResourceKey<Registry<ClockTimeMarker>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("clock_time_marker"));
    ResourceKey<ClockTimeMarker> DAY = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("day"));
    ResourceKey<ClockTimeMarker> NOON = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("noon"));
    ResourceKey<ClockTimeMarker> NIGHT = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("night"));
    ResourceKey<ClockTimeMarker> MIDNIGHT = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("midnight"));

    /** The tick of the day each marker stands for. */
    Map<ResourceKey<ClockTimeMarker>, Long> TICKS = Map.of(DAY, 1000L, NOON, 6000L, NIGHT, 13000L, MIDNIGHT, 18000L);
}
