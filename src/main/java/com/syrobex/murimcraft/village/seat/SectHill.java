/*
 * Computes the height of a sect's mountain in sect-local coordinates (dx, dz), where +dz runs from
 * the summit toward the entry stair. The floor overloads pick the summit height first, and every
 * other height method takes that floor together with the surrounding base height. hill chooses
 * between two shapes: a terraced cliff model (beyond, cliffs, with ridges, spurs, ledges and
 * patches as noise) and a natural model (natural, which reads several channels of one shared
 * lattice hash). Both flatten a summit ellipse, step down through terraces and cliff bands to the
 * base, then keep falling along an apron tail, and cut a stair gully southward. surface, weight
 * and sample combine that height with SeatPlan lifts and stair heights, and stair tables and spur
 * bearings are cached in static fields keyed by floor and base or by seed.
 */
package com.syrobex.murimcraft.village.seat;

import com.syrobex.murimcraft.village.city.CityHill;

import java.util.function.IntUnaryOperator;

/**
 * 문파 산 지형 — 여러 봉우리·단애·계단·산자락 능선이 겹쳐 한 덩어리의 산이 된다.
 */
public final class SectHill {

    private SectHill() {}

    /**
     * Shorthand for the sect's SeatPlan profile, which supplies the summit semi-axes, terrace and
     * cliff sizes used by nearly every method here.
     */
    static SeatPlan.Profile profile(int index) {
        return SeatPlan.of(index).profile();
    }

    /** 문파별 시드로 정한 높이만큼 바탕 위로 올린 정상 높이. */
    public static int floor(long seed, int index, int base) {
        SeatPlan.Profile p = profile(index);
        long h = seed * -7046029254386353131L ^ (index + 1) * -4658895280553007687L ^ 0x5EA7L;
        h ^= h >>> 31;
        h *= -7723592293110705685L;
        h ^= h >>> 29;
        // Math.floorMod keeps the result non-negative even when h is negative, so rise lies in
        // [riseMin, riseMin + riseSpan); for example riseMin 40 and riseSpan 20 give 40 to 59.
        int rise = p.riseMin() + (int) Math.floorMod(h, (long) p.riseSpan());
        // Sects with a positive footMin get a minimum of at least MIN_FLOOR; the rest use only the
        // profile's own minimum.
        int min = SeatPlan.of(index).footMin() > 0 ? Math.max(MIN_FLOOR, p.minFloor()) : p.minFloor();
        // A base below 63 counts as 63. For example, base 70 with rise 50 gives 120, which is then
        // clamped into [min, MAX_FLOOR].
        return Math.clamp(Math.max(base, 63) + rise, min, MAX_FLOOR);
    }

    /** 가장 높은 건물 위로 여유를 두도록 올린 정상 높이. */
    public static int floor(long seed, int index, int land, int highest) {
        // Keeps the seed floor unless the tallest building plus the sect's clearance needs more,
        // and never exceeds MAX_FLOOR; for example, seed floor 120, highest 110 and clear 34 give
        // 144.
        return Math.min(MAX_FLOOR, Math.max(floor(seed, index, land), highest + SeatPlan.of(index).clear()));
    }

    public static final int MIN_FLOOR = 96;
    public static final int MAX_FLOOR = 210;

    /**
     * Upper bound for the behind search, for held, and for the length of the natural stair table
     * (REACH - az columns).
     */
    public static final int REACH = 440;

    /**
     * Half-width of the stair; onStair adds 0.5, so columns with |dx| up to 5.5 count, and the
     * gully walls start one block further out.
     */
    public static final int STAIR_HALF = 5;

    public static final int FOOT = 300;

    /**
     * Horizontal blocks over which one cliff band drops its full cliffH; the remainder of the band
     * stays flat as a ledge.
     */
    static final double CLIFF_RUN = 2.5;

    /**
     * Past the base line, height drops APRON per block plus distance squared over TAIL; 20 blocks
     * out gives 11 + 1 = 12 blocks below base.
     */
    static final double TAIL = 400;
    static final double APRON = 0.55;

    public static final int CLEAR = 34;

    public static final int LANDING = 5;
    public static final int FLIGHT = 12;

    /**
     * Radius around the summit centre inside which weight is always 1.
     */
    public static final int CLIMATE = 144;
    static final double SPUR = 1.3;
    static final double BREAK = 1.6;
    static final double SPINE = 2.2;
    static final int SPUR_END = 250;

    /** 좌표 {@code (dx,dz)}가 계단 가로폭 안에 있는지. */
    public static boolean onStair(int index, double dx, double dz) {
        // The stair band starts two blocks inside the summit's south edge, so the stair joins the
        // flat top without a gap.
        return dz > profile(index).az() - 2 && Math.abs(dx) <= STAIR_HALF + 0.5;
    }

    public static int stairTop(int index, int floor, int base, double dz) {
        // Natural sects read the cached climbed stair column by column; columns at or before the
        // summit edge stay at floor and columns past the table use its last entry.
        if (SeatPlan.of(index).natural()) {
            ClimbedStair st = stair(index, floor, base);
            int k = (int) Math.floor(dz) - profile(index).az();
            return k <= 0 ? floor : st.top()[Math.min(k, st.top().length - 1)];
        }
        // The straight stair is never allowed below the base.
        return Math.max(stairTopRaw(index, floor, dz), base);
    }

    /** 직선 계단: {@link #FLIGHT} 단을 내려가고 다섯 칸을 평지로 쉰다. */
    public static int stairTopRaw(int index, int floor, double dz) {
        // t is the distance south of the summit edge. Each period of FLIGHT + STAIR_HALF blocks
        // drops FLIGHT steps and then rests; t=20 gives k=1, in=3, so floor-15, while any t from
        // 12 to 17 stays at floor-12.
        double t = dz - profile(index).az();
        if (t <= 0) return floor;
        int k = (int) (t / (FLIGHT + STAIR_HALF));
        double in = t - k * (FLIGHT + STAIR_HALF);
        // Math.min caps the partial descent at FLIGHT, which produces the flat landing for the
        // final STAIR_HALF blocks of each period.
        return floor - FLIGHT * k - (int) Math.min(Math.ceil(in), FLIGHT);
    }

