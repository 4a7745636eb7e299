// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.enchantment;

import java.util.List;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.util.Unit;
import net.minecraft.world.item.enchantment.effects.EnchantmentEntityEffect;

/** The kinds of effect an enchantment can have. */
public interface EnchantmentEffectComponents {
    DataComponentType<List<ConditionalEffect<EnchantmentEntityEffect>>> POST_PIERCING_ATTACK =
        DataComponentType.<List<ConditionalEffect<EnchantmentEntityEffect>>>builder().build();
    DataComponentType<Unit> PREVENT_ARMOR_CHANGE = DataComponentType.<Unit>builder().build();
}
