// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.MapCodec;

/** A registered kind of pool element, known by its codec. */
@FunctionalInterface
public interface StructurePoolElementType<P extends StructurePoolElement> {
    MapCodec<P> codec();
}
