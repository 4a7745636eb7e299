package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.stats.Limit;
import com.syrobex.murimcraft.stats.Stats;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * The stats-screen capture: puts the player at realm index 8 and sets a
 * fixed value for each listed limit, so the panel shows filled-in numbers.
 */
public final class StatsCapture {

    private StatsCapture() {}

    public static final String ID = "ui_stats";

    /** Realm index 8, that realm's inner qi, 70% of it as current qi, and Meridian Touch learned. */
    public static void arm(ServerPlayer player) {
        // The realm list must have at least nine entries. Index 8 is read directly.
        float inner = Stats.progression(player.level()).realms().get(8).qiYears();
        MurimAttachments.update(player, c -> c
                .withRealm(8)
                .withInnerQi(inner)
                .withQi(inner * 0.7f)
                .learn(MeridianTouch.ID));
        // The limits are applied after the cultivation update, so they see realm 8.
        Stats.handle(player, new Stats.Set(Map.of(
                Limit.WALK_SPEED, 20.0f,
                Limit.JUMP_HEIGHT, 3.0f,
                Limit.FLIGHT_SPEED, 20.0f,
                Limit.TECHNIQUE_POWER, 60.0f,
                Limit.NIGHT_SIGHT, 1.0f)));
    }
}
