package com.syrobex.murimcraft.client.healer;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.healer.HealerAction;
import com.syrobex.murimcraft.healer.TreatmentView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The treatment table — the healer's presentation of {@link TreatmentView}. The healer and
 * patient sit across the stage under the illness and vitality bars, qi-smoke hangs over the
 * patient until cured, and the hand of diamond cards lies at the foot with names and a
 * tooltip listing each card's effects and costs.
 *
 * <p><b>Right-click</b> flips a card in and out of the turn's selection (at most two), and
 * key 44 commits the selection to the server. Finished phases show a summary and a close
 * hint.
 */
public final class TreatmentScreen extends Screen {

    /** Base scale for card names drawn under the diamonds. */
    private static final float NAME_SCALE = 0.5F;

    private TreatmentView view;
    /**
     * Holds hand indices, not card ids, so it is cleared whenever a new view replaces the hand.
     */
    private final List<Integer> picked = new ArrayList<>();

    // Layout, recomputed every frame from the screen size.
    private int x0, y0, stageW, stageH;

    TreatmentScreen(TreatmentView view) {
        super(Component.translatable("murimcraft.healer.title"));
        this.view = view;
    }

    void show(TreatmentView view) {
        this.view = view;
        this.picked.clear();
    }

    @Override
    protected void init() {
        layout();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Tell the server the table was closed.
        ClientPacketDistributor.sendToServer(new HealerAction(HealerAction.Kind.CLOSE));
        super.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Layout is recomputed every frame, so a window resize takes effect without re-running
        // init.
        layout();
        g.fill(0, 0, this.width, this.height, 0xC010141C);
        // Stage panel.
        g.fill(x0, y0, x0 + stageW, y0 + stageH, 0xF012161E);
        g.outline(x0, y0, stageW, stageH, HealerDraw.EDGE);

        header(g);
        scene(g);
        if ("play".equals(view.phase())) {
            hand(g, mouseX, mouseY);
        } else {
            ending(g);
        }
        if (view.notice() != null && !view.notice().isEmpty()) {
            Component notice = Component.translatable(view.notice());
            g.centeredText(this.font, notice, x0 + stageW / 2, y0 + 46, 0xFFE0302A);
        }
    }

    // ───── header: names, turn and the two bars ─────

    private void header(GuiGraphicsExtractor g) {
        // Patient name on the left, turn counter on the right; the bar readouts sit below.
        Component name =
                Component.translatable("murimcraft.healer.patient", view.patient().isEmpty() ? "—" : view.patient());
        g.text(this.font, name, x0 + 8, y0 + 6, 0xFFEFE8DA);
        String turn = Component.translatable("murimcraft.healer.turn", view.turn(), view.maxTurns()).getString();
        g.text(this.font, Component.literal(turn), x0 + stageW - 8 - this.font.width(turn), y0 + 6, 0xFFA69D8F);

        int gutter = 10; // the gap between the two halves' bars and numbers
        int left = x0 + 8;
        int right = x0 + stageW / 2 + gutter;
        // Each bar fills half the stage minus the gutter, but is never narrower than 40 px.
        // Example: stageW 420 gives 210 - 8 - 10 = 192.
        int barW = Math.max(40, stageW / 2 - 8 - gutter);
        int labelY = y0 + 16;
        int barY = y0 + 26;
        Component ill =
                Component.translatable("murimcraft.healer.bar.illness", view.illnessHp(), view.illnessMax());
        Component vit =
                Component.translatable("murimcraft.healer.bar.vitality", view.vitality(), view.vitalityMax());
        g.text(this.font, Component.literal(fit(ill.getString(), barW)), left, labelY, 0xFFFF8A84);
        g.text(this.font, Component.literal(fit(vit.getString(), barW)), right, labelY, 0xFF8ED4AE);

        // A maximum of zero or less draws an empty bar instead of dividing by zero.
        float hp = view.illnessMax() <= 0 ? 0F : (float) view.illnessHp() / view.illnessMax();
        float vitality = view.vitalityMax() <= 0 ? 0F : (float) view.vitality() / view.vitalityMax();
        GuiStyle.bar(g, left, barY, barW, 4, hp, 0xFFE0302A, 0xFFFF8A84, 0x0);
        GuiStyle.bar(g, right, barY, barW, 4, vitality, 0xFF3E8A62, 0xFF8ED4AE, 0x0);

        if (!view.intent().isEmpty() && "play".equals(view.phase())) {
            String intent = Component.translatable("intent.murimcraft." + view.intent()).getString();
            g.text(this.font, Component.literal(fit(intent, stageW - 16)), x0 + 8, y0 + 34, 0xFFE8D48A);
        }
    }

