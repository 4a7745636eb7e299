/*
 * Draws a four-tab client screen for smithing: metals, pattern shapes grouped by teaching book,
 * and two pages of modifier families. Each frame, extractRenderState recomputes the panel position
 * and the smithing rank, then hands off to one tab body. That body draws its content and returns
 * the tooltip for whatever is under the pointer, which is painted last. The pattern tab rebuilds
 * its groups from the registries, the player's blueprints and the inventory on every frame. hit()
 * replays the same geometry so mouseClicked can map a click to a cell or part and send a
 * ForgePlanPayloads.Choice to the server. The fields x0, y0, rank, tab, shapeScroll and captured
 * are shared between drawing and input, so both must read the same layout.
 */
package com.syrobex.murimcraft.client.forge;

import com.syrobex.murimcraft.client.alchemy.PillScrollScreen;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.client.guide.KnownPages;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.forge.ForgeBook;
import com.syrobex.murimcraft.forge.ForgeCultivation;
import com.syrobex.murimcraft.forge.ForgeMaterial;
import com.syrobex.murimcraft.forge.ForgeModifier;
import com.syrobex.murimcraft.forge.ForgePart;
import com.syrobex.murimcraft.forge.ForgePattern;
import com.syrobex.murimcraft.forge.ForgePlanPayloads;
import com.syrobex.murimcraft.forge.ModifierRules;
import com.syrobex.murimcraft.forge.PatternBookItem;
import com.syrobex.murimcraft.forge.PatternKnowledge;
import com.syrobex.murimcraft.forge.SmithAttachments;
import com.syrobex.murimcraft.forge.SmithMastery;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.forge.SmithyBlocks;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * 锻造谱 — the smith's ledger. Four tabs: metals, pattern shapes (with a
 * confirm button when opened from a hearth), hand work (form/edge/temper/
 * fittings), and the enchant-side modifiers.
 *
 * <p>The pattern tab lists the shapes, each with its bill of parts in a live
 * carried/needed display — click a part to cycle between the fitting
 * alternatives you carry (the choice is sent to the server).
 */
public final class ForgeLedgerScreen extends Screen {
    /**
     * Panel size in pixels; init centres the panel on it, and the tab strip, footer and confirm
     * button are all placed relative to the panel's corner.
     */
    static final int W = 402;
    static final int H = 220;
    /**
     * Pixel sizes shared by drawing and click testing: tabs are TAB_W by TAB_H with 4 px gaps,
     * modifier rows step by ROW_H, metal cards are METAL_H tall, and the confirm button is
     * CONFIRM_W wide.
     */
    static final int TAB_W = 92, TAB_H = 12, ROW_H = 16, METAL_H = 28, CONFIRM_W = 70;
    /**
     * The whole furnace range the heat ruler spans; band maps each metal's band into this range,
     * so band values outside it would land past the ruler's ends.
     */
    static final float HEAT_LO = 20f, HEAT_HI = 110f;

    /** Modifier families shown on tabs 2 and 3, one column each. */
    private static final ForgeModifier.Family[][] PAGES = {
            {ForgeModifier.Family.FORM, ForgeModifier.Family.EDGE, ForgeModifier.Family.TEMPER, ForgeModifier.Family.FITTINGS},
            {ForgeModifier.Family.CORE, ForgeModifier.Family.INSCRIPTION, ForgeModifier.Family.SHADOW},
    };

    /**
     * Metal id to highlight; only the metals tab reads it, marking the card whose id equals it.
     */
    private final @Nullable Identifier focus;
    private final @Nullable Screen parent;
    /**
     * Non-null only when opened from a hearth. It turns on the confirm button, moves the reach
     * text left of that button, filters patterns by the metal in hand, and is sent with the
     * confirm payload.
     */
    private final @Nullable BlockPos hearth;
    /**
     * 0 metals, 1 patterns, 2 and 3 modifier pages. The constructor clamps it (7 becomes 3) and
     * captureTab wraps it (-1 becomes 3), so tab - 2 is always 0 or 1 on the modifier pages.
     */
    private int tab;

    public ForgeLedgerScreen(int tab, @Nullable Identifier focus, @Nullable Screen parent) {
        this(tab, focus, parent, null);
    }

    /** Opened from a hearth: the pattern tab gains a confirm button and only
     *  lists patterns that take the metal in hand. */
    public ForgeLedgerScreen(int tab, @Nullable Identifier focus, @Nullable Screen parent, @Nullable BlockPos hearth) {
        super(Component.translatable("murimcraft.forge_ledger.title"));
        this.hearth = hearth;
        this.tab = Math.clamp(tab, 0, 3);
        this.focus = focus;
        this.parent = parent;
    }

    /**
     * init sets the corner, but extractRenderState recomputes y0 every frame for the slide-in, and
     * hit, shapesTop and confirmY read the latest value so clicks follow what was drawn. rank is
     * refreshed each frame before any tab body runs.
     */
    private int x0, y0, rank;
    /**
     * Start time from the first init; zero means the screen has not been opened yet, and UiFx.ease
     * measures the slide-in from it.
     */
    private long opened;
    /** Set when the tab is pinned: hover is ignored and pattern clicks do nothing. */
    private boolean captured;

    @Override
    protected void init() {
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // init runs again on resize; the zero test keeps the open sound and slide-in from
        // replaying and keeps the original start time.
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
        // Back to the parent screen.
        minecraft.gui.setScreen(parent);
    }

