/*
 * Draws a pane of weapon paths grouped by family, each row with a focus star, a cultivate
 * checkbox, name, stage, progress bar, growth rate, bonus share and a padlock while capped, and
 * turns clicks on that pane into focus packets or a selection. render must run before clicked,
 * because it records the pane origin, every row's y and the forget button's place and enablement
 * that clicked hit-tests against. The selected path is shared by render, select, askForget and
 * clicked. askForget lists what forgetting costs and hands a ForgetPrompt to the owning screen.
 */
package com.syrobex.murimcraft.client.introspect;

import com.syrobex.murimcraft.client.gui.ForgetPrompt;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.Comprehension;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.PathLedger;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.PathRules;
import com.syrobex.murimcraft.data.WeaponPath;
import com.syrobex.murimcraft.net.ForgetTechnique;
import com.syrobex.murimcraft.net.SetPathFocus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The introspection tab listing {@link WeaponPath}s by family, with their stage,
 * progress, growth rate, bonus share and cap.
 *
 * <p>The selected row can be forgotten through the shared {@link ForgetPrompt}.</p>
 */
final class ReleaseTab {

    /** One drawn weapon row. */
    private record Row(Identifier id, int y) {}

    /**
     * Owning screen; supplies translations, text fitting and the host for the forget prompt.
     */
    private final IntrospectionScreen s;
    /**
     * Rebuilt on every render in draw order, so clicks only ever match rows from the last frame.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * Pane left edge from the last render, read by clicked.
     */
    private int x0;
    private @Nullable Component aside;
    /**
     * Null means no selection; clicking the selected row again clears it.
     */
    private @Nullable Identifier selected;
    /**
     * Forget button position, stored during render so clicked tests the same rectangle that was
     * drawn.
     */
    private int forgetX, forgetY;
    /**
     * True only when a path is selected and the ledger knows it; drawing, clicked and askForget
     * all check it.
     */
    private boolean forgetOn;

    ReleaseTab(IntrospectionScreen s) {
        this.s = s;
    }

