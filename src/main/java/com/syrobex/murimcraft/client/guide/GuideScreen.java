/*
 * Draws a two-column guide: section buttons on the left and, on the right, the chosen section's
 * text scrolled by a GuideScroll. init derives the panel size from the window, rebuilds the tabs
 * and calls show(last). show collects registry data, player state and key bindings into a
 * GuidePages.Context, then flattens the section's entries into one list of single-line slots.
 * Rendering, rowAt and the scroll bar all index that list from scroll.top() at LINE pixels per
 * slot, so they must agree on the same geometry. The static last keeps the chosen section across
 * new instances.
 */
package com.syrobex.murimcraft.client.guide;

import com.syrobex.murimcraft.alchemy.AlchemistAttachments;
import com.syrobex.murimcraft.alchemy.AlchemistMastery;
import com.syrobex.murimcraft.alchemy.AlchemyRecipes;
import com.syrobex.murimcraft.client.forge.CanonScreen;
import com.syrobex.murimcraft.client.forge.ForgeBookScreen;
import com.syrobex.murimcraft.client.forge.ForgeLedgerScreen;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.InkButton;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.client.introspect.IntrospectionScreen;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.forge.ForgeBook;
import com.syrobex.murimcraft.forge.ForgeMaterial;
import com.syrobex.murimcraft.forge.ForgeModifier;
import com.syrobex.murimcraft.forge.ForgePattern;
import com.syrobex.murimcraft.forge.SmithMastery;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.guide.SectRoutes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * 안내서 화면 — 왼쪽 기둥에서 절을 고르면, 그 절의 글이 오른쪽 폭을 채운다.
 * 글이 넘치면 휠·키·스크롤 막대로 넘기고, 우클릭한 행은 해당 화면을 연다.
 */
public final class GuideScreen extends Screen {
    /**
     * Nominal panel size; the real height h can be smaller, and W stays fixed.
     */
    static final int W = 320, H = 244;
    /** 절 기둥의 폭. */
    static final int LEFT_W = 104;
    /**
     * 320 − 104 − 34 = 182 px, the width that font.split wraps to and that rows are drawn in.
     */
    static final int TEXT_W = W - LEFT_W - 34;
    static final int TEXT_TOP = 27;
    /**
     * 244 − 64 = 180 px, so 18 lines at LINE = 10; this is only the starting value, because init
     * recomputes textH.
     */
    static final int TEXT_H = H - 64;
    static final int LINE = 10;

    /** 화면을 다시 열어도 유지되는 책갈피. */
    static GuidePages.Section last = GuidePages.Section.START;

    private final List<Button> tabs = new ArrayList<>();
    private final GuideScroll scroll = new GuideScroll(TEXT_H / LINE);
    /**
     * Mixes FormattedCharSequence lines and RowPart slots, and each element fills exactly one
     * LINE.
     */
    private List<Object> text = List.of();
    /**
     * Stays null until the first show; init compares it with last to decide whether to keep the
     * scroll position.
     */
    private GuidePages.Section shown;
    private int x0, y0, h = H, textH = TEXT_H;

    /** 한 행은 두 줄을 차지한다 — part 0이 그리고, part 1은 자리만 잡는다. */
    private record RowPart(KnownPages.Row row, int part) {}
    /** 켜지면 행 호버를 읽지 않는다. */
    private boolean captured;

    public GuideScreen() { super(Component.translatable("murimcraft.guide.title")); }

    /**
     * Setting last before init runs makes init's show(last) open this section.
     */
    public GuideScreen(GuidePages.Section section) { this(); last = section; }

