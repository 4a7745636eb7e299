/*
 * Draws a read-mostly book of cult seat rosters from a TitleBookView, one page per cult, and turns
 * clicks into accept or challenge TitleBookAction packets for the server. Data arrives through the
 * constructor or show, which can replace the view while the screen is open, so page is clamped
 * whenever the view or page changes. Each frame extractRenderState lays out the header, seat rows
 * and footer from x0/y0. mouseClicked repeats the same layout arithmetic to hit-test buttons, so
 * the two must change together. Closing is deferred: onClose only records a time, and the render
 * pass clears the screen once the fade reaches zero.
 */
package com.syrobex.murimcraft.client.cult;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.hierarchy.TitleBookAction;
import com.syrobex.murimcraft.hierarchy.TitleBookView;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The title book: one cult per page, turned with the arrow buttons or P / O. Seat rows list their
 * holders; the row of the next seat to take carries the challenge button. Look-only except
 * accepting an incoming challenge and sending one.
 */
public final class TitleBookScreen extends Screen {
    /**
     * Panel size; every position below is an offset from x0/y0, the centred top-left corner.
     */
    static final int W = 320;
    static final int H = 220;
    /**
     * ROW is the height of one text line; HEAD is the gap from the panel top to the header row,
     * and from the footer line to the panel bottom.
     */
    static final int ROW = 10;
    static final int HEAD = 12;
    static final int BTN_W = 62;
    static final int BTN_H = 12;

    private TitleBookView view;
    /**
     * Zero-based index into view.pages(); page 0 counts as the viewer's own cult when that page
     * holds titles.
     */
    private int page;
    /**
     * System.nanoTime at first init; zero means not opened yet.
     */
    private long opened;
    /**
     * -1 while open; once set, the fade-out runs from this time.
     */
    private long closing = -1;
    /**
     * Panel top-left; y0 is recomputed each frame with the slide offset, and clicks use the last
     * drawn value.
     */
    private int x0, y0;

    TitleBookScreen(TitleBookView view) {
        super(Component.translatable("item.murimcraft.title_book"));
        this.view = view;
    }

    /** Swaps in fresh data, keeping the current page where it still exists. */
    void show(TitleBookView view) {
        this.view = view;
        // Example: on page 4, a new view with 3 pages moves to page 2; an empty view gives page 0.
        this.page = Math.clamp(page, 0, Math.max(0, view.pages().size() - 1));
    }

