/*
 * Prepares the screen for each shot of a documentation reel, picked by shot index and by a suffix
 * in the reel id, before the shot is captured. A shot opens a war table tab and may aim the
 * pointer, scroll, change a map layer, change the GUI scale or close the screen. A shot index past
 * the end of its list does nothing. Apart from the shots that close the screen, a shot also does
 * nothing unless a WarTableScreen is open.
 */
package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.client.realm.StrategyTableScreen;
import com.syrobex.murimcraft.war.WarSamples;

import net.minecraft.client.Minecraft;

/** The documentation reel's cues: what each shot puts on screen before it is captured. */
public final class WarLedgerReel {

    /**
     * Used by reels whose id has none of the suffixes; the list order matters, since a GUI scale
     * set by one shot stays for the shots after it.
     */
    public static final String[] SHOTS = {
            "map", "map_hover", "map_score_tip", "overview", "overview_peace",
            "forces_tip", "commanders", "fronts", "log", "enlisted",
            "forces_scale4", "overview_scale3", "map_scale4", "log_scale4",
    };

    private WarLedgerReel() {
    }

    /**
     * The suffixes are tested in order, so an id holding both "_orders" and "_sim" is treated as
     * an orders reel.
     */
    public static void next(Minecraft mc, int shot, String reelId) {
        if (reelId.contains("_orders")) {
            if (shot >= ORDER_SHOTS.length) return;
            if (mc.gui.screen() instanceof StrategyTableScreen table) table.captureOpenWar();
            // The screen is read again after captureOpenWar, so this check sees whatever screen is
            // current after that call.
            if (!(mc.gui.screen() instanceof WarTableScreen w)) return;
            w.reelTab(WarLedgerTabs.Tab.MAP);
            if ("map_army".equals(ORDER_SHOTS[shot])) w.reelAimArmy(WarSamples.CULT.toString());
            return;
        }
        if (reelId.contains("_live")) {
            if (shot >= LIVE_SHOTS.length) return;
            String what = LIVE_SHOTS[shot];
            // Both "world" and "world_later" match this prefix, so they close any open screen and
            // leave the world in view.
            if (what.startsWith("world")) {
                if (mc.gui.screen() != null) mc.gui.setScreen(null);
                return;
            }
            if (!(mc.gui.screen() instanceof WarTableScreen w)) return;
            // Only "forces" opens the forces tab; "log" and "log_later" both fall to the log tab.
            w.reelTab("forces".equals(what) ? WarLedgerTabs.Tab.FORCES : WarLedgerTabs.Tab.LOG);
            return;
        }
        if (!reelId.contains("_sim")) {
            next(mc, shot);
            return;
        }
        if (shot >= SIM_SHOTS.length) return;
        String what = SIM_SHOTS[shot];
        // Both "table" and "table_later" match here.
        if (what.startsWith("table")) {
            // Table shots are taken with no screen open.
            if (mc.gui.screen() != null) mc.gui.setScreen(null);
            return;
        }
        if (!(mc.gui.screen() instanceof WarTableScreen w)) return;
        switch (what) {
            // For example, shot 8 of a sim reel is "overview_later", which opens the overview tab
            // just as shot 0 does.
            case "overview", "overview_later" -> w.reelTab(WarLedgerTabs.Tab.OVERVIEW);
            case "forces", "forces_later" -> w.reelTab(WarLedgerTabs.Tab.FORCES);
            // Aiming the pointer rather than clicking is what draws the tooltip.
            case "forces_morale_tip" -> {
                w.reelTab(WarLedgerTabs.Tab.FORCES);
                w.reelAimLedger(0.31, 0.145);
            }
            case "forces_power_tip" -> {
                w.reelTab(WarLedgerTabs.Tab.FORCES);
                w.reelAimLedger(0.93, 0.145);
            }
            case "commanders" -> w.reelTab(WarLedgerTabs.Tab.COMMAND);
            case "treasury_tip" -> {
                w.reelTab(WarLedgerTabs.Tab.OVERVIEW);
                w.reelAimChip(4);
            }
            case "log" -> w.reelTab(WarLedgerTabs.Tab.LOG);
            default -> { }
        }
    }

    public static final String[] SIM_SHOTS = {
            "overview", "forces", "forces_morale_tip", "forces_power_tip", "commanders",
            "treasury_tip", "log",
            "forces_later", "overview_later", "table", "table_later",
    };

    public static final String[] LIVE_SHOTS = {
            "forces", "log", "log_later", "world", "world_later",
    };

    public static final String[] ORDER_SHOTS = {"map", "map_army"};

    public static void next(Minecraft mc, int shot) {
        if (shot >= SHOTS.length) return;
        if (!(mc.gui.screen() instanceof WarTableScreen w)) return;
        switch (SHOTS[shot]) {
            case "map_hover" -> { w.reelTab(WarLedgerTabs.Tab.MAP); w.captureAim(); }
            case "map_score_tip" -> { w.reelTab(WarLedgerTabs.Tab.MAP); w.reelAimChip(1); }
            case "overview" -> w.reelTab(WarLedgerTabs.Tab.OVERVIEW);
            // Scrolls before aiming, so the aim falls on the content shown after the scroll.
            case "overview_peace" -> { w.reelTab(WarLedgerTabs.Tab.OVERVIEW); w.reelScroll(230); w.reelAimLedger(0.45, 0.42); }
            case "forces_tip" -> { w.reelTab(WarLedgerTabs.Tab.FORCES); w.reelAimLedger(0.12, 0.17); }
            case "commanders" -> w.reelTab(WarLedgerTabs.Tab.COMMAND);
            case "fronts" -> w.reelTab(WarLedgerTabs.Tab.FRONTS);
            case "log" -> { w.reelTab(WarLedgerTabs.Tab.LOG); w.reelAimLedger(0.20, 0.10); }
            case "enlisted" -> w.reelTab(WarLedgerTabs.Tab.ENLISTED);
            case "forces_scale4" -> { scale(mc, 4); w.reelTab(WarLedgerTabs.Tab.FORCES); }
            case "overview_scale3" -> { scale(mc, 3); w.reelTab(WarLedgerTabs.Tab.OVERVIEW); }
            case "map_scale4" -> { scale(mc, 4); w.reelTab(WarLedgerTabs.Tab.MAP); w.reelLayer(4, true); }
            // No scale call is needed here: map_scale4 runs just before and has already set scale
            // 4.
            case "log_scale4" -> w.reelTab(WarLedgerTabs.Tab.LOG);
            default -> { }
        }
    }

    /** Sets the GUI scale and lays the screen out again at it. */
    private static void scale(Minecraft mc, int gui) {
        // resizeGui follows so the open screen is laid out again at the new scale.
        mc.options.guiScale().set(gui);
        mc.resizeGui();
    }
}