    /** Pins the given tab and marks the screen as captured. */
    public void captureTab(int tab) {
        this.tab = Math.floorMod(tab, 4);
        captured = true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        super.extractRenderState(g, mx, my, a);
        // Every tab body reads the player and the level, so nothing beyond the base screen is
        // drawn without both.
        if (minecraft.player == null || minecraft.level == null) return;
        if (captured) { // no hover, no highlight: nothing to point at
            // -1,-1 lies above and left of the panel whenever the screen is at least as large as
            // the panel, so the inside tests on tabs, cards and rows fail and no tooltip is
            // picked.
            my = -1;
            mx = -1;
        }
        // t eases from 0 to 1 over 160 after opening, and the panel starts 6 px low and settles;
        // at t = 0.5 the offset is round(3.0) = 3 px.
        float t = UiFx.ease(opened, 160);
        y0 = (height - H) / 2 + Math.round((1f - t) * 6);

        // The palette comes from the player's sect and is passed to every draw helper, so all tabs
        // share one colour scheme.
        var p = GuiStyle.palette(MurimAttachments.get(minecraft.player).sect());
        GuiStyle.frame(g, x0, y0, W, H, p);
        GuiStyle.plaque(g, font, title, x0, W, y0, p);
        var m = SmithMastery.of(minecraft.player);
        rank = Smithing.rank(minecraft.player);

        // y walks down the panel: rank line at y0+14, tab strip at y0+28, body at y0+46. shapesTop
        // and the tab test in mouseClicked hard-code the same sums.
        int x = x0 + 10, y = y0 + 14;
        g.text(font, Component.translatable("murimcraft.forge_ledger.rank",
                Component.translatable(SmithMastery.rankKey(rank)), m.points()), x, y, 0xFFEFE8DA, false);
        // The grade reachable at this rank, right-aligned on the rank line.
        var g2 = ModifierRules.rankGrade(rank);
        var reaches = Component.translatable("murimcraft.forge_ledger.reaches",
                Component.translatable("murimcraft.forge.grade." + g2.id()).withStyle(g2.color));
        // With a hearth, the reach text ends 6 px left of the confirm button, which shares this
        // line; otherwise it ends 10 px from the panel's right edge.
        int rx = hearth != null ? confirmX() - 6 : x0 + W - 10;
        g.text(font, reaches, rx - font.width(reaches), y, 0xFFA69D8F, false);
        y += 14;
        // Tabs sit at x0+10 + k*96. mouseClicked tests the same rectangles, so changing TAB_W or
        // the gap must change both places.
        for (int k = 0; k < 4; k++) {
            int tx = x + k * (TAB_W + 4);
            GuiStyle.tab(g, font, Component.translatable("murimcraft.forge_ledger.tab." + k),
                    tx, y, TAB_W, TAB_H, k == tab, GuiStyle.inside(mx, my, tx, y, TAB_W, TAB_H), p);
        }
        int by = y + TAB_H + 6;
        // Each body draws and returns the tooltip of the element under the pointer, or null; tabs
        // 2 and 3 select PAGES[0] and PAGES[1].
        Component hover = switch (tab) {
            case 0 -> metals(g, x, by, mx, my, p);
            case 1 -> shapes(g, x, by, mx, my, p);
            default -> modifiers(g, x, by, PAGES[tab - 2], mx, my, p);
        };
        Component footer = Component.translatable("murimcraft.forge_ledger.footer." + tab);
        // The footer is wrapped to the panel width minus 10 px margins, and at most its first two
        // lines are drawn.
        java.util.List<FormattedCharSequence> foot = font.split(footer, W - 20);
        // Example: one wrapped line gives fy = y0+H-12, and two or more give y0+H-22, so the rule
        // and text rise to make room for the second line.
        int fy = y0 + H - 12 - (Math.min(2, foot.size()) - 1) * 10;
        g.fill(x0 + 8, fy - 3, x0 + W - 8, fy - 2, 0x806E5A34);
        for (int i = 0; i < foot.size() && i < 2; i++)
            g.text(font, foot.get(i), x0 + 10, fy - 1 + i * 10, 0xFF746C78, false);
        // Drawn last so the tooltip sits over every tab's content.
        if (hover != null) GuiStyle.tooltip(g, font, hover, 200, mx, my);
    }

    // ========= 金目 =========

    private java.util.List<Map.Entry<Identifier, ForgeMaterial>> metalList() {
        // Rebuilt on each call from the materials registry and sorted by minimum rank, then by id
        // text. Metals therefore fill the grid in unlock order, and ties keep a fixed order.
        var out = new java.util.ArrayList<Map.Entry<Identifier, ForgeMaterial>>();
        Smithing.materials(minecraft.level.registryAccess()).listElements()
                .forEach(h -> out.add(Map.entry(h.key().identifier(), h.value())));
        out.sort(Comparator.comparingInt((Map.Entry<Identifier, ForgeMaterial> e) -> e.getValue().minRank())
                .thenComparing(e -> e.getKey().toString()));
        return out;
    }

    private @Nullable Component metals(GuiGraphicsExtractor g, int x, int y, int mx, int my,
                                       GuiStyle.Palette p) {
        Component hover = null;
        var list = metalList();
        // 382 is the panel width less 10 px margins on each side. Example: (382 - 6) / 2 = 188 px
        // per column with a 6 px gutter.
        int colW = (382 - 6) / 2; // two columns
        for (int i = 0; i < list.size(); i++) {
            var e = list.get(i);
            var m = e.getValue();
            // Cards fill left to right, then downward: index 3 lands in column 1, row 1, at x+194,
            // y+32.
            int cx = x + (i % 2) * (colW + 6);
            int cy = y + (i / 2) * (METAL_H + 4);
            // A metal opens once the smithing rank reaches its minRank; locked metals stay listed
            // but are dimmed, and their second line names the rank needed.
            boolean open = m.minRank() <= rank;
            boolean on = e.getKey().equals(focus);
            boolean over = GuiStyle.inside(mx, my, cx, cy, colW, METAL_H);
            g.fill(cx, cy, cx + colW, cy + METAL_H,
                    on ? GuiStyle.lacquer(p) : (over ? 0xFF2A2230 : 0xFF1A151D));
            if (on) g.fill(cx, cy, cx + 2, cy + METAL_H, 0xFFF2C94C);

            // The plate: the ingot that is the metal. Locked metals show dark.
            GuiStyle.well(g, cx + 4, cy + 4, 18, 18, open ? p.light() : 0xFF3A3040, false);
            g.item(new ItemStack(BuiltInRegistries.ITEM.getValue(m.ingot())), cx + 5, cy + 5);
            if (!open) g.fill(cx + 4, cy + 4, cx + 22, cy + 22, 0xA0120E15); // a shadow over the plate

            int tx = cx + 28;
            g.text(font, Smithing.metalName(e.getKey()), tx, cy + 5,
                    on ? 0xFFFFF0C8 : (open ? 0xFFEFE8DA : 0xFF746C78), false);
            Component line = open ? KnownPages.metalLine(m)
                    : Component.translatable("murimcraft.forge_ledger.needs",
                    Component.translatable(SmithMastery.rankKey(m.minRank())));
            // The second line is fitted to colW - 32 px, from the text start to 4 px short of the
            // card's right edge.
            g.text(font, Component.literal(GuiStyle.fit(font, line.getString(), colW - 32)),
                     tx, cy + 16, open ? 0xFFA69D8F : 0xFF746C78, false);

            // A bar of the whole furnace range with this metal's band marked:
            // dimmed outside, full colour inside.
            band(g, cx + colW - 46, cy + 7, 40, m, open);
            // Cards don't overlap, so at most one card sets the hover per frame.
            if (over) hover = metalTip(e.getKey(), m);
        }
        return hover;
    }

