/*
 * Draws a fixed-size panel, centred on screen, that lays out one shelf view from top to bottom:
 * title, technique name, floor and badge, realm, a block of requirement lines, risk, price, a
 * status message and one action button. The view's code decides three things at once: the status
 * text, whether the button is live (ready), and whether it reads as take or copy (thief).
 * Rendering reads the current view every frame, so a view swapped in by show appears on the next
 * frame. A click on the live button sends only the shelf position, and the screen changes nothing
 * itself until a newer view is passed to show.
 */
package com.syrobex.murimcraft.client.library;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.TechniqueBooks;
import com.syrobex.murimcraft.library.LibraryShelfCopy;
import com.syrobex.murimcraft.library.LibraryShelfView;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * One window for a library shelf: the technique it offers, where it sits,
 * its requirements, risk and price, and one button for copying or taking it.
 * Every number and verdict arrives in a {@link LibraryShelfView}; the only
 * packet this screen sends is the copy request.
 */
public final class LibraryShelfScreen extends Screen {

    /**
     * Panel size in GUI pixels; init centres the panel from these values, and both rendering and
     * the click test place the button from them.
     */
    static final int W = 220;
    static final int H = 176;

    /**
     * Not final, because show swaps it while the screen stays open.
     */
    private LibraryShelfView view;
    private int x0;
    private int y0;

    LibraryShelfScreen(LibraryShelfView view) {
        super(Component.translatable("murimcraft.library.title"));
        this.view = view;
    }

    /** Replaces the shown view with a newer one from the server. */
    void show(LibraryShelfView next) {
        this.view = next;
    }

    @Override
    protected void init() {
        // Recomputed whenever init runs, including after a resize, so the panel stays centred; for
        // example, a 480 by 270 GUI gives x0 130 and y0 47.
        this.x0 = (this.width - W) / 2;
        this.y0 = (this.height - H) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the panel instead of pausing it.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The frame colours follow the player's sect; with no local player, an empty sect is
        // passed instead of reading attachments.
        GuiStyle.Palette palette = GuiStyle.palette(player == null
                ? Optional.empty()
                : MurimAttachments.get(player).sect());
        GuiStyle.frame(g, this.x0, this.y0, W, H, palette);

        // Content is inset 10 pixels on each side, so the text and the button span W - 20 = 200
        // pixels.
        int x = this.x0 + 10;
        int y = this.y0 + 10;
        int w = W - 20;
        g.text(this.font, Component.translatable("murimcraft.library.title"),
                x, y, -3102114, false);
        // Each row advances y by a fixed step, so rows sit at fixed offsets from y0: title at 10,
        // technique at 24, location at 36, realm at 47 and the requirement block from 58.
        y += 14;

        // The technique on this shelf.
        g.text(this.font, TechniqueBooks.name(this.view.technique()), x, y, -1054502, false);
        y += 12;

        // The shelf's floor and badge, then the technique's realm.
        LibraryShelfView.Facts facts = this.view.facts();
        g.text(this.font,
                Component.translatable("murimcraft.library.where", facts.floor(),
                        Component.translatable("murimcraft.library.badge." + this.view.badge())),
                x, y, -5857905, false);
        y += 11;
        g.text(this.font,
                Component.translatable("murimcraft.technique_book.tip.realm", facts.realm()),
                x, y, -5857905, false);
        y += 11;

        // lines draws into its own copy of y, so the 44-pixel block is reserved here whether or
        // not any requirement is shown, and the risk row stays at y0 + 102.
        lines(g, x, y);
        y += 44;

        // Risk, then the price.
        g.text(this.font, Component.translatable("murimcraft.library.risk", facts.risk()),
                x, y, -2084822, false);
        y += 12;

        // Taking the book pays no price, so none is shown for it.
        if (!thief()) {
            g.text(this.font,
                    Component.translatable("murimcraft.library.price", facts.price(), facts.merit()),
                    x, y, -861024, false);
        }
        // This step is taken even when the price is hidden, so the status line keeps its place at
        // y0 + 128.
        y += 14;

        // The status key is built straight from the view's code; for example, code ready gives
        // murimcraft.library.ready.
        g.text(this.font, Component.translatable("murimcraft.library." + this.view.code()),
                x, y, -1054502, false);

        boolean ready = ready();
        // The button sits 28 pixels above the panel's bottom edge and is 16 high; mouseClicked
        // repeats this rectangle, so both must change together.
        int buttonY = this.y0 + H - 28;
        Component action = Component.translatable(thief()
                ? "murimcraft.library.take"
                : "murimcraft.library.copy");
        // The button is drawn disabled unless ready() holds, and hover highlighting is gated on
        // ready too, so a dead button never lights up.
        GuiStyle.button(g, this.font, action, x, buttonY, w, 16,
                ready, ready && GuiStyle.inside(mx, my, x, buttonY, w, 16), palette);
    }

