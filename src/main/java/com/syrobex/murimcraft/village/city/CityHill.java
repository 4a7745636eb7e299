package com.syrobex.murimcraft.village.city;

import java.util.List;

/**
 * The sloped hill a city is built on: a flat crown out to a per-bin polar edge, then a
 * flank falling to the surrounding ground and a shoulder that keeps falling past it.
 *
 * <p>{@link #surface} gives the hill's height at a column, {@link #weight} and
 * {@link #influence} how strongly the hill holds there, {@link #mix} blends the hill
 * with the world's own height, and {@link #density} turns a surface into a clamped
 * terrain density.
 */
public final class CityHill {

    /** Polar bins around the city centre. */
    static final int BINS = 720;

    /** Distance past the edge over which {@link #weight} stays at full strength. */
    public static final int AIR = 28;

    /** Density per block of distance to the surface. */
    public static final double GRADIENT = 0.05;

    /** Bounds of the crown floor. */
    public static final int MIN_FLOOR = 80;
    public static final int MAX_FLOOR = 236;
    /** The least rise of the crown over its base. */
    public static final int LIFT = 16;

    /** The most rise of the crown over its base, unless the crown itself is lower. */
    public static final int MAX_LIFT = 40;

    /** Divisor of the shoulder's quadratic fall past the flank. */
    static final double TAIL = 90.0;

    /** The least distance a bin's edge is widened to. */
    static final int SINK = 72;

    /** {@link #fade} of the largest city radius. */
    public static final int FADE = 552;

    private CityHill() {}

    /** The hill's foot distance from the centre for a city radius. */
    public static int foot(int radius) {
        return radius + 128;
    }

    /**
     * One city's polar profile: the crown edge per bin, the margin added to it, the
     * flank length factor, and the largest edge.
     */
    public record Shape(double[] edge, double[] margin, double[] length, double maxEdge) {

        /** The flank's length for a given drop, clamped to 84..172 blocks. */
        public static double flank(int drop) {
            // Worked example: a drop of 4 gives 49.6, which clamps up to 84; a drop of 30 gives
            // 138; a drop of 40 or more clamps to 172.
            return Math.clamp(3.4 * drop + 36.0, 84.0, 172.0);
        }

        /** This city's furthest reach: the largest edge plus margin, flank and ripple allowance. */
        public double reach(int drop) {
            // Allows for the largest margin (4 + 2 × 1) and for the flank stretched by up to 1.25.
            // The square root of 6480 is about 80.5 blocks of further slack.
            return maxEdge + 6.0 + flank(drop) * 1.25 + Math.sqrt(720.0 * 9.0) + 2.0;
        }

        /** The polar bin a ground offset falls into. */
        int bin(double dx, double dz) {
            double angle = StrictMath.atan2(dz, dx);
            // Shifting atan2's (-π, π] range by π puts bin 0 at the negative x axis. An angle of
            // exactly π would give BINS, which floorMod wraps back to 0.
            int k = (int) Math.floor((angle + Math.PI) / (2.0 * Math.PI) * BINS);
            return Math.floorMod(k, BINS);
        }

        /** The fractional bin a ground offset points into. */
        double at(double dx, double dz) {
            double f = (StrictMath.atan2(dz, dx) + Math.PI) / (2.0 * Math.PI) * BINS;
            // A result of exactly BINS is folded to 0 so that lerp and the bins agree at the seam.
            return f >= BINS ? f - BINS : f;
        }

        /** Linear read of a per-bin array at a fractional bin. */
        static double lerp(double[] v, double f) {
            int k = (int) Math.floor(f);
            double t = f - k;
            // The upper neighbour wraps, so a fractional bin just below BINS blends the last bin
            // with bin 0.
            return v[Math.floorMod(k, BINS)] * (1.0 - t) + v[Math.floorMod(k + 1, BINS)] * t;
        }

        /** Distance beyond the edge along the offset's direction; negative inside. */
        double outside(double dx, double dz, double f) {
            return Math.sqrt(dx * dx + dz * dz) - lerp(edge, f);
        }
    }

