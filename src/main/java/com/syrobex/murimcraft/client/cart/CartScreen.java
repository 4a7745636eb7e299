/*
 * Container screen whose panel, title bar and slot wells are all drawn with flat fills, with no
 * background texture. The two title-bar buttons send button ids 0 and 1 through the game mode to
 * the open menu. Paging happens in the menu, and this screen only reads page(), pages() and
 * capacity() to label the page and to draw as many wells as the current page holds.
 */
package com.syrobex.murimcraft.client.cart;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.InkButton;
import com.syrobex.murimcraft.entity.cart.CartMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Container screen for a cart's goods, one page at a time, turned by the two buttons in the
 * title bar.
 */
public final class CartScreen extends AbstractContainerScreen<CartMenu> {

    private static final GuiStyle.Palette LACQUER = new GuiStyle.Palette(
            0xFF5A1C24, 0xFF8A2E3B, 0xFFC4505E, 0xFFF3E2B8);

    public CartScreen(CartMenu menu, Inventory inventory, Component title) {
        // 222 tall fits six 18-pixel cart rows plus the player inventory and hotbar below.
        super(menu, inventory, title, 176, 222);
        titleLabelY = 5;
    }

    @Override
    protected void init() {
        // Buttons are placed from leftPos and topPos, which super.init has just computed.
        super.init();
        // Page turners sit in the title bar, around the page label.
        addRenderableWidget(InkButton.button(leftPos + 118, topPos + 2, 14, 12, Component.literal("‹"),
                btn -> press(0), () -> LACQUER));
        // The label is centred at x 144, midway between the left button's right edge (132) and
        // this button's left edge (156).
        addRenderableWidget(InkButton.button(leftPos + 156, topPos + 2, 14, 12, Component.literal("›"),
                btn -> press(1), () -> LACQUER));
    }

    /**
     * Id 0 goes to the previous page and 1 to the next; nothing is sent when there is no game
     * mode.
     */
    private void press(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        int x = leftPos, y = topPos;

        // The border runs 2 pixels past the panel on every side; the title bar covers the top 16
        // rows.
        g.fill(x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, 0xFF3A2418);
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF6E4630);
        g.fill(x, y, x + imageWidth, y + 16, 0xFF8A2E3B); // title bar

        // How many slot wells this page actually has (54 at most; a partial last row is drawn short).
        int open = Math.max(0, Math.min(54, menu.capacity() - menu.page() * 54));
        // Example: capacity 60 shows 54 wells (six full rows) on page 0, and 60 − 54 = 6 on page 1
        // (no full row plus a short row of 6).
        wells(g, x, y + 18, open / 9);
        if (open % 9 != 0) {
            wellRow(g, x, y + 18 + (open / 9) * 18, open % 9);
        }

        // Player inventory and hotbar.
        wells(g, x, y + 140, 3);
        // 140 + 3 × 18 = 194, so the hotbar sits 4 pixels below the inventory.
        wells(g, x, y + 198, 1);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        Component page = Component.translatable("murimcraft.cart.page", menu.page() + 1, menu.pages());
        // Labels are drawn relative to the panel, so 144 is the same x as the gap between the
        // buttons.
        g.text(font, page, 144 - font.width(page) / 2, 4, 0xFFF3E2B8, false);
    }

    private static void wells(GuiGraphicsExtractor g, int x, int y, int rows) {
        for (int r = 0; r < rows; r++) wellRow(g, x, y + r * 18, 9);
    }

    /**
     * Each well is an 18-pixel light square with a dark 16-pixel inside starting at x+8.
     */
    private static void wellRow(GuiGraphicsExtractor g, int x, int y, int cols) {
        for (int c = 0; c < cols; c++) {
            int sx = x + 7 + c * 18;
            g.fill(sx, y, sx + 18, y + 18, 0xFFC4A574);
            g.fill(sx + 1, y + 1, sx + 17, y + 17, 0xFF2A1A12);
        }
    }

}
