package com.syrobex.murimcraft.village.city;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Posterns: narrow openings cut through a city's wall, at most one per side. They are derived
 * purely from the city hash and its outline, so every caller gets the same set.
 */
public final class CityGates {

    /** Chance that a side gets a postern. */
    static final double CHANCE = 0.55;
    public static final int OPEN = 3;
    /** Longest run of wall a postern may cut through. */
    static final int MAX_MASONRY = 14;

    private CityGates() {}

    public record Postern(int side, int along, int inner, int outer) {
        /** A point {@code out} blocks outward from the city centre and {@code across} blocks to
         *  the side of the postern's line, relative to the city's origin corner. */
        public int[] at(int out, int across) {
            var o = CityLayout.OUTWARD[side];
            int c = 208, t = along + across;   // c: centre of the city area
            return new int[]{c + out * o[0] - t * o[1], c + out * o[1] + t * o[0]};
        }
    }

    // Cleared wholesale once it holds more than 64 cities.
    private static final Map<Long, List<Postern>> MEMO = new ConcurrentHashMap<>();

    /** The posterns of the city at ({@code cityCx}, {@code cityCz}), cached per city and radius. */
    public static List<Postern> of(long regionSeed, int cityCx, int cityCz, int radius) {
        // The key folds the radius in, so the same city asked for at another radius is cached
        // separately.
        long key = CityPlanner.mix(regionSeed, cityCx, cityCz) * 31L + radius;
        var hit = MEMO.get(key);
        if (hit != null) return hit;
        // The outline seed is mixed from the corner 208 blocks back from the given city
        // coordinates, the same offset Postern.at uses as the centre.
        long worldSeed = CityPlanner.mix(regionSeed, cityCx - 208, cityCz - 208);
        var o = CityOutline.of(worldSeed, CityPlanner.kindFor(regionSeed, cityCx, cityCz, worldSeed), radius);
        var out = of(o, worldSeed, radius);
        // Clearing before the insert keeps the map at most 65 entries; a racing thread may still
        // have computed the same list, and putIfAbsent keeps whichever landed first.
        if (MEMO.size() > 64) MEMO.clear();
        MEMO.putIfAbsent(key, out);
        return out;
    }

    static List<Postern> of(CityOutline.Outline o, long worldSeed, int radius) {
        var out = new ArrayList<Postern>(4);
        for (int side = 0; side < 4; side++) {
            // The top 53 bits of the hash become a double in [0, 1), so a side gets a postern when
            // that value is below CHANCE.
            if ((CityOutline.hash(worldSeed, 1_700 + side) >>> 11) * 0x1p-53 >= CHANCE) continue;
            int sign = (CityOutline.hash(worldSeed, 1_710 + side) & 1) == 0 ? 1 : -1;
            // Positions are tried from the middle of the side outward, each on the hashed hand
            // first and then the mirror, and the first one that fits wins.
            for (double f : new double[]{0.5, 0.42, 0.58, 0.35, 0.66}) {
                for (int hand : new int[]{sign, -sign}) {
                    var p = fit(o, side, hand * (int) Math.round(f * radius), radius);
                    if (p != null) { out.add(p); break; }
                }
                // Stop trying positions once this side has its postern, so each side holds at most
                // one.
                if (!out.isEmpty() && out.getLast().side() == side) break;
            }
        }
        // The returned list is unmodifiable, which lets the memo hand the same instance to every
        // caller.
        return List.copyOf(out);
    }

    /** Walks the five lanes around {@code along} outward from half the radius: each must meet
     *  street, then a run of at most {@link #MAX_MASONRY} wall blocks, then open ground. Null if
     *  a lane fails, a tower is in the way, or the tile beyond the wall is not clear. */
    private static Postern fit(CityOutline.Outline o, int side, int along, int radius) {
        var dir = CityLayout.OUTWARD[side];
        int inner = Integer.MAX_VALUE, outer = Integer.MIN_VALUE;
        for (int across = -2; across <= 2; across++) {
            int t = along + across, first = -1, last = -1;
            boolean street = false;
            // The walk starts at half the radius so it begins inside the city rather than at its
            // centre.
            for (int d = radius / 2;; d++) {
                if (d > radius + 40) break;                    // end of the search range
                int px = d * dir[0] - t * dir[1], pz = d * dir[1] + t * dir[0];
                byte k = CityPlanner.classify(o, px, pz);
                if (tower(o, px, pz)) return null;
                // Class 15 ends the lane outright, whether it is met before, in or after the wall.
                if (k == 15) return null;
                // Masonry: only valid when entered straight from the street.
                if (k == 1 || k == 14) {
                    if (!street) return null;
                    if (first < 0) first = d;
                    last = d;
                    continue;
                }
                // Before the wall the lane only remembers whether the last tile was street (class
                // 4), so masonry entered from anything else fails.
                if (first < 0) { street = k == 4; continue; }
                if (k != 0) return null;
                break;
            }
            if (first < 0 || last - first + 1 > MAX_MASONRY) return null;  // no wall / too thick
            inner = Math.min(inner, first);
            // The postern spans the innermost wall block of any lane to one past the outermost, so
            // all five lanes are cut to the same depth.
            outer = Math.max(outer, last + 1);
        }
        // The clearance check looks 16 blocks beyond the outer face of the wall.
        return clear(o, side, along, outer + 16) ? new Postern(side, along, inner, outer) : null;
    }

    /** True when the chunk-aligned tile around the point {@code out} blocks outward holds only
     *  open ground and no tower from the wall line outward. */
    private static boolean clear(CityOutline.Outline o, int side, int along, int out) {
        var dir = CityLayout.OUTWARD[side];
        int ax = out * dir[0] - along * dir[1], az = out * dir[1] + along * dir[0];
        // Snaps to a 16-block tile offset by 8; for ax = 30 this gives floorDiv(22, 16) * 16 + 8 =
        // 24, so the tile covers 24 to 39.
        int tx = Math.floorDiv(ax - 8, 16) * 16 + 8, tz = Math.floorDiv(az - 8, 16) * 16 + 8;
        for (int pz = tz; pz < tz + 16; pz++) for (int px = tx; px < tx + 16; px++) {
            int outward = dir[0] * px + dir[1] * pz;
            // Points more than one block inside the given line are skipped, so only the part from
            // there outward must be open.
            if (outward < out - 1) continue;
            if (CityPlanner.classify(o, px, pz) != 0 || tower(o, px, pz))
                return false;
        }
        return true;
    }

    /** Whether the point lies on a wall tower or within two blocks of it. */
    private static boolean tower(CityOutline.Outline o, int px, int pz) {
        for (CityOutline.Tower t : o.towers()) {
            // The tower footprint is widened by two blocks on every side.
            if (Math.abs(px - t.x()) <= t.half() + 2 && Math.abs(pz - t.z()) <= t.half() + 2) return true;
        }
        return false;
    }
}
