// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

/** What using an item does to its user (may sprint, speed multiplier). */
public record UseEffects(boolean canSprint, float speedMultiplier) {
}
