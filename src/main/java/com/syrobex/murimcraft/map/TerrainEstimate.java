package com.syrobex.murimcraft.map;

import com.syrobex.murimcraft.world.WorldNoise;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jspecify.annotations.Nullable;

/// Terrain estimate from the world's own noise settings and seed, so the map
/// can show the land before it is surveyed. Each sample finds the surface
/// height by bracketing and bisecting the final density, and classifies the
/// surface by the biome at that height.
public final class TerrainEstimate {
    /// LRU cap on cached estimate tiles.
    static final int MAX_CACHED = 65536;
    /// Least spacing in blocks between samples of a computed tile.
    static final int MIN_SPACING = 8;

    /**
     * One estimator per process, replaced when the server or seed changes; guarded by the
     * synchronized of().
     */
    private static @Nullable TerrainEstimate current;

    private final MinecraftServer server;
    private final long seed;
    private final DensitySampler surface;
    private final DensitySampler density;
    private final int maxY;
    private final BiomeResolver resolver;
    private final BiomeSource biomes;
    private final int sea;
    private final int minY;
    /**
     * Access order plus removeEldestEntry makes this an LRU holding at most MAX_CACHED tiles.
     * LinkedHashMap is not thread safe, so every access locks on cache.
     */
    private final Map<Long, byte[]> cache = new LinkedHashMap<>(1024, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
            return size() > MAX_CACHED;
        }
    };

    /// Count of density evaluations.
    public long densitySamples;

    private TerrainEstimate(MinecraftServer server, long seed, RandomState random,
                            NoiseGeneratorSettings settings, BiomeSource biomes, int sea, int minY) {
        this.server = server;
        this.seed = seed;
        this.surface = random.getSampler(WorldNoise.surfaceLevel(settings));
        this.density = WorldNoise.finalDensity(random);
        this.maxY = minY + settings.noiseSettings().height() - 1;
        this.resolver = biomes.createUncachedResolver(random);
        this.biomes = biomes;
        this.sea = sea;
        this.minY = minY;
    }

    /// Estimator built from the vanilla overworld noise settings and biome preset.
    public static TerrainEstimate overworldSettings(MinecraftServer server, long seed) {
        var access = server.registryAccess();
        Holder.Reference<NoiseGeneratorSettings> settings = access
                .lookupOrThrow(Registries.NOISE_SETTINGS)
                .getOrThrow(NoiseGeneratorSettings.OVERWORLD);
        RandomState random = RandomState.create(
                access.lookupOrThrow(Registries.NOISE), seed, settings.value());
        BiomeSource biomes = MultiNoiseBiomeSource.createFromPreset(
                access.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                        .getOrThrow(MultiNoiseBiomeSourceParameterLists.OVERWORLD));
        return new TerrainEstimate(server, seed, random, settings.value(), biomes,
                settings.value().seaLevel(), settings.value().noiseSettings().minY());
    }

    /// The estimator for this world's generator, rebuilt whenever the server or
    /// seed changes. Null when the generator is not noise-settings based.
    public static synchronized @Nullable TerrainEstimate of(ServerLevel overworld) {
        var generator = overworld.getChunkSource().getGenerator();
        // Other generators have no noise settings to sample, so they get no estimate unless the
        // dev fallback below applies.
        boolean noise = generator instanceof NoiseBasedChunkGenerator;
        // Outside production, a non-noise generator may fall back to the vanilla
        // overworld settings when the system property is set.
        boolean devOverworld = !noise
                && System.getProperty("murimcraft.terrainEstimate.overworld") != null
                && !FMLEnvironment.isProduction();
        if (!noise && !devOverworld) return null;
        long seed = overworld.getSeed();
        MinecraftServer server = overworld.getServer();
        // The server identity check keeps a new world in the same process from reusing an old
        // estimator with the same seed.
        if (current == null || current.server != server || current.seed != seed) {
            current = devOverworld
                    ? overworldSettings(server, seed)
                    : new TerrainEstimate(server, seed,
                            overworld.getChunkSource().randomState(),
                            ((NoiseBasedChunkGenerator) generator).generatorSettings().value(),
                            generator.getBiomeSource(), generator.getSeaLevel(), generator.getMinY());
        }
        return current;
    }

    static long key(int span, int cx, int cz) {
        // Span takes the top 6 bits, cx and cz 29 bits each, masked so negatives do not spill into
        // other fields. Spans of 64 or more, or coordinates beyond 29 bits, collide.
        return ((long) span << 58) ^ ((long) (cx & 0x1FFFFFFF) << 29) ^ (cz & 0x1FFFFFFFL);
    }

    /// Point sample at `(x,z)` in block coordinates -> packed
    /// `(y + 64) << 8 | class`. `near` is a height hint: the bracket search
    /// starts there instead of just above sea level.
    public int sample(int x, int z) {
        return sample(x, z, Integer.MIN_VALUE);
    }

    public int sample(int x, int z, int near) {
        // The +1 puts y on the first block above the solid surface.
        int y = surfaceY(x, z, near) + 1;

        // The biome at the shown level (sea level over water), from the
        // uncached resolver.
        Holder<Biome> biome = resolver.getNoiseBiome(
                QuartPos.fromBlock(x),
                QuartPos.fromBlock(Math.max(y, sea)),
                QuartPos.fromBlock(z));
        String path = biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("");
        int cls = classify(y, sea, path,
                biome.is(BiomeTags.IS_RIVER),
                biome.is(BiomeTags.IS_OCEAN),
                biome.is(BiomeTags.IS_DEEP_OCEAN));
        // Water shows its surface, not the bed beneath it.
        int shown = SurfaceClass.water(cls) ? Math.max(y, sea) : y;
        // The height byte is y+64 clamped to 0..255, so heights outside -64..191 saturate; the low
        // byte is the class.
        return Math.max(0, Math.min(255, shown + 64)) << 8 | cls;
    }

    /// The cached estimate tile, or null if it has not been computed yet.
    public byte @Nullable [] cached(int span, int cx, int cz) {
        synchronized (cache) {
            return cache.get(key(span, cx, cz));
        }
    }

    /// The estimate tile, computed and cached on a miss.
    public byte[] tile(int span, int cx, int cz) {
        byte[] hit = cached(span, cx, cz);
        if (hit != null) return hit;
        // Computed outside the lock, so two threads may both compute a miss; the later put wins
        // with an equal tile.
        byte[] out = compute(span, cx, cz);
        synchronized (cache) {
            cache.put(key(span, cx, cz), out);
        }
        return out;
    }

    private byte[] compute(int span, int cx, int cz) {
        byte[] out = new byte[32];
        int size = span * 4;
        // Samples cover several cells when cells are finer than MIN_SPACING.
        int step = Math.max(1, MIN_SPACING / size);
        int x0 = cx * 16;
        int z0 = cz * 16;
        int last = Integer.MIN_VALUE; // height hint carried across adjacent cells
        for (int sx = 0; sx < 4; sx += step) {
            for (int sz = 0; sz < 4; sz += step) {
                // Each sample sits at the centre of the cell group it stands for.
                int px = x0 + sx * size + size * step / 2;
                int pz = z0 + sz * size + size * step / 2;
                int packed = sample(px, pz, last);
                // The hint is the shown height, which over water is sea level rather than the bed;
                // the bracket search still corrects it.
                last = (packed >> 8) - 64;
                for (int ix = sx; ix < Math.min(4, sx + step); ix++) {
                    for (int iz = sz; iz < Math.min(4, sz + step); iz++) {
                        // Cells are laid out x-major, two bytes each (height, class): 16 cells in
                        // the 32-byte tile.
                        int i = (ix * 4 + iz) * 2;
                        out[i] = (byte) (packed >> 8);
                        out[i + 1] = (byte) packed;
                    }
                }
            }
        }
        return out;
    }

    /// Surface height from the preliminary surface-level noise, not below minY.
    public int preliminaryY(int x, int z) {
        return Math.max(minY, (int) Math.floor(WorldNoise.sample(surface, x, 0, z)));
    }

    public int surfaceY(int x, int z) {
        return surfaceY(x, z, Integer.MIN_VALUE);
    }

    /// The surface y from the final density: starting at `near` (or just above
    /// sea level), step up or down with growing strides to bracket the
    /// solid/air boundary, then bisect that bracket.
    public int surfaceY(int x, int z, int near) {
        int y = Math.clamp(near != Integer.MIN_VALUE
                        ? near
                        : sea + 6,
                minY, maxY - 1);
        boolean solid = solid(x, y, z);
        int lo, hi;
        if (solid) {
            lo = y;
            int step = 8;
            hi = y + 4;
            while (hi < maxY && solid(x, hi, z)) {
                lo = hi;
                hi = Math.min(maxY, hi + step);
                // Strides grow 8, 16, 32 and then stay at 32, bounding the number of probes in
                // tall columns.
                step = Math.min(32, step * 2);
            }
            // A column solid to the top has no boundary, so maxY is the answer.
            if (hi >= maxY && solid(x, maxY, z)) return maxY;
        } else {
            hi = y;
            int step = 8;
            lo = y - 4;
            while (lo > minY && !solid(x, lo, z)) {
                hi = lo;
                lo = Math.max(minY, lo - step);
                step = Math.min(32, step * 2);
            }
            if (lo <= minY && !solid(x, minY, z)) return minY;
        }
        // Near sea level bisect to one block, elsewhere to two.
        while (hi - lo > (Math.abs(lo - sea) <= 4 ? 1 : 2)) {
            // Invariant: lo is solid and hi is air; the result is the highest solid y found, to
            // within the tolerance.
            int mid = (lo + hi) >> 1;
            if (solid(x, mid, z)) lo = mid;
            else hi = mid;
        }
        return lo;
    }

    private boolean solid(int x, int y, int z) {
        // The counter is not synchronized, so it is only approximate under concurrent use.
        densitySamples++;
        return WorldNoise.sample(density, x, y, z) > 0.0f;
    }

    /// Biome path and sea relation -> a surface class. Rivers and ground below
    /// sea level are water (ice in frozen non-river biomes).
    public static int classify(int surfaceY, int seaLevel, String biome, boolean river,
            boolean ocean, boolean deepOcean) {
        String b = biome == null ? "" : biome;
        SurfaceClass.Ground ground;
        // Ground below sea level is water even in non-ocean biomes; frozen non-river biomes give
        // ice instead.
        if (river || surfaceY < seaLevel) {
            ground = b.contains("frozen") && !river
                    ? SurfaceClass.Ground.ICE : SurfaceClass.Ground.WATER;
        }
        else if (b.contains("badlands")) ground = SurfaceClass.Ground.RED_SAND;
        else if (b.contains("desert") || b.contains("beach") && !b.contains("stony"))
            ground = SurfaceClass.Ground.SAND;
        else if (b.contains("snowy") || b.contains("frozen") || b.contains("ice"))
            ground = SurfaceClass.Ground.SNOW;
        else if (b.contains("swamp") || b.contains("mangrove")) ground = SurfaceClass.Ground.MUD;
        else ground = SurfaceClass.Ground.SOIL;
        int cls = SurfaceClass.classify(ground, b, river, ocean, deepOcean,
                Math.max(0, seaLevel - surfaceY));
        // Detail kinds are marked approximate in an estimate.
        int k = SurfaceClass.kind(cls);
        if (k == 6 || k == 7
                || k == 9 || k == 8
                || k == 20) {
            // Bit 0x80 flags the class as approximate; for these kinds the estimate cannot see the
            // detail.
            cls |= 0x80;
        }
        return cls;
    }

    /// Surveyed cells win; the estimate fills only cells never measured.
    public static byte @Nullable [] merge(byte @Nullable [] surveyed, byte @Nullable [] estimate) {
        // Returns a copy, so callers may modify the result without touching the cached tile.
        if (surveyed == null) return estimate == null ? null : estimate.clone();
        // The surveyed array itself comes back here, not a copy.
        if (estimate == null) return surveyed;
        byte[] out = surveyed.clone();
        for (int i = 0; i < out.length; i += 2) {
            // Kind 0 marks an unmeasured cell; only those take the estimate's height and class.
            if (SurfaceClass.kind(out[i + 1] & 0xFF) == 0) {
                out[i] = estimate[i];
                out[i + 1] = estimate[i + 1];
            }
        }
        return out;
    }

    /// True when a surveyed tile is absent or still has unmeasured cells.
    public static boolean needsEstimate(byte @Nullable [] surveyed) {
        if (surveyed == null) return true;
        for (int i = 1; i < surveyed.length; i += 2) {
            if (SurfaceClass.kind(surveyed[i] & 0xFF) == 0) return true;
        }
        return false;
    }
}
