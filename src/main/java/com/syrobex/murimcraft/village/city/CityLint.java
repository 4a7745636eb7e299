package com.syrobex.murimcraft.village.city;

import java.util.function.IntBinaryOperator;

/** Street height readers for checking a laid city. */
public final class CityLint {

    private CityLint() {}

    /**
     * The planned street surface at absolute {@code (x, z)}: the plan's floor plus the
     * terrace offset where the layout marks a street kind, else {@link Integer#MIN_VALUE}.
     */
    public static IntBinaryOperator streets(long seed, CityLayout.Plan plan, CityPlanner.Layout layout) {
        return (x, z) -> {
            // The coordinates given are absolute and are shifted into plan space before the layout
            // lookup.
            byte k = layout.at(x - plan.originX(), z - plan.originZ());
            // Street kinds of the layout.
            if (k != 4 && k != 13
                    && k != 5 && k != 12
                    && k != 6) return Integer.MIN_VALUE;
            // Street heights follow the plan's single anchored floor, not a per-district floor.
            return plan.floor() + CityTerraces.offset(seed, x, z);
        };
    }

}
