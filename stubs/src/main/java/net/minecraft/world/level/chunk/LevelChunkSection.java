// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** One 16-high slice of a chunk; here it keeps the slice's biome cells (4 by 4 by 4). */
public class LevelChunkSection {
    private final PalettedContainer<Holder<Biome>> biomes;

    public LevelChunkSection(Holder<Biome> biome) {
        this.biomes = new PalettedContainer<>(4, biome);
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }
}
