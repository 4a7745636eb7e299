// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Holder;

/** A preset list of biomes for a multi-noise source. */
public record MultiNoiseBiomeSourceParameterList(List<Holder<Biome>> biomes) {
}
