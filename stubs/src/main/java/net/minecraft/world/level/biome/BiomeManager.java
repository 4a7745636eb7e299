// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.biome;

/** Looks biomes up for a level at block positions; the stand-in's chunk generators take it and read nothing from it. */
public class BiomeManager {
}
