/*
 * Tests SurveyFan, which spreads indexed or listed tasks over worker threads. Every index is
 * handed to exactly one worker, and inTask is true inside that work. A fan started from within fan
 * work runs on the current thread. Optional begin and end hooks wrap each worker. A task's failure
 * is rethrown to the caller only after the other tasks have finished.
 */
package com.syrobex.murimcraft.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SurveyFanTest {

    @Test
    void everyIndexRunsExactlyOnceAndNestedCallsRunInline() {
        AtomicIntegerArray hits = new AtomicIntegerArray(50);
        AtomicInteger nestedOnPool = new AtomicInteger();
        // The last two arguments are the begin and end hooks, passed here as null.
        SurveyFan.indexes(50, i -> {
            hits.incrementAndGet(i);
            // If any body saw inTask false, nestedOnPool would be above 0.
            if (!SurveyFan.inTask()) nestedOnPool.incrementAndGet();
        }, null, null);
        for (int i = 0; i < 50; i++) assertEquals(1, hits.get(i));
        assertEquals(0, nestedOnPool.get());
        AtomicIntegerArray shared = new AtomicIntegerArray(40);
        // All 40 indexes still run once when each body starts a nested fan of its own.
        SurveyFan.indexesWithCaller(40, i -> {
            shared.incrementAndGet(i);
            // a nested fan from survey work runs on this thread
            Thread here = Thread.currentThread();
            SurveyFan.run(List.of(() -> assertEquals(here, Thread.currentThread()),
                    () -> assertEquals(here, Thread.currentThread())));
        });
        for (int i = 0; i < 40; i++) assertEquals(1, shared.get(i));
        // Once the fan returns, inTask is false again on the caller.
        assertFalse(SurveyFan.inTask());
    }

    @Test
    void beginAndEndWrapEachWorkerAndFailuresReachTheCallerAfterAllFinish() {
        AtomicInteger begun = new AtomicInteger(), ended = new AtomicInteger();
        // Seven indexes give three workers, so each hook fires three times.
        SurveyFan.indexes(7, i -> { }, begun::incrementAndGet, ended::incrementAndGet);
        assertEquals(3, begun.get());
        assertEquals(3, ended.get());
        // Two indexes give one more worker, so begun goes from 3 to 4.
        SurveyFan.indexes(2, i -> { }, begun::incrementAndGet, ended::incrementAndGet);
        assertEquals(4, begun.get());
        AtomicInteger done = new AtomicInteger();
        List<Runnable> tasks = new ArrayList<>();
        tasks.add(() -> { throw new IllegalStateException("boom"); });
        for (int i = 0; i < 5; i++) tasks.add(done::incrementAndGet);
        // The first task throws, yet all five counters still run before run rethrows the
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> SurveyFan.run(tasks));
        assertEquals(5, done.get());
        // indexesWithCaller passes a body's exception on with its type unchanged.
        assertThrows(IllegalArgumentException.class, () -> SurveyFan.indexesWithCaller(9, i -> {
            if (i == 4) throw new IllegalArgumentException();
        }));
    }
}