    // ───── scene: the two sprites and the smoke ─────

    private void scene(GuiGraphicsExtractor g) {
        // Ground line; the sprites sit on it, higher up while the hand is shown.
        int ground = y0 + stageH - (("play".equals(view.phase())) ? 78 : 48);
        g.fill(x0 + 16, ground, x0 + stageW - 16, ground + 2, 0xFF2A3444);

        int healerX = x0 + stageW / 2 - 70;
        int patientX = x0 + stageW / 2 + 28;
        HealerDraw.seated(g, healerX, ground, HealerDraw.ROBE, HealerDraw.SKIN);
        HealerDraw.seated(g, patientX, ground, HealerDraw.PATIENT, 0xFFD5DDE6);

        boolean cured = "cured".equals(view.phase());
        if (!cured) {
            // Smoke over the patient until cured; thinner once the patient has worsened.
            float phase = (System.nanoTime() % 2_400_000_000L) / 2_400_000_000F;
            HealerDraw.smoke(g, patientX + 6, ground - 36, phase, "worsened".equals(view.phase()));
        }
    }

    // ───── the hand of cards along the foot ─────

    private void hand(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        List<TreatmentView.CardView> cards = view.hand();
        int n = cards.size();
        if (n == 0) {
            g.centeredText(this.font, Component.translatable("murimcraft.healer.hand.empty"),
                    x0 + stageW / 2, y0 + stageH - 36, 0xFFA69D8F);
            return;
        }
        int r = 15; // diamond radius
        int gap = 36;
        // Centres n cards of 36 px pitch on the stage. Example: n = 3 places cards at centre - 36,
        // centre, centre + 36.
        int row = x0 + stageW / 2 - (n * gap) / 2 + gap / 2;
        int cy = y0 + stageH - 46;
        for (int i = 0; i < n; i++) {
            TreatmentView.CardView card = cards.get(i);
            int cx = row + i * gap;
            boolean on = picked.contains(i);
            int edge = on ? HealerDraw.EDGE_ON
                    : (card.affordable() ? HealerDraw.EDGE : 0xFF5A4038);
            int fill = card.affordable() ? (on ? 0xFF3A4A34 : HealerDraw.TILE) : HealerDraw.TILE_DIM;
            // The name plate counts as part of the card: hovering it reads the card too.
            int nameTop = cy + r + 2;
            // Hover also covers the name plate below the tile, but cardAt tests only the diamond
            // square, so clicking the name does not select the card.
            boolean over = GuiStyle.inside(mouseX, mouseY, cx - r, cy - r, r * 2, r * 2)
                    || GuiStyle.inside(mouseX, mouseY, cx - gap / 2, nameTop, gap, 12);
            if (over) edge = HealerDraw.EDGE_ON;
            HealerDraw.diamond(g, cx, cy, r, fill, edge);
            String mark = mark(card);
            g.centeredText(this.font, Component.literal(mark), cx, cy - 4, 0xFFEFE8DA);
            // The card's name below the tile.
            drawName(g, cardName(card.id()).getString(), cx, nameTop, gap - 2);
            if (over) tooltip(g, card, mouseX, mouseY);
        }

        // Selection count and the qi readout.
        String hint = Component.translatable("murimcraft.healer.selected", picked.size()).getString();
        g.text(this.font, Component.literal(hint), x0 + 8, y0 + stageH - 12, 0xFFA69D8F);
        String qi = Component.translatable("murimcraft.healer.qi", trim(view.qi())).getString();
        g.text(this.font, Component.literal(qi), x0 + stageW - 8 - this.font.width(qi), y0 + stageH - 12, 0xFFC9B6FF);
    }

