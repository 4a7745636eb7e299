/*
 * Defines a packed surface byte: the low six bits hold one of the kind codes, bit 6 marks a road
 * and bit 7 a forest canopy. classify turns a floor material, a biome path and water flags into a
 * bare kind code, and the flag bits are ORed in afterwards. The accessors unpack a value, and
 * weight turns one into a travel cost.
 */
package com.syrobex.murimcraft.map;

/** Packed per-sample (4×4 region) surface byte: bits 0–5 {@link #kind}, bit 6 road, bit 7 forest canopy. */
public final class SurfaceClass {
    /** Ground material read from a column's floor block. */
    public enum Ground { WATER, ICE, LAVA, SAND, RED_SAND, GRAVEL, STONE, SNOW, MUD, FARMLAND, BUILT, ROAD, SOIL }

    /**
     * Every kind code is below 64, so it fits the six-bit field and never overlaps ROAD or CANOPY.
     */
    public static final int NONE = 0, DEEP_WATER = 1, WATER = 2, RIVER = 3, BEACH = 4, PLAINS = 5, FOREST = 6,
            DARK_FOREST = 7, TAIGA = 8, JUNGLE = 9, SAVANNA = 10, DESERT = 11, BADLANDS = 12, SWAMP = 13,
            STONE = 14, SNOW = 15, ICE = 16, FARMLAND = 17, BUILT = 18, GRAVEL = 19, CHERRY = 20, LAVA = 21,
            MEADOW = 22, COUNT = 23;
    public static final int ROAD = 0x40, CANOPY = 0x80;

    private SurfaceClass() {}

    /**
     * Masking with 0x3F drops both flag bits; for example 0xC6, a forest under road and canopy,
     * yields 6, FOREST.
     */
    public static int kind(int v) { return v & 0x3F; }
    public static boolean road(int v) { return (v & ROAD) != 0; }
    public static boolean canopy(int v) { return (v & CANOPY) != 0; }
    public static boolean water(int v) { int k = kind(v); return k == DEEP_WATER || k == WATER || k == RIVER; }

    /**
     * A null biome becomes empty, so every substring test fails. For water, the river flag or a
     * "river" biome wins over depth; otherwise deepOcean or a waterDepth of 12 or more gives
     * DEEP_WATER, and 11 gives WATER.
     */
    public static int classify(Ground ground, String biome, boolean river, boolean ocean, boolean deepOcean, int waterDepth) {
        String b = biome == null ? "" : biome;
        return switch (ground) {
            case LAVA -> LAVA;
            case WATER -> river || b.contains("river") ? RIVER : (deepOcean || waterDepth >= 12 ? DEEP_WATER : WATER);
            case ICE -> ICE;
            case SNOW -> SNOW;
            case MUD -> SWAMP;
            case RED_SAND -> BADLANDS;
            case BUILT -> BUILT;
            case GRAVEL -> GRAVEL;
            case FARMLAND -> FARMLAND;
            case STONE -> b.contains("badlands") ? BADLANDS : STONE;
            case SAND -> b.contains("desert") ? DESERT : (b.contains("badlands") ? BADLANDS : BEACH);
            case ROAD -> PLAINS; // the road bit is set separately
            case SOIL -> soil(b, ocean);
        };
    }

    /**
     * The substring tests run in a fixed order and the first match wins. "snowy_taiga" gives SNOW,
     * not TAIGA, and "dark_forest" is caught before the plain "forest" test. Unmatched names fall
     * to BEACH near an ocean, else PLAINS.
     */
    private static int soil(String b, boolean ocean) {
        if (b.contains("snowy") || b.contains("frozen") || b.contains("ice")) return SNOW;
        if (b.contains("cherry")) return CHERRY;
        if (b.contains("dark_forest") || b.contains("pale_garden")) return DARK_FOREST;
        if (b.contains("jungle") || b.contains("bamboo")) return JUNGLE;
        if (b.contains("taiga") || b.contains("grove")) return TAIGA;
        if (b.contains("savanna")) return SAVANNA;
        if (b.contains("swamp") || b.contains("mangrove")) return SWAMP;
        if (b.contains("badlands")) return BADLANDS;
        if (b.contains("desert")) return DESERT;
        if (b.contains("forest") || b.contains("birch")) return FOREST;
        if (b.contains("meadow") || b.contains("flower") || b.contains("sunflower")) return MEADOW;
        if (b.contains("beach") || b.contains("shore")) return BEACH;
        if (b.contains("peak") || b.contains("windswept") || b.contains("stony")) return STONE;
        return ocean ? BEACH : PLAINS;
    }

    /**
     * Travel cost of a packed surface value: NONE is free, water and built ground cost more than open land,
     * and the road bit adds a fixed surcharge.
     */
    public static int weight(int v) {
        int w = switch (kind(v)) {
            case NONE -> 0;
            case WATER, DEEP_WATER -> 2;
            case RIVER -> 5;
            case BUILT -> 4;
            default -> 1;
        };
        // The surcharge applies even to NONE: a road-flagged NONE costs 3, and a road-flagged
        // RIVER costs 5 + 3 = 8.
        return road(v) ? w + 3 : w;
    }
}
