package com.syrobex.murimcraft.client.introspect;

import com.syrobex.murimcraft.client.cultivation.CultivationHud;
import com.syrobex.murimcraft.client.gui.CultivationMath;
import com.syrobex.murimcraft.client.gui.ForgetPrompt;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.client.quest.LedgerScreen;
import com.syrobex.murimcraft.client.settings.ModSettingsScreen;
import com.syrobex.murimcraft.client.skeleton.BoneStates;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.cultivation.Breakthrough;
import com.syrobex.murimcraft.cultivation.Comprehension;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.DantianColour;
import com.syrobex.murimcraft.cultivation.DantianColours;
import com.syrobex.murimcraft.cultivation.HeartDemon;
import com.syrobex.murimcraft.cultivation.HeartDemonState;
import com.syrobex.murimcraft.cultivation.Insight;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Progress;
import com.syrobex.murimcraft.cultivation.QiGain;
import com.syrobex.murimcraft.cultivation.QiPurity;
import com.syrobex.murimcraft.cultivation.Walls;
import com.syrobex.murimcraft.cultivation.qi.QiMath;
import com.syrobex.murimcraft.cultivation.qi.QiRules;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.cultivation.qi.StoredQi;
import com.syrobex.murimcraft.cultivation.qi.StoredQiLoop;
import com.syrobex.murimcraft.data.ComprehensionRules;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.QiType;
import com.syrobex.murimcraft.data.RealmWall;
import com.syrobex.murimcraft.introspect.IntrospectRequest;
import com.syrobex.murimcraft.net.StoredQiAction;
import com.syrobex.murimcraft.qinggong.FlightText;
import com.syrobex.murimcraft.tang.TangClan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * <b>Introspection</b>: a tabbed, code-drawn ledger of the player's cultivation, manuals,
 * techniques, sect, world and stats, read from the live synced {@link Cultivation}. The
 * quests tab hands over to {@link LedgerScreen}. Number keys and Tab switch tabs; the
 * Introspect key closes the screen.
 */
public final class IntrospectionScreen extends Screen {
    public enum Tab { CULTIVATION, MANUALS, TECHNIQUES, SECT, WORLD, STATS, QUESTS }
    /** Remembered across openings. */
    static Tab last = Tab.CULTIVATION;

    private final TechniquesTab techniques = new TechniquesTab(this);
    private final StatsTab stats = new StatsTab(this);
    private final ManualsTab manuals = new ManualsTab(this);
    private long opened;
    private long closing = -1L;
    static final int W = 320, H = 200;
    int x0;
    int y0;

    /** The open confirmation prompt, if any. */
    private ForgetPrompt prompt;
    /** The sect card's leave button, as {x, y, w, h}; set by the sect view. */
    int[] leaveBox;

    public IntrospectionScreen() {
        super(Component.translatable("murimcraft.intro.title"));
    }

    public IntrospectionScreen(Tab tab) {
        this();
        // last is static, so this choice also becomes the tab that later plain openings start on.
        last = tab;
    }

    /** Opens on the manuals page of that name, otherwise on the tab of that name. */
    public static IntrospectionScreen named(String page) {
        // Page names are matched before tab names. A manuals page that shared a tab's name would
        // win. An input matching neither makes Tab.valueOf throw IllegalArgumentException.
        String key = page.toUpperCase(Locale.ROOT);
        for (ManualsTab.Page p : ManualsTab.Page.values()) {
            if (p.name().equals(key)) {
                // Sets the page shared by every manuals view, not just this screen's.
                ManualsTab.page = p;
                return new IntrospectionScreen(Tab.MANUALS);
            }
        }
        return new IntrospectionScreen(Tab.valueOf(key));
    }

    @Override
    protected void init() {
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // init runs again on every resize, so opened is stamped only once. This keeps the open
        // animation and sound from replaying on a resize.
        if (opened == 0L) {
            opened = System.nanoTime();
            UiFx.open();
        }
    }

    /** Asks the server for a fresh snapshot once a second while the screen is open. */
    @Override
    public void tick() {
        if (minecraft.player != null && minecraft.player.tickCount % 20 == 0) {
            ClientPacketDistributor.sendToServer(IntrospectRequest.INSTANCE);
        }
    }

    /** Ask for a snapshot the moment the screen opens. */
    @Override
    protected void setInitialFocus() {
        ClientPacketDistributor.sendToServer(IntrospectRequest.INSTANCE);
    }

    /** A cultivation screen never pauses the world. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Don't close instantly — let the screen ease out; the frame that finishes the
     *  animation closes it. */
    @Override
    public void onClose() {
        // A second close request does nothing, so the close animation keeps its original start
        // time.
        if (closing < 0L)
            closing = System.nanoTime();
    }

    /** {@code murimcraft.intro.<k>} as a translatable component. */
    MutableComponent tr(String k, Object... args) {
        return Component.translatable("murimcraft.intro." + k, args);
    }

    /** The translated name, or the id's path in title case when no translation exists. */
    public static Component name(String key, Identifier id) {
        String tkey = key + "." + id.getNamespace() + "." + id.getPath();
        if (Language.getInstance().has(tkey))
            return Component.translatable(tkey);
        StringBuilder b = new StringBuilder();
        for (String w : id.getPath().split("_"))
            if (!w.isEmpty())
                b.append(b.isEmpty() ? "" : " ")
                        .append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return Component.literal(b.toString());
    }

    /** A technique's display name; without a translation it falls back to the name of the
     *  technique it is learned under. */
    public static Component move(Identifier id) {
        Component n = Moves.name(id);
        if (n.getContents() instanceof TranslatableContents t
                && Language.getInstance().has(t.getKey()))
            return n;
        String path = Moves.learnId(id).getPath();
        path = path.substring(path.lastIndexOf('/') + 1);
        return name("technique", Identifier.fromNamespaceAndPath(id.getNamespace(), path));
    }

    /** The lang key a technique displays under. */
    static String moveKey(Identifier id) {
        return Moves.name(id).getContents() instanceof TranslatableContents t
                ? t.getKey()
                : "technique." + id.getNamespace() + "." + id.getPath();
    }

    static String num(float v) {
        return String.format(Locale.ROOT, v >= 100 ? "%.0f" : "%.1f", v);
    }

    // ---- drawing primitives ----

    static final int COL = 148; // column width

    /** A section heading. */
    void heading(GuiGraphicsExtractor g, Component text, int x, int y, GuiStyle.Palette p) {
        GuiStyle.header(g, font, text, x, y, COL, p);
    }

    static final int TAB_H = 14, TAB_Y = 9, LINE = 10;
    /** Gap between tab plaques. */
    private static final int TAB_GAP = 1;
    /** Width of the tab row. */
    private static final int TAB_ROW = 308;