    /** The line under the list: focus rates, or the selected path. */
    @Nullable Component aside() {
        return aside;
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    // ─── Geometry (all relative to the pane origin) ──────────────

    private static final int ROW = 9;
    /**
     * Column offsets in pixels from the pane's left edge; the name is fitted to STAGE - NAME - 2 =
     * 80 px and the stage name to BAR - STAGE - 3 = 78 px.
     */
    private static final int STAR = 0;
    private static final int BOX = 11;
    private static final int NAME = 22;
    private static final int STAGE = 104;
    private static final int BAR = 185;
    /**
     * The bar spans 185 to 217, leaving a gap before the growth column at 220.
     */
    private static final int BAR_W = 32;
    private static final int GROWTH = 220;
    private static final int SHARE = 258;
    private static final int CAP = 295;

    void render(GuiGraphicsExtractor g, Cultivation c, GuiStyle.Palette p, int x, int y, int mx, int my) {
        var player = mc().player;
        var access = player.level().registryAccess();
        PathRules rules = WeaponPaths.rules(player);
        Comprehension comp = MurimAttachments.comprehension(player);
        PathLedger ledger = comp.paths();
        List<Map.Entry<Identifier, WeaponPath>> all = WeaponPaths.all(access);
        // Null when the ledger holds no main path; otherwise the stored string is parsed and
        // looked up.
        WeaponPath main = ledger.main().isEmpty() ? null
                : WeaponPaths.path(access, Identifier.parse(ledger.main()));
        // The count of cultivated paths feeds focusFactor for every row and for the footnote.
        int n = ledger.cultivated().size();
        // Pane width; clicked repeats 304 in its row test, so both must change together.
        int w = 304;
        x0 = x;
        rows.clear();
        Row hovered = null;
        Component card = null;

        // A header is emitted whenever the family changes, so a family forms one block only if
        // all() returns its entries next to each other.
        WeaponPath.Family family = null;
        int ly = y;
        for (var e : all) {
            Identifier id = e.getKey();
            WeaponPath wp = e.getValue();
            String key = id.toString();
            if (wp.family() != family) {
                family = wp.family();
                g.text(mc().font, s.tr("release.family." + family.name().toLowerCase(java.util.Locale.ROOT)),
                        x, ly, 0xFFD0AA5E, false);
                g.text(mc().font, s.tr("release.growth"), x + GROWTH, ly, 0xFF6E5A34, false);
                g.text(mc().font, s.tr("release.bonus"), x + SHARE, ly, 0xFF6E5A34, false);
                // One-pixel divider on the last line of the header row.
                g.fill(x, ly + ROW - 1, x + w, ly + ROW, 0x806E5A34);
                ly += ROW;
            }
            int stage = WeaponPaths.stage(player, id);
            boolean isMain = ledger.isMain(key);
            boolean cultivated = ledger.cultivates(key);
            // The hover box starts one pixel above the text line, matching the highlight fills and
            // the test in clicked.
            boolean over = GuiStyle.inside(mx, my, x, ly - 1, w, ROW);
            // Gray only when the path has no stage and is neither cultivated nor main.
            int dim = stage <= 0 && !cultivated && !isMain ? 0xFF746C78 : 0xFFEFE8DA;

            // The selection highlight wins over the hover highlight.
            if (id.equals(selected)) {
                g.fill(x, ly - 1, x + w, ly + ROW - 1, 0x40FFFFFF);
            } else if (over) {
                g.fill(x, ly - 1, x + w, ly + ROW - 1, 0x30FFFFFF);
            }
            // Stores the text line's y; clicked subtracts one to rebuild the same box.
            rows.add(new Row(id, ly));

            // ★ toggle.
            g.text(mc().font, Component.literal("★"), x + STAR, ly,
                    isMain ? 0xFFF2DCA0 : 0xFF746C78, false);
            // Checkbox.
            g.fill(x + BOX, ly, x + BOX + 8, ly + 8, 0xFF050407);
            g.fill(x + BOX + 1, ly + 1, x + BOX + 7, ly + 7, 0xFF221C28);
            // A main path shows as checked too, matching clicked, which treats main as already
            // cultivated.
            if (cultivated || isMain) g.fill(x + BOX + 2, ly + 2, x + BOX + 6, ly + 6, 0xFFD0AA5E);

            g.text(mc().font, Component.literal(s.fit(WeaponPaths.pathName(id).getString(), STAGE - NAME - 2)),
                    x + NAME, ly, dim, false);
            g.text(mc().font, Component.literal(s.fit(WeaponPaths.stageName(access, id, stage).getString(), BAR - STAGE - 3)),
                    x + STAGE, ly, stage > 0 ? 0xFFF2DCA0 : 0xFF746C78, false);

            // This stage's progress bar.
            float points = ledger.points(key);
            // Bar fill is progress between this stage's and the next stage's thresholds: from 100,
            // to 250 and 175 points give 0.5.
            int next = stage + 1;
            float from = rules.threshold(stage, comp.scale());
            float to = rules.threshold(next, comp.scale());
            boolean maxed = stage >= 5;
            // Stage 5 or more draws a full bar; thresholds that do not rise give an empty one.
            float fraction = maxed ? 1f : (to > from ? (points - from) / (to - from) : 0f);
            GuiStyle.bar(g, x + BAR, ly + 2, BAR_W, 4, fraction, p.mid(), p.light(), 0);

            // Growth rate from the current focus.
            if (cultivated || isMain) {
                // The factor becomes a whole percentage, e.g. 0.667 shows as 67 %.
                int pct = Math.round(100f * rules.focusFactor(isMain, true, n));
                g.text(mc().font, Component.literal(pct + " %"), x + GROWTH, ly, 0xFFA69D8F, false);
            }
            // Bonus share, from the rule.
            if (stage >= 1) {
                // False whenever there is no main path.
                boolean sameFamily = main != null && wp.family() == main.family();
                int share = Math.round(100f * rules.share(isMain, main == null, sameFamily));
                g.text(mc().font, Component.literal(share + " %"), x + SHARE, ly, 0xFFA69D8F, false);
            }
            // The ledger's cap, drawn only while it caps.
            Component cap = capLine(access, id, wp, ledger, stage);
            if (cap != null) lock(g, x + CAP, ly, 0xFF6E5A34);

            // Only the hovered row's card is built, keeping per-frame work to one tooltip.
            if (over) {
                hovered = rows.getLast();
                card = card(access, id, wp, rules, stage, cap);
            }
            ly += ROW;
        }

        // The footnote: focus rates.
        aside = n > 0
                ? s.tr("release.rates", pct(rules.focusFactor(true, true, n)),
                pct(rules.focusFactor(false, true, n)))
                : s.tr("release.none");

        // Forget button for the selected path.
        forgetY = y - 13 - 1;
        // A 52×13 button right-aligned to the pane and placed 14 px above its top.
        forgetX = x + w - 52;
        forgetOn = selected != null && ledger.knows(selected.toString());
        // A selection replaces the rates footnote with the path's name and stage.
        if (selected != null) {
            int stage = WeaponPaths.stage(player, selected);
            aside = s.tr("release.selected", WeaponPaths.pathName(selected),
                    WeaponPaths.stageName(access, selected, stage));
        }
        boolean overForget = GuiStyle.inside(mx, my, forgetX, forgetY, 52, 13);
        ForgetPrompt.button(g, mc().font, s.tr("forget.art_button"), forgetX, forgetY, forgetOn,
                overForget && forgetOn, p);

        // Drawn last so the tooltip covers rows and button.
        if (hovered != null && card != null) {
            GuiStyle.tooltip(g, mc().font, card, 190, mx, my);
        }
    }

    /**
     * Sets the selection from outside; forgetOn is only recomputed on the next render.
     */
    void select(Identifier path) {
        selected = path;
    }

    /** Asks to forget the selected path, listing what will be lost. */
    void askForget() {
        // Repeats the render-time enablement, since forgetOn reflects the last frame.
        if (selected == null || !forgetOn) return;
        var player = mc().player;
        PathLedger ledger = MurimAttachments.comprehension(player).paths();
        String key = selected.toString();
        List<Component> lines = new ArrayList<>();
        lines.add(s.tr("forget.lost.path",
                WeaponPaths.stageName(player.level().registryAccess(), selected,
                        WeaponPaths.stage(player, selected))));
        // The treatise and main-path losses are listed only when they apply.
        if (ledger.treatise(key) != null) lines.add(s.tr("forget.lost.treatise"));
        if (ledger.isMain(key)) lines.add(s.tr("forget.lost.main_path"));
        lines.add(s.tr("forget.again_path"));
        // The prompt carries the path id and Kind.PATH; this class shows it and does no forgetting
        // itself.
        s.ask(new ForgetPrompt(selected, ForgetTechnique.Kind.PATH,
                s.tr("forget.art_title", WeaponPaths.pathName(selected)), lines));
    }

    /**
     * Whole-number percentage text, e.g. 0.256 gives "26".
     */
    private static String pct(float f) {
        return String.valueOf(Math.round(f * 100f));
    }

    /** The row's cap note, or {@code null} while it does not cap. */
    private @Nullable Component capLine(RegistryAccess access, Identifier id, WeaponPath wp,
                                        PathLedger ledger, int stage) {
        // Null when there is no next stage (past 5) or the cap already allows it. With stage 2 and
        // cap 2, next 3 exceeds the cap and the note names stage 2; with cap 3 it returns null.
        int next = stage + 1;
        int cap = WeaponPaths.cap(wp, ledger, id);
        if (next > 5 || next <= cap) return null;
        // Without a grade for the next stage the plain message is used; otherwise the grade name,
        // lower-cased, and the next stage's name are added.
        WeaponPath.Grade grade = wp.gradeFor(next);
        Component capName = WeaponPaths.stageName(access, id, cap);
        return grade == null
                ? s.tr("release.cap", capName)
                : s.tr("release.cap_next", capName,
                Component.translatable("murimcraft.path.grade."
                        + grade.name().toLowerCase(java.util.Locale.ROOT)).getString()
                        .toLowerCase(java.util.Locale.ROOT),
                WeaponPaths.stageName(access, id, next));
    }

    /** A small padlock drawn from flat fills. */
    private static void lock(GuiGraphicsExtractor g, int x, int y, int colour) {
        g.fill(x + 1, y, x + 6, y + 1, colour); // shackle top
        g.fill(x + 1, y, x + 2, y + 3, colour); // shackle left
        g.fill(x + 5, y, x + 6, y + 3, colour); // shackle right
        g.fill(x, y + 3, x + 7, y + 8, colour);  // body
        g.fill(x + 3, y + 5, x + 4, y + 7, 0xFF221C28); // keyhole
    }

    private Component card(RegistryAccess access, Identifier id, WeaponPath wp, PathRules rules,
                           int stage, @Nullable Component cap) {
        // Gold title, then the current stage's stats, the next stage's stats below stage 5, and
        // the cap note in gray.
        var out = WeaponPaths.pathName(id).copy().withStyle(ChatFormatting.GOLD);
        out.append("\n").append(s.tr("release.tip.now",
                WeaponPaths.stageName(access, id, stage), stats(rules, stage)));
        if (stage < 5) out.append("\n").append(s.tr("release.tip.next",
                WeaponPaths.stageName(access, id, stage + 1), stats(rules, stage + 1)));
        if (cap != null) out.append("\n").append(cap.copy().withStyle(ChatFormatting.GRAY));
        return out;
    }

    private Component stats(PathRules rules, int stage) {
        // Four bonuses at the given stage as whole percentages, in a fixed order the translation
        // expects.
        return s.tr("release.tip.stats",
                pct(rules.bonus("attack_damage", stage)),
                pct(rules.bonus("attack_speed", stage)),
                pct(rules.bonus("move_damage", stage)),
                pct(rules.bonus("qi_cost", stage)));
    }

    /** Click a row: the ★ and the box send focus changes, the rest selects. */
    boolean clicked(MouseButtonEvent event) {
        // Event coordinates are truncated to whole pixels for hit-testing.
        int mx = (int) event.x(), my = (int) event.y();
        var player = mc().player;
        PathLedger ledger = MurimAttachments.comprehension(player).paths();
        // The forget button is tested first and only while enabled.
        if (forgetOn && GuiStyle.inside(mx, my, forgetX, forgetY, 52, 13)) {
            askForget();
            return true;
        }
        for (Row r : rows) {
            // Same box as render's hover test, including the hard-coded 304 width.
            if (!GuiStyle.inside(mx, my, x0, r.y() - 1, 304, ROW)) continue;
            String key = r.id().toString();
            // The first 10 px are the star; it always sends true, true, whatever the row's state.
            if (mx < x0 + STAR + 10) {
                ClientPacketDistributor.sendToServer(new SetPathFocus(r.id(), true, true));
                return true;
            }
            // The checkbox zone is 11 to 20 px; it asks for cultivation only when the path is
            // neither cultivated nor main, so clicking a checked box, including a main one, sends
            // false.
            if (mx >= x0 + BOX && mx < x0 + BOX + 10) {
                ClientPacketDistributor.sendToServer(new SetPathFocus(r.id(),
                        !ledger.cultivates(key) && !ledger.isMain(key), false));
                return true;
            }
            // Any other part of the row toggles selection; clicking the selected row clears it.
            selected = r.id().equals(selected) ? null : r.id();
            UiFx.tab();
            return true;
        }
        // False when neither the button nor a row was hit, leaving the click to the caller.
        return false;
    }
}
