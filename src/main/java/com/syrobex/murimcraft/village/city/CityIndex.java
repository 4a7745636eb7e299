package com.syrobex.murimcraft.village.city;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.jspecify.annotations.Nullable;

/**
 * Which cities exist, and which city a column belongs to.
 *
 * <p>Sites are derived ({@link CitySites}), never stored, so the index is a cache keyed
 * by level: rebuilt from the generator's own biome source on demand and dropped with
 * {@link #forget(ServerLevel)}. The {@linkplain #near near test} answers "any city near
 * here?" from seed math alone, and the {@link Hit} a capture returns carries the city's
 * {@link CityPlanner.Layout} so repeated questions about the same city share it.
 */
public final class CityIndex {

    private CityIndex() {}

    /** One column's city answers, with the city's layout shared across all of them. */
    public record Hit(CitySites.Site site, CityStyle style, CityPlanner.Layout layout, int rx, int rz) {

        /**
         * Returns the layout kind for this column, where 0 means the column is not city ground.
         */
        public byte kind() {
            return layout.at(rx, rz);
        }

        public boolean inside() {
            return kind() != 0;
        }

        /** The lot owning this column. */
        public int lot() {
            return layout.lotAt(rx, rz);
        }

        /** The street index of this column. */
        public int street() {
            return layout.streetAt(rx, rz);
        }

        /** This column's district. */
        public @Nullable CityDistrict district() {
            return layout.districtAt(rx, rz);
        }

        /** Coordinates relative to the footprint centre. */
        public int dx() { return rx - CityLayout.CENTRE; }

        public int dz() { return rz - CityLayout.CENTRE; }
    }

    record City(CitySites.Site site, CityStyle style) {}

    /**
     * Keys are weak, so an unloaded level's entry can be collected even without forget.
     */
    private static final Map<ServerLevel, List<City>> CITIES = new WeakHashMap<>();

    /** Half the footprint plus a 36-block margin: how far from a city position {@link #near} looks. */
    static final int SPAN = 244;

    /** The city whose footprint (plus a 36-block margin) covers {@code (x, z)}, or {@code null}. */
    public static @Nullable Hit at(ServerLevel level, int x, int z) {
        // near rules out most columns from seed math alone, before any layout is built or the city
        // list is looked up.
        if (level.dimension() != Level.OVERWORLD || !near(level.getSeed(), x, z)) return null;
        for (City c : cities(level)) {
            int ox = c.site().plan().originX(), oz = c.site().plan().originZ();
            int rx = x - ox, rz = z - oz;
            // This window runs from −36 to 452, which is the footprint (SIZE 417) plus a 36-block
            // margin on every side.
            if (rx < -36 || rz < -36 || rx >= 453 || rz >= 453) continue;
            // The layout is built again on every call. The Hit carries it so that the follow-up
            // questions about this one column share it.
            CityPlanner.Layout l = CityPlanner.of(level.getSeed(), c.site().plan(),
                    CityModules.table(), c.style());
            return new Hit(c.site(), c.style(), l, rx, rz);
        }
        return null;
    }

    /** True where a city's layout marks the column as part of the city. */
    public static boolean inside(ServerLevel level, int x, int z) {
        Hit hit = at(level, x, z);
        return hit != null && hit.inside();
    }

    /** The cheap test: could {@code (x, z)} be near a city, from seed math alone. */
    public static boolean near(long seed, int x, int z) {
        for (int[] p : CitySites.allPositions(seed)) {
            if (Math.abs(x - p[0]) <= SPAN && Math.abs(z - p[1]) <= SPAN) return true;
        }
        return false;
    }

    /**
     * The level's cities: the cult sites plus the alliance site, only when the level runs
     * a noise generator with city structure placements; otherwise none.
     */
    static List<City> cities(ServerLevel level) {
        // The lock is not held during the build. Two threads can both build the list, and the last
        // one to store it wins; both lists come from the same seed.
        synchronized (CITIES) {
            List<City> hit = CITIES.get(level);
            if (hit != null) return hit;
        }
        List<City> out = new ArrayList<>(4);
        // Levels without a noise generator or without city placements cache an empty list, so they
        // are not checked again.
        if (level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator gen && hasCities(level)) {
            RandomState random = level.getChunkSource().randomState();
            long seed = level.getSeed();
            for (CitySites.Site s : CitySites.of(gen.getBiomeSource(), random, seed)) {
                out.add(new City(s, CityStyle.CULT));
            }
            out.add(new City(CitySites.alliance(random, seed), CityStyle.ALLIANCE));
        }
        // The cached list is immutable and is shared with every caller.
        List<City> list = List.copyOf(out);
        synchronized (CITIES) {
            CITIES.put(level, list);
        }
        return list;
    }

    private static boolean hasCities(ServerLevel level) {
        return level.getChunkSource().getGeneratorState().possibleStructureSets().stream()
                .anyMatch(s -> s.value().placement() instanceof CityPlacement
                        || s.value().placement() instanceof CityPlacement.Alliance);
    }

    public static void forget(ServerLevel level) {
        synchronized (CITIES) {
            CITIES.remove(level);
        }
    }
}
