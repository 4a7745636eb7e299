/*
 * Builds the translated qinggong text for a player: a HUD line that appears only while flying, and
 * an introspection line that adds the per-second cost as a percentage of current inner qi. Both
 * read the synced FlightState and the level's QinggongProfile, share drain for the cost, and
 * format it with years.
 */
package com.syrobex.murimcraft.qinggong;

import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * 轻功文案：HUD 行与内省行。
 *
 * <p>内省行比 HUD 行多一个相对内力的百分比。
 */
public final class FlightText {

    private FlightText() {}

    /** HUD 行。未飞行时返回 {@code null}。 */
    public static Component hud(Player player) {
        FlightState state = FlightAttachments.get(player);
        // The NONE check here is the same one showHud uses, so the HUD line and the HUD visibility
        // agree.
        if (state.mode() == FlightMode.NONE) return null;

        QinggongProfile profile = FlightRules.profile(player.level());
        Component mode = Component.translatable("murimcraft.flight.mode."
                + state.mode().name().toLowerCase(Locale.ROOT));
        float drain = drain(player, state, profile);
        // A drain of zero or less selects the idle key, which takes no cost argument.
        if (drain <= 0) return Component.translatable("murimcraft.hud.flight.idle", mode);
        return Component.translatable("murimcraft.hud.flight", mode, years(drain));
    }

    /** 内省一行。无修行数据，或境界为 0 且未飞行时返回 {@code null}。 */
    public static Component introspection(Player player) {
        if (!player.hasData(com.syrobex.murimcraft.cultivation.MurimAttachments.CULTIVATION)) return null;
        int realm = com.syrobex.murimcraft.cultivation.MurimAttachments.get(player).realm();
        // A player with realm 1 or higher gets a line even while grounded.
        if (realm <= 0 && FlightAttachments.get(player).mode() == FlightMode.NONE) return null;

        FlightState state = FlightAttachments.get(player);
        QinggongProfile profile = FlightRules.profile(player.level());
        float drain = drain(player, state, profile);
        // Below realm 3 and not flying, the "light" mode key replaces the lowercase mode name.
        Component mode = Component.translatable("murimcraft.flight.mode."
                + (realm < 3 && state.mode() == FlightMode.NONE
                ? "light" : state.mode().name().toLowerCase(Locale.ROOT)));
        if (drain <= 0) return Component.translatable("murimcraft.intro.qinggong_idle", mode);
        // 每秒消耗占当前内力的百分比
        float inner = com.syrobex.murimcraft.cultivation.MurimAttachments.get(player).innerQi();
        // For example, drain 2.5 with inner 50 gives "5.0". An inner value of zero or less gives
        // "0" and avoids the division.
        String pct = inner <= 0 ? "0"
                : String.format(Locale.ROOT, "%.1f", 100F * drain / inner);
        return Component.translatable("murimcraft.intro.qinggong", mode, years(drain), pct);
    }

    /** 每秒消耗：免费飞行模式且境界够高时为 0。 */
    static float drain(Player player, FlightState state, QinggongProfile profile) {
        // Drain is zero only for a freeFlight mode once the realm reaches the profile threshold.
        // Otherwise it is the profile's cost for the current mode and throttle, scaled by
        // FlightQuality.
        if (state.mode().freeFlight()
                && DomainFlight.realm(player) >= profile.freeFlightRealm()) return 0F;
        return profile.costPerSecond(state.mode(), state.throttle()) * FlightQuality.of(player);
    }

    /** 年格式：一位小数。 */
    public static String years(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /** HUD 只在飞行时出现。 */
    public static boolean showHud(net.minecraft.world.entity.LivingEntity entity) {
        return FlightAttachments.get(entity).mode() != FlightMode.NONE;
    }
}
