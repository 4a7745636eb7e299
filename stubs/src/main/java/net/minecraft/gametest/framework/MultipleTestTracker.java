// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The tests of a run, and how many passed or failed. */
public class MultipleTestTracker {
    private final List<GameTestInfo> tests = new ArrayList<>();

    public MultipleTestTracker(Collection<GameTestInfo> tests) {
        this.tests.addAll(tests);
    }

    public MultipleTestTracker() {
    }

    public void addTestToTrack(GameTestInfo info) {
        tests.add(info);
    }

    public boolean isDone() {
        return tests.stream().allMatch(GameTestInfo::isDone);
    }

    public int getFailedRequiredCount() {
        return (int) tests.stream().filter(t -> t.hasFailed() && t.isRequired()).count();
    }

    public int getFailedOptionalCount() {
        return (int) tests.stream().filter(t -> t.hasFailed() && !t.isRequired()).count();
    }

    public int getDoneCount() {
        return (int) tests.stream().filter(GameTestInfo::isDone).count();
    }

    public int getTotalCount() {
        return tests.size();
    }

    public boolean hasFailedRequired() {
        return getFailedRequiredCount() > 0;
    }
}
