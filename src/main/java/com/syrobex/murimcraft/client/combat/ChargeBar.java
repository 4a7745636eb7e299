/*
 * Keeps one charge at a time on the client: begin claims the bar for a kind and resets it, tick
 * advances it only for that owner, and end hands back the tick count and frees the bar. Fill
 * interpolates the charge between the current and next tick, and both the bottom bar and the
 * crosshair line read it. In BAR mode the meter takes the vanilla contextual info bar's slot and
 * cancels that layer while shown. While riding a jumpable vehicle the bar yields and the crosshair
 * line shows instead, unless the setting is OFF.
 */
package com.syrobex.murimcraft.client.combat;

import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.combat.charge.ChargeModel;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jspecify.annotations.Nullable;

/**
 * HUD charge meter, drawn in place of the contextual info bar or as a line under the
 * crosshair. The fill is interpolated between client ticks.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ChargeBar {
    private static final Identifier BACKGROUND =
            Identifier.withDefaultNamespace("hud/jump_bar_background");
    private static final Identifier PROGRESS = Identifier.withDefaultNamespace("hud/jump_bar_progress");

    private static final int FILL = 0xFFF0D8B0;
    private static final int PEAK = 0xFFFFB060;

    public static final int WIDTH = 182;
    public static final int HEIGHT = 5;

    /**
     * Null means no charge is running; tick and end compare against it, so calls for any other
     * kind are ignored.
     */
    private static ChargeModel.@Nullable Kind owner;
    private static int ticks;
    private static float rate = 1f;
    private static boolean peaked;

    private ChargeBar() {
    }

    /** A charge of this kind began. */
    public static void begin(ChargeModel.Kind kind, float barRate) {
        owner = kind;
        ticks = 0;
        rate = ChargeModel.clampRate(barRate);
        peaked = false;
    }

    /** Advances the charge by one tick; plays a sound when it first becomes full. */
    public static void tick(ChargeModel.Kind kind) {
        if (owner != kind) return;
        // The 600-tick cap bounds a charge that is held indefinitely; fill still reads ticks + 1,
        // so it samples at most 601.
        ticks = Math.min(ticks + 1, 600);
        // Peaked stays set until the next begin, so the sound plays once per charge even though
        // ticks keep passing the full mark.
        if (!peaked && ticks >= ChargeModel.fullTicks(rate)) {
            peaked = true;
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.CROSSBOW_LOADING_END.value(), 1.3f, 0.35f));
        }
    }

    /** Ends the charge and returns its ticks; 0 when this kind does not own the bar. */
    public static int end(ChargeModel.Kind kind) {
        if (owner != kind) return 0;
        // Clearing the owner hides both the bar and the crosshair line, since both check it.
        owner = null;
        int t = ticks;
        ticks = 0;
        return t;
    }

    public static ChargeModel.@Nullable Kind owner() {return owner;}

    public static int ticks() {return ticks;}

    /** The charge fill, interpolated between ticks; shared by bar and crosshair line. */
    public static float fill(float partial) {
        if (owner == null) return 0f;
        float from = ChargeModel.charge(ticks, rate);
        // Ticks + 1 is the value after the coming tick; at ticks 10 and partial 0.5 the fill is
        // midway between charge(10) and charge(11).
        float to = ChargeModel.charge(ticks + 1, rate);
        return Mth.lerp(partial, from, to);
    }

    private static boolean showsBar() {
        var mc = Minecraft.getInstance();
        // A jumpable vehicle keeps the vanilla jump bar in this slot, so the charge moves to the
        // crosshair line instead.
        return owner != null && mc.player != null && mc.player.jumpableVehicle() == null
                && GuiConfig.get(GuiConfig.CHARGE_BAR) == GuiConfig.ChargeBarMode.BAR;
    }

    @SubscribeEvent
    static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CONTEXTUAL_INFO_BAR,
                Identifier.fromNamespaceAndPath("murimcraft", "charge_bar"), ChargeBar::render);
        event.registerAbove(VanillaGuiLayers.CROSSHAIR,
                Identifier.fromNamespaceAndPath("murimcraft", "charge_line"), ChargeBar::crosshair);
    }

    /** Hides the vanilla contextual info bar while the charge bar shows. */
    @SubscribeEvent
    static void hideVanilla(RenderGuiLayerEvent.Pre event) {
        Identifier name = event.getName();
        // Both the background and the foreground vanilla layers must be cancelled, or they would
        // draw around the charge sprites.
        if ((name.equals(VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND)
                || name.equals(VanillaGuiLayers.CONTEXTUAL_INFO_BAR)) && showsBar()) {
            event.setCanceled(true);
        }
    }

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (!showsBar() || mc.gui.hud.isHidden()) return;
        int left = (g.guiWidth() - WIDTH) / 2;
        // The bar sits 24 pixels above the screen bottom, so its top edge is 29 pixels up.
        int top = g.guiHeight() - 24 - HEIGHT;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, left, top, WIDTH, HEIGHT);
        float fill = fill(delta.getGameTimeDeltaPartialTick(false));
        // Maps fill 0..1 onto 0..182 pixels; a fill of 0.5 gives 91.
        int filled = Mth.lerpDiscrete(fill, 0, WIDTH);
        if (filled > 0) {
            // Passing the full sprite size with a region of filled pixels draws only the left part
            // of the progress sprite instead of stretching it.
            g.blitSprite(RenderPipelines.GUI_TEXTURED, PROGRESS, WIDTH, HEIGHT,
                    0, 0, left, top, filled, HEIGHT, tint(fill));
        }
    }

    static void crosshair(GuiGraphicsExtractor g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (owner == null || mc.player == null || mc.gui.hud.isHidden()) return;
        // Drawn when set to CROSSHAIR, or while riding a jumpable vehicle unless OFF.
        boolean line = GuiConfig.get(GuiConfig.CHARGE_BAR) == GuiConfig.ChargeBarMode.CROSSHAIR
                || mc.player.jumpableVehicle() != null
                && GuiConfig.get(GuiConfig.CHARGE_BAR) != GuiConfig.ChargeBarMode.OFF;
        if (!line) return;
        final int width = 24;
        int x = (g.guiWidth() - width) / 2;
        int y = g.guiHeight() / 2 + 9;
        float fill = fill(delta.getGameTimeDeltaPartialTick(false));
        // Translucent black backdrop one pixel wider on every side, 3 pixels tall around the
        // 1-pixel fill line.
        g.fill(x - 1, y - 1, x + width + 1, y + 2, 0x80000000);
        int filled = Mth.lerpDiscrete(fill, 0, width);
        if (filled > 0) g.fill(x, y, x + filled, y + 1, tint(fill));
    }

    /** The warm fill; once peaked, it shifts toward a deeper gold over the last fifth. */
    private static int tint(float fill) {
        if (!peaked) return FILL;
        // Before peaking, or below fill 0.8, the colour equals FILL; at fill 0.9, t is 0.5, giving
        // red 247, green 196 and blue 136.
        float t = Math.clamp((fill - 0.8f) / 0.2f, 0f, 1f);
        int r = (int) Mth.lerp(t, 0xF0, 0xFF);
        int gC = (int) Mth.lerp(t, 0xD8, 0xB0);
        int b = (int) Mth.lerp(t, 0xB0, 0x60);
        // Packs the channels as opaque ARGB.
        return 0xFF000000 | r << 16 | gC << 8 | b;
    }
}
