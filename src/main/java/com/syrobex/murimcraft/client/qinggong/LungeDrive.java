/*
 * Runs a scripted lunge test session that is driven by a tick counter. start() arms the counter,
 * and each Pre client tick compares it with the schedule constants to hold jump, click hotbar slot
 * keys, flip the form and write log lines. begin() records a named phase's start position and
 * resets its peak height. end() logs the phase's result and clears the start position. The session
 * stops itself at END, or at once if the player is gone.
 */
package com.syrobex.murimcraft.client.qinggong;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.combat.CombatKeys;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Developer test driver: presses jump, hotbar slots and a form flip on a fixed
 * tick schedule and logs the player's motion for the ground lunge, air lunge,
 * air step and both palm forms.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class LungeDrive {

    // Schedule, in ticks since start().
    static final int GROUND = 20;
    /**
     * Jump is held on ticks 70 and 71. The slot click for the air lunge comes on 71, and the
     * air_cast line on 72 shows whether the player was off the ground by then.
     */
    static final int JUMP = 70;
    static final int AIR_LUNGE = 71;
    static final int STEP_JUMP = 140;
    static final int AIR_STEP = 145;
    static final int PALM_BODY = 190;
    static final int FLIP = 245;
    static final int PALM_QI = 260;
    static final int END = 320;

    /**
     * A value of -1 means idle, and onTick returns immediately.
     */
    private static int tick = -1;
    private static Vec3 from;
    private static String phase = "";
    private static double peakY;

    private LungeDrive() {}

    /** Begins a session on the next client tick. */
    public static void start() {
        tick = 0;
        Murimcraft.LOGGER.info("MURIM_LUNGE start");
    }

    @SubscribeEvent static void onTick(ClientTickEvent.Pre event) {
        if (tick < 0) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) { tick = -1; return; }
        // t holds the value before the increment, so the first tick after start() runs with t = 0.
        int t = tick++;
        int realm = MurimAttachments.get(p).realm();
        // The air step is only pressed at realms 3 to 7.
        boolean airStep = realm >= 3 && realm < 8;
        // setDown is called on every tick, so jump is down only on the listed ticks and released
        // on all others. At realm 2, for example, airStep is false, so ticks 145 and 146 leave
        // jump up.
        mc.options.keyJump.setDown(t == JUMP || t == AIR_LUNGE
                || t == STEP_JUMP || t == STEP_JUMP + 1 || airStep && (t == AIR_STEP || t == AIR_STEP + 1));
        if (t == GROUND) begin(p, "ground_lunge");
        if (t == JUMP) begin(p, "air_lunge");
        if (t == STEP_JUMP) begin(p, "air_step" + (airStep ? "" : "_none_at_realm"));
        if (t == GROUND || t == AIR_LUNGE) KeyMapping.click(CombatKeys.slotKey(0));
        if (t == PALM_BODY) {
            begin(p, "palm_body_form");
            KeyMapping.click(CombatKeys.slotKey(1));
        }
        if (t == FLIP) {
            CombatKeys.flipForm(1);
        }
        if (t == PALM_QI) {
            begin(p, "palm_qi_form");
            KeyMapping.click(CombatKeys.slotKey(1));
        }
        if (t == AIR_STEP)
            Murimcraft.LOGGER.info(String.format(Locale.ROOT,
                    "MURIM_LUNGE air_press y=%.2f ground=%s vy=%.3f",
                    p.getY(), p.onGround(), p.getDeltaMovement().y));
        // This is a running maximum. begin() resets it, so each phase reports its own highest
        // point.
        peakY = Math.max(peakY, p.getY());
        if (t == AIR_LUNGE + 1)
            Murimcraft.LOGGER.info(String.format(Locale.ROOT,
                    "MURIM_LUNGE air_cast y=%.2f ground=%s", p.getY(), p.onGround()));
        // Close each phase the tick before the next one begins, and at the end.
        if (t == JUMP - 1 || t == STEP_JUMP - 1 || t == PALM_BODY - 1 || t == PALM_QI - 1 || t == END)
            end(p);
        // Motion trace every other tick.
        if (t % 2 == 0 && t >= GROUND && t <= END) {
            Vec3 d = p.getDeltaMovement();
            Murimcraft.LOGGER.info(String.format(Locale.ROOT,
                    "MURIM_LUNGE t=%d x=%.2f y=%.2f z=%.2f vx=%.3f vy=%.3f vz=%.3f ground=%s",
                    t, p.getX(), p.getY(), p.getZ(), d.x, d.y, d.z, p.onGround()));
        }
        // Releasing jump here keeps the key from staying held after the session ends.
        if (t >= END) {
            mc.options.keyJump.setDown(false);
            Murimcraft.LOGGER.info("MURIM_LUNGE end realm={}", realm);
            tick = -1;
        }
    }

    // --- helpers ---------------------------------------------------------------

    private static void begin(LocalPlayer p, String name) {
        phase = name;
        from = p.position();
        peakY = p.getY();
        Murimcraft.LOGGER.info(String.format(Locale.ROOT,
                "MURIM_LUNGE begin %s x=%.2f y=%.2f z=%.2f", name, from.x, from.y, from.z));
    }

    private static void end(LocalPlayer p) {
        // from is null before the first begin and after every end, so an extra end call logs
        // nothing.
        if (from == null) return;
        Vec3 to = p.position();
        // Distance is measured only in the horizontal plane. Height is reported separately as the
        // rise to the peak.
        double horiz = Math.hypot(to.x - from.x, to.z - from.z);
        Murimcraft.LOGGER.info(String.format(Locale.ROOT,
                "MURIM_LUNGE result %s horizontal=%.2f rise=%.2f ground=%s",
                phase, horiz, peakY - from.y, p.onGround()));
        from = null;
    }
}