    /** Tab widths by label, recomputed on every call. */
    private int[] tabWidths() {
        Tab[] all = Tab.values();
        int[] w = new int[all.length];
        // Starts with the gaps between plaques: with seven tabs, six gaps of TAB_GAP.
        int used = TAB_GAP * (all.length - 1);
        for (int i = 0; i < all.length; i++) {
            w[i] = font.width(tr("tab." + all[i].name().toLowerCase(Locale.ROOT))) + 6;
            used += w[i];
        }
        // Any air left over is shared out instead of left as one ragged gap at the end.
        for (int i = 0, spare = TAB_ROW - used; spare > 0 && i < w.length; i++) {
            int share = spare / (w.length - i);
            w[i] += share;
            spare -= share;
        }
        return w;
    }

    /**
     * Recomputes every width on each call. The tab loops therefore measure every label once per
     * tab per frame.
     */
    int tabW(int i) {
        return tabWidths()[i];
    }

    /** Where a tab's plaque starts. */
    int tabX(int i) {
        int x = x0 + 6;
        int[] w = tabWidths();
        for (int k = 0; k < i; k++)
            x += w[k] + TAB_GAP;
        return x;
    }

    /** A "label … value" row: the value is right-aligned to the column and clipped so it
     *  never runs into the label. */
    void row(GuiGraphicsExtractor g, Component label, Component value, int x, int y, int color) {
        g.text(font, label, x, y, 0xffa69d8f, false);
        // The value's budget is the column minus the label and a 6px gap. A value too wide is cut
        // short with an ellipsis and keeps its right alignment.
        value = Component.literal(fit(value.getString(), COL - font.width(label) - 6));
        g.text(font, value, x + COL - font.width(value), y, color, false);
    }

    /** Like {@link #row}, but a pair that does not fit on one line drops the value to its
     *  own line instead of clipping it. Returns the next free y. */
    int longRow(GuiGraphicsExtractor g, Component label, Component value,
                int x, int y, int color) {
        // The same budget row() clips against.
        int budget = COL - font.width(label) - 6;
        // This must use the same budget as row(), or a value that fits here could still be clipped
        // inside row().
        if (font.width(value) <= budget) {
            row(g, label, value, x, y, color);
            return y + LINE;
        }
        g.text(font, label, x, y, 0xffa69d8f, false);
        // On its own line the value may use the full column width before it is clipped.
        value = Component.literal(fit(value.getString(), COL));
        g.text(font, value, x + COL - font.width(value), y + LINE, color, false);
        return y + 2 * LINE;
    }

    /** Clip with an ellipsis so a long string can never widen a column. */
    String fit(String s, int w) {
        // When the width is too small even for the ellipsis, the kept text shrinks to zero and
        // only "…" is left.
        return font.width(s) <= w ? s
                : font.plainSubstrByWidth(s, Math.max(0, w - font.width("…"))) + "…";
    }

    /** Wrap text into rows, down to a limit. Returns the first free y. */
    int wrap(GuiGraphicsExtractor g, Component text, int x, int y, int w, int color, int limitY) {
        for (FormattedCharSequence line : font.split(text, w)) {
            if (y + LINE > limitY)
                break;
            g.text(font, line, x, y, color, false);
            y += LINE;
        }
        return y;
    }

    int wrap(GuiGraphicsExtractor g, Component text, int x, int y, int w, int color) {
        return wrap(g, text, x, y, w, color, Integer.MAX_VALUE);
    }

    /** Paint wrapped lines that must end at {@code limit}, writing only those that fit.
     *  Returns the first free y. */
    int wrapWithin(GuiGraphicsExtractor g, Component text, int x, int y,
                   int w, int color, int limit) {
        for (FormattedCharSequence line : font.split(text, w)) {
            if (y + LINE > limit)
                break;
            g.text(font, line, x, y, color, false);
            y += LINE;
        }
        return y;
    }

    /** A heading wrapped to at most three lines with a rule under it; returns where the
     *  body starts. */
    int headingWrapped(GuiGraphicsExtractor g, Component text, int x, int y, int limit, GuiStyle.Palette p) {
        List<FormattedCharSequence> lines = font.split(text, COL);
        // Always plans at least one line, but a blank heading (no split lines) draws nothing.
        int drew = 0, shown = Math.min(Math.max(lines.size(), 1), 3);
        for (int i = 0; i < shown && i < lines.size() && y + LINE <= limit; i++) {
            g.text(font, lines.get(i), x, y, 0xffd0aa5e, false);
            y += LINE;
            drew++;
        }
        // Without any lines drawn, no rule is drawn, so a heading that does not fit leaves no
        // stray rule.
        if (drew == 0)
            return y;
        GuiStyle.rule(g, x, y - 1, COL, p);
        return y + 2;
    }

    /** The data-driven realm ladder every view reads. */
    Progression progression() {
        // lookupOrThrow throws if the registry itself is missing. getValue may still return null
        // when the default entry is absent.
        return minecraft.level.registryAccess()
                .lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        if (minecraft.player == null || minecraft.level == null)
            return;
        int realX = mouseX, realY = mouseY;
        // Moves the pointer off-screen for everything drawn beneath the prompt, so no tab or
        // button shows hover while a prompt is up. realX and realY keep the true position for the
        // prompt itself.
        if (prompt != null) { mouseX = -1000; mouseY = -1000; }
        // t runs from 0 to 1 over 160 ms while opening, and from 1 back to 0 over 110 ms while
        // closing. The frame that brings the close to 0 is the one that actually dismisses the
        // screen.
        float t = closing >= 0L ? 1f - UiFx.ease(closing, 110) : UiFx.ease(opened, 160);
        if (closing >= 0L && t <= 0f) {
            // This is the only place a requested close takes effect. onClose only stamps the start
            // time.
            minecraft.gui.setScreen(null);
            return;
        }
        // Rise into place from 6px below, and sink back on the way out.
        int slide = Math.round((1f - t) * 6f);
        y0 = (height - H) / 2 + slide;

        Cultivation c = MurimAttachments.get(minecraft.player);
        GuiStyle.Palette p = GuiStyle.palette(c.sect());
        GuiStyle.frame(g, x0, y0, W, H, p);
        int cx = x0 + 8, cy = y0 + 26;
        // The title plaque at the top of the frame.
        GuiStyle.plaque(g, font, title, x0, W, y0, p);

        for (Tab tab : Tab.values()) {
            int tabX = tabX(tab.ordinal());
            GuiStyle.tab(g, font, tr("tab." + tab.name().toLowerCase(Locale.ROOT)),
                    tabX, y0 + TAB_Y, tabW(tab.ordinal()), TAB_H, tab == last,
                    GuiStyle.inside(mouseX, mouseY, tabX, y0 + TAB_Y, tabW(tab.ordinal()), TAB_H), p);
        }

        // The hover card is rebuilt each frame, so it clears when the pointer leaves the row or
        // the tab changes.
        comprehensionHover = null;
        mouseAtX = mouseX;
        mouseAtY = mouseY;
        switch (last) {
            case CULTIVATION -> cultivation(g, c, p, cx, cy);
            case MANUALS -> manuals.render(g, c, p, cx, cy, mouseX, mouseY);
            case TECHNIQUES -> techniques.render(g, c, p, cx, cy, mouseX, mouseY);
            case SECT -> SectWorldTabs.sect(this, g, c, p, cx, cy);
            case WORLD -> SectWorldTabs.world(this, g, c, p, cx, cy);
            case STATS -> stats.render(g, c, p, cx, cy, mouseX, mouseY);
            // QUESTS never stays current here, because show() swaps to LedgerScreen instead.
            default -> {} // QUESTS is drawn by LedgerScreen.
        }

        GuiStyle.footer(g, font, tr("footer",
                Component.keybind(IntrospectClient.KEY.getName())),
                x0 + 8, y0 + H - 12, W - 16 - DANTIAN_W - SETTINGS_W - 8, 0xff746c78);
        settingsButton(g, mouseX, mouseY, p);
        dantianButton(g, mouseX, mouseY, p);
        // Deferred: it must draw over the whole screen, after the panels it floats above.
        if (comprehensionHover != null)
            g.setTooltipForNextFrame(font, comprehensionHover, mouseAtX, mouseAtY);
        if (prompt != null)
            prompt.render(g, width, height, realX, realY, p);
    }