    // ───── ending moments: the summary ─────

    private void ending(GuiGraphicsExtractor g) {
        boolean cured = "cured".equals(view.phase());
        Component title =
                Component.translatable(cured ? "murimcraft.healer.win" : "murimcraft.healer.lose");
        g.centeredText(this.font, title, x0 + stageW / 2, y0 + 44, cured ? 0xFF8ED4AE : 0xFFE0302A);
        int y = y0 + 60;
        if (cured && view.merit()) {
            g.centeredText(this.font, Component.translatable("murimcraft.healer.merit"), x0 + stageW / 2, y, 0xFFEFE8DA);
            y += 12;
        }
        if (cured && view.grateful()) {
            g.centeredText(this.font, Component.translatable("murimcraft.healer.grateful"), x0 + stageW / 2, y, 0xFFEFE8DA);
            y += 12;
        }
        if (cured && view.page()) {
            g.centeredText(this.font, Component.translatable("murimcraft.healer.page"), x0 + stageW / 2, y, 0xFFE8D48A);
            y += 12;
        }
        g.centeredText(this.font, Component.translatable("murimcraft.healer.standing"), x0 + stageW / 2, y, 0xFFA69D8F);
        g.centeredText(this.font, Component.translatable("murimcraft.healer.close"), x0 + stageW / 2, y0 + stageH - 16, 0xFFA69D8F);
    }

