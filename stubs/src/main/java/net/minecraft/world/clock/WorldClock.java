// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.clock;

/** A clock of the world (the overworld's day). */
public record WorldClock(String name) {
}
