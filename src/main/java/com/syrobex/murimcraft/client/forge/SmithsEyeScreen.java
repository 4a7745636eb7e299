/*
 * Draws a server-sent convergence view for one block, either a forging or, when the view's pill
 * flag is set, a pill brewing: the target heading, a sky readout, one row per condition in a
 * two-column grid with offering chips, a price line, and a verdict with a begin button. Rendering
 * and mouseClicked each compute the same geometry from x0 and y0, so any layout change must be
 * made in both. Clicks send a Choice payload carrying the block position, an action ordinal and a
 * string argument. The screen changes nothing locally; the next View payload for the same position
 * replaces the view.
 */
package com.syrobex.murimcraft.client.forge;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;
import com.syrobex.murimcraft.forge.artifact.LedgerRules;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition;
import com.syrobex.murimcraft.forge.convergence.ConvergencePayloads;
import com.syrobex.murimcraft.forge.convergence.Light;
import com.syrobex.murimcraft.forge.convergence.Offering;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * The Smith's Eye, and the pill mirror that shares its layout: the sky-conditions as rows
 * with their light, names and chapter, offering chips for each unmet row, the sky readout,
 * the price breakdown, and the verdict with the begin button. Only the player's choices are
 * sent back to the server.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class SmithsEyeScreen extends Screen {

    /**
     * Panel size and row, gap and chip heights in GUI pixels; the colours are ARGB, and each glow
     * is its base colour at alpha 0x40.
     */
    static final int W = 402, H = 232;
    static final int ROW_H = 34, COL_GAP = 6, CHIP_H = 11;
    static final int LIT = 0xFFF2C94C, LIT_GLOW = 0x40F2C94C;
    static final int PAID = 0xFFD0405A, PAID_GLOW = 0x40D0405A;
    static final int DARK = 0xFF4A4452;

    /**
     * Not final: the payload handler swaps in each fresh View for the same block position.
     */
    private ConvergencePayloads.View view;
    /**
     * System.nanoTime() at first init; zero means not yet opened, and every pulse phase is
     * measured from it.
     */
    private long opened;
    /**
     * Once set, rendering treats the mouse as (-1, -1), so no hover highlight or tooltip is drawn;
     * clicks are still handled.
     */
    private boolean captured;
    /**
     * Panel top-left; y0 is rewritten every frame by the slide-in, and mouseClicked reads the last
     * rendered value.
     */
    private int x0, y0;

    /** Pill-mirror chapter item names, indexed by the condition's chapter ordinal. */
    private static final String[] PILL_CHAPTERS = {"herb", "earth", "fire", "heaven", "heart"};

    /**
     * The title key depends on the pill flag; the view can later be replaced for the same
     * position.
     */
    SmithsEyeScreen(ConvergencePayloads.View view) {
        super(Component.translatable(
                view.pill() ? "murimcraft.pill_mirror.title" : "murimcraft.smiths_eye.title"));
        this.view = view;
    }

    /**
     * In pill mode the suffix is appended to "murimcraft.pill_mirror."; otherwise forgeKey is used
     * unchanged, e.g. key("murimcraft.smiths_eye.begin", "begin") becomes
     * "murimcraft.pill_mirror.begin" for a pill.
     */
    private String key(String forgeKey, String suffix) {
        return view.pill() ? "murimcraft.pill_mirror." + suffix : forgeKey;
    }

    private String nameKey(ConvergenceCondition c) {
        return view.pill() ? "murimcraft.pill_convergence." + c.id() : c.nameKey();
    }

    private String offeringKey(Offering.Kind k) {
        return view.pill() ? "murimcraft.pill_convergence.offering." + k.id() : k.nameKey();
    }

    /**
     * In pill mode the chapter ordinal indexes PILL_CHAPTERS, so it must be below 5: ordinal 2
     * gives "item.murimcraft.farmer_canon_fire".
     */
    private String chapterItem(ConvergenceCondition c) {
        return view.pill()
                ? "item.murimcraft.farmer_canon_" + PILL_CHAPTERS[c.chapter().ordinal()]
                : "item.murimcraft.canon_" + c.chapter().id();
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // Refreshes the open screen for the same block; otherwise opens a new one.
        event.register(ConvergencePayloads.View.TYPE, (v, ctx) -> {
            // The handler hops onto the client main thread before it reads or replaces the current
            // screen.
            Minecraft.getInstance().execute(() -> {
                var mc = Minecraft.getInstance();
                // Refreshing in place keeps opened, so the open animation and effect do not
                // replay; a view for another position opens a new screen.
                if (mc.gui.screen() instanceof SmithsEyeScreen open
                        && open.view.pos().equals(v.pos())) open.view = v;
                else mc.gui.setScreen(new SmithsEyeScreen(v));
            });
        });
    }

    public void capture() { captured = true; }

    @Override
    protected void init() {
        // Centres the panel; init runs again on every resize.
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // The guard keeps a resize from restarting the open effect and the pulse timing.
        if (opened == 0) {
            opened = System.nanoTime();
            UiFx.open();
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Two columns of 188 plus COL_GAP 6 fill 382 pixels, exactly W minus the 10-pixel margins on
     * both sides.
     */
    private int colW() { return 188; }

    private int rowsTop() { return y0 + 40; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // The palette below is read from the player's attachments, so nothing is drawn without a
        // player.
        if (minecraft.player == null) return;
        if (captured) { mx = -1; my = -1; }
        // The panel eases down into place after opening.
        float t = UiFx.ease(opened, 160);
        // The panel starts 6 pixels low at t = 0 and settles to centre as t reaches 1.
        y0 = (height - H) / 2 + Math.round((1f - t) * 6f);
        var p = GuiStyle.palette(MurimAttachments.get(minecraft.player).sect());
        GuiStyle.frame(g, x0, y0, W, H, p);
        GuiStyle.plaque(g, font, title, x0, W, y0, p);

        Component hover = null;
        int x = x0 + 10, y = y0 + 14;
        // Four headings: pill with or without a target, or forge with none (a new divine) or a
        // numbered copy of the named artifact.
        Component what = view.pill()
                ? view.target().isEmpty()
                        ? Component.translatable("murimcraft.pill_mirror.no_pill")
                        : Component.translatable("divine_pill."
                                + view.target().get().getNamespace() + "."
                                + view.target().get().getPath())
                : view.target().isEmpty()
                        ? Component.translatable("murimcraft.smiths_eye.new_divine")
                        : Component.translatable("murimcraft.smiths_eye.copy_of",
                                copyWord(view.copy()),
                                Component.translatable("item.murimcraft."
                                        + DivineArtifact.name(view.target().get())));
        g.text(font, Component.translatable(key("murimcraft.smiths_eye.forging", "brewing"),
                what.copy().withStyle(ChatFormatting.GOLD)), x, y, 0xFFEFE8DA, false);
        // The switch button is shown only when there are targets; its rectangle must match the one
        // tested in mouseClicked.
        if (!view.targets().isEmpty()) {
            int bx = x0 + W - 10 - 64, bw = 64;
            boolean over = GuiStyle.inside(mx, my, bx, y - 2, bw, 12);
            GuiStyle.button(g, font, Component.translatable(key(
                    "murimcraft.smiths_eye.switch", "switch")),
                    bx, y - 2, bw, 12, true, over, p);
            if (over) hover = Component.translatable(key(
                    "murimcraft.smiths_eye.switch.hint", "switch.hint"));
        }
        // Both modes show d() - 1; jealousy is rounded to an integer for pills and shown with two
        // decimals for the forge, 0.456 becoming "0.46", with Locale.ROOT keeping the decimal
        // point.
        String sky = view.pill()
                ? Component.translatable("murimcraft.pill_mirror.sky",
                        view.d() - 1, Math.round(view.jealousy())).getString()
                : Component.translatable("murimcraft.smiths_eye.sky",
                        view.d() - 1, String.format(Locale.ROOT, "%.2f", view.jealousy())).getString();
        g.text(font, Component.literal(sky), x, y + 11, 0xFFA69D8F, false);
        if (view.longquan()) {
            var lq = Component.translatable("murimcraft.smiths_eye.longquan");
            g.text(font, lq, x0 + W - 10 - font.width(lq), y + 11, 0xFFD0AA5E, false);
        }

        int cw = colW();
        for (var c : ConvergenceCondition.values()) {
            // Ordinals 0 to 3 fill the left column top to bottom and 4 to 7 the right; ordinal 5
            // sits at column 1, row 1, so cx = x + 194 and cy = rowsTop() + 34.
            int col = c.ordinal() / 4, row = c.ordinal() % 4;
            int cx = x + col * (cw + COL_GAP), cy = rowsTop() + row * ROW_H;
            Component h = condition(g, c, cx, cy, cw, mx, my, p);
            // A later row's hover overrides an earlier one; at most one is under the mouse anyway.
            if (h != null) hover = h;
        }

        // The price breakdown: hearts, leap and companion years, in three columns.
        int py = rowsTop() + 4 * ROW_H + 2;
        GuiStyle.header(g, font, Component.translatable("murimcraft.smiths_eye.price"),
                x, py, W - 20, p);
        py += 13;
        var pr = view.price();
        // Values up to 2 take the singular key; the argument uses integer halving, so 5 gives 2.
        String hearts = Component.translatable(
                pr.hearts() <= 2 ? "murimcraft.smiths_eye.price.hearts_one"
                        : "murimcraft.smiths_eye.price.hearts", pr.hearts() / 2).getString();
        // Only exactly 1f takes the singular key; stages() prints 2.0 as "2" and 1.5 as "1.5".
        String leap = Component.translatable(
                pr.leapStages() == 1f ? key(
                        "murimcraft.smiths_eye.price.leap_one", "price.leap_one")
                        : key("murimcraft.smiths_eye.price.leap", "price.leap"),
                stages(pr.leapStages())).getString();
        String comp = Component.translatable("murimcraft.smiths_eye.price.companion",
                String.format(Locale.ROOT, "%.1f", pr.companionYears())).getString();
        // 382 / 3 = 127 pixels per column, and each text is clipped to 123.
        int third = (W - 20) / 3;
        g.text(font, Component.literal(GuiStyle.fit(font, hearts, third - 4)),
                x, py, 0xFFD0405A, false);
        g.text(font, Component.literal(GuiStyle.fit(font, leap, third - 4)),
                x + third, py, 0xFFB98CE0, false);
        g.text(font, Component.literal(GuiStyle.fit(font, comp, third - 4)),
                x + 2 * third, py, 0xFF8FC4E6, false);
        // Hovering anywhere on the price line explains it with the multiplier to two decimals.
        if (GuiStyle.inside(mx, my, x, py - 2, W - 20, 11))
            hover = Component.translatable("murimcraft.smiths_eye.price.hint",
                    String.format(Locale.ROOT, "%.2f", pr.multiplier()));

        // Footer row at y0 + 212, with a one-pixel divider 4 pixels above it.
        int fy = y0 + H - 20;
        g.fill(x0 + 8, fy - 4, x0 + W - 8, fy - 3, 0x806E5A34);
        // The verdict wraps to at most two lines beside the begin button.
        int bw = 110, bx = x0 + W - 10 - bw;
        boolean ready = view.ready();
        // When not ready, reason() is a translation key whose one argument is the flagged
        // condition's name, or an empty string when about() is negative.
        var verdict = ready ? Component.translatable(key("murimcraft.smiths_eye.ready", "ready"))
                : Component.translatable(view.reason(),
                        view.about() < 0 ? "" : Component.translatable(
                                nameKey(ConvergenceCondition.values()[view.about()])));
        // Wrap width is W - 30 - 110 = 262 pixels, leaving room for the begin button.
        var lines = font.split(verdict, W - 30 - bw);
        // A single line is shifted down 3 pixels to sit centred against the 15-pixel button; two
        // lines start 1 pixel up, 9 apart, and any further lines are dropped.
        for (int i = 0; i < lines.size() && i < 2; i++)
            g.text(font, lines.get(i), x, fy + (lines.size() == 1 ? 3 : -1) + i * 9,
                    ready ? 0xFF8FD694 : 0xFFE0A090, false);
        // The button shows a hover state only while it is also clickable.
        boolean over = ready && GuiStyle.inside(mx, my, bx, fy, bw, 15);
        GuiStyle.button(g, font, Component.translatable(key("murimcraft.smiths_eye.begin", "begin")),
                bx, fy, bw, 15, ready, over, p);
        // A pulsing line above the begin button while it is ready.
        if (ready) {
            // The sine argument advances one radian per 0.3 s, a cycle of about 1.9 s, so the
            // line's alpha swings between 0.4 and 0.9.
            float pulse = 0.5f + 0.5f * Mth.sin((System.nanoTime() - opened) / 3.0e8f);
            g.fill(bx - 1, fy - 1, bx + bw + 1, fy,
                    UiFx.alpha(0xFFF2C94C, 0.4f + 0.5f * pulse));
        }
        // Only one tooltip is drawn, from whichever element last set hover, wrapped at 220 pixels.
        if (hover != null) GuiStyle.tooltip(g, font, hover, 220, mx, my);
    }

    /** One condition: light, list number and name, its hint, and its chips; returns its hover text, if any. */
    private Component condition(GuiGraphicsExtractor g, ConvergenceCondition c, int cx, int cy,
                                int cw, int mx, int my, GuiStyle.Palette p) {
        Light light = view.light(c);
        boolean lit = light == Light.LIT;
        boolean paid = light == Light.PAID;
        int colour = lit ? LIT : paid ? PAID : DARK;
        // The condition named in the verdict gets a red edge stripe instead of its light colour.
        boolean flagged = view.about() == c.ordinal();
        g.fill(cx, cy, cx + cw, cy + ROW_H - 2, lit ? 0xFF221C14 : paid ? 0xFF241319 : 0xFF1A151D);
        g.fill(cx, cy, cx + 2, cy + ROW_H - 2, flagged ? 0xFFE0302A : colour);
        // A pulsing halo behind the diamond while the row is lit or paid.
        int lx = cx + 10, ly = cy + 7;
        if (lit || paid) {
            // Adding the ordinal offsets each row's phase, so lit rows do not pulse in step; alpha
            // runs from 0.2 to 1.0.
            float pulse = 0.6f + 0.4f * Mth.sin((System.nanoTime() - opened) / 4.0e8f + c.ordinal());
            g.fill(lx - 5, ly - 5, lx + 6, ly + 6, UiFx.alpha(lit ? LIT_GLOW : PAID_GLOW, pulse));
        }
        GuiStyle.diamond(g, lx, ly, colour);
        var name = Component.literal((c.ordinal() + 1) + ". ")
                .append(Component.translatable(nameKey(c)));
        g.text(font, name, cx + 20, cy + 3, lit ? 0xFFF2DCA0 : paid ? 0xFFF0B0C0 : 0xFFEFE8DA, false);
        // The key comes from the light's enum name in lower case, e.g. PAID reads
        // "murimcraft.smiths_eye.light.paid".
        var state = Component.translatable("murimcraft.smiths_eye.light." + light.name().toLowerCase(Locale.ROOT));
        g.text(font, state, cx + cw - 4 - font.width(state), cy + 3, colour, false);

        Component hover = null;
        // A lit row draws no hint, chips or hover, and mouseClicked skips lit rows too, so the
        // click targets stay in step with what is drawn.
        if (lit) {
            // The lit reading says what the heaven confirms instead of what to give it.
            g.text(font, Component.literal(GuiStyle.fit(font,
                    Component.translatable(nameKey(c) + ".lit").getString(), cw - 24)),
                    cx + 20, cy + 14, 0xFFA69D8F, false);
            return hover;
        }
        // A note from the view replaces the hint: a translation key followed by its
        // arguments, separated by '|'.
        String hint = Component.translatable(nameKey(c) + ".hint").getString();
        if (!view.note(c).isEmpty()) {
            // split takes a regex, hence the escaped pipe: "a.key|3|iron" becomes key "a.key" with
            // string arguments "3" and "iron".
            String[] note = view.note(c).split("\\|");
            hint = Component.translatable(note[0],
                    (Object[]) Arrays.copyOfRange(note, 1, note.length)).getString();
        }
        g.text(font, Component.literal(GuiStyle.fit(font, hint, cw - 24)), cx + 20, cy + 12, 0xFF746C78, false);
        // The hover area covers only the hint line, above the chips.
        if (GuiStyle.inside(mx, my, cx + 20, cy + 10, cw - 24, 10))
            // Hovering the hint shows the canon text and its chapter.
            hover = Component.translatable(nameKey(c) + ".canon").append(Component.literal("\n"))
                    .append(Component.translatable("murimcraft.smiths_eye.chapter",
                            Component.translatable(chapterItem(c))).withStyle(ChatFormatting.GRAY));
        int chipX = cx + 20;
        // The heart row carries a fixed notice on the chip line.
        if (c == ConvergenceCondition.HEART)
            g.text(font, Component.translatable("murimcraft.smiths_eye.heart_never"),
                    chipX, cy + 22, 0xFF8C7A6A, false);
        // Each offering kind allowed for this condition gets a chip sized to its short label plus
        // 8 pixels, laid left to right 4 pixels apart; mouseClicked repeats this walk to hit-test.
        for (var k : Offering.Kind.values()) {
            if (!k.may.contains(c)) continue;
            var label = Component.translatable(offeringKey(k) + ".short");
            int w = font.width(label) + 8;
            // A chip reads as chosen when any current offering of that kind covers this condition.
            boolean chosen = chosen(k, c);
            boolean over = GuiStyle.inside(mx, my, chipX, cy + 21, w, CHIP_H);
            g.fill(chipX, cy + 21, chipX + w, cy + 21 + CHIP_H,
                    chosen ? 0xFF6A1A2A : over ? 0xFF2A2230 : 0xFF120E14);
            g.fill(chipX, cy + 21, chipX + w, cy + 22, chosen ? PAID : over ? 0xFF6E5A34 : 0xFF2E2834);
            g.text(font, label, chipX + 4, cy + 23,
                    chosen ? 0xFFFFE0E6 : over ? 0xFFEFE8DA : 0xFFA69D8F, false);
            if (over) hover = Component.translatable(offeringKey(k)).withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("\n"))
                    .append(Component.translatable(offeringKey(k) + ".desc"));
            chipX += w + 4;
        }
        return hover;
    }

    private boolean chosen(Offering.Kind k, ConvergenceCondition c) {
        // One offering may cover several conditions, so the chip is marked on each row it covers.
        for (var o : view.offerings()) if (o.kind() == k && o.covers().contains(c)) return true;
        return false;
    }

    private static String stages(float s) {
        // Whole values print without a decimal; others print one decimal.
        return s == Math.round(s) ? Integer.toString(Math.round(s))
                : String.format(Locale.ROOT, "%.1f", s);
    }

    private static Component copyWord(int copy) {
        var key = LedgerRules.copyKey(copy);
        // An empty key from the ledger rules yields an empty word in the heading.
        return key.isEmpty() ? Component.empty() : Component.translatable(key);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 is handled here; any other button goes straight to the default screen
        // handling.
        if (event.button() != 1) return super.mouseClicked(event, doubleClick);
        int mx = (int) event.x(), my = (int) event.y();
        // Same origin as the render, using the y0 of the last drawn frame.
        int x = x0 + 10, y = y0 + 14;
        if (!view.targets().isEmpty()
                && GuiStyle.inside(mx, my, x0 + W - 10 - 64, y - 2, 64, 12)) {
            // Pills cycle with wrap-around; the forge steps forward and sends an empty id past the
            // last target.
            send(ConvergencePayloads.Action.TARGET, view.pill()
                    ? nextPill(view.target(), view.targets())
                    : next(view.target(), view.targets()));
            return true;
        }
        int cw = colW();
        for (var c : ConvergenceCondition.values()) {
            // Lit rows draw no chips, so they cannot be clicked.
            if (view.light(c) == Light.LIT) continue;
            int cx = x + (c.ordinal() / 4) * (cw + COL_GAP), cy = rowsTop() + (c.ordinal() % 4) * ROW_H;
            int chipX = cx + 20;
            for (var k : Offering.Kind.values()) {
                if (!k.may.contains(c)) continue;
                int w = font.width(Component.translatable(offeringKey(k) + ".short")) + 8;
                if (GuiStyle.inside(mx, my, chipX, cy + 21, w, CHIP_H)) {
                    // The argument is "kindId:conditionId"; the server decides what to do with it,
                    // and the new view shows the result.
                    send(ConvergencePayloads.Action.OFFER, k.id() + ":" + c.id());
                    return true;
                }
                chipX += w + 4;
            }
        }
        int fy = y0 + H - 20, bw = 110, bx = x0 + W - 10 - bw;
        // Begin is clickable only when the view is ready, matching the enabled state drawn.
        if (view.ready() && GuiStyle.inside(mx, my, bx, fy, bw, 15)) {
            UiFx.confirm();
            // Sent directly rather than through send(), so UiFx.confirm plays instead of UiFx.tab,
            // with an empty argument.
            ClientPacketDistributor.sendToServer(new ConvergencePayloads.Choice(
                    view.pos(), ConvergencePayloads.Action.BEGIN.ordinal(), ""));
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    private void send(ConvergencePayloads.Action action, String arg) {
        UiFx.tab();
        ClientPacketDistributor.sendToServer(new ConvergencePayloads.Choice(
                view.pos(), action.ordinal(), arg));
    }

    /** Cycles through the targets, wrapping around. */
    private static String nextPill(Optional<Identifier> current, List<Identifier> targets) {
        // A missing or unknown current gives -1 and so the first target; with 3 targets, index 2
        // wraps to (2 + 1) % 3 = 0. The caller only calls this with a non-empty list.
        int i = current.map(targets::indexOf).orElse(-1);
        return targets.get((i + 1) % targets.size()).toString();
    }

    /** Steps to the next target; past the last one it returns an empty id. */
    private static String next(Optional<Identifier> current, List<Identifier> targets) {
        // With no current target this returns the first; with 3 targets and the current at index
        // 2, or a current not in the list, it returns "".
        if (current.isEmpty()) return targets.get(0).toString();
        int i = targets.indexOf(current.get());
        return i >= 0 && i + 1 < targets.size() ? targets.get(i + 1).toString() : "";
    }
}