    /** Whether the button is active: only for the "ready" and "steal" codes. */
    private boolean ready() {
        return "ready".equals(this.view.code()) || "steal".equals(this.view.code());
    }

    /** Whether this copy would be theft. */
    private boolean thief() {
        // guarded counts as theft but not as ready, so it shows the take label on a disabled
        // button with no price.
        return "steal".equals(this.view.code()) || "guarded".equals(this.view.code());
    }

    /** Path, weapon, prerequisite, poison and physique requirements. */
    private void lines(GuiGraphicsExtractor g, int x, int y) {
        LibraryShelfView.Ask ask = this.view.ask();
        // Only the path row collapses when empty; the later rows each take a fixed 11-pixel step
        // whether drawn or not, so together they shift up by 10 when no path is set.
        if (!ask.path().isEmpty()) {
            g.text(this.font,
                    Component.translatable("murimcraft.technique_book.tip.path",
                            Component.translatable("murimcraft.technique_book.path." + ask.path())),
                    x, y, -5857905, false);
            y += 10;
        }
        if (ask.weapon() && !ask.weaponPath().isEmpty()) {
            // The weapon path is parsed as a namespaced id and turned into the key
            // path.<namespace>.<path>; the row is drawn only when ask.weapon() is set and the path
            // is non-empty.
            net.minecraft.resources.Identifier path = net.minecraft.resources.Identifier.parse(ask.weaponPath());
            g.text(this.font,
                    Component.translatable("murimcraft.technique_book.tip.weapon",
                            Component.translatable("path." + path.getNamespace() + "." + path.getPath()),
                            ask.weaponStage()),
                    x, y, -5857905, false);
        }
        y += 11;
        if (!ask.prerequisite().isEmpty()) {
            // The prerequisite id is shown by its technique book name, next to the mastery value
            // it asks for.
            net.minecraft.resources.Identifier pre = net.minecraft.resources.Identifier.parse(ask.prerequisite());
            g.text(this.font,
                    Component.translatable("murimcraft.technique_book.tip.prerequisite",
                            TechniqueBooks.name(pre), ask.mastery()),
                    x, y, -5857905, false);
        }
        y += 11;
        // A poison value of zero or below means no poison requirement, so the row stays blank.
        if (ask.poison() > 0) {
            g.text(this.font, Component.translatable("murimcraft.technique_book.tip.poison", ask.poison()),
                    x, y, -5857905, false);
        }
        y += 11;
        if (!ask.physique().isEmpty()) {
            net.minecraft.resources.Identifier physique =
                    net.minecraft.resources.Identifier.parse(ask.physique());
            // Unlike the other rows, the physique row falls back to the bare id path when its
            // translation key is missing.
            g.text(this.font,
                    Component.translatable("murimcraft.technique_book.tip.physique",
                            Component.translatableWithFallback(
                                    "physique." + physique.getNamespace() + "." + physique.getPath(),
                                    physique.getPath())),
                    x, y, -5857905, false);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        // Only button 1 is handled here; every other button goes to the default screen handling.
        if (event.button() != 1) {
            return super.mouseClicked(event, isDoubleClick);
        }
        int x = this.x0 + 10;
        int y = this.y0 + H - 28;
        // Mouse coordinates are truncated to ints before the hit test, and a click on a disabled
        // button falls through to the default handling.
        if (ready() && GuiStyle.inside((int) event.x(), (int) event.y(), x, y, W - 20, 16)) {
            // Only the shelf position is sent; the shown view stays as it is until show receives a
            // newer one.
            ClientPacketDistributor.sendToServer(new LibraryShelfCopy(this.view.pos()));
            return true;
        }
        return super.mouseClicked(event, isDoubleClick);
    }
}
