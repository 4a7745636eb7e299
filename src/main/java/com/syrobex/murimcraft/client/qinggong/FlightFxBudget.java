package com.syrobex.murimcraft.client.qinggong;

import com.syrobex.murimcraft.client.feel.FeelConfig;

/**
 * How many of a flight's particles to actually emit at the configured density.
 */
public final class FlightFxBudget {
    private FlightFxBudget() {}

    public static int count(int full) {
        if (full <= 0) {
            return 0;
        }
        // A scale of 0 gives 0; a result is never negative even for a negative scale.
        double scale = FeelConfig.flightParticles();
        return Math.max(0, (int) Math.round(full * scale));
    }
}
