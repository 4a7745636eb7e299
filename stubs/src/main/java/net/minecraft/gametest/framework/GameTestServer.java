// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.gametest.framework;

import net.minecraft.server.MinecraftServer;

/** A server that runs game tests. */
public class GameTestServer extends MinecraftServer {
    private MultipleTestTracker testTracker = new MultipleTestTracker();

    public MultipleTestTracker testTracker() {
        return testTracker;
    }
}
