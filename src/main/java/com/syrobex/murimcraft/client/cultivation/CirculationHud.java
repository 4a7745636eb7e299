package com.syrobex.murimcraft.client.cultivation;

import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivators;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

final class CirculationHud {

    private CirculationHud() {
    }

    /// Circulation state around a HUD panel: a label to its left for
    /// cultivators, and a ring around it that fills from the left while
    /// gathering, pulses with the breath while circulating and drains while
    /// settling. STILL draws no ring.
    static void border(
            final GuiGraphicsExtractor graphics,
            final Minecraft mc,
            final int x,
            final int y,
            final int w,
            final int h,
            final float alpha) {
        // This assumes mc.player and mc.level are non-null; the calling panel must already have
        // checked them.
        final Circulation.State s = Circulation.state(mc.player);
        final long now = mc.level.getGameTime();
        final Circulation.Phase phase = s.at(now);

        // The label only once the player has a realm.
        if (Cultivators.realm(mc.player) >= 1) {
            glyph(graphics, mc, x, y, phase, alpha);
        }
        if (phase == Circulation.Phase.STILL) {
            return;
        }

        final int colour = CirculationClient.colour(mc.player);
        final float fill = s.fill(now);
        final float a =
                switch (phase) {
                    // While circulating, opacity swings between 0.55 + 0.45 × 0.25 ≈ 0.66 and 1.0
                    // times alpha, following breath.
                    case CIRCULATING -> alpha * (0.55F + 0.45F * CirculationClient.breath(now - s.since()));
                    default -> alpha;
                };

        final int argb = ARGB.color(a, colour);
        final int x0 = x - 1;
        final int x1 = x + w + 1;
        // The ring sits one pixel outside the panel on the right and bottom, and two pixels above
        // it at the top.
        final int y0 = y - 2;
        final int y1 = y + h + 1;
        final int len = x1 - x0;
        // The ring's length follows the phase's progress.
        switch (phase) {
            case GATHERING -> {
                final int end = x0 + Math.round(len * fill);
                // The gathering ring closes its right side only once the fill reaches the full
                // width.
                ring(graphics, x0, end, y0, y1, argb, end >= x1);
            }
            case SETTLING -> {
                // Settling uses the same left-anchored edge; a fill that falls toward 0 shortens
                // it from the right. The ring stays open on the right.
                final int end = x0 + Math.round(len * fill);
                ring(graphics, x0, end, y0, y1, argb, false);
            }
            case CIRCULATING -> ring(graphics, x0, x1, y0, y1, argb, true);
            default -> {
            }
        }
    }

    /// Top and bottom edges from `from` to `to` and the left side; the right
    /// side only when `closed`.
    private static void ring(
            final GuiGraphicsExtractor graphics,
            final int from,
            final int to,
            final int y0,
            final int y1,
            final int argb,
            final boolean closed) {
        // An empty or reversed span draws nothing, including the left side, so a fill of 0 leaves
        // no stray pixels.
        if (to <= from) {
            return;
        }
        graphics.fill(from, y0, to, y0 + 1, argb);
        graphics.fill(from, y1, to, y1 + 1, argb);
        // The left side lies one pixel outside from and covers y0 through y1 inclusive, so it
        // joins both edges.
        graphics.fill(from - 1, y0, from, y1 + 1, argb);
        if (closed) {
            graphics.fill(to, y0, to + 1, y1 + 1, argb);
        }
    }

    /// The circulation label, left of the panel.
    private static void glyph(
            final GuiGraphicsExtractor graphics,
            final Minecraft mc,
            final int x,
            final int y,
            final Circulation.Phase phase,
            final float alpha) {
        final boolean moving = phase != Circulation.Phase.STILL;
        final Component text = Component.translatable(
                moving ? "murimcraft.hud.circulate.moving" : "murimcraft.hud.circulate.still");
        final int tw = mc.font.width(text);
        final int colour = moving ? CirculationClient.colour(mc.player) : 0xA89F90;
        graphics.text(
                mc.font, text, x - 4 - tw, y - 2, ARGB.color(alpha * (moving ? 1.0F : 0.7F), colour));
    }
}
