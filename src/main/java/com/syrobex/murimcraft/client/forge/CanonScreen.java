/*
 * Shows one chapter of the canon on a silk scroll, with a row of chapter tabs above it. It is
 * opened either through the static reading factory, which returns to the calling screen on close,
 * or by the OpenCanon payload handler, which shows it with no parent. All state lives in chapter
 * (the ordinal of the open chapter) and read (a bitmask tested against each chapter's bit()). Each
 * frame, extractRenderState rebuilds the visible tab list from those two fields, and mouseClicked
 * walks the same layout to decide which tab was hit, so the two must keep matching tab positions.
 */
package com.syrobex.murimcraft.client.forge;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition;
import com.syrobex.murimcraft.forge.convergence.ConvergencePayloads;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * 경전 화면. 장마다 탭이 있고, 읽지 않은 장의 탭은 잠겨 있다.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CanonScreen extends Screen {

    /**
     * Panel size in GUI pixels; every layout offset below is measured from its top-left corner
     * (x0, y0).
     */
    static final int W = 300;

    static final int H = 226;

    static final int TAB_H = 13;

    /**
     * Opaque ARGB colours for the scroll, its grain and border, and the ink and seal drawn on it.
     */
    static final int SILK = 0xFFE6D9B8;

    static final int SILK_EDGE = 0xFFC9B68A;

    static final int SILK_SHADE = 0xFFE0D2AF;

    static final int INK_BLACK = 0xFF2A2018;

    static final int INK_SOFT = 0xFF5E4E3A;

    static final int VERMILION = 0xFFB8322A;

    /**
     * Must be a valid CanonChapter ordinal, because rendering indexes values() with it directly.
     */
    private int chapter;

    private int read;

    /**
     * System.nanoTime of the first init; 0 means not opened yet.
     */
    private long opened;

    private int x0;

    private int y0;

    private Screen parent;

    CanonScreen(int chapter, int read) {
        super(Component.translatable("murimcraft.canon.title"));
        this.chapter = chapter;
        this.read = read;
    }

    /**
     * 다른 화면에서 연 경전. 닫으면 불려온 자리로 돌려보낸다.
     */
    public static CanonScreen reading(int chapter, int read, Screen parent) {
        var screen = new CanonScreen(chapter, read);
        screen.parent = parent;
        return screen;
    }

    @Override
    public void onClose() {
        // When the screen came from the payload handler, parent is null, so closing drops back to
        // the game view.
        minecraft.gui.setScreen(parent);
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        event.register(
                ConvergencePayloads.OpenCanon.TYPE,
                (o, context) -> {
                    // execute queues the screen change onto the client thread rather than running
                    // it on the thread that received the payload.
                    Minecraft.getInstance()
                            .execute(() -> Minecraft.getInstance().gui.setScreen(new CanonScreen(o.chapter(), o.read())));
                });
    }

    @Override
    protected void init() {
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // init runs again on every resize, so this guard keeps the opening animation clock and
        // sound from restarting.
        if (opened == 0) {
            opened = System.nanoTime();
            UiFx.open();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private List<ConvergenceCondition.CanonChapter> tabs() {
        var out = new java.util.ArrayList<ConvergenceCondition.CanonChapter>();
        for (var c : ConvergenceCondition.CanonChapter.values()) {
            // A chapter gets a tab if it is not a page, if it has been read, or if it is the one
            // open right now; unread page chapters stay hidden.
            if (!c.page() || (read & c.bit()) != 0 || c.ordinal() == chapter) {
                out.add(c);
            }
        }
        return out;
    }

    private int tabW() {
        var n = tabs().size();
        // Splits the 280 pixels between the side margins among n tabs with 3-pixel gaps, e.g. n =
        // 4 gives (300 - 20 - 9) / 4 = 67 pixels each.
        return (W - 20 - (n - 1) * 3) / n;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // The palette depends on the player's sect attachment, so nothing is drawn without a
        // player.
        if (minecraft.player == null) {
            return;
        }
        float e = UiFx.ease(opened, 180);
        // The panel slides up into place: at e = 0 it sits 6 pixels low, at e = 0.5 it sits 3
        // pixels low, and at e = 1 it is centred.
        y0 = (height - H) / 2 + Math.round((1f - e) * 6f);
        var p = GuiStyle.palette(MurimAttachments.get(minecraft.player).sect());
        GuiStyle.frame(g, x0, y0, W, H, p);
        GuiStyle.plaque(g, font, title, x0, W, y0, p);

        int x = x0 + 10;
        int y = y0 + 12;
        int tw = tabW();
        var tabs = tabs();
        for (int k = 0; k < tabs.size(); k++) {
            var c = tabs.get(k);
            int tx = x + k * (tw + 3);
            boolean known = (read & c.bit()) != 0;
            // Only read chapters get a hover highlight and their real label; the others show the
            // shared unread label.
            boolean over = known && GuiStyle.inside(mx, my, tx, y, tw, TAB_H);
            var label = known
                    ? Component.translatable("murimcraft.canon." + c.id() + ".tab")
                    : Component.translatable("murimcraft.canon.unread");
            GuiStyle.tab(g, font, label, tx, y, tw, TAB_H, c.ordinal() == chapter, over, p);
        }

        // 두루마리 — 비단 바탕.
        int sx = x0 + 12;
        int sy = y + TAB_H + 5;
        int sw = W - 24;
        // Since y = y0 + 12, sy - y0 is 30, so the scroll is 226 - 30 - 12 = 184 pixels tall and
        // 276 wide.
        int sh = H - (sy - y0) - 12;
        // The dark fill is one pixel larger on every side, which leaves a thin outline around the
        // silk.
        g.fill(sx - 1, sy - 1, sx + sw + 1, sy + sh + 1, 0xFF14100C);
        g.fill(sx, sy, sx + sw, sy + sh, SILK);
        // 비단의 미세한 결.
        for (int i = 0; i < sh; i += 4) {
            // One shaded row every 4 pixels, so the 184-pixel scroll gets 46 grain lines.
            g.fill(sx, sy + i, sx + sw, sy + i + 1, SILK_SHADE);
        }
        // 가장자리 테두리.
        g.fill(sx, sy, sx + sw, sy + 2, SILK_EDGE);
        g.fill(sx, sy + sh - 2, sx + sw, sy + sh, SILK_EDGE);
        g.fill(sx, sy, sx + 2, sy + sh, SILK_EDGE);
        g.fill(sx + sw - 2, sy, sx + sw, sy + sh, SILK_EDGE);

        var c = ConvergenceCondition.CanonChapter.values()[chapter];
        int ix = sx + 12;
        int iy = sy + 9;
        int iw = sw - 24;

        // 장의 제목 — 가운데 정렬, 밑에 가는 먹 줄.
        var head = Component.translatable("murimcraft.canon." + c.id() + ".title");
        g.text(font, head, sx + (sw - font.width(head)) / 2, iy, INK_BLACK, false);
        // A 60-pixel rule centred under the title, 11 pixels below its top.
        g.fill(sx + sw / 2 - 30, iy + 11, sx + sw / 2 + 30, iy + 12, INK_SOFT);
        iy += 18;

        // 본문 — 빈 줄은 문단 간격으로 남긴다.
        var lines = new java.util.ArrayList<FormattedCharSequence>();
        for (var para : Component.translatable("murimcraft.canon." + c.id() + ".body")
                .getString()
                .split("\n")) {
            if (para.isBlank()) {
                // A blank paragraph becomes one empty line, so an empty line between paragraphs in
                // the body text survives as a gap.
                lines.add(FormattedCharSequence.EMPTY);
            } else {
                lines.addAll(font.split(Component.literal(para), iw));
            }
        }
        // The title block leaves iy = sy + 27, so (184 - 30 - 27) / 10 = 12 lines fit above the
        // footer, and any further wrapped lines are not drawn.
        int maxLines = (sy + sh - 30 - iy) / 10;
        for (int i = 0; i < lines.size() && i < maxLines; i++) {
            g.text(font, lines.get(i), ix, iy + i * 10, INK_BLACK, false);
        }

        // 발치 — 쪽 장은 제 글귀를, 나머지는 이 장에 속한 조건들의 이름을 적는다.
        var lights = new StringBuilder();
        // Collects the names of the conditions whose chapter is the open one, joined with ", ",
        // for the footer of non-page chapters.
        for (var cc : ConvergenceCondition.values()) {
            if (cc.chapter() == c) {
                if (!lights.isEmpty()) {
                    lights.append(", ");
                }
                lights.append(Component.translatable(cc.nameKey()).getString());
            }
        }
        var foot = c.page()
                ? Component.translatable("murimcraft.canon." + c.id() + ".foot")
                : Component.translatable("murimcraft.canon.lights", lights.toString());
        int fy = sy + sh - 16;
        // The divider stops 26 pixels short of the text width, ending before the seal begins at sx
        // + 250.
        g.fill(ix, fy - 4, ix + iw - 26, fy - 3, SILK_EDGE);
        g.text(font, foot, ix, fy, INK_SOFT, false);

        // 인감 — 우하단, 장마다 다른 글자.
        int seal = 18;
        int kx = sx + sw - seal - 8;
        int ky = sy + sh - seal - 7;
        g.fill(kx, ky, kx + seal, ky + seal, VERMILION);
        // The lighter square inset by 2, overdrawn by vermilion inset by 3, leaves a one-pixel
        // light ring inside the seal.
        g.fill(kx + 2, ky + 2, kx + seal - 2, ky + seal - 2, 0xFFCE4A3A);
        g.fill(kx + 3, ky + 3, kx + seal - 3, ky + seal - 3, VERMILION);
        var glyph = Component.literal(
                c == ConvergenceCondition.CanonChapter.SLAG
                        ? "渣"
                        : c == ConvergenceCondition.CanonChapter.MO_YE ? "莫" : "冶");
        g.text(font, glyph, kx + (seal - font.width(glyph)) / 2 + 1, ky + 5, 0xFFF4D8C8, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 (the right button in GLFW numbering) selects tabs; other buttons go
        // straight to the default handling.
        if (event.button() != 1) {
            return super.mouseClicked(event, doubleClick);
        }
        int mx = (int) event.x();
        int my = (int) event.y();
        int x = x0 + 10;
        int y = y0 + 12;
        int tw = tabW();
        var tabs = tabs();
        for (int k = 0; k < tabs.size(); k++) {
            var c = tabs.get(k);
            // Unread tabs cannot be selected, which matches the rendering, where they get no
            // hover.
            if ((read & c.bit()) != 0 && GuiStyle.inside(mx, my, x + k * (tw + 3), y, tw, TAB_H)) {
                if (chapter != c.ordinal()) {
                    // The sound plays only when the chapter actually changes; clicking the open
                    // tab still consumes the click.
                    UiFx.tab();
                }
                chapter = c.ordinal();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * 주어진 장을 펼치고 읽음 표시를 고정값으로 채운다.
     */
    public void capturePage(int chapter) {
        // floorMod wraps any integer onto a valid ordinal, e.g. -1 becomes the last chapter.
        this.chapter = Math.floorMod(chapter, ConvergenceCondition.CanonChapter.values().length);
        // Replaces the read mask outright instead of adding to it, so tab visibility afterwards
        // depends only on these bits.
        this.read = 0x1F | ConvergenceCondition.CanonChapter.MO_YE.bit()
                | ConvergenceCondition.CanonChapter.SLAG.bit();
    }
}
