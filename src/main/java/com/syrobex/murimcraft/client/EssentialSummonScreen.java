/*
 * Full-screen preview of one summon item. Each frame it darkens the whole screen and builds a
 * summon stack tagged with the blacksmith catalog id. It then draws the stack near the centre with
 * the screen title to its right, and queues the item's tooltip just below the title.
 */
package com.syrobex.murimcraft.client;

import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.npc.EssentialCatalog;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Summon-item preview screen: the blacksmith summon item with its title and tooltip. */
public final class EssentialSummonScreen extends Screen {
    public EssentialSummonScreen() {
        super(Component.translatable("item.murimcraft.essential_summon"));
    }

    /**
     * Returning false keeps the game running while this preview is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xF0101014);
        ItemStack stack = new ItemStack(MurimItems.ESSENTIAL_SUMMON.get());
        // The stack is rebuilt every frame, and this id component decides which catalog entry the
        // item and its tooltip show.
        stack.set(MurimItems.ESSENTIAL_ID.get(), EssentialCatalog.BLACKSMITH.id());
        // Subtracting 8 centres the 16-pixel item horizontally, and the item sits 24 pixels above
        // the vertical middle.
        int x = width / 2 - 8;
        int y = height / 2 - 24;
        g.item(stack, x, y);
        g.text(this.font, this.title, x + 20, y + 4, 0xFFFFE6B0, false);
        g.setTooltipForNextFrame(this.font, stack, x + 20, y + 18);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
