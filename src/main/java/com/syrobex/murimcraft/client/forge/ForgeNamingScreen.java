/*
 * Asks the player to name a forged piece at a given anvil position. The edit box is capped at MAX
 * characters and refuses the section sign. The cleaned text is checked by DivineRules both for the
 * on-screen error and for deciding whether a name may be sent. The Enter key, the keep button and
 * the confirm button all go through send, which posts a Name payload for the anvil and closes the
 * screen; keep sends an empty string.
 */
package com.syrobex.murimcraft.client.forge;

import com.syrobex.murimcraft.client.gui.FilteredEditBox;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.forge.ForgePlanPayloads;
import com.syrobex.murimcraft.forge.divine.DivineRules;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Names a forged piece at the anvil, or keeps its current name.
 */
public final class ForgeNamingScreen extends Screen {

    static final int W = 260;
    static final int H = 96;
    /**
     * Serves both as the edit box's length cap and as the limit passed to DivineRules.check.
     */
    static final int MAX = 32;

    private final BlockPos anvil;
    private final ItemStack piece;

    /**
     * Null until the first init; rebuilt on each init with the previous text carried over.
     */
    private FilteredEditBox name;
    private int x0;
    private int y0;
    private long opened;

    public ForgeNamingScreen(BlockPos anvil, ItemStack piece) {
        super(Component.translatable("murimcraft.smithy.name.title"));
        this.anvil = anvil;
        this.piece = piece;
    }

    @Override
    protected void init() {
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // Carries typed text over when a resize re-runs init and recreates the widget.
        String keep = name == null ? "" : name.getValue();
        name = new FilteredEditBox(font, x0 + 40, y0 + 36, 208, 14,
                Component.translatable("murimcraft.smithy.name.title"));
        name.setMaxLength(MAX);
        // Rejects any input containing the section sign, Minecraft's formatting-code prefix.
        name.setFilter(s -> s.chars().noneMatch(c -> c == '\u00A7'));
        name.setHint(Component.translatable("murimcraft.smithy.name.hint"));
        name.setValue(keep);
        addRenderableWidget(name);
        setInitialFocus(name);
        // Plays the opening sound only once, not on each resize.
        if (opened == 0L) {
            opened = System.nanoTime();
            UiFx.open();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private boolean valid() {
        String n = DivineRules.clean(name.getValue());
        // Text that cleans to empty counts as valid, so Enter can send a blank value just as keep
        // does.
        return n.isEmpty() || DivineRules.check(n, MAX) == DivineRules.Refusal.OK;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        // Without a player nothing is drawn, including the edit box, because super is skipped.
        if (minecraft.player == null) {
            return;
        }
        GuiStyle.Palette p = GuiStyle.palette(MurimAttachments.get(minecraft.player).sect());
        GuiStyle.frame(graphics, x0, y0, W, H, p);
        GuiStyle.plaque(graphics, font, title, x0, W, y0, p);

        // The piece being named, with its current name.
        GuiStyle.well(graphics, x0 + 12, y0 + 32, 22, 22, p.light(), false);
        graphics.item(piece, x0 + 15, y0 + 35);
        // Shows the piece's current name, trimmed to the 208-pixel field width.
        graphics.text(font, Component.literal(
                        GuiStyle.fit(font, piece.getItem().getName(piece).getString(), 208)),
                x0 + 40, y0 + 22, 0xFFA69D8F, false);

        String n = DivineRules.clean(name.getValue());
        // Empty text shows no error; otherwise any refusal shows its own message key.
        if (!n.isEmpty() && DivineRules.check(n, MAX) != DivineRules.Refusal.OK) {
            graphics.text(font, Component.translatable(DivineRules.check(n, MAX).key()),
                    x0 + 40, y0 + 54, 0xFFE0605A, false);
        }

        int by = y0 + H - 24;
        GuiStyle.button(graphics, font, Component.translatable("murimcraft.smithy.name.keep"),
                x0 + 12, by, 104, 16, true, GuiStyle.inside(mx, my, x0 + 12, by, 104, 16), p);
        // Keep is always active, while confirm needs a valid, non-empty cleaned name.
        GuiStyle.button(graphics, font, Component.translatable("murimcraft.smithy.name.confirm"),
                x0 + W - 116, by, 104, 16, valid() && !n.isEmpty(),
                GuiStyle.inside(mx, my, x0 + W - 116, by, 104, 16), p);
        // super runs last so the edit box draws over the frame.
        super.extractRenderState(graphics, mx, my, partialTick);
    }

    private void send(String value) {
        ClientPacketDistributor.sendToServer(new ForgePlanPayloads.Name(anvil, value));
        UiFx.confirm();
        onClose();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter or keypad Enter
        if (event.key() == 40 || event.key() == 88) {
            if (valid()) {
                // Sends the raw field value, not the cleaned one.
                send(name.getValue());
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 is handled here, hit-tested against the same rectangles that are drawn.
        if (event.button() == 1) {
            int mx = (int) event.x();
            int my = (int) event.y();
            int by = y0 + H - 24;
            if (GuiStyle.inside(mx, my, x0 + 12, by, 104, 16)) {
                send("");
                return true;
            }
            if (GuiStyle.inside(mx, my, x0 + W - 116, by, 104, 16)
                    && valid() && !DivineRules.clean(name.getValue()).isEmpty()) {
                send(name.getValue());
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Sets the text of the name field. */
    public void captureName(String sample) {
        // Requires init to have run, since name is null before then.
        name.setValue(sample);
    }
}