    @Override
    protected void init() {
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // Guarded so a later init keeps the first open time and doesn't call UiFx.open again.
        if (opened == 0) {
            opened = System.nanoTime();
            UiFx.open();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Records only the first close time, so repeated calls don't restart the fade.
        if (closing < 0) closing = System.nanoTime();
    }

    private Optional<TitleBookView.Page> current() {
        // Empty when the view has no pages, since page is clamped to 0 then.
        return page < view.pages().size() ? Optional.of(view.pages().get(page)) : Optional.empty();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (minecraft.player == null) return;
        // t eases from 0 to 1 after opening and from 1 back to 0 after closing, using UiFx.ease
        // with the durations shown.
        float t = closing >= 0 ? 1f - UiFx.ease(closing, 110) : UiFx.ease(opened, 160);
        if (closing >= 0 && t <= 0) {
            minecraft.gui.setScreen(null);
            return;
        }
        // Slides the panel into place: at t = 0 it sits 6 pixels lower, and at t = 1 it is exactly
        // centred.
        y0 = (height - H) / 2 + Math.round((1f - t) * 6f);

        Optional<TitleBookView.Page> pg = current();
        GuiStyle.Palette p = GuiStyle.palette(pg.map(TitleBookView.Page::sect));
        GuiStyle.frame(g, x0, y0, W, H, p);
        GuiStyle.plaque(g, font, title, x0, W, y0, p);

        int x = x0 + 8;
        int y = y0 + HEAD;
        int pages = view.pages().size();
        boolean prevOn = page > 0;
        // Arrows are disabled at either end and show no hover then; with one page or none, both
        // are off.
        boolean nextOn = page < pages - 1;
        GuiStyle.button(g, font, Component.literal("◀"), x, y, 14, BTN_H, prevOn,
                prevOn && GuiStyle.inside(mouseX, mouseY, x, y, 14, BTN_H), p);
        GuiStyle.button(g, font, Component.literal("▶"), x + W - 30, y, 14, BTN_H, nextOn,
                nextOn && GuiStyle.inside(mouseX, mouseY, x + W - 30, y, 14, BTN_H), p);

        Component sect = pg.map(q -> sectName(q.sect()))
                .orElse(Component.translatable("murimcraft.title.book.screen.empty"));
        String head = GuiStyle.fit(font, sect.getString(), 220);
        g.text(font, Component.literal(head), x0 + (W - font.width(head)) / 2, y + 2, 0xFFF2DCA0, false);
        // Counter such as 2 / 5, shown only with more than one page, and ending 4 pixels left of
        // the next arrow.
        String count = pages > 1 ? (page + 1) + " / " + pages : "";
        g.text(font, Component.literal(count), x + W - 34 - font.width(count), y + 2, 0xFF746C78, false);
        // mouseClicked repeats this step as HEAD + 3, which gives the same result because HEAD and
        // BTN_H are both 12.
        y += BTN_H + 3;

        String kind = pg.map(q -> q.titles() ? "murimcraft.title.book.screen.kind_titles"
                : "murimcraft.title.book.screen.kind_seats")
                .orElse("murimcraft.title.book.screen.kind_seats");
        g.text(font, Component.literal(GuiStyle.fit(font, Component.translatable(kind).getString(), W - 16)),
                x, y, 0xFFA69D8F, false);
        y += 11;
        GuiStyle.rule(g, x, y, W - 16, p);
        y += 4;

        if (pg.isPresent()) seats(g, pg.get(), p, x, y, mouseX, mouseY);
        footer(g, p, mouseX, mouseY);
    }

    private void seats(GuiGraphicsExtractor g, TitleBookView.Page pg, GuiStyle.Palette p,
                       int x, int y, int mouseX, int mouseY) {
        // Lowest y a row may reach above the footer; rows that don't fit are dropped, not
        // scrolled.
        int bottom = y0 + H - HEAD - 10;
        // Only the first page, when it holds titles and the view names a next seat, gets the
        // highlight and the challenge button.
        boolean own = page == 0 && pg.titles() && !view.next().isEmpty();
        for (TitleBookView.Seat seat : pg.seats()) {
            // mouseClicked stops at the same condition, so a seat cut off here gets no clickable
            // button.
            if (y + ROW + 2 > bottom) break;
            boolean next = own && seat.id().equals(view.next());
            if (next) g.fill(x - 2, y - 2, x + W - 14, y + ROW + 1, p.dark());
            Component name = seatName(pg.sect(), seat.id());
            String taken = Component.translatable("murimcraft.title.book.screen.taken",
                    seat.holders().size(), seat.seats()).getString();
            String shown = GuiStyle.fit(font, name.getString(), 130);
            g.text(font, Component.literal(shown), x, y, next ? 0xFFF2DCA0 : 0xFFD0AA5E, false);
            g.text(font, Component.literal(taken), x + font.width(shown) + 6, y, 0xFFA69D8F, false);
            // Right-aligned floors (merit and realm), fitted into what the name and count leave free
            int left = font.width(shown) + 6 + font.width(taken) + 8;
            // When the challenge button sits on this row, the floors text must end 6 pixels left
            // of it.
            int right = next ? W - 16 - BTN_W - 6 : W - 16;
            // Math.max keeps the width from going negative when the name and count already fill
            // the row.
            String floors = GuiStyle.fit(font, Component.translatable("murimcraft.title.book.screen.floors",
                    seat.merit(),
                    seat.realmKey().isEmpty() ? Component.literal("—") : Component.translatable(seat.realmKey())
            ).getString(), Math.max(0, right - left));
            g.text(font, Component.literal(floors), x + right - font.width(floors), y, 0xFF746C78, false);
            if (next) {
                int bx = x + W - 16 - BTN_W;
                int by = y - 2;
                // The label depends on whether the foe is a player; a click sends the same
                // challenge action either way.
                Component label = Component.translatable(view.foePlayer()
                        ? "murimcraft.title.book.screen.send"
                        : "murimcraft.title.book.screen.challenge");
                GuiStyle.button(g, font, label, bx, by, BTN_W, BTN_H, true,
                        GuiStyle.inside(mouseX, mouseY, bx, by, BTN_W, BTN_H), p);
            }
            y += ROW + 2;
            List<TitleBookView.Holder> holders = seat.holders();
            if (holders.isEmpty()) {
                // A seat with no holders still takes one line, matching the max(1, ...) used by
                // columns and mouseClicked.
                if (y + ROW > bottom) break;
                // An empty seat names its examiner when it has one
                Component vacant = seat.examiner().isEmpty()
                        ? Component.translatable("murimcraft.title.book.screen.vacant")
                        : Component.translatable("murimcraft.title.book.vacant", seat.examiner());
                g.text(font, Component.literal(GuiStyle.fit(font, vacant.getString(), W - 24)),
                        x + 8, y, 0xFF746C78, false);
                y += ROW;
            }
            int cols = columns(pg);
            // In two-column mode holders are drawn in pairs, so 5 holders take 3 lines; the loop
            // also stops at the bottom edge.
            for (int i = 0; i < holders.size() && y + ROW <= bottom; i += cols) {
                holder(g, holders.get(i), x + 8, y, cols == 1 ? W - 24 : (W - 24) / 2, p);
                if (cols > 1 && i + 1 < holders.size()) {
                    // The second column starts 4 pixels past the midpoint and is 4 pixels
                    // narrower.
                    holder(g, holders.get(i + 1), x + 8 + (W - 24) / 2 + 4, y, (W - 24) / 2 - 4, p);
                }
                y += ROW;
            }
            y += 4;
        }
    }

    /** Height a page needs at its natural layout; past it the roster reflows into two columns. */
    private static int columns(TitleBookView.Page pg) {
        // Each seat counts its title row (ROW + 2), then one line per holder or one vacant line,
        // then the 4-pixel gap, all at one column.
        int lines = 0;
        for (var seat : pg.seats()) lines += ROW + 2 + Math.max(1, seat.holders().size()) * ROW + 4;
        // 156 is the room between the first seat row (y0 + 42) and bottom (y0 + 198). Example:
        // three seats with two holders each need 3 × 36 = 108, so one column; five such seats need
        // 180, so two columns.
        return lines <= 156 ? 1 : 2;
    }

    private void holder(GuiGraphicsExtractor g, TitleBookView.Holder h, int x, int y, int w,
                        GuiStyle.Palette p) {
        // Any kind other than 0 and 2 takes the muted colour.
        int color = switch (h.kind()) {
            case 0 -> 0xFFEFE8DA;                                           // another player
            case 2 -> 0xFFF2DCA0;                                           // you
            default -> 0xFFA69D8F;
        };
        GuiStyle.diamond(g, x - 4, y + 3, h.kind() == 2 ? 0xFFD0AA5E
                : h.kind() == 0 ? p.light() : 0xFF6E5A34);
        // Kind 3 shows the master label instead of the holder's name.
        String name = h.kind() == 3
                ? Component.translatable("murimcraft.title.book.screen.master").getString()
                : h.name();
        String tag = switch (h.kind()) {
            case 0 -> Component.translatable("murimcraft.title.book.player")
                    .getString();
            case 2 -> Component.translatable("murimcraft.title.book.you").getString();
            // The holder's realm, or nothing when it has none
            default -> h.realmKey().isEmpty() ? "" : Component.translatable(h.realmKey()).getString();
        };
        // The tag claims at most half the width, so a long realm name can't crowd out the holder's
        // name. Example: with w = 272 and a tag 40 wide, the name fits in 226 pixels. The tag then
        // gets whatever width the name leaves.
        String shown = GuiStyle.fit(font, name, w - Math.min(w / 2, font.width(tag)) - 6);
        g.text(font, Component.literal(shown), x, y, color, false);
        g.text(font, Component.literal(GuiStyle.fit(font, tag, w - font.width(shown) - 6)),
                x + font.width(shown) + 5, y, 0xFF746C78, false);
    }

    private void footer(GuiGraphicsExtractor g, GuiStyle.Palette p, int mouseX, int mouseY) {
        int x = x0 + 8;
        int y = y0 + H - HEAD;
        List<String> in = view.incoming();
        // An incoming challenge needs three entries: a first value (also sent back on accept), a
        // seat id and the minutes left. With fewer entries, the normal footer is shown instead.
        if (in.size() >= 3) {
            // Seat names come from the first page's sect, with murimcraft:none as the fallback
            // when there are no pages.
            Identifier sect = view.pages().isEmpty()
                    ? Identifier.fromNamespaceAndPath("murimcraft", "none")
                    : view.pages().getFirst().sect();
            Component seat = seatName(sect, in.get(1));
            // Unparsable minutes read as 0. Example: 135 shows as 2h 15m, and 45 as 45m.
            long minutes = parse(in.get(2));
            String left = minutes >= 60 ? minutes / 60 + "h " + minutes % 60 + "m" : minutes + "m";
            Component line = Component.translatable("murimcraft.title.book.screen.incoming",
                    in.get(0), seat, left);
            GuiStyle.footer(g, font, line, x, y, W - 16 - BTN_W - 4, 0xFFE0302A);
            int bx = x + W - 16 - BTN_W;
            // The button is raised 4 pixels, and mouseClicked tests the same box.
            int by = y - 4;
            GuiStyle.button(g, font, Component.translatable("murimcraft.title.book.screen.accept"),
                    bx, by, BTN_W, BTN_H, true, GuiStyle.inside(mouseX, mouseY, bx, by, BTN_W, BTN_H), p);
        } else {
            int color = 0xFF746C78;
            boolean ownCult = page == 0 && current().map(TitleBookView.Page::titles).orElse(false);
            Component line;
            // Precedence: the next-seat line first, then a refusal, then a general hint.
            if (ownCult && !view.next().isEmpty()) {
                line = Component.translatable(view.foePlayer()
                                ? "murimcraft.title.book.screen.next_player"
                                : "murimcraft.title.book.screen.next",
                        view.foe(), seatName(view.pages().getFirst().sect(), view.next()));
                color = 0xFFA69D8F;
            } else if (ownCult && !view.refusal().isEmpty()) line = refusal();
            else line = current().map(TitleBookView.Page::titles).orElse(false)
                    ? Component.translatable("murimcraft.title.book.screen.hint_titles")
                    : Component.translatable("murimcraft.title.book.screen.hint_seats");
            GuiStyle.footer(g, font, line, x, y, W - 16, color);
        }
    }

    /** The refusal as a translated line; the args carry two seat ids, a value and a translation key. */
    private Component refusal() {
        // getFirst is reached only from the own-cult branch, which requires page 0 to exist.
        Identifier sect = view.pages().getFirst().sect();
        List<String> a = view.refusalArgs();
        // peak is checked before the args and takes none.
        if (view.refusal().equals("peak")) return Component.translatable("murimcraft.title.book.screen.peak");
        if (a.size() < 4) return Component.translatable("murimcraft.title.refuse." + view.refusal());
        // An empty second seat or empty translation key becomes an empty component; the third arg
        // is passed as raw text.
        return Component.translatable("murimcraft.title.refuse." + view.refusal(),
                seatName(sect, a.get(0)),
                a.get(1).isEmpty() ? Component.empty() : seatName(sect, a.get(1)),
                a.get(2),
                a.get(3).isEmpty() ? Component.empty() : Component.translatable(a.get(3)));
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The key is hierarchy.<sect namespace>.<seat id>; the sect's path is not part of it.
     */
    private static Component seatName(Identifier sect, String id) {
        return Component.translatable("hierarchy." + sect.getNamespace() + "." + id);
    }

    private static Component sectName(Identifier sect) {
        String s = Component.translatable("sect." + sect.getNamespace() + "." + sect.getPath())
                .getString();
        // Capitalises only the first character, and an empty translation stays empty. Example: abc
        // becomes Abc.
        return Component.literal(s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 1) return super.mouseClicked(event, doubleClick);
        int mx = (int) event.x();
        int my = (int) event.y();
        int x = x0 + 8;
        int y = y0 + HEAD;
        // Arrow hits go through flip, which clamps, so a click on a disabled arrow is consumed
        // without any change.
        if (GuiStyle.inside(mx, my, x, y, 14, BTN_H)) return flip(-1);
        if (GuiStyle.inside(mx, my, x + W - 30, y, 14, BTN_H)) return flip(1);
        if (view.incoming().size() >= 3
                && GuiStyle.inside(mx, my, x + W - 16 - BTN_W, y0 + H - HEAD - 4, BTN_W, BTN_H)) {
            ClientPacketDistributor.sendToServer(new TitleBookAction("accept", view.incoming().get(0)));
            // Starts the fade-out rather than closing at once.
            onClose();
            return true;
        }
        // On the own cult's page, the next seat's row carries the challenge button
        Optional<TitleBookView.Page> pg = current();
        if (page == 0 && pg.isPresent() && pg.get().titles() && !view.next().isEmpty()) {
            // Rebuilds the first seat row's top from the render steps: HEAD + 3, then 11 for the
            // caption and 4 after the rule.
            int ry = y + HEAD + 3 + 11 + 4;
            int bottom = y0 + H - HEAD - 10;
            for (TitleBookView.Seat seat : pg.get().seats()) {
                if (ry + ROW + 2 > bottom) break;
                // Only the next seat's row is tested, using the same box that seats draws the
                // button in.
                if (seat.id().equals(view.next())
                        && GuiStyle.inside(mx, my, x + W - 16 - BTN_W, ry - 2, BTN_W, BTN_H)) {
                    ClientPacketDistributor.sendToServer(new TitleBookAction("challenge", seat.id()));
                    onClose();
                    return true;
                }
                // Advance with the rendered column count so row tops match the drawn layout
                int cols = columns(pg.get());
                // Rounds up: 5 holders in two columns take 3 lines, and an empty seat still counts
                // its vacant line.
                ry += ROW + 2 + Math.max(1, (seat.holders().size() + cols - 1) / cols) * ROW + 4;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    private boolean flip(int d) {
        // Example: on page 0 with d = -1, the page stays 0 and UiFx.tab is not called.
        int to = Math.clamp(page + d, 0, Math.max(0, view.pages().size() - 1));
        if (to != page) UiFx.tab();
        page = to;
        // Always consumes the input, even when the page didn't change.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int k = event.key();
        // 80 turns back; 79 turns forward; 43 turns forward, or back when Shift is held.
        if (k == 80) return flip(-1);
        if (k == 79 || k == 43)
            return flip(event.hasShiftDown() && k == 43 ? -1 : 1);
        return super.keyPressed(event);
    }

}
