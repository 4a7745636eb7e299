package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.village.PlacementCache;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.palace.PalaceLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * The campaign map: the world carved into map cells, one entry per cell.
 */
public final class WarMap {

    /** Map cells across the drawn map. */
    public static final int GRID = 9;

    /** Income per owned, uncontested map cell. */
    public static final int INCOME_PER_CELL = 2;

    public static final int MAX_CELLS = 1024;

    private WarMap() {}

    /**
     * One map cell: its grid position, label and owner, plus the block position it is
     * grounded at ({@code bx}/{@code bz}) and the half-extents of that ground
     * ({@code hx}/{@code hz}).
     */
    public record Cell(int x, int z, String label, String owner, boolean contested,
                       String tier, int bx, int bz, int hx, int hz) {

        public Cell(int x, int z, String label, String owner, boolean contested) {
            this(x, z, label, owner, contested, "");
        }

        public Cell(int x, int z, String label, String owner, boolean contested, String tier) {
            // Without a block position a cell is grounded at the middle of its map cell, with zero
            // half-extents.
            this(x, z, label, owner, contested, tier, WarSurface.middleOf(x), WarSurface.middleOf(z));
        }

        public Cell(int x, int z, String label, String owner, boolean contested, int bx, int bz) {
            this(x, z, label, owner, contested, "", bx, bz);
        }

        public Cell(int x, int z, String label, String owner, boolean contested, String tier,
                    int bx, int bz) {
            this(x, z, label, owner, contested, tier, bx, bz, 0, 0);
        }

        /** A cell with a tier is a named holding. */
        public boolean holding() {
            return !tier.isEmpty();
        }
    }

    /**
     * Lay the cells for one war.
     *
     * @param seats     the theatre's seats
     * @param state     the war state (fronts and wars)
     * @param region    the region to draw; anything outside it is skipped
     * @param cities    city sites
     * @param palaces   palace plans
     */
    public static List<Cell> cells(List<WarTheatre.Seat> seats, WarState state,
                                   WarSurface.Rect region, List<CitySites.Site> cities,
                                   List<PalaceLayout.Plan> palaces) {
        return cells(seats, state, region, cities, palaces, List.of());
    }

    /** A named holding held by a faction; the tier defaults to "outpost". */
    public record HoldingPoint(int x, int z, String name, String faction, String tier) {
        public HoldingPoint(int x, int z, String name, String faction) {
            this(x, z, name, faction, "outpost");
        }
    }

    /**
     * Where a cell is grounded, given a block position.
     */
    @FunctionalInterface
    public interface Centres {
        Centres AS_KNOWN = (x, z) -> new int[]{x, z};

        /** The centre {cx, cz}, optionally followed by half-extents {hx, hz}. */
        int[] of(int wx, int wz);
    }

    /** Element {@code i} of a centre, or 0 when the array is shorter. */
    private static int half(int[] c, int i) {
        // Centres may return only {cx, cz}; missing half-extents read as 0.
        return c.length > i ? c[i] : 0;
    }

    /**
     * Wraps {@code base} so that a position the base leaves unchanged snaps to the centre
     * of the first city within {@code half} blocks on both axes.
     */
    public static Centres inCities(Centres base, List<int[]> cities, int half) {
        return (wx, wz) -> {
            int[] c = base.of(wx, wz);
            // When the base already moved a position, the city lookup is skipped, so the base's
            // answer takes precedence.
            if (c[0] != wx || c[1] != wz) return c; // the base already moved it
            for (int[] city : cities)
                if (Math.abs(city[0] - wx) <= half && Math.abs(city[1] - wz) <= half)
                    return new int[]{city[0], city[1]};
            return c;
        };
    }


    /**
     * Everything nameable on the map: seats, cities, the alliance city, palaces,
     * holdings, and every front.
     */
    public static List<Cell> cells(List<WarTheatre.Seat> seats, WarState state,
                                   WarSurface.Rect region, List<CitySites.Site> cities,
                                   List<PalaceLayout.Plan> palaces,
                                   List<HoldingPoint> holdings) {
        return cells(seats, state, region, cities, palaces, holdings, Centres.AS_KNOWN);
    }

