package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.Province;

/**
 * Pure price arithmetic: regional price bands, robbery surcharges and offer use limits.
 */
public final class Market {
    private Market() {
    }

    public static final int BAND = 2000;

    /** Upper bound on an offer's uses. */
    public static final int USES_CAP = 128;

    public static int band(Province province) {
        if (province == null || !province.land()) {
            return 0;
        }
        // Spreads land provinces over bands -2..2 by ordinal: ordinal 1 gives 3 mod 5 minus 2 = 1;
        // sea or null gives 0.
        return Math.floorMod(province.ordinal() * 3, 5) - 2;
    }

    /** Band of the province at the given column, or 0 outside the map. */
    public static int band(long seed, int x, int z) {
        if (!Geography.inMap(seed, x, z)) {
            return 0;
        }
        return band(Geography.province(seed, x, z));
    }

    /**
     * @param band     the regional band from {@link #band}, between -2 and 2.
     * @param bandSpan price shift per band step, halved before use; the shift never drops below half.
     */
    public static int quote(int base, int robbed, float shock, float cap, int band, float bandSpan) {
        if (base <= 0) {
            return 0;
        }
        // Negative shock or robbery counts act as zero; the surcharge is capped, e.g. shock 0.1
        // with 5 robberies gives 1.5 unless cap is lower.
        float factor = 1.0F + Math.max(0.0F, shock) * Math.max(0, robbed);
        if (factor > cap) {
            factor = cap;
        }
        // Example: band 2 with bandSpan 0.4 gives shift 1.4; band -2 with bandSpan 2 would give -1
        // and is raised to 0.5.
        float shift = 1.0F + band * (bandSpan * 0.5F);
        if (shift < 0.5F) {
            shift = 0.5F;
        }
        // A positive base never quotes below 1.
        return Math.max(1, Math.round(base * factor * shift));
    }

    public static int uses(int base, int delivered) {
        if (base < 0) {
            base = 0;
        }
        if (delivered <= 0) {
            return base;
        }
        // Widened to long so base plus delivered cannot overflow before capping at USES_CAP.
        return (int) Math.min((long) USES_CAP, (long) base + delivered);
    }

    /** Reads x and z from the "x,y,z" part after the last '@' of a village key. */
    public static int[] column(String key) {
        // Null or a key without '@' falls through to the empty-string split and yields {0, 0}, as
        // does any non-numeric part.
        int at = key == null ? -1 : key.lastIndexOf('@');
        String coords = at < 0 ? "" : key.substring(at + 1);
        String[] parts = coords.split(",");
        if (parts.length < 3) {
            return new int[]{0, 0};
        }
        try {
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[2])};
        } catch (NumberFormatException bad) {
            return new int[]{0, 0};
        }
    }
}
