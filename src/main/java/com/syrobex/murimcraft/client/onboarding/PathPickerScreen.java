/*
 * Opens when the server sends FirstQuest.Open, which is registered as a client payload and turned
 * into a new screen on the client thread. The screen draws a centred panel with one row per
 * offered path: a colour well and strip, the translated path name coloured by whether it is closed
 * or already chosen, and on the right its alignment plus the rounded distance to its gate. The
 * panel's corner is worked out while drawing and reused by click handling, so a click is
 * hit-tested against the rows as last drawn. Clicking an open row sends FirstQuest.Pick with the
 * guide's entity id and closes the screen.
 */
package com.syrobex.murimcraft.client.onboarding;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.onboarding.FirstQuest;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * The first guide's path picker ({@link FirstQuest.Open}): one row per path he offers, with its
 * alignment and the way to its gate; clicking an open row sends the pick back
 * ({@link FirstQuest.Pick}).
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class PathPickerScreen extends Screen {
    /**
     * Panel width; the rows and their hit boxes are inset 8 pixels on each side.
     */
    private static final int W = 260;
    /**
     * Row pitch; each row's well is ROW - 4 high, leaving a 4-pixel gap between rows.
     */
    private static final int ROW = 22;

    /** The guide the picker was opened by. */
    private final int entity;
    /** The path already chosen, or empty. */
    private final String current;
    /**
     * List.copyOf gives an unmodifiable copy, so the rows stay as sent while the screen is open.
     */
    private final List<FirstQuest.Entry> entries;
    /**
     * The panel's top-left, set each frame by extractRenderState and read by mouseClicked and
     * rowY.
     */
    private int x0;
    private int y0;

    PathPickerScreen(FirstQuest.Open open) {
        super(Component.translatable("murimcraft.first_guide.title"));
        this.entity = open.entity();
        this.current = open.current();
        this.entries = List.copyOf(open.entries());
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // The payload handler hands the work to the client thread before replacing the screen.
        event.register(FirstQuest.Open.TYPE, (open, ctx) -> Minecraft.getInstance().execute(
                () -> Minecraft.getInstance().gui.setScreen(new PathPickerScreen(open))));
    }

    private int height() {
        // Title room, one row per path and a bottom margin: three paths make 30 + 66 + 8 = 104
        // pixels.
        return 30 + entries.size() * ROW + 8;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the picker is open.
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (int i = 0; i < entries.size(); i++) {
            FirstQuest.Entry e = entries.get(i);
            // Closed rows take no clicks; the first open row under the pointer sends the guide's
            // entity id with that path's id.
            if (!e.closed() && GuiStyle.inside((int) event.x(), (int) event.y(), x0 + 8, rowY(i), W - 16, ROW - 4)) {
                ClientPacketDistributor.sendToServer(new FirstQuest.Pick(entity, e.id()));
                Minecraft.getInstance().gui.setScreen(null);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    private int rowY(int i) {
        // The first row starts 26 pixels below the panel's top.
        return y0 + 26 + i * ROW;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int h = height();
        x0 = (width - W) / 2;
        y0 = (height - h) / 2;
        var palette = GuiStyle.palette(Optional.empty());
        GuiStyle.frame(graphics, x0, y0, W, h, palette);
        GuiStyle.plaque(graphics, font, getTitle(), x0, W, y0, palette);
        var player = Minecraft.getInstance().player;
        for (int i = 0; i < entries.size(); i++) {
            FirstQuest.Entry e = entries.get(i);
            int y = rowY(i);
            boolean hover = !e.closed() && GuiStyle.inside(mouseX, mouseY, x0 + 8, y, W - 16, ROW - 4);
            // The alpha byte is forced to opaque whatever the path colour's top byte holds.
            GuiStyle.well(graphics, x0 + 8, y, W - 16, ROW - 4, 0xFF000000 | e.colour(), hover);
            graphics.fill(x0 + 10, y + 2, x0 + 13, y + ROW - 6, 0xFF000000 | e.colour());
            Component name = Component.translatable("sect.murimcraft." + e.id());
            // Closed paths are muted, the already chosen one is gold, and the rest use the plain
            // text colour.
            int colour = e.closed() ? GuiStyle.TEXT_MUTED : e.id().equals(current) ? GuiStyle.GOLD_LIGHT : GuiStyle.TEXT;
            graphics.text(font, name, x0 + 18, y + 5, colour, false);
            // The alignment, then the distance to the gate, or that the gate is closed.
            String right = Component.translatable("murimcraft.align." + e.align()).getString();
            if (e.closed()) {
                right = Component.translatable("murimcraft.first_guide.closed_row").getString();
            } else if (player != null) {
                // Horizontal distance from the player to the centre of the gate block, rounded: a
                // gate at x 100, z 0 seen from x 0.5, z 0 reads "100m".
                right += "  " + Math.round(Math.hypot(e.x() + 0.5 - player.getX(), e.z() + 0.5 - player.getZ())) + "m";
            }
            // Right-aligned, ending 12 pixels in from the panel's right edge.
            graphics.text(font, Component.literal(right), x0 + W - 12 - font.width(right), y + 5, GuiStyle.TEXT_DIM, false);
        }
    }
}