    /**
     * The shape of one city's hill: each bin's edge is the furthest built column in that
     * direction, widened toward its angular neighbours and then smoothed.
     */
    public static Shape shape(long worldSeed, int sector, int cx, int cz) {
        int centre = CityLayout.CENTRE;
        int radius = CitySites.radius(worldSeed, cx, cz);
        long city = CityPlanner.mix(worldSeed, cx - centre, cz - centre);
        CityOutline.Outline outline = CityOutline.of(city, CityOutline.kind(worldSeed, sector), radius);
        List<CityGates.Postern> posterns = CityGates.of(outline, city, radius);

        // The scan covers the whole footprint plus 36 blocks, matching the city margin used by the
        // index.
        int span = centre + 36;
        double[] raw = new double[BINS];
        // This probe exists only for bin(). Its margin and length arrays are null, so calling
        // outside or lerp on them would fail.
        Shape probe = new Shape(raw, null, null, 0.0);
        for (int pz = -span; pz <= span; pz++) {
            for (int px = -span; px <= span; px++) {
                double r = Math.sqrt((double) px * px + (double) pz * pz);
                // Columns closer than 0.7 of the radius are skipped. The edge is set by the
                // outermost built ground, and inner columns can never be the furthest in a bin.
                if (r < radius * 0.7 || !built(outline, px, pz, radius, posterns)) continue;
                // The 0.75 covers the column's own half-width, so the edge lies past the last
                // block rather than through its centre.
                double far = r + 0.75;
                int k = probe.bin(px, pz);
                if (far > raw[k]) raw[k] = far;
            }
        }

        // Push raw bins toward their angular neighbours, then smooth.
        double[] wide = new double[BINS];
        for (int k = 0; k < BINS; k++) {
            double m = 0.0;
            // A running maximum over ±8 bins (±4°) closes narrow gaps where a direction has no
            // built column. SINK then keeps every edge at 72 blocks or more, including bins that
            // saw nothing.
            for (int d = -8; d <= 8; d++) m = Math.max(m, raw[Math.floorMod(k + d, BINS)]);
            wide[k] = Math.max(m, (double) SINK);
        }
        double[] edge = new double[BINS];
        double maxEdge = 0.0;
        for (int k = 0; k < BINS; k++) {
            double s = 0.0;
            // A 13-bin box average smooths out the steps left by the maximum. Because the window
            // wraps with floorMod, the seam at bin 0 is smoothed too.
            for (int d = -6; d <= 6; d++) s += wide[Math.floorMod(k + d, BINS)];
            edge[k] = s / 13.0;
            maxEdge = Math.max(maxEdge, edge[k]);
        }

        // Per-bin margin and flank length, varied by seeded low-frequency sines.
        double[] margin = new double[BINS];
        double[] length = new double[BINS];
        double[] ph = new double[6];
        for (int i = 0; i < ph.length; i++) {
            // The top 53 bits of the hash give a uniform [0,1) value, which is scaled to a phase
            // in [0, 2π). Salts 400 to 405 keep these phases separate from other uses of the city
            // hash.
            ph[i] = ((CityOutline.hash(city, 400 + i) >>> 11) * 0x1.0p-53) * 2.0 * Math.PI;
        }
        for (int k = 0; k < BINS; k++) {
            double t = 2.0 * Math.PI * k / BINS;
            double ripA = 0.55 * StrictMath.sin(3.0 * t + ph[0])
                    + 0.30 * StrictMath.sin(5.0 * t + ph[1])
                    + 0.15 * StrictMath.sin(11.0 * t + ph[2]);
            double ripB = 0.50 * StrictMath.sin(2.0 * t + ph[3])
                    + 0.30 * StrictMath.sin(4.0 * t + ph[4])
                    + 0.20 * StrictMath.sin(7.0 * t + ph[5]);
            // ripA stays within ±1, so the margin ranges from 2 to 6 blocks.
            margin[k] = 4.0 + 2.0 * ripA;
            // ripB stays within ±1, so the flank length factor ranges from 0.78 to 1.22.
            length[k] = 1.0 + 0.22 * ripB;
        }
        return new Shape(edge, margin, length, maxEdge);
    }

