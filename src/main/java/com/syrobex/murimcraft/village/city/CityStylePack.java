package com.syrobex.murimcraft.village.city;

import java.util.List;

/**
 * What a city style supplies to the generator: buildings, anchors and compounds per
 * district, and the module names of its key parts.
 */
public interface CityStylePack {
    /**
     * One building module with its pick weight, a cap ({@code max}, 0 from the short form)
     * and the group it counts under (its own module by default).
     */
    record Building(String module, int weight, int max, String group) {
        /**
         * The short form sets no cap (max 0) and counts the module as its own group.
         */
        public Building(String module, int weight) { this(module, weight, 0, module); }
    }

    /**
     * The modules of a sect compound by role. {@link #NONE} lists none.
     */
    record Compound(List<String> mains, List<String> sides, List<String> gates, List<String> rears) {
        /**
         * Shared empty compound for districts that have none.
         */
        public static final Compound NONE = new Compound(List.of(), List.of(), List.of(), List.of());
    }

    String key();
    double walledChance();
    double chance(CityDistrict district, boolean alliance);
    CityDistrict.Rules rules(CityDistrict district);
    List<Building> buildings(CityDistrict district);
    /** Anchor modules for a district. */
    List<String> anchors(CityDistrict district);
    /** The district to fall back on for this one. */
    CityDistrict fallback(CityDistrict district);
    Compound compound(CityDistrict district);

    /** Modules a city of this style requires. */
    List<String> required();

    /** The module that plays role {@code part} in this style. Identity by default. */
    default String module(String part) { return part; }

    /** The inverse of {@link #module}: the role in {@link #PARTS} that {@code module} plays,
     *  or {@code module} itself when none does. */
    default String part(String module) {
        // Linear scan over the roles; when two roles share a module, the earlier one in PARTS
        // wins.
        for (String p : PARTS) if (module(p).equals(module)) return p;
        return module;
    }

    /** The roles {@link #part} looks up. */
    List<String> PARTS = List.of("keep", "gate", "gate_closed", "bell", "stall", "booth", "well", "barracks", "council");

    /** Key hall modules; none by default. */
    default List<String> keyHalls() { return List.of(); }

    /** The halls to place first for a city; none by default. */
    default List<String> earlyHalls(long city) { return List.of(); }

    /** The district a hall from {@link #earlyHalls} goes in; CORE by default. */
    default CityDistrict earlyDistrict(String hall) { return CityDistrict.CORE; }

    static CityStylePack of(CityStyle style) {
        // Every style that is not ALLIANCE gets the cult pack.
        return style == CityStyle.ALLIANCE ? AllianceStylePack.INSTANCE : CultStylePack.CULT;
    }
}