    /** 계단이 지면과 처음 만나는 높이. 지면은 4블록마다 한 번 읽는다. */
    public static int stairMeet(int index, int floor, IntUnaryOperator ground, int limit) {
        int az = profile(index).az();
        // Ground starts unknown, so the first column always reads it before any comparison.
        int g = Integer.MIN_VALUE;
        // The natural table here is requested with base 64, so it uses or replaces the cached
        // entry for that base.
        int[] nat = SeatPlan.of(index).natural()
                ? stair(index, floor, 64).top()
                : null;
        for (int dz = az + 1; dz <= limit; dz++) {
            // Reads ground at az+1, az+5, az+9 and so on, and reuses the last reading for the
            // three columns in between.
            if (dz == az + 1 || (dz - az) % 4 == 1) g = ground.applyAsInt(dz);
            int s = nat != null ? nat[Math.min(dz - az, nat.length - 1)]
                                : stairTopRaw(index, floor, dz);
            // Stops at the first column where the stair reaches the ground or height 64, and never
            // returns less than 64.
            if (s <= g || s <= 64) return Math.max(64, s);
        }
        // When no meeting point is found up to limit, returns the straight-stair height at limit,
        // again at least 64.
        return Math.max(64, stairTopRaw(index, floor, limit));
    }

    public static int stairFoot(int index, int floor, int base) {
        if (SeatPlan.of(index).natural()) {
            return naturalFoot(index, floor, base);
        }
        return stairBase(index, floor, base);
    }

    static int stairBase(int index, int floor, int base) {
        // Counts complete flights plus leftover steps. For example, floor 150 and base 100 give
        // drop 50, k=4 and rem=2, so the foot is at az + 4*17 + 2 = az + 70, where stairTopRaw
        // first reaches 100.
        int drop = Math.max(0, floor - base);
        int k = drop / FLIGHT;
        int rem = drop - k * FLIGHT;
        // Uses FLIGHT + LANDING as the period while stairTopRaw uses FLIGHT + STAIR_HALF; the two
        // agree only while LANDING equals STAIR_HALF.
        return profile(index).az() + k * (FLIGHT + LANDING) + rem;
    }

    public static int roadPort(int index, int floor, int base) {
        // The road starts 3 blocks past the stair foot or 16 blocks past the mountain edge,
        // whichever is further out.
        return Math.max(stairFoot(index, floor, base) + 3, mountainRadius(index, floor, base) + 16);
    }

    /** 산자락과 앞쪽 봉우리까지 포함한 산의 반경. */
    public static int mountainRadius(int index, int floor, int base) {
        SeatPlan.Profile p = profile(index);
        // Height at the outer edge of the terraces, where the cliff bands begin.
        int top = floor - p.terraceH() * p.terraces();
        double rug = SeatPlan.of(index).rugged();
        double stretch = 1.3 + 0.3 * rug;
        // Counts the cliff bands from terrace top down to base, adds rug*BREAK bands for noise
        // breaks, and scales them by the largest slope stretch plus one extra band. For example,
        // top 138, base 100, cliffH 6, cliffEvery 8, rug 0 give 6.33*8*1.3 + 8 ≈ 73.9.
        double cliffs = ((double) Math.max(0, top - base) / p.cliffH() + rug * BREAK) * p.cliffEvery() * stretch
                + p.cliffEvery();
        double r = Math.max(p.ax(), p.az()) + p.terraceEnd() + cliffs;
        if (rug > 0) {
            // Rugged sects can have spurs that run further than the cliff estimate.
            r = Math.max(r, spurEnd(index, floor, base));
        }
        for (SeatPlan.Feature f : SeatPlan.of(index).features()) {
            // Only peaks in front count; peaks marked behind are handled by behind instead.
            if (f.kind() == SeatPlan.Kind.PEAK && !SeatPlan.of(index).behind(f)) {
                if (f.shape() instanceof SeatPlan.Circle c) {
                    // A circular peak reaches to its centre distance plus its radius plus its foot
                    // at this floor-to-base drop.
                    r = Math.max(r, Math.hypot(c.cx(), c.cz()) + c.r() + f.footReach(floor - base));
                    continue;
                }
                if (f.shape() instanceof SeatPlan.Line l) {
                    // A line peak reaches to its further endpoint plus its foot reach.
                    r = Math.max(r,
                            Math.max(Math.hypot(l.x0(), l.z0()), Math.hypot(l.x1(), l.z1())) + f.footReach(floor - base));
                }
            }
        }
        return (int) Math.ceil(r);
    }

    public static boolean inSummit(SeatPlan.Profile p, double dx, double dz) {
        // True inside the summit ellipse whose semi-axes are ax along x and az along z.
        double a = dx / p.ax(), b = dz / p.az();
        return a * a + b * b <= 1;
    }

    static double ridges(long seed, int index, double angle) {
        // Three 16-bit slices of one hash become phases between 0 and 6.283.
        long h = seed ^ (index + 7) * -2960836687051489901L;
        double p1 = ((h & 0xFFFF) / 65536.0) * 6.283;
        double p2 = (((h >>> 16) & 0xFFFF) / 65536.0) * 6.283;
        double p3 = (((h >>> 32) & 0xFFFF) / 65536.0) * 6.283;
        // Harmonics with 3, 5 and 9 lobes are weighted 0.5, 0.3 and 0.2, so the result stays
        // within [-1, 1].
        return 0.5 * Math.sin(angle * 3 + p1)
                + 0.3 * Math.sin(angle * 5 + p2)
                + 0.2 * Math.sin(angle * 9 + p3);
    }

