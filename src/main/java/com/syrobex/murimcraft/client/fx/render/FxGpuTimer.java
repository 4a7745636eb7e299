package com.syrobex.murimcraft.client.fx.render;

import com.syrobex.murimcraft.Murimcraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;

/**
 * GPU-side timing of render passes through timestamp queries, plus CPU timings
 * and value statistics. Queries are polled each frame, and the per-label
 * samples are logged every {@link #WINDOW} frames and reset.
 */
public final class FxGpuTimer {

    /** Enabled by the {@code murimcraft.gpuTimer} flag or the harness property. */
    public static final boolean ENABLED = Boolean.getBoolean("murimcraft.gpuTimer")
            || System.getProperty("murimcraft.harness") != null;

    static final int WINDOW = 300; // frames per summary

    private record Pending(String label, int q0, int q1) {}

    private static final Map<String, Integer> open = new HashMap<>();
    private static final ArrayDeque<Pending> pending = new ArrayDeque<>();
    private static final Map<String, List<Long>> samples = new TreeMap<>();
    private static int frames;

    private FxGpuTimer() {
    }

    /** Start a GPU interval under {@code label}. Must pair with {@link #end}. */
    public static void begin(String label) {
        if (!ENABLED) return;
        int q = GL15C.glGenQueries();
        GL33C.glQueryCounter(q, GL33C.GL_TIMESTAMP);
        // Starting a label twice before end discards the earlier query, so only the latest begin
        // is timed.
        Integer prev = open.put(label, q);
        if (prev != null) GL15C.glDeleteQueries(prev);
    }

    /** Per-label value aggregation (sum, max, count) for values that are not intervals. */
    private static final Map<String, long[]> stats = new TreeMap<>();

    /** Add a value sample to {@code [sum, max, count]}. */
    public static void stat(String label, long value) {
        if (!ENABLED) return;
        long[] acc = stats.computeIfAbsent(label, k -> new long[3]);
        acc[0] += value;
        acc[1] = Math.max(acc[1], value);
        acc[2] += 1;
    }

    /** Record a CPU time in nanoseconds under {@code cpu.<label>}. */
    public static void cpu(String label, long nanos) {
        if (ENABLED) samples.computeIfAbsent("cpu." + label, k -> new ArrayList<>()).add(nanos);
    }

    /** Close the interval opened by {@link #begin(String)}. */
    public static void end(String label) {
        if (!ENABLED) return;
        Integer q0 = open.remove(label);
        // end without a matching begin is ignored.
        if (q0 == null) return;
        int q1 = GL15C.glGenQueries();
        GL33C.glQueryCounter(q1, GL33C.GL_TIMESTAMP);
        pending.add(new Pending(label, q0, q1));
    }

    /** Per-frame poll: drain finished queries into the window; summarize at the window. */
    static void frame() {
        if (!ENABLED) return;
        // Step 1 — drain finished queries into the window.
        Iterator<Pending> it = pending.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            // Results are drained in issue order and stop at the first unfinished one, so later
            // queries wait even if they are ready, and the timing stays in order.
            if (GL15C.glGetQueryObjecti(p.q1(), GL15C.GL_QUERY_RESULT_AVAILABLE) == 0) break;
            long t0 = GL33C.glGetQueryObjecti64(p.q0(), GL15C.GL_QUERY_RESULT);
            long t1 = GL33C.glGetQueryObjecti64(p.q1(), GL15C.GL_QUERY_RESULT);
            GL15C.glDeleteQueries(p.q0());
            GL15C.glDeleteQueries(p.q1());
            samples.computeIfAbsent(p.label(), k -> new ArrayList<>()).add(t1 - t0);
            it.remove();
        }
        // Step 2 — summarize periodically and reset.
        if (++frames % WINDOW != 0) return;
        for (var e : samples.entrySet()) {
            List<Long> v = new ArrayList<>(e.getValue());
            if (v.isEmpty()) continue;
            v.sort(null);
            double avg = v.stream().mapToLong(Long::longValue).average().orElse(0) / 1e3;
            Murimcraft.LOGGER.info(
                "MURIM_GPU label={} n={} avg_us={} p50_us={} p95_us={}",
                e.getKey(), v.size(), String.format(Locale.ROOT, "%.1f", avg),
                v.get(v.size() / 2) / 1000, v.get((int) (v.size() * 0.95)) / 1000);
        }
        // Samples reset every window, so each summary covers only its own 300 frames; queries
        // still pending carry into the next window.
        samples.clear();
        stats.forEach((k, acc) -> Murimcraft.LOGGER.info(
                "MURIM_FXSTAT label={} frames={} avg={} max={}", k, acc[2],
                String.format(Locale.ROOT, "%.1f", (double) acc[0] / Math.max(1, acc[2])),
                acc[1]));
        stats.clear();
    }
}
