// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.pools.alias;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/** Resolves a pool alias to the pool it stands for. */
@FunctionalInterface
public interface PoolAliasLookup {
    PoolAliasLookup EMPTY = key -> key;

    ResourceKey<StructureTemplatePool> lookup(ResourceKey<StructureTemplatePool> alias);
}
