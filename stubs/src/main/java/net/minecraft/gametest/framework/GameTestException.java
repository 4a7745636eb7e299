// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.gametest.framework;

/** Why a game test failed. */
public class GameTestException extends RuntimeException {
    public GameTestException(String message) {
        super(message);
    }
}
