/*
 * Draws a charge bar under the crosshair whenever a mechanism case is held, and also a square
 * outline that tightens toward the crosshair while the case's selected mode is HEAVY and the
 * player is using an item. The layer sits above the vanilla air level layer and reads the case's
 * state from the stack again on every frame.
 */
package com.syrobex.murimcraft.client.tang;

import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.tang.MechanismKit;
import com.syrobex.murimcraft.tang.MechanismState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** The case's charge beneath the crosshair, and a closing square around it while a Heavy shot is drawn. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class MechanismHud {
    private MechanismHud() {}

    @SubscribeEvent
    static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.AIR_LEVEL,
                Identifier.fromNamespaceAndPath("murimcraft", "mechanism_charge"), MechanismHud::render);
    }

    static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.hud.isHidden()) return;
        ItemStack stack = mc.player.getMainHandItem();
        // The main hand wins, and the off hand is checked only when the main hand holds no case.
        if (!stack.is(MurimItems.MECHANISM_CASE.get())) stack = mc.player.getOffhandItem();
        if (!stack.is(MurimItems.MECHANISM_CASE.get())) return;
        MechanismState state = MechanismKit.state(stack);
        int w = 48; int x = graphics.guiWidth() / 2 - w / 2; int y = graphics.guiHeight() / 2 + 14;
        graphics.fill(x - 1, y - 1, x + w + 1, y + 4, 0xA0101814); // backdrop
        // Charge is scaled from a 0 to 100 range onto the 48-pixel bar, so charge 50 gives
        // round(48 * 0.5) = 24 pixels.
        int fill = Math.round(w * state.charge() / 100f);
        graphics.fill(x, y, x + fill, y + 3, 0xFF7DFFF6); // charge
        // the square shrinks toward the crosshair as the Heavy draw builds over 40 ticks
        if (state.selected() == MechanismState.Mode.HEAVY && mc.player.isUsingItem()) {
            float t = Math.clamp(mc.player.getTicksUsingItem() / 40f, 0f, 1f);
            // The half-width runs from 22 at zero ticks to 14 at 20 ticks, and stays at 6 from 40
            // ticks on.
            int r = 6 + Math.round(16f * (1f - t));
            int cx = graphics.guiWidth() / 2; int cy = graphics.guiHeight() / 2;
            // These four one-pixel fills are the top, bottom, left and right edges of a 2r by 2r
            // outline centred on the screen.
            graphics.fill(cx - r, cy - r, cx + r, cy - r + 1, 0xFFB8F5D8);
            graphics.fill(cx - r, cy + r - 1, cx + r, cy + r, 0xFFB8F5D8);
            graphics.fill(cx - r, cy - r, cx - r + 1, cy + r, 0xFFB8F5D8);
            graphics.fill(cx + r - 1, cy - r, cx + r, cy + r, 0xFFB8F5D8);
        }
    }
}
