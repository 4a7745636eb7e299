package com.syrobex.murimcraft.village.city;

import java.util.Arrays;

/**
 * Which land a city stands on, and how far the terrace offsets may reshape it.
 *
 * <p>A {@linkplain CityStyle#CULT cult} stronghold is a {@link #FORTRESS}, which flattens
 * its ground completely; every other city stands on {@link #RIVER} land.
 */
public enum CityLand {
    /**
     * PLAIN is the only value with a clamping step of 2; of() never returns it.
     */
    PLAIN(2),
    RIVER(4),
    COAST(4),
    MOUNTAIN(4),
    DESERT(4),
    FORTRESS(0);

    /**
     * The largest terrace offset this land keeps: 0 flattens every offset, 4 or more keeps
     * them unchanged, anything between clamps them to ±step.
     */
    public final int step;

    CityLand(int step) {
        this.step = step;
    }

    /** A cult stronghold is a fortress; every other city stands on river land. */
    public static CityLand of(CityStyle style) {
        return style == CityStyle.CULT ? FORTRESS : RIVER;
    }

    /** Fits the field's terrace offsets to this land's {@link #step}, in place. */
    public void fit(CityTerraces.Field field) {
        byte[] off = field.off();
        if (off == null) return;
        if (step == 0) {
            Arrays.fill(off, (byte) 0);
            return;
        }
        // Offsets are returned unchanged at a step of 4 or more; this assumes terrace offsets
        // never exceed ±4.
        if (step >= 4) return;
        // Clamp each offset to ±step.
        for (int i = 0; i < off.length; i++) {
            if (off[i] > step) off[i] = (byte) step;
            else if (off[i] < -step) off[i] = (byte) -step;
        }
    }
}
