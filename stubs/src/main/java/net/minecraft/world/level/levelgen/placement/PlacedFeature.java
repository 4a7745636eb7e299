// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.Feature;

/** A feature as placed in a biome. */
public record PlacedFeature(Holder<Feature<?>> feature) {
}
