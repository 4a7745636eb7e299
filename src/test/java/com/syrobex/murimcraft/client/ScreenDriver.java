package com.syrobex.murimcraft.client;

import java.util.List;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.mixin.ContainerScreenAccessor;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.neoforged.fml.startup.StandInClient;

/**
 * Test support for screen job tests: makes the named player (logged in through the start) this process's client
 * player, with the local player and level the start's client made for it; opens screens, reads or clicks what they
 * show, and draws the HUD.
 */
public final class ScreenDriver {
    /** The main mouse button (SDL's 1, as the mod's screens read it; 3 is the other). */
    public static final int MAIN = 1;

    private ScreenDriver() {
    }

    /** Logs the player in (once) and makes it the client's player, as the start's client does at log-in. */
    public static synchronized ServerPlayer client(String name) {
        ServerPlayer player = StartHarness.player(name);
        LocalPlayer local = Minecraft.getInstance().player;
        // Logs in again only when the client has no player or holds a different one, so repeated
        // calls for one name keep the same local player and level.
        if (local == null || local.getId() != player.getId()) {
            StandInClient.logIn(player);
        }
        return player;
    }

    public static Screen open(Screen screen) {
        // Tests pass null here before and after their steps, so no screen from an earlier step is
        // still open.
        Minecraft.getInstance().setScreen(screen);
        return screen;
    }

    public static Screen current() {
        return Minecraft.getInstance().screen;
    }

    public static List<GuiGraphicsExtractor.Text> shown(Screen screen) {
        return screen.shownText(0, 0);
    }

    /** All the text of one frame, one line each. */
    public static String text(Screen screen) {
        StringBuilder b = new StringBuilder();
        for (GuiGraphicsExtractor.Text t : shown(screen)) {
            b.append(t.text()).append('\n');
        }
        return b.toString();
    }

    /** The first text shown that contains the part. */
    public static GuiGraphicsExtractor.Text find(Screen screen, String part) {
        for (GuiGraphicsExtractor.Text t : shown(screen)) {
            if (t.text().contains(part)) {
                return t;
            }
        }
        throw new AssertionError("not shown: " + part + " in\n" + text(screen));
    }

    /** Clicks the text shown at that index in the frame's order with the main button. */
    public static boolean clickNth(Screen screen, int index) {
        return clickNth(screen, index, MAIN);
    }

    /** Clicks the text shown at that index with the mouse button (the mod's screens differ in the one they take). */
    public static boolean clickNth(Screen screen, int index, int button) {
        GuiGraphicsExtractor.Text t = shown(screen).get(index);
        // Clicks 1 px right and 3 px down of the text's top-left corner so the point falls on the
        // glyphs. For example, text drawn at (40, 20) is clicked at (41, 23).
        return click(screen, t.x() + 1, t.y() + 3, button);
    }

    /** Clicks the first text shown that is exactly the text, with the main button. */
    public static boolean clickExact(Screen screen, String exact) {
        for (GuiGraphicsExtractor.Text t : shown(screen)) {
            if (t.text().equals(exact)) {
                return click(screen, t.x() + 1, t.y() + 3);
            }
        }
        throw new AssertionError("not shown: " + exact + " in\n" + text(screen));
    }

    /** Clicks the first text shown that contains the part (a little inside its start), with the main button. */
    public static boolean click(Screen screen, String part) {
        GuiGraphicsExtractor.Text t = find(screen, part);
        // Clicks 2 px in rather than 1, a little further inside the text's start.
        return click(screen, t.x() + 2, t.y() + 3);
    }

    public static boolean click(Screen screen, double x, double y) {
        return click(screen, x, y, MAIN);
    }

    public static boolean click(Screen screen, double x, double y, int button) {
        MouseButtonEvent e = new MouseButtonEvent(x, y, button);
        // Press and release are sent together so the screen is never left with a button held. The
        // false means this is not a double click.
        boolean taken = screen.mouseClicked(e, false);
        screen.mouseReleased(e);
        // Only the press's result is returned; the release's result is dropped.
        return taken;
    }

    /** Clicks the slot of the screen's menu with the main button (shift held: a quick move), then runs a tick of the start. */
    public static void clickSlot(AbstractContainerScreen<?> screen, int index, boolean shift) {
        Slot slot = screen.getMenu().getSlot(index);
        ContainerScreenAccessor panel = (ContainerScreenAccessor) screen;
        // Slot x and y are the top-left of a 16 px slot relative to the panel, so adding the
        // panel's origin and 8 hits the slot's centre. For example, leftPos 100 and slot.x 8 give
        // x 116.
        MouseButtonEvent e = new MouseButtonEvent(panel.murim$leftPos() + slot.x + 8, panel.murim$topPos() + slot.y + 8,
                MAIN, shift ? 1 : 0);
        screen.mouseClicked(e, false);
        screen.mouseReleased(e);
        // The tick lets the server's menu act on the click before the caller asserts on the server
        // side.
        tick();
    }

    public static boolean key(Screen screen, int key) {
        return screen.keyPressed(new KeyEvent(key));
    }

    public static void type(Screen screen, String s) {
        for (char c : s.toCharArray()) {
            // Each char is sent on its own, so a character outside the BMP arrives as two
            // surrogate halves.
            screen.charTyped(c, 0);
        }
    }

    /** Presses the mapping's key once and runs a tick of the start (server, then client); returns the open screen. */
    public static Screen press(KeyMapping mapping) {
        // This only counts a press; the mapping acts on it during the tick that follows.
        KeyMapping.click(mapping.getKey());
        tick();
        return current();
    }

    /** Runs a tick of the start as the client's player (an empty line); returns what was printed. */
    public static String tick() {
        // Needs a client player, so client(...) must have run first.
        return StartHarness.run(Minecraft.getInstance().player.getGameProfile().name(), "");
    }

    /** All the text the HUD's layers draw in one frame, one line each. */
    public static String hud() {
        Minecraft mc = Minecraft.getInstance();
        // The frame is sized to the GUI-scaled window so edge-anchored layers land where they do
        // in game.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        mc.gui.render(g, mc.getDeltaTracker());
        StringBuilder b = new StringBuilder();
        for (GuiGraphicsExtractor.Text t : g.texts()) {
            b.append(t.text()).append('\n');
        }
        return b.toString();
    }

    /** Runs the action and returns what was printed meanwhile (what players were told, "[to NAME] ..."). */
    public static String told(Runnable action) {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
        // Autoflush is on so every write is already in the buffer when it is read below.
        System.setOut(new java.io.PrintStream(seen, true, java.nio.charset.StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored in finally, so a failing action still leaves System.out as it was.
            // System.out is shared by the whole process, so anything else printed meanwhile is
            // caught too.
            System.setOut(out);
        }
        String text = seen.toString(java.nio.charset.StandardCharsets.UTF_8);
        // The captured text is echoed so it still appears in the test's own output.
        out.print(text);
        return text;
    }
}
