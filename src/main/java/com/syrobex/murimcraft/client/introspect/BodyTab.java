/*
 * Draws the body page of the introspection screen and turns its clicks into requests to the
 * server. render reads the player's body state, body rules, method profile and active manuals. It
 * draws the two ladders through ladder and mark, then the info rows, the temper toggle and the two
 * manual slots. It records where the toggle, slots, offer row and chooser list were drawn in
 * fields, and clicked hit-tests against those fields, so clicks match the layout of the last
 * render. A slot click sets choosing; the next render then draws the chooser list, and the next
 * click in clicked picks from it or closes it.
 */
package com.syrobex.murimcraft.client.introspect;

import com.syrobex.murimcraft.body.Bodies;
import com.syrobex.murimcraft.body.BodyEffects;
import com.syrobex.murimcraft.body.BodyManual;
import com.syrobex.murimcraft.body.BodyManuals;
import com.syrobex.murimcraft.body.BodyMath;
import com.syrobex.murimcraft.body.BodyProfile;
import com.syrobex.murimcraft.body.BodyRules;
import com.syrobex.murimcraft.body.BodyState;
import com.syrobex.murimcraft.body.Branches;
import com.syrobex.murimcraft.body.SectBranch;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.net.BodyAction;
import com.syrobex.murimcraft.physique.Physiques;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The body page: the external and internal ladders side by side, then strain,
 * foundation, weak point, balance, method, physique offer or branch, and the
 * manual slots.
 */
final class BodyTab {

    /** Ladder colours, warm for external and cool for internal, and the strain bands. */
    private static final int EXT = 0xFFD08A5E, EXT_LIGHT = 0xFFF2B892;
    private static final int INT = 0xFF6FA8D8, INT_LIGHT = 0xFFA8D2F2;
    /**
     * Strain band colours, also reused for the chooser's compatibility figure: at least 1 is
     * FRESH, at least 0.8 is SORE, below that STRAINED.
     */
    private static final int FRESH = 0xFF7FB069, SORE = 0xFFD8B46A, STRAINED = 0xFFD8604E;

    /**
     * Two slots of 150 with a 4 gap span 304 pixels, the same width as the rule under the ladders
     * and the chooser list.
     */
    static final int BUTTON_H = 12, BUTTON_GAP = 4, SLOT_W = 150;

    private final IntrospectionScreen s;
    /**
     * Top-left of the first manual slot, rewritten on each render; the -1000 start keeps the hit
     * area far off the panel until the first draw.
     */
    private int bx = -1000, by = -1000; // manual slots
    private int tx = -1000, ty = -1000, tw; // temper toggle
    /**
     * Index of the slot whose chooser is open (0 or 1), or -1 when no chooser is shown.
     */
    private int choosing = -1;
    /**
     * Chooser rows as id strings, rebuilt on each chooser draw; clicked reads it by row index to
     * know which id to send.
     */
    private final List<String> rows = new ArrayList<>();
    private int listX, listY, listW;
    /**
     * Origin of the clickable offer row; reset each render so that a withdrawn offer leaves no
     * clickable row.
     */
    private int offerX = -1000, offerY = -1000; // physique offer row

    BodyTab(IntrospectionScreen screen) {
        this.s = screen;
    }

    /**
     * x and y are the content origin, mx and my the mouse. Each hovered element overwrites tip, so
     * the last match wins, and an open chooser replaces any tip found before it.
     */
    void render(GuiGraphicsExtractor g, GuiStyle.Palette p, int x, int y, int mx, int my) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        Font font = mc.font;
        BodyRules rules = BodyRules.of(player.level().registryAccess());
        BodyState body = Bodies.get(player);
        int realm = MurimAttachments.get(player).realm();
        int line = ColumnBudget.LINE;
        int col = ColumnBudget.COL;

        // r[0] is the external rung and r[1] the internal rung, as passed to the two ladder calls.
        int[] r = BodyEffects.rungs(body, rules);
        Component tip = null;
        BodyProfile prof = BodyProfile.of(player.level().registryAccess(),
                CultivationMethods.id(player));

