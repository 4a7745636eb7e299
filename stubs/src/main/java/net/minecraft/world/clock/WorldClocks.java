// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.clock;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface WorldClocks {
    ResourceKey<Registry<WorldClock>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("world_clock"));
    ResourceKey<WorldClock> OVERWORLD = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("overworld"));
}
