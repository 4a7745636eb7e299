// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.gametest.framework;

import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;

/** A server that runs game tests: each server tick also ticks the running tests. */
public class GameTestServer extends MinecraftServer {
    private MultipleTestTracker testTracker;
    private GameTestRunner runner;

    /** Starts the tests (their functions run now; scheduled steps run on later ticks). */
    public void startTests(List<GameTestInfo> tests) {
        this.testTracker = new MultipleTestTracker(tests);
        this.runner = new GameTestRunner(tests);
        runner.start();
    }

    public MultipleTestTracker testTracker() {
        return testTracker;
    }

    @Override
    public void tickServer(BooleanSupplier hasTime) {
        super.tickServer(hasTime);
        if (runner != null) runner.tick();
    }
}
