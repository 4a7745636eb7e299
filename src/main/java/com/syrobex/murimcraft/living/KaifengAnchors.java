/*
 * Builds the fixed list of Kaifeng landmarks once, when the class initialises, by resolving each
 * one's plan lot through KaifengLayout and keeping that lot's x and z as plan-local offsets.
 * KaifengFrame later adds a world origin to these offsets, unless a pin overrides them, and finds
 * anchors by name through get. Professions are held as enum constant names and become
 * VillageProfession values only when asked for.
 */
package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.city.KaifengLayout;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Kaifeng's named landmarks, each placed on a named lot of the city plan and
 * kept by a few professions.
 */
public final class KaifengAnchors {

    /** A named spot: where it sits in the plan, and who keeps it. */
    public record Anchor(String name, int localX, int localZ, String... jobs) {
        /**
         * Converts on each call, in the listed order; a name that is not a VillageProfession
         * constant makes valueOf throw IllegalArgumentException here, not at start-up.
         */
        public VillageProfession[] professions() {
            VillageProfession[] out = new VillageProfession[jobs.length];
            for (int i = 0; i < jobs.length; i++) out[i] = VillageProfession.valueOf(jobs[i]);
            return out;
        }
    }

    // Landmark names, as other code looks them up.
    public static final String YAMEN = "kaifeng_prefecture_yamen";
    /**
     * These strings are the keys for get and for pins saved in KaifengFrame, so renaming one
     * strands lookups and saved pins that use the old name.
     */
    public static final String PREFECTURE = "kaifeng_prefecture";
    public static final String PROSPERITY_HAVEN = "prosperity_haven";
    public static final String SUNDRIES_MARKET = "sundries_market";
    public static final String VELVET_SHADE = "velvet_shade";
    public static final String GRAND_IMPERIAL_TEMPLE = "grand_imperial_temple";
    public static final String FURNACE_AREA = "furnace_area";
    public static final String ARTISAN_COURT = "imperial_artisan_court";
    public static final String SOUTH_GATE_AVENUE = "south_gate_avenue";
    public static final String FAIRGROUNDS = "fairgrounds";
    public static final String FORSAKEN_QUARTER = "forsaken_quarter";

    /** Every landmark, with the plan lot it sits on and the professions kept there. */
    public static final List<Anchor> ALL = List.of(
            at(YAMEN, "yamen",
                    "SOLDIER", "BANKER"),
            at(PREFECTURE, "prefecture",
                    "BANKER", "COURIER", "TAVERN_KEEPER"),
            at(PROSPERITY_HAVEN, "prosperity",
                    "BAKER", "PORTER", "FARMER"),
            at(SUNDRIES_MARKET, "sundries",
                    "BAKER", "PORTER", "FARMER"),
            at(VELVET_SHADE, "velvet",
                    "TAVERN_KEEPER", "BREWER"),
            at(GRAND_IMPERIAL_TEMPLE, "temple",
                    "HERBALIST", "PHYSICIAN", "BAKER"),
            at(FURNACE_AREA, "furnace",
                    "BLACKSMITH", "CARPENTER", "BAKER"),
            at(ARTISAN_COURT, "artisan",
                    "BLACKSMITH", "WEAVER", "BAKER"),
            at(SOUTH_GATE_AVENUE, "south_market",
                    "MERCHANT", "BAKER", "PORTER"),
            at(FAIRGROUNDS, "fairgrounds",
                    "TAVERN_KEEPER", "BREWER"),
            at(FORSAKEN_QUARTER, "forsaken",
                    "BEGGAR", "PORTER", "BAKER"));

    /**
     * Runs while ALL is being built, so an unknown lot name stops the class from loading at all
     * rather than leaving a landmark in the wrong spot.
     */
    private static Anchor at(String name, String lot, String... jobs) {
        KaifengLayout.AnchorLot found = KaifengLayout.lotNamed(lot);
        if (found == null) throw new IllegalStateException("no Kaifeng lot " + lot);
        return new Anchor(name, found.x(), found.z(), jobs);
    }

    private KaifengAnchors() {}

    @Nullable
    public static Anchor get(String name) {
        // Case-sensitive scan of the eleven entries; the first match wins, and an unknown name
        // gives null, which KaifengFrame.world turns into empty.
        for (Anchor a : ALL) if (a.name().equals(name)) return a;
        return null;
    }
}
