/*
 * Decides where each generated city stands and caches the per-seed site tables built from those
 * spots. positions derives eleven centres from the world seed alone: first eight supreme-seed
 * spots from Geography, then three capitals on rays around the cult centre, each pulled inward
 * while too near a supreme spot. The alliance city sits at a separate anchor. of and
 * alliance(RandomState, long) turn those spots into Site records with a ground floor, a layout
 * plan and a radius, caching them per seed under a lock. at and allianceAt answer per-chunk
 * structure lookups, while blocks, reserves and ringReach tell callers which chunks a city keeps
 * for itself.
 */
package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.network.RoadNetwork;
import com.syrobex.murimcraft.village.town.TownLayout;
import com.syrobex.murimcraft.world.WorldNoise;
import com.syrobex.murimcraft.world.geo.Anchor;
import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.WorldScale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

/**
 * Where a generated city stands.
 */
public final class CitySites {
    private CitySites() {}

    /** @return the three capitals followed by the eight supreme-seed cities. */
    public static int[][] positions(long worldSeed) {
        // Mixes the seed into one 64-bit value whose top 53 bits become a fraction in [0, 1),
        // scaled to a shared starting angle in [0, 2π). phase repeats these exact steps, so the
        // two must change together.
        long sample = worldSeed * 0x9E3779B97F4A7C15L ^ 0xC17135L;
        sample ^= sample >>> 31;
        sample *= 0xBF58476D1CE4E5B9L;
        sample ^= sample >>> 29;
        double base = (sample >>> 11) * 0x1.0p-53 * Math.TAU;
        // Supreme spots fill indices 3 to 10 first because the capital loop below measures its
        // clearance against them; slots 0 to 2 stay null until that loop runs.
        int[][] sites = new int[CULT][];
        for (int i = 0; i < SUPREMES; i++) {
            sites[CAPITALS + i] = new int[] {
                Geography.supremeX(worldSeed, i),
                Geography.supremeZ(worldSeed, i)
            };
        }
        // 三主城沿射线分布于势力中心四周
        int hcx = CultTerritory.centerX(worldSeed), hcz = CultTerritory.centerZ(worldSeed);
        for (int c = 0; c < CAPITALS; c++) {
            // Each capital derives its own hash from the shared sample, so the three radii and
            // jitters differ from one another while staying fixed for the seed.
            long h = sample ^ (c + 1) * -7723592293110705685L;
            h ^= h >>> 32;
            h *= -2960836687051489901L;
            h ^= h >>> 32;
            // Adds a whole number from 0 to the range width to MIN_CENTRE, so the radius lands
            // anywhere in [MIN_CENTRE, MAX_CENTRE] inclusive.
            double r = MIN_CENTRE + Math.floorMod(h, (long) (MAX_CENTRE - MIN_CENTRE) + 1);
            // Capitals sit a third of a turn apart from the base angle, each nudged by (0..60 −
            // 30) × 0.006, which is at most 0.18 radians either way; for example, a hash part of
            // 45 adds 0.09.
            double a = base + c * (2 * Math.PI) / CAPITALS + (Math.floorMod(h >>> 20, 61) - 30) * 0.006;
            int[] site = onRay(hcx, hcz, r, a);
            // 离最近圣所太近时沿射线向中心退步
            while (r > MIN_CENTRE && nearestSupreme(sites, site) < CAPITAL_CLEAR) {
                r = Math.max(MIN_CENTRE, r - 8);
                site = onRay(hcx, hcz, r, a);
            }
            sites[c] = site;
        }
        return sites;
    }

    /** 射线采样点所在 chunk 的中央方块坐标。 */
    private static int[] onRay(int hcx, int hcz, double r, double a) {
        // StrictMath gives bit-identical cos and sin on every platform, so the same seed always
        // yields the same coordinates.
        int x = (int) Math.round(hcx + r * StrictMath.cos(a));
        int z = (int) Math.round(hcz + r * StrictMath.sin(a));
        // Shifting right then left by 4 floors to a multiple of 16, negatives included: x = -5
        // becomes -16, then -8.
        return new int[] {(x >> 4 << 4) + 8, (z >> 4 << 4) + 8};
    }