        // The practical caps: the highest taught by the method profile or any
        // active manual. The capstone bonus applies once both sides reach rung 7.
        int taughtE = prof.maxExternal();
        int taughtI = prof.maxInternal();
        List<Map.Entry<Identifier, BodyManual>> active = BodyManuals.active(player, body);
        for (Map.Entry<Identifier, BodyManual> m : active) {
            taughtE = Math.max(taughtE, m.getValue().maxExternal());
            taughtI = Math.max(taughtI, m.getValue().maxInternal());
        }
        BodyRules.Abilities ab0 = rules.abilities();
        // Both rungs must be at 7 for the capstone multiplier; with a capstoneBonus of 0.2 the
        // bonus is 1.2, otherwise it stays 1.
        float bonus = (r[0] >= 7 && r[1] >= 7) ? 1f + ab0.capstoneBonus() : 1f;
        // Shown as the percentage of damage removed: if physicalTaken returns 0.7, plain is 30.
        int plain = Math.round(100f * (1f - BodyMath.physicalTaken(r[0], rules.effects(), bonus)));
        int tech = Math.round(100f * (1f
                - BodyMath.techniqueTaken(r[0], r[1], rules.effects(), bonus)));
        tip = ladder(g, p, x, y, true, body.external(), body.pendingExt(), r[0],
                BodyMath.perRealm(rules.externalCaps(), realm), taughtE, rules, mx, my, tip,
                s.tr("body.cut.plain", plain));
        tip = ladder(g, p, x + col + 8, y, false, body.internal(), body.pendingInt(), r[1],
                BodyMath.perRealm(rules.internalCaps(), realm), taughtI, rules, mx, my, tip,
                s.tr("body.cut.arts", tech));

        // Under a rule: strain on the left, foundation fill on the right.
        int ly = y + 12 + 8 + 8 * line + 2;
        // 304 spans both columns: 148, the 8-pixel gutter, and 148.
        GuiStyle.rule(g, x, ly - 3, 304, p);
        float strain = body.strain();
        // The same two threshold tests pick both the label key and the colour, so the text and the
        // bar always agree; strain at or above strained wins over sore.
        String band = strain >= rules.strain().strained() ? "strained"
                : (strain >= rules.strain().sore() ? "sore" : "fresh");
        int bandColor = strain >= rules.strain().strained() ? STRAINED
                : (strain >= rules.strain().sore() ? SORE : FRESH);
        Component strainLabel = s.tr("body.strain",
                Math.round(strain), s.tr("body.strain." + band));
        g.text(font, strainLabel, x, ly, -5857905, false);
        int barX = x + font.width(strainLabel) + 6;
        // The bar takes what is left of the left column after the label and its 6-pixel gap, but
        // never less than 10 pixels.
        GuiStyle.bar(g, barX, ly + 2, Math.max(10, col - (barX - x)), 4,
                strain / rules.strain().max(), bandColor, bandColor | 0x202020, 0);
        if (GuiStyle.inside(mx, my, x, ly - 1, col, line))
            tip = s.tr("body.strain.tip");
        int expected = BodyMath.perRealm(rules.expectedIndex(), realm);
        float index = BodyEffects.index(player, rules);
        float fill = BodyMath.fill(index, expected, rules.foundation().floor());
        // 0.999 instead of 1 keeps float rounding from reporting a full foundation as lagging.
        boolean lags = fill < 0.999f;
        s.row(g, s.tr("body.foundation"),
                s.tr(lags ? "body.foundation.lags" : "body.foundation.full",
                        Math.round(fill * 100f)),
                x + col + 8, ly, lags ? SORE : -861024);
        if (GuiStyle.inside(mx, my, x + col + 8, ly - 1, col, line)) {
            tip = s.tr("body.foundation.tip", IntrospectionScreen.num(index),
                    expected, Math.round(rules.foundation().floor() * 100f));
        }
        ly += line;

