// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.raid;

/** A raid on a village (the stand-in starts none). */
public class Raid {
}
