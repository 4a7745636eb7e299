// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.clock;

/** A named time of a clock, at a tick of the day. */
public record ClockTimeMarker(long ticks) {
}
