// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.gametest.framework;

import net.minecraft.network.chat.Component;

/** A failed assertion of a game test, with the tick it failed at. */
public class GameTestAssertException extends GameTestException {
    private final int tick;

    public GameTestAssertException(Component message, int tick) {
        super(message.getString() + " (tick " + tick + ")");
        this.tick = tick;
    }

    public GameTestAssertException(String message) {
        super(message);
        this.tick = 0;
    }

    public int tick() {
        return tick;
    }
}
