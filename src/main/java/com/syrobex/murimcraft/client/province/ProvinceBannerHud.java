package com.syrobex.murimcraft.client.province;

import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.client.map.MapUi;
import com.syrobex.murimcraft.province.ProvinceNet;
import com.syrobex.murimcraft.world.geo.Province;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jspecify.annotations.Nullable;

/**
 * The fading banner shown on entering a province: a large title near the top of the screen, the
 * province's hanzi seal off its left shoulder, and the holders underneath with faction-coloured
 * chips. Gated by {@code GuiConfig.LOCATION_BANNER}; the fade-in / hold / fade-out runs from the
 * client's clock.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ProvinceBannerHud {

    /** Fade-in and fade-out lengths; the hold in between is {@link #HOLD}. */
    static final long FADE_IN = 700L;
    static final long FADE_OUT = 1200L;
    /** On-screen dwell between the fades, in ms; overridable with the {@code murimcraft.bannerHoldMs} system property. */
    static final long HOLD =
            Long.getLong("murimcraft.bannerHoldMs", 3600L);

    /** The live banner slice. {@code null} shows nothing. */
    private static ProvinceNet.@Nullable Entered shown;

    /** Stamped at show-time so the fade is clamped from wall-clock. */
    private static long shownAt = Long.MIN_VALUE / 2;

    private ProvinceBannerHud() {}

    @SubscribeEvent
    static void register(RegisterGuiLayersEvent event) {
        // Above the crosshair.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR,
                Identifier.fromNamespaceAndPath("murimcraft", "province_banner"),
                ProvinceBannerHud::render);
    }

    /** Show the banner for a province slice, (re)starting its fade. */
    public static void show(ProvinceNet.Entered banner) {
        shown = banner;
        // Using wall-clock time means a paused game does not pause the fade; any later show()
        // restarts the fade from zero.
        shownAt = System.currentTimeMillis();
    }

    /** The province a name string refers to, or {@code null} when it is not one of ours. */
    static @Nullable Province province(String id) {
        try {
            // The name is upper-cased to match the enum constants. Ids that are not provinces give
            // null instead of an exception.
            return Province.valueOf(id.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The big name: the province's name, followed by its epithet when one is translated. */
    public static Component title(String id) {
        String key = "murimcraft.province." + id;
        Component name = Component.translatable(key);
        String epithet = Component.translatable(key + ".epithet").getString();
        // An empty translation counts as missing as well.
        if (epithet.isEmpty() || epithet.equals(key + ".epithet")) {
            // No epithet shipped (or the key is unlocalised — Component.translatable returns the key
            // verbatim when the lang entry is missing): show the name alone, never the raw key.
            return name;
        }
        return Component.translatable("murimcraft.province.title", name, epithet);
    }

    /** An owner's given name, falling back to its sect's translated name. */
    public static Component ownerName(ProvinceNet.Owner o) {
        if (!o.name().isEmpty()) {
            return Component.literal(o.name());
        }
        int colon = o.id().indexOf(':');
        // An id without a colon falls into the murimcraft namespace. With no colon, colon is -1,
        // so substring(colon + 1) keeps the whole id.
        String ns = colon < 0 ? "murimcraft" : o.id().substring(0, colon);
        return Component.translatable("sect." + ns + "." + o.id().substring(colon + 1));
    }

    /** The holding line: free, one holder, or several joined in order. */
    public static Component owners(List<ProvinceNet.Owner> owners) {
        if (owners.isEmpty()) {
            return Component.translatable("murimcraft.province.free");
        }
        if (owners.size() == 1) {
            return Component.translatable("murimcraft.province.held", ownerName(owners.getFirst()));
        }
        // All but the last holder fold into a list, which is then joined with the last.
        Component rest = ownerName(owners.get(owners.size() - 1));
        Component head = ownerName(owners.getFirst());
        for (int i = 1; i < owners.size() - 1; i++) {
            head = Component.translatable("murimcraft.province.list", head, ownerName(owners.get(i)));
        }
        return Component.translatable("murimcraft.province.held_by_both", head, rest);
    }

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        ProvinceNet.Entered b = shown;
        if (b == null || mc.player == null || mc.gui.hud.isHidden()) {
            return;
        }
        // Until the config spec has loaded, reading LOCATION_BANNER would fail, so the banner
        // stays hidden.
        if (!GuiConfig.SPEC.isLoaded() || !GuiConfig.LOCATION_BANNER.get()) {
            return;
        }

        long t = System.currentTimeMillis() - shownAt;
        // A negative t means the wall clock went backwards since show(); the banner is skipped
        // rather than drawn with a bad alpha.
        if (t < 0 || t > FADE_IN + HOLD + FADE_OUT) {
            return;
        }
        // With the default HOLD of 3600: at t 350, a is 0.5; from 700 to 4300, a is 1; at 4900, a
        // is 0.5; the banner ends at 5500.
        float a = t < FADE_IN ? t / (float) FADE_IN
                : t < FADE_IN + HOLD ? 1f
                : 1f - (t - FADE_IN - HOLD) / (float) FADE_OUT;
        a = Mth.clamp(a, 0f, 1f);
        // Below this alpha the banner is skipped entirely.
        if (a < 0.04f) {
            return;
        }
        float rise = 1f - Mth.clamp(t / (float) FADE_IN, 0f, 1f);
        // The lift eases out quadratically from 6 pixels at t 0 to 0 at the end of the fade-in.
        rise = rise * rise * 6f;
        draw(g, mc.font, b, a, rise);
    }

    /** Draws the banner at opacity {@code a}, lifted by {@code rise} pixels while it fades in. */
    static void draw(GuiGraphicsExtractor g, Font font, ProvinceNet.Entered b, float a, float rise) {
        // Alpha goes in the top byte of ARGB; each colour below is ORed into the low 24 bits.
        int alpha = (int) (a * 255f) << 24;
        Component title = title(b.province());
        Component owner = owners(b.owners());

        Province p = province(b.province());

        // Big title at a fixed 2×, centred horizontally, a fifth of the way down the screen.
        float scale = 2.0f;
        int tw = font.width(title);
        int cx = g.guiWidth() / 2;
        int y = Math.max(24, g.guiHeight() / 5) + Math.round(rise);

        int half = Math.round(tw * scale / 2f);
        int bandH = 44;
        int bandW = half + 70;
        // A gradient wash behind the title, transparent at the edges and darker toward the middle.
        for (int i = 0; i < 16; i++) {
            int inset = i * bandW / 16;
            // The strips run from the outer edges inward, getting darker each step, from alpha 16
            // up to 76 times a.
            int shade = (int) (a * (16 + i * 4)) << 24;
            g.fill(cx - bandW + inset, y - 8, cx - bandW + inset + bandW / 16, y - 8 + bandH, shade);
            g.fill(cx + bandW - inset - bandW / 16, y - 8, cx + bandW - inset, y - 8 + bandH, shade);
        }

        g.pose().pushMatrix();
        g.pose().translate(cx - half, y);
        g.pose().scale(scale, scale);
        // The dark copy one pixel down and right acts as a drop shadow under the gold title.
        g.text(font, title, 1, 1, alpha | 0x1C140C, false);
        g.text(font, title, 0, 0, alpha | 0xF2DCA0, false);
        g.pose().popMatrix();

        // The hanzi seal mounted on the title's left shoulder.
        if (p != null && !p.hanzi.isEmpty()) {
            int hw = font.width(p.hanzi);
            int sx = cx - half - 14 - hw;
            int sy = y + 1;
            g.fill(sx - 3, sy - 3, sx + hw + 3, sy + 12, alpha | 0xB8241A);
            g.outline(sx - 3, sy - 3, hw + 6, 15, alpha | 0x5A0E0A);
            g.text(font, Component.literal(p.hanzi), sx, sy, alpha | 0xF6E7C8, false);
        }

        // A small divider tick + the holders underneath, with a faint rule either side so the line
        // reads as part of the banner and not as stray text on the world.
        int ry = y + 22;
        int rule = Math.max(40, half / 2 + 20);
        int gold = alpha | 0xD0AA5E;
        int dim = alpha | 0x6E5A34;
        g.fill(cx - half - rule, ry, cx - 10, ry + 1, dim);
        g.fill(cx + 10, ry, cx + half + rule, ry + 1, dim);
        g.fill(cx - 2, ry - 2, cx + 2, ry + 3, gold);
        g.fill(cx - 1, ry - 3, cx + 1, ry + 4, gold);
        int ow = font.width(owner);
        int ox = cx - ow / 2;
        g.text(font, owner, ox, ry + 6, alpha | 0xA69D8F, true);
        // One faction-coloured chip per holder, laid out leftwards from the holder line.
        int chipX = ox - 8;
        // Holders are walked from last to first so the chips line up right-to-left ending just
        // before the text. The last holder's chip sits nearest to it.
        for (int i = b.owners().size() - 1; i >= 0; i--) {
            // The top byte of the faction colour is masked off so the banner's own alpha controls
            // the chip.
            int c = MapUi.faction(b.owners().get(i).id()) & 0xFFFFFF;
            g.fill(chipX - 1, ry + 6, chipX + 6, ry + 13, alpha | 0x1C140C);
            g.fill(chipX, ry + 7, chipX + 5, ry + 12, alpha | c);
            chipX -= 9;
        }
    }
}
