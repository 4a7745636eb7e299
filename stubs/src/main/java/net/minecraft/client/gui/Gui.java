// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

/** The in-game GUI: the open screen, the HUD and the toasts. */
public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return this.minecraft.screen;
    }

    public void setScreen(Screen screen) {
        this.minecraft.setScreen(screen);
    }

    public ToastManager toastManager() {
        return this.toastManager;
    }
}