    @Override
    protected void init() {
        GuideKeys.opened();
        x0 = Math.max(0, (this.width - W) / 2);
        // Clamps to 150..244 with 12 px of slack; a window 200 high gives min(244, 188) = 188, and
        // one 100 high gives 150.
        h = Math.max(150, Math.min(H, this.height - 12));
        // Rounds down to whole lines: h = 188 gives (124 / 10) * 10 = 120, which is 12 visible
        // rows.
        textH = Math.max(40, ((h - 64) / LINE) * LINE);
        // Resizing before show lets set(keep) below clamp against the new row count.
        scroll.resize(textH / LINE);
        y0 = Math.max(0, (this.height - h) / 2);
        // 절 기둥 — 절 수와 화면 높이에 맞춰 한 줄 높이를 10~20 사이로 잡는다.
        var sections = GuidePages.Section.values();
        // With 12 sections and h = 244, (244 − 58) / 12 = 15 px per tab, and each button is 2 px
        // shorter to leave a gap.
        int step = Math.max(10, Math.min(20, (h - 58) / sections.length));
        // init can run again on the same screen, so the old tab references are dropped first.
        tabs.clear();
        for (int i = 0; i < sections.length; i++) {
            GuidePages.Section s = sections[i];
            tabs.add(addRenderableWidget(InkButton.entry(x0 + 8, y0 + 24 + i * step, LEFT_W, step - 2,
                    Component.translatable(s.key() + ".title"), b -> show(s), this::palette, () -> last == s)));
        }
        // Replaces this screen rather than stacking on it, since no parent is passed.
        addRenderableWidget(InkButton.button(x0 + 8, y0 + h - 29, LEFT_W, 13,
                Component.translatable("murimcraft.intro.title"), b -> minecraft.gui.setScreen(new IntrospectionScreen()), this::palette));
        // 창 크기가 바뀌어 재건될 때 같은 절이면 제자리를 지킨다 — 처음 여는 화면은 위로.
        var was = shown;
        // Saved before show, because show resets the scroll to the top.
        int keep = scroll.top();
        show(last);
        // set clamps, so a shorter page after a resize lands at its new maximum.
        if (was == last) scroll.set(keep);
    }

    void show(GuidePages.Section section) {
        last = section;
        // Without a level, progression, table and techniques stay null or empty, and the context
        // is built from them anyway.
        Progression progression = null;
        Map<Identifier, Tiered<Technique>> techniques = new HashMap<>();
        ElementTable table = null;
        if (minecraft.level != null) {
            var access = minecraft.level.registryAccess();
            progression = access.lookupOrThrow(MurimRegistries.PROGRESSION)
                    .getValue(MurimRegistries.DEFAULT_PROGRESSION);
            table = access.lookupOrThrow(MurimRegistries.ELEMENT_TABLE).getValue(MurimRegistries.WU_XING);
            var reg = access.lookupOrThrow(MurimRegistries.TECHNIQUE);
            // Copies every technique entry so the context holds a plain map keyed by identifier.
            for (Identifier id : reg.keySet()) techniques.put(id, reg.getValue(id));
        }
        var keyNames = new java.util.HashSet<String>();
        // The context's key predicate checks an id against these key mapping names.
        for (KeyMapping k : minecraft.options.keyMappings) keyNames.add(k.getName());
        var recipes = minecraft.level == null ? List.<AlchemyRecipes.Known>of()
                : AlchemyRecipes.all(minecraft.level.registryAccess());
        var alchemist = minecraft.player == null ? AlchemistMastery.EMPTY
                : AlchemistAttachments.mastery(minecraft.player);
        var ctx = new GuidePages.Context(progression, table, techniques,
                id -> keyNames.contains(id), SectRoutes.shipped(), recipes, alchemist,
                com.syrobex.murimcraft.alchemy.AlchemyRules.of(
                        minecraft.level == null ? null : minecraft.level.registryAccess()),
                forging());
        // A Row takes two slots with parts 0 and 1, an empty Component takes one blank slot, and
        // other text is split into lines no wider than TEXT_W. Entries of any other type are
        // dropped.
        var wrapped = new ArrayList<Object>();
        for (var entry : GuidePages.entries(section, ctx)) {
            if (entry instanceof KnownPages.Row row) {
                wrapped.add(new RowPart(row, 0));
                wrapped.add(new RowPart(row, 1));
            } else if (entry instanceof Component line) {
                // 빈 줄은 한 칸을 차지하도록 빈 줄 시퀀스로 넣는다.
                if (line.getString().isEmpty()) wrapped.add(FormattedCharSequence.EMPTY);
                else wrapped.addAll(font.split(line, TEXT_W));
            }
        }
        text = wrapped;
        shown = section;
        // Moves back to the top and cancels any thumb drag.
        scroll.reset(text.size());
    }

