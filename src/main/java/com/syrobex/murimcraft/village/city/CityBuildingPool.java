package com.syrobex.murimcraft.village.city;

import java.util.List;

/**
 * The buildings every city is given whatever its style: its keep and gate, the bell, the well and
 * the market's stall and booth, and the halls a city cannot do without.
 */
public final class CityBuildingPool {

    /**
     * One shared pool; every city gets the same list whatever its style.
     */
    private static final CityBuildingPool POOL = new CityBuildingPool(List.of(
            "keep", "gate", "bell", "well", "stall", "booth",
            "inn", "magistrate", "jail", "barracks", "granary", "temple", "craft_blacksmith"));

    private final List<String> always;

    private CityBuildingPool(List<String> always) {
        // Copied unmodifiable, so always() hands the list out without callers being able to change
        // it.
        this.always = List.copyOf(always);
    }

    public static CityBuildingPool get() {
        return POOL;
    }

    /** The modules every city holds. */
    public List<String> always() {
        return always;
    }
}
