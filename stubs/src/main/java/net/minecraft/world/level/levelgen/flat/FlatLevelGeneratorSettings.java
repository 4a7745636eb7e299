// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.flat;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/** A flat world's layers, bottom up, and its biome. */
public record FlatLevelGeneratorSettings(List<BlockState> layers, Holder<Biome> biome) {
}