    /** 정상 타원 밖으로 나간 거리(안쪽이면 음수). */
    public static double beyond(SeatPlan.Profile p, double dx, double dz) {
        double d = Math.sqrt(dx * dx + dz * dz);
        double a = dx / p.ax(), b = dz / p.az();
        // e is the ellipse norm; along the ray through (dx, dz) the edge lies at d/e, so d*(1 -
        // 1/e) is the signed distance past it. With ax=az=30 and d=40, e=4/3 and the result is 10.
        double e = Math.sqrt(a * a + b * b);
        // At the centre the ray direction is undefined, so returns minus the shorter semi-axis as
        // the deepest inside value.
        if (e < 1.0e-9) return -(Math.min(p.ax(), p.az()));
        return d * (1.0 - 1.0 / e);
    }

    /** 뒤쪽 봉우리가 {@code south} 안에 들 때까지 4블록씩 물린 거리. */
    public static int behind(int index, int floor, int base, double south) {
        SeatPlan plan = SeatPlan.of(index);
        int drop = Math.max(0, floor - base);
        // s is never reset between features, so the result is the largest pull-back any behind
        // feature needs.
        int s = 0;
        for (SeatPlan.Feature f : plan.features()) {
            if (!plan.behind(f)) continue;
            // Each feature becomes one or more discs of (x, z, reach): mounts use mountReach,
            // other circles use radius plus foot reach, and lines use a disc at each endpoint.
            // Other shapes add nothing.
            double[][] discs = switch (f.shape()) {
                case SeatPlan.Circle c -> new double[][]{{c.cx(), c.cz(),
                        f.kind() == SeatPlan.Kind.MOUNT ? f.mountReach(drop) : c.r() + f.footReach(drop)}};
                case SeatPlan.Line l -> new double[][]{{l.x0(), l.z0(), f.footReach(drop)},
                                                       {l.x1(), l.z1(), f.footReach(drop)}};
                default -> new double[][]{};
            };
            for (double[] d : discs)
                while (s < REACH && Math.hypot(d[0], d[1] + s) + d[2] > south + s) s += 4;
        }
        return s;
    }

    public static int held(int index) {
        SeatPlan plan = SeatPlan.of(index);
        SeatPlan.Profile p = plan.profile();
        // The held radius is the summit's longer semi-axis plus the profile margin, or the plan's
        // reach capped at REACH if that is larger.
        return Math.max(Math.max(p.ax(), p.az()) + p.held(),
                Math.min(REACH, plan.reach()));
    }

    /**
     * 문파 좌표계의 산 높이: 정상 마루, 계단식 단, 단애, 그리고 남쪽 계단 골.
     */
    static double hill(long seed, int index, SeatPlan.Profile p, int floor, int base, double dx, double dz) {
        // Natural sects use the noise model, with the stair gully on.
        if (SeatPlan.of(index).natural())
            return natural(seed, index, p, floor, base, dx, dz, true);
        double t = beyond(p, dx, dz);

        // Every height carries +0.5 so that callers can recover the block top with floor(h - 0.5).
        if (t <= 0) return floor + 0.5;

        int end = p.terraceEnd();
        if (t <= end) {
            // Field cells get stepped terraces; other cells ramp linearly down to the terrace
            // drop, which fall reduces where hold applies.
            if (fields(seed, index, p, dx, dz))
                return floor - p.terraceH() * terraceStep(seed, index, p, dx, dz, t) + 0.5;
            return floor - p.terraceH() * p.terraces() * (t / end) * fall(index, dx, dz) + 0.5;
        }
        double h = cliffs(seed, index, p, floor, base, dx, dz, t, end);

        // 계단 양옆을 계단 높이에 맞춰 깎는다.
        if (dz > p.az()) {
            int stair = Math.max(base, stairTopRaw(index, floor, dz));
            // side is the distance beyond the stair plus one block of margin, and the walls rise
            // one block per block of side above the stair.
            double side = Math.max(0, Math.abs(dx) - STAIR_HALF - 1);
            h = Math.min(h, stair + side + 0.5);
            double rug = SeatPlan.of(index).rugged();
            if (rug > 0 && stair > base)
                h = Math.max(h, Math.max(base, stair - SPINE * side / rug) + 0.5);
        }
        return h;
    }

    private static double cliffs(long seed, int index, SeatPlan.Profile p,
                                 int floor, int base, double dx, double dz, double t, int end) {
        double angle = Math.atan2(dz, dx);
        SeatPlan plan = SeatPlan.of(index);
        double rug = plan.rugged();
        // The angular lobe mixes the seeded ridges with a two-lobed cos(2*angle) term in
        // proportion to axis.
        double lobe = plan.axis() > 0
                ? (1 - plan.axis()) * ridges(seed, index, angle)
                        + plan.axis() * Math.cos(2 * angle)
                : ridges(seed, index, angle);
        // Dividing by a larger factor shortens the effective distance, so positive lobes and spurs
        // push the slope further out and negative lobes pull it in.
        double r = end + (t - end) / (1 + (0.3 + 0.3 * rug) * lobe
                + rug * SPUR * spurs(seed, index, dx, dz, spurEnd(index, floor, base)));
        if (plan.steep() > 0) {
            double c = Math.cos(angle - plan.steepAt());
            // In the steepAt direction, cos² lengthens the effective distance, so the slope drops
            // sooner; it has no effect facing away from that direction.
            if (c > 0) r = end + (r - end) * (1 + plan.steep() * c * c);
        }
        double keep = hold(index, dx, dz);
        // Hold subtracts distance in its direction so the slope stays higher, but never back
        // inside the terrace zone.
        if (keep > 0) r = Math.max(end, r - plan.hold() * keep);
        double top = floor - p.terraceH() * p.terraces() * fall(index, dx, dz);
        // Ledge noise shifts band boundaries by up to one band around a half-band offset; rugged
        // sects add patch noise of up to rug*BREAK bands.
        double past = r - end + p.cliffEvery() * 0.5 * (1 + ledges(seed, index, angle))
                + (rug > 0 ? rug * BREAK * p.cliffEvery() * patches(seed, index, dx, dz) : 0);
        int band = (int) (past / p.cliffEvery());
        double in = past - band * p.cliffEvery();
        // Each band drops cliffH over CLIFF_RUN blocks and then stays flat. With cliffEvery 8 and
        // cliffH 6, past 19 gives band 2, in 3, so top-18, while past 17 gives top-14.4.
        double h = top - p.cliffH() * band - p.cliffH() * Math.min(1, in / CLIFF_RUN);

        // 둥근 사면 쪽으로 섞는다.
        double soft = SeatPlan.of(index).soft();
        if (soft > 0 && top > base) {
            // x is past divided by the run the bands need from top to base, so x=1 is where the
            // cliffs would reach the base.
            double x = Math.max(0, past) / Math.max(1e-6, ((top - base) / p.cliffH()) * p.cliffEvery());
            // The round profile falls as x to the power 1.6 down to base, then keeps dropping
            // cliffH per unit of x beyond it; soft blends toward it.
            double round = top - (top - base) * Math.pow(Math.min(x, 1), 1.6)
                    - Math.max(0, x - 1) * p.cliffH();
            h += (round - h) * soft;
        }

        // Above the base the height never exceeds the terrace top.
        if (h >= base) return Math.min(top, h) + 0.5;

        double reached = ((top - base) / p.cliffH()) * p.cliffEvery();
        double beyondBase = Math.max(0, past - reached);
        // Below the base, the apron tail starts where the bands would have reached the base.
        return base - APRON * beyondBase - beyondBase * beyondBase / TAIL + 0.5;
    }