    /** 글의 현재 맨 윗줄. */
    public int scrollTop() { return scroll.top(); }

    /** 스크롤 막대의 폭과 오른쪽 여백. */
    private static final int TRACK_W = 3, TRACK_PAD = 8;

    /**
     * The track sits 8 px in from the panel's right edge.
     */
    private int trackX() { return x0 + W - TRACK_PAD; }
    private int trackY() { return y0 + TEXT_TOP; }

    /** 가로로 ±4 넉넉히 잡는 막대의 히트 영역. */
    private boolean overTrack(double mx, double my) {
        // With trackX = x0 + 312, the hit span is x0 + 308 up to x0 + 319, and there is none when
        // nothing can scroll.
        return scroll.max() > 0 && mx >= trackX() - 4 && mx < trackX() + TRACK_W + 4
                && my >= trackY() && my < trackY() + textH;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // 넘길 글이 없을 때만 기본 처리로 넘긴다.
        if (scroll.max() == 0) return super.mouseScrolled(mx, my, dx, dy);
        scroll.wheel(dy);
        return true;
    }

    @Override public boolean isPauseScreen() { return false; }

    /**
     * Nothing shown clears this flag, so once set, rowAt returns null for the rest of this
     * screen's life.
     */
    public void captureNoHover() { captured = true; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Button 1 on the track starts a thumb press; y is passed relative to the track top, which
        // is the same origin drag uses.
        if (event.button() == 1 && overTrack(event.x(), event.y())) { scroll.press(event.y() - trackY(), textH); return true; }
        // 우클릭한 행은 연결된 화면을 연다.
        var row = event.button() == 1 ? rowAt((int) event.x(), (int) event.y()) : null;
        // A row link takes priority over the widgets, so super never sees this click.
        if (row != null) { open(row.link()); return true; }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Once a grab is set, drags of any button move the thumb until release.
        if (scroll.dragging()) { scroll.drag(event.y() - trackY(), textH); return true; }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (scroll.dragging()) { scroll.release(); return true; }
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // 안내서·일지 키는 화면을 닫는다.
        if (GuideKeys.GUIDE.matches(event) || GuideKeys.LEDGER.matches(event)) { onClose(); return true; }
        // Raw key codes map to scroll steps; anything else goes to the default handling.
        switch (event.key()) {
            case 81 -> scroll.lineDown();
            case 82 -> scroll.lineUp();
            case 78 -> scroll.pageDown();
            case 75 -> scroll.pageUp();
            case 74 -> scroll.home();
            case 77 -> scroll.end();
            // Steps back one section and stops at the first, and it reloads the text through show.
            case 42 -> show(GuidePages.Section.values()[Math.max(0, last.ordinal() - 1)]);
            default -> { return super.keyPressed(event); }
        }
        return true;
    }

    /** 마우스 아래의 행 — 글 열 안에서 행이 차지한 줄이면 그 행. */
    private KnownPages.Row rowAt(int mx, int my) {
        // While captured, hover highlight and right-click links are both off, since both go
        // through here.
        if (captured) return null;
        int tx = x0 + LEFT_W + 22;
        int ty = y0 + TEXT_TOP;
        // Allows 2 px of slack left and right of the text column.
        if (mx < tx - 2 || mx >= tx + TEXT_W + 2 || my < ty || my >= ty + textH) return null;
        // For my = ty + 35, i = 3 and the slot is top + 3; either slot of a row returns that row.
        int i = (my - ty) / LINE;
        int idx = scroll.top() + i;
        return idx >= 0 && idx < text.size() && text.get(idx) instanceof RowPart rp ? rp.row() : null;
    }

