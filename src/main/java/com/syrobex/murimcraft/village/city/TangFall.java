package com.syrobex.murimcraft.village.city;

/**
 * The waterfall down the scarp: up to two pools stepped between {@code y0}
 * and {@code top}, each pouring over a notched lip into the next, the lowest
 * one feeding the brook.
 *
 * <p>Everything is recomputed from the world seed, so every caller asking
 * about the same fall gets the same answer.
 */
public final class TangFall {

    /** The half-width of the notch table: columns with |u| up to it have a
     *  slot. */
    public static final int ZONE = 40;
    /** The brook. */
    public static final int BROOK = 6;

    public final int n;             // pools between the bottom and the top (0..2)
    public final int foot;          // out-depth where the first row begins
    public final int y0;            // the bottom level
    public final int top;           // the top level
    private final int[] surface;    // [n+2] the level of each row
    private final int[] face;       // [n+2] out-depth where each row begins
    private final int[] centre;     // [n+2] each pool's channel middle (drifts with the seed)
    private final int[] cut;        // [n+2] half-width of each pool's lowered middle
    private final int[] water;      // [n+2] each pool's HALF-width on the ward axis; pour span = 2*water+1
    private final boolean[][] tooth;// [n+2][81] each lip's notches (slot = u+ZONE)
    private final long seed;

    public TangFall(long seed, int foot, int y0, int top) {
        this.seed = seed;
        this.foot = foot;
        this.y0 = y0;
        this.top = top;
        // All per-fall randomness comes from this one hash, so the same seed always gives the same
        // levels, widths and drift.
        final long h = CityPlanner.mix(seed ^ 0xFA30L, 0, 0);
        final int drop = top - y0;
        // A drop under 12 leaves no room for a pool, so it has only the bottom and top rows; 22 or
        // more fits two steps of at least 5 each.
        this.n = drop >= 22 ? 2 : drop >= 12 ? 1 : 0;
        surface = new int[n + 2];
        face = new int[n + 2];
        centre = new int[n + 2];
        cut = new int[n + 2];
        water = new int[n + 2];
        surface[0] = y0;
        surface[n + 1] = top;
        if (n == 2) {              // the first step lies a little below mid-drop
            int s1 = y0 + (int) Math.round(drop * (0.36 + 0.12 * r(h, 1)));
            // Keeps at least 7 below the first step and 11 above it, so the second step still has
            // room for its own 5-block margins.
            s1 = Math.clamp(s1, y0 + 7, top - 11);
            final int s2 = s1 + (int) Math.round((top - s1) * (0.45 + 0.15 * r(h, 2)));
            surface[1] = s1;
            // With drop 30 and r = 0.5, s1 = y0 + 13; s2 = s1 + round(17 * 0.525) = s1 + 9.
            surface[2] = Math.clamp(s2, surface[1] + 5, top - 5);
        } else if (n == 1) {
            surface[1] = y0 + (int) Math.round(drop * (0.5 + 0.1 * r(h, 1)));
        }
        // Each row begins a few blocks further out than the one before.
        face[1] = foot;
        for (int k = 2; k <= n + 1; k++) {
            // Row 2 steps out 4 or 5 from row 1, and row 3 steps out 3 or 4; row 0 has no face and
            // is only the brook.
            face[k] = face[k - 1] + (k == 2 ? 4 : 3) + (int) Math.floorMod(h >>> (4 * k), 2L);
        }
        // Widths: each lower pool is wider than the one above it.
        water[n + 1] = 3 + (int) Math.floorMod(h >>> 20, 2L);   // the top water: 7 or 9 side to side
        cut[n + 1] = water[n + 1];
        centre[n + 1] = 0;
        for (int k = n; k >= 0; k--) {
            // Each lower pool's half-width is 4..6 wider than the one above, so every pour lands
            // inside the pool below.
            water[k] = water[k + 1] + 4 + (int) Math.floorMod(h >>> (24 + 3 * k), 3L);
            cut[k] = water[k] + 2;
            // The gap between the two half-widths, less one, so a drift of at most room keeps the
            // upper span inside the lower.
            final int room = water[k] - water[k + 1] - 1;
            // The channel drifts with the seed; the drift is clamped so each
            // pool's span still holds the span of the pool above it.
            final int drift = (int) Math.floorMod(h >>> (36 + 4 * k), 5L) - 2;    // -2..+2
            centre[k] = centre[k + 1] + Math.clamp(drift, -room, room);
        }
        // The drift computed for row 0 is discarded here.
        centre[0] = centre[1];     // the brook follows the lowest pool
        // The notches: runs of 2..5 pouring columns between notches of 1..2.
        tooth = new boolean[n + 2][81];
        for (int k = 1; k <= n + 1; k++) {
            teeth(k);
        }
    }

    private static double r(long h, int k) {
        // Gives a fraction in [0, 0.999] in steps of 0.001, keyed by k.
        return Math.floorMod(CityPlanner.mix(h, k, 0x5EED), 1000L) / 1000.0;
    }

