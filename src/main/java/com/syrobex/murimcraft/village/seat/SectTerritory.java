package com.syrobex.murimcraft.village.seat;

import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.world.geo.WorldScale;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;

/** Splits the overworld between the seated sects. Each seat floods a cost field
 *  outward over a grid of biome costs; a column belongs to the seat that reaches it
 *  cheapest, unless it lies in the cult's land. */
public final class SectTerritory {

    private SectTerritory() {}

    /** Largest cost at which a seat still claims ground. */
    public static final double REACH = WorldScale.of(2400);
    /** Cost gap between first and second claimant under which a point is a border. */
    public static final double BORDER = 160;
    /** Spread of each seat's per-seed starting offset. */
    public static final double JITTER = WorldScale.of(120);
    /** Cost factor on a sect's home biomes and right around its seat. */
    public static final double HOME = 0.8;

    /** Cost factor of rivers. */
    public static final double WATER = 3;
    /** Cost factors of oceans and deep oceans. */
    public static final double SEA = 6;
    public static final double DEEP_SEA = 10;

    /** The cost field's grid cell, blocks a side. */
    public static final int CELL = 64;
    /** Domain warp applied to query positions, a far and a near octave. */
    static final double WARP_FAR = WorldScale.of(190);
    static final double WARP_FAR_SCALE = WorldScale.of(900);
    static final double WARP_NEAR = 36;
    static final double WARP_NEAR_SCALE = 210;
    /** Noise shared by all seats on the ground cost factor. */
    static final double ROUGH = 0.3;
    static final double ROUGH_SCALE = WorldScale.of(640);
    private static final long ROUGH_SEED = 172_278L;
    /** Per-seat noise on the ground cost factor. */
    static final double LEAN = 0.3;
    static final double LEAN_SCALE = WorldScale.of(760);
    /** Bandit multipliers on border land, inside a sect's land, and on unowned land. */
    public static final double BANDITS_BORDER = 1.0;
    public static final double BANDITS_INSIDE = 0.15;
    public static final double BANDITS_UNOWNED = 1.0;

    /** A place's answer. {@code owner} is a {@link SectSeatSites#SECTS} index, or
     *  {@link #CULT}. {@code margin} is the cost gap between first and second. */
    public record Claim(int owner, int second, double margin) {
        public static final Claim NONE = new Claim(-1, -1, Double.POSITIVE_INFINITY);
        public static final Claim CULT_LAND = new Claim(CULT, -1, Double.POSITIVE_INFINITY);

        public boolean owned() {
            return owner >= 0 && owner < CULT;
        }

        public boolean cult() {
            return owner == CULT;
        }

        /** Owned, with a second claimant closer than {@link #BORDER}. */
        public boolean border() {
            return owned() && second >= 0 && margin < BORDER;
        }

        public String sect() {
            return owned() ? SectSeatSites.SECTS.get(owner) : null;
        }

        /** Is this the front between these two, in either order. */
        public boolean front(int a, int b) {
            return border() && (owner == a && second == b || owner == b && second == a);
        }

        /** Bandit multiplier for this point. */
        public double bandits() {
            if (!owned()) return BANDITS_UNOWNED;
            return border() ? BANDITS_BORDER : BANDITS_INSIDE;
        }
    }

    /** What a column's ground costs a sect to cross. */
    @FunctionalInterface
    public interface Biomes {
        double factor(int sect, int x, int z);

        /** Every sect's factor for one column. */
        default void factors(int x, int z, double[] out) {
            for (int i = 0; i < out.length; i++) out[i] = factor(i, x, z);
        }

        /** Uniform ground, for tests and for maps drawn without a generator. */
        Biomes FLAT = (sect, x, z) -> 1;
    }

    /** A seat's starting offset, deterministic in the seed, within {@code ±JITTER}. */
    static double weight(long seed, int i) {
        // Mixes the seed and the seat index through a 64-bit finalizer; the top 53 bits become a
        // double in [0, 1), mapped to [-1, 1) and scaled by JITTER, so the same seed always gives
        // a seat the same offset.
        long h = seed ^ 0x7e8817021a5eedL ^ (i + 1) * -7046029254386353131L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= (h >>> 31);
        return ((h >>> 11) / (double) (1L << 53) * 2 - 1) * JITTER;
    }

