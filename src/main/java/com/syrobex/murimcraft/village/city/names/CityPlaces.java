package com.syrobex.murimcraft.village.city.names;

import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CityModules;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.city.CityStyle;
import com.syrobex.murimcraft.village.city.CityTerraces;
import com.syrobex.murimcraft.village.seat.SectTerritory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.jspecify.annotations.Nullable;

/**
 * The cities of a world, recomputed from the seed and the city sites rather than saved.
 *
 * <p>Computed cities are memoised, so asking again is cheap.</p>
 */
public final class CityPlaces {

    /**
     * One city, complete enough that anything in the game can ask of it.
     */
    public record City(CityLayout.Plan plan, CityStyle style, CityPlanner.Layout layout,
                       CityNames.Names names) {

        public String key() {
            return plan.group();
        }

        /* ---- coordinates ---- */

        /** A world block, into the frame the plan is written in. */
        public int rx(int worldX) {
            return worldX - plan.originX();
        }

        public int rz(int worldZ) {
            return worldZ - plan.originZ();
        }

        public int centreX() {
            // 208 blocks in from the plan origin on each axis is taken as the centre.
            return plan.originX() + 208;
        }

        public int centreZ() {
            return plan.originZ() + 208;
        }

        public boolean covers(int worldX, int worldZ) {
            // Layout cell 0 means outside the city; any other kind counts as covered.
            return layout.at(rx(worldX), rz(worldZ)) != 0;
        }

        public int streetAt(int worldX, int worldZ) {
            return layout.streetAt(rx(worldX), rz(worldZ));
        }

        /** null where no lot lies. */
        public CityPlanner.@Nullable Lot lotAt(int worldX, int worldZ) {
            int i = layout.lotAt(rx(worldX), rz(worldZ));
            // A lot index outside the list is treated as no lot, as is a negative one.
            return i < 0 || i >= layout.lots().size() ? null : layout.lots().get(i);
        }

        /** The ward's district if the block is on a lot in one, else the district of the street under foot, else -1. */
        public int districtAt(int worldX, int worldZ) {
            CityPlanner.Lot lot = lotAt(worldX, worldZ);
            if (lot != null && lot.ward() >= 0 && lot.ward() < layout.wards().size()) {
                return layout.wards().get(lot.ward()).districtId();
            }
            int s = streetAt(worldX, worldZ);
            // A street beyond the name table's district map reads as no district (-1).
            return s >= 0 && s < names.streetDistrict().length ? names.streetDistrict()[s] : -1;
        }

        /**
         * The world block just outside {@code lot}'s front, in the middle of that side.
         */
        public int[] door(CityPlanner.Lot lot) {
            int ox = lot.x() + lot.w() / 2;
            int oz = lot.z() + lot.d() / 2;
            // Fronts 1 and 3 face low and high x, 0 and 2 high and low z; any other value stays at
            // the lot's middle on that axis.
            int x = switch (lot.front()) {
                case 1 -> lot.x() - 1;
                case 3 -> lot.x() + lot.w();
                default -> ox;
            };
            int z = switch (lot.front()) {
                case 0 -> lot.z() + lot.d();
                case 2 -> lot.z() - 1;
                default -> oz;
            };
            return new int[]{plan.worldX(x), plan.worldZ(z)};
        }

        public BlockPos doorPos(CityPlanner.Lot lot) {
            int[] d = door(lot);
            // One above the floor, lifted by the terrace at the door.
            return new BlockPos(d[0], plan.floor() + 1 + CityTerraces.offsetAt(d[0], d[1]), d[1]);
        }

        public Address address(CityPlanner.Lot lot) {
            int district = lot.ward() >= 0 && lot.ward() < layout.wards().size()
                    ? layout.wards().get(lot.ward()).districtId() : -1;
            // Lot ids must index names.numbers() and names.buildings(); one out of range throws.
            return new Address(key(), district, lot.street(), lot.id(), names.numbers()[lot.id()],
                    names.streetAddress(lot), names.district(district), names.buildings()[lot.id()], doorPos(lot));
        }
    }