    /**
     * Is {@code (px, pz)} city-built? Everything not outside the outline is, as is the moat
     * ring; outside it only towers, the gate road strips and the postern passages count.
     */
    static boolean built(CityOutline.Outline outline, int px, int pz, int radius,
                         List<CityGates.Postern> posterns) {
        if (!CityPlanner.outside(outline, px, pz) || CityOutline.moatRing(outline, px, pz)) return true;
        for (CityOutline.Tower t : outline.towers()) {
            if (Math.abs(px - t.x()) <= t.half() + 1 && Math.abs(pz - t.z()) <= t.half() + 1) return true;
        }
        // Straight gate roads along both axes, then the postern passages.
        int ax = Math.abs(px), az = Math.abs(pz);
        // The half-width of 11 makes a 23-wide strip, which covers the 21-wide gate ramp plus one
        // block on each side. The strip runs out to the radius + 16 + 3.
        int half = 11, out = radius + 16 + 3;
        if (ax <= half && az <= out) return true;
        if (az <= half && ax <= out) return true;
        for (CityGates.Postern p : posterns) {
            int[] dir = CityLayout.OUTWARD[p.side()];
            // along and outward project the offset onto the postern's side: outward follows
            // OUTWARD[side], and along is perpendicular to it.
            int along = -dir[1] * px + dir[0] * pz;
            int outward = dir[0] * px + dir[1] * pz;
            if (Math.abs(along - p.along()) <= 4
                    && outward >= p.inner() && outward <= p.outer() + 16 + 3) return true;
        }
        return false;
    }

    /**
     * The hill's surface elevation at a column: {@code floor} up to the edge plus margin,
     * then a quadratic fall of the drop to {@code base} over the flank, then a shoulder
     * falling further, with a seeded ripple on the slopes.
     *
     * @param floor the crown's level
     * @param base  the ground level the flank falls to
     */
    public static double surface(int floor, int base, Shape shape, double dx, double dz,
                                 long seed, int x, int z) {
        double f = shape.at(dx, dz);
        double m = shape.outside(dx, dz, f) - Shape.lerp(shape.margin, f);
        // The 0.5 puts the surface at the middle of the floor block. The sloped branches below add
        // the same 0.5.
        if (m <= 0.0) return (double) floor + 0.5; // flat crown
        // The drop is at least 4, so a base level with or above the floor still produces a real
        // slope.
        int drop = Math.max(4, floor - base);
        double len = Shape.flank(drop) * Shape.lerp(shape.length, f);
        double t = m / len;
        double h;
        double amp;
        if (t <= 1.0) {
            double u = 1.0 - t;
            // The quadratic starts flat where it meets the crown, at t = 0, and reaches the base
            // at t = 1. Example: with a drop of 20 and t = 0.5, h = floor − 15.
            h = floor - drop * (1.0 - u * u);
            // The ripple grows from 0 at the crown edge to its full 5 blocks by t = 0.4, so the
            // crown rim stays level.
            amp = 5.0 * Math.min(1.0, t * 2.5);
        } else {
            // Past the flank the shoulder keeps falling quadratically below the base.
            double past = m - len;
            h = base - past * past / TAIL;
            amp = 5.0;
        }
        // Ripple of up to ±amp blocks.
        return h + 0.5 + amp * (ripple(seed, x, z) - 0.5) * 2.0;
    }

    /**
     * The hill's weight at a ground offset: 1 up to {@link #AIR} past the edge, falling
     * smoothly to 0 over the flank length after that.
     */
    public static double weight(Shape shape, int drop, double dx, double dz) {
        double f = shape.at(dx, dz);
        double m = shape.outside(dx, dz, f);
        // The flat zone is measured from the edge without the margin, unlike in surface.
        if (m <= AIR) return 1.0;
        double end = AIR + Shape.flank(Math.max(4, drop)) * Shape.lerp(shape.length, f);
        if (m >= end) return 0.0;
        // This is a half-cosine from 1 down to 0. It meets the constant parts at both ends with
        // zero slope.
        return 0.5 + 0.5 * StrictMath.cos(Math.PI * (m - AIR) / (end - AIR));
    }

