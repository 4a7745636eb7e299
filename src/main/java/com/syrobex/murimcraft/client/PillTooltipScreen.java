/*
 * Item preview screen: it darkens the screen and draws the stack in the upper middle with its
 * hover name as the title. It queues the stack's tooltip below, and the no-argument constructor
 * previews a heart-calming pill.
 */
package com.syrobex.murimcraft.client;

import com.syrobex.murimcraft.alchemy.AlchemyItems;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/** Item preview screen: draws a stack with its title and tooltip at a fixed position. */
public final class PillTooltipScreen extends Screen {
    private final ItemStack stack;

    public PillTooltipScreen() {
        this(new ItemStack(AlchemyItems.HEART_CALMING_PILL.get()));
    }

    public PillTooltipScreen(ItemStack stack) {
        // The title is the stack's hover name, read once at construction.
        super(stack.getHoverName());
        this.stack = stack;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xF0101014);
        int x = width / 2 - 8;
        // The item sits 120 pixels above centre but at least 8 from the top, leaving room for a
        // tall tooltip beneath.
        int y = Math.max(8, height / 2 - 120);
        g.item(stack, x, y);
        g.text(this.font, this.title, x + 20, y + 4, 0xFFFFE6B0, false);
        // The tooltip starts 12 pixels left of the item and 30 pixels below it.
        g.setTooltipForNextFrame(this.font, stack, x - 12, y + 30);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
