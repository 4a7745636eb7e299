package com.syrobex.murimcraft.client.body;

import com.syrobex.murimcraft.body.Bodies;
import com.syrobex.murimcraft.body.BodyRules;
import com.syrobex.murimcraft.body.BodyState;
import com.syrobex.murimcraft.client.gui.GuiConfig;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The strain gauge: a vertical bar pinned to the right of the hotbar that fills as the
 * body tires and changes colour at the sore and strained thresholds.
 *
 * <p>It is not drawn while the body is resting.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class BodyHud {

    /**
     * The gauge is 3 pixels wide and 20 tall, drawn inside a 1 pixel border.
     */
    private static final int W = 3, H = 20;

    private BodyHud() {}

    @SubscribeEvent
    static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                Identifier.fromNamespaceAndPath("murimcraft", "body_strain"), BodyHud::render);
    }

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Both the vanilla hidden HUD and the mod's own HUD setting suppress the gauge.
        if (mc.gui.hud.isHidden() || GuiConfig.hudHidden(mc.player)) return;

        BodyState s = Bodies.get(mc.player);
        if (s.resting()) return;  // nothing to report, so nothing to draw

        BodyRules rules = BodyRules.of(mc.level.registryAccess());

        // Off the hotbar's right edge, lifted clear of it - and shifted further right still
        // when the offhand is filled, since vanilla draws the offhand slot there.
        boolean offhand = mc.player.getMainArm() == HumanoidArm.LEFT
                && !mc.player.getOffhandItem().isEmpty();
        // The hotbar is 182 pixels wide, so half the screen width plus 91 is its right edge; the
        // gap is then 33 pixels with the offhand slot there, or 4 without it.
        int x = g.guiWidth() / 2 + 91 + (offhand ? 33 : 4);
        // The bar's bottom sits one pixel above the screen edge.
        int y = g.guiHeight() - H - 1;

        float strain = s.strain();
        // One colour below sore, another from sore to strained, a third at and past strained.
        int colour = strain >= rules.strain().strained() ? 0xFFD8604E
                : strain >= rules.strain().sore() ? 0xFFD8B46A : 0xFF7FB069;

        // The fill is clamped to 0..1, so strain above max still draws a full bar; with H = 20,
        // half of max fills 10 pixels.
        int fill = Math.round(H * Math.clamp(strain / rules.strain().max(), 0, 1));
        // The border is drawn first and the track over it, then the fill over both.
        g.fill(x - 1, y - 1, x + W + 1, y + H + 1, 0xC0050407);
        g.fill(x, y, x + W, y + H, 0xC0209588);
        // The fill grows upward from the bottom of the bar.
        if (fill > 0) g.fill(x, y + H - fill, x + W, y + H, colour);

        // Pending strain shows as a pip above the bar.
        if (s.pendingExt() + s.pendingInt() > 0)
            g.fill(x, y - 4, x + W, y - 2, 0xFF6FA8D8);
    }
}
