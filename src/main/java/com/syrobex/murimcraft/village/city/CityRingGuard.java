package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.village.road.FeatureGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Keeps other structures and features out of a city's footprint. */
public final class CityRingGuard {

    /** Extra blocks around a site's extent that still count as its footprint. */
    public static final int MARGIN = 48;

    /** Base depth of the clearing around the Tang city. */
    public static final int TANG_CLEAR = 40;

    private CityRingGuard() { }

    /** @return true when a structure may not start here. Concentric-ring and
     *  non-vanilla placements are never blocked. */
    public static boolean blocksStructure(StructurePlacement placement, ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Concentric-ring and non-vanilla placements are always allowed here.
        if (placement instanceof ConcentricRingsStructurePlacement
                || !placement.getClass().getName().startsWith("net.minecraft.")) {
            return false;
        }
        // Tests the chunk's centre column only, e.g. chunk 2 gives block 40.
        int x = (chunkX << 4) + 8;
        int z = (chunkZ << 4) + 8;
        return footprint(state.getLevelSeed(), x, z);
    }

    /** @return true when a feature should make nothing here. */
    public static boolean skipsFeature(PlacedFeature feature, BlockPos origin) {
        Long seed = FeatureGuard.seed();
        if (seed == null || origin == null || !footprint(seed, origin.getX(), origin.getZ())) {
            return false;
        }
        // Matches on the feature class's simple name, so any class whose name holds the substring
        // is caught.
        String name = feature.feature().value().getClass().getSimpleName();
        // Inside the Tang city's walls only ores are kept.
        if (tangInside(seed, origin.getX(), origin.getZ())) {
            // Within the walls, any feature not named like an ore is skipped, whatever the later
            // checks say.
            return !name.contains("Ore");
        }
        // No trees on the Tang city's approaches.
        if (tree(name)
                && TangTerrain.approach(TangCity.of(seed), seed, origin.getX(), origin.getZ())) {
            return true;
        }
        // No trees in the clearing around the Tang city.
        if (tangClearing(seed, origin.getX(), origin.getZ())
                && (name.contains("Tree") || name.contains("RandomSelector")
                        || name.contains("Bamboo") || name.contains("Vines")
                        || name.contains("HugeMushroom") || name.contains("Cocoa"))) {
            return true;
        }
        // No trees where the ring wards settle.
        if (tree(name) && RingWards.settles(seed, origin.getX(), origin.getZ())) {
            return true;
        }
        return name.contains("MonsterRoom") || name.contains("DesertWell")
                || name.contains("Fossil") || name.contains("Geode")
                || name.contains("BonusChest") || name.contains("Lake");
    }

    /** @return whether the feature grows vegetation. */
    private static boolean tree(String name) {
        return name.contains("Tree") || name.contains("RandomSelector")
                || name.contains("Bamboo") || name.contains("Vines")
                || name.contains("HugeMushroom") || name.contains("Cocoa");
    }

    /** Everything inside the Tang city's square, plus eight blocks. */
    static boolean tangInside(long seed, int x, int z) {
        TangCity.Plan plan = TangCity.of(seed);
        return Math.max(Math.abs(x - plan.centreX()), Math.abs(z - plan.centreZ())) <= plan.half() + 8;
    }

    /** The cleared band of open country around the Tang city. */
    public static boolean tangClearing(long seed, int x, int z) {
        TangCity.Plan plan = TangCity.of(seed);
        // Distance past a line 6 blocks inside the city's half-width, so the clearing starts just
        // within the walls.
        int out = Math.max(Math.abs(x - plan.centreX()), Math.abs(z - plan.centreZ())) - (plan.half() - 6);
        if (out <= 0) {
            return false;
        }
        // The clearing's depth varies along each side with a sum of three
        // sines and a seed-dependent phase.
        int dx = x - plan.centreX();
        int dz = z - plan.centreZ();
        // Runs along the side the point faces: on the north or south side (|dz| larger) it varies
        // with x.
        int along = Math.abs(dz) >= Math.abs(dx) ? dx : dz;
        // Phase from 0 to 6.282 radians, fixed per seed.
        double ph = Math.floorMod(seed ^ 0xc1ea2L, 6283L) / 1000.0;
        // Depth lies between 40 and about 57 blocks: 40 + round(4 + a sum within -9..9), floored
        // at 40 by the +4 offset only where the sines allow.
        int edge = TANG_CLEAR + (int) Math.round(4.0
                + 4.0 * Math.sin(along / 37.0 + ph)
                + 3.0 * Math.sin(along / 13.0 + 2.0 * ph)
                + 2.0 * Math.sin(along / 7.0 + 3.0 * ph));
        if (out > edge) {
            return false;
        }
        // Past the inner strip, about one in twelve 8-block cells keeps its
        // cover.
        return out < 14
                || Math.floorMod(CityPlanner.mix(seed ^ 0x7eeL, Math.floorDiv(x, 8), Math.floorDiv(z, 8)), 12) != 0;
    }

    /** Whether a block column lies in any city's footprint. */
    public static boolean footprint(long seed, int x, int z) {
        if (CityFixed.covers(seed, x, z)) {
            return true;
        }
        if (TangTerrain.near(seed, x, z)) {
            return true;
        }
        for (int[] site : CitySites.allPositions(seed)) {
            // Sites already claimed are covered by the check above.
            if (CityFixed.claims(seed, site[0], site[1])) {
                continue;
            }
            // Square test (Chebyshev distance) against half the site's diameter plus the margin.
            int half = CityExtent.diameter(seed, site[0], site[1]) / 2 + MARGIN;
            if (Math.max(Math.abs(x - site[0]), Math.abs(z - site[1])) <= half) {
                return true;
            }
        }
        return false;
    }
}
