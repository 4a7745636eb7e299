/*
 * Shows a notice board as a screen built from the View payload the server sends. Each View that
 * arrives opens a new screen, which keeps the old screen's opening time if a board is already
 * open. init sizes a grid of slips from the screen width and the slip count. extractRenderState
 * draws the wooden board with each slip placed by slipX and slipY. mouseClicked hit-tests those
 * same cell origins and sends a Take request for an open slip or a commission.
 */
package com.syrobex.murimcraft.client.quest;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.realm.quest.NoticeBoards;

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
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The notice board screen: a grid of slips sent by the server. Clicking an open slip or a
 * commission asks the server to take it.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class NoticeBoardScreen extends Screen {

    /** Size of one slip on screen, and the gap between slips. */
    static final int SLIP_W = 112;
    static final int SLIP_H = 150;
    static final int GAP = 8;
    /** Heights of the header and footer bands. */
    static final int HEAD_H = 34;
    static final int FOOT_H = 18;

    private static final int WOOD = 0xFF3B2A1E;
    private static final int WOOD_DARK = 0xFF24180F;
    private static final int WOOD_GRAIN = 0xFF4A3526;
    private static final int PAPER = 0xFFEDE0C2;
    private static final int PAPER_SHADE = 0xFFD6C5A0;
    private static final int INK = 0xFF2A211B;
    private static final int INK_SOFT = 0xFF5E5045;
    private static final int INK_FAINT = 0xFF8F8070;
    private static final int PIN = 0xFFB8862F;
    private static final int VERMILION = 0xFFA3241B;

    private final NoticeBoards.View view;
    private long opened;
    private int x0;
    private int y0;
    private int w;
    private int h;
    private int cols;

    /**
     * Everything drawn comes from view; a fresh View replaces the whole screen rather than
     * updating this one.
     */
    NoticeBoardScreen(NoticeBoards.View view) {
        super(view.title());
        this.view = view;
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // The payload handler passes the work to the client thread with execute, because screens
        // must be changed there.
        event.register(NoticeBoards.View.TYPE, (v, ctx) -> {
            Minecraft.getInstance().execute(() -> {
                Minecraft mc = Minecraft.getInstance();
                NoticeBoardScreen next = new NoticeBoardScreen(v);
                // When a new view replaces an open board, keep the opening animation's start
                if (mc.gui.screen() instanceof NoticeBoardScreen old) {
                    // Copying opened also makes init skip the opening sound, which only plays
                    // while opened is still 0.
                    next.opened = old.opened;
                }
                mc.gui.setScreen(next);
            });
        });
    }

    @Override
    protected void init() {
        // Counts at least one slip, so an empty board still gets one column and the row division
        // below is defined.
        int n = Math.max(1, view.slips().size());
        // Columns are as many 120 px cells (slip plus gap) as fit in the width less 40 px, but no
        // more than the slip count; at width 480 that gives 440 / 120 = 3.
        cols = Math.min(n, Math.max(1, (width - 40) / (SLIP_W + GAP)));
        int rows = (n + cols - 1) / cols;
        w = cols * SLIP_W + (cols - 1) * GAP + 28;
        // For 5 slips in 3 columns there are 2 rows, so w = 336 + 16 + 28 = 380 and h = 34 + 300 +
        // 8 + 18 + 16 = 376.
        h = HEAD_H + rows * SLIP_H + (rows - 1) * GAP + FOOT_H + 16;
        x0 = (width - w) / 2;
        // The top edge stays at least 6 px below the screen top when the board is taller than the
        // screen.
        y0 = Math.max(6, (height - h) / 2);
        // init runs again on resize and for each new screen, so this guard starts the animation
        // clock and plays the opening sound only once.
        if (opened == 0) {
            opened = System.nanoTime();
            UiFx.open();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private int slipX(int i) {
        // Slips start 14 px inside the frame and step by slip width plus gap; slipY likewise
        // places the first row 6 px below the header.
        return x0 + 14 + (i % cols) * (SLIP_W + GAP);
    }

    private int slipY(int i) {
        return y0 + HEAD_H + 6 + (i / cols) * (SLIP_H + GAP);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        float t = UiFx.ease(opened, 180);
        // Slides the whole board up into place: lift is 6 px when t is 0 and falls to 0 as t
        // reaches 1.
        int lift = Math.round((1F - t) * 6);
        GuiStyle.Palette p = GuiStyle.NONE;
        GuiStyle.frame(g, x0, y0 + lift, w, h, p);
        GuiStyle.plaque(g, font, title, x0, w, y0 + lift, p);

        // The board: dark border, wood fill and horizontal grain lines
        int bx = x0 + 8;
        int by = y0 + lift + HEAD_H;
        int bw = w - 16;
        int bh = h - HEAD_H - FOOT_H - 6;
        g.fill(bx, by, bx + bw, by + bh, WOOD_DARK);
        g.fill(bx + 1, by + 1, bx + bw - 1, by + bh - 1, WOOD);
        // Grain lines are drawn every 9 px, starting 7 px below the board top and stopping 2 px
        // short of its bottom.
        for (int yy = by + 7; yy < by + bh - 2; yy += 9) {
            g.fill(bx + 2, yy, bx + bw - 2, yy + 1, WOOD_GRAIN);
        }

        // The board's place, centred under the title
        Component place = view.place();
        g.text(font, place, x0 + (w - font.width(place)) / 2, y0 + lift + 18, 0xFFA69D8F, false);

        for (int i = 0; i < view.slips().size(); i++) {
            slip(g, view.slips().get(i), slipX(i), slipY(i) + lift, mx, my);
        }

        // Footer: footer text on the left, the purse on the right
        Component purse = Component.translatable("murimcraft.board.purse", view.purse());
        // The footer text's width is limited so it leaves room for the purse drawn at the right
        // edge.
        GuiStyle.footer(g, font, Component.translatable("murimcraft.board.footer"),
                x0 + 10, y0 + lift + h - 13, w - 30 - font.width(purse), 0xFF746C78);
        g.text(font, purse, x0 + w - 12 - font.width(purse), y0 + lift + h - 13, 0xFFD0AA5E, false);
    }

    private void slip(GuiGraphicsExtractor g, NoticeBoards.SlipView s, int x, int y, int mx, int my) {
        NoticeBoards.State state = s.stateEnum();
        // Only OPEN and COMMISSION slips react to hover and to clicks.
        boolean takeable = state == NoticeBoards.State.OPEN || state == NoticeBoards.State.COMMISSION;
        boolean over = takeable && GuiStyle.inside(mx, my, x, y, SLIP_W, SLIP_H);
        if (state == NoticeBoards.State.TAKEN) {
            // Only a torn stub under the pin remains
            g.fill(x + SLIP_W / 2 - 14, y + 2, x + SLIP_W / 2 + 14, y + 14, PAPER_SHADE);
            // Seven 2 px teeth, one every 4 px along the stub's lower edge, make it look torn.
            for (int k = 0; k < 28; k += 4) {
                g.fill(x + SLIP_W / 2 - 14 + k, y + 14, x + SLIP_W / 2 - 12 + k, y + 16, PAPER_SHADE);
            }
            pin(g, x + SLIP_W / 2, y + 5);
            Component taken = Component.translatable("murimcraft.board.taken");
            g.text(font, taken, x + (SLIP_W - font.width(taken)) / 2, y + 26, 0xFFB9A88C, false);
            note(g, s.note(), x + 6, y + 40, 0xFFB9A88C);
            return;
        }

        int lift = over ? -2 : 0;
        y += lift;
        // Slips that cannot be taken are drawn on darker paper, except the player's own slips.
        boolean faded = !takeable && state != NoticeBoards.State.YOURS;
        int paper = faded ? 0xFFC9BC9E : PAPER;
        // Draws a translucent shadow offset 2 px right and 3 px down, then the paper, then a shade
        // line along the bottom row.
        g.fill(x + 2, y + 3, x + SLIP_W + 2, y + SLIP_H + 3, 0x60000000);
        g.fill(x, y, x + SLIP_W, y + SLIP_H, paper);
        g.fill(x, y + SLIP_H - 1, x + SLIP_W, y + SLIP_H, PAPER_SHADE);

        // Commissions get a vermilion border; other slips are outlined only on hover
        if (state == NoticeBoards.State.COMMISSION || state == NoticeBoards.State.COMMISSION_SHUT) {
            g.outline(x, y, SLIP_W, SLIP_H, VERMILION);
        } else if (over) {
            g.outline(x, y, SLIP_W, SLIP_H, 0xFFD0AA5E);
        }

        pin(g, x + SLIP_W / 2, y + 3);
        if (s.seal() != 0) {
            int sx = x + SLIP_W - 17;
            int sy = y + 6;
            g.fill(sx, sy, sx + 12, sy + 12, s.seal() | 0xFF000000);
            // Because & binds tighter than |, the outline keeps the seal's RGB with alpha 0x80 |
            // 0x40 = 0xC0.
            g.outline(sx + 2, sy + 2, 8, 8, 0x80FFFFFF & (s.seal() | 0xFF000000) | 0x40000000);
        }

        // Employer, a rule, an optional WANTED band, then the title
        int tx = x + 6;
        int tw = SLIP_W - 12;
        // Employer lines are 14 px narrower than the text column so they stay clear of the seal
        // square, and at most two are drawn.
        List<FormattedCharSequence> who = font.split(s.employer(), tw - 14);
        int ty = y + 8;
        for (int i = 0; i < Math.min(2, who.size()); i++, ty += 9) {
            small(g, who.get(i), tx, ty, INK_SOFT);
        }
        ty += 3;
        g.fill(tx, ty, tx + tw, ty + 1, PAPER_SHADE);
        ty += 4;
        if (s.wanted()) {
            Component w = Component.translatable("murimcraft.board.wanted");
            g.fill(tx, ty - 1, tx + tw, ty + 10, VERMILION);
            g.text(font, w, x + (SLIP_W - font.width(w)) / 2, ty + 1, PAPER, false);
            ty += 13;
        }
        List<FormattedCharSequence> title = font.split(s.title(), tw);
        for (int i = 0; i < Math.min(2, title.size()); i++, ty += 10) {
            g.text(font, title.get(i), tx, ty, s.wanted() ? VERMILION : INK, false);
        }
        ty += 2;

        // Detail in small print, stopping above the note and footer
        List<FormattedCharSequence> detail = font.split(s.detail(), (int) (tw / 0.75F));
        int bottom = y + SLIP_H - 16;
        // Adds 8 px lines while each one still ends at or above bottom - 8, which is 24 px above
        // the slip's lower edge; any remaining detail is dropped.
        for (int i = 0; i < detail.size() && ty + 7 <= bottom - 8; i++, ty += 8) {
            small(g, detail.get(i), tx, ty, INK_SOFT);
        }
        if (!s.note().getString().isEmpty()) {
            // The note goes right under the detail but no lower than 8 px above bottom, and note
            // shows at most three lines.
            note(g, s.note(), tx, Math.min(ty + 1, bottom - 8), VERMILION);
        }

        Component foot = switch (state) {
            case OPEN -> Component.translatable("murimcraft.board.take");
            case COMMISSION -> Component.translatable("murimcraft.board.buy", s.price());
            case YOURS -> Component.translatable("murimcraft.board.yours");
            case LOCKED -> Component.translatable("murimcraft.board.state.locked");
            // TAKEN slips returned earlier; COMMISSION_SHUT and any other state get no footer
            // text.
            default -> Component.empty();
        };
        // The footer is vermilion while hovered, ink when the slip can be taken, and faint
        // otherwise.
        int fc = takeable ? (over ? VERMILION : INK) : INK_FAINT;
        g.text(font, foot, x + (SLIP_W - font.width(foot)) / 2, y + SLIP_H - 12, fc, false);
    }

    /** Draws one line of text at three-quarter scale. */
    private void small(GuiGraphicsExtractor g, FormattedCharSequence line, int x, int y, int colour) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.75F, 0.75F);
        g.text(font, line, 0, 0, colour, false);
        g.pose().popMatrix();
    }

    private void note(GuiGraphicsExtractor g, Component text, int x, int y, int colour) {
        List<FormattedCharSequence> lines = font.split(text, (int) ((SLIP_W - 12) / 0.75F));
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            small(g, lines.get(i), x, y + i * 8, colour);
        }
    }

    private static void pin(GuiGraphicsExtractor g, int cx, int cy) {
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, PIN);
        g.fill(cx - 1, cy - 1, cx, cy, 0xFFF2D58A);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 is handled here; other buttons get the default behaviour.
        if (event.button() != 1) {
            return super.mouseClicked(event, doubleClick);
        }
        int mx = (int) event.x();
        int my = (int) event.y();
        for (int i = 0; i < view.slips().size(); i++) {
            NoticeBoards.SlipView s = view.slips().get(i);
            // Hit-tests with slipX and slipY, the cell origins computed from the layout in init.
            if (!GuiStyle.inside(mx, my, slipX(i), slipY(i), SLIP_W, SLIP_H)) {
                continue;
            }
            NoticeBoards.State st = s.stateEnum();
            // A click on a slip that cannot be taken is consumed with a cancel sound, so it is not
            // passed on to the default handling.
            if (st != NoticeBoards.State.OPEN && st != NoticeBoards.State.COMMISSION) {
                UiFx.cancel();
                return true;
            }
            UiFx.confirm();
            // Ask the server to take the slip
            ClientPacketDistributor.sendToServer(new NoticeBoards.Take(view.pos(), s.slot()));
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }
}
