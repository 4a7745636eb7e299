package com.syrobex.murimcraft.client.introspect;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.Cultivation;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The "Manuals" tab: a sub-tab strip over four pages — 採集 (Gather), 身法 (Movement),
 * 放道 (Release), and 身體 (Body) — each drawn below the strip.
 */
final class ManualsTab {

    /**
     * SEG_W plus SEG_GAP gives a 47-pixel step per segment, so the four segments span 4 × 46 + 3 ×
     * 1 = 187 pixels from the origin.
     */
    static final int SWITCH_H = 11, SEG_W = 46, SEG_GAP = 1, BODY = 13;

    enum Page { GATHER, MOVE, RELEASE, BODY }

    private final IntrospectionScreen screen;
    private final GatherTab gather;
    private final MoveTab move;
    private final ReleaseTab release;
    private final BodyTab body;

    /** The open page — static, so it survives the screen closing and opening. */
    static Page page = Page.GATHER;

    private int originX, originY;

    ManualsTab(IntrospectionScreen screen) {
        this.screen = screen;
        gather = new GatherTab(screen);
        move = new MoveTab(screen);
        release = new ReleaseTab(screen);
        body = new BodyTab(screen);
    }

    void render(GuiGraphicsExtractor g, Cultivation cultivation, GuiStyle.Palette p,
            int x, int y, int mx, int my) {
        // The origin is kept from the last render so clicked() can hit-test the strip where it was
        // last drawn.
        originX = x;
        originY = y;
        Font font = Minecraft.getInstance().font;
        for (Page pg : Page.values()) {
            int sx = segX(pg);
            GuiStyle.tab(g, font, screen.tr("manuals." + pg.name().toLowerCase(Locale.ROOT)),
                    sx, y, SEG_W, SWITCH_H, pg == page, GuiStyle.inside(mx, my, sx, y, SEG_W, SWITCH_H), p);
        }
        // Pages draw 13 pixels below the top, which clears the 11-pixel switch with 2 pixels to
        // spare.
        int by = y + BODY;
        switch (page) {
            case GATHER -> gather.render(g, cultivation, p, x, by, mx, my);
            case MOVE -> move.render(g, cultivation, p, x, by, mx, my);
            case RELEASE -> release.render(g, cultivation, p, x, by, mx, my);
            case BODY -> body.render(g, p, x, by, mx, my);
        }
        // A page names itself in quiet text at the switch's right edge — orientation, not a shout.
        var aside = page == Page.RELEASE ? release.aside()
                : page == Page.MOVE ? move.aside() : null;
        drawAside(g, aside, x, y);
    }

    /** The page names itself at the switch's right edge, quiet and right-aligned. */
    private void drawAside(GuiGraphicsExtractor g, @Nullable Component aside,
            int x, int y) {
        if (aside == null) return;
        // The aside starts 6 pixels past the last segment, at x + 3 × 47 + 46 + 6 = x + 193.
        int left = segX(Page.values()[Page.values().length - 1]) + SEG_W + 6;
        // The release page reserves 56 more pixels at the right, so its aside ends further in than
        // the movement page's.
        int right = x + 320 - 16 - (page == Page.RELEASE ? 56 : 0);
        // The text is fitted to the gap between left and right before right-aligning, so it never
        // runs back over the strip.
        String text = screen.fit(aside.getString(), right - left);
        Font font = Minecraft.getInstance().font;
        g.text(font, Component.literal(text),
                right - font.width(text), y + 2, 0xFFA69D8F, false);
    }

    private int segX(Page pg) {
        return originX + pg.ordinal() * (SEG_W + SEG_GAP);
    }

    boolean clicked(MouseButtonEvent event) {
        // Event coordinates are truncated to ints for the same integer hit-testing used when
        // drawing.
        int mx = (int) event.x(), my = (int) event.y();
        for (Page pg : Page.values()) {
            // The switch is tested before the open page, so a click on a segment never reaches the
            // page beneath.
            if (GuiStyle.inside(mx, my, segX(pg), originY, SEG_W, SWITCH_H)) {
                show(pg);
                return true;
            }
        }
        return switch (page) {
            case GATHER -> gather.clicked(event);
            case MOVE -> move.clicked(event);
            case RELEASE -> release.clicked(event);
            case BODY -> body.clicked(event);
        };
    }

    boolean scrolled(double mx, double my, double scrollY) {
        return switch (page) {
            case GATHER -> gather.scrolled(scrollY);
            case MOVE -> move.scrolled(mx, my, scrollY);
            // These pages do not scroll, so the scroll is left unconsumed.
            case RELEASE, BODY -> false;
        };
    }

    /** Stage a forget in whichever page is open (gather, move, and release have one). */
    void askForget() {
        switch (page) {
            case GATHER -> gather.askForget();
            case MOVE -> move.askForget();
            case RELEASE -> release.askForget();
            default -> {
            }
        }
    }

    void selectMethod(Identifier method) {
        gather.select(method);
    }

    void selectPath(Identifier path) {
        release.select(path);
    }

    void selectArt(Identifier art) {
        move.select(art);
    }

    /** Hand a move to the movement page. */
    void pickMove(Identifier moveId) {
        move.pickMove(moveId);
    }

    void show(Page pg) {
        // The tab sound plays only on a real change, so re-picking the open page stays silent.
        if (pg != page) UiFx.tab();
        page = pg;
    }

    /** Cycle the page live (P back, O forward); returns whether the switch consumed the key. */
    boolean key(int keyCode) {
        if (keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_P && keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_O)
            return false;
        int dir = keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_P ? -1 : 1;
        // floorMod wraps both ways, so P on GATHER goes to BODY and O on BODY goes to GATHER.
        show(Page.values()[Math.floorMod(page.ordinal() + dir, Page.values().length)]);
        return true;
    }
}
