// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public class ItemUtils {
    /** Uses up one of the held stack and gives the result: in the hand if the stack is gone, else into the inventory. */
    public static ItemStack createFilledResult(ItemStack held, Player player, ItemStack result) {
        return createFilledResult(held, player, result, true);
    }

    public static ItemStack createFilledResult(ItemStack held, Player player, ItemStack result, boolean preventDuplicates) {
        if (player.hasInfiniteMaterials()) {
            if (!preventDuplicates || !player.getInventory().contains(result)) {
                player.getInventory().add(result);
            }
            return held;
        }
        held.consume(1, player);
        if (held.isEmpty()) {
            return result;
        }
        if (!player.getInventory().add(result)) {
            player.drop(result, false);
        }
        return held;
    }
}