    /** 두 줄 높이의 행 — 아이콘(또는 다이아몬드), 제목, 부제, 호버 시 ›. */
    private void drawRow(GuiGraphicsExtractor g, KnownPages.Row row, int x, int y, boolean hot, int mx, int my, GuiStyle.Palette p) {
        // 19 px covers the row's two 10 px slots with a 1 px gap before the next one.
        int w = TEXT_W, h = 19;
        g.fill(x - 2, y, x + w + 2, y + h, hot ? 0xFF2A2230 : 0xFF1A151D);
        g.fill(x - 2, y, x - 1, y + h, hot ? 0xFFD0AA5E : 0xFF6E5A34);
        if (row.title().getString().isEmpty()) {
            // 제목 없는 행: 아이콘만 나란히 — 아이콘 위에 올리면 이름이 뜬다.
            for (int k = 0; k < row.icons().size(); k++) {
                // Icons sit 18 px apart, and the hover test uses their 16 px width.
                int ix = x + 1 + k * 18;
                g.item(stack(row.icons().get(k)), ix, y + 1);
                if (hot && mx >= ix && mx < ix + 16) g.setTooltipForNextFrame(font, stack(row.icons().get(k)).getHoverName(), mx, my);
            }
            return;
        }
        int tx = x + 20;
        if (!row.icons().isEmpty()) g.item(stack(row.icons().getFirst()), x + 1, y + 1);
        else GuiStyle.diamond(g, x + 9, y + 9, hot ? 0xFFF2DCA0 : 0xFFD0AA5E);
        // 긴 글은 말줄임으로 자르고, 부제가 잘리면 호버 때 전체를 보인다.
        int textW = w - 20 - (hot ? 8 : 0);
        g.text(font, Component.literal(GuiStyle.fit(font, row.title().getString(), textW)), tx, y + 1, hot ? 0xFFF2DCA0 : 0xFFD0AA5E, false);
        g.text(font, Component.literal(GuiStyle.fit(font, row.sub().getString(), textW)), tx, y + 10, 0xFFA69D8F, false);
        if (hot) {
            g.text(font, "›", x + w - 5, y + 5, 0xFFF2DCA0, false);
            // The subtitle tooltip appears only when fit had to cut it.
            if (font.width(row.sub().getString()) > textW) GuiStyle.tooltip(g, font, row.sub(), 200, mx, my);
        }
    }

