package com.syrobex.murimcraft.village.seat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.city.CityTerrain;
import com.syrobex.murimcraft.world.WorldNoise;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * A sect's home rises out of the plain as a mountain, painted onto the noise field around each
 * sect seat.
 *
 * The mountain's ground is measured, once per seed, from the raw noise itself, and the stairs are
 * fitted to that same measurement.
 */
public final class SectMountain implements DensityFunction {
    /** Preview the raw noise (-Dmurimcraft.vanillaTerrain=true). Read once at class load. */
    private static final boolean VANILLA = Boolean.getBoolean("murimcraft.vanillaTerrain");

    private final DensityFunction input;
    private final boolean surface;

    /** @param mode {@code "density"} adds the mountain to the density field; {@code "surface"} caps
     *  a surface-height noise at the mountain's surface. */
    public SectMountain(DensityFunction input, String mode) {
        this.input = input;
        this.surface = "surface".equals(mode);
    }

    public DensityFunction input() {
        return this.input;
    }

    public String mode() {
        return this.surface ? "surface" : "density";
    }

    @Override
    public boolean equals(Object o) {
        return this == o
                || o instanceof SectMountain t && this.input.equals(t.input) && this.surface == t.surface;
    }

    @Override
    public int hashCode() {
        return this.input.hashCode() * 31 + (this.surface ? 24264 : 24263);
    }