    /** The heat ruler: the 20°-110° furnace range with THIS metal's band
     *  marked, drawn over the heat gradient from PillScrollScreen. */
    private static void band(GuiGraphicsExtractor g, int x, int y, int w, ForgeMaterial m, boolean open) {
        // A one-pixel dark border around the 4 px heat strip.
        g.fill(x - 1, y - 1, x + w + 1, y + 5, 0xFF050407);
        // Converts degrees to pixels over the 90-degree span. With w = 40, a band of 65 to 92
        // gives lo = x+20 (40*45/90) and hi = x+32 (40*72/90).
        int lo = x + Math.round(w * (m.band().lo() - HEAT_LO) / (HEAT_HI - HEAT_LO));
        int hi = x + Math.round(w * (m.band().hi() - HEAT_LO) / (HEAT_HI - HEAT_LO));
        // Each pixel column samples the heat gradient at its fraction i/w. Columns in [lo, hi)
        // keep full colour, the rest are blended toward the dark background, and a locked metal
        // blends every column.
        for (int i = 0; i < w; i++) {
            int c = PillScrollScreen.heatColour((float) i / w);
            boolean in = x + i >= lo && x + i < hi;
            g.fill(x + i, y, x + i + 1, y + 4, in && open
                    ? c : PillScrollScreen.mix(c, 0xFF1A151D, 0.72f));
        }
        // Open metals get two 8 px markers drawn just outside the band's edges.
        if (open) {
            g.fill(lo - 1, y - 2, lo, y + 6, 0xFFF2DCA0);
            g.fill(hi, y - 2, hi + 1, y + 6, 0xFFF2DCA0);
        }
    }

    private Component metalTip(Identifier id, ForgeMaterial m) {
        // Lines in order: gold name, summary, ingot and flux, band rounded to whole degrees, trait
        // unless its id is "none", and the rank needed while still locked.
        var t = Component.empty().append(Smithing.metalName(id).copy().withStyle(ChatFormatting.GOLD));
        t.append("\n").append(KnownPages.metalLine(m));
        t.append("\n").append(Component.translatable("murimcraft.forge_ledger.billet",
                        new ItemStack(BuiltInRegistries.ITEM.getValue(m.ingot())).getHoverName(),
                        m.flux().map(f -> new ItemStack(BuiltInRegistries.ITEM.getValue(f))
                                .getHoverName().getString()).orElse("-"))
                .withStyle(ChatFormatting.GRAY));
        t.append("\n").append(Component.translatable("murimcraft.forge_ledger.band",
                Math.round(m.band().lo()), Math.round(m.band().hi())).withStyle(ChatFormatting.GRAY));
        if (!"none".equals(m.trait().id()))
            t.append("\n").append(Component.translatable("murimcraft.forge.trait." + m.trait().id())
                    .withStyle(ChatFormatting.DARK_AQUA));
        if (m.minRank() > rank)
            t.append("\n").append(Component.translatable("murimcraft.forge_ledger.needs",
                    Component.translatable(SmithMastery.rankKey(m.minRank()))).withStyle(ChatFormatting.RED));
        return t;
    }

    // ========= 神兵式 =========

    /** A pattern cell's standing against the player's taught lists. */
    private record Cell(Identifier id, ForgePattern pat, boolean known) {}

    private record Group(Optional<Identifier> book, @Nullable ForgeBook data,
                         boolean known, java.util.List<Cell> cells) {}

    private java.util.List<Group> groups() {
        // Rebuilt on each call from the registries and the player; only ids present in both the
        // pattern registry and Smithing.blueprints' result survive.
        var access = minecraft.level.registryAccess();
        var reg = Smithing.patterns(access);
        var offered = Smithing.blueprints(access, minecraft.player);
        // The material matched from the main-hand and off-hand items, looked up only with a
        // hearth. A null value, whether from no hearth or no match, applies no metal filter.
        var metal = hearth == null ? null
                : Smithing.materialFor(access, minecraft.player.getMainHandItem(),
                minecraft.player.getOffhandItem());
        var out = new java.util.ArrayList<Group>();
        java.util.List<Optional<Identifier>> books = new java.util.ArrayList<>();
        // The starter entry is added first so it heads the list; books follow in the order
        // PatternKnowledge.books yields them.
        books.add(Optional.empty()); // the starter patterns belong to no book
        PatternKnowledge.books(access).forEach(e -> books.add(Optional.of(e.getKey())));
        for (var b : books) {
            var cells = new java.util.ArrayList<Cell>();
            for (var id : PatternKnowledge.taughtBy(access, b)) {
                var pat = reg.getValue(id);
                if (pat == null || !offered.contains(id)) continue; // not the kind on offer
                if (metal != null && !pat.takes(metal.getKey(), metal.getValue())) continue; // not on this metal
                cells.add(new Cell(id, pat, PatternKnowledge.knows(minecraft.player, pat)));
            }
            if (cells.isEmpty()) continue; // an empty book earns no section
            // data is null for the starter group, and for a book id that has no FORGE_BOOK entry.
            var data = b.map(id -> access.lookupOrThrow(MurimRegistries.FORGE_BOOK).getValue(id)).orElse(null);
            // Knowledge is taken as uniform within a book, so the first cell
            // stands for the whole group.
            out.add(new Group(b, data, cells.getFirst().known(), cells));
        }
        return out;
    }