        // Weak point and balance. The weak point is covered at the capstone or
        // once the internal side reaches the gang rung.
        BodyMath.WeakPoint weak = BodyEffects.weakPoint(player, rules);
        BodyRules.Abilities ab = rules.abilities();
        // Covered needs both sides at 7, or the internal side alone at the gang rung.
        boolean covered = (r[0] >= 7 && r[1] >= 7) || r[1] >= ab.gangRung();
        // Below the weak rung there is no weak point to show; otherwise covered wins over naming
        // the weak point.
        Component weakValue = r[0] < ab.weakRung() ? s.tr("body.weak.none")
                : (covered ? s.tr("body.weak.covered")
                : Component.translatable("murimcraft.body.weak_point." + weak.id()));
        s.row(g, s.tr("body.weak"), weakValue, x, ly,
                r[0] >= ab.weakRung() && !covered ? STRAINED : -1054502);
        boolean balanced = BodyMath.balanced(r[0], r[1], ab.balance());
        int heavy = BodyMath.heavy(r[0], r[1], ab.heavy());
        // Balanced wins; otherwise a positive heavy count shows a penalty percent, e.g. heavy 2
        // with a leap of 0.1 shows 20.
        Component shape = balanced ? s.tr("body.balance.on")
                : (heavy > 0
                ? s.tr("body.heavy", Math.round(heavy * ab.heavy().leap() * 100f))
                : s.tr("body.balance.off"));
        s.row(g, s.tr("body.balance"), shape, x + col + 8, ly,
                balanced ? -861024 : -5857905);
        if (GuiStyle.inside(mx, my, x + col + 8, ly - 1, col, line))
            tip = s.tr("body.balance.tip", ab.balance().min());
        ly += line;

        // The cultivation method and its internal share.
        Component method = IntrospectionScreen.name("cultivation_method",
                CultivationMethods.id(player));
        s.row(g, s.tr("body.method"),
                s.tr("body.profile", Math.round(prof.internal() * 100f)), x, ly, -1054502);
        if (GuiStyle.inside(mx, my, x, ly - 1, col, line)) {
            tip = s.tr("body.profile.tip", method, fmt(prof.grade()));
        }

        // Beside it: a pending physique offer if there is one, else the sect branch.
        int rx = x + col + 8;
        offerY = -1000;
        offerX = -1000;
        if (body.offer().isPresent()) {
            offerX = rx;
            offerY = ly;
            boolean hover = GuiStyle.inside(mx, my, rx, ly - 1, col, line);
            Component name = Physiques.name(body.offer().get());
            g.text(font, Component.literal(s.fit(s.tr("body.offer", name).getString(), col)),
                    rx, ly, hover ? -861024 : -3102114, false);
            if (hover) tip = s.tr("body.offer.tip", name);
        } else {
            Optional<Identifier> branchId = Branches.current(player);
            Optional<SectBranch> branch = Branches.currentBranch(player);
            // Without a branch, the row shows the none label dimmed.
            Component value = branchId
                    .map(Branches::name).orElse(s.tr("body.branch.none"));
            s.row(g, s.tr("body.branch"), value, rx, ly,
                    branchId.isPresent() ? -1054502 : -9147272);
            if (GuiStyle.inside(mx, my, rx, ly - 1, col, line))
                tip = branchId.map(id -> {
                    // t[0] is the external and t[1] the internal teaching; when both are positive
                    // only t[0] is shown, and when external is zero the internal figure is used.
                    float[] t = branch.get().teaching(rules.manuals());
                    Component side = (t[0] > 0 && t[1] > 0)
                            ? s.tr("body.branch.both", fmt(t[0]))
                            : (t[0] > 0 ? s.tr("body.branch.ext", fmt(t[0]))
                            : s.tr("body.branch.int", fmt(t[1])));
                    return s.tr("body.branch.tip", Branches.name(id), side);
                }).orElse(s.tr("body.branch.tip_none"));
        }
        ly += line + 2;

        // Temper-focus toggle, top right of the panel.
        Component temper = s.tr(body.temperFocus()
                ? "body.temper.on" : "body.temper.off");
        // Sized for the wider of the two labels plus 12, so the button keeps its width when
        // toggled.
        tw = Math.max(font.width(s.tr("body.temper.on")),
                font.width(s.tr("body.temper.off"))) + 12;
        // Right-aligned 16 pixels in from the panel width and raised 13 pixels above the content
        // origin, into the header area.
        tx = x + ColumnBudget.PANEL_W - 16 - tw;
        ty = y - 13;
        boolean hover = GuiStyle.inside(mx, my, tx, ty, tw, 11);
        GuiStyle.button(g, font, temper, tx, ty, tw, 11, true, hover, p);
        if (hover) tip = s.tr("body.temper.tip");

