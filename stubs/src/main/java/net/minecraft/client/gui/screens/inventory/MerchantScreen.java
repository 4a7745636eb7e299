// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * The trade screen: a row per offer ("payment + payment -> result", with counts) down its left side; a main-button
 * click on a row picks that offer, and the server moves its payment into the payment slots.
 */
public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    private static final int ROW_X = 5;
    private static final int ROW_Y = 18;
    private static final int ROW_WIDTH = 88;
    private static final int ROW_HEIGHT = 20;

    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 276, 166);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        for (int i = 0; i < this.menu.getOffers().size(); i++) {
            MerchantOffer offer = this.menu.getOffers().get(i);
            String row = shown(offer.getCostA()) + (offer.getCostB().isEmpty() ? "" : " + " + shown(offer.getCostB()))
                    + " -> " + shown(offer.getResult());
            g.text(this.font, row, this.leftPos + ROW_X, this.topPos + ROW_Y + i * ROW_HEIGHT + 6, 0xFFFFFFFF, false);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int row = (int) Math.floor((event.y() - this.topPos - ROW_Y) / ROW_HEIGHT);
        double x = event.x() - this.leftPos - ROW_X;
        if (event.button() == 1 && x >= 0 && x < ROW_WIDTH && event.y() >= this.topPos + ROW_Y
                && row < this.menu.getOffers().size()) {
            // The client does not move the payment itself here; only the server does. Minecraft
            // also calls tryMoveItems first.
            this.menu.setSelectionHint(row);
            this.minecraft.getConnection().send(new ServerboundSelectTradePacket(row));
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }
}
