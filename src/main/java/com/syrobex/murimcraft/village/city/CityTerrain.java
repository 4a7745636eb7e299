/*
 * Wraps a terrain density so that, near each city site of a seed, the ground is replaced by or
 * blended with a hill shape, while other columns keep the input density unchanged. compileSampler
 * adds the city layer only when the compiling thread has a seed in WIRING. The resulting Sampler
 * first gives the Kaifeng and Tang areas to their own terrain code. Elsewhere it asks a per-thread
 * Memo for up to two cities whose reach covers the column and mixes each city's hill in by its
 * weight. Ground holds the per-seed data behind this: site positions, quay centres, and lazily
 * measured floor levels, footprints and reaches, with levels and footprints shared between Grounds
 * of the same seed through static maps. The ensure methods fill CityTerraces under a class-wide
 * lock, and Ground.surface reads those terrace offsets back on plateau tops.
 */
package com.syrobex.murimcraft.village.city;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.palace.SeatTerrain;
import com.syrobex.murimcraft.village.seat.SectMountain;
import com.syrobex.murimcraft.world.climate.GeoRivers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;

/**
 * 门派城的地形: 在门派城附近把地表换成城下的山和台地, 其余原样放行.
 */
public final class CityTerrain implements DensityFunction {

    /**
     * 编译采样器时由调用方挂上的世界种子; 没挂时 {@link #compileSampler} 原样返回输入的采样器.
     */
    public static final ThreadLocal<Long> WIRING = new ThreadLocal<>();

    /**
     * 系统属性 murimcraft.vanillaTerrain 为 true 时完全不改地形.
     */
    private static final boolean VANILLA = Boolean.getBoolean("murimcraft.vanillaTerrain");

    /**
     * The wrapped density: it is returned as is outside cities, and within a city's reach it is
     * the value the hill is mixed into.
     */
    private final DensityFunction input;

    public CityTerrain(DensityFunction input) {
        this.input = input;
    }

    /**
     * 给这颗种子的所有门派城装好台地; 已经装过就直接返回.
     */
    public static void ensure(RandomState random, long seed) {
        // Unlocked check first, then a second check under the lock, so concurrent callers for one
        // seed install its terraces only once.
        if (CityTerraces.has(seed)) return;
        synchronized (CityTerrain.class) {
            if (CityTerraces.has(seed)) return;
            long began = System.nanoTime();
            Ground ground = CitySites.ground(random, seed);
            // Sites are installed in index order; installTerrace skips any site that already has a
            // field.
            for (int i = 0; i < ground.sites().length; i++) ground.installTerrace(i);
            Murimcraft.LOGGER.info("City terraces: seed {} in {} ms", seed, (System.nanoTime() - began) / 1_000_000L);
        }
    }

    /**
     * 只给坐标 (cx, cz) 上的那座门派城装台地; 这里没有城址就退回全部装一遍.
     */
    public static void ensure(RandomState random, long seed, int cx, int cz) {
        int[][] sites = CitySites.allPositions(seed);
        int site = -1;
        // Only an exact match with a site centre counts, and the last matching index wins; any
        // other column, even inside a city, leaves site at -1 and falls back to installing every
        // city.
        for (int i = 0; i < sites.length; i++) if (sites[i][0] == cx && sites[i][1] == cz) site = i;
        if (site < 0) { ensure(random, seed); return; }
        // Same double check as the whole-seed variant, but per site.
        if (CityTerraces.has(seed, site)) return;
        synchronized (CityTerrain.class) {
            if (CityTerraces.has(seed, site)) return;
            long began = System.nanoTime();
            CitySites.ground(random, seed).installTerrace(site);
            Murimcraft.LOGGER.info("City terraces: seed {} city {} in {} ms",
                    seed, site, (System.nanoTime() - began) / 1_000_000L);
        }
    }

    public DensityFunction input() {
        return input;
    }

