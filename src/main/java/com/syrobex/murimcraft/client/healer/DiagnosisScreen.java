/*
 * Shows a right-anchored diagnosis card built from a single DiagnosisView snapshot and lets the
 * healer start treatment or dismiss the card. The constructor copies every view field, so the card
 * never changes while it is open; a newer view needs a new screen. Each frame recomputes the card
 * origin, and clicks are tested against that last-drawn origin. Both outcomes reach the server as
 * HealerAction packets: TREAT from a button click and CLOSE from onClose.
 */
package com.syrobex.murimcraft.client.healer;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.healer.DiagnosisView;
import com.syrobex.murimcraft.healer.HealerAction;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The diagnosis card: who arrived, what ails them, how grave, and the mastery required
 * against the healer's own. The "Begin Treatment" button only responds when {@link
 * DiagnosisView#canTreat()}.
 */
public final class DiagnosisScreen extends Screen {
    /**
     * Card width and height in GUI pixels; the draw code and the click test both derive the button
     * rectangle from these.
     */
    private static final int W = 196;
    private static final int H = 188;

    private final String patient;
    private final String bioKey;
    private final String illness;
    private final int severity;
    private final int required;
    private final int mastery;
    private final boolean canTreat;
    /**
     * Translation key for the reason treatment is blocked; empty means no message line is drawn.
     */
    private final String blockKey;

    private int x0, y0;

    DiagnosisScreen(DiagnosisView view) {
        super(Component.translatable("murimcraft.healer.diagnosis"));
        this.patient = view.patient();
        this.bioKey = view.bioKey();
        this.illness = view.illness();
        this.severity = view.severity();
        this.required = view.requiredMastery();
        this.mastery = view.mastery();
        this.canTreat = view.canTreat();
        // A null key is stored as "" so that rendering can test it with isEmpty instead of
        // checking for null.
        this.blockKey = view.blockKey() == null ? "" : view.blockKey();
    }

    @Override
    protected void init() {
        // Anchored to the right edge.
        this.x0 = this.width - W - 12;
        // Only a first placement; extractRenderState overwrites both values with clamped ones
        // every frame.
        this.y0 = (this.height - H) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Tell the server the card was closed.
        ClientPacketDistributor.sendToServer(new HealerAction(HealerAction.Kind.CLOSE));
        super.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, HealerDraw.WASH);
        // Keep the card on-screen on small windows (the anchored right-edge position can go
        // negative once the window is narrower than W).
        this.x0 = Math.max(8, this.width - W - 12);
        // Worked numbers: height 400 gives (400-188)/2 = 106, inside [4, 208], so it stays 106;
        // height 100 gives -44, and both bounds collapse to 4.
        this.y0 = Mth.clamp((this.height - H) / 2, 4, Math.max(4, this.height - H - 4));
        g.fill(x0, y0, x0 + W, y0 + H, HealerDraw.CARD);
        g.outline(x0, y0, W, H, HealerDraw.EDGE);
        g.fill(x0, y0, x0 + W, y0 + 2, HealerDraw.EDGE);

        int y = y0 + 8;
        g.text(this.font, Component.translatable("murimcraft.healer.diagnosis"), x0 + 8, y, HealerDraw.PALE);
        y += 14;
        g.text(this.font, Component.literal(fit(this.patient, W - 16)), x0 + 8, y, 0xFFEFE8DA);
        y += 12;
        g.text(this.font, Component.translatable(this.bioKey), x0 + 8, y, 0xFFA69D8F);
        y += 16;
        g.text(this.font, illnessName(), x0 + 8, y, HealerDraw.EDGE_ON);
        y += 14;
        g.text(this.font, Component.translatable("murimcraft.healer.severity", this.severity), x0 + 8, y, 0xFFEFE8DA);
        y += 12;
        g.text(this.font,
                Component.translatable("murimcraft.healer.mastery", this.required, this.mastery),
                x0 + 8, y, 0xFFEFE8DA);
        y += 18;
        // The blocking reason is drawn only when a key was supplied, in red and cut to the card's
        // inner width.
        if (!this.blockKey.isEmpty()) {
            g.text(this.font, Component.literal(fit(Component.translatable(this.blockKey).getString(), W - 16)),
                    x0 + 8, y, 0xFFE0302A);
        }

        // Begin Treatment button, dimmed when the healer cannot treat.
        int bx = x0 + 8;
        // The button sits 24 px above the card's bottom edge; mouseClicked repeats this rectangle
        // exactly, so the two must change together.
        int by = y0 + H - 24;
        int bw = W - 16;
        int bh = 16;
        // Hover highlight is suppressed when treatment is not allowed, so a disabled button never
        // lights up.
        boolean over = canTreat && GuiStyle.inside(mouseX, mouseY, bx, by, bw, bh);
        g.fill(bx, by, bx + bw, by + bh, canTreat ? (over ? 0xFF3E6A58 : 0xFF2A4A3C) : 0xFF2A2430);
        g.centeredText(this.font, Component.translatable("murimcraft.healer.treat"), bx + bw / 2, by + 4,
                canTreat ? 0xFFEFE8DA : 0xFFA69D8F);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only mouse button 1 acts on the button, and only when canTreat; anything else falls
        // through to the default screen handling.
        if (event.button() != 1 || !canTreat) {
            return super.mouseClicked(event, doubleClick);
        }
        int bx = x0 + 8;
        int by = y0 + H - 24;
        // Uses the x0 and y0 from the last render, so the hit area follows the clamped on-screen
        // position.
        if (GuiStyle.inside((int) event.x(), (int) event.y(), bx, by, W - 16, 16)) {
            ClientPacketDistributor.sendToServer(new HealerAction(HealerAction.Kind.TREAT));
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    private Component illnessName() {
        // An id "ns:path" becomes key "illness.ns.path"; an id with no colon defaults to the
        // murimcraft namespace.
        String path = this.illness.contains(":") ? this.illness.substring(this.illness.indexOf(':') + 1) : this.illness;
        String ns = this.illness.contains(":") ? this.illness.substring(0, this.illness.indexOf(':')) : "murimcraft";
        return Component.translatable("illness." + ns + "." + path);
    }

    private String fit(String text, int widthPx) {
        if (this.font.width(text) <= widthPx) return text;
        String ellipsis = "...";
        while (!text.isEmpty() && this.font.width(text + ellipsis) > widthPx) text = text.substring(0, text.length() - 1);
        return text + ellipsis;
    }
}
