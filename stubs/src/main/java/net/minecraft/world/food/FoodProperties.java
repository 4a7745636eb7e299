// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.food;

/** What eating gives: nutrition and saturation. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
