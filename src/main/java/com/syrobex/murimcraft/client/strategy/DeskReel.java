/*
 * Puts the client into one capture shot's screen state per call. Shots that adjust a screen act
 * only when a strategy desk or war table is already open, so calls must run in order from 0 for
 * each shot to find the screen the last one left.
 */
package com.syrobex.murimcraft.client.strategy;

import com.syrobex.murimcraft.client.war.WarMapClient;
import com.syrobex.murimcraft.client.war.WarTableScreen;
import com.syrobex.murimcraft.strategy.StrategyView;

import net.minecraft.client.Minecraft;

/** Steps through the capture shots, one screen state per shot. */
public final class DeskReel {
    /** The shot order. */
    public static final String[] SHOTS = {"desk_map", "desk_hover", "desk_zoom", "desk_settlement",
            "desk_seats", "desk_cult", "war_map", "war_zoom"};

    private DeskReel() {}

    /** Sets up the given shot; shots past the end do nothing. */
    public static void next(Minecraft mc, int shot) {
        if (shot >= SHOTS.length) return;
        switch (SHOTS[shot]) {
            // If no StrategyScreen is open, these three shots silently do nothing.
            case "desk_hover" -> { if (mc.gui.screen() instanceof StrategyScreen s) s.captureId("+hover"); }
            case "desk_zoom" -> { if (mc.gui.screen() instanceof StrategyScreen s) s.reelZoom(); }
            case "desk_settlement" -> { if (mc.gui.screen() instanceof StrategyScreen s) s.reelTab("site"); }
            case "desk_seats" -> mc.gui.setScreen(new StrategyScreen(StrategyView.sample("seats")));
            case "desk_cult" -> mc.gui.setScreen(new StrategyScreen(StrategyView.sample("cult")));
            case "war_map" -> mc.gui.setScreen(new WarTableScreen(WarMapClient.captureTheatre()));
            case "war_zoom" -> { if (mc.gui.screen() instanceof WarTableScreen w) w.captureFrame(2.0, 1.6, 2.0); }
            // "desk_map" matches no case, so the current screen is left as it is.
            default -> {}
        }
    }
}
