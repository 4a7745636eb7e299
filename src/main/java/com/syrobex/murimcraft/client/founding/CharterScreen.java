/*
 * Shows a fixed 220 by 180 panel centred on the window, with two text fields and click-to-cycle
 * buttons for kind, both colours and the banner. Drawing and click handling each recompute the
 * same panel origin and button rectangles. Moving a button means changing it in both methods. The
 * offer is held for the screen's life, so the seal's readiness never changes while the screen is
 * open.
 */
package com.syrobex.murimcraft.client.founding;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.founding.CharterOffer;
import com.syrobex.murimcraft.founding.SealCharter;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Choose the kind, name, motto, colours and banner of a new faction. Every
 * choice is local until the seal, which is only enabled when the offer's
 * requirements are met; sealing sends the charter and closes the screen.
 */
public final class CharterScreen extends Screen {

    /**
     * Cycled by index; the chosen entry is appended to a translation key for its label and is sent
     * as the kind string when sealing.
     */
    private static final String[] KINDS = {"sect", "clan", "cult"};
    /**
     * Both colour choices index this table and wrap with its length, so adding an entry needs no
     * other change.
     */
    private static final int[] COLOURS = {
            0x8E1E1E, 0xF2E6C8, 0x1A1A1A, 0x2E5A8C
    };

    private final CharterOffer offer;
    private EditBox name;
    private EditBox motto;
    private int kind;
    private int colourA;
    /**
     * Starts on the second colour so the two colours differ by default.
     */
    private int colourB = 1;
    /**
     * Banner index cycles through 0 to 15; from the default 14, two clicks give 15 and then 0.
     */
    private int banner = 14;

    public CharterScreen(CharterOffer offer) {
        super(Component.translatable("murimcraft.found.title"));
        this.offer = offer;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // The origin centres the panel; on a 420 by 280 window it is (100, 50).
        int x = (width - 220) / 2;
        int y = (height - 180) / 2;
        name = new EditBox(font, x + 8, y + 40, 204, 12,
                Component.translatable("murimcraft.found.name_field"));
        name.setMaxLength(32);
        name.setHint(Component.translatable("murimcraft.found.name_field"));
        motto = new EditBox(font, x + 8, y + 64, 204, 12,
                Component.translatable("murimcraft.found.motto_field"));
        motto.setMaxLength(32);
        motto.setHint(Component.translatable("murimcraft.found.motto_field"));
        addRenderableWidget(name);
        addRenderableWidget(motto);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = (width - 220) / 2;
        int y = (height - 180) / 2;
        var palette = GuiStyle.palette(java.util.Optional.empty());
        GuiStyle.frame(graphics, x, y, 220, 180, palette);
        graphics.text(font, title, x + 8, y + 8, 0xFFF2DCA0, false);
        graphics.text(font, Component.translatable("murimcraft.found.needs",
                offer.minRealm(), offer.martial(), offer.fee()),
                x + 8, y + 22, 0xFFA69D8F, false);

        int ly = y + 84;
        GuiStyle.button(graphics, font,
                Component.translatable("murimcraft.found.kind." + KINDS[kind]),
                x + 8, ly, 64, 14, true,
                GuiStyle.inside(mouseX, mouseY, x + 8, ly, 64, 14), palette);
        GuiStyle.button(graphics, font, Component.translatable("murimcraft.found.colour_a"),
                x + 76, ly, 64, 14, true,
                GuiStyle.inside(mouseX, mouseY, x + 76, ly, 64, 14), palette);
        GuiStyle.button(graphics, font, Component.translatable("murimcraft.found.colour_b"),
                x + 144, ly, 64, 14, true,
                GuiStyle.inside(mouseX, mouseY, x + 144, ly, 64, 14), palette);
        GuiStyle.button(graphics, font, Component.translatable("murimcraft.found.banner"),
                x + 8, y + 104, 64, 14, true,
                GuiStyle.inside(mouseX, mouseY, x + 8, y + 104, 64, 14), palette);
        // Only colour A gets a text swatch. The alpha byte is set so the text is opaque.
        // toHexString drops leading zeros, so a colour below 0x100000 shows fewer than six digits.
        graphics.text(font, Component.literal("#" + Integer.toHexString(COLOURS[colourA])),
                x + 76, y + 108, 0xFF000000 | COLOURS[colourA], false);

        // Every requirement in the offer must be met; one short value leaves the seal drawn as
        // disabled. This check is repeated in mouseClicked and both copies must stay the same.
        boolean ready = offer.realm() >= offer.minRealm()
                && offer.learned() >= offer.martial()
                && offer.taels() >= offer.fee();
        GuiStyle.button(graphics, font, Component.translatable("murimcraft.found.seal"),
                x + 8, y + 150, 70, 14, ready,
                GuiStyle.inside(mouseX, mouseY, x + 8, y + 150, 70, 14), palette);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int x = (width - 220) / 2;
        int y = (height - 180) / 2;
        int mx = (int) event.x();
        int my = (int) event.y();
        if (GuiStyle.inside(mx, my, x + 8, y + 84, 64, 14)) {
            // Each click moves to the next kind and wraps, so with three kinds the index goes 0,
            // 1, 2, 0.
            kind = (kind + 1) % KINDS.length;
            return true;
        }
        if (GuiStyle.inside(mx, my, x + 76, y + 84, 64, 14)) {
            colourA = (colourA + 1) % COLOURS.length;
            return true;
        }
        if (GuiStyle.inside(mx, my, x + 144, y + 84, 64, 14)) {
            colourB = (colourB + 1) % COLOURS.length;
            return true;
        }
        if (GuiStyle.inside(mx, my, x + 8, y + 104, 64, 14)) {
            // The literal 16 bounds the banner index, with no table behind it.
            banner = (banner + 1) % 16;
            return true;
        }
        boolean ready = offer.realm() >= offer.minRealm()
                && offer.learned() >= offer.martial()
                && offer.taels() >= offer.fee();
        // A click on a disabled seal is not consumed here and falls through to the default
        // handling.
        if (ready && GuiStyle.inside(mx, my, x + 8, y + 150, 70, 14)) {
            // The text fields are sent as typed, even if empty; length is capped at 32 by the
            // fields themselves.
            ClientPacketDistributor.sendToServer(new SealCharter(
                    KINDS[kind], name.getValue(), motto.getValue(),
                    COLOURS[colourA], COLOURS[colourB], banner, "flower"));
            // Closing right after sending means one seal click sends exactly one charter.
            onClose();
            return true;
        }
        // Clicks outside the custom buttons go to the default screen handling, which lets the name
        // and motto fields take focus.
        return super.mouseClicked(event, doubleClick);
    }
}
