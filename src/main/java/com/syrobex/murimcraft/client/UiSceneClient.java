/*
 * Scripted per-tick client input for named UI scenes. step receives the tick count t, a settle
 * tick and an interval, and dispatches on the scene name. It may script combat keys, send a
 * mechanism-cycle packet once per interval, open a tooltip preview of the held item, or force the
 * province map's waypoint list open; is reports which scene names this class handles.
 */
package com.syrobex.murimcraft.client;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.combat.CombatKeys;
import com.syrobex.murimcraft.client.province.ProvinceMapScreen;
import com.syrobex.murimcraft.net.MechanismCycle;

import java.lang.reflect.Field;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Client-side drivers for the curated UI scenes: scripted combat input, mechanism cycling and UI states. */
final class UiSceneClient {

    private UiSceneClient() {}

    /**
     * Covers every ui_a81_ scene plus the single province-map waypoint scene.
     */
    static boolean is(String scene) {
        return scene.startsWith("ui_a81_") || scene.equals("ui_province_map+wp");
    }

    static void step(Minecraft mc, String scene, int t, int settle, int interval) {
        LocalPlayer player = mc.player;
        if (player == null) return;
        switch (scene) {
            case "ui_a81_combat" -> combat(mc, t - settle, interval);
            case "ui_a81_mechanism" -> {
                int tt = t - settle;
                // Fires 8 ticks before each interval boundary after settling. For example, with
                // interval 100 it sends at tt = 92, 192 and so on.
                if (tt > 0 && Math.floorMod(tt, interval) == interval - 8) {
                    ClientPacketDistributor.sendToServer(new MechanismCycle(false));
                }
            }
            case "ui_a81_mechanism_tip" -> {
                // Opens once, 10 ticks before settling, on a copy of the main-hand stack so the
                // screen holds its own instance.
                if (t == settle - 10) {
                    mc.gui.setScreen(new PillTooltipScreen(player.getMainHandItem().copy()));
                }
            }
            case "ui_province_map+wp" -> {
                // Runs 20 ticks before the first interval ends. The null receiver means listOpen
                // is set as a static field, and a missing field is only logged.
                if (t == settle + interval - 20) {
                    try {
                        Field f = ProvinceMapScreen.class.getDeclaredField("listOpen");
                        f.setAccessible(true);
                        f.setBoolean(null, true);
                    } catch (ReflectiveOperationException e) {
                        Murimcraft.LOGGER.warn("MURIM_CAPTURE waypoint list: {}", e.toString());
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Times are counted from the settle tick, and each action window sits around a multiple of
     * interval. Attack is held in the first three windows. Use is held around 3, 4 and 5
     * intervals. Jump is held at 6 intervals and footwork at 7, with camera switches ten ticks
     * after some windows.
     */
    private static void combat(Minecraft mc, int t, int interval) {
        Options o = mc.options;
        hold(o.keyAttack, in(t, -14, 3) || in(t, interval - 35, interval + 3)
                || in(t, 2 * interval - 20, 2 * interval + 3));
        if (t == interval + 10) o.setCameraType(CameraType.THIRD_PERSON_BACK);
        if (t == 2 * interval + 10) o.setCameraType(CameraType.FIRST_PERSON);
        boolean use = in(t, 3 * interval - 6, 3 * interval + 3)
                || in(t, 4 * interval - 25, 4 * interval + 3)
                || in(t, 5 * interval - 10, 5 * interval + 3);
        // click registers a press when use first turns on, so the action fires even if holding
        // alone would not trigger it.
        if (use && !o.keyUse.isDown()) KeyMapping.click(o.keyUse.getKey());
        hold(o.keyUse, use);
        if (t == 4 * interval + 10) o.setCameraType(CameraType.THIRD_PERSON_FRONT);
        if (t == 5 * interval + 10) o.setCameraType(CameraType.FIRST_PERSON);
        hold(o.keyJump, in(t, 6 * interval - 5, 6 * interval + 3));
        hold(CombatKeys.FOOTWORK, in(t, 7 * interval - 16, 7 * interval + 3));
    }

    /**
     * Half-open window: a is included and b is excluded.
     */
    private static boolean in(int t, int a, int b) {
        return t >= a && t < b;
    }

    private static void hold(KeyMapping key, boolean down) {
        // Writes only when pressing, or when releasing a key that is down. A key already up is
        // left untouched rather than reset every tick.
        if (down || key.isDown()) key.setDown(down);
    }
}
