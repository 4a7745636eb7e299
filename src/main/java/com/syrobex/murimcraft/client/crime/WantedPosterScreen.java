/*
 * Shows, on the client, a wanted poster the server sends as a WantedPosters.View. The payload
 * handler hands each view to the client main thread, which opens a new screen for it. init centres
 * the paper and records the opening time only once. Each frame, extractRenderState slides the
 * paper up into place as that time eases in, then draws from the top down with a running vertical
 * cursor. The cursor moves through the headline, face, name, jurisdiction, bounty and crimes, then
 * the footer and seal are pinned to the bottom edge. The screen does not pause the game.
 */
package com.syrobex.murimcraft.client.crime;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.crime.Jurisdictions;
import com.syrobex.murimcraft.crime.WantedPosters;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A wanted poster rendered as a piece of paper. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class WantedPosterScreen extends Screen {

    /**
     * Paper width and height in GUI pixels; every offset in the layout below is measured against
     * them.
     */
    static final int W = 196;
    static final int H = 252;

    private static final int PAPER      = 0xFFE9D7AE;
    private static final int PAPER_EDGE = 0xFFB89A62;
    private static final int PAPER_DARK = 0xFFC9AE78;
    private static final int INK        = 0xFF231A12;
    private static final int INK_SOFT   = 0xFF5A4630;
    private static final int SEAL       = 0xFFA3241B;
    private static final int SEAL_EDGE  = 0xFFD9493A;
    private final WantedPosters.View view;
    /**
     * System.nanoTime when the screen first opened; zero means not yet opened.
     */
    private long opened;

    /**
     * Top-left corner of the paper, recomputed by every init.
     */
    private int x0;
    private int y0;

    WantedPosterScreen(WantedPosters.View view) {
        super(Component.translatable("item.murimcraft.wanted_poster"));
        this.view = view;
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // Payload handlers are not run on the render thread, so execute defers the screen change
        // to the client main thread.
        event.register(WantedPosters.View.TYPE, (WantedPosters.View view, IPayloadContext ctx) -> Minecraft.getInstance().execute(
                () -> Minecraft.getInstance().gui.setScreen(new WantedPosterScreen(view))));
    }

    @Override
    protected void init() {
        x0 = (width - W) / 2;
        // Keeps the top at least 6 pixels down on short windows: a height of 240 gives (240 - 252)
        // / 2 = -6, raised to 6.
        y0 = Math.max(6, (height - H) / 2);
        // init runs again when the window resizes, so this guard keeps the first opening time and
        // plays UiFx.open just once.
        if (opened == 0) {
            opened = System.nanoTime();
            UiFx.open();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void centred(GuiGraphicsExtractor g, Component text, int y, int colour) {
        // Centres across the paper rather than the screen: text 60 wide lands at x0 + (196 - 60) /
        // 2 = x0 + 68.
        g.text(font, text, x0 + (W - font.width(text)) / 2, y, colour, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        float t = UiFx.ease(opened, 200);
        int x = x0;
        // The paper starts 8 pixels low and rises as t grows; at t = 0.5 the offset is round(4.0)
        // = 4, and at t = 1 it is 0.
        int y = y0 + Math.round((1F - t) * 8F);
        WantedPosters.Poster poster = view.poster();

        // A drop shadow, then the paper with its edge.
        g.fill(x - 2, y - 2, x + W + 2, y + H + 2, 0x66000000);
        g.fill(x, y, x + W, y + H, PAPER_EDGE);
        g.fill(x + 2, y + 2, x + W - 2, y + H - 2, PAPER);

        // Faint ruled lines along the top.
        for (int i = 0; i < 6; i++) {
            // Six dashes 13 wide, one every 31 pixels from x + 2; the last ends at x + 170, inside
            // the 196-wide paper.
            g.fill(x + 2 + i * 31, y + 2, x + 2 + i * 31 + 13, y + 3, PAPER_DARK);
        }

        // Four corner marks - a wanted poster that has been tacked up.
        for (int[] c : new int[][] { {x + 4, y + 4}, {x + W - 12, y + 4},
                {x + 4, y + H - 12}, {x + W - 12, y + H - 12} }) {
            // Each mark is 8 square, inset 4 from its edges: W - 12 plus 8 leaves 4 on the right.
            g.fill(c[0], c[1], c[0] + 8, c[1] + 8, 0x30805A30);
        }

        // "WANTED", scaled up - it is a headline, not a line of text.
        g.pose().pushMatrix();
        // Translating before scaling makes the scale act about the top centre, so the negative
        // half-width offset in scaled units centres the glyphs; pushMatrix and popMatrix keep the
        // scale from leaking into later drawing.
        g.pose().translate(x + W / 2F, y + 12);
        g.pose().scale(3F, 3F);
        String glyphs = "\u901a \u7ddd";
        g.text(font, glyphs, -font.width(glyphs) / 2, 0, INK, false);
        g.pose().popMatrix();

        centred(g, Component.translatable("murimcraft.crime.poster.head"),
                y + 42, INK_SOFT);

        // A face in a frame.
        int fs = 64;
        int fx = x + (W - fs) / 2;
        int fy = y + 56;
        // A 3-pixel ink border outside a 1-pixel dark-paper border around the 64-pixel face.
        g.fill(fx - 3, fy - 3, fx + fs + 3, fy + fs + 3, INK);
        g.fill(fx - 1, fy - 1, fx + fs + 1, fy + fs + 1, PAPER_DARK);
        PlayerFaceExtractor.extractRenderState(g, poster.face(), fx, fy, fs);

        // Running cursor for the stacked lines; each later step adds the height its line needs.
        int ty = fy + fs + 8;
        g.pose().pushMatrix();
        g.pose().translate(x + W / 2F, ty);
        g.pose().scale(1.5F, 1.5F);
        g.text(font, poster.name(), -font.width(poster.name()) / 2, 0, INK, false);
        g.pose().popMatrix();
        ty += 18;

        centred(g, Component.translatable("murimcraft.crime.poster.law",
                Jurisdictions.name(poster.jurisdiction())), ty, INK_SOFT);
        ty += 14;

        // The bounty, scaled up like the name.
        Component bounty = Component.translatable("murimcraft.crime.poster.bounty", poster.taels());
        g.pose().pushMatrix();
        g.pose().translate(x + W / 2F, ty);
        g.pose().scale(1.5F, 1.5F);
        g.text(font, bounty, -font.width(bounty) / 2, 0, SEAL, false);
        g.pose().popMatrix();
        ty += 18;

        // What they are wanted for, by crime name, without repeats.
        if (!poster.crimes().isEmpty()) {
            java.util.List<String> names = new java.util.ArrayList<>();
            for (String c : poster.crimes()) {
                String n = Component.translatable("murimcraft.crime.name." + c).getString();
                if (!names.contains(n)) {
                    names.add(n);
                }
            }
            Component line = Component.translatable("murimcraft.crime.poster.for", String.join(", ", names));
            // Wrapped to 168 pixels; only the first three lines are drawn and any others are
            // dropped.
            java.util.List<net.minecraft.util.FormattedCharSequence> lines = font.split(line, W - 28);
            for (int i = 0; i < lines.size() && i < 3; i++) {
                g.text(font, lines.get(i), x + (W - font.width(lines.get(i))) / 2, ty + i * 10, INK, false);
            }
        }

        // The contracts flag on the view chooses the wording; both forms take the jurisdiction's
        // name.
        Component foot = Component.translatable(
                view.contracts() ? "murimcraft.crime.poster.foot.contract"
                        : "murimcraft.crime.poster.foot.law",
                Jurisdictions.name(poster.jurisdiction()));
        // Wrapped to 136 pixels so the text, starting at x + 12, ends at x + 148, before the seal
        // at x + 156; at most two lines, 30 pixels above the bottom.
        java.util.List<net.minecraft.util.FormattedCharSequence> footLines = font.split(foot, W - 60);
        for (int i = 0; i < footLines.size() && i < 2; i++) {
            g.text(font, footLines.get(i), x + 12, y + H - 30 + i * 10, INK_SOFT, false);
        }

        // A wax seal.
        int s = 30;
        // The 30-pixel seal is inset 10 from the bottom-right corner of the paper.
        int sx = x + W - s - 10;
        int sy = y + H - s - 10;
        g.fill(sx, sy, sx + s, sy + s, SEAL_EDGE);
        g.fill(sx + 2, sy + 2, sx + s - 2, sy + s - 2, SEAL);
        g.outline(sx + 4, sy + 4, s - 8, s - 8, 0x90F6E7CC);
        g.pose().pushMatrix();
        g.pose().translate(sx + s / 2F, sy + s / 2F);
        g.pose().scale(1.6F, 1.6F);
        g.text(font, "\u5370", -font.width("\u5370") / 2, -4, 0xFFF6E7CC, false);
        g.pose().popMatrix();

        // The close hint sits 6 pixels below the paper, outside it.
        GuiStyle.footer(g, font, Component.translatable("murimcraft.crime.poster.close"),
                x, y + H + 6, W, 0xFFBFAF90);
    }
}
