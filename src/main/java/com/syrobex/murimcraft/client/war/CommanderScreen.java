/*
 * Runs the client screen where a player picks one of their armies, builds a multi-step battle plan
 * and sends it to the server. The server's replies come in through show(), which decides whether
 * to replace the local draft or keep it. Each frame, extractRenderState lays out the army row,
 * status line, tabs, left column and plan column, and registers clickable rectangles in hits.
 * mouseClicked then runs the first rectangle under the cursor. Stance, formation and volley
 * choices live in arrays indexed by tab ordinal, and the draft is rebuilt immutably through
 * CommandPlan helpers.
 */
package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.war.CommandOrder;
import com.syrobex.murimcraft.war.CommandPlan;
import com.syrobex.murimcraft.war.CommandView;
import com.syrobex.murimcraft.war.FieldCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Commander screen: an army row and status line on top, the tabs on the left and the plan being
 * written on the right. Everything is laid out relative to the window.
 */
public final class CommanderScreen extends Screen {
    /**
     * Height of a button or tab row. Plan rows are also spaced by this, though their wells are
     * only 12 pixels high.
     */
    private static final int ROW = 14;
    private static final int GAP = 4;
    private static final int LINE = 10;

    private final Screen parent;
    private CommandView view;
    private String army;
    private CommandPlan.Tab tab = CommandPlan.Tab.GENERAL;
    // Stance, formation and volleys are remembered per tab.
    private final FieldCommand.Stance[] stance = new FieldCommand.Stance[CommandPlan.Tab.values().length];
    private final FieldCommand.Formation[] formation = new FieldCommand.Formation[CommandPlan.Tab.values().length];
    private final boolean[] volleys = new boolean[CommandPlan.Tab.values().length];
    private FieldCommand.BattlePlan draft = new FieldCommand.BattlePlan(List.of(), 0);
    // Which of the player's armies draft belongs to.
    private String draftFor = "";
    /**
     * Signature (see sig) of the server plan last taken into account, so one live change is
     * noticed only once.
     */
    private String loadedSig = "";
    /**
     * Snapshot of draft as it was last loaded; draft.equals(loaded) is how show() tells whether
     * the player has edited it.
     */
    private FieldCommand.BattlePlan loaded = draft;
    private Component notice = Component.empty();
    private boolean noticeBad;
    /**
     * Click targets, cleared and refilled on every render, so they always match what was last
     * drawn.
     */
    private final List<Hit> hits = new ArrayList<>();

