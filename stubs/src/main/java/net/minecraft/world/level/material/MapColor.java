// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.material;

/** A colour on maps: its number and its RGB value. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public static final MapColor COLOR_BLUE = new MapColor(25, 0x334CB2);
    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);
    public static final MapColor COLOR_GRAY = new MapColor(21, 0x4C4C4C);
    public static final MapColor COLOR_GREEN = new MapColor(27, 0x667F33);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(17, 0x6699D8);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD87F33);
    public static final MapColor COLOR_PURPLE = new MapColor(24, 0x7F3FB2);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);
    public static final MapColor COLOR_YELLOW = new MapColor(18, 0xE5E533);
    public static final MapColor CRIMSON_HYPHAE = new MapColor(58, 0x5C191D);
    public static final MapColor CRIMSON_NYLIUM = new MapColor(55, 0xBD3031);
    public static final MapColor CRIMSON_STEM = new MapColor(56, 0x943F61);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor EMERALD = new MapColor(33, 0x00D93A);
    public static final MapColor GOLD = new MapColor(30, 0xFAEE4D);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor NETHER = new MapColor(35, 0x700200);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor PODZOL = new MapColor(34, 0x815631);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor TERRACOTTA_BROWN = new MapColor(46, 0x4C3223);
    public static final MapColor TERRACOTTA_GREEN = new MapColor(47, 0x4C522A);
    public static final MapColor TERRACOTTA_ORANGE = new MapColor(37, 0x9F5224);
    public static final MapColor TERRACOTTA_PURPLE = new MapColor(43, 0x7A4958);
    public static final MapColor WARPED_STEM = new MapColor(57, 0x3A8E8C);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor WOOL = new MapColor(3, 0xC7C7C7);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor ICE = new MapColor(5, 0xA0A0FF);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor CLAY = new MapColor(9, 0xA4A8B8);
    public static final MapColor QUARTZ = new MapColor(14, 0xFFFCF5);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    public int calculateARGBColor(int brightness) {
        // The brightness argument is ignored and the base colour comes back fully opaque, whereas
        // Minecraft scales each RGB channel by the brightness first.
        return 0xFF000000 | col;
    }
}
