package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.seat.SectSeatSites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/**
 * The war's ground: every sect seat of the world, and the map cells laid from the seats,
 * the cities and the fronts of the war state.
 */
public final class WarTheatre {

    private WarTheatre() {}

    /**
     * A sect's seat in blocks.
     *
     * @param cult whether the seat is the demonic cult's, placed by the cult's territory
     */
    public record Seat(Identifier sect, int x, int z, boolean cult) {}

    /** Chunks around the viewer that the war table's cells are drawn from. */
    public static final int VIEW_CHUNKS = 96;
    /** The whole world in chunks. */
    private static final WarSurface.Rect WORLD = new WarSurface.Rect(
            -WarSurface.WORLD_CELLS * WarSurface.CELL_CHUNKS, -WarSurface.WORLD_CELLS * WarSurface.CELL_CHUNKS,
            WarSurface.WORLD_CELLS * WarSurface.CELL_CHUNKS, WarSurface.WORLD_CELLS * WarSurface.CELL_CHUNKS);

    /** Seats per world seed; they depend on the seed alone. */
    private static final Map<Long, List<Seat>> SEATS = new ConcurrentHashMap<>();

    /** Forgets the seats, when the server stops. */
    public static void clearCaches() {
        SEATS.clear();
    }

    /** Every seat of the world: the seven orthodox sects' and the cult's. */
    public static List<Seat> seats(MinecraftServer server) {
        long seed = server.overworld().getSeed();
        // The list is built once per seed and shared by every caller; List.copyOf makes it
        // unmodifiable, so a caller cannot alter the cache.
        return SEATS.computeIfAbsent(seed, s -> {
            List<Seat> out = new ArrayList<>();
            int[][] at = SectSeatSites.positions(s);
            // Both bounds are checked: positions past the named sects, or names past the
            // positions, are dropped rather than paired wrongly.
            for (int i = 0; i < at.length && i < SectSeatSites.SECTS.size(); i++) {
                out.add(new Seat(Identifier.fromNamespaceAndPath("murimcraft", SectSeatSites.SECTS.get(i)),
                        at[i][0], at[i][1], false));
            }
            // The cult's seat is always appended last, after the orthodox sects.
            out.add(new Seat(WarSamples.CULT, CultTerritory.centerX(s), CultTerritory.centerZ(s), true));
            return List.copyOf(out);
        });
    }

    /** The sects that have a seat. */
    public static List<Identifier> knownSects(MinecraftServer server) {
        List<Identifier> out = new ArrayList<>();
        // Order follows seats(), and a sect with several seats would appear more than once.
        for (Seat seat : seats(server)) out.add(seat.sect());
        return out;
    }

    /** A chunk rectangle of {@code r} chunks around a chunk. */
    public static WarSurface.Rect around(int chunkX, int chunkZ, int r) {
        // With chunk 10 and r = 96 this runs from -86 to 107 on each axis.
        return new WarSurface.Rect(chunkX - r, chunkZ - r, chunkX + r + 1, chunkZ + r + 1);
    }

    /** Every cell of the theatre. */
    public static List<WarMap.Cell> cells(MinecraftServer server) {
        return cellsWith(server, WORLD);
    }

    /** The cells within a chunk rectangle. */
    public static List<WarMap.Cell> cellsWith(MinecraftServer server, WarSurface.Rect region) {
        long seed = server.overworld().getSeed();
        return WarMap.cells(seats(server), WarLedger.get(server).state(), region,
                CitySites.ifCached(seed), List.of());
    }

    /** The cells a war table shows to a viewer standing at a block. */
    public static List<WarMap.Cell> cellsFor(MinecraftServer server, int blockX, int blockZ) {
        // A shift by 4 turns a block into its 16-block chunk and floors negatives: block -1 is
        // chunk -1.
        return cellsWith(server, around(blockX >> 4, blockZ >> 4, VIEW_CHUNKS));
    }

    /** The cells of a realm view's rectangle. */
    public static List<WarMap.Cell> viewCells(MinecraftServer server, WarSurface.Rect region) {
        return cellsWith(server, region);
    }

    /** The seat cell of a sect nearest to a cell, or null when it has none. */
    public static int @Nullable [] seatCell(MinecraftServer server, Identifier sect, int fromX, int fromZ) {
        int[] best = null;
        long bestD = Long.MAX_VALUE;
        for (Seat seat : seats(server)) {
            if (!seat.sect().equals(sect)) continue;
            int x = WarSurface.cellOf(seat.x());
            int z = WarSurface.cellOf(seat.z());
            // Squared distance in long, so the products cannot overflow int; only the order
            // matters, so no square root is taken.
            long d = (long) (x - fromX) * (x - fromX) + (long) (z - fromZ) * (z - fromZ);
            // Strict comparison keeps the first seat found when two are equally near.
            if (d < bestD) {
                bestD = d;
                best = new int[]{x, z};
            }
        }
        return best;
    }

    /** The seat cells of a war's attacker and defender, either null when the side has no seat. */
    public static int[][] warSeats(MinecraftServer server, WarState.War war) {
        int[] a = null;
        int[] d = null;
        for (Seat seat : seats(server)) {
            int[] cell = {WarSurface.cellOf(seat.x()), WarSurface.cellOf(seat.z())};
            // The first matching seat wins, so a sect with several seats answers with the earliest
            // in seats() order.
            if (a == null && seat.sect().equals(war.attacker())) a = cell;
            if (d == null && seat.sect().equals(war.defender())) d = cell;
        }
        // Either entry may be null; callers must check both sides.
        return new int[][]{a, d};
    }
}