    static double spurs(long seed, int index, double dx, double dz, double spurEnd) {
        // Pairs of (cos, sin) give five unit directions for this sect.
        double[] u = bearings(seed, index);
        double d = Math.sqrt(dx * dx + dz * dz);
        double best = 0;
        for (int k = 0; k < u.length; k += 2) {
            double along = dx * u[k] + dz * u[k + 1];
            if (along <= 0) continue;
            double across = Math.abs(dx * u[k + 1] - dz * u[k]);
            // A spur widens with distance: 6 blocks plus 0.16 per block along it. At along 100 the
            // width is 22, so across 11 gives 0.5.
            double w = 6 + along * 0.16;
            best = Math.max(best, Math.max(0, 1 - across / w));
        }
        // The strongest spur is smoothstepped, then faded in over the first 60 blocks from the
        // centre and out over the 60 blocks before spurEnd.
        return best * best * (3 - 2 * best)
                * Math.min(1, d / 60)
                * Math.clamp((spurEnd - d) / 60, 0, 1);
    }

    /** 시드별로 캐시한 문파마다의 지맥 방향(단위 벡터). */
    private record Bearings(long seed, double[][] unit) {}
    /**
     * Replaced as one immutable record, so a reader always sees a seed together with the array
     * built for it; a different seed rebuilds every sect's entry.
     */
    private static volatile Bearings BEARINGS = new Bearings(0, null);

    private static double[] bearings(long seed, int index) {
        Bearings b = BEARINGS;
        if (b.unit() == null || b.seed() != seed) {
            double[][] all = new double[SectSeatSites.SECTS.size()][];
            for (int i = 0; i < all.length; i++) {
                long h = seed ^ (i + 29) * -7723592293110705685L;
                h ^= h >>> 31;
                h *= -4658895280553007687L;
                h ^= h >>> 29;
                double[] u = new double[10];
                for (int k = 0; k < 5; k++) {
                    // Each of the five directions falls in its own sector of equal width and is
                    // jittered within the middle 60 percent of that sector by 12 bits of the hash.
                    double a = 3.291592653589793
                            + (k + 0.2 + 0.6 * (h >>> (k * 12) & 0xFFF) / 4096.0) * 0.5683185307179587;
                    u[2 * k] = Math.cos(a);
                    u[2 * k + 1] = Math.sin(a);
                }
                all[i] = u;
            }
            BEARINGS = b = new Bearings(seed, all);
        }
        // An index outside the sect list falls back to sect 0's bearings.
        return index >= 0 && index < b.unit().length ? b.unit()[index] : b.unit()[0];
    }

    static double spurEnd(int index, int floor, int base) {
        SeatPlan.Profile p = profile(index);
        double rug = SeatPlan.of(index).rugged();
        int top = floor - p.terraceH() * p.terraces();
        // Same cliff-band reach as mountainRadius, stretched by the largest stretch, plus one
        // band.
        double flank = ((double) Math.max(0, top - base) / p.cliffH() + rug * BREAK) * p.cliffEvery()
                * (1.3 + 0.3 * rug) + p.cliffEvery();
        // Capped at 250 blocks.
        return Math.min(250.0, Math.max(p.ax(), p.az()) + p.terraceEnd() + flank);
    }

    static final double LOBE = 26;

    static final double HOLD_RISE = 0.5;

    /** 문파가 정한 방향으로 산을 붙잡는 정도(0~1). */
    static double hold(int index, double dx, double dz) {
        SeatPlan plan = SeatPlan.of(index);
        // Zero when the sect sets no hold, and also at the centre, where the direction is
        // undefined.
        if (plan.hold() <= 0) return 0;
        double d2 = dx * dx + dz * dz;
        if (d2 < 1.0e-9) return 0;
        double c = dx * Math.cos(plan.holdAt()) + dz * Math.sin(plan.holdAt());
        if (plan.natural() && plan.holdWide() > 0) {
            // Wide natural hold maps the cosine to holdAt linearly, from 0 at -holdWide to 1
            // facing it, then squares it; holdWide 0.5 at right angles gives (1/3)² ≈ 0.11.
            double u = Math.max(0, (c / Math.sqrt(d2) + plan.holdWide())
                    / (1 + plan.holdWide()));
            return u * u;
        }
        // Otherwise only the facing half counts, unless holdBoth also counts the opposite side.
        if (c <= 0 && !plan.holdBoth()) return 0;
        double w = c * c / d2;
        // cos² of the angle, cubed for natural sects, gives a narrower hold.
        return plan.natural() ? w * w * w : w;
    }

    static double fall(int index, double dx, double dz) {
        // At full hold the terrace drop shrinks to 30 percent.
        return 1 - 0.7 * hold(index, dx, dz);
    }

