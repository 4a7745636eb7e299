// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.gametest.framework;

/** Told when a test starts, passes or fails. */
public interface GameTestListener {
    default void testStructureLoaded(GameTestInfo info) {
    }

    default void testPassed(GameTestInfo info, GameTestRunner runner) {
    }

    default void testFailed(GameTestInfo info, GameTestRunner runner) {
    }
}
