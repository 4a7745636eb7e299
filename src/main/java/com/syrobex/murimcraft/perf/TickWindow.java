package com.syrobex.murimcraft.perf;

import java.util.Arrays;

/// Фиксированное окно последних тиков одной фазы: кольцо `(nanos, calls)` +
/// разовая сортировка в [#stats].
public final class TickWindow {

    private final long[] nanos;
    private final int[] calls;
    /**
     * Next slot to write; once the ring is full, it is also the oldest entry.
     */
    private int cursor;
    private int size;

    public TickWindow(int capacity) {
        // A zero capacity would make push index an empty array.
        if (capacity < 1) throw new IllegalArgumentException("capacity");
        nanos = new long[capacity];
        calls = new int[capacity];
    }

    public int capacity() { return nanos.length; }

    public int size() { return size; }

    public void push(long totalNanos, int callCount) {
        nanos[cursor] = totalNanos;
        calls[cursor] = callCount;
        // Wraps the cursor so the oldest tick gets overwritten once the window is full.
        if (++cursor == nanos.length) cursor = 0;
        if (size < nanos.length) size++;
    }

    public void clear() {
        Arrays.fill(nanos, 0L);
        Arrays.fill(calls, 0);
        cursor = 0;
        size = 0;
    }

    /// перцентиль отсортированной по возрастанию выборки, ближний ранг
    public static long percentile(long[] sortedAscending, double p) {
        int n = sortedAscending.length;
        if (n == 0) return 0L;
        if (p <= 0) return sortedAscending[0];
        if (p >= 1) return sortedAscending[n - 1];
        // Nearest rank: for n=200 and p=0.95, ceil(190)-1 gives index 189, the 190th smallest
        // value.
        int index = (int) Math.ceil(p * n) - 1;
        // Guards float rounding at the ends of the range.
        if (index < 0) index = 0;
        else if (index >= n) index = n - 1;
        return sortedAscending[index];
    }

    /// сводка по окну; пустое окно — [Stats#EMPTY]
    public Stats stats() {
        int n = size;
        if (n == 0) return Stats.EMPTY;

        // Sorted copy for percentiles; the ring itself keeps its chronological order.
        long[] copy = new long[n];
        long sum = 0L, busySum = 0L, max = Long.MIN_VALUE, min = Long.MAX_VALUE;
        int callSum = 0, busy = 0;
        // в полном кольце самый старый тик стоит под курсором
        int start = (size == nanos.length) ? cursor : 0;
        long newest = 0L;

        for (int i = 0; i < n; i++) {
            int idx = start + i;
            if (idx >= nanos.length) idx -= nanos.length;
            long v = nanos[idx];
            int c = calls[idx];
            copy[i] = v;
            sum += v;
            if (v > max) max = v;
            if (v < min) min = v;
            callSum += c;
            // A tick counts as busy only if the phase ran at least once; a tick with zero calls
            // adds to sum but not busySum.
            if (c > 0) {
                busy++;
                busySum += v;
            }
            // After the loop, this holds the last chronological entry, the tick pushed most
            // recently.
            newest = v;
        }
        Arrays.sort(copy);

        return new Stats(n, sum, min, max, percentile(copy, 0.50), percentile(copy, 0.95), percentile(copy, 0.99),
                callSum, busy, busySum, newest);
    }

    /// @param samples    ticks in the window
    /// @param p50Nanos   median
    /// @param busyTicks  сколько тиков из окна вызывали фазу хотя бы раз
    /// @param busySumNanos время только в занятых тиках
    public record Stats(int samples, long sumNanos, long minNanos, long maxNanos, long p50Nanos, long p95Nanos,
            long p99Nanos, int calls, int busyTicks, long busySumNanos, long newestNanos) {

        /**
         * All-zero stats, so callers need no null check on an empty window.
         */
        public static final Stats EMPTY = new Stats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        public double meanNanos() { return samples == 0 ? 0.0 : (double) sumNanos / samples; }

        public double busyMeanNanos() { return busyTicks == 0 ? 0.0 : (double) busySumNanos / busyTicks; }

        /**
         * Clamped at zero, so the result never goes negative.
         */
        public int idleTicks() { return Math.max(0, samples - busyTicks); }
    }
}