    /**
     * An id not in the item registry gives an empty stack, so nothing is drawn for it.
     */
    private static net.minecraft.world.item.ItemStack stack(Identifier item) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(item)
                .map(net.minecraft.world.item.ItemStack::new).orElse(net.minecraft.world.item.ItemStack.EMPTY);
    }

    private void open(KnownPages.Link link) {
        UiFx.tab();
        switch (link) {
            case KnownPages.PillLink pill -> minecraft.gui.setScreen(new com.syrobex.murimcraft.client.alchemy.PillScrollScreen(pill.recipe(), false, this));
            // Without a player, the canon value passed is 0.
            case KnownPages.CanonLink canon -> minecraft.gui.setScreen(CanonScreen.reading(canon.chapter(), minecraft.player == null ? 0 : SmithMastery.of(minecraft.player).canon(), this));
            case KnownPages.BookLink book -> minecraft.gui.setScreen(new ForgeBookScreen(book.book(), false, this));
            case KnownPages.ForgeLink forge -> minecraft.gui.setScreen(new ForgeLedgerScreen(forge.tab(), forge.focus(), this));
        }
    }

    /** 대장간 스냅샷 — 월드나 플레이어가 없으면 NONE. */
    private KnownPages.Forging forging() {
        if (minecraft.level == null || minecraft.player == null) return KnownPages.Forging.NONE;
        var access = minecraft.level.registryAccess();
        var smithy = Smithing.smithy(access);
        var mats = new HashMap<Identifier, ForgeMaterial>();
        var pats = new HashMap<Identifier, ForgePattern>();
        var fmods = new HashMap<Identifier, ForgeModifier>();
        // Each registry is flattened into a map keyed by its identifier for the snapshot.
        Smithing.materials(access).listElements().forEach(h -> mats.put(h.key().identifier(), h.value()));
        Smithing.patterns(access).listElements().forEach(h -> pats.put(h.key().identifier(), h.value()));
        Smithing.modifiers(access).listElements().forEach(h -> fmods.put(h.key().identifier(), h.value()));
        var books = new HashMap<Identifier, ForgeBook>();
        access.lookupOrThrow(com.syrobex.murimcraft.data.MurimRegistries.FORGE_BOOK).listElements()
                .forEach(h -> books.put(h.key().identifier(), h.value()));
        // If there is no smithy, rankPoints falls back to the value held by NONE.
        return new KnownPages.Forging(SmithMastery.of(minecraft.player), Smithing.rank(minecraft.player),
                smithy == null ? KnownPages.Forging.NONE.rankPoints() : smithy.rankPoints(),
                mats, pats, fmods, books, minecraft.player.getAbilities().instabuild,
                com.syrobex.murimcraft.forge.PatternKnowledge.locked(access));
    }

    /** 소속 문파의 물감 — 플레이어가 없으면 기본. */
    private GuiStyle.Palette palette() {
        // The palette comes from the player's sect and falls back to the default with no player;
        // it is looked up again every frame.
        return GuiStyle.palette(minecraft.player == null ? Optional.empty()
                : MurimAttachments.get(minecraft.player).sect());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        var p = palette();
        GuiStyle.frame(g, x0, y0, W, h, p);
        GuiStyle.plaque(g, this.font, this.title, x0, W, y0, p);
        // 기둥과 글 사이의 구분선, 양 끝에 다이아몬드.
        int div = x0 + LEFT_W + 14;
        g.fill(div, y0 + 12, div + 1, y0 + h - 18, 0xFF6E5A34);
        GuiStyle.diamond(g, div, y0 + 12, 0xFFD0AA5E);
        GuiStyle.diamond(g, div, y0 + h - 18, 0xFFD0AA5E);
        g.text(this.font, Component.translatable("murimcraft.guide.sections"), x0 + 9, y0 + 14, 0xFF746C78, false);

        // Uses the same column origin as rowAt, so hit-testing matches what is drawn.
        int tx = x0 + LEFT_W + 22, ty = y0 + TEXT_TOP;
        GuiStyle.header(g, this.font, Component.translatable(last.key() + ".title"), tx, y0 + 12, TEXT_W, p);
        int rows = scroll.rows();
        int top = scroll.top();
        // Hover goes through rowAt, so the captured flag also removes the highlight.
        KnownPages.Row hotRow = rowAt(mouseX, mouseY);
        g.enableScissor(tx - 3, ty, tx + TEXT_W + 3, ty + textH);
        // 한 줄 위부터 그린다 — 두 줄짜리 행이 위에서 걸쳐 있어도 보이게.
        for (int i = -1; i < rows && top + i < text.size(); i++) {
            if (top + i < 0) continue;
            var slot = text.get(top + i);
            if (slot instanceof GuideScreen.RowPart rp) {
                // Only part 0 draws, and the row's 19 px height covers part 1's slot.
                if (rp.part() == 0) drawRow(g, rp.row(), tx, ty + i * LINE, rp.row() == hotRow, mouseX, mouseY, p);
            } else if (i >= 0) {
                g.text(this.font, (net.minecraft.util.FormattedCharSequence) slot, tx, ty + i * LINE, 0xFFEFE8DA, false);
            }
        }
        g.disableScissor();
        // 스크롤 막대 — 넘길 글이 있을 때만.
        if (scroll.max() > 0) {
            // Thumb size and offset are in pixels relative to the track top, matching the y values
            // given to press and drag.
            int thumbH = scroll.thumbHeight(textH), thumbY = scroll.thumbY(textH);
            boolean hot = scroll.dragging() || overTrack(mouseX, mouseY);
            g.fill(trackX(), ty, trackX() + TRACK_W, ty + textH, 0xFF1A151D);
            g.fill(trackX(), ty + thumbY, trackX() + TRACK_W, ty + thumbY + thumbH, hot ? 0xFFF2DCA0 : 0xFFD0AA5E);
        }
        GuiStyle.footer(g, this.font, Component.translatable("murimcraft.guide.footer"), x0 + 8, y0 + h - 12, W - 16, 0xFF746C78);
        // Widgets are drawn after the panel so the tabs appear on top of the frame.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
