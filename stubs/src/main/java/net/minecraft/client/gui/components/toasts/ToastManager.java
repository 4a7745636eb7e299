// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui.components.toasts;

/** The toasts shown at the top right; the stand-in shows none. */
public class ToastManager {
    /**
     * Clears nothing, unlike the game.
     */
    public void clear() {
    }
}
