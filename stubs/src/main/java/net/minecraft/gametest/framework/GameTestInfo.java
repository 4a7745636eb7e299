// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.TestInstanceBlockEntity;

/** One test being run at a place of a level: its ticks, scheduled steps and outcome. */
public class GameTestInfo {
    private final GameTestInstance test;
    private final ServerLevel level;
    private final BlockPos origin;
    private final String name;
    private final Collection<GameTestListener> listeners = new ArrayList<>();
    private final GameTestHelper helper;
    /** How far (in chunks) round its origin a test's area is loaded when it starts. */
    private static final int AREA_CHUNKS = 3;
    private boolean chunksLoaded;
    private TestInstanceBlockEntity testInstanceBlockEntity;
    private GameTestException error;
    private boolean started;
    private boolean done;
    private long tickCount;
    private long startNanos;

    public GameTestInfo(String name, GameTestInstance test, ServerLevel level, BlockPos origin) {
        this.name = name;
        this.test = test;
        this.level = level;
        this.origin = origin;
        this.helper = new GameTestHelper(this);
    }

    public Identifier id() {
        return Identifier.parse(name);
    }

    /** Milliseconds since the test started, 0 before it starts. */
    public long getRunTime() {
        return started ? (System.nanoTime() - startNanos) / 1_000_000L : 0L;
    }

    public GameTestInstance getTest() {
        return test;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getOrigin() {
        return origin;
    }

    public GameTestHelper helper() {
        return helper;
    }

    public void addListener(GameTestListener l) {
        listeners.add(l);
    }

    public long getTick() {
        return tickCount;
    }

    public boolean isRequired() {
        return test.required();
    }

    /** Runs the test function (its assertions may fail it at once). */
    public void startTest() {
        if (started) return;
        started = true;
        startNanos = System.nanoTime();
        for (int x = (origin.getX() >> 4) - AREA_CHUNKS; x <= (origin.getX() >> 4) + AREA_CHUNKS; x++)
            for (int z = (origin.getZ() >> 4) - AREA_CHUNKS; z <= (origin.getZ() >> 4) + AREA_CHUNKS; z++)
                level.getChunk(x, z);
        chunksLoaded = true;
        try {
            test.run(helper);
        } catch (GameTestException e) {
            fail(e);
        } catch (RuntimeException | Error e) {
            fail(new GameTestException(e.toString()));
        }
    }

    public void tick(GameTestRunner runner) {
        if (done) return;
        if (!started) startTest();
        if (done) return;
        // Counted once per tick call here; Minecraft takes the tick as the level's game time minus
        // the test's start tick.
        tickCount++;
        try {
            helper.tickScheduled();
        } catch (GameTestException e) {
            fail(e);
        } catch (RuntimeException | Error e) {
            fail(new GameTestException(e.toString()));
        }
        if (!done && tickCount >= test.maxTicks()) {
            fail(new GameTestException("Didn't succeed or fail within " + test.maxTicks() + " ticks"));
        }
        if (done) {
            for (GameTestListener l : listeners) {
                if (error == null) l.testPassed(this, runner);
                else l.testFailed(this, runner);
            }
        }
    }

    public void succeed() {
        if (error == null) done = true;
    }

    public void fail(GameTestException e) {
        if (error == null) error = e;
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    public boolean hasSucceeded() {
        return done && error == null;
    }

    public boolean hasFailed() {
        return error != null;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        return name;
    }
}
