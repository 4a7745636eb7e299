/*
 * Builds and caches a city layout as a 489 by 489 byte grid of cell kinds, plus side tables of
 * street, lot, district and ward ids. The public of method keys a memo on the mixed city seed,
 * floor, style and radius; on a miss it calls build. build classifies every cell from the
 * CityOutline shape, then stamps towers, posterns, moat, muster barracks, early halls, drum
 * towers, gates, wall stairs and the keep, and hands the grid to CityWards and CityLots for wards,
 * districts, frames and lot packing. Raster is the mutable grid shared by all these steps. Its
 * summed-area tables are only as fresh as its last index() call, so build re-indexes before each
 * new round of placement checks. Seeker places modules by spiralling out from a target, and the
 * finished Layout answers per-cell queries in plan coordinates, which sit MARGIN cells inside the
 * grid.
 */
package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.faction.MurimAlliance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

/**
 * Plans a whole city on one byte grid of N x N cells at one cell per block,
 * with MARGIN cells of slack around the plan. Anything off the grid reads as
 * OUT, i.e. countryside.
 *
 * <p>Layouts are memoized per seed, origin, floor, style and radius.
 */
public final class CityPlanner {

    private CityPlanner() {
    }

    /**
     * Cell kinds stored in the grid. census sizes its array as MOAT + 1, so every kind value must
     * lie between 0 and MOAT to be counted.
     */
    public static final byte OUT = 0;
    public static final byte WALL = 1;
    public static final byte TOWER = 2;
    public static final byte GATE = 3;
    public static final byte STREET = 4;
    public static final byte LANE = 5;
    public static final byte PLAZA = 6;
    public static final byte COURT = 7;
    public static final byte INNER = 8;
    public static final byte WARD = 9;
    public static final byte LOT = 10;
    public static final byte YARD = 11;
    public static final byte PATH = 12;
    public static final byte AVENUE = 13;
    public static final byte BASTION = 14;
    public static final byte OUTWORK = 15;
    public static final byte WARD_WALL = 16;
    public static final byte RESERVED = 17; // ward reserved around a placed module; becomes YARD
    public static final byte STAIRS = 18; // stairs up the inside of the wall
    public static final byte DRILL = 19;   // drill yard floor
    public static final byte ARCH = 20;    // arch cell in a drill yard wall
    public static final byte POSTERN = 21; // postern passage through the wall
    public static final byte MOAT = 22;    // moat water
    /**
     * MARGIN shifts plan coordinates onto the grid: plan cell (rx, rz) is grid index (rz + 36) * N
     * + rx + 36. N is the 417-cell plan plus a margin on both sides, 417 + 2 * 36 = 489, so the
     * plan centre 208 lands on grid column 244, the grid's middle.
     */
    public static final int MARGIN = 36;
    public static final int N = 489;
    /**
     * classify calls a point WALL when it is less than THICK from the curtain edge and STREET when
     * less than 10; AVENUE_HALF makes the central cross 9 cells wide (|x| or |z| up to 4).
     */
    public static final int THICK = 5;
    public static final int WALL_STREET = 5;
    public static final int AVENUE_HALF = 4;
    public static final int WALK = 7;
    /**
     * A drum tower needs a 15 by 15 square of WARD (half plus one each way) and stamps a 13 by 13
     * TOWER footprint; LOU_PAVILION is the pavilion of the four inner corner towers.
     */
    public static final int DRUM_HALF = 6;
    public static final int DRUM_PAVILION = 7;
    public static final int LOU_PAVILION = 8;

    /**
     * A tower centre in plan cells, with its footprint half-size, pavilion height and storey
     * count; build gives outline towers one storey, and inner corner and drum towers two.
     */
    public record Tower(int x, int z, int half, int pavilion, int storeys) {

        public Tower(int x, int z, int half, int pavilion) {
            this(x, z, half, pavilion, 1);
        }

        /**
         * Returns a height built on a base of 10. With no pavilion it is 12. One storey adds
         * pavilion + 1 and a roof of half1 + 2 + 1, where half1 is half - 2 but at least 1. A
         * second storey starts two above the first pavilion, is one shorter, and has a roof one
         * narrower. Example for a corner tower with half 4, pavilion 8 and two storeys: half1 2,
         * base2 20, half2 1, so 20 + 7 + 1 + 3 + 1 = 32. With one storey it would be 10 + 8 + 1 +
         * 4 + 1 = 24.
         */
        public int top() {
            int platform = 10;
            if (pavilion <= 0) return platform + 2;

            int half1 = Math.max(1, half - 2);
            if (storeys < 2) return platform + pavilion + 1 + (half1 + 2) + 1;

            int base2 = platform + pavilion + 2;
            int half2 = Math.max(1, half1 - 1);
            return base2 + (pavilion - 1) + 1 + (half2 + 2) + 1;
        }
    }

    /**
     * The finished plan. cells is the grid left by build, and ids, wardOf and steps are
     * grid-indexed side tables read through the methods below. Each method maps plan coordinates
     * by adding MARGIN and answers a neutral value off the grid.
     */
    public record Layout(CityOutline.Outline outline, byte[] cells,
                         List<CityLayout.Spec> specs, List<Tower> towers,
                         List<int[]> trees, long citySeed,
                         // Packed (cell index << 8) | (height | dir << 4), sorted by cell.
                         int[] steps,
                         boolean walled,
                         List<Street> streets, List<Ward> wards,
                         List<District> districts, List<Lot> lots,
                         // Low 12 bits: 0 none, 1..streets street id + 1, above
                         // that streets + lot id + 1; high 4 bits: district + 1.
                         short[] ids,
                         int radius,
                         List<CityGates.Postern> posterns,
                         short[] wardOf,
                         // Line index per street.
                         int[] line) {
        /** Packed stair step at a cell, or 0. */
        public int step(int rx, int rz) {
            // Binary search over steps, which are sorted by cell. The wanted cell index is shifted
            // into the same high bits, and each entry's low 8 bits are masked off before
            // comparing. On a match the low byte comes back: height 1 to 7, with direction 0 to 3
            // in bits 4 and 5, so at most 55. Example: grid cell 10 * 489 + 40 = 4930 is searched
            // as key 4930 << 8 = 1262080. The largest index, 239120, still fits in an int after
            // the shift.
            int ix = rx + MARGIN, iz = rz + MARGIN;
            if (ix < 0 || iz < 0 || ix >= N || iz >= N) return 0;
            int key = (iz * N + ix) << 8;
            int lo = 0, hi = steps.length - 1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                int k = steps[mid] & ~0xFF;
                if (k < key) lo = mid + 1;
                else if (k > key) hi = mid - 1;
                else return (byte) steps[mid];
            }
            return 0;
        }

        /** Cell kind at a cell; off the grid is countryside. */
        public byte at(int rx, int rz) {
            int ix = rx + MARGIN, iz = rz + MARGIN;
            if (ix < 0 || iz < 0 || ix >= N || iz >= N) return OUT;
            // Cells are stored row by row in z, so the index is iz * N + ix.
            return cells[iz * N + ix];
        }

        /** Street index at a cell, or -1. */
        public int streetAt(int rx, int rz) {
            int ix = rx + MARGIN, iz = rz + MARGIN;
            if (ix < 0 || iz < 0 || ix >= N || iz >= N) return -1;
            // In the low 12 bits, 0 means nothing and 1 up to the street count name a street as id
            // + 1. Larger values belong to lots and read as -1 here.
            int v = ids[iz * N + ix] & 0xFFF;
            return v == 0 || v > streets.size() ? -1 : v - 1;
        }

