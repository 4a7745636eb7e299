/*
 * Shows a form for a given name to go with the Tang clan, opened either by the server's Open
 * payload or by openForCapture with a starting name and an optional error key. The player types
 * into a box that accepts only letters and spaces, then submits the text to the server or closes
 * the form, which sends a dismissal. A static generation counter numbers each form so that only
 * the newest one can report a dismissal. The take button's bounds are written out twice, once for
 * clicks and once for drawing.
 */
package com.syrobex.murimcraft.client.tang;

import com.syrobex.murimcraft.client.gui.FilteredEditBox;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.tang.TangClan;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/** Asks for a given name to go with the Tang clan name; the field takes only Latin letters and spaces, and the
    answer or the dismissal is sent to the server. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class TangNameScreen extends Screen {
    private static final int W = 240;
    private static final int H = 148;

    /**
     * This is a translation key drawn in red under the field, and an empty string draws nothing.
     */
    private final String error;
    private FilteredEditBox given;
    /**
     * This is the starting text for the field, read only by the first init, because later inits
     * carry over the box's current value.
     */
    private String typed;
    /** Stale-close guard: closing an older name form must not cancel a newer prompt; only the newest form's
        close reaches the server. */
    private final int opened;
    /**
     * Each constructor bumps this counter, so it always equals the opened number of the most
     * recently created form.
     */
    private static int generation;
    /**
     * submit sets this once, so a second submit or a later close sends nothing more.
     */
    private boolean submitted;
    private int x0;
    private int y0;

    public static void openForCapture() {
        Minecraft.getInstance().gui.setScreen(new TangNameScreen("Wu", ""));
    }

    TangNameScreen(String given, String error) {
        super(Component.translatable("murimcraft.tang.name.title"));
        this.typed = given == null ? "" : given;
        this.error = error == null ? "" : error;
        this.opened = ++generation;
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // The handler passes the screen change to the client thread through execute, and setScreen
        // replaces whatever screen is open.
        event.register(TangClan.Open.TYPE, (open, ctx) -> Minecraft.getInstance().execute(
                () -> Minecraft.getInstance().gui.setScreen(new TangNameScreen(open.given(), open.error()))));
    }

    @Override
    protected void init() {
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // init runs again when the window is resized, so the old box's text is read back before
        // the box is rebuilt, while the first init uses the constructor's text.
        String keep = given == null ? typed : given.getValue();
        given = new FilteredEditBox(font, x0 + 58, y0 + 78, 170, 14, Component.translatable("murimcraft.tang.name.field"));
        given.setMaxLength(40);
        // The filter accepts only text made of ASCII letters and spaces, and the length is capped
        // at 40 above.
        given.setFilter(s -> s.chars().allMatch(c -> c == ' ' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'));
        given.setHint(Component.translatable("murimcraft.tang.name.hint"));
        given.setValue(keep);
        addRenderableWidget(given);
        setInitialFocus(given);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Closing the form without submitting tells the server the prompt was dismissed. */
    @Override
    public void onClose() {
        // Both conditions must hold: nothing was submitted, and no form has been constructed since
        // this one.
        if (!submitted && opened == generation)
            ClientPacketDistributor.sendToServer(TangClan.Close.INSTANCE);
        super.onClose();
    }

    private void submit() {
        // This guard stops the key and the mouse from both submitting the same form.
        if (submitted) return;
        submitted = true;
        ClientPacketDistributor.sendToServer(new TangClan.Submit(given.getValue()));
        Minecraft.getInstance().gui.setScreen(null);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Either key code submits whatever is in the field, even when it is empty, and any other
        // key falls through to the screen's default handling.
        if (event.key() == 40 || event.key() == 88 /* X */) {
            submit();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // These bounds must match the button drawn in extractRenderState, or the clickable area
        // and the drawn button drift apart.
        int x = x0 + 58, y = y0 + H - 28, w = 170, h = 16;
        if (event.button() == 1 && GuiStyle.inside((int) event.x(), (int) event.y(), x, y, w, h)) {
            submit();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        var palette = GuiStyle.palette(Optional.of(TangClan.SECT));
        GuiStyle.frame(graphics, x0, y0, W, H, palette);
        GuiStyle.plaque(graphics, font, Component.translatable("murimcraft.tang.name.title"), x0, W, y0, palette);
        int y = y0 + 16;
        // Body text wraps to the panel width less 16 pixels, and each line sits 10 pixels below
        // the one before, starting at y0 + 16.
        for (FormattedCharSequence line : font.split(Component.translatable("murimcraft.tang.name.body"), W - 16)) {
            graphics.text(font, line, x0 + 8, y, 0xFFEFE8DA, false);
            y += 10;
        }
        graphics.text(font, Component.literal("Tang"), x0 + 12, y0 + 81, palette.light(), false);
        if (!error.isEmpty()) {
            var message = Component.translatable(error);
            graphics.text(font, message, x0 + 12, y0 + H - 44, 0xFFE0302A, false);
        }
        int x = x0 + 58, y2 = y0 + H - 28, w = 170, h = 16;
        boolean hover = GuiStyle.inside(mouseX, mouseY, x, y2, w, h);
        GuiStyle.button(graphics, font, Component.translatable("murimcraft.tang.name.take"), x, y2, w, h, true, hover, palette);
    }
}
