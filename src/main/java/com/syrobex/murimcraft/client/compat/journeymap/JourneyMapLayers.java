package com.syrobex.murimcraft.client.compat.journeymap;

import com.syrobex.murimcraft.village.seat.SectSeatSites;
import com.syrobex.murimcraft.village.seat.TerritorySync;
import com.syrobex.murimcraft.war.WarSurface;
import com.syrobex.murimcraft.war.WarTableView;
import com.syrobex.murimcraft.war.WarToken;
import com.syrobex.murimcraft.world.geo.Province;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The map layers as plain data: claims, fronts, tokens, territory and
 * provinces as block rectangles and pins, free of JourneyMap's types.
 */
public final class JourneyMapLayers {
    /** Blocks per table cell (4×4 chunks). */
    public static final int CELL_BLOCKS = 64;
    /** How far off a commander's token sits from the cell's centre, in blocks. */
    static final int COMMANDER_OFFSET = 12;
    /** Tint of the contested cells, drawn over each owner's wash. */
    public static final int FRONT_COLOR = 0xC0182A;
    /** Sect id of the cult, which sits outside {@link SectSeatSites#SECTS}. */
    public static final String CULT = "heavenly_demon";

    /** One owner's land (or the front) as block rectangles. Empty sect = front. */
    public record Region(String sect, boolean front, List<Rect> cells) {
    }

    /** A block rectangle: [min, max). */
    public record Rect(int minX, int minZ, int maxX, int maxZ) {
        /** The chunks this rectangle covers, as {@code {cx, cz}} pairs. */
        public List<int[]> chunks() {
            List<int[]> out = new ArrayList<>();
            // The shift floors toward negative infinity, so negative block edges map to the right
            // chunk. Only whole chunks inside [min, max) are listed, which means edges not on a
            // multiple of 16 drop their partial chunks.
            for (int cx = minX >> 4; cx < maxX >> 4; cx++) {
                for (int cz = minZ >> 4; cz < maxZ >> 4; cz++) {
                    out.add(new int[] {cx, cz});
                }
            }
            return out;
        }
    }

    /** A camp or commander token near its cell's centre, with its troops. */
    public record Pin(String sect, boolean commander, int x, int z, int troops) {
    }

    /** Everything drawn, once — equal snapshots mean nothing to redo. */
    public record Snapshot(List<Region> regions, List<Pin> pins, int signature) {
        /**
         * Signature 0 is reserved for this instance; snapshot() never produces it.
         */
        public static final Snapshot EMPTY = new Snapshot(List.of(), List.of(), 0);

        public boolean empty() {
            return this.regions.isEmpty() && this.pins.isEmpty();
        }
    }

    private JourneyMapLayers() {
    }

    /** First block of a cell column/row. */
    public static int cellMin(int originChunk, int cell) {
        // Each cell spans CELL_BLOCKS >> 4 = 4 chunks. For example, origin chunk 10 and cell 2
        // give (10 + 8) << 4 = 288.
        return (originChunk + cell * (CELL_BLOCKS >> 4)) << 4;
    }

    /** The block rectangle of a single cell. */
    public static Rect cellRect(int originCx, int originCz, int cellX, int cellZ) {
        int x = cellMin(originCx, cellX);
        int z = cellMin(originCz, cellZ);
        return new Rect(x, z, x + CELL_BLOCKS, z + CELL_BLOCKS);
    }