    /** One place opens every prompt. */
    void ask(ForgetPrompt p) {
        prompt = p;
        UiFx.tab();
    }

    public void captureForget() {
        Cultivation c = MurimAttachments.get(minecraft.player);
        if (last == Tab.TECHNIQUES)
            techniques.askForget(c);
        else if (last == Tab.SECT)
            askLeave();
        else if (last == Tab.MANUALS)
            manuals.askForget();
    }

    public void captureSelectForgettable() {
        techniques.selectForgettable(MurimAttachments.get(Minecraft.getInstance().player));
    }

    public void captureSelectPath(Identifier path) {
        manuals.selectPath(path);
    }

    public void captureSelectMethod(Identifier method) {
        manuals.selectMethod(method);
    }

    public void captureSelectArt(Identifier art) {
        manuals.selectArt(art);
    }

    public void capturePickMove(Identifier move) {
        manuals.pickMove(move);
    }

    /** Switch tabs; the quest ledger is handed its own screen instead. */
    void show(Tab next) {
        if (next == Tab.QUESTS) {
            // Returns before last is updated, so the remembered tab stays the previous one.
            Minecraft.getInstance().gui.setScreen(new LedgerScreen());
            return;
        }
        if (next != last) {
            UiFx.tab();
            // Both scroll offsets reset only on a real tab change. Choosing the current tab again
            // keeps its position.
            sectScroll = 0;
            journalScroll = 0;
        }
        last = next;
    }

    /** Leave the sect, through a confirmation prompt that lists the consequences. */
    void askLeave() {
        Cultivation c = MurimAttachments.get(minecraft.player);
        // With no sect there is nothing to leave, and no prompt opens.
        if (c.sect().isEmpty())
            return;
        Identifier sect = c.sect().get();
        List<Component> lines = new ArrayList<>();
        if (TangClan.SECT.equals(sect)) {
            lines.add(tr("sect.leave.tang.arts"));
            lines.add(tr("sect.leave.tang.hunters"));
            lines.add(tr("sect.leave.tang.name"));
            lines.add(tr("sect.leave.tang.never"));
        } else {
            lines.add(tr("sect.leave.lost.rank"));
            lines.add(tr("sect.leave.lost.standing"));
            lines.add(tr("sect.leave.keeps"));
            // The value 3 is passed through as the message's argument.
            lines.add(tr("sect.leave.never_back", 3L));
        }
        ask(ForgetPrompt.leave(
                tr("sect.leave.title", name("sect", sect)), lines));
    }

    /** Whether a confirmation prompt is open. */
    public boolean prompting() { return prompt != null; }

    public void captureTechniqueDetail(Identifier id, int px) {
        techniques.captureDetail(id, px);
    }

    /** A capture has no real mouse, so the comprehension card is placed over its row. */
    public void hoverComprehensionForCapture() {
        captureHover = true;
    }

    // ---- comprehension ----

    /** The card shown while hovering the comprehension row. */
    private List<FormattedCharSequence> comprehensionHover;
    int mouseAtX;
    int mouseAtY;

    /** Set for captures, which have no mouse position to offer. */
    private boolean captureHover;

    /**
     * The comprehension row: points (against the next stage's threshold), a mark per reached
     * stage, a bar for the current step, and the hover card.
     */
    private void comprehensionRow(GuiGraphicsExtractor g, Cultivation c, int x, int y) {
        var rules = minecraft.level.registryAccess()
                .lookupOrThrow(MurimRegistries.COMPREHENSION)
                .getValue(MurimRegistries.DEFAULT_COMPREHENSION);
        // Without comprehension rules in the registry, the row is left out entirely.
        if (rules == null)
            return;
        Comprehension k = MurimAttachments.comprehension(minecraft.player);
        ComprehensionRules.Stage next = k.next(rules);
        Component value = next == null
                ? Component.literal(Insight.number(k.points()))
                : Component.literal(Insight.number(k.points()))
                .append(" / ").append(Insight.number(k.threshold(next)));
        // Room for the reached-stage marks beside the number.
        int marks = 0;
        for (ComprehensionRules.Stage s : rules.stages())
            if (k.reached(s.id()))
                marks++;
        // Each stage mark takes 9px: a 7px glyph plus spacing.
        int markW = marks * 9;
        Component cap = tr("comprehension");
        g.text(font, cap, x, y, 0xffa69d8f, false);
        // The value is clipped against a budget that also reserves room for the marks. It is then
        // right-aligned so it ends just left of them.
        g.text(font, Component.literal(
                        fit(value.getString(), COL - font.width(cap) - 6 - markW)),
                x + COL - font.width(fit(value.getString(), COL - font.width(cap) - 6 - markW))
                        - markW, y, next == null ? 0xff8fd694 : 0xfff2dca0, false);
        int mx = x + COL - markW + 3;
        for (ComprehensionRules.Stage s : rules.stages()) {
            if (!k.reached(s.id()))
                continue;
            stageMark(g, s.id(), mx, y + 1);
            mx += 9;
        }
        // The bar measures the current step; the number stays cumulative.
        float floor = 0;
        for (ComprehensionRules.Stage s : rules.stages())
            if (k.reached(s.id()))
                floor = Math.max(floor, k.threshold(s));
        float frac = next == null
                ? 1f
                : (k.points() - floor) / Math.max(1f, k.threshold(next) - floor);
        GuiStyle.bar(g, x, y + LINE - 1, COL, 2, frac, 0xffb8862e, 0xfff2d48a, 0);

        // A capture has no pointer, so the row's own centre stands in for the mouse. This makes
        // the card appear.
        if (captureHover)
            mouseAtX = x + COL / 2;
        if (captureHover)
            mouseAtY = y + 4;
        if (GuiStyle.inside(mouseAtX, mouseAtY, x, y - 1, COL, LINE + 2))
            comprehensionHover = comprehensionCard(rules, k, next, c.realm());
    }