    /** The distance from the centre beyond which the city fades out. */
    public static int fade(int radius) {
        return radius + 344;
    }

    /** Where {@link #influence} starts leaving 1. */
    static int held(int radius) {
        return radius + 44;
    }

    /** Where {@link #influence} reaches 0 and the world's own height takes over. */
    static int yieldAt(int radius) {
        return radius + 154;
    }

    /**
     * The hill's pull on the ground at a column: 1 out to {@link #held}, then a cosine
     * step down to 0 at {@link #yieldAt}.
     */
    public static double influence(double dx, double dz, int radius) {
        double r = Math.sqrt(dx * dx + dz * dz);
        int held = held(radius);
        int fade = yieldAt(radius);
        if (r <= held) return 1.0;
        if (r >= fade) return 0.0;
        // Example: with a radius of 176, the pull is 1 out to 220 and 0 from 330 onward. It is 0.5
        // at 275.
        return 0.5 + 0.5 * StrictMath.cos(Math.PI * (r - held) / (fade - held));
    }

    /**
     * Blends the world's height with the hill: never below the hill, and world ground above
     * it is pulled down toward the hill by the weight {@code w}.
     */
    public static double mix(double hill, double world, double w) {
        // When w is 1 the result is the hill, and when w is 0 the world ground stands as it is.
        // World ground below the hill is always raised to the hill.
        return world > hill ? hill + (1.0 - w) * (world - hill) : hill;
    }

    /** The terrain density at height {@code y} for a surface, clamped to [-1, 1]. */
    public static double density(double surface, int y) {
        double d = (surface - y) * GRADIENT;
        // Example: a surface 10 blocks above y gives 0.5, and anything 20 or more blocks away
        // saturates at ±1.
        return d > 1.0 ? 1.0 : d < -1.0 ? -1.0 : d;
    }

    /**
     * The crown's level: the crown height held between base + {@link #LIFT} and
     * base + {@link #MAX_LIFT}, then clamped to {@link #MIN_FLOOR}..{@link #MAX_FLOOR}.
     */
    public static int floor(int base, int crown) {
        // The crown is held within 16 to 40 blocks above the base, and LIFT wins if the two bounds
        // conflict. The later clamp to 80..236 can still override both.
        int f = Math.max(base + LIFT, Math.min(crown, base + MAX_LIFT));
        // Math.clamp with int arguments requires Java 21 or later.
        return Math.clamp(f, MIN_FLOOR, MAX_FLOOR);
    }

    /** Seeded smooth value noise in [0, 1): smoothstep-interpolated lattice cells 36 blocks apart. */
    static double ripple(long seed, int x, int z) {
        double fx = x / 36.0, fz = z / 36.0;
        int ix = (int) Math.floor(fx), iz = (int) Math.floor(fz);
        double tx = fx - ix, tz = fz - iz;
        tx = tx * tx * (3.0 - 2.0 * tx); // smoothstep so cells don't show as a grid
        tz = tz * tz * (3.0 - 2.0 * tz);
        double a = cell(seed, ix, iz), b = cell(seed, ix + 1, iz);
        double c = cell(seed, ix, iz + 1), d = cell(seed, ix + 1, iz + 1);
        // This is bilinear interpolation of the four corner values with smoothed weights. The
        // result stays inside their [0,1) range.
        return a + (b - a) * tx + ((c + (d - c) * tx) - (a + (b - a) * tx)) * tz;
    }

    /** A stable [0,1) value per lattice cell from a 64-bit hash mix. */
    private static double cell(long seed, int x, int z) {
        // The shift and multiply steps that follow are the 64-bit finaliser from MurmurHash3. The
        // result is well spread even for neighbouring cells.
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits fill a double's mantissa exactly, so the result is strictly below 1.
        return (h >>> 11) * 0x1.0p-53;
    }
}