    public static int terraceStep(long seed, int index, SeatPlan.Profile p, double dx, double dz, double t) {
        int n = p.terraces();
        double warp = SeatPlan.of(index).warp();
        // Without warp, terrace n covers t up to n*terraceW; terraceW 6 and t 13 give step 3,
        // clamped to [1, terraces].
        if (warp <= 0) return Math.clamp((int) Math.ceil(t / p.terraceW()), 1, n);
        double u = Math.clamp(t / (double) p.terraceEnd(), 0, 1);
        // Bend noise at scale 44 is damped by sin(pi*u), so the inner and outer terrace edges stay
        // fixed while the middle ones wander by up to 1.7*warp steps.
        double bend = lattice(seed ^ 0x7E44L ^ index * 625341585L, dx / 44.0, dz / 44.0);
        // Natural sects cancel the bend in front of the stair.
        if (SeatPlan.of(index).natural()) bend *= cone(dx, dz);
        return Math.clamp((int) Math.ceil(n * u + 1.7 * warp * bend * Math.sin(Math.PI * u)),
                1, n);
    }

    public static boolean fields(long seed, int index, SeatPlan.Profile p, double dx, double dz) {
        double warp = SeatPlan.of(index).warp();
        if (warp <= 0) return true;
        // The corridor within 19 blocks either side of the stair axis, south of the centre, is
        // always terraced.
        if (dz > 0 && Math.abs(dx) <= 19) return true;
        double arc = SeatPlan.of(index).fieldArc();
        // With fieldArc set, points whose dz/d falls below the arc are left unterraced.
        if (arc > -1 && dz < arc * Math.sqrt(dx * dx + dz * dz)) return false;
        long h = seed ^ (index + 41) * -7046029254386353131L;
        h ^= h >>> 31; h *= -4658895280553007687L; h ^= h >>> 29;
        double q1 = ((h & 0xFFFF) / 65536.0) * 6.283;
        double q2 = (((h >>> 16) & 0xFFFF) / 65536.0) * 6.283;
        double a = Math.atan2(dz, dx);
        double g = 0.6 * Math.sin(a * 2 + q1) + 0.4 * Math.sin(a * 5 + q2)
                + 0.8 * patches(seed ^ 0xF1E1DL, index, dx, dz);
        // The threshold is -0.05 at full warp and falls toward -0.4 as warp drops, so weaker warp
        // terraces more of the ring.
        return g > -0.05 - 0.35 * (1 - warp);
    }

    static double patches(long seed, int index, double dx, double dz) {
        // Two octaves at scales 36 and 15, weighted 0.7 and 0.3, keep the result within [-1, 1].
        return 0.7 * lattice(seed + index * 81L, dx / 36.0, dz / 36.0)
                + 0.3 * lattice(seed - index * 119L, dx / 15.0, dz / 15.0);
    }

