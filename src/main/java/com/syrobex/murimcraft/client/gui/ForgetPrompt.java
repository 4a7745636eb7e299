package com.syrobex.murimcraft.client.gui;

import com.syrobex.murimcraft.net.ForgetTechnique;
import com.syrobex.murimcraft.net.LeaveSect;
import com.syrobex.murimcraft.net.MethodSwitch;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

// A styled confirmation prompt drawn over a screen whose backdrop the caller has already painted.
//
// One prompt serves forgetting a technique or art, leaving a sect, and choosing a purge track. They
// differ only in what they send, so each sender is a field; a prompt may carry a second answer.
public final class ForgetPrompt {
    /**
     * Prompt width; body lines wrap at W - 16 to leave an 8-pixel margin on each side.
     */
    public static final int W = 196;
    private static final int DANGER = 0xFF8E2B2B;
    private static final int DANGER_LIGHT = 0xFFD86A5A;
    public static final int BUTTON_W = 70;
    public static final int BUTTON_H = 14;
    public static final int FORGET_W = 52;
    public static final int FORGET_H = 13;
    private final Runnable send;
    /**
     * Both second-answer fields are either set together by purge() or left null together; the
     * layout keys off second and the click handling off sendSecond.
     */
    private final @org.jspecify.annotations.Nullable Runnable sendSecond;
    private final @org.jspecify.annotations.Nullable Component second;
    private final Component confirm;
    private final Component cancel;
    private final Component title;
    private final List<Component> lines;

    private int x;
    private int y;
    private int h;

    /**
     * Forgetting a technique and forgetting an art send the same packet and differ only in the
     * confirm label.
     */
    public ForgetPrompt(Identifier id, ForgetTechnique.Kind kind, Component title, List<Component> lines) {
        this(() -> ClientPacketDistributor.sendToServer(new ForgetTechnique(id, kind)),
            Component.translatable(kind == ForgetTechnique.Kind.TECHNIQUE
                ? "murimcraft.intro.forget.confirm" : "murimcraft.intro.forget.art_button"),
            Component.translatable("murimcraft.intro.forget.keep"), title, lines);
    }

    /** Prompt for leaving the current sect. */
    public static ForgetPrompt leave(Component title, List<Component> lines) {
        return new ForgetPrompt(() -> ClientPacketDistributor.sendToServer(LeaveSect.INSTANCE),
            Component.translatable("murimcraft.intro.sect.leave.button"),
            Component.translatable("murimcraft.intro.sect.leave.stay"), title, lines);
    }

    /** Prompt offering a fast or a slow purge of the given method. */
    public static ForgetPrompt purge(Identifier method, Component title, List<Component> lines) {
        return new ForgetPrompt(
            () -> ClientPacketDistributor.sendToServer(
                new MethodSwitch(method, MethodSwitch.Purge.FAST)),
            Component.translatable("murimcraft.qi.purge.fast"),
            () -> ClientPacketDistributor.sendToServer(
                new MethodSwitch(method, MethodSwitch.Purge.SLOW)),
            Component.translatable("murimcraft.qi.purge.slow"),
            Component.translatable("murimcraft.intro.forget.keep"), title, lines);
    }

    private ForgetPrompt(Runnable send, Component confirm, Component cancel, Component title, List<Component> lines) {
        this(send, confirm, null, null, cancel, title, lines);
    }

    private ForgetPrompt(Runnable send, Component confirm, @org.jspecify.annotations.Nullable Runnable sendSecond,
                         @org.jspecify.annotations.Nullable Component second,
                         Component cancel, Component title, List<Component> lines) {
        this.send = send;
        this.confirm = confirm;
        this.sendSecond = sendSecond;
        this.second = second;
        this.cancel = cancel;
        this.title = title;
        this.lines = lines;
    }

    /** A small prompt-style button with a danger stripe along its top edge when enabled. */
    public static void button(GuiGraphicsExtractor g, Font font, Component label, int x, int y,
                              boolean enabled, boolean hover, GuiStyle.Palette p) {
        GuiStyle.button(g, font, label, x, y, FORGET_W, FORGET_H, enabled, hover, p);
        if (enabled) g.fill(x + 1, y + 1, x + FORGET_W - 1, y + 2, hover ? DANGER_LIGHT : DANGER);
    }

