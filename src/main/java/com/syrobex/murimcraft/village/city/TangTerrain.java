package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.Murimcraft;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

/**
 * The Tang city's ground: one plain for the lower city, the estate behind the inner wall rising
 * in terraces to the north ({@link #TIER_UP}), and a rim that carries the plain back to the
 * natural ground around the walls over {@link #BLEND} blocks.
 *
 * <p>The plain's level and the ring level are measured once per seed from the natural ground,
 * as {@link KaifengTerrain} does for Kaifeng; a re-entrant ask during measurement gets the flat
 * fallback.
 */
public final class TangTerrain {

    /** How far each estate tier stands above the lower city, tier 0 to 3. */
    public static final int[] TIER_UP = {0, 6, 12, 18};
    /** Width of the rim between the walls' foot and the natural ground. */
    public static final int BLEND = 48;
    /** Depth of the canal's water surface below the plain. */
    private static final int CANAL_DROP = 3;
    /** How close under the wall a row house keeps to a single storey. */
    private static final int UNDER_WALL = 8;
    /** Half width of the approach avenues out of the gates, and how far they run. */
    private static final int APPROACH_HALF = TangCity.AVENUE_HALF + 4;
    private static final int APPROACH_RUN = 160;

    /**
     * The measured levels of one city.
     *
     * @param floor the lower city's plain
     * @param ring the natural ground around the walls
     */
    public record Levels(int centreX, int centreZ, int floor, int ring) {

        /** Top of the ground of an estate tier, 0 being the lower city. */
        public int tier(int tier) {
            // Out-of-range tiers are clamped. Example: tier 5 gives floor + 18, and tier -1 gives
            // floor.
            return floor + TIER_UP[Math.clamp(tier, 0, TIER_UP.length - 1)];
        }

        /** The canal's water surface. */
        public int canal() {
            return floor - CANAL_DROP;
        }

        /** The terrace step a ward stands on: its tier inside the estate, 0 in the lower city. */
        public int step(int wi, int wj) {
            int dx = wi * TangCity.WARD;
            int dz = wj * TangCity.WARD;
            // The same estate box as groundAt, in ward offsets from the centre. The two must
            // change together, or lift reports false steps.
            boolean estate = Math.abs(dx) < 205 && dz <= TangCity.TIER1_DZ - 3 && dz > -205;
            return estate ? TangCity.tier(dz) : 0;
        }

        /** The ground a row house stands on, at its middle. */
        public int grade(TangCity.RowHouse r) {
            // The middle uses integer division; the house's other columns are not consulted.
            return groundAt((r.x0() + r.x1()) / 2, (r.z0() + r.z1()) / 2);
        }

        /** The ground a building stands on, at its middle. */
        public int grade(TangCity.Building b) {
            return groundAt((b.x0() + b.x1()) / 2, (b.z0() + b.z1()) / 2);
        }

        /** How far a row house stands above its ward's step. */
        public int lift(TangCity.RowHouse r) {
            // Nonzero when the house's middle falls on a different terrace than its ward.
            return grade(r) - tier(step(r.wi(), r.wj()));
        }

        /** The ring's level. */
        public int ring() {
            return ring;
        }

        private int groundAt(int x, int z) {
            int dx = x - centreX;
            int dz = z - centreZ;
            boolean estate = Math.abs(dx) < 205 && dz <= TangCity.TIER1_DZ - 3 && dz > -205;
            return estate ? tier(TangCity.tier(dz)) : floor;
        }
    }

    /** Keyed by world seed; cleared once it holds more than eight. */
    private static final ConcurrentHashMap<Long, Levels> CACHE = new ConcurrentHashMap<>();
    /**
     * Per thread. measure reads natural ground, which may call back into stamp, apply or levels;
     * the flag makes those calls stand aside instead of recursing.
     */
    private static final ThreadLocal<Boolean> MEASURING = ThreadLocal.withInitial(() -> false);

    private TangTerrain() {
    }

    /** The levels of the seed's city, measured on first use. */
    public static Levels levels(RandomState random, long seed) {
        Levels hit = CACHE.get(seed);
        if (hit != null) return hit;
        return levels(CityTerrain.ground(random, seed));
    }