    static final int CELL_W = 127, CELL_H = 32, GROUP_H = 16, COLS = 3;

    /**
     * Example: a group of 4 cells takes 2 rows, so 16 + 2*34 + 4 = 88 px. shapes and hit advance
     * cy by exactly these amounts, so the total matches the drawn height.
     */
    private int groupsHeight(java.util.List<Group> groups) {
        int h = 0;
        for (var gr : groups) h += GROUP_H + ((gr.cells().size() + COLS - 1) / COLS) * (CELL_H + 2) + 4;
        return h;
    }

    /**
     * Equal to the body top computed in extractRenderState, y0+46.
     */
    private int shapesTop() { return y0 + 14 + 14 + TAB_H + 6; }

    private int shapesBottom() { return y0 + H - 29; } // leaves room for the footer

    /**
     * Content taller than the viewport scrolls by the excess, and short content gives 0. Example:
     * the viewport is (y0+191) - (y0+46) = 145 px, so 300 px of groups allows 155.
     */
    private int maxShapeScroll() {
        return Math.max(0, groupsHeight(groups()) - (shapesBottom() - shapesTop()));
    }

    /**
     * Pixels the pattern list is shifted up; it is kept across tab switches.
     */
    private int shapeScroll;

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Only the pattern tab scrolls; other tabs pass the wheel to the base screen.
        if (tab != 1) return super.mouseScrolled(mx, my, sx, sy);
        // Each wheel unit moves 14 px, and a positive sy lowers the offset to show earlier groups.
        shapeScroll = Math.clamp(shapeScroll - (int) Math.round(sy * 14.0),
                0, maxShapeScroll());
        return true;
    }

    private record Hit(Cell cell, @Nullable String slot) {} // slot non-null = that part

    private @Nullable Component shapes(GuiGraphicsExtractor g, int x, int y, int mx, int my,
                                       GuiStyle.Palette p) {
        Component hover = null;
        var groups = groups();
        // Re-clamped every frame because the list can shrink between frames, for example when the
        // metal in hand changes at a hearth. Here y equals shapesTop().
        shapeScroll = Math.clamp(shapeScroll, 0, Math.max(0, groupsHeight(groups) - (shapesBottom() - y)));
        // The player's current blueprint marks its cell and enables the confirm button.
        var chosen = Smithing.blueprint(minecraft.player).orElse(null);
        int top = y, bottom = shapesBottom();
        // A pointer outside the viewport band is passed to headers and cells as -1, so parts
        // clipped by the scissor don't light up or show tips.
        var inArea = my >= top && my < bottom;
        g.enableScissor(x0 + 6, top, x0 + W - 6, bottom);
        // cy is the content position shifted by the scroll; it steps exactly as groupsHeight
        // counts.
        int cy = y - shapeScroll;
        for (var gr : groups) {
            // Cull by position: a section wholly off the viewport draws nothing.
            if (cy + GROUP_H >= top && cy < bottom) {
                var h = groupHeader(g, gr, x, cy, inArea ? mx : -1, inArea ? my : -1, p);
                if (h != null) hover = h;
            }
            cy += GROUP_H;
            for (int i = 0; i < gr.cells().size(); i++) {
                var c = gr.cells().get(i);
                int cx = x + (i % COLS) * (CELL_W + 1);
                int ry = cy + (i / COLS) * (CELL_H + 2);
                // A row is drawn if any part of it falls in [top, bottom); the scissor clips the
                // overhang.
                if (ry + CELL_H < top || ry >= bottom) continue; // off the viewport
                var h = cell(g, c, cx, ry, c.id().equals(chosen), inArea ? mx : -1, inArea ? my : -1, p);
                if (h != null) hover = h;
            }
            cy += ((gr.cells().size() + COLS - 1) / COLS) * (CELL_H + 2) + 4;
        }
        g.disableScissor();
        // Scroll affordance: chevrons only where there IS more above/below.
        if (shapeScroll > 0) chevron(g, x0 + W / 2, top - 4, false);
        // A down chevron shows while the offset is below the maximum, that is, while content
        // remains below the viewport.
        if (shapeScroll < Math.max(0, groupsHeight(groups) - (bottom - top)))
            chevron(g, x0 + W / 2, bottom - 1, true);
        // Only a hearth screen has a confirm button; can is false until a pattern is chosen, and
        // the click itself is handled in mouseClicked.
        if (hearth != null) {
            boolean can = chosen != null;
            boolean over = GuiStyle.inside(mx, my, confirmX(), confirmY(), CONFIRM_W, 12);
            GuiStyle.button(g, font, Component.translatable("murimcraft.forge_ledger.confirm"),
                    confirmX(), confirmY(), CONFIRM_W, 12, can, over, p);
        }
        return hover;
    }

    /** Sets the pattern tab's scroll offset, clamped to the list. */
    public void captureShapeScroll(int px) {
        // Uses the same bound as the wheel: values past the end settle at the last position, and
        // negatives settle at 0.
        shapeScroll = Math.clamp(px, 0, maxShapeScroll());
    }

    private static void chevron(GuiGraphicsExtractor g, int x, int y, boolean down) {
        // Three rows 7, 5 and 3 px wide, centred on x; with down set, the widest row is on top.
        for (int i = 0; i < 3; i++) {
            int yy = down ? y + i : y + (2 - i);
            g.fill(x - 3 + i, yy, x + 4 - i, yy + 1, 0xFFF2DCA0); // a small ▼/▲
        }
    }

    /** One book's section header: a rule, the cover and name, and the group's
     *  knowledge state; hovering a book's header shows where to learn it. */
    private @Nullable Component groupHeader(GuiGraphicsExtractor g, Group gr, int x, int y, int mx, int my,
                                            GuiStyle.Palette p) {
        // 382 px: three 127 px cell columns plus 1 px.
        int w = CELL_W * COLS + 1;
        g.fill(x, y + GROUP_H - 3, x + w, y + GROUP_H - 2, 0x806E5A34);
        var cover = gr.book().map(PatternBookItem::book)
                .orElseGet(() -> new ItemStack(SmithyBlocks.SMITH_HAMMER.get()));
        g.item(cover, x, y - 2); // the book's cover, or a hammer for the starter group
        var name = gr.book().map(b -> Component.translatable(ForgeBook.groupKey(b)))
                .orElse(Component.translatable("murimcraft.forge_ledger.tools"));
        g.text(font, name, x + 19, y + 2, gr.known() ? 0xFFF2DCA0 : 0xFF746C78, false);
        Component state = state(gr);
        g.text(font, state, x + w - font.width(state), y + 2, gr.known() ? 0xFFA69D8F : 0xFF746C78, false);
        // The lock icon sits 9 px left of the state text.
        if (!gr.known()) lock(g, x + w - font.width(state) - 9, y + 2);
        // Only book groups return a tooltip; the starter group has no book to point to.
        return (!gr.book().isEmpty() && GuiStyle.inside(mx, my, x, y, w, GROUP_H - 2))
                ? bookTip(gr.book().get(), gr.data(), gr.known()) : null;
    }

    /**
     * Checks run in order: starter group, then locked when the group isn't known, then read when
     * the mastery record lists this book id. Next comes the rank text, when the book's
     * autoAt(rank) holds, PatternKnowledge.locked is true and the player lacks instabuild.
     * Anything else is open.
     */
    private Component state(Group gr) {
        if (gr.book().isEmpty()) return Component.translatable("murimcraft.forge_ledger.state.starter");
        if (!gr.known()) return Component.translatable("murimcraft.forge_ledger.state.locked");
        if (SmithMastery.of(minecraft.player).read(gr.book().get().toString()))
            return Component.translatable("murimcraft.forge_ledger.state.read");
        if (gr.data() != null && gr.data().autoAt(rank)
                && PatternKnowledge.locked(minecraft.level.registryAccess())
                && !minecraft.player.getAbilities().instabuild)
            return Component.translatable("murimcraft.forge_ledger.state.rank",
                    Component.translatable(SmithMastery.rankKey(gr.data().autoRank().orElse(0))));
        return Component.translatable("murimcraft.forge_ledger.state.open");
    }

    private Component bookTip(Identifier book, @Nullable ForgeBook data, boolean known) {
        // The learn-from and or-rank lines need the book's data, so a book without data shows only
        // its name and, if known, the known line.
        var t = Component.empty().append(Component.translatable(ForgeBook.nameKey(book)).withStyle(ChatFormatting.GOLD));
        if (data != null) {
            t.append("\n").append(Component.translatable("murimcraft.forge_ledger.learn_from",
                            Component.translatable(ForgeBook.nameKey(book)).withStyle(ChatFormatting.ITALIC),
                            Component.translatable(data.whereKey(book)))
                    .withStyle(ChatFormatting.GRAY));
            data.autoRank().ifPresent(r -> t.append("\n").append(Component.translatable(
                            "murimcraft.forge_ledger.or_rank",
                            Component.translatable(SmithMastery.rankKey(r)))
                    .withStyle(ChatFormatting.GRAY)));
        }
        if (known) t.append("\n").append(Component.translatable("murimcraft.forge_ledger.state.known_tip")
                .withStyle(ChatFormatting.DARK_GREEN));
        return t;
    }

    private static void lock(GuiGraphicsExtractor g, int x, int y) {
        // A 6 by 8 px padlock: a 4 px hasp with two 3 px legs, a 5 px tall body, and a 2 by 1
        // keyhole.
        int c = 0xFFB89A6A;
        g.fill(x + 1, y, x + 5, y + 1, c);        // the hasp
        g.fill(x + 1, y, x + 2, y + 3, c);
        g.fill(x + 4, y, x + 5, y + 3, c);
        g.fill(x, y + 3, x + 6, y + 8, c);        // the body
        g.fill(x + 2, y + 5, x + 4, y + 6, 0xFF2A2018); // the keyhole
    }

    private @Nullable Component cell(GuiGraphicsExtractor g, Cell c, int cx, int cy, boolean on,
                                     int mx, int my, GuiStyle.Palette p) {
        // rankOpen needs both the smithing rank and the realm, and open also needs the pattern
        // known. The rank numeral reddens on rankOpen alone, while the plate shade follows open.
        boolean rankOpen = c.pat().minRank() <= rank
                && ForgeCultivation.realmOpen(minecraft.player, c.pat());
        boolean open = rankOpen && c.known();
        boolean over = GuiStyle.inside(mx, my, cx, cy, CELL_W, CELL_H);
        g.fill(cx, cy, cx + CELL_W, cy + CELL_H,
                on ? GuiStyle.lacquer(p) : (over ? 0xFF2A2230 : 0xFF1A151D));
        if (on) g.fill(cx, cy, cx + 2, cy + CELL_H, 0xFFF2C94C);
        // The result plate.
        GuiStyle.well(g, cx + 3, cy + 6, 20, 20, open ? p.light() : 0xFF3A3040, over && open);
        g.item(new ItemStack(BuiltInRegistries.ITEM.getValue(c.pat().result())), cx + 5, cy + 8);
        // Unknown patterns get a heavier shade (alpha D0) than known but closed ones (alpha A0).
        if (!open) g.fill(cx + 3, cy + 6, cx + 23, cy + 26, c.known() ? 0xA0120E15 : 0xD0120E15);
        if (!c.known()) lock(g, cx + 10, cy + 12); // sealed lists draw a lock at the plate
        if (on) GuiStyle.diamond(g, cx + 22, cy + 6, 0xFFF2C94C);

        String name = c.known() ? Smithing.patternName(c.id()).getString() : "???";
        g.text(font, GuiStyle.fit(font, name, CELL_W - 42), cx + 27, cy + 3,
                on ? 0xFFFFF0C8 : (open ? 0xFFEFE8DA : 0xFF746C78), false);
        // Patterns with minRank 0 show no numeral.
        if (c.pat().minRank() > 0) {
            String r = roman(c.pat().minRank());
            g.text(font, r, cx + CELL_W - 4 - font.width(r), cy + 3,
                    rankOpen ? 0xFFA69D8F : 0xFF8A5A50, false);
        }
        if (!c.known()) return over ? lockedTip(c) : null; // unknown patterns show no recipe line
        // The recipe line: the metal base, then the parts with live owned/needed.
        int ix = cx + 27, iy = cy + 14;
        g.item(new ItemStack(Items.IRON_INGOT), ix, iy);
        g.text(font, "" + c.pat().materialCount(), ix + 17, iy + 5, 0xFFA69D8F, false);
        ix += 17 + 11;
        Component hover = null;
        // Each part shows its variant icon and carried/needed. "3/2" turns green because have >=
        // count, and the next icon starts 17 + text width + 4 px on, so hit() re-measures the same
        // strings.
        for (var part : c.pat().parts()) {
            var icon = variant(part.slot());
            int have = carried(part.slot(), icon);
            g.item(icon, ix, iy);
            String n = have + "/" + part.count();
            g.text(font, n, ix + 17, iy + 5, have >= part.count() ? 0xFF8FCB7A : 0xFFE0705A, false);
            if (GuiStyle.inside(mx, my, ix, iy, 16, 16)) hover = partTip(part, icon, have);
            ix += 17 + font.width(n) + 4;
        }
        // A part's tooltip takes precedence over the whole-cell tooltip.
        if (hover == null && over) hover = shapeTip(c.id(), c.pat(), on);
        return hover;
    }

    /** Tooltip for an unknown pattern: which book teaches it and where. */
    private Component lockedTip(Cell c) {
        var t = Component.empty().append(Component.literal("???").withStyle(ChatFormatting.GOLD));
        // A pattern with no book gets a tooltip of just "???".
        c.pat().book().ifPresent(b -> {
            // The book's data may be missing; the where-part is then left empty.
            var data = minecraft.level.registryAccess().lookupOrThrow(MurimRegistries.FORGE_BOOK).getValue(b);
            t.append("\n").append(Component.translatable("murimcraft.forge_ledger.learn_from",
                            Component.translatable(ForgeBook.nameKey(b)).withStyle(ChatFormatting.ITALIC),
                            data == null ? Component.empty() : Component.translatable(data.whereKey(b)))
                    .withStyle(ChatFormatting.GRAY));
            if (data != null) data.autoRank().ifPresent(r -> t.append("\n").append(Component.translatable(
                    "murimcraft.forge_ledger.or_rank", Component.translatable(SmithMastery.rankKey(r)))
                    .withStyle(ChatFormatting.GRAY)));
        });
        return t;
    }

    private Component partTip(ForgePattern.Part part, ItemStack icon, int have) {
        var t = Component.empty().append(Component.translatable("murimcraft.forge.part." + part.slot())
                .withStyle(ChatFormatting.GOLD));
        t.append("\n").append(Component.translatable("murimcraft.forge_ledger.part_line",
                        part.count(), icon.getHoverName(), have)
                .withStyle(ChatFormatting.GRAY));
        // The cycle hint appears only with two or more variants, matching mouseClicked, which does
        // nothing on a part with fewer.
        if (variants(part.slot()).size() > 1)
            t.append("\n").append(Component.translatable("murimcraft.forge_ledger.part_cycle")
                    .withStyle(ChatFormatting.YELLOW));
        return t;
    }

    /** Every slot-fitting item the player carries, distinct: the static icon
     *  first, then whatever else fits. */
    private java.util.List<ItemStack> variants(String slot) {
        // Example: with static icon A and an inventory holding B twice and A once, the result is
        // [A, B]. Items after the first are kept in inventory slot order, one per item type, and
        // an empty static icon is left out.
        var out = new java.util.ArrayList<ItemStack>();
        var base = ForgeBookScreen.partIcon(slot);
        if (!base.isEmpty()) out.add(base.copyWithCount(1));
        var inv = minecraft.player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!ForgePart.fits(s, slot)) continue;
            if (!out.stream().anyMatch(o -> o.is(s.getItem()))) out.add(s.copyWithCount(1));
        }
        return out;
    }

    /** The item shown for a slot: the player's pick while it still fits the
     *  slot, else the static icon. */
    private ItemStack variant(String slot) {
        // The saved pick is an item id, or null; it is used only while the item still fits the
        // slot.
        var picked = SmithAttachments.part(minecraft.player, slot);
        if (picked != null) {
            var s = new ItemStack(BuiltInRegistries.ITEM.getValue(picked));
            if (ForgePart.fits(s, slot)) return s;
        }
        return ForgeBookScreen.partIcon(slot);
    }

    /** How many of this exact variant the player carries for the slot. */
    private int carried(String slot, ItemStack variant) {
        // Sums every inventory slot holding the variant's item that fits the slot; only the
        // variant's item type matters, not its count.
        var inv = minecraft.player.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.is(variant.getItem()) && ForgePart.fits(s, slot)) n += s.getCount();
        }
        return n;
    }

    private @Nullable Hit hit(int mx, int my) {
        // Replays the layout of shapes with the same constants and scroll. Any change to the drawn
        // geometry must be mirrored here, or clicks land on the wrong cell or part.
        int top = shapesTop(), bottom = shapesBottom();
        // Clicks above or below the viewport miss, even where a clipped cell would extend.
        if (my < top || my >= bottom) return null;
        int x = x0 + 10;
        int cy = top - shapeScroll;
        // Group headers are only stepped over, so clicking one returns null.
        for (var gr : groups()) {
            cy += GROUP_H;
            for (int i = 0; i < gr.cells().size(); i++) {
                var c = gr.cells().get(i);
                int cx = x + (i % COLS) * (CELL_W + 1);
                int ry = cy + (i / COLS) * (CELL_H + 2);
                if (!GuiStyle.inside(mx, my, cx, ry, CELL_W, CELL_H)) continue;
                if (c.known()) {
                    // Unknown cells draw no parts, so any click on them resolves to the cell
                    // itself.
                    int ix = cx + 27 + 17 + 11; // the part icons, recomputed like the draw
                    int iy = ry + 14;
                    for (var part : c.pat().parts()) {
                        if (GuiStyle.inside(mx, my, ix, iy, 16, 16)) return new Hit(c, part.slot());
                        // The width comes from the same carried/variant string drawn in cell, so
                        // the icon positions line up.
                        String n = carried(part.slot(), variant(part.slot())) + "/" + part.count();
                        ix += 17 + font.width(n) + 4;
                    }
                }
                return new Hit(c, null);
            }
            cy += ((gr.cells().size() + COLS - 1) / COLS) * (CELL_H + 2) + 4;
        }
        return null;
    }

    /**
     * The button's right edge sits 10 px in from the panel's right edge.
     */
    private int confirmX() { return x0 + W - 10 - CONFIRM_W; }

    private int confirmY() { return y0 + 14 - 2; } // on the rank line, right of the reach text

    private Component shapeTip(Identifier id, ForgePattern pat, boolean chosen) {
        var t = Component.empty().append(Component.translatable("murimcraft.forge.pattern." + id.getPath())
                .withStyle(ChatFormatting.GOLD));
        // An empty materials list means any metal; otherwise the metal names are joined with ", ".
        var metals = pat.materials().isEmpty()
                ? Component.translatable("murimcraft.forge_ledger.any_metal")
                : net.minecraft.network.chat.ComponentUtils.formatList(pat.materials().stream()
                        .map(Smithing::metalName).toList(), Component.literal(", "));
        t.append("\n").append(Component.translatable("murimcraft.forge_ledger.shape",
                        pat.materialCount(), metals).withStyle(ChatFormatting.GRAY));
        if (pat.resultCount() > 1)
            t.append("\n").append(Component.translatable("murimcraft.forge_ledger.bundle", pat.resultCount())
                    .withStyle(ChatFormatting.GRAY));
        // Shown only for positive qi, printed with no decimals under Locale.ROOT so the digits
        // don't vary by locale.
        if (pat.qi() > 0)
            t.append("\n").append(Component.translatable("murimcraft.forge_ledger.qi",
                            String.format(java.util.Locale.ROOT, "%.0f", pat.qi()))
                    .withStyle(ChatFormatting.AQUA));
        // The realm line: a pattern above the player's realm says so here,
        // so being refused is never a mystery.
        boolean realmOpen = ForgeCultivation.realmOpen(minecraft.player, pat);
        if (!realmOpen)
            t.append("\n").append(Component.translatable("murimcraft.forge_ledger.needs_realm",
                    ForgeCultivation.realmName(minecraft.player.registryAccess(), pat.minRealm()))
                    .withStyle(ChatFormatting.RED));
        // The rank need is checked before the pick prompt. The prompt appears only when both rank
        // and realm pass, and its wording changes when this pattern is the chosen blueprint.
        if (pat.minRank() > rank)
            t.append("\n").append(Component.translatable("murimcraft.forge_ledger.needs",
                    Component.translatable(SmithMastery.rankKey(pat.minRank()))).withStyle(ChatFormatting.RED));
        else if (realmOpen)
            t.append("\n").append(Component.translatable(chosen
                            ? "murimcraft.forge_ledger.blueprint_on" : "murimcraft.forge_ledger.blueprint_pick")
                    .withStyle(chosen ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
        return t;
    }

    // ========= 手工 / 附魔 page =========

    private @Nullable Component modifiers(GuiGraphicsExtractor g, int x, int y,
                                          ForgeModifier.Family[] families, int mx, int my, GuiStyle.Palette p) {
        Component hover = null;
        // Columns share 382 px with 2 px gutters: 4 families give (382 - 6) / 4 = 94 px, and 3
        // families give (382 - 4) / 3 = 126 px.
        int colW = (382 - 2 * (families.length - 1)) / families.length;
        var reg = Smithing.modifiers(minecraft.level.registryAccess());
        for (int c = 0; c < families.length; c++) {
            int cx = x + c * (colW + 2);
            GuiStyle.header(g, font, Component.translatable(
                    "murimcraft.smithy.family." + families[c].id()), cx, y, colW, p);
            int ry = y + 12;
            java.util.List<Map.Entry<Identifier, ForgeModifier>> rows = new java.util.ArrayList<>();
            var family = families[c];
            // Each column scans the whole modifier registry and keeps only its own family.
            reg.listElements().forEach(h -> {
                if (h.value().family() == family) rows.add(Map.entry(h.key().identifier(), h.value()));
            });
            // Same order as the metals: minimum rank, then id text.
            rows.sort(Comparator.comparingInt((Map.Entry<Identifier, ForgeModifier> e)
                    -> e.getValue().minRank()).thenComparing(e -> e.getKey().toString()));
            for (var e : rows) {
                var m = e.getValue();
                boolean open = m.minRank() <= rank;
                boolean over = GuiStyle.inside(mx, my, cx, ry, colW, ROW_H - 2);
                g.fill(cx, ry, cx + colW, ry + ROW_H - 2, over ? 0xFF2A2230 : 0xFF1A151D);
                // Open rows get a 2 px accent bar in the palette's light colour.
                if (open) g.fill(cx, ry, cx + 2, ry + ROW_H - 2, p.light());
                // Locked rows give up 10 px more of name width to make room for the roman numeral
                // on the right.
                String name = GuiStyle.fit(font, Smithing.modifierName(e.getKey()).getString(),
                        colW - (open ? 8 : 18));
                g.text(font, name, cx + 5, ry + 3, open ? 0xFFEFE8DA : 0xFF746C78, false);
                if (!open) {
                    String r = roman(m.minRank());
                    g.text(font, r, cx + colW - 4 - font.width(r), ry + 3, 0xFF8A5A50, false);
                }
                if (over) hover = modifierTip(e.getKey(), m);
                ry += ROW_H;
            }
        }
        return hover;
    }

    /**
     * 1 to 4 are spelled out, and any other value, including 0 or anything above 4, gives "V".
     */
    private static String roman(int n) {
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            default -> "V";
        };
    }

    private Component modifierTip(Identifier id, ForgeModifier m) {
        // Lines in order: name, a description key built from the id path, the step kind with its
        // strike count, the cost if any, the minimum grade, the alignment if present, and the rank
        // needed while locked.
        var t = Component.empty().append(Smithing.modifierName(id).copy().withStyle(ChatFormatting.GOLD));
        t.append("\n").append(Component.translatable("murimcraft.forge.modifier." + id.getPath() + ".desc"));
        t.append("\n").append(Component.translatable(
                "murimcraft.smithy.plan.step." + m.step().kind().id(), m.step().strikes()).withStyle(ChatFormatting.GRAY));
        // Each cost part is added only when nonzero: metal, each item as "count name", then taels.
        // Example: 2 metal and one item entry give two parts joined by ", ". With no parts, the
        // cost line is skipped.
        var cost = new java.util.ArrayList<String>();
        if (m.cost().material() > 0) cost.add(Component.translatable(
                "murimcraft.forge_ledger.cost_metal", m.cost().material()).getString());
        for (var ic : m.cost().items()) cost.add(ic.count() + " " + new ItemStack(
                BuiltInRegistries.ITEM.getValue(ic.item())).getHoverName().getString());
        if (m.cost().taels() > 0) cost.add(Component.translatable(
                "murimcraft.smithy.plan.cost_taels", m.cost().taels()).getString());
        if (!cost.isEmpty()) t.append("\n").append(Component.translatable(
                "murimcraft.smithy.plan.cost", String.join(", ", cost)).withStyle(ChatFormatting.DARK_GRAY));
        t.append("\n").append(Component.translatable("murimcraft.forge_ledger.min_grade",
                Component.translatable("murimcraft.forge.grade." + m.minGrade().id())).withStyle(ChatFormatting.DARK_GRAY));
        if (m.alignment().isPresent())
            t.append("\n").append(Component.translatable(
                    "murimcraft.forge_ledger.alignment." + m.alignment().get())
                    .withStyle(ChatFormatting.DARK_PURPLE));
        if (m.minRank() > rank)
            t.append("\n").append(Component.translatable("murimcraft.forge_ledger.needs",
                    Component.translatable(SmithMastery.rankKey(m.minRank()))).withStyle(ChatFormatting.RED));
        return t;
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) { if (event.button() != 1)
            return super.mouseClicked(event, doubleClick);
        int mx = (int) event.x(), my = (int) event.y();
        // y0+28 is the top of the tab strip, matching the render.
        int ty = y0 + 14 + 14;
        // Tab hits are tested first; UiFx.tab plays only when the tab actually changes.
        for (int k = 0; k < 4; k++) {
            if (GuiStyle.inside(mx, my, x0 + 10 + k * (TAB_W + 4), ty, TAB_W, TAB_H)) {
                if (tab != k) UiFx.tab();
                tab = k;
                return true;
            }
        }
        // Pattern clicks count only on tab 1 while the screen is not captured.
        if (tab == 1 && !captured) {
            // Confirm sends the hearth position with the chosen pattern id, then returns to the
            // parent screen.
            if (hearth != null && GuiStyle.inside(mx, my, confirmX(), confirmY(), CONFIRM_W, 12)) {
                var chosen = Smithing.blueprint(minecraft.player).orElse(null);
                if (chosen == null) return true; // no pattern chosen: nothing to deliver
                UiFx.confirm();
                net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                        new ForgePlanPayloads.Choice(hearth, 4, chosen));
                onClose();
                return true;
            }
            var h = hit(mx, my);
            if (h == null) return super.mouseClicked(event, doubleClick);
            if (h.slot() != null) {
                // Cycle this slot to the next carried alternative and send the
                // pick to the server.
                var vs = variants(h.slot());
                // A single variant leaves nothing to cycle, but the click is still consumed.
                if (vs.size() < 2) return true;
                var cur = variant(h.slot());
                int at = 0;
                // at ends on the last index whose item matches the current variant; with no match
                // it stays 0, so the next pick is index 1. Example: three variants with the
                // current one at index 2 wrap to index 0.
                for (int i = 0; i < vs.size(); i++) if (vs.get(i).is(cur.getItem())) at = i;
                var next = BuiltInRegistries.ITEM.getKey(vs.get((at + 1) % vs.size()).getItem());
                UiFx.tab();
                net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                        new ForgePlanPayloads.Choice(BlockPos.ZERO, 3, next, h.slot()));
                return true;
            }
            // A click on a cell body, known or unknown, sends that pattern's id as the player's
            // choice, with BlockPos.ZERO in place of a hearth.
            UiFx.confirm();
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                    new ForgePlanPayloads.Choice(BlockPos.ZERO, 2, h.cell().id()));
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }
}
