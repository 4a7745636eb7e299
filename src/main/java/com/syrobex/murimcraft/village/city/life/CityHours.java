package com.syrobex.murimcraft.village.city.life;

import com.syrobex.murimcraft.village.city.CityDistrict;

/**
 * The city's clock: the bell at dawn opens the day, the drum at dusk opens the night, and the
 * night market runs from the drum until {@link LifeRules.Hours#nightMarketEnd()}. Every method
 * works on the overworld clock (ticks, 24000 to a day).
 */
public final class CityHours {

    private static final int DAY = 24000;

    /** The edge crossed between two clock readings. */
    public enum Signal { NONE, BELL, DRUM }

    private CityHours() {
    }

    /** Time of day, 0 to 23999. */
    public static int tod(long time) {
        // floorMod keeps negative times in 0 to 23999.
        return (int) Math.floorMod(time, (long) DAY);
    }

    /** Whether it is night: from the drum until the next bell. */
    public static boolean night(LifeRules.Hours hours, long time) {
        int t = tod(time);
        // Works when night spans midnight. Example: drum 13000 and bell 0 give dark 11000; t 20000
        // gives sinceDrum 7000, so it is night. If bell equals drum, it is never night.
        int sinceDrum = Math.floorMod(t - hours.drum(), DAY);
        int dark = Math.floorMod(hours.bell() - hours.drum(), DAY);
        return sinceDrum < dark;
    }

    /** The city day, which starts at the bell; a night belongs to the day before it. */
    public static long day(LifeRules.Hours hours, long time) {
        // Example: bell 1000, time 500 gives floorDiv(-500, 24000) = -1, the day before.
        return Math.floorDiv(time - hours.bell(), (long) DAY);
    }

    /** Walled cities shut their wards from the drum to the bell; open cities keep no curfew. */
    public static boolean curfew(LifeRules.Hours hours, boolean walled, long time) {
        return walled && night(hours, time);
    }

    /** The night market of an open city, from the drum until its end hour. */
    public static boolean nightMarket(LifeRules.Hours hours, boolean walled, long time) {
        if (walled || !night(hours, time)) return false;
        int t = tod(time);
        // The market hour is measured from the drum; an end falling after the bell is cut off by
        // the night check.
        return Math.floorMod(t - hours.drum(), DAY) < Math.floorMod(hours.nightMarketEnd() - hours.drum(), DAY);
    }

    /** The running number of the shift: each bell and each drum begins a new one. */
    public static long shift(LifeRules.Hours hours, long time) {
        // Example: a night on city day 3 is shift 7.
        return day(hours, time) * 2 + (night(hours, time) ? 1 : 0);
    }

    /** Ticks since the current shift began. */
    public static long intoShift(LifeRules.Hours hours, long time) {
        int t = tod(time);
        return Math.floorMod(t - (night(hours, time) ? hours.drum() : hours.bell()), DAY);
    }

    /** The bell or drum struck after {@code last} and up to {@code now}, the latest one if both. */
    public static Signal signal(LifeRules.Hours hours, long last, long now) {
        // A clock that stands still or runs back gives no signal.
        if (now <= last) return Signal.NONE;
        long bell = lastAt(hours.bell(), now);
        long drum = lastAt(hours.drum(), now);
        boolean rang = bell > last;
        boolean beat = drum > last;
        // If the gap spans both, the later one wins; a gap over a day still reports only the
        // latest.
        if (rang && beat) return bell >= drum ? Signal.BELL : Signal.DRUM;
        return rang ? Signal.BELL : beat ? Signal.DRUM : Signal.NONE;
    }

    /** The latest tick at or before {@code now} whose time of day is {@code tod}. */
    private static long lastAt(int tod, long now) {
        // Example: tod 13000 and now 48500 give 48500 - 11500 = 37000.
        return now - Math.floorMod(now - tod, (long) DAY);
    }

    /** Streets where standing about after the drum breaks the curfew. */
    public static boolean curfewGround(CityDistrict district) {
        // A null district means off the streets and never breaks curfew.
        return district != null && district != CityDistrict.ENTERTAINMENT && district != CityDistrict.CARAVANSERAI;
    }

    /** Lots one may not stand on at night: private houses and halls, but never an inn. */
    public static boolean trespassLot(CityDistrict district, boolean inn) {
        if (inn || district == null) return false;
        return switch (district) {
            case NOBLE, CORE, GARRISON, TEMPLE, ACADEMY, MIDDLE -> true;
            default -> false;
        };
    }
}
