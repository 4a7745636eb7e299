package com.syrobex.murimcraft.healer;

import com.syrobex.murimcraft.cultivation.Cultivation;

/**
 * One price formula for qi costs in years: a flat fee plus a percentage
 * of the payer's inner qi.
 */
public final class QiPrice {

    /**
     * Static holder only.
     */
    private QiPrice() {
    }

    /**
     * Total years an ask takes: the absolute fee plus the stated percentage
     * of the payer's inner qi. NaN or negative parts count as zero.
     * Always >= 0.
     */
    public static float years(
            Cultivation cultivation,
            float absoluteYears,
            float percentOfInner) {
        // A NaN or negative flat fee becomes 0, so it can never lower the percentage part.
        float total = finite(absoluteYears);
        // With no positive percent or no inner qi, only the flat fee is charged. Example: 2 years
        // + 10% of 30 inner qi = 5 years.
        if (percentOfInner > 0.0F && cultivation.innerQi() > 0.0F) {
            total += finite(percentOfInner / 100.0F * cultivation.innerQi());
        }
        return total;
    }

    /**
     * Whether the payer holds enough qi: "qi + 0.001 >= cost" where cost is
     * the total of {@link #years}. Costs at or below 0.001 are always
     * affordable.
     */
    public static boolean canAfford(
            Cultivation cultivation,
            float absoluteYears,
            float percentOfInner) {
        float cost = years(cultivation, absoluteYears, percentOfInner);
        // The 0.001 slack absorbs float rounding, so qi that equals the cost up to a rounding
        // error still pays.
        return cost <= 0.001F
                || cultivation.qi() + 0.001F >= cost;
    }

    private static float finite(float value) {
        // Positive infinity is passed through unchanged, so the total can be infinite.
        return Float.isNaN(value) || value < 0.0F ? 0.0F : value;
    }
}
