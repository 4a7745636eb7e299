/*
 * Client-side copy of the five elemental values, the demonic and yin-yang readings, an area
 * ordinal and holy land bit flags, kept in mutable static fields and turned into usable answers by
 * getters such as getDominantElement and getArea.
 */
package com.syrobex.murimcraft.client;

import com.syrobex.murimcraft.fengshui.AreaClassification;
import com.syrobex.murimcraft.fengshui.FengShuiElement;

/**
 * Shared client state for Feng Shui data.
 */
public final class ClientFengShuiData {
    public static float wood = 30f;
    public static float fire = 30f;
    public static float earth = 30f;
    public static float metal = 30f;
    public static float water = 30f;
    public static float demonic = 0f;
    public static float yinYang = 0f;
    public static int areaOrdinal = 0; // AreaClassification ordinal
    public static int holyLandFlags = 0;

    private ClientFengShuiData() {}

    /**
     * Bits 0 to 4 of holyLandFlags stand for Wood, Fire, Earth, Metal and Water: flags 0b00101
     * mark Wood and Earth; elements that are not Wu Xing always return false.
     */
    public static boolean isHolyLand(FengShuiElement element) {
        if (!element.isWuXing()) return false;
        int bit = switch (element) {
            case WOOD -> 0;
            case FIRE -> 1;
            case EARTH -> 2;
            case METAL -> 3;
            case WATER -> 4;
            default -> -1;
        };
        return bit >= 0 && (holyLandFlags & (1 << bit)) != 0;
    }

    public static float getDominantValue() {
        return Math.max(wood, Math.max(fire, Math.max(earth, Math.max(metal, water))));
    }

    /**
     * Strict comparisons send ties to the earlier element in Wood, Fire, Earth, Metal, Water
     * order, so the all-30 defaults give Wood.
     */
    public static FengShuiElement getDominantElement() {
        float max = wood;
        FengShuiElement dom = FengShuiElement.WOOD;
        if (fire > max) { max = fire; dom = FengShuiElement.FIRE; }
        if (earth > max) { max = earth; dom = FengShuiElement.EARTH; }
        if (metal > max) { max = metal; dom = FengShuiElement.METAL; }
        if (water > max) { dom = FengShuiElement.WATER; }
        return dom;
    }

    /**
     * An ordinal outside the enum's range falls back to NORMAL instead of throwing.
     */
    public static AreaClassification getArea() {
        AreaClassification[] values = AreaClassification.values();
        if (areaOrdinal >= 0 && areaOrdinal < values.length) {
            return values[areaOrdinal];
        }
        return AreaClassification.NORMAL;
    }
}