    /** A small mark for a reached stage: summit, three flowers, or the five-element quintet. */
    private static void stageMark(GuiGraphicsExtractor g, String stage, int x, int y) {
        // Only "summit" and "three_flowers" get their own glyphs. Every other stage id draws the
        // five-petal mark.
        if (stage.equals("summit")) {
            // A white tip over a widening flame and a base line.
            final int gold = 0xffffffff, lotus = 0xffb8862e;
            int cx = x + 3;
            g.fill(cx, y + 1, cx + 1, y + 2, gold);
            for (int r = 0; r < 4; r++)
                g.fill(cx - r, y + 2 + r, cx + 1 + r, y + 3 + r, 0xfff2d48a);
            g.fill(x, y + 6, x + 7, y + 7, lotus);
            return;
        }
        if (stage.equals("three_flowers")) {
            // Three petals.
            g.fill(x + 2, y, x + 5, y + 3, 0xffffffff);
            g.fill(x, y + 4, x + 3, y + 7, 0xff6fe0a8);
            g.fill(x + 4, y + 4, x + 7, y + 7, 0xfff2c14e);
            return;
        }
        // A quintet, one petal for each Wu Xing element.
        final int[] five = {0xff5ee07a, 0xffff5a1e, 0xffd9a441, 0xfff2f4ff, 0xff3fa9ff};
        final int[][] at = {{3, 0}, {6, 2}, {5, 6}, {1, 6}, {0, 2}};
        for (int i = 0; i < 5; i++)
            g.fill(x + at[i][0], y + at[i][1], x + at[i][0] + 2, y + at[i][1] + 2, five[i]);
    }

    /** The hover card: stages reached, the next stage and what it needs, fresh and dulled
     *  sources, and a tip. */
    private List<FormattedCharSequence> comprehensionCard(ComprehensionRules rules,
            Comprehension k, ComprehensionRules.Stage next, int realm) {
        List<Component> lines = new ArrayList<>();
        lines.add(tr("comprehension").withStyle(ChatFormatting.GOLD));
        for (ComprehensionRules.Stage s : rules.stages())
            if (k.reached(s.id()))
                lines.add(Component.literal("✓ ")
                        .append(Component.translatable("murimcraft.comprehension.stage." + s.id())));
        if (next == null) {
            lines.add(tr("comprehension.all"));
        } else {
            Component stage = Component.translatable(
                    "murimcraft.comprehension.stage." + next.id());
            // Before the stage's realm, name the realm instead of the threshold.
            MutableComponent reach =
                    Component.translatable("realm.murimcraft."
                            + progression().realms().get(next.realm()).id());
            // The threshold is shown only once the player's realm has reached the stage's realm.
            // Before that, the realm is named instead.
            lines.add(realm >= next.realm()
                    ? tr("comprehension.next",
                            stage, Insight.number(k.threshold(next)))
                    : tr("comprehension.next_later", stage, reach));
            // The main path stage the next step also needs, green once met.
            if (next.pathStage() > 0) {
                boolean cleared = Insight.mainStage(minecraft.player) >= next.pathStage();
                lines.add(Insight.mainPathLine(minecraft.player, next.pathStage())
                        .withStyle(cleared ? ChatFormatting.GREEN
                                : ChatFormatting.GRAY));
            }
        }
        // Fresh and dulled sources are read from each source's fatigue.
        long now = minecraft.level.getGameTime();
        float half = rules.halfLifeTicks();
        List<String> ids = new ArrayList<>(rules.sources().keySet());
        // Least-fatigued first, with ties broken by id, so the order is stable from frame to
        // frame. The last entry is therefore the most-fatigued source.
        ids.sort(Comparator.comparingDouble((String id) -> k.fatigue(id, now, half))
                .thenComparing(id -> id));
        List<Component> fresh = new ArrayList<>();
        for (String id : ids)
            if (fresh.size() < 3 && k.fatigue(id, now, half) < 0.5f)
                fresh.add(Component.translatable("murimcraft.comprehension.source." + id));
        if (!fresh.isEmpty())
            lines.add(tr("comprehension.fresh", join(fresh))
                    .withStyle(ChatFormatting.GREEN));
        // getLast throws on an empty list, so this assumes the rules define at least one source.
        String tired = ids.getLast();
        // Only the single most-fatigued source is ever named as dulled, and only when its fatigue
        // is 2 or more.
        if (k.fatigue(tired, now, half) >= 2f)
            lines.add(tr("comprehension.dulled",
                    Component.translatable("murimcraft.comprehension.source." + tired))
                    .withStyle(ChatFormatting.GRAY));
        lines.add(tr("comprehension.tip").withStyle(ChatFormatting.DARK_GRAY));
        List<FormattedCharSequence> out = new ArrayList<>();
        for (Component l : lines)
            out.addAll(font.split(l, 200));
        return out;
    }

