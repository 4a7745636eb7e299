package com.syrobex.murimcraft.village.city.life;

import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/**
 * What the street folk of a city answer: the watch tells the hours of the bell and the drum and
 * whether the curfew holds now; a night-market vendor tells how long the market keeps open.
 */
final class DistrictTalk {

    private DistrictTalk() {
    }

    static void register() {
        TalkOptions.register(TalkOption.of("city_hours", 30,
                (n, p) -> watch(n), DistrictTalk::hours));
        TalkOptions.register(TalkOption.of("night_market", 31,
                (n, p) -> DistrictLife.kind(n) == DistrictLife.Kind.VENDOR, DistrictTalk::market));
    }

    /**
     * Only the PATROL and POST kinds count as the watch and offer the hours.
     */
    private static boolean watch(Mob n) {
        DistrictLife.Kind k = DistrictLife.kind(n);
        return k == DistrictLife.Kind.PATROL || k == DistrictLife.Kind.POST;
    }

    /** The bell and drum times, and whether the curfew is on where the watchman stands. */
    private static TalkOption.Reply hours(Mob n, ServerPlayer p) {
        // On a client level there is nothing to look up, so the talk ends without a reply.
        if (!(n.level() instanceof ServerLevel level)) return TalkOption.Reply.leave();
        LifeRules.Hours h = DistrictLife.hours();
        DistrictLife.City c = DistrictLife.city(level, n.getBlockX(), n.getBlockZ());
        long clock = level.getOverworldClockTime();
        // Outside any city there is no curfew to tell, so the plain hours line is used.
        boolean curfew = c != null && DistrictLife.curfew(c, clock);
        return TalkOption.Reply.say(Component.translatable(curfew
                        ? "murimcraft.talk.city.hours.curfew" : "murimcraft.talk.city.hours",
                clockText(h.bell()), clockText(h.drum())));
    }

    /** Until when the night market keeps open. */
    private static TalkOption.Reply market(Mob n, ServerPlayer p) {
        // The market opens at the drum and closes at nightMarketEnd; both come from the shared
        // hours, not from the vendor's city.
        LifeRules.Hours h = DistrictLife.hours();
        return TalkOption.Reply.say(Component.translatable("murimcraft.talk.city.night_market",
                clockText(h.drum()), clockText(h.nightMarketEnd())));
    }

    /** A tick of the day as hours and minutes, tick 0 being six in the morning. */
    static String clockText(int tod) {
        // Math.floorMod keeps negative ticks inside one day, and 1000 ticks make an hour. Tick 0
        // gives 360 minutes, or 06:00. Tick 18000 gives 1080 + 360 = 1440, which wraps to 00:00.
        // Tick -1000 becomes 23000, giving 1380 + 360 = 1740, which wraps to 300, or 05:00.
        int minutes = (int) ((Math.floorMod(tod, 24000) * 60L / 1000L + 6 * 60) % (24 * 60));
        return String.format(java.util.Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }
}
