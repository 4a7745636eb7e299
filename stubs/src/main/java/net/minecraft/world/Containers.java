// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    /** Drops the stack as item entities at the position. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        // Drops at the exact point in max-size pieces; Minecraft scatters random smaller pieces
        // with random motion.
        while (!stack.isEmpty()) {
            ItemEntity item = new ItemEntity(level, x, y, z, stack.split(stack.getMaxStackSize()));
            level.addFreshEntity(item);
        }
    }
}
