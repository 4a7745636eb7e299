// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.enchantment;

/** An enchantment effect (the stand-in keeps no conditions). */
public record ConditionalEffect<T>(T effect) {
}
