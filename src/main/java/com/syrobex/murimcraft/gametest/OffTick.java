package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

/**
 * Helpers for gametest work that must not stall the server tick: work run on
 * a daemon worker and polled from the tick, slice timing, chunk tickets, and
 * pinning a level's random source.
 */
@SuppressWarnings("null")
final class OffTick {
    /** Time budget for one slice of heavy work on the tick. */
    static final long SLICE_NANOS = 20_000_000L;

    /**
     * A single thread runs jobs one at a time in submit order; as a daemon it never keeps the JVM
     * alive at shutdown.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Murimcraft gametest worker");
        t.setDaemon(true);
        return t;
    });

    private OffTick() {}

    /** The one worker, for code that is handed an executor rather than work. */
    static ExecutorService worker() {
        return WORKER;
    }

    /**
     * Run {@code work} on the worker and, once it has finished, hand the
     * result to {@code done} on the tick thread. The future is polled once a
     * test tick instead of joined, so the tick never waits on it.
     */
    static <T> void compute(GameTestHelper helper, Supplier<T> work, Consumer<T> done) {
        CompletableFuture<T> future = CompletableFuture.supplyAsync(work, WORKER);
        // The first poll is one tick later, so even instant work reports back on a later tick,
        // never inside this call.
        CoreGameTests.later(helper, 1, () -> poll(helper, future, done));
    }

    private static <T> void poll(GameTestHelper helper, CompletableFuture<T> future, Consumer<T> done) {
        if (!future.isDone()) {
            // Still running: yield this tick and look again next tick.
            RoadGameTests.yieldTick();
            CoreGameTests.later(helper, 1, () -> poll(helper, future, done));
            return;
        }
        try {
            // join cannot block here because isDone was checked above.
            done.accept(future.join());
        } catch (CompletionException e) {
            // The worker's exception arrives wrapped; reporting the cause names the real failure,
            // or the wrapper itself if it has no cause.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            helper.fail(cause.toString());
        }
    }

    /**
     * Note the wall-clock cost of one slice of heavy work, keep the largest in
     * {@code maxMs[0]}, and log any slice of 80 ms or more.
     */
    static void noteSlice(String name, long beganNanos, long[] maxMs) {
        // Integer division drops the remainder, so 79.9 ms counts as 79 and is not logged.
        long ms = (System.nanoTime() - beganNanos) / 1_000_000;
        if (ms > maxMs[0]) {
            maxMs[0] = ms;
        }
        if (ms >= 80) {
            Murimcraft.LOGGER.info("gametest slice {} {} ms", name, ms);
        }
    }

    /** Keep a chunk loaded with a ticket while a test uses it. */
    static void hold(ServerLevel level, ChunkPos pos) {
        // Radius 0 holds only this one chunk; drop must use the same type and radius to release
        // it.
        level.getChunkSource().addTicketWithRadius(TicketType.PLAYER_LOADING, pos, 0);
        // A ticket alone only schedules the load; fetch the chunk so it is loaded now.
        level.getChunk(pos.x(), pos.z());
    }

    /** Release the ticket taken by {@link #hold}. */
    static void drop(ServerLevel level, ChunkPos pos) {
        level.getChunkSource().removeTicketWithRadius(TicketType.PLAYER_LOADING, pos, 0);
    }

    /**
     * Saves and restores a random source's seed and its gaussian source's
     * cached-value flag, reached by reflection, so draws made between
     * {@link #mark} and {@link #restore} leave the source as it was.
     */
    static final class RandomPin {
        private final AtomicLong seed;
        /** The gaussian source whose cached-value flag is saved beside the seed. */
        private final Object gaussian;
        private final Field haveNext;
        private long savedSeed;
        private boolean savedFlag;
        private boolean armed;

        RandomPin(RandomSource random) {
            try {
                // These field names must match the level's random class, or construction throws
                // IllegalStateException rather than pinning partly.
                Field seedField = random.getClass().getDeclaredField("seed");
                seedField.setAccessible(true);
                this.seed = (AtomicLong) seedField.get(random);
                Field gaussianField = random.getClass().getDeclaredField("gaussianSource");
                gaussianField.setAccessible(true);
                this.gaussian = gaussianField.get(random);
                this.haveNext = gaussian.getClass().getDeclaredField("haveNextNextGaussian");
                this.haveNext.setAccessible(true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("level random cannot be pinned", e);
            }
        }

        /** Save the current seed and gaussian flag. */
        void mark() {
            this.savedSeed = this.seed.get();
            try {
                // Saving the flag as well as the seed keeps a pending cached gaussian from
                // changing the next gaussian draw after restore.
                this.savedFlag = this.haveNext.getBoolean(this.gaussian);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            this.armed = true;
        }

        /** Put back the saved state, if one was marked. */
        void restore() {
            // Restore before any mark does nothing, so it is safe to call from cleanup code. A
            // mark stays set, so restore may be repeated and always returns to the last mark.
            if (!this.armed) {
                return;
            }
            this.seed.set(this.savedSeed);
            try {
                this.haveNext.setBoolean(this.gaussian, this.savedFlag);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
