package com.syrobex.murimcraft.world.geo;

/**
 * Provinces of the world map.
 *
 * Each province carries a display name, its Chinese characters, an optional
 * owner label, a nominal home centre, an edge jitter, an island flag and a base
 * colour. Nominal centres and distances are converted to blocks through
 * {@link WorldScale}: centres via {@link WorldScale#mapX}/{@link WorldScale#mapZ},
 * which stretch them with distance from the origin, and jitter and island radius
 * via {@link WorldScale#of(int)}.
 */
public enum Province {
    /**
     * Home centres are nominal units; the constructor maps them to blocks, so the stretch moves
     * near-origin provinces outward more than far ones.
     */
    HENAN("Henan",  "\u6cb3\u5357", "Land of Shaolin", 280, -480, 80, false,    0xE8C96A),
    HUBEI("Hubei",  "\u6e56\u5317", "Land of Wudang", -80,  560, 80, false,    0x6EAE86),
    SHAANXI("Shaanxi", "\u9655\u897f", "Mount Hua \u00b7 Jin", -1950, -1250, 220, false, 0xD08A52),
    SICHUAN("Sichuan", "\u56db\u5ddd", "Land of Tang", -3950, 1150, 280, false,  0x2F8A62),
    ANHUI("Anhui",  "\u5b89\u5fbd", "Land of Namgung", 2500, 600, 180, false,    0xC9B59A),
    HEBEI("Hebei",  "\u6cb3\u5317", "Land of Peng", 1550, -3550, 220, false,     0xC9B078),
    SHANXI("Shanxi", "\u5c71\u897f", "",       -200, -2700, 200, false,          0xA85A28),
    SHANDONG("Shandong", "\u5c71\u4e1c", "Land of Zhuge", 2650, -2000, 180, false,0xE0B15A),
    LIAONING("Liaoning", "\u8fbd\u5b81", "Land of Moyong", 3650, -4300, 180, false, 0x6E8E98),
    JIANGSU("Jiangsu", "\u6c5f\u82cf", "",   3300, -80, 150, false,                 0x9FC4B4),
    ZHEJIANG("Zhejiang", "\u6d59\u6c5f", "",   3700, 1900, 160, false,             0x4E9470),
    JIANGXI("Jiangxi", "\u6c5f\u897f", "",       1650, 3050, 180, false,           0x8FB05C),
    FUJIAN("Fujian",  "\u798f\u5efa", "",     2800, 3700, 160, false,              0x3E7058),
    HUNAN("Hunan",   "\u6e56\u5357", "",       -450, 3300, 200, false,             0x78A84E),
    GUANGDONG("Guangdong", "\u5e7f\u4e1c", "",         500,  4900, 180, false,   0x2E8A68),
    HAINAN("Hainan",     "\u6d77\u5357", "",     1400, 7100, 80, true,              0x1F8A78),
    GUANGXI("Guangxi", "\u5e7f\u897f", "",       -1700, 4700, 200, false,          0x4A7A40),
    GUIZHOU("Guizhou", "\u8d35\u5dde", "",       -2700, 3400, 180, false,          0x6E7048),
    YUNNAN("Yunnan",  "\u4e91\u5357", "Diancang \u00b7 Nanman", -4700, 3550, 240, false,  0x1F6450),
    GANSU("Gansu",   "\u7518\u8083", "",       -4200, -2500, 260, false,           0xD4B06A),
    QINGHAI("Qinghai", "\u9752\u6d77", "Land of Kunlun", -6200, -1700, 260, false,  0xB7C4B4),
    TIBET("Tibet",   "\u897f\u85cf", "Potala", -8100,  -80, 280, false,              0xE4E0D4),
    XINJIANG("Xinjiang", "\u65b0\u7586", "",       -7600, -4900, 280, false,       0xD4A04A),
    INNER_MONGOLIA("Inner Mongolia", "\u5185\u8499\u53e4", "",         -200, -5800, 300, false, 0xE2D09A),
    MANCHURIA("Manchuria", "\u5173\u4e1c", "",   4500, -6500, 240, false,         0x8EA4A4),
    TAIWAN("Taiwan", "\u53f0\u6e7e", "",       5400, 2500, 60, true,                0x2E8070),

