package com.syrobex.murimcraft.village;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

/**
 * Small fixed pool of daemon threads for survey work. Nested calls from
 * survey work run inline, so work never fans out more than one level.
 */
public final class SurveyFan {
    /**
     * Pool size caps parallelism for every entry point below.
     */
    private static final int THREADS = 3;

    /** True while the current thread runs survey work; such calls never re-fan. */
    private static final ThreadLocal<Boolean> IN = ThreadLocal.withInitial(() -> false);
    private static final ExecutorService POOL = Executors.newFixedThreadPool(THREADS, r -> {
        Thread t = new Thread(r, "murim-survey");
        // Daemon threads do not keep the JVM alive at shutdown.
        t.setDaemon(true);
        return t;
    });

    private SurveyFan() {}

    /** Whether the current thread is running survey work. */
    public static boolean inTask() {
        return IN.get();
    }

    /**
     * Run every task and return once all have finished. Single-task
     * batches and re-entrant calls run inline.
     */
    public static void run(List<Runnable> tasks) {
        if (tasks == null || tasks.isEmpty()) return;
        // Inline under IN avoids pool threads waiting on pool tasks, which could deadlock three
        // workers.
        if (tasks.size() == 1 || IN.get()) {
            for (Runnable t : tasks) t.run();
            return;
        }
        // Futures are joined in submit order; the first failure is rethrown after all finish.
        java.util.ArrayList<Future<?>> futures = new java.util.ArrayList<>(tasks.size());
        for (Runnable t : tasks) {
            // The flag lives exactly as long as the job.
            futures.add(POOL.submit(() -> {
                IN.set(true);
                try {
                    t.run();
                } finally {
                    // remove rather than set(false) so pooled threads carry no stale value.
                    IN.remove();
                }
            }));
        }
        join(futures);
    }

    /**
     * Index-space form: up to {@link #THREADS} pool tasks each take a strided
     * share of the indexes, with {@code workerBegin}/{@code workerEnd} run
     * around each task. Small counts and re-entrant calls run inline.
     */
    public static void indexes(int total, IntConsumer body, Runnable workerBegin, Runnable workerEnd) {
        if (total <= 0) return;

        // Two or fewer indexes run inline, still wrapped in one begin/end pair.
        if (total <= 2 || IN.get()) {
            if (workerBegin != null) workerBegin.run();
            try {
                for (int i = 0; i < total; i++) body.accept(i);
            } finally {
                if (workerEnd != null) workerEnd.run();
            }
            return;
        }

        // Task t handles t, t+parties, ...; with total 7 and 3 parties, task 0 gets 0, 3, 6.
        int parties = Math.min(THREADS, total);
        java.util.ArrayList<Future<?>> futures = new java.util.ArrayList<>(parties);
        for (int t = 0; t < parties; t++) {
            int stride = t;
            futures.add(POOL.submit(() -> {
                IN.set(true);
                // workerBegin runs outside the try, so if it throws workerEnd is skipped for that
                // task.
                if (workerBegin != null) workerBegin.run();
                try {
                    for (int i = stride; i < total; i += parties) body.accept(i);
                } finally {
                    if (workerEnd != null) workerEnd.run();
                    IN.remove();
                }
            }));
        }
        join(futures);
    }

    /**
     * Index-space form in which the caller also works: indexes are claimed
     * from a shared counter by the caller and up to {@link #THREADS} helpers.
     * A failure in the caller is rethrown only after all helpers have
     * finished.
     */
    public static void indexesWithCaller(int total, IntConsumer body) {
        if (total <= 0) return;
        if (total == 1 || IN.get()) {
            for (int i = 0; i < total; i++) body.accept(i);
            return;
        }

        AtomicInteger next = new AtomicInteger();
        // total - 1 because the caller takes a share; total 2 gives one helper.
        int helpers = Math.min(THREADS, total - 1);
        java.util.ArrayList<Future<?>> futures = new java.util.ArrayList<>(helpers);
        for (int t = 0; t < helpers; t++) {
            Future<?> future = POOL.submit(() -> {
                IN.set(true);
                try {
                    // The shared counter hands each index out exactly once across caller and
                    // helpers.
                    for (int i; (i = next.getAndIncrement()) < total;) body.accept(i);
                } finally {
                    IN.remove();
                }
            });
            futures.add(future);
        }

        RuntimeException failed = null;
        // The caller also sets IN, so nested calls from its own share run inline.
        IN.set(true);
        try {
            for (int i; (i = next.getAndIncrement()) < total;) body.accept(i);
        } catch (RuntimeException e) {
            failed = e;
        } finally {
            IN.remove();
        }

        // Helpers are always joined before the caller's failure is thrown; a helper failure takes
        // precedence.
        join(futures);
        if (failed != null) throw failed;
    }

    private static void join(List<Future<?>> futures) {
        RuntimeException failed = null;
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (java.util.concurrent.ExecutionException e) {
                // Unwraps the task's exception; checked causes are wrapped in RuntimeException.
                Throwable c = e.getCause() == null ? e : e.getCause();
                if (failed == null) failed = c instanceof RuntimeException re ? re : new RuntimeException(c);
            } catch (InterruptedException e) {
                // Restores the interrupt flag but keeps waiting on the remaining futures.
                Thread.currentThread().interrupt();
                if (failed == null) failed = new RuntimeException(e);
            }
        }
        if (failed != null) throw failed;
    }
}
