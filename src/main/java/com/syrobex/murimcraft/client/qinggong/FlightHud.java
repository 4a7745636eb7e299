/*
 * Registers a HUD layer above the vanilla air level layer and draws the player's flight status
 * text in it, centred horizontally on a tinted chip near the bottom of the screen. The text is
 * fetched from FlightText.hud on every frame. Nothing is drawn while there is no player, while the
 * HUD is hidden, while the GUI config hides it, or when that call returns null.
 */
package com.syrobex.murimcraft.client.qinggong;

import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.qinggong.FlightText;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The flight status line, drawn centred in a chip above the air level layer.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FlightHud {
    private FlightHud() {}

    @SubscribeEvent
    static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(
                VanillaGuiLayers.AIR_LEVEL,
                Identifier.fromNamespaceAndPath("murimcraft", "flight_hud"),
                FlightHud::render);
    }

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.hud.isHidden()
                || GuiConfig.hudHidden(mc.player)) {
            return;
        }
        Component line = FlightText.hud(mc.player);
        if (line == null) {
            return;
        }
        int w = mc.font.width(line);
        // Centring example: a 320-wide GUI and a 100-pixel line give x = 110.
        int x = (g.guiWidth() - w) / 2;
        int y = g.guiHeight() - 56;
        // The chip pads 4 pixels on each side and 2 above the text, so that example line gets a
        // chip starting at 106 and 108 wide.
        GuiStyle.hudChip(g, x - 4, y - 2, w + 8, mc.font.lineHeight + 3, 0xFFC9B6FF);
        g.text(mc.font, line, x, y, 0xFFE8D9A8);
    }
}
