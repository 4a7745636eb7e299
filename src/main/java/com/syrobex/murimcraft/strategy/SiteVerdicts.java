package com.syrobex.murimcraft.strategy;

import com.syrobex.murimcraft.Murimcraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Whether a structure start that the placement allows really stands: asked once per start
 * and seed, answered in the background by trying the set's structures at the start chunk,
 * and kept (and saved by the placement cache) from then on.
 */
public final class SiteVerdicts {

    private SiteVerdicts() {}

    /** On a game test server requests answer as standing at once unless a test turns queueing on. */
    public static volatile boolean queueOnGameTests = false;

    /** seed → set → chunk key → stands. */
    private static final Map<Long, Map<String, Map<Long, Boolean>>> VERDICTS = new ConcurrentHashMap<>();
    /** Starts asked and not yet answered, so one start is surveyed once at a time. */
    private static final Set<String> ASKED = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger PENDING = new AtomicInteger();
    /**
     * Counts every miss, repeats for a start already under survey included.
     */
    private static final AtomicLong UNKNOWN = new AtomicLong();
    private static final AtomicInteger LEARNED = new AtomicInteger();
    /**
     * Shared by every survey in one busy stretch; replaced each time PENDING rises from 0.
     */
    private static volatile CompletableFuture<Void> drained = CompletableFuture.completedFuture(null);

    /**
     * One thread, so surveys run one at a time in order; a daemon, so it never keeps the process
     * alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Murimcraft site verdicts");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** The background thread the surveys run on. */
    public static ExecutorService executor() {
        return EXECUTOR;
    }

    private static long chunk(int cx, int cz) {
        return ChunkPos.pack(cx, cz);
    }

    private static Map<Long, Boolean> of(long seed, String set) {
        // Inner maps are created on first use, atomically per key.
        return VERDICTS.computeIfAbsent(seed, s -> new ConcurrentHashMap<>())
                .computeIfAbsent(set, s -> new ConcurrentHashMap<>());
    }

    /** The verdict on a start, or null when it is not known yet. */
    public static Boolean known(long seed, String set, int cx, int cz) {
        Map<String, Map<Long, Boolean>> sets = VERDICTS.get(seed);
        if (sets == null) return null;
        Map<Long, Boolean> m = sets.get(set);
        return m == null ? null : m.get(chunk(cx, cz));
    }

    /** Keeps a verdict. */
    public static void record(long seed, String set, int cx, int cz, boolean stands) {
        // Only a verdict for a new start bumps LEARNED; overwriting a known one leaves the count
        // as it was.
        if (of(seed, set).put(chunk(cx, cz), stands) == null) LEARNED.incrementAndGet();
    }

    /** Starts asked and not answered yet. */
    public static int pending() {
        return PENDING.get();
    }

    /** How many questions have gone out without a known answer, ever. */
    public static long unknownAnswers() {
        return UNKNOWN.get();
    }

    /** How many verdicts were learned, for the placement cache's fingerprint. */
    public static int learned() {
        return LEARNED.get();
    }

    /** Completes once every queued survey has been answered. */
    public static CompletableFuture<Void> idle() {
        return PENDING.get() == 0 ? CompletableFuture.completedFuture(null) : drained;
    }

    /** As {@link #request(MinecraftServer, String, int, int, BiConsumer, BiConsumer)}, with nothing done for an unbuilt start. */
    public static void request(MinecraftServer server, String set, int cx, int cz,
                               BiConsumer<MinecraftServer, ChunkPos> stands) {
        request(server, set, cx, cz, stands, (s, c) -> {});
    }