    private record Hit(int x, int y, int w, int h, Runnable run) {
        /**
         * Half-open rectangle test: the left and top edges are inside, the right and bottom edges
         * are not, so adjacent regions never both match.
         */
        boolean at(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    public CommanderScreen(Screen parent, String army) {
        super(Component.translatable("murimcraft.war.command.title"));
        this.parent = parent;
        // A null army becomes "", which show() treats as "no choice yet" and replaces with the
        // view's selected army.
        this.army = army == null ? "" : army;
        // Each tab starts on its first stance, or null when it has none, with volleys on;
        // formations stay null, meaning the "pick" entry.
        for (CommandPlan.Tab t : CommandPlan.Tab.values()) {
            stance[t.ordinal()] = t.stances().isEmpty() ? null : t.stances().getFirst();
            volleys[t.ordinal()] = true;
        }
        // Open on what the server already told us rather than on an empty form, then ask again.
        if (CommanderClient.last != null) show(CommanderClient.last);
        // Also asks the server for a fresh view, which arrives later through show().
        ClientPacketDistributor.sendToServer(CommandOrder.of("view", this.army));
    }

    /** Straight onto the attack tab with a push in wedge formation already chosen. */
    public static CommanderScreen forCapture(Screen parent) {
        CommanderScreen screen = new CommanderScreen(parent, "");
        // Runs after the constructor has already sent its view request, so only local state is
        // preset here.
        screen.tab = CommandPlan.Tab.ATTACK;
        screen.stance[CommandPlan.Tab.ATTACK.ordinal()] = FieldCommand.Stance.PUSH;
        screen.formation[CommandPlan.Tab.ATTACK.ordinal()] = FieldCommand.Formation.WEDGE;
        return screen;
    }

    void show(CommandView latest) {
        view = latest;
        // Falls back to the server's selected army when none is chosen or the chosen key is not in
        // this view.
        if (army.isEmpty() || latest.army(army) == null) army = latest.selected();
        CommanderClient.army = army;
        CommandView.Army a = latest.army(army);
        // Loads when the view is for a different army than the draft, or when the server accepted
        // a send and the army is under command, so the draft mirrors what was accepted.
        if (a != null && (!army.equals(draftFor) || latest.ack() && !latest.rejected() && a.commanded())) load(a);
        else if (a != null && !latest.ack() && !sig(a).equals(loadedSig)) {
            // The live plan changed. Take it only if the draft is untouched; otherwise keep the
            // draft and say so.
            if (draft.equals(loaded)) load(a);
            else { loadedSig = sig(a); notice = Component.translatable("murimcraft.war.command.changed"); noticeBad = false; }
        }
        // An acknowledgement always replaces the footer notice, shown red when rejected.
        if (latest.ack()) { notice = latest.text(); noticeBad = latest.rejected(); }
    }

    /**
     * Replaces the draft with the army's current plan and records it as the new baseline for edit
     * detection.
     */
    private void load(CommandView.Army a) {
        draftFor = a.key();
        List<FieldCommand.Order> steps = new ArrayList<>();
        // Only commanded plans are rebuilt, and steps that cannot be shown are skipped.
        if (a.commanded()) for (int c : a.plan()) {
            FieldCommand.Order o = CommandPlan.undisplay(c);
            if (o != null) steps.add(o);
        }
        // The step index is kept only for commanded plans; otherwise the rebuilt draft starts at
        // 0.
        draft = new FieldCommand.BattlePlan(steps, a.commanded() ? a.planIndex() : 0);
        loaded = draft;
        loadedSig = sig(a);
    }

    private static String sig(CommandView.Army a) {
        // Joins the three fields into one string, e.g. "true:[3, 5]:1", so any change in command
        // state, steps or position gives a different signature.
        return a.commanded() + ":" + a.plan() + ":" + a.planIndex();
    }

    @Override
    public void removed() {
        // Stop following the army when the screen goes.
        ClientPacketDistributor.sendToServer(CommandOrder.of("unwatch", army));
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing all screens.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        if (minecraft == null || minecraft.player == null) return;
        // Regions are rebuilt below in draw order. Since a click runs the first match, earlier
        // regions win where two overlap.
        hits.clear();
        GuiStyle.Palette p = GuiStyle.palette(MurimAttachments.get(minecraft.player).sect());
        g.fill(0, 0, width, height, 0xA0000000);
        // The panel is at most 470 by 280 and shrinks with the window; with a 320-wide window, w =
        // 304 and x0 = 8.
        int w = Math.min(width - 16, 470);
        int h = Math.min(height - 20, 280);
        int x0 = (width - w) / 2;
        int y0 = (height - h) / 2 + 3;
        GuiStyle.frame(g, x0, y0, w, h, p);
        GuiStyle.plaque(g, font, title, x0, w, y0, p);
        int ix = x0 + 10;
        int iw = w - 20;
        int y = y0 + 12;
        CommandView.Army a = view == null ? null : view.army(army);
        y = armyRow(g, p, a, ix, y, iw, mouseX, mouseY);
        y = status(g, a, ix, y, iw);
        // The left column takes 56% of the inner width; with iw = 450, lw = 252, and the plan
        // column gets 450 - 252 - 8 = 190.
        int lw = Math.round(iw * 0.56F);
        int rx = ix + lw + 8;
        int rw = iw - lw - 8;
        int bottom = y0 + h - 22;
        // Tabs share the left column equally, and integer division may leave a few spare pixels at
        // the right.
        int tw = lw / CommandPlan.Tab.values().length;
        for (CommandPlan.Tab t : CommandPlan.Tab.values()) {
            int tx = ix + t.ordinal() * tw;
            boolean hover = GuiStyle.inside(mouseX, mouseY, tx, y, tw - 2, ROW);
            GuiStyle.tab(g, font, Component.translatable("murimcraft.war.command.tab." + t.id()),
                    tx, y, tw - 2, ROW, t == tab, hover, p);
            hits.add(new Hit(tx, y, tw - 2, ROW, () -> { tab = t; UiFx.tab(); }));
        }
        int top = y + ROW + 6;
        // One-pixel divider between the columns, from just above the content down to the button
        // area.
        g.fill(rx - 5, top - 2, rx - 4, bottom, 0x806E5A34);
        if (a == null) {
            text(g, Component.translatable("murimcraft.war.command.none"), ix, top, lw, bottom, 0xFFA69D8F);
        } else if (tab == CommandPlan.Tab.GENERAL) {
            general(g, p, a, ix, top, lw, bottom, mouseX, mouseY);
        } else {
            stanceTab(g, p, a, ix, top, lw, bottom, mouseX, mouseY);
        }
        // The plan column is drawn even with no army, using the tabs' y so its header lines up
        // with them.
        plan(g, p, a, rx, y, rw, bottom, mouseX, mouseY);
        Component foot = notice.getString().isEmpty()
                ? Component.translatable("murimcraft.war.command.hint", CommanderClient.NEXT.getTranslatedKeyMessage())
                : notice;
        GuiStyle.footer(g, font, foot, ix, y0 + h - 12, iw,
                notice.getString().isEmpty() ? 0xFF746C78 : noticeBad ? 0xFFE0302A : 0xFF8FD694);
        super.extractRenderState(g, mouseX, mouseY, partial);
    }

    /* --- the army you are writing a plan for -------------------------------------------------- */

    private int armyRow(GuiGraphicsExtractor g, GuiStyle.Palette p, CommandView.Army a, int x, int y, int w, int mx, int my) {
        // The arrows are enabled only when there is more than one army to cycle through.
        int n = view == null ? 0 : view.armies().size();
        boolean many = n > 1;
        button(g, p, Component.literal("<"), x, y, 14, many, mx, my, () -> cycle(-1));
        button(g, p, Component.literal(">"), x + w - 14, y, 14, many, mx, my, () -> cycle(1));
        Component name = a == null ? Component.translatable("murimcraft.war.command.no_armies")
                : Component.translatable("murimcraft.war.command.army", a.label(), a.troops());
        // Leaves 40 pixels for the two arrow buttons and margins, then centres the fitted name.
        String shown = GuiStyle.fit(font, name.getString(), w - 40);
        g.text(font, Component.literal(shown), x + (w - font.width(shown)) / 2, y + 3, 0xFFF2DCA0, false);
        return y + ROW + 3;
    }

    private int status(GuiGraphicsExtractor g, CommandView.Army a, int x, int y, int w) {
        // With no army the line stays empty, but its height is still reserved so the layout below
        // does not jump.
        if (a == null) return y + LINE + 2;
        Component now = Component.translatable("murimcraft.war.command.now",
                stanceName(a.stance()), formationName(a.formation()),
                Component.translatable(a.volleys() ? "murimcraft.war.command.volleys.on" : "murimcraft.war.command.volleys.off"));
        // One line, clipped to the width.
        String line = now.getString();
        // A bound army shows who it is bound to. Only an unbound army that may not be commanded
        // shows its refusal text.
        if (!a.bound().isEmpty()) line += " · " + Component.translatable("murimcraft.war.command.bound", a.bound()).getString();
        else if (!a.may()) line += " · " + Component.translatable(a.refusal(), "a higher title").getString();
        // Gold when bound, grey when commandable, red when refused.
        int color = !a.bound().isEmpty() ? 0xFFD0AA5E : a.may() ? 0xFFA69D8F : 0xFFE0302A;
        g.text(font, Component.literal(GuiStyle.fit(font, line, w)), x, y, color, false);
        return y + LINE + GAP;
    }

    /**
     * Moves the selection by one with wrap-around and loads that army's plan, discarding any draft
     * for the previous one.
     */
    private void cycle(int by) {
        if (view == null || view.armies().isEmpty()) return;
        int i = 0;
        int n = view.armies().size();
        // If the current army is not in the list, i stays 0 and the step is counted from the first
        // army.
        for (int k = 0; k < n; k++) if (view.armies().get(k).key().equals(army)) i = k;
        // floorMod keeps the index in range: with 3 armies, i = 0 and by = -1 gives 2.
        army = view.armies().get(Math.floorMod(i + by, n)).key();
        CommanderClient.army = army;
        CommandView.Army a = view.army(army);
        if (a != null) load(a);
        notice = Component.empty();
    }

    /* --- left column: the general tab --------------------------------------------------------- */

    private void general(GuiGraphicsExtractor g, GuiStyle.Palette p, CommandView.Army a,
                         int x, int y, int w, int bottom, int mx, int my) {
        y = GuiStyle.header(g, font, Component.translatable("murimcraft.war.command.general.now"), x, y, w, p);
        y = text(g, Component.translatable("murimcraft.war.command.general.why", a.why().isEmpty() ? "-" : a.why()),
                x, y, w, bottom, 0xFFEFE8DA);
        String source = a.plan().isEmpty()
                ? Component.translatable("murimcraft.war.command.general.no_plan").getString()
                : Component.translatable(a.commanded() ? "murimcraft.war.command.general.commanded"
                : "murimcraft.war.command.general.own", a.planIndex() + 1, a.plan().size()).getString();
        y = text(g, Component.literal(source), x, y, w, bottom, 0xFFA69D8F);
        if (!a.bound().isEmpty()) {
            y = text(g, Component.translatable("murimcraft.war.command.general.bound", a.bound()),
                    x, y, w, bottom, 0xFFD0AA5E);
        }
        y += 3;
        y = GuiStyle.header(g, font, Component.translatable("murimcraft.war.command.general.stances"), x, y, w, p);
        for (FieldCommand.Stance s : List.of(FieldCommand.Stance.ATTACK, FieldCommand.Stance.PUSH,
                FieldCommand.Stance.DEFEND, FieldCommand.Stance.FORTIFY, FieldCommand.Stance.RETREAT)) {
            Component line = Component.translatable("murimcraft.war.command.stance_line",
                    stanceName(s.id()), Component.translatable("murimcraft.war.stance." + s.id() + ".desc"));
            // Text stops above bottom - ROW - GAP, so the stance list never runs into the release
            // button.
            y = text(g, line, x, y, w, bottom - ROW - GAP, 0xFFA69D8F);
        }
        // Release is only clickable when the army may be commanded, and it acts on the whole army,
        // not the draft.
        button(g, p, Component.translatable("murimcraft.war.command.release"), x, bottom - ROW, w, a.may(), mx, my,
                () -> ClientPacketDistributor.sendToServer(CommandOrder.of("release", army)));
    }

    /* --- left column: the stance tabs --------------------------------------------------------- */

    private void stanceTab(GuiGraphicsExtractor g, GuiStyle.Palette p, CommandView.Army a,
                           int x, int y, int w, int bottom, int mx, int my) {
        // Captured for the lambdas below, so a click writes into the arrays for the tab that was
        // drawn.
        int t = tab.ordinal();
        // The stance picker is shown only when the tab offers a real choice; a single stance is
        // used without asking.
        if (tab.stances().size() > 1) {
            y = GuiStyle.header(g, font, Component.translatable("murimcraft.war.command.stance"), x, y, w, p);
            // Splits the width into equal buttons after the gaps: with w = 200 and 3 stances, (200
            // - 8) / 3 = 64.
            int bw = (w - GAP * (tab.stances().size() - 1)) / tab.stances().size();
            for (int i = 0; i < tab.stances().size(); i++) {
                FieldCommand.Stance s = tab.stances().get(i);
                choice(g, p, stanceName(s.id()), x + i * (bw + GAP), y, bw, stance[t] == s, mx, my, () -> stance[t] = s);
            }
            y += ROW + GAP;
        }
        y = GuiStyle.header(g, font, Component.translatable("murimcraft.war.command.formation"), x, y, w, p);
        List<FieldCommand.Formation> options = new ArrayList<>();
        // A null entry goes first and stands for "no formation picked"; it is selected when
        // formation[t] is null.
        options.add(null);
        options.addAll(tab.formations());
        int cols = 3;
        int bw = (w - GAP * (cols - 1)) / cols;
        for (int i = 0; i < options.size(); i++) {
            FieldCommand.Formation f = options.get(i);
            int cx = x + (i % cols) * (bw + GAP);
            int cy = y + (i / cols) * (ROW + GAP);
            Component label = f == null ? Component.translatable("murimcraft.war.command.pick") : formationName(f.id());
            choice(g, p, label, cx, cy, bw, formation[t] == f, mx, my, () -> formation[t] = f);
        }
        // Rounds the option count up to whole rows: 4 options in 3 columns take 2 rows, so y moves
        // down 2 * 18 = 36.
        y += ((options.size() + cols - 1) / cols) * (ROW + GAP);
        Optional<FieldCommand.Formation> picked = Optional.ofNullable(formation[t]);
        // Whether volleys make sense depends only on the picked formation. When they do not, the
        // toggle is disabled and its flag stays as it was.
        boolean applies = CommandPlan.volleysApply(picked);
        // Drawn even when volleys do not apply, just disabled.
        Component vl = Component.translatable(!applies ? "murimcraft.war.command.volleys.runs"
                : volleys[t] ? "murimcraft.war.command.volleys.toggle_on" : "murimcraft.war.command.volleys.toggle_off");
        button(g, p, vl, x, y, w, applies, mx, my, () -> volleys[t] = !volleys[t]);
        y += ROW + GAP + 2;
        Component desc = picked
                .map(chosen -> Component.translatable("murimcraft.war.formation." + chosen.id() + ".desc"))
                .orElse(Component.translatable("murimcraft.war.command.pick.desc"));
        text(g, desc, x, y, w, bottom - ROW - GAP, 0xFFA69D8F);
        // Order the chosen step right away, or add it to the plan.
        FieldCommand.Order step = CommandPlan.step(stance[t], formation[t], volleys[t]);
        int half = (w - GAP) / 2;
        button(g, p, Component.translatable("murimcraft.war.command.order_now"), x, bottom - ROW,
                half, step != null && a.may(), mx, my,
                () -> { if (step != null) send(new FieldCommand.BattlePlan(List.of(step), 0)); });
        // A draft holds at most 8 steps; the Add button is disabled once it has that many.
        boolean room = draft.steps().size() < 8;
        button(g, p, Component.translatable("murimcraft.war.command.add"), x + half + GAP, bottom - ROW,
                w - half - GAP, step != null && room, mx, my,
                () -> { draft = CommandPlan.add(draft, step); draftFor = army; UiFx.confirm(); });
    }

    /* --- right column: the plan --------------------------------------------------------------- */

    private void plan(GuiGraphicsExtractor g, GuiStyle.Palette p, CommandView.Army a,
                      int x, int y, int w, int bottom, int mx, int my) {
        y = GuiStyle.header(g, font, Component.translatable("murimcraft.war.command.plan"), x, y, w, p);
        // "Live" means the server is commanding this army and the draft matches its plan step for
        // step, including position.
        boolean live = a != null && a.commanded() && sameAsLive(a);
        if (draft.steps().isEmpty()) {
            y = text(g, Component.translatable("murimcraft.war.command.plan.empty"), x, y, w, bottom, 0xFF746C78);
        }
        int n = draft.steps().size();
        for (int i = 0; i < n; i++) {
            int row = i;
            int ry = y;
            // The current row is gold with a "> " mark when live, and dim with a "* " mark when it
            // is only the draft's start point.
            boolean on = i == draft.index();
            GuiStyle.well(g, x, ry, w, 12, on ? live ? 0xFFD0AA5E : 0xFF6E5A34 : 0xFF050407, GuiStyle.inside(mx, my, x, ry, w - 40, 12));
            String mark = on ? (live ? "> " : "* ") : "  ";
            String label = mark + (i + 1) + ". " + stepLabel(draft.steps().get(i));
            g.text(font, Component.literal(GuiStyle.fit(font, label, w - 44)), x + 2, ry + 2, on ? 0xFFF2DCA0 : 0xFFEFE8DA, false);
            // Clicking a row makes the plan start from it.
            hits.add(new Hit(x, ry, w - 40, 12, () -> draft = CommandPlan.start(draft, row)));
            // Up is disabled on the first row and down on the last, so a move never goes out of
            // range.
            small(g, p, "^", x + w - 38, ry, i > 0, mx, my, () -> draft = CommandPlan.move(draft, row, -1));
            small(g, p, "v", x + w - 25, ry, i < n - 1, mx, my, () -> draft = CommandPlan.move(draft, row, 1));
            small(g, p, "x", x + w - 12, ry, true, mx, my, () -> draft = CommandPlan.remove(draft, row));
            y += ROW;
        }
        y += 2;
        // What the server is running now, which may differ from the draft.
        if (a != null && a.commanded()) {
            // The index is clamped to the last step, so an index past the end still shows the
            // final step instead of failing.
            FieldCommand.Order now = a.plan().isEmpty() ? null
                    : CommandPlan.undisplay(a.plan().get(Math.min(a.planIndex(), a.plan().size() - 1)));
            // The upcoming step exists only when another step follows the current one; otherwise
            // the "last step" line is shown.
            FieldCommand.Order up = a.planIndex() + 1 < a.plan().size()
                    ? CommandPlan.undisplay(a.plan().get(a.planIndex() + 1)) : null;
            y = text(g, Component.translatable("murimcraft.war.command.plan.in_force",
                    a.planIndex() + 1, now == null ? "-" : stepLabel(now)), x, y, w, bottom, 0xFFD0AA5E);
            text(g, up == null
                    ? Component.translatable("murimcraft.war.command.plan.last")
                    : Component.translatable("murimcraft.war.command.plan.upcoming", stepLabel(up)),
                    x, y, w, bottom, 0xFFA69D8F);
        }
        int half = (w - GAP) / 2;
        boolean may = a != null && a.may();
        button(g, p, Component.translatable("murimcraft.war.command.send"), x, bottom - ROW * 2 - GAP,
                half, may && n > 0, mx, my, () -> send(draft));
        button(g, p, Component.translatable("murimcraft.war.command.clear"), x + half + GAP, bottom - ROW * 2 - GAP,
                w - half - GAP, n > 0, mx, my,
                () -> { draft = new FieldCommand.BattlePlan(List.of(), 0); UiFx.cancel(); });
        // Advancing needs a commanded army with a following step. It is also allowed when the
        // refusal is the "at_table" key, even if may() is false.
        boolean next = a != null && a.commanded() && a.planIndex() + 1 < a.plan().size()
                && (a.may() || "murimcraft.war.command.at_table".equals(a.refusal()));
        button(g, p, Component.translatable("murimcraft.war.command.next", CommanderClient.NEXT.getTranslatedKeyMessage()),
                x, bottom - ROW, w, next, mx, my, CommanderClient::next);
    }

    /** Whether the draft is still exactly what the server is running. */
    private boolean sameAsLive(CommandView.Army a) {
        // Compares lengths first, then each step by its int encoding, then the position. Any
        // difference means the draft has unsent edits.
        if (a.plan().size() != draft.steps().size()) return false;
        for (int i = 0; i < a.plan().size(); i++) {
            if (a.plan().get(i).intValue() != CommandPlan.display(draft.steps().get(i))) return false;
        }
        return draft.index() == a.planIndex();
    }

    private void send(FieldCommand.BattlePlan plan) {
        // An empty plan is never sent.
        if (plan.steps().isEmpty()) return;
        ClientPacketDistributor.sendToServer(new CommandOrder("plan", army,
                CommandPlan.encode(plan), plan.index()));
    }

    /* --- widgets ------------------------------------------------------------------------------ */

    /** Word-wraps text to the width and stops at the limit; returns the next free y. */
    private int text(GuiGraphicsExtractor g, Component text, int x, int y, int w, int limit, int color) {
        for (FormattedCharSequence s : font.split(text, w)) {
            // Stops before a line would cross limit. If nothing fits, y is returned unchanged.
            if (y + LINE > limit) break;
            g.text(font, s, x, y, color, false);
            y += LINE;
        }
        return y;
    }

    private void button(GuiGraphicsExtractor g, GuiStyle.Palette p, Component label, int x, int y,
                        int w, boolean enabled, int mx, int my, Runnable run) {
        // A disabled button is drawn but never highlighted and gets no click region.
        boolean hover = enabled && GuiStyle.inside(mx, my, x, y, w, ROW);
        GuiStyle.button(g, font, label, x, y, w, ROW, enabled, hover, p);
        if (enabled) hits.add(new Hit(x, y, w, ROW, run));
    }

    private void choice(GuiGraphicsExtractor g, GuiStyle.Palette p, Component label, int x, int y,
                        int w, boolean on, int mx, int my, Runnable run) {
        GuiStyle.tab(g, font, label, x, y, w, ROW, on, GuiStyle.inside(mx, my, x, y, w, ROW), p);
        // Unlike button, a choice is always clickable, including the one already selected.
        hits.add(new Hit(x, y, w, ROW, run));
    }

    private void small(GuiGraphicsExtractor g, GuiStyle.Palette p, String label, int x, int y, boolean enabled,
                       int mx, int my, Runnable run) {
        // Same enabling rules as button, at a fixed 12-pixel size for the plan row controls.
        boolean hover = enabled && GuiStyle.inside(mx, my, x, y, 12, 12);
        GuiStyle.button(g, font, Component.literal(label), x, y, 12, 12, enabled, hover, p);
        if (enabled) hits.add(new Hit(x, y, 12, 12, run));
    }

    private static Component stanceName(String id) {
        return Component.translatable("murimcraft.war.stance." + id);
    }

    private static Component formationName(String id) {
        return Component.translatable("murimcraft.war.formation." + id);
    }

    /** One step as a phrase, for the plan list and for the live "in force" line. */
    static String stepLabel(FieldCommand.Order o) {
        // With no formation, the "pick" text is shown in its place.
        String s = stanceName(o.stance().id()).getString() + ", "
                + o.formation().map(f -> formationName(f.id()).getString())
                        .orElse(Component.translatable("murimcraft.war.command.pick").getString());
        // Volleys are mentioned only when off, so the common case stays short, e.g. "Push, Wedge"
        // against "Push, Wedge, volleys off".
        return o.volleys() ? s : s + ", " + Component.translatable("murimcraft.war.command.volleys.off").getString();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button index 1 is matched against the regions; other buttons go straight to the
        // base screen.
        if (event.button() == 1) {
            // Iterates over a copy because a run may trigger code that changes the list, and only
            // the first matching region runs.
            for (Hit h : List.copyOf(hits)) {
                if (h.at(event.x(), event.y())) { UiFx.tab(); h.run().run(); return true; }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The "next step" key is checked before tab keys, so it takes priority even if it shares a
        // code with them.
        if (CommanderClient.NEXT.matches(event)) { CommanderClient.next(); return true; }
        int k = event.key();
        if (k >= 30 && k <= 34) {
            // Key codes 30 to 34 select the tab whose ordinal is k - 30.
            tab = CommandPlan.Tab.values()[k - 30];
            UiFx.tab();
            return true;
        }
        if (k == 43) {
            // Key 43 moves to the next tab, or the previous one with shift, wrapping at both ends:
            // from ordinal 0 with shift, floorMod(-1, n) gives n - 1.
            tab = CommandPlan.Tab.values()[Math.floorMod(
                    tab.ordinal() + (event.hasShiftDown() ? -1 : 1), CommandPlan.Tab.values().length)];
            UiFx.tab();
            return true;
        }
        return super.keyPressed(event);
    }
}