    /** Dims the whole screen and lays the framed prompt, centred, on top. */
    public void render(GuiGraphicsExtractor g, int screenW, int screenH, int mx, int my, GuiStyle.Palette p) {
        Font font = Minecraft.getInstance().font;
        // A translucent fill dims the backdrop the caller already painted.
        g.fill(0, 0, screenW, screenH, 0xA0050407);

        List<FormattedCharSequence> body = new ArrayList<>();
        for (Component l : lines) body.addAll(font.split(l, W - 16));
        // Height is 26 for the header, 8 for padding, 10 for each wrapped line, 14 for the button
        // row and an 8-pixel bottom margin; x, y and h are stored here so clicked() uses the same
        // layout.
        h = 26 + 8 + body.size() * 10 + BUTTON_H + 8;
        x = (screenW - W) / 2;
        y = (screenH - h) / 2;

        GuiStyle.panel(g, x, y, W, h, p);
        // A one-pixel danger stripe inside the top edge of the frame.
        g.fill(x + 1, y + 1, x + W - 1, y + 2, DANGER);

        GuiStyle.header(g, font, title, x + 8, y + 8, W - 16, p);

        int ly = y + 24;
        for (FormattedCharSequence l : body) { g.text(font, l, x + 8, ly, 0xFFEFE8DA, false); ly += 10; }

        // The button row sits 8 pixels above the bottom edge.
        int by = y + h - BUTTON_H - 8;
        boolean overForget = GuiStyle.inside(mx, my, forgetX(), by, bw(), BUTTON_H);
        GuiStyle.button(g, font, confirm, forgetX(), by, bw(), BUTTON_H, true, overForget, p);
        g.fill(forgetX() + 1, by + 1, forgetX() + bw() - 1, by + 2, overForget ? DANGER_LIGHT : DANGER);
        if (second != null) {
            boolean overSecond = GuiStyle.inside(mx, my, secondX(), by, bw(), BUTTON_H);
            GuiStyle.button(g, font, second, secondX(), by, bw(), BUTTON_H, true, overSecond, p);
            g.fill(secondX() + 1, by + 1, secondX() + bw() - 1, by + 2, overSecond ? DANGER_LIGHT : DANGER);
        }
        GuiStyle.button(g, font, cancel, keepX(), by, bw(), BUTTON_H, true,
            GuiStyle.inside(mx, my, keepX(), by, bw(), BUTTON_H), p);
    }

    // With a second answer, three buttons share the row.
    private int bw() { return second == null ? BUTTON_W : (W - 16 - 2 * 4) / 3; }

    /**
     * With two buttons they sit on either side of the centre, 4 pixels from it.
     */
    private int forgetX() { return second == null ? x + W / 2 - BUTTON_W - 4 : x + 8; }

    private int secondX() { return x + 8 + bw() + 4; }

    private int keepX() { return second == null ? x + W / 2 + 4 : x + 8 + 2 * (bw() + 4); }

    /** Whether the prompt stays open after an input. */
    public enum Outcome { OPEN, CLOSED }

    /**
     * Only valid after render() has run, because it reads the x, y and h stored there.
     */
    public Outcome clicked(int mx, int my) {
        int by = y + h - BUTTON_H - 8;
        if (GuiStyle.inside(mx, my, forgetX(), by, bw(), BUTTON_H)) {
            confirm();
            return Outcome.CLOSED;
        }
        if (sendSecond != null && GuiStyle.inside(mx, my, secondX(), by, bw(), BUTTON_H)) {
            sendSecond.run();
            UiFx.confirm();
            return Outcome.CLOSED;
        }
        if (GuiStyle.inside(mx, my, keepX(), by, bw(), BUTTON_H)
            || !GuiStyle.inside(mx, my, x, y, W, h)) {
            UiFx.tab();
            return Outcome.CLOSED;
        }
        return Outcome.OPEN;
    }

    /** Keyboard use matches mouse use — a single confirming answer responds to enter. */
    public Outcome key(int key) {
        // These key numbers are compared as given; any other key leaves the prompt open.
        if (sendSecond == null && (key == 40 || key == 88)) {   // Enter / keypad Enter confirms when there is only one answer
            confirm();
            return Outcome.CLOSED;
        }
        if (key == 41) { UiFx.tab(); return Outcome.CLOSED; }   // Escape backs out
        return Outcome.OPEN;
    }

    private void confirm() {
        send.run();
        UiFx.confirm();
    }
}
