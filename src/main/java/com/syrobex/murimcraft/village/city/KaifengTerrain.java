package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.Murimcraft;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

/**
 * One shared answer to "what is the ground level of this plain, and where does
 * it become terrain again?"
 *
 * Both numbers come from sampling the natural ground height around the frame.
 * Computed once per seed and cached; placement, blending and skinning all read
 * the cache.
 *
 * A re-entrant ask during measurement answers from the fixed fallback instead
 * of recursing.
 */
public final class KaifengTerrain {

    /** Interior ground level and the natural ring elevation around the wall. */
    public record Levels(int floor, int base) {}

    /**
     * Keyed by world seed; cleared wholesale once it holds more than eight seeds, so it never
     * grows without bound.
     */
    private static final ConcurrentHashMap<Long, Levels> CACHE = new ConcurrentHashMap<>();
    /**
     * Per thread, so one thread measuring does not make other threads take the fallback.
     */
    private static final ThreadLocal<Boolean> MEASURING = ThreadLocal.withInitial(() -> false);

    private KaifengTerrain() {}

    public static Levels levels(CityTerrain.Ground ground) {
        Levels hit = CACHE.get(ground.seed());
        if (hit != null) return hit;
        // Re-entry from inside measure (natural height sampling can reach stamp or apply) gets a
        // flat 64/64 rather than recursing.
        if (MEASURING.get()) return new Levels(64, 64);
        if (CACHE.size() > 8) CACHE.clear();
        MEASURING.set(true);
        try {
            Levels measured = measure(ground);
            // Two threads may measure the same seed at once; the first stored result wins and both
            // return it.
            Levels raced = CACHE.putIfAbsent(ground.seed(), measured);
            return raced != null ? raced : measured;
        } finally {
            MEASURING.set(false);
        }
    }

    /** Ground level from a level interface, measured on first use for its seed. */
    public static int floor(WorldGenLevel level) {
        long seed = level.getLevel().getSeed();
        Levels hit = CACHE.get(seed);
        if (hit != null) return hit.floor;
        RandomState random = level.getLevel().getChunkSource().randomState();
        return levels(CityTerrain.ground(random, seed)).floor;
    }

    /**
     * Skin one column's density: the surface becomes the plain's hill at the
     * column's weight, mixed with the world's density below full weight.
     */
    public static void stamp(CityTerrain.Ground ground, int bx, int bz,
            DensityBuffer out, DensityVolume volume, int x, int z) {
        // Leave the world density untouched while measuring, so natural heights are sampled
        // without the plain.
        if (MEASURING.get()) return;
        Levels lv = levels(ground);
        int lx = bx - KaifengLayout.originX(ground.seed());
        int lz = bz - KaifengLayout.originZ(ground.seed());
        // Weight 0 or below means outside the plain; 1 or above means pure hill, between blends
        // with the world.
        double w = KaifengLayout.weight(lv.floor, lv.base, lx, lz);
        if (w <= 0.0) return;
        double surface = KaifengLayout.surface(lv.floor, lv.base, lx, lz);
        // Walks the column by stepping the flat index once per y, so consecutive y must be
        // adjacent in the volume.
        int k = volume.indexUnchecked(x, 0, z);
        for (int y = 0; y < volume.sizeY(); y++, k++) {
            double hill = CityHill.density(surface, volume.blockY(y));
            float world = out.get(k);
            out.set(k, (float) (w >= 1.0 ? hill : CityHill.mix(hill, world, w)));
        }
    }

    /**
     * Single-block twin of {@link #stamp}.
     */
    public static float apply(CityTerrain.Ground ground, int x, int y, int z, float world) {
        if (MEASURING.get()) return world;
        Levels lv = levels(ground);
        int lx = x - KaifengLayout.originX(ground.seed());
        int lz = z - KaifengLayout.originZ(ground.seed());
        double w = KaifengLayout.weight(lv.floor, lv.base, lx, lz);
        if (w <= 0.0) return world;
        double hill = CityHill.density(KaifengLayout.surface(lv.floor, lv.base, lx, lz), y);
        return (float) (w >= 1.0 ? hill : CityHill.mix(hill, world, w));
    }

    private static Levels measure(CityTerrain.Ground ground) {
        long began = System.nanoTime();

        // Interior plain: the median of a small grid over the fixed frame.
        int[] inside = new int[25];
        // Columns 1..5 of a 6-way split keep every sample inside the frame; for example ix = 1
        // gives lx = -1182 + 600 = -582.
        int n = 0;
        for (int iz = 1; iz <= 5; iz++) {
            for (int ix = 1; ix <= 5; ix++) {
                int lx = -1182 + ix * 3600 / 6;
                int lz = -880 + iz * 3860 / 6;
                inside[n++] = ground.natural(KaifengLayout.originX(ground.seed()) + lx,
                        KaifengLayout.originZ(ground.seed()) + lz);
            }
        }
        Arrays.sort(inside);
        // Median of 25 is index 12, so a few hills or pits inside the frame do not shift the
        // floor.
        int interior = inside[inside.length / 2];

        // Ring: eight samples outside the frame; the base is their median.
        int[] ring = new int[8];
        // Edge samples sit r = 424 beyond each side and corner samples d = 384 beyond both sides.
        int r = 424;
        int d = 384;
        int ox0 = -1182;
        int ox1 = 2418;
        int oz0 = -880;
        int oz1 = 2980;
        int[][] at = {
                {618, oz0 - r}, {618, oz1 + r}, {ox0 - r, 952}, {ox1 + r, 952},
                {ox0 - d, oz0 - d}, {ox1 + d, oz0 - d}, {ox0 - d, oz1 + d}, {ox1 + d, oz1 + d}
        };
        for (int i = 0; i < at.length; i++) {
            ring[i] = ground.natural(KaifengLayout.originX(ground.seed()) + at[i][0],
                    KaifengLayout.originZ(ground.seed()) + at[i][1]);
        }
        Arrays.sort(ring);
        // With eight samples the median is the mean of the 4th and 5th sorted values, never below
        // 48.
        int base = Math.max(48, (ring[3] + ring[4]) / 2);

        // Floor is never below the ring base and stays within 48..160.
        int floor = Math.clamp(Math.max(interior, base), 48, 160);
        Murimcraft.LOGGER.info("Kaifeng plain: floor {} base {} (interior {}) for seed {} in {} ms",
                floor, base, interior, ground.seed(), (System.nanoTime() - began) / 1_000_000);
        return new Levels(floor, base);
    }
}
