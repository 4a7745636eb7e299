package com.syrobex.murimcraft.village.palace;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.CultSeat;
import com.syrobex.murimcraft.village.city.CityHill;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.city.CityTerrain;
import com.syrobex.murimcraft.world.WorldNoise;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Interval;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Shapes the land around the cult seat: a plateau held at a measured summit
 * height, falling away to an apron, with a river valley carved around its foot
 * and city hills blended back in.
 *
 * <p>Modes: "surface" works on a surface height, "depth" on a depth value
 * against the given level, "density" on the density itself.
 *
 * <p>It does nothing until {@link #WIRING} is set: with it clear it is the
 * identity.
 */
public final class SeatTerrain implements DensityFunction {

    /** Set for the duration of the terrain wiring; the state the groundwork derives from. */
    public static final ThreadLocal<RandomState> WIRING = new ThreadLocal<>();

    /** Cleared by default. Set, the depth mode passes its input through unchanged. */
    public static final ThreadLocal<Boolean> UNBIASED_BIOMES = ThreadLocal.withInitial(() -> false);

    /**
     * Read once: true runs the vanilla world, and every SeatTerrain passes its
     * input through unchanged.
     */
    private static final boolean VANILLA = Boolean.getBoolean("murimcraft.vanillaTerrain");

    /** The plateau holds its summit out to this distance from the seat. */
    public static final int PLATEAU = 80;

    /** ...till here: from the plateau's edge the bulk falls away. */
    public static final int SLOPE_END = 222;

    /** The plateau's hold starts fading beyond this distance. */
    public static final int APRON_END = 252;

    /** The valley's slopes: the inner wall, the outer wall, and below the waterline. */
    public static final double INNER_SLOPE = 0.75;
    public static final double OUTER_SLOPE = 1.0;
    public static final double WATER_SLOPE = 1.5;

    /** Half the river's width. */
    public static final int RIVER_HALF = 24;

    /** The deepest the valley reaches. */
    public static final int BED = 50;

    /** The waterline. */
    public static final int SEA = 63;

    static final int REACH = 760; // farthest distance from the seat that is shaped
    static final double GRADIENT = 0.05; // density per block above or below a target surface
    static final double HOLD = 0.85;     // weight of the plateau shape inside the apron

    // The structure state per opened world's random state. Weak: entries die with the world.
    private static final Map<RandomState, WeakReference<ChunkGeneratorStructureState>> STATES =
            new WeakHashMap<>();
    // The seat found from a structure state, per world seed, for runs without one.
    private static final Map<Long, ChunkPos> SEATS = new ConcurrentHashMap<>();

    private final DensityFunction input;
    private final boolean surface; // the input is a surface height
    private final boolean depth;   // the input is a depth value, shaped against the level
    private final DensityFunction level; // the surface height the depth mode shapes

    public SeatTerrain(DensityFunction input, String mode, Optional<DensityFunction> level) {
        this(input, "surface".equals(mode), "depth".equals(mode), level.orElse(null));
        // An unknown mode string falls through to the density mode and does not raise an error.
        if (depth && this.level == null) {
            throw new IllegalArgumentException("seat_valley mode depth needs a level");
        }
    }

    private SeatTerrain(DensityFunction input, boolean surface, boolean depth, DensityFunction level) {
        this.input = input;
        this.surface = surface;
        this.depth = depth;
        this.level = level;
    }

    @Override
    public boolean equals(Object o) {
        return this == o
                || o instanceof SeatTerrain t
                && (surface == t.surface && depth == t.depth
                    && input.equals(t.input) && Objects.equals(level, t.level));
    }

    @Override
    public int hashCode() {
        return Objects.hash(input, surface, depth, level);
    }

    public DensityFunction input() {
        return input;
    }

    public String mode() {
        return surface ? "surface" : depth ? "depth" : "density";
    }

    public Optional<DensityFunction> level() {
        return Optional.ofNullable(level);
    }

    public static final MapCodec<SeatTerrain> MAP_CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(
                            DensityFunction.CODEC.fieldOf("argument").forGetter(SeatTerrain::input),
                            Codec.STRING.optionalFieldOf("mode", "density").forGetter(SeatTerrain::mode),
                            DensityFunction.CODEC.optionalFieldOf("level").forGetter(SeatTerrain::level))
                    .apply(i, SeatTerrain::new));

    /** Width of the depth mode's fade at the edge of the reach. */
    static final int DEPTH_FADE = 160;

    /**
     * Publish the opened world's structure state for resolution. Keeps the first
     * one still alive.
     */
    public static void attach(RandomState random, ChunkGeneratorStructureState state) {
        synchronized (STATES) {
            WeakReference<ChunkGeneratorStructureState> known = STATES.get(random);
            // A later state for the same random state replaces the entry only once the first has
            // been collected.
            if (known == null || known.get() == null) {
                STATES.put(random, new WeakReference<>(state));
            }
        }
    }

    private static ChunkGeneratorStructureState state(RandomState random) {
        synchronized (STATES) {
            WeakReference<ChunkGeneratorStructureState> ref = STATES.get(random);
            return ref == null ? null : ref.get();
        }
    }

    /**
     * The input with holders, the beardifier addition and every CityTerrain and
     * SeatTerrain pass unwrapped, at most sixteen layers deep.
     */
    public static DensityFunction unbiased(DensityFunction f) {
        // The loop is capped at 16 steps so a cyclic holder chain cannot spin forever. At the cap,
        // whatever has been reached is returned.
        for (int i = 0; i < 16; i++) {
            if (f instanceof DensityFunctions.HolderHolder h) {
                f = h.function().value();
            } else if (f instanceof BinaryFunction b
                    && b.type() == BinaryFunction.Type.ADD
                    && b.right() == DensityFunctions.beardifier()) {
                f = b.left();
            } else if (f instanceof CityTerrain city) {
                f = city.input();
            } else if (f instanceof SeatTerrain seat) {
                f = seat.input();
            } else {
                return f;
            }
        }
        return f;
    }

    @Override
    public DensitySampler compileSampler(DensityFunction.CompileContext context) {
        DensitySampler in = input.compileSampler(context);
        RandomState random = WIRING.get();
        if (random == null) {
            // Outside the wiring, the compiled form is exactly the input's sampler, with no Ground
            // created.
            return in;
        }
        return new Sampler(in, surface, depth, level == null ? null : level.compileSampler(context),
                Ground.of(random));
    }

    /** The compiled form: applies the column's shape to every sampled value. */
    private record Sampler(DensitySampler input, boolean surface, boolean depth, DensitySampler level,
            Ground ground) implements DensitySampler {

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            float in = input.sampleValue(context, x, y, z);
            if (VANILLA
                    || depth && UNBIASED_BIOMES.get()) return in;
            Shape s = ground.column(x, z);
            if (s == null) return in;
            if (depth) return (float) depthAt(s, in, x, y, z);
            return (float) apply(s, in, y);
        }

        /**
         * The depth against the column's shaped surface, faded back to the input
         * over the last stretch of the reach.
         */
        private double depthAt(Shape s, double in, int x, int y, int z) {
            // A full weight out to REACH-160 = 600, then a cosine fade to 0 at 760. At d=680 the
            // weight is 0.5.
            double w = s.d <= REACH - DEPTH_FADE ? 1.0 : 0.5 + 0.5 * StrictMath.cos(
                    StrictMath.PI * (s.d - (REACH - DEPTH_FADE)) / 160.0);
            if (w <= 0.0) return in;
            // 0.0078125 is 1/128, so a column 64 blocks below the shaped surface gives a depth of
            // 0.5.
            double own = (surfaceAt(s, x, z) - y) * 0.0078125;
            return in * (1.0 - w) + own * w;
        }

        /** The shaped surface height of the column, from the level. */
        private double surfaceAt(Shape s, int x, int z) {
            // Memoised per thread in a 16x16 direct-mapped table; collisions overwrite.
            DepthMemo m = DEPTH_MEMO.get();
            long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
            int slot = ((x & 15) << 4) | (z & 15);
            // The owner check keeps two samplers on the same thread from reading each other's
            // entries. Zeroed keys hold no owner, so an empty slot never matches.
            if (m.owner[slot] == this && m.keys[slot] == key) return m.values[slot];
            // Sampled at y 0 with an uncached context, because the level is a surface height and
            // does not vary with y.
            double old = level.sampleValue(SamplerContext.EMPTY_UNCACHED, x, 0, z);
            double h = old * (1.0 - s.hold) + s.mountain * s.hold;
            double now = Math.min(h, s.carve);
            // The city weight restores the unshaped level, so city hills keep their own height.
            if (s.city > 0.0) now = now * (1.0 - s.city) + old * s.city;
            m.owner[slot] = this; m.keys[slot] = key; m.values[slot] = now;
            return now;
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer out, DensityVolume volume) {
            input.sampleVolume(context, out, volume);
            if (VANILLA
                    || depth && UNBIASED_BIOMES.get())
                return;
            for (int z = 0; z < volume.sizeZ(); z++) {
                for (int x = 0; x < volume.sizeX(); x++) {
                    int bx = volume.blockX(x), bz = volume.blockZ(z);
                    Shape s = ground.column(bx, bz);
                    if (s == null) continue;
                    // y runs contiguous in the buffer, so the column's shape is
                    // looked up once per x, z.
                    int k = volume.indexUnchecked(x, 0, z);
                    for (int y = 0; y < volume.sizeY(); y++, k++) {
                        int by = volume.blockY(y);
                        out.set(k, (float) (depth ? depthAt(s, out.get(k), bx, by, bz) : apply(s, out.get(k), by)));
                    }
                }
            }
        }

        private double apply(Shape s, double in, int y) {
            if (surface) {
                // At full hold 0.85, with an input of 100 and a plateau of 200, h = 15 + 170 =
                // 185. The valley then caps it through the minimum with carve.
                double h = in * (1.0 - s.hold) + s.mountain * s.hold;
                double out = Math.min(h, s.carve);
                return s.city <= 0.0 ? out : out * (1.0 - s.city) + in * s.city;
            }
            // Skips density() where there is no hold, so columns beyond the apron keep their exact
            // input before the valley minimum.
            double m = s.hold <= 0.0 ? in
                    : in * (1.0 - s.hold) + density(s.mountain, y) * s.hold;
            // Taking the minimum means the valley only ever removes ground and never adds it.
            double out = Math.min(m, density(s.carve, y));
            return s.city <= 0.0 ? out : out * (1.0 - s.city) + in * s.city;
        }
    }

    private static final ThreadLocal<DepthMemo> DEPTH_MEMO = ThreadLocal.withInitial(DepthMemo::new);

    private static final class DepthMemo {
        final Object[] owner = new Object[256];
        final long[] keys = new long[256];
        final double[] values = new double[256];
    }

    /** The density for a target surface height at y: the height difference times the gradient, clamped to [-1, 1]. */
    static double density(double surface, int y) {
        double d = (surface - y) * GRADIENT;
        // For example, surface 100 at y 90 gives 0.5, and at y 70 gives 1.5, which clamps to 1.
        return d > 1.0 ? 1.0 : d < -1.0 ? -1.0 : d;
    }

    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction in = rule.rewrite(input);
        DensityFunction lv = level == null ? null : rule.rewrite(level);
        return in == input && lv == level ? this : new SeatTerrain(in, surface, depth, lv);
    }

    @Override
    public Interval range() {
        Interval in = input.range();
        return surface
                ? Interval.of(Math.min(in.min(), BED), Math.max(in.max(), PLATEAU + 180))
                : depth ? Interval.of(in.min() - 1.5F, in.max() + 1.5F)
                : Interval.of(Math.min(in.min(), -1F), Math.max(in.max(), 1F));
    }

    @Override
    public @Axes int domainAxes() {
        // x and z always, y too unless the input is a surface height
        return input.domainAxes() | 1 | 4 | (surface ? 0 : 2);
    }

    public MapCodec<SeatTerrain> codec() {
        return MAP_CODEC;
    }

    /**
     * A direct-mapped memo of column shapes, 16 by 16 per thread. Collisions
     * overwrite.
     */
    private static final class ColumnMemo {
        final long[] keys = new long[256];
        final Shape[] shapes = new Shape[256];
        { Arrays.fill(keys, Long.MIN_VALUE); }
    }

    /** The correction at one column: plateau height and its weight, valley height, city weight, distance from the seat. */
    record Shape(double mountain, double hold, double carve, double city, double d) {}

    /**
     * The plateau: the summit out to PLATEAU, then falling linearly by rise
     * until SLOPE_END, flat beyond.
     */
    public static double mountainAt(double d, double summit, double rise) {
        if (d <= PLATEAU) return summit;
        if (d >= SLOPE_END) return summit - rise;
        return summit - rise * (d - PLATEAU) / (double) (SLOPE_END - PLATEAU);
    }

    /**
     * The valley's ground at distance d for a river starting at inner: the
     * river below the waterline, the walls rising on either side, never below
     * the bed.
     */
    public static double carveAt(double d, double inner) {
        // The river is 48 wide, from inner to inner+48. At its centre off = -24, which gives 63 -
        // 36 = 27, clamped to the bed at 50.
        double centre = inner + RIVER_HALF;
        double off = Math.abs(d - centre) - RIVER_HALF;
        // Inside the river the water slope; outside it, the inner or outer wall.
        double slope = off <= 0 ? WATER_SLOPE : d < centre ? INNER_SLOPE : OUTER_SLOPE;
        return Math.max(BED, SEA + off * slope);
    }

    /**
     * Where the river starts: past the apron's end, as far as the inner wall
     * takes to climb from the waterline to the apron, at least eight blocks of
     * height.
     */
    public static double innerBank(double apron) {
        // For an apron of 140, the climb of 77 over the inner slope of 0.75 places the river start
        // at about 252 + 102.7 = 354.7.
        return APRON_END + Math.max(8.0, apron - SEA) / INNER_SLOPE;
    }

    /** The measured summit height, clamped. */
    public static int summit(int measured) {
        return Math.clamp(measured, 160, 236);
    }

    /** How far the plateau falls to its apron for a summit height, clamped. */
    public static int rise(int summit) {
        // A summit of 200 gives a rise of 104, clamped to 100, so the apron is 100. Summits are
        // clamped to [160, 236] first.
        return Math.clamp(summit - 96, 60, 100);
    }

    /** The seat's resolved groundwork per world: centre, summit, river bank and the cities. */
    static final class Ground {
        private static final Map<RandomState, Ground> BY_STATE = new WeakHashMap<>();

        private final WeakReference<RandomState> random;
        private final Long wiredSeed;
        private volatile boolean resolved, active;
        private int cx, cz;
        private int[][] cities = new int[0][]; // {x, z, radius}
        private double summit, rise, apron, inner;
        private long seed;
        private DensitySampler raw;

        private Ground(RandomState random) {
            this.random = new WeakReference<>(random);
            this.wiredSeed = CityTerrain.WIRING.get();
        }

        static Ground of(RandomState random) {
            // One per world; weak in the key, so a closed world's groundwork leaves with it.
            synchronized (BY_STATE) {
                return BY_STATE.computeIfAbsent(random, Ground::new);
            }
        }

        private final ThreadLocal<ColumnMemo> memo = ThreadLocal.withInitial(ColumnMemo::new);

        Shape column(int x, int z) {
            long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
            ColumnMemo m = memo.get();
            int slot = ((x & 15) << 4) | (z & 15);
            // Keys start at Long.MIN_VALUE, which no real column reaches because z is masked to 32
            // bits and xor'd with x shifted left 32. An empty slot therefore never matches.
            if (m.keys[slot] == key) {
                return m.shapes[slot];
            }
            Shape s = shape(x, z);
            // Cache only once resolved: before that the answer may still change.
            if (resolved) {
                m.keys[slot] = key;
                m.shapes[slot] = s;
            }
            return s;
        }

        /** The correction at a column, or null where there is none. */
        Shape shape(int x, int z) {
            // Columns far from the seat's target are never shaped, so they need
            // no resolve.
            int far = 1160;
            // A cheap box test against the seat's target before any resolve. 1160 covers the
            // 400-block tolerance on the seat plus the 760 reach.
            if (wiredSeed != null && (Math.abs(x - CultSeat.targetX(wiredSeed)) > far
                    || Math.abs(z - CultSeat.targetZ(wiredSeed)) > far)) return null;
            if (!resolved && !resolve()) return null;
            if (!active) return null;
            int dx = x - cx, dz = z - cz;
            // Box test first, so the square root is only taken for columns inside the 2*760
            // square.
            if (Math.abs(dx) > REACH || Math.abs(dz) > REACH) return null;
            double d = Math.sqrt((double) dx * dx + (double) dz * dz);
            if (d > REACH) return null;
            // The river bank wanders with the angle, by seeded phases.
            double theta = Math.atan2(dz, dx);
            // Each sine term ranges over [0, 2], so the bank moves outward by 0 to 26 blocks: 16
            // from the first term plus 10 from the second.
            double wander = 8.0 * (1.0 + StrictMath.sin(2.0 * theta + phase(1)))
                    + 5.0 * (1.0 + StrictMath.sin(5.0 * theta + phase(2)));
            double bank = inner + wander;
            double carve = carveAt(d, bank);
            // Only ground more than 3 above the waterline is rippled, so the river surface and its
            // banks stay level. The ripple adds between -3 and +3.
            if (carve > SEA + 3) {
                carve += 3.0 * (ripple(x, z, 24) - 0.5) * 2.0;
            }
            // The slope gets ripples too, strongest midway down.
            double mountain = mountainAt(d, summit, rise);
            if (d > PLATEAU && d < SLOPE_END) {
                // The sine is 0 at both ends of the slope and 1 at its middle, so the plateau edge
                // and the foot join without a step. The ripple adds up to ±4.
                mountain += 4.0 * StrictMath.sin(StrictMath.PI * (d - PLATEAU) / (double) (SLOPE_END - PLATEAU))
                        * (ripple(x, z, 20) - 0.5) * 2;
            }
            // The hold is full out to the apron's end, then fades out over 48 blocks.
            double hold = d <= APRON_END ? HOLD
                    : d >= APRON_END + 48 ? 0.0
                    : HOLD * (0.5 + 0.5 * StrictMath.cos(
                            StrictMath.PI * (d - APRON_END) / 48.0));
            double city = 0.0;
            for (int[] c : cities) {
                int cdx = x - c[0], cdz = z - c[1];
                // A coarse box test before the exact influence. Columns 552 or more away on either
                // axis get no city weight.
                if (Math.abs(cdx) < 552
                        && Math.abs(cdz) < 552) {
                    city = Math.max(city, CityHill.influence(cdx, cdz, c[2]));
                }
            }
            return new Shape(mountain, hold, carve, city, d);
        }

        private static final ThreadLocal<Boolean> RESOLVING = ThreadLocal.withInitial(() -> false);

        private boolean resolve() {
            // Re-entrance on this thread answers "not yet": measuring samples
            // terrain that can reach back in here.
            if (RESOLVING.get()) return false;
            RESOLVING.set(true);
            try {
                return resolveNow();
            } finally {
                RESOLVING.set(false);
            }
        }

        private synchronized boolean resolveNow() {
            if (resolved) return true;
            RandomState rs = random.get();
            if (rs == null) return false;
            // The seat, from the world's structure state when one is attached,
            // else from the seat found before for the wired seed.
            ChunkGeneratorStructureState state = state(rs);
            ChunkPos seat;
            if (state != null) {
                seed = state.getLevelSeed();
                // No seat placement among the world's structure sets, no seat.
                boolean seatSet = state.possibleStructureSets().stream()
                        .anyMatch(s -> s.value().placement() instanceof CultSeat);
                seat = seatSet ? CultSeat.find(state) : null;
                if (seat != null) SEATS.putIfAbsent(seed, seat);
            } else {
                // Without a structure state, a seed is only usable once some earlier world with
                // that seed found its seat. Returning false here leaves the Ground unresolved so a
                // later call can try again.
                if (wiredSeed == null || !SEATS.containsKey(wiredSeed)) return false;
                seed = wiredSeed;
                seat = SEATS.get(wiredSeed);
            }
            // Believed only near the target; otherwise nothing is shaped.
            if (seat == null || Math.hypot(
                    seat.getMiddleBlockX() - CultSeat.targetX(seed),
                    seat.getMiddleBlockZ() - CultSeat.targetZ(seed)) > 400.0) {
                // Marked resolved but left inactive, so every later column returns null at once
                // and nothing is measured again.
                resolved = true;
                return true;
            }
            this.cx = seat.getMiddleBlockX();
            this.cz = seat.getMiddleBlockZ();
            // The summit is measured on the unshaped final density, so the
            // shaping never feeds back into its own height.
            this.raw = rs.getSampler(unbiased(WorldNoise.router(rs).finalDensity()));
            this.summit = summit(measure());
            this.rise = rise((int) summit);
            this.apron = summit - rise;
            this.inner = innerBank(apron);
            int[][] at = CitySites.positions(seed);
            cities = new int[at.length][];
            for (int i = 0; i < at.length; i++) {
                cities[i] = new int[] {at[i][0], at[i][1],
                        CitySites.radius(seed, at[i][0], at[i][1])};
            }
            this.active = true;
            Murimcraft.LOGGER.info(
                    "Seat terrain: seat {},{} summit {} rise {} river {}..{} (seed {})",
                    cx, cz, (int) summit, (int) rise, (int) inner, (int) (inner + 2 * RIVER_HALF), seed);
            resolved = true;
            return true;
        }

        /** The plateau's level from the seat and eight points round it, 40 blocks out. */
        private int measure() {
            int[] h = new int[9];
            h[0] = top(cx, cz);
            for (int k = 0; k < 8; k++) {
                double a = StrictMath.PI * k / 4.0;
                h[k + 1] = top(cx + (int) Math.round(StrictMath.cos(a) * 40),
                        cz + (int) Math.round(StrictMath.sin(a) * 40));
            }
            java.util.Arrays.sort(h);
            // Nine heights are sorted ascending, so index 6 is the third highest. One or two
            // spikes such as a tree-free peak or an overhang cannot lift the summit, but the value
            // still leans toward the high side of the plateau.
            return h[6]; // third highest: two high outliers cannot raise it
        }

        /** The top of the ground at a column, off the unshaped final density. */
        private int top(int x, int z) {
            int y = 296;
            while (y > 40 && !(WorldNoise.sample(raw, x, y, z) > 0)) {
                y -= 4; // coarse stride downward through the air
            }
            for (int up = y + 3; up > y; up--) {
                if (WorldNoise.sample(raw, x, up, z) > 0) return up;
            }
            return y;
        }

        private double phase(int k) {
            // The same seed and k always give the same phase, a uniform value in [0, 2π), so the
            // bank shape is stable across runs.
            long h = seed * -7046029254386353131L + k * -4658895280553007687L;
            h ^= h >>> 31; h *= -7723592293110705685L; h ^= h >>> 29;
            return (h >>> 11) * (1.0 / (1L << 53)) * 2.0 * StrictMath.PI;
        }

        private double ripple(int x, int z, int cell) {
            int gx = Math.floorDiv(x, cell), gz = Math.floorDiv(z, cell);
            double fx = (Math.floorMod(x, cell) + 0.5) / (double) cell;
            double fz = (Math.floorMod(z, cell) + 0.5) / (double) cell;
            // A smoothstep on the cell fractions, so the ripple meets neighbouring cells without
            // corners. Each corner value is in [0, 1), and so is the blend.
            fx = fx * fx * (3 - 2 * fx); fz = fz * fz * (3 - 2 * fz);
            double a = hash(gx, gz), b = hash(gx + 1, gz), c = hash(gx, gz + 1), e = hash(gx + 1, gz + 1);
            return (a * (1 - fx) + b * fx) * (1 - fz) + (c * (1 - fx) + e * fx) * fz;
        }

        private double hash(int x, int z) {
            long h = seed ^ (x * -7046029254386353131L) ^ (z * -4417276706812531889L);
            h ^= h >>> 31; h *= -4658895280553007687L; h ^= h >>> 29;
            return (h >>> 11) * (1.0 / (1L << 53));
        }
    }
}