    /** The sea; the only province that is not land. */
    SEA("Sea", "\u6d77", "", 0, 0, 0, false, 0x6E9AAD);

    /** All land provinces that are not islands, in declaration order. */
    static final Province[] MAINLAND;

    /** Display name of the province. */
    public final String name;
    /** The Chinese characters for the same name. */
    public final String hanzi;
    /** The owner label of the province; empty if none. */
    public final String owner;

    /**
     * Block coordinates after WorldScale.mapX/mapZ and rounding, not the nominal values in the
     * constants.
     */
    final int homeX;
    final int homeZ;
    /** Edge jitter, in blocks. */
    final int jitter;
    /**
     * Islands are kept out of MAINLAND and get a non-zero islandRadius.
     */
    final boolean island;
    /** Base colour. */
    final int rgb;

    /** Island radius in blocks. Zero for the mainland. */
    final int islandRadius;

    static {
        // Two passes: count first, so MAINLAND is an exact-size array in declaration order with no
        // resizing.
        int n = 0;
        for (Province p : values()) {
            if (p.mainland()) {
                n++;
            }
        }
        MAINLAND = new Province[n];
        int i = 0;
        for (Province p : values()) {
            if (p.mainland()) {
                MAINLAND[i++] = p;
            }
        }
    }

    /**
     * Runs while enum constants are built, so WorldScale must not read Province; its statics are
     * plain constants, so this order is fine.
     */
    Province(String name, String hanzi, String owner, int homeX, int homeZ,
             int jitter, boolean island, int rgb) {
        this.name = name;
        this.hanzi = hanzi;
        this.owner = owner;
        /* Centres go through WorldScale, which stretches them with distance
           from the origin before applying the uniform scale. */
        this.homeX = (int) Math.round(WorldScale.mapX(homeX, homeZ));
        this.homeZ = (int) Math.round(WorldScale.mapZ(homeX, homeZ));
        this.jitter = WorldScale.of(jitter);
        this.island = island;
        this.rgb = rgb;
        // Hainan is matched by display name and gets 520 nominal (2167 blocks); any other island
        // gets 340 (1417 blocks).
        this.islandRadius = !island ? 0
                : WorldScale.of("Hainan".equals(name) ? 520 : 340);
    }

    public boolean land() {
        return this != SEA;
    }

    /**
     * False for SEA as well as for islands, so MAINLAND holds neither.
     */
    boolean mainland() {
        return this != SEA && !island;
    }

    /** True if two provinces stand across a border which is a ridge. */
    static boolean ridge(Province a, Province b) {
        // Null, or the same province on both sides, is never a ridge.
        if (a == null || b == null || a == b) return false;
        return pair(a, b, SHAANXI, SICHUAN)            // Qinling
                || pair(a, b, SHAANXI, HUBEI)
                || pair(a, b, SHAANXI, GANSU)
                || pair(a, b, SHANXI, HEBEI)             // Taihang
                || pair(a, b, SHANXI, HENAN)
                || pair(a, b, TIBET, XINJIANG)           // Kunlun
                || pair(a, b, TIBET, QINGHAI)
                || pair(a, b, QINGHAI, XINJIANG)
                || pair(a, b, GANSU, QINGHAI)            // Qilian
                || pair(a, b, SICHUAN, TIBET)            // Hengduan
                || pair(a, b, YUNNAN, TIBET)
                || pair(a, b, HEBEI, INNER_MONGOLIA)
                || pair(a, b, SHANXI, INNER_MONGOLIA)
                || pair(a, b, GANSU, INNER_MONGOLIA)
                || pair(a, b, SICHUAN, YUNNAN)
                || pair(a, b, GUANGXI, GUIZHOU);
    }

    /**
     * Order-insensitive match, so each ridge pair is listed once.
     */
    private static boolean pair(Province a, Province b, Province p, Province q) {
        return (a == p && b == q) || (a == q && b == p);
    }
}