    public static final MapCodec<SectMountain> MAP_CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(DensityFunction.CODEC.fieldOf("argument").forGetter(SectMountain::input),
                    Codec.STRING.optionalFieldOf("mode", "density").forGetter(SectMountain::mode))
                    .apply(i, SectMountain::new)
    );

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler in = this.input.compileSampler(context);
        Long seed = CityTerrain.WIRING.get();
        // With no seed or with the vanilla preview flag set, the raw noise passes through
        // untouched.
        if (seed == null || VANILLA) return in;
        // The surface variant makes no Ground of its own; it looks up the one the density variant
        // registers for the same seed.
        if (this.surface) return new SurfaceSampler(in, seed, SectSeatSites.positions(seed));

        Ground g = new Ground(seed, in);
        synchronized (GROUNDS) {
            // Coarse bound on the number of seeds held: past 8 the whole cache is dropped rather
            // than one entry evicted.
            if (GROUNDS.size() > 8) GROUNDS.clear();
            // The first ground for a seed is kept, so samplers compiled later reuse its measured
            // levels; this call's own Ground still backs the sampler it returns.
            GROUNDS.putIfAbsent(seed, g);
        }
        return new Sampler(in, g);
    }

    private static final Map<Long, Ground> GROUNDS = new HashMap<>();

    /** Every sect's measured mountain levels, per seed. */
    private static final Map<Long, int[][]> MEASURED = new ConcurrentHashMap<>();

    /** {@code [i][0]} the floor; {@code [i][1]} where the stairs meet the ground. */
    public static int[][] levels(long seed, RandomState random) {
        int[][] known = MEASURED.get(seed);
        if (known != null) return known;

        // building the final density compiles this class and registers the seed's ground
        WorldNoise.finalDensity(random);
        Ground g;
        synchronized (GROUNDS) { g = GROUNDS.get(seed); }
        // Null when compiling did not register a ground, e.g. without the city seed or in vanilla
        // preview.
        if (g == null) return null;

        int[][] out = new int[SectSeatSites.SECTS.size()][];
        for (int i = 0; i < out.length; i++) out[i] = g.levels(i);
        return out;
    }

    /** The raw ground height at a column of a generating world, or -1 when it is not known —
     *  the raw field scanned top-down. */
    public static int land(long seed, int x, int z) {
        Ground g;
        synchronized (GROUNDS) { g = GROUNDS.get(seed); }
        return g == null ? -1 : Ground.surface(g.raw, x, z);
    }

    private record Sampler(DensitySampler input, Ground ground) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            int i = this.ground.near(x, z);
            if (i < 0) return this.input.sampleValue(context, x, y, z);
            double[] c = this.ground.column(i, x, z);
            double surface = c[0];
            double w = c[1];
            // At full weight the hill replaces the noise; elsewhere the denser of the two wins.
            double hill = SectHill.density(surface, y);
            if (w >= 1.0) return (float) hill;
            double world = this.input.sampleValue(context, x, y, z);
            // Taking the max lets the hill add ground without ever carving away terrain the noise
            // already fills.
            return (float) Math.max(hill, world);
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer out, DensityVolume volume) {
            this.input.sampleVolume(context, out, volume);
            int x0 = volume.blockX(0);
            int z0 = volume.blockZ(0);
            int x1 = volume.blockX(volume.sizeX() - 1);
            int z1 = volume.blockZ(volume.sizeZ() - 1);
            // skip the whole slab when no seat sits near it
            if (!this.ground.touches(x0, z0, x1, z1)) return;
            for (int z = 0; z < volume.sizeZ(); z++) {
                for (int x = 0; x < volume.sizeX(); x++) {
                    int bx = volume.blockX(x);
                    int bz = volume.blockZ(z);
                    int i = this.ground.near(bx, bz);
                    if (i < 0) continue;

                    double[] c = this.ground.column(i, bx, bz);
                    double surface = c[0];
                    double w = c[1];
                    int k = volume.indexUnchecked(x, 0, z);
                    for (int y = 0; y < volume.sizeY(); y++, k++) {
                        double hill = SectHill.density(surface, volume.blockY(y));
                        out.set(k, (float) (w >= 1.0 ? hill : Math.max(hill, out.get(k))));
                    }
                }
            }
        }
    }

    /**
     * Caps the surface noise at the mountain's surface, inside the peak disc and wherever the
     * mountain has full weight. Uses the ground registered by the density variant for the same seed.
     */
    private static final class SurfaceSampler implements DensitySampler {
        private final DensitySampler input;
        private final long seed;
        private final int[][] sites;
        private volatile Ground ground;

        SurfaceSampler(DensitySampler input, long seed, int[][] sites) {
            this.input = input;
            this.seed = seed;
            this.sites = sites;
        }

        private Ground ground() {
            Ground g = this.ground;
            if (g == null) {
                synchronized (GROUNDS) { g = GROUNDS.get(this.seed); }
                // Caches only a found ground; while null, each call looks again until the density
                // variant registers one.
                this.ground = g;
            }
            return g;
        }

        private double cap(int x, int z, double in) {
            Ground g = ground();
            if (g == null) return in;
            int i = g.near(x, z);
            if (i < 0) return in;
            int dx = x - g.sites[i][0], dz = z - g.sites[i][1];
            // Inside 184 blocks of the seat the surface is capped even where the mountain's weight
            // is below one.
            boolean peak = dx * dx + dz * dz <= 184 * 184;
            double[] c = g.column(i, x, z);
            // Outside the peak disc and below full weight the input passes through; otherwise it
            // cannot rise above the mountain's surface.
            return !peak && c[1] < 1.0 ? in : Math.min(in, c[0]);
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            float in = this.input.sampleValue(context, x, y, z);
            return (float) cap(x, z, in);
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer out, DensityVolume volume) {
            this.input.sampleVolume(context, out, volume);
            int x0 = volume.blockX(0);
            int z0 = volume.blockZ(0);
            int x1 = volume.blockX(volume.sizeX() - 1);
            int z1 = volume.blockZ(volume.sizeZ() - 1);
            boolean any = false;
            for (int[] s : this.sites)
                any |= x1 >= s[0] - 440 && x0 <= s[0] + 440 && z1 >= s[1] - 440 && z0 <= s[1] + 440;
            if (!any) return;
            for (int z = 0; z < volume.sizeZ(); z++)
                for (int x = 0; x < volume.sizeX(); x++) {
                    int k = volume.indexUnchecked(x, 0, z);
                    for (int y = 0; y < volume.sizeY(); y++, k++)
                        out.set(k, (float) cap(volume.blockX(x), volume.blockZ(z), out.get(k)));
                }
        }
    }

    /** The measured mountain ground for one seed, shared by the samplers compiled for it. */
    static final class Ground {
        final long seed;
        private final DensitySampler raw;
        final int[][] sites;
        private volatile int[][] levels;

        Ground(long seed, DensitySampler raw) {
            this.seed = seed;
            this.raw = raw;
            this.sites = SectSeatSites.positions(seed);
        }

        /** Could this slab touch any seat at all. */
        boolean touches(int x0, int z0, int x1, int z1) {
            for (int[] s : this.sites)
                if (x1 >= s[0] - 440 && x0 <= s[0] + 440 && z1 >= s[1] - 440 && z0 <= s[1] + 440) return true;
            return false;
        }

        /** The site whose 440-block radius holds this column, or -1. */
        int near(int x, int z) {
            for (int i = 0; i < this.sites.length; i++) {
                int dx = x - this.sites[i][0], dz = z - this.sites[i][1];
                // separable first: the common column is far out on both axes
                if (Math.abs(dx) < 440 && Math.abs(dz) < 440 && (long) dx * dx + (long) dz * dz < (long) 440 * 440)
                    return i;
            }
            return -1;
        }

        /** Per thread: the last column's sample, reused while the same column is asked again. */
        private final ThreadLocal<double[]> last = ThreadLocal.withInitial(() -> new double[]{0, 0, -1, 0, 0});

        double[] column(int i, int x, int z) {
            double[] m = this.last.get();
            // A volume fill asks for the same column once per y, so the sample is reused until
            // site or column changes.
            if (m[2] != i || m[3] != x || m[4] != z) {
                int[] lv = levels(i);
                SectHill.sample(this.seed, i, lv[0], lv[1], x - this.sites[i][0], z - this.sites[i][1], m);
                m[2] = i;
                m[3] = x;
                m[4] = z;
            }
            return m;
        }

        double surface(int i, int x, int z) {
            int[] lv = levels(i);
            return SectHill.surface(this.seed, i, lv[0], lv[1], x - this.sites[i][0], z - this.sites[i][1]);
        }

        double weight(int i, int x, int z) {
            int[] lv = levels(i);
            return SectHill.weight(this.seed, i, lv[0], lv[1], x - this.sites[i][0], z - this.sites[i][1]);
        }

        /** Each sect's floor and stair level, measured from the raw noise on first use and
         *  cached per seed. */
        int[] levels(int i) {
            int[][] lv = this.levels;
            if (lv == null) {
                synchronized (this) {
                    // Double-checked under this Ground's lock so one thread measures; the volatile
                    // field publishes the finished array to readers.
                    if (this.levels == null) {
                        int[][] known = MEASURED.get(this.seed);
                        if (known == null) {
                            long began = System.nanoTime();
                            known = measure();
                            Murimcraft.LOGGER.info("Sect mountains: {} for seed {} in {} ms",
                                    java.util.Arrays.deepToString(known), this.seed,
                                    (System.nanoTime() - began) / 1_000_000);
                            // Past 16 seeds the whole measurement cache is dropped.
                            if (MEASURED.size() > 16) MEASURED.clear();
                            MEASURED.put(this.seed, known);
                        }
                        this.levels = known;
                    }
                    lv = this.levels;
                }
            }
            return lv[i];
        }

        private int[][] measure() {
            int[][] out = new int[this.sites.length][];
            for (int i = 0; i < this.sites.length; i++) {
                // land: the median of a 300-block ring around the site
                int[] ring = new int[16];
                for (int k = 0; k < ring.length; k++) {
                    double a = Math.PI * 2 * k / ring.length;
                    ring[k] = surface(this.raw,
                            this.sites[i][0] + (int) Math.round(StrictMath.sin(a) * 300),
                            this.sites[i][1] - (int) Math.round(StrictMath.cos(a) * 300));
                }
                Arrays.sort(ring);
                // With 16 sorted samples, the median is the mean of the 8th and 9th, floored at
                // 40.
                int land = Math.max(40, (ring[7] + ring[8]) / 2);

                // flank ground from two rings at 152 and 180, or the plan's reach where wider
                int cx = this.sites[i][0], cz = this.sites[i][1];
                SeatPlan.Profile p = SeatPlan.of(i).profile();
                int[] disc = new int[32];
                int n = 0;
                for (int r : new int[]{152, 180}) {
                    for (int k = 0; k < 16; k++) {
                        // The 180 ring is even, so both rings take the same angles; the odd-radius
                        // half-step offset never applies.
                        double a = Math.PI * 2 * (k + (r & 1) * 0.5) / 16;
                        disc[n++] = surface(this.raw,
                                cx + (int) Math.round(StrictMath.cos(a) * Math.max(r, p.ax() + p.held())),
                                cz + (int) Math.round(StrictMath.sin(a) * Math.max(r, p.az() + p.held())),
                                land);
                    }
                }
                Arrays.sort(disc);
                // With 32 samples, index 28 leaves out the three highest.
                int highest = disc[disc.length - 4]; // trimmed max: the three highest samples are ignored
                int floor = SectHill.floor(this.seed, i, land, highest);
                // where the stairs meet the ground: the highest of three columns across the stair,
                // walking out along +z from the seat
                int[] last = {land};
                int base = SectHill.stairMeet(i, floor, dz -> {
                    // Nearer than 148 the stair has no ground to meet; MIN_VALUE marks those
                    // offsets.
                    if (dz < 148) return Integer.MIN_VALUE;
                    int g = Math.max(surface(this.raw, cx, cz + dz, last[0]),
                            Math.max(surface(this.raw, cx - 5 - 1, cz + dz, last[0]),
                                    surface(this.raw, cx + 5 + 1, cz + dz, last[0])));
                    // Each found height seeds the next search, so the walk outward follows the
                    // slope with short scans.
                    last[0] = g;
                    return g;
                }, 416);
                // the stair level stays at least min(24, riseMin) below the floor
                out[i] = new int[]{floor, Math.min(base, floor - Math.min(24, p.riseMin()))};
                Murimcraft.LOGGER.info("Sect mountain {} land {} flank ground {}..{} (4th {}) floor {} stair meets {}",
                        SectSeatSites.SECTS.get(i), land, disc[0], disc[disc.length - 1], highest, floor, base);
            }
            return out;
        }

        static int surface(DensitySampler density, int x, int z, int hint) {
            // Scans in 8-block steps from just above the hint, then finds the exact top within the
            // last step; results are limited to 40..264.
            int y = Math.clamp(hint + 8, 48, 256);
            if (WorldNoise.sample(density, x, y, z) > 0.0F) {
                // climb to air
                while (y < 264 && WorldNoise.sample(density, x, y + 8, z) > 0.0F) y += 8;
                // Solid all the way up reports 264.
                if (y >= 264) return 264;
            } else {
                // the start is above the ground; step down to it
                y -= 8;
                while (y > 40 && !(WorldNoise.sample(density, x, y, z) > 0.0F)) y -= 8;
                // No solid found down to 40 reports 40.
                if (y <= 40) return 40;
            }
            for (int up = y + 7; up > y; up--) {
                if (WorldNoise.sample(density, x, up, z) > 0.0F) return up;
            }
            return y;
        }

        static int surface(DensitySampler density, int x, int z) {
            int y = 256 + 8;
            // Solid at 264 counts as the top, with no search above it.
            if (WorldNoise.sample(density, x, y, z) > 0.0F) return y;
            y -= 8;
            while (y > 40 && !(WorldNoise.sample(density, x, y, z) > 0.0F)) y -= 8;
            if (y <= 40) return 40;
            for (int up = y + 7; up > y; up--) {
                if (WorldNoise.sample(density, x, up, z) > 0.0F) return up;
            }
            return y;
        }
    }

    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction in = rule.rewrite(this.input);
        return in == this.input ? this : new SectMountain(in, mode());
    }

    @Override
    public Interval range() {
        Interval in = this.input.range();
        if (this.surface) return in;
        return Interval.of(Math.min(in.min(), -1.0F), Math.max(in.max(), 1.0F));
    }

    @Override
    public @Axes int domainAxes() {
        return this.surface
                ? this.input.domainAxes() | 1 | 4
                : 7;
    }

    public MapCodec<SectMountain> codec() {
        return MAP_CODEC;
    }
}
