// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The chat box: the messages added are kept. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public static int getWidth(double widthOption) {
        return (int) Math.floor(widthOption * 280.0 + 40.0);
    }

    public void addMessage(Component message) {
        // Kept without the game's 100-message limit.
        this.messages.add(message);
    }

    public List<Component> messages() {
        return this.messages;
    }

    public void clearMessages(boolean clearSentHistory) {
        this.messages.clear();
    }
}