    /**
     * Asks whether the start of {@code set} at chunk {@code (cx, cz)} stands. A known answer calls
     * back at once; otherwise the start is surveyed in the background and the answer comes back
     * on the server thread.
     */
    public static void request(MinecraftServer server, String set, int cx, int cz,
                               BiConsumer<MinecraftServer, ChunkPos> stands,
                               BiConsumer<MinecraftServer, ChunkPos> unbuilt) {
        // Verdicts are keyed by the overworld's seed, and surveys always run in the overworld.
        long seed = server.overworld().getSeed();
        ChunkPos at = new ChunkPos(cx, cz);
        Boolean known = known(seed, set, cx, cz);
        if (known != null) {
            (known ? stands : unbuilt).accept(server, at);
            return;
        }
        UNKNOWN.incrementAndGet();
        String ask = seed + "|" + set + "|" + cx + "|" + cz;
        // A start already under survey is not queued again, and this request's callbacks are
        // dropped; only the first asker hears the answer.
        if (!ASKED.add(ask)) return;
        // The first survey of a stretch opens a new future; the task captures it so it completes
        // the one it started under even if drained is replaced later.
        if (PENDING.getAndIncrement() == 0) drained = new CompletableFuture<>();
        CompletableFuture<Void> done = drained;
        EXECUTOR.execute(() -> {
            try {
                boolean verdict = survey(server.overworld(), set, at);
                record(seed, set, cx, cz, verdict);
                // The verdict is kept even when the server has stopped; only the callback is
                // skipped.
                if (server.isRunning()) server.execute(() -> (verdict ? stands : unbuilt).accept(server, at));
            } catch (RuntimeException e) {
                // A failed survey records nothing, so a later request surveys the start again.
                Murimcraft.LOGGER.warn("Site verdicts: survey of {} at {} failed", set, at, e);
            } finally {
                // Runs on failure too, so the start can be asked again and idle still completes.
                ASKED.remove(ask);
                if (PENDING.decrementAndGet() == 0) done.complete(null);
            }
        });
    }

    /** Whether any structure of the set finds a place to generate at the chunk. */
    private static boolean survey(ServerLevel level, String set, ChunkPos at) {
        Identifier id = Identifier.tryParse(set);
        // An unparseable or unknown set is recorded as not standing.
        if (id == null) return false;
        Optional<Holder.Reference<StructureSet>> holder = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE_SET).get(id);
        if (holder.isEmpty()) return false;
        var generator = level.getChunkSource().getGenerator();
        for (StructureSet.StructureSelectionEntry entry : holder.get().value().structures()) {
            Structure structure = entry.structure().value();
            Structure.GenerationContext context = new Structure.GenerationContext(level.registryAccess(), generator,
                    generator.getBiomeSource(), level.getChunkSource().randomState(), level.getStructureManager(),
                    level.getSeed(), at, level, structure.biomes()::contains);
            // The first structure of the set that finds a place decides; the rest are not tried.
            if (structure.findValidGenerationPoint(context).isPresent()) return true;
        }
        return false;
    }

    /** Puts back the saved verdicts of a seed: per set, the chunks that stand and those that fail. */
    public static void restore(long seed, Map<String, long[][]> saved) {
        for (Map.Entry<String, long[][]> e : saved.entrySet()) {
            Map<Long, Boolean> m = of(seed, e.getKey());
            // Slot 0 holds standing chunks, slot 1 failing ones; a chunk listed in both ends as
            // failing, since failing is applied second.
            for (long k : e.getValue()[0]) if (m.put(k, true) == null) LEARNED.incrementAndGet();
            for (long k : e.getValue()[1]) if (m.put(k, false) == null) LEARNED.incrementAndGet();
        }
    }

    /** The verdicts of a seed for saving: per set, {@code {standing chunks, failed chunks}}. */
    public static Map<String, long[][]> snapshot(long seed) {
        Map<String, long[][]> out = new HashMap<>();
        Map<String, Map<Long, Boolean>> sets = VERDICTS.get(seed);
        if (sets == null) return out;
        sets.forEach((set, m) -> {
            // Sorted so the same verdicts always save as the same arrays.
            long[] stand = m.entrySet().stream().filter(Map.Entry::getValue).mapToLong(Map.Entry::getKey).sorted().toArray();
            long[] fail = m.entrySet().stream().filter(e -> !e.getValue()).mapToLong(Map.Entry::getKey).sorted().toArray();
            out.put(set, new long[][]{stand, fail});
        });
        return out;
    }
}
