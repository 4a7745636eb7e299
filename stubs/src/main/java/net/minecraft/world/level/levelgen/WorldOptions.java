// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen;

/** The world's seed and generation switches. */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