    /** The levels from a world-gen level. */
    public static Levels levels(WorldGenLevel level) {
        long seed = level.getLevel().getSeed();
        Levels hit = CACHE.get(seed);
        if (hit != null) return hit;
        return levels(level.getLevel().getChunkSource().randomState(), seed);
    }

    static Levels levels(CityTerrain.Ground ground) {
        Levels hit = CACHE.get(ground.seed());
        if (hit != null) return hit;
        TangCity.Plan plan = TangCity.of(ground.seed());
        // A re-entrant call gets a flat 64/64 fallback, which is never cached.
        if (MEASURING.get()) return new Levels(plan.centreX(), plan.centreZ(), 64, 64);
        // Clearing everything keeps the map small when many seeds pass through; dropped seeds are
        // measured again when next asked for.
        if (CACHE.size() > 8) CACHE.clear();
        MEASURING.set(true);
        try {
            Levels measured = measure(ground, plan);
            // Two threads may measure the same seed at once. The first stored result is the one
            // every caller gets.
            Levels raced = CACHE.putIfAbsent(ground.seed(), measured);
            return raced != null ? raced : measured;
        } finally {
            // Reset in finally, so a throwing measure cannot leave the thread stuck on the
            // fallback.
            MEASURING.set(false);
        }
    }

    /** Whether a column lies within the city or its rim. */
    public static boolean near(long seed, int x, int z) {
        int[] c = TangCity.centre(seed);
        // A cheap square bound that is checked before fade.
        int reach = TangCity.MAX_DIAMETER / 2 + BLEND;
        if (Math.abs(x - c[0]) > reach || Math.abs(z - c[1]) > reach) return false;
        return fade(TangCity.of(seed), x, z) < 1.0;
    }

    /** 0 or less inside the walls, rising to 1 at the rim's outer edge. */
    public static double fade(TangCity.Plan plan, int x, int z) {
        // Chebyshev distance, so both the walls and the rim are squares. Example: half 300 and d
        // 324 give 24 / 48 = 0.5.
        int d = Math.max(Math.abs(x - plan.centreX()), Math.abs(z - plan.centreZ()));
        return (double) (d - plan.half()) / BLEND;
    }

    /** The planned ground of a column: the estate's terraces or the lower city's plain. */
    public static int level(TangCity.Plan plan, Levels lv, int x, int z) {
        // The rim is rounded to a whole block here; stamp and apply use the unrounded value.
        if (fade(plan, x, z) > 0.0) return (int) Math.round(rim(plan, lv, 0L, x, z));
        return TangCity.innerGround(plan, x, z)
                ? lv.tier(TangCity.tier(z - plan.centreZ())) : lv.floor();
    }

    /** {@link #level} in half blocks. */
    public static int half(TangCity.Plan plan, Levels lv, int x, int z) {
        return 2 * level(plan, lv, x, z);
    }

    /** The rim's surface: from the plain at the walls' foot down or up to the ring level. */
    public static double rim(TangCity.Plan plan, Levels lv, long seed, int x, int z) {
        // The clamp holds the value at floor inside the walls and at ring beyond the rim.
        double t = Math.clamp(fade(plan, x, z), 0.0, 1.0);
        // Smoothstep, so the rim meets both levels without a crease.
        double s = t * t * (3.0 - 2.0 * t);
        // Example: floor 70, ring 62 and s 0.5 give 66.
        return lv.floor() + (lv.ring() - lv.floor()) * s;
    }

    /** Whether a column lies on one of the avenues running out from the four gates. */
    public static boolean approach(TangCity.Plan plan, long seed, int x, int z) {
        int dx = x - plan.centreX();
        int dz = z - plan.centreZ();
        int d = Math.max(Math.abs(dx), Math.abs(dz));
        // Only the band from just outside the wall to APPROACH_RUN beyond it.
        if (d <= plan.half() || d > plan.half() + APPROACH_RUN) return false;
        // A cross of two bands through the centre, one on each axis.
        return Math.abs(dx) <= APPROACH_HALF || Math.abs(dz) <= APPROACH_HALF;
    }

