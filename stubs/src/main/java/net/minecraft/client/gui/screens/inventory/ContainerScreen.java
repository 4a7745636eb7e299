// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A chest's screen: each stack of the chest's slots is shown ("count name") at its slot. */
public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /**
     * Stacks are shown as text here. Minecraft draws item icons.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        for (Slot slot : this.menu.slots) {
            ItemStack stack = slot.getItem();
            if (slot.container == this.menu.getContainer() && !stack.isEmpty()) {
                g.text(this.font, shown(stack), this.leftPos + slot.x,
                        this.topPos + slot.y, 0xFFFFFFFF, false);
            }
        }
    }
}
