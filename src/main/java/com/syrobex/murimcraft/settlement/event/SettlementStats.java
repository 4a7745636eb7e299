/*
 * Thin wrappers that route morale, trade, renown and qi-density changes for a site into the shared
 * event data's mood records, plus a lookup that turns active qi boosts into a multiplier for a
 * player.
 */
package com.syrobex.murimcraft.settlement.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Small settlement operations on mood and qi density. */
public final class SettlementStats {
    private SettlementStats() {
    }

    public static void add(ServerLevel level, SettlementSite site, int morale, int trade, int renown) {
        SettlementEvents.data(level).addMood(site, morale, trade, renown, 0, 0L);
    }

    public static void qi(ServerLevel level, SettlementSite site, int density, long until) {
        SettlementEvents.data(level).addMood(site, 0, 0, 0, density, until);
    }

    public static void endQi(ServerLevel level, SettlementSite site) {
        SettlementEventData.Mood cur = mood(level, site);
        // Acts only while a boost is still running; it passes the current density again with an
        // expiry of the current tick.
        if (cur.qi() > 0 && cur.qiUntil() > level.getGameTime()) {
            qi(level, site, cur.qi(), level.getGameTime());
        }
    }

    public static SettlementEventData.Mood mood(ServerLevel level, SettlementSite site) {
        return SettlementEvents.data(level).mood(site.key());
    }

    /** Strongest active qi multiplier of any settlement the player stands in; 1 when none. */
    public static float qiFactor(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return 1.0F;
        long now = level.getGameTime();
        float best = 1.0F;
        for (SettlementEventData.Mood m : SettlementEvents.data(level).moods()) {
            if (m.qi() <= 0 || m.qiUntil() <= now) continue;
            // Distance is horizontal only, measured to the middle of the mood's block, and the
            // radius never drops below 8.
            double dx = player.getX() - (m.x() + 0.5), dz = player.getZ() - (m.z() + 0.5);
            double radius = Math.max(8, m.radius());
            // A density of 50 gives 1.5; overlapping settlements do not stack, and the largest
            // multiplier wins.
            if (dx * dx + dz * dz <= radius * radius) best = Math.max(best, 1.0F + m.qi() / 100.0F);
        }
        return best;
    }
}