        // Manual slots; the second is enabled only once the first is filled.
        bx = x;
        by = ly;
        // dual only changes the second slot's tooltip wording, not whether it can be used.
        boolean dual = BodyManuals.dual(player);
        for (int slot = 0; slot < 2; slot++) {
            int sx = bx + slotX(slot);
            boolean h = GuiStyle.inside(mx, my, sx, by, SLOT_W, BUTTON_H);
            // The second slot stays disabled while no manual is active; clicked also ignores it
            // then.
            boolean enabled = slot == 0 || !body.active().isEmpty();
            // A filled slot shows its manual's name; an empty one shows the empty or second-slot
            // prompt.
            Component label = slot < body.active().size()
                    ? BodyManuals.name(body.active().get(slot))
                    : s.tr(slot == 0 ? "body.slot.empty" : "body.slot.second");
            GuiStyle.button(g, font,
                    Component.literal(s.fit(label.getString(), SLOT_W - 8)),
                    sx, by, SLOT_W, BUTTON_H, enabled, h || choosing == slot, p);
            // Slot tooltips are suppressed while the chooser is open so they don't hide the list.
            if (h && choosing < 0) {
                Component rest = slotTip(player, body, slot, dual, rules);
                // A cut-off manual name is shown whole in the tooltip.
                tip = (slot < body.active().size() && font.width(label) > SLOT_W - 8)
                        ? Component.empty().append(label).append(". ").append(rest)
                        : rest;
            }
        }

