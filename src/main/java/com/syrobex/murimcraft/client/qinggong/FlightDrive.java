/*
 * Drives a fixed client-side flight test. start() resets the counter to 0, and on each client
 * pre-tick onTick sets the jump, forward and sprint keys from the schedule constants, reads the
 * player's flight state and logs it. The tick counter and last position are static state shared by
 * the two methods. A tick of -1 means idle, and reaching END or losing the player returns to it.
 */
package com.syrobex.murimcraft.client.qinggong;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.qinggong.FlightAttachments;
import com.syrobex.murimcraft.qinggong.FlightState;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Scripted flight run: once {@link #start()} is called, the jump, forward and sprint keys are
 * held on a fixed tick schedule and the flight state is logged under {@code MURIM_FLIGHT}.
 * A press holds a key for two ticks; a tap is two presses four ticks apart.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FlightDrive {
    /**
     * The tap at TAP_ON holds jump on ticks 40, 41, 44 and 45. Jump is then held unbroken from 50
     * up to, but not including, CLIMB_END, so ticks 50 to 69.
     */
    static final int TAP_ON = 40;
    static final int CLIMB_END = 70;
    static final int SPRINT_FROM = 72;
    /**
     * Forward and sprint are held on ticks SPRINT_FROM to SPRINT_TO - 1, which is 72 to 199.
     */
    static final int SPRINT_TO = 200;
    static final int TAP_OFF = 250;
    static final int LATE_JUMP = 340;
    /**
     * Each press holds jump on its tick and the next one, so LATE_PRESS covers 349 and 350,
     * AIR_FIRST covers 409 and 410, and AIR_SECOND covers 413 and 414.
     */
    static final int LATE_PRESS = 349;
    static final int AIR_JUMP = 400;
    static final int AIR_FIRST = 409;
    static final int AIR_SECOND = 413;
    static final int TAP_OFF_2 = 450;
    static final int END = 520;
    /** Current script tick, or -1 while idle. */
    private static int tick = -1;
    /**
     * Position from the previous script tick, null before the first one so that the speed reads 0
     * there.
     */
    private static Vec3 last;

    private FlightDrive() {}

    public static void start() {
        tick = 0;
        // Clearing last stops the first speed sample from spanning two runs.
        last = null;
        Murimcraft.LOGGER.info("MURIM_FLIGHT start");
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Pre event) {
        if (tick < 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) {
            // With no player, the run is abandoned and the counter goes idle.
            tick = -1;
            return;
        }
        // t is this tick's schedule step; the counter already points at the next one.
        int t = tick++;
        boolean jump = tap(t, TAP_ON) || tap(t, TAP_OFF) || t >= 50 && t < CLIMB_END || press(t, LATE_JUMP)
                || press(t, LATE_PRESS) || press(t, AIR_JUMP) || press(t, AIR_FIRST) || press(t, AIR_SECOND)
                || tap(t, TAP_OFF_2);
        boolean sprint = t >= SPRINT_FROM && t < SPRINT_TO;
        // Keys are set on every tick, so a key is released as soon as the schedule stops listing
        // it.
        mc.options.keyJump.setDown(jump);
        mc.options.keyUp.setDown(sprint);
        mc.options.keySprint.setDown(sprint);
        FlightState state = FlightAttachments.get(p);
        Vec3 pos = p.position();
        // Horizontal speed in blocks per second.
        double bps = last == null ? 0.0 : Math.hypot(pos.x - last.x, pos.z - last.z) * 20.0;
        // The position is stored after the speed is computed, so speed is the per-tick
        // displacement times 20; 0.3 blocks moved in one tick reads 6.0.
        last = pos;
        // Every tick from LATE_JUMP through 425 is logged, covering the late and air presses;
        // outside that window only every fifth tick and END are logged.
        boolean tapWindow = t >= LATE_JUMP && t <= 425;
        if (t % 5 == 0 || t == END || tapWindow) {
            Murimcraft.LOGGER.info(String.format(Locale.ROOT,
                    "MURIM_FLIGHT t=%d flying=%s mayfly=%s mode=%s throttle=%.2f speed=%.1f y=%.2f vy=%.3f ground=%s sprint=%s steps=%d",
                    t, p.getAbilities().flying, p.mayFly(), state.mode(), state.throttle(), bps, pos.y,
                    p.getDeltaMovement().y, p.onGround(), p.isSprinting(), state.airSteps()));
        }
        // At END all three keys are released before going idle, so none stays down after the
        // script.
        if (t >= END) {
            mc.options.keyJump.setDown(false);
            mc.options.keyUp.setDown(false);
            mc.options.keySprint.setDown(false);
            Murimcraft.LOGGER.info("MURIM_FLIGHT end flying={} ground={}", p.getAbilities().flying, p.onGround());
            tick = -1;
        }
    }

    private static boolean press(int t, int at) {
        return t == at || t == at + 1;
    }

    private static boolean tap(int t, int at) {
        // A tap is a press at at plus a second press at at + 4, so four ticks held in total.
        return t == at || t == at + 1 || t == at + 4 || t == at + 5;
    }
}
