package com.syrobex.murimcraft.village.palace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cult palace, planned as a whole: a square platform holding the walled court, set behind a
 * long stair that comes down to a smaller court at its foot. Everything about it is pure arithmetic
 * on a local frame, which a quarter-turn rotation carries into the world.
 * <p>
 * The platform floor comes from the ground under the footprint; the stair's rise is whatever the
 * court at its foot needs, held between {@link #MIN_RISE} and {@link #MAX_RISE}.
 */
public final class PalaceLayout {
    private PalaceLayout() {}

    /** Ground value for a column that can't be built on, such as one under water. */
    public static final int WET = Integer.MIN_VALUE;

    /**
     * A palace placed in the world: its centre, quarter-turn rotation, platform floor, the level at
     * the stair's foot and the top of every stair row in half blocks.
     */
    public record Plan(int centreX, int centreZ, int rotation, int floor, int foot, int[] tops) {
        /** Local footprint to a world position. */
        public int worldX(int lx, int lz) { return centreX + dx(lx, lz, rotation); }
        public int worldZ(int lx, int lz) { return centreZ + dz(lx, lz, rotation); }

        /** Whether a stair row carries a step of its own. */
        public boolean step(int t) { return PalaceLayout.step(t); }

        /** The raised floor inside the walls. */
        public int innerFloor() { return floor + INNER_RISE; }

        // Array components carry no equals/hashCode of their own, so the plan is its own.
        @Override public boolean equals(Object o) {
            // Compares the stair rows by content, so two plans built from the same ground are
            // equal even with separate arrays.
            return o instanceof Plan p && p.centreX == centreX && p.centreZ == centreZ
                && p.rotation == rotation && p.floor == floor && p.foot == foot
                && Arrays.equals(p.tops, tops);
        }
        @Override public int hashCode() {
            // Mixes the same fields equals compares, so equal plans always hash alike.
            int h = Arrays.hashCode(tops);
            h = 31 * h + centreX;
            h = 31 * h + centreZ;
            h = 31 * h + rotation;
            h = 31 * h + floor;
            h = 31 * h + foot;
            return h;
        }
    }

    /**
     * Rotate a local offset a quarter turn {@code rotation} times.
     */
    public static int dx(int lx, int lz, int rotation) {
        // Only the low two bits count, so any int works, including negatives: -1 acts as three
        // quarter turns and 5 as one.
        return switch (rotation & 3) {
            case 1 -> -lz;
            case 2 -> -lx;
            case 3 -> lz;
            default -> lx;
        };
    }

    /**
     * The partner of dx; the pair maps local (1, 0) to (0, 1) at rotation 1 and to (-1, 0) at
     * rotation 2.
     */
    public static int dz(int lx, int lz, int rotation) {
        return switch (rotation & 3) {
            case 1 -> lx;
            case 2 -> -lz;
            case 3 -> -lx;
            default -> lz;
        };
    }

    public static final int WIDTH = 9;
    public static final int STEPS = 108;           // stepped rows in the stair
    /**
     * The 40 rows past the stepped ones are landings; tops covers every one of the RUN rows.
     */
    public static final int RUN = STEPS + 40;      // rows laid
    public static final int HALF = 69;             // footprint is HALF * 2 + 1 square

    public static final int FLIGHT = 12;           // steps in a flight
    public static final int STAIR_Z = 72;          // where the stair starts: just past the footprint
    public static final int LANDING = 5;           // flat rows between flights
    public static final int COURT_W = 33;          // width of the court at the stair's foot
    /**
     * The foot court begins right after the last stair row, at local z 220.
     */
    public static final int COURT_Z = STAIR_Z + RUN;   // that court starts where the stair ends
    public static final int COURT_D = 17;          // its depth
    public static final int OUTSET = 2;
    /**
     * The full platform side, 139 blocks, the same size wall rotation computes locally.
     */
    public static final int PLATFORM = 2 * HALF + 1;

    // Inner rectangle in local coordinates: {minX, minZ, maxX, maxZ}.
    public static final int[] INNER = {-33, -63, 33, -7};

    /** How far the inner floor stands above the outer floor. */
    public static final int INNER_RISE = 7;

    /** Bounds on how far the stair falls from the floor to its foot. */
    public static final int MIN_RISE = 54;
    public static final int MAX_RISE = 108;

    /**
     * Picks the floor from the ground under the footprint, then the rotation whose stair best
     * follows the ground down to the court at its foot.
     *
     * @param terrain the surface y under a world column, or WET where it can't be built on
     */
    public static Plan plan(int anchorX, int anchorZ, Terrain terrain) {
        // The floor sits at the upper quartile of the ground sampled under the footprint.
        List<Integer> seen = new ArrayList<>();
        // Samples on a 10 block grid from -69 to 71 exclusive, 15 by 15 columns; wet columns are
        // left out.
        for (int lx = -HALF; lx <= HALF; lx += 10) for (int lz = -HALF; lz <= HALF; lz += 10) {
            int g = terrain.ground(anchorX + lx, anchorZ + lz);
            if (g == WET) continue;

            seen.add(g);
        }
        // With no dry sample the floor falls back to y 100.
        int floor = seen.isEmpty() ? 100 : percentile(seen, 0.75);

        // The starting foot only matters if no rotation scores above negative infinity; any finite
        // score replaces it.
        int bestRotation = 0, bestFoot = floor - MIN_RISE;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int rot = 0; rot < 4; rot++) {
            // The court at the stair's foot sets how far the stair has to fall.
            int wet = 0;
            List<Integer> cornerGround = new ArrayList<>();
            // Court samples lie every 8 blocks across the 33 wide, 17 deep court, so a 5 by 3
            // grid.
            for (int lx = -(COURT_W / 2); lx <= COURT_W / 2; lx += 8)
                for (int lz = COURT_Z; lz < COURT_Z + COURT_D; lz += 8) {
                    int g = terrain.ground(anchorX + dx(lx, lz, rot), anchorZ + dz(lx, lz, rot));
                    if (g == WET) { wet++; continue; }
                    cornerGround.add(g);
                }
            // A court with no dry ground is treated as lying the full MAX_RISE below the floor.
            int courtGround = cornerGround.isEmpty() ? floor - MAX_RISE : percentile(cornerGround, 0.5);
            // Example: floor 120 over court ground 40 wants 80 and keeps it; court ground 90 wants
            // 30, raised to 54.
            int rise = Math.clamp(floor - courtGround, MIN_RISE, MAX_RISE);

            int[] tops = tops(floor, rise);
            // How far the stair's centre line stands off the ground, and how deep it cuts in.
            double misfit = 0, buried = 0;
            int samples = 0;
            for (int t = 0; t < RUN; t += 6) {
                int g = terrain.ground(anchorX + dx(0, STAIR_Z + t, rot), anchorZ + dz(0, STAIR_Z + t, rot));
                if (g == WET) { wet++; continue; }
                // Top is in half blocks and one block over the stair surface, so tops[t] / 2.0 - 1
                // is the stair's own y.
                misfit += Math.abs(tops[t] / 2.0 - 1 - g);
                buried = Math.max(buried, g - (tops[t] / 2.0 - 1));
                samples++;
            }
            misfit = samples == 0 ? 1000 : misfit / samples;
            // Only a cut deeper than 36 blocks below the ground is penalised.
            double tunnel = Math.max(0, buried - 36);
            // Wet samples along the stair and in the court both count, each costing 30; a larger
            // rise earns a small bonus.
            double score = -misfit - Math.abs(floor - rise - courtGround) * 0.5 - wet * 30.0
                + rise * 0.05 - tunnel * 4.0;
            // Strictly greater, so on a tie the lower rotation wins.
            if (score > bestScore) {
                bestScore = score; bestRotation = rot; bestFoot = floor - rise;
            }
        }
        // The tops are rebuilt for the winner because the loop only keeps its foot.
        return new Plan(anchorX, anchorZ, bestRotation, floor, bestFoot, tops(floor, floor - bestFoot));
    }

    @FunctionalInterface
    public interface Terrain { int ground(int x, int z); }

    // Stair top per row in half blocks, starting a block over the floor and falling by the clamped
    // rise, spread evenly over the STEPS stepped rows.
    static int[] tops(int floor, int rise) {
        // Clamped again here so a direct caller can't fall outside the bounds; doubled into half
        // blocks.
        int riserTop = 2 * Math.clamp(rise, MIN_RISE, MAX_RISE);

        int[] top = new int[RUN];
        // Starts two half blocks, one block, over the floor.
        int y = floor * 2 + 2, riset = 0;
        for (int t = 0; t < RUN; t++) {
            if (step(t)) {
                // Each step drops by the difference of two rounded-down shares, so the STEPS drops
                // add to exactly riserTop. Example: riserTop 108 gives exactly one half block per
                // step.
                y -= riserTop * (riset + 1) / STEPS - riserTop * riset / STEPS;
                riset++;
            }
            top[t] = y;
        }
        return top;
    }

    static boolean step(int row) {
        // Flights of FLIGHT steps parted by LANDING flat rows; past the eighth landing every row steps.
        int period = FLIGHT + LANDING;
        // Example: rows 0 to 11 step, 12 to 16 are a landing; from row 136 on all rows step, which
        // gives 8 × 12 + 12 = 108 steps.
        return row % period < FLIGHT || row >= 8 * period;
    }

    static int percentile(List<Integer> samples, double p) {
        int[] s = samples.stream().mapToInt(Integer::intValue).sorted().toArray();
        // Nearest rank with rounding half up: 15 samples at 0.75 picks index 11. Empty input is
        // not handled.
        return s[Math.min(s.length - 1, (int) Math.floor(p * (s.length - 1) + .5))];
    }
}
