package com.syrobex.murimcraft.village;

import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * Shared memo for placement predicates, one table per structure state,
 * keyed by an algorithm tag and a caller-supplied key.
 */
public final class SpreadMemo {
    /**
     * Above 200,000 entries a table is wiped whole, bounding memory per state.
     */
    private static final int CAP = 200_000;
    /**
     * Weak keys free a table once its structure state is no longer referenced; access is locked
     * below.
     */
    private static final Map<Object, ConcurrentHashMap<Long, Boolean>> TABLES = new WeakHashMap<>();
    /**
     * Per-thread keys being computed, used to break recursion through slow.
     */
    private static final ThreadLocal<HashSet<Long>> OPEN = ThreadLocal.withInitial(HashSet::new);

    private SpreadMemo() {}

    /**
     * @param slow computed once per (state, tag, key) and remembered.
     *     {@code false} is an answer, not a miss.
     * <p>A reentry for the same key on the same thread returns {@code false}
     * instead of recursing.
     */
    public static boolean answer(ChunkGeneratorStructureState state, int tag, long key, BooleanSupplier slow) {
        ConcurrentHashMap<Long, Boolean> ANSWERS;
        synchronized (TABLES) {
            ANSWERS = TABLES.computeIfAbsent(state, k -> new ConcurrentHashMap<>());
        }
        // Folding the tag in with a 64-bit odd multiplier separates tags sharing a key; distinct
        // pairs may still collide.
        long mixed = key ^ (tag * 0x9E3779B97F4A7C15L);
        Boolean hit = ANSWERS.get(mixed);
        if (hit != null) return hit;
        HashSet<Long> open = OPEN.get();
        // A reentrant call answers false without storing it, so the outer computation's result
        // still wins.
        if (!open.add(mixed)) return false;
        try {
            boolean value = slow.getAsBoolean();
            // The cap is a leak bound, not an eviction policy.
            if (ANSWERS.size() > CAP) ANSWERS.clear();
            ANSWERS.put(mixed, value);
            return value;
        } finally {
            // Removal in finally keeps a thrown slow from blocking the key forever on this thread.
            open.remove(mixed);
        }
    }

    /** Hashes seed, salt and chunk coordinates into a memo key. */
    public static long mix(long seed, int salt, int x, int z) {
        // Each step multiplies by the odd constant then adds, so the order of salt, x and z
        // matters.
        long h = seed;
        h = h * 0x9E3779B97F4A7C15L + salt;
        h = h * 0x9E3779B97F4A7C15L + x;
        h = h * 0x9E3779B97F4A7C15L + z;
        return h;
    }
}
