// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The player's inventory screen, over the player's inventory menu. */
public class InventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
    }

    /** Draws an entity in a box, looking at the mouse; the stand-in draws nothing. */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1,
            int scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
    }
}
