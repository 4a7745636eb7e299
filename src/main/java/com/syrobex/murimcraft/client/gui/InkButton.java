package com.syrobex.murimcraft.client.gui;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A {@link Button} that wears the mod's ink and lacquer. Hover, active and selection are
 * read live each frame.
 *
 * Two faces. {@link #button} is the small action, drawn by {@link GuiStyle#button}.
 * {@link #entry} is the wide row: lacquer with a light edge on the left when selected, the
 * well otherwise (lifted on hover), and a small rivet at the right as the selected sign.
 */
public final class InkButton extends Button {

    private final Supplier<GuiStyle.Palette> palette;
    private final BooleanSupplier selected;
    private final boolean entry;

    private InkButton(int x, int y, int w, int h, Component label,
                      OnPress onPress, Supplier<GuiStyle.Palette> palette, BooleanSupplier selected, boolean entry) {
        super(x, y, w, h, label, onPress, Button.DEFAULT_NARRATION);
        this.palette = palette;
        this.selected = selected;
        this.entry = entry;
    }

    public static InkButton button(int x, int y, int w, int h, Component label,
                                   OnPress onPress, Supplier<GuiStyle.Palette> palette) {
        return new InkButton(x, y, w, h, label, onPress, palette, () -> false, false);
    }

    public static InkButton entry(int x, int y, int w, int h, Component label, OnPress onPress,
                                  Supplier<GuiStyle.Palette> palette, BooleanSupplier selected) {
        return new InkButton(x, y, w, h, label, onPress, palette, selected, true);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        GuiStyle.Palette p = palette.get();
        // A disabled button shows no hover, even when it has focus.
        boolean hot = isHoveredOrFocused() && active;
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        if (!entry) {
            GuiStyle.button(g, font, getMessage(), x, y, w, h, active, hot, p);
            return;
        }
        // Selection is read each frame, so a row follows state changes without being rebuilt.
        boolean on = selected.getAsBoolean();
        g.fill(x, y, x + w, y + h, GuiStyle.OUTLINE);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1,
            on ? GuiStyle.lacquer(p) : hot ? GuiStyle.WELL_HOVER : GuiStyle.WELL);
        if (on) {
            g.fill(x + 1, y + 1, x + w - 1, y + 2, p.mid());
            // The 2px light edge on the left marks the selected row, over the lacquer fill.
            g.fill(x + 1, y + 1, x + 3, y + h - 1, p.light());
        }
        // 14px is taken off the width: 7px on the left for the label inset and room at the right
        // for the rivet.
        String label = GuiStyle.fit(font, getMessage().getString(), w - 14);
        g.text(font, Component.literal(label), x + 7, y + (h - 8) / 2,
            on ? GuiStyle.GOLD_LIGHT : hot ? GuiStyle.TEXT : GuiStyle.TEXT_DIM, false);
        // The rivet is centred 6px in from the right edge, inside the room the label leaves.
        if (on) GuiStyle.diamond(g, x + w - 6, y + h / 2, GuiStyle.GOLD);
    }
}
