// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** The heads-up display: whether it is hidden, the heights taken by the bars, the chat and the overlay message. */
public class Hud {
    public int leftHeight = 39;
    public int rightHeight = 39;
    private boolean hidden;
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;

    public boolean isHidden() {
        return this.hidden;
    }

    public void toggle() {
        this.hidden = !this.hidden;
    }

    public ChatComponent getChat() {
        return this.chat;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        // Never expires here, unlike the game's overlay message.
        this.overlayMessage = message;
    }

    public Component overlayMessage() {
        return this.overlayMessage;
    }
}
