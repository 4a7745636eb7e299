package com.syrobex.murimcraft.client.introspect;

import com.syrobex.murimcraft.client.combat.MeridianKeys;
import com.syrobex.murimcraft.stats.Limit;

import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Scripted capture sequence for the stats screens: the stats tab, its comfort page, the self-limit
 * dialog with a previewed value, then back to the game with meridian keys active.
 */
public final class StatsCaptureReel {

    private StatsCaptureReel() {
    }

    /** Advances the reel at tick {@code t}. */
    public static void step(Minecraft mc, int t, int settle, int interval) {
        // Each action is triggered by an exact tick, 12 ticks before the matching capture point at
        // settle + k*interval.
        if (t == settle - 12) {
            // GUI scale can be overridden with a system property
            mc.options.guiScale().set(Integer.getInteger("murimcraft.capture.guiScale", 2));
            mc.resizeGui();
            // comfortPage is reset before opening so the first shot shows the main stats page.
            StatsTab.comfortPage = false;
            mc.gui.setScreen(new IntrospectionScreen(IntrospectionScreen.Tab.STATS));
        } else if (t == settle + interval - 12) {
            StatsTab.comfortPage = true;
        } else if (t == settle + 3 * interval - 12) {
            StatsTab.comfortPage = false;
            mc.gui.setScreen(null);
            MeridianKeys.setActive(true);
        } else if (t == settle + 2 * interval - 12) {
            // the limit dialog over the stats tab, with one previewed value
            SelfLimitScreen limits = new SelfLimitScreen(new IntrospectionScreen(IntrospectionScreen.Tab.STATS));
            mc.gui.setScreen(limits);
            // The preview is applied after setScreen so init() has built the fields that show()
            // fills.
            limits.preview(Map.of(Limit.SPRINT_SPEED, 4.0f));
        }
    }
}
