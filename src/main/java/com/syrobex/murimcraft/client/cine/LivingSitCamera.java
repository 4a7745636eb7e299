/*
 * Builds a fixed camera pose for the "living_sit" capture: it puts the camera at a side or front
 * offset from a point 0.75 blocks above the entity and aims it at that point.
 */
package com.syrobex.murimcraft.client.cine;

import com.syrobex.murimcraft.client.CaptureHook;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Fixed camera framing for the "living_sit" capture. */
public final class LivingSitCamera {
    private LivingSitCamera() {}

    public static Director.View view(Entity entity) {
        // Null means no override, both for a null entity and when a different capture is running.
        if (entity == null || !"living_sit".equals(CaptureHook.captureId())) return null;
        var focus = entity.position().add(0.0, 0.75, 0.0);
        boolean side = CaptureHook.livingSitFromSide();
        var cam = side ? focus.add(2.2, 0.5, 1.7) : focus.add(0.2, 0.45, 2.5);
        return look(cam, focus);
    }

    static Director.View look(Vec3 cam, Vec3 focus) {
        Vec3 to = focus.subtract(cam);
        double horizontal = Math.sqrt(to.x * to.x + to.z * to.z);
        // Multiplying by 57.29… turns radians into degrees; negating x and y gives Minecraft's yaw
        // and pitch signs, so a focus below the camera yields positive pitch.
        float yaw = (float) (Mth.atan2(-to.x, to.z) * 57.2957763671875);
        float pitch = (float) (Mth.atan2(-to.y, horizontal) * 57.2957763671875);
        return new Director.View(cam, yaw, pitch, 0f, true);
    }
}
