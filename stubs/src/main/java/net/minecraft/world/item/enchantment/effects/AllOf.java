// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.enchantment.effects;

import java.util.List;

public interface AllOf {
    record EntityEffects(List<EnchantmentEntityEffect> effects) implements EnchantmentEntityEffect, AllOf {
    }
}
