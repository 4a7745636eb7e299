package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-unit queues of planned steps and per-unit follow (hunt) orders. Each queue holds at most
 * {@link #MAX_STEPS} steps; a step is stored by cell and target key rather than by reference.
 */
public final class TableQueue {
    /** The most steps one unit can have queued. */
    public static final int MAX_STEPS = 5;

    /**
     * One planned step: its {@code kind}, the target cell {@code x,z}, who issued it and with what
     * rank and admin flag, and an optional {@code target} key (empty when none).
     */
    public record Step(String kind, int x, int z, String issuer, int rank, boolean admin, String target) {
        public static final Codec<Step> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.STRING.fieldOf("kind").forGetter(Step::kind),
                Codec.INT.fieldOf("x").forGetter(Step::x),
                Codec.INT.fieldOf("z").forGetter(Step::z),
                Codec.STRING.optionalFieldOf("issuer", "").forGetter(Step::issuer),
                Codec.INT.optionalFieldOf("rank", 0).forGetter(Step::rank),
                Codec.BOOL.optionalFieldOf("admin", false).forGetter(Step::admin),
                Codec.STRING.optionalFieldOf("target", "").forGetter(Step::target)
        ).apply(inst, Step::new));

        /** A step with an empty target. */
        public Step(String kind, int x, int z, String issuer, int rank, boolean admin) {
            this(kind, x, z, issuer, rank, admin, "");
        }

        /** The same step aimed at a new cell. */
        public Step at(int nx, int nz) {
            return new Step(kind, nx, nz, issuer, rank, admin, target);
        }
    }

    /** What {@link #add} did with the step. */
    public enum Add { NOW, QUEUED, FULL }

    private final Map<String, ArrayDeque<Step>> queues = new LinkedHashMap<>();
    private final Map<String, Step> follows = new LinkedHashMap<>();

    /** Drop the unit's queued steps and any follow order. */
    public void clear(String unit) {
        queues.remove(unit);
        follows.remove(unit);
    }

    /**
     * Add a step for the unit. An idle unit with nothing queued or followed should run it now;
     * otherwise it is queued, unless the queue is already full.
     */
    public Add add(String unit, Step step, boolean idle) {
        ArrayDeque<Step> q = queues.get(unit);
        // NOW stores nothing; the caller must run the step itself.
        if (idle && (q == null || q.isEmpty()) && !follows.containsKey(unit)) return Add.NOW;
        // An empty queue is created here, so a unit answered FULL still has its queue kept.
        if (q == null) queues.put(unit, q = new ArrayDeque<>());
        if (q.size() >= MAX_STEPS) return Add.FULL;
        q.addLast(step);
        return Add.QUEUED;
    }

    /** Take the unit's next queued step, or null if it has none. */
    public Step next(String unit) {
        ArrayDeque<Step> q = queues.get(unit);
        if (q == null) return null;
        Step s = q.pollFirst();
        // Empty queues are removed at once, so units() lists only units with steps waiting.
        if (q.isEmpty()) queues.remove(unit);
        return s;
    }

    /**
     * A copy of the unit's steps in run order; empty when none are queued.
     */
    public List<Step> steps(String unit) {
        ArrayDeque<Step> q = queues.get(unit);
        return q == null ? List.of() : List.copyOf(q);
    }

    /**
     * Units with queued steps, in the order their queues were first created.
     */
    public List<String> units() {
        return new ArrayList<>(queues.keySet());
    }

    // ---- follow orders ----

    /** Set the unit to follow the given step's target until unfollowed. */
    public void follow(String unit, Step step) {
        follows.put(unit, step);
    }

    /**
     * The unit's follow step, or null when it follows nothing.
     */
    public Step following(String unit) {
        return follows.get(unit);
    }

    /** End the unit's follow order. */
    public void unfollow(String unit) {
        follows.remove(unit);
    }

    /**
     * Units with a follow order, in the order they were first set.
     */
    public List<String> hunters() {
        return new ArrayList<>(follows.keySet());
    }

    /**
     * True only when no unit has steps queued or a follow order.
     */
    public boolean isEmpty() {
        return queues.isEmpty() && follows.isEmpty();
    }

    // ---- persistence ----

    public Map<String, List<Step>> queuesView() {
        Map<String, List<Step>> out = new LinkedHashMap<>();
        queues.forEach((k, v) -> out.put(k, List.copyOf(v)));
        return out;
    }

    public Map<String, Step> followsView() {
        return new LinkedHashMap<>(follows);
    }

    /** Rebuild from saved data, skipping empty queues and capping each at {@link #MAX_STEPS}. */
    public void load(Map<String, List<Step>> savedQueues, Map<String, Step> savedFollows) {
        queues.clear();
        follows.clear();
        savedQueues.forEach((k, v) -> {
            if (v.isEmpty()) return;
            // The first MAX_STEPS saved steps are kept and any beyond them are dropped.
            queues.put(k, new ArrayDeque<>(v.size() > MAX_STEPS ? v.subList(0, MAX_STEPS) : v));
        });
        follows.putAll(savedFollows);
    }
}