    /** A house, precise enough to be sent addressed. */
    public record Address(String city, int districtId, int streetId, int lotId, int number,
                          String street, String district, String building, BlockPos door) {
        /** Building, street and district, comma-separated, with a leading "the " dropped from the district. */
        public String text() {
            StringBuilder b = new StringBuilder();
            if (!building.isEmpty()) b.append(building);
            // Each part is joined with ", " only when something precedes it, so missing parts
            // leave no stray commas.
            if (!street.isEmpty()) b.append(b.isEmpty() ? "" : ", ").append(street);
            if (!district.isEmpty()) b.append(b.isEmpty() ? "" : ", ")
                    .append(district.startsWith("the ") ? district.substring(4) : district);
            return b.toString();
        }
    }

    /** Where the cities come from. */
    @FunctionalInterface
    public interface Source {
        List<City> cities(ServerLevel level);
    }

    /**
     * Keyed by seed, group, floor and style, so two worlds or styles never share an entry.
     */
    private static final ConcurrentHashMap<String, City> MEMO = new ConcurrentHashMap<>();

    /**
     * A cult city at every city site and the alliance city, in the overworld once a sect is seated;
     * nothing elsewhere.
     */
    public static final Source SITES = level -> {
        // Outside the overworld, or before any sect is seated, there are no cities at all.
        if (level.dimension() != Level.OVERWORLD || !SectTerritory.seated(level)) return List.of();
        long seed = level.getSeed();
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();

        List<City> out = new ArrayList<>(4);
        for (CitySites.Site s : CitySites.of(gen.getBiomeSource(), random, seed)) {
            out.add(of(seed, s.plan(), CityStyle.CULT));
        }
        // The alliance city, in its own style.
        out.add(of(seed, CitySites.alliance(random, seed).plan(), CityStyle.ALLIANCE));
        return out;
    };

    /** What {@link #all} reads. */
    public static volatile Source source = SITES;

    /** When set, {@link #all} returns this list instead of asking {@link #source}. */
    public static volatile @Nullable List<City> test = null;

    private CityPlaces() {
    }

    /** One city, computed, and memoised by seed, group, floor and style. */
    public static City of(long seed, CityLayout.Plan plan, CityStyle style) {
        // Style is keyed by its string form.
        String key = seed + "/" + plan.group() + "/" + plan.floor() + "/" + style;
        City hit = MEMO.get(key);
        if (hit != null) return hit;
        CityPlanner.Layout layout = CityPlanner.of(seed, plan, CityModules.table(), style);
        City city = new City(plan, style, layout, CityNames.of(seed, plan, layout, style));
        // Past 16 entries the whole memo is dropped, not just the oldest, keeping memory bounded
        // at the cost of recomputing.
        if (MEMO.size() > 16) MEMO.clear();
        // Two threads may both compute; putIfAbsent makes every caller get the same instance for a
        // key.
        City prev = MEMO.putIfAbsent(key, city);
        return prev != null ? prev : city;
    }

    /** Every city this server has, and the only ones. */
    public static List<City> all(ServerLevel level) {
        // Read once into a local, so a concurrent clear between the check and the return can't
        // yield null.
        List<City> t = test;
        if (t != null) return t;
        return source.cities(level);
    }

    /**
     * The great cities' name tables, in the overworld once a sect is seated; empty while {@link #test} is set.
     */
    public static List<CityNamesNet.Table> greatTables(ServerLevel level) {
        // Set test lists hide great cities, so tests see only the cities they supply.
        if (test != null || level.dimension() != Level.OVERWORLD || !SectTerritory.seated(level)) return List.of();
        return GreatCityNames.tables(level.getSeed());
    }

    /** The first city that covers the block, or empty on the wilderness between them. */
    public static Optional<City> at(ServerLevel level, int worldX, int worldZ) {
        for (City c : all(level)) {
            // Overlapping cities resolve by list order.
            if (c.covers(worldX, worldZ)) return Optional.of(c);
        }
        return Optional.empty();
    }

    /** By the city's key, its plan's group. */
    public static Optional<City> byKey(ServerLevel level, String key) {
        for (City c : all(level)) {
            if (c.key().equals(key)) return Optional.of(c);
        }
        return Optional.empty();
    }
}
