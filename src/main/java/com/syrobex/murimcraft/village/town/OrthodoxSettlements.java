package com.syrobex.murimcraft.village.town;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.vassal.Vassals;
import com.syrobex.murimcraft.strategy.SiteVerdicts;
import com.syrobex.murimcraft.strategy.StrategySites;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.world.NoiseHeights;
import com.syrobex.murimcraft.world.WorldgenPressure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/**
 * Decides which orthodox town sites become a town, a village or nothing,
 * remembering each verdict for the current seed.
 */
public final class OrthodoxSettlements {

    private OrthodoxSettlements() {
    }

    public static final ResourceKey<Structure> TOWN = ResourceKey.create(Registries.STRUCTURE,
            Identifier.fromNamespaceAndPath("murimcraft", "orthodox_town"));
    public static final ResourceKey<Structure> VILLAGE = ResourceKey.create(Registries.STRUCTURE,
            Identifier.fromNamespaceAndPath("murimcraft", "orthodox_village"));

    /// Grid step between sampled columns
    public static final int GROUND_STEP = 24;
    /// Height span the dry sampled columns may cover
    public static final int MAX_RELIEF = 28;
    /// Sampled columns allowed to sit under water
    public static final int MAX_WET = 2;

    /**
     * A village floors on this ground: a 3×3 sample of columns
     * {@link #GROUND_STEP} apart with a dry centre, at most {@link #MAX_WET}
     * wet columns, and dry tops within {@link #MAX_RELIEF} of each other.
     *
     * @param gen     terrain generator
     * @param heights world heights
     * @param random  the level's noise state
     * @param chunk   the candidate chunk (block origin is its corner)
     */
    public static boolean villageGround(ChunkGenerator gen, LevelHeightAccessor heights,
                                        RandomState random, ChunkPos chunk) {
        int x0 = chunk.getMinBlockX();
        int z0 = chunk.getMinBlockZ();
        int wet = 0;
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        for (int i = -1; i <= 1; i++) {
            for (int k = -1; k <= 1; k++) {
                int x = x0 + i * GROUND_STEP;
                int z = z0 + k * GROUND_STEP;
                // The worldgen surface height is read from noise, so this check works before the
                // chunk exists.
                int top = gen.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heights, random);
                int floor = NoiseHeights.floorGivenTop(gen, top, x, z, heights, random);
                // A floor below the top means water stands over the column, which counts it as
                // wet.
                if (floor < top) {
                    // A wet centre rejects the chunk at once, however dry the other eight columns
                    // are.
                    if (i == 0 && k == 0) return false;
                    if (++wet > MAX_WET) return false;
                } else {
                    // Only dry columns count toward relief, so water surfaces never widen or
                    // narrow the span.
                    lo = Math.min(lo, top);
                    hi = Math.max(hi, top);
                }
            }
        }
        // With every column wet except the centre this is unreachable, since more than MAX_WET wet
        // columns return first; lo and hi therefore always hold at least the centre.
        return hi - lo <= MAX_RELIEF;
    }

    /**
     * What stands at a chunk.
     */
    public enum Tier {TOWN, VILLAGE, NONE}

    private static long key(int chunkX, int chunkZ) {
        // Verdicts are keyed by packed chunk coordinates, matching the keys that snapshot and
        // restore exchange.
        return ChunkPos.pack(chunkX, chunkZ);
    }

    // Verdicts by packed chunk key, valid for tiersSeed
    private static final Map<Long, Tier> TIERS = new ConcurrentHashMap<>();
    /**
     * The seed is volatile so that threads checking it see a reset made by another thread; the map
     * clear and the seed write are still two separate steps.
     */
    private static volatile long tiersSeed;
    private static volatile @Nullable CompletableFuture<List<Tier>> warming;

    private static final AtomicInteger LEARNED = new AtomicInteger();

    /// Chunks decided so far
    public static int learned() {
        return LEARNED.get();
    }

    /**
     * Replaces the known verdicts with a saved snapshot for the given seed.
     */
    public static void restore(long seed, long[][] byTier) {
        TIERS.clear();
        tiersSeed = seed;
        for (Tier t : Tier.values()) {
            // A shorter snapshot restores only the tiers it holds; extra rows past the tier count
            // are ignored.
            if (t.ordinal() < byTier.length) for (long chunk : byTier[t.ordinal()]) TIERS.put(chunk, t);
        }
    }

    /// The known verdicts as packed chunk keys per tier, empty for another seed
    public static long[][] snapshot(long seed) {
        long[][] out = new long[Tier.values().length][];
        for (Tier t : Tier.values()) {
            // For another seed each tier is given an empty array, so a save never carries verdicts
            // across worlds.
            out[t.ordinal()] = seed != tiersSeed ? new long[0] : TIERS.entrySet().stream()
                    .filter(e -> e.getValue() == t).mapToLong(Map.Entry::getKey).sorted().toArray();
        }
        return out;
    }

    /**
     * The remembered verdict at a chunk, never deciding; {@code null} where
     * none is known or the seed is another.
     */
    public static @Nullable Tier known(long seed, int chunkX, int chunkZ) {
        return seed == tiersSeed ? TIERS.get(key(chunkX, chunkZ)) : null;
    }

    /// Chunks known to hold the tier, for the current seed
    public static List<ChunkPos> knownOf(Tier tier) {
        return knownOf(tiersSeed, tier);
    }

    public static List<ChunkPos> knownOf(long seed, Tier tier) {
        List<ChunkPos> out = new ArrayList<>();
        // Another seed yields an empty list, not stale chunks.
        if (seed != tiersSeed) return out;
        TIERS.forEach((k, t) -> {
            if (t == tier) out.add(ChunkPos.unpack(k));
        });
        return out;
    }

    /**
     * Settles the verdict at a chunk, remembering it for the seed, and
     * records it with {@link SiteVerdicts}.
     */
    public static Tier decide(ServerLevel level, ChunkPos chunk) {
        long seed = level.getSeed();
        // A new seed drops the verdicts of the old world
        if (seed != tiersSeed) {
            TIERS.clear();
            tiersSeed = seed;
        }
        Tier hit = TIERS.get(key(chunk.x(), chunk.z()));
        if (hit != null) {
            // Cached verdicts are still recorded, so SiteVerdicts learns of chunks restored from a
            // snapshot.
            verdicts(seed, chunk, hit);
            return hit;
        }
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        Tier tier = decide(level.registryAccess(), gen, level.getChunkSource().randomState(),
                level.getStructureTemplateManager(), seed, level, chunk);
        TIERS.put(key(chunk.x(), chunk.z()), tier);
        // LEARNED counts only fresh decisions, not cache hits or restored chunks.
        LEARNED.incrementAndGet();
        verdicts(seed, chunk, tier);
        return tier;
    }

    private static void verdicts(long seed, ChunkPos chunk, Tier tier) {
        SiteVerdicts.record(seed, "murimcraft:orthodox_town", chunk.x(), chunk.z(), tier == Tier.TOWN);
        SiteVerdicts.record(seed, "murimcraft:orthodox_village", chunk.x(), chunk.z(), tier == Tier.VILLAGE);
    }

    /// Pure form of {@link #decide}: registries, generator and template
    /// manager in; nothing of the level. A town is tried first, then a village
    public static Tier decide(RegistryAccess registries, ChunkGenerator gen, RandomState random,
                              StructureTemplateManager templates, long seed,
                              LevelHeightAccessor heights, ChunkPos chunk) {
        Registry<Structure> structures = registries.lookupOrThrow(Registries.STRUCTURE);
        // The town is tried first, so a chunk where both fit becomes a town; a structure missing
        // from the registry counts as not starting.
        if (starts(structures.get(TOWN).orElse(null), registries, gen, random, templates, seed, heights, chunk)) {
            return Tier.TOWN;
        }
        if (starts(structures.get(VILLAGE).orElse(null), registries, gen, random, templates, seed, heights, chunk)) {
            return Tier.VILLAGE;
        }
        return Tier.NONE;
    }

    private static boolean starts(@Nullable Holder<Structure> holder, RegistryAccess registries,
                                  ChunkGenerator gen, RandomState random,
                                  StructureTemplateManager templates, long seed,
                                  LevelHeightAccessor heights, ChunkPos chunk) {
        if (holder == null) return false;
        // Generation is run at reference count zero with an uncached climate sampler, as a trial
        // start, and only validity is kept; the biome test uses the structure's own biome set.
        return holder.value().generate(holder, Level.OVERWORLD, registries, gen, gen.getBiomeSource(),
                random.createClimateSampler(SamplerContext.EMPTY_UNCACHED), random, templates, seed, chunk, 0,
                heights, b -> holder.value().biomes().contains(b)).isValid();
    }

    /**
     * Decides every built orthodox town site, in site order.
     */
    public static List<Tier> decideAll(MinecraftServer server) {
        return decideAll(server, () -> {
        });
    }

    /// {@link #decideAll}, running {@code beforeEach} before each site
    static List<Tier> decideAll(MinecraftServer server, Runnable beforeEach) {
        ServerLevel level = server.overworld();
        List<Tier> out = new ArrayList<>();
        for (StrategySites.Point p : StrategySites.orthodoxTownsBuilt(
                level.getSeed(), StrategySites.worldgenPlacement(server))) {
            beforeEach.run();
            // Block coordinates shift right by 4 to give the chunk; an arithmetic shift keeps
            // negative coordinates in the correct chunk.
            out.add(decide(level, new ChunkPos(p.x() >> 4, p.z() >> 4)));
        }
        return out;
    }

    /**
     * Runs the survey of all sites off the server thread, yielding to world
     * generation between sites. A survey still running is returned instead
     * of starting another. When done, the census is logged and the ring is
     * sworn on the server thread.
     */
    public static CompletableFuture<List<Tier>> warm(MinecraftServer server) {
        CompletableFuture<List<Tier>> running = warming;
        // Only an unfinished survey is reused; a done or failed one lets a fresh survey start.
        if (running != null && !running.isDone()) return running;
        long began = System.nanoTime();
        CompletableFuture<List<Tier>> future = CompletableFuture
                .supplyAsync(() -> decideAll(server, WorldgenPressure::yieldTo), SiteVerdicts.executor());
        warming = future;
        future.whenComplete((tiers, e) -> {
            if (e != null) {
                Murimcraft.LOGGER.warn("MURIM_ORTHODOX settlement survey failed", e);
                return;
            }
            long seed = server.overworld().getSeed();
            int[] counts = new int[Tier.values().length];
            // Towns and villages by quarter
            int[][] byQuarter = new int[2][4];
            // Sites are listed again so index i lines up with the tiers list; this relies on
            // orthodoxTownsBuilt giving the same order for the same seed.
            List<StrategySites.Point> sites = StrategySites.orthodoxTownsBuilt(
                    seed, StrategySites.worldgenPlacement(server));
            for (int i = 0; i < tiers.size(); i++) {
                Tier t = tiers.get(i);
                counts[t.ordinal()]++;
                if (t != Tier.NONE) {
                    // byQuarter is indexed by ordinal, so it relies on TOWN and VILLAGE being
                    // ordinals 0 and 1; NONE is skipped to stay inside the two rows.
                    byQuarter[t.ordinal()][OrthodoxTowns.quarter(seed, sites.get(i).x(), sites.get(i).z())]++;
                }
            }
            Murimcraft.LOGGER.info("MURIM_ORTHODOX settlements {} of {} sites build: towns {} {}, villages {} {}, none {} ({} ms)",
                    counts[0] + counts[1], tiers.size(), counts[0], Arrays.toString(byQuarter[0]),
                    counts[1], Arrays.toString(byQuarter[1]), counts[2], (System.nanoTime() - began) / 1_000_000);
            // Swearing the ring touches the realm ledger, so it is handed to the server thread.
            server.execute(() -> swearRing(server));
        });
        return future;
    }

    /// Swears the settlements around the alliance city as vassals, once the
    /// alliance is founded
    private static void swearRing(MinecraftServer server) {
        RealmLedger ledger = RealmLedger.get(server);
        String alliance = RealmFactions.ALLIANCE_ID;
        if (!ledger.isFounded(alliance)) return;
        Realm.learnOrthodox(server);
        // The radius reaches the orthodox limit plus 264 blocks beyond it, measured from the
        // alliance city centre.
        int r = CultTerritory.ORTHODOX_MAX + 200 + 64;
        long seed = server.overworld().getSeed();
        int[] city = CitySites.alliance(seed);
        int cx = city[0];
        int cz = city[1];
        int sworn = Vassals.discover(server, ledger, alliance,
                new StrategySites.Area(cx - r, cz - r, cx + r, cz + r),
                StrategySites.worldgen(server));
        // The ledger is marked dirty only when someone was sworn, so an empty pass does not force
        // a save.
        if (sworn > 0) ledger.setDirty();
    }
}