        /** Lot index at a cell, or -1. */
        public int lotAt(int rx, int rz) {
            int ix = rx + MARGIN, iz = rz + MARGIN;
            if (ix < 0 || iz < 0 || ix >= N || iz >= N) return -1;
            int v = ids[iz * N + ix] & 0xFFF;
            // Lot values sit above the street ids, so the street count and one are subtracted:
            // with 30 streets, a stored 35 is lot 4. Values from 0 up to the street count give -1.
            return v <= streets.size() ? -1 : v - 1 - streets.size();
        }

        /** District at a cell, or null. */
        public CityDistrict districtAt(int rx, int rz) {
            int ix = rx + MARGIN, iz = rz + MARGIN;
            if (ix < 0 || iz < 0 || ix >= N || iz >= N) return null;
            // A district number in bits 12 to 15 can make the short negative; the & 0xF after the
            // shift drops the sign-extension bits. 0 means none, otherwise the value is the
            // CityDistrict ordinal plus one.
            int d = ids[iz * N + ix] >> 12 & 0xF;
            return d == 0 ? null : CityDistrict.values()[d - 1];
        }

        public int wardOf(int rx, int rz) {
            int ix = rx + MARGIN, iz = rz + MARGIN;
            // Reads the ward table as unsigned 16-bit. Off-grid cells and a null table both give
            // 0.
            if (wardOf == null || ix < 0 || iz < 0 || ix >= N || iz >= N) return 0;
            return wardOf[iz * N + ix] & 0xFFFF;
        }

