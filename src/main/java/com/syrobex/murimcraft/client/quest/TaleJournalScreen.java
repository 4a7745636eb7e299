/*
 * Shows the local player's tale log as a two-page book, rebuilding and sorting the rows from
 * TaleLog on every frame and every click. The left page lists the rows, and the right page lays
 * out the story of the row at index selected. Rendering stores the clamped selection and the
 * scroll limit that mouseScrolled later reads, and clicks reuse the render layout to find the
 * clicked row. A client-setup hook fills JianghuTale.openJournal so that other code can open this
 * screen.
 */
package com.syrobex.murimcraft.client.quest;

import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.realm.quest.JianghuTale;
import com.syrobex.murimcraft.realm.quest.QuestPlace;
import com.syrobex.murimcraft.realm.quest.TaleLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.jspecify.annotations.Nullable;

/**
 * The client face of {@link JianghuTale}: a two-page journal listing the player's tales on the
 * left and the selected tale's story so far on the right.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class TaleJournalScreen extends Screen {

    // Book size, and the usable width of each page.
    static final int W = 312;
    static final int H = 200;
    static final int PAGE_W = 136;
    private static final int LEATHER = 0xFF4A1612;
    private static final int LEATHER_HI = 0xFF6E241C;
    private static final int LEATHER_DARK = 0xFF2A0C0A;
    private static final int PAPER = 0xFFEADBB4;
    private static final int PAPER_SHADE = 0xFFD9C799;
    private static final int FOLD = 0x40553B1E;
    private static final int INK = 0xFF2A1D12;
    private static final int INK_SOFT = 0xFF6A5638;
    private static final int INK_FAINT = 0xFF9C8762;
    private static final int SEAL = 0xFFA3241B;
    private static final int GOLD = 0xFFC99A3E;
    private static final int JADE = 0xFF3F7A5E;

    /**
     * Index into the sorted rows, not a tale id, so it points at another tale if the list changes
     * order; render clamps it each frame.
     */
    private int selected;
    /**
     * Pixel offset of the right page's text, reset to 0 when a different row is clicked.
     */
    private int scroll;
    /**
     * Set by story() during render, so it stays 0 until the right page has been drawn once, and
     * scrolling before that is clamped to 0.
     */
    private int maxScroll;
    /**
     * Zero means not yet opened; init() also runs on resize, so this keeps the opening sound and
     * slide from playing twice.
     */
    private long opened;
    private int x0;
    private int y0;

    public TaleJournalScreen() {
        super(Component.translatable("item.murimcraft.jianghu_journal"));
    }

    /** Wire the seam {@link JianghuTale} left for us (see its {@code openJournal}). */
    @SubscribeEvent
    static void setup(FMLClientSetupEvent event) {
        // execute hands the setScreen call to the client thread, so openJournal can be called from
        // any thread.
        JianghuTale.openJournal = () -> Minecraft.getInstance()
                .execute(() -> Minecraft.getInstance().gui.setScreen(new TaleJournalScreen()));
    }

    @Override
    protected void init() {
        this.x0 = (this.width - W) / 2;
        // On windows shorter than the book, this keeps the top edge 4 px below the screen top
        // instead of going off-screen.
        this.y0 = Math.max(4, (this.height - H) / 2);
        if (this.opened == 0) {
            this.opened = System.nanoTime();
            UiFx.open();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The journal's lines &amp; order: unfinished tales first, then finished ones, each by tale order. */
    private List<TaleLog.Row> rows() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return List.of();
        }
        List<TaleLog.Row> out = new ArrayList<>(TaleLog.get(player).rows());
        // Finished rows sort after the rest, so an active tale of order 3 comes before a done tale
        // of order 1.
        out.sort(Comparator.<TaleLog.Row>comparingInt(r -> r.status() == TaleLog.Status.DONE ? 1 : 0)
                .thenComparingInt(r -> order(r)));
        return out;
    }

    private int order(TaleLog.Row r) {
        JianghuTale tale = tale(r);
        // A tale that is not registered gets order 99, which sorts it after any tale with a lower
        // order.
        return tale == null ? 99 : tale.order();
    }

    /** The authored tale a log row speaks of — {@code null} if there is no level or the tale is not registered. */
    private static @Nullable JianghuTale tale(TaleLog.Row r) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        return level.registryAccess().lookup(MurimRegistries.JIANGHU_TALE)
                .flatMap(reg -> reg.getOptional(r.tale()))
                .orElse(null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        float eased = UiFx.ease(this.opened, 220);
        int x = this.x0;
        // The book slides up while opening: at eased 0 it is drawn 8 px lower, and at 1 it rests
        // at y0.
        int y = this.y0 + Math.round((1 - eased) * 8);
        graphics.fill(x - 4, y - 4, x + W + 4, y + H + 4, 0x70000000);
        graphics.fill(x - 3, y - 3, x + W + 3, y + H + 3, LEATHER_DARK);
        graphics.fill(x - 2, y - 2, x + W + 2, y + H + 2, LEATHER);
        graphics.fill(x - 2, y - 2, x + W + 2, y - 1, LEATHER_HI);
        // Four 6x6 gold corner caps at the leather's outer corners, from x-2 and x+W-4
        // horizontally and y-2 and y+H-4 vertically.
        for (int cx : new int[]{x - 2, x + W - 4}) {
            for (int cy : new int[]{y - 2, y + H - 4}) {
                graphics.fill(cx, cy, cx + 6, cy + 6, GOLD);
            }
        }
        int lx = x + 6;
        // With W = 312 the right page starts at x+160, 4 px past the spine at x+156.
        int rx = x + W / 2 + 4;
        int py = y + 5;
        int ph = H - 10;
        graphics.fill(lx, py, x + W / 2, py + ph, PAPER);
        graphics.fill(x + W / 2, py, x + W - 6, py + ph, PAPER);
        graphics.fill(lx, py + ph - 2, x + W - 6, py + ph, PAPER_SHADE);
        // Six 2 px shade strips spanning 6 px either side of the spine; the right three subtract
        // 0x20000000, which drops FOLD's alpha from 0x40 to 0x20.
        for (int i = 0; i < 6; i++) {
            graphics.fill(x + W / 2 - 6 + i * 2, py, x + W / 2 - 4 + i * 2, py + ph,
                    i < 3 ? FOLD : FOLD - 0x20000000);
        }
        graphics.fill(x + W / 2, py, x + W / 2 + 1, py + ph, 0x60402810);

        List<TaleLog.Row> rows = rows();
        int ly = py + 8;
        graphics.pose().pushMatrix();
        graphics.pose().translate(lx + 8, ly);
        graphics.pose().scale(1.35f, 1.35f);
        graphics.text(this.font, this.title, 0, 0, INK, false);
        graphics.pose().popMatrix();
        graphics.text(this.font, "江湖", lx + PAGE_W - 22, ly + 1, SEAL, false);
        ly += 17;
        graphics.fill(lx + 8, ly, lx + PAGE_W - 6, ly + 1, INK_FAINT);
        ly += 6;
        if (rows.isEmpty()) {
            wrap(graphics, Component.translatable("murimcraft.tale.journal.empty"),
                    lx + 8, ly, PAGE_W - 14, INK_SOFT, 8);
        }
        // With no rows, max(0, -1) gives 0, so selected stays 0 and nothing is indexed below.
        this.selected = Math.clamp(this.selected, 0, Math.max(0, rows.size() - 1));
        // Each row takes 26 px, and rows that would reach past py+ph-26 are not drawn, so long
        // lists are cut at the page bottom.
        for (int i = 0; i < rows.size() && ly < py + ph - 26; i++, ly += 26) {
            TaleLog.Row row = rows.get(i);
            boolean sel = i == this.selected;
            // Same hit box as mouseClicked, so the hover highlight marks exactly what a click
            // would select.
            boolean hover = inside(mx, my, lx + 6, ly - 2, PAGE_W - 10, 22);
            if (sel) {
                graphics.fill(lx + 6, ly - 2, lx + PAGE_W - 4, ly + 20, 0x28A3241B);
            } else if (hover) {
                graphics.fill(lx + 6, ly - 2, lx + PAGE_W - 4, ly + 20, 0x18553B1E);
            }
            if (sel) {
                graphics.fill(lx + 6, ly - 2, lx + 7, ly + 20, SEAL);
            }
            graphics.text(this.font, Component.translatable(JianghuTale.prefix(row.tale()) + "title"),
                    lx + 10, ly, INK, false);
            int colour = switch (row.status()) {
                case ACTIVE -> JADE;
                case CHOICE -> GOLD;
                case FAILED -> SEAL;
                case DONE -> INK_SOFT;
            };
            graphics.fill(lx + 10, ly + 12, lx + 13, ly + 15, colour);
            graphics.text(this.font, Component.translatable("murimcraft.tale.journal.status." + row.status().getSerializedName()),
                    lx + 16, ly + 10, colour, false);
        }
        graphics.text(this.font, Component.translatable("murimcraft.tale.journal.close"),
                lx + 8, py + ph - 12, INK_FAINT, false);

        // Returns before story(), because rows.get(selected) would fail on an empty list.
        if (rows.isEmpty()) {
            return;
        }
        story(graphics, rows.get(this.selected), rx, py, ph);
    }

    /** Draws the right-hand page: the selected tale's story so far, scrollable. */
    private void story(GuiGraphicsExtractor graphics, TaleLog.Row r, int rx, int py, int ph) {
        JianghuTale tale = tale(r);
        String p = JianghuTale.prefix(r.tale());
        // An unknown tale gets no format arguments, so its page text is shown with its
        // placeholders unfilled.
        Object[] args = tale == null ? new Object[0] : tale.args(r.places());
        int top = py + 8;
        int bottom = py + ph - 16;
        int w = PAGE_W - 10;
        graphics.pose().pushMatrix();
        graphics.pose().translate(rx + 6, top);
        graphics.pose().scale(1.25f, 1.25f);
        graphics.text(this.font, Component.translatable(p + "title"), 0, 0, INK, false);
        graphics.pose().popMatrix();
        // The first non-empty settlement among the places, in the map's iteration order, or ""
        // when none has one.
        String settlement = r.places().values().stream().map(QuestPlace::settlement)
                .filter(s -> !s.isEmpty()).findFirst().orElse("");
        if (!settlement.isEmpty()) {
            graphics.text(this.font,
                    Component.translatable("murimcraft.tale.journal.told_in", settlement),
                    rx + 6, top + 13, INK_FAINT, false);
        }
        graphics.fill(rx + 6, top + 24, rx + 6 + w, top + 25, INK_FAINT);

        // The tale, so far: each step once; a branch adds its recorded sentence after its step
        List<Para> paras = new ArrayList<>();
        Language lang = Language.getInstance();
        for (int i = 0; i < r.path().size(); i++) {
            String step = r.path().get(i);
            // The last step on the path is the current one unless the tale is done, and it gets
            // dark ink and the seal bar.
            boolean current = i == r.path().size() - 1 && r.status() != TaleLog.Status.DONE;
            JianghuTale.Step s = tale == null ? null : tale.step(step);
            paras.add(new Para(Component.translatable(p + "page." + step, args),
                    current ? INK : INK_SOFT, current, s != null && s.checkpoint()));
            String how = r.notes().get(step);
            // The branch sentence is added only when its key has a translation, so a note without
            // text adds no raw key to the page.
            if (how != null && lang.has(p + "page." + step + "." + how)) {
                paras.add(new Para(Component.translatable(p + "page." + step + "." + how, args),
                        INK_SOFT, false, false));
            }
        }
        if (r.status() == TaleLog.Status.FAILED) {
            MutableComponent why = Component.translatable(
                    "murimcraft.tale.why." + r.notes().getOrDefault("why", "failed"));
            paras.add(new Para(why.append(" ").append(Component.translatable(
                                            "murimcraft.tale.journal.failed", settlement)),
                    SEAL, false, false));
        }
        if (r.status() == TaleLog.Status.DONE && !r.ending().isEmpty()) {
            paras.add(new Para(Component.translatable(p + "ending." + r.ending() + ".name"),
                    SEAL, true, false));
            paras.add(new Para(Component.translatable(p + "ending." + r.ending(), args),
                    INK, false, false));
        }

        // Text starts 30 px below the page top and moves up by scroll; the scissor below hides
        // whatever runs outside the page.
        int y = top + 30 - this.scroll;
        int total = 0;
        graphics.enableScissor(rx, top + 27, rx + PAGE_W, bottom);
        for (Para para : paras) {
            List<FormattedCharSequence> lines = this.font.split(para.text, w - 8);
            if (para.current) {
                // The bar spans all wrapped lines of the paragraph: 9 px per line, minus 1 so it
                // does not run into the gap.
                graphics.fill(rx + 4, y, rx + 5, y + lines.size() * 9 - 1, SEAL);
            }
            if (para.checkpoint) {
                // a little gold cross marking a checkpoint step
                int dx = rx + 6 + w - 4;
                int dy = y - 1;
                graphics.fill(dx, dy + 1, dx + 3, dy + 2, GOLD);
                graphics.fill(dx + 1, dy, dx + 2, dy + 3, GOLD);
            }
            for (FormattedCharSequence line : lines) {
                graphics.text(this.font, line, rx + 8, y, para.colour, false);
                y += 9;
            }
            y += 5;
            // Tallies the same heights the drawing loop used (9 px per line plus a 5 px gap) to
            // size the scroll range.
            total += lines.size() * 9 + 5;
        }
        graphics.disableScissor();
        // scroll bar along the page's right edge
        this.maxScroll = Math.max(0, total - (bottom - top - 30));
        this.scroll = Math.clamp(this.scroll, 0, this.maxScroll);
        if (this.maxScroll > 0) {
            int track = bottom - top - 30;
            // Knob length scales with the visible fraction: with track 136 and maxScroll 64 it is
            // 136*136/200 = 92, never below 10.
            int knob = Math.max(10, track * track / (track + this.maxScroll));
            // Moves the knob across the free track in proportion to scroll; max(1, ...) guards the
            // division, though this branch only runs with maxScroll > 0.
            int ky = top + 28 + (track - knob) * this.scroll / Math.max(1, this.maxScroll);
            graphics.fill(rx + PAGE_W - 5, top + 28, rx + PAGE_W - 4, bottom, 0x30553B1E);
            graphics.fill(rx + PAGE_W - 6, ky, rx + PAGE_W - 3, ky + knob, INK_FAINT);
            graphics.text(this.font, Component.translatable("murimcraft.tale.journal.scroll"),
                    rx + 6, bottom + 3, INK_FAINT, false);
        }
        // The seal-mark at the page's corner for a finished tale: red for bright endings, ink otherwise.
        if (r.status() == TaleLog.Status.DONE && tale != null && tale.endings().containsKey(r.ending())) {
            boolean bright = tale.endings().get(r.ending()).bright();
            int badge = 22;
            int sx = rx + PAGE_W - badge - 8;
            int sy = py + ph - badge - 4;
            graphics.fill(sx, sy, sx + badge, sy + badge, bright ? SEAL : INK_SOFT);
            graphics.outline(sx + 2, sy + 2, badge - 4, badge - 4, 0x90F6E7CC);
            graphics.text(this.font, "傳",
                    sx + (badge - this.font.width("傳")) / 2, sy + 7, 0xFFF6E7CC, false);
        }
    }

    private record Para(Component text, int colour, boolean current, boolean checkpoint) {}

    /**
     * Wraps to width w and draws at most maxLines lines at 9 px spacing; lines beyond that are
     * dropped, not shortened.
     */
    private void wrap(GuiGraphicsExtractor graphics, Component text, int x, int y, int w, int colour, int maxLines) {
        List<FormattedCharSequence> lines = this.font.split(text, w);
        for (int i = 0; i < lines.size() && i < maxLines; i++) {
            graphics.text(this.font, lines.get(i), x, y + i * 9, colour, false);
        }
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open box: a point on the right or bottom edge is outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 selects a row; every other click goes to the Screen default.
        if (event.button() == 1) {
            int lx = this.x0 + 6;
            // Repeats the render layout (py = y0+5, then +8, +17, +6) without the opening slide
            // offset, so both must change together.
            int ly = this.y0 + 5 + 8 + 17 + 6;
            List<TaleLog.Row> rows = rows();
            // Unlike render, this loop has no page-bottom limit, and each click fetches and sorts
            // the rows afresh.
            for (int i = 0; i < rows.size(); i++, ly += 26) {
                if (inside(event.x(), event.y(), lx + 6, ly - 2, PAGE_W - 10, 22)) {
                    if (i != this.selected) {
                        UiFx.tab();
                    }
                    this.selected = i;
                    this.scroll = 0;
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // One wheel notch moves 9 px, one text line, and the clamp uses the maxScroll from the
        // last drawn frame.
        this.scroll = Math.clamp(this.scroll - (int) Math.round(dy * 9), 0, this.maxScroll);
        // Always returns true, so wheel events are consumed even over the left page.
        return true;
    }
}