    /**
     * 从生成终形上一层层剥掉包装 (holder、加 beardifier、SeatTerrain、SectMountain、GeoRivers), 取回
     * CityTerrain 下面本来的密度; 剥不到就交给 {@link SeatTerrain#unbiased}.
     */
    public static DensityFunction below(DensityFunction finalDensity) {
        DensityFunction f = finalDensity;
        // At most 32 peels, so a chain that never reaches a CityTerrain still ends; each pass
        // strips exactly one known wrapper.
        for (var i = 0; i < 32; i++) {
            if (f instanceof CityTerrain city) return city.input();
            // The ADD case matches only when the right operand is the very beardifier instance,
            // since it compares with ==.
            if (f instanceof DensityFunctions.HolderHolder h) f = h.function().value();
            else if (f instanceof BinaryFunction b && b.type() == BinaryFunction.Type.ADD
                    && b.right() == DensityFunctions.beardifier()) f = b.left();
            else if (f instanceof SeatTerrain s) f = s.input();
            else if (f instanceof SectMountain m) f = m.input();
            else if (f instanceof GeoRivers g) f = g.input();
            else break;
        }
        // Reached on an unknown wrapper or after 32 steps; it is passed the original finalDensity,
        // not the partly peeled f.
        return SeatTerrain.unbiased(finalDensity);
    }

    /** 用去掉城地形之后的生成终形建一个 Ground. */
    public static Ground ground(RandomState random, long seed) {
        // The raw sampler is built from the density beneath the city layer, so height measurements
        // do not include the city's own changes.
        return new Ground(seed, random.getSampler(below(
                com.syrobex.murimcraft.world.WorldNoise.router(random).finalDensity())));
    }

    /**
     * Equality depends only on the input, matching hashCode, which is also derived from the
     * input's hash.
     */
    @Override public boolean equals(final Object o) { return this == o || o instanceof CityTerrain t && input.equals(t.input); }
    @Override public int hashCode() { return input.hashCode() * 31 + 3095; }