        // Drawn last so the list overlays the slots and its tooltip replaces every other.
        if (choosing >= 0) tip = chooser(g, p, player, body, mx, my, rules);
        if (tip != null) GuiStyle.tooltip(g, font, tip, 220, mx, my);
    }

    /** A value to two decimals, independent of the locale. */
    private static String fmt(float v) {
        // Locale.ROOT keeps a dot as the decimal mark, e.g. 1.5 becomes 1.50 in every language.
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Left offset of a slot: 0 for the first, 154 for the second.
     */
    private static int slotX(int slot) {
        return slot * (SLOT_W + BUTTON_GAP);
    }

    /**
     * Builds a slot's tooltip. The second slot carries its cost rule; an empty first slot gets the
     * general tip, an empty second slot only the rule, and a manual id missing from the registry
     * also yields just the rule.
     */
    private Component slotTip(Player player, BodyState body, int slot, boolean dual,
                              BodyRules rules) {
        Component rule = slot == 1
                ? s.tr(dual ? "body.slot.dual" : "body.slot.cost",
                fmt(rules.manuals().secondSlot()), fmt(rules.manuals().secondStrain()))
                : Component.empty();
        if (slot >= body.active().size()) {
            return slot == 0 ? s.tr("body.slot.tip") : rule;
        }
        BodyManual m = BodyManual.of(player.level().registryAccess(),
                body.active().get(slot)).orElse(null);
        if (m == null) return rule;
        return s.tr("body.slot.manual", Math.round(m.internal() * 100f), fmt(m.grade()),
                        m.maxExternal(), m.maxInternal(),
                        String.format(Locale.ROOT, "%.1f",
                                BodyManuals.compatibility(player, m)))
                .append(slot == 1 ? Component.literal(" ").append(rule) : Component.empty());
    }

    /**
     * Lists the learned manuals above the slots, growing upward, and returns the hovered row's
     * tooltip or null. At most 9 rows are shown; with 3 learned manuals there are 4 rows and the
     * list starts 44 pixels above the slots.
     */
    private @Nullable Component chooser(GuiGraphicsExtractor g, GuiStyle.Palette p, Player player,
                                        BodyState body, int mx, int my, BodyRules rules) {
        Font font = Minecraft.getInstance().font;
        rows.clear();
        for (Identifier id : body.learned()) rows.add(id.toString());
        // The empty string is the remove row, and clicked sends it as the id to clear the slot.
        rows.add(""); // empty = remove
        int line = ColumnBudget.LINE;
        listW = 304;
        // Starts at the first slot so the 304-wide list covers both.
        listX = slotX(0) + bx; // spans both slots
        int max = Math.min(rows.size(), 9);
        listY = by - 4 - max * line;
        GuiStyle.panel(g, listX - 3, listY - 3, listW + 6, max * line + 5, p);
        Component tip = null;
        for (int k = 0; k < max; k++) {
            String id = rows.get(k);
            int ry = listY + k * line;
            boolean hover = GuiStyle.inside(mx, my, listX, ry - 1, listW, line);
            if (id.isEmpty()) {
                g.text(font, s.tr("body.slot.clear"), listX + 2, ry,
                        hover ? -861024 : -5857905, false);
                continue;
            }
            Identifier mid = Identifier.parse(id);
            BodyManual m = BodyManual.of(player.level().registryAccess(), mid).orElse(null);
            // A manual that no longer resolves shows a compatibility of 0 and so is coloured
            // STRAINED.
            float c = m == null ? 0f : BodyManuals.compatibility(player, m);
            String fit = "×" + String.format(Locale.ROOT, "%.1f", c);
            int fitColor = c >= 1f ? FRESH : c >= 0.8f ? SORE : STRAINED;
            // Manuals already in a slot are drawn in the highlight colour.
            boolean in = body.active().contains(mid);
            // The name is cut 30 pixels short of the row to leave room for the compatibility
            // figure.
            g.text(font, Component.literal(s.fit(BodyManuals.name(mid).getString(),
                    listW - 30)), listX + 2, ry,
                    hover ? -861024 : (in ? -3102114 : -1054502), false);
            // The compatibility figure, right-aligned.
            g.text(font, Component.literal(fit),
                    listX + listW - font.width(fit) - 2, ry, fitColor, false);
            if (hover && m != null)
                tip = s.tr("body.slot.manual", Math.round(m.internal() * 100f),
                        fmt(m.grade()), m.maxExternal(), m.maxInternal(),
                        String.format(Locale.ROOT, "%.1f", c));
        }
        return tip;
    }

    /** One ladder: heading with its damage reduction, progress bar with the cap
     *  marks, the seven rungs and the point count. */
    private @Nullable Component ladder(GuiGraphicsExtractor g, GuiStyle.Palette p, int x, int y,
                                       boolean external, float points, float pending, int rung,
                                       int cap, int taught, BodyRules rules, int mx, int my,
                                       @Nullable Component tip, Component cut) {
        Font font = Minecraft.getInstance().font;
        // 148 matches ColumnBudget.COL, (320 - 24) / 2, so both ladders fit their columns.
        int col = 148, line = 10;
        String track = external ? "external" : "internal";
        s.heading(g, Component.translatable("murimcraft.body." + track), x, y, p);

        // The damage reduction this side grants, right-aligned beside the heading.
        g.text(font, cut, x + col - font.width(cut), y + 1, -5857905, false);
        if (GuiStyle.inside(mx, my, x + col - font.width(cut), y, font.width(cut), 9))
            tip = s.tr("body.reduction.tip");

        int my0 = y + 12;
        // Progress is the rung plus the fraction of the way to the next threshold.
        float prev = rung == 0 ? 0f : rules.thresholds().get(rung - 1);
        // E.g. rung 2, previous threshold 50, next 120 and 85 points give 35 / 70 = 0.5, so the
        // bar fills 2.5 / 7. The max with 1 keeps a zero gap from dividing by zero, and rung 7
        // fills the bar.
        float within = rung >= 7 ? 0f
                : (points - prev) / Math.max(1f, BodyMath.next(rung, rules.thresholds()) - prev);
        GuiStyle.bar(g, x, my0, col, 4, (rung + within) / 7f,
                external ? EXT : INT, external ? EXT_LIGHT : INT_LIGHT, 7);
        mark(g, x, my0, col, cap, -861024, true); // the realm cap
        mark(g, x, my0, col, taught, -9147272, false); // the taught cap
        if (GuiStyle.inside(mx, my, x, my0 - 1, col, 6))
            tip = s.tr("body.ladder.tip", cap, taught);

        int ly = my0 + 8;
        // Counts down so the highest rung sits at the top of the list.
        for (int k = 7; k >= 1; k--) {
            Component name = Component.translatable("murimcraft.body." + track + "." + k);
            // The current rung is bright, rungs below it are lit, rungs above the realm cap are
            // dimmed, and the rest are neutral.
            int color = k == rung ? (external ? EXT_LIGHT : INT_LIGHT)
                    : k < rung ? -1054502 : k > cap ? -9147272 : -5857905;
            // Only the first rung past the realm cap gets the cap tag, e.g. a cap of 4 tags rung
            // 5.
            String tag = k == cap + 1 ? " · " + s.tr("body.cap").getString() : "";
            String full = k + " " + name.getString() + tag;
            g.text(font, Component.literal(s.fit(full, col)), x, ly, color, false);
            // The full name shows as a tooltip only when the row was truncated.
            if (font.width(full) > col && GuiStyle.inside(mx, my, x, ly - 1, col, line))
                tip = Component.literal(name.getString() + tag);
            ly += line;
        }

        String nums = IntrospectionScreen.num(points) + " / "
                + IntrospectionScreen.num(BodyMath.next(rung, rules.thresholds()));
        // Pending points are shown only when positive, and only then does the row get a tooltip.
        Component value = pending > 0
                ? s.tr("body.points.pending", nums, IntrospectionScreen.num(pending))
                : Component.literal(nums);
        s.row(g, s.tr("body.points"), value, x, ly, -861024);
        if (GuiStyle.inside(mx, my, x, ly - 1, col, line) && pending > 0)
            tip = s.tr("body.pending.tip");
        return tip;
    }

    /**
     * Places a tick at rung / 7 of the bar width, e.g. rung 3 on 148 pixels lands at 63. Rungs 0
     * and 7 are the bar ends and get no mark. The realm cap is drawn above and through the bar's
     * top edge, the taught cap as a 3-pixel dash just below the 4-pixel bar.
     */
    private static void mark(GuiGraphicsExtractor g, int x, int y, int w, int rung, int color,
                             boolean above) {
        if (rung <= 0 || rung >= 7) return;
        int mx = x + Math.round(w * rung / 7f);
        if (above) {
            g.fill(mx, y - 3, mx + 1, y - 2, color);
            g.fill(mx, y - 1, mx + 1, y + 1, color);
        } else {
            g.fill(mx - 1, y + 5, mx + 2, y + 6, color);
        }
    }

    /**
     * Returns true when the click was used by this page. The checks run in order: open chooser,
     * temper toggle, slots, offer row.
     */
    boolean clicked(MouseButtonEvent event) {
        int mx = (int) event.x();
        int my = (int) event.y();
        Player player = Minecraft.getInstance().player;
        // While the chooser is open every click is consumed: a row sends SET_ACTIVE for the chosen
        // slot with that row's id, and anywhere else just closes the list.
        if (choosing >= 0) {
            int line = ColumnBudget.LINE;
            int max = Math.min(rows.size(), 9);
            for (int k = 0; k < max; k++) {
                if (GuiStyle.inside(mx, my, listX, listY + k * line - 1, listW, line)) {
                    ClientPacketDistributor.sendToServer(new BodyAction(
                            BodyAction.Kind.SET_ACTIVE, false, choosing, rows.get(k)));
                    UiFx.tab();
                    choosing = -1;
                    return true;
                }
            }
            choosing = -1;
            return true;
        }
        if (GuiStyle.inside(mx, my, tx, ty, tw, 11)) {
            // Sends the opposite of the client's current temper-focus value.
            ClientPacketDistributor.sendToServer(new BodyAction(BodyAction.Kind.TEMPER_FOCUS,
                    !Bodies.get(player).temperFocus()));
            UiFx.tab();
            return true;
        }
        BodyState body = Bodies.get(player);
        for (int slot = 0; slot < 2; slot++) {
            if (!GuiStyle.inside(mx, my, bx + slotX(slot), by, SLOT_W, BUTTON_H)) continue;
            // A click on the disabled second slot is consumed without opening the chooser.
            if (slot == 1 && body.active().isEmpty()) return true; // needs the first
            if (body.learned().isEmpty()) return true; // nothing learned, nothing to choose
            choosing = slot;
            UiFx.tab();
            return true;
        }
        // Accept the offered physique.
        if (body.offer().isPresent()
                && GuiStyle.inside(mx, my, offerX, offerY - 1, 148, 10)) {
            ClientPacketDistributor.sendToServer(new BodyAction(
                    BodyAction.Kind.ACCEPT_PHYSIQUE, false, 0, body.offer().get().toString()));
            UiFx.tab();
            return true;
        }
        return false;
    }

}