    /** 격자점 값을 부드럽게 보간한 값 노이즈(-1~1). */
    private static double lattice(long seed, double x, double z) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        // Smoothstep fade removes slope breaks at cell edges before the bilinear blend.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = corner(seed, x0, z0), b = corner(seed, x0 + 1, z0);
        double c = corner(seed, x0, z0 + 1), e = corner(seed, x0 + 1, z0 + 1);
        return a + (b - a) * fx + ((c + (e - c) * fx) - (a + (b - a) * fx)) * fz;
    }

    private static double corner(long seed, int x, int z) {
        long h = seed ^ x * -7046029254386353131L ^ z * -4417276706812531889L;
        h ^= h >>> 29; h *= -4658895280553007687L; h ^= h >>> 32;
        // Maps the low 16 bits to [-1, 1]: 0 gives -1 and 65535 gives 1.
        return (h & 0xFFFF) / 32767.5 - 1.0;
    }

    static double ledges(long seed, int index, double angle) {
        long h = seed ^ (index + 13) * -7046029254386353131L;
        h ^= h >>> 29; h *= -4658895280553007687L; h ^= h >>> 31;
        double p1 = ((h & 0xFFFF) / 65536.0) * 6.283;
        double p2 = (((h >>> 16) & 0xFFFF) / 65536.0) * 6.283;
        double p3 = (((h >>> 32) & 0xFFFF) / 65536.0) * 6.283;
        // Harmonics with 4, 7 and 13 lobes and weights summing to 1 keep the ledge offset within
        // [-1, 1].
        return 0.5 * Math.sin(angle * 4 + p1)
                + 0.3 * Math.sin(angle * 7 + p2)
                + 0.2 * Math.sin(angle * 13 + p3);
    }

    /** 남쪽(+z) 계단 앞은 0, 그 밖은 1로 부드럽게 넘어가는 가중치. */
    static double cone(double dx, double dz) {
        if (dz <= 0) return 1;
        // Zero within 13 blocks of the stair axis on the south side, rising to 1 at 43 blocks or
        // anywhere at dz <= 0; dx 28 gives 0.5.
        double c = Math.clamp((Math.abs(dx) - 13) / 30.0, 0, 1);
        return c * c * (3 - 2 * c);
    }

    /** 자연 산이면 노이즈 돌출만큼 줄인 {@link #beyond} 거리. */
    public static double past(long seed, int index, SeatPlan.Profile p, double dx, double dz) {
        double raw = beyond(p, dx, dz);
        if (raw <= 0 || !SeatPlan.of(index).natural()) return raw;
        // Same seed, scales and channel 2 as the lobe inside natural, so this distance matches the
        // one natural uses for its summit edge.
        long s = seed ^ (index + 3) * 7146057691288625177L;
        double coarse = quad(s, dx / 64.0, dz / 64.0, 2);
        double fine = quad(s ^ 0x24B7L, dx / 24.0, dz / 24.0, 2);
        return raw - lobe(cone(dx, dz), coarse, fine);
    }

    private static double lobe(double cone, double a, double b) {
        // Pushes the summit edge out by 9 + 13a + 5b blocks, never by a negative amount and at
        // most 27, scaled down toward the stair by cone.
        return cone * Math.max(0, 9 + 13 * a + 5 * b);
    }

    /**
     * 자연 산의 높이: 노이즈로 흐트러진 정상 가장자리, 단, 지맥으로 늘어난 사면,
     * 그리고 남쪽 계단 골({@code gully}).
     */
    static double natural(long seed, int index, SeatPlan.Profile p,
                          int floor, int base, double dx, double dz, boolean gully) {
        double raw = beyond(p, dx, dz);
        if (raw <= 0) return floor + 0.5;
        SeatPlan plan = SeatPlan.of(index);
        double cone = cone(dx, dz);
        long s = seed ^ (index + 3) * 7146057691288625177L;
        long sb = s ^ 0x24B7L;

        // 굵은 격자(64)와 잔 격자(24)의 해시를 한 번씩만 구해 여러 채널로 나눠 쓴다.
        double ux = dx / 64.0, uz = dz / 64.0;
        double vx = dx / 24.0, vz = dz / 24.0;
        int ux0 = (int) Math.floor(ux), uz0 = (int) Math.floor(uz);
        int vx0 = (int) Math.floor(vx), vz0 = (int) Math.floor(vz);
        double fx = smooth(ux - ux0), fz = smooth(uz - uz0);
        double gx = smooth(vx - vx0), gz = smooth(vz - vz0);
        long a00 = hash(s, ux0,   uz0),   a10 = hash(s, ux0 + 1, uz0);
        long a01 = hash(s, ux0,   uz0 + 1),   a11 = hash(s, ux0 + 1, uz0 + 1);
        long b00 = hash(sb, vx0,   vz0),   b10 = hash(sb, vx0 + 1, vz0);
        long b01 = hash(sb, vx0,   vz0 + 1),   b11 = hash(sb, vx0 + 1, vz0 + 1);
        double a2 = channel(a00, a10, a01, a11, fx, fz, 2);
        double b2 = channel(b00, b10, b01, b11, gx, gz, 2);
        // t is the distance past the noise-widened summit edge; raw stays unwidened for the outer
        // cap.
        double t = raw - lobe(cone, a2, b2);

        int end = p.terraceEnd();
        double keep = hold(index, dx, dz);
        double fall = 1 - 0.7 * keep;
        double b3 = channel(b00, b10, b01, b11, gx, gz, 3);

        double h;
        if (t <= 0) {
            h = floor + 0.5;
        } else if (t <= end) {
            if (fields(seed, index, p, dx, dz)) {
                h = floor - p.terraceH() * terraceStep(seed, index, p, dx, dz, t) + 0.5;
            } else {
                // The unterraced ramp gets up to 1.5 blocks of noise, faded in over its first 10
                // blocks and never above floor.
                h = Math.min(floor + 0.5,
                        floor - p.terraceH() * p.terraces() * (t / end) * fall
                        + cone * 1.5 * b3 * Math.min(1, t / 10.0)
                        + 0.5);
            }
        } else {
            double d = Math.sqrt(dx * dx + dz * dz);
            double rug = plan.rugged();
            double stretchMax = 1.3 + 0.3 * rug;

            // Spurs and noise lengthen the slope only away from the stair front, where cone is
            // nonzero.
            double spur = cone > 0 ? cone * spursAll(seed, index, dx, dz, d) : 0;
            double a3 = channel(a00, a10, a01, a11, fx, fz, 3);
            double stretch = 0.92 + 0.42 * spur + cone * (0.34 * a3 + 0.14 * b3);
            if (plan.axis() > 0) {
                double xx = dx * dx, zz = dz * dz;
                // (xx - zz)/d² equals cos of twice the angle, so positive axis lengthens the slope
                // along x and shortens it along z.
                stretch *= 1 + 0.35 * plan.axis() * (xx - zz) / (d * d);
            }
            // Keeping the stretch at or below stretchMax is what makes the cap below a true outer
            // bound.
            stretch = Math.clamp(stretch, 0.62, stretchMax);
            double r = end + (t - end) / stretch;
            if (plan.steep() > 0) {
                double c = (dx * Math.cos(plan.steepAt()) + dz * Math.sin(plan.steepAt())) / d;
                if (c > 0) r = end + (r - end) * (1 + plan.steep() * c * c);
            }
            if (keep > 0) r = Math.max(end, r - plan.hold() * keep);

            double top = floor - p.terraceH() * p.terraces() * fall;
            // run is the horizontal length the bands need from top to base, at least 1 so x stays
            // finite.
            double run = Math.max(1,   (top - base) / p.cliffH() * p.cliffEvery());
            double x = (r - end) / run;
            if (x >= 1) {
                h = base - APRON * (x - 1) * run - (x - 1) * run * (x - 1) * run / TAIL + 0.5;
            } else {
                // Averages a linear and a smoothstep fall; both run from 0 at x=0 to 1 at x=1, and
                // x=0.5 gives 0.5.
                double fallen = 0.5 * x + 0.5 * x * x * (3 - 2 * x);
                double hs = top - (top - base) * fallen;
                // 거친 산은 사면 일부를 단애 계단으로 바꾼다.
                double rough = (1 - plan.soft()) * cone;
                if (rough > 0) {
                    double a0 = channel(a00, a10, a01, a11, fx, fz, 0);
                    double b0 = channel(b00, b10, b01, b11, gx, gz, 0);
                    double a1 = channel(a00, a10, a01, a11, fx, fz, 1);
                    double b1 = channel(b00, b10, b01, b11, gx, gz, 1);
                    // The mask chooses which patches become cliff steps; strong spurs suppress
                    // them so ridges stay smooth.
                    double mask = Math.clamp(0.45 + 1.1 * a1 + 0.6 * b1 - 0.9 * spur, 0, 1);
                    if (mask > 0) {
                        double w = 0.75 * a0 + 0.45 * b0;
                        double level = (top - hs) / p.cliffH() + w;
                        int k = (int) Math.floor(level);
                        // Within each cliffH level the riser occupies only the final 38 percent,
                        // leaving a flat ledge in front of each cliff.
                        double rise = Math.clamp((level - k - 0.62) / 0.38, 0, 1);
                        double hstep = top - p.cliffH() * (k + rise * rise * (3 - 2 * rise) - w);
                        hs += (hstep - hs) * rough * mask * mask * (3 - 2 * mask);
                    }
                }
                // Surface noise fades to nothing at the foot (x=1) and never lifts above the
                // terrace top.
                h = Math.min(top, hs + cone * 2.5 * b3 * (1 - x)) + 0.5;
            }
            // 최대로 늘어난 사면 밖으로는 나가지 않도록 덮는다.
            int top0 = floor - p.terraceH() * p.terraces();
            // tcap is the furthest the slope could reach at maximum stretch plus the hold shift.
            double tcap = end + (double) Math.max(0, top0 - base)
                    / p.cliffH() * p.cliffEvery() * stretchMax + p.cliffEvery()
                    + plan.hold() * keep;
            double over = raw - tcap;
            // Inside the cap the ceiling climbs 1.2 blocks per block inward from base; past it the
            // apron tail applies.
            double extra = over < 0 ? base - 1.2 * over
                                    : base - APRON * over - over * over / TAIL;
            h = Math.min(h, extra + 0.5);
        }
        if (keep > 0 && t > 0) {
            double u = Math.min(1, t / plan.hold());
            // Hold raises the slope by up to HOLD_RISE*hold*keep, ramping in over the first hold
            // blocks; the lift is full while h is within 30 percent of the floor-to-base drop and
            // gone beyond 80 percent.
            h += keep * HOLD_RISE * plan.hold() * u * u * (3 - 2 * u)
                    * Math.clamp(1.6 - (h < floor
                            ? (floor - h) / Math.max(1, floor - base) * 2 : 0), 0, 1);
        }
        // 계단 양옆을 계단 높이에 맞춰 깎는다.
        if (gully && dz > p.az()) {
            int foot = stairFoot(index, floor, base);
            // Beyond the stair foot the ground is left untouched.
            if (dz <= foot) {
                double stair = stairTop(index, floor, base, dz);
                double side = Math.max(0, Math.abs(dx) - STAIR_HALF - 1);
                h = Math.min(h, stair + side + 0.5);
                double rug = plan.rugged();
                if (rug > 0 && stair > base)
                    h = Math.max(h, stair - SPINE * side / rug + 0.5);
            }
        }
        return h;
    }

    /** 자연 지형을 따라 내려가는 계단의 칸별 높이와 발치. */
    private record ClimbedStair(int floor, int base, int[] top, int foot) {}

    /**
     * One slot per sect index below 16; other indices are rebuilt on every call.
     */
    private static final ClimbedStair[] STAIRS = new ClimbedStair[16];

    /** 문파별로 캐시한 자연 계단. {@link #FLIGHT} 단마다 {@link #LANDING} 칸 쉰다. */
    static ClimbedStair stair(int index, int floor, int base) {
        ClimbedStair c = index >= 0 && index < STAIRS.length ? STAIRS[index] : null;
        // Reuse requires the same floor and base; the seed is not part of the key, since the table
        // samples natural with seed 0.
        if (c != null && c.floor() == floor && c.base() == base) return c;
        SeatPlan.Profile p = profile(index);
        int az = p.az();
        int n = REACH - az;
        int[] top = new int[n + 1];
        int level = floor;

        int steps = 0, rest = 0, foot = -1;
        top[0] = floor;
        for (int k = 1; k <= n; k++) {
            // The target is one block below the natural surface on the stair axis, clamped between
            // base and floor.
            int slope = (int) Math.floor(natural(0, index, p, floor, base, 0, az + k, false) - 0.5) - 1;
            int want = Math.max(base, Math.min(floor, slope));
            // After every FLIGHT steps the stair holds level for LANDING columns; it descends at
            // most one block per column and never rises.
            if (rest > 0) {
                rest--;
            } else if (level > want) {
                level--;
                if (++steps == FLIGHT) { steps = 0; rest = LANDING; }
            }
            top[k] = level;
            // The foot is the first column at or below base, or REACH if the stair never gets
            // there.
            if (foot < 0 && level <= base) foot = az + k;
        }
        ClimbedStair st = new ClimbedStair(floor, base, top, foot < 0 ? REACH : foot);
        if (index >= 0 && index < STAIRS.length) STAIRS[index] = st;
        return st;
    }

    static int naturalFoot(int index, int floor, int base) {
        return stair(index, floor, base).foot();
    }

    private static double smooth(double f) {
        return f * f * (3 - 2 * f);
    }

    private static long hash(long seed, int x, int z) {
        long h = seed ^ x * -7046029254386353131L ^ z * -4417276706812531889L;
        h ^= h >>> 29; h *= -4658895280553007687L; h ^= h >>> 32;
        return h;
    }

    /** 네 모서리 해시의 {@code k}번째 16비트를 -1~1로 보간한다. */
    private static double channel(long a, long b, long c, long e, double fx, double fz, int k) {
        // k from 0 to 3 selects bits 16k to 16k+15, so each corner hash supplies four independent
        // values.
        int sh = 16 * k;
        double va = ((a >>> sh) & 0xFFFF) / 32767.5 - 1.0;
        double vb = ((b >>> sh) & 0xFFFF) / 32767.5 - 1.0;
        double vc = ((c >>> sh) & 0xFFFF) / 32767.5 - 1.0;
        double ve = ((e >>> sh) & 0xFFFF) / 32767.5 - 1.0;
        double top = va + (vb - va) * fx;
        // Bilinear blend across the cell with already-faded fractions, giving a value within [-1,
        // 1].
        return top + (vc + (ve - vc) * fx - top) * fz;
    }

    private static double quad(long seed, double x, double z, int k) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        return channel(hash(seed, x0,   z0),
                hash(seed, x0 + 1, z0),
                hash(seed, x0,   z0 + 1),
                hash(seed, x0 + 1, z0 + 1),
                smooth(x - x0), smooth(z - z0), k);
    }

    /** 시드별로 캐시한 자연 산 지맥의 방향과 폭. */
    private record AllBearings(long seed, double[][] unit) {}
    private static volatile AllBearings ALL = new AllBearings(0, null);

    static double spursAll(long seed, int index, double dx, double dz, double d) {
        AllBearings b = ALL;
        if (b.unit() == null || b.seed() != seed) {
            double[][] all = new double[SectSeatSites.SECTS.size()][];
            for (int i = 0; i < all.length; i++) {
                long h = hash(seed ^ 0x5B0E5L, i, 77);
                // Six triples for each sect: direction cosine, direction sine, and a width growth
                // between 0.10 and 0.22 per block along.
                double[] u = new double[18];
                for (int k = 0; k < 6; k++) {
                    long q = hash(h, k, 3);
                    double a = 2.1707963267948966 + (k + 0.15 + 0.7 * (q & 0xFFF) / 4096.0) * 0.8471975511965977;
                    u[3 * k] = Math.cos(a);
                    u[3 * k + 1] = Math.sin(a);
                    u[3 * k + 2] = 0.10 + 0.12 * ((q >>> 12) & 0xFFF) / 4096.0;
                }
                all[i] = u;
            }
            ALL = b = new AllBearings(seed, all);
        }
        double[] u = index >= 0 && index < b.unit().length ? b.unit()[index] : b.unit()[0];
        double best = 0;
        for (int k = 0; k < u.length; k += 3) {
            double along = dx * u[k] + dz * u[k + 1];
            if (along <= 0) continue;
            double across = Math.abs(dx * u[k + 1] - dz * u[k]);
            // Spur width is 5 blocks plus the growth times the distance along; unlike spurs, there
            // is no fade near an outer end.
            best = Math.max(best, 1 - across / (5 + u[k + 2] * along));
        }
        // Negative closeness yields 0 before smoothstep; the result fades in over the first 50
        // blocks from the centre.
        return best <= 0 ? 0 : best * best * (3 - 2 * best) * Math.min(1, d / 50.0);
    }

    public static int lift(long seed, int index, int floor, int base, int dx, int dz) {
        SeatPlan plan = SeatPlan.of(index);
        double hill = hill(seed, index, plan.profile(), floor, base, dx, dz);
        // Converts the hill to a block offset from floor and passes it to the plan's lift for this
        // column.
        return plan.lift(dx, dz, (int) Math.floor(hill - 0.5) - floor);
    }

    public static double surface(long seed, int index, int floor, int base, double dx, double dz) {
        SeatPlan plan = SeatPlan.of(index);
        SeatPlan.Profile p = plan.profile();
        double hill = hill(seed, index, p, floor, base, dx, dz);
        // Stair columns outside the summit and not past the foot return the stair height and skip
        // lifts.
        if (!inSummit(p, dx, dz) && onStair(index, dx, dz) && dz <= stairFoot(index, floor, base))
            return stairTop(index, floor, base, dz) + 0.5;
        int lift = plan.lift((int) Math.floor(dx), (int) Math.floor(dz),
                (int) Math.floor(hill - 0.5) - floor);
        // Integer.MIN_VALUE from lift keeps the raw hill; otherwise the lifted block offset
        // becomes the surface.
        return lift == Integer.MIN_VALUE ? hill : floor + lift + 0.5;
    }

    /** 산 지형을 그대로 쓸지(1) 주변 지형에 맡길지(0). */
    public static double weight(long seed, int index, int floor, int base, double dx, double dz) {
        SeatPlan plan = SeatPlan.of(index);
        SeatPlan.Profile p = plan.profile();
        // Within the held margin of the summit, or within CLIMATE blocks of the centre, the
        // mountain always wins.
        if (beyond(p, dx, dz) <= p.held() || dx * dx + dz * dz <= CLIMATE * CLIMATE)
            return 1;
        if (onStair(index, dx, dz) && dz <= stairFoot(index, floor, base)) return 1;
        int ix = (int) Math.floor(dx);
        int iz = (int) Math.floor(dz);
        double hill = hill(seed, index, p, floor, base, dx, dz);
        int hillLift = (int) Math.floor(hill - 0.5) - floor;
        // Columns where lift returns Integer.MIN_VALUE are left to the surrounding terrain.
        if (plan.lift(ix, iz, hillLift) == Integer.MIN_VALUE) return 0;
        SeatPlan.Feature f = plan.feature(ix, iz, hillLift);
        // Raising features yield to the surrounding terrain except on their own top.
        return f != null && f.raises() && !f.top(ix, iz) ? 0 : 1;
    }

    /** {@link #surface}와 {@link #weight}를 한 번에 구해 {@code out[0]}, {@code out[1]}에 담는다. */
    public static void sample(long seed, int index, int floor, int base, double dx, double dz, double[] out) {
        SeatPlan plan = SeatPlan.of(index);
        SeatPlan.Profile p = plan.profile();
        double hill = hill(seed, index, p, floor, base, dx, dz);
        // Evaluates hill once and gives the same results as surface and weight case by case,
        // including stair columns inside the summit, which fall through with weight 1.
        boolean stair = onStair(index, dx, dz) && dz <= stairFoot(index, floor, base);
        boolean held = beyond(p, dx, dz) <= p.held() || dx * dx + dz * dz <= CLIMATE * CLIMATE;
        if (stair && !inSummit(p, dx, dz)) {
            out[0] = stairTop(index, floor, base, dz) + 0.5;
            out[1] = 1;
            return;
        }
        int ix = (int) Math.floor(dx);
        int iz = (int) Math.floor(dz);
        int hillLift = (int) Math.floor(hill - 0.5) - floor;
        int lift = plan.lift(ix, iz, hillLift);
        out[0] = lift == Integer.MIN_VALUE ? hill : floor + lift + 0.5;
        if (!held && !stair) {
            if (lift == Integer.MIN_VALUE) {
                out[1] = 0;
            } else {
                SeatPlan.Feature f = plan.feature(ix, iz, hillLift);
                out[1] = f != null && f.raises() && !f.top(ix, iz) ? 0 : 1;
            }
        } else {
            out[1] = 1;
        }
    }

    public static double density(double surface, int y) {
        // Turns a surface height into a block density using the same rule as city hills.
        return CityHill.density(surface, y);
    }
}
