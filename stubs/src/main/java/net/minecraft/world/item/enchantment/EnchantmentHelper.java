// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** Whether any enchantment on the stack has an effect of the given kind. */
    public static boolean has(ItemStack stack, DataComponentType<?> type) {
        for (Holder<Enchantment> e : stack.getEnchantments().keySet()) {
            if (e.value().has(type)) {
                return true;
            }
        }
        return false;
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantments().getOrDefault(enchantment, 0);
    }

    /** The damage after the weapon's enchantments (the stand-in's enchantments change nothing). */
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        // Returns damage unchanged; Minecraft applies the weapon's damage enchantments.
        return damage;
    }

    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {
    }
}