        /** The line a street belongs to; the street itself when there is no line table. */
        public int lineOf(int street) {
            // Out-of-range street indexes fall back to the street itself, with negative ones
            // clamped to 0.
            return line != null && street >= 0 && street < line.length ? line[street] : Math.max(street, 0);
        }
    }

    public record Street(int id, String kind, int x, int z, int w, int d) {}

    public record Ward(int id, int x, int z, int w, int d, int cells, CityDistrict district, int districtId,
            boolean walled) {}

    public record District(int id, CityDistrict type, List<Integer> wards) {}

    public record Lot(int id, int ward, CityDistrict district, int x, int z, int w, int d, int front, int street,
            String module, int rot) {}

    private static final Map<Long, Layout> MEMO = new ConcurrentHashMap<>();
    /** This thread's last build phase times, in ms. */
    static final ThreadLocal<long[]> PHASES = ThreadLocal.withInitial(() -> new long[6]);

    /** Seed of the city at a plan origin. */
    public static long mix(long seed, int x, int z) {
        // Mixes the world seed with a plan origin. A constant is added to the seed, then x and z
        // are each widened unsigned, multiplied by their own constant and xored in, with a
        // rotation after each. A final xor with the value shifted right by 33 spreads high bits
        // into the low ones. The result is the per-city seed and also the base of the memo key.
        long h = seed + -7046029254386353131L;
        h ^= Integer.toUnsignedLong(x) * -4658895280553007687L;
        h = Long.rotateLeft(h, 31);
        h ^= Integer.toUnsignedLong(z) * -7723592293110705685L;
        h = Long.rotateLeft(h, 27);
        return h ^ (h >>> 33);
    }

    /** Architectural accent of a city, 0-2. */
    public static int accent(long citySeed) {
        // floorMod keeps the result in 0 to 2 even when the hash is negative.
        return (int) Math.floorMod(CityOutline.hash(citySeed, 9), 3L);
    }

    public static Layout of(long seed, CityLayout.Plan plan, Map<String, CityLayout.Module> modules) {
        return of(seed, plan, modules, CityStyle.CULT);
    }

    public static Layout of(long seed, CityLayout.Plan plan, Map<String, CityLayout.Module> modules, CityStyle style) {
        // The key folds the floor, style ordinal and radius into the city seed, each times its own
        // constant, so changing any of them gives a different entry. The module map is not part of
        // the key, so a cached layout is returned whatever map is passed.
        long key = mix(seed, plan.originX(), plan.originZ())
                ^ plan.floors()[0] * -7046029254386353131L
                ^ style.ordinal() * -2960836687051489901L
                ^ plan.radius() * -4417276706812531889L;
        Layout hit = MEMO.get(key);
        if (hit != null) return hit;
        long began = System.nanoTime();
        Layout built = build(seed, plan, modules, style);
        long ms = (System.nanoTime() - began) / 1_000_000L;
        // Builds taking 20 ms or more are logged with the world centre (origin + 208) and this
        // thread's PHASES, which build has just filled on the same thread.
        if (ms >= 20L) {
            LoggerFactory.getLogger(CityPlanner.class).info(
                    "City plan: {} r={} at {},{} in {} ms ({} modules, {} lots; phases {})",
                    built.outline().kind(), plan.radius(),
                    plan.originX() + 208, plan.originZ() + 208, ms,
                    built.specs().size(), built.lots().size(), Arrays.toString(PHASES.get()));
        }
        // Crude bound on the memo: start over once it grows past 16 layouts.
        if (MEMO.size() > 16) MEMO.clear();
        // Two threads may build the same key at once; putIfAbsent keeps the first layout stored,
        // and both callers return that one.
        Layout prev = MEMO.putIfAbsent(key, built);
        return prev != null ? prev : built;
    }

    /** The working grid, with summed-area tables rebuilt by {@link #index()}. */
    static final class Raster {
        /**
         * c holds the cell kinds. sat counts non-WARD cells and lots counts LOT or GATE cells,
         * both as (N + 1) by (N + 1) prefix sums with a zero first row and column. set does not
         * touch them, so they describe the grid as of the last index call.
         */
        final byte[] c = new byte[N * N];
        int[] sat, lots;

        byte get(int rx, int rz) {
            int ix = rx + MARGIN, iz = rz + MARGIN;
            return ix < 0 || iz < 0 || ix >= N || iz >= N ? OUT : c[iz * N + ix];
        }

        void set(int rx, int rz, byte v) {
            int ix = rx + MARGIN, iz = rz + MARGIN;
            // Writes off the grid are dropped, so footprints that overhang the margin are clipped.
            if (ix >= 0 && iz >= 0 && ix < N && iz < N) c[iz * N + ix] = v;
        }

        void index() {
            sat = new int[(N + 1) * (N + 1)];
            lots = new int[(N + 1) * (N + 1)];
            // Each row keeps running counts across x and adds the table entry from the row above.
            // That leaves at (z + 1, x + 1) the count over every cell with smaller or equal x and
            // z.
            for (int z = 0; z < N; z++) {
                int row = 0, lot = 0;
                for (int x = 0; x < N; x++) {
                    byte k = c[z * N + x];
                    row += k == WARD ? 0 : 1;
                    lot += k == LOT || k == GATE ? 1 : 0;
                    sat[(z + 1) * (N + 1) + x + 1] = sat[z * (N + 1) + x + 1] + row;
                    lots[(z + 1) * (N + 1) + x + 1] = lots[z * (N + 1) + x + 1] + lot;
                }
            }
        }

        /** Whether the rectangle is all WARD cells. */
        boolean free(int rx, int rz, int w, int d) {
            return sum(sat, rx, rz, w, d) == 0;
        }

        /** Whether the rectangle holds no LOT or GATE cell. */
        boolean unbuilt(int rx, int rz, int w, int d) {
            return sum(lots, rx, rz, w, d) == 0;
        }

        private int sum(int[] t, int rx, int rz, int w, int d) {
            int x0 = rx + MARGIN, z0 = rz + MARGIN, x1 = x0 + w, z1 = z0 + d;
            // A rectangle reaching off the grid reports 1, so free and unbuilt both answer false
            // for it.
            if (x0 < 0 || z0 < 0 || x1 > N || z1 > N) return 1;
            // Inclusion-exclusion over the four corners: for a 3 by 2 box at grid (x0, z0) this is
            // T[z0+2][x0+3] - T[z0][x0+3] - T[z0+2][x0] + T[z0][x0].
            return t[z1 * (N + 1) + x1] - t[z0 * (N + 1) + x1]
                    - t[z1 * (N + 1) + x0] + t[z0 * (N + 1) + x0];
        }
    }

    /** Side the barracks muster on: the site's outward side, else one from the city hash. */
    public static int barracksGate(long seed, CityLayout.Plan plan) {
        // A known site gives its outward side directly; a negative answer falls through to the
        // hash. The hash residue mod 4 is then shifted by 2, so a residue of 3 gives side (3 + 2)
        // % 4 = 1.
        int outward = CitySites.outwardSide(seed, plan.originX() + 208, plan.originZ() + 208);
        if (outward >= 0) return outward;
        long city = mix(seed, plan.originX(), plan.originZ());
        return ((int) Math.floorMod(CityOutline.hash(city, 3), 4L) + 2) % 4;
    }

    static Layout build(long seed, CityLayout.Plan plan, Map<String, CityLayout.Module> modules) {
        return build(seed, plan, modules, CityStyle.CULT);
    }

    /**
     * Runs the whole plan in a fixed order, because each step reads the cells the earlier ones
     * wrote. The order is: classification and base streets, towers and smoothing, posterns then
     * moat, muster barracks and early halls, the ward grid, drum towers, gates, stairs and keep,
     * wards and districts, the ALLIANCE buildings, frames and lots. Finally any leftover ward
     * becomes yard.
     */
    static Layout build(long seed, CityLayout.Plan plan, Map<String, CityLayout.Module> modules, CityStyle style) {
        long city = mix(seed, plan.originX(), plan.originZ());
        int radius = plan.radius();
        long[] phase = PHASES.get();
        long t0 = System.nanoTime();
        CityOutline.Outline o = CityOutline.of(city, kindFor(seed, plan, city), radius);
        Raster r = new Raster();
        int c = 208;
        // scale stretches the muster, quarter and drum offsets with the radius, measured against
        // 96. Radius 96 gives a muster 66 out and 30 aside, quarter points at 62 and drums at 52;
        // radius 192 doubles each.
        double scale = radius / 96.0;
        int floor = plan.floors()[0];
        CityStylePack pack = CityStylePack.of(style);
        CityWards wards = new CityWards(r, city, pack, modules, floor, radius);
        // Every grid cell is classified relative to the centre at plan cell 208, and CityWards
        // sees each cell as it is set.
        for (int rz = -MARGIN; rz < N - MARGIN; rz++)
            for (int rx = -MARGIN; rx < N - MARGIN; rx++) {
                byte k = classify(o, rx - c, rz - c);
                r.set(rx, rz, k);
                wards.baseStreet(rx, rz, k, o);
            }
        wards.baseStreets();

        // Outline towers, then four two-storey corner towers on the inner wall.
        ArrayList<Tower> towers = new ArrayList<>();
        ArrayList<CityOutline.Tower> inner = new ArrayList<>(o.towers());
        // Corner towers sit on the diagonals. With innerHalf 40, a square inner wall puts them at
        // 38 on each axis, and an octagonal one at 38 / 1.4142, about 26.87, which rounds to 27.
        int ih = o.innerHalf() - 2;
        double diag = o.innerOctagon() ? (o.innerHalf() - 2) / 1.4142 : ih;
        int outerTowers = inner.size();
        for (int[] q : new int[][] {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}})
            inner.add(new CityOutline.Tower(q[0] * diag, q[1] * diag, 4, LOU_PAVILION));
        for (int ti = 0; ti < inner.size(); ti++) {
            CityOutline.Tower t = inner.get(ti);
            int tx = (int) Math.round(t.x()) + c;
            int tz = (int) Math.round(t.z()) + c;
            // Entries after the outline's own towers are the four corner towers, and they get two
            // storeys.
            towers.add(new Tower(tx, tz, t.half(), t.pavilion(), ti >= outerTowers ? 2 : 1));
            for (int dz = -t.half(); dz <= t.half(); dz++)
                for (int dx = -t.half(); dx <= t.half(); dx++) {
                    // The footprint only overwrites wall, street, court, inner, outwork, bastion
                    // and open ground; WARD and AVENUE cells under it keep their kind.
                    byte k = r.get(tx + dx, tz + dz);
                    if (k == OUT || k == WALL || k == BASTION || k == STREET || k == OUTWORK || k == INNER
                            || k == COURT) r.set(tx + dx, tz + dz, TOWER);
                }
        }
        // Smoothing runs after the towers, so their squares count as masonry.
        smooth(r);
        List<CityGates.Postern> posterns = CityGates.of(o, city, radius);
        // Posterns are cut before the moat: their approach turns OUT into STREET, and the moat
        // only floods OUT cells.
        for (CityGates.Postern p : posterns) postern(r, wards, p);
        moat(r, o, posterns, radius);

        // Muster ground and barracks beside the muster gate.
        int muster = barracksGate(seed, plan);
        wards.muster = muster;
        int[] out = CityLayout.OUTWARD[muster];
        // hand, 1 or -1 from one hash bit, picks which side of the muster gate the ground lies on.
        int hand = (CityOutline.hash(city, 4) & 1L) == 0L ? 1 : -1;
        int musterOut = (int) Math.round(66.0 * scale);
        int musterSide = (int) Math.round(30.0 * scale);
        int quarterAt = (int) Math.round(62.0 * scale);
        // whole collects {x, z, size} keep-out points. The drum tower search below rejects any
        // spot within 28 cells of one of them on both axes.
        wards.whole.add(new int[] {c + out[0] * musterOut - out[1] * musterSide * hand,
                c + out[1] * musterOut + out[0] * musterSide * hand, 36});
        if (style == CityStyle.ALLIANCE) {
            for (int[] q : QUARTERS) wards.whole.add(new int[] {c + q[0] * quarterAt, c + q[1] * quarterAt, 40});
        }
        ArrayList<CityLayout.Spec> specs = new ArrayList<>();
        // The grid is indexed before the first Seeker, since free reads the summed table.
        r.index();
        Seeker early = new Seeker(r, modules, floor, specs);
        int[] muster0 = wards.whole.getFirst();
        // Each try is {hand, reach}: the chosen side at reach 34, then the other side, then both
        // again at 50.
        int[][] tries = {{hand, 34}, {-hand, 34}, {hand, 50}, {-hand, 50}};
        for (int[] t : tries) {
            int px = c + out[0] * musterOut - out[1] * musterSide * t[0];
            int pz = c + out[1] * musterOut + out[0] * musterSide * t[0];
            if (early.seek(pack.module("barracks"), px - c, pz - c, t[1], STREET, AVENUE)) {
                // seek appends its spec, so the last spec is the barracks. The muster point moves
                // to the barracks centre and keeps its size of 36.
                wards.barracks = specs.getLast();
                CityLayout.Spec b = wards.barracks;
                wards.whole.set(0, new int[] {b.x() + b.w() / 2, b.z() + b.d() / 2, muster0[2]});
                break;
            }
        }

        // Early halls, one per quarter, unused quarters first.
        int ring = o.innerHalf() + 5;
        // ring is innerHalf + 5, the outer edge of the street band that classify puts around the
        // inner wall.
        int first = (int) Math.floorMod(CityOutline.hash(city, 5), 4L);
        boolean[] used = new boolean[4];
        for (String hall : pack.earlyHalls(city)) {
            CityLayout.Module m = modules.get(hall);
            if (m == null) continue;
            int half = Math.max(m.sx(), m.sz()) / 2;
            for (int i = 0; i < 8; i++) {
                int k = (first + i) % 4;
                // The first four steps accept only quarters without a hall and the next four only
                // quarters that have one, so every quarter gets a hall before any gets a second.
                // After a placement, the search for the next hall starts at the opposite quarter,
                // k + 2.
                if ((i < 4) != used[k]) {
                    int[] q = QUARTERS[k];
                    // The target is 6 + half off the x axis and ring + 2 + half out in z. A hall
                    // of half size 10 at innerHalf 40 therefore aims at (±16, ±57) from the
                    // centre, searched within 24 cells and needing a street or avenue front.
                    if (early.seek(hall, q[0] * (6 + half), q[1] * (ring + 2 + half), 24, STREET, AVENUE)) {
                        used[k] = true;
                        first = (k + 2) % 4;
                        CityLayout.Spec s = specs.getLast();
                        wards.early.add(s);
                        // The hall's centre joins whole with size max(w, d) + 1.
                        wards.whole.add(new int[] {s.x() + s.w() / 2, s.z() + s.d() / 2, Math.max(s.w(), s.d()) + 1});
                        break;
                    }
                }
            }
        }
        long t1 = System.nanoTime();
        wards.grid(o);
        long t2 = System.nanoTime();

        // A drum tower on open ward ground in each quarter, clear of the reserved spots.
        int drumAt = (int) Math.round(52.0 * scale);
        // Drum towers aim 52 * scale out along each diagonal and take the nearest spot within 30
        // cells (900 is 30 squared). The spot must be clear of every whole point and have a 15 by
        // 15 square of pure WARD, read live from the cells. A quarter with no such spot gets no
        // drum tower.
        for (int[] q : new int[][] {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
            int cx = c + q[0] * drumAt;
            int cz = c + q[1] * drumAt;
            for (int[] off : spiral()) {
                if (off[2] > 900) break;
                int tx = cx + off[0], tz = cz + off[1];
                boolean ok = true;
                for (int[] p : wards.whole)
                    if (Math.abs(tx - p[0]) < 28 && Math.abs(tz - p[1]) < 28) ok = false;
                for (int dz = -(DRUM_HALF + 1); dz <= DRUM_HALF + 1 && ok; dz++)
                    for (int dx = -(DRUM_HALF + 1); dx <= DRUM_HALF + 1 && ok; dx++)
                        ok = r.get(tx + dx, tz + dz) == WARD;
                if (!ok) continue;
                towers.add(new Tower(tx, tz, DRUM_HALF, DRUM_PAVILION, 2));
                for (int dz = -DRUM_HALF; dz <= DRUM_HALF; dz++)
                    for (int dx = -DRUM_HALF; dx <= DRUM_HALF; dx++) r.set(tx + dx, tz + dz, TOWER);
                break;
            }
        }

        String gate = pack.module("gate");
        // Eight gate specs are added, one on each side at the outer radius and one at the inner
        // wall's half-size. Every spec carrying the gate module's name is then stamped GATE.
        for (int side = 0; side < 4; side++) {
            specs.add(onSide(gate, side, radius, floor, modules));
            specs.add(onSide(gate, side, o.innerHalf(), floor, modules));
        }
        for (CityLayout.Spec s : specs)
            if (s.name().equals(gate)) mark(r, s, GATE);
        // Stairs are laid after GATE stamping, so a run whose cells were stamped GATE fails the
        // STREET test and is skipped.
        int[] steps = wallStairs(r, radius);
        String keepName = pack.module("keep");
        CityLayout.Module keepM = modules.get(keepName);
        // The keep turns toward the site's outward side; a negative side leaves it unturned.
        CityLayout.Spec keep = keepSpec(keepName, keepM, floor,
                CitySites.outwardSide(seed, plan.originX() + c, plan.originZ() + c));
        specs.add(keep);
        // The keep footprint becomes LOT, so later free checks avoid it.
        mark(r, keep, LOT);

        ArrayList<int[]> trees = new ArrayList<>();
        // Tree points per quarter: two for an octagonal inner wall and three for a square one,
        // mirrored into all four quarters.
        int[][] at = o.innerOctagon() ? new int[][] {{21, 12}, {12, 21}} : new int[][] {{27, 27}, {26, 16}, {16, 26}};
        for (int[] q : new int[][] {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}})
            for (int[] a : at) trees.add(new int[] {c + q[0] * a[0], c + q[1] * a[1]});

        wards.wards();
        wards.districts();
        // The grid is re-indexed after wards and districts, before the second Seeker, whose free
        // checks read the tables.
        r.index();
        Seeker seeker = new Seeker(r, modules, floor, specs);
        if (style == CityStyle.ALLIANCE) {
            // ALLIANCE cities seat embassies, drill yards and the council hall before frames and
            // lots take the remaining ward ground.
            compounds(seeker, quarterAt, scale);
            councilHall(seeker, trees, o.innerHalf());
        }
        long t3 = System.nanoTime();
        // Frames, lot anchors and a second frame pass alternate with index calls, so each step's
        // free and unbuilt checks see what the step before wrote.
        wards.frames(seeker, true);
        r.index();
        CityLots lots = new CityLots(wards, seeker);
        lots.anchors();
        r.index();
        wards.frames(seeker, false);
        r.index();
        long t4 = System.nanoTime();
        lots.pack();
        long t5 = System.nanoTime();
        lots.courtyards();
        lots.lineStreets();
        long t6 = System.nanoTime();
        long[] stamps = {t0, t1, t2, t3, t4, t5, t6};
        // Phase durations in ms, in order: outline to early halls, ward grid, drum towers through
        // the ALLIANCE buildings, frames and anchors, lot packing, and courtyards with line
        // streets.
        for (int i = 0; i < 6; i++) phase[i] = (stamps[i + 1] - stamps[i]) / 1_000_000L;

        // Whatever ward ground is left over becomes yard.
        for (int i = 0; i < r.c.length; i++)
            if (r.c[i] == WARD || r.c[i] == RESERVED) r.c[i] = YARD;
        // wardOf is copied from CityWards, while the grid array r.c goes into the layout as it is.
        short[] wardOf = wards.wardIds.clone();
        // Street lines are worked out on the final cells, after leftover ward has become yard.
        int[] line = CityStreets.lines(wards.streets, r::get);
        // The ids table folds street, lot and district ids together; see fold.
        return new Layout(o, r.c, List.copyOf(specs), List.copyOf(towers), List.copyOf(trees), city, steps,
                wards.walled, List.copyOf(wards.streets), wards.records(), List.copyOf(wards.districts),
                List.copyOf(lots.lots),
                fold(wards.finishedStreetIds(), wards.lotIds, wards.districtIds, wards.streets.size()), radius,
                posterns, wardOf, line);
    }

    /** Opens a postern through the wall, paves its approach and links it across
     * the ward it faces to the streets beyond. */
    private static void postern(Raster r, CityWards wards, CityGates.Postern p) {
        // The passage is 3 cells wide (a from -1 to 1) and runs from inner up to outer. The
        // approach outside runs 15 cells on from outer at 5 wide and paves only OUT cells.
        int half = 1;
        // The passage through the wall.
        for (int d = p.inner(); d < p.outer(); d++)
            for (int a = -half; a <= half; a++) {
                int[] q = p.at(d, a);
                r.set(q[0], q[1], POSTERN);
            }
        // The approach outside, on open ground only.
        for (int d = p.outer(); d < p.outer() + 16 - 1; d++)
            for (int a = -half - 1; a <= half + 1; a++) {
                int[] q = p.at(d, a);
                if (r.get(q[0], q[1]) == OUT) r.set(q[0], q[1], STREET);
            }
        // Walking inward past the street band, find the run of ward it faces and pave it.
        int gw = 5, lo = -gw / 2, from = -1, to = -1;
        // Rows are 5 wide, from lo = -5 / 2 = -2 in integer division. Moving inward, street or
        // avenue rows are passed until the first all-WARD row, which sets from; any other kind of
        // row met first ends the search. The first non-ward row after that sets to one row back,
        // so to is the inmost ward row. Example: rows 19 and 18 street, 17 to 10 ward, 9 not: from
        // 17, to 10.
        for (int d = p.inner() - 1; d > 0; d--) {
            boolean ward = true, street = true;
            for (int a = lo; a < lo + gw; a++) {
                int[] q = p.at(d, a);
                byte k = r.get(q[0], q[1]);
                ward &= k == WARD;
                street &= k == STREET || k == AVENUE;
            }
            if (from < 0) { if (ward) from = d; else if (!street) return; }
            else if (!ward) { to = d + 1; break; }
        }
        // Nothing is paved when no ward run is found, or when the run reaches d = 1 without
        // ending.
        if (from < 0 || to < 0) return;
        // The two opposite corners of the run form a box whatever way the postern faces, and that
        // box is passed to CityWards.paint.
        int[] a0 = p.at(from, lo), a1 = p.at(to, lo + gw - 1);
        wards.paint(Math.min(a0[0], a1[0]), Math.min(a0[1], a1[1]),
                Math.max(a0[0], a1[0]), Math.max(a0[1], a1[1]), STREET, "postern street", WARD);
    }

    /** Cells that carried both a street id and a lot id when folded. */
    static final AtomicInteger FOLD_CLASHES = new AtomicInteger();

    /** Packs street or lot ids into the low 12 bits and the district into the high 4. */
    static short[] fold(short[] streetIds, short[] lotIds, byte[] districtIds, int streetCount) {
        // A street id wins over a lot id on the same cell, and each such clash is counted in
        // FOLD_CLASHES. Lot ids are offset by the street count so that Layout.lotAt can tell them
        // apart: 30 streets and lot value 5 give 35. Values over 4095 do not fit in 12 bits and
        // abort the build.
        short[] out = new short[streetIds.length];
        for (int i = 0; i < out.length; i++) {
            if (streetIds[i] != 0 && lotIds[i] != 0) FOLD_CLASHES.incrementAndGet();
            int v = streetIds[i] != 0 ? streetIds[i] : lotIds[i] != 0 ? streetCount + lotIds[i] : 0;
            if (v > 4095) throw new IllegalStateException("city ids past 12 bits: " + v);
            out[i] = (short) (v | (districtIds[i] & 0xF) << 12);
        }
        return out;
    }

    /** Two-wide stair runs up the inside of each wall side, one each way from the
     * middle; returns the packed steps sorted by cell. */
    private static int[] wallStairs(Raster r, int radius) {
        // A TreeMap keyed by grid index keeps the entries sorted, which the binary search in
        // Layout.step needs; a cell written twice keeps its last value.
        TreeMap<Integer, Integer> steps = new TreeMap<>();
        int c = 208;
        for (int side = 0; side < 4; side++) {
            int[] out = CityLayout.OUTWARD[side];
            int[] tan = {-out[1], out[0]};
            for (int sign : new int[] {-1, 1}) {
                int[][] cells = new int[14][];
                boolean ok = true;
                for (int i = 0; i < 7 && ok; i++) {
                    // A run is 7 columns at 13 to 19 cells from the middle of the side, on one
                    // side of the middle or the other.
                    int along = sign * (13 + i), depth = -1;
                    // Find the street cell right inside the wall.
                    for (int dd = -4; dd < 20; dd++) {
                        // The scan moves inward from 4 cells outside the radius to 19 inside and
                        // stops at the first STREET cell whose outward neighbour is WALL.
                        int rx = c + out[0] * (radius - dd) + tan[0] * along;
                        int rz = c + out[1] * (radius - dd) + tan[1] * along;
                        int px = rx + out[0], pz = rz + out[1];
                        if (r.get(rx, rz) == STREET && r.get(px, pz) == WALL) { depth = dd; break; }
                    }
                    // Every column of the run must sit at the same depth.
                    if (depth < 0 || (i > 0 && depth != cells[0][2])) { ok = false; break; }
                    // Each column takes that cell and the one inward of it, and both must be
                    // STREET.
                    for (int wdt = 0; wdt < 2; wdt++) {
                        int rx = c + out[0] * (radius - depth - wdt) + tan[0] * along;
                        int rz = c + out[1] * (radius - depth - wdt) + tan[1] * along;
                        if (r.get(rx, rz) != STREET) { ok = false; break; }
                        cells[i * 2 + wdt] = new int[] {rx, rz, depth};
                    }
                }
                if (!ok) continue;
                int dirX = tan[0] * sign, dirZ = tan[1] * sign;
                // dir codes the climbing direction, away from the middle: 0 is +x, 1 is -x, 2 is
                // +z and 3 is -z.
                int dir = dirX > 0 ? 0 : dirX < 0 ? 1 : dirZ > 0 ? 2 : 3;
                for (int i = 0; i < 14; i++) {
                    int[] q = cells[i];
                    r.set(q[0], q[1], STAIRS);
                    // Height is the column number, 1 to 7, with two cells per column: cells 6 and
                    // 7 form column 4 at height 4.
                    steps.put((q[1] + MARGIN) * N + q[0] + MARGIN, (i / 2 + 1) | dir << 4);
                }
            }
        }
        // The key is shifted up 8 bits to leave the low byte for the height and direction.
        return steps.entrySet().stream().mapToInt(e -> e.getKey() << 8 | e.getValue()).toArray();
    }

    /** Fills open cells with three or more masonry neighbours and drops isolated
     * masonry, until nothing changes or 12 passes are done. */
    private static void smooth(Raster r) {
        // Only the four edge neighbours count.
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int pass = 0; pass < 12; pass++) {
            ArrayList<int[]> fill = new ArrayList<>();
            ArrayList<int[]> drop = new ArrayList<>();
            // The outermost grid ring is skipped, so every neighbour read stays on the grid.
            for (int rz = -MARGIN + 1; rz < N - MARGIN - 1; rz++)
                for (int rx = -MARGIN + 1; rx < N - MARGIN - 1; rx++) {
                    byte k = r.get(rx, rz);
                    int masonry = 0;
                    for (int[] d : dirs) if (masonry(r.get(rx + d[0], rz + d[1]))) masonry++;
                    if (k == OUT && masonry >= 3) fill.add(new int[] {rx, rz});
                    if (masonry(k) && masonry == 0) drop.add(new int[] {rx, rz});
                }
            // Changes are gathered during the scan and applied after it, so each pass reads one
            // consistent grid and its fills only take effect in the next pass.
            for (int[] f : fill) r.set(f[0], f[1], TOWER);
            for (int[] d : drop) r.set(d[0], d[1], OUT);
            if (fill.isEmpty() && drop.isEmpty()) break;
        }
    }

    private static boolean masonry(byte k) {
        return k == WALL || k == TOWER || k == BASTION || k == OUTWORK;
    }

    public static CityOutline.Kind kindFor(long seed, CityLayout.Plan plan, long city) {
        // The plan origin plus 208 is the city's centre in world coordinates.
        return kindFor(seed, plan.originX() + 208, plan.originZ() + 208, city);
    }

    /** The site's outline kind when the centre is a known site, else one from the city hash. */
    public static CityOutline.Kind kindFor(long seed, int cx, int cz, long city) {
        int[][] sites = CitySites.allPositions(seed);
        for (int i = 0; i < sites.length; i++) {
            // A known site's list index picks its kind; the position must match exactly.
            if (sites[i][0] == cx && sites[i][1] == cz) return CityOutline.kind(seed, i);
        }
        return CityOutline.kind(city);
    }

    /** True outside the outer wall and every outwork. */
    static boolean outside(CityOutline.Outline o, double px, double pz) {
        // Points within 74 cells of the centre count as inside without any outline being tested.
        if (Math.hypot(px, pz) <= 74.0) return false;
        if (CityOutline.inside(o.outer(), px, pz)) return false;
        for (List<double[]> w : o.outworks()) if (CityOutline.inside(w, px, pz)) return false;
        return true;
    }

    /** Base cell kind at a point relative to the centre: OUT, OUTWORK, BASTION,
     * WALL and STREET near the curtain; COURT, INNER, STREET, AVENUE or WARD inside. */
    static byte classify(CityOutline.Outline o, double px, double pz) {
        // Beyond 74 cells the curtain decides; nearer in, only the inner shape and avenue tests
        // run.
        double rad = Math.hypot(px, pz);
        int c = 208;
        if (rad > 74.0) {
            if (!CityOutline.inside(o.outer(), px, pz)) {
                for (List<double[]> w : o.outworks()) if (CityOutline.inside(w, px, pz)) return OUTWORK;
                return OUT;
            }
            // Ground between the curtain and the outer outline is bastion, when the two outlines
            // differ.
            if (o.curtain() != o.outer() && !CityOutline.inside(o.curtain(), px, pz)) return BASTION;
            // Inside the curtain, less than THICK (5) from its edge is wall and less than 10 is
            // the street behind it; points further in fall through to the inner tests.
            double d = CityOutline.edgeDistance(o.curtain(), px, pz);
            if (d < THICK) return WALL;
            if (d < 10) return STREET;
        }
        double ax = Math.abs(px), az = Math.abs(pz);
        // Distance from the centre in the inner wall's shape: square, or octagon.
        double mi = o.innerOctagon() ? Math.max(Math.max(ax, az), (ax + az) * 0.7071) : Math.max(ax, az);
        // Example with innerHalf 40 at (30, 30): the square measure is 30, which is COURT (up to
        // 35). The octagon measure is 60 * 0.7071, about 42.4, which is STREET (over 40, up to
        // 45). Between 35 and 40 is INNER.
        int ih = o.innerHalf();
        if (mi <= ih - 5) return COURT;
        if (mi <= ih) return INNER;
        if (mi <= ih + 5) return STREET;
        // The cross of avenues through the centre.
        if (ax <= AVENUE_HALF || az <= AVENUE_HALF) return AVENUE;
        return WARD;
    }

    /** A gate module centred on the given side at the given radius. */
    static CityLayout.Spec onSide(String name, int side, int radius, int floor,
                                          Map<String, CityLayout.Module> modules) {
        // The module starts centred in x, with its z edge at c - radius - m.az(). It is then
        // turned about the plan centre by the side's quarter-turns: none for side 3, one for side
        // 2, two for side 0 and three for side 1.
        CityLayout.Module m = modules.get(name);
        int c = 208, x0 = c - m.sx() / 2, z0 = c - radius - m.az();
        int[] rect = {x0, z0, x0 + m.sx() - 1, z0 + m.sz() - 1};
        int turns = side == 0 ? 2 : side == 1 ? 3 : side == 2 ? 1 : 0;
        int s = 417;
        // Each quarter-turn maps a rectangle (x0, z0, x1, z1) to (416 - z1, x0, 416 - z0, x1), 416
        // being twice the centre 208. So (208, 208) stays put and width and depth swap: (200, 10,
        // 216, 20) becomes (396, 200, 406, 216).
        for (int turn = 0; turn < turns; turn++) {
            rect = new int[] {s - 1 - rect[3], rect[0], s - 1 - rect[1], rect[2]};
        }
        return new CityLayout.Spec("module", name, rect[0], rect[1], rect[2] - rect[0] + 1, rect[3] - rect[1] + 1, turns, floor, side, radius);
    }

    /** The keep, centred on the plan and turned toward the given side. */
    static CityLayout.Spec keepSpec(String name, CityLayout.Module m, int floor, int side) {
        int c = 208;
        int[] rect = {c - m.sx() / 2, c - m.sz() / 2, c - m.sx() / 2 + m.sx() - 1, c - m.sz() / 2 + m.sz() - 1};
        // Quarter-turns per side: 1 for side 1, 3 for side 2, 2 for side 3, and none for side 0 or
        // any other value.
        int turns = side == 1 ? 1 : side == 2 ? 3 : side == 3 ? 2 : 0;
        int s = 417;
        for (int turn = 0; turn < turns; turn++) {
            rect = new int[] {s - 1 - rect[3], rect[0], s - 1 - rect[1], rect[2]};
        }
        return new CityLayout.Spec("module", name, rect[0], rect[1], rect[2] - rect[0] + 1, rect[3] - rect[1] + 1, turns, floor, 0, 0);
    }

    static void mark(Raster r, CityLayout.Spec s, byte v) {
        // Cells of the footprint that lie off the grid are skipped by set.
        for (int z = s.z(); z < s.z() + s.d(); z++)
            for (int x = s.x(); x < s.x() + s.w(); x++) r.set(x, z, v);
    }

    /** Places catalogue modules on free ward cells, spiralling out from an anchor,
     * nearest first; the first fitting rotation wins. */
    static final class Seeker {
        final Raster r;
        final Map<String, CityLayout.Module> modules;
        final int floor;
        final List<CityLayout.Spec> out;

        Seeker(Raster r, Map<String, CityLayout.Module> modules, int floor, List<CityLayout.Spec> out) {
            this.r = r;
            this.modules = modules;
            this.floor = floor;
            this.out = out;
        }

        /**
         * Offsets come nearest first, and the search stops past reach squared. At each offset the
         * four rotations are tried in order, with odd ones swapping width and depth and the
         * footprint centred on the offset point. The door side is the module's door turned by rot.
         * free reads the summed table, which put rebuilds after every placement.
         */
        boolean seek(String name, double tx, double tz, int reach, byte... fronts) {
            CityLayout.Module m = modules.get(name);
            if (m == null) return false;
            int c = 208, cx = (int) Math.round(tx) + c, cz = (int) Math.round(tz) + c;
            for (int[] off : spiral()) {
                if (off[2] > reach * reach) break;
                for (int rot = 0; rot < 4; rot++) {
                    int w = rot % 2 == 0 ? m.sx() : m.sz(), d = rot % 2 == 0 ? m.sz() : m.sx();
                    int x = cx + off[0] - w / 2, z = cz + off[1] - d / 2;
                    if (r.free(x, z, w, d) && fronts(x, z, w, d, (CityModules.door(name) + rot) % 4, fronts)) {
                        put(name, x, z, w, d, rot, false);
                        return true;
                    }
                }
            }
            return false;
        }

        /** seek, restricted to footprints the predicate accepts. */
        boolean seekWhere(String name, double tx, double tz, int reach, Where where, byte... fronts) {
            // The predicate is tested first, before free and fronts, on each candidate footprint.
            CityLayout.Module m = modules.get(name);
            if (m == null) return false;
            int c = 208, cx = (int) Math.round(tx) + c, cz = (int) Math.round(tz) + c;
            for (int[] off : spiral()) {
                if (off[2] > reach * reach) break;
                for (int rot = 0; rot < 4; rot++) {
                    int w = rot % 2 == 0 ? m.sx() : m.sz(), d = rot % 2 == 0 ? m.sz() : m.sx();
                    int x = cx + off[0] - w / 2, z = cz + off[1] - d / 2;
                    if (where.test(x, z, w, d) && r.free(x, z, w, d) && fronts(x, z, w, d, (CityModules.door(name) + rot) % 4, fronts)) {
                        put(name, x, z, w, d, rot, false);
                        return true;
                    }
                }
            }
            return false;
        }

        interface Where { boolean test(int x, int z, int w, int d); }

        /** A placement whose footprint and one-cell border are all PLAZA. */
        boolean onSquare(String name, double tx, double tz, int reach) {
            // Unlike seek, this checks neither free nor fronts: the footprint and its one-cell
            // border must all be PLAZA, checked cell by cell.
            CityLayout.Module m = modules.get(name);
            if (m == null) return false;
            int c = 208, cx = (int) Math.round(tx) + c, cz = (int) Math.round(tz) + c;
            for (int[] off : spiral()) {
                if (off[2] > reach * reach) break;
                for (int rot = 0; rot < 4; rot++) {
                    int w = rot % 2 == 0 ? m.sx() : m.sz(), d = rot % 2 == 0 ? m.sz() : m.sx();
                    int x = cx + off[0] - w / 2, z = cz + off[1] - d / 2;
                    boolean ok = true;
                    for (int zz = z - 1; zz <= z + d && ok; zz++)
                        for (int xx = x - 1; xx <= x + w && ok; xx++) ok = r.get(xx, zz) == PLAZA;
                    if (ok) {
                        put(name, x, z, w, d, rot, false);
                        return true;
                    }
                }
            }
            return false;
        }

        /** The three middle cells in front of the door side, and at least half
         * of that side, are one of the given kinds. */
        boolean fronts(int x, int z, int w, int d, int rot, byte... kinds) {
            // rot names a side: 0 is the row at z + d, 1 the column at x - 1, 2 the row at z - 1,
            // and 3 the column at x + w. The three middle cells, len / 2 - 1 to len / 2 + 1, must
            // all match, and at least half of the side must match. For len 9 that means cells 3 to
            // 5 and 5 hits. A side shorter than 3 can never pass.
            int hits = 0, len = rot % 2 == 0 ? w : d, door = 0;
            for (int i = 0; i < len; i++) {
                int fx, fz;
                switch (rot) {
                    case 0 -> { fx = x + i; fz = z + d; }
                    case 1 -> { fx = x - 1; fz = z + i; }
                    case 2 -> { fx = x + i; fz = z - 1; }
                    default -> { fx = x + w; fz = z + i; }
                }
                boolean ok = in(r.get(fx, fz), kinds);
                if (ok) hits++;
                if (ok && Math.abs(i - len / 2) <= 1) door++;
            }
            return door == 3 && hits * 2 >= len;
        }

        /** Records the spec and stamps its footprint as LOT; with ring, the ward
         * cells around it become RESERVED. */
        void put(String name, int x, int z, int w, int d, int rot, boolean ring) {
            // Placed modules carry side and radius 0. index runs after every placement so the next
            // free check sees this footprint.
            CityLayout.Spec spec = new CityLayout.Spec("module", name, x, z, w, d, rot, floor, 0, 0);
            out.add(spec);
            mark(r, spec, LOT);
            if (ring) {
                for (int zz = z - 1; zz <= z + d; zz++)
                    for (int xx = x - 1; xx <= x + w; xx++)
                        if (r.get(xx, zz) == WARD) r.set(xx, zz, RESERVED);
            }
            r.index();
        }
    }

    /**
     * An empty kinds list matches nothing.
     */
    static boolean in(byte k, byte... kinds) {
        for (byte b : kinds) if (b == k) return true;
        return false;
    }

    /**
     * Built lazily; two threads may both build it, with equal results.
     */
    private static volatile int[][] spiral;

    /** Offsets {dx, dz, dx² + dz²} within 90 cells, nearest first; built once. */
    static int[][] spiral() {
        int[][] s = spiral;
        if (s != null) return s;
        // Ties in distance are broken by dz and then dx, so offsets come in the same order on
        // every run.
        ArrayList<int[]> list = new ArrayList<>();
        for (int dz = -90; dz <= 90; dz++) for (int dx = -90; dx <= 90; dx++)
            if (dx * dx + dz * dz <= 90 * 90) list.add(new int[] {dx, dz, dx * dx + dz * dz});
        list.sort((a, b) -> a[2] != b[2] ? Integer.compare(a[2], b[2])
                : a[1] != b[1] ? Integer.compare(a[1], b[1]) : Integer.compare(a[0], b[0]));
        return spiral = list.toArray(new int[0][]);
    }

    /** Quarter 0 NE, 1 SE, 2 SW, 3 NW. */
    static final int[][] QUARTERS = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};

    /**
     * Drill yards are 17 by 15 cells, with a 5-cell arch centred in one side.
     */
    public static final int DRILL_W = 17, DRILL_D = 15;
    public static final int ARCH_W = 5;
    public static final String COUNCIL = "murimcraft:city/alliance/council_hall_25x17";

    /** Seats one embassy with a drill yard in each quarter, then three more
     * embassies outside the quarters. */
    private static void compounds(Seeker s, int at, double scale) {
        // Each quarter's embassy aims at the quarter point, at distance at on both axes, within 90
        // cells and wholly inside the quarter. Only an embassy that was seated gets a drill yard,
        // aimed two cells further out.
        for (int q = 0; q < 4; q++) {
            int[] dir = QUARTERS[q];
            int quarter = q;
            if (s.seekWhere(embassy(q), dir[0] * at, dir[1] * at, 90,
                    (x, z, w, d) -> inQuarter(quarter, x, z, w, d), STREET, AVENUE))
                drillYard(s, q, dir[0] * (at + 2), dir[1] * (at + 2));
        }
        // row = 70 * scale places the avenue spots 16 cells either side of x = 0, at z offsets
        // row, row + 32 and row - 24.
        int row = (int) Math.round(70.0 * scale);
        double[][] spots = {{-16, row}, {16, row}, {-16, row + 32}, {16, row + 32},
                {-16, row - 24}, {16, row - 24}};
        // Accepts a footprint when CityStyle.quarter gives 0 or more at both its first and its
        // last corner.
        Seeker.Where outside = (x, z, w, d) ->
                CityStyle.quarter(x - 208, z - 208) >= 0
                && CityStyle.quarter(x + w - 1 - 208, z + d - 1 - 208) >= 0;
        for (int i = 0; i < 3; i++) {
            String name = embassy(4 + i);
            // Embassy i tries the six spots starting at spot i and wrapping: i = 1 tries 1, 2, 3,
            // 4, 5, 0, each within 30 cells and fronting an avenue. Next come (0, row) and finally
            // the centre, within 90 cells and fronting a street or avenue. An embassy that fits
            // nowhere is left out.
            boolean ok = false;
            // Try the avenue spots first, each embassy starting at its own.
            for (int k = i; k < spots.length + i && !ok; k++)
                ok = s.seekWhere(name, spots[k % spots.length][0], spots[k % spots.length][1], 30, outside, AVENUE);
            if (!ok) ok = s.seekWhere(name, 0, row, 90, outside, STREET, AVENUE);
            if (!ok) s.seekWhere(name, 0, 0, 90, outside, STREET, AVENUE);
        }
    }

    public static String embassy(int i) {
        // i indexes MurimAlliance.MEMBERS, so it must be below that list's size; compounds uses 0
        // to 6.
        return AllianceStylePack.embassy(MurimAlliance.MEMBERS.get(i).getPath());
    }

    /** Digs the moat of a moated capital on open ground in its moat ring, leaving
     * causeways at the avenue crossings, the postern approaches and the tiles
     * where roads arrive. */
    private static void moat(Raster r, CityOutline.Outline o, List<CityGates.Postern> posterns, int radius) {
        // Only MOATED_CAPITAL outlines get water.
        if (o.kind() != CityOutline.Kind.MOATED_CAPITAL) return;
        int c = 208;
        ArrayList<int[]> arrivals = new ArrayList<>();
        // Road arrivals are taken 16 cells beyond the radius along each side's outward axis, plus
        // 16 cells beyond each postern's outer end.
        for (int[] d : CityLayout.OUTWARD) arrivals.add(new int[] {c + d[0] * (radius + 16), c + d[1] * (radius + 16)});
        for (CityGates.Postern p : posterns) arrivals.add(p.at(p.outer() + 16, 0));
        // The scan square reaches radius + 20 each way from the centre.
        int reach = radius + 19 + 1;
        for (int pz = -reach; pz <= reach; pz++)
            for (int px = -reach; px <= reach; px++) {
                // Only open ground in the outline's moat ring floods; wall, outwork and postern
                // cells set earlier are not OUT.
                if (r.get(px + c, pz + c) != OUT || !CityOutline.moatRing(o, px, pz)) continue;
                // Leave the avenue corridors dry.
                int ax = Math.abs(px), az = Math.abs(pz);
                // |px| up to 13 where |pz| is larger, or the mirror case, keeps a 27-wide dry
                // strip along each axis outside the diagonals.
                if (ax <= 13 && az > ax || az <= 13 && ax > az) continue;
                boolean cut = false;
                for (CityGates.Postern p : posterns) {
                    int[] dir = CityLayout.OUTWARD[p.side()];
                    int along = -dir[1] * px + dir[0] * pz;
                    int outward = dir[0] * px + dir[1] * pz;
                    // Each postern keeps a causeway 21 cells wide (along within 10) on the far
                    // part of its side, more than radius / 2 out.
                    if (outward > radius / 2 && Math.abs(along - p.along()) <= 10) cut = true;
                }
                // Cells are grouped into 16-cell tiles offset by 8, and any cell in an arrival's
                // tile stays dry. With radius 160 an arrival at x 384 falls in tile (384 - 8) / 16
                // = 23, which covers x 376 to 391.
                int tx = Math.floorDiv(px + c - 8, 16);
                int tz = Math.floorDiv(pz + c - 8, 16);
                for (int[] a : arrivals)
                    if (Math.floorDiv(a[0] - 8, 16) == tx
                            && Math.floorDiv(a[1] - 8, 16) == tz) cut = true;
                if (!cut) r.set(px + c, pz + c, MOAT);
            }
    }

    /** Seats the council hall on court ground, fronting the court, and clears
     * the trees it stands on. */
    private static void councilHall(Seeker s, List<int[]> trees, int innerHalf) {
        // Nothing is placed when the catalogue lacks the hall.
        CityLayout.Module m = s.modules.get(COUNCIL);
        if (m == null) return;
        int c = 208;
        for (int[] off : spiral()) {
            if (off[2] > 24 * 24) break;
            for (int rot = 0; rot < 4; rot++) {
                int w = rot % 2 == 0 ? m.sx() : m.sz(), d = rot % 2 == 0 ? m.sz() : m.sx();
                // The target is innerHalf - 18 from the centre toward negative x and z on both
                // axes; innerHalf 40 gives plan cell (186, 186). Within 24 cells, each footprint
                // must be all COURT, and its side rot, taken directly as the fronts side, must
                // front COURT.
                int corner = innerHalf - 5 - 13;
                int x = c - corner + off[0] - w / 2, z = c - corner + off[1] - d / 2;
                if (court(s.r, x, z, w, d) && s.fronts(x, z, w, d, rot, COURT)) {
                    s.put(COUNCIL, x, z, w, d, rot, false);
                    // Trees inside the footprint or within 2 cells of it are removed.
                    trees.removeIf(t -> t[0] >= x - 2 && t[0] <= x + w + 1
                            && t[1] >= z - 2 && t[1] <= z + d + 1);
                    return;
                }
            }
        }
    }

    private static boolean court(Raster r, int x, int z, int w, int d) {
        for (int zz = z; zz < z + d; zz++)
            for (int xx = x; xx < x + w; xx++)
                if (r.get(xx, zz) != COURT) return false;
        return true;
    }

    /** {x, z, w, d} of the council hall near the centre, else null. */
    public static int[] councilHall(List<CityLayout.Spec> specs) {
        // Returns the first council hall whose centre lies within 39 cells of the plan centre on
        // both axes.
        int c = 208;
        for (CityLayout.Spec spec : specs) {
            if (!COUNCIL.equals(spec.name()) || Math.abs(spec.x() + spec.w() / 2 - c) > 39
                    || Math.abs(spec.z() + spec.d() / 2 - c) > 39) continue;
            return new int[] {spec.x(), spec.z(), spec.w(), spec.d()};
        }
        return null;
    }

    /** Whether all four corners of the rectangle lie in quarter q. */
    static boolean inQuarter(int q, int x, int z, int w, int d) {
        // Corners are shifted to the centre before CityStyle.quarter is asked.
        int c = 208;
        return CityStyle.quarter(x - c, z - c) == q
                && CityStyle.quarter(x + w - 1 - c, z - c) == q
                && CityStyle.quarter(x - c, z + d - 1 - c) == q
                && CityStyle.quarter(x + w - 1 - c, z + d - 1 - c) == q;
    }

    /** Walls in a drill yard on free ward ground in quarter q, with an arch on a
     * side that opens onto a street. */
    private static boolean drillYard(Seeker s, int q, double tx, double tz) {
        // Within 40 cells of the target, both orientations are tried: 17 by 15, then 15 by 17. The
        // footprint must lie wholly in quarter q and be free ward. Sides are tried in order 0 to
        // 3, and the first whose five arch cells each have a STREET or AVENUE cell just outside
        // wins.
        int c = 208, cx = (int) Math.round(tx) + c, cz = (int) Math.round(tz) + c;
        for (int[] off : spiral()) {
            if (off[2] > 40 * 40) break;
            for (int turn = 0; turn < 2; turn++) {
                int w = turn == 0 ? DRILL_W : DRILL_D, d = turn == 0 ? DRILL_D : DRILL_W;
                int x = cx + off[0] - w / 2, z = cz + off[1] - d / 2;
                if (!inQuarter(q, x, z, w, d) || !s.r.free(x, z, w, d)) continue;
                for (int side = 0; side < 4; side++) {
                    int[][] gate = gateCells(x, z, w, d, side);
                    boolean street = true;
                    for (int[] g : gate) street &= in(s.r.get(g[0] + g[2], g[1] + g[3]), STREET, AVENUE);
                    if (!street) continue;
                    for (int zz = z; zz < z + d; zz++)
                        for (int xx = x; xx < x + w; xx++) {
                            // Rim cells become WARD_WALL and the rest DRILL; the arch cells then
                            // overwrite part of the rim.
                            boolean rim = xx == x || zz == z || xx == x + w - 1 || zz == z + d - 1;
                            s.r.set(xx, zz, rim ? WARD_WALL : DRILL);
                        }
                    for (int[] g : gate) s.r.set(g[0], g[1], ARCH);
                    // Re-indexed so later free checks see the yard.
                    s.r.index();
                    return true;
                }
            }
        }
        return false;
    }

    /** The arch cells of a yard side, each as (x, z, outward dx, dz). */
    private static int[][] gateCells(int x, int z, int w, int d, int side) {
        // Side 0 is the last row (z + d - 1), facing +z; side 1 the first column, facing -x; side
        // 3 the first row, facing -z; any other side the last column, facing +x. Arches start two
        // cells before the middle: for w 17, they run from x + 6 to x + 10.
        int[][] out = new int[ARCH_W][];
        for (int i = 0; i < ARCH_W; i++) {
            int[] is = switch (side) {
                case 0 -> new int[] {x + w / 2 - ARCH_W / 2 + i, z + d - 1, 0, 1};
                case 1 -> new int[] {x, z + d / 2 - ARCH_W / 2 + i, -1, 0};
                case 3 -> new int[] {x + w / 2 - ARCH_W / 2 + i, z, 0, -1};
                default -> new int[] {x + w - 1, z + d / 2 - ARCH_W / 2 + i, 1, 0};
            };
            out[i] = is;
        }
        return out;
    }

    /** Count of cells per kind. */
    public static int[] census(Layout layout) {
        // Indexed by kind value, so the array covers kinds 0 to MOAT.
        int[] n = new int[MOAT + 1];
        for (byte b : layout.cells()) n[b]++;
        return n;
    }

    static String describe(Layout l) {
        // One-line summary: outline kind, spec count and census.
        return l.outline().kind() + " specs=" + l.specs().size() + " census=" + Arrays.toString(census(l));
    }
}
