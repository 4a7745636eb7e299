/*
 * Decides where towns go and builds them from a surveyed TownLayout.Plan. findGenerationPoint asks
 * planAt for the anchor chunk's plan. planAt remembers results per RandomState in bounded LRU
 * maps, makes concurrent callers share one survey through INFLIGHT futures, and for the live
 * generator reads and writes PlacementCache. survey runs a strict search and, for ordinary towns
 * that find nothing, a looser one. search walks candidate centres in rings, drops them on biome,
 * priority, coarse wetness or relief, then screens each rotation coarsely before exact
 * verification, all under column budgets that abort through SurveyLimit. Rejection reasons go to
 * an observer set per thread by diagnostics.
 */
package com.syrobex.murimcraft.village.town;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.perf.PerfLog;
import com.syrobex.murimcraft.village.PlacementCache;
import com.syrobex.murimcraft.world.ExactColumns;
import com.syrobex.murimcraft.world.NoiseHeights;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * A town generated as one unit from a surveyed {@link TownLayout.Plan}. The {@link #ORTHODOX_CODEC} variant
 * also adds a quarter-specific wall around the same plan.
 */
public final class TownStructure extends Structure {
    /** Per-thread observer for the reasons a survey rejects candidate sites. */
    private static final ThreadLocal<Consumer<String>> DIAGNOSTICS = new ThreadLocal<>();

    /**
     * The observer is bound to the calling thread only, so surveys running on other threads report
     * nothing to it; passing null detaches it.
     */
    public static void diagnostics(Consumer<String> observer) {
        if (observer == null) DIAGNOSTICS.remove();
        else DIAGNOSTICS.set(observer);
    }

    /**
     * Does nothing when the current thread has no observer; exact-verification reasons arrive
     * prefixed with "verify_".
     */
    private static void rejected(String reason) {
        Consumer<String> observer = DIAGNOSTICS.get();
        if (observer != null) observer.accept(reason);
    }

    public static final MapCodec<TownStructure> CODEC =
            simpleCodec(TownStructure::new);

    public static final MapCodec<TownStructure> ORTHODOX_CODEC =
            simpleCodec(settings -> new TownStructure(settings, true));

    /**
     * Chooses the quarter and wall piece, the layout grid and the structure type, and turns off
     * the fallback search.
     */
    private final boolean orthodox;

    /** Exact columns one search may measure. */
    public static final int MAX_COLUMNS = 2048;
    /** Coarse columns one search may approximate. */
    public static final int MAX_SCREEN_COLUMNS = 16384;
    /** Exact verifications allowed in the normal search. */
    public static final int VERIFY_TRIES = 4;
    /** Grade allowance for the coarse screen in the normal search. */
    public static final int SCREEN_SLACK = 2;
    public static final int SEARCH_RADIUS = 24;
    /**
     * Rings 0 to 2 give 1 + 8 + 16 = 25 candidate centres, the outermost 2 * 12 = 24 blocks from
     * the chunk middle on each axis.
     */
    public static final int SEARCH_RINGS = 2;
    /** Spacing of candidate centres in blocks. */
    public static final int SEARCH_STEP = 12;
    /** Weight of wet coarse samples tolerated before a site is rejected. */
    public static final int COARSE_WET = 4;

    /** Fallback search: looser grade, a shallow-water bonus and a larger verification budget. */
    private static final int MASSIF_GRADE = 12;
    /**
     * Set on TownLayout.SHALLOW_BONUS only while the fallback search runs.
     */
    private static final int MASSIF_POND = 6;
    private static final int MASSIF_VERIFIES = 8;

    public TownStructure(StructureSettings settings) {
        this(settings, false);
    }

    public TownStructure(StructureSettings settings, boolean orthodox) {
        super(settings);
        this.orthodox = orthodox;
    }

    public boolean orthodox() { return orthodox; }

    /**
     * The coarse screen and the column walker only model a stock noise generator: stone filled with water.
     * Anywhere else the survey falls back to exact measurement.
     */
    private static boolean approximable(Structure.GenerationContext context) {
        // Same test as the stock branch of the public surface method; only then may the generator
        // be cast and sampled by NoiseHeights or the walker.
        return context.chunkGenerator() instanceof NoiseBasedChunkGenerator noise
                && noise.generatorSettings().value().defaultBlock().is(Blocks.STONE)
                && noise.generatorSettings().value().defaultFluid().is(Blocks.WATER);
    }

    /** Thrown to abandon a search once a column budget is spent. */
    private static final class SurveyLimit extends RuntimeException {
        /**
         * No message, cause, suppression or stack trace, so throwing it to leave a search is
         * cheap.
         */
        private SurveyLimit() { super(null, null, false, false); }
    }

    /** Survey results per chunk, keyed by everything the survey depends on. */
    private record CacheKey(TownStructure owner, ChunkGenerator generator,
                             BiomeSource biomes, long seed, int minY, int maxY, ChunkPos chunk) {}
    /**
     * Weakly keyed by RandomState, so its per-chunk map can be dropped once that state is
     * unreachable elsewhere; iterating the synchronized wrapper requires holding its lock.
     */
    private static final Map<RandomState, Map<CacheKey, Optional<TownLayout.Plan>>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * One future per key being surveyed, so a second caller for the same key waits on that survey
     * instead of repeating it.
     */
    private static final ConcurrentHashMap<CacheKey, CompletableFuture<Optional<TownLayout.Plan>>> INFLIGHT =
            new ConcurrentHashMap<>();

    /** Visits every survey result currently held in memory. */
    public static void forEachRemembered(BiConsumer<ChunkPos, Optional<TownLayout.Plan>> out) {
        // Both the outer lock and each inner map's lock are held while the callback runs, so other
        // threads' lookups in that map wait until it returns.
        synchronized (CACHE) {
            for (Map<CacheKey, Optional<TownLayout.Plan>> cache : CACHE.values()) synchronized (cache) {
                cache.forEach((k, v) -> out.accept(k.chunk(), v));
            }
        }
    }

    /**
     * The settlement plan for one anchor chunk, either remembered or surveyed now.
     */
    public Optional<TownLayout.Plan> planAt(
            Structure.GenerationContext parent, ChunkPos chunk) {
        // Every input the survey reads is in the key, so the same chunk seen by another structure
        // instance, generator or height range gets its own entry.
        CacheKey key = new CacheKey(this, parent.chunkGenerator(), parent.biomeSource(),
                parent.seed(), parent.heightAccessor().getMinY(), parent.heightAccessor().getMaxY(),
                chunk);
        Map<CacheKey, Optional<TownLayout.Plan>> cache;
        synchronized (CACHE) {
            // The third constructor argument makes the LinkedHashMap access-ordered, and get
            // refreshes recency, so each RandomState keeps the 512 most recently used results.
            cache = CACHE.computeIfAbsent(parent.randomState(), state -> Collections.synchronizedMap(
                    new LinkedHashMap<CacheKey, Optional<TownLayout.Plan>>(256, 0.75f, true) {
                        @Override protected boolean removeEldestEntry(Map.Entry<CacheKey, Optional<TownLayout.Plan>> eldest) {
                            return size() > 512;
                        }
                    }));
        }
        // Stored values are Optionals, so null means not yet known and an empty Optional is a
        // remembered "no town here".
        Optional<TownLayout.Plan> existing = cache.get(key);
        if (existing != null) return existing;
        // Only the live world's generator shares its results with the placement cache.
        boolean persistent = parent.chunkGenerator() == PlacementCache.generator();
        // townIfKnown's null is treated as unknown here, as at the second check.
        if (persistent) {
            Optional<TownLayout.Plan> stored = PlacementCache.townIfKnown(parent.seed(), chunk);
            if (stored != null) { cache.put(key, stored); return stored; }
        }
        CompletableFuture<Optional<TownLayout.Plan>> future = new CompletableFuture<>();
        // Only the thread whose putIfAbsent succeeds surveys; a thread that loses the race joins
        // the winner's future.
        CompletableFuture<Optional<TownLayout.Plan>> race = INFLIGHT.putIfAbsent(key, future);
        if (race != null) {
            // join wraps failures in CompletionException; unwrapping a runtime cause lets waiters
            // see the same exception as the surveying thread.
            try { return race.join(); } catch (CompletionException e) {
                if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                throw e;
            }
        }
        try {
            // A previous claimant may have cached its result and removed its future after this
            // thread's first miss, so the cache is checked again before surveying.
            existing = cache.get(key);
            if (existing != null) { future.complete(existing); return existing; }
            // Another thread may have stored the plan between the first check and claiming the key.
            if (persistent) {
                Optional<TownLayout.Plan> stored = PlacementCache.townIfKnown(parent.seed(), chunk);
                if (stored != null) { cache.put(key, stored); future.complete(stored); return stored; }
            }
            // The copy carries the requested chunk and this structure's biome test, so the survey,
            // including context.random(), depends on the anchor chunk rather than on the caller's
            // chunk.
            Structure.GenerationContext context = new Structure.GenerationContext(parent.registryAccess(),
                    parent.chunkGenerator(), parent.biomeSource(), parent.climateSampler(),
                    parent.randomState(), parent.structureTemplateManager(), parent.seed(), chunk,
                    parent.heightAccessor(), biomes()::contains);
            long began = System.nanoTime();
            Optional<TownLayout.Plan> result = survey(context);
            long ms = (System.nanoTime() - began) / 1_000_000L;
            // Report slow surveys.
            if (ms >= 250) PerfLog.log(
                    "Town survey: chunk {} took {} ms, plan={}", chunk, ms, result.isPresent());
            // The result is cached before the future completes and before the finally removes the
            // claim, so a later caller finds either the future or the cached value.
            cache.put(key, result);
            if (persistent) PlacementCache.rememberTown(parent.seed(), chunk, result);
            future.complete(result);
            return result;
        } catch (Throwable thrown) {
            future.completeExceptionally(thrown);
            if (thrown instanceof RuntimeException runtime) throw runtime;
            throw new RuntimeException(thrown);
        } finally {
            // The two-argument remove only clears this thread's own claim, never a newer future
            // under the same key.
            INFLIGHT.remove(key, future);
        }
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // The start position is the plan's local point (60, 74) converted to world x and z at the
        // plan's floor; ordinary towns pass quarter -1 to their pieces.
        return planAt(context, context.chunkPos()).map(plan -> new GenerationStub(
                new BlockPos(plan.worldX(60, 74), plan.floor(), plan.worldZ(60, 74)),
                pieces -> {
                    int quarter = orthodox
                            ? OrthodoxTowns.quarter(context.seed(), plan.worldX(60, 74), plan.worldZ(60, 74)) : -1;
                    for (int i = 0; i < TownLayout.SLOTS.size(); i++) {
                        pieces.addPiece(new TownPiece(context.structureTemplateManager(), plan, i, quarter));
                    }
                    if (orthodox) pieces.addPiece(new TownWallPiece(plan, quarter));
                }));
    }

    /** Runs the normal search; ordinary towns that find nothing retry with the looser fallback search. */
    private Optional<TownLayout.Plan> survey(Structure.GenerationContext context) {
        Optional<TownLayout.Plan> found = search(context, 0, VERIFY_TRIES);
        if (!found.isPresent() && !orthodox) {
            // The finally resets the bonus to 0 even when the fallback search throws.
            TownLayout.SHALLOW_BONUS.set(MASSIF_POND);
            try { return search(context, MASSIF_GRADE, MASSIF_VERIFIES); } finally { TownLayout.SHALLOW_BONUS.set(0); }
        }
        return found;
    }

    private Optional<TownLayout.Plan> search(Structure.GenerationContext context, int grade, int verifiesLeft) {
        int x = context.chunkPos().getMiddleBlockX(), z = context.chunkPos().getMiddleBlockZ();
        HashMap<Long, TownLayout.Column> columns = new HashMap<>();
        ExactColumns.Walker walker =
                approximable(context) ? new ExactColumns.Walker(
                        (NoiseBasedChunkGenerator) context.chunkGenerator(), context.heightAccessor(),
                        context.randomState()) : null;
        // Exact columns are memoised per search. x fills the high 32 bits and z is masked to 32
        // unsigned bits, so a negative z cannot sign-extend over x: (1, -1) packs to
        // 0x00000001_FFFFFFFF. The 2049th distinct column ends the whole search.
        TownLayout.Terrain terrain = (xx, zz) -> columns.computeIfAbsent(
                (long) xx << 32 ^ (zz & 0xffff_ffffL), key -> {
                    if (columns.size() >= MAX_COLUMNS) throw new SurveyLimit();
                    return walker != null ? surface(context, walker, xx, zz) : surface(context, xx, zz);
                });
        // Coarse noise approximation, used only to reject sites before the exact verification.
        HashMap<Long, TownLayout.Column> approx = new HashMap<>();
        HashMap<Long, Double> corners = new HashMap<>();
        // Equal heights from NoiseHeights.approx mean a dry buildable column; otherwise the second
        // height becomes the column's third value. Without a stock generator the screen is the
        // exact terrain itself, which the rotation loop detects.
        TownLayout.Terrain screen = approximable(context) ? (xx, zz) -> approx.computeIfAbsent((long) xx << 32 ^ (zz & 0xffff_ffffL), key -> {
            if (approx.size() >= MAX_SCREEN_COLUMNS) throw new SurveyLimit();
            int[] a = NoiseHeights.approx((NoiseBasedChunkGenerator) context.chunkGenerator(), xx, zz, context.heightAccessor(), context.randomState(), corners);
            return a[0] == a[1]
                    ? new TownLayout.Column(a[0], true) : new TownLayout.Column(a[0], false, a[1]);
        }) : terrain;
        // The screen gets 2 in the normal search and the same looseness as the verification (12)
        // in the fallback.
        int screenSlack = grade == 0 ? SCREEN_SLACK : grade;
        int verifies = 0;
        HashMap<ChunkPos, Holder<Biome>> priorityBiomes = new HashMap<>();
        HashMap<String, List<ChunkPos>> priorityCandidates = new HashMap<>();
        // Rotations are tried from a random start and cycle through all four, e.g. first = 3 tries
        // 3, 0, 1, 2.
        int first = context.random().nextInt(4);
        try {
            for (int ring = 0; ring <= SEARCH_RINGS; ring++) {
                // Only cells whose Chebyshev distance equals the ring are visited, so each centre
                // is tried once.
                for (int dx = -ring; dx <= ring; dx++) for (int dz = -ring; dz <= ring; dz++) if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                    int cx = x + dx * SEARCH_STEP, cz = z + dz * SEARCH_STEP;
                    int surface = context.chunkGenerator().getBaseHeight(cx, cz, Heightmap.Types.WORLD_SURFACE_WG,
                            context.heightAccessor(), context.randomState());
                    // The biome is read one block below the surface, clamped to the world bottom,
                    // in quart coordinates (>> 2).
                    int by = Math.max(context.heightAccessor().getMinY(), surface - 1);
                    Holder<Biome> biome = context.biomeResolver().getNoiseBiome(cx >> 2, by >> 2, cz >> 2);
                    if (!biomes().contains(biome)) { rejected("center_biome"); continue; }
                    // The two maps are shared across all candidates of this search so
                    // TownReservations can reuse what it has already looked up.
                    if (TownReservations.higherPriority(context, cx, cz, priorityBiomes, priorityCandidates)) {
                        rejected("settlement_priority");
                        continue;
                    }
                    int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE, wet = 0;
                    // Samples a 5 by 5 grid at 24-block spacing spanning ±48. A wet sample adds 1,
                    // a wet centre 5, and passing 4 stops sampling: five wet edge samples or a wet
                    // centre reject the site.
                    search: for (int sx = -48; sx <= 48; sx += 24) for (int sz = -48; sz <= 48; sz += 24) {
                        TownLayout.Column c = screen.at(cx + sx, cz + sz);
                        if (c.buildable()) { low = Math.min(low, c.ground()); high = Math.max(high, c.ground()); }
                        // A wet centre alone rejects the site.
                        else if ((wet += (sx == 0 && sz == 0) ? 5 : 1) > COARSE_WET) break search;
                    }
                    if (wet > COARSE_WET) { rejected("coarse_dry"); continue; }
                    // Relief is the spread of buildable sample heights; e.g. grounds from 62 to
                    // 103 (41) reject the site.
                    if (high - low > 40) { rejected("coarse_relief"); continue; }
                    boolean cold = biome.is(Biomes.SNOWY_PLAINS) || biome.is(Biomes.SNOWY_TAIGA) || biome.is(Biomes.TAIGA)
                            || biome.is(Biomes.OLD_GROWTH_PINE_TAIGA) || biome.is(Biomes.OLD_GROWTH_SPRUCE_TAIGA)
                            || biome.is(Biomes.GROVE) || biome.is(Biomes.SNOWY_BEACH);
                    // Ordinary towns always use layout grid 0.
                    int grid = orthodox ? TownVariant.grid(cx, cz) : 0;
                    for (int attempt = 0; attempt < 4; attempt++) {
                        int rotation = (first + attempt) % 4;
                        // With no coarse screen each rotation is checked exactly once and never
                        // counts against the verification budget.
                        if (screen == terrain) {
                            Optional<TownLayout.Plan> found = TownLayout.find(grid, cx, cz, rotation, cold, terrain, TownStructure::rejected, 0);
                            if (found.isPresent()) return found;
                            continue;
                        }

                        // The coarse screen may only reject; a site it passes is verified exactly.
                        if (TownLayout.find(grid, cx, cz, rotation, cold, screen, TownStructure::rejected, screenSlack).isEmpty()) continue;
                        Optional<TownLayout.Plan> found = TownLayout.find(grid, cx, cz, rotation, cold, terrain, reason -> rejected("verify_" + reason), grade);
                        if (found.isPresent()) return found;
                        // The budget is shared by all candidates and rotations of this search, so
                        // the fourth failed verification (eighth in the fallback) ends it.
                        if (++verifies >= verifiesLeft) { rejected("verify_budget"); return Optional.empty(); }
                    }
                }
            }
        } catch (SurveyLimit exhausted) {
            // Ends the search empty; planAt caches this like any other miss.
            rejected("column_budget");
        }
        return Optional.empty();
    }

    /**
     * When top - 1 is above sea level the surface is the ground; otherwise the ocean floor is
     * measured. With sea 62, top 70 gives a dry column at 69; top 60 with floor 50 gives ground 49
     * and third value 59; top 63 with floor 63 is still dry at 62.
     */
    static TownLayout.Column surface(Structure.GenerationContext context, ExactColumns.Walker walker, int x, int z) {
        int top = walker.baseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG);
        int sea = ((NoiseBasedChunkGenerator) context.chunkGenerator()).generatorSettings().value().seaLevel();
        // Above sea level the surface is the ground; otherwise the ocean floor is looked up separately.
        int solid = top - 1 > sea && top > context.heightAccessor().getMinY() ? top
                : walker.baseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG);
        boolean dry = top > context.heightAccessor().getMinY() && top == solid;
        return dry ? new TownLayout.Column(top - 1, true) : new TownLayout.Column(solid - 1, false, top - 1);
    }

    /** Exact surface column at (x, z). */
    public static TownLayout.Column surface(Structure.GenerationContext context, int x, int z) {
        // On a stock generator NoiseHeights derives the floor from the surface height; the dry
        // test and column shape match the walker version.
        ChunkGenerator generator = context.chunkGenerator();
        if (generator instanceof NoiseBasedChunkGenerator noise
                && noise.generatorSettings().value().defaultBlock().is(Blocks.STONE)
                && noise.generatorSettings().value().defaultFluid().is(Blocks.WATER)) {
            int top = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState());
            int solid = NoiseHeights.floorGivenTop(generator, top, x, z, context.heightAccessor(), context.randomState());
            boolean dry = top > context.heightAccessor().getMinY() && top == solid;
            return dry ? new TownLayout.Column(top - 1, true) : new TownLayout.Column(solid - 1, false, top - 1);
        }
        NoiseColumn column = generator.getBaseColumn(x, z, context.heightAccessor(), context.randomState());
        // Otherwise the column is scanned from the top for the first block the WORLD_SURFACE_WG
        // heightmap counts; it is buildable only if solid with no fluid, and a column with none is
        // unbuildable at the minimum Y.
        for (int y = context.heightAccessor().getMaxY() - 1; y > context.heightAccessor().getMinY(); y--) {
            BlockState block = column.getBlock(y);
            if (Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(block))
                return new TownLayout.Column(y, block.isSolid() && block.getFluidState().isEmpty());
        }
        return new TownLayout.Column(context.heightAccessor().getMinY(), false);
    }

    @Override
    public StructureType<?> type() {
        return orthodox ? MurimTowns.ORTHODOX_TOWN.get() : MurimTowns.TOWN.get();
    }
}