    private static Component join(List<Component> parts) {
        MutableComponent m = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0)
                m.append(Component.literal(", "));
            m.append(parts.get(i));
        }
        return m;
    }

    static final int SETTINGS_W = 52;

    /** Where the settings button starts, just left of the dantian button. */
    private int settingsX() {
        // Lays out right to left: an 8px margin, the dantian button, a 4px gap, then this button.
        return x0 + W - 8 - DANTIAN_W - 4 - SETTINGS_W;
    }

    private void settingsButton(GuiGraphicsExtractor g, int mouseX, int mouseY, GuiStyle.Palette p) {
        int bx = settingsX();
        int by = y0 + H - 16;
        GuiStyle.button(g, font, tr("settings"), bx, by, SETTINGS_W, 12, true,
                GuiStyle.inside(mouseX, mouseY, bx, by, SETTINGS_W, 12), p);
    }

    // ---- the dantian colour button: a swatch plus a label ----

    static final int DANTIAN_W = 90, DANTIAN_H = 12;

    private void dantianButton(GuiGraphicsExtractor g, int mouseX, int mouseY, GuiStyle.Palette p) {
        int bx = x0 + W - 8 - DANTIAN_W, by = y0 + H - 16;
        GuiStyle.button(g, font, Component.literal(""), bx, by, DANTIAN_W, DANTIAN_H, true,
                GuiStyle.inside(mouseX, mouseY, bx, by, DANTIAN_W, DANTIAN_H), p);
        int rgb = DantianColours.moteColour(minecraft.player,
                DantianColour.sectDefault(MurimAttachments.get(minecraft.player).sect()));
        // Forces full alpha so the colour stays visible whatever alpha bits it carries.
        g.fill(bx + 3, by + 3, bx + 9, by + DANTIAN_H - 3, 0xff000000 | rgb);
        Component lbl = tr("dantian");
        // Switches to the short label when the full one does not fit beside the swatch. fit still
        // clips in case the short one is too wide as well.
        if (font.width(lbl) > DANTIAN_W - 14)
            lbl = tr("dantian.short");
        g.text(font, Component.literal(fit(lbl.getString(), DANTIAN_W - 14)), bx + 12, by + 2, 0xffefe8da, false);
    }

    /** The cultivation view, scissored to the content area. */
    private void cultivation(GuiGraphicsExtractor g, Cultivation c, GuiStyle.Palette p, int x, int y) {
        int limit = ColumnBudget.contentLimit(y0);
        // The scissor is released in finally so an exception while drawing cannot leave clipping
        // on for later draws.
        g.enableScissor(x0 + 2, y0 + 22, x0 + W - 2, limit);
        try {
            cultivationBody(g, c, p, x, y, limit);
        } finally {
            g.disableScissor();
        }
    }

    private void cultivationBody(GuiGraphicsExtractor g, Cultivation c, GuiStyle.Palette p,
                                 int x, int y, int limit) {
        Progression prog = progression();
        Progress pr = MurimAttachments.progress(minecraft.player);
        long now = minecraft.level.getGameTime();
        List<Progression.Realm> realms = prog.realms();
        // An empty ladder draws nothing.
        if (realms.isEmpty())
            return;
        // Clamped so an out-of-range synced realm still names a real rung. Later checks still read
        // the raw c.realm().
        int realm = Math.clamp(c.realm(), 0, realms.size() - 1);
        // The current realm, then the next one (or the peak).
        Identifier rungId = Identifier.fromNamespaceAndPath("murimcraft", realms.get(realm).id());
        g.text(font, clip(name("realm", rungId)), x, y + 0, p.pale(), false);
        // Realm 8 and above is treated as the peak, even when the ladder has more rungs.
        Component next = realm < 8 && realm + 1 < realms.size()
                ? tr("next", name("realm",
                          Identifier.fromNamespaceAndPath("murimcraft", realms.get(realm + 1).id())))
                : tr("peak");
        g.text(font, clip(next), x, y + LINE, 0xffa69d8f, false);
        // Inner qi, and its progress toward the realm's bottleneck.
        float cap = QiGain.cap(prog, c.realm());
        row(g, tr("inner_qi"), tr("years", num(c.innerQi())), x, y + LINE * 2 + 1, 0xffefe8da);
        GuiStyle.bar(g, x, y + LINE * 3 + 2, COL, 4, QiGain.progress(c, prog), p.light(), p.pale(), 4);
        boolean bottleneck = QiGain.atBottleneck(c, prog);
        if (!bottleneck && c.realm() < 8)
            row(g, tr("to_bottleneck"),
                    tr("years_pct", num(cap), CultivationMath.percent(QiGain.progress(c, prog))),
                    x, y + LINE * 3 + 8, 0xffa69d8f);
        else
            g.text(font, clip(bottleneck ? tr("bottleneck") : tr("peak")),
                    x, y + LINE * 3 + 8, 0xff8fd694, false);
        // The spendable qi meter, out of inner qi.
        row(g, tr("meter"), Component.literal(num(c.qi()) + " / " + num(c.innerQi())), x, y + LINE * 4 + 8, 0xffc9b6ff);
        // An inner qi of zero or less shows an empty bar instead of dividing by zero.
        GuiStyle.bar(g, x, y + LINE * 5 + 9, COL, 4, c.innerQi() <= 0 ? 0 : c.qi() / c.innerQi(),
                0xff8e6bd8, 0xffc9b6ff, 0);
        comprehensionRow(g, c, x, y + LINE * 6 + 5);
        // Mastery, and on what: the most mastered technique.
        Identifier top = null;
        // Ties keep the technique that came first in c.learned().
        for (Identifier id : c.learned())
            if (top == null || c.mastery(id) > c.mastery(top))
                top = id;
        row(g, tr("mastery"),
                top == null ? tr("none")
                        : Component.empty().append(move(top)).append(" " + CultivationMath.percent(c.mastery(top))),
                x, y + LINE * 7 + 8, 0xffefe8da);
        // Bones lit for the realm; cracked while deviating.
        BoneStates.State[] bones = BoneStates.of(c.realm(), c.deviating(now));
        int lit = 0;
        for (BoneStates.State s : bones)
            if (s != BoneStates.State.DARK)
                lit++;
        row(g, tr("bones"),
                c.deviating(now) && lit > 0 ? tr("bones.cracked")
                        : c.realm() >= 5 ? tr("bones.reforged")
                        : tr("bones.lit", lit, bones.length),
                x, y + LINE * 8 + 8, c.deviating(now) ? 0xffe0302a : 0xffefe8da);
        // The cultivation method, then the qi sources under it.
        Identifier style = minecraft.player == null
                ? pr.method().orElse(
                        Identifier.fromNamespaceAndPath("murimcraft", "orthodox_breathing"))
                : CultivationMethods.id(minecraft.player);
        int afterHeading = headingWrapped(g, tr("method", name("cultivation_method", style)),
                x, y + LINE * 9 + 8, limit, p);
        // Wrapped, never clipped; the lines stop at the limit and scroll inside themselves.
        List<FormattedCharSequence> sources = font.split(SectWorldTabs.sources(minecraft), COL);
        // The viewport geometry is saved so mouseScrolled can hit-test the list and clamp against
        // it on the next event.
        sourceRows = ColumnBudget.linesThatFit(afterHeading, limit, LINE);
        sourceScroll = ColumnBudget.clampScroll(sourceScroll, sources.size(), sourceRows);
        sourceX = x; sourceY = afterHeading; sourceW = COL; sourceLines = sources.size();
        for (int i = 0; i < sourceRows && sourceScroll + i < sources.size(); i++)
            g.text(font, sources.get(sourceScroll + i), x, afterHeading + i * LINE, 0xffefe8da, false);
        if (sources.size() > sourceRows && sourceRows > 0) {
            // A scroll thumb beside the sources.
            int thumbH = Math.max(6, sourceRows * LINE * sourceRows / sources.size());
            // Maps the scroll offset onto the free track. The max(1, ...) guard avoids a zero
            // divisor.
            int thumbY = afterHeading + (sourceRows * LINE - thumbH) * sourceScroll
                    / Math.max(1, sources.size() - sourceRows);
            g.fill(x + COL + 2, thumbY, x + COL + 4, thumbY + thumbH, p.light());
        }
        // The right column: the breakthrough survey above, CONDITION below.
        int ccX = x + COL + 8;
        HeartDemonState hd = MurimAttachments.heartDemon(minecraft.player);
        // The heart demon counts as active only above 0.5. When active, it replaces the condition
        // text with its own rows.
        boolean hdAlive = hd.meter() > 0.5f;
        // Dying outranks deviation; an active heart demon speaks in its own rows instead;
        // otherwise qinggong, otherwise clean.
        Component flight = FlightText.introspection(minecraft.player);
        Component condition = pr.dyingUntil() > now ? tr("dying", CultivationMath.clock(pr.dyingUntil() - now))
                : c.deviating(now) ? tr("deviation", CultivationMath.clock(c.deviationUntil() - now))
                : hdAlive ? null
                : flight != null ? flight
                : tr("clean");
        // Green only when the player is neither dying nor deviating. A heart demon or qinggong
        // status that takes the condition slot is also shown in this colour.
        int conditionColour = pr.dyingUntil() <= now && !c.deviating(now)
                ? 0xff8fd694 : 0xffe0302a;
        // The heart demon's band names it, in the band's own colour.
        Component band = null;
        int bandColour = 0xffefe8da;
        if (hdAlive) {
            CultivationMethod art = CultivationMethods.of(minecraft.player);
            HeartDemon.Band b = HeartDemon.band(hd.meter(), art);
            band = tr("heart_demon." + b.id());
            bandColour = 0xff000000 | b.rgb;
        }
        int conditionLines = condition == null ? 0 : font.split(condition, COL).size();
        int bandLines = band == null ? 0 : font.split(band, COL).size();
        List<FormattedCharSequence> purityLines = font.split(purityLine(pr), COL);
        StoredQi stored = StoredQiLoop.view(minecraft.player);
        int storedRows = storedRows(stored);
        // The height CONDITION needs, reserved before the survey above it is drawn.
        int need = ColumnBudget.conditionHeight(conditionLines, hdAlive, bandLines) + LINE
                + purityLines.size() * LINE + storedRows * LINE;
        // The survey always gets at least the heading plus one line, even if CONDITION then has to
        // be pulled up over it.
        int topY = Math.max(y + 13 + LINE, limit - need);
        heading(g, tr("breakthrough"), ccX, y, p);
        int ry = y + 13;
        int surveyBottom = Math.max(ry, topY - 4);
        if (c.realm() >= 8)
            ry = wrapWithin(g, tr("peak"), ccX, ry, COL, 0xffefe8da, surveyBottom);
        else {
            // At the bottleneck the HUD's gate text, if any, takes the place of "ready".
            Component gate = bottleneck ? CultivationHud.gate(minecraft, c) : null;
            ry = wrapWithin(g, gate != null ? gate
                                    : bottleneck ? tr("ready", Component.keybind("key.murimcraft.cultivate"))
                                    : tr("not_ready", num(Math.max(0, cap - c.innerQi()))),
                    ccX, ry, COL, gate != null ? 0xfff2dca0 : bottleneck ? 0xff8fd694 : 0xffefe8da, surveyBottom);
            if (ry + LINE <= surveyBottom) {
                // The penalty passed in is the purity and stored-qi penalties added together.
                float chance = Breakthrough.chance(c.realm() + 1, c, pr, IntrospectClient.info.aid(),
                        QiPurity.breakthroughPenalty(minecraft.player)
                                + StoredQiLoop.breakthroughPenalty(minecraft.player));
                row(g, tr("chance"), Component.literal(CultivationMath.percent(chance)),
                        ccX, ry, 0xffefe8da);
                ry += LINE;
            }
            if (ry + LINE <= surveyBottom && (pr.prep() > 0 || pr.failures() > 0))
                ry = wrapWithin(g, tr("chance.parts",
                                CultivationMath.percent(pr.prep()), Math.min(3, pr.failures()) * 5),
                        ccX, ry, COL, 0xffa69d8f, surveyBottom);
        }
        // The next realm wall and its requirements.
        if (c.realm() < 8)
            ry = wallCard(g, prog, c, ccX, ry + 2, surveyBottom, p);
        // The difficulty, and what a failed breakthrough costs at it.
        if (ry + LINE <= surveyBottom) {
            String d = IntrospectClient.info.difficulty();
            Progression.Difficulty diff = Progression.Difficulty.MODERATE;
            // An unknown name falls back to MODERATE.
            for (Progression.Difficulty candidate : Progression.Difficulty.values())
                if (candidate.name().equalsIgnoreCase(d))
                    diff = candidate;
            row(g, tr("difficulty"),
                    Component.translatable("breakthrough_difficulty.murimcraft."
                            + diff.name().toLowerCase(Locale.ROOT)),
                    ccX, ry, 0xffefe8da);
            ry += LINE;
            Progression.FailurePreset fp = prog.breakthroughFailure().get(diff);
            // A difficulty without a failure preset shows only its name.
            if (fp != null)
                ry = wrapWithin(g, tr("on_fail",
                                CultivationMath.percent(fp.qiLoss()), fp.deviationSeconds(),
                                CultivationMath.percent(fp.deathChance()))
                                .append(fp.wipeOnDeath() ? tr("hardcore") : Component.empty()),
                        ccX, ry, COL, 0xffa69d8f, surveyBottom);
        }
        // CONDITION follows the survey, pulled up if it would run past the limit.
        int conditionY = ry + 4;
        // When the survey ran long, CONDITION is raised so its full reserved height ends at the
        // limit.
        if (conditionY + need > limit)
            conditionY = limit - need;
        heading(g, tr("condition"), ccX, conditionY, p);
        ry = conditionY + 14;
        int conditionBottom = Math.min(limit, conditionY + need);
        if (condition != null)
            ry = wrapWithin(g, condition, ccX, ry, COL, conditionColour, conditionBottom);
        if (ry + LINE <= conditionBottom) {
            // pool is purity, the inverse of impurity. The colour follows purity while the printed
            // figure is the impurity percentage.
            float pool = 1f - pr.impurity();     // the pool's purity
            int pc = pool >= 0.9f ? 0xff8fd694 : pool >= 0.6f ? 0xfff2dca0 : 0xffe0302a;
            row(g, tr("purity"), Component.literal(CultivationMath.percent(pr.impurity())), ccX, ry, pc);
            ry += LINE;
            for (FormattedCharSequence line : purityLines) {
                if (ry + LINE > conditionBottom)
                    break;
                g.text(font, line, ccX, ry, 0xffa69d8f, false);
                ry += LINE;
            }
        }
        ry = storedQi(g, stored, ccX, ry, conditionBottom);
        if (hdAlive && ry + LINE <= conditionBottom) {
            CultivationMethod art = CultivationMethods.of(minecraft.player);
            // The meter is scaled by the method's "heart_demon_max", defaulting to 100 and held at
            // 1 or more. The percentage can go past 100 when the meter exceeds it.
            float stainMax = Math.max(1f, art.param("heart_demon_max", 100f));
            int pct = Math.round(100f * hd.meter() / stainMax);
            int hc = bandColour;
            row(g, tr("heart_demon"), Component.literal(pct + "%"), ccX, ry, hc);
            ry += LINE;
            if (ry + 4 <= conditionBottom) {
                GuiStyle.bar(g, ccX, ry, COL, 4, hd.meter() / stainMax,
                        0xff6e1830, hc, 4);
                ry += 8;
            }
            if (band != null) {
                ry = wrapWithin(g, band, ccX, ry, COL, hc, conditionBottom);
            }
        }
        // Harmful effects only, down to the limit.
        for (MobEffectInstance e : minecraft.player.getActiveEffects()) {
            // Effects are checked against the whole content limit, not CONDITION's bottom, so they
            // may run past the reserved block.
            if (ry + LINE > limit)
                break;
            if (e.getEffect().value().isBeneficial())
                continue;
            Component n = Component.empty().append(e.getEffect().value().getDisplayName())
                    .append(e.getAmplifier() > 0 ? " " + (e.getAmplifier() + 1) : "");
            row(g, n, Component.literal(e.isInfiniteDuration() ? "∞" : CultivationMath.clock(e.getDuration())),
                    ccX, ry, 0xffe0302a);
            ry += LINE;
        }
    }

    /** The read-only wall card: the next wall's name, its requirement checklist (with a meter
     *  under an unmet seclusion requirement) and its lore, all kept above {@code limit}.
     *  Returns the next free y. */
    private int wallCard(GuiGraphicsExtractor g, Progression prog, Cultivation c, int x, int y,
                         int limit, GuiStyle.Palette p) {
        Optional<RealmWall> wall = Walls.next(prog, c.realm());
        // The fit check runs before the lookup result is used, so a card with no room draws
        // nothing at all.
        if (y + LINE > limit) return y;
        if (wall.isEmpty())
            { g.text(font, clip(tr("wall.none")), x, y, 0xffa69d8f, false); return y + LINE; }
        g.fill(x, y - 1, x + COL, y, p.light());
        y += 2;
        g.text(font, clip(tr("wall", Walls.name(wall.get()))), x, y, 0xfff2dca0, false);
        y += LINE;
        for (Walls.Line l : Walls.lines(prog, c.realm(), MurimAttachments.walls(minecraft.player),
                Insight.mainStage(minecraft.player), Walls.fiveQi(minecraft.player, prog))) {
            if (y + LINE > limit) break;
            boolean met = l.met();
            int colour = met ? 0xff8fd694
                    : l.kind() == Walls.Kind.HEART_DEMON ? 0xffa69d8f : 0xffefe8da;
            y = wrapWithin(g, Component.literal(met ? "✔ " : "○ ").append(Walls.text(minecraft.player, l)),
                    x, y, COL, colour, limit);
            // The seclusion requirement measures progress, so it gets a bar.
            if (!met && l.kind() == Walls.Kind.SECLUSION && l.have() > 0 && y + 4 <= limit) {
                GuiStyle.bar(g, x + 8, y, COL - 8, 3,
                        (float) l.have() / Math.max(1, l.need()), p.light(), 0xfff2dca0, 0);
                y += 5;
            }
        }
        // Lore needs two free lines before it is drawn.
        if (y + 2 * LINE <= limit)
            y = wrapWithin(g, Walls.lore(wall.get()), x, y, COL, 0xffa69d8f, limit);
        return y;
    }

    // ---- stored qi ----

    /** Rows {@link #storedQi} will draw: a header, one per lot (up to four), an overflow
     *  line, and one each for the conversion and the turbulence when present. An empty pool
     *  draws nothing. */
    private static int storedRows(StoredQi s) {
        // An empty pool reserves no rows. The count must match what storedQi draws, because the
        // CONDITION height is reserved from it.
        if (s.lots().isEmpty() && s.conversion().isEmpty() && s.turbulence() <= 0f)
            return 0;
        return 1 + Math.min(4, s.lots().size()) + (s.lots().size() > 4 ? 1 : 0)
                + (s.conversion().isPresent() ? 1 : 0) + (s.turbulence() > 0f ? 1 : 0);
    }

    /** Where each drawn lot row sits, so a click can be told which was pressed. */
    private final Map<Identifier, int[]> lotRows = new LinkedHashMap<>();

    /** Stored qi: the total against capacity, each lot with its affinity and freshness, then
     *  turbulence and any conversion in progress. Returns where painting stopped. */
    private int storedQi(GuiGraphicsExtractor g, StoredQi s, int x, int y, int limit) {
        // Cleared every frame before any early return, so clicks only ever hit lot rows drawn this
        // frame.
        lotRows.clear();
        if (storedRows(s) == 0 || y + LINE > limit)
            return y;
        LocalPlayer player = minecraft.player;
        RegistryAccess reg = player.registryAccess();
        QiRules rules = QiRules.of(reg);
        float cap = StoredQiLoop.capacity(player);
        boolean over = s.total() > cap;
        // Red once the total is over capacity.
        row(g, tr("stored"), Component.literal(num(s.total()) + " / " + num(cap)),
                x, y, over ? 0xffe0302a : 0xffefe8da);
        y += LINE;
        QiMath.Refiner refiner = QiTypes.refiner(player);
        ElementTable elements = player.registryAccess()
                .lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
                .getValue(MurimRegistries.WU_XING);
        long now = player.level().getGameTime();
        int shown = 0;
        for (StoredQi.Lot lot : s.lots()) {
            if (shown == 4 || y + LINE > limit)
                break;
            QiType type = QiTypes.get(reg, lot.type());
            // Without the element table, affinity shows as 100%.
            float aff = elements == null ? 1f
                    : QiMath.affinity(rules, refiner, lot.type(), type, elements).value();
            float fresh = QiMath.freshLeft(rules, type, lot, now);
            Component when = fresh > 0
                    ? tr("stored.fresh", Math.max(1, Math.round(fresh)))
                    : tr("stored.fading");
            // The focused lot wears a marker: a cross while expelling, an arrow otherwise.
            boolean chosen = s.focus().filter(lot.type()::equals).isPresent();
            Component name = Component.literal(chosen ? (s.expelling() ? "✕ " : "▸ ") : "")
                    .append(QiTypes.name(lot.type()));
            row(g, name,
                    tr("stored.lot", num(lot.years()), Math.round(100f * aff) + "%", when),
                    x, y, fresh > 0 ? 0xff000000 | type.color() : 0xffa69d8f);
            lotRows.put(lot.type(), new int[]{x, y, COL, LINE});
            y += LINE;
            shown++;
        }
        if (s.lots().size() > 4 && y + LINE <= limit) {
            g.text(font, clip(tr("stored.more", s.lots().size() - 4)), x, y, 0xffa69d8f, false);
            y += LINE;
        }
        if (s.turbulence() > 0f && y + LINE <= limit) {
            QiRules.Turbulence tb = rules.turbulence();
            float t = s.turbulence();
            // The damage threshold is checked before the warning one, so it wins when both apply.
            String band = t >= tb.damageAt() ? "harm" : t >= tb.warn() ? "warn" : "calm";
            row(g, tr("stored.turbulence"), tr("stored.turbulence." + band, Math.round(t)),
                    x, y, t >= tb.damageAt() ? 0xffe0302a
                            : t >= tb.warn() ? 0xfff2dca0 : 0xffa69d8f);
            y += LINE;
        }
        if (s.conversion().isPresent() && y + LINE <= limit) {
            StoredQi.Conversion conv = s.conversion().get();
            row(g, tr("stored.converting", QiTypes.name(conv.from())),
                    Component.literal(CultivationMath.percent(conv.progress())),
                    x, y, 0xfff2dca0);
            y += LINE;
        }
        return y;
    }

    /** Focus a lot on click; SHIFT expels it instead. Clicking the focused lot again clears
     *  the focus. Returns whether a lot was pressed. */
    private boolean lotClicked(int mx, int my) {
        for (var e : lotRows.entrySet()) {
            int[] b = e.getValue();
            if (!GuiStyle.inside(mx, my, b[0], b[1], b[2], b[3]))
                continue;
            // Reads the current pool, not the view drawn this frame, to decide whether the lot is
            // focused.
            StoredQi s = StoredQiLoop.get(minecraft.player);
            boolean expel = minecraft.hasShiftDown();
            // Shift always sends EXPEL for the clicked lot. A plain click on the already focused
            // lot sends FOCUS with an empty slot, which clears the focus.
            Optional<Identifier> slot = !expel
                    && s.focus().filter(e.getKey()::equals).isPresent()
                            ? Optional.empty()
                            : Optional.of(e.getKey());
            ClientPacketDistributor.sendToServer(
                    new StoredQiAction(expel
                            ? StoredQiAction.Kind.EXPEL
                            : StoredQiAction.Kind.FOCUS, slot));
            UiFx.tab();
            return true;
        }
        return false;
    }

    /** The pool's purity verdict, followed by its costs (regen, qi cost, breakthrough
     *  penalty) when regen is reduced by at least one percent. */
    private Component purityLine(Progress pr) {
        float level = 1 - pr.impurity();
        MutableComponent line = tr(level >= 0.9f ? "purity.clear" : level >= 0.6f ? "purity.hazy" : "purity.clouded");
        // Costs are added only when regen is reduced by at least one percent. For example, a regen
        // factor of 0.95 gives 5%.
        if (1 - QiPurity.regenFactor(minecraft.player) >= 0.01f)
            line.append(" ").append(tr("purity.cost",
                    pct(1 - QiPurity.regenFactor(minecraft.player)),
                    pct(QiPurity.costFactor(minecraft.player) - 1),
                    pct(QiPurity.breakthroughPenalty(minecraft.player))));
        return line;
    }

    /** A fraction of one as a whole percentage. */
    private static String pct(float f) {
        return Math.round(100f * f) + "%";
    }

    private Component clip(Component text) {
        // Clip to the column width with an ellipsis.
        String s = text.getString();
        return Component.literal(fit(s, COL));
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While a prompt is open it takes every click, even one outside it, so nothing underneath
        // reacts. The prompt is dropped only once it reports CLOSED.
        if (prompt != null) { if (prompt.clicked((int) event.x(), (int) event.y()) == ForgetPrompt.Outcome.CLOSED) prompt = null; return true; }
        for (Tab t : Tab.values())
            if (GuiStyle.inside((int) event.x(), (int) event.y(), tabX(t.ordinal()), y0 + TAB_Y, tabW(t.ordinal()), TAB_H)) {
                show(t);
                return true;
            }
        // Lot rows are checked before the buttons and tab panels. lotRows is filled only by the
        // cultivation view, so they are checked only while that tab is showing.
        if (last == Tab.CULTIVATION && lotClicked((int) event.x(), (int) event.y()))
            return true;
        if (GuiStyle.inside((int) event.x(), (int) event.y(), x0 + W - 8 - DANTIAN_W, y0 + H - 16, DANTIAN_W, DANTIAN_H)) {
            minecraft.gui.setScreen(new DantianColourScreen(this));
            return true;
        }
        if (GuiStyle.inside((int) event.x(), (int) event.y(), settingsX(), y0 + H - 16, SETTINGS_W, 12)) {
            minecraft.gui.setScreen(new ModSettingsScreen(this));
            return true;
        }
        // "Leave" on the sect card.
        if (last == Tab.SECT && leaveBox != null
                && GuiStyle.inside((int) event.x(), (int) event.y(),
                    leaveBox[0], leaveBox[1], leaveBox[2], leaveBox[3])) {
            askLeave();
            return true;
        }
        if (last == Tab.TECHNIQUES && techniques.clicked(event))
            return true;
        if (last == Tab.STATS && stats.clicked(event))
            return true;
        if (last == Tab.MANUALS && manuals.clicked(event))
            return true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override public boolean mouseReleased(MouseButtonEvent event) {
        // An open prompt swallows releases too.
        if (prompt != null)
            return true;
        if (last == Tab.TECHNIQUES && techniques.released(event))
            return true;
        return super.mouseReleased(event);
    }

    // ---- scroll state ----
    /** The cultivation view's sources list viewport, scrolled by the wheel. */
    private int sourceScroll;
    private int sourceX, sourceY, sourceW, sourceRows, sourceLines;

    /** Scroll state of the sect and journal panels; content and view heights are written
     *  each frame by the views that draw them. */
    int sectScroll, sectContent, sectView;
    int journalScroll, journalContent, journalView;

    /** Asks the sect panel to open scrolled to its end. */
    boolean sectPinEnd;

    /** Wheel scrolling for the sources list, the sect and journal panels, manuals and
     *  techniques. */
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // An open prompt swallows the wheel too.
        if (prompt != null)
            return true;
        if (last == Tab.CULTIVATION && sourceLines > sourceRows && sourceRows > 0
                && GuiStyle.inside((int) mx, (int) my, sourceX, sourceY, sourceW, sourceRows * LINE)) {
            // Moves one line per wheel notch whatever the scroll magnitude, and is clamped to the
            // list.
            sourceScroll = ColumnBudget.clampScroll(sourceScroll - (int) Math.signum(sy), sourceLines, sourceRows);
            return true;
        }
        if (last == Tab.SECT && sectContent > sectView) {
            // Moves two lines' worth of pixels per notch, since this scroll is measured in pixels,
            // not lines.
            sectScroll = ColumnBudget.clampScroll(sectScroll - (int) Math.signum(sy) * LINE * 2, sectContent, sectView);
            return true;
        }
        // Reached only if QUESTS is ever current here, since show() normally hands that tab to
        // LedgerScreen.
        if (last == Tab.QUESTS && journalContent > journalView) {
            journalScroll = ColumnBudget.clampScroll(journalScroll - (int) Math.signum(sy) * LINE * 2, journalContent, journalView);
            return true;
        }
        if (last == Tab.MANUALS)
            return manuals.scrolled(mx, my, sy);
        return last == Tab.TECHNIQUES && techniques.scrolled(sy);
    }

    public IntrospectionScreen pinSectToEnd() {
        sectPinEnd = true;
        return this;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        if (prompt != null) {
            if (prompt.key(event.key()) == ForgetPrompt.Outcome.CLOSED)
                prompt = null;
            return true;
        }
        // The Introspect key goes through the eased close, not an instant one.
        if (IntrospectClient.KEY.matches(event)) {
            onClose();
            return true;
        }
        int k = event.key();
        // Key codes from 30 up map onto the tabs in declaration order, one code per tab. With
        // seven tabs that is 30 through 36, and code 30 opens CULTIVATION.
        if (k >= 30
            && k < 30 + Tab.values().length) {
            show(Tab.values()[k - 30]);
            return true;
        }
        // Cycles through every tab, including QUESTS. floorMod wraps both ways, so going back one
        // from CULTIVATION (ordinal 0) gives (0 - 1) mod 7 = 6, which is QUESTS.
        if (k == 43) {
            Tab[] all = Tab.values();
            show(all[Math.floorMod(last.ordinal() + (event.hasShiftDown() ? -1 : 1), all.length)]);
            return true;
        }
        if (last == Tab.TECHNIQUES && techniques.key(k))
            return true;
        if (last == Tab.MANUALS && manuals.key(k))
            return true;
        return super.keyPressed(event);
    }
}
