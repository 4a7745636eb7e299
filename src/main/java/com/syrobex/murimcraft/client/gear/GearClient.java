/*
 * Client-only event hooks that register the screen for the gear menu and put a small gear button
 * on the vanilla inventory screen. The button is added only when GearSlots.curiosLoaded() is
 * false. It is placed at init from the inventory panel's left and top, read through the
 * ContainerScreenAccessor mixin, and it is re-placed before every frame so it stays anchored if
 * those values change after init. Pressing it only sends a GearMenus.Open packet to the server.
 */
package com.syrobex.murimcraft.client.gear;

import com.syrobex.murimcraft.gear.GearItems;
import com.syrobex.murimcraft.gear.GearMenus;
import com.syrobex.murimcraft.gear.GearSlots;
import com.syrobex.murimcraft.mixin.ContainerScreenAccessor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class GearClient {
    /**
     * Offset of the button from the inventory panel's top-left corner, used by both init and
     * follow so the two placements agree; for example, leftPos 100 and topPos 40 put the button at
     * (177, 47).
     */
    static final int BUTTON_X = 77;
    static final int BUTTON_Y = 7;

    private GearClient() {}

    @SubscribeEvent
    static void screens(RegisterMenuScreensEvent e) {
        e.register(GearMenus.GEAR.get(), GearScreen::new);
    }

    @SubscribeEvent
    static void init(ScreenEvent.Init.Post e) {
        if (!(e.getScreen() instanceof InventoryScreen inv)) return;
        if (GearSlots.curiosLoaded()) return;
        // The cast depends on the accessor mixin being applied to InventoryScreen, since leftPos
        // and topPos are read through it.
        ContainerScreenAccessor at = (ContainerScreenAccessor) inv;
        e.addListener(new GearButton(at.murim$leftPos() + BUTTON_X, at.murim$topPos() + BUTTON_Y));
    }

    @SubscribeEvent
    static void follow(ScreenEvent.Render.Pre e) {
        if (!(e.getScreen() instanceof InventoryScreen inv)) return;
        ContainerScreenAccessor at = (ContainerScreenAccessor) inv;
        // Runs every frame and re-places each GearButton among the screen's children; an inventory
        // without one, such as when Curios is loaded, passes through unchanged.
        for (GuiEventListener child : inv.children()) {
            if (child instanceof GearButton b) {
                b.setPosition(at.murim$leftPos() + BUTTON_X, at.murim$topPos() + BUTTON_Y);
            }
        }
    }

    static final class GearButton extends AbstractButton {
        private final ItemStack icon = new ItemStack(GearItems.JADE_PENDANT.get());

        GearButton(int x, int y) {
            // 18 by 18 pixels, with the same translation key serving as both the narrated message
            // and the hover tooltip.
            super(x, y, 18, 18, Component.translatable("murimcraft.gear.button"));
            setTooltip(Tooltip.create(Component.translatable("murimcraft.gear.button")));
        }

        @Override
        public void onPress(InputWithModifiers input) {
            // Nothing opens locally; the press only sends a GearMenus.Open packet to the server.
            ClientPacketDistributor.sendToServer(new GearMenus.Open());
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            extractDefaultSprite(g);
            // The 16-pixel item icon is inset by one pixel so it sits centred inside the 18-pixel
            // button.
            g.item(icon, getX() + 1, getY() + 1);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            defaultButtonNarrationText(out);
        }
    }
}
