package com.syrobex.murimcraft.war;

import java.util.HashMap;
import java.util.Map;

/**
 * Terrain of the war map's region cells, classified from the tints captured in the {@link WarAtlas}
 * and cached per atlas revision.
 */
public final class WarTerrain {
    private WarTerrain() {
    }

    /** Cache keyed on the identity AND revision of the atlas it was built from. */
    private static WarAtlas cachedAtlas;
    /**
     * -1 starts out matching no revision, so the first call always builds.
     */
    private static long cachedRevision = -1L;
    private static Map<Long, WarSim.Terrain> cached = Map.of();

    public static synchronized void clear() {
        cachedAtlas = null;
        cachedRevision = -1L;
        cached = Map.of();
    }

    /**
     * Classifies a cell from its tint counts, or PLAINS with no samples.
     * Water needs more than half, hills a quarter, forest a third, checked in that order.
     */
    public static WarSim.Terrain classify(int water, int forest, int hills, int plains) {
        int total = water + forest + hills + plains;
        if (total == 0) {
            return WarSim.Terrain.PLAINS;
        }
        // Water needs a strict majority: 5 of 10 is not water, 6 of 10 is.
        if (water * 2 > total) {
            return WarSim.Terrain.WATER;
        }
        // Hills come before forest, so a cell at a quarter hills and a third forest is hills.
        if (hills * 4 >= total) {
            return WarSim.Terrain.HILLS;
        }
        // Forest needs a third or more: 4 of 12 qualifies.
        if (forest * 3 >= total) {
            return WarSim.Terrain.FOREST;
        }
        return WarSim.Terrain.PLAINS;
    }

    /** Map a colour byte's tint to its bucket: 0 water, 1 forest, 2 hills, 3 plains. */
    static int tint(int colorByte) {
        return switch (WarSurface.tint(colorByte)) {
            case 0xFF5E8A62 -> 1;                    // forest
            case 0xFF6E94AE -> 0;                    // water
            case 0xFF8E8A84 -> 2;                    // hills
            default -> 3;                            // plains
        };
    }

    /**
     * Region cell {@code (cx, cz)} to terrain, from every atlas chunk inside it; plains cells are left out.
     */
    public static synchronized Map<Long, WarSim.Terrain> cells(WarAtlas atlas) {
        if (atlas == cachedAtlas && atlas.revision() == cachedRevision) {
            return cached;
        }
        Map<Long, int[]> tally = new HashMap<>();
        for (WarAtlas.Sample sample : atlas.all()) {
            int cx = WarSurface.cellOfChunk(sample.cx());
            int cz = WarSurface.cellOfChunk(sample.cz());
            int[] counts = tally.computeIfAbsent(WarSim.key(cx, cz), k -> new int[4]);
            byte[] columns = sample.columns();     // byte pairs; the second of each is the colour
            // Starting at 1 and stepping by 2 reads only the colour byte of each pair; an odd
            // trailing byte is skipped.
            for (int i = 1; i < columns.length; i += 2) {
                // Masking with 0xFF turns the signed byte into 0..255 before the tint lookup.
                counts[tint(columns[i] & 0xFF)]++;
            }
        }
        Map<Long, WarSim.Terrain> cells = new HashMap<>();
        tally.forEach((key, counts) -> {
            WarSim.Terrain terrain = classify(counts[0], counts[1], counts[2], counts[3]);
            // Plains cells are left out, so a missing key means plains.
            if (terrain != WarSim.Terrain.PLAINS) {
                cells.put(key, terrain);
            }
        });
        cachedAtlas = atlas;
        cachedRevision = atlas.revision();
        // The cached map is an unmodifiable copy, so every caller shares one instance safely
        // across calls.
        cached = Map.copyOf(cells);
        return cached;
    }
}
