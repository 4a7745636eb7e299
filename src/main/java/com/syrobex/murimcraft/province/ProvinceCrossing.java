package com.syrobex.murimcraft.province;

import com.syrobex.murimcraft.world.geo.Province;

import org.jspecify.annotations.Nullable;

/**
 * The debounce that turns a stream of world positions into the moments a player changes province.
 *
 * <p>A new province is declared only once {@link #GAP} ticks have passed since the last one was declared,
 * which keeps the banner from flickering when someone walks a border.</p>
 *
 * <p>It knows nothing of positions or messages: the caller supplies a province and a time and is told
 * whether a province was just entered.</p>
 */
public final class ProvinceCrossing {

    /** The least game time, in ticks, between two declared crossings. */
    public static final int GAP = 400;

    /** The province last shown to this player, or null before anyone has stood anywhere. */
    private @Nullable Province shown;
    /** When {@link #shown} was last declared, in game time. */
    private long shownAt = Long.MIN_VALUE / 2;

    /**
     * Feeds one sample in, and returns the province newly entered, or null when nothing is to be declared.
     *
     * <p>The very first sample only remembers where the player stands and prints no banner. Water, and
     * anywhere off the map, leaves the shown province alone.</p>
     */
    public @Nullable Province at(@Nullable Province here, long tick) {
        // Water and off-map samples return before anything is stored, so crossing the sea keeps
        // the last land province as shown and leaves the gap timer running.
        if (here == null || !here.land()) return null;
        // The first land sample sets shown but not shownAt. shownAt stays far in the past, so the
        // next different province is declared at once rather than waiting GAP ticks.
        if (shown == null) {
            shown = here;
            return null;
        }
        // Identity comparison is enough here because Province is an enum. With GAP 400, a crossing
        // declared at tick 1000 blocks any other until tick 1400. shownAt starts at Long.MIN_VALUE
        // / 2 so this subtraction cannot overflow.
        if (here == shown || tick - shownAt < GAP) return null;
        shown = here;
        shownAt = tick;
        return here;
    }

    /** The province last declared, for a caller that only wants to know where the player is. */
    public @Nullable Province shown() {
        return shown;
    }
}
