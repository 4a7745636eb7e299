package com.syrobex.murimcraft.realm.decree;

import java.util.function.ToLongFunction;

/**
 * Decree arithmetic, pure. Money is in milli-taels throughout; the catalogue prices in whole taels.
 */
public final class DecreeMath {
    private DecreeMath() {
    }

    /** A decree issued today stands {@code days} more days, at least one. */
    public static long endsAfter(long today, int days) {
        // Zero or negative days still yields one day. Example: issued on day 10 for 3 days ends
        // after day 13.
        return today + Math.max(1, days);
    }

    /** In force from the day after issue through the end day itself. */
    public static boolean inForce(long issued, long endsAfter, long day) {
        // The issue day itself is excluded. Example: issued 10, ends 13, so days 11, 12 and 13 are
        // in force.
        return day > issued && day <= endsAfter;
    }

    /** Whole days before it lapses, never negative. */
    public static long daysLeft(long endsAfter, long day) {
        // Example: ends 13 on day 11 leaves 2; on day 15 it is 0 rather than -2.
        return Math.max(0L, endsAfter - day);
    }

    /** True once the end day has been reached. */
    public static boolean lapses(long endsAfter, long day) {
        // Lapse happens on the end day itself, while inForce still counts that day; callers must
        // order the two checks accordingly.
        return day >= endsAfter;
    }

    /** Scales milli-taels by a multiplier, rounding to the nearest; exact at 1.0. */
    public static long scale(long milli, double multiplier) {
        // 1.0 returns the input unchanged, avoiding any double round-trip. Example: 2500 milli at
        // 1.5 gives 3750.
        return multiplier == 1.0 ? milli : Math.round(milli * multiplier);
    }

    /** Applies a loyalty change, clamped to 0-100. */
    public static int loyalty(int loyalty, int change) {
        // Summing as long keeps extreme int changes from overflowing before the clamp.
        return Math.clamp((long) loyalty + change, 0, 100);
    }

    /** Taels to milli-taels: the conversion between the catalogue's unit and the coffer's. */
    public static long playerTaelsMilli(DecreeRules.Decree d) {
        return d.taels() * 1000L;
    }

    /** The steward's price: the decree's taels plus {@code meritTaels} per point of merit it costs, all in taels. */
    public static long stewardTaelsMilli(DecreeRules.Decree d, int meritTaels) {
        // Example: 100 taels and 5 merit at 10 taels each is 150 taels, 150000 milli.
        return (d.taels() + (long) d.merit() * meritTaels) * 1000L;
    }

    /**
     * A read of the realm's books, as the steward's choice needs it.
     */
    public record Realm(long foodMilli, long deficitMilli, boolean atWar, double meanLoyalty, long taelsMilli) {
    }

    /**
     * The one pressing trouble, worst first — or "" when nothing presses: starvation before war before unrest.
     *
     * <p>Each case names its decree and stands only if its price is known (non-negative) and paying it still
     * leaves the reserve in the treasury.
     */
    public static String stewardChoice(DecreeRules.Ai ai, Realm realm, ToLongFunction<String> priceMilli) {
        // A hungry realm needs a real deficit; zero or surplus never counts. Example: store_days 3
        // and deficit 2000 flag food below 6000.
        boolean hungry = realm.deficitMilli() > 0 && realm.foodMilli() < ai.storeDays() * realm.deficitMilli();
        String[] cases = {
                hungry ? ai.hunger() : "",
                realm.atWar() ? ai.war() : "",
                realm.meanLoyalty() < ai.unrestLoyalty() ? ai.unrest() : ""
        };
        // The order of cases sets priority; an unaffordable case falls through to the next trouble
        // instead of returning nothing.
        for (String id : cases) {
            if (id.isEmpty()) continue;
            long price = priceMilli.applyAsLong(id);
            // A negative price marks an unknown decree and is skipped. The reserve is in whole
            // taels, hence the times 1000.
            if (price >= 0 && realm.taelsMilli() - price >= ai.reserveTaels() * 1000L) return id;
        }
        return "";
    }
}