    /**
     * Flattens the table to drawables. Clients that never received a table
     * draw nothing.
     */
    public static Snapshot snapshot(boolean received, int originCx, int originCz, List<WarTableView.Cell> cells,
            List<WarToken> tokens) {
        // Without a table there is nothing to draw, and EMPTY keeps signature 0, so callers can
        // tell it apart from any real snapshot.
        if (!received) {
            return Snapshot.EMPTY;
        }
        Map<String, List<Rect>> land = new LinkedHashMap<>();
        List<Rect> front = new ArrayList<>();
        for (WarTableView.Cell cell : cells) {
            WarSurface.Rect claim = cell.claim();
            // The addition binds tighter than the shift, so this is (origin + chunk) << 4. For
            // example, origin 0 and minCx 3 give block 48.
            Rect rect = new Rect(originCx + claim.minCx() << 4, originCz + claim.minCz() << 4,
                    originCx + claim.maxCx() << 4, originCz + claim.maxCz() << 4);
            // A contested owned cell lands in both the front and its owner's land. The front is
            // then drawn over the owner's wash.
            if (cell.contested()) {
                front.add(rect);
            }
            if (!cell.owner().isEmpty()) {
                land.computeIfAbsent(cell.owner(), k -> new ArrayList<>()).add(rect);
            }
        }
        List<Region> regions = new ArrayList<>();
        // The LinkedHashMap keeps owners in first-seen cell order, so equal inputs build regions
        // in the same order.
        land.forEach((sect, rects) -> regions.add(new Region(sect, false, List.copyOf(rects))));
        if (!front.isEmpty()) {
            // Only the front uses the empty sect name, and only when at least one cell is
            // contested.
            regions.add(new Region("", true, List.copyOf(front)));
        }
        List<Pin> pins = new ArrayList<>();
        for (WarToken token : tokens) {
            // The offset is half a cell, which puts the pin at the cell's centre. For example,
            // origin 0 and cell 1 give 64 + 32 = 96.
            int x = cellMin(originCx, token.cellX()) + (CELL_BLOCKS >> 1);
            int z = cellMin(originCz, token.cellZ()) + (CELL_BLOCKS >> 1);
            if (token.commander()) {
                // set beside the camp token so the two don't sit on one spot
                x += COMMANDER_OFFSET;
                z += COMMANDER_OFFSET;
            }
            pins.add(new Pin(token.sect(), token.commander(), x, z, token.troops()));
        }
        List<Region> frozenRegions = List.copyOf(regions);
        List<Pin> frozenPins = List.copyOf(pins);
        return new Snapshot(frozenRegions, frozenPins,
                Objects.hash(originCx, originCz, cells, tokens) | 1); // `| 1`: EMPTY reserves 0
    }

    /** One faction's land (or its border band) as block rectangles. */
    public record Land(String sect, boolean border, List<Rect> rects) {
    }

    /**
     * Merges the territory grid into rectangles per sect, with owned land and
     * border bands kept apart.
     */
    public static List<Land> territory(TerritorySync grid) {
        if (grid == null) {
            return List.of();
        }
        // Each territory grid cell covers 256 blocks on a side.
        int step = 256;
        // merge horizontal runs into rows, then stack identical rows into boxes
        Map<Integer, List<Rect>> done = new TreeMap<>();
        // The key packs the value and the run's span. Start and end must each fit in 16 bits, so
        // widths above 65535 would collide.
        Map<Long, int[]> open = new HashMap<>(); // key (v<<32|x0<<16|x1) -> {y0}
        // The loop runs one row past the grid. That extra pass finds no runs, so every box still
        // open is flushed.
        for (int j = 0; j <= grid.height(); j++) {
            Map<Long, int[]> next = new HashMap<>();
            if (j < grid.height()) {
                int i = 0;
                while (i < grid.width()) {
                    // Cells are read as unsigned bytes, 0 to 255.
                    int v = grid.cells()[j * grid.width() + i] & 0xFF;
                    int end = i + 1;
                    while (end < grid.width() && (grid.cells()[j * grid.width() + end] & 0xFF) == v) {
                        end++;
                    }
                    // Value 0 is unclaimed and never opens a box.
                    if (v != 0) {
                        long key = ((long) v << 32) | ((long) i << 16) | end;
                        // A run with the same value and the same span as one open on the row above
                        // grows that box downward. Any other run starts a new box at this row.
                        int[] was = open.remove(key);
                        next.put(key, was != null ? was : new int[] {j});
                    }
                    i = end;
                }
            }
            // every open row not extended this line ended: emit its box
            for (Map.Entry<Long, int[]> e : open.entrySet()) {
                long key = e.getKey();
                int v = (int) (key >>> 32);
                int x0 = (int) (key >>> 16 & 0xFFFF);
                int x1 = (int) (key & 0xFFFF);
                done.computeIfAbsent(v, k -> new ArrayList<>())
                        .add(new Rect(grid.originX() + x0 * step, grid.originZ() + e.getValue()[0] * step,
                                grid.originX() + x1 * step, grid.originZ() + j * step));
            }
            open = next;
        }
        Map<String, List<Rect>> land = new LinkedHashMap<>();
        Map<String, List<Rect>> band = new LinkedHashMap<>();
        List<String> sects = SectSeatSites.SECTS;
        done.forEach((v, rects) -> {
            // The low nibble holds owner + 1. Bit 0x10 marks the border band, so 0x13 is the
            // border band of sect index 2.
            int owner = (v & 0xF) - 1;
            // An owner equal to sects.size() is accepted on purpose. That slot is the cult.
            if (owner < 0 || owner > sects.size()) {
                return; // no owner: nothing to lay down
            }
            // Ids built here always carry the murimcraft namespace, which isCult and sectKey
            // depend on.
            String sect = "murimcraft:" + (owner == sects.size() ? CULT : sects.get(owner));
            (((v & 0x10) != 0) ? band : land).computeIfAbsent(sect, k -> new ArrayList<>()).addAll(rects);
        });
        List<Land> out = new ArrayList<>();
        land.forEach((sect, rects) -> out.add(new Land(sect, false, List.copyOf(rects))));
        // All land entries come before any band entries in the result.
        band.forEach((sect, rects) -> out.add(new Land(sect, true, List.copyOf(rects))));
        return List.copyOf(out);
    }