    /** Lay the cells, grounding seats and holdings through {@code centres}. */
    public static List<Cell> cells(List<WarTheatre.Seat> seats, WarState state,
                                   WarSurface.Rect region, List<CitySites.Site> cities,
                                   List<PalaceLayout.Plan> palaces,
                                   List<HoldingPoint> holdings, Centres centres) {
        // Sects at war sort first: when two sects share a grid cell the first one
        // claims it, and a sect at war must not be hidden behind one that happens to
        // sort earlier alphabetically.
        Map<Long, Cell> grid = new HashMap<>();
        List<WarTheatre.Seat> ordered = new ArrayList<>(seats);
        // Sorting on the negated war flag puts false, at war, before true.
        ordered.sort(Comparator.<WarTheatre.Seat, Boolean>comparing(s -> !atWar(state, s.sect()))
                .thenComparing(s -> s.sect().toString()));
        for (WarTheatre.Seat seat : ordered) {
            // Region tests take chunk coordinates, hence the shift by 4 from block positions.
            if (!region.contains(seat.x() >> 4, seat.z() >> 4)) continue;
            int x = WarSurface.cellOf(seat.x());
            int z = WarSurface.cellOf(seat.z());
            int[] c = centres.of(seat.x(), seat.z());
            // putIfAbsent means the first claimant of a grid cell wins; the loops run seats,
            // cities, alliance city, palaces, holdings, so that order is the priority order.
            grid.putIfAbsent(WarSim.key(x, z),
                    new Cell(x, z, seat.sect().getPath(), seat.sect().toString(),
                            atWar(state, seat.sect()), "", c[0], c[1], half(c, 2), half(c, 3)));
        }
        for (CitySites.Site city : cities) {
            if (!region.contains(city.centreX() >> 4, city.centreZ() >> 4)) continue;
            int x = WarSurface.cellOf(city.centreX());
            int z = WarSurface.cellOf(city.centreZ());
            grid.putIfAbsent(WarSim.key(x, z),
                    new Cell(x, z, "city", "", false, city.centreX(), city.centreZ()));
        }
        int[] alliance = PlacementCache.allianceCity();
        if (alliance != null && region.contains(alliance[0] >> 4, alliance[1] >> 4)) {
            int x = WarSurface.cellOf(alliance[0]);
            int z = WarSurface.cellOf(alliance[1]);
            grid.putIfAbsent(WarSim.key(x, z),
                    new Cell(x, z, "alliance_city", MurimAlliance.ID.toString(),
                            atWar(state, MurimAlliance.ID), alliance[0], alliance[1]));
        }
        for (PalaceLayout.Plan palace : palaces) {
            if (!region.contains(palace.centreX() >> 4, palace.centreZ() >> 4)) continue;
            int x = WarSurface.cellOf(palace.centreX());
            int z = WarSurface.cellOf(palace.centreZ());
            grid.putIfAbsent(WarSim.key(x, z),
                    new Cell(x, z, "palace", "", false, palace.centreX(), palace.centreZ()));
        }
        for (HoldingPoint h : holdings) {
            if (!region.contains(h.x() >> 4, h.z() >> 4)) continue;
            int x = WarSurface.cellOf(h.x());
            int z = WarSurface.cellOf(h.z());
            int[] c = centres.of(h.x(), h.z());
            grid.putIfAbsent(WarSim.key(x, z),
                    new Cell(x, z, h.name(), h.faction(), false, h.tier(), c[0], c[1], half(c, 2), half(c, 3)));
        }
        // Fronts last and with force: a front replaces whatever else sits in its cell.
        for (WarState.Front front : state.fronts()) {
            // A blank front label falls back to "front".
            String label = front.label().isBlank() ? "front" : front.label();
            Cell under = grid.get(WarSim.key(front.x(), front.z()));
            // A front keeps the grounding of the cell it replaces, or the cell's middle.
            int bx = under == null ? WarSurface.middleOf(front.x()) : under.bx();
            int bz = under == null ? WarSurface.middleOf(front.z()) : under.bz();
            // put, not putIfAbsent: a front always wins its cell and is always contested, so it
            // never earns income.
            grid.put(WarSim.key(front.x(), front.z()), new Cell(front.x(), front.z(), label,
                    front.owner().toString(), true, "", bx, bz,
                    under == null ? 0 : under.hx(), under == null ? 0 : under.hz()));
        }
        List<Cell> out = new ArrayList<>(grid.values());
        // Results are ordered by x then z so the list is stable regardless of HashMap iteration.
        out.sort(Comparator.comparingInt(Cell::x).thenComparingInt(Cell::z));
        return List.copyOf(out);
    }

    /** The cell at a map position, or null if there is none. */
    public static Cell at(List<Cell> cells, int mapX, int mapZ) {
        for (Cell cell : cells) {
            if (cell.x() == mapX && cell.z() == mapZ) return cell;
        }
        return null;
    }

    /** Income from every owned, uncontested cell. */
    public static int income(List<Cell> cells) {
        int owned = 0;
        for (Cell cell : cells) {
            // Unowned cells such as plain cities and palaces have a blank owner and earn nothing;
            // e.g. three owned uncontested cells give 6.
            if (!cell.owner().isBlank() && !cell.contested()) owned++;
        }
        return owned * INCOME_PER_CELL;
    }

    private static boolean atWar(WarState state, Identifier sect) {
        for (WarState.War war : state.wars()) {
            if (war.end() == WarEnd.ACTIVE
                    && (war.attacker().equals(sect) || war.defender().equals(sect))) {
                return true;
            }
        }
        return false;
    }
}
