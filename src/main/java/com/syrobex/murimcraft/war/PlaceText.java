package com.syrobex.murimcraft.war;

import java.util.List;
import java.util.Locale;

/**
 * Describes places for GUIs: a name, coordinates, or a direction and distance from the viewer.
 */
public final class PlaceText {
    /** Within this many blocks the answer is not a distance at all. */
    public static final int HERE_BLOCKS = 24;

    /** Snap a place to a named landmark inside this many blocks. */
    public static final int NAME_RADIUS = 64;

    private static final String[] COMPASS = {
            "north", "north-east", "east", "south-east",
            "south", "south-west", "west", "north-west"
    };

    private PlaceText() {
    }

    /** A named thing on the map: what it is called, and where (block coordinates). */
    public record Place(String name, int x, int z) {
    }

    /** Block coordinate of a cell's middle, in the same space as {@link Place}. */
    public static int centre(int cell) {
        // Adding 32 assumes a cell is 64 blocks across.
        return WarSurface.blockOf(cell) + 32;
    }

    /**
     * {@code x, z} with a real minus sign.
     */
    public static String coords(int x, int z) {
        return "x " + signed(x) + ", z " + signed(z);
    }

    private static String signed(int n) {
        // Widened to long so Integer.MIN_VALUE negates without overflow; the sign is U+2212.
        return n < 0 ? "\u2212" + (-(long) n) : Integer.toString(n);
    }

    /** The compass word for a direction. {@code dx} is east-positive, {@code dz} south-positive. */
    public static String direction(double dx, double dz) {
        if (dx == 0 && dz == 0) return "";
        // atan2(dx, -dz): 0 = north, 90 = east.
        double degrees = Math.toDegrees(Math.atan2(dx, -dz));
        // Nearest of the eight 45-degree sectors.
        int sector = (int) Math.round(degrees / 45.0);
        // floorMod maps -4..4 into 0..7; both ends of the range give south.
        return COMPASS[Math.floorMod(sector, 8)];
    }

    /** Distance rounded to a readable step. */
    public static String distance(double blocks) {
        double d = Math.max(0, blocks);
        // Under 100 blocks distances round to 5 m, under 1000 to 10 m, then one decimal of km up
        // to 10 km.
        if (d < 100) return (Math.round(d / 5) * 5) + " m";
        if (d < 1000) return (Math.round(d / 10) * 10) + " m";
        if (d < 10_000) return String.format(Locale.ROOT, "%.1f km", d / 1000.0);
        return Math.round(d / 1000.0) + " km";
    }

    /** {@code "40 m north-east of you"}, or {@code "where you stand"} when close by. */
    public static String fromYou(int x, int z, int viewerX, int viewerZ) {
        double dx = x - viewerX;
        double dz = z - viewerZ;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < HERE_BLOCKS) return "where you stand";
        return distance(d) + " " + direction(dx, dz) + " of you";
    }

    /** The nearest place within radiusBlocks of the point, or {@code null} if none. */
    public static Place nearest(List<Place> places, int x, int z, int radiusBlocks) {
        Place best = null;
        // A place exactly on the radius counts; on equal distance the later place in the list
        // wins.
        long bestSq = (long) radiusBlocks * radiusBlocks;
        for (Place p : places) {
            long dx = p.x() - x;
            long dz = p.z() - z;
            long sq = dx * dx + dz * dz;
            if (sq <= bestSq) {
                bestSq = sq;
                best = p;
            }
        }
        return best;
    }

    /**
     * A structure id rendered as a line a player can read: {@code "sect_hq"} becomes
     * {@code "Sect Hq"}. Already-spaced or capitalised labels are kept as written.
     */
    public static String title(String label) {
        if (label == null || label.isBlank()) return "";
        // Strip any namespace prefix.
        String path = label.substring(label.indexOf(':') + 1);
        // Any uppercase letter or space means the text is taken as already readable and returned
        // unchanged.
        if (path.chars().anyMatch(Character::isUpperCase) || path.indexOf(' ') >= 0) {
            // Already prose: its case and spacing are kept.
            return path;
        }
        StringBuilder out = new StringBuilder();
        for (String part : path.split("_")) {
            // Repeated or edge underscores leave empty parts, which are skipped.
            if (part.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /**
     * The label a cell shows. Without a specific label (blank, territory or front) it is the
     * nearest place's name within NAME_RADIUS, or empty; a city or palace takes the nearest
     * place's name; any other label is titled.
     */
    public static String cellName(String label, List<Place> places, int cellX, int cellZ) {
        if (label == null || label.isBlank() || label.equals("territory") || label.equals("front")) {
            Place near = nearest(places, centre(cellX), centre(cellZ), NAME_RADIUS);
            return near == null ? "" : near.name();
        }
        int x = centre(cellX);
        int z = centre(cellZ);
        Place named = nearest(places, x, z, NAME_RADIUS);
        // A city or palace with no place in range falls back to its titled label.
        if (named != null && (label.equals("city") || label.equals("palace"))) return named.name();
        return title(label);
    }

    /**
     * The line that names a cell: its name, or "Open ground", then its centre coordinates.
     */
    public static String cellTitle(String name, int cellX, int cellZ) {
        String place = name == null || name.isEmpty() ? "Open ground" : name;
        return place + " \u00b7 " + coords(centre(cellX), centre(cellZ));
    }

    /**
     * A cell's name, or its cell numbers and coordinates when unnamed, followed by where it lies
     * from the viewer.
     */
    public static String described(String name, int cellX, int cellZ, int viewerX, int viewerZ) {
        int x = centre(cellX);
        int z = centre(cellZ);
        String what = name != null && !name.isEmpty() ? name : "cell " + cellX + "," + cellZ
                + " (" + coords(x, z) + ")";
        return what + ", " + fromYou(x, z, viewerX, viewerZ);
    }
}
