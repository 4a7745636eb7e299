/*
 * Holds the fixed list of named map points: one origin, the places used for cities and sects, and
 * eight ring entries. The constructor turns each non-ring entry's nominal position into world
 * coordinates through WorldScale and scales its jitter the same way. Ring entries keep their raw
 * numbers. Callers read the public name and province fields, or ask supreme() to pick out the ring
 * entries.
 */
package com.syrobex.murimcraft.world.geo;

public enum Anchor {

    /**
     * The single ORIGIN entry, with zero nominal position and zero jitter.
     */
    NANYANG(Province.HENAN, "Nanyang", "南阳", 0, 0, 0, false, Kind.ORIGIN),

    /**
     * PLACE arguments are province, English name, hanzi, nominal X and Z, jitter, the great flag
     * and kind; positions are nominal map units, not blocks.
     */
    SHAOLIN(Province.HENAN, "Shaolin", "少林", 350, -1300, 64, true, Kind.PLACE),
    KAIFENG(Province.HENAN, "Kaifeng", "开封", 1800, -1500, 64, true, Kind.PLACE),
    LUOYANG(Province.HENAN, "Luoyang", "洛阳", -280, -1100, 64, false, Kind.PLACE),
    WUDANG(Province.HUBEI, "Wudang", "武当", -1150, 500, 64, true, Kind.PLACE),
    WUHAN(Province.HUBEI, "Wuhan", "武汉", 1100, 1700, 64, true, Kind.PLACE),
    MOUNT_HUA(Province.SHAANXI, "Mount Hua", "华山", -1750, -1150, 64, true, Kind.PLACE),
    JIN(Province.SHAANXI, "Jin", "晋", -2600, -150, 48, false, Kind.PLACE),
    XI_AN(Province.SHAANXI, "Xi'an", "西安", -2200, -700, 48, false, Kind.PLACE),
    ZHONGNAN(Province.SHAANXI, "Zhongnan", "终南", -2800, 200, 48, false, Kind.PLACE),
    TANG(Province.SICHUAN, "Tang", "唐门", -3600, 1250, 64, true, Kind.PLACE),
    QINGCHENG(Province.SICHUAN, "Qingcheng", "青城", -5000, 250, 64, true, Kind.PLACE),
    EMEI(Province.SICHUAN, "Emei", "峨眉", -4900, 2100, 64, true, Kind.PLACE),
    NAMGUNG(Province.ANHUI, "Namgung", "南宫", 2500, 550, 64, true, Kind.PLACE),
    PENG(Province.HEBEI, "Peng", "彭", 1400, -2800, 64, true, Kind.PLACE),
    BEIJING(Province.HEBEI, "Beijing", "北京", 1900, -4100, 64, true, Kind.PLACE),
    MOYONG(Province.LIAONING, "Moyong", "慕容", 3400, -4500, 64, true, Kind.PLACE),
    ZHUGE(Province.SHANDONG, "Zhuge", "诸葛", 3000, -1600, 64, true, Kind.PLACE),
    KUNLUN(Province.QINGHAI, "Kunlun", "昆仑", -6800, -1900, 64, true, Kind.PLACE),
    KONGTONG(Province.GANSU, "Kongtong", "崆峒", -3100, -1750, 48, false, Kind.PLACE),
    LANZHOU(Province.GANSU, "Lanzhou", "兰州", -3900, -1900, 48, false, Kind.PLACE),
    DUNHUANG(Province.GANSU, "Dunhuang", "敦煌", -5300, -3200, 48, false, Kind.PLACE),
    JIAYUGUAN(Province.GANSU, "Jiayuguan", "嘉峪关", -5000, -3400, 48, false, Kind.PLACE),
    DIANCANG(Province.YUNNAN, "Diancang", "点苍", -5300, 3300, 64, true, Kind.PLACE),
    FIVE_POISONS(Province.YUNNAN, "Five Poisons", "五毒", -3600, 4000, 48, false, Kind.PLACE),
    HENGSHAN(Province.HUNAN, "Hengshan", "衡山", 80, 3500, 48, false, Kind.PLACE),
    LONGQUAN(Province.ZHEJIANG, "Longquan", "龙泉", 3300, 2500, 64, true, Kind.PLACE),
    HANGZHOU(Province.ZHEJIANG, "Hangzhou", "杭州", 3500, 2000, 48, false, Kind.PLACE),
    POTALA(Province.TIBET, "Potala", "布达拉", -8000, 500, 64, true, Kind.PLACE),
    DIVINE_MOUNTAIN(Province.XINJIANG, "Tianshan", "天山", -7200, -5400, 64, true, Kind.PLACE),
    HAINAN_SECT(Province.HAINAN, "Hainan", "海南", 1400, 7100, 32, false, Kind.PLACE),
    SHIWAN(Province.GUANGXI, "Shiwan Dashan", "十万大山", -1900, 5100, 48, false, Kind.PLACE),

    /**
     * RING entries carry their index 0 to 7 in the nominal X slot instead of a position, and the
     * constructor leaves it unmapped.
     */
    SUPREME_BOGDA(Province.XINJIANG, "Bogda", "博格达", 0, 0, 0, false, Kind.RING),
    SUPREME_HAMI(Province.XINJIANG, "Hami", "哈密", 1, 0, 0, false, Kind.RING),
    SUPREME_TURPAN(Province.XINJIANG, "Turpan", "吐鲁番", 2, 0, 0, false, Kind.RING),
    SUPREME_FLAME_SPRING(Province.XINJIANG, "Flame Spring", "火焰泉", 3, 0, 0, false, Kind.RING),
    SUPREME_LOP(Province.XINJIANG, "Lop Watch", "罗布", 4, 0, 0, false, Kind.RING),
    SUPREME_IRON_PASS(Province.XINJIANG, "Iron Pass", "铁门", 5, 0, 0, false, Kind.RING),
    SUPREME_BLACK_GOBI(Province.XINJIANG, "Black Gobi", "黑戈壁", 6, 0, 0, false, Kind.RING),
    SUPREME_SNOW_GATE(Province.XINJIANG, "Snow Gate", "雪关", 7, 0, 0, false, Kind.RING);

    public final Province province;
    public final String name;
    public final String hanzi;

    /**
     * For ORIGIN and PLACE this is the rounded WorldScale.mapX result; for RING it is the raw
     * index.
     */
    final int nominalX;
    final int nominalZ;
    /**
     * Already passed through WorldScale.of, so it is in the same units as the mapped position.
     */
    final int jitter;
    final boolean great;
    final Kind kind;

    enum Kind {ORIGIN, PLACE, RING}

    Anchor(Province province, String name, String hanzi,
           int nominalX, int nominalZ, int jitter, boolean great, Kind kind) {
        this.province = province;
        this.name = name;
        this.hanzi = hanzi;

        // Both mapped coordinates take the full nominal pair, so X and Z can each depend on both
        // inputs; rounding goes to the nearest int.
        this.nominalX = kind == Kind.RING ? nominalX : (int) Math.round(WorldScale.mapX(nominalX, nominalZ));
        this.nominalZ = kind == Kind.RING ? nominalZ : (int) Math.round(WorldScale.mapZ(nominalX, nominalZ));
        this.jitter = WorldScale.of(jitter);
        this.great = great;
        this.kind = kind;
    }

    /**
     * True only for the eight RING entries.
     */
    public boolean supreme() {
        return kind == Kind.RING;
    }
}
