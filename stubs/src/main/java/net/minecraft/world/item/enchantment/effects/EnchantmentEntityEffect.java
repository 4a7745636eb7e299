// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.enchantment.effects;

/** What an enchantment does to an entity. */
public interface EnchantmentEntityEffect {
}
