// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/** Runs tests: each one ticks with the server until it passes, fails or runs out of ticks. */
public class GameTestRunner {
    private final List<GameTestInfo> tests = new ArrayList<>();

    public GameTestRunner(List<GameTestInfo> tests) {
        this.tests.addAll(tests);
    }

    public List<GameTestInfo> getTestInfos() {
        return tests;
    }

    public void start() {
        for (GameTestInfo t : tests) t.startTest();
    }

    /** One tick of every running test. */
    public void tick() {
        for (GameTestInfo t : tests) if (!t.isDone()) t.tick(this);
    }

    public boolean isDone() {
        return tests.stream().allMatch(GameTestInfo::isDone);
    }
}