    /**
     * Scans only indices CAPITALS to CULT − 1, so the capital slots, still null while positions
     * runs, are never read.
     */
    private static double nearestSupreme(int[][] cs, int[] p) {
        double b = Double.MAX_VALUE;
        for (int i = CAPITALS; i < CULT; i++) {
            b = Math.min(b, Math.hypot(cs[i][0] - p[0], cs[i][1] - p[1]));
        }
        return b;
    }

    /** 主城离其最近圣所的最小直距。 */
    static final double CAPITAL_CLEAR = 760.0;

    /**
     * True for sector indices 3 to 10, the slots positions fills with supreme-seed spots.
     */
    public static boolean supreme(int sector) {
        return sector >= CAPITALS && sector < CULT;
    }

    /** The side of a supreme-seed city facing away from the cult centre, or -1 for other cities. */
    public static int outwardSide(long seed, int cx, int cz) {
        if (supremeAt(seed, cx, cz) < 0) return -1;
        int dx = cx - CultTerritory.centerX(seed), dz = cz - CultTerritory.centerZ(seed);
        // The dominant axis wins and ties go to z: 2 for +x, 1 for −x, 0 for +z, 3 for −z. For
        // example, dx = 300 and dz = -100 give 2.
        return Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? 2 : 1) : (dz > 0 ? 0 : 3);
    }

    /** Index of the supreme seed placed exactly at this centre, or -1. */
    public static int supremeAt(long seed, int cx, int cz) {
        // Matches only exact coordinates, so a centre one block off a supreme spot counts as some
        // other city.
        for (int i = 0; i < SUPREMES; i++) {
            if (Geography.supremeX(seed, i) == cx && Geography.supremeZ(seed, i) == cz) return i;
        }
        return -1;
    }

    /** 盟主城座标——取武汉锚点。 */
    public static int[] alliance(long seed) {
        return new int[] {
            Geography.anchorX(seed, Anchor.WUHAN),
            Geography.anchorZ(seed, Anchor.WUHAN)
        };
    }

    /**
     * Returns twelve entries: the eleven from positions, then the alliance anchor at index CULT.
     * Arrays.copyOf widens only the outer array; the inner arrays are the ones positions just
     * built.
     */
    public static int[][] allPositions(long seed) {
        int[][] site = positions(seed);
        int[][] result = Arrays.copyOf(site, site.length + 1);
        result[CULT] = alliance(seed);
        return result;
    }

    /**
     * Checks the cache under the lock but builds the site outside it, so two threads may both
     * build one. putIfAbsent keeps the first, and both callers return that stored instance. The
     * floor comes from ground level entry CULT, and the whole cache is dropped once it holds more
     * than eight seeds.
     */
    public static Site alliance(RandomState random, long worldSeed) {
        synchronized (ALLIANCE_CACHE) {
            Site cached = ALLIANCE_CACHE.get(worldSeed);
            if (cached != null) return cached;
        }
        int[] des = alliance(worldSeed);
        int floor = ground(random, worldSeed).levels(CULT)[0];
        Site site = new Site(
                CULT,
                des[0],
                des[1],
                ChunkPos.containing(new BlockPos(des[0], 0, des[1])),
                CityLayout.plan(des[0], des[1], floor, radius(worldSeed, des[0], des[1])),
                CitySite.of(worldSeed, des[0], des[1], 0));
        synchronized (ALLIANCE_CACHE) {
            if (ALLIANCE_CACHE.size() > 8) ALLIANCE_CACHE.clear();
            ALLIANCE_CACHE.putIfAbsent(worldSeed, site);
            return ALLIANCE_CACHE.get(worldSeed);
        }
    }

    public static Optional<Site> allianceIfCached(long worldSeed) {
        synchronized (ALLIANCE_CACHE) {
            return Optional.ofNullable(ALLIANCE_CACHE.get(worldSeed));
        }
    }

    public static Optional<Site> allianceAt(BiomeSource biomes, RandomState random, long worldSeed, ChunkPos chunk) {
        int[] site = alliance(worldSeed);
        // Only the chunk holding the alliance anchor yields a site. Every other chunk returns
        // empty without sampling terrain or touching the cache.
        return site[0] >> 4 == chunk.x() && site[1] >> 4 == chunk.z()
                ? Optional.of(alliance(random, worldSeed))
                : Optional.empty();
    }

    /**
     * 世界种的城址表（进程内缓存）。
     */
    public static List<Site> of(BiomeSource biomes, RandomState random, long worldSeed) {
        // Follows the same pattern as the alliance cache: a hit returns at once, a miss builds
        // outside the lock, and after insertion every caller gets whichever list was stored first.
        synchronized (CACHE) {
            List<Site> hit = CACHE.get(worldSeed);
            if (hit != null) return hit;
        }
        CityTerrain.Ground ground = ground(random, worldSeed);
        ArrayList<Site> sites = new ArrayList<>(CULT);
        int[][] anchors = ground.sites();
        // Sector indices follow the ground's site order. If ground.sites() holds fewer than CULT
        // entries the table is shorter, and entries past CULT are ignored.
        for (int sector = 0; sector < Math.min(anchors.length, CULT); sector++) {
            int cx = anchors[sector][0], cz = anchors[sector][1];
            int floor = ground.levels(sector)[0];
            sites.add(new Site(
                    sector,
                    cx,
                    cz,
                    ChunkPos.containing(new BlockPos(cx, 0, cz)),
                    CityLayout.plan(cx, cz, floor, radius(worldSeed, cx, cz)),
                    CitySite.of(worldSeed, cx, cz, 0)));
        }
        // List.copyOf makes the cached list unmodifiable, which matters because all callers share
        // the same instance.
        List<Site> frozen = List.copyOf(sites);
        synchronized (CACHE) {
            if (CACHE.size() > 8) CACHE.clear();
            CACHE.putIfAbsent(worldSeed, frozen);
            return CACHE.get(worldSeed);
        }
    }

    public static CityTerrain.Ground ground(RandomState random, long worldSeed) {
        return CityTerrain.ground(random, worldSeed);
    }

    public static boolean cached(long worldSeed) {
        synchronized (CACHE) {
            return CACHE.containsKey(worldSeed);
        }
    }

    /**
     * 只读已缓存的城址表，未缓存时返回空表。
     */
    public static List<Site> ifCached(long worldSeed) {
        synchronized (CACHE) {
            List<Site> sites = CACHE.get(worldSeed);
            return sites == null ? List.of() : sites;
        }
    }

    /** 三主城共用的角度相位。 */
    public static double phase(long worldSeed) {
        long sample = worldSeed * 0x9E3779B97F4A7C15L ^ 0xC17135L;
        sample ^= sample >>> 31;
        sample *= 0xBF58476D1CE4E5B9L;
        sample ^= sample >>> 29;
        return (sample >>> 11) * 0x1.0p-53 * Math.TAU;
    }

    public static int[] anchor(long worldSeed, int sector) {
        return positions(worldSeed)[sector].clone();
    }

    public static List<int[]> candidates(long worldSeed, int sector) {
        return List.of(anchor(worldSeed, sector));
    }

    /**
     * 连续座标之所在 chunk 的中央方块。
     */
    public static int[] chunkMiddle(double x, double z) {
        int cx = (int) Math.round(x), cz = (int) Math.round(z);
        return new int[] {(cx >> 4 << 4) + 8, (cz >> 4 << 4) + 8};
    }

    public static void forget(long worldSeed) {
        synchronized (CACHE) {
            CACHE.remove(worldSeed);
        }
    }

    /** Seeds the cache with a complete site table; anything else is ignored. */
    public static void install(long worldSeed, List<Site> table) {
        if (table == null || table.size() != CULT) return;
        synchronized (CACHE) {
            // putIfAbsent lets a table already cached for this seed win over the installed one;
            // the stored copy is unmodifiable.
            CACHE.putIfAbsent(worldSeed, List.copyOf(table));
        }
    }

    public static int surface(RandomState random, int x, int z) {
        DensitySampler density = WorldNoise.finalDensity(random);
        // Coarse pass: steps down 4 blocks at a time from 296 until density turns positive.
        // Reaching 48 or below returns -64.
        int top = 296;
        while (top > 48 && !(WorldNoise.sample(density, x, top, z) > 0)) top -= 4;
        if (top <= 48) return -64;
        // Fine pass: top + 4, when it was scanned, was not solid, so checking top + 3 down to top
        // finds the highest solid block. For example, solid up to 290 gives a coarse top of 288;
        // then 291 fails and 290 is returned.
        for (int y = Math.min(top + 3, 299); y >= top; y--)
            if (WorldNoise.sample(density, x, y, z) > 0) return y;
        return top;
    }

    public static TownLayout.Column column(RandomState random, int x, int z) {
        int y = surface(random, x, z);
        // The flag is true when the surface is at y 65 or above.
        return new TownLayout.Column(y, y >= 65);
    }

    public static Optional<Site> at(BiomeSource biomes, RandomState random, long worldSeed, ChunkPos chunk) {
        // 远离势力中心的 chunk 直接跳过
        if (CultTerritory.distance(worldSeed, chunk.getMiddleBlockX(), chunk.getMiddleBlockZ()) > REACH + 32)
            return Optional.empty();
        boolean candidateChunk = false;
        // Only chunks containing one of the eleven spots from positions go on to build or read the
        // full site table.
        for (int[] point : positions(worldSeed))
            if (point[0] >> 4 == chunk.x() && point[1] >> 4 == chunk.z()) candidateChunk = true;
        return candidateChunk
                ? of(biomes, random, worldSeed).stream()
                        .filter(site -> site.chunk().equals(chunk))
                        .findFirst()
                : Optional.empty();
    }

    /**
     * Inner and outer capital radii around the cult centre, scaled through WorldScale.
     */
    public static final double MIN_CENTRE = WorldScale.of(560);

    public static final double MAX_CENTRE = WorldScale.of(720);

    public static final double MIN_SPACING = 700;

    public static final int CAPITALS = 3;

    public static final int SUPREMES = 8;

    public static final int SUPREME_FIRST = 3;

    public static final int ALLIANCE = CAPITALS + SUPREMES;

    public static final int CULT = CAPITALS + SUPREMES;

    /**
     * Supreme ring plus jitter plus 16 blocks; at and blocks build their distance cutoffs on this
     * value.
     */
    public static final double REACH = Geography.SUPREME_RING + Geography.SUPREME_JITTER + 16;

    public static final int MAX_PLATEAU_RELIEF = 0;

    public static final int RESERVE_CHUNKS = 20;

    /** 按世界种缓存的城址表，超过八个种子时整表清空。 */
    private static final Map<Long, List<Site>> CACHE = new HashMap<>();

    /**
     * Per-seed alliance Site, guarded by synchronizing on the map itself and cleared whole once it
     * holds more than eight seeds.
     */
    private static final Map<Long, Site> ALLIANCE_CACHE = new HashMap<>();

    public static final int ALLIANCE_X = 0;
    public static final int ALLIANCE_Z = RoadNetwork.ALLIANCE_Z;

    public static final int ALLIANCE_JITTER = 48;

    /**
     * Blocks added beyond half the city diameter when ringReach reserves a ring.
     */
    public static final int RING_MARGIN = 216;

    public static int radius(long worldSeed, int x, int z) {
        // 盟主城取最大半径
        int[] a = alliance(worldSeed);
        if (a[0] == x && a[1] == z) return 208;
        // 势力圣院也取最大半径
        if (supremeAt(worldSeed, x, z) >= 0) return 208;
        // 其余城半径为 176、192 或 208
        int h = (int) Math.floorMod(CityOutline.hash(CityPlanner.mix(worldSeed, x, z), 1601), 3L);
        // h is 0, 1 or 2; for example, h = 2 gives 176 + 32 = 208, the same as alliance and
        // supreme cities.
        return 176 + h * 16;
    }

    public static void diagnostics(Consumer<String> sink) {}

    /**
     * Keyed by a mix of seed and centre. A concurrent map lets lookups run without a lock, and it
     * is cleared whole once it holds more than 256 keys.
     */
    private static final Map<Long, Integer> RING_REACH = new ConcurrentHashMap<>();

    /** 城环向外的保留距离；0 表示没有环。 */
    public static int ringReach(long worldSeed, int cx, int cz) {
        if (CityFixed.claims(worldSeed, cx, cz)) return 0;
        // 种子与城心坐标合成的缓存键
        long key = worldSeed * 0x1F + ((long) cx << 32 ^ cz & 0xFFFFFFFFL);
        Integer cached = RING_REACH.get(key);
        if (cached != null) return cached;
        int d = CityExtent.diameter(worldSeed, cx, cz);
        // A ring is kept only when the extent diameter is at least twice (radius + 128). For
        // example, radius 176 needs d ≥ 608, and d = 700 then reserves 350 + 216 = 566 blocks.
        int reach = d < 2 * (radius(worldSeed, cx, cz) + 128) ? 0 : d / 2 + RING_MARGIN;
        if (RING_REACH.size() > 256) RING_REACH.clear();
        RING_REACH.put(key, reach);
        return reach;
    }

    /** 此 chunk 是否被任一城（含盟主城）保留。 */
    public static boolean blocks(
            BiomeSource biomes, RandomState random, long worldSeed, int chunkX, int chunkZ, int ringChunks) {
        int[] a = alliance(worldSeed);
        // The alliance is tested before the distance cutoff, because that cutoff is measured from
        // the cult centre and does not bound the alliance anchor.
        if (reserves(worldSeed, a[0], a[1], chunkX, chunkZ, ringChunks)) return true;
        // 远离势力中心时不可能落入任何城的保留区
        if (CultTerritory.distance(worldSeed, chunkX * 16 + 8, chunkZ * 16 + 8) > REACH + 600 + RING_MARGIN + 32)
            return false;
        for (int[] site : positions(worldSeed))
            if (reserves(worldSeed, site[0], site[1], chunkX, chunkZ, ringChunks)) return true;
        return false;
    }

    /** 一城是否保留 (chunkX, chunkZ)：城心周围的方形 chunk 区，或城环范围内。 */
    public static boolean reserves(
            long worldSeed, int cityX, int cityZ, int chunkX, int chunkZ, int ring) {
        // First test: the Chebyshev distance in chunks from the city's chunk is at most ring,
        // which covers a square of (2·ring + 1)² chunks.
        if (Math.max(Math.abs((cityX >> 4) - chunkX), Math.abs((cityZ >> 4) - chunkZ)) <= ring) return true;
        int r = ringReach(worldSeed, cityX, cityZ);
        if (r <= 0) return false;
        // dx and dz are block gaps from the city centre to the chunk's nearest edge on each axis,
        // zero when the centre lies within that span. For example, centre x 100 and chunk 10
        // (blocks 160 to 175) give dx = 60.
        int dx = Math.max(0, Math.max(chunkX * 16 - cityX, cityX - (chunkX * 16 + 15)));
        int dz = Math.max(0, Math.max(chunkZ * 16 - cityZ, cityZ - (chunkZ * 16 + 15)));
        return Math.max(dx, dz) <= r;
    }

    /**
     * sector is the table index, or CULT for the alliance city; chunk is the chunk holding the
     * centre, and plan is built on the ground floor with the radius from radius().
     */
    public record Site(
            int sector,
            int centreX,
            int centreZ,
            ChunkPos chunk,
            CityLayout.Plan plan,
            CitySite selection) {}
}
