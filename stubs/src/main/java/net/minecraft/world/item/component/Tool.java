// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

/** How an item mines (the stand-in keeps only the default speed). */
public record Tool(float defaultMiningSpeed, int damagePerBlock) {
}
