package com.syrobex.murimcraft.client.cine;

import com.syrobex.murimcraft.data.Cutscene;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;

/** Draws the cutscene HUD above every vanilla layer and hides the other layers while the shot asks for it. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CineOverlay {
    static final Identifier LAYER = Identifier.fromNamespaceAndPath("murimcraft", "cinematic");

    private CineOverlay() {}

    @SubscribeEvent
    static void register(RegisterGuiLayersEvent event) {
        event.registerAboveAll(LAYER, CineOverlay::render);
    }

    @SubscribeEvent
    static void hide(RenderGuiLayerEvent.Pre event) {
        // The cinematic layer itself is never cancelled, so hiding the HUD cannot hide the overlay
        // that replaces it.
        if (!event.getName().equals(LAYER) && Director.active() && Director.has(Cutscene.EffectType.HUD_HIDE)) {
            event.setCanceled(true);
        }
    }

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Cutscene.Shot shot = Director.shot();
        Director.Play play = Director.play();
        // Nothing is drawn while a screen is open, so menus are not covered by the calligraphy or
        // the skip prompt.
        if (shot == null || play == null || mc.gui.screen() != null) return;

        float t = Director.time();

        for (Cutscene.Effect effect : shot.effects()) {
            if (effect.type() != Cutscene.EffectType.CALLIGRAPHY || effect.text().isEmpty()) continue;
            // Linear fade in from the shot start and out toward its end.
            float span = Math.min(8f, (shot.to() - shot.from()) / 3f);
            // Alpha is the distance to the nearer shot edge over the fade span, clamped to 0..1; a
            // 30-tick shot gives span 8, so alpha is 0.5 at 4 ticks in and 1 from 8 ticks until 8
            // ticks before the end.
            float alpha = Math.clamp(Math.min(t - shot.from(), shot.to() - t) / span, 0f, 1f);
            if (alpha <= 0.02f) continue;
            Component text = Component.translatable(effect.text().get());
            int cx = g.guiWidth() / 2;
            int cy = g.guiHeight() * 2 / 5;
            // Ink wash: a soft dark band behind the text.
            int w = mc.font.width(text) * 4 + 80;
            // Eight nested bands, each narrower by w/16 per side and one pixel shorter top and
            // bottom, stack their low alpha so the band is darkest in the middle.
            for (int i = 0; i < 8; i++) {
                int half = (w / 2) * (8 - i) / 8;
                g.fill(cx - half, cy - 22 + i, cx + half, cy + 22 - i,
                        ARGB.color(alpha * 0.13f, 0x0A0604));
            }
            // Large calligraphy text in paper colour.
            int paper = 0xFFF4E8;
            g.pose().pushMatrix();
            g.pose().translate(cx, cy);
            // At alpha 0 the scale is 4.16, easing to exactly 4 at full alpha.
            float s = 4f * (1f + 0.04f * (1f - alpha)); // settle a few percent as it fades in
            g.pose().scale(s, s);
            g.centeredText(mc.font, text, 0, -4, ARGB.color(alpha, paper));
            g.pose().popMatrix();
        }

        // Skip prompt for watchers and skippable cutscenes, until the skip target is reached.
        Cutscene c = play.cutscene();
        // The prompt shows only while the letterbox is up, and disappears once the clock passes
        // the skip target, which is when a skip would do nothing.
        if ((play.viewer() || c.skippable()) && t < c.skipTarget() && Director.has(Cutscene.EffectType.LETTERBOX)) {
            Component hint = Component.translatable("murimcraft.cinematic.skip",
                    Director.SKIP.getTranslatedKeyMessage());
            g.text(mc.font, hint, g.guiWidth() - mc.font.width(hint) - 8, g.guiHeight() - 14, 0xA0C8C8C8, false);
        }
    }
}
