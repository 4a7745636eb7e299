// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block;

/** A block that takes entities elsewhere. */
public interface Portal {
}