    /** Whether a row house stands close under the city wall. */
    public static boolean underWall(TangCity.Plan plan, Levels lv, TangCity.RowHouse r) {
        int reach = plan.wallInner() - UNDER_WALL;
        // The check takes each box's farther edge from the centre on each axis.
        return Math.max(Math.abs(r.x0() - plan.centreX()), Math.abs(r.x1() - plan.centreX())) >= reach
                || Math.max(Math.abs(r.z0() - plan.centreZ()), Math.abs(r.z1() - plan.centreZ())) >= reach;
    }

    /** Skins one column's density to the planned ground, blended with the world over the rim. */
    public static void stamp(CityTerrain.Ground ground, int bx, int bz,
            DensityBuffer out, DensityVolume volume, int x, int z) {
        // During measurement the density is left alone, so natural ground reads unaltered.
        if (MEASURING.get()) return;
        TangCity.Plan plan = TangCity.of(ground.seed());
        Levels lv = levels(ground);
        // w is 1 inside the walls and falls to 0 at the rim's outer edge.
        double w = 1.0 - fade(plan, bx, bz);
        if (w <= 0.0) return;
        double surface = surface(plan, lv, ground.seed(), bx, bz);
        // Stepping k once per y relies on the volume storing a column's y values consecutively.
        int k = volume.indexUnchecked(x, 0, z);
        for (int y = 0; y < volume.sizeY(); y++, k++) {
            double hill = CityHill.density(surface, volume.blockY(y));
            float world = out.get(k);
            out.set(k, (float) (w >= 1.0 ? hill : CityHill.mix(hill, world, w)));
        }
    }

    /** Single-block twin of {@link #stamp}. */
    public static float apply(CityTerrain.Ground ground, int x, int y, int z, float world) {
        // Must stay in step with stamp, or block queries and bulk density disagree.
        if (MEASURING.get()) return world;
        TangCity.Plan plan = TangCity.of(ground.seed());
        Levels lv = levels(ground);
        double w = 1.0 - fade(plan, x, z);
        if (w <= 0.0) return world;
        double hill = CityHill.density(surface(plan, lv, ground.seed(), x, z), y);
        return (float) (w >= 1.0 ? hill : CityHill.mix(hill, world, w));
    }

    private static double surface(TangCity.Plan plan, Levels lv, long seed, int x, int z) {
        return fade(plan, x, z) > 0.0 ? rim(plan, lv, seed, x, z) : level(plan, lv, x, z);
    }

    private static Levels measure(CityTerrain.Ground ground, TangCity.Plan plan) {
        long began = System.nanoTime();
        int cx = plan.centreX();
        int cz = plan.centreZ();
        int h = plan.half();
        // The plain: the median of a 5 by 5 grid inside the walls.
        int[] inside = new int[25];
        int n = 0;
        for (int iz = 1; iz <= 5; iz++) {
            for (int ix = 1; ix <= 5; ix++) {
                // Samples at -2h/3, -h/3, 0, h/3 and 2h/3 on each axis. Example: h 300 gives -200,
                // -100, 0, 100, 200.
                inside[n++] = ground.natural(cx - h + ix * 2 * h / 6, cz - h + iz * 2 * h / 6);
            }
        }
        Arrays.sort(inside);
        // The median is index 12 of 25, so a few hills or pits inside the walls don't move the
        // plain.
        int interior = inside[inside.length / 2];
        // The ring: eight samples just past the rim.
        int r = h + BLEND + 16;
        int[][] at = {{0, -r}, {0, r}, {-r, 0}, {r, 0}, {-r, -r}, {r, -r}, {-r, r}, {r, r}};
        int[] ring = new int[at.length];
        for (int i = 0; i < at.length; i++) ring[i] = ground.natural(cx + at[i][0], cz + at[i][1]);
        Arrays.sort(ring);
        // The mean of the two middle values of eight, never below 48.
        int base = Math.max(48, (ring[3] + ring[4]) / 2);
        // The floor is at least the ring level unless that passes 160, so the rim mostly slopes
        // down or lies flat.
        int floor = Math.clamp(Math.max(interior, base), 48, 160);
        Murimcraft.LOGGER.info("Tang plain: floor {} ring {} (interior {}) for seed {} in {} ms",
                floor, base, interior, ground.seed(), (System.nanoTime() - began) / 1_000_000);
        return new Levels(cx, cz, floor, base);
    }
}