    /** Whether the sect id names the cult. */
    public static boolean isCult(String sect) {
        // This matches any namespace, as long as the path is the cult's id.
        return sect.endsWith(":" + CULT);
    }

    /** The sect's translation key; an id without a namespace counts as murimcraft's. */
    public static String sectKey(String sect) {
        int colon = sect.indexOf(':');
        // With no colon, colon is -1, so the path below becomes the whole string.
        String ns = colon < 0 ? "murimcraft" : sect.substring(0, colon);
        String path = sect.substring(colon + 1);
        return "sect." + ns + "." + path;
    }

    /** The sect's map colour; unknown sects get a pale neutral. */
    public static int sectColor(String sect) {
        // Only the path after the last colon matters, so the same sect under any namespace gets
        // the same colour.
        return switch (sect.substring(sect.lastIndexOf(':') + 1)) {
            case "shaolin" -> 0xF2A93B;
            case "wudang" -> 0x7C8FC4;
            case "namgung" -> 0x5AD8FF;
            case "emei" -> 0xE3C77A;
            case "qingcheng" -> 0x4FA486;
            case "mount_hua" -> 0xF0508C;
            case "kunlun" -> 0x8FC4E6;
            case "heavenly_demon" -> FRONT_COLOR; // matches the front's tint
            default -> 0xE8EEF8;
        };
    }

    /** Each grid row's runs of a land province, as block rectangles around the origin. */
    public static Map<Province, List<Rect>> provinces(byte[] grid, int side, int radius) {
        Map<Province, List<Rect>> out = new EnumMap<>(Province.class);
        Province[] all = Province.values();
        // This is the block width of one grid cell. For example, radius 10200 and side 204 give
        // 100 blocks.
        double cell = (2.0 * radius) / side;
        for (int j = 0; j < side; j++) {
            int i = 0;
            while (i < side) {
                // Bytes are signed here, so values 128 and up read negative and fail the range
                // check below.
                int v = grid[i + j * side];
                int run = 1;
                while (i + run < side && grid[i + run + j * side] == v) {
                    run++;
                }
                // Values outside the Province enum, and provinces that are not land, are skipped.
                // Their run is still consumed.
                if (v >= 0 && v < all.length && all[v].land()) {
                    // Flooring the edges makes neighbouring runs share an exact border with no
                    // gap.
                    int x0 = (int) Math.floor(-radius + i * cell);
                    int x1 = (int) Math.floor(-radius + (i + run) * cell);
                    int z0 = (int) Math.floor(-radius + j * cell);
                    int z1 = (int) Math.floor(-radius + (j + 1) * cell);
                    out.computeIfAbsent(all[v], k -> new ArrayList<>()).add(new Rect(x0, z0, x1, z1));
                }
                i += run;
            }
        }
        return out;
    }
}