    private void teeth(int k) {
        final int lo = centre[k] - water[k];
        final int hi = centre[k] + water[k];
        final long h = CityPlanner.mix(seed ^ 0xFA31L, k, 0);
        if (k == n + 1) {          // the top: a single notch
            // Places the notch at least two columns in from the low edge; max(1, ...) keeps
            // floorMod from dividing by zero on a narrow lip.
            final int at = lo + 2 + Math.floorMod(h, Math.max(1, hi - lo - 3));
            // keep the notch off the middle column
            this.tooth[k][(at == centre[k] ? at + ((h & 1L) == 0L ? 1 : -1) : at) + ZONE] = true;
            return;
        }
        // The run starts at lo or one past it, so the lip's edge is not always the same.
        int u = lo + (int) Math.floorMod(h, 2L);
        boolean fall = true;
        for (int i = 0; u <= hi; i++) {
            // Pour runs use 2 bits from shifts 2, 5, 8...; notch runs use 1 bit from shifts 5,
            // 8...; the bit windows overlap between steps.
            final int len = fall ? 2 + (int) Math.floorMod(h >>> (3 * i + 2), 4L)
                                 : 1 + (int) Math.floorMod(h >>> (3 * i + 5), 2L);
            if (!fall) {
                // A notch run that would pass the far edge is cut at hi.
                for (int j = 0; j < len && u + j <= hi; j++) {
                    this.tooth[k][u + j + ZONE] = true;
                }
            }
            u += len;
            fall = !fall;
        }
        // True only when the start was moved to lo + 1, which left column lo uncovered.
        if (lo + (int) Math.floorMod(h, 2L) > lo) {
            this.tooth[k][lo + ZONE] = true;   // the skipped edge column is notched too
        }
    }

    /** The level of row {@code k}. */
    public int surface(int k) {
        return surface[k];
    }

    /** The out-depth where row {@code k} begins at column {@code u}, with a
     *  0..1 wobble per pair of columns. */
    public int face(int k, int u) {
        // The top row's face has no wobble, and every k past n reads it.
        if (k > n) {
            return face[n + 1];
        }
        // Columns share the wobble in pairs; floorDiv keeps the pairs lined up on negative u.
        return face[k] + (int) Math.floorMod(
                CityPlanner.mix(seed ^ 0xFA32L, Math.floorDiv(u, 2), k), 2L);
    }

    public int centre(int k) {
        return centre[k];
    }

    public int water(int k) {
        return water[k];
    }

    /**
     * Which row owns column {@code u} at out-depth {@code out}; 0 before the
     * first row.
     */
    public int tier(int u, int out) {
        // Checks from the highest row down, so the outermost face this column has reached wins.
        for (int k = n + 1; k >= 1; k--) {
            if (out >= face(k, u)) {
                return k;
            }
        }
        return 0;
    }

    /** Is the channel middle of pool {@code k} lowered here? The edge wobbles
     *  by one with {@code out}. */
    public boolean cut(int k, int u, int out) {
        if (k < 1 || k > n) {
            return false;
        }
        // e is -1, 0 or +1 per out-depth, so the lowered middle's edge shifts by one from row to
        // row.
        final int e = (int) Math.floorMod(CityPlanner.mix(seed ^ 0xFA33L, out, k), 3L) - 1;
        return Math.abs(u - centre[k]) <= cut[k] + e;
    }

    /** Does column {@code u} lie within pool {@code k}'s width? */
    public boolean wet(int k, int u) {
        return Math.abs(u - centre[k]) <= water[k];
    }

    /** Does row {@code k} pour at this column? — the pool's own width, less
     *  its notches. Columns past the notch table keep pouring. */
    public boolean pours(int k, int u) {
        return k >= 1 && k <= n + 1
                && wet(k, u)
                && (u + ZONE < 0 || u + ZONE > 2 * ZONE || !tooth[k][u + ZONE]);
    }

    /**
     * The row whose lip lies just before out-depth {@code out} at column
     * {@code u} and pours there, or 0.
     */
    public int fallThrough(int u, int out) {
        for (int k = 1; k <= n + 1; k++) {
            // Only the single out-depth just before a row's face counts as its lip.
            if (out == face(k, u) - 1 && pours(k, u)) {
                return k;
            }
        }
        return 0;
    }

    /**
     * Where the water meets the land: a gently wavy strand around the brook.
     * Returned as a signed distance; negative is under the water.
     */
    public double shore(int u, int out) {
        // The strand is two past pool 1's half-width, swings ±1.6 with out, and narrows by 1.5 at
        // out 1.
        final double pw = water[1] + 2
                + 1.6 * Math.sin(out * 0.9 + Math.floorMod(seed >>> 12, 63L) / 10.0)
                - (out == 1 ? 1.5 : 0.0);
        return Math.abs(u - centre[0]) - pw;
    }

    /**
     * The height of a stone buttress propping the bank in front of the foot,
     * or 0 for none. Sites come in bands of four columns, a third of them
     * built, each 1..3 blocks deep and dropping four per block outward.
     */
    public int buttress(int u, int out) {
        if (out >= foot || Math.abs(u - centre[0]) <= cut[1]) {
            return 0;                       // past the foot, or within the channel
        }
        if (shore(u, out) < 3.5) {
            return 0;                       // too close to the water
        }
        // The +120 offset with floorDiv and floorMod keeps bands four wide and edge in 0..3 for
        // negative u.
        final int band = Math.floorDiv(u + 120, 4);
        final long h = CityPlanner.mix(seed ^ 0xFA34L, band, 0);
        if (Math.floorMod(h, 3L) != 0L) {
            return 0;                       // only some bands buttress
        }
        final int len = 1 + (int) Math.floorMod(h >>> 4, 3L);  // depth of the buttress
        final int from = foot - out;        // blocks in front of the foot (1-based; out < foot guarantees >= 1)
        final int edge = Math.floorMod(u + 120, 4);  // column within its band (0..3)
        // the outermost block skips the band's edge columns
        if (from > len || ((edge == 0 || edge == 3) && from == len)) {
            return 0;
        }
        // each block further out is four lower
        final int high = (int) Math.round((top - y0) * (0.3 + 0.35 * r(h, 3))) - 4 * (from - 1);
        return Math.max(0, high);
    }
}
