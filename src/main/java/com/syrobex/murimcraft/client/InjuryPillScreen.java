/*
 * Previews the internal-injury pill enlarged, with its tooltip to the right. The item size follows
 * the screen height, and the text width is the widest of the title and two translated lines. The
 * item and tooltip block is centred, and the tooltip is then pushed back inside the screen edges
 * before it is queued.
 */
package com.syrobex.murimcraft.client;

import com.syrobex.murimcraft.healer.HealerItems;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Internal-injury pill preview: the enlarged item with its tooltip beside it. */
public final class InjuryPillScreen extends Screen {
    public InjuryPillScreen() {
        super(Component.translatable("item.murimcraft.internal_injury_pill"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xF0101014);
        ItemStack stack = new ItemStack(HealerItems.INTERNAL_INJURY_PILL.get());
        var tooltip = Component.translatable("murimcraft.injury.pill");
        var effect = Component.translatable("murimcraft.injury.pill.heals");
        int textWidth = Math.max(font.width(title), Math.max(font.width(tooltip), font.width(effect)));
        // Estimated tooltip box height: 12 pixels of padding, three text lines and 8 more.
        int tooltipHeight = 12 + font.lineHeight * 3 + 8;
        // Item edge is a quarter of the screen height, clamped to 32..48. For example, height 160
        // gives 40, so scale is 40 / 16 = 2.5.
        int size = Math.min(48, Math.max(32, height / 4));
        float scale = size / 16f;
        int gap = 28;
        int totalWidth = size + gap + textWidth + 20;
        int x = Math.max(8, (width - totalWidth) / 2);
        int y = Math.max(16, (height - Math.max(size, tooltipHeight)) / 2);

        // Push and pop keep the scale confined to the item, so the tooltip is drawn unscaled.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.item(stack, 0, 0);
        g.pose().popMatrix();

        int tooltipX = x + size + gap - 12;
        int tooltipY = y + 12;
        // If the tooltip's estimated right edge passes 4 pixels from the screen edge, it is
        // shifted left, but never closer than 8 to the left edge.
        if (tooltipX + 12 + textWidth + 20 > width - 4) {
            tooltipX = Math.max(8, width - 4 - 12 - textWidth - 20);
        }
        // Same clamp vertically: keep the bottom 4 pixels inside the screen and the top at least
        // 16.
        if (tooltipY - 12 + tooltipHeight > height - 4) {
            tooltipY = Math.max(16, height - 4 - tooltipHeight + 12);
        }
        g.setTooltipForNextFrame(font, stack, tooltipX, tooltipY);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