    /**
     * Serializes the wrapped density under the field name "argument".
     */
    public static final MapCodec<CityTerrain> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.CODEC.fieldOf("argument").forGetter(CityTerrain::input)
    ).apply(i, CityTerrain::new));

    @Override public DensitySampler compileSampler(DensityFunction.CompileContext context) {
        DensitySampler in = input.compileSampler(context);
        // The seed is read once, at compile time, and captured in the Ground; changing WIRING
        // later does not affect samplers already built.
        Long seed = WIRING.get();
        // The Ground's raw sampler is the compiled input, so its surface measurements see the
        // terrain beneath this layer.
        return seed == null ? in : new Sampler(in, new Ground(seed, in));
    }

    private record Sampler(DensitySampler input, Ground ground) implements DensitySampler {
        @Override public float sampleValue(SamplerContext context, int x, int y, int z) {
            // VANILLA is fixed at class load, so this branch is constant for the life of the
            // process.
            if (VANILLA) return input.sampleValue(context, x, y, z);
            // The Kaifeng and Tang areas take priority over the generic city path and receive the
            // already sampled input value.
            if (KaifengLayout.near(ground.seed(), x, z)) return KaifengTerrain.apply(ground, x, y, z, input.sampleValue(context, x, y, z));
            if (TangTerrain.near(ground.seed(), x, z)) return TangTerrain.apply(ground, x, y, z, input.sampleValue(context, x, y, z));
            var m = ground.memo.get();
            int slot = m.find(ground, x, z);
            // A negative site means no city's reach covers this column, so the input passes
            // through.
            if (m.site[slot] < 0) return input.sampleValue(context, x, y, z);
            double hill = CityHill.density(m.surface[slot], y);
            double w = m.weight[slot];
            // At full weight the input is never sampled. Below full weight the hill is mixed with
            // it, and second() then lays the second city's hill over the result.
            double d = w >= 1.0 ? hill : CityHill.mix(hill, input.sampleValue(context, x, y, z), w);
            return (float) m.second(slot, d, y);
        }

        @Override public void sampleVolume(SamplerContext context, DensityBuffer out, DensityVolume volume) {
            // The whole volume is filled from the input first, and city columns are then
            // overwritten in place.
            input.sampleVolume(context, out, volume);
            if (VANILLA) return;
            var m = ground.memo.get();
            for (int z = 0; z < volume.sizeZ(); z++) {
                for (int x = 0; x < volume.sizeX(); x++) {
                    int bx = volume.blockX(x), bz = volume.blockZ(z);
                    // stamp edits this column of out directly, so the generic city pass is skipped
                    // for it.
                    if (KaifengLayout.near(ground.seed(), bx, bz)) {
                        KaifengTerrain.stamp(ground, bx, bz, out, volume, x, z);
                        continue;
                    }
                    if (TangTerrain.near(ground.seed(), bx, bz)) {
                        TangTerrain.stamp(ground, bx, bz, out, volume, x, z);
                        continue;
                    }
                    int slot = m.find(ground, bx, bz);
                    if (m.site[slot] < 0) continue;
                    double surface = m.surface[slot];
                    double w = m.weight[slot];
                    // k starts at the buffer index of (x, 0, z) and advances by one per y step,
                    // walking up this one column.
                    for (int k = volume.indexUnchecked(x, 0, z), y = 0; y < volume.sizeY(); y++, k++) {
                        int by = volume.blockY(y);
                        double hill = CityHill.density(surface, by);
                        // out.get(k) still holds the input density here, so the mix matches what
                        // sampleValue computes for the same point.
                        out.set(k, (float) m.second(slot, w >= 1.0 ? hill : CityHill.mix(hill, out.get(k), w), by));
                    }
                }
            }
        }

    }

    /**
     * 一颗种子下所有门派城的地面数据: 城址、平场高程、山形和影响半径.
     */
    public static final class Ground {

        /**
         * 按种子缓存各城量出的 {平场高程, 底座高程}; 超过 16 颗种子就清空.
         */
        private static final Map<Long, AtomicReferenceArray<int[]>> MEASURED = new ConcurrentHashMap<>();

        private final long seed;
        /**
         * The sampler used for measuring natural ground height in measure, measureTerrace and
         * natural.
         */
        private final DensitySampler raw;
        private final int[][] sites;
        /** 海、河两处龙口的中点, 依次为 x, z, x, z. */
        private final int[] quays;
        Ground(long seed, DensitySampler raw) {
            this.seed = seed;
            this.raw = raw;
            this.sites = CitySites.allPositions(seed);
            var sea = com.syrobex.murimcraft.village.network.CultQuays.Kind.SEA;
            var river = com.syrobex.murimcraft.village.network.CultQuays.Kind.RIVER;
            // Holds four ints: the sea quay's x and z, then the river quay's x and z.
            this.quays = new int[] { com.syrobex.murimcraft.village.network.CultQuays.middleX(seed, sea),
                    com.syrobex.murimcraft.village.network.CultQuays.middleZ(seed, sea),
                    com.syrobex.murimcraft.village.network.CultQuays.middleX(seed, river),
                    com.syrobex.murimcraft.village.network.CultQuays.middleZ(seed, river) };
        }

        public long seed() { return seed; }

        /**
         * 城址影响的最大半径 (格).
         */
        static final int REACH = 552;

        /**
         * Returns the first site at index from or later whose circle contains (x, z), or -1 if
         * none does. The square test against REACH runs first, so a point with dx = 600 is
         * rejected without computing reach(i), which would trigger measuring that site's levels.
         */
        int near(int x, int z, int from) {
            for (int i = from; i < sites.length; i++) {
                int dx = x - sites[i][0], dz = z - sites[i][1];
                if (Math.abs(dx) < REACH && Math.abs(dz) < REACH) {
                    double reach = reach(i);
                    if ((double) dx * dx + (double) dz * dz < reach * reach) return i;
                }
            }
            return -1;
        }

        /**
         * Taken from MEASURED, so Grounds with the same seed share one set of measured levels.
         */
        private volatile AtomicReferenceArray<int[]> levels;

        private volatile CityHill.Shape[] shapes;
        private static final Map<Long, CityHill.Shape[]> SHAPES = new ConcurrentHashMap<>();

        /**
         * 每线程按 (x, z) 缓存最近两座城在这一点上的城址、地表和权重.
         */
        final ThreadLocal<Memo> memo = ThreadLocal.withInitial(Memo::new);
        /**
         * Unlike levels and shapes, reaches belong to this Ground alone and are not shared by
         * seed.
         */
        private volatile Double[] reaches;

        /**
         * A 256-slot direct-mapped cache: the low four bits of x and z pick the slot, so every
         * column of an aligned 16 by 16 block area has its own slot.
         */
        static final class Memo {
            final long[] keys = new long[256];
            final int[] site = new int[256];
            final int[] site2 = new int[256];
            final double[] surface = new double[256];
            final double[] weight = new double[256];
            /** 第二座城的地表和权重. */
            final double[] surface2 = new double[256];
            final double[] weight2 = new double[256];
            /**
             * Every key starts at Long.MIN_VALUE, marking the slot as not yet filled.
             */
            Memo() { java.util.Arrays.fill(keys, Long.MIN_VALUE); }

            /** 再把第二座城的山按它的权重混进 d. */
            double second(int slot, double d, int y) {
                if (site2[slot] < 0) return d;
                double hill = CityHill.density(surface2[slot], y), w = weight2[slot];
                return w >= 1.0 ? hill : CityHill.mix(hill, d, w);
            }

            int find(Ground g, int x, int z) {
                // The key packs the full x into the high 32 bits and z into the low 32, so a
                // different column that lands in the same slot is caught as a miss.
                long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
                // For example, x = 17 and z = -3 give (1 << 4) | 13 = slot 29.
                int slot = ((x & 0xF) << 4) | (z & 0xF);
                if (keys[slot] == key) return slot;
                int i = g.near(x, z, 0);
                // The surface is clamped by quayBelow before it is cached, and a missing site
                // stores zeros.
                double s = i >= 0 ? g.quayBelow(g.surface(i, x, z), x, z) : 0, w = i >= 0 ? g.weight(i, x, z) : 0;
                // The search restarts after the first hit, so a second city is found only at a
                // higher index.
                int j = i >= 0 ? g.near(x, z, i + 1) : -1;
                double s2 = j >= 0 ? g.quayBelow(g.surface(j, x, z), x, z) : 0, w2 = j >= 0 ? g.weight(j, x, z) : 0;
                site[slot] = i; surface[slot] = s; weight[slot] = w;
                site2[slot] = j; surface2[slot] = s2; weight2[slot] = w2;
                // The key is written last, after every field of the slot has been refreshed.
                keys[slot] = key;
                return slot;
            }
        }

        /** 龙口周围地表被压到 59 的半径. */
        static final int QUAY_WATER = 112;

        /**
         * 龙口附近把地表压低: 离龙口 QUAY_WATER 格以内最高 59, 再往外每格放宽半格.
         */
        double quayBelow(double surface, int x, int z) {
            int[] q = quays;
            // The cap is applied once per quay, so the lower of the two caps wins. For example,
            // 132 blocks from a quay gives a cap of 59 + 20 × 0.5 = 69.
            for (int k = 0; k < q.length; k += 2) {
                double d = Math.hypot(x - q[k], z - q[k + 1]);
                double cap = 59 + Math.max(0, d - QUAY_WATER) * 0.5;
                if (surface > cap) surface = cap;
            }
            return surface;
        }

        /** 这一点上第 i 座城的山所占的权重. */
        double weight(int i, int x, int z) {
            int[] lv = levels(i);
            // Weight depends on the footprint, on the drop from floor level to base level, and on
            // the offset from the site centre.
            return CityHill.weight(shape(i), lv[0] - lv[1], x - sites[i][0], z - sites[i][1]);
        }
        double surface(int i, int x, int z) {
            int[] lv = levels(i);
            double hill = CityHill.surface(lv[0], lv[1], shape(i), x - sites[i][0], z - sites[i][1], seed, x, z);
            // Below the plateau top, which is floor + 0.5 minus a small tolerance, the hill
            // surface is used as is.
            if (hill < lv[0] + 0.5 - 1e-6) return hill;
            // 台面上按 CityTerraces 的偏移抬高
            int off = CityTerraces.offset(seed, x, z);
            if (off == 0) return hill;
            // On the top, a floor of 80 with a terrace offset of 3 gives a surface of 83.5.
            return lv[0] + off + 0.5;
        }

        /**
         * 量出第 i 座城的台地并存进 {@link CityTerraces}.
         */
        void installTerrace(int i) {
            // 已经有的就不往下算了
            if (CityTerraces.has(seed, i)) return;
            // The install receives the total site count as well as this site's field.
            CityTerraces.install(seed, sites.length, i, measureTerrace(i));
        }

        private CityTerraces.Field measureTerrace(int i) {
            var modules = CityModules.table();
            int cx = sites[i][0], cz = sites[i][1];
            int[] lv = levels(i);
            int radius = CitySites.radius(seed, cx, cz);
            // 第 11 座是武林城, 其余门派城用门派风格
            var style = i == 11 ? CityStyle.ALLIANCE : CityStyle.CULT;
            var plan = CityLayout.plan(cx, cz, lv[0], radius);
            var layout = CityPlanner.of(seed, plan, modules, style);
            // 在城半径外再多量 36 格, 每 12 格采一次本来的地表
            int reach = radius + 36;
            var xs = new ArrayList<Integer>();
            var zs = new ArrayList<Integer>();
            var ys = new ArrayList<Integer>();
            for (int z = cz - reach; z <= cz + reach; z += 12) {
                for (int x = cx - reach; x <= cx + reach; x += 12) {
                    long dx = x - cx, dz = z - cz;
                    // Grid points outside the circle are skipped; with reach 136, a corner at dx =
                    // dz = 132 gives 34848 > 18496. The distance is computed in long to avoid int
                    // overflow.
                    if (dx * dx + dz * dz > (long) reach * reach) continue;
                    xs.add(x);
                    zs.add(z);
                    ys.add(surface(raw, x, z));
                }
            }
            int m = xs.size();
            int[] sx = new int[m];
            int[] sz = new int[m];
            int[] sy = new int[m];
            // The boxed lists are unpacked into plain arrays for CityTerraces.build.
            for (int k = 0; k < m; k++) {
                sx[k] = xs.get(k);
                sz[k] = zs.get(k);
                sy[k] = ys.get(k);
            }
            var field = CityTerraces.build(layout, plan.originX(), plan.originZ(), lv[0], sx, sz, sy);
            // 按这座城的风格整平台地
            CityLand.of(style).fit(field);
            return field;
        }

        /**
         * 第 i 座城的山的影响半径, 不超过 REACH; 按城懒算并缓存.
         */
        double reach(int i) {
            var r = reaches;
            // The array itself is created once under the Ground's lock; its entries are filled
            // afterwards without locking.
            if (r == null) synchronized (this) { if (reaches == null) reaches = new Double[sites.length]; r = reaches; }
            var v = r[i];
            if (v == null) {
                var lv = levels(i);
                // The height drop is clamped to at least 4, and the result is capped at REACH, so
                // the square prefilter in near never rejects a point inside the circle.
                r[i] = v = Math.min(REACH, shape(i).reach(Math.max(4, lv[0] - lv[1])));
            }
            return v;
        }

        public CityHill.Shape shape(int i) {
            var sh = shapes;
            if (sh == null) synchronized (this) {
                if (shapes == null) {
                    // 按种子缓存, 超过 16 颗种子就清空
                    if (SHAPES.size() > 16) SHAPES.clear();
                    // The array is shared through SHAPES, so every Ground for this seed fills and
                    // reads the same footprints.
                    shapes = SHAPES.computeIfAbsent(seed, k -> new CityHill.Shape[sites.length]);
                }
                sh = shapes;
            }
            var known = sh[i];
            if (known != null) return known;
            // Locking the per-seed array, rather than the Ground, keeps footprint computation for
            // different seeds from blocking each other.
            synchronized (sh) {
                if (sh[i] == null) {
                    long began = System.nanoTime();
                    sh[i] = CityHill.shape(seed, i, sites[i][0], sites[i][1]);
                    Murimcraft.LOGGER.debug("City plateau: footprint {} for seed {} in {} ms", i, seed, (System.nanoTime() - began) / 1_000_000L);
                    return sh[i];
                }
                return sh[i];
            }
        }

        /**
         * 本来的地表高度, 不缓存.
         */
        public int natural(int x, int z) {
            return surface(raw, x, z);
        }

        /** 第 i 座城的 {平场高程, 底座高程}, 第一次用到时才量. */
        public int[] levels(int i) {
            var lv = levels;
            if (lv == null) synchronized (this) {
                if (levels == null) {
                    if (MEASURED.size() > 16) MEASURED.clear();
                    levels = MEASURED.computeIfAbsent(seed, k -> new AtomicReferenceArray<>(sites.length));
                }
                lv = levels;
            }
            // Known levels are returned without locking; an unknown entry is measured once under
            // the array's lock.
            int[] known = lv.get(i);
            if (known != null) return known;
            synchronized (lv) {
                if (lv.get(i) == null) {
                    long began = System.nanoTime();
                    lv.set(i, measure(i));
                    Murimcraft.LOGGER.debug("City plateau: floor {} {} for seed {} in {} ms", i, Arrays.toString(lv.get(i)), seed, (System.nanoTime() - began) / 1_000_000L);
                    return lv.get(i);
                }
                return lv.get(i);
            }
        }
        /** 所有城址的 (x, z). */
        public int[][] sites() {
            return sites;
        }

        private int[] measure(int i) {
            int cx = sites[i][0], cz = sites[i][1];
            var ring = new int[16];
            for (var k = 0; k < ring.length; k++) {
                double a = 2 * Math.PI * k / ring.length;
                // 在城墙根一圈量地表, 取中位数作底座
                int foot = CityHill.foot(CitySites.radius(seed, cx, cz));
                // Sample k = 0 lies toward negative z, and angles increase toward positive x, so k
                // = 4 lies at (cx + foot, cz).
                ring[k] = surface(raw, cx + (int) Math.round(StrictMath.sin(a) * foot),
                        cz - (int) Math.round(StrictMath.cos(a) * foot));
            }
            java.util.Arrays.sort(ring);
            // After sorting, the median of 16 samples is the mean of entries 7 and 8; for example,
            // 70 and 73 give 71, raised to 56 if lower.
            int base = Math.max(56, (ring[7] + ring[8]) / 2);
            // 中心和四个正向 60 格处的最高地表
            int crown = surface(raw, cx, cz);
            for (var k = 0; k < 4; k++) {
                double a = StrictMath.PI / 2 * k;
                crown = Math.max(crown, surface(raw, cx + (int) Math.round(StrictMath.sin(a) * 60),
                        cz - (int) Math.round(StrictMath.cos(a) * 60)));
            }
            // The result is {floor, base}, with floor derived from base and the highest sampled
            // ground near the centre.
            return new int[] {CityHill.floor(base, crown), base};
        }

        /** 从 y=264 往下每 8 格找第一处实心, 再往上逐格细找; 最低 56. */
        static int surface(DensitySampler density, int x, int z) {
            int y = 264;
            // If even y = 264 is solid, that height is returned without searching further.
            if (com.syrobex.murimcraft.world.WorldNoise.sample(density, x, y, z) > 0.0F) return y;
            // Steps down by 8 from 256; at 56 the loop stops without sampling there, and 56 is
            // returned.
            for (y -= 8; y > 56 && !(com.syrobex.murimcraft.world.WorldNoise.sample(density, x, y, z) > 0.0F); y -= 8) {}
            if (y <= 56) return 56;
            // The previous step 8 blocks higher was not solid, so this scans y + 7 down to y + 1
            // and returns the highest solid block, else y itself.
            for (int up = y + 7; up > y; up--)
                if (com.syrobex.murimcraft.world.WorldNoise.sample(density, x, up, z) > 0.0F) return up;
            return y;
        }

    }

    @Override public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction in = rule.rewrite(input);
        // The same instance is returned when the input is unchanged.
        return in == input ? this : new CityTerrain(in);
    }

    @Override public Interval range() {
        Interval in = input.range();
        // The range is widened to at least -1 to 1 besides the input's range, since city columns
        // return hill densities instead of the input.
        return Interval.of(Math.min(in.min(), -1.0F), Math.max(in.max(), 1.0F));
    }

    @Override public @Axes int domainAxes() { return 7; }
    @Override public MapCodec<CityTerrain> codec() { return MAP_CODEC; }
}
