package com.syrobex.murimcraft.client.cine;

import com.syrobex.murimcraft.client.CaptureHook;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Smoothed first-person camera for battle captures. Position and angles ease toward the player's
 * view; the first frame, a long stall, or a jump farther than {@link #CUT} snaps instead.
 */
public final class CaptureCamera {

    /** Smoothing time constant in seconds. */
    static final double TAU = 0.12;
    /** Any jump farther than this, in blocks, is a cut: obey it. */
    static final double CUT = 6.0;

    private static Vec3 pos;
    private static float yaw, pitch;
    private static long last;

    private CaptureCamera() {}

    public static Director.View view(Vec3 at, float yRot, float xRot) {
        String id = CaptureHook.captureId();
        if (id == null || !id.startsWith("battle_")) {
            // Clearing pos makes the next battle capture start with a snap.
            pos = null;
            return null;
        }
        long now = System.nanoTime();
        // The first frame gets a dummy step of one second, but it snaps anyway because pos is
        // null.
        double dt = pos == null ? 1.0 : (now - last) / 1e9;
        last = now;

        // A stall over half a second or a cut snaps the camera instead of letting it sweep across
        // the gap.
        if (pos == null || dt > 0.5 || pos.distanceTo(at) > CUT) {
            pos = at;
            yaw = yRot;
            pitch = xRot;
        } else {
            // Frame-rate-independent easing: at 60 fps, dt is about 0.0167 and a is about 0.13.
            double a = 1 - Math.exp(-dt / TAU);
            pos = pos.lerp(at, a);
            // wrapDegrees takes the short way round, so easing across ±180 never turns the long
            // way.
            yaw += Mth.wrapDegrees(yRot - yaw) * a;
            pitch += (xRot - pitch) * a;
        }
        return new Director.View(pos, yaw, pitch, 0, false);
    }
}
