// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block;

/** What made a bone meal attempt. */
public enum BonemealSource {
    BONE_MEAL,
    OTHER
}
