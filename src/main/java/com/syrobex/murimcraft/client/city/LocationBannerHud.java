package com.syrobex.murimcraft.client.city;

import com.syrobex.murimcraft.client.gui.GuiConfig;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Location banner: a centred place/district line framed by two rules. It
 *  fades in over FADE_IN ms, holds for HOLD ms and fades out over FADE_OUT ms;
 *  a queued banner waits until GAP ms have passed since the previous one. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class LocationBannerHud {
    /**
     * Minimum spacing between banner starts, in ms; longer than FADE_IN + HOLD + FADE_OUT by
     * default (4000 vs 3900), so a banner normally ends before the next one begins.
     */
    static final long GAP = 4000;
    static final long FADE_IN = 400, FADE_OUT = 900;
    // Hold time, overridable with the system property.
    static final long HOLD = Long.getLong("murimcraft.bannerHoldMs", 2600);

    private static String shownPlace = "", shownDistrict = "";
    /**
     * Only one banner is queued: a newer show() overwrites a waiting one. A null nextPlace means
     * nothing is queued.
     */
    private static String nextPlace, nextDistrict;
    /**
     * Starts far in the past so the first queued banner plays at once; halved so now - shownAt
     * cannot overflow.
     */
    private static long shownAt = Long.MIN_VALUE / 2;

    private LocationBannerHud() {}

    @SubscribeEvent
    static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CROSSHAIR,
            Identifier.fromNamespaceAndPath("murimcraft", "location_banner"),
            LocationBannerHud::render);
    }

    /** Queue a banner; it plays once the previous one has cleared its gap.
     *  Two empty names clear the queue. */
    static void show(String place, String district) {
        // Only the queue is cleared; a banner already on screen finishes its fade.
        if (place.isEmpty() && district.isEmpty()) { nextPlace = null; return; }
        nextPlace = place;
        nextDistrict = district;
    }

    /** A lone district gets a capitalised "The"; after a place name the
     *  leading "the " is dropped. */
    static String line(String place, String district) {
        String d = district.startsWith("the ") ? "The " + district.substring(4) : district;
        if (place.isEmpty()) return d;
        if (district.isEmpty()) return place;
        // Example: place "Jade Gate", district "the Lotus Ward" gives "Jade Gate  ·  Lotus Ward".
        return place + "  ·  " + (district.startsWith("the ") ? district.substring(4) : district);
    }

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.hud.isHidden()) return;
        long now = System.currentTimeMillis();
        // The queue still advances while the banner option is off, so turning it on does not
        // replay a stale banner.
        if (nextPlace != null && now - shownAt >= GAP) {
            shownPlace = nextPlace;
            shownDistrict = nextDistrict;
            shownAt = now;
            nextPlace = null;
        }
        if (!GuiConfig.SPEC.isLoaded() || !GuiConfig.LOCATION_BANNER.get()) return;
        long t = now - shownAt;
        // t < 0 covers the clock moving backwards.
        if (t < 0 || t > FADE_IN + HOLD + FADE_OUT) return;
        // Example with defaults: t = 200 gives 0.5; t = 3450 is 450 ms into the 900 ms fade-out,
        // giving 0.5.
        float a = t < FADE_IN ? t / (float) FADE_IN
            : t < FADE_IN + HOLD ? 1f
            : 1f - (t - FADE_IN - HOLD) / (float) FADE_OUT;
        a = Mth.clamp(a, 0f, 1f);
        // Near-transparent frames are skipped, since very low alpha values may not render as
        // faded.
        if (a < 0.04f) return;
        String text = line(shownPlace, shownDistrict);
        if (text.isEmpty()) return;

        int w = mc.font.width(text);
        int cx = g.guiWidth() / 2;
        int y = g.guiHeight() / 2 + 22;
        // Alpha goes into the top byte of the ARGB colour; the RGB parts below are ORed in.
        int alpha = (int) (a * 255f) << 24;
        // Thin rules on either side of the text.
        int rule = Math.max(24, w / 2 + 10);
        g.fill(cx - w / 2 - rule - 6, y + 4, cx - w / 2 - 6, y + 5, alpha | 0x6E5A34);
        g.fill(cx + w / 2 + 6, y + 4, cx + w / 2 + rule + 6, y + 5, alpha | 0x6E5A34);
        g.text(mc.font, Component.literal(text), cx - w / 2, y,
            (alpha | 0x00F2DCA0), true);
    }
}