    // ───── input: right-click toggles, key 44 plays ─────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!"play".equals(view.phase()) || event.button() != 1) {
            return super.mouseClicked(event, doubleClick);
        }
        int index = cardAt((int) event.x(), (int) event.y());
        if (index < 0) return super.mouseClicked(event, doubleClick);
        // Clicking toggles a card off; a third card is ignored once two are picked, and the click
        // is still consumed.
        if (picked.contains(index)) {
            picked.remove(Integer.valueOf(index));
        } else if (picked.size() < 2) {
            picked.add(index);
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if ("play".equals(view.phase()) && event.key() == 44 && !picked.isEmpty()) {
            List<String> ids = new ArrayList<>();
            for (int index : picked) {
                // The index is re-checked against the current hand, and nothing is sent if no
                // picked index is still valid.
                if (index >= 0 && index < view.hand().size()) ids.add(view.hand().get(index).id());
            }
            if (!ids.isEmpty()) {
                ClientPacketDistributor.sendToServer(new HealerAction(HealerAction.Kind.PLAY, ids));
            }
            // Key 44 is consumed during play when a selection exists, even if no packet ends up
            // being sent.
            return true;
        }
        return super.keyPressed(event);
    }

    /** The hand index under the cursor, or -1. Tests each diamond's bounding square. */
    private int cardAt(int mx, int my) {
        List<TreatmentView.CardView> cards = view.hand();
        int n = cards.size();
        if (n == 0) return -1;
        int r = 15;
        int gap = 36;
        // Must match the geometry in hand(), or clicks land on the wrong card.
        int row = x0 + stageW / 2 - (n * gap) / 2 + gap / 2;
        int cy = y0 + stageH - 46;
        for (int i = 0; i < n; i++) {
            int cx = row + i * gap;
            if (GuiStyle.inside(mx, my, cx - r, cy - r, r * 2, r * 2)) return i;
        }
        return -1;
    }

    // ───── geometry + labels ─────

    private void layout() {
        // A small margin, with the stage size clamped between fixed bounds.
        this.stageW = Math.min(420, Math.max(200, this.width - 8));
        this.stageH = Math.min(230, Math.max(160, this.height - 8));
        this.x0 = (this.width - stageW) / 2;
        // y0 is clamped to 0 or more, so a window shorter than the stage pins the stage to the
        // top.
        this.y0 = Mth.clamp((this.height - stageH) / 2, 0, Math.max(0, this.height - stageH));
    }

    /** The text stamped on a diamond: damage, heal or shield value, or a dot when none. */
    private static String mark(TreatmentView.CardView card) {
        // Only the first positive value is shown, in this order: damage, then heal, then shield.
        if (card.damage() > 0) return Integer.toString(card.damage());
        if (card.heal() > 0) return "+" + card.heal();
        if (card.shield() > 0) return Integer.toString(card.shield());
        return "·";
    }

    /**
     * Draw a card's name at {@link #NAME_SCALE}, each (wrapped) line centred on {@code cx}
     * starting at {@code y}, at most two lines. The wrap width is pre-divided by the scale; a
     * line that still exceeds it (a single very long word) is shrunk to fit.
     */
    private void drawName(GuiGraphicsExtractor g, String name, int cx, int y, int widthPx) {
        // The wrap runs in unscaled font units; at scale 0.5 a 34 px plate allows 68 units per
        // line.
        List<String> lines = wrap(name, Math.max(1, Math.round(widthPx / NAME_SCALE)));
        if (lines.size() > 2) lines = lines.subList(0, 2); // cap at two lines
        float scale = NAME_SCALE;
        for (String line : lines) {
            int w = this.font.width(line);
            // A line still too wide at 0.5 lowers the scale for all lines, so the lines stay a
            // uniform size.
            if (w > 0 && w * scale > widthPx) scale = widthPx / (float) w;
        }
        // Line step is never under 5 px. Example: line height 9 at 0.5 rounds to 5.
        int step = Math.max(5, Math.round(this.font.lineHeight * scale));
        for (int i = 0; i < lines.size(); i++) {
            // Scale about the line's anchor point.
            g.pose().pushMatrix();
            g.pose().translate(cx, y + i * step);
            g.pose().scale(scale, scale);
            g.centeredText(this.font, Component.literal(lines.get(i)), 0, 0, 0xFFEFE8DA);
            g.pose().popMatrix();
        }
    }

    /** Tooltip for a hovered card: its name, then its effects and costs. */
    private void tooltip(GuiGraphicsExtractor g, TreatmentView.CardView card, int mx, int my) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.add(cardName(card.id()).getVisualOrderText());
        if (card.damage() > 0) lines.add(Component.translatable("murimcraft.healer.card.damage", card.damage()).getVisualOrderText());
        if (card.heal() > 0) lines.add(Component.translatable("murimcraft.healer.card.heal", card.heal()).getVisualOrderText());
        if (card.shield() > 0) lines.add(Component.translatable("murimcraft.healer.card.shield", card.shield()).getVisualOrderText());
        if (card.qiYears() > 0) lines.add(Component.translatable("murimcraft.healer.card.qi", trim(card.qiYears())).getVisualOrderText());
        if (card.hpPenalty() > 0) lines.add(Component.translatable("murimcraft.healer.card.hp", trim(card.hpPenalty())).getVisualOrderText());
        g.setTooltipForNextFrame(this.font, lines, mx, my);
    }

    /** Greedy word wrap against a width budget, in the same pixel units font.width uses. */
    private List<String> wrap(String text, int unscaledWidth) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            if (word.isEmpty()) continue;
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && this.font.width(next) > unscaledWidth) {
                lines.add(line);
                line = word;
            } else {
                line = next;
            }
        }
        if (!line.isEmpty()) lines.add(line);
        // Blank or all-space text still yields one line, the text itself, so callers never get an
        // empty list.
        if (lines.isEmpty()) lines.add(text);
        return lines;
    }

    private static Component cardName(String id) {
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        String ns = id.contains(":") ? id.substring(0, id.indexOf(':')) : "murimcraft";
        return Component.translatable("card." + ns + "." + path);
    }

    private String fit(String text, int widthPx) {
        if (this.font.width(text) <= widthPx) return text;
        while (!text.isEmpty() && this.font.width(text) > widthPx) text = text.substring(0, text.length() - 1);
        return text;
    }

    private static String trim(float years) {
        // Values within 0.05 of a whole number print as integers. Example: 2.96 gives "3", and 2.5
        // gives "2.5".
        if (Math.abs(years - Math.round(years)) < 0.05f) return Integer.toString(Math.round(years));
        return String.format(Locale.ROOT, "%.1f", years);
    }

}
