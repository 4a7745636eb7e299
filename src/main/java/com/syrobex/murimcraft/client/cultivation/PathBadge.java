package com.syrobex.murimcraft.client.cultivation;

import com.syrobex.murimcraft.client.combat.HudMath;
import com.syrobex.murimcraft.cultivation.WeaponPaths;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;

/**
 * The HUD badge for the held weapon path: the glyph, the stage label and the stage pips,
 * shown for a short while after every change of held path. The fade comes from
 * {@link HudMath#swapAlpha}.
 */
final class PathBadge {
    static final long SHOW_MS = 2_000L;
    static final int GLYPH = 16;

    /** Key for holding no path; never equals a path id's string form. */
    private static final String IMPROVISED = "~improvised";

    private static @Nullable String lastKey;
    /**
     * Half of Long.MIN_VALUE so now - swapAt cannot overflow, while the elapsed time still reads
     * as long past and the badge starts hidden.
     */
    private static long swapAt = Long.MIN_VALUE / 2;

    private PathBadge() {
    }

    /** Restarts the fade whenever the held path changes. */
    static void track(Minecraft mc, long now) {
        Identifier path = WeaponPaths.heldPath(mc.player);
        String key = path == null ? IMPROVISED : path.toString();
        // The first call only records the key, so entering the world doesn't flash the badge.
        if (lastKey != null && !lastKey.equals(key)) {
            swapAt = now;
        }
        lastKey = key;
    }

    /** True while there is anything to draw. */
    static boolean showing(long now) {
        return HudMath.swapAlpha(now - swapAt, SHOW_MS) > 0f;
    }

    /** Restarts the fade so the badge shows as after a swap. */
    static void preview(long now) {
        swapAt = now;
    }

    static void render(GuiGraphicsExtractor g, Minecraft mc, int barRight, int barY,
            float hudAlpha, long now) {
        float a = hudAlpha * HudMath.swapAlpha(now - swapAt, SHOW_MS);
        // Near-transparent frames are skipped entirely rather than drawn faintly.
        if (a <= 0.02f) {
            return;
        }
        // Paths outside this mod and the no-path state use the hand glyph; no path draws it dimmed.
        Identifier path = WeaponPaths.heldPath(mc.player);
        // Only this mod's paths have glyph textures under its namespace, so other namespaces fall
        // back to the hand glyph.
        Identifier glyph = path != null && "murimcraft".equals(path.getNamespace())
                ? path : WeaponPaths.HAND;
        int gx = barRight + 6;
        int gy = barY - 2;
        int tint = path == null ? ARGB.color(a * 0.55f, 0x9C98A4) : ARGB.color(a, 0xFFFFFF);
        // The glyph is drawn at 16 by 16 from a 48 by 48 texture sampled whole.
        g.blit(RenderPipelines.GUI_TEXTURED, texture(glyph),
                gx, gy, 0f, 0f, GLYPH, GLYPH, 48, 48, 48, 48, tint);
        int tx = gx + GLYPH + 3;
        if (path == null) {
            g.text(mc.font, Component.translatable("murimcraft.hud.path.improvised"),
                    tx, gy + 1, ARGB.color(a, 0x9C98A4));
            return;
        }
        int stage = WeaponPaths.stage(mc.player, path);
        Component label = label(mc, path, stage);
        // When the label runs past the screen edge, early stages show only the path name.
        if (tx + mc.font.width(label) > g.guiWidth() - 2) {
            // From stage 2 the label is already the stage name alone, so it is kept even when too
            // long.
            label = stage >= 2 ? label : WeaponPaths.pathName(path);
        }
        g.text(mc.font, label, tx, gy + 1, ARGB.color(a, stage <= 0 ? 0xB8AE9C : 0xF2D48A));
        pips(g, tx, gy + 13, stage, a);
    }

    /** Path and stage name below stage 2, the stage name alone from then on. */
    static Component label(Minecraft mc, Identifier path, int stage) {
        // Assumes a loaded level; render is only reached with a player in the world.
        var stageName = WeaponPaths.stageName(mc.level.registryAccess(), path, stage);
        if (stage >= 2) {
            return stageName;
        }
        return Component.translatable("murimcraft.hud.path",
                WeaponPaths.pathName(path), stageName);
    }

    /** Five pips, lit up to the current stage. */
    private static void pips(GuiGraphicsExtractor g, int x, int y, int stage, float a) {
        for (int i = 0; i < 5; i++) {
            // Pips sit six pixels apart; each is a small plus shape with a dark outline, a rim and
            // a one-pixel core.
            int px = x + i * 6 + 1;
            int py = y + 1;
            // Stage 0 lights no pips; stages above 5 light all five.
            boolean lit = i < stage;
            int rim = ARGB.color(a, lit ? 0xF2C86A : 0x6E5A34);
            int core = ARGB.color(a * (lit ? 1.0f : 0.85f), lit ? 0xFFFBEA : 0x161219);
            g.fill(px, py - 2, px + 1, py + 3, ARGB.color(a * 0.8f, 0x050407));
            g.fill(px - 2, py, px + 3, py + 1, ARGB.color(a * 0.8f, 0x050407));
            g.fill(px, py - 1, px + 1, py + 2, rim);
            g.fill(px - 1, py, px + 2, py + 1, rim);
            g.fill(px, py, px + 1, py + 1, core);
        }
    }

    /** The glyph texture for a path, in this mod's namespace. */
    private static Identifier texture(Identifier path) {
        return Identifier.fromNamespaceAndPath("murimcraft", "textures/gui/path/" + path.getPath() + ".png");
    }
}
