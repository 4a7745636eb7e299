/*
 * Shows a forge book as a two-page spread per pattern, with the finished piece and its metal on
 * the left and the parts and required rank on the right. The screen opens in one of two ways: from
 * a server payload with no parent, or from another screen that it returns to on close. init
 * resolves the book's data and ordered pattern ids from the level registries, centres the book and
 * re-clamps the spread index. Keys, scrolling and clicks all move through that index via turn.
 * extractRenderState redraws the boards, pages, binding and stitches each frame, then the content
 * of the current spread.
 */
package com.syrobex.murimcraft.client.forge;

import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.client.ui.InkPaper;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.forge.ForgeBook;
import com.syrobex.murimcraft.forge.ForgeBookPayload;
import com.syrobex.murimcraft.forge.ForgePart;
import com.syrobex.murimcraft.forge.ForgePattern;
import com.syrobex.murimcraft.forge.PatternKnowledge;
import com.syrobex.murimcraft.forge.SmithMastery;
import com.syrobex.murimcraft.forge.Smithing;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * The forge book: one {@link ForgePattern} per two-page spread. The left
 * page shows the finished piece, its name and the metal it takes; the right
 * page lists the parts and the smithing rank it needs.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ForgeBookScreen extends Screen {

    /** Both pages together. */
    static final int W = 320;
    /**
     * Height of the book, boards included.
     */
    static final int H = 196;
    /**
     * Width of the board border left around the pages on every side; both pages are inset by it.
     */
    static final int COVER = 7;
    /**
     * Width of the binding strip between the two pages.
     */
    static final int GUTTER = 10;
    /**
     * Inset of the right page's text and seal from the page edge.
     */
    static final int MARGIN = 12;

    /**
     * Key used for the book's registry entry, its pattern list, its title and its group header.
     */
    private final Identifier book;
    /**
     * Passed in by the opener; it picks the seal text and turns the footer red.
     */
    private final boolean learned;

    /**
     * Screen restored by onClose; null simply closes this one.
     */
    private final @Nullable Screen parent;

    /**
     * Null before init, without a level, or when the registry has no entry for the book; the cover
     * then falls back to a fixed colour.
     */
    private @Nullable ForgeBook data;
    /**
     * Pattern ids in display order; spread indexes into this list.
     */
    private List<Identifier> patterns = List.of();
    private int spread;

    /**
     * Top-left corner of the unanimated book, recomputed on every init so a resize re-centres it.
     */
    private int x0;
    private int y0;
    /**
     * Opaque ARGB board colour, resolved in init.
     */
    private int cover;

    /**
     * Zero until the first init; kept across re-inits so a resize does not replay the opening
     * sound or animation.
     */
    private long opened;
    /**
     * Fibre strokes read by page as x, y, width, height and colour, generated once per init for a
     * single page's size.
     */
    private List<int[]> fibers = List.of();

    /**
     * The title comes from the book's name key, so it is set before the registry is consulted.
     */
    public ForgeBookScreen(Identifier book, boolean learned, @Nullable Screen parent) {
        super(Component.translatable(ForgeBook.nameKey(book)));
        this.book = book;
        this.learned = learned;
        this.parent = parent;
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // The handler defers the screen change onto the client thread with execute, and opens the
        // book with no parent screen.
        event.register(ForgeBookPayload.TYPE, (payload, context) -> Minecraft.getInstance().execute(
                () -> Minecraft.getInstance().gui.setScreen(
                        new ForgeBookScreen(payload.book(), payload.learned(), null))));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    protected void init() {
        // Centres the book, for example a 480-wide window gives x0 = (480 - 320) / 2 = 80.
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        if (minecraft.level != null) {
            var access = minecraft.level.registryAccess();
            // lookupOrThrow throws if the registry itself is absent, while getValue leaves data
            // null for an unknown book.
            data = access.lookupOrThrow(MurimRegistries.FORGE_BOOK).getValue(book);
            patterns = PatternKnowledge.taughtBy(access, Optional.of(book));
        }
        // The OR forces full alpha onto the stored cover colour.
        cover = data == null ? 0xFF7A2E22 : 0xFF000000 | data.cover();
        // Sizes the fibres to one page: pageW() is 148 and H - 2 * COVER is 182.
        fibers = InkPaper.fibers(pageW(), H - COVER * 2, 0);
        // Re-clamps because the pattern list can change between inits; Math.max(0, ...) keeps the
        // upper bound at 0 for an empty list, since Math.clamp throws when min exceeds max.
        spread = Math.clamp(spread, 0, Math.max(0, patterns.size() - 1));
        if (opened == 0L) {
            opened = System.nanoTime();
            UiFx.open();
        }
    }

    /** Jumps to the given spread, clamped to the pattern list. */
    public void captureSpread(int n) {
        // Uses the same clamp as turn, but plays no sound.
        spread = Math.clamp(n, 0, Math.max(0, patterns.size() - 1));
    }

    private int pageW() {
        // (320 - 10) / 2 - 7 = 148 pixels per page.
        return (W - GUTTER) / 2 - COVER;
    }

    private void turn(int by) {
        // At either end the clamp leaves spread unchanged, so no sound plays.
        int next = Math.clamp(spread + by, 0, Math.max(0, patterns.size() - 1));
        if (next != spread) {
            spread = next;
            UiFx.tab();
        }
    }

    // ------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Handled keys consume the event; all others fall through to Screen's default handling.
        switch (event.key()) {
            // Right arrow or D
            case 79, 7 -> {
                turn(1);
                return true;
            }
            // Left arrow or A
            case 80, 4 -> {
                turn(-1);
                return true;
            }
            default -> {
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // A negative scrollY moves forward, and anything else, including zero, moves back one
        // spread.
        turn(scrollY < 0 ? 1 : -1);
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 turns pages. The bounds are inclusive and use the unanimated y0.
        if (event.button() == 1
                && event.y() >= y0 && event.y() <= y0 + H && event.x() >= x0 && event.x() <= x0 + W) {
            // The halfway point is x0 + 160: the left half goes back and the right half goes
            // forward.
            turn(event.x() < x0 + W / 2.0 ? -1 : 1);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    // ------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        super.extractRenderState(graphics, mx, my, partialTick);
        float t = UiFx.ease(opened, 320);
        // The book slides up into place, from 8 pixels low at t = 0 to its rest position at t = 1;
        // at t = 0.5 it sits 4 pixels low.
        int y = y0 + Math.round(8 * (1 - t));
        boards(graphics, y);

        int pw = pageW();
        int lx = x0 + COVER;
        // The right page starts past the left page and the gutter: x0 + 7 + 148 + 10 = x0 + 165.
        int rx = x0 + COVER + pw + GUTTER;
        int py = y + COVER;
        int ph = H - COVER * 2;
        page(graphics, lx, py, pw, ph, true);
        page(graphics, rx, py, pw, ph, false);
        gutter(graphics, lx + pw, py, ph);
        stitches(graphics, y);

        // Returning here also avoids patterns.get on an empty list.
        if (patterns.isEmpty() || minecraft.level == null) {
            Component lost = Component.translatable("murimcraft.forge_book.screen.lost");
            graphics.text(font, lost, x0 + (W - font.width(lost)) / 2, py + ph / 2 - 4, 0xFF5C4B38, false);
            return;
        }
        Identifier id = patterns.get(spread);
        // A pattern id missing from the registry leaves both pages blank for that spread.
        ForgePattern pat = Smithing.patterns(minecraft.level.registryAccess()).getValue(id);
        if (pat == null) {
            return;
        }
        left(graphics, lx, py, pw, ph, id, pat);
        right(graphics, rx, py, pw, ph, pat);
    }

    /** Leather boards: drop shadow, dark rim, the board, and a sparse dark grain. */
    private void boards(GuiGraphicsExtractor graphics, int y) {
        int dark = InkPaper.mix(cover, 0xFF000000, 0.45f);
        int light = InkPaper.mix(cover, 0xFFFFFFFF, 0.18f);
        // Drop shadow, then a darker rim around the board.
        graphics.fill(x0 + 3, y + 4, x0 + W + 3, y + H + 4, 0x60000000);
        graphics.fill(x0 - 1, y - 1, x0 + W + 1, y + H + 1, InkPaper.mix(cover, 0xFF000000, 0.7f));
        graphics.fill(x0, y, x0 + W, y + H, cover);
        // Sparse, faintly darker pixels on every other row, offset row by row.
        for (int yy = y + 1; yy < y + H - 1; yy += 2) {
            // Grain rows alternate their starting column by one pixel and step every 4 pixels; a
            // pixel is marked only where the low two bits of the hash are zero.
            for (int xx = x0 + 1 + (((yy - y) / 2) & 1); xx < x0 + W - 1; xx += 4) {
                if ((InkPaper.hash(xx, yy) & 3) == 0) {
                    graphics.fill(xx, yy, xx + 1, yy + 1, 0x18000000);
                }
            }
        }
        // The highlight and shadow edges are drawn last so the grain never covers them.
        graphics.fill(x0, y, x0 + W, y + 1, light);
        graphics.fill(x0, y + H - 1, x0 + W, y + H, dark);
    }

    /**
     * Parchment: a flat page, shaded toward the spine, a few fibres and a
     * faint ruled frame.
     */
    private void page(GuiGraphicsExtractor graphics, int x, int y, int w, int h, boolean leftPage) {
        graphics.fill(x, y, x + w, y + h, 0xFFEFE5CB);
        // Darkens toward the spine in 8 bands.
        for (int i = 0; i < 8; i++) {
            // Alpha falls from 0x10 by 2 per band (0x10, 0x0E, ... 0x02), so the 2-pixel band
            // nearest the spine is the darkest.
            int c = ((0x10 - i * 2) << 24) | 0x8A6A3A;
            // The spine sits on the left page's right edge and on the right page's left edge.
            int fx = leftPage ? x + w - i * 2 - 2 : x + i * 2;
            graphics.fill(fx, y, fx + 2, y + h, c);
        }
        for (int[] f : fibers) {
            // Mirrors the fibres on the right page while keeping their width, e.g. x 10 and width
            // 5 on a 148 page gives 133.
            int fx = leftPage ? f[0] : w - f[0] - f[2];
            // Fibres that reach the page's bottom edge are skipped.
            if (f[1] + f[3] < h) {
                graphics.fill(x + fx, y + f[1], x + fx + f[2], y + f[1] + f[3], f[4]);
            }
        }
        // Faint ruled frame.
        graphics.fill(x + 5, y + 5, x + w - 5, y + 6, 0x48A8322A);
        graphics.fill(x + 5, y + h - 6, x + w - 5, y + h - 5, 0x48A8322A);
        graphics.fill(x + 5, y + 5, x + 6, y + h - 5, 0x48A8322A);
        graphics.fill(x + w - 6, y + 5, x + w - 5, y + h - 5, 0x48A8322A);
    }

    /** The binding between the pages: a seam, shaded edges and a knot. */
    private void gutter(GuiGraphicsExtractor graphics, int x, int y, int h) {
        graphics.fill(x, y, x + GUTTER, y + h, 0xFFE4D6B4);
        // A 2-pixel seam centred on the gutter at x + 4 to x + 6.
        graphics.fill(x + GUTTER / 2 - 1, y, x + GUTTER / 2 + 1, y + h, 0x40231A12);
        graphics.fill(x, y, x + 2, y + h, 0x30000000);
        graphics.fill(x + GUTTER - 2, y, x + GUTTER, y + h, 0x30000000);
        // A knot with its two loose ends.
        int fy = y + 22;
        for (int i = 0; i < 4; i++) {
            // The knot narrows by one pixel per side every two rows: rows 0 and 1 span x + 2 to x
            // + 8, rows 2 and 3 span x + 3 to x + 7.
            graphics.fill(x + 2 + i / 2, fy + i, x + GUTTER - 2 - i / 2, fy + i + 1, 0xFF5C4B38);
        }
        graphics.fill(x + 3, fy + 4, x + 4, fy + 6, 0xFF5C4B38);
        graphics.fill(x + GUTTER - 4, fy + 4, x + GUTTER - 3, fy + 6, 0xFF5C4B38);
    }

    /** Four holes along the spine with a thread through them. */
    private void stitches(GuiGraphicsExtractor graphics, int y) {
        int thread = InkPaper.mix(0xFFB8963F, 0xFFFFFFFF, 0.25f);
        int shade = InkPaper.mix(0xFFB8963F, 0xFF000000, 0.35f);
        // Holes sit at 14, 70, 126 and 182 pixels below the board top.
        int[] holes = {y + 14, y + 14 + 56, y + 14 + 112, y + H - 14};
        graphics.fill(x0 + 3, y + 10, x0 + 4, y + H - 10, shade);
        for (int hy : holes) {
            graphics.fill(x0, hy, x0 + 5, hy + 1, thread);
            // The dark hole is drawn over the inner end of each thread crossing.
            graphics.fill(x0 + 4, hy - 1, x0 + 6, hy + 2, 0xFF1A120C);
        }
        // The tail of the thread, past the first and last hole.
        graphics.fill(x0, y + 8, x0 + COVER - 2, y + 9, thread);
        graphics.fill(x0, y + H - 9, x0 + COVER - 2, y + H - 8, thread);
    }

    private void left(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                      Identifier id, ForgePattern pat) {
        Component head = Component.translatable(ForgeBook.groupKey(book));
        graphics.text(font, head, x + (w - font.width(head)) / 2, y + 10, 0xFF5C4B38, false);

        // The finished piece at double size over a faint round wash.
        int cx = x + w / 2;
        int cy = y + 56;
        wash(graphics, cx, cy, 20);
        graphics.pose().pushMatrix();
        // The translate comes before the scale, so the 16-pixel item is drawn 32 pixels wide,
        // centred on (cx, cy). The push and pop keep the later text unscaled.
        graphics.pose().translate(cx - 16, cy - 16);
        graphics.pose().scale(2.0f, 2.0f);
        graphics.item(new ItemStack(BuiltInRegistries.ITEM.getValue(pat.result())), 0, 0);
        graphics.pose().popMatrix();

        // Rebuilt as a literal of the resolved name so the whole name can be made bold.
        Component name = Component.literal(Smithing.patternName(id).getString()).withStyle(ChatFormatting.BOLD);
        graphics.text(font, name, cx - font.width(name) / 2, cy + 28, 0xFF231A12, false);
        // Brush-stroke underline beneath the name.
        InkPaper.brush(graphics, cx - Math.max(30, font.width(name) / 2 + 6), cy + 39,
                Math.max(60, font.width(name) + 12));

        // An empty material list reads as any metal; otherwise the metal names are joined with
        // commas.
        Component metals = pat.materials().isEmpty()
                ? Component.translatable("murimcraft.forge_ledger.any_metal")
                : ComponentUtils.formatList(pat.materials().stream().map(Smithing::metalName).toList(),
                Component.literal(", "));
        int ly = cy + 46;
        // The metal line wraps to w - 20 = 128 pixels, with each wrapped line centred and 10
        // pixels apart.
        for (FormattedCharSequence line : font.split(Component.translatable(
                "murimcraft.forge_book.screen.metal", pat.materialCount(), metals), w - 20)) {
            graphics.text(font, line, cx - font.width(line) / 2, ly, 0xFF5C4B38, false);
            ly += 10;
        }

        // A one-based folio: spread 0 of 5 patterns reads 1 / 5.
        String folio = (spread + 1) + " / " + patterns.size();
        graphics.text(font, folio, cx - font.width(folio) / 2, y + h - 16, 0xFF5C4B38, false);
        if (spread > 0) {
            InkPaper.chevron(graphics, x + 14, y + h - 13, false);
        }
    }

    private void right(GuiGraphicsExtractor graphics, int x, int y, int w, int h, ForgePattern pat) {
        int tx = x + MARGIN;
        int ty = y + MARGIN;
        label(graphics, Component.translatable("murimcraft.forge_book.screen.parts"), tx, ty);
        ty += 12;
        // A placeholder line and a row's worth of spacing stand in for an empty parts list.
        if (pat.parts().isEmpty()) {
            graphics.text(font, Component.translatable("murimcraft.forge_book.screen.no_parts"),
                    tx, ty + 4, 0xFF5C4B38, false);
            ty += 18;
        }
        for (ForgePattern.Part part : pat.parts()) {
            // partIcon may return an empty stack when no item fills the slot.
            ItemStack icon = partIcon(part.slot());
            graphics.item(icon, tx, ty);
            // The slot string becomes part of the translation key for the part's name.
            graphics.text(font, Component.translatable("murimcraft.forge_book.screen.part",
                            part.count(), Component.translatable("murimcraft.forge.part." + part.slot())),
                    tx + 20, ty + 4, 0xFF231A12, false);
            ty += 18;
        }

        ty += 4;
        label(graphics, Component.translatable("murimcraft.forge_book.screen.rank"), tx, ty);
        ty += 12;
        // Without a player the rank counts as 0, so any pattern that needs rank 1 or more shows
        // red.
        int rank = minecraft.player == null ? 0 : Smithing.rank(minecraft.player);
        Component need = Component.translatable(SmithMastery.rankKey(pat.minRank()));
        graphics.text(font, need, tx, ty, pat.minRank() <= rank ? 0xFF231A12 : 0xFFAE2E22, false);

        // Knowledge is checked live for the player, separately from the learned flag supplied by
        // the opener.
        boolean known = minecraft.player != null && PatternKnowledge.knows(minecraft.player, pat);
        if (learned || known) {
            // learned takes precedence when choosing the seal text.
            InkPaper.seal(graphics, font, x + w - MARGIN - 16, y + MARGIN,
                    learned ? "\u7fd2\u5f97" : "\u5df2\u77e5");
        }

        Component foot = Component.translatable(learned || known
                        ? "murimcraft.forge_book.screen.footer"
                        : "murimcraft.forge_book.screen.unread",
                Component.keybind("key.murimcraft.guide"));
        List<FormattedCharSequence> lines = font.split(foot, w - MARGIN * 2);
        // Bottom-aligns the footer: two lines start at y + h - 12 - 20.
        int fy = y + h - MARGIN - lines.size() * 10;
        for (FormattedCharSequence line : lines) {
            // The footer colour follows learned alone, not known.
            graphics.text(font, line, tx, fy, learned ? 0xFFAE2E22 : 0xFF5C4B38, false);
            fy += 10;
        }
        // The forward chevron is hidden on the last spread, and also when the list is empty.
        if (spread < patterns.size() - 1) {
            InkPaper.chevron(graphics, x + w - 16, y + h - 13, true);
        }
    }

    private void label(GuiGraphicsExtractor graphics, Component text, int x, int y) {
        // A 2 by 2 marker sits before the label text.
        graphics.fill(x, y + 3, x + 2, y + 5, 0xFFAE2E22);
        graphics.text(font, text, x + 5, y, 0xFFAE2E22, false);
    }

    private static void wash(GuiGraphicsExtractor graphics, int cx, int cy, int r) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row's half-width comes from the circle equation: with r 20 and dy 12, sqrt(400
            // - 144) gives 16.
            int dx = (int) Math.round(Math.sqrt((double) r * r - (double) dy * dy));
            graphics.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, 0x12231A12);
        }
    }

    /** The item shown for a slot kind: a base part if one exists, else the first that fills it. */
    public static ItemStack partIcon(String slot) {
        // The first filling entry that is a base part wins immediately. Otherwise the first
        // filling entry met in the data map's iteration order is used, or an empty stack if
        // nothing fills the slot.
        ItemStack any = ItemStack.EMPTY;
        for (var e : BuiltInRegistries.ITEM.getDataMap(ForgePart.MAP).entrySet()) {
            if (!e.getValue().fills(slot)) {
                continue;
            }
            ItemStack s = new ItemStack(BuiltInRegistries.ITEM.getValue(e.getKey()));
            if (e.getValue().base()) {
                return s;
            }
            if (any.isEmpty()) {
                any = s;
            }
        }
        return any;
    }
}