    /** Hashed lattice value in [-1, 1]. */
    private static double lattice(long seed, int x, int z) {
        // Same finalizer as weight, keyed on the lattice corner, so a given seed and corner always
        // yield the same value.
        long h = seed ^ x * -7046029254386353131L ^ z * -4417276706812531889L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= (h >>> 31);
        return (h >>> 11) / (double) (1L << 53) * 2 - 1;
    }

    /** Value noise at {@code (x, z)}, range [-1,1], with a quintic fade on each fraction. */
    static double noise(long seed, double x, double z) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = x - ix, fz = z - iz;
        // Quintic fade 6t^5 - 15t^4 + 10t^3: 0 at t = 0, 1 at t = 1, with zero slope and curvature
        // at both ends, so cells join without visible creases.
        double u = fx * fx * fx * (fx * (fx * 6 - 15) + 10);
        double v = fz * fz * fz * (fz * (fz * 6 - 15) + 10);
        double a = lattice(seed, ix, iz), b = lattice(seed, ix + 1, iz),
               c = lattice(seed, ix, iz + 1), d = lattice(seed, ix + 1, iz + 1);
        return (a + (b - a) * u) * (1 - v) + (c + (d - c) * u) * v;
    }

    /** The warped position at which a claim is read. */
    static double warpX(long seed, double x, double z) {
        // Each axis and octave uses its own seed, so the X and Z shifts are independent; the far
        // octave moves by up to WARP_FAR, the near one by up to 36 blocks.
        return x + WARP_FAR * noise(seed ^ 0x51a7e1L, x / WARP_FAR_SCALE, z / WARP_FAR_SCALE)
                 + WARP_NEAR * noise(seed ^ 0x51a7e2L, x / WARP_NEAR_SCALE, z / WARP_NEAR_SCALE);
    }

    static double warpZ(long seed, double x, double z) {
        return z + WARP_FAR * noise(seed ^ 0x51a7e3L, x / WARP_FAR_SCALE, z / WARP_FAR_SCALE)
                 + WARP_NEAR * noise(seed ^ 0x51a7e4L, x / WARP_NEAR_SCALE, z / WARP_NEAR_SCALE);
    }

    /** The cult's land: never near a seat, always inside the cult radius, and out to a
     *  noisy fringe beyond it. */
    public static boolean cultLand(long seed, double x, double z) {
        for (int[] s : SectSeatSites.positions(seed)) {
            double dx = x - s[0], dz = z - s[1];
            // Anything within 440 blocks of any seat is never cult land, however close the cult
            // centre lies.
            if (dx * dx + dz * dz <= 440.0 * 440.0) return false;
        }
        double d = CultTerritory.distance(seed, x, z);
        if (d <= CultTerritory.RADIUS) return true;
        // Past RADIUS + CULT_FRINGE the noise can't help, so it is skipped.
        if (d > CultTerritory.RADIUS + CULT_FRINGE) return false;
        // The fringe's thickness varies with two octaves of noise.
        double n = 0.65 * noise(seed ^ 0xc017L, x / 520, z / 520)
                 + 0.35 * noise(seed ^ 0xc018L, x / 170, z / 170);
        // With n in [-1, 1], the edge lies between RADIUS and RADIUS + CULT_FRINGE, at RADIUS +
        // CULT_FRINGE / 2 when n is 0.
        return d <= CultTerritory.RADIUS
                + CULT_FRINGE * (0.5 + 0.5 * n);
    }

    /** How far past its radius the cult's land may reach. */
    public static final double CULT_FRINGE = WorldScale.of(320);
    /** Owner index of cult land. */
    public static final int CULT = 7;

    /** Every seat's cost field, row-major over a cell grid, {@code NaN} where unreached. */
    static final class Field {
        final int ox, oz, w, h;
        final float[][] cost;

        Field(int ox, int oz, int w, int h, float[][] cost) {
            this.ox = ox; this.oz = oz; this.w = w; this.h = h; this.cost = cost;
        }

        /** Bilinear between the cell centres around {@code (x, z)}. Off the grid or
         *  unreached counts as {@link #FAR}. */
        double at(int s, double x, double z) {
            // Subtracting 0.5 puts the origin on cell centres, so a point at a centre reads that
            // cell's cost exactly.
            double gx = (x - ox) / (double) CELL - 0.5, gz = (z - oz) / (double) CELL - 0.5;
            int i = (int) Math.floor(gx), j = (int) Math.floor(gz);
            double fx = gx - i, fz = gz - j;
            double a = cell(s, i, j), b = cell(s, i + 1, j),
                   c = cell(s, i, j + 1), d = cell(s, i + 1, j + 1);
            return (a + (b - a) * fx) * (1 - fz) + (c + (d - c) * fx) * fz;
        }

        private double cell(int s, int i, int j) {
            if (i < 0 || j < 0 || i >= w || j >= h) return FAR;
            float v = cost[s][j * w + i];
            return Float.isNaN(v) ? FAR : v;
        }
    }

    /** Cost read for unreached or off-grid cells. */
    private static final double FAR = REACH * 2;
    /** Cost at which the flood stops. */
    private static final double SPREAD = REACH + BORDER + 960;

    private static final Map<Biomes, Map<Long, Field>> FIELDS =
            new WeakHashMap<>();
    /** The cost field for a seed and sampler, built on first use and cached, weakly
     *  keyed by the sampler. */
    static Field field(long seed, Biomes biomes) {
        // All reads and writes of the cache are held under one lock, since the inner maps are
        // plain HashMaps.
        synchronized (FIELDS) {
            Map<Long, Field> bySeed = FIELDS.computeIfAbsent(biomes, b -> new HashMap<>());
            Field f = bySeed.get(seed);
            if (f == null) {
                // At most four seeds are kept per sampler; the fifth clears the rest instead of
                // evicting one.
                if (bySeed.size() >= 4) bySeed.clear();
                bySeed.put(seed, f = build(seed, biomes));
            }
            return f;
        }
    }

    /** Floods each seat's cost field with Dijkstra over the cell grid, using straight,
     *  diagonal and knight moves. */
    static Field build(long seed, Biomes biomes) {
        int[][] seats = SectSeatSites.positions(seed);
        int n = seats.length;
        // The grid spans SPREAD / HOME around each seat, the farthest the cheapest ground (factor
        // HOME) can carry the flood, plus a cell of slack.
        int reach = (int) Math.ceil(SPREAD / HOME) + CELL;
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE,
            maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int[] s : seats) {
            minX = Math.min(minX, s[0] - reach); minZ = Math.min(minZ, s[1] - reach);
            maxX = Math.max(maxX, s[0] + reach); maxZ = Math.max(maxZ, s[1] + reach);
        }
        // Grid aligned to multiples of CELL.
        int ox = Math.floorDiv(minX, CELL) * CELL, oz = Math.floorDiv(minZ, CELL) * CELL;
        // For example, minX = -5000 gives ox = -5056; w counts cells from ox up to and including
        // maxX's cell.
        int w = Math.floorDiv(maxX - ox, CELL)  + 1, h = Math.floorDiv(maxZ - oz, CELL) + 1;
        // Ground factors are sampled once per cell and shared between seats.
        int cells = w * h;
        float[][] factor = new float[n][cells];
        boolean[] sampled = new boolean[cells];
        // Cult land per cell: 0 not yet asked, 1 no, 2 yes.
        byte[] cult = new byte[cells];
        double[] tmp = new double[n];
        // Min-heap of cell index by cost, in two parallel arrays.
        float[][] cost = new float[n][cells];
        // Lazy deletion pushes a cell again whenever its cost drops, so the heap can outgrow the
        // cell count; it is doubled when full.
        int[] heapIdx = new int[cells * 2 + 16];
        float[] heapKey = new float[cells * 2 + 16];

        // Four straight moves, four diagonal, then eight knight moves.
        int[] dx = {1, -1, 0, 0, 1, 1, -1, -1, 2, 2, -2, -2, 1, 1, -1, -1};
        int[] dz = {0, 0, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 2, -2, 2, -2};
        double diag = CELL * Math.sqrt(2), knight = CELL * Math.sqrt(5);
        for (int s = 0; s < n; s++) {
            float[] c = cost[s];
            Arrays.fill(c, Float.NaN);
            boolean[] done = new boolean[cells];
            int si = Math.floorDiv(seats[s][0] - ox, CELL), sj = Math.floorDiv(seats[s][1] - oz, CELL);
            int size = 0;
            // The offset is subtracted, so a positive weight lets a seat start below zero and
            // reach farther.
            float start = (float) -weight(seed, s);
            // The seat's cell and its eight neighbours start at the seat's offset, the
            // neighbours plus half a step at home cost.
            for (int k = -1; k < 8; k++) {
                int i = k < 0 ? si : si + dx[k], j = k < 0 ? sj : sj + dz[k];
                int idx = j * w + i;
                float v = start + (float) (k < 0 ? 0.0 : (k < 4 ? CELL : diag) * HOME * 0.5);
                // The !(<=) form also replaces a NaN already stored.
                if (Float.isNaN(c[idx]) || !(c[idx] <= v)) {
                    c[idx] = v;
                    size = push(heapIdx, heapKey, size, idx, v);
                }
            }
            while (size > 0) {
                int idx = heapIdx[0];
                float key = heapKey[0];
                size = pop(heapIdx, heapKey, size);
                // Skips entries already settled or superseded by a cheaper push.
                if (done[idx] || key > c[idx]) continue;
                done[idx] = true;
                // Entries pop in rising cost order, so once one exceeds SPREAD every later one
                // does too.
                if (key > SPREAD) break;
                int i = idx % w, j = idx / w;
                int bx = ox + i * CELL + CELL / 2, bz = oz + j * CELL + CELL / 2;
                // Cult land stops the flood.
                if (isCult(seed, cult, idx, bx, bz)) continue;
                double fa = sample(seed, biomes, factor, sampled, tmp, idx, bx, bz, seats)[s];
                for (int k = 0; k < 16; k++) {
                    int ni = i + dx[k], nj = j + dz[k];
                    if (ni < 0 || nj < 0 || ni >= w || nj >= h) continue;
                    int nidx = nj * w + ni;
                    if (done[nidx]) continue;
                    double fb = sample(seed, biomes, factor, sampled, tmp, nidx, ox + ni * CELL + CELL / 2, oz + nj * CELL + CELL / 2, seats)[s];
                    double len = k < 4 ? CELL : k < 8 ? diag : knight;
                    if (k >= 8) {
                        // A knight move also pays for the worse of the two cells it passes between.
                        int si2 = i + dx[k] / 2, sj2 = j + dz[k] / 2;
                        int ti = i + dx[k] - dx[k] / 2, tj = j + dz[k] - dz[k] / 2;
                        fb = Math.max(fb, Math.max(
                            peek(seed, biomes, factor, sampled, tmp, sj2 * w + si2, ox + si2 * CELL + CELL / 2, oz + sj2 * CELL + CELL / 2, seats, s),
                            peek(seed, biomes, factor, sampled, tmp, tj * w + ti, ox + ti * CELL + CELL / 2, oz + tj * CELL + CELL / 2, seats, s)));
                    }
                    // Edge cost is its length times the mean of the two cells' factors; a straight
                    // step across two cells of factor 1 costs 64.
                    float v = (float) (key + len * (fa + fb) * 0.5);
                    if (Float.isNaN(c[nidx]) || v < c[nidx]) {
                        c[nidx] = v;
                        if (size + 1 >= heapIdx.length) {
                            heapIdx = Arrays.copyOf(heapIdx, heapIdx.length * 2);
                            heapKey = Arrays.copyOf(heapKey, heapKey.length * 2);
                        }
                        size = push(heapIdx, heapKey, size, nidx, v);
                    }
                }
            }
        }
        return new Field(ox, oz, w, h, cost);
    }

    /** Whether a cell's centre is cult land, asked once per cell. */
    private static boolean isCult(long seed, byte[] cult, int idx, int bx, int bz) {
        // The byte cache holds three states so each centre is tested at most once per build.
        if (cult[idx] == 0) cult[idx] = (byte) (cultLand(seed, bx, bz) ? 2 : 1);
        return cult[idx] == 2;
    }

    /** Every seat's ground factor for a cell, computed once and kept; returned in {@code tmp}. */
    private static double[] sample(
            long seed, Biomes biomes, float[][] factor, boolean[] sampled, double[] tmp,
            int idx, int bx, int bz, int[][] seats) {
        int n = factor.length;
        if (!sampled[idx]) {
            biomes.factors(bx, bz, tmp);
            for (int s = 0; s < n; s++) {
                // The shared noise is the same for every seat and could sit outside the loop; it
                // scales factors by 0.7 to 1.3.
                double rough = 1 + ROUGH * noise(seed ^ ROUGH_SEED, bx / ROUGH_SCALE, bz / ROUGH_SCALE);
                // Each seat gets its own noise on top of the shared one.
                double f = tmp[s] * rough * (1 + LEAN * noise(seed ^ ROUGH_SEED ^ (s + 1) * 7146057691288625177L, bx / LEAN_SCALE, bz / LEAN_SCALE));
                // Near its own seat a sect pays at most HOME; near any other seat at most 1.
                double off = Math.hypot(bx - seats[s][0], bz - seats[s][1]);
                // Within 504 blocks of its own seat a sect pays at most HOME; near a rival's seat
                // it pays at most 1, so seats are never walled in by water or peaks.
                if (off < 504.0) f = Math.min(f, HOME);
                else {
                    for (int[] o : seats) {
                        if (Math.hypot(bx - o[0], bz - o[1]) < 504.0) {
                            f = Math.min(f, 1);
                            break;
                        }
                    }
                }
                factor[s][idx] = (float) f;
            }
            sampled[idx] = true;
        }
        for (int s = 0; s < n; s++) tmp[s] = factor[s][idx];
        return tmp;
    }

    private static double peek(
            long seed, Biomes biomes, float[][] factor, boolean[] sampled, double[] tmp,
            int idx, int bx, int bz, int[][] seats, int s) {
        return sample(seed, biomes, factor, sampled, tmp, idx, bx, bz, seats)[s];
    }

    /** Pushes cell {@code v} with cost {@code k} onto the binary min-heap; returns the new size. */
    private static int push(int[] idx, float[] key, int size, int v, float k) {
        int i = size++;
        while (i > 0) {
            int p = (i - 1) >>> 1;
            // Sifts the new key up; ties stop early, keeping the heap a min-heap.
            if (key[p] <= k) break;
            idx[i] = idx[p]; key[i] = key[p]; i = p;
        }
        idx[i] = v; key[i] = k;
        return size;
    }

    /** Removes the heap's top; returns the new size. */
    private static int pop(int[] idx, float[] key, int size) {
        // The last element is moved into the root's place and sifted down.
        if (--size == 0) return 0;
        int v = idx[size];
        float next = key[size];
        int i = 0;
        while (true) {
            int l = 2 * i + 1;
            if (l >= size) break;
            int r = l + 1, m = r < size && key[r] < key[l] ? r : l;
            if (key[m] >= next) break;
            idx[i] = idx[m]; key[i] = key[m]; i = m;
        }
        idx[i] = v; key[i] = next;
        return size;
    }

    /** Which sect holds a point, and how contested. Second is {@code -1} when its cost
     *  is beyond {@code REACH + BORDER}. */
    public static Claim claim(long seed, int x, int z, Biomes biomes) {
        if (cultLand(seed, x, z)) return Claim.CULT_LAND;
        Field f = field(seed, biomes);
        double wx = warpX(seed, x, z), wz = warpZ(seed, x, z);
        int best = -1, second = -1;
        double bestCost = Double.POSITIVE_INFINITY, secondCost = Double.POSITIVE_INFINITY;
        // Picks the cheapest and second cheapest seats; ties go to the lower index.
        for (int i = 0; i < f.cost.length; i++) {
            double cost = f.at(i, wx, wz);
            if (cost < bestCost) {
                second = best; secondCost = bestCost;
                best = i; bestCost = cost;
            } else if (cost < secondCost) {
                second = i; secondCost = cost;
            }
        }
        // FAR for unreached cells keeps bestCost above REACH, so an unreached point is unowned.
        if (best < 0 || bestCost > REACH) return Claim.NONE;
        // margin is still the raw gap, and stays infinite when only one seat is finite.
        if (secondCost > REACH + BORDER) second = -1;
        return new Claim(best, second, secondCost - bestCost);
    }

    /** Each sect's home biome tag, by sect index. */
    private static final TagKey<Biome>[] HOMES =
            SectSeatSites.SECTS.stream()
                    .map(s -> TagKey.<Biome>create(Registries.BIOME,
                            Identifier.fromNamespaceAndPath("murimcraft", "has_structure/" + s)))
                    .toArray(TagKey[]::new);

    /** Sampling step, in blocks, along the line between two seats. */
    public static final int FRONT_STEP = 16;

    /** When set, answers every live claim and front instead of the field. */
    public static volatile BiFunction<Integer, Integer, Claim> testClaims;
    /** Size of the per-chunk claim cache. */
    private static final int MEMO = 1 << 14;

    /** Bandit multiplier at a position; 1 outside a seated overworld. */
    public static double bandits(ServerLevel level, BlockPos at) {
        if (level.dimension() != Level.OVERWORLD || !SeatGrounds.seatsIn(level)) return 1;
        return at(level, at.getX(), at.getZ()).bandits();
    }

    /** Where two sects meet on the straight line between their seats: the middle of the
     *  stretch of that line that lies on their common front. Null if there is none. */
    public static int[] front(long seed, int a, int b, BiFunction<Integer, Integer, Claim> claims) {
        if (a < 0 || b < 0 || a == b) return null;
        int[][] seats = SectSeatSites.positions(seed);
        if (a >= seats.length || b >= seats.length) return null;
        double ax = seats[a][0], az = seats[a][1];
        double dx = seats[b][0] - ax, dz = seats[b][1] - az;
        // One sample every 16 blocks, and at least the two seats themselves.
        int steps = Math.max(1, (int) (Math.hypot(dx, dz) / FRONT_STEP));
        int first = -1, last = -1;
        for (int k = 0; k <= steps; k++) {
            int x = (int) Math.round(ax + dx * k / steps);
            int z = (int) Math.round(az + dz * k / steps);
            if (claims.apply(x, z).front(a, b)) {
                if (first < 0) first = k;
                last = k;
            }
        }
        if (first < 0) return null;
        // Takes the middle of the first and last front hits; gaps between them are ignored.
        double t = (first + last) / 2.0 / steps;
        return new int[] {(int) Math.round(ax + dx * t), (int) Math.round(az + dz * t)};
    }

    /** The front from the live field, or from {@link #testClaims} if set. Null where the
     *  world is not seated. */
    public static int[] front(ServerLevel level, int a, int b) {
        // Reads the field once, so a concurrent change can't split the check and the use.
        var test = testClaims;
        if (test != null) return front(level.getSeed(), a, b, test);
        if (level.dimension() != Level.OVERWORLD || !SeatGrounds.seatsIn(level)) return null;
        return front(level.getSeed(), a, b, (x, z) -> at(level, x, z));
    }

    /** The claim to rule by, from {@link #testClaims} if set. {@code NONE} where the world
     *  is not seated. */
    public static Claim live(ServerLevel level, int x, int z) {
        var test = testClaims;
        if (test != null) return test.apply(x, z);
        if (level.dimension() != Level.OVERWORLD || !SeatGrounds.seatsIn(level)) return Claim.NONE;
        return at(level, x, z);
    }

    /** Does this world seat its sects at all. */
    public static boolean seated(ServerLevel level) {
        return level.dimension() == Level.OVERWORLD && SeatGrounds.seatsIn(level);
    }

    /** The owning sect's resource id, or null where no sect owns the place. */
    public static String sectId(ServerLevel level, int x, int z) {
        Claim c = live(level, x, z);
        return c.owned() ? "murimcraft:" + c.sect() : null;
    }

    private static final long[] KEYS = new long[MEMO];
    private static final Claim[] VALUES = new Claim[MEMO];

    public static Claim at(ServerLevel level, int x, int z) {
        if (level.dimension() != Level.OVERWORLD) return Claim.NONE;
        // Uses the generator's own biome source and random state.
        ServerChunkCache source = level.getChunkSource();
        return at(level.getSeed(), source.getGenerator().getBiomeSource(), source.randomState(), x, z);
    }

    /** The claim of a chunk, read at its centre and cached. */
    public static Claim at(long seed, BiomeSource biomes, RandomState random, int x, int z) {
        int cx = x >> 4, cz = z >> 4;
        // The +1 keeps the key of seed 0 at chunk (0, 0) off zero, the value of unfilled slots.
        long key = seed * 31L + (((long) cx << 32) ^ (cz & 0xffffffffL)) + 1;
        // Fibonacci hashing: the top 14 bits of the product give a slot in the 1 << 14 table.
        int slot = (int) ((key * -7046029254386353131L) >>> (64 - 14));
        synchronized (KEYS) {
            // A collision simply overwrites the slot, so the cache is direct-mapped with no
            // chaining.
            if (KEYS[slot] == key && VALUES[slot] != null) return VALUES[slot];
        }
        // The whole chunk takes the claim at its centre block.
        Claim c = claim(seed, (cx << 4) + 8, (cz << 4) + 8, biomes(biomes, random));
        synchronized (KEYS) { KEYS[slot] = key; VALUES[slot] = c; }
        return c;
    }

    /** One sampler per source and random state, so the field cache, which is keyed by
     *  sampler identity, is shared. */
    private static final Map<RandomState, Map<BiomeSource, Biomes>> LIVE =
            new WeakHashMap<>();

    public static Biomes biomes(BiomeSource source, RandomState random) {
        synchronized (LIVE) {
            // Keyed weakly on both parts; reusing one Live per pair keeps the FIELDS entry, keyed
            // by identity, from being built again.
            return LIVE.computeIfAbsent(random, r -> new WeakHashMap<>())
                    .computeIfAbsent(source, s -> new Live(new WeakReference<>(s), new WeakReference<>(random)));
        }
    }

    private record Live(WeakReference<BiomeSource> source, WeakReference<RandomState> random) implements Biomes {
        // Biomes are read at y = 64.
        private Holder<Biome> biome(int x, int z) {
            // A new uncached resolver on every call; biomes are read at quart resolution at y =
            // 64, ignoring surface height.
            return source.get().createUncachedResolver(random.get())
                    .getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(64), QuartPos.fromBlock(z));
        }

        @Override
        public double factor(int sect, int x, int z) {
            return terrain(biome(x, z), sect);
        }

        /** Resolves the column's biome once and prices it for every sect. */
        @Override
        public void factors(int x, int z, double[] out) {
            Holder<Biome> b = biome(x, z);
            double f = base(b);
            for (int i = 0; i < out.length; i++) out[i] = home(b, i, f);
        }
    }

    /** A biome's cost factor for a sect: its base cost, capped and discounted on the
     *  sect's home biomes. */
    static double terrain(Holder<Biome> b, int sect) {
        return home(b, sect, base(b));
    }

    private static double home(Holder<Biome> b, int sect, double f) {
        // Home biomes cost HOME times the base capped at 1, so a home river still costs 0.8.
        if (b.is(HOMES[sect])) return HOME * Math.min(f, 1);
        return f;
    }

    private static double base(Holder<Biome> b) {
        // Order matters: deep oceans also carry the ocean tag, so deep ocean is checked first.
        if (b.is(BiomeTags.IS_DEEP_OCEAN)) return DEEP_SEA;
        if (b.is(BiomeTags.IS_OCEAN)) return SEA;
        if (b.is(BiomeTags.IS_RIVER)) return WATER;
        if (b.is(net.minecraft.world.level.biome.Biomes.JAGGED_PEAKS)
                || b.is(net.minecraft.world.level.biome.Biomes.FROZEN_PEAKS)
                || b.is(net.minecraft.world.level.biome.Biomes.STONY_PEAKS)) return 3;
        if (b.is(net.minecraft.world.level.biome.Biomes.SNOWY_SLOPES)
                || b.is(net.minecraft.world.level.biome.Biomes.GROVE)) return 1.9;
        if (b.is(BiomeTags.IS_HILL)) return 1.6;
        if (b.is(net.minecraft.world.level.biome.Biomes.SWAMP)
                || b.is(net.minecraft.world.level.biome.Biomes.MANGROVE_SWAMP)) return 1.6;
        if (b.is(BiomeTags.IS_JUNGLE) || b.is(BiomeTags.IS_BADLANDS)) return 1.4;
        if (b.is(net.minecraft.world.level.biome.Biomes.DESERT) || b.is(BiomeTags.IS_BEACH)) return 1.25;
        return 1;
    }
}
